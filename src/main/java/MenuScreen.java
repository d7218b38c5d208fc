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
        if (Unit.activeActor == null)
            return;
        if (Unit.activeActor.lifetime == null)
            return;
        // With several slots, a null first slot means nothing is drawn at all.
        if (Unit.activeActor.lifetime.length > 1 && Unit.activeActor.lifetime[0] == null)
            return;
        drawWithClip(GameState.clipRect[0], GameState.clipRect[1], GameState.clipRect[2], GameState.clipRect[3]);
        GameState.drawGroup(53, GameState.display.centerX(), GameState.display.centerY());
        restoreClip();
        // The loop adds no filter, so slotCount always equals lifetime.length.
        int slotCount = 0;
        for (int slot = 0; slot < Unit.activeActor.lifetime.length; slot++)
        {
            slotCount++;
        }
        boolean hasMultiplePages = slotCount > 1;
        if (hasMultiplePages)
        {
            // The x is the last column inside the clip rect, e.g. left 10 and width 100 give 109.
            GameState.display.drawRegion(Display2.graphics, GameState.clipRect[0] + GameState.clipRect[2] - 1, GameState.clipRect[1], GameState.clipRect[3]);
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
            GameState.panel = new Menu();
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
            int pa = Display2.getLastKey();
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
            if ((Display2.isKeyTriggered(1) || Display2.isKeyTriggered(8)) && GameState.currentKey == 41)
            {
                GameState.selectChannel(35);
            }
            else if ((Display2.isKeyTriggered(2) || Display2.isKeyTriggered(14)) && GameState.currentKey == 41)
            {
                GameState.selectChannel(35);
            }
            else if ((Display2.isKeyTriggered(3) || Display2.isKeyTriggered(10)) && GameState.currentKey == 41)
            {
            }
            else if ((Display2.isKeyTriggered(4) || Display2.isKeyTriggered(12)) && GameState.currentKey == 41)
            {
            }
            else if (Display2.isKeyTriggered(19) && GameState.currentKey == 41)
            {
                setSelection(41, 6);
                Display2.consumeKey();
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
                Display2.consumeKey();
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
                Unit2.showEffect(GameState.lastEvent / 4, (((GameState.camX) + 64)), (((GameState.camY) + (Display2.getScreenHeight() >> 1))));
                break;
            case 12:
                if (GameState.isConnected())
                {

                }
                else
                {
                    Unit.board[0][1][6].anchorY = 0;
                }
                GameState.cellFlags[0][0][1] = 1;
                removeEntry(0);
                updateReadyItems(GameState.entries[0][1]);
                beginNewGame();
                break;
            case 13:
                for (int i = 0; i < Unit.buffer2.length; i++)
                    Unit.buffer2[i] = 5;
                break;
            case 14:
                // The previous 32-bit pair in units 10 and 11 is kept in units 12 and 13 before it
                // is overwritten.
                GameState.playerState.units[12] = (GameState.playerState.units[10]);
                GameState.playerState.units[13] = (GameState.playerState.units[11]);
                int insMax = GameState.lastEvent - 1;
                // The value is stored as two shorts, high half then low half, e.g. 69999 gives 1
                // and 4463.
                GameState.playerState.units[10] = (short) (insMax >> 16);
                GameState.playerState.units[11] = (short) (insMax);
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
            GameState.setActiveSimple(32, 7, false);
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
                GameState.setActiveSimple(32, 3, true);
                GameState.setLabel(32, 3, GameState.textFromCode(110));
                GameState.setActiveSimple(32, 2, true);
                GameState.setLabel(32, 2, GameState.textFromCode(111));
            }
            else
            {
                GameState.selectChannel(1);
                GameState.selectedUnit = Unit.findByType(GameState.selectedIndex);
                // Every "#" in text 113 is replaced by the selected unit's facing2.
                GameState.setEscapedLabel(32, 16, (GameState.replaceAllOccurrences(GameState.textFromCode((113)), "#", "" + GameState.selectedUnit.facing2)));
                GameState.setActiveSimple(32, 3, false);
                GameState.setActiveSimple(32, 2, true);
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
            Unit u = Unit.findByType(GameState.selectedIndex);
            if (GameState.forceFlag == 1)
            {
                u.actState = 0;
                if (u.animState != 0)
                {
                    // Only a unit with a nonzero animState and colOffset -1 gets the cooldown and
                    // wait pose.
                    if (u.colOffset == -1)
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
                Unit.updateEntity(u);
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
                GameState.playerState.units[3] = (short) (GameState.hitCount >> 16);
                GameState.playerState.units[4] = (short) (GameState.hitCount);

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
                GameState.sprites[1][17].draw(Display2.graphics, GameState.paintX, GameState.drawRect[2], GameState.drawRect[3] - (GameState.drawRect[3] >> 3), 0);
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
                if (Display2.isKeyTriggered(19) && GameState.currentKey == 32 && GameState.isVisible(32, 7))
                {
                    setCellFlag(32, 7, true);
                    setSelection(32, 7);
                    GameState.pendingScreen = 32;
                }
                else if ((Display2.isKeyTriggered(5) || Display2.isKeyTriggered(11)) && GameState.currentKey == 32)
                {
                    if (GameState.shopMode == 1 || GameState.shopMode == 2)
                        setSelection(32, 2);
                    else
                    {
                        // In shop mode 0 the key only selects a side while cell 7 is hidden.
                        if (!GameState.isVisible(32, 7))
                        {
                            setSelection(32, 2 + GameState.selectedSide);
                            Display2.consumeKey();
                        }
                    }
                }
                else if ((Display2.isKeyTriggered(3) || Display2.isKeyTriggered(10)) && GameState.currentKey == 32)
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
                else if ((Display2.isKeyTriggered(4) || Display2.isKeyTriggered(12)) && GameState.currentKey == 32)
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
                GameState.setActiveSimple(32, 3, false);
                GameState.setActiveSimple(32, 2, false);
                GameState.setVisible(32, 4, false);
                GameState.setShortAt(32, 0, 10, 0);
                GameState.setAltFrame(32, 16, false);
                GameState.setAltFrame(32, 6, true);
                GameState.setShortAt(32, 5, 10, 1);
                GameState.setShortAt(32, 15, 10, 1);
                GameState.setShortAt(32, 6, 3, GameState.layerData[32][6][3]);
                GameState.setEscapedLabel(32, 6, GameState.textFromCode(107));
                GameState.setActiveSimple(32, 7, true);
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
                        Unit u2 = Unit.board[0][0][animId];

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
            if (Display2.isKeyTriggered(5) || Display2.isKeyTriggered(11))
            {
                if (!GameState.isConnected() && GameState.currentScene == 38)
                {
                    setSelection(32, 3);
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
                setMenuPhase(1);
                GameState.updateActive(11, false, false);
                closeShopScreen();
                decrementTimer();
                GameState.queueAction(32, 1);
                Display2.consumeKey();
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
                    Display2.consumeKey();
                    GameState.selectChannel(35);
                    setMenuPhase(0);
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

}
