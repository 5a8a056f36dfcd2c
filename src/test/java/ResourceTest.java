/*
 * Feeds GMIDlet's readers a hand-built stream and checks the language list and texts loaded from
 * the built resources. In the stream, an image record is a short length followed by that many
 * bytes, and a string list is a short count followed by UTF strings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Image records and string lists (GMIDlet), and the languages and texts of the generated resources. */
public class ResourceTest {

	@Test
	public void readImageReadsRecordsAndStaysAlignedOnBadOnes() throws Exception {
		Phone.start();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 7x3 PNG, so that the decoded width and height can be checked against it.
		ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(png.size());
		png.writeTo(out);
		// A zero-length record, then a 4-byte record that is no image; the string list after them
		// reads right only if both are skipped by exactly their lengths.
		out.writeShort(0);
		out.writeShort(4);
		out.write(new byte[] { 1, 2, 3, 4 });
		out.writeShort(2);
		out.writeUTF("eins");
		out.writeUTF("zwei");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

		GMIDlet.allocImages(2);
		Image image = GMIDlet.readImage(in, 1);
		assertSame(image, GMIDlet.images[1]);
		assertEquals(7, image.getWidth());
		assertEquals(3, image.getHeight());
		// The zero-length record returns null and also clears the slot it names, dropping the
		// image stored just before.
		assertNull(GMIDlet.readImage(in, 1));
		assertNull(GMIDlet.images[1]);
		// The 4 bad bytes with index -1 give null, yet the stream moves past them, as the
		// readStrings call below shows.
		assertNull(GMIDlet.readImage(in, -1));
		assertArrayEquals(new String[] { "eins", "zwei" }, GMIDlet.readStrings(in));
	}

	@Test
	public void languagesAndTextsLoadWithFallbackToTheFirst() throws Exception {
		GameCanvas canvas = new GameCanvas(Phone.start());
		// No language stored yet and more than one to choose: the picker is wanted.
		assertTrue(canvas.loadLanguages());
		assertTrue(GameCanvas.languageCount > 1);
		assertEquals(0, GameCanvas.languageIndex);
		assertNotNull(GameCanvas.portalUrl);
		assertFalse(canvas.loadLanguages());

		GameCanvas.loadTexts();
		String[] first = GameCanvas.texts;
		assertNotNull(first);
		assertEquals("IIII", first[43]);
		GameCanvas.languageIndex = 1;
		GameCanvas.loadTexts();
		assertEquals(1, GameCanvas.languageIndex);
		// Language 1 loads its own texts, so entry 4 differs from language 0's.
		assertNotEquals(first[4], GameCanvas.texts[4]);

		// A language without its text resource falls back to language 0.
		String code = GameCanvas.languageCodes[1];
		GameCanvas.languageCodes[1] = "xx";
		// The finally puts the real code back, so a failure here cannot leave the shared language
		// table broken.
		try {
			GameCanvas.loadTexts();
		} finally {
			GameCanvas.languageCodes[1] = code;
		}
		// The fallback resets the index itself, not just the texts.
		assertEquals(0, GameCanvas.languageIndex);
		assertArrayEquals(first, GameCanvas.texts);
	}
}
