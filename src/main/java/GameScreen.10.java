public final class GameScreen {
    public static int flagBits;

    /**
     * The id is kept in the low 12 bits and the value from bit 12, e.g. id 5 value 2 gives 8197.
     * An existing id is overwritten in place; otherwise the entry is appended at cellCount.
     */
    private void setFlagEntry(int id, int value) {
        if (flagTable == null) {
            flagTable = new short[256 / 2];
        }
        int idx = -1;
        for (int i = 0; i < cellCount; ++i) {
            if ((flagTable[i] & 0xFFF) == id) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            flagTable[(cellCount++)] = (short)((id & 0xFFF) | value << 12);
        } else {
            flagTable[idx] = (short)((id & 0xFFF) | value << 12);
        }
    }

    /**
     * value picks the recorded field: 0 the visible flag, 1 x, 2 y, 3 animation plus
     * facing from bit 28 when set. param2 1 reads actorSprites, anything else reads actors. The
     * entry goes to the existing index, else trailTimer, else is appended at eventCounter.
     */
    private void updateSlot(int slot, int param2, int value) {
        int existing = findSlot(slot, param2, value);
        // packed entry: slot index, owner, list kind and value kind, then the value itself from bit 17
        int packed = (slot & 0xFF | GameCanvas.counter << 8 | param2 << 12) | value << 14;
        MenuItem actor = param2 == 1 ? this.actorSprites[slot] : this.actors[slot];
        switch(value) {
            case 0:
                if(actor.visible) {
                    packed |= 131072;
                }
                break;
            case 1:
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
        } else if(this.trailTimer >= 0) {
            slotTable[this.trailTimer] = packed;
        } else {
            slotTable[eventCounter++] = packed;
        }

    }


    public static final short startScript(int index, short param2, short param3) {
        if (index >= 0) {
            if (index == lastKeyB) {
                Sound.play(2);
            } else if (index == lastKeyC) {
                Sound.play(3);
            }

            // A script whose read position is above 0 is already running; it is left alone and -1
            // is returned.
            if (!hasScript(cellGrid[index])) {
                // This claims the highest-numbered free entry; with all four taken, the script
                // still starts but is not listed.
                for (int i = 3; i >= 0; --i) {
                    if (activeSlots[i] == -1) {
                        activeSlots[i] = (short)index;
                        break;
                    }
                }

                short[] script = cellGrid[index];
                short result = script[6];
                // Word 7 is the first command. Delay and repeat count restart at 0, so it runs on
                // the next runScript call.
                script[0] = 7;
                script[2] = 0;
                script[1] = 0;
                script[3] = param2;
                script[4] = param3;

                // Header word 6 is returned, with anything above 1 reported as 0.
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

        short[] script = cellGrid[index];

        if (script == null || script[0] <= 0) {
            return false;
        }
        // While a clear is requested every delay is zeroed, so the rest of the script runs in this
        // one call until opcode 61 ends clear mode.
        if (clearRequested) {
            script[1] = 0;
        }
        // script header: [0] read position, [1] delay, [2] repeat count, [5] repeat limit; commands start at 7
        while (--script[1] == -1) {
            if (forceSlots) {
                menuItems = null;
                forceSlots = false;
            }
            if (script[0] == script.length) {
                // A repeat limit of 0 or less never ends the script, so it loops from word 7
                // forever. A positive limit stops it after that many passes, e.g. limit 3 stops at
                // the end of the third pass.
                if (++script[2] >= script[5] && script[5] > 0) {
                    script[0] = 0;
                    // When one of the two key scripts finishes, both keys are cleared before
                    // setActive is told whether it was the B key.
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

            // Every command is an opcode word, then its delay word, then its own arguments. Each
            // case must read exactly its argument count, or the read position drifts into the
            // wrong words.
            short opcode = script[script[0]++];
            script[1] = script[script[0]++];
            MenuItem actor;
            switch(opcode) {
                case 0:
                    moveTargetX = script[script[0]++];
                    moveTargetY = script[script[0]++];
                    lives = script[script[0]++];
                    // A nonpositive duration becomes 5000. Unless cameraLock is nonzero, the
                    // camera then snaps straight to the target.
                    if(lives <= 0) {
                        lives = 5000;
                        if(cameraLock == 0) {
                            cameraX = moveTargetX;
                            cameraY = moveTargetY;
                            viewSprite.x = moveTargetX;
                            viewSprite.y = moveTargetY;
                            this.clampScroll();
                        }
                    }
                    break;

                case 1:
                    lives = script[script[0]++];
                    if (lives <= 0) {
                        lives = 5000;
                    }
                    break;
                case 6:
                    if (clearRequested) {
                        // This skips the three argument words the normal path reads, keeping the
                        // read position aligned.
                        script[0] += 3;
                        break;
                    }
                    short param2 = script[script[0]++];
                    // Only 0 and 1 change the pending menu clear; other values leave it as it was.
                    switch (script[script[0]++]) {
                        case 0:
                            forceSlots = false;
                            break;
                        case 1:
                            forceSlots = true;
                            break;
                    }

                    activeEffect = script[script[0]++];
                    // Text ids 91 and 92 leave text and decor untouched. Ids from 1000 up select
                    // decor frame id minus 1000 and clear the text, so 1004 shows frame 4.
                    if (param2 != 91 && param2 != 92) {
                        if (param2 >= 1000) {
                            decorSprites[activeEffect].setAnimation(param2 - 1000);
                            setText(null);
                        } else {
                            if (activeEffect >= 0) {
                                decorSprites[activeEffect].setAnimation(0);
                            }
                            setText(DogCareScreen.texts2[param2]);
                        }
                    }
                    break;
                case 8:
                    short arg1 = script[script[0]++];
                    short arg2 = script[script[0]++];
                    // Script tile values are stored 3 below the map's values, so a script 0 writes
                    // tile 3.
                    byte tile = (byte) (script[script[0]++] + 3);
                    tileMap.setTile(arg1, arg2, tile);
                    break;
                case 25:
                    short success = script[script[0]++];
                    int event = script[script[0]++];
                    // collisionTable holds pairs: a key word with the id in bits 0-11 and the
                    // event in bits 12-23, then a data word. Only the first match is removed; its
                    // key becomes -1 and its pair index is logged with the current counter, e.g.
                    // offset 6 logs index 3.
                    for (int off = 0, end = collisionTable.length; off < end; off += 2) {
                        int flag = collisionTable[off];
                        if ((flag & 0xFFF) == success && ((flag & 0xFFF000) >> 12) == event) {
                            collisionTable[off] = -1;
                            collisionTable[off + 1] = 0;
                            levelFlags[eventCount++] = (short) (GameCanvas.counter << 8 | off / 2 & 0xFF);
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
                    short param2b = script[script[0]++];
                    short param3 = script[script[0]++];
                    short param4 = script[script[0]++];
                    short param5 = script[script[0]++];
                    actor = this.findActor(param3, param2b);
                    if (actor != null) {
                        actor.x = param4;
                        actor.y = param5;
                        // Both coordinates are recorded before slot is reset to -1, so this actor
                        // is recorded again only after a fresh findActor lookup.
                        if (actor.slot >= 0) {
                            this.updateSlot(actor.slot, param2b - 2, 1);
                            this.updateSlot(actor.slot, param2b - 2, 2);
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
                        } else if (actor == this.cursorSprite) {
                            this.pathEndX = this.cursorSprite.x << 8;
                            this.pathEndY = (this.cursorSprite.y << 8);
                            this.stepX = 0;
                            this.stepY = 0;

                            this.markIdle(this.cursorSprite);
                            this.cursorSprite.drawMode = 1;
                            this.extraNode = null;

                        }
                    }
                    break;
                case 38:
                case 60:
                    short param2c = script[script[0]++];
                    short param3c = script[script[0]++];
                    short param2d = script[script[0]++];
                    short param2e = script[script[0]++];
                    actor = this.findActor(param3c, param2c);
                    if (actor != null) {
                        if (opcode == 38) {
                            actor.x = param2d;
                            actor.y = param2e;
                        } else {
                            actor.targetX = param2d;
                            actor.targetY = param2e;
                        }
                        // These opcodes drop the slot without calling updateSlot, so the change is
                        // never written to slotTable.
                        actor.slot = -1;
                    }
                    break;
                case 39:
                    int flag;
                    // Flags 0-31 set a bit of flagBits, 201-203 set unlockedDogs bits 1-3, and 300
                    // clears cellY and cellX. Other values do nothing.
                    if ((flag = script[script[0]++]) < 32) {
                        flagBits |= 1 << flag;
                    } else if (flag > 200 & flag < 204) {
                        canvas.unlockedDogs |= 1 << flag - 200;
                    } else if (flag == 300) {
                        cellY = -1;
                        cellX = -1;
                        delayC = -1000;
                    }
                    break;
                case 40:
                    short param2f = script[script[0]++];
                    flagBits &= ~(1 << param2f);
                    break;
                case 41:
                    int param2g = script[script[0]++];
                    short param6 = script[script[0]++];
                    short param7 = script[script[0]++];
                    // Codes 0-31 test one flag bit. Codes above 1000 test a mask, so 1005 is true
                    // if bit 0 or bit 2 is set. The codes listed below read other state, and any
                    // other code, including exactly 1000, counts as false.
                    if (param2g < 32 && param2g > -1) {
                        startScript((flagBits & 1 << param2g) != 0 ? param6 : param7, (short) 0, (short) 0);
                    } else if (param2g > 1000) {
                        param2g -= 1000;
                        startScript((flagBits & param2g) != 0 ? param6 : param7, (short) 0, (short) 0);
                    } else {
                        boolean condition = false;
                        switch (param2g) {
                            case 100:
                                condition = levelRunning;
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
                                condition = (unlockMask & 1 << param2g - 101) != 0;
                                break;
                            case 120:
                                condition = GameCanvas.counter == canvas.dogBreedIndex &&
                                        (stats[3] < 50 || stats[2] < 50 ||
                                                stats[0] < 50 || stats[1] < 50);
                                break;
                            case 121:
                                condition = GameScreen.stats[4] == 100;
                                // Raising stats[4] from 100 to 101 makes this true only the first
                                // time.
                                if (condition) {
                                    GameScreen.stats[4] = 101;
                                }
                                break;
                            case 400:
                                // This compares bits 22-25 of pendingAction against dogBreedIndex; -1
                                // means nothing is held.
                                condition = pendingAction != -1 && ((pendingAction >> 22) & 0xF) != canvas.dogBreedIndex;
                                break;
                        }
                        startScript(condition ? param6 : param7, (short) 0, (short) 0);
                    }
                    break;
                case 43:
                case 44:
                    short param2h = script[script[0]++];
                    MenuItem target = this.findActor(script[script[0]++], param2h);
                    if (target != null) {
                        target.visible = opcode == 43;
                        if (target.slot >= 0) {
                            this.updateSlot(target.slot, param2h - 2, 0);
                            target.slot = -1;
                        }
                    }
                    break;
                case 47:
                    short param2i = script[script[0]++];
                    short param12 = script[script[0]++];
                    short param13 = script[script[0]++];
                    hostCell = script[script[0]++];
                    // With flag 16 set, every start takes the boosted path. That path snapshots
                    // stats 0-4 into stats 5-9.
                    if(GameCanvas.hasFlag(16) > 0 && param2i < 100) {
                        param2i += 100;
                    }
                    if(param2i >= 100) {
                        param2i -= 100;
                        bonusCount = 55;


                        for(int i = 0; i < 5; ++i) {
                            stats[5 + i] = stats[i];
                        }
                    } else {
                        bonusCount = -1;
                    }

                    dirty = false;
                    if(!disabled) {
                        changeLevel(param2i, param12, param13);
                    }
                    // The loop ends here, so the command after this one runs on a later call.
                    return false;
                case 48:
                    cellX = script[script[0]++];
                    delayC = -1000;
                    this.selectCell();
                    break;
                case 49:
                    variant = script[script[0]++];
                    break;
                case 50:
                    short param2j = script[script[0]++];
                    scoreTable[param2j] = 469762048;
                    this.setFlagEntry(param2j, 2);
                    break;
                case 51:
                    clipLeft = script[script[0]++];
                    clipTop = script[script[0]++];
                    clipRight = script[script[0]++];
                    bottomBound = script[script[0]++];
                    // Negative left and top clamp to 0. A right or bottom edge that is negative or
                    // past the map becomes the map edge, so -1 means the far edge.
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
                    short param2k = script[script[0]++];
                    short param16 = script[script[0]++];
                    short param17 = script[script[0]++];
                    queueEvent(param2k, param16, param17, true);
                    // The entry is applied to the collision table now only when its counter
                    // argument matches the current counter.
                    if (param17 == GameCanvas.counter) {
                        setEventFlag(param2k, param16, true);
                    }
                    break;
                case 53:
                    short param2l = script[script[0]++];
                    short param18 = script[script[0]++];
                    short param19 = script[script[0]++];
                    queueEvent(param2l, param18, param19, false);
                    if (param19 == GameCanvas.counter) {
                        setEventFlag(param2l, param18, false);
                    }
                    break;
                case 54:
                    short param2o = script[script[0]++];
                    short param1a = script[script[0]++];
                    setCellHighlight(param2o, param1a != 0);
                    this.setFlagEntry(param2o, param1a != 0 ? 1 : 0);
                    break;
                case 55:
                    characterType = script[script[0]++];
                    break;
                case 56:
                    short menuItemsCount = script[script[0]++];
                    this.trailSprites = new MenuItem[menuItemsCount];

                    for(int i = 0; i < menuItemsCount; ++i) {
                        short spriteId = script[script[0]++];
                        this.trailSprites[i] = this.createSprite(spriteId, true, -1);
                    }

                    MenuItem.releaseAll();

                    // The camera is saved here and restored by opcode 57, which needs this opcode
                    // to have run first.
                    this.trailX = this.cameraX;
                    this.trailY = this.cameraY;
                    this.trailLength = 0;
                    this.trailActive = true;
                    break;
                case 57:

                    this.trailActive = false;

                    for(int i = this.trailSprites.length - 1; i >= 0; --i) {
                        MenuItem sprite = this.trailSprites[i];
                        // Both the sprite's count and its template in items drop by one. The sprite
                        // is released only once its own count reaches 0.
                        --sprite.refCount;
                        --MenuItem.items[sprite.id].refCount;
                        if(sprite.refCount == 0) {
                            MenuItem.release(sprite.id);
                        }
                    }

                    MenuItem.releaseAll();
                    this.trailSprites = null;
                    this.moveTargetX = this.cameraX = this.trailX;
                    this.moveTargetY = this.cameraY = this.trailY;
                    lives = GameScreen.frameDelay;
                    break;
                case 58:
                    // Entry n occupies words 2n and 2n+1 of both levelData and cameraPositions.
                    int levelDataIndex = script[script[0]++] * 2;
                    GameScreen.levelData[levelDataIndex] = script[script[0]++];
                    GameScreen.levelData[levelDataIndex + 1] = script[script[0]++];
                    GameScreen.cameraPositions[levelDataIndex] = script[script[0]++];
                    GameScreen.cameraPositions[levelDataIndex + 1] = script[script[0]++];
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
                    // This does something only in demo mode, where it ends the script by returning
                    // true.
                    if (GameCanvas.DEMO) {
                        MenuEntry entry;
                        (entry = new MenuEntry(1, 0)).id = 1200;
                        canvas.onItemSelected(entry, null);
                        heroVisible = true;
                        return true;
                    }
                    break;
            }
            // This is reapplied after each command because each command reloads its own delay.
            if (clearRequested) {
                script[1] = 0;
            }
        }

        return false;
    }


    /**
     * This sets or clears bit 20 of the data word of the first live pair whose key matches.
     * Removed pairs (-1) are skipped, and no match changes nothing.
     */
    private void setEventFlag(int eventId, int targetId, boolean value) {
        for (int off = 0, end = collisionTable.length; off < end; off = off + 2) {
            int currentFlow = collisionTable[off];
            if (currentFlow != -1 && ((currentFlow & 0xFFF) == eventId && ((currentFlow & 0xFFF000) >> 12) == targetId)) {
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
     * This packs the id (12 bits), target (12 bits) and counter (4 bits) into one word, with bit
     * 28 as the on/off flag. E.g. (5, 3, 2) gives 33566725, or 302002181 when on. Matching ignores
     * bit 28, so re-queuing rewrites the existing entry instead of adding one.
     */
    private void queueEvent(int param1, int param2, int param3, boolean param4) {
        if (eventData == null) {
            eventData = new int[128];
        }
        int eventIndex = -1;
        int freeIndex = -1;
        int data = param1 & 0xFFF | (param2 & 0xFFF) << 12 | (param3 & 15) << 24;
        // An entry of -1 is free. A match wins, then the last free entry seen before it; only
        // otherwise does the table grow at colCount.
        for (int i = 0; i < colCount; ++i) {
            if (eventData[i] == -1) {
                freeIndex = i;
            } else {
                if ((eventData[i] & 268435455) == (data & 268435455)) {
                    eventIndex = i;
                    break;
                }
            }
        }

        if (param4) {
            data |= 268435456;
        }

        if (eventIndex >= 0) {
            eventData[eventIndex] = data;
        } else if (freeIndex >= 0) {
            eventData[freeIndex] = data;
        } else {
            eventData[colCount++] = data;

        }
    }

    /**
     * Type 0 is the player, 5 a menu sprite by position, and 6 the cursor. Type 2 searches actors
     * by id and type 3 indexes actorSprites directly; both store the index in slot, which
     * updateSlot reads with type minus 2. Unknown types and unmatched ids give null.
     */
    private MenuItem findActor(int slotIndex, int slotType) {
        MenuItem tempMI = null;
        MenuItem[] itemList = null;

        switch (slotType) {
            case 0:
                return this.playerSprite;
            case 2:
                itemList = this.actors;
                break;
            case 3:
                tempMI = this.actorSprites[slotIndex];
                tempMI.slot = slotIndex;
                return tempMI;
            case 5:
                return this.trailSprites[slotIndex];
            case 6:
                return this.cursorSprite;
        }
        if (itemList != null) {
            for (int i = 0; i < itemList.length; ++i) {
                if (itemList[i].slotIndex == slotIndex) {
                    tempMI = itemList[i];
                    tempMI.slot = i;
                    return tempMI;
                }
            }
        }

        return tempMI;
    }

}
