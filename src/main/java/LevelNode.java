import java.io.DataInputStream;
import java.io.IOException;

/**
 * A node of a level's path graph. The level file (GameScreen.loadLevel) holds
 *   s2 capacity    total number of links (setCapacity)
 *   s2 nodeCount
 *   nodeCount node records (load), node i being nodes[i]:
 *     s2 x, s2 y   position in map pixels
 *     s1 linkCount number of links, 0 = dead end
 *     s2[linkCount] the linked node numbers, appended to childIds
 * Links are one-way; a two-way path is written in both nodes.
 */
public final class LevelNode {

	/** The loaded nodes, indexed by node number. */
	public static LevelNode[] nodes;
	/** The linked node numbers of all nodes; a node's are childIds[childStart .. + linkCount). */
	public static short[] childIds;
	/**
	 * Next free slot of childIds, shared by all nodes in load order.
	 */
	private static int linkFill;

	public short x;
	public short y;
	public short childStart;
	public byte linkCount;

	public LevelNode() {
	}

	/** Sizes childIds for n links and starts filling it from 0. */
	public static void setCapacity(short n) {
		childIds = new short[n];
		linkFill = 0;
	}

	/** Reads one node record. */
	public void load(DataInputStream in) throws IOException {
		x = in.readShort();
		y = in.readShort();
		linkCount = in.readByte();
		// Nodes must be loaded in file order after setCapacity; links past capacity throw
		// ArrayIndexOutOfBoundsException.
		childStart = (short) linkFill;
		// linkCount is a signed byte; a negative count reads no links.
		for (int i = 0; i < linkCount; i++) {
			childIds[linkFill++] = in.readShort();
		}
	}

	private LevelNode link(int i) {
		// A stored link number must be a valid index of nodes.
		return nodes[childIds[childStart + i]];
	}

	private static int dist(int ax, int ay, int bx, int by) {
		// Manhattan distance: (0,0) to (3,4) is 7.
		return Math.abs(ax - bx) + Math.abs(ay - by);
	}

	private static boolean inside(LevelNode n, int x0, int y0, int x1, int y1) {
		return n.x >= x0 && n.x <= x1 && n.y >= y0 && n.y <= y1;
	}

	/** The linked node nearest (tx, ty) if it is nearer than this node, else null (walk straight). */
	public LevelNode nextToward(int tx, int ty) {
		LevelNode best = null;
		// Starting from this node's own distance, only a strictly nearer link is chosen; on ties
		// the first link wins.
		int bestDist = dist(x, y, tx, ty);
		for (int i = 0; i < linkCount; i++) {
			LevelNode n = link(i);
			int d = dist(n.x, n.y, tx, ty);
			if (d < bestDist) {
				best = n;
				bestDist = d;
			}
		}
		return best;
	}

	/** A random linked node inside the rectangle other than prev, or null. */
	public LevelNode nextInArea(int x0, int y0, int x1, int y1, LevelNode prev) {
		int count = 0;
		for (int i = 0; i < linkCount; i++) {
			LevelNode n = link(i);
			if (n != prev && inside(n, x0, y0, x1, y1)) {
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		// Picks the k-th match; the second pass counts matches down to it, so 3 matches and k = 1
		// return the second.
		count = GMIDlet.random(count);
		for (int i = 0; i < linkCount; i++) {
			LevelNode n = link(i);
			if (n != prev && inside(n, x0, y0, x1, y1) && count-- == 0) {
				return n;
			}
		}
		return null;
	}

	/**
	 * The node inside the rectangle nearest (x, y); when no node is inside, the node nearest the
	 * rectangle. Null only when the level has no nodes.
	 */
	public static LevelNode findPathToArea(int x, int y, int x0, int y0, int x1, int y1) {
		LevelNode best = null;
		int bestOut = Integer.MAX_VALUE;
		int bestDist = Integer.MAX_VALUE;
		for (int i = 0; nodes != null && i < nodes.length; i++) {
			LevelNode n = nodes[i];
			if (n == null) {
				continue;
			}
			// Distance outside the rectangle, 0 inside.
			int out = Math.max(Math.max(x0 - n.x, n.x - x1), 0) + Math.max(Math.max(y0 - n.y, n.y - y1), 0);
			int d = dist(n.x, n.y, x, y);
			// Every inside node has out 0, so among them the one nearest (x, y) wins.
			if (out < bestOut || (out == bestOut && d < bestDist)) {
				best = n;
				bestOut = out;
				bestDist = d;
			}
		}
		return best;
	}

	/**
	 * A node leading around the wall met at (bx, by) on the way from (x, y) to (gx, gy): the node
	 * with the shortest way (x, y) -> node -> (gx, gy), leaving out cur, nodes within 4 px of
	 * (x, y) and nodes that lie straight ahead toward the wall (within about 27 degrees). Null
	 * when no node is left.
	 */
	public static LevelNode routeAround(int x, int y, int gx, int gy, int bx, int by, LevelNode cur) {
		int dx = bx - x;
		int dy = by - y;
		LevelNode best = null;
		int bestCost = Integer.MAX_VALUE;
		for (int i = 0; nodes != null && i < nodes.length; i++) {
			LevelNode n = nodes[i];
			if (n == null || n == cur) {
				continue;
			}
			int vx = n.x - x;
			int vy = n.y - y;
			if (Math.abs(vx) + Math.abs(vy) <= 4) {
				continue;
			}
			int dot = vx * dx + vy * dy;
			int cross = vx * dy - vy * dx;
			// Ahead (dot > 0) with |tan| < 1/2 is skipped. Wall direction (10,0): node offset
			// (10,4) gives dot 100, |cross| 40, 80 < 100, skipped; offset (10,6) gives 120, kept.
			if (dot > 0 && Math.abs(cross) * 2 < dot) {
				continue;
			}
			// Nearness to (x, y) counts double, so a close node is preferred to a far one.
			int cost = 2 * (Math.abs(vx) + Math.abs(vy)) + dist(n.x, n.y, gx, gy);
			if (cost < bestCost) {
				best = n;
				bestCost = cost;
			}
		}
		return best;
	}
}
