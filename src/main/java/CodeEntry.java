/*
 * Runs one static code-entry field of up to eight characters taken from A–Z then 0–9. open sets
 * the label, the position and the starting text, and must come first. handleKey edits the
 * character under the cursor or moves the cursor, setting dirty. paint refreshes the characters
 * when dirty and draws them with a blinking cursor slot, and buildText returns the text up to the
 * cursor.
 */
import javax.microedition.lcdui.Graphics;

public final class CodeEntry {
	private static int posX;
	private static int posY;
	private static int cursor;
	private static char[] chars = new char[8];
	private static int[] indices = new int[8];
	private static int tick;
	private static String title;
	private static char[] alphabet;

	private static boolean dirty;
	public static int displayWidth;

	// ── open ───────────────────────────────────

	public static final void open(String label, int x, int y, String initial) {
		title = label;
		posX = x;
		posY = y;

		buildAlphabet();

		final int len = initial.length();
		for (int i = 0; i < len; i++) {
			final char c = initial.charAt(i);
			chars[i] = c;
			// Expects at most eight characters, each A–Z or 0–9: 'C' gives 2 and '7' gives 26 + 7
			// = 33.
			indices[i] = charIndex(c);
		}

		// An empty initial string leaves cursor at 0, and slot 0 keeps whatever index it had
		// before.
		cursor = Math.max(0, len - 1);
		displayWidth = GameCanvas.instance.getWidth();
		dirty = false;
	}


	private static int charIndex(char c) {
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		return 26 + (c - '0');
	}


	public static final void buildAlphabet() {

		alphabet = new char[36];
		int pos = 0;
		// A..Z
		for (int c = 65; c <= 90; c++)
			alphabet[pos++] = (char) c;
		// 0..9
		for (int i = 0; i < 10; i++)
			alphabet[pos++] = (char) (48 + i);
	}


	// Wraps around: below min gives max, above max gives min
	public static final int wrapAround(int val, int min, int max) {
		// Only one step past either end is folded back, which is all handleKey ever asks for.
		if (val < min) return max;
		if (val > max) return min;
		return val;
	}


	public static final void handleKey(int key) {
		switch (key) {
			case 6:
			case 56:
				// Indices wrap over all 36 characters, so stepping up from index 35 ('9') gives 0
				// ('A'), and stepping down from 0 gives 35.
				indices[cursor] = wrapAround(indices[cursor] + 1, 0, alphabet.length - 1);
				dirty = true;
				break;
			case 1:
			case 50:
				indices[cursor] = wrapAround(indices[cursor] - 1, 0, alphabet.length - 1);
				dirty = true;
				break;
		}

		switch (key) {
			case 5:
			case 54:
				if (cursor < 7) {
					cursor++;
					// A newly reached slot starts at 'A'; slot 7 is the last one the arrays hold.
					indices[cursor] = 0;
					dirty = true;
					return;
				}
				break;
			case 2:
			case 52:
				if (cursor > 0) {
					cursor--;
					dirty = true;
				}
				break;
		}
	}


	public static final String buildText() {
		// Refreshes chars here because paint updates them only while dirty is set.
		for (int i = 0; i <= cursor; i++)
			chars[i] = alphabet[indices[i]];
		return new String(chars, 0, cursor + 1);
	}

	// ── paint ──────────────────────────────────

	public static final void paint(Menu menu) {
		tick++;

		if (title != null) {
			int x = 0;
			// The title is centred on the display unless bit 0 of the menu flags is set, in which
			// case it is anchored at x 0.
			if ((menu.flags & 1) == 0) {
				x = displayWidth / 2;
			}
			Painter.drawText(3, title, x, 2, Graphics.TOP | Graphics.HCENTER);
		}

		if (dirty) {
			dirty = false;
			for (int i = 0; i <= cursor; i++)
				chars[i] = alphabet[indices[i]];
		}

		// The cursor slot is drawn on 5 of every 8 ticks (low bits 3 to 7), which makes it blink.
		final boolean cursorVisible = (tick & 7) > 2;
		final int drawLen = cursorVisible ? (cursor + 1) : cursor;
		Painter.drawChars(3, chars, 0, drawLen, posX, posY, Graphics.TOP | Graphics.LEFT);
	}
}
