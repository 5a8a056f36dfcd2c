import javax.microedition.lcdui.Graphics;

/**
 * Screen logic for the dog-care world view and its mini-games. Most state is static, so values
 * like stats, collected and savedClip carry over between instances and resets.
 */
public final class GameScreen {
    public static Graphics graphics;
    private DogCareScreen canvas;
    private boolean paused;
    private boolean suspended;
    public static int anchorX;
    public static int anchorY;
    public static int anchorMode;
    public static int screenWidth;
    public static int screenHeight;
    public static GameScreen instance;
    private int keyState;
    private int keyCode;
    public boolean active;
    private boolean dirty2 = false;
    public String[] menuItems;
    private static int prevFontId = 0;
    private static int currentSelection;
    private int firstVisibleItem;
    private int hoverIndex = -1;
    private static int fontTimer;
    private static int fontSize;
    public static short[] activeSlots = new short[4];
    public static short[][] cellGrid;
    private boolean forceSlots = false;
    public boolean disabled;
    public boolean clearRequested;
    public int lastState = -1;
    private static int lastKeyA = -1;
    private static int lastKeyB = -1;
    private static int lastKeyC = -1;
    public static int frameCounter;
    public static boolean enabled = true;
    public static final byte[] bonusTable = {
            1, 1, 1, 1, 1, 1, 13, 9,
            5, 1, 2, 1, 1, 5, 0, 0};
    public static int actionMode = -1;
    public MenuItem ballSprite;
    // index of the entry with id 0 in layoutIds
    public static int defaultLayoutIndex;
    public static int[] layoutIds;
    public static byte[] layoutFlags;
    public static int[] colorsTop;
    public static int[] colorsBottom;
    public static short[] levelData;
    public static short[] cameraPositions;
    public int levelIndex2;
    public int baseProgress;
    public static int levelIndex = 0;
    public static short[] stats;
    public static byte[] animTable;
    public static int idleLimit = 190;
    public static int idleCounter = 0;
    /**
     * Index 0 holds the entry count and entries start at index 1, so entry v is read from
     * collected[v + 1].
     */
    public static short[] collected = new short[64];
    public static byte playerIndex = 0;
    private byte[] lineBuf;
    private byte phase;
    public MenuItem bgSprite;
    public MenuItem markerSprite;
    public static int stageTimer;
    public static short activeItem;
    private static int lastBgId = -1;
    public static int cameraLock;
    public static int variant = 0;
    public static int difficulty;
    public static int distanceTraveled;
    public static int timer;
    public static int maxTime = 585;
    public static int stageStep = 0;
    public static int state = -1;
    public static int characterType;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int bottomBound;
    public static final int[] defaultClip = {-1, -1, 999999, 999999};
    /**
     * The order is top, left, bottom, right. The -1 and 999999 in defaultClip mark a side as
     * unset, so a restore falls back to the map edge for it.
     */
    public static int[] savedClip = defaultClip;
    public static boolean hasSavedClip = false;
    public static int lastKey = -1;
    public MenuItem cursorSprite;
    public MenuItem playerSprite;
    public MenuItem enemySprite;
    public MenuItem viewSprite;
    public TileMap tileMap;
    private LevelNode[] entries;
    private int[] collisionTable;
    public static short[] levelFlags;
    public static int eventCount;
    public static int[] eventData;
    public static int colCount;
    public static short[] flagTable;
    public static int cellCount;
    private MenuItem[] actors;
    private MenuItem[] actorSprites;
    private MenuItem[] hazardSprites;
    public static int[] slotTable;
    public static int eventCounter;
    private MenuItem[] decorSprites;
    private int activeEffect;
    public static MenuItem targetSprite;
    private boolean autoScroll;
    private int halfWidth;
    private int halfHeight;
    private int heroOffsetX;
    private int marginLeft;
    private int heroOffsetY;
    private int marginTop;
    public static byte frameDelay;
    public boolean dirty;
    public int pendingAction;
    public static int lives = 4;
    private int moveTargetX;
    private int moveTargetY;
    private int cameraX;
    private int cameraY;
    private int cameraMinX;
    private int cameraMinY;
    private int cameraMaxX;
    private int cameraMaxY;
    private int camStartX;
    private int camStartY;
    private int targetX;
    private int targetY;
    private int velocityX;
    private int velocityY;
    private int speedScale;
    private int aimX;
    private int aimY;
    private int scrollSpeedX;
    private int scrollSpeedY;
    private int pathEndX;
    private int pathEndY;
    private int pathStartX;
    private int pathStartY;
    private int jumpOffsetX;
    private int jumpOffsetY;
    private int stepX;
    private int stepY;
    private byte dirFlag;
    private byte direction;
    private int animStart;
    private int animEnd;
    private int animPos;
    public boolean canMove;
    public boolean canJump;
    public boolean canAttack;
    public LevelNode mainNode;
    public LevelNode nextNode;
    public LevelNode prevNode;
    public LevelNode overlayNode;
    public LevelNode extraNode;
    public static int bonusCount;
    public static int lastFrame = -1;
    public short currentCell;
    public short hostCell;
    public MenuItem heldSprite;
    public short cellX;
    public short cellY;
    public short delayC;
    public static int[] scoreTable;
    public static boolean levelRunning;
    public boolean heroVisible;
    public boolean heroFlagA;
    public int score;
    public int bestScore;
    public int stepCounter;
    public int stepLimit;
    public int hostX;
    public int[] pathNodes = null;
    public short itemCount;
    public short hits;
    public short targetHits;
    public boolean started;
    public boolean finished;
    public MenuItem[] pathSprites;
    public MenuItem bullets;
    public byte[] mapData;
    public int mapSize;
    public byte mapFlags;
    public MenuItem arrowSprite;
    public int roundScore;
    private short[] cellBuffer;
    private MenuItem lastSprite;
    public static int stageScore;
    public static int unlockMask;
    public int laneIndex;
    public int[] hitCounters;
    public int beatTimer;
    public int gateQuota;
    public int gateTotal;
    public int gateDelay;
    public int gateCount;
    public int gateCursor;
    public static final byte[] baseHeights = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    public static final byte[] waveHeights = {10, 9, 8, 7, 6, 5, 5, 4, 5, 7, 9, 10, 10};
    public static final int[] pathDeltas = {0, -1, 0, 0, 1, 1, -36, -36, 2, 2, 0, -48, 3, 3, 36, -36, 4, 0, -48, 3, 5, -1, 0,
            0, 6, 4, 48, -3};
    public static final int[] markerOffsets = {57, 48, 45, 62, -5, 2, -4, 3};
    public byte[] gateIds;
    public byte[] gateTypes;
    public byte[] gateRows;
    public byte[] gateParams;
    public static final byte[] frameOrder = {8, 0, 10, 12, 2, 16, 14, 4, 6, 20};
    private static final short[] jumpPattern = {-1200, 0, 4, 6, 0, -950, 2, 8, -900, -900, 1, 9, 900, -900, 3, 7};
    private static final byte[] speedTable = {2, 3, 4, 5};
    private static final short[] turnDeltas = {0, -6, -650, -650, 0, -540, 650, -650, -720, 0, 0, 0, 720, 0, -650, 650, 0, 540, 650, 650};
    public static final byte[] speedFactors = {17, 16, 15};
    public static final byte[] stepOffsets = {40, 80, 36, 76, 32, 72};
    public static final byte[] widthFactors = {9, 9};
    public static final byte[] spawnRates = {8, 11};
    public static final byte[] pitchFactors = {14, 16};
    public static final int[] palette = new int[]{15383938, 15383938, 16617293, 14308098, 16694744, 16694744, 15466523, 7864320, 16777215, 16777215, 13816530, 8553090};
    private MenuItem[] trailSprites;
    private boolean trailActive;
    private int trailX;
    private int trailY;
    private int trailLength;
    private boolean inJump;
    private static long randomSeed = System.currentTimeMillis();
    private int trailTimer;

    // integer square root by bitwise search; -1 for negative input
    public static final int integerSqrt(int i) {
        int i2 = 0;
        int i3 = 0;
        if (i < 0) {
            return -1;
        }
        if (i == 0) {
            return 0;
        }
        if (i <= 2) {
            i3 = 2;
        } else {
            i3 = 1 << 15;
        }
        for (; i3 != 0; i3 >>= 1) {
            int i4;
            if ((i4 = (i2 + i3) * (i2 + i3)) <= i) {
                i2 += i3;
            }
            if (i4 == i) {
                return i2;
            }
        }
        return i2;
    }

    // 48-bit linear congruential generator, returns the top i bits
    public static final int nextRandomBits(int i) {
        // The multiplier, addend and 48-bit mask match java.util.Random, so i should be 1 to 32.
        // For example, i = 4 yields 0 to 15. The seed comes from the clock at class load, so runs
        // differ.
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        return (int) (randomSeed >>> 48 - i);
    }

    public GameScreen(GameCanvas gameCanvas) {
        canvas = (DogCareScreen) gameCanvas;
        levelData = null;
        cameraPositions = null;
        delayC = -1000;
    }

    public final void reset() {
        // Only the first three entries of each row are cleared, so every row needs at least three.
        for (int i = 0; i < cellGrid.length; i++) {
            short[] sArr;
            (sArr = cellGrid[i])[0] = 0;
            sArr[1] = 0;
            sArr[2] = 0;
        }
        // A value of -1 marks a slot as empty.
        for (int i = 3; i >= 0; i--) {
            activeSlots[i] = -1;
        }
        paused = true;
        actionMode = -1;
        pendingAction = -1;
        inJump = false;
        keyCode = 0;
        keyState = 0;
        // Stores the current clip as top, left, bottom, right, then opens the clip to the whole
        // map.
        if (state == 0 && currentCell < 6) {
            lastKey = currentCell;
            savedClip[0] = clipTop;
            savedClip[1] = clipLeft;
            savedClip[2] = bottomBound;
            savedClip[3] = clipRight;
            clipLeft = 0;
            clipRight = tileMap.width;
            clipTop = 0;
            bottomBound = tileMap.height;
        } else if (state == -1 && hasSavedClip && GameCanvas.counter == lastKey) {
            hasSavedClip = false;
            if (savedClip[0] > 0) {
                clipTop = savedClip[0];
            } else {
                clipTop = 0;
                savedClip[0] = defaultClip[0];
            }
            if (savedClip[1] > 0) {
                clipLeft = savedClip[1];
            } else {
                clipLeft = 0;
                savedClip[1] = defaultClip[1];
            }
            // Any saved side outside the map is replaced by the map edge, and its slot goes back
            // to the unset marker.
            if (savedClip[2] < tileMap.height) {
                bottomBound = savedClip[2];
            } else {
                bottomBound = tileMap.height;
                savedClip[2] = defaultClip[2];
            }
            if (savedClip[3] < tileMap.width) {
                clipRight = savedClip[3];
            } else {
                clipRight = tileMap.width;
                savedClip[3] = defaultClip[3];
            }
            lastKey = -1;
        } else {
            clipLeft = 0;
            clipRight = tileMap.width;
            clipTop = 0;
            bottomBound = tileMap.height;
            savedClip = defaultClip;
            lastKey = -1;
        }
        cameraMinX = clipLeft + screenWidth >> 1;
        cameraMinY = clipTop + screenHeight >> 1;
        cameraMaxX = clipRight - (screenWidth >> 1);
        // The bottom row is inclusive, which is why bottomBound - 1 is used here and in the clamps
        // below.
        cameraMaxY = bottomBound - 1 - (screenHeight >> 1);
        heroFlagA = false;
        if (cameraLock == 0) {
            // This is true for a counter of 0 or below. A counter above 1 only counts when it
            // equals itemType, and 1 never does.
            heroFlagA = GameCanvas.counter != 1 && (GameCanvas.counter <= 1 || GameCanvas.counter == canvas.itemType);
        }
        if (autoScroll) {
            if (!heroFlagA) {
                // Camera starts are stored with 8 fractional bits; >> 8 converts them to pixels.
                moveTargetX = cameraX = camStartX >> 8;
                moveTargetY = cameraY = camStartY >> 8;
            } else {
                moveTargetX = cameraX = pathEndX >> 8;
                moveTargetY = cameraY = pathEndY >> 8;
            }
            // Keeps the view inside the clip vertically. For example, with screenHeight 320,
            // cameraY is at least clipTop + 160.
            if (cameraY - (screenHeight >> 1) < clipTop) {
                moveTargetY = cameraY = clipTop + (screenHeight >> 1);
            }
            if (cameraY + (screenHeight >> 1) > bottomBound - 1) {
                moveTargetY = cameraY = bottomBound - 1 - (screenHeight >> 1);
            }
            clampScroll();
        }
        if (cameraLock < 6) {
            marginLeft = -viewSprite.getLeft();
            marginTop = -viewSprite.getTop();
            heroOffsetX = viewSprite.getRight();
            heroOffsetY = viewSprite.getBottom();
            viewSprite.x = cameraX;
            viewSprite.y = cameraY;
            frameDelay = (byte) (6 * (GameCanvas.hasFlag(8) + 1));
            lives = frameDelay;
        }
        // The font size is looked up only while fontTimer is zero. Setting it to 16 skips the
        // lookup on later resets until fontTimer is back at zero.
        if (fontTimer == 0) {
            fontTimer = 16;
            fontSize = Painter.fontSizeOf(prevFontId);
        }
        speedScale = 1024;
        // Stats are created once and kept across resets. The first four start at 25 and stats[4]
        // starts at 0.
        if (stats == null) {
            stats = new short[10];
            levelIndex2 = 0;
            unlockMask = 0;
            stats[0] = 25;
            stats[1] = 25;
            stats[2] = 25;
            stats[3] = 25;
            stats[4] = 0;
        }
        // Mini-games snapshot stats[0..4] into stats[5..9] before play.
        if (cameraLock != 0) {
            for (int i = 0; i < 5; i++) {
                stats[5 + i] = stats[i];
            }
        }
        animStart = 0;
        halfWidth = screenWidth / 2 - 12;
        halfHeight = screenHeight / 2 - 12;
        playerSprite.drawMode = 1;
        playerSprite.colorIndex = 0;
        if (enemySprite != null) {
            // If the sprite cannot update with color 0, it is left at colorIndex -1 instead of
            // ending the reset.
            try {
                enemySprite.colorIndex = 0;
                enemySprite.update();
            } catch (Exception ex) {
                enemySprite.colorIndex = -1;
            }
        }
        mainNode = new LevelNode();
        overlayNode = new LevelNode();
        activeEffect = -1;
        menuItems = null;
        switch (cameraLock) {
            case 0:
                stageStep = 0;
                enemySprite = null;
                stepX = 0;
                stepY = 0;
                cursorSprite.drawMode = 1;
                cursorSprite.setAnimation(4);
                playerSprite.drawMode = 1;
                selectCell();
                variant = 0;
                if (GameCanvas.counter <= 1) {
                    defaultLayoutIndex = 5;
                    // layoutFlags must match layoutIds in length, and defaultLayoutIndex must keep
                    // pointing at the 0 entry.
                    layoutIds = new int[]{40, 41, 43, 42, 48, 0, 25, 30, 10};
                    layoutFlags = new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 0};
                } else if (GameCanvas.counter == canvas.itemType) {
                    defaultLayoutIndex = 4;
                    layoutIds = new int[]{40, 41, 43, 42, 0, 10};
                    layoutFlags = new byte[]{0, 0, 0, 0, 0, 0};
                    int i = DogCareScreen.orderMap[levelIndex];
                    for (int i2 = 0; i2 < 8; i2++) {
                        int bit;
                        // Each of the 8 set bits in unlockMask reveals one actor, chosen from this
                        // level's row of shortTables.
                        if (((bit = 1 << i2) & unlockMask) != 0) {
                            actorSprites[canvas.shortTables[i][i2]].visible = true;
                        }
                    }
                } else {
                    defaultLayoutIndex = 0;
                    layoutIds = new int[]{0, 25};
                    layoutFlags = new byte[]{0, 1};
                }
                // Moving the value from 100 to 101 makes this text show only once.
                if (stats[4] == 100) {
                    forceSlots = false;
                    int i = DogCareScreen.orderMap[levelIndex];
                    keyState = 0;
                    menuItems = null;
                    firstVisibleItem = 0;
                    hoverIndex = -1;
                    activeEffect = -1;
                    setText(DogCareScreen.texts2[DogCareScreen.slotDelays[i]]);
                    stats[4] = 101;
                }
                break;
            case 6:
                buildTrack();
                break;
            case 7:
                loadLevel2();
                break;
            case 8:
                startCountdown();
                break;
            case 9:
                resetLevelState();
                break;
            case 10:
                layoutMenu();
                break;
            case 11:
                layoutTrail();
                break;
            case 12:
                layoutJump();
                break;
            case 13:
                layoutDefault();
                break;
            default:
                break;
        }
        state = 2;
        // Shows the collected entry for this variant and leaves state at 1 instead of 2. This
        // requires variant to be below the count in collected[0].
        if (bonusCount > 0 && collected[0] > 0 && cameraLock > 5 && variant >= 0 && variant < collected[0] && collected[variant + 1] != 0) {
            playerIndex = (byte) (variant + 1 & 0xff);
            firstVisibleItem = 0;
            hoverIndex = -1;
            setText(DogCareScreen.texts2[collected[playerIndex]]);
            state = 1;
        }
        // dirty stays set afterwards, so changeLevel runs once per instance.
        if (cameraLock == 0 && !dirty) {
            changeLevel(hostCell, (short) 0, (short) 0);
            dirty = true;
        }
    }

    private void layoutDefault() {
        levelRunning = false;
        int left = this.cameraX - (screenWidth >> 1);
        // levelData holds an x offset and a y value for each counter. For example, counter 2 reads
        // levelData[4] and levelData[5].
        short offset = levelData[GameCanvas.counter * 2];
        this.playerSprite.x = left + offset;
        this.playerSprite.y = levelData[GameCanvas.counter * 2 + 1];
        this.playerSprite.drawMode = 1;
        this.enemySprite.y = this.playerSprite.y;
        // The enemy mirrors the player across the screen, the same offset in from the right edge.
        this.enemySprite.x = left + screenWidth - offset;
        this.enemySprite.drawMode = 1;
        this.viewSprite.visible = false;
        if (this.itemCount == this.targetHits) {
            switch (variant) {
                case 0:
                    difficulty = 0;
                    break;
                case 1:
                case 2:
                case 3:
                    difficulty = 1;
                    // Variants 1 to 3 share difficulty 1 and are collapsed to 3.
                    variant = 3;
                    break;
                case 4:
                    difficulty = 2;
                    break;
                default:
                    break;
            }

            this.playerSprite.colorIndex = 0;
            this.enemySprite.colorIndex = characterType == 4 ? -1 : 0;
            if (this.pathNodes == null) {
                this.pathNodes = new int[64];
            }

            this.pathNodes[0] = this.playerSprite.y - 40;
            this.pathNodes[1] = this.playerSprite.y + 5;
            if (this.lineBuf == null) {
                this.lineBuf = new byte[128];
            }

            this.lineBuf[0] = 0;
            this.lineBuf[1] = 0;
            // Shifted by 10 bits. For example, timer 35 gives 35 * 1024 / 70 = 512.
            distanceTraveled = (timer << 10) / 70;
        }

        this.stepCounter = 0;
        // For example, difficulty 0 gives 17 + 5 = 22.
        this.stepLimit = speedFactors[difficulty] + 5;
        this.animStart = 0;
        this.animEnd = 0;
        // This is the gap between the sprites with 8 fractional bits, split over speedFactors
        // steps. For example, a gap of 170 at factor 17 gives -(43520 / 17) = -2560, that is 10
        // pixels per step.
        this.aimX = -((this.enemySprite.x - this.playerSprite.x << 8) / speedFactors[difficulty]);
        speedScale = 1;
        this.bullets.visible = false;
        this.playerSprite.facing = 1;
        this.playerSprite.setAnimation(2);
        this.playerSprite.update();
        // Both sprites are shifted after update, so the shift applies to the new animation's
        // position.
        this.playerSprite.x -= 5;
        this.enemySprite.facing = 1;
        this.enemySprite.setAnimation(characterType == 4 ? 12 : 48);
        this.enemySprite.update();
        this.enemySprite.x -= 5;
        this.bullets.x = this.playerSprite.x + 10;
    }

    private void layoutJump() {
        levelRunning = false;
        distanceTraveled = 1;
        this.stepX = this.playerSprite.x;
        this.stepY = this.playerSprite.y;
        this.playerSprite.facing = 1;
        this.playerSprite.setAnimation(53);
        this.playerSprite.update();
        this.enemySprite.y = this.playerSprite.y;
        // Places the enemy mirrored about hostX, at x = 2 * hostX - player.x.
        this.enemySprite.x = this.playerSprite.x + 2 * (this.hostX - this.playerSprite.x);
        int top = this.playerSprite.getTop();
        int left = this.playerSprite.getLeft();
        // Moves the player by its frame bounds. The moved amount is kept in jumpOffsetX and
        // jumpOffsetY.
        this.playerSprite.x += 30 - left;
        this.playerSprite.y -= 24 + top;
        camStartX = this.playerSprite.x << 8;
        this.playerSprite.drawMode = 1;
        this.jumpOffsetX = this.stepX - this.playerSprite.x;
        this.jumpOffsetY = this.stepY - this.playerSprite.y;
        this.stepX = camStartX >> 8;
        difficulty = characterType;
        this.targetHits = 500;
        this.phase = 0;
        this.enemySprite.facing = 3;
        this.enemySprite.setAnimation(53);
        this.enemySprite.update();
        int enemyTop = this.enemySprite.getTop();
        int enemyLeft = this.enemySprite.getLeft();
        this.enemySprite.x -= 30 + enemyLeft;
        this.enemySprite.y -= 24 + enemyTop;
        this.pathEndX = this.enemySprite.x - this.playerSprite.x;
        this.enemySprite.drawMode = 1;
        // Holds the camera just inside its lower limit before the map view is moved.
        if (this.cameraY > this.cameraMaxY) {
            this.cameraY = this.cameraMaxY - 1;
        }

        int halfW = screenWidth >> 1;
        int halfH = screenHeight >> 1;
        this.tileMap.moveView(this.cameraX - halfW, this.cameraY - halfH);
    }

    private void layoutTrail() {
        levelRunning = false;
        this.playerSprite.y = screenHeight;
        this.enemySprite.colorIndex = -1;
        this.enemySprite.visible = true;
        this.enemySprite.x = this.playerSprite.x;
        this.enemySprite.y = this.playerSprite.y;
        // markerOffsets holds four y values followed by four x values, so levelIndex must be 0 to
        // 3.
        this.arrowSprite.x = this.enemySprite.x - 7 + markerOffsets[levelIndex + 4];
        this.arrowSprite.y = this.enemySprite.y + 29 - markerOffsets[levelIndex];
        this.arrowSprite.setAnimation(0);
        this.arrowSprite.visible = true;
        this.arrowSprite.update();
        int arrowX = this.arrowSprite.x;
        int arrowY = this.arrowSprite.y;
        if (this.pathNodes == null) {
            this.pathNodes = new int[64];
        }

        int var3 = 0;

        // each entry: two raw values, then an x and y offset relative to the arrow
        for (int var4 = 0; var4 < pathDeltas.length >> 2; ++var4) {
            this.pathNodes[var3] = pathDeltas[var3++];
            this.pathNodes[var3] = pathDeltas[var3++];
            this.pathNodes[var3] = arrowX + pathDeltas[var3++];
            this.pathNodes[var3] = arrowY + pathDeltas[var3++];
        }

        this.animStart = 7;
        this.animEnd = 15;
        this.itemCount = 0;
        // For example, gateParams[0] = 34 gives 35 * 1024 / 70 = 512.
        distanceTraveled = (this.gateParams[0] + 1 << 10) / 70;
        this.hits = 0;
        this.targetHits = 0;
        this.phase = 0;
        this.stepCounter = 0;
        this.stepLimit = 7;
        this.roundScore = 0;
        if (this.hitCounters == null) {
            this.hitCounters = new int[2];
        }

        this.hitCounters[0] = 0;
        this.hitCounters[1] = 0;
        this.gateQuota = this.gateParams[1] >> 1;
        this.laneIndex = 0;
        this.gateIds = this.canvas.currentBlob;
        this.gateTypes = this.canvas.currentByteTable;
        this.gateRows = this.canvas.currentExtraBlob;
        this.gateTotal = 0;

        // Negative ids mark empty gates and are not counted.
        for (int var4 = 0; var4 < this.gateIds.length; ++var4) {
            if (this.gateIds[var4] >= 0) {
                ++this.gateTotal;
            }
        }

        // Needs at least one gate with an id of 0 or more, or this divides by zero. For example, 9
        // gates give 1000 / 9 + 1 = 112.
        this.gateDelay = 1000 / this.gateTotal + 1;
        // For example, stats[2] = 25 with a delay of 112 gives 250 / 112 = 2, so the third valid
        // gate is chosen.
        this.gateCount = stats[2] * 10 / this.gateDelay;
        int var5 = 0;

        // find the index of the gateCount-th valid gate
        for (int var6 = 0; var6 < this.gateIds.length; ++var6) {
            if (this.gateIds[var6] >= 0) {
                if (var5 == this.gateCount) {
                    var5 = var6;
                    break;
                }

                ++var5;
            }
        }

        this.enemySprite.setAnimation(this.gateIds[var5]);
        this.enemySprite.update();
        this.itemCount = 0;
        this.beatTimer = 0;
    }

    private void layoutMenu() {
        levelRunning = false;
        if (stats[1] == 100) {
            distanceTraveled = 73;
        }

        // This works out to screenHeight - 17.
        int baseY = 33 + screenHeight - 50 + 0;
        int var2 = 0;
        this.playerSprite.facing = 1;
        this.playerSprite.drawMode = 1;
        this.playerSprite.y = baseY;
        camStartX = this.playerSprite.x << 8;
        this.aimX = 0;
        this.direction = 0;
        this.playerSprite.colorIndex = 0;
        this.playerSprite.setAnimation(0);
        this.playerSprite.update();
        this.animStart = 0;
        this.animEnd = 0;
        this.hits = 2;
        this.enemySprite.drawMode = 1;
        this.enemySprite.y = 49;
        this.enemySprite.x = this.playerSprite.x + 28;
        this.pathEndX = this.enemySprite.x << 8;
        this.stepX = 0;
        this.dirFlag = 1;
        this.enemySprite.colorIndex = -1;
        this.enemySprite.frameIndex = 0;
        this.enemySprite.setAnimation(0);
        this.enemySprite.update();
        this.stepCounter = 0;
        this.stepLimit = 0;
        this.targetHits = this.hits;
        if (this.lineBuf == null) {
            this.lineBuf = new byte[128];
        }

        this.lineBuf[0] = 0;
        this.lineBuf[1] = 0;
        this.phase = 0;
        this.itemCount = 5;
        // Five nodes spread across the screen. For example, screenWidth 240 gives a spacing of 230
        // / 6 = 38.
        int spacing = (screenWidth - 10) / (this.itemCount + 1);
        if (this.pathNodes == null) {
            this.pathNodes = new int[64];
        }

        // Starting two spacings to the left puts the player on the middle node. With a spacing of
        // 38 the nodes sit at x - 76, x - 38, x, x + 38 and x + 76.
        int startX = this.playerSprite.x - (this.itemCount >> 1) * spacing;

        for (int var6 = 0; var6 < this.itemCount; ++var6) {
            this.pathNodes[var6] = startX + spacing * var6;
        }

        this.aimX = (spacing << 8) / 5;
        // spawnRates and pitchFactors have two entries, so variant must be 0 or 1 here.
        difficulty = variant;
        this.stepX = (spacing << 8) / spawnRates[difficulty];
        // Uses the vertical distance from baseY down to 10 below the enemy row at 49, with 8
        // fractional bits, split into pitchFactors steps.
        this.stepY = (baseY - 49 - 10 << 8) / pitchFactors[difficulty];
        this.finished = false;
        int halfW = screenWidth >> 1;
        int halfH = screenHeight >> 1;
        this.tileMap.moveView(this.cameraX - halfW, this.cameraY - halfH);
    }
}
