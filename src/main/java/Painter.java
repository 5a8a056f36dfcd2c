import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the phone's fonts. Font indices: 0 small plain, 1 small bold, 2 medium plain,
 * 3 medium bold, 4 large plain, 5 large bold; any other index gives font 0. Text is drawn in
 * black. The fonts are made on first use, so text can be measured and drawn before
 * loadFonts has run (the language menu is painted first).
 */
public final class Painter {

	/** The canvas Graphics, set at each paint (GameCanvas.paint). */
	public static Graphics graphics;
	/** The font state after the last drawText: the font it used. */
	public static int nextX;

	private static Font[] fonts;

	/** Makes the fonts of the current language; the phone's fonts serve every language. */
	public static void loadFonts(Class c) {
		Font[] table = new Font[6];
		for (int i = 0; i < 6; i++) {
			int size = i < 2 ? Font.SIZE_SMALL : (i < 4 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
			int style = (i & 1) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
			table[i] = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
		}
		fonts = table;
	}

	public static Font font(int f) {
		if (fonts == null) {
			loadFonts(null);
		}
		if (f < 0 || f >= fonts.length) {
			f = 0;
		}
		return fonts[f];
	}

	public static void drawText(int font, String s, int x, int y, int anchor) {
		// Set even when s is null and nothing is drawn.
		nextX = font;
		if (s != null) {
			drawChars(font, s.toCharArray(), 0, s.length(), x, y, anchor);
		}
	}

	public static void drawChars(int font, char[] c, int off, int len, int x, int y, int anchor) {
		// Outside a paint there is no graphics, and nothing is drawn.
		if (c == null || len <= 0 || graphics == null) {
			return;
		}
		Font f = font(font);
		graphics.setFont(f);
		graphics.setColor(0);
		if ((anchor & Graphics.VCENTER) != 0) {
			// drawChars does not accept VCENTER, so y moves up by half the font height and
			// textAnchor makes it TOP. With a 16-pixel font, y moves up 8.
			y -= f.getHeight() >> 1;
		}
		graphics.drawChars(c, off, len, x, y, textAnchor(anchor));
	}

	public static int charWidth(int font, char c) {
		return font(font).charWidth(c);
	}

	/**
	 * Turns an image-style anchor into one drawString accepts: one horizontal part (HCENTER before
	 * RIGHT before LEFT) and one vertical part (VCENTER, handled by the caller, and none become
	 * TOP).
	 */
	private static int textAnchor(int anchor) {
		int h = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER
				: ((anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT);
		// BOTTOM beats BASELINE. VCENTER has no bit here and ends as TOP.
		int v = (anchor & Graphics.BOTTOM) != 0 ? Graphics.BOTTOM
				: ((anchor & Graphics.BASELINE) != 0 ? Graphics.BASELINE : Graphics.TOP);
		return h | v;
	}
}
