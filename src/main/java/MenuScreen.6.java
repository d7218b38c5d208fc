import javax.microedition.lcdui.Graphics;

/**
 * Static handlers for the menu layers 34 and 35, the action list on layer 53 and the paged layer
 * 40.
 */
public final class MenuScreen extends GameState {

    /**
     * Fills the action list (layer 53) with one row of 19 cells per actor of the active unit.
     */
    private static void buildActionList2() {
        // Bail if no selected actor / unit array is empty / first unit is null / unit is not idle
        if (Unit.activeActor == null || Unit.activeActor.actors == null) return;
        if (Unit.activeActor.actors.length > 1 && Unit.activeActor.actors[0] == null) return;
        if (Unit.activeActor.actors[0].animState != 0) return;

        // --- Configure the list box from the map's layout tables ---
        GameState.listBuilder.reset();
        GameState.listBuilder.begin();
        GameState.listBuilder.setMode(0);
        GameState.listBuilder.setLeft(GameState.layerData[42][18][5]);
        GameState.listBuilder.setTop(GameState.layerData[42][18][6]);
        int actorCount = Unit.activeActor.actors.length;
        GameState.listBuilder.setCount(actorCount);
        short btnW = GameState.layerData[42][17][5];
        short btnH = GameState.layerData[42][17][6];
        // Each row spans the button size plus one pixel in both directions.
        GameState.listBuilder.setWidth(btnW + 1);
        GameState.listBuilder.setHeight(btnH + 1);
        GameState.listBuilder.setOriginX(btnW);
        // The first row is anchored at the button's width and height, plus the layout's field 7 on
        // the vertical axis.
        GameState.listBuilder.setOriginY(GameState.layerData[42][18][7] + btnH);

        // --- Build display buffer: 19 cells per row, N rows ---
        int rowCount = actorCount;
        // Holds one entry per actor plus a leading entry. Entry 0 is fixed at 14, and entry k+1 is
        // cell 6 of row k, so row 2 maps to 44.
        GameState.rowIndices = new int[actorCount + 1];
        GameState.rowIndices[0] = 14;

        GameState.resetLayer(53);
        // The layer grows by 19 cells for each actor after the first. With 3 actors, 38 cells are
        // added; with 1 actor, the size stays unchanged.
        resizeSlots(53, GameState.layerData[53].length + 19 * (rowCount - 1));

        // Row 0 is built first, and rows after it copy row 0's 19 cells in its finished state.
        // Each row must therefore set every cell it toggles, one way or the other, or it inherits
        // row 0's settings.
        for (int unitIdx = 0; unitIdx < rowCount; unitIdx++) {
            if (unitIdx != 0) {
                for (int fieldIdx = 0; fieldIdx < 19; fieldIdx++) {
                    copyRow(53, fieldIdx, unitIdx * 19 + fieldIdx);
                    short curX = GameState.layerData[53][fieldIdx][2];
                    short curY = GameState.layerData[53][fieldIdx][3];
                    // A copied cell k*19+f gets row 0's position plus the list builder's offset
                    // for row k. For example, cell 2 of row 1 lands at index 21.
                    GameState.setShortAt(53, unitIdx * 19 + fieldIdx, 2, curX + GameState.listBuilder.widthOf(unitIdx));
                    GameState.setShortAt(53, unitIdx * 19 + fieldIdx, 3, curY + GameState.listBuilder.heightOf(unitIdx));
                }
            }

            int base = unitIdx * 19;
            // Cells 15 to 17 start hidden. Only applyEffects, over that same range, can show them,
            // so rows for action 102 keep them hidden.
            GameState.setVisible(53, base + 15, false);
            GameState.setVisible(53, base + 16, false);
            GameState.setVisible(53, base + 17, false);
            if (Unit.activeActor != null) {
                Unit actor = Unit.activeActor.actors[unitIdx];
                new StringBuffer().append("ACTION KE ").append(actor.colOffset).toString();
                GameState.setEscapedLabel(53, base + 8, String.valueOf(actor.getRemainingTicks()));

                // Action 102 shows a plain text label without the stat cells
                if (actor.colOffset == 102) {
                    GameState.setShortAt(53, base + 1, 3, GameState.layerData[53][base + 1][3]);
                    GameState.setShortAt(53, base + 1, 8, 0);
                    GameState.setEscapedLabel(53, base + 1, GameState.textFromCode(137));
                    GameState.setVisible(53, base + 12, false);
                    GameState.setVisible(53, base + 10, false);
                    GameState.setAltFrame(53, base + 13, false);
                    GameState.setAltFrame(53, base + 11, false);
                    GameState.setAltFrame(53, base + 9, false);
                } else {
                    GameState.setVisible(53, base + 12, true);
                    GameState.setVisible(53, base + 10, true);
                    GameState.setAltFrame(53, base + 13, true);
                    GameState.setAltFrame(53, base + 11, true);
                    GameState.setAltFrame(53, base + 9, true);
                    String actionName = GameState.lookupText(GameState.getTable(19)[actor.colOffset][17], 2);

                    GameState.setShortAt(53, base + 1, 3, GameState.layerData[53][base + 1][3]);
                    GameState.sprites[0][0].prepare();
                    short[] cellData = GameState.layerData[53][1];
                    short cellW = cellData[5];
                    Sprite spr = GameState.sprites[0][0];
                    short lineLimit = cellData[17];
                    // The sprite is shared. Its line limit is replaced only while wrapping, and
                    // only when cell 1 gives a positive limit, then restored so other text drawn
                    // with it is unaffected.
                    int savedLimit = spr.getLineLimit();
                    if (lineLimit > 0) {
                        spr.setLineLimit(lineLimit);
                    }
                    short labelW = spr.wrapText(actionName, cellW)[0];
                    spr.setLineLimit(savedLimit);
                    GameState.setEscapedLabel(53, base + 1, actionName);

                    // This writes to cell 1 of the first row for every actor. The value is 2 when
                    // the wrapped width is zero or less, otherwise 3.
                    GameState.setShortAt(53, 1, 12, labelW <= 0 ? 2 : 3);
                    GameState.setShortAt(53, 1, 10, 1);
                    GameState.setEscapedLabel(53, base + 13, new StringBuffer().append(GameState.textFromCode(26)).append(":").toString());
                    int baseDamage = GameState.getTable(19)[actor.colOffset][10];
                    int baseProb = GameState.getTable(19)[actor.colOffset][18];
                    int difficultyBonus = GameState.getTable(20)[GameState.difficulty][9];
                    int difficultyBonus2 = GameState.getTable(20)[GameState.difficulty][10];
                    // Integer math truncates toward zero. Base 40 with bonus 25 gives a delta of
                    // 10 and a total of 50. Base 15 with bonus -10 gives a delta of -1.
                    int dmgDelta = baseDamage * difficultyBonus / 100;
                    int probDelta = baseProb * difficultyBonus2 / 100;
                    int finalDamage = baseDamage + dmgDelta;

                    // The shown probability follows the same rule as damage, using the table's
                    // second difficulty column.
                    GameState.setEscapedLabel(53, base + 11, new StringBuffer().append("").append(baseProb + probDelta).toString());
                    GameState.setEscapedLabel(53, base + 9, new StringBuffer().append("").append(finalDamage).toString());
                    applyEffects(actor, 53, base + 15, base + 17);
                }
                GameState.setShortAt(53, base + 14, 6, actor.team);
            }
            GameState.rowIndices[unitIdx + 1] = unitIdx * 19 + 6;
        }
        GameState.listBuilder.setActive(true);
        GameState.listBuilder.setWrap(false);
        GameState.menuBounds[0] = GameState.layerData[42][18][2];
        GameState.menuBounds[1] = GameState.layerData[42][18][3];
        GameState.menuBounds[2] = GameState.layerData[42][18][5];
        GameState.menuBounds[3] = GameState.layerData[42][18][6];
        // The builder is reset both before and after the list is configured.
        GameState.listBuilder.reset();
    }

    /**
     * Runs the action stored for the given slot in {@code slotStates}.
     */
    private static void runMenuAction(int slotIndex) {
        switch (GameState.slotStates[slotIndex]) {
            case 0: {
                for (int i = 0; i <= 0; i++) {
                    if (GameState.isReady() && Animation.getState() == 8) {
                        Animation.stop();
                    }
                }
                onRoundStart();
                GameState.inputLocked = true;
                GameState.selectChannel(28);
                return;
            }
            case 1:
                GameState.selectChannel(28);
                GameState.menuOpen = false;
                GameState.firstShow = true;
                resetGameState();
                return;
            case 2:
                GameState.selectChannel(35);
                setupMenuText();
                return;
            case 3: {
                GameState.selectChannel(35);
                GameState.menuOpen = false;
                GameState.setEnabled(34, 7, true);
                GameState.setLabelFromKey(34, 3, 13);
                GameState.menuState = 2;
                GameState.entryKinds = null;
                GameState.entryLabels = null;
                GameState.entryCosts = null;
                GameState.addEntry((byte) 0, GameState.textFromCode(5));
                // This entry is added only when URLs are supported, so the list holds 5 or 6
                // entries. That count decides whether the scroll logic applies (more than 5).
                if (GameState.supportsUrl) {
                    GameState.addEntry((byte) 1, GameState.textFromCode(6));
                }
                GameState.addEntry((byte) 2, GameState.textFromCode(7));
                GameState.addEntry((byte) 3, GameState.textFromCode(8));
                GameState.addEntry((byte) 10, GameState.textFromCode(45));
                GameState.addEntry((byte) 4, GameState.textFromCode(47));
                GameState.rebuildLayout();
                // Slots 0 to 2 receive 7, -1 and 6. runMenuAction handles only 0 to 4, so these
                // values do nothing there.
                setMenuState(0, (byte) 7);
                setMenuState(1, (byte) -1);
                setMenuState(2, (byte) 6);
                setTextSlot("");
                boolean cheatTriggered = GameState.hardMode;
                GameState.setEnabled(34, 4, false);
                return;
            }
            case 4: {
                GameState.selectChannel(35);
                GameState.saveHeader();
                GameState.addMenuItem(6, GameState.textFromCode(15), 52);
                break;
            }
        }
    }

    /**
     * Item i drives button i+4 on layer 34. State -1 disables the button. State 0 enables it only
     * when menuState is non-zero; otherwise the enabled flag is left as it is.
     */
    private static void setMenuState(int itemIdx, byte state) {
        GameState.slotStates[itemIdx] = state;
        if (state == -1) {
            GameState.setEnabled(34, itemIdx + 4, false);
        } else if (state != 0 || GameState.menuState != 0) {
            GameState.setEnabled(34, itemIdx + 4, true);
        }
    }

    /**
     * Handles the menu screen events: 0 enter, 1 leave, 2 input, 4 paint, 5 slot action.
     */
    public static void updateScreen(int event, int arg1) {
        if (event == 0) {
            GameState.setPendingTarget(34);
            GameState.clearChannels(34);
            GameState.clearChannels(35);
            // Animation is stopped on entry only when ready and channel 35 is not already current.
            if (GameState.isReady() && GameState.currentChannel != 35) Animation.stop();
            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            Unit.clearPlaneEntities();
            GameState.resetLayer(34);
            GameState.resetLayer(35);
            GameState.screenOpenCount++;
            GameState.menuOpen = false;
            resetGameState();
            incrementTimer();
            GameState.selectChannel(35);
            boolean flicker = GameState.busy;
            GameState.currentKey = 34;
        }

        if (event == 1) {
            GameState.clearPendingTarget();
            decrementTimer();
            GameState.busy = false;
            decrementAU();
            GameState.entryKinds = null;
            GameState.entryLabels = null;
            GameState.entryFlags = null;
            GameState.entryExtra = null;
            GameState.entryStyles = null;
            GameState.entryCosts = null;
            // Three slots match the three items that setMenuState indexes.
            GameState.slotStates = new byte[3];
            GameState.slotTexts = new String[3];
            GameState.unloadBlock(2);
            runPhase(34);
            runPhase(35);
            if (Unit.lastMode == 1) setSelection(3, 16);
            GameState.resetSession();
            setNextState(5);
        }

        if (event == 2) {
            GameState.fetchEvent(34);
            int cmd;
            // A key is dropped while the action timer is running (0 or more), or while nothing is
            // pending and the fade-out flag is set, so input cannot stack on a deferred action.
            if ((cmd = Display2.pollKey()) != -1 && (GameState.actionTimer >= 0 || GameState.pendingAction == 0 && GameState.fadeOut)) cmd = -1;
            switch (cmd) {
                case 1: // up
                case 8:
                    // Each menu entry owns two cells on layer 35, and its highlight is the even
                    // one. Row 3 uses cell 6. The old highlight is cleared here, and the new one
                    // is set after the switch.
                    setCellFlag(35, 0 + (GameState.layoutRow << 1), false);
                    --GameState.layoutRow;
                    GameState.selectChannel(35);
                    // Five rows are visible at once. Wrapping from the top jumps to the last entry
                    // and scrolls by length minus 5 rows: 7 entries wrap to row 6 and scroll 2
                    // rows. With 5 or fewer entries, the step count is zero or negative.
                    if (GameState.layoutRow < 0) {
                        GameState.layoutRow = GameState.entryKinds.length - 1;
                        int scrollSteps = GameState.entryKinds.length - 5;
                        GameState.menuLayout.scrollBy(0, -GameState.menuLayout.getRowHeight(GameState.layoutRow) * scrollSteps);
                    } else if (GameState.layoutRow < GameState.entryKinds.length && GameState.layoutRow < GameState.entryKinds.length - 5 && GameState.entryKinds.length > 5) {
                        GameState.menuLayout.scrollBy(0, GameState.menuLayout.getRowHeight(GameState.layoutRow));
                    }
                    break;
                case 2: // down
                case 14: {
                    int maxRow = GameState.entryKinds.length - 1;
                    setCellFlag(35, 0 + (GameState.layoutRow << 1), false);
                    ++GameState.layoutRow;
                    // When ready, the sound is deferred as pending action 12 on a 50-tick timer
                    // instead of switching channel at once.
                    if (GameState.isReady()) {
                        GameState.currentChannel = 35;
                        GameState.pendingAction = 12;
                        GameState.actionTimer = 50;
                    } else {
                        GameState.selectChannel(35);
                    }
                    if (GameState.layoutRow <= maxRow) {
                        // Moving down scrolls one row once the cursor passes the fifth visible row
                        // (index 4).
                        if (GameState.layoutRow > 4 && GameState.entryKinds.length > 5) {
                            GameState.menuLayout.scrollBy(0, -GameState.menuLayout.getRowHeight(GameState.layoutRow));
                        }
                    } else if (GameState.layoutRow > maxRow) {
                        GameState.layoutRow = 0;
                        int scrollSteps = GameState.entryKinds.length - 5;
                        GameState.menuLayout.scrollBy(0, GameState.menuLayout.getRowHeight(GameState.layoutRow) * scrollSteps);
                    }
                    break;
                }
                case 5: // select
                case 11:
                    // Guards the entryKinds lookup, since the row can sit past the end of the
                    // list.
                    if (GameState.layoutRow < GameState.entryKinds.length) {
                        int sel = GameState.layoutRow;
                        switch (GameState.entryKinds[sel]) {
                            case 0:
                                setSelection(34, 4);
                                Display2.flushInput();
                                if (GameState.clearPendingImage) GameState.clearPendingImage = false;
                                break;
                            case 1:
                                GameState.selectChannel(35);
                                GameState.pendingAction = 3;
                                GameState.actionTimer = 300;
                                break;
                            case 2:
                                GameState.selectChannel(35);
                                GameState.menuOpen = true;
                                setupMenuText();
                                GameState.firstShow = true;
                                break;
                            case 3:
                                GameState.clearPendingTarget();
                                GameState.selectChannel(35);
                                GameState.pendingAction = 5;
                                GameState.actionTimer = 300;
                                break;
                            case 4:
                                GameState.selectChannel(35);
                                GameState.applyActive(21, true, false);
                                break;
                            case 5:
                                GameState.selectChannel(35);
                                GameState.applyActive(19, true, false);
                                break;
                            case 6: { // toggle option, label from text 43
                                GameState.bossActive = !GameState.bossActive;
                                if (GameState.bossActive) {
                                    Animation.resume();
                                    GameState.selectChannel(8);
                                } else {
                                    Animation.resume();
                                }
                                // The template's '%' placeholder takes text 79 when the option is
                                // on and text 80 when it is off.
                                String template = GameState.textFromCode(43);
                                String state = GameState.bossActive ? GameState.textFromCode(79) : GameState.textFromCode(80);
                                GameState.messageArgs[0] = state;
                                String result = GameState.fillPlaceholders(template, GameState.messageArgs, '%');
                                GameState.setEntryLabel(GameState.layoutRow, result);
                                break;
                            }
                            case 7: { // toggle option, label from text 44
                                // An interrupted sleep jumps past the rest of this block. If the
                                // first sleep is interrupted, the flag is not toggled, but the
                                // label below still matches the current flag.
                                try {
                                    if (!GameState.active) {
                                        // Animation is stopped, with a 70 ms pause, before the
                                        // flag is switched on. After switching on, a 500 ms pause
                                        // follows.
                                        Animation.stop();
                                        Thread.sleep(70L);
                                    }
                                    GameState.active = !GameState.active;
                                    if (GameState.active) {
                                        Animation.resume();
                                        if (GameState.isReady()) {
                                            GameState.currentChannel = 29;
                                            GameState.pendingAction = 12;
                                            GameState.actionTimer = 50;
                                        } else {
                                            GameState.selectChannel(29);
                                        }
                                        try { Thread.sleep(500L); } catch (Exception ignored) {}
                                    }
                                } catch (Exception ignored) {}
                                String template = GameState.textFromCode(44);
                                String state = GameState.active ? GameState.textFromCode(79) : GameState.textFromCode(80);
                                GameState.messageArgs[0] = state;
                                String result = GameState.fillPlaceholders(template, GameState.messageArgs, '%');
                                GameState.setEntryLabel(GameState.layoutRow, result);
                                break;
                            }
                            case 9:
                                GameState.selectChannel(35);
                                GameState.addMenuItem(6, GameState.textFromCode(40), 13);
                                GameState.setEnabled(34, 7, false);
                                GameState.setEnabled(34, 4, false);
                                break;
                            case 10:
                                GameState.selectChannel(35);
                                GameState.applyActive(20, true, false);
                                break;
                            case 100:
                                GameState.applyActive(22, false, false);
                                GameState.applyActive(24, true, false);
                                break;
                        }
                    }
                    break;
                case 6:
                    // Acts only when the cheat flag is set and layer 22 is active. Animation is
                    // rebuilt from the shared buffers and moved to the camera position before
                    // collecting garbage.
                    if (GameState.cheatActive && GameState.isActive(22)) {
                        GameState.pendingInit = true;
                        Display2.flushInput();
                        GameState.applyActive(22, false, false);
                        GameState.applyActive(47, true, false);
                        GameState.applyActive(37, true, false);
                        GameState.applyActive(39, true, false);
                        incrementTimer();
                        GameState.cursorActive = false;
                        Animation.reset();
                        Animation.init(GameState.cellBuffer, GameState.dataBuffer1, GameState.dataBuffer3, GameState.sprites[2][0]);
                        Animation.setPosition(GameState.camX, GameState.camY);
                        System.gc();
                    }
                    break;
                case 18:
                    if (!GameState.menuOpen) {
                        setSelection(34, 7);
                        setCellFlag(34, 6, false);
                        Display2.flushInput();
                    }
                    break;
                case 19:
                    if (GameState.menuState != 0) {
                        setSelection(34, 4);
                        setCellFlag(34, 6, false);
                        Display2.flushInput();
                    }
                    break;
            }
            // Highlights the current row's even cell only if it is not already visible.
            if (GameState.layoutRow < GameState.entryKinds.length && !isVisible2(35, 0 + (GameState.layoutRow << 1))) {
                setCellFlag(35, 0 + (GameState.layoutRow << 1), true);
            }
            Display3 scrollBar = GameState.menuLayout;
            // The event counter restarts whenever the scroll bar reports a scroll change.
            if (Display3.scrollChanged) GameState.eventCount = 0;
            updateRepeatKeys();
            GameState.currentKey = 34;
            GameState.cursorActive = false;
        }

        if (event == 4) {
            // Scroll bar is drawn only when there are more than 5 entries
            int visibleCount = GameState.entryKinds.length;
            short rows = visibleCount > 5 ? (short) 1 : 0;
            if (GameState.stageCompleted) {
                // Layer 35 is drawn clipped to the layout rectangle, at the current scroll offset.
                // The clip is restored before the bar is drawn.
                drawWithClip(GameState.layoutRect[0], GameState.layoutRect[1], GameState.layoutRect[2], GameState.layoutRect[3]);
                GameState.drawLayer(35, GameState.menuLayout.getScrollX(), GameState.menuLayout.getScrollY());
                restoreClip();
                if (rows != 0) {
                    Display3 scrollBar = GameState.menuLayout;
                    Graphics g = Display2.graphics;
                    // The bar sits on the rectangle's rightmost column and spans its full height.
                    int barX = GameState.layoutRect[0] + GameState.layoutRect[2] - 1;
                    int barY = GameState.layoutRect[1];
                    int barH = GameState.layoutRect[3];
                    scrollBar.drawSelf(g, barX, barY, barH);
                }
            }
            // The frame covers the whole 128x160 area.
            Display2.drawFrame(Display2.graphics, 0, 0, 128, 160);
        }
        if (event == 5) {
            // Button 7 runs slot 2, button 6 runs slot 1, and buttons 4 and 5 both run slot 0.
            switch (arg1) {
                case 7:
                    runMenuAction(2);
                    break;
                case 6:
                    runMenuAction(1);
                    break;
                case 4:
                case 5:
                    runMenuAction(0);
                    break;
            }
        }
    }

    /**
     * Sets up layer 40 for the given step and updates its page buttons and page label.
     */
    private static void setupScreen(int event) {
        switch (event) {
            case 0:
                GameState.pageCount = 0;
                GameState.pageIndex = 0;
                GameState.menuMode = 0;
                GameState.setAltFrame(40, 5, false);
                setButtonsEnabled(true);
                GameState.setLabelFromKey(40, 3, 45);
                break;
            case 1: {
                int mapLocKey = -1;
                // Stays 1 when saving is off or there is no caption. This selects the single-page
                // settings below.
                int availFiles = 1;
                if (GameState.canSave) {
                    GameState.menuMode = 1;
                    if (GameState.menuTable != null) {
                        mapLocKey = GameState.menuTable[GameState.menuIndex][0];
                    }
                    short[][][] sdata = GameState.layerData;
                    Sprite spr = GameState.sprites[0][0];
                    if (mapLocKey != -1) {
                        String captionText = GameState.textFromCode(mapLocKey);
                        int result = packPageInfo(captionText, GameState.itemBase, GameState.itemLimit, spr);
                        // The packed result carries the file count in its high 16 bits, so
                        // 0x00030005 gives 3.
                        availFiles = result >> 16 & 0xffff;
                    }
                    GameState.setShortAt(40, 5, 9, 1);
                    GameState.setShortAt(40, 5, 2, GameState.itemCount);
                    GameState.setShortAt(40, 5, 5, GameState.itemBase);
                }
                // A single page uses field 12 = 2 and field 10 = 1. Otherwise the values are 4 and
                // 0.
                GameState.setShortAt(40, 5, 12, availFiles == 1 ? 2 : 4);
                GameState.setShortAt(40, 5, 10, availFiles == 1 ? 1 : 0);
                GameState.setShortAt(40, 5, 22, 0);
                GameState.setAltFrame(40, 5, true);
                setButtonsEnabled(false);
                // Without a caption, the label is blanked and layer 19 is shown with fixed
                // modifier texts.
                if (mapLocKey == -1) {
                    GameState.setEscapedLabel(40, 5, "");
                    GameState.applyActive(19, true, true);
                    GameState.setEscapedLabel(58, 7, "+5%");
                    GameState.setEscapedLabel(58, 9, "+5%");
                    GameState.setEscapedLabel(58, 15, "+25%");
                    GameState.setEscapedLabel(58, 17, "-10%");
                    GameState.setEscapedLabel(58, 23, "+20%");
                    GameState.setEscapedLabel(58, 25, "+40%");
                    GameState.setEscapedLabel(58, 31, "+10%");
                    GameState.setEscapedLabel(58, 33, "-50%");
                } else {
                    GameState.setLabelFromKey(40, 5, mapLocKey);
                    if (GameState.isActive(19)) {
                        GameState.applyActive(19, false, false);
                    }
                }
                break;
            }
        }
        if (GameState.menuMode != 1) {
            GameState.setEnabled(40, 6, false);
            GameState.setEnabled(40, 7, false);
            GameState.setAltFrame(40, 4, false);
        } else {
            // Button 6 is the previous-page button and button 7 is the next-page button. On the
            // first page, next is enabled only when there are pages. On the last page, only
            // previous is enabled.
            if (GameState.pageIndex == 0) {
                GameState.setEnabled(40, 6, false);
                GameState.setEnabled(40, 7, GameState.pageCount != 0);
            } else if (GameState.pageIndex == GameState.pageCount - 1) {
                GameState.setEnabled(40, 6, true);
                GameState.setEnabled(40, 7, false);
            } else {
                GameState.setEnabled(40, 6, true);
                GameState.setEnabled(40, 7, true);
            }
            GameState.setAltFrame(40, 4, GameState.pageCount != 0);
            // Two passes fill the label: '%' gets the 1-based page and '#' gets the page count.
            // Page index 0 of 3 gives "1" and "3".
            String pageTemplate = GameState.textFromCode(39);
            String curPage = new StringBuffer().append("").append(GameState.pageIndex + 1).toString();
            GameState.messageArgs[0] = curPage;
            String pageLabel = GameState.fillPlaceholders(pageTemplate, GameState.messageArgs, '%');
            GameState.messageArgs[0] = new StringBuffer().append("").append(GameState.pageCount).toString();
            GameState.setEscapedLabel(40, 4, GameState.fillPlaceholders(pageLabel, GameState.messageArgs, '#'));
        }
        // A negative menuMode moves one step toward 0 on each call.
        if (GameState.menuMode < 0) ++GameState.menuMode;
    }
}
