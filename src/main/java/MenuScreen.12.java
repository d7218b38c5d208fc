public final class MenuScreen extends GameState {

    public static void handleEvent(int event, int value) {
        if (event == 0) {
            GameState.cursorActive = false;
            saveStructureTree();
            GameState.pendingRedraw = true;
            setFlagBit(indexOfSlot(GameState.selectedId), true);

            // The label text is only built when both amount and item are non-zero. Event 1 clears
            // both together.
            if (GameState.pendingAmount != 0 && GameState.pendingItem != 0) {
                // Writes the cell's current value back once, then clears the flag so later events
                // skip it.
                if (GameState.needClear) {
                    GameState.setShortAt(10, 1, 3, GameState.layerData[10][1][3]);
                    GameState.needClear = false;
                }
                GameState.setEscapedLabel(10, 3, GameState.textFromCode(16));
                // "#1" is replaced before "#2", so a "#2" inside the item text is also replaced by
                // the amount. For example, an amount of 5 becomes the text "5".
                GameState.setEscapedLabel(10, 1,
                        GameState.replaceAllOccurrences(
                                GameState.replaceAllOccurrences(GameState.textFromCode(138),
                                        "#1", GameState.lookupText(GameState.pendingItem, 1)),
                                "#2", "" + GameState.pendingAmount)
                );
                GameState.incrementCounter();
                GameState.selectChannel(1);
            } else {
                if (GameState.needClear) {
                    GameState.setShortAt(10, 1, 3, GameState.layerData[10][1][3]);
                    GameState.needClear = false;
                }
                GameState.setEscapedLabel(10, 1, GameState.currentTitle);
                GameState.setEscapedLabel(10, 3, GameState.currentSubtitle);
            }
            incrementTimer();
        }

        if (event == 1) {
            if (GameState.activeCount2 == 0 && !GameState.isActive(43)) {
                Display2.clearKeys();
            }
            if (GameState.pendingAmount != 0 && GameState.pendingItem != 0) {
                GameState.pendingAmount = 0;
                GameState.pendingItem = 0;
                releaseHold();
            }
            if (GameState.isActive(15)) {
                // coinPending must be a valid index into coinValues.
                setCellFlag(49, GameState.coinValues[GameState.coinPending], true);
            }
            if (GameState.optionLevel == 0) {
                handleSelection(GameState.pressX, GameState.itemX);
            }
        }

        if (event == 2) {
            GameState.currentKey = 10;
            if (Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) {
                fireAction(10, 2);
                final int canRetry = (Entity.focus != null && (Entity.focus.kind2 == 3 || Entity.focus.kind2 == 10) && GameState.isActive(43)) ? 1 : 0;
                if (!GameState.isActive(15) && GameState.isActive(39) && canRetry == 0 && !GameState.isActive(43)) {
                    Display2.clearKeys();
                }
            }
        }

        if (event == 3) {
            if (GameState.pendingRedraw) {
                GameState.pendingRedraw = false;
            }
            GameState.updateAnimations(GameState.selectedId);
            drawBackground();
            setCellFlag(10, 2, true);
        }

        if (event == 5 && value == 2) {
            Display2.clearKeys();
            GameState.selectChannel(29);
            GameState.applyActive(1, false, false);
            if (!GameState.autoBuy) {
                GameState.autoBuy = true;
            }
            if (GameState.curEvent[0][2] >= 0) {
                handleMenuAction(1);
            }
            popQueue();
            if (GameState.isActive(34)) {
                setCellFlag(21, GameState.slotEvents[GameState.slotEventIndex], true);
            }
            if (GameState.isActive(45) && !GameState.slotActive) {
                setCellFlag(13, GameState.slotIds[GameState.slotCursor], true);
            }
            if (GameState.allEntriesDone() && GameState.labels[10][1] != null) {
                final String onlineText = GameState.textFromCode(5310);
                // Only acts while label (10, 1) still shows text 5310.
                if (GameState.labels[10][1].equals(onlineText)) {
                    GameState.updateSelection(true, GameState.selectedEntity, (byte) 0);
                    GameState.setEnabled(6, 3, GameState.isConnected() & true);
                }
            }
        }
    }

    public static void handleStatusEvent(int event, int value) {
        if (event == 0) {
            GameState.cursorActive = false;
            saveStructureTree();
            GameState.needRefresh2 = true;
            // The busy count is raised here and lowered in event 1, both only while connected. It
            // stays balanced only if the connection state is the same at both points.
            if (GameState.isConnected()) {
                GameState.applyActive(42, false, true);
                GameState.applyActive(39, false, true);
                incrementTimer();
            }
            GameState.setVisible(8, 4, true);
            if (GameState.isConnected()) {
                incrementBusyCount();
            }

            if (!GameState.canSave) {
                if (!GameState.isActive(34) && !GameState.isActive(45)) {
                    GameState.setVisible(8, 4, true);
                } else {
                    GameState.setVisible(8, 4, false);
                }
                if (GameState.isActive(45)) {
                    for (int slot = 0; slot <= 4; slot++) {
                        // Flag 45 moves each of rows 0 to 4 right by 53. Flag 34 writes the
                        // current x back unchanged.
                        GameState.setShortAt(8, slot, 3, GameState.layerData[8][slot][3] + 53);
                    }
                }
                if (GameState.isActive(34)) {
                    for (int slot = 0; slot <= 4; slot++) {
                        GameState.setShortAt(8, slot, 3, GameState.layerData[8][slot][3]);
                    }
                }
            }

            if (!GameState.canSave && GameState.currentScene == 10) {
                GameState.deferredFlag = true;
                GameState.deferredCountdown = 10;
            }

            GameState.statusOf(137);
            // -1 means no offset is set, and the cell keeps its layout position.
            if (GameState.menuOffsetX != -1) {
                GameState.setShortAt(8, 0, 5, GameState.menuOffsetX);
            }
            if (GameState.menuOffsetY != -1) {
                GameState.setShortAt(8, 0, 6, GameState.menuOffsetY);
                // At y 12 the original x is kept in savedOffset and the cell moves right by half
                // the measured width. For example, x 100 with width 40 becomes 120. Event 1 puts
                // the original back.
                if (GameState.menuOffsetY == 12) {
                    GameState.savedOffset = GameState.layerData[8][0][3];
                    final int c = GameState.sprites[1][GameState.menuOffsetX].getFrameWidth(GameState.menuOffsetY);
                    GameState.setShortAt(8, 0, 3, GameState.savedOffset + (c >> 1));
                }
            }
        }

        if (event == 1) {
            // Zero means nothing was saved, so an original x of 0 is not restored.
            if (GameState.savedOffset != 0) {
                GameState.setShortAt(8, 0, 3, GameState.savedOffset);
                GameState.savedOffset = 0;
            }
            if (!GameState.isConnected() && GameState.pageIndex == 6 && GameState.tabIndex == 3) {
                GameState.nextPage = 3;
            }
            if (GameState.isConnected()) {
                GameState.applyActive(39, true, true);
                decrementBusyCount();
            }
            if (!GameState.isActive(33) && !GameState.isActive(6)) {
                decrementTimer();
            }
            if (!GameState.isActive(15)) {
                Display2.clearKeys();
            }
        }

        if (event == 3) {
            if (GameState.needRefresh2) {
                // Channel 32 is chosen only on the first refresh, and never in scene 10 or 28 or
                // while channel 24 is current.
                if (GameState.pendingEntry == 0) {
                    if (GameState.currentScene != 28 && GameState.currentScene != 10 && !GameState.isCurrentChannel(24)) {
                        GameState.selectChannel(32);
                    }
                    GameState.pendingEntry = 1;
                } else {
                    byte entry = GameState.pendingEntry;
                }
                GameState.needRefresh2 = false;
            }
            GameState.updateAnimations(GameState.selectedId);
            int pos;
            int c;
            // Levels from 14 up are measured with sprite 16, and lower levels with sprite 53.
            if ((pos = getCellLevel(0)) >= 14) {
                c = GameState.sprites[1][16].getFrameWidth(pos);
            } else {
                c = GameState.sprites[1][53].getFrameWidth(pos);
            }
            final short anchorX = GameState.layerData[8][0][3];
            final short spriteIndex = GameState.layerData[8][1][5];
            final int level1 = getCellLevel(1);
            // Right-align the row so it ends just left of the centred label
            final int targetX = anchorX - ((c >> 1) + GameState.sprites[1][spriteIndex].getFrameWidth(level1) + 2);
            final short baseX = GameState.defaultScreenData[8][1][3];
            // Rows 1, 2 and 4 move by the same shift from their defaults, which keeps their
            // spacing. With anchorX 200, c 40 and a measured width of 30, targetX is 200 - (20 +
            // 30 + 2) = 148. If baseX is 120, shift is 28 and row 2 moves from its default 150 to
            // 178.
            final int shift = targetX - baseX;
            GameState.setShortAt(8, 1, 3, baseX + shift);
            GameState.setShortAt(8, 2, 3, GameState.defaultScreenData[8][2][3] + shift);
            GameState.setShortAt(8, 4, 3, GameState.defaultScreenData[8][4][3] + shift);
        }

        if (event == 2) {
            GameState.cursorActive = false;
            GameState.currentKey = 8;
            if (GameState.bonusArmed && GameState.isConnected()) {
                // The countdown adds frameDelta each frame. It fires once 2500 units have
                // accumulated, or at once if an active actor exists, and it restarts from -1.
                if ((GameState.bonusCountdown += Display2.frameDelta) >= 2500 || Entity.focus != null) {
                    GameState.bonusCountdown = -1;
                    GameState.applyActive(8, false, false);
                    GameState.applyActive(39, true, true);
                    GameState.bonusArmed = true;
                    if (GameState.curEvent[0][2] >= 0) {
                        handleMenuAction(1);
                    }
                }
            }
            setCellStat(8, 1, 72);
            if (event == 2) {
                // Within scenes 10 to 12, offline, the key is honoured only while a type 7 unit
                // exists.
                if (GameState.isConnected() || GameState.currentScene < 10 || GameState.currentScene > 12 || Entity.getUnit(7) != null) {
                    if ((Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) && GameState.currentKey == 8) {
                        Display2.clearKeys();
                        if (GameState.isConnected() && GameState.statusOf(137) == 1) {
                            GameState.triggerEvents(2, 8, 3, -1);
                        }
                        if (GameState.isVisible(8, 3)) {
                            fireAction(8, 3);
                        }
                    }
                }
            }
        }

        if (event == 5 && value == 3) {
            Display2.clearKeys();
            // Layer field 10 of row 4 being non-zero chooses channel 17.
            if (GameState.layerData[8][4][10] != 0) {
                GameState.selectChannel(17);
            }
            if (GameState.isConnected()) {
                GameState.applyActive(8, false, false);
                GameState.applyActive(39, true, true);
            }
            final int[][] curEvents = GameState.curEvent;
            handleMenuAction(1);
        }
    }

    static void handleSelection(final int row, final int column) {
        // Layer 23 holds 41 cells per row; the cell at column of the row takes the highlight.
        setCellFlag(23, row * 41 + column, true);
    }

    private static void handleSelection2(final int index, final int mode) {
        GameState.selectChannel(35);
        GameState.menuTab = 3;
        final Unit activeUnit = Entity.focus;
        Entity.paused2 = false;
        // Any mode other than 2 or 8 places no cursor but still moves to state 5.
        if (mode == 2) {
            Entity.placeCursor(2, GameState.unitStats[index][0]);
        } else if (mode == 8) {
            Entity.placeCursor(8, GameState.itemStats[index][0]);
        }
        setNextState(5);
    }

    static void handleAction(final int index0, final int mode) {
        // index0 is the raw row and stays in use for slotFlags, slotValues and applyFlags. index
        // is the row remapped through the table for the current optionLevel.
        int index = index0;
        // Only optionLevel 3 sets this; it reaches handleSelection2 as the mode, so only owner
        // slots 2 and 8 place a cursor.
        byte ownerSlot = 0;
        if (GameState.optionLevel != 0) {
            if (GameState.optionLevel == 2) {
                // Levels 1 and 2 also record the drop cost of the remapped row.
                index = findRowIndex(GameState.getTableValue(10, index, 1));
                GameState.dropCost = GameState.itemStats[index][18];
            } else if (GameState.optionLevel == 1) {
                index = GameState.sortOrder[index];
                GameState.dropCost = GameState.unitStats[index][43];
            } else if (GameState.optionLevel == 3) {
                ownerSlot = Entity.buffer[index];
                index = Entity.frameData2[index];
            }
        }

        // Modes are taken modulo 41, so 42 acts like 1 and 79 acts like 38.
        switch (mode % 41) {
            case 1:
                Entity.paused2 = false;
                if (GameState.optionLevel == 3) {
                    handleSelection2(index, ownerSlot);
                    return;
                }
                if (GameState.optionLevel == 1 || GameState.optionLevel == 2) {
                    selectOption(index, GameState.optionLevel);
                    if ((GameState.optionLevel == 4 || GameState.optionLevel == 1) && !GameState.isConnected()) {
                        Display2.holdTimer = 800;
                    }
                    return;
                }
                // Each row owns three consecutive cells, for example row 2 owns cells 6, 7 and 8.
                // Cells holding -1 are skipped, and firstSlot stays -1 when all three are -1.
                // index is cast to byte, so it must fit in a byte.
                if (GameState.unitCost[index][7] <= GameState.getBalance() && !GameState.isDemo) {
                    GameState.firstSlot = -1;
                    for (int cell = index0 * 3; cell < index0 * 3 + 3; cell++) {
                        if (GameState.slotFlags[cell] != -1) {
                            GameState.slotFlags[cell] = (byte) index;
                            if (GameState.firstSlot == -1) {
                                GameState.firstSlot = (byte) cell;
                            }
                        }
                    }
                    GameState.cooldownTicks = 0;
                    GameState.applyActive(38, true, false);
                    GameState.selectChannel(35);
                    break;
                } else {
                    GameState.addMenuItemWithHelp(GameState.textFromCode(7179), GameState.textFromCode(120));
                    GameState.selectChannel(28);
                    return;
                }
            case 2:
                Entity.paused2 = false;
                if (GameState.optionLevel == 3) {
                    GameState.selectionFlag = 0;
                    handleSelection2(index, ownerSlot);
                    return;
                }
                GameState.selectionFlag = 0;
                selectOption(index, GameState.optionLevel);
                if ((GameState.optionLevel == 4 || GameState.optionLevel == 1) && !GameState.isConnected()) {
                    Display2.holdTimer = 800;
                }
                return;
            case 38:
                GameState.selectChannel(28);
                GameState.buyPending = !GameState.buyPending;
                if (GameState.optionLevel == 2) {
                    applyFlags(index0, false);
                    return;
                }
                applyFlags(index0, false);
                // The -1000 marker is written only outside optionLevel 2.
                GameState.slotValues[index0] = -1000;
                return;
            case 9:
                Display2.clearKeys();
                if (GameState.optionLevel == 0 || GameState.optionLevel == 1) {
                    // At levels 0 and 1 a second press cancels the armed purchase. Offline, that
                    // cancel also calls resetState. Level 2 always re-arms, and any other level
                    // only gets channel 17.
                    if (GameState.buyPending) {
                        GameState.buyPending = false;
                        applyFlags(index0, false);
                        GameState.selectChannel(28);
                        if (!GameState.isConnected()) {
                            resetState(true);
                        }
                    } else {
                        GameState.selectChannel(35);
                        GameState.buyPending = true;
                        applyFlags(index0, true);
                    }
                } else if (GameState.optionLevel == 2) {
                    GameState.selectChannel(35);
                    GameState.buyPending = true;
                    applyFlags(index0, true);
                } else {
                    GameState.selectChannel(17);
                }
                return;
            default:
                break;
        }
    }

    private static void layoutItemList() {
        final ScrollBar panel = GameState.panelWidget;
        final int delta = Display2.frameDelta;
        panel.reset();

        GameState.setVisible(13, 17, GameState.slotCount > 4 && GameState.panelWidget.getOffset() < 0);
        GameState.setVisible(13, 18, GameState.slotCount > 4 && GameState.panelWidget.getOffset() > -(GameState.panelWidget.getRange() - 128));

        final int span;
        // Six rows share the span. Two slots fill one row, so visibleCount rounds up: 5 slots give
        // 3 rows.
        final int step = (span = GameState.defaultScreenData[13][16][2] - GameState.defaultScreenData[13][11][2]) / 6;
        final int visibleCount = GameState.slotCount / 2 + (GameState.slotCount % 2 == 0 ? 0 : 1);
        // The shift binds looser than the subtraction, so this is half the unused span. With span
        // 300, step 50 and 3 rows, the offset is (300 - 150) >> 1 = 75, which centres the used
        // rows. More than 12 slots make it negative.
        final int offset = span - step * visibleCount >> 1;

        // pressX counts slots and there are two slots per row, so slot 5 is in row 2.
        final int center = GameState.pressX / 2;
        for (int row = 0; row < 6; row++) {
            if (row < visibleCount) {
                GameState.setShortAt(13, row + 11, 2, GameState.defaultScreenData[13][row + 11][2] + offset);
                setCellFlag(13, row + 11, center == row);
            }
            if (visibleCount == 1) {
                GameState.setEnabled(13, row + 11, row < visibleCount - 1 && !GameState.slotActive);
            } else {
                GameState.setEnabled(13, row + 11, row < visibleCount && !GameState.slotActive);
            }
        }

        // The final arrow visibility depends on the focused row: up appears past row 0 and down
        // appears before the last used row. Both are hidden while a slot is active.
        GameState.setVisible(13, 17, center > 0 && !GameState.slotActive);
        GameState.setVisible(13, 18, center < visibleCount - 1 && !GameState.slotActive);
    }

    static void updateSlots() {
        for (int i = 0; i < 3; i++) {
            GameState.setEnabled(4, i + 2, false);
            setCellFlag(4, i + 2, false);
            GameState.setVisible(4, i + 7, false);
        }
        // Assumes activeCount2 is at most 3, since only cells 2 to 4 are cleared above.
        for (int i = 0; i < GameState.activeCount2; i++) {
            GameState.setEnabled(4, i + 2, true);
            GameState.setVisible(4, i + 7, GameState.entries[GameState.activeIndices[i]][8] > 0);
            GameState.setShortAt(4, i + 2, 19, GameState.entries[GameState.activeIndices[i]][10]);
            GameState.setShortAt(4, i + 2, 18, 21);
        }
    }

    public static void handleWorldEvent(final int event, final int value) {
        if (event == 0) {
            GameState.subState = 6;
            GameState.currentKey = 6;
            resetWorldScreen();
            GameState.updateObjects();
            // If any of statuses 136, 137 or 138 is 1, the cursor, the selection and cells 11 and
            // 12 are left as they were.
            if (GameState.statusOf(136) == 1 || GameState.statusOf(138) == 1 || GameState.statusOf(137) == 1) {
                return;
            }
            // Steps back one place and wraps within 0 to 7. Adding 7 before the modulo keeps the
            // result non-negative, so 0 becomes 7.
            GameState.cursorIndex = (byte) ((GameState.cursorIndex + 8 - 1) % 8);
            GameState.selectedUnit = null;
            if (GameState.menuCount <= 0) {
                GameState.updateSelection(true, GameState.selectedUnit, (byte) 0);
            }
            GameState.setVisible(6, 11, false);
            GameState.setVisible(6, 12, false);
        }

        if (event == 2) {
            if (GameState.playerState.values[7] >= 99 && GameState.activeCount2 <= 0) {
                GameState.setShortAt(6, 0, 10, 0);
                GameState.setAltFrame(6, 2, false);
            } else if (GameState.activeCount2 <= 0) {
                GameState.setVisible(6, 4, false);
            }
            GameState.updateAnimations(GameState.selectedId);
            GameState.currentKey = 6;
            int flag = 0;

            if (GameState.taskState[39] == 0) {
                if ((Display2.isKeyPressed(19) && (GameState.currentKey == 6) && GameState.subState == 6) || GameState.subState == 38) {
                    // Sub-state 38 swallows exactly one frame and then returns to 6.
                    if (GameState.subState == 38) {
                        GameState.subState = 6;
                        return;
                    }
                    if (GameState.isVisible(6, 3) && Entity.dropMode == 2) {
                        if (GameState.isActive(8) && GameState.isConnected()) {
                            return;
                        }
                        if (!GameState.isConnected() && GameState.isActive(40)) {
                            return;
                        }
                        fireAction(6, 3);
                    }
                } else if ((Display2.isKeyPressed(18) && (GameState.currentKey == 6) && !GameState.isActive(33))) {
                    if (GameState.counter <= 0) {
                        return;
                    }
                    if (((GameState.taskFlags[39] & 1) != 0)) {
                        return;
                    }
                    if (!GameState.isVisible(6, 0)) {
                        return;
                    }
                    fireAction(6, 0);
                }
            }

            switch (GameState.taskState[39]) {
                case 1:
                    GameState.scrollPos += Display2.frameDelta;
                    final int base = GameState.scrollBase;
                    final int pos = GameState.scrollPos;
                    final int limit = GameState.scrollLimit;
                    final int base2 = GameState.scrollBase;
                    // The scroll started by event 6 ends once more than 160 units of frameDelta
                    // have passed.
                    if (GameState.scrollPos > 160) {
                        GameState.taskState[39] = 0;
                    }
                    break;
                case 2:
                    GameState.applyActive(39, false, false);
                    break;
                default:
                    break;
            }

            if (GameState.subState == 21 || GameState.subState == 28 || GameState.subState == 42 || GameState.subState == 32) {
                GameState.subState = 6;
            }

            byte[] extra;
            if ((extra = GameState.extraData) != null) {
                if (GameState.canSave) {
                    if (extra != null) {
                        final byte[] values = extra;
                        final int[] timers = new int[extra.length];
                        if (values != null) {
                            Entity unit = null;
                            for (int i = 0; i < values.length; i++) {
                                timers[i] = 999;
                                if ((unit = Entity.getUnit(values[i])) != null && (unit.state == 100 || unit.delayState == 102)) {
                                    if (unit.state == 100) {
                                        // Remaining time is the duration minus the elapsed time. A
                                        // 3000 ms duration started 3200 ms ago gives -200, which
                                        // counts as expired. Units not found or not in either
                                        // state keep 999.
                                        timers[i] = unit.durationMs - (int) (GameState.accumulatedTimeMs - unit.startTime2);
                                    } else if (unit.delayState == 102) {
                                        timers[i] = unit.delayMs - (int) (GameState.accumulatedTimeMs - unit.startTime);
                                    }
                                }
                            }
                        }
                        final int[] timersCopy = timers;
                        for (int i = 0; i < extra.length; i++) {
                            final byte slot = extra[i];
                            Entity unit;
                            // A timer at or below zero can only come from a unit found in the loop
                            // above, so findByType is expected to return it again here. A saveData
                            // entry of -1 marks a free slot, and each slot is filled once. Entity
                            // types 3 and 7 never fill one.
                            if (timersCopy[i] <= 0 && GameState.saveData[slot] == -1 && ((unit = Entity.getUnit(extra[i])).state == 100 || unit.delayState == 102)) {
                                if (unit.unitType != 3 && unit.unitType != 7) {
                                    GameState.saveData[slot] = extra[i];
                                    GameState.selectChannel(9);
                                }
                            }
                        }
                    }
                }
            }

            int found = 0;
            if (GameState.extraData != null) {
                for (int j = 0; j < GameState.extraData.length; j++) {
                    final byte slot = GameState.extraData[j];
                    if (GameState.saveData[slot] != -1 && GameState.canSave) {
                        final boolean found2;
                        if (!(found2 = GameState.saveData[slot] != -1)) {
                            GameState.stage = 2;
                        }
                        if (found2 && GameState.stage == 2) {
                            GameState.stage = 1;
                            GameState.selectChannel(9);
                        }
                        if (Entity.cycle != 2) {
                            GameState.setVisible(6, 11, found2);
                            GameState.setVisible(6, 12, found2);
                        }
                        if (found2) {
                            if (GameState.isActive(40)) {
                                if (GameState.taskState[40] == 0) {
                                    final int[] is;
                                    GameState.fillBounds(is = new int[4], 5, 2);
                                    GameState.setShortAt(6, 11, 3, is[1]);
                                    GameState.setShortAt(6, 12, 3, is[1]);
                                } else {
                                    resetCell(6, 11, 3);
                                    resetCell(6, 12, 3);
                                }
                            } else {
                                resetCell(6, 11, 3);
                                resetCell(6, 12, 3);
                            }
                        }
                    }
                }
            }

            // Zero applies the flags every frame, a positive value counts down first, and a
            // negative value skips both.
            if (GameState.cellFlagDelay == 0) {
                setCellFlag(6, 6, false);
                setCellFlag(6, 3, GameState.isActive(40));
                setCellFlag(6, 0, GameState.isActive(42));
            } else if (GameState.cellFlagDelay > 0) {
                GameState.cellFlagDelay--;
            }

            int hit = 0;
            if (GameState.activeCount2 == 0) {
                for (int i = 0; i < Entity.grid[0][0].length; i++) {
                    final Entity unit;
                    if ((unit = Entity.grid[0][0][i]) != null) {
                        if (GameState.selectedUnit != null) {
                            if ((GameState.selectedUnit.effectSprite != null && GameState.selectedUnit.busy)) {
                                final Animation sprite = GameState.selectedUnit.effectSprite;
                                Object o = null;
                                if (sprite.animType == 36 || GameState.selectedUnit.effectSprite.animType == 37) {
                                    hit = 1;
                                } else {
                                    hit = 0;
                                }
                            } else {
                                hit = 0;
                            }
                        }
                        final byte team = unit.team;
                        // The scan stops at the first board unit whose team is in the queue. hit
                        // depends only on the selected unit's effect.
                        final int found3 = GameState.findEntryIndex(GameState.queueIndices, team, -1);
                        flag = 0;
                        if (found3 >= 0) {
                            break;
                        }
                    }
                }
            }

            if (GameState.canSave && GameState.isActive(39) && Entity.cycle != 2 && Entity.cycle != 1) {
                final boolean entriesDone = GameState.allEntriesDone();
                // Cell 0 is enabled when there are active entries, or when the selected unit is
                // busy with effect 36 or 37, but only while some entry is not done and no menu is
                // open.
                final boolean enable = ((GameState.activeCount2 > 0 || hit != 0) && !(entriesDone) && GameState.menuCount <= 0);
                GameState.setEnabled(6, 0, enable);
                GameState.setVisible(6, 1, enable);
                GameState.setVisible(6, 4, GameState.activeCount2 == 0 && hit != 0 && !(entriesDone));
                GameState.setAltFrame(6, 2, GameState.activeCount2 > 0 && !(entriesDone));
            }
        }

        if (event == 6) {
            // The scroll starts 100 below the limit taken from the layer, and event 2 advances it.
            GameState.scrollLimit = GameState.layerData[6][0][2];
            GameState.scrollBase = GameState.scrollLimit - 100;
            GameState.scrollPos = 0;
            int flag = 0;
            GameState.taskState[39] = 1;
        }

        if (event == 7) {
            final short[][][] layers = GameState.layerData;
            final int limit = GameState.scrollLimit;
            int flag = 0;
            // State 2 makes the next event 2 call applyActive(39, false, false).
            GameState.taskState[39] = 2;
        }

        if (event == 5) {
            int flag = 0;
            // While a scroll is running, flag 34 blocks input.
            if (GameState.taskState[39] != 0) {
                if (GameState.isActive(34)) {
                    return;
                }
            }
            // Input is ignored during phase 1, while clicks are pending, or unless dropMode is 2.
            if (Entity.phase == 1 || Entity.clickCount > 0 || Entity.dropMode != 2) {
                return;
            }
            switch (value) {
                case 0:
                    if (GameState.activeCount2 == 0) {
                        for (int i = 0; i < Entity.grid[0][0].length; i++) {
                            final Entity unit;
                            if ((unit = Entity.grid[0][0][i]) != null) {
                                if (GameState.isVisible(6, 0)) {
                                    // Assumes selectedUnit is non-null whenever cell (6, 0) is
                                    // visible.
                                    if ((GameState.selectedUnit.effectSprite != null && GameState.selectedUnit.busy && (GameState.selectedUnit.effectSprite.animType == 36 || GameState.selectedUnit.effectSprite.animType == 37))) {
                                        final byte team = unit.team;
                                        final int found3;
                                        if ((found3 = GameState.findEntryIndex(GameState.queueIndices, team, -1)) >= 0) {
                                            unit.effectSprite.reset(-1, -1);
                                            unit.busy = false;
                                            Entity.active = unit;
                                            GameState.selectEntry(false, unit);
                                            GameState.selectedUnit = null;
                                            GameState.updateSelection(true, GameState.selectedUnit, (byte) 0);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    }
                    if (Entity.focus != null && !GameState.locked && GameState.cheatLevel == 0 && Entity.lastKind == -1) {
                        Entity.focus = null;
                    }
                    if (Entity.hover != null) {
                        Entity.hover = null;
                    }
                    GameState.applyActive(40, false, true);
                    // Toggles flag 42. If it was off, or its state is 2, the flag is switched on
                    // and the method returns. Otherwise it is switched off, and flag 33 is cleared
                    // too if set.
                    if (!(GameState.isActive(42) && GameState.taskState[42] != 2)) {
                        GameState.applyActive(42, true, true);
                        return;
                    }
                    GameState.selectChannel(31);
                    GameState.applyActive(42, false, true);
                    if (!GameState.isActive(33)) {
                        break;
                    }
                    GameState.applyActive(33, false, true);
                    return;
                case 3:
                    if (Entity.dropMode != 2) {
                        return;
                    }
                    if (!GameState.isActive(40)) {
                        GameState.selectChannel(33);
                    } else {
                        GameState.selectChannel(31);
                    }
                    GameState.applyActive(42, false, true);
                    // Toggles flag 40 in the same way as flag 42. The channel is chosen from the
                    // value before the toggle.
                    if (!(GameState.isActive(40) && GameState.taskState[40] != 2)) {
                        GameState.applyActive(40, true, true);
                    } else {
                        GameState.applyActive(40, false, true);
                    }
                    if (!GameState.isConnected()) {
                        processPendingEvents();
                        GameState.applyActive(8, false, false);
                        GameState.currentKey = 5;
                        break;
                    } else {
                        return;
                    }
                case 6:
                    if (!Entity.canAct(GameState.selectedUnit)) {
                        GameState.selectChannel(28);
                        return;
                    }
                    GameState.selectChannel(35);
                    // The locked flag makes the commit happen only once. The canAct check and the
                    // channel still run on every press.
                    if (GameState.locked) {
                        return;
                    }
                    setCellFlag(6, 6, true);
                    GameState.locked = true;
                    GameState.committed = true;
                    if (Entity.hover != null) {
                        Entity.hover = null;
                    }
                    Entity.focusOn(GameState.selectedUnit);
                    GameState.selectedUnit.engaged = true;
                    GameState.shiftCell(4, 5, -2);
                    break;
                default:
                    break;
            }
        }
    }

    static void refreshFlags() {
        if (GameState.isConnected()) {
            return;
        }
        final int hintValue = GameState.lastHintValue;
        final int hint = GameState.lastHint;
        GameState.menuOpen = true;
        // A negative hint or hint 22 leaves the menu open. Any other hint restores the flag saved
        // for its slot.
        if (hint >= 0 && hint != 22) {
            final int slot = indexOfSlot(hint);
            GameState.menuOpen = GameState.prevActiveFlags[slot];
        }
        if (!GameState.isConnected() && (GameState.tabIndex == 0 || GameState.tabIndex == 1)) {
            Unit.hideInfo = false;
        }
    }

    private static void removeEntry(final int index) {
        final int[] ids = GameState.collectIds(GameState.activeIndices[index]);
        // Label ids are stored relative to the base of the range each id falls in
        int threshold = 3072;
        // The range base starts at 3072 and is only raised, never lowered, as later ids are
        // checked.
        for (int j = 0; j < ids.length; j++) {
            if (ids[j] > GameState.thresholds[1]) {
                threshold = 5120;
            } else if (ids[j] > GameState.thresholds[0]) {
                threshold = 4096;
            }
            final int key = ids[j] - threshold;
            int found = -1;
            for (int n = 0; n < GameState.labelIds.length; n++) {
                if (GameState.labelIds[n] == key) {
                    found = n;
                    break;
                }
            }
            if (found >= 0) {
                GameState.labels2[found] = null;
            }
        }

        // The new arrays assume every id removed exactly one label. If fewer matched, the surplus
        // non-null labels past the end are dropped by the count guard. If more ids than labels
        // exist, the array size goes negative and construction throws.
        final String[] kept = new String[GameState.labels2.length - ids.length];
        final short[] keptIds = new short[kept.length];
        int count = 0;
        for (int k = 0; k < GameState.labels2.length; k++) {
            if (GameState.labels2[k] != null) {
                if (count < kept.length) {
                    kept[count] = GameState.labels2[k];
                    keptIds[count] = GameState.labelIds[k];
                }
                GameState.labels2[k] = null;
                count++;
            }
        }
        GameState.labels2 = null;
        GameState.labelIds = null;
        GameState.labels2 = kept;
        GameState.labelIds = keptIds;

        int i;
        // Shifts the later entries down by one over the removed position. The last used slot keeps
        // its old value as a duplicate, and activeCount2 is floored at zero so that a removal on
        // an empty list cannot make it negative.
        for (i = index; i <= GameState.activeCount2 - 1; i++) {
            if (i + 1 < GameState.activeIndices.length) {
                GameState.activeIndices[i] = GameState.activeIndices[i + 1];
            }
        }
        if (--GameState.activeCount2 < 0) {
            GameState.activeCount2 = 0;
        }
    }

    static void updateAll() {
        for (int i = 0; i < Entity.grid[0][1].length; i++) {
            final Entity unit;
            if ((unit = Entity.grid[0][1][i]) != null) {
                // Only units on board [0][1] are refreshed, and each one must be a Unit for the
                // cast.
                if (((Unit) unit).layoutData != null) {
                    ((Unit) unit).refreshLayout();
                }
            }
        }
    }
}
