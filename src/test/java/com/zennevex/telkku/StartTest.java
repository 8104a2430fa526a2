/*
 * Checks a fresh start: the list with the fetch question, the menu's info and help popups, and
 * exiting, which leaves a usage record in the channels store.
 */
package com.zennevex.telkku;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.MessageListScreen;

public class StartTest
{
	@Test
	public void firstStartAsksToLoadOverTheList() throws Exception
	{
		Phone phone = Phone.start();
		assertTrue(phone.screen() instanceof MessageListScreen);
		assertEquals("Ohjelmatietoja ei vielä ole. Haetaanko tiedot nyt?", phone.popup());
		// Declining the first-start fetch closes the popup.
		phone.press(Phone.RIGHT_SOFT);
		assertNull(phone.popup());
		phone.stop();
	}

	@Test
	public void menuShowsInfoAndHelp() throws Exception
	{
		Phone phone = Phone.start();
		// LEFT_SOFT opens the menu; one DOWN reaches info, two reach help.
		phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
		assertTrue(phone.popup().startsWith("tvopas.example TV- ohjelmatietosovellus versio 1.0"));
		phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue(phone.popup().startsWith("Uusimmat tiedot saat valitsemalla \"Päivitä\""));
		phone.press(Phone.RIGHT_SOFT);
		assertNull(phone.popup());
		phone.stop();
	}

	@Test
	public void exitEndsTheMidletAndWritesItsUsage() throws Exception
	{
		Phone phone = Phone.start();
		long before = System.currentTimeMillis();
		phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
		// The emulator no longer reports this MIDlet as current once it has exited.
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());

		// Phone runs memory record stores in this JVM, so the store can still be read after the
		// MIDlet ends; record 4 holds the usage state.
		RecordStore channels = RecordStore.openRecordStore("channels", false);
		DataInputStream state = new DataInputStream(new ByteArrayInputStream(channels.getRecord(4)));
		assertTrue(state.readLong() <= before);	// asennusaika
		assertEquals(0, state.readInt());	// istunto
		assertEquals(1, state.readInt());	// käynnistyksiä
		channels.closeRecordStore();
	}
}
