public final class MenuScreen extends MenuCore {
    public static void handleEvent2(int event, int param) {
        if (event == 0) {
            MenuCore.panelOpen = true;
            // resumeFlag is set by param 3 of event 5. It is consumed here so that only the first
            // reopening uses channel 35.
            if (MenuCore.resumeFlag) {
				MenuCore.selectChannel(35);
                MenuCore.resumeFlag = false;
            } else {
				MenuCore.selectChannel(32);
            }

            // Every optional frame is switched off before the branches below turn on only what
            // applies. Without this, state from a previous opening would remain visible.
            MenuCore.saveActionRow(53);
            MenuCore.setFrame(42, 3, false);
            MenuCore.setFrame(42, 1, false);
            MenuCore.setAltFrame(42, 24, false);
            MenuCore.setAltFrame(42, 10, false);
            MenuCore.setAltFrame(42, 2, false);
            MenuCore.setAltFrame(42, 4, false);
            MenuCore.setAltFrame(42, 21, false);
            if (Unit.activeActor != null) {
                MenuCore.setVisible(42, 19, true);
                MenuCore.setVisible(42, 20, true);
                MenuCore.setAltFrame(42, 10, true);
                MenuCore.setShortAt(42, 25, 6, 16 + Unit.activeActor.level);
                // one extra tier of 10% once the first index catches up with the second
                int tierBonus = 0;
                if (Unit2.unitIndexB >= Unit2.unitIndexC) {
                    tierBonus++;
                }

                // These percentages are read before the branch because both the built and the
                // under-construction paths apply them.
                int valuePercent = MenuCore.getTable(20)[MenuCore.bonusRow][7];
                int countPercent = MenuCore.getTable(20)[MenuCore.bonusRow][8];
                if (!Unit.activeActor.isUnderConstruction()) {
                    Unit.activeActor.recalculate();
                    if (Unit.activeActor.visible == 2) {
                        if (!MenuCore.isConnected()) {
                            MenuCore.setAltFrame(42, 2, false);
                            MenuCore.setAltFrame(42, 4, false);
                        } else {
                            MenuCore.setAltFrame(42, 2, true);
                            MenuCore.setAltFrame(42, 4, true);
                        }

                        MenuCore.setFrame(42, 3, true);
                        MenuCore.setFrame(42, 1, true);
                        MenuCore.setAltFrame(42, 21, true);
                        MenuCore.setEscapedLabel(42, 21, new StringBuffer().append(MenuCore.textFromCode(26)).append(":").toString());
                        MenuCore.setEscapedLabel(42, 10, MenuCore.textFromCode(101));
                        if (Unit.activeActor != null) {
                            int baseValue = Unit.activeActor.getBaseValue();
                            int countdown = Unit.activeActor.getCountdown3();
                            int valueExtra = baseValue * valuePercent / 100;
                            int countdownExtra = countdown * countPercent / 100;
                            // Each term is truncated on its own by integer division. For example,
                            // base 200, tierBonus 1 and valuePercent 5 give 200 + 20 + 10 = 230,
                            // while base 99 with 5% gives an extra of 4, not 4.95.
                            int totalValue = baseValue + baseValue * (tierBonus * 10) / 100 + valueExtra;
                            MenuCore.setEscapedLabel(42, 23, new StringBuffer().append("").append(countdown + countdownExtra).toString());
                            MenuCore.setEscapedLabel(42, 22, new StringBuffer().append("").append(totalValue).toString());
                            // doorIndex 2 hides the value rows again right after they are filled,
                            // leaving only the name and header.
                            if (Unit.activeActor.doorIndex == 2) {
                                MenuCore.setFrame(42, 3, false);
                                MenuCore.setFrame(42, 1, false);
                                MenuCore.setAltFrame(42, 21, false);
                                MenuCore.setAltFrame(42, 23, false);
                                MenuCore.setAltFrame(42, 22, false);
                                MenuCore.setVisible(42, 19, false);
                                MenuCore.setVisible(42, 20, false);
                            }
                        }

                        // The source of the name code depends on kind: kind 2 uses table 2 column
                        // 44, kind 8 uses table 4 column 19, and any other kind uses table 3
                        // column 25. The same choice appears twice more in this method and must
                        // stay in step.
                        int nameCode;
                        if (Unit.activeActor.visible == 2) {
                            nameCode = MenuCore.getTable(2)[Unit.activeActor.orientation][44];
                        } else if (Unit.activeActor.visible == 8) {
                            nameCode = MenuCore.getTable(4)[Unit.activeActor.orientation][19];
                        } else {
                            nameCode = MenuCore.getTable(3)[Unit.activeActor.orientation][25];
                        }

                        if (Unit.activeActor != null && Unit.activeActor.level > 0) {
                            if (Unit.activeActor.visible != 2 && Unit.activeActor.visible != 1) {
                                MenuCore.setEscapedLabel(42, 8, MenuCore.lookupText(nameCode, 1));
                            } else {
                                // Only kinds 2 and 1 show the level after the name.
                                MenuCore.setEscapedLabel(42, 8, new StringBuffer().append("").append(MenuCore.lookupText(nameCode, 1)).append(" ").append(MenuCore.lookupText(35, 0)).append(Unit.activeActor.level).toString());
                            }
                        }
                    }
                } else {
                    if (Unit.activeActor.level <= 0) {
                        int nameCode;
                        if (Unit.activeActor.visible == 2) {
                            nameCode = MenuCore.getTable(2)[Unit.activeActor.orientation][44];
                        } else if (Unit.activeActor.visible == 8) {
                            nameCode = MenuCore.getTable(4)[Unit.activeActor.orientation][19];
                        } else {
                            nameCode = MenuCore.getTable(3)[Unit.activeActor.orientation][25];
                        }

                        // The cell position is rebuilt from defaultScreenData plus 1, so repeated
                        // openings do not push the label further.
                        MenuCore.setShortAt(42, 8, 2, MenuCore.defaultScreenData[42][8][2]);
                        MenuCore.setShortAt(42, 8, 3, MenuCore.defaultScreenData[42][8][3] + 1);
                        MenuCore.setEscapedLabel(42, 8, new StringBuffer().append("").append(MenuCore.lookupText(nameCode, 1)).toString());
                        MenuCore.setEscapedLabel(42, 10, MenuCore.textFromCode(97));
                        MenuCore.setFrame(42, 3, false);
                        MenuCore.setFrame(42, 1, false);
                        MenuCore.setAltFrame(42, 24, false);
                        MenuCore.setAltFrame(42, 2, false);
                        MenuCore.setAltFrame(42, 4, false);
                        MenuCore.setVisible(42, 19, false);
                        MenuCore.setVisible(42, 20, false);
                    } else {
                        MenuCore.setFrame(42, 3, true);
                        MenuCore.setFrame(42, 1, true);
                        MenuCore.setAltFrame(42, 24, true);
                        MenuCore.setAltFrame(42, 2, true);
                        MenuCore.setAltFrame(42, 4, true);
                        MenuCore.setAltFrame(42, 21, true);
                        MenuCore.setEscapedLabel(42, 21, new StringBuffer().append(MenuCore.textFromCode(26)).append(":").toString());
                        MenuCore.setEscapedLabel(42, 10, MenuCore.textFromCode(101));
                        // Value columns start at 27 and count columns at 30, indexed by level - 1,
                        // so level 1 reads columns 27 and 30 and level 3 reads 29 and 32. Only
                        // levels 1 to 3 keep the two bands apart. This branch runs only when level
                        // > 0, so the index never drops below the band start.
                        int baseValue = MenuCore.getTableValue(3, 0, 27 + Unit.activeActor.level - 1);
                        int baseCount = MenuCore.getTableValue(3, 0, 30 + Unit.activeActor.level - 1);
                        int valueExtra = baseValue * valuePercent / 100;
                        int countExtra = baseCount * countPercent / 100;
                        int totalValue = baseValue + baseValue * (tierBonus * 10) / 100 + valueExtra;
                        int totalCount = baseCount + countExtra;
                        MenuCore.setEscapedLabel(42, 22, new StringBuffer().append("").append(totalValue).toString());
                        MenuCore.setEscapedLabel(42, 23, new StringBuffer().append("").append(totalCount).toString());
                        MenuCore.setEscapedLabel(42, 24, MenuCore.textFromCode(102));
                    }
                }
            } else if (MenuCore.selectedEntity != null && MenuCore.selectedEntity.itemType != -1) {
                MenuCore.setShortAt(42, 25, 6, 16 + MenuCore.selectedEntity.rank);
                // itemType 100 shows text 97 in place of value and count rows.
                if (MenuCore.selectedEntity.itemType != 100) {
                    MenuCore.setAltFrame(42, 10, true);
                    int[] item = MenuCore.getTable(19)[MenuCore.selectedEntity.itemType];
                    MenuCore.setEscapedLabel(42, 10, MenuCore.lookupText(item[17], 2));
                    int value = item[10];
                    int count = item[18];
                    int valueBonus = MenuCore.getTable(20)[MenuCore.bonusRow][9];
                    int countBonus = MenuCore.getTable(20)[MenuCore.bonusRow][10];
                    value += value * valueBonus / 100;
                    count += count * countBonus / 100;
                    // A non-breaking space is used as the grouping separator so that a number
                    // cannot wrap across lines.
                    MenuCore.setEscapedLabel(42, 22, Display2.formatNumber(value, MenuCore.initialSlot, "\u00a0"));
                    MenuCore.setEscapedLabel(42, 23, Display2.formatNumber(count, MenuCore.initialSlot, "\u00a0"));
                    MenuCore.setAltFrame(42, 21, true);
                    MenuCore.setEscapedLabel(42, 21, new StringBuffer().append(MenuCore.textFromCode(26)).append(":").toString());
                    int nameCode = MenuCore.getTable(1)[MenuCore.selectedEntity.typeIndex][2];
                    MenuCore.setEscapedLabel(42, 8, new StringBuffer().append("").append(MenuCore.lookupText(nameCode, 1)).append(" ").append(MenuCore.lookupText(35, 0)).append(MenuCore.selectedEntity.rank).toString());
                } else {
                    int nameCode = MenuCore.getTable(1)[MenuCore.selectedEntity.typeIndex][2];
                    MenuCore.setEscapedLabel(42, 8, new StringBuffer().append("").append(MenuCore.lookupText(nameCode, 1)).append(" ").append(MenuCore.lookupText(35, 0)).append(MenuCore.selectedEntity.rank).toString());
                    MenuCore.setEscapedLabel(42, 24, MenuCore.textFromCode(97));
                    MenuCore.setFrame(42, 3, false);
                    MenuCore.setFrame(42, 1, false);
                    MenuCore.setAltFrame(42, 24, true);
                    MenuCore.setAltFrame(42, 10, false);
                    MenuCore.setAltFrame(42, 2, false);
                    MenuCore.setAltFrame(42, 4, false);
                    MenuCore.setVisible(42, 19, false);
                    MenuCore.setVisible(42, 20, false);
                }
            }

            refreshLayout();
            setFlagBit(indexOfSlot(MenuCore.selectedId), true);
            cycleTime();
            // The menu always reopens on the header cell, and the header highlight is set before
            // activateFlaggedUI reads the flags.
            MenuCore.menuIndex = 0;
            MenuCore.currentKey = 42;
            MenuCore.headerIndex = 1;
            setCellFlag(42, MenuCore.headerCells[MenuCore.headerIndex], true);
            activateFlaggedUI();
            // Cell 3 is cleared after activation, so it is never activated on opening.
            setCellFlag(42, 3, false);
            // pendingToggle always ends this step false.
            if (MenuCore.pendingToggle) {
                MenuCore.pendingToggle = !MenuCore.pendingToggle;
            }

            Unit.clickCount = 0;
        }

        // Both layer 53 and layer 42 are closed, and menuActive is set back to true for the screen
        // underneath.
        if (event == 1) {
            MenuCore.waitTimer = 0;
            MenuCore.setActive(39, true, true);
            MenuCore.refreshScreen();
            MenuCore.readyFlag = true;
            MenuCore.unloadBlock(6);
            closeLayer(53);
            closeLayer(42);
            MenuCore.menuActive = true;
        }

        if (event == 3) {
            MenuCore.updateAnimations(MenuCore.selectedId);
            if (MenuCore.layerData[42] != null) {
                // The offset is always taken from defaultScreenData, never from the current
                // layerData. This keeps the 8-unit raise applied every frame from accumulating,
                // and a label that no longer shows text 181 drops back to its base row.
                short baseY = MenuCore.defaultScreenData[42][16][2];
                String readyText = MenuCore.textFromCode(181);
                if (MenuCore.labels[42][16] != null) {
                    if (MenuCore.labels[42][16].equals(readyText)) {
                        MenuCore.layerData[42][16][2] = (short)(baseY - 8);
                    } else {
                        MenuCore.layerData[42][16][2] = (short)(baseY - 0);
                    }
                }

                short rowY = MenuCore.defaultScreenData[53][8][2];
                if (Unit.activeActor.productions != null) {
                    for (int slot = 0; slot < Unit.activeActor.productions.length; ++slot) {
                        // Production rows are 19 cells wide and the label sits at offset 8, so
                        // slot 0 uses cell 8 and slot 2 uses cell 46. menuCells use the same
                        // stride, which is why the confirm path tests cell % 19.
                        if (MenuCore.labels[53][slot * 19 + 8] != null) {
                            if (MenuCore.labels[53][slot * 19 + 8].equals(readyText)) {
                                MenuCore.layerData[53][slot * 19 + 8][2] = (short)(rowY - 8);
                            } else {
                                MenuCore.layerData[53][slot * 19 + 8][2] = (short)(rowY - 0);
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
            MenuCore.cursorActive = false;
            MenuCore.currentKey = 42;
            // Every break input skips the rest of the key handling, including the re-highlighting
            // of the current cell below. The timer and label updates after the block still run.
            input: {
                // Key handling runs only when status 137 is not 1, when offline, or when key 18 is
                // held.
                if (MenuCore.statusOf(137) != 1 || !MenuCore.isConnected() || Display2.isKeyPressed(18)) {
                    if (!Display2.isKeyPressed(5) && !Display2.isKeyPressed(11) || MenuCore.currentKey != 42) {
                        if (MenuCore.pressedCell == 12 + MenuCore.headerIndex) {
                            break input;
                        }

                        if (Display2.isKeyPressed(19) && MenuCore.currentKey == 42 && MenuCore.isConnected()) {
                            setSelection(42, 12);
                        } else if (!Display2.isKeyPressed(3) && !Display2.isKeyPressed(10) || MenuCore.currentKey != 42 || !MenuCore.isConnected()) {
                            if (!Display2.isKeyPressed(4) && !Display2.isKeyPressed(12) || MenuCore.currentKey != 42 || !MenuCore.isConnected()) {
                                if (!Display2.isKeyPressed(2) && !Display2.isKeyPressed(14) || MenuCore.currentKey != 42 || !MenuCore.isConnected()) {
                                    if ((Display2.isKeyPressed(1) || Display2.isKeyPressed(8)) && MenuCore.currentKey == 42 && MenuCore.isConnected()) {
                                        if (Unit.activeActor == null || Unit.activeActor.productions == null || (Unit.activeActor.productions.length > 1 && Unit.activeActor.productions[0] == null) || Unit.activeActor.productions[0].animState != 0) {
                                            break input;
                                        }

                                        // Index 0 lives in layer 42 and every higher index lives
                                        // in layer 53, so the highlight must be cleared in the
                                        // matching layer.
                                        if (MenuCore.menuIndex == 0) {
                                            setCellFlag(42, MenuCore.menuCells[MenuCore.menuIndex], false);
                                        } else {
                                            setCellFlag(53, MenuCore.menuCells[MenuCore.menuIndex], false);
                                        }

                                        // menuIndex is clamped at 0. The sound on channel 35 plays
                                        // only when the index really moved.
                                        --MenuCore.menuIndex;
                                        if (MenuCore.menuIndex < 0) {
                                            ++MenuCore.menuIndex;
                                        } else {
											MenuCore.selectChannel(35);
                                        }

                                        // Index 0 is the header cell, so scrolling applies only
                                        // once the index is on a row. The scroll amount is the
                                        // height of the row above.
                                        if (MenuCore.menuIndex > 0) {
                                            MenuCore.menuScroller.scrollBy(0, MenuCore.menuScroller.getItemHeight(MenuCore.menuIndex - 1));
                                        }
                                    }
                                } else {
                                    if (Unit.activeActor == null || Unit.activeActor.productions == null || (Unit.activeActor.productions.length > 1 && Unit.activeActor.productions[0] == null) || Unit.activeActor.productions[0].animState != 0) {
                                        break input;
                                    }

                                    if (MenuCore.menuIndex == 0) {
                                        setCellFlag(42, MenuCore.menuCells[MenuCore.menuIndex], false);
                                    } else {
                                        setCellFlag(53, MenuCore.menuCells[MenuCore.menuIndex], false);
                                    }

                                    // menuIndex is clamped at menuCells.length - 1, and the sound
                                    // plays only on a real move.
                                    ++MenuCore.menuIndex;
                                    if (MenuCore.menuIndex >= MenuCore.menuCells.length) {
                                        --MenuCore.menuIndex;
                                    } else {
										MenuCore.selectChannel(35);
                                    }

                                    // The list scrolls back only from index 2 on. Index 1 is the
                                    // first row and is already in view when leaving the header.
                                    if (MenuCore.menuIndex >= 2) {
                                        MenuCore.menuScroller.scrollBy(0, -MenuCore.menuScroller.getItemHeight(MenuCore.menuIndex - 1));
                                    }
                                }
                            } else if (MenuCore.isVisible(42, 3)) {
                                if ((Unit.activeActor.isUnderConstruction() || Unit.activeActor.visible == 1) && Unit.activeActor.doorIndex == 2) {
                                    break input;
                                }

                                // && binds tighter than ||, so this runs for kind 2, for kind 1
                                // whose label 8 is not text 97, or whenever the selected item is
                                // not kind 100.
                                if (Unit.activeActor.visible == 2 || Unit.activeActor.visible == 1 && MenuCore.labels[42][8] != MenuCore.textFromCode(97) || MenuCore.selectedEntity.itemType != 100) {
									MenuCore.selectChannel(35);
                                    setSelection(42, 3);
                                    MenuCore.currentKey = 42;
                                }
                            }
                        } else if (MenuCore.isVisible(42, 1)) {
                            if (Unit.activeActor.isUnderConstruction() && Unit.activeActor.doorIndex == 2) {
                                break input;
                            }

                            setSelection(42, 1);
                        }
                    } else {
                        // Keys are cleared first so that a held confirm key does not fire again on
                        // the next frame.
                        Display2.clearKeys();
                        if (MenuCore.menuIndex == 0) {
                            setSelection(42, 14);
                        } else {
                            int slot = MenuCore.menuIndex - 1;
                            int cell = MenuCore.menuCells[MenuCore.menuIndex];
                            // Only column 6 of a 19-cell production row acts on confirm. Other
                            // columns fall through with no effect.
                            switch (cell % 19) {
                                case 6:
                                    // A remaining time of zero or less means the slot has
                                    // finished, so it is collected and the menu closes. A running
                                    // slot can instead be paid for at the price of its remaining
                                    // ticks.
                                    if (Unit.activeActor.productions[slot].timer - (int)(MenuCore.accumulatedTimeMs - Unit.activeActor.productions[slot].startTime2) <= 0) {
                                        MenuCore.activateSlot(slot, true);
                                        Unit.tickCounter = slot;
                                        MenuCore.slotState = 1;
                                        MenuCore.menuIndex = 0;
                                        Unit.handlePointer(Unit.activeActor.posX, Unit.activeActor.posY);
                                        Unit.activeActor.beginMove();
                                        activateFlaggedUI();
                                        MenuCore.menuActive = false;
                                    } else {
                                        // funds are packed into two shorts
                                        int funds = MenuCore.playerState.stats[3] << 16 | MenuCore.playerState.stats[4] & 0xffff;
                                        int price = Unit.activeActor.productions[slot].getRemainingTicks();
                                        // funds joins stats[3] as the high half with stats[4] as
                                        // the low half; the mask keeps a negative low short from
                                        // sign-extending over the high half. For example, 1 and
                                        // -32768 give 65536 + 32768 = 98304. A slot is paid for
                                        // only when funds cover the price; otherwise checkFunds
                                        // gets the price and nothing is activated.
                                        if (funds - price < 0) {
                                            MenuCore.checkFunds(false, price);
                                        } else {
                                            MenuCore.activateSlot(slot, false);
                                            setCellFlag(53, MenuCore.menuCells[MenuCore.menuIndex], false);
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
                    if (MenuCore.menuCells != null && MenuCore.menuIndex > 0 && !isVisible2(53, MenuCore.menuCells[MenuCore.menuIndex])) {
                        setCellFlag(53, MenuCore.menuCells[MenuCore.menuIndex], true);
                    }

                    if ((MenuCore.menuCells == null || MenuCore.menuIndex == 0) && !isVisible2(42, 14)) {
                        setCellFlag(42, 14, true);
                    }
                }
            }

            MenuCore.setEscapedLabel(42, 13, "");
            int remaining = 0;
            int percent = 0;
            if (MenuCore.selectedEntity != null && MenuCore.selectedEntity.itemType != -1 && Unit.activeActor == null) {
                // The entity is dismissed once finished, but remaining and percent are still
                // computed below, so percent can reach or pass 100 on this frame.
                if (MenuCore.selectedEntity.timer - (int)(MenuCore.accumulatedTimeMs - MenuCore.selectedEntity.startTime2) <= 0) {
                    dismissEntity();
                }

                remaining = MenuCore.selectedEntity.timer - (int)(MenuCore.accumulatedTimeMs - MenuCore.selectedEntity.startTime2);
                // The product is taken in long so that (duration - remaining) * 100 cannot
                // overflow int. For example, duration 60000 and remaining 15000 give 75. duration
                // must be non-zero here, or the division throws ArithmeticException.
                percent = (int)((MenuCore.selectedEntity.duration - remaining) * 100L / MenuCore.selectedEntity.duration);
                MenuCore.setEscapedLabel(42, 13, "");
            } else if (Unit.activeActor != null) {
                if (Unit.activeActor == null) {
                    return;
                }

                if (Unit.activeActor.visible == 10) {
                    MenuCore.setEscapedLabel(42, 13, "");
                } else {
                    int nameCode;
                    if (Unit.activeActor.visible == 2) {
                        nameCode = MenuCore.getTable(2)[Unit.activeActor.orientation][44];
                    } else if (Unit.activeActor.visible == 8) {
                        nameCode = MenuCore.getTable(4)[Unit.activeActor.orientation][19];
                    } else {
                        nameCode = MenuCore.getTable(3)[Unit.activeActor.orientation][25];
                    }

                    if (Unit.activeActor != null && Unit.activeActor.level > 0) {
                        if (Unit.activeActor.visible != 2 && Unit.activeActor.visible != 1) {
                            MenuCore.setEscapedLabel(42, 8, MenuCore.lookupText(nameCode, 1));
                        } else {
                            MenuCore.setEscapedLabel(42, 8, new StringBuffer().append("").append(MenuCore.lookupText(nameCode, 1)).append(" ").append(MenuCore.lookupText(35, 0)).append(Unit.activeActor.level).toString());
                        }
                    }
                }

                if (!MenuCore.isConnected()) {
                    int timer = Unit.activeActor.timer;
                } else if (Unit.activeActor != null && Unit.activeActor.timer - (int)(MenuCore.accumulatedTimeMs - Unit.activeActor.startTime2) <= 0) {
                    MenuCore.setEscapedLabel(42, 11, MenuCore.textFromCode(182));
                    MenuCore.setEscapedLabel(42, 16, MenuCore.textFromCode(181));
                    MenuCore.setVisible(42, 15, false);
                    setClampedField(42, 7, 100);
                    if (MenuCore.canSave && MenuCore.mode == 5) {
                        Unit.activeActor.setState(13);
                        Unit.activeActor.busy = true;
                    }

                    updateTimers();
                    return;
                }

                if (Unit.activeActor == null) {
                    return;
                }

                remaining = Unit.activeActor.timer - (int)(MenuCore.accumulatedTimeMs - Unit.activeActor.startTime2);
                long elapsed = Unit.activeActor.duration - remaining;
                percent = (int)(elapsed * 100L / Unit.activeActor.duration);
            }

            // Milliseconds are truncated to whole seconds, so 1999 shows as 1.
            String timeText = MenuCore.formatTime(remaining / 1000);
            String costText = "";
            // Cost text is taken from the first match: an actor of kind 2, then a selected item,
            // then any other actor.
            if (Unit.activeActor != null && Unit.activeActor.visible == 2) {
                costText = String.valueOf(Unit.activeActor.getRemainingTicks());
            } else if (MenuCore.selectedEntity != null && MenuCore.selectedEntity.itemType != -1) {
                costText = String.valueOf(MenuCore.selectedEntity.getRemainingTicks());
            } else if (Unit.activeActor != null) {
                costText = String.valueOf(Unit.activeActor.getRemainingTicks());
            }

            MenuCore.setEscapedLabel(42, 16, costText);
            MenuCore.setEscapedLabel(42, 11, timeText);
            // When connected, a finished countdown is reset and action (42, 1) is queued. Offline,
            // only a zero time is shown.
            if (percent >= 100) {
                if (MenuCore.isConnected()) {
                    if (MenuCore.selectedEntity != null && MenuCore.selectedEntity.itemType != -1) {
                        MenuCore.selectedEntity.resetCountdown();
                    } else if (Unit.activeActor != null) {
                        Unit.activeActor.resetCountdown();
                    }

                    // The selection is cleared only when no item is selected, so an item view
                    // survives the reset.
                    if (MenuCore.selectedEntity == null || MenuCore.selectedEntity.itemType == -1) {
                        Unit.clearSelection();
                    }

                    MenuCore.queueAction(42, 1);
                } else {
                    MenuCore.setEscapedLabel(42, 11, "00:00:00");
                }

                MenuCore.setActive(39, true, true);
                MenuCore.refreshScreen();
            }

            setClampedField(42, 7, percent);
            updateTimers();
        }

        if (event == 5) {
            if (param == 14) {
                // Refreshing happens before onAction. When the actor is under construction,
                // lastKind is set to 1 first, so that refresh sees kind 1. The queue may be
                // refreshed twice.
                if (Unit.activeActor != null && Unit.activeActor.timer - (int)(MenuCore.accumulatedTimeMs - Unit.activeActor.startTime2) <= 0) {
                    if (Unit2.buildings[19] != null) {
                        Unit2.refreshQueue();
                    }

                    if (Unit.activeActor.isUnderConstruction()) {
                        Unit2.lastKind = 1;
                        Unit2.refreshQueue();
                    }

                    Unit.activeActor.onAction((byte)4);
                    Unit.activeActor.setMoveTime();
                    MenuCore.setVisible(42, 15, true);
                    MenuCore.menuActive = false;
                    return;
                }

                MenuCore.activateSelected();
                if (Unit.activeActor != null) {
                    byte kind = Unit.activeActor.visible;
                }

				MenuCore.selectChannel(0);
                return;
            }

            // Cancel dismisses the entity. It also clears the selection unless an item is selected
            // with no actor active.
            if (param == 12) {
                Display2.clearKeys();
				MenuCore.selectChannel(35);
                MenuCore.resumeFlag = false;
                dismissEntity();
                if (MenuCore.selectedEntity == null || MenuCore.selectedEntity.itemType == -1 || Unit.activeActor != null) {
                    Unit.clearSelection();
                    return;
                }
            } else if (param == 3) {
                dismissEntity();
                MenuCore.resumeFlag = true;
                MenuCore.setActiveSimple(0, true);
                MenuCore.setActiveSimple(17, false);
                MenuCore.returnScreen = 42;
            }
        }

    }

    /**
     * Builds layer 46 as four tiers of 12 cells each, copying the first tier's cells and laying
     * the copies out with the offsets of gridView.
     */
    private static void buildSubMenu() {
        MenuCore.setPendingTarget(45);
        short cellWidth = MenuCore.layerData[45][5][5];
        short cellHeight = MenuCore.layerData[45][5][6];
        // Clearing and selecting index 0 makes a rebuilt grid start on the first tier.
        MenuCore.gridView.refresh();
        MenuCore.gridView.clear();
        MenuCore.gridView.setSelectedIndex(0);
        MenuCore.gridView.setOriginX(MenuCore.layerData[45][4][5]);
        MenuCore.gridView.setOriginY(MenuCore.layerData[45][4][6]);
        MenuCore.gridView.setItemCount(4);
        MenuCore.gridView.setCellWidth(cellWidth);
        MenuCore.gridView.setCellHeight(cellHeight);
        MenuCore.gridView.setStepX(cellWidth);
        // The vertical step adds the gap from row 4 column 7 to the cell height.
        MenuCore.gridView.setStepY(MenuCore.layerData[45][4][7] + cellHeight);
        MenuCore.resetLayer(46);
        // 36 extra cells hold the three copied tiers of 12 cells.
        resizeSlots(46, MenuCore.layerData[46].length + 36);
        MenuCore.setAltFrame(46, 11, false);
        MenuCore.setVisible(46, 3, false);

        for (int tier = 0; tier < 4; ++tier) {
            if (tier != 0) {
                for (int cell = 0; cell < 12; ++cell) {
                    // Tier 2, cell 5, for example, is copied to index 29 and shifted by that
                    // tier's grid offset.
                    copyRow(46, cell, tier * 12 + cell);
                    short cellX = MenuCore.layerData[46][cell][2];
                    short cellY = MenuCore.layerData[46][cell][3];
                    MenuCore.setShortAt(46, tier * 12 + cell, 2, cellX + MenuCore.gridView.getItemOffsetX(tier));
                    MenuCore.setShortAt(46, tier * 12 + cell, 3, cellY + MenuCore.gridView.getItemOffsetY(tier));
                }
            }

            // Anchors fall on cell 1 of each tier: 1, 13, 25 and 37.
            MenuCore.gridAnchors[tier] = tier * 12 + 1;
        }

        // find the first unlock marker (-5) among the active rows
        int row = 0;
        short unlockLevel;
        search:
        while (true) {
            if (row >= MenuCore.activeIndices.length) {
                // With no marker found, unlockLevel is -1 and lastAction is left unchanged.
                unlockLevel = -1;
                break;
            }

            if (MenuCore.activeIndices[row] != 0) {
                // The first and last cells of each rect list are skipped, and rows whose active
                // index is 0 are never scanned.
                for (int cell = 1; cell < MenuCore.cellRects[MenuCore.activeIndices[row]].length - 1; ++cell) {
                    if (MenuCore.cellRects[MenuCore.activeIndices[row]][cell] != null && MenuCore.cellRects[MenuCore.activeIndices[row]][cell].length > 0 && MenuCore.cellRects[MenuCore.activeIndices[row]][cell][0][0] == -5) {
                        unlockLevel = MenuCore.cellRects[MenuCore.activeIndices[row]][cell][0][3];
                        break search;
                    }
                }
            }

            ++row;
        }

        short foundLevel = unlockLevel;
        if (unlockLevel != -1) {
            // The level is narrowed to byte when stored.
            MenuCore.lastAction = (byte)foundLevel;
        }

        for (int tier = 0; tier < 4; ++tier) {
            MenuCore.setEscapedLabel(46, tier * 12 + 7, MenuCore.textFromCode(26));
            int nameCode = MenuCore.getTable(6)[tier][0];
            // A non-zero tierOffset shifts the name lookup by 4 plus the offset. For example,
            // offset 4 reads nameCode + 8, while the values come from row tier + offset.
            if (MenuCore.tierOffset > 0) {
                nameCode += 4;
            }

            MenuCore.setEscapedLabel(46, tier * 12 + 4, MenuCore.lookupText(nameCode + MenuCore.tierOffset, 1));
            int firstValue = MenuCore.getTable(6)[tier + MenuCore.tierOffset][1];
            int secondValue = MenuCore.getTable(6)[tier + MenuCore.tierOffset][2];
            MenuCore.setEscapedLabel(46, tier * 12 + 8, new StringBuffer().append("").append(firstValue).toString());
            MenuCore.setEscapedLabel(46, tier * 12 + 9, new StringBuffer().append("").append(secondValue).toString());
            // Only the last tier adds iconOffset to its icon frame.
            if (tier == 3) {
                MenuCore.setShortAt(46, tier * 12 + 2, 6, tier + MenuCore.iconOffset);
            } else {
                MenuCore.setShortAt(46, tier * 12 + 2, 6, tier);
            }

            // A tier is locked when its 1-based number plus tierOffset exceeds lastAction. For
            // example, lastAction 2 with offset 0 locks the third and fourth tiers, hiding their
            // values and showing cell 3.
            if (tier + 1 + MenuCore.tierOffset > MenuCore.lastAction) {
                setLocked(46, tier * 12 + 1, false);
                MenuCore.setAltFrame(46, tier * 12 + 7, false);
                MenuCore.setAltFrame(46, tier * 12 + 8, false);
                MenuCore.setAltFrame(46, tier * 12 + 9, false);
                MenuCore.setVisible(46, tier * 12 + 5, false);
                MenuCore.setVisible(46, tier * 12 + 6, false);
                MenuCore.setVisible(46, tier * 12 + 3, true);
            }
        }

        MenuCore.gridView.setWrapAround(true);
        MenuCore.gridView.setHorizontal(false);
        // Bounds are copied from layer 45 row 4, columns 2, 3, 5 and 6.
        MenuCore.gridBounds[0] = MenuCore.layerData[45][4][2];
        MenuCore.gridBounds[1] = MenuCore.layerData[45][4][3];
        MenuCore.gridBounds[2] = MenuCore.layerData[45][4][5];
        MenuCore.gridBounds[3] = MenuCore.layerData[45][4][6];
        // Refreshing again applies the setters above to the grid.
        MenuCore.gridView.refresh();
    }

}
