/*
 * Constants for drawing: the fonts for each kind of text, the number box bounds, a zero-length row
 * array and two key codes. Font.getFont gives the nearest font the device has.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface Styles
{
	/**
	 * Must stay above numberInputBounds: interface fields initialise in textual order, and that
	 * array reads this font's height.
	 */
	public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * x, y, width and height of the number box. The height depends on the title font height, e.g.
	 * a 20px font gives 28.
	 */
	public static final int[] numberInputBounds = new int[]{26, 76, 125, titleFont.getHeight() + 8};
	public static final int[][] emptyRows = new int[0][];
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * -7 is the right soft key, which deletes a character in the T9TextBox test.
	 */
	public static final int[] deleteKeyCodes = new int[]{-8, -7};

	public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font inputFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final Font clockFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font popupFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
}
