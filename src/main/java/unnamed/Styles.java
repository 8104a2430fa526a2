package unnamed;

import javax.microedition.lcdui.Font;

public interface Styles
{
	public static final Font titleFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * The last entry depends on the title font height, e.g. a 20px font gives 28.
	 */
	public static final int[] buttonY = new int[]{26, 76, 125, titleFont.getHeight() + 8};
	public static final int[][] emptyRows = new int[0][];
	public static final Font smallFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final int[] softKeyCodes = new int[]{-8, -7};

	/**
	 * These all request the proportional face, and several share identical settings.
	 * systemBoldFont below requests the monospace face, and boldFont requests the system face.
	 */
	public static final Font monospaceFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font monospaceFontAlt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font monospaceBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font monospaceBoldFontAlt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font monospaceFontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final Font systemBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
}
