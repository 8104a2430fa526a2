/*
 * Checks text messages sent through the SMS stub: a subscription from the ELLIT tab that needs
 * confirmation, and an offer from the guide server.
 */
package com.zennevex.telkku;

import static org.junit.Assert.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.ProgramGuideStore;

/** Subscriptions and offers sent by text message through the SMS stand-in. */
public class SmsTest
{
	@Test
	public void ellitTabSubscribesOnlyWhenConfirmed() throws Exception
	{
		Phone phone = Phone.start();
		phone.press(Phone.RIGHT_SOFT, Phone.LEFT, Phone.LEFT);
		Phone.output();
		assertEquals("Haluatko varmasti lähettää tilauksen? Tilaus on ilmainen.",
			phone.answer("Haluatko", Phone.FIRE));
		// Declining closes the popup, and nothing is printed, so no message went out.
		phone.press(Phone.RIGHT_SOFT);
		assertNull(phone.popup());
		assertEquals("", Phone.output());

		phone.press(Phone.FIRE);
		assertEquals("Viesti lähetetty.", phone.answer("Viesti l", Phone.LEFT_SOFT));
		assertEquals("SMS to 173371: ELLIT", Phone.output().trim());
		assertEquals(1, ((ProgramGuideStore)Phone.get(phone.midlet, "store")).sentElsewhereCount);
		phone.stop();
	}

	@Test
	public void serverOfferIsSentAndCountedInTheNextUpdate() throws Exception
	{
		// An offer line becomes a type 3 block after the guide.
		HttpServer server = Phone.startGuide(GuideTest.LISTINGS
			+ "offer\tTilataanko uutiset?\tUutiset tekstiviestinä.\t16123\tUUTISET\t0.50\n");
		Phone phone = Phone.start();
		// The offer shows once the first-start update is answered yes.
		assertEquals("Tilataanko uutiset?", phone.answer("Tilataanko", Phone.LEFT_SOFT));
		assertEquals("Haluatko varmasti lähettää viestin? Viesti maksaa 0.50 €",
			phone.answer("Haluatko", Phone.LEFT_SOFT));
		Phone.output();
		phone.answer("Viesti l", Phone.LEFT_SOFT);
		assertEquals("SMS to 16123: UUTISET", Phone.output().trim());

		phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
		phone.waitForPopup("Tilataanko");
		// (?s) lets .* cross the other lines of output around the server's usage line.
		assertTrue(Phone.output().matches("(?s).*sda=\\d+_1d\\d+t\\d+e1i0\\s.*"));
		phone.stop();
		server.stop(0);
	}
}
