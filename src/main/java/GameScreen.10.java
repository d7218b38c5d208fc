/*
 * Runs a stack of overlay menus and a shop screen for a canvas-based game. Each slot index maps
 * through menuIds to a menu id. applyMenuState opens or closes a slot and keeps the slot's
 * previous visibility, so updateMenus, run on stage event 2, can fire lock, open and close events
 * and draw the visible layers. addItem pushes messages onto a 14-entry stack and opens the message
 * box on the first push. handleStageEvent sets up on event 0, handles shop key input on event 1
 * and resets on event 3; item focus uses selIndex into itemIds, and grid focus uses cursor, whose
 * flag ids are cursor*40 plus an offset.
 */
import javax.microedition.midlet.MIDlet;

public class GameScreen extends BaseCanvas implements Updatable, Resources, DrawListener {
    public static boolean active = false;
    public static int defaultLimit = (initialCounts = new int[] { 10 })[0];
    static int counter;

    public static long activeTime;
    public static int sceneY;
    static boolean unlockedFlag;
    public static long deadline;

    static boolean itemSelected;
    public static int baseOffset = 0;
    public static int columnOffset;
    public static int altOffset;
    static int shopRank;
    public static boolean flagA = false;
    static int itemCount;
    private static boolean[] slotLocked;
    static boolean cursorVisible;
    /**
     * Holds a menu id, not a slot index; it is compared with menuIds values, and -1 means no menu
     * is selected.
     */
    public static int currentSlot = -1;

    /**
     * Holds a selected menu id that was displaced when a lower-index slot opened; the next close
     * of any slot restores it, and -1 means nothing is queued.
     */
    private static int queuedMenu = -1;
    /**
     * Forwards all three arguments to applyMenuState unchanged.
     */
    static void updateMenuState(int slotIndex, boolean visible, boolean notify) {
        applyMenuState(slotIndex, visible, notify);
    }

    /**
     * Opens the slot when visible is true and closes it when false. With notify set, it also plays
     * page 6 on open or page 7 on close. Slots 20 and 21 play their own sound effects when opened.
     */
    static void applyMenuState(int slotIndex, boolean visible, boolean notify) {
        if (visible) {
            if (slotIndex == 20) {
                GameEngine.playSoundEffect(defaultLimit, 9);
            } else if (slotIndex == 21) {
                GameEngine.playSoundEffect(defaultLimit, 10);
                // Builds versionUrl from localized text 10240 by replacing the first '%' with the
                // MIDlet-Version property; with version V, text "a%b" becomes "aVb". Text with no
                // '%' leaves versionUrl as it was.
                String url = getLocalizedText(10240);
                if (url != null) {
                    // the '%' marker is replaced by the MIDlet version
                    int marker = url.indexOf('%');
                    if (marker != -1) {
                        String version = ((MIDlet) GloftDMKP.host).getAppProperty("MIDlet-Version");
                        versionUrl = new StringBuffer().append(url.substring(0, marker)).append(version).append(url.substring(marker + 1)).toString();
                    }
                }
            }
        }
        // Clears the slot's flags word on every call, whether opening or closing, so a stale modal
        // bit (4) never outlives the call.
        slotValue[slotIndex] = 0;
        // This test equals visible || !notify. A close with notify set leaves the slot marked
        // visible, so the block further down can still play page 7 for it.
        if (visible || (!visible && !notify)) {
            setMenuVisible(slotIndex, visible);
        }
        if (visible) {
            int stateId = menuIds[slotIndex];
            GameEngine.prepareMenu();
            // Slot 8 is the only slot that keeps its row copy and drawing origin from before,
            // instead of being reset to 0,0.
            if (slotIndex != 8) {
                resetRowCopy(menuIds[slotIndex]);
                menuBounds[slotIndex][0] = 0;
                menuBounds[slotIndex][1] = 0;
                slotValue[slotIndex] = 0;
            }
            showPage(stateId, 0);
            // Counts opens; when updateMenus sees the slot close, it sends one event 1 per counted
            // open and drains the count back to 0.
            slotFlags[slotIndex] += 1;
            applyTriggers(15, menuIds[slotIndex], -1, -1);
            int openedId = menuIds[slotIndex];
            // When another menu is selected and its slot index is above the one being opened, that
            // menu is queued and the selection cleared. The menu is restored by the next close.
            if (currentSlot != -1 && currentSlot != openedId) {
                int currentIndex = GameEngine.indexOfValue(currentSlot);
                if (currentIndex > slotIndex) {
                    queuedMenu = currentSlot;
                    clearSelection();
                }
            }
        }
        if (!visible && queuedMenu != -1) {
            setSelectedId(queuedMenu);
            queuedMenu = -1;
        }
        if (notify && menuVisible[slotIndex]) {
            int stateId = menuIds[slotIndex];
            if (visible) {
                showPage(stateId, 6);
            } else {
                showPage(stateId, 7);
            }
        }
        if (visible && !menuVisible[slotIndex]) {
            menuVisiblePrev[slotIndex] = false;
        }
    }

    /**
     * Passing -1 asks whether any slot at all is visible; any other value must be a valid slot
     * index.
     */
    static boolean isMenuVisible(int slotIndex) {
        if (slotIndex == -1) {
            for (int i = 0; i < SLOT_COUNT; ++i) {
                if (menuVisible[i]) {
                    return true;
                }
            }
            return false;
        }
        return menuVisible[slotIndex];
    }

    static int selIndex;
    static int savedIndex;
    /**
     * Always passes notify as false, so the visibility flag is set directly and no page 6 or 7 is
     * shown.
     */
    static void setMenuVisibleOnly(int slotIndex, boolean visible) {
        applyMenuState(slotIndex, visible, false);
    }

    /**
     * Keeps the old value in menuVisiblePrev so updateMenus can spot open and close transitions
     * once per pass.
     */
    static void setMenuVisible(int slotIndex, boolean visible) {
        menuVisiblePrev[slotIndex] = menuVisible[slotIndex];
        menuVisible[slotIndex] = visible;
    }

    public static int counterG;
    static byte entryMode;

    /**
     * The first loop finds the lowest slot that was visible with the modal bit 4 set; every slot
     * above it counts as covered. With no modal, the default of SLOT_COUNT-1 covers nothing. The
     * second loop walks from the last slot down to slot 0, so slot 0 is handled last.
     */
    private static void updateMenus() {
        int highestVisibleModal = SLOT_COUNT - 1;
        for (int i = 0; i < SLOT_COUNT; ++i) {
            if (menuVisiblePrev[i] && (slotValue[i] & 4) != 0) {
                highestVisibleModal = i;
                break;
            }
        }
        for (int i = SLOT_COUNT - 1; i >= 0; --i) {
            // Slots with hint 1 are skipped completely, so their previous visibility is not synced
            // either.
            if (hints[i] == 1) {
                continue;
            }
            int id = menuIds[i];
            // Covered or previously hidden slots get event 10 once when they lose the lock, and
            // uncovered visible ones get event 9 once when they gain it; slotLocked stops either
            // event from repeating.
            if (i > highestVisibleModal || !menuVisiblePrev[i]) {
                if (slotLocked[i]) {
                    slotLocked[i] = false;
                    handleEvent(id, 10, 0);
                }
            } else {
                if (!slotLocked[i]) {
                    slotLocked[i] = true;
                    handleEvent(id, 9, 0);
                }
                if (menuVisible[i]) {
                    int index = i;
                    id = menuIds[index];
                    // Drawing is gated by the static visible flag. Once the selected menu is
                    // drawn, visible drops to false unless notifyFlag is 1. Example: with
                    // currentSlot = menuIds[5] and visible true, slots from the top down to 5 are
                    // drawn and slots 4 to 0 are skipped.
                    if (visible || currentSlot == -1 || currentSlot == id) {
                        if (visible || currentSlot == -1) {
                            handleEvent(id, 3, 0);
                        }
                        drawLayer(id, menuBounds[index][0], menuBounds[index][1]);
                        handleEvent(id, 4, 0);
                        if (visible && currentSlot == id && notifyFlag != 1) {
                            visible = false;
                        }
                    }
                    if (i == 22) {
                        unlockedFlag = true;
                    }
                }
            }
            // On a close, event 1 is sent once per open counted in slotFlags, then trigger 14
            // fires for the menu.
            if (menuVisiblePrev[i] && !menuVisible[i]) {
                while (slotFlags[i] > 0) {
                    slotFlags[i] -= 1;
                    handleEvent(id, 1, 0);
                }
                applyTriggers(14, id, -1, -1);
            }
            // Syncing here makes each open or close transition seen exactly once.
            menuVisiblePrev[i] = menuVisible[i];
        }
        // Dirty flags last only for one menu pass and are cleared after every slot has been
        // handled.
        for (int i = 0; i < dirtyFlags.length; ++i) {
            dirtyFlags[i] = 0;
        }
    }

    static String currentName;
    static String currentTitle;
    static String currentBody;
    static void showLabel(int itemId, String kindName) {
        addItem(itemId, kindName, -1, -1, null);
    }

    public static byte mode = 0;
    /**
     * Clears dirty, then pushes item 1 with cell count 51; x and y become the stack's width and
     * height.
     */
    static void showText(String kindName, int x, int y) {
        dirty = false;
        addItem(1, kindName, 51, -1, null, x, y, "");
    }

    static void addEntryWithId(int itemId, String kindName, int entryId) {
        addItem(itemId, kindName, entryId, -1, "");
    }

    static void openUrl() {
        // Adds a language parameter to the support URL before handing it to BaseCanvas.openUrl.
        BaseCanvas.openUrl(new StringBuffer().append(supportUrl).append("&lg=").append("ru").toString());
    }

    static void addTitleEntry(String primary, String secondary) {
        addItem(3, primary, 25, -1, secondary);
    }

    /**
     * The array index is the slot index and the value is the menu id; GameEngine.indexOfValue maps
     * back from an id to a slot.
     */
    static final int[] menuIds = { 38, 10, 51, 9, 11, 7, 15, 50, 8, 52, 31, 32, 44, 33, 36, 49, 20, 42, 25, 58, 40, 41, 34, 1, 12, 19, 57, 29, 47, 39, 26, 53, 28, 14, 21, 45, 48, 3, 17, 6, 5, 18, 4, 24, 55, 13, 54, 2 };
    static final int SLOT_COUNT;
    /**
     * The four shop items; selIndex ranges over 0 to 3, and flags for screen 13 are keyed by these
     * ids.
     */
    static final int[] itemIds = { 7, 6, 4, 8 };

    public static Sprite[][] cellGrid;
    static int stackSize;

    static void addItem(int itemId, String primary, int cellCount, int direction, String secondary) {
        addItem(itemId, primary, cellCount, direction, secondary, -1, -1, "");
    }

    static int[][] stackData;
    static String[] slotNames;
    static String[] slotTexts;
    static String[] slotLabels;
    static int stackWidth;
    static int stackHeight;
    private static boolean suppressed;
    private static int lockedItem;

    /**
     * Closes slot 40 before pushing. When 14 entries are already stacked, the new item is dropped
     * silently. currentName, currentTitle and currentBody always come from entry 0, so the oldest
     * entry stays current. Width and height are overwritten by every push.
     */
    private static void addItem(int itemId, String primary, int cellCount, int direction, String secondary, int width, int height, String extra) {
        if (isMenuVisible(40)) {
            applyMenuState(40, false, false);
        }
        if (stackSize >= 14) {
            return;
        }
        int index = stackSize;
        stackData[index][0] = itemId;
        stackData[index][1] = 1;
        stackData[index][6] = 0;
        stackData[index][2] = cellCount;
        stackData[index][4] = direction;
        stackData[index][3] = 0;
        slotNames[index] = primary;
        slotTexts[index] = secondary;
        slotLabels[index] = extra;
        stackSize = stackSize + 1;
        currentName = slotNames[0];
        currentTitle = slotTexts[0];
        currentBody = slotLabels[0];
        stackWidth = width;
        stackHeight = height;
        // Only the first push opens the message box; later pushes just queue behind it.
        if (stackSize == 1) {
            GameEngine.openMessageBox();
        }
    }

    public static Renderer panel;
    public static int cursor;
    public static int cursorRow;
    private static String supportUrl;
    public static byte layoutFlag;

    /**
     * Event codes: 0 sets up, 1 handles input each frame, 2 updates and draws menus, 3 leaves, and
     * 4 reapplies the highlights.
     */
    private static void handleStageEvent(int e) {
        if (e == 0) {
            resetTimers();
            GameEngine.clearBuffers();
            for (int i = 0; i < SLOT_COUNT; ++i) {
                resetRowCopy(i);
            }
            // Slots 47 and 37 always open; entryMode 1 chooses slot 44 over the shop slot 45, and
            // event 3 resets entryMode to 0.
            applyMenuState(47, true, false);
            applyMenuState(37, true, false);
            if (entryMode == 1) {
                applyMenuState(44, true, false);
            } else {
                applyMenuState(45, true, false);
            }
            GameEngine.initCache();
            applyTriggers(13, -1, -1, -1);
            int defaultMetric = counterG;
            itemSelected = true;
            selIndex = savedIndex;
            cursor = 0;
            GameEngine.updateUnits();
            lockedItem = -1;
            // When lastKey2 is 13, lastKeyCount names a locked item and selIndex moves to its
            // position. If that id is not in itemIds, selIndex keeps the value restored from
            // savedIndex.
            if (lastKey2 == 13) {
                lockedItem = lastKeyCount;
                for (int i = 0; i < itemIds.length; ++i) {
                    if (itemIds[i] == lockedItem) {
                        selIndex = i;
                    }
                }
                if (!isSlotReady()) {
                    itemSelected = false;
                }
            }
            // With no locked item yet but a focused renderer slot, the item under selIndex becomes
            // locked.
            if (lockedItem == -1 && Renderer.focusSlot >= 0) {
                lockedItem = itemIds[selIndex];
                if (!isSlotReady()) {
                    itemSelected = false;
                }
                GameEngine.updateGridCell(Renderer.focusSlot, columnOffset);
            }
            if (isMenuVisible(45)) {
                GameEngine.setFlag(13, itemIds[selIndex], true);
                GameEngine.sendCommand(13, itemIds[selIndex]);
                GameEngine.updateScrollBars();
                // Counts items whose field 2 on screen 13 is below 240. For example, values 100,
                // 250, 200 and 240 give itemCount 2. Vertical moves use this count to pick scroll
                // page 0 or 1.
                itemCount = 0;
                for (int i = 0; i < itemIds.length; ++i) {
                    if (cellData[13][itemIds[i]][2] < 240) {
                        itemCount += 1;
                    }
                }
                setEnabled(13, 10, isSlotReady());
                if (!isSlotReady()) {
                    GameEngine.updateGridCell(Renderer.focusSlot, columnOffset);
                    if (lockedItem == itemIds[2]) {
                        cursor = 1;
                    }
                    new StringBuffer().append("s_shopScroll_PressedButton : ").append(itemIds[2]).toString();
                    Object shopBuyMenu = null;
                    GameEngine.updateGridCell(Renderer.focusSlot, columnOffset);
                    if (cursor != 1) {
                        GameEngine.setFlag(23, Renderer.focusSlot, true);
                    }
                    // Each grid cell owns a block of 40 flag ids on screen 23; cursor 2, for
                    // example, uses ids 80 to 119, with offsets 0 and 1 for its highlight.
                    GameEngine.setFlag(23, cursor * 40 + 0, true);
                    GameEngine.setFlag(23, cursor * 40 + 1, true);
                }
                GameEngine.setScrollPage(0);
                cursorVisible = false;
            }
        }
        // Re-marks the selected item, and also the grid cell highlight when focus is in the grid.
        if (e == 4) {
            GameEngine.setFlag(13, itemIds[selIndex], true);
            if (!itemSelected) {
                GameEngine.setFlag(23, cursor * 40 + 0, true);
            }
        }
        if (e == 1) {
            short[] selection = player.selected;
            selection = player.selected;
            selection = player.selected;
            selection = player.selected;
            // leaving this block early skips the shop widget refresh at its end
            input: {
                // All shop input is ignored while slot 1 is visible or lockedAll is set.
                if (!isMenuVisible(1) && !lockedAll) {
                    if (BaseCanvas.isKeyHeld(19) && currentScreenId == 13 && isSlotReady()) {
                        if (lockedItem == -1) {
                            GameEngine.sendCommand(13, 10);
                            BaseCanvas.consumeKey();
                        }
                    } else {
                        // While itemSelected is true, keys move between items; when it is false,
                        // they move the grid cursor.
                        if (itemSelected) {
                            // When the locked item is selected, only keys 2 or 14 act: they move
                            // focus into the grid.
                            if (lockedItem == itemIds[selIndex]) {
                                if (!BaseCanvas.isKeyHeld(2) && !BaseCanvas.isKeyHeld(14) || currentScreenId != 13 || !isSlotReady()) {
                                    break input;
                                }
                                itemSelected = false;
                                GameEngine.setFlag(23, cursor + 1, true);
                                GameEngine.updateGridCell(cursor, columnOffset);
                                break input;
                            }
                            if ((BaseCanvas.isKeyHeld(3) || BaseCanvas.isKeyHeld(10)) && currentScreenId == 13 && isSlotReady()) {
                                // Moving back goes from 0 to 1 and otherwise down by one, and it
                                // stops at 1. For example, 3 goes to 2, then 1, then stops; index
                                // 0 is never reached this way.
                                if (lockedItem != -1 || selIndex < 0 || selIndex == 1) {
                                    break input;
                                }
                                selectChannel(35);
                                GameEngine.setFlag(13, itemIds[selIndex], false);
                                if (selIndex == 0) {
                                    selIndex += 1;
                                } else {
                                    selIndex -= 1;
                                }
                                if (itemCount > selIndex) {
                                    GameEngine.setScrollPage(0);
                                }
                                int item = itemIds[selIndex];
                                GameEngine.setFlag(13, item, true);
                                GameEngine.sendCommand(13, item);
                                GameEngine.updateScrollBars();
                            } else if ((BaseCanvas.isKeyHeld(4) || BaseCanvas.isKeyHeld(12)) && currentScreenId == 13 && isSlotReady()) {
                                // Moving forward is blocked above index 2, that is, length minus
                                // 2. Index 0 jumps to 2, skipping 1, and other indices go up by
                                // one; for example, 0 goes to 2, then 3.
                                if (selIndex > itemIds.length - 2) {
                                    break input;
                                }
                                selectChannel(35);
                                GameEngine.setFlag(13, itemIds[selIndex], false);
                                if (selIndex == 0) {
                                    selIndex += 2;
                                } else {
                                    selIndex += 1;
                                }
                                if (itemCount - 1 < selIndex) {
                                    GameEngine.setScrollPage(1);
                                }
                                int item = itemIds[selIndex];
                                GameEngine.setFlag(13, item, true);
                                GameEngine.sendCommand(13, item);
                                GameEngine.updateScrollBars();
                            } else if ((BaseCanvas.isKeyHeld(2) || BaseCanvas.isKeyHeld(14)) && currentScreenId == 13 && isSlotReady()) {
                                // At shop rank 3, entering the grid is refused while Actor.imageA
                                // is null or its first element is 100.
                                if (shopRank == 3 && (Actor.imageA == null || Actor.imageA[0] == 100)) {
                                    break input;
                                }
                                if (cursorVisible) {
                                    cursorVisible = false;
                                }
                                GameEngine.updateScrollBars();
                                // Writes 127 to field 8 of the chosen item; returning from the
                                // grid with keys 1 or 8 writes 123 to the same field.
                                setShortAt(13, itemIds[selIndex], 8, 127);
                                selectChannel(35);
                                if (lockedItem == itemIds[selIndex] || lockedItem == -1) {
                                    itemSelected = false;
                                    GameEngine.updateGridCell(cursor, columnOffset);
                                }
                            }
                        } else {
                            if ((BaseCanvas.isKeyHeld(3) || BaseCanvas.isKeyHeld(10)) && currentScreenId == 13 && isSlotReady()) {
                                // The cursor never goes below 0. The old cell's highlight is
                                // cleared, but when its offset 1 flag was already seen, field 13
                                // of that flag is set to 2 instead of being cleared.
                                if (cursor <= 0) {
                                    break input;
                                }
                                selectChannel(35);
                                if (cursorVisible) {
                                    cursorVisible = false;
                                    GameEngine.setFlagBit(cursor, false);
                                }
                                if (GameEngine.isSeen(23, cursor * 40 + 1)) {
                                    GameEngine.setFlag(23, cursor * 40 + 0, false);
                                    setShortAt(23, cursor * 40 + 1, 13, 2);
                                } else {
                                    GameEngine.setFlag(23, cursor * 40 + 0, false);
                                    GameEngine.setFlag(23, cursor * 40 + 1, false);
                                }
                                cursor -= 1;
                                // Whether to scroll depends on the parity of the new cursor, on
                                // suppressed and on layoutFlag. For example, with suppressed
                                // false, moving from 3 to 2 gives no scroll, while moving from 2
                                // to 1 scrolls by twice the column offset.
                                if (cursor % 2 == 1 && !suppressed || cursor % 2 == 0 && suppressed && layoutFlag == 1 || cursor % 2 == 1 && suppressed && layoutFlag == 0) {
                                    panel.scrollTo(panel.getColumnOffset(cursor) << 1, 0);
                                }
                                GameEngine.updateScrollBars();
                                if (cursor <= 0) {
                                    suppressed = false;
                                }
                                GameEngine.updateGridCell(cursor, columnOffset);
                            } else if (BaseCanvas.isKeyHeld(17) && currentScreenId == 13 && isSlotReady()) {
                                // Sends offset 8 of the cell's block when that flag is set,
                                // otherwise offset 37, and otherwise nothing; for cursor 1, that
                                // is command 48 or 77.
                                int command = cursor * 40;
                                if (isFlag10Set(23, cursor * 40 + 8)) {
                                    command += 8;
                                } else {
                                    if (!isFlag10Set(23, cursor * 40 + 37)) {
                                        break input;
                                    }
                                    command += 37;
                                }
                                GameEngine.onCommand(cursor, command);
                            } else if ((BaseCanvas.isKeyHeld(4) || BaseCanvas.isKeyHeld(12)) && currentScreenId == 13 && isSlotReady()) {
                                // The cursor stops one short of panel.scrollX; reaching that cell
                                // sets suppressed, and moving back to 0 clears it again.
                                if (panel.scrollX - cursor == 1) {
                                    break input;
                                }
                                if (cursorVisible) {
                                    cursorVisible = false;
                                    GameEngine.setFlagBit(cursor, false);
                                }
                                if (GameEngine.isSeen(23, cursor * 40 + 1)) {
                                    GameEngine.setFlag(23, cursor * 40 + 0, false);
                                    setShortAt(23, cursor * 40 + 1, 13, 2);
                                } else {
                                    GameEngine.setFlag(23, cursor * 40 + 0, false);
                                    GameEngine.setFlag(23, cursor * 40 + 1, false);
                                }
                                cursor += 1;
                                if (cursor % 2 == 0 && !suppressed || cursor % 2 == 1 && suppressed && layoutFlag == 1 || cursor % 2 == 0 && suppressed && layoutFlag == 0) {
                                    panel.scrollTo(-panel.getColumnOffset(cursor) << 1, 0);
                                }
                                selectChannel(35);
                                GameEngine.updateScrollBars();
                                GameEngine.updateGridCell(cursor, columnOffset);
                                if (panel.scrollX - cursor == 1) {
                                    suppressed = true;
                                }
                            } else if ((BaseCanvas.isKeyHeld(2) || BaseCanvas.isKeyHeld(14)) && currentScreenId == 13 && isSlotReady()) {
                                if (GameEngine.isSeen(23, 1 + cursor * 40)) {
                                    break input;
                                }
                                // Inside the grid, keys 2 or 14 only select channel 35, and only
                                // at shop ranks other than 1 to 3; here itemSelected is false, so
                                // the first test always fails.
                                if (itemSelected || shopRank != 1 && shopRank != 2 && shopRank != 3) {
                                    selectChannel(35);
                                }
                            } else if ((BaseCanvas.isKeyHeld(1) || BaseCanvas.isKeyHeld(8)) && currentScreenId == 13 && isSlotReady()) {
                                selectChannel(35);
                                if (cursorVisible) {
                                    cursorVisible = false;
                                    GameEngine.setFlagBit(cursor, false);
                                }
                                setShortAt(13, itemIds[selIndex], 8, 123);
                                if (GameEngine.isSeen(23, cursor * 40 + 1)) {
                                    GameEngine.setFlag(23, cursor * 40 + 0, false);
                                    setShortAt(23, cursor * 40 + 1, 13, 2);
                                } else {
                                    GameEngine.setFlag(23, cursor * 40 + 0, false);
                                    GameEngine.setFlag(23, cursor * 40 + 1, false);
                                }
                                itemSelected = true;
                            } else if ((BaseCanvas.isKeyHeld(5) || BaseCanvas.isKeyHeld(11)) && currentScreenId == 13) {
                                BaseCanvas.consumeKey();
                                if (cursorVisible || isFlag10Set(23, cursor * 40 + 3) && isSlotReady() || Renderer.focusSlot >= 0 && Renderer.focusSlot != cursor
                                        || !isSlotReady() && Renderer.focusSlot <= 0 && Renderer.focusSlot != cursor) {
                                    break input;
                                }
                                cursorRow = cursor;
                                GameEngine.updateGridCell(cursorRow, altOffset);
                            }
                            // Checked outside the else-if chain, so key 6 can fire in the same
                            // frame as another key and sends offset 5 of the cell's block.
                            if (BaseCanvas.isKeyHeld(6) && currentScreenId == 13 && isSlotReady()) {
                                GameEngine.onCommand(cursorRow = cursor, cursor * 40 + 5);
                            }
                        }
                        isSlotReady();
                        // Keeps offset 26 of the current cell set while the cursor marker shows.
                        if (cursorVisible && !GameEngine.isFlagSet(23, cursor * 40 + 26)) {
                            GameEngine.setFlag(23, cursor * 40 + 26, true);
                        }
                        if (isMenuVisible(45) && !GameEngine.isFlagSet(13, itemIds[selIndex])) {
                            GameEngine.setFlag(13, itemIds[selIndex], true);
                        }
                        // shopRank indexes priceSteps for the price text. Arrow 29 is enabled
                        // below the last step and arrow 28 above step 1, both only when the item
                        // column has focus and no item is locked.
                        int rank = shopRank;
                        if (isMenuVisible(45)) {
                            setTextFromCode(13, 31, priceSteps[rank]);
                            setFlag10(13, 29, itemSelected && rank < priceSteps.length - 1 && lockedItem == -1);
                            setFlag10(13, 28, itemSelected && rank > 1 && lockedItem == -1);
                            GameEngine.setFlag(13, 30, itemSelected);
                        }
                    }
                }
            }
            // Runs even when input was skipped or a branch left early, so pending work and units
            // keep updating every frame.
            GameEngine.processPending();
            GameEngine.updateUnits();
            GameEngine.updateFlags();
        }
        if (e == 2) {
            // The menu pass runs before the turn update, so transitions are handled against the
            // visibility of this frame.
            updateMenus();
            GameEngine.updateTurn();
        }
        if (e == 3) {
            centerCamera();
            // Copies savedCursor into savedIndex, and the next event 0 restores selIndex from it.
            savedIndex = savedCursor;
            resetTimers();
            entryMode = 0;
        }
    }

    /**
     * When set to 1, the static visible flag stays set after the selected menu is drawn, so lower
     * slots keep being drawn.
     */
    public static byte notifyFlag = 0;
    public static int currentIndex = 0;
    /**
     * Indexed by shopRank; the arrow rules in event 1 treat index 1 and the last index as the ends
     * of the range.
     */
    private static int[] priceSteps;
    static short cursorIndex = -1;
    public static byte[] dirtyFlags;
    static boolean[] menuVisible;
    static boolean[] menuVisiblePrev;
    /**
     * Per slot, the x,y origin that updateMenus passes to drawLayer; opening a slot resets it to
     * 0,0, except for slot 8.
     */
    static int[][] menuBounds;
    /**
     * Per slot flags word; bit 4 marks a modal slot that covers every slot above it in
     * updateMenus.
     */
    static int[] slotValue;
    /**
     * Per slot count of opens not yet matched by a close event.
     */
    private static int[] slotFlags;
    /**
     * A hint of 1 keeps a slot out of updateMenus altogether.
     */
    static byte[] hints;
    private static int savedCursor;
    /**
     * Indexed as [screen][cell id][field]; screen 13 holds the shop items, and the shop reads
     * field 2 against 240.
     */
    static short[][][] cellData;

    public static boolean stateFlag;
    public static boolean sceneReady;
    public static int scrollOffset = 0;
    static byte subMode = 0;
    /**
     * The drawing gate in updateMenus; it drops to false after the selected menu is drawn, unless
     * notifyFlag is 1.
     */
    public static boolean visible = true;
    public static boolean autoMode;
    public static boolean keyLocked = false;
    public static byte[] primaryBuffer = null;
    public static byte[] secondaryBuffer = null;
    public static boolean lockedAll;
    static Player player;
    public static String versionUrl;
    public static boolean dirty;
    static int lastKey2;
    static int lastKeyCount;
    public static int currentScreenId;
}
