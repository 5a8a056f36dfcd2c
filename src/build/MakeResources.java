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
 *   java src/build/MakeResources.java src/data target/classes
 *
 * Texts come from src/data/text_<code>.txt; everything else is made here: the pictures are plain
 * fills of the size the code needs, the records follow the formats of their readers (named at
 * each writer below). All numbers are big-endian (DataOutputStream).
 */
public class MakeResources {

	/** The languages, in the order of /lang: the first is the default. */
	static final String[] LANGUAGES = { "en", "de" };

	/** The address behind the main menu's portal line (GameCanvas.loadLanguages, key portalURL). */
	static final String PORTAL_URL = "http://www.example.com/";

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
	static final int ARROW = 6;       // off-screen pointer (gridWidth)
	static final int EFFECT = 7;      // eating / prompt effect (gridHeight)
	static final int COUNTER = 8;     // HUD counter, two base-12 digits (activeItem)
	static final int PANEL_ARROWS = 9; // text panel arrows (shopItemsPerPage)
	static final int COMPANION = 10;  // the dog's companion (dog record: time limit field)
	static final int GATE_DOG = 11;   // mini-game 11 partner (dog record: reward field)
	static final int OBJECT = 12;     // world object
	static final int OBSTACLE = 13;   // mini-game obstacle
	static final int PROMPT = 14;     // mini-game prompt / key sign
	static final int BALL = 15;       // mini-game ball / thrown thing

	/** slotIds: slot s shows dog menuItemOrder[s] (= {0, 2, 1, 3}), then the rival. */
	static final int[] SLOT_IDS = { 0, 2, 1, 3, RIVAL };

	/** Tag 3 of the tagged entries: extraShorts, the player sprite of mini-games 9 and 10 per slot. */
	static final int[] EXTRA_SHORTS = { 0, 2, 1, 3 };

	/** Intro text of each dog: its id in texts2 (slotDelays). */
	static final int[] INTRO_TEXTS = { 132, 133, 134, 135 };

	/** Stat-decay interval and idle timeout, bytes scaled by 1024 / 70: 13 -> 190, 40 -> 585. */
	static final int IDLE_LIMIT = 13;
	static final int MAX_TIME = 40;

	/**
	 * The object table (GameScreen.scoreTable): room, kind, actor sprite index, owner (0 = every
	 * dog, n = dog n - 1). The same table as Levels.OBJECTS: the room files and the scripts name
	 * the objects by their index here.
	 */
	static final int[][] OBJECTS = {
		{ 0, 15, 0, 0 },   // 0  home: bed
		{ 0, 10, 1, 0 },   // 1  home: food bowl -> mini-game 10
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

	// ------------------------------------------------------------------ main

	public static void main(String[] args) throws IOException {
		File data = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();

		write(out, "lang", lang());
		for (int i = 0; i < LANGUAGES.length; i++) {
			String code = LANGUAGES[i];
			write(out, "text__" + code + ".txt", texts(new File(data, "text_" + code + ".txt")));
			write(out, "lp__" + code, imageRecord(100, 24, i == 0 ? 0xC04040 : 0x404040));
		}
		write(out, "lpok", imageRecord(15, 16, 0x30A030));
		write(out, "br0", imageRecord(120, 80, 0x7FA7E0));
		write(out, "sp", imageRecord(240, 40, 0xA0C0F0));
		write(out, "mb", imageRecord(240, 40, 0xD1E0FF));
		write(out, "l", level());
		write(out, "spr", sprites());
	}

	static void write(File dir, String name, byte[] bytes) throws IOException {
		try (OutputStream o = new FileOutputStream(new File(dir, name))) {
			o.write(bytes);
		}
	}

	// ------------------------------------------------------------------ /lang

	/**
	 * GameCanvas.loadLanguages: s2 count and the language codes (writeUTF), then key/value pairs
	 * (writeUTF each) up to the end.
	 */
	static byte[] lang() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(LANGUAGES.length);
		for (String code : LANGUAGES) {
			o.writeUTF(code);
		}
		o.writeUTF("portalURL");
		o.writeUTF(PORTAL_URL);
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
			if (t.isEmpty() || t.startsWith("#")) {
				continue;
			}
			if (t.startsWith("[")) {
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
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		return b.toByteArray();
	}

	/** Image record (GMIDlet.readImage): u2 length then a PNG; width 0 = length 0, no image. */
	static void image(DataOutputStream o, int width, int height, int rgb) throws IOException {
		if (width == 0) {
			o.writeShort(0);
			return;
		}
		byte[] p = png(width, height, rgb);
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
		o.writeByte(0);
		for (int[] im : IMAGES) {
			image(o, im[0], im[1], im[2]);
		}

		o.writeByte(ROOMS);
		o.writeShort(COLORS_TOP.length);
		for (int c : COLORS_TOP) {
			o.writeInt(c);
		}
		o.writeShort(COLORS_BOTTOM.length);
		for (int c : COLORS_BOTTOM) {
			o.writeInt(c);
		}

		o.writeByte(ARROW);          // gridWidth
		o.writeByte(EFFECT);         // gridHeight
		shorts(o);                   // read and dropped
		shorts(o, SLOT_IDS);         // slotIds
		o.writeShort(COUNTER);       // GameScreen.activeItem
		o.writeByte(PANEL_ARROWS);   // shopItemsPerPage
		o.writeByte(IDLE_LIMIT);     // GameScreen.idleLimit
		o.writeByte(MAX_TIME);       // GameScreen.maxTime

		// Tagged entries: tag 3 = extraShorts (no tag 2: the selected line's frame is image 20).
		o.writeShort(1);
		o.writeByte(3);
		shorts(o, EXTRA_SHORTS);

		// The dogs.
		o.writeShort(4);
		for (int d = 0; d < 4; d++) {
			shorts(o, DOG0 + d);          // sequence: decor sprites (dialogue portraits)
			o.writeShort(0);              // slot: the script started on arrival (hostCell)
			o.writeByte(0);               // breed index: start and home room
			o.writeByte(DOG0 + d);        // weight: player sprite, one of slotIds
			o.writeByte(GATE_DOG);        // reward: mini-game 11 partner sprite
			o.writeShort(120);            // companion start x in the home room
			o.writeShort(160);            // companion start y
			o.writeByte(COMPANION);       // time limit: companion sprite
			bytes(o, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);  // blob: gate ids (partner animations)
			bytes(o, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);  // byte table: gate types
			bytes(o);                     // extra blob: gate rows (marker, counter, limit)
			o.writeShort(INTRO_TEXTS[d]); // slotDelays: intro text in texts2
			shorts(o, 0, 1, 2, 3, 4, 5, 6, 7);       // actor table: home-room actors per key bit
			o.writeShort(0);              // read and dropped
		}

		// The object table: room, kind, sprite byte, then s2 count of an optional block whose
		// second byte is the owner.
		o.writeShort(OBJECTS.length);
		for (int[] ob : OBJECTS) {
			o.writeByte(ob[0]);
			o.writeByte(ob[1]);
			o.writeByte(ob[2]);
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
		t.write(new byte[] { 0, (byte) 0xC0, 0 });    // program change: piano
		for (int n : notes) {
			t.write(new byte[] { 0, (byte) 0x90, (byte) n, 96 });
			t.write(length);                          // delta below 128: one byte
			t.write(new byte[] { (byte) 0x80, (byte) n, 64 });
		}
		t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 }); // end of track
		byte[] track = t.toByteArray();

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeBytes("MThd");
		o.writeInt(6);
		o.writeShort(0);      // format 0
		o.writeShort(1);      // one track
		o.writeShort(96);     // ticks per quarter note
		o.writeBytes("MTrk");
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
			o.writeByte(a.length == 2 ? 0 : 1);
			o.writeByte(a.length == 0 ? 0 : 1);
			if (a.length > 0) {
				o.writeShort(a[0]);
				o.writeByte(a.length == 2 ? a[1] : 0);
			}
		}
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
		o.writeShort(16);

		// 0..3 dogs and 4 the rival: anchor at the feet, the animations of play up to 55 and
		// 40 / 41 of the dog choice.
		// Mini-game 6 (GameScreen.updateRace) tests the obstacles against the dog's frame: the
		// jump (animation 22) uses frame 1, drawn 40 px higher, the duck (animation 37) frame 2,
		// drawn under the track line, so that each clears its obstacle (Levels, level 6).
		int[] dogColours = { 0xC08040, 0x404040, 0xE0C080, 0xFFFFFF, 0x804020 };
		for (int d = 0; d < 5; d++) {
			int[][] dogFrames = frames(12, 16, 24);
			dogFrames[1] = new int[] { 16, 64 };
			dogFrames[2] = new int[] { 16, -8 };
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
			counter[i] = new int[] { i < 12 ? -216 : -206, -12 };
		}
		sprite(o, 8, 10, 0x000080, counter, new int[][] { { 0 }, { 12 } });

		// 9 text panel arrows: animation 0 shown (frameIndex 0 down, 1 up, 2 right), 1 hidden.
		sprite(o, 8, 6, 0x6080C0, frames(12, 4, 3), new int[][] { { 0 }, {} });

		sprite(o, 16, 12, 0x80C0FF, frames(12, 8, 12), animations(16));     // 10 companion
		sprite(o, 24, 24, 0xA06030, frames(12, 12, 24), animations(10));    // 11 mini-game 11 partner
		sprite(o, 24, 24, 0x60A060, frames(12, 12, 24), animations(4));     // 12 world object
		sprite(o, 16, 16, 0x8040A0, frames(12, 8, 16), animations(4));      // 13 obstacle
		sprite(o, 24, 16, 0xFFFFFF, frames(12, 12, 8), animations(8));      // 14 prompt
		sprite(o, 8, 8, 0xFF40A0, frames(12, 4, 4), animations(4));         // 15 ball
		return b.toByteArray();
	}
}
