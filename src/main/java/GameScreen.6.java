// Play screen: walking the characters around the room with a cursor, the tile
// map view, and the race mini-game.
public final class GameScreen
{
    private GameCanvas canvas;
    public static int levelIndex;
    public static int viewWidth;
    public static int viewHeight;
    private int keyState;
    public boolean enabled;
    private boolean initialized = false;
    public String[] dialogLines;
    /**
     * A negative value marks a free slot; slots are handled from 3 down to 0.
     */
    public static short[] pendingActions = new short[4];
    private boolean processActionsDuringDialog = false;
    public boolean skipRequested;
    public static final byte[] INITIAL_VALUES = {1, 1, 1, 1, 1, 1, 13, 9, 5, 1, 2, 1, 1, 5, 0, 0};
    public MenuItem targetSprite;
    public static int speedBoost;
    public int bestScore;
    public int baseScore;
    public static int difficulty = 0;
    public static short[] stats;
    public static byte[] statDeltas;
    public static int decayInterval = 190;
    public static int decayTimer = 0;
    /**
     * At raceRecordOffset the hit count is stored, and at the next byte the obstacle cursor.
     */
    private byte[] raceRecord;
    private byte raceRecordOffset;
    public MenuItem effectSprite;
    public static int screenState;
    public static int raceType = 0;
    public static int nextRaceType;
    public static int raceTicks;
    public static int idleTimeout = 585;
    public static int idleTimer = 0;
    public static int racePhase = -1;
    public static int rivalType;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public MenuItem companion;
    public MenuItem hero;
    public MenuItem activeSprite;
    public MenuItem cursor;
    public TileMap map;
    private MenuItem[] sceneSprites;
    private MenuItem[] objects;
    private MenuItem[] interactives;
    private int cursorRight;
    private int cursorLeft;
    private int cursorBottom;
    private int cursorTop;
    public static byte cursorSpeed;
    public int selectedEntry;
    public static int scrollStep = 4;
    private int cameraX;
    private int cameraY;
    private int cameraMinX;
    private int cameraMinY;
    private int cameraMaxX;
    private int cameraMaxY;
    private int lastTargetX;
    private int lastTargetY;
    private int heroTargetX;
    private int heroTargetY;
    private int moveDeltaX;
    private int moveDeltaY;
    private int rivalPosition;
    private int rivalObstacleIndex;
    private int companionTargetX;
    private int companionTargetY;
    public boolean fireReleased;
    public boolean scrolling;
    public boolean followingTarget;
    public LevelNode currentNode;
    public LevelNode nextNode;
    public static int decayPause;
    public MenuItem indicator;
    public short highlightedIndex;
    public static int[] objectEntries;
    public static boolean raceWon;
    public boolean skipFrame;
    public boolean companionMode;
    public int runFrame;
    public int runFrameLimit;
    public int rivalFrame;
    public int rivalFrameLimit;
    public int finishX;
    public int[] obstacles = null;
    public short obstacleCount;
    public short obstacleCursor;
    public short obstacleStart;
    public boolean jumping;
    public boolean heroRunning;
    public MenuItem[] obstacleSprites;
    public MenuItem obstacleHint;
    public static final byte[] JUMP_STEPS = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * Indexed by runFrame during a stumble, whose limit is 10.
     */
    public static final byte[] STUMBLE_STEPS = {10, 9, 8, 7, 6, 5, 5, 4, 5, 7, 9, 10, 10};
    private MenuItem[] scriptedSprites;
    private boolean scripted;
    private boolean targetPicked;

    // Updates the visible sprites lying within one view size of the given point.
    private void updateSpritesNear(MenuItem[] sprites, int centerX, int centerY)
    {
        for (int index = sprites.length - 1; index >= 0; index--)
        {
            MenuItem sprite;
            // The bounds are strict, so a sprite exactly one view size away is not updated.
            if ((sprite = sprites[index]).x > centerX - viewWidth && sprite.x < centerX + viewWidth
                    && sprite.y > centerY - viewHeight && sprite.y < centerY + viewHeight && sprite.visible)
            {
                sprite.update();
            }
        }
    }

    private void updateWorld()
    {
        // With idleTimeout 585 this fires on the 587th unscripted frame, then resets the timer and
        // skips the rest of the frame.
        if (!scripted && idleTimer++ > idleTimeout)
        {
            idleTimer = 0;
            ((DogCareScreen) canvas).keyPressed(21);
            return;
        }
        int pendingCount = 0;
        if (dialogLines == null || processActionsDuringDialog)
        {
            // A negative slot is empty. A slot is freed only when its handler reports done, so
            // unfinished actions are retried next frame. pendingCount counts slots seen before
            // handling.
            for (int slot = 3; slot >= 0; slot--)
            {
                short action;
                if ((action = pendingActions[slot]) >= 0)
                {
                    pendingCount++;
                    if (handlePendingAction(action))
                    {
                        pendingActions[slot] = -1;
                    }
                }
            }
        }
        skipRequested = false;
        // Pending actions still run on a skipped frame; only the rest of the update is dropped.
        if (skipFrame)
        {
            skipFrame = false;
            return;
        }
        if (dialogLines != null)
        {
            updateDialog();
        }
        // In a script only the script and its sprites update; key 0x100 asks to skip it and clears
        // all keys.
        if (scripted)
        {
            updateScript();
            MenuItem.updateAll(scriptedSprites);
            map.setView(cameraX - (viewWidth >> 1), cameraY - (viewHeight >> 1));
            if ((keyState & 0x100) != 0)
            {
                skipRequested = true;
                keyState = 0;
            }
            return;
        }
        if (dialogLines == null)
        {
            handleInput();
            if (companionMode)
            {
                updateCompanion(companionMode);
            }
            // Stats wear off over time while away from home
            if (decayTimer++ > decayInterval && decayPause <= 0)
            {
                decayTimer = 0;
                if (DogCareScreen.currentRoom != canvas.homeRoom)
                {
                    stats[0] = stats[0] + statDeltas[0] < 0 ? (short) 0 : (short) (stats[0] + statDeltas[0]);
                    stats[1] = stats[1] + statDeltas[1] < 0 ? (short) 0 : (short) (stats[1] + statDeltas[1]);
                    stats[3] = stats[3] + statDeltas[3] < 0 ? (short) 0 : (short) (stats[3] + statDeltas[3]);
                }
            }
            if (companionMode && !followingTarget)
            {
                walkTowards(companion, companionTargetX, companionTargetY, false);
            }
            else
            {
                walkTowards(hero, heroTargetX, heroTargetY, heroRunning || (hero.state & 1) != 0);
            }
            companion.update();
            hero.update();
            cursor.update();
            // In this state the characters and cursor move, but nothing is scrolled or picked.
            if (screenState == 11)
            {
                return;
            }
            if (effectSprite != null)
            {
                effectSprite.update();
            }
            indicator.update();
            updateSpritesNear(sceneSprites, cameraX, cameraY);
            updateSpritesNear(objects, cameraX, cameraY);
            int oldCursorX = cursor.x;
            int oldCursorY = cursor.y;
            // Up takes precedence over down and left over right. Only the vertical move is clamped
            // here; the horizontal one is checked against the view edges below.
            if ((keyState & 1) != 0)
            {
                cursor.y -= cursorSpeed;
                if (cursor.y < minY)
                {
                    cursor.y = minY;
                }
            }
            else if ((keyState & 2) != 0)
            {
                cursor.y += cursorSpeed;
                if (cursor.y > maxY - 1)
                {
                    cursor.y = maxY - 1;
                }
            }
            if ((keyState & 4) != 0)
            {
                cursor.x -= cursorSpeed;
            }
            else if ((keyState & 8) != 0)
            {
                cursor.x += cursorSpeed;
            }
            int offsetX = cursor.x - cameraX;
            int offsetY = cursor.y - cameraY;
            int halfWidth = viewWidth >> 1;
            int halfHeight = viewHeight >> 1;
            boolean moved = false;
            byte scrollLeft = 0;
            byte scrollRight = 0;
            int scrollUp = 0;
            int scrollDown = 0;
            // At the world edge the horizontal move is undone instead of scrolling; the camera
            // moves by cursorSpeed to keep pace with the cursor.
            if (offsetX - cursorLeft < -halfWidth)
            {
                if (cursor.x > minX)
                {
                    scrollLeft = cursorSpeed;
                    moved = true;
                }
                else
                {
                    cursor.x = oldCursorX;
                }
            }
            else if (offsetX + cursorRight > halfWidth)
            {
                if (cursor.x + cursorSpeed < maxX - cursorRight)
                {
                    scrollRight = cursorSpeed;
                    moved = true;
                }
                else
                {
                    cursor.x = oldCursorX;
                }
            }
            // Vertical edges use <= and >=, unlike the horizontal ones. At the world edge the
            // camera scrolls by the remaining distance and the cursor is snapped to the margin.
            if (offsetY - cursorTop <= -halfHeight)
            {
                if (cursor.y > minY)
                {
                    scrollUp = cursorSpeed;
                    moved = true;
                }
                else
                {
                    scrollUp = oldCursorY - minY;
                    cursor.y = minY + cursorTop;
                }
            }
            else if (offsetY + cursorBottom >= halfHeight)
            {
                if (cursor.y + cursorBottom < maxY - 1)
                {
                    scrollDown = cursorSpeed;
                    moved = true;
                }
                else
                {
                    scrollDown = maxY - 1 - oldCursorY;
                    cursor.y = maxY - 1 - cursorBottom;
                }
            }
            // The corners 8 px around the cursor are probed in the order top-left, top-right,
            // bottom-left, bottom-right, and the first nonzero flags win. Flags above 1 block,
            // while flag 1 still allows scrolling.
            int tileFlags;
            if ((tileFlags = map.getTileFlags(cursor.x - 8, cursor.y - 8)) == 0
                    && (tileFlags = map.getTileFlags(cursor.x + 8, cursor.y - 8)) == 0
                    && (tileFlags = map.getTileFlags(cursor.x - 8, cursor.y + 8)) == 0)
            {
                tileFlags = map.getTileFlags(cursor.x + 8, cursor.y + 8);
            }
            // Only an axis that scrolled is undone, and all scrolling is cancelled, so the camera
            // never moves onto a blocking tile.
            if (tileFlags > 1)
            {
                if (scrollLeft != 0 || scrollRight != 0)
                {
                    cursor.x = oldCursorX;
                }
                if (scrollUp != 0 || scrollDown != 0)
                {
                    cursor.y = oldCursorY;
                }
                scrollDown = 0;
                scrollUp = 0;
                scrollRight = 0;
                scrollLeft = 0;
                moved = false;
            }
            scrolling = moved;
            int focusX;
            int focusY;
            if (companionMode)
            {
                focusX = companion.x - cameraX;
                focusY = companion.y - cameraY;
            }
            else
            {
                focusX = hero.x - cameraX;
                focusY = hero.y - cameraY;
            }
            // The view keeps scrolling while the followed character lies outside the margin, even
            // if the cursor did not move the camera.
            if (focusX - cursorLeft < -halfWidth)
            {
                scrolling = true;
            }
            else if (focusX + cursorRight > halfWidth)
            {
                scrolling = true;
            }
            if (focusY - cursorTop < -halfHeight)
            {
                scrolling = true;
            }
            else if (focusY + cursorBottom > halfHeight)
            {
                scrolling = true;
            }
            int cursorAnimation = 0;
            int pickedEntry = -1;
            // Entry layout: room in bits 26-28, kind in bits 22-25, object index in the low 11 bits
            for (int entryIndex = objectEntries.length - 1; entryIndex >= 0; entryIndex--)
            {
                int entry;
                // Entries whose bits 11-21 are all zero are ignored. The loop runs downward and
                // overwrites pickedEntry, so the lowest index under the cursor wins.
                if (((entry = objectEntries[entryIndex]) >> 26 & 7) == DogCareScreen.currentRoom && (entry & 0x3ff800) != 0)
                {
                    MenuItem object = objects[entry & 0x7ff];
                    int highlight = entryIndex == highlightedIndex ? 1 : 0;
                    if (object.contains(cursor.x, cursor.y))
                    {
                        pickedEntry = entry;
                        highlight = 1;
                        cursorAnimation = (entry >> 22 & 0xf) <= 5 ? 4 : 2;
                    }
                    if (!object.isPlaying(highlight) && object.animation != 2 && !object.isPlaying(3))
                    {
                        object.setAnimation(highlight);
                    }
                }
            }
            boolean clickedHero = false;
            // The hero is clickable only in room 0 or the home room, with nothing else under the
            // cursor, and only if no pending action was seen this frame.
            if (cursorAnimation == 0 && (DogCareScreen.currentRoom == 0 || DogCareScreen.currentRoom == canvas.homeRoom)
                    && hero.contains(cursor.x, cursor.y) && pendingCount == 0)
            {
                cursorAnimation = 5;
                clickedHero = true;
            }
            boolean firePressed = (keyState & 0x10) != 0;
            // Fire acts only on a press edge: fireReleased is set again only on a frame without
            // fire. Without a picked object, the tile under the cursor must be free.
            if ((tileFlags == 0 || cursorAnimation != 0) && fireReleased && firePressed && hero.state != 9)
            {
                fireReleased = false;
                followingTarget = false;
                if (!clickedHero)
                {
                    boolean allowed = true;
                    boolean stat0Empty = stats[0] < 1;
                    boolean stat1Empty = stats[1] < 1;
                    boolean stat3Empty = stats[3] < 1;
                    // While any of stats 0, 1 or 3 is below 1, objects of kind above 5 are refused
                    // except kinds 15, 10 and 9. Kinds 0-5 are always allowed.
                    if ((stat0Empty || stat1Empty || stat3Empty) && cursorAnimation == 2)
                    {
                        int kind;
                        allowed = (kind = pickedEntry >> 22 & 0xf) == 15 || kind == 10 || kind == 9;
                    }
                    if (allowed)
                    {
                        heroRunning = false;
                        selectedEntry = pickedEntry;
                        boolean special = pickedEntry != -1 && (pickedEntry >> 22 & 0xf) == 15;
                        if (companionMode && !special)
                        {
                            int destX = cursor.x;
                            int destY = cursor.y;
                            if (tileFlags > 0)
                            {
                                // Step out of the blocked tile
                                int step = -4;
                                if (companion.y > destY || DogCareScreen.currentRoom == 0)
                                {
                                    step = 4;
                                }
                                destY += step;
                                for (; map.getTileFlags(destX, destY) > 0; destY += step)
                                {
                                }
                            }
                            activeSprite = companion;
                            moveActiveSprite(destX, destY, true, 5);
                            activeSprite = null;
                            nextNode = null;
                            companion.state = 2;
                        }
                        else
                        {
                            int destX = cursor.x;
                            int destY = cursor.y;
                            if (tileFlags > 0)
                            {
                                // Step out of the blocked tile
                                int step = -4;
                                if (companion.y > destY || DogCareScreen.currentRoom == 0)
                                {
                                    step = 4;
                                }
                                destY += step;
                                for (; map.getTileFlags(destX, destY) > 0; destY += step)
                                {
                                }
                            }
                            if (special)
                            {
                                targetSprite = objects[pickedEntry & 0x7ff];
                                destX = targetSprite.x;
                                destY = targetSprite.y + targetSprite.getHeight() / 2;
                                followingTarget = true;
                            }
                            currentNode = null;
                            // The previous movement delta is kept so that, if the first step
                            // (delta >> 6) lands on a tile with bit 0 set, the old heading is
                            // restored.
                            int savedDeltaX = this.moveDeltaX;
                            int savedDeltaY = this.moveDeltaY;
                            walkHeroTo(destX, destY, true, speedBoost > 0 ? 5 : 25);
                            int stepX = this.moveDeltaX >> 6;
                            int stepY = this.moveDeltaY >> 6;
                            int nextX = hero.x + stepX;
                            int nextY = hero.y + stepY;
                            if (((tileFlags = map.getTileFlags(nextX, nextY)) & 1) != 0)
                            {
                                setSpriteDelta(hero, savedDeltaX, savedDeltaY, speedBoost > 0 ? 5 : 25);
                            }
                            hero.state = 2;
                        }
                        lastTargetX = -1;
                        lastTargetY = -1;
                    }
                    else if (DogCareScreen.currentRoom != canvas.homeRoom)
                    {
                        showMessage(GameCanvas.messages[74]);
                    }
                }
                else
                {
                    cursor.nextAction = 11;
                }
                cursorAnimation = 1;
            }
            // Unlike the fire action, this runs on every frame fire is held.
            if (firePressed)
            {
                for (int index = 0; index < interactives.length; index++)
                {
                    MenuItem item;
                    if ((item = interactives[index]).contains(cursor.x, cursor.y) && item.animation != 1)
                    {
                        interactives[index].setAnimation(1);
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
                targetPicked = pickedEntry != -1;
            }
            // An animation 1 set by fire is not replaced until it finishes.
            if (!cursor.isPlaying(cursorAnimation) && !cursor.isPlaying(1))
            {
                cursor.setAnimation(cursorAnimation);
            }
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
            // The view is first kept inside minY..maxY, then inside the camera limits, and the
            // camera limit wins.
            if (scrollUp != 0)
            {
                cameraY -= scrollUp;
                if (cameraY < minY + halfHeight)
                {
                    cameraY = minY + halfHeight;
                }
                if (cameraY < cameraMinY)
                {
                    cameraY = cameraMinY;
                }
            }
            else if (scrollDown != 0)
            {
                cameraY += scrollDown;
                if (cameraY > maxY - halfHeight - 1)
                {
                    cameraY = maxY - halfHeight - 1;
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

    private final void updateRace()
    {
        if (racePhase == 2)
        {
            hero.update();
            if (activeSprite != null)
            {
                activeSprite.update();
            }
            MenuItem.updateAll(sceneSprites);
            MenuItem.updateAll(objects);
            if (activeSprite != null && raceType != 2)
            {
                int margin = 0;
                // Near the finish the rival's stopping line is pulled back by the hero's distance
                // to it. For rival type 4 ahead of the hero, the line is pushed one view width
                // past the finish instead.
                if (cameraX >= finishX - 10)
                {
                    margin = Math.abs(finishX - hero.x) + 10;
                }
                if (rivalType == 4 && activeSprite.x + 5 > hero.x)
                {
                    margin = -viewWidth;
                }
                if (activeSprite.x + 5 >= finishX - 10 - margin)
                {
                    if (activeSprite.state != 1)
                    {
                        int animation = rivalType == 4 ? 1 : 2;
                        activeSprite.state = 1;
                        activeSprite.setAnimation(animation);
                        activeSprite.update();
                        if (hero.x >= activeSprite.x + 5 || hero.animation == 2)
                        {
                            racePhase = 3;
                            return;
                        }
                    }
                }
                else
                {
                    rivalFrame++;
                    if (rivalFrame > rivalFrameLimit)
                    {
                        rivalFrame = 0;
                        if (activeSprite.state != 2)
                        {
                            int animation = rivalType == 4 ? 7 : 17;
                            activeSprite.state = 2;
                            activeSprite.setAnimation(animation);
                            activeSprite.update();
                            rivalFrameLimit = 5;
                        }
                    }
                    // Rival position is kept in 8.8 fixed point
                    rivalPosition += rivalType == 4 ? 2415 : 2505;
                    activeSprite.x = rivalPosition >> 8;
                    int obstacle = obstacles[rivalObstacleIndex];
                    // The rival reacts to an obstacle 70 px ahead of its front (x + 5), and only
                    // while running (state 2). Advancing rivalObstacleIndex makes each obstacle
                    // trigger once.
                    if ((obstacle & 0x3fff) - (activeSprite.x + 5) < 70)
                    {
                        int high = obstacle >> 20 & 1;
                        if (activeSprite.state == 2)
                        {
                            rivalFrame = 0;
                            rivalObstacleIndex++;
                            activeSprite.state = 16;
                            if (high == 1)
                            {
                                rivalFrameLimit = 9;
                                int animation = rivalType == 4 ? 8 : 22;
                                activeSprite.setAnimation(animation);
                            }
                            if (high == 0)
                            {
                                rivalFrameLimit = 10;
                                int animation = rivalType == 4 ? 7 : 37;
                                activeSprite.setAnimation(animation);
                            }
                            activeSprite.update();
                        }
                    }
                }
            }
            if (cameraX < finishX)
            {
                raceTicks++;
                runFrame++;
                if (runFrame > runFrameLimit)
                {
                    runFrame = 0;
                    // Race type 0 ends after the third hit: with finishX at 0, the cameraX <
                    // finishX check fails on the next frame, and the type 0 result needs fewer
                    // than 3 hits to win.
                    if (raceType == 0 && raceRecord[raceRecordOffset] > 2)
                    {
                        finishX = 0;
                    }
                    if (hero.animation != 17)
                    {
                        jumping = false;
                        hero.setAnimation(17);
                        hero.update();
                        runFrameLimit = 5;
                    }
                }
                if (hero.animation == 45)
                {
                    // runFrame is incremented before this lookup and wraps to 0 once it passes the
                    // limit of 10, so only indices 1 to 10 are used: a stumble covers 65 px over
                    // 10 frames instead of 100.
                    byte step = STUMBLE_STEPS[runFrame];
                    cameraX += step;
                    hero.x += step;
                }
                else if (!jumping)
                {
                    cameraX += 10;
                    hero.x += 10;
                }
                else
                {
                    // Every jump step is 10, the same as running, so a jump costs no distance; it
                    // only changes the animation the obstacle collision is tested against.
                    byte step = JUMP_STEPS[runFrame];
                    cameraX += step;
                    hero.x += step;
                }
                obstacleHint.x = hero.x + 50;
                obstacleHint.y = hero.y;
                obstacleHint.update();
                MenuItem obstacleSprite = null;
                int obstacleX = 0;
                int viewLimit = cameraX - (viewWidth >> 1) + viewWidth * 3 / 2;
                int heroFront = hero.x - 20;
                obstacleCursor = obstacleStart;
                boolean noObstacle = true;
                // Find the first obstacle ahead of the hero inside the view
                while (obstacleX < viewLimit && obstacleCursor < obstacleCount)
                {
                    int obstacle;
                    // Obstacle entries keep x in the low 14 bits, a high flag in bit 20 and the
                    // sprite index in bits 21-25. viewLimit works out to cameraX + viewWidth.
                    // Entries at or behind hero.x - 20 are skipped.
                    if ((obstacleX = (obstacle = obstacles[obstacleCursor]) & 0x3fff) >= viewLimit || obstacleX <= heroFront)
                    {
                        obstacleCursor++;
                        continue;
                    }
                    int high = obstacle >> 20 & 1;
                    noObstacle = false;
                    // Only the first obstacle ahead is handled. Its sprite is moved into place
                    // only within 120 px, and the hint is reanimated only when it turns visible,
                    // so it does not restart every frame.
                    if (obstacleX - heroFront < 120)
                    {
                        (obstacleSprite = obstacleSprites[obstacle >> 21 & 0x1f]).x = obstacleX;
                        if (!obstacleHint.visible)
                        {
                            obstacleHint.visible = true;
                            if (high == 1)
                            {
                                obstacleHint.setAnimation(0);
                            }
                            else
                            {
                                obstacleHint.setAnimation(1);
                            }
                            obstacleHint.update();
                        }
                    }
                    else
                    {
                        obstacleHint.visible = false;
                    }
                    break;
                }
                if (noObstacle)
                {
                    obstacleHint.visible = false;
                }
                if (obstacleSprite != null && obstacleSprite.intersects(hero) && hero.animation != 45)
                {
                    jumping = false;
                    runFrame = 0;
                    hero.setAnimation(45);
                    hero.update();
                    runFrameLimit = 10;
                    // The variant steps 0 to 10 to 11 with successive hits and then stays at 11;
                    // every hit is counted in raceRecord.
                    if (hero.variant == 0)
                    {
                        hero.variant = 10;
                    }
                    else if (hero.variant == 10)
                    {
                        hero.variant = 11;
                    }
                    raceRecord[raceRecordOffset]++;
                }
                if (hero.animation == 17)
                {
                    // Keys are compared for exact equality, so a combined key state neither jumps
                    // nor ducks. keyState is cleared every frame while running, so a press is
                    // acted on only once.
                    if (keyState == 1)
                    {
                        jumping = true;
                        runFrame = 0;
                        hero.setAnimation(22);
                        hero.update();
                        runFrameLimit = 9;
                    }
                    else if (keyState == 2)
                    {
                        runFrame = 0;
                        hero.setAnimation(37);
                        hero.update();
                        runFrameLimit = 10;
                    }
                    keyState = 0;
                }
                raceRecord[raceRecordOffset + 1] = (byte) obstacleCursor;
                if (hero.x - 15 > (obstacles[obstacleStart] & 0x3fff))
                {
                    // When obstacleStart is 0, this branch is reached only with hero.x past
                    // obstacle 0, so passed is 1. Example: baseScore 0, passed 4, raceRecord[0] 1,
                    // statDeltas[4] 5 gives 15. bestScore only ever grows.
                    int passed = obstacleStart > 0 ? obstacleStart + 1 : hero.x > (obstacles[0] & 0x3fff) ? 1 : 0;
                    byte points = statDeltas[4];
                    int score = baseScore + (passed - raceRecord[0]) * points;
                    bestScore = score > bestScore ? score : bestScore;
                }
                int halfWidth = viewWidth >> 1;
                int halfHeight = viewHeight >> 1;
                map.setView(cameraX - halfWidth, cameraY - halfHeight);
                return;
            }
            hero.setAnimation(2);
            hero.update();
            // Race types 1, 3 and 12 stay in phase 2 after the hero finishes until the rival has
            // stopped (state 1).
            if (raceType != 1 && raceType != 3 && raceType != 12)
            {
                racePhase = 3;
            }
            else if (activeSprite.state == 1)
            {
                racePhase = 3;
            }
            return;
        }
        if (racePhase == 3)
        {
            obstacleHint.visible = false;
            if (activeSprite != null)
            {
                int animation = rivalType == 4 ? 1 : 2;
                activeSprite.setAnimation(animation);
                activeSprite.update();
            }
            hero.setAnimation(2);
            hero.update();
            switch (raceType)
            {
                case 0:
                    raceWon = raceRecord[raceRecordOffset] < 3;
                    break;
                case 1:
                case 3:
                    if (activeSprite != null)
                    {
                        // Rival type 4 gives the hero a 25 px allowance. With no rival sprite,
                        // raceWon keeps its previous value, as it does for any unlisted race type.
                        int lead = rivalType == 4 ? 25 : 0;
                        if (hero.x + lead >= activeSprite.x + 5)
                        {
                            raceWon = true;
                            break;
                        }
                        raceWon = false;
                    }
                    break;
                case 2:
                    activeSprite.setAnimation(14);
                    activeSprite.update();
                    // The comparison is strict, so stopping exactly at finishX loses.
                    raceWon = cameraX > finishX;
                    break;
                default:
                    break;
            }
            byte delta0 = statDeltas[0];
            stats[0] = stats[0] + delta0 < 0 ? (short) 0 : (short) (stats[0] + delta0);
            byte delta1 = statDeltas[1];
            stats[1] = stats[1] + delta1 < 0 ? (short) 0 : (short) (stats[1] + delta1);
            byte delta2 = statDeltas[2];
            // A win adds a quarter of the delta (arithmetic shift) and a loss subtracts all of it.
            // Example: delta 8 gives +2 on a win and -8 on a loss, then the result is clamped to
            // 0..100.
            stats[2] += raceWon ? delta2 >> 2 : -delta2;
            stats[2] = stats[2] < 0 ? (short) 0 : stats[2] > 100 ? (short) 100 : stats[2];
            byte delta3 = statDeltas[3];
            stats[3] = stats[3] + delta3 < 0 ? (short) 0 : (short) (stats[3] + delta3);
            if (stats[4] < 101)
            {
                int deltaIndex = 5 + (raceWon ? 0 : 2);
                if (raceType == 3)
                {
                    deltaIndex = 9;
                }
                // The delta index is 5 on a win, 7 on a loss and 9 for race type 3, plus
                // difficulty / 2. Example: difficulty 2 with a win reads statDeltas[6]. Stat 4
                // stops changing once it is above 100.
                stats[4] += statDeltas[deltaIndex + (difficulty >> 1)];
                stats[4] = stats[4] < 0 ? (short) 0 : stats[4] > 100 ? (short) 100 : stats[4];
            }
            raceType = nextRaceType;
            showRaceResult();
            return;
        }
        if (racePhase == 5)
        {
            hero.update();
            if (activeSprite != null)
            {
                activeSprite.update();
            }
            // The second test requires 0x10, so the 0x100 key alone never leaves the race.
            if ((keyState & 0x10 | keyState & 0x100) != 0 && (keyState & 0x10) != 0)
            {
                leaveRace();
                return;
            }
        }
    }
}
