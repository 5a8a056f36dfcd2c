import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Makes the game's resources. Run by the build (pom.xml, generate-resources) as
 *
 *   java src/build/MakeResources.java src/data target/classes [demo]
 *
 * With "demo" (mvn -Ddemo, pom.xml) the /lang is that of the demo (GameCanvas.DEMO).
 * Texts come from src/data/text_<code>.txt; everything else is made here: the pictures are plain
 * fills of the size the code needs, the records follow the formats of their readers (named at
 * each writer below). All numbers are big-endian (DataOutputStream).
 */
public class MakeResources {

	/** The languages, in the order of /lang: the first is the default. */
	static final String[] LANGUAGES = { "en", "de" };

	/** The address behind the main menu's portal line (GameCanvas.loadLanguages, key portalURL). */
	static final String PORTAL_URL = "http://www.example.com/";

	/** The demo's end (GameCanvas.loadDemoStrings): its message by language, Yes opens the address. */
	static final String[] DEMO_MESSAGES = {
		"This is the end of the demo. Get the full game?",
		"Hier endet die Demo. Das ganze Spiel holen?",
	};
	static final String DEMO_URL = "http://www.example.com/dogcare";

	// ------------------------------------------------------------------ /l

	/**
	 * The images of /l, index = GMIDlet.images index: width, height, colour. Width 0 writes an
	 * empty record (the image stays null): images that are unused or replaced before any use.
	 */
	static final int[][] IMAGES = {
		{ 0, 0, 0 },                 // 0  replaced by /mb (DogCareScreen.onLanguageSet)
		{ 240, 120, 0x7FA7E0 },      // 1  title picture of the loading screen (onLoadFailed)
		{ 0, 0, 0 },                 // 2  unused
		{ 12, 16, 0x4D996D },        // 3  name entry: up/down arrows, 1x2 cells
		{ 0, 0, 0 },                 // 4  the level's tile sheet, loaded with each level
		{ 16, 16, 0x6080C0 },        // 5  text panel corners, 2x2 cells of 8x8
		{ 0, 0, 0 },                 // 6  unused
		{ 20, 120, 0xE0A040 },       // 7  stat icons, 1x6 cells of 20x20
		{ 12, 12, 0xE04040 },        // 8  life icon, full
		{ 12, 12, 0x808080 },        // 9  life icon, empty
		{ 8, 8, 0x806040 },          // 10 rope piece (mini-game)
		{ 0, 0, 0 },                 // 11 kitchen back, loaded by the kitchen level (/kitchen)
		{ 0, 0, 0 },                 // 12 kitchen front, loaded by the kitchen level (/kitchenf)
		{ 24, 24, 0xF0D000 },        // 13 HUD clock icon
		{ 0, 0, 0 },                 // 14 replaced by /mb (DogCareScreen.onLanguageSet)
		{ 0, 0, 0 },                 // 15 unused
		{ 15, 16, 0x30A030 },        // 16 soft key: select / yes; in play the OK mark
		{ 21, 16, 0xC03030 },        // 17 soft key: no
		{ 15, 16, 0x3060C0 },        // 18 soft key: high-score list
		{ 12, 8, 0x6080C0 },         // 19 text panel: more-text arrow
		{ 220, 20, 0xFFF0A0 },       // 20 frame of the selected menu line
		{ 0, 0, 0 },                 // 21 unused
		{ 36, 16, 0x406080 },        // 22 soft keys in play: 15x16 options, 21x16 back
		{ 21, 16, 0xC08030 },        // 23 soft key: back
		{ 15, 16, 0x30A0A0 },        // 24 soft key: change option
		{ 77, 10, 0x202020 },        // 25 HUD digits 0-9 and ':', 11 cells of 7x10
		{ 90, 18, 0xA0C0E0 },        // 26 dog choice: score frame
		{ 12, 14, 0x505050 },        // 27 dog choice: lock
		{ 16, 8, 0x4D996D },         // 28 name entry: left/right arrows, 2x1 cells
	};

	/** Rooms (levels /l0 .. /l13): room 0, the home rooms and the eight mini-games. */
	static final int ROOMS = 14;

	/** Filled part of the bars, four rows per bar (GameScreen.drawProgressBar colorIdx 0..20). */
	static final int[] COLORS_TOP = {
		0x80FF80, 0x40E040, 0x20C020, 0x10A010,   // 0  green
		0xFFFF80, 0xF0E040, 0xD0C020, 0xB0A010,   // 4  yellow
		0x80C0FF, 0x40A0F0, 0x2080D0, 0x1060B0,   // 8  blue
		0xFFC080, 0xF0A040, 0xD08020, 0xB06010,   // 12 orange
		0xFF80FF, 0xF040F0, 0xD020D0, 0xB010B0,   // 16 magenta
		0xFF8080, 0xF04040, 0xD02020, 0xB01010,   // 20 red
	};

	/** Empty part of the bars, one per row. */
	static final int[] COLORS_BOTTOM = { 0x404040, 0x505050, 0x606060, 0x707070 };

	// Sprite template ids (/spr).
	static final int DOG0 = 0;        // 0..3 the four dogs, template d = dog d
	static final int RIVAL = 4;       // the fifth character of the mini-games (slotIds[4])
	static final int CURSOR = 5;
	static final int ARROW = 6;       // off-screen pointer (arrowSpriteId)
	static final int EFFECT = 7;      // eating / prompt effect (effectSpriteId)
	static final int COUNTER = 8;     // HUD counter, two base-12 digits (counterSpriteId)
	static final int PANEL_ARROWS = 9; // text panel arrows (panelArrowSpriteId)
	static final int COMPANION = 10;  // the dog's companion (dog record: time limit field)
	static final int GATE_DOG = 11;   // mini-game 11 partner (dog record: reward field)
	static final int OBJECT = 12;     // world object
	static final int OBSTACLE = 13;   // mini-game obstacle
	static final int PROMPT = 14;     // mini-game prompt / key sign
	static final int BALL = 15;       // mini-game ball / thrown thing

	/** slotIds: slot s shows dog menuItemOrder[s] (= {0, 2, 1, 3}), then the rival. */
	static final int[] SLOT_IDS = { 0, 2, 1, 3, RIVAL };

	/** Tag 3 of the tagged entries: miniGamePlayerSpriteIds, the player sprite of mini-games 9 and 10 per slot. */
	static final int[] EXTRA_SHORTS = { 0, 2, 1, 3 };

	/** Intro text of each dog: its id in gameTexts (introTextIds). */
	static final int[] INTRO_TEXTS = { 132, 133, 134, 135 };

	/** Stat-decay interval and idle timeout, bytes scaled by 1024 / 70: 13 -> 190, 40 -> 585. */
	static final int STAT_INTERVAL = 13;
	static final int IDLE_TIMEOUT = 40;

	// ------------------------------------------------------------------ main

	public static void main(String[] args) throws IOException {
		File data = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();

		// The demo /lang is written only when the third argument is exactly "demo".
		write(out, "lang", lang(args.length > 2 && args[2].equals("demo")));
		for (int i = 0; i < LANGUAGES.length; i++) {
			String code = LANGUAGES[i];
			write(out, "text__" + code + ".txt", texts(new File(data, "text_" + code + ".txt")));
			// The first language's picture gets its own colour.
			write(out, "lp__" + code, imageRecord(100, 24, i == 0 ? 0xC04040 : 0x404040));
		}
		write(out, "lpok", imageRecord(15, 16, 0x30A030));
		write(out, "br0", imageRecord(120, 80, 0x7FA7E0));
		write(out, "sp", imageRecord(240, 40, 0xA0C0F0));
		write(out, "mb", imageRecord(240, 40, 0xD1E0FF));
		write(out, "l", level());
		write(out, "spr", sprites());
		// Levels.write goes through the same write(), into the same directory.
		Levels.write(out);
	}

	static void write(File dir, String name, byte[] bytes) throws IOException {
		try (OutputStream o = new FileOutputStream(new File(dir, name))) {
			o.write(bytes);
		}
	}

	// ------------------------------------------------------------------ /lang

	/**
	 * GameCanvas.loadLanguages: s2 count and the language codes (writeUTF), then key/value pairs
	 * (writeUTF each) up to the end; the demo's adds "demo" and per language its message and address.
	 */
	static byte[] lang(boolean demo) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// No pair count is written; the reader takes pairs up to the end.
		o.writeShort(LANGUAGES.length);
		for (String code : LANGUAGES) {
			o.writeUTF(code);
		}
		o.writeUTF("portalURL");
		o.writeUTF(PORTAL_URL);
		if (demo) {
			o.writeUTF("demo");
			o.writeUTF("1");
			for (int i = 0; i < LANGUAGES.length; i++) {
				o.writeUTF("demoMsg__" + LANGUAGES[i]);
				// DEMO_MESSAGES is indexed like LANGUAGES and must be at least as long.
				o.writeUTF(DEMO_MESSAGES[i]);
				o.writeUTF("demoURL__" + LANGUAGES[i]);
				o.writeUTF(DEMO_URL);
			}
		}
		return b.toByteArray();
	}

	// ------------------------------------------------------------------ /text__<code>.txt

	/**
	 * Four blocks (GameCanvas.readStringArray, loadTexts, showTextPage;
	 * DogCareScreen.loadExtraTexts), each s2 count then count writeUTF strings: [menu], [game],
	 * [help], [about]. The source: "# comment" lines, section headers, "id = text" lines in [menu]
	 * and [game] (missing ids are ""), one paragraph per non-empty line in [help] and [about].
	 */
	static byte[] texts(File source) throws IOException {
		String[] sections = { "[menu]", "[game]", "[help]", "[about]" };
		List<TreeMap<Integer, String>> byId = new ArrayList<>();
		List<List<String>> paragraphs = new ArrayList<>();
		for (int i = 0; i < sections.length; i++) {
			byId.add(new TreeMap<>());
			paragraphs.add(new ArrayList<>());
		}
		int section = -1;
		int lineNumber = 0;
		for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
			lineNumber++;
			String t = line.trim();
			// Only whole lines starting with # are comments; a # later in a line stays in the
			// text.
			if (t.isEmpty() || t.startsWith("#")) {
				continue;
			}
			if (t.startsWith("[")) {
				// Headers must match exactly after trimming; any other bracketed line stops the
				// build.
				section = List.of(sections).indexOf(t);
				if (section < 0) {
					throw new IOException(source + ":" + lineNumber + ": unknown section " + t);
				}
				continue;
			}
			if (section < 0) {
				throw new IOException(source + ":" + lineNumber + ": text before the first section");
			}
			if (section < 2) {
				// The first '=' splits the line, so the text itself may contain '='. A non-numeric
				// id throws NumberFormatException.
				int eq = t.indexOf('=');
				if (eq < 0) {
					throw new IOException(source + ":" + lineNumber + ": expected id = text");
				}
				byId.get(section).put(Integer.parseInt(t.substring(0, eq).trim()), t.substring(eq + 1).trim());
			} else {
				paragraphs.get(section).add(t);
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (int s = 0; s < sections.length; s++) {
			if (s < 2) {
				TreeMap<Integer, String> m = byId.get(s);
				// Ids run from 0 to the highest id given, and gaps are written as "". For example,
				// ids 0, 1 and 5 give count 6, with 2..4 empty. When an id repeats, the later line
				// wins.
				int count = m.isEmpty() ? 0 : m.lastKey() + 1;
				o.writeShort(count);
				for (int id = 0; id < count; id++) {
					o.writeUTF(m.getOrDefault(id, ""));
				}
			} else {
				o.writeShort(paragraphs.get(s).size());
				for (String p : paragraphs.get(s)) {
					o.writeUTF(p);
				}
			}
		}
		return b.toByteArray();
	}

	// ------------------------------------------------------------------ images

	/** A PNG of a plain fill. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		// TYPE_INT_RGB has no alpha, so every picture is opaque.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return png(image);
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		return b.toByteArray();
	}

	/** Image record (GMIDlet.readImage): u2 length then a PNG; width 0 = length 0, no image. */
	static void image(DataOutputStream o, int width, int height, int rgb) throws IOException {
		// Width 0 writes only the zero length; height and colour are ignored.
		if (width == 0) {
			o.writeShort(0);
			return;
		}
		byte[] p = png(width, height, rgb);
		// The length is u2, so a PNG must stay under 65536 bytes.
		o.writeShort(p.length);
		o.write(p);
	}

	static byte[] imageRecord(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		image(new DataOutputStream(b), width, height, rgb);
		return b.toByteArray();
	}

	// ------------------------------------------------------------------ /l

	static void shorts(DataOutputStream o, int... a) throws IOException {
		o.writeShort(a.length);
		for (int v : a) {
			o.writeShort(v);
		}
	}

	static void bytes(DataOutputStream o, int... a) throws IOException {
		o.writeShort(a.length);
		for (int v : a) {
			o.writeByte(v);
		}
	}

	/** The layout DogCareScreen.onStart reads, in its order. */
	static byte[] level() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);

		// Images: count, a spare byte, the records.
		o.writeByte(IMAGES.length);
		// The spare byte after the count is always 0.
		o.writeByte(0);
		for (int[] im : IMAGES) {
			image(o, im[0], im[1], im[2]);
		}

		o.writeByte(ROOMS);
		// 24 colours are 6 bars of 4 rows, reached with colorIdx 0, 4, ..., 20. writeInt leaves
		// the top byte 0.
		o.writeShort(COLORS_TOP.length);
		for (int c : COLORS_TOP) {
			o.writeInt(c);
		}
		o.writeShort(COLORS_BOTTOM.length);
		for (int c : COLORS_BOTTOM) {
			o.writeInt(c);
		}

		// The reader takes these in exactly this order; moving a line shifts every field after it.
		o.writeByte(ARROW);          // arrowSpriteId
		o.writeByte(EFFECT);         // effectSpriteId
		shorts(o);                   // read and dropped
		shorts(o, SLOT_IDS);         // slotIds
		// The counter id is a short, unlike the byte-sized sprite ids around it.
		o.writeShort(COUNTER);       // GameScreen.counterSpriteId
		o.writeByte(PANEL_ARROWS);   // panelArrowSpriteId
		o.writeByte(STAT_INTERVAL);  // GameScreen.statInterval
		o.writeByte(IDLE_TIMEOUT);   // GameScreen.idleTimeout

		// Tagged entries: tag 3 = miniGamePlayerSpriteIds (no tag 2: the selected line's frame is image 20).
		o.writeShort(1);
		o.writeByte(3);
		shorts(o, EXTRA_SHORTS);

		// The dogs.
		o.writeShort(4);
		for (int d = 0; d < 4; d++) {
			shorts(o, DOG0 + d);          // decorSpriteIds: decor sprites (dialogue portraits)
			o.writeShort(0);              // arrivalScript: the script started on arrival
			o.writeByte(0);               // homeLevel: start and home room
			o.writeByte(DOG0 + d);        // dogSpriteId: player sprite, one of slotIds
			o.writeByte(GATE_DOG);        // enemySpriteId: mini-game 11 partner sprite
			o.writeShort(120);            // companionX: start x in the home room
			o.writeShort(160);            // companionY: start y
			o.writeByte(COMPANION);       // companionSpriteId: companion sprite
			// Ten gate ids per dog.
			bytes(o, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);  // gateIdTables: gate ids (partner animations)
			bytes(o, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);  // gateTypeTables: gate types
			bytes(o);                     // gateRowTables: gate rows (marker, counter, limit)
			o.writeShort(INTRO_TEXTS[d]); // introTextIds: intro text in gameTexts
			shorts(o, 0, 1, 2, 3, 4, 5, 6, 7);       // unlockActors: home-room actors per key bit
			o.writeShort(0);              // read and dropped
		}

		// The object table: room, kind, sprite byte, then s2 count of an optional block whose
		// second byte is the owner.
		o.writeShort(Levels.OBJECTS.length);
		for (int[] ob : Levels.OBJECTS) {
			o.writeByte(ob[0]);
			o.writeByte(ob[1]);
			o.writeByte(ob[2]);
			// Owner 0 writes an empty block. Otherwise count 1 is followed by two bytes, 0 and
			// then the owner.
			if (ob[3] == 0) {
				o.writeShort(0);
			} else {
				o.writeShort(1);
				o.writeByte(0);
				o.writeByte(ob[3]);
			}
		}

		// The sounds (Sound.load): u1 count, then u2 length + a MIDI file each.
		byte[][] sounds = {
			midi(new int[] { 60, 64, 67, 72, 67, 64 }, 48),   // 0 menu music
			midi(new int[] { 55, 59, 62, 59 }, 96),           // 1 world music
			midi(new int[] { 72, 76, 79 }, 24),               // 2 jingle
			midi(new int[] { 67, 64, 60 }, 24),               // 3 jingle
		};
		// The count is one byte, so 255 sounds at most. Sound ids are array positions.
		o.writeByte(sounds.length);
		for (byte[] s : sounds) {
			o.writeShort(s.length);
			o.write(s);
		}
		return b.toByteArray();
	}

	/** A standard MIDI file, format 0, one track: the notes in a row, each length ticks long. */
	static byte[] midi(int[] notes, int length) throws IOException {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// Delta 0, program change on channel 0 to program 0.
		t.write(new byte[] { 0, (byte) 0xC0, 0 });    // program change: piano
		for (int n : notes) {
			// Delta 0, note on, channel 0, velocity 96.
			t.write(new byte[] { 0, (byte) 0x90, (byte) n, 96 });
			// The delta time here is a single byte, so length must be below 128; 24, 48 and 96
			// are. At 96 ticks per quarter, 48 is an eighth and 24 a sixteenth.
			t.write(length);                          // delta below 128: one byte
			// After length ticks comes note off on channel 0, with release velocity 64.
			t.write(new byte[] { (byte) 0x80, (byte) n, 64 });
		}
		t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 }); // end of track
		byte[] track = t.toByteArray();

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeBytes("MThd");
		// The MThd header chunk is always 6 bytes long.
		o.writeInt(6);
		o.writeShort(0);      // format 0
		o.writeShort(1);      // one track
		o.writeShort(96);     // ticks per quarter note
		o.writeBytes("MTrk");
		// The chunk length must match the track bytes exactly, since the reader skips by it.
		o.writeInt(track.length);
		o.write(track);
		return b.toByteArray();
	}

	// ------------------------------------------------------------------ /spr

	/**
	 * One template (MenuItem.load): one own picture of width x height, the frames (each the whole
	 * picture with the anchor anchors[i]), the animations ({frame}: looped, the frame held for
	 * good; {frame, ticks}: played once, ends after ticks; {}: empty), no palettes, no paths.
	 */
	static void sprite(DataOutputStream o, int width, int height, int rgb, int[][] anchors, int[][] animations) throws IOException {
		o.writeByte(1);
		image(o, width, height, rgb);
		o.writeShort(anchors.length);
		for (int[] a : anchors) {
			o.writeShort(0);          // picture: the template's own first one (no shared icons)
			o.writeShort(0);
			o.writeShort(0);
			o.writeShort(width);
			o.writeShort(height);
			o.writeShort(a[0]);
			o.writeShort(a[1]);
		}
		o.writeByte(animations.length);
		for (int[] a : animations) {
			// The first byte is 0 for a played-once animation ({frame, ticks}) and 1 for a looped
			// or empty one.
			o.writeByte(a.length == 2 ? 0 : 1);
			// The second byte is the frame count: 0 for {} and 1 otherwise.
			o.writeByte(a.length == 0 ? 0 : 1);
			if (a.length > 0) {
				o.writeShort(a[0]);
				// Ticks are 0 for looped animations.
				o.writeByte(a.length == 2 ? a[1] : 0);
			}
		}
		// No palettes and no paths.
		o.writeByte(0);
		o.writeByte(0);
	}

	/** count frames with the same anchor. */
	static int[][] frames(int count, int anchorX, int anchorY) {
		int[][] f = new int[count][];
		for (int i = 0; i < count; i++) {
			f[i] = new int[] { anchorX, anchorY };
		}
		return f;
	}

	/** count animations, each showing frame 0. */
	static int[][] animations(int count) {
		int[][] a = new int[count][];
		for (int i = 0; i < count; i++) {
			a[i] = new int[] { 0 };
		}
		return a;
	}

	/**
	 * "/spr": u1 count of shared pictures (none), s2 template count, the templates. Every
	 * template has 12 frames so that frameIndex (added to the animation's frame) stays inside.
	 */
	static byte[] sprites() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeByte(0);
		// Must equal the number of sprite() calls below: 5 dogs plus templates 5..17 makes 18.
		// Template ids are call order.
		o.writeShort(18);

		// 0..3 dogs and 4 the rival: anchor at the feet, the animations of play up to 55 and
		// 40 / 41 of the dog choice.
		// Mini-game 6 (GameScreen.updateRace) tests the obstacles against the dog's frame: the
		// jump (animation 22) uses frame 1, drawn 40 px higher, the duck (animation 37) frame 2,
		// drawn under the track line, so that each clears its obstacle (Levels, level 6).
		int[] dogColours = { 0xC08040, 0x404040, 0xE0C080, 0xFFFFFF, 0x804020 };
		for (int d = 0; d < 5; d++) {
			int[][] dogFrames = frames(12, 16, 24);
			// Anchor y 64 instead of 24 draws the jump frame 40 px higher.
			dogFrames[1] = new int[] { 16, 64 };
			// Anchor y -8 puts the picture's top 8 px below the feet line, 32 px lower than the
			// normal frame.
			dogFrames[2] = new int[] { 16, -8 };
			// 56 animations, so that ids up to 55 (play, and 40 / 41 of the dog choice) exist.
			// Only 22 and 37 differ from frame 0.
			int[][] dogAnimations = animations(56);
			dogAnimations[22] = new int[] { 1 };
			dogAnimations[37] = new int[] { 2 };
			sprite(o, 32, 24, dogColours[d], dogFrames, dogAnimations);
		}
		// 5 cursor: animation 1 (the click) is played once.
		int[][] cursor = animations(12);
		cursor[1] = new int[] { 0, 6 };
		sprite(o, 12, 12, 0xFF0000, frames(12, 6, 6), cursor);
		sprite(o, 12, 12, 0xFF8000, frames(12, 6, 6), animations(8));       // 6  off-screen arrow
		sprite(o, 16, 16, 0xFFFF00, frames(12, 8, 16), animations(8));      // 7  effect

		// 8 HUD counter, drawn at (0, 0): animation 0 the units digit (frames 0..11 at x 216),
		// animation 1 the twelves digit (frames 12..23 at x 206).
		int[][] counter = new int[24][];
		for (int i = 0; i < 24; i++) {
			// A negative anchor draws the picture to the right of the sprite's x: -216 puts the
			// units digit at x 216 and -206 the twelves digit at x 206.
			counter[i] = new int[] { i < 12 ? -216 : -206, -12 };
		}
		// Animation 1 starts at frame 12. With frameIndex up to 11 it reaches frame 23, which is
		// why this template has 24 frames.
		sprite(o, 8, 10, 0x000080, counter, new int[][] { { 0 }, { 12 } });

		// 9 text panel arrows: animation 0 shown (frameIndex 0 down, 1 up, 2 right), 1 hidden.
		sprite(o, 8, 6, 0x6080C0, frames(12, 4, 3), new int[][] { { 0 }, {} });

		sprite(o, 16, 12, 0x80C0FF, frames(12, 8, 12), animations(16));     // 10 companion
		sprite(o, 24, 24, 0xA06030, frames(12, 12, 24), animations(10));    // 11 mini-game 11 partner
		sprite(o, 24, 24, 0x60A060, frames(12, 12, 24), animations(4));     // 12 world object
		sprite(o, 16, 16, 0x8040A0, frames(12, 8, 16), animations(4));      // 13 obstacle
		sprite(o, 24, 16, 0xFFFFFF, frames(12, 12, 8), animations(8));      // 14 prompt
		sprite(o, 8, 8, 0xFF40A0, frames(12, 4, 4), animations(4));         // 15 ball
		// 16 kitchen thrower and 17 its food: GameScreen.updateNotes puts the thrower 28 px and the
		// food 29 px right of the lane where the food is caught; the anchors draw both over it.
		sprite(o, 16, 12, 0x80C0FF, frames(12, 8 + 28, 12), animations(2));
		sprite(o, 8, 8, 0xFF40A0, frames(12, 4 + 29, 4), animations(2));
		return b.toByteArray();
	}
}

/**
 * Makes the level resources: the levels /l0 .. /l13 (GameScreen.loadLevel), their tile maps /b0 ..
 * /b3 (TileMap.load), the tile sheet /bg0, the script table /scpt (GameScreen.readScripts) and
 * the kitchen pictures /kitchen and /kitchenf (level type 10), written by MakeResources.main.
 *
 * Level n is of scene type n for the eight mini-games (6 .. 13); /l0 is the home room every dog
 * starts in (dog record: breed index 0), /l1 the garden. /l2 .. /l5 are not written (no dog
 * record and no script names them). The object table of /l (GameScreen.objectTable) is OBJECTS
 * below, in this order, since the scripts and the room files name objects by their index.
 * All numbers are big-endian (DataOutputStream).
 */
class Levels {

	// Sprite templates of /spr (MakeResources).
	static final int CURSOR = 5;
	static final int EFFECT = 7;
	static final int COUNTER = 8;
	static final int OBJECT = 12;
	static final int OBSTACLE = 13;
	static final int PROMPT = 14;
	static final int BALL = 15;
	static final int THROWER = 16, FOOD = 17;

	// Tiles (map values; tile t shows cell t - 1 of /bg0).
	static final int FLOOR = 1, GRASS = 2, SAND = 3, WOOD = 4, WATER = 5, SKY = 6, ORANGE = 7, PURPLE = 8;
	static final int[] SHEET = { 0xE8D8B0, 0x78C050, 0xE0C878, 0x8B5A2B, 0x60A0E0, 0xB0D8F0, 0xF0A040, 0xB070C0 };

	/**
	 * The object table (GameScreen.objectTable, written into /l by MakeResources): room, kind,
	 * actor sprite index in that room's file, owner (0 = every dog). Kind 0..5 = a door to that
	 * room, 15 = the bed (the code walks the dog there and it sleeps), 9 and 10 = bath and food
	 * (usable with empty stats), the others the mini-game places (kind = the level they lead to).
	 */
	static final int[][] OBJECTS = {
		{ 0, 15, 0, 0 },   // 0  home: bed
		{ 0, 10, 1, 0 },   // 1  home: food bowl -> 10
		{ 0, 9, 2, 0 },    // 2  home: bath -> 9
		{ 0, 1, 3, 0 },    // 3  home: door to the garden
		{ 0, 11, 4, 0 },   // 4  home: cushion -> 11
		{ 1, 0, 0, 0 },    // 5  garden: door home
		{ 1, 6, 1, 0 },    // 6  garden: hurdles -> 6
		{ 1, 7, 2, 0 },    // 7  garden: stepping stones -> 7
		{ 1, 8, 3, 0 },    // 8  garden: ball -> 8
		{ 1, 12, 4, 0 },   // 9  garden: rope -> 12
		{ 1, 13, 5, 0 },   // 10 garden: frisbee -> 13
	};

	/** Object positions (sprite anchor, feet) by object index, and the mat tile under each. */
	static final int[][] PLACES = {
		{ 60, 110, PURPLE }, { 300, 110, ORANGE }, { 60, 330, WATER }, { 450, 210, WOOD }, { 300, 330, PURPLE },
		{ 30, 110, WOOD }, { 200, 110, SAND }, { 380, 110, SAND }, { 200, 330, SAND }, { 380, 330, SAND },
		{ 300, 220, SAND },
	};

	// Text ids in gameTexts ([game] of src/data/text_*.txt).
	static final int T_WELCOME = 80;
	static final int T_BED = 81;
	/** Arrival, win and loss text of mini-game n: T_GAME + 3 * (n - 6) + 0, 1, 2. */
	static final int T_GAME = 82;

	// Scripts (/scpt).
	static final int S_START = 0;       // new game: objects usable, welcome text
	static final int S_BED = 1;         // bed trigger: text
	static final int S_HOME_DOOR = 2;   // home door trigger
	static final int S_TO_GARDEN = 3;
	static final int S_TO_HOME = 4;     // garden door trigger
	/** Mini-game n: trigger S_GAME + 3 * (n - 6), then go, then the return script. */
	static final int S_GAME = 5;

	/** The object that leads to mini-game n (index into OBJECTS). */
	static final int[] GAME_OBJECT = { 6, 7, 8, 2, 1, 4, 9, 10 };

	static void write(File out) throws IOException {
		MakeResources.write(out, "bg0", sheet());
		// Map files: b0 and b1 are the rooms (24 x 20), b2 the race track, b3 the one-screen arena
		// (12 x 14), b4 the stones. Their index is the map byte of each level.
		MakeResources.write(out, "b0", map(24, 20, roomTiles(0)));
		MakeResources.write(out, "b1", map(24, 20, roomTiles(1)));
		MakeResources.write(out, "b2", map(24, 14, trackTiles()));
		MakeResources.write(out, "b3", map(12, 14, arenaTiles()));
		MakeResources.write(out, "b4", map(24, 14, stoneTiles()));
		MakeResources.write(out, "scpt", scripts());
		MakeResources.write(out, "kitchen", imageRecord(kitchenBack()));
		MakeResources.write(out, "kitchenf", imageRecord(kitchenFront()));
		MakeResources.write(out, "l0", room(0));
		MakeResources.write(out, "l1", room(1));
		for (int n = 6; n <= 13; n++) {
			MakeResources.write(out, "l" + n, game(n));
		}
	}

	// ------------------------------------------------------------------ pictures

	static BufferedImage picture(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	}

	/** Image record (GMIDlet.readImage): u2 length, then a PNG. */
	static byte[] imageRecord(BufferedImage image) throws IOException {
		byte[] png = MakeResources.png(image);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(png.length);
		o.write(png);
		return b.toByteArray();
	}

	/** /bg0: one row of 20x20 tiles, each a fill with a darker edge. */
	static byte[] sheet() throws IOException {
		// 8 colours give a 160 x 20 sheet; tile t reads cell t - 1.
		BufferedImage im = picture(20 * SHEET.length, 20);
		Graphics2D g = im.createGraphics();
		for (int i = 0; i < SHEET.length; i++) {
			Color c = new Color(SHEET[i]);
			// A darker 20x20 cell with the colour over 19x19 leaves a 1 px darker edge on the
			// right and bottom.
			g.setColor(c.darker());
			g.fillRect(i * 20, 0, 20, 20);
			g.setColor(c);
			g.fillRect(i * 20, 0, 19, 19);
		}
		g.dispose();
		return imageRecord(im);
	}

	/** /kitchen: the wall with a window, drawn twice side by side. */
	static BufferedImage kitchenBack() {
		// 120 px wide, so twice across makes 240.
		BufferedImage im = picture(120, 150);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(0xF0E0C0));
		g.fillRect(0, 0, 120, 150);
		g.setColor(new Color(0x80B0E0));
		g.fillRect(30, 20, 60, 50);
		g.setColor(new Color(0xD0C0A0));
		for (int y = 90; y < 150; y += 15) {
			g.drawLine(0, y, 120, y);
		}
		g.dispose();
		return im;
	}

	/** /kitchenf: a piece of the counter front, repeated across the screen. */
	static BufferedImage kitchenFront() {
		BufferedImage im = picture(40, 30);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(0xA06030));
		g.fillRect(0, 0, 40, 30);
		g.setColor(new Color(0x603010));
		g.drawRect(2, 4, 35, 24);
		g.dispose();
		return im;
	}

	// ------------------------------------------------------------------ tile maps

	/**
	 * TileMap.load: u1 format (the sheet /bg<format>), u1 tile size, u1 unused, s2 columns, s2 rows,
	 * the tiles row by row, u1 remap count, u1 remap size - 1, per remap (s2 sheet value, u1
	 * tile), s1 default attributes, s2 count of (u1 tile, s1 attributes), s2 count of (u1 tile, s1
	 * mask), s2 unused. Tiles 1 and 2 show cells 0 and 1; tile t >= 3 shows cell (value - 1),
	 * so every tile t is remapped to value t and shows cell t - 1. No tile blocks.
	 */
	static byte[] map(int cols, int rows, byte[] tiles) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// Format 0 selects /bg0, and the tile size of 20 must match the sheet's cells.
		o.writeByte(0);
		o.writeByte(20);
		o.writeByte(0);
		o.writeShort(cols);
		o.writeShort(rows);
		// The tiles must be exactly cols * rows bytes; nothing here checks it.
		o.write(tiles);
		// Tiles 3..8 are remapped, which is 6 entries. Adding a colour to SHEET extends the list
		// by itself.
		int remapped = SHEET.length - 2;
		o.writeByte(remapped);
		// The size is stored minus one: 5 for 6 entries.
		o.writeByte(remapped - 1);
		for (int t = 3; t <= SHEET.length; t++) {
			o.writeShort(t);
			o.writeByte(t);
		}
		o.writeByte(0);
		o.writeShort(0);
		o.writeShort(0);
		o.writeShort(0);
		return b.toByteArray();
	}

	static byte[] fill(int cols, int rows, int tile) {
		byte[] t = new byte[cols * rows];
		java.util.Arrays.fill(t, (byte) tile);
		return t;
	}

	/** A 3x3 mat of tiles around the object at (x, y). */
	static void mat(byte[] t, int cols, int x, int y, int tile) {
		int cx = x / 20;
		// y is the object's feet. 12 px up is the middle of the 24 px tall OBJECT sprite. For the
		// bed at (60, 110): cell (3, 4), mat cells 2..4, rows 3..5.
		int cy = (y - 12) / 20;
		for (int r = cy - 1; r <= cy + 1; r++) {
			for (int c = cx - 1; c <= cx + 1; c++) {
				// Cells outside the map are skipped, so mats at an edge are cut short.
				if (c >= 0 && c < cols && r >= 0 && r < t.length / cols) {
					t[r * cols + c] = (byte) tile;
				}
			}
		}
	}

	static byte[] roomTiles(int room) {
		// 24 x 20 tiles of 20 px make a 480 x 400 room.
		byte[] t = fill(24, 20, room == 0 ? FLOOR : GRASS);
		for (int i = 0; i < OBJECTS.length; i++) {
			if (OBJECTS[i][0] == room) {
				mat(t, 24, PLACES[i][0], PLACES[i][1], PLACES[i][2]);
			}
		}
		return t;
	}

	/** The race: sky above, sand track at the runners' feet (y 200), grass below. */
	static byte[] trackTiles() {
		byte[] t = fill(24, 14, SKY);
		// Row 9 (y 180..199) is the sand directly above the runners' feet at y 200; rows 10..13
		// are grass.
		for (int r = 9; r < 14; r++) {
			for (int c = 0; c < 24; c++) {
				t[r * 24 + c] = (byte) (r == 9 ? SAND : GRASS);
			}
		}
		return t;
	}

	/** One screen of grass for the mini-games played in place. */
	static byte[] arenaTiles() {
		return fill(12, 14, GRASS);
	}

	/** Mini-game 7: water with a stone under each node. */
	static byte[] stoneTiles() {
		byte[] t = fill(24, 14, WATER);
		for (int[] n : STONES) {
			// The stone at (90, 150) lands on row 7, column 4, which is index 172.
			t[(n[1] / 20) * 24 + n[0] / 20] = (byte) SAND;
		}
		return t;
	}

	// ------------------------------------------------------------------ scripts

	/**
	 * GameScreen.readScripts: s2 count, then per script s2 length in bytes and the shorts: the
	 * repeat limit (1 = run once), the value startScript returns, then the commands, each opcode,
	 * delay (frames to wait after it), arguments (GameScreen.runScript).
	 */
	static byte[] scripts() throws IOException {
		// 5 fixed scripts plus 3 for each of the 8 mini-games gives 29. Script ids are array
		// positions.
		short[][] s = new short[S_GAME + 3 * 8][];
		// 54: make the object usable (its entry counts for the cursor); 6: text, kept panel, no
		// portrait.
		short[] start = new short[2 + 4 * OBJECTS.length + 5];
		int k = 0;
		start[k++] = 1;
		start[k++] = 0;
		for (int i = 0; i < OBJECTS.length; i++) {
			start[k++] = 54;
			start[k++] = 0;
			start[k++] = (short) i;
			start[k++] = 1;
		}
		start[k++] = 6;
		start[k++] = 0;
		start[k++] = T_WELCOME;
		start[k++] = 0;
		start[k] = -1;
		s[S_START] = start;
		s[S_BED] = cmds(6, 0, T_BED, 0, -1);
		// 41 code 400: go on only if an object was picked (not when the companion just walks by).
		s[S_HOME_DOOR] = cmds(41, 0, 400, S_TO_GARDEN, -1);
		// 62: the demo ends here (nothing in the full game); 58: dog and companion positions in
		// the garden; 47: to level 1, dog at (80, 200).
		s[S_TO_GARDEN] = cmds(62, 0, 58, 0, 1, 80, 200, 60, 250, 47, 0, 1, 80, 200, -1);
		// Back home: the dog beside the door, the companion out of the door's trigger.
		s[S_TO_HOME] = cmds(58, 0, 0, 390, 230, 400, 260, 47, 0, 0, 390, 230, -1);
		for (int n = 6; n <= 13; n++) {
			// Three scripts per mini-game. For n = 8: base 11, so scripts 11, 12 and 13; its texts
			// are 88..90 (T_GAME + 6).
			int base = S_GAME + 3 * (n - 6);
			// GAME_OBJECT and the triggers in room() must agree: the object of mini-game n has
			// kind n in OBJECTS (n = 9 is object 2, the bath).
			int[] p = PLACES[GAME_OBJECT[n - 6]];
			boolean home = OBJECTS[GAME_OBJECT[n - 6]][0] == 0;
			s[base] = cmds(41, 0, 400, base + 1, -1);
			// Level n + 100: the arrival text is shown and the stats are kept for the bar flash.
			s[base + 1] = cmds(47, 0, 100 + n, 0, 0, base + 2);
			// On return: the walker (companion at home, dog in the garden) stands below the
			// object, outside its trigger.
			s[base + 2] = cmds(37, 0, home ? 6 : 0, 0, p[0], p[1] + 50);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(s.length);
		for (short[] script : s) {
			// The length is in bytes: two per short.
			o.writeShort(script.length * 2);
			for (short v : script) {
				o.writeShort(v);
			}
		}
		return b.toByteArray();
	}

	/** A run-once script of the given commands. */
	static short[] cmds(int... c) {
		// s[0] = 1 is the repeat limit (run once) and s[1] = 0 is the value startScript returns.
		short[] s = new short[c.length + 2];
		s[0] = 1;
		for (int i = 0; i < c.length; i++) {
			s[i + 2] = (short) c[i];
		}
		return s;
	}

	// ------------------------------------------------------------------ levels

	/**
	 * The common head of a level (GameScreen.loadLevel): s2 start x, s2 start y, s2 count and the
	 * stat table (statChanges: stat deltas 0..3, points 4, top-dog change on a win 5/6, on a loss
	 * 7/8, special 9/10), s2 section count, the sections (type 1, 2, 3: s2 count and s2 text ids,
	 * arrival / win / loss texts by variant), u1 scene type.
	 */
	static DataOutputStream head(ByteArrayOutputStream b, int x, int y, int[] stats, int textBase, int type) throws IOException {
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(x);
		o.writeShort(y);
		o.writeShort(stats.length);
		for (int v : stats) {
			// The count is s2 but each stat is one byte, so values must stay within -128..127.
			o.writeByte(v);
		}
		// World rooms pass -1 and get no text sections.
		if (textBase < 0) {
			o.writeShort(0);
		} else {
			o.writeShort(3);
			for (int i = 0; i < 3; i++) {
				// Section types 1, 2 and 3 each get one text: arrival, win and loss, in that
				// order.
				o.writeByte(i + 1);
				o.writeShort(1);
				o.writeShort(textBase + i);
			}
		}
		o.writeByte(type);
		return o;
	}

	/** Level actor record (MenuItem.load): s2 template, s2 x, s2 y, u1 kind, s2 tile, s1 path. */
	static void actor(DataOutputStream o, int id, int x, int y, boolean visible) throws IOException {
		o.writeShort(id);
		o.writeShort(x);
		o.writeShort(y);
		o.writeByte(0);
		o.writeShort(-1);
		o.writeByte(-1);
		// The last byte is the actor's visibility.
		o.writeBoolean(visible);
	}

	/**
	 * The map, trigger and path block read for scene types 0, 6 and 7: s1 map (/b<n>), s2 trigger
	 * count, per trigger s4 (left cell | top cell << 12 | script << 24), s2 (height | width << 6
	 * | owner 7 << 12 | 0x8000: fires only for a walk to a picked object inside it), u1 flags
	 * (0x10 on, 0x01 usable with empty stats, 0x02 the bed), then s2 link count and s2 node
	 * count, the nodes (LevelNode.load).
	 */
	static void block(DataOutputStream o, int map, int[][] triggers, int[][] nodes, int[][] links) throws IOException {
		o.writeByte(map);
		o.writeShort(triggers.length);
		for (int[] t : triggers) {
			// Left and top cell take 12 bits each and the script the top byte. For the bed
			// trigger, 2 | 3 << 12 | 1 << 24 = 0x01003002.
			o.writeInt(t[0] | t[1] << 12 | t[4] << 24);
			// Height and width take 6 bits each, so both must stay below 64. For the bed, 4 | 3 <<
			// 6 | 0x7000 | 0x8000 = 0xF0C4.
			o.writeShort(t[3] | t[2] << 6 | 7 << 12 | 0x8000);
			o.writeByte(t[5]);
		}
		// The count covers all links together. The 3 x 3 grid has 4 corners with 2 links, 4 edges
		// with 3 and the middle with 4: 24 links.
		int capacity = 0;
		for (int[] l : links) {
			capacity += l.length;
		}
		o.writeShort(capacity);
		o.writeShort(nodes.length);
		for (int i = 0; i < nodes.length; i++) {
			o.writeShort(nodes[i][0]);
			o.writeShort(nodes[i][1]);
			o.writeByte(links[i].length);
			for (int l : links[i]) {
				o.writeShort(l);
			}
		}
	}

	/**
	 * Trigger of object i: 3 cells wide around its middle, from the row above its middle to two
	 * rows below (the bed's walker stops half a sprite below the bed).
	 */
	static int[] trigger(int i, int script, int flags) {
		int cx = PLACES[i][0] / 20;
		int cy = (PLACES[i][1] - 12) / 20;
		// The trigger is {left, top, width 3, height 4, script, flags}. For the bed at (60, 110):
		// cx 3, cy 4, so cells 2..4 across and rows 3..6 down. Only the left edge is clamped at 0.
		return new int[] { Math.max(cx - 1, 0), cy - 1, 3, 4, script, flags };
	}

	/** The world rooms (scene type 0): 0 home, 1 garden. */
	static byte[] room(int room) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Stats wear off only away from home: 1 of energy, food and cleanliness every 190 frames.
		int[] stats = room == 0 ? new int[12] : new int[] { -1, -1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0 };
		DataOutputStream o = room == 0 ? head(b, 200, 200, stats, -1, 0) : head(b, 80, 200, stats, -1, 0);
		o.writeByte(CURSOR);   // the cursor sprite
		o.writeShort(0);
		// The first of the two shorts is 0 and the second says no actors.
		o.writeShort(0);       // no actors
		int count = 0;
		for (int[] ob : OBJECTS) {
			if (ob[0] == room) {
				count++;
			}
		}
		o.writeShort(count);
		// Actors go out in OBJECTS order, so an object's third field must equal its position among
		// its own room's entries (home 0..4, garden 0..5). Scripts and triggers name objects by
		// that index.
		for (int i = 0; i < OBJECTS.length; i++) {
			if (OBJECTS[i][0] == room) {
				actor(o, OBJECT, PLACES[i][0], PLACES[i][1], true);
			}
		}
		int[][] triggers;
		if (room == 0) {
			triggers = new int[][] {
				trigger(0, S_BED, 0x10 | 0x02 | 0x01),
				trigger(1, S_GAME + 3 * 4, 0x10 | 0x01),
				trigger(2, S_GAME + 3 * 3, 0x10 | 0x01),
				trigger(3, S_HOME_DOOR, 0x10 | 0x01),
				trigger(4, S_GAME + 3 * 5, 0x10),
			};
		} else {
			triggers = new int[][] {
				trigger(5, S_TO_HOME, 0x10 | 0x01),
				trigger(6, S_GAME + 3 * 0, 0x10),
				trigger(7, S_GAME + 3 * 1, 0x10),
				trigger(8, S_GAME + 3 * 2, 0x10),
				trigger(9, S_GAME + 3 * 6, 0x10),
				trigger(10, S_GAME + 3 * 7, 0x10),
			};
		}
		// A 3 x 3 grid of path nodes, each linked to its neighbours.
		int[][] nodes = new int[9][];
		int[][] links = new int[9][];
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				// Nodes sit at x 120, 240, 360 and y 100, 210, 320.
				nodes[r * 3 + c] = new int[] { 120 + 120 * c, 100 + 110 * r };
				int[] l = new int[4];
				int n = 0;
				if (c > 0) l[n++] = r * 3 + c - 1;
				if (c < 2) l[n++] = r * 3 + c + 1;
				if (r > 0) l[n++] = (r - 1) * 3 + c;
				if (r < 2) l[n++] = (r + 1) * 3 + c;
				// Only the links actually set are kept: 2 to 4 per node.
				links[r * 3 + c] = java.util.Arrays.copyOf(l, n);
			}
		}
		block(o, room, triggers, nodes, links);
		return b.toByteArray();
	}

	/** The nodes of mini-game 7, walked in a chain; the last one ends the round. */
	static final int[][] STONES = {
		{ 30, 200 }, { 90, 150 }, { 150, 200 }, { 210, 150 }, { 270, 200 }, { 330, 150 }, { 390, 200 }, { 450, 150 },
	};

	/**
	 * Stats of a mini-game: energy, food, happiness (a win adds a quarter, a loss takes all),
	 * cleanliness, points, top dog on a win (tiers 0/1), on a loss, special.
	 */
	static int[] gameStats(int energy, int food, int happy, int clean, int points) {
		// Twelve entries, in the order described in head().
		return new int[] { energy, food, happy, clean, points, 5, 4, -2, -2, 3, -2, 0 };
	}

	/** Mini-game n (scene type n), entered at the file's start point. */
	static byte[] game(int n) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int text = T_GAME + 3 * (n - 6);
		DataOutputStream o;
		switch (n) {
		case 6: {
			// Hurdle race: s2 obstacle sprite count, u1 sprites, u1 tile limit (tiles below it
			// are jumped, the others ducked), u1 hint sprite, three track maps (s2 length, tiles:
			// -1 a gap), s2 unused. Then the block (map 2, shown three times side by side).
			o = head(b, 120, 200, gameStats(-6, -3, 12, -3, 10), text, 6);
			o.writeShort(2);
			o.writeByte(OBSTACLE);   // tile 0: a hurdle on the ground, jumped (up)
			o.writeByte(BALL);       // tile 1: a ball at head height, ducked (down)
			// Tile limit 1: tile 0 (hurdle) is jumped and tile 1 (ball) is ducked.
			o.writeByte(1);
			o.writeByte(PROMPT);
			byte[] track = { 0, -1, 1, -1, 0, 0, -1, 1 };
			for (int i = 0; i < 3; i++) {
				o.writeShort(track.length);
				o.write(track);
			}
			o.writeShort(0);
			o.writeShort(0);
			o.writeShort(0);
			block(o, 2, new int[0][], new int[0][], new int[0][]);
			break;
		}
		case 7: {
			// Stepping stones: s1 start node, s2 count and the key weights (running sums; only
			// key 2 has weight), u1 prompt sprite, u1 counter sprite, s2 unused; then the block
			// (map 4, the chain of nodes).
			o = head(b, STONES[0][0], STONES[0][1], gameStats(-5, -3, 12, -2, 10), text, 7);
			o.writeByte(0);
			o.writeShort(2);
			o.writeShort(0);
			o.writeShort(1);
			o.writeByte(PROMPT);
			o.writeByte(COUNTER);
			o.writeShort(0);
			o.writeShort(0);
			o.writeShort(0);
			int[][] links = new int[STONES.length][];
			for (int i = 0; i < STONES.length; i++) {
				// Each stone leads only to the next one. The last has no link, so the walk ends
				// there.
				links[i] = i + 1 < STONES.length ? new int[] { i + 1 } : new int[0];
			}
			block(o, 4, new int[0][], STONES, links);
			break;
		}
		case 8: {
			// Sneak up on the ball: s2 camera x, y, s2 rival x, u1 hint, u1 safe sign, s2 bonus
			// x, y, u1 counter sprite, s1 map, s2 count and the timings (1: free time, 2: watching
			// time, 3: walk time factor, 4-6 for the other variants), s2 unused.
			o = head(b, 210, 200, gameStats(-4, -3, 12, -2, 10), text, 8);
			o.writeShort(120);
			o.writeShort(140);
			o.writeShort(20);
			o.writeByte(PROMPT);
			o.writeByte(EFFECT);
			o.writeShort(0);
			o.writeShort(0);
			o.writeByte(BALL);
			o.writeByte(3);
			int[] timing = { 40, 30, 4, 40, 10, 4 };
			o.writeShort(timing.length);
			for (int t : timing) {
				o.writeShort(t);
			}
			o.writeShort(0);
			o.writeShort(0);
			o.writeShort(0);
			break;
		}
		case 9: {
			// Bath: s2 camera x, y, u1 key sign sprite, u1 sponge, s1 map, u1 round length (x 1024
			// / 70 frames), u1 frames per key layout divisor, s2 unused.
			o = head(b, 120, 180, new int[] { -2, -2, 12, 8, 10, 5, 4, -2, -2, 0, 0, 0 }, text, 9);
			o.writeShort(120);
			o.writeShort(132);
			o.writeByte(PROMPT);
			o.writeByte(BALL);
			o.writeByte(3);
			// 40 x 1024 / 70 is about 585 frames.
			o.writeByte(40);
			o.writeByte(8);
			o.writeShort(0);
			o.writeShort(0);
			o.writeShort(0);
			break;
		}
		case 10: {
			// Dinner: s2 camera x, y, u1 thrower, u1 map, u1 round length, s2 unused; three actors
			// (the food, off screen until thrown).
			o = head(b, 120, 200, new int[] { -2, 12, 12, -3, 10, 0, 0, 0, 0, 0, 0, 0 }, text, 10);
			o.writeShort(120);
			o.writeShort(132);
			o.writeByte(THROWER);
			o.writeByte(3);
			o.writeByte(30);
			o.writeShort(0);
			o.writeShort(3);
			// The three food actors wait hidden until thrown; the throw takes a hidden one.
			for (int i = 0; i < 3; i++) {
				actor(o, FOOD, -100, -100, false);
			}
			o.writeShort(0);
			break;
		}
		case 11: {
			// Cuddle: s2 camera x, y, u1 beat sprite, u1 map, the parameters (s2 count, bytes:
			// round length, window length x 2, three press thresholds per two windows, four beat
			// intervals, four happiness changes per window, four points per window), s2 unused.
			o = head(b, 120, 200, new int[] { -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, text, 11);
			o.writeShort(120);
			o.writeShort(132);
			o.writeByte(EFFECT);
			o.writeByte(3);
			// The 17 bytes: round 30, window 20, thresholds 2 4 6, beat intervals 12 8 5 3,
			// happiness -1 1 2 3, points 0 1 2 3.
			byte[] params = { 30, 20, 2, 4, 6, 12, 8, 5, 3, -1, 1, 2, 3, 0, 1, 2, 3 };
			o.writeShort(params.length);
			o.write(params);
			o.writeShort(0);
			o.writeShort(0);
			o.writeShort(0);
			break;
		}
		case 12: {
			// Tug of war: s2 camera x (the middle line), y, s2 count and u1 pull values (by rival
			// and by dog tier), u1 map, s2 unused.
			o = head(b, 20, 200, gameStats(-6, -3, 12, -2, 10), text, 12);
			o.writeShort(120);
			o.writeShort(140);
			// Five pull values, all 10.
			o.writeShort(5);
			for (int i = 0; i < 5; i++) {
				o.writeByte(10);
			}
			o.writeByte(3);
			o.writeShort(0);
			o.writeShort(0);
			o.writeShort(0);
			break;
		}
		// write() passes only 6..13, so this case is n = 13.
		default: {
			// Frisbee: s2 camera x, y, u1 prompt sprite, u1 frisbee, u1 map, u1 round seconds.
			o = head(b, 60, 200, gameStats(-5, -3, 12, -2, 10), text, 13);
			o.writeShort(120);
			o.writeShort(132);
			o.writeByte(PROMPT);
			o.writeByte(BALL);
			o.writeByte(3);
			o.writeByte(25);
			o.writeShort(0);
			o.writeShort(0);
			break;
		}
		}
		return b.toByteArray();
	}
}
