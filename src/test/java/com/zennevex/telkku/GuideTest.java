/*
 * Runs the MIDlet against the local guide server fed with LISTINGS, and checks the update, the
 * details view, a stale guide and a notice. Each test goes through updated. It starts the server
 * before the MIDlet, so the proxy properties and the listings file are in place when the
 * first-start popup is answered. stop shuts both down after each test.
 */
package com.zennevex.telkku;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.IrcScreen;
import unnamed.Item;
import unnamed.MessageListScreen;
import unnamed.ProgramGuideStore;

/** Updating the guide and opening a programme's details from the guide server stand-in. */
public class GuideTest
{
	/**
	 * Five channel indices 0-4, as the server file needs; channel 0 has two programmes, the second
	 * without details or description.
	 */
	static final String LISTINGS =
		"0\t04:00\t06:00\t1\tOhjelma A\tKanava 1\tKuvaus A\n" +
		"0\t06:00\t08:00\t0\tOhjelma B\tKanava 1\n" +
		"1\t04:00\t06:00\t1\tOhjelma C\tKanava 2\tKuvaus C\n" +
		"2\t04:00\t06:00\t1\tOhjelma D\tKanava 3\tKuvaus D\n" +
		"3\t04:00\t06:00\t1\tOhjelma E\tKanava 4\tKuvaus E\n" +
		"4\t04:00\t06:00\t1\tOhjelma F\tKanava 5\tKuvaus F\n";

	private HttpServer server;
	private Phone phone;

	/**
	 * Starts the stand-in and the MIDlet, answers yes to the first-start popup and returns the
	 * popup that starts with the text when the update is done, or null when none shows.
	 */
	private String updated(String listings, String popup) throws Exception
	{
		server = Phone.startGuide(listings);
		phone = Phone.start();
		return phone.answer(popup, Phone.LEFT_SOFT);
	}

	@After
	public void stop()
	{
		phone.stop();
		server.stop(0);
	}

	@Test
	public void updateLoadsTheChannelsAndStartsANewSession() throws Exception
	{
		assertNull(updated(LISTINGS, null));
		MessageListScreen list = (MessageListScreen)phone.screen();
		// The server prints this for every listings request, so it proves that the update reached
		// it.
		assertTrue(Phone.output().contains("Usage figures sda="));
		ProgramGuideStore store = (ProgramGuideStore)Phone.get(phone.midlet, "store");
		assertTrue(store.isActive());
		assertEquals(1, store.session);
		assertEquals(5, store.loadPrograms().length);
		assertEquals(2, store.loadPrograms()[0].length);
		phone.press(Phone.RIGHT);
		// Ids pack the channel and position as channel << 11 plus position, so channel 1,
		// programme 0 is 2048.
		assertEquals(1 << 11, list.getSelectedId());
	}

	@Test
	public void detailsComeFromTheServerThenFromTheRecordStore() throws Exception
	{
		assertNull(updated(LISTINGS, null));
		// UP stops at the first programme, so Ohjelma A is selected whichever of A and B the clock
		// picked.
		phone.press(Phone.UP, Phone.FIRE);
		phone.waitForPopup(null);
		IrcScreen details = (IrcScreen)phone.screen();
		assertEquals("Ohjelma A", Phone.get(details, "header"));
		assertEquals("Kanava 1, 04:00", Phone.get(details, "subheader"));
		assertEquals("Kuvaus A", ((String[])Phone.get(Phone.get(details, "text"), "lines"))[0]);

		// With the server down, the reopened details must come from the record store, with no
		// error popup.
		server.stop(0);
		phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
		assertNull(phone.popup());
		assertEquals("Ohjelma A", Phone.get(phone.screen(), "header"));

		// Liian leveä nimi lyhennetään vain otsikkoon, ohjelman tieto säilyy
		Item wide = new Item();
		wide.name = "Ohjelma A, jonka nimi ei mahdu otsikkoriville";
		wide.description = "Kuvaus A";
		details.showMessage(wide);
		assertTrue(((String)Phone.get(details, "header")).endsWith(".."));
		assertEquals("Ohjelma A, jonka nimi ei mahdu otsikkoriville", wide.name);
	}

	@Test
	public void detailsOfAStaleGuideAreNotAvailable() throws Exception
	{
		assertNull(updated(LISTINGS, null));
		// Changing the file changes its hashCode, so the server's version no longer matches the
		// phone's, and it answers the details request with the whole guide.
		Files.write(Phone.listings.toPath(), LISTINGS.replace("Kuvaus", "Uusi kuvaus").getBytes("UTF-8"));
		phone.press(Phone.UP, Phone.FIRE);
		assertEquals("Ohjelman tiedot eivät ole saatavilla.",
			phone.waitForPopup("Ohjelman tiedot"));
	}

	@Test
	public void noticeShowsAfterTheUpdate() throws Exception
	{
		assertEquals("Huomenna uusi ohjelmisto.",
			updated(LISTINGS + "notice\tHuomenna uusi ohjelmisto.\n", "Huomenna"));
	}
}
