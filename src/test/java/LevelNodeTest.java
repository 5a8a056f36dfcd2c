import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/**
 * The path graph of a level, read as GameScreen.loadLevel reads it:
 *
 *   n0 (0,0) - n1 (10,0) - n3 (20,0)
 *   |
 *   n2 (0,10)       n4 (40,40), no links
 */
public class LevelNodeTest {

	private LevelNode[] n;

	@Before
	public void load() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		node(out, 0, 0, 1, 2);
		node(out, 10, 0, 0, 3);
		node(out, 0, 10, 0);
		node(out, 20, 0, 1);
		node(out, 40, 40);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		LevelNode.setCapacity((short) 6);
		n = new LevelNode[5];
		LevelNode.nodes = n;
		for (int i = 0; i < n.length; i++) {
			n[i] = new LevelNode();
			n[i].load(in);
		}
	}

	/**
	 * Node record: short x, short y, byte link count, then one short node index per link.
	 */
	private static void node(DataOutputStream out, int x, int y, int... links) throws IOException {
		out.writeShort(x);
		out.writeShort(y);
		out.writeByte(links.length);
		for (int link : links) {
			out.writeShort(link);
		}
	}

	@Test
	public void nextTowardTakesTheLinkNearerThanTheNode() {
		assertSame(n[1], n[0].nextToward(20, 0));
		assertSame(n[3], n[1].nextToward(30, 0));
		assertSame(n[2], n[0].nextToward(0, 30));
		// (-5, 0) is 5 from n0 but 15 from n1, so no link is nearer than the node itself.
		assertNull(n[0].nextToward(-5, 0));
		// A node without links never has a next step.
		assertNull(n[4].nextToward(0, 0));
	}

	@Test
	public void nextInAreaPicksALinkInsideOtherThanPrevious() {
		// Repeated so that a choice varying between calls is checked many times.
		for (int i = 0; i < 20; i++) {
			// n1 and n2 both lie in the rectangle; excluding the previous node n1 leaves only n2.
			assertSame(n[2], n[0].nextInArea(0, 0, 20, 20, n[1]));
			LevelNode any = n[0].nextInArea(0, 0, 20, 20, null);
			assertEquals(true, any == n[1] || any == n[2]);
		}
		// From y 5 down, n1 at (10, 0) is outside and n2 is excluded, so nothing is left.
		assertNull(n[0].nextInArea(0, 5, 20, 20, n[2]));
		assertNull(n[0].nextInArea(30, 30, 50, 50, null));
	}

	@Test
	public void findPathToAreaPrefersNodesInsideThenNearness() {
		// n0, n1 and n3 lie inside. From (12, 0), n1 is 2 away and n3 is 8 away; from (18, 0) the
		// order swaps.
		assertSame(n[1], LevelNode.findPathToArea(12, 0, 0, 0, 20, 5));
		assertSame(n[3], LevelNode.findPathToArea(18, 0, 0, 0, 20, 5));
		// Nothing inside: the node nearest the rectangle.
		assertSame(n[4], LevelNode.findPathToArea(0, 0, 50, 50, 60, 60));
	}

	@Test
	public void routeAroundLeavesOutNodesAheadAndTheCurrentOne() {
		// Wall straight ahead on the way right: n1 and n3 lie ahead, n0 is where we stand.
		assertSame(n[2], LevelNode.routeAround(0, 0, 20, 0, 10, 0, null));
		// With n2 as the previous node, n4 is the only node left that is not ahead.
		assertSame(n[4], LevelNode.routeAround(0, 0, 20, 0, 10, 0, n[2]));
		// Wall below: n1 is no longer ahead and is the cheapest way to the goal.
		assertSame(n[1], LevelNode.routeAround(0, 0, 20, 0, 0, 10, null));
	}
}
