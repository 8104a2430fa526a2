// Stand-in for the phone's SMS sending, which MicroEmulator opens for "sms://" URLs: send writes
// the number and the text of each message to standard output, one line a message. Only what
// unnamed.SmsSender calls does work.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection
{
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type)
	{
		// Binary messages, which the messaging API accepts, are refused here like any unknown
		// type.
		if(!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException(type);
		return new Text(address);
	}

	public void send(Message message) throws IOException
	{
		String number = message.getAddress().substring("sms://".length());
		System.out.println("SMS to " + number + ": " + ((TextMessage)message).getPayloadText());
	}

	public void close()
	{
	}

	/**
	 * The messaging API builds a message for the given address; this stub throws instead.
	 */
	public Message newMessage(String type, String address)
	{
		throw new UnsupportedOperationException();
	}

	public int numberOfSegments(Message message)
	{
		throw new UnsupportedOperationException();
	}

	public Message receive() throws IOException
	{
		throw new IOException("Receiving is not supported");
	}

	public void setMessageListener(MessageListener listener) throws IOException
	{
		throw new IOException("Receiving is not supported");
	}

	private static class Text implements TextMessage
	{
		private String address, text;

		Text(String address)
		{
			this.address = address;
		}

		public String getPayloadText()
		{
			return text;
		}

		public void setPayloadText(String text)
		{
			this.text = text;
		}

		public String getAddress()
		{
			return address;
		}

		public void setAddress(String address)
		{
			this.address = address;
		}

		public Date getTimestamp()
		{
			return null;
		}
	}
}
