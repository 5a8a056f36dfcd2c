/*
 * Runs the world view and its mini-game rounds one frame at a time. loadLevel reads a level
 * resource and builds the sprites, actors, trigger table, node graph and tile map, then calls
 * reset. reset works out the clip and camera limits and calls the setup method for gameMode.
 * runFrame then runs either the text-panel states 1 and 4 or the current mode's update method, and
 * paint draws the matching scene. A small script interpreter (startScript and runScript, with up
 * to four activeSlots) moves the camera, shows texts, edits tiles, actors and flags, and can call
 * changeLevel. Changes made by scripts are logged in slotTable, eventData and levelFlags and
 * replayed when a level loads again. Each round ends by applying statChanges to stats;
 * nextSequence then chains result texts and restartLevel goes back to previousLevel.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen logic for the dog-care world view and its mini-games. Most state is static, so values
 * like stats, levelTexts and savedClip carry over between instances and resets.
 */
public final class GameScreen {
    /**
     * Drawing target for drawHud, drawBackground, drawProgressBar and the per-mode draw methods.
     * This class only reads it, so it must be set before paint runs. drawPanel and drawMenu draw
     * through GMIDlet.graphics instead.
     */
    public static Graphics graphics;
    /**
     * The owning screen, cast from the GameCanvas passed to the constructor; the cast throws
     * unless that argument really is a DogCareScreen. It supplies the home level, sprite ids, gate
     * tables, load progress and repaint requests.
     */
    private DogCareScreen canvas;
    /**
     * While true, runFrame skips every update, paint returns right after the loading overlay, and
     * pressKey and releaseKey drop input. reset and suspend set it; resume and the end of
     * changeLevel clear it.
     */
    private boolean paused;
    /**
     * When set, presses and releases are ignored unless a text panel is open.
     */
    private boolean inputLocked;
    public static int anchorX;
    public static int anchorY;
    public static int anchorMode;
    /**
     * Size of the map view, set in loadLevel. screenHeight leaves out the 33-pixel header and the
     * 22-pixel footer, so every camera limit and centring offset is measured on the map area, not
     * on the whole canvas.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set to the running screen at the start of loadLevel and cleared by shutdown.
     */
    public static GameScreen instance;
    /**
     * Bits for the keys held, built by mapKey. With no panel open: 1 up, 2 down, 4 left, 8 right,
     * 16 fire, 256 back, and diagonal keys set two bits at once, so key 49 gives 5 (up plus left).
     * With a panel open only 32, 64, 128 and 256 are produced. Most update code clears it after
     * using a press, so one press acts once.
     */
    private int keyState;
    /**
     * Raw code of the key now down, or 0 after a release. Modes 7, 9 and 11 compare it with '0' +
     * n to read digit keys directly, without going through mapKey.
     */
    private int keyCode;
    /**
     * False after each load. runFrame sets it once frameCounter passes 1; that same step starts
     * the music and the lastKeyA script.
     */
    public boolean active;
    /**
     * Value returned by every runFrame call. Only setActive sets it, and nothing here clears it.
     */
    private boolean gameOver = false;
    /**
     * Wrapped lines of the text panel now shown; null means no panel. Whether it is null decides
     * player movement, stat decay, whether script slots run in updateWorld, and the drawMenu call
     * in every draw method.
     */
    public String[] menuItems;
    /**
     * Font state for the first row of a page. drawMenu passes Painter.nextX from row to row
     * through rowFontId, and handleScrollInput copies that value here when the page changes, so
     * text styling carries across page breaks.
     */
    private static int pageFontId = 0;
    private static int rowFontId;
    /**
     * Index of the first wrapped line shown. Paging moves it in steps of four, the number of rows
     * drawMenu draws.
     */
    private int firstVisibleItem;
    /**
     * Cached height of the panel text; -1 makes drawMenu work it out again from fontSize and the
     * row count.
     */
    private int panelHeight = -1;
    /**
     * fontSize is read from the font on the first reset that finds fontTimer at 0. fontTimer is
     * then set to 16 and never lowered here, so later resets keep that first height.
     */
    private static int fontTimer;
    private static int fontSize;
    /**
     * Script indices now running, -1 for a free slot. startScript fills the highest free slot.
     * updateWorld and clearInput run the slots from 3 down to 0 and free a slot when runScript
     * returns true.
     */
    public static short[] activeSlots = new short[4];
    /**
     * Script rows loaded once from the /scpt resource by readScripts. startScript and runScript
     * keep each script's running position, delay, repeat count and origin in the first five words
     * of its row.
     */
    public static short[][] scripts;
    /**
     * When true, the open panel ignores every key and mapKey keeps the movement mapping. The next
     * script step clears both the panel and this flag, so scripts decide when such texts go away.
     */
    private boolean scriptClosesText = false;
    /**
     * Set by clearInput. Once set, script opcode 47 no longer changes level.
     */
    public boolean disabled;
    /**
     * Fast-forward request. While it is set, runScript zeroes every delay and skips text commands.
     * handleScrollInput and the cutscene back key set it, and updateWorld clears it each frame
     * after the script slots have run.
     */
    public boolean clearRequested;
    /**
     * Script index that runScript refuses to run; -1 refuses none.
     */
    public int lastState = -1;
    /**
     * Script indices with extra roles: lastKeyA starts when the screen activates, lastKeyB and
     * lastKeyC play sound 2 or 3 when started, and when either finishes its repeats runScript
     * calls setActive.
     */
    private static int lastKeyA = -1;
    private static int lastKeyB = -1;
    private static int lastKeyC = -1;
    /**
     * Frames run since the last load. loadLevel zeroes it and changeLevel then sets it to -1, so
     * activation in runFrame waits until it is above 1. drawProgressBar uses its low two bits to
     * blink the change strip.
     */
    public static int frameCounter;
    /**
     * One-time latch for onSpriteDone. The first time the cursor's action-11 animation ends, stats
     * 0 to 4 are copied into 5 to 9 and the 55-frame change flash starts.
     */
    public static boolean enabled = true;
    /**
     * Step added to textEntry in runFrame when a text closes, indexed by gameMode. For example
     * mode 6 steps by 13, mode 7 by 9, mode 8 by 5, mode 10 by 2, and most other modes by 1.
     */
    public static final byte[] bonusTable = {
            1, 1, 1, 1, 1, 1, 13, 9,
            5, 1, 2, 1, 1, 5, 0, 0};
    /**
     * Current world action: -1 none, 15 walking to a picked item (set by a flag-4 trigger), 0
     * interacting with it. updatePlayer changes 15 to 0 when the player reaches pickedSprite.
     */
    public static int actionMode = -1;
    /**
     * Actor sprite picked with the cursor for a kind-15 action. updatePlayer clears it when the
     * player arrives.
     */
    public MenuItem pickedSprite;
    // index of the entry with id 0 in layoutIds
    public static int defaultLayoutIndex;
    /**
     * Animation bases of the wander sheets. startAnimation adds a facing slot to an entry and
     * copies layoutFlags at the same index into direction. reset fills both arrays with the same
     * length for each level type.
     */
    public static int[] layoutIds;
    public static byte[] layoutFlags;
    /**
     * Row colours for drawProgressBar: filled rows take consecutive colorsTop entries from the
     * bar's colorIdx, and empty rows take colorsBottom[row]. Stat bar k starts at colorIdx 4k, so
     * colorsTop needs four entries for each bar.
     */
    public static int[] colorsTop;
    public static int[] colorsBottom;
    /**
     * Two shorts per level, x then y: the player's entry point and the companion's position.
     * loadLevel seeds them, changeLevel and script opcode 58 overwrite them, and mini-game setups
     * read the player pair as the round's anchor.
     */
    public static short[] playerPositions;
    public static short[] companionPositions;
    /**
     * Score shown in the HUD. baseProgress records the score when a race starts, so updateRace can
     * work the race score out again from that base every frame without adding twice.
     */
    public int totalPoints;
    public int baseProgress;
    /**
     * Index of the slotIds entry that matches the dog sprite. dogSlotIndex >> 1 chooses between
     * pairs of stat-4 deltas in statChanges, while markerOffsets and miniGamePlayerSpriteIds use
     * it directly.
     */
    public static int dogSlotIndex = 0;
    /**
     * Ten shorts. Entries 0 to 4 are the live stats and 5 to 9 a copy taken when a round or bonus
     * trip starts. Updates floor stats at 0 and often clamp at 100. Stat 4 uses 100 to trigger the
     * intro text and 101 once it has been shown.
     */
    public static short[] stats;
    /**
     * Twelve signed bytes per level. Entries 0 to 3 are per-stat deltas used by decay and by round
     * results, 4 is the points per success, and 5 to 10 are stat-4 deltas chosen by win, loss,
     * variant and dogSlotIndex.
     */
    public static byte[] statChanges;
    /**
     * Frames between stat decay ticks in updateWorld. The test fires when statCounter passes 190,
     * so the gap is about 190 frames, roughly 13 seconds at 70 ms per frame.
     */
    public static int statInterval = 190;
    public static int statCounter = 0;
    /**
     * Index 0 holds the entry count and entries start at index 1, so entry v is read from
     * levelTexts[v + 1].
     */
    public static short[] levelTexts = new short[64];
    /**
     * Index into levelTexts of the text now shown. runFrame and nextSequence move it forward to
     * chain texts.
     */
    public static byte textEntry = 0;
    /**
     * Per-round scratch bytes: race hit counts, mode-7 key history, the mode-9 layout and key
     * queue, and mode-13 hit and miss counts. Setups allocate 128 bytes once and clear the part
     * they use.
     */
    private byte[] lineBuf;
    /**
     * Per-mode counter: the race lane of lineBuf, correct keys in mode 7, notes in flight in mode
     * 10, finished pairs in mode 9, counted presses in mode 8, and frames without fire in mode 12.
     */
    private byte phase;
    /**
     * Mode-dependent effect sprites. In mode 0, bgSprite draws the completedActions counter and
     * markerSprite the interaction effect; the mini-games reuse both for their own effects.
     */
    public MenuItem bgSprite;
    public MenuItem markerSprite;
    /**
     * Number of finished world actions, drawn by bgSprite as two base-12 digits.
     */
    public static int completedActions;
    /**
     * Template index used for bgSprite in mode 0.
     */
    public static short counterSpriteId;
    /**
     * Id of the background sheet last loaded into image slot 4; -1 forces the next load to read it
     * again.
     */
    private static int lastBgId = -1;
    /**
     * Screen mode read from the level file: 0 is the world view and 6 to 13 pick a mini-game.
     * reset, runFrame and paint all dispatch on it.
     */
    public static int gameMode;
    /**
     * Round variant, set by script opcode 49. loadLevel may reduce it for races, and updateRace
     * puts the raw value back from difficulty at the end of the round.
     */
    public static int variant = 0;
    /**
     * Index into the per-difficulty tables; each mode fills it its own way.
     */
    public static int difficulty;
    /**
     * Round timer in frames, scaled so that roundClock * 70 >> 10 gives seconds. It counts up in
     * some modes and down in others.
     */
    public static int roundClock;
    /**
     * Round length in seconds for mode 13, read from the level file.
     */
    public static int roundSeconds;
    /**
     * Frames without a key before updateWorld sends key 21 to the canvas; 585 frames at 70 ms is
     * about 41 seconds.
     */
    public static int idleTimeout = 585;
    public static int idleFrames = 0;
    /**
     * Round state: -1 while entering or re-entering the world, 0 just loaded, 1 showing the intro
     * text, 2 playing, 3 round over, 4 showing a result text, 5 waiting for a key to leave.
     */
    public static int state = -1;
    /**
     * Rival kind, set by script opcode 55. It indexes slotIds for the rival sprite, and kind 4
     * switches several modes to other animations and rules.
     */
    public static int characterType;
    /**
     * Playable rectangle in map pixels, clipLeft to clipRight across and clipTop to bottomBound
     * down. reset and script opcode 51 set it; the camera limits and the cursor limits are derived
     * from it.
     */
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int bottomBound;
    /**
     * Sentinel bounds: -1 fails the > 0 test and 999999 fails the below-map-size test in reset, so
     * a default entry means "use the map edge".
     */
    public static final int[] defaultClip = {-1, -1, 999999, 999999};
    /**
     * Clip saved when a mini-game is entered, stored top, left, bottom, right; reset restores it
     * on returning to level lastKey while hasSavedClip is set.
     */
    public static int[] savedClip = {-1, -1, 999999, 999999};
    /**
     * Set by restartLevel so that the next reset of the world level restores savedClip.
     */
    public static boolean hasSavedClip = false;
    /**
     * Level whose clip is in savedClip, or -1 when none is saved.
     */
    public static int lastKey = -1;
    /**
     * The main figures. playerSprite is the dog; companionSprite follows in mode 0; enemySprite is
     * the rival in mini-games and is briefly aliased to companionSprite around setPathTarget;
     * viewSprite is the cursor in mode 0 and the projectile in mode 13.
     */
    public MenuItem companionSprite;
    public MenuItem playerSprite;
    public MenuItem enemySprite;
    public MenuItem viewSprite;
    /**
     * Map of the current level, built again by loadLevel; it supplies the pixel size, collision
     * flags and tile edits.
     */
    public TileMap tileMap;
    /**
     * Level nodes; once loaded, the same array as LevelNode.nodes.
     */
    private LevelNode[] entries;
    /**
     * Trigger regions as pairs of ints: a key word (left cell and event id in bits 0-11, top cell
     * in 12-23, script in 24-31) and a data word holding the size, owner and flags. A key of -1
     * marks a removed entry or one owned by the other side.
     */
    private int[] collisionTable;
    /**
     * Log of triggers removed by opcode 25, with the level in bits 8-11 and the pair index in bits
     * 0-7. loadLevel replays it, so a removed trigger stays removed when its level loads again.
     */
    public static short[] levelFlags;
    public static int levelFlagCount;
    /**
     * Queued event switches packed by queueEvent; loadLevel replays the ones for the current level
     * onto the trigger table.
     */
    public static int[] eventData;
    public static int eventDataCount;
    /**
     * Flag records written by setFlagEntry, at most 128 of them.
     */
    public static short[] flagTable;
    public static int flagCount;
    /**
     * actors are drawn y-sorted around the figures. actorSprites are reached through objectTable
     * entries and slot records. touchSprites are the actors and sprites marked touchable, whose
     * animation a fire press switches to 1.
     */
    private MenuItem[] actors;
    private MenuItem[] actorSprites;
    private MenuItem[] touchSprites;
    /**
     * Saved actor properties packed by updateSlot, with slot, level, list, property and value.
     * applySlot replays them when a level loads; -1 marks a free entry.
     */
    public static int[] slotTable;
    public static int slotCount;
    /**
     * Portrait sprites made once from currentDecorSpriteIds. activePortrait chooses the one drawn
     * beside the panel, or -1 for none.
     */
    private MenuItem[] decorSprites;
    private int activePortrait;
    /**
     * Arrow sprite shared by all panels for the scroll and close markers.
     */
    public static MenuItem panelArrowSprite;
    /**
     * When set, reset puts the camera on the player's or the companion's start. loadLevel clears
     * it for modes 8 to 13, which read a camera position from the level file.
     */
    private boolean autoScroll;
    /**
     * Half the view minus 12 px on each axis: the area around the camera centre that idle
     * wandering and the companion stay inside.
     */
    private int halfWidth;
    private int halfHeight;
    /**
     * Extent of the cursor sprite on each side of its position, taken from its bounds in reset.
     * updateWorld scrolls the camera once the cursor's edge would leave the view.
     */
    private int marginRight;
    private int marginLeft;
    private int marginBottom;
    private int marginTop;
    /**
     * Cursor speed in px per frame in mode 0. It is also the default camera step that cutscene end
     * and world frames put back into scrollStep.
     */
    public static byte cursorSpeed;
    /**
     * Set once the arrival script has been started for this instance; restartLevel and script
     * opcode 47 clear it before changing level.
     */
    public boolean arrivalScriptStarted;
    /**
     * objectTable entry chosen by the last fire press, or -1. Script test 400 reads its bits
     * 22-25.
     */
    public int pendingAction;
    /**
     * Most pixels per frame the camera moves toward moveTargetX/Y in updateCamera. Scripts set it,
     * 5000 works as a snap, and values above 1000 go back to cursorSpeed at the end of a world
     * frame.
     */
    public static int scrollStep = 4;
    /**
     * Camera target and current camera centre in map pixels; paint centres the view on cameraX and
     * cameraY.
     */
    private int moveTargetX;
    private int moveTargetY;
    private int cameraX;
    private int cameraY;
    /**
     * Limits for the camera centre, taken from the clip rectangle in reset and clampScroll.
     */
    private int cameraMinX;
    private int cameraMinY;
    private int cameraMaxX;
    private int cameraMaxY;
    /**
     * Player position in 8.8 fixed point for movement in modes 0 and 7 (shift right by 8 for
     * pixels). Modes 8, 10, 12 and 13 reuse it for their own fixed-point positions.
     */
    private int camStartX;
    private int camStartY;
    /**
     * Last 20-pixel cell triggerCells scanned for; setting -1 forces the next call to scan.
     */
    private int lastCellX;
    private int lastCellY;
    /**
     * The player's final destination in 8.8. Waypoint moves leave it as it is while scrollSpeedX/Y
     * change.
     */
    private int heroGoalX;
    private int heroGoalY;
    /**
     * setTargetPixel and setPathTarget divide a distance by speedScale >> 8, so 1024 gives steps
     * of about 4 px. Mode 13 sets it to 1 and uses it as a plain multiplier.
     */
    private int speedScale;
    /**
     * Per-frame player step in 8.8 fixed point; modes 8, 10 and 13 keep their own step here.
     */
    private int aimX;
    private int aimY;
    /**
     * The player's current waypoint in 8.8.
     */
    private int scrollSpeedX;
    private int scrollSpeedY;
    /**
     * Follower (companion or rival) position in 8.8. The race reuses pathEndY as the rival's next
     * obstacle index, and mode 12 reuses pathEndX as the fixed gap between the runners.
     */
    private int pathEndX;
    private int pathEndY;
    /**
     * The follower's current waypoint in 8.8.
     */
    private int companionWaypointX;
    private int companionWaypointY;
    /**
     * The follower's final destination in 8.8 in mode 0. Mode 12 reuses them as the offset from
     * the runners' moved positions back to the rope start.
     */
    private int jumpOffsetX;
    private int jumpOffsetY;
    /**
     * Follower step per frame in 8.8. Several mini-games reuse them for their own speeds or
     * positions.
     */
    private int stepX;
    private int stepY;
    /**
     * Multiplier for stepX/Y: 0 freezes the follower but keeps its step, and 1 or -1 picks the
     * direction.
     */
    private byte dirFlag;
    /**
     * Multiplier for the player's step. startAnimation copies it from layoutFlags, so a sheet
     * whose flag is 0 plays its animation without moving the player.
     */
    private byte direction;
    /**
     * General frame timers: in most modes animStart counts up until it passes animEnd.
     */
    private int animStart;
    private int animEnd;
    /**
     * Frames since the idle companion last checked whether it is inside the view.
     */
    private int idleCheckTimer;
    /**
     * Edge detector for fire: a press acts only if fire was released after the previous action.
     */
    public boolean fireReleased;
    /**
     * True while the cursor or the followed figure pushes the view. It makes the companion's idle
     * check run every frame and selects the alert animation set in startAnimation.
     */
    public boolean viewScrolling;
    /**
     * Set while the player walks to a picked kind-15 item. Flag-4 triggers wait for it.
     */
    public boolean walkingToPicked;
    /**
     * Path nodes. prevNode is the player's current waypoint node and nextNode the one it came
     * from; extraNode is the companion's waypoint. mainNode and overlayNode are scratch nodes
     * placed at the player or the cursor.
     */
    public LevelNode mainNode;
    public LevelNode nextNode;
    public LevelNode prevNode;
    public LevelNode overlayNode;
    public LevelNode extraNode;
    /**
     * Frames left of the stat-change flash. Above 0 it also shows helper arrows, makes layouts
     * alternate in mode 9 and stops decay; -1 switches all of this off.
     */
    public static int bonusCount;
    /**
     * Stat bar that flashes its change on the world screen, or -1.
     */
    public static int flashStat = -1;
    /**
     * Level left by the last changeLevel; restartLevel goes back there.
     */
    public short previousLevel;
    /**
     * Script run once on arriving at a world level; script opcode 47 sets it.
     */
    public short arrivalScript;
    public MenuItem pointerSprite;
    /**
     * Objective cell in objectTable. selectCell turns it into arrowCell, the cell the off-screen
     * pointer aims at. savedTargetItem keeps an objective pushed aside by the empty-stat redirect,
     * -1000 when there is none.
     */
    public short targetItem;
    public short arrowCell;
    public short savedTargetItem;
    /**
     * Packed cells: owner in bits 29-31, layer in 26-28, kind or target in 22-25, highlight field
     * in 11-21, actor sprite index in 0-10.
     */
    public static int[] objectTable;
    /**
     * Result of the current round; each mode's update sets it, and nextSequence and script test
     * 100 read it.
     */
    public static boolean roundWon;
    /**
     * Makes the next updateWorld return right after running the scripts.
     */
    public boolean skipFrame;
    /**
     * Mode 0 only: when true, cursor clicks move the companion instead of the player, and triggers
     * follow the companion.
     */
    public boolean companionWalks;
    /**
     * Race stride frame and the frame count at which it wraps.
     */
    public int raceFrame;
    public int raceFrameLimit;
    /**
     * Frame timer and its limit, reused by most modes.
     */
    public int stepCounter;
    public int stepLimit;
    /**
     * Mode-dependent x target: the race camera finish, the play-round goal, or the host position
     * between the mode-12 runners.
     */
    public int hostX;
    /**
     * 64-int work array shared by all modes: race obstacles, the mode-7 node chain, play timings,
     * note lanes and states, and sequence timestamps.
     */
    public int[] pathNodes = null;
    /**
     * Mode-dependent counters; each mode's setup, update and draw code gives them their meaning.
     */
    public short itemCount;
    public short hits;
    public short targetHits;
    /**
     * Race: true while the player runs with the stride table rather than the plain start push.
     */
    public boolean started;
    /**
     * True while the player walks back into view after drifting out of it.
     */
    public boolean returningToView;
    /**
     * One sprite per obstacle type, moved around to draw every obstacle of that type.
     */
    public MenuItem[] obstacleSprites;
    public MenuItem alertSprite;
    /**
     * Race tile codes for the current tier: negatives make gaps, values below tileThreshold narrow
     * obstacles and the rest wide ones.
     */
    public byte[] trackTiles;
    public int tileThreshold;
    /**
     * Index of the node mode 7 starts from.
     */
    public byte startNode;
    public MenuItem arrowSprite;
    /**
     * Mode 7: the digit key expected, counted from 1. Mode 13: 2 or 8 for the direction of the
     * throw.
     */
    public int roundScore;
    /**
     * Mode 7 key weights: entry 0 holds the count, then cumulative bounds used for a weighted
     * pick.
     */
    private short[] nodeWeights;
    /**
     * Mode 7 sprite used to draw the recent keys.
     */
    private MenuItem lastSprite;
    /**
     * Bit n-1 is set for each key n typed correctly in this mode-7 round; unlockMask keeps the
     * union over rounds.
     */
    public static int roundKeys;
    public static int unlockMask;
    /**
     * Mode 11: which press counter resets next. Mode 9: write index of the key queue in lineBuf.
     * Mode 7: prompts shown.
     */
    public int laneIndex;
    /**
     * Two overlapping press counters for mode 11. Each window resets one of them, so the larger
     * one spans the last two windows.
     */
    public int[] hitCounters;
    /**
     * Mode 11 beat countdown, or the mode 9 pause between layouts.
     */
    public int beatTimer;
    /**
     * Mode 11: frames left in the window, number of valid gates, stat points per gate step, and
     * the gate index shown.
     */
    public int gateQuota;
    public int gateTotal;
    public int gateDelay;
    public int chosenGate;
    /**
     * Mode 9 divisor of the current leg's speed; -1 before the first leg.
     */
    public int legDivisor;
    /**
     * Race stride: 10 px per frame while running normally.
     */
    public static final byte[] baseHeights = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * Race stride per frame while stumbling.
     */
    public static final byte[] waveHeights = {10, 9, 8, 7, 6, 5, 5, 4, 5, 7, 9, 10, 10};
    /**
     * Mode 11 arrow path in groups of four words.
     */
    public static final int[] pathDeltas = {0, -1, 0, 0, 1, 1, -36, -36, 2, 2, 0, -48, 3, 3, 36, -36, 4, 0, -48, 3, 5, -1, 0,
            0, 6, 4, 48, -3};
    public static final int[] markerOffsets = {57, 48, 45, 62, -5, 2, -4, 3};
    /**
     * Mode 11 gate tables from the canvas: a frame id per gate (negatives mark transitions),
     * transition types, and (marker, start, limit) rows. gateParams is the level's timing and band
     * table.
     */
    public byte[] gateIds;
    public byte[] gateTypes;
    public byte[] gateRows;
    public byte[] gateParams;
    /**
     * Note id per key: key n stores frameOrder[n-1], and key 10 stores 20, the value later counted
     * as a miss.
     */
    public static final byte[] frameOrder = {8, 0, 10, 12, 2, 16, 14, 4, 6, 20};
    /**
     * Four layouts of four words: x offset, y offset (each scaled by 15 / 256) and two digit keys.
     * Layout 0 gives x -71, y 0 with keys 4 and 6; the key pairs are 4/6, 2/8, 1/9 and 3/7.
     */
    private static final short[] keyLayouts = {-1200, 0, 4, 6, 0, -950, 2, 8, -900, -900, 1, 9, 900, -900, 3, 7};
    /**
     * Leg divisors by moves left: the more moves still waiting, the smaller the divisor and the
     * quicker each leg.
     */
    private static final byte[] speedTable = {2, 3, 4, 5};
    /**
     * x, y step pairs per digit, read at digit * 2: 4 gives (-720, 0), 6 gives (720, 0), 2 gives
     * (0, -540), 8 gives (0, 540), and 1, 3, 7, 9 give diagonals of 650.
     */
    private static final short[] turnDeltas = {0, -6, -650, -650, 0, -540, 650, -650, -720, 0, 0, 0, 720, 0, -650, 650, 0, 540, 650, 650};
    /**
     * Mode 13 tables by difficulty: frames a throw flies, two launch heights per difficulty, and
     * the reaction window for each key.
     */
    public static final byte[] speedFactors = {17, 16, 15};
    public static final byte[] stepOffsets = {40, 80, 36, 76, 32, 72};
    public static final byte[] widthFactors = {9, 9};
    /**
     * Mode 10 tables by difficulty: frames to cross one lane, and frames a note falls.
     */
    public static final byte[] spawnRates = {8, 11};
    public static final byte[] pitchFactors = {14, 16};
    /**
     * Colour table; the bar in drawPlay uses entries 8 to 11.
     */
    public static final int[] palette = new int[]{15383938, 15383938, 16617293, 14308098, 16694744, 16694744, 15466523, 7864320, 16777215, 16777215, 13816530, 8553090};
    /**
     * Cutscene: sprites made by opcode 56, the camera saved for opcode 57 to restore, and a
     * letterbox height that grows to 15.
     */
    private MenuItem[] cutsceneSprites;
    private boolean cutsceneActive;
    private int savedCameraX;
    private int savedCameraY;
    private int letterboxHeight;
    /**
     * Set when fire is pressed over a picked entry. Flag-1 triggers need it; triggering and opcode
     * 51 clear it.
     */
    private boolean inJump;
    /**
     * State of the 48-bit generator, seeded from the clock.
     */
    private static long randomSeed = System.currentTimeMillis();
    /**
     * First free slotTable index seen by the last findSlot, or -1.
     */
    private int freeSlotIndex;
    /**
     * Header height in pixels; paint draws the map that far down.
     */
    public static int viewTop;
    /**
     * 32 script flags, set and tested by opcodes 39 to 41.
     */
    public static int flagBits;
    /**
     * Left edge of the clip paint sets for the scene.
     */
    public static int clipX;
    /**
     * When set, the next finishAction does not count an action.
     */
    public static boolean actionSkipped;
    public static int cellSize;

    // integer square root by bitwise search; -1 for negative input
    public static final int integerSqrt(int value) {
        // Each candidate bit is kept when (root + bit)² still fits under value, so root ends as
        // the floor of the square root. Example: 10 keeps bits 2 and 1 and gives 3, since 9 ≤ 10 <
        // 16.
        int root = 0;
        int bit = 0;
        if (value < 0) {
            return -1;
        }
        if (value == 0) {
            return 0;
        }
        // Inputs 1 and 2 start at bit 2 and give 1; larger inputs start at bit 15, so the result
        // is at most 65535.
        if (value <= 2) {
            bit = 2;
        } else {
            bit = 1 << 15;
        }
        for (; bit != 0; bit >>= 1) {
            int square;
            if ((square = (root + bit) * (root + bit)) <= value) {
                root += bit;
            }
            // An exact square returns as soon as it is found, since bits tested later could not
            // raise the root.
            if (square == value) {
                return root;
            }
        }
        return root;
    }

    // 48-bit linear congruential generator, returns the top i bits
    public static final int nextRandomBits(int i) {
        // The multiply, add and 48-bit mask advance the seed; shifting right by 48 - i keeps its
        // top i bits. Callers pass at most 31, so the result is never negative and % n gives 0 to
        // n - 1.
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        return (int) (randomSeed >>> 48 - i);
    }

    public GameScreen(GameCanvas gameCanvas) {
        // The position arrays are static, so clearing them here makes the first loadLevel of this
        // instance allocate and seed them again; -1000 means no objective is held.
        canvas = (DogCareScreen) gameCanvas;
        playerPositions = null;
        companionPositions = null;
        savedTargetItem = -1000;
    }

    /**
     * Readies a freshly loaded level: stops every script, restores or opens the clip, derives the
     * camera limits, places the camera, resets counters and sprites, runs the mode's setup, then
     * picks state 1 (intro text first) or state 2 (play).
     */
    public final void reset() {
        // Words 0 to 2 are each script's position, delay and repeat count; a position of 0 makes
        // hasScript false, so no script carries over from the previous level.
        for (int i = 0; i < scripts.length; i++) {
            scripts[i][0] = 0;
            scripts[i][1] = 0;
            scripts[i][2] = 0;
        }
        for (int i = 3; i >= 0; i--) {
            activeSlots[i] = -1;
        }
        paused = true;
        actionMode = -1;
        pendingAction = -1;
        inJump = false;
        keyCode = 0;
        keyState = 0;
        // Entering a mini-game (state 0) from a world level below 6 saves the world's clip, which
        // is still in the fields, and opens the whole map for the round.
        if (state == 0 && previousLevel < 6) {
            lastKey = previousLevel;
            savedClip[0] = clipTop;
            savedClip[1] = clipLeft;
            savedClip[2] = bottomBound;
            savedClip[3] = clipRight;
            clipLeft = 0;
            clipRight = tileMap.pixelWidth;
            clipTop = 0;
            bottomBound = tileMap.pixelHeight;
        } else if (state == -1 && hasSavedClip && GameCanvas.currentLevel == lastKey) {
            // Coming back (state -1 after restartLevel) to the level the clip was saved for
            // restores it. A saved bound outside the map is replaced by the map edge, and its
            // saved entry by the default.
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
            if (savedClip[2] < tileMap.pixelHeight) {
                bottomBound = savedClip[2];
            } else {
                bottomBound = tileMap.pixelHeight;
                savedClip[2] = defaultClip[2];
            }
            if (savedClip[3] < tileMap.pixelWidth) {
                clipRight = savedClip[3];
            } else {
                clipRight = tileMap.pixelWidth;
                savedClip[3] = defaultClip[3];
            }
            lastKey = -1;
        } else {
            // Any other load uses the whole map and forgets any saved clip.
            clipLeft = 0;
            clipRight = tileMap.pixelWidth;
            clipTop = 0;
            bottomBound = tileMap.pixelHeight;
            System.arraycopy(defaultClip, 0, savedClip, 0, 4);
            lastKey = -1;
        }
        // Camera centre limits keep the view inside the clip: with a 240-wide view and clipLeft 0,
        // cameraMinX is 120 and cameraMaxX is clipRight - 120.
        cameraMinX = clipLeft + (screenWidth >> 1);
        cameraMinY = clipTop + (screenHeight >> 1);
        cameraMaxX = clipRight - (screenWidth >> 1);
        cameraMaxY = bottomBound - 1 - (screenHeight >> 1);
        companionWalks = false;
        if (gameMode == 0) {
            // This is true for a level of 0 or below. A level above 1 only counts when it
            // equals homeLevel, and 1 never does.
            companionWalks = GameCanvas.currentLevel != 1 && (GameCanvas.currentLevel <= 1 || GameCanvas.currentLevel == canvas.homeLevel);
        }
        // Only modes 0, 6 and 7 leave autoScroll set; the others keep the camera position read
        // from the level file.
        if (autoScroll) {
            if (!companionWalks) {
                moveTargetX = cameraX = camStartX >> 8;
                moveTargetY = cameraY = camStartY >> 8;
            } else {
                moveTargetX = cameraX = pathEndX >> 8;
                moveTargetY = cameraY = pathEndY >> 8;
            }
            // The start camera is kept inside the clip vertically before clampScroll applies all
            // four limits and moves the map view.
            if (cameraY - (screenHeight >> 1) < clipTop) {
                moveTargetY = cameraY = clipTop + (screenHeight >> 1);
            }
            if (cameraY + (screenHeight >> 1) > bottomBound - 1) {
                moveTargetY = cameraY = bottomBound - 1 - (screenHeight >> 1);
            }
            clampScroll();
        }
        // Only the world view has a cursor. Its margins are the sprite's extent on each side, so
        // updateWorld can scroll before the edge of the cursor leaves the view.
        if (gameMode < 6) {
            marginLeft = -viewSprite.getLeft();
            marginTop = -viewSprite.getTop();
            marginRight = viewSprite.getRight();
            marginBottom = viewSprite.getBottom();
            viewSprite.x = cameraX;
            viewSprite.y = cameraY;
            cursorSpeed = (byte) (6 * (GameCanvas.hasFlag(8) + 1));
            scrollStep = cursorSpeed;
        }
        if (fontTimer == 0) {
            fontTimer = 16;
            fontSize = GMIDlet.getFontHeight(pageFontId);
        }
        speedScale = 1024;
        // stats is made once per run, with stats 0 to 3 at 25 and stat 4 at 0; later resets keep
        // the values.
        if (stats == null) {
            stats = new short[10];
            totalPoints = 0;
            unlockMask = 0;
            stats[0] = 25;
            stats[1] = 25;
            stats[2] = 25;
            stats[3] = 25;
            stats[4] = 0;
        }
        // Every mini-game copies stats 0 to 4 into 5 to 9, so the round's change can be shown;
        // updateBeat also uses stats[7] as the floor for stat 2.
        if (gameMode != 0) {
            for (int i = 0; i < 5; i++) {
                stats[5 + i] = stats[i];
            }
        }
        animStart = 0;
        // The wander area is 12 px smaller than half the view on each axis.
        halfWidth = screenWidth / 2 - 12;
        halfHeight = screenHeight / 2 - 12;
        playerSprite.drawMode = 1;
        playerSprite.colorIndex = 0;
        // The rival is first tried with colour index 0; if its update throws, it falls back to -1.
        if (enemySprite != null) {
            try {
                enemySprite.colorIndex = 0;
                enemySprite.update();
            } catch (Exception ex) {
                enemySprite.colorIndex = -1;
            }
        }
        // Fresh scratch nodes for the player and cursor positions used in path searches.
        mainNode = new LevelNode();
        overlayNode = new LevelNode();
        activePortrait = -1;
        menuItems = null;
        // The world picks wander-sheet tables by level type; each mini-game calls its own setup.
        switch (gameMode) {
            case 0:
                idleFrames = 0;
                enemySprite = null;
                stepX = 0;
                stepY = 0;
                companionSprite.drawMode = 1;
                companionSprite.setAnimation(4);
                playerSprite.drawMode = 1;
                selectCell();
                variant = 0;
                // Levels 0 and 1 get a nine-sheet table, the home level six sheets, and any other
                // level just the default sheet and one moving sheet.
                if (GameCanvas.currentLevel <= 1) {
                    defaultLayoutIndex = 5;
                    layoutIds = new int[]{40, 41, 43, 42, 48, 0, 25, 30, 10};
                    layoutFlags = new byte[]{0, 0, 0, 0, 0, 0, 1, 0, 0};
                } else if (GameCanvas.currentLevel == canvas.homeLevel) {
                    defaultLayoutIndex = 4;
                    layoutIds = new int[]{40, 41, 43, 42, 0, 10};
                    layoutFlags = new byte[]{0, 0, 0, 0, 0, 0};
                    int dog = DogCareScreen.menuItemOrder[dogSlotIndex];
                    for (int key = 0; key < 8; key++) {
                        // Each of the 8 set bits in unlockMask reveals one actor, chosen from this
                        // dog's row of unlockActors.
                        if ((1 << key & unlockMask) != 0) {
                            actorSprites[canvas.unlockActors[dog][key]].visible = true;
                        }
                    }
                } else {
                    defaultLayoutIndex = 0;
                    layoutIds = new int[]{0, 25};
                    layoutFlags = new byte[]{0, 1};
                }
                // A stats[4] of 100 shows the dog's intro text once and moves it on to 101.
                if (stats[4] == 100) {
                    scriptClosesText = false;
                    int i = DogCareScreen.menuItemOrder[dogSlotIndex];
                    keyState = 0;
                    menuItems = null;
                    firstVisibleItem = 0;
                    panelHeight = -1;
                    activePortrait = -1;
                    setText(DogCareScreen.gameTexts[DogCareScreen.introTextIds[i]]);
                    stats[4] = 101;
                }
                break;
            case 6:
                buildTrack();
                break;
            case 7:
                setupMode7();
                break;
            case 8:
                setupPlay();
                break;
            case 9:
                setupSequence();
                break;
            case 10:
                setupNotes();
                break;
            case 11:
                setupBeat();
                break;
            case 12:
                setupMode12();
                break;
            case 13:
                setupMode13();
                break;
            default:
                break;
        }
        state = 2;
        // Shows the levelTexts entry for this variant and leaves state at 1 instead of 2. This
        // requires variant to be below the count in levelTexts[0].
        if (bonusCount > 0 && levelTexts[0] > 0 && gameMode > 5 && variant >= 0 && variant < levelTexts[0] && levelTexts[variant + 1] != 0) {
            textEntry = (byte) (variant + 1 & 0xff);
            firstVisibleItem = 0;
            panelHeight = -1;
            setText(DogCareScreen.gameTexts[levelTexts[textEntry]]);
            state = 1;
        }
        // arrivalScriptStarted stays set afterwards, so startScript runs once per instance.
        if (gameMode == 0 && !arrivalScriptStarted) {
            startScript(arrivalScript, (short) 0, (short) 0);
            arrivalScriptStarted = true;
        }
    }

    /**
     * Ends a world action: the player goes back to idle mode and the picked-item walk stops.
     * completedActions rises unless actionSkipped was set, and that flag is cleared either way.
     */
    public final void finishAction() {
        playerSprite.drawMode = 1;
        walkingToPicked = false;
        actionMode = -1;
        if (!actionSkipped) {
            completedActions++;
        }
        actionSkipped = false;
    }

    /**
     * Prepares the throw round. Player and rival face each other across the view. On a fresh load,
     * where loadLevel has just set itemCount and targetHits to 999, it also sets difficulty,
     * colours, prompt heights, counters and the round clock. It then arms the first throw timer
     * and sets the throw's horizontal speed.
     */
    private void setupMode13() {
        roundWon = false;
        int left = this.cameraX - (screenWidth >> 1);
        // playerPositions holds an x offset and a y value for each level. For example, level 2 reads
        // playerPositions[4] and playerPositions[5].
        short offset = playerPositions[GameCanvas.currentLevel * 2];
        this.playerSprite.x = left + offset;
        this.playerSprite.y = playerPositions[GameCanvas.currentLevel * 2 + 1];
        this.playerSprite.drawMode = 1;
        this.enemySprite.y = this.playerSprite.y;
        // The rival mirrors the player: each stands offset px in from its edge of the view.
        this.enemySprite.x = left + screenWidth - offset;
        this.enemySprite.drawMode = 1;
        this.viewSprite.visible = false;
        // Variants 1 to 3 all become variant 3 at difficulty 1; variant 4 is difficulty 2 and
        // variant 0 difficulty 0.
        if (this.itemCount == this.targetHits) {
            switch (variant) {
                case 0:
                    difficulty = 0;
                    break;
                case 1:
                case 2:
                case 3:
                    difficulty = 1;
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

            // Prompt heights for the two throw directions: 40 px above the player and 5 px below
            // it.
            this.pathNodes[0] = this.playerSprite.y - 40;
            this.pathNodes[1] = this.playerSprite.y + 5;
            if (this.lineBuf == null) {
                this.lineBuf = new byte[128];
            }

            // lineBuf[0] counts hits and lineBuf[1] misses.
            this.lineBuf[0] = 0;
            this.lineBuf[1] = 0;
            // Shifted by 10 bits. For example, roundSeconds 35 gives 35 * 1024 / 70 = 512.
            roundClock = (roundSeconds << 10) / 70;
        }

        this.stepCounter = 0;
        // Frames between throws: the flight time plus 5, e.g. 22 at difficulty 0.
        this.stepLimit = speedFactors[difficulty] + 5;
        this.animStart = 0;
        this.animEnd = 0;
        // Horizontal step in 8.8, so a throw crosses the gap in speedFactors[difficulty] frames. A
        // 200 px gap at difficulty 0 gives -51200 / 17 = -3011, about 11.8 px left each frame.
        this.aimX = -((this.enemySprite.x - this.playerSprite.x << 8) / speedFactors[difficulty]);
        // With speedScale 1, the multiplication in updateMode13 adds the plain step.
        speedScale = 1;
        this.alertSprite.visible = false;
        this.playerSprite.facing = 1;
        this.playerSprite.setAnimation(2);
        this.playerSprite.update();
        this.playerSprite.x -= 5;
        this.enemySprite.facing = 1;
        this.enemySprite.setAnimation(characterType == 4 ? 12 : 48);
        this.enemySprite.update();
        this.enemySprite.x -= 5;
        this.alertSprite.x = this.playerSprite.x + 10;
    }

    /**
     * Prepares the tug race. The rival is mirrored about hostX, both runners are shifted by their
     * sprite bounds, the gap between them is kept in pathEndX, and the power meter targetHits
     * starts full at 500.
     */
    private void setupMode12() {
        roundWon = false;
        roundClock = 1;
        this.stepX = this.playerSprite.x;
        this.stepY = this.playerSprite.y;
        this.playerSprite.facing = 1;
        this.playerSprite.setAnimation(53);
        this.playerSprite.update();
        this.enemySprite.y = this.playerSprite.y;
        // Mirror about hostX: a player at 100 with hostX 160 puts the rival at 220.
        this.enemySprite.x = this.playerSprite.x + 2 * (this.hostX - this.playerSprite.x);
        int top = this.playerSprite.getTop();
        int left = this.playerSprite.getLeft();
        this.playerSprite.x += 30 - left;
        this.playerSprite.y -= 24 + top;
        // camStartX is the player's 8.8 position, which updateMode12 moves forward.
        camStartX = this.playerSprite.x << 8;
        this.playerSprite.drawMode = 1;
        // Offsets from the moved player back to its old position; drawMode12 uses them to place
        // the rope.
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
        // Fixed gap kept between the runners while both move together.
        this.pathEndX = this.enemySprite.x - this.playerSprite.x;
        this.enemySprite.drawMode = 1;
        // Keeps the camera centre within its lower limit before the map view moves.
        if (this.cameraY > this.cameraMaxY) {
            this.cameraY = this.cameraMaxY - 1;
        }

        int halfW = screenWidth >> 1;
        int halfH = screenHeight >> 1;
        this.tileMap.moveView(this.cameraX - halfW, this.cameraY - halfH);
    }

    /**
     * Prepares the cuddle round. The rival and arrow sit on the player, pathNodes gets the arrow
     * path, timers and counters come from gateParams, and the gate frame shown is chosen from the
     * current stats[2].
     */
    private void setupBeat() {
        roundWon = false;
        this.playerSprite.y = screenHeight;
        this.enemySprite.colorIndex = -1;
        this.enemySprite.visible = true;
        this.enemySprite.x = this.playerSprite.x;
        this.enemySprite.y = this.playerSprite.y;
        // markerOffsets holds four y values followed by four x values, so dogSlotIndex must be 0 to
        // 3.
        this.arrowSprite.x = this.enemySprite.x - 7 + markerOffsets[dogSlotIndex + 4];
        this.arrowSprite.y = this.enemySprite.y + 29 - markerOffsets[dogSlotIndex];
        this.arrowSprite.setAnimation(0);
        this.arrowSprite.visible = true;
        this.arrowSprite.update();
        int arrowX = this.arrowSprite.x;
        int arrowY = this.arrowSprite.y;
        if (this.pathNodes == null) {
            this.pathNodes = new int[64];
        }

        int offset = 0;

        // each entry: two raw values, then an x and y offset relative to the arrow
        for (int i = 0; i < pathDeltas.length >> 2; ++i) {
            // Java reads the left-hand index before the offset++ on the right runs, so each word
            // lands at its own index; offset ends at 28, filling pathNodes[0..27].
            this.pathNodes[offset] = pathDeltas[offset++];
            this.pathNodes[offset] = pathDeltas[offset++];
            this.pathNodes[offset] = arrowX + pathDeltas[offset++];
            this.pathNodes[offset] = arrowY + pathDeltas[offset++];
        }

        this.animStart = 7;
        this.animEnd = 15;
        this.itemCount = 0;
        // Round length from gateParams[0] plus 1 second, scaled by 1024 / 70; 69 gives 1024
        // frames.
        roundClock = (this.gateParams[0] + 1 << 10) / 70;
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
        // Window length is half of gateParams[1].
        this.gateQuota = this.gateParams[1] >> 1;
        this.laneIndex = 0;
        this.gateIds = this.canvas.currentGateIds;
        this.gateTypes = this.canvas.currentGateTypes;
        this.gateRows = this.canvas.currentGateRows;
        this.gateTotal = 0;

        for (int i = 0; i < this.gateIds.length; ++i) {
            if (this.gateIds[i] >= 0) {
                ++this.gateTotal;
            }
        }

        // The gates share stats[2] * 10, which is at most 1000. The +1 keeps chosenGate below
        // gateTotal even at stats[2] 100: 9 gates give 112, and 1000 / 112 = 8. At least one
        // non-negative gate id is needed for the division.
        this.gateDelay = 1000 / this.gateTotal + 1;
        this.chosenGate = stats[2] * 10 / this.gateDelay;
        int chosen = 0;

        // find the index of the chosenGate-th valid gate
        for (int gate = 0; gate < this.gateIds.length; ++gate) {
            if (this.gateIds[gate] >= 0) {
                if (chosen == this.chosenGate) {
                    chosen = gate;
                    break;
                }

                ++chosen;
            }
        }

        // Shows the chosen gate's frame.
        this.enemySprite.setAnimation(this.gateIds[chosen]);
        this.enemySprite.update();
        this.itemCount = 0;
        this.beatTimer = 0;
    }

    /**
     * Prepares the catching round: five lanes spread over the view, the player in the middle lane,
     * the dropper above it, and speeds derived from lane spacing and the difficulty tables.
     */
    private void setupNotes() {
        roundWon = false;
        // A full stat 1 leaves only 73 frames, which the HUD shows as 4 seconds (73 * 70 >> 10).
        if (stats[1] == 100) {
            roundClock = 73;
        }

        // Player baseline 17 px above the bottom of the view.
        int baseY = 33 + screenHeight - 50;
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
        // Lane 2 of 0 to 4 is the middle lane.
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
        // Lane spacing: a 240-wide view gives 230 / 6 = 38, so the lanes sit at -76, -38, 0, 38
        // and 76 px from the player.
        int spacing = (screenWidth - 10) / (this.itemCount + 1);
        if (this.pathNodes == null) {
            this.pathNodes = new int[64];
        }

        int startX = this.playerSprite.x - (this.itemCount >> 1) * spacing;

        for (int i = 0; i < this.itemCount; ++i) {
            // pathNodes[0..4] hold lane x positions. Each note later keeps an 8.8 y and a timer in
            // pathNodes[5 + 2 * slot] and the word after it.
            this.pathNodes[i] = startX + spacing * i;
        }

        // One lane move takes five frames, matching animEnd 5 in updateNotes.
        this.aimX = (spacing << 8) / 5;
        // difficulty indexes two-entry tables, so variant has to be 0 or 1 here.
        difficulty = variant;
        // Dropper speed covers one lane in spawnRates frames; fall speed covers the drop height in
        // pitchFactors frames.
        this.stepX = (spacing << 8) / spawnRates[difficulty];
        this.stepY = (baseY - 49 - 10 << 8) / pitchFactors[difficulty];
        this.returningToView = false;
        int halfW = screenWidth >> 1;
        int halfH = screenHeight >> 1;
        this.tileMap.moveView(this.cameraX - halfW, this.cameraY - halfH);
    }

    /**
     * Prepares the key-sequence round: the player at the level anchor, the helper 16 px above it,
     * an empty key queue from lineBuf[8], and the press timestamps in pathNodes cleared.
     */
    private void setupSequence()
    {
        roundWon = false;
        playerSprite.x = playerPositions[GameCanvas.currentLevel * 2];
        playerSprite.y = playerPositions[GameCanvas.currentLevel * 2 + 1];
        legDivisor = -1;
        playerSprite.facing = 1;
        playerSprite.setAnimation(2);
        playerSprite.update();
        playerSprite.drawMode = 1;
        enemySprite.colorIndex = -1;
        enemySprite.x = playerSprite.x;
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
        // hits -1 and targetHits 5 keep the queue idle until the first layout sets hits to 8.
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
        // Key entries are queued from lineBuf[8] on.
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
        returningToView = false;
        // The camera stays where the level file put it.
        autoScroll = false;
        if (cameraY > cameraMaxY)
        {
            cameraY = cameraMaxY - 1;
        }
    }

    /**
     * Prepares the play round in two forms. In variants 2 and 4 the rival walks toward hostX and
     * fire presses fill a bar. In the others the player walks toward hostX and fire toggles
     * between walking and stopping.
     */
    private void setupPlay()
    {
        roundClock = 1;
        roundWon = false;
        enemySprite.y = playerSprite.y;
        // Marker 20 px right of the rival and 30 px above it.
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

            walkingToPicked = false;
            hits = 1;
            int savedX = enemySprite.x;
            enemySprite.x = playerSprite.x;
            enemySprite.facing = 3;
            int frame = characterType == 4 ? 10 : 41;
            enemySprite.setAnimation(frame);
            enemySprite.update();
            // Goal 50 px right of the rival's original x.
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

            // In the other variants the player walks and the rival watches.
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
            // Goal 50 px right of the rival. aimX brings the player there in about three quarters
            // of pathNodes[3] * pathNodes[2] frames.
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
        walkingToPicked = false;
        if (cameraY > cameraMaxY)
        {
            cameraY = cameraMaxY - 1;
        }
    }

    /**
     * Prepares the node walk. The player starts on startNode and heads for its first child, the
     * key weights are reshaped for the variant, and the rival either walks its own random chain
     * (variant 1) or waits below the entry point.
     */
    private void setupMode7()
    {
        arrowSprite.x = 0;
        arrowSprite.y = 0;
        arrowSprite.visible = false;
        roundClock = 0;
        roundWon = true;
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
        roundKeys = 0;
        // camStartX/Y hold the player's 8.8 position used for movement.
        LevelNode node = LevelNode.nodes[startNode];
        camStartX = node.x << 8;
        camStartY = node.y << 8;
        playerSprite.x = node.x;
        playerSprite.y = node.y;
        LevelNode targetNode = LevelNode.nodes[LevelNode.childIds[node.childStart]];
        // Heads for the first child with facing frames based at 25; true also makes it the final
        // goal.
        setTargetPixel(targetNode.x, targetNode.y, true, 25);
        int spriteMode = 0;
        // Variants 4, 6, 7 and 8 zero the steps at 3, 6 and 7; variants 3 and 5 zero steps 1, 3,
        // 4, 6 and 7; all others keep the weights as read.
        if (variant != 3 && variant != 5)
        {
            if (variant != 4 && variant != 6 && variant != 7 && variant != 8)
            {
            } else
            {

                hits = 0;
                // nodeWeights[0] is the entry count. The pass rewrites entries 1..count in place, so
                // running it a second time acts on already-shifted values. The short sum wraps
                // above 32767.
                short acc = 0;
                short delta = nodeWeights[1];
                for (int idx = 1; idx < nodeWeights[0]; idx++)
                {
                    // idx + 100 only selects idx 3, 6 and 7. At those indices the step just taken
                    // is dropped, so the node collapses onto its predecessor. Example: nodeWeights =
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
                    // nodeWeights[idx] is overwritten. Writing first would turn every later step
                    // into a difference of already-summed values.
                    delta = (short)(nodeWeights[idx + 1] - nodeWeights[idx]);
                    nodeWeights[idx] = acc;
                }

                if (variant == 7 || variant == 8)
                {
                    delta = 22;
                }
                // The total goes in the last entry, the one updateMode7 takes its roll modulo;
                // variants 7 and 8 use 22 as the final step.
                nodeWeights[nodeWeights[0]] = (short)(acc + delta);
                spriteMode = 1;
            }
        } else
        {

            // The same pass with more steps zeroed. {4, 10, 20, 35, 50} becomes {4, 0, 10, 10,
            // 25}; since updateMode7 picks the first bound above a roll, only picks 1 and 3 (keys
            // 2 and 4) can then come up.
            short acc = 0;
            short delta = nodeWeights[1];
            for (int idx = 1; idx < nodeWeights[0]; idx++)
            {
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
                delta = (short)(nodeWeights[idx + 1] - nodeWeights[idx]);
                nodeWeights[idx] = acc;
            }

            nodeWeights[nodeWeights[0]] = (short)(acc + delta);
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
            pathNodes[itemCount] = startNode;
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
            // prevNode is the player's current target node.
            prevNode = targetNode;
            if (enemySprite != null)
            {
                enemySprite.colorIndex = -1;
                enemySprite.facing = 3;
                enemySprite.setAnimation(2);
                enemySprite.update();
                enemySprite.drawMode = 1;
                // The rival starts on the chain's second node.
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
                enemySprite.x = playerPositions[GameCanvas.currentLevel << 1];
                pathEndX = enemySprite.x << 8;
                // This places the enemy 23 px below the entry point.
                enemySprite.y = playerPositions[(GameCanvas.currentLevel << 1) + 1] + 23;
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

    /**
     * Prepares the race. The finish is where the camera reaches the map's right edge, the rival is
     * placed according to its type, and pathNodes is filled with packed obstacles from trackTiles,
     * in rising x order.
     */
    private void buildTrack()
    {
        roundWon = false;
        // The camera stops at hostX, one view width before the right edge of the map.
        hostX = tileMap.pixelWidth - screenWidth;
        roundClock = 0;
        playerSprite.facing = 1;
        playerSprite.setAnimation(17);
        playerSprite.update();
        raceFrameLimit = 5;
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
        // Race scores are recomputed from this base.
        baseProgress = totalPoints;
        if (enemySprite != null)
        {
            enemySprite.x = playerPositions[GameCanvas.currentLevel << 1] - 5;
            pathEndX = enemySprite.x << 8;
            enemySprite.y = playerPositions[(GameCanvas.currentLevel << 1) + 1] - 30;
            // pathEndY is the rival's next obstacle index.
            pathEndY = 0;
            enemySprite.drawMode = 2;
            if (characterType == 4)
            {
                enemySprite.colorIndex = -1;
                enemySprite.facing = 1;
                enemySprite.setAnimation(7);
                enemySprite.x = playerPositions[GameCanvas.currentLevel << 1] + 130;
                pathEndX = enemySprite.x << 8;
                playerSprite.y += 5;
            } else
            if (variant == 2)
            {
                // Variant 2 draws the rival at obstacles marked with bit 26 rather than as a
                // runner, so it starts off-screen.
                enemySprite.setAnimation(4);
                enemySprite.y = playerPositions[(GameCanvas.currentLevel << 1) + 1] - 100;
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
        // Obstacles start at x 216; each narrow tile takes 90 px plus a 54 px gap.
        int x = 216;
        int idx = 0;
        // pathNodes has 64 slots, so trackTiles and hostX must yield at most 63 items for the
        // closing entry to fit.
        while (x < hostX && idx < trackTiles.length)
        {
            byte tile = trackTiles[idx++];
            if (tile < 0)
            {
                x += 54;
            } else
            if (tile < tileThreshold)
            {
                // Tiles below tileThreshold set bit 20, which updateRace reads as the
                // high-obstacle flag.
                x += 90;
                // packs the x position, type flags and tile id into one entry
                // The tile id goes in bits 21 to 25, above the 14-bit x field. Example: tile 3 at
                // x = 306 gives 261 | 0x58000 | 0x100000 | 0x600000 = 0x758105.
                int packed = (x - 45) & 0x3fff | 0x58000 | 0x100000 | (tile & 0x1f) << 21;
                if (variant == 2)
                {
                    packed |= (nextRandomBits(4) & 1) << 26;
                }
                pathNodes[itemCount++] = packed;
                x += 54;
            } else
            {
                x += 99;
                // Tiles at or above tileThreshold take a 99 px slot, centred 49 px back. They use
                // the 0x60000 flags and lack the 0x100000 bit.
                pathNodes[itemCount++] = (x - 49) & 0x3fff | 0x60000 | (tile & 0x1f) << 21;
                x += 54;
            }
        }

        // A closing entry 1024 px past the last obstacle, with no flags, is where the race scans
        // stop.
        x += 1024;
        pathNodes[itemCount++] = x & 0x3fff;
        hits = 0;
        targetHits = 0;
        alertSprite.visible = false;
        // Variant 2 raises the camera by a third of the view, the others by 15 px.
        if (variant == 2)
        {
            cameraY -= screenHeight / 3;
        } else
        {
            cameraY -= 15;
        }

    }

    /**
     * Ends the screen: runFrame returns true from now on, and the canvas is told the result.
     */
    public final void setActive(boolean flag)
    {
        gameOver = true;
        canvas.setRunning(flag);
    }

    /**
     * Drops the panel and fast-forwards every running script. With clearRequested set, runScript
     * zeroes each delay and skips text commands, so a script runs until it ends or asks for a
     * level change, which disabled then blocks.
     */
    public final void clearInput()
    {
        menuItems = null;
        clearRequested = true;
        disabled = true;
        for (int idx = 3; idx >= 0; idx--)
        {
            short slot;
            if ((slot = activeSlots[idx]) >= 0 && runScript(slot))
            {
                activeSlots[idx] = -1;
            }
        }
    }

    /**
     * Accepts input and updates again, with held keys forgotten.
     */
    public final void resume()
    {
        keyState = 0;
        idleFrames = 0;
        paused = false;
    }

    public final void suspend()
    {
        keyState = 0;
        idleFrames = 0;
        paused = true;
    }

    /**
     * keyCode and the idle timer update even while paused; the mapped bits are added only when
     * input is accepted.
     */
    public final void pressKey(int key)
    {
        keyCode = key;
        idleFrames = 0;
        if (paused || (inputLocked && menuItems == null))
        {
            return;
        }
        keyState |= mapKey(key);
    }

    /**
     * Clears only the bits this key maps to under the current panel state.
     */
    public final void releaseKey(int key)
    {
        keyCode = 0;
        if (paused || (inputLocked && menuItems == null))
        {
            return;
        }
        int mapped = mapKey(key);
        keyState &= ~mapped;
    }

    /**
     * Draws a white rounded panel with a black outline, 3-pixel coloured strips inside all four
     * edges and corner images from sheet 5. The portrait tab, when asked for, hangs from the
     * bottom edge at a quarter of the inner width.
     */
    public static final void drawPanel(int left, int top, int panelW, int h, boolean hasPortrait)
    {
        // Two extra pixels of height for the border.
        int panelH = h + 2;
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
        if (hasPortrait)
        {
            GMIDlet.drawImage(19, innerW >> 2, top + panelH - 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws up to four wrapped lines from firstVisibleItem in a full-width panel, then scroll
     * arrows when there are more than four lines, and a close marker in mini-games.
     */
    private final void drawMenu(int panelY, int padding, boolean above)
    {
        // Undoes any translation left by earlier drawing, so panel coordinates are screen
        // coordinates.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        int count;
        if ((count = Math.min(menuItems.length - this.firstVisibleItem, 4)) == 0)
        {
            return;
        }
        // The height is worked out once and cached, with -1 meaning unset. A new list keeps the
        // old height until panelHeight is set back to -1.
        if (panelHeight < 0)
        {
            panelHeight = (fontSize + 2) * count + 4;
        }
        int top = 2 + (panelY + 2);
        int textY = top + padding;
        // The panel is 16 px taller than the text block plus padding.
        int panelH = panelHeight + padding + 16;
        if (above)
        {
            // panelY is the panel's top. With above set, the panel and text move up by the
            // panel's own height.
            panelY -= panelH;
            textY -= panelH;
        }
        drawPanel(0, panelY, screenWidth, panelH, activePortrait >= 0);
        rowFontId = pageFontId;
        for (int row = this.firstVisibleItem; row < this.firstVisibleItem + count; row++)
        {
            Painter.drawText(rowFontId, menuItems[row], 8, textY, Graphics.TOP | Graphics.LEFT);
            rowFontId = Painter.nextX;
            textY += fontSize + 2;
        }

        int arrowY = panelY + panelHeight - 1;
        if (menuItems.length > 4)
        {
            // layer is 0 for the up arrow while rows are scrolled past and for the down arrow
            // while rows remain below; otherwise it is 1.
            panelArrowSprite.layer = this.firstVisibleItem > 0 ? 0 : 1;
            panelArrowSprite.frameIndex = 1;
            panelArrowSprite.draw(screenWidth >> 1, arrowY + padding);
            panelArrowSprite.layer = this.firstVisibleItem < menuItems.length - 4 ? 0 : 1;
            panelArrowSprite.frameIndex = 0;
            panelArrowSprite.draw(screenWidth >> 1, arrowY + padding);
        }
        // A third marker is drawn at the right edge, only for gameMode above 5 and only while
        // scriptClosesText is false.
        if (!scriptClosesText && gameMode > 5)
        {
            panelArrowSprite.layer = 0;
            panelArrowSprite.frameIndex = 2;
            panelArrowSprite.draw(screenWidth - 5, arrowY + padding);
        }
    }

    /**
     * Draws the header bands, the round clock as minutes and seconds, the six-digit score at the
     * right edge and image 13 at the top left.
     */
    private void drawHud()
    {
        drawBackground();
        Image image = GMIDlet.images[25];
        int seconds;
        // roundClock * 70 >> 10 turns ticks into seconds at 70/1024 s per tick. Example:
        // roundClock 1024 gives 70 s, drawn as minutes 1 and seconds 10. Negative results
        // clamp to 0.
        if ((seconds = roundClock * 70 >> 10) < 0)
        {
            seconds = 0;
        }
        GMIDlet.drawNumber(image, seconds / 60, 2, 43, 8, 0, 11, true);
        GMIDlet.drawImageTransformed(image, 43, 8, 11, 1, 10, 0);
        GMIDlet.drawNumber(image, seconds % 60, 2, 73, 8, 0, 11, true);
        GMIDlet.drawNumber(image, totalPoints, 6, screenWidth - 2, 8, 0, 11, true);
        Image image1 = GMIDlet.images[13];
        graphics.drawImage(image1, 2, 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xffffff);
    }

    /**
     * Draws the header and footer bands on the canvas: bands of 5, 9, 15 and 4 rows make the
     * 33-pixel header, and 4, 3, 8 and 7 rows the 22-pixel footer that loadLevel leaves out of the
     * map view.
     */
    private void drawBackground()
    {
        // Resets the clip to a large area so bands outside the map view are drawn.
        graphics.setClip(0, 0, 512, 512);
        graphics.setColor(35270);
        graphics.fillRect(0, 0, screenWidth, 5);
        graphics.setColor(4179455);
        graphics.fillRect(0, 5, screenWidth, 9);

        graphics.setColor(35270);
        graphics.fillRect(0, 14, screenWidth, 15);

        graphics.setColor(1855098);
        graphics.fillRect(0, 29, screenWidth, 4);

        int y = canvas.getHeight() - 22;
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

        // Left footer icon.
        GMIDlet.drawIcon(22, 2, canvas.getHeight() - 16, 0, 0, 15, 16, 0);
        if (menuItems != null && gameMode < 6)
        {
            // The right-hand icon shows only while a menu is open and gameMode is below 6.
            GMIDlet.drawIcon(22, screenWidth - 2 - 21, canvas.getHeight() - 16, 15, 0, 21, 16, 0);
        }
    }

    /**
     * Draws a four-row bar width px long with the first filled px in colour, an optional icon
     * frame in front, and a blinking strip over the last shadow px of the fill.
     */
    public static final void drawProgressBar(int x, int y, int colorIdx, int width, int filled, int shadow, int icon, int size)
    {
        // With an icon, the bar moves 24 px right and 3, 13 or 8 px down for size 16, 32 or any
        // other size.
        if (icon >= 0)
        {
            GMIDlet.drawFrame(7, x, y, 1, 6, 0, icon);
            x += 24;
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
        // Black frame one pixel around the bar.
        graphics.fillRect(x - 1, y - 1, width + 2, 6);
        for (int row = 0; row < 4; row++)
        {
            // Filled rows take consecutive colours; a fill of 0 or 1 draws none.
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
        // Blinks on frames where frameCounter & 3 is 0 or 1, so two frames on and two off. When
        // the fill was drawn, colorIdx has moved on by four, so colorIdx - 3 is the second row's
        // colour.
        if (shadow > 0 && (frameCounter & 3) < 2)
        {
            graphics.setColor(colorsTop[colorIdx - 3]);
            graphics.fillRect(x + filled - shadow, y - 4, shadow, 4);
        }

    }



	/**
	 * Draws the throw round: actors, both figures and the prompt, the HUD, three miss slots filled
	 * from lineBuf[1], the projectile or the brief hit icon, and any panel.
	 */
	private void drawMode13(int xOffset, int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);
		this.playerSprite.draw(xOffset, yOffset);
		this.enemySprite.draw(xOffset, yOffset);
		this.alertSprite.draw(xOffset, yOffset);
		drawHud();

		Image img = GMIDlet.images[8];
		int width = GMIDlet.imageWidth(8) + 4;
		// Three slots, each width px apart, centred on x 125: slotX + 1.5 * width = 125.
		int slotX = 125 - width - (width >> 1);

		Image emptyImg = GMIDlet.images[9];
		for (int i = 0; i < 3; ++i) {
			graphics.drawImage(emptyImg, slotX + (i * width), 0, Graphics.TOP | Graphics.LEFT);
		}

		// Each miss fills one slot from the left.
		for (int i = 0; i < this.lineBuf[1]; ++i) {
			graphics.drawImage(img, slotX + (i * width), 0, Graphics.TOP | Graphics.LEFT);
		}

		if (this.viewSprite.visible) {
			this.viewSprite.draw(xOffset, yOffset);
		} else if (this.viewSprite.x > 0) {
			// viewSprite's x counts down while the icon shows above the player
			graphics.drawImage(img, this.playerSprite.x + xOffset, this.playerSprite.y - 17, Graphics.BOTTOM | Graphics.HCENTER);
			this.viewSprite.x -= 100;
		}

		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	/**
	 * Draws two figures with nearby actors in y order, so an actor in front of a figure is drawn
	 * after it. An actor covering a figure's position gets frameIndex 1 until the final pass sets
	 * it back.
	 */
	private void drawLayeredSprite(MenuItem sprite, int xOffset, int yOffset) {
		MenuItem player = this.playerSprite;
		MenuItem secondary = sprite;

		// Orders the pair so that player holds the figure with the smaller y.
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

		// When sprite is playerSprite itself, only one figure is drawn.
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

		// Final pass: actors still in drawMode 1 stand in front of both figures.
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

	/**
	 * Draws the race: obstacles in two lanes, around the rival and around the player, each drawn
	 * twice (a back frame, then a front frame after the figure). Then come the alert, the HUD, the
	 * variant-0 hit slots and any panel.
	 */
	private void drawRace(int xOffset, int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);

		int rightLimit = -xOffset + (this.screenWidth * 3 / 2);
		int leftLimit = -xOffset - this.screenWidth;
		int nodeX = 0;
		int firstPassed;

		// node bits 0-13: x position, 21-25: obstacleSprites index, 26: drawn as the enemy in variant 2
		if (this.enemySprite != null)
		{
			this.hits = this.targetHits;
			short firstNode = this.targetHits;
			// The node loops assume pathNodes is sorted by x: each one stops at the first node at
			// or past rightLimit. The visible window runs from one screen width left of the view
			// to 1.5 widths right of it.
			for (firstPassed = 1; nodeX < rightLimit && this.hits < this.itemCount; this.hits++)
			{
				// hits serves as the loop cursor and is reset to targetHits before the player
				// lane reads it.
				int node = pathNodes[this.hits];
				int objIdx = node>>21&0x1F;
				nodeX = node&0x3FFF;
				
				if(nodeX >= rightLimit || nodeX <= leftLimit)
				{
					if(firstPassed != 0 && nodeX < leftLimit)
					{
						firstPassed = 0;
						firstNode++;
					}
					continue;
				}
				
				if(variant == 2 && (node>>26&1)==1)
				{
					this.enemySprite.x = nodeX;
					this.enemySprite.draw(xOffset,yOffset);
				}
				else
				{
					MenuItem m = this.obstacleSprites[objIdx];
					m.x = nodeX;
					// Obstacles stand on the player's baseline; the rival's lane draws them 5 px
					// left and 30 px up.
					m.y = this.playerSprite.y;
					m.frameIndex = 0;
					m.draw(xOffset - 5, yOffset - 30);
				}
			}
			// frameIndex 0 copies are drawn before the enemy and frameIndex 1 copies after it, so
			// notes appear both behind and in front of the enemy. The same pattern follows for the
			// player.
			this.enemySprite.draw(xOffset, yOffset);
			nodeX = 0;
			for(this.hits = firstNode; nodeX < rightLimit && this.hits < this.itemCount; this.hits++)
			{
				int node = pathNodes[this.hits];
				int objIdx = node>>21&0x1F;
				nodeX = node&0x3FFF;
				
				if(nodeX >= rightLimit || nodeX <= leftLimit || (variant==2&&((node>>26)&1)==1))
				{
					continue;
				}
			
				MenuItem m = this.obstacleSprites[objIdx];
				m.x = nodeX;
				m.y = this.playerSprite.y;
				m.frameIndex = 1;
				m.draw(xOffset - 5, yOffset - 30);
			}
		}
		this.hits = this.targetHits;
		nodeX = 0;
		firstPassed = 1;
		for(; nodeX < rightLimit && this.hits < this.itemCount; this.hits++)
		{
			int node = pathNodes[this.hits];
			int objIdx = node>>21&0x1F;
			nodeX = node&0x3FFF;

			if(nodeX >= rightLimit || nodeX <= leftLimit)
			{
				if(firstPassed != 0 && nodeX < leftLimit)
				{
					firstPassed = 0;
					// This is where targetHits actually advances. The enemy lane above changes
					// only its local copy.
					this.targetHits++;
				}
				
				continue;
			}
			
			MenuItem m = this.obstacleSprites[objIdx];
			m.x = nodeX;
			m.y = this.playerSprite.y;
			m.frameIndex = 0;
			m.draw(xOffset, yOffset);
		}

		nodeX = 0;
		this.playerSprite.draw(xOffset, yOffset);
		for(this.hits = this.targetHits; nodeX < rightLimit && this.hits < this.itemCount; this.hits++)
		{
			int node = pathNodes[this.hits];
			int objIdx = node>>21&0x1F;
			nodeX = node&0x3FFF;
		
			if(nodeX >= rightLimit || nodeX <= leftLimit)
			{
				continue;
			}
		
			MenuItem m = this.obstacleSprites[objIdx];
			m.x = nodeX;
			m.y = this.playerSprite.y;
			m.frameIndex = 1;
			m.draw(xOffset, yOffset);
		}

		if (this.alertSprite.visible) {
			this.alertSprite.draw(xOffset, yOffset);
		}

		drawHud();

		// Variant 0 shows the hits in lineBuf[phase] as filled slots, three at most.
		if (this.variant == 0) {
			Image img = GMIDlet.images[8];
			int width = GMIDlet.imageWidth(8) + 4;
			final int slotX = 125 - width - (width >> 1);

			Image emptyImg = GMIDlet.images[9];
			for (int i = 0; i < 3; ++i) {
				graphics.drawImage(emptyImg, slotX + (i * width), 0, Graphics.TOP | Graphics.LEFT);
			}

			for (int i = 0; i < this.lineBuf[this.phase]; ++i) {
				graphics.drawImage(img, slotX + (i * width), 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	/**
	 * Draws the node walk: actors and figures y-sorted, the key prompt near the player, the HUD,
	 * the last three keys typed and the footer strip with bgSprite.
	 */
	private void drawMode7(int xOffset, int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);

		if (this.enemySprite != null) {
			drawLayeredSprite(this.enemySprite, xOffset, yOffset);
		} else {
			drawLayeredSprite(this.playerSprite, xOffset, yOffset);
		}

		if ((this.playerSprite.drawMode == 1) && this.arrowSprite.visible) {
			int y = yOffset + (this.playerSprite.y - 60);

			// Near the top of the screen the prompt moves 60 px below the player instead.
			if (y < 26) {
				y = yOffset + (this.playerSprite.y + 60);
			}

			this.arrowSprite.draw(xOffset + this.playerSprite.x, y);
		}

		drawHud();

		if (this.lastSprite != null) {
			int x = (this.screenWidth >> 1) - 27;
			// Shows entries phase - 3 to phase - 1, 27 px apart starting 27 px left of centre.
			int first = this.phase - 3;

			if (first <= 0) {
				first = 0;
			}

			for (int i = first; i < this.phase; ++i) {
				if (this.lineBuf[i] == 20) {
					Image img = GMIDlet.images[8];
					graphics.drawImage(img, x, 16, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					this.lastSprite.frameIndex = this.lineBuf[i];
					this.lastSprite.draw(x, 16);
				}

				x += 27;
			}
		}

		// Footer strip of 2, 2, 15, 15 and 4 rows, starting 36 px above the canvas bottom.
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

	/**
	 * Draws the play round: actors, figures, marker, the optional view sprite, the arrow, the HUD,
	 * bgSprite and, for variants 2 and 4, the 53-pixel progress bar.
	 */
	private void drawPlay(int xOffset, int yOffset) {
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
			// Black frame at (108, 13) behind four bar rows drawn from y 14.
			graphics.fillRect(108, 13, 56, 6);
			// targetHits is read as a percentage here: 100 gives the full 53 px, and 50 gives 26.
			int fill = 53 * this.targetHits / 100;

			for (int i = 0; i < 4; ++i) {
				graphics.setColor(palette[8 + i]);
				graphics.drawLine(109, y, 109 + fill, y);
				++y;
			}
		}

		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	/**
	 * Draws the sequence round with its two key prompts and a bar for stats[3].
	 */
	private void drawSequence(int xOffset, int yOffset) {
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
		// Bar placed 38 px left of centre, colours from 12, icon 3.
		drawProgressBar((this.screenWidth >> 1) - 38, 6, 12, 53, 53 * this.stats[3] / 100, 0, 3, 0);

		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	/**
	 * Draws the cuddle round with a bar for stats[2].
	 */
	private void drawBeat(int xOffset, int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);
		this.enemySprite.draw(xOffset, yOffset);
		this.arrowSprite.draw(xOffset, yOffset);
		drawHud();
		drawProgressBar(87, 6, 8, 53, 53 * stats[2] / 100, 0, 2, 0);

		if (this.menuItems != null) {
			drawMenu(5, 10, false);
		}
	}

	/**
	 * Draws the tug race: rope tiles of image 10 between the runners while neither is caught, both
	 * runners, the HUD and the power bar.
	 */
	private void drawMode12(int xOffset, final int yOffset) {
		MenuItem.drawAll(this.actorSprites, xOffset, yOffset);
		Image img;
		if ((this.playerSprite.drawMode != 2) && (this.enemySprite.drawMode != 2)) {
			img = GMIDlet.images[10];
			final int width = img.getWidth();
			final int y = this.stepY - 24 + yOffset;

			// Tiles run from 30 px past the rope start to 30 px before the end of the gap.
			for (int x = this.stepX + this.jumpOffsetX + xOffset + 30; x < this.stepX + this.jumpOffsetX + xOffset
					+ this.pathEndX + (width >> 2) - 30; x += width) {
				graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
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

	/**
	 * Draws the kitchen scene without the tile map: a pink fill above, image 11 drawn twice
	 * meeting at the centre, a row of image 12 and a dark strip, then the figures, the three
	 * notes, the HUD and a bar for stats[1].
	 */
	private void drawNotes(int xOffset, int yOffset) {
		Image img = GMIDlet.images[11];
		int height = img.getHeight();
		int y = (this.screenHeight >> 1) - (height >> 1) + 33;
		int y2 = y + height;

		graphics.setColor(0xF7B5DE);
		graphics.fillRect(0, 0, this.screenWidth, y);
		graphics.drawImage(img, this.screenWidth >> 1, y, Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(img, this.screenWidth >> 1, y, Graphics.TOP | Graphics.LEFT);
		img = GMIDlet.images[12];

		int width = img.getWidth();
		graphics.setColor(0x3F1100);
		graphics.fillRect(0, y2 + 30, this.screenWidth, 30);

		for (int x = 0; x < this.screenWidth + 1; x += width) {
			graphics.drawImage(img, x, y2, Graphics.TOP | Graphics.LEFT);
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

	/**
	 * Draws one frame: a loading overlay while loading, nothing more while paused, otherwise the
	 * tile map below the header and the current mode's scene. The world view also draws the
	 * cutscene letterbox, the pointer arrow, stat bars, counters and the panel.
	 */
	public void paint() {
		if (DogCareScreen.isLoading) {
			GMIDlet.graphics.setColor(0xD1E0FF);
			GMIDlet.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			final int x = this.screenWidth >> 1;
			final int y = this.screenHeight + 33 + 22 - 33;

			Painter.drawText(3, GameCanvas.texts[31], x, y, Graphics.BOTTOM | Graphics.HCENTER);
			DogCareScreen.drawProgressBar(x, y);
		}

		if (this.paused) {
			return;
		}

		final int centerX = this.screenWidth >> 1;
		// These offsets turn map coordinates into view coordinates centred on the camera.
		int xOffset = -(this.cameraX - (this.screenWidth >> 1));
		int yOffset = -(this.cameraY - (this.screenHeight >> 1));

		// Mode 10 paints its own backdrop instead of the tile map.
		if (gameMode != 10) {
			graphics.translate(0, viewTop);
			tileMap.draw(-xOffset, -yOffset);
			graphics.translate(0, -viewTop);
		}

		// The scene is drawn below the 33-pixel header.
		yOffset += viewTop;
		graphics.setClip(clipX, viewTop, screenWidth, screenHeight);

		switch (gameMode) {

		case 6:
			drawRace(xOffset, yOffset);
			break;

		case 7:
			drawMode7(xOffset, yOffset);
			break;

		case 8:
			drawPlay(xOffset, yOffset);
			break;

		case 9:
			drawSequence(xOffset, yOffset);
			break;

		case 10:
			drawNotes(xOffset, yOffset);
			break;

		case 11:
			drawBeat(xOffset, yOffset);
			break;

		case 12:
			drawMode12(xOffset, yOffset);
			break;

		case 13:
			drawMode13(xOffset, yOffset);
			break;

		default: {
			MenuItem.drawAll(this.actorSprites, xOffset, yOffset);

			if (this.cutsceneActive) {
				MenuItem.drawAll(this.cutsceneSprites, xOffset, yOffset);
				MenuItem.drawAll(this.actors, xOffset, yOffset);

				// The letterbox grows 3 px per frame up to 15.
				if (this.letterboxHeight < 15) {
					this.letterboxHeight += 3;
				}

				graphics.setColor(0);
				graphics.setClip(0, 0, this.screenWidth, GameCanvas.screenHeight);
				graphics.fillRect(0, 0, this.screenWidth, viewTop + this.letterboxHeight);
				graphics.fillRect(0, GameCanvas.screenHeight - this.letterboxHeight - viewTop,
						this.screenWidth, viewTop + this.letterboxHeight);

				GMIDlet.drawIcon(22, 2, this.canvas.getHeight() - 16, 0, 0, 15, 16, 0);
				GMIDlet.drawIcon(22, this.screenWidth - 2 - 21, this.canvas.getHeight() - 16, 15, 0,
						21, 16, 0);
				
				if (this.menuItems != null)
				{
					if ((this.activePortrait > -1) && (this.activePortrait < this.decorSprites.length)) {
						final MenuItem sprite = this.decorSprites[this.activePortrait];
						sprite.draw(centerX, this.screenHeight + viewTop);
					}

					this.drawMenu(viewTop, 9, false);
					int x = this.screenWidth >> 1;
					int y = this.canvas.getHeight() - 11;
					Image img = GMIDlet.images[16];
					graphics.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
				}
				// While cutsceneActive is set this return skips the arrow, the stat bars and the
				// counters.
				return;
			}

			drawLayeredSprite(this.companionSprite, xOffset, yOffset);

			if (this.playerSprite.drawMode == 9) {
				this.markerSprite.draw(xOffset, yOffset);
			}

			// point an arrow at the sprite of cell arrowCell when it lies off screen
			if (this.arrowCell >= 0) {
				final int n = objectTable[this.arrowCell];
				// The low 11 bits of the objectTable entry index actorSprites.
				int objIdx = n & 0x7FF;
				int arrowX = this.actorSprites[objIdx].x;
				int arrowY = this.actorSprites[objIdx].y;
				int flip = 1;
				int frame = -1;
				boolean doShow = false;

				if (arrowX < -xOffset - 4) {
					arrowX = -xOffset + 16;
					flip = 3;
					frame = 2;
					doShow = true;
				} else if (arrowX > -xOffset + this.screenWidth + 4) {
					arrowX = -xOffset + this.screenWidth - 16;
					frame = 2;
					doShow = true;
				}

				if (arrowY < -yOffset - 4 + 33) {
					arrowY = -yOffset + 16 + 33;
					if (frame == -1) {
						frame = 0;
					} else {
						frame = 1;
					}
					doShow = true;
				} else if (arrowY > -yOffset + this.screenHeight - 4 + 33) {
					arrowY = -yOffset + this.screenHeight - 16 + 33;
					if (frame == -1) {
						frame = 4;
					} else {
						frame = 3;
					}
					doShow = true;
				}

				doShow &= (this.playerSprite.drawMode != 9);

				if (doShow) {
					if (this.pointerSprite.animation != frame) {
						this.pointerSprite.setAnimation(frame);
						this.pointerSprite.update();
					}

					this.pointerSprite.facing = flip;
					this.pointerSprite.draw(arrowX + xOffset, arrowY + yOffset);
				}
			}

			drawBackground();

			// Four stat bars in two columns: stat 0 at (38, 0), 1 at (58, 13), 2 at (139, 0) and 3
			// at (159, 13).
			int barY = 0;
			int barX = 38;
			for (int k = 0; k < 4; k++) {
				if (k == 2) {
					barY = 0;
					barX = 139;
				}

				int colorStart = k << 2;
				int change = 0;

				if (flashStat == k) {
					if (bonusCount >= 0) {
						// stats[k + 5] holds the earlier value. The difference is shown as a
						// change while bonusCount counts down, and the flash ends once bonusCount goes
						// below 0.
						change = 53 * (this.stats[k] - this.stats[k + 5]) / 100;

						if (--bonusCount < 0) {
							flashStat = -1;
						}
					}
				}

				int filled = 53 * this.stats[k] / 100;
				// A non-zero stat always shows at least 2 px.
				if ((filled < 2) && (this.stats[k] != 0)) {
					filled = 2;
				}

				drawProgressBar(barX, barY, colorStart, 53, filled, change, k, 1);
				barX += 20;
				barY += 13;
			}

			graphics.setClip(0, 0, 512, 512);

			this.bgSprite.layer = 0;
			// completedActions is shown as two base-12 digits. For 30, layer 0 shows frameIndex 6
			// and layer 1 shows frameIndex 2.
			this.bgSprite.frameIndex = completedActions % 12;
			this.bgSprite.draw(0, 0);

			this.bgSprite.layer = 1;
			this.bgSprite.frameIndex = completedActions / 12;
			this.bgSprite.draw(0, 0);

			if (this.menuItems != null) {
				int x = this.screenWidth >> 1;
				int y = this.canvas.getHeight() - 11;
				Image img = GMIDlet.images[16];
				graphics.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				int y = this.canvas.getHeight() - 20;
				int l = 53 * this.stats[4] / 100;

				if (l >= 53) {
					l = this.stats[4] < 100 ? 51 : 53;
				}

				drawProgressBar(43, y, 16, 53, l, 0, 4, 0);
				GMIDlet.drawNumber(GMIDlet.images[25], this.totalPoints, 6, this.screenWidth - 2 - 21
						- 20, GameCanvas.screenHeight - 20 + 1, 0, 11, true);
			}

			if (this.menuItems != null) {
				// The panel sits above the footer, raised further by the portrait's height.
				int y = this.screenHeight + viewTop - 5;
				if ((this.activePortrait > -1) && (this.activePortrait < this.decorSprites.length)) {
					final MenuItem sprite = this.decorSprites[this.activePortrait];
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

	/**
	 * Shorthand for a fresh copy of the template.
	 */
	public static final MenuItem createSprite(final int templateIndex, final boolean visible, final int animation) {
		return createSprite(templateIndex, visible, animation, true);
	}
	/**
	 * With fresh false, the shared template itself is reset and returned, so every non-fresh
	 * caller of this index gets the same object. Its refCount is raised to at least 1.
	 */
	public static final MenuItem createSprite(final int templateIndex, final boolean visible, final int animation, final boolean fresh) {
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

		// A negative animation leaves the animation as reset() set it.
		if (animation >= 0) {
			sprite.setAnimation(animation);
		}

		// Ends the template load for this index once the sprite exists.
		MenuItem.release(templateIndex);

		return sprite;
	}


    /**
     * Loads the level named by GameCanvas.currentLevel from "/l" plus that number, then builds sprites,
     * actors, tables and the tile map. Any Throwable ends the load silently at that point, leaving
     * whatever was set so far.
     */
    public final void loadLevel() {
        try {
            // Load progress rises by 20 at five points of the load.
            this.canvas.addLoadProgress(20);
            Sound.stop();
            this.actors = null;
            this.actorSprites = null;
            DogCareScreen.lastCommand = -1;
            instance = this;
            this.canvas.requestRepaint();
            // These arrays hold two shorts per level, x then y. They are allocated once so
            // positions survive level changes, and only the home level's companion position is
            // seeded.
            if (playerPositions == null) {
                playerPositions = new short[(this.canvas.levelCount * 2)];
                companionPositions = new short[(this.canvas.levelCount * 2)];
                companionPositions[(this.canvas.homeLevel * 2)] = this.canvas.companionX;
                companionPositions[((this.canvas.homeLevel * 2) + 1)] = this.canvas.companionY;
            }
            if (scripts == null) {
                DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/scpt"));
                readScripts(dataInputStream);
                dataInputStream.close();
            }
            this.autoScroll = true;
            // Level file order: start position, stat deltas, text sections, mode byte and mode
            // block, actors, sprites, then the optional trigger and node data.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/l" + GameCanvas.currentLevel));
            short startX = in.readShort();
            short startY = in.readShort();
            int slot = GameCanvas.currentLevel * 2;
            // A stored position of 0 means none yet, so the file's start is used; a saved one is
            // kept.
            if (playerPositions[slot] == 0) {
                playerPositions[slot] = startX;
                playerPositions[slot + 1] = startY;
            }
            int playerId = this.canvas.dogSpriteId;
            // If no slot matches, dogSlotIndex keeps its previous value; if several match, the last
            // one wins.
            for (int i = 0; i < 4; i++) {
                if (playerId == this.canvas.slotIds[i]) {
                    dogSlotIndex = i;
                }
            }
            // statChanges is kept across levels at 12 bytes, so changeCount must not exceed 12.
            if (statChanges == null) {
                statChanges = new byte[12];
            }
            short changeCount = in.readShort();
            for (int i = 0; i < changeCount; i++) {
                statChanges[i] = in.readByte();
            }
            // Sections are tagged: tags 1 to 3 fill levelTexts, tag 4 sets the background image
            // flags, and other tags carry no data.
            short sectionCount = in.readShort();
            for (int i = 0; i < levelTexts.length; i++) {
                levelTexts[i] = 0;
            }
            byte bgFlags = 0;
            for (int i = 0; i < sectionCount; i++) {
                // Up to three consecutive length-prefixed lists are packed into levelTexts[].
                switch (in.readByte()) {
                    default:

                        break;
                    case 1:
                        short firstCount = in.readShort();
                        if (firstCount > 0) {
                            levelTexts[0] = firstCount;
                            for (int n = 0; n < firstCount; n++) {
                                levelTexts[n + 1] = in.readShort();
                            }
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        short secondCount = in.readShort();
                        // If section 1 was absent or had a count of 0 or less, levelTexts[0] is
                        // still 0 and the second list starts at index 1.
                        int secondStart = levelTexts[0] + 1;
                        levelTexts[secondStart] = secondCount;
                        for (int n = secondStart; n < secondStart + secondCount; n++) {
                            levelTexts[n + 1] = in.readShort();
                        }
                        break;
                    case 3:
                        short thirdCount = in.readShort();
                        // The third list starts after the first list and after the second list's
                        // count and entries.
                        int thirdStart = levelTexts[0] + 1 + levelTexts[levelTexts[0] + 1] + 1;
                        levelTexts[thirdStart] = thirdCount;
                        for (int n = thirdStart; n < thirdStart + thirdCount; n++) {
                            levelTexts[n + 1] = in.readShort();
                        }
                        break;
                    case 4:
                        bgFlags = in.readByte();
                        break;
                }
            }
            this.canvas.addLoadProgress(20);
            int mapId = -1;
            gameMode = in.readByte();
            // Kitchen images are freed here and loaded again only for mode 10.
            GMIDlet.images[11] = null;
            GMIDlet.images[12] = null;
            if (gameMode == 0) {
                state = -1;
                // The world reads the cursor sprite id; the short after it is skipped.
                int bonusId = in.readByte() & 255;
                if (this.viewSprite == null) {
                    this.viewSprite = createSprite(bonusId, true, 0);
                }
                in.readShort();
                if (this.markerSprite == null) {
                    this.markerSprite = createSprite(DogCareScreen.effectSpriteId, true, -1);
                }
            } else if (gameMode == 6) {
                state = 0;
                // Race block: obstacle sprite ids, the tile threshold, the alert sprite, then one
                // tile map per tier.
                short obstacleCount = in.readShort();
                int[] obstacleIds = new int[obstacleCount];
                this.obstacleSprites = new MenuItem[obstacleCount];
                for (int i = 0; i < obstacleCount; i++) {
                    obstacleIds[i] = in.readByte() & 255;
                }
                tileThreshold = in.readByte() & 255;
                int alertId = in.readByte() & 255;
                // Variants 0 to 3 are tier 0, 4 to 7 are tier 1, and 8 and above are tier 2.
                // variant is then reduced to its place within the tier, so 9 becomes tier 2,
                // variant 1. difficulty keeps the raw value, and 12 overrides all three.
                int tier = variant > 7 ? 2 : variant > 3 ? 1 : 0;
                difficulty = variant;
                variant -= tier * 4;
                if (difficulty == 12) {
                    characterType = 4;
                    tier = 0;
                    variant = 1;
                }
                switch (variant) {
                    case 0:
                        this.enemySprite = null;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        this.enemySprite = createSprite(this.canvas.slotIds[characterType], true, 0);
                        break;
                }
                for (int i = 0; i < obstacleCount; i++) {
                    MenuItem obstacle = createSprite(obstacleIds[i], true, -1);
                    obstacle.speed = 0;
                    this.obstacleSprites[i] = obstacle;
                }
                this.alertSprite = createSprite(alertId, false, -1);
                // Every frame map up to this tier is read, and each one replaces the last, so
                // trackTiles ends with the current tier's map.
                for (int i = 0; i < tier + 1; i++) {
                    short frameLength = in.readShort();
                    this.trackTiles = new byte[frameLength];
                    in.readFully(this.trackTiles);
                }
                // Skips the frame maps of the higher levels.
                for (int i = tier + 1; i < 3; i++) {
                    short skipLength = in.readShort();
                    in.readFully(new byte[skipLength]);
                }
                in.readShort();
            } else if (gameMode == 7) {
                state = 0;
                startNode = in.readByte();
                short nodeCount = in.readShort();
                // Weights go into entries 1 to n, and the count n into entry 0.
                this.nodeWeights = new short[nodeCount + 1];
                for (int i = 1; i < this.nodeWeights.length; i++) {
                    this.nodeWeights[i] = in.readShort();
                }
                this.nodeWeights[0] = (short) (this.nodeWeights.length - 1);
                int spriteId = in.readByte() & 255;
                this.lastSprite = createSprite(spriteId, true, -1);
                this.arrowSprite = createSprite(spriteId, true, -1);
                this.bgSprite = createSprite(in.readByte() & 255, true, -1);
                in.readShort();
                switch (variant) {
                    case 0:
                    case 3:
                    case 4:
                    case 7:
                        this.enemySprite = null;
                        break;
                    case 1:
                        this.enemySprite = createSprite(this.canvas.slotIds[4], true, 0);
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 8:
                        this.enemySprite = createSprite(this.canvas.slotIds[characterType], true, 0);
                        break;
                }

            } else if (gameMode == 8) {
                state = 0;
                // Modes 8 to 13 read the camera centre from the file.
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                short enemyX = in.readShort();
                int effectId = in.readByte() & 255;
                int markerSpriteId = in.readByte() & 255;
                short bonusX = in.readShort();
                short bonusY = in.readShort();
                int bgSpriteId = in.readByte() & 255;
                // A negative signed mapId byte makes the trigger section be read later.
                mapId = in.readByte();
                short nodeCount = in.readShort();
                if (this.pathNodes == null) {
                    this.pathNodes = new int[64];
                }
                this.pathNodes[0] = nodeCount;
                for (int i = 1; i < nodeCount + 1; i++) {
                    this.pathNodes[i] = in.readShort();
                }
                in.readShort();
                this.arrowSprite = createSprite(effectId, true, -1);
                this.markerSprite = createSprite(markerSpriteId, true, -1);
                this.bgSprite = createSprite(bgSpriteId, true, -1);
                this.enemySprite = createSprite(this.canvas.slotIds[characterType], true, -1);
                this.enemySprite.x = enemyX;
                if (variant == 3) {
                    this.viewSprite = createSprite(this.canvas.slotIds[4], true, -1);
                    this.viewSprite.x = bonusX;
                    this.viewSprite.y = bonusY;
                }
                this.autoScroll = false;
            } else if (gameMode == 9) {
                state = 0;
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                int spriteId = in.readByte() & 255;
                int enemyId = in.readByte() & 255;
                mapId = in.readByte();
                int seconds = in.readByte() & 255;
                int step = in.readByte() & 255;
                // The seconds byte is scaled by 1024/70, so 70 gives 1024 and 35 gives 512.
                // beatTimer is roundClock/step plus one, so 1024 with a step of 16 gives 65. A step
                // of 0 ends the load.
                this.roundClock = (seconds << 10) / 70;
                this.beatTimer = (this.roundClock + step) / step;
                in.readShort();
                this.arrowSprite = createSprite(spriteId, true, -1);
                this.markerSprite = createSprite(spriteId, true, -1);
                this.enemySprite = createSprite(enemyId, true, -1);
                if (DogCareScreen.miniGamePlayerSpriteIds != null) {
                    this.playerSprite = createSprite(DogCareScreen.miniGamePlayerSpriteIds[dogSlotIndex], true, -1);
                }
                this.autoScroll = false;
            }
            else if (gameMode == 10) {
                state = 0;
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                int enemyId = in.readByte() & 255;
                mapId = in.readByte() & 255;
                int seconds = in.readByte() & 255;
                this.roundClock = (seconds << 10) / 70;
                in.readShort();
                if (DogCareScreen.miniGamePlayerSpriteIds != null) {
                    this.playerSprite = createSprite(DogCareScreen.miniGamePlayerSpriteIds[dogSlotIndex], true, -1);
                }

                this.enemySprite = createSprite(enemyId, true, -1, false);
                this.autoScroll = false;
            }
            else if (gameMode == 11) {
                state = 0;
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                int effectId = in.readByte() & 255;
                mapId = in.readByte() & 255;
                this.gateParams = DogCareScreen.readByteArray(in);
                in.readShort();
                this.enemySprite = createSprite(this.canvas.enemySpriteId, true, -1);
                this.arrowSprite = createSprite(effectId, true, -1);
                this.autoScroll = false;
            }
            else if (gameMode == 12) {
                state = 0;
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                this.hostX = this.cameraX;
                short noteCount = in.readShort();
                if (this.pathNodes == null) {
                    this.pathNodes = new int[64];
                }
                this.itemCount = noteCount;
                // Unlike mode 8, notes start at index 0 and the count is kept in itemCount; at
                // most 64 fit.
                for (int i = 0; i < noteCount; i++) {
                    this.pathNodes[i] = (in.readByte() & 255);
                }
                mapId = in.readByte() & 255;
                in.readShort();
                this.enemySprite = createSprite(this.canvas.slotIds[characterType], true, 0);
                this.autoScroll = false;
            }
            else if (gameMode == 13) {
                state = 0;
                this.targetHits = this.itemCount = 999;
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                int alertId = in.readByte() & 255;
                int bonusId = in.readByte() & 255;
                mapId = in.readByte() & 255;
                roundSeconds = in.readByte() & 255;
                this.alertSprite = createSprite(alertId, false, -1);

                this.viewSprite = createSprite(bonusId, true, -1);
                this.enemySprite = createSprite(this.canvas.slotIds[characterType], true, 0);

                this.autoScroll = false;
            }
            // slotTable survives level changes, and slotCount is reset only when the table is
            // first made.
            if (slotTable == null) {
                slotTable = new int[256];
                slotCount = 0;
            }
            Vector touchList = new Vector();
            short actorCount = in.readShort();
            this.actors = new MenuItem[actorCount];
            int kept = 0;
            // Kind 0 belongs to both sides, and any other kind must equal the selected side plus
            // one. A kind of 100 or more is first reduced by 100 and marks the actor for
            // touchSprites, so 102 is side 2 and listed.
            int side = DogCareScreen.selectedDogIndex + 1;
            for (int i = 0; i < this.actors.length; i++) {
                MenuItem actor = new MenuItem();
                actor.load(in);
                actor.placed = true;
                actor.x = actor.originX;
                actor.y = actor.originY;
                boolean touchable = false;
                if (actor.kind >= 100) {
                    actor.kind -= 100;
                    touchable = true;
                }
                if (actor.kind == 0 || actor.kind == side) {
                    actor.slotIndex = i;
                    if (actor.queuedTile > -1) {
                        actor.savedTile = actor.queuedTile;
                        actor.queuedTile = -1;
                    }
                    MenuItem.prepareFrame(actor.id);
                    if (actor.pathIndex >= 0) {
                        actor.startPath(actor.pathIndex);
                    }
                    this.actors[i] = actor;
                    if (touchable) {
                        touchList.addElement(actor);
                    }
                    kept++;
                }
            }
            if (actorCount != kept) {
                this.actors = trimActors(this.actors, kept);
            }
            // Replays saved actor properties for this level onto the actors list (group 0).
            for (int i = 0; i < this.actors.length; i++) {
                applySlot(this.actors[i], i, 0);
            }
            // Off-screen stand-in for sprites that belong to the other side.
            MenuItem menuItem = new MenuItem();
            menuItem.x = 10000;
            menuItem.y = 10000;
            this.actorSprites = new MenuItem[in.readShort()];
            for (int i = 0; i < this.actorSprites.length; i++) {
                MenuItem sprite = new MenuItem();
                sprite.load(in);
                sprite.placed = true;
                sprite.x = sprite.originX;
                sprite.y = sprite.originY;
                boolean touchable = false;
                if (sprite.kind >= 100) {
                    sprite.kind -= 100;
                    touchable = true;
                }
                if (sprite.kind != 0 && sprite.kind != side) {
                    this.actorSprites[i] = menuItem;
                } else {
                    sprite.slotIndex = i;
                    if (sprite.queuedTile > -1) {
                        sprite.savedTile = sprite.queuedTile;
                        sprite.queuedTile = -1;
                    }
                    MenuItem.prepareFrame(sprite.id);
                    if (sprite.pathIndex >= 0) {
                        sprite.startPath(sprite.pathIndex);
                    }
                    this.actorSprites[i] = sprite;
                    if (touchable) {
                        touchList.addElement(sprite);
                    }
                }
            }
            // touchSprites holds the marked actors first, then the marked sprites, each in file
            // order.
            this.touchSprites = new MenuItem[touchList.size()];
            for (int i = 0; i < this.touchSprites.length; i++) {
                this.touchSprites[i] = (MenuItem) touchList.elementAt(i);
            }
            // And onto actorSprites (group 1).
            for (int i = 0; i < this.actorSprites.length; i++) {
                applySlot(this.actorSprites[i], i, 1);
            }
            // These are made once from currentDecorSpriteIds and kept across levels.
            if (this.decorSprites == null) {
                this.decorSprites = new MenuItem[this.canvas.currentDecorSpriteIds.length];
                for (int i = 0; i < this.decorSprites.length; i++) {
                    this.decorSprites[i] = createSprite(this.canvas.currentDecorSpriteIds[i], true, -1);
                    this.decorSprites[i].speed = 0;
                }
            }
            // Only modes 0, 6 and 7 leave mapId at -1 and read the collision table and node
            // list here. Modes 10 to 13 always skip this block, and modes 8 and 9 skip it unless
            // their signed byte is negative. When it is skipped, collisionTable and entries keep
            // the previous level's arrays.
            if (mapId < 0) {
                mapId = in.readByte();
                short entryCount = in.readShort();
                this.collisionTable = new int[entryCount * 2];
                for (int i = 0; i < entryCount; i++) {
                    this.collisionTable[i * 2] = in.readInt();
                    int low = in.readShort() & 65535;
                    int high = in.readByte() & 255;
                    // Data word: the 16-bit low half, with the owner in bits 12-14, plus one more
                    // byte above it.
                    this.collisionTable[(i * 2) + 1] = low | (high << 16);
                    // Bits 12-14 name the owning side; 7 means shared.
                    int owner = (low >> 12) & 7;
                    if (owner != DogCareScreen.selectedDogIndex && owner != 7) {
                        this.collisionTable[i * 2] = -1;
                        this.collisionTable[(i * 2) + 1] = 0;
                    }
                }
                // levelFlags survives level changes, and levelFlagCount is reset only when the array
                // is first made.
                if (levelFlags == null) {
                    levelFlags = new short[256];
                    levelFlagCount = 0;
                }
                // Removes triggers logged by opcode 25 for this level, so they stay gone on
                // reload.
                for (int i = 0; i < levelFlagCount; i++) {
                    short flag = levelFlags[i];
                    if (((flag & 3840) >> 8) == GameCanvas.currentLevel) {
                        int index = (flag & 255) * 2;
                        this.collisionTable[index++] = -1;
                        this.collisionTable[index] = 0;
                    }
                }
                // Replays queued event switches for this level onto the trigger table.
                for (int i = 0; i < eventDataCount; i++) {
                    int event = eventData[i];
                    if (((event >> 24) & 15) == GameCanvas.currentLevel) {
                        setEventFlag(event & 4095, (event & 16773120) >> 12, (event & 268435456) != 0);
                    }
                }
                short capacity = in.readShort();
                LevelNode.setCapacity(capacity);
                short nodeCount = in.readShort();
                // Both references to the old node array are dropped before the new one is
                // allocated. Afterwards, LevelNode.nodes and entries share the new array.
                entries = null;
                LevelNode.nodes = null;
                Thread.yield();
                this.entries = new LevelNode[nodeCount];
                LevelNode.nodes = this.entries;
                for (int i = 0; i < nodeCount; i++) {
                    LevelNode node = new LevelNode();
                    node.load(in);
                    this.entries[i] = node;
                }
            }
            in.close();
            // Sprites still missing after the mode block are made here, so a mode's own player
            // sprite is kept.
            if (this.playerSprite == null) {
                this.playerSprite = createSprite(playerId, true, 0);
                this.playerSprite.delay = 0;
            }
            if (this.companionSprite == null && gameMode == 0) {
                this.companionSprite = createSprite(this.canvas.companionSpriteId, true, 0);
            }
            if (this.bgSprite == null && gameMode == 0) {
                this.bgSprite = createSprite(counterSpriteId, true, -1);
                this.bgSprite.x = 0;
                this.bgSprite.y = 0;
                this.bgSprite.speed = 0;
            }
            if (this.pointerSprite == null) {
                this.pointerSprite = createSprite(DogCareScreen.arrowSpriteId, true, 2);
            }
            this.canvas.addLoadProgress(20);
            if (panelArrowSprite == null) {
                panelArrowSprite = createSprite(DogCareScreen.panelArrowSpriteId, true, -1);
            }
            // Ends the template loads started by createSprite.
            MenuItem.releaseAll();
            if (gameMode == 10) {
                DataInputStream kitchenIn = new DataInputStream(getClass().getResourceAsStream("/kitchen"));
                GMIDlet.images[11] = GMIDlet.readImage(kitchenIn, -1);
                kitchenIn.close();
                DataInputStream kitchenFrontIn = new DataInputStream(getClass().getResourceAsStream("/kitchenf"));
                GMIDlet.images[12] = GMIDlet.readImage(kitchenFrontIn, -1);
                kitchenFrontIn.close();
            }
            // viewTop is the header height of 33. With a further 22 taken off, a
            // 320-pixel canvas leaves 265 for the map.
            viewTop = 33;
            screenWidth = GameCanvas.screenWidth;
            screenHeight = (GameCanvas.screenHeight - viewTop) - 22;
            // Player and camera start at the position stored for this level.
            this.camStartX = (this.playerSprite.x = playerPositions[GameCanvas.currentLevel * 2]);
            this.camStartY = (this.playerSprite.y = playerPositions[(GameCanvas.currentLevel * 2) + 1]);
            this.camStartX <<= 8;
            this.camStartY <<= 8;
            if (gameMode == 0) {
                this.pathEndX = (this.companionSprite.x = companionPositions[GameCanvas.currentLevel * 2]);
                this.pathEndY = (this.companionSprite.y = companionPositions[(GameCanvas.currentLevel * 2) + 1]);
                this.pathEndX <<= 8;
                this.pathEndY <<= 8;
            }
            this.canvas.addLoadProgress(20);
            // The map resource is chosen by mapId, which comes from the mode block or the
            // collision section.
            DataInputStream tileIn = new DataInputStream(getClass().getResourceAsStream("/b" + mapId));
            this.tileMap = new TileMap(screenWidth, screenHeight);
            this.tileMap.load(tileIn);
            tileIn.close();
            // The race map uses three layers, every other mode one.
            int layers = 1;
            if (gameMode == 6) {
                layers = 3;
            }
            this.tileMap.prepareBuffer(screenWidth, screenHeight);
            this.tileMap.setBounds(0, 0, layers, 1);
            this.canvas.addLoadProgress(20);
            DogCareScreen.isLoading = false;
            // The background sheet is reloaded only when the map's backgroundId changes; changeLevel sets
            // lastBgId to -1 to force a reload.
            if (this.tileMap.backgroundId != lastBgId) {
                lastBgId = this.tileMap.backgroundId;
                GMIDlet.images[4] = null;
                GMIDlet.imageFlags[4] = 0;
                DataInputStream bgIn = new DataInputStream(getClass().getResourceAsStream("/bg" + lastBgId));
                GMIDlet.loadImageInto(bgIn, GMIDlet.images, GMIDlet.imageFlags, 4, bgFlags, false);
                bgIn.close();
            }
            // Tile drawing uses the background sheet in image slot 4.
            TileMap.tileSheet = GMIDlet.images[4];
            TileMap.sheetCols = TileMap.tileSheet.getWidth() / TileMap.tileSize;
            // reset runs last, once sprites, tables and map all exist.
            reset();
            frameCounter = 0;
            this.active = false;
        } catch (Throwable th) {
        }
    }

    /**
     * Makes an exact-size copy of the non-null entries of {@code src}.
     * Used to drop the null holes left after script filtering.
     */
    private MenuItem[] trimActors(MenuItem[] src, int n) {
        // n must equal the number of non-null entries; j counts the ones copied.
        MenuItem[] dst = new MenuItem[n];
        int j = 0;
        int len = src.length;
        for (int i = 0; i < len; i++) {
            if (src[i] != null)
                dst[j++] = src[i];
        }
        return dst;
    }


    // Reads the shared script table; each row keeps its first five entries free.

    private void readScripts(DataInputStream dis) throws IOException {
        // Row length is the byte count halved plus five header words, so a 20-byte block gives 15
        // words. The first stored words land at 5 and 6, which runScript reads as the repeat limit
        // and startScript returns; commands run from 7.
        GameScreen.scripts = new short[dis.readShort()][];
        for (int i = 0; i < GameScreen.scripts.length; i++) {
            short[] grid = new short[(dis.readShort() / 2) + 5];
            for (int j = 5; j < grid.length; j++) {
                grid[j] = dis.readShort();
            }
            GameScreen.scripts[i] = grid;
        }
    }


    // Tears down the current level and loads the named one, carrying the player
    // in at the given position.

    public final void changeLevel(short level, short startX, short startY) {
        // Shows the loading overlay at once.
        DogCareScreen.isLoading = true;
        DogCareScreen.resetLoadProgress();
        this.paused = true;
        this.skipFrame = true;
        if (DogCareScreen.isLoading)
            this.canvas.requestRepaint();
        this.aimX = 0;
        this.aimY = 0;
        // Both figures stop walking before the switch.
        markIdle(this.playerSprite);
        if (gameMode == 0) {
            this.stepX = 0;
            this.stepY = 0;
            markIdle(this.companionSprite);
        }
        // Remembers the level being left before GameCanvas.currentLevel changes.
        this.previousLevel = (short) GameCanvas.currentLevel;
        // Only mode 0 saves player and companion positions for the level being left. The
        // companion position is read back from companionPositions when that level loads again.
        if (gameMode == 0) {
            GameScreen.playerPositions[this.previousLevel * 2] = (short) this.playerSprite.x;
            GameScreen.playerPositions[(this.previousLevel * 2) + 1] = (short) this.playerSprite.y;
            GameScreen.companionPositions[this.previousLevel * 2] = (short) this.companionSprite.x;
            GameScreen.companionPositions[(this.previousLevel * 2) + 1] = (short) this.companionSprite.y;
        }
        // These writes index by the level being entered.
        GameScreen.playerPositions[level * 2] = startX;
        GameScreen.playerPositions[(level * 2) + 1] = startY;
        GameCanvas.currentLevel = level;
        // All sprites, templates and the background sheet are freed so that loadLevel builds them
        // again.
        freeAllSprites();
        MenuItem.releaseAll();
        lastBgId = -1;
        TileMap.tileSheet = null;
        GMIDlet.images[4] = null;
        loadLevel();
        // -1 delays runFrame's activation until the fourth frame after the load.
        frameCounter = -1;
        // The camera is clamped to the new level's limits and the map view moved before play
        // resumes.
        if (cameraX < cameraMinX)
            cameraX = cameraMinX;
        else if (cameraX > cameraMaxX)
            cameraX = cameraMaxX;
        if (this.cameraY < this.cameraMinY)
            this.cameraY = this.cameraMinY;
        else if (this.cameraY > this.cameraMaxY)
            this.cameraY = this.cameraMaxY;
        int halfWidth = screenWidth >> 1;
        int halfHeight = screenHeight >> 1;
        this.tileMap.moveView(cameraX - halfWidth, this.cameraY - halfHeight);
        this.paused = false;
    }

    // -------------------------------------------------------------------------
    // directionOf
    // Returns the 8-direction facing index from a (dx,dy) offset.
    // Layout: 0=N, 1=NE, 2=E, 3=SE, 4=S, 5=SW, 6=W, 7=NW (or -1 for stationary).
    // -------------------------------------------------------------------------
    public static final int directionOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return -1;
        }
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        // Example: (10, 3) snaps to pure east because 3 < 5; (10, 6) stays diagonal and gives SE
        // (3). Negative dy counts as north.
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
    // Converts a movement vector + baseFrame into the animation frame and flip
    // mode, then applies it to sprite if it changed.
    // Directions 0-4 use baseFrame + dir with flip mode 1; directions 5-7 reuse
    // the frames of 3-1 with flip mode 3.
    // -------------------------------------------------------------------------
    private void faceSprite(MenuItem sprite, int dx, int dy, int baseFrame) {
        int dir = directionOf(dx, dy);
        int frameStep = 1;
        int frame;
        if (dir == -1) {
            frame = baseFrame;
        } else if (dir < 5) {
            frame = baseFrame + dir;
        } else {
            // Westward directions reuse the eastward frames mirrored: W (6) uses baseFrame + 2
            // with facing 3.
            frame = baseFrame + (8 - dir);
            frameStep = 3;
        }
        // The animation changes only when frame or facing differs, so repeated calls do not
        // restart it.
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
        boolean alerted = this.viewScrolling;
        int seq;
        int anim;
        // Animations 10 and above are already special: 40 and above get slot 7, the others keep
        // their facing slot in a new set.
        if ((seq = sprite.animation) >= 10) {
            if (seq >= 40) {
                anim = 7;
            } else {
                // seq % 5 keeps the facing slot; e.g. 13 gives slot 3, then frame 8 or 28
                // depending on defaultLayoutIndex.
                anim = seq % 5
                        + (defaultLayoutIndex > 0 ? 5 : 25);
            }
            alerted = true;
        } else {
            anim = seq % 5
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
        direction = layoutFlags[sheet];
        sprite.setAnimation(layoutIds[sheet] + anim);
        sprite.update();
        // Wandering lasts 22 to 28 frames before a new pick.
        animEnd = 22 + (rnd >> 8) % 7;
    }

    // -------------------------------------------------------------------------
    // releaseSprite / releaseSprites — free sprite resources; always return null
    // so the caller can clear its reference.
    // -------------------------------------------------------------------------
    private MenuItem releaseSprite(MenuItem sprite) {
        // Unloads the sprite's template id; callers store the returned null to drop their
        // reference.
        if (sprite != null) {
            MenuItem.unload(sprite.id);
        }
        return null;
    }

    /**
     * Unloads every sprite's template id, last to first.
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

    /**
     * Frees everything this screen loaded and clears the static instance.
     */
    public final void shutdown() {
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
        companionSprite = releaseSprite(companionSprite);
        markerSprite = releaseSprite(markerSprite);
        viewSprite = releaseSprite(viewSprite);
        panelArrowSprite = releaseSprite(panelArrowSprite);
        arrowSprite = releaseSprite(arrowSprite);
        lastSprite = releaseSprite(lastSprite);
        bgSprite = releaseSprite(bgSprite);
        pointerSprite = releaseSprite(pointerSprite);
        actors = releaseSprites(actors);
        actorSprites = releaseSprites(actorSprites);
        decorSprites = releaseSprites(decorSprites);
        obstacleSprites = releaseSprites(obstacleSprites);
        cutsceneSprites = releaseSprites(cutsceneSprites);
        alertSprite = releaseSprite(alertSprite);
    }

    // -------------------------------------------------------------------------
    // triggerCells — check if sprite has stepped into a new cell that triggers
    // a script. Only runs once per cell crossing.
    // onlyMarked=true restricts the check to cells flagged with 0x40.
    // -------------------------------------------------------------------------
    private void triggerCells(MenuItem sprite, int x, int y,
            boolean onlyMarked) {
        // Sprite position in 20-pixel cells; the goal is 8.8, so it is shifted before dividing.
        int spriteCellX = sprite.x / 20;
        int spriteCellY = sprite.y / 20;
        int tileX = (x >> 8) / 20;
        int tileY = (y >> 8) / 20;
        if (spriteCellX == lastCellX && spriteCellY == lastCellY) {
            return;
        }
        lastCellX = spriteCellX;
        lastCellY = spriteCellY;
        int length = collisionTable.length;
        int idx = 0;
        // 1 when that stat is empty; see the flag-2 test below.
        int empty0 = (stats[0] < 1) ? 1 : 0;
        int empty1 = (stats[1] < 1) ? 1 : 0;
        int empty3 = (stats[3] < 1) ? 1 : 0;
        while (idx < length) {
            int entry;
            if ((entry = collisionTable[idx++]) == -1) {
                idx++;
                continue;
            }
            int second = collisionTable[idx++];
            // Key word: left cell in bits 0-11, top cell in 12-23, script in 24-31. Data word:
            // height in bits 0-5, width in 6-11, flags from bit 15.
            int left = entry & 0xFFF;
            int top = (entry & 0xFFF000) >> 12;
            int scriptIndex = (entry >> 24) & 0xFF;
            int height = second & 0x3F;
            int width = (second & 0xFC0) >> 6;
            int flags;
            // Flag 0x20 is data bit 20, which setEventFlag sets and clears, so only enabled
            // regions react.
            if (((flags = second >> 15) & 0x20) == 0) {
                continue;
            }
            // Flag 0x40 is data bit 21.
            if (onlyMarked && (flags & 0x40) == 0) {
                continue;
            }
            // Flag 1 needs a jump in progress and the goal cell inside the region, edges included.
            if ((flags & 1) != 0 && (!inJump || tileX < left
                    || tileX > left + width || tileY < top || tileY > top + height)) {
                continue;
            }
            // With stat 0, 1 or 3 empty, only regions with flag 2, 4, 8 or 0x10 stay active.
            if ((flags & 2) == 0 && (empty0 != 0 || empty1 != 0 || empty3 != 0)) {
                if ((flags & 4) == 0 && (flags & 8) == 0 && (flags & 0x10) == 0) {
                    continue;
                }
            }
            // The sprite cell must be within left to left + width - 1 and top to top + height - 1;
            // left 5 and width 3 cover cells 5 to 7.
            if (scriptIndex < 0 || spriteCellX < left || spriteCellY < top
                    || spriteCellX >= left + width || spriteCellY >= top + height) {
                continue;
            }
            if ((flags & 4) != 0) {
                // A flag-4 trigger waits for walkingToPicked. Returning here ends the whole scan, so later
                // entries are not checked on this crossing either.
                if (!walkingToPicked) {
                    return;
                }
                actionMode = 15;
            }
            // Every matching region starts its script and the scan goes on, so several regions can
            // fire on one crossing.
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
            if (activePortrait > -1 && activePortrait < decorSprites.length) {
                decorSprites[activePortrait].update();
            }
            // While scriptClosesText is set all input is discarded, so the panel cannot close from here.
            if (scriptClosesText) {
                keyState = 0;
            } else {
                int exit = 0;
                // A key is handled once and then consumed, and the panel height is worked out
                // again.
                if (keyState != 0) {
                    int prevFirst = this.firstVisibleItem;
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
                        // Fire pages forward and closes the panel from the last page.
                        if (this.firstVisibleItem + 4 < menuItems.length) {
                            this.firstVisibleItem += 4;
                        } else {
                            exit = 1;
                        }
                    } else if ((keyState & 0x100) != 0) {
                        exit = 1;          // close panel
                        clearRequested = true;
                    }
                    panelHeight = -1;
                    keyState = 0;
                    if (prevFirst != this.firstVisibleItem
                            && pageFontId != rowFontId) {
                        pageFontId = rowFontId;
                    }
                }
                if (exit != 0) {
                    menuItems = null;
                    this.firstVisibleItem = 0;
                    panelHeight = -1;
                    activePortrait = -1;
                    // World figures get back the animations that setText saved.
                    if (gameMode == 0 && !cutsceneActive) {
                        playerSprite.setAnimation(playerSprite.baseAnimation);
                        playerSprite.update();
                        companionSprite.setAnimation(companionSprite.baseAnimation);
                        companionSprite.update();
                    }
                    // A chained command text opens the next entry.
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
            boolean initCurrent, int baseFrame) {
        scrollSpeedX = x << 8;
        scrollSpeedY = y << 8;
        // heroGoalX/heroGoalY hold the final destination. Waypoints pass false so they survive
        // while the player walks the node chain.
        if (initCurrent) {
            heroGoalX = scrollSpeedX;
            heroGoalY = scrollSpeedY;
        }
        // Example: player at (0, 0) heading for (40, 30). The distance 50 / 4 gives 12 steps, so
        // aimX = 10240 / 12 = 853 and aimY = 640, about 3.3 and 2.5 px per frame.
        aimX = scrollSpeedX - camStartX;
        aimY = scrollSpeedY - camStartY;
        int dx = aimX >> 8;
        int dy = aimY >> 8;
        int dist;
        // A distance under one step leaves no movement, and the arrival check then completes.
        if ((dist = integerSqrt(dx * dx + dy * dy)
                / (speedScale >> 8)) == 0) {
            aimY = 0;
            aimX = 0;
        } else {
            aimX /= dist;
            aimY /= dist;
        }
        faceSprite(playerSprite, aimX, aimY, baseFrame);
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
    private int setPathTarget(int x, int y, boolean initCurrent, int baseFrame) {
        companionWaypointX = x << 8;
        companionWaypointY = y << 8;
        if (initCurrent) {
            jumpOffsetX = companionWaypointX;
            jumpOffsetY = companionWaypointY;
        }
        // pathEndX and pathEndY hold the follower's current fixed-point position; jumpOffsetX
        // and jumpOffsetY hold its final destination.
        stepX = companionWaypointX - pathEndX;
        stepY = companionWaypointY - pathEndY;
        int dx = stepX >> 8;
        int dy = stepY >> 8;
        int dist;
        if ((dist = integerSqrt(dx * dx + dy * dy)
                / (speedScale >> 8)) == 0) {
            stepY = 0;
            stepX = 0;
            pathEndX = companionWaypointX;
            pathEndY = companionWaypointY;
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
        // setPathTarget returns the step count; mode 7 uses it as the rival's frame limit.
        faceSprite(enemySprite, stepX, stepY, baseFrame);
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
    // updateCompanionMove — advance the follower by its movement vector.
    // Within 400 of the current target it snaps there and takes the next path
    // node. In state 2 it checks for walls ahead; when idle and checkIdle is
    // set, it periodically walks back into the visible area.
    // -------------------------------------------------------------------------
    private void updateCompanionMove(boolean checkIdle) {
        // idleFlag is 1 only in drawMode 1 (idle), which stops the waypoint following below.
        int idleFlag = (companionSprite.drawMode & 1) != 0 ? 1 : 0;
        pathEndX += stepX * dirFlag;
        pathEndY += stepY * dirFlag;
        // Within 400 in 8.8 (about 1.6 px) of the waypoint the follower snaps there, and its step
        // shrinks by 8 so drift stops.
        if (pathEndX > companionWaypointX - 400
                && pathEndX < companionWaypointX + 400
                && pathEndY > companionWaypointY - 400
                && pathEndY < companionWaypointY + 400) {
            stepX >>= 3;
            stepY >>= 3;
            pathEndX = companionWaypointX;
            pathEndY = companionWaypointY;
            if (idleFlag == 0) {
                animStart = 0;
                if (pathEndX == jumpOffsetX
                        && pathEndY == jumpOffsetY) {
                    markIdle(companionSprite);
                    extraNode = null;
                } else if (extraNode != null) {
                    int targetX = jumpOffsetX >> 8;
                    int targetY = jumpOffsetY >> 8;
                    LevelNode next;
                    if ((next = extraNode.nextToward(targetX,
                            targetY)) == null) {
                        // setPathTarget turns enemySprite, so it stands in for companionSprite during
                        // the call and is cleared again afterwards.
                        enemySprite = companionSprite;
                        setPathTarget(targetX, targetY, true, 5);
                        enemySprite = null;
                        companionSprite.drawMode = 2;
                    } else {
                        enemySprite = companionSprite;
                        setPathTarget(next.x, next.y,
                                false, 5);
                        enemySprite = null;
                        extraNode = next;
                        companionSprite.drawMode = 6;
                    }
                }
            }
        }
        companionSprite.x = pathEndX >> 8;
        companionSprite.y = pathEndY >> 8;
        if (companionSprite.drawMode == 2) {
            // The wall probe looks four steps ahead: an 8.8 step shifted right by 6 is four times
            // its pixel size.
            int probeX = stepX >> 6;
            int probeY = stepY >> 6;
            int nextX = companionSprite.x + probeX;
            int nextY = companionSprite.y + probeY;
            int tileFlags;
            if (((tileFlags = tileMap.getCollision(nextX, nextY))
                    & 1) != 0) {
                int tx = jumpOffsetX >> 8;
                int ty = jumpOffsetY >> 8;
                // If the goal is farther than one probe, the companion routes around the wall;
                // otherwise it stops and this spot becomes the goal.
                if (Math.abs(tx - companionSprite.x)
                        + Math.abs(ty - companionSprite.y) > Math.abs(probeX)
                        + Math.abs(probeY)) {
                    extraNode = LevelNode.routeAround(companionSprite.x, companionSprite.y,
                            tx, ty, nextX, nextY, extraNode);
                    if (extraNode != null) {
                        enemySprite = companionSprite;
                        setPathTarget(extraNode.x, extraNode.y,
                                false, 5);
                        enemySprite = null;
                    }
                    companionSprite.drawMode = 6;
                } else {
                    jumpOffsetX = companionSprite.x << 8;
                    jumpOffsetY = companionSprite.y << 8;
                    stepX = 0;
                    stepY = 0;
                    markIdle(companionSprite);
                }
            }
            return;
        }
        if (checkIdle && companionSprite.drawMode == 1) {
            idleCheckTimer++;
            // The idle check runs once every 31 frames, or every frame while viewScrolling is set.
            if (idleCheckTimer > 30 || viewScrolling) {
                idleCheckTimer = 0;
                int minX = cameraX - halfWidth;
                int minY = cameraY - halfHeight + 12;
                int maxX = cameraX + halfWidth;
                int maxY = cameraY + halfHeight;
                int curX = companionSprite.x;
                int curY = companionSprite.y;
                // An idle companion outside the view walks to a node inside it near the cursor;
                // inside the view it just turns toward the player.
                if (curX < minX || curX > maxX
                        || curY < minY || curY > maxY) {
                    int goalX = viewSprite.x;
                    int goalY = viewSprite.y;
                    overlayNode.x = (short) goalX;
                    overlayNode.y = (short) goalY;
                    extraNode = LevelNode.findPathToArea(goalX, goalY,
                            minX, minY, maxX, maxY);
                    if (extraNode != null) {
                        enemySprite = companionSprite;
                        setPathTarget(extraNode.x, extraNode.y,
                                true, 5);
                        enemySprite = null;
                        companionSprite.drawMode = 2;
                    }
                    return;
                }
                faceSprite(companionSprite, camStartX - pathEndX,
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
        // Probe four steps ahead: aim is 8.8, so shifting right by 6 gives four times the pixel
        // step.
        int probeX = aimX >> 6;
        int probeY = aimY >> 6;
        int nextX = playerSprite.x + probeX;
        int nextY = playerSprite.y + probeY;
        int tileFlags;
        if (((tileFlags = tileMap.getCollision(nextX, nextY))
                & 1) != 0) {
            int goalX = heroGoalX >> 8;
            int goalY = heroGoalY >> 8;
            int goalDist = Math.abs(goalX - playerSprite.x)
                    + Math.abs(goalY - playerSprite.y);
            int stepDist = Math.abs(probeX) + Math.abs(probeY);
            // This undoes the step just applied in updatePlayer, using the same direction, so the
            // player is not left inside the wall.
            camStartX -= aimX * direction;
            camStartY -= aimY * direction;
            // Far goals route around the wall through a node; a goal within one probe counts as
            // reached and the player stops.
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
            heroGoalX = playerSprite.x << 8;
            heroGoalY = playerSprite.y << 8;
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
        // handled is 1 for odd drawModes (1 idle, 3 wandering, 9 interacting), which wander or
        // stay rather than follow the goal path.
        int handled = (playerSprite.drawMode & 1) != 0 ? 1 : 0;
        camStartX += aimX * direction;
        camStartY += aimY * direction;
        // Within 400 in 8.8 (about 1.6 px) of the waypoint counts as arrival: the position snaps
        // and the step shrinks.
        if (camStartX > scrollSpeedX - 400
                && camStartX < scrollSpeedX + 400
                && camStartY > scrollSpeedY - 400
                && camStartY < scrollSpeedY + 400) {
            // Reached the desired position
            aimX >>= 3;
            aimY >>= 3;
            camStartX = scrollSpeedX;
            camStartY = scrollSpeedY;
            returningToView = false;
            // Action-item interaction check
            if (actionMode > -1) {
                if (((actionMode == 15 ? 1 : 0)
                        & (pickedSprite != null ? 1 : 0)) != 0
                        && pickedSprite.intersects(playerSprite)) {
                    pickedSprite = null;
                    actionMode = 0;
                    playerSprite.drawMode = 9;
                    playerSprite.setAnimation(51);
                    markerSprite.visible = true;
                    markerSprite.x = (camStartX >> 8) + 20;
                    markerSprite.y = (camStartY >> 8) - 30;
                    markerSprite.setAnimation(0);
                    markerSprite.update();
                    statCounter = 0;
                    animStart = 0;
                    animEnd = 120;
                }
                if (actionMode == 0) {
                    handled = 1;
                    prevNode = null;
                    nextNode = null;
                }
            }
            // Goal-driven walking: stop at the final goal, otherwise take the next node toward it,
            // or walk straight there when no node brings it closer.
            if (handled == 0) {
                animStart = 0;
                if (camStartX == heroGoalX
                        && camStartY == heroGoalY) {
                    markIdle(playerSprite);
                    prevNode = null;
                    nextNode = null;
                } else if (prevNode != null) {
                    int tx = heroGoalX >> 8;
                    int ty = heroGoalY >> 8;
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
                // Wandering: go on to another node in view, or if none is left, head back into
                // view toward the cursor.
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
                    returningToView = true;
                    playerSprite.drawMode = 2;
                } else {
                    nextNode = prevNode;
                    prevNode = next;
                    setTargetPixel(prevNode.x, prevNode.y, true, 5);
                    startAnimation(playerSprite);
                }
            }
        }
        // A walking player with no step left is either at its goal or has a goal it cannot reach
        // in a line, and then walks back into view.
        if ((playerSprite.drawMode & 2) != 0 && aimX == 0
                && aimY == 0) {
            int stayPut = 0;
            if (camStartX > heroGoalX - 400
                    && camStartX < heroGoalX + 400
                    && camStartY > heroGoalY - 400
                    && camStartY < heroGoalY + 400) {
                stayPut = 1;
            } else {
                returningToView = true;
                playerSprite.drawMode = 2;
                setTargetPixel(heroGoalX >> 8, heroGoalY >> 8, true, 5);
                if (aimX == 0 && aimY == 0) {
                    LevelNode next;
                    if ((next = LevelNode.findPathToArea(viewSprite.x,
                            viewSprite.y, cameraX - halfWidth,
                            cameraY - halfHeight, cameraX + halfWidth, cameraY + halfHeight)) != null) {
                        setTargetPixel(next.x, next.y, true, 5);
                    } else {
                        setTargetPixel(viewSprite.x, viewSprite.y, true, 5);
                    }
                    returningToView = true;
                    playerSprite.drawMode = 2;
                }
            }
            if (stayPut != 0) {
                returningToView = false;
                markIdle(playerSprite);
                prevNode = null;
                nextNode = null;
                playerSprite.drawMode = 1;
                animStart = 30;
            }
        }
        // drawMode 2 walks with wall checks; 1 waits 30 frames and then picks a wander node in
        // view; 3 wanders until animEnd; 9 interacts.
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
            // Every eighth frame of an interaction adds 5 to stat 0, up to 100.
            if (statCounter++ > 6) {
                statCounter = 0;
                stats[0] = stats[0] + 5 > 100 ? (short) 100
                        : (short) (stats[0] + 5);
                // Filling to 100 ends the interaction early. Setting animStart = animEnd keeps the
                // check below from passing, so completedActions is not raised, and actionMode goes
                // back to -1.
                if (stats[0] > 99) {
                    actionMode = -1;
                    walkingToPicked = false;
                    animStart = animEnd;
                    playerSprite.drawMode = 1;
                }
            }
            if (animStart++ > animEnd) {
                playerSprite.drawMode = 1;
                completedActions++;
                walkingToPicked = false;
            }
        }
        // When stat 0, 1 or 3 is empty, the objective switches to the first item of kind 15, 10 or
        // 9; -2 means the objective already has that kind.
        short nextItem = -1;
        if (targetItem >= 0) {
            if (stats[0] < 1) {
                int word;
                int kind;
                if ((kind = (word = objectTable[targetItem])
                        >> 22 & 0xF) != 15) {
                    nextItem = findItemIndex(15);
                } else {
                    nextItem = -2;
                }
            } else if (stats[1] < 1) {
                int word;
                int kind;
                if ((kind = (word = objectTable[targetItem])
                        >> 22 & 0xF) != 10) {
                    nextItem = findItemIndex(10);
                } else {
                    nextItem = -2;
                }
            } else if (stats[3] < 1) {
                int word;
                int kind;
                if ((kind = (word = objectTable[targetItem])
                        >> 22 & 0xF) != 9) {
                    nextItem = findItemIndex(9);
                } else {
                    nextItem = -2;
                }
            }
        }
        // The pushed-aside objective is remembered once and put back when no stat is empty any
        // more.
        if (nextItem > -1) {
            if (nextItem != targetItem) {
                if (savedTargetItem == -1000) {
                    savedTargetItem = targetItem;
                }
                targetItem = nextItem;
                selectCell();
            }
        } else if (nextItem == -1 && savedTargetItem != -1000) {
            targetItem = savedTargetItem;
            savedTargetItem = -1000;
            selectCell();
        }
        playerSprite.x = camStartX >> 8;
        playerSprite.y = camStartY >> 8;
    }

    // -------------------------------------------------------------------------
    // findItemIndex
    // Returns the cell index of the first item cell that is shared or owned by
    // the selected index and whose type matches kind, or -1 if none found.
    // -------------------------------------------------------------------------
    private short findItemIndex(int kind) {
        int count = objectTable.length;
        for (int idx = 0; idx < count; idx++) {
            int word;
            int owner;
            int kindBits;
            // Bits 29-31 hold the owner (0 for any; n matches selectedDogIndex n - 1) and bits 22-25
            // hold the kind. >> binds tighter than &, so the shift happens first.
            if (((owner = (word = objectTable[idx]) >> 29 & 7) == 0
                    || owner - 1 == DogCareScreen.selectedDogIndex)
                    && (kindBits = word >> 22 & 0xF) == kind) {
                return (short) idx;
            }
        }
        return -1;
    }

    // Updates the visible sprites lying within one view size of the given point.
    private void updateSpritesNear(MenuItem[] sprites, int centerX, int centerY)
    {
        for (int index = sprites.length - 1; index >= 0; index--)
        {
            MenuItem sprite;
            if ((sprite = sprites[index]).x > centerX - screenWidth && sprite.x < centerX + screenWidth
                    && sprite.y > centerY - screenHeight && sprite.y < centerY + screenHeight && sprite.visible)
            {
                sprite.update();
            }
        }
    }

    /**
     * Runs one world frame: idle timeout, script slots, panel paging, the cutscene camera, then
     * player and companion movement, stat decay, trigger checks, cursor movement with view
     * scrolling, hover highlighting and fire actions.
     */
    private void updateWorld()
    {
        if (!cutsceneActive && idleFrames++ > idleTimeout)
        {
            idleFrames = 0;
            canvas.keyPressed(21);
            return;
        }
        int pendingCount = 0;
        // Scripts wait while a panel is open, unless the panel is one the scripts close
        // themselves.
        if (menuItems == null || scriptClosesText)
        {
            for (int slot = 3; slot >= 0; slot--)
            {
                short action;
                if ((action = activeSlots[slot]) >= 0)
                {
                    pendingCount++;
                    if (runScript(action))
                    {
                        activeSlots[slot] = -1;
                    }
                }
            }
        }
        clearRequested = false;
        if (skipFrame)
        {
            skipFrame = false;
            return;
        }
        if (menuItems != null)
        {
            handleScrollInput();
        }
        // During a cutscene only the camera and cutscene sprites update; back sets clearRequested
        // to fast-forward the scripts.
        if (cutsceneActive)
        {
            updateCamera();
            MenuItem.updateAll(cutsceneSprites);
            tileMap.moveView(cameraX - (screenWidth >> 1), cameraY - (screenHeight >> 1));
            if ((keyState & 0x100) != 0)
            {
                clearRequested = true;
                keyState = 0;
            }
            return;
        }
        if (menuItems == null)
        {
            updatePlayer();
            if (companionWalks)
            {
                updateCompanionMove(companionWalks);
            }
            // Stats wear off over time while away from home
            if (statCounter++ > statInterval && bonusCount <= 0)
            {
                statCounter = 0;
                // Decay applies only away from the home level, and each delta is signed; results
                // below 0 become 0.
                if (GameCanvas.currentLevel != canvas.homeLevel)
                {
                    stats[0] = stats[0] + statChanges[0] < 0 ? (short) 0 : (short) (stats[0] + statChanges[0]);
                    stats[1] = stats[1] + statChanges[1] < 0 ? (short) 0 : (short) (stats[1] + statChanges[1]);
                    stats[3] = stats[3] + statChanges[3] < 0 ? (short) 0 : (short) (stats[3] + statChanges[3]);
                }
            }
            // Triggers follow whichever figure the player is steering.
            if (companionWalks && !walkingToPicked)
            {
                triggerCells(companionSprite, jumpOffsetX, jumpOffsetY, false);
            }
            else
            {
                triggerCells(playerSprite, heroGoalX, heroGoalY, returningToView || (playerSprite.drawMode & 1) != 0);
            }
            companionSprite.update();
            playerSprite.update();
            viewSprite.update();
            if (gameMode == 11)
            {
                return;
            }
            if (markerSprite != null)
            {
                markerSprite.update();
            }
            pointerSprite.update();
            updateSpritesNear(actors, cameraX, cameraY);
            updateSpritesNear(actorSprites, cameraX, cameraY);
            int oldCursorX = viewSprite.x;
            int oldCursorY = viewSprite.y;
            // Up/down and left/right move the cursor separately, so a diagonal moves both axes.
            if ((keyState & 1) != 0)
            {
                viewSprite.y -= cursorSpeed;
                if (viewSprite.y < clipTop)
                {
                    viewSprite.y = clipTop;
                }
            }
            else if ((keyState & 2) != 0)
            {
                viewSprite.y += cursorSpeed;
                if (viewSprite.y > bottomBound - 1)
                {
                    viewSprite.y = bottomBound - 1;
                }
            }
            if ((keyState & 4) != 0)
            {
                viewSprite.x -= cursorSpeed;
            }
            else if ((keyState & 8) != 0)
            {
                viewSprite.x += cursorSpeed;
            }
            int offsetX = viewSprite.x - cameraX;
            int offsetY = viewSprite.y - cameraY;
            int halfWidth = screenWidth >> 1;
            int halfHeight = screenHeight >> 1;
            boolean moved = false;
            byte scrollLeft = 0;
            byte scrollRight = 0;
            int scrollUp = 0;
            int scrollDown = 0;
            // When the cursor's edge leaves the view, the camera scrolls by the cursor speed,
            // unless the cursor is at the clip edge, where it stops instead.
            if (offsetX - marginLeft < -halfWidth)
            {
                if (viewSprite.x > clipLeft)
                {
                    scrollLeft = cursorSpeed;
                    moved = true;
                }
                else
                {
                    viewSprite.x = oldCursorX;
                }
            }
            else if (offsetX + marginRight > halfWidth)
            {
                if (viewSprite.x + cursorSpeed < clipRight - marginRight)
                {
                    scrollRight = cursorSpeed;
                    moved = true;
                }
                else
                {
                    viewSprite.x = oldCursorX;
                }
            }
            if (offsetY - marginTop <= -halfHeight)
            {
                if (viewSprite.y > clipTop)
                {
                    scrollUp = cursorSpeed;
                    moved = true;
                }
                else
                {
                    scrollUp = oldCursorY - clipTop;
                    viewSprite.y = clipTop + marginTop;
                }
            }
            else if (offsetY + marginBottom >= halfHeight)
            {
                if (viewSprite.y + marginBottom < bottomBound - 1)
                {
                    scrollDown = cursorSpeed;
                    moved = true;
                }
                else
                {
                    scrollDown = bottomBound - 1 - oldCursorY;
                    viewSprite.y = bottomBound - 1 - marginBottom;
                }
            }
            int tileFlags;
            // tileFlags becomes the first non-zero collision value among the cursor's four
            // corners, 8 px out.
            if ((tileFlags = tileMap.getCollision(viewSprite.x - 8, viewSprite.y - 8)) == 0
                    && (tileFlags = tileMap.getCollision(viewSprite.x + 8, viewSprite.y - 8)) == 0
                    && (tileFlags = tileMap.getCollision(viewSprite.x - 8, viewSprite.y + 8)) == 0)
            {
                tileFlags = tileMap.getCollision(viewSprite.x + 8, viewSprite.y + 8);
            }
            // Values above 1 undo the cursor's move and cancel scrolling.
            if (tileFlags > 1)
            {
                if (scrollLeft != 0 || scrollRight != 0)
                {
                    viewSprite.x = oldCursorX;
                }
                if (scrollUp != 0 || scrollDown != 0)
                {
                    viewSprite.y = oldCursorY;
                }
                scrollDown = 0;
                scrollUp = 0;
                scrollRight = 0;
                scrollLeft = 0;
                moved = false;
            }
            viewScrolling = moved;
            int focusX;
            int focusY;
            if (companionWalks)
            {
                focusX = companionSprite.x - cameraX;
                focusY = companionSprite.y - cameraY;
            }
            else
            {
                focusX = playerSprite.x - cameraX;
                focusY = playerSprite.y - cameraY;
            }
            // A followed figure outside the view also counts as scrolling.
            if (focusX - marginLeft < -halfWidth)
            {
                viewScrolling = true;
            }
            else if (focusX + marginRight > halfWidth)
            {
                viewScrolling = true;
            }
            if (focusY - marginTop < -halfHeight)
            {
                viewScrolling = true;
            }
            else if (focusY + marginBottom > halfHeight)
            {
                viewScrolling = true;
            }
            int cursorAnimation = 0;
            int pickedEntry = -1;
            // Entry layout: room in bits 26-28, kind in bits 22-25, object index in the low 11 bits
            for (int entryIndex = objectTable.length - 1; entryIndex >= 0; entryIndex--)
            {
                int entry;
                // Only cells on this level with highlight bits set react; setCellHighlight sets
                // the whole 0x3FF800 field. The scan runs downward, so the lowest matching index
                // wins.
                if (((entry = objectTable[entryIndex]) >> 26 & 7) == GameCanvas.currentLevel && (entry & 0x3ff800) != 0)
                {
                    MenuItem object = actorSprites[entry & 0x7ff];
                    int highlight = entryIndex == arrowCell ? 1 : 0;
                    if (object.contains(viewSprite.x, viewSprite.y))
                    {
                        pickedEntry = entry;
                        highlight = 1;
                        // Kinds up to 5 show cursor animation 4, the others 2.
                        cursorAnimation = (entry >> 22 & 0xf) <= 5 ? 4 : 2;
                    }
                    if (!object.isPlaying(highlight) && object.animation != 2 && !object.isPlaying(3))
                    {
                        object.setAnimation(highlight);
                    }
                }
            }
            boolean clickedHero = false;
            // On level 0 or the home level, the cursor over the player shows animation 5, unless
            // scripts are running.
            if (cursorAnimation == 0 && (GameCanvas.currentLevel == 0 || GameCanvas.currentLevel == canvas.homeLevel)
                    && playerSprite.contains(viewSprite.x, viewSprite.y) && pendingCount == 0)
            {
                cursorAnimation = 5;
                clickedHero = true;
            }
            boolean firePressed = (keyState & 0x10) != 0;
            // Fire acts once per press, on open ground or over an item, and never during an
            // interaction.
            if ((tileFlags == 0 || cursorAnimation != 0) && fireReleased && firePressed && playerSprite.drawMode != 9)
            {
                fireReleased = false;
                walkingToPicked = false;
                if (!clickedHero)
                {
                    boolean allowed = true;
                    boolean stat0Empty = stats[0] < 1;
                    boolean stat1Empty = stats[1] < 1;
                    boolean stat3Empty = stats[3] < 1;
                    // With a stat empty, only kinds 15, 10 and 9 can be chosen.
                    if ((stat0Empty || stat1Empty || stat3Empty) && cursorAnimation == 2)
                    {
                        int kind;
                        allowed = (kind = pickedEntry >> 22 & 0xf) == 15 || kind == 10 || kind == 9;
                    }
                    if (allowed)
                    {
                        returningToView = false;
                        pendingAction = pickedEntry;
                        boolean special = pickedEntry != -1 && (pickedEntry >> 22 & 0xf) == 15;
                        if (companionWalks && !special)
                        {
                            int destX = viewSprite.x;
                            int destY = viewSprite.y;
                            if (tileFlags > 0)
                            {
                                // Step out of the blocked tile
                                int step = -4;
                                // From a blocked tile the target moves in 4-pixel steps, down when
                                // the companion is below it or on level 0, until a free tile.
                                if (companionSprite.y > destY || GameCanvas.currentLevel == 0)
                                {
                                    step = 4;
                                }
                                destY += step;
                                for (; tileMap.getCollision(destX, destY) > 0; destY += step)
                                {
                                }
                            }
                            enemySprite = companionSprite;
                            setPathTarget(destX, destY, true, 5);
                            enemySprite = null;
                            extraNode = null;
                            companionSprite.drawMode = 2;
                        }
                        else
                        {
                            int destX = viewSprite.x;
                            int destY = viewSprite.y;
                            if (tileFlags > 0)
                            {
                                // Step out of the blocked tile
                                int step = -4;
                                if (companionSprite.y > destY || GameCanvas.currentLevel == 0)
                                {
                                    step = 4;
                                }
                                destY += step;
                                for (; tileMap.getCollision(destX, destY) > 0; destY += step)
                                {
                                }
                            }
                            // Kind 15 targets the item's vertical centre and marks the walk, so
                            // its flag-4 trigger can fire.
                            if (special)
                            {
                                pickedSprite = actorSprites[pickedEntry & 0x7ff];
                                destX = pickedSprite.x;
                                destY = pickedSprite.y + pickedSprite.getHeight() / 2;
                                walkingToPicked = true;
                            }
                            prevNode = null;
                            int savedDeltaX = this.aimX;
                            int savedDeltaY = this.aimY;
                            setTargetPixel(destX, destY, true, defaultLayoutIndex > 0 ? 5 : 25);
                            int stepX = this.aimX >> 6;
                            int stepY = this.aimY >> 6;
                            int nextX = playerSprite.x + stepX;
                            int nextY = playerSprite.y + stepY;
                            // If the first step already hits a wall, the player keeps its previous
                            // facing.
                            if (((tileFlags = tileMap.getCollision(nextX, nextY)) & 1) != 0)
                            {
                                faceSprite(playerSprite, savedDeltaX, savedDeltaY, defaultLayoutIndex > 0 ? 5 : 25);
                            }
                            playerSprite.drawMode = 2;
                        }
                        // Forces triggerCells to scan again.
                        lastCellX = -1;
                        lastCellY = -1;
                    }
                    else if (GameCanvas.currentLevel != canvas.homeLevel)
                    {
                        setText(DogCareScreen.gameTexts[74]);
                    }
                }
                else
                {
                    // Clicking the player sets action 11 on the cursor; onSpriteDone acts when
                    // that animation ends.
                    viewSprite.nextAction = 11;
                }
                cursorAnimation = 1;
            }
            if (firePressed)
            {
                // The first touchable sprite under the cursor that is not already in animation 1
                // switches to it.
                for (int index = 0; index < touchSprites.length; index++)
                {
                    MenuItem item;
                    if ((item = touchSprites[index]).contains(viewSprite.x, viewSprite.y) && item.animation != 1)
                    {
                        touchSprites[index].setAnimation(1);
                        break;
                    }
                }
            }
            else
            {
                fireReleased = true;
            }
            if (tileFlags != 0 && cursorAnimation == 0)
            {
                cursorAnimation = 3;
            }
            if (firePressed)
            {
                inJump = pickedEntry != -1;
            }
            // The cursor animation changes only when neither the wanted one nor the click
            // animation 1 is playing.
            if (!viewSprite.isPlaying(cursorAnimation) && !viewSprite.isPlaying(1))
            {
                viewSprite.setAnimation(cursorAnimation);
            }
            // The camera follows the scroll amounts worked out above.
            if (scrollLeft != 0)
            {
                cameraX -= scrollLeft;
                if (cameraX < cameraMinX)
                {
                    cameraX = cameraMinX;
                }
            }
            else if (scrollRight != 0)
            {
                cameraX += scrollRight;
                if (cameraX > cameraMaxX)
                {
                    cameraX = cameraMaxX;
                }
            }
            // The view is first kept inside clipTop..bottomBound, then inside the camera limits, and
            // the camera limit wins.
            if (scrollUp != 0)
            {
                cameraY -= scrollUp;
                if (cameraY < clipTop + halfHeight)
                {
                    cameraY = clipTop + halfHeight;
                }
                if (cameraY < cameraMinY)
                {
                    cameraY = cameraMinY;
                }
            }
            else if (scrollDown != 0)
            {
                cameraY += scrollDown;
                if (cameraY > bottomBound - halfHeight - 1)
                {
                    cameraY = bottomBound - halfHeight - 1;
                }
                if (cameraY > cameraMaxY)
                {
                    cameraY = cameraMaxY;
                }
            }
            if (scrollStep > 1000)
            {
                scrollStep = cursorSpeed;
            }
        }
    }

    /**
     * Runs one race frame. State 2 moves the rival and the player, finds the next obstacle,
     * detects hits, jumps and ducks, and updates the score. State 3 judges the result and applies
     * stats; state 5 waits for fire.
     */
    private final void updateRace()
    {
        if (state == 2)
        {
            playerSprite.update();
            if (enemySprite != null)
            {
                enemySprite.update();
            }
            MenuItem.updateAll(actors);
            MenuItem.updateAll(actorSprites);
            // Rival logic for runner variants: stop at the finish, otherwise run at a fixed speed
            // and jump or duck the obstacles just ahead.
            if (enemySprite != null && variant != 2)
            {
                int margin = 0;
                // Once the camera is near the end, the rival stops at the player's distance from
                // hostX plus 10.
                if (cameraX >= hostX - 10)
                {
                    margin = Math.abs(hostX - playerSprite.x) + 10;
                }
                // Type 4 stops as soon as it passes the player.
                if (characterType == 4 && enemySprite.x + 5 > playerSprite.x)
                {
                    margin = -screenWidth;
                }
                if (enemySprite.x + 5 >= hostX - 10 - margin)
                {
                    if (enemySprite.drawMode != 1)
                    {
                        int animation = characterType == 4 ? 1 : 2;
                        enemySprite.drawMode = 1;
                        enemySprite.setAnimation(animation);
                        enemySprite.update();
                        // If the player is already ahead or standing when the rival stops, the
                        // round ends.
                        if (playerSprite.x >= enemySprite.x + 5 || playerSprite.animation == 2)
                        {
                            state = 3;
                            return;
                        }
                    }
                }
                else
                {
                    stepCounter++;
                    if (stepCounter > stepLimit)
                    {
                        stepCounter = 0;
                        if (enemySprite.drawMode != 2)
                        {
                            int animation = characterType == 4 ? 7 : 17;
                            enemySprite.drawMode = 2;
                            enemySprite.setAnimation(animation);
                            enemySprite.update();
                            stepLimit = 5;
                        }
                    }
                    // Rival position is kept in 8.8 fixed point
                    pathEndX += characterType == 4 ? 2415 : 2505;
                    enemySprite.x = pathEndX >> 8;
                    int obstacle = pathNodes[pathEndY];
                    // The rival reacts to an obstacle 70 px ahead of its front (x + 5), and only
                    // while running (drawMode 2). Advancing pathEndY makes each obstacle
                    // trigger once.
                    if ((obstacle & 0x3fff) - (enemySprite.x + 5) < 70)
                    {
                        int high = obstacle >> 20 & 1;
                        if (enemySprite.drawMode == 2)
                        {
                            stepCounter = 0;
                            pathEndY++;
                            enemySprite.drawMode = 16;
                            // High obstacles use animation 22 (8 for type 4) for 9 frames, low
                            // ones 37 (7) for 10.
                            if (high == 1)
                            {
                                stepLimit = 9;
                                int animation = characterType == 4 ? 8 : 22;
                                enemySprite.setAnimation(animation);
                            }
                            if (high == 0)
                            {
                                stepLimit = 10;
                                int animation = characterType == 4 ? 7 : 37;
                                enemySprite.setAnimation(animation);
                            }
                            enemySprite.update();
                        }
                    }
                }
            }
            // The player runs until the camera reaches hostX.
            if (cameraX < hostX)
            {
                roundClock++;
                raceFrame++;
                if (raceFrame > raceFrameLimit)
                {
                    raceFrame = 0;
                    // Race type 0 ends after the third hit: with hostX at 0, the cameraX <
                    // hostX check fails on the next frame, and the type 0 result needs fewer
                    // than 3 hits to win.
                    if (variant == 0 && lineBuf[phase] > 2)
                    {
                        hostX = 0;
                    }
                    // At the end of a jump, duck or stumble the player goes back to running (17).
                    if (playerSprite.animation != 17)
                    {
                        started = false;
                        playerSprite.setAnimation(17);
                        playerSprite.update();
                        raceFrameLimit = 5;
                    }
                }
                if (playerSprite.animation == 45)
                {
                    // raceFrame is incremented before this lookup and wraps to 0 once it passes the
                    // limit of 10, so only indices 1 to 10 are used: a stumble covers 65 px over
                    // 10 frames instead of 100.
                    byte step = waveHeights[raceFrame];
                    cameraX += step;
                    playerSprite.x += step;
                }
                else if (!started)
                {
                    cameraX += 10;
                    playerSprite.x += 10;
                }
                else
                {
                    byte step = baseHeights[raceFrame];
                    cameraX += step;
                    playerSprite.x += step;
                }
                alertSprite.x = playerSprite.x + 50;
                alertSprite.y = playerSprite.y;
                alertSprite.update();
                MenuItem obstacleSprite = null;
                int obstacleX = 0;
                int viewLimit = cameraX - (screenWidth >> 1) + screenWidth * 3 / 2;
                int heroFront = playerSprite.x - 20;
                hits = targetHits;
                boolean noObstacle = true;
                // Find the first obstacle ahead of the hero inside the view
                while (obstacleX < viewLimit && hits < itemCount)
                {
                    int obstacle;
                    // Obstacle entries keep x in the low 14 bits, a high flag in bit 20 and the
                    // sprite index in bits 21-25. viewLimit works out to cameraX + screenWidth.
                    // Entries at or behind playerSprite.x - 20 are skipped.
                    if ((obstacleX = (obstacle = pathNodes[hits]) & 0x3fff) >= viewLimit || obstacleX <= heroFront)
                    {
                        hits++;
                        continue;
                    }
                    int high = obstacle >> 20 & 1;
                    noObstacle = false;
                    // Within 120 px the alert shows the obstacle's height: animation 0 for high, 1
                    // for low.
                    if (obstacleX - heroFront < 120)
                    {
                        (obstacleSprite = obstacleSprites[obstacle >> 21 & 0x1f]).x = obstacleX;
                        if (!alertSprite.visible)
                        {
                            alertSprite.visible = true;
                            if (high == 1)
                            {
                                alertSprite.setAnimation(0);
                            }
                            else
                            {
                                alertSprite.setAnimation(1);
                            }
                            alertSprite.update();
                        }
                    }
                    else
                    {
                        alertSprite.visible = false;
                    }
                    break;
                }
                if (noObstacle)
                {
                    alertSprite.visible = false;
                }
                // Touching the obstacle ahead starts a 10-frame stumble.
                if (obstacleSprite != null && obstacleSprite.intersects(playerSprite) && playerSprite.animation != 45)
                {
                    started = false;
                    raceFrame = 0;
                    playerSprite.setAnimation(45);
                    playerSprite.update();
                    raceFrameLimit = 10;
                    // The colorIndex steps 0 to 10 to 11 with successive hits and then stays at 11;
                    // every hit is counted in lineBuf.
                    if (playerSprite.colorIndex == 0)
                    {
                        playerSprite.colorIndex = 10;
                    }
                    else if (playerSprite.colorIndex == 10)
                    {
                        playerSprite.colorIndex = 11;
                    }
                    lineBuf[phase]++;
                }
                // While running, exactly up starts a 9-frame jump (22) and exactly down a 10-frame
                // duck (37).
                if (playerSprite.animation == 17)
                {
                    if (keyState == 1)
                    {
                        started = true;
                        raceFrame = 0;
                        playerSprite.setAnimation(22);
                        playerSprite.update();
                        raceFrameLimit = 9;
                    }
                    else if (keyState == 2)
                    {
                        raceFrame = 0;
                        playerSprite.setAnimation(37);
                        playerSprite.update();
                        raceFrameLimit = 10;
                    }
                    keyState = 0;
                }
                // lineBuf[phase + 1] records the obstacle index reached.
                lineBuf[phase + 1] = (byte) hits;
                if (playerSprite.x - 15 > (pathNodes[targetHits] & 0x3fff))
                {
                    // When targetHits is 0, this branch is reached only with playerSprite.x past
                    // obstacle 0, so passed is 1. Example: baseProgress 0, passed 4, lineBuf[0] 1,
                    // statChanges[4] 5 gives 15. totalPoints only ever grows.
                    int passed = targetHits > 0 ? targetHits + 1 : playerSprite.x > (pathNodes[0] & 0x3fff) ? 1 : 0;
                    byte points = statChanges[4];
                    int score = baseProgress + (passed - lineBuf[0]) * points;
                    totalPoints = score > totalPoints ? score : totalPoints;
                }
                int halfWidth = screenWidth >> 1;
                int halfHeight = screenHeight >> 1;
                tileMap.moveView(cameraX - halfWidth, cameraY - halfHeight);
                return;
            }
            // Camera at the end: the player stands.
            playerSprite.setAnimation(2);
            playerSprite.update();
            // Race types 1, 3 and 12 stay in state 2 after the hero finishes until the rival has
            // stopped (drawMode 1).
            if (variant != 1 && variant != 3 && variant != 12)
            {
                state = 3;
            }
            else if (enemySprite.drawMode == 1)
            {
                state = 3;
            }
            return;
        }
        if (state == 3)
        {
            alertSprite.visible = false;
            if (enemySprite != null)
            {
                int animation = characterType == 4 ? 1 : 2;
                enemySprite.setAnimation(animation);
                enemySprite.update();
            }
            playerSprite.setAnimation(2);
            playerSprite.update();
            switch (variant)
            {
                case 0:
                    roundWon = lineBuf[phase] < 3;
                    break;
                case 1:
                case 3:
                    if (enemySprite != null)
                    {
                        // Rival type 4 gives the hero a 25 px allowance. With no rival sprite,
                        // roundWon keeps its previous value, as it does for any unlisted race
                        // type.
                        int lead = characterType == 4 ? 25 : 0;
                        if (playerSprite.x + lead >= enemySprite.x + 5)
                        {
                            roundWon = true;
                            break;
                        }
                        roundWon = false;
                    }
                    break;
                case 2:
                    enemySprite.setAnimation(14);
                    enemySprite.update();
                    // The comparison is strict, so stopping exactly at hostX loses.
                    roundWon = cameraX > hostX;
                    break;
                default:
                    break;
            }
            // Round end: stats 0, 1 and 3 change by their deltas and are floored at 0; stat 2
            // gains a quarter of its delta on a win or loses all of it.
            byte delta0 = statChanges[0];
            stats[0] = stats[0] + delta0 < 0 ? (short) 0 : (short) (stats[0] + delta0);
            byte delta1 = statChanges[1];
            stats[1] = stats[1] + delta1 < 0 ? (short) 0 : (short) (stats[1] + delta1);
            byte delta2 = statChanges[2];
            stats[2] += roundWon ? delta2 >> 2 : -delta2;
            stats[2] = stats[2] < 0 ? (short) 0 : stats[2] > 100 ? (short) 100 : stats[2];
            byte delta3 = statChanges[3];
            stats[3] = stats[3] + delta3 < 0 ? (short) 0 : (short) (stats[3] + delta3);
            if (stats[4] < 101)
            {
                int deltaIndex = 5 + (roundWon ? 0 : 2);
                if (variant == 3)
                {
                    deltaIndex = 9;
                }
                // The delta index is 5 on a win, 7 on a loss and 9 for race type 3, plus
                // dogSlotIndex / 2. Example: dogSlotIndex 2 with a win reads statChanges[6]. Stat 4
                // stops changing once it is above 100.
                stats[4] += statChanges[deltaIndex + (dogSlotIndex >> 1)];
                stats[4] = stats[4] < 0 ? (short) 0 : stats[4] > 100 ? (short) 100 : stats[4];
            }
            // difficulty kept the raw variant, so this undoes the tier reduction done in
            // loadLevel.
            variant = difficulty;
            nextSequence();
            return;
        }
        if (state == 5)
        {
            playerSprite.update();
            if (enemySprite != null)
            {
                enemySprite.update();
            }
            // Only fire leaves; the back bit alone fails the second test.
            if ((keyState & 0x10 | keyState & 0x100) != 0 && (keyState & 0x10) != 0)
            {
                restartLevel();
                return;
            }
        }
    }

    /**
     * Runs one frame of the node walk. State 2 moves the rival and the player along nodes and
     * handles key prompts, state 3 scores the round, and state 5 waits to leave.
     */
    private final void updateMode7() {
        if (state != 2) {
            if (state == 3) {
                // A player sprite in animation 2 skips scoring and goes straight to results.
                if (this.playerSprite.animation != 2) {
                    this.roundWon = false;
                    // laneIndex counts prompts shown and phase counts correct keys, so the round
                    // is won with at most one prompt missed, or once key 2 (bit value 2) was
                    // pressed. Variants 7 and 8 replace this test: only key 8 (bit value 128)
                    // wins.
                    if (this.phase >= this.laneIndex - 1 || (roundKeys & 2) != 0) {
                        this.roundWon = true;
                    }
                    if (this.variant == 7 || this.variant == 8) {
                        this.roundWon = (roundKeys & 128) != 0;
                    }
                    // Entries equal to 20 mark missed keys; three misses lose the round
                    if (this.variant == 1) {
                        int misses = 0;
                        for (int k = 0; k < this.phase; k++) {
                            if (this.lineBuf[k] == (byte)20) misses++;
                        }
                        this.roundWon = (this.phase - misses) > 0;
                        if (misses == 3) this.roundWon = false;
                    }

                    this.stats[0] = (short)(this.stats[0] + statChanges[0] < 0 ? 0 : this.stats[0] + statChanges[0]);
                    this.stats[1] = (short)(this.stats[1] + statChanges[1] < 0 ? 0 : this.stats[1] + statChanges[1]);
                    // A win adds a quarter of statChanges[2] and a loss subtracts all of it, so 20
                    // gives +5 or -20. The compound += narrows back to short, and the next line
                    // clamps the result to 0..100.
                    this.stats[2] += this.roundWon ? (statChanges[2] >> 2) : (-statChanges[2]);
                    this.stats[2] = (this.stats[2] < 0) ? 0 : (this.stats[2] > 100 ? 100 : this.stats[2]);
                    this.stats[3] = (short)(this.stats[3] + statChanges[3] < 0 ? 0 : this.stats[3] + statChanges[3]);

                    if (this.stats[4] < 101) {
                        int extra = 5 + (this.roundWon ? 0 : 2);
                        // A win adds statChanges[5 + tier] and a loss adds statChanges[7 + tier],
                        // where tier = dogSlotIndex >> 1, scaled by the number of recorded entries.
                        // Multiplying before dividing keeps small results: a modifier of 30 with 7
                        // entries gives 210 / 100 = 2, while 30 / 100 * 7 would give 0.
                        this.stats[4] += statChanges[extra + (dogSlotIndex >> 1)] * this.phase / 100;
                        if (this.variant == 1 && !this.roundWon) {
                            this.stats[4] += (dogSlotIndex >> 1 == 0) ? statChanges[9] : statChanges[10];
                        }
                        this.stats[4] = (this.stats[4] < 0) ? 0 : (this.stats[4] > 100 ? 100 : this.stats[4]);
                    }

                    unlockMask |= roundKeys; // remember this round's collected keys


                    if (this.enemySprite != null) {
                        this.enemySprite.setAnimation(2);
                        this.enemySprite.update();
                    }
                    this.playerSprite.setAnimation(2);
                    this.playerSprite.update();
                }
                this.state = 5;
                nextSequence();
                return;
            }
            if (this.state == 5) {
                this.playerSprite.update();
                if (this.enemySprite != null) this.enemySprite.update();
                if ((this.keyState & 16 | this.keyState & 256) != 0) {
                    restartLevel();
                }
            }
            return;
        }

        this.playerSprite.update();
        // roundClock counts up in this round.
        roundClock++;

        if (this.enemySprite != null) {
            this.enemySprite.update();
            // dirFlag scales the per-frame step, so 0 halts the enemy without clearing
            // stepX/Y. Positions are 8.8, and >> 8 gives pixels.
            this.pathEndX += this.stepX * this.dirFlag;
            this.pathEndY  += this.stepY * this.dirFlag;
            int pixelX = this.pathEndX >> 8;
            int pixelY = this.pathEndY >> 8;
            this.enemySprite.x = pixelX;
            this.enemySprite.y = pixelY;

            if (this.variant == 1) {
                // Staircase mode enemy AI: follows its own path of nodes
                if (this.targetHits > 0) {
                    if (this.enemySprite.drawMode == 1) {
                        // Enemy waiting -- move on once the player is close enough
                        int dx = pixelX - this.playerSprite.x + 60;
                        // && binds tighter than ||, so the rival also moves on whenever prevNode
                        // is null.
                        if (dx < (screenWidth >> 1) && this.playerSprite.drawMode != 1 || this.prevNode == null) {
                            this.targetHits++;
                            int nx = LevelNode.nodes[this.pathNodes[this.targetHits]].x;
                            int ny = LevelNode.nodes[this.pathNodes[this.targetHits]].y;
                            this.stepCounter = 0;
                            this.stepLimit   = setPathTarget(nx, ny, false, 2);
                            this.enemySprite.drawMode = 6;
                        }
                    } else if (++this.stepCounter > this.stepLimit) {
                        // Timer expired -- move on or idle
                        if (this.targetHits == this.itemCount - 1) {
                            // Last node: reset enemy back to start
                            this.pathEndX  = (LevelNode.nodes[this.pathNodes[0]].x - 500) << 8;
                            this.pathEndY = LevelNode.nodes[this.pathNodes[0]].y << 8;
                            this.targetHits   = 0;
                            this.dirFlag = 0;
                            this.enemySprite.drawMode = 1;
                            // targetHits 0 switches this AI off, since it only runs while
                            // targetHits > 0, and 99999 keeps the timer from expiring.
                            this.stepLimit = 99999;
                        } else {
                            // Random move-or-idle decision
                            int rnd = nextRandomBits(8) % 4;
                            // On each expiry it moves on with chance one in four, otherwise idles
                            // 8 frames and marks the node; the second-to-last node always moves
                            // on.
                            if (this.targetHits == this.itemCount - 2) rnd = 0;
                            if (rnd == 0) {
                                this.targetHits++;
                                int nx = LevelNode.nodes[this.pathNodes[this.targetHits]].x;
                                int ny = LevelNode.nodes[this.pathNodes[this.targetHits]].y;
                                this.stepCounter = 0;
                                this.stepLimit   = setPathTarget(nx, ny, false, 2);
                            } else {
                                this.enemySprite.update();
                                this.stepLimit   = 8;
                                this.stepCounter = 0;
                                this.dirFlag = 0;
                                this.enemySprite.setAnimation(12);
                                this.enemySprite.drawMode = 1;
                                // Mark this path node (high bits)
                                this.pathNodes[this.targetHits] |= 0xf000;
                            }
                        }
                    }
                }
            } else {
                // Normal (non-Staircase) mode enemy AI: proximity-based chase
                if (++this.stepCounter > this.stepLimit) {
                    int dxAbs = Math.abs(this.enemySprite.x - this.playerSprite.x);
                    int dyAbs = Math.abs(this.enemySprite.y - this.playerSprite.y);
                    if (this.prevNode == null) {
                        if (this.enemySprite.animation != 2) {
                            this.enemySprite.setAnimation(2);
                            this.enemySprite.update();
                            this.stepLimit = 99;
                            this.stepCounter = 0;
                            this.dirFlag = 0;
                        } else {
                            this.stepCounter = 0;
                            this.stepLimit = 99;
                        }
                    } else if (dxAbs * dxAbs + dyAbs * dyAbs < 820) {
                        // Enemy close to the player -- stop
                        this.enemySprite.setAnimation(2);
                        // A squared distance under 820 is within about 28 px; the rival stops for
                        // 8 frames.
                        this.enemySprite.update();
                        this.stepLimit = 8;          // short timer
                        this.stepCounter = 0;
                        this.dirFlag = 0;
                    } else {
                        // Enemy too far -- steer toward player
                        this.stepCounter = 0;
                        int offX = nextRandomBits(8) % 20;
                        int offY = nextRandomBits(8) % 20;
                        // Targets a random spot 10 to 49 px left of and below the player.
                        int tx = this.playerSprite.x - (offX + (dxAbs < 30 ? 30 : 10));
                        int ty = this.playerSprite.y + (offY + (dyAbs < 30 ? 30 : 10));
                        this.stepLimit = setPathTarget(tx, ty, false, 25);
                    }
                }
            }
        }

        // Player follows the chain of nodes
        if (this.prevNode != null) {
            if (this.playerSprite.drawMode == 1) {
                // Player waits on a node for a key press
                this.arrowSprite.update();
                this.animStart++;
                boolean throwPending = false;
                if (this.keyState != 0) {
                    this.keyState = 0;
                    // Digits are compared by raw code: roundScore 3 expects '3', which is 51.
                    if (this.keyCode == 48 + this.roundScore) {
                        // Correct key pressed
                        if (this.variant == 1 && (this.pathNodes[this.hits] & 61440) != 0) {
                            // Staircase mode marked node: toggle miss indicators
                            if (this.playerSprite.colorIndex != 0 && this.playerSprite.colorIndex != -1) {
                                // On a marked node, the first correct press sets colour 10, the
                                // second 11, and a third ends the walk as a loss.
                                if (this.playerSprite.colorIndex == 10) {
                                    this.playerSprite.colorIndex = 11;
                                } else if (this.playerSprite.colorIndex == 11) {
                                    this.roundWon = false;
                                    this.prevNode = null;
                                    throwPending = true;
                                }
                            } else {
                                this.playerSprite.colorIndex = 10;
                            }
                            this.arrowSprite.visible = false;
                            // On a marked node the key becomes 10, so the lines below store
                            // frameOrder[9] = 20, the miss value counted at round end, and set bit
                            // 512 in roundKeys. Points from statChanges[4] are still added.
                            this.roundScore = 10;
                        }
                        // Correct input: append to lineBuf, set the key's bit and score points
                        byte note = this.frameOrder[this.roundScore - 1];
                        this.lineBuf[this.phase++] = note;
                        roundKeys |= 1 << (this.roundScore - 1);
                        this.totalPoints += statChanges[4];
                        this.arrowSprite.visible = false;
                    } else {
                        // Wrong key: cancel attempt
                        this.arrowSprite.visible = false;
                    }
                    // Any key press ends the wait, because animStart 31 passes the > 30 test below
                    // in this same frame. Without a key the player leaves after 31 frames, and the
                    // prompt counts as missed because laneIndex grew but phase did not.
                    this.playerSprite.setAnimation(32);
                    this.playerSprite.update();
                    this.animStart = 31;
                }

                // After the pause, head for the next node
                if (this.animStart > 30 && this.menuItems == null && !throwPending) {
                    this.animStart = 0;
                    this.playerSprite.drawMode = 6;
                    if (this.variant == 1) {
                        this.prevNode = LevelNode.nodes[this.pathNodes[++this.hits] & 255];
                    } else {
                        byte linkNum = this.prevNode.linkCount;
                        // The modulo needs linkCount >= 1. The landing code below sets drawMode 1
                        // only for nodes that have links.
                        int link = this.prevNode.childStart + nextRandomBits(4) % linkNum;
                        this.prevNode = LevelNode.nodes[LevelNode.childIds[link]];
                        this.hits++;
                    }
                    setTargetPixel(this.prevNode.x, this.prevNode.y, false, 25);
                }
            } else {
                // Player moving toward the next node
                this.camStartX += this.aimX * this.direction;
                this.camStartY += this.aimY * this.direction;

                // Arrived at the target node?
                if (this.camStartX > this.scrollSpeedX - 400 && this.camStartX < this.scrollSpeedX + 400
                        && this.camStartY > this.scrollSpeedY - 400 && this.camStartY < this.scrollSpeedY + 400) {
                    this.aimX = 0;
                    this.aimY = 0;
                    this.camStartX = this.scrollSpeedX;
                    this.camStartY = this.scrollSpeedY;

                    // A node with no links ends the walk; state 3 follows on the next frame.
                    if (this.prevNode.linkCount < 1) {
                        this.prevNode = null;
                    } else {
                        // Land animation
                        this.playerSprite.setAnimation(27);
                        this.playerSprite.update();
                        this.playerSprite.drawMode = 1;

                        // Weighted random pick of the next key
                        int roll = nextRandomBits(16) % this.nodeWeights[this.nodeWeights[0]];
                        // Weighted pick: the first k whose nodeWeights[k] is above the roll gives
                        // pick k - 1.
                        short k = 0;
                        for (; roll > this.nodeWeights[++k] - 1; ) {}
                        int pick = k - 1;
                        if (pick - 1 > this.nodeWeights[0]) pick = this.nodeWeights[0] - 1;

                        // On the sixth node, force a key whose bit is still missing
                        if (this.hits == 6) {
                            if (this.variant == 7 || this.variant == 8) {
                                if ((roundKeys & 128) == 0) pick = 7;
                            } else {
                                if ((roundKeys & 2) == 0) pick = 1;
                            }
                        }

                        this.roundScore = pick + 1;
                        // laneIndex counts the prompts shown.
                        this.laneIndex++;

                        this.arrowSprite.visible = true;
                        // The prompt frame is the key's note id plus 1.
                        this.arrowSprite.setAnimation(this.frameOrder[pick] + 1);
                        this.arrowSprite.update();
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
        // Variant 1 leads the camera a third of the view ahead.
        if (this.variant == 1) this.moveTargetX += screenWidth / 3;
        updateCamera();
        this.tileMap.moveView(this.cameraX - halfW, this.cameraY - halfH);
    }

    // ---- Moves the camera toward its target and keeps it inside the bounds ----

    private void updateCamera() {
        // Each axis moves at most scrollStep px per frame and snaps when closer. The bounds are
        // applied only on frames where that axis moves.
        int d;
        if ((d = this.moveTargetX - this.cameraX) != 0) {
            if (Math.abs(d) < scrollStep) this.cameraX = this.moveTargetX;
            else if (d > 0) this.cameraX += scrollStep;
            else this.cameraX -= scrollStep;
            if (this.cameraX < this.cameraMinX) this.cameraX = this.cameraMinX;
            else if (this.cameraX > this.cameraMaxX) this.cameraX = this.cameraMaxX;
        }
        if ((d = this.moveTargetY - this.cameraY) != 0) {
            if (Math.abs(d) < scrollStep) this.cameraY = this.moveTargetY;
            else if (d > 0) this.cameraY += scrollStep;
            else this.cameraY -= scrollStep;
            if (this.cameraY < this.cameraMinY) { this.cameraY = this.cameraMinY; return; }
            if (this.cameraY > this.cameraMaxY) this.cameraY = this.cameraMaxY;
        }
    }

    // -----------------------------------------------------------------------
    // updateMode13 -- per-frame tick of the projectile round
    // -----------------------------------------------------------------------
    private final void updateMode13() {
        // In this round roundClock counts down once per frame as the round clock. lineBuf[0]
        // and lineBuf[1] count hits and misses rather than keys.
        if (this.state == 2) {
            this.alertSprite.update();
            this.enemySprite.update();
            this.playerSprite.update();
            this.viewSprite.update();
            roundClock--;

            if (this.viewSprite.visible) {
                // The projectile moves by its step and falls: aimY grows by 80 per frame, about
                // 0.3 px.
                this.camStartX += this.aimX * this.speedScale;
                this.camStartY += this.aimY * this.speedScale;
                this.aimY += 80;
                this.viewSprite.x = this.camStartX >> 8;
                this.viewSprite.y = this.camStartY >> 8;
            }

            // Prompt input -- the pressed key picks the reaction
            if (this.alertSprite.visible && this.keyState != 0) {
                // Up (1) starts reaction 43 in drawMode 2 for widthFactors[0] frames; down (2)
                // starts 47 in drawMode 9.
                this.alertSprite.visible = false;
                if ((this.keyState & 1) != 0) {
                    this.playerSprite.setAnimation(43);
                    this.playerSprite.update();
                    this.playerSprite.drawMode = 2;
                    this.animStart = 0;
                    this.animEnd   = widthFactors[0];
                } else if ((this.keyState & 2) != 0) {
                    this.playerSprite.setAnimation(47);
                    this.animStart = 0;
                    this.animEnd   = widthFactors[1];
                    this.playerSprite.drawMode = 9;
                }
                this.keyState = 0;
            }

            // Projectile in flight -- check the timing near the end of its flight
            if (this.viewSprite.visible) {
                // stepCounter restarts at launch, so at difficulty 0 (17) the prompt hides at frame
                // 13 and the throw is judged at frame 15.
                if (this.stepCounter == speedFactors[difficulty] - 4) {
                    this.alertSprite.visible = false;
                }
                if (this.stepCounter == speedFactors[difficulty] - 2) {
                    boolean missed = false;
                    // A hit needs the matching reaction in its active frames, else a miss
                    if (this.roundScore == 2) {
                        // roundScore 2 needs the up reaction and 8 the down one, in a frame past
                        // its first and before its last.
                        if (this.playerSprite.drawMode == 2 && this.animStart > 1
                                && this.animStart < widthFactors[0] - 1) {
                            this.lineBuf[0]++;
                            this.totalPoints += statChanges[4];
                        } else {
                            this.lineBuf[1]++;
                            missed = true;
                        }
                    }
                    if (this.roundScore == 8) {
                        if (this.playerSprite.drawMode == 9 && this.animStart > 1
                                && this.animStart < widthFactors[1] - 1) {
                            this.lineBuf[0]++;
                            this.totalPoints += statChanges[4];
                        } else {
                            this.lineBuf[1]++;
                            missed = true;
                        }
                    }
                    if (missed) {
                        this.viewSprite.visible = false;
                        // colorIndex 0 becomes 10 on the first miss and 11 on the second.
                        if (this.playerSprite.colorIndex == 0) this.playerSprite.colorIndex = 10;
                        else if (this.playerSprite.colorIndex == 10) this.playerSprite.colorIndex = 11;
                    }
                    // 3 misses ends the round immediately
                    if (this.lineBuf[1] >= 3) this.state = 3;
                }
            }

            // stepCounter counts frames since the launch.
            this.stepCounter++;
            if (this.animEnd > 0) {
                // Player in reaction animation
                if (this.animStart++ > this.animEnd) {
                    this.playerSprite.setAnimation(2);
                    this.animStart = 0;
                    this.animEnd   = 0;
                    this.playerSprite.update();
                    this.playerSprite.drawMode = 1;
                }
            } else {
                // Between throws -- launch the next projectile
                if (this.stepCounter > this.stepLimit) {
                    // Near the end of the clock no new throw starts and the round ends.
                    if (roundClock <= 3) {
                        this.state = 3;
                        this.alertSprite.visible = false;
                        this.viewSprite.visible = true;
                        return;
                    } else {
                        this.stepCounter = 0;
                        this.viewSprite.visible = true;
                        this.camStartX   = this.enemySprite.x << 8;
                        this.camStartY   = this.enemySprite.y << 8;
                        // A random bit picks the direction: 0 gives roundScore 2 and prompt 0, 1
                        // gives 8 and prompt 1.
                        int dir = nextRandomBits(4) & 1;
                        // Launch speed upward: stepOffsets px over speedFactors frames, so 40 px
                        // over 17 frames gives -602.
                        this.aimY = -((stepOffsets[difficulty * 2 + dir] << 8) / speedFactors[difficulty]);
                        this.roundScore = 2 + dir * 6;
                        this.alertSprite.setAnimation(dir);
                        this.alertSprite.update();
                        // In this round pathNodes[0] and [1] are the prompt heights for each
                        // direction.
                        this.alertSprite.y = this.pathNodes[dir];
                        this.alertSprite.visible = true;
                        this.itemCount--;
                    }
                }
                // Holds the clock at 2 once it has dropped to 3.
                if (roundClock <= 3) roundClock = 2;
            }
        } else if (this.state == 3) {
            this.animEnd = 2;
            this.animStart = 0;
            this.state = 5;
            this.alertSprite.visible = false;
            this.viewSprite.visible = false;
            this.playerSprite.setAnimation(40);
            this.enemySprite.setAnimation(2);

            int misses = this.lineBuf[1];
            this.roundWon = misses < 3;

            this.stats[0] = (short)(this.stats[0] + statChanges[0] < 0 ? 0 : this.stats[0] + statChanges[0]);
            this.stats[1] = (short)(this.stats[1] + statChanges[1] < 0 ? 0 : this.stats[1] + statChanges[1]);
            this.stats[2] += this.roundWon ? (statChanges[2] >> 2) : (-statChanges[2]);
            this.stats[2] = (this.stats[2] < 0) ? 0 : (this.stats[2] > 100 ? 100 : this.stats[2]);
            // This round applies statChanges[3] twice.
            int boost = statChanges[3] + statChanges[3];
            this.stats[3] = (short)(this.stats[3] + boost < 0 ? 0 : this.stats[3] + boost);
            if (this.stats[4] < 101) {
                int extra = 5 + (this.roundWon ? 0 : 2);
                // Unlike updateMode7, this round does not scale the stats[4] modifier by entry
                // count.
                this.stats[4] += statChanges[extra + (dogSlotIndex >> 1)];
                this.stats[4] = (this.stats[4] < 0) ? 0 : (this.stats[4] > 100 ? 100 : this.stats[4]);
            }
            nextSequence();
        } else if (this.state == 5) {
            this.enemySprite.update();
            this.playerSprite.update();
            if (this.animStart++ > this.animEnd) {
                if ((this.keyState & 16 | this.keyState & 256) != 0) restartLevel();
            }
        }
    }

    // -----------------------------------------------------------------------
    // updateMode12 -- per-frame tick of the race round
    // -----------------------------------------------------------------------
    private final void updateMode12() {
        // Player and enemy keep the fixed gap pathEndX and both follow camStartX. Positive speed
        // pushes the player past hostX - 25, a loss. The negative speed from spending power pushes
        // the enemy under hostX + 25, a win.
        if (this.state == 2) {
            // --- RUN state ---
            this.enemySprite.update();
            roundClock++;

            if (this.playerSprite.drawMode != 2 && this.enemySprite.drawMode != 2) {
                // Base speed pushes toward a loss: 50 plus pathNodes[difficulty] in 8.8 per frame.
                int speed = 50 + this.pathNodes[difficulty];

                // Key 0x10 spends stored power
                if ((this.keyState & 16) != 0 && this.targetHits > 0) {
                    // Fire spends power: the step turns negative by 100 plus the meter plus
                    // pathNodes[dogSlotIndex], and the meter drops by 35.
                    speed = -100 - this.targetHits - this.pathNodes[dogSlotIndex];
                    this.targetHits = (short)(this.targetHits - 35 < 0 ? 0 : this.targetHits - 35);
                    this.keyState = 0;
                    this.phase = 0;
                }
                // Once 7 frames pass without fire, the meter refills by 62 each frame, up to 500.
                if (++this.phase > 6) {
                    this.targetHits = (short)(this.targetHits + 62 > 500 ? 500 : this.targetHits + 62);
                    this.playerSprite.setAnimation(53);
                    this.playerSprite.update();
                } else {
                    this.playerSprite.update();
                }

                this.camStartX += speed;
                this.stepX  = this.camStartX >> 8;
                this.playerSprite.x = this.stepX;
                this.enemySprite.x  = this.stepX + this.pathEndX;

                // Either runner reached the host
                if (this.stepX > this.hostX - 25) {
                    this.roundWon = false;
                    this.playerSprite.setAnimation(45);
                    this.playerSprite.drawMode = 2;
                    this.animStart = 0;
                    this.animEnd   = 9;
                    this.enemySprite.colorIndex = 0;
                    this.enemySprite.setAnimation(40);
                    this.enemySprite.update();
                } else if (this.stepX + this.pathEndX < this.hostX + 25) {
                    this.roundWon = true;
                    this.enemySprite.setAnimation(45);
                    this.enemySprite.drawMode = 2;
                    this.animStart = 0;
                    this.animEnd   = 9;
                    this.playerSprite.colorIndex = 0;
                    this.playerSprite.setAnimation(40);
                    this.playerSprite.update();
                }
            } else {
                // One runner has been caught
                this.playerSprite.update();
                // The caught runner slides 5 px per frame for animEnd frames.
                if (this.playerSprite.drawMode == 2) {
                    this.playerSprite.x += 5;
                } else if (this.enemySprite.drawMode == 2) {
                    this.enemySprite.x -= 5;
                }
                if (this.animStart++ > this.animEnd) {
                    this.state = 3;
                    if (this.playerSprite.drawMode == 2) {
                        this.playerSprite.colorIndex = 11;
                        this.playerSprite.setAnimation(40);
                        this.playerSprite.update();
                    } else if (this.enemySprite.drawMode == 2) {
                        this.enemySprite.colorIndex = 11;
                        this.enemySprite.setAnimation(40);
                        this.enemySprite.update();
                    }
                }
            }
        } else if (this.state == 3) {
            // Transition to results
            this.animEnd  = 14;
            this.animStart = 0;
            this.state = 5;

            // A win adds twice statChanges[4] in points.
            int bonus = this.roundWon ? statChanges[4] * 2 : 0;
            this.totalPoints += bonus;

            this.stats[0] = (short)(this.stats[0] + statChanges[0] < 0 ? 0 : this.stats[0] + statChanges[0]);
            this.stats[1] = (short)(this.stats[1] + statChanges[1] < 0 ? 0 : this.stats[1] + statChanges[1]);
            this.stats[2] += this.roundWon ? (statChanges[2] >> 2) : (-statChanges[2]);
            this.stats[2] = (this.stats[2] < 0) ? 0 : (this.stats[2] > 100 ? 100 : this.stats[2]);
            this.stats[3] = (short)(this.stats[3] + statChanges[3] < 0 ? 0 : this.stats[3] + statChanges[3]);
            if (this.stats[4] < 101) {
                int extra = 5 + (this.roundWon ? 0 : 2);
                this.stats[4] += statChanges[extra + (dogSlotIndex >> 1)];
                this.stats[4] = (this.stats[4] < 0) ? 0 : (this.stats[4] > 100 ? 100 : this.stats[4]);
            }
            nextSequence();
        } else if (this.state == 5) {
            this.enemySprite.update();
            this.playerSprite.update();
            if (this.animStart++ > this.animEnd) {
                if ((this.keyState & 16 | this.keyState & 256) != 0) restartLevel();
            }
        }
    }

  // States: 2 playing, 3 round over, 5 waiting for a key to leave.
  // Keys: 4 left, 8 right, 0x10 and 0x100 confirm.

  /** Per-frame update of the cuddle minigame. */
  private final void updateBeat() {

    if (state == 2) {
      enemySprite.update();



      // Key 5 or fire counts one press in both windows.
      if (keyState != 0) {
        if (keyCode - '0' == 5 || (keyState & 0x10) != 0) {
          hitCounters[0]++;
          hitCounters[1]++;
        }

        keyState = 0;
      }



      // A transition animation plays until stepCounter passes stepLimit; then the gate frame kept
      // in targetHits comes back.
      if (stepCounter > 0) {
        if (stepCounter++ > stepLimit) {

          stepCounter = -1;
          enemySprite.setAnimation(targetHits);
        }
      }



      if (--gateQuota < 0) {
        int maxHits, i;

        // For example, gateParams[1] = 20 sets 10, so a window closes every 11 frames.
        gateQuota = (gateParams[1] >> 1);


        if (hitCounters[0] > hitCounters[1]) maxHits = hitCounters[0];
        else maxHits = hitCounters[1];


        // The older window is reset and the other one becomes next.
        hitCounters[laneIndex] = 0;
        laneIndex = 1 - laneIndex;


        byte statDelta, levelDelta;

        // gateParams[2..4] are ascending thresholds choosing one of four bands. Columns 5-8 give
        // beat interval, 9-12 stat change and 13-16 level change, so gateParams needs at least 17
        // entries.
        if (maxHits < gateParams[2]) {
          itemCount = (short)gateParams[5];
          statDelta = gateParams[9];
          levelDelta = gateParams[13];
        }
        else if (maxHits < gateParams[3]) {
          itemCount = (short)gateParams[6];
          statDelta = gateParams[10];
          levelDelta = gateParams[14];
        }
        else if (maxHits < gateParams[4]) {
          itemCount = (short)gateParams[7];
          statDelta = gateParams[11];
          levelDelta = gateParams[15];
        }
        else {
          itemCount = (short)gateParams[8];
          statDelta = gateParams[12];
          levelDelta = gateParams[16];
        }



        // Band results: itemCount is the arrow beat interval, statDelta changes stats[2] (never
        // below its start value in stats[7]), and levelDelta adds points.
        totalPoints += levelDelta;

        stats[2] += statDelta;
        if (stats[2] > 100) {
          stats[2] = 100;
        }
        else if (stats[2] < stats[7]) {
          stats[2] = stats[7];
        }



        // When stats[2] crosses a gate boundary, a new gate frame is shown.
        int prevChosenGate = chosenGate;
        chosenGate = stats[2] * 10 / gateDelay;

        if (chosenGate != prevChosenGate) {
          int frame = 0;
          // Finds the index of the chosenGate-th non-negative entry. Negative entries are
          // transition markers between frames.
          for (i = 0; i < gateIds.length; i++) {
            if (gateIds[i] >= 0) {
              if (frame == chosenGate) {
                frame = i;
                break;
              }
              frame++;
            }
          }


          // Moving up checks the entry before, moving down the entry after; a negative entry is a
          // transition marker.
          boolean nextToMarker = false;
          if (chosenGate > prevChosenGate) {
            if (frame > 0) {
              nextToMarker = (gateIds[frame-1] < 0);
            }
          }
          else {
            if (frame < gateIds.length - 2) {
              nextToMarker = (gateIds[frame+1] < 0);
            }
          }

          if (nextToMarker) {
            byte marker = (chosenGate > prevChosenGate ? gateIds[frame-1] :
                                               gateTypes[frame+1]);

            // gateRows holds (marker, start, limit) triples.
            for (i = 0; i < gateRows.length; i += 3) {
              if (gateRows[i] == marker) {
                stepCounter = gateRows[i+1];
                stepLimit = gateRows[i+2];
                break;
              }
            }

            // The marker's negated value is shown until stepCounter passes stepLimit; then
            // targetHits is restored.
            targetHits = gateIds[frame];
            frame = -marker;
          }
          else {
            frame = gateIds[frame];
          }

          enemySprite.setAnimation(frame);
          enemySprite.update();
        }
      }


      // The arrow moves one frame every itemCount frames; 0 stops it.
      if (itemCount > 0) {
        if (--beatTimer <= 0) {
          arrowSprite.update();
          beatTimer = itemCount;
        }
      }



      // The round ends when the clock falls below 2.
      if (--roundClock < 2) {
        state = 3;
        arrowSprite.visible = false;
        keyState = 0;
      }
    }

    else if (state == 3) {
      animEnd = 2;
      animStart = 0;
      state = 5;
      arrowSprite.visible = false;

      byte delta = statChanges[4];
      totalPoints += phase * delta;

      delta = statChanges[0];
      stats[0] += delta;
      if (stats[0] < 0) stats[0] = 0;


      delta = statChanges[1];
      stats[1] += delta;
      if (stats[1] < 0) stats[1] = 0;


      delta = statChanges[3];
      stats[3] += delta;
      if (stats[3] < 0) stats[3] = 0;


      // A win needs stats[2] above 75.
      roundWon = (stats[2] > 75);

      // Prints the result to standard output.
      System.out.println(" Cuddle end!  win = " + roundWon);

      nextSequence();
    }

    else if (state == 5) {

      enemySprite.update();
      // Waiting more than animEnd frames keeps a confirm key held from the round end from
      // leaving at once.
      if (animStart++ > animEnd &&
          (keyState & 0x10 | keyState & 0x100) != 0) {
        flashStat = 2;
        restartLevel();
        return;
      }
    }
  }


  /** Per-frame update of the catching minigame. */
  private final void updateNotes() {

    int i;


    if (state == 2) {
      // With pitchFactors + 10 frames left, phase is raised by 3. That makes the dropper's phase
      // >= 3 test stop new drops, and the round ends once phase - 3 reaches 0 with the clock
      // nearly out.
      if (--roundClock == pitchFactors[difficulty] + 10) {
        phase += 3;
      }
      if (roundClock < 3 && phase - 3 <= 0) {
        state = 3;
      }



      // Lane moves take 5 frames along aimX, then snap to the lane's x.
      if (playerSprite.drawMode == 2) {
        playerSprite.update();

        camStartX += aimX * direction;
        playerSprite.x = camStartX >> 8;
        animStart++;

        if (animStart > animEnd) {
          direction = 0;
          playerSprite.drawMode = 1;
          playerSprite.x  = pathNodes[hits];
          camStartX = playerSprite.x << 8;
        }
      }


      if (playerSprite.drawMode == 1) {
        if (keyState != 0) {
          // Left or right moves one lane, held at the edge lanes.
          if (keyState == 4) {
            hits--;
            if (hits >= 0) {
              direction = -1;
              playerSprite.setAnimation(1);
              playerSprite.drawMode = 2;
              animStart = 0;
              animEnd = 5;
            }
            else hits = 0;
          }

          if (keyState == 8) {
            hits++;
            if (hits < itemCount) {
              direction = 1;
              playerSprite.setAnimation(0);
              playerSprite.drawMode = 2;
              animStart = 0;
              animEnd = 5;
            }
            else hits = (short)(itemCount-1);
          }
        }
      }
      else if (keyState != 0) {
        if (keyState != 8 && keyState != 4) {
          keyState = 0;
          keyCode = 0;
        }
      }



      // Dropper cycle: move to the target lane (2), drop for 8 frames (16), then choose a new lane
      // (1).
      if (enemySprite.drawMode == 2) {
        pathEndX += stepX * dirFlag;
        enemySprite.x = pathEndX >> 8;

        stepCounter++;
        if (stepCounter > stepLimit) {
          enemySprite.drawMode = 16;
          // Snaps 28 px right of the lane.
          enemySprite.x = pathNodes[targetHits] + 28;
          pathEndX = enemySprite.x << 8;
          stepCounter = 0;

          // Three notes in flight, or a full stat 1, stop further drops.
          if (phase >= 3 || stats[1] == 100) {
            enemySprite.drawMode = 1;
            if (phase <= 0 && stats[1] == 100) {
              state = 3;
            }
          }
          else {
            stepLimit = 7;
            enemySprite.setAnimation(1);
            enemySprite.update();
          }
        }
      }
      else if (enemySprite.drawMode == 16) {
        enemySprite.update();

        stepCounter++;
        if (stepCounter > stepLimit) {
          enemySprite.drawMode = 1;
          enemySprite.setAnimation(0);
          enemySprite.update();

          // Launch a new note from the last free slot.
          int slot = 0;
          for (i = 0; i < 3; i++) {
            if (!actors[i].visible) {
              slot = i;
            }
          }

          // phase counts the notes in flight.
          phase++;
          actors[slot].x = enemySprite.x + 1;
          actors[slot].y = enemySprite.y + 14;
          // Each note's 8.8 y and its frames left to fall sit at pathNodes[5 + 2 * slot] and the
          // word after it.
          pathNodes[(slot<<1)+itemCount]   = actors[slot].y << 8;
          pathNodes[(slot<<1)+1+itemCount] = pitchFactors[difficulty];
          actors[slot].drawMode = 2;
          actors[slot].setAnimation(0);
          actors[slot].update();

          actors[slot].visible = true;
        }
      }
      else if (enemySprite.drawMode == 1) {
        int nextLane;

        // A random lane, moved one step away when it equals the current one; travel time grows
        // with the lane distance.
        nextLane = nextRandomBits(4) % 5;

        if (nextLane == targetHits) nextLane -= dirFlag;
        stepLimit = Math.abs(targetHits-nextLane) * spawnRates[difficulty];
        stepCounter = 0;
        enemySprite.drawMode = 2;
        if (targetHits < nextLane)  dirFlag = 1;
        if (targetHits > nextLane) dirFlag = -1;
        targetHits = (short)nextLane;
      }




      for (i = 0; i < 3; i++) {


        if (actors[i].visible) {
          actors[i].update();
          if (actors[i].drawMode == 2) {
            pathNodes[(i<<1)+itemCount] += stepY;
            actors[i].y = pathNodes[(i<<1)+itemCount] >> 8;

            pathNodes[(i<<1)+1+itemCount]--;
            if (pathNodes[(i<<1)+1+itemCount] == 0) {
              int delta;

              // Landing within 20 px of the player is a catch: stat 1 and points rise. Otherwise
              // the note falls 7 more px per frame for one frame, and a miss close to the player
              // (|delta - 30| < 40) applies statChanges[3] and tints the player.
              if (Math.abs(delta = playerSprite.x -
                   (actors[i].x - 1 - 28)) < 20) {
                delta = statChanges[1];
                stats[1] += delta;
                if (stats[1] > 100) {
                  stats[1] = 100;
                }

                totalPoints += statChanges[4];
                actors[i].drawMode = 16;
                actors[i].setAnimation(1);
                actors[i].update();
                pathNodes[(i<<1)+1+itemCount] = 7;
              }
              else {
                actors[i].drawMode = 9;
                pathNodes[(i<<1)+1+itemCount] = 1;
                if (Math.abs(delta - 20 - 10) < 40) {
                  delta = statChanges[3];
                  stats[3] += delta;
                  if (stats[3] < 0) stats[3] = 0;


                  if (playerSprite.colorIndex == 10) {
                    playerSprite.colorIndex = 11;
                  }
                  else if (playerSprite.colorIndex == 0) {
                    playerSprite.colorIndex = 10;
                  }
                }
              }
            }
          }


          else if (actors[i].drawMode == 9) {
            pathNodes[(i<<1)+itemCount] += 1792;
            actors[i].y = pathNodes[(i<<1)+itemCount] >> 8;

            pathNodes[(i<<1)+1+itemCount]--;
            if (pathNodes[(i<<1)+1+itemCount] == 0) {
              actors[i].drawMode = 16;
              actors[i].setAnimation(1);
              actors[i].update();
              pathNodes[(i<<1)+1+itemCount] = 7;
            }
          }


          else if (actors[i].drawMode == 16) {
            // A landed note shows for 7 frames, then frees its slot and lowers phase.
            pathNodes[(i<<1)+1+itemCount]--;
            if (pathNodes[(i<<1)+1+itemCount] == 0) {
              actors[i].visible = false;
              phase--;
              if (stats[1] == 100 && phase == 0) {
                state = 3;
              }
              if (roundClock < 5 && phase - 3 <= 0) {
                state = 3;
              }
            }
          }
        }
      }



      return;
    }

    else if (state == 3) {
      // This first result, stats[0] above 75, only decides the stat 2 change; the final result
      // needs stats[1] above 90 and stats[3] above 50.
      roundWon = (stats[0] > 75);
      animEnd = 2;
      animStart = 0;

      byte delta = statChanges[0];
      stats[0] += delta;
      if (stats[0] < 0) stats[0] = 0;



      delta = statChanges[2];
      stats[2] += (roundWon ? delta >> 2 : -delta);
      if (stats[2] < 0) stats[2] = 0;
      else if (stats[2] > 100) {
        stats[2] = 100;
      }

      roundWon = (stats[1] > 90 &&
                      stats[3] > 50);
      playerSprite.drawMode = 0;
      playerSprite.update();

      state = 5;

      nextSequence();
    }

    else if (state == 5) {
      if (animStart++ > animEnd &&
          (keyState & 0x10 | keyState & 0x100) != 0) {
        flashStat = 1;
        restartLevel();
        return;
      }
    }
  }



  /** Per-frame update of the key-sequence minigame. */
  private final void updateSequence() {



    if (state == 2) {
      // drawMode 0 is the finishing animation; after animEnd frames the round ends.
      if (playerSprite.drawMode == 0) {
        playerSprite.update();

        animStart++;
        if (animStart > animEnd) {
          animStart = 0;
          animEnd = 15;
          state = 3;
        }


        return;
      }




      // The clock counts down, and below 4 the round ends.
      if (--roundClock < 4) {
        state = 3;
      }


      if (lineBuf[4] > 0) arrowSprite.update();
      if (lineBuf[5] > 0) markerSprite.update();


      playerSprite.update();

      enemySprite.update();
      if (enemySprite.drawMode == 2) {
        pathEndX += stepX * dirFlag;
        pathEndY += stepY * dirFlag;
        enemySprite.x = pathEndX >> 8;
        enemySprite.y = pathEndY >> 8;
      }




      // A prompt key is accepted while its flag (lineBuf[4] or [5]) is set. A press disarms its
      // own prompt if the other is armed, or re-arms the other if not, so after the first press
      // the two keys must alternate.
      if (keyState != 0) {
        boolean matched = false;
        if (keyCode == '0' + lineBuf[2] && lineBuf[4] != 0) {
          if (lineBuf[5] == 0) lineBuf[5] = 1;
          else {
            lineBuf[4] = 0;
            arrowSprite.setAnimation(lineBuf[2] - 1);
            arrowSprite.update();
          }
          matched = true;

          // The press time goes into pathNodes at the pair index (laneIndex - 8) / 2.
          int slot = laneIndex - 7 - 1 >> 1;
          pathNodes[slot] = roundClock;

          // Queue entry: the key, then 5 for the return leg.
          lineBuf[laneIndex++] = lineBuf[2];
          lineBuf[laneIndex++] = 5;
        }
        if (keyCode == '0' + lineBuf[3] && lineBuf[5] != 0) {
          if (lineBuf[4] == 0) lineBuf[4] = 1;
          else {
            lineBuf[5] = 0;
            markerSprite.setAnimation(lineBuf[3] - 1);
            markerSprite.update();
          }
          matched = true;

          int slot = laneIndex - 7 - 1 >> 1;
          pathNodes[slot] = roundClock;

          lineBuf[laneIndex++] = lineBuf[3];
          lineBuf[laneIndex++] = 5;
        }

        if (laneIndex == 8) {
          matched = true;
        }

        if (!matched) {
          enemySprite.setAnimation(0);
          enemySprite.update();
        }

        // When fewer than two pair slots remain, both keys are disarmed so no further press can
        // overflow lineBuf.
        if (laneIndex > lineBuf.length - 4) {
          animEnd = 0;
          arrowSprite.visible = false;
          markerSprite.visible = false;
          lineBuf[4] = 0;
          lineBuf[5] = 0;
        }

        keyState = 0;
      }




      stepCounter++;
      // Each leg lasts legDivisor frames.
      if (stepCounter > stepLimit) {
        // Queued entries alternate key and 5, no layout key is 5, and unused entries are 5. So
        // this differs from targetHits exactly while queued moves remain.
        if (hits > 0 && lineBuf[hits] != targetHits) {
          int len = hits - 7 - 1;
          // Every fourth queued move finishes a pair: stat 3 and points rise, and the helper's
          // animation steps up to 3.
          if ((len & 0x03) == 3) {
            phase++;
            byte delta = statChanges[3];
            stats[3] += delta;
            if (stats[3] > 100) {
              stats[3] = 100;
            }


            totalPoints += statChanges[4];


            int frame = enemySprite.animation;
            if (frame < 3) {
              frame++;
              enemySprite.setAnimation(frame);
              enemySprite.update();
            }

            if (stats[3] == 100) {
              playerSprite.setAnimation(3);
              playerSprite.update();
              playerSprite.drawMode = 0;

              animStart = 0;
              animEnd = 15;

              arrowSprite.visible = false;
              markerSprite.visible = false;
              enemySprite.visible = false;
              return;
            }
          }

          // Multiplying by the old divisor restores roughly turnDeltas*9. The return leg (note 5) can
          // then divide by the new divisor and, negated, retrace about the same distance. While
          // legDivisor is -1 the speed is still zero.
          stepX *= legDivisor;
          stepY *= legDivisor;

          if (legDivisor == -1) {
            legDivisor = speedTable[1];
          }
          else {
            int remaining;

            remaining = (laneIndex - hits) >> 1;
            // The more moves still waiting, the quicker the legs: more than 3 use divisor 2, down
            // to 5 for the last.
            if (remaining > 3) legDivisor = speedTable[0];
            else if (remaining > 2) legDivisor = speedTable[1];
            else if (remaining > 1) legDivisor = speedTable[2];
            else legDivisor = speedTable[3];
          }



          byte note = lineBuf[hits];
          hits++;
          targetHits = note;
          enemySprite.drawMode = 2;


          if (note == 5) {
            stepX /= -1 * legDivisor;
            stepY /= -1 * legDivisor;

            dirFlag = 1;
          }
          else if (animStart > animEnd) {
            enemySprite.drawMode = 1;

            dirFlag = 0;
            stepX = 0;
            stepY = 0;

            enemySprite.x = playerSprite.x;
            enemySprite.y = playerSprite.y - 16;
            pathEndX = enemySprite.x << 8;
            pathEndY = enemySprite.y << 8;

          }
          else {
            enemySprite.x = playerSprite.x;
            enemySprite.y = playerSprite.y - 16;
            pathEndX = enemySprite.x << 8;
            pathEndY = enemySprite.y << 8;

            // Total travel is about turnDeltas*9 in 8.8 fixed point, whatever the divisor. For
            // example, -720*9 = -6480, about 25 px left. A larger divisor only spreads it over
            // more frames.
            stepX = turnDeltas[note*2] * 9 / legDivisor;
            stepY = turnDeltas[note*2+1] * 9 / legDivisor;

            dirFlag = 1;
          }

          stepCounter = 0;
          stepLimit = legDivisor-1;
        }

        else {
          if (enemySprite.drawMode != 1) {

            enemySprite.drawMode = 1;

            dirFlag = 0;
            stepX = 0;
            stepY = 0;

            enemySprite.x = playerSprite.x;
            enemySprite.y = playerSprite.y - 16;
            pathEndX = enemySprite.x << 8;
            pathEndY = enemySprite.y << 8;


            int len = hits - 7 - 1;
            if ((len & 0x03) == 3 && hits > 8) {
              phase++;


              byte delta = statChanges[3];
              stats[3] += delta;
              if (stats[3] > 100) {
                stats[3] = 100;
              }

              totalPoints += statChanges[4];


              int frame = enemySprite.animation;
              if (frame < 3) {
                frame++;
                enemySprite.setAnimation(frame);
                enemySprite.update();
              }


              if (stats[3] == 100) {
                playerSprite.setAnimation(3);
                playerSprite.update();
                playerSprite.drawMode = 0;

                animStart = 0;
                animEnd = 15;

                arrowSprite.visible = false;
                markerSprite.visible = false;
                enemySprite.visible = false;
                return;
              }
            }
          }
        }
      }




      // After animEnd frames with the helper idle, a new layout starts.
      if (animStart++ > animEnd && enemySprite.drawMode == 1) {
        // Pick the next key-pair layout, never the same one twice in a row.
        byte root;
        if (bonusCount > 0) {
          // With bonusCount active, layouts 0 and 4 alternate instead of being random.
          if (lineBuf[6] == 0) root = 4;
          else root = 0;
        }
        else {
          while (true) {
            root = (byte)((nextRandomBits(8) % 4) * 4);
            if (root != lineBuf[6]) break;
          }
        }

        lineBuf[0] = (byte)(keyLayouts[root++] * 15 >> 8);
        lineBuf[1] = (byte)(keyLayouts[root++] * 15 >> 8);
        lineBuf[2] = (byte)(keyLayouts[root++]);
        lineBuf[3] = (byte)keyLayouts[root++];
        lineBuf[4] = 1;
        lineBuf[5] = 1;

        arrowSprite.x = playerSprite.x + lineBuf[0];
        arrowSprite.y = playerSprite.y + lineBuf[1] - 8;
        arrowSprite.setAnimation(lineBuf[2] - 1);
        arrowSprite.update();
        arrowSprite.visible = true;

        markerSprite.x = playerSprite.x - lineBuf[0];
        markerSprite.y = playerSprite.y - lineBuf[1] - 8;
        markerSprite.setAnimation(lineBuf[3] - 1);
        markerSprite.update();
        markerSprite.visible = true;

        lineBuf[6] = (byte)(root - 4);


        // Empties the queue. legDivisor -1 makes the first leg use speedTable[1], and targetHits 5
        // with hits 8 keeps anything from playing until a press is queued.
        laneIndex = 8;
        for (int i = 8; i < lineBuf.length; i++) {
          lineBuf[i] = 5;
        }
        for (int i = 0; i < pathNodes.length; i++) {
          pathNodes[i] = 0;
        }



        legDivisor = -1;

        arrowSprite.visible = true;

        hits = 8;
        targetHits = 5;

        animStart = 0;
        animEnd = beatTimer;
        return;
      }
    }

    else if (state == 3) {
      enemySprite.visible = false;
      arrowSprite.visible = false;
      markerSprite.visible = false;

      playerSprite.drawMode = 0;
      playerSprite.setAnimation(3);
      playerSprite.update();


      // Win needs stats[3] above 79.
      roundWon = stats[3] > 79;

      byte delta = statChanges[0];
      stats[0] += delta;
      if (stats[0] < 0) stats[0] = 0;


      delta = statChanges[1];
      stats[1] += delta;
      if (stats[1] < 0) stats[1] = 0;


      delta = statChanges[2];
      stats[2] += (roundWon ? delta >> 2 : -delta);
      if (stats[2] < 0) stats[2] = 0;
      else if (stats[2] > 100) {
        stats[2] = 100;
      }


      keyState = 0;
      animEnd = 2;
      animStart = 0;
      state = 5;
      nextSequence();
    }

    else if (state == 5) {
      playerSprite.update();
      if (animStart++ > animEnd &&
          (keyState & 0x10 | keyState & 0x100) != 0) {
        flashStat = 3;
        restartLevel();
      }
    }
  }

    private void updatePlay() {
        if (state == 2) {
            roundClock++;

            if (variant == 2 || variant == 4) {
                enemySprite.update();
                arrowSprite.update();
                markerSprite.update();

                // The rival reaching hostX while walking (2) is a loss; it plays its stop
                // animation and the round ends after animEnd frames.
                if (enemySprite.x <= hostX) {
                    if (enemySprite.drawMode == 2) {
                        roundWon = false;
                        enemySprite.drawMode = 0;
                        playerSprite.setAnimation(51);
                        markerSprite.visible = true;
                        playerSprite.colorIndex = variant == 4 ? 5 : 0;
                        int frame = characterType == 4 ? 0 : 47;
                        enemySprite.setAnimation(frame);
                        enemySprite.colorIndex = characterType == 4 ? -1 : 1;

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
                            // Only the first hits presses count; hits rises each time the rival
                            // starts walking again.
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
                                roundWon = true;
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

                        // After animEnd frames of walking the rival pauses (drawMode 9).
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
                            // Any key while the rival is paused costs 20.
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

                // drawMode 0 is the result animation; on a loss the player slides 10 px per frame.
                if (playerSprite.drawMode == 0) {
                    enemySprite.update();
                    playerSprite.update();
                    if (roundWon) {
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

                    // The rival watches in drawMode 9; after its timer it turns (drawMode 16), and
                    // a player caught walking then loses.
                    if (enemySprite.drawMode == 9) {
                        ++animStart;
                        if (animStart < 10 && playerSprite.drawMode == 2) {
                            arrowSprite.visible = false;
                        }

                        if (animStart > animEnd) {
                            // The first frame past the timer starts the turn only if the player is
                            // walking; if the player has stopped, the wait starts again.
                            if (animStart - animEnd == 1) {
                                if (playerSprite.drawMode != 2) {
                                    // Restarts the wait at r % (pathNodes[1] / 4). pathNodes[1]
                                    // must be at least 4.
                                    animStart = nextRandomBits(16) % (pathNodes[1] >> 2);
                                    return;
                                }

                                // Variant 3 picks at random whether the view sprite or the rival
                                // turns.
                                difficulty = 0;
                                if (variant == 3) {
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

                    // While the rival is turned, a walking player loses.
                    if (enemySprite.drawMode == 16) {
                        if (animStart > animEnd - 5) {
                            enemySprite.update();
                        }

                        ++animStart;
                        if (playerSprite.drawMode == 2) {
                            roundWon = false;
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

                    // Reaching hostX wins.
                    if (playerSprite.x < hostX) {
                        roundWon = true;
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

            keyState = 0;
        } else if (state == 3) {
            enemySprite.update();
            playerSprite.update();
            arrowSprite.visible = false;
            animEnd = 14;
            animStart = 0;
            // Points are phase times statChanges[4].
            byte delta = statChanges[4];
            totalPoints += phase * delta;
            delta = statChanges[0];
            stats[0] = (short) (stats[0] + delta < 0 ? 0 : stats[0] + delta);
            delta = statChanges[1];
            stats[1] = (short) (stats[1] + delta < 0 ? 0 : stats[1] + delta);
            delta = statChanges[2];
            stats[2] = (short) (stats[2] + (roundWon ? delta >> 2 : -delta));
            stats[2] = stats[2] < 0 ? 0 : stats[2] > 100 ? 100 : stats[2];
            delta = statChanges[3];
            stats[3] = (short) (stats[3] + delta < 0 ? 0 : stats[3] + delta);
            if (stats[4] < 101) {
                // The stats[4] delta is read from statChanges[5] on a win or statChanges[7] on a loss,
                // offset by dogSlotIndex / 2. Variants 1 and 4 use statChanges[9] or statChanges[10]
                // instead.
                int idx = 5 + (roundWon ? 0 : 2);
                if (variant == 1 || variant == 4) {
                    idx = roundWon ? 9 : 10;
                } else {
                    idx += dogSlotIndex >> 1;
                }

                stats[4] += statChanges[idx];
                stats[4] = stats[4] < 0 ? 0 : stats[4] > 100 ? 100 : stats[4];
            }

            state = 5;
            nextSequence();
        } else if (state == 5) {
            playerSprite.update();
            enemySprite.update();
            markerSprite.update();
            if (animStart++ > animEnd && (keyState & (16 | 256)) != 0) {
                restartLevel();
            }
        }
    }

    /**
     * Leaves the round for previousLevel. It clears the panel and the arrival flag, counts an
     * action, marks the clip for restoring, and loads the level with the player 12 px right of its
     * saved x.
     */
    public final void restartLevel() {
        arrivalScriptStarted = false;
        // playerPositions holds an x, y pair per cell; x is shifted right by 12.
        short levelX = (short) (playerPositions[previousLevel * 2] + 12);
        short levelY = playerPositions[previousLevel * 2 + 1];
        if (playerSprite != null) {
            playerSprite.colorIndex = 0;
        }

        // state -1 is set before changeLevel, so no update runs for the old round.
        state = -1;
        hasSavedClip = true;
        keyState = 0;
        ++completedActions;
        menuItems = null;
        firstVisibleItem = 0;
        panelHeight = -1;
        playerSprite.setAnimation(0);
        changeLevel(previousLevel, levelX, levelY);
    }

    /**
     * Only targetItem is cleared; arrowCell keeps its value until selectCell runs.
     */
    public final void clearHover(int cell) {
        targetItem = -1;
    }

    /**
     * Shows the next command text in gameTexts order.
     */
    public final void advanceLevel() {
        // Wraps to 0 after the last entry of gameTexts.
        if (++DogCareScreen.lastCommand > DogCareScreen.gameTexts.length - 1) {
            DogCareScreen.lastCommand = 0;
        }

        setText(DogCareScreen.gameTexts[DogCareScreen.lastCommand]);
    }

    /**
     * Works out the camera limits from the clip, clamps the camera to them, and moves the map view
     * there.
     */
    private final void clampScroll() {
        cameraMinX = clipLeft + (screenWidth >> 1);
        cameraMinY = clipTop + (screenHeight >> 1);
        cameraMaxX = clipRight - (screenWidth >> 1);
        cameraMaxY = bottomBound - 1 - (screenHeight >> 1);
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

        tileMap.moveView(cameraX - (screenWidth >> 1), cameraY - (screenHeight >> 1));
    }

    /**
     * Keeps the pointer on a visible cell: if arrowCell's sprite lies outside the clip, it moves
     * to another visible cell of this level.
     */
    private final void findVisibleCell() {
        // objectTable entries keep the actor sprite index in bits 0 to 10, the target layer in bits
        // 22 to 25 and the layer in bits 26 to 28.
        int flags = objectTable[arrowCell];
        MenuItem sprite = actorSprites[flags & 2047];
        int posX = sprite.x;
        int posY = sprite.y;
        if (posX >= clipLeft && posX <= clipRight && posY >= clipTop && posY <= bottomBound) {
            return;
        }

        // The current cell is off screen: pick a visible cell of the current layer instead
        for (int index = objectTable.length - 1; index >= 0; index--) {
            int entry = objectTable[index];
            // Only cells whose layer and target both equal the current level qualify. Scanning
            // downward, the highest index wins. The bottom edge allows a 12 pixel margin, while
            // the other edges are strict. If nothing qualifies, arrowCell is left unchanged.
            if ((entry >> 26 & 7) == GameCanvas.currentLevel
                    && (entry >> 22 & 15) == GameCanvas.currentLevel) {
                sprite = actorSprites[entry & 2047];
                posX = sprite.x;
                posY = sprite.y;
                if (posX > clipLeft && posX < clipRight && posY > clipTop
                        && posY < bottomBound + 12) {
                    arrowCell = (short) index;
                    setCellHighlight(arrowCell, true);
                    setFlagEntry(arrowCell, 1);
                    return;
                }
            }
        }
    }

    /**
     * Turns targetItem into arrowCell. A cell on this level is used directly. Otherwise it uses a
     * cell on this level whose bits 22-25 name the target's layer, falling back to one whose bits
     * are 0.
     */
    private final void selectCell() {
        if (targetItem < 0) {
            arrowCell = -1;
        } else {
            setCellHighlight(targetItem, true);
            setFlagEntry(targetItem, 1);
            int entry = objectTable[targetItem];
            int layer = entry >> 26 & 7;
            if (layer == GameCanvas.currentLevel) {
                arrowCell = targetItem;
                findVisibleCell();
            } else {
                short fallback = -1;
                int index = objectTable.length - 1;

                while (index >= 0) {
                    entry = objectTable[index];
                    if ((entry >> 26 & 7) == GameCanvas.currentLevel) {
                        int target = entry >> 22 & 15;
                        if (target == layer) {
                            arrowCell = (short) index;
                            findVisibleCell();
                            setCellHighlight(arrowCell, true);
                            return;
                        }

                        if (target == 0) {
                            fallback = (short) index;
                        }
                    }

                    --index;
                }

                arrowCell = fallback;
                findVisibleCell();
                setCellHighlight(arrowCell, true);
                setFlagEntry(arrowCell, 1);
            }
        }
    }

    public static final void setCellHighlight(int cell, boolean highlighted) {
        if (highlighted) {
            // Sets bits 11 to 21 (0x3FF800), which updateWorld's hover scan needs; clearing
            // removes them all.
            objectTable[cell] |= 4192256;
        } else {
            objectTable[cell] &= -4192257;
        }
    }

    /**
     * Runs one frame of about 70 ms. It activates the screen once, then handles the text states 1
     * and 4 or runs the current mode's update, requests a repaint and sleeps for the rest of the
     * frame. Returns true once the game should end.
     */
    public final boolean runFrame() {
        // Activation happens once, after the second frame: it clears the canvas menu and starts the
        // music: tune 1 in mode 0, tune 0 otherwise.
        if (!active && frameCounter > 1) {
            active = true;
            canvas.setCurrentMenu(null);
            canvas.requestRepaint();
            Sound.play(gameMode == 0 ? 1 : 0);
            if (lastKeyA >= 0) {
                startScript(lastKeyA, (short) 0, (short) 0);
            }
        }

        long frameStart = System.currentTimeMillis();
        if (!paused) {
            // States 1 and 4 show texts; state 4 ignores input for animEnd frames.
            if (state == 1 || state == 4) {
                if (state == 4 && animStart++ < animEnd) {
                    keyState = 0;
                }

                handleScrollInput();
                if (menuItems == null) {
                    boolean started = false;
                    if (GameCanvas.currentLevel >= 0 && GameCanvas.currentLevel < bonusTable.length) {
                        // Steps textEntry by the bonusTable entry for the current mode. If the
                        // new index still names a positive text entry, that text is shown next, so
                        // texts chain until the entry is zero or out of range.
                        textEntry += bonusTable[gameMode];
                        if (textEntry < levelTexts[0] + 1 && levelTexts[textEntry] > 0) {
                            started = true;
                            setText(DogCareScreen.gameTexts[levelTexts[textEntry]]);
                        }
                    }

                    // No more text: state 1 starts play and state 4 leaves the round.
                    if (!started) {
                        if (state == 1) {
                            state = 2;
                        } else if (state == 4) {
                            restartLevel();
                        }
                    }
                }
            } else {
                switch (gameMode) {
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

            canvas.requestRepaint();
            ++frameCounter;
        }

        // Keep a frame time of about 70 ms
        long remaining;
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

        return gameOver;
    }

    /**
     * Maps key codes to keyState bits. Digit codes ('2' is 50) follow the keypad: 2 up, 4 left, 6
     * right, 8 down, 5 fire, and 1, 3, 7, 9 diagonals, so '1' gives 5 (up plus left). Codes 1, 2,
     * 5, 6 and 20 match the directions and fire, and 10 and 22 are back. With a panel open only
     * up, down, fire and back map, to page bits.
     */
    public final int mapKey(int keyCode) {
        if (menuItems == null || scriptClosesText) {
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

    /**
     * Called when a sprite's animation ends. For the cursor with action 11 it clears the arrival
     * script and variant and enters level 11, taking a stat snapshot only the first time; any
     * other sprite goes back to animation 0.
     */
    public final void onSpriteDone(MenuItem sprite, int code) {
        if (sprite == viewSprite) {
            if (viewSprite.nextAction != 11) {
                return;
            }

            arrivalScript = -1;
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
     * levelTexts[0] is a running offset into levelTexts. Each step reads the length stored at
     * offset+1 and skips past that record. A failed round (roundWon false) skips one record
     * more than a success does. textEntry then picks the entry variant+1 past the record start.
     */
    public final void nextSequence() {
        state = 5;
        textEntry = (byte) (levelTexts[0] + 1 & 255);
        levelTexts[0] += levelTexts[textEntry] + 1;
        if (roundWon) {
            textEntry += variant + 1;
        } else {
            textEntry = (byte) (levelTexts[0] + 1 & 255);
            levelTexts[0] += levelTexts[textEntry] + 1;
            textEntry += variant + 1;
        }

        // A text is shown only when the index lies inside the records consumed so far and the
        // entry is positive. An entry beyond gameTexts leaves the game in state 5 with no text.
        if (textEntry < levelTexts[0] + 1 && levelTexts[textEntry] > 0) {
            menuItems = null;
            firstVisibleItem = 0;
            panelHeight = -1;
            short textIndex;
            if ((textIndex = levelTexts[textEntry]) > DogCareScreen.gameTexts.length - 1) {
                state = 5;
            } else {
                setText(DogCareScreen.gameTexts[textIndex]);
                // State 4 shows the result text, and runFrame leaves the round when it closes.
                state = 4;
            }
        }
    }

    /**
     * Opens the panel with text wrapped to the view width minus 16; null gives an empty panel. In
     * the world, both figures switch to animation 4 and keep their previous one for when the panel
     * closes.
     */
    public final void setText(String text) {
        if (gameMode == 0) {
            playerSprite.baseAnimation = playerSprite.animation;
            playerSprite.setAnimation(4);
            playerSprite.update();
            companionSprite.baseAnimation = companionSprite.animation;
            companionSprite.setAnimation(4);
            companionSprite.update();
        }

        if (text == null) {
            menuItems = new String[0];
        } else {
            menuItems = Menu.wrapText(text, screenWidth - 16, 0);
            pageFontId = 0;
        }
    }

    // Searches the packed slot table; also remembers the first free slot in freeSlotIndex
    private int findSlot(int id, int group, int property) {
        // Slot entries: id in bits 0-7, level in 8-11, list in 12-13, property in 14-16, value
        // from bit 17. A match needs all four keys equal.
        freeSlotIndex = -1;

        for (int index = 0; index < slotCount; ++index) {
            int entry;
            if ((entry = slotTable[index]) == -1) {
                if (freeSlotIndex == -1) {
                    freeSlotIndex = index;
                }
            } else if (GameCanvas.currentLevel == (entry >> 8 & 15)
                    && id == (entry & 255)
                    && group == (entry >> 12 & 3)
                    && property == (entry >> 14 & 7)) {
                return index;
            }
        }

        return -1;
    }

    private void applySlot(MenuItem sprite, int id, int group) {
        for (int index = 0; index < slotCount; ++index) {
            int entry;
            if ((entry = slotTable[index]) != -1
                    && GameCanvas.currentLevel == (entry >> 8 & 15)
                    && id == (entry & 255)
                    && group == (entry >> 12 & 3)) {
                // Properties: 0 visibility, 1 x, 2 y, 3 animation, with facing in bits 28 and up.
                switch (entry >> 14 & 7) {
                    case 0:
                        sprite.visible = entry >> 17 != 0;
                        break;
                    case 1:
                        // >> keeps the sign, so a negative x or y stored by updateSlot comes back
                        // negative, provided it fits in 15 bits.
                        sprite.x = entry >> 17;
                        break;
                    case 2:
                        sprite.y = entry >> 17;
                        break;
                    case 3:
                        int color;
                        if ((color = entry >> 28) > 0) {
                            sprite.facing = color;
                        }

                        sprite.setAnimation(entry >> 17 & 255);
                        sprite.update();
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * The id is kept in the low 12 bits and the value from bit 12, e.g. id 5 value 2 gives 8197.
     * An existing id is overwritten in place; otherwise the entry is appended at flagCount.
     */
    private void setFlagEntry(int id, int value) {
        // The table holds 128 entries.
        if (flagTable == null) {
            flagTable = new short[256 / 2];
        }
        int idx = -1;
        for (int i = 0; i < flagCount; ++i) {
            if ((flagTable[i] & 0xFFF) == id) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            flagTable[(flagCount++)] = (short)((id & 0xFFF) | value << 12);
        } else {
            flagTable[idx] = (short)((id & 0xFFF) | value << 12);
        }
    }

    /**
     * value picks the recorded field: 0 the visible flag, 1 x, 2 y, 3 animation plus
     * facing from bit 28 when set. param2 1 reads actorSprites, anything else reads actors. The
     * entry goes to the existing index, else freeSlotIndex, else is appended at slotCount.
     */
    private void updateSlot(int slot, int group, int property) {
        // findSlot also records freeSlotIndex, used below when no entry matches.
        int existing = findSlot(slot, group, property);
        // packed entry: slot index, owner, list kind and value kind, then the value itself from bit 17
        int packed = (slot & 0xFF | GameCanvas.currentLevel << 8 | group << 12) | property << 14;
        MenuItem actor = group == 1 ? this.actorSprites[slot] : this.actors[slot];
        switch(property) {
            case 0:
                if(actor.visible) {
                    packed |= 131072;
                }
                break;
            case 1:
                // x and y go into bits 17 to 31 as signed values.
                packed |= actor.x << 17;
                break;
            case 2:
                packed |= actor.y << 17;
                break;
            case 3:
                packed |= actor.animation << 17;
                if(actor.facing > -1) {
                    packed |= actor.facing << 28;
                }
        }

        if(existing >= 0) {
            slotTable[existing] = packed;
        } else if(this.freeSlotIndex >= 0) {
            slotTable[this.freeSlotIndex] = packed;
        } else {
            slotTable[slotCount++] = packed;
        }

    }


    public static final short startScript(int index, short x, short y) {
        if (index >= 0) {
            if (index == lastKeyB) {
                Sound.play(2);
            } else if (index == lastKeyC) {
                Sound.play(3);
            }

            if (!hasScript(scripts[index])) {
                for (int i = 3; i >= 0; --i) {
                    if (activeSlots[i] == -1) {
                        activeSlots[i] = (short)index;
                        break;
                    }
                }

                short[] script = scripts[index];
                short result = script[6];
                script[0] = 7;
                script[2] = 0;
                script[1] = 0;
                script[3] = x;
                script[4] = y;

                if (result > 1) {
                    return 0;
                }
                return result;
            }
        }
        return -1;
    }

    public static final boolean hasScript(short[] script) {
        return script != null && script[0] > 0;
    }

    public final boolean runScript(int index) {
        if (index == lastState) {
            return false;
        }

        short[] script = scripts[index];

        if (script == null || script[0] <= 0) {
            return false;
        }
        if (clearRequested) {
            script[1] = 0;
        }
        // script header: [0] read position, [1] delay, [2] repeat count, [5] repeat limit; commands start at 7
        while (--script[1] == -1) {
            if (scriptClosesText) {
                menuItems = null;
                scriptClosesText = false;
            }
            if (script[0] == script.length) {
                if (++script[2] >= script[5] && script[5] > 0) {
                    script[0] = 0;
                    if (index == lastKeyB || index == lastKeyC) {
                        boolean isB = index == lastKeyB;
                        lastKeyB = -1;
                        lastKeyC = -1;
                        this.setActive(isB);
                    }
                    return true;
                }
                script[0] = 7;
                script[1] = 0;
            }

            short opcode = script[script[0]++];
            script[1] = script[script[0]++];
            MenuItem actor;
            switch(opcode) {
                case 0:
                    moveTargetX = script[script[0]++];
                    moveTargetY = script[script[0]++];
                    scrollStep = script[script[0]++];
                    // A nonpositive duration becomes 5000. Unless gameMode is nonzero, the
                    // camera then snaps straight to the target.
                    if(scrollStep <= 0) {
                        scrollStep = 5000;
                        if(gameMode == 0) {
                            cameraX = moveTargetX;
                            cameraY = moveTargetY;
                            viewSprite.x = moveTargetX;
                            viewSprite.y = moveTargetY;
                            this.clampScroll();
                        }
                    }
                    break;

                case 1:
                    scrollStep = script[script[0]++];
                    if (scrollStep <= 0) {
                        scrollStep = 5000;
                    }
                    break;
                case 6:
                    if (clearRequested) {
                        script[0] += 3;
                        break;
                    }
                    short textId = script[script[0]++];
                    switch (script[script[0]++]) {
                        case 0:
                            scriptClosesText = false;
                            break;
                        case 1:
                            scriptClosesText = true;
                            break;
                    }

                    activePortrait = script[script[0]++];
                    if (textId != 91 && textId != 92) {
                        if (textId >= 1000) {
                            decorSprites[activePortrait].setAnimation(textId - 1000);
                            setText(null);
                        } else {
                            if (activePortrait >= 0) {
                                decorSprites[activePortrait].setAnimation(0);
                            }
                            setText(DogCareScreen.gameTexts[textId]);
                        }
                    }
                    break;
                case 8:
                    short tileX = script[script[0]++];
                    short tileY = script[script[0]++];
                    byte tile = (byte) (script[script[0]++] + 3);
                    tileMap.setTile(tileX, tileY, tile);
                    break;
                case 25:
                    short success = script[script[0]++];
                    int event = script[script[0]++];
                    // collisionTable holds pairs: a key word with the id in bits 0-11 and the
                    // event in bits 12-23, then a data word. Only the first match is removed; its
                    // key becomes -1 and its pair index is logged with the current level, e.g.
                    // offset 6 logs index 3.
                    for (int off = 0, end = collisionTable.length; off < end; off += 2) {
                        int flag = collisionTable[off];
                        if ((flag & 0xFFF) == success && ((flag & 0xFFF000) >> 12) == event) {
                            collisionTable[off] = -1;
                            collisionTable[off + 1] = 0;
                            levelFlags[levelFlagCount++] = (short) (GameCanvas.currentLevel << 8 | off / 2 & 0xFF);
                            break;
                        }
                    }
                    break;
                case 35:
                    short selectedItem = script[script[0]++];
                    short spriteIndex = script[script[0]++];
                    short frameIndex = script[script[0]++];
                    short palette = script[script[0]++];

                    if ((actor = this.findActor(spriteIndex, selectedItem)) != null) {

                        actor.facing = palette;
                        actor.setAnimation(frameIndex);
                        // Only actors that findActor gave a slot, and whose walkFrames[0] is 0,
                        // get their animation and facing recorded. Here the slot stays set afterwards.
                        if (actor.slot >= 0 && actor.walkFrames[0] == 0) {
                            this.updateSlot(actor.slot, selectedItem - 2, 3);
                        }
                    }
                    break;
                case 37:
                    short placeType = script[script[0]++];
                    short placeIndex = script[script[0]++];
                    short placeX = script[script[0]++];
                    short placeY = script[script[0]++];
                    actor = this.findActor(placeIndex, placeType);
                    if (actor != null) {
                        actor.x = placeX;
                        actor.y = placeY;
                        if (actor.slot >= 0) {
                            this.updateSlot(actor.slot, placeType - 2, 1);
                            this.updateSlot(actor.slot, placeType - 2, 2);
                            actor.slot = -1;
                        }

                        if (actor == this.playerSprite) {
                            System.out.println();

                            // Positions are stored scaled by 256, e.g. x 40 gives 10240.
                            this.camStartX = playerSprite.x << 8;
                            this.camStartY = playerSprite.y << 8;
                            this.aimX = 0;
                            this.aimY = 0;
                            this.markIdle(this.playerSprite);
                            this.playerSprite.drawMode = 1;
                            this.prevNode = null;

                            this.nextNode = null;
                        } else if (actor == this.companionSprite) {
                            this.pathEndX = this.companionSprite.x << 8;
                            this.pathEndY = (this.companionSprite.y << 8);
                            this.stepX = 0;
                            this.stepY = 0;

                            this.markIdle(this.companionSprite);
                            this.companionSprite.drawMode = 1;
                            this.extraNode = null;

                        }
                    }
                    break;
                case 38:
                case 60:
                    short moveType = script[script[0]++];
                    short moveIndex = script[script[0]++];
                    short moveX = script[script[0]++];
                    short moveY = script[script[0]++];
                    actor = this.findActor(moveIndex, moveType);
                    if (actor != null) {
                        if (opcode == 38) {
                            actor.x = moveX;
                            actor.y = moveY;
                        } else {
                            actor.targetX = moveX;
                            actor.targetY = moveY;
                        }
                        actor.slot = -1;
                    }
                    break;
                case 39:
                    int flag;
                    // Flags 0-31 set a bit of flagBits, 201-203 set unlockedDogs bits 1-3, and 300
                    // clears arrowCell and targetItem. Other values do nothing.
                    if ((flag = script[script[0]++]) < 32) {
                        flagBits |= 1 << flag;
                    } else if (flag > 200 & flag < 204) {
                        canvas.unlockedDogs |= 1 << flag - 200;
                    } else if (flag == 300) {
                        arrowCell = -1;
                        targetItem = -1;
                        savedTargetItem = -1000;
                    }
                    break;
                case 40:
                    short clearedFlag = script[script[0]++];
                    flagBits &= ~(1 << clearedFlag);
                    break;
                case 41:
                    int flagTest = script[script[0]++];
                    short thenScript = script[script[0]++];
                    short elseScript = script[script[0]++];
                    if (flagTest < 32 && flagTest > -1) {
                        startScript((flagBits & 1 << flagTest) != 0 ? thenScript : elseScript, (short) 0, (short) 0);
                    } else if (flagTest > 1000) {
                        flagTest -= 1000;
                        startScript((flagBits & flagTest) != 0 ? thenScript : elseScript, (short) 0, (short) 0);
                    } else {
                        boolean condition = false;
                        switch (flagTest) {
                            case 100:
                                condition = roundWon;
                                break;
                            case 101:
                            case 102:
                            case 103:
                            case 104:
                            case 105:
                            case 106:
                            case 107:
                            case 108:
                                // Codes 101-108 test unlockMask bits 0-7.
                                condition = (unlockMask & 1 << flagTest - 101) != 0;
                                break;
                            case 120:
                                condition = GameCanvas.currentLevel == canvas.homeLevel &&
                                        (stats[3] < 50 || stats[2] < 50 ||
                                                stats[0] < 50 || stats[1] < 50);
                                break;
                            case 121:
                                condition = GameScreen.stats[4] == 100;
                                if (condition) {
                                    GameScreen.stats[4] = 101;
                                }
                                break;
                            case 400:
                                // This compares bits 22-25 of pendingAction against homeLevel; -1
                                // means nothing is held.
                                condition = pendingAction != -1 && ((pendingAction >> 22) & 0xF) != canvas.homeLevel;
                                break;
                        }
                        startScript(condition ? thenScript : elseScript, (short) 0, (short) 0);
                    }
                    break;
                case 43:
                case 44:
                    short showType = script[script[0]++];
                    MenuItem target = this.findActor(script[script[0]++], showType);
                    if (target != null) {
                        target.visible = opcode == 43;
                        if (target.slot >= 0) {
                            this.updateSlot(target.slot, showType - 2, 0);
                            target.slot = -1;
                        }
                    }
                    break;
                case 47:
                    short targetLevel = script[script[0]++];
                    short levelX = script[script[0]++];
                    short levelY = script[script[0]++];
                    arrivalScript = script[script[0]++];
                    if(GameCanvas.hasFlag(16) > 0 && targetLevel < 100) {
                        targetLevel += 100;
                    }
                    if(targetLevel >= 100) {
                        targetLevel -= 100;
                        bonusCount = 55;


                        for(int i = 0; i < 5; ++i) {
                            stats[5 + i] = stats[i];
                        }
                    } else {
                        bonusCount = -1;
                    }

                    arrivalScriptStarted = false;
                    if(!disabled) {
                        changeLevel(targetLevel, levelX, levelY);
                    }
                    return false;
                case 48:
                    targetItem = script[script[0]++];
                    savedTargetItem = -1000;
                    this.selectCell();
                    break;
                case 49:
                    variant = script[script[0]++];
                    break;
                case 50:
                    short cell = script[script[0]++];
                    objectTable[cell] = 469762048;
                    this.setFlagEntry(cell, 2);
                    break;
                case 51:
                    clipLeft = script[script[0]++];
                    clipTop = script[script[0]++];
                    clipRight = script[script[0]++];
                    bottomBound = script[script[0]++];
                    if (clipLeft < 0) {
                        clipLeft = 0;
                    }
                    if (clipTop < 0) {
                        clipTop = 0;
                    }
                    if (clipRight < 0 || clipRight > tileMap.pixelWidth) {
                        clipRight = tileMap.pixelWidth;
                    }
                    if (bottomBound < 0 || bottomBound > tileMap.pixelHeight) {
                        bottomBound = tileMap.pixelHeight;
                    }
                    this.clampScroll();
                    inJump = false;
                    this.selectCell();
                    break;
                case 52:
                case 53:
                    short eventId = script[script[0]++];
                    short eventTarget = script[script[0]++];
                    short eventLevel = script[script[0]++];
                    // 52 sets the event and 53 clears it.
                    queueEvent(eventId, eventTarget, eventLevel, opcode == 52);
                    // The entry is applied to the collision table now only when its level
                    // argument matches the current level.
                    if (eventLevel == GameCanvas.currentLevel) {
                        setEventFlag(eventId, eventTarget, opcode == 52);
                    }
                    break;
                case 54:
                    short highlightCell = script[script[0]++];
                    short highlighted = script[script[0]++];
                    setCellHighlight(highlightCell, highlighted != 0);
                    this.setFlagEntry(highlightCell, highlighted != 0 ? 1 : 0);
                    break;
                case 55:
                    characterType = script[script[0]++];
                    break;
                case 56:
                    short menuItemsCount = script[script[0]++];
                    this.cutsceneSprites = new MenuItem[menuItemsCount];

                    for(int i = 0; i < menuItemsCount; ++i) {
                        short spriteId = script[script[0]++];
                        this.cutsceneSprites[i] = this.createSprite(spriteId, true, -1);
                    }

                    MenuItem.releaseAll();

                    this.savedCameraX = this.cameraX;
                    this.savedCameraY = this.cameraY;
                    this.letterboxHeight = 0;
                    this.cutsceneActive = true;
                    break;
                case 57:

                    this.cutsceneActive = false;

                    for(int i = this.cutsceneSprites.length - 1; i >= 0; --i) {
                        MenuItem sprite = this.cutsceneSprites[i];
                        // Both the sprite's count and its template in items drop by one. The sprite
                        // is released only once its own count reaches 0.
                        --sprite.refCount;
                        --MenuItem.items[sprite.id].refCount;
                        if(sprite.refCount == 0) {
                            MenuItem.release(sprite.id);
                        }
                    }

                    MenuItem.releaseAll();
                    this.cutsceneSprites = null;
                    this.moveTargetX = this.cameraX = this.savedCameraX;
                    this.moveTargetY = this.cameraY = this.savedCameraY;
                    scrollStep = GameScreen.cursorSpeed;
                    break;
                case 58:
                    // Entry n occupies words 2n and 2n+1 of both playerPositions and companionPositions.
                    int levelDataIndex = script[script[0]++] * 2;
                    GameScreen.playerPositions[levelDataIndex] = script[script[0]++];
                    GameScreen.playerPositions[levelDataIndex + 1] = script[script[0]++];
                    GameScreen.companionPositions[levelDataIndex] = script[script[0]++];
                    GameScreen.companionPositions[levelDataIndex + 1] = script[script[0]++];
                    break;
                case 59:
                    short actorType = script[script[0]++];
                    short actorIndex = script[script[0]++];
                    short delay = script[script[0]++];
                    actor = this.findActor(actorIndex, actorType);
                    if (actor != null) {
                        actor.delay = delay;
                    }
                    break;
                case 61:
                    clearRequested = false;
                    break;
                case 62:
                    if (GameCanvas.DEMO) {
                        MenuEntry entry;
                        (entry = new MenuEntry(1, 0)).id = 1200;
                        canvas.onItemSelected(entry, null);
                        skipFrame = true;
                        return true;
                    }
                    break;
            }
            if (clearRequested) {
                script[1] = 0;
            }
        }

        return false;
    }


    private void setEventFlag(int eventId, int targetId, boolean value) {
        for (int off = 0, end = collisionTable.length; off < end; off = off + 2) {
            int key = collisionTable[off];
            if (key != -1 && ((key & 0xFFF) == eventId && ((key & 0xFFF000) >> 12) == targetId)) {
                if (value) {
                    collisionTable[off + 1] |= 0x100000;
                } else {
                    collisionTable[off + 1] &= ~0x100000;
                }
                break;
            }
        }
    }

    /**
     * This packs the id (12 bits), target (12 bits) and level (4 bits) into one word, with bit
     * 28 as the on/off flag. E.g. (5, 3, 2) gives 33566725, or 302002181 when on. Matching ignores
     * bit 28, so re-queuing rewrites the existing entry instead of adding one.
     */
    private void queueEvent(int id, int target, int level, boolean on) {
        if (eventData == null) {
            eventData = new int[128];
        }
        int eventIndex = -1;
        int freeIndex = -1;
        int data = id & 0xFFF | (target & 0xFFF) << 12 | (level & 15) << 24;
        // An entry of -1 is free. A match wins, then the last free entry seen before it; only
        // otherwise does the table grow at eventDataCount.
        for (int i = 0; i < eventDataCount; ++i) {
            if (eventData[i] == -1) {
                freeIndex = i;
            } else {
                if ((eventData[i] & 268435455) == (data & 268435455)) {
                    eventIndex = i;
                    break;
                }
            }
        }

        if (on) {
            data |= 268435456;
        }

        if (eventIndex >= 0) {
            eventData[eventIndex] = data;
        } else if (freeIndex >= 0) {
            eventData[freeIndex] = data;
        } else {
            eventData[eventDataCount++] = data;

        }
    }

    /**
     * Type 0 is the player, 5 a cut-scene sprite by position, and 6 the companion. Type 2 searches actors
     * by id and type 3 indexes actorSprites directly; both store the index in slot, which
     * updateSlot reads with type minus 2. Unknown types and unmatched ids give null.
     */
    private MenuItem findActor(int slotIndex, int slotType) {
        MenuItem actor = null;
        MenuItem[] itemList = null;

        switch (slotType) {
            case 0:
                return this.playerSprite;
            case 2:
                itemList = this.actors;
                break;
            case 3:
                actor = this.actorSprites[slotIndex];
                actor.slot = slotIndex;
                return actor;
            case 5:
                return this.cutsceneSprites[slotIndex];
            case 6:
                return this.companionSprite;
        }
        if (itemList != null) {
            for (int i = 0; i < itemList.length; ++i) {
                if (itemList[i].slotIndex == slotIndex) {
                    actor = itemList[i];
                    actor.slot = i;
                    return actor;
                }
            }
        }

        return actor;
    }
}
