public final class MenuScreen extends GameState
{
    /** Redraw `mover` clipped to each active object it overlaps; returns true if any overlapped. */
    static boolean checkCollisions(Entity mover)
    {
        mover.updateBounds();
        boolean any = false;
        overlapCount = 0;
        // Unused slots are left at -1, so readers can tell them apart from index 0.
        for (int i = 0; i < overlapIndices.length; i++)
        {
            overlapIndices[i] = -1;
        }
        overlapCount = 0;
        for (int i = 0; i < activeCount; i++)
        {
            Entity b = activeObjects[i];
            if (b == mover)
            {
                continue;
            }
            if (b instanceof Unit)
            {
                Unit sb = (Unit) b;
                // A Unit with no cacheBuffer is skipped entirely.
                if (sb.cacheBuffer == null)
                {
                    continue;
                }
            }
            if (mover.kind2 == 8)
            {
                // The cast assumes every mover with kind2 8 is a Unit; any other class would
                // throw here.
                Unit sm = (Unit) mover;
                if (sm.cellStates == 1 && b.kind2 == 2)
                {
                    continue;
                }
            }
            b.updateBounds();
            // The edge tests are inclusive, so objects that only touch count as overlapping and
            // get a zero-width or zero-height clip.
            boolean overlapping = (b.bounds[0] <= mover.bounds[2])
                && b.bounds[2] >= mover.bounds[0]
                && (b.bounds[3] >= mover.bounds[1])
                && b.bounds[1] <= mover.bounds[3];
            if (!overlapping)
            {
                continue;
            }
            // Intersection is the larger of the left/top edges and the smaller of the right/bottom
            // edges. For example, mover x 10..30 and object x 20..50 give a clip from x 20, width
            // 10.
            if (b.bounds[0] < mover.bounds[0])
            {
                intersection[0] = mover.bounds[0];
            }
            else
            {
                intersection[0] = b.bounds[0];
            }
            if (b.bounds[2] < mover.bounds[2])
            {
                intersection[2] = b.bounds[2];
            }
            else
            {
                intersection[2] = mover.bounds[2];
            }
            if (b.bounds[1] < mover.bounds[1])
            {
                intersection[1] = mover.bounds[1];
            }
            else
            {
                intersection[1] = b.bounds[1];
            }
            if (b.bounds[3] < mover.bounds[3])
            {
                intersection[3] = b.bounds[3];
            }
            else
            {
                intersection[3] = mover.bounds[3];
            }
            int x0 = intersection[0];
            int y0 = intersection[1];
            int x1 = intersection[2];
            int y1 = intersection[3];
            // Only kind2 13 objects hit by a kind2 2 mover are recorded. Further matches are
            // dropped once overlapIndices is full.
            if (b.kind2 == 13 && mover.kind2 == 2 && overlapCount < overlapIndices.length)
            {
                overlapIndices[overlapCount] = (short) i;
                overlapCount++;
            }
            Display2.setClip(Display2.graphics, x0, y0, x1 - x0, y1 - y0);
            // A kind 1 Unit draws nothing here but still counts as an overlap for the return
            // value.
            if (mover instanceof Unit && (((Unit) mover).kind == 2 || ((Unit) mover).kind == 3 || ((Unit) mover).kind == 1)
                && mover.kind2 != 1)
            {
                // moved is held false while the mover redraws into the clip and set true again
                // afterwards.
                mover.moved = false;
                if (((Unit) mover).kind != 1)
                {
                    // Sizes up to 4 use frame 0 of the sprite; larger sizes use frame 1.
                    if (((Unit) mover).size <= 4)
                    {
                        mover.drawSprite(sprites[3][47], 0, mover.posX, mover.posY);
                    }
                    else
                    {
                        mover.drawSprite(sprites[3][47], 1, mover.posX, mover.posY);
                    }
                }
            }
            else
            {
                mover.moved = false;
                mover.render();
            }
            mover.moved = true;
            // The clip is restored to the full 128x160 screen after each partial redraw.
            Display2.setClip(Display2.graphics, 0, 0, 128, 160);
            any = true;
        }
        if (any)
        {
            return true;
        }
        return false;
    }

    /** Apply a signed amount to counter `axis`, choosing the handler by its sign. */
    private static void scrollAxis(int axis, int delta)
    {
        switch (axis)
        {
            case 0:
                // A delta of zero takes the second branch, calling scrollVertical(0) on axis 0 and
                // deductCash(0) on axis 1.
                if (delta > 0)
                {
                    addWinnings(delta);
                }
                else
                {
                    scrollVertical(-delta);
                }
                return;
            case 1:
                if (delta > 0)
                {
                    scrollHorizontal(delta);
                }
                else
                {
                    deductCash(-delta);
                }
                return;
            // Axes other than 0 and 1 are ignored.
            default:
                return;
        }
    }

    /** Set the input-locked flag. */
    public static void setActive(boolean active)
    {
        // changed is true only on a transition from unlocked to locked.
        boolean changed = !inputLocked && active;
        inputLocked = active;
        if (changed)
        {
            int currentMode = mode;
        }
    }

    /** Release the sprite at `(row, col)` and GC. */
    public static void releaseSlot(int row, int col)
    {
        if (sprites[row][col] != null)
        {
            sprites[row][col].dispose();
            sprites[row][col] = null;
        }
        // GC runs even when the slot was already empty.
        System.gc();
    }

    /** Load map flags + cell screen data for the current area. */
    private static void loadMap()
    {
        // The animation state is reset before the three map resources are loaded into it.
        Animation.resetMap();
        dataBuffer1 = Display2.openImage(0);
        cellBuffer = Display2.openImage(1);
        dataBuffer3 = Display2.openImage(2);
        Animation.loadMap(cellBuffer, dataBuffer1, dataBuffer3, sprites[2][0]);
        mapPixelW = Animation.frames[0][5];
        mapPixelH = Animation.frames[0][6];
        mapCols = Animation.frames[0][2];
        mapRows = Animation.frames[0][3];
        // The flag grid is sized mapCols by mapCols. For example, 20 columns give frameIndex 280.
        gridHeight = frameCount = mapCols;
        flagGrid = new int[frameCount][gridHeight];
        frameIndex = frameCount * 14;
        frameDelay = 28;
		new StringBuffer().append("Load MAP width:").append(mapPixelW).append(",height:").append(mapPixelH).toString();
}

    /** Run loading step `step` for the current level index. */
    public static void handleStep(int step)
    {
        if (levelIndex == 1)
        {
            // A step past the end of sceneCodes reads as code 0, which matches no case and does
            // nothing.
            byte code = step >= sceneCodes.length ? (byte) 0 : sceneCodes[step];
            switch (code)
            {
                case 7:
                    if (gameMode != 4)
                    {
                        reloadAllImages();
                    }
                    if (gameMode != 2)
                    {
                        saveHeader();
                    }
                    if (tileData == null)
                    {
                        tileData = new short[1600];
                    }
                    // Entries 0 to 54 of category 1 are queued only if they are neither present
                    // nor already queued. processPendingEvents then handles the queue.
                    for (int i = 0; i < 55; i++)
                    {
                        if (!hasEntry(1, i) && !containsEntry((byte) 1, (short) i))
                        {
                            addEntry((byte) 1, i);
                        }
                    }
                    processPendingEvents();
                    if (!isCurrentChannel(5))
                    {
                        selectChannel(5);
                    }
                    break;
                case 9:
                    loadTimeState();
                    System.gc();
                    // First-run setup runs once. dirty3 is persisted by saveResetState and read
                    // back from the ResetState record at level 0, step 0.
                    if (!dirty3)
                    {
                        initNewGame();
                        saveHeader();
                        dirty3 = true;
                        saveResetState();
                    }
                    break;
                case 10:
                    Display2.loadPath("/2");
                    break;
                case 11:
                {
					new StringBuffer().append(statusText).append("LOADING SOUNDS").toString();
					verifyResources(0, 37);
                    if (isCurrentChannel(5) || gameMode != 1)
                    {
                    }
                    else if (gameMode != 1)
                    {
                    }
                    else if (gameMode == 2)
                    {
                        break;
                    }
                }
                break;
                case 12:
                    loadTables();
                    break;
                case 13:
                    break;
                case 14:
                    if (gameMode == 2)
                    {
                        loadLevelData();
                    }
                    if (!isConnected())
                    {
                        initNewGame();
                        addActiveUnit(0);
                    }
                    lastEvent = ((int[][]) gameData[0])[playerState.values[7] - 1][0];
                    break;
                case 15:
                    if (isConnected())
                    {
                        loadStoreItems();
                        loadBuildingList();
                    }
                    break;
                case 16:
                    break;
                case 17:
                    loadScreenImage(2, 0);
                    break;
                case 18:
                    Display2.loadPath("/9");
                    loadMap();
                    Display2.reset();
                    System.gc();
                    break;
                case 21:
                    if (tileData == null)
                    {
                        tileData = new short[1600];
                    }
                    for (int i = 0; i < 32; i++)
                    {
                        if (!hasEntry(3, i) && !containsEntry((byte) 3, (short) i))
                        {
                            addEntry((byte) 3, i);
                        }
                    }
                    processPendingEvents();
                    System.gc();
                    break;
                case 29:
                    for (int i = 32; i < 65; i++)
                    {
                        if (!hasEntry(3, i) && !containsEntry((byte) 3, (short) i))
                        {
                            addEntry((byte) 3, i);
                        }
                    }
                    processPendingEvents();
                    System.gc();
                    // tileData is released after the last category 3 batch; steps 7 and 21
                    // allocate it again if needed.
                    tileData = null;
                    break;
                case 34:
                    Entity.allocateSlots();
                    Display2.loadPath("/8");
                    if (!isConnected())
                    {
                        loadTerrainFromResource();
                    }
                    else
                    {
                        TreeNode sd = playerState;
                        byte[] data = Display2.openImage(0);
                        int p = 0;
                        int level = frameCount;
                        int bound = gridHeight;
                        while (p < data.length)
                        {
                            int type = data[p] & 0xFF;
                            p++;
                            // Each record starts with a 7-byte header: 1 type byte, 2 skipped
                            // bytes, then the x and y shorts. The payload length depends on the
                            // type, and p must land exactly on the next header.
                            p += 2;
                            short px = Display2.readShort(data, p);
                            p += 2;
                            short py = Display2.readShort(data, p);
                            p += 2;
                            switch (type)
                            {
                                case 11:
                                {
                                    byte first = data[p];
                                    p++;
                                    byte second = data[p];
                                    p++;
                                    byte subtype = data[p];
                                    p++;
                                    Entity.createUnit((byte) 8, subtype, px, py, first, second).onAction((byte) 4);
								}
								break;
                                case 13:
                                {
                                    byte first = data[p];
                                    p++;
                                    byte second = data[p];
                                    p++;
                                    byte subtype = data[p];
                                    p++;
                                    Entity.createUnit((byte) 1, subtype, px, py, first, second).onAction((byte) 4);
								}
								break;
                                case 14:
                                    p++;
                                    p++;
                                    scrollX[0] = px;
                                    scrollY[0] = py;
                                    camX = scrollX[0];
                                    camY = scrollY[0];
                                    Animation.setCamera(camX, camY);
                                    break;
                                case 16:
                                {
                                    // The stored byte is signed and one less than the amount, so 0
                                    // gives 1 and bytes of 0x80 and above give amounts from -127
                                    // to 0.
                                    int amount = data[p] + 1;
                                    int screenX = Entity.toScreenX(px + 14, py);
                                    int screenY = Entity.toScreenY(px + 14, py);
                                    p++;
                                    byte variant = data[p];
                                    p++;
                                    if (variant == 1)
                                    {
                                        if (data[p] == 1)
                                        {
                                            Entity.placeEffect(screenX, screenY, 1, 252, amount);
                                        }
                                        else
                                        {
                                            Entity.placeEffect(screenX, screenY, 1, 254, amount);
                                        }
                                    }
                                    else
                                    {
                                        Entity.placeEffect(screenX, screenY, 6, 253, amount);
                                    }
                                    p++;
                                }
                                break;
                                case 21:
                                    p++;
                                    p++;
                                    p++;
                                    break;
                                case 23:
                                {
                                    byte first = data[p];
                                    p++;
                                    byte second = data[p];
                                    p++;
                                    Entity.createUnit((byte) 16, (byte) 1, px, py, first, second).onAction((byte) 4);
								}
								break;
								// Any other type is read as having no payload, so every stored
								// type needs a case here with its exact byte count.
								default:
                                    break;
                            }
                        }
                        // Once every record is placed, each structure entry with type code 3 gets
                        // focus.
                        for (int i = 0; i < structureTree.childCount; i++)
                        {
                            switch (structureTree.children[i].type)
                            {
                                case 3:
                                {
                                    Entity.focusOn(structureTree.children[i]);
                                    break;
                                }
                            }
                        }
                    }
                    Display2.reset();
                    break;
                case 35:
                    loadSavedTerrain();
                    Entity.initCaches();
                    System.gc();
                    break;
                case 36:
                    break;
                case 37:
                    Entity.checkExits();
					break;
				default:
                    break;
            }
            return;
        }
        if (levelIndex == 0)
        {
            switch (step)
            {
                case 0:
                {
                    byte[] dat1;
                    if ((dat1 = Display2.loadRecord("ResetState")) != null)
                    {
                        dirty3 = dat1[0] == 1;
                    }
                    loadScreenImage(1, 0);
                    loadScreenImage(1, 1);
                    loadScreenImage(1, 17);
                    loadScreenImage(1, 19);
                    break;
                }
                case 2:
                {
                    byte[] save = Display2.loadRecord("RMSHeader");
                    // A header record of at least 7 bytes counts as an existing save; otherwise a
                    // fresh one is written.
                    if (save != null && (save == null || save.length >= 7))
                    {
                        initialSlot = initialSlots[0];
                        bossActive = true;
                        dirty2 = true;
                    }
                    else
                    {
                        cheatEnabled = true;
                        initialSlot = initialSlots[0];
                        saveGame();
                    }
                    break;
                }
                case 3:
                    Display2.loadPath("/3");
                    loadScreenImage(0, 0);
                    Display2.reset();
                    break;
                case 4:
                {
                    Display2.loadPath("/3");
                    short[] data = (short[]) Display2.readObject(1);
                    sprites[0][0].loadFrames(data);
                    Display2.reset();
					break;
                }
                case 5:
                    loadSound(initialSlot, 0);
                    loadSound(initialSlot, 1);
                    loadSound(initialSlot, 2);
                    loadSound(initialSlot, 6);
                    loadSound(initialSlot, 7);
                    break;
				case 6:
                    Display2.loadPath("/0");
                    Animation.clearAll();
                    // Matching is by substring, so any platform name containing one of these
                    // strings gets the lower quality.
                    if (platformName.indexOf("E63") >= 0 || platformName.indexOf("E5") >= 0)
                    {
                        Animation.setQuality(70);
                    }
                    else if (platformName.indexOf("LG-T310") >= 0)
                    {
                        Animation.setQuality(80);
                    }
                    else
                    {
                        Animation.setQuality(100);
                    }
                    verifyResources(29, 29);
                    // Resource 5 is verified only when animation flag 5 is clear.
                    if (!Animation.isLoaded(5))
                    {
                        verifyResources(5, 5);
                        break;
                    }
                    break;
				default:
                    break;
            }
            return;
        }
        if (levelIndex == 6)
        {
            switch (step)
            {
                case 0:
                    if (!isCurrentChannel(5))
                    {
                        if (bossActive)
                        {
                            selectChannel(5);
                            loaded = false;
                        }
                    }
                    reloadAllImages();
                    entryKinds = null;
                    entryLabels = null;
                    entryFlags = null;
                    entryExtra = null;
                    entryStyles = null;
                    entryCosts = null;
                    entryTags = new byte[3];
                    entryTexts = new String[3];
                    if (Entity.cycle == 1)
                    {
                        Entity.resetMove();
                    }
					else if (Entity.cycle == 2)
                    {
                        Entity.cancelPlacement();
                    }
                    Entity.clearSelection();
                    Entity.clearEntityList();
                    // Each board row holds up to five units, and every one that is present gets
                    // focus.
                    for (int i = 0; i < Entity.grid.length; i++)
                    {
                        if (Entity.grid[i][0] != null)
                        {
                            Entity.focusOn(Entity.grid[i][0]);
                        }
                        if (Entity.grid[i][1] != null)
                        {
                            Entity.focusOn(Entity.grid[i][1]);
                        }
                        if (Entity.grid[i][2] != null)
                        {
                            Entity.focusOn(Entity.grid[i][2]);
                        }
                        if (Entity.grid[i][3] != null)
                        {
                            Entity.focusOn(Entity.grid[i][3]);
                        }
                        if (Entity.grid[i][4] != null)
                        {
                            Entity.focusOn(Entity.grid[i][4]);
                        }
                    }
                    clearBgCache();
                    Entity.spawned = null;
                    Entity.units = null;
                    ticks = 0;
                    busy = false;
                    hitCounter = 0;
                    pendingCount = 0;
                    lastEvent = ((int[][]) gameData[0])[0][0];
                    break;
				case 1:
                    loadScreenImage(2, 0);
                    Display2.reset();
                    Display2.loadPath("/9");
                    loadMap();
                    Display2.reset();
                    break;
                case 3:
                    loadTimeState();
                    loadScreenImage(3, 61);
                    break;
                case 4:
                    initNewGame();
                    loadLevelData();
                    addActiveUnit(0);
                    break;
                case 5:
                    break;
                case 6:
                    Display2.loadPath("/8");
                    Entity.allocateSlots();
                    loadTerrainFromResource();
                    Display2.reset();
                    break;
                case 7:
                    loadSavedTerrain();
                    Entity.initCaches();
                    break;
                case 8:
                    // The old arrays are released before the new ones are allocated.
                    Entity.tileFlags = null;
                    Entity.savedPositions = null;
                    Entity.tileFlags = new byte[Entity.tileHeight * Entity.tileWidth];
                    Entity.savedPositions = new short[Entity.action * Entity.tileWidth];
                    finishGame();
                    dirty3 = true;
                    saveResetState();
				// Step 8 falls through to default, which does nothing.
				default:
                    break;
			}
        }
    }

    /** Set/clear the low flag bit on a lattice cell. */
    static void setCellFlag(int row, int col, boolean on)
    {
        if (on)
        {
            layerFlags[row][col] |= 1;
        }
        else
        {
            // -2 masks off bit 0 only, e.g. 5 becomes 4.
            layerFlags[row][col] &= -2;
        }
    }

    /** Return field 6 of entry `index` in layer 8. */
    private static int getCellLevel(int index)
    {
        return layerData[8][index][6];
    }

    /** Write `value` into field 6 at `(row, col)`. */
    static void setCellStat(int row, int col, int value)
    {
        setShortAt(row, col, 6, value);
    }

    /** Overwrite a fixed HUD stat. */
    static void setFixedStat(int value)
    {
        // Always targets field 5 of cell (51, 3).
        setShortAt(51, 3, 5, value);
    }

    /** Return true if the cell has a non-zero payload. */
    private static boolean isCellActive(int row, int col)
    {
        // Only field 10 is tested.
        if (layerData[row][col][10] != 0)
        {
            return true;
        }
        return false;
    }

    /** Restore one layer value from the default-grid image. */
    private static void resetCell(int row, int col, int layer)
    {
        layerData[row][col][layer] = defaultScreenData[row][col][layer];
    }

    /** Return field 0 at `(row, col)`. */
    private static int getCellType(int row, int col)
    {
        return layerData[row][col][0];
    }

    /** Set the cursor animation for `mode` and move the cursor to `(x, y)`. */
    private static void configureCamera(int mode, int x, int y)
    {
        // Modes 0 to 3 map to animations 0, 4, 7 and 4, with mode 3 also showing frame 2. Any
        // other value is passed through unchanged as the animation index.
        switch (mode)
        {
            case 0:
                mode = 0;
                break;
            case 1:
                mode = 4;
                break;
            case 2:
                mode = 7;
                break;
            case 3:
                mode = 4;
                cursorSprite.setFrameIndex(2);
                int scene = currentScene;
                break;
            default:
                break;
        }
        cursorSprite.setAnimation(mode, -1);
        Animation sprite;
        (sprite = cursorSprite).x = x;
        sprite.y = y;
    }

    /** Show or hide the overlay and clear the current target. */
    private static void resetState(boolean visible)
    {
        targetVisible = visible;
        targetEntity = null;
        targetSet = false;
        Unit.selectionCount = 0;
    }

    /** Advance stat 7 by one, carry the remainder over and mark the units unlocked at the new value. */
    public static void advanceStep()
    {
        // Nothing advances while channel 8 is current or in mode 11.
        if (isCurrentChannel(8))
        {
            return;
        }
        if (mode == 11)
        {
            return;
        }
        // Stat 7 is 1-based; a value of 0 would index row -1.
        lastEvent = ((int[][]) gameData[0])[playerState.values[7] - 1][0];
        // A 32-bit value is split across two shorts, high half in stat 12 and low half in stat 13.
        // The low half is masked so its sign does not spread, e.g. high 1 and low 0x8000 give
        // 98304.
        int dt = ((playerState.values[12] << 16) | (playerState.values[13] & 0xFFFF)) - lastEvent;
        // The remainder past the current level's threshold is carried into both the 12/13 and the
        // 10/11 pairs.
        playerState.values[12] = (short) (dt >> 16);
        playerState.values[13] = (short) dt;
        playerState.values[10] = (short) (dt >> 16);
        playerState.values[11] = (short) dt;
        playerState.values[7]++;
        // The threshold is reloaded for the new level, so gameData[0] must have a row for it.
        lastEvent = ((int[][]) gameData[0])[playerState.values[7] - 1][0];
        pendingStep = 1;
        int count = 0;
        applyActive(16, true, false);
        for (int i = 0; i < matchedIndices.length; i++)
        {
            matchedIndices[i] = -1;
        }
        int matchCount = 0;
        // Only slots 0 to 5 are checked, so matchedIndices needs room for six entries.
        for (int slot = 0; slot < 6; slot++)
        {
            int arg = getTable(2)[slot][43];
            if (playerState.values[7] == arg)
            {
                matchedIndices[matchCount++] = (byte) slot;
                loadScreenImage(1, unitStats[slot][9]);
            }
        }
        if (matchCount > 0 && isConnected())
        {
            needsRefresh = true;
        }
        incrementHits();
    }

    /** Advance the distance readout by `amount` units. */
    public static void advanceDistance(int amount)
    {
		// Values at 99 and above leave everything unchanged.
		if (playerState.values[7] < 99)
		{
            // The previous 10/11 value is kept in 12/13 before the amount is added.
            playerState.values[12] = playerState.values[10];
            playerState.values[13] = playerState.values[11];
            int dt = ((playerState.values[10] << 16) | (playerState.values[11] & 0xFFFF)) + amount;
            playerState.values[10] = (short) (dt >> 16);
            playerState.values[11] = (short) dt;
            setTimer(lastEvent);
            if (phase != 1)
            {
                selectChannel(16);
            }
            incrementHits();
            setFlag(8);
        }
    }

    /** Add `delta` to the value in stats 5/6, clamped between 0 and the table limit. */
    public static void clampScroll(int delta)
    {
        // Same split as the other pairs: high half in stat 5, low half masked from stat 6.
        int pos = ((playerState.values[5] << 16) | (playerState.values[6] & 0xFFFF)) + delta;
        currentChannel = 15;
        pendingAction = 12;
        actionTimer = 300;
        // The value is clamped to 0 first and then to the table limit. runState receives the
        // clamped value before it is stored.
        if (pos < 0)
        {
            pos = 0;
        }
        int v = getTable(20)[3][24];
        if (pos > v)
        {
            pos = v;
        }
        runState(pos);
        playerState.values[5] = (short) (pos >> 16);
        playerState.values[6] = (short) pos;
        incrementHits();
    }

    /** Add `delta` to the value in stats 3/4. */
    public static void scrollHorizontal(int delta)
    {
        // No clamp is applied, so a large delta wraps around in 32-bit arithmetic.
        int current = (playerState.values[3] << 16) | (playerState.values[4] & 0xFFFF);
        int pos = current + delta;
        playerState.values[3] = (short) (pos >> 16);
        playerState.values[4] = (short) pos;
        incrementHits();
        setFlag(8);
    }

    /** Subtract `delta` from the value in stats 1/2. */
    public static void scrollVertical(int delta)
    {
        if (Entity.selected != null)
        {
            // Channel 10 is selected unless the held unit has kind2 2 or 8 while lastMode is 2.
            boolean ok = Entity.selected.kind2 == 2 || Entity.selected.kind2 == 8;
            if (Entity.cycle == 2)
            {
            }
            else
            {
                ok = false;
            }
            if (!ok)
            {
                selectChannel(10);
            }
		}
        // No floor is applied, so the value can go below zero.
        int pos = ((playerState.values[1] << 16) | (playerState.values[2] & 0xFFFF)) - delta;
        playerState.values[1] = (short) (pos >> 16);
        playerState.values[2] = (short) pos;
        triggerEvents(17, delta, -1, -1);
        incrementHits();
        setFlag(8);
    }

    /** Load the store item table from the STOREITEM record, or a single default entry. */
    private static void loadStoreItems()
    {
        byte[] record = Display2.loadRecord("STOREITEM");
        int off = 0;
        if (record != null)
        {
            off++;
            // The record is a count byte followed by 4 bytes per item. The count is a signed byte,
            // so it holds at most 127 items.
            byte count = record[0];
            Entity.frameData2 = new byte[count];
            Entity.buffer = new byte[count];
            Entity.buffer2 = new byte[count];
            Entity.itemSlots = new byte[count];
            for (int i = 0; i < count; i++)
            {
                Entity.frameData2[i] = record[off++];
                Entity.buffer[i] = record[off++];
                Entity.buffer2[i] = record[off++];
                Entity.itemSlots[i] = record[off++];
            }
        }
        else
        {
            // Without a record, a single default item is used: 100, 100, 0, 0.
            Entity.frameData2 = new byte[1];
            Entity.frameData2[0] = 100;
            Entity.buffer = new byte[1];
            Entity.buffer[0] = 100;
            Entity.buffer2 = new byte[1];
            Entity.buffer2[0] = 0;
            Entity.itemSlots = new byte[1];
            Entity.itemSlots[0] = 0;
        }
    }

    /** Start a round: update flags 22 and 47 and restart the animation unless on channel 29. */
    static void onRoundStart()
    {
        reloadFlag = true;
        busy = false;
        applyActive(22, false, false);
        applyActive(47, true, false);
        if (isReady())
        {
            // The animation restarts only when ready and not on channel 29.
            boolean onChannel29 = false;
            if (currentChannel == 29)
            {
                onChannel29 = true;
            }
            if (onChannel29)
            {
            }
            else
            {
                Animation.restart();
            }
        }
    }

    /** Apply the state change of each active slot, stopping at a slot whose task bit 1 is set. */
    static void clearMarkedFlags()
    {
        for (int i = 0; i < slotCount2; i++)
        {
            int code;
            int slot = i;
            // hasPending is reset on every pass, so only the last slot processed decides its final
            // value.
            hasPending = true;
            if (activeFlags[slot])
            {
                code = encodingTable[slot];
                if (code == 15)
                {
					hasPending = false;
				}
				setStateFlag(code, 2, 0);
			}
			// The slot whose previous flag and task bit 1 are both set is still processed before
			// the loop stops.
			if (prevActiveFlags[i] && (taskFlags[i] & 2) != 0)
			{
				break;
			}
		}
	}

    /** Set or clear bit 1 of task flag `index`. */
	static void setFlagBit(int index, boolean on)
	{
		if (on)
		{
            taskFlags[index] |= 2;
        }
		else
        {
			// -3 masks off bit 1 only, e.g. 7 becomes 5.
			taskFlags[index] &= -3;
		}
	}

    /** Set or clear bit 1 of the flags of cell `col` in layer `row`. */
	static void setFlagBit(int row, int col, boolean on)
	{
		if (on)
		{
            layerFlags[row][col] |= 2;
        }
		else
        {
			layerFlags[row][col] &= -3;
		}
	}
}
