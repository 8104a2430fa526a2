/*
 * Sends a plain text message to a given number over the Wireless Messaging API.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Filter, ServiceCatalog
{
	public boolean send(String number, String msg)
	{
		MessageConnection c = null;
		try
		{
			c = (MessageConnection)Connector.open("sms://"+ number);
			TextMessage txt = (TextMessage)c.newMessage(MessageConnection.TEXT_MESSAGE);
			txt.setPayloadText(msg);
			c.send(txt);
		}
		catch(Exception e)
		{
			// Any failure returns false. If open itself failed, c is still null, and the exception
			// from the close attempt is swallowed.
			try{c.close();}catch(Exception ee){}
			return false;
		}
		try{c.close();}catch(Exception e){}
		return true;
	}
}
