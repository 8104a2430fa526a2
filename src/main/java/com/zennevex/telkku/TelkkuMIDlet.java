/*
 * Shows a TV program guide on a phone and lets the user send text messages from it. startApp shows
 * the canvas and starts one worker thread, whose run does the slow setup: it probes for the
 * messaging API, loads the stored guide, builds the screens, keeps the splash up for at least two
 * seconds, and then offers a download if data is missing or stale. Popup buttons and screen
 * commands come back through onResult, which shows screens, queues downloads on the RequestWorker,
 * or confirms and sends a message. Downloads answer through onData, which parses a block stream
 * into the store, or through onError. The request field holds the latest Slot, and a response for
 * any other slot is dropped while it is being parsed.
 */
package com.zennevex.telkku;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BaseScreen;
import unnamed.Filter;
import unnamed.IrcScreen;
import unnamed.Item;
import unnamed.MainScreen;
import unnamed.MessageListScreen;
import unnamed.ProgramGuideStore;
import unnamed.RequestWorker;
import unnamed.ResponseListener;
import unnamed.ResultHandler;
import unnamed.ServiceCatalog;
import unnamed.Slot;

public class TelkkuMIDlet extends MIDlet implements ServiceCatalog, Runnable, ResultHandler,
	ResponseListener
{
	// Haetaan sms-lähetin oikealla aliluokalla tarvittaessa
	public static volatile Filter sender;
	/**
	 * Set to true only after the messaging classes are found and the sender is created in run;
	 * until then every send path returns early or falls back to a text-only popup.
	 */
	public static volatile boolean smsSupported = false;
	
	private MainScreen canvas = new MainScreen(this);
	/**
	 * Becomes true at the very end of run, after the first screen and popups are set up.
	 */
	private volatile boolean started;
	private volatile Thread worker;
	
	private MessageListScreen programList;
	private IrcScreen composer;
	private RequestWorker downloadQueue;
	private ProgramGuideStore store;
	
	/**
	 * The most recently enqueued download; onData compares its slot against this to tell whether
	 * the response is still wanted.
	 */
	private volatile Slot request;
	/**
	 * The number, body and price waiting for the user's "conf" answer; it is consumed once and
	 * then cleared.
	 */
	private volatile String[] pendingMessage;
	
	// Palvelimen lähettämä ilmoitus: joko yksi teksti tai tilaustarjous viidellä kentällä
	private String[] messages;
	
	public void startApp() throws MIDletStateChangeException
	{
		Display.getDisplay(this).setCurrent(canvas);
		
		// Guards against starting a second setup thread when the platform calls startApp again
		// after a pause.
		if(!started && worker == null)
		{
			// Varsinainen alustus tehdään esinäytön piirron eli ensimmäisen run()-kutsun yhteydessä,
			// koska se voi viedä aikaa ja muuten pimittäisi näyttöä.
			
			worker = new Thread(this);
			worker.start();
		}
	}
	
	public void pauseApp()
	{
	}
	
	public void destroyApp(boolean unconditional)
	{
		shutdown();
	}
	
	/**
	 * Stops the download queue before closing the store, so no worker writes into a closed store;
	 * the null checks cover an exit before run has created them.
	 */
	private void shutdown()
	{
		if(downloadQueue != null)
			downloadQueue.stop();
		canvas.shutdown();
		if(store != null)
			store.close();
		
		notifyDestroyed();
	}
	
	public void run()
	{
		// Setup runs only on the thread started in startApp; a call to run from any other thread
		// does nothing.
		if(worker == Thread.currentThread())
		{
			canvas.repaint();
			// Forces the splash to be drawn before the slow work below blocks this thread.
			canvas.serviceRepaints();
			
			Thread.yield();
	
			// Tekstiviestituki voi puuttua puhelimesta
			try
			{
				// Each lookup throws if that class is absent, so a single missing class leaves
				// sender unset and smsSupported false.
				Class.forName("javax.wireless.messaging.MessageConnection");
				Class.forName("javax.wireless.messaging.Message");
				Class.forName("javax.wireless.messaging.TextMessage");
	
				// Created by name so the sender class, which depends on the messaging API, is only
				// loaded once that API is known to exist.
				sender = (Filter)Class.forName("unnamed.SmsSender").newInstance();
				smsSupported = true;
			}
			catch(Exception e)
			{
			}
	
			canvas.loadOverlayImages();
	
			// Ladataan mahdollinen vanha ohjelmatietokanta
			store = new ProgramGuideStore();
			store.load();
	
			Item[][] programs = store.loadPrograms();
			downloadQueue = new RequestWorker(store);
	
			// Ennalta alustettujen näyttöjen luonti
			programList = new MessageListScreen();
			// programs can be null when nothing is stored; the null case is handled by the popup
			// below.
			programList.setMessages(programs, store.isActive());
	
			composer = new IrcScreen();
	
			// Näytetään aloituskuvaa vähintään kaksi sekuntia
			long delay = (2000 - (System.currentTimeMillis() - canvas.splashStart));
			// Example: if setup took 700 ms since splashStart, delay is 1300 and the thread sleeps
			// that long; if it took 2500 ms, delay is negative and there is no sleep.
			if(delay > 0)
			{
				try
				{
					Thread.sleep(delay);
				}
				catch(Exception e)
				{
				}
			}
			
			canvas.showScreen(programList);
	
			if(programs == null)
			{
				// Yes returns "rel", which starts a full download; no returns "ba".
				canvas.showPopup("Ohjelmatietoja ei vielä ole. Haetaanko tiedot nyt?", -1,
					new String[][]
					{
						{"/kylla.png", "rel"},
						{"/ei.png", "ba"}
					});
			}
			else if(!store.isActive())
			{
				canvas.showPopup("Ohjelmatiedot ovat vanhentuneet, päivitetäänkö?", -1,
					new String[][]
					{
						{"/paivita.png", "rel"},
						{"/takaisin.png", "ba"}
					});
			}
			
			canvas.repaint();
	
			started = true;
		}
	}
	
	public void onResult(String command, BaseScreen screen)
	{
		// Commands are compared with == against literals, so a caller must pass these same string
		// constants and not copies built at run time.
		if(command == null)
			return;		// Kuittausta ei kiinnosta

		if(command == "ex")
			this.shutdown();
		else if(command == "notifo")
			confirmSend(messages[2], messages[3], messages[4]);
		else if(command == "conf")
		{
			// Taken and cleared before the checks, so a repeated "conf" cannot send the same
			// message twice.
			String[] pending = pendingMessage;
			pendingMessage = null;
			
			if(pending == null || !smsSupported)
				return;
			
			canvas.showPopup("Viestiä lähetetään..", -1,
					new String[][]
					{
						{null, null},
						{null, null}
					});
	
			if(sender != null && sender.send(pending[0], pending[1]))
			{
				// Lasketaan lähetetyt viestit vastaanottajanumeron mukaan
				if(pending[0].equals("16123"))
					store.sentTo16123Count++;
				else
					store.sentElsewhereCount++;
				
				canvas.showPopup("Viesti lähetetty.", -1,
					new String[][]
					{
						{null, null},
						{"/takaisin.png", "mm"}
					});
			}
			else
			{
				canvas.showPopup("Viestiä ei voitu lähettää!", -1,
					new String[][]
					{
						{null, null},
						{"/takaisin.png", null}
					});
			}
		}
		else if(command == "rel")
		{
			canvas.showPopup("Päivitetään, odota..", 0,
					new String[][]
					{
						{null, null},
						{"/takaisin.png", "per"}
					});
	
			// Slot type 0 asks for the whole guide and type 1 for one program's details; onData
			// uses the type to choose what to show afterwards.
			request = new Slot(0);
			request.programId = 0;
			request.listener = this;
			// Replacing request makes onData drop any response still arriving for an earlier slot.
			downloadQueue.enqueue(request, true);
		}
		else if(command == "mm")
		{
			canvas.showScreen(programList);
		}
		else if(command == "per")
		{
			// Clears the queued downloads but leaves request unchanged, so a response already
			// being parsed still counts as current.
			downloadQueue.clearQueue();
		}
		else if(screen != null)
		{
			if(screen instanceof MessageListScreen)
			{
				MessageListScreen list = (MessageListScreen)screen;
				
				if(command == "inf")
				{
					// Tiedot- painike
					int programId = list.getSelectedId();
					// -1 means nothing is selected, and then the command is ignored.
					if(programId != -1)
					{
						// Details already in the store are shown at once; otherwise they are
						// fetched, and onData shows them when they arrive.
						Item item = store.loadDetails(programId);
						if(item == null)
						{
							canvas.showPopup("Ohjelmatietoja haetaan..", 0,
									new String[][]
									{
										{null, null},
										{"/takaisin.png", "per"}
									});
	
							// Ohjelmatietojen yksittäislataus
							request = new Slot(1);
							// A details request carries the program id, which onData later uses to
							// find the right item.
							request.programId = programId;
							request.listener = this;
							downloadQueue.enqueue(request, true);
						}
						else
						{
							showProgram(item);
						}
					}
				}
				else if(command == "irc")
				{
					composer.showService(list.getSelectedService());
					canvas.showScreen(composer);
				}
				else if(command == "sen")
				{
					// Ota tästä- painike ainoastaan Ellit- taustakuvalle
					confirmSend("173371", "ELLIT", null);
				}
				else if(command == "tie")
				{
					canvas.showPopup("tvopas.example" + '\n' +
						"TV- ohjelmatietosovellus versio 1.0 5/2004" + '\n' +
						"© 2004 Esimerkkiyhtiö, TV-tiedot Esimerkkidata." + '\n'+
						"Tuki: support @esimerkki.example", -1,
					new String[][]
					{
						{null, null},
						{"/takaisin.png", "per"}
					}); 
				}
				else if(command == "sontie")
				{
					canvas.showPopup("Tilaa Ellit taustakuva lähettämällä viesti ELLIT numeroon 173371. Tilaus on ilmainen.", -1,
					new String[][]
					{
						{null, null},
						{"/takaisin.png", "per"}
					}); 
				}
				else if(command == "ohj")
				{
					canvas.showPopup("Uusimmat tiedot saat valitsemalla \"Päivitä\" valikosta. Liiku sovelluksessa nuolinäppäimillä.", -1,
					new String[][]
					{
						{null, null},
						{"/takaisin.png", "per"}
					}); 
				}
			}
			else if(screen instanceof IrcScreen)
			{
				IrcScreen irc = (IrcScreen)screen;
				
				if(command == "ba")
					canvas.showScreen(programList);
				else if(command == "irci")
				{
					irc.setComposing(true);
				}
				else if(command == "ircb")
				{
					irc.setComposing(false);
				}
				else if(command == "ircs")
				{
					// Lähetä- komento
					String[] fields = irc.getFieldValues();
					String[] input = irc.getInput();
					
					// Builds the message body as the screen's fixed text followed by both user
					// inputs, each joined by one space; fields[0] is the number and fields[2] the
					// price.
					String body = fields[1] + ' ' + input[0] + ' ' + input[1];
					confirmSend(fields[0], body, fields[2]);
				}
			}
		}
	}
	
	/**
	 * Kysyy käyttäjältä vahvistuksen viestin lähettämiselle. Tämä metodi ei varmista,
	 * onko viestin lähettäminen tällä hetkellä mahdollista.
	 *
	 * @param number	Numero johon viesti lähetetään
	 * @param body		Viestin teksti
	 * @param price		Nullisen hinnan kohdalla kysytään "Haluatko varmasti lähettää tilauksen",
	 * 					muutoin puhutaan "Haluatko varmasti lähettää viestin, se maksaa..."
	 */
	private void confirmSend(String number, String body, String price)
	{
		String prompt;
		
		if(price == null)
		{
			prompt = "Haluatko varmasti lähettää tilauksen? Tilaus on ilmainen.";
			// A null price is stored as "0.00" in pendingMessage, so every pending entry has three
			// non-null slots.
			price = "0.00";
		}
		else
		{
			prompt = "Haluatko varmasti lähettää viestin? Viesti maksaa " +
					price + " €";
		}
		
		// Overwrites any earlier unconfirmed message; only the latest one can be confirmed.
		pendingMessage = new String[] {number, body, price};
		canvas.showPopup(prompt, -1,
			new String[][]
			{
				{"/kylla.png", "conf"},
				{"/ei.png", "ba"}
			});
	}
	
	private void showProgram(Item item)
	{
		composer.showMessage(item);
		canvas.showScreen(composer);
	}
	
	/**
	 * part is a percent within the current block, item is the zero-based block index, and count is
	 * the share per block. Example: offset 5 and one block give count 95, so part 50 yields 5 + 0
	 * + 47 = 52.
	 */
	private void showProgress(int part, int count, int item, int offset)
	{
		// Kokonaisedistyminen: alkuosuus, valmiit lohkot ja osuus nykyisestä lohkosta
		if(count > 99)
			count = 99;
		
		canvas.setProgress(offset + (item * count) + ((part * count) / 100));
	}
	
	public void onData(InputStream stream, long length, Slot slot)
	{
		// The first 5 percent of the bar is shown as soon as data starts arriving; the blocks
		// share the remaining 95.
		int offset = 5, count, item = 0;
		
		canvas.setProgress(offset);
		// Cleared so that only a notice from this response is shown at the end.
		messages = null;
		
		Item individual = null;
		
		try
		{
			DataInputStream in = new DataInputStream(stream);
			int itemCount = in.readUnsignedShort();

			// With two blocks count is 47, so the bar reaches 5 + 2·47 = 99. A count of zero
			// blocks throws here and ends in the error popup.
			count = (100 - offset) / itemCount;
			
			for(item = 0; item < itemCount; item++)
			{
				int type = in.readUnsignedByte();
				
				// The block length is used only to skip unknown block types.
				int size = in.readUnsignedShort();
				
				// Latauspyyntö on peruttu tai korvattu uudella
				if(slot != request)
				{
					// Ends the loop without reading the rest of the stream, since the response is
					// no longer wanted.
					item = itemCount;
					continue;
				}
				
				switch(type)
				{
					case 0:
						int id = in.readUnsignedShort();
						long from = in.readLong();
						long until = in.readLong();
						
						int channels = in.readUnsignedByte();
						Item[][] all = new Item[channels][];
						
						for(int i = 0; i < channels; i++)
						{
							// Each item gets an id with its channel in the bits from 11 upward and
							// its position below. Example: the third item of channel 2 gets 2·2048
							// + 2 = 4098.
							int offs = i << 11;	// kanavan indeksi ylempiin bitteihin
							all[i] = new Item[in.readUnsignedShort()];
							
							for(int i2 = 0; i2 < all[i].length; i2++)
								all[i][i2] = Item.read(in, offs++);
							
							// Channel progress goes up to channels/(channels+1) of the block, and
							// the last step is left for the save below.
							showProgress(((i + 1) * 100) / (channels + 1), count, item, offset);
						}
						
						// Checked again after the long parse, so a request replaced during it does
						// not overwrite the store.
						if(slot != request)
						{
							item = itemCount;
							continue;
						}
						else
						{
							store.save(id, from, until, all);
							showProgress(100, count, item, offset);
							programList.setMessages(all, store.isActive());
						}
						
						break;
						
					case 1:
						individual = new Item();
						individual.index = in.readUnsignedShort();
						individual.kind = in.readUnsignedByte();
						individual.start = in.readShort();
						individual.end = in.readShort();
						
						individual.name = in.readUTF();
						individual.description = in.readUTF();
						individual.channel = in.readUTF();
						
						// ProgressBar siirto 0 -> 50%
						showProgress(50, count, item, offset);
						
						// Lataus peruttu, jos pyyntö on vaihtunut
						if(slot != request)
						{
							item = itemCount;
							continue;
						}
						else
						{
							store.saveDetails(individual);
							showProgress(100, count, item, offset);
						}
						
						break;
						
					// Types 2 and 3 only fill messages, which are shown after the loop ends.
					case 2:
						// Ohitetaan kaksi tavua
						in.readUnsignedByte();
						in.readUnsignedByte();
						
						String info = in.readUTF();
						messages = new String[] {info};
						break;
						
					case 3:
						// Ohitetaan kaksi tavua
						in.readUnsignedByte();
						in.readUnsignedByte();
						
						String question = in.readUTF();
						String textWithoutSms = in.readUTF();
						String number = in.readUTF();
						String body = in.readUTF();
						String price = in.readUTF();
						
						// Indexes 2 to 4 are later read by the "notifo" command as number, body
						// and price.
						messages = new String[] {question, textWithoutSms, number,
								body, price};
						break;
						
					default:
						// Ohitetaan tuntemattomat lohkot
						for(int i = 0; i < size; i++)
							in.read();
						break;
				}
				
				// Puts the bar at the end of this block whatever the block type was.
				canvas.setProgress(offset + (item + 1) * count);
			}
			
			in.close();
			// Uudella pyynnöllä korvattu lataus ei koske uuden pyynnön ikkunaan
			if(slot != request)
				return;
			canvas.hidePopup();
			
			if(slot.type == 1)
			{
				// Falls back to the store when the response held no details or held them for a
				// different program.
				if(individual == null || individual.index != slot.programId)
					individual = store.loadDetails(slot.programId);
				
				if(individual != null)
					showProgram(individual);
				else
				{
					canvas.showPopup("Ohjelman tiedot eivät ole saatavilla.", -1,
						new String[][]
						{
							{"/ok.png", null},
							{null, null}
						});
				}
			}
		}
		catch(Exception e)
		{
			canvas.showPopup("Tietojen latauksessa tapahtui virhe", -1,
				new String[][]
				{
					{"/ok.png", null},
					{null, null}
				});
		}
		
		// Also reached after an exception, so a notice parsed before the failure is still shown.
		if(messages != null)
		{
			if(messages.length == 1)
			{
				canvas.showPopup(messages[0], -1,
					new String[][]
					{
						{"/ok.png", null},
						{null, null}
					});
			}
			else if(messages.length == 5)
			{
				// The order choice needs a working sender; without one, the second text is shown
				// on its own, and only if it is not blank.
				if(smsSupported)
				{
					canvas.showPopup(messages[0], -1,
						new String[][]
						{
							{"/kylla.png", "notifo"},
							{"/ei.png", "per"}
						});
				}
				else if(messages[1].trim().length() > 0)
				{
					canvas.showPopup(messages[1], -1,
						new String[][]
						{
							{"/ok.png", null},
							{null, null}
						});
				}
			}
		}
	}
	
	/**
	 * @param e				Null, jos palvelu ei ole käytettävissä; muutoin verkkovirhe.
	 * @param code		Virhekoodi, ei käytetä.
	 */
	public void onError(Exception e, int code, Slot slot)
	{
		// The code argument is not used, so every network failure gets the same message.
		if(e != null)
		{
			canvas.showPopup("Verkkovirhe ladatessa tietoja. Tarkista verkkoasetuksesi.", -1,
				new String[][]
				{
					{"/ok.png", null},
					{null, null}
				});
		}
		else
		{
			canvas.showPopup("Palvelu on tilapäisesti pois käytöstä. Yritä hetken päästä uudelleen.", -1,
				new String[][]
				{
					{"/ok.png", null},
					{null, null}
				});
		}
	}
}
