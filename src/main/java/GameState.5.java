public class GameState extends Display2 implements Drawable, Drawable2, Tickable
{
  /**
   * Assigns a one-element array to slotHolder and reads its only entry, so initialSlot starts at 0
   * and slotHolder is set during class initialisation.
   */
  public static int initialSlot = (slotHolder = new int[] { 0 })[0];
  public static long elapsedTime;
  public static long elapsedTime2;
  public static boolean active = false;
  public static int mode;
  public static int count;
  public static boolean dirty;
  public static int eventCount;
  public static int pendingAction = -1;
  public static byte phase = 0;
  public static boolean bossActive;
  public static int cooldown = -1;
  static boolean dirty3 = true;
  public static int clearColor = 0;
  static int lastCamX = -1;
  static byte[] dataBuffer1;
  static byte[] dataBuffer2;
  private static byte[][] blockRanges = new byte[][] { { 15, 2 }, { 17, 2 }, { 19, 6 }, { 25, 3 }, { 28, 1 },
      { 29, 4 }, { 33, 2 }, { 35, 2 }, { 37, 2 } };
  static boolean cheatActive;
  static SaveData playerState;
  static int[] activeIndices;
  static int activeCount2;
  static byte[][][] cellFlags;
  static short[][][][] cellRects;
  public static boolean needsRedraw;
  static short[][][] layerData;
  public static Unit selectedUnit;
  public static byte cursorIndex;
  private static int[] itemIds;
  private static int[] itemKeys;
  private static int displayIndex;
  private static int itemIndex;
  static boolean panelOpen;
  static int optionLevel;
  public static int[][] unitStats;
  public static int[][] itemStats;
  public static final int[] sortOrder = new int[6];
  public static byte[] pinnedIds;
  static int slotCount;
  public static Display3 panelWidget;
  public static int[] panelBounds;
  public static int pressX;
  public static int lastSlot;
  static int[] slotValues;
  public static byte[] slotFlags;
  static boolean isDemo;
  static int lastHint;
  static int lastHintValue;
  private static boolean flipped;

  /**
   * Sets or releases selectedUnit and the team cells of layer 6. Each "continue update_loop"
   * restarts the outer loop with a newly chosen unit and select forced true. The loop ends at once
   * when isConnected() is false, so nothing changes offline. Priority 1 marks a free unit busy
   * with effect kind 36 or 37, or a placed unit busy with kind 19 or 20; priority 0 marks any free
   * unit.
   */
  public static void updateSelection(boolean select, Unit unit, byte priority) {
    update_loop : while (isConnected()) {
      if (unit == null) {
        Unit[] candidates = Unit.board[0][0];

        for (int step = 0; step < candidates.length; ++step) {
          // Slots wrap at 8 and start just after cursorIndex, so the current team is tried last:
          // with cursorIndex 3 the order is 4,5,6,7,0,1,2,3.
          int slot = (cursorIndex + (byte) step + 1) % 8;

          // A unit that qualifies here wins over the plain free units found in the second pass.
          if ((candidates[slot] == null)
              || ((candidates[slot].colOffset != -1) || (candidates[slot].effectSprite == null) || (!candidates[slot].busy)
                  || ((candidates[slot].effectSprite.kind != 36) && (candidates[slot].effectSprite.kind != 37)))) {
            if ((candidates[slot] == null)
                || ((candidates[slot].colOffset < 0) || (candidates[slot].effectSprite == null)
                    || (!candidates[slot].busy) || ((candidates[slot].effectSprite.kind != 19) && (candidates[slot].effectSprite.kind != 20)))) {
              continue;
            } 
          } 

           unit = candidates[slot];
           priority = 1;
           select = true;
           continue update_loop;
        }

         {
          for (int step = 0; step < candidates.length; ++step) {
            int slot = (cursorIndex + (byte) step + 1) % 8;

            if ((candidates[slot] != null) && (candidates[slot].colOffset == -1)) {
              unit = candidates[slot];
              priority = 0;
              select = true;
              continue update_loop;
            } 
          } 
          // With no free unit on the board, the selection stays as it was.
          return;
        } 
      } 

       if (select) {
        // A placed unit can only be selected while it is busy with kind 19 or 20.
        if ((unit.colOffset >= 0)
            && ((unit.effectSprite == null) || (!unit.busy) || ((unit.effectSprite.kind != 19) && (unit.effectSprite.kind != 20)))) {
          return;
        } 

        if (selectedUnit != null) {
          // A priority 0 request never replaces an existing selection. A priority 1 request cannot
          // take over from a different unit that is itself busy with kind 36/37 or 19/20.
          if (priority != 1) {
            return;
          } 
          if ((selectedUnit != unit)
              && (((selectedUnit.effectSprite != null) && selectedUnit.busy && (selectedUnit.effectSprite.kind == 36 || (selectedUnit.effectSprite.kind == 37)))
              || ((selectedUnit.effectSprite != null) && (selectedUnit.busy) && ((selectedUnit.effectSprite.kind == 19) || (selectedUnit.effectSprite.kind == 20))))) {
            return;
          } 
        } 
        selectedUnit = unit;

        cursorIndex = selectedUnit.team;
        setShortAt(6, 7, 6, selectedUnit.team);

        boolean blocked = false;
        for (int i = 0; i < activeCount2; ++i) {
          int layer = activeIndices[i];
          // Team t covers rows 8t to 8t+7, so team 2 gives 16..23.
          int top = 8 * selectedUnit.team;
          int bottom = top + 8 - 1;

          // inner parts of type 118 lying within the selected team's 8-row band
          for (int part = 0; part < cellRects[layer].length; ++part) {
            if ((part == 0) || (part == cellRects[layer].length - 1))
              continue;
            // Comparing against bottom + 1 and top - 1 means field 3 must lie in top..bottom
            // inclusive.
            if ((cellRects[layer][part].length > 0)
                && (cellRects[layer][part][0][0] == 118)
                && (cellFlags[layer][part][1] == 0) && (bottom + 1 > cellRects[layer][part][0][3])
                && (top - 1 < cellRects[layer][part][0][3])) {
              blocked = true;
              break;
            }
          }

          if (blocked)
            break;
        }
        boolean hasKind36 = (selectedUnit.effectSprite != null) && selectedUnit.busy
            && ((selectedUnit.effectSprite.kind == 36) || (selectedUnit.effectSprite.kind == 37));

        boolean hasKind19 = (selectedUnit.effectSprite != null) && selectedUnit.busy
            && ((selectedUnit.effectSprite.kind == 19) || (selectedUnit.effectSprite.kind == 20));

        boolean isFree = selectedUnit.colOffset == -1;

        if ((blocked) || hasKind36 || isFree || hasKind19) {
          // While Unit.lastMode is 1 or 2 the selection still changes, but the panel stays hidden.
          if ((Unit.lastMode != 2) && (Unit.lastMode != 1)) {
            setEnabled(6, 6, true);
            setVisible(6, 7, true);
            // A free unit that is neither blocked nor busy shows cells 7 and 10 but not 8 and 9.
            if ((blocked) || hasKind36 || hasKind19) {
              setVisible(6, 8, true);
              setVisible(6, 9, true);
            } 
            setVisible(6, 10, true);
            // Later writes win, so a unit that is both blocked and busy with kind 19/20 shows text
            // 39.
            if (blocked)
              setShortAt(6, 9, 6, 81);
            if (hasKind36)
              setShortAt(6, 9, 6, 63);
            if (hasKind19) {
              setShortAt(6, 9, 6, 39);
            } 
          } 
        } 
        return;
      } 
      // Only the currently selected unit can be released; any other unit is ignored.
      if (selectedUnit != unit) {
        return;
      } 
      selectedUnit = null;

      setEnabled(6, 6, false);
      setVisible(6, 7, false);
      setVisible(6, 8, false);
      setVisible(6, 9, false);
      setVisible(6, 10, false);

       {
        Unit[] candidates = Unit.board[0][0];

        for (int step = 0; step < candidates.length; ++step) {
          int slot = (cursorIndex + (byte) step + 1) % 8;

          // The released unit is skipped here so that the search moves on to another team.
          if ((candidates[slot] == null) || (candidates[slot] == unit))
            continue;
          if ((candidates[slot].colOffset == -1)
              && (candidates[slot].effectSprite != null)
              && (candidates[slot].busy)
              && ((candidates[slot].effectSprite.kind == 36) || (candidates[slot].effectSprite.kind == 37))) {
            if ((candidates[slot].effectSprite.kind == 36) || (candidates[slot].effectSprite.kind == 37)) {
              needsRedraw = true;
              cooldown = 1200;
            } 

             unit = candidates[slot];
             priority = 1;
             select = true;
             continue update_loop;
          }
          // && binds tighter than ||, so this rejects everything except a placed unit busy with
          // kind 19 or 20, the same test as in the first pass.
          if ((candidates[slot].colOffset < 0) || ((candidates[slot].effectSprite == null)) || (!candidates[slot].busy) || ((candidates[slot].effectSprite.kind != 19))
              && ((candidates[slot].effectSprite.kind != 20))) {
            continue;
          } 
           unit = candidates[slot];
           priority = 1;
           select = true;
          continue update_loop;
        }

         {
          // This fallback does not skip the released unit, so a free released unit can be selected
          // again.
          for (int step = 0; step < candidates.length; ++step) {
            int slot = (cursorIndex + (byte) step + 1) % 8;

            if ((candidates[slot] != null) && (candidates[slot].colOffset == -1)) {
              unit = candidates[slot];
              priority = 0;
              select = true;
              continue update_loop;
            } 
          } 
          return;
        } 
      } 
    } 
  }

  /**
   * Moves the highlighted entry of menu 5. displayIndex keeps the entry highlighted before the key
   * press so its flag can be cleared afterwards.
   */
  private static void moveCursor() {
    // A remembered hint value takes precedence over the stored index whenever it matches a key.
    if (lastHintValue != -1) {
      for (int i = 0; i < itemKeys.length; ++i) {
        if (lastHintValue == itemKeys[i]) {
          itemIndex = i;
          break;
        }
      }
    }
    if (itemIndex >= itemKeys.length) {
      itemIndex = 0;
    }
    displayIndex = itemIndex;
    if (Display2.isKeyDown(5) || Display2.isKeyDown(11)) {
      if (lastHint == 5) {
        if (lastHintValue != -1)
          MenuScreen.setSelection(5, lastHintValue);
      } else if (itemIndex <= 3) {
        MenuScreen.setSelection(5, itemIds[itemIndex]);
      } 
    } else if ((Display2.isKeyDown(1) || Display2.isKeyDown(8)) && isConnected()) {
      // Next and previous both wrap: next on the last entry returns to 0, and previous on 0 goes
      // to the last entry. Both only react while connected.
      if (++itemIndex > itemIds.length - 1) {
        itemIndex = 0;
      }
      selectChannel(35);
    } else if ((Display2.isKeyDown(2) || Display2.isKeyDown(14)) && isConnected()) {
      if (--itemIndex < 0) {
        itemIndex = itemIds.length - 1;
      }
      selectChannel(35);
    } 
    // Only entries 0..3 carry a slot flag; the cursor passes over higher indices without
    // highlighting them.
    if (displayIndex <= 3) {
      MenuScreen.setSlotFlag(5, itemIds[displayIndex], false);
    }
    if (itemIndex <= 3) {
      // Offline, if the entry before the new index is still visible, its flag is cleared instead
      // of the new entry's flag being set.
      if ((!isConnected()) && (itemIndex > 0) && (MenuScreen.isVisible2(5, itemIds[itemIndex - 1]))) {
        MenuScreen.setSlotFlag(5, itemIds[itemIndex - 1], false);
      } else {
        MenuScreen.setSlotFlag(5, itemIds[itemIndex], true);
      } 
    } 
  }

  /**
   * Rebuilds layer 23 as a list. Level 1 lists unit stats, level 2 item stats, and level 3 the
   * pending rows of Unit.
   */
  static void buildPanel(int panel) {
    panelOpen = true;
    optionLevel = panel;
    setAltFrame(13, 20, false);
    setVisible(13, 19, false);
    // Panel 3 with no pending rows (null, or a first entry of 100) shows the message from text 105
    // and gets zero rows.
    if ((panel == 3)
        && ((Unit.pendingRows == null) || (Unit.pendingRows[0] == 100))) {
      setAltFrame(13, 20, true);
      setEscapedLabel(13, 20, textFromCode(105));
      setVisible(13, 19, true);
    } 
    short left = layerData[13][9][5];
    short top = layerData[13][9][6];
    panelWidget.reset();
    panelWidget.clear();
    panelWidget.setLayout(1);
    panelWidget.setOriginX(layerData[13][7][5]);
    panelWidget.setOriginY(layerData[13][7][6]);
    int rows = -1;

    switch (optionLevel) {
      case 0:
        break;
      case 1:
        rows = 6;
        break;
      case 2:
        rows = 7;
        break;
      case 3:
        if ((Unit.pendingRows == null) || (Unit.pendingRows[0] == 100)) {
          rows = 0;
        } else {
          rows = Unit.pendingRows.length;
        } 
        break;
    }
    panelWidget.setRowCount(rows);
    slotCount = rows;

    panelWidget.setWidth(left + 1);
    panelWidget.setHeight(top + 1);

    panelWidget.setOffsetX(layerData[13][7][7] + left);

    panelWidget.setOffsetY(top + 3);
    resetLayer(23);
    if ((optionLevel == 0) || (optionLevel == 1)) {
      slotValues = new int[rows];
      for (int slot = 0; slot < rows; ++slot) {
        slotValues[slot] = -1000;
      }
    } 
    if (rows == 0) {
      MenuScreen.resizeSlots(23, 0);
    } else {
      // each row of layer 23 is a copy of the first 41 cells
      MenuScreen.resizeSlots(23, layerData[23].length + 41 * (rows - 1));
      if (!isConnected()) {
        setEnabled(23, 9, false);
      } else {
        setEnabled(23, 9, true);
      } 
      if (optionLevel == 1) {
        int rowCount = rows;
        for (int r = 0; r < rowCount; ++r) {
          int id = getTableValue(10, r, 2);
          int[][] idTable = (int[][]) getTable(2);
          int idx = -1;
          for (int j = 0; j < idTable.length; ++j) {
            if (idTable[j][0] == id) {
              idx = j;
              break;
            }
          } 
          // sortOrder holds 6 entries, matching the 6 rows of level 1. idx stays -1 when the id is
          // absent from table 2.
          sortOrder[r] = idx;
        } 
        // pinned entries are moved towards the end of the list
        if (pinnedIds != null)
          for (int p = 0; p < pinnedIds.length; ++p) {
            for (int j = 0; j < rowCount; ++j) {
              // After a swap the pinned entry sits at j + 1 and is found again on the next step,
              // so it bubbles to the last row: [4, 2, 7] with 2 pinned becomes [4, 7, 2]. With
              // several pinned ids, the one listed last ends up last.
              if (sortOrder[j] == pinnedIds[p]) {
                if (j + 1 < rowCount) {
                  int swap = sortOrder[j];
                  sortOrder[j] = sortOrder[j + 1];
                  sortOrder[j + 1] = swap;
                } 
              } 
            } 
          } 
      } 
      slotFlags = null;
      // Three flag bytes per row.
      slotFlags = new byte[rows * 3];
      boolean fresh = optionLevel == 0;
      // Cells 10..18 are shown only for level 0.
      for (int col = 0; col < 3; ++col) {
        setVisible(23, 10 + col, fresh);
        setAltFrame(23, 13 + col, fresh);
        setVisible(23, 16 + col, fresh);
      } 
      if (optionLevel != 0) {
        setVisible(23, 19, false);
        setVisible(23, 20, false);
        setAltFrame(23, 21, false);
        setVisible(23, 29, false);
        if (optionLevel != 2) {
          if (optionLevel == 3) {
            setEnabled(23, 9, false);
          } 
        } 
      } 
      for (int row = 0; row < rows; ++row) {
        if (row != 0) {
          // Row r's copy of template cell c lands at r * 41 + c, shifted by that row's column and
          // row offsets; row 0 keeps the template positions.
          for (int cell = 0; cell < 41; ++cell) {
            MenuScreen.copyRow(23, cell, row * 41 + cell);
            short posX = layerData[23][cell][2];
            short posY = layerData[23][cell][3];
            setShortAt(23, row * 41 + cell, 2, posX + panelWidget.columnOffset(row));

            setShortAt(23, row * 41 + cell, 3, posY + panelWidget.rowOffset(row));
          } 
        } 
      } 
      for (int row = 0; row < rows; ++row) {
        if (optionLevel == 1) {
          MenuScreen.setFlagBit(23, 1 + row * 41, true);
          // offset1 and offset2 are the x distances of cells 27 and 40 from cell 0, so subtracting
          // them lines those cells up with cell 0. With cell 0 at 20 and cell 27 at 120, cell 27
          // moves to 20 plus the row's column offset.
          int offset1 = layerData[23][27][2] - layerData[23][0][2];
          int offset2 = layerData[23][40][2] - layerData[23][0][2];
          for (int col = 27; col < 39; ++col) {
            short posX = layerData[23][col][2];
            short posY = layerData[23][col][3];
            setShortAt(23, row * 41 + col, 2, posX - offset1 + panelWidget.columnOffset(row));

            setShortAt(23, row * 41 + col, 3, posY + panelWidget.rowOffset(row));
          } 
          short posX = layerData[23][40][2];
          short posY = layerData[23][40][3];
          setShortAt(23, row * 41 + 40, 2, posX - offset2 + panelWidget.columnOffset(row));

          setShortAt(23, row * 41 + 40, 3, posY + panelWidget.rowOffset(row));
        } else if (optionLevel == 2) {
          MenuScreen.setFlagBit(23, 1 + row * 41, true);
          short posX = layerData[23][20][2];
          short posY = layerData[23][20][3];
          setShortAt(23, row * 41 + 20, 2, posX + panelWidget.columnOffset(row));

          setShortAt(23, row * 41 + 20, 3, posY + panelWidget.rowOffset(row));
          posX = layerData[23][21][2];
          posY = layerData[23][21][3];
          setShortAt(23, row * 41 + 21, 2, posX + panelWidget.columnOffset(row));

          setShortAt(23, row * 41 + 21, 3, posY + panelWidget.rowOffset(row));
          posX = layerData[23][9][2];
          posY = layerData[23][9][3];

          setShortAt(23, row * 41 + 38, 2, posX + panelWidget.columnOffset(row));

          setShortAt(23, row * 41 + 38, 3, posY + panelWidget.rowOffset(row));
        } 
        int statA = -1;
        int statB = -1;
        int statC = -1;
        int statType = -1;

        if (optionLevel == 1) {
          int unitIdx = sortOrder[row];
          int value44 = unitStats[unitIdx][44];
          int value9 = unitStats[unitIdx][9];
          int value10 = unitStats[unitIdx][10];
          int value12 = unitStats[unitIdx][12];
          setShortAt(23, 0 + row * 41, 18, value9);
          setShortAt(23, 0 + row * 41, 19, value10);
          setShortAt(23, 0 + row * 41, 20, value12);
          setShortAt(23, 27 + row * 41, 18, value9);
          setShortAt(23, 27 + row * 41, 19, value10);
          setShortAt(23, 27 + row * 41, 20, value12);
          setEscapedLabel(23, 7 + row * 41, lookupText(value44, 1));

          int value16 = unitStats[unitIdx][16];
          int value34 = unitStats[unitIdx][34];
          int value27 = unitStats[unitIdx][27];
          int value28 = unitStats[unitIdx][28];
          int value40 = unitStats[unitIdx][40];

          String unitHours = textFromCode(129);
          String unitMinutes = textFromCode(130);
          String unitSeconds = textFromCode(131);
          String unitNone = textFromCode(128);
          String timeText;

          // Durations are in seconds and are shown in the largest whole unit, truncated: 7300
          // gives 2 with the hours text, 150 gives 2 with the minutes text, and 45 stays 45 with
          // the seconds text.
          if (value34 >= 60) {
            if (value34 >= 3600) {
              int hours = value34 / 3600;
              timeText = new StringBuffer().append(hours).append(unitHours).toString();
            } else {
              int minutes = value34 / 60;
              timeText = new StringBuffer().append(minutes).append(unitMinutes).toString();
            } 
          } else {
            timeText = new StringBuffer().append(value34).append(unitSeconds).toString();
          } 
          String winLoss;
          if (value27 >= 60) {
            if (value27 >= 3600) {
              int hours = value27 / 3600;
              winLoss = new StringBuffer().append(hours).append(unitHours).toString();
            } else {
              int minutes = value27 / 60;
              winLoss = new StringBuffer().append(minutes).append(unitMinutes).toString();
            } 
          } else {
            winLoss = new StringBuffer().append(value27).append(unitSeconds).toString();
          } 
          int[][] stats = unitStats;
          setEscapedLabel(23, 39 + row * 41, lookupText(value44, 1));
          setEscapedLabel(23, 34 + row * 41, new StringBuffer().append("").append(value16).toString());
          String text28 = new StringBuffer().append("").append(value28).toString();
          String text40 = new StringBuffer().append("").append(value40).toString();
          setEscapedLabel(23, 36 + row * 41, text28);
          setEscapedLabel(23, 37 + row * 41, text40);

          setEscapedLabel(23, 35 + row * 41, new StringBuffer().append("").append(winLoss).toString());
          int[][] stats2 = unitStats;
          int level = optionLevel;
          MenuScreen.setCellText(stats2, row, unitIdx, 20);

          boolean inPinned = false;
          if (pinnedIds != null)
            for (int p = 0; p < pinnedIds.length; ++p) {
              if (sortOrder[row] == pinnedIds[p]) {
                inPinned = true;
                p = pinnedIds.length;
              } 
            } 

          // locked until the player reaches the required level
          if ((unitStats[unitIdx][43] > playerState.values[7]) && (!isDemo)) {
            String msg = textFromCode(122);
            setEscapedLabel(23, 24 + row * 41, replaceAllOccurrences(msg, "#1", new StringBuffer().append("").append(unitStats[unitIdx][43]).toString()));

            setVisible(23, 19 + row * 41, true);
            MenuScreen.setTableFlag(23, 0 + row * 41, true);
            MenuScreen.setTableFlag(23, 1 + row * 41, false);
            setEnabled(23, 9 + row * 41, true);
            setEnabled(23, 1 + row * 41, false);
            setShortAt(23, 7 + row * 41, 8, 4);
            setShortAt(23, 35 + row * 41, 8, 2);
            setShortAt(23, 37 + row * 41, 8, 2);
            setShortAt(23, 36 + row * 41, 8, 2);
            setShortAt(23, 34 + row * 41, 8, 2);
            setShortAt(23, 24 + row * 41, 8, 2);
            setShortAt(23, 0 + row * 41, 6, 51);
            setShortAt(23, 0 + row * 41, 8, 110);
          } else {
            setLabel(23, 1 + row * 41, Display2.formatValue(unitStats[unitIdx][20], initialSlot, "\u00a0"));

            MenuScreen.setTableFlag(23, 0 + row * 41, true);
            MenuScreen.setTableFlag(23, 1 + row * 41, false);
            setVisible(23, 30 + row * 41, true);
            if (isConnected()) {
              setEnabled(23, 9 + row * 41, true);
            }
            int[][] stats3 = unitStats;
            setShortAt(23, 7 + row * 41, 8, 4);
            setShortAt(23, 35 + row * 41, 8, 0);
            setShortAt(23, 37 + row * 41, 8, 0);
            setShortAt(23, 36 + row * 41, 8, 0);
            setShortAt(23, 34 + row * 41, 8, 0);
            setShortAt(23, 24 + row * 41, 8, 0);
            setShortAt(23, 0 + row * 41, 6, 55);
            setShortAt(23, 0 + row * 41, 8, 56);
          } 
          MenuScreen.setItemVisible(inPinned, row);
        } else if (optionLevel == 2) {
          int entryIdx = MenuScreen.findRowIndex(getTableValue(10, row, 1));
          int nameId = itemStats[entryIdx][19];
          int value4 = itemStats[entryIdx][4];
          int value5 = itemStats[entryIdx][5];
          int value7 = itemStats[entryIdx][7];

          setEnabled(23, 3 + row * 41, false);

          setShortAt(23, 0 + row * 41, 18, value4);
          setShortAt(23, 0 + row * 41, 19, value5);
          setShortAt(23, 0 + row * 41, 20, value7);
          setShortAt(23, 0 + row * 41, 21, value7);
          setEscapedLabel(23, 7 + row * 41, lookupText(nameId, 1));

          // Items use index 18 as their required value in the same way.
          if ((itemStats[entryIdx][18] > playerState.values[7]) && (!isDemo)) {
            setEnabled(23, 9 + row * 41, true);
            String msg = textFromCode(122);
            setEscapedLabel(23, 24 + row * 41, replaceAllOccurrences(msg, "#1", new StringBuffer().append("").append(itemStats[entryIdx][18]).toString()));

            setVisible(23, 19 + row * 41, true);
            MenuScreen.setTableFlag(23, 0 + row * 41, true);
            MenuScreen.setTableFlag(23, 1 + row * 41, true);
            setEnabled(23, 1 + row * 41, false);
            setShortAt(23, 7 + row * 41, 8, 4);
            setShortAt(23, 24 + row * 41, 8, 4);
            setShortAt(23, 0 + row * 41, 6, 51);
            setShortAt(23, 0 + row * 41, 8, 110);
          } else {
            setEnabled(23, 9 + row * 41, true);

            MenuScreen.setTableFlag(23, 0 + row * 41, true);
            MenuScreen.setTableFlag(23, 1 + row * 41, true);
            setVisible(23, 30 + row * 41, true);
            int[][] items = itemStats;
            int level = optionLevel;

            MenuScreen.setCellText(items, row, entryIdx, 10);

            int[][] itemsCopy = itemStats;
            setShortAt(23, 7 + row * 41, 8, 4);
            setShortAt(23, 0 + row * 41, 6, 55);
            setShortAt(23, 0 + row * 41, 8, 56);
          } 
        } else if (optionLevel == 3) {
          byte pendingRow = Unit.pendingRows[row];
          byte loadKind;
          // Kind 8 rows read item stats and kind 2 rows read unit stats; any other kind leaves all
          // four values at -1.
          if ((loadKind = Unit.loadBuffer[row]) == 8) {
            statType = itemStats[pendingRow][19];
            statA = itemStats[pendingRow][4];
            statB = itemStats[pendingRow][5];
            statC = itemStats[pendingRow][7];
          } else if (loadKind == 2) {
            statType = unitStats[pendingRow][44];
            statA = unitStats[pendingRow][9];
            statB = unitStats[pendingRow][10];
            statC = unitStats[pendingRow][12];
          } 
          setShortAt(23, 0 + row * 41, 18, statA);
          setShortAt(23, 0 + row * 41, 19, statB);
          setShortAt(23, 0 + row * 41, 20, statC);
          setShortAt(23, 0 + row * 41, 21, statC);
          setEscapedLabel(23, 7 + row * 41, lookupText(statType, 1));

          setShortAt(23, 0 + row * 41, 6, 55);
          setShortAt(23, 0 + row * 41, 8, 56);
          String label = textFromCode(125);
          // The quantity suffix appears only when dirtyRows exists. Only kind 8 rows show their
          // dirtyRows entry; all other rows always show 1.
          if (Unit.dirtyRows != null) {
            byte amount = 1;
            if (Unit.loadBuffer[row] == 8) {
              amount = Unit.dirtyRows[row];
            }
            label = new StringBuffer().append(label).append(": ").append(amount).toString();
          } 
          setShortAt(23, 1 + row * 41, 18, -1);
          setShortAt(23, 1 + row * 41, 15, 0);
          setLabel(23, 1 + row * 41, "");

          setAltFrame(23, 8 + row * 41, true);
          setEscapedLabel(23, 8 + row * 41, label);
          setEnabled(23, 9 + row * 41, false);
          MenuScreen.setItemVisible(false, row);
        } 
      } 
    } 

    panelWidget.setScrollable(false);
    panelWidget.setLocked(true);

    // Copies fields 2, 3, 5 and 6 of cell 7 of layer 13, the same cell whose fields 5 and 6 set
    // the widget origin above.
    panelBounds[0] = layerData[13][7][2];

    panelBounds[1] = layerData[13][7][3];

    panelBounds[2] = layerData[13][7][5];

    panelBounds[3] = layerData[13][7][6];
    panelWidget.reset();

    // Press state is cleared so that the first touch on the new panel starts fresh.
    pressX = 0;
    flipped = false;
    lastSlot = 0;
  }
}
