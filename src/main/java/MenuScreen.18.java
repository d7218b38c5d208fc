public final class MenuScreen extends GameState {

    static byte findTableIndex(byte id, short reqFlags) {
        int v = 3;  // Default to index 3
        // groupB is tested first, so an id found in several groups gets the lowest index.
        if (GameState.containsByte(GameConstants.groupB[id], reqFlags)) {
            v = 0;
        } else if (GameState.containsByte(GameConstants.groupC[id], reqFlags)) {
            v = 1;
        } else if (GameState.containsByte(GameConstants.groupD[id], reqFlags)) {
            v = 2;
        }
        return (byte) v;
    }

    public static void reduceCounter(int i, int amount) {
        Entity.tileCounts[i] -= amount;
        // Flag 32 is raised on every reduction; the counter is not clamped at zero.
        GameState.setFlag(32);
    }

    public static void setPanOffset(int type) {
        switch (type) {
            case 0:
                GameState.scrollBy(-12, 0);
                // -786432 is -12 << 16: the high half of cursorOffset becomes -12 and the low half
                // is kept.
                GameState.cursorOffset = (GameState.cursorOffset & 65535) | -786432;
                return;
            case 1:
                GameState.scrollBy(12, 0);
                // 786432 is 12 << 16, which puts 12 in the high half.
                GameState.cursorOffset = (GameState.cursorOffset & 65535) | 786432;
                return;
            case 2:
                GameState.scrollBy(0, -12);
                GameState.cursorOffset = (GameState.cursorOffset & -65536) | -12;
                return;
            case 3:
                GameState.scrollBy(0, 12);
                GameState.cursorOffset = (GameState.cursorOffset & -65536) | 12;
                return;
            default:
                return;
        }
    }

    public static boolean isActionAllowed() {
        // Scenes not listed here never allow the action.
        switch (GameState.currentScene) {
            case 9:
                return Unit.gridCount > 0;
            case 24:
            case 36:
            case 51:
            case 53:
            case 56:
            case 65:
                return true;
            case 68:
                return Entity.phase == 3;
            default:
                return false;
        }
    }

    static void initStateFlags() {
        GameState.levelIndex = 1;
        GameState.focusedSlot = 5;
        setNextState(3);
        
        // dirty2 and bossActive always mirror networkReady.
        if (GameState.networkReady) {
            GameState.dirty2 = true;
            GameState.bossActive = true;
        }
        else {
            GameState.dirty2 = false;
            GameState.bossActive = false;
        }
    }

    public static boolean hasUnknownEntry() {
        int[] knownIds = {2, 3, 4, 6, 5, 34};

        boolean hasUnknown = false;
        for (int i = 0; i < GameState.activeFlags.length; i++) {
            if (!hasUnknown && GameState.activeFlags[i]) {
                int typeId = GameState.encodingTable[i];
                int unmatched = 0;
                for (int j = 0; j < knownIds.length; j++) {
                    if (typeId != knownIds[j]) {
                        unmatched++;
                    }
                }
                // True only when the id matches none of knownIds; once set, the remaining slots
                // are skipped.
                hasUnknown = unmatched == knownIds.length;
            }
        }
        return hasUnknown;
    }

    public static void handleEvent3(int id, int event) {
        if (id == 0) {
            if (GameState.canSave) {
                GameState.setPendingTarget(57);
            }
            GameState.incrementCounter();
            incrementBusyCount();
            Entity.clearPlaneEntities();
            GameState.selectChannel(32);
            GameState.currentKey = 57;
            if (GameState.canSave) {
                GameState.cursorActive = false;
            }
            
            String loc_d = "s_JoySys_ActionIdx = " + GameState.selectedItem + " s_JoySys_ActionType = " + GameState.selectedKind;
            String planetName = loc_d;
            GameState.betIndex = 1;
            switch (GameState.selectedKind) {
                case 0:
                    {
                        GameState.getTable(19);
                        byte d = GameState.selectedItem;
                        int damageType = Entity.statAt(GameState.selectedItem, 2);
                        GameState.lookupText(GameState.getTable(1)[damageType][2], 1);

                        // For a damage type outside 0..6 the label keeps the diagnostic string
                        // built above.
                        switch (damageType) {
                        case 0:
                            // Each damage type owns a block of 8 text codes picked by selectedItem
                            // % 8; e.g. type 1, item 11 gives 3 + 18 + 2414 = 2435.
                            planetName = GameState.textFromCode( ( (GameState.selectedItem %8) + 10 + 2414 ) );
                            break;
                        case 1:
                            planetName = GameState.textFromCode( ( (GameState.selectedItem %8) + 18 + 2414 ) );
                            break;
                        case 2:
                            planetName = GameState.textFromCode( ( (GameState.selectedItem %8) + 26 + 2414 ) );
                            break;
                        case 3:
                            planetName = GameState.textFromCode( ( (GameState.selectedItem %8) + 34 + 2414 ) );
                            break;
                        case 4:
                            planetName = GameState.textFromCode( ( (GameState.selectedItem %8) + 42 + 2414 ) );
                            break;
                        case 5:
                            planetName = GameState.textFromCode( ( (GameState.selectedItem %8) + 82 + 2414 ) );
                            break;
                        case 6:
                            planetName = GameState.textFromCode( ( (GameState.selectedItem %8) + 50 + 2414 ) );
                            break;
                       }
                        break;
                    }
                case 1:
                    {
                        int infoD = -1;
                        switch (GameState.selectedItem) {
                        case 0:
                            infoD = 9 + 2382;
                            break;
                        case 1:
                            infoD = 8 + 2382;
                            break;
                        case 2:
                            infoD = 19 + 2382;
                            break;
                        case 3:
                            infoD = 18 + 2382;
                            break;
                        case 4:
                            infoD = 10 + 2382;
                            break;
                        case 5:
                            infoD = 20 + 2382;
                            break;
                        }
                        planetName = GameState.textFromCode(infoD);
                        break;
                    }
                default:
                    break;
            }
            GameState.setEscapedLabel(57, 2, planetName);
            clearFlaggedEntries();

            setFlagBit(indexOfSlot(GameState.selectedId), true);
            incrementTimer();
        }
        if (id == 2) {
            // phaseTimer is in milliseconds; e.g. 65400 shows as 65 seconds.
            GameState.setEscapedLabel(57, 4, GameState.formatTime(GameState.phaseTimer / 1000));
            if (GameState.betState == 0) {
                GameState.setActiveSimple(26, false);
            }

            GameState.currentKey = 57;
            switch (Display2.getPressedKey()) {
                case 19:
                    fireAction(57, 1);
                    break;
            }
        }
        // Undoes the id 0 setup: pending target, hold, busy count and timer.
        if (id == 1) {
            if (GameState.canSave) {
                GameState.clearPendingTarget();
            }
            releaseHold();
            decrementBusyCount();
            decrementTimer();
            GameState.applyLayout();
        }

        if (id == 5) {
            switch (event) {
                case 1:
                    Display2.clearKeys();
                    decrementTimer();
                    GameState.selectChannel(35);
                    setFlagBit(26, false);
                    GameState.setActiveSimple(26, false);
                    break;
                case 5:
                    GameState.selectChannel(17);
                    handleClick(GameState.selectedKind, GameState.selectedItem);
                    setFlagBit(26, false);
                    GameState.setActiveSimple(26, false);
                    break;
            }
        }
        if (id == 3) {
            drawBackground();
        }

    }

     private static void applyEffects(Entity unit, int ii, int ind, int ind2) {
        byte unitType = unit.command;
        int tMax = GameState.getTable(19)[unitType][9];
        // Below the column 9 threshold nothing is written.
        boolean inRange = unit.facing2 >= tMax;
        int maxOff = ind2 - ind;
        int off = 0;
        int tStatus = GameState.statusOf(7);
        boolean status = (tStatus == 1 && unitType == 18);

        // Entries sit at every second column from 11; e.g. ind 4, ind2 6 reads columns 11, 13 and
        // 15.
        for (int jj = 0; jj <= maxOff; jj++) {
            int rT = GameState.getTable(19)[unitType][11 + (jj << 1)];
            if (rT == -1) {
                continue;
            }
            boolean canAttack = Entity.canAttackTarget(rT);
            if ((canAttack || status) && inRange) {
                if (status) {
                    // Under status 7 on unit type 18, every listed entry is drawn as tile 9
                    // whether or not it can be attacked.
                    rT = 9;
                }
                int col1 = Entity.getTileFlag(rT, 1);
                int col2 = Entity.getTileFlag(rT, 2);
                GameState.setShortAt(ii, ind + off, 5, col1);
                GameState.setShortAt(ii, ind + off, 6, col2);
                GameState.setVisible(ii, ind + off, true);
                // off grows only on a write, so shown slots fill from ind with no gaps and slots
                // past off are left as they were.
                off++;
            }
        }
    }

    public static void updateProgressBar() {
        int maxS = GameState.getTable(20)[GameState.difficulty][1];
        // Points are split over two shorts, stats[5] the high half and stats[6] the low half; e.g.
        // 1 and 500 give 65536 + 500 = 66036.
        int q = (GameState.playerState.values[5] << 16) | GameState.playerState.values[6] & 65535;
        if (GameState.difficulty > 0) {
            // The previous level's column 24 is subtracted, so q counts only what was gained
            // within the current level.
            q -= GameState.getTable(20)[GameState.difficulty - 1][24];
        }

        int percent = 100;
        if (GameState.difficulty < 3) {
            // Integer division truncates, and maxS must be nonzero here; from difficulty 3 on the
            // bar is always 100.
            percent = (q * 100) / maxS;
        }
        setClampedField(58, 37, percent);

        int prev = 0;
        int nxt = 0;
        if (GameState.difficulty < GameState.levelThresholds.length - 1) {
            prev = GameState.levelThresholds[GameState.difficulty];
            nxt = GameState.levelThresholds[GameState.difficulty + 1];
        } else if (GameState.difficulty == GameState.levelThresholds.length - 1) {
            prev = GameState.levelThresholds[GameState.difficulty - 1];
            nxt = GameState.levelThresholds[GameState.difficulty];
            setClampedField(58, 37, 100);
        }
        // Past the last threshold prev and nxt stay 0; values above 32767 do not survive the short
        // cast.
        GameState.layerData[58][38][6] = (short) prev;
        GameState.layerData[58][39][6] = (short) nxt;
    }

    public static void setPageHighlight(int id) {
        int boxTop = 0;
        int boxBottom = 0;
        switch (id) {
            case 0:
                boxTop = 3;
                boxBottom = 10;
                break;
            case 1:
                boxTop = 11;
                boxBottom = 18;
                break;
            case 2:
                boxTop = 19;
                boxBottom = 26;
                break;
            case 3:
                boxTop = 27;
                boxBottom = 34;
                break;
        }
        // Rows 3..34 form four pages of 8; an unknown id leaves the box at 0..0 and clears every
        // row.
        for (int i = 3; i <= 34; i++) {
            int idx = 10;
            // Row type 2 keeps its highlight in column 18, all others in column 10.
            switch (GameState.layerData[58][i][0]) {
                case 1:
                    idx = 10;
                    break;
                case 2:
                    idx = 18;
                    break;
                case 6:
                    idx = 10;
                    break;
            }
            if (i >= boxTop && i <= boxBottom) {
                GameState.layerData[58][i][idx] = 1;
            } else {
                GameState.layerData[58][i][idx] = 0;
            }
        }
    }

    private static boolean hasPendingItem() {
        boolean in = false;
        for (int i = 0; i < GameState.paletteBytes.length; i++) {
            // Stops at the first visible entry; an empty paletteBytes gives false.
            if (GameState.isVisible(21, GameState.paletteBytes[i])) {
                in = true;
                break;
            }
        }
        return in;
    }

    private static void drawCharacterSprites() {
        drawWithClip(GameState.clipRect[0], GameState.clipRect[1], GameState.clipRect[2], GameState.clipRect[3]);
        int mthdId = 0;
        GameState.setCamera(56, GameState.viewport.getX(), GameState.viewport.getY());
        // The clip is restored before the sprite loop, so it only applies to the camera step.
        restoreClip();

        for (int i = 0; i < GameState.saveData.length; i++) {
            if (GameState.saveData[i] != -1) {
                int baseX = 0;
                int baseY = 0;
                byte d = GameState.saveData[i];

                switch (GameState.unitTypeTable[d][5]) {
                    case 0:
                        mthdId = 0;
                        break;
                    case 1:
                        mthdId = 1;
                        break;
                    case 3:
                        mthdId = 3;
                        break;
                    case 5:
                        mthdId = 2;
                        break;
                    // Types 2, 4 and anything above 5 have no slot.
                    default:
                        mthdId = -1;
                        break;
                }

                for (int j = 0; j < GameState.viewport.count; j++) {
                    // Each slot takes three rows of layer 56 from row 1; e.g. slot 2 reads row 7.
                    int xPos = (j * 3) + 1;
                    if ((mthdId) == (j)) {
                        short posX = GameState.layerData[56][xPos][2];
                        short posY = GameState.layerData[56][xPos][3];

                        short animId = GameState.layerData[56][xPos][5];
                        short yOffPos = GameState.layerData[56][xPos][6];

                        int width = GameState.sprites[1][animId].getFrameWidth(yOffPos);
                        int height = GameState.sprites[1][animId].getFrameHeight(yOffPos);
                        baseX = posX - (width >> 1);
                        // Centred on posX; only a sixteenth of the height is lifted, e.g. 32
                        // pixels gives 2.
                        baseY = posY - (height >> 4);
                    }
                }
                // When no slot matches, including mthdId -1, the sprite is drawn at 0,0.
                GameState.sprites[1][19].drawFrame(Display2.graphics, 84, baseX, baseY, 0);
            }
        }
    }

}
