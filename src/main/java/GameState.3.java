import javax.microedition.lcdui.Graphics;

public class GameState extends GameBase implements Drawable, Drawable2, Tickable {

    public static long elapsedTime2;
    public static boolean active = false;
    public static int gameMode;
    public static int mode;

    public static int count;
    public static boolean dirty;
    public static int eventCount;
    public static int actionTimer = -1;
    public static int pendingAction = -1;
    public static byte phase = 0;
    public static Sprite[][] sprites;

    public static short[] tileData = new short[40 * 40];
    /**
     * Each pair is {first index, count} into blockIds, so {19, 6} selects blockIds[19] to
     * blockIds[24]. Indices 0 to 14 belong to no range, and ranges 7 and 8 repeat ids from ranges
     * 5 and 2.
     */
    private static byte[][] blockRanges = {{15, 2}, {17, 2}, {19, 6}, {25, 3}, {28, 1}, {29, 4}, {33, 2}, {35, 2}, {37, 2}};
    private static byte[] blockIds = {54, 52, 36, 33, 30, 26, 24, 19, 18, 11, 7, 31, 47, 37, 43, 13, 23, 49, 51, 25, 34, 35, 40, 41, 58, 45, 46, 48, 50, 21, 22, 17, 27, 42, 38, 17, 27, 40, 58};
    static SaveData playerState;
    static int[] thresholds;
    static int[] activeIndices;
    static int activeCount2;
    public static int currentScene;
    public static byte pendingEntry;
    public static String[] labels2;
    public static short[] labelIds;
    static short[][] entries;
    static byte[][][] cellFlags;
    static short[][][][] cellRects;
    static int[] queueIndices;
    static int queueCount;
    static boolean waitingForTarget;
    static int targetId;
    static short[][][] layerData;
    static short[][][] defaultScreenData;
    private static int[] layerStamp;
    static short[][] layerFlags;
    static String[][] labels;
    public static Sprite[] bars;
    public static int frameDelay;
    public static byte resultCode;
    public static int[][] itemStats;

    public static String textFromCode(int code) {
        // The low 10 bits are the key and the rest is the group. For example, 3077 gives key 5 in
        // group 3.
        return lookupText(code - (code >> 10 << 10), code >> 10);
    }

    public static String lookupText(int key, int group) {

        if (group == 3 || group == 4 || group == 5) {

            int index = -1;
            for (int i = 0; i < labelIds.length; i++) {
                // labelIds holds offsets without their group, so equal offsets from groups 3, 4
                // and 5 resolve to the first one stored. The key must be present in labelIds.
                if (labelIds[i] == key) {
                    index = i;
                    break;
                }
            }

            return labels2[index];
        }

        // For example, group 1 with key 7 reads text 1031.
        return GameBase.textAt(group * 1024 + key % 2048);
    }

    public static final String replaceAllOccurrences(String str, String oldStr, String newStr) {
        int i = 0;
        StringBuffer stringbuffer = new StringBuffer();
        while ((i = str.indexOf(oldStr)) != -1) {
            stringbuffer.append(str.substring(0, i) + newStr);
            // Scanning resumes after the inserted text, so newStr itself is never replaced.
            str = str.substring(i + oldStr.length());
        }

        stringbuffer.append(str);
        return stringbuffer.toString();
    }

    public static boolean hasIconMarker(String str) {
        return str.indexOf("#5") != -1;
    }

    static void drawSelectableList(Graphics g, Sprite sprite, String text, short[] ranges, int x, int y, int align) {
        int lineH = sprite.getAscent() + sprite.getDescent();
        int sel = text.indexOf("#5");
        // ranges[0] holds the number of lines.
        int[] rStarts = new int[ranges[0]];
        int[] rLens = new int[ranges[0]];
        int activeIdx = 0;
        for (int i = 0; i < ranges[0]; i++) {
            rStarts[i] = Sprite.getRangeStart(ranges, i);
            rLens[i] = Sprite.getRangeLength(ranges, i);
        }

        for (int i = 0; i < ranges[0]; i++) {
            // When there is no "#5", or it lies outside every range, the first line stays active.
            if (sel >= rStarts[i] && sel <= rStarts[i] + rLens[i]) {
                activeIdx = i;
                break;
            }
        }

        for (int i = 0; i < ranges[0]; i++) {
            // The active line moves down 2 pixels and every later line moves down 5. Earlier lines
            // stay on the plain line grid.
            if (activeIdx == i) {
                drawMarkupText(g, sprite, text, x, y + lineH * i + 2, rStarts[i], rStarts[i] + rLens[i], align);
            } else if (activeIdx + 1 <= i) {
                drawMarkupText(g, sprite, text, x, y + lineH * i + 5, rStarts[i], rStarts[i] + rLens[i], align);
            } else {
                drawMarkupText(g, sprite, text, x, y + lineH * i, rStarts[i], rStarts[i] + rLens[i], align);
            }
        }
    }

    // A backslash followed by a digit selects a palette; "#5" draws the marker icon.
    static void drawMarkupText(Graphics g, Sprite sprite, String text, int x, int y, int start, int end, int anchor) {
        int totalW = 0;
        int h = sprite.getHeight();
        for (int i = start; i < end; i++) {
            // The width includes the markup characters, so escapes and markers shift anchored text
            // by their glyph widths.
            totalW += sprite.getCharWidth(text.charAt(i));
        }

        // These bits are the MIDP Graphics anchors RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER 2,
        // giving the mask 0x2B. For example, a width of 40 with HCENTER moves x left by 20. LEFT,
        // TOP and BASELINE leave the position unchanged.
        if ((anchor & 0x2B) != 0) {
            if ((anchor & 0x8) != 0) {
                x -= totalW;
            } else if ((anchor & 0x1) != 0) {
                x -= totalW >> 1;
            }

            if ((anchor & 0x20) != 0) {
                y -= h;
            } else if ((anchor & 0x2) != 0) {
                y -= h >> 1;
            }
        }

        int cursorX = x;
        int cursorY = y;

        for (int i = start; i < end; ++i) {
            char chToDraw;
            // The character after a backslash or '#' is read without a bound check, so text must
            // not end in either one.
            if ((chToDraw = text.charAt(i)) == '\\' && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                if (chToDraw == '\\' && text.charAt(i + 1) == '0') {
                    sprite.setPalette(0);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '1') {
                    sprite.setPalette(1);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '2') {
                    sprite.setPalette(2);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '3') {
                    sprite.setPalette(3);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '4') {
                    sprite.setPalette(4);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '5') {
                    sprite.setPalette(5);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '6') {
                    sprite.setPalette(6);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '7') {
                    sprite.setPalette(7);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '8') {
                    sprite.setPalette(8);
                } else {
                    // Only '9' reaches this point, because the outer test already requires a
                    // digit.
                    sprite.setPalette(9);
                }

                // This skips the digit so that it is not drawn.
                ++i;
            } else if (chToDraw == '#' && text.charAt(i + 1) == '5') {
                sprites[1][17].setFrame(1);
                sprites[1][17].drawFrame(g, 43, cursorX, cursorY, 0);
                cursorX += sprites[1][17].getFrameWidth(1);
            } else if (chToDraw != '5' || text.charAt(i - 1) != '#') {
                int c;
                if ((c = sprite.charToGlyph(chToDraw)) == -1) {

                    // Characters that have no glyph still advance the cursor by their width.
                    cursorX += sprite.getCharWidth(chToDraw);
                } else {
                    sprite.drawFrame(g, c, cursorX, y, 0);
                    cursorX += sprite.getCharWidth(chToDraw);
                }
            }
        }

    }

    static String fillPlaceholders(String string, String substrings[], char old) {
        int j = 0;
        String result = "";
        for (int i = 0; i < string.length(); i++) {
            // Each marker consumes the next substring in order. More markers than substrings
            // throws, and extra substrings are ignored.
            if (string.charAt(i) == old) {
                result += substrings[j];
                j++;
            } else {
                result += string.charAt(i);
            }
        }

        return result;
    }

    public static void setMenuEntries(int type, String name) {
        int font = 3;
        int[] selectedIndices = collectIds(type);
        int textId = 3072;
        String[] nameStrings2 = new String[selectedIndices.length + 1];
        short[] textIds = new short[selectedIndices.length + 1];

        int i;
        for (i = 0; i < selectedIndices.length; ++i) {
            if (selectedIndices[i] > thresholds[1]) {
                textId = 5120;
                font = 5;
            } else if (selectedIndices[i] > thresholds[0]) {
                textId = 4096;
                font = 4;
            } else {
                textId = 3072;
                font = 3;
            }

            GameBase.setSection(name, font);
            // labelIds stores the offset inside the group, not the full id. For example, id 4100
            // in the 4096 band becomes 4 and is read back as text 4 + (4 << 10).
            textIds[i] = (short) (selectedIndices[i] - textId);
            nameStrings2[i] = GameBase.textAt(textIds[i] + (font << 10));
            GameBase.clearSection(font);
        }

        GameBase.setSection(name, 5);
        // The text index always comes out as 5310, because textId equals font << 10 for every pair
        // set above. textIds keeps only the offset 5310 - textId, which is the form lookupText
        // expects.
        nameStrings2[i] = GameBase.textAt(5310 - textId + (font << 10));
        textIds[i] = (short) (5310 - textId);
        GameBase.clearSection(font);
        int z = 0;
        String[] strings = null;
        short[] ids = null;
        if (labels2 != null) {
            // The previous list always ends with the single 5310 entry appended last time. z =
            // length - 1 keeps everything but that entry, so the list never holds more than one
            // trailing entry.
            z = labels2.length - 1;
            strings = new String[z];
            ids = new short[z];

            int m;
            for (m = 0; m < z; m++) {
                strings[m] = labels2[m];
                ids[m] = labelIds[m];
                labels2[m] = null;
            }

            for (m = 0; m <= 0; m++) {
                labels2[z + m] = null;
            }

            labels2 = null;
            labelIds = null;
        }

        labels2 = new String[z + nameStrings2.length];
        labelIds = new short[labels2.length];
        int zz = 0;

        int z2;
        for (z2 = 0; z2 < z; ++z2) {
            labels2[zz] = strings[z2];
            labelIds[zz] = ids[z2];
            strings[z2] = null;
            ++zz;
        }

        for (z2 = 0; z2 < nameStrings2.length; ++z2) {
            labels2[zz] = nameStrings2[z2];
            labelIds[zz] = textIds[z2];
            nameStrings2[z2] = null;
            ++zz;
        }

    }

    static final boolean isConnected() {
        if (playerState.flags[14] == 1) {
            return true;
        }
        return false;
    }

    static int findEntryIndex(int[] filter, int team, int currentAlly) {
        // The result is a position in filter. Slot 6 holds the team and slot 2 must be 0. A -1 in
        // filter marks an empty slot, and currentAlly -1 accepts any entry.
        for (int i = 0; i < filter.length; i++) {
            if (filter[i] != -1 && entries[filter[i]][6] == team && entries[filter[i]][2] == 0 && (currentAlly == -1 || currentAlly == filter[i])) {
                return i;
            }
        }

        return -1;
    }

    static int findEntryFor(int[] filter, Unit unit) {
        if (unit != null) {
            return findEntryIndex(filter, unit.team, -1);
        }

        return -1;
    }

    static void selectEntry(boolean useQueue, Unit selectedSprite) {
        Unit.active = selectedSprite;
        int alliance = 0;
        int currentAlly = 0;
        boolean inRange = false;

        int idx;
        alliance = -1;
        // The first queued entry found wins. In queue mode only entries with team -1 match;
        // otherwise entries of the active unit's team match. With no active unit outside queue
        // mode, nothing matches.
        for (currentAlly = 0; currentAlly < queueIndices.length; ++currentAlly) {
            if (useQueue || Unit.active == null || queueIndices[currentAlly] == -1) {
                inRange = useQueue && queueIndices[currentAlly] != -1 && entries[queueIndices[currentAlly]][6] == -1;
            } else {
                inRange = entries[queueIndices[currentAlly]][6] == Unit.active.team;
            }

            if (queueIndices[currentAlly] != -1 && inRange) {
                alliance = queueIndices[currentAlly];
                break;
            }
        }

        if (alliance >= 0) {
            idx = alliance;

            // This finds the same slot the scan above stopped at and frees it.
            for (int i = 0; i < queueIndices.length; ++i) {
                if (queueIndices[i] != -1 && queueIndices[i] == idx) {
                    GameLogic.removeQueued(queueIndices[i]);
                    queueIndices[i] = -1;
                    --queueCount;
                    refreshStatus();
                    break;
                }
            }

            setFlag(4);
            refreshStatus();
        }

        // Here, alliance -1 accepts any entry. When useQueue is false, selectedSprite must be
        // non-null because its team is read.
        if (useQueue) {
            idx = findEntryIndex(activeIndices, -1, alliance);
        } else {
            pendingEntry = -1;
            idx = findEntryIndex(activeIndices, Unit.active.team, alliance);
        }

        if (idx >= 0) {
            // idx is a position in activeIndices, not an entry index.
            GameLogic.activateEntry(idx);
        }
    }

    static boolean allEntriesDone() {
        // Returns true when entries is empty.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][2] != 1) {
                return false;
            }
        }

        return true;
    }

    static boolean triggerEvents(int type, int param, int rule, int time) {
        boolean triggered = false;
        for (int k = 0; k < activeCount2; ++k) {
            int i = activeIndices[k];
            for (int j = 0; j < cellFlags[i].length; j++) {
                // A cell with byte 1 equal to 1 is excluded. Every matching cell fires, so one
                // call can fire several commands.
                if (cellFlags[i][j][1] != 1) {
                    int cmdIdx;
                    // The command cursor is a little-endian short in bytes 2 and 3. Cells whose
                    // cursor has passed the last command are skipped.
                    if ((cmdIdx = toShort(cellFlags[i][j][2], cellFlags[i][j][3])) < cellRects[i][j].length) {
                        short[] data = cellRects[i][j][cmdIdx];
                        int board = data[0];
                        if (data[1] == 0) {
                            switch (type) {
                                case 0:
                                case 3:
                                    // The tutorial scroll runs at most once, because tutorialState
                                    // is cleared on first use.
                                    if (currentScene == 24) {

                                        Unit unit = Unit.board[0][0][0];
                                        if (Unit.tutorialState == 1) {
                                            Unit.tutorialState = 0;
                                            Unit2.scrollTo(unit.posX, unit.posY - 60, 0, false);

                                        }
                                    }

                                    if (board == 104 && param == data[3]) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                        Unit.fast = false;
                                    }
                                    break;

                                case 1:

                                    if (board == 102 && param == i) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 2:
                                    if (board == 101 && data[5] == 1 && param == data[3] && rule == data[4]) {
                                        GameLogic.fireCommand(i, j);
                                        GameLogic.setCursor(-1, -1);

                                        if (param == 39 && statusOf(136) == 1 && isConnected()) {
                                            Unit2.onAction(param, rule);
                                        }

                                        triggered = true;
                                    }

                                    break;

                                case 4:
                                    // reloadLevelImages is called only for 103 rows, and the
                                    // command fires when it returns false.
                                    if (board == 103 && !GameLogic.reloadLevelImages()) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 13:
                                    if (board == 110) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 14:
                                    if (board == 106 && (param == data[3] || data[3] == 255)) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 15:
                                    if (board == 107 && (param == data[3] || data[3] == 255)) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 21:
                                    // The value 254 in slot 3 matches any param except 255.
                                    if (board == 113 && (param == data[3] || param != 255 && data[3] == 254)) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 23:
                                    if (board == 115) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 24:
                                    if (board == 116 && (param == data[3] || data[3] == 255)) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 26:
                                    if (board == 118 && data[3] == param) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 28:
                                    if (board == -5 && param == data[3]) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 29:
                                    // The value 255 in slot 3 or slot 4 acts as a wildcard.
                                    if (board == -6 && (param == data[3] || data[3] == 255) && (rule == data[4] || data[4] == 255)) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 30:
                                    if (board == -7) {
                                        int matched = 0;
                                        short want = data[4];

                                        for (int u = 0; u < Unit.board[0][1].length; ++u) {
                                            Unit candidate;
                                            if ((candidate = Unit.board[0][1][u]) != null) {
                                                Unit2 unit2 = (Unit2) candidate;
                                                Unit unit = unit2;
                                                // A want of 255 matches any facing, and 254 matches
                                                // only facings whose itemStats slot 16 is 0.
                                                if (unit2.cellStates == 0 && unit.kind2 == data[5] && (want == 255 || want == 254 && itemStats[unit.facing][16] == 0 || want == unit.facing)) {
                                                    ++matched;
                                                }
                                            }
                                        }

                                        // The count is stored little-endian in bytes 8 and 9
                                        // before the comparison, so it is kept even when the
                                        // threshold is not reached.
                                        cellFlags[i][j][8] = (byte) matched;
                                        cellFlags[i][j][9] = (byte) (matched >>> 8);
                                        if (matched >= data[3]) {
                                            GameLogic.fireCommand(i, j);
                                            triggered = true;
                                        }
                                    }
                                    break;

                                case 33:
                                    if (board == -9 && (param == data[3] || data[3] == 255) && (rule == data[4] || data[4] == 255 || param == 8 && data[4] == 254 && itemStats[rule][16] == 0)) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 34:
                                    if (board == -10 && (param == data[3] || data[3] == 255) && (rule == data[4] || data[4] == 255) && (time == data[5] || data[5] == 255)) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 46:
                                    if (board == -25) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 52:
                                    if (board == -30 && param == data[3]) {
                                        GameLogic.fireCommand(i, j);
                                        triggered = true;
                                        resultCode = -1;
                                    }
                                    break;

                                case 100:
                                    if (waitingForTarget && param == targetId) {
                                        // This advances the cursor past two commands without
                                        // firing and does not count as triggered.
                                        int nn = toShort(cellFlags[i][j][2], cellFlags[i][j][3]);
                                        nn += 2;
                                        cellFlags[i][j][2] = (byte) nn;
                                        cellFlags[i][j][3] = (byte) (nn >>> 8);
                                        waitingForTarget = false;
                                        targetId = -1;
                                    }
                                    break;

                                case 200:

                                    // This is the same as case 2, except that slot 5 may also be
                                    // 0.
                                    if (board == 101 && (data[5] == 0 || data[5] == 1) && param == data[3] && rule == data[4]) {
                                        GameLogic.fireCommand(i, j);
                                        GameLogic.setCursor(-1, -1);
                                        triggered = true;
                                    }
                            }
                        }
                    }
                }
            }
        }

        if (triggered) {
            setFlag(6);
        }

        return triggered;
    }

    public static int indexOfId(int id) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][1] == id) {
                return i;
            }
        }

        return -1;
    }

    public static int statusOf(int id) {
        int idx;
        if ((idx = indexOfId(id)) != -1) {
            // Completion in slot 2 takes priority over slot 3. Unknown ids give 0.
            if (entries[idx][2] == 1) {
                return 2;
            }

            if (entries[idx][3] == 1) {
                return 1;
            }
        }

        return 0;
    }

    public static short toShort(byte b0, byte b1) {
        // For example, bytes 0x34 and 0x12 give 0x1234, and two -1 bytes give -1.
        return (short) (b0 & 255 | (b1 & 255) << 8);
    }

    public static int[] collectIds(int start) {
        // At most 42 ids fit; one more throws ArrayIndexOutOfBoundsException.
        int[] ids = new int[42];
        int count = 0;
        Object object = null;

        for (int i = 0; i < cellRects[start].length; i++) {
            short[][] ranges = cellRects[start][i];

            for (int j = 0; j < ranges.length; j++) {
                short nType = ranges[j][1];
                short nCode = ranges[j][0];
                // Slot 1 is the condition type and slot 0 is the code, as in triggerEvents. A -1
                // in slot 2 is skipped.
                if (nType == 1 && nCode == 22) {
                    if (ranges[j][2] != -1) {
                        ids[count++] = ranges[j][2];
                    }
                } else if (nType == 0 && nCode == -4) {
                    ids[count++] = ranges[j][4];
                }
            }
        }

        int[] cids = new int[count];
        System.arraycopy(ids, 0, cids, 0, count);
        return cids;
    }

    static void snapshotLayer(int blockId) {
        if (defaultScreenData[blockId] == null) {
            return;
        } else {
            if (layerData[blockId] == null) {
                layerData[blockId] = new short[defaultScreenData[blockId].length][];

                for (int i = 0; i < defaultScreenData[blockId].length; ++i) {
                    layerData[blockId][i] = new short[defaultScreenData[blockId][i].length];
                    System.arraycopy(defaultScreenData[blockId][i], 0, layerData[blockId][i], 0, layerData[blockId][i].length);
                }

                applyFlags(blockId, false);
            }

        }
    }

    private static void loadBlock(int idx) {
        // Only the first id of the range is checked. Once range 5 or range 2 is loaded, loading
        // range 7 or range 8 does nothing because their first ids are already present.
        if (defaultScreenData[blockIds[blockRanges[idx][0]]] != null) {
            return;
        } else {
            GameBase.beginBlock("/6");

            int i;
            for (i = 0; i < blockIds.length; ++i) {
                if (i >= blockRanges[idx][0] && i < blockRanges[idx][0] + blockRanges[idx][1]) {
                    GameLogic.loadBlockData(blockIds[i]);
                }
            }

            GameBase.endBlock();
        }
    }

    static void unloadBlock(int idx) {
        int i;
        for (i = 0; i < blockIds.length; ++i) {
            int blockId = blockIds[i];
            // An id listed in two ranges is freed by unloading either range. layerData is left as
            // it is here.
            if (i >= blockRanges[idx][0] && i < blockRanges[idx][0] + blockRanges[idx][1]) {
                layerFlags[blockId] = null;
                if (defaultScreenData[blockId] != null) {
                    for (int j = 0; j < defaultScreenData[blockId].length; ++j) {
                        defaultScreenData[blockId][j] = null;
                        if (labels[blockId] != null && labels[blockId].length > 0) {
                            labels[blockId][j] = null;
                        }
                    }

                    defaultScreenData[blockId] = null;
                    labels[blockId] = null;
                }
            }
        }

    }

    // Turns the -3 / -2 markers in slot 6 into the 0x400 / 0x200 bits of the animation id.
    private static void applyFlags(int id, boolean flipped) {
        for (int i = 0; i < layerData[id].length; ++i) {
            short[] data;
            // With flipped false, the markers are rewritten in the default rows, not in layerData.
            // The loop bound comes from layerData, so it must have at least as many rows as the
            // defaults.
            if ((data = !flipped ? defaultScreenData[id][i] : layerData[id][i])[0] == 1) {
                int flags;
                if ((flags = data[7]) >= 0) {
                    switch (data[6]) {
                        case -3:
                            flags |= 1024;
                            break;

                        case -2:
                            flags |= 512;
                    }

                    // Slot 6 is the current frame in updateAnimations, so every converted row
                    // restarts at frame 0, including rows that had no marker.
                    data[6] = 0;
                    data[7] = (short) flags;
                }
            }
        }

    }

    static void resetLayer(int idx) {
        int i;
        int j;
        if (layerData[idx] == null || defaultScreenData[idx] == null) {
            return;
        }

        // The buffers are rebuilt only when the row count differs from the defaults. Otherwise the
        // rows are overwritten in place.
        if (layerData[idx] != null && defaultScreenData[idx] != null && (layerData[idx] == null || layerData[idx].length != defaultScreenData[idx].length)) {
            for (i = 0; i < layerData[idx].length; ++i) {
                layerData[idx][i] = null;
            }

            layerData[idx] = null;
            layerFlags[idx] = null;
            labels[idx] = null;
            layerData[idx] = new short[defaultScreenData[idx].length][];

            for (i = 0; i < defaultScreenData[idx].length; ++i) {
                layerData[idx][i] = new short[defaultScreenData[idx][i].length];
            }

            layerFlags[idx] = new short[layerData[idx].length];
            labels[idx] = new String[layerData[idx].length];
        }

        for (i = defaultScreenData[idx].length - 1; i >= 0; --i) {
            // Slot 4 counts the fields after the five fixed ones, so only 5 + row[4] shorts are
            // copied. For example, row[4] = 13 copies slots 0 to 17. Existing rows must be at
            // least that long, because they are only reallocated when the row count changes.
            for (j = 5 + defaultScreenData[idx][i][4] - 1; j >= 0; --j) {
                layerData[idx][i][j] = defaultScreenData[idx][i][j];
            }

            layerFlags[idx][i] = 0;
            // Type 2 rows keep their text code in slot 17 and type 6 rows keep it in slot 11. A
            // negative code means the row has no label.
            if (layerData[idx][i][0] == 2 && layerData[idx][i][17] >= 0) {
                labels[idx][i] = textFromCode(layerData[idx][i][17]);
            } else if (layerData[idx][i][0] == 6 && layerData[idx][i][11] >= 0) {
                labels[idx][i] = textFromCode(layerData[idx][i][11]);
            } else {
                labels[idx][i] = null;
            }
        }

    }

    static void setShortAt(int idx, int entry, int field, int value) {
        layerData[idx][entry][field] = (short) value;
    }

    static void updateAnimations(int idx) {
        int elapsed = GameBase.frameTime;
        int id = idx;
        // The stamp ensures that repeated calls within one frame advance each layer at most once.
        if (layerData[id] != null && layerStamp[id] != GameBase.frameStamp) {
            layerStamp[id] = GameBase.frameStamp;

            for (int i = 0; i < layerData[id].length; ++i) {
                short length = 0;
                idx = i;
                short end = 0;
                short[] data;
                if ((data = layerData[id][idx])[0] == 1) {
                    short image = data[5];
                    Sprite sprite = bars[image];
                    short currentFrame = data[6];
                    short animationId;
                    if ((animationId = data[7]) >= 0 && sprite != null) {
                        // Slot 12 accumulates time on the current frame. At most one frame is
                        // stepped per call and any leftover time is dropped. For example, a delay
                        // of 3 with frameDelay 50 needs 150 in slot 12.
                        int time = data[12] + elapsed;
                        int n8;
                        // Animations flagged with 0x600 play once and stop on their last frame.
                        if ((animationId & 1536) != 0) {
                            // -1537 is ~0x600, so this clears both flag bits and leaves the
                            // sprite's animation id.
                            n8 = animationId & -1537;
                            int frameCount = sprite.getFrameCount(n8);
                            if (currentFrame < frameCount - 1) {
                                if (time >= sprite.getFrameDelay(n8, currentFrame) * frameDelay) {
                                    time = 0;
                                    data[6] = (short) ((currentFrame + 1) % frameCount);
                                    // Slot 9 is set when the last frame is reached. It stays set,
                                    // because this branch stops advancing from then on.
                                    if (data[6] == frameCount - 1) {
                                        data[9] = 1;
                                    }
                                }
                            } else {
                                data[12] = 1;
                                // Rows flagged 0x400 also clear slot 10 when finished; rows
                                // flagged 0x200 leave it unchanged.
                                if ((data[7] & 1024) != 0) {
                                    data[10] = 0;
                                }
                            }
                        } else {
                            n8 = sprite.getFrameCount(animationId);
                            if (time >= sprite.getFrameDelay(animationId, currentFrame) * frameDelay) {
                                time = 0;
                                data[6] = (short) ((currentFrame + 1) % n8);
                            }
                        }

                        data[12] = (short) time;
                    }
                }
            }

        }
    }
}
