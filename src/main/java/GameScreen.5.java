public final class GameScreen {

    // -------------------------------------------------------------------------
    // directionOf
    // Returns the 8-direction facing index from a (dx,dy) offset.
    // Layout: 0=N, 1=NE, 2=E, 3=SE, 4=S, 5=SW, 6=W, 7=NW (or -1 for stationary).
    // -------------------------------------------------------------------------
    public static final int directionOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return -1;
        }
        // A component smaller than half the other is dropped. So (10, 3) gives E, while (4, -3)
        // stays NE. Negative dy is N, so y grows downwards.
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if (absX < (absY >> 1)) {
            dx = 0;                          // mostly vertical -> snap to pure N/S
        }
        if (absY < (absX >> 1)) {           // mostly horizontal -> snap to pure E/W
            dy = 0;
        }
        if (dx == 0) {
            return (dy < 0) ? 0 : 4;         // N : S
        }
        if (dx > 0) {
            if (dy < 0) {
                return 1;                    // NE
            }
            return (dy == 0) ? 2 : 3;       // E : SE
        }
        if (dy > 0) {
            return 5;                        // SW
        }
        return (dy == 0) ? 6 : 7;           // W : NW
    }

    // -------------------------------------------------------------------------
    // faceSprite
    // Converts a movement vector + baseDir into the animation frame and flip
    // mode, then applies it to sprite if it changed.
    // Directions 0-4 use baseDir + dir with flip mode 1; directions 5-7 reuse
    // the frames of 3-1 with flip mode 3.
    // -------------------------------------------------------------------------
    private void faceSprite(MenuItem sprite, int dx, int dy, int baseDir) {
        int unused = 0;
        int dir = directionOf(dx, dy);
        int frameStep = 1;
        int frame;
        if (dir == -1) {
            frame = baseDir;
        } else if (dir < 5) {
            frame = baseDir + dir;
        } else {
            frame = baseDir + (8 - dir);
            frameStep = 3;
        }
        // The animation is set only when the frame or flip changes, so calling this every step
        // does not restart it.
        if (sprite.facing != frameStep || sprite.animation != frame) {
            sprite.facing = frameStep;
            sprite.setAnimation(frame);
            sprite.update();
        }
    }

    // -------------------------------------------------------------------------
    // startAnimation
    // Pick idle/alt animation frames and set the step multiplier and timing.
    // -------------------------------------------------------------------------
    private void startAnimation(MenuItem sprite) {
        // Determine whether to use the "alert" (alternate) animation set
        boolean alerted = this.canJump;
        int seq;
        int anim;
        // Indices from 10 up always take the fixed path. Setting the local alerted does not change
        // the field.
        if ((seq = sprite.animation) >= 10) {
            if (seq >= 40) {
                anim = 7;
            } else {
                int slot;
                // seq % 5 keeps the facing slot; e.g. 13 gives slot 3, then frame 8 or 28
                // depending on defaultLayoutIndex.
                anim = (slot = seq % 5)
                        + (defaultLayoutIndex > 0 ? 5 : 25);
            }
            alerted = true;
        } else {
            int slot;
            anim = (slot = seq % 5)
                    + (alerted ? 5 : 0);
        }
        // direction multiplies every movement step. The fixed path leaves it at 1 and animEnd at 10.
        direction = 1;
        animStart = 0;
        animEnd = 10;
        if (alerted) {
            sprite.setAnimation(anim);
            sprite.update();
            return;
        }
        // Not alerted: pick a random animation block
        int rnd;
        int sheet;
        // Bit 0x100 of the random value chooses between a random sheet and the default sheet at
        // index defaultLayoutIndex.
        if (((rnd = nextRandomBits(31)) & 0x100) != 0) {
            if (anim == 2 && defaultLayoutIndex > 0) {
                // Slot 2 with defaultLayoutIndex > 0 picks from sheets [0, defaultLayoutIndex) and
                // uses their first frame. Otherwise sheets [defaultLayoutIndex, layoutIds.length)
                // are used, which needs layoutIds.length > defaultLayoutIndex or the modulo divides
                // by zero.
                sheet = rnd % defaultLayoutIndex;
                anim = 0;
            } else {
                sheet = rnd % (layoutIds.length - defaultLayoutIndex) + defaultLayoutIndex;
            }
        } else {
            sheet = defaultLayoutIndex;
        }
        // The sheet's flag becomes the step multiplier; a 0 holds the sprite still for the whole
        // animation.
        direction = layoutFlags[sheet];
        sprite.setAnimation(layoutIds[sheet] + anim);
        sprite.update();
        // The duration in frames is 22 plus 0-6. For a non-negative rnd, e.g. rnd >> 8 = 45 gives
        // 22 + 3 = 25.
        animEnd = 22 + (rnd >> 8) % 7;
    }

    // -------------------------------------------------------------------------
    // releaseSprite / releaseSprites — free sprite resources; always return null
    // so the caller can clear its reference.
    // -------------------------------------------------------------------------
    private MenuItem releaseSprite(MenuItem sprite) {
        if (sprite != null) {
            MenuItem.unload(sprite.id);
        }
        return null;
    }

    /**
     * The array slots are not cleared; the caller drops the whole array through the null return.
     */
    private MenuItem[] releaseSprites(MenuItem[] sprites) {
        if (sprites == null) {
            return null;
        }
        for (int idx = sprites.length - 1; idx >= 0; idx--) {
            if (sprites[idx] != null) {
                MenuItem.unload(sprites[idx].id);
            }
        }
        return null;
    }

    public final void shutdown() {
        // Sprites are released one by one before MenuItem.releaseAll, and the instance is cleared
        // last.
        freeAllSprites();
        TileMap.tileSheet = null;
        GMIDlet.images[4] = null;
        lastBgId = -1;
        MenuItem.releaseAll();
        instance = null;
    }

    private void freeAllSprites() {
        playerSprite = releaseSprite(playerSprite);
        enemySprite = releaseSprite(enemySprite);
        cursorSprite = releaseSprite(cursorSprite);
        markerSprite = releaseSprite(markerSprite);
        viewSprite = releaseSprite(viewSprite);
        targetSprite = releaseSprite(targetSprite);
        arrowSprite = releaseSprite(arrowSprite);
        lastSprite = releaseSprite(lastSprite);
        bgSprite = releaseSprite(bgSprite);
        heldSprite = releaseSprite(heldSprite);
        actors = releaseSprites(actors);
        actorSprites = releaseSprites(actorSprites);
        decorSprites = releaseSprites(decorSprites);
        pathSprites = releaseSprites(pathSprites);
        trailSprites = releaseSprites(trailSprites);
        bullets = releaseSprite(bullets);
    }

    // -------------------------------------------------------------------------
    // triggerCells — check if sprite has stepped into a new cell that triggers
    // a script. Only runs once per cell crossing.
    // onlyMarked=true restricts the check to cells flagged with 0x40.
    // -------------------------------------------------------------------------
    private void triggerCells(MenuItem sprite, int x, int y,
            boolean onlyMarked) {
        // Cells are 20 pixels square. The x and y arguments are 8.8 fixed point, so they are
        // shifted down before dividing; the sprite's own x and y are already in pixels.
        int spriteCellX = sprite.x / 20;
        int spriteCellY = sprite.y / 20;
        int tileX = (x >> 8) / 20;
        int tileY = (y >> 8) / 20;
        if (spriteCellX == targetX && spriteCellY == targetY) {
            return;
        }
        // The cell is recorded before the scan. A trigger that is skipped or deferred here is not
        // checked again until the sprite leaves this cell and comes back.
        targetX = spriteCellX;
        targetY = spriteCellY;
        int length = collisionTable.length;
        int idx = 0;
        int empty0 = (stats[0] < 1) ? 1 : 0;
        int empty1 = (stats[1] < 1) ? 1 : 0;
        int empty3 = (stats[3] < 1) ? 1 : 0;
        while (idx < length) {
            int entry;
            // collisionTable holds two ints per trigger. An entry of -1 marks an empty pair, so
            // its second int is skipped too; this keeps the index on pair boundaries.
            if ((entry = collisionTable[idx++]) == -1) {
                idx++;
                continue;
            }
            // First int: left in bits 0-11, top in bits 12-23, script in bits 24-31. Second int:
            // height in bits 0-5, width in bits 6-11, flags from bit 15 up. Example: left 2, top
            // 3, width 4, height 2 covers cells x 2-5, y 3-4.
            int second = collisionTable[idx++];
            int left = entry & 0xFFF;
            int top = (entry & 0xFFF000) >> 12;
            int scriptIndex = (entry >> 24) & 0xFF;
            int height = second & 0x3F;
            int width = (second & 0xFC0) >> 6;
            int flags;
            // Flag 0x20 (bit 20 of the second int) must be set or the entry is ignored. Flag 0x40
            // (bit 21) marks the entries kept when onlyMarked is true.
            if (((flags = second >> 15) & 0x20) == 0) {
                continue;
            }
            if (onlyMarked && (flags & 0x40) == 0) {
                continue;
            }
            // Flag 1 also needs a jump in progress and the cell of (x, y) inside the rectangle.
            // This test includes the right and bottom edges, unlike the sprite-cell test below.
            if ((flags & 1) != 0 && (!inJump || tileX < left
                    || tileX > left + width || tileY < top || tileY > top + height)) {
                continue;
            }
            // While any of stats 0, 1 or 3 is below 1, only entries with flag 2, 4, 8 or 0x10 may
            // fire.
            if ((flags & 2) == 0 && (empty0 != 0 || empty1 != 0 || empty3 != 0)) {
                if ((flags & 4) == 0 && (flags & 8) == 0 && (flags & 0x10) == 0) {
                    continue;
                }
            }
            if (scriptIndex < 0 || spriteCellX < left || spriteCellY < top
                    || spriteCellX >= left + width || spriteCellY >= top + height) {
                continue;
            }
            if ((flags & 4) != 0) {
                // A flag-4 trigger waits for canAttack. Returning here ends the whole scan, so later
                // entries are not checked on this crossing either.
                if (!canAttack) {
                    return;
                }
                actionMode = 15;
            }
            // Clearing inJump stops later flag-1 entries in the same pass from matching. The loop
            // goes on, so one crossing can start several scripts.
            inJump = false;
            startScript(scriptIndex, (short) left, (short) top);
        }
    }

    // -------------------------------------------------------------------------
    // handleScrollInput — pages through the text lines four at a time and
    // closes the panel when asked to.
    // -------------------------------------------------------------------------
    private void handleScrollInput() {
        if (menuItems != null) {
            if (activeEffect > -1 && activeEffect < decorSprites.length) {
                decorSprites[activeEffect].update();
            }
            // While forceSlots is set all input is discarded, so the panel cannot close from here.
            if (forceSlots) {
                keyState = 0;
            } else {
                int exit = 0;
                if (keyState != 0) {
                    int prevFirst = this.firstVisibleItem;
                    // Only the first matching bit acts: 0x20 goes back, 0x40 goes forward, 0x80
                    // goes forward or closes on the last page, and 0x100 closes and sets
                    // clearRequested.
                    if ((keyState & 0x20) != 0) {
                        // back by one page of four
                        if ((this.firstVisibleItem -= 4) < 0) {
                            this.firstVisibleItem = 0;
                        }
                    } else if ((keyState & 0x40) != 0) {
                        // forward by one page
                        if (this.firstVisibleItem + 4 < menuItems.length) {
                            this.firstVisibleItem += 4;
                        }
                    } else if ((keyState & 0x80) != 0) {
                        if (this.firstVisibleItem + 4 < menuItems.length) {
                            this.firstVisibleItem += 4;
                        } else {
                            exit = 1;
                        }
                    } else if ((keyState & 0x100) != 0) {
                        exit = 1;          // close panel
                        clearRequested = true;
                    }
                    // Any key clears the hover and is consumed, even one with none of these bits.
                    hoverIndex = -1;
                    keyState = 0;
                    if (prevFirst != this.firstVisibleItem
                            && prevFontId != currentSelection) {
                        prevFontId = currentSelection;
                    }
                }
                if (exit != 0) {
                    menuItems = null;
                    this.firstVisibleItem = 0;
                    hoverIndex = -1;
                    activeEffect = -1;
                    // Base animations return only when the camera is free and the game is not
                    // over.
                    if (cameraLock == 0 && !trailActive) {
                        playerSprite.setAnimation(playerSprite.baseAnimation);
                        playerSprite.update();
                        cursorSprite.setAnimation(cursorSprite.baseAnimation);
                        cursorSprite.update();
                    }
                    if (DogCareScreen.lastCommand >= 0) {
                        advanceLevel();
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // setTargetPixel
    // Sets the player's move target (fixed-point, << 8), computes the per-step
    // movement vector and turns the player sprite towards it.
    // -------------------------------------------------------------------------
    private void setTargetPixel(int x, int y,
            boolean initCurrent, int speed) {
        scrollSpeedX = x << 8;
        scrollSpeedY = y << 8;
        // velocityX/velocityY hold the final destination. Waypoints pass false so they survive
        // while the player walks the node chain.
        if (initCurrent) {
            velocityX = scrollSpeedX;
            velocityY = scrollSpeedY;
        }
        aimX = scrollSpeedX - camStartX;
        aimY = scrollSpeedY - camStartY;
        int dx = aimX >> 8;
        int dy = aimY >> 8;
        int dist;
        // dist is a step count: pixel distance divided by pixels per step (speedScale >> 8, which
        // must be at least 1). Example: 60 right and 80 down is 100 px; speedScale 0x500 gives 20
        // steps, so aimX = 15360 / 20 = 768, i.e. 3 px per step.
        if ((dist = integerSqrt(dx * dx + dy * dy)
                / (speedScale >> 8)) == 0) {
            // A target less than one step away gives a zero vector; callers test for aimX and aimY
            // both 0.
            aimY = 0;
            aimX = 0;
        } else {
            aimX /= dist;
            aimY /= dist;
        }
        // The speed argument only reaches faceSprite as its base frame.
        faceSprite(playerSprite, aimX, aimY, speed);
        direction = 1;
    }

    // -------------------------------------------------------------------------
    // setPathTarget
    // Sets the follower's move target (fixed-point, << 8), computes the
    // per-step movement vector and turns enemySprite towards it.
    //   x, y           - target coords
    //   initCurrent    - if true, also sets the final destination
    // Returns the number of steps the move takes.
    // -------------------------------------------------------------------------
    private int setPathTarget(int x, int y, boolean initCurrent, int speed) {
        pathStartX = x << 8;
        pathStartY = y << 8;
        if (initCurrent) {
            jumpOffsetX = pathStartX;
            jumpOffsetY = pathStartY;
        }
        // pathEndX and pathEndY hold the follower's current fixed-point position; jumpOffsetX
        // and jumpOffsetY hold its final destination.
        stepX = pathStartX - pathEndX;
        stepY = pathStartY - pathEndY;
        int dx = stepX >> 8;
        int dy = stepY >> 8;
        int dist;
        if ((dist = integerSqrt(dx * dx + dy * dy)
                / (speedScale >> 8)) == 0) {
            // A zero-step move puts the follower straight onto the target and returns 0.
            stepY = 0;
            stepX = 0;
            pathEndX = pathStartX;
            pathEndY = pathStartY;
        } else {
            // Slower for variants 2, 5, 6 and 8
            if (variant == 2 || variant == 5
                    || variant == 6 || variant == 8) {
                dist += 3;
            }
            // Faster for variant 1, but at least two steps
            if (variant == 1) {
                dist -= 4;
                if (dist < 2) {
                    dist = 2;
                }
            }
            stepX /= dist;
            stepY /= dist;
        }
        // This faces enemySprite, so callers must point it at the sprite being moved for the
        // duration of the call.
        faceSprite(enemySprite, stepX, stepY, speed);
        dirFlag = 1;
        return dist;
    }

    // -------------------------------------------------------------------------
    // markIdle
    // Reset sprite to standing idle frame (animation % 5).
    // -------------------------------------------------------------------------
    private void markIdle(MenuItem sprite) {
        // Only a non-idle sprite is changed, so repeated calls keep the current idle frame; e.g.
        // animation 13 becomes 3.
        if (sprite.drawMode != 1) {
            sprite.setAnimation(sprite.animation % 5);
            sprite.drawMode = 1;
        }
    }

    // -------------------------------------------------------------------------
    // updateHeroMove — advance the follower by its movement vector.
    // Within 400 of the current target it snaps there and takes the next path
    // node. In state 2 it checks for walls ahead; when idle and checkIdle is
    // set, it periodically walks back into the visible area.
    // -------------------------------------------------------------------------
    private void updateHeroMove(boolean checkIdle) {
        // Odd states do not pick the next node on arrival.
        int idleFlag = (cursorSprite.drawMode & 1) != 0 ? 1 : 0;
        pathEndX += stepX * dirFlag;
        pathEndY += stepY * dirFlag;
        // 400 is about 1.56 px in 8.8 fixed point. Inside that window the position is snapped
        // exactly onto the target, which is what lets the equality test below succeed.
        if (pathEndX > pathStartX - 400
                && pathEndX < pathStartX + 400
                && pathEndY > pathStartY - 400
                && pathEndY < pathStartY + 400) {
            stepX >>= 3;
            stepY >>= 3;
            pathEndX = pathStartX;
            pathEndY = pathStartY;
            if (idleFlag == 0) {
                animStart = 0;
                if (pathEndX == jumpOffsetX
                        && pathEndY == jumpOffsetY) {
                    markIdle(cursorSprite);
                    extraNode = null;
                } else if (extraNode != null) {
                    int targetX = jumpOffsetX >> 8;
                    int targetY = jumpOffsetY >> 8;
                    LevelNode next;
                    if ((next = extraNode.nextToward(targetX,
                            targetY)) == null) {
                        // setPathTarget turns enemySprite, so it stands in for cursorSprite during
                        // the call and is cleared again afterwards.
                        enemySprite = cursorSprite;
                        setPathTarget(targetX, targetY, true, 5);
                        enemySprite = null;
                        cursorSprite.drawMode = 2;
                    } else {
                        enemySprite = cursorSprite;
                        setPathTarget(next.x, next.y,
                                false, 5);
                        enemySprite = null;
                        extraNode = next;
                        cursorSprite.drawMode = 6;
                    }
                }
            }
        }
        cursorSprite.x = pathEndX >> 8;
        cursorSprite.y = pathEndY >> 8;
        if (cursorSprite.drawMode == 2) {
            // The vector is per step in 8.8 fixed point. Shifting by 6 instead of 8 probes four
            // steps ahead; e.g. 768 (3 px per step) looks 12 px ahead.
            int probeX = stepX >> 6;
            int probeY = stepY >> 6;
            int nextX = cursorSprite.x + probeX;
            int nextY = cursorSprite.y + probeY;
            int tileFlags;
            if (((tileFlags = tileMap.getCollision(nextX, nextY))
                    & 1) != 0) {
                int tx = jumpOffsetX >> 8;
                int ty = jumpOffsetY >> 8;
                // If the target is further away than the probe, the follower routes around the
                // wall. Otherwise the target lies at or beyond the wall, and the follower stops
                // where it is.
                if (Math.abs(tx - cursorSprite.x)
                        + Math.abs(ty - cursorSprite.y) > Math.abs(probeX)
                        + Math.abs(probeY)) {
                    extraNode = LevelNode.routeAround(cursorSprite.x, cursorSprite.y,
                            tx, ty, nextX, nextY, extraNode);
                    if (extraNode != null) {
                        enemySprite = cursorSprite;
                        setPathTarget(extraNode.x, extraNode.y,
                                false, 5);
                        enemySprite = null;
                    }
                    cursorSprite.drawMode = 6;
                } else {
                    jumpOffsetX = cursorSprite.x << 8;
                    jumpOffsetY = cursorSprite.y << 8;
                    stepX = 0;
                    stepY = 0;
                    markIdle(cursorSprite);
                }
            }
            // A direct move never reaches the idle check below in the same frame.
            return;
        }
        if (checkIdle && cursorSprite.drawMode == 1) {
            animPos++;
            // The idle check runs once every 31 frames, or every frame while canJump is set.
            if (animPos > 30 || canJump) {
                animPos = 0;
                int minX = cameraX - halfWidth;
                // The visible area is the camera centre plus or minus half the screen, with the
                // top 12 px left out.
                int minY = cameraY - halfHeight + 12;
                int maxX = cameraX + halfWidth;
                int maxY = cameraY + halfHeight;
                int curX = cursorSprite.x;
                int curY = cursorSprite.y;
                if (curX < minX || curX > maxX
                        || curY < minY || curY > maxY) {
                    int goalX = viewSprite.x;
                    int goalY = viewSprite.y;
                    overlayNode.x = (short) goalX;
                    overlayNode.y = (short) goalY;
                    extraNode = LevelNode.findPathToArea(goalX, goalY,
                            minX, minY, maxX, maxY);
                    if (extraNode != null) {
                        enemySprite = cursorSprite;
                        setPathTarget(extraNode.x, extraNode.y,
                                true, 5);
                        enemySprite = null;
                        cursorSprite.drawMode = 2;
                    }
                    return;
                }
                // Inside the area the follower only turns toward the player, whose fixed-point
                // position is camStartX/camStartY.
                faceSprite(cursorSprite, camStartX - pathEndX,
                        camStartY - pathEndY, 0);
            }
        }
    }

    // -------------------------------------------------------------------------
    // stepMainPath
    // Checks the tile ahead of the player; on a wall it steps back and either
    // routes around it or stops.
    // -------------------------------------------------------------------------
    private void stepMainPath() {
        int probeX = aimX >> 6;
        int probeY = aimY >> 6;
        int nextX = playerSprite.x + probeX;
        int nextY = playerSprite.y + probeY;
        int tileFlags;
        if (((tileFlags = tileMap.getCollision(nextX, nextY))
                & 1) != 0) {
            int goalX = velocityX >> 8;
            int goalY = velocityY >> 8;
            int goalDist = Math.abs(goalX - playerSprite.x)
                    + Math.abs(goalY - playerSprite.y);
            int stepDist = Math.abs(probeX) + Math.abs(probeY);
            // This undoes the step just applied in updatePlayer, using the same direction, so the
            // player is not left inside the wall.
            camStartX -= aimX * direction;
            camStartY -= aimY * direction;
            if (goalDist > stepDist) {
                prevNode = LevelNode.routeAround(playerSprite.x, playerSprite.y,
                        goalX, goalY, nextX, nextY, prevNode);
                if (prevNode != null) {
                    setTargetPixel(prevNode.x,
                            prevNode.y, false, 5);
                }
                playerSprite.drawMode = 6;
                return;
            }
            velocityX = playerSprite.x << 8;
            velocityY = playerSprite.y << 8;
            aimX = 0;
            aimY = 0;
            markIdle(playerSprite);
        }
    }

    // -------------------------------------------------------------------------
    // updatePlayer
    // Advances the player sprite along its path, handles the item interaction
    // (state 9), idle wandering (states 1 and 3) and switching the active item
    // when a stat runs out.
    // -------------------------------------------------------------------------
    private void updatePlayer() {
        int handled = (playerSprite.drawMode & 1) != 0 ? 1 : 0;
        camStartX += aimX * direction;
        camStartY += aimY * direction;
        if (camStartX > scrollSpeedX - 400
                && camStartX < scrollSpeedX + 400
                && camStartY > scrollSpeedY - 400
                && camStartY < scrollSpeedY + 400) {
            // Reached the desired position
            aimX >>= 3;
            aimY >>= 3;
            camStartX = scrollSpeedX;
            camStartY = scrollSpeedY;
            finished = false;
            // Action-item interaction check
            if (actionMode > -1) {
                // The && keeps intersects from running without a target. State 9 plays animation
                // 51 for up to animEnd = 120 frames.
                if (((actionMode == 15 ? 1 : 0)
                        & (ballSprite != null ? 1 : 0)) != 0
                        && ballSprite.intersects(playerSprite)) {
                    ballSprite = null;
                    actionMode = 0;
                    playerSprite.drawMode = 9;
                    playerSprite.setAnimation(51);
                    markerSprite.visible = true;
                    markerSprite.x = (camStartX >> 8) + 20;
                    markerSprite.y = (camStartY >> 8) - 30;
                    markerSprite.setAnimation(0);
                    markerSprite.update();
                    idleCounter = 0;
                    animStart = 0;
                    animEnd = 120;
                }
                // actionMode 0 treats arrival as handled and drops the node chain, so no waypoint
                // follows.
                if (actionMode == 0) {
                    handled = 1;
                    prevNode = null;
                    nextNode = null;
                }
            }
            if (handled == 0) {
                animStart = 0;
                if (camStartX == velocityX
                        && camStartY == velocityY) {
                    markIdle(playerSprite);
                    prevNode = null;
                    nextNode = null;
                } else if (prevNode != null) {
                    int tx = velocityX >> 8;
                    int ty = velocityY >> 8;
                    LevelNode next;
                    if ((next = prevNode.nextToward(
                            tx, ty)) == null) {
                        setTargetPixel(tx, ty, true, 5);
                        playerSprite.drawMode = 2;
                        prevNode = null;
                    } else {
                        setTargetPixel(next.x,
                                next.y, false, 5);
                        prevNode = next;
                        playerSprite.drawMode = 6;
                    }
                }
            } else if (prevNode != null) {
                LevelNode next;
                // nextNode holds the node just left and is passed to nextInArea.
                if ((next = prevNode.nextInArea(cameraX - halfWidth,
                        cameraY - halfHeight, cameraX
                        + halfWidth, cameraY + halfHeight,
                        nextNode)) == null) {
                    LevelNode alt;
                    if ((alt = LevelNode.findPathToArea(viewSprite.x,
                            viewSprite.y, cameraX - halfWidth,
                            cameraY - halfHeight, cameraX
                            + halfWidth, cameraY + halfHeight)) != null) {
                        setTargetPixel(alt.x, alt.y, true, 5);
                    } else {
                        setTargetPixel(viewSprite.x,
                                viewSprite.y, true, 5);
                    }
                    finished = true;
                    playerSprite.drawMode = 2;
                } else {
                    nextNode = prevNode;
                    prevNode = next;
                    setTargetPixel(prevNode.x, prevNode.y, true, 5);
                    startAnimation(playerSprite);
                }
            }
        }
        // A moving state (bit 2) with a zero vector has no step left. Either it is at the path
        // end, or the last target was less than one step away.
        if ((playerSprite.drawMode & 2) != 0 && aimX == 0
                && aimY == 0) {
            int stayPut = 0;
            if (camStartX > velocityX - 400
                    && camStartX < velocityX + 400
                    && camStartY > velocityY - 400
                    && camStartY < velocityY + 400) {
                stayPut = 1;
            } else {
                finished = true;
                playerSprite.drawMode = 2;
                setTargetPixel(velocityX >> 8, velocityY >> 8, true, 5);
                if (aimX == 0 && aimY == 0) {
                    LevelNode next;
                    if ((next = LevelNode.findPathToArea(viewSprite.x,
                            viewSprite.y, cameraX - halfWidth,
                            cameraY - halfHeight, cameraX + halfWidth, cameraY + halfHeight)) != null) {
                        setTargetPixel(next.x, next.y, true, 5);
                    } else {
                        setTargetPixel(viewSprite.x, viewSprite.y, true, 5);
                    }
                    finished = true;
                    playerSprite.drawMode = 2;
                }
            }
            if (stayPut != 0) {
                finished = false;
                markIdle(playerSprite);
                prevNode = null;
                nextNode = null;
                playerSprite.drawMode = 1;
                // With animStart at 30, the state-1 branch below fires in this same frame, since
                // 31 > 30.
                animStart = 30;
            }
        }
        if (playerSprite.drawMode == 2) {
            stepMainPath();
        } else if (playerSprite.drawMode == 1) {
            animStart++;
            if (animStart > 30) {
                animStart = 0;
                int heroX = camStartX >> 8;
                int heroY = camStartY >> 8;
                mainNode.x = (short) heroX;
                mainNode.y = (short) heroY;
                nextNode = mainNode;
                prevNode = LevelNode.findPathToArea(heroX, heroY,
                        cameraX - halfWidth, cameraY - halfHeight
                        + 12, cameraX + halfWidth,
                        cameraY + halfHeight);
                if (prevNode != null) {
                    setTargetPixel(prevNode.x, prevNode.y, true, 5);
                    playerSprite.drawMode = 3;
                }
            }
        } else if (playerSprite.drawMode == 3) {
            animStart++;
            if (animStart > animEnd) {
                startAnimation(playerSprite);
            } else {
                stepMainPath();
            }
        } else if (playerSprite.drawMode == 9) {
            // stats[0] rises by 5 every 8 frames, capped at 100. The 120-frame timer ends on the
            // 122nd frame, which allows 15 raises (+75).
            if (idleCounter++ > 6) {
                idleCounter = 0;
                int unused = 0;
                stats[0] = stats[0] + 5 > 100 ? (short) 100
                        : (short) (stats[0] + 5);
                // Filling to 100 ends the interaction early. Setting animStart = animEnd keeps the
                // check below from passing, so stageTimer is not raised, and actionMode goes
                // back to -1.
                if (stats[0] > 99) {
                    actionMode = -1;
                    canAttack = false;
                    animStart = animEnd;
                    playerSprite.drawMode = 1;
                }
            }
            // A timeout counts as completed but leaves actionMode at 0.
            if (animStart++ > animEnd) {
                playerSprite.drawMode = 1;
                stageTimer++;
                canAttack = false;
            }
        }
        // An empty stats[0] wants kind 15, then stats[1] wants kind 10, then stats[3] wants kind
        // 9. -2 means the active item already has that kind. -1 means nothing is needed or no
        // matching item exists.
        short nextItem = -1;
        if (cellX >= 0) {
            if (stats[0] < 1) {
                int word;
                int kind;
                if ((kind = (word = scoreTable[cellX])
                        >> 22 & 0xF) != 15) {
                    nextItem = findItemIndex(15);
                } else {
                    nextItem = -2;
                }
            } else if (stats[1] < 1) {
                int word;
                int kind;
                if ((kind = (word = scoreTable[cellX])
                        >> 22 & 0xF) != 10) {
                    nextItem = findItemIndex(10);
                } else {
                    nextItem = -2;
                }
            } else if (stats[3] < 1) {
                int word;
                int kind;
                if ((kind = (word = scoreTable[cellX])
                        >> 22 & 0xF) != 9) {
                    nextItem = findItemIndex(9);
                } else {
                    nextItem = -2;
                }
            }
        }
        if (nextItem > -1) {
            if (nextItem != cellX) {
                // -1000 means no item is saved. Only the first swap saves, so after several swaps
                // the original item comes back.
                if (delayC == -1000) {
                    delayC = cellX;
                }
                cellX = nextItem;
                selectCell();
            }
        } else if (nextItem == -1 && delayC != -1000) {
            cellX = delayC;
            delayC = -1000;
            selectCell();
        }
        // The sprite's pixel position is updated only here, after all moves and rollbacks of this
        // frame.
        playerSprite.x = camStartX >> 8;
        playerSprite.y = camStartY >> 8;
    }

    // -------------------------------------------------------------------------
    // findItemIndex
    // Returns the cell index of the first item cell that is shared or owned by
    // the selected index and whose type matches kind, or -1 if none found.
    // -------------------------------------------------------------------------
    private short findItemIndex(int kind) {
        int count = scoreTable.length;
        for (int idx = 0; idx < count; idx++) {
            int word;
            int owner;
            int kindBits;
            // Bits 29-31 hold the owner (0 for any; n matches selectedDogIndex n - 1) and bits 22-25
            // hold the kind. >> binds tighter than &, so the shift happens first.
            if (((owner = (word = scoreTable[idx]) >> 29 & 7) == 0
                    || owner - 1 == DogCareScreen.selectedDogIndex)
                    && (kindBits = word >> 22 & 0xF) == kind) {
                return (short) idx;
            }
        }
        return -1;
    }

}
