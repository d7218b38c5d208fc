public final class MenuScreen extends GameState {
    public static void handleEvent2(int event, int param) {
        if (event == 0) {
            GameState.panelOpen = true;
            // resumeFlag is set by param 3 of event 5. It is consumed here so that only the first
            // reopening uses channel 35.
            if (GameState.resumeFlag) {
				GameState.selectChannel(35);
                GameState.resumeFlag = false;
            } else {
				GameState.selectChannel(32);
            }

            // Every optional frame is switched off before the branches below turn on only what
            // applies. Without this, state from a previous opening would remain visible.
            GameState.snapshotLayer(53);
            GameState.setEnabled(42, 3, false);
            GameState.setEnabled(42, 1, false);
            GameState.setAltFrame(42, 24, false);
            GameState.setAltFrame(42, 10, false);
            GameState.setAltFrame(42, 2, false);
            GameState.setAltFrame(42, 4, false);
            GameState.setAltFrame(42, 21, false);
            if (Entity.focus != null) {
                GameState.setVisible(42, 19, true);
                GameState.setVisible(42, 20, true);
                GameState.setAltFrame(42, 10, true);
                GameState.setShortAt(42, 25, 6, 16 + Entity.focus.level);
                // one extra tier of 10% once the first index catches up with the second
                int tierBonus = 0;
                if (Unit.unitIndexB >= Unit.unitIndexC) {
                    tierBonus++;
                }

                // These percentages are read before the branch because both the built and the
                // under-construction paths apply them.
                int valuePercent = GameState.getTable(20)[GameState.bonusRow][7];
                int countPercent = GameState.getTable(20)[GameState.bonusRow][8];
                if (!Entity.focus.isUnderConstruction()) {
                    Entity.focus.recalculate();
                    if (Entity.focus.visible == 2) {
                        if (!GameState.isConnected()) {
                            GameState.setAltFrame(42, 2, false);
                            GameState.setAltFrame(42, 4, false);
                        } else {
                            GameState.setAltFrame(42, 2, true);
                            GameState.setAltFrame(42, 4, true);
                        }

                        GameState.setEnabled(42, 3, true);
                        GameState.setEnabled(42, 1, true);
                        GameState.setAltFrame(42, 21, true);
                        GameState.setEscapedLabel(42, 21, new StringBuffer().append(GameState.textFromCode(26)).append(":").toString());
                        GameState.setEscapedLabel(42, 10, GameState.textFromCode(101));
                        if (Entity.focus != null) {
                            int baseValue = Entity.focus.getBaseValue();
                            int countdown = Entity.focus.getCountdown3();
                            int valueExtra = baseValue * valuePercent / 100;
                            int countdownExtra = countdown * countPercent / 100;
                            // Each term is truncated on its own by integer division. For example,
                            // base 200, tierBonus 1 and valuePercent 5 give 200 + 20 + 10 = 230,
                            // while base 99 with 5% gives an extra of 4, not 4.95.
                            int totalValue = baseValue + baseValue * (tierBonus * 10) / 100 + valueExtra;
                            GameState.setEscapedLabel(42, 23, new StringBuffer().append("").append(countdown + countdownExtra).toString());
                            GameState.setEscapedLabel(42, 22, new StringBuffer().append("").append(totalValue).toString());
                            // doorIndex 2 hides the value rows again right after they are filled,
                            // leaving only the name and header.
                            if (Entity.focus.doorIndex == 2) {
                                GameState.setEnabled(42, 3, false);
                                GameState.setEnabled(42, 1, false);
                                GameState.setAltFrame(42, 21, false);
                                GameState.setAltFrame(42, 23, false);
                                GameState.setAltFrame(42, 22, false);
                                GameState.setVisible(42, 19, false);
                                GameState.setVisible(42, 20, false);
                            }
                        }

                        // The source of the name code depends on kind: kind 2 uses table 2 column
                        // 44, kind 8 uses table 4 column 19, and any other kind uses table 3
                        // column 25. The same choice appears twice more in this method and must
                        // stay in step.
                        int nameCode;
                        if (Entity.focus.visible == 2) {
                            nameCode = GameState.getTable(2)[Entity.focus.orientation][44];
                        } else if (Entity.focus.visible == 8) {
                            nameCode = GameState.getTable(4)[Entity.focus.orientation][19];
                        } else {
                            nameCode = GameState.getTable(3)[Entity.focus.orientation][25];
                        }

                        if (Entity.focus != null && Entity.focus.level > 0) {
                            if (Entity.focus.visible != 2 && Entity.focus.visible != 1) {
                                GameState.setEscapedLabel(42, 8, GameState.lookupText(nameCode, 1));
                            } else {
                                // Only kinds 2 and 1 show the level after the name.
                                GameState.setEscapedLabel(42, 8, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).append(" ").append(GameState.lookupText(35, 0)).append(Entity.focus.level).toString());
                            }
                        }
                    }
                } else {
                    if (Entity.focus.level <= 0) {
                        int nameCode;
                        if (Entity.focus.visible == 2) {
                            nameCode = GameState.getTable(2)[Entity.focus.orientation][44];
                        } else if (Entity.focus.visible == 8) {
                            nameCode = GameState.getTable(4)[Entity.focus.orientation][19];
                        } else {
                            nameCode = GameState.getTable(3)[Entity.focus.orientation][25];
                        }

                        // The cell position is rebuilt from defaultScreenData plus 1, so repeated
                        // openings do not push the label further.
                        GameState.setShortAt(42, 8, 2, GameState.defaultScreenData[42][8][2]);
                        GameState.setShortAt(42, 8, 3, GameState.defaultScreenData[42][8][3] + 1);
                        GameState.setEscapedLabel(42, 8, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).toString());
                        GameState.setEscapedLabel(42, 10, GameState.textFromCode(97));
                        GameState.setEnabled(42, 3, false);
                        GameState.setEnabled(42, 1, false);
                        GameState.setAltFrame(42, 24, false);
                        GameState.setAltFrame(42, 2, false);
                        GameState.setAltFrame(42, 4, false);
                        GameState.setVisible(42, 19, false);
                        GameState.setVisible(42, 20, false);
                    } else {
                        GameState.setEnabled(42, 3, true);
                        GameState.setEnabled(42, 1, true);
                        GameState.setAltFrame(42, 24, true);
                        GameState.setAltFrame(42, 2, true);
                        GameState.setAltFrame(42, 4, true);
                        GameState.setAltFrame(42, 21, true);
                        GameState.setEscapedLabel(42, 21, new StringBuffer().append(GameState.textFromCode(26)).append(":").toString());
                        GameState.setEscapedLabel(42, 10, GameState.textFromCode(101));
                        // Value columns start at 27 and count columns at 30, indexed by level - 1,
                        // so level 1 reads columns 27 and 30 and level 3 reads 29 and 32. Only
                        // levels 1 to 3 keep the two bands apart. This branch runs only when level
                        // > 0, so the index never drops below the band start.
                        int baseValue = GameState.getTableValue(3, 0, 27 + Entity.focus.level - 1);
                        int baseCount = GameState.getTableValue(3, 0, 30 + Entity.focus.level - 1);
                        int valueExtra = baseValue * valuePercent / 100;
                        int countExtra = baseCount * countPercent / 100;
                        int totalValue = baseValue + baseValue * (tierBonus * 10) / 100 + valueExtra;
                        int totalCount = baseCount + countExtra;
                        GameState.setEscapedLabel(42, 22, new StringBuffer().append("").append(totalValue).toString());
                        GameState.setEscapedLabel(42, 23, new StringBuffer().append("").append(totalCount).toString());
                        GameState.setEscapedLabel(42, 24, GameState.textFromCode(102));
                    }
                }
            } else if (GameState.selectedEntity != null && GameState.selectedEntity.itemType != -1) {
                GameState.setShortAt(42, 25, 6, 16 + GameState.selectedEntity.rank);
                // itemType 100 shows text 97 in place of value and count rows.
                if (GameState.selectedEntity.itemType != 100) {
                    GameState.setAltFrame(42, 10, true);
                    int[] item = GameState.getTable(19)[GameState.selectedEntity.itemType];
                    GameState.setEscapedLabel(42, 10, GameState.lookupText(item[17], 2));
                    int value = item[10];
                    int count = item[18];
                    int valueBonus = GameState.getTable(20)[GameState.bonusRow][9];
                    int countBonus = GameState.getTable(20)[GameState.bonusRow][10];
                    value += value * valueBonus / 100;
                    count += count * countBonus / 100;
                    // A non-breaking space is used as the grouping separator so that a number
                    // cannot wrap across lines.
                    GameState.setEscapedLabel(42, 22, Display2.formatNumber(value, GameState.initialSlot, "\u00a0"));
                    GameState.setEscapedLabel(42, 23, Display2.formatNumber(count, GameState.initialSlot, "\u00a0"));
                    GameState.setAltFrame(42, 21, true);
                    GameState.setEscapedLabel(42, 21, new StringBuffer().append(GameState.textFromCode(26)).append(":").toString());
                    int nameCode = GameState.getTable(1)[GameState.selectedEntity.typeIndex][2];
                    GameState.setEscapedLabel(42, 8, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).append(" ").append(GameState.lookupText(35, 0)).append(GameState.selectedEntity.rank).toString());
                } else {
                    int nameCode = GameState.getTable(1)[GameState.selectedEntity.typeIndex][2];
                    GameState.setEscapedLabel(42, 8, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).append(" ").append(GameState.lookupText(35, 0)).append(GameState.selectedEntity.rank).toString());
                    GameState.setEscapedLabel(42, 24, GameState.textFromCode(97));
                    GameState.setEnabled(42, 3, false);
                    GameState.setEnabled(42, 1, false);
                    GameState.setAltFrame(42, 24, true);
                    GameState.setAltFrame(42, 10, false);
                    GameState.setAltFrame(42, 2, false);
                    GameState.setAltFrame(42, 4, false);
                    GameState.setVisible(42, 19, false);
                    GameState.setVisible(42, 20, false);
                }
            }

            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            incrementTimer();
            // The menu always reopens on the header cell, and the header highlight is set before
            // activateFlaggedUI reads the flags.
            GameState.menuIndex = 0;
            GameState.currentKey = 42;
            GameState.headerIndex = 1;
            setCellFlag(42, GameState.headerCells[GameState.headerIndex], true);
            activateFlaggedUI();
            // Cell 3 is cleared after activation, so it is never activated on opening.
            setCellFlag(42, 3, false);
            // pendingToggle always ends this step false.
            if (GameState.pendingToggle) {
                GameState.pendingToggle = !GameState.pendingToggle;
            }

            Entity.clickCount = 0;
        }

        // Both layer 53 and layer 42 are closed, and menuActive is set back to true for the screen
        // underneath.
        if (event == 1) {
            GameState.waitTimer = 0;
            GameState.applyActive(39, true, true);
            GameState.refreshScreen();
            GameState.readyFlag = true;
            GameState.unloadBlock(6);
            runPhase(53);
            runPhase(42);
            GameState.menuActive = true;
        }

        if (event == 3) {
            GameState.updateAnimations(GameState.selectedId);
            if (GameState.layerData[42] != null) {
                // The offset is always taken from defaultScreenData, never from the current
                // layerData. This keeps the 8-unit raise applied every frame from accumulating,
                // and a label that no longer shows text 181 drops back to its base row.
                short baseY = GameState.defaultScreenData[42][16][2];
                String readyText = GameState.textFromCode(181);
                if (GameState.labels[42][16] != null) {
                    if (GameState.labels[42][16].equals(readyText)) {
                        GameState.layerData[42][16][2] = (short)(baseY - 8);
                    } else {
                        GameState.layerData[42][16][2] = (short)(baseY - 0);
                    }
                }

                short rowY = GameState.defaultScreenData[53][8][2];
                if (Entity.focus.productions != null) {
                    for (int slot = 0; slot < Entity.focus.productions.length; ++slot) {
                        // Production rows are 19 cells wide and the label sits at offset 8, so
                        // slot 0 uses cell 8 and slot 2 uses cell 46. menuCells use the same
                        // stride, which is why the confirm path tests cell % 19.
                        if (GameState.labels[53][slot * 19 + 8] != null) {
                            if (GameState.labels[53][slot * 19 + 8].equals(readyText)) {
                                GameState.layerData[53][slot * 19 + 8][2] = (short)(rowY - 8);
                            } else {
                                GameState.layerData[53][slot * 19 + 8][2] = (short)(rowY - 0);
                            }
                        }
                    }
                }
            }

            drawBackground();
        }

        if (event == 4) {
            drawPageIndicator();
        }

        if (event == 2) {
            GameState.cursorActive = false;
            GameState.currentKey = 42;
            // Every break input skips the rest of the key handling, including the re-highlighting
            // of the current cell below. The timer and label updates after the block still run.
            input: {
                // Key handling runs only when status 137 is not 1, when offline, or when key 18 is
                // held.
                if (GameState.statusOf(137) != 1 || !GameState.isConnected() || Display2.isKeyPressed(18)) {
                    if (!Display2.isKeyPressed(5) && !Display2.isKeyPressed(11) || GameState.currentKey != 42) {
                        if (GameState.pressedCell == 12 + GameState.headerIndex) {
                            break input;
                        }

                        if (Display2.isKeyPressed(19) && GameState.currentKey == 42 && GameState.isConnected()) {
                            fireAction(42, 12);
                        } else if (!Display2.isKeyPressed(3) && !Display2.isKeyPressed(10) || GameState.currentKey != 42 || !GameState.isConnected()) {
                            if (!Display2.isKeyPressed(4) && !Display2.isKeyPressed(12) || GameState.currentKey != 42 || !GameState.isConnected()) {
                                if (!Display2.isKeyPressed(2) && !Display2.isKeyPressed(14) || GameState.currentKey != 42 || !GameState.isConnected()) {
                                    if ((Display2.isKeyPressed(1) || Display2.isKeyPressed(8)) && GameState.currentKey == 42 && GameState.isConnected()) {
                                        if (Entity.focus == null || Entity.focus.productions == null || (Entity.focus.productions.length > 1 && Entity.focus.productions[0] == null) || Entity.focus.productions[0].animState != 0) {
                                            break input;
                                        }

                                        // Index 0 lives in layer 42 and every higher index lives
                                        // in layer 53, so the highlight must be cleared in the
                                        // matching layer.
                                        if (GameState.menuIndex == 0) {
                                            setCellFlag(42, GameState.menuCells[GameState.menuIndex], false);
                                        } else {
                                            setCellFlag(53, GameState.menuCells[GameState.menuIndex], false);
                                        }

                                        // menuIndex is clamped at 0. The sound on channel 35 plays
                                        // only when the index really moved.
                                        --GameState.menuIndex;
                                        if (GameState.menuIndex < 0) {
                                            ++GameState.menuIndex;
                                        } else {
											GameState.selectChannel(35);
                                        }

                                        // Index 0 is the header cell, so scrolling applies only
                                        // once the index is on a row. The scroll amount is the
                                        // height of the row above.
                                        if (GameState.menuIndex > 0) {
                                            GameState.menuScroller.scrollBy(0, GameState.menuScroller.getItemHeight(GameState.menuIndex - 1));
                                        }
                                    }
                                } else {
                                    if (Entity.focus == null || Entity.focus.productions == null || (Entity.focus.productions.length > 1 && Entity.focus.productions[0] == null) || Entity.focus.productions[0].animState != 0) {
                                        break input;
                                    }

                                    if (GameState.menuIndex == 0) {
                                        setCellFlag(42, GameState.menuCells[GameState.menuIndex], false);
                                    } else {
                                        setCellFlag(53, GameState.menuCells[GameState.menuIndex], false);
                                    }

                                    // menuIndex is clamped at menuCells.length - 1, and the sound
                                    // plays only on a real move.
                                    ++GameState.menuIndex;
                                    if (GameState.menuIndex >= GameState.menuCells.length) {
                                        --GameState.menuIndex;
                                    } else {
										GameState.selectChannel(35);
                                    }

                                    // The list scrolls back only from index 2 on. Index 1 is the
                                    // first row and is already in view when leaving the header.
                                    if (GameState.menuIndex >= 2) {
                                        GameState.menuScroller.scrollBy(0, -GameState.menuScroller.getItemHeight(GameState.menuIndex - 1));
                                    }
                                }
                            } else if (GameState.isVisible(42, 3)) {
                                if ((Entity.focus.isUnderConstruction() || Entity.focus.visible == 1) && Entity.focus.doorIndex == 2) {
                                    break input;
                                }

                                // && binds tighter than ||, so this runs for kind 2, for kind 1
                                // whose label 8 is not text 97, or whenever the selected item is
                                // not kind 100.
                                if (Entity.focus.visible == 2 || Entity.focus.visible == 1 && GameState.labels[42][8] != GameState.textFromCode(97) || GameState.selectedEntity.itemType != 100) {
									GameState.selectChannel(35);
                                    fireAction(42, 3);
                                    GameState.currentKey = 42;
                                }
                            }
                        } else if (GameState.isVisible(42, 1)) {
                            if (Entity.focus.isUnderConstruction() && Entity.focus.doorIndex == 2) {
                                break input;
                            }

                            fireAction(42, 1);
                        }
                    } else {
                        // Keys are cleared first so that a held confirm key does not fire again on
                        // the next frame.
                        Display2.clearKeys();
                        if (GameState.menuIndex == 0) {
                            fireAction(42, 14);
                        } else {
                            int slot = GameState.menuIndex - 1;
                            int cell = GameState.menuCells[GameState.menuIndex];
                            // Only column 6 of a 19-cell production row acts on confirm. Other
                            // columns fall through with no effect.
                            switch (cell % 19) {
                                case 6:
                                    // A remaining time of zero or less means the slot has
                                    // finished, so it is collected and the menu closes. A running
                                    // slot can instead be paid for at the price of its remaining
                                    // ticks.
                                    if (Entity.focus.productions[slot].timer - (int)(GameState.accumulatedTimeMs - Entity.focus.productions[slot].startTime2) <= 0) {
                                        GameState.activateSlot(slot, true);
                                        Entity.tickCounter = slot;
                                        GameState.slotState = 1;
                                        GameState.menuIndex = 0;
                                        Entity.handlePointer(Entity.focus.posX, Entity.focus.posY);
                                        Entity.focus.beginMove();
                                        activateFlaggedUI();
                                        GameState.menuActive = false;
                                    } else {
                                        // funds are packed into two shorts
                                        int funds = GameState.playerState.values[3] << 16 | GameState.playerState.values[4] & 0xffff;
                                        int price = Entity.focus.productions[slot].getRemainingTicks();
                                        // funds joins stats[3] as the high half with stats[4] as
                                        // the low half; the mask keeps a negative low short from
                                        // sign-extending over the high half. For example, 1 and
                                        // -32768 give 65536 + 32768 = 98304. A slot is paid for
                                        // only when funds cover the price; otherwise checkFunds
                                        // gets the price and nothing is activated.
                                        if (funds - price < 0) {
                                            GameState.checkFunds(false, price);
                                        } else {
                                            GameState.activateSlot(slot, false);
                                            setCellFlag(53, GameState.menuCells[GameState.menuIndex], false);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // After handling, the current highlight is set again if the cell became
                    // hidden. This uses layer 53 for rows and layer 42 cell 14 for the header.
                    if (GameState.menuCells != null && GameState.menuIndex > 0 && !isVisible2(53, GameState.menuCells[GameState.menuIndex])) {
                        setCellFlag(53, GameState.menuCells[GameState.menuIndex], true);
                    }

                    if ((GameState.menuCells == null || GameState.menuIndex == 0) && !isVisible2(42, 14)) {
                        setCellFlag(42, 14, true);
                    }
                }
            }

            GameState.setEscapedLabel(42, 13, "");
            int remaining = 0;
            int percent = 0;
            if (GameState.selectedEntity != null && GameState.selectedEntity.itemType != -1 && Entity.focus == null) {
                // The entity is dismissed once finished, but remaining and percent are still
                // computed below, so percent can reach or pass 100 on this frame.
                if (GameState.selectedEntity.timer - (int)(GameState.accumulatedTimeMs - GameState.selectedEntity.startTime2) <= 0) {
                    dismissEntity();
                }

                remaining = GameState.selectedEntity.timer - (int)(GameState.accumulatedTimeMs - GameState.selectedEntity.startTime2);
                // The product is taken in long so that (duration - remaining) * 100 cannot
                // overflow int. For example, duration 60000 and remaining 15000 give 75. duration
                // must be non-zero here, or the division throws ArithmeticException.
                percent = (int)((GameState.selectedEntity.duration - remaining) * 100L / GameState.selectedEntity.duration);
                GameState.setEscapedLabel(42, 13, "");
            } else if (Entity.focus != null) {
                if (Entity.focus == null) {
                    return;
                }

                if (Entity.focus.visible == 10) {
                    GameState.setEscapedLabel(42, 13, "");
                } else {
                    int nameCode;
                    if (Entity.focus.visible == 2) {
                        nameCode = GameState.getTable(2)[Entity.focus.orientation][44];
                    } else if (Entity.focus.visible == 8) {
                        nameCode = GameState.getTable(4)[Entity.focus.orientation][19];
                    } else {
                        nameCode = GameState.getTable(3)[Entity.focus.orientation][25];
                    }

                    if (Entity.focus != null && Entity.focus.level > 0) {
                        if (Entity.focus.visible != 2 && Entity.focus.visible != 1) {
                            GameState.setEscapedLabel(42, 8, GameState.lookupText(nameCode, 1));
                        } else {
                            GameState.setEscapedLabel(42, 8, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).append(" ").append(GameState.lookupText(35, 0)).append(Entity.focus.level).toString());
                        }
                    }
                }

                if (!GameState.isConnected()) {
                    int timer = Entity.focus.timer;
                } else if (Entity.focus != null && Entity.focus.timer - (int)(GameState.accumulatedTimeMs - Entity.focus.startTime2) <= 0) {
                    GameState.setEscapedLabel(42, 11, GameState.textFromCode(182));
                    GameState.setEscapedLabel(42, 16, GameState.textFromCode(181));
                    GameState.setVisible(42, 15, false);
                    setClampedField(42, 7, 100);
                    if (GameState.canSave && GameState.mode == 5) {
                        Entity.focus.setState(13);
                        Entity.focus.busy = true;
                    }

                    updateQueueTimers();
                    return;
                }

                if (Entity.focus == null) {
                    return;
                }

                remaining = Entity.focus.timer - (int)(GameState.accumulatedTimeMs - Entity.focus.startTime2);
                long elapsed = Entity.focus.duration - remaining;
                percent = (int)(elapsed * 100L / Entity.focus.duration);
            }

            // Milliseconds are truncated to whole seconds, so 1999 shows as 1.
            String timeText = GameState.formatTime(remaining / 1000);
            String costText = "";
            // Cost text is taken from the first match: an actor of kind 2, then a selected item,
            // then any other actor.
            if (Entity.focus != null && Entity.focus.visible == 2) {
                costText = String.valueOf(Entity.focus.getRemainingTicks());
            } else if (GameState.selectedEntity != null && GameState.selectedEntity.itemType != -1) {
                costText = String.valueOf(GameState.selectedEntity.getRemainingTicks());
            } else if (Entity.focus != null) {
                costText = String.valueOf(Entity.focus.getRemainingTicks());
            }

            GameState.setEscapedLabel(42, 16, costText);
            GameState.setEscapedLabel(42, 11, timeText);
            // When connected, a finished countdown is reset and action (42, 1) is queued. Offline,
            // only a zero time is shown.
            if (percent >= 100) {
                if (GameState.isConnected()) {
                    if (GameState.selectedEntity != null && GameState.selectedEntity.itemType != -1) {
                        GameState.selectedEntity.resetCountdown();
                    } else if (Entity.focus != null) {
                        Entity.focus.resetCountdown();
                    }

                    // The selection is cleared only when no item is selected, so an item view
                    // survives the reset.
                    if (GameState.selectedEntity == null || GameState.selectedEntity.itemType == -1) {
                        Entity.clearSelection();
                    }

                    GameState.queueAction(42, 1);
                } else {
                    GameState.setEscapedLabel(42, 11, "00:00:00");
                }

                GameState.applyActive(39, true, true);
                GameState.refreshScreen();
            }

            setClampedField(42, 7, percent);
            updateQueueTimers();
        }

        if (event == 5) {
            if (param == 14) {
                // Refreshing happens before onAction. When the actor is under construction,
                // lastKind is set to 1 first, so that refresh sees kind 1. The queue may be
                // refreshed twice.
                if (Entity.focus != null && Entity.focus.timer - (int)(GameState.accumulatedTimeMs - Entity.focus.startTime2) <= 0) {
                    if (Unit.buildings[19] != null) {
                        Unit.refreshQueue();
                    }

                    if (Entity.focus.isUnderConstruction()) {
                        Unit.lastKind = 1;
                        Unit.refreshQueue();
                    }

                    Entity.focus.onAction((byte)4);
                    Entity.focus.setMoveTime();
                    GameState.setVisible(42, 15, true);
                    GameState.menuActive = false;
                    return;
                }

                GameState.activateSelected();
                if (Entity.focus != null) {
                    byte kind = Entity.focus.visible;
                }

				GameState.selectChannel(0);
                return;
            }

            // Cancel dismisses the entity. It also clears the selection unless an item is selected
            // with no actor active.
            if (param == 12) {
                Display2.clearKeys();
				GameState.selectChannel(35);
                GameState.resumeFlag = false;
                dismissEntity();
                if (GameState.selectedEntity == null || GameState.selectedEntity.itemType == -1 || Entity.focus != null) {
                    Entity.clearSelection();
                    return;
                }
            } else if (param == 3) {
                dismissEntity();
                GameState.resumeFlag = true;
                GameState.setActiveSimple(0, true);
                GameState.setActiveSimple(17, false);
                GameState.returnScreen = 42;
            }
        }

    }

    /**
     * Builds layer 46 as four tiers of 12 cells each, copying the first tier's cells and laying
     * the copies out with the offsets of gridView.
     */
    private static void buildSubMenu() {
        GameState.setPendingTarget(45);
        short cellWidth = GameState.layerData[45][5][5];
        short cellHeight = GameState.layerData[45][5][6];
        // Clearing and selecting index 0 makes a rebuilt grid start on the first tier.
        GameState.gridView.refresh();
        GameState.gridView.clear();
        GameState.gridView.setSelectedIndex(0);
        GameState.gridView.setOriginX(GameState.layerData[45][4][5]);
        GameState.gridView.setOriginY(GameState.layerData[45][4][6]);
        GameState.gridView.setItemCount(4);
        GameState.gridView.setCellWidth(cellWidth);
        GameState.gridView.setCellHeight(cellHeight);
        GameState.gridView.setStepX(cellWidth);
        // The vertical step adds the gap from row 4 column 7 to the cell height.
        GameState.gridView.setStepY(GameState.layerData[45][4][7] + cellHeight);
        GameState.resetLayer(46);
        // 36 extra cells hold the three copied tiers of 12 cells.
        resizeSlots(46, GameState.layerData[46].length + 36);
        GameState.setAltFrame(46, 11, false);
        GameState.setVisible(46, 3, false);

        for (int tier = 0; tier < 4; ++tier) {
            if (tier != 0) {
                for (int cell = 0; cell < 12; ++cell) {
                    // Tier 2, cell 5, for example, is copied to index 29 and shifted by that
                    // tier's grid offset.
                    copyRow(46, cell, tier * 12 + cell);
                    short cellX = GameState.layerData[46][cell][2];
                    short cellY = GameState.layerData[46][cell][3];
                    GameState.setShortAt(46, tier * 12 + cell, 2, cellX + GameState.gridView.getItemOffsetX(tier));
                    GameState.setShortAt(46, tier * 12 + cell, 3, cellY + GameState.gridView.getItemOffsetY(tier));
                }
            }

            // Anchors fall on cell 1 of each tier: 1, 13, 25 and 37.
            GameState.gridAnchors[tier] = tier * 12 + 1;
        }

        // find the first unlock marker (-5) among the active rows
        int row = 0;
        short unlockLevel;
        search:
        while (true) {
            if (row >= GameState.activeIndices.length) {
                // With no marker found, unlockLevel is -1 and lastAction is left unchanged.
                unlockLevel = -1;
                break;
            }

            if (GameState.activeIndices[row] != 0) {
                // The first and last cells of each rect list are skipped, and rows whose active
                // index is 0 are never scanned.
                for (int cell = 1; cell < GameState.cellRects[GameState.activeIndices[row]].length - 1; ++cell) {
                    if (GameState.cellRects[GameState.activeIndices[row]][cell] != null && GameState.cellRects[GameState.activeIndices[row]][cell].length > 0 && GameState.cellRects[GameState.activeIndices[row]][cell][0][0] == -5) {
                        unlockLevel = GameState.cellRects[GameState.activeIndices[row]][cell][0][3];
                        break search;
                    }
                }
            }

            ++row;
        }

        short foundLevel = unlockLevel;
        if (unlockLevel != -1) {
            // The level is narrowed to byte when stored.
            GameState.lastAction = (byte)foundLevel;
        }

        for (int tier = 0; tier < 4; ++tier) {
            GameState.setEscapedLabel(46, tier * 12 + 7, GameState.textFromCode(26));
            int nameCode = GameState.getTable(6)[tier][0];
            // A non-zero tierOffset shifts the name lookup by 4 plus the offset. For example,
            // offset 4 reads nameCode + 8, while the values come from row tier + offset.
            if (GameState.tierOffset > 0) {
                nameCode += 4;
            }

            GameState.setEscapedLabel(46, tier * 12 + 4, GameState.lookupText(nameCode + GameState.tierOffset, 1));
            int firstValue = GameState.getTable(6)[tier + GameState.tierOffset][1];
            int secondValue = GameState.getTable(6)[tier + GameState.tierOffset][2];
            GameState.setEscapedLabel(46, tier * 12 + 8, new StringBuffer().append("").append(firstValue).toString());
            GameState.setEscapedLabel(46, tier * 12 + 9, new StringBuffer().append("").append(secondValue).toString());
            // Only the last tier adds iconOffset to its icon frame.
            if (tier == 3) {
                GameState.setShortAt(46, tier * 12 + 2, 6, tier + GameState.iconOffset);
            } else {
                GameState.setShortAt(46, tier * 12 + 2, 6, tier);
            }

            // A tier is locked when its 1-based number plus tierOffset exceeds lastAction. For
            // example, lastAction 2 with offset 0 locks the third and fourth tiers, hiding their
            // values and showing cell 3.
            if (tier + 1 + GameState.tierOffset > GameState.lastAction) {
                setLocked(46, tier * 12 + 1, false);
                GameState.setAltFrame(46, tier * 12 + 7, false);
                GameState.setAltFrame(46, tier * 12 + 8, false);
                GameState.setAltFrame(46, tier * 12 + 9, false);
                GameState.setVisible(46, tier * 12 + 5, false);
                GameState.setVisible(46, tier * 12 + 6, false);
                GameState.setVisible(46, tier * 12 + 3, true);
            }
        }

        GameState.gridView.setWrapAround(true);
        GameState.gridView.setHorizontal(false);
        // Bounds are copied from layer 45 row 4, columns 2, 3, 5 and 6.
        GameState.gridBounds[0] = GameState.layerData[45][4][2];
        GameState.gridBounds[1] = GameState.layerData[45][4][3];
        GameState.gridBounds[2] = GameState.layerData[45][4][5];
        GameState.gridBounds[3] = GameState.layerData[45][4][6];
        // Refreshing again applies the setters above to the grid.
        GameState.gridView.refresh();
    }

}
