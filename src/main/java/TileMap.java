/*
 * Draws a tile map that repeats in both directions and answers per-pixel collision queries against
 * it. load reads the map, the tile remap, attribute and collision-mask tables from a stream;
 * setBounds then derives the view size in tiles and the scroll limits, so it must follow load. In
 * buffered mode prepareBuffer allocates an off-screen ring buffer that moveView updates
 * incrementally and draw blits in up to four pieces; otherwise draw paints every visible tile
 * straight to GMIDlet.graphics each frame. scrollOffset shifts every horizontal pixel coordinate,
 * and tileSize and tileSheet are static, so all instances share them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {
	private boolean buffered = false;
	/**
	 * Overwritten by every load, so all instances use the tile size of the last map loaded.
	 */
	public static int tileSize = 0x14;
	public int pixelWidth;
	public int pixelHeight;
	private byte[] tiles;
	private int mapCols;
	private int mapRows;
	public byte backgroundId;
	private byte[] tileAttrs;
	private byte[] tileMasks;
	public int scrollOffset;
	private int minCol;
	private int minRow;
	private int maxCol;
	private int maxRow;
	private int[] tileRemap;

	public static Image tileSheet;
	private Image buffer;
	private Graphics graphics;
	public static int sheetCols;

	private int viewWidth;
	private int viewHeight;
	private int viewTileX;
	private int viewTileY;
	private int shiftX;
	private int shiftY;
	private int viewCols;
	private int viewRows;

	public final void prepareBuffer(int width, int height) {
		if (buffered) {
			// One tile more than the width needs, plus one for a partial tile, so a sub-tile
			// offset never exposes an unfilled edge: 176 px at tileSize 20 gives 8 + 1 + 1 = 10
			// columns.
			final int cols = width / tileSize + 1 + (width % tileSize != 0 ? 1 : 0);
			final int rows = height / tileSize + 1 + (height % tileSize != 0 ? 1 : 0);

			// Created only once; later calls with other sizes reuse the first buffer.
			if (buffer == null) {
				buffer = Image.createImage(cols * tileSize, rows * tileSize);
				graphics = buffer.getGraphics();
			}
		}
	}


	public static final int wrap(int val, final int size) {
		while (val < 0) val += size;
		if (val >= size) val %= size;
		return val;
	}


	public TileMap(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}


	public final boolean moveView(int newX, int newY) {
		if (buffered) {
			newX += scrollOffset;
			final int oldTileX = viewTileX;
			final int oldTileY = viewTileY;

			viewTileX = newX / tileSize;
			viewTileY = newY / tileSize;

			if (viewTileX < minCol) viewTileX = minCol;
			if (viewTileY < minRow) viewTileY = minRow;
			if (viewTileX > maxCol) viewTileX = maxCol;
			if (viewTileY > maxRow) viewTileY = maxRow;

			final int dx = viewTileX - oldTileX;
			final int dy = viewTileY - oldTileY;

			// An unchanged tile origin leaves the buffer valid; only the pixel offset in draw
			// moves.
			if (dx == 0 && dy == 0) return false;

			final int endX = viewTileX + viewCols;
			final int endY = viewTileY + viewRows;

			// For a step of at most one tile per axis the buffer acts as a ring: shiftX and shiftY
			// move its logical origin, and only the newly exposed row and column are redrawn into
			// the slots that scrolled off the other side.
			if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
				shiftX = wrap(shiftX + dx, viewCols);
				shiftY = wrap(shiftY + dy, viewRows);

				if (dy > 0) {
					for (int tx = viewTileX; tx < endX; tx++)
						drawTile(tx, endY - 1);
				}
				if (dy < 0) {
					for (int tx = viewTileX; tx < endX; tx++)
						drawTile(tx, viewTileY);
				}
				if (dx > 0) {
					for (int ty = viewTileY; ty < endY; ty++)
						drawTile(endX - 1, ty);
				}
				if (dx < 0) {
					for (int ty = viewTileY; ty < endY; ty++)
						drawTile(viewTileX, ty);
				}
				return true;
			} else {
				// Larger jumps reset the ring origin and repaint every slot; the value stored by
				// setBounds forces this path on the first call after it.
				shiftX = 0;
				shiftY = 0;
				for (int tx = viewTileX; tx < endX; tx++) {
					for (int ty = viewTileY; ty < endY; ty++)
						drawTile(tx, ty);
				}
				return true;
			}
		}
		return false;
	}


	public final void draw(int x, int y) {
		x += scrollOffset;

		if (buffered) {
			final int offX = x - (viewTileX * tileSize);
			final int offY = y - (viewTileY * tileSize);

			// w1 and h1 are the screen extent covered by the buffer from the ring origin to its
			// right and bottom edges; w2 and h2 are the rest. Each of the four clipped drawImage
			// calls paints one of these screen rectangles.
			final int w1 = Math.min(viewWidth, (viewCols - shiftX) * tileSize - offX);
			final int h1 = Math.min(viewHeight, (viewRows - shiftY) * tileSize - offY);
			final int w2 = viewWidth - w1;
			final int h2 = viewHeight - h1;

			if (w1 > 0 && h1 > 0) {
				GMIDlet.graphics.setClip(0, 0, w1, h1);
				GMIDlet.graphics.drawImage(buffer, -(offX + shiftX * tileSize), -(offY + shiftY * tileSize), Graphics.TOP | Graphics.LEFT);
			}
			if (w2 > 0 && h1 > 0) {
				GMIDlet.graphics.setClip(w1, 0, w2, h1);
				GMIDlet.graphics.drawImage(buffer, w1, -(offY + shiftY * tileSize), Graphics.TOP | Graphics.LEFT);
			}
			if (w1 > 0 && h2 > 0) {
				GMIDlet.graphics.setClip(0, h1, w1, h2);
				GMIDlet.graphics.drawImage(buffer, -(offX + shiftX * tileSize), h1, Graphics.TOP | Graphics.LEFT);
			}
			if (w2 > 0 && h2 > 0) {
				GMIDlet.graphics.setClip(w1, h1, w2, h2);
				GMIDlet.graphics.drawImage(buffer, w1, h1, Graphics.TOP | Graphics.LEFT);
			}
		} else {

			// The unbuffered path recomputes and clamps the tile origin every frame, with the
			// shifts forced to zero so drawTile places tiles on the plain grid.
			viewTileX = x / tileSize;
			viewTileY = y / tileSize;

			if (viewTileX < minCol) viewTileX = minCol;
			if (viewTileY < minRow) viewTileY = minRow;
			if (viewTileX > maxCol) viewTileX = maxCol;
			if (viewTileY > maxRow) viewTileY = maxRow;

			final int endX = viewTileX + viewCols;
			final int endY = viewTileY + viewRows;
			graphics = GMIDlet.graphics;
			shiftX = 0;
			shiftY = 0;

			final int offX = x - (viewTileX * tileSize);
			final int offY = y - (viewTileY * tileSize);
			// Translating by the sub-tile offset lets drawTile use whole-tile positions; the
			// opposite translate afterwards restores the screen origin.
			graphics.translate(-offX, -offY);

			for (int tx = viewTileX; tx < endX; tx++) {
				for (int ty = viewTileY; ty < endY; ty++)
					drawTile(tx, ty);
			}

			GMIDlet.graphics.translate(offX, offY);
		}
	}


	private void drawTile(int tileX, int tileY) {
		// Map coordinates wrap, so the map repeats beyond its edges.
		final int tileIndex = tiles[wrap(tileX, mapCols) + wrap(tileY, mapRows) * mapCols] & 0xFF;
		final int flags = tileAttrs[tileIndex] & 0xC0;

		// This is the tile's ring slot in buffered mode, or its plain grid cell when the shifts
		// are zero.
		final int screenX = wrap(tileX - viewTileX + shiftX, viewCols) * tileSize;
		final int screenY = wrap(tileY - viewTileY + shiftY, viewRows) * tileSize;

		int srcTile = tileIndex - 1;

		// Value 0 is empty and draws nothing; 1 and 2 use sheet tiles 0 and 1; a value v from 3 up
		// uses tileRemap[v - 3] + 2.
		if (tileIndex == 0) return;

		if (tileIndex > 2)
			srcTile = tileRemap[tileIndex - 3] + 2;

		int transform = Sprite.TRANS_NONE;
		// Only the top two attribute bits choose the transform; the low six bits are the collision
		// value read by getCollision.
		switch (flags) {
			case 0x40:
				transform = Sprite.TRANS_MIRROR;
				break;
			case 0x80:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case 0xC0:
				transform = Sprite.TRANS_ROT180;
		}

		graphics.setClip(screenX, screenY, tileSize, tileSize);
		// The source cell is found by laying the sheet out row by row: srcTile 13 with sheetCols
		// 10 reads column 3, row 1.
		graphics.drawRegion(
				tileSheet,
				(srcTile % sheetCols) * tileSize,
				(srcTile / sheetCols) * tileSize,
				tileSize, tileSize,
				transform,
				screenX, screenY,
				Graphics.TOP | Graphics.LEFT
		);
	}


	private void drawTileIfVisible(int tileX, int tileY) {
		if (tileX >= viewTileX && tileX < viewTileX + viewCols
		        && tileY >= viewTileY && tileY < viewTileY + viewRows)
			drawTile(tileX, tileY);
	}


	public final void load(DataInputStream ds) throws IOException {
		backgroundId = ds.readByte();
		tileSize = ds.readByte();
		ds.readByte();

		mapCols = ds.readShort();
		mapRows = ds.readShort();
		tiles = new byte[mapCols * mapRows];
		ds.readFully(tiles);

		int itemCount = ds.readByte() & 0xFF;
		final int remapSize = (ds.readByte() & 0xFF) + 1;
		tileRemap = new int[remapSize];

		// Tile values from 3 up are remapped to sheet indices
		while (itemCount > 0) {
			// Both values are stored minus 3 and drawTile adds 2 back, so a file sheet index s
			// draws zero-based sheet tile s - 1: entry (sheet 7, value 10) sets tileRemap[7] = 4,
			// and value 10 then draws tile 6. Map values must lie from 3 to remapSize + 2.
			final int sheetIndex = ds.readShort() - 3;
			final int mapIndex = (ds.readByte() & 0xFF) - 3;
			tileRemap[mapIndex] = sheetIndex;
			itemCount--;
		}


		final byte defaultFlags = ds.readByte();
		// The attribute and mask tables cover values 0 to remapSize + 2, so every remapped value
		// has an entry.
		final int totalTiles = remapSize + 3; // +3 for tiles 0,1,2
		tileAttrs = new byte[totalTiles];
		tileMasks = new byte[totalTiles];
		for (int i = 0; i < totalTiles; i++) tileAttrs[i] = defaultFlags;
		// Values 0–2 get no collision or transform whatever the default is, though the override
		// list below may still set them.
		tileAttrs[0] = 0; // empty tile
		tileAttrs[1] = 0;
		tileAttrs[2] = 0;

		itemCount = ds.readShort();
		// Each override record is a (tile value, byte) pair; a value beyond the table raises
		// ArrayIndexOutOfBoundsException.
		while (itemCount-- > 0) {
			final int idx = ds.readByte() & 0xFF;
			tileAttrs[idx] = ds.readByte();
		}

		itemCount = ds.readShort();
		while (itemCount-- > 0) {
			final int idx = ds.readByte() & 0xFF;
			tileMasks[idx] = ds.readByte();
		}

		ds.readShort();
	}


	public final void setBounds(int minX, int minY, int maxX, int maxY) {
		// Bounds count whole map repeats: minX 0 and maxX 2 with 30 map columns allow 60 tile
		// columns, so pixelWidth is 60 * tileSize.
		final int boundCols = (maxX - minX) * mapCols;
		final int boundRows = (maxY - minY) * mapRows;
		pixelWidth = boundCols * tileSize;
		pixelHeight = boundRows * tileSize;

		// Uses the same one-spare-tile sizing as prepareBuffer, capped so the view never spans
		// more tiles than the bounds.
		viewCols = viewWidth / tileSize + 1 + (viewWidth % tileSize != 0 ? 1 : 0);
		viewRows = viewHeight / tileSize + 1 + (viewHeight % tileSize != 0 ? 1 : 0);
		if (viewCols > boundCols) viewCols = boundCols;
		if (viewRows > boundRows) viewRows = boundRows;

		minCol = minX * mapCols;
		minRow = minY * mapRows;
		// maxCol and maxRow are the largest view origins that keep the whole view inside the
		// bounds.
		maxCol = maxX * mapCols - viewCols;
		maxRow = maxY * mapRows - viewRows;
		// Puts the stored origin far from any clamped value, so the next moveView sees a jump and
		// repaints the whole buffer.
		viewTileX = -1073741824;
	}


	private boolean inBounds(int tileX, int tileY) {
		// Covers every tile from the minimum up to the last tile the view can show at its largest
		// origin.
		return tileX >= minCol && tileX < maxCol + viewCols
		       && tileY >= minRow && tileY < maxRow + viewRows;
	}


	public final void setTile(int tileX, int tileY, byte value) {
		// Indexes without wrapping, so tileX must be within 0 to mapCols - 1 and tileY within 0 to
		// mapRows - 1; a change inside the view is redrawn at once.
		tiles[tileX + tileY * mapCols] = value;
		drawTileIfVisible(tileX, tileY);
	}


	public final int getCollision(int pixelX, int pixelY) {
		int result = 0;

		final int tileX = (pixelX + scrollOffset) / tileSize;
		final int tileY = pixelY / tileSize;

		// Points outside the scroll bounds report no collision.
		if (!inBounds(tileX, tileY)) return 0;

		final int col = wrap(tileX, mapCols);
		final int row = wrap(tileY, mapRows);
		final int tileIndex = 0xFF & tiles[col + row * mapCols];

		byte mask;
		if ((mask = tileMasks[tileIndex]) != 0) {

			// The offset inside the tile is wrapped by tileSize so it holds in any repeat of the
			// map.
			final int localX = wrap(pixelX + scrollOffset - col * tileSize, tileSize);
			final int localY = wrap(pixelY - row * tileSize, tileSize);

			// A mask splits the tile into four quadrants with two bits each: bits 0–1 top-left,
			// 2–3 top-right, 4–5 bottom-left, 6–7 bottom-right. At tileSize 20 the local point
			// (15, 4) is top-right and gives (mask >> 2) & 3.
			if (localX < tileSize >> 1 && localY < tileSize >> 1)
				result |= mask & 3;
			mask >>= 2;
			if (localX >= tileSize >> 1 && localY < tileSize >> 1)
				result |= mask & 3;
			mask >>= 2;
			if (localX < tileSize >> 1 && localY >= tileSize >> 1)
				result |= mask & 3;
			mask >>= 2;
			if (localX >= tileSize >> 1 && localY >= tileSize >> 1)
				result |= mask & 3;
		} else {
			// Tiles without a mask use the low six attribute bits for the whole tile.
			result = tileAttrs[tileIndex] & 0x3F;
		}

		return result;
	}
}
