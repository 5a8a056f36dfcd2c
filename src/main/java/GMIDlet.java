import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts, and the static image, resource and drawing helpers of the game.
 *
 * Image record (read by readImage and loadImageInto), the same form GameCanvas reads for /lp__
 * and /lpok:
 *   u2 length   big-endian, unsigned (equal to GameCanvas' signed short below 32768)
 *   u1[length]  a PNG file
 * A length of 0 is an empty record: nothing follows and the image is null.
 *
 * String list (readStrings): s2 count, then count strings in DataOutput.writeUTF form.
 */
public class GMIDlet extends MIDlet {

	/** The canvas Graphics, set at each paint (GameCanvas.paint). */
	public static Graphics graphics;
	/** The image table; [4] is the tile sheet of the current level. */
	public static Image[] images;
	/** One variant byte per image (loadImageInto). */
	public static byte[] imageFlags;
	/** The resource opened by openResource, read by readResourceByte and readResourceShort. */
	public static DataInputStream resource;

	/**
	 * One generator serves every random call of the game.
	 */
	private static final Random rnd = new Random();

	private DogCareScreen canvas;

	public GMIDlet() {
	}

	protected void startApp() {
		// Canvas is null only on the first start; later starts resume the same canvas.
		if (canvas == null) {
			canvas = new DogCareScreen(this);
			// launch shows the canvas and starts its thread.
			canvas.launch();
		} else {
			// After a pause the canvas, still current, is told it shows again: checkPause then
			// reports the pause.
			canvas.showNotify();
		}
	}

	// The phone pauses the MIDlet without hiding the canvas; its hideNotify stops the sound and
	// suspends the game.
	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		Sound.stop();
		if (canvas != null) {
			// Phase -1 ends the canvas loop; the sound is stopped directly above, as the loop may
			// not run again.
			canvas.phase = -1;
		}
	}

	/**
	 * Ends the MIDlet: the canvas loop stops at phase -1, then stops the sound and calls
	 * notifyDestroyed (GameCanvas.run).
	 */
	public void quit() {
		if (canvas != null) {
			canvas.phase = -1;
		} else {
			// Without a canvas no loop is left to call notifyDestroyed, so it is called here.
			notifyDestroyed();
		}
	}

	// ---------------------------------------------------------------- images

	public static void allocImages(int n) {
		// Both tables are replaced together, dropping every earlier image and resetting every
		// variant to 0.
		images = new Image[n];
		imageFlags = new byte[n];
	}

	/**
	 * Reads one image record (see the top of this file) and returns the image; with index >= 0
	 * it is stored in images[index] too. A PNG that does not decode gives null, and the record is
	 * still consumed, so the reads that follow stay aligned.
	 */
	public static Image readImage(DataInputStream in, int index) throws IOException {
		// Unsigned, so lengths from 32768 to 65535 stay positive; 0 reads no bytes.
		int length = in.readUnsignedShort();
		Image image = null;
		if (length > 0) {
			byte[] data = new byte[length];
			// A stream shorter than length ends in EOFException rather than a partial image.
			in.readFully(data);
			try {
				image = Image.createImage(data, 0, length);
			} catch (Throwable t) {
				image = null;
			}
		}
		// A negative index leaves the table untouched; loadImageInto relies on this.
		if (index >= 0) {
			images[index] = image;
		}
		return image;
	}

	/**
	 * Reads one image record into array[index] and sets flags[index] = variant. The variant byte
	 * is only stored; the last argument is not used by this record format.
	 */
	public static void loadImageInto(DataInputStream in, Image[] array, byte[] flags, int index, byte variant, boolean unused) throws IOException {
		array[index] = readImage(in, -1);
		flags[index] = variant;
	}

	// ---------------------------------------------------------------- resources

	public static String[] readStrings(DataInputStream in) throws IOException {
		return GameCanvas.readStringArray(in);
	}

	public static void openResource(String name, Class c) throws IOException {
		// Only one resource is open at a time; opening a new one closes the last.
		closeResource();
		InputStream in = c.getResourceAsStream(name);
		// getResourceAsStream gives null for a missing resource; it becomes an IOException naming
		// it.
		if (in == null) {
			throw new IOException(name);
		}
		resource = new DataInputStream(in);
	}

	public static byte readResourceByte() throws IOException {
		return resource.readByte();
	}

	public static short readResourceShort() throws IOException {
		return resource.readShort();
	}

	public static void closeResource() {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException e) {
			}
			// Cleared even when close fails, so a later close does not try again.
			resource = null;
		}
	}

	// ---------------------------------------------------------------- drawing

	public static int imageWidth(int index) {
		Image image = images[index];
		// A missing image measures 0 wide, so layouts still work without it.
		return image == null ? 0 : image.getWidth();
	}

	public static void drawImage(int index, int x, int y, int anchor) {
		Image image = images[index];
		if (image != null) {
			graphics.drawImage(image, x, y, anchor);
		}
	}

	/** Draws the region (srcX, srcY, w, h) of images[index] with its top-left corner at (x, y). */
	public static void drawIcon(int index, int x, int y, int srcX, int srcY, int w, int h, int transform) {
		Image image = images[index];
		if (image != null) {
			graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws cell (col, row) of the image cut into cols x rows cells, top-left at (x, y). */
	public static void drawImageTransformed(Image image, int x, int y, int cols, int rows, int col, int row) {
		if (image != null) {
			// Integer division: a 100 px wide image in 3 columns gives 33 px cells, and the last
			// pixel column is never drawn.
			int w = image.getWidth() / cols;
			int h = image.getHeight() / rows;
			graphics.drawRegion(image, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawFrame(int index, int x, int y, int cols, int rows, int col, int row) {
		drawImageTransformed(images[index], x, y, cols, rows, col, row);
	}

	/**
	 * Draws value in the digit cells of strip (cut into cells cells in one row; digit d is cell
	 * firstCell + d), right-aligned so that the last digit ends at rightX. With zeroPad at least
	 * digits digits are drawn; without it, only the digits the value needs.
	 */
	public static void drawNumber(Image strip, int value, int digits, int rightX, int y, int firstCell, int cells, boolean zeroPad) {
		if (strip == null) {
			return;
		}
		// Java's % keeps the sign, so a negative value would pick cells before firstCell.
		if (value < 0) {
			value = 0;
		}
		int w = strip.getWidth() / cells;
		int x = rightX;
		int count = 0;
		// Do-while draws at least one digit, so 0 shows as "0". Example: 305 with digits 5 and
		// zeroPad draws 00305 from rightX leftward; without zeroPad, 305.
		do {
			x -= w;
			drawImageTransformed(strip, x, y, cells, 1, firstCell + value % 10, 0);
			value /= 10;
			count++;
		} while (value > 0 || (zeroPad && count < digits));
	}

	// ---------------------------------------------------------------- misc

	/** Line height of a font; works before Painter.loadFonts has run. */
	public static int getFontHeight(int font) {
		return Painter.font(font).getHeight();
	}

	/** 0 .. n-1 (0 when n < 1). */
	public static int random(int n) {
		// nextInt throws for n <= 0; this guard returns 0 instead.
		if (n < 1) {
			return 0;
		}
		return rnd.nextInt(n);
	}
}
