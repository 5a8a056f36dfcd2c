import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// -----------------------------------------------------------------------------
// Main gameplay. Owns the player, cursor, level tile map, collision tables and
// the level script.
// -----------------------------------------------------------------------------
public final class GameScreen {

    public static int viewTop = 0;

    /**
     * Loads the level named by GameCanvas.counter from "/l" plus that number, then builds sprites,
     * actors, tables and the tile map. Any Throwable ends the load silently at that point, leaving
     * whatever was set so far.
     */
    public final void loadLevel() {
        try {
            this.canvas.addLoadProgress(20);
            Sound.stop();
            this.actors = null;
            this.actorSprites = null;
            DogCareScreen.lastCommand = -1;
            instance = this;
            ((GameCanvas) this.canvas).requestRepaint();
            // These arrays hold two shorts per level, x then y. They are allocated once so
            // positions survive level changes, and only the current item's camera position is
            // seeded.
            if (levelData == null) {
                levelData = new short[(this.canvas.itemCount * 2)];
                cameraPositions = new short[(this.canvas.itemCount * 2)];
                cameraPositions[(this.canvas.dogBreedIndex * 2)] = this.canvas.naChances;
                cameraPositions[((this.canvas.dogBreedIndex * 2) + 1)] = this.canvas.traChances;
            }
            if (cellGrid == null) {
                // The script table is static, so it is read only once.
                DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/scpt"));
                readFrameData(dataInputStream);
                dataInputStream.close();
            }
            this.autoScroll = true;
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/l").append(GameCanvas.counter).toString()));
            short startX = in.readShort();
            short startY = in.readShort();
            int slot = GameCanvas.counter * 2;
            // A stored x of 0 marks a level as never entered, so the file's start point is used.
            // This also happens when changeLevel passes a startX of 0, and then the file's y
            // replaces the given startY too.
            if (levelData[slot] == 0) {
                levelData[slot] = startX;
                levelData[slot + 1] = startY;
            }
            int playerId = this.canvas.dogWeight;
            // If no slot matches, levelIndex keeps its previous value; if several match, the last
            // one wins.
            for (int i = 0; i < 4; i++) {
                if (playerId == this.canvas.slotIds[i]) {
                    levelIndex = i;
                }
            }
            // animTable is kept across levels at 12 bytes, so animCount must not exceed 12.
            if (animTable == null) {
                animTable = new byte[12];
            }
            short animCount = in.readShort();
            for (int i = 0; i < animCount; i++) {
                animTable[i] = (byte) (in.readByte() & 255);
            }
            short sectionCount = in.readShort();
            for (int i = 0; i < collected.length; i++) {
                collected[i] = 0;
            }
            byte bgFlags = 0;
            int offset = 0;
            for (int i = 0; i < sectionCount; i++) {
                byte b;

                // Up to three consecutive length-prefixed lists are packed into collected[].
                switch (b = in.readByte()) {
                    // An unknown section type reads only its type byte, so any payload it carried
                    // would be read as the next section.
                    default:

                        break;
                    case 1:
                        short firstCount = in.readShort();
                        if (firstCount > 0) {
                            collected[0] = firstCount;
                            for (int n = 0; n < firstCount; n++) {
                                collected[n + 1] = in.readShort();
                            }
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        short secondCount = in.readShort();
                        // If section 1 was absent or had a count of 0 or less, collected[0] is
                        // still 0 and the second list starts at index 1.
                        int secondStart = collected[0] + 1;
                        collected[secondStart] = secondCount;
                        for (int n = secondStart; n < secondStart + secondCount; n++) {
                            collected[n + 1] = in.readShort();
                        }
                        break;
                    case 3:
                        short thirdCount = in.readShort();
                        // The three lists sit back to back, each as a count and then its items.
                        // With a first list of 2 and a second of 3, the second count sits at 3
                        // with items at 4 to 6, and the third count lands at 2 + 1 + 3 + 1 = 7.
                        // Section 3 relies on sections 1 and 2 being read first, and all three
                        // lists together must fit in 64 slots.
                        int thirdStart = collected[0] + 1 + collected[collected[0] + 1] + 1;
                        collected[thirdStart] = thirdCount;
                        for (int n = thirdStart; n < thirdStart + thirdCount; n++) {
                            collected[n + 1] = in.readShort();
                        }
                        break;
                    case 4:
                        bgFlags = in.readByte();
                        break;
                }
            }
            this.canvas.addLoadProgress(20);
            int scriptId = -1;
            // This byte selects the level mode, and each branch reads its own block in a fixed
            // order. The bare readShort calls skip an unused field and must stay so that the reads
            // after them line up.
            cameraLock = in.readByte();
            // Images 11 and 12 are cleared on every load, and only mode 10 loads them again below.
            GMIDlet.images[11] = null;
            GMIDlet.images[12] = null;
            if (cameraLock == 0) {
                state = -1;
                int bonusId = in.readByte() & 255;
                if (this.viewSprite == null) {
                    this.viewSprite = createSprite(bonusId, true, 0);
                }
                in.readShort();
                if (this.markerSprite == null) {
                    this.markerSprite = createSprite(DogCareScreen.gridHeight, true, -1);
                }
            } else if (cameraLock == 6) {
                state = 0;
                short bulletCount = in.readShort();
                int[] bulletIds = new int[bulletCount];
                this.pathSprites = new MenuItem[bulletCount];
                for (int i = 0; i < bulletCount; i++) {
                    bulletIds[i] = in.readByte() & 255;
                }
                mapSize = in.readByte() & 255;
                int alertId = in.readByte() & 255;
                // Variants 0 to 3 are level 0, 4 to 7 are level 1, and 8 and above are level 2.
                // variant is then reduced to its place within the tier, so 9 becomes level 2,
                // variant 1. difficulty keeps the raw value, and 12 overrides all three.
                int level = variant > 7 ? 2 : variant > 3 ? 1 : 0;
                difficulty = variant;
                variant -= level * 4;
                if (difficulty == 12) {
                    characterType = 4;
                    level = 0;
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
                for (int i = 0; i < bulletCount; i++) {
                    MenuItem bullet = createSprite(bulletIds[i], true, -1);
                    bullet.speed = 0;
                    this.pathSprites[i] = bullet;
                }
                this.bullets = createSprite(alertId, false, -1);
                // Every frame map up to this tier is read, and each one replaces the last, so
                // mapData ends with the current tier's map.
                for (int i = 0; i < level + 1; i++) {
                    short frameLength = in.readShort();
                    this.mapData = new byte[frameLength];
                    in.readFully(this.mapData);
                }
                // Skips the frame maps of the higher levels.
                for (int i = level + 1; i < 3; i++) {
                    short skipLength = in.readShort();
                    in.readFully(new byte[skipLength]);
                }
                in.readShort();
            } else if (cameraLock == 7) {
                state = 0;
                mapFlags = in.readByte();
                short nodeCount = in.readShort();
                // Slot 0 holds the node count, and the nodes follow from index 1.
                this.cellBuffer = new short[nodeCount + 1];
                for (int i = 1; i < this.cellBuffer.length; i++) {
                    this.cellBuffer[i] = in.readShort();
                }
                this.cellBuffer[0] = (short) (this.cellBuffer.length - 1);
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

            } else if (cameraLock == 8) {
                state = 0;
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                short enemyX = in.readShort();
                int effectId = in.readByte() & 255;
                int bgId = in.readByte() & 255;
                short bonusX = in.readShort();
                short bonusY = in.readShort();
                int ballId = in.readByte() & 255;
                scriptId = in.readByte();
                short nodeCount = in.readShort();
                // This array is allocated once with 64 slots. Slot 0 holds the node count, so at
                // most 63 nodes fit.
                if (this.pathNodes == null) {
                    this.pathNodes = new int[64];
                }
                this.pathNodes[0] = nodeCount;
                for (int i = 1; i < nodeCount + 1; i++) {
                    this.pathNodes[i] = in.readShort();
                }
                in.readShort();
                this.arrowSprite = createSprite(effectId, true, -1);
                this.markerSprite = createSprite(bgId, true, -1);
                this.bgSprite = createSprite(ballId, true, -1);
                this.enemySprite = createSprite(this.canvas.slotIds[characterType], true, -1);
                this.enemySprite.x = enemyX;
                // The bonus sprite is created and placed only for variant 3.
                if (variant == 3) {
                    this.viewSprite = createSprite(this.canvas.slotIds[4], true, -1);
                    this.viewSprite.x = bonusX;
                    this.viewSprite.y = bonusY;
                }
                this.autoScroll = false;
            } else if (cameraLock == 9) {
                state = 0;
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                int spriteId = in.readByte() & 255;
                int enemyId = in.readByte() & 255;
                scriptId = in.readByte();
                int distance = in.readByte() & 255;
                int step = in.readByte() & 255;
                // The byte distance is scaled by 1024/70, so 70 gives 1024 and 35 gives 512.
                // beatTimer is distance/step plus one, so 1024 with a step of 16 gives 65. A step
                // of 0 ends the load.
                this.distanceTraveled = (distance << 10) / 70;
                this.beatTimer = (this.distanceTraveled + step) / step;
                in.readShort();
                this.arrowSprite = createSprite(spriteId, true, -1);
                this.markerSprite = createSprite(spriteId, true, -1);
                this.enemySprite = createSprite(enemyId, true, -1);
                if (DogCareScreen.extraShorts != null) {
                    this.playerSprite = createSprite(DogCareScreen.extraShorts[levelIndex], true, -1);
                }
                this.autoScroll = false;
            }
            else if (cameraLock == 10) {
                state = 0;
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                int enemyId = in.readByte() & 255;
                scriptId = in.readByte() & 255;
                int distance = in.readByte() & 255;
                this.distanceTraveled = (distance << 10) / 70;
                in.readShort();
                if (DogCareScreen.extraShorts != null) {
                    this.playerSprite = createSprite(DogCareScreen.extraShorts[levelIndex], true, -1);
                }

                this.enemySprite = createSprite(enemyId, true, -1, false);
                this.autoScroll = false;
            }
            else if (cameraLock == 11) {
                state = 0;
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                int effectId = in.readByte() & 255;
                scriptId = in.readByte() & 255;
                this.gateParams = DogCareScreen.readByteArray(in);
                in.readShort();
                this.enemySprite = createSprite(this.canvas.dogReward, true, -1);
                this.arrowSprite = createSprite(effectId, true, -1);
                this.autoScroll = false;
            }
            else if (cameraLock == 12) {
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
                scriptId = in.readByte() & 255;
                in.readShort();
                this.enemySprite = createSprite(this.canvas.slotIds[characterType], true, 0);
                this.autoScroll = false;
            }
            else if (cameraLock == 13) {
                state = 0;
                // Both values start at 999.
                this.targetHits = this.itemCount = 999;
                this.cameraX = in.readShort();
                this.cameraY = in.readShort();
                int alertId = in.readByte() & 255;
                int bonusId = in.readByte() & 255;
                scriptId = in.readByte() & 255;
                timer = in.readByte() & 255;
                this.bullets = createSprite(alertId, false, -1);

                this.viewSprite = createSprite(bonusId, true, -1);
                this.enemySprite = createSprite(this.canvas.slotIds[characterType], true, 0);

                this.autoScroll = false;
            }
            // slotTable survives level changes, and eventCounter is reset only when the table is
            // first made.
            if (slotTable == null) {
                slotTable = new int[256];
                eventCounter = 0;
            }
            Vector vector = new Vector();
            short actorCount = in.readShort();
            this.actors = new MenuItem[actorCount];
            int kept = 0;
            // Kind 0 belongs to both sides, and any other kind must equal the selected side plus
            // one. A kind of 100 or more is first reduced by 100 and marks the actor for
            // hazardSprites, so 102 is side 2 and listed.
            int side = DogCareScreen.selectedDogIndex + 1;
            for (int i = 0; i < this.actors.length; i++) {
                MenuItem actor = new MenuItem();
                actor.load(in);
                actor.placed = true;
                actor.x = actor.originX;
                actor.y = actor.originY;
                boolean isNew = false;
                if (actor.kind >= 100) {
                    actor.kind -= 100;
                    isNew = true;
                }
                if (actor.kind == 0 || actor.kind == side) {
                    // slotIndex keeps the position in the file, while applySlot below gets the
                    // position after trimming. The two differ once any earlier actor has been
                    // filtered out.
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
                    if (isNew) {
                        vector.addElement(actor);
                    }
                    kept++;
                }
            }
            // Filtered actors leave null gaps, and trimming closes them while keeping order.
            if (actorCount != kept) {
                this.actors = trimActors(this.actors, kept);
            }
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
                boolean isNew2 = false;
                if (sprite.kind >= 100) {
                    sprite.kind -= 100;
                    isNew2 = true;
                }
                // Unlike actors, sprites keep their file positions. Filtered ones all share the
                // single far-off item, and applySlot is called on it once for each such index.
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
                    if (isNew2) {
                        vector.addElement(sprite);
                    }
                }
            }
            // hazardSprites holds the marked actors first, then the marked sprites, each in file
            // order.
            this.hazardSprites = new MenuItem[vector.size()];
            for (int i = 0; i < this.hazardSprites.length; i++) {
                this.hazardSprites[i] = (MenuItem) vector.elementAt(i);
            }
            for (int i = 0; i < this.actorSprites.length; i++) {
                applySlot(this.actorSprites[i], i, 1);
            }
            // These are made once from currentSequence and kept across levels.
            if (this.decorSprites == null) {
                this.decorSprites = new MenuItem[this.canvas.currentSequence.length];
                for (int i = 0; i < this.decorSprites.length; i++) {
                    this.decorSprites[i] = createSprite(this.canvas.currentSequence[i], true, -1);
                    this.decorSprites[i].speed = 0;
                }
            }
            // Only modes 0, 6 and 7 leave scriptId at -1 and read the collision table and node
            // list here. Modes 10 to 13 always skip this block, and modes 8 and 9 skip it unless
            // their signed byte is negative. When it is skipped, collisionTable and entries keep
            // the previous level's arrays.
            if (scriptId < 0) {
                scriptId = in.readByte();
                short entryCount = in.readShort();
                this.collisionTable = new int[entryCount * 2];
                for (int i = 0; i < entryCount; i++) {
                    this.collisionTable[i * 2] = in.readInt();
                    // The second int packs 16 bits of low and 8 bits of high. For example, low
                    // 0x1234 with high 0x05 gives 0x051234, and its owner bits give 1. Entries of
                    // another side become -1 and 0 but keep their place, so indexes into the table
                    // stay valid.
                    int low = in.readShort() & 65535;
                    int high = in.readByte() & 255;
                    this.collisionTable[(i * 2) + 1] = low | (high << 16);
                    // Bits 12-14 name the owning side; 7 means shared.
                    int owner = (low >> 12) & 7;
                    if (owner != DogCareScreen.selectedDogIndex && owner != 7) {
                        this.collisionTable[i * 2] = -1;
                        this.collisionTable[(i * 2) + 1] = 0;
                    }
                }
                // levelFlags survives level changes, and eventCount is reset only when the array
                // is first made.
                if (levelFlags == null) {
                    levelFlags = new short[256];
                    eventCount = 0;
                }
                for (int i = 0; i < eventCount; i++) {
                    short flag = levelFlags[i];
                    // Bits 8 to 11 hold the level and bits 0 to 7 the entry, so flag 0x0305 clears
                    // slots 10 and 11 of level 3's table. Only levels 0 to 15 and entries 0 to 255
                    // can be named.
                    if (((flag & 3840) >> 8) == GameCanvas.counter) {
                        int index = (flag & 255) * 2;
                        this.collisionTable[index++] = -1;
                        this.collisionTable[index] = 0;
                    }
                }
                for (int i = 0; i < colCount; i++) {
                    int event = eventData[i];
                    // Bits 24 to 27 hold the level, bits 0 to 11 and 12 to 23 hold the two
                    // arguments, and bit 28 holds the flag. This runs after side filtering and the
                    // cleared flags have been applied.
                    if (((event >> 24) & 15) == GameCanvas.counter) {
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
            if (this.playerSprite == null) {
                this.playerSprite = createSprite(playerId, true, 0);
                this.playerSprite.delay = 0;
            }
            if (this.cursorSprite == null && cameraLock == 0) {
                this.cursorSprite = createSprite(this.canvas.dogTimeLimit, true, 0);
            }
            if (this.bgSprite == null && cameraLock == 0) {
                this.bgSprite = createSprite(activeItem, true, -1);
                this.bgSprite.x = 0;
                this.bgSprite.y = 0;
                this.bgSprite.speed = 0;
            }
            if (this.heldSprite == null) {
                this.heldSprite = createSprite(DogCareScreen.gridWidth, true, 2);
            }
            this.canvas.addLoadProgress(20);
            if (targetSprite == null) {
                targetSprite = createSprite(DogCareScreen.shopItemsPerPage, true, -1);
            }
            MenuItem.releaseAll();
            if (cameraLock == 10) {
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
            // Camera start positions are kept in 8.8 fixed point, so x 100 becomes 25600.
            this.camStartX = (this.playerSprite.x = levelData[GameCanvas.counter * 2]);
            this.camStartY = (this.playerSprite.y = levelData[(GameCanvas.counter * 2) + 1]);
            this.camStartX <<= 8;
            this.camStartY <<= 8;
            if (cameraLock == 0) {
                this.pathEndX = (this.cursorSprite.x = cameraPositions[GameCanvas.counter * 2]);
                this.pathEndY = (this.cursorSprite.y = cameraPositions[(GameCanvas.counter * 2) + 1]);
                this.pathEndX <<= 8;
                this.pathEndY <<= 8;
            }
            this.canvas.addLoadProgress(20);
            // The map resource is chosen by scriptId, which comes from the mode block or the
            // collision section.
            DataInputStream tileIn = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/b").append(scriptId).toString()));
            this.tileMap = new TileMap(screenWidth, screenHeight);
            this.tileMap.load(tileIn);
            tileIn.close();
            int layers = 1;
            // Mode 6 sets up three layers; every other mode uses one.
            if (cameraLock == 6) {
                layers = 3;
            }
            this.tileMap.prepareBuffer(screenWidth, screenHeight);
            this.tileMap.setBounds(0, 0, layers, 1);
            this.canvas.addLoadProgress(20);
            DogCareScreen.isLoading = false;
            // The background sheet is reloaded only when the map format changes; changeLevel sets
            // lastBgId to -1 to force a reload.
            if (this.tileMap.format != lastBgId) {
                lastBgId = this.tileMap.format;
                GMIDlet.images[4] = null;
                GMIDlet.imageFlags[4] = 0;
                DataInputStream bgIn = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bg").append(lastBgId).toString()));
                GMIDlet.loadImageInto(bgIn, GMIDlet.images, GMIDlet.imageFlags, 4, bgFlags, false);
                bgIn.close();
            }
            TileMap.tileSheet = GMIDlet.images[4];
            // This is the number of columns in the tile sheet: a 128-pixel sheet with 16-pixel
            // tiles gives 8. images[4] must be loaded by this point.
            TileMap.sheetCols = TileMap.tileSheet.getWidth() / TileMap.tileSize;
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
        // n must equal the number of non-null entries. More would overflow dst, and fewer would
        // leave nulls at the end.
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

    private void readFrameData(DataInputStream dis) throws IOException {
        GameScreen.cellGrid = new short[dis.readShort()][];
        for (int i = 0; i < GameScreen.cellGrid.length; i++) {
            // The row length is stored in bytes, so 20 bytes give 10 shorts and an array of 15
            // with data at 5 to 14.
            short[] grid = new short[(dis.readShort() / 2) + 5];
            for (int j = 5; j < grid.length; j++) {
                grid[j] = dis.readShort();
            }
            GameScreen.cellGrid[i] = grid;
        }
    }


    // Tears down the current level and loads the named one, carrying the player
    // in at the given position.

    public final void changeLevel(short level, short startX, short startY) {
        DogCareScreen.isLoading = true;
        DogCareScreen.resetLoadProgress();
        // paused stays set through teardown and reload and is cleared only after the view is
        // placed.
        this.paused = true;
        this.heroVisible = true;
        if (DogCareScreen.isLoading)
            ((GameCanvas) this.canvas).requestRepaint();
        this.aimX = 0;
        this.aimY = 0;
        markIdle(this.playerSprite);
        if (cameraLock == 0) {
            this.stepX = 0;
            this.stepY = 0;
            markIdle(this.cursorSprite);
        }
        // Remembers the level being left before GameCanvas.counter changes.
        this.currentCell = (short) GameCanvas.counter;
        // Only mode 0 saves player and cursor positions for the level being left. The cursor
        // position is read back from cameraPositions when that level loads again.
        if (cameraLock == 0) {
            GameScreen.levelData[this.currentCell * 2] = (short) this.playerSprite.x;
            GameScreen.levelData[(this.currentCell * 2) + 1] = (short) this.playerSprite.y;
            GameScreen.cameraPositions[this.currentCell * 2] = (short) this.cursorSprite.x;
            GameScreen.cameraPositions[(this.currentCell * 2) + 1] = (short) this.cursorSprite.y;
        }
        // These writes index by the level being entered.
        GameScreen.levelData[level * 2] = startX;
        GameScreen.levelData[(level * 2) + 1] = startY;
        GameCanvas.counter = level;
        freeAllSprites();
        MenuItem.releaseAll();
        lastBgId = -1;
        TileMap.tileSheet = null;
        GMIDlet.images[4] = null;
        loadLevel();
        // Overrides the 0 that loadLevel sets.
        frameCounter = -1;
        // The camera is clamped to its bounds, and the view is then placed so the camera sits at
        // its center. With a 240-pixel width, the view starts 120 to the left of cameraX.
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
}
