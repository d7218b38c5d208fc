public final class MenuScreen extends GameState {

    private static void removeEntriesOf(int type) {
        // Each cell packs a kind in the low byte and a type in bits 16 to 23; only cells of kind 1
        // whose type equals the argument are cleared.
        for (int i = 0; i < GameState.frameCount * GameState.gridHeight; i++) {
            int cz;
            if (((cz = Unit.cellAt(i)) & 255) == 1) {
                if ((cz >> 16 & 255) == type) {
                    Unit.setCell(i, 0);
                }
            }
        }
        compactTiles();
        Animation.drawFrame(Animation.frames[0][13], Animation.currentFrame(),
                156, Display2.getOffsetY() + 14);
        // attackMode is borrowed as the write index for the compaction below; after the loop it
        // holds the number of kept entries and becomes the new array length, so nothing in between
        // may change it.
        GameState.attackMode = 0;
        byte[] mr = new byte[cachedPalette.length];
        byte[] mr2 = new byte[cachedPalette.length];
        short[] mr3 = new short[cachedPalette.length];
        // itemKinds, itemData and cachedPalette are parallel arrays: the loop is bounded by
        // cachedPalette.length, so the other two must be at least that long, and all three are
        // rebuilt together at the same length.
        for (int f = 0; f < GameState.cachedPalette.length; f++) {
            if (GameState.itemData[f] != type) {
                mr[GameState.attackMode] = GameState.itemKinds[f];
                mr2[GameState.attackMode] = GameState.itemData[f];
                mr3[GameState.attackMode] = GameState.cachedPalette[f];

                GameState.attackMode++;
            }
        }
        GameState.cachedPalette = new short[GameState.attackMode];
        GameState.itemKinds = new byte[GameState.attackMode];
        GameState.itemData = new byte[GameState.attackMode];
        for (int f = 0; f < GameState.attackMode; f++) {
            GameState.itemKinds[f] = mr[f];
            GameState.itemData[f] = mr2[f];
            GameState.cachedPalette[f] = mr3[f];
        }
        // The caches are rebuilt only after all three arrays have been replaced, so they are built
        // from the compacted data.
        Unit.initCaches();
        GameState.ticks++;
        triggerEvents(46, -1, -1, -1);
        setFlag(16);
        stunned = true;
        GameState.stunTimer = 8;
    }

    public static void runState(int points) {
        GameState.difficulty = 0;
        for (int f = 0; f < 4; f++) {
            // Counts thresholds from table 20 column 24 in row order and stops at the first one
            // not reached, so later rows are never checked. Example: reaching rows 0 and 1 but not
            // row 2 gives difficulty 2.
            if (!(points >= getTable(20)[f][24])) {
                break;
            }
            GameState.difficulty++;
            // Reaching all four rows would give 4, so the value is capped at 3.
            if (GameState.difficulty > 3) {
                GameState.difficulty = 3;
            }
        }
        // Flag 23 on layer 3 is cleared only at the top difficulty.
        if (GameState.difficulty == 3) {
            applyFlags(3, 23, false);
        } else {
            applyFlags(3, 23, true);
        }
    }

    private static void handleClick(byte type, byte id) {
        switch (type) {
            case 0:
                Unit pjd;
                if ((pjd = Unit.findByType(getTable(19)[id][2])) != null) {
                    openScreen(true);
                    GameState.selectedEntity = pjd;
                    if (GameState.selectedEntity.colOffset >= 0) {
                        Unit.lastKind = 1;
                        // An owner in animState 0 is unregistered and the method returns early, so
                        // the unit is not focused on this click.
                        if (GameState.selectedEntity.owner != null && GameState.selectedEntity.animState == 0) {
                            Unit.unregisterEntity(GameState.selectedEntity.owner);
                            return;
                        }
                        if (GameState.selectedEntity.busy) {
                            Unit.lastKind = -1;
                        }
                        Unit.focusOn(GameState.selectedEntity);
                    } else {
                        GameState.selectionMode = 1;
                        Unit.focusOn(pjd);
                    }
                }
                break;
            case 1:
                Unit2 hmz = (Unit2) Unit.board[0][1][id];
                int mi = 0;
                // A pending row only counts when its loadBuffer slot is 2; loadBuffer is indexed
                // by pendingRows indices, so it must be at least as long.
                if (Unit.pendingRows != null && hmz == null) {
                    for (int f = 0; f < Unit.pendingRows.length; f++) {
                        if (Unit.loadBuffer[f] == 2) {
                            if (Unit.pendingRows[f] == id) {
                                mi = 1;
                                break;
                            }
                        }
                    }
                }
                if (mi != 0) {
                    savedIndex = 3;
                    phase3 = 0;
                    setNextState(6);
                } else {
                    Unit.focusOnActor(hmz);
                }
                break;
            default:
                break;
        }
    }

    private static void showSlotList(int slt) {
        hideSlots();
        // With slotFlags holding 3 entries, slots 0, 1 and 2 map to entries 11, 14 and 17, the
        // same values buildSlotListing switches on.
        setToggled(17, 11 + slt * slotFlags.length, true);
    }

    private static void hideSlots() {
        for (int f = 0; f < slotTotal; f++) {
            setToggled(17, 11 + f * slotFlags.length, false);
        }
    }

    private static void buildSlotListing(int slt) {
        listCount = 0;
        listReady = 1;
        // Any other value keeps the previous listKind.
        switch (slt) {
            case 11:
                listKind = slotFlags[0];
                break;
            case 14:
                listKind = slotFlags[1];
                break;
            case 17:
                listKind = slotFlags[2];
                break;
            default:
                break;
        }
        // One tile can be added up to three times, once for each of columns 11, 13 and 15 that
        // matches listKind. Each entry writes three values, so listStride must be at least 3, and
        // listBuffer must hold up to 56 * 3 entries of listStride values.
        for (int f = 0; f < 14 * 4; f++) {
            Unit pjd;
            if ((pjd = Unit.findByType(Unit.getTileId(f, 2)))
                    != null) {
                if (pjd.facing2
                        >= Unit.getTileId(f, 9)) {
                    if (Unit.getTileId(f, 11)
                            == listKind) {
                        listBuffer[listCount] = f;
                        listBuffer[listCount + 1]
                                = Unit.getTileId(f, 1);
                        listBuffer[listCount + 2]
                                = Unit.getTileId(f, 2);
                        listCount += listStride;
                    }
                    if (Unit.getTileId(f, 13)
                            == listKind) {
                        listBuffer[listCount] = f;
                        listBuffer[listCount + 1]
                                = Unit.getTileId(f, 1);
                        listBuffer[listCount + 2]
                                = Unit.getTileId(f, 2);
                        listCount += listStride;
                    }
                    if (Unit.getTileId(f, 15)
                            == listKind) {
                        listBuffer[listCount] = f;
                        listBuffer[listCount + 1]
                                = Unit.getTileId(f, 1);
                        listBuffer[listCount + 2]
                                = Unit.getTileId(f, 2);
                        listCount += listStride;
                    }
                }
            }
        }
        // Flag 10 marks an empty listing.
        if (listCount == 0) {
            applyFlags(17, 10, true);
        } else {
            applyFlags(17, 10, false);
        }
        activateSlot(17, 9, true);
    }

    private static void updateTimer() {
        int rii = 0;
        int fh = 0;
        if ((selectedEntity != null && (selectedEntity.colOffset == 100 || selectedEntity.actionCode == 102))) {
            for (int d = 0; d < slotFlags.length; d++) {
                setEnabled(17, 11 + d * slotFlags.length, false);
                activateSlot(17, 12 + d * slotFlags.length, false);
                applyFlags(17, 13 + d * slotFlags.length, false);
            }
            setEnabled(17, 7, false);
            applyFlags(17, 21, false);
            setCellFlag(17, 25, true);
            applyFlags(17, 21, false);
            // colOffset 100 takes priority over actionCode 102 when both are set.
            if (selectedEntity.colOffset == 100) {
                rii = selectedEntity.timer - (int) (accumulatedTimeMs - selectedEntity.startTime2);
            } else if (selectedEntity.actionCode == 102) {
                rii = selectedEntity.delayMs - (int) (accumulatedTimeMs - selectedEntity.startTime);
            }
            // A finished timer returns here, before the percentage is computed.
            if (rii <= 0) {
                if (layerData[17][23][19] == 1) {
                    selectChannel(9);
                }
                setShortAt(17, 23, 19, 0);
                applyFlags(17, 24, false);
                applyFlags(17, 27, false);
                activateSlot(17, 26, false);
                activateSlot(17, 22, false);
                setEnabled(17, 25, false);
                setUnlocked(17, 8, false);
                GameState.unlockFlag = 1;
                // The team is recorded in saveData unless actState is 2, 3 or 7; the level screen
                // draws a mark where saveData[i] == i.
                if (!(selectedEntity.actState == 3 || selectedEntity.actState == 2 || selectedEntity.actState == 7)) {
                    GameState.saveData[selectedEntity.team] = selectedEntity.team;
                }
                if (!GameState.canSave) {
                    // Bit 9 of the clock toggles every 512 ms.
                    activateSlot(17, 31, (System.currentTimeMillis() & 512) != 0);//makes button flash
                }
                return;
            }
            long simmi = 0;
            long xy = 0;
            if (selectedEntity.colOffset == 100) {
                simmi = selectedEntity.timer - rii;
                xy = selectedEntity.timer;
            } else if (selectedEntity.actionCode == 102) {
                simmi = selectedEntity.delayMs - rii;
                xy = selectedEntity.delayMs;
            }
            // simmi and xy are long, so simmi * 100 is done in long arithmetic and cannot overflow
            // an int for long timers. Example: total 10000 ms with 2500 ms left gives elapsed 7500
            // and 75 percent.
            int rn = (int) ((simmi * 100) / xy);//calculates percentage done
            // Whole seconds, truncated: 2500 ms shows as 2.
            String ail = formatTime(rii / 1000);
            String fm = "";
            if (selectedEntity.colOffset == 100) {
                fm = String.valueOf(selectedEntity.getRemainingTicks());
            } else if (selectedEntity.actionCode == 102) {
                fm = String.valueOf(selectedEntity.getDelayTicks());
            }
            setEntryLabel(17, 27, fm);
            setEntryLabel(17, 24, ail);
            if (rn >= 100) {
                if (selectedEntity.colOffset == 100) {
                    selectedEntity.resetCountdown();
                } else if (selectedEntity.actionCode == 102) {
                    selectedEntity.startTime = accumulatedTimeMs - selectedEntity.delayMs;
                }
            }
            setClampedField(17, 23, rn);
        }
    }

    static void highlightTab(int cIndex) {
        // Each tab is three consecutive entries of layer 56, starting at index cIndex * 3.
        for (int y = 0; y < 4; y++) {
            setToggled(56, y * 3, false);
        }//disable all
        setToggled(56, cIndex * 3, true);//enable specified tab
    }

    private static void loadSlotData() {
        // A fresh three-element array each time; the slot entry arithmetic (11 + slot * 3) relies
        // on that length.
        slotFlags = null;
        slotFlags = new byte[3];
        Unit pjd;
        int q;
        // With no unit on the board, the flags come from table 7 columns 6 to 8. Otherwise they
        // come from columns 11, 13 and 15 at stage 1, and from 18, 20 and 22 at any other stage.
        if ((pjd = Unit.board[0][0][questIndex]) == null) {
            questStage = 0;
            for (int f = 0; f < slotFlags.length; f++) {
                q = getTable(7)[questIndex][f + 6];
                slotFlags[f] = (byte) q;
            }
            return;
        }
        questStage = (byte) (0 + pjd.facing2);
        int wg = 0;
        if (questStage == 1) {
            wg = 11;
        } else {
            wg = 11 + 7;
        }//the column offset into table 7 depends on the reached stage
        for (int f = 0; f < slotFlags.length; f++) {
            q = getTable(7)[questIndex][wg + (f << 1)];
            slotFlags[f] = (byte) q;
        }
    }

    static void setLevel(int level) {
        selectedLevel = level;
        // Columns 2 and 3 of entry 5 are written by case 2 and by no other case, so they are
        // passed through resetCell before the switch.
        resetCell(55, 5, 2);
        resetCell(55, 5, 3);
        resetCell(55, 5, 7);
        resetCell(55, 5, 9);
        resetCell(55, 6, 7);
        resetCell(55, 6, 9);
        // "#2" in the roster text becomes column 0 of the unit referenced by column 5 of the
        // group's first unit.
        int yi = unitStats[unitGroups[selectedLevel][0]][5];
        int rc = unitStats[yi][0];
        String enemyRoster = replaceAllOccurrences(textFromCode(154), "#2", "" + rc);
        int ua = 0, ub = 0;
        switch (selectedLevel) {
            case 0:
                setEntryLabel(55, 9, replaceAllOccurrences(enemyRoster, "#1", textFromCode(155)));
                setEntryLabel(55, 8, textFromCode(155));
                setShortAt(55, 5, 6, 7);
                setShortAt(55, 5, 8, 7);
                setShortAt(55, 5, 12, 7);
                setEnabled(55, 6, true);
                setEnabled(55, 6, true);
                setShortAt(55, 6, 6, 8);
                setShortAt(55, 6, 8, 8);
                setShortAt(55, 6, 12, 8);
                break;
            case 1:
                setEntryLabel(55, 9, replaceAllOccurrences(enemyRoster, "#1", textFromCode(156)));
                setEntryLabel(55, 8, textFromCode(156));
                setShortAt(55, 5, 6, 2);
                setShortAt(55, 5, 8, 2);
                setShortAt(55, 5, 12, 2);
                setEnabled(55, 6, true);
                setShortAt(55, 6, 6, 10);
                setShortAt(55, 6, 8, 10);
                setShortAt(55, 6, 12, 10);
                break;
            case 2:
                setEntryLabel(55, 9, replaceAllOccurrences(enemyRoster, "#1", textFromCode(157)));
                setEntryLabel(55, 8, textFromCode(157));
                setShortAt(55, 5, 6, 12);
                setShortAt(55, 5, 8, 12);
                setShortAt(55, 5, 12, 12);
                // Level 2 shows a single unit: it is centred between the left x of entries 5 and 6
                // and moved down by its own height (bounds[3]). Note that these positions are read
                // from layoutData, not layerData.
                short loc = layoutData[55][5][2];//gets x-position left
                int center = (layoutData[55][6][2] + loc) / 2;//center sprite position between left and right
                short loc2 = layoutData[55][5][3];//gets y position
                int[] bounds = new int[4];
                fillBoundsAt(bounds, 55, 5);
                setShortAt(55, 5, 3, loc2 + bounds[3]);
                setShortAt(55, 5, 2, center);
                setEnabled(55, 6, false);//disable second cursor
                break;
            case 3:
                setEntryLabel(55, 9, replaceAllOccurrences(enemyRoster, "#1", textFromCode(160)));
                setEntryLabel(55, 8, textFromCode(160));
                setShortAt(55, 5, 6, 1);
                setShortAt(55, 5, 8, 1);
                setShortAt(55, 5, 12, 1);
                setEnabled(55, 6, true);
                setShortAt(55, 6, 6, 11);
                setShortAt(55, 6, 8, 11);
                setShortAt(55, 6, 12, 11);
                break;
            default:
                break;
        }
        // The cursor positions are read after the switch, so the centred level 2 position is the
        // one used. They are copied for every unit whose cost (column 7) is above the balance.
        for (int f = 0; f < unitGroups[selectedLevel].length; f++) {
            int mh = unitStats[unitGroups[selectedLevel][f]][7];
            if (getBalance() < mh) {
                cursorX1 = layerData[55][5][2];
                cursorY1 = layerData[55][5][3];
                cursorX2 = layerData[55][6][2];

                cursorY2 = layerData[55][6][3];
            }
        }
    }

    static void selectMode(int pA, int key) {
        applyActive(47, false, false);

        // Key 5 picks the first unit of a level and key 6 the second. Level 2 has no key 6 entry
        // because it shows one unit, and an unmatched pair keeps the previous questIndex.
        if (key == 5) {
            switch (pA) {
                case 0:
                    questIndex = 0;
                    break;
                case 1:
                    questIndex = 2;
                    break;
                case 2:
                    questIndex = 6;
                    break;
                case 3:
                    questIndex = 4;
                    break;
            }
        }
        if (key == 6) {
            switch (pA) {
                case 0:
                    questIndex = 1;
                    break;
                case 1:
                    questIndex = 3;
                    break;
                case 3:
                    questIndex = 5;
                    break;
            }
        }
        loadSlotData();
        applyActive(38, true, false);
    }

    public static void handleAction2(int type, int kdd) {
        if (type == 0) {
            selectChannel(19);

            resetLayer(56);
            int yd = 0;
            int spi = 0;
            applyActive(37, false, false);
            setEnabled(55, 2, isConnected());
            clearFlaggedEntries();
            if (extraData == null) {
                extraData = new byte[1];
            }
            displayRef.reset();

            displayRef.clear();
            displayRef.setMode(1);
            displayRef.setViewWidth(layerData[55][3][5]);
            displayRef.setViewHeight(layerData[55][3][6]);
            displayRef.setItemCount(4);
            short xa = layerData[55][4][5];
            short xb = layerData[55][4][6];
            displayRef.setCellWidth(xa + 1);
            displayRef.setCellHeight(xb + 1);
            displayRef.setStepX(xa + layerData[55][3][7]);
            displayRef.setStepY(xb);
            // Adds 9 rows, 3 for each of tabs 1 to 3. This must happen before copyRow writes rows
            // 3 to 11.
            resizeSlots(56, layerData[56].length + 3 * 3);
            int mro = 0;
            for (int f = 0; f < 4; f++) {
                if (f != 0) {
                    int ng = f * 3;
                    for (int c = 0; c < 3; c++) {
                        // Rows 0 to 2 (tab 0) act as the template and are shifted by each item's
                        // grid offset.
                        copyRow(56, c, ng + c);
                        short x = layerData[56][c][2], y = layerData[56][c][3];
                        setShortAt(56, ng + c, 2, x + displayRef.getItemX(f));
                        setShortAt(56, ng + c, 3, y + displayRef.getItemY(f));
                        if (c == 1) {
                            setShortAt(56, ng + c, 6, f + 6);
                            setShortAt(56, ng + c, 8, 0);
                        }
                    }
                    for (int m = 0; m < unitGroups[f].length; m++) {
                        if (Unit.board[0][0][unitGroups[f][m]] != null) {
                            yd++;
                        }
                    }
                    // Label of the form owned/total, e.g. "1/2".
                    setEntryLabel(56, ng + 2, "" + yd + "/" + unitGroups[f].length);
                    yd = 0;
                } else {
                    for (int m = 0; m < unitGroups[f].length; m++) {
                        if (Unit.board[0][0][unitGroups[f][m]] != null) {
                            yd++;
                        }
                    }
                    setEntryLabel(56, 2, "" + yd + "/" + unitGroups[f].length);
                    yd = 0;
                }
            }//progress counter

            displayRef.setActive(true);
            displayRef.setLocked(false);
            cursorCoords[0] = layerData[55][3][2];
            cursorCoords[1] = layerData[55][3][3];
            cursorCoords[2] = layerData[55][3][5];
            cursorCoords[3] = layerData[55][3][6];
            displayRef.reset();

            // setLevel also assigns selectedLevel, so the toggle at 3 * selectedLevel below never
            // sees -1.
            if (selectedLevel == -1) {
                setLevel(0);
                lastLevel = 0;
            } else {
                setLevel(selectedLevel);
                lastLevel = selectedLevel;
            }
            setToggled(56, 3 * selectedLevel, true);
            setShortAt(56, 2, 8, 0);
            Unit.resetSelection();
            Unit.clearPlaneEntities();
            if (doReset) {
                doReset = false;
            }
            incrementTimer();
            currentKey = 55;
            phase2 = -1;
        }
        if (type == 2) {
            Display3 display = displayRef;
            int mode = Display2.displayMode;
            display.update();
            handleInput();
        }
        if (type == 4) {
            drawCharacterSprites();
            int xx = 0;
            int yy = 0;
            int slot = 0;
            int rx = sprites[1][19].getFrameWidth(8);
            sprites[1][19].getFrameHeight(8);
            int[] bounds = new int[4];
            if (phase2 >= 0) {
                switch (phase2) {
                    case 0:
                        int xint = selectedLevel;
                        int yint = layerData[55][5][3];
                        short[][][] entityData = layerData;
                        fillBounds(bounds, 55, 5);
                        short x = layerData[55][5][5];
                        short y = layerData[55][5][6];
                        int xFlag = sprites[1][x].getFrameWidth(y);
                        // Centres the marker over the unit sprite: with a 40 px sprite and a 16 px
                        // marker, x = left + 20 - 8.
                        xx = bounds[0] + (xFlag >> 1) - (rx >> 1);
                        // The marker is raised by a sixteenth of the entry's y.
                        yy = bounds[1] - (yint >> 4);
                        sprites[1][19].drawFrame(Display2.displayImage, 8, xx, yy, 0);
                        break;
                    case 1:
                        entityData = layerData;
                        yint = layerData[55][6][3];
                        fillBounds(bounds, 55, 6);
                        x = layerData[55][6][5];
                        y = layerData[55][6][6];
                        xFlag = sprites[1][x].getFrameWidth(y);
                        xx = bounds[0] + (xFlag >> 1) - (rx >> 1);
                        yy = bounds[1] - (yint >> 4);
                        sprites[1][19].drawFrame(Display2.displayImage, 8, xx, yy, 0);
                        break;
                    default:
                        break;
                }
            }
            if (selectedLevel != -1) {
                for (int b = 0; b < unitGroups[selectedLevel].length; b++) {
                    int p = unitStats[unitGroups[selectedLevel][b]][7];
                    Unit qp = Unit.board[0][0][unitGroups[selectedLevel][b]];
                    if (b == 0) {
                        // The cursor sprite marks a unit that costs more than the balance and is
                        // not yet on the board.
                        if (getBalance() < p && qp == null) {
                            sprites[1][17].drawFrame(Display2.displayImage, cursorIndex, cursorX1, cursorY1, 0);
                        }
                    } else {
                        if (getBalance() < p && qp == null) {
                            Sprite mr = sprites[1][17];
                            Object o = null;
                            mr.drawFrame(Display2.displayImage, cursorIndex, cursorX2, cursorY2, 0);
                        }
                    }
                    byte i = unitGroups[selectedLevel][b];
                    if (saveData[i] != -1) {
                        if (i == saveData[i]) {
                            slot = b == 0 ? 5 : 6;
                            fillBounds(bounds = new int[4], 55, slot);
                            sprites[1][19].drawFrame(Display2.displayImage, 40 + 44, bounds[0], bounds[1], 0);
                        }
                    }
                }
            }
        }
        if (type == 5) {
            switch (kdd) {
                case 2:
                    // -1 makes the next opening of this screen start at level 0.
                    selectedLevel = -1;
                    selectChannel(20);
                    setToggled(56, 0, false);
                    cameraDelay = 1;
                    setNextState(5);
                    healthLimit = 0;
                    break;
                case 5:
                    selectChannel(35);
                    selectMode(selectedLevel, 5);
                    break;
                case 6:
                    selectChannel(35);
                    selectMode(selectedLevel, 6);
                    break;
                default:
                    break;
            }
        }
        if (type == 1) {
            setToggled(56, 0, false);
            readyFlag = true;
            decrementTimer();
            phase3 = 0;
        }
    }

    private static void setTaskFlag(int id, boolean flag) {
        if (flag) {
            taskFlags[id] |= 1;
        } else {
            // -1 ^ 1 is every bit except bit 0, so only bit 0 is cleared and the other flags are
            // kept.
            taskFlags[id] &= -1 ^ 1;
        }
    }
}
