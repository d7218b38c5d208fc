import java.util.Date;

import javax.microedition.lcdui.Graphics;

/**
 * Only static methods, all working on fields inherited from GameState; the screen handlers take a
 * phase number and do nothing for unknown phases.
 */
public final class MenuScreen extends GameState {

    private static void buildShopPanel() {
        // Tier starts at 0, 2 or 4, and the two rows use tier and tier + 1, so the rows show tiers
        // 0-1, 2-3 or 4-5. Every table indexed by tier below needs room for tier 5.
        int tier;
        if (tierCount > 3) {
            tier = 4;
        } else if (tierCount > 1) {
            tier = 2;
        } else {
            tier = 0;
        }
        // Rows 20 to 33 are the template for the first item row and are copied to rows 34 to 47
        // below, so the layer needs 48 rows.
        resizeSlots(49, 48);
        int[] bounds;
        fillBoundsAt(bounds = new int[4], 49, 20);
        int span = bounds[2] - bounds[0];
        if (initialSlot == 17 && layerData[49][27][7] == 0) {
            setShortAt(49, 27, 7, 2);
        }
        // Runs exactly once, with pass equal to 1.
        for (int pass = 1; pass < 2; pass++) {
            for (int slot = 0; slot < 14; slot++) {
                int rowY = slot + 34;
                copyRow(49, slot + 20, rowY);
                short stat = layerData[49][slot + 20][2];
                short[][][] layer = layerData;
                // Each copied row's field 2 is the source value shifted by span + 2; a span of 60
                // moves the copy 62 further on.
                setShortAt(49, rowY, 2, stat + 1 * (span + 2));
            }
        }
        int currencyId = currencyIndex(currentCurrency);
        setEscapedLabel(49, 19, textFromCode(labelKeys[currencyId]).toUpperCase());
        int[] valuesForCurrency = (int[]) itemValues[currencyId];
        int[] slotIds = GameState.slotIds;
        int cursor = 0;
        // + binds tighter than &, so this reads slotIds[(currencyId + 1) & 1]: currency 0 reads
        // slotIds[1] and currency 1 reads slotIds[0].
        int rowSlot = slotIds[currencyId + 1 & 1];
        // Fill the two item rows of the shop panel
        for (int rowIdx = 0; rowIdx < 2; rowIdx++) {
            // baseRow is 20 for the first row and 34 for the second, matching the copied block.
            int baseRow = 20 + rowIdx * 14;
            setVisible(49, baseRow + 13, false);
            setShortAt(49, baseRow + 7, 3, layerData[49][baseRow + 7][3]);
            setAltFrame(49, baseRow + 9, false);
            setAltFrame(49, baseRow + 8, false);
            setShortAt(49, baseRow + 10, 3, layerData[49][baseRow + 10][3]);
            setAltFrame(49, baseRow + 3, false);
            setAltFrame(49, baseRow + 11, false);
            setEscapedLabel(49, baseRow + 2, textFromCode(labelCodes[currencyId][tier]));
            // Two values per tier: tier 3 reads entries 6 and 7, so tier 5 needs the array to hold
            // at least 12.
            setShortAt(49, baseRow + 1, 5, valuesForCurrency[tier << 1]);
            setCellStat(49, baseRow + 1, valuesForCurrency[(tier << 1) + 1]);
            // Low and high costs sit in adjacent columns per currency: currency 0 uses columns 0
            // and 1, currency 1 uses columns 2 and 3.
            int lowCost = getItemCostLow(tier, currencyId);
            setEscapedLabel(49, baseRow + 7, new StringBuffer().append("").append(formatLong((long) lowCost)).toString());
            int highCost = getItemCostHigh(tier, currencyId);
            setEscapedLabel(49, baseRow + 10, new StringBuffer().append("").append(formatLong((long) highCost)).toString());
            setCellStat(49, baseRow + 5, rowSlot);
            setVisible(49, baseRow + 5, true);
            tier++;
        }
        setEnabled(49, 13, false);
        setVisible(49, 15, false);
        setAltFrame(49, 16, false);
    }

    private static int currencyIndex(String name) {
        // Compared by reference, so 0 comes back only for the very same string object as the
        // "Coin" literal; any other string, even an equal one built at run time, gives 1.
        if (name == "Coin") {
            return 0;
        }
        return 1;
    }

    static void setCurrency(String currency) {
        advanceCounter();
        String s2 = currency;
        // Only an exact, case-sensitive "Cash" gives 0. A null currency throws here, after
        // advanceCounter has already run.
        coinPending = currency.equals("Cash") ? 0 : 1;
        currentCurrency = s2;
        applyActive(15, true, false);
    }

    private static int getItemCostHigh(int tier, int currencyId) {
        return getTableValue(9, tier, 0 + (currencyId << 1) + 1);
    }

    private static int getItemCostLow(int tier, int currencyId) {
        return getTableValue(9, tier, 0 + (currencyId << 1));
    }

    /**
     * -1 means no focused slot; a second call after the reset does nothing.
     */
    public static void clearPendingSelection() {
        if (focusedSlot != -1) {
            setNextState(focusedSlot);
            autoAttack = false;
            focusedSlot = -1;
        }
    }

    /**
     * Linear scan that returns true on the first match and false for an empty array.
     */
    private static boolean containsEntry(byte typeIndex, short value) {
        short[] ss = unitSprites[typeIndex];
        for (int idx = 0; idx < ss.length; idx++) {
            if (ss[idx] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Record layout: one count byte, then four bytes per row from pendingRows, loadBuffer, buffer
     * and pendingExtras at the same index. Three rows give 1 + 3 * 4 = 13 bytes. Nothing is
     * written while pendingRows is null, and write failures are dropped.
     */
    static void saveStoreItems() {
        String recordName = "STOREITEM";
        Object unused = null;
        if (Entity.frameData2 != null) {
            int count;
            int size = (count = Entity.frameData2.length) << 2;
            int pos = 0;
            size++;
            byte[] data;
            byte[] dataOut = data = new byte[size];
            pos++;
            // Only the low 8 bits of the count are stored, so a count above 127 reads back
            // negative as a signed byte. The other three arrays must be at least count long.
            dataOut[0] = (byte) count;
            for (int idx = 0; idx < count; idx++) {
                data[pos++] = Entity.frameData2[idx];
                data[pos++] = Entity.buffer[idx];
                data[pos++] = Entity.buffer2[idx];
                data[pos++] = Entity.itemSlots[idx];
            }
            try {
                Display2.saveRecord(recordName, data);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public static void initNewGame() {
        (playerState = new TreeNode()).type = 0;
        playerState.values = new short[21];
        playerState.values[0] = (short) (TreeNode.findMaxValue(playerState, 0) + 1);
        playerState.values[1] = 0;
        playerState.values[2] = 3000;
        playerState.values[3] = 0;
        playerState.values[4] = 100;
        hitCount = 0;
        playerState.values[5] = 0;
        playerState.values[6] = 0;
        playerState.values[10] = 0;
        playerState.values[11] = 0;
        playerState.values[7] = 1;
        // Whole seconds cast to short, so values past 32767 seconds wrap.
        playerState.values[15] = (short) ((int) (accumulatedTimeMs / 1000));
        playerState.values[14] = 0;
        playerState.values[18] = 0;
        playerState.values[19] = 0;
        Date date = new Date();
        playerState.values[17] = (short) dayOfWeek(date);
        playerState.childCount = 0;
        incrementHits();
        structureTree = new TreeNode();
        playerState.type = 3;
        structureTree.values = new short[1];
        structureTree.values[0] = (short) (TreeNode.findMaxValue(structureTree, 3) + 1);
        structureTree.childCount = 0;
        (questTree = new TreeNode()).type = 5;
        questTree.values = new short[846];
        questTree.childCount = 0;
        saveQuest();
        inputMode = 1;
        selectedUnit = null;
        currentScene = 0;
        sceneStep = 0;
        Entity.phase2 = 1;
        prepared = 0;
        Entity.setPhase((byte) 3);
        needsRestore = false;
        Entity.lastKind = -1;
        // Wipe every saved record for a fresh start
        try {
            // All deletes share one try, so an exception from one skips every delete after it; the
            // exception is otherwise ignored.
            Display2.deleteRecord("CHARACTER");
            Display2.deleteRecord("CONSUMABLE");
            Display2.deleteRecord("CURRENTLEVEL");
            Display2.deleteRecord("KEYATTRACTION");
            Display2.deleteRecord("STOREITEM");
            Display2.deleteRecord("CASTLELEVEL");
            Display2.deleteRecord("EXISTEDCHAR");
            Display2.deleteRecord("EXISTEDBUILDING");
            Display2.deleteRecord("CHEATTIMER");
        } catch (Exception e) {
        }
        Unit.startLevel = 1;
        Unit.startCount = 1;
        Unit.startStage = 1;
        lastAction = -1;
        // With pendingRows cleared, saveStoreItems writes nothing until it is filled again.
        if (Entity.frameData2 != null) {
            Entity.frameData2 = null;
        }
        if (Entity.buffer != null) {
            Entity.buffer = null;
        }
        if (pinnedIds != null) {
            pinnedIds = null;
        }
        if (extraData != null) {
            extraData = null;
        }
        for (int i = 0; i < 7; i++) {
            saveData[i] = -1;
        }
    }

    /**
     * Returns at once while any listed panel or a dialog is up, when not connected, or when status
     * 136 or 137 is 1. force cannot bypass these returns; it only overrides the menuOpen,
     * transitioning and panel 7 checks further down.
     */
    static void checkAutoSave(boolean force) {
        if (isActive(22) || reloadLevelImages() || isActive(16) || isActive(6) || isActive(8) || isActive(17) || isActive(0) || isActive(34) || isActive(45)) {
            return;
        }
        if (!isConnected() || statusOf(137) == 1) {
            return;
        }
        if (statusOf(136) == 1) {
            return;
        }
        // Does nothing in mode 5 unless panel 47 is active, and nothing in mode 11.
        if (mode != 5 || isActive(47)) {
            if (mode == 11) {
                return;
            }
            // Resources are freed and the flag set before the busy check, so this happens even
            // when no panel switch follows.
            Animation.freeResources();
            System.gc();
            setFlag(63);
            cameraDelay = -1;
            if (((!isConnected() || menuOpen || transitioning || isActive(7)) ? false : true) || force) {
                // busy is set below and never cleared in this method, so later calls skip the
                // panel switch until it is reset elsewhere.
                if (!busy) {
                    if (isActive(42)) {
                        applyActive(42, false, false);
                    }
                    if (isActive(17)) {
                        removeEntry();
                        applyActive(17, false, false);
                    }
                    if (isActive(0)) {
                        removeEntry();
                        applyActive(0, false, false);
                    }
                    Animation.reloadResources();
                    busy = true;
                    int currentMode = mode;
                    processPendingEvents();
                    applyActive(47, false, false);
                    applyActive(37, false, false);
                    applyActive(39, false, false);
                    applyActive(40, false, false);
                    applyActive(22, true, false);
                }
            }
        }
    }

    /**
     * The choice in curEvent[0][0] picks a panel whose id is also stored in curEvent[0][5]. Choice
     * 5 and choices above 9 open nothing, yet eventPhase is still reset and clearPlaneEntities
     * still runs.
     */
    static void applyStartupChoice() {
        int choice = curEvent[0][0];
        int[][] events = curEvent;
        int[][] events1 = curEvent;
        eventPhase = 0;
        switch (choice) {
            case 0:
                curEvent[0][5] = 5;
                applyActive(5, true, true);
                break;
            case 1:
                curEvent[0][5] = 8;
                applyActive(8, true, true);
                break;
            case 2:
                curEvent[0][5] = 3;
                applyActive(3, true, true);
                break;
            case 3:
                curEvent[0][5] = 1;
                applyActive(1, true, true);
                setVisible(10, 4, false);
                break;
            case 4:
                curEvent[0][5] = 1;
                applyActive(1, true, true);
                setEnabled(10, 2, false);
                setVisible(10, 4, false);
                break;
            case 6:
                curEvent[0][5] = 18;
                applyActive(18, true, true);
                break;
            case 7:
                curEvent[0][5] = 4;
                applyActive(4, true, true);
                break;
            case 8:
                curEvent[0][5] = 2;
                applyActive(2, true, true);
                break;
            // Same panel as choices 3 and 4; they differ only in whether cell 2 is enabled and
            // cell 4 shown on layer 10.
            case 9:
                curEvent[0][5] = 1;
                applyActive(1, true, true);
                setEnabled(10, 2, false);
                setVisible(10, 4, true);
                break;
        }
        Entity.clearPlaneEntities();
    }

    /**
     * True when no active slot has the value 8 bit set in its task flags; also true when
     * slotCount2 is 0.
     */
    static boolean hasNoBlockingItem() {
        boolean result = true;
        for (int idx = 0; idx < slotCount2; idx++) {
            if (activeFlags[idx] && (taskFlags[idx] & 8) != 0) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first slot whose encoding matches, or -1 when none does.
     */
    static int indexOfSlot(int id) {
        for (int slot = 0; slot < slotCount2; slot++) {
            if (encodingTable[slot] == id) {
                return slot;
            }
        }
        return -1;
    }

    private static void buildOptionsPanel() {
        setEnabled(34, 7, false);
        setLabelFromKey(34, 3, 7);
        menuState = 1;
        entryKinds = null;
        entryLabels = null;
        entryCosts = null;
        String musicLabel = textFromCode(43);
        String musicState;
        // Label 79 is used when the option is on and 80 when it is off; the sound line below
        // follows the same rule.
        if (bossActive) {
            musicState = textFromCode(79);
        } else {
            musicState = textFromCode(80);
        }
        // messageArgs is a shared buffer, so slot 0 is set right before each formatText call.
        messageArgs[0] = musicState;
        addEntry((byte) 6, fillPlaceholders(musicLabel, messageArgs, '%'));
        String soundLabel = textFromCode(44);
        String soundState;
        if (active) {
            soundState = textFromCode(79);
        } else {
            soundState = textFromCode(80);
        }
        messageArgs[0] = soundState;
        addEntry((byte) 7, fillPlaceholders(soundLabel, messageArgs, '%'));
        addEntry((byte) 9, textFromCode(10));
        rebuildLayout();
        setMenuState(0, (byte) 1);
        setTextSlot(textFromCode(11));
        setEnabled(34, 4, true);
        setEnabled(34, 5, true);
    }

    /**
     * Phase 0 opens the screen, 1 closes it, 2 handles keys, 3 draws the background, 4 paints the
     * list and 5 applies the action given in arg.
     */
    public static void handleTabScreen(int phase, int arg) {
        if (phase == 0) {
            snapshotLayer(46);
            setEscapedLabel(45, 6, selectedTab == 0 ? textFromCode(1264) : selectedTab == 1 ? textFromCode(1265) : textFromCode(1266));
            currentKey = 45;
            saveStructureTree();
            setFlagBit(indexOfSlot(selectedId), true);
            // The saved tab cursor is restored only while layer 36 is hidden; otherwise tabCursor
            // keeps its value.
            if (!activeFlags[36]) {
                tabCursor = savedTabCursor;
                fireAction(45, tabCells[tabCursor]);
            }
            rebuildList();
            setCellFlag(45, tabCells[tabCursor], false);
            listCursor = 0;
            setCellFlag(45, tabCells[tabCursor], true);
            if (!isCurrentChannel(28)) {
                selectChannel(32);
            }
        }
        if (phase == 1) {
            clearPendingTarget();
            clearScreenState();
            releaseListData();
            resetHud();
            runPhase(46);
            savedTabCursor = 0;
        }
        if (phase == 3) {
            drawBackground();
        }
        if (phase == 4) {
            drawWithClip(menuBounds[0], menuBounds[1], menuBounds[2], menuBounds[3]);
            for (int item = 0; item < 4; item++) {
                if (item == listCursor) {
                    // Each list item spans 12 cells; its second cell gets 139 in field 12 under
                    // the cursor and 140 otherwise.
                    setShortAt(46, item * 12 + 1, 12, 139);
                    if (!isLocked(46, item * 12 + 1)) {
                        setCellFlag(46, item * 12 + 1, true);
                    }
                } else {
                    setShortAt(46, item * 12 + 1, 12, 140);
                }
            }
            drawGroup(46, menuList.getScrollX(), menuList.getScrollY());
            restoreClip();
            ScrollBar panel = menuList;
            Graphics graphics = Display2.graphics;
            int x = menuBounds[0] + menuBounds[2] - 1;
            int y = menuBounds[1];
            int height = menuBounds[3];
            int[] xBounds = menuBounds;
            int[] yBounds = menuBounds;
            int[] wBounds = menuBounds;
            int[] hBounds = menuBounds;
            panel.drawVerticalBar(graphics, x, y, height);
        }
        if (phase == 2) {
            inputConsumed = false;
            currentKey = 45;
            // The labelled block lets the down key leave early on an odd cursor, which also skips
            // the tab re-highlight and the list stat refresh below for that frame; the layer and
            // HUD updates after the block still run.
            handleKeys: {
                if (!Display2.isKeyPressed(5) && !Display2.isKeyPressed(11) || currentKey != 45) {
                    if (Display2.isKeyPressed(19) && currentKey == 45) {
                        fireAction(45, 3);
                    } else if (!Display2.isKeyPressed(3) && !Display2.isKeyPressed(10) || currentKey != 45) {
                        if (!Display2.isKeyPressed(4) && !Display2.isKeyPressed(12) || currentKey != 45) {
                            if (!Display2.isKeyPressed(1) && !Display2.isKeyPressed(8) || currentKey != 45) {
                                if ((Display2.isKeyPressed(2) || Display2.isKeyPressed(14)) && currentKey == 45) {
                                    setCellFlag(46, listCells[listCursor], false);
                                    // The cursor stops at the last cell, and the move sound plays
                                    // only when it actually moved.
                                    if (++listCursor >= listCells.length) {
                                        listCursor--;
                                    } else {
                                        selectChannel(35);
                                    }
                                    if (!isLocked(46, listCells[listCursor])) {
                                        setCellFlag(46, listCells[listCursor], true);
                                    }
                                    // Scrolling happens only when moving down onto an even index
                                    // or up onto an odd one, so the list moves two item heights
                                    // per pair of rows.
                                    if (listCursor % 2 == 1) {
                                        break handleKeys;
                                    }
                                    menuList.scrollBy(0, -menuList.itemHeight(listCursor) << 1);
                                }
                            } else {
                                setCellFlag(46, listCells[listCursor], false);
                                // The cursor stops at 0, and the move sound plays only when it
                                // actually moved.
                                if (--listCursor < 0) {
                                    listCursor++;
                                } else {
                                    selectChannel(35);
                                }
                                if (!isLocked(46, listCells[listCursor])) {
                                    setCellFlag(46, listCells[listCursor], true);
                                }
                                if (listCursor % 2 == 1) {
                                    menuList.scrollBy(0, menuList.itemHeight(listCursor) << 1);
                                }
                            }
                        } else {
                            setCellFlag(45, tabCells[tabCursor], false);
                            // Tab moves clamp at both ends and reset the list cursor only when the
                            // tab changed.
                            if (tabCursor < tabCells.length - 1) {
                                tabCursor++;
                                fireAction(45, tabCells[tabCursor]);
                                listCursor = 0;
                            }
                        }
                    } else {
                        setCellFlag(45, tabCells[tabCursor], false);
                        if (tabCursor > 0) {
                            tabCursor--;
                            fireAction(45, tabCells[tabCursor]);
                            listCursor = 0;
                        }
                    }
                } else if (isVisible(46, listCells[listCursor]) && !isLocked(46, listCells[listCursor])) {
                    selectChannel(29);
                    int cursor = listCursor;
                    int cell = listCells[listCursor];
                    int entry = cursor;
                    // Only a confirmed cell whose index modulo 12 is 1 acts.
                    switch (cell % 12) {
                        case 1:
                            Display2.clearKeys();
                            selectChannel(29);
                            // Give the confirm sound time to play before switching screens
                            if (active) {
                                // Blocks the calling thread for half a second, and only when sound
                                // is on.
                                try {
                                    Thread.sleep(500L);
                                } catch (Exception e) {
                                }
                            }
                            // tabOffset is 0 on the first tab and 4 on the third, so cursor 2 on
                            // the third tab chooses entry 6.
                            chosenEntry = entry + tabOffset;
                            applyActive(35, false, false);
                            applyActive(36, true, false);
                            break;
                        default:
                            break;
                    }
                }
                if (layerData[45][tabCells[tabCursor]] != null && !isVisible(45, tabCells[tabCursor])) {
                    setCellFlag(45, tabCells[tabCursor], true);
                }
                if (layerData[46] != null) {
                    short baseStat = defaultScreenData[46][0][6];
                    if (menuList != null) {
                        // While connected, every item's first cell gets the base stat and the
                        // cursor's gets 117; otherwise only cell 0 is marked.
                        if (isConnected()) {
                            for (int item = 0; item < menuList.itemCount; item++) {
                                setCellStat(46, item * 12, baseStat);
                                if (item == listCursor) {
                                    setCellStat(46, item * 12, 117);
                                }
                            }
                        } else {
                            setCellStat(46, 0, 117);
                        }
                    }
                }
            }
            if (layerData[selectedId] != null) {
                updateAnimations(selectedId);
            }
            if (!hudHidden) {
                updateHud();
            }
        }
        if (phase == 5) {
            Display2.clearKeys();
            // No arg selects the second tab; arg 3 closes the screen and resets the tab state.
            switch (arg) {
                case 1:
                    if (selectedTab != 0) {
                        selectChannel(35);
                    }
                    setEscapedLabel(45, 6, textFromCode(1264));
                    tabOffset = 0;
                    tabPage = 0;
                    selectedTab = 0;
                    rebuildList();
                    break;
                case 2:
                    if (selectedTab != 2) {
                        selectChannel(35);
                    }
                    setEscapedLabel(45, 6, textFromCode(1266));
                    tabOffset = 4;
                    tabPage = 2;
                    selectedTab = 2;
                    rebuildList();
                    break;
                case 3:
                    selectedTab = 0;
                    selectChannel(35);
                    applyActive(35, false, false);
                    setEnabled(2, 0, true);
                    decrementTimer();
                    tabOffset = 0;
                    if (selectedEntity == null || selectedEntity.command == -1) {
                        Entity.resetSelection();
                    }
                    setPendingTarget(3);
                    tabPage = 0;
                    savedTabCursor = 0;
                    break;
                default:
                    break;
            }
            // Tab highlighting follows arg - 1, and only when that index lies inside tabCells.
            int tab = arg - 1;
            int length = tabCells.length;
            if (tab >= 0 && tab < length) {
                for (int i = 0; i < length; i++) {
                    setCellFlag(45, tabCells[i], tab == i);
                }
            }
        }
    }

    public static void handleStoreScreen(int phase, int action) {
        if (phase == 0) {
            if (statusOf(136) != 1) {
                setPendingTarget(39);
            }
            if (layerData[39][0][7] > 0) {
                layerData[39][0][7] = 0;
            }
            selectChannel(32);
            // While status 136 is 1, cell 11 is disabled and the cursor starts on the second store
            // cell.
            if (statusOf(136) == 1) {
                setCellDisabled(39, 11, true);
                storeCursor = 1;
            } else {
                storeCursor = 0;
            }
            prepareStore();
            Display2.clearKeys();
            currentKey = 39;
            setCellFlag(39, storeCells[storeCursor], true);
            setFlagBit(indexOfSlot(selectedId), true);
            updateHud();
            setActiveSimple(47, false);
            // offerIndex -1 means the upgrade offer, priced from column 41 of table 3 for the
            // player's type; otherwise the price is column 0 of the offer's row in table 17.
            if (offerIndex == -1) {
                setLabel(39, 7, new StringBuffer().append("").append(getTable(3)[Entity.player.typeId][41]).toString());
                setEscapedLabel(39, 8, lookupText(69, 0));
            } else {
                setLabel(39, 7, new StringBuffer().append("").append(getTable(17)[offerIndex][0]).toString());
            }
            if (!storeReady) {
                Entity.loadStore();
            }
        }
        if (phase == 2) {
            inputConsumed = false;
            currentKey = 39;
            // While status 136 is 1 and connected, only keys 5 and 11 get through.
            if ((statusOf(136) != 1 || !isConnected() || Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) && currentKey == 39) {
                switch (Display2.getPressedKey()) {
                    case 3:
                    case 10:
                        setCellFlag(39, storeCells[storeCursor], false);
                        if (--storeCursor < 0) {
                            storeCursor++;
                            break;
                        }
                        selectChannel(35);
                        break;
                    case 4:
                    case 12:
                        setCellFlag(39, storeCells[storeCursor], false);
                        if (++storeCursor >= storeCells.length) {
                            storeCursor--;
                            break;
                        }
                        selectChannel(35);
                        break;
                    case 5:
                    case 11:
                        fireAction(39, storeCells[storeCursor]);
                        Display2.clearKeys();
                        break;
                    default:
                        break;
                }
                setCellFlag(39, storeCells[storeCursor], true);
            }
        }
        if (phase == 1) {
            clearPendingTarget();
            offerIndex = -1;
            resetHud();
            decrementTimer();
            setActiveSimple(47, true);
            runPhase(39);
        }
        if (phase == 5) {
            switch (action) {
                case 6:
                    {
                        selectChannel(17);
                        Display2.clearKeys();
                        // Action 6 charges column 1 of the offer row through tryPurchase(false,
                        // ...), while action 7 charges column 0 through tryPurchase(true, ...).
                        int price = getTable(17)[offerIndex][1];
                        int spent = 0;
                        if (tryPurchase(false, price)) {
                            Unit.placeItem(getTable(17)[offerIndex][2], offerX, offerY);
                            consumeOffer(offerIndex);
                            setActiveSimple(29, false);
                        }
                        // The selection is kept only when the selected entity has a column offset
                        // other than -1.
                        if (selectedEntity != null && selectedEntity.command != -1) {
                            break;
                        }
                        Entity.resetSelection();
                        break;
                    }
                case 7:
                    Display2.clearKeys();
                    if (statusOf(136) == 1) {
                        triggerEvents(2, 39, 7, -1);
                    }
                    // While an upgrade is pending, action 7 buys the upgrade instead of the offer
                    // and leaves the offer untouched.
                    if (Entity.upgradeState == 1) {
                        purchaseSource = 5;
                        if (tryPurchase(true, getTable(3)[Entity.player.typeId][41])) {
                            Entity.upgradeBought = 1;
                            selectChannel(10);
                            setActiveSimple(29, false);
                            setActiveSimple(39, true);
                            Entity.upgradeState = -1;
                        }
                        break;
                    }
                    purchaseSource = 6;
                    if (tryPurchase(true, getTable(17)[offerIndex][0])) {
                        // With status 136 at 1 the offer is consumed without placing an item.
                        if (statusOf(136) != 1) {
                            Unit.placeItem(getTable(17)[offerIndex][2], offerX, offerY);
                        }
                        selectChannel(10);
                        consumeOffer(offerIndex);
                        setActiveSimple(29, false);
                    }
                    break;
                case 11:
                    Display2.clearKeys();
                    if (Entity.upgradeState == 1) {
                        Entity.upgradeState = -1;
                    }
                    selectChannel(35);
                    setActiveSimple(29, false);
                    if (selectedEntity != null && selectedEntity.command != -1) {
                        break;
                    }
                    Entity.resetSelection();
                    break;
                default:
                    break;
            }
        }
        if (phase == 3) {
            drawBackground();
        }
    }

    private static void activateSlot(int row, int itemRow) {
        resultPanel.reset();
        resultPanel.refresh();
        // For any row of 0 or more, cell % 7 is 3, so the switch below always takes case 3; row 2
        // gives cell 17.
        int cell = row * 7 + 3;
        if (!isLocked(27, cell)) {
            setCellFlag(27, cell, true);
        }
        // The slot acts only when itemRow matches itemY.
        if (row != -1 && cell != -1 && itemRow == itemY) {
            if (!isLocked(27, cell)) {
                // The entry is read at the static rowBase, not at row: byte 0 is the owner id and
                // byte 2 the unit type.
                int rowBase = MenuScreen.rowBase;
                int cellCopy = cell;
                int baseCopy = rowBase;
                switch (cellCopy % 7) {
                    case 3: {
                        Display2.clearKeys();
                        ownerId = (byte) entryData[baseCopy * entryStride];
                        selectChannel(29);
                        // The unit found is dereferenced below, so a null result throws
                        // NullPointerException.
                        Entity unit = Entity.getUnit(entryData[baseCopy * entryStride + 2]);
                        selectChannel(29);
                        setNextState(5);
                        runPhase(27);
                        runPhase(17);
                        prepared = 1;
                        if (hasCounter()) {
                            resetCounter();
                        }
                        Entity.focusOn(unit);
                        unit.engaged = true;
                        selectedEntity = unit;
                        releaseHold();
                        break;
                    }
                }
            }
        }
    }
}
