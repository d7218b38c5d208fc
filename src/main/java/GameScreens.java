import javax.microedition.lcdui.Graphics;

public final class GameScreens extends GameCore {
    public static void handleScreen(int action, int option){
        int key;
        // Action 0 opens the screen, 2 handles input, 1 paints, 3 closes, and 5 handles options 3
        // and 4.
        if(action == 0) {
            saveStructureTree();
            GameCore.screenOpen = true;
            openMenu(25);
            setFlagBit(indexOfSlot(GameCore.currentSlot), true);
            // This flag shows item 2 and enables item 6 together, or hides and disables them
            // together.
            if(GameCore.menuParams[0][6] == 1) {
                setItemEnabled(25, 6, true);
                setItemVisible(25, 2, true);
                setItemLabel(25, 2, GameCore.secondItemLabel);
                setItemValue(25, 2, 10, 0);
            } else {
                setItemEnabled(25, 6, false);
                setItemVisible(25, 2, false);
                setItemValue(25, 2, 10, 1);
            }
            setItemLabel(25, 1, GameCore.firstItemLabel);
            setItemLabel(25, 5, GameCore.fifthItemLabel);
            incrementTimer();
            GameCore.menuFocus = 4;
            setCellFlag(25, 4, true);
        }
        if(action == 2) {
            key = Device.getPressedKey();
            // Clears the old focus mark before focus can move; the mark is set again at the end
            // unless focus is 1.
            if(key != -1 || GameCore.pointerState == 1 || GameCore.menuFocus != 1)
                setCellFlag(25, GameCore.menuFocus, false);
            if(GameCore.pointerState == 1) {
                setCellFlag(25, 3, false);
                GameCore.menuFocus = 4;
            }
            if(GameCore.focusReset){
                setCellFlag(25, GameCore.menuFocus, false);
                GameCore.menuFocus = 4;
                GameCore.focusReset = false;
            }
            switch(key) {
            default:
                break;

            case 5: // '\005'
            case 11: // '\013'
                setSelection(25, GameCore.menuFocus);
                Device.clearKeys();
                break;

            case 4: // '\004'
            case 12: // '\f'
                if(GameCore.menuFocus != 3){
                    GameCore.playSound(35);
                    setCellFlag(25, GameCore.menuFocus, false);
                    GameCore.menuFocus = 3;
                }
                break;

            case 3: // '\003'
            case 10: // '\n'
                if(GameCore.menuFocus != 4){
                    GameCore.playSound(35);
                    setCellFlag(25, GameCore.menuFocus, false);
                    GameCore.menuFocus = 4;
                }
                break;
            }
            if(GameCore.menuFocus != 1 && !isVisible2(25, GameCore.menuFocus))
                setCellFlag(25, GameCore.menuFocus, true);
        }
        if(action == 1)
            GameCore.paintMenu();
        if(action == 3) {
            if(GameCore.screenOpen)
                GameCore.screenOpen = false;
            drawBackground();
            GameCore.restoreSlot(GameCore.currentSlot);
        }
        if(action==5 && (option==3 || option==4)){
            // key is reused here as a flag; 0 stops screen 18 from opening.
            key = 1;
            if(option==3) {
                GameCore.playSound(29);
                if(GameCore.menuParams[0][2] == 52) {
                    try {
                        // An interruption only cuts the pause short.
                        Thread.sleep(500L);
                    }
                    catch(Exception exception) { }
                } else if(GameCore.menuParams[0][2] == 15)
                    GameCore.resumeFlag = false;
                setMenuMode(1);
                if(GameCore.menuParams[0][2] == 13 || GameCore.menuParams[0][2] == 14)
                    key = 0;
            } else {
                GameCore.playSound(35);
                setMenuMode(0);
                if(GameCore.optionFlags[22])
                    if(GameCore.menuParams[0][2] == 13 ||
                       GameCore.menuParams[0][2] == 14 ||
                       GameCore.menuParams[0][2] == 15) {
                        setItemEnabled(34, 7, false);
                        setItemEnabled(34, 4, true);
                    } else
                        setItemEnabled(34, 7, true);
            }
            if(key != 0)
                openScreen(18, false, false);
            popQueue();
        }
    }
   
    private static void selectOption(int idx, int type){
        GameCore.actionState = 3;
        UnitData data = Unit.data;
        if(type == 0){
            if(GameCore.currentCount > GameCore.getLimit() && !GameCore.noLimits) {
                GameCore.playSound(28);
                GameCore.dialogType = 13;
                showDialog(GameCore.getText(7179), GameCore.getText(7242));
            } else {
                int first;
                int second;
                int third;
                boolean available = true;
                // Columns 6 to 8 hold prerequisite unit ids, where -1 means none; each one listed
                // needs a positive count, and the check stops at the first one that fails.
                if((first = GameCore.getTable(7)[idx][6]) != -1 && Unit.units[first] <= 0)
                    available = false;
                else if((second = GameCore.getTable(7)[idx][7]) != -1 && Unit.units[second] <= 0)
                    available = false;
                else if((third = GameCore.getTable(7)[idx][8]) != -1 && Unit.units[third] <= 0)
                    available = false;
                // noLimits skips both the prerequisite and the unlock checks.
                if((available && isUnlocked(idx)) || GameCore.noLimits){
                    int firstId;
                    int secondId;
                    GameCore.playSound(29);
                    if(GameCore.useDefaultSpawn)
                        GameCore.spawnedUnit = Unit.spawnDefaultUnit(idx, 0);
                    else
                        GameCore.spawnedUnit = Unit.spawnUnitAt(idx, (byte)0, 32, 4, 6);
                    if((firstId = GameCore.getTable(7)[idx][6]) != -1){
                        GameCore.pendingIds[0] = firstId;
                        GameCore.pendingCounts[0] = 1;
                    }
                    if((secondId = GameCore.getTable(7)[idx][7]) != -1){
                        GameCore.pendingIds[1] = secondId;
                        GameCore.pendingCounts[1] = 1;
                    }
                    int thirdId;
                    if((thirdId = GameCore.getTable(7)[idx][8]) != -1){
                        GameCore.pendingIds[0] = thirdId;
                        GameCore.pendingCounts[0] = 1;
                    }
                    addEvent(10, 0, GameCore.unitOptions[idx][1], -1);
                    // Grows builtTypes by one and appends idx; a length of 3 becomes 4, with idx
                    // at index 3.
                    int length = GameCore.builtTypes.length;
                    byte[] previous = new byte[length];
                    System.arraycopy(GameCore.builtTypes, 0, previous, 0, length);
                    GameCore.builtTypes = new byte[length + 1];
                    System.arraycopy(previous, 0, GameCore.builtTypes, 0, length);
                    GameCore.builtTypes[length] = (byte)idx;
                    if(GameCore.shouldFocusNew()) {
                        Unit.findByType(idx);
                        return;
                    }
                } else {
                    GameCore.playSound(28);
                    if(!isUnlocked(idx)) {
                        GameCore.showNotice(3, GameCore.getText(120));
                        return;
                    } else {
                        GameCore.showNotice(3, GameCore.getText(119));
                        return;
                    }
                }
            }
        } else
        if(type == 1) {
            // Types 1 and 2 check their limit against stats value 7; type 0 uses getLimit().
            if(GameCore.currentCount > GameCore.stats.values[7] && !GameCore.noLimits) {
                GameCore.playSound(28);
                GameCore.dialogType = 13;
                showDialog(GameCore.getText(7180), GameCore.getText(7243));
            } else {
                GameCore.playSound(10);
                GameCore.actionState = 3;
                UnitData currentData = Unit.data;
                Unit.placeCursor(2, GameCore.buildOptions[idx][0]);
                int[][] options = GameCore.buildOptions;
                int[][] optionsCopy = GameCore.buildOptions;
                Unit.lastResult = 1;
                setNextState(5);
            }
        } else
        if(type == 2){
            if(GameCore.currentCount > GameCore.stats.values[7] && !GameCore.noLimits){
                GameCore.playSound(28);
                GameCore.dialogType = 13;
                showDialog(GameCore.getText(7180), GameCore.getText(7243));
            } else {
                Unit.subType = 1;
                GameCore.playSound(10);
                GameCore.actionState = 3;
                UnitData currentData = Unit.data;
                Unit.placeCursor(8, GameCore.specialOptions[idx][0]);
                setNextState(5);
            }
        }
    }
   
    static void selectTarget(int index){
        GameCore.selectedItem = GameCore.activeItems[index];
        // The first selection after activation only clears the mark and saves; later selections
        // open screen 33 unless screen 33 or 8 is already open.
        if(GameCore.itemState[GameCore.selectedItem][8] > 0) {
            GameCore.itemState[GameCore.selectedItem][8] = 0;
            saveState();
            advanceTimer();
        } else
        if(!GameCore.isScreenOpen(33) && !GameCore.isScreenOpen(8))
            GameCore.openScreen(33, true, true);
        updateSlots();
        GameCore.refreshScreens();
    }
   
    public static void updateLoadingBar(){
        if(GameCore.loadProgress < 1000) {
            // Joins two 16-bit halves into one int. The low half is masked so a negative short
            // cannot set the high bits; values 1 and -1 give 65536 | 65535 = 131071.
            int presentBar = GameCore.stats.values[10] << 16 | GameCore.stats.values[11] & '\uFFFF';
            int targetBar = GameCore.stats.values[12] << 16 | GameCore.stats.values[13] & '\uFFFF';
           
            new StringBuffer().append(presentBar).append(" ").append(targetBar).toString();
            // Moves linearly from targetBar at progress 0 to presentBar at progress 1000; with
            // target 200, present 600 and progress 500 this gives 200 + 400 * 500 / 1000 = 400.
            int width = targetBar + ((presentBar - targetBar) * GameCore.loadProgress) / 1000;
            // Turns the width into a percentage of loadTotal; a loadTotal of 0 throws
            // ArithmeticException.
            width = (100 * width) / GameCore.loadTotal;
            new StringBuffer().append("psssss ").append(width).toString();
           
            GameCore.loadProgress += Device.frameTime;

            setClampedField(3, 1, width);
            // Because of the guard at the top, this runs only once, on the frame where progress
            // first reaches 1000.
            if(GameCore.loadProgress >= 1000)
                applyPendingChanges();
        }
    }
    static void resizeSlots(int slotIdx, int size){
        // When the size is unchanged the arrays are kept as they are.
        if(size == GameCore.cells[slotIdx].length) {
            return;
        }

        short[][] cellsTmp = new short[size][];
        short[] flagsTmp = new short[size];
        String[] labelsTmp = new String[size];

        // Copies the first min(old, size) rows. Shrinking drops the tail, and growing leaves new
        // rows null, with flag 0 and label null. The flag and label arrays must be at least as
        // long as the cells of this slot.
        for(int i=0;i<GameCore.cells[slotIdx].length && i<size;i++) {
            cellsTmp[i] = GameCore.cells[slotIdx][i];
            flagsTmp[i] = GameCore.cellFlags[slotIdx][i];
            labelsTmp[i] = GameCore.cellLabels[slotIdx][i];
        }

        GameCore.cells[slotIdx] = cellsTmp;
        GameCore.cellFlags[slotIdx] = flagsTmp;
        GameCore.cellLabels[slotIdx] = labelsTmp;
    }

    private static void restoreClip(){
        // savedClip holds x, y, width and height, in that order.
        int clipRect[] = GameCore.savedClip;
        int clipX = clipRect[0];
        int clipY = clipRect[1];
        int clipW = clipRect[2];
        int clipH = clipRect[3];
        Device.setClip(Device.graphics, clipX, clipY, clipW, clipH);
    }
   
    public static void drawClippedText(Graphics g, String textToDraw, int tx, int ty, int width, int height, int verticalAnchor, int horizontalAnchor, BitmapFont font){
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
        // measure leaves its result in the static BitmapFont.lastWidth, so it must run just before
        // that field is read.
        font.measure(textToDraw);
        int iStringWidth = BitmapFont.lastWidth;
        if(iStringWidth > width) {
            // Text wider than its box scrolls inside a clip; the scroll offset is cached per string.
            int prevX = Device.graphics.getClipX();
            int prevY = Device.graphics.getClipY();
            int prevW = Device.graphics.getClipWidth();
            int prevH = Device.graphics.getClipHeight();
            int newStartX = tx;
            int cacheIndex;
            String cacheString = textToDraw;
            int firstEmptyCache = -1;
           
            cacheIndex = -1;
            for(int slot = 0; slot < 15; slot++)
                if(GameCore.scrollTexts[slot] != null && cacheString.equals(GameCore.scrollTexts[slot]) && GameCore.scrollUsed[slot] == 0) {
                    GameCore.scrollUsed[slot] = 1;
                    cacheIndex = slot;
                    break;
                }

            firstEmptyCache = -1;
           
            for(int slot = 0; slot < 15; slot++)
                if(GameCore.scrollTexts[slot] == null) {
                    firstEmptyCache = slot;
                    break;
                }

            if(cacheIndex != -1) {
                int cached = cacheIndex;
                int textWidth = iStringWidth;
                if(GameCore.scrollTexts[cached] != null) {
                    // The offset moves one pixel per call and, once past the text width, wraps to
                    // minus the box width so the text re-enters from the far edge; with text 150
                    // wide in a 100 box, 151 becomes 151 - 150 - 100 = -99.
                    GameCore.scrollOffsets[cached]++;
                    if(GameCore.scrollOffsets[cached] > textWidth) {
                        GameCore.scrollOffsets[cached] -= textWidth;
                        GameCore.scrollOffsets[cached] -= GameCore.scrollWidths[cached];
                    }
                }
            }
            if(cacheIndex == -1)
                if(firstEmptyCache != -1) {
                    String newText = textToDraw;
                    int freeSlot = firstEmptyCache;
                    GameCore.scrollTimers[freeSlot] = 0;
                    GameCore.scrollPhases[freeSlot] = 0;
                    GameCore.scrollTexts[freeSlot] = newText;
                    GameCore.scrollOffsets[freeSlot] = 0;
                    GameCore.scrollWidths[freeSlot] = width;
                    GameCore.scrollDelays[freeSlot] = 20;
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
                    if(Device.graphics.getClipWidth() == ScreenInfo.width && Device.graphics.getClipHeight() == ScreenInfo.height)
                        Device.setClip(Device.graphics, newStartX, 0, drawW, ScreenInfo.height);
                    else
                        Device.setClip(Device.graphics, newStartX, prevY, drawW, Device.graphics.getClipHeight());
                    if(GameCore.isComplexText(textToDraw))
                        GameCore.drawComplexText(g, font, textToDraw, tx, newY, 0, textToDraw.length(), 0);
                    else
                        font.drawString(g, textToDraw, tx, newY, 0);
                    // The previous clip must be restored, or everything drawn afterwards stays
                    // clipped to this box.
                    Device.setClip(Device.graphics, prevX, prevY, prevW, prevH);
                }
                else
                    for(int slot = 0; slot < 15; slot++) {
                        int clearSlot = slot;
                        GameCore.scrollTimers[clearSlot] = 0;
                        GameCore.scrollPhases[clearSlot] = 0;
                        GameCore.scrollTexts[clearSlot] = null;
                        GameCore.scrollOffsets[clearSlot] = 0;
                        GameCore.scrollWidths[clearSlot] = 0;
                        GameCore.scrollDelays[clearSlot] = 0;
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
                if(Device.graphics.getClipWidth() == 128 && Device.graphics.getClipHeight() == 160)
                    Device.setClip(Device.graphics, newStartX, 0, drawW, 160);
                else
                    Device.setClip(Device.graphics, newStartX, prevY, drawW, Device.graphics.getClipHeight());
               
                // Language 17 scrolls in the opposite direction.
                if(GameCore.language != 17) {
                    if(GameCore.isComplexText(textToDraw))
                        GameCore.drawComplexText(g, font, textToDraw, tx - GameCore.scrollOffsets[cacheIndex], newY, 0, textToDraw.length(), 0);
                    else
                        font.drawString(g, textToDraw, tx - GameCore.scrollOffsets[cacheIndex], newY, 0);
                } else
                    if(GameCore.isComplexText(textToDraw))
                        GameCore.drawComplexText(g, font, textToDraw, tx + GameCore.scrollOffsets[cacheIndex], newY, 0, textToDraw.length(), 0);
                    else
                        font.drawString(g, textToDraw, tx + GameCore.scrollOffsets[cacheIndex], newY, 0);
                Device.setClip(Device.graphics, prevX, prevY, prevW, prevH);
            }
        } else{
            if(GameCore.isComplexText(GameCore.currentText))
                GameCore.drawComplexText(g, font, GameCore.currentText, newX, newY, 0, GameCore.currentText.length(), drawAnchors);
            else
                font.drawString(g, GameCore.currentText, newX, newY, drawAnchors);
        }
    }


    private static void setSlotValue(int row, int value){
        // Writes column 5 of the row in slot 20, with the value cut to a short.
        GameCore.cells[20][row][5] = (short)value;
    }

    private static void updateReadyItems(int value){
        nextItem:
        for(int item = 0; item < GameCore.itemCount; item++)
            if(GameCore.itemState[item] != null && GameCore.itemState[item][2] == 0 && GameCore.itemState[item][3] == 0) {
                boolean allMet;
                // An item with no conditions never counts as ready.
                if(GameCore.itemConditions[item].length > 0)
                    allMet = true;
                else
                    allMet = false;
                for(int cond = 0; cond < GameCore.itemConditions[item].length; cond++)
                    if(15 != GameCore.itemConditions[item][cond][0]) {
                        if(GameCore.itemConditions[item][cond][1] != 0)
                            continue;
                        allMet = false;
                    } else
                    if(GameCore.itemConditions[item][cond][1] != 1)
                        if(GameCore.itemConditions[item][cond][2] == value) {
                            GameCore.itemConditions[item][cond][1] = 1;
                            saveState();
                            advanceTimer();
                        } else {
                            allMet = false;
                        }
                if(allMet) {
                    int readyId = item;
                    // Skips items already in the list, so an item is never listed twice.
                    for(int slot = 0; slot < GameCore.readyItems.length; slot++)
                        if(GameCore.readyItems[slot] == readyId)
                            continue nextItem;
                    // If there is no free -1 slot, the item is not added and readyCount stays the
                    // same, but the state below is still saved.
                    for(int slot = 0; slot < GameCore.readyItems.length; slot++)
                        if(GameCore.readyItems[slot] == -1) {
                            GameCore.readyItems[slot] = readyId;
                            GameCore.readyCount++;
                            break;
                        }
                    saveState();
                    advanceTimer();
                }
            }
    }
   
    static void addActiveUnit(int id){
        // Requires activeCount to be below activeItems.length, or this throws.
        GameCore.activeItems[GameCore.activeCount] = id;
        GameCore.currentItem = (short)id;
        loadSound(GameCore.language, 3);
        // Steps between the first and the last get five fields cleared; the first and last get
        // only fields 1 to 3.
        for(int step = 1; step < GameCore.itemSteps[id].length - 1; step++){
            GameCore.itemSteps[id][step][1] = 0;
            GameCore.itemSteps[id][step][2] = 0;
            GameCore.itemSteps[id][step][3] = 0;
            GameCore.itemSteps[id][step][8] = 0;
            GameCore.itemSteps[id][step][9] = 0;
        }

        int last = GameCore.itemSteps[id].length - 1;
        GameCore.itemSteps[id][0][2] = 0;
        GameCore.itemSteps[id][0][3] = 0;
        GameCore.itemSteps[id][last][2] = 0;
        GameCore.itemSteps[id][last][3] = 0;
        GameCore.itemSteps[id][last][1] = 0;
        GameCore.itemSteps[id][0][1] = 0;
        GameCore.itemState[id][2] = 0;
        // Field 3 set to 1 keeps the item out of updateReadyItems, which takes only items with 0
        // there; field 8 makes the next selectTarget clear it instead of opening screen 33.
        GameCore.itemState[id][3] = 1;
        GameCore.itemState[id][8] = 1;
        GameCore.activeCount++;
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
        int nBytesLoaded = Device.getLoadedBytes();
        // Indices 3 to 5 load item text instead of a text block.
        if(soundIdx != 3 && soundIdx != 4 && soundIdx != 5)
            Device.loadTextBlock(s1, soundIdx);
        // Sizes are measured as the growth in loaded bytes across the block load.
        if(soundIdx == 9)
            GameCore.mainTextSize = Device.getLoadedBytes() - nBytesLoaded;
        else
        if(soundIdx == 10)
            GameCore.extraTextSize = Device.getLoadedBytes() - nBytesLoaded;
        new StringBuffer().append("text se =").append(Device.getLoadedBytes()).toString();
        if(soundIdx == 3 || soundIdx == 4 || soundIdx == 5)
            GameCore.loadItemText(GameCore.currentItem, s1);
    }

    private static void sortSprites(Unit[] sprites, int low, int high) {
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
                    Unit tmp = sprites[left];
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
                return GameCore.stats.values[1] << 16 | GameCore.stats.values[2] & '\uFFFF';

            case 1: // '\001'
                return GameCore.stats.values[3] << 16 | GameCore.stats.values[4] & '\uFFFF';
        }
    }

    private static void processPendingEvents() {
        for(int i = GameCore.eventHead; i < GameCore.eventTail; i++) {
            // Each event takes four shorts, so event 3 reads entries 12, 13 and 14; the fourth
            // short is not read here.
            int base = i << 2;
            short code = GameCore.eventQueue[base];
            short arg1 = GameCore.eventQueue[base + 1];
            short arg2 = GameCore.eventQueue[base + 2];
            short[] queue = GameCore.eventQueue;
            GameCore.handleEvent(code, arg1, arg2);
            // The head moves past each event as it is handled, and the counters are reset when the
            // queue drains.
            if(++GameCore.eventHead == GameCore.eventTail)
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
            if(!ResourceLoader.isLoaded(from)) {
                // Cleared before each load, so it stays false while any resource in the range is
                // still loading.
                ResourceLoader.loadComplete = false;
                ResourceLoader.load("/4", from);
            }
    }

    private static void handleMenuInput() {
        int previous = GameCore.menuIndex;
        if(GameCore.menuIndex >= 0 && GameCore.cells[14] != null)
            for(int i = 0; i < 3; i++)
                if(isCellActive(14, i + 2))
                    resetCell(14, i + 2, 6);

        if(GameCore.menuCount > 0 && (Device.isKeyPressed(5) || Device.isKeyPressed(11))) {
            // menuCount > 0 is checked first, so menuIndex is valid here.
            setSelection(14, GameCore.menuItems[GameCore.menuIndex]);
            Device.clearKeys();
        } else
        if(Device.isKeyPressed(19))
        {
            setSelection(14, 27);
            Device.clearKeys();
        } else
        if(GameCore.menuCount > 0 && (Device.isKeyPressed(1) || Device.isKeyPressed(8))){
            if(GameCore.menuCount > 1)
                GameCore.playSound(35);
            // Moving up from the first item wraps to the last; the sound plays only when there is
            // more than one item.
            if(GameCore.menuIndex == 0)
                GameCore.menuIndex = GameCore.menuCount - 1;
            else
                GameCore.menuIndex--;
            // previous was read before the move, so it is the old item's mark that gets cleared.
            setCellFlag(14, GameCore.menuItems[previous], false);
        } else
        if(GameCore.menuCount > 0 && (Device.isKeyPressed(2) || Device.isKeyPressed(14))){
            if(GameCore.menuCount > 1)
                GameCore.playSound(35);
            // Moving down from the last item wraps to the first.
            if(GameCore.menuIndex == GameCore.menuCount - 1)
                GameCore.menuIndex = 0;
            else
                GameCore.menuIndex++;
            setCellFlag(14, GameCore.menuItems[previous], false);
        }
        if(GameCore.menuIndex >= 0 && GameCore.cells[14] != null && !isVisible2(14, GameCore.menuItems[GameCore.menuIndex]))
            setCellFlag(14, GameCore.menuItems[GameCore.menuIndex], true);
        if(GameCore.menuIndex >= 0 && GameCore.cells[14] != null && GameCore.menuIcons[GameCore.menuIndex] != -1)
            setCellStat(14, GameCore.menuIcons[GameCore.menuIndex], 114);
    }
    }
