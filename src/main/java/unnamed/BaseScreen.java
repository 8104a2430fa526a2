/*
 * Base class for the screens drawn on a MainScreen. Subclasses paint, handle keys and supply a
 * button bar and menu, while this class holds the canvas and passes it on to each registered
 * CanvasListener. Between them, setCanvas and addListener give every listener the canvas, whether
 * it is added before or after the canvas is set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
  implements ServiceCatalog {
    public MainScreen canvas;

    /**
     * Filled by addListener and emptied by clearListeners; setCanvas forwards a new canvas to each
     * entry in order.
     */
    private Vector listeners = new Vector();

    public void setCanvas(MainScreen canvas) {
      this.canvas = canvas;
      for (int i = 0; i < listeners.size(); i++) {
        ((CanvasListener) listeners.elementAt(i)).setCanvas(canvas);
      }
    }

    public void repaint2() {
      if (canvas != null) {
        canvas.repaint();
      }
    }

    public void refresh() {
      if (canvas != null) {
        canvas.refreshSoftKeys();
        canvas.repaint();
      }
    }

    public int getHeight() {
      return MainScreen.screenHeight;
    }

    public int getContentHeight() {
      // Leaves out the 16-pixel top band and the 17-pixel bottom band that the screens' clip
      // rectangles also exclude; a 208-pixel screen gives 175.
      return MainScreen.screenHeight - 16 - 17;
    }

    public int getWidth() {
      return MainScreen.screenWidth;
    }

    public abstract void paint(Graphics g);

    public abstract void handleKey(int keyCode, int gameAction);

    public abstract String[][] getButtonBar();

    public abstract String[][] getMenuItems();

    public abstract void loadResources();

    public abstract void releaseResources();

    public void addListener(CanvasListener listener) {
      this.listeners.addElement(listener);
      if (canvas != null) {
        listener.setCanvas(canvas);
      }
    }

    public void clearListeners() {
      listeners.removeAllElements();
    }
}
