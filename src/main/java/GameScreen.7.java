/**
 * Static screen state shared by every call, plus the routines that fill and drive a list screen.
 * setupListScreen builds one 40-element block per entry in layout table 23 for list mode 0 to 3.
 * It places the blocks with the panel, reads unitData, itemData and the Actor image arrays, and
 * finishes by resetting the cursor and scroll fields. handleInput changes optionIndex and
 * channelIndex from key state, and refreshStatus picks the next screen from Actor state.
 * layoutData, panel, order, bounds and gameData must be set before setupListScreen runs.
 * compactBytes returns the entries of rawFlags that are not -1.
 */
public class GameScreen extends BaseCanvas implements Updatable, Resources, DrawListener
{
    /**
     * Takes the first element of an inline one-element array holding 10, so it starts at 10;
     * setupListScreen passes it to formatNumber.
     */
    public static int menuRootId = (menuRootIds = new int[]{ 10 })[0];
	public static boolean dirty3;
	private static int cachedSlot;
	public static long lastTickTime;
	public static long frameTime;
	public static long idleTime;
	public static boolean paused = false;
	public static int stateMode;
	public static boolean active;
	public static int tickCount;
	public static byte subState = 0;
	public static boolean visible = true;
	public static boolean soundOn;
	static GameData gameData;
	public static int currentScreen;
	/**
	 * Indexed [table][element][property]. setupListScreen treats properties 2 and 3 as the
	 * position it shifts per row, and 5 and 6 as the width and height it gives the panel.
	 */
	static short[][][] layoutData;
	/**
	 * Selects the list content (0 to 3); set by setupListScreen and read throughout that method.
	 */
	static int listMode;
	/**
	 * Unit rows: columns 9, 10 and 12 give tints, 44 an icon, 43 a required level compared with
	 * gameData.stats[7], and 20 the value shown on unlocked rows.
	 */
	public static int[][] unitData;
	/**
	 * Item rows: columns 4, 5 and 7 give tints, 19 an icon and 18 a required level.
	 */
	public static int[][] itemData;
	/**
	 * In mode 1 maps each list row to a row of table 2, or -1 when no row matches. Mode 1 writes
	 * six entries.
	 */
	public static final int[] order;
	/**
	 * Ids of table 2 rows to move to the end of the mode 1 list and mark as highlighted; null
	 * means none.
	 */
	public static byte[] highlightedIds;
	public static Renderer panel;
	/**
	 * Holds x, y, width and height copied from element 9 of layout 13 at the end of
	 * setupListScreen.
	 */
	public static int[] bounds;
	public static int cursorIndex;
	public static int scrollOffset;
	/**
	 * Rebuilt for modes 0 and 1 only, with every slot set to -1000.
	 */
	static int[] slotIds;
	/**
	 * When it equals 2, the two side-key branches of handleInput leave optionIndex unchanged;
	 * otherwise it is the target of setFormation.
	 */
	static int focusIndex2;
	/**
	 * Cycles through 0 to 3 with wrap-around in handleInput.
	 */
	static int channelIndex;
	/**
	 * -1 means no option is chosen; 0 and 1 choose formation 5 or 6 on confirm.
	 */
	static int optionIndex;
	/**
	 * Entries equal to -1 are dropped by compactBytes.
	 */
	private static byte[] rawFlags;
	/**
	 * Reallocated with three bytes per list entry on each non-empty setup.
	 */
	public static byte[] payload;
	/**
	 * When true, rows whose required level is above gameData.stats[7] are shown unlocked.
	 */
	static boolean ignoreLevelLimit;
	/**
	 * With activeButtonCount, decides whether a blocked confirm key still sends command 55.
	 */
	static int activeButton;
	static int activeButtonCount;
	private static boolean cursorMoved;
	
	/**
	 * Rebuilds the list for the given mode. It sizes the panel from layout 13 and grows table 23
	 * to one 40-element block per entry, cloning block 0 as the template. Each block is then
	 * positioned and filled from unit, item or Actor data. The call always ends with the panel
	 * reset and the cursor and scroll fields zeroed.
	 */
	static void setupListScreen(int mode) {
        int requested = mode;
        GameScreen.listMode = mode;
        // Both message elements of layout 13 are hidden first, so they only show when mode 3 turns
        // out empty.
        setFlag18(13, 27, false);
        setFlag10(13, 26, false);
        if (requested == 3) {
            // An imageA whose first entry is 100 is treated like a null array, as an empty list;
            // text 105 is shown instead.
            if (Actor.imageA != null && Actor.imageA[0] != 100) {
                byte[] images = Actor.imageA;
            }
            else {
                setFlag18(13, 27, true);
                setTextForRow(13, 27, getLocalizedText(105));
                setFlag10(13, 26, true);
            }
        }
        // The entry cell size comes from element 11 of layout 13. The visible area comes from
        // element 9.
        final short cellWidth = GameScreen.layoutData[13][11][5];
        final short cellHeight = GameScreen.layoutData[13][11][6];
        GameScreen.panel.reset();
        GameScreen.panel.clear();
        GameScreen.panel.setColumnCount(1);
        GameScreen.panel.setWidth(GameScreen.layoutData[13][9][5]);
        GameScreen.panel.setHeight(GameScreen.layoutData[13][9][6]);
        // The count stays -1 for modes without a case. It is passed on as-is to the panel and is
        // used as a loop bound, so those loops then do nothing.
        int count = -1;
        switch (GameScreen.listMode) {
            case 0: {
                // One row per character kind of table 1.
                count = getDataTable(1).length;
                break;
            }
            case 1: {
                // Mode 1 always lists six units and mode 2 seven items, whatever the data holds.
                count = 6;
                break;
            }
            case 2: {
                count = 7;
                break;
            }
            case 3: {
                // Same empty test as above; an empty mode 3 list gets count 0 and skips all row
                // work below.
                if (Actor.imageA != null && Actor.imageA[0] != 100) {
                    count = Actor.imageA.length;
                    break;
                }
                count = 0;
                break;
            }
            default: {
                break;
            }
        }
        GameScreen.panel.setItemCount(count);
        GameScreen.panel.setCellWidth(cellWidth + 1);
        GameScreen.panel.setCellHeight(cellHeight + 1);
        // Horizontal step is the gap in property 7 plus the cell width; for example, width 40 and
        // gap 4 give a step of 44.
        GameScreen.panel.setSpacingX(GameScreen.layoutData[13][9][7] + cellWidth);
        GameScreen.panel.setSpacingY(cellHeight + 1);
        resetRowCopy(23);
        if (GameScreen.listMode == 0 || GameScreen.listMode == 1) {
            slotIds = new int[count];
            for (int i = 0; i < count; ++i) {
                slotIds[i] = -1000;
            }
        }
        // An empty list shrinks table 23 to no elements, so no template block is copied or filled.
        if (count == 0) {
            ScreenController.resizeTable(23, 0);
        }
        else {
            // every list entry occupies a block of 40 layout elements
            ScreenController.resizeTable(23, GameScreen.layoutData[23].length + 40 * (count - 1));
            // Element 8 of the template block is enabled only while canInteract holds.
            if (!canInteract()) {
                setRowState(23, 8, false);
            }
            else {
                setRowState(23, 8, true);
            }
            // Mode 1 resolves each slot: it reads the unit id from column 2 of data table 10 and
            // linearly searches column 0 of table 2. If slot 0 holds id 7 and row 3 of table 2
            // starts with 7, order[0] becomes 3.
            if (GameScreen.listMode == 1) {
                int total = count;
                for (int slot = 0; slot < total; ++slot) {
                    final int unitId = getDataValue(10, slot, 2);
                    final int[][] table = (int[][])getDataTable(2);
                    int found = -1;
                    for (int k = 0; k < table.length; ++k) {
                        if (table[k][0] == unitId) {
                            found = k;
                            break;
                        }
                    }
                    GameScreen.order[slot] = found;
                }
                // Each match is swapped with its right neighbour and then found again at j + 1, so
                // it bubbles to the last position. For [4, 1, 2] with highlighted 4: j=0 gives [1,
                // 4, 2], and j=1 gives [1, 2, 4].
                if (GameScreen.highlightedIds != null) {
                    for (int m = 0; m < GameScreen.highlightedIds.length; ++m) {
                        for (int j = 0; j < total; ++j) {
                            boolean matches = false;
                            if (GameScreen.order[j] == GameScreen.highlightedIds[m]) {
                                matches = true;
                            }
                            if (matches && j + 1 < total) {
                                final int swap = GameScreen.order[j];
                                GameScreen.order[j] = GameScreen.order[j + 1];
                                GameScreen.order[j + 1] = swap;
                            }
                        }
                    }
                }
            }
            GameScreen.payload = null;
            GameScreen.payload = new byte[count * 3];
            // Elements 9 to 17 of the template are switched on only in mode 0; this is done before
            // the template is copied to the other rows.
            final boolean plainMode = GameScreen.listMode == 0;
            for (int i = 0; i < 3; ++i) {
                setFlag10(23, i + 9, plainMode);
                setFlag18(23, i + 12, plainMode);
                setFlag10(23, i + 15, plainMode);
            }
            // Non-plain modes switch off elements 18, 19, 20 and 28. Mode 3 also disables element
            // 8, undoing the canInteract result above.
            if (GameScreen.listMode != 0) {
                setFlag10(23, 18, false);
                setFlag10(23, 19, false);
                setFlag18(23, 20, false);
                setFlag10(23, 28, false);
                if (GameScreen.listMode == 3) {
                    setRowState(23, 8, false);
                }
            }
            // Row 0 is the template and keeps its layout coordinates. Each later row copies all 40
            // template elements to row * 40 + element and adds that row's panel offset. For
            // example, row 2, element 5 goes to index 85.
            for (int row = 0; row < count; ++row) {
                if (row != 0) {
                    for (int element = 0; element < 40; ++element) {
                        ScreenController.copyElement(23, element, row * 40 + element);
                        final short baseX = GameScreen.layoutData[23][element][2];
                        final short baseY = GameScreen.layoutData[23][element][3];
                        setProperty(23, row * 40 + element, 2, baseX + GameScreen.panel.getItemX(row));
                        setProperty(23, row * 40 + element, 3, baseY + GameScreen.panel.getItemY(row));
                    }
                }
            }
            for (int row = 0; row < count; ++row) {
                if (GameScreen.listMode != 0) {
                    if (GameScreen.listMode == 1) {
                        // Mode 1 moves elements 26 to 37 left by the template distance from
                        // element 0 to element 26, then adds the row offset. With element 26 at x
                        // 120 and element 0 at x 10, element 27 at x 130 lands at 20 plus the
                        // offset. This overwrites the positions set in the copy loop and also
                        // applies to row 0.
                        ScreenController.setElementFlag(23, 1 + row * 40, true);
                        final int shiftX = GameScreen.layoutData[23][26][2] - GameScreen.layoutData[23][0][2];
                        final int lastShiftX = GameScreen.layoutData[23][39][2] - GameScreen.layoutData[23][0][2];
                        for (int element = 26; element < 38; ++element) {
                            final short baseX = GameScreen.layoutData[23][element][2];
                            final short baseY = GameScreen.layoutData[23][element][3];
                            setProperty(23, row * 40 + element, 2, baseX - shiftX + GameScreen.panel.getItemX(row));
                            setProperty(23, row * 40 + element, 3, baseY + GameScreen.panel.getItemY(row));
                        }
                        final short lastX = GameScreen.layoutData[23][39][2];
                        final short lastY = GameScreen.layoutData[23][39][3];
                        // Element 39 is shifted by its own distance from element 0, which puts it
                        // at element 0's x plus the row offset.
                        setProperty(23, row * 40 + 39, 2, lastX - lastShiftX + GameScreen.panel.getItemX(row));
                        setProperty(23, row * 40 + 39, 3, lastY + GameScreen.panel.getItemY(row));
                    }
                    else if (GameScreen.listMode == 2) {
                        // Mode 2 re-places elements 19 and 20 at their template positions plus the
                        // row offset. Element 37 goes where template element 8 sits.
                        ScreenController.setElementFlag(23, 1 + row * 40, true);
                        final short firstX = GameScreen.layoutData[23][19][2];
                        final short firstY = GameScreen.layoutData[23][19][3];
                        setProperty(23, row * 40 + 19, 2, firstX + GameScreen.panel.getItemX(row));
                        setProperty(23, row * 40 + 19, 3, firstY + GameScreen.panel.getItemY(row));
                        final short secondX = GameScreen.layoutData[23][20][2];
                        final short secondY = GameScreen.layoutData[23][20][3];
                        setProperty(23, row * 40 + 20, 2, secondX + GameScreen.panel.getItemX(row));
                        setProperty(23, row * 40 + 20, 3, secondY + GameScreen.panel.getItemY(row));
                        final short thirdX = GameScreen.layoutData[23][8][2];
                        final short thirdY = GameScreen.layoutData[23][8][3];
                        setProperty(23, row * 40 + 37, 2, thirdX + GameScreen.panel.getItemX(row));
                        setProperty(23, row * 40 + 37, 3, thirdY + GameScreen.panel.getItemY(row));
                    }
                }
                // These stay -1 in mode 3 when an entry's kind is neither 8 nor 2.
                int tintA = -1;
                int tintB = -1;
                int tintC = -1;
                int iconId = -1;
                boolean highlighted = false;
                switch (GameScreen.listMode) {
                    case 1: {
                        // Row positions go through order, so after the highlight reordering, row 0
                        // may show a different unit than slot 0.
                        final int unit = GameScreen.order[row];
                        final int icon = GameScreen.unitData[unit][44];
                        final int unitTintA = GameScreen.unitData[unit][9];
                        final int unitTintB = GameScreen.unitData[unit][10];
                        final int unitTintC = GameScreen.unitData[unit][12];
                        // The same three unit tints go to properties 18 to 20 of element 0 and
                        // element 26 of the block.
                        setProperty(23, 0 + row * 40, 18, unitTintA);
                        setProperty(23, 0 + row * 40, 19, unitTintB);
                        setProperty(23, 0 + row * 40, 20, unitTintC);
                        setProperty(23, 26 + row * 40, 18, unitTintA);
                        setProperty(23, 26 + row * 40, 19, unitTintB);
                        setProperty(23, 26 + row * 40, 20, unitTintC);
                        setTextForRow(23, 6 + row * 40, getGlyphString(icon, 1));
                        final int primaryStat = GameScreen.unitData[unit][16];
                        final int waitSeconds = GameScreen.unitData[unit][34];
                        final int timeSeconds = GameScreen.unitData[unit][27];
                        final int secondaryStat = GameScreen.unitData[unit][28];
                        final int tertiaryStat = GameScreen.unitData[unit][40];
                        final String hourUnit = getLocalizedText(129);
                        final String minuteUnit = getLocalizedText(130);
                        final String secondUnit = getLocalizedText(131);
                        getLocalizedText(128);
                        if (waitSeconds >= 60) {
                            if (waitSeconds >= 3600) {
                                final int hours = waitSeconds / 3600;
                                new StringBuffer().append(hours).append(hourUnit).toString();
                            }
                            else {
                                final int minutes = waitSeconds / 60;
                                new StringBuffer().append(minutes).append(minuteUnit).toString();
                            }
                        }
                        else {
                            new StringBuffer().append(waitSeconds).append(secondUnit).toString();
                        }
                        String timeText;
                        // Durations show in whole units, truncated: 3725 seconds shows 1 hour, 125
                        // shows 2 minutes, and 59 shows 59 seconds.
                        if (timeSeconds >= 60) {
                            if (timeSeconds >= 3600) {
                                final int hours = timeSeconds / 3600;
                                timeText = new StringBuffer().append(hours).append(hourUnit).toString();
                            }
                            else {
                                final int minutes = timeSeconds / 60;
                                timeText = new StringBuffer().append(minutes).append(minuteUnit).toString();
                            }
                        }
                        else {
                            timeText = new StringBuffer().append(timeSeconds).append(secondUnit).toString();
                        }
                        final int[][] units = GameScreen.unitData;
                        setTextForRow(23, 38 + row * 40, getGlyphString(icon, 1));
                        // Stats are written as plain decimal text: column 16 into element 33, 28
                        // into 35, 40 into 36, and the duration into 34.
                        setTextForRow(23, 33 + row * 40, new StringBuffer().append("").append(primaryStat).toString());
                        String secondaryText = new StringBuffer().append("").append(secondaryStat).toString();
                        String tertiaryText = new StringBuffer().append("").append(tertiaryStat).toString();
                        setTextForRow(23, 35 + row * 40, secondaryText);
                        setTextForRow(23, 36 + row * 40, tertiaryText);
                        setTextForRow(23, 34 + row * 40, new StringBuffer().append("").append(timeText).toString());
                        int[][] unitTable = GameScreen.unitData;
                        int currentMode = GameScreen.listMode;
                        ScreenController.drawCell(unitTable, row, unit, 20);
                        if (GameScreen.highlightedIds != null) {
                            // Setting k to the array length ends the loop on the first match, so
                            // highlighted keeps that true result.
                            for (int k = 0; k < GameScreen.highlightedIds.length; ++k) {
                                highlighted = (GameScreen.order[row] == GameScreen.highlightedIds[k]);
                                if (highlighted) {
                                    k = GameScreen.highlightedIds.length;
                                }
                            }
                        }
                        // Locked when the unit's required level exceeds stats[7]; for example,
                        // required 12 against 10. Element 23 then shows text 122 with "#1"
                        // replaced by 12. The text elements get property 8 set to 8, and element 0
                        // gets 51 and 52, where unlocked rows get 0, 55 and 56.
                        if (GameScreen.unitData[unit][43] > GameScreen.gameData.stats[7] && !ignoreLevelLimit) {
                            setTextForRow(23, 23 + row * 40, replaceAll(getLocalizedText(122), "#1", new StringBuffer().append("").append(GameScreen.unitData[unit][43]).toString()));
                            setFlag10(23, 18 + row * 40, true);
                            ScreenController.setSelectable(23, 0 + row * 40, true);
                            ScreenController.setSelectable(23, 1 + row * 40, false);
                            setRowState(23, 8 + row * 40, true);
                            setRowState(23, 1 + row * 40, false);
                            setProperty(23, 6 + row * 40, 8, 8);
                            setProperty(23, 34 + row * 40, 8, 8);
                            setProperty(23, 36 + row * 40, 8, 8);
                            setProperty(23, 35 + row * 40, 8, 8);
                            setProperty(23, 33 + row * 40, 8, 8);
                            setProperty(23, 23 + row * 40, 8, 8);
                            setProperty(23, 0 + row * 40, 6, 51);
                            setProperty(23, 0 + row * 40, 8, 52);
                        }
                        else {
                            // Unlocked rows show column 20 in element 1, formatted with menuRootId
                            // and a no-break space.
                            setTextFromCode(23, 1 + row * 40, BaseCanvas.formatNumber(GameScreen.unitData[unit][20], GameScreen.menuRootId, "\u00a0"));
                            ScreenController.setSelectable(23, 0 + row * 40, true);
                            ScreenController.setSelectable(23, 1 + row * 40, false);
                            setFlag10(23, 29 + row * 40, true);
                            // Element 8 is enabled only while interaction is allowed; otherwise it
                            // keeps the state copied from the template.
                            if (canInteract()) {
                                setRowState(23, 8 + row * 40, true);
                            }
                            final int[][] unitRows = GameScreen.unitData;
                            setProperty(23, 6 + row * 40, 8, 0);
                            setProperty(23, 34 + row * 40, 8, 0);
                            setProperty(23, 36 + row * 40, 8, 0);
                            setProperty(23, 35 + row * 40, 8, 0);
                            setProperty(23, 33 + row * 40, 8, 0);
                            setProperty(23, 23 + row * 40, 8, 0);
                            setProperty(23, 0 + row * 40, 6, 55);
                            setProperty(23, 0 + row * 40, 8, 56);
                        }
                        ScreenController.setEntryHighlight(highlighted, row);
                        break;
                    }
                    case 2: {
                        // The item row is found by resolving column 1 of data table 10 for this
                        // row through indexOfId2.
                        final int item = ScreenController.indexOfId2(getDataValue(10, row, 1));
                        final int icon = GameScreen.itemData[item][19];
                        final int itemTintA = GameScreen.itemData[item][4];
                        final int itemTintB = GameScreen.itemData[item][5];
                        final int itemTintC = GameScreen.itemData[item][7];
                        setRowState(23, 3 + row * 40, false);
                        setProperty(23, 0 + row * 40, 18, itemTintA);
                        setProperty(23, 0 + row * 40, 19, itemTintB);
                        setProperty(23, 0 + row * 40, 20, itemTintC);
                        // Items write the third tint to both property 20 and property 21 of
                        // element 0.
                        setProperty(23, 0 + row * 40, 21, itemTintC);
                        setTextForRow(23, 6 + row * 40, getGlyphString(icon, 1));
                        // Locked items show the same level message. The break leaves the switch
                        // early, so drawCell is skipped for them.
                        if (GameScreen.itemData[item][18] > GameScreen.gameData.stats[7] && !ignoreLevelLimit) {
                            setRowState(23, 8 + row * 40, true);
                            setTextForRow(23, 23 + row * 40, replaceAll(getLocalizedText(122), "#1", new StringBuffer().append("").append(GameScreen.itemData[item][18]).toString()));
                            setFlag10(23, 18 + row * 40, true);
                            ScreenController.setSelectable(23, 0 + row * 40, true);
                            ScreenController.setSelectable(23, 1 + row * 40, true);
                            setRowState(23, 1 + row * 40, false);
                            setProperty(23, 6 + row * 40, 8, 8);
                            setProperty(23, 23 + row * 40, 8, 8);
                            setProperty(23, 0 + row * 40, 6, 51);
                            setProperty(23, 0 + row * 40, 8, 52);
                            break;
                        }
                        // Unlocked items enable element 8 unconditionally, unlike mode 1, which
                        // checks canInteract.
                        setRowState(23, 8 + row * 40, true);
                        ScreenController.setSelectable(23, 0 + row * 40, true);
                        ScreenController.setSelectable(23, 1 + row * 40, true);
                        setFlag10(23, 29 + row * 40, true);
                        int[][] itemTable = GameScreen.itemData;
                        int currentMode = GameScreen.listMode;
                        ScreenController.drawCell(itemTable, row, item, 10);
                        final int[][] itemRows = GameScreen.itemData;
                        setProperty(23, 6 + row * 40, 8, 0);
                        setProperty(23, 20 + row * 40, 8, 0);
                        setProperty(23, 0 + row * 40, 6, 55);
                        setProperty(23, 0 + row * 40, 8, 56);
                        break;
                    }
                    case 3: {
                        final byte entryId = Actor.imageA[row];
                        byte kind;
                        // imageB gives each entry's kind: 8 reads the entry as an itemData row and
                        // 2 as a unitData row.
                        if ((kind = Actor.imageB[row]) == 8) {
                            iconId = GameScreen.itemData[entryId][19];
                            tintA = GameScreen.itemData[entryId][4];
                            tintB = GameScreen.itemData[entryId][5];
                            tintC = GameScreen.itemData[entryId][7];
                        }
                        else if (kind == 2) {
                            iconId = GameScreen.unitData[entryId][44];
                            tintA = GameScreen.unitData[entryId][9];
                            tintB = GameScreen.unitData[entryId][10];
                            tintC = GameScreen.unitData[entryId][12];
                        }
                        setProperty(23, 0 + row * 40, 18, tintA);
                        setProperty(23, 0 + row * 40, 19, tintB);
                        setProperty(23, 0 + row * 40, 20, tintC);
                        setProperty(23, 0 + row * 40, 21, tintC);
                        setTextForRow(23, 6 + row * 40, getGlyphString(iconId, 1));
                        setProperty(23, 0 + row * 40, 6, 55);
                        setProperty(23, 0 + row * 40, 8, 56);
                        String label = getLocalizedText(125);
                        // With imageC present, text 125 gets ": " and an amount appended. The
                        // amount comes from imageC only for kind 8 and is 1 otherwise, so an item
                        // with 3 gives the label followed by ": 3".
                        if (Actor.imageC != null) {
                            byte amount = 1;
                            if (Actor.imageB[row] == 8) {
                                amount = Actor.imageC[row];
                            }
                            label = new StringBuffer().append(label).append(": ").append(amount).toString();
                        }
                        // Mode 3 blocks clear element 1, show the label in element 7, disable
                        // element 8 and are never highlighted.
                        setProperty(23, 1 + row * 40, 18, -1);
                        setProperty(23, 1 + row * 40, 15, 0);
                        setTextFromCode(23, 1 + row * 40, "");
                        setFlag18(23, 7 + row * 40, true);
                        setTextForRow(23, 7 + row * 40, label);
                        setRowState(23, 8 + row * 40, false);
                        ScreenController.setEntryHighlight(false, row);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        GameScreen.panel.setLooping(false);
        GameScreen.panel.setEnabled(true);
        short[][][] layouts = GameScreen.layoutData;
        short[][][] layoutsCopy = GameScreen.layoutData;
        // bounds mirrors element 9 of layout 13, the same area the panel was sized from.
        GameScreen.bounds[0] = GameScreen.layoutData[13][9][2];
        GameScreen.bounds[1] = GameScreen.layoutData[13][9][3];
        GameScreen.bounds[2] = GameScreen.layoutData[13][9][5];
        GameScreen.bounds[3] = GameScreen.layoutData[13][9][6];
        // The panel is reset again once fully configured, and the cursor and scroll fields start
        // each new list at its top.
        GameScreen.panel.reset();
        GameScreen.cursorIndex = 0;
        GameScreen.cursorMoved = false;
        GameScreen.scrollOffset = 0;
    }
    
    /**
     * Handles one key press, checking six key pairs in a fixed order; only the first pressed pair
     * is handled. Every branch acts only while flag 44 is set and flag 38 is clear. Most branches
     * do nothing more when canInteract is false.
     */
    static void handleInput() {
        // A blocked confirm still forwards command 55 with activeButtonCount, but only when button
        // 55 is active with a count of at least 5.
        if ((BaseCanvas.isKeyDown(5) || BaseCanvas.isKeyDown(11)) && isFlagSet(44) && !isFlagSet(38)) {
            if (!canInteract()) {
                if (GameScreen.activeButton == 55 && GameScreen.activeButtonCount >= 5) {
                    ScreenController.sendCommand(55, GameScreen.activeButtonCount);
                }
                return;
            }
            if (GameScreen.optionIndex >= 0) {
                playSound(35);
            }
            // Option 0 applies formation 5 and option 1 formation 6 to focusIndex2. Any chosen
            // option is then cleared back to -1.
            switch (GameScreen.optionIndex) {
                case 0: {
                    ScreenController.setFormation(GameScreen.focusIndex2, 5);
                    break;
                }
                case 1: {
                    ScreenController.setFormation(GameScreen.focusIndex2, 6);
                    break;
                }
                default: {
                    break;
                }
            }
            if (GameScreen.optionIndex >= 0) {
                GameScreen.optionIndex = -1;
                return;
            }
            return;
        }
        else if (BaseCanvas.isKeyDown(19) && isFlagSet(44) && !isFlagSet(38)) {
            if (canInteract()) {
                // This key sends command 55 with 2 when interaction is allowed, and needs no
                // chosen option.
                ScreenController.sendCommand(55, 2);
            }
            return;
        }
        else {
            if ((BaseCanvas.isKeyDown(4) || BaseCanvas.isKeyDown(12)) && isFlagSet(44) && !isFlagSet(38)) {
                if (!canInteract()) {
                    return;
                }
                // With no option chosen, the key steps channelIndex 0, 1, 2, 3, 0 and rebuilds the
                // panel before applying the change. With an option chosen, it toggles the option
                // between 0 and 1 unless focusIndex2 is 2.
                if (GameScreen.optionIndex < 0) {
                    playSound(35);
                    if (GameScreen.channelIndex < 3) {
                        ++GameScreen.channelIndex;
                    }
                    else {
                        GameScreen.channelIndex = 0;
                    }
                    ScreenController.buildPanel(GameScreen.channelIndex);
                    ScreenController.applyChannelChange(GameScreen.channelIndex);
                    return;
                }
                if (GameScreen.focusIndex2 != 2) {
                    playSound(35);
                }
                if (GameScreen.focusIndex2 != 2) {
                    GameScreen.optionIndex = ((GameScreen.optionIndex == 0) ? 1 : 0);
                    return;
                }
                return;
            }
            else if ((BaseCanvas.isKeyDown(3) || BaseCanvas.isKeyDown(10)) && isFlagSet(44) && !isFlagSet(38)) {
                if (!canInteract()) {
                    return;
                }
                // Mirror of the branch above: channelIndex steps downward and wraps from 0 to 3.
                if (GameScreen.optionIndex < 0) {
                    playSound(35);
                    if (GameScreen.channelIndex > 0) {
                        --GameScreen.channelIndex;
                    }
                    else {
                        GameScreen.channelIndex = 3;
                    }
                    ScreenController.buildPanel(GameScreen.channelIndex);
                    ScreenController.applyChannelChange(GameScreen.channelIndex);
                    return;
                }
                if (GameScreen.focusIndex2 != 2) {
                    playSound(35);
                }
                if (GameScreen.focusIndex2 != 2) {
                    GameScreen.optionIndex = ((GameScreen.optionIndex == 0) ? 1 : 0);
                    return;
                }
                return;
            }
            else {
                if ((BaseCanvas.isKeyDown(2) || BaseCanvas.isKeyDown(14)) && isFlagSet(44) && !isFlagSet(38)) {
                    if (!canInteract()) {
                        return;
                    }
                    // This key chooses option 0, but only when no option is chosen yet; the sound
                    // plays only in that case.
                    if (GameScreen.optionIndex == -1) {
                        playSound(35);
                    }
                    if (GameScreen.optionIndex == -1) {
                        GameScreen.optionIndex = 0;
                        return;
                    }
                    return;
                }
                else if ((BaseCanvas.isKeyDown(1) || BaseCanvas.isKeyDown(8)) && isFlagSet(44) && !isFlagSet(38)) {
                    if (!canInteract()) {
                        return;
                    }
                    // This key clears a chosen option back to -1; with none chosen it does
                    // nothing.
                    if (GameScreen.optionIndex >= 0) {
                        playSound(35);
                    }
                    if (GameScreen.optionIndex >= 0) {
                        GameScreen.optionIndex = -1;
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Picks the next screen from Actor state. A pending Actor.flag of 1 with interaction allowed
     * plays sound 32, shows screen 27 and clears the flag. While interaction is blocked and screen
     * 54 or 55 is current, nothing changes. With interaction allowed and an Actor mode other than
     * 2, screen 17 shows unless setting 137 is 1. Every other case shows screen 27.
     */
    public static void refreshStatus() {
        String.valueOf(Actor.instance.getState());
        if (Actor.flag == 1 && canInteract()) {
            playSound(32);
            showScreen(27, true, true);
            Actor.flag = 0;
            return;
        }
        if (!canInteract() && GameScreen.currentScreen > 53 && GameScreen.currentScreen < 56) {
            return;
        }
        if (Actor.instance.mode != 2 && canInteract()) {
            if (getSetting(137) != 1) {
                showScreen(17, true, true);
            }
            return;
        }
        showScreen(27, true, true);
    }
    
    /**
     * Makes two passes over rawFlags: the first counts entries not equal to -1, and the second
     * copies them in order into an array of that size. For example, [3, -1, 5] gives [3, 5]. An
     * empty or all -1 array gives an empty result.
     */
    public static byte[] compactBytes() {
        byte count = 0;
        for (int i = 0; i < GameScreen.rawFlags.length; ++i) {
            if (GameScreen.rawFlags[i] != -1) {
                ++count;
            }
        }
        byte[] compact = new byte[count];
        byte index = 0;
        for (int i = 0; i < GameScreen.rawFlags.length; ++i) {
            if (GameScreen.rawFlags[i] != -1) {
                compact[index] = GameScreen.rawFlags[i];
                ++index;
            }
        }
        return compact;
    }
}
