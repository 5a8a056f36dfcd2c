import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's sprite. The templates are read from the resource "/spr" at start and kept in items;
 * every other sprite is a copy of one of them (same id) or a level actor that names one. A
 * template's pictures are decoded only while its refCount is above 0 (see release).
 *
 * A frame is a region of one picture with an anchor: it is drawn so that the anchor lands on
 * (x, y), mirrored about the anchor for facing 3. An animation is a list of frames, each shown
 * for a number of ticks. The frame drawn is the current frame of animation + layer, moved on by
 * frameIndex in the template's frame table.
 */
public class MenuItem {

	/** The templates, indexed by id. */
	public static MenuItem[] items;

	/** Pictures shared by all templates; a picture number below iconCount names one of them. */
	private static Image[] icons = new Image[0];
	private static int iconCount;

	/** The size of one frame entry in frameData. */
	private static final int FRAME_SIZE = 7;

	public int x;
	public int y;
	public boolean visible = true;
	public int animation;
	/** 1 as stored, 3 mirrored. */
	public int facing = 1;
	/** Palette, -1 = the pictures' own colours. */
	public int colorIndex = -1;
	/** Game-logic state; never read here. */
	public int drawMode;
	public int frameIndex;
	public int layer;
	public int baseAnimation;
	public int nextAction = -1;
	public int id = -1;
	public int refCount;
	public int slotIndex = -1;
	public int slot = -1;
	public int kind;
	public int originX;
	public int originY;
	public int targetX;
	public int targetY;
	public boolean placed;
	public int queuedTile = -1;
	public int savedTile = -1;
	public int pathIndex = -1;
	/** Ticks taken from delay per update; 0 never advances the animation. */
	public int speed = 1;
	/** Ticks left on the current frame. */
	public int delay;
	public MenuItem carrier;
	public int[] walkFrames = new int[1];

	// Shared data, read once into the template and referenced by its copies.
	private byte[][] pictureData;
	private short[] frameData;
	private short[][] animFrames;
	private byte[][] animTimes;
	private boolean[] animLoops;
	private int[][] palettes;
	private short[][] paths;

	// Decoded pictures, only on the template while its refCount is above 0.
	private Image[] pictures;
	private Image[][] tinted;

	private int position;
	private boolean finished;
	private boolean reportsEnd;
	private short[] path;
	private int pathPosition;
	private int pathX;
	private int pathY;

	public MenuItem() {
	}

	/**
	 * A copy of template t: its shared data and id with the defaults. The copy is one more user
	 * of the template, so t's refCount goes up; the caller brings the pictures in with release.
	 */
	public MenuItem(MenuItem t) {
		if (t != null) {
			id = t.id;
			share(t);
			// The copy counts as one more user of the template; nothing is decoded until release
			// runs.
			t.refCount++;
			refCount = 1;
		}
		// Runs after share so delay comes from the template's tick table; with a null template
		// there is no data and delay is 0.
		setAnimation(0);
	}

	/**
	 * Must run before loadIcons and before any drawing, since picture() compares picture numbers
	 * with iconCount and indexes icons.
	 */
	public static void setIconCount(int count) {
		iconCount = count;
		icons = new Image[count];
	}

	/** Reads the iconCount shared pictures from the open resource, each as a picture record. */
	public static void loadIcons() throws IOException {
		for (int i = 0; i < iconCount; i++) {
			byte[] data = readData();
			// Shared pictures are decoded at once and kept; release never frees them.
			icons[i] = Image.createImage(data, 0, data.length);
		}
	}

	public static void allocItems(int count) {
		items = new MenuItem[count];
	}

	/**
	 * Reads one template from the resource opened as "/spr". That resource is:
	 *
	 * byte iconCount (unsigned), then iconCount picture records (loadIcons);
	 * short itemCount, then itemCount templates, each:
	 *   byte pictureCount (unsigned), then pictureCount picture records;
	 *   short frameCount, then per frame 7 shorts: picture, srcX, srcY, width, height,
	 *     anchorX, anchorY. A picture below iconCount is that shared picture, otherwise the
	 *     template's own picture (picture - iconCount). The anchor is measured from the region's
	 *     top left corner;
	 *   byte animationCount (unsigned), then per animation: byte flags (bit 0 = loop),
	 *     byte length (unsigned), then length times (short frame, byte ticks (unsigned));
	 *     ticks 0 holds the frame for good;
	 *   byte paletteCount (unsigned), then per palette: byte pairCount (unsigned), then pairCount
	 *     times (int fromColour, int toColour), colours as 0xRRGGBB;
	 *   byte pathCount (unsigned), then per path: short pointCount, then pointCount times
	 *     (short dx, short dy), offsets from where the path starts, one point per update, looped.
	 * A picture record is a short length (unsigned) and that many bytes of PNG.
	 * All numbers are big-endian.
	 */
	public void load() throws IOException {
		int count = GMIDlet.readResourceByte() & 0xFF;
		pictureData = new byte[count][];
		for (int i = 0; i < count; i++) {
			pictureData[i] = readData();
		}

		// Each frame is FRAME_SIZE shorts, so 2 frames read 14 shorts.
		count = GMIDlet.readResourceShort();
		frameData = new short[count * FRAME_SIZE];
		for (int i = 0; i < frameData.length; i++) {
			frameData[i] = GMIDlet.readResourceShort();
		}

		count = GMIDlet.readResourceByte() & 0xFF;
		animFrames = new short[count][];
		animTimes = new byte[count][];
		animLoops = new boolean[count];
		for (int i = 0; i < count; i++) {
			animLoops[i] = (GMIDlet.readResourceByte() & 1) != 0;
			int length = GMIDlet.readResourceByte() & 0xFF;
			animFrames[i] = new short[length];
			animTimes[i] = new byte[length];
			for (int j = 0; j < length; j++) {
				animFrames[i][j] = GMIDlet.readResourceShort();
				// Ticks are stored as signed bytes; ticks() masks them, so a stored 200 still
				// means 200 ticks.
				animTimes[i][j] = GMIDlet.readResourceByte();
			}
		}

		count = GMIDlet.readResourceByte() & 0xFF;
		palettes = new int[count][];
		for (int i = 0; i < count; i++) {
			int[] palette = new int[(GMIDlet.readResourceByte() & 0xFF) * 2];
			for (int j = 0; j < palette.length; j++) {
				// Two shorts make one colour: high 0x00FF and low 0x8000 give 0x00FF8000. The low
				// half is masked so its sign does not spill into the high half.
				palette[j] = GMIDlet.readResourceShort() << 16 | GMIDlet.readResourceShort() & 0xFFFF;
			}
			palettes[i] = palette;
		}

		count = GMIDlet.readResourceByte() & 0xFF;
		paths = new short[count][];
		for (int i = 0; i < count; i++) {
			// Each point is a (dx, dy) pair, so a pointCount of 2 reads 4 shorts.
			short[] points = new short[GMIDlet.readResourceShort() * 2];
			for (int j = 0; j < points.length; j++) {
				points[j] = GMIDlet.readResourceShort();
			}
			paths[i] = points;
		}

		setAnimation(0);
	}

	/**
	 * Reads one level actor record:
	 *
	 * short id (template index), short originX, short originY, byte kind (unsigned: 0 both
	 * sides, n side n - 1, plus 100 for an interactive actor), short queuedTile (-1 none),
	 * byte pathIndex (signed, -1 none), byte visible (0: hidden until the game or a script shows
	 * it). All numbers are big-endian.
	 *
	 * The actor shares the template's data; the template is not counted here (the caller uses
	 * prepareFrame). An interactive actor reports the end of its animations to the game.
	 */
	public void load(DataInputStream in) throws IOException {
		id = in.readShort();
		originX = in.readShort();
		originY = in.readShort();
		kind = in.readByte() & 0xFF;
		queuedTile = in.readShort();
		pathIndex = in.readByte();
		visible = in.readBoolean();
		// A kind of 100 or more marks an interactive actor, whose animation ends are reported even
		// without nextAction.
		reportsEnd = kind >= 100;

		MenuItem t = template();
		// An id with no template leaves the shared data null, so update only follows a path and
		// draw does nothing.
		if (t != this) {
			share(t);
		}
		setAnimation(0);
	}

	// Takes template t's shared data: pictures, frames, animations, palettes and paths.
	private void share(MenuItem t) {
		pictureData = t.pictureData;
		frameData = t.frameData;
		animFrames = t.animFrames;
		animTimes = t.animTimes;
		animLoops = t.animLoops;
		palettes = t.palettes;
		paths = t.paths;
	}

	/** Decodes template id's pictures while its refCount is above 0 and frees them at 0. */
	public static void release(int id) {
		if (items == null || id < 0 || id >= items.length || items[id] == null) {
			return;
		}
		MenuItem t = items[id];
		// Callers change refCount first (prepareFrame up, unload down) and then call this to match
		// the pictures to the count.
		if (t.refCount > 0) {
			// Decoding happens once; later calls reuse the pictures while the count stays above 0.
			if (t.pictures == null && t.pictureData != null) {
				Image[] pictures = new Image[t.pictureData.length];
				for (int i = 0; i < pictures.length; i++) {
					pictures[i] = Image.createImage(t.pictureData[i], 0, t.pictureData[i].length);
				}
				t.pictures = pictures;
			}
		} else {
			t.pictures = null;
			// The tinted copies are built from the pictures, so they are dropped with them.
			t.tinted = null;
		}
	}

	public static void prepareFrame(int id) {
		if (items == null || id < 0 || id >= items.length || items[id] == null) {
			return;
		}
		items[id].refCount++;
		release(id);
	}

	public static void unload(int id) {
		if (items == null || id < 0 || id >= items.length || items[id] == null) {
			return;
		}
		// The count never goes below 0, so an extra unload leaves it at 0.
		if (items[id].refCount > 0) {
			items[id].refCount--;
		}
		release(id);
	}

	public static void releaseAll() {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.length; i++) {
			release(i);
		}
	}

	public static void drawAll(MenuItem[] sprites, int xOffset, int yOffset) {
		if (sprites == null) {
			return;
		}
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].draw(xOffset, yOffset);
			}
		}
	}

	public static void updateAll(MenuItem[] sprites) {
		if (sprites == null) {
			return;
		}
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].update();
			}
		}
	}

	/** Back to the defaults a fresh sprite from createSprite starts with. */
	public void reset() {
		frameIndex = 0;
		nextAction = -1;
		slot = -1;
		carrier = null;
		facing = 1;
		colorIndex = -1;
		setAnimation(0);
	}

	/** Starts animation a at its first frame, even if it is already playing. */
	public void setAnimation(int a) {
		animation = a;
		position = 0;
		finished = false;
		// The first frame's ticks; 0 when the animation has no frames.
		delay = ticks();
	}

	public boolean isPlaying(int a) {
		return animation == a && !finished;
	}

	public void startPath(int index) {
		path = null;
		pathIndex = -1;
		// A bad or empty index clears any running path and leaves pathIndex at -1.
		if (paths != null && index >= 0 && index < paths.length && paths[index] != null && paths[index].length > 0) {
			path = paths[index];
			pathIndex = index;
			pathPosition = 0;
			// Path points are offsets from the position at the start, not absolute positions.
			pathX = x;
			pathY = y;
		}
	}

	/**
	 * One tick: follows the path, then takes speed ticks from delay and moves to the next frame
	 * when it runs out. A looping animation starts over; any other one stops on its last frame,
	 * and if nextAction is set or the actor is interactive, the game is told through
	 * GameScreen.onSpriteDone(this, nextAction) and nextAction goes back to -1.
	 */
	public void update() {
		if (path != null) {
			// The path is followed before the animation checks, so a sprite with speed 0 or a
			// finished animation still moves.
			x = pathX + path[pathPosition];
			y = pathY + path[pathPosition + 1];
			pathPosition += 2;
			if (pathPosition >= path.length) {
				pathPosition = 0;
			}
		}

		if (speed == 0 || finished || animFrames == null || animation < 0 || animation >= animFrames.length) {
			return;
		}
		int length = animFrames[animation].length;
		// A frame with 0 ticks holds for good: the animation stops advancing but is not marked
		// finished.
		if (length == 0 || ticks() == 0) {
			return;
		}
		// With speed 2 and 3 ticks, delay goes 3, 1, -1, so the frame lasts 2 updates. The
		// overshoot is not carried over.
		delay -= speed;
		if (delay > 0) {
			return;
		}
		if (position + 1 < length) {
			position++;
			delay = ticks();
		} else if (animLoops[animation]) {
			position = 0;
			delay = ticks();
		} else {
			finished = true;
			// The game is told only when a GameScreen exists; without one, nextAction is kept.
			if ((nextAction != -1 || reportsEnd) && GameScreen.instance != null) {
				GameScreen.instance.onSpriteDone(this, nextAction);
				nextAction = -1;
			}
		}
	}

	/** Draws the selected frame with its anchor at (x + xOffset, y + yOffset), if visible. */
	public void draw(int xOffset, int yOffset) {
		int f = selectedFrame();
		Graphics g = GMIDlet.graphics;
		if (!visible || f < 0 || g == null) {
			return;
		}
		Image image = picture(frameData[f]);
		int width = frameData[f + 3];
		int height = frameData[f + 4];
		if (image == null || width <= 0 || height <= 0) {
			return;
		}
		// TRANS_MIRROR flips the region in place; getLeft moves its top left corner so the anchor
		// still lands on (x, y).
		g.drawRegion(image, frameData[f + 1], frameData[f + 2], width, height,
				facing == 3 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x + xOffset + getLeft(), y + yOffset + getTop(), Graphics.TOP | Graphics.LEFT);
	}

	public int getLeft() {
		int f = selectedFrame();
		if (f < 0) {
			return 0;
		}
		// Frame 4 wide with anchorX 0: the left edge is 0 as stored and 4 - 4... i.e. 0 - 4 = -4
		// mirrored. Frame 10 wide with anchorX 5: -5 either way.
		return facing == 3 ? frameData[f + 5] - frameData[f + 3] : -frameData[f + 5];
	}

	public int getTop() {
		int f = selectedFrame();
		return f < 0 ? 0 : -frameData[f + 6];
	}

	public int getRight() {
		int f = selectedFrame();
		return f < 0 ? 0 : getLeft() + frameData[f + 3];
	}

	public int getBottom() {
		int f = selectedFrame();
		// A frame 20 high with anchorY 20 has its bottom edge at 0, on the anchor.
		return f < 0 ? 0 : frameData[f + 4] - frameData[f + 6];
	}

	public int width() {
		return getRight() - getLeft();
	}

	public int getHeight() {
		return getBottom() - getTop();
	}

	public boolean contains(int px, int py) {
		// The right and bottom edges are exclusive.
		return px >= x + getLeft() && px < x + getRight() && py >= y + getTop() && py < y + getBottom();
	}

	public boolean intersects(MenuItem other) {
		return x + getLeft() < other.x + other.getRight() && other.x + other.getLeft() < x + getRight()
				&& y + getTop() < other.y + other.getBottom() && other.y + other.getTop() < y + getBottom();
	}

	/** The template holding the decoded pictures: items[id], or this sprite itself. */
	private MenuItem template() {
		if (items != null && id >= 0 && id < items.length && items[id] != null) {
			return items[id];
		}
		return this;
	}

	/** Ticks of the current frame of the current animation, 0 when there is none. */
	private int ticks() {
		if (animTimes == null || animation < 0 || animation >= animTimes.length
				|| position >= animTimes[animation].length) {
			return 0;
		}
		return animTimes[animation][position] & 0xFF;
	}

	/** Offset in frameData of the frame to draw, -1 when there is none. */
	private int selectedFrame() {
		if (animFrames == null || frameData == null) {
			return -1;
		}
		// layer selects a neighbouring animation at the same position. It falls back to the
		// current animation when that one is out of range.
		int a = animation + layer;
		if (a < 0 || a >= animFrames.length) {
			a = animation;
		}
		if (a < 0 || a >= animFrames.length || animFrames[a].length == 0) {
			return -1;
		}
		// Clamps position when the layered animation is shorter than the playing one.
		int p = position < animFrames[a].length ? position : animFrames[a].length - 1;
		// frameIndex shifts the frame number: frame 2 with frameIndex 1 uses entry 3, at offset
		// 21.
		int f = (animFrames[a][p] + frameIndex) * FRAME_SIZE;
		if (f < 0 || f >= frameData.length) {
			return -1;
		}
		return f;
	}

	/** Picture number n in the colours of colorIndex, null when it is not loaded. */
	private Image picture(int n) {
		MenuItem t = template();
		Image image;
		// Numbers below iconCount always come from the shared icons, even for a template with no
		// pictures of its own.
		if (n < iconCount) {
			image = icons[n];
		} else if (t.pictures != null && n - iconCount < t.pictures.length) {
			image = t.pictures[n - iconCount];
		} else {
			return null;
		}
		if (image == null || palettes == null || colorIndex < 0 || colorIndex >= palettes.length
				|| palettes[colorIndex].length == 0) {
			return image;
		}
		if (t.tinted == null) {
			t.tinted = new Image[palettes.length][];
		}
		if (t.tinted[colorIndex] == null) {
			// Sized for icons plus the template's own pictures, so n indexes the cache directly.
			t.tinted[colorIndex] = new Image[iconCount + (t.pictures == null ? 0 : t.pictures.length)];
		}
		Image[] cache = t.tinted[colorIndex];
		// A picture beyond the cache is drawn in its own colours.
		if (n >= cache.length) {
			return image;
		}
		if (cache[n] == null) {
			cache[n] = tint(image, palettes[colorIndex]);
		}
		return cache[n];
	}

	/** A copy of image with each colour of the palette's pairs replaced, alpha kept. */
	private static Image tint(Image image, int[] palette) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; i++) {
			// Only RGB is matched and alpha is kept: 0x80FF0000 with the pair (0xFF0000, 0x00FF00)
			// becomes 0x8000FF00.
			int colour = rgb[i] & 0xFFFFFF;
			for (int j = 0; j < palette.length; j += 2) {
				if ((palette[j] & 0xFFFFFF) == colour) {
					rgb[i] = rgb[i] & 0xFF000000 | palette[j + 1] & 0xFFFFFF;
					// The first matching pair wins.
					break;
				}
			}
		}
		return Image.createRGBImage(rgb, width, height, true);
	}

	/** One picture record of the open resource: a short length and that many bytes. */
	private static byte[] readData() throws IOException {
		// The length is unsigned, so up to 65535 bytes.
		byte[] data = new byte[GMIDlet.readResourceShort() & 0xFFFF];
		for (int i = 0; i < data.length; i++) {
			data[i] = GMIDlet.readResourceByte();
		}
		return data;
	}
}
