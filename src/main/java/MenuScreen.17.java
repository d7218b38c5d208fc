public final class MenuScreen extends GameState {

    // ===== Entity processing  =====

    static void updateUnits() {
        // Scripts advance only when none of these blocking states is active, no event is running
        // and gameMode is not 1. Flag 11 blocks only while connected. The countdown loop below
        // runs regardless.
        if (!activeFlags[16] && !activeFlags[15] && !activeFlags[12]
                && !activeFlags[17] && !activeFlags[0] && !activeFlags[7]
                && (!activeFlags[11] || !isConnected())
                && gameMode != 1 && currentEvent == -1) {
            for (int i = 0; i < activeCount2; i++) {
                int index = activeIndices[i];
                int count = 0; // tmp value used in some cases
                // Each entry has a first cell (0), middle cells (1 to length - 2) and a last cell.
                // Byte [1] marks a cell done, and bytes [2]/[3] hold its script position as
                // low/high byte.
                int lastCellIndex = cellFlags[index].length - 1;
                boolean col;
                short cellScript;

                if (cellFlags[index][0][1] == 0) {
                    // Содержимое первой ячейки
                    boolean first = true;
                    while (first) {
                        cellScript = toShort(cellFlags[index][0][2], cellFlags[index][0][3]);
                        // A position at or past the command count means the first cell's script
                        // has ended.
                        if(cellScript >= cellRects[index][0].length){
                            cellFlags[index][0][1] = 1;
                            boolean leftover = false;
                            // сбрасываем остальные ячейки и проверяем их текущие команды
                            for(int j = 1; j < cellFlags[index].length - 1; j++){
                                cellFlags[index][j][1] = 0;
                                if(cellRects[index][j].length > 0){
                                    count = j;
                                    int k = index;
                                    boolean finish = false;
                                    short cellFin = toShort(cellFlags[k][count][2], cellFlags[k][count][3]);
                                    short[] rectFin = cellRects[k][count][cellFin];
                                    // Only commands with [1] equal to 0 are tested here. Commands
                                    // -1 and -2 are loaded with [1] = 2 and never match.
                                    if(rectFin[1] == 0){
                                        switch (rectFin[0]) {
                                            case -13:
                                                // Finishes once playerState.values[7] reaches 99.
                                                if (99 <= playerState.values[7]) finish = true;
                                                break;
                                            case -10:
                                                short characterS10 = rectFin[3];
                                                short stat382 = rectFin[5];
                                                short bonus10 = rectFin[4];
                                                // Only operand 2 is handled. It looks up a Unit on
                                                // board[0][1] at rectFin[5] and finishes when its
                                                // focusGroup is at least rectFin[4].
                                                if (characterS10 == 2) {
                                                    Unit p17 = ((Unit) Entity.grid[0][1][stat382]);
                                                    if (p17 != null && p17.focusGroup >= bonus10) finish = true;
                                                }
                                                break;
                                            case -9:
                                                short quest8 = rectFin[3];
                                                short strategy9 = rectFin[4];
                                                if (quest8 == 2) {
                                                    Unit p17 = (Unit) Entity.grid[0][1][strategy9];
                                                    // Finishes when the Unit at board[0][1][rectFin[4]]
                                                    // exists and its kind is not 2.
                                                    if (p17 != null && quest8 == 2 && p17.kind != 2) {
                                                        finish = true;
                                                    }
                                                }
                                                break;
                                            case -7:
                                                finish = triggerEvents(30, -1, -1, -1);
                                                break;
                                            case -6:
                                                short sides6 = rectFin[3];
                                                short stepPac7 = rectFin[4];
                                                // Finishes when the unit at board[0][0][rectFin[3]]
                                                // exists and its facing2 is at least rectFin[4].
                                                if (Entity.grid[0][0][sides6] != null && Entity.grid[0][0][sides6].facing2 >= stepPac7)
                                                    finish = true;
                                                break;
                                            case 116:
                                                short side116 = rectFin[3];
                                                Entity p = Entity.grid[0][0][side116];
                                                // Finishes when the unit exists and colOffset
                                                // differs from 100.
                                                if (p != null && p.command != 100) finish = true;
                                                break;
                                        }
                                        if (finish) {
                                            // Adds one to the cell's 16-bit counter, kept as low
                                            // byte [8] and high byte [9].
                                            short scriptId = (short) (toShort(cellFlags[k][count][8], cellFlags[k][count][9]) + 1);
                                            cellFlags[k][count][8] = (byte) scriptId;
                                            cellFlags[k][count][9] = (byte) (scriptId >>> 8);
                                            cellFin = toShort(cellFlags[k][count][2], cellFlags[k][count][3]);
                                            cellFlags[k][count][2] = (byte) cellFin;
                                            cellFlags[k][count][3] = (byte) (cellFin >>> 8);
                                            cellFlags[k][count][1] = 1;
                                            boolean completed = true;
                                            // All middle cells, 1 to length - 2, must have [1]
                                            // equal to 1.
                                            for (int m = 1; m < cellFlags[k].length - 1; m++) {
                                                if (cellFlags[k][m][1] != 1) {
                                                    completed = false;
                                                    break;
                                                }
                                            }
                                            if (completed) {
                                                // A value of -1 keeps this entry out of queue when
                                                // its last cell finishes, through the
                                                // entries[index][9] > 0 test there. Loading sets it
                                                // to 1.
                                                entries[k][9] = -1;
                                                // Flag [12] on the last cell sends this entry into
                                                // the last-cell branch on its next visit.
                                                cellFlags[k][cellFlags[k].length - 1][12] = 1;
                                            }
                                        }
                                    }
                                    leftover = true;
                                }
                            }
                            // The entry's target, from entries[index][6], is selected only when at
                            // least one middle cell has commands.
                            if(leftover){
                                short nameId = entries[index][6];
                                int targetIndex = findEntryIndex(activeIndices, nameId, targetIndex3);
                                selectTarget(targetIndex);
                            }
                            setFlag(4);
                            // Stepping i back makes the for loop revisit this same entry in this
                            // pass. Cell 0 is now marked done, so the revisit goes straight to the
                            // middle cells instead of waiting a frame.
                            i--;
                            break;
                        }
                        col = cellFlags[index][0][5] == 1;
                        // Commands from cell 0 keep running until executeOp returns false.
                        first = executeOp(index,0,cellScript, i, col);
                    }
                }else{
                    // Once flag [12] is set, the last cell runs alone and the middle cells are
                    // skipped.
                    if(cellFlags[index][lastCellIndex][12] == 1) {
                        // Содержимое последней ячейки
                        boolean k = true;
                        while (k) {
                            cellScript = toShort(cellFlags[index][lastCellIndex][2], cellFlags[index][lastCellIndex][3]);
                            if (cellScript >= cellRects[index][lastCellIndex].length) {
                                cellFlags[index][lastCellIndex][1] = 1;
                                entries[index][2] = 1;
                                entries[index][3] = 0;
                                // index is a local copy taken before the slot is removed.
                                removeEntry(i);
                                int number = entries[index][1];
                                updateReadyItems(number);
                                // Entries with a positive [9] are queued. Those whose middle cells
                                // all finished through the early check at cell 0's end carry -1
                                // and are not queued.
                                if(entries[index][9] > 0){
                                	queue[queueSize] = index;
                                    queueSize++;
                                    setFlag(4);
                                }else {
                                    refreshStatus();
                                    int cont = counter;
                                    int cont2 = limit;
                                }

                                counter++;
                                setFlag(4);
                                break;
                            }
                            col = cellFlags[index][lastCellIndex][5] == 1;
                            k = executeOp(index, lastCellIndex, cellScript, i, col);
                        }
                        // остальные ячейки в этом проходе не обрабатываются
                        continue;
                    }
                    // первая ячейка проинициализирована?
                    if (cellFlags[index][0][1] == 1) {
                        // Содержимое остальных ячеек
                        for (int j = 1; j < cellFlags[index].length - 1; j++) {
                            if (cellFlags[index][j][1] != 1) {
                                boolean complete = true;
                                col = cellFlags[index][j][5] == 1;
                                while (complete) {
                                    cellScript = toShort(cellFlags[index][j][2], cellFlags[index][j][3]);
                                    if (cellScript >= cellRects[index][j].length) {
                                        cellFlags[index][j][1] = 1;
                                        // entries[index][4] counts unfinished middle cells and
                                        // starts at the cell count minus 2.
                                        entries[index][4]--;
                                        boolean allDone = true;
                                        for (int k = 1; k < cellFlags[index].length - 1; k++)
                                            if (cellFlags[index][k][1] == 0) {
                                                allDone = false;
                                                break;
                                            }
                                        if (allDone) {
                                            // needsRedraw is set only when the cell that finished
                                            // last has no commands.
                                            if (cellRects[index][j].length == 0) needsRedraw = true;
                                            pendingEntry = -1;
                                            cellFlags[index][cellFlags[index].length - 1][12] = 1;
                                        }
                                        setFlag(4);
                                        // Stepping i back makes this entry come up again in this
                                        // pass. Once all middle cells are done, the last-cell
                                        // branch starts without waiting for the next frame.
                                        i--;
                                        break;
                                    } else
                                        complete = executeOp(index, j, cellScript, i, col);
                                }
                            }
                        }
                    }
                }
            }
        }

        for(int i = 0; i < activeCount2; i++) {
            int index = activeIndices[i];
            // countdowns is indexed by slot i, while the event is raised for the entry index held
            // in that slot.
            if (countdowns[i] > 0 || cheatMode == 1) {
                countdowns[i] -= Display2.frameDelta;
                if (countdowns[i] > 0) drawDirty = true;
                if (countdowns[i] <= 0) {
                    // In scenes 11 and 14 an expired countdown only fires while cheatMode is 1,
                    // and firing clears cheatMode. Otherwise the countdown stays at or below zero
                    // and stops ticking, since the test above needs a positive value or cheatMode
                    // 1.
                    if (currentScene == 11 || currentScene == 14) {
                        if (cheatMode != 1) continue;
                        cheatMode = 0;
                    }
                    drawDirty = false;
                    triggerEvents(1, index, -1, -1);
                }
            }
        }
    }

    // ===== Data loading & persistence =====

    private static void loadLevelData() {
        for (int i = 0; i < queueIndices.length; i++) queueIndices[i] = -1;

        // limit is replaced by the real entry count once the file is scanned.
        activeCount2 = 0; queueCount = 0; queueSize = 0; counter = 0; limit = 1000;

        // The file may hold at most 156 entries and 10 cells per entry.
        short[] statCount1 = new short[156];
        int[] shortCount2 = new int[156];
        int[] rectCount3 = new int[156];
        int[][] scriptCount4 = new int[156][10];

        int posEnt = -1;
        int posCell = -1;

        // Получаем размеры массивов
        Display2.loadPath("/14");
        byte[] data = Display2.openImage(0);
        Display2.reset();
        int pos = 0;
        // The first pass only counts records so every table can be allocated at its exact size.
        // Each record is one opcode byte plus getSlotCount(opcode) bytes.
        if(data.length > 0) {
            while (pos < data.length) {
                byte opLevel = data[pos];
                int len = getSlotCount(opLevel);
                pos += 1 + len;
                switch (opLevel) {
                    case 1:
                        posEnt++;
                        posCell = -1;
                        statCount1[posEnt] = 0;
                        shortCount2[posEnt] = 0;
                        rectCount3[posEnt] = 0;
                        break;
                    case 2:
                        posCell++;
                        statCount1[posEnt]++;
                        scriptCount4[posEnt][posCell] = 0;
                        break;
                    case 10:
                    case 11:
                    case 12:
                        rectCount3[posEnt]++;
                        break;
                    case 15:
                    case 16:
                        shortCount2[posEnt]++;
                        break;
                    case 100:
                    case 126:
                        break;
                    default:
                        // Every other opcode counts as a command of the current cell. The second
                        // pass fills the arrays in the same order.
                        scriptCount4[posEnt][posCell]++;
                        break;
                }
            }
        }

        // With an empty file posEnt stays -1, so limit becomes 0.
        entries = new short[limit = posEnt+1][];

        cellFlags = new byte[limit][][];
        for(int j = 0; j < limit; j++) {
            cellFlags[j] = new byte[statCount1[j]][];
        }

        itemConditions = new short[limit][][];
        for(int j = 0; j < limit; j++) {
            itemConditions[j] = new short[shortCount2[j]][];
        }

        scriptTable = new short[limit][][];
        for(int j = 0; j < limit; j++) {
            scriptTable[j] = new short[rectCount3[j]][];
        }

        cellRects = new short[limit][][][];
        for(int j = 0; j < limit; j++) {
            // инициализация ячеек
            cellRects[j] = new short[statCount1[j]][][];
            for(int j1 = 0; j1 < statCount1[j]; j1++){
                // инициализация действий в ячейках
                cellRects[j][j1] = new short[scriptCount4[j][j1]][];
            }
        }

        posEnt = -1;
        posCell = -1;
        int posRect = -1;
        int posShort = -1;
        int pos_3 = -1;
        pos = 0;

        // The second pass fills the tables. Position counters start at -1 and are incremented
        // before use.
        if(data.length > 0) {
            while (pos < data.length) {
                byte opLevel = data[pos];
                switch (opLevel) {
                    case 1:
                        posEnt++;
                        posCell = -1;
                        posRect = -1;
                        posShort = -1;
                        pos_3 = -1;
                        // The fields read after readByteInto take 16 bytes, 8 of them skipped.
                        entries[posEnt] = new short[11];
                        pos = readByteInto(data, pos, entries[posEnt]);
                        entries[posEnt][1] = Display2.readShort(data, pos); pos += 2;
                        // blank 2
                        pos += 2;
                        entries[posEnt][5] = Display2.readShort(data, pos); pos += 2;
                        entries[posEnt][6] = Display2.readShort(data, pos); pos += 2;
                        // blank 2
                        pos += 2;
                        // blank 2
                        pos += 2;
                        entries[posEnt][10] = (short) (data[pos] & 0xff); pos += 1;
                        entries[posEnt][7] = (short) (data[pos] & 0xff); pos += 1;
                        // blank 2
                        pos += 2;
                        // Runtime fields: [3] starts at 0, [8] and [9] at 1, and [4] at the number
                        // of middle cells.
                        entries[posEnt][3] = 0;
                        entries[posEnt][8] = 1;
                        entries[posEnt][9] = 1;
                        entries[posEnt][4] = (short) (statCount1[posEnt] - 2);
                        break;
                    case 2:
                        posCell++;
                        posRect = -1;
                        // Two-byte values are split into low and high bytes, as in [6]/[7] and
                        // [10]/[11]. Bytes [1], [2], [3], [8], [9] and [12] to [17] are runtime
                        // state and start at 0.
                        cellFlags[posEnt][posCell] = new byte[20];
                        // pos still points at the opcode here, so [0] holds the opcode byte.
                        cellFlags[posEnt][posCell][0] = data[pos]; pos += 1;
                        short var2 = Display2.readShort(data, pos); pos += 2;
                        cellFlags[posEnt][posCell][6] = (byte) var2;
                        cellFlags[posEnt][posCell][7] = (byte) (var2 >>> 8);
                        cellFlags[posEnt][posCell][4] = data[pos]; pos += 1;
                        var2 = Display2.readShort(data, pos); pos += 2;
                        cellFlags[posEnt][posCell][10] = (byte) var2;
                        cellFlags[posEnt][posCell][11] = (byte) (var2 >>> 8);
                        cellFlags[posEnt][posCell][5] = data[pos]; pos += 1;
                        cellFlags[posEnt][posCell][18] = data[pos]; pos += 1;
                        cellFlags[posEnt][posCell][19] = data[pos]; pos += 1;
                        // текущие данные ячейки
                        cellFlags[posEnt][posCell][8] = 0;
                        cellFlags[posEnt][posCell][9] = 0;
                        cellFlags[posEnt][posCell][2] = 0;
                        cellFlags[posEnt][posCell][3] = 0;
                        cellFlags[posEnt][posCell][1] = 0;

                        cellFlags[posEnt][posCell][13] = 0;
                        cellFlags[posEnt][posCell][14] = 0;
                        cellFlags[posEnt][posCell][15] = 0;
                        cellFlags[posEnt][posCell][16] = 0;
                        cellFlags[posEnt][posCell][17] = 0;
                        cellFlags[posEnt][posCell][12] = 0;
                        break;
                    case 10:
                    case 11:
                    case 12:
                        pos_3++;
                        scriptTable[posEnt][pos_3] = new short[3];
                        pos = readByteInto(data, pos, scriptTable[posEnt][pos_3]);
                        // The switch expects the opcode in [0]. Opcode 10 carries two more shorts;
                        // 11 and 12 carry none.
                        switch (scriptTable[posEnt][pos_3][0]){
                            case 10:
                                scriptTable[posEnt][pos_3][1] = Display2.readShort(data, pos);pos += 2;
                                scriptTable[posEnt][pos_3][2] = Display2.readShort(data, pos);pos += 2;
                                break;
                        }
                        break;
                    case 15:
                    case 16:
                        posShort++;
                        itemConditions[posEnt][posShort] = new short[3];
                        pos = readByteInto(data, pos, itemConditions[posEnt][posShort]);
                        // [1] is runtime state restored from the save. [2] is a short for opcode
                        // 15 and an unsigned byte for 16.
                        itemConditions[posEnt][posShort][1] = 0;
                        switch (itemConditions[posEnt][posShort][0]){
                            case 15:
                                itemConditions[posEnt][posShort][2] = Display2.readShort(data, pos);pos += 2;
                                break;
                            case 16:
                                itemConditions[posEnt][posShort][2] = (short) (data[pos] & 0xff); pos += 1;
                                break;
                        }
                        break;
                    case 100:
                    case 126:
                        pos += 1 + getSlotCount(opLevel);
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 56:
                        posRect++;
                        cellRects[posEnt][posCell][posRect] = new short[6];
                        pos = readOperands(data, pos, cellRects[posEnt][posCell][posRect]);
                        break;
                    case 55:
                        posRect++;
                        // Opcode 55 takes 11 shorts; the other fixed-size commands take 6.
                        cellRects[posEnt][posCell][posRect] = new short[11];
                        pos = readOperands(data, pos, cellRects[posEnt][posCell][posRect]);
                        break;
                    case -30:
                    case -29:
                    case -28:
                    case -27:
                    case -26:
                    case -25:
                    case -24:
                    case -23:
                    case -22:
                    case -21:
                    case -20:
                    case -18:
                    case -17:
                    case -16:
                    case -15:
                    case -13:
                    case -12:
                    case -11:
                    case -10:
                    case -8:
                    case -6:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 109:
                    case 110:
                    case 111:
                    case 112:
                    case 114:
                    case 115:
                    case 117:
                        posRect++;
                        cellRects[posEnt][posCell][posRect] = new short[6];
                        pos = decodeOperands(data, pos, cellRects[posEnt][posCell][posRect], posEnt, posCell);
                        break;
                    case -9:
                    case -7:
                    case -5:
                    case -4:
                    case 113:
                    case 116:
                    case 118:
                        posRect++;
                        int length = 0;
                        switch (opLevel) {
                            case -9:
                                length = 3;
                                break;
                            case -7:
                                length = 4;
                                break;
                            case -5:
                                length = 2;
                                break;
                            case -4:
                                length = 3;
                                break;
                            case 116:
                                length = 2;
                                break;
                            case 113:
                                length = 2;
                                break;
                            case 118:
                                length = 2;
                                break;
                        }
                        // The array holds 2 shorts plus the operand count chosen above.
                        cellRects[posEnt][posCell][posRect] = new short[2 + length];

                        pos = decodeOperands(data, pos, cellRects[posEnt][posCell][posRect], posEnt, posCell);
                        break;
                    case -2:
                    case -1:
                        posRect++;
                        cellRects[posEnt][posCell][posRect] = new short[3];
                        pos = readByteInto(data, pos, cellRects[posEnt][posCell][posRect]);
                        // Setting [1] to 2 keeps these commands out of the early-finish test in
                        // updateUnits. Command -2 stores a signed operand byte and -1 stores -1.
                        cellRects[posEnt][posCell][posRect][1] = 2;
                        switch (cellRects[posEnt][posCell][posRect][0]){
                            case -2:
                                cellRects[posEnt][posCell][posRect][2] = data[pos]; pos += 1;
                                break;
                            case -1:
                                cellRects[posEnt][posCell][posRect][2] = -1;
                        }
                        break;
                    default:
                        pos += 1 + getSlotCount(opLevel);
                        break;
                }
            }
        }

        // Загружаем сохранённые данные
        if(isConnected() && isConnected()){
            activeCount2 = questTree.values[6];
            // Four active slots are restored. Slot idx's block starts at data[7 + 53 * idx].
            for(int idx = 0; idx < 4; idx++){
                int shift = idx*53;
                queue[idx] = questTree.values[idx+226];
                activeIndices[idx] = questTree.values[idx+1];
                pendingSlot = (short) activeIndices[idx];
                int index = activeIndices[idx];

                if (pendingSlot > 0) {
                    loadSound(initialSlot, 3);
                }

                entries[index][3] = questTree.values[shift+7];
                entries[index][4] = questTree.values[shift+8];
                entries[index][8] = questTree.values[shift+9];
                for(int j = 0; j < cellFlags[index].length; j++){
                    // Each saved slot takes 53 shorts: three entry fields, then 10 shorts per cell
                    // at offsets 10 to 19, so at most 5 cells fit. For slot 1, cell 2, shift2 is
                    // 73 and the cell data starts at data[83].
                    int shift2 = j*10+shift;//смещение ячейки в массиве
                    cellFlags[index][j][1] = (byte) questTree.values[shift2+10];
                    // The script position is saved as one short and split back into low byte [2]
                    // and high byte [3]. Position 300 gives [2] = 44 and [3] = 1.
                    cellFlags[index][j][2] = (byte) questTree.values[shift2+11];
                    cellFlags[index][j][3] = (byte) (questTree.values[shift2+11]>>>8);

                    cellFlags[index][j][8] = (byte) questTree.values[shift2+12];
                    cellFlags[index][j][9] = (byte) (questTree.values[shift2+12]>>>8);

                    cellFlags[index][j][12] = (byte) questTree.values[shift2+13];
                    cellFlags[index][j][13] = (byte) ((questTree.values[shift2+14]<<16)|(questTree.values[shift2+15]&0xffff));
                    cellFlags[index][j][14] = (byte) (questTree.values[shift2+16]);
                    cellFlags[index][j][15] = (byte) (questTree.values[shift2+17]);
                    cellFlags[index][j][16] = (byte) ((questTree.values[shift2+18]<<16)|(questTree.values[shift2+19]&0xffff));

                    // A first cell that had not finished when saved restarts its script from 0,
                    // and entries[index][8] is cleared with it.
                    if (j == 0 && cellFlags[index][j][1] == 0) {
                        cellFlags[index][j][2] = 0;
                        cellFlags[index][j][3] = 0;
                        entries[index][8] = 0;
                    }
                }
            }

            // Item values are packed from data[232] in entry order. They must end before
            // data[692], where the entries' [2] fields start, so all item tables together hold at
            // most 460 values.
            int ind = 232;
            for (int i = 0; i < limit; i++) {
                // Each entry's [2] field is restored from data[692] onward, one short per entry.
                entries[i][2] = questTree.values[i+692];
                for(int j = 0; j < itemConditions[i].length; j++) {
                    itemConditions[i][j][1] = questTree.values[ind++];
                }
            }
            // Shorts 219 to 231 sit between the slot blocks and the item values and hold the queue
            // indices, counts and queue.
            queueIndices[0]=questTree.values[219];
            queueIndices[1]=questTree.values[220];
            queueIndices[2]=questTree.values[221];
            queueIndices[3]=questTree.values[222];
            queueIndices[4]=questTree.values[223];
            queueIndices[5]=questTree.values[224];
            queueCount=questTree.values[225];
            queueSize=questTree.values[230];
            counter=questTree.values[231];
        }

    }

    private static String formatLong(long l) {
        return Display2.formatNumber(l,initialSlot,"\u00a0");
    }

    // ===== Save/Load system =====
    // Формирует массивы, готовые к сохранению
    public static void saveState(){
        // The layout matches loadLevelData: data[1..4] hold slot indices, data[6] the count, and
        // the 53-short slot blocks start at data[7].
        questTree.values[6] = (short) activeCount2;
        for(int i = 0; i < 4; i++) {
            int id = activeIndices[i];
            int shift = i * 53;
            short[] mas = entries[id];
            questTree.values[i+1] = (short) id;
            questTree.values[i+226] = (short) queue[i];
            if(id != -1) {
                questTree.values[shift + 7]  =  mas[3];
                questTree.values[shift + 8]  =  mas[4];
                questTree.values[shift + 9]  =  mas[8];
                for (int j = 0; j < cellFlags[id].length; j++) {
                    byte[] mass = cellFlags[id][j];
                    int shift2 = j * 10 + shift;
                    questTree.values[shift2+10] = (short) mass[1];
                    // Script position and counter are each stored as one short built from their
                    // low and high bytes.
                    questTree.values[shift2+11] = toShort(mass[2], cellFlags[activeIndices[i]][j][3]);
                    questTree.values[shift2+12] = toShort(mass[8], cellFlags[activeIndices[i]][j][9]);

                    questTree.values[shift2+13] = (short) mass[12];
                    questTree.values[shift2+14] = (short) (mass[13]>>16);
                    questTree.values[shift2+15] = (short)  mass[13];

                    questTree.values[shift2+16] = (short) mass[14];
                    questTree.values[shift2+17] = (short) mass[15];

                    questTree.values[shift2+18] = (short) (mass[16]>>16);
                    questTree.values[shift2+19] = (short)  mass[16];
                }
            }
        }
        int ind = 232;
        for(int i = 0; i < limit; i++) {
            questTree.values[i+692] = entries[i][2];
            for(int j = 0; j < itemConditions[i].length; j++){
                questTree.values[ind++] = itemConditions[i][j][1];
            }
        }
        questTree.values[219] = (short) queueIndices[0];
        questTree.values[220] = (short) queueIndices[1];
        questTree.values[221] = (short) queueIndices[2];
        questTree.values[222] = (short) queueIndices[3];
        questTree.values[223] = (short) queueIndices[4];
        questTree.values[224] = (short) queueIndices[5];
        questTree.values[225] = (short) queueCount;
        questTree.values[230] = (short) queueSize;
        questTree.values[231] = (short) counter;
        saveQuest();
    }

    private static void registerUnit(Entity unit) {
        // Units past the 150th are not registered.
        if (objectCount < 150) {
            // Позиция на сетке, упакованная в одно число
            unit.extraIndex = (unit.posY << 10) + unit.posX;
            entityArray[objectCount++] = unit;
        }
    }
}
