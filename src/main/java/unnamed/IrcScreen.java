/*
 * Shows one item in three modes. Mode 0 is a message with a two-line header band and scrolling
 * description, mode 1 is a service description with its order menu, and mode 2 is a form with a
 * nickname input and an optional comment input. showMessage sets up mode 0 and showService sets up
 * mode 1, each building a new ScrollText and resetting the listeners; setComposing then switches
 * between modes 1 and 2. paint, handleKey, getButtonBar and getMenuItems all branch on mode. The
 * two T9TextBox inputs are created only when TelkkuMIDlet.smsSupported is true.
 */
package unnamed;

import com.zennevex.telkku.TelkkuMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class IrcScreen
  extends BaseScreen
  implements ServiceCatalog {
    private volatile ScrollText text;
    private String header;
    private String subheader;
    private volatile int mode;
    /**
     * Input font height plus 6 pixels of padding.
     */
    private static final int inputHeight = Styles.inputFont.getHeight() + 6;
    /**
     * Room for two header-font lines, the title and the subheader, plus 4 pixels.
     */
    private static final int headerHeight =
      Styles.headerFont.getHeight() * 2 + 4;

    /**
     * The row passed to showService, or null after showMessage. More than five entries means the
     * form also has a comment field.
     */
    private String[] input;
    
    private T9TextBox nicknameInput;
    private T9TextBox commentInput;

    public String[] getFieldValues() {
      return input;
    }
    
    /**
     * Returns the nickname text and the comment text, with "" for the comment when the row has
     * five entries or fewer. This relies on both boxes existing, which happens only with SMS
     * support.
     */
    public String[] getInput() {
      if (input.length > 5) {
        return new String[] {
          nicknameInput.getText(),
          commentInput.getText()
        };
      }
      else {
        return new String[] {
          nicknameInput.getText(),
          ""
        };
      }
    }

    /**
     * Switches between mode 1 (reading) and mode 2 (composing). It does nothing after showMessage,
     * since input is null then, and nothing when the mode would not change. In mode 1 both boxes
     * get state 2. In mode 2 the nickname box gets state 0, and the comment box gets state 1 only
     * when the row has a comment field.
     */
    public void setComposing(boolean isComposing) {
      if (input == null) {
        return;
      }
      int newMode = 1;
      if (isComposing) {
        newMode = 2;
      }
      if (mode == newMode) {
        return;
      }
      mode = newMode;
      if (mode == 1) {
        if (TelkkuMIDlet.smsSupported) {
          nicknameInput.setState(2);
          commentInput.setState(2);
        }
      }
      else if (TelkkuMIDlet.smsSupported) {
        nicknameInput.setState(0);
        if (input.length > 5) {
          commentInput.setState(1);
        }
      }
      repaint2();
      refresh();
    }
    
    public IrcScreen() {
      if (TelkkuMIDlet.smsSupported) {
        // The nickname box sits one label line below y = 18, where paint writes "Nickname:".
        int nicknameY =
          18 + Styles.labelFont.getHeight();
        nicknameInput = new T9TextBox(
          5, nicknameY, getWidth() - 5 * 2, inputHeight,
          0, 0x909090, 0xffffff, 
          Styles.inputFont, 20, 1);
        // The comment box goes below the nickname box, after a 4-pixel gap and another label line.
        int commentY =
          nicknameY + inputHeight +  4 + Styles.labelFont.getHeight();
        commentInput = new T9TextBox(5, commentY,
          getWidth() - 5 * 2, inputHeight,
          0, 0x909090, 0xffffff, 
          Styles.inputFont, 130, 1);
      }
    }

    public void loadResources() {
    }

    /**
     * Puts both boxes into state 2, as in reading mode.
     */
    public void releaseResources() {
      if (TelkkuMIDlet.smsSupported) {
        nicknameInput.setState(2);
        commentInput.setState(2);
      }
    }

    /**
     * Replaces the view with a message in mode 0. It builds a new ScrollText under the header
     * band, makes it the only listener, and sets the header and subheader. Setting input to null
     * makes later setComposing calls do nothing.
     */
    public void showMessage(Item msg) {
      if (TelkkuMIDlet.smsSupported) {
        nicknameInput.setState(2);
        commentInput.setState(2);
      }
      // The text area starts 2 pixels below the header band and stops 4 pixels above the 17-pixel
      // bottom band.
      this.text = new ScrollText(2, 16 + headerHeight + 2,
        getWidth() - 2 * 2, getHeight() - 16 - headerHeight 
        - 17 - 4, 0, 0x7c7c9b, 0xccccff, Styles.textFont);
      text.setText(msg.description);
      clearListeners();
      addListener(text);

      int maxWidthInPixels = getWidth() - 2 * 2;
      String title = msg.name;

      // Shorten a copy of the title until it fits, marking the cut with "..".
      if (Styles.headerFont.stringWidth(title)
        > maxWidthInPixels) {
        // Each pass removes one character and retests the title with ".." appended. The loop also
        // stops when the title becomes empty, so the header can end up as just "..".
        do {
          title = title.substring(0,
            title.length() - 1);
          header = title + "..";
        } while (Styles.headerFont.stringWidth(header)
          > maxWidthInPixels && title.length() > 0);
      }
      else {
        header = title;
      }      
      // The start time is in minutes since midnight, so a start of 825 gives ", 13:45" after the
      // channel.
      subheader = msg.channel + ", " + MessageListScreen.formatTime(msg.start);
      input = null;
      mode = 0;
      refresh();
      repaint2();
    }

    /**
     * Shows a SERVICES row's description in mode 1, with the input boxes ready for its order form.
     */
    public void showService(String[] service) {
      // No header band in this mode, so the text area starts right under the top band at y = 18.
      text = new ScrollText(2, 18, getWidth() - 2 * 2, getHeight() - 16 - 17 - 4, 0, 0x7c7c9b,
        0xccccff, Styles.textFont);
      // Entry 4 of the row is the text shown.
      text.setText(service[4]);
      clearListeners();
      addListener(text);
      // The boxes are added as listeners so they receive the canvas as well.
      if (TelkkuMIDlet.smsSupported) {
        addListener(nicknameInput);
        addListener(commentInput);
      }
      input = service;
      mode = 1;
      refresh();
    }

    /**
     * Mode 0 draws the header band with the title one font line above the subheader, whose bottom
     * edge is 2 pixels above the band's bottom. Mode 2 draws only the field labels.
     */
    public void paint(Graphics g) {
      if (mode == 0) {
        g.setColor(0xccccff);
        g.fillRect(0, 16, getWidth(), headerHeight);
        g.setColor(0x000000);
        g.setFont(Styles.headerFont);
        if (header != null) {
          g.drawString(header, 2, 16 + headerHeight - 2 -
            Styles.headerFont.getHeight(),
            Graphics.BOTTOM | Graphics.LEFT);
        }
        if (subheader != null) {
          g.drawString(subheader,
            2, 16 + headerHeight - 2,
            Graphics.BOTTOM | Graphics.LEFT);
        }
        if (text != null) {
          text.paint(g);
        }
      } else if (mode == 1) {
        if (text != null) {
          text.paint(g);
        }
      } else if (mode == 2) {
        g.setColor(0x000000);
        g.setFont(Styles.labelFont);
        g.drawString("Nickname:",
          2, 18, Graphics.TOP | Graphics.LEFT);
        // The comment label appears only when the row has more than five entries, matching
        // getInput.
        if (input.length > 5) {
          g.drawString("Kommentti:", 2,
          22 + inputHeight + Styles.labelFont.getHeight(), 
            Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    /**
     * In modes 0 and 1, keys go to the ScrollText, which scrolls on UP and DOWN. In mode 2, with a
     * comment field, any arrow swaps states 0 and 1 between the two boxes; other keys are ignored
     * here.
     */
    public void handleKey(int keyCode, int gameAction) {
      switch (mode) {
      case 0:
      case 1:
        if (text != null) {
          text.processKey(keyCode, gameAction);
        }
        break;
      case 2:
        if (input != null && input.length > 5) {
          // Arrow keys move the focus between the two inputs.
          if (gameAction == Canvas.UP || gameAction == Canvas.DOWN
            || gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT) {
            if (nicknameInput.state == 0) {
              nicknameInput.setState(1);
              commentInput.setState(0);
            }
            else {
              nicknameInput.setState(0);
              commentInput.setState(1);
            }
            repaint2();
          }
        }
        break;
      }
    }

    private static String[][] backBar = new String[][] {
      { null, null },
      { "/takaisin.png", "ba" }
    };

    private static String[][] menuBackBar = new String[][] {
      { "/valikko.png", null },
      { "/takaisin.png", "ba" }
    };
    
    private static String[][] backOnlyBar = new String[][] {
      { null, null },
      { "/takaisin.png", "ba" }
    };

    private static String[][] menuOnlyBar = new String[][] {
      { "/valikko.png", null },
      { null, null }
    };

    /**
     * Mode 0 gets only the back bar. Mode 1 adds the menu image when SMS is supported. Mode 2 has
     * no back entry, only the menu.
     */
    public String[][] getButtonBar() {
      if (mode == 1) {
        if (TelkkuMIDlet.smsSupported) {
          return menuBackBar;
        }
        else {
          return backOnlyBar;
        }
      }
      else if(mode == 2) {
        return menuOnlyBar;
      }
      return backBar;
    }

    /**
     * Menu rows are {label, code} pairs.
     */
    private static String[][] subscribeMenu = new String[][] {
      { "Tilaa", "irci" },
      { "Takaisin", "ba" }
    };
    
    private static String[][] replyMenu = new String[][] {
      { "L\u00e4het\u00e4", "ircs" },
      { "Ohjeet", "ircb" },
      { "Takaisin", "ba" }
    };
    
    /**
     * Returns null in mode 0, and in mode 1 without SMS support.
     */
    public String[][] getMenuItems() {
      if (mode == 2) {
        return replyMenu;
      }
      else if (mode == 1 && TelkkuMIDlet.smsSupported) {
        return subscribeMenu;
      }
      return null;
    }
}
