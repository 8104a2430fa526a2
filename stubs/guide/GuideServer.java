// Stand-in for the TV guide server that the phone asks at http://guide.example/listings/data.
// A small HTTP server on 127.0.0.1 that computes every reply from a listings data file; the
// emulator reaches it as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>).
// Usage: java guide.GuideServer <port> [data file, default stubs/guide/listings.tsv]
// Data file, one tab-separated line each, '#' starts a comment:
//   channel index, start HH:MM, end HH:MM, details 1/0, title, channel name, description
//   (at least one programme line for each channel index 0-4: the phone lists five channels)
//   notice, text
//   offer, question, text without SMS, number, message text, price
package guide;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GuideServer implements HttpHandler
{
	private final File data;

	public GuideServer(File data)
	{
		this.data = data;
	}

	public static HttpServer start(int port, File data) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new GuideServer(data));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		File data = new File(args.length > 1 ? args[1] : "stubs/guide/listings.tsv");
		start(Integer.parseInt(args[0]), data);
		System.out.println("Guide server on 127.0.0.1:" + args[0] + ", data " + data);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		if(exchange.getRequestMethod().equals("POST"))
			query = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
		byte[] body = null;
		if(exchange.getRequestURI().getPath().equals("/listings/data"))
		{
			String sda = param(query, "sda");
			System.out.println("Usage figures sda=" + sda);
			body = reply(param(query, "pid"), sda != null);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if(body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * The whole guide, with the notice or offer of the data file, or for pid=<version>_<id> that
	 * programme's details; a stale version or an unknown id gets the whole guide instead.
	 */
	byte[] reply(String pid, boolean acknowledge) throws IOException
	{
		String text = new String(Files.readAllBytes(data.toPath()), "UTF-8");
		int version = text.hashCode() & 0xffff;
		List<List<String[]>> channels = new ArrayList<List<String[]>>();
		String[] message = null;
		for(String line : text.split("\r?\n"))
		{
			String[] f = line.split("\t");
			if(line.trim().length() == 0 || line.startsWith("#"))
				continue;
			if(f[0].equals("notice") || f[0].equals("offer"))
				message = f;
			else
			{
				int channel = Integer.parseInt(f[0]);
				while(channels.size() <= channel)
					channels.add(new ArrayList<String[]>());
				channels.get(channel).add(f);
			}
		}

		List<ByteArrayOutputStream> blocks = new ArrayList<ByteArrayOutputStream>();
		String[] wanted = pid == null ? null : pid.split("_");
		if(wanted != null && Integer.parseInt(wanted[0]) == version)
		{
			int id = Integer.parseInt(wanted[1]);
			int channel = id >> 11, position = id & 0x7ff;
			if(channel < channels.size() && position < channels.get(channel).size()
				&& channels.get(channel).get(position)[3].equals("1"))
			{
				String[] p = channels.get(channel).get(position);
				DataOutputStream out = block(blocks, 1);
				out.writeShort(id);
				out.writeByte(1);
				out.writeShort(minutes(p[1]));
				out.writeShort(minutes(p[2]));
				out.writeUTF(p[4]);
				out.writeUTF(p[6]);
				out.writeUTF(p[5]);
			}
		}
		if(blocks.isEmpty())
		{
			DataOutputStream out = block(blocks, 0);
			out.writeShort(version);
			out.writeLong(System.currentTimeMillis() - 12 * 3600000L);
			out.writeLong(System.currentTimeMillis() + 24 * 3600000L);
			out.writeByte(channels.size());
			for(List<String[]> programmes : channels)
			{
				out.writeShort(programmes.size());
				for(String[] p : programmes)
				{
					out.writeByte(p[3].equals("1") ? 1 : 0);
					out.writeShort(minutes(p[1]));
					out.writeShort(minutes(p[2]));
					out.writeUTF(p[4]);
				}
			}
			if(message != null)
			{
				out = block(blocks, message[0].equals("notice") ? 2 : 3);
				out.writeShort(0);
				for(int i = 1; i < message.length; i++)
					out.writeUTF(message[i]);
			}
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(acknowledge ? 26 : 0);
		out.writeByte(acknowledge ? 187 : 0);
		out.writeShort(blocks.size());
		for(ByteArrayOutputStream block : blocks)
		{
			byte[] b = block.toByteArray();
			out.write(b[0]);
			out.writeShort(b.length - 1);
			out.write(b, 1, b.length - 1);
		}
		return bytes.toByteArray();
	}

	/** Starts a block: its first byte is the type, the payload follows. */
	private static DataOutputStream block(List<ByteArrayOutputStream> blocks, int type)
	{
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		block.write(type);
		blocks.add(block);
		return new DataOutputStream(block);
	}

	private static int minutes(String time)
	{
		return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
	}

	private static String param(String query, String name) throws IOException
	{
		if(query != null)
			for(String pair : query.split("&"))
				if(pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for(int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
