public final class MenuScreen extends GameState {
    private static void buildShopRows(int rowCount) {
        resetLayer(22);
        // Layer 22 holds 14 cells per row. Row 0 is the template, and each extra row adds 14
        // slots. The cell roles used below are: +1 name, +2 button, +3 to +5 icons, +7 time, +10
        // info text, +11 cost, +12 upkeep, +13 lock marker.
        resizeSlots(22, layerData[22].length + 14 * (rowCount - 1));
        if (isConnected()) {
            int count = 0;
            byte[] ordered = new byte[8];
            byte[] candidates = new byte[8];
            int base = selectedEntity.team << 3;
            for (int i = 0; i < ordered.length; i++) {
                candidates[i] = (byte) getTable(19)[base + i][0];
            }
            // order the team's units by the level they require
            boolean sorting = true;
            int orderedCount = 0;
            int level = 1;
            int checked = 0;
            // Each pass takes the first remaining candidate whose level (column 9) equals level,
            // then restarts the scan from index 0, so entries of one level keep their table order.
            // Level rises only when a scan reaches the last index. The loop ends only once all
            // eight are placed, so each entry needs a level of at least 1 and an id other than -1,
            // which marks a used candidate.
            while (sorting) {
                for (int i = 0; i < candidates.length; i++) {
                    if (candidates[i] == -1) {
                        if (i == candidates.length - 1) {
                            level++;
                        }
                    } else {
                        if (getTable(19)[candidates[i]][9] == level) {
                            ordered[orderedCount] = candidates[i];
                            candidates[i] = -1;
                            orderedCount++;
                            if (orderedCount == ordered.length) {
                                sorting = false;
                            }
                            if (i == candidates.length - 1) {
                                level++;
                            }
                            break;
                        }
                        if (i == candidates.length - 1) {
                            level++;
                        }
                    }
                }
            }
            // within one level, move entries of type 0/4 before those of type 1/3 whose target is missing
            int currentLevel = 1;
            // A run of equal levels is reordered only when the entry after it has a different
            // level, and then currentLevel advances by one. The last run reaches index 7 and ends
            // the loop, so it keeps its sorted order.
            while (checked < ordered.length) {
                if (getTable(19)[ordered[checked]][9] == currentLevel) {
                    checked++;
                    continue;
                }
                // This is one right-to-left bubble pass over the same-level run ending at checked
                // - 1. A type 0 or 4 entry moves ahead of each type 1 or 3 neighbour whose target
                // in Entity.grid[0][1] is null, and it can move several places in one pass.
                for (int j = checked - 1; j > 0 && getTable(19)[ordered[j]][9] == getTable(19)[ordered[j - 1]][9]; j--) {
                    int type = getTable(19)[ordered[j]][1];
                    int prevType = getTable(19)[ordered[j - 1]][1];
                    if ((type == 0 || type == 4) && (prevType == 1 || prevType == 3)) {
                        int prevTarget = getTable(19)[ordered[j - 1]][6];
                        if ((Unit) Entity.grid[0][1][prevTarget] == null) {
                            byte swap = ordered[j];
                            ordered[j] = ordered[j - 1];
                            ordered[j - 1] = swap;
                        }
                    }
                }
                currentLevel++;
            }
            // units already placed on the map come first
            for (int i = 0; i < activeCount2; i++) {
                int layer = activeIndices[i];
                for (int cell = 0; cell < cellFlags[layer].length; cell++) {
                    if (cell != 0 && cell != cellFlags[layer].length - 1 && cellFlags[layer].length != 0 && cellRects[layer][cell][0][0] == 118
                            && cellFlags[layer][cell][1] == 0) {
                        short unitId = cellRects[layer][cell][0][3];
                        for (int k = 0; k < ordered.length; k++) {
                            if (ordered[k] != -1 && ordered[k] == unitId) {
                                int requiredLevel = getTable(19)[ordered[k]][9];
                                int owner = getTable(19)[ordered[k]][2];
                                if (Entity.grid[0][0][owner].facing2 >= requiredLevel) {
                                    unitList[count++] = (byte) unitId;
                                    ordered[k] = -1;
                                }
                            }
                        }
                    }
                }
            }
            // The remaining units follow in sorted order, so unitList ends up with all eight ids,
            // placed units first.
            for (int i = 0; i < ordered.length; i++) {
                if (ordered[i] != -1) {
                    unitList[count++] = ordered[i];
                }
            }
        }
        // This is read before any row is styled, so later writes to cell 1 do not change it.
        short rowStyle = layerData[22][1][8];
        for (int row = 0; row < rowCount; row++) {
            if (isConnected() && row != 0) {
                for (int col = 0; col < 14; col++) {
                    copyRow(22, col, row * 14 + col);
                    short x = layerData[22][col][2];
                    short y = layerData[22][col][3];
                    // Each copied row starts from row 0's position and adds the menu's offset for
                    // this row.
                    setShortAt(22, row * 14 + col, 2, x + menu.getItemX(row));
                    setShortAt(22, row * 14 + col, 3, y + menu.getItemY(row));
                }
            }
        }
        for (int row = 0; row < rowCount; row++) {
            if (!isConnected()) {
                if (partyMode == 1) {
                    setEscapedLabel(22, row * 14 + 1, textFromCode(2301));
                    setEscapedLabel(22, row * 14 + 7, "5" + textFromCode(130));
                    setAltFrame(22, row * 14 + 10, false);
                    setAltFrame(22, row * 14 + 12, false);
                    setAltFrame(22, row * 14 + 11, false);
                    setVisible(22, row * 14 + 8, false);
                    setVisible(22, row * 14 + 9, false);
                    setLabel(22, row * 14 + 2, textFromCode(123));
                } else {
                    setEscapedLabel(22, row * 14 + 1, textFromCode(2211));
                    currentSlot++;
                    setEscapedLabel(22, row * 14 + 7, "5" + textFromCode(131));
                    setEscapedLabel(22, row * 14 + 10, "");
                    setEscapedLabel(22, row * 14 + 12, "50");
                    setEscapedLabel(22, row * 14 + 11, "200");
                    setAltFrame(22, row * 14 + 10, false);
                    setAltFrame(22, row * 14 + 12, false);
                    setAltFrame(22, row * 14 + 11, false);
                    setVisible(22, row * 14 + 8, false);
                    setVisible(22, row * 14 + 9, false);
                    setLabel(22, row * 14 + 2, textFromCode(123));
                }
                // Cell +2 is the row's button in both modes.
                rowIndices[row] = row * 14 + 2;
            } else {
                rowIndices[row] = row * 14 + 2;
            }
            if (isConnected()) {
                setShortAt(22, row * 14 + 1, 8, rowStyle);
                for (int i = 0; i < activeCount2; i++) {
                    int layer = activeIndices[i];
                    byte unitId = unitList[row];
                    for (int cell = 0; cell < cellRects[layer].length; cell++) {
                        if (cell != 0 && cell != cellRects[layer].length - 1 && cellRects[layer][cell][0][0] == 118 && cellFlags[layer][cell][1] == 0
                                && unitId == cellRects[layer][cell][0][3]) {
                            setShortAt(22, row * 14 + 1, 8, 1);
                        }
                    }
                }
            } else {
                setShortAt(22, row * 14 + 1, 8, 0);
            }
            if (isConnected()) {
                // Connected rows take their id from unitList. Offline rows advance currentSlot by
                // increments, and the method resets it to the team's first slot at the end.
                currentSlot = unitList[row];
            }
            boolean available = true;
            if (isConnected()) {
                setEnabled(22, row * 14 + 2, true);
                setAltFrame(22, row * 14 + 1, true);
                setVisible(22, row * 14, true);
                setVisible(22, row * 14 + 6, true);
                setVisible(22, row * 14 + 8, true);
                setVisible(22, row * 14 + 9, true);
                setAltFrame(22, row * 14 + 7, true);
                setAltFrame(22, row * 14 + 10, true);
                setAltFrame(22, row * 14 + 12, true);
                setAltFrame(22, row * 14 + 11, true);
                setVisible(22, row * 14 + 13, false);
                setEscapedLabel(22, row * 14 + 1, lookupText(getTable(19)[currentSlot][17], 2));
                int requiredLevel = getTable(19)[currentSlot][9];
                int entryIndex = indexOfId(requiredLevel);
                if (selectedEntity.facing2 >= requiredLevel) {
                    int baseCost = getTable(19)[currentSlot][10];
                    int baseUpkeep = getTable(19)[currentSlot][18];
                    int costPercent = getTable(20)[difficulty][9];
                    int upkeepPercent = getTable(20)[difficulty][10];
                    // The percentage uses integer math and truncates. For example, a base cost of
                    // 200 at 25% gives a bonus of 50 and a cost of 250, while 10 at 33% gives a
                    // bonus of 3.
                    int costBonus = baseCost * costPercent / 100;
                    int upkeepBonus = baseUpkeep * upkeepPercent / 100;
                    int cost = baseCost + costBonus;
                    int upkeep = baseUpkeep + upkeepBonus;
                    setVisible(22, row * 14 + 8, true);
                    setVisible(22, row * 14 + 9, true);
                    setLabel(22, row * 14 + 2, textFromCode(123));
                    setEscapedLabel(22, row * 14 + 10, "");
                    setEscapedLabel(22, row * 14 + 12, "" + upkeep);
                    setEscapedLabel(22, row * 14 + 11, "" + cost);
                } else {
                    // Locked rows hide cost and upkeep and show text 183 instead, with #1 as the
                    // team name and #2 as the required level.
                    available = false;
                    setEnabled(22, row * 14 + 2, false);
                    setVisible(22, row * 14 + 9, false);
                    setVisible(22, row * 14 + 8, false);
                    setEscapedLabel(22, row * 14 + 12, "");
                    setEscapedLabel(22, row * 14 + 11, "");
                    setVisible(22, row * 14 + 13, true);
                    int teamNameId = getTable(1)[selectedEntity.team][2];
                    int neededLevel = getTable(19)[unitList[row]][9];
                    setEscapedLabel(22, row * 14 + 10,
                            replaceAllOccurrences(replaceAllOccurrences(textFromCode(183), "#1", lookupText(teamNameId, 1)), "#2",
                            "" + neededLevel));
                    setVisible(22, row * 14 + 3, false);
                    setVisible(22, row * 14 + 4, false);
                    setVisible(22, row * 14 + 5, false);
                    setShortAt(22, row * 14 + 1, 8, 2);
                    setShortAt(22, row * 14 + 10, 8, 2);
                    setShortAt(22, row * 14 + 7, 8, 6);
                }
                String suffix = "";
                int target = getTable(19)[currentSlot][6];
                int tileType = Entity.statAt(currentSlot, 1);
                int owner = getTable(19)[currentSlot][4];
                if (entryIndex != -1 && (tileType == 1 || tileType == 3) && (entries[entryIndex][2] == 1 || entries[entryIndex][3] == 1)) {
                    int pinned = 0;
                    // This counts pinnedIds entries equal to target whose board unit has kind 4 or
                    // 7. A target below 6 with none of these fails the requirement.
                    if (!Entity.hasEntry(target) && pinnedIds != null) {
                        for (int i = 0; i < pinnedIds.length; i++) {
                            Entity unit = (Unit) Entity.grid[0][1][target];
                            if (pinnedIds[i] == target && (unit.kind == 4 || unit.kind == 7)) {
                                pinned++;
                            }
                        }
                    }
                    boolean requirementMet = true;
                    if (target < 6 && pinned == 0) {
                        requirementMet = false;
                        int nameId = getTable(2)[target][44];
                        setShortAt(22, row * 14 + 10, 12, 2);
                        setEscapedLabel(22, row * 14 + 10, textFromCode(95) + " " + lookupText(nameId, 1));
                    } else if (tileType == 3 && Entity.grid[0][0][owner] == null) {
                        requirementMet = false;
                        int nameId = getTable(1)[owner][2];
                        setShortAt(22, row * 14 + 10, 12, 2);
                        setEscapedLabel(22, row * 14 + 10, textFromCode(95) + " " + lookupText(nameId, 1));
                    } else {
                        setShortAt(22, row * 14 + 10, 12, 2);
                    }
                    if (!requirementMet) {
                        available = false;
                        setVisible(22, row * 14 + 9, false);
                        setVisible(22, row * 14 + 8, false);
                        setEscapedLabel(22, row * 14 + 12, "");
                        setEscapedLabel(22, row * 14 + 11, "");
                        setLabel(22, row * 14 + 2, textFromCode(96));
                        setVisible(22, row * 14 + 4, false);
                        setShortAt(22, row * 14 + 1, 8, 2);
                        setShortAt(22, row * 14 + 10, 8, 2);
                        setShortAt(22, row * 14 + 10, 8, 6);
                        setShortAt(22, row * 14 + 7, 8, 6);
                    }
                    // For type 3 the owner's name is appended to the time label here; the other
                    // branch does the same for type 2.
                    if (tileType == 3) {
                        int ownerId = getTable(19)[currentSlot][4];
                        int nameId = getTable(1)[ownerId][2];
                        suffix = " " + textFromCode(140) + " " + lookupText(nameId, 1);
                    }
                } else {
                    if (tileType == 2) {
                        int ownerId = getTable(19)[currentSlot][4];
                        int nameId = getTable(1)[ownerId][2];
                        suffix = " " + textFromCode(140) + " " + lookupText(nameId, 1);
                    }
                    setShortAt(22, row * 14 + 10, 12, 2);
                }
                int baseTime = getTable(19)[currentSlot][7];
                // Times are in milliseconds, and the difficulty percent shortens them. For
                // example, 90000 at 10% leaves 81000, shown as 1 minute; each unit rounds down.
                int time = baseTime - baseTime * getTable(20)[difficulty][12] / 100;
                if (time >= 60000) {
                    if (time >= 3600000) {
                        int hours = time / 3600000;
                        setEscapedLabel(22, row * 14 + 7, "" + hours + textFromCode(129) + suffix);
                    } else {
                        int minutes = time / 60000;
                        setEscapedLabel(22, row * 14 + 7, "" + minutes + textFromCode(130) + suffix);
                    }
                } else {
                    int seconds = time / 1000;
                    setEscapedLabel(22, row * 14 + 7, "" + seconds + textFromCode(131) + suffix);
                }
                int timeCell = row * 14 + 7;
                short font = layerData[22][timeCell][5];
                short[] lines = sprites[0][0].wrapText(labels[22][timeCell], font);
                // Labels measuring fewer than 3 lines get style 2, and longer ones get 3.
                setShortAt(22, timeCell, 12, lines[0] < 3 ? 2 : 3);
            }
            // This path applies only to team 2 and unit 18, when status 7 is 1 and operation 9 is
            // allowed. The icon then follows the same pinned check as the requirement above and
            // ignores the available flag.
            boolean specialUnit = statusOf(7) == 1 && selectedEntity.team == 2 && unitList[row] == 18 && Entity.canAttackTarget(9);
            if (specialUnit) {
                tempOp = 9;
                int frame = Entity.getTileFlag(9, 2);
                setShortAt(22, row * 14 + 4, 5, Entity.getTileFlag(tempOp, 1));
                setShortAt(22, row * 14 + 4, 6, frame);
                setVisible(22, row * 14 + 3, false);
                boolean showIcon = true;
                int target = getTable(19)[unitList[row]][6];
                int pinned = 0;
                if (!Entity.hasEntry(target) && pinnedIds != null) {
                    for (int i = 0; i < pinnedIds.length; i++) {
                        Entity unit = (Unit) Entity.grid[0][1][target];
                        if (pinnedIds[i] == target && (unit.kind == 4 || unit.kind == 7)) {
                            pinned++;
                        }
                    }
                }
                if (target < 6 && pinned == 0) {
                    showIcon = false;
                }
                setVisible(22, row * 14 + 4, showIcon);
                setVisible(22, row * 14 + 5, false);
            } else {
                // Columns 11, 13 and 15 hold up to three operations. Every pass rewrites cell +4,
                // so the last non-negative one decides its frame and visibility.
                for (int i = 0; i < 3; i++) {
                    tempOp = getTable(19)[currentSlot][11 + (i << 1)];
                    setVisible(22, row * 14 + 3, false);
                    setVisible(22, row * 14 + 5, false);
                    if (tempOp >= 0) {
                        if (tempOp != -1 && Entity.canAttackTarget(tempOp) && available) {
                            int frame = Entity.getTileFlag(tempOp, 2);
                            setShortAt(22, row * 14 + 4, 5, Entity.getTileFlag(tempOp, 1));
                            setShortAt(22, row * 14 + 4, 6, frame);
                            setVisible(22, row * 14 + 4, true);
                        } else {
                            setVisible(22, row * 14 + 4, false);
                        }
                    }
                }
            }
            // When offline in scene 23, cell +4 is always shown with fields 5 and 6 set to 47 and
            // 0, whatever was set above.
            if (!isConnected() && currentScene == 23) {
                setVisible(22, row * 14 + 4, true);
                setShortAt(22, row * 14 + 4, 5, 47);
                setShortAt(22, row * 14 + 4, 6, 0);
            }
            setShortAt(22, row * 14 + 1, 12, 2);
            if (isConnected()) {
                int infoCell = row * 14 + 10;
                short font = layerData[22][infoCell][5];
                setShortAt(22, infoCell, 12, sprites[0][0].wrapText(labels[22][infoCell], font)[0] < 3 ? 2 : 3);
            }
            currentSlot++;
        }
        currentSlot = selectedEntity.team << 3;
    }

    private static void refreshStatusPanel(boolean rebuild) {
        // The scroll position is saved before the rebuild and restored after relayout, so a
        // rebuild leaves the list where it was.
        savedValue = menu.getScrollOffset();
        if (rebuild) {
            if (ready) {
                menu.relayout();
                menu.clear();
                menu.setMode(0);
                menu.setWidth(layerData[21][9][5]);
                menu.setHeight(layerData[21][9][6]);
                menu.setRowCount(8);
                short cellWidth = layerData[21][8][5];
                short cellHeight = layerData[21][8][6];
                // Cells are one unit larger than items, and spacing adds field 7 of cell 9 to the
                // item height.
                menu.setCellWidth(cellWidth + 1);
                menu.setCellHeight(cellHeight + 1);
                menu.setItemWidth(cellWidth);
                menu.setItemSpacing(layerData[21][9][7] + cellHeight);
                if (!isConnected()) {
                    // Offline the shop shows a single row; connected it shows eight, one per unit
                    // of the team.
                    buildShopRows(1);
                } else {
                    buildShopRows(8);
                }
                menu.setVertical(true);
                menu.setLooping(false);
                tempValues[0] = layerData[21][9][2];
                tempValues[1] = layerData[21][9][3];
                tempValues[2] = layerData[21][9][5];
                tempValues[3] = layerData[21][9][6];
                menu.relayout();
                menu.setScrollOffset(0, savedValue);
            }
            // If pendingId is in unitList, that row becomes the selection and the list scrolls by
            // that many item heights. The pending id is then cleared, so this happens only once.
            int found = -1;
            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i] == pendingId) {
                    found = i;
                    break;
                }
            }
            if (found != -1) {
                pendingId = -1;
                selectedIndex = found;
                menu.setScrollOffset(0, -(menu.getItemHeight(0) * selectedIndex));
            }
            setShortAt(21, 4, 8, 0);
            setShortAt(21, 6, 8, 4);
            return;
        }
    }

    public static void setCellText(int[][] values, int row, int i, int j) {
        // Layer 23 uses 41 cells per row, and cell 1 of each row holds the number.
        setEscapedLabel(23, 1 + row * 41, Display2.formatNumber(values[i][j], initialSlot, "\u00a0"));
    }

    static void copyRow(int layer, int from, int to) {
        layerData[layer][to] = null;
        // The new row is sized from defaultScreenData, while the copy runs over the live source
        // row. The live row must therefore not be longer than the default one.
        layerData[layer][to] = new short[defaultScreenData[layer][from].length];
        for (int i = 0; i < layerData[layer][from].length; i++) {
            layerData[layer][to][i] = layerData[layer][from][i];
        }
        layerFlags[layer][to] = layerFlags[layer][from];
        // A null source label leaves the target's existing label in place.
        if (labels[layer][from] != null) {
            labels[layer][to] = new String(labels[layer][from]);
        }
    }

    private static void drawWithClip(int x, int y, int width, int height) {
        // The current clip is stored in clipState before it is narrowed, so the caller can restore
        // it.
        clipState[0] = Display2.graphics.getClipX();
        clipState[1] = Display2.graphics.getClipY();
        clipState[2] = Display2.graphics.getClipWidth();
        clipState[3] = Display2.graphics.getClipHeight();
        Display2.setClip(Display2.graphics, x, y, width, height);
    }

    private static void resetCounters2() {
        scrollX = 0;
        scrollY = 0;
    }

    static void initTimer() {
        // The animation is created once, and later calls keep the running one.
        if (cursorSprite == null) {
            cursorSprite = new Animation(sprites[1][19], 0, -1);
            cursorSprite.setAnimation(0, -1);
        }
    }

    private static int decodeOperands(byte[] data, int offset, short[] operands, int layer, int cell) {
        // operands[0] is the opcode and [2] is one unsigned byte. The switch then reads the
        // opcode's extra operands as unsigned bytes (0 to 255) and sets unused slots to -1.
        // Opcodes not listed consume only that one byte and leave [3] to [5] as they were.
        int pos = readByteInto(data, offset, operands);
        operands[1] = 0;
        operands[2] = (short) (data[pos] & 0xff);
        pos++;
        switch (operands[0]) {
            case -30:
            case -29:
            case -28:
            case -27:
            case -24:
            case -23:
            case -13:
            case -8:
            case 106:
            case 107:
            case 108:
                operands[3] = (short) (data[pos] & 0xff);
                pos++;
                operands[4] = -1;
                break;
            case -26:
            case -9:
            case -6:
            case 109:
                operands[3] = (short) (data[pos] & 0xff);
                pos++;
                operands[4] = (short) (data[pos] & 0xff);
                pos++;
                break;
            case -25:
            case -15:
            case -11:
            case 102:
            case 103:
            case 105:
            case 110:
            case 112:
            case 114:
            case 115:
                operands[3] = -1;
                operands[4] = -1;
                break;
            case -12:
            case 111:
                // A 4-byte int is narrowed to a short here, so only its low 16 bits survive.
                operands[3] = (short) Display2.readInt(data, pos);
                pos += 4;
                operands[4] = (short) (data[pos] & 0xff);
                pos++;
                break;
            case -10:
            case -7:
            case 101:
                operands[3] = (short) (data[pos] & 0xff);
                pos++;
                operands[4] = (short) (data[pos] & 0xff);
                pos++;
                operands[5] = (short) (data[pos] & 0xff);
                pos++;
                break;
            case -5:
            case 113:
            case 116:
            case 118:
                operands[3] = (short) (data[pos] & 0xff);
                pos++;
                break;
            case -4:
                operands[3] = (short) (data[pos] & 0xff);
                pos++;
                operands[4] = Display2.readShort(data, pos);
                pos += 2;
                break;
            case 104:
                operands[3] = Display2.readShort(data, pos);
                pos += 2;
                operands[4] = -1;
                break;
        }
        switch (operands[0]) {
            case -12:
            case 111:
                // For these opcodes the first operand is also stored in flag 16 of the cell,
                // narrowed to a byte.
                cellFlags[layer][cell][16] = (byte) operands[3];
                break;
        }
        return pos;
    }

    static void resetSelection() {
        currentEvent = -1;
        targetIndex = -1;
        if (counter >= entries.length) {
            int length = activeCount2;
        }
        applyActive(39, true, true);
    }
}
