public final class GameScreens extends GameBase
{

    public static void handleMissionEvent(int eventType, int buttonId)
    {
        if (eventType == 0)
        {
            // Closes panel 40 before this screen takes over.
            if (GameBase.isActive(40))
            {
                GameBase.applyActive(40, false, false);
            }

            GameBase.setPendingTarget(14);
            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameBase.selectedId), true);
            GameBase.pendingSlot = -1;
            GameBase.setEntryLabel(14, 8, GameBase.textFromCode(GameBase.entries[GameBase.targetIndex][5]));

            // Clears all three rows first, so a target with fewer entries leaves the spare rows
            // hidden and disabled.
            for (int row = 0; row < 3; ++row)
            {
                GameBase.setVisible(14, row + 5, false);
                GameBase.setEnabled(14, row + 15, false);
                GameBase.setVisible(14, row + 18, false);
                GameBase.refreshLabel(row + 15, 19);
                GameBase.setEntryLabel(14, row + 9, "");
                GameBase.setVisible(14, row + 2, false);
            }

            if (getSlotCount2(GameBase.targetIndex) != 1)
            {
                getSlotCount2(GameBase.targetIndex);
            }

            // the first and the last entry of the target's list are not shown as rows
            for (int slot = 1; slot < GameBase.cellFlags[GameBase.targetIndex].length - 1; ++slot)
            {
                byte cellType = GameBase.cellFlags[GameBase.targetIndex][slot][18];
                short textCode = GameBase.lookupCell(GameBase.cellFlags[GameBase.targetIndex][slot][10], GameBase.cellFlags[GameBase.targetIndex][slot][11]);
                String label = GameBase.textFromCode(textCode);
                short rectKind = GameBase.cellRects[GameBase.targetIndex][slot][0][0];

                if (cellType == 11 && rectKind != -6)
                {
                    byte category = GameBase.cellFlags[GameBase.targetIndex][slot][19];
                    GameBase.lookupText(GameBase.getTable(1)[category][2], 1);
                    // Picks one of eight consecutive text codes per category. Example: rect value
                    // 13 gives variant 5, so category 0 shows text 2429. The bases are not evenly
                    // spaced: category 5 uses 2496. Java's % keeps the dividend's sign, so a
                    // negative value gives a negative variant.
                    int variant = GameBase.cellRects[GameBase.targetIndex][slot][0][3] % 8;

                    switch (category)
                    {
                        case 0:
                            label = GameBase.textFromCode(variant + 2424);
                            break;

                        case 1:
                            label = GameBase.textFromCode(variant + 2432);
                            break;

                        case 2:
                            label = GameBase.textFromCode(variant + 2440);
                            break;

                        case 3:
                            label = GameBase.textFromCode(variant + 2448);
                            break;

                        case 4:
                            label = GameBase.textFromCode(variant + 2456);
                            break;

                        case 5:
                            label = GameBase.textFromCode(variant + 2496);
                            break;

                        case 6:
                            label = GameBase.textFromCode(variant + 2464);
                            break;

                        default:
                            break;
                    }
                }

                GameBase.setEntryLabel(14, 9 + (slot - 1), label);
                GameBase.setVisible(14, 2 + (slot - 1), label != "");
                int screenId;
                int buttonIndex;
                boolean enabled;

                if (cellType == 2)
                {
                    short unitIndex = GameBase.cellRects[GameBase.targetIndex][slot][0][3];
                    Unit unit;
                    boolean inProgress;
                    // inProgress needs a unit that exists, is not at colOffset 100, and a positive
                    // count in field 1. The button is enabled only when that count is zero, which
                    // already excludes inProgress.
                    boolean ready = !(inProgress = (unit = Unit.board[0][0][unitIndex]) != null && unit.colOffset != 100 && GameBase.cellFlags[GameBase.targetIndex][slot][1] > 0)
                            && GameBase.cellFlags[GameBase.targetIndex][slot][1] == 0;
                    GameBase.setVisible(14, 18 + (slot - 1), inProgress);
                    screenId = 14;
                    buttonIndex = 15 + (slot - 1);
                    enabled = ready;
                }
                else
                {
                    GameBase.setVisible(14, 18 + (slot - 1), GameBase.cellFlags[GameBase.targetIndex][slot][1] > 0);
                    screenId = 14;
                    buttonIndex = 15 + (slot - 1);
                    enabled = GameBase.cellFlags[GameBase.targetIndex][slot][1] == 0;
                }

                GameBase.setEnabled(screenId, buttonIndex, enabled);

                if (GameBase.isVisible(14, 15 + (slot - 1)))
                {
                    boolean highlight = false;
                    byte kindCode;

                    if ((kindCode = GameBase.cellFlags[GameBase.targetIndex][slot][18]) == 9)
                    {
                        short[] rect = GameBase.cellRects[GameBase.targetIndex][slot][0];
                        short target;

                        // Entries whose first rect value is -10 keep their target in field 5
                        // instead of field 3.
                        if (rect[0] == -10)
                        {
                            target = GameBase.cellRects[GameBase.targetIndex][slot][0][5];
                        }
                        else
                        {
                            target = GameBase.cellRects[GameBase.targetIndex][slot][0][3];
                        }

                        boolean found = false;

                        // 254 stands for any of the first eleven buildings
                        if (target == 254)
                        {
                            for (int index = 0; index <= 10; ++index)
                            {
                                if (Unit.board[0][1][index] != null)
                                {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            found = Unit.board[0][1][target] != null;
                        }

                        if (!found)
                        {
                            GameBase.refreshLabel(15 + (slot - 1), 96);
                        }

                        screenId = 14;
                        buttonIndex = 15 + (slot - 1);
                        enabled = true;
                        // Kind 9 always re-enables the button, overriding the field 1 check made
                        // above. A missing building only changes the label style.
                        GameBase.setEnabled(screenId, buttonIndex, enabled);
                    }
                    else if (kindCode == 11)
                    {
                        if (rectKind == 118)
                        {
                            short reference = GameBase.cellRects[GameBase.targetIndex][slot][0][3];
                            int unitIndex = GameBase.getTable(19)[reference][2];
                            Unit unit = Unit.board[0][0][unitIndex];
                            // The button is enabled when the unit is absent, idle (-1), or already
                            // assigned to this very reference. It is highlighted only while that
                            // assignment still has time left.
                            GameBase.setEnabled(14, 15 + (slot - 1), unit == null || unit.colOffset == -1 || unit.colOffset == reference);
                            // The elapsed time is cast to int before subtracting, and zero time
                            // left still counts as running.
                            highlight = unit != null && unit.colOffset == reference && unit.timer - (int)(GameBase.accumulatedTimeMs - unit.startTime2) >= 0;
                        }
                        else if (rectKind == -6)
                        {
                            short unitIndex = GameBase.cellRects[GameBase.targetIndex][slot][0][3];
                            Unit unit = Unit.board[0][0][unitIndex];
                            // Action 102 marks the unit as busy, which is what highlights the row.
                            boolean busy = unit != null && unit.actionCode == 102;
                            GameBase.setEnabled(14, 15 + (slot - 1), unit != null);
                            highlight = unit != null && busy;
                        }
                    }
                    else if (kindCode == 1)
                    {
                        short buildingIndex = GameBase.cellRects[GameBase.targetIndex][slot][0][4];
                        Unit building;
                        // The cast throws ClassCastException if the board holds a Unit that is not
                        // a Unit2.
                        highlight = (building = (Unit2)Unit.board[0][1][buildingIndex]) != null && building.kind == 2;
                    }
                    else if (kindCode == 6)
                    {
                        short itemIndex = GameBase.cellRects[GameBase.targetIndex][slot][0][5];
                        Unit unit = Unit.findUnitAt(1, GameBase.itemTable[itemIndex][1]);
                        byte required = -1;

                        // Only item 0 has a required value. Every other item keeps -1, so it is
                        // never highlighted.
                        switch (itemIndex)
                        {
                            case 0:
                                required = Unit2.killCountB;
                                break;

                            default:
                                break;
                        }

                        // Highlighted when the unit's kind is 3 and the requirement is 2 or 3, or
                        // when its kind is 2 and the requirement is 2.
                        highlight = unit != null && (unit.kind == 3 && required == 2 || unit.kind == 2 && required == 2 || unit.kind == 3 && required == 3);
                    }
                    else if (kindCode == 2)
                    {
                        short unitIndex = GameBase.cellRects[GameBase.targetIndex][slot][0][3];
                        Unit unit;
                        highlight = (unit = Unit.board[0][0][unitIndex]) != null && unit.colOffset == 100;
                    }
                    else
                    {
                        if (kindCode == 12)
                        {
                            boolean allIdle = true;

                            for (int index = 0; index < Unit.board[0][0].length; ++index)
                            {
                                // A single unit at colOffset 103 with a nonzero animState stops
                                // the highlight.
                                if (Unit.board[0][0][index] != null && Unit.board[0][0][index].colOffset == 103 && Unit.board[0][0][index].animState != 0)
                                {
                                    allIdle = false;
                                }
                            }

                            // The stored row is 1-based, while activeRow is 0-based. A stored 1
                            // matches activeRow 0.
                            int row = GameBase.cellRects[GameBase.targetIndex][slot][0][3] - 1;
                            Unit building = (Unit2)Unit.board[0][1][8];
                            highlight = row == GameBase.activeRow && allIdle && building.kind == 7;
                            screenId = 14;
                            buttonIndex = 15 + (slot - 1);
                            enabled = true;
                        }
                        else
                        {
                            screenId = 14;
                            buttonIndex = 15 + (slot - 1);
                            // Kinds other than 9, 11, 1, 6 and 2 replace the earlier enable state.
                            // Kind 12 is always enabled, and any other kind is disabled only when
                            // its kind code is -1.
                            enabled = GameBase.cellFlags[GameBase.targetIndex][slot][18] != -1;
                        }

                        GameBase.setEnabled(screenId, buttonIndex, enabled);
                    }

                    if (highlight)
                    {
                        GameBase.refreshLabel(15 + (slot - 1), 20);
                        GameBase.setShortAt(14, 15 + (slot - 1), 18, -1);
                    }
                }

                switch (GameBase.cellFlags[GameBase.targetIndex][slot][4])
                {
                    case 0:
                    {
                        short current = GameBase.lookupCell(GameBase.cellFlags[GameBase.targetIndex][slot][8], GameBase.cellFlags[GameBase.targetIndex][slot][9]);
                        short maximum = GameBase.lookupCell(GameBase.cellFlags[GameBase.targetIndex][slot][6], GameBase.cellFlags[GameBase.targetIndex][slot][7]);
                        String progressText = "" + current;

                        // Once field 1 is positive the entry shows as full. For example, 3/5
                        // becomes 5/5.
                        if (GameBase.cellFlags[GameBase.targetIndex][slot][1] > 0)
                        {
                            progressText = "" + maximum;
                        }

                        GameBase.setEntryLabel(14, 12 + (slot - 1), progressText + "/" + maximum);
                        break;
                    }

                    default:
                        GameBase.setEntryLabel(14, 12 + (slot - 1), "");
                        break;
                }

                GameBase.setVisible(14, 5 + (slot - 1), true);
                setCellStat(14, 5 + (slot - 1), GameBase.cellFlags[GameBase.targetIndex][slot][19]);
                short fontId = GameBase.layerData[14][9 + (slot - 1)][5];
                Sprite font = GameBase.sprites[0][0];
                // labels that fit in fewer than three lines use a smaller box
                GameBase.setShortAt(14, 9 + (slot - 1), 12, font.measureText(label, fontId)[0] < 3 ? 2 : 3);
                GameBase.setShortAt(14, 9 + (slot - 1), 10, 1);
            }

            incrementTimer();
            GameBase.setEntryLabel(14, 30, GameBase.textFromCode(26));
            GameBase.setEntryLabel(14, 32, "" + getTableValue(GameBase.targetIndex, 2));
            GameBase.setEntryLabel(14, 31, "" + getTableValue(GameBase.targetIndex, 1));
            GameBase.setEnabled(14, 22, GameBase.hasFooter);
            GameBase.setEnabled(14, 27, true);
            // Rebuilds the focus order: visible row buttons in order, then the footer button 22
            // with row -1. The arrays need room for four entries.
            GameBase.fieldCount = 0;
            GameBase.firstField = -1;

            for (int row = 0; row < 3; ++row)
            {
                if (GameBase.isVisible(14, row + 15))
                {
                    GameBase.fieldRows[GameBase.fieldCount] = row + 2;
                    GameBase.fieldIds[GameBase.fieldCount++] = row + 15;
                }
            }

            if (GameBase.hasFooter)
            {
                GameBase.fieldRows[GameBase.fieldCount] = -1;
                GameBase.fieldIds[GameBase.fieldCount++] = 22;
            }

            // firstField stays -1 when nothing is focusable.
            if (GameBase.fieldCount > 0)
            {
                GameBase.firstField = 0;
            }

            if (GameBase.needsRefresh)
            {
                GameBase.needsRefresh = false;
            }

            GameBase.selectChannel(32);

            for (int row = 0; row < 3; ++row)
            {
                if (GameBase.firstField >= 0 && GameBase.layerData[14] != null && GameBase.isVisible(14, row + 15))
                {
                    setCellStat(14, GameBase.fieldRows[GameBase.firstField], 114);
                }
            }
        }

        if (eventType == 1)
        {
            GameBase.clearPendingTarget();
            // Pairs with incrementTimer when the screen opens, so each open and close balances.
            decrementTimer();
            GameBase.refreshScreen();
            GameBase.needsRefresh = false;

            if (!GameBase.isOpen)
            {
                GameBase.isOpen = true;
            }
        }

        if (eventType == 2)
        {
            switch (GameBase.tabState[33])
            {
                case 1:
                    GameBase.setEnabled(6, 0, false);
                    GameBase.setVisible(6, 1, false);
                    GameBase.setVisible(6, 4, false);
                    GameBase.setAltFrame(6, 2, false);
                    GameBase.setEnabled(6, 3, false);
                    GameBase.setVisible(4, 1, false);
                    GameBase.setEnabled(4, 2, false);
                    GameBase.setEnabled(4, 3, false);
                    GameBase.setEnabled(4, 4, false);
                    GameBase.setEnabled(4, 5, false);
                    GameBase.setVisible(4, 10, false);
                    GameBase.setVisible(6, 5, false);
                    GameBase.setVisible(6, 11, false);
                    GameBase.setVisible(6, 12, false);
                    GameBase.taskParams[33][0] = 0;
                    GameBase.tabState[33] = 0;
                    GameBase.setCurrentPage(GameBase.encodingTable[33]);
                    break;

                case 2:
                    GameBase.setEnabled(6, 0, true);
                    GameBase.setVisible(6, 1, true);
                    GameBase.setVisible(6, 4, GameBase.hasItems);
                    GameBase.setAltFrame(6, 2, true);
                    GameBase.setEnabled(6, 3, true);
                    GameBase.applyActive(33, false, false);
                    break;

                default:
                    break;
            }

            GameBase.currentKey = 14;
            GameBase.cursorActive = false;
            handleMenuInput();
        }

        if (eventType == 3)
        {
            drawBackground();
            GameBase.updateAnimations(GameBase.selectedId);
        }

        if (eventType == 5)
        {
            switch (buttonId)
            {
                case 15:
                    GameBase.selectChannel(29);

                    // Without save permission in scenes 6 or 25, the first button closes the panel
                    // instead of starting script 1.
                    if (!GameBase.canSave && (GameBase.currentScene == 6 || GameBase.currentScene == 25))
                    {
                        GameBase.setActiveSimple(33, false);
                    }
                    else
                    {
                        startScript(GameBase.targetIndex, 1);
                    }

                    return;

                case 16:
                    GameBase.selectChannel(29);
                    startScript(GameBase.targetIndex, 2);
                    return;

                case 17:
                    GameBase.selectChannel(29);
                    startScript(GameBase.targetIndex, 3);
                    return;

                case 22:
                    GameBase.updateActive(42, false, true);
                    GameBase.updateActive(33, false, true);
                    int target = GameBase.targetIndex;
                    int lastSlot = GameBase.cellFlags[target].length - 1;
                    // Marks the list's last entry, which is never shown as a row.
                    GameBase.cellFlags[target][lastSlot][12] = 1;
                    return;

                case 27:
                    GameBase.selectChannel(35);
                    openScreen(false);
                    break;

                default:
                    break;
            }
        }

        if (eventType == 6)
        {
            // State 1 makes the next tick hide the controls and reset the state to 0. State 2
            // shows them again.
            GameBase.tabState[33] = 1;
            GameBase.taskParams[33][2] = -61440;
        }

        if (eventType == 7)
        {
            GameBase.tabState[33] = 2;
            GameBase.taskParams[33][2] = 0;
        }

    }

    public static void handleDetailEvent(int eventType, int buttonId)
    {
        if (eventType == 0)
        {
            // The flag selects channel 32 once on the first tick. The countdown then falls by one
            // per tick, from 8 down to 0.
            GameBase.deferredFlag = true;
            GameBase.deferredCountdown = 8;
            GameBase.setVisible(48, 17, false);

            // Kind 7 switches to the countdown layout that event 2 keeps updating.
            if (Unit.activeActor.kind != 7)
            {
                GameBase.setLabel(48, 15, GameBase.textFromCode(135));

                if (isLocked(48, 15))
                {
                    GameBase.setLabel(48, 15, "");
                }

                GameBase.setVisible(48, 11, true);
                GameBase.setAltFrame(48, 21, true);
                GameBase.setVisible(48, 16, false);
                GameBase.setAltFrame(48, 7, false);
                setSlotFlag(5, false);
                setSlotFlag(6, false);
            }
            else
            {
                setUnlocked(48, 15, false);
                GameBase.setVisible(48, 11, false);
                GameBase.setAltFrame(48, 21, false);
                GameBase.setVisible(48, 16, true);
                GameBase.setAltFrame(48, 7, true);
                setSlotFlag(5, true);
                setSlotFlag(6, true);
            }

            GameBase.setEntryLabel(48, 1, GameBase.lookupText(GameBase.getTable(6)[GameBase.activeRow][0], 1));
            int durationSeconds = GameBase.getTable(6)[GameBase.activeRow][3];
            double durationValue = GameBase.getTable(6)[GameBase.activeRow][3];
            String hoursSuffix = GameBase.textFromCode(129);
            String minutesSuffix = GameBase.textFromCode(130);
            String secondsSuffix = GameBase.textFromCode(131);
            GameBase.textFromCode(128);

            // show the duration in the largest whole unit
            if (durationValue / 60.0D >= 1.0D && durationValue / 60.0D < 60.0D)
            {
                String suffix = "" + minutesSuffix;
                GameBase.setEntryLabel(48, 21, durationSeconds / 60 + suffix);
            }
            else if (durationValue / 60.0D < 1.0D)
            {
                String suffix = "" + secondsSuffix;
                GameBase.setEntryLabel(48, 21, durationSeconds + suffix);
            }
            else
            {
                String suffix = "" + hoursSuffix;
                GameBase.setEntryLabel(48, 21, durationSeconds / 3600 + suffix);
            }

            int firstValue = GameBase.getTable(6)[GameBase.activeRow][1];
            GameBase.setEntryLabel(48, 3, "" + firstValue);
            int secondValue = GameBase.getTable(6)[GameBase.activeRow][2];
            GameBase.setEntryLabel(48, 2, "" + secondValue);
            boolean allReady = true;
            int busyUnit = -1;

            for (int index = 0; index < 3; ++index)
            {
                int requiredLevel = GameBase.getTable(6)[GameBase.activeRow][index + 7];
                GameBase.setShortAt(48, index + 12, 6, requiredLevel + 16);
                int unitIndex = GameBase.getTable(6)[GameBase.activeRow][index + 4];
                GameBase.setShortAt(48, index + 8, 6, GameBase.unitTable[unitIndex][4]);
                Unit unit = Unit.board[0][0][unitIndex];
                // Every one of the three required units must exist, meet its level, and be at
                // colOffset -1 or 103. One failure keeps the start button disabled.
                allReady &= unit != null && unit.level >= requiredLevel && (unit.colOffset == -1 || unit.colOffset == 103);

                // Records the first unit that meets its level but has a non-negative colOffset.
                // Its name fills the "#1" placeholder of text 142 when the group is not ready.
                if (unit != null && unit.level >= requiredLevel && unit.colOffset >= 0 && busyUnit == -1)
                {
                    busyUnit = unitIndex;
                }
            }

            short leftA = GameBase.layerData[48][8][2];
            short leftB = GameBase.layerData[48][9][2];
            short leftC = GameBase.layerData[48][10][2];
            short topA = GameBase.layerData[48][8][3];
            short topB = GameBase.layerData[48][9][3];
            short topC = GameBase.layerData[48][10][3];
            // These rectangles are the anchors where event 4 draws the lock icons, so event 0 must
            // run before any draw.
            GameBase.fillBoundsRect(GameBase.boundsA, 48, 8, leftA, topA);
            GameBase.fillBoundsRect(GameBase.boundsB, 48, 9, leftB, topB);
            GameBase.fillBoundsRect(GameBase.boundsC, 48, 10, leftC, topC);
            GameBase.setVisible(48, 18, false);

            if (allReady)
            {
                setUnlocked(48, 15, false);
                GameBase.setLabel(48, 15, GameBase.textFromCode(135));
            }
            else if (busyUnit == -1)
            {
                GameBase.setEntryLabel(48, 22, GameBase.textFromCode(95) + " " + GameBase.textFromCode(141));
            }
            else
            {
                int nameId = GameBase.getTable(1)[busyUnit][2];
                GameBase.setEntryLabel(48, 22, GameBase.replaceAllOccurrences(GameBase.textFromCode(142), "#1", GameBase.lookupText(nameId, 1)));
            }

            GameBase.setEnabled(48, 15, allReady);
            GameBase.setAltFrame(48, 22, !allReady);
            GameBase.setVisible(48, 20, allReady);
            GameBase.setVisible(48, 19, allReady);
            GameBase.setAltFrame(48, 3, allReady);
            GameBase.setAltFrame(48, 2, allReady);
            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameBase.selectedId), true);
            incrementTimer();
            GameBase.currentKey = 48;

            // Focus starts on button 4 when the start button is locked.
            if (isLocked(48, 15))
            {
                setCellFlag(48, 4, true);
            }
            else
            {
                setCellFlag(48, 15, true);
            }
        }

        if (eventType == 2)
        {
            if (GameBase.deferredFlag)
            {
                GameBase.selectChannel(32);
                GameBase.deferredFlag = false;
            }

            if (GameBase.deferredCountdown > 0)
            {
                --GameBase.deferredCountdown;
            }

            GameBase.cursorActive = false;
            GameBase.currentKey = 48;

            if ((GameCanvas.isKeyHeld(5) || GameCanvas.isKeyHeld(11)) && GameBase.currentKey == 48)
            {
                if (!isLocked(48, 15) && GameBase.isVisible(48, 15))
                {
                    setSelection(48, 15);
                }
            }
            else if (GameCanvas.isKeyHeld(19) && GameBase.currentKey == 48)
            {
                setSelection(48, 4);
            }

            if (Unit.activeActor != null && Unit.activeActor.kind == 7)
            {
                // Remaining time is the timer minus the time elapsed since startTime2. The
                // percentage multiplies as a long so large durations cannot overflow int. Example:
                // duration 60000 and 15000 ms left give 75. A zero duration throws
                // ArithmeticException. Once the timer runs past zero the percentage exceeds 100,
                // which the check below still catches.
                int remainingMs = Unit.activeActor.timer - (int)(GameBase.accumulatedTimeMs - Unit.activeActor.startTime2);
                int percent = (int)((Unit.activeActor.duration - remainingMs) * 100L / Unit.activeActor.duration);
                int remainingSeconds = remainingMs / 1000;
                String ticksText = String.valueOf(Unit.activeActor.getRemainingTicks());
                String timeText = GameBase.formatTime(remainingSeconds);
                GameBase.setLabel(48, 15, "" + ticksText);
                GameBase.setEntryLabel(48, 7, timeText);

                // Completion is applied only while connected. Offline, the clock reads zero and
                // this block runs again on every tick until a connection exists.
                if (percent >= 100)
                {
                    if (GameBase.isConnected())
                    {
                        // An assigned selection (colOffset other than -1) has its own countdown
                        // reset. Otherwise the actor's countdown is reset and the selection is
                        // dropped.
                        if (GameBase.selectedEntity != null && GameBase.selectedEntity.colOffset != -1)
                        {
                            GameBase.selectedEntity.resetCountdown();
                        }
                        else
                        {
                            Unit.activeActor.resetCountdown();
                            Unit.resetSelection();
                        }

                        removeEntry();
                        GameBase.setActiveSimple(36, false);

                        if (GameBase.selectedEntity == null || GameBase.selectedEntity.colOffset == -1)
                        {
                            Unit.clearSelection();
                        }

                        setNextState(5);
                        GameBase.queueAction(48, 1);
                    }
                    else
                    {
                        GameBase.setEntryLabel(48, 7, "00:00:00");
                    }

                    GameBase.updateActive(39, true, true);
                    GameBase.refreshScreen();
                }

                setClampedField(48, 6, percent);
                setCellFlag(48, 15, true);
            }
        }

        if (eventType == 3)
        {
            drawBackground();
        }

        if (eventType == 4)
        {
            Sprite lockIcon = GameBase.sprites[1][17];

            // mark every required unit that is missing or below the required level
            for (int index = 0; index < 3; ++index)
            {
                int requiredLevel = GameBase.getTable(6)[GameBase.activeRow][index + 7];
                int unitIndex = GameBase.getTable(6)[GameBase.activeRow][index + 4];
                Unit unit = Unit.board[0][0][unitIndex];

                if (index == 0)
                {
                    if (unit == null || unit.level < requiredLevel)
                    {
                        // The icon sits at boundsA[2] and halfway down the rectangle. For example,
                        // bounds[1] = 40 and bounds[3] = 20 give y = 50.
                        lockIcon.drawFrame(GameCanvas.graphics, GameBase.iconSet, GameBase.boundsA[2], GameBase.boundsA[1] + (GameBase.boundsA[3] >> 1), 0);
                    }
                }
                else if (index == 1)
                {
                    if (unit == null || unit.level < requiredLevel)
                    {
                        lockIcon.drawFrame(GameCanvas.graphics, GameBase.iconSet, GameBase.boundsB[2], GameBase.boundsB[1] + (GameBase.boundsB[3] >> 1), 0);
                    }
                }
                else if (unit == null || unit.level < requiredLevel)
                {
                    lockIcon.drawFrame(GameCanvas.graphics, GameBase.iconSet, GameBase.boundsC[2], GameBase.boundsC[1] + (GameBase.boundsC[3] >> 1), 0);
                }
            }
        }

        if (eventType == 5)
        {
            switch (buttonId)
            {
                case 4:
                    GameCanvas.resetInput();
                    GameBase.selectChannel(28);
                    removeEntry();

                    if (Unit.activeActor.kind == 7)
                    {
                        if (GameBase.selectedEntity == null || GameBase.selectedEntity.colOffset == -1)
                        {
                            Unit.clearSelection();
                        }
                    }
                    else
                    {
                        GameBase.setActiveSimple(35, true);
                    }

                    // When building 8 has kind 4, closing also clears the active row.
                    if (Unit.board[0][1][8].kind == 4)
                    {
                        GameBase.activeRow = -1;
                    }

                    return;

                case 15:
                    GameCanvas.resetInput();

                    if (Unit.activeActor.kind == 4)
                    {
                        Unit2 building;
                        // Focuses beside building 6. Example: posX 100 and sizeX 2 give x = 100 +
                        // 28 + 56 = 184, with y at posY - 14.
                        Unit.focusAt((building = (Unit2)Unit.board[0][1][6]).posX + building.sizeX * 14 + 56, building.posY - 14, 0);

                        for (int index = 0; index < 3; ++index)
                        {
                            int unitIndex = GameBase.getTable(6)[GameBase.activeRow][index + 4];
                            // Each unit is dereferenced directly. The start button is enabled only
                            // when allReady found all three units present.
                            Unit.board[0][0][unitIndex].setAction(103);
                        }

                        GameBase.selectChannel(29);
                        removeEntry();

                        if (GameBase.selectedEntity == null || GameBase.selectedEntity.colOffset == -1)
                        {
                            Unit.clearSelection();
                        }
                    }
                    else if (Unit.activeActor.kind == 7)
                    {
                        // the funds are kept as two 16-bit halves
                        int funds = GameBase.playerState.units[3] << 16 | GameBase.playerState.units[4] & 0xffff;
                        int cost = Unit.activeActor.getRemainingTicks();

                        // If the remaining ticks cost more than the funds, the purchase goes to
                        // checkFunds instead of activating.
                        if (funds - cost < 0)
                        {
                            GameBase.checkFunds(false, cost);
                        }
                        else
                        {
                            GameBase.activateSelected();
                            GameBase.selectChannel(35);

                            if (GameBase.selectedEntity == null || GameBase.selectedEntity.colOffset == -1)
                            {
                                Unit.clearSelection();
                            }
                        }
                    }

                    // Runs for every actor kind after button 15 is handled.
                    GameBase.setFlag(5);
                    return;

                default:
                    break;
            }
        }

        if (eventType == 1)
        {
            GameBase.refreshScreen();
            // Pairs with incrementTimer in event 0.
            decrementTimer();
        }

    }

    static int findRowIndex(int codeValue)
    {
        int[][] rows = (int[][])GameBase.getTable(4);

        for (int rowIndex = 0; rowIndex < rows.length; ++rowIndex)
        {
            // Linear search on column 0 that returns the first matching row, or -1 when none
            // matches.
            if (rows[rowIndex][0] == codeValue)
            {
                return rowIndex;
            }
        }

        return -1;
    }

    private static void decrementBusyCount()
    {
        // Never goes below zero.
        if (GameBase.pendingCount > 0)
        {
            --GameBase.pendingCount;
        }
    }

    private static void incrementBusyCount()
    {
        ++GameBase.pendingCount;
    }

    static boolean isBusy()
    {
        // Reports on hitCounter, not on pendingCount.
        return GameBase.hitCounter != 0;
    }

    static void releaseHold()
    {
        // Never goes below zero.
        if (GameBase.hitCounter > 0)
        {
            --GameBase.hitCounter;
        }
    }

    static int getSlotValue2(int categoryId, int index)
    {
        int colIndex = -1;
        int[] row = ((int[][])GameBase.gameData[categoryId])[index];

        // Only category 2 maps to a column. Any other category leaves the index at -1, and the
        // array read then throws.
        switch (categoryId) {
        case 2:
        	colIndex = 1;
			break;
        default:
            break;
        }

        return row[colIndex];
    }

    static void saveBuildingData()
    {
        String key = "EXISTEDBUILDING";

        // With no ids, nothing is written.
        if (GameBase.pinnedIds != null)
        {
            // the first byte holds the count, the ids follow
            byte[] data = new byte[GameBase.pinnedIds.length + 1];
            int index = 0;
            // The count is stored as one byte, so more than 127 ids is stored as a negative value.
            // For example, ids {3, 7} are written as {2, 3, 7}.
            GameCanvas.putByte(data, 0, (byte)GameBase.pinnedIds.length);

            for (int idIndex = 0; idIndex < GameBase.pinnedIds.length; ++idIndex)
            {
                ++index;
                GameCanvas.putByte(data, index, GameBase.pinnedIds[idIndex]);
            }

            try
            {
                GameCanvas.saveRecord(key, data);
            }
            catch (Exception e)
            {
                // A failed save is dropped silently, and the record keeps its previous contents.
                return;
            }
        }
    }
}
