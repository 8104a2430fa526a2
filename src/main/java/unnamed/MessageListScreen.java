/*
 * Shows a tabbed list. Tabs 0 to 4 list the items given to setMessages, tab 5 shows an image, and
 * tab -1 lists the SERVICES rows. setMessages wraps each tab's items into display rows with a time
 * column. For each tab it records the first row of each item, the item of each row, and a cursor.
 * wrapMessages builds the same structures for SERVICES once, in the constructor. handleKey changes
 * tabs or moves the cursor. scrollToSelection keeps the selected item visible by anchoring the
 * view to one item at the top or bottom edge, and paintRows draws outward from that anchor.
 * getSelectedId and getSelectedService report the current choice.
 */
package unnamed;

import com.zennevex.telkku.TelkkuMIDlet;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageListScreen
  extends BaseScreen
  implements ServiceCatalog {
    /**
     * Whole 14-pixel rows that fit in the content area; 175 pixels gives 12.
     */
    private int linesPerPage = getContentHeight() / 14;
    private Image tabsImage;
    private Image cachedImage;
    private String cachedImagePath;
    private int selectedTab = 0;
    /**
     * Per tab: [0] selected item, [1] item the view is anchored to,
     * [2] 0 when anchored at the top, 1 when anchored at the bottom.
     */
    private int[][] selectedIndexes = null;
    /**
     * Per tab, the display rows as {time, text}. Like the next two arrays, it is built in locals
     * by setMessages and assigned only after every tab is finished.
     */
    private String[][][] rowsPerTab = null;
    private Item[][] messagesPerTab = null;
    /**
     * Per tab, the index of the first display row of each item.
     */
    private int[][] lineOffsets = null;
    /**
     * Per tab, the item index that owns each display row.
     */
    private int[][] rowMessageIndex = null;
    /**
     * Frame of tabs.png for each tab. paint shifts the image up by frame × 12 pixels inside the
     * clip, so only that frame's strip shows.
     */
    private static final int[] tabImageFrames = new int[] {
      0, 1, 2, 3, 4, 5
    };
    /**
     * x, y, width and height of the tab strip clip.
     */
    private static final int[] tabClipRect = {
      52, 4, 104, 12
    };
    
    /**
     * Time column width: "00:00" in the list font plus 5 pixels. The item text is drawn starting
     * at this x.
     */
    private int timeColumnWidth =
      5 + Styles.listFont.stringWidth("00:00");

    private T9TextBox numberInput;

    /**
     * The number input exists and is registered as a listener only with SMS support. The service
     * list is wrapped once here.
     */
    public MessageListScreen() {
      if (TelkkuMIDlet.smsSupported) {
        numberInput = new T9TextBox(Styles.numberInputBounds[0], Styles.numberInputBounds[1],
          Styles.numberInputBounds[2], Styles.numberInputBounds[3],
          0, 0x909090, 0xffffff,
          Styles.titleFont, 20, 0);
        addListener(numberInput);
      }    
      wrapMessages();
    }
    
    public void loadResources() {
      tabsImage = MainScreen.loadImage("/tabs.png");
    }

    /**
     * Counterparts for the service list (tab -1) of lineOffsets, selectedIndexes, rowsPerTab and
     * rowMessageIndex.
     */
    private int[] messageStartLines;
    private int[] cursorState;
    private String[][] wrappedRows;
    private int[] rowToMessage;

    /**
     * Wraps column 3 of each SERVICES row to the screen width minus 4, using one shared Vector,
     * and records where each service starts. Line counts of 2, 1 and 3 give starts of 0, 2 and 3.
     * Each row is a single-element array, so it has no time column.
     */
    private void wrapMessages() {
      Vector lines = new Vector();
      messageStartLines = new int[SERVICES.length];
      messageStartLines[0] = 0;
      cursorState = new int[] { 0, 0, 0 };
      for (int i = 0; i < SERVICES.length; i++) {
        int count = MainScreen.wrapLines(SERVICES[i][3], Styles.listFont,
          getWidth() - 4, lines);
        if (i < SERVICES.length - 1) {
          messageStartLines[i + 1] = messageStartLines[i] + count;
        }
      }
      rowToMessage = new int[lines.size()];
      wrappedRows = new String[lines.size()][];
      // j checks one start per row, so row i maps to the last service starting at or before it.
      // Starts 0, 2 and 3 map rows 0 and 1 to 0, row 2 to 1, and rows 3 to 5 to 2.
      for (int i = 0, j = 0; i < wrappedRows.length; i++) {
        wrappedRows[i] = new String[] { (String) lines.elementAt(i) };
        if (j < messageStartLines.length && messageStartLines[j] <= i) {
          j++;
        }
        rowToMessage[i] = j - 1;
      }
    }

    /**
     * Does nothing for null input. Each tab is wrapped into rows. When isCurrent is true, the item
     * at the current time is selected and scrolled into view. The view always returns to tab 0.
     * Each tab needs at least one item, because lineOffsets[tab][0] is written unconditionally.
     */
    public void setMessages(Item[][] messages, boolean isCurrent) {
      if (messages == null) {
        return;
      }
      messagesPerTab = messages;
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date());
      int currentHour = cal.get(Calendar.HOUR_OF_DAY);
      int currentMinute = cal.get(Calendar.MINUTE);
      // Minutes since midnight, e.g. 13:45 gives 825. This is the same unit as msg.start.
      int minutes = currentHour * 60 + currentMinute;
      int[][] lineOffsets = new int[messages.length][];
      int[][] selectedIndexes = new int[messages.length][];
      String[][][] rowsPerTab = new String[messages.length][][];
      int[][] rowMessageIndex = new int[messages.length][];
      for (int tab = 0; tab < messages.length; tab++) {
        Vector rows = new Vector();
        lineOffsets[tab] = new int[messages[tab].length];
        lineOffsets[tab][0] = 0;
        selectedIndexes[tab] = new int[] { 0, 0, 0 };
        boolean foundNewest = false;
        // True when the current time is before 04:00. While it stays true, each leading item at
        // 04:00 or later is selected in turn, until the first item before 04:00 clears the flag.
        boolean wasYesterday = minutes < 4 *60;
        for (int msgIdx = 0; msgIdx < messages[tab].length; msgIdx++) {
          Item msg = messages[tab][msgIdx];
          int count = wrapMessage(msg, rows,
            msgIdx == messages[tab].length -  1);
          if (msgIdx < messages[tab].length -  1) {
            lineOffsets[tab][msgIdx + 1] = lineOffsets[tab][msgIdx] + count;
          }
          if (isCurrent) {
            if (wasYesterday) {
              if (msg.start <  4 * 60) {
                wasYesterday = false;
              }
              else {
                selectedIndexes[tab][0] = msgIdx;
              } 
            }
            // Select the latest item that is not later than the current
            // time; before 4.00 the items from after 4.00 count as earlier.
            if (!wasYesterday) {
              // At 13:45 (825), with items at 600, 800 and 900, items 0 and 1 are selected in
              // turn, and 900 sets foundNewest, so item 1 stays selected. At 01:00 (60), with
              // items at 1200, 1380, 30 and 120, the first two pass through the branch above. Item
              // 30 clears the flag and is selected, and 120 sets foundNewest, so the result is
              // item 2.
              if (foundNewest || minutes < msg.start 
                || (minutes >=  4 * 60 && msg.start < 4 * 60)) {
                foundNewest = true;
              }
              else {
                selectedIndexes[tab][0] = msgIdx; 
              }
            }
          }
          // The rows now hold the text. Passing the same items to setMessages again fails in
          // wrapMessage on the null name.
          msg.name = null;
        }
        if (isCurrent) {
          // Anchor the view at the bottom of the list while the guide is current.
          selectedIndexes[tab][1] = messages[tab].length - 1;
          selectedIndexes[tab][2] = 1;
        }
        rowsPerTab[tab] = new String[rows.size()][];
        rowMessageIndex[tab] = new int[rows.size()];
        // The same one-start-per-row walk as in wrapMessages, this time over lineOffsets.
        for (int i = 0, j = 0; i < rows.size(); i++) {
          rowsPerTab[tab][i] = (String[]) rows.elementAt(i);
          if (j < lineOffsets[tab].length && lineOffsets[tab][j] <= i) {
            j++;
          }
          rowMessageIndex[tab][i] = j - 1;
        }
        if (isCurrent) {
          scrollToSelection(selectedIndexes[tab], lineOffsets[tab],
            rowMessageIndex[tab]); 
        }
      }
      this.lineOffsets = lineOffsets;
      this.selectedIndexes = selectedIndexes;
      this.rowsPerTab = rowsPerTab;
      this.rowMessageIndex = rowMessageIndex;
      selectedTab = 0;
      refresh();
    }

    /**
     * Converts minutes since midnight to "HH:MM". Hours above 23 become 0, so 65 gives "01:05" and
     * 1445 gives "00:05".
     */
    public static final String formatTime(short minutes) {
      int h = minutes / 60;
      int m = minutes - h * 60;
      if (h > 23) {
        h = 0;
      }
      return (h > 9 ? "" : "0") + h + ":"
        + (m > 9 ? "" : "0") + m;
    }

    /**
     * Greedy word wrap at spaces, within the width left of the time column. Returns the rows
     * added: at least one, and at least two for the last message so that its second time
     * (item.end) is shown.
     */
    private int wrapMessage(Item item, Vector lines,
      boolean isLastMessage) {
      // Trimming here, and trimming each remainder, means runs of spaces act as one separator. A
      // word wider than the column is never split; it gets a row of its own.
      String remainingText = item.name.trim();
      Font font = Styles.listFont;
      int lineCount = 0;
      // Text column width: the screen minus the time column and a 2-pixel margin.
      int width = getWidth() - timeColumnWidth - 2;
      int lineWidth = 0;
      String line = "";
      String prevWord = "";
      String word = "";
      while (remainingText.length() > 0) {
        int pos = remainingText.indexOf(' ');
        if (pos < 0) {
          word = remainingText;
        }
        else {
          word = remainingText.substring(0, pos);
        }
        if (line.length() > 0) {
          String nextLine = line + " " + word;
          int nextWidth = font.stringWidth(nextLine); 
          if (nextWidth >  width) {
            // The first row shows the item's time, the second row of the
            // last item its second time, other rows no time.
            if (lineCount == 0) {
              lines.addElement(new String[] { formatTime(item.start), line });
            }
            else if (lineCount == 1 && isLastMessage) {
              lines.addElement(new String[] {
                formatTime(item.end), line });
            } else {
              lines.addElement(new String[] { "", line });
            }
            
            lineCount++;
            line = word;
          }
          else {
            line = nextLine;
          }
        }
        else {
          line = word;
        }
        if (pos < 0) {
          remainingText = "";
        }
        else {
          // substring(pos) keeps the leading space, and trim removes it along with any further
          // spaces.
          remainingText = remainingText.substring(pos).trim();
        }
      }
      // Flushes the unfinished row, then pads with empty rows up to the minimum count. A short
      // last message gives {start time, name} and then {end time, ""}.
      while (line.length() > 0 || lineCount < 1 
        || (lineCount < 2 && isLastMessage)) {
        if (lineCount == 0) {
          lines.addElement(new String[] { formatTime(item.start), line });
        }
        else if (lineCount == 1 && isLastMessage) {
          lines.addElement(new String[] {
            formatTime(item.end), line });
        } else {
          lines.addElement(new String[] { "", line });
        }
        line = "";
        lineCount++;
      }
      return lineCount;
    }
    
    /**
     * Drops the images. loadResources reloads the tab strip, and getCachedImage reloads the tab 5
     * image on its next paint because cachedImagePath is now null.
     */
    public void releaseResources() {
      tabsImage = null;
      cachedImage = null;
      cachedImagePath = null;
    }

    /**
     * Draws the tab strip for tabs 0 to 5 once it is loaded. It then resets the clip and draws the
     * clock: black at four 1-pixel offsets, with white on top, which outlines the digits. Finally
     * it draws the service list, a message tab, or the tab 5 image.
     */
    public void paint(Graphics g) {
      Image tabsImage = this.tabsImage;
      if (selectedTab > -1 && tabsImage != null) {
        g.setClip(tabClipRect[0], tabClipRect[1], tabClipRect[2],
          tabClipRect[3]);
        g.drawImage(tabsImage, tabClipRect[0], tabClipRect[1]
          - tabClipRect[3] * tabImageFrames[selectedTab],
          Graphics.TOP | Graphics.LEFT);
      }
      String currentTime = MainScreen.currentTime();
      g.setClip(0, 0, getWidth(), getHeight());
      g.setFont(Styles.clockFont);
      g.setColor(0);
      g.drawString(currentTime, getWidth() - 1, 2, Graphics.TOP | Graphics.RIGHT);
      g.drawString(currentTime, getWidth() - 3, 2, Graphics.TOP | Graphics.RIGHT);
      g.drawString(currentTime, getWidth() - 2, 1, Graphics.TOP | Graphics.RIGHT);
      g.drawString(currentTime, getWidth() - 2, 3, Graphics.TOP | Graphics.RIGHT);
      g.setColor(255, 255, 255);
      g.drawString(currentTime, getWidth() - 2, 2, Graphics.TOP | Graphics.RIGHT);
      if (selectedTab == -1) {
        paintRows(cursorState, wrappedRows, rowToMessage, messageStartLines, g);
      }
      else if (selectedTab >= 0 && selectedTab < 5) {
        // Nothing is drawn for tabs 0 to 4 until setMessages has set these arrays.
        int[][] localSelectedIndexes = selectedIndexes;
        String[][][] rowsPerTab = this.rowsPerTab;
        int[][] rowMessageIndex = this.rowMessageIndex;
        if (localSelectedIndexes != null && rowsPerTab != null
          && rowMessageIndex != null) {
          paintRows(localSelectedIndexes[selectedTab], rowsPerTab[selectedTab], 
            rowMessageIndex[selectedTab], lineOffsets[selectedTab], g);
        }
      }
      else {
        g.setClip(0, 16, getWidth(), getHeight() - 16  - 17);
        if (selectedTab == 5) {
          g.setColor(0xffffff);
          g.fillRect(0, 16, getWidth(), getHeight());
          Image socImg = getCachedImage("/sonera.png");
          if (socImg != null) {
            g.drawImage(socImg, 0, 16, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
    
    /**
     * With a top anchor (state 0), drawing starts at the anchor item's first row at y = 16 and
     * moves down. With a bottom anchor, it starts at the anchor item's last row on the bottom line
     * of the content area and moves up. The selected item is highlighted, and other items
     * alternate colours by even or odd index. Single-element service rows draw their text at x =
     * 2.
     */
    private void paintRows(int[] selectedIndexes, 
      String[][] rows, int[] rowMessageIndex, 
      int[] lineOffsets, Graphics g) {
      int y = 0;
      int row = 0;
      g.setClip(0, 16, getWidth(), getHeight() - 16 - 17);
      if (selectedIndexes[2] == 0) {
        row = lineOffsets[selectedIndexes[1]];
        y = 16;
      }
      else {
        row = rowMessageIndex.length - 1;
        if (selectedIndexes[1] < lineOffsets.length - 1) {
          row = lineOffsets[selectedIndexes[1] + 1] - 1;
        }
        y = getHeight() -  17 - 14;
      }
      g.setFont(Styles.listFont);
      // Stops at either end of the rows or at the content edge. When drawing upward it can reach
      // into the top band, and the clip set above hides that part.
      while (row < rows.length && row >= 0 && y < getHeight() - 17
        && y >= 2) {
        int bg = -1;
        if (rowMessageIndex[row] == selectedIndexes[0]) {
          bg = 0xffe5bb;
        }
        else if (rowMessageIndex[row] % 2 == 0) {
          bg = 0xf1f1ff;
        }
        else {
          bg = 0xccccff;
        }
        g.setColor(bg);
        g.fillRect(0, y, getWidth(), 14);
        g.setColor(0x000000);
        g.drawString(rows[row][0], 2, y + 14 - 1, Graphics.BOTTOM | Graphics.LEFT);
        if (rows[row].length > 1) {
          g.drawString(rows[row][1], timeColumnWidth, y + 14 - 1,
            Graphics.BOTTOM | Graphics.LEFT);
        }
        if (selectedIndexes[2] == 0) {
          row++;
          y += 14;
        }
        else {
          row--;
          y -= 14;
        }
      }
    }

    /**
     * Compares paths by reference, which works because callers pass the same string literal. It
     * reloads only when the path changes or after releaseResources.
     */
    private Image getCachedImage(String path) {
      if (cachedImagePath != path) {
        cachedImage = MainScreen.loadImage(path);
        cachedImagePath = path;
      }
      return cachedImage;
    }
    
    /**
     * LEFT and RIGHT only change the tab. FIRE picks a navigation code from the tab. After the
     * switch, every key is passed to moveSelection for a message tab that has data, or for the
     * service list, and moveSelection acts only on UP and DOWN.
     */
    public void handleKey(int keyCode, int gameAction) {
      switch (gameAction) {
      case Canvas.LEFT:
        // LEFT and RIGHT cycle through the six tabs and the service list (-1), wrapping from -1 to
        // 5 and from 5 to -1.
        selectedTab--;
        if (selectedTab < -1) {
          selectedTab = 5;
        }
        refresh();
        break;
      case Canvas.RIGHT :
        selectedTab++;
        if (selectedTab >= 6) {
          selectedTab = -1;
        }
        refresh();
        break;
      case Canvas.FIRE :
        if (TelkkuMIDlet.smsSupported && selectedTab == 5) {
          canvas.navigate("sen");
        }
        else if (selectedTab == -1) {
          canvas.navigate("irc");
        }
        else {
          canvas.navigate("inf");
        }
        break;
      }
      if (selectedIndexes != null && selectedTab >=0 
        && selectedTab < selectedIndexes.length) {
        moveSelection(keyCode, gameAction, selectedIndexes[selectedTab],
          lineOffsets[selectedTab], rowMessageIndex[selectedTab]);
      }
      else if (selectedTab == -1) {
        moveSelection(keyCode, gameAction, cursorState, messageStartLines, rowToMessage);
      }
      repaint2();
    }

    /**
     * Returns -1 outside tabs 0 to 4, when the selected item's kind has bit 0 clear, or when any
     * exception occurs, such as arrays not yet set or an out-of-range index. Otherwise it returns
     * the item's index field.
     */
    public int getSelectedId() {
      try {
        if (selectedTab < 0 || selectedTab >=5 
          || (messagesPerTab[selectedTab][selectedIndexes[selectedTab][0]].kind
            & 1) == 0) {
          return -1;
        }
        return messagesPerTab[selectedTab][selectedIndexes[selectedTab][0]]
          .index;
      }
      catch (Exception e) {
        return -1;
      }
    }

    /**
     * The SERVICES row selected in the service list.
     */
    public String[] getSelectedService() {
      // cursorState[0] holds the selected service's index.
      return SERVICES[cursorState[0]];
    }

    /**
     * UP and DOWN keep the selection within 0 to the item count minus 1, where lineOffsets.length
     * is the item count. Any other key returns without scrolling or refreshing.
     */
    private void moveSelection(int keyCode, int gameAction, 
      int[] selectedIndexes, int[] lineOffsets, int[] rowMessageIndex) {
      switch (gameAction) {
      case Canvas.UP :
        selectedIndexes[0]--;
        if (selectedIndexes[0] < 0) {
          selectedIndexes[0] = 0;
        }
        break;
      case Canvas.DOWN :
        selectedIndexes[0]++;
        if (selectedIndexes[0] >= lineOffsets.length) {
          selectedIndexes[0] = lineOffsets.length - 1;
        }
        break;
      default :
        return;
      }
      scrollToSelection(selectedIndexes, lineOffsets, rowMessageIndex);
    }
    
    /**
     * With a top anchor, a selection above the anchor becomes the new anchor. Otherwise, the row
     * linesPerPage below the anchor's first row is the first row off screen. If that row belongs
     * to the selected item or an earlier one, the view switches to a bottom anchor at the
     * selection. With 12 lines per page and item 0 anchored at row 0, selecting item 5 when row 12
     * belongs to it puts item 5's last row on the bottom line. The bottom-anchor case mirrors this
     * using the row linesPerPage above the anchor's last row.
     */
    private void scrollToSelection(int[] selectedIndexes, int[] lineOffsets,
      int[] rowMessageIndex) {
      if (selectedIndexes[2] == 0) {
        if (selectedIndexes[1] > selectedIndexes[0]) {
          selectedIndexes[1] = selectedIndexes[0];
        }
        else if (lineOffsets[selectedIndexes[1]] + linesPerPage
          < rowMessageIndex.length
          && rowMessageIndex[lineOffsets[selectedIndexes[1]]
          + linesPerPage] <= selectedIndexes[0]) {
          selectedIndexes[1] = selectedIndexes[0];
          selectedIndexes[2] = 1;
        }
      }
      else {
        if (selectedIndexes[1] < selectedIndexes[0]) {
          selectedIndexes[1] = selectedIndexes[0];
        }
        else {
          int lastLine = rowMessageIndex.length - 1;
          if (selectedIndexes[1] < lineOffsets.length - 1) {
            lastLine = lineOffsets[selectedIndexes[1] + 1] - 1;
          }
          int screenFillLine = lastLine - linesPerPage;
          if (screenFillLine >= 0 && rowMessageIndex[screenFillLine]
            >= selectedIndexes[0]) {
            selectedIndexes[1] = selectedIndexes[0];
            selectedIndexes[2] = 0;
          }
        }
      }
      refresh();
    }

    /**
     * Menus are {label, code} pairs. getMenuItems chooses one by tab and selection.
     */
    private static final String[][] mainMenu = new String[][] {
      { "Avaa", "inf" },
      { "P\u00e4ivit\u00e4", "rel" },
      { "Tiedot", "tie" },
      { "Ohjeet", "ohj" },
      { "Poistu", "ex" }
    };

    private static final String[][] noOpenMenu = new String[][] {
      { "P\u00e4ivit\u00e4", "rel" },
      { "Tiedot", "tie" },
      { "Ohjeet", "ohj" },
      { "Poistu", "ex" }
    };
    
    private static final String[][] emptyMenu = new String[][] {
      { "P\u00e4ivit\u00e4", "rel" },
      { "Tiedot", "tie" },
      { "Ohjeet", "ohj" },
      { "Poistu", "ex" }
    };

    private static final String[][] subscribeMenu = new String[][] {
      { "Tilaa", "sen" },
      { "Poistu", "ex" }
    };

    private static final String[][] subscribeOnlyMenu = new String[][] {
      { "Tilaa", "sontie" },
      { "Poistu", "ex" }
    };

    private static final String[][] detailsMenu = new String[][] {
      { "Tiedot", "retie" },
      { "Poistu", "ex" }
    };
    
    private static final String[][] sendMenu = new String[][] {
      { "L\u00e4het\u00e4", "sen" },
      { "Tiedot", "retie2" },
      { "Poistu", "ex" }
    };
    
    private static final String[][] openMenu = new String[][] {
      { "Avaa", "inf" },
      { "Tiedot", "itie"},
      { "Poistu", "ex" }
    };

    /**
     * Adds the second image and the "inf" code only on tabs 0 to 4 with a selectable item. A new
     * array is built on each call.
     */
    public String[][] getButtonBar() {
      if (selectedTab > -1 && selectedTab < 5) {
        if (selectedIndexes != null && getSelectedId() != -1) {
          return new String[][] {
            { "/valikko.png", null },
            { "/lisa.png", "inf" }
          };
        }
        else {
          return new String[][] {
            { "/valikko.png", null },
            { null, null }
          };
        }
      }
      else {
        return new String[][] {
          { "/valikko.png", null },
          { null, null }
        };
      }
    }
    
    /**
     * On tabs 0 to 4, returns mainMenu when the selected item has an id, noOpenMenu once data is
     * loaded, and emptyMenu before setMessages. Tab 5 depends on SMS support. The service list
     * gets emptyMenu.
     */
    public String[][] getMenuItems() {
      if (selectedTab > -1 && selectedTab < 5) {
        if (selectedIndexes != null) {
          if (getSelectedId() != -1) {
            return mainMenu;
          }
          else {
            return noOpenMenu;
          }
        }
        else {
          return emptyMenu;
        }
      }
      else if (selectedTab == 5) {
        if (TelkkuMIDlet.smsSupported) {
          return subscribeMenu;
        }
        else {
          return subscribeOnlyMenu;
        }
      }
      else {
        return emptyMenu;  
      }
    }
}
