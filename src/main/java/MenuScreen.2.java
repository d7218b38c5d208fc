import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameState {
    /**
     * Fills the requirement panel in layer 17 and the button sets in layer 3 for unitType and the
     * unit in selectedSlot. Only slots 0 to 2 of requirements have rows, at cells 11, 14 and 17. A
     * negative id hides its row and disables cell 7.
     */
    private static void setupParty(int unitType, byte[] requirements) {
        GameState.requirementsMet = 1;
        GameState.pendingIndex = 0;
        int frameId = GameState.getTable(1)[unitType][4];
        GameState.setShortAt(17, 8, 6, frameId);
        GameState.setShortAt(17, 8, 8, frameId);
        GameState.price = GameState.costTable[unitType][7];
        Unit unit = Unit.board[0][0][GameState.selectedSlot];
        // An empty slot the balance cannot cover shows text 161, with #1 replaced by the price,
        // instead of the requirements.
        if (GameState.getBalance() < GameState.price && unit == null) {
            GameState.setVisible(3, 6, true);
            GameState.setVisible(3, 7, true);
            GameState.setAltFrame(3, 13, true);
            GameState.setVisible(3, 2, false);
            GameState.setVisible(3, 3, false);
            GameState.setAltFrame(3, 11, false);
            GameState.setVisible(3, 4, false);
            GameState.setVisible(3, 5, false);
            GameState.setAltFrame(3, 12, false);

            for (int i = 0; i < requirements.length; ++i) {
                GameState.setEnabled(17, 11 + i * requirements.length, false);
                GameState.setVisible(17, 12 + i * requirements.length, false);
                GameState.setAltFrame(17, 13 + i * requirements.length, false);
            }

            GameState.setEnabled(17, 7, false);
            GameState.setAltFrame(17, 21, false);
            if (unit != null) {
                return;
            }

            GameState.setAltFrame(17, 30, true);
            GameState.setEscapedLabel(17, 30, GameState.replaceAllOccurrences(GameState.textFromCode(161), "#1", new StringBuffer().append("").append(GameState.price).toString()));
        } else {
            int upgradePrice = 0;
            int unusedCount = 0;
            int required = -1;

            // tier is read here before the unit branch below reassigns it, so the counts follow
            // the tier set on entry.
            for (int slot = 0; slot < requirements.length; ++slot) {
                int itemId;
                if ((itemId = requirements[slot]) >= 0) {
                    int icon = GameState.getTable(7)[itemId][2];
                    byte owned = Unit.buffer2[itemId];
                    // Tier 0 needs one of each item. Tier 1 reads the count from columns 12, 14
                    // and 16, and tier 2 from 19, 21 and 23: slot 1 at tier 2 reads column 21. Any
                    // other tier keeps the previous value, which is -1 before the first slot.
                    if (GameState.tier == 0) {
                        required = 1;
                    }

                    if (GameState.tier == 1) {
                        required = GameState.getTable(7)[unitType][12 + (slot << 1)];
                    }

                    if (GameState.tier == 2) {
                        required = GameState.getTable(7)[unitType][19 + (slot << 1)];
                    }

                    switch (slot) {
                        case 0:
                            GameState.setEnabled(17, 11, true);
                            GameState.setVisible(17, 12, true);
                            GameState.setAltFrame(17, 13, true);
                            GameState.setShortAt(17, 12, 6, icon);
                            GameState.setEscapedLabel(17, 13, new StringBuffer().append(owned).append("/").append(required).toString());
                            if (owned >= required) {
                                setUnlocked(17, 11, true);
                                // Field 8 of the count label is 4 when owned covers required, and
                                // 0 otherwise.
                                GameState.setShortAt(17, 13, 8, 4);
                            } else {
                                setUnlocked(17, 11, false);
                                GameState.setShortAt(17, 13, 8, 0);
                                GameState.requirementsMet = 0;
                            }
                            break;
                        case 1:
                            GameState.setEnabled(17, 14, true);
                            GameState.setVisible(17, 15, true);
                            GameState.setAltFrame(17, 16, true);
                            GameState.setShortAt(17, 15, 6, icon);
                            GameState.setEscapedLabel(17, 16, new StringBuffer().append(owned).append("/").append(required).toString());
                            if (owned >= required) {
                                setUnlocked(17, 14, true);
                                GameState.setShortAt(17, 16, 8, 4);
                            } else {
                                setUnlocked(17, 14, false);
                                GameState.setShortAt(17, 16, 8, 0);
                                GameState.requirementsMet = 0;
                            }
                            break;
                        case 2:
                            GameState.setEnabled(17, 17, true);
                            GameState.setVisible(17, 18, true);
                            GameState.setAltFrame(17, 19, true);
                            GameState.setShortAt(17, 18, 6, icon);
                            GameState.setEscapedLabel(17, 19, new StringBuffer().append(owned).append("/").append(required).toString());
                            if (owned >= required) {
                                setUnlocked(17, 17, true);
                                GameState.setShortAt(17, 19, 8, 4);
                            } else {
                                setUnlocked(17, 17, false);
                                GameState.setShortAt(17, 19, 8, 0);
                                GameState.requirementsMet = 0;
                            }
                    }
                } else {
                    switch (slot) {
                        case 0:
                            GameState.setEnabled(17, 11, false);
                            GameState.setVisible(17, 12, false);
                            GameState.setAltFrame(17, 13, false);
                            GameState.setEnabled(17, 7, false);
                            break;
                        case 1:
                            GameState.setEnabled(17, 14, false);
                            GameState.setVisible(17, 15, false);
                            GameState.setAltFrame(17, 16, false);
                            GameState.setEnabled(17, 7, false);
                            break;
                        case 2:
                            GameState.setEnabled(17, 17, false);
                            GameState.setVisible(17, 18, false);
                            GameState.setAltFrame(17, 19, false);
                            GameState.setEnabled(17, 7, false);
                    }
                }

                // requirementsMet only ever drops to 0 in this loop. Once one slot falls short,
                // action cell 7 stays in that state for every later slot.
                if (GameState.requirementsMet == 0) {
                    setUnlocked(17, 7, true);
                    setCellFlag(17, 7, false);
                } else {
                    setUnlocked(17, 7, false);
                    setCellFlag(17, 7, true);
                }
            }

            if (unit != null) {
                // A facing2 of 1 upgrades to tier 1 at table 7, column 9; any other facing2
                // upgrades to tier 2 at column 10. The tier set here is the one the next call
                // reads.
                if (unit.facing2 == 1) {
                    upgradePrice = GameState.getTable(7)[unit.team][9];
                    GameState.tier = 1;
                } else {
                    upgradePrice = GameState.getTable(7)[unit.team][10];
                    GameState.tier = 2;
                }

                // A facing2 of 3 gets every button set hidden below.
                if (GameState.getBalance() >= upgradePrice && unit.facing2 < 3) {
                    GameState.setVisible(3, 6, false);
                    GameState.setVisible(3, 7, false);
                    GameState.setAltFrame(3, 13, false);
                    GameState.setVisible(3, 2, true);
                    GameState.setVisible(3, 3, true);
                    GameState.setAltFrame(3, 11, true);
                    GameState.setVisible(3, 4, true);
                    GameState.setVisible(3, 5, true);
                    GameState.setAltFrame(3, 12, true);
                    GameState.setEnabled(17, 7, true);
                    GameState.setLabel(17, 7, GameState.textFromCode(28));
                } else {
                    for (int i = 0; i < requirements.length; ++i) {
                        GameState.setEnabled(17, 11 + i * requirements.length, false);
                        GameState.setVisible(17, 12 + i * requirements.length, false);
                        GameState.setAltFrame(17, 13 + i * requirements.length, false);
                    }

                    GameState.setEnabled(17, 7, false);
                    GameState.setAltFrame(17, 21, false);
                    if (unit.colOffset != 100 && unit.facing2 < 3) {
                        GameState.setVisible(3, 6, true);
                        GameState.setVisible(3, 7, true);
                        GameState.setAltFrame(3, 13, true);
                        GameState.setVisible(3, 2, false);
                        GameState.setVisible(3, 3, false);
                        GameState.setAltFrame(3, 11, false);
                        GameState.setVisible(3, 4, false);
                        GameState.setVisible(3, 5, false);
                        GameState.setAltFrame(3, 12, false);
                        // The text 162 price message is skipped while field 19 of cell 23 is 1.
                        if (GameState.layerData[17][23][19] != 1) {
                            GameState.setAltFrame(17, 30, true);
                            GameState.setEscapedLabel(17, 30, GameState.replaceAllOccurrences(GameState.textFromCode(162), "#1", new StringBuffer().append("").append(upgradePrice).toString()));
                        }
                    } else {
                        GameState.setVisible(3, 6, false);
                        GameState.setVisible(3, 7, false);
                        GameState.setAltFrame(3, 13, false);
                        GameState.setVisible(3, 2, true);
                        GameState.setVisible(3, 3, true);
                        GameState.setAltFrame(3, 11, true);
                        GameState.setVisible(3, 4, true);
                        GameState.setVisible(3, 5, true);
                        GameState.setAltFrame(3, 12, true);
                    }

                    if (unit.facing2 == 3) {
                        GameState.setVisible(3, 6, false);
                        GameState.setVisible(3, 7, false);
                        GameState.setAltFrame(3, 13, false);
                        GameState.setVisible(3, 2, false);
                        GameState.setVisible(3, 3, false);
                        GameState.setAltFrame(3, 11, false);
                        GameState.setVisible(3, 4, false);
                        GameState.setVisible(3, 5, false);
                        GameState.setAltFrame(3, 12, false);
                    }
                }
            } else {
                // An empty slot that the balance covers offers text 153 on the action cell.
                GameState.setVisible(3, 6, false);
                GameState.setVisible(3, 7, false);
                GameState.setAltFrame(3, 13, false);
                GameState.setVisible(3, 2, true);
                GameState.setVisible(3, 3, true);
                GameState.setAltFrame(3, 11, true);
                GameState.setVisible(3, 4, true);
                GameState.setVisible(3, 5, true);
                GameState.setAltFrame(3, 12, true);
                GameState.setEnabled(17, 7, true);
                GameState.setLabel(17, 7, GameState.textFromCode(153));
            }

            // shift the button rows so they line up with the panel's anchor
            int anchorY = GameState.defaultScreenData[17][29][3];
            // Every position is rebuilt from defaultScreenData, so a repeated call does not add
            // the offset twice. With an anchor y of 120 and a default y of 100 for cell 2, the
            // offset is 20. Cells 3, 5, 11 and 12 then gain 20 over their defaults, while cells 2
            // and 4 take the anchor y.
            int offset = Math.abs(anchorY - GameState.defaultScreenData[3][2][3]);
            int rowY3 = GameState.defaultScreenData[3][3][3];
            int rowY5 = GameState.defaultScreenData[3][5][3];
            GameState.setShortAt(3, 3, 3, rowY3 + offset);
            GameState.setShortAt(3, 2, 3, anchorY);
            GameState.setShortAt(3, 11, 3, anchorY + offset);
            // The x positions of cells 2, 3 and 11 go back to their defaults.
            GameState.setShortAt(3, 3, 2, GameState.defaultScreenData[3][3][2]);
            GameState.setShortAt(3, 2, 2, GameState.defaultScreenData[3][2][2]);
            GameState.setShortAt(3, 11, 2, GameState.defaultScreenData[3][11][2]);
            GameState.setShortAt(3, 5, 3, rowY5 + offset);
            GameState.setShortAt(3, 4, 3, anchorY);
            GameState.setShortAt(3, 12, 3, anchorY + offset);
            short rowY11 = GameState.defaultScreenData[3][11][3];
            int rowY12 = GameState.defaultScreenData[3][12][3];
            GameState.setShortAt(3, 11, 3, rowY11 + offset);
            GameState.setShortAt(3, 12, 3, rowY12 + offset);
        }
    }

    /**
     * Rebuilds the scrolling list in layer 27 from partyIds, then puts the focus on the first
     * unlocked entry and sets atEnd.
     */
    private static void buildMenu() {
        GameState.atEnd = false;
        GameState.scroller.reset();
        int cellWidth = GameState.layerData[17][4][5];
        int cellHeight = GameState.layerData[17][4][6];
        GameState.scroller.clearItems();
        GameState.scroller.setStart(0);
        GameState.scroller.setSpacingX(GameState.layerData[17][1][5]);
        GameState.scroller.setSpacingY(GameState.layerData[17][1][6]);
        int rows;
        // Integer division drops a partial row, and an itemsPerRow of 0 throws. With less than one
        // full row nothing is rebuilt, but the focus and atEnd steps below still run.
        if ((rows = GameState.itemTotal / GameState.itemsPerRow) > 0) {
            GameState.scroller.setRowCount(rows);
            GameState.scroller.setItemWidth(cellWidth + 1);
            GameState.scroller.setItemHeight(cellHeight + 1);
            GameState.scroller.setColumnWidth(cellWidth);
            GameState.scroller.setRowHeight(GameState.layerData[17][1][7] + cellHeight);
            GameState.scroller.setStart(0);
            GameState.resetLayer(27);
            // Each row takes 7 cells in layer 27, so the layer grows by 7 for every row after the
            // first: 3 rows need 14 extra cells.
            resizeSlots(27, GameState.layerData[27].length + 7 * (rows - 1));

            // every row after the first is a copy of the first row's 7 cells, moved by the scroller's offsets
            for (int row = 0; row < rows; ++row) {
                if (row != 0) {
                    for (int cell = 0; cell < 7; ++cell) {
                        copyRow(27, cell, row * 7 + cell);
                        short baseX = GameState.layerData[27][cell][2];
                        short baseY = GameState.layerData[27][cell][3];
                        GameState.setShortAt(27, row * 7 + cell, 2, baseX + GameState.scroller.columnOffset(row));
                        GameState.setShortAt(27, row * 7 + cell, 3, baseY + GameState.scroller.rowOffset(row));
                    }
                }
            }

            int partyIndex = 0;

            // Row r takes its data from partyIds[r * itemsPerRow]; partyIndex steps by itemsPerRow
            // to follow it.
            for (int row = 0; row < rows; ++row) {
                GameState.setEscapedLabel(27, 1 + row * 7, GameState.lookupText(GameState.getTable(19)[GameState.partyIds[partyIndex]][17], 2));
                int tileFlagX = Unit.getTileFlag(GameState.pendingTile, 1);
                int tileFlagY = Unit.getTileFlag(GameState.pendingTile, 2);
                GameState.setShortAt(27, 2 + row * 7, 5, tileFlagX);
                GameState.setShortAt(27, 2 + row * 7, 6, tileFlagY);
                GameState.setLabel(27, 3 + row * 7, GameState.textFromCode(123));
                String hoursSuffix = GameState.textFromCode(129);
                String minutesSuffix = GameState.textFromCode(130);
                String secondsSuffix = GameState.textFromCode(131);
                GameState.textFromCode(128);
                int baseTime = GameState.getTable(19)[GameState.partyIds[partyIndex]][7];
                int duration;
                // Durations are in milliseconds and are reduced by the difficulty percentage in
                // table 20, column 12. They are then shown in the largest whole unit, truncated.
                // For example, 90000 ms at 20 percent becomes 72000, which shows as 1 with the
                // minutes suffix.
                if ((duration = baseTime - baseTime * GameState.getTable(20)[GameState.difficulty][12] / 100) >= 60000) {
                    if (duration >= 3600000) {
                        int amount = duration / 3600000;
                        GameState.setEscapedLabel(27, row * 7 + 5, new StringBuffer().append("").append(amount).append(hoursSuffix).toString());
                    } else {
                        int amount = duration / 60000;
                        GameState.setEscapedLabel(27, row * 7 + 5, new StringBuffer().append("").append(amount).append(minutesSuffix).toString());
                    }
                } else {
                    int amount = duration / 1000;
                    GameState.setEscapedLabel(27, row * 7 + 5, new StringBuffer().append("").append(amount).append(secondsSuffix).toString());
                }

                GameState.setShortAt(27, row * 7 + 4, 6, GameState.getTable(19)[GameState.partyIds[partyIndex]][2]);
                partyIndex += GameState.itemsPerRow;
                // This test reads the row's third entry, at offset 2. A colOffset other than -1
                // relabels cell 3 with text 139 and unlocks it.
                if (Unit.findByType(GameState.partyIds[row * GameState.itemsPerRow + 2]).colOffset != -1) {
                    GameState.setLabel(27, 3 + row * 7, GameState.textFromCode(139));
                    setUnlocked(27, 3 + row * 7, true);
                }
            }

            GameState.scroller.setVisibleFlag(true);
            GameState.scroller.setLooping(false);
            short[][][] layers = GameState.layerData;
            layers = GameState.layerData;
            // pageValues keeps fields 2, 3, 5 and 6 of cell 1 in layer 17; fields 5 and 6 of that
            // cell also set the spacing above.
            GameState.pageValues[0] = GameState.layerData[17][1][2];
            GameState.pageValues[1] = GameState.layerData[17][1][3];
            GameState.pageValues[2] = GameState.layerData[17][1][5];
            GameState.pageValues[3] = GameState.layerData[17][1][6];
            GameState.scroller.reset();
        }

        int count = GameState.scroller.count;

        // skip the leading entries for which isLocked holds
        int first;
        // The empty body stops at the first entry whose cell 3 is not locked. If every entry is
        // locked, the focus falls back to 0.
        for (first = 0; first < count && isLocked(27, first * 7 + 3); ++first) {
        }

        if (first == count) {
            GameState.focusIndex = 0;
        } else {
            GameState.focusIndex = first;
        }

        GameState.scrollPos = 0;
        if (!isSpecialTileSet()) {
            activateSlot(GameState.focusIndex, GameState.itemX);
        }

        // Lists of two or fewer entries are never shifted.
        if (count > 2) {
            for (int i = 0; i <= GameState.focusIndex; ++i) {
                if (i != 0 && i % 2 == 0) {
                    // Unary minus binds before the shift, so each step moves by minus twice the
                    // item spacing on the second axis. Shifts happen at every even index from 2 up
                    // to the focus: a focus of 5 shifts at 2 and 4.
                    GameState.scroller.shift(0, -GameState.scroller.itemSpacing(i) << 1);
                }
            }
        }

        // With a count of 0, a focus of 0 is at least -1, so atEnd is set.
        if (GameState.focusIndex >= count - 1) {
            GameState.atEnd = true;
        } else {
            GameState.atEnd = false;
        }
    }

    /**
     * Each event code is tested with its own if. 0 sets up the screen, 1 tears it down, 2 runs one
     * tick, 3 draws the background, 4 draws the panel and 5 handles a command key.
     */
    public static void handleEvent4(int event, int key) {
        if (event == 0) {
            GameState.showScene(21);
            // Event 2 only counts timer down until it reaches 0, so input is ignored for the first
            // five ticks after entry.
            GameState.timer = 5;
            GameState.subState = 0;
            GameState.checkFunds(false, GameState.selectedEntity, (byte) 0);
            GameState.snapshotLayer(22);
            refreshSlotList();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            GameState.scrollOffset = 0;
            GameState.panel.reset();
            GameState.setEnabled(21, 11, false);
            GameState.setAltFrame(21, 12, false);
            GameState.setAltFrame(21, 10, false);
            GameState.setVisible(21, 13, false);
            Unit.clearPlaneEntities();
            incrementBusyCount();
            GameState.incrementCounter();
            GameState.isConnected();
            incrementTimer();
            GameState.cursor = 0;
            GameState.currentKey = 21;
            setCellFlag(21, GameState.focusRowsMain[GameState.cursor], true);
            GameState.setEnabled(21, 23, GameState.isConnected());
            GameState.reloadAllImages();
            if (!GameState.isConnected()) {
                ++GameState.frame;
            }

            GameState.isOpen = true;
            int nameCode = GameState.getTable(1)[GameState.selectedEntity.team][2];
            GameState.setEscapedLabel(21, 24, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).append(" ").append(GameState.lookupText(35, 0)).append(GameState.selectedEntity.facing2).toString());
            // The final enabled state of cell 23 follows canSave alone and replaces the
            // connection-based value set above.
            if (!GameState.canSave) {
                GameState.setEnabled(21, 23, false);
            } else {
                GameState.setEnabled(21, 23, true);
            }

            // Each team has eight rows: team 2 starts at row 16.
            GameState.rowBase = GameState.selectedEntity.team << 3;
            refreshStatusPanel(GameState.isOpen);
            GameState.slotFlags = new byte[3];
            setCellFlag(22, GameState.focusRowsAlt[GameState.cursor], true);
            Display2.flush();
            GameState.selectChannel(32);
            GameState.phase = 0;
            // Without layer 22, the per-entry stats below are skipped.
            if (GameState.layerData[22] == null) {
                return;
            }

            short defaultStat = GameState.defaultScreenData[22][0][6];
            if (GameState.panel != null) {
                if (GameState.isConnected()) {
                    // Panel entries are 14 cells apart. The entry under the cursor gets stat 116
                    // and the rest get the layer default. When offline, only entry 0 is marked.
                    for (int i = 0; i < GameState.panel.count; ++i) {
                        setCellStat(22, i * 14, defaultStat);
                        if (i == GameState.cursor) {
                            setCellStat(22, i * 14, 116);
                        }
                    }
                } else {
                    setCellStat(22, 0, 116);
                }
            }
        }

        if (event == 1) {
            GameState.clearPendingTarget();
            runPhase(22);
            GameState.unloadBlock(5);
            GameState.refreshAll();
            releaseHold();
            decrementBusyCount();
            GameState.isConnected();
            decrementTimer();
            if (!GameState.isConnected() && GameState.currentScene != 36) {
                GameState.cursorActive = false;
            }

            GameState.reloadAllImages();
            // The selection is kept while canSave is false.
            if (GameState.selectedEntity != null && GameState.canSave) {
                GameState.updateActive(39, true, true);
                // engaged is cleared only for an entity whose colOffset is -1.
                if (GameState.selectedEntity.colOffset == -1) {
                    GameState.selectedEntity.engaged = false;
                }

                GameState.selectedEntity = null;
            }

            GameState.loaded = false;
            runPhase(22);

            // Only the occupied sprite slots of group 1 named in emptyRoutes[0] are released.
            for (int i = 0; i < GameState.emptyRoutes[0].length; ++i) {
                if (GameState.sprites[1][GameState.emptyRoutes[0][i]] != null) {
                    releaseSlot(1, GameState.emptyRoutes[0][i]);
                }
            }
        }

        if (event == 2) {
            Unit.getTileId(10, 0);

            // Every occupied cell of board[0][4] updates once per tick.
            for (int i = 0; i < Unit.board[0][4].length; ++i) {
                if (Unit.board[0][4][i] != null) {
                    Unit.board[0][4][i].update();
                }
            }

            GameState.cursorActive = false;
            GameState.currentKey = 21;
            if (GameState.timer <= 0) {
                handleMenuInput2();
            } else {
                GameState.timer--;
            }

            GameState.setAltFrame(21, 26, GameState.isVisible(21, 11));
        }

        if (event == 3) {
            drawBackground();
        }

        if (event == 4) {
            GameState.fillBoundsRect(new int[4], 21, 1, GameState.layerData[21][1][2], GameState.layerData[21][1][3]);
            int showScrollbar;
            // The scrollbar shows only in phase 0 and only while connected.
            if (GameState.phase == 0) {
                showScrollbar = 1;
            } else {
                showScrollbar = 0;
            }

            if (!GameState.isConnected()) {
                showScrollbar = 0;
            }

            if (GameState.isOpen) {
                drawWithClip(GameState.bounds[0], GameState.bounds[1], GameState.bounds[2], GameState.bounds[3]);
                GameState.loadScreenImage(22, GameState.panel.getX(), GameState.panel.getY());
                restoreClip();
                if (showScrollbar != 0) {
                    Display3 panel = GameState.panel;
                    Graphics graphics = Display2.graphics;
                    // This is the last pixel column inside the bounds: an x of 10 and a width of
                    // 100 give 109.
                    int right = GameState.bounds[0] + GameState.bounds[2] - 1;
                    int top = GameState.bounds[1];
                    int height = GameState.bounds[3];
                    panel.drawPanel(graphics, right, top, height);
                }
            }
        }

        if (event == 5) {
            switch (key) {
                case 3:
                    // Sound 35 plays only when the open state actually changes; key 5 follows the
                    // same rule.
                    if (!GameState.isOpen) {
                        GameState.selectChannel(35);
                    }

                    GameState.isOpen = true;
                    refreshStatusPanel(true);
                    GameState.phase = 0;
                    return;
                case 5:
                    if (GameState.isOpen) {
                        GameState.selectChannel(35);
                    }

                    GameState.refreshPending = true;
                    GameState.isOpen = false;
                    refreshStatusPanel(false);
                    GameState.phase = 1;
                    return;
                case 11: {
                    int firstItem;
                    int secondItem;
                    int thirdItem;
                    int firstAmount;
                    int secondAmount;
                    int thirdAmount;
                    // Level 1 pays from columns 11 to 16, and any other level from columns 18 to
                    // 23. Each item id sits just before its amount, and an id of -1 means that
                    // slot costs nothing.
                    if (GameState.selectedEntity.facing2 == 1) {
                        firstItem = 11;
                        secondItem = 13;
                        thirdItem = 15;
                        firstAmount = 12;
                        secondAmount = 14;
                        thirdAmount = 16;
                    } else {
                        firstItem = 18;
                        secondItem = 20;
                        thirdItem = 22;
                        firstAmount = 19;
                        secondAmount = 21;
                        thirdAmount = 23;
                    }

                    int itemId;
                    if ((itemId = GameState.getTable(7)[GameState.selectedEntity.team][firstItem]) != -1) {
                        reduceCounter(itemId, GameState.getTable(7)[GameState.selectedEntity.team][firstAmount]);
                    }

                    if ((itemId = GameState.getTable(7)[GameState.selectedEntity.team][secondItem]) != -1) {
                        reduceCounter(itemId, GameState.getTable(7)[GameState.selectedEntity.team][secondAmount]);
                    }

                    if ((itemId = GameState.getTable(7)[GameState.selectedEntity.team][thirdItem]) != -1) {
                        reduceCounter(itemId, GameState.getTable(7)[GameState.selectedEntity.team][thirdAmount]);
                    }

                    GameState.selectChannel(29);

                    try {
                        // This blocks the calling thread for half a second; an interruption only
                        // ends the wait early.
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }

                    GameState.setActiveSimple(34, false);
                    GameState.selectedSlot = GameState.selectedEntity.team;
                    GameState.slotFlags = null;
                    GameState.slotFlags = new byte[3];
                    Unit owned;
                    // With no unit in the slot, the flags come from consecutive columns 6, 7 and 8
                    // at tier 0. Otherwise the tier is the unit's facing2 and the flags take every
                    // second column, starting from 11 or 18.
                    if ((owned = Unit.board[0][0][GameState.selectedSlot]) == null) {
                        GameState.tier = 0;

                        for (int i = 0; i < GameState.slotFlags.length; ++i) {
                            int value = GameState.getTable(7)[GameState.selectedSlot][i + 6];
                            // The cast keeps only the low 8 bits of the table value.
                            GameState.slotFlags[i] = (byte) value;
                        }
                    } else {
                        int column;
                        if ((GameState.tier = (byte) (0 + owned.facing2)) == 1) {
                            column = 11;
                        } else {
                            column = 18;
                        }

                        for (int i = 0; i < GameState.slotFlags.length; ++i) {
                            int value = GameState.getTable(7)[GameState.selectedSlot][column + (i << 1)];
                            GameState.slotFlags[i] = (byte) value;
                        }
                    }

                    GameState.setActiveSimple(38, true);
                    return;
                }
                case 14:
                case 15:
                case 16: {
                    GameState.selectChannel(35);
                    GameState.selectedSlot = GameState.selectedEntity.team;
                    GameState.slotFlags = null;
                    GameState.slotFlags = new byte[3];
                    GameState.tier = (byte) (0 + GameState.selectedEntity.facing2);
                    // Tier 0 reads columns 6, 8 and 10; tier 1 reads 11, 13 and 15; tier 2 reads
                    // 18, 20 and 22. Any other tier reads from column 6.
                    int column = 6;
                    if (GameState.tier == 1) {
                        column = 11;
                    }

                    if (GameState.tier == 2) {
                        column = 18;
                    }

                    for (int i = 0; i < GameState.slotFlags.length; ++i) {
                        int value = GameState.getTable(7)[GameState.selectedSlot][column + (i << 1)];
                        GameState.slotFlags[i] = (byte) value;
                    }

                    GameState.setActiveSimple(38, true);
                    break;
                }
                case 23:
                    GameState.selectChannel(35);
                    GameState.setActiveSimple(34, false);
                    // This sets bits 0 and 1 and keeps the other bits: 4 becomes 7.
                    GameState.clearColor = (GameState.clearColor |= 1) | 2;
                    Unit.resetSelection();
                    saveIfDirty();
                    return;
                default:
                    break;
            }
        }

    }

    /**
     * Each entry owns 41 cells of layer 23, so entry 2 starts at 82 and its cell 27 is 109. Frames
     * 55 and 56 mark an entry whose stat is at most units[7]; frames 51 and 110 mark the rest.
     */
    public static void applyFlags(int index, boolean selected) {
        if (GameState.optionLevel == 2) {
            int row = findRowIndex(GameState.getTableValue(10, index, 1));
            if (GameState.itemStats[row][18] <= GameState.playerState.units[7]) {
                GameState.setShortAt(23, 27 + index * 41, 6, 55);
                GameState.setShortAt(23, 27 + index * 41, 8, 56);
                GameState.setAltFrame(23, 24 + index * 41, selected);
                GameState.setEnabled(23, 1 + index * 41, selected);
            } else {
                GameState.setVisible(23, 19 + index * 41, !selected);
                GameState.setAltFrame(23, 24 + index * 41, !selected);
                GameState.setShortAt(23, 27 + index * 41, 6, 51);
                GameState.setShortAt(23, 27 + index * 41, 8, 110);
            }

            GameState.setAltFrame(23, 7 + index * 41, !selected);
            GameState.setAltFrame(23, 24 + index * 41, !selected);
            GameState.setAltFrame(23, 21 + index * 41, selected);
            GameState.setVisible(23, 20 + index * 41, selected);
            // The cost comes from table 4, column 8, for the same row as the check above.
            int cost = GameState.getTable(4)[row][8];
            GameState.setEscapedLabel(23, 21 + index * 41, new StringBuffer().append("").append(cost).toString());
            GameState.setEnabled(23, 9 + index * 41, !selected);
            GameState.setEnabled(23, 38 + index * 41, selected);
        } else {
            int unitId = GameState.sortOrder[index];
            // Outside level 1, the entry always gets frames 51 and 110.
            if (GameState.optionLevel == 1 && GameState.unitStats[unitId][43] <= GameState.playerState.units[7]) {
                GameState.setShortAt(23, 27 + index * 41, 6, 55);
                GameState.setShortAt(23, 27 + index * 41, 8, 56);
            } else {
                GameState.setShortAt(23, 27 + index * 41, 6, 51);
                GameState.setShortAt(23, 27 + index * 41, 8, 110);
            }

            GameState.setAltFrame(23, 24 + index * 41, !selected);
            GameState.setVisible(23, 32 + index * 41, selected);
            GameState.setAltFrame(23, 37 + index * 41, selected);
            GameState.setEnabled(23, 27 + index * 41, selected);
            GameState.setEnabled(23, 38 + index * 41, selected);
            setCellFlag(23, 27 + index * 41, selected);
            GameState.setVisible(23, 31 + index * 41, selected);
            GameState.setVisible(23, 33 + index * 41, selected);
            GameState.setAltFrame(23, 35 + index * 41, selected);
            GameState.setAltFrame(23, 36 + index * 41, selected);
            GameState.setAltFrame(23, 34 + index * 41, selected);
            GameState.setAltFrame(23, 39 + index * 41, false);
        }
    }

    public static void recordProgress() {
        // rate is set from lastEvent before it is used as the divisor.
        GameState.rate = GameState.lastEvent;
        // The high word comes from units[10] and the low word from units[11]. Masking the low part
        // with 0xFFFF keeps a negative low value from filling the high word with ones. The result
        // times 100 over rate gives a percentage: 65536 * 100 / 131072 = 50. A rate of zero throws
        // ArithmeticException.
        setClampedField(3, 1, (GameState.playerState.units[10] << 16 | GameState.playerState.units[11] & '\uffff') * 100 / GameState.rate);
        GameState.rateStamp = 1001;
    }

    /**
     * Field 19 of the layer 48 cell holds 1 when enabled and 0 otherwise.
     */
    private static void setSlotFlag(int slot, boolean enabled) {
        short[] cell = GameState.layerData[48][slot];
        if (enabled) {
            cell[19] = 1;
        } else {
            cell[19] = 0;
        }
    }
}
