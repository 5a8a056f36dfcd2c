public final class GameScreen {

    private void updatePlay() {
        if (state == 2) {
            distanceTraveled++;

            if (variant == 2 || variant == 4) {
                enemySprite.update();
                arrowSprite.update();
                markerSprite.update();

                if (enemySprite.x <= hostX) {
                    if (enemySprite.drawMode == 2) {
                        levelRunning = false;
                        enemySprite.drawMode = 0;
                        playerSprite.setAnimation(51);
                        markerSprite.visible = true;
                        playerSprite.colorIndex = variant == 4 ? 5 : 0;
                        int frame = characterType == 4 ? 0 : 47;
                        enemySprite.setAnimation(frame);
                        enemySprite.colorIndex = characterType == 4 ? -1 : 1;

                        // Steps the animation four frames ahead and counts them into animStart.
                        // With animEnd at 9, the end follows six frames later.
                        animStart = 0;
                        for (int i = 0; i < 4; ++i) {
                            enemySprite.update();
                            ++animStart;
                        }

                        animEnd = 9;
                        arrowSprite.visible = false;
                        return;
                    }

                    if (enemySprite.drawMode == 0) {
                        playerSprite.update();
                        ++animStart;
                        if (animStart > animEnd) {
                            int frame = characterType == 4 ? 0 : 2;
                            enemySprite.setAnimation(frame);
                            enemySprite.update();
                            state = 3;
                            return;
                        }
                    }
                } else {
                    if (enemySprite.drawMode == 2) {
                        bgSprite.update();
                        if ((keyState & 16) != 0) {
                            keyState = 0;
                            arrowSprite.visible = false;
                            if (phase < hits) {
                                // targetHits stays within 0 to 100. Starting from 0, three
                                // counted presses give 35, 70, then 100 after the clamp, which
                                // wins the round below. Presses after phase reaches hits cost 20
                                // instead.
                                targetHits = (short) (targetHits + 35 > 100 ? 100 : targetHits + 35);
                                ++phase;
                            } else {
                                targetHits = (short) (targetHits - 20 < 0 ? 0 : targetHits - 20);
                            }

                            if (targetHits == 100) {
                                levelRunning = true;
                                playerSprite.setAnimation(12);
                                playerSprite.drawMode = 1;
                                playerSprite.update();
                                enemySprite.drawMode = 0;
                                enemySprite.facing = 1;
                                int frame = characterType == 4 ? 7 : 17;
                                enemySprite.setAnimation(frame);
                                enemySprite.update();
                                // pathEndX is in 1/256 pixel units. 2560 per frame with dirFlag
                                // 1 moves the sprite 2560 >> 8 = 10 pixels per frame.
                                stepX = 2560;
                                dirFlag = 1;
                                enemySprite.update();
                                markerSprite.visible = false;
                                markerSprite.setAnimation(0);
                                markerSprite.update();
                                animEnd = 25;
                                animStart = 1;
                                arrowSprite.visible = false;
                                hostX = 0;
                                return;
                            }
                        }

                        ++animStart;
                        if (animStart > animEnd) {
                            int frame = characterType == 4 ? 10 : 41;
                            enemySprite.setAnimation(frame);
                            enemySprite.drawMode = 9;
                            enemySprite.update();
                            arrowSprite.visible = false;
                            // The wait is n/2 + r % (n/2) frames, with n = pathNodes[4]. For n =
                            // 40 and a non-negative r, that is 20 to 39 frames. n must be at least
                            // 2, or the modulo by zero throws ArithmeticException.
                            animEnd = (pathNodes[4] >> 1)
                                    + (nextRandomBits(8) % (pathNodes[4] >> 1));
                            animStart = 0;
                            bgSprite.setAnimation(0);
                            bgSprite.update();
                        }

                        pathEndX += stepX * dirFlag;
                        enemySprite.x = pathEndX >> 8;
                    } else {
                        if (enemySprite.drawMode == 9) {
                            if (keyState != 0) {
                                keyState = 0;
                                targetHits = (short) (targetHits - 20 < 0 ? 0 : targetHits - 20);
                            }

                            ++animStart;
                            if (animStart > animEnd) {
                                int frame = characterType == 4 ? 7 : 54;
                                enemySprite.setAnimation(frame);
                                enemySprite.drawMode = 2;
                                enemySprite.update();
                                ++hits;
                                arrowSprite.visible = bonusCount > 0;
                                animEnd = pathNodes[5];
                                animStart = 0;
                                bgSprite.setAnimation(0);
                                bgSprite.update();
                            }
                        } else if (enemySprite.drawMode == 0) {
                            playerSprite.update();
                            pathEndX += stepX * dirFlag;
                            enemySprite.x = pathEndX >> 8;
                            // The post-increment compares the old value, so this branch runs one
                            // frame longer than the pre-increment checks elsewhere.
                            if (animStart++ > animEnd) {
                                animStart = 0;
                                state = 3;
                                playerSprite.setAnimation(2);
                                playerSprite.update();
                            }
                        }
                    }
                }
            } else {
                markerSprite.update();
                arrowSprite.update();

                if ((variant == 3) && (viewSprite != null)) {
                    viewSprite.update();
                }

                if (playerSprite.drawMode == 0) {
                    enemySprite.update();
                    playerSprite.update();
                    if (levelRunning) {
                        ++animStart;
                        if (animStart > animEnd) {
                            playerSprite.setAnimation(2);
                            playerSprite.update();
                            state = 3;
                            return;
                        }
                    } else {
                        playerSprite.x += 10;
                        ++animStart;
                        if (animStart > animEnd) {
                            enemySprite.setAnimation(2);
                            enemySprite.update();
                            state = 3;
                            animStart = 0;
                            animEnd = 10;
                            return;
                        }
                    }
                    return;
                } else {
                    // Fire toggles the player between mode 1, which stops movement (direction 0),
                    // and mode 2, which moves it (direction 1).
                    if ((keyState & 16) != 0) {
                        keyState &= ~16;
                        if (playerSprite.drawMode == 2) {
                            playerSprite.drawMode = 1;
                            direction = 0;
                            if (enemySprite.drawMode == 9 && animStart < animEnd) {
                                arrowSprite.visible = bonusCount > 0;
                            } else {
                                arrowSprite.visible = false;
                            }
                        } else if (playerSprite.drawMode == 1) {
                            playerSprite.drawMode = 2;
                            direction = 1;
                            // This gives n/2 - r % (n/2) frames, with n = pathNodes[2]. For n =
                            // 40 that is 1 to 20. n must be at least 2.
                            animStart = (pathNodes[2] >> 1) - (nextRandomBits(8) % (pathNodes[2] >> 1));
                            if (enemySprite.drawMode == 9 && animStart >= animEnd) {
                                arrowSprite.visible = bonusCount > 0;
                            } else {
                                arrowSprite.visible = false;
                            }
                        }

                        keyState = 0;
                    }

                    if (playerSprite.drawMode == 2) {
                        playerSprite.update();
                    }

                    if (enemySprite.drawMode == 9) {
                        ++animStart;
                        if (animStart < 10 && playerSprite.drawMode == 2) {
                            arrowSprite.visible = false;
                        }

                        if (animStart > animEnd) {
                            // Only the first frame past animEnd decides the outcome. If the player
                            // is not in mode 2 at that moment, the wait restarts instead.
                            if (animStart - animEnd == 1) {
                                if (playerSprite.drawMode != 2) {
                                    // Restarts the wait at r % (pathNodes[1] / 4). pathNodes[1]
                                    // must be at least 4.
                                    animStart = nextRandomBits(16) % (pathNodes[1] >> 2);
                                    return;
                                }

                                difficulty = 0;
                                if (variant == 3) {
                                    // nextRandomBits(2) & 1 is 0 or 1, so only variant 3 can pick
                                    // the bonus sprite.
                                    difficulty = nextRandomBits(2) & 1;
                                }

                                if (difficulty == 1) {
                                    viewSprite.setAnimation(6);
                                    viewSprite.update();
                                } else {
                                    enemySprite.setAnimation(55);
                                    markerSprite.visible = false;
                                }

                                bgSprite.setAnimation(0);
                                bgSprite.update();
                                if (playerSprite.drawMode == 2) {
                                    arrowSprite.visible = bonusCount > 0;
                                    arrowSprite.setAnimation(4);
                                    arrowSprite.update();
                                }
                            }

                            // For five frames past the end the enemy and ball keep animating;
                            // after ten frames the cycle resets into enemy mode 16.
                            if (animStart - animEnd < 6) {
                                enemySprite.update();
                                bgSprite.update();
                            }

                            if (animStart - animEnd > 10) {
                                arrowSprite.visible = false;
                                animStart = 0;
                                animEnd = (pathNodes[2] >> 1)
                                        + (nextRandomBits(8) % (pathNodes[2] >> 1));
                                enemySprite.drawMode = 16;
                            }
                        } else {
                            enemySprite.update();
                        }
                    }

                    if (enemySprite.drawMode == 16) {
                        if (animStart > animEnd - 5) {
                            enemySprite.update();
                        }

                        ++animStart;
                        // Being in mode 2 while the enemy is in mode 16 ends the round as a loss.
                        if (playerSprite.drawMode == 2) {
                            levelRunning = false;
                            playerSprite.drawMode = 0;
                            playerSprite.facing = 1;
                            playerSprite.setAnimation(17);
                            playerSprite.update();
                            arrowSprite.visible = false;
                            markerSprite.visible = false;
                            enemySprite.setAnimation(12);
                            enemySprite.update();
                            animStart = 0;
                            animEnd = 20;
                            return;
                        }

                        if (animStart > animEnd) {
                            if (variant == 3 && difficulty == 1) {
                                viewSprite.setAnimation(10);
                                viewSprite.update();
                            }

                            enemySprite.setAnimation(51);
                            enemySprite.update();
                            enemySprite.drawMode = 9;
                            markerSprite.visible = true;
                            markerSprite.setAnimation(0);
                            markerSprite.update();
                            arrowSprite.visible = false;
                            animStart = 0;
                            animEnd = (pathNodes[1] >> 1)
                                    + (nextRandomBits(8) % (pathNodes[1] >> 1));
                            bgSprite.setAnimation(0);
                            bgSprite.update();
                            ++phase;
                            arrowSprite.visible = bonusCount > 0;
                            arrowSprite.setAnimation(4);
                            arrowSprite.update();
                        }
                    }

                    // Moving left of hostX ends the round as a win.
                    if (playerSprite.x < hostX) {
                        levelRunning = true;
                        enemySprite.drawMode = 0;
                        enemySprite.colorIndex = variant == 1 ? 5 : 0;
                        markerSprite.visible = true;
                        markerSprite.setAnimation(0);
                        markerSprite.update();
                        playerSprite.drawMode = 0;
                        playerSprite.setAnimation(47);
                        enemySprite.setAnimation(51);
                        if (variant == 3 && viewSprite != null) {
                            viewSprite.setAnimation(10);
                            viewSprite.update();
                        }

                        bgSprite.setAnimation(0);
                        bgSprite.update();
                        playerSprite.colorIndex = 1;

                        animStart = 0;
                        for (int i = 0; i < 4; ++i) {
                            ++animStart;
                            playerSprite.update();
                        }

                        animEnd = 9;
                        arrowSprite.visible = false;
                        return;
                    }

                    // camStartX is in 1/256 pixel units like pathEndX. direction 0 holds the player
                    // still.
                    camStartX += aimX * direction;
                    playerSprite.x = camStartX >> 8;
                }
            }

            // Keys are cleared every frame so that a press acts on one frame only.
            keyState = 0;
        } else if (state == 3) {
            enemySprite.update();
            playerSprite.update();
            arrowSprite.visible = false;
            animEnd = 14;
            animStart = 0;
            // State 3 runs for a single frame per round and applies the round's stat changes once.
            // stats[0], [1] and [3] are floored at 0 with no upper limit, while stats[2] and [4]
            // are clamped to 0 to 100. A win adds a quarter of the stats[2] delta; a loss
            // subtracts the full delta.
            byte delta = animTable[4];
            levelIndex2 += phase * delta;
            delta = animTable[0];
            stats[0] = (short) (stats[0] + delta < 0 ? 0 : stats[0] + delta);
            delta = animTable[1];
            stats[1] = (short) (stats[1] + delta < 0 ? 0 : stats[1] + delta);
            delta = animTable[2];
            stats[2] = (short) (stats[2] + (levelRunning ? delta >> 2 : -delta));
            stats[2] = (short) (stats[2] < 0 ? 0 : stats[2] > 100 ? 100 : stats[2]);
            delta = animTable[3];
            stats[3] = (short) (stats[3] + delta < 0 ? 0 : stats[3] + delta);
            if (stats[4] < 101) {
                // The stats[4] delta is read from animTable[5] on a win or animTable[7] on a loss,
                // offset by levelIndex / 2. Variants 1 and 4 use animTable[9] or animTable[10]
                // instead.
                int idx = 5 + (levelRunning ? 0 : 2);
                if (variant == 1 || variant == 4) {
                    idx = levelRunning ? 9 : 10;
                } else {
                    idx += levelIndex >> 1;
                }

                stats[4] += animTable[idx];
                stats[4] = (short) (stats[4] < 0 ? 0 : stats[4] > 100 ? 100 : stats[4]);
            }

            state = 5;
            nextSequence();
        } else if (state == 5) {
            playerSprite.update();
            enemySprite.update();
            markerSprite.update();
            // After animEnd frames, either key bit 16 or 256 restarts the level.
            if (animStart++ > animEnd && (keyState & (16 | 256)) != 0) {
                restartLevel();
            }
        }
    }

    public final void restartLevel() {
        dirty = false;
        // levelData holds an x, y pair per cell; x is shifted right by 12.
        short levelX = (short) (levelData[currentCell * 2] + 12);
        short levelY = levelData[currentCell * 2 + 1];
        if (playerSprite != null) {
            playerSprite.colorIndex = 0;
        }

        // state -1 is set before changeLevel, so no update runs for the old round.
        state = -1;
        hasSavedClip = true;
        keyState = 0;
        ++stageTimer;
        menuItems = null;
        firstVisibleItem = 0;
        hoverIndex = -1;
        playerSprite.setAnimation(0);
        changeLevel(currentCell, levelX, levelY);
    }

    public final void clearHover(int cell) {
        cellX = -1;
    }

    public final void advanceLevel() {
        // Wraps to 0 after the last entry of texts2.
        if (++DogCareScreen.lastCommand > DogCareScreen.texts2.length - 1) {
            DogCareScreen.lastCommand = 0;
        }

        setText(DogCareScreen.texts2[DogCareScreen.lastCommand]);
    }

    private final void clampScroll() {
        // (clipLeft + screenWidth) is shifted as a whole, because + binds tighter than >>.
        cameraMinX = clipLeft + screenWidth >> 1;
        cameraMinY = clipTop + screenHeight >> 1;
        cameraMaxX = clipRight - (screenWidth >> 1);
        cameraMaxY = bottomBound - 1 - (screenHeight >> 1);
        // When the maximum falls below the minimum, a value under the minimum ends at the minimum
        // and any other value ends at the maximum.
        if (cameraX < cameraMinX) {
            cameraX = cameraMinX;
        } else if (cameraX > cameraMaxX) {
            cameraX = cameraMaxX;
        }

        if (cameraY < cameraMinY) {
            cameraY = cameraMinY;
        } else if (cameraY > cameraMaxY) {
            cameraY = cameraMaxY;
        }

        // The camera holds the view centre, and moveView takes the top-left corner, hence the
        // half-screen offsets.
        tileMap.moveView(cameraX - (screenWidth >> 1), cameraY - (screenHeight >> 1));
    }

    private final void findHoveredCell() {
        // scoreTable entries keep the actor sprite index in bits 0 to 10, the target layer in bits
        // 22 to 25 and the layer in bits 26 to 28.
        int flags = scoreTable[cellY];
        MenuItem sprite = actorSprites[flags & 2047];
        int posX = sprite.x;
        int posY = sprite.y;
        // The current cell is kept when its sprite lies inside the clip rectangle, edges included.
        if (posX >= clipLeft && posX <= clipRight && posY >= clipTop && posY <= bottomBound) {
            return;
        }

        // The current cell is off screen: pick a visible cell of the current layer instead
        for (int index = scoreTable.length - 1; index >= 0; index--) {
            int entry = scoreTable[index];
            // Only cells whose layer and target both equal the current counter qualify. Scanning
            // downward, the highest index wins. The bottom edge allows a 12 pixel margin, while
            // the other edges are strict. If nothing qualifies, cellY is left unchanged.
            if ((entry >> 26 & 7) == GameCanvas.counter
                    && (entry >> 22 & 15) == GameCanvas.counter) {
                sprite = actorSprites[entry & 2047];
                posX = sprite.x;
                posY = sprite.y;
                if (posX > clipLeft && posX < clipRight && posY > clipTop
                        && posY < bottomBound + 12) {
                    cellY = (short) index;
                    setCellHighlight(cellY, true);
                    setFlagEntry(cellY, 1);
                    return;
                }
            }
        }
    }

    private final void selectCell() {
        if (cellX < 0) {
            cellY = -1;
        } else {
            setCellHighlight(cellX, true);
            setFlagEntry(cellX, 1);
            int entry = scoreTable[cellX];
            // An item on another layer is reached through a current-layer cell whose target equals
            // that layer. Failing that, the lowest-indexed current-layer cell with target 0 is
            // used, because the downward scan overwrites fallback each time. Such a cell must
            // exist, since a fallback of -1 is later used as an array index.
            int layer = entry >> 26 & 7;
            if (layer == GameCanvas.counter) {
                cellY = cellX;
                findHoveredCell();
            } else {
                short fallback = -1;
                int index = scoreTable.length - 1;

                while (index >= 0) {
                    entry = scoreTable[index];
                    if ((entry >> 26 & 7) == GameCanvas.counter) {
                        int target = entry >> 22 & 15;
                        if (target == layer) {
                            cellY = (short) index;
                            findHoveredCell();
                            setCellHighlight(cellY, true);
                            return;
                        }

                        if (target == 0) {
                            fallback = (short) index;
                        }
                    }

                    --index;
                }

                cellY = fallback;
                findHoveredCell();
                setCellHighlight(cellY, true);
                setFlagEntry(cellY, 1);
            }
        }
    }

    /**
     * Sets or clears bits 11 to 21 of the cell entry (4192256 is 0x3FF800 and -4192257 is its
     * complement). The sprite index in bits 0 to 10, the target in bits 22 to 25 and the layer in
     * bits 26 to 28 are left untouched.
     */
    public static final void setCellHighlight(int cell, boolean highlighted) {
        if (highlighted) {
            scoreTable[cell] |= 4192256;
        } else {
            scoreTable[cell] &= -4192257;
        }
    }

    public final boolean runFrame() {
        // Activation happens once, after the second frame: it clears the canvas menu and starts the
        // music: tune 1 in mode 0, tune 0 otherwise.
        if (!active && frameCounter > 1) {
            active = true;
            ((GameCanvas) canvas).setCurrentMenu((Menu) null);
            ((GameCanvas) canvas).requestRepaint();
            Sound.play(cameraLock == 0 ? 1 : 0);
            if (lastKeyA >= 0) {
                startScript(lastKeyA, (short) 0, (short) 0);
            }
        }

        long frameStart = System.currentTimeMillis();
        if (!paused) {
            if (state == 1 || state == 4) {
                // In state 4, key presses are dropped until animEnd frames have passed, so a held
                // key cannot skip the text at once.
                if (state == 4 && animStart++ < animEnd) {
                    keyState = 0;
                }

                handleScrollInput();
                if (menuItems == null) {
                    boolean started = false;
                    if (GameCanvas.counter >= 0 && GameCanvas.counter < bonusTable.length) {
                        // Steps playerIndex by the bonusTable entry for the current mode. If the
                        // new index still names a positive text entry, that text is shown next, so
                        // texts chain until the entry is zero or out of range.
                        playerIndex += bonusTable[cameraLock];
                        if (playerIndex < collected[0] + 1 && collected[playerIndex] > 0) {
                            started = true;
                            setText(DogCareScreen.texts2[collected[playerIndex]]);
                        }
                    }

                    // With no further text, state 1 starts play in state 2 and state 4 restarts
                    // the level.
                    if (!started) {
                        if (state == 1) {
                            state = 2;
                        } else if (state == 4) {
                            restartLevel();
                        }
                    }
                }
            } else {
                switch (cameraLock) {
                    case 0:
                        updateWorld();
                        break;
                    case 6:
                        updateRace();
                        break;
                    case 7:
                        updateMode7();
                        break;
                    case 8:
                        updatePlay();
                        break;
                    case 9:
                        updateSequence();
                        break;
                    case 10:
                        updateNotes();
                        break;
                    case 11:
                        updateBeat();
                        break;
                    case 12:
                        updateMode12();
                        break;
                    case 13:
                        updateMode13();
                        break;
                    default:
                        break;
                }
            }

            ((GameCanvas) canvas).requestRepaint();
            // frameCounter advances only while not paused.
            ++frameCounter;
        }

        // Keep a frame time of about 70 ms
        long remaining;
        // Frames are paced to about 70 ms, roughly 14 per second, including while paused. The wait
        // releases the monitor, so a notify on this object ends it early. An interrupt is ignored.
        if ((remaining = frameStart + 70L - System.currentTimeMillis()) > 0L) {
            synchronized (this) {
                try {
                    this.wait(remaining);
                } catch (InterruptedException e) {
                }
            }
        } else {
            Thread.yield();
        }

        return dirty2;
    }

    public final int mapKey(int keyCode) {
        // During play or shown text, keys map to direction bits: 1 up, 2 down, 4 left, 8 right, 16
        // fire. The corner digits combine two of them, for example 5 = 1 | 4. In a menu, separate
        // bits 32, 64 and 128 are used. 256 is shared by both.
        if (menuItems == null || forceSlots) {
            switch (keyCode) {
                case 1:
                case 50:
                    return 1;
                case 2:
                case 52:
                    return 4;
                case 5:
                case 54:
                    return 8;
                case 6:
                case 56:
                    return 2;
                case 10:
                case 22:
                    return 256;
                case 20:
                case 53:
                    return 16;
                case 49:
                    return 5;
                case 51:
                    return 9;
                case 55:
                    return 6;
                case 57:
                    return 10;
            }
        } else {
            if (keyCode == 1 || keyCode == 50) {
                return 32;
            }

            if (keyCode == 6 || keyCode == 56) {
                return 64;
            }

            if (keyCode == 20 || keyCode == 53) {
                return 128;
            }

            if (keyCode == 10 || keyCode == 22) {
                return 256;
            }
        }

        return 0;
    }

    public final void onSpriteDone(MenuItem sprite, int code) {
        if (sprite == viewSprite) {
            if (viewSprite.nextAction != 11) {
                return;
            }

            hostCell = -1;
            variant = 0;
            if (enabled) {
                enabled = false;
                bonusCount = 55;

                // The first finish of the bonus sprite copies stats[0..4] into stats[5..9] and
                // sets bonusCount; enabled keeps this to once. stats needs at least 10 entries.
                for (int i = 0; i < 5; ++i) {
                    stats[5 + i] = stats[i];
                }
            }

            changeLevel((short) 11, (short) 0, (short) 0);
        } else {
            sprite.setAnimation(0);
        }
    }

    /**
     * collected[0] is a running offset into collected. Each step reads the length stored at
     * offset+1 and skips past that record. A failed round (levelRunning false) skips one record
     * more than a success does. playerIndex then picks the entry variant+1 past the record start.
     */
    public final void nextSequence() {
        state = 5;
        playerIndex = (byte) (collected[0] + 1 & 255);
        collected[0] += collected[playerIndex] + 1;
        if (levelRunning) {
            playerIndex += variant + 1;
        } else {
            playerIndex = (byte) (collected[0] + 1 & 255);
            collected[0] += collected[playerIndex] + 1;
            playerIndex += variant + 1;
        }

        // A text is shown only when the index lies inside the records consumed so far and the
        // entry is positive. An entry beyond texts2 leaves the game in state 5 with no text.
        if (playerIndex < collected[0] + 1 && collected[playerIndex] > 0) {
            menuItems = null;
            firstVisibleItem = 0;
            hoverIndex = -1;
            // menuItems is reset first, so setText below can start a new text and runFrame treats
            // the text as pending until menuItems becomes null again.
            short textIndex;
            if ((textIndex = collected[playerIndex]) > DogCareScreen.texts2.length - 1) {
                state = 5;
            } else {
                setText(DogCareScreen.texts2[textIndex]);
                state = 4;
            }
        }
    }

    public final void setText(String text) {
        if (cameraLock == 0) {
            playerSprite.baseAnimation = playerSprite.animation;
            playerSprite.setAnimation(4);
            playerSprite.update();
            cursorSprite.baseAnimation = cursorSprite.animation;
            cursorSprite.setAnimation(4);
            cursorSprite.update();
        }

        // An empty array rather than null keeps the text counted as shown; null means no text is
        // pending.
        if (text == null) {
            menuItems = new String[0];
        } else {
            // Wrapping leaves an 8 pixel margin on each side.
            menuItems = Menu.wrapText(text, screenWidth - 16, 0);
            prevFontId = 0;
        }
    }

    // Searches the packed slot table; also remembers the first free slot in trailTimer
    private int findSlot(int id, int group, int property) {
        trailTimer = -1;

        for (int index = 0; index < eventCounter; ++index) {
            int entry;
            if ((entry = slotTable[index]) == -1) {
                if (trailTimer == -1) {
                    trailTimer = index;
                }
            } else if (GameCanvas.counter == (entry >> 8 & 15)
                    && id == (entry & 255)
                    && group == (entry >> 12 & 3)
                    && property == (entry >> 14 & 7)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Every matching entry is applied in table order, so a later entry for the same property
     * overrides an earlier one. The value sits in bits 17 and up and is read with an arithmetic
     * shift, so a set sign bit gives a negative position.
     */
    private void applySlot(MenuItem sprite, int id, int group) {
        for (int index = 0; index < eventCounter; ++index) {
            int entry;
            if ((entry = slotTable[index]) != -1
                    && GameCanvas.counter == (entry >> 8 & 15)
                    && id == (entry & 255)
                    && group == (entry >> 12 & 3)) {
                switch (entry >> 14 & 7) {
                    case 0:
                        sprite.visible = entry >> 17 != 0;
                        break;
                    case 1:
                        sprite.x = entry >> 17;
                        break;
                    case 2:
                        sprite.y = entry >> 17;
                        break;
                    case 3:
                        int color;
                        // The color comes from the top four bits and is applied only when
                        // positive; with the sign bit set the shift gives a negative number and
                        // the color is kept.
                        if ((color = entry >> 28) > 0) {
                            sprite.facing = color;
                        }

                        // The frame uses only the low 8 bits of the value.
                        sprite.setAnimation(entry >> 17 & 255);
                        sprite.update();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
