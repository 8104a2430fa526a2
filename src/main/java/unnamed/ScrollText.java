/*
 * Draws word-wrapped text inside a fixed rectangle and scrolls it one line per UP or DOWN key.
 * When the text is taller than the box, a 3-pixel scroll bar appears at the right edge. setText
 * wraps and measures the text, and updateThumb sizes the thumb. processKey and scrollBy move
 * scrollOffset and repaint only this rectangle through the canvas given to setCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollText implements CanvasListener {
  private String[] lines;
  private int left, top, width, height;
  private Font font;
  private int scrollTrackColor;
  private int scrollThumbColor;
  private int textColor;
  /**
   * scrollOffset counts pixels scrolled from the top and stays between 0 and contentHeight minus
   * height. contentHeight is lines × lineHeight + 2.
   */
  private volatile int scrollOffset, contentHeight, lineHeight;
  private volatile boolean scrollable;
  private volatile int thumbHeight;
  private volatile MainScreen canvas;

  public ScrollText(int left, int top, int width, int height, int textColor,
      int scrollThumbColor, int scrollTrackColor, Font font) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    this.font = font;
    this.scrollTrackColor = scrollTrackColor;
    this.scrollThumbColor = scrollThumbColor;
    this.textColor = textColor;
  }

  public int getContentHeight() {
    return contentHeight;
  }

  public void setBounds(int top, int height) {
    this.top = top;
    this.height = height;
    updateThumb();
  }

  /**
   * Only for scrollable text, the thumb takes the visible share of the track, at least 3 pixels
   * and less than the track. A height of 100 with content of 400 gives 25.
   */
  private void updateThumb() {
    scrollable = contentHeight > height;
    if (scrollable) {
      thumbHeight = height * height / contentHeight;
      if (thumbHeight < 3) {
        thumbHeight = 3;
      }
      if (thumbHeight >= height) {
        thumbHeight = height - 3;
      }
    }
  }

  public void setText(String contentText) {
    scrollOffset = 0;
    // Wraps 5 pixels narrower than the box, clear of the 3-pixel bar at the right edge.
    lines = MainScreen.wrapText(contentText, font, width - 5);
    lineHeight = font.getHeight();
    contentHeight = lineHeight * lines.length + 2;
    updateThumb();
  }

  public void paint(Graphics g) {
    String[] lines = this.lines;
    if (lines != null) {
      g.setClip(left, top, width, height);
      g.setFont(font);
      g.setColor(textColor);
      int i = scrollOffset / lineHeight;
      int y = top - scrollOffset + (i + 1) * lineHeight;
      int x = left;
      if (!scrollable) {
        x += 2;
      }
      for (; i < lines.length && y < top + height + lineHeight;
          i++, y += lineHeight) {
        g.drawString(lines[i], x, y, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (scrollable) {
        // Proportional position. At the end of the text the thumb is pinned to the bottom, so
        // rounding leaves no gap.
        int thumbTop = scrollOffset * height / contentHeight;
        if (scrollOffset + height >= contentHeight) {
          thumbTop = height - thumbHeight;
        }
        g.setColor(scrollTrackColor);
        g.fillRect(left + width - 3, top, 3, height);
        g.setColor(scrollThumbColor);
        g.fillRect(left + width - 3, top + thumbTop, 3, thumbHeight);
      }
    }
  }

  /**
   * Does nothing when the text fits. Otherwise it clamps the offset to the valid range, so
   * scrolling past either end stops there, and repaints only the text box.
   */
  private void scrollBy(int delta) {
    int pos = scrollOffset;
    if (contentHeight <= height) {
      return;
    }
    scrollOffset += delta;
    if (contentHeight - scrollOffset < height) {
      scrollOffset = contentHeight - height;
    }
    if (scrollOffset < 0) {
      scrollOffset = 0;
    }
    repaintArea();
  }

  public void repaintArea() {
    if (canvas != null) {
      canvas.repaint(left, top, width, height);
    }
  }

  public void setCanvas(MainScreen canvas) {
    this.canvas = canvas;
  }

  /**
   * UP and DOWN return true even when the text is already at the end.
   */
  public boolean processKey(int keyCode, int gameAction) {
    switch (gameAction) {
    case Canvas.UP:
      scrollBy(-lineHeight);
      return true;
    case Canvas.DOWN:
      scrollBy(lineHeight);
      return true;
    default:
      return false;
    }
  }
}
