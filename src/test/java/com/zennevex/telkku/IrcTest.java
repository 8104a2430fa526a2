/*
 * Checks the IRC-Galleria order form through Phone, reading each SMS that the messaging stub
 * prints, and checks T9TextBox multi-tap on its own.
 */
package com.zennevex.telkku;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Styles;
import unnamed.T9TextBox;

/** The IRC-Galleria services: the list, the order form typed on the keypad, and the SMS. */
public class IrcTest
{
	@Test
	public void ordersServicesWithAndWithoutAComment() throws Exception
	{
		Phone phone = Phone.start();
		phone.press(Phone.RIGHT_SOFT, Phone.LEFT);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		phone.press(Phone.FIRE, Phone.LEFT_SOFT, Phone.FIRE);
		// Multi-tap: 5,5 gives K, 2 gives A and 4,4,4 gives I, so the nickname is KAI; DOWN moves
		// to the comment, typed as HEI.
		phone.press('5', '5', '2', '4', '4', '4', Phone.DOWN, '4', '4', '3', '3', '4', '4', '4');
		phone.press(Phone.LEFT_SOFT, Phone.FIRE);
		assertEquals("Haluatko varmasti lähettää viestin? Viesti maksaa 1.0 €", phone.popup());
		// Clears earlier output so the next read holds only the SMS.
		Phone.output();
		assertEquals("Viesti lähetetty.", phone.answer("Viesti l", Phone.LEFT_SOFT));
		assertEquals("SMS to 173371: IRC k KAI HEI", Phone.output().trim());

		// IRC u: ei kommenttia, nimimerkki tyhjennetään oikealla valintanäppäimellä
		phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT, Phone.FIRE);
		// Three RIGHT_SOFT presses delete the three letters of the nickname left from the first
		// order, so both fields end empty.
		phone.press(Phone.DOWN, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		phone.press(Phone.LEFT_SOFT, Phone.FIRE);
		phone.answer("Viesti l", Phone.LEFT_SOFT);
		assertEquals("SMS to 173371: IRC u  \n", Phone.output().replace("\r", ""));
		phone.stop();
	}

	@Test
	public void multiTapCyclesCommitsTogglesCaseAndDeletes() throws Exception
	{
		// Starting and stopping the MIDlet once sets up the emulated device before Styles creates
		// its fonts.
		Phone.start().stop();
		T9TextBox box = new T9TextBox(0, 0, 100, 20, 0, 0, 0, Styles.inputFont, 4, 1);
		assertFalse(box.keyPressed('2', 0));	// piilossa
		box.setState(0);
		for(int i = 0; i < 3; i++)
			box.keyPressed('2', 0);
		// A different key commits C and starts D.
		box.keyPressed('3', 0);
		assertEquals("CD", box.getText());
		box.keyPressed('#', 0);
		box.keyPressed('3', 0);
		box.keyPressed('3', 0);
		assertEquals("CDe", box.getText());
		for(int i = 0; i < 6; i++)
			box.keyPressed('5', 0);
		assertEquals("CDej", box.getText());	// j k l 5 £ ja takaisin alkuun
		// The key is still handled and returns true, though the four-character text does not
		// change.
		assertTrue(box.keyPressed('6', 0));
		assertEquals("CDej", box.getText());	// täynnä
		assertFalse(box.keyPressed(Phone.UP, 1));
		box.keyPressed(Phone.RIGHT_SOFT, 0);
		box.keyPressed(Phone.RIGHT_SOFT, 0);
		assertEquals("CD", box.getText());
	}
}
