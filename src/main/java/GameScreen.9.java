public final class GameScreen {
    private DogCareScreen canvas;
    private boolean paused;
    public static int frameCounter;
    public static int levelIndex;
    public static int screenWidth;
    public static int screenHeight;
    private int keyState;
    public boolean active;
    private boolean done = false;
    public String[] menuItems;
    private static int prevFontId = 0;
    private int firstVisibleItem;
    private int hoverIndex = -1;

    public static short[] activeSlots = new short[4];
    private boolean showingText = false;
    public boolean disabled;

    private static int lastKeyA = -1;
    public static boolean enabled = true;


    public static final byte[] bonusTable = {1, 1, 1, 1, 1, 1, 13, 9,
        5, 1, 2, 1, 1, 5, 0, 0};

    public static short[] levelData;
    public int levelIndex2;
    public static int animFrame = 0;
    public static short[] stats;
    public static byte[] animTable;
    public static short[] collected = new short[64];
    public static byte playerIndex = 0;
    private byte phase;
    public MenuItem ballSprite;
    public MenuItem bgSprite;
    public static int completedCount;

    public static short defaultTile;
    public static int cameraLock;
    public static int variant = 0;
    public static int difficulty;
    public static int distanceTraveled;
    public static int maxTime = 585;
    public static int bonusCount = 0;
    public static int state = -1;
    public static int characterType;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int bottomBound;
    public static boolean hasSavedClip = false;
    public static int lastKey = -1;
    public MenuItem cursorSprite;
    public MenuItem playerSprite;
    public MenuItem enemySprite;
    public MenuItem bonusSprite;
    public TileMap tileMap;
    public static int eventCount;
    public static int colCount;
    public static int cellCount;
    private MenuItem[] actorSprites;
    public static int[] slotTable;
    public static int eventCounter;
    public boolean dirty;
    public int cameraY;
    public static int lives = 4;
    private int cameraX;
    private int cameraY2;
    private int cameraMinX;
    private int cameraMinY;
    private int cameraMaxX;
    private int cameraMaxY;
    private int camStartX;
    private int aimX;
    private int barWidth;
    private int bgScrollX;
    private byte direction;
    private byte dirFlag;
    private int animStart;
    private int animEnd;
    public static int boost;
    public static int flashIndex = -1;
    public short currentCell;
    public short hoverCell;
    public short activeItem;
    public short activeCell;
    public static int[] cellFlags;
    public static boolean levelRunning;
    public int hostX;
    public int[] pathNodes2 = null;
    public short hits;
    public short currentNote;
    public MenuItem effectSprite;

    private int freeSlot;

    private void updatePlay() {
        if (state == 2) {
            distanceTraveled++;

            if (variant == 2 || variant == 4) {
                enemySprite.step();
                effectSprite.step();
                bgSprite.step();

                if (enemySprite.posX <= hostX) {
                    if (enemySprite.mode == 2) {
                        levelRunning = false;
                        enemySprite.mode = 0;
                        playerSprite.setFrame(51);
                        bgSprite.visible = true;
                        playerSprite.velocity = variant == 4 ? 5 : 0;
                        int frame = characterType == 4 ? 0 : 47;
                        enemySprite.setFrame(frame);
                        enemySprite.velocity = characterType == 4 ? -1 : 1;

                        // Steps the animation four frames ahead and counts them into animStart.
                        // With animEnd at 9, the end follows six frames later.
                        animStart = 0;
                        for (int i = 0; i < 4; ++i) {
                            enemySprite.step();
                            ++animStart;
                        }

                        animEnd = 9;
                        effectSprite.visible = false;
                        return;
                    }

                    if (enemySprite.mode == 0) {
                        playerSprite.step();
                        ++animStart;
                        if (animStart > animEnd) {
                            int frame = characterType == 4 ? 0 : 2;
                            enemySprite.setFrame(frame);
                            enemySprite.step();
                            state = 3;
                            return;
                        }
                    }
                } else {
                    if (enemySprite.mode == 2) {
                        ballSprite.step();
                        if ((keyState & 16) != 0) {
                            keyState = 0;
                            effectSprite.visible = false;
                            if (phase < hits) {
                                // currentNote stays within 0 to 100. Starting from 0, three
                                // counted presses give 35, 70, then 100 after the clamp, which
                                // wins the round below. Presses after phase reaches hits cost 20
                                // instead.
                                currentNote = (short) (currentNote + 35 > 100 ? 100 : currentNote + 35);
                                ++phase;
                            } else {
                                currentNote = (short) (currentNote - 20 < 0 ? 0 : currentNote - 20);
                            }

                            if (currentNote == 100) {
                                levelRunning = true;
                                playerSprite.setFrame(12);
                                playerSprite.mode = 1;
                                playerSprite.step();
                                enemySprite.mode = 0;
                                enemySprite.colorIndex = 1;
                                int frame = characterType == 4 ? 7 : 17;
                                enemySprite.setFrame(frame);
                                enemySprite.step();
                                // barWidth is in 1/256 pixel units. 2560 per frame with direction
                                // 1 moves the sprite 2560 >> 8 = 10 pixels per frame.
                                bgScrollX = 2560;
                                direction = 1;
                                enemySprite.step();
                                bgSprite.visible = false;
                                bgSprite.setFrame(0);
                                bgSprite.step();
                                animEnd = 25;
                                animStart = 1;
                                effectSprite.visible = false;
                                hostX = 0;
                                return;
                            }
                        }

                        ++animStart;
                        if (animStart > animEnd) {
                            int frame = characterType == 4 ? 10 : 41;
                            enemySprite.setFrame(frame);
                            enemySprite.mode = 9;
                            enemySprite.step();
                            effectSprite.visible = false;
                            // The wait is n/2 + r % (n/2) frames, with n = pathNodes2[4]. For n =
                            // 40 and a non-negative r, that is 20 to 39 frames. n must be at least
                            // 2, or the modulo by zero throws ArithmeticException.
                            animEnd = (pathNodes2[4] >> 1)
                                    + (nextRandomBits(8) % (pathNodes2[4] >> 1));
                            animStart = 0;
                            ballSprite.setFrame(0);
                            ballSprite.step();
                        }

                        barWidth += bgScrollX * direction;
                        enemySprite.posX = barWidth >> 8;
                    } else {
                        if (enemySprite.mode == 9) {
                            if (keyState != 0) {
                                keyState = 0;
                                currentNote = (short) (currentNote - 20 < 0 ? 0 : currentNote - 20);
                            }

                            ++animStart;
                            if (animStart > animEnd) {
                                int frame = characterType == 4 ? 7 : 54;
                                enemySprite.setFrame(frame);
                                enemySprite.mode = 2;
                                enemySprite.step();
                                ++hits;
                                effectSprite.visible = boost > 0;
                                animEnd = pathNodes2[5];
                                animStart = 0;
                                ballSprite.setFrame(0);
                                ballSprite.step();
                            }
                        } else if (enemySprite.mode == 0) {
                            playerSprite.step();
                            barWidth += bgScrollX * direction;
                            enemySprite.posX = barWidth >> 8;
                            // The post-increment compares the old value, so this branch runs one
                            // frame longer than the pre-increment checks elsewhere.
                            if (animStart++ > animEnd) {
                                animStart = 0;
                                state = 3;
                                playerSprite.setFrame(2);
                                playerSprite.step();
                            }
                        }
                    }
                }
            } else {
                bgSprite.step();
                effectSprite.step();

                if ((variant == 3) && (bonusSprite != null)) {
                    bonusSprite.step();
                }

                if (playerSprite.mode == 0) {
                    enemySprite.step();
                    playerSprite.step();
                    if (levelRunning) {
                        ++animStart;
                        if (animStart > animEnd) {
                            playerSprite.setFrame(2);
                            playerSprite.step();
                            state = 3;
                            return;
                        }
                    } else {
                        playerSprite.posX += 10;
                        ++animStart;
                        if (animStart > animEnd) {
                            enemySprite.setFrame(2);
                            enemySprite.step();
                            state = 3;
                            animStart = 0;
                            animEnd = 10;
                            return;
                        }
                    }
                    return;
                } else {
                    // Fire toggles the player between mode 1, which stops movement (dirFlag 0),
                    // and mode 2, which moves it (dirFlag 1).
                    if ((keyState & 16) != 0) {
                        keyState &= ~16;
                        if (playerSprite.mode == 2) {
                            playerSprite.mode = 1;
                            dirFlag = 0;
                            if (enemySprite.mode == 9 && animStart < animEnd) {
                                effectSprite.visible = boost > 0;
                            } else {
                                effectSprite.visible = false;
                            }
                        } else if (playerSprite.mode == 1) {
                            playerSprite.mode = 2;
                            dirFlag = 1;
                            // This gives n/2 - r % (n/2) frames, with n = pathNodes2[2]. For n =
                            // 40 that is 1 to 20. n must be at least 2.
                            animStart = (pathNodes2[2] >> 1) - (nextRandomBits(8) % (pathNodes2[2] >> 1));
                            if (enemySprite.mode == 9 && animStart >= animEnd) {
                                effectSprite.visible = boost > 0;
                            } else {
                                effectSprite.visible = false;
                            }
                        }

                        keyState = 0;
                    }

                    if (playerSprite.mode == 2) {
                        playerSprite.step();
                    }

                    if (enemySprite.mode == 9) {
                        ++animStart;
                        if (animStart < 10 && playerSprite.mode == 2) {
                            effectSprite.visible = false;
                        }

                        if (animStart > animEnd) {
                            // Only the first frame past animEnd decides the outcome. If the player
                            // is not in mode 2 at that moment, the wait restarts instead.
                            if (animStart - animEnd == 1) {
                                if (playerSprite.mode != 2) {
                                    // Restarts the wait at r % (pathNodes2[1] / 4). pathNodes2[1]
                                    // must be at least 4.
                                    animStart = nextRandomBits(16) % (pathNodes2[1] >> 2);
                                    return;
                                }

                                difficulty = 0;
                                if (variant == 3) {
                                    // nextRandomBits(2) & 1 is 0 or 1, so only variant 3 can pick
                                    // the bonus sprite.
                                    difficulty = nextRandomBits(2) & 1;
                                }

                                if (difficulty == 1) {
                                    bonusSprite.setFrame(6);
                                    bonusSprite.step();
                                } else {
                                    enemySprite.setFrame(55);
                                    bgSprite.visible = false;
                                }

                                ballSprite.setFrame(0);
                                ballSprite.step();
                                if (playerSprite.mode == 2) {
                                    effectSprite.visible = boost > 0;
                                    effectSprite.setFrame(4);
                                    effectSprite.step();
                                }
                            }

                            // For five frames past the end the enemy and ball keep animating;
                            // after ten frames the cycle resets into enemy mode 16.
                            if (animStart - animEnd < 6) {
                                enemySprite.step();
                                ballSprite.step();
                            }

                            if (animStart - animEnd > 10) {
                                effectSprite.visible = false;
                                animStart = 0;
                                animEnd = (pathNodes2[2] >> 1)
                                        + (nextRandomBits(8) % (pathNodes2[2] >> 1));
                                enemySprite.mode = 16;
                            }
                        } else {
                            enemySprite.step();
                        }
                    }

                    if (enemySprite.mode == 16) {
                        if (animStart > animEnd - 5) {
                            enemySprite.step();
                        }

                        ++animStart;
                        // Being in mode 2 while the enemy is in mode 16 ends the round as a loss.
                        if (playerSprite.mode == 2) {
                            levelRunning = false;
                            playerSprite.mode = 0;
                            playerSprite.colorIndex = 1;
                            playerSprite.setFrame(17);
                            playerSprite.step();
                            effectSprite.visible = false;
                            bgSprite.visible = false;
                            enemySprite.setFrame(12);
                            enemySprite.step();
                            animStart = 0;
                            animEnd = 20;
                            return;
                        }

                        if (animStart > animEnd) {
                            if (variant == 3 && difficulty == 1) {
                                bonusSprite.setFrame(10);
                                bonusSprite.step();
                            }

                            enemySprite.setFrame(51);
                            enemySprite.step();
                            enemySprite.mode = 9;
                            bgSprite.visible = true;
                            bgSprite.setFrame(0);
                            bgSprite.step();
                            effectSprite.visible = false;
                            animStart = 0;
                            animEnd = (pathNodes2[1] >> 1)
                                    + (nextRandomBits(8) % (pathNodes2[1] >> 1));
                            ballSprite.setFrame(0);
                            ballSprite.step();
                            ++phase;
                            effectSprite.visible = boost > 0;
                            effectSprite.setFrame(4);
                            effectSprite.step();
                        }
                    }

                    // Moving left of hostX ends the round as a win.
                    if (playerSprite.posX < hostX) {
                        levelRunning = true;
                        enemySprite.mode = 0;
                        enemySprite.velocity = variant == 1 ? 5 : 0;
                        bgSprite.visible = true;
                        bgSprite.setFrame(0);
                        bgSprite.step();
                        playerSprite.mode = 0;
                        playerSprite.setFrame(47);
                        enemySprite.setFrame(51);
                        if (variant == 3 && bonusSprite != null) {
                            bonusSprite.setFrame(10);
                            bonusSprite.step();
                        }

                        ballSprite.setFrame(0);
                        ballSprite.step();
                        playerSprite.velocity = 1;

                        animStart = 0;
                        for (int i = 0; i < 4; ++i) {
                            ++animStart;
                            playerSprite.step();
                        }

                        animEnd = 9;
                        effectSprite.visible = false;
                        return;
                    }

                    // camStartX is in 1/256 pixel units like barWidth. dirFlag 0 holds the player
                    // still.
                    camStartX += aimX * dirFlag;
                    playerSprite.posX = camStartX >> 8;
                }
            }

            // Keys are cleared every frame so that a press acts on one frame only.
            keyState = 0;
        } else if (state == 3) {
            enemySprite.step();
            playerSprite.step();
            effectSprite.visible = false;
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
                // offset by animFrame / 2. Variants 1 and 4 use animTable[9] or animTable[10]
                // instead.
                int idx = 5 + (levelRunning ? 0 : 2);
                if (variant == 1 || variant == 4) {
                    idx = levelRunning ? 9 : 10;
                } else {
                    idx += animFrame >> 1;
                }

                stats[4] += animTable[idx];
                stats[4] = (short) (stats[4] < 0 ? 0 : stats[4] > 100 ? 100 : stats[4]);
            }

            state = 5;
            nextSequence();
        } else if (state == 5) {
            playerSprite.step();
            enemySprite.step();
            bgSprite.step();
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
            playerSprite.velocity = 0;
        }

        // state -1 is set before findSlot, so no update runs for the old round.
        state = -1;
        hasSavedClip = true;
        keyState = 0;
        ++completedCount;
        menuItems = null;
        firstVisibleItem = 0;
        hoverIndex = -1;
        playerSprite.setFrame(0);
        findSlot(currentCell, levelX, levelY);
    }

    public final void clearHover(int cell) {
        activeItem = -1;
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

        if (cameraY2 < cameraMinY) {
            cameraY2 = cameraMinY;
        } else if (cameraY2 > cameraMaxY) {
            cameraY2 = cameraMaxY;
        }

        // The camera holds the view centre, and moveView takes the top-left corner, hence the
        // half-screen offsets.
        tileMap.moveView(cameraX - (screenWidth >> 1), cameraY2 - (screenHeight >> 1));
    }

    private final void findHoveredCell() {
        // cellFlags entries keep the actor sprite index in bits 0 to 10, the target layer in bits
        // 22 to 25 and the layer in bits 26 to 28.
        int flags = cellFlags[activeCell];
        MenuItem sprite = actorSprites[flags & 2047];
        int posX = sprite.posX;
        int posY = sprite.posY;
        // The current cell is kept when its sprite lies inside the clip rectangle, edges included.
        if (posX >= clipLeft && posX <= clipRight && posY >= clipTop && posY <= bottomBound) {
            return;
        }

        // The current cell is off screen: pick a visible cell of the current layer instead
        for (int index = cellFlags.length - 1; index >= 0; index--) {
            int entry = cellFlags[index];
            // Only cells whose layer and target both equal the current counter qualify. Scanning
            // downward, the highest index wins. The bottom edge allows a 12 pixel margin, while
            // the other edges are strict. If nothing qualifies, activeCell is left unchanged.
            if ((entry >> 26 & 7) == GameCanvas.counter
                    && (entry >> 22 & 15) == GameCanvas.counter) {
                sprite = actorSprites[entry & 2047];
                posX = sprite.posX;
                posY = sprite.posY;
                if (posX > clipLeft && posX < clipRight && posY > clipTop
                        && posY < bottomBound + 12) {
                    activeCell = (short) index;
                    setCellHighlight(activeCell, true);
                    setFlagEntry(activeCell, 1);
                    return;
                }
            }
        }
    }

    private final void selectCell() {
        if (activeItem < 0) {
            activeCell = -1;
        } else {
            setCellHighlight(activeItem, true);
            setFlagEntry(activeItem, 1);
            int entry = cellFlags[activeItem];
            // An item on another layer is reached through a current-layer cell whose target equals
            // that layer. Failing that, the lowest-indexed current-layer cell with target 0 is
            // used, because the downward scan overwrites fallback each time. Such a cell must
            // exist, since a fallback of -1 is later used as an array index.
            int layer = entry >> 26 & 7;
            if (layer == GameCanvas.counter) {
                activeCell = activeItem;
                findHoveredCell();
            } else {
                short fallback = -1;
                int index = cellFlags.length - 1;

                while (index >= 0) {
                    entry = cellFlags[index];
                    if ((entry >> 26 & 7) == GameCanvas.counter) {
                        int target = entry >> 22 & 15;
                        if (target == layer) {
                            activeCell = (short) index;
                            findHoveredCell();
                            setCellHighlight(activeCell, true);
                            return;
                        }

                        if (target == 0) {
                            fallback = (short) index;
                        }
                    }

                    --index;
                }

                activeCell = fallback;
                findHoveredCell();
                setCellHighlight(activeCell, true);
                setFlagEntry(activeCell, 1);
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
            cellFlags[cell] |= 4192256;
        } else {
            cellFlags[cell] &= -4192257;
        }
    }

    public final boolean runFrame() {
        // Activation happens once, after the second frame: it clears the canvas menu, and Sound is
        // turned on only in mode 0.
        if (!active && frameCounter > 1) {
            active = true;
            ((GameCanvas) canvas).setCurrentMenu((Menu) null);
            ((GameCanvas) canvas).requestRepaint();
            Sound.setEnabled(cameraLock == 0 ? 1 : 0);
            if (lastKeyA >= 0) {
                findSlot(lastKeyA, (short) 0, (short) 0);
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
                        updateGame();
                        break;
                    case 6:
                        updateStateMachine();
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
                        updateMode10();
                        break;
                    case 11:
                        updateMode11();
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

        return done;
    }

    public final int mapKey(int keyCode) {
        // During play or shown text, keys map to direction bits: 1 up, 2 down, 4 left, 8 right, 16
        // fire. The corner digits combine two of them, for example 5 = 1 | 4. In a menu, separate
        // bits 32, 64 and 128 are used. 256 is shared by both.
        if (menuItems == null || showingText) {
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
        if (sprite == bonusSprite) {
            if (bonusSprite.kind != 11) {
                return;
            }

            hoverCell = -1;
            variant = 0;
            if (enabled) {
                enabled = false;
                boost = 55;

                // The first finish of the bonus sprite copies stats[0..4] into stats[5..9] and
                // sets boost; enabled keeps this to once. stats needs at least 10 entries.
                for (int i = 0; i < 5; ++i) {
                    stats[5 + i] = stats[i];
                }
            }

            findSlot((short) 11, (short) 0, (short) 0);
        } else {
            sprite.setFrame(0);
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
            playerSprite.savedValue = playerSprite.defaultValue;
            playerSprite.setFrame(4);
            playerSprite.step();
            cursorSprite.savedValue = cursorSprite.defaultValue;
            cursorSprite.setFrame(4);
            cursorSprite.step();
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

    // Searches the packed slot table; also remembers the first free slot in freeSlot
    private int findSlot(int id, int group, int property) {
        freeSlot = -1;

        for (int index = 0; index < eventCounter; ++index) {
            int entry;
            if ((entry = slotTable[index]) == -1) {
                if (freeSlot == -1) {
                    freeSlot = index;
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
                        sprite.posX = entry >> 17;
                        break;
                    case 2:
                        sprite.posY = entry >> 17;
                        break;
                    case 3:
                        int color;
                        // The color comes from the top four bits and is applied only when
                        // positive; with the sign bit set the shift gives a negative number and
                        // the color is kept.
                        if ((color = entry >> 28) > 0) {
                            sprite.colorIndex = color;
                        }

                        // The frame uses only the low 8 bits of the value.
                        sprite.setFrame(entry >> 17 & 255);
                        sprite.step();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
