/**
 * Holds per-frame logic for three rounds that share one set of fields: runFrame (node chain with
 * key prompts), stepMainPath (thrown projectile) and updateStateMachine (race). lineBuf,
 * pathNodes2, currentNote and phase mean different things in each round. State 2 runs, 3 scores
 * once, and 5 waits for a restart key.
 */
public final class GameScreen {

    // -----------------------------------------------------------------------
    // Shared counters and screen size
    // -----------------------------------------------------------------------
    public static int lives;
    public static int eventCount;
    public static int screenWidth;
    public static int screenHeight;

    // -----------------------------------------------------------------------
    // Input
    // -----------------------------------------------------------------------
    private int keyState;                     // pressed-key bits, cleared once handled
    private int keyCode;                      // character code of the last key
    public boolean active;
    private boolean ready = false;
    public String[] menuItems;
    public static short[] activeSlots = new short[4];
    public boolean disabled;
    public int selectedIndex = -1;
    public static byte[] levelData;
    public int levelIndex;                    // points earned
    public static int animFrame = 0;          // tier; (animFrame >> 1) picks a stat modifier
    public static short[] stats;              // [0..4]; [2] and [4] are kept within 0..100
    /**
     * [0], [1] and [3] add to stats with a floor of 0. [2] sets the win/loss change of stats[2].
     * [4] gives points per correct key or hit. [5..6] are win modifiers and [7..8] loss modifiers,
     * by tier. [9] and [10] are extra loss modifiers for variant 1.
     */
    public static byte[] animTable;           // stat modifiers and points per hit
    private byte[] lineBuf;                   // keys / hits recorded during a round
    private byte phase;                       // number of entries in lineBuf

    // -----------------------------------------------------------------------
    // State machine
    // -----------------------------------------------------------------------
    public static int variant = 0;
    public static int difficulty;             // selects speedFactors[] / stepOffsets[]
    public static int distanceTraveled;
    public static int timeLimit = 585;
    public static int state = -1;             // 2 = running, 3 = round over, 5 = results
    public int fallTimer;
    public int lastState;
    public static int lastKey = -1;

    // -----------------------------------------------------------------------
    // Currently-loaded level instances
    // -----------------------------------------------------------------------
    public EnemyChar playerSprite;           // the player character
    public EnemyChar enemySprite;            // the opponent
    public EnemyChar bonusSprite;            // the projectile
    public TileMap tileMap;                  // tile map + view
    public static int reserveCount;
    public static int scrollSpeed = 4;       // camera step per frame

    // -----------------------------------------------------------------------
    // Camera tracking
    // -----------------------------------------------------------------------
    private int moveTargetX;
    private int moveTargetY;
    private int cameraX;
    private int cameraY2;
    private int cameraMinX;
    private int cameraMinY;
    private int cameraMaxX;
    private int cameraMaxY;

    // -----------------------------------------------------------------------
    // Movement state (positions and speeds in 8.8 fixed point)
    // -----------------------------------------------------------------------
    private int camStartX;
    private int camStartY;
    private int speedScale;
    private int aimX;
    private int aimY;
    private int fallStart;
    private int fallEnd;
    private int barWidth;
    private int enemyScriptIndex;
    private int bgScrollX;
    private int bgScrollY;
    private byte direction;
    private byte dirFlag;
    private int animStart;
    private int animEnd;

    // -----------------------------------------------------------------------
    // Round state
    // -----------------------------------------------------------------------
    public LevelNode chainSprite;            // node the player is at or heading to
    public static boolean levelRunning;      // true when the round was won
    public int enemyTimer;
    public int stepLimit;
    public int hostX;
    public int[] pathNodes2 = null;
    public short beatInterval;
    public short hits;
    public short currentNote;
    public EnemyChar alertSprite;            // reaction prompt sprite
    public EnemyChar effectSprite;           // key prompt sprite
    public int pendingKey;                   // key (1-based) the player has to press
    private short[] pathNodes;               // [0] = count, then cumulative weights
    public static int roundMask;             // key bits collected this round
    public static int jumpTimer;             // key bits collected over all rounds
    public int targetCount;

    /**
     * soundRates is indexed by key minus 1. The value is stored in lineBuf, and the value plus 1
     * picks the prompt's action.
     */
    public static final byte[] soundRates   = {  8,  0, 10, 12,  2, 16, 14,  4,  6, 20 };
    /**
     * speedFactors sets the frames used to time and judge a throw per difficulty. stepOffsets
     * holds two launch heights per difficulty.
     */
    public static final byte[] speedFactors = { 17, 16, 15 };
    public static final byte[] stepOffsets  = { 40, 80, 36, 76, 32, 72 };
    /**
     * These are the reaction animation lengths in frames, and the hit window lies inside them.
     */
    public static final byte[] widthFactors = { 9, 9 };


    private final void runFrame() {
        if (state != 2) {
            if (state == 3) {
                // A player sprite of kind 2 skips scoring and goes straight to results.
                if (this.playerSprite.kind != 2) {
                    this.levelRunning = false;
                    // targetCount counts prompts shown and phase counts correct keys, so the round
                    // is won with at most one prompt missed, or once key 2 (bit value 2) was
                    // pressed. Variants 7 and 8 replace this test: only key 8 (bit value 128)
                    // wins.
                    if (this.phase >= this.targetCount - 1 || (roundMask & 2) != 0) {
                        this.levelRunning = true;
                    }
                    if (this.variant == 7 || this.variant == 8) {
                        this.levelRunning = (roundMask & 128) != 0;
                    }
                    // Entries equal to 20 mark missed keys; three misses lose the round
                    if (this.variant == 1) {
                        int misses = 0;
                        for (int k = 0; k < this.phase; k++) {
                            if (this.lineBuf[k] == (byte)20) misses++;
                        }
                        // At least one entry must not be a miss, and exactly three misses lose
                        // regardless.
                        this.levelRunning = (this.phase - misses) > 0;
                        if (misses == 3) this.levelRunning = false;
                    }

                    // The floor of 0 is checked on the int sum before narrowing to short. There is
                    // no upper limit.
                    this.stats[0] = (short)(this.stats[0] + animTable[0] < 0 ? 0 : this.stats[0] + animTable[0]);
                    this.stats[1] = (short)(this.stats[1] + animTable[1] < 0 ? 0 : this.stats[1] + animTable[1]);
                    // A win adds a quarter of animTable[2] and a loss subtracts all of it, so 20
                    // gives +5 or -20. The compound += narrows back to short, and the next line
                    // clamps the result to 0..100.
                    this.stats[2] += this.levelRunning ? (animTable[2] >> 2) : (-animTable[2]);
                    this.stats[2] = (this.stats[2] < 0) ? 0 : (this.stats[2] > 100 ? 100 : this.stats[2]);
                    this.stats[3] = (short)(this.stats[3] + animTable[3] < 0 ? 0 : this.stats[3] + animTable[3]);

                    if (this.stats[4] < 101) {
                        int extra = 5 + (this.levelRunning ? 0 : 2);
                        // A win adds animTable[5 + tier] and a loss adds animTable[7 + tier],
                        // where tier = animFrame >> 1, scaled by the number of recorded entries.
                        // Multiplying before dividing keeps small results: a modifier of 30 with 7
                        // entries gives 210 / 100 = 2, while 30 / 100 * 7 would give 0.
                        this.stats[4] += animTable[extra + (animFrame >> 1)] * this.phase / 100;
                        if (this.variant == 1 && !this.levelRunning) {
                            this.stats[4] += (animFrame >> 1 == 0) ? animTable[9] : animTable[10];
                        }
                        this.stats[4] = (this.stats[4] < 0) ? 0 : (this.stats[4] > 100 ? 100 : this.stats[4]);
                    }

                    jumpTimer |= roundMask; // remember this round's collected keys


                    if (this.enemySprite != null) {
                        this.enemySprite.setAction(2);
                        this.enemySprite.advance();
                    }
                    this.playerSprite.setAction(2);
                    this.playerSprite.advance();
                }
                this.state = 5;
                nextSequence();
                return;
            }
            if (this.state == 5) {
                this.playerSprite.advance();
                if (this.enemySprite != null) this.enemySprite.advance();
                // & binds tighter than |, so either bit 16 or bit 256 restarts.
                if ((this.keyState & 16 | this.keyState & 256) != 0) {
                    restartLevel();
                }
            }
            return;
        }

        this.playerSprite.advance();
        distanceTraveled++;

        if (this.enemySprite != null) {
            this.enemySprite.advance();
            // direction scales the per-frame step, so 0 halts the enemy without clearing
            // bgScrollX/Y. Positions are 8.8, and >> 8 gives pixels.
            this.barWidth += this.bgScrollX * this.direction;
            this.enemyScriptIndex  += this.bgScrollY * this.direction;
            int pixelX = this.barWidth >> 8;
            int pixelY = this.enemyScriptIndex >> 8;
            this.enemySprite.x = pixelX;
            this.enemySprite.y = pixelY;

            if (this.variant == 1) {
                // Staircase mode enemy AI: follows its own path of nodes
                if (this.currentNote > 0) {
                    if (this.enemySprite.mode == 1) {
                        // Enemy waiting -- move on once the player is close enough
                        int dx = pixelX - this.playerSprite.x + 60;
                        if (dx < (screenWidth >> 1) && this.playerSprite.mode != 1 || this.chainSprite == null) {
                            this.currentNote++;
                            int nx = LevelNode.nodes[this.pathNodes2[this.currentNote]].x;
                            int ny = LevelNode.nodes[this.pathNodes2[this.currentNote]].y;
                            this.enemyTimer = 0;
                            this.stepLimit   = setPathTarget(nx, ny, false, 2);
                            this.enemySprite.mode = 6;
                        }
                    } else if (++this.enemyTimer > this.stepLimit) {
                        // Timer expired -- move on or idle
                        if (this.currentNote == this.beatInterval - 1) {
                            // Last node: reset enemy back to start
                            this.barWidth  = (LevelNode.nodes[this.pathNodes2[0]].x - 500) << 8;
                            this.enemyScriptIndex = LevelNode.nodes[this.pathNodes2[0]].y << 8;
                            this.currentNote   = 0;
                            this.direction = 0;
                            this.enemySprite.mode = 1;
                            // currentNote 0 switches this AI off, since it only runs while
                            // currentNote > 0, and 99999 keeps the timer from expiring.
                            this.stepLimit = 99999;
                        } else {
                            // Random move-or-idle decision
                            int rnd = nextRandomBits(8) % 4;
                            // The enemy always moves on from the second-to-last node, so it never
                            // idles on or marks that entry. Elsewhere it moves on one time in four
                            // (rnd 0).
                            if (this.currentNote == this.beatInterval - 2) rnd = 0;
                            if (rnd == 0) {
                                this.currentNote++;
                                int nx = LevelNode.nodes[this.pathNodes2[this.currentNote]].x;
                                int ny = LevelNode.nodes[this.pathNodes2[this.currentNote]].y;
                                this.enemyTimer = 0;
                                this.stepLimit   = setPathTarget(nx, ny, false, 2);
                            } else {
                                this.enemySprite.advance();
                                this.stepLimit   = 8;
                                this.enemyTimer = 0;
                                this.direction = 0;
                                this.enemySprite.setAction(12);
                                this.enemySprite.mode = 1;
                                // Mark this path node (high bits)
                                this.pathNodes2[this.currentNote] |= 0xf000;
                            }
                        }
                    }
                }
            } else {
                // Normal (non-Staircase) mode enemy AI: proximity-based chase
                if (++this.enemyTimer > this.stepLimit) {
                    int dxAbs = Math.abs(this.enemySprite.x - this.playerSprite.x);
                    int dyAbs = Math.abs(this.enemySprite.y - this.playerSprite.y);
                    if (this.chainSprite == null) {
                        if (this.enemySprite.kind != 2) {
                            this.enemySprite.setAction(2);
                            this.enemySprite.advance();
                            this.stepLimit = 99;
                            this.enemyTimer = 0;
                            this.direction = 0;
                        } else {
                            this.enemyTimer = 0;
                            this.stepLimit = 99;
                        }
                    } else if (dxAbs * dxAbs + dyAbs * dyAbs < 820) {
                        // Enemy close to the player -- stop
                        this.enemySprite.setAction(2);
                        this.enemySprite.advance();
                        this.stepLimit = 8;          // short timer
                        this.enemyTimer = 0;
                        this.direction = 0;
                    } else {
                        // Enemy too far -- steer toward player
                        this.enemyTimer = 0;
                        int offX = nextRandomBits(8) % 20;
                        int offY = nextRandomBits(8) % 20;
                        // The target sits 10..29 px left of and below the player, or 30..49 px on
                        // an axis where the enemy is already within 30 px.
                        int tx = this.playerSprite.x - (offX + (dxAbs < 30 ? 30 : 10));
                        int ty = this.playerSprite.y + (offY + (dyAbs < 30 ? 30 : 10));
                        this.stepLimit = setPathTarget(tx, ty, false, 25);
                    }
                }
            }
        }

        // Player follows the chain of nodes
        if (this.chainSprite != null) {
            if (this.playerSprite.mode == 1) {
                // Player waits on a node for a key press
                this.effectSprite.advance();
                this.animStart++;
                boolean throwPending = false;
                if (this.keyState != 0) {
                    this.keyState = 0;
                    if (this.keyCode == 48 + this.pendingKey) {
                        // Correct key pressed
                        if (this.variant == 1 && (this.pathNodes2[this.hits] & 61440) != 0) {
                            // Staircase mode marked node: toggle miss indicators
                            if (this.playerSprite.frame != 0 && this.playerSprite.frame != -1) {
                                if (this.playerSprite.frame == 10) {
                                    this.playerSprite.frame = 11;
                                } else if (this.playerSprite.frame == 11) {
                                    this.levelRunning = false;
                                    this.chainSprite = null;
                                    throwPending = true;
                                }
                            } else {
                                this.playerSprite.frame = 10;
                            }
                            this.effectSprite.visible = false;
                            // On a marked node the key becomes 10, so the lines below store
                            // soundRates[9] = 20, the miss value counted at round end, and set bit
                            // 512 in roundMask. Points from animTable[4] are still added.
                            this.pendingKey = 10;
                        }
                        // Correct input: append to lineBuf, set the key's bit and score points
                        byte note = this.soundRates[this.pendingKey - 1];
                        this.lineBuf[this.phase++] = note;
                        roundMask |= 1 << (this.pendingKey - 1);
                        this.levelIndex += animTable[4];
                        this.effectSprite.visible = false;
                    } else {
                        // Wrong key: cancel attempt
                        this.effectSprite.visible = false;
                    }
                    // Any key press ends the wait, because animStart 31 passes the > 30 test below
                    // in this same frame. Without a key the player leaves after 31 frames, and the
                    // prompt counts as missed because targetCount grew but phase did not.
                    this.playerSprite.setAction(32);
                    this.playerSprite.advance();
                    this.animStart = 31;
                }

                // After the pause, head for the next node
                if (this.animStart > 30 && this.menuItems == null && !throwPending) {
                    this.animStart = 0;
                    this.playerSprite.mode = 6;
                    if (this.variant == 1) {
                        // hits is pre-incremented, so it counts nodes taken and indexes the next
                        // entry. & 255 strips the mark bits.
                        this.chainSprite = LevelNode.nodes[this.pathNodes2[++this.hits] & 255];
                    } else {
                        byte linkNum = this.chainSprite.linkCount;
                        // The modulo needs linkCount >= 1. The landing code below sets mode 1 only
                        // for nodes that have links.
                        int link = this.chainSprite.firstLink + nextRandomBits(4) % linkNum;
                        this.chainSprite = LevelNode.nodes[LevelNode.links[link]];
                        this.hits++;
                    }
                    setTargetPixel(this.chainSprite.x, this.chainSprite.y, false, 25);
                }
            } else {
                // Player moving toward the next node
                this.camStartX += this.aimX * this.dirFlag;
                this.camStartY += this.aimY * this.dirFlag;

                // Arrived at the target node?
                if (this.camStartX > this.fallStart - 400 && this.camStartX < this.fallStart + 400
                        && this.camStartY > this.fallEnd - 400 && this.camStartY < this.fallEnd + 400) {
                    this.aimX = 0;
                    this.aimY = 0;
                    this.camStartX = this.fallStart;
                    this.camStartY = this.fallEnd;

                    // A node with no links ends the chain, and the next frame turns that into
                    // state 3.
                    if (this.chainSprite.linkCount < 1) {
                        this.chainSprite = null;
                    } else {
                        // Land animation
                        this.playerSprite.setAction(27);
                        this.playerSprite.advance();
                        this.playerSprite.mode = 1;

                        // Weighted random pick of the next key
                        int roll = nextRandomBits(16) % this.pathNodes[this.pathNodes[0]];
                        short k = 0;
                        for (; roll > this.pathNodes[++k] - 1; ) {}
                        int pick = k - 1;
                        if (pick - 1 > this.pathNodes[0]) pick = this.pathNodes[0] - 1;

                        // On the sixth node, force a key whose bit is still missing
                        if (this.hits == 6) {
                            if (this.variant == 7 || this.variant == 8) {
                                if ((roundMask & 128) == 0) pick = 7;
                            } else {
                                if ((roundMask & 2) == 0) pick = 1;
                            }
                        }

                        this.pendingKey = pick + 1;
                        this.targetCount++;

                        this.effectSprite.visible = true;
                        this.effectSprite.setAction(this.soundRates[pick] + 1);
                        this.effectSprite.advance();
                    }
                }

                // Player follows the movement
                this.playerSprite.x = this.camStartX >> 8;
                this.playerSprite.y = this.camStartY >> 8;
            }
        } else {
            this.state = 3;
        }

        int halfW = screenWidth >> 1;
        int halfH = screenHeight >> 1;
        this.moveTargetX = this.playerSprite.x;
        this.moveTargetY = this.playerSprite.y;
        // In variant 1 the camera leads a third of a screen to the right.
        if (this.variant == 1) this.moveTargetX += screenWidth / 3;
        clampScroll();
        // moveView takes the top-left corner, so half the screen is subtracted to centre the view
        // on the camera point.
        this.tileMap.moveView(this.cameraX - halfW, this.cameraY2 - halfH);
    }

    // ---- Moves the camera toward its target and keeps it inside the bounds ----

    private void clampScroll() {
        // Each axis moves at most scrollSpeed px per frame and snaps when closer. The bounds are
        // applied only on frames where that axis moves.
        int d;
        if ((d = this.moveTargetX - this.cameraX) != 0) {
            if (Math.abs(d) < scrollSpeed) this.cameraX = this.moveTargetX;
            else if (d > 0) this.cameraX += scrollSpeed;
            else this.cameraX -= scrollSpeed;
            if (this.cameraX < this.cameraMinX) this.cameraX = this.cameraMinX;
            else if (this.cameraX > this.cameraMaxX) this.cameraX = this.cameraMaxX;
        }
        if ((d = this.moveTargetY - this.cameraY2) != 0) {
            if (Math.abs(d) < scrollSpeed) this.cameraY2 = this.moveTargetY;
            else if (d > 0) this.cameraY2 += scrollSpeed;
            else this.cameraY2 -= scrollSpeed;
            if (this.cameraY2 < this.cameraMinY) { this.cameraY2 = this.cameraMinY; return; }
            if (this.cameraY2 > this.cameraMaxY) this.cameraY2 = this.cameraMaxY;
        }
    }

    // -----------------------------------------------------------------------
    // stepMainPath -- per-frame tick of the projectile round
    // -----------------------------------------------------------------------
    private final void stepMainPath() {
        // In this round distanceTraveled counts down once per frame as the round clock. lineBuf[0]
        // and lineBuf[1] count hits and misses rather than keys.
        if (this.state == 2) {
            this.alertSprite.advance();
            this.enemySprite.advance();
            this.playerSprite.advance();
            this.bonusSprite.advance();
            distanceTraveled--;

            if (this.bonusSprite.visible) {
                this.camStartX += this.aimX * this.speedScale;
                this.camStartY += this.aimY * this.speedScale;
                // Gravity adds 80/256 px per frame to the vertical speed each frame.
                this.aimY += 80;
                this.bonusSprite.x = this.camStartX >> 8;
                this.bonusSprite.y = this.camStartY >> 8;
            }

            // Prompt input -- the pressed key picks the reaction
            if (this.alertSprite.visible && this.keyState != 0) {
                this.alertSprite.visible = false;
                if ((this.keyState & 1) != 0) {
                    this.playerSprite.setAction(43);
                    this.playerSprite.advance();
                    this.playerSprite.mode = 2;
                    this.animStart = 0;
                    this.animEnd   = widthFactors[0];
                } else if ((this.keyState & 2) != 0) {
                    this.playerSprite.setAction(47);
                    this.animStart = 0;
                    this.animEnd   = widthFactors[1];
                    this.playerSprite.mode = 9;
                }
                this.keyState = 0;
            }

            // Projectile in flight -- check the timing near the end of its flight
            if (this.bonusSprite.visible) {
                // enemyTimer restarts at launch, so at difficulty 0 (17) the prompt hides at frame
                // 13 and the throw is judged at frame 15.
                if (this.enemyTimer == speedFactors[difficulty] - 4) {
                    this.alertSprite.visible = false;
                }
                if (this.enemyTimer == speedFactors[difficulty] - 2) {
                    boolean missed = false;
                    // A hit needs the matching reaction in its active frames, else a miss
                    if (this.pendingKey == 2) {
                        // The active frames are animStart 2..widthFactors - 2, which is 2..7 for
                        // 9.
                        if (this.playerSprite.mode == 2 && this.animStart > 1
                                && this.animStart < widthFactors[0] - 1) {
                            this.lineBuf[0]++;
                            this.levelIndex += animTable[4];
                        } else {
                            this.lineBuf[1]++;
                            missed = true;
                        }
                    }
                    if (this.pendingKey == 8) {
                        if (this.playerSprite.mode == 9 && this.animStart > 1
                                && this.animStart < widthFactors[1] - 1) {
                            this.lineBuf[0]++;
                            this.levelIndex += animTable[4];
                        } else {
                            this.lineBuf[1]++;
                            missed = true;
                        }
                    }
                    if (missed) {
                        this.bonusSprite.visible = false;
                        // Frame 0 becomes 10 on the first miss and 11 on the second.
                        if (this.playerSprite.frame == 0) this.playerSprite.frame = 10;
                        else if (this.playerSprite.frame == 10) this.playerSprite.frame = 11;
                    }
                    // 3 misses ends the round immediately
                    if (this.lineBuf[1] >= 3) this.state = 3;
                }
            }

            this.enemyTimer++;
            if (this.animEnd > 0) {
                // Player in reaction animation
                if (this.animStart++ > this.animEnd) {
                    this.playerSprite.setAction(2);
                    this.animStart = 0;
                    this.animEnd   = 0;
                    this.playerSprite.advance();
                    this.playerSprite.mode = 1;
                }
            } else {
                // Between throws -- launch the next projectile
                if (this.enemyTimer > this.stepLimit) {
                    // With the clock at 3 or less, the round ends at the next launch time instead
                    // of throwing.
                    if (distanceTraveled <= 3) {
                        this.state = 3;
                        this.alertSprite.visible = false;
                        this.bonusSprite.visible = true;
                        return;
                    } else {
                        this.enemyTimer = 0;
                        this.bonusSprite.visible = true;
                        this.camStartX   = this.enemySprite.x << 8;
                        this.camStartY   = this.enemySprite.y << 8;
                        int dir = nextRandomBits(4) & 1;
                        // The launch speed spreads stepOffsets[difficulty * 2 + dir] px over
                        // speedFactors[difficulty] frames, in 8.8. Difficulty 0 with dir 0 gives
                        // -(40 << 8) / 17 = -602. difficulty must be 0..2.
                        this.aimY = -((stepOffsets[difficulty * 2 + dir] << 8) / speedFactors[difficulty]);
                        // dir 0 wants key 2 and dir 1 wants key 8, matching the reactions to key
                        // bits 1 and 2 that are judged below.
                        this.pendingKey = 2 + dir * 6;
                        this.alertSprite.setAction(dir);
                        this.alertSprite.advance();
                        // In this round pathNodes2[0] and [1] are the prompt heights for each
                        // direction.
                        this.alertSprite.y = this.pathNodes2[dir];
                        this.alertSprite.visible = true;
                        this.beatInterval--;
                    }
                }
                if (distanceTraveled <= 3) distanceTraveled = 2;
            }
        } else if (this.state == 3) {
            // animEnd 2 makes the results screen ignore restart keys for its first three frames.
            this.animEnd = 2;
            this.animStart = 0;
            this.state = 5;
            this.alertSprite.visible = false;
            this.bonusSprite.visible = false;
            this.playerSprite.setAction(40);
            this.enemySprite.setAction(2);

            int misses = this.lineBuf[1];
            this.levelRunning = misses < 3;

            this.stats[0] = (short)(this.stats[0] + animTable[0] < 0 ? 0 : this.stats[0] + animTable[0]);
            this.stats[1] = (short)(this.stats[1] + animTable[1] < 0 ? 0 : this.stats[1] + animTable[1]);
            this.stats[2] += this.levelRunning ? (animTable[2] >> 2) : (-animTable[2]);
            this.stats[2] = (this.stats[2] < 0) ? 0 : (this.stats[2] > 100 ? 100 : this.stats[2]);
            // This round applies animTable[3] twice.
            int boost = animTable[3] + animTable[3];
            this.stats[3] = (short)(this.stats[3] + boost < 0 ? 0 : this.stats[3] + boost);
            if (this.stats[4] < 101) {
                int extra = 5 + (this.levelRunning ? 0 : 2);
                // Unlike runFrame, this round does not scale the stats[4] modifier by entry count.
                this.stats[4] += animTable[extra + (animFrame >> 1)];
                this.stats[4] = (this.stats[4] < 0) ? 0 : (this.stats[4] > 100 ? 100 : this.stats[4]);
            }
            nextSequence();
        } else if (this.state == 5) {
            this.enemySprite.advance();
            this.playerSprite.advance();
            if (this.animStart++ > this.animEnd) {
                if ((this.keyState & 16 | this.keyState & 256) != 0) restartLevel();
            }
        }
    }

    // -----------------------------------------------------------------------
    // updateStateMachine -- per-frame tick of the race round
    // -----------------------------------------------------------------------
    private final void updateStateMachine() {
        // Player and enemy keep the fixed gap barWidth and both follow camStartX. Positive speed
        // pushes the player past hostX - 25, a loss. The negative speed from spending power pushes
        // the enemy under hostX + 25, a win.
        if (this.state == 2) {
            // --- RUN state ---
            this.enemySprite.advance();
            distanceTraveled++;

            if (this.playerSprite.mode != 2 && this.enemySprite.mode != 2) {
                int speed = 50 + this.pathNodes2[difficulty];

                // Key 0x10 spends stored power
                if ((this.keyState & 16) != 0 && this.currentNote > 0) {
                    speed = -100 - this.currentNote - this.pathNodes2[animFrame];
                    // Each use costs 35 power, floored at 0, and resets phase so charging restarts
                    // after six frames.
                    this.currentNote = (short)(this.currentNote - 35 < 0 ? 0 : this.currentNote - 35);
                    this.keyState = 0;
                    this.phase = 0;
                }
                // phase is a byte, so after 127 the ++ wraps to -128 and charging pauses until it
                // climbs past 6 again. Charging adds 62 per frame, capped at 500.
                if (++this.phase > 6) {
                    this.currentNote = (short)(this.currentNote + 62 > 500 ? 500 : this.currentNote + 62);
                    this.playerSprite.setAction(53);
                    this.playerSprite.advance();
                } else {
                    this.playerSprite.advance();
                }

                this.camStartX += speed;
                this.bgScrollX  = this.camStartX >> 8;
                this.playerSprite.x = this.bgScrollX;
                this.enemySprite.x  = this.bgScrollX + this.barWidth;

                // Either runner reached the host
                if (this.bgScrollX > this.hostX - 25) {
                    this.levelRunning = false;
                    this.playerSprite.setAction(45);
                    this.playerSprite.mode = 2;
                    this.animStart = 0;
                    this.animEnd   = 9;
                    this.enemySprite.frame = 0;
                    this.enemySprite.setAction(40);
                    this.enemySprite.advance();
                } else if (this.bgScrollX + this.barWidth < this.hostX + 25) {
                    this.levelRunning = true;
                    this.enemySprite.setAction(45);
                    this.enemySprite.mode = 2;
                    this.animStart = 0;
                    this.animEnd   = 9;
                    this.playerSprite.frame = 0;
                    this.playerSprite.setAction(40);
                    this.playerSprite.advance();
                }
            } else {
                // One runner has been caught
                this.playerSprite.advance();
                if (this.playerSprite.mode == 2) {
                    // The caught runner slides 5 px per frame.
                    this.playerSprite.x += 5;
                } else if (this.enemySprite.mode == 2) {
                    this.enemySprite.x -= 5;
                }
                // With animEnd 9 the slide lasts 11 frames before results.
                if (this.animStart++ > this.animEnd) {
                    this.state = 3;
                    if (this.playerSprite.mode == 2) {
                        this.playerSprite.frame = 11;
                        this.playerSprite.setAction(40);
                        this.playerSprite.advance();
                    } else if (this.enemySprite.mode == 2) {
                        this.enemySprite.frame = 11;
                        this.enemySprite.setAction(40);
                        this.enemySprite.advance();
                    }
                }
            }
        } else if (this.state == 3) {
            // Transition to results
            this.animEnd  = 14;
            this.animStart = 0;
            this.state = 5;

            // A win adds twice animTable[4] in points.
            int bonus = this.levelRunning ? animTable[4] * 2 : 0;
            this.levelIndex += bonus;

            this.stats[0] = (short)(this.stats[0] + animTable[0] < 0 ? 0 : this.stats[0] + animTable[0]);
            this.stats[1] = (short)(this.stats[1] + animTable[1] < 0 ? 0 : this.stats[1] + animTable[1]);
            this.stats[2] += this.levelRunning ? (animTable[2] >> 2) : (-animTable[2]);
            this.stats[2] = (this.stats[2] < 0) ? 0 : (this.stats[2] > 100 ? 100 : this.stats[2]);
            this.stats[3] = (short)(this.stats[3] + animTable[3] < 0 ? 0 : this.stats[3] + animTable[3]);
            if (this.stats[4] < 101) {
                int extra = 5 + (this.levelRunning ? 0 : 2);
                this.stats[4] += animTable[extra + (animFrame >> 1)];
                this.stats[4] = (this.stats[4] < 0) ? 0 : (this.stats[4] > 100 ? 100 : this.stats[4]);
            }
            nextSequence();
        } else if (this.state == 5) {
            this.enemySprite.advance();
            this.playerSprite.advance();
            if (this.animStart++ > this.animEnd) {
                if ((this.keyState & 16 | this.keyState & 256) != 0) restartLevel();
            }
        }
    }
}
