public final class MenuScreen extends GameState
{

    public static void handleMissionEvent(int eventType, int buttonId)
    {
        if (eventType == 0)
        {
            // Closes panel 40 before this screen takes over.
            if (GameState.isActive(40))
            {
                GameState.applyActive(40, false, false);
            }

            GameState.setPendingTarget(14);
            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            GameState.pendingSlot = -1;
            GameState.setEscapedLabel(14, 8, GameState.textFromCode(GameState.entries[GameState.targetIndex][5]));

            // Clears all three rows first, so a target with fewer entries leaves the spare rows
            // hidden and disabled.
            for (int row = 0; row < 3; ++row)
            {
                GameState.setVisible(14, row + 5, false);
                GameState.setEnabled(14, row + 15, false);
                GameState.setVisible(14, row + 18, false);
                GameState.refreshLabel(row + 15, 19);
                GameState.setEscapedLabel(14, row + 9, "");
                GameState.setVisible(14, row + 2, false);
            }

            if (getSlotCount2(GameState.targetIndex) != 1)
            {
                getSlotCount2(GameState.targetIndex);
            }

            // the first and the last entry of the target's list are not shown as rows
            for (int slot = 1; slot < GameState.cellFlags[GameState.targetIndex].length - 1; ++slot)
            {
                byte cellType = GameState.cellFlags[GameState.targetIndex][slot][18];
                short textCode = GameState.toShort(GameState.cellFlags[GameState.targetIndex][slot][10], GameState.cellFlags[GameState.targetIndex][slot][11]);
                String label = GameState.textFromCode(textCode);
                short rectKind = GameState.cellRects[GameState.targetIndex][slot][0][0];

                if (cellType == 11 && rectKind != -6)
                {
                    byte category = GameState.cellFlags[GameState.targetIndex][slot][19];
                    GameState.lookupText(GameState.getTable(1)[category][2], 1);
                    // Picks one of eight consecutive text codes per category. Example: rect value
                    // 13 gives variant 5, so category 0 shows text 2429. The bases are not evenly
                    // spaced: category 5 uses 2496. Java's % keeps the dividend's sign, so a
                    // negative value gives a negative variant.
                    int variant = GameState.cellRects[GameState.targetIndex][slot][0][3] % 8;

                    switch (category)
                    {
                        case 0:
                            label = GameState.textFromCode(variant + 2424);
                            break;

                        case 1:
                            label = GameState.textFromCode(variant + 2432);
                            break;

                        case 2:
                            label = GameState.textFromCode(variant + 2440);
                            break;

                        case 3:
                            label = GameState.textFromCode(variant + 2448);
                            break;

                        case 4:
                            label = GameState.textFromCode(variant + 2456);
                            break;

                        case 5:
                            label = GameState.textFromCode(variant + 2496);
                            break;

                        case 6:
                            label = GameState.textFromCode(variant + 2464);
                            break;

                        default:
                            break;
                    }
                }

                GameState.setEscapedLabel(14, 9 + (slot - 1), label);
                GameState.setVisible(14, 2 + (slot - 1), label != "");
                int screenId;
                int buttonIndex;
                boolean enabled;

                if (cellType == 2)
                {
                    short unitIndex = GameState.cellRects[GameState.targetIndex][slot][0][3];
                    Entity unit;
                    boolean inProgress;
                    // inProgress needs a unit that exists, is not at colOffset 100, and a positive
                    // count in field 1. The button is enabled only when that count is zero, which
                    // already excludes inProgress.
                    boolean ready = !(inProgress = (unit = Entity.grid[0][0][unitIndex]) != null && unit.command != 100 && GameState.cellFlags[GameState.targetIndex][slot][1] > 0)
                            && GameState.cellFlags[GameState.targetIndex][slot][1] == 0;
                    GameState.setVisible(14, 18 + (slot - 1), inProgress);
                    screenId = 14;
                    buttonIndex = 15 + (slot - 1);
                    enabled = ready;
                }
                else
                {
                    GameState.setVisible(14, 18 + (slot - 1), GameState.cellFlags[GameState.targetIndex][slot][1] > 0);
                    screenId = 14;
                    buttonIndex = 15 + (slot - 1);
                    enabled = GameState.cellFlags[GameState.targetIndex][slot][1] == 0;
                }

                GameState.setEnabled(screenId, buttonIndex, enabled);

                if (GameState.isVisible(14, 15 + (slot - 1)))
                {
                    boolean highlight = false;
                    byte kindCode;

                    if ((kindCode = GameState.cellFlags[GameState.targetIndex][slot][18]) == 9)
                    {
                        short[] rect = GameState.cellRects[GameState.targetIndex][slot][0];
                        short target;

                        // Entries whose first rect value is -10 keep their target in field 5
                        // instead of field 3.
                        if (rect[0] == -10)
                        {
                            target = GameState.cellRects[GameState.targetIndex][slot][0][5];
                        }
                        else
                        {
                            target = GameState.cellRects[GameState.targetIndex][slot][0][3];
                        }

                        boolean found = false;

                        // 254 stands for any of the first eleven buildings
                        if (target == 254)
                        {
                            for (int index = 0; index <= 10; ++index)
                            {
                                if (Entity.grid[0][1][index] != null)
                                {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            found = Entity.grid[0][1][target] != null;
                        }

                        if (!found)
                        {
                            GameState.refreshLabel(15 + (slot - 1), 96);
                        }

                        screenId = 14;
                        buttonIndex = 15 + (slot - 1);
                        enabled = true;
                        // Kind 9 always re-enables the button, overriding the field 1 check made
                        // above. A missing building only changes the label style.
                        GameState.setEnabled(screenId, buttonIndex, enabled);
                    }
                    else if (kindCode == 11)
                    {
                        if (rectKind == 118)
                        {
                            short reference = GameState.cellRects[GameState.targetIndex][slot][0][3];
                            int unitIndex = GameState.getTable(19)[reference][2];
                            Entity unit = Entity.grid[0][0][unitIndex];
                            // The button is enabled when the unit is absent, idle (-1), or already
                            // assigned to this very reference. It is highlighted only while that
                            // assignment still has time left.
                            GameState.setEnabled(14, 15 + (slot - 1), unit == null || unit.command == -1 || unit.command == reference);
                            // The elapsed time is cast to int before subtracting, and zero time
                            // left still counts as running.
                            highlight = unit != null && unit.command == reference && unit.timer - (int)(GameState.accumulatedTimeMs - unit.startTime2) >= 0;
                        }
                        else if (rectKind == -6)
                        {
                            short unitIndex = GameState.cellRects[GameState.targetIndex][slot][0][3];
                            Entity unit = Entity.grid[0][0][unitIndex];
                            // Action 102 marks the unit as busy, which is what highlights the row.
                            boolean busy = unit != null && unit.actionCode == 102;
                            GameState.setEnabled(14, 15 + (slot - 1), unit != null);
                            highlight = unit != null && busy;
                        }
                    }
                    else if (kindCode == 1)
                    {
                        short buildingIndex = GameState.cellRects[GameState.targetIndex][slot][0][4];
                        Entity building;
                        // The cast throws ClassCastException if the board holds a Entity that is not
                        // a Unit.
                        highlight = (building = (Unit)Entity.grid[0][1][buildingIndex]) != null && building.kind == 2;
                    }
                    else if (kindCode == 6)
                    {
                        short itemIndex = GameState.cellRects[GameState.targetIndex][slot][0][5];
                        Entity unit = Entity.findUnitAt(1, GameState.itemTable[itemIndex][1]);
                        byte required = -1;

                        // Only item 0 has a required value. Every other item keeps -1, so it is
                        // never highlighted.
                        switch (itemIndex)
                        {
                            case 0:
                                required = Unit.killCountB;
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
                        short unitIndex = GameState.cellRects[GameState.targetIndex][slot][0][3];
                        Entity unit;
                        highlight = (unit = Entity.grid[0][0][unitIndex]) != null && unit.command == 100;
                    }
                    else
                    {
                        if (kindCode == 12)
                        {
                            boolean allIdle = true;

                            for (int index = 0; index < Entity.grid[0][0].length; ++index)
                            {
                                // A single unit at colOffset 103 with a nonzero animState stops
                                // the highlight.
                                if (Entity.grid[0][0][index] != null && Entity.grid[0][0][index].command == 103 && Entity.grid[0][0][index].animState != 0)
                                {
                                    allIdle = false;
                                }
                            }

                            // The stored row is 1-based, while activeRow is 0-based. A stored 1
                            // matches activeRow 0.
                            int row = GameState.cellRects[GameState.targetIndex][slot][0][3] - 1;
                            Entity building = (Unit)Entity.grid[0][1][8];
                            highlight = row == GameState.activeRow && allIdle && building.kind == 7;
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
                            enabled = GameState.cellFlags[GameState.targetIndex][slot][18] != -1;
                        }

                        GameState.setEnabled(screenId, buttonIndex, enabled);
                    }

                    if (highlight)
                    {
                        GameState.refreshLabel(15 + (slot - 1), 20);
                        GameState.setShortAt(14, 15 + (slot - 1), 18, -1);
                    }
                }

                switch (GameState.cellFlags[GameState.targetIndex][slot][4])
                {
                    case 0:
                    {
                        short current = GameState.toShort(GameState.cellFlags[GameState.targetIndex][slot][8], GameState.cellFlags[GameState.targetIndex][slot][9]);
                        short maximum = GameState.toShort(GameState.cellFlags[GameState.targetIndex][slot][6], GameState.cellFlags[GameState.targetIndex][slot][7]);
                        String progressText = "" + current;

                        // Once field 1 is positive the entry shows as full. For example, 3/5
                        // becomes 5/5.
                        if (GameState.cellFlags[GameState.targetIndex][slot][1] > 0)
                        {
                            progressText = "" + maximum;
                        }

                        GameState.setEscapedLabel(14, 12 + (slot - 1), progressText + "/" + maximum);
                        break;
                    }

                    default:
                        GameState.setEscapedLabel(14, 12 + (slot - 1), "");
                        break;
                }

                GameState.setVisible(14, 5 + (slot - 1), true);
                setCellStat(14, 5 + (slot - 1), GameState.cellFlags[GameState.targetIndex][slot][19]);
                short fontId = GameState.layerData[14][9 + (slot - 1)][5];
                Sprite font = GameState.sprites[0][0];
                // labels that fit in fewer than three lines use a smaller box
                GameState.setShortAt(14, 9 + (slot - 1), 12, font.wrapText(label, fontId)[0] < 3 ? 2 : 3);
                GameState.setShortAt(14, 9 + (slot - 1), 10, 1);
            }

            incrementTimer();
            GameState.setEscapedLabel(14, 30, GameState.textFromCode(26));
            GameState.setEscapedLabel(14, 32, "" + getTableValue(GameState.targetIndex, 2));
            GameState.setEscapedLabel(14, 31, "" + getTableValue(GameState.targetIndex, 1));
            GameState.setEnabled(14, 22, GameState.keepOpen);
            GameState.setEnabled(14, 27, true);
            // Rebuilds the focus order: visible row buttons in order, then the footer button 22
            // with row -1. The arrays need room for four entries.
            GameState.fieldCount = 0;
            GameState.menuIndex = -1;

            for (int row = 0; row < 3; ++row)
            {
                if (GameState.isVisible(14, row + 15))
                {
                    GameState.fieldRows[GameState.fieldCount] = row + 2;
                    GameState.fieldIds[GameState.fieldCount++] = row + 15;
                }
            }

            if (GameState.keepOpen)
            {
                GameState.fieldRows[GameState.fieldCount] = -1;
                GameState.fieldIds[GameState.fieldCount++] = 22;
            }

            // menuIndex stays -1 when nothing is focusable.
            if (GameState.fieldCount > 0)
            {
                GameState.menuIndex = 0;
            }

            if (GameState.needsRefresh)
            {
                GameState.needsRefresh = false;
            }

            GameState.selectChannel(32);

            for (int row = 0; row < 3; ++row)
            {
                if (GameState.menuIndex >= 0 && GameState.layerData[14] != null && GameState.isVisible(14, row + 15))
                {
                    setCellStat(14, GameState.fieldRows[GameState.menuIndex], 114);
                }
            }
        }

        if (eventType == 1)
        {
            GameState.clearPendingTarget();
            // Pairs with incrementTimer when the screen opens, so each open and close balances.
            decrementTimer();
            GameState.refreshScreen();
            GameState.needsRefresh = false;

            if (!GameState.autoBuy)
            {
                GameState.autoBuy = true;
            }
        }

        if (eventType == 2)
        {
            switch (GameState.taskState[33])
            {
                case 1:
                    GameState.setEnabled(6, 0, false);
                    GameState.setVisible(6, 1, false);
                    GameState.setVisible(6, 4, false);
                    GameState.setAltFrame(6, 2, false);
                    GameState.setEnabled(6, 3, false);
                    GameState.setVisible(4, 1, false);
                    GameState.setEnabled(4, 2, false);
                    GameState.setEnabled(4, 3, false);
                    GameState.setEnabled(4, 4, false);
                    GameState.setEnabled(4, 5, false);
                    GameState.setVisible(4, 10, false);
                    GameState.setVisible(6, 5, false);
                    GameState.setVisible(6, 11, false);
                    GameState.setVisible(6, 12, false);
                    GameState.taskParams[33][0] = 0;
                    GameState.taskState[33] = 0;
                    GameState.setCurrentPage(GameState.encodingTable[33]);
                    break;

                case 2:
                    GameState.setEnabled(6, 0, true);
                    GameState.setVisible(6, 1, true);
                    GameState.setVisible(6, 4, GameState.hasItems);
                    GameState.setAltFrame(6, 2, true);
                    GameState.setEnabled(6, 3, true);
                    GameState.applyActive(33, false, false);
                    break;

                default:
                    break;
            }

            GameState.currentKey = 14;
            GameState.cursorActive = false;
            handleMenuInput();
        }

        if (eventType == 3)
        {
            drawBackground();
            GameState.updateAnimations(GameState.selectedId);
        }

        if (eventType == 5)
        {
            switch (buttonId)
            {
                case 15:
                    GameState.selectChannel(29);

                    // Without save permission in scenes 6 or 25, the first button closes the panel
                    // instead of starting script 1.
                    if (!GameState.canSave && (GameState.currentScene == 6 || GameState.currentScene == 25))
                    {
                        GameState.setActiveSimple(33, false);
                    }
                    else
                    {
                        startScript(GameState.targetIndex, 1);
                    }

                    return;

                case 16:
                    GameState.selectChannel(29);
                    startScript(GameState.targetIndex, 2);
                    return;

                case 17:
                    GameState.selectChannel(29);
                    startScript(GameState.targetIndex, 3);
                    return;

                case 22:
                    GameState.applyActive(42, false, true);
                    GameState.applyActive(33, false, true);
                    int target = GameState.targetIndex;
                    int lastSlot = GameState.cellFlags[target].length - 1;
                    // Marks the list's last entry, which is never shown as a row.
                    GameState.cellFlags[target][lastSlot][12] = 1;
                    return;

                case 27:
                    GameState.selectChannel(35);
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
            GameState.taskState[33] = 1;
            GameState.taskParams[33][2] = -61440;
        }

        if (eventType == 7)
        {
            GameState.taskState[33] = 2;
            GameState.taskParams[33][2] = 0;
        }

    }

    public static void handleDetailEvent(int eventType, int buttonId)
    {
        if (eventType == 0)
        {
            // The flag selects channel 32 once on the first tick. The countdown then falls by one
            // per tick, from 8 down to 0.
            GameState.deferredFlag = true;
            GameState.deferredCountdown = 8;
            GameState.setVisible(48, 17, false);

            // Kind 7 switches to the countdown layout that event 2 keeps updating.
            if (Entity.focus.kind != 7)
            {
                GameState.setLabel(48, 15, GameState.textFromCode(135));

                if (isLocked(48, 15))
                {
                    GameState.setLabel(48, 15, "");
                }

                GameState.setVisible(48, 11, true);
                GameState.setAltFrame(48, 21, true);
                GameState.setVisible(48, 16, false);
                GameState.setAltFrame(48, 7, false);
                setSlotFlag(5, false);
                setSlotFlag(6, false);
            }
            else
            {
                setUnlocked(48, 15, false);
                GameState.setVisible(48, 11, false);
                GameState.setAltFrame(48, 21, false);
                GameState.setVisible(48, 16, true);
                GameState.setAltFrame(48, 7, true);
                setSlotFlag(5, true);
                setSlotFlag(6, true);
            }

            GameState.setEscapedLabel(48, 1, GameState.lookupText(GameState.getTable(6)[GameState.activeRow][0], 1));
            int durationSeconds = GameState.getTable(6)[GameState.activeRow][3];
            double durationValue = GameState.getTable(6)[GameState.activeRow][3];
            String hoursSuffix = GameState.textFromCode(129);
            String minutesSuffix = GameState.textFromCode(130);
            String secondsSuffix = GameState.textFromCode(131);
            GameState.textFromCode(128);

            // show the duration in the largest whole unit
            if (durationValue / 60.0D >= 1.0D && durationValue / 60.0D < 60.0D)
            {
                String suffix = "" + minutesSuffix;
                GameState.setEscapedLabel(48, 21, durationSeconds / 60 + suffix);
            }
            else if (durationValue / 60.0D < 1.0D)
            {
                String suffix = "" + secondsSuffix;
                GameState.setEscapedLabel(48, 21, durationSeconds + suffix);
            }
            else
            {
                String suffix = "" + hoursSuffix;
                GameState.setEscapedLabel(48, 21, durationSeconds / 3600 + suffix);
            }

            int firstValue = GameState.getTable(6)[GameState.activeRow][1];
            GameState.setEscapedLabel(48, 3, "" + firstValue);
            int secondValue = GameState.getTable(6)[GameState.activeRow][2];
            GameState.setEscapedLabel(48, 2, "" + secondValue);
            boolean allReady = true;
            int busyUnit = -1;

            for (int index = 0; index < 3; ++index)
            {
                int requiredLevel = GameState.getTable(6)[GameState.activeRow][index + 7];
                GameState.setShortAt(48, index + 12, 6, requiredLevel + 16);
                int unitIndex = GameState.getTable(6)[GameState.activeRow][index + 4];
                GameState.setShortAt(48, index + 8, 6, GameState.unitTable[unitIndex][4]);
                Entity unit = Entity.grid[0][0][unitIndex];
                // Every one of the three required units must exist, meet its level, and be at
                // colOffset -1 or 103. One failure keeps the start button disabled.
                allReady &= unit != null && unit.level >= requiredLevel && (unit.command == -1 || unit.command == 103);

                // Records the first unit that meets its level but has a non-negative colOffset.
                // Its name fills the "#1" placeholder of text 142 when the group is not ready.
                if (unit != null && unit.level >= requiredLevel && unit.command >= 0 && busyUnit == -1)
                {
                    busyUnit = unitIndex;
                }
            }

            short leftA = GameState.layerData[48][8][2];
            short leftB = GameState.layerData[48][9][2];
            short leftC = GameState.layerData[48][10][2];
            short topA = GameState.layerData[48][8][3];
            short topB = GameState.layerData[48][9][3];
            short topC = GameState.layerData[48][10][3];
            // These rectangles are the anchors where event 4 draws the lock icons, so event 0 must
            // run before any draw.
            GameState.fillBoundsRect(GameState.boundsA, 48, 8, leftA, topA);
            GameState.fillBoundsRect(GameState.boundsB, 48, 9, leftB, topB);
            GameState.fillBoundsRect(GameState.boundsC, 48, 10, leftC, topC);
            GameState.setVisible(48, 18, false);

            if (allReady)
            {
                setUnlocked(48, 15, false);
                GameState.setLabel(48, 15, GameState.textFromCode(135));
            }
            else if (busyUnit == -1)
            {
                GameState.setEscapedLabel(48, 22, GameState.textFromCode(95) + " " + GameState.textFromCode(141));
            }
            else
            {
                int nameId = GameState.getTable(1)[busyUnit][2];
                GameState.setEscapedLabel(48, 22, GameState.replaceAllOccurrences(GameState.textFromCode(142), "#1", GameState.lookupText(nameId, 1)));
            }

            GameState.setEnabled(48, 15, allReady);
            GameState.setAltFrame(48, 22, !allReady);
            GameState.setVisible(48, 20, allReady);
            GameState.setVisible(48, 19, allReady);
            GameState.setAltFrame(48, 3, allReady);
            GameState.setAltFrame(48, 2, allReady);
            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            incrementTimer();
            GameState.currentKey = 48;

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
            if (GameState.deferredFlag)
            {
                GameState.selectChannel(32);
                GameState.deferredFlag = false;
            }

            if (GameState.deferredCountdown > 0)
            {
                --GameState.deferredCountdown;
            }

            GameState.cursorActive = false;
            GameState.currentKey = 48;

            if ((Display2.isKeyHeld(5) || Display2.isKeyHeld(11)) && GameState.currentKey == 48)
            {
                if (!isLocked(48, 15) && GameState.isVisible(48, 15))
                {
                    fireAction(48, 15);
                }
            }
            else if (Display2.isKeyHeld(19) && GameState.currentKey == 48)
            {
                fireAction(48, 4);
            }

            if (Entity.focus != null && Entity.focus.kind == 7)
            {
                // Remaining time is the timer minus the time elapsed since startTime2. The
                // percentage multiplies as a long so large durations cannot overflow int. Example:
                // duration 60000 and 15000 ms left give 75. A zero duration throws
                // ArithmeticException. Once the timer runs past zero the percentage exceeds 100,
                // which the check below still catches.
                int remainingMs = Entity.focus.timer - (int)(GameState.accumulatedTimeMs - Entity.focus.startTime2);
                int percent = (int)((Entity.focus.duration - remainingMs) * 100L / Entity.focus.duration);
                int remainingSeconds = remainingMs / 1000;
                String ticksText = String.valueOf(Entity.focus.getRemainingTicks());
                String timeText = GameState.formatTime(remainingSeconds);
                GameState.setLabel(48, 15, "" + ticksText);
                GameState.setEscapedLabel(48, 7, timeText);

                // Completion is applied only while connected. Offline, the clock reads zero and
                // this block runs again on every tick until a connection exists.
                if (percent >= 100)
                {
                    if (GameState.isConnected())
                    {
                        // An assigned selection (colOffset other than -1) has its own countdown
                        // reset. Otherwise the actor's countdown is reset and the selection is
                        // dropped.
                        if (GameState.selectedEntity != null && GameState.selectedEntity.command != -1)
                        {
                            GameState.selectedEntity.resetCountdown();
                        }
                        else
                        {
                            Entity.focus.resetCountdown();
                            Entity.resetSelection();
                        }

                        removeEntry();
                        GameState.setActiveSimple(36, false);

                        if (GameState.selectedEntity == null || GameState.selectedEntity.command == -1)
                        {
                            Entity.clearSelection();
                        }

                        setNextState(5);
                        GameState.queueAction(48, 1);
                    }
                    else
                    {
                        GameState.setEscapedLabel(48, 7, "00:00:00");
                    }

                    GameState.applyActive(39, true, true);
                    GameState.refreshScreen();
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
            Sprite lockIcon = GameState.sprites[1][17];

            // mark every required unit that is missing or below the required level
            for (int index = 0; index < 3; ++index)
            {
                int requiredLevel = GameState.getTable(6)[GameState.activeRow][index + 7];
                int unitIndex = GameState.getTable(6)[GameState.activeRow][index + 4];
                Entity unit = Entity.grid[0][0][unitIndex];

                if (index == 0)
                {
                    if (unit == null || unit.level < requiredLevel)
                    {
                        // The icon sits at boundsA[2] and halfway down the rectangle. For example,
                        // bounds[1] = 40 and bounds[3] = 20 give y = 50.
                        lockIcon.drawFrame(Display2.graphics, GameState.iconSet, GameState.boundsA[2], GameState.boundsA[1] + (GameState.boundsA[3] >> 1), 0);
                    }
                }
                else if (index == 1)
                {
                    if (unit == null || unit.level < requiredLevel)
                    {
                        lockIcon.drawFrame(Display2.graphics, GameState.iconSet, GameState.boundsB[2], GameState.boundsB[1] + (GameState.boundsB[3] >> 1), 0);
                    }
                }
                else if (unit == null || unit.level < requiredLevel)
                {
                    lockIcon.drawFrame(Display2.graphics, GameState.iconSet, GameState.boundsC[2], GameState.boundsC[1] + (GameState.boundsC[3] >> 1), 0);
                }
            }
        }

        if (eventType == 5)
        {
            switch (buttonId)
            {
                case 4:
                    Display2.clearKeys();
                    GameState.selectChannel(28);
                    removeEntry();

                    if (Entity.focus.kind == 7)
                    {
                        if (GameState.selectedEntity == null || GameState.selectedEntity.command == -1)
                        {
                            Entity.clearSelection();
                        }
                    }
                    else
                    {
                        GameState.setActiveSimple(35, true);
                    }

                    // When building 8 has kind 4, closing also clears the active row.
                    if (Entity.grid[0][1][8].kind == 4)
                    {
                        GameState.activeRow = -1;
                    }

                    return;

                case 15:
                    Display2.clearKeys();

                    if (Entity.focus.kind == 4)
                    {
                        Unit building;
                        // Focuses beside building 6. Example: posX 100 and sizeX 2 give x = 100 +
                        // 28 + 56 = 184, with y at posY - 14.
                        Entity.focusAt((building = (Unit)Entity.grid[0][1][6]).posX + building.sizeX * 14 + 56, building.posY - 14, 0);

                        for (int index = 0; index < 3; ++index)
                        {
                            int unitIndex = GameState.getTable(6)[GameState.activeRow][index + 4];
                            // Each unit is dereferenced directly. The start button is enabled only
                            // when allReady found all three units present.
                            Entity.grid[0][0][unitIndex].setAction(103);
                        }

                        GameState.selectChannel(29);
                        removeEntry();

                        if (GameState.selectedEntity == null || GameState.selectedEntity.command == -1)
                        {
                            Entity.clearSelection();
                        }
                    }
                    else if (Entity.focus.kind == 7)
                    {
                        // the funds are kept as two 16-bit halves
                        int funds = GameState.playerState.values[3] << 16 | GameState.playerState.values[4] & 0xffff;
                        int cost = Entity.focus.getRemainingTicks();

                        // If the remaining ticks cost more than the funds, the purchase goes to
                        // checkFunds instead of activating.
                        if (funds - cost < 0)
                        {
                            GameState.checkFunds(false, cost);
                        }
                        else
                        {
                            GameState.activateSelected();
                            GameState.selectChannel(35);

                            if (GameState.selectedEntity == null || GameState.selectedEntity.command == -1)
                            {
                                Entity.clearSelection();
                            }
                        }
                    }

                    // Runs for every actor kind after button 15 is handled.
                    GameState.setFlag(5);
                    return;

                default:
                    break;
            }
        }

        if (eventType == 1)
        {
            GameState.refreshScreen();
            // Pairs with incrementTimer in event 0.
            decrementTimer();
        }

    }

    static int findRowIndex(int codeValue)
    {
        int[][] rows = (int[][])GameState.getTable(4);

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
        if (GameState.pendingCount > 0)
        {
            --GameState.pendingCount;
        }
    }

    private static void incrementBusyCount()
    {
        ++GameState.pendingCount;
    }

    static boolean isBusy()
    {
        // Reports on hitCounter, not on pendingCount.
        return GameState.hitCounter != 0;
    }

    static void releaseHold()
    {
        // Never goes below zero.
        if (GameState.hitCounter > 0)
        {
            --GameState.hitCounter;
        }
    }

    static int getSlotValue2(int categoryId, int index)
    {
        int colIndex = -1;
        int[] row = ((int[][])GameState.gameData[categoryId])[index];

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
        if (GameState.pinnedIds != null)
        {
            // the first byte holds the count, the ids follow
            byte[] data = new byte[GameState.pinnedIds.length + 1];
            int index = 0;
            // The count is stored as one byte, so more than 127 ids is stored as a negative value.
            // For example, ids {3, 7} are written as {2, 3, 7}.
            Display2.writeByte(data, 0, (byte)GameState.pinnedIds.length);

            for (int idIndex = 0; idIndex < GameState.pinnedIds.length; ++idIndex)
            {
                ++index;
                Display2.writeByte(data, index, GameState.pinnedIds[idIndex]);
            }

            try
            {
                Display2.saveRecord(key, data);
            }
            catch (Exception e)
            {
                // A failed save is dropped silently, and the record keeps its previous contents.
                return;
            }
        }
    }
}
