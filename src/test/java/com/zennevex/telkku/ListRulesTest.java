/*
 * Checks which programme the list selects for a clock time, and how the arrow keys move the
 * selection and cycle the tabs. listAt fakes the default time zone only while the list is built
 * and filled, then restores it.
 */
package com.zennevex.telkku;

import static org.junit.Assert.*;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Item;
import unnamed.MessageListScreen;
import unnamed.ServiceCatalog;

/** The rules of the programme list: which programme is on now, and the tab and selection moves. */
public class ListRulesTest
{
	@BeforeClass
	public static void startDevice() throws Exception
	{
		Phone.start().stop();
	}

	/** A list of the tabs' programmes (start times) set up as if the clock showed the time. */
	private static MessageListScreen listAt(String time, String[]... tabs)
	{
		Item[][] guide = new Item[tabs.length][];
		for(int tab = 0; tab < tabs.length; tab++)
		{
			guide[tab] = new Item[tabs[tab].length];
			for(int i = 0; i < tabs[tab].length; i++)
			{
				Item item = guide[tab][i] = new Item();
				// Same packing as the server's ids: channel << 11 plus position.
				item.index = (tab << 11) + i;
				item.kind = 1;
				item.start = (short)minutes(tabs[tab][i]);
				item.end = (short)(item.start + 30);
				item.name = "Ohjelma " + tabs[tab][i];
			}
		}
		TimeZone zone = TimeZone.getDefault();
		// Milliseconds from midnight, plus 30 s so the clock sits mid-minute, away from a minute
		// boundary.
		long wanted = minutes(time) * 60000L + 30000L;
		// An offset of wanted minus the UTC time of day makes local time equal wanted; e.g. 10:00
		// UTC with 13:45:30 wanted gives +3 h 45 min 30 s.
		TimeZone.setDefault(new SimpleTimeZone((int)(wanted - System.currentTimeMillis() % 86400000L), "test"));
		try
		{
			MessageListScreen list = new MessageListScreen();
			list.setMessages(guide, true);
			return list;
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	private static int minutes(String time)
	{
		return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
	}

	@Test
	public void selectsTheProgrammeOnNow()
	{
		assertEquals(1, listAt("13:45", new String[] {"05:30", "13:30", "15:00", "00:30"}).getSelectedId());
		// Ennen puoltayötä yön ohjelmat ovat myöhemmin
		assertEquals(1, listAt("23:50", new String[] {"22:00", "23:30", "00:30"}).getSelectedId());
		// Ennen neljää eilisillan ohjelmat ovat aiemmin
		assertEquals(1, listAt("01:30", new String[] {"22:00", "00:45", "02:00"}).getSelectedId());
		// No programme runs at 01:30, and 23:00 is selected over the nearer 02:00.
		assertEquals(2, listAt("01:30", new String[] {"20:00", "21:00", "23:00", "02:00"}).getSelectedId());
	}

	@Test
	public void arrowsMoveTheSelectionAndCycleTheTabs()
	{
		MessageListScreen list = listAt("13:45", new String[] {"05:30", "13:30", "15:00"},
			new String[] {"12:00", "14:00"});
		// The second argument is the game action: UP 1, DOWN 6, LEFT 2, RIGHT 5. The selection
		// stops at the ends of the list.
		list.handleKey(Phone.UP, 1);
		list.handleKey(Phone.UP, 1);
		assertEquals(0, list.getSelectedId());
		list.handleKey(Phone.DOWN, 6);
		list.handleKey(Phone.DOWN, 6);
		list.handleKey(Phone.DOWN, 6);
		assertEquals(2, list.getSelectedId());
		list.handleKey(Phone.RIGHT, 5);
		assertEquals(2048, list.getSelectedId());

		// Two LEFTs go past the first channel tab to a service tab, where the id is -1.
		list.handleKey(Phone.LEFT, 2);
		list.handleKey(Phone.LEFT, 2);
		assertEquals(-1, list.getSelectedId());
		assertSame(ServiceCatalog.SERVICES[0], list.getSelectedService());
		list.handleKey(Phone.DOWN, 6);
		assertSame(ServiceCatalog.SERVICES[1], list.getSelectedService());

		list.handleKey(Phone.LEFT, 2);
		list.handleKey(Phone.DOWN, 6);
		assertSame(ServiceCatalog.SERVICES[1], list.getSelectedService());
		// Each tab keeps its selection: back on the earlier service tab, DOWN moves on from item
		// 1, and channel tab 0 still has 2.
		list.handleKey(Phone.RIGHT, 5);
		list.handleKey(Phone.DOWN, 6);
		assertSame(ServiceCatalog.SERVICES[2], list.getSelectedService());
		list.handleKey(Phone.RIGHT, 5);
		assertEquals(2, list.getSelectedId());
	}
}
