/*
 * Full-screen canvas that shows a splash until a screen is set, then paints the current
 * BaseScreen, its registered T9TextBox listeners, an optional soft-key menu and an optional popup,
 * with two soft-key images on top. keyPressed only queues key codes, and a worker thread in run
 * takes them one at a time. That thread routes each key to the popup, else the menu, else the
 * listeners and then the screen. It also ticks the listeners about every 300 ms. Soft-key choices
 * and menu picks go back through the ResultHandler's onResult.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainScreen extends FullCanvas implements ServiceCatalog, Runnable
{
	private ResultHandler midlet;
	private BaseScreen currentScreen;
	public long splashStart = -1;
	private volatile Image splashImage, topImage, bottomImage, darkImage;
	/**
	 * Soft-key rows are {image path, label}. Column 0 picks the image, and null disables that key.
	 * Column 1 is the label handed to onResult. Both menu labels are null because handleMenuKey
	 * handles the menu's keys itself.
	 */
	private static final String[][] menuSoftKeys = new String[][]{{"/ok.png", null},{"/takaisin.png", null}};
	private volatile String[][] dialogOptions = null;
	private volatile boolean[] softKeyEnabled = new boolean[2];
	private volatile String softKeyLabels[] = new String[2];
	private volatile String softKeyLoadedPaths[] = new String[2];
	private volatile Image softKeyImages[] = new Image[2];
	private volatile ScrollText popup;
	private Vector listeners = new Vector();
	private static Thread thread;
	private static Hashtable imageCache;
	private String[][] menuItems;
	private int[] popupBounds;
	private int barGap = 16, backgroundColor = 0x00dce1fc, shadowColor = 0x00393c49,
	borderColor = 0x00000000, progressColor = 0x00393c49, extraTop = 0;
	private int progressBarHeight = 12, popupMaxHeight, bottomY;
	/**
	 * A value of -1 hides the progress bar. showPopup may set any value, but setProgress only sets
	 * 1 to 99. Only 100 or more draws the bar full.
	 */
	private volatile int progress;
	public static int screenHeight, screenWidth;
	private Vector pendingKeys = new Vector();

	private boolean menuOpen;
	/**
	 * True once the menu has been drawn over a full background, so later paints redraw only the
	 * menu.
	 */
	private volatile boolean menuPainted;
	public int menuX = 1, menuPadding = 3, lineSpacing = 2;
	private int menuWidth;
	private int menuHeight;
	private int itemHeight;
	private int menuTop;
	private int selectedIndex;

	
 
	public MainScreen(ResultHandler m)
	{
		midlet = m;
		splashImage = loadImage("/splash.png");
		screenHeight = getHeight();
		screenWidth = getWidth();
		int w = getWidth() - 10;
		int h = w * 70/100;
		// The popup is inset 5 px from each side and is 70% of its width high, above a 21 px
		// bottom margin. For example, a 176x208 screen gives {5, 71, 166, 116}.
		popupBounds = new int[]{(screenWidth - w)/2, screenHeight - h - 17 - 4, w, h};
		popupMaxHeight = popupBounds[3];
		bottomY = screenHeight - 8;
		// The static thread field is also the run loop's stop flag: run exits once the field no
		// longer refers to this thread.
		thread = new Thread(this);
		thread.start();

	}

	public void addListener(T9TextBox r)
	{
		listeners.addElement(r);
	}

	public void loadOverlayImages()
	{
		darkImage = loadImage("/dark.png");
		topImage = loadImage("/top.png");
		bottomImage = loadImage("/bottom.png");
	}

	/**
	 * Nulling softKeyImages makes refreshSoftKeys return at once and keeps paint from drawing soft
	 * keys. Clearing thread and notifying under the pendingKeys lock wakes run so that its loop
	 * ends.
	 */
	public void shutdown()
	{
		topImage = bottomImage = null;
		softKeyImages = null;
		synchronized(pendingKeys)
		{
			listeners.removeAllElements();
			thread = null;
			pendingKeys.notify();
		}
	}

	/**
	 * Listeners are cleared before setCanvas, so any text box added through addListener during
	 * setCanvas is kept. refreshSoftKeys then picks up the new screen's button bar.
	 */
	public void showScreen(BaseScreen s)
	{
		splashImage = null;
		if(currentScreen != null)
			currentScreen.releaseResources();
		s.loadResources();
		listeners.removeAllElements();
		s.setCanvas(this);
		currentScreen = s;
		refreshSoftKeys();
	}

	/**
	 * Soft keys come from the popup's options first, then the menu rows, then the current screen's
	 * button bar. If there is no source, or after shutdown, nothing changes.
	 */
	public void refreshSoftKeys()
	{
		Image[] images = softKeyImages;
		if(images == null)
			return;
		String[][] k = null;
		if(popup != null)
			k = dialogOptions;
		else if(menuOpen)
			k = menuSoftKeys;
		else if(currentScreen != null)
			k = currentScreen.getButtonBar();
		if(k == null)
			return;
		for(int i = 0; i < 2; i++)
		{
			softKeyLabels[i] = k[i][1];
			if(k[i][0] == null)
				softKeyEnabled[i] = false;
			else
			{
				softKeyEnabled[i] = true;
				if(k[i][0].equals(softKeyLoadedPaths[i]))
					continue;
				softKeyLoadedPaths[i] = k[i][0];
				images[i] = loadImage(k[i][0]);
			}
		}
		repaint();
	}

	public void showPopup(String content, int progress, String[][] options)
	{
		int[] bs = new int[4];
		bs[0] = popupBounds[0];
		bs[3] = popupMaxHeight;
		bs[1] = bottomY - bs[3];
		bs[2] = popupBounds[2];

		// This is the height not available for text: 12 px padding plus extraTop and barGap, plus
		// 14 px when a progress bar is shown. For example, 12+0+16 = 28 leaves 88 px of a 116 px
		// popup.
		int reserved = 4+8 + extraTop + barGap;
		if(progress > -1)
			reserved += 2 + progressBarHeight;
		popup = new ScrollText(bs[0] + 4, bs[1] + 4 + extraTop, bs[2]-4-8, bs[3]-reserved,
				0, 0x007c7c9b, 0x00CCCCFF, popupFont); // TODO colors
		popup.setText(content);
		// For example, text 40 px high needs 68 px in all, which is under 116. The popup therefore
		// shrinks to 68 px and starts at 200-68 = 132.
		if(popup.getContentHeight() + reserved < popupMaxHeight)
		{
			// Make the popup only as high as needed
			bs[3] = popup.getContentHeight() + reserved;
			bs[1] = bottomY - bs[3];
			popup.setBounds(bs[1] + 4 + extraTop, popup.getContentHeight());
		}
		popupBounds = bs;
		popup.setCanvas(this);
		dialogOptions = options;
		this.progress = progress;

		refreshSoftKeys();
		repaint();
	}

	/**
	 * Negative values are ignored and leave the bar as it is. Other values are clamped to 1..99,
	 * so this method never makes the bar full.
	 */
	public void setProgress(int p)
	{
		if(p < 0)
			return;
		else if(p < 1)
			p = 1;
		else if(p > 99)
			p = 99;
		progress = p;
		repaint();
	}

	public void hidePopup()
	{
		popup = null;
		refreshSoftKeys();
		repaint();
	}

	private void drawPopup(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if(darkImage != null)
			g.drawImage(darkImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(borderColor);
		g.drawRect(popupBounds[0], popupBounds[1], popupBounds[2]-4, popupBounds[3]-4);
		g.setColor(backgroundColor);
		g.fillRect(popupBounds[0]+1, popupBounds[1]+1, popupBounds[2]-1-4, popupBounds[3]-1-4);
		g.setColor(shadowColor);
		g.fillRect(popupBounds[0]+popupBounds[2]-4+1, popupBounds[1]+4, 4, popupBounds[3]-4+1);
		g.fillRect(popupBounds[0]+4, popupBounds[1]+popupBounds[3]-4+1, popupBounds[2]-4+1, 4);

		if(progress > -1)
		{	g.setColor(progressColor);
			g.drawRect(popupBounds[0]+4,
					popupBounds[1]+popupBounds[3]-4-4-progressBarHeight+1-barGap,
					popupBounds[2]-8-4, progressBarHeight-1);
			// The fill width is the inner width scaled by the percentage. For example, a 166 px
			// popup gives 151 px, so a progress of 50 fills 75 px.
			int w = popupBounds[2]-8-4 -3;
			if(progress < 100)
				w = w * progress/100;
			g.fillRect(popupBounds[0]+4+2, popupBounds[1]+popupBounds[3]-4-4-progressBarHeight+3-barGap, w, progressBarHeight-4);
		}
		ScrollText p = popup;
		if(p != null)
			p.paint(g);
	}
	
	/**
	 * Each pass waits up to 300 ms for a key and handles at most one key, outside the lock.
	 * Listeners are ticked once more than 300 ms have passed since the last tick, but not while a
	 * popup or the menu is showing.
	 */
	public void run()
	{
		long lastTick = 0;
		while(thread == Thread.currentThread())
		{
			Integer kp= null;
			synchronized(pendingKeys)
			{
				if(pendingKeys.size() == 0)
				{	
					// The remaining time only decides whether to wait at all. The wait itself is
					// capped at 300 ms and ends early on a notify from keyPressed or shutdown.
					long sleep = 300-(System.currentTimeMillis() - lastTick);
					try{if(sleep>0) pendingKeys.wait(300);}catch(Exception e){}
				}
				if(pendingKeys.size() > 0)
				{
					kp = (Integer)pendingKeys.elementAt(0);
					pendingKeys.removeElementAt(0);
				}
			}
			if(kp != null)
				handleKey(kp.intValue());
			if(System.currentTimeMillis()-lastTick > 300)
			{
				if(popup == null && !menuOpen)
					synchronized(listeners)
					{
						for(int i = 0; i < listeners.size(); i++)
						{
							T9TextBox t = (T9TextBox)listeners.elementAt(i);
							t.tick();
						}
					}
				lastTick = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Runs on the UI event thread and only queues the key, so keys are handled on the worker
	 * thread in the order they arrived.
	 */
	public void keyPressed(int keyCode)
	{
		Integer kp = new Integer(keyCode);
		synchronized(pendingKeys)
		{
			pendingKeys.addElement(kp);
			pendingKeys.notify();
		}
	}
			
	private void handleKey(int keyCode)
	{
		int action = -1;
		try{action = this.getGameAction(keyCode);}catch(Exception e){}

		ScrollText p = popup;
		if(p != null)
		{
			int softKey = -1;
			switch(keyCode)
			{
				case -6: softKey = 0; break;
				case -7: softKey = 1; break;
			}
			// A soft key closes the popup when its label is set. If both labels are null, either
			// soft key dismisses the popup and reports a null label.
			if(softKey > -1 && (softKeyLabels[softKey] != null || (softKeyLabels[0] == null && softKeyLabels[1] == null)))
			{
				// The popup is cleared before onResult, so a handler that opens a new popup is not
				// undone here.
				popup = null;
				midlet.onResult(softKeyLabels[softKey], null);
				refreshSoftKeys();
				repaint();
				return;
			}
			p.processKey(keyCode, action);
		}
		else if(menuOpen)
			handleMenuKey(keyCode, action);
		else
		{
			synchronized(listeners)
			{
				for(int i = 0; i < listeners.size(); i++)
				{
					T9TextBox t = (T9TextBox)listeners.elementAt(i);
					if(t.keyPressed(keyCode, action))
						return;
				}
			}
			switch(keyCode)
			{
				case -6:
					if(currentScreen != null)
					{
						// Menu width is the widest item plus padding on both sides, and menuTop
						// places the menu above the 17 px soft-key bar. For example, three 16 px
						// rows on a 208 px screen are 48 px high and start at 140.
						menuItems = currentScreen.getMenuItems();
						if(menuItems != null)
						{
							menuWidth = 0;
							for(int i = 0; i < menuItems.length; i++)
								if(smallFont.stringWidth(menuItems[i][0]) > menuWidth)
									menuWidth = smallFont.stringWidth(menuItems[i][0]);
							menuWidth += 2*menuPadding;
							itemHeight = smallFont.getHeight() + 1*lineSpacing;
							menuHeight = itemHeight * menuItems.length;
							menuTop = screenHeight - 17 - menuHeight - 1 - 2;
						}
					}
					if(menuItems != null)
					{
						selectedIndex = 0;
						menuOpen = true;
						refreshSoftKeys();
						repaint();
					}
					else
					{
						navigate(softKeyLabels[0]);
						repaint();
					}
					break;

				case -7:
					navigate(softKeyLabels[1]);
					repaint();
					break;

				default:
					if(currentScreen != null)
						currentScreen.handleKey(keyCode, action);
					break;
			}
		}
	}

	public void navigate(String action)
	{
		midlet.onResult(action, currentScreen);
	}

	public void paint(Graphics g)
	{
		if(currentScreen != null)
		{
			// While the menu stays open, repeat paints skip the background and redraw only the
			// menu. menuPainted is cleared by a full paint and by hideNotify, so the next paint
			// after hiding redraws everything.
			if(popup == null && menuOpen && menuPainted)
				;
			else
			{
				g.setColor(0x00f1f1ff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if(topImage != null)
					g.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if(bottomImage != null)
					g.drawImage(bottomImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				currentScreen.paint(g);
	
				synchronized(listeners)
				{
					for(int i = 0; i < listeners.size(); i++)
					{
						T9TextBox t = (T9TextBox)listeners.elementAt(i);
						t.paint(g);
					}
				}
				menuPainted = false;

				if(menuOpen)
				{
					g.setClip(0, 0, screenWidth, screenHeight-17+1);
					if(darkImage != null)
						g.drawImage(darkImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			if(menuOpen)
			{
				drawMenu(g);
				menuPainted = true;
			}
		}
		else
		{
			g.setColor(0x00f1f1ff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if(splashStart < 0)
				splashStart = System.currentTimeMillis();
			g.setColor(0x00dee2fe);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if(splashImage != null)
				g.drawImage(splashImage, screenWidth/2, (screenHeight-splashImage.getHeight())/2,
				Graphics.HCENTER | Graphics.TOP);
		}
		if(popup != null)
			drawPopup(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		Image[] images = softKeyImages;
		if(images != null && softKeyEnabled[0] && images[0] != null)
		{
			if(popup != null)
				g.drawImage(images[0], popupBounds[0] + 4,
						popupBounds[1]+popupBounds[3]-4-4,
						Graphics.BOTTOM | Graphics.LEFT);
			else
				g.drawImage(images[0], 2, screenHeight-1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if(images != null && softKeyEnabled[1] && images[1] != null)
		{
			if(popup != null)
				g.drawImage(images[1], popupBounds[0]+popupBounds[2]-4-4,
						popupBounds[1]+popupBounds[3]-4-4,
						Graphics.BOTTOM | Graphics.RIGHT);
			else
				g.drawImage(images[1], screenWidth-2, screenHeight-1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Images are cached by path in a static table. A failed load returns null and is not cached,
	 * so the next call tries again.
	 */
	public static Image loadImage(String name)
	{
		Image i = null;
		if(name == null)
			return null;
		if(imageCache == null)
			imageCache = new Hashtable();
		else
		{
			i = (Image)imageCache.get(name);
			if(i != null)
				return i;
		}
		try{i=Image.createImage(name);}catch(Exception e){}
		if(i != null)
			imageCache.put(name, i);
		return i;
	}

	private void handleMenuKey(int keyCode, int action)
	{
		// Selection wraps around: with three items, UP from 0 goes to 2 and DOWN from 2 goes to 0.
		if(action == UP)
		{
			selectedIndex--;
			if(selectedIndex < 0)
				selectedIndex = menuItems.length-1;
			repaint();
		}
		else if(action == DOWN)
		{
			selectedIndex = (selectedIndex+1)%menuItems.length;
			repaint();
		}
		else if(action == FIRE || keyCode == -6)
		{
			navigate(menuItems[selectedIndex][1]);
			menuOpen = false;
			refreshSoftKeys();
		}
		else if(keyCode == -7)
		{
			menuOpen = false;
			refreshSoftKeys();
		}
	}

	/**
	 * Draws a bevel, light on the top and left and dark on the right and bottom, then one filled
	 * row per item with the selected row highlighted.
	 */
	private void drawMenu(Graphics g)
	{
		if(menuItems == null)
			return;
		int y;

		g.setColor(0x00f0f0f0);
		g.drawLine(menuX, menuTop,
				menuX, menuTop+menuHeight); // left border
		g.drawLine(menuX, menuTop,
				menuX+menuWidth+1, menuTop); // top border

		g.setColor(0x00606060);
		g.drawLine(menuX+menuWidth+1, menuTop,
					menuX+menuWidth+1, menuTop+menuHeight); // right border
		g.drawLine(menuX, menuTop+menuHeight+1,
					menuX+menuWidth+1, menuTop+menuHeight+1); // bottom border

		g.setFont(smallFont);

		y = menuTop+1;
		for(int i = 0; i < menuItems.length; i++)
		{
			if(selectedIndex == i)
				g.setColor(0x004c4fc8); // TODO colors
			else
				g.setColor(0xffffff);

			g.fillRect(menuX + 1, y, menuWidth,
					itemHeight);

			g.setColor(0x000000);
			g.drawString(menuItems[i][0],
					menuX + 3, y + lineSpacing,
					Graphics.TOP|Graphics.LEFT);

			y += itemHeight;
		}
	}
	
	public void hideNotify()
	{
		menuPainted = false;
	}

	public static String[] wrapText(String text, Font font, int width)
	{
		Vector lines = new Vector();
		wrapLines(text, font, width, lines);
		String[] ret = new String[lines.size()];
		for(int i = 0; i < ret.length; i++)
			ret[i] = (String)lines.elementAt(i);
		return ret;
	}

	// Returns no. of lines
	public static int wrapLines(String text, Font font, int width, Vector result)
	{
		// Each newline-separated segment is trimmed and wrapped on its own, and an empty segment
		// still adds one empty line. For example, "a", two newlines and "b" give "a", "" and "b".
		int lines = 0;
		int i;
		while((i=text.indexOf('\n')) > -1)
		{
			lines += wrapWords(text.substring(0, i).trim(), font, width, result);
			text = text.substring(i+1);
		}
		lines += wrapWords(text.trim(), font, width, result);
		return lines;
	}
			
	// Wrap to lines
	private static int wrapWords(String text, Font font, int width, Vector lines)
	{
		// Lines are filled greedily: a word joins the current line while the joined string fits
		// width, and otherwise the line is emitted. A single word wider than width is kept whole,
		// and runs of spaces collapse through trim. For example, if "ab cd" fits but "ab cd ef"
		// does not, the lines are "ab cd" and "ef".
		int wordEnd;
		String s = "";
		String word;
		String withWord;
		if(text.length() == 0)
		{
			lines.addElement("");
			return 1;
		}
		int origLines = lines.size();
		while(text.length() > 0)
		{
			wordEnd = text.indexOf(' ');
			if(wordEnd < 0)
				word = text;
			else
				word = text.substring(0, wordEnd);
			if(s.length() > 0)
			{
				withWord = s + " " + word;
				if(font.stringWidth(withWord) > width)
				{
					lines.addElement(s);
					s = word;
				}
				else
					s = withWord;
			}
			else
				s = word;
			if(wordEnd < 0)
				text = "";
			else
				text = text.substring(wordEnd).trim();
		}
		if(s.length() > 0)
			lines.addElement(s);
		return lines.size()-origLines;
	}

	/**
	 * Returns the local time as zero-padded 24-hour HH:MM, so 9:05 becomes "09:05".
	 */
	public static String currentTime()
	{
		Calendar c = Calendar.getInstance();
		int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
		return (h<10?"0":"")+h+":"+(m<10?"0":"")+m;
	}
}
