public class GameState extends Display2 implements Drawable, Drawable2, Tickable {

    /**
     * slotBox receives a one-element array, and initialSlot starts with its only element, 0.
     */
    public static int initialSlot = (slotBox = new int[]{0})[0];
    public static boolean cheatEnabled;
    public static boolean clearPendingImage = false;
    public static long lastFrameTimeMs;
    public static long accumulatedTimeMs;
    public static long elapsedTime;
    public static long elapsedTime2;
    public static boolean active = false;
    public static int gameMode;
    public static int mode;
    public static int count;
    public static boolean dirty;
    public static int eventCount;
    public static int actionTimer = -1;
    public static int pendingAction = -1;
    public static byte phase = 0;
    public static Sprite[][] sprites;
    static short lastKey = -1;
    static short lastMapY = -1;
    public static short[] tileData = new short[1600];
    public static short maxEnergy = 150;
    public static boolean dirty2;
    public static boolean bossActive;
    public static int cooldown = -1;
    public static int currentChannel = 0;
    public static int selectedIndex = 0;
    public static int menuLevel = 0;
    static byte inputMode = 0;
    static boolean dirty3 = true;
    public static int clearColor = 0;
    public static boolean fadeOut = false;
    public static boolean firstShow = true;
    public static int focusIndex = -1;
    static int camX = 0;
    static int camY = 0;
    static int scrollX[] = new int[2];
    static int scrollY[] = new int[2];
    static int lastCamX = -1;
    static int mapPixelW;
    static int mapPixelH;
    static byte dataBuffer3[];
    public static int focusedSlot = -1;
    public static int lastEvent;
    public static int kills = 0;
    public static byte debugLevel = 0;
    public static boolean hasPending;
    public static byte stunTimer = 0;
    public static byte slotMarks[] = new byte[3];
    public static byte attackMode = 0;
    public static short[] cachedPalette = null;
    public static byte animState = 0;
    public static int comboCount = 0;
    public static int waitTimer = 0;
    public static byte difficulty = 0;
    public static byte betState = 0;
    public static boolean readyFlag;
    public static boolean confirmed;
    static boolean cheatActive;
    static boolean inputLocked;
    static SaveData structureTree;
    static SaveData playerState;
    static int activeCount2;
    public static int currentScene;
    public static boolean canSave;
    static boolean noInput;
    static boolean autoBuy;
    static short layerData[][][];
    static short defaultScreenData[][][];
    static String labels[][];
    public static byte pendingDrop;
    public static Unit selectedEntity;
    static int returnScreen;
    static byte lastChoice;
    private static int itemIds[];
    private static int itemKeys[];
    private static int displayIndex;
    private static int itemIndex;
    static int buildMode;
    public static int unitStats[][];
    public static byte recruitQueue[];
    public static boolean pendingRedraw;
    public static int extraIndex;
    static byte countdown;
    public static final int tabSlots[];
    public static int tabIndex;
    public static boolean pendingSound;
    private static boolean introPending;
    public static byte showStats;
    public static int stepTable[][];
    public static int pageCount;
    public static int pageGrid[][];
    private static int slotIndexes[];
    public static byte choice;
    static final int optionValues[][];
    static int pendingIds[];
    static int queueIndex;
    private static boolean keepOpen;
    static int selectedId;
    static final int encodingTable[];
    static boolean activeFlags[];
    static boolean prevActiveFlags[];
    static int taskState[];
    static int taskParams[][];
    static int curEvent[][];
    static String currentTitle;
    static String currentSubtitle;
    static String currentHelp;
    static int menuCount;
    static final int slotIds[];
    static int slotCursor;
    static boolean slotActive;
    public static int cursorX;
    public static int cursorY;
    static boolean cursorActive;
    public static int currentKey;

    // Dispatches an event of the given screen to its handler.
    public static void handleEvent(int stateId, int event, int arg) {
        // selectedId is stored before dispatch; handlers pass it on instead of the literal screen
        // id.
        selectedId = stateId;
        switch (stateId) {
        case 2:
            if (event == 2) {
                setEnabled(2, 1, cheatActive);
                // Item 0 is enabled only when connected and no blocking status, flag 8 or menu
                // count is present. Otherwise it is disabled, but only if it is currently visible.
                if (!isConnected()) {
                    setEnabled(2, 0, false);
                } else if (statusOf(136) != 1 && !isActive(8) && menuCount <= 0
                        && statusOf(138) != 1 && statusOf(137) != 1) {
                    setEnabled(2, 0, keepOpen);
                } else if (isVisible(2, 0)) {
                    setEnabled(2, 0, false);
                }
                boolean verbose;
                // The marker shows when any of these conditions holds: a permitted offline action,
                // lastMode 1 or 2 while not blocked, status 136, or status 137 while not blocked.
                // It is always hidden when dropMode is 0.
                if (!(verbose = cursorActive && !isConnected() && MenuScreen.isActionAllowed()) && (Unit.lastMode == 1 || Unit.lastMode == 2) && !Unit.blocked) {
                    verbose = true;
                }
                if (!verbose && cursorActive && statusOf(136) == 1) {
                    verbose = true;
                }
                if (!verbose && cursorActive && statusOf(137) == 1 && !Unit.blocked) {
                    verbose = true;
                }
                if (verbose && Unit.dropMode == 0) {
                    verbose = false;
                }
                setVisible(2, 5, verbose);
                if (verbose) {
                    // The marker is drawn 15 units right of and below the cursor.
                    setShortAt(2, 5, 2, cursorX + 15);
                    setShortAt(2, 5, 3, cursorY + 15);
                }
                updateAnimations(2);
                if (isConnected() == false) {
                    MenuScreen.updateOffline();
                }
            }
            // Clicks are ignored while Unit.clickCount is above zero.
            if (event == 5 && Unit.clickCount <= 0) {
                switch (arg) {
                case 0:
                    // The menu opens only when none of these statuses or flags is active. The
                    // return skips the rest of the handler.
                    if (statusOf(136) != 1 && statusOf(138) != 1 && statusOf(137) != 1 && !isActive(3) && !isActive(1) && !isActive(6) && !isActive(33)
                            && !isActive(16) && !isActive(11) && !isActive(17) && !isActive(0) && !isActive(32) && !isActive(35) && !isActive(34) && !isActive(36)
                            && !isActive(38) && !isActive(26)) {
                        if (Unit.debugMode && !MenuScreen.isLocked()) {
                            MenuScreen.pressButton(3, 16);
                            clearHighlight();
                        }
                        MenuScreen.showMenu(true);
                        return;
                    }
                    break;
                case 1:
                    if (cheatActive) {
                        selectChannel(17);
                        setActiveSimple(24, true);
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        case 3:
            if (event == 0) {
                if (!isConnected()) {
                    // Rows 0-24 of screen 3 are scanned, so that layer must have at least 25 rows.
                    // A row whose column 0 is 6 is greyed out while offline.
                    for (int row = 0; row < 25; row++) {
                        if (layerData[3][row][0] == 6) {
                            MenuScreen.setGreyed(3, row, true);
                        }
                    }
                }
                MenuScreen.resetLabels();
                currentKey = 3;
                // Below level 99 the label shows the number. At 99 or above it shows two text
                // codes, joined without a space when initialSlot is 15 or 17.
                if (playerState.values[7] < 99) {
                    setEscapedLabel(3, 18, textFromCode(35) + " " + MenuScreen.formatNumber(playerState.values[7]));
                } else {
                    String lvText;
                    if (initialSlot != 15 && initialSlot != 17) {
                        lvText = textFromCode(35) + " " + textFromCode(36);
                    } else {
                        lvText = textFromCode(35) + textFromCode(36);
                    }
                    setEscapedLabel(3, 18, lvText);
                    MenuScreen.setProgress(3, 1, 100);
                }
                MenuScreen.updateBadges();
                // 32-bit values are stored as high and low 16-bit halves
                int slot = playerState.values[5] << 16 | playerState.values[6] & 0xffff;
                // The score reached callback fires only on difficulty 0, once the combined score
                // meets column 24 of row 0.
                if (difficulty == 0 && slot >= getTable(20)[difficulty][24]) {
                    MenuScreen.onScoreReached(slot);
                }
                if (isConnected() == false) {
                    setVisible(3, 22, false);
                    setVisible(3, 24, false);
                    setAltFrame(3, 23, false);
                }
            }
            if (event == 3) {
                updateAnimations(selectedId);
                if (layerData[3] != null) {
                    // A copy of row 23's attributes is passed to drawLabels. The label is drawn
                    // only when column 18 of the row is 1.
                    short attrs[] = new short[layerData[3][23].length];
                    System.arraycopy(layerData[3][23], 0, attrs, 0, layerData[3][23].length);
                    if (labels[3][23] != null && layerData[3][23][18] == 1) {
                        MenuScreen.drawLabels(
                        Display2.graphics, labels[3][23], attrs[2] + 1, attrs[3] + 1,
                        attrs[5], attrs[6], attrs[10], attrs[9], 2, attrs[12],
                        attrs[15], attrs[19], attrs[22]);
                    }
                }
            }
            if (event == 2) {
                MenuScreen.setGreyed(3, 9, !canSave || statusOf(137) == 1 || statusOf(136) == 1 || statusOf(138) == 1 || Unit.moveMode == 1 || noInput);
                if (statusOf(137) == 1 && isActive(8)) {
                    setEnabled(3, 14, false);
                    setEnabled(3, 16, false);
                    setEnabled(3, 15, false);
                }
                // After the clamp, the check below is false, so the "99" label stays.
                if (playerState.values[7] >= 99) {
                    //fix level if it goes above 99
                    playerState.values[7] = 99;
                    MenuScreen.setProgress(3, 1, 100);
                    setEscapedLabel(3, 18, "99");
                    if (initialSlot == 15 || initialSlot == 17) {
                        setShortAt(3, 18, 2, defaultScreenData[3][18][2]);
                    }
                }
                if (playerState.values[7] < 99) {
                    setEscapedLabel(3, 18, MenuScreen.formatNumber(playerState.values[7]));
                }
                // The & 0xffff keeps a negative low half from sign-extending over the high half.
                // With halves 1 and (short) 0x8000, the masked result is 98304; unmasked it would
                // be -32768.
                int currentScore = playerState.values[1] << 16 | playerState.values[2] & 0xffff;
                setEscapedLabel(3, 11, ("" + MenuScreen.formatNumber(currentScore)));
                int bestToday = playerState.values[3] << 16 | playerState.values[4] & 0xffff;
                setEscapedLabel(3, 12, ("" + MenuScreen.formatNumber(bestToday)));
                int bestAllTime = playerState.values[8] << 16 | playerState.values[9] & 0xffff;
                setEscapedLabel(3, 13, ("" + MenuScreen.formatNumber(bestAllTime)));
                if (difficulty < 3) {
                    int diffScore = playerState.values[5] << 16 | playerState.values[6] & 0xffff;
                    if (difficulty > 0) {
                        diffScore -= getTable(20)[difficulty - 1][24];
                    }
                    // The percentage is progress within the current tier. For difficulty 1, a
                    // score of 1500, a previous threshold of 1000 and a column 1 value of 2000
                    // give 500*100/2000 = 25. diffScore * 100 stays within int range only while
                    // diffScore is below 21474837.
                    int percent = (diffScore * 100) / getTable(20)[difficulty][1];
                    setEscapedLabel(3, 23, ("" + MenuScreen.formatNumber(percent) + "%"));
                }
                setShortAt(3, 24, 6, 21 + difficulty);
                // Once the combined values 10 and 11 reach lastEvent below level 99, both halves
                // are copied into 12 and 13 together. The record is announced only while waitTimer
                // is 0.
                if ((playerState.values[10] << 16 | playerState.values[11] & 0xffff) >= lastEvent
                        && playerState.values[7] < 99) {
                    playerState.values[12] = playerState.values[10];
                    playerState.values[13] = playerState.values[11];
                    if (waitTimer == 0) {
                        MenuScreen.announceRecord();
                    }
                }
                MenuScreen.updateBadges();
                // currentKey is set to 3 just above, so every currentKey == 3 test below holds.
                // The else-if chain acts on one held key per tick, in the order listed.
                currentKey = 3;
                if ((Display2.isKeyHeld(5) || Display2.isKeyHeld(11) || Display2.isKeyHeld(18)) && currentKey == 3) {
                    if ((Unit.lastMode == 1 || Unit.lastMode == 2) && isVisible(3, 14)) {
                        if (!isConnected() && currentScene == 50) {
                            Unit2.startTransition(0, 0, 1, false);
                            triggerEvents(3, 1, -1, -1);
                        }
                        if (MenuScreen.isPressed(3, 14) == false) {
                            selectChannel(35);
                            MenuScreen.pressButton(3, 14);
                        }
                        Display2.consumeKey();
                    }
                } else if (Display2.isKeyHeld(19) && currentKey == 3) {
                    if (isVisible(3, 16) && MenuScreen.isPressed(3, 16) == false) {
                        MenuScreen.pressButton(3, 16);
                    }
                } else if (Display2.isKeyHeld(16) && currentKey == 3) {
                    if (isVisible(3, 15) && MenuScreen.isPressed(3, 15) == false) {
                        MenuScreen.pressButton(3, 15);
                    }
                } else if (Display2.isKeyHeld(6) && currentKey == 3 && statusOf(137) != 1 && isConnected() && !autoBuy
                        && isVisible(3, 9) && MenuScreen.isPressed(3, 9) == false) {
                    if (isActive(39) != true && isActive(8) == true) {
                        updateActive(39, true, true);
                    }
                    MenuScreen.pressButton(3, 9);
                }
            }
            if (event == 5 && Unit.clickCount <= 0) {
                switch (arg) {
                case 8:
                    if (currentKey != 49) {
                        selectChannel(19);
                    }
                    MenuScreen.prepareShop();
                    MenuScreen.openStore("Coin");
                    return;
                case 9:
                    if (!noInput && statusOf(136) != 1) {
                        if (currentKey != 49) {
                            selectChannel(19);
                        }
                        MenuScreen.prepareShop();
                        MenuScreen.openStore("Cash");
                        return;
                    }
                    break;
                case 14:
                    Unit.lastResult = 0;
                    Display2.consumeKey();
                    if (!isConnected()) {
                        // Offline, an 800 ms delay is set before the action completes.
                        Display2.delayMs = 800;
                    }
                    if (Unit.lastMode == 1) {
                        // hasMoved is checked before cancelMove runs, so inputLocked reflects the
                        // move as it stood when the action was taken.
                        if (Unit.focusedUnit.hasMoved()) {
                            inputLocked = true;
                        }
                        Unit.cancelMove();
                        if (statusOf(137) == 1) {
                            triggerEvents(3, 1, -1, -1);
                        }
                        selectChannel(23);
                    } else {
                        Unit focused = Unit.focusedUnit;
                        byte facing = focused.facing;
                        byte kind = focused.kind2;
                        // buildMode 3 returns early. lastResult, subType and readyFlag are not
                        // reset the way they are at the end of this case.
                        if (buildMode == 3) {
                            Unit.attachSlot(facing, kind);
                            selectChannel(23);
                            Unit.needsRefresh = true;
                            if (kind == 2) {
                                triggerEvents(33, kind, facing, -1);
                            }
                            return;
                        }
                        if (buildMode == 1) {
                            Unit.placeUnit();
                            if (pendingDrop != 0) {
                                // A recruitQueue whose first byte is 100 counts as empty, and its
                                // slot 0 is overwritten. Otherwise facing is appended and the
                                // queue grows by one. A null queue, or pendingDrop other than 1,
                                // replaces the queue with just facing.
                                if (recruitQueue != null && pendingDrop == 1) {
                                    int length = recruitQueue.length;
                                    if (recruitQueue[0] != 100) {
                                        byte tmp[] = new byte[length + 1];
                                        System.arraycopy(recruitQueue, 0, tmp, 0, length);
                                        tmp[length] = facing;
                                        recruitQueue = new byte[tmp.length];
                                        System.arraycopy(tmp, 0, recruitQueue, 0, tmp.length);
                                    } else {
                                        recruitQueue[0] = facing;
                                    }
                                } else {
                                    recruitQueue = new byte[1];
                                    recruitQueue[0] = facing;
                                }
                                Unit.dirtyState = 4;
                            }
                            if (Unit.lastMode == 1) {
                                Unit.needsRefresh = true;
                            }
                            // pendingDrop is cleared on every buildMode 1 path, so the next
                            // placement queues nothing unless it is set again.
                            pendingDrop = 0;
                            return;
                        }
                        Unit.placeUnit();
                        if (debugLevel == 1) {
                            Unit.needsRefresh = true;
                            debugLevel = 0;
                        }
                    }
                    Unit.lastResult = 0;
                    Unit.subType = 0;
                    readyFlag = true;
                    return;
                case 15: {
                    byte facing = Unit.focusedUnit.facing;
                    byte kind = Unit.focusedUnit.kind2;
                    // orderIds, orderKinds, orderCounts and orderStates are parallel arrays and
                    // always stay the same length. A first id of 100, or a null array, means "no
                    // orders", and the arrays are rebuilt with one entry.
                    if (Unit.orderIds != null && Unit.orderIds[0] != 100) {
                        int length = Unit.orderIds.length;
                        boolean found = false;
                        // Only kind 8 merges into an existing entry with the same facing and kind,
                        // by raising its count. Every other kind, or an unmatched kind 8, appends
                        // a new entry. Counts are bytes, so a count past 127 wraps to -128.
                        if (kind == 8) {
                            for (int i = 0; i < length; i++) {
                                if (Unit.orderIds[i] == facing && Unit.orderKinds[i] == kind) {
                                    found = true;
                                    Unit.orderCounts[i]++;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            byte ids[] = new byte[length + 1];
                            byte kinds[] = new byte[length + 1];
                            byte counts[] = new byte[length + 1];
                            byte states[] = new byte[length + 1];
                            for (int i = 0; i < length; i++) {
                                ids[i] = Unit.orderIds[i];
                                kinds[i] = Unit.orderKinds[i];
                                states[i] = Unit.orderStates[i];
                                counts[i] = Unit.orderCounts[i];
                            }
                            ids[length] = facing;
                            kinds[length] = kind;
                            // A kind 2 entry takes its count from focusGroup and its state from
                            // special: 4 if special, 7 otherwise. Other kinds get count 1 and
                            // state -1.
                            if (kinds[length] == 2) {
                                counts[length] = Unit.focusedUnit.focusGroup;
                                if (Unit.focusedUnit.special) {
                                    states[length] = 4;
                                } else {
                                    states[length] = 7;
                                }
                            } else {
                                counts[length] = 1;
                                states[length] = -1;
                            }
                            Unit.orderIds = new byte[ids.length];
                            Unit.orderKinds = new byte[ids.length];
                            Unit.orderCounts = new byte[ids.length];
                            Unit.orderStates = new byte[ids.length];
                            for (int i = 0; i < Unit.orderIds.length; i++) {
                                Unit.orderIds[i] = ids[i];
                                Unit.orderKinds[i] = kinds[i];
                                Unit.orderCounts[i] = counts[i];
                                Unit.orderStates[i] = states[i];
                            }
                        }
                    } else {
                        Unit.orderIds = new byte[1];
                        Unit.orderKinds = new byte[1];
                        Unit.orderCounts = new byte[1];
                        Unit.orderStates = new byte[1];
                        Unit.orderIds[0] = facing;
                        Unit.orderKinds[0] = Unit.focusedUnit.kind2;
                        if (Unit.orderKinds[0] == 2) {
                            Unit.orderCounts[0] = Unit.focusedUnit.focusGroup;
                            if (Unit.focusedUnit.special) {
                                Unit.orderStates[0] = 4;
                            } else {
                                Unit.orderStates[0] = 7;
                            }
                        } else {
                            Unit.orderCounts[0] = 1;
                            Unit.orderStates[0] = -1;
                        }
                    }
                    selectChannel(25);
                    Unit2.clearSelection();
                    // The structure entry is keyed by values[0] of the actor's save data. It must
                    // be removed while activeActor is still set, so before removeUnit and the null
                    // assignment.
                    structureTree.removeEntry(Unit.activeActor.saveData.values[0], 3);
                    Unit.removeUnit((Unit) Unit.activeActor);
                    Unit.activeActor = null;
                    Unit.lastResult = 0;
                    Unit.subType = 0;
                    // The cost is read from focusedUnit, so this step must run before focusedUnit
                    // is cleared below. activeActor has already been nulled and is not used here.
                    int cost = getUnitCost(Unit.categoryOf(Unit.focusedUnit.kind2), Unit.focusedUnit.facing, Unit.focusedUnit.focusGroup - 1);
                    int funds = playerState.values[8] << 16 | playerState.values[9] & 0xffff;
                    int remaining = funds - cost;
                    // The new total goes back into two 16-bit halves. The (short) casts keep the
                    // high and low halves; for example, 70000 is stored as 1 and 4464 (70000 -
                    // 65536).
                    playerState.values[8] = (short) (remaining >> 16);
                    playerState.values[9] = (short) remaining;
                    refreshFunds();
                    refreshScreen(8);
                    Unit.focusedUnit = null;
                    Unit.refreshAll();
                    Unit.setMode((byte) 0);
                    Unit.updateAll();
                    refreshScreen(49);
                    if (kind == 8) {
                        triggerEvents(30, -1, -1, -1);
                    }
                    break;
                }
                case 16: {
                    // The held state of key 17 is read before consumeKey. The channel 35 selection
                    // is skipped when that key triggered the cancel.
                    boolean wasHeld = Display2.isKeyHeld(17);
                    Display2.consumeKey();
                    if (!wasHeld) {
                        selectChannel(35);
                    }
                    if (Unit.lastMode == 1) {
                        Unit.cancelOrder();
                    } else {
                        Unit.cancelPlacement();
                    }
                    readyFlag = true;
                    Unit.lastResult = 0;
                    Unit.subType = 0;
                    debugLevel = 0;
                    if (statusOf(137) == 1) {
                        triggerEvents(3, 1, -1, -1);
                    }
                    return;
                }
                default:
                    break;
                }
            }
            break;
        case 4:
            if (event == 0) {
                MenuScreen.closePopups();
                MenuScreen.resetScroll();
                cursorActive = false;
                // The selection starts on the last item; with no items it is -1.
                itemIndex = activeCount2 - 1;
            }
            if (event == 1) {
                if (isActive(8) == false) {
                    clearHighlight();
                }
            }
            if (event == 2) {
                updateAnimations(selectedId);
                switch (taskState[42]) {
                case 1: {
                    // The animation moves 700 units per second. Column 2 is scaled by 256 (it is
                    // seeded with a << 8 value), so deltaMs 20 subtracts 20*700*256/1000 = 3584,
                    // which is 14 units in that frame.
                    taskParams[42][2] -= Display2.deltaMs * 700 * 256 / 1000;
                    taskParams[42][1] = Display2.scaleValue(taskParams[42][2]);
                    int base = sprites[1][16].getFrameSize(88);
                    int offset = layerData[4][3][3] - (layerData[4][2][3] + base);
                    // This equals (base + offset) * (3 - activeCount2): the panel rests lower for
                    // each item below three. For example, base 40, offset 4 and two items give 44;
                    // three items give 0, and more than three give a negative stop.
                    int bounceOffset = (base + offset) * 3 - activeCount2 * (base + offset);
                    if (taskParams[42][1] <= bounceOffset) {
                        taskParams[42][1] = bounceOffset;
                        taskState[42] = 0;
                        int sndId = encodingTable[42];
                        if (isActive(33) == false) {
                            setCurrentPage(sndId);
                        }
                        MenuScreen.setHighlighted(4, 2 + itemIndex, true);
                    }
                    break;
                }
                case 2:
                    taskParams[42][2] += Display2.deltaMs * 700 * 256 / 1000;
                    taskParams[42][1] = Display2.scaleValue(taskParams[42][2]);
                    if (taskParams[42][1] >= 80) {
                        updateActive(42, false, false);
                    }
                    break;
                default:
                    break;
                }
                // The panel starts closing as soon as an actor is set and no animation is running.
                if (Unit.activeActor != null && isActive(42) == true && taskState[42] == 0) {
                    updateActive(42, false, true);
                }
                int action = Display2.pollNavigation();
                int oldIL = itemIndex;
                switch (action) {
                case 1:
                case 8:
                    MenuScreen.setHighlighted(4, 2 + itemIndex, false);
                    // Up wraps from the first item to the last, and down wraps from the last to
                    // the first.
                    if (itemIndex == 0) {
                        itemIndex = activeCount2 - 1;
                    } else {
                        itemIndex--;
                    }
                    break;
                case 2:
                case 14:
                    MenuScreen.setHighlighted(4, 2 + itemIndex, false);
                    if (itemIndex == activeCount2 - 1) {
                        itemIndex = 0;
                    } else {
                        itemIndex++;
                    }
                    break;
                case 5:
                case 11:
                    MenuScreen.pressButton(4, 2 + itemIndex);
                    break;
                default:
                    break;
                }
                // The channel is selected only when navigation actually changed itemIndex. With a
                // single item, wrapping leaves the index unchanged and the channel is not
                // selected.
                if ((action != -1) && (oldIL != itemIndex)) {
                    selectChannel(35);
                }
                // Highlighting is skipped when the list is empty.
                if (activeCount2 > 0) {
                    if (MenuScreen.isHighlighted(4, 2 + itemIndex) == false) {
                        MenuScreen.setHighlighted(4, 2 + itemIndex, true);
                    }
                }
                cursorActive = false;
            }
            if (event == 5) {
                if (isActive(8)) {
                    return;
                }
                switch (arg) {
                case -2:
                    // The back action (arg -2) closes the panel only while no animation is running
                    // (state 0). Channel 31 is selected only if flag 38 was inactive.
                    if (isActive(33) == false && isActive(42) == true && taskState[42] == 0) {
                        if (prevActiveFlags[38] == false) {
                            selectChannel(31);
                        }
                        updateActive(42, false, true);
                    }
                    break;
                case 2:
                    // Buttons 2-5 choose build options 0-3 and start the closing animation.
                    MenuScreen.selectBuildOption(0);
                    taskState[42] = 2;
                    break;
                case 3:
                    MenuScreen.selectBuildOption(1);
                    taskState[42] = 2;
                    break;
                case 4:
                    MenuScreen.selectBuildOption(2);
                    taskState[42] = 2;
                    break;
                case 5:
                    MenuScreen.selectBuildOption(3);
                    taskState[42] = 2;
                    break;
                default:
                    break;
                }
            }
            if (event == 6) {
                selectChannel(33);
                taskState[42] = 1;
                // 20480 is 80 << 8, the same position at which the closing branch of the tick
                // handler shuts the panel. Opening therefore starts from fully hidden.
                taskParams[42][2] = 20480;
            }
            if (event == 7) {
                taskState[42] = 2;
                int base = sprites[1][16].getFrameSize(88);
                int offset = layerData[4][3][3] - (layerData[4][2][3] + base);
                int bounceOffset = (base + offset) * 3 - activeCount2 * (base + offset);
                // Closing starts from the panel's resting position, computed as in the opening
                // animation.
                taskParams[42][2] = bounceOffset << 8;
            }
            break;
        case 5:
            if (event == 0) {
                MenuScreen.closePopups();
                Display2.consumeKey();
                cursorActive = false;
                // itemIds gets its own copy, so later changes to it leave itemKeys unchanged.
                itemIds = new int[itemKeys.length];
                System.arraycopy(itemKeys, 0, itemIds, 0, itemKeys.length);
                // displayIndex points three items before the end; for example, five items give 2.
                displayIndex = itemIndex = (itemIds.length - 3);
                itemIndex = 0;
            }
            if (event == 1) {
                if (isActive(1) == false) {
                    clearHighlight();
                }
            }
            if (event == 2) {
                switch (taskState[40]) {
                case 1:
                    taskParams[40][2] -= Display2.deltaMs * 700 * 256 / 1000;
                    taskParams[40][1] = Display2.scaleValue(taskParams[40][2]);
                    // The panel slides from 240 down to 0 and then becomes idle. Closing ends once
                    // it reaches 240 again.
                    if (taskParams[40][1] <= 0) {
                        taskParams[40][1] = 0;
                        taskState[40] = 0;
                        setCurrentPage(encodingTable[40]);
                    }
                    break;
                case 2:
                    taskParams[40][2] += Display2.deltaMs * 700 * 256 / 1000;
                    taskParams[40][1] = Display2.scaleValue(taskParams[40][2]);
                    if (taskParams[40][1] >= 240) {
                        updateActive(40, false, false);
                    }
                    break;
                default:
                    break;
                }
                cursorActive = false;
                moveCursor();
            }
            if (event == 5) {
                switch (arg) {
                case -2:
                    if (taskState[40] == 0) {
                        updateActive(40, false, true);
                    }
                    break;
                case 2:
                    MenuScreen.openDialog(6);
                    lastChoice = 1;
                    break;
                case 3:
                    MenuScreen.openDialog(6);
                    lastChoice = 0;
                    break;
                default:
                    break;
                }
            }
            if (event == 6) {
                taskState[40] = 1;
                taskParams[40][2] = 240 << 8;
            }
            if (event == 7) {
                taskState[40] = 2;
                taskParams[40][2] = 0;
            }
            break;
        case 6:
            MenuScreen.handleScreen6(event, arg);
            break;
        case 8:
            MenuScreen.handleScreen8(event, arg);
            break;
        case 9:
            if (event == 0) {
                if (curEvent[0][2] == 2) {
                    selectChannel(32);
                }
                setPendingTarget(9);
                MenuScreen.pushScreen();
                pendingRedraw = true;
                MenuScreen.showScreen(MenuScreen.parentOf(selectedId), true);
                if (curEvent[0][6] == 1) {
                    setEnabled(9, 6, false);
                    setAltFrame(9, 2, true);
                    setEscapedLabel(9, 2, currentHelp);
                    setShortAt(9, 2, 10, 0);
                } else {
                    setEnabled(9, 6, false);
                    setAltFrame(9, 2, false);
                    setShortAt(9, 2, 10, 1);
                }
                setEscapedLabel(9, 5, currentSubtitle);
                setEscapedLabel(9, 1, currentTitle);
                MenuScreen.layoutScreen();
                cursorActive = false;
                extraIndex = 1;
                MenuScreen.setHighlighted(9, 3 + extraIndex, true);
                currentKey = 9;
            }
            if (event == 1) {
                clearPendingTarget();
                if (Unit.activeActor != null) {
                    byte cursorCnt = Unit.activeActor.kind2;
                }
                if (Unit.pendingState == 1) {
                    Unit.pendingState = -1;
                }
            }
            if (event == 3) {
                if (pendingRedraw) {
                    pendingRedraw = false;
                }
                MenuScreen.drawOverlay();
                updateAnimations(selectedId);
                MenuScreen.setHighlighted(9, 3 + extraIndex, true);
            }
            if (event == 2) {
                currentKey = 9;
                if ((Display2.isKeyHeld(5) || Display2.isKeyHeld(11)) && currentKey == 9) {
                    MenuScreen.pressButton(9, 3 + extraIndex);
                } else if ((Display2.isKeyHeld(3) || Display2.isKeyHeld(10)) && currentKey == 9) {
                    // extraIndex is kept between 0 and 1: increments happen only from 0, and
                    // decrements only above 0. Setup starts it at 1.
                    if (extraIndex <= 0) {
                        selectChannel(35);
                        MenuScreen.setHighlighted(9, 3 + extraIndex, false);
                        extraIndex++;
                        MenuScreen.setHighlighted(9, 3 + extraIndex, true);
                    }
                } else if ((Display2.isKeyHeld(4) || Display2.isKeyHeld(12)) && currentKey == 9) {
                    if (extraIndex > 0) {
                        selectChannel(35);
                        MenuScreen.setHighlighted(9, 3 + extraIndex, false);
                        extraIndex--;
                        MenuScreen.setHighlighted(9, 3 + extraIndex, true);
                    }
                } else if (Display2.isKeyHeld(6) && currentKey == 9) {
                    if (isVisible(9, 6)) {
                        MenuScreen.pressButton(28, 8);
                    }
                }
            }
            if (event == 5) {
                // Buttons 3 and 4 close the dialog, 3 through finishDialog(1) and 4 through
                // finishDialog(0). Button 6 only resets waitTimer.
                if (arg != 3 && arg != 4) {
                    if (arg == 6) {
                        waitTimer = 0;
                    }
                } else {
                    // With pendingAction 0, flag 3 is cleared only while actionTimer is negative.
                    // Any other pending action clears it and also disables item 0 of screen 2.
                    if (pendingAction == 0) {
                        if (actionTimer < 0) {
                            updateActive(3, false, false);
                        }
                    } else {
                        updateActive(3, false, false);
                        setEnabled(2, 0, false);
                    }
                    if (arg == 3) {
                        if (curEvent[0][2] == 54) {
                            selectChannel(29);
                        } else if (curEvent[0][2] != 1 && curEvent[0][2] != 2) {
                            if (curEvent[0][2] == 54) {
                                try {
                                    Thread.sleep(300);
                                } catch (Exception e) {
                                }
                            }
                            selectChannel(29);
                        }
                        Display2.consumeKey();
                        if (activeFlags[15] == false) {
                            clearHighlight();
                        }
                        MenuScreen.finishDialog(1);
                    } else {
                        Display2.consumeKey();
                        readyFlag = true;
                        confirmed = true;
                        selectChannel(35);
                        MenuScreen.finishDialog(0);
                        if (isActive(43) == false && isActive(15) == false && isActive(36) == false && isActive(12) == false) {
                            clearHighlight();
                        }
                        setActive(47, true);
                    }
                    // The screen is popped before the highlights beneath it are restored, so the
                    // tab or slot highlight lands on the screen underneath.
                    MenuScreen.popScreen();
                    if (isActive(34) == true) {
                        MenuScreen.setHighlighted(21, tabSlots[tabIndex], true);
                    }
                    if (isActive(45) == true && slotActive == false) {
                        MenuScreen.setHighlighted(13, slotIds[slotCursor], true);
                        return;
                    }
                }
            }
            break;
        case 10:
            MenuScreen.handleScreen10(event, arg);
            break;
        case 12:
            MenuScreen.handleScreen12(event, arg);
            break;
        case 13:
            MenuScreen.handleScreen13(event, arg);
            break;
        case 14:
            MenuScreen.handleScreen14(event, arg);
            break;
        case 15:
            MenuScreen.handleScreen15(event, arg);
            break;
        case 17:
            MenuScreen.handleScreen17(event, arg);
            break;
        case 20:
            if (event == 0) {
                countdown = 10;
                setPendingTarget(20);
                applyLayout();
                MenuScreen.resetLabels();
                MenuScreen.pushScreen();
                MenuScreen.showScreen(MenuScreen.parentOf(selectedId), true);
                MenuScreen.layoutScreen();
                resetState();
                Unit.clearTargets();
                setEnabled(3, 14, false);
                setEnabled(3, 16, false);
                pageCount = 0;
                pageGrid = new int[10][6];
                getTable(1);
                stepTable = getTable(4);
                setEscapedLabel(20, 12, ("" + playerState.values[7]));
                setEscapedLabel(20, 5, textFromCode(73));
                setEscapedLabel(20, 6, textFromCode(16));
                int cashVal;
                // The reward table is indexed by level - 2, so level must be at least 2 and within
                // the table's rows. Column 1 is the cash reward and column 2 the item reward; a
                // zero hides that reward's label.
                if ((cashVal = getTable(0)[playerState.values[7] - 2][1]) != 0) {
                    setEscapedLabel(20, 13, Display2.formatValue(cashVal, initialSlot, "\u00a0"));
                    addWinnings(cashVal);
                } else {
                    setAltFrame(20, 13, false);
                    setVisible(20, 14, false);
                }
                int eventId;
                if ((eventId = getTable(0)[playerState.values[7] - 2][2]) != 0) {
                    setEscapedLabel(20, 16, Display2.formatValue(eventId, initialSlot, "\u00a0"));
                    MenuScreen.addItemReward(eventId);
                } else {
                    setAltFrame(20, 16, false);
                    setVisible(20, 15, false);
                }
                MenuScreen.updateRewards();
                // stepTable is set only for the duration of setup and released afterwards.
                stepTable = null;
                cursorActive = false;
                currentKey = selectedId;
                MenuScreen.startReveal();
                // The intro channel is selected on the first tick rather than during setup. Setup
                // work therefore runs before it.
                introPending = true;
            }
            if (event == 2) {
                if (introPending) {
                    introPending = false;
                    selectChannel(1);
                }
                currentKey = selectedId;
                // countdown starts at 10 and drops by 2 per tick. The confirm keys are therefore
                // ignored for the first five ticks after the screen opens.
                if (countdown > 0) {
                    countdown -= 2;
                }
                if ((Display2.isKeyHeld(11) || Display2.isKeyHeld(5)) && currentKey == 20 && countdown <= 0) {
                    Display2.consumeKey();
                    MenuScreen.pressButton(20, 4);
                }
                updateAnimations(selectedId);
                if (showStats == 1) {
                    setEscapedLabel(20, 12, ("" + playerState.values[7]));
                    int cashVal2;
                    if ((cashVal2 = getTable(0)[playerState.values[7] - 2][1]) != 0) {
                        setEscapedLabel(20, 13, Display2.formatValue(cashVal2, initialSlot, "\u00a0"));
                    }
                    int eventId2;
                    if ((eventId2 = getTable(0)[playerState.values[7] - 2][2]) != 0) {
                        setEscapedLabel(20, 16, Display2.formatValue(eventId2, initialSlot, "\u00a0"));
                    }
                }
            }
            if (event == 1) {
                if (!activeFlags[12]) {
                    clearPendingTarget();
                }
                MenuScreen.hideRewards();
                showStats = 0;
                triggerEvents(37, playerState.values[7], -1, -1);
                pageGrid = null;
                if (Unit.lastMode != 2 && mode != 6) {
                    setActiveSimple(39, true);
                }
                MenuScreen.restoreScreen();
                MenuScreen.releaseScreen(20);
            }
            if (event == 5) {
                if (arg == 4) {
                    selectChannel(29);
                    maxEnergy = 300;

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {}
                    MenuScreen.showScreen(16, false);
                    setActiveSimple(16, false);
                    if (activeFlags[43] == true) {
                        Unit.refreshAll();
                    }
                    // The OR sets bit 2 and keeps the other bits of clearColor.
                    clearColor |= 2;
                    clearHighlight();

                    if (pendingSound) {
                        pendingSound = false;
                        setActiveSimple(12, true);
                    }
                }
            }
            if (event == 3) {
                MenuScreen.drawOverlay();
                // Column 9 works as a one-shot request: it is applied once and then reset to 0, so
                // the flags are applied on a single draw only.
                if (layerData[20][3][9] == 1) {
                    setShortAt(20, 3, 7, 1);
                    applyFlags(20, true);
                    setShortAt(20, 3, 9, 0);
                }
            }
            break;
        case 21:
            MenuScreen.handleScreen21(event, arg);
            break;
        case 25:
            MenuScreen.handleScreen25(event, arg);
            break;
        case 28:
            if (event == 0) {
                setPendingTarget(28);
                Unit2 actor = Unit.activeActor;
                String name;
                int nameId = 9;
                byte type = actor.facing;
                if (actor.kind2 == 1) {
                    type = actor.facing;
                    nameId = unitStats[type][10 + actor.focusGroup];
                    name = textFromCodeFormatted(unitStats[type][25], 1);
                } else {
                    name = "Castle";
                }
                setEscapedLabel(28, 6, name);
                setEscapedLabel(28, 2, textFromCode(115));
                // The upgrade button is locked and the alternate frame removed once progress meets
                // the value in column 44.
                if (Unit.progress[nameId] >= unitStats[type][44]) {
                    setAltFrame(28, 2, false);
                    MenuScreen.setLocked(28, 5, true);
                } else {
                    setAltFrame(28, 2, true);
                    MenuScreen.setLocked(28, 5, false);
                }
                setEscapedLabel(28, 3, Unit.progress[nameId] + "/" + unitStats[type][44]);
                setEscapedLabel(28, 4, textFromCode(102));
                int atk = unitStats[Unit.activeActor.facing][27 + actor.focusGroup];
                setEscapedLabel(28, 11, "" + atk);
                int dodge = unitStats[Unit.activeActor.facing][30 + actor.focusGroup];
                setEscapedLabel(28, 12, "" + dodge);
                int numStatus, posStatus;
                numStatus = Unit.getStatValue(nameId, 1);
                posStatus = Unit.getStatValue(nameId, 2);
                setShortAt(28, 1, 5, numStatus);
                setShortAt(28, 1, 6, posStatus);
                currentKey = 28;

                MenuScreen.pushScreen();
                MenuScreen.showScreen(MenuScreen.parentOf(selectedId), true);
                MenuScreen.layoutScreen();
                cursorActive = false;
                selectChannel(32);
            }
            if (event == 1) {
                clearHighlight();
                clearPendingTarget();
                MenuScreen.restoreScreen();
            }
            if (event == 2) {
                if ((Display2.isKeyHeld(5) || Display2.isKeyHeld(11)) && currentKey == 28) {
                    if (MenuScreen.isPressed(28, 5) == false) {
                        MenuScreen.pressButton(28, slotIndexes[0]);
                    }
                } else if (Display2.isKeyHeld(6) && currentKey == 28) {
                    MenuScreen.pressButton(28, 8);
                } else if (Display2.isKeyHeld(19) && currentKey == 28) {
                    MenuScreen.pressButton(28, 7);
                    returnScreen = 28;
                }
                // Highlighting is toggled off and then on to refresh it each tick while button 5
                // is not pressed.
                if (MenuScreen.isPressed(28, 5) == false) {
                    MenuScreen.setHighlighted(28, slotIndexes[0], false);
                    MenuScreen.setHighlighted(28, slotIndexes[0], true);
                }
                currentKey = 28;
            }
            if (event == 3) {
                MenuScreen.drawOverlay();
                updateAnimations(selectedId);
            }
            if (event == 5) {
                if (arg == 5) {
                    if (Unit.pendingState == 1) {
                        Unit.confirmState = 1;
                        Unit.pendingState = -1;
                        selectChannel(29);
                        setActiveSimple(32, false);
                    }
                    // nameId and type are recomputed here because locals do not carry over between
                    // events. The rule matches setup: 9 unless the actor is kind 1.
                    int nameId = 9;
                    Unit2 actor = Unit.activeActor;
                    byte type = actor.facing;
                    if (actor.kind2 == 1) {
                        type = actor.facing;
                        nameId = unitStats[type][10 + actor.focusGroup];
                    }

                    MenuScreen.applyUpgrade(nameId, unitStats[type][44]);
                    if (selectedEntity == null || selectedEntity.index == -1) {
                        Unit.deselect();
                    }
                    Display2.consumeKey();
                    return;
                }
                if (arg == 7) {
                    Display2.consumeKey();
                    if (Unit.pendingState == 1) {
                        selectChannel(35);
                        Unit.pendingState = -1;
                        setActiveSimple(32, false);
                    }
                    if (selectedEntity == null || selectedEntity.index == -1) {
                        Unit.deselect();
                    }
                }
            }
            break;
        case 29:
            MenuScreen.handleScreen29(event, arg);
            break;
        case 32:
            MenuScreen.handleScreen32(event, arg);
            break;
        case 34:
            MenuScreen.handleScreen34(event, arg);
            break;
        case 38:
            MenuScreen.handleScreen38(event, arg);
            break;
        case 39:
            MenuScreen.handleScreen39(event, arg);
            break;
        case 40:
            MenuScreen.handleScreen40(event, arg);
            break;
        case 41:
            MenuScreen.handleScreen41(event, arg);
            break;
        case 42:
            MenuScreen.handleScreen42(event, arg);
            break;
        case 44:
            MenuScreen.handleScreen44(event, arg);
            break;
        case 45:
            MenuScreen.handleScreen45(event, arg);
            break;
        case 48:
            MenuScreen.handleScreen48(event, arg);
            break;
        case 49:
            MenuScreen.handleScreen49(event, arg);
            break;
        case 50:
            MenuScreen.handleScreen50(event, arg);
            break;
        case 51:
            if (event == 0) {
                MenuScreen.pushScreen();
                pendingRedraw = true;
                MenuScreen.showScreen(MenuScreen.parentOf(selectedId), true);
                MenuScreen.setHighlighted(49, pendingIds[queueIndex], true);
                setEscapedLabel(51, 2, currentSubtitle);
                if (curEvent[0][4] == 1) {
                    // optionValues rows hold pairs per choice: icon at choice << 1, frame at the
                    // next index. For example, choice 2 uses 4 and 5. Row 1 is used when
                    // curEvent[0][4] is 1.
                    MenuScreen.setIcon(optionValues[1][choice << 1]);
                    MenuScreen.setFrame(51, 3, optionValues[1][(choice << 1) + 1]);
                    MenuScreen.setFrame(51, 6, 1);
                    setEscapedLabel(51, 1, currentTitle + " " + textFromCode(7209 + (choice)));
                } else {
                    MenuScreen.setIcon(optionValues[0][choice << 1]);
                    MenuScreen.setFrame(51, 3, optionValues[0][(choice << 1) + 1]);
                    MenuScreen.setFrame(51, 6, 0);
                    setEscapedLabel(51, 1, currentTitle + " " + textFromCode(7234 + (choice)));
                }
                MenuScreen.layoutScreen();
            }
            if (event == 2) {
                currentKey = 51;
                if (Display2.isKeyHeld(5) || Display2.isKeyHeld(11)) {
                    MenuScreen.pressButton(51, 4);
                }
            }
            if (event == 3) {
                if (pendingRedraw) {
                    pendingRedraw = false;
                }
                updateAnimations(selectedId);
                MenuScreen.drawOverlay();
            }
            if (event == 5 && arg == 4) {
                Display2.consumeKey();
                selectChannel(29);
                updateActive(2, false, false);
                // finishDialog runs only when curEvent[0][2] is not negative.
                if (curEvent[0][2] >= 0) {
                    MenuScreen.finishDialog(1);
                }
                MenuScreen.popScreen();
            }
            break;
        case 55:
            MenuScreen.handleScreen55(event, arg);
            break;
        case 57:
            MenuScreen.handleScreen57(event, arg);
            break;
        case 58:
            handleScreen58(event, arg);
            break;
        default:
            break;
        }
    }

}
