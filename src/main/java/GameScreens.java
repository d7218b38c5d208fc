import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameState {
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
        Entity data = Entity.data;
        if(type == 0){
            if(GameState.currentCount > GameState.getLimit() && !GameState.noLimits) {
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
                if((first = GameState.getTable(7)[idx][6]) != -1 && Entity.units[first] <= 0)
                    available = false;
                else if((second = GameState.getTable(7)[idx][7]) != -1 && Entity.units[second] <= 0)
                    available = false;
                else if((third = GameState.getTable(7)[idx][8]) != -1 && Entity.units[third] <= 0)
                    available = false;
                // noLimits skips both the prerequisite and the unlock checks.
                if((available && isUnlocked(idx)) || GameState.noLimits){
                    int firstId;
                    int secondId;
                    GameState.selectChannel(29);
                    if(GameState.useDefaultSpawn)
                        GameState.spawnedUnit = Entity.spawnDefaultUnit(idx, 0);
                    else
                        GameState.spawnedUnit = Entity.spawnUnitAt(idx, (byte)0, 32, 4, 6);
                    if((firstId = GameState.getTable(7)[idx][6]) != -1){
                        GameState.pendingIds[0] = firstId;
                        GameState.pendingCounts[0] = 1;
                    }
                    if((secondId = GameState.getTable(7)[idx][7]) != -1){
                        GameState.pendingIds[1] = secondId;
                        GameState.pendingCounts[1] = 1;
                    }
                    int thirdId;
                    if((thirdId = GameState.getTable(7)[idx][8]) != -1){
                        GameState.pendingIds[0] = thirdId;
                        GameState.pendingCounts[0] = 1;
                    }
                    triggerEvents(10, 0, GameState.unitOptions[idx][1], -1);
                    // Grows builtTypes by one and appends idx; a length of 3 becomes 4, with idx
                    // at index 3.
                    int length = GameState.builtTypes.length;
                    byte[] previous = new byte[length];
                    System.arraycopy(GameState.builtTypes, 0, previous, 0, length);
                    GameState.builtTypes = new byte[length + 1];
                    System.arraycopy(previous, 0, GameState.builtTypes, 0, length);
                    GameState.builtTypes[length] = (byte)idx;
                    if(GameState.shouldFocusNew()) {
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
                Entity currentData = Entity.data;
                Entity.placeCursor(2, GameState.unitStats[idx][0]);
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
                Entity currentData = Entity.data;
                Entity.placeCursor(8, GameState.itemStats[idx][0]);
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
        GameState.refreshScreens();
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
            if(GameState.hasIconMarker(GameState.currentText))
                GameState.drawMarkupText(g, font, GameState.currentText, newX, newY, 0, GameState.currentText.length(), drawAnchors);
            else
                font.drawString(g, GameState.currentText, newX, newY, drawAnchors);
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
        GameState.currentItem = (short)id;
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
            GameState.setMenuEntries(GameState.currentItem, s1);
    }

    private static void sortSprites(Entity[] sprites, int low, int high) {
        while (true) {
            int left = low;
            int right = high;
            // The middle element must be non-null or this throws; the scans below step over null
            // entries.
            int pivot = sprites[(low + high) >> 1].extraIndex;
            do {
                while (sprites[left] == null || left < high && sprites[left].extraIndex < pivot)
                    left++;
                while (sprites[right] == null || right > low && sprites[right].extraIndex > pivot)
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
            GameState.handleEvent(code, arg1, arg2);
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
    }
