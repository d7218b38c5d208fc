public class GameState extends Display2 implements Drawable, Drawable2, Tickable {
    public static boolean tickTriggered;
    public static long elapsedTime;
    public static int ticksMS;
    public static int frameCount;
    public static int pressTicks = -1;
    public static SpriteSheet[][] sprites;
    static short lastKey = -1;
    static short lastMapY = -1;
    public static short[] mapTiles = new short[1600];
    public static short maxEnergy = 150;
    public static boolean playerControl;
    public static boolean shakeScreen;
    public static int currentActive = 0;
    public static int currentLevel = 0;
    static boolean firstFrame = true;
    static int scrollOffset;
    public static int selectedIndex = -1;
    private static byte[][] itemRanges = {{15, 2}, {17, 2}, {19, 6}, {25, 3}, {28, 1}, {29, 4}, {33, 2}, {35, 2}, {37, 2}};
    public static boolean healthFull;
    public static boolean wantsRefresh = true;
    public static byte difficultyLevel = 0;
    static boolean busy;
    public static int currentScene;
    public static boolean canSave;
    static short[][][] layerData;
    static short[][][] defaultScreenData;
    static String[][] labels;
    private static int[] layoutBounds;
    public static Unit selectedEntity;
    static int direction;
    static int menuIndex;
    static int phase;
    private static byte[] slotIds;
    private static byte pageIndex;
    static byte pendingType;
    static int pendingX;
    static int pendingY;
    static int tierCount;
    static boolean hasUpgrades;
    static byte[] entryKinds;
    static String[] entryLabels;
    static byte[] entryFlags;
    static byte[] entryExtra;
    static byte[] entryStyles;
    static int[] entryCosts;
    public static Display3 layout;
    public static int[] layoutRect;
    public static int layoutRow;
    static int lastHint;
    static int lastHintValue;
    static int currentSlot;
    static byte[] flags;
    public static boolean hardMode;

    static void handleInput()
    {
        if (Display2.isKeyDown(5) || Display2.isKeyDown(11)) {
            // Every branch does nothing unless screen 44 is open and screen 38 is closed.
            if(!isScreenOpen(44) || isScreenOpen(38)) return;
            else {
                if (!canSave) {
                    // Without canSave, confirm only forwards a screen 55 hint whose value is 5 or
                    // more.
                    if (lastHint == 55 && lastHintValue >= 5)
                        MenuScreen.setSelection(55,lastHintValue);
                    return;
                }

                // phase -1 means tab navigation; 0 and 1 are positions inside the current tab.
                // Confirming picks a mode from the phase and then returns to tab navigation.
                if (phase >= 0) {
                    selectChannel(35);
                }

                switch (phase)
                {
                case 0:
                    MenuScreen.selectMode(direction, 5);
                    break;
                case 1:
                    MenuScreen.selectMode(direction, 6);
                    break;
                }

                if (phase >= 0) {
                    phase = -1;
                }
                return;
            }
        } else if (Display2.isKeyDown(19)) {
            if(!isScreenOpen(44) || isScreenOpen(38)) return;
            else {
                if (canSave) {
                    MenuScreen.setSelection(55,2);
                }
            }
        }
        else if (Display2.isKeyDown(4) || Display2.isKeyDown(12)) {
            if(!isScreenOpen(44) || isScreenOpen(38)) return;
            else {
                if (!canSave) {
                    return;
                }
                if (phase < 0) {
                    selectChannel(35);
                    // The tab index wraps within 0..3 in both directions.
                    if (menuIndex < 3) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                    MenuScreen.setLevel(menuIndex);
                    MenuScreen.highlightTab(menuIndex);
                    return;
                }

                if (direction != 2) {
                    selectChannel(35);
                }

                // When direction is 2, left and right neither play the sound nor move between
                // positions 0 and 1.
                if (direction != 2) {
                    phase = (phase == 0) ? 1 : 0;
                }
            }
        }
        else if (Display2.isKeyDown(3) || Display2.isKeyDown(10)) {
            if(!isScreenOpen(44) || isScreenOpen(38)) return;
            else {
                if (!canSave) {
                    return;
                }
                if (phase < 0) {
                    selectChannel(35);

                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = 3;
                    }
                    MenuScreen.setLevel(menuIndex);
                    MenuScreen.highlightTab(menuIndex);
                    return;
                }

                if (direction != 2) {
                    selectChannel(35);
                }
                if (direction != 2) {
                    phase = (phase == 0) ? 1 : 0;
                }
            }
        }
        else if (Display2.isKeyDown(2) || Display2.isKeyDown(14)) {
            if(!isScreenOpen(44) || isScreenOpen(38)) return;
            else if (canSave) {
                // This enters the tab at position 0 only from tab navigation; pressing it again
                // inside the tab does nothing.
                if (phase == -1) {
                    selectChannel(35);
                }
                if (phase == -1) {
                    phase = 0;
                }

                return;
            }
        }
        else if (Display2.isKeyDown(1) || Display2.isKeyDown(8)) {
            if(!isScreenOpen(44) || isScreenOpen(38)) return;
            else if (canSave) {
                // This leaves the tab from either position and returns to tab navigation.
                if (phase >= 0) {
                    selectChannel(35);
                }
                if (phase >= 0) {
                    phase = -1;
                }
            }
        }
    }

    public static void refreshSummary() {
        // Unit.activeActor must be non-null, since it is dereferenced before any check.
        String taskString = String.valueOf(Unit.activeActor.getCost());
        if ((Unit.mode == 1) && isConnected()) {
            selectChannel(32);
            applyActive(27, true, true);
            // mode is reset so the next refresh does not apply screen 27 again.
            Unit.mode = 0;
            return;
        }
        // Scenes 54 and 55 are left untouched while disconnected.
        if ((!isConnected()) && ((currentScene > 53) && ( currentScene < 56))) {
            return;
        }
        if ((Unit.activeActor.state == 2) || (!isConnected())) {
            applyActive(27, true, true);
            return;
        }
        if (statusOf(137) != 1) {
            applyActive(17, true, true);
        }
    }

    // returns the slot ids that are in use (not -1)
    public static byte[] getActiveSlots()
    {
        byte count = 0;
        for (int i = 0; i < slotIds.length; ++i) {
            if (slotIds[i] != -1) {
                ++count;
            }
        }
        // Two passes size the result exactly and keep slot order. With no used slots the result is
        // empty.
        byte[] result = new byte[count];
        byte index = 0;
        for (int i = 0; i < slotIds.length; ++i) {
            if (slotIds[i] != -1) {
                result[index] = slotIds[i];
                ++index;
            }
        }
        return result;
    }

    private static void handleScreenEvent(int screenId, int elementId)
    {
        if (screenId == 0)
        {
            MenuScreen.clearFlaggedEntries();
            MenuScreen.setFlagBit(MenuScreen.indexOfSlot(currentSlot), true);
            selectChannel(35);
            flags[22] = 1;
            pageIndex = 0;
            MenuScreen.setPageHighlight(0);

            // Each description's "#1" placeholder is replaced with its bonus amount.
            setEscapedLabel(58, 7, replaceAllOccurrences(textFromCode(layerData[58][7][17]), "#1", "+5 "));
            setEscapedLabel(58, 9, replaceAllOccurrences(textFromCode(layerData[58][9][17]), "#1", "+5% "));
            setEscapedLabel(58, 15, replaceAllOccurrences(textFromCode(layerData[58][15][17]), "#1", "+25% "));
            setEscapedLabel(58, 17, replaceAllOccurrences(textFromCode(layerData[58][17][17]), "#1", "-10% "));
            setEscapedLabel(58, 23, replaceAllOccurrences(textFromCode(layerData[58][23][17]), "#1", "+20% "));
            setEscapedLabel(58, 25, replaceAllOccurrences(textFromCode(layerData[58][25][17]), "#1", "+40% "));
            setEscapedLabel(58, 31, replaceAllOccurrences(textFromCode(layerData[58][31][17]), "#1", "+10 "));
            setEscapedLabel(58, 33, replaceAllOccurrences(textFromCode(layerData[58][33][17]), "#1", "-50% "));

            if (!canSave)
            {
                layerData[58][35][6] = 93;
                layerData[58][35][18] = 19;
                layerData[58][35][19] = 9;
                setVisible(58, 41, false);
                setAltFrame(58, 42, false);
            }
            else
            {
                // The overrides above are written into layerData itself, so the defaults have to
                // be copied back once saving is allowed again.
                layerData[58][35][6] = defaultScreenData[58][35][6];
                layerData[58][35][18] = defaultScreenData[58][35][18];
                layerData[58][35][19] = defaultScreenData[58][35][19];
            }

            // Marker elements are 3, 11, 19 and 27 (3 + i*8). Difficulty 1 sets 112 on 3 and 11
            // and restores the default on 19 and 27. Difficulty 0 still marks element 3.
            short template = defaultScreenData[58][3][6];
            int count = 4;
            for (int i = 0; i < count; ++i)
            {
                if (i <= difficultyLevel) {
                    setShortAt(58, 3 + (i << 3), 6, 112);
                } else {
                    setShortAt(58, 3 + (i << 3), 6, template);
                }
            }
            MenuScreen.updateProgressBar();
        }

        if (screenId == 1) {
            flags[22] = 0;
            if (canSave) {
                rebuildLayout();
            }
        }

        if (screenId == 2) {
            // paging past either end leaves the arrows and counter untouched
            updatePager:
            {
                switch (Display2.getKeyCode()) {
                case 3:
                // Without canSave these keys fall through to the arrow and counter refresh without
                // changing the page.
                case 10:
                    if (canSave) {
                        if (pageIndex > 0) {
                            selectChannel(35);
                            MenuScreen.setPageHighlight(--pageIndex);
                        } else {
                            // Paging past either end jumps out of the block, so the arrows and
                            // counter keep their state, but updateProgressBar below still runs.
                            break updatePager;
                        }
                    }
                    break;
                case 4:
                case 12:
                    if (canSave) {
                        if (pageIndex < 3) {
                            selectChannel(35);
                            MenuScreen.setPageHighlight(++pageIndex);
                        } else {
                            break updatePager;
                        }
                    }
                    break;
                case 19:
                    MenuScreen.setSelection(58, 35);
                }

                layerData[58][40][10] = (short)((pageIndex <= 0) ? 0 : 1);
                if (canSave) {
                    // The forward arrow is only refreshed when canSave; otherwise element 41 keeps
                    // whatever screen 0 set up.
                    layerData[58][41][10] = (short)((pageIndex >= 3) ? 0 : 1);
                }
                // pageIndex+1 is added as numbers before the string join, so pageIndex 2 shows
                // "3/4".
                setEscapedLabel(58, 42, pageIndex+1 +"/"+ 4);
            }

            MenuScreen.updateProgressBar();
        }

        if (screenId == 5) {
            switch (elementId) {
            case 35:
                if (!canSave) {
                    selectChannel(35);
                } else {
                    selectChannel(28);
                }
                setActiveSimple(19, false);
                // Keys are cleared so the same press is not handled again after the screen closes.
                Display2.clearKeys();
                break;
            }
        }
    }

    public static void setPending(byte actionCode, int x, int y)
    {
        pendingX = x;
        pendingY = y;
        pendingType = actionCode;
        // The pending fields are assigned before applyActive runs.
        applyActive(29, true, false);
    }


    static void refreshTierButtons()
    {
        int tier = tierCount;

        // Advancing stops at tier 4 and retreating at tier 1. Both buttons are hidden without
        // upgrades.
        boolean canAdvance = hasUpgrades && tier < 4;
        setVisible(49, 6, canAdvance);

        boolean canRetreat = hasUpgrades && tier > 1;
        setVisible(49, 7, canRetreat);

        // Exactly one of cells 8, 9 and 10 is set for any tier: below 2, 2 to 3, or above 3.
        MenuScreen.setCellFlag(49, 8, tier < 2);
        MenuScreen.setCellFlag(49, 9, tier < 4 && tier > 1);
        MenuScreen.setCellFlag(49, 10, tier > 3);
    }

    static void addEntry(byte objectId, String text)
    {
        if (entryKinds == null) {
            entryKinds = new byte[1];
            entryLabels = new String[1];
            entryCosts = new int[1];
            entryFlags = new byte[1];
            entryExtra = new byte[1];
            entryStyles = new byte[1];
        } else {
            // All six parallel arrays grow together by one. rebuildLayout indexes every one of
            // them by entryKinds.length, so they must stay the same length.
            byte[] newIds = new byte[entryKinds.length + 1];
            String[] newTexts = new String[entryLabels.length + 1];
            int[] newCosts = new int[entryCosts.length + 1];
            byte[] newFlags = new byte[entryFlags.length + 1];
            byte[] newExtra = new byte[entryExtra.length + 1];
            byte[] newStyles = new byte[entryStyles.length + 1];

            for (int i = 0; i < entryKinds.length; ++i) {
                newIds[i] = entryKinds[i];
                newTexts[i] = entryLabels[i];
                newCosts[i] = entryCosts[i];
                newFlags[i] = entryFlags[i];
                newExtra[i] = entryExtra[i];
                newStyles[i] = entryStyles[i];
            }

            entryKinds = newIds;
            entryLabels = newTexts;
            entryCosts = newCosts;
            entryFlags = newFlags;
            entryExtra = newExtra;
            entryStyles = newStyles;
        }

        // Flags, extra and style stay 0 for a new entry, so rebuildLayout shows it as a plain text
        // label. Cost starts at -1.
        entryKinds[entryKinds.length - 1] = objectId;
        entryLabels[entryLabels.length - 1] = text;
        entryCosts[entryCosts.length - 1] = -1;
    }

    static void setEntryLabel(int objectId, String label)
    {
        // Label rows sit at odd indices on screen 35, so objectId 3 writes row 7.
        setEscapedLabel(35, 1 + (objectId << 1), label);
    }

    // lays out one icon/label pair per entry on screen 35
    public static void rebuildLayout()
    {
        fillBoundsOffset(layoutBounds, 34, 8, layerData[34][8][2], layerData[34][8][3]);

        int width = layoutBounds[2] - layoutBounds[0];

        layout.refresh();

        layout.reset();
        layout.setOffset(0);
        layout.setWidth(layerData[34][11][5]);
        layout.setHeight(layerData[34][11][6]);
        // entryKinds must be non-null here, so addEntry has to run at least once before a rebuild.
        int count = entryKinds.length;
        layout.setItemCount(count);

        layout.setItemWidth(width + 1);
        layout.setItemHeight(26);
        layout.setColumnSpacing(width);

        int rowBase = layerData[34][11][7];
        layout.setRowSpacing(rowBase + 25);

        resetLayer(35);
        // Rows come in pairs, with the icon at 2*i and the label at 2*i+1. The template already
        // holds one pair, so count 3 adds 4 rows.
        MenuScreen.resizeSlots(35, layerData[35].length + 2 * (count - 1));

        short baseX2 = layerData[35][0][2];
        short baseY2 = layerData[35][0][3];
        int firstY = baseY2 + layout.itemY(0);
        setShortAt(35, 0, 2, baseX2 + layout.itemX(0));
        setShortAt(35, 0, 3, firstY);

        for (int i = 0; i < count; ++i) {
            if (i != 0) {
                MenuScreen.copyRow(35, 0, i << 1);

                short slot2X = layerData[35][0][2];
                short slot2Y = layerData[35][0][3];
                setShortAt(35, i << 1, 2, slot2X + layout.itemX(i));
                setShortAt(35, i << 1, 3, slot2Y + layout.itemY(i));

                MenuScreen.copyRow(35, 1, (i << 1) + 1);

                int labelX = layerData[35][1][2];
                int labelY = layerData[35][1][3];
                setShortAt(35, (i << 1) + 1, 2, labelX + layout.itemX(i));
                setShortAt(35, (i << 1) + 1, 3, labelY + layout.itemY(i));

                // Only copied rows get the hardMode overrides; entry 0 keeps the template row's
                // values.
                if (entryKinds[i] == 3 && hardMode)
                {
                    setShortAt(35, i << 1, 6, 80);
                    setShortAt(35, i << 1, 8, 81);
                }

                if (hardMode && entryKinds[i] == 3)
                {
                    setShortAt(35, 0 + (i << 1), 18, 19);
                    setShortAt(35, 0 + (i << 1), 19, 62);
                }
            }
        }

        // This pass runs after the hardMode pass, so a flagged entry's fields 18 and 19 replace
        // the hardMode values.
        for (int i = 0; i < count; ++i) {
            if (entryFlags[i] == 0) {
                setEscapedLabel(35, 1 + (i << 1), entryLabels[i]);
            } else {
                // A flagged entry loses its text label on the icon row and takes its look from the
                // flags, extra and style arrays.
                int offset = 0 + (i << 1);
                setShortAt(35, offset, 11, -1);
                labels[35][offset] = null;

                setShortAt(35, 0 + (i << 1), 18, entryFlags[i]);
                setShortAt(35, 0 + (i << 1), 19, entryExtra[i]);
                setShortAt(35, 0 + (i << 1), 20, entryStyles[i]);
            }

            // Only the first entry starts highlighted, matching layoutRow reset to 0 below.
            if (i == 0) {
                MenuScreen.setCellFlag(35, 0 + (i << 1), true);
            } else {
                MenuScreen.setCellFlag(35, 0 + (i << 1), false);
            }
        }

        layout.setActive(true);
        layout.setScrollable(false);

        layoutRect[0] = layerData[34][11][2];
        layoutRect[1] = layerData[34][11][3];
        layoutRect[2] = layerData[34][11][5];
        layoutRect[3] = layerData[34][11][6];

        layout.refresh();
        layoutRow = 0;
    }

    public static void activateSlot(int slotIndex, boolean ignoreCost)
    {
        if ((Unit.activeActor == null) || (Unit.activeActor.children == null)) {
            return;
        }

        Unit thisActor = (Unit.activeActor.children[slotIndex]);

        int cost = thisActor.getCost();
        // payAmount is still called with 0, so the payment path runs even when the cost is waived.
        if (ignoreCost) {
            cost = 0;
        }

        if (!payAmount(false, cost)) {
            return;
        }

        selectChannel(0);
        thisActor.activate();

        // type 101 entries come in pairs: also activate the neighbour in the same column
        if (thisActor.cursorX == 101) {
            if (slotIndex - 1 >= 0 && (Unit.activeActor.children[slotIndex - 1].colOffset == Unit.activeActor.children[slotIndex].colOffset)) {
                --slotIndex;
            } else {
                ++slotIndex;
            }
            Unit.activeActor.children[slotIndex].activate();
            return;
        }

        // A slot whose type resolves to a type 101 unit also activates its column partner.
        if ((Unit.findByType(thisActor.cursorX) != null) && (Unit.findByType(thisActor.cursorX).cursorX == 101)) {
            if (slotIndex - 1 >= 0 && (Unit.activeActor.children[slotIndex - 1].colOffset == Unit.activeActor.children[slotIndex].colOffset)) {
                --slotIndex;
            } else {
                ++slotIndex;
            }
            Unit.activeActor.children[slotIndex].activate();
        }
    }

    public static void activateSelected() {
        // This branch is only taken with no active actor. Past it, Unit.activeActor is
        // dereferenced and must be non-null.
        if ((selectedEntity != null) && (selectedEntity.colOffset != -1) && (Unit.activeActor == null)) {
            if (payAmount(false, selectedEntity.getCost())) {
                selectChannel(0);
                selectedEntity.activate();
            }
            return;
        }
        if (!Unit.activeActor.isPrepared()) {
            // All Unit2 instances are prepared before the active actor itself.
            Unit2.prepareAll();
            Unit.activeActor.prepare();
        }
        if (payAmount(false, Unit.activeActor.getCost())) {
            selectChannel(0);
            if (!isScreenOpen(17)) {
                MenuScreen.removeEntry();
            }
            Unit.activeActor.activate();
            Unit.paused = true;
            onActionDone();
            if (!canSave) {
                wantsRefresh = true;
            }
        }
    }

    public static void queueAction(int row, int col)
    {
        updateSelectedAt(row, col, 0);
    }
}
