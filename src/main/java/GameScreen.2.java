import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{

    private void resetLevelState()
    {
        levelRunning = false;
        playerSprite.x = levelData[GameCanvas.counter * 2];
        playerSprite.y = levelData[GameCanvas.counter * 2 + 1];
        gateCursor = -1;
        playerSprite.facing = 1;
        playerSprite.setAnimation(2);
        playerSprite.update();
        playerSprite.drawMode = 1;
        enemySprite.colorIndex = -1;
        enemySprite.x = playerSprite.x + 0;
        enemySprite.y = playerSprite.y - 16;
        // pathEndX and pathEndY keep the position with 8 fractional bits.
        pathEndX = enemySprite.x << 8;
        pathEndY = enemySprite.y << 8;
        dirFlag = 0;
        stepX = 0;
        stepY = 0;
        enemySprite.drawMode = 1;
        enemySprite.frameIndex = 0;
        enemySprite.visible = true;
        enemySprite.setAnimation(0);
        enemySprite.update();
        animStart = 0;
        animEnd = 10;
        stepCounter = 0;
        stepLimit = 0;
        hits = -1;
        targetHits = 5;
        phase = 0;
        if (lineBuf == null)
        {
            lineBuf = new byte[128];
        }
        for (int idx = 0; idx < lineBuf.length; idx++)
        {
            lineBuf[idx] = 0;
        }
        laneIndex = 8;
        if (pathNodes == null)
        {
            pathNodes = new int[64];
        }
        for (int idx = 0; idx < pathNodes.length; idx++)
        {
            pathNodes[idx] = 0;
        }
        arrowSprite.visible = false;
        markerSprite.visible = false;
        // When stats[3] is 100, the player uses animation 3 with 15 steps, and the enemy
        // and effects are hidden.
        if (stats[3] == 100)
        {
            playerSprite.setAnimation(3);
            playerSprite.update();
            playerSprite.drawMode = 0;
            animStart = 0;
            animEnd = 15;
            arrowSprite.visible = false;
            markerSprite.visible = false;
            enemySprite.visible = false;
        }
        finished = false;
        autoScroll = false;
        // The camera is pulled back to one below its limit.
        if (cameraY > cameraMaxY)
        {
            cameraY = cameraMaxY - 1;
        }
    }

    private void startCountdown()
    {
        distanceTraveled = 1;
        levelRunning = false;
        enemySprite.y = playerSprite.y;
        markerSprite.x = enemySprite.x + 20;
        markerSprite.y = enemySprite.y - 30;
        markerSprite.setAnimation(0);
        markerSprite.visible = true;
        playerSprite.colorIndex = 0;
        enemySprite.colorIndex = characterType == 4 ? -1 : 0;
        phase = 0;
        targetHits = 0;
        bgSprite.visible = true;
        bgSprite.y = 16;
        bgSprite.x = 125;
        camStartX = playerSprite.x << 8;
        bgSprite.setAnimation(0);
        bgSprite.update();
        bgSprite.frameIndex = 0;
        arrowSprite.setAnimation(4);
        if (variant == 2 || variant == 4)
        {

            canAttack = false;
            hits = 1;
            // Enemy and player swap places here. savedX keeps the enemy's x, because the next line
            // overwrites it before hostX and the player's x are set from it.
            int savedX = enemySprite.x;
            enemySprite.x = playerSprite.x;
            enemySprite.facing = 3;
            int frame = characterType == 4 ? 10 : 41;
            enemySprite.setAnimation(frame);
            enemySprite.update();
            hostX = savedX + 50;
            pathEndX = enemySprite.x << 8;
            enemySprite.drawMode = 9;
            playerSprite.colorIndex = 1;
            playerSprite.x = savedX;
            playerSprite.facing = 1;
            playerSprite.drawMode = 9;
            playerSprite.setAnimation(51);
            playerSprite.update();
            bgSprite.x = 89;
            animStart = 0;
            // pathNodes[4] must be at least 2, since its half is the modulus. A value of 40 gives
            // 20 plus (random % 20).
            animEnd = (pathNodes[4] >> 1) + nextRandomBits(8) % (pathNodes[4] >> 1);
            // Minus binds tighter than <<, so the x distance to hostX is shifted into 1/256 px. It
            // is then split over pathNodes[6] * pathNodes[5] steps. Example: x 100, hostX 150
            // and a divisor of 40 give 12800 / 40 = 320, i.e. 1.25 px per step.
            stepX = -(enemySprite.x - hostX << 8) / (pathNodes[6] * pathNodes[5]);
            dirFlag = 1;
            arrowSprite.visible = false;
        } else
        {

            playerSprite.facing = 3;
            playerSprite.setAnimation(54);
            playerSprite.update();
            if (variant != 1)
            {
                if (variant == 3 && viewSprite != null)
                {
                    viewSprite.facing = 1;
                    viewSprite.setAnimation(10);
                    viewSprite.update();
                }
            }
            enemySprite.colorIndex = 1;
            enemySprite.facing = 1;
            hostX = enemySprite.x + 50;
            // The + 1 keeps the divisor above zero when pathNodes[3] * pathNodes[2] is 0 or 1.
            aimX = -(playerSprite.x - hostX << 8) / (pathNodes[3] * pathNodes[2] * 3 / 4 + 1);
            direction = 1;
            playerSprite.drawMode = 2;
            enemySprite.drawMode = 9;
            enemySprite.setAnimation(51);
            enemySprite.update();
            enemySprite.drawMode = 9;
            animStart = 0;
            // Same rule for pathNodes[2]: it must be at least 2.
            animEnd = (pathNodes[2] >> 1) + nextRandomBits(8) % (pathNodes[2] >> 1);
            arrowSprite.visible = false;
        }
        arrowSprite.y = playerSprite.y - 100;
        canAttack = false;
        if (cameraY > cameraMaxY)
        {
            cameraY = cameraMaxY - 1;
        }
    }

    private void loadLevel2()
    {
        arrowSprite.x = 0;
        arrowSprite.y = 0;
        arrowSprite.visible = false;
        distanceTraveled = 0;
        levelRunning = true;
        playerSprite.facing = 1;
        playerSprite.setAnimation(27);
        playerSprite.update();
        if (lineBuf == null)
        {
            lineBuf = new byte[128];
        }
        for (int idx = 0; idx < lineBuf.length; idx++)
        {
            lineBuf[idx] = 0;
        }
        phase = 0;
        laneIndex = 0;
        stageScore = 0;
        LevelNode node = LevelNode.nodes[mapFlags];
        camStartX = node.x << 8;
        camStartY = node.y << 8;
        playerSprite.x = node.x;
        playerSprite.y = node.y;
        LevelNode targetNode = LevelNode.nodes[LevelNode.childIds[node.childStart]];
        setTargetPixel(targetNode.x, targetNode.y, true, 25);
        int spriteMode = 0;
        if (variant != 3 && variant != 5)
        {
            if (variant != 4 && variant != 6 && variant != 7 && variant != 8)
            {
            } else
            {

                hits = 0;
                // cellBuffer[0] is the entry count. The pass rewrites entries 1..count in place, so
                // running it a second time acts on already-shifted values. The short sum wraps
                // above 32767.
                short acc = 0;
                short delta = cellBuffer[1];
                for (int idx = 1; idx < cellBuffer[0]; idx++)
                {
                    // idx + 100 only selects idx 3, 6 and 7. At those indices the step just taken
                    // is dropped, so the node collapses onto its predecessor. Example: cellBuffer =
                    // {4, 10, 20, 35, 50} becomes {4, 10, 20, 20, 35}.
                    switch (idx + 100)
                    {
                        case 103:
                        case 106:
                        case 107:
                            delta = 0;
                            break;
                    }
                    acc += delta;
                    // Delta is read from the original values at idx and idx + 1 before
                    // cellBuffer[idx] is overwritten. Writing first would turn every later step
                    // into a difference of already-summed values.
                    delta = (short)(cellBuffer[idx + 1] - cellBuffer[idx]);
                    cellBuffer[idx] = acc;
                }

                if (variant == 7 || variant == 8)
                {
                    delta = 22;
                }
                // The last entry is the running sum plus the final original gap, or plus a fixed
                // gap of 22 for variants 7 and 8.
                cellBuffer[cellBuffer[0]] = (short)(acc + delta);
                spriteMode = 1;
            }
        } else
        {

            short acc = 0;
            short delta = cellBuffer[1];
            for (int idx = 1; idx < cellBuffer[0]; idx++)
            {
                // This is the same pass as the one above, but it also drops the steps at idx 1 and
                // 4. Dropping idx 1 makes the first entry 0.
                switch (idx + 100)
                {
                    case 101:
                    case 103:
                    case 104:
                    case 106:
                    case 107:
                        delta = 0;
                        break;
                }
                acc += delta;
                delta = (short)(cellBuffer[idx + 1] - cellBuffer[idx]);
                cellBuffer[idx] = acc;
            }

            cellBuffer[cellBuffer[0]] = (short)(acc + delta);
            spriteMode = 2;
        }
        if (variant == 1)
        {

            if (pathNodes == null)
            {
                pathNodes = new int[64];
            }
            itemCount = 0;
            hits = 1;
            targetHits = 1;
            pathNodes[itemCount] = mapFlags;
            // walk a random chain of child nodes until a node without children
            int idx = 0;
            // The loop ends at the first node with no children. pathNodes has 64 slots, so the
            // chain must end within 63 steps and the child links must not lead back to an earlier
            // node.
            while (idx > -1)
            {
                short childStart = LevelNode.nodes[pathNodes[itemCount]].childStart;
                byte childCount = LevelNode.nodes[pathNodes[itemCount]].linkCount;
                if (childCount < 1)
                {
                    idx = -1;
                } else
                {
                    idx = nextRandomBits(4) % childCount;
                    pathNodes[++itemCount] = LevelNode.childIds[childStart + idx];
                }
            }

            // After this, itemCount is the number of nodes stored, the start node included.
            itemCount++;
            prevNode = targetNode;
            if (enemySprite != null)
            {
                enemySprite.colorIndex = -1;
                enemySprite.facing = 3;
                enemySprite.setAnimation(2);
                enemySprite.update();
                enemySprite.drawMode = 1;
                // The enemy starts at the first child picked, so the start node needs at least one
                // child, as the target lookup above also requires.
                enemySprite.x = LevelNode.nodes[pathNodes[1]].x;
                pathEndX = enemySprite.x << 8;
                enemySprite.y = LevelNode.nodes[pathNodes[1]].y;
                pathEndY = enemySprite.y << 8;
            }
        } else
        {
            prevNode = targetNode;
            if (enemySprite != null)
            {
                enemySprite.facing = 1;
                enemySprite.setAnimation(27);
                enemySprite.update();
                enemySprite.x = levelData[GameCanvas.counter << 1] + 0;
                pathEndX = enemySprite.x << 8;
                // Subtracting -23 places the enemy 23 px below the entry point.
                enemySprite.y = levelData[(GameCanvas.counter << 1) + 1] - -23;
                pathEndY = enemySprite.y << 8;
                stepCounter = 0;
                stepLimit = 0;
            }
        }
        playerSprite.drawMode = 6;
        direction = 1;
        animStart = 0;
        bgSprite.colorIndex = spriteMode;
        bgSprite.x = 0;
        bgSprite.y = 0;
        cameraX = playerSprite.x;
        cameraY = playerSprite.y;

    }

    private void buildTrack()
    {
        levelRunning = false;
        // hostX is where the track stops: the map width less one screen.
        hostX = tileMap.pixelWidth - screenWidth;
        distanceTraveled = 0;
        playerSprite.facing = 1;
        playerSprite.setAnimation(17);
        playerSprite.update();
        bestScore = 5;
        if (lineBuf == null)
        {
            lineBuf = new byte[128];
        }
        for (int idx = 0; idx < lineBuf.length; idx++)
        {
            lineBuf[idx] = 0;
        }
        phase = 0;
        lineBuf[0] = 0;
        lineBuf[1] = 0;
        baseProgress = levelIndex2;
        if (enemySprite != null)
        {
            enemySprite.x = levelData[GameCanvas.counter << 1] - 5;
            pathEndX = enemySprite.x << 8;
            enemySprite.y = levelData[(GameCanvas.counter << 1) + 1] - 30;
            pathEndY = 0;
            enemySprite.drawMode = 2;
            if (characterType == 4)
            {
                enemySprite.colorIndex = -1;
                enemySprite.facing = 1;
                enemySprite.setAnimation(7);
                enemySprite.x = levelData[GameCanvas.counter << 1] + 130;
                pathEndX = enemySprite.x << 8;
                playerSprite.y += 5;
            } else
            if (variant == 2)
            {
                enemySprite.setAnimation(4);
                enemySprite.y = levelData[(GameCanvas.counter << 1) + 1] - 100;
                enemySprite.x = -999;
                enemySprite.visible = true;
            } else
            {
                enemySprite.facing = 1;
                enemySprite.setAnimation(17);
                playerSprite.y += 5;
            }
            enemySprite.update();
        }
        if (pathNodes == null)
        {
            pathNodes = new int[64];
        }
        itemCount = 0;
        int x = 216;
        int idx = 0;
        // pathNodes has 64 slots, so mapData and hostX must yield at most 63 items for the
        // closing entry to fit.
        while (x < hostX && idx < mapData.length)
        {
            byte tile = mapData[idx++];
            if (tile < 0)
            {
                // A negative tile is an empty 54 px gap.
                x += 54;
            } else
            if (tile < mapSize)
            {
                x += 90;
                // packs the x position, type flags and tile id into one entry
                int tmpA = (x - 45) & 0x3fff, tmpB = tmpA | 0x58000, tmpC = tmpB | 0x100000;
                // The tile id goes in bits 21 to 25, above the 14-bit x field. Example: tile 3 at
                // x = 306 gives 261 | 0x58000 | 0x100000 | 0x600000 = 0x758105.
                int packed = tmpC | (tile & 0x1f) << 21;
                if (variant == 2)
                {
                    // Variant 2 adds a random bit 26 to each such entry.
                    packed |= (nextRandomBits(4) & 1) << 26;
                }
                pathNodes[itemCount++] = packed;
                x += 54;
            } else
            {
                x += 99;
                // Tiles at or above mapSize take a 99 px slot, centred 49 px back. They use
                // the 0x60000 flags and lack the 0x100000 bit.
                int tmpA = (x - 49) & 0x3fff, tmpB = tmpA | 0x60000, tmpC = tmpB | (tile & 0x1f) << 21;
                pathNodes[itemCount++] = tmpC;
                x += 54;
            }
        }

        x += 1024;
        // The closing entry holds only the x field, 1024 px past the last item. Like the others, x
        // is masked to 14 bits, so positions from 16384 wrap.
        pathNodes[itemCount++] = x & 0x3fff;
        hits = 0;
        targetHits = 0;
        bullets.visible = false;
        if (variant == 2)
        {
            cameraY -= screenHeight / 3;
        } else
        {
            cameraY -= 15;
        }

    }

    public final void setActive(boolean flag)
    {
        dirty2 = true;
        ((GameCanvas) canvas).setRunning(flag);
    }

    public final void clearInput()
    {
        menuItems = null;
        clearRequested = true;
        disabled = true;
        for (int idx = 3; idx >= 0; idx--)
        {
            short slot;
            // Negative slots are empty, and slots run from 3 down to 0. A slot is freed only when
            // its script returns true.
            if ((slot = activeSlots[idx]) >= 0 && runScript(slot))
            {
                activeSlots[idx] = -1;
            }
        }
    }

    public final void resume()
    {
        // Held keys are cleared so a key held across a pause does not stay pressed.
        keyState = 0;
        stageStep = 0;
        paused = false;
    }

    public final void suspend()
    {
        keyState = 0;
        stageStep = 0;
        paused = true;
    }

    public final void pressKey(int key)
    {
        keyCode = key;
        stageStep = 0;
        // Input is ignored while paused, or while locked with no menu open. A menu still takes
        // keys when locked, and keyCode is updated either way.
        if (paused || (suspended != false && menuItems == null))
        {
            return;
        }
        // Keys accumulate as bits, and a release clears only that key's bits.
        keyState |= mapKey(key);
    }

    public final void releaseKey(int key)
    {
        keyCode = 0;
        if (paused || (suspended != false && menuItems == null))
        {
            return;
        }
        int mapped = mapKey(key);
        keyState &= ~mapped;
    }

    public static final void drawPanel(int x, int y, int w, int h, boolean flag)
    {
        int panelH = h + 2;
        int panelW = w;
        int left = x;
        int top = y;
        Graphics g = GMIDlet.graphics;
        // pad is half the width of image 5, the 2x2 sheet of corners, so one corner's width. The
        // two overlapping fills form a cross and leave the corner squares for the corner images.
        int pad = GMIDlet.imageWidth(5) / 2;
        g.setColor(0xffffff);
        g.fillRect(left + pad, top, panelW - (pad << 1), panelH);
        g.fillRect(left, top + pad, panelW, panelH - (pad << 1));
        int right = left + panelW - 1 - pad;
        g.setColor(0);
        g.drawLine(left, top + pad, left, top + panelH - pad);
        g.drawLine(left + panelW - 1, top + pad, left + panelW - 1, top + panelH - pad);
        g.drawLine(left + pad, top, right, top);
        g.drawLine(left + pad, top + panelH - 1, right, top + panelH - 1);
        g.setColor(11391999);
        g.fillRect(left + 1, top + pad, 3, panelH - 2 * pad);
        g.fillRect(left + panelW - 4, top + pad, 3, panelH - 2 * pad);
        int innerW = right - (left + pad - 1);
        g.fillRect(left + pad, top + 1, innerW, 3);
        g.fillRect(left + pad, top + panelH - 4, innerW, 3);
        Image image;
        GMIDlet.drawImageTransformed(image = GMIDlet.images[5], left, top, 2, 2, 0, 0);
        GMIDlet.drawImageTransformed(image, left, top + panelH - pad, 2, 2, 0, 1);
        GMIDlet.drawImageTransformed(image, left + panelW - pad, top, 2, 2, 1, 0);
        GMIDlet.drawImageTransformed(image, left + panelW - pad, top + panelH - pad, 2, 2, 1, 1);
        if (flag)
        {
            GMIDlet.drawImage(19, innerW >> 2, top + panelH - 4, 20);
        }
    }

    private final void drawMenu(int x, int y, boolean flag)
    {
        // This clears any translation so the panel uses absolute screen coordinates.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        int count;
        // At most 4 rows are shown, starting at firstVisibleItem. Nothing is drawn when no items
        // remain.
        if ((count = Math.min(menuItems.length - this.firstVisibleItem, 4)) == 0)
        {
            return;
        }
        // The height is worked out once and cached, with -1 meaning unset. A new list keeps the
        // old height until hoverIndex is set back to -1.
        if (hoverIndex < 0)
        {
            hoverIndex = (fontSize + 2) * count + 4;
        }
        int offset = 0;
        int top = 2 + (x + 2);
        GMIDlet.imageWidth(5);
        int pad = 0;
        int textY = top + y;
        int panelH = hoverIndex + y + 16;
        if (flag)
        {
            // Parameter x is the panel's top. With flag set, the panel and text move up by the
            // panel's own height.
            x -= panelH;
            textY -= panelH;
        }
        drawPanel(0, x, screenWidth - 0, panelH, activeEffect >= 0);
        currentSelection = prevFontId;
        for (int row = this.firstVisibleItem; row < this.firstVisibleItem + count; row++)
        {
            Painter.drawText(currentSelection, menuItems[row], 8, textY, 20);
            // Each row starts from the Painter.nextX value left by the row before.
            currentSelection = Painter.nextX;
            textY += fontSize + 2;
        }

        int arrowY = x + hoverIndex - 1;
        if (menuItems.length > 4)
        {
            // layer is 0 for the up arrow while rows are scrolled past and for the down arrow
            // while rows remain below; otherwise it is 1.
            targetSprite.layer = this.firstVisibleItem > 0 ? 0 : 1;
            targetSprite.frameIndex = 1;
            targetSprite.draw(screenWidth >> 1, arrowY + y);
            targetSprite.layer = this.firstVisibleItem < menuItems.length - 4 ? 0 : 1;
            targetSprite.frameIndex = 0;
            targetSprite.draw(screenWidth >> 1, arrowY + y);
        }
        // A third marker is drawn at the right edge, only for cameraLock above 5 and only while
        // forceSlots is false.
        if (!forceSlots && cameraLock > 5)
        {
            targetSprite.layer = 0;
            targetSprite.frameIndex = 2;
            targetSprite.draw(screenWidth - 0 - 5, arrowY + y);
        }
    }

    private void drawHud()
    {
        drawBackground();
        Image image = GMIDlet.images[25];
        int seconds;
        // distanceTraveled * 70 >> 10 turns ticks into seconds at 70/1024 s per tick. Example:
        // distanceTraveled 1024 gives 70 s, drawn as minutes 1 and seconds 10. Negative results
        // clamp to 0.
        if ((seconds = distanceTraveled * 70 >> 10) < 0)
        {
            seconds = 0;
        }
        GMIDlet.drawNumber(image, seconds / 60, 2, 43, 8, 0, 11, true);
        GMIDlet.drawImageTransformed(image, 43, 8, 11, 1, 10, 0);
        GMIDlet.drawNumber(image, seconds % 60, 2, 73, 8, 0, 11, true);
        GMIDlet.drawNumber(image, levelIndex2, 6, screenWidth - 2, 8, 0, 11, true);
        Image image1 = GMIDlet.images[13];
        graphics.drawImage(image1, 2, 1, 20);
        graphics.setColor(0xffffff);
    }

    private void drawBackground()
    {
        graphics.setClip(0, 0, 512, 512);
        graphics.setColor(35270);
        graphics.fillRect(0, 0, screenWidth, 5);
        int band = 0;
        graphics.setColor(4179455);
        graphics.fillRect(0, 5, screenWidth, 9);

        graphics.setColor(35270);
        graphics.fillRect(0, 14, screenWidth, 15);

        graphics.setColor(1855098);
        graphics.fillRect(0, 29, screenWidth, 4);

        // The bottom bands stack 4 + 3 + 8 + 7 = 22 px, the amount taken off the height, so they
        // end at the bottom edge. The top bands cover 5 + 9 + 15 + 4 = 33 px.
        int y = ((Displayable) canvas).getHeight() - 22;
        graphics.setColor(1855098);
        graphics.fillRect(0, y, screenWidth, 4);
        y += 4;
        graphics.setColor(35270);
        graphics.fillRect(0, y, screenWidth, 3);
        y += 3;
        graphics.setColor(4179455);
        graphics.fillRect(0, y, screenWidth, 8);
        y += 8;
        graphics.setColor(35270);
        graphics.fillRect(0, y, screenWidth, 7);

        GMIDlet.drawIcon(22, 2, ((Displayable) canvas).getHeight() - 16, 0, 0, 15, 16, 0);
        if (menuItems != null && cameraLock < 6)
        {
            // The right-hand icon shows only while a menu is open and cameraLock is below 6.
            GMIDlet.drawIcon(22, screenWidth - 2 - 21, ((Displayable) canvas).getHeight() - 16, 15, 0, 21, 16, 0);
        }
    }

    public static final void drawProgressBar(int x, int y, int colorIdx, int width, int filled, int shadow, int icon, int size)
    {
        if (icon >= 0)
        {
            GMIDlet.drawFrame(7, x, y, 1, 6, 0, icon);
            x += 24;
            // The bar sits 24 px right of the icon and drops by an amount that depends on the icon
            // size.
            switch (size)
            {
                case 16:
                    y += 3;
                    break;

                case 32:
                    y += 13;
                    break;

                default:
                    y += 8;
                    break;
            }
        }
        graphics.setColor(0);
        graphics.fillRect(x - 1, y - 1, width + 2, 6);
        // Each of the four rows takes the next colorsTop entry, so colorsTop needs colorIdx + 4
        // entries when filled > 1.
        for (int row = 0; row < 4; row++)
        {
            if (filled > 1)
            {
                graphics.setColor(colorsTop[colorIdx++]);
                graphics.drawLine(x, y, x + filled - 1, y);
            }
            if (filled < width)
            {
                graphics.setColor(colorsBottom[row]);
                graphics.drawLine(x + filled, y, x + width - 1, y);
            }
            y++;
        }
        // The shadow shows on 2 of every 4 frames. After a filled loop colorIdx has moved on by 4,
        // so colorIdx - 3 is the second row's colour.
        if (shadow > 0 && (frameCounter & 3) < 2)
        {
            graphics.setColor(colorsTop[colorIdx - 3]);
            graphics.fillRect(x + filled - shadow, y - 4, shadow, 4);
        }

    }
}
