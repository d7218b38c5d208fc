import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

/**
 * Screen handlers driven by a phase number: 0 builds the screen, 1 tears it down, 2 reads keys, 3
 * updates animations, 4 draws overlays (shop only) and 5 handles the event code passed in.
 */
public final class MenuScreen extends GameState
{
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
        if (Entity.focus.lifetime == null)
            return;
        // With several slots, a null first slot means nothing is drawn at all.
        if (Entity.focus.lifetime.length > 1 && Entity.focus.lifetime[0] == null)
            return;
        drawWithClip(GameState.clipRect[0], GameState.clipRect[1], GameState.clipRect[2], GameState.clipRect[3]);
        GameState.drawGroup(53, GameState.display.getScrollX(), GameState.display.getScrollY());
        restoreClip();
        // The loop adds no filter, so slotCount always equals lifetime.length.
        int slotCount = 0;
        for (int slot = 0; slot < Entity.focus.lifetime.length; slot++)
        {
            slotCount++;
        }
        boolean hasMultiplePages = slotCount > 1;
        if (hasMultiplePages)
        {
            // The x is the last column inside the clip rect, e.g. left 10 and width 100 give 109.
            GameState.display.drawVerticalBar(Display2.graphics, GameState.clipRect[0] + GameState.clipRect[2] - 1, GameState.clipRect[1], GameState.clipRect[3]);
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
            GameState.panel = new ScrollBar();
            // Spacing is the sprite's width plus height plus 5, e.g. an 8 by 12 sprite gives 25.
            int lineSpacing = GameState.sprites[0][0].getWidth() + GameState.sprites[0][0].getHeight() + 5;
            GameState.versionString = GameState.remapEscapes(GameState.versionString);
            GameState.panel.open(GameState.versionString, dialogLayout[2], dialogLayout[3], lineSpacing, dialogLayout[5], dialogLayout[6], GameState.sprites[0][0]);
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
            GameState.panel.setState(GameState.navResult);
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
            GameState.panel.dispose();
            GameState.panel = null;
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
            prepareCheatScreen();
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

            // The cheat cursor restarts at cheatLevels[0] each time the screen opens.
            GameState.cheatIndex = 0;
            setCellFlag(12, GameState.cheatLevels[GameState.cheatIndex], true);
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
                    Entity.grid[0][1][6].anchorY = 0;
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
                // The previous 32-bit pair in units 10 and 11 is kept in units 12 and 13 before it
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
                GameState.refreshView();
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
                // Every "#" in text 113 is replaced by the selected unit's facing2.
                GameState.setEscapedLabel(32, 16, (GameState.replaceAllOccurrences(GameState.textFromCode((113)), "#", "" + GameState.selectedUnit.facing2)));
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
                u.actState = 0;
                if (u.animState != 0)
                {
                    // Only a unit with a nonzero animState and colOffset -1 gets the cooldown and
                    // wait pose.
                    if (u.command == -1)
                    {
                        u.cooldown = 1000;
                        u.setState(2);
                        u.setWaitPose();
                    }
                }
            }
            else
            {
                u.actState = 4;
                Entity.updateEntity(u);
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

                int slotParent = GameState.slotTable[GameState.selectedIndex][5];
                int slotParChild = GameState.slotTable[slotParent][0];
                GameState.setEscapedLabel(32, 8, GameState.replaceAllOccurrences(GameState.textFromCode((108)), "#1", "" + slotParChild));
                int counter = 0;
                // Only two cells are available, so at most two of slots 0 to 7 may share a parent,
                // or id[counter] overruns.
                int id[] = {11, 12};
                for (int a = 0; a <= 7; a++)
                {
                    if (GameState.slotTable[a][5] == slotParent)
                    {
                        int morale = GameState.slotTable[a][3];
                        int xp = GameState.slotTable[a][4];

                        int animId = GameState.slotTable[a][1];
                        Entity u2 = Entity.grid[0][0][animId];

                        GameState.setVisible(32, id[counter], true);
                        GameState.setShortAt(32, id[counter], 5, morale);
                        GameState.setShortAt(32, id[counter], 6, xp);

                        if (u2 == null)
                        {
                            // A sibling with no board unit sets pendingImage, which makes phase 4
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
                GameState.refreshView();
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
        GameState.price = GameState.costTable[unitType][7];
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
                // A facing2 of 1 upgrades to tier 1 at table 7, column 9; any other facing2
                // upgrades to tier 2 at column 10. The tier set here is the one the next call
                // reads.
                if (unit.facing2 == 1) {
                    upgradePrice = GameState.getTable(7)[unit.kind][9];
                    GameState.tier = 1;
                } else {
                    upgradePrice = GameState.getTable(7)[unit.kind][10];
                    GameState.tier = 2;
                }

                // A facing2 of 3 gets every button set hidden below.
                if (GameState.getBalance() >= upgradePrice && unit.facing2 < 3) {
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
                    if (unit.command != 100 && unit.facing2 < 3) {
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

                    if (unit.facing2 == 3) {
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
        GameState.scroller.reset();
        int cellWidth = GameState.layerData[17][4][5];
        int cellHeight = GameState.layerData[17][4][6];
        GameState.scroller.clearItems();
        GameState.scroller.setStart(0);
        GameState.scroller.setSpacingX(GameState.layerData[17][1][5]);
        GameState.scroller.setSpacingY(GameState.layerData[17][1][6]);
        int rows;
        // Integer division drops a partial row, and an itemsPerRow of 0 throws. With less than one
        // full row nothing is rebuilt, but the focus and atEnd steps below still run.
        if ((rows = GameState.itemTotal / GameState.itemsPerRow) > 0) {
            GameState.scroller.setRowCount(rows);
            GameState.scroller.setItemWidth(cellWidth + 1);
            GameState.scroller.setItemHeight(cellHeight + 1);
            GameState.scroller.setColumnWidth(cellWidth);
            GameState.scroller.setRowHeight(GameState.layerData[17][1][7] + cellHeight);
            GameState.scroller.setStart(0);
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
                        GameState.setShortAt(27, row * 7 + cell, 2, baseX + GameState.scroller.columnOffset(row));
                        GameState.setShortAt(27, row * 7 + cell, 3, baseY + GameState.scroller.rowOffset(row));
                    }
                }
            }

            int partyIndex = 0;

            // Row r takes its data from partyIds[r * itemsPerRow]; partyIndex steps by itemsPerRow
            // to follow it.
            for (int row = 0; row < rows; ++row) {
                GameState.setEscapedLabel(27, 1 + row * 7, GameState.lookupText(GameState.getTable(19)[GameState.partyIds[partyIndex]][17], 2));
                int tileFlagX = Entity.getTileFlag(GameState.pendingTile, 1);
                int tileFlagY = Entity.getTileFlag(GameState.pendingTile, 2);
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
                // This test reads the row's third entry, at offset 2. A colOffset other than -1
                // relabels cell 3 with text 139 and unlocks it.
                if (Entity.getUnit(GameState.partyIds[row * GameState.itemsPerRow + 2]).command != -1) {
                    GameState.setLabel(27, 3 + row * 7, GameState.textFromCode(139));
                    setUnlocked(27, 3 + row * 7, true);
                }
            }

            GameState.scroller.setVisibleFlag(true);
            GameState.scroller.setLooping(false);
            short[][][] layers = GameState.layerData;
            layers = GameState.layerData;
            // pageValues keeps fields 2, 3, 5 and 6 of cell 1 in layer 17; fields 5 and 6 of that
            // cell also set the spacing above.
            GameState.pageValues[0] = GameState.layerData[17][1][2];
            GameState.pageValues[1] = GameState.layerData[17][1][3];
            GameState.pageValues[2] = GameState.layerData[17][1][5];
            GameState.pageValues[3] = GameState.layerData[17][1][6];
            GameState.scroller.reset();
        }

        int count = GameState.scroller.count;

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
                    GameState.scroller.shift(0, -GameState.scroller.itemSpacing(i) << 1);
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
            refreshSlotList();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            GameState.scrollOffset = 0;
            GameState.panel.reset();
            GameState.setEnabled(21, 11, false);
            GameState.setAltFrame(21, 12, false);
            GameState.setAltFrame(21, 10, false);
            GameState.setVisible(21, 13, false);
            Entity.clearPlaneEntities();
            incrementBusyCount();
            GameState.incrementCounter();
            GameState.isConnected();
            incrementTimer();
            GameState.cursor = 0;
            GameState.currentKey = 21;
            setCellFlag(21, GameState.focusRowsMain[GameState.cursor], true);
            GameState.setEnabled(21, 23, GameState.isConnected());
            GameState.reloadAllImages();
            if (!GameState.isConnected()) {
                ++GameState.frame;
            }

            GameState.isOpen = true;
            int nameCode = GameState.getTable(1)[GameState.selectedEntity.kind][2];
            GameState.setEscapedLabel(21, 24, new StringBuffer().append("").append(GameState.lookupText(nameCode, 1)).append(" ").append(GameState.lookupText(35, 0)).append(GameState.selectedEntity.facing2).toString());
            // The final enabled state of cell 23 follows canSave alone and replaces the
            // connection-based value set above.
            if (!GameState.canSave) {
                GameState.setEnabled(21, 23, false);
            } else {
                GameState.setEnabled(21, 23, true);
            }

            // Each team has eight rows: team 2 starts at row 16.
            GameState.rowBase = GameState.selectedEntity.kind << 3;
            refreshStatusPanel(GameState.isOpen);
            GameState.slotFlags = new byte[3];
            setCellFlag(22, GameState.focusRowsAlt[GameState.cursor], true);
            Display2.clearKeys();
            GameState.selectChannel(32);
            GameState.phase = 0;
            // Without layer 22, the per-entry stats below are skipped.
            if (GameState.layerData[22] == null) {
                return;
            }

            short defaultStat = GameState.defaultScreenData[22][0][6];
            if (GameState.panel != null) {
                if (GameState.isConnected()) {
                    // Panel entries are 14 cells apart. The entry under the cursor gets stat 116
                    // and the rest get the layer default. When offline, only entry 0 is marked.
                    for (int i = 0; i < GameState.panel.count; ++i) {
                        setCellStat(22, i * 14, defaultStat);
                        if (i == GameState.cursor) {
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
            GameState.refreshAll();
            releaseHold();
            decrementBusyCount();
            GameState.isConnected();
            decrementTimer();
            if (!GameState.isConnected() && GameState.currentScene != 36) {
                GameState.cursorActive = false;
            }

            GameState.reloadAllImages();
            // The selection is kept while canSave is false.
            if (GameState.selectedEntity != null && GameState.canSave) {
                GameState.applyActive(39, true, true);
                // engaged is cleared only for an entity whose colOffset is -1.
                if (GameState.selectedEntity.command == -1) {
                    GameState.selectedEntity.moving = false;
                }

                GameState.selectedEntity = null;
            }

            GameState.loaded = false;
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

            // Every occupied cell of board[0][4] updates once per tick.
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
                GameState.loadScreenImage(22, GameState.panel.getScrollX(), GameState.panel.getScrollY());
                restoreClip();
                if (showScrollbar != 0) {
                    ScrollBar panel = GameState.panel;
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
                    if (GameState.selectedEntity.facing2 == 1) {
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
                    // at tier 0. Otherwise the tier is the unit's facing2 and the flags take every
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
                        if ((GameState.tier = (byte) (0 + owned.facing2)) == 1) {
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
                    GameState.tier = (byte) (0 + GameState.selectedEntity.facing2);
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
                    Entity.resetSelection();
                    saveIfDirty();
                    return;
                default:
                    break;
            }
        }

    }

    /**
     * Each entry owns 41 cells of layer 23, so entry 2 starts at 82 and its cell 27 is 109. Frames
     * 55 and 56 mark an entry whose stat is at most units[7]; frames 51 and 110 mark the rest.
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
        // rate is set from lastEvent before it is used as the divisor.
        GameState.rate = GameState.lastEvent;
        // The high word comes from units[10] and the low word from units[11]. Masking the low part
        // with 0xFFFF keeps a negative low value from filling the high word with ones. The result
        // times 100 over rate gives a percentage: 65536 * 100 / 131072 = 50. A rate of zero throws
        // ArithmeticException.
        setClampedField(3, 1, (GameState.playerState.values[10] << 16 | GameState.playerState.values[11] & '\uffff') * 100 / GameState.rate);
        GameState.rateStamp = 1001;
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
    for (int i = 0; i < entityCount; i++) {
      Entity unit = entities[i];
      if (unit == null) continue;
      if (Display2.intersects(unit.bounds, cameraBox) || Display2.intersects(unit.bounds, leftEdge) || Display2.intersects(unit.bounds, topEdge)
          || unit instanceof Unit && ((Unit)unit).forceUpdate == 1) {
        if (unit instanceof Unit) {
          ((Unit)unit).forceUpdate = 0;
        }
        if (((unit instanceof Unit)) && (unit.kind == 3)) {
          if ((unit.state == 2) || ((unit.state == 8) && (((Unit)unit).rank >= 3) && (((Unit)entities[i]).effectFlag == 0))) {
            int imgOffset = 0;
            // Ranks from 3 upward map to overlay frames 0, 1, 2 and so on.
            imgOffset += ((Unit)unit).rank - 3;
            Entity.drawSprite(sprites[3][35], imgOffset, entities[i].x, entities[i].y, 0);
          }
          Entity.drawSprite(((Unit)unit).unitInfo.units, ((Unit)unit).rank <= 4 ? 0 : 1, ((Unit)unit).x, ((Unit)unit).y, 0);
        }
        if (unit.kind == 2) {
          int sprStart = 0;
          if (unit.state == 2) sprStart = unit.spawnX;
          unit.deactivate();
        } else if ((unit.kind == 5) && (unit.target == null)) {
          unit.deactivate();
        }
      }
    }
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
    if (screenStates[33] == 0)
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
    if (queueSize > 0)
    {
      // shift the queue one entry towards the front
      for (int i = 0; i < 14; i++)
      {
        for (int j = 0; j < 7; j++) queueData[i][j] = queueData[(i + 1)][j];
        queueTypes[i] = queueTypes[(i + 1)];
        queueParams[i] = queueParams[(i + 1)];
        queueValues[i] = queueValues[(i + 1)];
      }
      queueSize -= 1;
      currentType = queueTypes[0];
      currentParam = queueParams[0];
      currentValue = queueValues[0];
      decrementTimer();
      if (queueSize > 0) applyStartupChoice();
    }
    // Runs whether or not an entry was removed.
    if (false == reloadLevelImages()) 
      triggerEvents(4, -1, -1, -1);
    return queueSize > 0;
  }
  static void drawBackground() {
    Display2.setAlphaColor(2130706432);
    Display2.fillAlphaRect(Display2.graphics, 0, 0, Display2.getScreenWidth(), Display2.getScreenHeight());
  }

  static void removeEntry()
  {
    int _a = selectedId;
    for (int _i = 0; _i < entryCount; _i++)
    {
      // Acts only on the first entry with the selected id.
      if (entryIds[_i] != _a) continue;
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
			setEntryKind(0, (byte) 0);
		// Entries 1 is conditional on supportsUrl, so indices 1 and 2 refer to different entries
		// depending on it.
		setEntryKind(1, (byte) 4);
		setEntryKind(2, (byte) 4);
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
		int nation = levelTable[currentLevel][5];
		int leaderId = levelTable[nation][0];
		// This counts the table rows of the same nation; the loop below counts the board units
		// whose team belongs to it.
		for (int i = 0; i < 7; ++i)
			if (nation == levelTable[i][5])
				++unitCount;

		for (int i = 0; i < Entity.grid[0][0].length; ++i) {
			Entity unit;
			if ((unit = Entity.grid[0][0][i]) != null && unit.kind != -1) {
				if (levelTable[unit.kind][5] == nation)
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
				setEscapedLabel(29, 21, Entity.focus.getSpriteIndex() + "");
				setEscapedLabel(29, 20, Entity.focus.chooseMove() + "");
				if (Entity.focus.faction == 2) {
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
									+ lookupText(35, 0) + selectedEntity.facing2);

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
									+ lookupText(35, 0) + selectedEntity.facing2);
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
			Display2.clearKeys();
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
					animTimer2 = Entity.focus.timer;
				} else {
					// Online, the time since startTime2 is taken off the stored timer; offline,
					// the timer is shown as stored.
					animTimer2 = Entity.focus.timer
							- (int) ((accumulatedTimeMs - Entity.focus.startTime2));
				}
				// The 100L makes the product long before dividing. For example, a duration of
				// 60000 with 15000 left gives 75 percent.
				speedUp2 = (int) ((Entity.focus.duration - animTimer2) * 100L / Entity.focus.duration);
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
					if ((selectedEntity.timer - (int) ((accumulatedTimeMs - selectedEntity.startTime2))) <= 0) {
						removeEntry();
					}
					animTimer2 = selectedEntity.timer
							- (int) ((accumulatedTimeMs - selectedEntity.startTime2));
					speedUp2 = (int) ((selectedEntity.duration - animTimer2) * 100L / selectedEntity.duration);
				}
			}
			String szWorstMove = formatTime(animTimer2 / 1000);
			String szString1;
			if ((Entity.focus != null && Entity.focus.type == 2) || selectedEntity == null
					|| selectedEntity.command == -1) {
				szString1 = Entity.focus.getRemainingTicks() + "";
			} else {
				szString1 = selectedEntity.getRemainingTicks() + "";
			}
			setEscapedLabel(29, 14, szString1);
			setEscapedLabel(29, 16, szWorstMove);
			if (speedUp2 >= 100) {
				if (isConnected()) {
					if (selectedEntity != null && selectedEntity.command != -1) {
						selectedEntity.resetCountdown();
					} else {
						Entity.focus.resetCountdown();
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
				Display2.clearKeys();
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

		drawGroup(27, scrollBar.getScrollX(), scrollBar.getScrollY());

		restoreClip();

		// More than 4 tabs always shows the scroll bar, whatever the caller passed.
		if (entryTotal / entriesPerPage > 4) {
			allowScroll = true;
		}

		if (allowScroll) {
			scrollBar.drawVerticalBar(Display2.graphics, viewRect[0] + viewRect[2] - 1, viewRect[1], viewRect[3]);
		}
	}

	public static void buildActionList() {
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
		byte itemData1[] = new byte[frameCount];
		byte itemData2[] = new byte[frameCount];
		int itemData0[] = new int[frameCount * gridHeight];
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
				Entity.createUnit((byte) 8, mp, colIdx, rowIdx, dup, itemId).onAction((byte) 4);
				break;
			case 13:
				dup = data[offset++];
				itemId = data[offset++];
				mp = data[offset++];
				Entity.createUnit((byte) 1, mp, colIdx, rowIdx, dup, itemId).onAction((byte) 4);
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
					int rx = Entity.toScreenX(colIdx + 14, rowIdx);
					int ry = Entity.toScreenY(colIdx + 14, rowIdx);
					byte stratum = data[offset++];
					if (stratum == 1) {
						if (data[offset] == 1)
							Entity.placeEffect(rx, ry, 1, 0xFC, tileId);
						else
							Entity.placeEffect(rx, ry, 1, 0xFE, tileId);
					} else
						Entity.placeEffect(rx, ry, 6, 0xFD, tileId);
					offset++;
				}
				break;
			// The stream may hold at most frameCount of these records, since itemData1 and
			// itemData2 have that length.
			case 21: {
				offset++;// skip
				int dup2 = data[offset++];
				byte fireType = data[offset++];
				int rx = Entity.toScreenX(colIdx, rowIdx);
				int ry = Entity.toScreenY(colIdx, rowIdx);
				dup2++;
				Entity.placeEffectFlag(rx, ry, 1, fireType, dup2, true);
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
				Entity.createUnit((byte) 16, (byte) 1, colIdx, rowIdx, dup, itemId).onAction((byte) 4);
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
			Entity.stance = 4;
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
		int size = Unit.attractionIds.length + 1; // +1 for lastAction
		((Unit) Entity.grid[0][1][6]).refresh();
		((Unit) Entity.grid[0][1][8]).refresh();
		byte[] data = new byte[size];
		int i = 0;
		for (int idx = 0; idx < Unit.attractionIds.length; idx++, i++) {
			Display2.writeByte(data, i, Unit.attractionIds[idx]);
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
        for (int i = 0; i < GameState.frameCount * GameState.gridHeight; i++) {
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
                        Entity.lastKind = 1;
                        // An owner in animState 0 is unregistered and the method returns early, so
                        // the unit is not focused on this click.
                        if (GameState.selectedEntity.owner != null && GameState.selectedEntity.animState == 0) {
                            Entity.unregisterEntity(GameState.selectedEntity.owner);
                            return;
                        }
                        if (GameState.selectedEntity.alerted) {
                            Entity.lastKind = -1;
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
                    Entity.focusOnActor(hmz);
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
                if (pjd.facing2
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
        if ((selectedEntity != null && (selectedEntity.command == 100 || selectedEntity.actionCode == 102))) {
            for (int d = 0; d < slotFlags.length; d++) {
                setEnabled(17, 11 + d * slotFlags.length, false);
                setVisible(17, 12 + d * slotFlags.length, false);
                setAltFrame(17, 13 + d * slotFlags.length, false);
            }
            setEnabled(17, 7, false);
            setAltFrame(17, 21, false);
            setCellFlag(17, 25, true);
            setAltFrame(17, 21, false);
            // colOffset 100 takes priority over actionCode 102 when both are set.
            if (selectedEntity.command == 100) {
                rii = selectedEntity.timer - (int) (accumulatedTimeMs - selectedEntity.startTime2);
            } else if (selectedEntity.actionCode == 102) {
                rii = selectedEntity.delayMs - (int) (accumulatedTimeMs - selectedEntity.startTime);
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
                // The team is recorded in saveData unless actState is 2, 3 or 7; the level screen
                // draws a mark where saveData[i] == i.
                if (!(selectedEntity.actState == 3 || selectedEntity.actState == 2 || selectedEntity.actState == 7)) {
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
                simmi = selectedEntity.timer - rii;
                xy = selectedEntity.timer;
            } else if (selectedEntity.actionCode == 102) {
                simmi = selectedEntity.delayMs - rii;
                xy = selectedEntity.delayMs;
            }
            // simmi and xy are long, so simmi * 100 is done in long arithmetic and cannot overflow
            // an int for long timers. Example: total 10000 ms with 2500 ms left gives elapsed 7500
            // and 75 percent.
            int rn = (int) ((simmi * 100) / xy);//calculates percentage done
            // Whole seconds, truncated: 2500 ms shows as 2.
            String ail = formatTime(rii / 1000);
            String fm = "";
            if (selectedEntity.command == 100) {
                fm = String.valueOf(selectedEntity.getRemainingTicks());
            } else if (selectedEntity.actionCode == 102) {
                fm = String.valueOf(selectedEntity.getDelayTicks());
            }
            setEscapedLabel(17, 27, fm);
            setEscapedLabel(17, 24, ail);
            if (rn >= 100) {
                if (selectedEntity.command == 100) {
                    selectedEntity.resetCountdown();
                } else if (selectedEntity.actionCode == 102) {
                    selectedEntity.startTime = accumulatedTimeMs - selectedEntity.delayMs;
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
        if ((pjd = Entity.grid[0][0][questIndex]) == null) {
            questStage = 0;
            for (int f = 0; f < slotFlags.length; f++) {
                q = getTable(7)[questIndex][f + 6];
                slotFlags[f] = (byte) q;
            }
            return;
        }
        questStage = (byte) (0 + pjd.facing2);
        int wg = 0;
        if (questStage == 1) {
            wg = 11;
        } else {
            wg = 11 + 7;
        }//the column offset into table 7 depends on the reached stage
        for (int f = 0; f < slotFlags.length; f++) {
            q = getTable(7)[questIndex][wg + (f << 1)];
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
        // "#2" in the roster text becomes column 0 of the unit referenced by column 5 of the
        // group's first unit.
        int yi = unitStats[unitGroups[selectedLevel][0]][5];
        int rc = unitStats[yi][0];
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
                // from layoutData, not layerData.
                short loc = layoutData[55][5][2];//gets x-position left
                int center = (layoutData[55][6][2] + loc) / 2;//center sprite position between left and right
                short loc2 = layoutData[55][5][3];//gets y position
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
            int mh = unitStats[unitGroups[selectedLevel][f]][7];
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
        // because it shows one unit, and an unmatched pair keeps the previous questIndex.
        if (key == 5) {
            switch (pA) {
                case 0:
                    questIndex = 0;
                    break;
                case 1:
                    questIndex = 2;
                    break;
                case 2:
                    questIndex = 6;
                    break;
                case 3:
                    questIndex = 4;
                    break;
            }
        }
        if (key == 6) {
            switch (pA) {
                case 0:
                    questIndex = 1;
                    break;
                case 1:
                    questIndex = 3;
                    break;
                case 3:
                    questIndex = 5;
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
            displayRef.reset();

            displayRef.clear();
            displayRef.setMode(1);
            displayRef.setViewWidth(layerData[55][3][5]);
            displayRef.setViewHeight(layerData[55][3][6]);
            displayRef.setItemCount(4);
            short xa = layerData[55][4][5];
            short xb = layerData[55][4][6];
            displayRef.setCellWidth(xa + 1);
            displayRef.setCellHeight(xb + 1);
            displayRef.setStepX(xa + layerData[55][3][7]);
            displayRef.setStepY(xb);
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
                        setShortAt(56, ng + c, 2, x + displayRef.getItemX(f));
                        setShortAt(56, ng + c, 3, y + displayRef.getItemY(f));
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

            displayRef.setActive(true);
            displayRef.setLocked(false);
            cursorCoords[0] = layerData[55][3][2];
            cursorCoords[1] = layerData[55][3][3];
            cursorCoords[2] = layerData[55][3][5];
            cursorCoords[3] = layerData[55][3][6];
            displayRef.reset();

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
            Entity.resetSelection();
            Entity.clearPlaneEntities();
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
                    int p = unitStats[unitGroups[selectedLevel][b]][7];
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
        if (Entity.focus == null || Entity.focus.actors == null) return;
        if (Entity.focus.actors.length > 1 && Entity.focus.actors[0] == null) return;
        if (Entity.focus.actors[0].animState != 0) return;

        // --- Configure the list box from the map's layout tables ---
        GameState.listBuilder.reset();
        GameState.listBuilder.begin();
        GameState.listBuilder.setMode(0);
        GameState.listBuilder.setLeft(GameState.layerData[42][18][5]);
        GameState.listBuilder.setTop(GameState.layerData[42][18][6]);
        int actorCount = Entity.focus.actors.length;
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
            if (Entity.focus != null) {
                Entity actor = Entity.focus.actors[unitIdx];
                new StringBuffer().append("ACTION KE ").append(actor.command).toString();
                GameState.setEscapedLabel(53, base + 8, String.valueOf(actor.getRemainingTicks()));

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
            GameState.snapshotLayer(34);
            GameState.snapshotLayer(35);
            // Animation is stopped on entry only when ready and channel 35 is not already current.
            if (GameState.isReady() && GameState.currentChannel != 35) Animation.stop();
            clearFlaggedEntries();
            setFlagBit(indexOfSlot(GameState.selectedId), true);
            Entity.clearPlaneEntities();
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
            GameState.resetSession();
            setNextState(5);
        }

        if (event == 2) {
            GameState.fetchEvent(34);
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
            ScrollBar scrollBar = GameState.menuLayout;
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
                GameState.drawLayer(35, GameState.menuLayout.getScrollX(), GameState.menuLayout.getScrollY());
                restoreClip();
                if (rows != 0) {
                    ScrollBar scrollBar = GameState.menuLayout;
                    Graphics g = Display2.graphics;
                    // The bar sits on the rectangle's rightmost column and spans its full height.
                    int barX = GameState.layoutRect[0] + GameState.layoutRect[2] - 1;
                    int barY = GameState.layoutRect[1];
                    int barH = GameState.layoutRect[3];
                    scrollBar.drawVerticalBar(g, barX, barY, barH);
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


    public static void handleMenuEvent2(int action, int panelId) {
        if (action == 0) {
            // Opening this screen sets up its state, copies the line position and colour from
            // layer 40 cell 5, and highlights the current menu entry.
            setPendingTarget(40);
            modeA = 1;
            stateFlags[22] = 1;
            currentKey = 40;
            menuIndex = 0;
            menuState = 0;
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
                if (menuState == 1) {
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
                if (menuState == 1) {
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
                    && menuState != 1) {
                if (menuState == 0) {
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
                    && menuState != 1) {
                if (menuState == 0) {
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
                if (menuState == 0) {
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
            if (menuState == 0) {
                setCellFlag(40, menuStateIds[previousMenuIndex], false);
                setCellFlag(40, menuStateIds[menuIndex], true);
            }

            boolean redraw = needsRedraw;
            setEnabled(40, 8, false);
        }

        if (action == 1) {
            modeA = 0;
            stateFlags[22] = 0;
            // On close any pending target is dropped. A new one (34) is only queued from the top
            // level.
            clearPendingTarget();
            if (menuState == 0) {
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
                // Back: it closes panel 20 from the top level, or otherwise drops one menuState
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
                        if (menuState == 0) {
                            applyActive(20, false, false);
                        } else {
                            setupScreen(--menuState);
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

                // Steps menuState back by one when it is at or past dotX0.
                if (menuState > dotX0 - 1) {
                    --menuState;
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
            for (i = 2; i < Unit.lastX.length; ++i) {
                if (Unit.lastX[1] != null) {
                    Unit.lastY[i] = 4;
                }
            }

            setAltFrame(38, 2, true);
            setAltFrame(38, 4, true);
            // The level label frame follows focusGroup, starting at 16.
            setShortAt(38, 8, 6, 16 + Entity.focus.level);
            int[] arrayE = new int[]{16, 22, 26};
            int[] arrayF = new int[]{17, 21, 25};
            int[] arrayG = new int[]{18, 20, 24};
            setVisible(38, 12, Entity.focus.level < 2);
            setVisible(38, 14, Entity.focus.level != 3);
            // At or past the dragging level the requirement column steps back one, so the lookup
            // reuses the current level's column instead of reading past it.
            int u = Entity.focus.level >= Entity.focus.dragging ? Entity.focus.level - 1 : (int) Entity.focus.level;
            int v = 0;
            // v adds a flat 10% to statistic A when killCountB is at least killCountC.
            if (Unit.killCountB >= Unit.killCountC) {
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
                setEscapedLabel(38, 9, "" + lookupText(unitTextId, 1) + " " + lookupText(35, 0) + Entity.focus.level);
                selectedTextId = unitTextId;

                // Tier 0 always shows its full value. A later tier i shows only its gain over tier
                // i-1 (with a "+") when focusGroup is at most i; otherwise it shows its full
                // value. With baseA=100, x=20, v=1 the full value is 100+10+20=130. If tier 1's
                // full value is 160, the label shows "+30" and prevA becomes 160 again. So prev*
                // always holds the previous tier's full value.
                for (i = 0; i < 3; ++i) {
                    int absolute = Entity.focus.level < i + 1 && i != 0 ? 0 : 1;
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
                if (Entity.focus.level < 3) {
                    upgradePrice = getTable(2)[Entity.focus.colorIndex][51 + Entity.focus.level - 1];
                    setEscapedLabel(38, 28, "" + upgradePrice);
                }
            } else if (Entity.focus.type == 1) {
                upgradeRequirement = getTable(3)[Entity.focus.colorIndex][u + 42 - 1];
                unitTextId = getTable(3)[Entity.focus.colorIndex][25];
                setEscapedLabel(38, 9, "" + lookupText(unitTextId, 1) + " " + lookupText(35, 0) + Entity.focus.level);
                selectedTextId = unitTextId;

                for (i = 0; i < 3; ++i) {
                    int absolute = Entity.focus.level < i + 1 && i != 0 ? 0 : 1;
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

                if (Entity.focus.level < 3) {
                    upgradePrice = getTable(3)[Entity.focus.colorIndex][36 + Entity.focus.level - 1];
                    setEscapedLabel(38, 28, "" + upgradePrice);
                }
            }

            // The upgrade button is live only when the balance covers the requirement and the unit
            // is below its dragging level. In every other case the requirement text in cell 30 is
            // shown instead.
            boolean affordable = playerState.values[7] >= upgradeRequirement;
            int atMax = Entity.focus.level >= Entity.focus.dragging ? 1 : 0;
            setAltFrame(38, 30, !affordable && atMax == 0);
            setAltFrame(38, 28, affordable && atMax == 0);
            setVisible(38, 29, affordable && atMax == 0);
            setEnabled(38, 27, affordable && atMax == 0);
            setEscapedLabel(38, 30, replaceAllOccurrences(textFromCode(100), "#", "" + upgradeRequirement));
            refreshScreen();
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
                    // Joins units[1] (high 16 bits) and units[2] (low 16 bits) into one int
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
                        ++Entity.focus.level;
                        upgradedLevel = Entity.focus.level;
                        addBalance(Entity.focus.getStat());
                        triggerEvents(34, Entity.focus.type, Entity.focus.level, Entity.focus.colorIndex);
                        // The new level is stored in slot 10 for units sharing a slot, and under
                        // the unit's facing index otherwise.
                        if (Entity.focus.usesSharedSlot()) {
                            Unit.flagB[10] = Entity.focus.level;
                        } else {
                            Unit.flagB[Entity.focus.colorIndex] = Entity.focus.level;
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
                    int pixelX = Entity.getPixelX(selectedEntity.posX, selectedEntity.posY);
                    int pixelY = Entity.getPixelY(selectedEntity.posX, selectedEntity.posY);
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
                                // The effect is placed half the unit's size times 28 to the right
                                // and 10 above. Size 3 gives posX + 28, and size 4 gives posX +
                                // 56.
                                Unit.spawnEffect(lr.posX + (lr.size >> 1) * 28, lr.posY - 10, array[4], true);
                                break;
                            }
                            break;
                        }
                        case 37: {
                            Entity.unregisterEntity(Entity.hoverPiece);
                            break;
                        }
                        case 41: {
                            Entity.unregisterEntity(Entity.findFirstOfKind(array[2]));
                            if (array[2] == 2) {
                                Entity.resetSelection();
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
                                // Slot 5 names a tileTable row for the label position. Both -1 and
                                // 255 mean no row and fall back to 16, 33.
                                if ((tileIndex = array[5]) != -1 && tileIndex != 255) {
                                    final int labelX = GameState.tileTable[tileIndex][3];
                                    final int labelY = GameState.tileTable[tileIndex][4];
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
                            Entity.resetSelection();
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
                                    Unit.spawnEffect(x, y, 0, true);
                                    Entity.focusAt(x, y, 0);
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
                                    Entity.updateRunState();
                                    break;
                                }
                                if (GameState.screenId == 36) {
                                    final Entity player = Entity.getUnit(1);
                                    // The cursor is kept in view coordinates: the player's world
                                    // position minus the camera.
                                    GameState.cursorX = player.posX - GameState.camX;
                                    GameState.cursorY = player.posY - GameState.camY;
                                    GameState.refreshView();
                                    Entity.updateRunState();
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
                                    pendingTarget = Entity.findFirstOfKind(array[2]);
                                }
                                else {
                                    pendingTarget = Entity.hoverPiece;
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
                            GameState.panelWidget.setShown(array[2] > 0);
                            GameState.panelWidget.setInteractive(array[2] > 0);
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
                                Unit.highlight(targetMenu, targetItem, true);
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
                                Entity.focusAt(array[2], array[3], 1);
                                Unit.spawnEffect(array[2], array[3], array[4], true);
                                break;
                            }
                            if (GameState.statusOf(138) == 1 && GameState.isConnected()) {
                                if (array[5] == 1) {
                                    // With array[5] == 1, the position comes from layerData row
                                    // array[6], entry array[7], shifted from view to world by
                                    // adding the camera.
                                    Unit.spawnEffect(GameState.layerData[array[6]][array[7]][2] + GameState.camX, GameState.layerData[array[6]][array[7]][3] + GameState.camY, array[4], true);
                                    break;
                                }
                                Unit.spawnEffect(array[2], array[3], array[4], true);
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
                    if (Entity.phase == 1) {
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
                    // Slot 3 names a tileTable row for the label position. Both -1 and 255 mean no
                    // row and fall back to 16, 33.
                    if ((tileIndex = GameState.cellRects[element][cellIndex][opIndex][3]) != -1 && tileIndex != 255) {
                        labelX = GameState.tileTable[tileIndex][3];
                        labelY = GameState.tileTable[tileIndex][4];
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
                final Unit lr = Entity.findUnitAt(1, GameState.stateTable[stateIndex][1]);
                byte defaultState = -1;
                // Only state index 0 reads FieldUnit.defaultState; any other index leaves it at
                // -1. So lastKind 6 needs index 0, a kind-2 unit and a default state of 2.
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
                    Entity.lastKind = 6;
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
                        if (GameState.selectedEntity.owner.animation != null) {
                            Entity.lastKind = 4;
                            final Animation animation = GameState.selectedEntity.owner.animation;
                            // With an animation present, lastKind stays 4 only for types 13 and
                            // 14, which finish their action first. Any other type resets it to -1.
                            if (animation.animType != 13 && GameState.selectedEntity.owner.animation.animType != 14) {
                                Entity.lastKind = -1;
                            }
                            else {
                                GameState.selectedEntity.owner.finishAction();
                            }
                        }
                        else {
                            Entity.lastKind = 4;
                        }
                        Entity.unregisterEntity(GameState.selectedEntity.owner);
                    }
                    else {
                        GameState.tableIndex = (byte)unitIndex;
                        GameState.slotFlags = null;
                        // slotFlags is always a new three-byte array, so no values carry over from
                        // the previous unit.
                        GameState.slotFlags = new byte[3];
                        final Entity unit;
                        if ((unit = Entity.grid[0][0][GameState.tableIndex]) == null) {
                            GameState.partyMode = 0;
                            for (int i = 0; i < GameState.slotFlags.length; ++i) {
                                // Without a unit, the three flags are table 7 columns 6, 7 and 8
                                // of the row.
                                GameState.slotFlags[i] = (byte)GameState.getTable(7)[GameState.tableIndex][i + 6];
                            }
                        }
                        else {
                            int base;
                            // With a unit, facing2 picks the start column: 11 when it is 1 and 18
                            // otherwise. Every second column is read from there, so 18, 20 and 22.
                            if ((GameState.partyMode = (byte)unit.facing2) == 1) {
                                base = 11;
                            }
                            else {
                                base = 18;
                            }
                            for (int j = 0; j < GameState.slotFlags.length; ++j) {
                                GameState.slotFlags[j] = (byte)GameState.getTable(7)[GameState.tableIndex][base + (j << 1)];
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
                        // A negative colOffset leaves lastKind unchanged, sets pendingFlag and
                        // only focuses the unit.
                        if (found.command >= 0) {
                            Entity.lastKind = 1;
                            if (GameState.selectedEntity.owner != null && GameState.selectedEntity.animState == 0) {
                                Entity.unregisterEntity(GameState.selectedEntity.owner);
                            }
                            else {
                                if (GameState.selectedEntity.alerted) {
                                    Entity.lastKind = -1;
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
                        GameState.tableIndex = (byte)GameState.getTable(19)[typeRow2][2];
                        GameState.slotFlags = null;
                        GameState.slotFlags = new byte[3];
                        // If the unit already exists, the new slotFlags stays all zero.
                        if (Entity.grid[0][0][GameState.tableIndex] == null) {
                            GameState.partyMode = 0;
                            for (int i = 0; i < GameState.slotFlags.length; ++i) {
                                GameState.slotFlags[i] = (byte)GameState.getTable(7)[GameState.tableIndex][i + 6];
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
                    GameState.tableIndex = (byte)unitIndex;
                    GameState.slotFlags = null;
                    GameState.slotFlags = new byte[3];
                    final Entity unit;
                    if ((unit = Entity.grid[0][0][GameState.tableIndex]) == null) {
                        GameState.partyMode = 0;
                        for (int i = 0; i < GameState.slotFlags.length; ++i) {
                            GameState.slotFlags[i] = (byte)GameState.getTable(7)[GameState.tableIndex][i + 6];
                        }
                    }
                    else {
                        int base;
                        if ((GameState.partyMode = (byte)unit.facing2) == 1) {
                            base = 11;
                        }
                        else {
                            base = 18;
                        }
                        for (int j = 0; j < GameState.slotFlags.length; ++j) {
                            GameState.slotFlags[j] = (byte)GameState.getTable(7)[GameState.tableIndex][base + (j << 1)];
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
                GameState.tableIndex = (byte)unitIndex;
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
                // sets lastKind 5.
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
                    // If no slot in 0..6 holds a busy unit, the first occupied slot is used.
                    if (chosen == -1) {
                        chosen = first;
                    }
                    unit2 = Entity.grid[0][1][chosen];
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
                        Entity.lastKind = 5;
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
                Entity.lastKind = 0;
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
                if ((unitAt = Entity.findUnitAt(16, 45)) != null) {
                    Entity.focus = unitAt;
                    // lastKind becomes -1 only if all three conditions hold; otherwise it is 3.
                    if (unitAt.kind != 7 && unitAt.baseDelay != -1 && GameState.hintF != -1) {
                        Entity.lastKind = -1;
                    }
                    else {
                        Entity.lastKind = 3;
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
        GameState.applyActive(47, true, false);
        GameState.applyActive(37, true, false);
        MenuScreen.advanceTimer();
        GameState.updateSelection(true, GameState.selectedUnit, (byte)0);
        GameState.setFlag(4);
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
    GameState.accumulatedTimeMs = Display2.readLong(rtData, 16);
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
            Entity.facing3++;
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
          Entity.facing3 = 0;
          Entity.stance = 1;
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
        if (Entity.debugMode) {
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
          GameState.resetView();
          return;
        } else {
          break;
        }
      case 51:
        if (GameState.noInput) {
          tryTarget(GameState.targetIndex, GameState.targetCount);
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
        GameState.setStateFlag(GameState.encodingTable[eid], 8, isPress ? 0 : 1);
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
    GameState.menuTexts[2] = value;
    GameState.setLabel(34, 6, value);
  }

  public static void updateScreenState(int scene, int evtType) {
    if (scene == 0) {
      GameState.setPendingTarget(50);
      advanceCounterAll();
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
      for (int i = 0; i < GameState.selectedSlots.length; i++) {
        if (GameState.selectedSlots[i] != -1) {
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
        int id1 = GameState.unitStats[GameState.selectedSlots[0]][10];
        int face1 = GameState.unitStats[GameState.selectedSlots[0]][9];
        int clsId1 = GameState.unitStats[GameState.selectedSlots[0]][44];
        GameState.setShortAt(44, 4, 6, id1);
        GameState.setShortAt(44, 4, 5, face1);
        GameState.setEscapedLabel(44, 7, GameState.lookupText(clsId1, 1));
        int id2 = GameState.unitStats[GameState.selectedSlots[1]][10];
        int face2 = GameState.unitStats[GameState.selectedSlots[1]][9];
        int clsId2 = GameState.unitStats[GameState.selectedSlots[1]][44];
        GameState.setShortAt(44, 5, 6, id2);
        GameState.setShortAt(44, 5, 5, face2);
        GameState.setEscapedLabel(44, 8, GameState.lookupText(clsId2, 1));
      } else if (count > 0) {
        int id1 = GameState.unitStats[GameState.selectedSlots[0]][10];
        int face1 = GameState.unitStats[GameState.selectedSlots[0]][9];
        int clsId1 = GameState.unitStats[GameState.selectedSlots[0]][44];
        GameState.setShortAt(44, 6, 6, id1);
        GameState.setShortAt(44, 6, 5, face1);
        GameState.setEscapedLabel(44, 9, GameState.lookupText(clsId1, 1));
      }
      GameState.cursorActive = false;
      GameState.currentKey = 44;
      setCellFlag(44, 3, true);
      setFlagBit(12, true);
      incrementTimer();
      Entity.clearPlaneEntities();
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
      for (int i = 0; i < GameState.selectedSlots.length; i++) {
        if (GameState.selectedSlots[i] != -1) {
          short slot = -1;
          int clsIdx = GameState.unitStats[GameState.selectedSlots[i]][9];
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
          GameState.selectedSlots[0] = 0;
          GameState.countdown = -1;
          GameState.resetView();
          break;
      }
    }
  }

  public static void exitScreen() {
    GameState.selectChannel(35);
    if (Entity.focus != null && Entity.focus.kind != 2) {
      Entity.setMode((byte) 1);
      // The pointer goes to the actor's screen position, shifted right by 14 for each unit of
      // actor size.
      Entity.handlePointer(
          Entity.focus.posX - GameState.camX + Entity.focus.size * 14,
          Entity.focus.posY - GameState.camY);
    }
    GameState.applyActive(43, false, true);
    GameState.applyActive(39, false, true);
    GameState.resetView();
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
      advanceCounterAll();
      GameState.buildPanel(GameState.savedIndex);
      Entity.resetSelection();
      Entity.clearPlaneEntities();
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
      // Screens 3, 4 and 6 rebuild the panel as 2, 1 and 3 respectively, and clear the press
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
        case 5:
        case 7:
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
      Display2.resetScreen(7);
      for (int cell = 0; cell < GameState.layerData[23].length; cell++) {
      }
      GameState.slotValues = null;
      GameState.readyFlag = true;
      decrementTimer();
    }
  }

}
