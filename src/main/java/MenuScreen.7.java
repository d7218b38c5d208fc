public final class MenuScreen extends GameState {

    public static void handleMenuEvent2(int action, int panelId) {
        if (action == 0) {
            // Opening this screen sets up its state, copies the line position and colour from
            // layer 40 cell 5, and highlights the current menu entry.
            setPendingTarget(40);
            modeA = 1;
            stateFlags[22] = 1;
            currentKey = 40;
            menuIndex = 0;
            menuState = 0;
            setFlagBit(indexOfSlot(selectedId), true);
            setupScreen(0);
            lineX = layerData[40][5][2];
            lineY = layerData[40][5][5];
            lineColor = layerData[40][5][6];
            setShortAt(40, 18, 7, 22);
            setShortAt(40, 18, 9, 23);
            setShortAt(40, 18, 19, 44);
            incrementTimer();
            setCellFlag(40, menuStateIds[menuIndex], true);
            reloadAllImages();
        }

        if (action == 2) {
            currentKey = 40;
            if ((Display2.isKeyPressed(3)
                    || Display2.isKeyPressed(10))
                    && currentKey == 40) {
                scrollActive = false;
                scrollPending = false;
                if (menuState == 1) {
                    // In list mode the cursor stays within listFirst .. listFirst+listCount-1. Up
                    // is refused at listFirst and whenever the list is empty.
                    if (listCount > 0 && listCursor > listFirst) {
                        setSelection(40, 6);
                        resetCounters2();
                    }

                    if (listCursor == 2) {
                        setAltFrame(40, 3, true);
                    }
                }

                Display2.clearKeys();
            } else if ((Display2.isKeyPressed(4)
                    || Display2.isKeyPressed(12))
                    && currentKey == 40) {
                scrollActive = false;
                scrollPending = false;
                if (menuState == 1) {
                    // Down is refused at the last visible entry, listFirst+listCount-1.
                    if (listCursor < listCount + listFirst - 1) {
                        setSelection(40, 7);
                        resetCounters2();
                    }
                }

                Display2.clearKeys();
            } else if ((Display2.isKeyPressed(1)
                    || Display2.isKeyPressed(8))
                    && currentKey == 40
                    && menuState != 1) {
                if (menuState == 0) {
                    // The old index is saved so the highlight refresh below can clear it. Moving
                    // left of 0 wraps to the last entry.
                    previousMenuIndex = menuIndex;
                    if (--menuIndex < 0) {
                        menuIndex = menuStateIds.length - 1;
                        selectChannel(35);
                    } else {
                        selectChannel(35);
                    }
                }
            } else if ((Display2.isKeyPressed(2)
                    || Display2.isKeyPressed(14))
                    && currentKey == 40
                    && menuState != 1) {
                if (menuState == 0) {
                    previousMenuIndex = menuIndex;
                    // Moving right past the last entry wraps to 0.
                    if (++menuIndex >= menuStateIds.length) {
                        menuIndex = 0;
                        selectChannel(35);
                    } else {
                        selectChannel(35);
                    }
                }
            } else if ((Display2.isKeyPressed(5)
                    || Display2.isKeyPressed(11))
                    && currentKey == 40) {
                if (menuState == 0) {
                    actionTriggered = true;
                    // Confirm opens the highlighted entry's panel only when canSave is set.
                    // actionTriggered is set either way.
                    if (canSave) {
                        setSelection(40, menuStateIds[menuIndex]);
                    }
                }
            } else if (Display2.isKeyPressed(19) && currentKey == 40) {
                actionTriggered = true;
                listFirst = 0;
                setSelection(40, 18);
                Display2.clearKeys();
                scrollLimit = 0;
                scrollCount = 0;
                scrollActive = false;
            }

            // This runs every frame, even without a key press. Clearing the old highlight before
            // setting the new one keeps the cell lit when both indices are equal.
            // previousMenuIndex must therefore always be a valid index into menuStateIds.
            if (menuState == 0) {
                setCellFlag(40, menuStateIds[previousMenuIndex], false);
                setCellFlag(40, menuStateIds[menuIndex], true);
            }

            boolean redraw = needsRedraw;
            setEnabled(40, 8, false);
        }

        if (action == 1) {
            modeA = 0;
            stateFlags[22] = 0;
            // On close any pending target is dropped. A new one (34) is only queued from the top
            // level.
            clearPendingTarget();
            if (menuState == 0) {
                setPendingTarget(34);
            }

            decrementTimer();
            Display2.resetKey(9);
            if (canSave) {
                rebuildLayout();
            }

        }

        if (action == 5) {
            switch (panelId) {
                case 6:
                    resetCounters2();
                    selectChannel(35);
                    listCursor--;
                    listScroll--;
                    setupScreen(1);
                    break;
                case 7:
                    resetCounters2();
                    selectChannel(35);
                    listCursor++;
                    listScroll++;
                    setupScreen(1);
                    break;
                case 8:
                    selectChannel(35);
                    applyActive(20, false, false);
                    break;
                // Each category selects a window of listEntries. 13 covers rows 0-2, 14 covers
                // 3-4, 15 covers 5-10, 16 covers 11-14 and 17 covers 21-26. The cursor starts on
                // the window's first row.
                case 13:
                    scrollLimit = 0;
                    scrollCount = 0;
                    selectChannel(35);
                    listCursor = 0;
                    listCount = 3;
                    listFirst = 0;
                    break;
                case 14:
                    scrollLimit = 0;
                    scrollCount = 0;
                    selectChannel(35);
                    listCursor = 3;
                    listCount = 2;
                    listFirst = 3;
                    break;
                case 15:
                    scrollLimit = 0;
                    scrollCount = 0;
                    selectChannel(35);
                    listCursor = 5;
                    listCount = 6;
                    listFirst = 5;
                    break;
                case 16:
                    scrollLimit = 0;
                    scrollCount = 0;
                    selectChannel(35);
                    listCursor = 11;
                    listCount = 4;
                    listFirst = 11;
                    break;
                case 17:
                    scrollLimit = 0;
                    scrollCount = 0;
                    listCursor = 21;
                    listCount = 6;
                    listFirst = 21;
                    break;
                // Back: it closes panel 20 from the top level, or otherwise drops one menuState
                // level and rebuilds that screen. When saving is not allowed, panels 19 and 20 are
                // both closed at once.
                case 18:
                    if (!canSave) {
                        applyActive(20, false, false);
                        applyActive(19, false, false);
                    } else {
                        if (isActive(19)) {
                            applyActive(19, false, false);
                        }

                        selectChannel(28);
                        resetCounters2();
                        if (menuState == 0) {
                            applyActive(20, false, false);
                        } else {
                            setupScreen(--menuState);
                        }
                    }
            }

            if (panelId >= 13 && 17 >= panelId) {
                selectChannel(35);
                // The entry table is built only once, on first use, and keeps its state across
                // later visits. Rows 0-26 get an id in column 0, while row 27 keeps only the
                // defaults.
                if (listEntries == null) {
                    listEntries = new int[28][6];

                    for (int i = 0; i < 28; i++) {
                        listEntries[i] = new int[6];
                        listEntries[i][3] = -1;
                        listEntries[i][2] = -1;
                        listEntries[i][2] = -1;
                        listEntries[i][1] = 1;
                    }

                    listEntries[0][0] = 9311;
                    listEntries[1][0] = 9312;
                    listEntries[2][0] = 9314;
                    listEntries[3][0] = 9315;
                    listEntries[4][0] = 9316;
                    listEntries[5][0] = 9318;
                    listEntries[6][0] = 9319;
                    listEntries[7][0] = 9321;
                    listEntries[8][0] = 9322;
                    listEntries[9][0] = 9323;
                    listEntries[10][0] = 9324;
                    listEntries[11][0] = 9325;
                    listEntries[12][0] = 9326;
                    listEntries[13][0] = 9327;
                    listEntries[14][0] = 9328;
                    listEntries[15][0] = 9329;
                    listEntries[16][0] = 9330;
                    listEntries[17][0] = 9331;
                    listEntries[18][0] = 9332;
                    listEntries[19][0] = 9333;
                    listEntries[20][0] = 9334;
                    listEntries[21][0] = 9329;
                    listEntries[22][0] = 9330;
                    listEntries[23][0] = 9331;
                    listEntries[24][0] = 9332;
                    listEntries[25][0] = 9333;
                    listEntries[26][0] = 9334;
                }

                // Steps menuState back by one when it is at or past dotX0.
                if (menuState > dotX0 - 1) {
                    --menuState;
                }

                setupScreen(1);
            }
        }

        if (action == 3) {
            updateAnimations(selectedId);
        }

    }

    public static void handleStatsEvent(int action, int panelId) {
        int i;
        if (action == 0) {
            for (i = 2; i < Unit2.lastX.length; ++i) {
                if (Unit2.lastX[1] != null) {
                    Unit2.lastY[i] = 4;
                }
            }

            setAltFrame(38, 2, true);
            setAltFrame(38, 4, true);
            // The level label frame follows focusGroup, starting at 16.
            setShortAt(38, 8, 6, 16 + Unit.activeActor.focusGroup);
            int[] arrayE = new int[]{16, 22, 26};
            int[] arrayF = new int[]{17, 21, 25};
            int[] arrayG = new int[]{18, 20, 24};
            setVisible(38, 12, Unit.activeActor.focusGroup < 2);
            setVisible(38, 14, Unit.activeActor.focusGroup != 3);
            // At or past the dragging level the requirement column steps back one, so the lookup
            // reuses the current level's column instead of reading past it.
            int u = Unit.activeActor.focusGroup >= Unit.activeActor.dragging ? Unit.activeActor.focusGroup - 1 : (int) Unit.activeActor.focusGroup;
            int v = 0;
            // v adds a flat 10% to statistic A when killCountB is at least killCountC.
            if (Unit2.killCountB >= Unit2.killCountC) {
                ++v;
            }

            int x = getTable(20)[difficulty][7];
            int y = getTable(20)[difficulty][8];
            int z = 0;
            int w = 0;
            int prevB = 0;
            int prevA = 0;
            int prevC = 0;
            if (Unit.activeActor.kind2 == 2) {
                upgradeRequirement = getTable(2)[Unit.activeActor.facing][u + 53 - 1];
                unitTextId = getTable(2)[Unit.activeActor.facing][44];
                setEscapedLabel(38, 9, "" + lookupText(unitTextId, 1) + " " + lookupText(35, 0) + Unit.activeActor.focusGroup);
                selectedTextId = unitTextId;

                // Tier 0 always shows its full value. A later tier i shows only its gain over tier
                // i-1 (with a "+") when focusGroup is at most i; otherwise it shows its full
                // value. With baseA=100, x=20, v=1 the full value is 100+10+20=130. If tier 1's
                // full value is 160, the label shows "+30" and prevA becomes 160 again. So prev*
                // always holds the previous tier's full value.
                for (i = 0; i < 3; ++i) {
                    int absolute = Unit.activeActor.focusGroup < i + 1 && i != 0 ? 0 : 1;
                    int baseA = getTable(2)[Unit.activeActor.facing][i + 40];
                    int baseB = getTable(2)[Unit.activeActor.facing][i + 28];
                    int statC = getTable(2)[Unit.activeActor.facing][i + 16];
                    // Integer division truncates the percentage bonus, for example 55*15/100 = 8.
                    int bonusA = baseA * x / 100;
                    int bonusB = baseB * y / 100;
                    int valueA = baseA + baseA * (v * 10) / 100 + bonusA;
                    int valueB = baseB + bonusB;
                    if (absolute == 0) {
                        valueA -= prevA;
                        valueB -= prevB;
                        statC -= prevC;
                        prevB += valueB;
                        prevA += valueA;
                        prevC += statC;
                    } else {
                        prevB = valueB;
                        prevA = valueA;
                        prevC = statC;
                    }

                    setEscapedLabel(38, arrayE[i], "" + (absolute == 0 ? "+" : "") + valueB);
                    setEscapedLabel(38, arrayF[i], "" + (absolute == 0 ? "+" : "") + valueA);
                    setEscapedLabel(38, arrayG[i], "" + (absolute == 0 ? "+" : "") + statC);
                }

                // upgradePrice is only refreshed below level 3, so at level 3 it keeps the value
                // from the previous refresh.
                if (Unit.activeActor.focusGroup < 3) {
                    upgradePrice = getTable(2)[Unit.activeActor.facing][51 + Unit.activeActor.focusGroup - 1];
                    setEscapedLabel(38, 28, "" + upgradePrice);
                }
            } else if (Unit.activeActor.kind2 == 1) {
                upgradeRequirement = getTable(3)[Unit.activeActor.facing][u + 42 - 1];
                unitTextId = getTable(3)[Unit.activeActor.facing][25];
                setEscapedLabel(38, 9, "" + lookupText(unitTextId, 1) + " " + lookupText(35, 0) + Unit.activeActor.focusGroup);
                selectedTextId = unitTextId;

                for (i = 0; i < 3; ++i) {
                    int absolute = Unit.activeActor.focusGroup < i + 1 && i != 0 ? 0 : 1;
                    int baseA = getTable(3)[Unit.activeActor.facing][i + 27];
                    int baseB = getTable(3)[Unit.activeActor.facing][i + 30];
                    int statC = getTable(3)[Unit.activeActor.facing][i + 7];
                    int bonusA = baseA * x / 100;
                    int bonusB = baseB * y / 100;
                    int valueA = baseA + baseA * (v * 10) / 100 + bonusA;
                    int valueB = baseB + bonusB;
                    if (absolute == 0) {
                        valueA -= prevA;
                        valueB -= prevB;
                        statC -= prevC;
                        prevB += valueB;
                        prevA += valueA;
                        prevC += statC;
                    } else {
                        prevB = valueB;
                        prevA = valueA;
                        prevC = statC;
                    }

                    setEscapedLabel(38, arrayE[i], "" + (absolute == 0 ? "+" : "") + valueB);
                    setEscapedLabel(38, arrayF[i], "" + (absolute == 0 ? "+" : "") + valueA);
                    setEscapedLabel(38, arrayG[i], "" + (absolute == 0 ? "+" : "") + statC);
                }

                if (Unit.activeActor.focusGroup < 3) {
                    upgradePrice = getTable(3)[Unit.activeActor.facing][36 + Unit.activeActor.focusGroup - 1];
                    setEscapedLabel(38, 28, "" + upgradePrice);
                }
            }

            // The upgrade button is live only when the balance covers the requirement and the unit
            // is below its dragging level. In every other case the requirement text in cell 30 is
            // shown instead.
            boolean affordable = playerState.units[7] >= upgradeRequirement;
            int atMax = Unit.activeActor.focusGroup >= Unit.activeActor.dragging ? 1 : 0;
            setAltFrame(38, 30, !affordable && atMax == 0);
            setAltFrame(38, 28, affordable && atMax == 0);
            setVisible(38, 29, affordable && atMax == 0);
            setEnabled(38, 27, affordable && atMax == 0);
            setEscapedLabel(38, 30, replaceAllOccurrences(textFromCode(100), "#", "" + upgradeRequirement));
            refreshScreen();
            setFlagBit(indexOfSlot(selectedId), true);
            incrementTimer();
            cursorActive = false;
            currentKey = 38;
            if (isVisible(38, 27)) {
                setCellFlag(38, 27, true);
            }

            // panelReopened is set by button 1 (case 1 below), so returning to this panel picks
            // channel 35 instead of 32.
            if (panelReopened) {
                selectChannel(35);
                panelReopened = false;
            } else {
                selectChannel(32);
            }
        }

        int value;
        if (action == 3) {
            drawBackground();
        }

        if (action == 2) {
            currentKey = 38;
            value = Display2.getPressedKey();
            // Maps a key to a button: 3/10 goes to 1, 5/11 goes to 27 (only while it is
            // reachable), 19 goes to 7. -1 means no button.
            i = -1;
            if (value == 3
                    || value == 10) {
                i = 1;
            } else if (value == 5
                    || value == 11) {
                if (isVisible2(38, 27)) {
                    i = 27;
                }
            } else if (value == 19) {
                i = 7;
            }

            if (i != -1) {
                setSelection(38, i);
            }

            // Keeps the focus flag on the upgrade button while it is visible.
            if (isVisible(38, 27)
                    && !isVisible2(38, 27)) {
                setCellFlag(38, 27, true);
            }
        }

        if (action == 5) {
            switch (panelId) {
                // Button 1 marks the panel for reopening and hands over to panel 17.
                case 1:
                    panelReopened = true;
                    removeEntry();
                    setActiveSimple(17, true);
                    setActiveSimple(0, false);
                    break;
                case 7:
                    Display2.clearKeys();
                    selectChannel(35);
                    panelReopened = false;
                    removeEntry();
                    setActiveSimple(17, false);
                    // The selection is cleared unless the selected entity has a column offset
                    // other than -1.
                    if (selectedEntity == null
                            || selectedEntity.colOffset == -1) {
                        Unit.clearSelection();
                    }

                    decrementTimer();
                    break;
                case 27:
                    Display2.clearKeys();
                    // Joins units[1] (high 16 bits) and units[2] (low 16 bits) into one int
                    // balance, then writes both halves back as shorts.
                    value = playerState.units[1] << 16 | 65535 & playerState.units[2];
                    playerState.units[1] = (short) (value >> 16);
                    playerState.units[2] = (short) value;
                    triggerEvents(17, 0, -1, -1);
                    incrementHits();
                    // A balance below the price abandons the purchase. focusGroup and the stored
                    // level are left untouched.
                    if (value - upgradePrice < 0) {
                        removeEntry();
                        purchaseState = 0;
                        Unit.clearSelection();
                        checkFunds(true, upgradePrice);
                    } else {
                        decrementTimer();
                        scrollVertical(upgradePrice);
                        ++Unit.activeActor.focusGroup;
                        upgradedLevel = Unit.activeActor.focusGroup;
                        addBalance(Unit.activeActor.getStat());
                        triggerEvents(34, Unit.activeActor.kind2, Unit.activeActor.focusGroup, Unit.activeActor.facing);
                        // The new level is stored in slot 10 for units sharing a slot, and under
                        // the unit's facing index otherwise.
                        if (Unit.activeActor.usesSharedSlot()) {
                            Unit2.flagB[10] = Unit.activeActor.focusGroup;
                        } else {
                            Unit2.flagB[Unit.activeActor.facing] = Unit.activeActor.focusGroup;
                        }

                        setFlag(1);
                        Display2.clearKeys();
                        selectChannel(10);
                        removeEntry();
                        setActiveSimple(17, false);
                        if (selectedEntity == null
                                || selectedEntity.colOffset == -1) {
                            Unit.clearSelection();
                        }

                        showMessage(3, "");
                        messagePending = false;
                    }
            }
        }

        if (action == 1) {
            if (!isActive(1)) {
                decrementTimer();
            }

            if (selectedEntity != null) {
                // Positions already on the 14-by-7 grid are kept. Otherwise both pixel values are
                // computed from the old coordinates before either field is overwritten, so posY's
                // conversion still sees the original posX.
                boolean aligned = selectedEntity.posX % 14 == 0 && selectedEntity.posY % 7 == 0;
                int offsetX = 0;
                int offsetY = 0;
                if (!aligned) {
                    int pixelX = Unit.getPixelX(selectedEntity.posX, selectedEntity.posY);
                    int pixelY = Unit.getPixelY(selectedEntity.posX, selectedEntity.posY);
                    selectedEntity.posX = pixelX;
                    selectedEntity.posY = pixelY;
                }

                selectedEntity = null;
            }

            readyFlag = true;
            showTarget2 = 38;
            if (!isActive(15) && !isActive(1)) {
                restoreView();
            }

            unloadBlock(6);
            runPhase(53);
            runPhase(42);
        }

    }

    /**
     * Returns the given column of the last row whose first element is 10, widened from short. It
     * returns 0 when the table slot is null or no row matches. The column must lie inside every
     * matching row.
     */
    private static int getTableValue(int tableIndex, int column) {
        if (scriptTable[tableIndex] == null) {
            return 0;
        } else {
            short result = 0;
            for (int row = 0; row < scriptTable[tableIndex].length; ++row) {
                short[] entry;
                switch ((entry = scriptTable[tableIndex][row])[0]) {
                    case 10:
                        result = entry[column];
                    default:
                        break;
                }
            }

            return result;
        }
    }

}
