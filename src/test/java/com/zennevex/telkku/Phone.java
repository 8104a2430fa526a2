package com.zennevex.telkku;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;


import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import guide.GuideServer;

import unnamed.MainScreen;

/**
 * Starts TelkkuMIDlet in MicroEmulator without a display (memory record store), presses its keys
 * and reads what its screens hold.
 */
public class Phone
{
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3,
		RIGHT = -4, FIRE = -5;

	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	static
	{
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				output.write(b);
				console.write(b);
			}
		}, true));
	}

	public final TelkkuMIDlet midlet;
	public final MainScreen canvas;

	private Phone(TelkkuMIDlet midlet) throws Exception
	{
		this.midlet = midlet;
		this.canvas = (MainScreen)get(midlet, "canvas");
	}

	public static Phone start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", TelkkuMIDlet.class.getName()});
		Phone phone = new Phone((TelkkuMIDlet)MIDletBridge.getCurrentMIDlet());
		phone.waitFor("started", Boolean.TRUE);
		return phone;
	}

	/** The listings data file of the guide server stand-in that startGuide started last. */
	public static File listings;

	/** Starts the guide server stand-in on the listings and points the emulator at it. */
	public static HttpServer startGuide(String text) throws Exception
	{
		listings = File.createTempFile("listings", ".tsv");
		listings.deleteOnExit();
		Files.write(listings.toPath(), text.getBytes("UTF-8"));
		HttpServer server = GuideServer.start(0, listings);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** What was written to standard output since the last call: sent SMS, usage figures. */
	public static String output() throws Exception
	{
		synchronized(output)
		{
			String text = output.toString("UTF-8");
			output.reset();
			return text;
		}
	}

	/** Presses the keys in order and waits until the canvas has handled them. */
	public void press(int... keys) throws Exception
	{
		for(int key : keys)
		{
			canvas.keyPressed(key);
			Vector pending = (Vector)get(canvas, "pendingKeys");
			for(int i = 0; i < 200 && !pending.isEmpty(); i++)
				Thread.sleep(10);
			Thread.sleep(60);
		}
	}

	/** The text of the open popup, or null. */
	public String popup() throws Exception
	{
		Object popup = get(canvas, "popup");
		if(popup == null)
			return null;
		return String.join(" ", (String[])get(popup, "lines"));
	}

	/** Waits up to ten seconds for the popup to start with the text, or with null to close. */
	public String waitForPopup(String start) throws Exception
	{
		for(int i = 0; i < 500; i++)
		{
			String text = popup();
			if(text == null ? start == null : start != null && text.startsWith(start))
				return text;
			Thread.sleep(20);
		}
		return popup();
	}

	/** Presses the keys, then waits for the popup as waitForPopup does. */
	public String answer(String start, int... keys) throws Exception
	{
		press(keys);
		return waitForPopup(start);
	}

	public void waitFor(String field, Object value) throws Exception
	{
		for(int i = 0; i < 500 && !value.equals(get(midlet, field)); i++)
			Thread.sleep(20);
	}

	public Object screen() throws Exception
	{
		return get(canvas, "currentScreen");
	}

	public void stop()
	{
		midlet.destroyApp(true);
	}

	public static Object get(Object o, String name) throws Exception
	{
		for(Class c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch(NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}
}
