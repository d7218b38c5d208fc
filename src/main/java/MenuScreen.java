import java.util.Date;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

/**
 * Screen handlers driven by a phase number: 0 builds the screen, 1 tears it down, 2 reads keys, 3
 * updates animations, 4 draws overlays (shop only) and 5 handles the event code passed in.
 */
public final class MenuScreen extends GameState
{
    /** Never called: the class holds static members only; javac needs a constructor for the super class. */
    private MenuScreen() { super(null, null); }

    static void moveCursor()
    {
        for (int i = 0; i < GameState.slotCount2; i++)
        {
            // Every slot below slotCount2 is deactivated, except slot 16 while currentMode is 1.
            if (i != 16 || GameState.currentMode != 1)
                GameState.setActive(i, false);
        }
    }

    private static void drawPageIndicator()
    {
        if (Entity.focus == null)
            return;
        if (Entity.focus.children == null)
            return;
        // With several slots, a null first slot means nothing is drawn at all.
        if (Entity.focus.children.length > 1 && Entity.focus.children[0] == null)
            return;
        drawWithClip(GameState.clipRect[0], GameState.clipRect[1], GameState.clipRect[2], GameState.clipRect[3]);
        GameState.drawGroup(53, GameState.listBuilder.getScrollX(), GameState.listBuilder.getScrollY());
        restoreClip();
        // The loop adds no filter, so slotCount always equals children.length.
        int slotCount = 0;
        for (int slot = 0; slot < Entity.focus.children.length; slot++)
        {
            slotCount++;
        }
        boolean hasMultiplePages = slotCount > 1;
        if (hasMultiplePages)
        {
            // The x is the last column inside the clip rect, e.g. left 10 and width 100 give 109.
            GameState.listBuilder.drawVerticalBar(Display2.graphics, GameState.clipRect[0] + GameState.clipRect[2] - 1, GameState.clipRect[1], GameState.clipRect[3]);
        }
    }

    static boolean reloadLevelImages()
    {
        // Only a positive menuCount gives true; zero or negative gives false.
        if (GameState.menuCount > 0)
        {
            return true;
        }
        return false;
    }

    static void saveStructureTree()
    {
        // Only layers listed in encodingTable are walked, and a layer missing either layerData or
        // defaultScreenData is skipped.
        for (int li = 0; li < GameState.encodingTable.length; li++)
        {
            int l = GameState.encodingTable[li];
            if (GameState.layerData[l] != null && GameState.defaultScreenData[l] != null)
            {
                for (int c = 0; c < GameState.layerData[l].length; c++)
                {
                    if (getCellType(l, c) == 6)
                    {
                        setCellFlag(l, c, false);
                    }
                }
            }
        }
    }

    public static void handleScreenEvent(int phase, int event)
    {
        if (phase == 0)
        {
            GameState.setPendingTarget(41);
            GameState.modeB = 1;
            GameState.flags[22] = 1;
            if (!GameState.isCurrentChannel(5))
            {
                GameState.selectChannel(5);
            }
            GameState.currentKey = 41;
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            incrementTimer();
            GameState.scrollPos = 0;
            resetCounters2();
            showLevelInfo();
            GameState.setEscapedLabel(41, 8, GameState.versionString);
            resetCounters2();
            // Entries 2, 3, 5 and 6 of this layout row are passed to the panel below.
            short dialogLayout[] = GameState.layerData[41][8];
            GameState.menu = new ScrollText();
            // Spacing is the sprite's width plus height plus 5, e.g. an 8 by 12 sprite gives 25.
            int lineSpacing = GameState.sprites[0][0].getWidth() + GameState.sprites[0][0].getHeight() + 5;
            GameState.versionString = GameState.remapEscapes(GameState.versionString);
            GameState.menu.init(GameState.versionString, dialogLayout[2], dialogLayout[3], lineSpacing, dialogLayout[5], dialogLayout[6], GameState.sprites[0][0]);
            // 2 is the resting value handed to the panel; key presses in phase 2 move it away from
            // 2.
            GameState.navResult = 2;
            // The text has already gone to the panel, so it is cleared and shown only once.
            GameState.versionString = null;
            GameState.labels[41][8] = "";
        }
        if (phase == 2)
        {
            if (GameState.clearPendingImage)
            {
                GameState.imageLoadedA = false;
                GameState.imageLoadedB = false;
                GameState.clearPendingImage = false;
            }
            if (Display2.isKeyPressed(2) || Display2.isKeyPressed(14))
            {
                GameState.navResult = 6;
            }
            else if (Display2.isKeyPressed(1) || Display2.isKeyPressed(8))
            {
                GameState.navResult = -6;
            }
            // This runs after the held-key check, so a matching last key puts navResult back to 2
            // in the same frame.
            int pa = Display2.getPressedKey();
            if (pa == 2 || pa == 14 || pa == 6)
            {
                GameState.navResult = 2;
            }
            else if (pa == 1 || pa == 8 || pa == 6)
            {
                GameState.navResult = 2;
            }
            // Set just before the checks, so every currentKey == 41 test in this chain is true.
            GameState.currentKey = 41;
            if ((Display2.isKeyPressed(1) || Display2.isKeyPressed(8)) && GameState.currentKey == 41)
            {
                GameState.selectChannel(35);
            }
            else if ((Display2.isKeyPressed(2) || Display2.isKeyPressed(14)) && GameState.currentKey == 41)
            {
                GameState.selectChannel(35);
            }
            else if ((Display2.isKeyPressed(3) || Display2.isKeyPressed(10)) && GameState.currentKey == 41)
            {
            }
            else if ((Display2.isKeyPressed(4) || Display2.isKeyPressed(12)) && GameState.currentKey == 41)
            {
            }
            else if (Display2.isKeyPressed(19) && GameState.currentKey == 41)
            {
                fireAction(41, 6);
                Display2.clearKeys();
            }
            // The panel gets navResult on every call, including the unchanged resting value.
            GameState.menu.scroll(GameState.navResult);
        }
        if (phase == 1)
        {
            // This undoes phase 0: modeB and flags[22] go back to 0, and the timer increment is
            // paired with this decrement.
            GameState.clearPendingTarget();
            GameState.setPendingTarget(34);
            GameState.modeB = 0;
            GameState.flags[22] = 0;
            decrementTimer();
            GameState.labels[41][8] = null;
            // Dispose runs before the reference is dropped; rebuildLayout runs last, after the
            // panel is gone.
            GameState.menu.release();
            GameState.menu = null;
            GameState.rebuildLayout();
        }
        if (phase == 5)
        {
            switch (event)
            {
            case 6:
                GameState.selectChannel(28);
                try
                {
                    // This blocks the calling thread for 300 ms after channel 28 is selected; an
                    // interruption is swallowed and the screen still closes.
                    Thread.sleep(300);
                }
                catch (Exception e)
                {
                }
                GameState.applyActive(21, false, false);
                Display2.clearKeys();
                break;
            case 7:
                GameState.selectChannel(17);
                // The step is undone when it goes below zero, so 0 stays 0.
                GameState.scrollPos--;
                if (GameState.scrollPos < 0)
                    GameState.scrollPos++;
                showLevelInfo();
                break;
            case 9:
                GameState.selectChannel(17);
                GameState.scrollPos++;
                // This keeps scrollPos at most rowCount - 1, e.g. with 5 rows a scroll from 4 goes
                // to 5 and back to 4.
                if (GameState.scrollPos > GameState.rowCount - 1)
                    GameState.scrollPos--;
                showLevelInfo();
                break;
            default:
                break;
            }
        }
        if (phase == 3)
        {
            GameState.updateAnimations(GameState.selectedId);
        }
    }

    public static void handleCheatsEvent(int phase, int event)
    {
        if (phase == 0)
        {
            saveStructureTree();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            GameState.setEscapedLabel(12, 3, "C H E A T S");
            GameState.setLabel(12, 4, "100000\nmagic");
            GameState.setLabel(12, 5, "100000\ngems");
            GameState.setLabel(12, 6, "100000\npark point");
            GameState.setLabel(12, 7, GameState.isDemo ? "Lock Shop" : "Unlock Shop");
            GameState.setLabel(12, 8, GameState.skipQuestEnabled ? "Disable\nSkip Quest" : "Enable\nSkip Quest");
            GameState.setLabel(12, 9, GameState.active ? "fps off" : "fps on");
            GameState.setLabel(12, 11, "GetExp (1/4 lvl)");
            GameState.setLabel(12, 12, "Skip tuto");
            GameState.setLabel(12, 16, "500 Joy");
            GameState.setLabel(12, 13, "5 Consumable");
            GameState.setLabel(12, 10, "skip a hour");
            GameState.setLabel(12, 17, "D. Reward");

            // The cheat cursor restarts at gridSlots[0] each time the screen opens.
            GameState.gridIndex = 0;
            setCellFlag(12, GameState.gridSlots[GameState.gridIndex], true);
            GameState.setLabel(12, 14, "Max Exp");
            GameState.setLabel(12, 15, "skip a day");
            for (int a = 0; a < GameState.activeCount2; a++)
            {

                GameState.setEscapedLabel(12, 20 + a, "");

            }
            for (int a = 0; a < GameState.activeCount2; a++)
            {
                String item2 = "";
                // Column 5 of an entry is a text code and column 1 is the id shown after it.
                item2 += GameState.textFromCode(GameState.entries[GameState.activeIndices[a]][5]);
                String id;
                id = "" + GameState.entries[GameState.activeIndices[a]][1];
                GameState.setEscapedLabel(12, 20 + a, item2 + " ID : " + id);
            }
        }
        if (phase == 2)
        {
            updateCursor();
            GameState.currentKey = 12;
            GameState.updateAnimations(GameState.selectedId);
        }
        if (phase == 5)
        {
            switch (event)
            {
            case 4:
                GameState.addWinnings(100000);
                break;
            case 5:
                scrollHorizontal(100000);
                break;
            case 6:
                GameState.addBalance(100000);
                break;
            case 7:
                GameState.isDemo = !GameState.isDemo;
                GameState.setLabel(12, 7, GameState.isDemo ? "Lock Shop" : "Unlock Shop");
                break;
            case 8:
                GameState.skipQuestEnabled = !GameState.skipQuestEnabled;
                GameState.setLabel(12, 8, GameState.skipQuestEnabled ? "Disable\nSkip Quest" : "Enable\nSkip Quest");
                break;
            case 9:
                GameState.active = !GameState.active;
                break;
            case 10:
                // 60 * 60 * 1000 is 3,600,000 ms, one hour.
                GameState.accumulatedTimeMs += 60 * 60 * 1000;
                break;
            case 11:
                // lastEvent / 4 uses integer division, so a remainder of up to 3 is dropped.
                Unit.showEffect(GameState.lastEvent / 4, (((GameState.camX) + 64)), (((GameState.camY) + (Display2.getScreenHeight() >> 1))));
                break;
            case 12:
                if (GameState.isConnected())
                {

                }
                else
                {
                    ((Unit) Entity.grid[0][1][6]).level3 = 0;
                }
                GameState.cellFlags[0][0][1] = 1;
                removeEntry(0);
                updateReadyItems(GameState.entries[0][1]);
                beginNewGame();
                break;
            case 13:
                for (int i = 0; i < Entity.tileCounts.length; i++)
                    Entity.tileCounts[i] = 5;
                break;
            case 14:
                // The previous 32-bit pair in values 10 and 11 is kept in values 12 and 13 before it
                // is overwritten.
                GameState.playerState.values[12] = (GameState.playerState.values[10]);
                GameState.playerState.values[13] = (GameState.playerState.values[11]);
                int insMax = GameState.lastEvent - 1;
                // The value is stored as two shorts, high half then low half, e.g. 69999 gives 1
                // and 4463.
                GameState.playerState.values[10] = (short) (insMax >> 16);
                GameState.playerState.values[11] = (short) (insMax);
                setTimer(GameState.lastEvent);
                break;
            case 15:
                // 86400 * 1000 is 86,400,000 ms, one day, and fits in an int.
                GameState.accumulatedTimeMs += 86400 * 1000;
                GameState.cheatTimerHi = 1;
                GameState.cheatTimerLo++;
                break;
            case 16:
                clampScroll(500);
                break;
            case 17:
                GameState.restartFlag = true;
                break;
            case 19:
                GameState.showCursor();
                decrementTimer();
                GameState.setActiveSimple(24, false);
                break;
            default:
                break;
            }
        }
    }

    public static void handleShopEvent(int phase, int event)
    {
        if (phase == 0)
        {
            resetCell(32, 15, 2);
            GameState.selectChannel(32);
            GameState.setupStage = 0;
            GameState.currentKey = 32;
            GameState.setShortAt(32, 5, 10, 0);
            GameState.setEnabled(32, 7, false);
            GameState.setVisible(32, 11, false);
            GameState.setVisible(32, 12, false);
            GameState.setAltFrame(32, 8, false);

            GameState.setShortAt(32, 0, 10, 1);
            GameState.setShortAt(32, 15, 10, 1);

            GameState.setAltFrame(32, 6, false);

            GameState.setAltFrame(32, 16, true);
            if (GameState.shopMode == 0)
            {
                GameState.setEscapedLabel(32, 16, GameState.textFromCode(109));
                GameState.setEnabled(32, 3, true);
                GameState.setLabel(32, 3, GameState.textFromCode(110));
                GameState.setEnabled(32, 2, true);
                GameState.setLabel(32, 2, GameState.textFromCode(111));
            }
            else
            {
                GameState.selectChannel(1);
                GameState.selectedUnit = Entity.getUnit(GameState.selectedIndex);
                // Every "#" in text 113 is replaced by the selected unit's direction.
                GameState.setEscapedLabel(32, 16, (GameState.replaceAllOccurrences(GameState.textFromCode((113)), "#", "" + GameState.selectedUnit.direction)));
                GameState.setEnabled(32, 3, false);
                GameState.setEnabled(32, 2, true);
                GameState.setShortAt(32, 2, 2, 64);
                GameState.setLabel(32, 2, GameState.textFromCode((90)));
                GameState.setEscapedLabel(32, 1, GameState.textFromCode((112)));
            }

            GameState.setVisible(32, 4, true);
            saveStructureTree();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            incrementTimer();
            GameState.cursorActive = false;
            // Side 1 goes with cell 3 and side 0 with cell 2; the highlighted cell is always 2 +
            // selectedSide.
            if (GameState.isVisible(32, 3))
            {
                setCellFlag(32, 3, true);
                GameState.selectedSide = 1;
            }
            else
            {
                GameState.selectedSide = 0;

                setCellFlag(32, 2, true);
            }

            // selectedIndex must resolve to a unit here, because u is used without a null check.
            Entity u = Entity.getUnit(GameState.selectedIndex);
            if (GameState.forceFlag == 1)
            {
                u.flagType = 0;
                if (u.action != 0)
                {
                    // Only a unit with a nonzero action and command -1 gets the lastTime and
                    // wait pose.
                    if (u.command == -1)
                    {
                        u.lastTime = 1000L;
                        u.setAction(2);
                        u.pauseAnimation();
                    }
                }
            }
            else
            {
                u.flagType = 4;
                Entity.updateUnit(u);
            }
            GameState.setFlag(2);
            if (GameState.hitCount != 0)
            {
                // A queue slot holding -1 is empty and skipped; there are at most three.
                if (GameState.queuedIndex[0] != -1)
                {
                    reduceCounter(GameState.queuedIndex[0], GameState.queuedValue[0]);
                }
                if (GameState.queuedIndex[1] != -1)
                {
                    reduceCounter(GameState.queuedIndex[1], GameState.queuedValue[1]);
                }
                if (GameState.queuedIndex[2] != -1)
                {
                    reduceCounter(GameState.queuedIndex[2], GameState.queuedValue[2]);
                }
                // hitCount is split like the timer pair: high 16 bits in unit 3, low 16 bits in
                // unit 4.
                GameState.playerState.values[3] = (short) (GameState.hitCount >> 16);
                GameState.playerState.values[4] = (short) (GameState.hitCount);

                GameState.incrementHits();

                GameState.setFlag(8);
                GameState.hitCount = 0;
            }
            if (GameState.shopMode == 0)
                refreshBuildingCounts();
        }
        if (phase == 3)
        {
            GameState.updateAnimations(GameState.selectedId);

            drawBackground();
        }
        if (phase == 4)
        {
            if (GameState.pendingImage == 1 && isCellActive(32, 12))
            {
                // The y is seven eighths of drawRect[3], e.g. 80 gives 70.
                GameState.sprites[1][17].drawFrame(Display2.graphics, GameState.paintX, GameState.drawRect[2], GameState.drawRect[3] - (GameState.drawRect[3] >> 3), 0);
            }
        }
        if (phase == 2)
        {
            // Set just before the key checks, so every currentKey == 32 test below is true.
            GameState.currentKey = 32;
            // In shop modes 1 and 2 the side keys leave the highlight refresh below untouched
            keyHandling:
            {
                // Key 19 only acts while cell 7 is visible.
                if (Display2.isKeyPressed(19) && GameState.currentKey == 32 && GameState.isVisible(32, 7))
                {
                    setCellFlag(32, 7, true);
                    fireAction(32, 7);
                    GameState.pendingScreen = 32;
                }
                else if ((Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) && GameState.currentKey == 32)
                {
                    if (GameState.shopMode == 1 || GameState.shopMode == 2)
                        fireAction(32, 2);
                    else
                    {
                        // In shop mode 0 the key only selects a side while cell 7 is hidden.
                        if (!GameState.isVisible(32, 7))
                        {
                            fireAction(32, 2 + GameState.selectedSide);
                            Display2.clearKeys();
                        }
                    }
                }
                else if ((Display2.isKeyPressed(3) || Display2.isKeyPressed(10)) && GameState.currentKey == 32)
                {
                    if (GameState.shopMode == 1 || GameState.shopMode == 2)
                        break keyHandling;
                    // Sides change only when connected; sound 35 plays only on a real change while
                    // cell 2 is visible.
                    if (GameState.isConnected())
                    {
                        if (!(GameState.selectedSide == 1))
                        {
                            if (GameState.isVisible(32, 2))
                                GameState.selectChannel(35);
                        }
                        GameState.selectedSide = 1;
                        // The old side's flag is cleared here, and the refresh below flags the new
                        // side's cell.
                        setCellFlag(32, 2, false);
                    }
                }
                else if ((Display2.isKeyPressed(4) || Display2.isKeyPressed(12)) && GameState.currentKey == 32)
                {
                    if (GameState.shopMode == 1 || GameState.shopMode == 2)
                        break keyHandling;
                    if (GameState.isConnected())
                    {
                        if (!(GameState.selectedSide == 0))
                        {
                            if (GameState.isVisible(32, 2))
                                GameState.selectChannel(35);
                        }
                        GameState.selectedSide = 0;
                        setCellFlag(32, 3, false);
                    }
                }
                if (GameState.isVisible(32, 2 + GameState.selectedSide))
                {
                    if (!isVisible2(32, 2 + GameState.selectedSide))
                        setCellFlag(32, 2 + (GameState.selectedSide), true);
                }
            }

            // Set by event 3 in phase 5 and reset at once, so this rebuild runs once per request.
            if (GameState.scheduleFlag == 1)
            {
                GameState.scheduleFlag = 0;
                GameState.setEnabled(32, 3, false);
                GameState.setEnabled(32, 2, false);
                GameState.setVisible(32, 4, false);
                GameState.setShortAt(32, 0, 10, 0);
                GameState.setAltFrame(32, 16, false);
                GameState.setAltFrame(32, 6, true);
                GameState.setShortAt(32, 5, 10, 1);
                GameState.setShortAt(32, 15, 10, 1);
                GameState.setShortAt(32, 6, 3, GameState.layerData[32][6][3]);
                GameState.setEscapedLabel(32, 6, GameState.textFromCode(107));
                GameState.setEnabled(32, 7, true);
                GameState.setAltFrame(32, 8, true);
                GameState.setVisible(32, 15, true);

                int slotParent = GameState.classStats[GameState.selectedIndex][5];
                int slotParChild = GameState.classStats[slotParent][0];
                GameState.setEscapedLabel(32, 8, GameState.replaceAllOccurrences(GameState.textFromCode((108)), "#1", "" + slotParChild));
                int counter = 0;
                // Only two cells are available, so at most two of slots 0 to 7 may share a parent,
                // or id[counter] overruns.
                int id[] = {11, 12};
                for (int a = 0; a <= 7; a++)
                {
                    if (GameState.classStats[a][5] == slotParent)
                    {
                        int morale = GameState.classStats[a][3];
                        int xp = GameState.classStats[a][4];

                        int animId = GameState.classStats[a][1];
                        Entity u2 = Entity.grid[0][0][animId];

                        GameState.setVisible(32, id[counter], true);
                        GameState.setShortAt(32, id[counter], 5, morale);
                        GameState.setShortAt(32, id[counter], 6, xp);

                        if (u2 == null)
                        {
                            // A sibling with no grid unit sets pendingImage, which makes phase 4
                            // draw the sprite into drawRect.
                            GameState.pendingImage = 1;
                            GameState.fillBoundsRect(GameState.drawRect, 32, 12, GameState.layerData[32][12][2], GameState.layerData[32][12][3]);
                        }

                        counter++;
                    }
                }

                if (counter == 1)
                    GameState.setShortAt(32, 11, 2, 64);
            }
            // This runs after the block above, so offline in scene 38 it overrides the selection
            // made there.
            if (Display2.isKeyPressed(5) || Display2.isKeyPressed(11))
            {
                if (!GameState.isConnected() && GameState.currentScene == 38)
                {
                    fireAction(32, 3);
                }
            }
        }
        if (phase == 5)
        {
            if (event == 2 || event == 7)
            {
                GameState.pendingImage = 0;
                if (event == 2)
                    GameState.selectChannel(29);
                else if (GameState.canSave)
                    GameState.selectChannel(35);
                handleMenuAction(1);
                GameState.applyActive(11, false, false);
                closeShopScreen();
                decrementTimer();
                GameState.queueAction(32, 1);
                Display2.clearKeys();
                GameState.showCursor();
            }
            else if (event == 3)
            {
                // Control is allowed when connected or, failing that, when the target is visible.
                boolean canControl = false;
                if (GameState.isConnected())
                    canControl = true;
                if (!canControl)
                {
                    if (GameState.targetVisible)
                        canControl = true;
                }
                if (canControl)
                {
                    Display2.clearKeys();
                    GameState.selectChannel(35);
                    handleMenuAction(0);
                    GameState.scheduleFlag = 1;
                    // Indices 0 and 1 give 6, 2 and 3 give 7, 4 and 5 give 9, and 6 gives 8; other
                    // indices leave the value unchanged.
                    switch (GameState.selectedIndex)
                    {
                    case 0:
                        GameState.setShortAt(32, 15, 6, 6);
                        break;
                    case 1:
                        GameState.setShortAt(32, 15, 6, 6);
                        break;
                    case 2:
                        GameState.setShortAt(32, 15, 6, 7);
                        break;
                    case 3:
                        GameState.setShortAt(32, 15, 6, 7);
                        break;
                    case 4:
                        GameState.setShortAt(32, 15, 6, 9);
                        break;
                    case 5:
                        GameState.setShortAt(32, 15, 6, 9);
                        break;
                    case 6:
                        GameState.setShortAt(32, 15, 6, 8);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        if (phase == 1)
        {
            // Clearing forceFlag means the next phase 0 takes the actState 4 path unless the flag
            // is set again.
            GameState.forceFlag = 0;
            GameState.pendingImage = 0;
            GameState.updateSelection(true, GameState.selectedUnit, (byte) 0);
        }
    }


    /**
     * Fills the requirement panel in layer 17 and the button sets in layer 3 for unitType and the
     * unit in selectedSlot. Only slots 0 to 2 of requirements have rows, at cells 11, 14 and 17. A
     * negative id hides its row and disables cell 7.
     */
    private static void setupParty(int unitType, byte[] requirements) {
        GameState.requirementsMet = 1;
        GameState.pendingIndex = 0;
        int frameId = GameState.getTable(1)[unitType][4];
        GameState.setShortAt(17, 8, 6, frameId);
        GameState.setShortAt(17, 8, 8, frameId);
        GameState.price = GameState.classStats[unitType][7];
        Entity unit = Entity.grid[0][0][GameState.selectedSlot];
        // An empty slot the balance cannot cover shows text 161, with #1 replaced by the price,
        // instead of the requirements.
        if (GameState.getBalance() < GameState.price && unit == null) {
            GameState.setVisible(3, 6, true);
            GameState.setVisible(3, 7, true);
            GameState.setAltFrame(3, 13, true);
            GameState.setVisible(3, 2, false);
            GameState.setVisible(3, 3, false);
            GameState.setAltFrame(3, 11, false);
            GameState.setVisible(3, 4, false);
            GameState.setVisible(3, 5, false);
            GameState.setAltFrame(3, 12, false);

            for (int i = 0; i < requirements.length; ++i) {
                GameState.setEnabled(17, 11 + i * requirements.length, false);
                GameState.setVisible(17, 12 + i * requirements.length, false);
                GameState.setAltFrame(17, 13 + i * requirements.length, false);
            }

            GameState.setEnabled(17, 7, false);
            GameState.setAltFrame(17, 21, false);
            if (unit != null) {
                return;
            }

            GameState.setAltFrame(17, 30, true);
            GameState.setEscapedLabel(17, 30, GameState.replaceAllOccurrences(GameState.textFromCode(161), "#1", new StringBuffer().append("").append(GameState.price).toString()));
        } else {
            int upgradePrice = 0;
            int unusedCount = 0;
            int required = -1;

            // tier is read here before the unit branch below reassigns it, so the counts follow
            // the tier set on entry.
            for (int slot = 0; slot < requirements.length; ++slot) {
                int itemId;
                if ((itemId = requirements[slot]) >= 0) {
                    int icon = GameState.getTable(7)[itemId][2];
                    byte owned = Entity.tileCounts[itemId];
                    // Tier 0 needs one of each item. Tier 1 reads the count from columns 12, 14
                    // and 16, and tier 2 from 19, 21 and 23: slot 1 at tier 2 reads column 21. Any
                    // other tier keeps the previous value, which is -1 before the first slot.
                    if (GameState.tier == 0) {
                        required = 1;
                    }

                    if (GameState.tier == 1) {
                        required = GameState.getTable(7)[unitType][12 + (slot << 1)];
                    }

                    if (GameState.tier == 2) {
                        required = GameState.getTable(7)[unitType][19 + (slot << 1)];
                    }

                    switch (slot) {
                        case 0:
                            GameState.setEnabled(17, 11, true);
                            GameState.setVisible(17, 12, true);
                            GameState.setAltFrame(17, 13, true);
                            GameState.setShortAt(17, 12, 6, icon);
                            GameState.setEscapedLabel(17, 13, new StringBuffer().append(owned).append("/").append(required).toString());
                            if (owned >= required) {
                                setUnlocked(17, 11, true);
                                // Field 8 of the count label is 4 when owned covers required, and
                                // 0 otherwise.
                                GameState.setShortAt(17, 13, 8, 4);
                            } else {
                                setUnlocked(17, 11, false);
                                GameState.setShortAt(17, 13, 8, 0);
                                GameState.requirementsMet = 0;
                            }
                            break;
                        case 1:
                            GameState.setEnabled(17, 14, true);
                            GameState.setVisible(17, 15, true);
                            GameState.setAltFrame(17, 16, true);
                            GameState.setShortAt(17, 15, 6, icon);
                            GameState.setEscapedLabel(17, 16, new StringBuffer().append(owned).append("/").append(required).toString());
                            if (owned >= required) {
                                setUnlocked(17, 14, true);
                                GameState.setShortAt(17, 16, 8, 4);
                            } else {
                                setUnlocked(17, 14, false);
                                GameState.setShortAt(17, 16, 8, 0);
                                GameState.requirementsMet = 0;
                            }
                            break;
                        case 2:
                            GameState.setEnabled(17, 17, true);
                            GameState.setVisible(17, 18, true);
                            GameState.setAltFrame(17, 19, true);
                            GameState.setShortAt(17, 18, 6, icon);
                            GameState.setEscapedLabel(17, 19, new StringBuffer().append(owned).append("/").append(required).toString());
                            if (owned >= required) {
                                setUnlocked(17, 17, true);
                                GameState.setShortAt(17, 19, 8, 4);
                            } else {
                                setUnlocked(17, 17, false);
                                GameState.setShortAt(17, 19, 8, 0);
                                GameState.requirementsMet = 0;
                            }
                    }
                } else {
                    switch (slot) {
                        case 0:
                            GameState.setEnabled(17, 11, false);
                            GameState.setVisible(17, 12, false);
                            GameState.setAltFrame(17, 13, false);
                            GameState.setEnabled(17, 7, false);
                            break;
                        case 1:
                            GameState.setEnabled(17, 14, false);
                            GameState.setVisible(17, 15, false);
                            GameState.setAltFrame(17, 16, false);
                            GameState.setEnabled(17, 7, false);
                            break;
                        case 2:
                            GameState.setEnabled(17, 17, false);
                            GameState.setVisible(17, 18, false);
                            GameState.setAltFrame(17, 19, false);
                            GameState.setEnabled(17, 7, false);
                    }
                }

                // requirementsMet only ever drops to 0 in this loop. Once one slot falls short,
                // action cell 7 stays in that state for every later slot.
                if (GameState.requirementsMet == 0) {
                    setUnlocked(17, 7, true);
                    setCellFlag(17, 7, false);
                } else {
                    setUnlocked(17, 7, false);
                    setCellFlag(17, 7, true);
                }
            }

            if (unit != null) {
                // A direction of 1 upgrades to tier 1 at table 7, column 9; any other direction
                // upgrades to tier 2 at column 10. The tier set here is the one the next call
                // reads.
                if (unit.direction == 1) {
                    upgradePrice = GameState.getTable(7)[unit.kind][9];
                    GameState.tier = 1;
                } else {
                    upgradePrice = GameState.getTable(7)[unit.kind][10];
                    GameState.tier = 2;
                }

                // A direction of 3 gets every button set hidden below.
                if (GameState.getBalance() >= upgradePrice && unit.direction < 3) {
                    GameState.setVisible(3, 6, false);
                    GameState.setVisible(3, 7, false);
                    GameState.setAltFrame(3, 13, false);
                    GameState.setVisible(3, 2, true);
                    GameState.setVisible(3, 3, true);
                    GameState.setAltFrame(3, 11, true);
                    GameState.setVisible(3, 4, true);
                    GameState.setVisible(3, 5, true);
                    GameState.setAltFrame(3, 12, true);
                    GameState.setEnabled(17, 7, true);
                    GameState.setLabel(17, 7, GameState.textFromCode(28));
                } else {
                    for (int i = 0; i < requirements.length; ++i) {
                        GameState.setEnabled(17, 11 + i * requirements.length, false);
                        GameState.setVisible(17, 12 + i * requirements.length, false);
                        GameState.setAltFrame(17, 13 + i * requirements.length, false);
                    }

                    GameState.setEnabled(17, 7, false);
                    GameState.setAltFrame(17, 21, false);
                    if (unit.command != 100 && unit.direction < 3) {
                        GameState.setVisible(3, 6, true);
                        GameState.setVisible(3, 7, true);
                        GameState.setAltFrame(3, 13, true);
                        GameState.setVisible(3, 2, false);
                        GameState.setVisible(3, 3, false);
                        GameState.setAltFrame(3, 11, false);
                        GameState.setVisible(3, 4, false);
                        GameState.setVisible(3, 5, false);
                        GameState.setAltFrame(3, 12, false);
                        // The text 162 price message is skipped while field 19 of cell 23 is 1.
                        if (GameState.layerData[17][23][19] != 1) {
                            GameState.setAltFrame(17, 30, true);
                            GameState.setEscapedLabel(17, 30, GameState.replaceAllOccurrences(GameState.textFromCode(162), "#1", new StringBuffer().append("").append(upgradePrice).toString()));
                        }
                    } else {
                        GameState.setVisible(3, 6, false);
                        GameState.setVisible(3, 7, false);
                        GameState.setAltFrame(3, 13, false);
                        GameState.setVisible(3, 2, true);
                        GameState.setVisible(3, 3, true);
                        GameState.setAltFrame(3, 11, true);
                        GameState.setVisible(3, 4, true);
                        GameState.setVisible(3, 5, true);
                        GameState.setAltFrame(3, 12, true);
                    }

                    if (unit.direction == 3) {
                        GameState.setVisible(3, 6, false);
                        GameState.setVisible(3, 7, false);
                        GameState.setAltFrame(3, 13, false);
                        GameState.setVisible(3, 2, false);
                        GameState.setVisible(3, 3, false);
                        GameState.setAltFrame(3, 11, false);
                        GameState.setVisible(3, 4, false);
                        GameState.setVisible(3, 5, false);
                        GameState.setAltFrame(3, 12, false);
                    }
                }
            } else {
                // An empty slot that the balance covers offers text 153 on the action cell.
                GameState.setVisible(3, 6, false);
                GameState.setVisible(3, 7, false);
                GameState.setAltFrame(3, 13, false);
                GameState.setVisible(3, 2, true);
                GameState.setVisible(3, 3, true);
                GameState.setAltFrame(3, 11, true);
                GameState.setVisible(3, 4, true);
                GameState.setVisible(3, 5, true);
                GameState.setAltFrame(3, 12, true);
                GameState.setEnabled(17, 7, true);
                GameState.setLabel(17, 7, GameState.textFromCode(153));
            }

            // shift the button rows so they line up with the panel's anchor
            int anchorY = GameState.defaultScreenData[17][29][3];
            // Every position is rebuilt from defaultScreenData, so a repeated call does not add
            // the offset twice. With an anchor y of 120 and a default y of 100 for cell 2, the
            // offset is 20. Cells 3, 5, 11 and 12 then gain 20 over their defaults, while cells 2
            // and 4 take the anchor y.
            int offset = Math.abs(anchorY - GameState.defaultScreenData[3][2][3]);
            int rowY3 = GameState.defaultScreenData[3][3][3];
            int rowY5 = GameState.defaultScreenData[3][5][3];
            GameState.setShortAt(3, 3, 3, rowY3 + offset);
            GameState.setShortAt(3, 2, 3, anchorY);
            GameState.setShortAt(3, 11, 3, anchorY + offset);
            // The x positions of cells 2, 3 and 11 go back to their defaults.
            GameState.setShortAt(3, 3, 2, GameState.defaultScreenData[3][3][2]);
            GameState.setShortAt(3, 2, 2, GameState.defaultScreenData[3][2][2]);
            GameState.setShortAt(3, 11, 2, GameState.defaultScreenData[3][11][2]);
            GameState.setShortAt(3, 5, 3, rowY5 + offset);
            GameState.setShortAt(3, 4, 3, anchorY);
            GameState.setShortAt(3, 12, 3, anchorY + offset);
            short rowY11 = GameState.defaultScreenData[3][11][3];
            int rowY12 = GameState.defaultScreenData[3][12][3];
            GameState.setShortAt(3, 11, 3, rowY11 + offset);
            GameState.setShortAt(3, 12, 3, rowY12 + offset);
        }
    }

    /**
     * Rebuilds the scrolling list in layer 27 from partyIds, then puts the focus on the first
     * unlocked entry and sets atEnd.
     */
    private static void buildMenu() {
        GameState.atEnd = false;
        GameState.scroller.clearScroll();
        int cellWidth = GameState.layerData[17][4][5];
        int cellHeight = GameState.layerData[17][4][6];
        GameState.scroller.resetGroup();
        GameState.scroller.setOrientation(0);
        GameState.scroller.setMinLength(GameState.layerData[17][1][5]);
        GameState.scroller.setMinExtent(GameState.layerData[17][1][6]);
        int rows;
        // Integer division drops a partial row, and an itemsPerRow of 0 throws. With less than one
        // full row nothing is rebuilt, but the focus and atEnd steps below still run.
        if ((rows = GameState.itemTotal / GameState.itemsPerRow) > 0) {
            GameState.scroller.allocate(rows);
            GameState.scroller.setAllSizes(cellWidth + 1);
            GameState.scroller.setAllExtents(cellHeight + 1);
            GameState.scroller.setAllStarts(cellWidth);
            GameState.scroller.setAllEnds(GameState.layerData[17][1][7] + cellHeight);
            GameState.scroller.setOrientation(0);
            GameState.resetLayer(27);
            // Each row takes 7 cells in layer 27, so the layer grows by 7 for every row after the
            // first: 3 rows need 14 extra cells.
            resizeSlots(27, GameState.layerData[27].length + 7 * (rows - 1));

            // every row after the first is a copy of the first row's 7 cells, moved by the scroller's offsets
            for (int row = 0; row < rows; ++row) {
                if (row != 0) {
                    for (int cell = 0; cell < 7; ++cell) {
                        copyRow(27, cell, row * 7 + cell);
                        short baseX = GameState.layerData[27][cell][2];
                        short baseY = GameState.layerData[27][cell][3];
                        GameState.setShortAt(27, row * 7 + cell, 2, baseX + GameState.scroller.getStartOffset(row));
                        GameState.setShortAt(27, row * 7 + cell, 3, baseY + GameState.scroller.getEndOffset(row));
                    }
                }
            }

            int partyIndex = 0;

            // Row r takes its data from partyIds[r * itemsPerRow]; partyIndex steps by itemsPerRow
            // to follow it.
            for (int row = 0; row < rows; ++row) {
                GameState.setEscapedLabel(27, 1 + row * 7, GameState.lookupText(GameState.getTable(19)[GameState.partyIds[partyIndex]][17], 2));
                int tileFlagX = Entity.valueAt(GameState.pendingTile, 1);
                int tileFlagY = Entity.valueAt(GameState.pendingTile, 2);
                GameState.setShortAt(27, 2 + row * 7, 5, tileFlagX);
                GameState.setShortAt(27, 2 + row * 7, 6, tileFlagY);
                GameState.setLabel(27, 3 + row * 7, GameState.textFromCode(123));
                String hoursSuffix = GameState.textFromCode(129);
                String minutesSuffix = GameState.textFromCode(130);
                String secondsSuffix = GameState.textFromCode(131);
                GameState.textFromCode(128);
                int baseTime = GameState.getTable(19)[GameState.partyIds[partyIndex]][7];
                int duration;
                // Durations are in milliseconds and are reduced by the difficulty percentage in
                // table 20, column 12. They are then shown in the largest whole unit, truncated.
                // For example, 90000 ms at 20 percent becomes 72000, which shows as 1 with the
                // minutes suffix.
                if ((duration = baseTime - baseTime * GameState.getTable(20)[GameState.difficulty][12] / 100) >= 60000) {
                    if (duration >= 3600000) {
                        int amount = duration / 3600000;
                        GameState.setEscapedLabel(27, row * 7 + 5, new StringBuffer().append("").append(amount).append(hoursSuffix).toString());
                    } else {
                        int amount = duration / 60000;
                        GameState.setEscapedLabel(27, row * 7 + 5, new StringBuffer().append("").append(amount).append(minutesSuffix).toString());
                    }
                } else {
                    int amount = duration / 1000;
                    GameState.setEscapedLabel(27, row * 7 + 5, new StringBuffer().append("").append(amount).append(secondsSuffix).toString());
                }

                GameState.setShortAt(27, row * 7 + 4, 6, GameState.getTable(19)[GameState.partyIds[partyIndex]][2]);
                partyIndex += GameState.itemsPerRow;
                // This test reads the row's third entry, at offset 2. A command other than -1
                // relabels cell 3 with text 139 and unlocks it.
                if (Entity.getUnit(GameState.partyIds[row * GameState.itemsPerRow + 2]).command != -1) {
                    GameState.setLabel(27, 3 + row * 7, GameState.textFromCode(139));
                    setUnlocked(27, 3 + row * 7, true);
                }
            }

            GameState.scroller.setLockX(true);
            GameState.scroller.setLockY(false);
            short[][][] layers = GameState.layerData;
            layers = GameState.layerData;
            // pageValues keeps fields 2, 3, 5 and 6 of cell 1 in layer 17; fields 5 and 6 of that
            // cell also set the spacing above.
            GameState.pageValues[0] = GameState.layerData[17][1][2];
            GameState.pageValues[1] = GameState.layerData[17][1][3];
            GameState.pageValues[2] = GameState.layerData[17][1][5];
            GameState.pageValues[3] = GameState.layerData[17][1][6];
            GameState.scroller.clearScroll();
        }

        int count = GameState.scroller.itemCount;

        // skip the leading entries for which isLocked holds
        int first;
        // The empty body stops at the first entry whose cell 3 is not locked. If every entry is
        // locked, the focus falls back to 0.
        for (first = 0; first < count && isLocked(27, first * 7 + 3); ++first) {
        }

        if (first == count) {
            GameState.focusIndex = 0;
        } else {
            GameState.focusIndex = first;
        }

        GameState.scrollPos = 0;
        if (!isSpecialTileSet()) {
            activateSlot(GameState.focusIndex, GameState.itemX);
        }

        // Lists of two or fewer entries are never shifted.
        if (count > 2) {
            for (int i = 0; i <= GameState.focusIndex; ++i) {
                if (i != 0 && i % 2 == 0) {
                    // Unary minus binds before the shift, so each step moves by minus twice the
                    // item spacing on the second axis. Shifts happen at every even index from 2 up
                    // to the focus: a focus of 5 shifts at 2 and 4.
                    GameState.scroller.scrollBy(0, -GameState.scroller.getItemExtent(i) << 1);
                }
            }
        }

        // With a count of 0, a focus of 0 is at least -1, so atEnd is set.
        if (GameState.focusIndex >= count - 1) {
            GameState.atEnd = true;
        } else {
            GameState.atEnd = false;
        }
    }

    /**
     * Each event code is tested with its own if. 0 sets up the screen, 1 tears it down, 2 runs one
     * tick, 3 draws the background, 4 draws the panel and 5 handles a command key.
     */
    public static void handleEvent4(int event, int key) {
        if (event == 0) {
            GameState.setPendingTarget(21);
            // Event 2 only counts timer down until it reaches 0, so input is ignored for the first
            // five ticks after entry.
            GameState.timer = 5;
            GameState.subState = 0;
            GameState.updateSelection(false, GameState.selectedEntity, (byte) 0);
            GameState.snapshotLayer(22);
            saveStructureTree();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            GameState.scrollOffset = 0;
            GameState.itemView.clearScroll();
            GameState.setEnabled(21, 11, false);
            GameState.setAltFrame(21, 12, false);
            GameState.setAltFrame(21, 10, false);
            GameState.setVisible(21, 13, false);
            Entity.clearSlotGroup(0, 4);
            incrementBusyCount();
            GameState.incrementCounter();
            GameState.isConnected();
            incrementTimer();
            GameState.tabIndex = 0;
            GameState.currentKey = 21;
            setCellFlag(21, GameState.tabSlots[GameState.tabIndex], true);
            GameState.setEnabled(21, 23, GameState.isConnected());
            GameState.reloadAllImages();
            if (!GameState.isConnected()) {
                ++GameState.frame;
            }

            GameState.isOpen = true;
            int nameCode = GameState.getTable(1)[GameState.selectedEntity.kind][2];
            GameState.setEscapedLabel(21, 24, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).append(" ").append(GameState.lookupText(35, 0)).append(GameState.selectedEntity.direction).toString());
            // The final enabled state of cell 23 follows canSave alone and replaces the
            // connection-based value set above.
            if (!GameState.canSave) {
                GameState.setEnabled(21, 23, false);
            } else {
                GameState.setEnabled(21, 23, true);
            }

            // Each kind has eight rows: kind 2 starts at row 16.
            GameState.rowBase = GameState.selectedEntity.kind << 3;
            refreshStatusPanel(GameState.isOpen);
            GameState.slotFlags = new byte[3];
            setCellFlag(22, GameState.rowIndices[GameState.itemCursor], true);
            Display2.clearKeys();
            GameState.selectChannel(32);
            GameState.phase = 0;
            // Without layer 22, the per-entry stats below are skipped.
            if (GameState.layerData[22] == null) {
                return;
            }

            short defaultStat = GameState.defaultScreenData[22][0][6];
            if (GameState.itemView != null) {
                if (GameState.isConnected()) {
                    // Panel entries are 14 cells apart. The entry under the cursor gets stat 116
                    // and the rest get the layer default. When offline, only entry 0 is marked.
                    for (int i = 0; i < GameState.itemView.itemCount; ++i) {
                        setCellStat(22, i * 14, defaultStat);
                        if (i == GameState.tabIndex) {
                            setCellStat(22, i * 14, 116);
                        }
                    }
                } else {
                    setCellStat(22, 0, 116);
                }
            }
        }

        if (event == 1) {
            GameState.clearPendingTarget();
            runPhase(22);
            GameState.unloadBlock(5);
            Entity.refreshAll();
            releaseHold();
            decrementBusyCount();
            GameState.showCursor();
            decrementTimer();
            if (!GameState.isConnected() && GameState.currentScene != 36) {
                GameState.cursorActive = false;
            }

            GameState.reloadAllImages();
            // The selection is kept while canSave is false.
            if (GameState.selectedEntity != null && GameState.canSave) {
                GameState.applyActive(39, true, true);
                // moving is cleared only for an entity whose command is -1.
                if (GameState.selectedEntity.command == -1) {
                    GameState.selectedEntity.moving = false;
                }

                GameState.selectedEntity = null;
            }

            GameState.locked = false;
            runPhase(22);

            // Only the occupied sprite slots of group 1 named in emptyRoutes[0] are released.
            for (int i = 0; i < GameState.emptyRoutes[0].length; ++i) {
                if (GameState.sprites[1][GameState.emptyRoutes[0][i]] != null) {
                    releaseSlot(1, GameState.emptyRoutes[0][i]);
                }
            }
        }

        if (event == 2) {
            Entity.statAt(10, 0);

            // Every occupied cell of grid[0][4] updates once per tick.
            for (int i = 0; i < Entity.grid[0][4].length; ++i) {
                if (Entity.grid[0][4][i] != null) {
                    Entity.grid[0][4][i].update();
                }
            }

            GameState.cursorActive = false;
            GameState.currentKey = 21;
            if (GameState.timer <= 0) {
                handleMenuInput2();
            } else {
                GameState.timer--;
            }

            GameState.setAltFrame(21, 26, GameState.isVisible(21, 11));
        }

        if (event == 3) {
            drawBackground();
        }

        if (event == 4) {
            GameState.fillBoundsRect(new int[4], 21, 1, GameState.layerData[21][1][2], GameState.layerData[21][1][3]);
            int showScrollbar;
            // The scrollbar shows only in phase 0 and only while connected.
            if (GameState.phase == 0) {
                showScrollbar = 1;
            } else {
                showScrollbar = 0;
            }

            if (!GameState.isConnected()) {
                showScrollbar = 0;
            }

            if (GameState.isOpen) {
                drawWithClip(GameState.bounds[0], GameState.bounds[1], GameState.bounds[2], GameState.bounds[3]);
                GameState.drawGroup(22, GameState.itemView.getScrollX(), GameState.itemView.getScrollY());
                restoreClip();
                if (showScrollbar != 0) {
                    ScrollBar panel = GameState.itemView;
                    Graphics graphics = Display2.graphics;
                    // This is the last pixel column inside the bounds: an x of 10 and a width of
                    // 100 give 109.
                    int right = GameState.bounds[0] + GameState.bounds[2] - 1;
                    int top = GameState.bounds[1];
                    int height = GameState.bounds[3];
                    panel.drawVerticalBar(graphics, right, top, height);
                }
            }
        }

        if (event == 5) {
            switch (key) {
                case 3:
                    // Sound 35 plays only when the open state actually changes; key 5 follows the
                    // same rule.
                    if (!GameState.isOpen) {
                        GameState.selectChannel(35);
                    }

                    GameState.isOpen = true;
                    refreshStatusPanel(true);
                    GameState.phase = 0;
                    return;
                case 5:
                    if (GameState.isOpen) {
                        GameState.selectChannel(35);
                    }

                    GameState.refreshPending = true;
                    GameState.isOpen = false;
                    refreshStatusPanel(false);
                    GameState.phase = 1;
                    return;
                case 11: {
                    int firstItem;
                    int secondItem;
                    int thirdItem;
                    int firstAmount;
                    int secondAmount;
                    int thirdAmount;
                    // Level 1 pays from columns 11 to 16, and any other level from columns 18 to
                    // 23. Each item id sits just before its amount, and an id of -1 means that
                    // slot costs nothing.
                    if (GameState.selectedEntity.direction == 1) {
                        firstItem = 11;
                        secondItem = 13;
                        thirdItem = 15;
                        firstAmount = 12;
                        secondAmount = 14;
                        thirdAmount = 16;
                    } else {
                        firstItem = 18;
                        secondItem = 20;
                        thirdItem = 22;
                        firstAmount = 19;
                        secondAmount = 21;
                        thirdAmount = 23;
                    }

                    int itemId;
                    if ((itemId = GameState.getTable(7)[GameState.selectedEntity.kind][firstItem]) != -1) {
                        reduceCounter(itemId, GameState.getTable(7)[GameState.selectedEntity.kind][firstAmount]);
                    }

                    if ((itemId = GameState.getTable(7)[GameState.selectedEntity.kind][secondItem]) != -1) {
                        reduceCounter(itemId, GameState.getTable(7)[GameState.selectedEntity.kind][secondAmount]);
                    }

                    if ((itemId = GameState.getTable(7)[GameState.selectedEntity.kind][thirdItem]) != -1) {
                        reduceCounter(itemId, GameState.getTable(7)[GameState.selectedEntity.kind][thirdAmount]);
                    }

                    GameState.selectChannel(29);

                    try {
                        // This blocks the calling thread for half a second; an interruption only
                        // ends the wait early.
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }

                    GameState.setActiveSimple(34, false);
                    GameState.selectedSlot = GameState.selectedEntity.kind;
                    GameState.slotFlags = null;
                    GameState.slotFlags = new byte[3];
                    Entity owned;
                    // With no unit in the slot, the flags come from consecutive columns 6, 7 and 8
                    // at tier 0. Otherwise the tier is the unit's direction and the flags take every
                    // second column, starting from 11 or 18.
                    if ((owned = Entity.grid[0][0][GameState.selectedSlot]) == null) {
                        GameState.tier = 0;

                        for (int i = 0; i < GameState.slotFlags.length; ++i) {
                            int value = GameState.getTable(7)[GameState.selectedSlot][i + 6];
                            // The cast keeps only the low 8 bits of the table value.
                            GameState.slotFlags[i] = (byte) value;
                        }
                    } else {
                        int column;
                        if ((GameState.tier = (byte) (0 + owned.direction)) == 1) {
                            column = 11;
                        } else {
                            column = 18;
                        }

                        for (int i = 0; i < GameState.slotFlags.length; ++i) {
                            int value = GameState.getTable(7)[GameState.selectedSlot][column + (i << 1)];
                            GameState.slotFlags[i] = (byte) value;
                        }
                    }

                    GameState.setActiveSimple(38, true);
                    return;
                }
                case 14:
                case 15:
                case 16: {
                    GameState.selectChannel(35);
                    GameState.selectedSlot = GameState.selectedEntity.kind;
                    GameState.slotFlags = null;
                    GameState.slotFlags = new byte[3];
                    GameState.tier = (byte) (0 + GameState.selectedEntity.direction);
                    // Tier 0 reads columns 6, 8 and 10; tier 1 reads 11, 13 and 15; tier 2 reads
                    // 18, 20 and 22. Any other tier reads from column 6.
                    int column = 6;
                    if (GameState.tier == 1) {
                        column = 11;
                    }

                    if (GameState.tier == 2) {
                        column = 18;
                    }

                    for (int i = 0; i < GameState.slotFlags.length; ++i) {
                        int value = GameState.getTable(7)[GameState.selectedSlot][column + (i << 1)];
                        GameState.slotFlags[i] = (byte) value;
                    }

                    GameState.setActiveSimple(38, true);
                    break;
                }
                case 23:
                    GameState.selectChannel(35);
                    GameState.setActiveSimple(34, false);
                    // This sets bits 0 and 1 and keeps the other bits: 4 becomes 7.
                    GameState.clearColor = (GameState.clearColor |= 1) | 2;
                    Entity.deselect();
                    saveIfDirty();
                    return;
                default:
                    break;
            }
        }

    }

    /**
     * Each entry owns 41 cells of layer 23, so entry 2 starts at 82 and its cell 27 is 109. Frames
     * 55 and 56 mark an entry whose stat is at most values[7]; frames 51 and 110 mark the rest.
     */
    public static void applyFlags(int index, boolean selected) {
        if (GameState.optionLevel == 2) {
            int row = findRowIndex(GameState.getTableValue(10, index, 1));
            if (GameState.itemStats[row][18] <= GameState.playerState.values[7]) {
                GameState.setShortAt(23, 27 + index * 41, 6, 55);
                GameState.setShortAt(23, 27 + index * 41, 8, 56);
                GameState.setAltFrame(23, 24 + index * 41, selected);
                GameState.setEnabled(23, 1 + index * 41, selected);
            } else {
                GameState.setVisible(23, 19 + index * 41, !selected);
                GameState.setAltFrame(23, 24 + index * 41, !selected);
                GameState.setShortAt(23, 27 + index * 41, 6, 51);
                GameState.setShortAt(23, 27 + index * 41, 8, 110);
            }

            GameState.setAltFrame(23, 7 + index * 41, !selected);
            GameState.setAltFrame(23, 24 + index * 41, !selected);
            GameState.setAltFrame(23, 21 + index * 41, selected);
            GameState.setVisible(23, 20 + index * 41, selected);
            // The cost comes from table 4, column 8, for the same row as the check above.
            int cost = GameState.getTable(4)[row][8];
            GameState.setEscapedLabel(23, 21 + index * 41, new StringBuffer().append("").append(cost).toString());
            GameState.setEnabled(23, 9 + index * 41, !selected);
            GameState.setEnabled(23, 38 + index * 41, selected);
        } else {
            int unitId = GameState.sortOrder[index];
            // Outside level 1, the entry always gets frames 51 and 110.
            if (GameState.optionLevel == 1 && GameState.unitStats[unitId][43] <= GameState.playerState.values[7]) {
                GameState.setShortAt(23, 27 + index * 41, 6, 55);
                GameState.setShortAt(23, 27 + index * 41, 8, 56);
            } else {
                GameState.setShortAt(23, 27 + index * 41, 6, 51);
                GameState.setShortAt(23, 27 + index * 41, 8, 110);
            }

            GameState.setAltFrame(23, 24 + index * 41, !selected);
            GameState.setVisible(23, 32 + index * 41, selected);
            GameState.setAltFrame(23, 37 + index * 41, selected);
            GameState.setEnabled(23, 27 + index * 41, selected);
            GameState.setEnabled(23, 38 + index * 41, selected);
            setCellFlag(23, 27 + index * 41, selected);
            GameState.setVisible(23, 31 + index * 41, selected);
            GameState.setVisible(23, 33 + index * 41, selected);
            GameState.setAltFrame(23, 35 + index * 41, selected);
            GameState.setAltFrame(23, 36 + index * 41, selected);
            GameState.setAltFrame(23, 34 + index * 41, selected);
            GameState.setAltFrame(23, 39 + index * 41, false);
        }
    }

    public static void recordProgress() {
        // loadTotal is set from lastEvent before it is used as the divisor.
        GameState.loadTotal = GameState.lastEvent;
        // The high word comes from values[10] and the low word from values[11]. Masking the low part
        // with 0xFFFF keeps a negative low value from filling the high word with ones. The result
        // times 100 over loadTotal gives a percentage: 65536 * 100 / 131072 = 50. A loadTotal of zero throws
        // ArithmeticException.
        setClampedField(3, 1, (GameState.playerState.values[10] << 16 | GameState.playerState.values[11] & '\uffff') * 100 / GameState.loadTotal);
        GameState.loadProgress = 1001;
    }

    /**
     * Field 19 of the layer 48 cell holds 1 when enabled and 0 otherwise.
     */
    private static void setSlotFlag(int slot, boolean enabled) {
        short[] cell = GameState.layerData[48][slot];
        if (enabled) {
            cell[19] = 1;
        } else {
            cell[19] = 0;
        }
    }

  static void drawAligned(Graphics g, String text, int x, int y, int w, int h, int vAlign, int hAlign, int fontIdx, int drawMode, int startIdx, int scrollbar, int autoScroll) {
    if (text == null) return;
    int anchor = 0;
    int drawX = 0, drawY = 0;
    switch (vAlign) {
      // These are the standard MIDP anchors: 16 TOP, 2 VCENTER, 32 BOTTOM, 4 LEFT, 1 HCENTER, 8
      // RIGHT. An alignment outside 0..2 adds no anchor bit and leaves the coordinate at 0.
      case 0: anchor |= 16; drawY = y; break;
      case 1: anchor |= 2; drawY = y + (h >> 1); break;
      case 2: anchor |= 32; drawY = y + h; break;
    }
    switch (hAlign) {
      case 0: anchor |= 4; drawX = x; break;
      case 1: anchor |= 1; drawX = x + (w >> 1); break;
      case 2: anchor |= 8; drawX = x + w; break;
    }
    drawText = text;
    Sprite font = sprites[0][0];
    if (fontIdx >= 0) font.setPalette(fontIdx);
    if (drawMode == 2) {
      short[] lines = font.wrapText(drawText, w);
      font.getHeight();
      font.getLineSpacing();
      if (initialSlot == 17) {
        if (hasIconMarker(drawText)) {
          drawSelectableList(g, font, drawText, lines, drawX, drawY, anchor);
        } else {
          font.drawWrapped(g, drawText, lines, drawX, drawY, 0, -1, anchor);
        }
      } else {
        if (hasIconMarker(drawText)) {
          drawSelectableList(g, font, drawText, lines, drawX, drawY, anchor);
        } else {
          font.drawWrapped(g, drawText, lines, drawX, drawY, 0, -1, anchor);
        }
      }
      if (autoScroll == 1) {
        if (scrollDelay > 30) {
          // Starts only after more than 30 calls, then advances 30 * frameDelta / 1000 per call;
          // integer division makes this 0 while frameDelta is below 34.
          scrollOffset += 30 * Display2.frameDelta / 1000;
        } else scrollDelay++;
      }
    } else if (drawMode == 3) {
      // Uses the raw box rather than the aligned point.
      drawClippedText(g, drawText, x, y, w, h, vAlign, hAlign, font);
    } else if (drawMode == 4) {
      short[] lines = font.wrapText(drawText, w);
      int lineHeight = font.getHeight() + font.getLineSpacing();
      // Treats lines[0] as the wrapped line count and adds half a line of slack: 5 lines of height
      // 12 with startIdx 0 give 60 + 0 + 6 = 66.
      int maxScroll = lines[0] * lineHeight + startIdx + (lineHeight >> 1);
      Display2.setClip(Display2.graphics, x, y, w, h);
      // Stops downward scrolling within 4 px of the end.
      if (scrollingDown && scrollOffset > maxScroll - 4) scrollingDown = false;
      startIdx = drawY + startIdx;
      if (hasIconMarker(drawText)) {
        drawSelectableList(g, font, drawText, lines, drawX, startIdx - scrollOffset, anchor);
      } else {
        font.drawWrapped(g, drawText, lines, drawX, startIdx - scrollOffset, 0, -1, anchor);
      }
      if (autoScroll == 1) {
        if (scrollDelay > 30) {
          scrollOffset += 30 * Display2.frameDelta / 1000;
        } else scrollDelay++;
      } else scrollDelay = 0;
      if (Display2.isKeyPressed(2) || Display2.isKeyPressed(14)) {
        scrollingDown = true;
        scrollingUp = false;
      } else if (Display2.isKeyPressed(1) || Display2.isKeyPressed(8)) {
        scrollingUp = true;
        scrollingDown = false;
      } else if (Display2.isKeyReleased(2) || Display2.isKeyReleased(14)) {
        scrollingDown = false;
      } else if (Display2.isKeyReleased(1) || Display2.isKeyReleased(8)) {
        scrollingUp = false;
      }
      // The +1 keeps a held key moving at least one pixel per frame even when the time-based step
      // rounds down to 0.
      if (scrollingUp && (scrollOffset -= 30 * Display2.frameDelta / 1000 + 1) <= 0) scrollOffset = 0;
      if (scrollingDown && (scrollOffset += 30 * Display2.frameDelta / 1000 + 1) <= 0) scrollOffset = 0;
      if (scrollOffset > maxScroll - h) scrollOffset = maxScroll - h;
      int clipH = Display2.getScreenHeight();
      // The full-width clip must be restored before the scrollbar saves and restores the current
      // clip.
      Display2.setClip(Display2.graphics, 0, 0, 128, clipH);
      if (scrollbar == 1) {
        // scroll bar track and thumb at the right edge of the box
        int scrollH = h;
        int scrollY = y;
        int scrollX = x + w;
        int padY = 0;
        Graphics g2 = g;
        int cx = Display2.graphics.getClipX();
        int cy = Display2.graphics.getClipY();
        int cw = Display2.graphics.getClipWidth();
        int ch2 = Display2.graphics.getClipHeight();
        Display2.setClip(Display2.graphics, scrollX, scrollY, 3, scrollH);
        Display2.graphics.setColor(12310240);
        Display2.fillRect(g2, scrollX, scrollY, 3, scrollH);
        Display2.graphics.setColor(3513565);
        int barH = scrollH >> 2;
        // The bar's offset scales scrollOffset over the travel range: with h 40 and maxScroll 100,
        // barH is 10, so an offset of 30 gives 30*30/60 = 15. maxScroll must differ from h or this
        // division throws ArithmeticException.
        int barY = scrollOffset * (scrollH - barH) / (maxScroll - scrollH);
        int barX = scrollX + padY / w + 1;
        barH -= 2;
        barY += y + 1;
        int padX = 0;
        Display2.fillRect(g2, barX, barY, 1, barH);
        Display2.setClip(Display2.graphics, cx, cy, cw, ch2);
      }
    } else if (drawMode == 5) {
      int packed = packPageInfo(drawText, w, h, font);
      // The high 16 bits hold the page count and the low 16 bits the page height: 0x00030028 means
      // 3 pages of 40 px. A startIdx outside 0..pageCount-1 draws nothing.
      int pageCount = (packed >> 16) & 0xffff;
      int pageHeight = packed & 0xffff;
      if (startIdx >= 0 && startIdx < pageCount) {
        short[] lines = font.wrapText(drawText, w);
        font.drawWrapped(g, drawText, lines, drawX, drawY, startIdx * pageHeight, pageHeight, anchor);
      }
    } else {
      if (initialSlot == 17) {
        if (hasIconMarker(drawText)) {
          drawMarkupText(g, font, drawText, drawX, drawY, 0, drawText.length(), anchor);
        } else {
          font.drawString(g, drawText, drawX, drawY, anchor);
        }
      } else {
        if (hasIconMarker(drawText)) {
          drawMarkupText(g, font, drawText, drawX, drawY, 0, drawText.length(), anchor);
        } else {
          font.drawString(g, drawText, drawX, drawY, anchor);
        }
      }
    }
  }

  private static void setMenuState(int arg, int value1, int value2) {
    menuPending = true;
    menuParam1 = value1;
    menuParam2 = value2;
    menuMode = arg;
    switch (arg) {
      case 0: arg = 0; break;
      // Modes 0, 1 and 2 map to animations 0, 4 and 7; any other mode is used as the animation
      // index unchanged. Only mode 1 rewinds the frame.
      case 1: arg = 4; menuAnimator.setFrameIndex(0); break;
      case 2: arg = 7; break;
    }
    menuAnimator.setAnimation(arg, -1);
  }

  // The operand byte count of each pack /14 opcode, as the second pass of
  // the parser reads it (readOperands/decodeOperands and the inline cases); 0 for the opcodes it skips.
  static int getSlotCount(byte opcode) {
    switch (opcode) {
      case 1:
        return 16;
      case 2:
        return 8;
      case 10:
        return 4;
      case 15:
      case 20:
      case 48:
        return 2;
      case 16:
      case 29:
      case 30:
      case 32:
      case 33:
      case 38:
      case 39:
      case 40:
      case 41:
      case 43:
      case 46:
      case 47:
      case -2:
        return 1;
      case 21:
      case 22:
      case 27:
        return 5;
      case 26:
      case 31:
      case 36:
      case 42:
      case 45:
        return 3;
      case 34:
      case 56:
        return 4;
      case 55:
        return 9;
      case -30:
      case -29:
      case -28:
      case -27:
      case -24:
      case -23:
      case -13:
      case -8:
      case -5:
      case 106:
      case 107:
      case 108:
      case 113:
      case 116:
      case 118:
        return 2;
      case -26:
      case -9:
      case -6:
      case 104:
      case 109:
        return 3;
      case -10:
      case -7:
      case -4:
      case 101:
        return 4;
      case -12:
      case 111:
        return 6;
      case -25:
      case -22:
      case -21:
      case -20:
      case -18:
      case -17:
      case -16:
      case -15:
      case -11:
      case 102:
      case 103:
      case 105:
      case 110:
      case 112:
      case 114:
      case 115:
      case 117:
        return 1;
    }
    return 0;
  }

  // decodes the operands that follow an opcode; returns the offset after them
  private static int readOperands(byte[] buf, int offset, short[] out) {
    // out[0] receives the opcode. out must hold at least 11 entries, because opcode 55 fills
    // out[2] to out[10]. Unknown opcodes read no operands and leave out[2] upward as they were.
    int idx = readByteInto(buf, offset, out);
    out[1] = 1;
    switch (out[0]) {
      case 20: {
        out[2] = Display2.readShort(buf, idx);
        idx += 2;
        out[3] = -1;
        break;
      }
      case 21: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = Display2.readShort(buf, idx);
        idx += 2;
        out[4] = Display2.readShort(buf, idx);
        idx += 2;
        break;
      }
      case 22: {
        out[2] = Display2.readShort(buf, idx);
        idx += 2;
        out[3] = (short)(buf[idx++] & 0xff);
        out[4] = (short)(buf[idx++] & 0xff);
        out[5] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 23:
      case 28:
      case 37:
      case 44:
      case 49:
      case 50: {
        // -1 marks an operand slot the opcode does not use.
        out[2] = -1;
        out[3] = -1;
        break;
      }
      case 26: {
        out[2] = Display2.readShort(buf, idx);
        idx += 2;
        out[3] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 27: {
        out[2] = Display2.readShort(buf, idx);
        idx += 2;
        out[3] = Display2.readShort(buf, idx);
        idx += 2;
        out[4] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 29:
      case 30:
      case 32:
      case 33:
      case 38:
      case 39:
      case 40:
      case 41:
      case 43:
      case 46: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = -1;
        break;
      }
      case 31:
      case 36:
      case 42: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = (short)(buf[idx++] & 0xff);
        out[4] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 34:
      case 56: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = (short)(buf[idx++] & 0xff);
        out[4] = (short)(buf[idx++] & 0xff);
        out[5] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 45: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = (short)(buf[idx++] & 0xff);
        out[4] = (short)(buf[idx++] & 0xff);
        break;
      }
      case 47: {
        // Opcodes 47 and 48 keep the byte's sign, so these operands range from -128 to 127; every
        // other byte operand is masked to 0 to 255.
        out[2] = (short)buf[idx++];
        break;
      }
      case 48: {
        out[2] = (short)buf[idx++];
        out[3] = (short)buf[idx++];
        break;
      }
      case 55: {
        out[2] = (short)(buf[idx++] & 0xff);
        out[3] = (short)(buf[idx++] & 0xff);
        out[4] = (short)(buf[idx++] & 0xff);
        out[5] = (short)(buf[idx++] & 0xff);
        out[6] = (short)(buf[idx++] & 0xff);
        out[7] = (short)(buf[idx++] & 0xff);
        out[8] = (short)(buf[idx++] & 0xff);
        out[9] = (short)(buf[idx++] & 0xff);
        out[10] = (short)(buf[idx++] & 0xff);
        break;
      }
    }
    return idx;
  }

  private static void refresh() {
    updateAll();
  }

  static void checkEntityCollisions() {
    if (entitiesFrozen) return;
    int pxDiffX = Math.abs(cameraX - prevCameraX);
    int pxDiffY = Math.abs(cameraY - prevCameraY);
    int[] cameraBox = new int[] {viewRect[0], viewRect[1], viewRect[2], viewRect[3]};
    int[] leftEdge = new int[] {0, 0, 0, 160};
    int[] topEdge = new int[] {0, 0, 128, 0};
    if ((scrollDirFlags & 1) != 0) {
      // The box stays in corner form; indexes 0 and 2 move horizontally and 1 and 3 vertically. A
      // scroll widens it by 56 px sideways, or by 84 when the camera moved more than 28 px, and
      // vertically by 28 or 42.
      cameraBox[0] = cameraBox[0] - 56;
      if (pxDiffX > 28) cameraBox[0] = cameraBox[0] - 28;
      // These strips cover the band just scrolled in, from -28 to the distance moved on the
      // leading side.
      leftEdge[0] = -28;
      leftEdge[2] = pxDiffX;
    }
    if ((scrollDirFlags & 2) != 0) {
      cameraBox[2] = cameraBox[2] + 56;
      if (pxDiffX > 28) cameraBox[2] = cameraBox[2] + 28;
      leftEdge[0] = 128 - pxDiffX;
      leftEdge[2] = 156;
    }
    if ((scrollDirFlags & 4) != 0) {
      cameraBox[3] = cameraBox[3] + 28;
      if (pxDiffY > 14) cameraBox[3] = cameraBox[3] + 14;
      topEdge[1] = 160 - pxDiffY;
      topEdge[3] = 174;
    }
    if ((scrollDirFlags & 8) != 0) {
      cameraBox[1] = cameraBox[1] - 28;
      if (pxDiffY > 14) cameraBox[1] = cameraBox[1] - 14;
      topEdge[1] = -14;
      topEdge[3] = pxDiffY;
    }
    for (int i = 0; i < objectCount; i++) {
      Entity unit = entityArray[i];
      if (unit == null) continue;
      if (Display2.intersects(unit.bounds, cameraBox) || Display2.intersects(unit.bounds, leftEdge) || Display2.intersects(unit.bounds, topEdge)
          || unit instanceof Unit && ((Unit)unit).pendingAction == 1) {
        if (unit instanceof Unit) {
          ((Unit)unit).pendingAction = 0;
        }
        if (((unit instanceof Unit)) && (unit.kind == 3)) {
          if ((unit.type == 2) || ((unit.type == 8) && (((Unit)unit).radius >= 3) && (((Unit)entityArray[i]).stance == 0))) {
            int imgOffset = 0;
            // Radii from 3 upward map to overlay frames 0, 1, 2 and so on.
            imgOffset += ((Unit)unit).radius - 3;
            Entity.drawSprite(sprites[3][35], imgOffset, entityArray[i].posX, entityArray[i].posY, 0);
          }
          Entity.drawSprite(((Unit)unit).frameSet, ((Unit)unit).radius <= 4 ? 0 : 1, ((Unit)unit).posX, ((Unit)unit).posY, 0);
        }
        if (unit.kind == 2) {
          int sprStart = 0;
          if (unit.type == 2) sprStart = unit.spawnX;
          unit.deactivate();
        } else if ((unit.kind == 5) && (unit.target == null)) {
          unit.deactivate();
        }
      }
    }
  }

  // A channel that is not a music track (S selectChannel tests the same
  // channel with isValidKind, the music-track test of onStateMessage).
  static boolean isLockedTrack(int channel) {
    return !onStateMessage(channel);
  }

  public static boolean onStateMessage(int arg) {
    switch (arg)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 6:
    case 7:
    case 5:
    case 8:
      return true;
    }
    return false;
  }

  public static void unloadImageGroup(int arg)
  {
    int _flag = 0;
    switch (arg)
    {
    case 0:
      int _x = layerData[3][19][2];
      if (cursorX < _x)
      {
        cursorX = _x;
        setPanOffset(arg);
      }
      break;
    case 1:
      // The limit is x plus width from entry 19; the 15 px cursor must fit inside, so with x 10
      // and width 100 a cursorX of 100 becomes 95.
      _x = layerData[3][19][2] + layerData[3][19][5];
      if (cursorX + 15 > _x)
      {
        cursorX = _x - 15;
        setPanOffset(arg);
      }
      break;
    case 2:
      int _y = layerData[3][19][3];
      if (cursorY < _y)
      {
        cursorY = _y;
        setPanOffset(arg);
      }
      break;
    case 3:
      _y = layerData[3][19][3] + layerData[3][19][6];
      if (cursorY + 15 > _y)
      {
        cursorY = _y - 15;
        setPanOffset(arg);
      }
      break;
    case 4:
      _y = layerData[3][19][3];
      if (cursorY < _y)
      {
        cursorY = _y;
        _flag = 1;
      }
      _x = layerData[3][19][2];
      if (cursorX < _x)
      {
        cursorX = _x;
        _flag = 1;
      }
      if (_flag != 0)
      {
        scrollBy(-9, -9);
        // Keeps the low 16 bits and sets the high half to 0xFFF4.
        cursorOffset = (cursorOffset & 0xFFFF | 0xFFF40000);
      }
      break;
    case 5:
      _y = layerData[3][19][3];
      if (cursorY < _y)
      {
        cursorY = _y;
        _flag = 1;
      }
      _x = layerData[3][19][2] + layerData[3][19][5];
      if (cursorX + 15 > _x)
      {
        cursorX = _x - 15;
        _flag = 1;
      }
      if (_flag != 0)
      {
        scrollBy(9, -9);
        cursorOffset = (cursorOffset & 0xFFFF | 0xFFF40000);
      }
      break;
    case 6:
      _y = layerData[3][19][3] + layerData[3][19][6];
      if (cursorY + 15 > _y)
      {
        cursorY = _y - 15;
        _flag = 1;
      }
      _x = layerData[3][19][2] + layerData[3][19][5];
      if (cursorX + 15 > _x)
      {
        cursorX = _x - 15;
        _flag = 1;
      }
      if (_flag != 0)
      {
        scrollBy(9, 9);
        cursorOffset = (cursorOffset & 0xFFFF | 0xFFF40000);
      }
      break;
    case 7:
      _y = layerData[3][19][3] + layerData[3][19][6];
      if (cursorY + 15 > _y)
      {
        cursorY = _y - 15;
        _flag = 1;
      }
      _x = layerData[3][19][2];
      if (cursorX < _x)
      {
        cursorX = _x;
        _flag = 1;
      }
      if (_flag != 0)
      {
        scrollBy(-9, 9);
        cursorOffset = (cursorOffset & 0xFFFF | 0xFFF40000);
      }
      break;
    }
    // With both last camera values at -1, any offset set above is dropped.
    if ((lastCamX == -1) && (lastCamY == -1)) {
      cursorOffset = 0;
    }
  }

  private static void updateCursor()
  {
    if ((layerData != null) && 
      (layerData[12] != null) && (gridSlots != null))
    {
      short _layer_x = defaultScreenData[12][gridSlots[0]][2];
      short _layer_y = defaultScreenData[12][gridSlots[0]][3];
      short _spr_col = defaultScreenData[12][gridSlots[0]][5];
      short _spr_row = defaultScreenData[12][gridSlots[0]][6];
      int _spr_w = 0;
      int _spr_h = 0;
      if ((sprites != null) && (sprites[1] != null))
      {
        _spr_w = sprites[1][_spr_col].getFrameWidth(_spr_row);
        _spr_h = sprites[1][_spr_col].getFrameHeight(_spr_row);
      }
      // Adds a 1 px gap between columns and 2 px between rows.
      _spr_w++;
      _spr_h += 2;
      // lay the slots out in a two-column grid
      for (int _a = 1; _a < gridSlots.length; _a++)
      {
        int _mappedChan = gridSlots[_a];
        // Slot a sits in column a & 1 and row a >> 1: slot 3 goes one cell right and one cell down
        // from slot 0, which stays where it is.
        setShortAt(12, _mappedChan, 2, _layer_x + (_a & 0x1) * _spr_w);
        setShortAt(12, _mappedChan, 3, _layer_y + (_a >> 1) * _spr_h);
      }
    }
    int _index = gridIndex;
    if ((Display2.isKeyPressed(5)) || ((Display2.isKeyPressed(11)) && (currentKey == 12)))
    {
      // The selection applies unless the last hint was for layer 12 with a different value.
      if ((lastHint != 12) || (lastHintValue == gridSlots[gridIndex])) {
        fireAction(12, gridSlots[gridIndex]);
      }
      Display2.clearKeys();
    }
    else if ((Display2.isKeyPressed(17)))
    {
      for (int _channel = 0; _channel < channelStates.length; _channel++)
      {
        if (channelStates[_channel][2] != 1)
        {
          channelStates[_channel][2] = 1;
          continue;
        }
      }
    }
    else if ((Display2.isKeyPressed(1)) || ((Display2.isKeyPressed(8)) && (currentKey == 12)))
    {
      // A move of 2 is one row in the two-column grid; going past either end wraps to the other
      // end.
      gridIndex -= 2;
      if (gridIndex < 0) gridIndex = (gridSlots.length - 1);
    }
    else if ((Display2.isKeyPressed(2)) || ((Display2.isKeyPressed(14)) && (currentKey == 12)))
    {
      gridIndex += 2;
      if (gridIndex > gridSlots.length - 1) gridIndex = 0;
    }
    else if ((Display2.isKeyPressed(19)))
    {
      fireAction(12, 19);
      Display2.clearKeys();
    }
    else if ((Display2.isKeyPressed(3)) || ((Display2.isKeyPressed(10)) && (currentKey == 12)))
    {
      if (--gridIndex < 0) gridIndex = (gridSlots.length - 1);
    }
    else if ((Display2.isKeyPressed(4)) || ((Display2.isKeyPressed(12)) && (currentKey == 12)))
    {
      gridIndex += 1;
      if (gridIndex > gridSlots.length - 1) gridIndex = 0;
    }
    // Only the old and new cells change their flag, so a frame without movement touches nothing.
    if (_index != gridIndex)
    {
      setCellFlag(12, gridSlots[_index], false);
      setCellFlag(12, gridSlots[gridIndex], true);
    }
  }

  public static boolean containsPoint(int[] rect)
  {
    // The comparisons are strict, so a cursor on the border counts as outside.
    if ((cursorX > rect[0]) && (cursorX < rect[0] + rect[2]) && (cursorY > rect[1]) && (cursorY < rect[1] + rect[3])) return true;
    return false;
  }

  private static void openScreen(boolean flag)
  {
    if (taskState[33] == 0)
    {
      if (!flag)
      {
        selectChannel(35);
      }
      applyActive(33, false, true);
      applyActive(42, false, true);
    }
  }

  private static boolean isSpecialTileSet()
  {
    if (layerData[17][10][18] != 0) return true;
    return false;
  }

  static boolean isLocked(int group, int index)
  {
    if ((layerFlags[group][index] & 0x4) != 0) return true;
    return false;
  }

  static boolean isVisible2(int group, int index)
  {
    if ((layerFlags[group][index] & 0x1) != 0) return true;
    return false;
  }

  static void setLocked(int group, int index, boolean flag)
  {
    if (flag) {
      // -5 is ~4. Passing true clears bit 0x4, and isLocked then returns false.
      layerFlags[group][index] &= -5;
    } else
      layerFlags[group][index] |= 4;
  }

  static void setUnlocked(int group, int index, boolean flag)
  {
    setLocked(group, index, !flag);
  }

  private static void tickTimers()
  {
    // Only the timer is held while 16 is active; the counter always drops, never below 0.
    if (!isActive(16)) decrementTimer();
    decrementCounter();
  }

  private static void advanceCounter() {
    incrementTimer();
    busyCounter += 1;
  }

  static void updateRepeatKeys()
  {
    if (!keySequenceEnabled) return;
    if (Display2.isKeyPressed(keySequence[keySequenceIndex]))
    {
      keySequenceIndex += 1;
      if (keySequenceIndex >= keySequence.length)
      {
        keySequenceToggled = (!keySequenceToggled);
        // Completing the sequence toggles the mode; entry 24 is applied only when toggling on and
        // only while 22 is inactive.
        if ((keySequenceToggled) && (!isActive(22))) {
          applyActive(24, true, false);
        }
        keySequenceIndex = 0;
      }
    } else if (Display2.getPressedKey() != -1) keySequenceIndex = 0;
  }

  private static void decrementCounter()
  {
    busyCounter -= 1;
    if (busyCounter < 0) busyCounter = 0;
  }

  public static void decrementTimer()
  {
    timerCount -= 1;
    // While the count is at 0, every call clears the flagged entries again, except in mode 13.
    if (timerCount <= 0) {
      timerCount = 0;
      if (gameMode != 13)
        clearFlaggedEntries();
    }
  }
  public static void incrementTimer() { timerCount += 1; }

  public static void updateIdleFlag()
  {
    idleFlag = (idleCounter <= 0);
  }

  private static void decrementIdleCounter() { idleCounter -= 1; if (idleCounter <= 0) idleCounter = 0;
  }

  static boolean popQueue()
  {
    if (menuCount > 0)
    {
      // shift the queue one entry towards the front
      for (int i = 0; i < 14; i++)
      {
        for (int j = 0; j < 7; j++) curEvent[i][j] = curEvent[(i + 1)][j];
        menuTitles[i] = menuTitles[(i + 1)];
        menuSubtitles[i] = menuSubtitles[(i + 1)];
        menuHelp[i] = menuHelp[(i + 1)];
      }
      menuCount -= 1;
      currentTitle = menuTitles[0];
      currentSubtitle = menuSubtitles[0];
      currentHelp = menuHelp[0];
      decrementTimer();
      if (menuCount > 0) applyStartupChoice();
    }
    // Runs whether or not an entry was removed.
    if (false == reloadLevelImages()) 
      triggerEvents(4, -1, -1, -1);
    return menuCount > 0;
  }
  static void drawBackground() {
    Display2.setAlphaColor(2130706432);
    Display2.fillAlphaRect(Display2.graphics, 0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
  }

  static void removeEntry()
  {
    int _a = selectedId;
    for (int _i = 0; _i < slotCount2; _i++)
    {
      // Acts only on the first slot that shows the selected screen.
      if (encodingTable[_i] != _a) continue;
      decrementTimer();
      applyActive(_i, false, false);
      return;
    }
  }

	private static void resetGameState() {
		setEnabled(34, 7, true);
		setEnabled(34, 4, false);
		setLabelFromKey(34, 3, 13);
		// The list is emptied before the entries are added, so they are rebuilt from index 0.
		entryCount = 0;
		entryKinds = null;
		entryLabels = null;
		entryCosts = null;
		addEntry((byte) 0, textFromCode(5));
		if (supportsUrl)
			addEntry((byte) 1, textFromCode(6));
		addEntry((byte) 2, textFromCode(7));
		boolean layout2x3 = hardMode;
		if (hardMode)
			addEntry((byte) 3, textFromCode(8));
		addEntry((byte) 10, textFromCode(45));
		addEntry((byte) 5, textFromCode(175));
		addEntry((byte) 4, textFromCode(47));
		rebuildLayout();
		if (!isActive(20))
			setMenuState(0, (byte) 0);
		// Entries 1 is conditional on supportsUrl, so indices 1 and 2 refer to different entries
		// depending on it.
		setMenuState(1, (byte) 4);
		setMenuState(2, (byte) 4);
		setTextSlot(textFromCode(11));
		boolean landscape = hardMode;
		setEnabled(34, 5, false);
	}

	private static void showLevelInfo() {
		// The first page enables only control 9 and the last page only control 7. A single page
		// counts as the first page.
		if (pageIndex == 0)
			setEnabled(41, 9, true);
		else if (pageIndex == pageCount - 1)
			setEnabled(41, 7, true);
		else {
			setEnabled(41, 7, true);
			setEnabled(41, 9, true);
		}
		String fmt = textFromCode(39);
		// The integer addition runs before the string concatenation, so page index 2 shows as "3".
		String szCurrentPage = pageIndex + 1 + "";
		messageArgs[0] = szCurrentPage;
		fmt = fillPlaceholders(fmt, messageArgs, '%');
		messageArgs[0] = pageCount + "";
		fmt = fillPlaceholders(fmt, messageArgs, '#');
		setEscapedLabel(41, 5, fmt);
		String szHintLeft = textFromCode(10240);
		textFromCode(10241);
		setEscapedLabel(41, 8, szHintLeft);
	}

	private static void refreshBuildingCounts() {
		int unitCount = 0;
		int count = 0;
		int nation = classStats[selectedIndex][5];
		int leaderId = classStats[nation][0];
		// This counts the table rows of the same nation; the loop below counts the grid units
		// whose kind belongs to it.
		for (int i = 0; i < 7; ++i)
			if (nation == classStats[i][5])
				++unitCount;

		for (int i = 0; i < Entity.grid[0][0].length; ++i) {
			Entity unit;
			if ((unit = Entity.grid[0][0][i]) != null && unit.kind != -1) {
				if (classStats[unit.kind][5] == nation)
					++count;
			}
		}
		// Equal counts mean every such row has a unit on the board.
		if (unitCount == count) {
			scrollHorizontal(leaderId);
			if (isVisible(32, 7))
				selectChannel(30);
		} else if (isVisible(32, 7))
			selectChannel(32);
	}

	/**
	 * Event 0 fills the panel, 1 tears it down, 2 updates it each tick, 3 draws the background,
	 * and 5 runs the command given in elapsed.
	 */
	public static void handleTabEvent(int event, int elapsed) {
		if (event == 0) {

			applyActive(47, false, false);

			setEscapedLabel(29, 19, Display2.textAt(26).toLowerCase());
			setVisible(29, 22, false);
			setVisible(29, 23, false);
			setVisible(29, 24, false);
			if (Entity.focus != null) {
				setEscapedLabel(29, 21, Entity.focus.getFrameIndex() + "");
				setEscapedLabel(29, 20, Entity.focus.isReady() + "");
				if (Entity.focus.stance == 2) {
					setAltFrame(29, 19, false);
					setAltFrame(29, 21, false);
					setAltFrame(29, 20, false);
					setVisible(29, 17, false);
					setVisible(29, 18, false);
				}
			}
			if (currentChannel != 0)
				selectChannel(32);
			setEscapedLabel(29, 7, textFromCode(97));
			resetSelection();
			setFlagBit(indexOfSlot(selectedId), true);

			incrementTimer();
			setCellFlag(29, 9, true);
			redrawFlag = true;
			if (!isConnected())
				setEnabled(29, 8, false);
			else
				setEnabled(29, 8, true);
			if (selectedEntity != null && selectedEntity.command != -1) {
				if (selectedEntity.command != 100) {
					setEscapedLabel(29, 12,
							"" + lookupText(getTable(1)[selectedEntity.kind][2], 1) + " "
									+ lookupText(35, 0) + selectedEntity.direction);

					int attrRel[] = getTable(19)[selectedEntity.command];
					setEscapedLabel(29, 7, lookupText(attrRel[17], 2));
					setEscapedLabel(29, 19, textFromCode(26) + ":");
					int atattrRel0 = attrRel[10];
					int attrRel18 = attrRel[18];
					int diff = getTable(20)[difficulty][9];
					int diffTerrain = getTable(20)[difficulty][10];

					// Integer percentage scaling: a value of 200 with diff 25 becomes 250.
					atattrRel0 += (atattrRel0 * diff / 100);
					attrRel18 += (attrRel18 * diffTerrain / 100);

					setEscapedLabel(29, 21, Display2.formatNumber(attrRel18, initialSlot, "\u00a0"));
					setEscapedLabel(29, 20, Display2.formatNumber(atattrRel0, initialSlot, "\u00a0"));
					setAltFrame(29, 12, true);
					setAltFrame(29, 7, true);
					setAltFrame(29, 16, true);
					setAltFrame(29, 14, true);
					setVisible(29, 17, true);
					setVisible(29, 18, true);
					setAltFrame(29, 19, true);
					setAltFrame(29, 21, true);
					setAltFrame(29, 20, true);

					applyEffects(selectedEntity, 29, 22, 24);
				} else {
					setEscapedLabel(29, 12,
							"" + lookupText(getTable(1)[selectedEntity.kind][2], 1) + " "
									+ lookupText(35, 0) + selectedEntity.direction);
					setEscapedLabel(29, 7, textFromCode(97));

					setAltFrame(29, 12, true);
					setAltFrame(29, 7, true);
					setAltFrame(29, 16, true);
					setAltFrame(29, 14, true);
					setVisible(29, 17, false);
					setVisible(29, 18, false);
					setAltFrame(29, 19, false);
					setAltFrame(29, 21, false);
					setAltFrame(29, 20, false);
				}
			} else {
				setVisible(29, 22, false);
				setVisible(29, 23, false);
				setVisible(29, 24, false);
			}
		}
		if (event == 3) {
			drawBackground();
		}
		if (event == 1) {
			showCursor();
			resetLevel();
			decrementTimer();
			setActiveSimple(47, true);

			if (isConnected())
				syncPending = true;
			
			selectedEntity = null;

			// This releases layer 29's rows; event 0 has to rebuild the labels.
			runPhase(29);
		}

		if (event == 2) {
			cursorActive = false;
			currentKey = 29;
			if (clearPendingImage && redrawFlag) {
				setCellFlag(29, 9, true);
			}

			if ((Display2.isKeyDown(5) || Display2.isKeyDown(11))) {
				fireAction(29, 9);
			} else if (Display2.isKeyDown(19) && currentKey == 29 && isConnected()) {
				fireAction(29, 8);
				if (clearPendingImage)
					clearPendingImage = false;
			} else if (!Display2.isKeyDown(3) && !Display2.isKeyDown(10)
					&& (Display2.isKeyDown(4) || Display2.isKeyDown(12)) && isConnected()
					&& hitGroup <= 0) {
				selectChannel(35);
				setCellFlag(29, 8 + hitGroup, false);
				hitGroup++;
				setCellFlag(29, 8 + hitGroup, true);
			}
			int animTimer2 = 0;
			int speedUp2 = 0;
			if (Entity.focus != null) {
				if (!isConnected()) {
					animTimer2 = Entity.focus.duration;
				} else {
					// Online, the time since startTime is taken off the stored duration; offline,
					// the duration is shown as stored.
					animTimer2 = Entity.focus.duration
							- (int) ((accumulatedTimeMs - Entity.focus.startTime));
				}
				// The 100L makes the product long before dividing. For example, a duration of
				// 60000 with 15000 left gives 75 percent.
				speedUp2 = (int) ((Entity.focus.duration2 - animTimer2) * 100L / Entity.focus.duration2);
				int szSkillTag;
				if (Entity.focus.type == 2) {
					szSkillTag = getTable(2)[Entity.focus.colorIndex][44];
				} else if (Entity.focus.type == 8) {
					szSkillTag = getTable(4)[Entity.focus.colorIndex][19];
				} else {
					szSkillTag = getTable(3)[Entity.focus.colorIndex][25];
				}

				setEscapedLabel(29, 12, lookupText(szSkillTag, 1));

			} else if (selectedEntity != null) {
				if (selectedEntity.command != -1) {
					// An entry whose time has run out is removed, but its negative remainder is
					// still used below, so progress reaches 100 or more.
					if ((selectedEntity.duration - (int) ((accumulatedTimeMs - selectedEntity.startTime))) <= 0) {
						removeEntry();
					}
					animTimer2 = selectedEntity.duration
							- (int) ((accumulatedTimeMs - selectedEntity.startTime));
					speedUp2 = (int) ((selectedEntity.duration2 - animTimer2) * 100L / selectedEntity.duration2);
				}
			}
			String szWorstMove = formatTime(animTimer2 / 1000);
			String szString1;
			if ((Entity.focus != null && Entity.focus.type == 2) || selectedEntity == null
					|| selectedEntity.command == -1) {
				szString1 = Entity.focus.getRemainingSeconds() + "";
			} else {
				szString1 = selectedEntity.getRemainingSeconds() + "";
			}
			setEscapedLabel(29, 14, szString1);
			setEscapedLabel(29, 16, szWorstMove);
			if (speedUp2 >= 100) {
				if (isConnected()) {
					if (selectedEntity != null && selectedEntity.command != -1) {
						selectedEntity.restartTimer();
					} else {
						Entity.focus.restartTimer();
						setActiveSimple(27, false);
						setNextState(5);
						queueAction(29, 1);
					}
				} else {
					setEscapedLabel(29, 16, "00:00:00");
				}
				applyActive(39, true, true);
			}
			setClampedField(29, 13, speedUp2);

		}
		if (event == 5) {
			switch (elapsed) {
			case 8:
				showCursor();
				selectChannel(35);
				removeEntry();
				Entity.clearSelection();
				centerMenu();
				applyActive(39, true, true);
				syncPending = true;
				break;
			case 9:
				activateSelected();

				if (Entity.focus != null) {
					byte kind = Entity.focus.type;
				}
				if (isConnected()) {
					syncPending = true;
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	private static void drawEntries(boolean allowScroll) {
		if (itemCount == 0)
			return;

		drawWithClip(viewRect[0], viewRect[1], viewRect[2], viewRect[3]);
		// Each tab owns 7 rows of layer 27 starting at row 3. For example, tab 2 uses row 17.
		int tabCount = entryTotal / entriesPerPage;
		for (int i = 0; i < tabCount; ++i) {
			if (i == activePage) {
				setShortAt(27, 3 + i * 7, 13, 3);
				setShortAt(27, 3 + i * 7, 12, 133);
			} else {
				setShortAt(27, 3 + i * 7, 12, 116);
				setShortAt(27, 3 + i * 7, 13, 2);
			}
		}

		drawGroup(27, scroller.getScrollX(), scroller.getScrollY());

		restoreClip();

		// More than 4 tabs always shows the scroll bar, whatever the caller passed.
		if (entryTotal / entriesPerPage > 4) {
			allowScroll = true;
		}

		if (allowScroll) {
			scroller.drawVerticalBar(Display2.graphics, viewRect[0] + viewRect[2] - 1, viewRect[1], viewRect[3]);
		}
	}

	public static void updateRewards() {
		for (int i = 0; i < 7; i++) {
			// entryIndex is not reset here, so matches are appended after any rows already cached.
			if (entryTable[i][18] == playerState.values[7]) {
				entryCache[entryIndex][0] = entryTable[i][4];
				entryCache[entryIndex][1] = entryTable[i][5];
				entryCache[entryIndex][2] = entryTable[i][19];
				entryCache[entryIndex][3] = entryTable[i][7];
				entryCache[entryIndex][4] = 1;
				entryCache[entryIndex][5] = i;
				entryIndex++;
			}
		}
		for (int i = 0; i < 6; i++) {
			if (MenuScreen.getTable(2)[i][43] == playerState.values[7]) {
				entryCache[entryIndex][0] = MenuScreen.getTable(2)[i][9];
				entryCache[entryIndex][1] = MenuScreen.getTable(2)[i][10];
				entryCache[entryIndex][2] = MenuScreen.getTable(2)[i][44];
				entryCache[entryIndex][3] = MenuScreen.getTable(2)[i][12];
				entryCache[entryIndex][4] = 1;
				entryCache[entryIndex][5] = i;
				entryIndex++;
			}
		}
		// Only cache rows whose column 4 is not 1 get a slot. One entry uses slot 8, two use slots
		// 10 and 11, and three or more use slots 7 to 9.
		if (entryIndex == 1 && entryCache[0][4] != 1) {
			markSlot(8);
			setSlotValue(8, entryCache[0][5]);
		}
		if (entryIndex == 2) {
			if (entryCache[0][4] != 1) {
				markSlot(10);
				setSlotValue(10, entryCache[0][5]);
			}
			if (entryCache[1][4] != 1) {
				markSlot(11);
				setSlotValue(11, entryCache[1][5]);
			}
		}
		if (entryIndex >= 3) {
			for (int i = 0; i < 3; i++) {
				if (entryCache[i][0] != -1 && entryCache[i][4] != 1) {
					markSlot(i + 7);
					setSlotValue(i + 7, entryCache[i][5]);
				}
			}
		}
	}

	/**
	 * A missing layer is ignored. The value is clamped to the range in fields 14 and 15, then
	 * stored in field 16.
	 */
	static void setClampedField(int id, int index, int val) {
		if (layerData[id] == null)
			return;
		short dm[] = layerData[id][index];
		if (val < dm[14])
			val = dm[14];
		else if (val > dm[15])
			val = dm[15];
		layerData[id][index][16] = (short) val;
	}

	private static int packPageInfo(String key, int width, int step, Sprite sprite) {
		short pageSize[] = sprite.wrapText(key, width);
		int h = step / (sprite.getHeight() + sprite.getLineSpacing());
		// A nonzero step shorter than one line still yields one line per page.
		if (step != 0 && h == 0)
			h = 1;
		// The high 16 bits hold the page count, rounded up, and the low 16 bits hold lines per
		// page. For example, 10 lines with h = 3 gives 3 full pages plus one partial, so (4 << 16)
		// | 3.
		return (int) ((pageSize[0] / h + (((int) (pageSize[0] % h) > 0) ? 1 : 0)) << 16 | h);
	}

	static void loadBlock(int mediaId) {
		// A block that is already loaded is kept; its resource is read only once.
		if (defaultScreenData[mediaId] != null)
			return;
		byte data[] = Display2.openImage(mediaId);
		int jj = 0;
		int count = 0;
		// each block: 8 header bytes, then a length-prefixed run of shorts
		for (int i = 0; i < data.length; i += 8, i += (Display2.readShort(data, i) + 1) << 1) {
			count++;
		}
		int size = 0;
		layerFlags[mediaId] = new short[count];
		defaultScreenData[mediaId] = new short[count][];
		labels[mediaId] = new String[count];
		for (int h = 0; h < count; h++) {
			// A block is 4 header shorts, a length short and that many shorts, so 5 + length in
			// all. For example, a length of 3 gives 8 shorts, or 16 bytes, which matches the step
			// of the counting loop. jj then lands on the next block.
			size = 5 + Display2.readShort(data, jj + 8);
			defaultScreenData[mediaId][h] = new short[size];
			labels[mediaId][h] = null;
			short data1[] = defaultScreenData[mediaId][h];
			for (int j = 0; j < size; j++, jj += 2)
				data1[j] = Display2.readShort(data, jj);
			if (data1[0] == 404)
				levelLoaded[mediaId] = true;
		}
	}

	/**
	 * The rows are set to null first, then the layer itself.
	 */
	static void runPhase(int mediaId) {
		if (layerData == null && defaultScreenData == null)
			return;
		if (layerData[mediaId] != null) {
			for (int i = 0; i < layerData[mediaId].length; i++) {
				layerData[mediaId][i] = null;
			}
			layerData[mediaId] = null;
		}
	}

	static void setTableFlag(int tableId, boolean set) {
		if (tableId >= 0) {
			setTaskFlag(indexOfValue(tableId), set);
		} else {
			set = set;
			for (int i = 0; i < slotCount2; i++)
				setTaskFlag(i, set);
		}
	}

	private static void loadTerrainFromResource() {
		byte[] data = Display2.openImage(0);

		int offset = 0;
		attackMode = 0;
		byte itemData1[] = new byte[gridWidth];
		byte itemData2[] = new byte[gridWidth];
		int itemData0[] = new int[gridWidth * gridHeight];
		// Each record is an action byte, two skipped bytes, a column short and a row short, then a
		// payload of a length set by the action. An unknown action reads no payload, so the stream
		// may hold only the actions handled here.
		while (offset < data.length) {
			int pos = 0;
			int action = data[offset++] & 0xff;
			offset += 2;// skip
			short colIdx = Display2.readShort(data, offset);
			offset += 2;
			short rowIdx = Display2.readShort(data, offset);
			offset += 2;

			switch (action) {
			case 11:
				byte dup = data[offset++];
				byte itemId = data[offset++];
				byte mp = data[offset++];
				Entity.createWorldEntity(0, (byte) 8, mp, colIdx, rowIdx, dup, itemId).setMode2((byte) 4);
				break;
			case 13:
				dup = data[offset++];
				itemId = data[offset++];
				mp = data[offset++];
				Entity.createWorldEntity(0, (byte) 1, mp, colIdx, rowIdx, dup, itemId).setMode2((byte) 4);
				break;
			case 14:
				offset++;
				offset++;
				scrollX[0] = colIdx;
				scrollY[0] = rowIdx;
				camX = scrollX[0];
				camY = scrollY[0];
				Animation.setCamera(camX, camY);
				break;
			case 16:
				{
					int tileId = data[offset++] + 1;
					int rx = Entity.snapToTileX(colIdx + 14, rowIdx);
					int ry = Entity.snapToTileY(colIdx + 14, rowIdx);
					byte stratum = data[offset++];
					if (stratum == 1) {
						if (data[offset] == 1)
							Entity.fillCells(rx, ry, 1, 0xFC, tileId);
						else
							Entity.fillCells(rx, ry, 1, 0xFE, tileId);
					} else
						Entity.fillCells(rx, ry, 6, 0xFD, tileId);
					offset++;
				}
				break;
			// The stream may hold at most gridWidth of these records, since itemData1 and
			// itemData2 have that length.
			case 21: {
				offset++;// skip
				int dup2 = data[offset++];
				byte fireType = data[offset++];
				int rx = Entity.snapToTileX(colIdx, rowIdx);
				int ry = Entity.snapToTileY(colIdx, rowIdx);
				dup2++;
				Entity.fillCells(rx, ry, 1, fireType, dup2, true);
				int grid = Entity.cellAt(colIdx, rowIdx);
				itemData0[attackMode] = grid;
				itemData1[attackMode] = (byte) dup2;
				itemData2[attackMode] = fireType;
				attackMode++;
			}
				break;
			case 23:
				dup = data[offset++];
				itemId = data[offset++];
				Entity.createWorldEntity(0, (byte) 16, (byte) 1, colIdx, rowIdx, dup, itemId).setMode2((byte) 4);
				break;

			}
		}

		// The arrays are trimmed to attackMode so that saveTerrain writes exactly the items read.
		itemKinds = new byte[attackMode];
		itemData = new byte[attackMode];
		cachedPalette = new short[attackMode];
		for (int i = 0; i < attackMode; i++) {
			cachedPalette[i] = (short) itemData0[i];
			itemKinds[i] = itemData1[i];
			itemData[i] = itemData2[i];
		}
		saveTerrain();
	}

	public static void saveIfDirty() {
		// hits is cleared only after the save, so a later call with no new hits writes nothing.
		if (hits > 0) {
			updateAll();
			saveTree();
			hits = 0;
		}
	}

	public static void advanceTimer() {
		++menuLevel;
	}

	public static void saveQuest() {
		String rmsName = "TreeQuest";
		byte[] data = TreeNode.serialize(questTree);
		try {
			Display2.saveRecord(rmsName, data);
		} catch (RecordStoreException e) {
		}
	}

	public static void saveTree() {
		String rmsName = "Tree";
		// The elapsed time is stored in whole seconds.
		playerState.values[15] = (short) (accumulatedTimeMs / 1000);
		byte[] data = TreeNode.serialize(playerState);
		try {
			Display2.saveRecord(rmsName, data);
		} catch (RecordStoreException e) {
		}

		saveRealTime();
	}

	private static void saveRealTime() {
		String rmsName = "RealTime";
		// The record is three longs: the current wall time, that time minus elapsedTime2, and
		// accumulatedTimeMs.
		byte[] data = new byte[24];
		long cur = (new Date()).getTime();
		Display2.writeLong(data, 0, cur);
		cur -= elapsedTime2;
		Display2.writeLong(data, 8, cur);
		cur = accumulatedTimeMs;
		Display2.writeLong(data, 16, cur);
		try {
			Display2.saveRecord(rmsName, data);
		} catch (RecordStoreException e) {
		}
	}

	static void saveTerrain() {
		String rmsName = "TERRAIN";
		byte[] data;
		// The layout is a count byte, 4 bytes per cell, a ticks byte, a count byte, then 4 bytes
		// per item. For example, a 2x2 grid with 3 items takes 1 + 16 + 2 + 12 = 31 bytes.
		int jj = 1;
		for (int i = 0; i < flagGrid.length; i++) {
			for (int j = 0; j < flagGrid[i].length; j++) {
				jj += 4;
			}
		}
		jj++;
		jj++;
		jj += (cachedPalette.length << 1) << 1;

		data = new byte[jj];

		int i = 0;
		i++;
		data[0] = (byte) flagGrid.length;
		for (int i0 = 0; i0 < flagGrid.length; i0++) {
			for (int j0 = 0; j0 < flagGrid[i0].length; j0++) {
				Display2.writeInt(data, i, flagGrid[i0][j0]);
				i += 4;
			}
		}
		data[i++] = (byte) ticks;
		data[i++] = attackMode;
		for (int idx = 0; idx < attackMode; idx++) {
			Display2.writeShort(data, i, cachedPalette[idx]);
			i += 2;
			data[i++] = itemKinds[idx];
			data[i++] = itemData[idx];
		}
		try {
			Display2.saveRecord(rmsName, data);
		} catch (RecordStoreException e) {
		}
	}

	private static void loadSavedTerrain() {
		byte[] data = Display2.loadRecord("TERRAIN");
		// The saved grid is read only when a record exists and isConnected() holds; compactTiles
		// runs in both cases.
		if (data != null && isConnected()) {
			int i = 0;
			i++;
			flagGrid = new int[data[0]][];
			for (int i0 = 0; i0 < flagGrid.length; i0++) {
				// data[0] sets both the row count and the row length, so the record reads back as
				// a square grid.
				flagGrid[i0] = new int[data[0]];
				for (int j0 = 0; j0 < flagGrid[i0].length; j0++) {
					flagGrid[i0][j0] = Display2.readInt(data, i);
					i += 4;
				}
			}
			ticks = data[i++];
			attackMode = data[i++];
			cachedPalette = new short[attackMode];
			itemKinds = new byte[attackMode];
			itemData = new byte[attackMode];
			for (int idx = 0; idx < cachedPalette.length; idx++) {
				cachedPalette[idx] = Display2.readShort(data, i);
				i += 2;
				itemKinds[idx] = data[i++];
				itemData[idx] = data[i++];
			}
		}
		compactTiles();
	}

	private static void loadBuildingList() {
		byte[] actIds = Display2.loadRecord("EXISTEDBUILDING");
		int i = 0, idx = 0;
		if (actIds != null) {
			// The first byte is the count and the ids follow it. A missing record leaves the
			// single id 100.
			pinnedIds = new byte[actIds[0]];
			for (idx = 0; idx < pinnedIds.length; idx++) {
				i++;
				pinnedIds[idx] = actIds[i];
			}
			Entity.defaultCode = 4;
		} else {
			pinnedIds = new byte[1];
			pinnedIds[0] = (byte) 100;
		}
	}

	/** === ATTRACTION === */

	static void saveKeyAttractions() {
		String rmsName = "KEYATTRACTION";
		// Both boards are refreshed before their ids are written. The record is one byte per id,
		// then lastAction.
		int size = Unit.saveBuffer.length + 1; // +1 for lastAction
		((Unit) Entity.grid[0][1][6]).draw();
		((Unit) Entity.grid[0][1][8]).draw();
		byte[] data = new byte[size];
		int i = 0;
		for (int idx = 0; idx < Unit.saveBuffer.length; idx++, i++) {
			Display2.writeByte(data, i, Unit.saveBuffer[idx]);
		}
		Display2.writeByte(data, i, lastAction);
		try {
			Display2.saveRecord(rmsName, data);
		} catch (Exception e) {
		}
	}


    private static void removeEntriesOf(int type) {
        // Each cell packs a kind in the low byte and a type in bits 16 to 23; only cells of kind 1
        // whose type equals the argument are cleared.
        for (int i = 0; i < GameState.gridWidth * GameState.gridHeight; i++) {
            int cz;
            if (((cz = Entity.cellValue(i)) & 255) == 1) {
                if ((cz >> 16 & 255) == type) {
                    Entity.setCell(i, 0);
                }
            }
        }
        compactTiles();
        Animation.addDirtyRect(Animation.frames[0][13], Animation.getBaseY(),
                156, Display2.getScreenHeight() + 14);
        // attackMode is borrowed as the write index for the compaction below; after the loop it
        // holds the number of kept entries and becomes the new array length, so nothing in between
        // may change it.
        GameState.attackMode = 0;
        byte[] mr = new byte[cachedPalette.length];
        byte[] mr2 = new byte[cachedPalette.length];
        short[] mr3 = new short[cachedPalette.length];
        // itemKinds, itemData and cachedPalette are parallel arrays: the loop is bounded by
        // cachedPalette.length, so the other two must be at least that long, and all three are
        // rebuilt together at the same length.
        for (int f = 0; f < GameState.cachedPalette.length; f++) {
            if (GameState.itemData[f] != type) {
                mr[GameState.attackMode] = GameState.itemKinds[f];
                mr2[GameState.attackMode] = GameState.itemData[f];
                mr3[GameState.attackMode] = GameState.cachedPalette[f];

                GameState.attackMode++;
            }
        }
        GameState.cachedPalette = new short[GameState.attackMode];
        GameState.itemKinds = new byte[GameState.attackMode];
        GameState.itemData = new byte[GameState.attackMode];
        for (int f = 0; f < GameState.attackMode; f++) {
            GameState.itemKinds[f] = mr[f];
            GameState.itemData[f] = mr2[f];
            GameState.cachedPalette[f] = mr3[f];
        }
        // The caches are rebuilt only after all three arrays have been replaced, so they are built
        // from the compacted data.
        Entity.initCaches();
        GameState.ticks++;
        triggerEvents(46, -1, -1, -1);
        setFlag(16);
        stunned = true;
        GameState.stunTimer = 8;
    }

    public static void runState(int points) {
        GameState.difficulty = 0;
        for (int f = 0; f < 4; f++) {
            // Counts thresholds from table 20 column 24 in row order and stops at the first one
            // not reached, so later rows are never checked. Example: reaching rows 0 and 1 but not
            // row 2 gives difficulty 2.
            if (!(points >= getTable(20)[f][24])) {
                break;
            }
            GameState.difficulty++;
            // Reaching all four rows would give 4, so the value is capped at 3.
            if (GameState.difficulty > 3) {
                GameState.difficulty = 3;
            }
        }
        // Flag 23 on layer 3 is cleared only at the top difficulty.
        if (GameState.difficulty == 3) {
            setAltFrame(3, 23, false);
        } else {
            setAltFrame(3, 23, true);
        }
    }

    private static void handleClick(byte type, byte id) {
        switch (type) {
            case 0:
                Entity pjd;
                if ((pjd = Entity.getUnit(getTable(19)[id][2])) != null) {
                    openScreen(true);
                    GameState.selectedEntity = pjd;
                    if (GameState.selectedEntity.command >= 0) {
                        Entity.layer = 1;
                        // An owner in action 0 is unregistered and the method returns early, so
                        // the unit is not focused on this click.
                        if (GameState.selectedEntity.targetUnit != null && GameState.selectedEntity.action == 0) {
                            Entity.unregisterEntity(GameState.selectedEntity.targetUnit);
                            return;
                        }
                        if (GameState.selectedEntity.alerted) {
                            Entity.layer = -1;
                        }
                        Entity.panToPlayer(GameState.selectedEntity);
                    } else {
                        GameState.selectionMode = 1;
                        Entity.panToPlayer(pjd);
                    }
                }
                break;
            case 1:
                Unit hmz = (Unit) Entity.grid[0][1][id];
                int mi = 0;
                // A pending row only counts when its buffer slot is 2; buffer is indexed
                // by frameData2 indices, so it must be at least as long.
                if (Entity.frameData2 != null && hmz == null) {
                    for (int f = 0; f < Entity.frameData2.length; f++) {
                        if (Entity.buffer[f] == 2) {
                            if (Entity.frameData2[f] == id) {
                                mi = 1;
                                break;
                            }
                        }
                    }
                }
                if (mi != 0) {
                    savedIndex = 3;
                    lastChoice = 0;
                    setNextState(6);
                } else {
                    Entity.panToSprite(hmz);
                }
                break;
            default:
                break;
        }
    }

    private static void showSlotList(int slt) {
        hideSlots();
        // With slotFlags holding 3 entries, slots 0, 1 and 2 map to entries 11, 14 and 17, the
        // same values buildSlotListing switches on.
        setToggled(17, 11 + slt * slotFlags.length, true);
    }

    private static void hideSlots() {
        for (int f = 0; f < slotTotal; f++) {
            setToggled(17, 11 + f * slotFlags.length, false);
        }
    }

    private static void buildSlotListing(int slt) {
        listCount = 0;
        listReady = 1;
        // Any other value keeps the previous listKind.
        switch (slt) {
            case 11:
                listKind = slotFlags[0];
                break;
            case 14:
                listKind = slotFlags[1];
                break;
            case 17:
                listKind = slotFlags[2];
                break;
            default:
                break;
        }
        // One tile can be added up to three times, once for each of columns 11, 13 and 15 that
        // matches listKind. Each entry writes three values, so listStride must be at least 3, and
        // listBuffer must hold up to 56 * 3 entries of listStride values.
        for (int f = 0; f < 14 * 4; f++) {
            Entity pjd;
            if ((pjd = Entity.getUnit(Entity.statAt(f, 2)))
                    != null) {
                if (pjd.direction
                        >= Entity.statAt(f, 9)) {
                    if (Entity.statAt(f, 11)
                            == listKind) {
                        listBuffer[listCount] = f;
                        listBuffer[listCount + 1]
                                = Entity.statAt(f, 1);
                        listBuffer[listCount + 2]
                                = Entity.statAt(f, 2);
                        listCount += listStride;
                    }
                    if (Entity.statAt(f, 13)
                            == listKind) {
                        listBuffer[listCount] = f;
                        listBuffer[listCount + 1]
                                = Entity.statAt(f, 1);
                        listBuffer[listCount + 2]
                                = Entity.statAt(f, 2);
                        listCount += listStride;
                    }
                    if (Entity.statAt(f, 15)
                            == listKind) {
                        listBuffer[listCount] = f;
                        listBuffer[listCount + 1]
                                = Entity.statAt(f, 1);
                        listBuffer[listCount + 2]
                                = Entity.statAt(f, 2);
                        listCount += listStride;
                    }
                }
            }
        }
        // Flag 10 marks an empty listing.
        if (listCount == 0) {
            setAltFrame(17, 10, true);
        } else {
            setAltFrame(17, 10, false);
        }
        setVisible(17, 9, true);
    }

    private static void updateTimer() {
        int rii = 0;
        int fh = 0;
        if ((selectedEntity != null && (selectedEntity.command == 100 || selectedEntity.level == 102))) {
            for (int d = 0; d < slotFlags.length; d++) {
                setEnabled(17, 11 + d * slotFlags.length, false);
                setVisible(17, 12 + d * slotFlags.length, false);
                setAltFrame(17, 13 + d * slotFlags.length, false);
            }
            setEnabled(17, 7, false);
            setAltFrame(17, 21, false);
            setCellFlag(17, 25, true);
            setAltFrame(17, 21, false);
            // command 100 takes priority over level 102 when both are set.
            if (selectedEntity.command == 100) {
                rii = selectedEntity.duration - (int) (accumulatedTimeMs - selectedEntity.startTime);
            } else if (selectedEntity.level == 102) {
                rii = selectedEntity.timeoutMs - (int) (accumulatedTimeMs - selectedEntity.lastTick);
            }
            // A finished timer returns here, before the percentage is computed.
            if (rii <= 0) {
                if (layerData[17][23][19] == 1) {
                    selectChannel(9);
                }
                setShortAt(17, 23, 19, 0);
                setAltFrame(17, 24, false);
                setAltFrame(17, 27, false);
                setVisible(17, 26, false);
                setVisible(17, 22, false);
                setEnabled(17, 25, false);
                setUnlocked(17, 8, false);
                GameState.unlockFlag = 1;
                // The kind is recorded in saveData unless actState is 2, 3 or 7; the level screen
                // draws a mark where saveData[i] == i.
                if (!(selectedEntity.flagType == 3 || selectedEntity.flagType == 2 || selectedEntity.flagType == 7)) {
                    GameState.saveData[selectedEntity.kind] = selectedEntity.kind;
                }
                if (!GameState.canSave) {
                    // Bit 9 of the clock toggles every 512 ms.
                    setVisible(17, 31, (System.currentTimeMillis() & 512) != 0);//makes button flash
                }
                return;
            }
            long simmi = 0;
            long xy = 0;
            if (selectedEntity.command == 100) {
                simmi = selectedEntity.duration - rii;
                xy = selectedEntity.duration;
            } else if (selectedEntity.level == 102) {
                simmi = selectedEntity.timeoutMs - rii;
                xy = selectedEntity.timeoutMs;
            }
            // simmi and xy are long, so simmi * 100 is done in long arithmetic and cannot overflow
            // an int for long timers. Example: total 10000 ms with 2500 ms left gives elapsed 7500
            // and 75 percent.
            int rn = (int) ((simmi * 100) / xy);//calculates percentage done
            // Whole seconds, truncated: 2500 ms shows as 2.
            String ail = formatTime(rii / 1000);
            String fm = "";
            if (selectedEntity.command == 100) {
                fm = String.valueOf(selectedEntity.getRemainingSeconds());
            } else if (selectedEntity.level == 102) {
                fm = String.valueOf(selectedEntity.getTimeoutSeconds());
            }
            setEscapedLabel(17, 27, fm);
            setEscapedLabel(17, 24, ail);
            if (rn >= 100) {
                if (selectedEntity.command == 100) {
                    selectedEntity.restartTimer();
                } else if (selectedEntity.level == 102) {
                    selectedEntity.lastTick = accumulatedTimeMs - selectedEntity.timeoutMs;
                }
            }
            setClampedField(17, 23, rn);
        }
    }

    static void highlightTab(int cIndex) {
        // Each tab is three consecutive entries of layer 56, starting at index cIndex * 3.
        for (int y = 0; y < 4; y++) {
            setToggled(56, y * 3, false);
        }//disable all
        setToggled(56, cIndex * 3, true);//enable specified tab
    }

    private static void loadSlotData() {
        // A fresh three-element array each time; the slot entry arithmetic (11 + slot * 3) relies
        // on that length.
        slotFlags = null;
        slotFlags = new byte[3];
        Entity pjd;
        int q;
        // With no unit on the board, the flags come from table 7 columns 6 to 8. Otherwise they
        // come from columns 11, 13 and 15 at stage 1, and from 18, 20 and 22 at any other stage.
        if ((pjd = Entity.grid[0][0][selectedSlot]) == null) {
            tier = 0;
            for (int f = 0; f < slotFlags.length; f++) {
                q = getTable(7)[selectedSlot][f + 6];
                slotFlags[f] = (byte) q;
            }
            return;
        }
        tier = (byte) (0 + pjd.direction);
        int wg = 0;
        if (tier == 1) {
            wg = 11;
        } else {
            wg = 11 + 7;
        }//the column offset into table 7 depends on the reached stage
        for (int f = 0; f < slotFlags.length; f++) {
            q = getTable(7)[selectedSlot][wg + (f << 1)];
            slotFlags[f] = (byte) q;
        }
    }

    static void setLevel(int level) {
        selectedLevel = level;
        // Columns 2 and 3 of entry 5 are written by case 2 and by no other case, so they are
        // passed through resetCell before the switch.
        resetCell(55, 5, 2);
        resetCell(55, 5, 3);
        resetCell(55, 5, 7);
        resetCell(55, 5, 9);
        resetCell(55, 6, 7);
        resetCell(55, 6, 9);
        // "#2" in the roster text becomes column 0 of the table 1 row named by column 5 of the
        // group's first kind.
        int yi = classStats[unitGroups[selectedLevel][0]][5];
        int rc = classStats[yi][0];
        String enemyRoster = replaceAllOccurrences(textFromCode(154), "#2", "" + rc);
        int ua = 0, ub = 0;
        switch (selectedLevel) {
            case 0:
                setEscapedLabel(55, 9, replaceAllOccurrences(enemyRoster, "#1", textFromCode(155)));
                setEscapedLabel(55, 8, textFromCode(155));
                setShortAt(55, 5, 6, 7);
                setShortAt(55, 5, 8, 7);
                setShortAt(55, 5, 12, 7);
                setEnabled(55, 6, true);
                setEnabled(55, 6, true);
                setShortAt(55, 6, 6, 8);
                setShortAt(55, 6, 8, 8);
                setShortAt(55, 6, 12, 8);
                break;
            case 1:
                setEscapedLabel(55, 9, replaceAllOccurrences(enemyRoster, "#1", textFromCode(156)));
                setEscapedLabel(55, 8, textFromCode(156));
                setShortAt(55, 5, 6, 2);
                setShortAt(55, 5, 8, 2);
                setShortAt(55, 5, 12, 2);
                setEnabled(55, 6, true);
                setShortAt(55, 6, 6, 10);
                setShortAt(55, 6, 8, 10);
                setShortAt(55, 6, 12, 10);
                break;
            case 2:
                setEscapedLabel(55, 9, replaceAllOccurrences(enemyRoster, "#1", textFromCode(157)));
                setEscapedLabel(55, 8, textFromCode(157));
                setShortAt(55, 5, 6, 12);
                setShortAt(55, 5, 8, 12);
                setShortAt(55, 5, 12, 12);
                // Level 2 shows a single unit: it is centred between the left x of entries 5 and 6
                // and moved down by its own height (bounds[3]). Note that these positions are read
                // from defaultScreenData, not layerData.
                short loc = defaultScreenData[55][5][2];//gets x-position left
                int center = (defaultScreenData[55][6][2] + loc) / 2;//center sprite position between left and right
                short loc2 = defaultScreenData[55][5][3];//gets y position
                int[] bounds = new int[4];
                fillBoundsAt(bounds, 55, 5);
                setShortAt(55, 5, 3, loc2 + bounds[3]);
                setShortAt(55, 5, 2, center);
                setEnabled(55, 6, false);//disable second cursor
                break;
            case 3:
                setEscapedLabel(55, 9, replaceAllOccurrences(enemyRoster, "#1", textFromCode(160)));
                setEscapedLabel(55, 8, textFromCode(160));
                setShortAt(55, 5, 6, 1);
                setShortAt(55, 5, 8, 1);
                setShortAt(55, 5, 12, 1);
                setEnabled(55, 6, true);
                setShortAt(55, 6, 6, 11);
                setShortAt(55, 6, 8, 11);
                setShortAt(55, 6, 12, 11);
                break;
            default:
                break;
        }
        // The cursor positions are read after the switch, so the centred level 2 position is the
        // one used. They are copied for every unit whose cost (column 7) is above the balance.
        for (int f = 0; f < unitGroups[selectedLevel].length; f++) {
            int mh = classStats[unitGroups[selectedLevel][f]][7];
            if (getBalance() < mh) {
                cursorX1 = layerData[55][5][2];
                cursorY1 = layerData[55][5][3];
                cursorX2 = layerData[55][6][2];

                cursorY2 = layerData[55][6][3];
            }
        }
    }

    static void selectMode(int pA, int key) {
        applyActive(47, false, false);

        // Key 5 picks the first unit of a level and key 6 the second. Level 2 has no key 6 entry
        // because it shows one unit, and an unmatched pair keeps the previous selectedSlot.
        if (key == 5) {
            switch (pA) {
                case 0:
                    selectedSlot = 0;
                    break;
                case 1:
                    selectedSlot = 2;
                    break;
                case 2:
                    selectedSlot = 6;
                    break;
                case 3:
                    selectedSlot = 4;
                    break;
            }
        }
        if (key == 6) {
            switch (pA) {
                case 0:
                    selectedSlot = 1;
                    break;
                case 1:
                    selectedSlot = 3;
                    break;
                case 3:
                    selectedSlot = 5;
                    break;
            }
        }
        loadSlotData();
        applyActive(38, true, false);
    }

    public static void handleAction2(int type, int kdd) {
        if (type == 0) {
            selectChannel(19);

            resetLayer(56);
            int yd = 0;
            int spi = 0;
            applyActive(37, false, false);
            setEnabled(55, 2, isConnected());
            clearFlaggedEntries();
            if (extraData == null) {
                extraData = new byte[1];
            }
            displayRef.clearScroll();

            displayRef.resetGroup();
            displayRef.setOrientation(1);
            displayRef.setMinLength(layerData[55][3][5]);
            displayRef.setMinExtent(layerData[55][3][6]);
            displayRef.allocate(4);
            short xa = layerData[55][4][5];
            short xb = layerData[55][4][6];
            displayRef.setAllSizes(xa + 1);
            displayRef.setAllExtents(xb + 1);
            displayRef.setAllStarts(xa + layerData[55][3][7]);
            displayRef.setAllEnds(xb);
            // Adds 9 rows, 3 for each of tabs 1 to 3. This must happen before copyRow writes rows
            // 3 to 11.
            resizeSlots(56, layerData[56].length + 3 * 3);
            int mro = 0;
            for (int f = 0; f < 4; f++) {
                if (f != 0) {
                    int ng = f * 3;
                    for (int c = 0; c < 3; c++) {
                        // Rows 0 to 2 (tab 0) act as the template and are shifted by each item's
                        // grid offset.
                        copyRow(56, c, ng + c);
                        short x = layerData[56][c][2], y = layerData[56][c][3];
                        setShortAt(56, ng + c, 2, x + displayRef.getStartOffset(f));
                        setShortAt(56, ng + c, 3, y + displayRef.getEndOffset(f));
                        if (c == 1) {
                            setShortAt(56, ng + c, 6, f + 6);
                            setShortAt(56, ng + c, 8, 0);
                        }
                    }
                    for (int m = 0; m < unitGroups[f].length; m++) {
                        if (Entity.grid[0][0][unitGroups[f][m]] != null) {
                            yd++;
                        }
                    }
                    // Label of the form owned/total, e.g. "1/2".
                    setEscapedLabel(56, ng + 2, "" + yd + "/" + unitGroups[f].length);
                    yd = 0;
                } else {
                    for (int m = 0; m < unitGroups[f].length; m++) {
                        if (Entity.grid[0][0][unitGroups[f][m]] != null) {
                            yd++;
                        }
                    }
                    setEscapedLabel(56, 2, "" + yd + "/" + unitGroups[f].length);
                    yd = 0;
                }
            }//progress counter

            displayRef.setLockX(true);
            displayRef.setLockY(false);
            clipRect[0] = layerData[55][3][2];
            clipRect[1] = layerData[55][3][3];
            clipRect[2] = layerData[55][3][5];
            clipRect[3] = layerData[55][3][6];
            displayRef.clearScroll();

            // setLevel also assigns selectedLevel, so the toggle at 3 * selectedLevel below never
            // sees -1.
            if (selectedLevel == -1) {
                setLevel(0);
                lastLevel = 0;
            } else {
                setLevel(selectedLevel);
                lastLevel = selectedLevel;
            }
            setToggled(56, 3 * selectedLevel, true);
            setShortAt(56, 2, 8, 0);
            Entity.deselect();
            Entity.clearSlotGroup(0, 4);
            if (doReset) {
                doReset = false;
            }
            incrementTimer();
            currentKey = 55;
            phase2 = -1;
        }
        if (type == 2) {
            ScrollBar display = displayRef;
            int mode = Display2.displayMode;
            display.updateScroll();
            handleInput();
        }
        if (type == 4) {
            drawCharacterSprites();
            int xx = 0;
            int yy = 0;
            int slot = 0;
            int rx = sprites[1][19].getFrameWidth(8);
            sprites[1][19].getFrameHeight(8);
            int[] bounds = new int[4];
            if (phase2 >= 0) {
                switch (phase2) {
                    case 0:
                        int xint = selectedLevel;
                        int yint = layerData[55][5][3];
                        short[][][] entityData = layerData;
                        fillBounds(bounds, 55, 5);
                        short x = layerData[55][5][5];
                        short y = layerData[55][5][6];
                        int xFlag = sprites[1][x].getFrameWidth(y);
                        // Centres the marker over the unit sprite: with a 40 px sprite and a 16 px
                        // marker, x = left + 20 - 8.
                        xx = bounds[0] + (xFlag >> 1) - (rx >> 1);
                        // The marker is raised by a sixteenth of the entry's y.
                        yy = bounds[1] - (yint >> 4);
                        sprites[1][19].drawFrame(Display2.graphics, 8, xx, yy, 0);
                        break;
                    case 1:
                        entityData = layerData;
                        yint = layerData[55][6][3];
                        fillBounds(bounds, 55, 6);
                        x = layerData[55][6][5];
                        y = layerData[55][6][6];
                        xFlag = sprites[1][x].getFrameWidth(y);
                        xx = bounds[0] + (xFlag >> 1) - (rx >> 1);
                        yy = bounds[1] - (yint >> 4);
                        sprites[1][19].drawFrame(Display2.graphics, 8, xx, yy, 0);
                        break;
                    default:
                        break;
                }
            }
            if (selectedLevel != -1) {
                for (int b = 0; b < unitGroups[selectedLevel].length; b++) {
                    int p = classStats[unitGroups[selectedLevel][b]][7];
                    Entity qp = Entity.grid[0][0][unitGroups[selectedLevel][b]];
                    if (b == 0) {
                        // The cursor sprite marks a unit that costs more than the balance and is
                        // not yet on the board.
                        if (getBalance() < p && qp == null) {
                            sprites[1][17].drawFrame(Display2.graphics, cursorIndex, cursorX1, cursorY1, 0);
                        }
                    } else {
                        if (getBalance() < p && qp == null) {
                            Sprite mr = sprites[1][17];
                            Object o = null;
                            mr.drawFrame(Display2.graphics, cursorIndex, cursorX2, cursorY2, 0);
                        }
                    }
                    byte i = unitGroups[selectedLevel][b];
                    if (saveData[i] != -1) {
                        if (i == saveData[i]) {
                            slot = b == 0 ? 5 : 6;
                            fillBounds(bounds = new int[4], 55, slot);
                            sprites[1][19].drawFrame(Display2.graphics, 40 + 44, bounds[0], bounds[1], 0);
                        }
                    }
                }
            }
        }
        if (type == 5) {
            switch (kdd) {
                case 2:
                    // -1 makes the next opening of this screen start at level 0.
                    selectedLevel = -1;
                    selectChannel(20);
                    setToggled(56, 0, false);
                    cameraDelay = 1;
                    setNextState(5);
                    healthLimit = 0;
                    break;
                case 5:
                    selectChannel(35);
                    selectMode(selectedLevel, 5);
                    break;
                case 6:
                    selectChannel(35);
                    selectMode(selectedLevel, 6);
                    break;
                default:
                    break;
            }
        }
        if (type == 1) {
            setToggled(56, 0, false);
            readyFlag = true;
            decrementTimer();
            lastChoice = 0;
        }
    }

    private static void setTaskFlag(int id, boolean flag) {
        if (flag) {
            taskFlags[id] |= 1;
        } else {
            // -1 ^ 1 is every bit except bit 0, so only bit 0 is cleared and the other flags are
            // kept.
            taskFlags[id] &= -1 ^ 1;
        }
    }

    /*
     * Static handlers for the menu layers 34 and 35, the action list on layer 53 and the paged layer
     * 40.
     */

    /**
     * Fills the action list (layer 53) with one row of 19 cells per actor of the active unit.
     */
    private static void buildActionList2() {
        // Bail if no selected actor / unit array is empty / first unit is null / unit is not idle
        if (Entity.focus == null || Entity.focus.children == null) return;
        if (Entity.focus.children.length > 1 && Entity.focus.children[0] == null) return;
        if (Entity.focus.children[0].action != 0) return;

        // --- Configure the list box from the map's layout tables ---
        GameState.listBuilder.clearScroll();
        GameState.listBuilder.resetGroup();
        GameState.listBuilder.setOrientation(0);
        GameState.listBuilder.setMinLength(GameState.layerData[42][18][5]);
        GameState.listBuilder.setMinExtent(GameState.layerData[42][18][6]);
        int actorCount = Entity.focus.children.length;
        GameState.listBuilder.allocate(actorCount);
        short btnW = GameState.layerData[42][17][5];
        short btnH = GameState.layerData[42][17][6];
        // Each row spans the button size plus one pixel in both directions.
        GameState.listBuilder.setAllSizes(btnW + 1);
        GameState.listBuilder.setAllExtents(btnH + 1);
        GameState.listBuilder.setAllStarts(btnW);
        // The first row is anchored at the button's width and height, plus the layout's field 7 on
        // the vertical axis.
        GameState.listBuilder.setAllEnds(GameState.layerData[42][18][7] + btnH);

        // --- Build display buffer: 19 cells per row, N rows ---
        int rowCount = actorCount;
        // Holds one entry per actor plus a leading entry. Entry 0 is fixed at 14, and entry k+1 is
        // cell 6 of row k, so row 2 maps to 44.
        GameState.menuCells = new int[actorCount + 1];
        GameState.menuCells[0] = 14;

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
                    GameState.setShortAt(53, unitIdx * 19 + fieldIdx, 2, curX + GameState.listBuilder.getStartOffset(unitIdx));
                    GameState.setShortAt(53, unitIdx * 19 + fieldIdx, 3, curY + GameState.listBuilder.getEndOffset(unitIdx));
                }
            }

            int base = unitIdx * 19;
            // Cells 15 to 17 start hidden. Only applyEffects, over that same range, can show them,
            // so rows for action 102 keep them hidden.
            GameState.setVisible(53, base + 15, false);
            GameState.setVisible(53, base + 16, false);
            GameState.setVisible(53, base + 17, false);
            if (Entity.focus != null) {
                Entity actor = Entity.focus.children[unitIdx];
                new StringBuffer().append("ACTION KE ").append(actor.command).toString();
                GameState.setEscapedLabel(53, base + 8, String.valueOf(actor.getRemainingSeconds()));

                // Action 102 shows a plain text label without the stat cells
                if (actor.command == 102) {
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
                    String actionName = GameState.lookupText(GameState.getTable(19)[actor.command][17], 2);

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
                    int baseDamage = GameState.getTable(19)[actor.command][10];
                    int baseProb = GameState.getTable(19)[actor.command][18];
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
                GameState.setShortAt(53, base + 14, 6, actor.kind);
            }
            GameState.menuCells[unitIdx + 1] = unitIdx * 19 + 6;
        }
        GameState.listBuilder.setLockX(true);
        GameState.listBuilder.setLockY(false);
        GameState.clipRect[0] = GameState.layerData[42][18][2];
        GameState.clipRect[1] = GameState.layerData[42][18][3];
        GameState.clipRect[2] = GameState.layerData[42][18][5];
        GameState.clipRect[3] = GameState.layerData[42][18][6];
        // The builder is reset both before and after the list is configured.
        GameState.listBuilder.clearScroll();
    }

    /**
     * Runs the action stored for the given slot in {@code slotStates}.
     */
    private static void runMenuAction(int slotIndex) {
        switch (GameState.slotStates[slotIndex]) {
            case 0: {
                for (int i = 0; i <= 0; i++) {
                    if (GameState.isReady() && Animation.getCurrentTrack() == 8) {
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
                buildOptionsPanel();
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
            GameState.snapshotLayer(34);
            GameState.snapshotLayer(35);
            // Animation is stopped on entry only when ready and channel 35 is not already current.
            if (GameState.isReady() && GameState.currentChannel != 35) Animation.stop();
            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            Entity.clearSlotGroup(0, 4);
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
            decrementIdleCounter();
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
            if (Entity.cycle == 1) fireAction(3, 16);
            GameState.showCursor();
            setNextState(5);
        }

        if (event == 2) {
            GameState.updateAnimations(34);
            int cmd;
            // A key is dropped while the action timer is running (0 or more), or while nothing is
            // pending and the fade-out flag is set, so input cannot stack on a deferred action.
            if ((cmd = Display2.getPressedKey()) != -1 && (GameState.actionTimer >= 0 || GameState.pendingAction == 0 && GameState.fadeOut)) cmd = -1;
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
                        GameState.layout.scrollBy(0, -GameState.layout.getItemExtent(GameState.layoutRow) * scrollSteps);
                    } else if (GameState.layoutRow < GameState.entryKinds.length && GameState.layoutRow < GameState.entryKinds.length - 5 && GameState.entryKinds.length > 5) {
                        GameState.layout.scrollBy(0, GameState.layout.getItemExtent(GameState.layoutRow));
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
                            GameState.layout.scrollBy(0, -GameState.layout.getItemExtent(GameState.layoutRow));
                        }
                    } else if (GameState.layoutRow > maxRow) {
                        GameState.layoutRow = 0;
                        int scrollSteps = GameState.entryKinds.length - 5;
                        GameState.layout.scrollBy(0, GameState.layout.getItemExtent(GameState.layoutRow) * scrollSteps);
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
                                fireAction(34, 4);
                                Display2.clearKeys();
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
                                buildOptionsPanel();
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
                                    if (!GameState.dirty2) {
                                        // Animation is stopped, with a 70 ms pause, before the
                                        // flag is switched on. After switching on, a 500 ms pause
                                        // follows.
                                        Animation.stop();
                                        Thread.sleep(70L);
                                    }
                                    GameState.dirty2 = !GameState.dirty2;
                                    if (GameState.dirty2) {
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
                                String state = GameState.dirty2 ? GameState.textFromCode(79) : GameState.textFromCode(80);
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
                        Display2.clearKeys();
                        GameState.applyActive(22, false, false);
                        GameState.applyActive(47, true, false);
                        GameState.applyActive(37, true, false);
                        GameState.applyActive(39, true, false);
                        incrementTimer();
                        GameState.cursorActive = false;
                        Animation.resetMap();
                        Animation.loadMap(GameState.cellBuffer, GameState.dataBuffer1, GameState.dataBuffer3, GameState.sprites[2][0]);
                        Animation.setCamera(GameState.camX, GameState.camY);
                        System.gc();
                    }
                    break;
                case 18:
                    if (!GameState.menuOpen) {
                        fireAction(34, 7);
                        setCellFlag(34, 6, false);
                        Display2.clearKeys();
                    }
                    break;
                case 19:
                    if (GameState.menuState != 0) {
                        fireAction(34, 4);
                        setCellFlag(34, 6, false);
                        Display2.clearKeys();
                    }
                    break;
            }
            // Highlights the current row's even cell only if it is not already visible.
            if (GameState.layoutRow < GameState.entryKinds.length && !isVisible2(35, 0 + (GameState.layoutRow << 1))) {
                setCellFlag(35, 0 + (GameState.layoutRow << 1), true);
            }
            ScrollBar scrollBar = GameState.layout;
            // The event counter restarts whenever the scroll bar reports a scroll change.
            if (ScrollBar.moved) GameState.eventCount = 0;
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
                GameState.drawGroup(35, GameState.layout.getScrollX(), GameState.layout.getScrollY());
                restoreClip();
                if (rows != 0) {
                    ScrollBar scrollBar = GameState.layout;
                    Graphics g = Display2.graphics;
                    // The bar sits on the rectangle's rightmost column and spans its full height.
                    int barX = GameState.layoutRect[0] + GameState.layoutRect[2] - 1;
                    int barY = GameState.layoutRect[1];
                    int barH = GameState.layoutRect[3];
                    scrollBar.drawVerticalBar(g, barX, barY, barH);
                }
            }
            // The frame covers the whole 128x160 area.
            Display2.setClip(Display2.graphics, 0, 0, 128, 160);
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
                GameState.listCount = 0;
                GameState.listScroll = 0;
                GameState.menuMode = 0;
                GameState.setAltFrame(40, 5, false);
                setRowsActive(true);
                GameState.setLabelFromKey(40, 3, 45);
                break;
            case 1: {
                int mapLocKey = -1;
                // Stays 1 when saving is off or there is no caption. This selects the single-page
                // settings below.
                int availFiles = 1;
                if (GameState.canSave) {
                    GameState.menuMode = 1;
                    if (GameState.listEntries != null) {
                        mapLocKey = GameState.listEntries[GameState.listCursor][0];
                    }
                    short[][][] sdata = GameState.layerData;
                    Sprite spr = GameState.sprites[0][0];
                    if (mapLocKey != -1) {
                        String captionText = GameState.textFromCode(mapLocKey);
                        int result = packPageInfo(captionText, GameState.lineY, GameState.lineColor, spr);
                        // The packed result carries the file count in its high 16 bits, so
                        // 0x00030005 gives 3.
                        availFiles = result >> 16 & 0xffff;
                    }
                    GameState.setShortAt(40, 5, 9, 1);
                    GameState.setShortAt(40, 5, 2, GameState.lineX);
                    GameState.setShortAt(40, 5, 5, GameState.lineY);
                }
                // A single page uses field 12 = 2 and field 10 = 1. Otherwise the values are 4 and
                // 0.
                GameState.setShortAt(40, 5, 12, availFiles == 1 ? 2 : 4);
                GameState.setShortAt(40, 5, 10, availFiles == 1 ? 1 : 0);
                GameState.setShortAt(40, 5, 22, 0);
                GameState.setAltFrame(40, 5, true);
                setRowsActive(false);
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
            if (GameState.listScroll == 0) {
                GameState.setEnabled(40, 6, false);
                GameState.setEnabled(40, 7, GameState.listCount != 0);
            } else if (GameState.listScroll == GameState.listCount - 1) {
                GameState.setEnabled(40, 6, true);
                GameState.setEnabled(40, 7, false);
            } else {
                GameState.setEnabled(40, 6, true);
                GameState.setEnabled(40, 7, true);
            }
            GameState.setAltFrame(40, 4, GameState.listCount != 0);
            // Two passes fill the label: '%' gets the 1-based page and '#' gets the page count.
            // Page index 0 of 3 gives "1" and "3".
            String pageTemplate = GameState.textFromCode(39);
            String curPage = new StringBuffer().append("").append(GameState.listScroll + 1).toString();
            GameState.messageArgs[0] = curPage;
            String pageLabel = GameState.fillPlaceholders(pageTemplate, GameState.messageArgs, '%');
            GameState.messageArgs[0] = new StringBuffer().append("").append(GameState.listCount).toString();
            GameState.setEscapedLabel(40, 4, GameState.fillPlaceholders(pageLabel, GameState.messageArgs, '#'));
        }
        // A negative menuMode moves one step toward 0 on each call.
        if (GameState.menuMode < 0) ++GameState.menuMode;
    }


    public static void handleMenuEvent2(int action, int panelId) {
        if (action == 0) {
            // Opening this screen sets up its state, copies the line position and colour from
            // layer 40 cell 5, and highlights the current menu entry.
            setPendingTarget(40);
            modeA = 1;
            taskState[22] = 1;
            currentKey = 40;
            menuIndex = 0;
            menuMode = 0;
            setFlagBit(indexOfSlot(selectedId), true);
            setupScreen(0);
            lineX = layerData[40][5][2];
            lineY = layerData[40][5][5];
            lineColor = layerData[40][5][6];
            setShortAt(40, 18, 7, 22);
            setShortAt(40, 18, 9, 23);
            setShortAt(40, 18, 19, 44);
            incrementTimer();
            setCellFlag(40, menuStateIds[menuIndex], true);
            reloadAllImages();
        }

        if (action == 2) {
            currentKey = 40;
            if ((Display2.isKeyPressed(3)
                    || Display2.isKeyPressed(10))
                    && currentKey == 40) {
                scrollActive = false;
                scrollPending = false;
                if (menuMode == 1) {
                    // In list mode the cursor stays within listFirst .. listFirst+listCount-1. Up
                    // is refused at listFirst and whenever the list is empty.
                    if (listCount > 0 && listCursor > listFirst) {
                        fireAction(40, 6);
                        resetCounters2();
                    }

                    if (listCursor == 2) {
                        setAltFrame(40, 3, true);
                    }
                }

                Display2.clearKeys();
            } else if ((Display2.isKeyPressed(4)
                    || Display2.isKeyPressed(12))
                    && currentKey == 40) {
                scrollActive = false;
                scrollPending = false;
                if (menuMode == 1) {
                    // Down is refused at the last visible entry, listFirst+listCount-1.
                    if (listCursor < listCount + listFirst - 1) {
                        fireAction(40, 7);
                        resetCounters2();
                    }
                }

                Display2.clearKeys();
            } else if ((Display2.isKeyPressed(1)
                    || Display2.isKeyPressed(8))
                    && currentKey == 40
                    && menuMode != 1) {
                if (menuMode == 0) {
                    // The old index is saved so the highlight refresh below can clear it. Moving
                    // left of 0 wraps to the last entry.
                    previousMenuIndex = menuIndex;
                    if (--menuIndex < 0) {
                        menuIndex = menuStateIds.length - 1;
                        selectChannel(35);
                    } else {
                        selectChannel(35);
                    }
                }
            } else if ((Display2.isKeyPressed(2)
                    || Display2.isKeyPressed(14))
                    && currentKey == 40
                    && menuMode != 1) {
                if (menuMode == 0) {
                    previousMenuIndex = menuIndex;
                    // Moving right past the last entry wraps to 0.
                    if (++menuIndex >= menuStateIds.length) {
                        menuIndex = 0;
                        selectChannel(35);
                    } else {
                        selectChannel(35);
                    }
                }
            } else if ((Display2.isKeyPressed(5)
                    || Display2.isKeyPressed(11))
                    && currentKey == 40) {
                if (menuMode == 0) {
                    actionTriggered = true;
                    // Confirm opens the highlighted entry's panel only when canSave is set.
                    // actionTriggered is set either way.
                    if (canSave) {
                        fireAction(40, menuStateIds[menuIndex]);
                    }
                }
            } else if (Display2.isKeyPressed(19) && currentKey == 40) {
                actionTriggered = true;
                listFirst = 0;
                fireAction(40, 18);
                Display2.clearKeys();
                scrollLimit = 0;
                scrollCount = 0;
                scrollActive = false;
            }

            // This runs every frame, even without a key press. Clearing the old highlight before
            // setting the new one keeps the cell lit when both indices are equal.
            // previousMenuIndex must therefore always be a valid index into menuStateIds.
            if (menuMode == 0) {
                setCellFlag(40, menuStateIds[previousMenuIndex], false);
                setCellFlag(40, menuStateIds[menuIndex], true);
            }

            boolean redraw = needsRedraw;
            setEnabled(40, 8, false);
        }

        if (action == 1) {
            modeA = 0;
            taskState[22] = 0;
            // On close any pending target is dropped. A new one (34) is only queued from the top
            // level.
            clearPendingTarget();
            if (menuMode == 0) {
                setPendingTarget(34);
            }

            decrementTimer();
            Display2.resetKey(9);
            if (canSave) {
                rebuildLayout();
            }

        }

        if (action == 5) {
            switch (panelId) {
                case 6:
                    resetCounters2();
                    selectChannel(35);
                    listCursor--;
                    listScroll--;
                    setupScreen(1);
                    break;
                case 7:
                    resetCounters2();
                    selectChannel(35);
                    listCursor++;
                    listScroll++;
                    setupScreen(1);
                    break;
                case 8:
                    selectChannel(35);
                    applyActive(20, false, false);
                    break;
                // Each category selects a window of listEntries. 13 covers rows 0-2, 14 covers
                // 3-4, 15 covers 5-10, 16 covers 11-14 and 17 covers 21-26. The cursor starts on
                // the window's first row.
                case 13:
                    scrollLimit = 0;
                    scrollCount = 0;
                    selectChannel(35);
                    listCursor = 0;
                    listCount = 3;
                    listFirst = 0;
                    break;
                case 14:
                    scrollLimit = 0;
                    scrollCount = 0;
                    selectChannel(35);
                    listCursor = 3;
                    listCount = 2;
                    listFirst = 3;
                    break;
                case 15:
                    scrollLimit = 0;
                    scrollCount = 0;
                    selectChannel(35);
                    listCursor = 5;
                    listCount = 6;
                    listFirst = 5;
                    break;
                case 16:
                    scrollLimit = 0;
                    scrollCount = 0;
                    selectChannel(35);
                    listCursor = 11;
                    listCount = 4;
                    listFirst = 11;
                    break;
                case 17:
                    scrollLimit = 0;
                    scrollCount = 0;
                    listCursor = 21;
                    listCount = 6;
                    listFirst = 21;
                    break;
                // Back: it closes panel 20 from the top level, or otherwise drops one menuMode
                // level and rebuilds that screen. When saving is not allowed, panels 19 and 20 are
                // both closed at once.
                case 18:
                    if (!canSave) {
                        applyActive(20, false, false);
                        applyActive(19, false, false);
                    } else {
                        if (isActive(19)) {
                            applyActive(19, false, false);
                        }

                        selectChannel(28);
                        resetCounters2();
                        if (menuMode == 0) {
                            applyActive(20, false, false);
                        } else {
                            setupScreen(--menuMode);
                        }
                    }
            }

            if (panelId >= 13 && 17 >= panelId) {
                selectChannel(35);
                // The entry table is built only once, on first use, and keeps its state across
                // later visits. Rows 0-26 get an id in column 0, while row 27 keeps only the
                // defaults.
                if (listEntries == null) {
                    listEntries = new int[28][6];

                    for (int i = 0; i < 28; i++) {
                        listEntries[i] = new int[6];
                        listEntries[i][3] = -1;
                        listEntries[i][2] = -1;
                        listEntries[i][2] = -1;
                        listEntries[i][1] = 1;
                    }

                    listEntries[0][0] = 9311;
                    listEntries[1][0] = 9312;
                    listEntries[2][0] = 9314;
                    listEntries[3][0] = 9315;
                    listEntries[4][0] = 9316;
                    listEntries[5][0] = 9318;
                    listEntries[6][0] = 9319;
                    listEntries[7][0] = 9321;
                    listEntries[8][0] = 9322;
                    listEntries[9][0] = 9323;
                    listEntries[10][0] = 9324;
                    listEntries[11][0] = 9325;
                    listEntries[12][0] = 9326;
                    listEntries[13][0] = 9327;
                    listEntries[14][0] = 9328;
                    listEntries[15][0] = 9329;
                    listEntries[16][0] = 9330;
                    listEntries[17][0] = 9331;
                    listEntries[18][0] = 9332;
                    listEntries[19][0] = 9333;
                    listEntries[20][0] = 9334;
                    listEntries[21][0] = 9329;
                    listEntries[22][0] = 9330;
                    listEntries[23][0] = 9331;
                    listEntries[24][0] = 9332;
                    listEntries[25][0] = 9333;
                    listEntries[26][0] = 9334;
                }

                // Steps menuMode back by one when it is at or past dotX0.
                if (menuMode > dotX0 - 1) {
                    --menuMode;
                }

                setupScreen(1);
            }
        }

        if (action == 3) {
            updateAnimations(selectedId);
        }

    }

    public static void handleStatsEvent(int action, int panelId) {
        int i;
        if (action == 0) {
            for (i = 2; i < Unit.effectBodies.length; ++i) {
                if (Unit.effectBodies[1] != null) {
                    Unit.effectState[i] = 4;
                }
            }

            setAltFrame(38, 2, true);
            setAltFrame(38, 4, true);
            // The level label frame follows focusGroup, starting at 16.
            setShortAt(38, 8, 6, 16 + Entity.focus.level3);
            int[] arrayE = new int[]{16, 22, 26};
            int[] arrayF = new int[]{17, 21, 25};
            int[] arrayG = new int[]{18, 20, 24};
            setVisible(38, 12, Entity.focus.level3 < 2);
            setVisible(38, 14, Entity.focus.level3 != 3);
            // At or past the maxLevel the requirement column steps back one, so the lookup
            // reuses the current level's column instead of reading past it.
            int u = Entity.focus.level3 >= Entity.focus.maxLevel ? Entity.focus.level3 - 1 : (int) Entity.focus.level3;
            int v = 0;
            // v adds a flat 10% to statistic A when rank is at least maxRank.
            if (Unit.rank >= Unit.maxRank) {
                ++v;
            }

            int x = getTable(20)[difficulty][7];
            int y = getTable(20)[difficulty][8];
            int z = 0;
            int w = 0;
            int prevB = 0;
            int prevA = 0;
            int prevC = 0;
            if (Entity.focus.type == 2) {
                upgradeRequirement = getTable(2)[Entity.focus.colorIndex][u + 53 - 1];
                unitTextId = getTable(2)[Entity.focus.colorIndex][44];
                setEscapedLabel(38, 9, "" + lookupText(unitTextId, 1) + " " + lookupText(35, 0) + Entity.focus.level3);
                selectedTextId = unitTextId;

                // Tier 0 always shows its full value. A later tier i shows only its gain over tier
                // i-1 (with a "+") when focusGroup is at most i; otherwise it shows its full
                // value. With baseA=100, x=20, v=1 the full value is 100+10+20=130. If tier 1's
                // full value is 160, the label shows "+30" and prevA becomes 160 again. So prev*
                // always holds the previous tier's full value.
                for (i = 0; i < 3; ++i) {
                    int absolute = Entity.focus.level3 < i + 1 && i != 0 ? 0 : 1;
                    int baseA = getTable(2)[Entity.focus.colorIndex][i + 40];
                    int baseB = getTable(2)[Entity.focus.colorIndex][i + 28];
                    int statC = getTable(2)[Entity.focus.colorIndex][i + 16];
                    // Integer division truncates the percentage bonus, for example 55*15/100 = 8.
                    int bonusA = baseA * x / 100;
                    int bonusB = baseB * y / 100;
                    int valueA = baseA + baseA * (v * 10) / 100 + bonusA;
                    int valueB = baseB + bonusB;
                    if (absolute == 0) {
                        valueA -= prevA;
                        valueB -= prevB;
                        statC -= prevC;
                        prevB += valueB;
                        prevA += valueA;
                        prevC += statC;
                    } else {
                        prevB = valueB;
                        prevA = valueA;
                        prevC = statC;
                    }

                    setEscapedLabel(38, arrayE[i], "" + (absolute == 0 ? "+" : "") + valueB);
                    setEscapedLabel(38, arrayF[i], "" + (absolute == 0 ? "+" : "") + valueA);
                    setEscapedLabel(38, arrayG[i], "" + (absolute == 0 ? "+" : "") + statC);
                }

                // upgradePrice is only refreshed below level 3, so at level 3 it keeps the value
                // from the previous refresh.
                if (Entity.focus.level3 < 3) {
                    upgradePrice = getTable(2)[Entity.focus.colorIndex][51 + Entity.focus.level3 - 1];
                    setEscapedLabel(38, 28, "" + upgradePrice);
                }
            } else if (Entity.focus.type == 1) {
                upgradeRequirement = getTable(3)[Entity.focus.colorIndex][u + 42 - 1];
                unitTextId = getTable(3)[Entity.focus.colorIndex][25];
                setEscapedLabel(38, 9, "" + lookupText(unitTextId, 1) + " " + lookupText(35, 0) + Entity.focus.level3);
                selectedTextId = unitTextId;

                for (i = 0; i < 3; ++i) {
                    int absolute = Entity.focus.level3 < i + 1 && i != 0 ? 0 : 1;
                    int baseA = getTable(3)[Entity.focus.colorIndex][i + 27];
                    int baseB = getTable(3)[Entity.focus.colorIndex][i + 30];
                    int statC = getTable(3)[Entity.focus.colorIndex][i + 7];
                    int bonusA = baseA * x / 100;
                    int bonusB = baseB * y / 100;
                    int valueA = baseA + baseA * (v * 10) / 100 + bonusA;
                    int valueB = baseB + bonusB;
                    if (absolute == 0) {
                        valueA -= prevA;
                        valueB -= prevB;
                        statC -= prevC;
                        prevB += valueB;
                        prevA += valueA;
                        prevC += statC;
                    } else {
                        prevB = valueB;
                        prevA = valueA;
                        prevC = statC;
                    }

                    setEscapedLabel(38, arrayE[i], "" + (absolute == 0 ? "+" : "") + valueB);
                    setEscapedLabel(38, arrayF[i], "" + (absolute == 0 ? "+" : "") + valueA);
                    setEscapedLabel(38, arrayG[i], "" + (absolute == 0 ? "+" : "") + statC);
                }

                if (Entity.focus.level3 < 3) {
                    upgradePrice = getTable(3)[Entity.focus.colorIndex][36 + Entity.focus.level3 - 1];
                    setEscapedLabel(38, 28, "" + upgradePrice);
                }
            }

            // The upgrade button is live only when the balance covers the requirement and the unit
            // is below its maxLevel. In every other case the requirement text in cell 30 is
            // shown instead.
            boolean affordable = playerState.values[7] >= upgradeRequirement;
            int atMax = Entity.focus.level3 >= Entity.focus.maxLevel ? 1 : 0;
            setAltFrame(38, 30, !affordable && atMax == 0);
            setAltFrame(38, 28, affordable && atMax == 0);
            setVisible(38, 29, affordable && atMax == 0);
            setEnabled(38, 27, affordable && atMax == 0);
            setEscapedLabel(38, 30, replaceAllOccurrences(textFromCode(100), "#", "" + upgradeRequirement));
            saveStructureTree();
            setFlagBit(indexOfSlot(selectedId), true);
            incrementTimer();
            cursorActive = false;
            currentKey = 38;
            if (isVisible(38, 27)) {
                setCellFlag(38, 27, true);
            }

            // panelReopened is set by button 1 (case 1 below), so returning to this panel picks
            // channel 35 instead of 32.
            if (panelReopened) {
                selectChannel(35);
                panelReopened = false;
            } else {
                selectChannel(32);
            }
        }

        int value;
        if (action == 3) {
            drawBackground();
        }

        if (action == 2) {
            currentKey = 38;
            value = Display2.getPressedKey();
            // Maps a key to a button: 3/10 goes to 1, 5/11 goes to 27 (only while it is
            // reachable), 19 goes to 7. -1 means no button.
            i = -1;
            if (value == 3
                    || value == 10) {
                i = 1;
            } else if (value == 5
                    || value == 11) {
                if (isVisible2(38, 27)) {
                    i = 27;
                }
            } else if (value == 19) {
                i = 7;
            }

            if (i != -1) {
                fireAction(38, i);
            }

            // Keeps the focus flag on the upgrade button while it is visible.
            if (isVisible(38, 27)
                    && !isVisible2(38, 27)) {
                setCellFlag(38, 27, true);
            }
        }

        if (action == 5) {
            switch (panelId) {
                // Button 1 marks the panel for reopening and hands over to panel 17.
                case 1:
                    panelReopened = true;
                    removeEntry();
                    setActiveSimple(17, true);
                    setActiveSimple(0, false);
                    break;
                case 7:
                    Display2.clearKeys();
                    selectChannel(35);
                    panelReopened = false;
                    removeEntry();
                    setActiveSimple(17, false);
                    // The selection is cleared unless the selected entity has a column offset
                    // other than -1.
                    if (selectedEntity == null
                            || selectedEntity.command == -1) {
                        Entity.clearSelection();
                    }

                    decrementTimer();
                    break;
                case 27:
                    Display2.clearKeys();
                    // Joins values[1] (high 16 bits) and values[2] (low 16 bits) into one int
                    // balance, then writes both halves back as shorts.
                    value = playerState.values[1] << 16 | 65535 & playerState.values[2];
                    playerState.values[1] = (short) (value >> 16);
                    playerState.values[2] = (short) value;
                    triggerEvents(17, 0, -1, -1);
                    incrementHits();
                    // A balance below the price abandons the purchase. focusGroup and the stored
                    // level are left untouched.
                    if (value - upgradePrice < 0) {
                        removeEntry();
                        purchaseState = 0;
                        Entity.clearSelection();
                        checkFunds(true, upgradePrice);
                    } else {
                        decrementTimer();
                        scrollVertical(upgradePrice);
                        ++Entity.focus.level3;
                        upgradedLevel = Entity.focus.level3;
                        addBalance(Entity.focus.getIconId());
                        triggerEvents(34, Entity.focus.type, Entity.focus.level3, Entity.focus.colorIndex);
                        // The new level is stored in slot 10 of saveSlots for an owned piece, and under
                        // the unit's facing index otherwise.
                        if (Entity.focus.isOwnedPiece()) {
                            Unit.saveSlots[10] = Entity.focus.level3;
                        } else {
                            Unit.saveSlots[Entity.focus.colorIndex] = Entity.focus.level3;
                        }

                        setFlag(1);
                        Display2.clearKeys();
                        selectChannel(10);
                        removeEntry();
                        setActiveSimple(17, false);
                        if (selectedEntity == null
                                || selectedEntity.command == -1) {
                            Entity.clearSelection();
                        }

                        showMessage(3, "");
                        messagePending = false;
                    }
            }
        }

        if (action == 1) {
            if (!isActive(1)) {
                decrementTimer();
            }

            if (selectedEntity != null) {
                // Positions already on the 14-by-7 grid are kept. Otherwise both pixel values are
                // computed from the old coordinates before either field is overwritten, so posY's
                // conversion still sees the original posX.
                boolean aligned = selectedEntity.posX % 14 == 0 && selectedEntity.posY % 7 == 0;
                int offsetX = 0;
                int offsetY = 0;
                if (!aligned) {
                    int pixelX = Entity.snapToTileX(selectedEntity.posX, selectedEntity.posY);
                    int pixelY = Entity.snapToTileY(selectedEntity.posX, selectedEntity.posY);
                    selectedEntity.posX = pixelX;
                    selectedEntity.posY = pixelY;
                }

                selectedEntity = null;
            }

            readyFlag = true;
            showTarget2 = 38;
            if (!isActive(15) && !isActive(1)) {
                restoreView();
            }

            unloadBlock(6);
            runPhase(53);
            runPhase(42);
        }

    }

    /**
     * Returns the given column of the last row whose first element is 10, widened from short. It
     * returns 0 when the table slot is null or no row matches. The column must lie inside every
     * matching row.
     */
    private static int getTableValue(int tableIndex, int column) {
        if (scriptTable[tableIndex] == null) {
            return 0;
        } else {
            short result = 0;
            for (int row = 0; row < scriptTable[tableIndex].length; ++row) {
                short[] entry;
                switch ((entry = scriptTable[tableIndex][row])[0]) {
                    case 10:
                        result = entry[column];
                    default:
                        break;
                }
            }

            return result;
        }
    }


    // Runs one op of a cell's script; false means the script has to wait at this op.
    private static boolean executeOp(final int element, final int cellIndex, final int opIndex, final int valueSlot, final boolean skip) {
        // Only wait ops return false. Action and control ops always return true.
        boolean result = true;
        switch (GameState.cellRects[element][cellIndex][opIndex][1]) {
            case 1: {
                // When skip is set, no action runs, but the counter below still advances.
                if (!skip) {
                    final short[] array = GameState.cellRects[element][cellIndex][opIndex];
                    // Every action op except 22 clears pendingEntry. Op 22 sets it back to 0 only
                    // when it was -1, so an entry already under way survives.
                    if (array[0] != 22) {
                        GameState.pendingEntry = -1;
                    }
                    switch (array[0]) {
                        case 55: {
                            Unit.setText(GameState.pendingMessage, 6, array[2]);
                            // resultCode keeps only the low 8 bits of array[2].
                            GameState.resultCode = (byte) array[2];
                            GameState.applyActive(8, false, false);
                            GameState.pendingMessage = null;
                            GameState.selectChannel(24);
                            break;
                        }
                        case 45: {
                            final Unit lr = (Unit) Entity.grid[0][1][array[2]];
                            Entity.unregisterEntity(lr);
                            if (array[3] == 1) {
                                // The cursor is placed half the unit's size times 28 to the right
                                // and 10 above. Size 3 gives posX + 28, and size 4 gives posX +
                                // 56.
                                Unit.setCursor(lr.posX + (lr.radius >> 1) * 28, lr.posY - 10, array[4], true);
                                break;
                            }
                            break;
                        }
                        case 37: {
                            Entity.unregisterEntity(Entity.focused);
                            break;
                        }
                        case 41: {
                            Entity.unregisterEntity(Entity.findByType(array[2]));
                            if (array[2] == 2) {
                                Entity.deselect();
                                break;
                            }
                            break;
                        }
                        case 20: {
                            if (!skip) {
                                GameState.cellValues[valueSlot] = array[2];
                                if (GameState.screenId == 61) {
                                    GameState.applyActive(19, true, false);
                                    break;
                                }
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        case 21: {
                            if (!skip) {
                                if (array[4] != -1) {
                                    GameState.addMenuItemEx(array[2], GameState.textFromCode(array[3]), -1, -1, GameState.textFromCode(array[4]));
                                    break;
                                }
                                GameState.showMessage(array[2], GameState.textFromCode(array[3]));
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        case 23: {
                            beginNewGame();
                            GameState.resetIndex = -1;
                            break;
                        }
                        case 22: {
                            if (GameState.screenId == 59) {
                                GameState.setVisible(3, 22, true);
                                GameState.setVisible(3, 24, true);
                                GameState.setAltFrame(3, 23, true);
                            }
                            if (GameState.pendingEntry == -1) {
                                GameState.pendingEntry = 0;
                            }
                            if (!skip) {
                                if (array[4] > 0) {
                                    GameState.applyActive(8, false, false);
                                    break;
                                }
                                GameState.applyActive(8, true, false);
                                GameState.setShortAt(8, 0, 7, -1);
                                short tileIndex;
                                // Slot 5 names a character row of table 1 (classStats) for the portrait's sheet
                                // and frame. Both -1 and 255 mean no row and fall back to 16, 33.
                                if ((tileIndex = array[5]) != -1 && tileIndex != 255) {
                                    final int labelX = GameState.classStats[tileIndex][3];
                                    final int labelY = GameState.classStats[tileIndex][4];
                                    GameState.setShortAt(8, 0, 5, labelX);
                                    GameState.setShortAt(8, 0, 6, labelY);
                                }
                                else {
                                    GameState.setShortAt(8, 0, 5, 16);
                                    GameState.setShortAt(8, 0, 6, 33);
                                }
                                GameState.setEscapedLabel(8, 2, GameState.textFromCode(array[2]));
                                GameState.setEnabled(8, 3, array[3] > 0);
                                GameState.textVisible = false;
                                break;
                            }
                            break;
                        }
                        case 49: {
                            GameState.targetIndex = element;
                            if (GameState.isActive(40)) {
                                GameState.setActive(40, false);
                                break;
                            }
                            break;
                        }
                        case 50: {
                            Entity.deselect();
                            break;
                        }
                        case 47: {
                            GameState.currentItem = (byte) array[2];
                            int i = 0;
                            // Only the first itemData entry equal to currentItem spawns an effect;
                            // this break leaves the loop, not the switch. With no match, the item
                            // is still recorded but nothing is shown.
                            while (i < GameState.itemData.length) {
                                if (GameState.itemData[i] == GameState.currentItem) {
                                    // The row-column index is moved back by twice gridHeight and
                                    // forward by 4. With gridHeight 10, the effect lands 20 - 4 =
                                    // 16 positions before the item's own index.
                                    final int tile = Entity.cellAt(Entity.cellX(GameState.cachedPalette[i]), Entity.cellY(GameState.cachedPalette[i])) - (GameState.gridHeight << 1) + 4;
                                    final int x = Entity.cellX(tile);
                                    final int y = Entity.cellY(tile);
                                    Unit.setCursor(x, y, 0, true);
                                    Entity.panToPoint(x, y, 0);
                                    break;
                                }
                                ++i;
                            }
                            break;
                        }
                        case 26: {
                            Entity pendingTarget = null;
                            // Offline, screens 24 and 36 only update the run state and leave the
                            // cursor target unchanged.
                            if (!GameState.isConnected()) {
                                if (GameState.screenId == 24) {
                                    Entity.togglePause();
                                    break;
                                }
                                if (GameState.screenId == 36) {
                                    final Entity player = Entity.getUnit(1);
                                    // The cursor is kept in view coordinates: the player's world
                                    // position minus the camera.
                                    GameState.cursorX = player.posX - GameState.camX;
                                    GameState.cursorY = player.posY - GameState.camY;
                                    GameState.showCursor();
                                    Entity.togglePause();
                                    break;
                                }
                                if (GameState.screenId == 56) {
                                    pendingTarget = Entity.grid[0][5][0];
                                    pendingTarget.anim.setAnimation(4, -1);
                                    pendingTarget.moving = true;
                                    Entity.panToPlayer(pendingTarget);
                                }
                                if (GameState.screenId == 65) {
                                    pendingTarget = Entity.grid[0][5][0];
                                    pendingTarget.anim.setAnimation(4, -1);
                                    pendingTarget.moving = true;
                                    Entity.panToPlayer(pendingTarget);
                                }
                            }
                            // Status 137 overrides any target chosen above and restarts the
                            // cutscene timer.
                            if (GameState.statusOf(137) == 1) {
                                pendingTarget = Entity.grid[0][1][0];
                                GameState.cutsceneTimer = 0L;
                            }
                            // Without a forced target, a non-negative array[2] picks the first
                            // unit of that kind and a negative one picks the hovered piece. If
                            // neither exists, nothing below runs and the cursor stays as it was.
                            if (pendingTarget == null) {
                                if (array[2] >= 0) {
                                    pendingTarget = Entity.findByType(array[2]);
                                }
                                else {
                                    pendingTarget = Entity.focused;
                                }
                            }
                            if (pendingTarget != null) {
                                MenuScreen.resetState(true);
                                short frame = array[3];
                                // targetSide keeps the raw side; only the cursor frame is
                                // remapped. A side outside 0..3 is used as the frame unchanged.
                                GameState.targetSide = frame;
                                // side index to cursor frame
                                switch (frame) {
                                    case 0: {
                                        frame = 0;
                                        break;
                                    }
                                    case 1: {
                                        frame = 4;
                                        break;
                                    }
                                    case 2: {
                                        frame = 7;
                                        break;
                                    }
                                    case 3: {
                                        frame = 4;
                                        // Only side 3 changes the variant, and op 28 puts it back
                                        // to 0.
                                        GameState.cursorSprite.setVariant(2);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                GameState.targetEntity = pendingTarget;
                                GameState.cursorSprite.setAnimation(frame, -1);
                            }
                            break;
                        }
                        case 28: {
                            GameState.cursorSprite.setVariant(0);
                            MenuScreen.resetState(false);
                            GameState.focusX = -1;
                            GameState.focusY = -1;
                            break;
                        }
                        case 56: {
                            final short targetMenu = array[2];
                            final short targetItem = array[3];
                            // A nonzero array[4] resets state and switches the menu state from
                            // array[5]. Unlike op 34, this op leaves the cursor and focus alone.
                            if (array[4] != 0) {
                                MenuScreen.resetState(true);
                                MenuScreen.setMenuState(array[5], targetMenu, targetItem);
                                MenuScreen.setTableFlag(-1, false);
                            }
                            // Screen 59, or -1 in either index, suppresses the visibility change.
                            if (GameState.screenId != 59 && targetMenu != -1 && targetItem != -1) {
                                GameState.setVisible(targetMenu, targetItem, true);
                                break;
                            }
                            break;
                        }
                        case 29: {
                            GameState.setVisible(13, 7, array[2] > 0);
                            GameState.panelWidget.setLockY(!(array[2] > 0));
                            break;
                        }
                        case 31: {
                            final boolean flag = array[2] > 0;
                            // The table flag changes only when array[4] is 255. An array[3] of 255
                            // applies the flag to every entry through -1.
                            if (array[4] == 255) {
                                if (array[3] != 255) {
                                    MenuScreen.setTableFlag(array[3], flag);
                                    break;
                                }
                                MenuScreen.setTableFlag(-1, flag);
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        case 33: {
                            if (array[2] != 255) {
                                // A value of 255 in the script becomes displayMode -1.
                                Display2.displayMode = array[2];
                                break;
                            }
                            Display2.displayMode = -1;
                            break;
                        }
                        case 40: {
                            // A positive argument turns wantsRefresh off; zero or less turns it
                            // on.
                            if (array[2] > 0) {
                                GameState.wantsRefresh = false;
                                break;
                            }
                            GameState.wantsRefresh = true;
                            break;
                        }
                        case 34: {
                            if (!GameState.isConnected() && GameState.isActive(8)) {
                                GameState.setVisible(8, 4, false);
                            }
                            final short targetMenu = array[2];
                            final short targetItem = array[3];
                            if (targetMenu == 39 && GameState.statusOf(136) == 1 && GameState.isConnected()) {
                                Unit.moveCursor(targetMenu, targetItem, true, 0);
                            }
                            if (array[4] != 0) {
                                MenuScreen.resetState(true);
                                // The cursor is switched off for item 3 of menu 6, and for menu 32
                                // when offline.
                                if (targetMenu == 6 && targetItem == 3 || targetMenu == 32 && !GameState.isConnected()) {
                                    GameState.cursorActive = false;
                                }
                                MenuScreen.setMenuState(array[5], targetMenu, targetItem);
                                GameState.focusX = targetMenu;
                                GameState.focusY = targetItem;
                                MenuScreen.setTableFlag(-1, false);
                            }
                            // setCursor runs whether or not array[4] asked for a menu change.
                            MenuScreen.setFocus(targetMenu, targetItem);
                            break;
                        }
                        case 27: {
                            // Connected status 136 takes precedence over 138. Only when neither
                            // applies does the op reset state and move the camera, and
                            // configureCamera takes the effect id first and the position after.
                            if (GameState.statusOf(136) == 1 && GameState.isConnected()) {
                                Entity.panToPoint(array[2], array[3], 1);
                                Unit.setCursor(array[2], array[3], array[4], true);
                                break;
                            }
                            if (GameState.statusOf(138) == 1 && GameState.isConnected()) {
                                if (array[5] == 1) {
                                    // With array[5] == 1, the position comes from layerData row
                                    // array[6], entry array[7], shifted from view to world by
                                    // adding the camera.
                                    Unit.setCursor(GameState.layerData[array[6]][array[7]][2] + GameState.camX, GameState.layerData[array[6]][array[7]][3] + GameState.camY, array[4], true);
                                    break;
                                }
                                Unit.setCursor(array[2], array[3], array[4], true);
                                break;
                            }
                            else {
                                MenuScreen.resetState(true);
                                MenuScreen.configureCamera(array[4], array[2], array[3]);
                                break;
                            }
                        }
                        case 32: {
                            if (array[2] > 0) {
                                GameState.incrementCounter();
                                break;
                            }
                            MenuScreen.releaseHold();
                            break;
                        }
                        case 38: {
                            if (array[2] > 0) {
                                MenuScreen.incrementBusyCount();
                                break;
                            }
                            MenuScreen.decrementBusyCount();
                            break;
                        }
                        case 39: {
                            GameState.resetIndex = array[2];
                            break;
                        }
                        case 36: {
                            // The entry is enabled when array[2] is 0.
                            GameState.setEnabled(array[3], array[4], array[2] == 0);
                            break;
                        }
                        case 51: {
                            if (!skip) {
                                if (array[4] > 0) {
                                    GameState.selectChannel(32);
                                    GameState.applyActive(9, false, false);
                                    break;
                                }
                                // The layer fields are set only when layer 9 is first opened.
                                // Later ops change only the label and the button.
                                if (!GameState.isActive(9)) {
                                    GameState.applyActive(9, true, false);
                                    int index = 0;
                                    if (array[5] == 0) {
                                        GameState.setShortAt(8, 0, 6, 0);
                                        index = 512;
                                    }
                                    else {
                                        GameState.setShortAt(52, 0, 6, 2);
                                        index = 514;
                                    }
                                    GameState.setShortAt(52, 0, 7, index);
                                }
                                GameState.setEscapedLabel(52, 2, GameState.textFromCode(array[2]));
                                GameState.setEnabled(52, 3, array[3] > 0);
                                GameState.setVisible(52, 4, array[3] > 0);
                                GameState.textVisible = false;
                                break;
                            }
                            break;
                        }
                    }
                }
                // the op counter is kept as two bytes at slots 2 and 3
                final int counter = GameState.toShort(GameState.cellFlags[element][cellIndex][2], GameState.cellFlags[element][cellIndex][3]);
                // Every action op moves the counter on by one, even when skip is set. A skipped op
                // is therefore passed over, not retried. Only the low 16 bits are kept: a counter
                // of 255 becomes 256, stored as slot 2 = 0 and slot 3 = 1.
                GameState.cellFlags[element][cellIndex][2] = (byte)(counter + 1);
                GameState.cellFlags[element][cellIndex][3] = (byte)(counter + 1 >>> 8);
                break;
            }
            case 0: {
                // A skipped wait op only advances the counter and reports success, so skipping
                // never stops at a prompt.
                if (skip) {
                    final int counter = GameState.toShort(GameState.cellFlags[element][cellIndex][2], GameState.cellFlags[element][cellIndex][3]);
                    GameState.cellFlags[element][cellIndex][2] = (byte)(counter + 1);
                    GameState.cellFlags[element][cellIndex][3] = (byte)(counter + 1 >>> 8);
                    break;
                }
                // A prompt opens only for op code -4 and only while noInput is clear. Setting
                // noInput below keeps later calls from rebuilding the same prompt while it is
                // shown.
                if (GameState.cellRects[element][cellIndex][opIndex][0] == -4 && !GameState.noInput) {
                    final int lastCell = GameState.cellFlags[element].length - 1;
                    // The last cell waits without a prompt unless startScript has set
                    // forceRefresh. A prompt opened from cell 0 clears that flag again.
                    if (!GameState.forceRefresh && cellIndex == lastCell) {
                        result = false;
                        break;
                    }
                    // While Unit.phase is 1, the op waits and opens nothing. It leaves
                    // pendingEntry, targetIndex and the flags untouched.
                    if (Entity.cycle == 1) {
                        result = false;
                        break;
                    }
                    if (GameState.pendingEntry == -1) {
                        GameState.pendingEntry = 0;
                    }
                    GameState.targetIndex = element;
                    GameState.cellSlot = (byte)cellIndex;
                    GameState.noInput = true;
                    if (cellIndex == 0) {
                        GameState.forceRefresh = false;
                    }
                    int labelX;
                    int labelY;
                    short tileIndex;
                    // Slot 3 names a character row of table 1 (classStats) for the portrait's sheet and
                    // frame. Both -1 and 255 mean no row and fall back to 16, 33.
                    if ((tileIndex = GameState.cellRects[element][cellIndex][opIndex][3]) != -1 && tileIndex != 255) {
                        labelX = GameState.classStats[tileIndex][3];
                        labelY = GameState.classStats[tileIndex][4];
                    }
                    else {
                        labelX = 16;
                        labelY = 33;
                    }
                    final short textCode = GameState.cellRects[element][cellIndex][opIndex][4];
                    GameState.resetLayer(8);
                    GameState.textVisible = false;
                    GameState.addMenuEntry(1, "", 51, -1, null, labelX, labelY, "");
                    GameState.setEscapedLabel(8, 2, GameState.textFromCode(textCode));
                }
                // A wait op never reports done and never moves the counter itself, whether or not
                // it opened a prompt.
                result = false;
                break;
            }
            case 2: {
                final short[] array2 = GameState.cellRects[element][cellIndex][opIndex];
                switch (array2[0]) {
                    case -2: {
                        // jump: move the op counter by the given offset
                        final int target = GameState.toShort(GameState.cellFlags[element][cellIndex][2], GameState.cellFlags[element][cellIndex][3]) + array2[2];
                        // No extra step is added here. With the counter at 10 and an offset of -4,
                        // the counter becomes 6. Clearing jumpPending and jumpTarget ends any
                        // branch that a -1 op set up.
                        GameState.cellFlags[element][cellIndex][2] = (byte) target;
                        GameState.cellFlags[element][cellIndex][3] = (byte) (target >>> 8);
                        GameState.jumpPending = false;
                        GameState.jumpTarget = -1;
                        return result;
                    }
                    case -1: {
                        GameState.jumpPending = true;
                        // A -1 op reads its target from slot 0 of the op after it, so that
                        // following op has to exist in the cell.
                        GameState.jumpTarget = GameState.cellRects[element][cellIndex][opIndex + 1][0];
                        final int counter = GameState.toShort(GameState.cellFlags[element][cellIndex][2], GameState.cellFlags[element][cellIndex][3]);
                        GameState.cellFlags[element][cellIndex][2] = (byte)(counter + 1);
                        GameState.cellFlags[element][cellIndex][3] = (byte)(counter + 1 >>> 8);
                        return result;
                    }
                    default: {
                        // Any other control op returns true and leaves the counter where it is.
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts the script of one cell, chosen by the type byte in cellFlags slot 18. Setting
     * forceRefresh lets a wait op on the last cell open its prompt.
     */
    private static void startScript(final int element, final int cellIndex) {
        GameState.cellSlot = (byte)cellIndex;
        GameState.forceRefresh = true;
        GameState.clearPendingTarget();
        switch (GameState.cellFlags[element][cellIndex][18]) {
            case 6: {
                final short stateIndex = GameState.cellRects[element][cellIndex][0][5];
                final Unit lr = Entity.findByTypeAndState(1, GameState.stateTable[stateIndex][1]);
                byte defaultState = -1;
                // Only state index 0 reads Unit.defaultState; any other index leaves it at
                // -1. So Entity.layer 6 needs index 0, a kind-2 unit and a default state of 2.
                switch (stateIndex) {
                    case 0: {
                        defaultState = Unit.defaultState;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (lr != null && lr.kind == 2 && defaultState == 2) {
                    Entity.layer = 6;
                }
                if (lr != null) {
                    Entity.unregisterEntity(lr);
                    GameState.applyActive(33, false, true);
                    GameState.applyActive(42, false, true);
                    break;
                }
                break;
            }
            case 11: {
                final short opCode = GameState.cellRects[element][cellIndex][0][0];
                if (opCode == -6) {
                    openScreen(true);
                    final short unitIndex = GameState.cellRects[element][cellIndex][0][3];
                    if ((GameState.selectedEntity = Entity.grid[0][0][unitIndex]).command == 102) {
                        if (GameState.selectedEntity.targetUnit.anim != null) {
                            Entity.layer = 4;
                            final Animation animation = GameState.selectedEntity.targetUnit.anim;
                            // With an animation present, Entity.layer stays 4 only for types 13 and
                            // 14, which finish their action first. Any other type resets it to -1.
                            if (animation.animType != 13 && GameState.selectedEntity.targetUnit.anim.animType != 14) {
                                Entity.layer = -1;
                            }
                            else {
                                GameState.selectedEntity.targetUnit.finishTurn();
                            }
                        }
                        else {
                            Entity.layer = 4;
                        }
                        Entity.unregisterEntity(GameState.selectedEntity.targetUnit);
                    }
                    else {
                        GameState.selectedSlot = (byte)unitIndex;
                        GameState.slotFlags = null;
                        // slotFlags is always a new three-byte array, so no values carry over from
                        // the previous unit.
                        GameState.slotFlags = new byte[3];
                        final Entity unit;
                        if ((unit = Entity.grid[0][0][GameState.selectedSlot]) == null) {
                            GameState.tier = 0;
                            for (int i = 0; i < GameState.slotFlags.length; ++i) {
                                // Without a unit, the three flags are table 7 columns 6, 7 and 8
                                // of the row.
                                GameState.slotFlags[i] = (byte)GameState.getTable(7)[GameState.selectedSlot][i + 6];
                            }
                        }
                        else {
                            int base;
                            // With a unit, direction picks the start column: 11 when it is 1 and 18
                            // otherwise. Every second column is read from there, so 18, 20 and 22.
                            if ((GameState.tier = (byte)unit.direction) == 1) {
                                base = 11;
                            }
                            else {
                                base = 18;
                            }
                            for (int j = 0; j < GameState.slotFlags.length; ++j) {
                                GameState.slotFlags[j] = (byte)GameState.getTable(7)[GameState.selectedSlot][base + (j << 1)];
                            }
                        }
                        GameState.applyActive(38, true, false);
                    }
                }
                else {
                    final short typeRow = GameState.cellRects[element][cellIndex][0][3];
                    final Entity found;
                    if ((found = Entity.getUnit(GameState.getTable(19)[typeRow][2])) != null) {
                        openScreen(true);
                        GameState.selectedEntity = found;
                        // A negative command leaves Entity.layer unchanged, sets pendingFlag and
                        // only focuses the unit.
                        if (found.command >= 0) {
                            Entity.layer = 1;
                            if (GameState.selectedEntity.targetUnit != null && GameState.selectedEntity.action == 0) {
                                Entity.unregisterEntity(GameState.selectedEntity.targetUnit);
                            }
                            else {
                                if (GameState.selectedEntity.alerted) {
                                    Entity.layer = -1;
                                }
                                Entity.panToPlayer(GameState.selectedEntity);
                            }
                        }
                        else {
                            GameState.pendingFlag = 1;
                            Entity.panToPlayer(found);
                        }
                    }
                    else {
                        final short typeRow2 = GameState.cellRects[element][cellIndex][0][3];
                        GameState.selectedSlot = (byte)GameState.getTable(19)[typeRow2][2];
                        GameState.slotFlags = null;
                        GameState.slotFlags = new byte[3];
                        // If the unit already exists, the new slotFlags stays all zero.
                        if (Entity.grid[0][0][GameState.selectedSlot] == null) {
                            GameState.tier = 0;
                            for (int i = 0; i < GameState.slotFlags.length; ++i) {
                                GameState.slotFlags[i] = (byte)GameState.getTable(7)[GameState.selectedSlot][i + 6];
                            }
                        }
                        // Layer 33 is closed before layer 38 opens.
                        if (GameState.isActive(33)) {
                            GameState.applyActive(33, false, false);
                        }
                        GameState.applyActive(38, true, false);
                    }
                }
                break;
            }
            case 2: {
                final short unitIndex = GameState.cellRects[element][cellIndex][0][3];
                if (Entity.grid[0][0][unitIndex] == null) {
                    GameState.maxEnergy = 800;
                    GameState.selectedSlot = (byte)unitIndex;
                    GameState.slotFlags = null;
                    GameState.slotFlags = new byte[3];
                    final Entity unit;
                    if ((unit = Entity.grid[0][0][GameState.selectedSlot]) == null) {
                        GameState.tier = 0;
                        for (int i = 0; i < GameState.slotFlags.length; ++i) {
                            GameState.slotFlags[i] = (byte)GameState.getTable(7)[GameState.selectedSlot][i + 6];
                        }
                    }
                    else {
                        int base;
                        if ((GameState.tier = (byte)unit.direction) == 1) {
                            base = 11;
                        }
                        else {
                            base = 18;
                        }
                        for (int j = 0; j < GameState.slotFlags.length; ++j) {
                            GameState.slotFlags[j] = (byte)GameState.getTable(7)[GameState.selectedSlot][base + (j << 1)];
                        }
                    }
                    if (GameState.isActive(33)) {
                        GameState.applyActive(33, false, false);
                    }
                    GameState.applyActive(38, true, false);
                    break;
                }
                openScreen(true);
                GameState.selectedEntity = Entity.grid[0][0][unitIndex];
                GameState.selectedSlot = (byte)unitIndex;
                GameState.applyActive(38, true, false);
                break;
            }
            case 7: {
                selectItem(3);
                break;
            }
            case 10: {
                selectItem(4);
                break;
            }
            case 8: {
                selectItem(10);
                break;
            }
            case 3: {
                GameState.maxEnergy = 800;
                GameState.savedIndex = 2;
                GameState.lastChoice = 0;
                MenuScreen.setNextState(6);
                break;
            }
            case 9: {
                short pid;
                // Op -10 keeps the unit id in slot 5 and other ops keep it in slot 3. Only -10
                // sets Entity.layer 5.
                if (GameState.cellRects[element][cellIndex][0][0] == -10) {
                    pid = GameState.cellRects[element][cellIndex][0][5];
                }
                else {
                    pid = GameState.cellRects[element][cellIndex][0][3];
                }
                Entity unit2 = null;
                boolean queued = false;
                // 254 picks the first busy unit in slots 0..6, else the first present one
                if (pid == 254) {
                    int chosen = -1;
                    int first = -1;
                    for (int l = 0; l <= 6; ++l) {
                        final Entity candidate;
                        if ((candidate = Entity.grid[0][1][l]) != null) {
                            if (first == -1) {
                                first = l;
                            }
                            if (candidate.alerted) {
                                chosen = l;
                                break;
                            }
                        }
                    }
                    // If no slot in 0..6 holds a busy unit, the first occupied slot is used; with
                    // none, the unit counts as missing, as for an empty slot.
                    if (chosen == -1) {
                        chosen = first;
                    }
                    unit2 = chosen == -1 ? null : Entity.grid[0][1][chosen];
                }
                else {
                    unit2 = Entity.grid[0][1][pid];
                    // When the slot is empty, a row with buffer 2 and the same pid marks the
                    // unit as queued. That leads to savedIndex 3 instead of 1.
                    if (Entity.frameData2 != null && unit2 == null) {
                        for (int row = 0; row < Entity.frameData2.length; ++row) {
                            if (Entity.buffer[row] == 2 && Entity.frameData2[row] == pid) {
                                queued = true;
                                break;
                            }
                        }
                    }
                }
                if (unit2 != null) {
                    openScreen(true);
                    Entity.unregisterEntity((Unit)unit2);
                    if (GameState.cellRects[element][cellIndex][0][0] == -10) {
                        Entity.layer = 5;
                    }
                }
                else {
                    GameState.savedIndex = (queued ? 3 : 1);
                    MenuScreen.setNextState(6);
                }
                break;
            }
            case 1: {
                final short unitIndex = GameState.cellRects[element][cellIndex][0][4];
                if (Entity.grid[0][1][unitIndex] == null) {
                    GameState.maxEnergy = 800;
                    GameState.savedIndex = 1;
                    GameState.lastChoice = 0;
                    MenuScreen.setNextState(6);
                    break;
                }
                openScreen(true);
                final Unit lr2 = (Unit)Entity.grid[0][1][unitIndex];
                Entity.unregisterEntity(lr2);
                Entity.layer = 0;
                break;
            }
            case 12: {
                // An argument of 5 or more enables all hints at level 4. Lower values clear A and
                // C but leave hintB as it was.
                if (GameState.cellRects[element][cellIndex][0][3] >= 5) {
                    GameState.hintLevel = 4;
                    GameState.hintA = 1;
                    GameState.hintC = 1;
                    GameState.hintB = 1;
                }
                else {
                    GameState.hintLevel = 0;
                    GameState.hintA = 0;
                    GameState.hintC = 0;
                }
                final Unit unitAt;
                if ((unitAt = Entity.findByTypeAndState(16, 45)) != null) {
                    Entity.focus = unitAt;
                    // Entity.layer becomes -1 only if all three conditions hold; otherwise it is 3.
                    if (unitAt.group != 7 && unitAt.baseDelay != -1 && GameState.hintF != -1) {
                        Entity.layer = -1;
                    }
                    else {
                        Entity.layer = 3;
                    }
                    Entity.unregisterEntity(unitAt);
                    GameState.applyActive(33, false, true);
                    GameState.applyActive(42, false, true);
                }
                break;
            }
        }
    }

    /**
     * Starts a new game from the menu. executeOp clears resetIndex right after calling this.
     */
    private static void beginNewGame() {
        MenuScreen.releaseSlot(3, 61);
        GameState.selectedEntity = null;
        // Sets only bit 0 of clearColor and keeps the other bits.
        GameState.clearColor |= 0x1;
        GameState.playerState.values[14] = 1;
        // refreshFlags locks the input only offline: the lock left from the tutorial ends here.
        GameState.menuOpen = false;
        GameState.applyActive(47, true, false);
        GameState.applyActive(37, true, false);
        MenuScreen.advanceTimer();
        GameState.updateSelection(true, GameState.selectedUnit, (byte)0);
        GameState.setFlag(12);
        GameState.deferredFlag = false;
    }

    /**
     * Drops every cached entry but keeps the array and its length.
     */
    private static void clearBgCache() {
        for (int i = 0; i < GameState.entityArray.length; ++i) {
            GameState.entityArray[i] = null;
        }
    }



  private static boolean hasEntry(int listIdx, int value) {
    for (int k = 0; k < GameState.tileSequences[listIdx].length; k++) {
      if (GameState.tileSequences[listIdx][k] == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies one sign-extended byte into out[0] and returns the next read position.
   */
  private static int readByteInto(byte[] src, int pos, short[] out) {
    out[0] = src[pos];
    pos++;
    return pos;
  }

  private static int entryCount(int index) {
    // Two less than the entry's row length.
    return GameState.entryTable[index].length - 2;
  }

  public static boolean isFullyReady() {
    if (GameState.readyPrimary && GameState.readySecondary) {
      return true;
    }
    return false;
  }

  static void saveConsumables() {
    String recordId = "CONSUMABLE";
    // Layout: one length byte followed by the bytes. The length is cast to a byte, so 200 entries
    // would store -56. Save failures are ignored.
    byte[] out = new byte[Entity.tileCounts.length + 1];
    int idx = 0;
    Display2.writeByte(out, idx, (byte) Entity.tileCounts.length);
    idx++;
    for (int i = 0; i < Entity.tileCounts.length; i++) {
      Display2.writeByte(out, idx, Entity.tileCounts[i]);
      idx++;
    }
    try {
      Display2.saveRecord(recordId, out);
    } catch (Exception e) {
    }
  }

  private static void loadTimeState() {
    byte[] rtData;
    GameState.playerState = TreeNode.deserialize(Display2.loadRecord("Tree"));
    // The stored value is in seconds and is converted to milliseconds in a short.
    GameState.accumulatedTimeMs = (short) (GameState.playerState.values[15] * 1000);
    rtData = Display2.loadRecord("RealTime");
    if (rtData != null) {
      Date nowDate = new Date();
      long now = nowDate.getTime();
      GameState.elapsedTime = Display2.readLong(rtData, 0);
      // Keeps the later of now and the saved time, so a clock moved backwards does not make the
      // second time earlier than the first.
      if (now >= GameState.elapsedTime) {
        GameState.elapsedTime2 = now;
      } else {
        GameState.elapsedTime2 = GameState.elapsedTime;
      }
      if (!GameState.cheatEnabled) {
        // Elapsed seconds since the saved time. A count below 1, including a clock set earlier
        // than the saved time, becomes 2 so that the extra minute below is added. Only exactly 1
        // second skips it: 90 s gives 1 minute, plus one makes 2.
        long diff = (now - GameState.elapsedTime) / 1000;
        long minutes = diff / 60;
        if (diff < 1) {
          diff = 2;
        }
        if (diff > 1) {
          minutes++;
        }
        long daysOver;
        if (GameState.inputMode == 0) {
          byte[] cheatData = Display2.loadRecord("CHEATTIMER");
          if (cheatData != null) {
            GameState.cheatTimerHi = cheatData[0];
            GameState.cheatTimerLo = cheatData[1];
          }
          long elapsed = minutes;
          dayOfWeek(nowDate);
          GameState.restartFlag = false;
          if (GameState.isConnected()) {
            if (GameState.cheatTimerHi > 0) {
              daysOver = GameState.cheatTimerLo;
            }
            // A full day away resets the daily counters
            if (elapsed >= 1440) {
              GameState.restartFlag = true;
              GameState.playerState.values[18] = 0;
              GameState.playerState.values[19] = 0;
              GameState.elapsedTime = new Date().getTime();
            } else {
              GameState.restartFlag = false;
            }
            // Two full days or more count as whole days minus one, cast to a byte. For example,
            // 3000 minutes gives 2 days, stored as 1.
            if (elapsed >= 1440 * 2) {
              daysOver = elapsed / 1440L;
              GameState.daysOver = (byte) daysOver;
              GameState.daysOver = (byte) (GameState.daysOver - 1);
            } else {
              GameState.daysOver = 0;
            }
          } else {
            long nowMs = new Date().getTime();
            int dow = dayOfWeek(new Date(nowMs));
            GameState.playerState.values[17] = (short) dow;
            GameState.playerState.values[20] = 1;
            GameState.incrementHits();
            saveRealTime();
          }
        }
      } else {
        saveRealTime();
      }
    } else {
      long nowMs = new Date().getTime();
      GameState.elapsedTime = nowMs;
      GameState.elapsedTime2 = nowMs;
      saveRealTime();
    }
    if (rtData != null) {
      GameState.accumulatedTimeMs = Display2.readLong(rtData, 16);
    }
    GameState.structureTree = TreeNode.deserialize(Display2.loadRecord("StructureTree"));
    GameState.questTree = TreeNode.deserialize(Display2.loadRecord("TreeQuest"));
    // The clock is never allowed to run behind the saved time, so the elapsed amount added below
    // is never negative.
    long nowMs = new Date().getTime();
    if (nowMs < GameState.elapsedTime) {
      nowMs = GameState.elapsedTime;
    }
    long elapsed = nowMs - GameState.elapsedTime;
    GameState.accumulatedTimeMs += elapsed;
  }

  private static void loadTables() {
    for (int table = 0; table < 21; table++) {
      int tableIdx = table;
      String key;
      // The record cache key is checked before every table. The platform is reset only when
      // another key is active.
      if ((key = Display2.currentPath) == null || !key.equals("/12")) {
        Display2.reset();
        Display2.loadPath("/12");
      }
      byte[] data = Display2.openImage(tableIdx);
      int[] columns = new int[21];
      int[] rows = new int[21];
      GameState.valueSize = 0;
      // Header layout: the column count is an unsigned short at offset 4 and the row count is one
      // at offset 6. Then come one type byte per column and a format character.
      int pos = 4;
      columns[tableIdx] = Display2.readUnsignedShort(data, 4);
      pos += 2;
      rows[tableIdx] = Display2.readUnsignedShort(data, 6);
      pos += 2;
      int[][] values = new int[rows[tableIdx]][columns[tableIdx]];
      if (rows[tableIdx] > 0) {
        // One type code per column; it gives the width of that column's values
        byte[] types = new byte[columns[tableIdx]];
        for (int col = 0; col < columns[tableIdx]; col++) {
          types[col] = data[pos];
          pos++;
        }
        char format = (char) data[pos];
        pos++;
        // Only format 'H' fills the values. Any other format, or zero rows, leaves an all-zero
        // table of the declared size.
        if (format == 'H') {
          for (int row = 0; row < rows[tableIdx]; row++) {
            for (int col = 0; col < columns[tableIdx]; col++) {
              int value;
              switch (types[col]) {
                case 1:
                  GameState.valueSize = 1;
                  value = data[pos];
                  break;
                case 2:
                  GameState.valueSize = 2;
                  value = Display2.readUnsignedShort(data, pos);
                  break;
                case 4:
                  GameState.valueSize = 4;
                  value = Display2.readInt(data, pos);
                  break;
                // Type 8 reads one byte like type 1, but through a char cast, so a negative byte
                // becomes a 16-bit value: -1 reads as 65535.
                case 8:
                  GameState.valueSize = 1;
                  value = (char) data[pos];
                  break;
                case 16:
                  GameState.valueSize = 2;
                  value = Display2.readUnsignedShort(data, pos);
                  break;
                case 32:
                  GameState.valueSize = 4;
                  value = Display2.readInt(data, pos);
                  break;
                // An unknown type stores -1 and advances by the width of the previous column, or
                // by 0 when it is the first value read.
                default:
                  value = -1;
                  break;
              }
              values[row][col] = value;
              pos += GameState.valueSize;
            }
          }
        }
      }
      GameState.gameData[tableIdx] = values;
    }
    GameState.classStats = GameState.getTable(1);
    GameState.unitStats = GameState.getTable(2);
    GameState.itemStats = GameState.getTable(4);
    GameState.weaponStats = GameState.getTable(3);
    // The largest value found in unit column 43 and item column 18 becomes the cap for the stat.
    // The item scan starts at row 1, so item row 0 never counts. Both tables need at least one
    // row.
    int maxValue = GameState.unitStats[0][43];
    for (int i = 1; i < GameState.unitStats.length; i++) {
      if (maxValue < GameState.unitStats[i][43]) {
        maxValue = GameState.unitStats[i][43];
      }
    }
    for (int i = 1; i < GameState.itemStats.length; i++) {
      if (maxValue < GameState.itemStats[i][18]) {
        maxValue = GameState.itemStats[i][18];
      }
    }
    GameState.maxStatValue = maxValue;
  }

  static void resetCounters() {
    GameState.lastKey = 0;
    GameState.lastMapY = 0;
  }

  /**
   * Entering state 3 also sets the camera delay to 1.
   */
  public static void setNextState(int i) {
    if (i == 3) {
      GameState.cameraDelay = 1;
    }
    GameState.count = i;
    GameState.dirty = true;
  }

  static void handleMenuAction(int flag) {
    // The action code comes from the current event. A flag of 1 is a press, and any other value is
    // a release.
    int action = GameState.curEvent[0][2];
    boolean isPress = flag == 1;
    switch (action) {
      case 0:
        if (isPress && !GameState.isConnected()) {
          if (GameState.currentScene == 4 || GameState.currentScene == 23) {
            GameState.applyActive(8, false, false);
            GameState.applyActive(34, true, false);
            break;
          } else if (GameState.currentScene == 11) {
            Entity.emptyValue = 7;
            GameState.selectChannel(3);
            GameState.applyActive(8, false, false);
            break;
          } else if (GameState.currentScene == 6
              || GameState.currentScene == 29
              || GameState.currentScene == 46) {
            GameState.applyActive(8, false, false);
            break;
          } else if (GameState.currentScene == 55) {
            Entity.spawnEffect(0, (byte) 1, 38, 0, 3);
            Entity.difficulty++;
            break;
          } else if (GameState.currentScene == 14) {
            GameState.applyActive(8, false, false);
            GameState.pendingAction = 6;
            GameState.actionTimer = 2000;
            GameState.screenState = 1;
            break;
          }
        }
        break;
      case 1:
        if (isPress) {
          openShop("Coin");
          return;
        }
        break;
      case 2:
        if (isPress) {
          // The first press opens the Cash shop. With a purchase pending, the press instead
          // settles it against the selected row and clears the pending flag.
          if (!GameState.cashPending) {
            openShop("Cash");
            return;
          } else {
            GameState.cashPending = false;
            for (int i = 0; i < 6; i++) {
              // Item rows sit 14 apart, starting at 24: 24, 38, 52, 66, 80, 94.
              if (20 + i * 14 + 4 == GameState.selectedRow) {
                int cur = currencyIndex(GameState.currentCurrency);
                // Flips between currencies 0 and 1. The cost in one currency is paid from the
                // other.
                int other = (cur + 1) & 1;
                if (getItemCostLow(i, cur) <= getStatValue(other)) {
                  if (GameState.currentCurrency == "Cash") {
                    GameState.selectChannel(10);
                  } else {
                    GameState.selectChannel(0);
                  }
                  int cost = getItemCostLow(i, cur);
                  int costHi = getItemCostHigh(i, cur);
                  scrollAxis(other, -cost);
                  scrollAxis(cur, costHi);
                  int newTotalHi = getItemCostHigh(i, cur);
                  GameState.addMenuItemEx(
                      8,
                      GameState.textFromCode(7169),
                      -1,
                      cur,
                      Display2.formatNumber(newTotalHi, GameState.initialSlot, "\u00a0"));
                  break;
                } else {
                  GameState.selectChannel(28);
                  // The message shows how much is missing. Template 88 is used instead of 87 when
                  // the missing currency is 1, and that case also sets the insufficient flag.
                  int deficit = getItemCostLow(i, cur) - getStatValue(other);
                  String template = GameState.textFromCode(87);
                  if (other == 1) {
                    template = GameState.textFromCode(88);
                    GameState.insufficientFlag = true;
                  }
                  GameState.messageArgs[0] = "" + deficit;
                  GameState.showMessage(3, GameState.fillPlaceholders(template, GameState.messageArgs, '#'));
                  break;
                }
              }
            }
            break;
          }
        }
        break;
      case 13:
        if (isPress) {
          GameState.addMenuItem(6, GameState.textFromCode(41), 14);
          break;
        }
        break;
      case 14:
        if (isPress) {
          GameState.addMenuItem(6, GameState.textFromCode(42), 15);
          return;
        }
        break;
      case 15:
        if (isPress) {
          GameState.selectChannel(29);
          GameState.pendingAction = 1;
          GameState.actionTimer = 500;
          Entity.difficulty = 0;
          Entity.defaultCode = 1;
          GameState.difficulty = 0;
          GameState.betIndex = 0;
          break;
        }
        break;
      case 16:
        if (isPress) {
          GameState.coinPending = 0;
          GameState.applyActive(15, false, false);
          tickTimers();
          advanceCounter();
          GameState.menuOpen = true;
          break;
        }
        break;
      // These two actions run on both press and release. Action 50 opens the Cash shop and 26
      // opens the Coin shop.
      case 26:
      case 50:
        if (Entity.cameraFollowing) {
          Entity.cancelPlacement();
        }
        // A wait counter of exactly 0 marks ready once. Setting it to -1 stops this from firing
        // again.
        if (GameState.waitCounter == 0) {
          GameState.readyFlag = true;
          GameState.waitCounter = -1;
        }
        String sp = (action == 50) ? "Cash" : "Coin";
        openShop(sp);
        return;
      case 36:
        if (isPress) {
          refresh();
          Thread t = new Thread(new CleanupTask());
          t.start();
          break;
        } else if (!GameState.isActive(12)) {
          GameState.showCursor();
          return;
        } else {
          break;
        }
      case 51:
        if (GameState.noInput) {
          tryTarget(GameState.targetIndex, GameState.cellSlot);
        }
        GameState.noInput = false;
        return;
      case 52:
        if (isPress) {
          GameState.pendingAction = 0;
          GameState.actionTimer = 1000;
          return;
        }
        GameState.clearPendingImage = false;
        return;
      case 53:
        if (isPress) {
          Display2.openUrl(GameState.urlOperator);
          Display2 current = Display2.instance;
          Display2.appState = -1;
          return;
        }
        break;
      case 54:
        if (isPress) {
          GameState.openLanguageUrl();
          GameState.pendingAction = 0;
          GameState.actionTimer = 500;
          return;
        }
        break;
      default:
        int eid = GameState.curEvent[0][5];
        // The flag value is inverted: a press writes 0 and a release writes 1.
        GameState.handleEvent(GameState.encodingTable[eid], 8, isPress ? 0 : 1);
        break;
    }
  }

  // Pops queued entries until the current event's slot becomes active
  static void processPending2() {
    while (GameState.menuCount > 0) {
      if (false != GameState.isActive(GameState.curEvent[0][5])) {
        // The sum is kept to 16 bits: 65530 plus 10 gives 4.
        GameState.tickAccumulator = (GameState.tickAccumulator + Display2.frameDelta) & 0xffff;
        break;
      }
      popQueue();
    }
  }

  /**
   * Returns the first matching index, or -1 when the value is absent.
   */
  static int indexOfValue(int value) {
    int idx = -1;
    for (int i = 0; i < GameState.encodingTable.length; i++) {
      if (GameState.encodingTable[i] == value) {
        idx = i;
        break;
      }
    }
    return idx;
  }

  private static void setTextSlot(String value) {
    GameState.slotTexts[2] = value;
    GameState.setLabel(34, 6, value);
  }

  public static void updateScreenState(int scene, int evtType) {
    if (scene == 0) {
      GameState.setPendingTarget(50);
      saveStructureTree();
      setFlagBit(indexOfSlot(GameState.selectedId), true);
      decrementBusyCount();
      GameState.incrementCounter();
      incrementTimer();
      int contributeCost = GameState.getTable(20)[GameState.difficulty][13];
      GameState.setEscapedLabel(50, 7, "" + contributeCost);
      int contributeGold = GameState.getTable(20)[GameState.difficulty][6];
      GameState.setEscapedLabel(50, 8, "+" + contributeGold);
      int costVal = GameState.getTable(20)[GameState.difficulty][13];
      int goldVal = GameState.getTable(20)[GameState.difficulty][6];
      // Days away are capped by the difficulty row in table 20, column 25. The penalty is the
      // capped days times column 14, negated. For example, 3 days at 5 gives -15, and it is
      // applied before the regular cost.
      byte maxDays = (byte) GameState.getTable(20)[GameState.difficulty][25];
      if (GameState.daysOver > maxDays) {
        GameState.daysOver = maxDays;
      }
      if (GameState.daysOver > 0) {
        int penalty = -(GameState.daysOver * GameState.getTable(20)[GameState.difficulty][14]);
        clampScroll(penalty);
      }
      clampScroll(costVal);
      scrollHorizontal(goldVal);
    }
    if (scene == 1) {
      GameState.clearPendingTarget();
      clearBusyState();
      releaseHold();
      decrementTimer();
      GameState.unloadBlock(4);
    }
    if (scene == 2) {
      if (Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) {
        fireAction(50, 9);
      }
    }
    if (scene == 3) {
      drawBackground();
    }
    if (scene == 5) {
      switch (evtType) {
        case 9: {
          GameState.selectChannel(29);
          GameState.setActiveSimple(7, false);
          Display2.clearKeys();
          break;
        }
        default:
          break;
      }
    }
  }

  public static void updateMenuScreen(int evtType, int screenId) {
    if (evtType == 0) {
      GameState.setPendingTarget(44);
      GameState.incrementCounter();
      GameState.setEscapedLabel(44, 1, GameState.textFromCode(91));
      if (GameState.playerState.values[7] < GameState.maxStatValue) {
        GameState.setEscapedLabel(44, 2, GameState.textFromCode(92));
      }
      GameState.setLabel(44, 3, GameState.textFromCode(18));
      int count = 0;
      // Counts filled slots, with -1 meaning empty. The layouts read slots 0 and 1 directly, so
      // filled slots are expected at the front of the array.
      for (int i = 0; i < GameState.matchedIndices.length; i++) {
        if (GameState.matchedIndices[i] != -1) {
          count++;
        }
      }
      GameState.setAltFrame(44, 7, count > 1);
      GameState.setAltFrame(44, 8, count > 1);
      GameState.setAltFrame(44, 9, count > 0);
      GameState.setVisible(44, 4, count > 1);
      GameState.setVisible(44, 5, count > 1);
      GameState.setVisible(44, 6, count > 0);
      // Two units use cells 4 and 5 with labels 7 and 8. A single unit uses cell 6 with label 9.
      if (count > 1) {
        int id1 = GameState.unitStats[GameState.matchedIndices[0]][10];
        int face1 = GameState.unitStats[GameState.matchedIndices[0]][9];
        int clsId1 = GameState.unitStats[GameState.matchedIndices[0]][44];
        GameState.setShortAt(44, 4, 6, id1);
        GameState.setShortAt(44, 4, 5, face1);
        GameState.setEscapedLabel(44, 7, GameState.lookupText(clsId1, 1));
        int id2 = GameState.unitStats[GameState.matchedIndices[1]][10];
        int face2 = GameState.unitStats[GameState.matchedIndices[1]][9];
        int clsId2 = GameState.unitStats[GameState.matchedIndices[1]][44];
        GameState.setShortAt(44, 5, 6, id2);
        GameState.setShortAt(44, 5, 5, face2);
        GameState.setEscapedLabel(44, 8, GameState.lookupText(clsId2, 1));
      } else if (count > 0) {
        int id1 = GameState.unitStats[GameState.matchedIndices[0]][10];
        int face1 = GameState.unitStats[GameState.matchedIndices[0]][9];
        int clsId1 = GameState.unitStats[GameState.matchedIndices[0]][44];
        GameState.setShortAt(44, 6, 6, id1);
        GameState.setShortAt(44, 6, 5, face1);
        GameState.setEscapedLabel(44, 9, GameState.lookupText(clsId1, 1));
      }
      GameState.cursorActive = false;
      GameState.currentKey = 44;
      setCellFlag(44, 3, true);
      setFlagBit(12, true);
      incrementTimer();
      Entity.clearSlotGroup(0, 4);
      GameState.countdown = 10;
    }
    if (evtType == 3) {
      GameState.updateAnimations(GameState.selectedId);
      drawBackground();
    }
    if (evtType == 2) {
      // The countdown runs 10 updates from entry, then parks at -1. The sound and channel switch
      // therefore happen only once per visit.
      if (GameState.countdown > 0) {
        GameState.countdown--;
      } else if (GameState.countdown == 0) {
        GameState.countdown = -1;
        if (!GameState.isCurrentChannel(1)) {
          Animation.resume();
          GameState.selectChannel(30);
        }
      }
      GameState.currentKey = 44;
      int ckey = Display2.getPressedKey();
      if (ckey == 5 || ckey == 11) {
        Display2.clearKeys();
        fireAction(44, 3);
      }
    }
    if (evtType == 1) {
      GameState.clearPendingTarget();
      releaseHold();
      if (!GameState.isActive(8)) {
        decrementTimer();
      }
      for (int i = 0; i < GameState.matchedIndices.length; i++) {
        if (GameState.matchedIndices[i] != -1) {
          short slot = -1;
          int clsIdx = GameState.unitStats[GameState.matchedIndices[i]][9];
          // A selected unit's column-9 value releases the slot of the same value, but only when
          // that value appears in the first route list.
          for (int j = 0; j < GameState.emptyRoutes[0].length; j++) {
            if (clsIdx == GameState.emptyRoutes[0][j]) {
              slot = GameState.emptyRoutes[0][j];
              break;
            }
          }
          if (slot != -1) {
            releaseSlot(1, slot);
          }
        }
      }
    }
    if (evtType == 5) {
      switch (screenId) {
        case 3:
          GameState.selectChannel(29);
          removeEntry();
          GameState.applyActive(15, false, false);
          GameState.menuOpen = false;
          GameState.redrawFlag = false;
          tickTimers();
          GameState.matchedIndices[0] = 0;
          GameState.countdown = -1;
          GameState.showCursor();
          break;
      }
    }
  }

  public static void exitScreen() {
    GameState.selectChannel(35);
    if (Entity.focus != null && Entity.focus.group != 2) {
      Entity.setMode((byte) 1);
      // The pointer goes to the actor's screen position, shifted right by 14 for each unit of
      // actor size.
      Entity.handlePress(
          Entity.focus.posX - GameState.camX + Entity.focus.radius * 14,
          Entity.focus.posY - GameState.camY);
    }
    GameState.applyActive(43, false, true);
    GameState.applyActive(39, false, true);
    GameState.showCursor();
  }

  /**
   * Each item takes 41 cells, so item n's cells start at n * 41.
   */
  public static void setItemVisible(boolean visible, int itemIndex) {
    if (visible) {
      GameState.setAltFrame(23, 8 + (itemIndex * 41), true);
      GameState.setLabel(23, 3 + (itemIndex * 41), "");
      if (GameState.optionLevel == 1) {
        GameState.setEnabled(23, 9 + (itemIndex * 41), false);
        GameState.setEnabled(23, 3 + (itemIndex * 41), true);
        GameState.setEscapedLabel(23, 8 + (itemIndex * 41), GameState.textFromCode(136));
      }
    } else {
      GameState.setEnabled(23, 3 + (itemIndex * 41), false);
      if (GameState.optionLevel != 3) {
        GameState.setAltFrame(23, 8 + (itemIndex * 41), false);
      }
      if (GameState.optionLevel == 1) {
        setLocked(23, 1 + (itemIndex * 41), true);
      }
    }
  }

  public static void updateUpgradeScreen(int evtType, int screenId) {
    if (evtType == 0) {
      loadSound(GameState.initialSlot, 7);
      GameState.delayTimer = 19;
      GameState.resetLayer(23);
      Animation.stop();
      short[] imgs = GameState.emptyRoutes[0];
      if (imgs != null) {
        for (int i = 0; i < imgs.length; i++) {
          GameState.loadScreenImage(1, imgs[i]);
        }
      }
      Display2.reset();
      GameState.setVisible(13, 19, false);
      GameState.setVisible(3, 24, false);
      GameState.setVisible(3, 22, false);
      GameState.setAltFrame(3, 23, false);
      GameState.setVisible(3, 7, false);
      GameState.setVisible(3, 6, false);
      GameState.setAltFrame(3, 13, false);
      short swordX = GameState.defaultScreenData[3][0][2];
      short swordY = GameState.defaultScreenData[3][0][3];
      short playerX = GameState.defaultScreenData[3][6][2];
      short playerY = GameState.defaultScreenData[3][6][3];
      // The horizontal offset is the gap from the player to the sword plus 15, and the vertical
      // offset is mirrored. For example, sword x 100 and player x 40 give an offset of 75, so the
      // new x is 175. The same offsets are applied to cells 0, 1, 18 and 10.
      int dx = swordX - playerX;
      dx += 15;
      int dy = swordY - playerY;
      // Shifted x positions are kept at 1 or more
      int newX = swordX + dx;
      GameState.setShortAt(3, 0, 2, newX <= 0 ? 1 : newX);
      GameState.setShortAt(3, 0, 3, swordY - dy);
      short x1 = GameState.defaultScreenData[3][1][2];
      short y1 = GameState.defaultScreenData[3][1][3];
      newX = x1 + dx;
      GameState.setShortAt(3, 1, 2, newX <= 0 ? 1 : newX);
      GameState.setShortAt(3, 1, 3, y1 - dy);
      short x18 = GameState.defaultScreenData[3][18][2];
      short y18 = GameState.defaultScreenData[3][18][3];
      newX = x18 + dx;
      GameState.setShortAt(3, 18, 2, newX <= 0 ? 1 : newX);
      GameState.setShortAt(3, 18, 3, y18 - dy);
      short x10 = GameState.defaultScreenData[3][10][2];
      short y10 = GameState.defaultScreenData[3][10][3];
      newX = x10 + dx;
      GameState.setShortAt(3, 10, 2, newX <= 0 ? 1 : newX);
      GameState.setShortAt(3, 10, 3, y10 - dy);
      saveStructureTree();
      GameState.buildPanel(GameState.savedIndex);
      Entity.deselect();
      Entity.clearSlotGroup(0, 4);
      if (GameState.needsRefresh) {
        GameState.needsRefresh = false;
      }
      incrementTimer();
    }
    if (evtType == 2) {
      if (GameState.panelWidget != null) {
        int ic = GameState.panelWidget.itemCount;
        for (int i = 0; i < ic; i++) {
          if (!GameState.isConnected()) {
            GameState.setEnabled(23, 9 + (i * 41), false);
          }
          // An item's cell 1 is enabled only when its cell 3 is hidden and neither cell 19 nor
          // cell 20 is active.
          if (!GameState.isVisible(23, 3 + (i * 41))
              && !isCellActive(23, 19 + (i * 41))
              && !isCellActive(23, 20 + (i * 41))) {
            GameState.setEnabled(23, 1 + (i * 41), true);
            GameState.setVisible(23, 26 + (i * 41), true);
          } else {
            GameState.setEnabled(23, 1 + (i * 41), false);
          }
        }
      }
      GameState.currentKey = 13;
      int itemIdx;
      switch (GameState.optionLevel) {
        case 4:
          break;
        case 3:
          layoutItemList();
          break;
        case 2:
          layoutItemList();
          break;
        case 1:
          for (int i = 0; i < GameState.layerData[23].length; i++) {
            itemIdx = i / 41;
            // A slot value of -1000 marks an item whose countdown has finished. Reaching zero
            // applies its flags once and sets that marker.
            if (GameState.slotValues[itemIdx] != -1000) {
              if (GameState.slotValues[itemIdx] > 0) {
                GameState.slotValues[itemIdx]--;
              } else {
                GameState.selectChannel(20);
                applyFlags(itemIdx, false);
                GameState.slotValues[itemIdx] = -1000;
                GameState.selectChannel(17);
              }
            }
            short[] il = GameState.layerData[23][i];
            // The last cell of each 41-cell item holds its animated icon
            if ((i + 1) % 41 == 0) {
              int iconType = il[5];
              Sprite iconSprite = GameState.bars[iconType];
              short curFrame = il[6];
              short actFrame;
              if ((actFrame = il[7]) >= 0 && iconSprite != null) {
                int elapsed = il[12] + Display2.frameDelta;
                // Bits 0x600 of the action mark a looping icon. They are cleared before the action
                // is used as a frame set index.
                byte looping = (actFrame & 1536) != 0 ? (byte) 1 : (byte) 0;
                if (looping != 0) {
                  actFrame &= -1537;
                  int fmax = iconSprite.getFrameCount(actFrame);
                  // A looping icon steps until its last frame and sets flag 9 on reaching it.
                  if (curFrame < fmax - 1) {
                    int frameDuration = iconSprite.getFrameDelay(actFrame, curFrame) * GameState.frameDelay;
                    if (elapsed >= frameDuration) {
                      elapsed = 0;
                      il[6] = (short) ((curFrame + 1) % fmax);
                      if (il[6] == fmax - 1) {
                        il[9] = 1;
                      }
                    }
                  } else {
                    il[12] = 1;
                  }
                } else {
                  // A one-shot icon hides its cell after one frame duration and applies its item's
                  // flags, unless the item is already finished.
                  int fmax = iconSprite.getFrameCount(actFrame);
                  int frameDur = iconSprite.getFrameDelay(actFrame, curFrame) * GameState.frameDelay;
                  if (elapsed >= frameDur) {
                    elapsed = 0;
                    il[6] = (short) ((curFrame + 1) % fmax);
                    GameState.setVisible(23, i, false);
                    if (GameState.slotValues[i / 41] != -1000) {
                      applyFlags(i / 41, true);
                    }
                  }
                }
                // Ticks accumulated toward the next frame are stored back in cell 12.
                il[12] = (short) elapsed;
              }
            }
          }
          layoutItemList();
          break;
      }
      ScrollBar panelW = GameState.panelWidget;
      if (ScrollBar.moved) {
        GameState.eventCount = 0;
      }
      if (GameState.panelOpen) {
        GameState.selectChannel(GameState.delayTimer);
        GameState.panelOpen = false;
      }
    }
    if (evtType == 4) {
      switch (GameState.optionLevel) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
          // Every option level draws the group inside the panel bounds. The clip must be restored
          // afterwards, or later drawing stays clipped.
          drawWithClip(
              GameState.panelBounds[0],
              GameState.panelBounds[1],
              GameState.panelBounds[2],
              GameState.panelBounds[3]);
          GameState.drawGroup(23, GameState.panelWidget.getScrollX(), GameState.panelWidget.getScrollY());
          restoreClip();
          break;
      }
    }
    if (evtType == 5) {
      // Screens 7, 3, 4 and 6 rebuild the panel as 0, 2, 1 and 3 respectively, and clear the press
      // position.
      switch (screenId) {
        case 3:
          GameState.buildPanel(2);
          GameState.pressX = 0;
          break;
        case 4:
          GameState.buildPanel(1);
          GameState.pressX = 0;
          break;
        case 7:
          GameState.buildPanel(0);
          GameState.pressX = 0;
          break;
        case 5:
        default:
          break;
        case 6:
          GameState.buildPanel(3);
          GameState.pressX = 0;
          break;
        case 8:
          // Leaving through screen 8 switches to state 5 with the camera delay set.
          GameState.selectChannel(20);
          GameState.cameraDelay = 1;
          setNextState(5);
          GameState.resetTimer = 0;
          break;
      }
    }
    if (evtType == 1) {
      Display2.setSoftkeys(7);
      for (int cell = 0; cell < GameState.layerData[23].length; cell++) {
      }
      GameState.slotValues = null;
      GameState.readyFlag = true;
      decrementTimer();
    }
  }


	private static void setTimer(int type) {
		loadTotal = type;
		// A newly set pending state always starts from step 0.
		loadProgress = 0;
	}

	/**
	 * In every layer where both data and defaults are loaded, the flag of each type-6 cell is
	 * cleared.
	 */
	static void clearFlaggedEntries() {
		if (layerData != null) {
			for (int id = 0; id < layerData.length; id++)
				if (layerData[id] != null && defaultScreenData[id] != null) {
					int layerIndex = id;
					if (layerData[layerIndex] != null
							&& defaultScreenData[layerIndex] != null)
						for (int i = 0; i < layerData[layerIndex].length; i++) {
							if (getCellType(layerIndex, i) == 6)
								setCellFlag(layerIndex, i, false);
						}
				}
		}
	}

	private static void markSlot(int unitId) {
		layerData[20][unitId][7] = 1;
	}

	static boolean advanceTimer(int unit, int tab) {
		byte data[];
		// Bytes 2-3 hold the cursor, 6-7 the limit and 8-9 the counter, each a short written low
		// byte first.
		short cursor = toShort((data = cellFlags[unit][tab])[2], data[3]);
		if (cellRects[unit][tab][cursor][2] == 1) {
			short value = (short) (toShort(data[8], data[9]) + 1);
			data[8] = (byte) value;
			data[9] = (byte) (value >>> 8);
			// The cursor moves on once the counter reaches the limit. The counter is not reset
			// here.
			if (value >= toShort(data[6], data[7])) {
				int index = toShort(data[2], data[3]);
				index++;
				data[2] = (byte) index;
				data[3] = (byte) (index >>> 8);
			}
		} else {
			// Offline the scene counter counts each non-timed step; online it stays at 0.
			if (!isConnected()) {
				currentScene++;
			} else {
			currentScene = 0;
			}

			if (currentScene == 12 && !isConnected()) {
				((Unit) Entity.grid[0][1][6]).level3 = 0;
			}
			if (currentScene == 24 && isConnected());
			int index_timer = toShort(data[2], data[3]);
			index_timer++;
			data[2] = (byte) index_timer;
			data[3] = (byte) (index_timer >>> 8);
		}

		if(isConnected()){
			saveState();
			MenuScreen.advanceTimer();
		}
		return true;
	}

	private static void selectItem(int type) {
		Unit found;
		if ((found = Entity.findByType(type)) == null) {
			// No actor of this kind was found, so the screen moves to state 6 with savedIndex 4.
			savedIndex = 4;
			selectChannel(19);
			setNextState(6);
			return;
		} else {
			Entity.panToSprite(found);
			applyActive(33, false, true);
			applyActive(42, false, true);
			return;
		}
	}

	static String formatCount(int count) {
		String label;
		if (count >= 1000000) {
			label = GameState.textFromCode(83);

			boolean mode = false;
			int millions = count / 1000000;
			// Example: 2,350,000 gives millions 2 and tenThousands 35, so '%' becomes 2 and '#'
			// becomes 35; 2,050,000 keeps "05".
			int tenThousands = count % 1000000 / 10000;
			String trailing = (new StringBuffer()).append("").append(tenThousands).toString();
			if (trailing.length() == 1)
				trailing = (new StringBuffer()).append("0").append(trailing).toString();
			// A trailing zero is dropped, so 2,300,000 shows '#' as "3". At 2,000,000 the padded
			// "00" switches the template to "% " plus its last character, and '#' is never filled.
			if (trailing.length() == 2 && trailing.charAt(1) == '0') {
				if (trailing.charAt(0) == '0') {
					mode = true;
					String str1 = (new StringBuffer()).append("% ").append(
							label.charAt(label.length() - 1)).toString();
					label = str1;
				} else {
					trailing = (new StringBuffer()).append("")
							.append(trailing.charAt(0)).toString();
				}
			}
			messageArgs[0] = Display2.formatNumber(millions, initialSlot,
					"\240");
			label = GameState.fillPlaceholders(label, messageArgs,
					'%');
			if (!mode) {
				messageArgs[0] = trailing;
				label = GameState.fillPlaceholders(label, messageArgs,
						'#');
			}
		} else if (count >= 10000) {
			label = GameState.textFromCode(143);
			// Example: 12,345 gives thousands 12 and hundreds 3; 12,000 gives hundreds 0, and the
			// ",#" or ".#" part is cut from the template.
			int thousands = count / 1000;
			int hundreds = (count - thousands * 1000) / 100;
			messageArgs[0] = Display2.formatNumber(thousands, initialSlot,
					"\240");
			label = GameState.fillPlaceholders(label, messageArgs,
					'%');
			if (hundreds > 0) {
				messageArgs[0] = (new StringBuffer()).append("").append(
						hundreds).toString();
				label = GameState.fillPlaceholders(label, messageArgs,
						'#');
			} else if (label.indexOf(",#") >= 0) {
				label = GameState.replaceAllOccurrences(label, ",#", "");
			} else {
				label = GameState.replaceAllOccurrences(label, ".#", "");
			}
		} else {
			label = Display2.formatNumber(count, initialSlot,
					"\240");
		}
		return label;
	}

	static void updateEntries() {
		objectCount = 0;
		for (int i = 0; i < entityArray.length; i++)
			entityArray[i] = null;

		miscCount = 0;
		if (Entity.all != null) {
			Entity units[];
			int total = (units = Entity.all).length;
			for (int idx = 0; idx < total; idx++) {
				Entity unit = units[idx];
				if (unit != null) {
					unit.locked = false;
					switch (unit.renderGroup) {
					case 1:
						// At most four units of this state are listed per pass; the rest are
						// skipped.
						if (miscCount < 4) {
							unit.updateDepthKey();
							entityList[miscCount++] = unit;
							int insertAt = -1;
							// The key orders by row, then column, while posX stays below 1024.
							// Example: posY 2, posX 5 gives 2053.
							int sortKey = (unit.posY << 10) + unit.posX;
							for (int i = 0; i < miscCount; i++) {
								if ((entityList[i].posY << 10)
										+ entityList[i].posX > sortKey) {
									insertAt = i;
									break;
								}
							}
							// keep the list ordered by row, then column
							if (insertAt >= 0) {
								// The new unit was appended at miscCount - 1. Entries from
								// insertAt onward move up one place to free insertAt for it.
								for (int shift = miscCount - 2; shift >= insertAt; shift--)
									entityList[shift + 1] = entityList[shift];

								entityList[insertAt] = unit;
								if (initFlag)
									unit.applyDisplay();
							}
						}
						break;

					case 2:
					case 5:
						registerUnit(unit);
						break;
					case 3:
					case 6:
					case 7: {
						registerUnit(unit);
						break;
					}
					case 4:
						registerUnit(unit);
						break;

					}
				}
			}
			if (initFlag) {
				initFlag = false;
				// The visible rectangle is the camera position widened by 28 on each side
				// horizontally and 14 vertically.
				viewBounds[0] = (0 + camX) - 28;
				viewBounds[1] = (0 + camY) - 14;
				viewBounds[2] = (128 + camX) + 28;
				viewBounds[3] = (160 + camY) + 14;
			}
		}
		if (objectCount > 0)
			sortSprites(entityArray, 0, objectCount - 1);
		if (miscCount > 0)
			sortSprites(entityList, 0, miscCount - 1);
	}

	public static void updateFrame() {
		if (!showMenu)
			return;

		Entity.updateCamera();
		// Both coordinates at -1 mean no view was captured since the last frame. Images are
		// reloaded once on entering that state.
		if (lastCamX == -1 && lastCamY == -1) {
			if (imagesLoaded)
				reloadAllImages();
			imagesLoaded = false;
		}
		if (lastCamX == -1 && lastCamY == -1)
			return;
		imagesLoaded = true;
		Animation.setCamera(camX, camY);
		// The animation cache is flushed once 20 sprites have been counted.
		if (spriteCount >= 20) {
			Animation.redrawAll();
			spriteCount = 0;
		}
		Animation.render((Graphics) null, 0, 0, 0);

		// The view is drawn only once per camera update; the next frame waits until the camera
		// position is set again.
		lastCamX = -1;
		lastCamY = -1;
	}

	private static void addEntry(byte group, int value) {
		for (int j = lastKey; j < lastMapY; j++) {
			// Entries are four shorts each: group, value, table index and -1. Live entries run
			// from lastKey up to lastMapY.
			int cursor = j << 2;
			// A duplicate group and value pair is ignored.
			if (tileData[cursor] == group && tileData[cursor + 1] == value)
				return;
		}

		// The new entry goes at the old lastMapY, which is then raised by one.
		int j = (++lastMapY - 1) << 2;
		tileData[j] = (short) group;
		tileData[j + 1] = (short) value;
		tileData[j + 2] = (short) findTableIndex(group, (short) value);
		tileData[j + 3] = -1;
	}

	private static void handleMoveInput() {

		if ((Display2.isKeyHeld(5) || Display2.isKeyHeld(11))
				&& currentKey == 17) {
			if (isSpecialTileSet())
				return;
			savedPos = fieldPos;

			if (canSave) {
				if (isCellActive(17, 9)) {
					activateSlot(savedPos, itemY);
				} else if (isVisible(17, 25)) {
					fireAction(17, 25);
					Display2.clearKeys();
				} else if (hintState == 1) {
					fireAction(17, 8);
					Display2.clearKeys();
				}
			} else {
				if (currentScene == 35) {
					fireAction(17, lastHintValue);
					Display2.clearKeys();
				}

			}

		} else if ((Display2.isKeyHeld(4) || Display2.isKeyHeld(12))
				&& currentKey == 17) {

			if (isCellActive(17, 9)) {
				reversed = false;
				if (isCellActive(17, 5)) {
					// Within a group of three slots, an empty middle slot (-1) is jumped when the
					// third slot is filled.
					if (slotPos % 3 == 0 && slotFlags[slotPos + 1] == -1
							&& slotFlags[slotPos + 2] != -1)
						++slotPos;
					++slotPos;
				}

			} else {
				if (slotFlags.length > 0
						&& !isLocked(17, 11 + slotCursor
								* slotFlags.length)
						&& isVisible(17, 11 + slotCursor
								* slotFlags.length)) {
					fireAction(17, 11 + slotCursor
							* slotFlags.length);
				}
			}

		} else if ((Display2.isKeyHeld(3) || Display2.isKeyHeld(10))
				&& currentKey == 17) {

			if (isCellActive(17, 9)) {
				if (slotFlags.length > 0) {

					setToggled(17, 11 + slotCursor
							* slotFlags.length, false);
					fireAction(17, 11 + slotCursor
							* slotFlags.length);
					setToggled(17, 11 + slotCursor
							* slotFlags.length, true);
				}
				scroller.itemCount = 0;
			} else if (isCellActive(17, 6)) {
				// Mirror of the rightward skip: from the third slot, an empty middle slot is
				// jumped.
				if (slotPos % 3 == 2 && slotFlags[slotPos - 1] == -1
						&& slotFlags[slotPos - 2] != -1)
					--slotPos;
				--slotPos;
			}

		} else if ((Display2.isKeyHeld(1) || Display2.isKeyHeld(8))
				&& prevActiveFlags[38]) {
			if (isCellActive(17, 9)) {
				int count = scroller.itemCount;
				if (fieldPos <= 0)
					return;
				setCellFlag(27, fieldPos * 7 + 3, false);
				activateSlot(--fieldPos, itemX);
				if (count > 2)
					if (!reversed) {
						// The list scrolls by two rows every second step. The parity counts from
						// the top, or from the bottom once the end was reached.
						if (fieldPos % 2 == 1)
							scroller.scrollBy(0, scroller
									.getItemExtent(fieldPos) << 1);
					} else if ((count - 1 - fieldPos) % 2 == 0)
						scroller.scrollBy(0, scroller.getItemExtent(fieldPos) << 1);
				if (fieldPos <= 0)
					reversed = false;
				MenuScreen.selectChannel(35);
			} else {
				int previous = slotCursor;
				// The slot cursor wraps around. Each slot's cell is 11 + slot * slotFlags.length
				// in layer 17.
				if (slotCursor > 0)
					--slotCursor;
				else
					slotCursor = slotCount - 1;
				int iCurslot2 = slotCursor;
				int times = 0;

				// skip locked slots, giving up after one full turn
				while (isLocked(17,
						11 + iCurslot2 * slotFlags.length)) {
					if (iCurslot2 > 0) {
						--iCurslot2;
					} else {
						iCurslot2 = slotCount - 1;
					}
					++times;
					if (times == slotCount) {
						return;
					}
				}

				boolean visible = isVisible(17, 11 + iCurslot2
						* slotFlags.length);
				// The channel sounds only when the cursor really lands on a different, visible
				// slot.
				if (!isLocked(
						17,
						11 + iCurslot2 * slotFlags.length)
						&& visible && previous != iCurslot2) {
					selectChannel(35);
				}
				slotCursor = iCurslot2;

				if (!visible)
					return;
				showSlotList(iCurslot2);
			}
		} else if ((Display2.isKeyHeld(2) || Display2.isKeyHeld(14))
				&& prevActiveFlags[38]) {
			if (isCellActive(17, 9)) {
				int count = scroller.itemCount;
				if (fieldPos + 1 >= scroller.itemCount)
					return;
				setCellFlag(27, fieldPos * 7 + 3, false);
				activateSlot(++fieldPos, itemX);
				if (count > 2)
					if (!reversed) {
						if (fieldPos % 2 == 0)
							scroller.scrollBy(0, -scroller
									.getItemExtent(fieldPos) << 1);
					} else if ((count - 1 - fieldPos) % 2 == 1)
						scroller.scrollBy(0, -scroller
								.getItemExtent(fieldPos) << 1);
				// Reaching the last row flips the scroll parity; reaching row 0 flips it back.
				if (fieldPos >= count - 1)
					reversed = true;
				MenuScreen.selectChannel(35);
			} else {
				int previous = slotCursor;
				if (slotCursor < slotCount - 1)
					++slotCursor;
				else
					slotCursor = 0;
				int coffset = slotCursor;
				int times = 0;

				// skip locked slots, giving up after one full turn
				while (isLocked(17,
						11 + coffset * slotFlags.length)) {
					if (coffset < slotCount - 1) {
						++coffset;
					} else {
						coffset = 0;
					}
					++times;
					if (times == slotCount) {
						return;
					}
				}

				boolean visible = isVisible(17, 11 + coffset
						* slotFlags.length);
				if (!isLocked(17,
						11 + coffset * slotFlags.length)
						&& visible && previous != coffset) {
					selectChannel(35);
				}
				slotCursor = coffset;

				if (!visible)
					return;
				showSlotList(coffset);
			}
		} else if (Display2.isKeyHeld(19) && prevActiveFlags[38]
				&& canSave) {
			fireAction(17, 2);
		} else if (Display2.isKeyHeld(18) && prevActiveFlags[38]) {

			if (canSave) {
				if (isVisible(17, 7)
						&& !isLocked(17, 7)) {
					setShortAt(17, 23, 16, 0);
					fireAction(17, 7);
				}
			} else {

				if (lastHint == 17 && currentScene == 33) {
					fireAction(17, lastHintValue);
					Display2.clearKeys();
				}
			}
		}

		if (isCellActive(17, 9)) {
			if (layerData[27] == null)
				return;
			short ch1 = defaultScreenData[27][0][6];
			if (scroller != null) {
				for (int row = 0; row < scroller.itemCount; ++row) {
					// Layer 27 has 7 cells per row. Rows whose cell 3 is visible get 115 instead
					// of the default.
					setCellStat(27, row * 7, ch1);
					if (isVisible2(27, row * 7 + 3)) {
						setCellStat(27, row * 7, 115);
					}
				}
			}
		}
	}

	public static void handleScreen17(int event, int arg) {
		// 0 fills the party slots for the kind its opener keeps in selectedSlot, with the requirements
		// in slotFlags; the characters panel hands its row's kind in panelSlots[firstSlot] instead.
		if (event == 0) {
			if (firstSlot != -1) {
				selectedSlot = panelSlots[firstSlot];
				firstSlot = -1;
				loadSlotData();
			}
			setupParty(selectedSlot, slotFlags);
		}
		if (event == 2) {
			currentKey = 17;
			handleMoveInput();
		}
		if (event == 3) {
			updateTimer();
			updateAnimations(selectedId);
		}
		// Cell 2 (the right soft key) closes the party slots; cell 7 (the left soft key, which setupParty
		// enables once the requirements and the price are met) hires a kind that is not in the park.
		if (event == 5 && arg == 2) {
			Display2.clearKeys();
			applyActive(38, false, false);
		}
		if (event == 5 && arg == 7 && Entity.grid[0][0][selectedSlot] == null) {
			Display2.clearKeys();
			selectOption(selectedSlot, 0);
			applyActive(38, false, false);
		}
	}

private static void handleMenuInput2() {

			if (currentKey == 21) {
				int slotTotal = getActiveSlots().length;

				int action = Display2.getPressedKey();

				// while offline only the confirm keys are handled
				if (!isConnected()) {
					// Actions other than confirm become -1, so none of the cases below match.
					if (action != 5 && action != 11)
						action = -1;
				}
				switch (action) {
				case 1:
				case 8: {
					if (tabSlots[tabIndex] == 3) {
						if (itemCursor > 0) {
							setCellFlag(22, rowIndices[itemCursor], false);
							selectChannel(35);
							--itemCursor;
						}
						itemView.scrollBy(0, itemView.getItemExtent(itemCursor));
					} else {
						if (stepState == 1) {
							MenuScreen.selectChannel(35);
						}
						if (MenuScreen.hasPendingItem()) {
							if (stepState > 0 && --stepState == 1) {
								// The count starts at -1, so it equals slotTotal - 1 only when
								// every slot is both locked and visible.
								int lockedCount = -1;
								for (int idx = 0; idx < slotTotal; ++idx) {
									if (isLocked(21,
											getActiveSlots()[idx])
											&& isVisible(21,
													getActiveSlots()[idx])) {
										++lockedCount;
									} else if (isVisible(21,
											getActiveSlots()[idx])) {
										stepIndex = (byte) idx;
									}
								}
								// With every slot locked there is nothing to pick at step 1, so
								// the step moves on to 2.
								if (lockedCount == slotTotal - 1) {
									++stepState;
								}
							}
							switch (stepState) {
							case 0: {
								MenuScreen.setCellFlag(21, 11, false);
								MenuScreen.setCellFlag(21, getActiveSlots()[stepIndex], false);
								stepIndex = 0;
								break;
							}
							case 1: {
								MenuScreen.setCellFlag(21, getActiveSlots()[stepIndex], true);
								MenuScreen.setCellFlag(21, 11, false);
								break;
							}
							case 2: {
								MenuScreen.setCellFlag(21, 11, true);
								MenuScreen.setCellFlag(21, getActiveSlots()[stepIndex], false);
								stepIndex = 0;
								break;
							}
							}
						}
					}
					break;
				}
				case 2:
				case 14: {
					if (tabSlots[tabIndex] == 3) {

						if (itemCursor < rowIndices.length - 1) {
							setCellFlag(22, rowIndices[itemCursor], false);
							selectChannel(35);
							++itemCursor;
						}
						itemView.scrollBy(0, -itemView.getItemExtent(itemCursor));
					} else {
						if (hasPendingItem()) {

							int maxStep;
							// Step 2 is reachable only while cell 11 is not locked.
							if (!isLocked(21, 11)) {
								maxStep = 2;
							} else {
								maxStep = 1;
							}
							if (stepState < maxStep) {
								selectChannel(35);
								if (++stepState == 1) {
									int lockedCount = -1;
									for (int idx = 0; idx < slotTotal; ++idx) {
										if (isLocked(21,
												getActiveSlots()[idx])
												&& isVisible(21,
														getActiveSlots()[idx])) {
											++lockedCount;
										} else if (isVisible(21,
												getActiveSlots()[idx])) {
											stepIndex = (byte) idx;
										}
									}
									if (lockedCount == slotTotal - 1) {
										++stepState;
									}
								}
							}
							switch (stepState) {
							case 0: {
								stepIndex = 0;
								break;
							}
							case 1: {
								setCellFlag(21, getActiveSlots()[stepIndex], true);
								setCellFlag(21, 11, false);
								break;
							}
							case 2: {
								MenuScreen.setCellFlag(21, 11, true);
								MenuScreen.setCellFlag(21, getActiveSlots()[stepIndex], false);
								stepIndex = 0;
								break;
							}
							}
						}

					}
					break;
				}
				case 5:
				case 11: {
					if (tabSlots[tabIndex] == 3) {

						if (isVisible(22, rowIndices[itemCursor])) {
							switch (rowIndices[itemCursor] % 14) {
							case 2: {
								byte itemSlot = unitList[itemCursor];
								boolean proceed;
								// This block only decides proceed. Each early break also shows a
								// message or changes state.
								check: {
									if (canSave) {
										int tileType = Entity.statAt(itemSlot, 1);
										int destIndex = getTable(19)[itemSlot][4];
										boolean destEmpty = tileType == 3
												&& Entity.grid[0][0][destIndex] == null;
										int otherIndex = Entity.statAt(itemSlot, 6);
										if (tileType != 1) {
											// Tile type 2, or type 3 with an occupied destination,
											// needs a board unit at the tile's index 4 whose
											// colOffset is -1.
											if (tileType == 2 || tileType == 3 && !destEmpty) {
												Entity target = Entity.grid[0][0][Entity.statAt(itemSlot, 4)];
												if (target == null || target.command != -1) {
													selectChannel(28);
													int tableRow = getTable(1)[Entity.statAt(itemSlot, 4)][2];
													String message = replaceAllOccurrences(textFromCode(117),
															"#1", lookupText(tableRow, 1));
													showMessage(3, message);
													proceed = false;
													break check;
												}
											}
											if (otherIndex == -1 && !destEmpty) {
												proceed = true;
												break check;
											}
										}
										Unit otherUnit;
										// With no unit at otherIndex, or an empty destination, the
										// screen moves to state 6 with savedIndex giving the
										// reason.
										boolean hasOther = (otherUnit = (Unit) Entity.grid[0][1][otherIndex]) != null;
										if (!hasOther || destEmpty) {
											applyActive(34, false,
													false);
											if (!hasOther) {
												if (Entity.hasAt(otherIndex, 2)) {
													savedIndex = 3;
												} else {
													savedIndex = 1;
												}
											} else if (destEmpty) {
												savedIndex = 0;
											}
											MenuScreen.setNextState(6);
											proceed = false;
										} else if (otherUnit.group == 2
												|| otherUnit.group == 3) {
											applyActive(34, false, false);
											Entity.panToSprite(otherUnit);
											proceed = false;
										} else {
											proceed = true;
										}
									} else {
										proceed = true;
									}
								}

								if (currentChannel != 28) {
									selectChannel(29);
									try {
										// Blocks the calling thread for 100 ms after the channel
										// is selected.
										Thread.sleep(100L);
									} catch (Exception me) {
									}
								}
								if (proceed) {
									if (canSave) {
										selectedEntity.commandMove(itemSlot);
									}
									applyActive(34, false, false);
									applyActive(39, true, true);
									if (!canSave) {
										if (purchaseMode == 1 || purchaseMode == 2) {
											MenuScreen.triggerEvents(200,22,2, -1);
										}
										if (purchaseMode == 2) {
											selectedEntity.setAction(0);
										} else {
											selectedEntity.command = -1;
										}
									}
								}
							}
							break;
							}
						}
					} else if (!MenuScreen.hasPendingItem()) {
						if (isVisible2(21, 11)
								&& !isLocked(21, 11)
								&& isVisible(21, 11)) {
							fireAction(21, 11);
						}
					} else {
						switch (stepState) {
						case 1: {
							MenuScreen.selectChannel(35);
							fireAction(21, getActiveSlots()[stepIndex]);
							break;
						}
						case 2: {
							fireAction(21, 11);
							break;
						}
						}
					}
					Display2.clearKeys();
					break;
				}
				case 3:
				case 10:
				case 4:
				case 12: {
					// Left and right switch the tab, as in the production list (layer 45).
					setCellFlag(21, tabSlots[tabIndex], false);
					tabIndex = action == 3 || action == 10 ? 0 : 1;
					fireAction(21, tabSlots[tabIndex]);
					break;
				}
				case 19: {
					if (lastHintValue == -1 || lastHintValue == 23) {
						fireAction(21,23);
						pendingScreen = 21;
						break;
					}
					return;
				}
				}
				// Re-marks the current mode cell after any action, in case it was cleared above.
				if (layerData[21] != null && !isVisible2(21, tabSlots[tabIndex])) {
					setCellFlag(21, tabSlots[tabIndex], true);
				}
				if (tabSlots[tabIndex] == 3) {
					if (layerData[22] != null && !isVisible2(22, rowIndices[itemCursor])) {
						setCellFlag(22, rowIndices[itemCursor], true);
					}
				} else {
					byte bs[];
					switch (stepState) {
					case 1: {
						if ((bs = getActiveSlots()) != null && bs.length > 0) {
							MenuScreen.setCellFlag(21, bs[stepIndex], true);
						}
						MenuScreen.setCellFlag(21, 11, false);
						break;
					}
					case 2: {
						bs = getActiveSlots();
						MenuScreen.setCellFlag(21, 11, true);
						if (bs != null && bs.length > 0) {
							MenuScreen.setCellFlag(21, bs[stepIndex], false);
						}
						break;
					}
					}
				}
				if (layerData[22] == null) {
					return;
				}
				short ch = defaultScreenData[22][0][6];
				if (itemView != null) {
					if (isConnected()) {
						for (int row = 0; row < itemView.itemCount; row++) {
							// Layer 22 has 14 cells per row. The first cell of the cursor row gets
							// 116, and the others get the screen default.
							setCellStat(22, row * 14, ch);
							if (row == itemCursor) {
								setCellStat(22, row * 14, 116);
							}
						}
					} else {
						setCellStat(22, 0, 116);
					}
				}
			}
		}

	static void updateScrollFlags() {
		// Two entries per line, rounded up: 5 entries give 3 lines with layoutFlag 1.
		int lineScreen = slotCount / 2;
		if (slotCount % 2 == 1) {
			++lineScreen;
			layoutFlag = 1;
		} else {
			layoutFlag = 0;
		}
		// Cell 18 shows while lines remain below the current position; cell 17 shows once pressX
		// is past 3.
		int lineHang = pressX / 2 + 1;
		if (pressX > 3) {
			setVisible(13, 17, true);
		} else {
			setVisible(13, 17, false);
		}
		if (lineHang < lineScreen) {
			setVisible(13, 18, true);
		} else {
			setVisible(13, 18, false);
		}
	}

	static void refreshListRows(int offset) {

		int limit = slotIds.length;
		// Every row is first reset to 158 in column 2. Then the first affordableCount default rows
		// are copied in, starting offset rows down.
		for (int i = 0; i < limit; i++)
			setShortAt(13, i + 5, 2, 158);
		// offset + affordableCount must stay within the rows of layer 13.
		for (int i = 0; i < affordableCount; i++) {
			setShortAt(13, offset + 5 + i, 2, defaultScreenData[13][i + 5][2]);

			setShortAt(13, offset + 5 + i, 3, defaultScreenData[13][i + 5][3]);
		}
	}

    /**
     * Only static methods, all working on fields inherited from GameState; the screen handlers take a
     * phase number and do nothing for unknown phases.
     */
    private static void buildShopPanel() {
        // Tier starts at 0, 2 or 4, and the two rows use tier and tier + 1, so the rows show tiers
        // 0-1, 2-3 or 4-5. Every table indexed by tier below needs room for tier 5.
        int tier;
        if (tierCount > 3) {
            tier = 4;
        } else if (tierCount > 1) {
            tier = 2;
        } else {
            tier = 0;
        }
        // Rows 20 to 33 are the template for the first item row and are copied to rows 34 to 47
        // below, so the layer needs 48 rows.
        resizeSlots(49, 48);
        int[] bounds;
        fillBoundsAt(bounds = new int[4], 49, 20);
        int span = bounds[2] - bounds[0];
        if (initialSlot == 17 && layerData[49][27][7] == 0) {
            setShortAt(49, 27, 7, 2);
        }
        // Runs exactly once, with pass equal to 1.
        for (int pass = 1; pass < 2; pass++) {
            for (int slot = 0; slot < 14; slot++) {
                int rowY = slot + 34;
                copyRow(49, slot + 20, rowY);
                short stat = layerData[49][slot + 20][2];
                short[][][] layer = layerData;
                // Each copied row's field 2 is the source value shifted by span + 2; a span of 60
                // moves the copy 62 further on.
                setShortAt(49, rowY, 2, stat + 1 * (span + 2));
            }
        }
        int currencyId = currencyIndex(currentCurrency);
        setEscapedLabel(49, 19, textFromCode(labelKeys[currencyId]).toUpperCase());
        int[] valuesForCurrency = optionValues[currencyId];
        int[] slotIds = GameState.slotIds;
        int cursor = 0;
        // + binds tighter than &, so this reads slotIds[(currencyId + 1) & 1]: currency 0 reads
        // slotIds[1] and currency 1 reads slotIds[0].
        int rowSlot = slotIds[currencyId + 1 & 1];
        // Fill the two item rows of the shop panel
        for (int rowIdx = 0; rowIdx < 2; rowIdx++) {
            // baseRow is 20 for the first row and 34 for the second, matching the copied block.
            int baseRow = 20 + rowIdx * 14;
            setVisible(49, baseRow + 13, false);
            setShortAt(49, baseRow + 7, 3, layerData[49][baseRow + 7][3]);
            setAltFrame(49, baseRow + 9, false);
            setAltFrame(49, baseRow + 8, false);
            setShortAt(49, baseRow + 10, 3, layerData[49][baseRow + 10][3]);
            setAltFrame(49, baseRow + 3, false);
            setAltFrame(49, baseRow + 11, false);
            setEscapedLabel(49, baseRow + 2, textFromCode(labelCodes[currencyId][tier]));
            // Two values per tier: tier 3 reads entries 6 and 7, so tier 5 needs the array to hold
            // at least 12.
            setShortAt(49, baseRow + 1, 5, valuesForCurrency[tier << 1]);
            setCellStat(49, baseRow + 1, valuesForCurrency[(tier << 1) + 1]);
            // Low and high costs sit in adjacent columns per currency: currency 0 uses columns 0
            // and 1, currency 1 uses columns 2 and 3.
            int lowCost = getItemCostLow(tier, currencyId);
            setEscapedLabel(49, baseRow + 7, new StringBuffer().append("").append(formatLong((long) lowCost)).toString());
            int highCost = getItemCostHigh(tier, currencyId);
            setEscapedLabel(49, baseRow + 10, new StringBuffer().append("").append(formatLong((long) highCost)).toString());
            setCellStat(49, baseRow + 5, rowSlot);
            setVisible(49, baseRow + 5, true);
            tier++;
        }
        setEnabled(49, 13, false);
        setVisible(49, 15, false);
        setAltFrame(49, 16, false);
    }

    private static int currencyIndex(String name) {
        // Compared by reference, so 0 comes back only for the very same string object as the
        // "Coin" literal; any other string, even an equal one built at run time, gives 1.
        if (name == "Coin") {
            return 0;
        }
        return 1;
    }

    static void setCurrency(String currency) {
        advanceCounter();
        String s2 = currency;
        // Only an exact, case-sensitive "Cash" gives 0. A null currency throws here, after
        // advanceCounter has already run.
        coinPending = currency.equals("Cash") ? 0 : 1;
        currentCurrency = s2;
        applyActive(15, true, false);
    }

    private static int getItemCostHigh(int tier, int currencyId) {
        return getTableValue(9, tier, 0 + (currencyId << 1) + 1);
    }

    private static int getItemCostLow(int tier, int currencyId) {
        return getTableValue(9, tier, 0 + (currencyId << 1));
    }

    /**
     * -1 means no focused slot; a second call after the reset does nothing.
     */
    public static void clearPendingSelection() {
        if (focusedSlot != -1) {
            setNextState(focusedSlot);
            autoAttack = false;
            focusedSlot = -1;
        }
    }

    /**
     * Linear scan that returns true on the first match and false for an empty array.
     */
    private static boolean containsEntry(byte typeIndex, short value) {
        short[] ss = unitSprites[typeIndex];
        for (int idx = 0; idx < ss.length; idx++) {
            if (ss[idx] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Record layout: one count byte, then four bytes per row from pendingRows, loadBuffer, buffer
     * and pendingExtras at the same index. Three rows give 1 + 3 * 4 = 13 bytes. Nothing is
     * written while pendingRows is null, and write failures are dropped.
     */
    static void saveStoreItems() {
        String recordName = "STOREITEM";
        Object unused = null;
        if (Entity.frameData2 != null) {
            int count;
            int size = (count = Entity.frameData2.length) << 2;
            int pos = 0;
            size++;
            byte[] data;
            byte[] dataOut = data = new byte[size];
            pos++;
            // Only the low 8 bits of the count are stored, so a count above 127 reads back
            // negative as a signed byte. The other three arrays must be at least count long.
            dataOut[0] = (byte) count;
            for (int idx = 0; idx < count; idx++) {
                data[pos++] = Entity.frameData2[idx];
                data[pos++] = Entity.buffer[idx];
                data[pos++] = Entity.buffer2[idx];
                data[pos++] = Entity.itemSlots[idx];
            }
            try {
                Display2.saveRecord(recordName, data);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public static void initNewGame() {
        (playerState = new TreeNode()).type = 0;
        playerState.values = new short[21];
        playerState.values[0] = (short) (TreeNode.findMaxValue(playerState, 0) + 1);
        playerState.values[1] = 0;
        playerState.values[2] = 3000;
        playerState.values[3] = 0;
        playerState.values[4] = 100;
        hitCount = 0;
        playerState.values[5] = 0;
        playerState.values[6] = 0;
        playerState.values[10] = 0;
        playerState.values[11] = 0;
        playerState.values[7] = 1;
        // Whole seconds cast to short, so values past 32767 seconds wrap.
        playerState.values[15] = (short) ((int) (accumulatedTimeMs / 1000));
        playerState.values[14] = 0;
        playerState.values[18] = 0;
        playerState.values[19] = 0;
        Date date = new Date();
        playerState.values[17] = (short) dayOfWeek(date);
        playerState.childCount = 0;
        incrementHits();
        structureTree = new TreeNode();
        playerState.type = 3;
        structureTree.values = new short[1];
        structureTree.values[0] = (short) (TreeNode.findMaxValue(structureTree, 3) + 1);
        structureTree.childCount = 0;
        (questTree = new TreeNode()).type = 5;
        questTree.values = new short[846];
        questTree.childCount = 0;
        saveQuest();
        inputMode = 1;
        selectedUnit = null;
        currentScene = 0;
        sceneStep = 0;
        Entity.phase2 = 1;
        prepared = 0;
        Entity.setPanState((byte) 3);
        needsRestore = false;
        Entity.layer = -1;
        // Wipe every saved record for a fresh start
        try {
            // All deletes share one try, so an exception from one skips every delete after it; the
            // exception is otherwise ignored.
            Display2.deleteRecord("CHARACTER");
            Display2.deleteRecord("CONSUMABLE");
            Display2.deleteRecord("CURRENTLEVEL");
            Display2.deleteRecord("KEYATTRACTION");
            Display2.deleteRecord("STOREITEM");
            Display2.deleteRecord("CASTLELEVEL");
            Display2.deleteRecord("EXISTEDCHAR");
            Display2.deleteRecord("EXISTEDBUILDING");
            Display2.deleteRecord("CHEATTIMER");
        } catch (Exception e) {
        }
        Unit.startLevel = 1;
        Unit.startCount = 1;
        Unit.startStage = 1;
        lastAction = -1;
        // With pendingRows cleared, saveStoreItems writes nothing until it is filled again.
        if (Entity.frameData2 != null) {
            Entity.frameData2 = null;
        }
        if (Entity.buffer != null) {
            Entity.buffer = null;
        }
        if (pinnedIds != null) {
            pinnedIds = null;
        }
        if (extraData != null) {
            extraData = null;
        }
        for (int i = 0; i < 7; i++) {
            saveData[i] = -1;
        }
    }

    /**
     * Returns at once while any listed panel or a dialog is up, when not connected, or when status
     * 136 or 137 is 1. force cannot bypass these returns; it only overrides the menuOpen,
     * transitioning and panel 7 checks further down.
     */
    static void checkAutoSave(boolean force) {
        if (isActive(22) || reloadLevelImages() || isActive(16) || isActive(6) || isActive(8) || isActive(17) || isActive(0) || isActive(34) || isActive(45)) {
            return;
        }
        if (!isConnected() || statusOf(137) == 1) {
            return;
        }
        if (statusOf(136) == 1) {
            return;
        }
        // Does nothing in mode 5 unless panel 47 is active, and nothing in mode 11.
        if (mode != 5 || isActive(47)) {
            if (mode == 11) {
                return;
            }
            // Resources are freed and the flag set before the busy check, so this happens even
            // when no panel switch follows.
            Animation.freeResources();
            System.gc();
            setFlag(63);
            cameraDelay = -1;
            if (((!isConnected() || menuOpen || transitioning || isActive(7)) ? false : true) || force) {
                // busy is set below and never cleared in this method, so later calls skip the
                // panel switch until it is reset elsewhere.
                if (!busy) {
                    if (isActive(42)) {
                        applyActive(42, false, false);
                    }
                    if (isActive(17)) {
                        removeEntry();
                        applyActive(17, false, false);
                    }
                    if (isActive(0)) {
                        removeEntry();
                        applyActive(0, false, false);
                    }
                    Animation.reloadResources();
                    busy = true;
                    int currentMode = mode;
                    processPendingEvents();
                    applyActive(47, false, false);
                    applyActive(37, false, false);
                    applyActive(39, false, false);
                    applyActive(40, false, false);
                    applyActive(22, true, false);
                }
            }
        }
    }

    /**
     * The choice in curEvent[0][0] picks a panel whose id is also stored in curEvent[0][5]. Choice
     * 5 and choices above 9 open nothing, yet eventPhase is still reset and clearPlaneEntities
     * still runs.
     */
    static void applyStartupChoice() {
        int choice = curEvent[0][0];
        int[][] events = curEvent;
        int[][] events1 = curEvent;
        eventPhase = 0;
        switch (choice) {
            case 0:
                curEvent[0][5] = 5;
                applyActive(5, true, true);
                break;
            case 1:
                curEvent[0][5] = 8;
                applyActive(8, true, true);
                break;
            case 2:
                curEvent[0][5] = 3;
                applyActive(3, true, true);
                break;
            case 3:
                curEvent[0][5] = 1;
                applyActive(1, true, true);
                setVisible(10, 4, false);
                break;
            case 4:
                curEvent[0][5] = 1;
                applyActive(1, true, true);
                setEnabled(10, 2, false);
                setVisible(10, 4, false);
                break;
            case 6:
                curEvent[0][5] = 18;
                applyActive(18, true, true);
                break;
            case 7:
                curEvent[0][5] = 4;
                applyActive(4, true, true);
                break;
            case 8:
                curEvent[0][5] = 2;
                applyActive(2, true, true);
                break;
            // Same panel as choices 3 and 4; they differ only in whether cell 2 is enabled and
            // cell 4 shown on layer 10.
            case 9:
                curEvent[0][5] = 1;
                applyActive(1, true, true);
                setEnabled(10, 2, false);
                setVisible(10, 4, true);
                break;
        }
        Entity.clearSlotGroup(0, 4);
    }

    /**
     * True when no active slot has the value 8 bit set in its task flags; also true when
     * slotCount2 is 0.
     */
    static boolean hasNoBlockingItem() {
        boolean result = true;
        for (int idx = 0; idx < slotCount2; idx++) {
            if (activeFlags[idx] && (taskFlags[idx] & 8) != 0) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first slot whose encoding matches, or -1 when none does.
     */
    static int indexOfSlot(int id) {
        for (int slot = 0; slot < slotCount2; slot++) {
            if (encodingTable[slot] == id) {
                return slot;
            }
        }
        return -1;
    }

    private static void buildOptionsPanel() {
        setEnabled(34, 7, false);
        setLabelFromKey(34, 3, 7);
        menuState = 1;
        entryKinds = null;
        entryLabels = null;
        entryCosts = null;
        String musicLabel = textFromCode(43);
        String musicState;
        // Label 79 is used when the option is on and 80 when it is off; the sound line below
        // follows the same rule.
        if (bossActive) {
            musicState = textFromCode(79);
        } else {
            musicState = textFromCode(80);
        }
        // messageArgs is a shared buffer, so slot 0 is set right before each formatText call.
        messageArgs[0] = musicState;
        addEntry((byte) 6, fillPlaceholders(musicLabel, messageArgs, '%'));
        String soundLabel = textFromCode(44);
        String soundState;
        if (dirty2) {
            soundState = textFromCode(79);
        } else {
            soundState = textFromCode(80);
        }
        messageArgs[0] = soundState;
        addEntry((byte) 7, fillPlaceholders(soundLabel, messageArgs, '%'));
        addEntry((byte) 9, textFromCode(10));
        rebuildLayout();
        setMenuState(0, (byte) 1);
        setTextSlot(textFromCode(11));
        setEnabled(34, 4, true);
        setEnabled(34, 5, true);
    }

    /**
     * Phase 0 opens the screen, 1 closes it, 2 handles keys, 3 draws the background, 4 paints the
     * list and 5 applies the action given in arg.
     */
    public static void handleTabScreen(int phase, int arg) {
        if (phase == 0) {
            snapshotLayer(46);
            setEscapedLabel(45, 6, selectedTab == 0 ? textFromCode(1264) : selectedTab == 1 ? textFromCode(1265) : textFromCode(1266));
            currentKey = 45;
            saveStructureTree();
            setFlagBit(indexOfSlot(selectedId), true);
            // The saved tab cursor is restored only while layer 36 is hidden; otherwise tabCursor
            // keeps its value.
            if (!activeFlags[36]) {
                tabCursor = savedTabCursor;
                fireAction(45, tabCells[tabCursor]);
            }
            buildSubMenu();
            setCellFlag(45, tabCells[tabCursor], false);
            listCursor = 0;
            setCellFlag(45, tabCells[tabCursor], true);
            if (!isCurrentChannel(28)) {
                selectChannel(32);
            }
        }
        if (phase == 1) {
            clearPendingTarget();
            showCursor();
            releaseListData();
            resetHud();
            runPhase(46);
            savedTabCursor = 0;
        }
        if (phase == 3) {
            drawBackground();
        }
        if (phase == 4) {
            drawWithClip(gridBounds[0], gridBounds[1], gridBounds[2], gridBounds[3]);
            for (int item = 0; item < 4; item++) {
                if (item == listCursor) {
                    // Each list item spans 12 cells; its second cell gets 139 in field 12 under
                    // the cursor and 140 otherwise.
                    setShortAt(46, item * 12 + 1, 12, 139);
                    if (!isLocked(46, item * 12 + 1)) {
                        setCellFlag(46, item * 12 + 1, true);
                    }
                } else {
                    setShortAt(46, item * 12 + 1, 12, 140);
                }
            }
            drawGroup(46, gridView.getScrollX(), gridView.getScrollY());
            restoreClip();
            ScrollBar panel = gridView;
            Graphics graphics = Display2.graphics;
            int x = gridBounds[0] + gridBounds[2] - 1;
            int y = gridBounds[1];
            int height = gridBounds[3];
            int[] xBounds = gridBounds;
            int[] yBounds = gridBounds;
            int[] wBounds = gridBounds;
            int[] hBounds = gridBounds;
            panel.drawVerticalBar(graphics, x, y, height);
        }
        if (phase == 2) {
            cursorActive = false;
            currentKey = 45;
            // The labelled block lets the down key leave early on an odd cursor, which also skips
            // the tab re-highlight and the list stat refresh below for that frame; the layer and
            // HUD updates after the block still run.
            handleKeys: {
                if (!Display2.isKeyPressed(5) && !Display2.isKeyPressed(11) || currentKey != 45) {
                    if (Display2.isKeyPressed(19) && currentKey == 45) {
                        fireAction(45, 3);
                    } else if (!Display2.isKeyPressed(3) && !Display2.isKeyPressed(10) || currentKey != 45) {
                        if (!Display2.isKeyPressed(4) && !Display2.isKeyPressed(12) || currentKey != 45) {
                            if (!Display2.isKeyPressed(1) && !Display2.isKeyPressed(8) || currentKey != 45) {
                                if ((Display2.isKeyPressed(2) || Display2.isKeyPressed(14)) && currentKey == 45) {
                                    setCellFlag(46, listCells[listCursor], false);
                                    // The cursor stops at the last cell, and the move sound plays
                                    // only when it actually moved.
                                    if (++listCursor >= listCells.length) {
                                        listCursor--;
                                    } else {
                                        selectChannel(35);
                                    }
                                    if (!isLocked(46, listCells[listCursor])) {
                                        setCellFlag(46, listCells[listCursor], true);
                                    }
                                    // Scrolling happens only when moving down onto an even index
                                    // or up onto an odd one, so the list moves two item heights
                                    // per pair of rows.
                                    if (listCursor % 2 == 1) {
                                        break handleKeys;
                                    }
                                    gridView.scrollBy(0, -gridView.getItemExtent(listCursor) << 1);
                                }
                            } else {
                                setCellFlag(46, listCells[listCursor], false);
                                // The cursor stops at 0, and the move sound plays only when it
                                // actually moved.
                                if (--listCursor < 0) {
                                    listCursor++;
                                } else {
                                    selectChannel(35);
                                }
                                if (!isLocked(46, listCells[listCursor])) {
                                    setCellFlag(46, listCells[listCursor], true);
                                }
                                if (listCursor % 2 == 1) {
                                    gridView.scrollBy(0, gridView.getItemExtent(listCursor) << 1);
                                }
                            }
                        } else {
                            setCellFlag(45, tabCells[tabCursor], false);
                            // Tab moves clamp at both ends and reset the list cursor only when the
                            // tab changed.
                            if (tabCursor < tabCells.length - 1) {
                                tabCursor++;
                                fireAction(45, tabCells[tabCursor]);
                                listCursor = 0;
                            }
                        }
                    } else {
                        setCellFlag(45, tabCells[tabCursor], false);
                        if (tabCursor > 0) {
                            tabCursor--;
                            fireAction(45, tabCells[tabCursor]);
                            listCursor = 0;
                        }
                    }
                } else if (isVisible(46, listCells[listCursor]) && !isLocked(46, listCells[listCursor])) {
                    selectChannel(29);
                    int cursor = listCursor;
                    int cell = listCells[listCursor];
                    int entry = cursor;
                    // Only a confirmed cell whose index modulo 12 is 1 acts.
                    switch (cell % 12) {
                        case 1:
                            Display2.clearKeys();
                            selectChannel(29);
                            // Give the confirm sound time to play before switching screens
                            if (dirty2) {
                                // Blocks the calling thread for half a second, and only when sound
                                // is on.
                                try {
                                    Thread.sleep(500L);
                                } catch (Exception e) {
                                }
                            }
                            // tabOffset is 0 on the first tab and 4 on the third, so cursor 2 on
                            // the third tab chooses entry 6.
                            activeRow = entry + tabOffset;
                            applyActive(35, false, false);
                            applyActive(36, true, false);
                            break;
                        default:
                            break;
                    }
                }
                if (layerData[45][tabCells[tabCursor]] != null && !isVisible(45, tabCells[tabCursor])) {
                    setCellFlag(45, tabCells[tabCursor], true);
                }
                if (layerData[46] != null) {
                    short baseStat = defaultScreenData[46][0][6];
                    if (gridView != null) {
                        // While connected, every item's first cell gets the base stat and the
                        // cursor's gets 117; otherwise only cell 0 is marked.
                        if (isConnected()) {
                            for (int item = 0; item < gridView.itemCount; item++) {
                                setCellStat(46, item * 12, baseStat);
                                if (item == listCursor) {
                                    setCellStat(46, item * 12, 117);
                                }
                            }
                        } else {
                            setCellStat(46, 0, 117);
                        }
                    }
                }
            }
            if (layerData[selectedId] != null) {
                updateAnimations(selectedId);
            }
            if (!hudHidden) {
                updateHud();
            }
        }
        if (phase == 5) {
            Display2.clearKeys();
            // No arg selects the second tab; arg 3 closes the screen and resets the tab state.
            switch (arg) {
                case 1:
                    if (selectedTab != 0) {
                        selectChannel(35);
                    }
                    setEscapedLabel(45, 6, textFromCode(1264));
                    tabOffset = 0;
                    tabPage = 0;
                    selectedTab = 0;
                    buildSubMenu();
                    break;
                case 2:
                    if (selectedTab != 2) {
                        selectChannel(35);
                    }
                    setEscapedLabel(45, 6, textFromCode(1266));
                    tabOffset = 4;
                    tabPage = 2;
                    selectedTab = 2;
                    buildSubMenu();
                    break;
                case 3:
                    selectedTab = 0;
                    selectChannel(35);
                    applyActive(35, false, false);
                    setEnabled(2, 0, true);
                    decrementTimer();
                    tabOffset = 0;
                    if (selectedEntity == null || selectedEntity.command == -1) {
                        Entity.deselect();
                    }
                    setPendingTarget(3);
                    tabPage = 0;
                    savedTabCursor = 0;
                    break;
                default:
                    break;
            }
            // Tab highlighting follows arg - 1, and only when that index lies inside tabCells.
            int tab = arg - 1;
            int length = tabCells.length;
            if (tab >= 0 && tab < length) {
                for (int i = 0; i < length; i++) {
                    setCellFlag(45, tabCells[i], tab == i);
                }
            }
        }
    }

    public static void handleStoreScreen(int phase, int action) {
        if (phase == 0) {
            if (statusOf(136) != 1) {
                setPendingTarget(39);
            }
            if (layerData[39][0][7] > 0) {
                layerData[39][0][7] = 0;
            }
            selectChannel(32);
            // While status 136 is 1, cell 11 is disabled and the cursor starts on the second store
            // cell.
            if (statusOf(136) == 1) {
                setUnlocked(39, 11, true);
                screenIndex = 1;
            } else {
                screenIndex = 0;
            }
            processPendingEvents();
            Display2.clearKeys();
            currentKey = 39;
            setCellFlag(39, hudLayout[screenIndex], true);
            setFlagBit(indexOfSlot(selectedId), true);
            updateHud();
            setFlagBit(47, false);
            // offerIndex -1 means the upgrade offer of the focused castle (Unit.finishTurn selects
            // it before opening this screen), priced from column 41 of table 3 for its type;
            // otherwise the price is column 0 of the offer's row in table 17.
            if (offerIndex == -1) {
                setLabel(39, 7, new StringBuffer().append("").append(getTable(3)[Entity.focus.colorIndex][41]).toString());
                setEscapedLabel(39, 8, lookupText(69, 0));
            } else {
                setLabel(39, 7, new StringBuffer().append("").append(getTable(17)[offerIndex][0]).toString());
            }
            if (!storeReady) {
                Entity.loadStore();
            }
        }
        if (phase == 2) {
            inputConsumed = false;
            currentKey = 39;
            // While status 136 is 1 and connected, only keys 5 and 11 get through.
            if ((statusOf(136) != 1 || !isConnected() || Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) && currentKey == 39) {
                switch (Display2.getPressedKey()) {
                    case 3:
                    case 10:
                        setCellFlag(39, hudLayout[screenIndex], false);
                        if (--screenIndex < 0) {
                            screenIndex++;
                            break;
                        }
                        selectChannel(35);
                        break;
                    case 4:
                    case 12:
                        setCellFlag(39, hudLayout[screenIndex], false);
                        if (++screenIndex >= hudLayout.length) {
                            screenIndex--;
                            break;
                        }
                        selectChannel(35);
                        break;
                    case 5:
                    case 11:
                        fireAction(39, hudLayout[screenIndex]);
                        Display2.clearKeys();
                        break;
                    default:
                        break;
                }
                setCellFlag(39, hudLayout[screenIndex], true);
            }
        }
        if (phase == 1) {
            clearPendingTarget();
            offerIndex = -1;
            resetHud();
            decrementTimer();
            setFlagBit(47, true);
            runPhase(39);
        }
        if (phase == 5) {
            switch (action) {
                case 6:
                    {
                        selectChannel(17);
                        Display2.clearKeys();
                        // Action 6 charges column 1 of the offer row through tryPurchase(false,
                        // ...), while action 7 charges column 0 through tryPurchase(true, ...).
                        int price = getTable(17)[offerIndex][1];
                        int spent = 0;
                        if (tryPurchase(false, price)) {
                            Unit.placeItem(getTable(17)[offerIndex][2], offerX, offerY);
                            consumeOffer(offerIndex);
                            setActiveSimple(29, false);
                        }
                        // The selection is kept only when the selected entity has a column offset
                        // other than -1.
                        if (selectedEntity != null && selectedEntity.command != -1) {
                            break;
                        }
                        Entity.deselect();
                        break;
                    }
                case 7:
                    Display2.clearKeys();
                    if (statusOf(136) == 1) {
                        triggerEvents(2, 39, 7, -1);
                    }
                    // While an upgrade is pending, action 7 buys the upgrade instead of the offer
                    // and leaves the offer untouched.
                    if (Entity.cancelCode == 1) {
                        purchaseSource = 5;
                        if (tryPurchase(true, getTable(3)[Entity.focus.colorIndex][41])) {
                            Entity.selectedId = 1;
                            selectChannel(10);
                            setActiveSimple(29, false);
                            setActiveSimple(39, true);
                            Entity.cancelCode = -1;
                        }
                        break;
                    }
                    purchaseSource = 6;
                    if (tryPurchase(true, getTable(17)[offerIndex][0])) {
                        // With status 136 at 1 the offer is consumed without placing an item.
                        if (statusOf(136) != 1) {
                            Unit.placeItem(getTable(17)[offerIndex][2], offerX, offerY);
                        }
                        selectChannel(10);
                        consumeOffer(offerIndex);
                        setActiveSimple(29, false);
                    }
                    break;
                case 11:
                    Display2.clearKeys();
                    if (Entity.cancelCode == 1) {
                        Entity.cancelCode = -1;
                    }
                    selectChannel(35);
                    setActiveSimple(29, false);
                    if (selectedEntity != null && selectedEntity.command != -1) {
                        break;
                    }
                    Entity.deselect();
                    break;
                default:
                    break;
            }
        }
        if (phase == 3) {
            drawBackground();
        }
    }

    private static void activateSlot(int row, int itemRow) {
        scroller.clearScroll();
        scroller.clearScroll();
        // For any row of 0 or more, cell % 7 is 3, so the switch below always takes case 3; row 2
        // gives cell 17.
        int cell = row * 7 + 3;
        if (!isLocked(27, cell)) {
            setCellFlag(27, cell, true);
        }
        // The slot acts only when itemRow matches itemY.
        if (row != -1 && cell != -1 && itemRow == itemY) {
            if (!isLocked(27, cell)) {
                // The entry is read at the static rowBase, not at row: byte 0 is the owner id and
                // byte 2 the unit type.
                int rowBase = MenuScreen.rowBase;
                int cellCopy = cell;
                int baseCopy = rowBase;
                switch (cellCopy % 7) {
                    case 3: {
                        Display2.clearKeys();
                        ownerId = (byte) entryData[baseCopy * entryStride];
                        selectChannel(29);
                        // The unit found is dereferenced below, so a null result throws
                        // NullPointerException.
                        Entity unit = Entity.getUnit(entryData[baseCopy * entryStride + 2]);
                        selectChannel(29);
                        setNextState(5);
                        runPhase(27);
                        runPhase(17);
                        prepared = 1;
                        if (hasCounter()) {
                            resetCounter();
                        }
                        Entity.panToPlayer(unit);
                        unit.moving = true;
                        selectedEntity = unit;
                        releaseHold();
                        break;
                    }
                }
            }
        }
    }

    public static void handleEvent(int event, int value) {
        if (event == 0) {
            GameState.cursorActive = false;
            saveStructureTree();
            GameState.pendingRedraw = true;
            setFlagBit(indexOfSlot(GameState.selectedId), true);

            // The label text is only built when both amount and item are non-zero. Event 1 clears
            // both together.
            if (GameState.pendingAmount != 0 && GameState.pendingItem != 0) {
                // Writes the cell's current value back once, then clears the flag so later events
                // skip it.
                if (GameState.needClear) {
                    GameState.setShortAt(10, 1, 3, GameState.layerData[10][1][3]);
                    GameState.needClear = false;
                }
                GameState.setEscapedLabel(10, 3, GameState.textFromCode(16));
                // "#1" is replaced before "#2", so a "#2" inside the item text is also replaced by
                // the amount. For example, an amount of 5 becomes the text "5".
                GameState.setEscapedLabel(10, 1,
                        GameState.replaceAllOccurrences(
                                GameState.replaceAllOccurrences(GameState.textFromCode(138),
                                        "#1", GameState.lookupText(GameState.pendingItem, 1)),
                                "#2", "" + GameState.pendingAmount)
                );
                GameState.incrementCounter();
                GameState.selectChannel(1);
            } else {
                if (GameState.needClear) {
                    GameState.setShortAt(10, 1, 3, GameState.layerData[10][1][3]);
                    GameState.needClear = false;
                }
                GameState.setEscapedLabel(10, 1, GameState.currentTitle);
                GameState.setEscapedLabel(10, 3, GameState.currentSubtitle);
            }
            incrementTimer();
        }

        if (event == 1) {
            if (GameState.activeCount2 == 0 && !GameState.isActive(43)) {
                GameState.showCursor();
            }
            if (GameState.pendingAmount != 0 && GameState.pendingItem != 0) {
                GameState.pendingAmount = 0;
                GameState.pendingItem = 0;
                releaseHold();
            }
            if (GameState.isActive(15)) {
                // coinPending must be a valid index into pendingIds.
                setCellFlag(49, GameState.pendingIds[GameState.coinPending], true);
            }
            if (GameState.optionLevel == 0) {
                handleSelection(GameState.pressX, GameState.itemX);
            }
        }

        if (event == 2) {
            GameState.currentKey = 10;
            if (Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) {
                fireAction(10, 2);
                final int canRetry = (Entity.focus != null && (Entity.focus.type == 3 || Entity.focus.type == 10) && GameState.isActive(43)) ? 1 : 0;
                if (!GameState.isActive(15) && GameState.isActive(39) && canRetry == 0 && !GameState.isActive(43)) {
                    GameState.showCursor();
                }
            }
        }

        if (event == 3) {
            if (GameState.pendingRedraw) {
                GameState.pendingRedraw = false;
            }
            GameState.updateAnimations(GameState.selectedId);
            drawBackground();
            setCellFlag(10, 2, true);
        }

        if (event == 5 && value == 2) {
            Display2.clearKeys();
            GameState.selectChannel(29);
            GameState.applyActive(1, false, false);
            if (!GameState.introShown) {
                GameState.introShown = true;
            }
            if (GameState.curEvent[0][2] >= 0) {
                handleMenuAction(1);
            }
            popQueue();
            if (GameState.isActive(34)) {
                setCellFlag(21, GameState.slotEvents[GameState.slotEventIndex], true);
            }
            if (GameState.isActive(45) && !GameState.slotActive) {
                setCellFlag(13, GameState.slotIds[GameState.slotCursor], true);
            }
            if (GameState.allEntriesDone() && GameState.labels[10][1] != null) {
                final String onlineText = GameState.textFromCode(5310);
                // Only acts while label (10, 1) still shows text 5310.
                if (GameState.labels[10][1].equals(onlineText)) {
                    GameState.updateSelection(true, GameState.selectedEntity, (byte) 0);
                    GameState.setEnabled(6, 3, GameState.isConnected() & true);
                }
            }
        }
    }

    public static void handleStatusEvent(int event, int value) {
        if (event == 0) {
            GameState.cursorActive = false;
            saveStructureTree();
            GameState.needRefresh2 = true;
            // The busy count is raised here and lowered in event 1, both only while connected. It
            // stays balanced only if the connection state is the same at both points.
            if (GameState.isConnected()) {
                GameState.applyActive(42, false, true);
                GameState.applyActive(39, false, true);
                incrementTimer();
            }
            GameState.setVisible(8, 4, true);
            if (GameState.isConnected()) {
                incrementBusyCount();
            }

            if (!GameState.canSave) {
                if (!GameState.isActive(34) && !GameState.isActive(45)) {
                    GameState.setVisible(8, 4, true);
                } else {
                    GameState.setVisible(8, 4, false);
                }
                if (GameState.isActive(45)) {
                    for (int slot = 0; slot <= 4; slot++) {
                        // Flag 45 moves each of rows 0 to 4 right by 53. Flag 34 writes the
                        // current x back unchanged.
                        GameState.setShortAt(8, slot, 3, GameState.layerData[8][slot][3] + 53);
                    }
                }
                if (GameState.isActive(34)) {
                    for (int slot = 0; slot <= 4; slot++) {
                        GameState.setShortAt(8, slot, 3, GameState.layerData[8][slot][3]);
                    }
                }
            }

            if (!GameState.canSave && GameState.currentScene == 10) {
                GameState.deferredFlag = true;
                GameState.deferredCountdown = 10;
            }

            GameState.statusOf(137);
            // -1 means no offset is set, and the cell keeps its layout position.
            if (GameState.menuOffsetX != -1) {
                GameState.setShortAt(8, 0, 5, GameState.menuOffsetX);
            }
            if (GameState.menuOffsetY != -1) {
                GameState.setShortAt(8, 0, 6, GameState.menuOffsetY);
                // At y 12 the original x is kept in savedOffset and the cell moves right by half
                // the measured width. For example, x 100 with width 40 becomes 120. Event 1 puts
                // the original back.
                if (GameState.menuOffsetY == 12) {
                    GameState.savedOffset = GameState.layerData[8][0][3];
                    final int c = GameState.sprites[1][GameState.menuOffsetX].getFrameWidth(GameState.menuOffsetY);
                    GameState.setShortAt(8, 0, 3, GameState.savedOffset + (c >> 1));
                }
            }
        }

        if (event == 1) {
            // Zero means nothing was saved, so an original x of 0 is not restored.
            if (GameState.savedOffset != 0) {
                GameState.setShortAt(8, 0, 3, GameState.savedOffset);
                GameState.savedOffset = 0;
            }
            if (!GameState.isConnected() && GameState.pageIndex == 6 && GameState.tabIndex == 3) {
                GameState.nextPage = 3;
            }
            if (GameState.isConnected()) {
                GameState.applyActive(39, true, true);
                decrementBusyCount();
            }
            if (!GameState.isActive(33) && !GameState.isActive(6)) {
                decrementTimer();
            }
            if (!GameState.isActive(15)) {
                GameState.showCursor();
            }
        }

        if (event == 3) {
            if (GameState.needRefresh2) {
                // Channel 32 is chosen only on the first refresh, and never in scene 10 or 28 or
                // while channel 24 is current.
                if (GameState.pendingEntry == 0) {
                    if (GameState.currentScene != 28 && GameState.currentScene != 10 && !GameState.isCurrentChannel(24)) {
                        GameState.selectChannel(32);
                    }
                    GameState.pendingEntry = 1;
                } else {
                    byte entry = GameState.pendingEntry;
                }
                GameState.needRefresh2 = false;
            }
            GameState.updateAnimations(GameState.selectedId);
            int pos;
            int c;
            // Levels from 14 up are measured with sprite 16, and lower levels with sprite 53.
            if ((pos = getCellLevel(0)) >= 14) {
                c = GameState.sprites[1][16].getFrameWidth(pos);
            } else {
                c = GameState.sprites[1][53].getFrameWidth(pos);
            }
            final short anchorX = GameState.layerData[8][0][3];
            final short spriteIndex = GameState.layerData[8][1][5];
            final int level1 = getCellLevel(1);
            // Right-align the row so it ends just left of the centred label
            final int targetX = anchorX - ((c >> 1) + GameState.sprites[1][spriteIndex].getFrameWidth(level1) + 2);
            final short baseX = GameState.defaultScreenData[8][1][3];
            // Rows 1, 2 and 4 move by the same shift from their defaults, which keeps their
            // spacing. With anchorX 200, c 40 and a measured width of 30, targetX is 200 - (20 +
            // 30 + 2) = 148. If baseX is 120, shift is 28 and row 2 moves from its default 150 to
            // 178.
            final int shift = targetX - baseX;
            GameState.setShortAt(8, 1, 3, baseX + shift);
            GameState.setShortAt(8, 2, 3, GameState.defaultScreenData[8][2][3] + shift);
            GameState.setShortAt(8, 4, 3, GameState.defaultScreenData[8][4][3] + shift);
        }

        if (event == 2) {
            GameState.cursorActive = false;
            GameState.currentKey = 8;
            if (GameState.bonusArmed && GameState.isConnected()) {
                // The countdown adds frameDelta each frame. It fires once 2500 units have
                // accumulated, or at once if an active actor exists, and it restarts from -1.
                if ((GameState.bonusCountdown += Display2.frameDelta) >= 2500 || Entity.focus != null) {
                    GameState.bonusCountdown = -1;
                    GameState.applyActive(8, false, false);
                    GameState.applyActive(39, true, true);
                    GameState.bonusArmed = false;
                    if (GameState.curEvent[0][2] >= 0) {
                        handleMenuAction(1);
                    }
                }
            }
            setCellStat(8, 1, 72);
            if (event == 2) {
                // Within scenes 10 to 12, offline, the key is honoured only while a type 7 unit
                // exists.
                if (GameState.isConnected() || GameState.currentScene < 10 || GameState.currentScene > 12 || Entity.getUnit(7) != null) {
                    if ((Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) && GameState.currentKey == 8) {
                        Display2.clearKeys();
                        if (GameState.isConnected() && GameState.statusOf(137) == 1) {
                            GameState.triggerEvents(2, 8, 3, -1);
                        }
                        if (GameState.isVisible(8, 3)) {
                            fireAction(8, 3);
                        }
                    }
                }
            }
        }

        if (event == 5 && value == 3) {
            Display2.clearKeys();
            // Layer field 10 of row 4 being non-zero chooses channel 17.
            if (GameState.layerData[8][4][10] != 0) {
                GameState.selectChannel(17);
            }
            if (GameState.isConnected()) {
                GameState.applyActive(8, false, false);
                GameState.applyActive(39, true, true);
            }
            final int[][] curEvents = GameState.curEvent;
            handleMenuAction(1);
        }
    }

    static void handleSelection(final int row, final int column) {
        // Layer 23 holds 41 cells per row; the cell at column of the row takes the highlight. The
        // confirm column (itemY) presses the row's button (itemX), as a tap on it does.
        setCellFlag(23, row * 41 + column, true);
        if (column == GameState.itemY) {
            handleAction(row, row * 41 + GameState.itemX);
        }
    }

    private static void handleSelection2(final int index, final int mode) {
        GameState.selectChannel(35);
        GameState.menuTab = 3;
        final Unit activeUnit = Entity.focus;
        Entity.paused2 = false;
        // Any mode other than 2 or 8 places no cursor but still moves to state 5.
        if (mode == 2) {
            Entity.spawnFocusEntity(0, 2, GameState.unitStats[index][0], 0);
        } else if (mode == 8) {
            Entity.spawnFocusEntity(0, 8, GameState.itemStats[index][0], 0);
        }
        setNextState(5);
    }

    static void handleAction(final int index0, final int mode) {
        // index0 is the raw row and stays in use for slotFlags, slotValues and applyFlags. index
        // is the row remapped through the table for the current optionLevel.
        int index = index0;
        // Only optionLevel 3 sets this; it reaches handleSelection2 as the mode, so only owner
        // slots 2 and 8 place a cursor.
        byte ownerSlot = 0;
        if (GameState.optionLevel != 0) {
            if (GameState.optionLevel == 2) {
                // Levels 1 and 2 also record the drop cost of the remapped row.
                index = findRowIndex(GameState.getTableValue(10, index, 1));
                GameState.dropCost = GameState.itemStats[index][18];
            } else if (GameState.optionLevel == 1) {
                index = GameState.sortOrder[index];
                GameState.dropCost = GameState.unitStats[index][43];
            } else if (GameState.optionLevel == 3) {
                ownerSlot = Entity.buffer[index];
                index = Entity.frameData2[index];
            }
        }

        // Modes are taken modulo 41, so 42 acts like 1 and 79 acts like 38.
        switch (mode % 41) {
            case 1:
                Entity.paused2 = false;
                if (GameState.optionLevel == 3) {
                    handleSelection2(index, ownerSlot);
                    return;
                }
                if (GameState.optionLevel == 1 || GameState.optionLevel == 2) {
                    selectOption(index, GameState.optionLevel);
                    if ((GameState.optionLevel == 4 || GameState.optionLevel == 1) && !GameState.isConnected()) {
                        Display2.holdTimer = 800;
                    }
                    return;
                }
                // Each row owns three consecutive cells, for example row 2 owns cells 6, 7 and 8.
                // Cells holding -1 are skipped, and firstSlot stays -1 when all three are -1.
                // index is cast to byte, so it must fit in a byte.
                if (GameState.classStats[index][7] <= GameState.getBalance() && !GameState.isDemo) {
                    GameState.firstSlot = -1;
                    for (int cell = index0 * 3; cell < index0 * 3 + 3; cell++) {
                        if (GameState.panelSlots[cell] != -1) {
                            GameState.panelSlots[cell] = (byte) index;
                            if (GameState.firstSlot == -1) {
                                GameState.firstSlot = (byte) cell;
                            }
                        }
                    }
                    GameState.cooldownTicks = 0;
                    GameState.applyActive(38, true, false);
                    GameState.selectChannel(35);
                    break;
                } else {
                    GameState.addMenuItemWithHelp(GameState.textFromCode(7179), GameState.textFromCode(120));
                    GameState.selectChannel(28);
                    return;
                }
            case 2:
                Entity.paused2 = false;
                if (GameState.optionLevel == 3) {
                    GameState.selectionFlag = 0;
                    handleSelection2(index, ownerSlot);
                    return;
                }
                GameState.selectionFlag = 0;
                selectOption(index, GameState.optionLevel);
                if ((GameState.optionLevel == 4 || GameState.optionLevel == 1) && !GameState.isConnected()) {
                    Display2.holdTimer = 800;
                }
                return;
            case 38:
                GameState.selectChannel(28);
                GameState.buyPending = !GameState.buyPending;
                if (GameState.optionLevel == 2) {
                    applyFlags(index0, false);
                    return;
                }
                applyFlags(index0, false);
                // The -1000 marker is written only outside optionLevel 2.
                GameState.slotValues[index0] = -1000;
                return;
            case 9:
                Display2.clearKeys();
                if (GameState.optionLevel == 0 || GameState.optionLevel == 1) {
                    // At levels 0 and 1 a second press cancels the armed purchase. Offline, that
                    // cancel also calls resetState. Level 2 always re-arms, and any other level
                    // only gets channel 17.
                    if (GameState.buyPending) {
                        GameState.buyPending = false;
                        applyFlags(index0, false);
                        GameState.selectChannel(28);
                        if (!GameState.isConnected()) {
                            resetState(true);
                        }
                    } else {
                        GameState.selectChannel(35);
                        GameState.buyPending = true;
                        applyFlags(index0, true);
                    }
                } else if (GameState.optionLevel == 2) {
                    GameState.selectChannel(35);
                    GameState.buyPending = true;
                    applyFlags(index0, true);
                } else {
                    GameState.selectChannel(17);
                }
                return;
            default:
                break;
        }
    }

    private static void layoutItemList() {
        final ScrollBar panel = GameState.panelWidget;
        final int delta = Display2.frameDelta;
        panel.updateScroll();

        GameState.setVisible(13, 17, GameState.slotCount > 4 && GameState.panelWidget.getScrollX() < 0);
        GameState.setVisible(13, 18, GameState.slotCount > 4 && GameState.panelWidget.getScrollX() > -(GameState.panelWidget.getTotalLength() - 128));

        final int span;
        // Six rows share the span. Two slots fill one row, so visibleCount rounds up: 5 slots give
        // 3 rows.
        final int step = (span = GameState.defaultScreenData[13][16][2] - GameState.defaultScreenData[13][11][2]) / 6;
        final int visibleCount = GameState.slotCount / 2 + (GameState.slotCount % 2 == 0 ? 0 : 1);
        // The shift binds looser than the subtraction, so this is half the unused span. With span
        // 300, step 50 and 3 rows, the offset is (300 - 150) >> 1 = 75, which centres the used
        // rows. More than 12 slots make it negative.
        final int offset = span - step * visibleCount >> 1;

        // pressX counts slots and there are two slots per row, so slot 5 is in row 2.
        final int center = GameState.pressX / 2;
        for (int row = 0; row < 6; row++) {
            if (row < visibleCount) {
                GameState.setShortAt(13, row + 11, 2, GameState.defaultScreenData[13][row + 11][2] + offset);
                setCellFlag(13, row + 11, center == row);
            }
            if (visibleCount == 1) {
                GameState.setEnabled(13, row + 11, row < visibleCount - 1 && !GameState.slotActive);
            } else {
                GameState.setEnabled(13, row + 11, row < visibleCount && !GameState.slotActive);
            }
        }

        // The final arrow visibility depends on the focused row: up appears past row 0 and down
        // appears before the last used row. Both are hidden while a slot is active.
        GameState.setVisible(13, 17, center > 0 && !GameState.slotActive);
        GameState.setVisible(13, 18, center < visibleCount - 1 && !GameState.slotActive);
    }

    static void updateSlots() {
        for (int i = 0; i < 3; i++) {
            GameState.setEnabled(4, i + 2, false);
            setCellFlag(4, i + 2, false);
            GameState.setVisible(4, i + 7, false);
        }
        // Assumes activeCount2 is at most 3, since only cells 2 to 4 are cleared above.
        for (int i = 0; i < GameState.activeCount2; i++) {
            GameState.setEnabled(4, i + 2, true);
            GameState.setVisible(4, i + 7, GameState.entries[GameState.activeIndices[i]][8] > 0);
            GameState.setShortAt(4, i + 2, 19, GameState.entries[GameState.activeIndices[i]][10]);
            GameState.setShortAt(4, i + 2, 18, 21);
        }
    }

    public static void handleWorldEvent(final int event, final int value) {
        if (event == 0) {
            GameState.subState = 6;
            GameState.currentKey = 6;
            resetWorldScreen();
            GameState.updateObjects();
            // If any of statuses 136, 137 or 138 is 1, the cursor, the selection and cells 11 and
            // 12 are left as they were.
            if (GameState.statusOf(136) == 1 || GameState.statusOf(138) == 1 || GameState.statusOf(137) == 1) {
                return;
            }
            // Steps back one place and wraps within 0 to 7. Adding 7 before the modulo keeps the
            // result non-negative, so 0 becomes 7.
            GameState.cursorIndex = (byte) ((GameState.cursorIndex + 8 - 1) % 8);
            GameState.selectedUnit = null;
            if (GameState.menuCount <= 0) {
                GameState.updateSelection(true, GameState.selectedUnit, (byte) 0);
            }
            GameState.setVisible(6, 11, false);
            GameState.setVisible(6, 12, false);
        }

        if (event == 2) {
            if (GameState.playerState.values[7] >= 99 && GameState.activeCount2 <= 0) {
                GameState.setShortAt(6, 0, 10, 0);
                GameState.setAltFrame(6, 2, false);
            } else if (GameState.activeCount2 <= 0) {
                GameState.setVisible(6, 4, false);
            }
            GameState.updateAnimations(GameState.selectedId);
            GameState.currentKey = 6;
            int flag = 0;

            if (GameState.taskState[39] == 0) {
                if ((Display2.isKeyPressed(19) && (GameState.currentKey == 6) && GameState.subState == 6) || GameState.subState == 38) {
                    // Sub-state 38 swallows exactly one frame and then returns to 6.
                    if (GameState.subState == 38) {
                        GameState.subState = 6;
                        return;
                    }
                    if (GameState.isVisible(6, 3) && Entity.mode == 2) {
                        if (GameState.isActive(8) && GameState.isConnected()) {
                            return;
                        }
                        if (!GameState.isConnected() && GameState.isActive(40)) {
                            return;
                        }
                        fireAction(6, 3);
                    }
                } else if ((Display2.isKeyPressed(18) && (GameState.currentKey == 6) && !GameState.isActive(33))) {
                    if (GameState.counter <= 0) {
                        return;
                    }
                    if (((GameState.taskFlags[39] & 1) != 0)) {
                        return;
                    }
                    if (!GameState.isVisible(6, 0)) {
                        return;
                    }
                    fireAction(6, 0);
                }
            }

            switch (GameState.taskState[39]) {
                case 1:
                    GameState.scrollPos += Display2.frameDelta;
                    final int base = GameState.scrollBase;
                    final int pos = GameState.scrollPos;
                    final int limit = GameState.scrollLimit;
                    final int base2 = GameState.scrollBase;
                    // The scroll started by event 6 ends once more than 160 units of frameDelta
                    // have passed.
                    if (GameState.scrollPos > 160) {
                        GameState.taskState[39] = 0;
                    }
                    break;
                case 2:
                    GameState.applyActive(39, false, false);
                    break;
                default:
                    break;
            }

            if (GameState.subState == 21 || GameState.subState == 28 || GameState.subState == 42 || GameState.subState == 32) {
                GameState.subState = 6;
            }

            byte[] extra;
            if ((extra = GameState.extraData) != null) {
                if (GameState.canSave) {
                    if (extra != null) {
                        final byte[] values = extra;
                        final int[] timers = new int[extra.length];
                        if (values != null) {
                            Entity unit = null;
                            for (int i = 0; i < values.length; i++) {
                                timers[i] = 999;
                                if ((unit = Entity.getUnit(values[i])) != null && (unit.command == 100 || unit.level == 102)) {
                                    if (unit.command == 100) {
                                        // Remaining time is the duration minus the elapsed time. A
                                        // 3000 ms duration started 3200 ms ago gives -200, which
                                        // counts as expired. Units not found or not in either
                                        // state keep 999.
                                        timers[i] = unit.duration - (int) (GameState.accumulatedTimeMs - unit.startTime);
                                    } else if (unit.level == 102) {
                                        timers[i] = unit.timeoutMs - (int) (GameState.accumulatedTimeMs - unit.lastTick);
                                    }
                                }
                            }
                        }
                        final int[] timersCopy = timers;
                        for (int i = 0; i < extra.length; i++) {
                            final byte slot = extra[i];
                            Entity unit;
                            // A timer at or below zero can only come from a unit found in the loop
                            // above, so findByType is expected to return it again here. A saveData
                            // entry of -1 marks a free slot, and each slot is filled once. Entity
                            // types 3 and 7 never fill one.
                            if (timersCopy[i] <= 0 && GameState.saveData[slot] == -1 && ((unit = Entity.getUnit(extra[i])).command == 100 || unit.level == 102)) {
                                if (unit.unitType != 3 && unit.unitType != 7) {
                                    GameState.saveData[slot] = extra[i];
                                    GameState.selectChannel(9);
                                }
                            }
                        }
                    }
                }
            }

            int found = 0;
            if (GameState.extraData != null) {
                for (int j = 0; j < GameState.extraData.length; j++) {
                    final byte slot = GameState.extraData[j];
                    if (GameState.saveData[slot] != -1 && GameState.canSave) {
                        final boolean found2;
                        if (!(found2 = GameState.saveData[slot] != -1)) {
                            GameState.stage = 2;
                        }
                        if (found2 && GameState.stage == 2) {
                            GameState.stage = 1;
                            GameState.selectChannel(9);
                        }
                        if (Entity.cycle != 2) {
                            GameState.setVisible(6, 11, found2);
                            GameState.setVisible(6, 12, found2);
                        }
                        if (found2) {
                            if (GameState.isActive(40)) {
                                if (GameState.taskState[40] == 0) {
                                    final int[] is;
                                    GameState.fillBounds(is = new int[4], 5, 2);
                                    GameState.setShortAt(6, 11, 3, is[1]);
                                    GameState.setShortAt(6, 12, 3, is[1]);
                                } else {
                                    resetCell(6, 11, 3);
                                    resetCell(6, 12, 3);
                                }
                            } else {
                                resetCell(6, 11, 3);
                                resetCell(6, 12, 3);
                            }
                        }
                    }
                }
            }

            // Zero applies the flags every frame, a positive value counts down first, and a
            // negative value skips both.
            if (GameState.cellFlagDelay == 0) {
                setCellFlag(6, 6, false);
                setCellFlag(6, 3, GameState.isActive(40));
                setCellFlag(6, 0, GameState.isActive(42));
            } else if (GameState.cellFlagDelay > 0) {
                GameState.cellFlagDelay--;
            }

            int hit = 0;
            if (GameState.activeCount2 == 0) {
                for (int i = 0; i < Entity.grid[0][0].length; i++) {
                    final Entity unit;
                    if ((unit = Entity.grid[0][0][i]) != null) {
                        if (GameState.selectedUnit != null) {
                            if ((GameState.selectedUnit.secondaryAnim != null && GameState.selectedUnit.alerted)) {
                                final Animation sprite = GameState.selectedUnit.secondaryAnim;
                                Object o = null;
                                if (sprite.animType == 36 || GameState.selectedUnit.secondaryAnim.animType == 37) {
                                    hit = 1;
                                } else {
                                    hit = 0;
                                }
                            } else {
                                hit = 0;
                            }
                        }
                        final byte team = unit.kind;
                        // The scan stops at the first board unit whose team is in the queue. hit
                        // depends only on the selected unit's effect.
                        final int found3 = GameState.findEntryIndex(GameState.queueIndices, team, -1);
                        flag = 0;
                        if (found3 >= 0) {
                            break;
                        }
                    }
                }
            }

            if (GameState.canSave && GameState.isActive(39) && Entity.cycle != 2 && Entity.cycle != 1) {
                final boolean entriesDone = GameState.allEntriesDone();
                // Cell 0 is enabled when there are active entries, or when the selected unit is
                // busy with effect 36 or 37, but only while some entry is not done and no menu is
                // open.
                final boolean enable = ((GameState.activeCount2 > 0 || hit != 0) && !(entriesDone) && GameState.menuCount <= 0);
                GameState.setEnabled(6, 0, enable);
                GameState.setVisible(6, 1, enable);
                GameState.setVisible(6, 4, GameState.activeCount2 == 0 && hit != 0 && !(entriesDone));
                GameState.setAltFrame(6, 2, GameState.activeCount2 > 0 && !(entriesDone));
            }
        }

        if (event == 6) {
            // The scroll starts 100 below the limit taken from the layer, and event 2 advances it.
            GameState.scrollLimit = GameState.layerData[6][0][2];
            GameState.scrollBase = GameState.scrollLimit - 100;
            GameState.scrollPos = 0;
            int flag = 0;
            GameState.taskState[39] = 1;
        }

        if (event == 7) {
            final short[][][] layers = GameState.layerData;
            final int limit = GameState.scrollLimit;
            int flag = 0;
            // State 2 makes the next event 2 call applyActive(39, false, false).
            GameState.taskState[39] = 2;
        }

        if (event == 5) {
            int flag = 0;
            // While a scroll is running, flag 34 blocks input.
            if (GameState.taskState[39] != 0) {
                if (GameState.isActive(34)) {
                    return;
                }
            }
            // Input is ignored during cycle 1, while clicks are pending, or unless Entity.mode is 2.
            if (Entity.cycle == 1 || Entity.clickCount > 0 || Entity.mode != 2) {
                return;
            }
            switch (value) {
                case 0:
                    if (GameState.activeCount2 == 0) {
                        for (int i = 0; i < Entity.grid[0][0].length; i++) {
                            final Entity unit;
                            if ((unit = Entity.grid[0][0][i]) != null) {
                                if (GameState.isVisible(6, 0)) {
                                    // Assumes selectedUnit is non-null whenever cell (6, 0) is
                                    // visible.
                                    if ((GameState.selectedUnit.secondaryAnim != null && GameState.selectedUnit.alerted && (GameState.selectedUnit.secondaryAnim.animType == 36 || GameState.selectedUnit.secondaryAnim.animType == 37))) {
                                        final byte team = unit.kind;
                                        final int found3;
                                        if ((found3 = GameState.findEntryIndex(GameState.queueIndices, team, -1)) >= 0) {
                                            unit.secondaryAnim.setAnimation(-1, -1);
                                            unit.alerted = false;
                                            Entity.current = unit;
                                            GameState.selectEntry(false, unit);
                                            GameState.selectedUnit = null;
                                            GameState.updateSelection(true, GameState.selectedUnit, (byte) 0);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    }
                    if (Entity.focus != null && !GameState.locked && GameState.cheatLevel == 0 && Entity.layer == -1) {
                        Entity.focus = null;
                    }
                    if (Entity.hovered != null) {
                        Entity.hovered = null;
                    }
                    GameState.applyActive(40, false, true);
                    // Toggles flag 42. If it was off, or its state is 2, the flag is switched on
                    // and the method returns. Otherwise it is switched off, and flag 33 is cleared
                    // too if set.
                    if (!(GameState.isActive(42) && GameState.taskState[42] != 2)) {
                        GameState.applyActive(42, true, true);
                        return;
                    }
                    GameState.selectChannel(31);
                    GameState.applyActive(42, false, true);
                    if (!GameState.isActive(33)) {
                        break;
                    }
                    GameState.applyActive(33, false, true);
                    return;
                case 3:
                    if (Entity.mode != 2) {
                        return;
                    }
                    if (!GameState.isActive(40)) {
                        GameState.selectChannel(33);
                    } else {
                        GameState.selectChannel(31);
                    }
                    GameState.applyActive(42, false, true);
                    // Toggles flag 40 in the same way as flag 42. The channel is chosen from the
                    // value before the toggle.
                    if (!(GameState.isActive(40) && GameState.taskState[40] != 2)) {
                        GameState.applyActive(40, true, true);
                    } else {
                        GameState.applyActive(40, false, true);
                    }
                    if (!GameState.isConnected()) {
                        processPendingEvents();
                        GameState.applyActive(8, false, false);
                        GameState.currentKey = 5;
                        break;
                    } else {
                        return;
                    }
                case 6:
                    if (!Entity.canAct(GameState.selectedUnit)) {
                        GameState.selectChannel(28);
                        return;
                    }
                    GameState.selectChannel(35);
                    // The locked flag makes the commit happen only once. The canAct check and the
                    // channel still run on every press.
                    if (GameState.locked) {
                        return;
                    }
                    setCellFlag(6, 6, true);
                    GameState.locked = true;
                    GameState.switchPending = true;
                    if (Entity.hovered != null) {
                        Entity.hovered = null;
                    }
                    Entity.panToPlayer(GameState.selectedUnit);
                    GameState.selectedUnit.moving = true;
                    shiftCell(4, 5, -2);
                    break;
                default:
                    break;
            }
        }
    }

    static void refreshFlags() {
        if (GameState.isConnected()) {
            return;
        }
        final int hintValue = GameState.lastHintValue;
        final int hint = GameState.lastHint;
        GameState.menuOpen = true;
        // A negative hint or hint 22 leaves the menu open. Any other hint restores the flag saved
        // for its slot.
        if (hint >= 0 && hint != 22) {
            final int slot = indexOfSlot(hint);
            GameState.menuOpen = GameState.prevActiveFlags[slot];
        }
        if (!GameState.isConnected() && (GameState.tabIndex == 0 || GameState.tabIndex == 1)) {
            Unit.hideInfo = false;
        }
    }

    private static void removeEntry(final int index) {
        final int[] ids = GameState.collectIds(GameState.activeIndices[index]);
        // Label ids are stored relative to the base of the range each id falls in
        int threshold = 3072;
        // The range base starts at 3072 and is only raised, never lowered, as later ids are
        // checked.
        for (int j = 0; j < ids.length; j++) {
            if (ids[j] > GameState.thresholds[1]) {
                threshold = 5120;
            } else if (ids[j] > GameState.thresholds[0]) {
                threshold = 4096;
            }
            final int key = ids[j] - threshold;
            int found = -1;
            for (int n = 0; n < GameState.labelIds.length; n++) {
                if (GameState.labelIds[n] == key) {
                    found = n;
                    break;
                }
            }
            if (found >= 0) {
                GameState.labels2[found] = null;
            }
        }

        // The new arrays assume every id removed exactly one label. If fewer matched, the surplus
        // non-null labels past the end are dropped by the count guard. If more ids than labels
        // exist, the array size goes negative and construction throws.
        final String[] kept = new String[GameState.labels2.length - ids.length];
        final short[] keptIds = new short[kept.length];
        int count = 0;
        for (int k = 0; k < GameState.labels2.length; k++) {
            if (GameState.labels2[k] != null) {
                if (count < kept.length) {
                    kept[count] = GameState.labels2[k];
                    keptIds[count] = GameState.labelIds[k];
                }
                GameState.labels2[k] = null;
                count++;
            }
        }
        GameState.labels2 = null;
        GameState.labelIds = null;
        GameState.labels2 = kept;
        GameState.labelIds = keptIds;

        int i;
        // Shifts the later entries down by one over the removed position. The last used slot keeps
        // its old value as a duplicate, and activeCount2 is floored at zero so that a removal on
        // an empty list cannot make it negative.
        for (i = index; i <= GameState.activeCount2 - 1; i++) {
            if (i + 1 < GameState.activeIndices.length) {
                GameState.activeIndices[i] = GameState.activeIndices[i + 1];
            }
        }
        if (--GameState.activeCount2 < 0) {
            GameState.activeCount2 = 0;
        }
    }

    static void updateAll() {
        for (int i = 0; i < Entity.grid[0][1].length; i++) {
            final Entity unit;
            if ((unit = Entity.grid[0][1][i]) != null) {
                // Only units on board [0][1] are refreshed, and each one must be a Unit for the
                // cast.
                if (((Unit) unit).syncRecord != null) {
                    ((Unit) unit).refreshType();
                }
            }
        }
    }

    /** Redraw `mover` clipped to each active object it overlaps; returns true if any overlapped. */
    static boolean checkCollisions(Entity mover)
    {
        mover.updateBounds();
        boolean any = false;
        overlapCount = 0;
        // Unused slots are left at -1, so readers can tell them apart from index 0.
        for (int i = 0; i < overlapIndices.length; i++)
        {
            overlapIndices[i] = -1;
        }
        overlapCount = 0;
        for (int i = 0; i < activeCount; i++)
        {
            Entity b = activeObjects[i];
            if (b == mover)
            {
                continue;
            }
            if (b instanceof Unit)
            {
                Unit sb = (Unit) b;
                // A Unit with no cacheBuffer is skipped entirely.
                if (sb.cacheBuffer == null)
                {
                    continue;
                }
            }
            if (mover.type == 8)
            {
                // The cast assumes every mover with kind2 8 is a Unit; any other class would
                // throw here.
                Unit sm = (Unit) mover;
                if (sm.stance == 1 && b.type == 2)
                {
                    continue;
                }
            }
            b.updateBounds();
            // The edge tests are inclusive, so objects that only touch count as overlapping and
            // get a zero-width or zero-height clip.
            boolean overlapping = (b.bounds[0] <= mover.bounds[2])
                && b.bounds[2] >= mover.bounds[0]
                && (b.bounds[3] >= mover.bounds[1])
                && b.bounds[1] <= mover.bounds[3];
            if (!overlapping)
            {
                continue;
            }
            // Intersection is the larger of the left/top edges and the smaller of the right/bottom
            // edges. For example, mover x 10..30 and object x 20..50 give a clip from x 20, width
            // 10.
            if (b.bounds[0] < mover.bounds[0])
            {
                intersection[0] = mover.bounds[0];
            }
            else
            {
                intersection[0] = b.bounds[0];
            }
            if (b.bounds[2] < mover.bounds[2])
            {
                intersection[2] = b.bounds[2];
            }
            else
            {
                intersection[2] = mover.bounds[2];
            }
            if (b.bounds[1] < mover.bounds[1])
            {
                intersection[1] = mover.bounds[1];
            }
            else
            {
                intersection[1] = b.bounds[1];
            }
            if (b.bounds[3] < mover.bounds[3])
            {
                intersection[3] = b.bounds[3];
            }
            else
            {
                intersection[3] = mover.bounds[3];
            }
            int x0 = intersection[0];
            int y0 = intersection[1];
            int x1 = intersection[2];
            int y1 = intersection[3];
            // Only kind2 13 objects hit by a kind2 2 mover are recorded. Further matches are
            // dropped once overlapIndices is full.
            if (b.type == 13 && mover.type == 2 && overlapCount < overlapIndices.length)
            {
                overlapIndices[overlapCount] = (short) i;
                overlapCount++;
            }
            Display2.setClip(Display2.graphics, x0, y0, x1 - x0, y1 - y0);
            // A kind 1 Unit draws nothing here but still counts as an overlap for the return
            // value.
            if (mover instanceof Unit && (((Unit) mover).group == 2 || ((Unit) mover).group == 3 || ((Unit) mover).group == 1)
                && mover.type != 1)
            {
                // moved is held false while the mover redraws into the clip and set true again
                // afterwards.
                mover.moved = false;
                if (((Unit) mover).group != 1)
                {
                    // Sizes up to 4 use frame 0 of the sprite; larger sizes use frame 1.
                    if (((Unit) mover).radius <= 4)
                    {
                        mover.drawTinted(sprites[3][47], 0, mover.posX, mover.posY);
                    }
                    else
                    {
                        mover.drawTinted(sprites[3][47], 1, mover.posX, mover.posY);
                    }
                }
            }
            else
            {
                mover.moved = false;
                mover.render();
            }
            mover.moved = true;
            // The clip is restored to the full 128x160 screen after each partial redraw.
            Display2.setClip(Display2.graphics, 0, 0, 128, 160);
            any = true;
        }
        if (any)
        {
            return true;
        }
        return false;
    }

    /** Apply a signed amount to counter `axis`, choosing the handler by its sign. */
    private static void scrollAxis(int axis, int delta)
    {
        switch (axis)
        {
            case 0:
                // A delta of zero takes the second branch, calling scrollVertical(0) on axis 0 and
                // deductCash(0) on axis 1.
                if (delta > 0)
                {
                    addWinnings(delta);
                }
                else
                {
                    scrollVertical(-delta);
                }
                return;
            case 1:
                if (delta > 0)
                {
                    scrollHorizontal(delta);
                }
                else
                {
                    deductCash(-delta);
                }
                return;
            // Axes other than 0 and 1 are ignored.
            default:
                return;
        }
    }

    /** Set the input-locked flag. */
    public static void setActive(boolean active)
    {
        // changed is true only on a transition from unlocked to locked.
        boolean changed = !inputLocked && active;
        inputLocked = active;
        if (changed)
        {
            int currentMode = mode;
        }
    }

    /** Release the sprite at `(row, col)` and GC. */
    public static void releaseSlot(int row, int col)
    {
        if (sprites[row][col] != null)
        {
            sprites[row][col].dispose();
            sprites[row][col] = null;
        }
        // GC runs even when the slot was already empty.
        System.gc();
    }

    /** Load map flags + cell screen data for the current area. */
    private static void loadMap()
    {
        // The animation state is reset before the three map resources are loaded into it.
        Animation.resetMap();
        dataBuffer1 = Display2.openImage(0);
        cellBuffer = Display2.openImage(1);
        dataBuffer3 = Display2.openImage(2);
        Animation.loadMap(cellBuffer, dataBuffer1, dataBuffer3, sprites[2][0]);
        mapPixelW = Animation.frames[0][5];
        mapPixelH = Animation.frames[0][6];
        mapCols = Animation.frames[0][2];
        mapRows = Animation.frames[0][3];
        // The flag grid is sized mapCols by mapCols. For example, 20 columns give gridOriginX 280.
        gridHeight = gridWidth = mapCols;
        flagGrid = new int[gridWidth][gridHeight];
        gridOriginX = gridWidth * 14;
        gridOriginY = 28;
		new StringBuffer().append("Load MAP width:").append(mapPixelW).append(",height:").append(mapPixelH).toString();
}

    /** Run loading step `step` for the current level index. */
    public static void handleStep(int step)
    {
        if (levelIndex == 1)
        {
            // A step past the end of sceneCodes reads as code 0, which matches no case and does
            // nothing.
            byte code = step >= sceneCodes.length ? (byte) 0 : sceneCodes[step];
            switch (code)
            {
                case 7:
                    if (gameMode != 4)
                    {
                        reloadAllImages();
                    }
                    if (gameMode != 2)
                    {
                        saveHeader();
                    }
                    if (tileData == null)
                    {
                        tileData = new short[1600];
                    }
                    // Entries 0 to 54 of category 1 are queued only if they are neither present
                    // nor already queued. processPendingEvents then handles the queue.
                    for (int i = 0; i < 55; i++)
                    {
                        if (!hasEntry(1, i) && !containsEntry((byte) 1, (short) i))
                        {
                            addEntry((byte) 1, i);
                        }
                    }
                    processPendingEvents();
                    if (!isCurrentChannel(5))
                    {
                        selectChannel(5);
                    }
                    break;
                case 9:
                    loadTimeState();
                    System.gc();
                    // First-run setup runs once. dirty3 is persisted by saveResetState and read
                    // back from the ResetState record at level 0, step 0.
                    if (!dirty3)
                    {
                        initNewGame();
                        saveHeader();
                        dirty3 = true;
                        saveResetState();
                    }
                    break;
                case 10:
                    Display2.loadPath("/2");
                    break;
                case 11:
                {
					new StringBuffer().append(statusText).append("LOADING SOUNDS").toString();
					verifyResources(0, 37);
                    if (isCurrentChannel(5) || gameMode != 1)
                    {
                    }
                    else if (gameMode != 1)
                    {
                    }
                    else if (gameMode == 2)
                    {
                        break;
                    }
                }
                break;
                case 12:
                    loadTables();
                    break;
                case 13:
                    break;
                case 14:
                    if (gameMode == 2)
                    {
                        loadLevelData();
                    }
                    if (!isConnected())
                    {
                        initNewGame();
                        addActiveUnit(0);
                    }
                    lastEvent = ((int[][]) gameData[0])[playerState.values[7] - 1][0];
                    break;
                case 15:
                    if (isConnected())
                    {
                        loadStoreItems();
                        loadBuildingList();
                    }
                    break;
                case 16:
                    break;
                case 17:
                    loadScreenImage(2, 0);
                    break;
                case 18:
                    Display2.loadPath("/9");
                    loadMap();
                    Display2.reset();
                    System.gc();
                    break;
                case 21:
                    if (tileData == null)
                    {
                        tileData = new short[1600];
                    }
                    for (int i = 0; i < 32; i++)
                    {
                        if (!hasEntry(3, i) && !containsEntry((byte) 3, (short) i))
                        {
                            addEntry((byte) 3, i);
                        }
                    }
                    processPendingEvents();
                    System.gc();
                    break;
                case 29:
                    for (int i = 32; i < 65; i++)
                    {
                        if (!hasEntry(3, i) && !containsEntry((byte) 3, (short) i))
                        {
                            addEntry((byte) 3, i);
                        }
                    }
                    processPendingEvents();
                    System.gc();
                    // tileData is released after the last category 3 batch; steps 7 and 21
                    // allocate it again if needed.
                    tileData = null;
                    break;
                case 34:
                    Entity.allocateSlots();
                    Display2.loadPath("/8");
                    if (!isConnected())
                    {
                        loadTerrainFromResource();
                    }
                    else
                    {
                        TreeNode sd = playerState;
                        byte[] data = Display2.openImage(0);
                        int p = 0;
                        int level = gridWidth;
                        int bound = gridHeight;
                        while (p < data.length)
                        {
                            int type = data[p] & 0xFF;
                            p++;
                            // Each record starts with a 7-byte header: 1 type byte, 2 skipped
                            // bytes, then the x and y shorts. The payload length depends on the
                            // type, and p must land exactly on the next header.
                            p += 2;
                            short px = Display2.readShort(data, p);
                            p += 2;
                            short py = Display2.readShort(data, p);
                            p += 2;
                            switch (type)
                            {
                                case 11:
                                {
                                    byte first = data[p];
                                    p++;
                                    byte second = data[p];
                                    p++;
                                    byte subtype = data[p];
                                    p++;
                                    Entity.createWorldEntity(0, (byte) 8, subtype, px, py, first, second).setMode2((byte) 4);
								}
								break;
                                case 13:
                                {
                                    byte first = data[p];
                                    p++;
                                    byte second = data[p];
                                    p++;
                                    byte subtype = data[p];
                                    p++;
                                    Entity.createWorldEntity(0, (byte) 1, subtype, px, py, first, second).setMode2((byte) 4);
								}
								break;
                                case 14:
                                    p++;
                                    p++;
                                    scrollX[0] = px;
                                    scrollY[0] = py;
                                    camX = scrollX[0];
                                    camY = scrollY[0];
                                    Animation.setCamera(camX, camY);
                                    break;
                                case 16:
                                {
                                    // The stored byte is signed and one less than the amount, so 0
                                    // gives 1 and bytes of 0x80 and above give amounts from -127
                                    // to 0.
                                    int amount = data[p] + 1;
                                    int screenX = Entity.snapToTileX(px + 14, py);
                                    int screenY = Entity.snapToTileY(px + 14, py);
                                    p++;
                                    byte variant = data[p];
                                    p++;
                                    if (variant == 1)
                                    {
                                        if (data[p] == 1)
                                        {
                                            Entity.fillCells(screenX, screenY, 1, 252, amount);
                                        }
                                        else
                                        {
                                            Entity.fillCells(screenX, screenY, 1, 254, amount);
                                        }
                                    }
                                    else
                                    {
                                        Entity.fillCells(screenX, screenY, 6, 253, amount);
                                    }
                                    p++;
                                }
                                break;
                                case 21:
                                    p++;
                                    p++;
                                    p++;
                                    break;
                                case 23:
                                {
                                    byte first = data[p];
                                    p++;
                                    byte second = data[p];
                                    p++;
                                    Entity.createWorldEntity(0, (byte) 16, (byte) 1, px, py, first, second).setMode2((byte) 4);
								}
								break;
								// Any other type is read as having no payload, so every stored
								// type needs a case here with its exact byte count.
								default:
                                    break;
                            }
                        }
                        // Once every record is placed, each structure entry with type code 3 gets
                        // focus.
                        for (int i = 0; i < structureTree.childCount; i++)
                        {
                            switch (structureTree.children[i].type)
                            {
                                case 3:
                                {
                                    Entity.loadEntityFromData(0, structureTree.children[i]);
                                    break;
                                }
                            }
                        }
                    }
                    Display2.reset();
                    break;
                case 35:
                    loadSavedTerrain();
                    Entity.initCaches();
                    System.gc();
                    break;
                case 36:
                    break;
                case 37:
                    Entity.checkExits();
					break;
				default:
                    break;
            }
            return;
        }
        if (levelIndex == 0)
        {
            switch (step)
            {
                case 0:
                {
                    byte[] dat1;
                    if ((dat1 = Display2.loadRecord("ResetState")) != null)
                    {
                        dirty3 = dat1[0] == 1;
                    }
                    loadScreenImage(1, 0);
                    loadScreenImage(1, 1);
                    loadScreenImage(1, 17);
                    loadScreenImage(1, 19);
                    break;
                }
                case 2:
                {
                    byte[] save = Display2.loadRecord("RMSHeader");
                    // A header record of at least 7 bytes counts as an existing save; otherwise a
                    // fresh one is written.
                    if (save != null && (save == null || save.length >= 7))
                    {
                        initialSlot = initialSlots[0];
                        bossActive = true;
                        dirty2 = true;
                    }
                    else
                    {
                        cheatEnabled = true;
                        initialSlot = initialSlots[0];
                        saveGame();
                    }
                    break;
                }
                case 3:
                    Display2.loadPath("/3");
                    loadScreenImage(0, 0);
                    Display2.reset();
                    break;
                case 4:
                {
                    Display2.loadPath("/3");
                    short[] data = (short[]) Display2.readObject(1);
                    sprites[0][0].loadFrames(data);
                    Display2.reset();
					break;
                }
                case 5:
                    loadSound(initialSlot, 0);
                    loadSound(initialSlot, 1);
                    loadSound(initialSlot, 2);
                    loadSound(initialSlot, 6);
                    loadSound(initialSlot, 7);
                    break;
				case 6:
                    Display2.loadPath("/0");
                    Animation.clearAll();
                    // Matching is by substring, so any platform name containing one of these
                    // strings gets the lower quality.
                    if (platformName.indexOf("E63") >= 0 || platformName.indexOf("E5") >= 0)
                    {
                        Animation.setQuality(70);
                    }
                    else if (platformName.indexOf("LG-T310") >= 0)
                    {
                        Animation.setQuality(80);
                    }
                    else
                    {
                        Animation.setQuality(100);
                    }
                    verifyResources(29, 29);
                    // Resource 5 is verified only when animation flag 5 is clear.
                    if (!Animation.isLoaded(5))
                    {
                        verifyResources(5, 5);
                        break;
                    }
                    break;
				default:
                    break;
            }
            return;
        }
        if (levelIndex == 6)
        {
            switch (step)
            {
                case 0:
                    if (!isCurrentChannel(5))
                    {
                        if (bossActive)
                        {
                            selectChannel(5);
                            loaded = false;
                        }
                    }
                    reloadAllImages();
                    entryKinds = null;
                    entryLabels = null;
                    entryFlags = null;
                    entryExtra = null;
                    entryStyles = null;
                    entryCosts = null;
                    slotStates = new byte[3];
                    slotTexts = new String[3];
                    if (Entity.cycle == 1)
                    {
                        Entity.resetMove();
                    }
					else if (Entity.cycle == 2)
                    {
                        Entity.cancelPlacement();
                    }
                    Entity.clearSelection();
                    Entity.clearAllEntities();
                    // Each board row holds up to five entity groups; each one that is present is
                    // cleared.
                    for (int i = 0; i < Entity.grid.length; i++)
                    {
                        if (Entity.grid[i][0] != null)
                        {
                            Entity.clearArray(Entity.grid[i][0]);
                        }
                        if (Entity.grid[i][1] != null)
                        {
                            Entity.clearArray(Entity.grid[i][1]);
                        }
                        if (Entity.grid[i][2] != null)
                        {
                            Entity.clearArray(Entity.grid[i][2]);
                        }
                        if (Entity.grid[i][3] != null)
                        {
                            Entity.clearArray(Entity.grid[i][3]);
                        }
                        if (Entity.grid[i][4] != null)
                        {
                            Entity.clearArray(Entity.grid[i][4]);
                        }
                    }
                    clearBgCache();
                    Entity.all = null;
                    ticks = 0;
                    busy = false;
                    hitCounter = 0;
                    pendingCount = 0;
                    lastEvent = ((int[][]) gameData[0])[0][0];
                    break;
				case 1:
                    loadScreenImage(2, 0);
                    Display2.reset();
                    Display2.loadPath("/9");
                    loadMap();
                    Display2.reset();
                    break;
                case 3:
                    loadTimeState();
                    loadScreenImage(3, 61);
                    break;
                case 4:
                    initNewGame();
                    loadLevelData();
                    addActiveUnit(0);
                    break;
                case 5:
                    break;
                case 6:
                    Display2.loadPath("/8");
                    Entity.allocateSlots();
                    loadTerrainFromResource();
                    Display2.reset();
                    break;
                case 7:
                    loadSavedTerrain();
                    Entity.initCaches();
                    break;
                case 8:
                    // The old arrays are released before the new ones are allocated.
                    Entity.tileData = null;
                    Entity.cellShorts = null;
                    Entity.tileData = new byte[Entity.gridWidth * Entity.gridHeight];
                    Entity.cellShorts = new short[Entity.cellHeight * Entity.gridHeight];
                    finishGame();
                    dirty3 = true;
                    saveResetState();
				// Step 8 falls through to default, which does nothing.
				default:
                    break;
			}
        }
    }

    /** Set/clear the low flag bit on a lattice cell. */
    static void setCellFlag(int row, int col, boolean on)
    {
        if (on)
        {
            layerFlags[row][col] |= 1;
        }
        else
        {
            // -2 masks off bit 0 only, e.g. 5 becomes 4.
            layerFlags[row][col] &= -2;
        }
    }

    /** Return field 6 of entry `index` in layer 8. */
    private static int getCellLevel(int index)
    {
        return layerData[8][index][6];
    }

    /** Write `value` into field 6 at `(row, col)`. */
    static void setCellStat(int row, int col, int value)
    {
        setShortAt(row, col, 6, value);
    }

    /** Overwrite a fixed HUD stat. */
    static void setFixedStat(int value)
    {
        // Always targets field 5 of cell (51, 3).
        setShortAt(51, 3, 5, value);
    }

    /** Return true if the cell has a non-zero payload. */
    private static boolean isCellActive(int row, int col)
    {
        // Only field 10 is tested.
        if (layerData[row][col][10] != 0)
        {
            return true;
        }
        return false;
    }

    /** Restore one layer value from the default-grid image. */
    private static void resetCell(int row, int col, int layer)
    {
        layerData[row][col][layer] = defaultScreenData[row][col][layer];
    }

    /** Return field 0 at `(row, col)`. */
    private static int getCellType(int row, int col)
    {
        return layerData[row][col][0];
    }

    /** Set the cursor animation for `mode` and move the cursor to `(x, y)`. */
    private static void configureCamera(int mode, int x, int y)
    {
        // Modes 0 to 3 map to animations 0, 4, 7 and 4, with mode 3 also showing frame 2. Any
        // other value is passed through unchanged as the animation index.
        switch (mode)
        {
            case 0:
                mode = 0;
                break;
            case 1:
                mode = 4;
                break;
            case 2:
                mode = 7;
                break;
            case 3:
                mode = 4;
                cursorSprite.setFrameIndex(2);
                int scene = currentScene;
                break;
            default:
                break;
        }
        cursorSprite.setAnimation(mode, -1);
        Animation sprite;
        (sprite = cursorSprite).x = x;
        sprite.y = y;
    }

    /** Show or hide the overlay and clear the current target. */
    private static void resetState(boolean visible)
    {
        targetVisible = visible;
        targetEntity = null;
        targetSet = false;
        Unit.selectionCount = 0;
    }

    /** Advance stat 7 by one, carry the remainder over and mark the units unlocked at the new value. */
    public static void advanceStep()
    {
        // Nothing advances while channel 8 is current or in mode 11.
        if (isCurrentChannel(8))
        {
            return;
        }
        if (mode == 11)
        {
            return;
        }
        // Stat 7 is 1-based; a value of 0 would index row -1.
        lastEvent = ((int[][]) gameData[0])[playerState.values[7] - 1][0];
        // A 32-bit value is split across two shorts, high half in stat 12 and low half in stat 13.
        // The low half is masked so its sign does not spread, e.g. high 1 and low 0x8000 give
        // 98304.
        int dt = ((playerState.values[12] << 16) | (playerState.values[13] & 0xFFFF)) - lastEvent;
        // The remainder past the current level's threshold is carried into both the 12/13 and the
        // 10/11 pairs.
        playerState.values[12] = (short) (dt >> 16);
        playerState.values[13] = (short) dt;
        playerState.values[10] = (short) (dt >> 16);
        playerState.values[11] = (short) dt;
        playerState.values[7]++;
        // The threshold is reloaded for the new level, so gameData[0] must have a row for it.
        lastEvent = ((int[][]) gameData[0])[playerState.values[7] - 1][0];
        loadProgress = 1;
        int count = 0;
        applyActive(16, true, false);
        for (int i = 0; i < matchedIndices.length; i++)
        {
            matchedIndices[i] = -1;
        }
        int matchCount = 0;
        // Only slots 0 to 5 are checked, so matchedIndices needs room for six entries.
        for (int slot = 0; slot < 6; slot++)
        {
            int arg = getTable(2)[slot][43];
            if (playerState.values[7] == arg)
            {
                matchedIndices[matchCount++] = (byte) slot;
                loadScreenImage(1, unitStats[slot][9]);
            }
        }
        if (matchCount > 0 && isConnected())
        {
            needsRefresh = true;
        }
        incrementHits();
    }

    /** Advance the distance readout by `amount` units. */
    public static void advanceDistance(int amount)
    {
		// Values at 99 and above leave everything unchanged.
		if (playerState.values[7] < 99)
		{
            // The previous 10/11 value is kept in 12/13 before the amount is added.
            playerState.values[12] = playerState.values[10];
            playerState.values[13] = playerState.values[11];
            int dt = ((playerState.values[10] << 16) | (playerState.values[11] & 0xFFFF)) + amount;
            playerState.values[10] = (short) (dt >> 16);
            playerState.values[11] = (short) dt;
            setTimer(lastEvent);
            if (phase != 1)
            {
                selectChannel(16);
            }
            incrementHits();
            setFlag(8);
        }
    }

    /** Add `delta` to the value in stats 5/6, clamped between 0 and the table limit. */
    public static void clampScroll(int delta)
    {
        // Same split as the other pairs: high half in stat 5, low half masked from stat 6.
        int pos = ((playerState.values[5] << 16) | (playerState.values[6] & 0xFFFF)) + delta;
        currentChannel = 15;
        pendingAction = 12;
        actionTimer = 300;
        // The value is clamped to 0 first and then to the table limit. runState receives the
        // clamped value before it is stored.
        if (pos < 0)
        {
            pos = 0;
        }
        int v = getTable(20)[3][24];
        if (pos > v)
        {
            pos = v;
        }
        runState(pos);
        playerState.values[5] = (short) (pos >> 16);
        playerState.values[6] = (short) pos;
        incrementHits();
    }

    /** Add `delta` to the value in stats 3/4. */
    public static void scrollHorizontal(int delta)
    {
        // No clamp is applied, so a large delta wraps around in 32-bit arithmetic.
        int current = (playerState.values[3] << 16) | (playerState.values[4] & 0xFFFF);
        int pos = current + delta;
        playerState.values[3] = (short) (pos >> 16);
        playerState.values[4] = (short) pos;
        incrementHits();
        setFlag(8);
    }

    /** Subtract `delta` from the value in stats 1/2. */
    public static void scrollVertical(int delta)
    {
        if (Entity.selected != null)
        {
            // Channel 10 is selected unless the held unit has kind2 2 or 8 while lastMode is 2.
            boolean ok = Entity.selected.type == 2 || Entity.selected.type == 8;
            if (Entity.cycle == 2)
            {
            }
            else
            {
                ok = false;
            }
            if (!ok)
            {
                selectChannel(10);
            }
		}
        // No floor is applied, so the value can go below zero.
        int pos = ((playerState.values[1] << 16) | (playerState.values[2] & 0xFFFF)) - delta;
        playerState.values[1] = (short) (pos >> 16);
        playerState.values[2] = (short) pos;
        triggerEvents(17, delta, -1, -1);
        incrementHits();
        setFlag(8);
    }

    /** Load the store item table from the STOREITEM record, or a single default entry. */
    private static void loadStoreItems()
    {
        byte[] record = Display2.loadRecord("STOREITEM");
        int off = 0;
        if (record != null)
        {
            off++;
            // The record is a count byte followed by 4 bytes per item. The count is a signed byte,
            // so it holds at most 127 items.
            byte count = record[0];
            Entity.frameData2 = new byte[count];
            Entity.buffer = new byte[count];
            Entity.buffer2 = new byte[count];
            Entity.itemSlots = new byte[count];
            for (int i = 0; i < count; i++)
            {
                Entity.frameData2[i] = record[off++];
                Entity.buffer[i] = record[off++];
                Entity.buffer2[i] = record[off++];
                Entity.itemSlots[i] = record[off++];
            }
        }
        else
        {
            // Without a record, a single default item is used: 100, 100, 0, 0.
            Entity.frameData2 = new byte[1];
            Entity.frameData2[0] = 100;
            Entity.buffer = new byte[1];
            Entity.buffer[0] = 100;
            Entity.buffer2 = new byte[1];
            Entity.buffer2[0] = 0;
            Entity.itemSlots = new byte[1];
            Entity.itemSlots[0] = 0;
        }
    }

    /** Start a round: update flags 22 and 47 and restart the animation unless on channel 29. */
    static void onRoundStart()
    {
        reloadFlag = true;
        busy = false;
        applyActive(22, false, false);
        applyActive(47, true, false);
        if (isReady())
        {
            // The animation restarts only when ready and not on channel 29.
            boolean onChannel29 = false;
            if (currentChannel == 29)
            {
                onChannel29 = true;
            }
            if (onChannel29)
            {
            }
            else
            {
                Animation.restart();
            }
        }
    }

    /** Apply the state change of each active slot, stopping at a slot whose task bit 1 is set. */
    static void clearMarkedFlags()
    {
        for (int i = 0; i < slotCount2; i++)
        {
            int code;
            int slot = i;
            // hasPending is reset on every pass, so only the last slot processed decides its final
            // value.
            hasPending = true;
            if (activeFlags[slot])
            {
                code = encodingTable[slot];
                if (code == 15)
                {
					hasPending = false;
				}
				handleEvent(code, 2, 0);
			}
			// The slot whose previous flag and task bit 1 are both set is still processed before
			// the loop stops.
			if (prevActiveFlags[i] && (taskFlags[i] & 2) != 0)
			{
				break;
			}
		}
	}

    /** Set or clear bit 1 of task flag `index`. */
	static void setFlagBit(int index, boolean on)
	{
		if (on)
		{
            taskFlags[index] |= 2;
        }
		else
        {
			// -3 masks off bit 1 only, e.g. 7 becomes 5.
			taskFlags[index] &= -3;
		}
	}

    /** Set or clear bit 1 of the flags of cell `col` in layer `row`. */
	static void setFlagBit(int row, int col, boolean on)
	{
		if (on)
		{
            layerFlags[row][col] |= 2;
        }
		else
        {
			layerFlags[row][col] &= -3;
		}
	}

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
                GameState.setShortAt(42, 25, 6, 16 + Entity.focus.level3);
                // one extra tier of 10% once the first index catches up with the second
                int tierBonus = 0;
                if (Unit.rank >= Unit.maxRank) {
                    tierBonus++;
                }

                // These percentages are read before the branch because both the built and the
                // under-construction paths apply them.
                int valuePercent = GameState.getTable(20)[GameState.difficulty][7];
                int countPercent = GameState.getTable(20)[GameState.difficulty][8];
                if (!Entity.focus.isLargeKind()) {
                    Entity.focus.recalculate();
                    if (Entity.focus.type == 2) {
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
                            int baseValue = Entity.focus.isReady();
                            int countdown = Entity.focus.getFrameIndex();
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
                        if (Entity.focus.type == 2) {
                            nameCode = GameState.getTable(2)[Entity.focus.colorIndex][44];
                        } else if (Entity.focus.type == 8) {
                            nameCode = GameState.getTable(4)[Entity.focus.colorIndex][19];
                        } else {
                            nameCode = GameState.getTable(3)[Entity.focus.colorIndex][25];
                        }

                        if (Entity.focus != null && Entity.focus.level3 > 0) {
                            if (Entity.focus.type != 2 && Entity.focus.type != 1) {
                                GameState.setEscapedLabel(42, 8, GameState.lookupText(nameCode, 1));
                            } else {
                                // Only kinds 2 and 1 show the level after the name.
                                GameState.setEscapedLabel(42, 8, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).append(" ").append(GameState.lookupText(35, 0)).append(Entity.focus.level3).toString());
                            }
                        }
                    }
                } else {
                    if (Entity.focus.level3 <= 0) {
                        int nameCode;
                        if (Entity.focus.type == 2) {
                            nameCode = GameState.getTable(2)[Entity.focus.colorIndex][44];
                        } else if (Entity.focus.type == 8) {
                            nameCode = GameState.getTable(4)[Entity.focus.colorIndex][19];
                        } else {
                            nameCode = GameState.getTable(3)[Entity.focus.colorIndex][25];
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
                        int baseValue = GameState.getTableValue(3, 0, 27 + Entity.focus.level3 - 1);
                        int baseCount = GameState.getTableValue(3, 0, 30 + Entity.focus.level3 - 1);
                        int valueExtra = baseValue * valuePercent / 100;
                        int countExtra = baseCount * countPercent / 100;
                        int totalValue = baseValue + baseValue * (tierBonus * 10) / 100 + valueExtra;
                        int totalCount = baseCount + countExtra;
                        GameState.setEscapedLabel(42, 22, new StringBuffer().append("").append(totalValue).toString());
                        GameState.setEscapedLabel(42, 23, new StringBuffer().append("").append(totalCount).toString());
                        GameState.setEscapedLabel(42, 24, GameState.textFromCode(102));
                    }
                }
            } else if (GameState.selectedEntity != null && GameState.selectedEntity.command != -1) {
                GameState.setShortAt(42, 25, 6, 16 + GameState.selectedEntity.direction);
                // command 100 shows text 97 in place of value and count rows.
                if (GameState.selectedEntity.command != 100) {
                    GameState.setAltFrame(42, 10, true);
                    int[] item = GameState.getTable(19)[GameState.selectedEntity.command];
                    GameState.setEscapedLabel(42, 10, GameState.lookupText(item[17], 2));
                    int value = item[10];
                    int count = item[18];
                    int valueBonus = GameState.getTable(20)[GameState.difficulty][9];
                    int countBonus = GameState.getTable(20)[GameState.difficulty][10];
                    value += value * valueBonus / 100;
                    count += count * countBonus / 100;
                    // A non-breaking space is used as the grouping separator so that a number
                    // cannot wrap across lines.
                    GameState.setEscapedLabel(42, 22, Display2.formatNumber(value, GameState.initialSlot, "\u00a0"));
                    GameState.setEscapedLabel(42, 23, Display2.formatNumber(count, GameState.initialSlot, "\u00a0"));
                    GameState.setAltFrame(42, 21, true);
                    GameState.setEscapedLabel(42, 21, new StringBuffer().append(GameState.textFromCode(26)).append(":").toString());
                    int nameCode = GameState.getTable(1)[GameState.selectedEntity.kind][2];
                    GameState.setEscapedLabel(42, 8, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).append(" ").append(GameState.lookupText(35, 0)).append(GameState.selectedEntity.direction).toString());
                } else {
                    int nameCode = GameState.getTable(1)[GameState.selectedEntity.kind][2];
                    GameState.setEscapedLabel(42, 8, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).append(" ").append(GameState.lookupText(35, 0)).append(GameState.selectedEntity.direction).toString());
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
            // The menu always reopens on the header cell; the queue rows (layer 53) are built
            // after the header highlight is set.
            GameState.menuIndex = 0;
            GameState.currentKey = 42;
            GameState.headerIndex = 1;
            setCellFlag(42, GameState.headerCells[GameState.headerIndex], true);
            buildActionList2();
            // Cell 3 is never highlighted on opening.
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
            GameState.showCursor();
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
                if (Entity.focus != null && Entity.focus.children != null) {
                    for (int slot = 0; slot < Entity.focus.children.length; ++slot) {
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
                                        if (Entity.focus == null || Entity.focus.children == null || (Entity.focus.children.length > 1 && Entity.focus.children[0] == null) || Entity.focus.children[0].action != 0) {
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
                                            GameState.listBuilder.scrollBy(0, GameState.listBuilder.getItemExtent(GameState.menuIndex - 1));
                                        }
                                    }
                                } else {
                                    if (Entity.focus == null || Entity.focus.children == null || (Entity.focus.children.length > 1 && Entity.focus.children[0] == null) || Entity.focus.children[0].action != 0) {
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
                                        GameState.listBuilder.scrollBy(0, -GameState.listBuilder.getItemExtent(GameState.menuIndex - 1));
                                    }
                                }
                            } else if (GameState.isVisible(42, 3)) {
                                if (Entity.focus != null && (Entity.focus.isLargeKind() || Entity.focus.type == 1) && Entity.focus.doorIndex == 2) {
                                    break input;
                                }

                                // && binds tighter than ||, so this runs for kind 2, for kind 1
                                // whose label 8 is not text 97, or whenever a selected item is
                                // not kind 100.
                                if (Entity.focus != null && (Entity.focus.type == 2 || Entity.focus.type == 1 && !GameState.textFromCode(97).equals(GameState.labels[42][8])) || GameState.selectedEntity != null && GameState.selectedEntity.command != 100) {
									GameState.selectChannel(35);
                                    fireAction(42, 3);
                                    GameState.currentKey = 42;
                                }
                            }
                        } else if (GameState.isVisible(42, 1)) {
                            if (Entity.focus != null && Entity.focus.isLargeKind() && Entity.focus.doorIndex == 2) {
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
                                    if (Entity.focus.children[slot].duration - (int)(GameState.accumulatedTimeMs - Entity.focus.children[slot].startTime) <= 0) {
                                        GameState.activateSlot(slot, true);
                                        Entity.queueIndex = slot;
                                        GameState.slotState = 1;
                                        GameState.menuIndex = 0;
                                        Entity.handlePress(Entity.focus.posX, Entity.focus.posY);
                                        Entity.focus.beginMove();
                                        buildActionList2();
                                        GameState.menuActive = false;
                                    } else {
                                        // funds are packed into two shorts
                                        int funds = GameState.playerState.values[3] << 16 | GameState.playerState.values[4] & 0xffff;
                                        int price = Entity.focus.children[slot].getRemainingSeconds();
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
            if (GameState.selectedEntity != null && GameState.selectedEntity.command != -1 && Entity.focus == null) {
                // The entity is dismissed once finished, but remaining and percent are still
                // computed below, so percent can reach or pass 100 on this frame.
                if (GameState.selectedEntity.duration - (int)(GameState.accumulatedTimeMs - GameState.selectedEntity.startTime) <= 0) {
                    removeEntry();
                }

                remaining = GameState.selectedEntity.duration - (int)(GameState.accumulatedTimeMs - GameState.selectedEntity.startTime);
                // The product is taken in long so that (duration - remaining) * 100 cannot
                // overflow int. For example, duration 60000 and remaining 15000 give 75. duration
                // must be non-zero here, or the division throws ArithmeticException.
                percent = (int)((GameState.selectedEntity.duration2 - remaining) * 100L / GameState.selectedEntity.duration2);
                GameState.setEscapedLabel(42, 13, "");
            } else if (Entity.focus != null) {
                if (Entity.focus == null) {
                    return;
                }

                if (Entity.focus.type == 10) {
                    GameState.setEscapedLabel(42, 13, "");
                } else {
                    int nameCode;
                    if (Entity.focus.type == 2) {
                        nameCode = GameState.getTable(2)[Entity.focus.colorIndex][44];
                    } else if (Entity.focus.type == 8) {
                        nameCode = GameState.getTable(4)[Entity.focus.colorIndex][19];
                    } else {
                        nameCode = GameState.getTable(3)[Entity.focus.colorIndex][25];
                    }

                    if (Entity.focus != null && Entity.focus.level3 > 0) {
                        if (Entity.focus.type != 2 && Entity.focus.type != 1) {
                            GameState.setEscapedLabel(42, 8, GameState.lookupText(nameCode, 1));
                        } else {
                            GameState.setEscapedLabel(42, 8, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).append(" ").append(GameState.lookupText(35, 0)).append(Entity.focus.level3).toString());
                        }
                    }
                }

                if (!GameState.isConnected()) {
                    int timer = Entity.focus.duration;
                } else if (Entity.focus != null && Entity.focus.duration - (int)(GameState.accumulatedTimeMs - Entity.focus.startTime) <= 0) {
                    GameState.setEscapedLabel(42, 11, GameState.textFromCode(182));
                    GameState.setEscapedLabel(42, 16, GameState.textFromCode(181));
                    GameState.setVisible(42, 15, false);
                    setClampedField(42, 7, 100);
                    if (GameState.canSave && GameState.mode == 5) {
                        Entity.focus.isPassable(13);
                        Entity.focus.alerted = true;
                    }

                    updateQueueTimers();
                    return;
                }

                if (Entity.focus == null) {
                    return;
                }

                remaining = Entity.focus.duration - (int)(GameState.accumulatedTimeMs - Entity.focus.startTime);
                long elapsed = Entity.focus.duration2 - remaining;
                percent = (int)(elapsed * 100L / Entity.focus.duration2);
            }

            // Milliseconds are truncated to whole seconds, so 1999 shows as 1.
            String timeText = GameState.formatTime(remaining / 1000);
            String costText = "";
            // Cost text is taken from the first match: an actor of kind 2, then a selected item,
            // then any other actor.
            if (Entity.focus != null && Entity.focus.type == 2) {
                costText = String.valueOf(Entity.focus.getRemainingSeconds());
            } else if (GameState.selectedEntity != null && GameState.selectedEntity.command != -1) {
                costText = String.valueOf(GameState.selectedEntity.getRemainingSeconds());
            } else if (Entity.focus != null) {
                costText = String.valueOf(Entity.focus.getRemainingSeconds());
            }

            GameState.setEscapedLabel(42, 16, costText);
            GameState.setEscapedLabel(42, 11, timeText);
            // When connected, a finished countdown is reset and action (42, 1) is queued. Offline,
            // only a zero time is shown.
            if (percent >= 100) {
                if (GameState.isConnected()) {
                    if (GameState.selectedEntity != null && GameState.selectedEntity.command != -1) {
                        GameState.selectedEntity.restartTimer();
                    } else if (Entity.focus != null) {
                        Entity.focus.restartTimer();
                    }

                    // The selection is cleared only when no item is selected, so an item view
                    // survives the reset.
                    if (GameState.selectedEntity == null || GameState.selectedEntity.command == -1) {
                        Entity.clearSelection();
                    }

                    GameState.queueAction(42, 1);
                } else {
                    GameState.setEscapedLabel(42, 11, "00:00:00");
                }

                GameState.applyActive(39, true, true);
                GameState.showCursor();
            }

            setClampedField(42, 7, percent);
            updateQueueTimers();
        }

        if (event == 5) {
            if (param == 14) {
                // Refreshing happens before onAction. When the actor is under construction,
                // Entity.layer is set to 1 first, so that refresh sees kind 1. The queue may be
                // refreshed twice.
                if (Entity.focus != null && Entity.focus.duration - (int)(GameState.accumulatedTimeMs - Entity.focus.startTime) <= 0) {
                    if (Unit.buildings[19] != null) {
                        Unit.refreshQueue();
                    }

                    if (Entity.focus.isLargeKind()) {
                        Entity.layer = 1;
                        Unit.refreshQueue();
                    }

                    Entity.focus.setMode2((byte)4);
                    Entity.focus.setMoveTime();
                    GameState.setVisible(42, 15, true);
                    GameState.menuActive = false;
                    return;
                }

                GameState.activateSelected();
                if (Entity.focus != null) {
                    byte kind = Entity.focus.type;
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
                removeEntry();
                if (GameState.selectedEntity == null || GameState.selectedEntity.command == -1 || Entity.focus != null) {
                    Entity.clearSelection();
                    return;
                }
            } else if (param == 3) {
                removeEntry();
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
        GameState.gridView.clearScroll();
        GameState.gridView.resetGroup();
        GameState.gridView.setOrientation(0);
        GameState.gridView.setMinLength(GameState.layerData[45][4][5]);
        GameState.gridView.setMinExtent(GameState.layerData[45][4][6]);
        GameState.gridView.allocate(4);
        GameState.gridView.setAllSizes(cellWidth);
        GameState.gridView.setAllExtents(cellHeight);
        GameState.gridView.setAllStarts(cellWidth);
        // The vertical step adds the gap from row 4 column 7 to the cell height.
        GameState.gridView.setAllEnds(GameState.layerData[45][4][7] + cellHeight);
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
                    GameState.setShortAt(46, tier * 12 + cell, 2, cellX + GameState.gridView.getStartOffset(tier));
                    GameState.setShortAt(46, tier * 12 + cell, 3, cellY + GameState.gridView.getEndOffset(tier));
                }
            }

            // The list cells fall on cell 1 of each tier: 1, 13, 25 and 37.
            GameState.listCells[tier] = tier * 12 + 1;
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
            // A non-zero tabOffset shifts the name lookup by 4 plus the offset. For example,
            // offset 4 reads nameCode + 8, while the values come from row tier + offset.
            if (GameState.tabOffset > 0) {
                nameCode += 4;
            }

            GameState.setEscapedLabel(46, tier * 12 + 4, GameState.lookupText(nameCode + GameState.tabOffset, 1));
            int firstValue = GameState.getTable(6)[tier + GameState.tabOffset][1];
            int secondValue = GameState.getTable(6)[tier + GameState.tabOffset][2];
            GameState.setEscapedLabel(46, tier * 12 + 8, new StringBuffer().append("").append(firstValue).toString());
            GameState.setEscapedLabel(46, tier * 12 + 9, new StringBuffer().append("").append(secondValue).toString());
            // Only the last tier adds iconOffset to its icon frame.
            if (tier == 3) {
                GameState.setShortAt(46, tier * 12 + 2, 6, tier + GameState.iconOffset);
            } else {
                GameState.setShortAt(46, tier * 12 + 2, 6, tier);
            }

            // A tier is locked when its 1-based number plus tabOffset exceeds lastAction. For
            // example, lastAction 2 with offset 0 locks the third and fourth tiers, hiding their
            // values and showing cell 3.
            if (tier + 1 + GameState.tabOffset > GameState.lastAction) {
                setLocked(46, tier * 12 + 1, false);
                GameState.setAltFrame(46, tier * 12 + 7, false);
                GameState.setAltFrame(46, tier * 12 + 8, false);
                GameState.setAltFrame(46, tier * 12 + 9, false);
                GameState.setVisible(46, tier * 12 + 5, false);
                GameState.setVisible(46, tier * 12 + 6, false);
                GameState.setVisible(46, tier * 12 + 3, true);
            }
        }

        GameState.gridView.setLockX(true);
        GameState.gridView.setLockY(false);
        // Bounds are copied from layer 45 row 4, columns 2, 3, 5 and 6.
        GameState.gridBounds[0] = GameState.layerData[45][4][2];
        GameState.gridBounds[1] = GameState.layerData[45][4][3];
        GameState.gridBounds[2] = GameState.layerData[45][4][5];
        GameState.gridBounds[3] = GameState.layerData[45][4][6];
        // Refreshing again applies the setters above to the grid.
        GameState.gridView.clearScroll();
    }

    static void saveCharacter() {
        // Each entity in the first cell stores its state before the record is built; empty slots
        // are skipped.
        for (int i = 0; i < Entity.grid[0][0].length; i++) {
            if (Entity.grid[0][0][i] != null) {
                Entity.grid[0][0][i].saveRecord();
            }
        }
        String recordName = "CHARACTER";
        // The size allows one byte per stat and two per attribute; e.g. 10 stats, 4 attributes, 3
        // inventory items and 5 flags give 10 + 8 + 1 + 3 + 5 = 27 bytes.
        int size = Entity.tileData.length + (Entity.cellShorts.length << 1);
        // one byte for the inventory count
        size++;
        if (GameState.extraData != null) {
            size += GameState.extraData.length;
        }
        byte[] data = new byte[size + GameState.saveData.length];
        int offset = 0;
        for (int i = 0; i < Entity.tileData.length; i++) {
            offset = Display2.writeByte(data, offset, Entity.tileData[i]);
        }
        for (int i = 0; i < Entity.cellShorts.length; i++) {
            offset = Display2.writeShort(data, offset, Entity.cellShorts[i]);
        }
        int end;
        if (GameState.extraData != null) {
            // The count is one byte, so only the low 8 bits of the inventory length are stored.
            end = Display2.writeByte(data, offset, (byte) GameState.extraData.length);
            for (int i = 0; i < GameState.extraData.length; i++) {
                end = Display2.writeByte(data, end, GameState.extraData[i]);
            }
        } else {
            // A zero count is still written when there is no inventory, so the flags always start
            // right after the count byte and the layout can be read back the same way.
            end = Display2.writeByte(data, offset, (byte) 0);
        }
        for (int i = 0; i < GameState.saveData.length; i++) {
            end = Display2.writeByte(data, end, GameState.saveData[i]);
        }
        try {
            Display2.saveRecord(recordName, data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static boolean isLocked(int index) {
        if (!isUnlocked(index)) {
            return true;
        }
        return false;
    }

    private static int dayOfWeek(Date date) {
        // Date.toString() starts with the three-letter English day name.
        String day = date.toString().substring(0, 3);
        // Monday is 0 and Sunday is 6; a name that matches nothing also gives 0.
        int result = 0;
        if (day.equals("Mon")) {
            result = 0;
        } else if (day.equals("Tue")) {
            result = 1;
        } else if (day.equals("Wed")) {
            result = 2;
        } else if (day.equals("Thu")) {
            result = 3;
        } else if (day.equals("Fri")) {
            result = 4;
        } else if (day.equals("Sat")) {
            result = 5;
        } else if (day.equals("Sun")) {
            result = 6;
        }
        return result;
    }

    /**
     * Each pass hides the screen stored in slot 5 of entry 0 before popping, until no dialog
     * remains.
     */
    static void closeAllDialogs() {
        while (reloadLevelImages()) {
            GameState.applyActive(GameState.curEvent[0][5], false, false);
            popQueue();
        }
    }

    /**
     * The event-200 queue entry needs a real element and an idle state, but event 5 is always
     * dispatched, even with element -1.
     */
    static void fireAction(int screen, int element) {
        if (element != -1 && !isBusy()) {
            boolean[] buttonStates = GameState.activeFlags;
            GameState.triggerEvents(200, screen, element, -1);
        }
        GameState.handleEvent(screen, 5, element);
    }

    /**
     * Focus is stored even when a part is -1; the element is only activated when both are set.
     */
    static void setFocus(int screen, int element) {
        GameState.focusX = screen;
        GameState.focusY = element;
        if (screen != -1 && element != -1) {
            setCellFlag(GameState.focusX, GameState.focusY, true);
        }
    }

    private static void updateQueueTimers() {
        if (Entity.focus != null && Entity.focus.children != null
                && (Entity.focus.children.length <= 1 || Entity.focus.children[0] != null)) {
            if (Entity.focus != null) {
                for (int i = 0; i < Entity.focus.children.length; i++) {
                    Entity item = Entity.focus.children[i];
                    int remaining;
                    // The remaining time is the timer minus the time since start; a negative
                    // value means the item has finished.
                    if ((remaining = Entity.focus.children[i].duration
                            - (int) (GameState.accumulatedTimeMs - Entity.focus.children[i].startTime)) >= 0) {
                        // The product is taken in long so the multiply by 100 cannot overflow int;
                        // e.g. duration 60000 with 15000 left gives 75 percent.
                        int percent = (int) ((Entity.focus.children[i].duration2 - remaining) * 100L
                                / Entity.focus.children[i].duration2);
                        short barWidth = GameState.defaultScreenData[53][3][5];
                        // Each queue row takes 19 elements, so row i uses elements i*19+3 to
                        // i*19+8; both bars scale the base width of element 3.
                        GameState.setShortAt(53, i * 19 + 3, 5, barWidth * percent / 100);
                        GameState.setShortAt(53, i * 19 + 4, 5, barWidth * percent / 100);
                        // The remaining time is divided by 1000 before formatting, so it is shown
                        // in whole seconds.
                        GameState.setEscapedLabel(53, i * 19 + 5, GameState.formatTime(remaining / 1000));
                        GameState.setEscapedLabel(53, i * 19 + 8, String.valueOf(item.getRemainingSeconds()));
                    } else {
                        Entity.focus.children[i].finish();
                        GameState.setEscapedLabel(53, i * 19 + 5, GameState.textFromCode(182));
                        GameState.setEscapedLabel(53, i * 19 + 8, GameState.textFromCode(181));
                        GameState.setVisible(53, i * 19 + 7, false);
                        short barWidth = GameState.defaultScreenData[53][3][5];
                        GameState.setShortAt(53, i * 19 + 3, 5, barWidth);
                        GameState.setShortAt(53, i * 19 + 4, 5, barWidth);
                        // A finished item is shown with full bars and its progress pinned to its
                        // timer before the queue is rebuilt.
                        Entity.focus.children[i].progress = Entity.focus.children[i].duration;
                        Entity.focus.rebuildQueue();
                        Entity.focus.isPassable(20);
                    }
                }
            }
            ScrollBar panel = GameState.listBuilder;
            int ticks = Display2.frameStamp;
            // The panel is repainted on every tick that passes the check, even when the queue is
            // empty.
            panel.updateScroll();
            return;
        }
    }

    private static void setRowsActive(boolean active) {
        // Five rows: elements 13 to 17 are activated and 19 to 23 enabled together.
        for (int i = 0; i < 5; i++) {
            setCellFlag(40, i + 13, active);
            GameState.setEnabled(40, i + 19, active);
        }
    }

    /**
     * Event 0 sets the screen up, 1 tears it down, 2 handles keys, 3 draws and 5 handles the
     * element passed by fireAction.
     */
    public static void handleSelectScreen(int event, int element) {
        if (event == 0) {
            if (GameState.focusIndex != 49) {
                GameState.setPendingTarget(49);
            }
            GameState.upperRowActive = false;
            GameState.lowerRowActive = false;
            GameState.snapshotLayer(49);
            GameState.snapshotLayer(51);
            setMode(GameState.modeIndex, 7);
            GameState.selectScreenOpen = true;
            GameState.cursorActive = false;
            GameState.tierCount = 0;
            GameState.cursorSlot = 0;
            GameState.editMode = false;
            GameState.currentKey = 49;
            setFlagBit(15, true);
            GameState.taskFlags[15] |= 4;
            GameState.setPendingTarget(49);
            buildShopPanel();
            setCellFlag(49, GameState.pendingIds[GameState.queueIndex], true);
            Entity.refreshAll();
            GameState.refreshTierButtons();
            GameState.setVisible(49, 7, GameState.editMode);
            setCellFlag(49, 8, GameState.editMode);
            setCellFlag(49, 9, GameState.editMode);
            GameState.setVisible(49, 6, GameState.editMode && GameState.upperRowActive);
            GameState.setVisible(49, 7, GameState.editMode && GameState.lowerRowActive);
        }
        if (event == 3) {
            GameState.updateAnimations(GameState.selectedId);
            if (GameState.showOverlay) {
                drawBackground();
            }
        }
        update: {
            if (event == 2) {
                // Coming back from screens 9, 51 or 10 while editing, the cursor slot has to be
                // highlighted again.
                if ((GameState.currentKey == 9 || GameState.currentKey == 51 || GameState.currentKey == 10)
                        && GameState.editMode) {
                    setCellFlag(49, 20 + 14 * GameState.cursorSlot, true);
                    setCellFlag(49, 20 + 14 * GameState.cursorSlot + 4, true);
                }
                GameState.currentKey = 49;
                if (GameState.layerData[49] != null) {
                    if (GameState.queueIndex >= 0) {
                        setCellFlag(49, GameState.pendingIds[GameState.queueIndex], false);
                    }
                    if (GameState.currentKey == 49) {
                        int key;
                        // Any key clears the highlight of the current slot; it is put back below
                        // on the slot the cursor ends on.
                        if ((key = Display2.getPressedKey()) != -1) {
                            setCellFlag(49, 20 + 14 * GameState.cursorSlot, false);
                            setCellFlag(49, 20 + 14 * GameState.cursorSlot + 4, false);
                        }
                        switch (key) {
                            case 1:
                            case 8:
                                if (GameState.editMode) {
                                    GameState.selectChannel(35);
                                    GameState.editMode = false;
                                }
                                break;
                            case 2:
                            case 14:
                                if (!GameState.editMode) {
                                    GameState.selectChannel(35);
                                    GameState.editMode = true;
                                    // The upper row is active only when both the index and the
                                    // slot lie inside the first row; the lower row is always the
                                    // opposite.
                                    GameState.lowerRowActive = !(GameState.upperRowActive =
                                            GameState.tierCount < GameState.rowSize
                                            && GameState.cursorSlot < GameState.rowSize);
                                }
                                break;
                            case 3:
                            case 10:
                                if (!GameState.editMode) {
                                    // Outside edit mode, left selects tab 0 and fires its action
                                    // only when the tab actually changes.
                                    if (GameState.queueIndex != 0) {
                                        GameState.queueIndex = 0;
                                        GameState.selectChannel(35);
                                        fireAction(3, 9);
                                        refreshStatus();
                                    }
                                    break;
                                }
                                if (GameState.tierCount > 0) {
                                    GameState.selectChannel(35);
                                    // moving left from these positions crosses a row boundary
                                    int wraps = GameState.tierCount != 2 && GameState.tierCount != 4 ? 0 : 1;
                                    GameState.tierCount--;
                                    GameState.cursorSlot--;
                                    if (wraps != 0) {
                                        buildShopPanel();
                                        GameState.cursorSlot += 2;
                                    }
                                }
                                break;
                            case 4:
                            case 12:
                                if (!GameState.editMode) {
                                    // Outside edit mode, right selects tab 1 and fires its action
                                    // only when the tab actually changes.
                                    if (GameState.queueIndex != 1) {
                                        GameState.queueIndex = 1;
                                        GameState.selectChannel(35);
                                        fireAction(3, 8);
                                        refreshStatus();
                                    }
                                    break;
                                }
                                // The cursor index runs from 0 to 5, the same six rows checked
                                // when an action arrives.
                                if (GameState.tierCount < 5) {
                                    GameState.selectChannel(35);
                                    // moving right from these positions crosses a row boundary
                                    int wraps = GameState.tierCount != 1 && GameState.tierCount != 3 ? 0 : 1;
                                    GameState.tierCount++;
                                    GameState.cursorSlot++;
                                    if (wraps != 0) {
                                        buildShopPanel();
                                        GameState.cursorSlot -= 2;
                                    }
                                }
                                break;
                            case 5:
                            case 11:
                                if (GameState.editMode) {
                                    fireAction(49, 20 + 14 * GameState.tierCount + 4);
                                }
                                break;
                            case 19:
                                fireAction(49, 12);
                                break;
                            default:
                                break;
                        }
                        // An action fired above can unload layout 49, so re-highlighting stops
                        // there.
                        if (GameState.layerData[49] == null) {
                            break update;
                        }
                        if (GameState.queueIndex >= 0 && !isVisible2(49, GameState.pendingIds[GameState.queueIndex])) {
                            setCellFlag(49, GameState.pendingIds[GameState.queueIndex], true);
                        }
                        int slotElement = 20 + 14 * GameState.cursorSlot;
                        int buttonElement = 20 + 14 * GameState.cursorSlot + 4;
                        if (GameState.editMode && GameState.tierCount >= 0 && !isVisible2(49, slotElement)) {
                            setCellFlag(49, slotElement, true);
                            setCellFlag(49, buttonElement, true);
                        }
                    }
                    GameState.refreshTierButtons();
                    setCellFlag(49, 10, GameState.editMode);
                    setCellFlag(49, 8, GameState.editMode);
                    setCellFlag(49, 9, GameState.editMode);
                    if (GameState.queueIndex >= 0) {
                        setCellFlag(49, GameState.pendingIds[GameState.queueIndex], true);
                    }
                }
            }
        }
        if (event == 5) {
            switch (element) {
                case 12:
                    setFlagBit(47, true);
                    GameState.selectChannel(20);
                    GameState.applyActive(15, false, false);
                    GameState.menuOpen = false;
                    restoreState();
                    Display2.clearKeys();
                    GameState.queueIndex = 0;
                    // Play resumes only when none of screens 34, 42 or 43 is still open.
                    if (!GameState.isActive(34) && !GameState.isActive(42) && !GameState.isActive(43)) {
                        GameState.showCursor();
                    }
                    if (GameState.isActive(34)) {
                        setCellFlag(21, GameState.tabSlots[GameState.tabIndex], true);
                    }
                    if (GameState.isActive(27)) {
                        setCellFlag(29, 9, true);
                    }
                    if (GameState.pendingIndex >= 0) {
                        GameState.applyActive(29, true, false);
                    }
                    refreshStatus();
                    // Closing the menu at tutorial step 0 marks the tutorial done and sets the
                    // step to -1.
                    if (GameState.tutorialStep == 0) {
                        GameState.tutorialDone = true;
                        GameState.tutorialStep = -1;
                    }
                    if (GameState.isActive(17)) {
                        GameState.applyActive(17, false, false);
                    }
                    break;
                case 13:
                    GameState.selectChannel(17);
                    GameState.applyActive(0, true, false);
                    break;
                default:
                    break;
            }
            // A row's button is element 20 + row * 14 + 4, so rows 0 to 5 map to elements 24, 38,
            // 52, 66, 80 and 94.
            for (int row = 0; row < 6; row++) {
                if (20 + row * 14 + 4 == element) {
                    GameState.selectChannel(35);
                    GameState.choice = (byte) row;
                    GameState.selectedRow = element;
                    GameState.cashPending = true;
                    GameState.addMenuItem(2, GameState.textFromCode(7244), 2);
                    break;
                }
            }
        }
        if (event == 1) {
            Display2.setSoftkeys(7);
            Display2.clearKeys();
            GameState.selectScreenOpen = false;
            if (GameState.isActive(43) || GameState.isActive(35)) {
                GameState.cursorActive = false;
            }
            setState(1);
            runPhase(51);
            runPhase(49);
            if (Entity.cycle == 1) {
                fireAction(3, 16);
            }
            if (GameState.isActive(29)) {
                GameState.applyActive(29, false, false);
            }
        }
    }

    public static void handleInfoScreen(int event, int element) {
        if (event == 0) {
            GameState.setPendingTarget(15);
            setBackground(4);
            GameState.hoverIndex = -1;
            GameState.cursorActive = false;
            GameState.currentKey = 15;
            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            incrementTimer();
            Entity.refreshAll();
            // The cached entries are cleared but the array itself is kept.
            if (GameState.labels[15] != null) {
                for (int i = 0; i < GameState.labels[15].length; i++) {
                    GameState.labels[15][i] = null;
                }
            }
            GameState.refreshStatus();
            GameState.setEscapedLabel(15, 10, GameState.textFromCode(GameState.entries[GameState.currentEvent][5]));
            if (GameState.scriptArg1 != 0 && GameState.scriptArg2 == 0) {
                // With only a primary value, element 7 is placed at 64 minus half its property 5;
                // e.g. 40 gives 44.
                GameState.setShortAt(15, 7, 2, 64 - GameState.layerData[15][7][5] / 2);
                GameState.setShortAt(15, 5, 2, 64);
            }
            // A zero value is shown as "-".
            if (GameState.scriptArg1 == 0) {
                GameState.setEscapedLabel(15, 7, "-");
            } else {
                GameState.setEscapedLabel(15, 7, formatCount(GameState.scriptArg1));
            }
            if (GameState.scriptArg2 == 0) {
                GameState.setVisible(15, 6, false);
                GameState.setEnabled(15, 11, false);
                GameState.setEscapedLabel(15, 11, "-");
            } else {
                GameState.setEscapedLabel(15, 11, formatCount(GameState.scriptArg2));
            }
            GameState.shownItem = GameState.currentEvent;
            // The portrait's sheet and frame are columns 3 and 4 of its character row of table 1,
            // as ops 22 and -4 read them.
            short icon = GameState.entries[GameState.shownItem][10];
            int iconWidth = GameState.classStats[icon][3];
            int iconHeight = GameState.classStats[icon][4];
            GameState.setShortAt(15, 1, 5, iconWidth);
            GameState.setShortAt(15, 1, 6, iconHeight);
            if (GameState.isActive(8)) {
                GameState.setVisible(15, 1, false);
            }
        }
        if (event == 1) {
            Display2.clearKeys();
            setFlagBit(47, true);
            GameState.clearPendingTarget();
            decrementTimer();
            GameState.selectEntry(true, null);
            // Play resumes only when nothing is pending.
            if (GameState.pendingCount <= 0) {
                GameState.showCursor();
            }
        }
        if (event == 2) {
            GameState.cursorActive = false;
            GameState.currentKey = 15;
            if ((Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) && GameState.currentKey == 15) {
                fireAction(15, 4);
            }
        }
        if (event == 5 && element == 4) {
            if (!GameState.isActive(8)) {
                refreshStatus();
            }
            Display2.clearKeys();
            GameState.selectChannel(29);
            GameState.applyActive(6, false, false);
            resetSelection();
            // While busy, closing also records the event and shows a notice.
            if (isBusy()) {
                record();
                GameState.selectChannel(5);
                GameState.showMessage(3, GameState.textFromCode(5310));
            }
            GameState.stateFlags |= 2;
        }
        if (event == 3) {
            GameState.updateAnimations(GameState.selectedId);
            drawBackground();
        }
    }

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
            int base = selectedEntity.kind << 3;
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
                                if (Entity.grid[0][0][owner].direction >= requiredLevel) {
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
                    setShortAt(22, row * 14 + col, 2, x + itemView.getStartOffset(row));
                    setShortAt(22, row * 14 + col, 3, y + itemView.getEndOffset(row));
                }
            }
        }
        for (int row = 0; row < rowCount; row++) {
            if (!isConnected()) {
                if (tier == 1) {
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
                if (selectedEntity.direction >= requiredLevel) {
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
                    int teamNameId = getTable(1)[selectedEntity.kind][2];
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
                    if (!Entity.hasAt(target, 2) && pinnedIds != null) {
                        for (int i = 0; i < pinnedIds.length; i++) {
                            Entity unit = (Unit) Entity.grid[0][1][target];
                            if (pinnedIds[i] == target && (unit.group == 4 || unit.group == 7)) {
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
            boolean specialUnit = statusOf(7) == 1 && selectedEntity.kind == 2 && unitList[row] == 18 && Entity.canBuild(9);
            if (specialUnit) {
                tempOp = 9;
                int frame = Entity.valueAt(9, 2);
                setShortAt(22, row * 14 + 4, 5, Entity.valueAt(tempOp, 1));
                setShortAt(22, row * 14 + 4, 6, frame);
                setVisible(22, row * 14 + 3, false);
                boolean showIcon = true;
                int target = getTable(19)[unitList[row]][6];
                int pinned = 0;
                if (!Entity.hasAt(target, 2) && pinnedIds != null) {
                    for (int i = 0; i < pinnedIds.length; i++) {
                        Entity unit = (Unit) Entity.grid[0][1][target];
                        if (pinnedIds[i] == target && (unit.group == 4 || unit.group == 7)) {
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
                        if (tempOp != -1 && Entity.canBuild(tempOp) && available) {
                            int frame = Entity.valueAt(tempOp, 2);
                            setShortAt(22, row * 14 + 4, 5, Entity.valueAt(tempOp, 1));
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
        currentSlot = selectedEntity.kind << 3;
    }

    private static void refreshStatusPanel(boolean rebuild) {
        // The scroll position is saved before the rebuild and restored after relayout, so a
        // rebuild leaves the list where it was.
        savedValue = itemView.getScrollY();
        if (rebuild) {
            if (ready) {
                itemView.clearScroll();
                itemView.resetGroup();
                itemView.setOrientation(0);
                itemView.setMinLength(layerData[21][9][5]);
                itemView.setMinExtent(layerData[21][9][6]);
                itemView.allocate(8);
                short cellWidth = layerData[21][8][5];
                short cellHeight = layerData[21][8][6];
                // Cells are one unit larger than items, and spacing adds field 7 of cell 9 to the
                // item height.
                itemView.setAllSizes(cellWidth + 1);
                itemView.setAllExtents(cellHeight + 1);
                itemView.setAllStarts(cellWidth);
                itemView.setAllEnds(layerData[21][9][7] + cellHeight);
                if (!isConnected()) {
                    // Offline the shop shows a single row; connected it shows eight, one per unit
                    // of the team.
                    buildShopRows(1);
                } else {
                    buildShopRows(8);
                }
                itemView.setLockX(true);
                itemView.setLockY(false);
                bounds[0] = layerData[21][9][2];
                bounds[1] = layerData[21][9][3];
                bounds[2] = layerData[21][9][5];
                bounds[3] = layerData[21][9][6];
                itemView.clearScroll();
                itemView.setScrollOffset(0, savedValue);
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
                itemCursor = found;
                itemView.setScrollOffset(0, -(itemView.getItemExtent(0) * itemCursor));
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

    static void resetCounters2() {
        bestScore = 0;
        speed = 0;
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
                                                    if (p17 != null && p17.level3 >= bonus10) finish = true;
                                                }
                                                break;
                                            case -9:
                                                short quest8 = rectFin[3];
                                                short strategy9 = rectFin[4];
                                                if (quest8 == 2) {
                                                    Unit p17 = (Unit) Entity.grid[0][1][strategy9];
                                                    // Finishes when the Unit at board[0][1][rectFin[4]]
                                                    // exists and its kind is not 2.
                                                    if (p17 != null && quest8 == 2 && p17.group != 2) {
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
                                                if (Entity.grid[0][0][sides6] != null && Entity.grid[0][0][sides6].direction >= stepPac7)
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
                                int targetIndex = findEntryIndex(activeIndices, nameId, index);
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
            unit.depth = (unit.posY << 10) + unit.posX;
            entityArray[objectCount++] = unit;
        }
    }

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
                return Entity.ownerCode == 3;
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
            Entity.clearSlotGroup(0, 4);
            GameState.selectChannel(32);
            GameState.currentKey = 57;
            if (GameState.canSave) {
                GameState.cursorActive = false;
            }
            
            String infoText = "s_JoySys_ActionIdx = " + GameState.selectedItem + " s_JoySys_ActionType = " + GameState.selectedKind;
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
                            infoText = GameState.textFromCode( ( (GameState.selectedItem %8) + 10 + 2414 ) );
                            break;
                        case 1:
                            infoText = GameState.textFromCode( ( (GameState.selectedItem %8) + 18 + 2414 ) );
                            break;
                        case 2:
                            infoText = GameState.textFromCode( ( (GameState.selectedItem %8) + 26 + 2414 ) );
                            break;
                        case 3:
                            infoText = GameState.textFromCode( ( (GameState.selectedItem %8) + 34 + 2414 ) );
                            break;
                        case 4:
                            infoText = GameState.textFromCode( ( (GameState.selectedItem %8) + 42 + 2414 ) );
                            break;
                        case 5:
                            infoText = GameState.textFromCode( ( (GameState.selectedItem %8) + 82 + 2414 ) );
                            break;
                        case 6:
                            infoText = GameState.textFromCode( ( (GameState.selectedItem %8) + 50 + 2414 ) );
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
                        infoText = GameState.textFromCode(infoD);
                        break;
                    }
                default:
                    break;
            }
            GameState.setEscapedLabel(57, 2, infoText);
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
        // Undoes the id 0 setup: pending target, hold, busy count, timer and cursor.
        if (id == 1) {
            if (GameState.canSave) {
                GameState.clearPendingTarget();
            }
            releaseHold();
            decrementBusyCount();
            decrementTimer();
            GameState.showCursor();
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
        boolean inRange = unit.direction >= tMax;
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
            boolean canAttack = Entity.canBuild(rT);
            if ((canAttack || status) && inRange) {
                if (status) {
                    // Under status 7 on unit type 18, every listed entry is drawn as tile 9
                    // whether or not it can be attacked.
                    rT = 9;
                }
                int col1 = Entity.valueAt(rT, 1);
                int col2 = Entity.valueAt(rT, 2);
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
        if (GameState.difficulty < GameState.thresholds.length - 1) {
            prev = GameState.thresholds[GameState.difficulty];
            nxt = GameState.thresholds[GameState.difficulty + 1];
        } else if (GameState.difficulty == GameState.thresholds.length - 1) {
            prev = GameState.thresholds[GameState.difficulty - 1];
            nxt = GameState.thresholds[GameState.difficulty];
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
        GameState.drawGroup(56, GameState.displayRef.getScrollX(), GameState.displayRef.getScrollY());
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

                for (int j = 0; j < GameState.displayRef.itemCount; j++) {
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

    public static void handleScreen(int action, int option){
        int key;
        // Action 0 opens the screen, 2 handles input, 1 paints, 3 closes, and 5 handles options 3
        // and 4.
        if(action == 0) {
            saveStructureTree();
            GameState.pendingRedraw = true;
            setPendingTarget(25);
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            // This flag shows item 2 and enables item 6 together, or hides and disables them
            // together.
            if(GameState.curEvent[0][6] == 1) {
                setEnabled(25, 6, true);
                setVisible(25, 2, true);
                setEscapedLabel(25, 2, GameState.currentHelp);
                setShortAt(25, 2, 10, 0);
            } else {
                setEnabled(25, 6, false);
                setVisible(25, 2, false);
                setShortAt(25, 2, 10, 1);
            }
            setEscapedLabel(25, 1, GameState.currentTitle);
            setEscapedLabel(25, 5, GameState.currentSubtitle);
            incrementTimer();
            GameState.menuFocus = 4;
            setCellFlag(25, 4, true);
        }
        if(action == 2) {
            key = Display2.getPressedKey();
            // Clears the old focus mark before focus can move; the mark is set again at the end
            // unless focus is 1.
            if(key != -1 || GameState.pointerState == 1 || GameState.menuFocus != 1)
                setCellFlag(25, GameState.menuFocus, false);
            if(GameState.pointerState == 1) {
                setCellFlag(25, 3, false);
                GameState.menuFocus = 4;
            }
            if(GameState.focusReset){
                setCellFlag(25, GameState.menuFocus, false);
                GameState.menuFocus = 4;
                GameState.focusReset = false;
            }
            switch(key) {
            default:
                break;

            case 5: // '\005'
            case 11: // '\013'
                fireAction(25, GameState.menuFocus);
                Display2.clearKeys();
                break;

            case 4: // '\004'
            case 12: // '\f'
                if(GameState.menuFocus != 3){
                    GameState.selectChannel(35);
                    setCellFlag(25, GameState.menuFocus, false);
                    GameState.menuFocus = 3;
                }
                break;

            case 3: // '\003'
            case 10: // '\n'
                if(GameState.menuFocus != 4){
                    GameState.selectChannel(35);
                    setCellFlag(25, GameState.menuFocus, false);
                    GameState.menuFocus = 4;
                }
                break;
            }
            if(GameState.menuFocus != 1 && !isVisible2(25, GameState.menuFocus))
                setCellFlag(25, GameState.menuFocus, true);
        }
        if(action == 1)
            GameState.clearPendingTarget();
        if(action == 3) {
            if(GameState.pendingRedraw)
                GameState.pendingRedraw = false;
            drawBackground();
            GameState.updateAnimations(GameState.selectedId);
        }
        if(action==5 && (option==3 || option==4)){
            // key is reused here as a flag; 0 stops screen 18 from opening.
            key = 1;
            if(option==3) {
                GameState.selectChannel(29);
                if(GameState.curEvent[0][2] == 52) {
                    try {
                        // An interruption only cuts the pause short.
                        Thread.sleep(500L);
                    }
                    catch(Exception exception) { }
                } else if(GameState.curEvent[0][2] == 15)
                    GameState.resumeFlag = false;
                handleMenuAction(1);
                if(GameState.curEvent[0][2] == 13 || GameState.curEvent[0][2] == 14)
                    key = 0;
            } else {
                GameState.selectChannel(35);
                handleMenuAction(0);
                if(GameState.activeFlags[22])
                    if(GameState.curEvent[0][2] == 13 ||
                       GameState.curEvent[0][2] == 14 ||
                       GameState.curEvent[0][2] == 15) {
                        setEnabled(34, 7, false);
                        setEnabled(34, 4, true);
                    } else
                        setEnabled(34, 7, true);
            }
            if(key != 0)
                applyActive(18, false, false);
            popQueue();
        }
    }
   
    private static void selectOption(int idx, int type){
        GameState.menuTab = 3;
        Entity data = Entity.current;
        if(type == 0){
            if(GameState.currentCount > getLimit() && !GameState.noLimits) {
                GameState.selectChannel(28);
                GameState.dialogType = 13;
                addMenuItemWithHelp(GameState.textFromCode(7179), GameState.textFromCode(7242));
            } else {
                int first;
                int second;
                int third;
                boolean available = true;
                // Columns 6 to 8 hold prerequisite unit ids, where -1 means none; each one listed
                // needs a positive count, and the check stops at the first one that fails.
                if((first = GameState.getTable(7)[idx][6]) != -1 && Entity.tileCounts[first] <= 0)
                    available = false;
                else if((second = GameState.getTable(7)[idx][7]) != -1 && Entity.tileCounts[second] <= 0)
                    available = false;
                else if((third = GameState.getTable(7)[idx][8]) != -1 && Entity.tileCounts[third] <= 0)
                    available = false;
                // noLimits skips both the prerequisite and the unlock checks.
                if((available && isUnlocked(idx)) || GameState.noLimits){
                    int firstId;
                    int secondId;
                    GameState.selectChannel(29);
                    if(GameState.useDefaultSpawn)
                        GameState.spawnedUnit = Entity.spawnUnit(idx, 0);
                    else
                        GameState.spawnedUnit = Entity.spawnEffect(idx, (byte)0, 32, 4, 6);
                    if((firstId = GameState.getTable(7)[idx][6]) != -1){
                        GameState.prereqIds[0] = firstId;
                        GameState.prereqCounts[0] = 1;
                    }
                    if((secondId = GameState.getTable(7)[idx][7]) != -1){
                        GameState.prereqIds[1] = secondId;
                        GameState.prereqCounts[1] = 1;
                    }
                    int thirdId;
                    if((thirdId = GameState.getTable(7)[idx][8]) != -1){
                        GameState.prereqIds[2] = thirdId;
                        GameState.prereqCounts[2] = 1;
                    }
                    triggerEvents(10, 0, GameState.classStats[idx][1], -1);
                    // Grows extraData by one and appends idx; a length of 3 becomes 4, with idx
                    // at index 3.
                    int length = GameState.extraData.length;
                    byte[] previous = new byte[length];
                    System.arraycopy(GameState.extraData, 0, previous, 0, length);
                    GameState.extraData = new byte[length + 1];
                    System.arraycopy(previous, 0, GameState.extraData, 0, length);
                    GameState.extraData[length] = (byte)idx;
                    if(shouldFocusNew()) {
                        Entity.getUnit(idx);
                        return;
                    }
                } else {
                    GameState.selectChannel(28);
                    if(!isUnlocked(idx)) {
                        GameState.showMessage(3, GameState.textFromCode(120));
                        return;
                    } else {
                        GameState.showMessage(3, GameState.textFromCode(119));
                        return;
                    }
                }
            }
        } else
        if(type == 1) {
            // Types 1 and 2 check their limit against stats value 7; type 0 uses getLimit().
            if(GameState.currentCount > GameState.playerState.values[7] && !GameState.noLimits) {
                GameState.selectChannel(28);
                GameState.dialogType = 13;
                addMenuItemWithHelp(GameState.textFromCode(7180), GameState.textFromCode(7243));
            } else {
                GameState.selectChannel(10);
                GameState.menuTab = 3;
                Entity currentData = Entity.current;
                Entity.spawnFocusEntity(0, 2, GameState.unitStats[idx][0], 0);
                int[][] options = GameState.unitStats;
                int[][] optionsCopy = GameState.unitStats;
                Entity.lastResult = 1;
                setNextState(5);
            }
        } else
        if(type == 2){
            if(GameState.currentCount > GameState.playerState.values[7] && !GameState.noLimits){
                GameState.selectChannel(28);
                GameState.dialogType = 13;
                addMenuItemWithHelp(GameState.textFromCode(7180), GameState.textFromCode(7243));
            } else {
                Entity.subType = 1;
                GameState.selectChannel(10);
                GameState.menuTab = 3;
                Entity currentData = Entity.current;
                Entity.spawnFocusEntity(0, 8, GameState.itemStats[idx][0], 0);
                setNextState(5);
            }
        }
    }
   
    static void selectTarget(int index){
        GameState.targetIndex = GameState.activeIndices[index];
        // The first selection after activation only clears the mark and saves; later selections
        // open screen 33 unless screen 33 or 8 is already open.
        if(GameState.entries[GameState.targetIndex][8] > 0) {
            GameState.entries[GameState.targetIndex][8] = 0;
            saveState();
            advanceTimer();
        } else
        if(!GameState.isActive(33) && !GameState.isActive(8))
            GameState.applyActive(33, true, true);
        updateSlots();
        refreshScreens();
    }
   
    public static void updateLoadingBar(){
        if(GameState.loadProgress < 1000) {
            // Joins two 16-bit halves into one int. The low half is masked so a negative short
            // cannot set the high bits; values 1 and -1 give 65536 | 65535 = 131071.
            int presentBar = GameState.playerState.values[10] << 16 | GameState.playerState.values[11] & '\uFFFF';
            int targetBar = GameState.playerState.values[12] << 16 | GameState.playerState.values[13] & '\uFFFF';
           
            new StringBuffer().append(presentBar).append(" ").append(targetBar).toString();
            // Moves linearly from targetBar at progress 0 to presentBar at progress 1000; with
            // target 200, present 600 and progress 500 this gives 200 + 400 * 500 / 1000 = 400.
            int width = targetBar + ((presentBar - targetBar) * GameState.loadProgress) / 1000;
            // Turns the width into a percentage of loadTotal; a loadTotal of 0 throws
            // ArithmeticException.
            width = (100 * width) / GameState.loadTotal;
            new StringBuffer().append("psssss ").append(width).toString();
           
            GameState.loadProgress += Display2.frameDelta;

            setClampedField(3, 1, width);
            // Because of the guard at the top, this runs only once, on the frame where progress
            // first reaches 1000.
            if(GameState.loadProgress >= 1000)
                applyPendingChanges();
        }
    }
    static void resizeSlots(int slotIdx, int size){
        // When the size is unchanged the arrays are kept as they are.
        if(size == GameState.layerData[slotIdx].length) {
            return;
        }

        short[][] cellsTmp = new short[size][];
        short[] flagsTmp = new short[size];
        String[] labelsTmp = new String[size];

        // Copies the first min(old, size) rows. Shrinking drops the tail, and growing leaves new
        // rows null, with flag 0 and label null. The flag and label arrays must be at least as
        // long as the cells of this slot.
        for(int i=0;i<GameState.layerData[slotIdx].length && i<size;i++) {
            cellsTmp[i] = GameState.layerData[slotIdx][i];
            flagsTmp[i] = GameState.layerFlags[slotIdx][i];
            labelsTmp[i] = GameState.labels[slotIdx][i];
        }

        GameState.layerData[slotIdx] = cellsTmp;
        GameState.layerFlags[slotIdx] = flagsTmp;
        GameState.labels[slotIdx] = labelsTmp;
    }

    static void restoreClip(){
        // savedClip holds x, y, width and height, in that order.
        int clipRect[] = GameState.clipState;
        int clipX = clipRect[0];
        int clipY = clipRect[1];
        int clipW = clipRect[2];
        int clipH = clipRect[3];
        Display2.setClip(Display2.graphics, clipX, clipY, clipW, clipH);
    }
   
    public static void drawClippedText(Graphics g, String textToDraw, int tx, int ty, int width, int height, int verticalAnchor, int horizontalAnchor, Sprite font){
        int drawAnchors = 0;
       
        int newX = 0;
        int newY = 0;
       
        switch(verticalAnchor) {
        default:
            break;
        case 0:
            // These anchor values match Graphics.TOP, VCENTER, BOTTOM, LEFT, HCENTER and RIGHT.
            // The scrolling path passes 0 instead of these.
            drawAnchors |= 16;
            newY = ty;
            break;
        case 1:
            drawAnchors |= 2;
            newY = ty + (height >> 1);
            break;
        case 2:
            drawAnchors |= 32;
            newY = ty + height;
            break;
        }
        switch(horizontalAnchor) {
       
        case 0:
            drawAnchors |= 4;
            newX = tx;
            break;
        case 1:
            drawAnchors |= 1;
            newX = tx + (width >> 1);
            break;
        case 2:
            drawAnchors |= 8;
            newX = tx + width;
            break;
        }
        // Moves the draw point up by half the font height, so ty is not the top of the glyphs.
        newY -= font.getHeight() >> 1;
        // measure leaves its result in the static Sprite.lastWidth, so it must run just before
        // that field is read.
        font.measure(textToDraw);
        int iStringWidth = Sprite.lastWidth;
        if(iStringWidth > width) {
            // Text wider than its box scrolls inside a clip; the scroll offset is cached per string.
            int prevX = Display2.graphics.getClipX();
            int prevY = Display2.graphics.getClipY();
            int prevW = Display2.graphics.getClipWidth();
            int prevH = Display2.graphics.getClipHeight();
            int newStartX = tx;
            int cacheIndex;
            String cacheString = textToDraw;
            int firstEmptyCache = -1;
           
            cacheIndex = -1;
            for(int slot = 0; slot < 15; slot++)
                if(GameState.scrollTexts[slot] != null && cacheString.equals(GameState.scrollTexts[slot]) && GameState.scrollUsed[slot] == 0) {
                    GameState.scrollUsed[slot] = 1;
                    cacheIndex = slot;
                    break;
                }

            firstEmptyCache = -1;
           
            for(int slot = 0; slot < 15; slot++)
                if(GameState.scrollTexts[slot] == null) {
                    firstEmptyCache = slot;
                    break;
                }

            if(cacheIndex != -1) {
                int cached = cacheIndex;
                int textWidth = iStringWidth;
                if(GameState.scrollTexts[cached] != null) {
                    // The offset moves one pixel per call and, once past the text width, wraps to
                    // minus the box width so the text re-enters from the far edge; with text 150
                    // wide in a 100 box, 151 becomes 151 - 150 - 100 = -99.
                    GameState.scrollOffsets[cached]++;
                    if(GameState.scrollOffsets[cached] > textWidth) {
                        GameState.scrollOffsets[cached] -= textWidth;
                        GameState.scrollOffsets[cached] -= GameState.scrollWidths[cached];
                    }
                }
            }
            if(cacheIndex == -1)
                if(firstEmptyCache != -1) {
                    String newText = textToDraw;
                    int freeSlot = firstEmptyCache;
                    GameState.scrollTimers[freeSlot] = 0;
                    GameState.scrollPhases[freeSlot] = 0;
                    GameState.scrollTexts[freeSlot] = newText;
                    GameState.scrollOffsets[freeSlot] = 0;
                    GameState.scrollWidths[freeSlot] = width;
                    GameState.scrollDelays[freeSlot] = 20;
                    int drawW;
                    // Returns without drawing when the box starts right of the current clip; by
                    // then the slot is already filled, so scrolling still begins.
                    if((prevW + prevX) - tx < 0 && tx + width > prevW + prevX)
                        return;
                    // Returns without drawing when the box ends left of the current clip.
                    if((tx + width) - prevX < 0 && tx - prevX < 0)
                        return;
                    // The clip is narrowed to the part of the box that overlaps the previous clip,
                    // so the scrolled text cannot spill outside its box.
                    if((prevW + prevX) - tx > 0 && tx + width > prevW + prevX)
                        drawW = prevW + prevX - tx;
                    else
                    if(prevX - tx > 0 && tx + width > prevX) {
                        drawW = (tx + width) - prevX;
                        newStartX = prevX;
                    } else
                        drawW = width;
                    if(Display2.graphics.getClipWidth() == Display2.getScreenWidth() && Display2.graphics.getClipHeight() == Display2.getScreenHeight())
                        Display2.setClip(Display2.graphics, newStartX, 0, drawW, Display2.getScreenHeight());
                    else
                        Display2.setClip(Display2.graphics, newStartX, prevY, drawW, Display2.graphics.getClipHeight());
                    if(GameState.hasIconMarker(textToDraw))
                        GameState.drawMarkupText(g, font, textToDraw, tx, newY, 0, textToDraw.length(), 0);
                    else
                        font.drawString(g, textToDraw, tx, newY, 0);
                    // The previous clip must be restored, or everything drawn afterwards stays
                    // clipped to this box.
                    Display2.setClip(Display2.graphics, prevX, prevY, prevW, prevH);
                }
                else
                    for(int slot = 0; slot < 15; slot++) {
                        int clearSlot = slot;
                        GameState.scrollTimers[clearSlot] = 0;
                        GameState.scrollPhases[clearSlot] = 0;
                        GameState.scrollTexts[clearSlot] = null;
                        GameState.scrollOffsets[clearSlot] = 0;
                        GameState.scrollWidths[clearSlot] = 0;
                        GameState.scrollDelays[clearSlot] = 0;
                    }
            else {
                int drawW;
                if((prevW + prevX) - tx < 0 && tx + width > prevW + prevX)
                    return;

                if((tx + width) - prevX < 0 && tx - prevX < 0)
                    return;

                if((prevW + prevX) - tx > 0 && tx + width > prevW + prevX)
                    drawW = prevW + prevX - tx;
                else
                if(prevX - tx > 0 && tx + width > prevX) {
                    drawW = (tx + width) - prevX;
                    newStartX = prevX;
                } else
                    drawW = width;
                if(Display2.graphics.getClipWidth() == 128 && Display2.graphics.getClipHeight() == 160)
                    Display2.setClip(Display2.graphics, newStartX, 0, drawW, 160);
                else
                    Display2.setClip(Display2.graphics, newStartX, prevY, drawW, Display2.graphics.getClipHeight());
               
                // Language 17 scrolls in the opposite direction.
                if(GameState.initialSlot != 17) {
                    if(GameState.hasIconMarker(textToDraw))
                        GameState.drawMarkupText(g, font, textToDraw, tx - GameState.scrollOffsets[cacheIndex], newY, 0, textToDraw.length(), 0);
                    else
                        font.drawString(g, textToDraw, tx - GameState.scrollOffsets[cacheIndex], newY, 0);
                } else
                    if(GameState.hasIconMarker(textToDraw))
                        GameState.drawMarkupText(g, font, textToDraw, tx + GameState.scrollOffsets[cacheIndex], newY, 0, textToDraw.length(), 0);
                    else
                        font.drawString(g, textToDraw, tx + GameState.scrollOffsets[cacheIndex], newY, 0);
                Display2.setClip(Display2.graphics, prevX, prevY, prevW, prevH);
            }
        } else{
            if(GameState.hasIconMarker(textToDraw))
                GameState.drawMarkupText(g, font, textToDraw, newX, newY, 0, textToDraw.length(), drawAnchors);
            else
                font.drawString(g, textToDraw, newX, newY, drawAnchors);
        }
    }


    private static void setSlotValue(int row, int value){
        // Writes column 5 of the row in slot 20, with the value cut to a short.
        GameState.layerData[20][row][5] = (short)value;
    }

    private static void updateReadyItems(int value){
        nextItem:
        for(int item = 0; item < GameState.limit; item++)
            if(GameState.entries[item] != null && GameState.entries[item][2] == 0 && GameState.entries[item][3] == 0) {
                boolean allMet;
                // An item with no conditions never counts as ready.
                if(GameState.itemConditions[item].length > 0)
                    allMet = true;
                else
                    allMet = false;
                for(int cond = 0; cond < GameState.itemConditions[item].length; cond++)
                    if(15 != GameState.itemConditions[item][cond][0]) {
                        if(GameState.itemConditions[item][cond][1] != 0)
                            continue;
                        allMet = false;
                    } else
                    if(GameState.itemConditions[item][cond][1] != 1)
                        if(GameState.itemConditions[item][cond][2] == value) {
                            GameState.itemConditions[item][cond][1] = 1;
                            saveState();
                            advanceTimer();
                        } else {
                            allMet = false;
                        }
                if(allMet) {
                    int readyId = item;
                    // Skips items already in the list, so an item is never listed twice.
                    for(int slot = 0; slot < GameState.queueIndices.length; slot++)
                        if(GameState.queueIndices[slot] == readyId)
                            continue nextItem;
                    // If there is no free -1 slot, the item is not added and readyCount stays the
                    // same, but the state below is still saved.
                    for(int slot = 0; slot < GameState.queueIndices.length; slot++)
                        if(GameState.queueIndices[slot] == -1) {
                            GameState.queueIndices[slot] = readyId;
                            GameState.queueCount++;
                            break;
                        }
                    saveState();
                    advanceTimer();
                }
            }
    }
   
    static void addActiveUnit(int id){
        // Requires activeCount to be below activeItems.length, or this throws.
        GameState.activeIndices[GameState.activeCount2] = id;
        GameState.currentEntry = (short)id;
        loadSound(GameState.initialSlot, 3);
        // Steps between the first and the last get five fields cleared; the first and last get
        // only fields 1 to 3.
        for(int step = 1; step < GameState.cellFlags[id].length - 1; step++){
            GameState.cellFlags[id][step][1] = 0;
            GameState.cellFlags[id][step][2] = 0;
            GameState.cellFlags[id][step][3] = 0;
            GameState.cellFlags[id][step][8] = 0;
            GameState.cellFlags[id][step][9] = 0;
        }

        int last = GameState.cellFlags[id].length - 1;
        GameState.cellFlags[id][0][2] = 0;
        GameState.cellFlags[id][0][3] = 0;
        GameState.cellFlags[id][last][2] = 0;
        GameState.cellFlags[id][last][3] = 0;
        GameState.cellFlags[id][last][1] = 0;
        GameState.cellFlags[id][0][1] = 0;
        GameState.entries[id][2] = 0;
        // Field 3 set to 1 keeps the item out of updateReadyItems, which takes only items with 0
        // there; field 8 makes the next selectTarget clear it instead of opening screen 33.
        GameState.entries[id][3] = 1;
        GameState.entries[id][8] = 1;
        GameState.activeCount2++;
    }
   
    public static void loadSound(int mapIdx, int soundIdx){
        String s1;
        // Every map index loads from the same path.
        switch(mapIdx){
            case 0: // '\0'
            default:
                s1 = "/EN";
                break;
        }
        int nBytesLoaded = Display2.getLoadedBytes();
        // Indices 3 to 5 load item text instead of a text block.
        if(soundIdx != 3 && soundIdx != 4 && soundIdx != 5)
            Display2.setSection(s1, soundIdx);
        // Sizes are measured as the growth in loaded bytes across the block load.
        if(soundIdx == 9)
            GameState.mainTextSize = Display2.getLoadedBytes() - nBytesLoaded;
        else
        if(soundIdx == 10)
            GameState.extraTextSize = Display2.getLoadedBytes() - nBytesLoaded;
        new StringBuffer().append("text se =").append(Display2.getLoadedBytes()).toString();
        if(soundIdx == 3 || soundIdx == 4 || soundIdx == 5)
            GameState.setMenuEntries(GameState.currentEntry, s1);
    }

    private static void sortSprites(Entity[] sprites, int low, int high) {
        while (true) {
            int left = low;
            int right = high;
            // The middle element must be non-null or this throws; the scans below step over null
            // entries.
            int pivot = sprites[(low + high) >> 1].depth;
            do {
                while (sprites[left] == null || left < high && sprites[left].depth < pivot)
                    left++;
                while (sprites[right] == null || right > low && sprites[right].depth > pivot)
                    right--;
                if (left <= right) {
                    Entity tmp = sprites[left];
                    sprites[left] = sprites[right];
                    sprites[right] = tmp;
                    left++;
                    right--;
                }
            } while (left < right);
            // Recurses on the left part and loops on the right part, which limits recursion to one
            // side. The result is ascending by extraIndex.
            if (low < right)
                sortSprites(sprites, low, right);
            if (high > left) {
                low = left;
                continue;
            } else {
                return;
            }
        }
    }
   
    private static int getStatValue(int i){
        switch(i){
            default:
                return 0;

            case 0: // '\0'
                // Same 16-bit packing as the loading bar: the first value is the high half and the
                // second is the low half.
                return GameState.playerState.values[1] << 16 | GameState.playerState.values[2] & '\uFFFF';

            case 1: // '\001'
                return GameState.playerState.values[3] << 16 | GameState.playerState.values[4] & '\uFFFF';
        }
    }

    static void processPendingEvents() {
        for(int i = GameState.lastKey; i < GameState.lastMapY; i++) {
            // Each event takes four shorts, so event 3 reads entries 12, 13 and 14; the fourth
            // short is not read here.
            int base = i << 2;
            short code = GameState.tileData[base];
            short arg1 = GameState.tileData[base + 1];
            short arg2 = GameState.tileData[base + 2];
            short[] queue = GameState.tileData;
            GameState.loadImageSet(code, arg1, arg2);
            // The head moves past each event as it is handled, and the counters are reset when the
            // queue drains.
            if(++GameState.lastKey == GameState.lastMapY)
                resetCounters();
        }
    }
   
    private static void verifyResources(int from, int to) {
        // Clamps the range to 0..36; an empty range after clamping loads nothing.
        if(from < 0)
            from = 0;
        if(to >= 37)
            to = 36;
        if(from > to)
            return;
        for(; from <= to; from++)
            if(!Animation.isLoaded(from)) {
                // Cleared before each load, so it stays false while any resource in the range is
                // still loading.
                Animation.loadComplete = false;
                Animation.load("/4", from);
            }
    }

    private static void handleMenuInput() {
        int previous = GameState.menuIndex;
        if(GameState.menuIndex >= 0 && GameState.layerData[14] != null)
            for(int i = 0; i < 3; i++)
                if(isCellActive(14, i + 2))
                    resetCell(14, i + 2, 6);

        if(GameState.fieldCount > 0 && (Display2.isKeyPressed(5) || Display2.isKeyPressed(11))) {
            // fieldCount > 0 is checked first, so menuIndex is valid here.
            fireAction(14, GameState.fieldIds[GameState.menuIndex]);
            Display2.clearKeys();
        } else
        if(Display2.isKeyPressed(19))
        {
            fireAction(14, 27);
            Display2.clearKeys();
        } else
        if(GameState.fieldCount > 0 && (Display2.isKeyPressed(1) || Display2.isKeyPressed(8))){
            if(GameState.fieldCount > 1)
                GameState.selectChannel(35);
            // Moving up from the first item wraps to the last; the sound plays only when there is
            // more than one item.
            if(GameState.menuIndex == 0)
                GameState.menuIndex = GameState.fieldCount - 1;
            else
                GameState.menuIndex--;
            // previous was read before the move, so it is the old item's mark that gets cleared.
            setCellFlag(14, GameState.fieldIds[previous], false);
        } else
        if(GameState.fieldCount > 0 && (Display2.isKeyPressed(2) || Display2.isKeyPressed(14))){
            if(GameState.fieldCount > 1)
                GameState.selectChannel(35);
            // Moving down from the last item wraps to the first.
            if(GameState.menuIndex == GameState.fieldCount - 1)
                GameState.menuIndex = 0;
            else
                GameState.menuIndex++;
            setCellFlag(14, GameState.fieldIds[previous], false);
        }
        if(GameState.menuIndex >= 0 && GameState.layerData[14] != null && !isVisible2(14, GameState.fieldIds[GameState.menuIndex]))
            setCellFlag(14, GameState.fieldIds[GameState.menuIndex], true);
        if(GameState.menuIndex >= 0 && GameState.layerData[14] != null && GameState.fieldRows[GameState.menuIndex] != -1)
            setCellStat(14, GameState.fieldRows[GameState.menuIndex], 114);
    }

    public static void handleMissionEvent(int eventType, int buttonId)
    {
        if (eventType == 0)
        {
            // Closes panel 40 before this screen takes over.
            if (GameState.isActive(40))
            {
                GameState.applyActive(40, false, false);
            }

            GameState.setPendingTarget(14);
            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            GameState.pendingSlot = -1;
            GameState.setEscapedLabel(14, 8, GameState.textFromCode(GameState.entries[GameState.targetIndex][5]));

            // Clears all three rows first, so a target with fewer entries leaves the spare rows
            // hidden and disabled.
            for (int row = 0; row < 3; ++row)
            {
                GameState.setVisible(14, row + 5, false);
                GameState.setEnabled(14, row + 15, false);
                GameState.setVisible(14, row + 18, false);
                GameState.refreshLabel(row + 15, 19);
                GameState.setEscapedLabel(14, row + 9, "");
                GameState.setVisible(14, row + 2, false);
            }

            if (getSlotCount2(GameState.targetIndex) != 1)
            {
                getSlotCount2(GameState.targetIndex);
            }

            // the first and the last entry of the target's list are not shown as rows
            for (int slot = 1; slot < GameState.cellFlags[GameState.targetIndex].length - 1; ++slot)
            {
                byte cellType = GameState.cellFlags[GameState.targetIndex][slot][18];
                short textCode = GameState.toShort(GameState.cellFlags[GameState.targetIndex][slot][10], GameState.cellFlags[GameState.targetIndex][slot][11]);
                String label = GameState.textFromCode(textCode);
                short rectKind = GameState.cellRects[GameState.targetIndex][slot][0][0];

                if (cellType == 11 && rectKind != -6)
                {
                    byte category = GameState.cellFlags[GameState.targetIndex][slot][19];
                    GameState.lookupText(GameState.getTable(1)[category][2], 1);
                    // Picks one of eight consecutive text codes per category. Example: rect value
                    // 13 gives variant 5, so category 0 shows text 2429. The bases are not evenly
                    // spaced: category 5 uses 2496. Java's % keeps the dividend's sign, so a
                    // negative value gives a negative variant.
                    int variant = GameState.cellRects[GameState.targetIndex][slot][0][3] % 8;

                    switch (category)
                    {
                        case 0:
                            label = GameState.textFromCode(variant + 2424);
                            break;

                        case 1:
                            label = GameState.textFromCode(variant + 2432);
                            break;

                        case 2:
                            label = GameState.textFromCode(variant + 2440);
                            break;

                        case 3:
                            label = GameState.textFromCode(variant + 2448);
                            break;

                        case 4:
                            label = GameState.textFromCode(variant + 2456);
                            break;

                        case 5:
                            label = GameState.textFromCode(variant + 2496);
                            break;

                        case 6:
                            label = GameState.textFromCode(variant + 2464);
                            break;

                        default:
                            break;
                    }
                }

                GameState.setEscapedLabel(14, 9 + (slot - 1), label);
                GameState.setVisible(14, 2 + (slot - 1), label != "");
                int screenId;
                int buttonIndex;
                boolean enabled;

                if (cellType == 2)
                {
                    short unitIndex = GameState.cellRects[GameState.targetIndex][slot][0][3];
                    Entity unit;
                    boolean inProgress;
                    // inProgress needs a unit that exists, is not at colOffset 100, and a positive
                    // count in field 1. The button is enabled only when that count is zero, which
                    // already excludes inProgress.
                    boolean ready = !(inProgress = (unit = Entity.grid[0][0][unitIndex]) != null && unit.command != 100 && GameState.cellFlags[GameState.targetIndex][slot][1] > 0)
                            && GameState.cellFlags[GameState.targetIndex][slot][1] == 0;
                    GameState.setVisible(14, 18 + (slot - 1), inProgress);
                    screenId = 14;
                    buttonIndex = 15 + (slot - 1);
                    enabled = ready;
                }
                else
                {
                    GameState.setVisible(14, 18 + (slot - 1), GameState.cellFlags[GameState.targetIndex][slot][1] > 0);
                    screenId = 14;
                    buttonIndex = 15 + (slot - 1);
                    enabled = GameState.cellFlags[GameState.targetIndex][slot][1] == 0;
                }

                GameState.setEnabled(screenId, buttonIndex, enabled);

                if (GameState.isVisible(14, 15 + (slot - 1)))
                {
                    boolean highlight = false;
                    byte kindCode;

                    if ((kindCode = GameState.cellFlags[GameState.targetIndex][slot][18]) == 9)
                    {
                        short[] rect = GameState.cellRects[GameState.targetIndex][slot][0];
                        short target;

                        // Entries whose first rect value is -10 keep their target in field 5
                        // instead of field 3.
                        if (rect[0] == -10)
                        {
                            target = GameState.cellRects[GameState.targetIndex][slot][0][5];
                        }
                        else
                        {
                            target = GameState.cellRects[GameState.targetIndex][slot][0][3];
                        }

                        boolean found = false;

                        // 254 stands for any of the first eleven buildings
                        if (target == 254)
                        {
                            for (int index = 0; index <= 10; ++index)
                            {
                                if (Entity.grid[0][1][index] != null)
                                {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            found = Entity.grid[0][1][target] != null;
                        }

                        if (!found)
                        {
                            GameState.refreshLabel(15 + (slot - 1), 96);
                        }

                        screenId = 14;
                        buttonIndex = 15 + (slot - 1);
                        enabled = true;
                        // Kind 9 always re-enables the button, overriding the field 1 check made
                        // above. A missing building only changes the label style.
                        GameState.setEnabled(screenId, buttonIndex, enabled);
                    }
                    else if (kindCode == 11)
                    {
                        if (rectKind == 118)
                        {
                            short reference = GameState.cellRects[GameState.targetIndex][slot][0][3];
                            int unitIndex = GameState.getTable(19)[reference][2];
                            Entity unit = Entity.grid[0][0][unitIndex];
                            // The button is enabled when the unit is absent, idle (-1), or already
                            // assigned to this very reference. It is highlighted only while that
                            // assignment still has time left.
                            GameState.setEnabled(14, 15 + (slot - 1), unit == null || unit.command == -1 || unit.command == reference);
                            // The elapsed time is cast to int before subtracting, and zero time
                            // left still counts as running.
                            highlight = unit != null && unit.command == reference && unit.duration - (int)(GameState.accumulatedTimeMs - unit.startTime) >= 0;
                        }
                        else if (rectKind == -6)
                        {
                            short unitIndex = GameState.cellRects[GameState.targetIndex][slot][0][3];
                            Entity unit = Entity.grid[0][0][unitIndex];
                            // Action 102 marks the unit as busy, which is what highlights the row.
                            boolean busy = unit != null && unit.actionCode == 102;
                            GameState.setEnabled(14, 15 + (slot - 1), unit != null);
                            highlight = unit != null && busy;
                        }
                    }
                    else if (kindCode == 1)
                    {
                        short buildingIndex = GameState.cellRects[GameState.targetIndex][slot][0][4];
                        Entity building;
                        // The cast throws ClassCastException if the board holds a Entity that is not
                        // a Unit.
                        highlight = (building = (Unit)Entity.grid[0][1][buildingIndex]) != null && building.group == 2;
                    }
                    else if (kindCode == 6)
                    {
                        short itemIndex = GameState.cellRects[GameState.targetIndex][slot][0][5];
                        Entity unit = Entity.findByTypeAndState(1, GameState.itemTable[itemIndex][1]);
                        byte required = -1;

                        // Only item 0 has a required value. Every other item keeps -1, so it is
                        // never highlighted.
                        switch (itemIndex)
                        {
                            case 0:
                                required = Unit.rank;
                                break;

                            default:
                                break;
                        }

                        // Highlighted when the unit's kind is 3 and the requirement is 2 or 3, or
                        // when its kind is 2 and the requirement is 2.
                        highlight = unit != null && (unit.group == 3 && required == 2 || unit.group == 2 && required == 2 || unit.group == 3 && required == 3);
                    }
                    else if (kindCode == 2)
                    {
                        short unitIndex = GameState.cellRects[GameState.targetIndex][slot][0][3];
                        Entity unit;
                        highlight = (unit = Entity.grid[0][0][unitIndex]) != null && unit.command == 100;
                    }
                    else
                    {
                        if (kindCode == 12)
                        {
                            boolean allIdle = true;

                            for (int index = 0; index < Entity.grid[0][0].length; ++index)
                            {
                                // A single unit at colOffset 103 with a nonzero action stops
                                // the highlight.
                                if (Entity.grid[0][0][index] != null && Entity.grid[0][0][index].command == 103 && Entity.grid[0][0][index].action != 0)
                                {
                                    allIdle = false;
                                }
                            }

                            // The stored row is 1-based, while activeRow is 0-based. A stored 1
                            // matches activeRow 0.
                            int row = GameState.cellRects[GameState.targetIndex][slot][0][3] - 1;
                            Entity building = (Unit)Entity.grid[0][1][8];
                            highlight = row == GameState.activeRow && allIdle && building.group == 7;
                            screenId = 14;
                            buttonIndex = 15 + (slot - 1);
                            enabled = true;
                        }
                        else
                        {
                            screenId = 14;
                            buttonIndex = 15 + (slot - 1);
                            // Kinds other than 9, 11, 1, 6 and 2 replace the earlier enable state.
                            // Kind 12 is always enabled, and any other kind is disabled only when
                            // its kind code is -1.
                            enabled = GameState.cellFlags[GameState.targetIndex][slot][18] != -1;
                        }

                        GameState.setEnabled(screenId, buttonIndex, enabled);
                    }

                    if (highlight)
                    {
                        GameState.refreshLabel(15 + (slot - 1), 20);
                        GameState.setShortAt(14, 15 + (slot - 1), 18, -1);
                    }
                }

                switch (GameState.cellFlags[GameState.targetIndex][slot][4])
                {
                    case 0:
                    {
                        short current = GameState.toShort(GameState.cellFlags[GameState.targetIndex][slot][8], GameState.cellFlags[GameState.targetIndex][slot][9]);
                        short maximum = GameState.toShort(GameState.cellFlags[GameState.targetIndex][slot][6], GameState.cellFlags[GameState.targetIndex][slot][7]);
                        String progressText = "" + current;

                        // Once field 1 is positive the entry shows as full. For example, 3/5
                        // becomes 5/5.
                        if (GameState.cellFlags[GameState.targetIndex][slot][1] > 0)
                        {
                            progressText = "" + maximum;
                        }

                        GameState.setEscapedLabel(14, 12 + (slot - 1), progressText + "/" + maximum);
                        break;
                    }

                    default:
                        GameState.setEscapedLabel(14, 12 + (slot - 1), "");
                        break;
                }

                GameState.setVisible(14, 5 + (slot - 1), true);
                setCellStat(14, 5 + (slot - 1), GameState.cellFlags[GameState.targetIndex][slot][19]);
                short fontId = GameState.layerData[14][9 + (slot - 1)][5];
                Sprite font = GameState.sprites[0][0];
                // labels that fit in fewer than three lines use a smaller box
                GameState.setShortAt(14, 9 + (slot - 1), 12, font.wrapText(label, fontId)[0] < 3 ? 2 : 3);
                GameState.setShortAt(14, 9 + (slot - 1), 10, 1);
            }

            incrementTimer();
            GameState.setEscapedLabel(14, 30, GameState.textFromCode(26));
            GameState.setEscapedLabel(14, 32, "" + getTableValue(GameState.targetIndex, 2));
            GameState.setEscapedLabel(14, 31, "" + getTableValue(GameState.targetIndex, 1));
            GameState.setEnabled(14, 22, GameState.keepOpen);
            GameState.setEnabled(14, 27, true);
            // Rebuilds the focus order: visible row buttons in order, then the footer button 22
            // with row -1. The arrays need room for four entries.
            GameState.fieldCount = 0;
            GameState.menuIndex = -1;

            for (int row = 0; row < 3; ++row)
            {
                if (GameState.isVisible(14, row + 15))
                {
                    GameState.fieldRows[GameState.fieldCount] = row + 2;
                    GameState.fieldIds[GameState.fieldCount++] = row + 15;
                }
            }

            if (GameState.keepOpen)
            {
                GameState.fieldRows[GameState.fieldCount] = -1;
                GameState.fieldIds[GameState.fieldCount++] = 22;
            }

            // menuIndex stays -1 when nothing is focusable.
            if (GameState.fieldCount > 0)
            {
                GameState.menuIndex = 0;
            }

            if (GameState.needsRefresh)
            {
                GameState.needsRefresh = false;
            }

            GameState.selectChannel(32);

            for (int row = 0; row < 3; ++row)
            {
                if (GameState.menuIndex >= 0 && GameState.layerData[14] != null && GameState.isVisible(14, row + 15))
                {
                    setCellStat(14, GameState.fieldRows[GameState.menuIndex], 114);
                }
            }
        }

        if (eventType == 1)
        {
            GameState.clearPendingTarget();
            // Pairs with incrementTimer when the screen opens, so each open and close balances.
            decrementTimer();
            GameState.showCursor();
            GameState.needsRefresh = false;

            if (!GameState.introShown)
            {
                GameState.introShown = true;
            }
        }

        if (eventType == 2)
        {
            switch (GameState.taskState[33])
            {
                case 1:
                    GameState.setEnabled(6, 0, false);
                    GameState.setVisible(6, 1, false);
                    GameState.setVisible(6, 4, false);
                    GameState.setAltFrame(6, 2, false);
                    GameState.setEnabled(6, 3, false);
                    GameState.setVisible(4, 1, false);
                    GameState.setEnabled(4, 2, false);
                    GameState.setEnabled(4, 3, false);
                    GameState.setEnabled(4, 4, false);
                    GameState.setEnabled(4, 5, false);
                    GameState.setVisible(4, 10, false);
                    GameState.setVisible(6, 5, false);
                    GameState.setVisible(6, 11, false);
                    GameState.setVisible(6, 12, false);
                    GameState.taskParams[33][0] = 0;
                    GameState.taskState[33] = 0;
                    GameState.setCurrentPage(GameState.encodingTable[33]);
                    break;

                case 2:
                    GameState.setEnabled(6, 0, true);
                    GameState.setVisible(6, 1, true);
                    GameState.setVisible(6, 4, GameState.hasItems);
                    GameState.setAltFrame(6, 2, true);
                    GameState.setEnabled(6, 3, true);
                    GameState.applyActive(33, false, false);
                    break;

                default:
                    break;
            }

            GameState.currentKey = 14;
            GameState.cursorActive = false;
            handleMenuInput();
        }

        if (eventType == 3)
        {
            drawBackground();
            GameState.updateAnimations(GameState.selectedId);
        }

        if (eventType == 5)
        {
            switch (buttonId)
            {
                case 15:
                    GameState.selectChannel(29);

                    // Without save permission in scenes 6 or 25, the first button closes the panel
                    // instead of starting script 1.
                    if (!GameState.canSave && (GameState.currentScene == 6 || GameState.currentScene == 25))
                    {
                        GameState.setActiveSimple(33, false);
                    }
                    else
                    {
                        startScript(GameState.targetIndex, 1);
                    }

                    return;

                case 16:
                    GameState.selectChannel(29);
                    startScript(GameState.targetIndex, 2);
                    return;

                case 17:
                    GameState.selectChannel(29);
                    startScript(GameState.targetIndex, 3);
                    return;

                case 22:
                    GameState.applyActive(42, false, true);
                    GameState.applyActive(33, false, true);
                    int target = GameState.targetIndex;
                    int lastSlot = GameState.cellFlags[target].length - 1;
                    // Marks the list's last entry, which is never shown as a row.
                    GameState.cellFlags[target][lastSlot][12] = 1;
                    return;

                case 27:
                    GameState.selectChannel(35);
                    openScreen(false);
                    break;

                default:
                    break;
            }
        }

        if (eventType == 6)
        {
            // State 1 makes the next tick hide the controls and reset the state to 0. State 2
            // shows them again.
            GameState.taskState[33] = 1;
            GameState.taskParams[33][2] = -61440;
        }

        if (eventType == 7)
        {
            GameState.taskState[33] = 2;
            GameState.taskParams[33][2] = 0;
        }

    }

    public static void handleDetailEvent(int eventType, int buttonId)
    {
        if (eventType == 0)
        {
            // The flag selects channel 32 once on the first tick. The countdown then falls by one
            // per tick, from 8 down to 0.
            GameState.deferredFlag = true;
            GameState.deferredCountdown = 8;
            GameState.setVisible(48, 17, false);

            // Kind 7 switches to the countdown layout that event 2 keeps updating.
            if (Entity.focus.group != 7)
            {
                GameState.setLabel(48, 15, GameState.textFromCode(135));

                if (isLocked(48, 15))
                {
                    GameState.setLabel(48, 15, "");
                }

                GameState.setVisible(48, 11, true);
                GameState.setAltFrame(48, 21, true);
                GameState.setVisible(48, 16, false);
                GameState.setAltFrame(48, 7, false);
                setSlotFlag(5, false);
                setSlotFlag(6, false);
            }
            else
            {
                setUnlocked(48, 15, false);
                GameState.setVisible(48, 11, false);
                GameState.setAltFrame(48, 21, false);
                GameState.setVisible(48, 16, true);
                GameState.setAltFrame(48, 7, true);
                setSlotFlag(5, true);
                setSlotFlag(6, true);
            }

            GameState.setEscapedLabel(48, 1, GameState.lookupText(GameState.getTable(6)[GameState.activeRow][0], 1));
            int durationSeconds = GameState.getTable(6)[GameState.activeRow][3];
            double durationValue = GameState.getTable(6)[GameState.activeRow][3];
            String hoursSuffix = GameState.textFromCode(129);
            String minutesSuffix = GameState.textFromCode(130);
            String secondsSuffix = GameState.textFromCode(131);
            GameState.textFromCode(128);

            // show the duration in the largest whole unit
            if (durationValue / 60.0D >= 1.0D && durationValue / 60.0D < 60.0D)
            {
                String suffix = "" + minutesSuffix;
                GameState.setEscapedLabel(48, 21, durationSeconds / 60 + suffix);
            }
            else if (durationValue / 60.0D < 1.0D)
            {
                String suffix = "" + secondsSuffix;
                GameState.setEscapedLabel(48, 21, durationSeconds + suffix);
            }
            else
            {
                String suffix = "" + hoursSuffix;
                GameState.setEscapedLabel(48, 21, durationSeconds / 3600 + suffix);
            }

            int firstValue = GameState.getTable(6)[GameState.activeRow][1];
            GameState.setEscapedLabel(48, 3, "" + firstValue);
            int secondValue = GameState.getTable(6)[GameState.activeRow][2];
            GameState.setEscapedLabel(48, 2, "" + secondValue);
            boolean allReady = true;
            int busyUnit = -1;

            for (int index = 0; index < 3; ++index)
            {
                int requiredLevel = GameState.getTable(6)[GameState.activeRow][index + 7];
                GameState.setShortAt(48, index + 12, 6, requiredLevel + 16);
                int unitIndex = GameState.getTable(6)[GameState.activeRow][index + 4];
                GameState.setShortAt(48, index + 8, 6, GameState.classStats[unitIndex][4]);
                Entity unit = Entity.grid[0][0][unitIndex];
                // Every one of the three required units must exist, meet its level, and be at
                // colOffset -1 or 103. One failure keeps the start button disabled.
                allReady &= unit != null && unit.direction >= requiredLevel && (unit.command == -1 || unit.command == 103);

                // Records the first unit that meets its level but has a non-negative colOffset.
                // Its name fills the "#1" placeholder of text 142 when the group is not ready.
                if (unit != null && unit.direction >= requiredLevel && unit.command >= 0 && busyUnit == -1)
                {
                    busyUnit = unitIndex;
                }
            }

            short leftA = GameState.layerData[48][8][2];
            short leftB = GameState.layerData[48][9][2];
            short leftC = GameState.layerData[48][10][2];
            short topA = GameState.layerData[48][8][3];
            short topB = GameState.layerData[48][9][3];
            short topC = GameState.layerData[48][10][3];
            // These rectangles are the anchors where event 4 draws the lock icons, so event 0 must
            // run before any draw.
            GameState.fillBoundsRect(GameState.boundsA, 48, 8, leftA, topA);
            GameState.fillBoundsRect(GameState.boundsB, 48, 9, leftB, topB);
            GameState.fillBoundsRect(GameState.boundsC, 48, 10, leftC, topC);
            GameState.setVisible(48, 18, false);

            if (allReady)
            {
                setUnlocked(48, 15, false);
                GameState.setLabel(48, 15, GameState.textFromCode(135));
            }
            else if (busyUnit == -1)
            {
                GameState.setEscapedLabel(48, 22, GameState.textFromCode(95) + " " + GameState.textFromCode(141));
            }
            else
            {
                int nameId = GameState.getTable(1)[busyUnit][2];
                GameState.setEscapedLabel(48, 22, GameState.replaceAllOccurrences(GameState.textFromCode(142), "#1", GameState.lookupText(nameId, 1)));
            }

            GameState.setEnabled(48, 15, allReady);
            GameState.setAltFrame(48, 22, !allReady);
            GameState.setVisible(48, 20, allReady);
            GameState.setVisible(48, 19, allReady);
            GameState.setAltFrame(48, 3, allReady);
            GameState.setAltFrame(48, 2, allReady);
            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            incrementTimer();
            GameState.currentKey = 48;

            // Focus starts on button 4 when the start button is locked.
            if (isLocked(48, 15))
            {
                setCellFlag(48, 4, true);
            }
            else
            {
                setCellFlag(48, 15, true);
            }
        }

        if (eventType == 2)
        {
            if (GameState.deferredFlag)
            {
                GameState.selectChannel(32);
                GameState.deferredFlag = false;
            }

            if (GameState.deferredCountdown > 0)
            {
                --GameState.deferredCountdown;
            }

            GameState.cursorActive = false;
            GameState.currentKey = 48;

            if ((Display2.isKeyHeld(5) || Display2.isKeyHeld(11)) && GameState.currentKey == 48)
            {
                if (!isLocked(48, 15) && GameState.isVisible(48, 15))
                {
                    fireAction(48, 15);
                }
            }
            else if (Display2.isKeyHeld(19) && GameState.currentKey == 48)
            {
                fireAction(48, 4);
            }

            if (Entity.focus != null && Entity.focus.group == 7)
            {
                // Remaining time is the timer minus the time elapsed since startTime2. The
                // percentage multiplies as a long so large durations cannot overflow int. Example:
                // duration 60000 and 15000 ms left give 75. A zero duration throws
                // ArithmeticException. Once the timer runs past zero the percentage exceeds 100,
                // which the check below still catches.
                int remainingMs = Entity.focus.duration - (int)(GameState.accumulatedTimeMs - Entity.focus.startTime);
                int percent = (int)((Entity.focus.duration2 - remainingMs) * 100L / Entity.focus.duration2);
                int remainingSeconds = remainingMs / 1000;
                String ticksText = String.valueOf(Entity.focus.getRemainingSeconds());
                String timeText = GameState.formatTime(remainingSeconds);
                GameState.setLabel(48, 15, "" + ticksText);
                GameState.setEscapedLabel(48, 7, timeText);

                // Completion is applied only while connected. Offline, the clock reads zero and
                // this block runs again on every tick until a connection exists.
                if (percent >= 100)
                {
                    if (GameState.isConnected())
                    {
                        // An assigned selection (colOffset other than -1) has its own countdown
                        // reset. Otherwise the actor's countdown is reset and the selection is
                        // dropped.
                        if (GameState.selectedEntity != null && GameState.selectedEntity.command != -1)
                        {
                            GameState.selectedEntity.restartTimer();
                        }
                        else
                        {
                            Entity.focus.restartTimer();
                            Entity.deselect();
                        }

                        removeEntry();
                        GameState.setActiveSimple(36, false);

                        if (GameState.selectedEntity == null || GameState.selectedEntity.command == -1)
                        {
                            Entity.clearSelection();
                        }

                        setNextState(5);
                        GameState.queueAction(48, 1);
                    }
                    else
                    {
                        GameState.setEscapedLabel(48, 7, "00:00:00");
                    }

                    GameState.applyActive(39, true, true);
                    GameState.showCursor();
                }

                setClampedField(48, 6, percent);
                setCellFlag(48, 15, true);
            }
        }

        if (eventType == 3)
        {
            drawBackground();
        }

        if (eventType == 4)
        {
            Sprite lockIcon = GameState.sprites[1][17];

            // mark every required unit that is missing or below the required level
            for (int index = 0; index < 3; ++index)
            {
                int requiredLevel = GameState.getTable(6)[GameState.activeRow][index + 7];
                int unitIndex = GameState.getTable(6)[GameState.activeRow][index + 4];
                Entity unit = Entity.grid[0][0][unitIndex];

                if (index == 0)
                {
                    if (unit == null || unit.direction < requiredLevel)
                    {
                        // The icon sits at boundsA[2] and halfway down the rectangle. For example,
                        // bounds[1] = 40 and bounds[3] = 20 give y = 50.
                        lockIcon.drawFrame(Display2.graphics, GameState.iconSet, GameState.boundsA[2], GameState.boundsA[1] + (GameState.boundsA[3] >> 1), 0);
                    }
                }
                else if (index == 1)
                {
                    if (unit == null || unit.direction < requiredLevel)
                    {
                        lockIcon.drawFrame(Display2.graphics, GameState.iconSet, GameState.boundsB[2], GameState.boundsB[1] + (GameState.boundsB[3] >> 1), 0);
                    }
                }
                else if (unit == null || unit.direction < requiredLevel)
                {
                    lockIcon.drawFrame(Display2.graphics, GameState.iconSet, GameState.boundsC[2], GameState.boundsC[1] + (GameState.boundsC[3] >> 1), 0);
                }
            }
        }

        if (eventType == 5)
        {
            switch (buttonId)
            {
                case 4:
                    Display2.clearKeys();
                    GameState.selectChannel(28);
                    removeEntry();

                    if (Entity.focus.group == 7)
                    {
                        if (GameState.selectedEntity == null || GameState.selectedEntity.command == -1)
                        {
                            Entity.clearSelection();
                        }
                    }
                    else
                    {
                        GameState.setActiveSimple(35, true);
                    }

                    // When building 8 has kind 4, closing also clears the active row.
                    if (Entity.grid[0][1][8].group == 4)
                    {
                        GameState.activeRow = -1;
                    }

                    return;

                case 15:
                    Display2.clearKeys();

                    if (Entity.focus.group == 4)
                    {
                        Unit building;
                        // Focuses beside building 6. Example: posX 100 and radius 2 give x = 100 +
                        // 28 + 56 = 184, with y at posY - 14.
                        Entity.panToPoint((building = (Unit)Entity.grid[0][1][6]).posX + building.radius * 14 + 56, building.posY - 14, 0);

                        for (int index = 0; index < 3; ++index)
                        {
                            int unitIndex = GameState.getTable(6)[GameState.activeRow][index + 4];
                            // Each unit is dereferenced directly. The start button is enabled only
                            // when allReady found all three units present.
                            Entity.grid[0][0][unitIndex].commandMove(103);
                        }

                        GameState.selectChannel(29);
                        removeEntry();

                        if (GameState.selectedEntity == null || GameState.selectedEntity.command == -1)
                        {
                            Entity.clearSelection();
                        }
                    }
                    else if (Entity.focus.group == 7)
                    {
                        // the funds are kept as two 16-bit halves
                        int funds = GameState.playerState.values[3] << 16 | GameState.playerState.values[4] & 0xffff;
                        int cost = Entity.focus.getRemainingSeconds();

                        // If the remaining ticks cost more than the funds, the purchase goes to
                        // checkFunds instead of activating.
                        if (funds - cost < 0)
                        {
                            GameState.checkFunds(false, cost);
                        }
                        else
                        {
                            GameState.activateSelected();
                            GameState.selectChannel(35);

                            if (GameState.selectedEntity == null || GameState.selectedEntity.command == -1)
                            {
                                Entity.clearSelection();
                            }
                        }
                    }

                    // Runs for every actor kind after button 15 is handled.
                    GameState.setFlag(5);
                    return;

                default:
                    break;
            }
        }

        if (eventType == 1)
        {
            GameState.showCursor();
            // Pairs with incrementTimer in event 0.
            decrementTimer();
        }

    }

    static int findRowIndex(int codeValue)
    {
        int[][] rows = (int[][])GameState.getTable(4);

        for (int rowIndex = 0; rowIndex < rows.length; ++rowIndex)
        {
            // Linear search on column 0 that returns the first matching row, or -1 when none
            // matches.
            if (rows[rowIndex][0] == codeValue)
            {
                return rowIndex;
            }
        }

        return -1;
    }

    private static void decrementBusyCount()
    {
        // Never goes below zero.
        if (GameState.pendingCount > 0)
        {
            --GameState.pendingCount;
        }
    }

    private static void incrementBusyCount()
    {
        ++GameState.pendingCount;
    }

    static boolean isBusy()
    {
        // Reports on hitCounter, not on pendingCount.
        return GameState.hitCounter != 0;
    }

    static void releaseHold()
    {
        // Never goes below zero.
        if (GameState.hitCounter > 0)
        {
            --GameState.hitCounter;
        }
    }

    static int getSlotValue2(int categoryId, int index)
    {
        int colIndex = -1;
        int[] row = ((int[][])GameState.gameData[categoryId])[index];

        // Only category 2 maps to a column. Any other category leaves the index at -1, and the
        // array read then throws.
        switch (categoryId) {
        case 2:
        	colIndex = 1;
			break;
        default:
            break;
        }

        return row[colIndex];
    }

    static void saveBuildingData()
    {
        String key = "EXISTEDBUILDING";

        // With no ids, nothing is written.
        if (GameState.pinnedIds != null)
        {
            // the first byte holds the count, the ids follow
            byte[] data = new byte[GameState.pinnedIds.length + 1];
            int index = 0;
            // The count is stored as one byte, so more than 127 ids is stored as a negative value.
            // For example, ids {3, 7} are written as {2, 3, 7}.
            Display2.writeByte(data, 0, (byte)GameState.pinnedIds.length);

            for (int idIndex = 0; idIndex < GameState.pinnedIds.length; ++idIndex)
            {
                ++index;
                Display2.writeByte(data, index, GameState.pinnedIds[idIndex]);
            }

            try
            {
                Display2.saveRecord(key, data);
            }
            catch (Exception e)
            {
                // A failed save is dropped silently, and the record keeps its previous contents.
                return;
            }
        }
    }

    // No state of the game is named by it; it does nothing. (Screen 39
    // draws it every frame and screen 2 offline; R UiManager.updateHud, B Game.updateHud.)
    static void updateHud()
    {
    }

    // No state of the game is named by it; it does nothing. (Screens 3,
    // 20 and 45 call it when they open or close; R UiManager.resetHud.)
    static void resetHud()
    {
    }

    // The currency is kept for screen 49 (buildShopPanel reads
    // currentCurrency) and screen 49 (slot 15) is opened, as setCurrency does; GameState calls
    // it after testing currentKey != 49.
    static void openShop(String currency)
    {
        GameState.currentCurrency = currency;
        GameState.applyActive(15, true, false);
    }

    // Buttons 2-5 of the quest list (screen 42) pass the row 0-3: the row's quest opens its details.
    static void selectBuildOption(int option)
    {
        selectTarget(option);
    }

    // Screen 40 calls openDialog(6) and then sets lastChoice, which
    // runShopState reads when mode 6 starts, so the id is the next mode.
    static void openDialog(int id)
    {
        setNextState(id);
    }

    // Screen 20 pays the first level reward in Coin (addWinnings) and
    // this, the second, in Cash, as a quest reward pays its two amounts.
    static void addItemReward(int amount)
    {
        scrollHorizontal(amount);
    }

    // No state of the game is named by it; it does nothing. (Screen 20
    // opening, S GameScreen.startSummary has no body.)
    static void startReveal()
    {
    }

    // No state of the game is named by it; it does nothing. (Last call
    // when screen 20 closes.)
    static void releaseScreen(int id)
    {
    }

    // Screen 28 enables its button once tileCounts[nameId] reaches cost
    // and shows "count/cost"; the upgrade spends that many and, as screen 39's buy does at rank 1,
    // sets selectedId 1, on which the castle in group 4 starts its rank-up (Unit group 4, rank
    // below maxRank), and closes the screen (slot 32).
    static void applyUpgrade(int nameId, int cost)
    {
        reduceCounter(nameId, cost);
        Entity.selectedId = 1;
        GameState.setActiveSimple(32, false);
    }

    // No state of the game is named by it; it does nothing. (runPhase step
    // 2 and runShopState state 2; R GameEngine.updateTurn has no body either.)
    static void updateCursor2()
    {
    }

    // The busy count of screen 50 (decrementBusyCount in phase 0) is
    // cleared when the screen closes.
    private static void clearBusyState()
    {
        GameState.pendingCount = 0;
    }

    // No state of the game is named by it; it does nothing.
    private static void consumeOffer(int index)
    {
    }

    // The prompt's OK: advances the wait of the cell that opened it.
    private static void tryTarget(int index, int count)
    {
        advanceTimer(index, count);
    }

    // No state of the game is named by it; it does nothing.
    private static void setMode(int index, int mode)
    {
    }

    // No state of the game is named by it; it does nothing. (Screen 49
    // closing, the partner of setMode at its opening; not the game's mode: mode 1 is the splash.)
    private static void setState(int state)
    {
    }

    // No state of the game is named by it; it does nothing.
    private static void closeShopScreen()
    {
    }

    // No state of the game is named by it; it does nothing.
    private static void resetLevel()
    {
    }

    // No state of the game is named by it; it does nothing.
    private static void restoreView()
    {
    }

    // No state of the game is named by it; it does nothing.
    private static void releaseListData()
    {
    }

    // No state of the game is named by it; it does nothing.
    private static void restoreState()
    {
    }

    // No state of the game is named by it; it does nothing. (Screen 15
    // closing while isBusy(); was Tracker.record.)
    private static void record()
    {
    }

    // The rows of screen 14 are the entries of the target between its
    // first and last one, as the loop after the call counts them.
    private static int getSlotCount2(int entry)
    {
        return GameState.cellFlags[entry].length - 2;
    }

    // A character kind is unlocked once the level (stat 7) reaches column
    // 8 of its row of table 1, or always in the demo.
    static boolean isUnlocked(int index)
    {
        return GameState.isDemo || GameState.classStats[index][8] <= GameState.playerState.values[7];
    }

    // No state of the game is named by it; it does nothing.
    private static void resetWorldScreen()
    {
    }

    // No state of the game is named by it; it does nothing.
    static void shiftCell(int layer, int cell, int amount)
    {
    }

    // No state of the game is named by it; it does nothing.
    static void setBackground(int id)
    {
    }

    // The type-0 build limit: the level (stat 7), which types 1 and 2 compare with at the same
    // place.
    static int getLimit()
    {
        return GameState.playerState.values[7];
    }

    // No state of the game is named by it, so a new unit is not
    // focused.
    static boolean shouldFocusNew()
    {
        return false;
    }

    // No state of the game is named by it; it does nothing.
    static void refreshScreens()
    {
    }
}
