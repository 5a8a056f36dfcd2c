import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sprites copied from one template read in the /spr form (MenuItem.load). */
public class MenuItemTest {

	private MenuItem template;
	private MenuItem sprite;

	/**
	 * No pictures; frame 0 10x20 anchored at (5, 20), frame 1 4x4 anchored at (0, 0); animation 0
	 * loops frame 0 for 2 ticks and frame 1 for 1, animation 1 shows frames 1 and 0 once for 1 tick
	 * each; no palettes; path 0 moves (1, 0) then (2, 0).
	 */
	@Before
	public void setUp() throws Exception {
		Phone.start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The template's pictureCount is 0. No icons are read here, since load starts with the
		// template's own pictures.
		out.writeByte(0);
		out.writeShort(2);
		shorts(out, 0, 0, 0, 10, 20, 5, 20);
		shorts(out, 0, 0, 0, 4, 4, 0, 0);
		out.writeByte(2);
		// Loop flag 1 and length 2, then (frame 0, 2 ticks) and (frame 1, 1 tick).
		out.write(new byte[] { 1, 2, 0, 0, 2, 0, 1, 1 });
		// Flags 0 (plays once) and length 2, then (frame 1, 1 tick) and (frame 0, 1 tick).
		out.write(new byte[] { 0, 2, 0, 1, 1, 0, 0, 1 });
		out.writeByte(0);
		out.writeByte(1);
		// pointCount 2, then the offsets (1, 0) and (2, 0).
		shorts(out, 2, 1, 0, 2, 0);
		GMIDlet.resource = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		template = new MenuItem();
		template.id = 0;
		template.load();
		MenuItem.allocItems(1);
		MenuItem.items[0] = template;
		sprite = new MenuItem(template);
	}

	@After
	public void tearDown() {
		GameScreen.instance = null;
		MenuItem.items = null;
	}

	private static void shorts(DataOutputStream out, int... values) throws IOException {
		for (int v : values) {
			out.writeShort(v);
		}
	}

	@Test
	public void loopingAnimationStepsByTicksAndStartsOver() {
		// One copy raised the template's count from 0 to 1.
		assertEquals(1, template.refCount);
		assertEquals(10, sprite.width());
		// Delay goes 2 to 1 (still frame 0), then to 0 (frame 1), then wraps to frame 0.
		sprite.update();
		assertEquals(10, sprite.width());
		sprite.update();
		assertEquals(4, sprite.width());
		sprite.update();
		assertEquals(10, sprite.width());
		assertTrue(sprite.isPlaying(0));
		assertFalse(sprite.isPlaying(1));
		// Speed 0 holds the frame.
		sprite.speed = 0;
		sprite.update();
		sprite.update();
		assertEquals(10, sprite.width());
	}

	@Test
	public void onceAnimationStopsOnItsLastFrameAndReportsItsAction() {
		sprite.setAnimation(1);
		sprite.update();
		sprite.update();
		assertFalse(sprite.isPlaying(1));
		// Two updates reach the last frame, frame 0, and stop there; further updates change
		// nothing.
		assertEquals(10, sprite.width());
		sprite.update();
		assertEquals(10, sprite.width());

		// With an action set the game is told; its onSpriteDone starts animation 0 again.
		GameScreen.instance = new GameScreen(null);
		sprite.nextAction = 7;
		sprite.setAnimation(1);
		sprite.update();
		sprite.update();
		assertEquals(-1, sprite.nextAction);
		assertTrue(sprite.isPlaying(0));
	}

	@Test
	public void boundsFollowTheAnchorAndTheFacing() {
		sprite.x = 100;
		sprite.y = 50;
		assertEquals(-5, sprite.getLeft());
		assertEquals(-20, sprite.getTop());
		assertEquals(5, sprite.getRight());
		assertEquals(0, sprite.getBottom());
		assertTrue(sprite.contains(95, 30));
		assertFalse(sprite.contains(105, 30));
		MenuItem other = new MenuItem(template);
		other.x = 104;
		// other spans x 99 to 109, overlapping sprite's 95 to 105. At x 110 it starts at 105,
		// which only touches the exclusive edge.
		other.y = 49;
		assertTrue(sprite.intersects(other));
		other.x = 110;
		assertFalse(sprite.intersects(other));

		// Layer 1 draws animation 1 (frame 1, anchor at its left edge); facing 3 mirrors it.
		sprite.layer = 1;
		assertEquals(0, sprite.getLeft());
		assertEquals(4, sprite.getHeight());
		sprite.facing = 3;
		assertEquals(-4, sprite.getLeft());
		assertEquals(0, sprite.getRight());
	}

	@Test
	public void pathMovesFromWhereItStartsAndLoops() {
		sprite.x = 10;
		sprite.startPath(0);
		sprite.update();
		assertEquals(11, sprite.x);
		sprite.update();
		assertEquals(12, sprite.x);
		sprite.update();
		// The third update wraps to the first point, still measured from 10.
		assertEquals(11, sprite.x);
		sprite.startPath(5);
		assertEquals(-1, sprite.pathIndex);
	}
}
