/*
 * Keeps the game screen's shared state in static fields and provides the helpers that work on it.
 * Each frame, collectActiveUnits rebuilds activeUnits from the dirty entries of entities, and
 * relocateAround later reads that list. Text output runs through getLocalizedText and
 * getGlyphString, then formatNumber and fillPlaceholders, then drawLines and drawSegment; the page
 * 3 to 5 strings come from the table that buildGlyphTable merges. selectTarget consumes
 * pendingList, and applyTriggers checks one game event against the current step of each active
 * trigger row in rowFlags and tileData.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseCanvas implements Updatable, Resources, DrawListener {
    /**
     * Assigns a one-element array to defaultLimits and reads its first value back, so defaultLimit
     * starts at 10; formatNumber passes it to formatWithPad as the pad width.
     */
    public static int defaultLimit = (defaultLimits = new int[]{10})[0];
    public static boolean active;
    public static boolean halted = false;
    private static int mode;
    public static long activeTime;
    public static long frameTime;
    public static long deadline;
    public static boolean finished = false;
    public static int state;
    public static int counter;
    /**
     * drawSegment draws the "#5" icon with cellGrid[1][17].
     */
    public static Sprite[][] cellGrid;
    /**
     * relocateAround uses this as the row stride of the cell index, so one row up or down is a
     * difference of dataLength.
     */
    static int dataLength;
    /**
     * Number of leading entities slots that collectActiveUnits scans; null slots inside that range
     * are skipped.
     */
    static int objectCount;
    /**
     * Number of valid leading entries in activeUnits; collectActiveUnits resets it to 0 and
     * refills it, so only the latest call's entries count.
     */
    static int activeCount;
    static Actor[] entities;
    static Actor[] activeUnits;
    static ActorData effectList;
    static ActorData player;
    static String[] messageArgs;
    /**
     * buildGlyphTable compares each id against element 0, then element 1, to choose glyph page 3,
     * 4 or 5.
     */
    static int[] levelThresholds;
    static int[] activeIds;
    static int activeIdCount;
    public static int currentLevel;
    public static byte pendingSide;
    /**
     * Parallel to glyphCodes: getGlyphString finds a code there and returns the name at the same
     * position.
     */
    public static String[] glyphNames;
    public static short[] glyphCodes;
    /**
     * Rows indexed by id: column 6 is matched against an actor's kind2 (or -1 for support
     * entries), and column 2 is 0 while pending and 1 once done.
     */
    static short[][] itemTable;
    /**
     * Per active id and trigger row: byte 1 equal to 1 disables the row, bytes 2 and 3 hold the
     * current step index as a low/high pair, and bytes 8 and 9 receive the event 30 count.
     */
    static byte[][][] rowFlags;
    /**
     * Steps per active id and row: element 0 is the event code, element 1 must be 0 for the step
     * to be checked, and elements 3 to 5 are its parameters, where 255 acts as a wildcard in
     * several events.
     */
    static short[][][][] tileData;
    /**
     * Slots hold itemTable ids or -1 for empty; pendingCount is lowered when selectTarget clears a
     * slot.
     */
    static int[] pendingList;
    static int pendingCount;
    /**
     * While set, event 100 in applyTriggers skips the matching row two steps ahead and then clears
     * both this flag and inputTarget.
     */
    static boolean waitingForInput;
    static int inputTarget;
    public static byte pendingAction;
    public static int[][] itemData;

    /**
     * Gives no bounds check on activeUnits, so it must have room for every actor listed, including
     * rank 6 and 7 actors that can be listed once in each pass.
     */
    static void collectActiveUnits() {
        activeCount = 0;
        int i;
        // First pass: ranks 6 and 7 are refreshed and listed before all others
        for (i = 0; i < objectCount; i++) {
            Actor actor;
            if ((actor = entities[i]) == null || !actor.isDirty())
                continue;
            switch (actor.rank) {
                case 6:
                case 7:
                    actor.refresh();
                    activeUnits[activeCount++] = actor;
                    break;
                default:
                    break;
            }
        }
        // Rank 6 and 7 actors that are still dirty after refresh are advanced and listed a second
        // time here.
        for (i = 0; i < objectCount; i++) {
            Actor actor;
            if ((actor = entities[i]) == null || !actor.isDirty())
                continue;
            switch (actor.rank) {
                // Every rank 2 actor gets its collision check and sprite fix, but only kinds 1 and
                // 2 enter the list; the result of checkCollision is ignored.
                case 2:
                    {
                        if (((Unit) actor).kind == 2 || ((Unit) actor).kind == 1)
                            activeUnits[activeCount++] = actor;
                    }
                    ScreenController.checkCollision(actor);
                    Actor.fixSprite((Unit) actor);
                    break;
                // Ranks 3 and 4 are disposed and then listed only when checkCollision returns
                // true; otherwise they are left untouched.
                case 3:
                    if (ScreenController.checkCollision(actor)) {
                        actor.dispose();
                        activeUnits[activeCount++] = actor;
                    }
                    break;
                case 4:
                    if (ScreenController.checkCollision(actor)) {
                        actor.dispose();
                        activeUnits[activeCount++] = actor;
                    }
                    break;
                // Rank 5 fixes its sprite in both branches, but only a colliding actor updates its
                // animation and enters the list.
                case 5:
                    if (ScreenController.checkCollision(actor)) {
                        Actor.fixSprite((Unit) actor);
                        ((Unit) actor).updateAnimation();
                        activeUnits[activeCount++] = actor;
                    } else {
                        Actor.fixSprite((Unit) actor);
                    }
                    break;
                case 6:
                case 7:
                    actor.advance();
                    activeUnits[activeCount++] = actor;
                    break;
                default:
                    break;
            }
        }

    }

    // Moves listed actors of kind 0 or 13 that stand inside the unit's footprint to just outside it.
    public static void relocateAround(Unit unit) {
        // Reads only the actors that the last collectActiveUnits call listed, so actors added
        // since then are not moved.
        for (int i = 0; i < activeCount; i++) {
            Actor other;
            if ((other = activeUnits[i]).kind == 0 || other.kind == 13) {
                int tile = Actor.cellIndex(other.posX, other.posY);
                int p = Actor.cellIndex(unit.posX, unit.posY);
                int r = -1, c = -1;
                // Footprint row j runs from p - j*dataLength rightward for size cells, so it grows
                // upward and to the right from the unit's anchor cell. With dataLength 10, size 2
                // and p 55, row 0 is 55 to 56 and row 1 is 45 to 46; r is the row offset found and
                // c the column offset.
                for (int j = 0; j < unit.size; j++) {
                    int min = p - (j * GameScreen.dataLength);
                    if (tile >= min && tile < min + unit.size) {
                        r = j;
                        c = tile - min;
                        break;
                    }
                }
                if (r != -1 && c != -1) {
                    // With the example above, tile 45 gives r 1, c 0, so it moves down (r+1) rows
                    // to 65. Tile 55 gives r 0, c 0, so it moves right size-c cells to 57.
                    if (r > c)
                        tile += (r + 1) * GameScreen.dataLength;
                    else
                        tile += unit.size - c;

                    // Adds 24 to the x pixel, the same offset that buildUnitRecord adds to posX
                    // before converting a position to a grid column.
                    other.moveTo(Actor.gridToPixel(tile) + 24, Actor.gridToPixelY(tile));
                }
            }
        }
    }

    /**
     * Builds a type 3 record of 23 shorts, appends it to effectList and bumps the counter, so
     * every call adds one entry.
     */
    static ActorData buildUnitRecord(int status, int job, int group, int side, int pos, int bonus, int HP, int maxHP, int attack, int defense, int posX, int posY) {
        ActorData creature = new ActorData();
        creature.type = 3;
        creature.data = new short[23];
        // The id is one more than the value that allocateId returns for type 3 records in
        // effectList.
        creature.data[0] = (short) (ActorData.allocateId(effectList, 3) + 1);
        creature.data[1] = (short) status;
        creature.data[2] = (short) job;
        creature.data[3] = (short) group;
        // side, pos and bonus are split into high and low 16-bit halves: pos 0x00012345 stores
        // 0x0001 in element 6 and 0x2345 in element 7. HP to posY are plainly cast to short.
        creature.data[4] = (short) (side >> 16);
        creature.data[5] = (short) side;
        creature.data[6] = (short) (pos >> 16);
        creature.data[7] = (short) pos;
        creature.data[8] = (short) (bonus >> 16);
        creature.data[9] = (short) bonus;
        creature.data[10] = (short) HP;
        creature.data[11] = (short) maxHP;
        creature.data[12] = (short) attack;
        creature.data[13] = (short) defense;
        creature.data[14] = (short) posX;
        creature.data[15] = (short) posY;
        creature.data[16] = -1;
        creature.data[17] = -1;
        creature.data[18] = -1;
        creature.data[19] = 0;
        // Grid coordinates come from the pixel position shifted 24 right for the column and 12
        // down for the row.
        creature.data[21] = (short) Actor.gridX(posX + 24, posY);
        creature.data[22] = (short) Actor.colFor(posX, posY + 12);
        creature.data[20] = 0;
        creature.status = 0;
        effectList.add(creature);
        GameScreen.incrementCounter();
        return creature;
    }

    /**
     * The section sits above bit 10 and the position in the low 10 bits: index 3077 gives section
     * 3 and position 5, and index 143 gives section 0 and position 143.
     */
    public static String getLocalizedText(int index) {
        int lang = index >> 10;
        int sanitizedIndex = index - (lang << 10);
        return getGlyphString(sanitizedIndex, lang);
    }

    /**
     * Sections 3 to 5 are searched in the glyph table by code alone, so the first matching code
     * wins even when pages share a code. If the code is absent, index stays -1 and reading
     * glyphNames throws. Other sections go to BaseCanvas with the key rebuilt from section and
     * position.
     */
    public static String getGlyphString(int pos, int section) {
        if (section == 3 || section == 4 || section == 5) {
            int index = -1;
            for (int i = 0; i < GameScreen.glyphCodes.length; i++) {
                if (glyphCodes[i] == pos) {
                    index = i;
                    break;
                }
            }
            return glyphNames[index];
        }

        return BaseCanvas.getGlyphName((section << 10) + (pos % 2048));

    }

    /**
     * Values below 10000 are only padded. Larger values fill text 143: '%' gets Num/1000 and '#'
     * gets the hundreds and tens of the remainder. For 12345 that gives "12" and "34"; for 12300
     * it gives "12" and "3", because the trailing zero is dropped.
     */
    static String formatNumber(int Num) {
        String s, s2;
        boolean removeWan = false;
        if (Num >= 10000) {
            s = getLocalizedText(143);
            s2 = "" + (Num / 1000);
            Num = (Num % 1000) / 10;
            String subStr = "" + Num;
            if (subStr.length() == 1) {
                subStr = "0" + subStr;
            }
            // When both remainder digits are zero (12000 or 12005), the '#' part is skipped and
            // the template shrinks to "% " plus its last character.
            if (subStr.length() == 2 && subStr.charAt(1) == '0') {
                if (subStr.charAt(0) == '0') {
                    removeWan = true;
                    s = "% " + s.charAt(s.length() - 1);
                } else {
                    subStr = "" + subStr.charAt(0);
                }
            }
            // messageArgs[0] is reused for both substitutions, so the template must hold at most
            // one '%' and one '#'.
            messageArgs[0] = BaseCanvas.formatWithPad(Integer.parseInt(s2), defaultLimit, "\u00a0");
            s2 = GameScreen.fillPlaceholders(s, messageArgs, '%');
            if (!removeWan) {
                messageArgs[0] = subStr;
                s2 = GameScreen.fillPlaceholders(s2, messageArgs, '#');
            }
        } else {
            s2 = BaseCanvas.formatWithPad(Num, defaultLimit, "\u00a0");
        }
        return s2;
    }

    /**
     * Replaces non-overlapping matches from left to right: ("aXbX", "X", "-") gives "a-b-".
     * replaceStr must not be empty, because indexOf("") is 0 and the remaining text would never
     * shrink.
     */
    public static final String replaceAll(String srcStr, String replaceStr, String objStr) {
        StringBuffer dst = new StringBuffer();
        String value = srcStr;
        int indexSrc;
        while ((indexSrc = value.indexOf(replaceStr)) != -1) {
            dst.append(value.substring(0, indexSrc) + objStr);
            value = value.substring(indexSrc + replaceStr.length());
        }
        dst.append(value);
        return dst.toString();
    }

    /**
     * "#5" is the marker that drawSegment turns into the icon frame from cellGrid.
     */
    public static boolean hasIconMarker(String text) {
        return (text.indexOf("#5") != -1);
    }

    static void drawLines(Graphics g, Sprite sprite, String str, short[] is, int x, int y, int stringType) {
        int index = 0;
        int lineHeight = sprite.getRowGap() + sprite.getBaseHeight();
        int atIndex = str.indexOf("#5");
        int[] start = new int[is[0]], sub = new int[is[0]];
        for (int i = 0; i < is[index]; i++) {
            start[i] = Sprite.getOffsetX(is, i);
            sub[i] = Sprite.getOffsetY(is, i);
        }
        // Without a marker atIndex is -1 and no line matches, so index stays 0 and the first line
        // still shifts by 5 and the rest by 10.
        for (int i = 0; i < is[index]; i++) {
            if (atIndex >= start[i] && atIndex <= start[i] + sub[i]) {
                index = i;
                break;
            }
        }
        for (int i = 0; i < is[0]; i++) {
            if (index == i) {
                drawSegment(g, sprite, str, x, y + (lineHeight * i) + 5, start[i], start[i] + sub[i], stringType);
            } else if (index + 1 <= i) {
                drawSegment(g, sprite, str, x, y + (lineHeight * i) + 10, start[i], start[i] + sub[i], stringType);
            } else {
                drawSegment(g, sprite, str, x, y + (lineHeight * i), start[i], start[i] + sub[i], stringType);
            }
        }
    }

    /**
     * Measures the width of characters start to end-1 to apply the anchor, then draws them one at
     * a time, advancing the pen by each character's width.
     */
    static void drawSegment(Graphics g, Sprite sprite, String str, int x, int y, int start, int end, int stringType) {
        int len = 0;
        int sorNum;
        int characterFrame;
        int height = sprite.getTextHeight();
        for (int i = start; i < end; i++) {
            len += sprite.charWidth(str.charAt(i));
        }
        // RIGHT moves x left by the full width and HCENTER by half (a width of 40 gives x-20);
        // BOTTOM and VCENTER do the same with the text height.
        if ((stringType & (Graphics.BOTTOM | Graphics.VCENTER | Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            if ((stringType & Graphics.RIGHT) != 0)
                x -= len;
            else if ((stringType & Graphics.HCENTER) != 0)
                x -= len >> 1;
            if ((stringType & Graphics.BOTTOM) != 0)
                y -= height;
            else if ((stringType & Graphics.VCENTER) != 0)
                y -= (height >> 1);
        }
        sorNum = x;
        characterFrame = y;
        while (start < end) {
            char c = str.charAt(start);
            // A backslash followed by a digit selects sprite frame 0 to 9 and is not drawn. The
            // next character is read, so a backslash or '#' must not be the last character of str.
            if (c == '\\' && str.charAt(start + 1) >= '0' && str.charAt(start + 1) <= '9') {
                if (c == '\\' && str.charAt(start + 1) == '0')
                    sprite.setFrame(0);
                else if (c == '\\' && str.charAt(start + 1) == '1')
                    sprite.setFrame(1);
                else if (c == '\\' && str.charAt(start + 1) == '2')
                    sprite.setFrame(2);
                else if (c == '\\' && str.charAt(start + 1) == '3')
                    sprite.setFrame(3);
                else if (c == '\\' && str.charAt(start + 1) == '4')
                    sprite.setFrame(4);
                else if (c == '\\' && str.charAt(start + 1) == '5')
                    sprite.setFrame(5);
                else if (c == '\\' && str.charAt(start + 1) == '6')
                    sprite.setFrame(6);
                else if (c == '\\' && str.charAt(start + 1) == '7')
                    sprite.setFrame(7);
                else if (c == '\\' && str.charAt(start + 1) == '8')
                    sprite.setFrame(8);
                else
                    sprite.setFrame(9);
                // Skips the digit; the increment at the loop's end then moves past the backslash
                // pair.
                start++;
            } else if (c == '#' && str.charAt(start + 1) == '5') {
                // Draws frame 44 of the icon sprite after selecting 1, at the current pen
                // position, then advances by that frame's width.
                cellGrid[1][17].select(1);
                cellGrid[1][17].drawFrame(g, 44, sorNum, characterFrame, 0);
                sorNum += cellGrid[1][17].getFrameWidth(1);
            } else if (c == '5' && start > 0 && str.charAt(start - 1) == '#') {
                // second character of the "#5" icon marker, already drawn
            } else {
                // Characters with no frame in the sprite still advance the pen, so unknown
                // characters show as blank gaps.
                int pos = sprite.indexOfChar(c);
                if (pos == -1) {
                    sorNum += sprite.charWidth(c);
                } else {
                    sprite.drawFrame(g, pos, sorNum, y, 0);
                    sorNum += sprite.charWidth(c);
                }
            }
            start++;
        }
    }

    /**
     * Each occurrence of c takes the next entry of is: "%/%" with {"3", "9"} gives "3/9". More
     * placeholders than entries throws.
     */
    static String fillPlaceholders(String str, String[] is, char c) {
        int index = 0;
        String s = "";
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) {
                s = s + is[index++];
            } else {
                s = s + str.charAt(i);
            }
        }
        return s;
    }

    /**
     * Each page base is the page number shifted left by 10 (0xc00 is 3<<10), so the name key
     * charList1[i] + (pageIndex << 10) equals the original id, and only the page-relative code is
     * stored. Example: id 4200 on page 4 stores code 104.
     */
    public static void buildGlyphTable(int AC, String TextSrc) {
        // 每页可以包含1024个字符, 0 1 2 3 4 5
        int pageIndex = 0x03;
        int[] Num = collectSpecialIds(AC);
        int pageRange = 0xc00;
        String[] mixedStr1 = new String[Num.length + 1];
        short[] charList1 = new short[Num.length + 1];
        int i = 0;
        for (; i < Num.length; i++) {
            if (Num[i] > levelThresholds[1]) {
                pageRange = 0x1400;
                pageIndex = 0x05;
            } else if (Num[i] > levelThresholds[0]) {
                pageRange = 0x1000;
                pageIndex = 0x04;
            } else {
                pageRange = 0xc00;
                pageIndex = 0x03;
            }
            // Each lookup is bracketed by useGlyphSet and releaseGlyphSet on the same page.
            useGlyphSet(TextSrc, pageIndex);
            charList1[i] = (short) (Num[i] - pageRange);
            mixedStr1[i] = getGlyphName(charList1[i] + (pageIndex << 10));
            releaseGlyphSet(pageIndex);
        }
        pageRange = 0x1400;
        pageIndex = 0x05;
        useGlyphSet(TextSrc, 0x05);
        // The closing entry 5310 is computed relative to page 5. It is always stored last.
        mixedStr1[i] = getGlyphName((5310 - pageRange) + (pageIndex << 10));
        charList1[i] = (short) (5310 - pageRange);
        releaseGlyphSet(pageIndex);

        String[] mixedStr2 = null;
        short[] charList2 = null;
        int len = 0;
        // The old entries come first in the merged table and duplicates are not removed, so
        // getGlyphString returns an older name before a newer one with the same code.
        if (GameScreen.glyphNames != null) {
            // the previous table is kept except for its last entry
            len = GameScreen.glyphNames.length - 1;
            mixedStr2 = new String[len];
            charList2 = new short[len];
            for (i = 0; i < len; i++) {
                mixedStr2[i] = GameScreen.glyphNames[i];
                charList2[i] = GameScreen.glyphCodes[i];
                GameScreen.glyphNames[i] = null;
            }
            GameScreen.glyphNames[len] = null;
            GameScreen.glyphNames = null;
            GameScreen.glyphCodes = null;
        }

        // The new length is the kept old entries plus every new id plus the closing entry.
        GameScreen.glyphNames = new String[len + mixedStr1.length];
        GameScreen.glyphCodes = new short[GameScreen.glyphNames.length];
        int j = 0;
        for (i = 0; i < len; i++) {
            GameScreen.glyphNames[j] = mixedStr2[i];
            GameScreen.glyphCodes[j] = charList2[i];
            mixedStr2[i] = null;
            j++;
        }
        for (i = 0; i < mixedStr1.length; i++) {
            GameScreen.glyphNames[j] = mixedStr1[i];
            GameScreen.glyphCodes[j] = charList1[i];
            mixedStr1[i] = null;
            j++;
        }

    }

    /**
     * True only when element 14 of the player record is exactly 1.
     */
    static final boolean isStateFlagSet() {
        if (player.data[14] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the position within list, not the id, of the first entry that is pending (column 2
     * is 0) with the given type and, unless targetId is -1, equal to targetId; -1 slots are
     * skipped.
     */
    static int findUnitIndex(int[] list, int type, int targetId) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] != -1 && itemTable[list[i]][6] == type && itemTable[list[i]][2] == 0 && (targetId == -1 || targetId == list[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null actor gives -1 without searching.
     */
    static int findUnitIndexFor(int[] list, Actor actor) {
        if (actor != null)
            return findUnitIndex(list, actor.kind2, -1);
        return -1;
    }

    // Clears the first pending entry that belongs to the unit (or to no unit when sup is set)
    // and selects the matching slot.
    static void selectTarget(boolean sup, Actor unit) {
        // When sup is false, unit must not be null: it is read below to search activeIds.
        int i, id = -1;
        boolean support = false;
        int k = 0;
        Actor.selected = unit;
        for (i = 0; i < pendingList.length; i++) {
            support = false;
            if (sup == false && Actor.selected != null && pendingList[i] != -1) {
                support = itemTable[pendingList[i]][6] == Actor.selected.kind2;
            } else if (sup == true && pendingList[i] != -1) {
                support = itemTable[pendingList[i]][6] == -1;
            }
            if (pendingList[i] != -1 && support) {
                k = pendingList[i];
                id = k;
                break;
            }
        }

        // The second loop meets the same first slot holding k, calls initLevelState with that id,
        // empties the slot and lowers pendingCount; markTick(4) follows only when a pending id was
        // found.
        if (id >= 0) {
            for (i = 0; i < pendingList.length; i++) {
                if (pendingList[i] != -1 && pendingList[i] == k) {
                    ScreenController.initLevelState(pendingList[i]);
                    pendingList[i] = -1;
                    pendingCount--;
                    updateStatus();
                    break;
                }
            }
            markTick(4);
            updateStatus();
        }

        // With no pending match, id stays -1, so the search accepts any pending entry of the right
        // type.
        if (sup == true) {
            i = findUnitIndex(activeIds, -1, id);
        } else {
            pendingSide = -1;
            i = findUnitIndex(activeIds, unit.kind2, id);
        }
        if (i >= 0) {
            ScreenController.selectCharacter(i);
        }
    }

    /**
     * Also true for an empty itemTable.
     */
    static boolean allUnitsDone() {
        for (int i = 0; i < GameScreen.itemTable.length; i++) {
            if (GameScreen.itemTable[i][2] != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each active id and trigger row, checks only the step the row currently points at;
     * whereCall chooses which event code and parameters must match. Each matching row is advanced,
     * so several rows can fire in one call, and markTick(6) runs once at the end if any did.
     */
    static boolean applyTriggers(int whereCall, int i, int side, int tyleG) {
        boolean flag2 = false;
        for (int k = 0; k < activeIdCount; k++) {
            int flag = activeIds[k];
            for (int j = 0; j < GameScreen.rowFlags[flag].length; j++) {

                if (rowFlags[flag][j][1] != 1) {
                    // The step index is read from bytes 2 and 3 in the same low/high layout that
                    // event 100 writes back (258 is stored as 2 and 1); an index past the row's
                    // last step leaves the row inactive.
                    short index = combineShort(rowFlags[flag][j][2], rowFlags[flag][j][3]);
                    if (index < GameScreen.tileData[flag][j].length) {
                        short flg = GameScreen.tileData[flag][j][index][0];
                        if (tileData[flag][j][index][1] == 0) {
                            switch (whereCall) {
                                case 0:
                                case 3:
                                    // On level 24, any event 0 or 3 that reaches an eligible step
                                    // clears tutorial stage 1 and places the selection 60 pixels
                                    // above the first unit; after that the stage is 0, so this
                                    // runs once.
                                    if (currentLevel == 24) {
                                        Actor cursor = Actor.units[0][0][0];
                                        if (Actor.tutorialStage == 1) {
                                            Actor.tutorialStage = 0;
                                            Unit.setSelection(cursor.posX, cursor.posY - 60, 0, false);
                                        }
                                    }
                                    if (flg == 104 && i == tileData[flag][j][index][3]) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                        Actor.autoMode = false;
                                    }
                                    break;
                                case 1:
                                    if (flg == 102 && i == flag) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 2:
                                    if (flg == 101 && tileData[flag][j][index][5] == 1 && i == tileData[flag][j][index][3] && side == tileData[flag][j][index][4]) {
                                        ScreenController.advanceSequence(flag, j);
                                        ScreenController.setSelection(-1, -1);
                                        // The path is built only for target 39 when row state 136
                                        // is 1 and the player's state flag is set.
                                        if (i == 39 && getRowState(136) == 1 && isStateFlagSet()) {
                                            Unit.buildPath(i, side);
                                        }
                                        flag2 = true;
                                    }
                                    break;
                                case 4:
                                    if (flg == 103 && !ScreenController.resetTimers()) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 13:
                                    if (flg == 110) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 14:
                                    if (flg == 106 && (i == tileData[flag][j][index][3] || tileData[flag][j][index][3] == 255)) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 15:
                                    if (flg == 107 && (i == tileData[flag][j][index][3] || tileData[flag][j][index][3] == 255)) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 21:
                                    if (flg == 113 &&
                                            (i == tileData[flag][j][index][3] || (i != 255 && tileData[flag][j][index][3] == 254))) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 23:
                                    if (flg == 115) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 24:
                                    if (flg == 116 && (i == tileData[flag][j][index][3] || tileData[flag][j][index][3] == 255)) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 26:
                                    if (flg == 118 && tileData[flag][j][index][3] == i) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 28:
                                    if (flg == -5 && i == tileData[flag][j][index][3]) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 29:
                                    if (flg == -6
                                            && (i == tileData[flag][j][index][3] || tileData[flag][j][index][3] == 255)
                                            && (side == tileData[flag][j][index][4] || tileData[flag][j][index][4] == 255)) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 30:
                                    // Counts phase 0 units in Actor.units[0][1] whose kind equals
                                    // parameter 5 and whose index fits parameter 4: 255 takes any
                                    // unit, 254 only those whose itemData column 16 is 0, and any
                                    // other value an exact index. The count is saved in bytes 8
                                    // and 9. With parameter 3 equal to 3, two matches are saved
                                    // without firing and a third fires.
                                    if (flg == -7) {
                                        int cnt = 0;
                                        short job = tileData[flag][j][index][4];
                                        for (int m = 0; m < Actor.units[0][1].length; m++) {
                                            Actor at;
                                            if ((at = Actor.units[0][1][m]) == null)
                                                continue;
                                            Unit unitAt = (Unit) at;
                                            if (unitAt.phase != 0)
                                                continue;
                                            if (unitAt.kind != tileData[flag][j][index][5])
                                                continue;
                                            if (job == 255 || (job == 254 && itemData[unitAt.index][16] == 0)
                                                    || job == unitAt.index) {
                                                cnt++;
                                            }
                                        }
                                        rowFlags[flag][j][8] = (byte) cnt;
                                        rowFlags[flag][j][9] = (byte) (cnt >>> 8);
                                        if (cnt >= tileData[flag][j][index][3]) {
                                            ScreenController.advanceSequence(flag, j);
                                            flag2 = true;
                                        }
                                    }
                                    break;
                                case 33:
                                    // Side 254 matches only for target 8, and only when itemData
                                    // column 16 of that side is 0.
                                    if (flg == -9
                                            && (i == tileData[flag][j][index][3] || tileData[flag][j][index][3] == 255)
                                            && (side == tileData[flag][j][index][4] || tileData[flag][j][index][4] == 255
                                            || (i == 8 && tileData[flag][j][index][4] == 254 && itemData[side][16] == 0))) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 34:
                                    if (flg == -10
                                            && (i == tileData[flag][j][index][3] || tileData[flag][j][index][3] == 255)
                                            && (side == tileData[flag][j][index][4] || tileData[flag][j][index][4] == 255)
                                            && (tyleG == tileData[flag][j][index][5] || tileData[flag][j][index][5] == 255)) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 46:
                                    if (flg == -25) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                    }
                                    break;
                                case 52:
                                    if (flg == -30 && i == tileData[flag][j][index][3]) {
                                        ScreenController.advanceSequence(flag, j);
                                        flag2 = true;
                                        pendingAction = -1;
                                    }
                                    break;
                                case 100:
                                    // Ignores the event code and moves the row two steps on
                                    // directly, without advanceSequence or setting the result.
                                    // Clearing waitingForInput means only the first matching row
                                    // is moved in one call.
                                    if (waitingForInput && i == inputTarget) {
                                        int num = combineShort(rowFlags[flag][j][2], rowFlags[flag][j][3]) + 2;
                                        rowFlags[flag][j][2] = (byte) num;
                                        rowFlags[flag][j][3] = (byte) (num >>> 8);
                                        waitingForInput = false;
                                        inputTarget = -1;
                                    }
                                    break;
                                case 200:
                                    // Like event 2, but parameter 5 may be 0 or 1 and no path is
                                    // built.
                                    if (flg == 101 && (tileData[flag][j][index][5] == 0 || tileData[flag][j][index][5] == 1) && i == tileData[flag][j][index][3] && side == tileData[flag][j][index][4]) {
                                        ScreenController.advanceSequence(flag, j);
                                        ScreenController.setSelection(-1, -1);
                                        flag2 = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        if (flag2) {
            markTick(6);
        }
        return flag2;
    }
}
