#!/usr/bin/env bash
# Builds the MIDlet when needed, starts the guide server stand-in and runs the MIDlet in
# MicroEmulator's window, pointed at the stand-in as its HTTP proxy.
# Usage: bash start.sh [listings data file]   (GUIDE_PORT sets the stand-in's port, default 8180)
set -e
cd "$(dirname "$0")"
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt -print -quit)" ]; then
  mvn -q -B compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
fi
port=${GUIDE_PORT:-8180}
java -cp target/classes guide.GuideServer "$port" "${1:-stubs/guide/listings.tsv}" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "target/classes:$(cat target/classpath.txt)" \
  org.microemu.app.Main --quit com.zennevex.telkku.TelkkuMIDlet
