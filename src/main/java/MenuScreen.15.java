import java.util.Date;

public final class MenuScreen extends GameState {

    static void saveCharacter() {
        // Each entity in the first cell stores its state before the record is built; empty slots
        // are skipped.
        for (int i = 0; i < Entity.grid[0][0].length; i++) {
            if (Entity.grid[0][0][i] != null) {
                Entity.grid[0][0][i].storeState();
            }
        }
        String recordName = "CHARACTER";
        // The size allows one byte per stat and two per attribute; e.g. 10 stats, 4 attributes, 3
        // inventory items and 5 flags give 10 + 8 + 1 + 3 + 5 = 27 bytes.
        int size = Entity.tileFlags.length + (Entity.savedPositions.length << 1);
        // one byte for the inventory count
        size++;
        if (GameState.extraData != null) {
            size += GameState.extraData.length;
        }
        byte[] data = new byte[size + GameState.saveData.length];
        int offset = 0;
        for (int i = 0; i < Entity.tileFlags.length; i++) {
            offset = Display2.writeByte(data, offset, Entity.tileFlags[i]);
        }
        for (int i = 0; i < Entity.savedPositions.length; i++) {
            offset = Display2.writeShort(data, offset, Entity.savedPositions[i]);
        }
        int end;
        if (GameState.extraData != null) {
            // The count is one byte, so only the low 8 bits of the inventory length are stored.
            end = Display2.writeByte(data, offset, (byte) GameState.extraData.length);
            for (int i = 0; i < GameState.extraData.length; i++) {
                end = Display2.writeByte(data, end, GameState.extraData[i]);
            }
        } else {
            // A zero count is still written when there is no inventory, so the flags always start
            // right after the count byte and the layout can be read back the same way.
            end = Display2.writeByte(data, offset, (byte) 0);
        }
        for (int i = 0; i < GameState.saveData.length; i++) {
            end = Display2.writeByte(data, end, GameState.saveData[i]);
        }
        try {
            Display2.saveRecord(recordName, data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static boolean isLocked(int index) {
        if (!isUnlocked(index)) {
            return true;
        }
        return false;
    }

    private static int dayOfWeek(Date date) {
        // Date.toString() starts with the three-letter English day name.
        String day = date.toString().substring(0, 3);
        // Monday is 0 and Sunday is 6; a name that matches nothing also gives 0.
        int result = 0;
        if (day.equals("Mon")) {
            result = 0;
        } else if (day.equals("Tue")) {
            result = 1;
        } else if (day.equals("Wed")) {
            result = 2;
        } else if (day.equals("Thu")) {
            result = 3;
        } else if (day.equals("Fri")) {
            result = 4;
        } else if (day.equals("Sat")) {
            result = 5;
        } else if (day.equals("Sun")) {
            result = 6;
        }
        return result;
    }

    /**
     * Each pass hides the screen stored in slot 5 of entry 0 before popping, until no dialog
     * remains.
     */
    static void closeAllDialogs() {
        while (reloadLevelImages()) {
            GameState.applyActive(GameState.curEvent[0][5], false, false);
            popQueue();
        }
    }

    /**
     * The event-200 queue entry needs a real element and an idle state, but event 5 is always
     * dispatched, even with element -1.
     */
    static void fireAction(int screen, int element) {
        if (element != -1 && !isBusy()) {
            boolean[] buttonStates = GameState.activeFlags;
            GameState.triggerEvents(200, screen, element, -1);
        }
        GameState.handleEvent(screen, 5, element);
    }

    /**
     * Focus is stored even when a part is -1; the element is only activated when both are set.
     */
    static void setFocus(int screen, int element) {
        GameState.focusX = screen;
        GameState.focusY = element;
        if (screen != -1 && element != -1) {
            GameState.setAltFrame(GameState.focusX, GameState.focusY, true);
        }
    }

    private static void updateQueueTimers() {
        if (Entity.focus != null && Entity.focus.lifetime != null
                && (Entity.focus.lifetime.length <= 1 || Entity.focus.lifetime[0] != null)) {
            if (Entity.focus != null) {
                for (int i = 0; i < Entity.focus.lifetime.length; i++) {
                    Entity item = Entity.focus.lifetime[i];
                    int remaining;
                    // The remaining time is the duration minus the time since start; a negative
                    // value means the item has finished.
                    if ((remaining = Entity.focus.lifetime[i].duration
                            - (int) (GameState.accumulatedTimeMs - Entity.focus.lifetime[i].startTime)) >= 0) {
                        // The product is taken in long so the multiply by 100 cannot overflow int;
                        // e.g. totalTime 60000 with 15000 left gives 75 percent.
                        int percent = (int) ((Entity.focus.lifetime[i].totalTime - remaining) * 100L
                                / Entity.focus.lifetime[i].totalTime);
                        short barWidth = GameState.defaultScreenData[53][3][5];
                        // Each queue row takes 19 elements, so row i uses elements i*19+3 to
                        // i*19+8; both bars scale the base width of element 3.
                        GameState.setShortAt(53, i * 19 + 3, 5, barWidth * percent / 100);
                        GameState.setShortAt(53, i * 19 + 4, 5, barWidth * percent / 100);
                        // The remaining time is divided by 1000 before formatting, so it is shown
                        // in whole seconds.
                        GameState.setEscapedLabel(53, i * 19 + 5, GameState.formatTime(remaining / 1000));
                        GameState.setEscapedLabel(53, i * 19 + 8, String.valueOf(item.getAmount()));
                    } else {
                        Entity.focus.lifetime[i].finish();
                        GameState.setEscapedLabel(53, i * 19 + 5, GameState.textFromCode(182));
                        GameState.setEscapedLabel(53, i * 19 + 8, GameState.textFromCode(181));
                        GameState.setVisible(53, i * 19 + 7, false);
                        short barWidth = GameState.defaultScreenData[53][3][5];
                        GameState.setShortAt(53, i * 19 + 3, 5, barWidth);
                        GameState.setShortAt(53, i * 19 + 4, 5, barWidth);
                        // A finished item is shown with full bars and its progress pinned to its
                        // duration before the queue is rebuilt.
                        Entity.focus.lifetime[i].progress = Entity.focus.lifetime[i].duration;
                        Entity.focus.rebuildQueue();
                        Entity.focus.updateStatus(20);
                    }
                }
            }
            ScrollBar panel = GameState.panel;
            int ticks = Display2.frameStamp;
            // The panel is repainted on every tick that passes the check, even when the queue is
            // empty.
            panel.invalidate();
            return;
        }
    }

    private static void setRowsActive(boolean active) {
        // Five rows: elements 13 to 17 are activated and 19 to 23 enabled together.
        for (int i = 0; i < 5; i++) {
            GameState.setAltFrame(40, i + 13, active);
            GameState.setEnabled(40, i + 19, active);
        }
    }

    /**
     * Event 0 sets the screen up, 1 tears it down, 2 handles keys, 3 draws and 5 handles the
     * element passed by fireAction.
     */
    public static void handleSelectScreen(int event, int element) {
        if (event == 0) {
            if (GameState.focusIndex != 49) {
                GameState.setPendingTarget(49);
            }
            GameState.upperRowActive = false;
            GameState.lowerRowActive = false;
            GameState.snapshotLayer(49);
            GameState.snapshotLayer(51);
            setMode(GameState.modeIndex, 7);
            GameState.selectScreenOpen = true;
            GameState.cursorActive = false;
            GameState.cursorIndex = 0;
            GameState.cursorSlot = 0;
            GameState.editMode = false;
            GameState.currentKey = 49;
            setFlagBit(15, true);
            GameState.taskFlags[15] |= 4;
            GameState.resetLayer(49);
            buildShopPanel();
            setCellFlag(49, GameState.pendingIds[GameState.queueIndex], true);
            Entity.refreshAll();
            GameState.rebuildLayout();
            GameState.setVisible(49, 7, GameState.editMode);
            GameState.setAltFrame(49, 8, GameState.editMode);
            GameState.setAltFrame(49, 9, GameState.editMode);
            GameState.setVisible(49, 6, GameState.editMode && GameState.upperRowActive);
            GameState.setVisible(49, 7, GameState.editMode && GameState.lowerRowActive);
        }
        if (event == 3) {
            GameState.updateAnimations(GameState.selectedId);
            if (GameState.showOverlay) {
                drawBackground();
            }
        }
        update: {
            if (event == 2) {
                // Coming back from screens 9, 51 or 10 while editing, the cursor slot has to be
                // highlighted again.
                if ((GameState.currentKey == 9 || GameState.currentKey == 51 || GameState.currentKey == 10)
                        && GameState.editMode) {
                    setCellFlag(49, 20 + 14 * GameState.cursorSlot, true);
                    setCellFlag(49, 20 + 14 * GameState.cursorSlot + 4, true);
                }
                GameState.currentKey = 49;
                if (GameState.layerData[49] != null) {
                    if (GameState.queueIndex >= 0) {
                        setCellFlag(49, GameState.pendingIds[GameState.queueIndex], false);
                    }
                    if (GameState.currentKey == 49) {
                        int key;
                        // Any key clears the highlight of the current slot; it is put back below
                        // on the slot the cursor ends on.
                        if ((key = Display2.getPressedKey()) != -1) {
                            setCellFlag(49, 20 + 14 * GameState.cursorSlot, false);
                            setCellFlag(49, 20 + 14 * GameState.cursorSlot + 4, false);
                        }
                        switch (key) {
                            case 1:
                            case 8:
                                if (GameState.editMode) {
                                    GameState.selectChannel(35);
                                    GameState.editMode = false;
                                }
                                break;
                            case 2:
                            case 14:
                                if (!GameState.editMode) {
                                    GameState.selectChannel(35);
                                    GameState.editMode = true;
                                    // The upper row is active only when both the index and the
                                    // slot lie inside the first row; the lower row is always the
                                    // opposite.
                                    GameState.lowerRowActive = !(GameState.upperRowActive =
                                            GameState.cursorIndex < GameState.rowSize
                                            && GameState.cursorSlot < GameState.rowSize);
                                }
                                break;
                            case 3:
                            case 10:
                                if (!GameState.editMode) {
                                    // Outside edit mode, left selects tab 0 and fires its action
                                    // only when the tab actually changes.
                                    if (GameState.queueIndex != 0) {
                                        GameState.queueIndex = 0;
                                        GameState.selectChannel(35);
                                        fireAction(3, 9);
                                        refreshMenu();
                                    }
                                    break;
                                }
                                if (GameState.cursorIndex > 0) {
                                    GameState.selectChannel(35);
                                    // moving left from these positions crosses a row boundary
                                    int wraps = GameState.cursorIndex != 2 && GameState.cursorIndex != 4 ? 0 : 1;
                                    GameState.cursorIndex--;
                                    GameState.cursorSlot--;
                                    if (wraps != 0) {
                                        buildShopPanel();
                                        GameState.cursorSlot += 2;
                                    }
                                }
                                break;
                            case 4:
                            case 12:
                                if (!GameState.editMode) {
                                    // Outside edit mode, right selects tab 1 and fires its action
                                    // only when the tab actually changes.
                                    if (GameState.queueIndex != 1) {
                                        GameState.queueIndex = 1;
                                        GameState.selectChannel(35);
                                        fireAction(3, 8);
                                        refreshMenu();
                                    }
                                    break;
                                }
                                // The cursor index runs from 0 to 5, the same six rows checked
                                // when an action arrives.
                                if (GameState.cursorIndex < 5) {
                                    GameState.selectChannel(35);
                                    // moving right from these positions crosses a row boundary
                                    int wraps = GameState.cursorIndex != 1 && GameState.cursorIndex != 3 ? 0 : 1;
                                    GameState.cursorIndex++;
                                    GameState.cursorSlot++;
                                    if (wraps != 0) {
                                        buildShopPanel();
                                        GameState.cursorSlot -= 2;
                                    }
                                }
                                break;
                            case 5:
                            case 11:
                                if (GameState.editMode) {
                                    fireAction(49, 20 + 14 * GameState.cursorIndex + 4);
                                }
                                break;
                            case 19:
                                fireAction(49, 12);
                                break;
                            default:
                                break;
                        }
                        // An action fired above can unload layout 49, so re-highlighting stops
                        // there.
                        if (GameState.layerData[49] == null) {
                            break update;
                        }
                        if (GameState.queueIndex >= 0 && !isVisible2(49, GameState.pendingIds[GameState.queueIndex])) {
                            setCellFlag(49, GameState.pendingIds[GameState.queueIndex], true);
                        }
                        int slotElement = 20 + 14 * GameState.cursorSlot;
                        int buttonElement = 20 + 14 * GameState.cursorSlot + 4;
                        if (GameState.editMode && GameState.cursorIndex >= 0 && !isVisible2(49, slotElement)) {
                            setCellFlag(49, slotElement, true);
                            setCellFlag(49, buttonElement, true);
                        }
                    }
                    GameState.rebuildLayout();
                    GameState.setAltFrame(49, 10, GameState.editMode);
                    GameState.setAltFrame(49, 8, GameState.editMode);
                    GameState.setAltFrame(49, 9, GameState.editMode);
                    if (GameState.queueIndex >= 0) {
                        setCellFlag(49, GameState.pendingIds[GameState.queueIndex], true);
                    }
                }
            }
        }
        if (event == 5) {
            switch (element) {
                case 12:
                    GameState.setActiveSimple(47, true);
                    GameState.selectChannel(20);
                    GameState.applyActive(15, false, false);
                    GameState.menuOpen = false;
                    restoreState();
                    Display2.clearKeys();
                    GameState.queueIndex = 0;
                    // Play resumes only when none of screens 34, 42 or 43 is still open.
                    if (!GameState.isActive(34) && !GameState.isActive(42) && !GameState.isActive(43)) {
                        GameState.showCursor();
                    }
                    if (GameState.isActive(34)) {
                        setCellFlag(21, GameState.tabSlots[GameState.tabIndex], true);
                    }
                    if (GameState.isActive(27)) {
                        setCellFlag(29, 9, true);
                    }
                    if (GameState.pendingIndex >= 0) {
                        GameState.applyActive(29, true, false);
                    }
                    refreshMenu();
                    // Closing the menu at tutorial step 0 marks the tutorial done and sets the
                    // step to -1.
                    if (GameState.tutorialStep == 0) {
                        GameState.tutorialDone = true;
                        GameState.tutorialStep = -1;
                    }
                    if (GameState.isActive(17)) {
                        GameState.applyActive(17, false, false);
                    }
                    break;
                case 13:
                    GameState.selectChannel(17);
                    GameState.applyActive(0, true, false);
                    break;
                default:
                    break;
            }
            // A row's button is element 20 + row * 14 + 4, so rows 0 to 5 map to elements 24, 38,
            // 52, 66, 80 and 94.
            for (int row = 0; row < 6; row++) {
                if (20 + row * 14 + 4 == element) {
                    GameState.selectChannel(35);
                    GameState.selectedRow = (byte) row;
                    GameState.selectedElement = element;
                    GameState.confirmPending = true;
                    GameState.addMenuItem(2, GameState.textFromCode(7244), 2);
                    break;
                }
            }
        }
        if (event == 1) {
            Display2.setSoftkeys(7);
            Display2.clearKeys();
            GameState.selectScreenOpen = false;
            if (GameState.isActive(43) || GameState.isActive(35)) {
                GameState.cursorActive = false;
            }
            setNextState(1);
            runPhase(51);
            runPhase(49);
            if (Entity.mode == 1) {
                fireAction(3, 16);
            }
            if (GameState.isActive(29)) {
                GameState.applyActive(29, false, false);
            }
        }
    }

    public static void handleInfoScreen(int event, int element) {
        if (event == 0) {
            GameState.setPendingTarget(15);
            GameState.setBackground(4);
            GameState.hoverIndex = -1;
            GameState.cursorActive = false;
            GameState.currentKey = 15;
            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            incrementTimer();
            Entity.refreshAll();
            // The cached entries are cleared but the array itself is kept.
            if (Sprites.cache != null) {
                for (int i = 0; i < Sprites.cache.length; i++) {
                    Sprites.cache[i] = null;
                }
            }
            GameState.refreshStatus();
            GameState.setEscapedLabel(15, 10, GameState.textFromCode(GameState.itemTable[GameState.itemIndex][5]));
            if (GameState.primaryValue != 0 && GameState.secondaryValue == 0) {
                // With only a primary value, element 7 is placed at 64 minus half its property 5;
                // e.g. 40 gives 44.
                GameState.setShortAt(15, 7, 2, 64 - GameState.layerData[15][7][5] / 2);
                GameState.setShortAt(15, 5, 2, 64);
            }
            // A zero value is shown as "-".
            if (GameState.primaryValue == 0) {
                GameState.setEscapedLabel(15, 7, "-");
            } else {
                GameState.setEscapedLabel(15, 7, formatCount(GameState.primaryValue));
            }
            if (GameState.secondaryValue == 0) {
                GameState.setVisible(15, 6, false);
                GameState.setEnabled(15, 11, false);
                GameState.setEscapedLabel(15, 11, "-");
            } else {
                GameState.setEscapedLabel(15, 11, formatCount(GameState.secondaryValue));
            }
            GameState.shownItem = GameState.itemIndex;
            // The icon size is copied from columns 3 and 4 of the icon table.
            short icon = GameState.itemTable[GameState.shownItem][10];
            int iconWidth = GameState.iconTable[icon][3];
            int iconHeight = GameState.iconTable[icon][4];
            GameState.setShortAt(15, 1, 5, iconWidth);
            GameState.setShortAt(15, 1, 6, iconHeight);
            if (GameState.isActive(8)) {
                GameState.setVisible(15, 1, false);
            }
        }
        if (event == 1) {
            Display2.clearKeys();
            GameState.setActiveSimple(47, true);
            GameState.clearPendingTarget();
            decrementTimer();
            GameState.selectEntry(true, null);
            // Play resumes only when nothing is pending.
            if (GameState.pendingCount <= 0) {
                GameState.showCursor();
            }
        }
        if (event == 2) {
            GameState.cursorActive = false;
            GameState.currentKey = 15;
            if ((Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) && GameState.currentKey == 15) {
                fireAction(15, 4);
            }
        }
        if (event == 5 && element == 4) {
            if (!GameState.isActive(8)) {
                refreshMenu();
            }
            Display2.clearKeys();
            GameState.selectChannel(29);
            GameState.applyActive(6, false, false);
            closeInfo();
            // While busy, closing also records the event and shows a notice.
            if (isBusy()) {
                Tracker.record();
                GameState.selectChannel(5);
                GameState.showMessage(3, GameState.textFromCode(5310));
            }
            GameState.stateFlags |= 2;
        }
        if (event == 3) {
            GameState.updateAnimations(GameState.selectedId);
            drawBackground();
        }
    }
}
