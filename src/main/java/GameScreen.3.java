import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	public static int viewTop;

	public static int clipX;

	private void drawSummary(int xOffset, int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);
		this.playerSprite.draw(xOffset, yOffset);
		this.enemySprite.draw(xOffset, yOffset);
		this.bullets.draw(xOffset, yOffset);
		drawHud();

		Image img = GMIDlet.images[8];
		int width = GMIDlet.imageWidth(8) + 4;
		// Three slots, each width px apart, centred on x 125: loc_x + 1.5 * width = 125.
		int loc_x = 125 - width - (width >> 1);

		Image emptyImg = GMIDlet.images[9];
		for (int i = 0; i < 3; ++i) {
			graphics.drawImage(emptyImg, loc_x + (i * width), 0, 20);
		}

		// Filled icons overwrite the first lineBuf[1] empty slots.
		for (int i = 0; i < this.lineBuf[1]; ++i) {
			graphics.drawImage(img, loc_x + (i * width), 0, 20);
		}

		if (this.viewSprite.visible) {
			this.viewSprite.draw(xOffset, yOffset);
		} else if (this.viewSprite.x > 0) {
			// viewSprite's x counts down while the icon shows above the player
			graphics.drawImage(img, this.playerSprite.x + xOffset, this.playerSprite.y - 17, 33);
			this.viewSprite.x -= 100;
		}

		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	private void drawLayeredSprite(MenuItem sprite, int xOffset, int yOffset) {
		MenuItem player = this.playerSprite;
		MenuItem secondary = sprite;

		// Swaps the two so that "player" always names the one higher on screen. When sprite is
		// playerSprite, both names are the same object and the second pass is skipped.
		if (player.y > secondary.y) {
			player = sprite;
			secondary = this.playerSprite;
		}

		int playerX = player.x;
		int playerY = player.y;

		// Actors are drawn in y order around the two figures: only the first figure, the one with
		// the smaller y, is drawn before this pass finishes. Actors above it are drawn now
		// (drawMode 0); the rest get drawMode 1 and are held back for a later pass.
		for (int i = this.actors.length - 1; i >= 0; --i) {
			MenuItem overlay = this.actors[i];

			// Actors more than one screen width or height from the camera are skipped and keep
			// whatever drawMode they had.
			if ((overlay.x <= this.cameraX - this.screenWidth) || (overlay.x >= this.cameraX + this.screenWidth)
					|| (overlay.y <= this.cameraY - this.screenHeight) || (overlay.y >= this.cameraY + this.screenHeight)) {
				continue;
			}

			if (overlay.y < playerY) {
				overlay.draw(xOffset, yOffset);
				overlay.drawMode = 0;
			} else {
				overlay.drawMode = 1;
				if (overlay.carrier != null) {
					continue;
				}

				if (!overlay.contains(playerX, playerY)) {
					continue;
				}

				// frameIndex 1 is set only on an uncarried actor that covers the figure's position. The
				// final pass puts it back to 0.
				overlay.frameIndex = 1;
			}
		}

		player.draw(xOffset, yOffset);

		if (player != secondary) {
			int secondaryX = secondary.x;
			int secondaryY = secondary.y;

			MenuItem overlay;
			for (int i = this.actors.length - 1; i >= 0; --i) {
				overlay = this.actors[i];
				if (overlay.drawMode != 1) {
					continue;
				}

				if (overlay.y < secondaryY) {
					overlay.draw(xOffset, yOffset);
					overlay.drawMode = 0;
					if (overlay.carrier == null) {
						overlay.frameIndex = 0;
					}
				} else {
					if (overlay.carrier != null) {
						continue;
					}

					if (!overlay.contains(secondaryX, secondaryY)) {
						continue;
					}

					overlay.frameIndex = 1;
				}
			}

			secondary.draw(xOffset, yOffset);
		}

		// Draws every actor still marked 1, which puts them in front of both figures.
		for (int i = this.actors.length - 1; i >= 0; --i) {
			MenuItem overlay = this.actors[i];
			if (overlay.drawMode == 1) {
				overlay.draw(xOffset, yOffset);
				if (overlay.carrier == null) {
					overlay.frameIndex = 0;
				}
			}
		}
	}

	private void drawScrollingList(int xOffset, int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);

		int rightLimit = -xOffset + (this.screenWidth * 3 / 2);
		int leftLimit = -xOffset - this.screenWidth;
		int noteX = 0;
		int firstPassed;

		// node bits 0-13: x position, 21-25: pathSprites index, 26: drawn as the enemy in variant 2
		if (this.enemySprite != null)
		{
			this.hits = this.targetHits;
			short firstNote = this.targetHits;
			// The node loops assume pathNodes is sorted by x: each one stops at the first node at
			// or past rightLimit. The visible window runs from one screen width left of the view
			// to 1.5 widths right of it.
			for (firstPassed = 1; noteX < rightLimit && this.hits < this.itemCount; this.hits++)
			{
				// hits serves as the loop cursor and is reset to targetHits before the player
				// lane reads it.
				int node = pathNodes[this.hits];
				int objIdx = node>>21&0x1F;
				noteX = node&0x3FFF;
				
				if(noteX >= rightLimit || noteX <= leftLimit)
				{
					// Only one off-left node is counted per pass, so the start index moves forward
					// by at most one per frame.
					if(firstPassed != 0 && noteX < leftLimit)
					{
						firstPassed = 0;
						firstNote++;
					}
					continue;
				}
				
				if(variant == 2 && (node>>26&1)==1)
				{
					this.enemySprite.x = noteX;
					this.enemySprite.draw(xOffset,yOffset);
				}
				else
				{
					MenuItem m = this.pathSprites[objIdx];
					m.x = noteX;
					m.y = this.playerSprite.y;
					m.frameIndex = 0;
					m.draw(xOffset - 5, yOffset - 30);
				}
			}
			// frameIndex 0 copies are drawn before the enemy and frameIndex 1 copies after it, so
			// notes appear both behind and in front of the enemy. The same pattern follows for the
			// player.
			this.enemySprite.draw(xOffset, yOffset);
			noteX = 0;
			for(this.hits = firstNote; noteX < rightLimit && this.hits < this.itemCount; this.hits++)
			{
				int node = pathNodes[this.hits];
				int objIdx = node>>21&0x1F;
				noteX = node&0x3FFF;
				
				if(noteX >= rightLimit || noteX <= leftLimit || (variant==2&&((node>>26)&1)==1))
				{
					continue;
				}
			
				MenuItem m = this.pathSprites[objIdx];
				m.x = noteX;
				m.y = this.playerSprite.y;
				m.frameIndex = 1;
				m.draw(xOffset - 5, yOffset - 30);
			}
		}
		this.hits = this.targetHits;
		noteX = 0;
		firstPassed = 1;
		for(; noteX < rightLimit && this.hits < this.itemCount; this.hits++)
		{
			int node = pathNodes[this.hits];
			int objIdx = node>>21&0x1F;
			noteX = node&0x3FFF;

			if(noteX >= rightLimit || noteX <= leftLimit)
			{
				if(firstPassed != 0 && noteX < leftLimit)
				{
					firstPassed = 0;
					// This is where targetHits actually advances. The enemy lane above changes
					// only its local copy.
					this.targetHits++;
				}
				
				continue;
			}
			
			MenuItem m = this.pathSprites[objIdx];
			m.x = noteX;
			m.y = this.playerSprite.y;
			m.frameIndex = 0;
			m.draw(xOffset, yOffset);
		}

		noteX = 0;
		this.playerSprite.draw(xOffset, yOffset);
		for(this.hits = this.targetHits; noteX < rightLimit && this.hits < this.itemCount; this.hits++)
		{
			int node = pathNodes[this.hits];
			int objIdx = node>>21&0x1F;
			noteX = node&0x3FFF;
		
			if(noteX >= rightLimit || noteX <= leftLimit)
			{
				continue;
			}
		
			MenuItem m = this.pathSprites[objIdx];
			m.x = noteX;
			m.y = this.playerSprite.y;
			m.frameIndex = 1;
			m.draw(xOffset, yOffset);
		}

		if (this.bullets.visible) {
			this.bullets.draw(xOffset, yOffset);
		}

		drawHud();

		if (this.variant == 0) {
			Image img = GMIDlet.images[8];
			int width = GMIDlet.imageWidth(8) + 4;
			final int loc_x = 125 - width - (width >> 1);

			Image emptyImg = GMIDlet.images[9];
			for (int i = 0; i < 3; ++i) {
				graphics.drawImage(emptyImg, loc_x + (i * width), 0, 20);
			}

			for (int i = 0; i < this.lineBuf[this.phase]; ++i) {
				graphics.drawImage(img, loc_x + (i * width), 0, 20);
			}
		}
		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	private void drawMenuPanel(int xOffset, int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);

		if (this.enemySprite != null) {
			drawLayeredSprite(this.enemySprite, xOffset, yOffset);
		} else {
			drawLayeredSprite(this.playerSprite, xOffset, yOffset);
		}

		if ((this.playerSprite.drawMode == 1) && this.arrowSprite.visible) {
			int y = yOffset + (this.playerSprite.y - 60);

			// Above y 26 the effect would sit over the HUD, so it is flipped to 60 px below the
			// player instead.
			if (y < 26) {
				y = yOffset + (this.playerSprite.y + 60);
			}

			this.arrowSprite.draw(xOffset + this.playerSprite.x, y);
		}

		drawHud();

		if (this.lastSprite != null) {
			int x = (this.screenWidth >> 1) - 27;
			// Shows at most the last three lineBuf entries before phase, 27 px apart. An entry of
			// 20 draws image 8 in place of a flash frame.
			int first = this.phase - 3;

			if (first <= 0) {
				first = 0;
			}

			for (int i = first; i < this.phase; ++i) {
				if (this.lineBuf[i] == 20) {
					Image img = GMIDlet.images[8];
					graphics.drawImage(img, x, 16, 3);
				} else {
					this.lastSprite.frameIndex = this.lineBuf[i];
					this.lastSprite.draw(x, 16);
				}

				x += 27;
			}
		}

		// The stripes stack downward from 36 px above the bottom: 2, 2, 15, 15 and 4 px high.
		int y = GameCanvas.screenHeight - 35 - 1;

		graphics.setColor(0x1C4E7A);
		graphics.fillRect(0, y, this.screenWidth, 2);
		y += 2;
		graphics.setColor(0x89C6);
		graphics.fillRect(0, y, this.screenWidth, 2);
		y += 2;
		graphics.setColor(0x3FC5FF);
		graphics.fillRect(0, y, this.screenWidth, 15);
		y += 15;
		graphics.setColor(0x89C6);
		graphics.fillRect(0, y, this.screenWidth, 15);
		y += 15;
		graphics.setColor(0x1C4E7A);
		graphics.fillRect(0, y, this.screenWidth, 4);
		this.bgSprite.draw(this.screenWidth >> 1, GameCanvas.screenHeight - 35);
		GMIDlet.drawIcon(22, 2, GameCanvas.screenHeight - 16, 0, 0, 15, 16, 0);
		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	private void drawCounterPanel(int xOffset, int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);
		this.playerSprite.draw(xOffset, yOffset);

		if (this.enemySprite != null) {
			this.enemySprite.draw(xOffset, yOffset);
		}

		if (this.markerSprite != null) {
			this.markerSprite.draw(xOffset, yOffset);
		}

		if (this.variant == 3) {
			if (this.viewSprite != null) {
				this.viewSprite.draw(xOffset, yOffset);
			}
		}

		this.arrowSprite.draw(xOffset + this.playerSprite.x, yOffset);
		drawHud();
		this.bgSprite.draw(0, 0);

		if ((this.variant == 2) || (this.variant == 4)) {
			int y = 6;
			y += 8;
			graphics.setColor(0);
			graphics.fillRect(108, 13, 56, 6);
			// targetHits is read as a percentage here: 100 gives the full 53 px, and 50 gives 26.
			int fill = 53 * this.targetHits / 100;

			for (int i = 0; i < 4; ++i) {
				// The four one-pixel rows use palette entries 8 to 11.
				graphics.setColor(palette[8 + i]);
				graphics.drawLine(109, y, 109 + fill, y);
				++y;
			}
		}

		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	private void drawFinalPanel(int xOffset, int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);
		this.playerSprite.draw(xOffset, yOffset);
		this.enemySprite.draw(xOffset, yOffset);

		if (this.lineBuf[2] > 0) {
			this.arrowSprite.draw(xOffset, yOffset);
		}

		if (this.lineBuf[3] > 0) {
			this.markerSprite.draw(xOffset, yOffset);
		}

		drawHud();
		drawProgressBar((this.screenWidth >> 1) - 38, 6, 12, 53, 53 * this.stats[3] / 100, 0, 3, 0);

		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	private void drawStatusPanel(int xOffset, int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);
		this.enemySprite.draw(xOffset, yOffset);
		this.arrowSprite.draw(xOffset, yOffset);
		drawHud();
		drawProgressBar(87, 6, 8, 53, 53 * stats[2] / 100, 0, 2, 0);

		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	private void drawTallyPanel(int xOffset, final int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);
		Image img;
		if ((this.playerSprite.drawMode != 2) && (this.enemySprite.drawMode != 2)) {
			img = GMIDlet.images[10];
			final int width = img.getWidth();
			final int y = this.stepY - 24 + yOffset;

			for (int x = this.stepX + this.jumpOffsetX + xOffset + 30; x < this.stepX + this.jumpOffsetX + xOffset
					+ this.pathEndX + (width >> 2) - 30; x += width) {
				graphics.drawImage(img, x, y, 20);
			}
		}

		this.playerSprite.draw(xOffset, yOffset);
		this.enemySprite.draw(xOffset, yOffset);
		drawHud();

		// targetHits runs to 500 here: 500 fills 53 px, and 250 fills 26. The icon offset changes
		// once a quarter (125) is reached.
		int fill = 53 * this.targetHits / 500;
		drawProgressBar(87, 6, (this.targetHits < 125) ? 0 : 20, 53, fill, 0, 5, 0);

		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	private void drawHeaderPanel(int xOffset, int yOffset) {
		Image img = GMIDlet.images[11];
		int height = img.getHeight();
		int y = (this.screenHeight >> 1) - (height >> 1) + 33 + 0;
		int y2 = y + height;

		graphics.setColor(0xF7B5DE);
		graphics.fillRect(0, 0, this.screenWidth, y);
		// The same image is drawn twice, one copy ending at the centre and one starting there.
		// This doubles its width across the middle.
		graphics.drawImage(img, this.screenWidth >> 1, y, 24);
		graphics.drawImage(img, this.screenWidth >> 1, y, 20);
		img = GMIDlet.images[12];

		int width = img.getWidth();
		graphics.setColor(0x3F1100);
		graphics.fillRect(0, y2 + 30, this.screenWidth, 30);

		// The +1 lets the last tile reach the right edge when screenWidth is an exact multiple of
		// the tile width.
		for (int x = 0; x < this.screenWidth + 1; x += width) {
			graphics.drawImage(img, x, y2, 20);
		}

		this.playerSprite.draw(xOffset, yOffset);
		this.enemySprite.draw(xOffset, yOffset);

		for (int i = 0; i < 3; ++i) {
			this.actors[i].draw(xOffset, yOffset);
		}
		drawHud();
		drawProgressBar((this.screenWidth >> 1) - 38, 6, 4, 53, 53 * stats[1] / 100, 0, 1, 0);

		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	public void paint() {
		if (DogCareScreen.isLoading) {
			GMIDlet.graphics.setColor(0xD1E0FF);
			GMIDlet.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			final int x = this.screenWidth >> 1;
			final int y = this.screenHeight + 33 + 22 - 33;

			Painter.drawText(3, GameCanvas.texts[31], x, y, 33);
			DogCareScreen.drawProgressBar(x, y);
		}

		if (this.paused) {
			return;
		}

		final int centerX = this.screenWidth >> 1;
		// Offsets turn world coordinates into screen coordinates with the camera at the centre.
		// For cameraX 200 on a 176 px screen, xOffset is -112.
		int xOffset = -(this.cameraX - (this.screenWidth >> 1));
		int yOffset = -(this.cameraY - (this.screenHeight >> 1));

		// The header panel paints its own full background, so the tile map is not drawn for it.
		if (cameraLock != 10) {
			graphics.translate(0, viewTop);
			tileMap.draw(-xOffset, -yOffset);
			graphics.translate(0, -viewTop);
		}

		// The tile map was drawn through a translation by viewTop. The sprites get the same shift
		// through yOffset.
		yOffset += viewTop;
		graphics.setClip(clipX, viewTop, screenWidth, screenHeight);

		switch (cameraLock) {

		case 6:
			drawScrollingList(xOffset, yOffset);
			break;

		case 7:
			drawMenuPanel(xOffset, yOffset);
			break;

		case 8:
			drawCounterPanel(xOffset, yOffset);
			break;

		case 9:
			drawFinalPanel(xOffset, yOffset);
			break;

		case 10:
			drawHeaderPanel(xOffset, yOffset);
			break;

		case 11:
			drawStatusPanel(xOffset, yOffset);
			break;

		case 12:
			drawTallyPanel(xOffset, yOffset);
			break;

		case 13:
			drawSummary(xOffset, yOffset);
			break;

		default: {
			MenuItem.drawAll(this.actorSprites, xOffset, yOffset);

			if (this.trailActive) {
				MenuItem.drawAll(this.trailSprites, xOffset, yOffset);
				MenuItem.drawAll(this.actors, xOffset, yOffset);

				// The bars grow 3 px a frame until they reach 15 (0, 3, ... 15) and then stay.
				if (this.trailLength < 15) {
					this.trailLength += 3;
				}

				graphics.setColor(0);
				// The clip is widened to the full canvas height so the bars can cover the area
				// outside the play view.
				graphics.setClip(0, 0, this.screenWidth, GameCanvas.screenHeight);
				graphics.fillRect(0, 0, this.screenWidth, viewTop + this.trailLength);
				graphics.fillRect(0, GameCanvas.screenHeight - this.trailLength - viewTop,
						this.screenWidth, viewTop + this.trailLength);

				GMIDlet.drawIcon(22, 2, this.canvas.getHeight() - 16, 0, 0, 15, 16, 0);
				GMIDlet.drawIcon(22, this.screenWidth - 2 - 21, this.canvas.getHeight() - 16, 15, 0,
						21, 16, 0);
				
				if (this.menuItems != null)
				{
					if ((this.activeEffect > -1) && (this.activeEffect < this.decorSprites.length)) {
						final MenuItem sprite = this.decorSprites[this.activeEffect];
						sprite.draw(centerX, this.screenHeight + viewTop);
					}

					this.drawMenu(viewTop, 9, false);
					int x = this.screenWidth >> 1;
					int y = this.canvas.getHeight() - 11;
					Image img = GMIDlet.images[16];
					graphics.drawImage(img, x, y, 3);
				}
				// While trailActive is set this return skips the arrow, the stat bars and the
				// counters.
				return;
			}

			drawLayeredSprite(this.cursorSprite, xOffset, yOffset);

			if (this.playerSprite.drawMode == 9) {
				this.markerSprite.draw(xOffset, yOffset);
			}

			// point an arrow at the sprite of cell cellY when it lies off screen
			if (this.cellY >= 0) {
				final int n = scoreTable[this.cellY];
				// The low 11 bits of the scoreTable entry index actorSprites.
				int objIdx = n & 0x7FF;
				int x = this.actorSprites[objIdx].x;
				int y2 = this.actorSprites[objIdx].y;
				int flip = 1;
				int frame = -1;
				boolean doShow = false;

				// Arrow frames: 2 points sideways (flip 3 for the left side), 0 up, 4 down, and 1
				// and 3 for the corners. The 33 px allowance keeps the arrow below the top HUD.
				if (x < -xOffset - 4) {
					x = -xOffset + 16;
					flip = 3;
					frame = 2;
					doShow = true;
				} else if (x > -xOffset + this.screenWidth + 4) {
					x = -xOffset + this.screenWidth - 16;
					frame = 2;
					doShow = true;
				}

				if (y2 < -yOffset - 4 + 33) {
					y2 = -yOffset + 16 + 33;
					if (frame == -1) {
						frame = 0;
					} else {
						frame = 1;
					}
					doShow = true;
				} else if (y2 > -yOffset + this.screenHeight - 4 + 33) {
					y2 = -yOffset + this.screenHeight - 16 + 33;
					if (frame == -1) {
						frame = 4;
					} else {
						frame = 3;
					}
					doShow = true;
				}

				doShow &= (this.playerSprite.drawMode != 9);

				if (doShow) {
					// The arrow is re-aimed and animated only when its direction changes, so the
					// animation is not restarted every frame.
					if (this.heldSprite.animation != frame) {
						this.heldSprite.setAnimation(frame);
						this.heldSprite.update();
					}

					this.heldSprite.facing = flip;
					this.heldSprite.draw(x + xOffset, y2 + yOffset);
				}
			}

			drawBackground();

			int barY = 0;
			int barX = 38;
			// There are four bars in two columns: k 0 and 1 at x 38 and 58, and k 2 and 3 at x 139
			// and 159, stepping 13 px down.
			for (int k = 0; k < 4; k++) {
				if (k == 2) {
					barY = 0;
					barX = 139;
				}

				int iconOffset = k << 2;
				int change = 0;

				if (lastFrame == k) {
					if (bonusCount >= 0) {
						// stats[k + 5] holds the earlier value. The difference is shown as a
						// change while bonusCount counts down, and the flash ends once bonusCount goes
						// below 0.
						change = 53 * (this.stats[k] - this.stats[k + 5]) / 100;

						if (--bonusCount < 0) {
							lastFrame = -1;
						}
					}
				}

				int l = 53 * this.stats[k] / 100;
				// A non-zero stat never shows less than 2 px. For a stat of 3, 53 * 3 / 100 = 1,
				// which is raised to 2.
				if ((l < 2) && (this.stats[k] != 0)) {
					l = 2;
				}

				drawProgressBar(barX, barY, iconOffset, 53, l, change, k, 1);
				barX += 20;
				barY += 13;
			}

			graphics.setClip(0, 0, 512, 512);

			this.bgSprite.layer = 0;
			// stageTimer is shown as two base-12 digits. For 30, layer 0 shows frameIndex 6
			// and layer 1 shows frameIndex 2.
			this.bgSprite.frameIndex = stageTimer % 12;
			this.bgSprite.draw(0, 0);

			this.bgSprite.layer = 1;
			this.bgSprite.frameIndex = stageTimer / 12;
			this.bgSprite.draw(0, 0);

			if (this.menuItems != null) {
				int x = this.screenWidth >> 1;
				int y = this.canvas.getHeight() - 11;
				Image img = GMIDlet.images[16];
				graphics.drawImage(img, x, y, 3);
			} else {
				int y = this.canvas.getHeight() - 20;
				int l = 53 * this.stats[4] / 100;

				// Keeps the bar at 53 px for stats of 100 or more. For 150, 53 * 150 / 100 = 79,
				// which is cut to 53.
				if (l >= 53) {
					l = this.stats[4] < 100 ? 51 : 53;
				}

				drawProgressBar(43, y, 16, 53, l, 0, 4, 0);
				GMIDlet.drawNumber(GMIDlet.images[25], this.levelIndex2, 6, this.screenWidth - 2 - 21
						- 20, GameCanvas.screenHeight - 20 + 1, 0, 11, true);
			}

			if (this.menuItems != null) {
				int y = this.screenHeight + viewTop - 5;
				if ((this.activeEffect > -1) && (this.activeEffect < this.decorSprites.length)) {
					final MenuItem sprite = this.decorSprites[this.activeEffect];
					sprite.draw(this.screenWidth - sprite.width(), this.screenHeight + viewTop);
					y += sprite.getHeight();
				}

				drawMenu(y, 9, true);

				if (DogCareScreen.lastCommand >= 0) {
					return;
				}
			} else {
				this.viewSprite.draw(xOffset, yOffset);
			}
			break;
		}
		}
	}

	public static final MenuItem createSprite(final int templateIndex, final boolean visible, final int dir) {
		return createSprite(templateIndex, visible, dir, true);
	}
	/**
	 * With fresh false, the shared template itself is reset and returned, so every non-fresh
	 * caller of this index gets the same object. Its refCount is raised to at least 1.
	 */
	public static final MenuItem createSprite(final int templateIndex, final boolean visible, final int dir, final boolean fresh) {
		MenuItem sprite;
		if (fresh) {
			sprite = new MenuItem(MenuItem.items[templateIndex]);
		} else {
			sprite = MenuItem.items[templateIndex];
			if (sprite.refCount < 1) {
				sprite.refCount = 1;
			}
		}

		sprite.reset();
		sprite.visible = visible;

		// A negative dir leaves the direction as reset() set it.
		if (dir >= 0) {
			sprite.setAnimation(dir);
		}

		MenuItem.release(templateIndex);

		return sprite;
	}

}
