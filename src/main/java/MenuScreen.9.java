import java.util.Date;

public final class MenuScreen extends GameState {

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
    byte[] out = new byte[World.buffer2.length + 1];
    int idx = 0;
    Platform.putByte(out, idx, (byte) World.buffer2.length);
    idx++;
    for (int i = 0; i < World.buffer2.length; i++) {
      Platform.putByte(out, idx, World.buffer2[i]);
      idx++;
    }
    try {
      Platform.saveRecord(recordId, out);
    } catch (Exception e) {
    }
  }

  private static void loadTimeState() {
    byte[] rtData;
    GameState.playerState = DataTree.parse(Platform.loadRecord("Tree"));
    // The stored value is in seconds and is converted to milliseconds in a short.
    GameState.accumulatedTimeMs = (short) (GameState.playerState.playerValues[15] * 1000);
    rtData = Platform.loadRecord("RealTime");
    if (rtData != null) {
      Date nowDate = new Date();
      long now = nowDate.getTime();
      GameState.elapsedTime = Platform.readLong(rtData, 0);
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
          byte[] cheatData = Platform.loadRecord("CHEATTIMER");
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
              GameState.playerState.playerValues[18] = 0;
              GameState.playerState.playerValues[19] = 0;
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
            GameState.playerState.playerValues[17] = (short) dow;
            GameState.playerState.playerValues[20] = 1;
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
    GameState.accumulatedTimeMs = Platform.readLong(rtData, 16);
    GameState.structureTree = DataTree.parse(Platform.loadRecord("StructureTree"));
    GameState.questTree = DataTree.parse(Platform.loadRecord("TreeQuest"));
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
      if ((key = Platform.cacheKey) == null || !key.equals("/12")) {
        Platform.reset();
        Platform.setCacheKey("/12");
      }
      byte[] data = Platform.readRecord(tableIdx);
      int[] columns = new int[21];
      int[] rows = new int[21];
      GameState.valueSize = 0;
      // Header layout: the column count is an unsigned short at offset 4 and the row count is one
      // at offset 6. Then come one type byte per column and a format character.
      int pos = 4;
      columns[tableIdx] = Platform.readUnsignedShort(data, 4);
      pos += 2;
      rows[tableIdx] = Platform.readUnsignedShort(data, 6);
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
                  value = Platform.readUnsignedShort(data, pos);
                  break;
                case 4:
                  GameState.valueSize = 4;
                  value = Platform.readInt(data, pos);
                  break;
                // Type 8 reads one byte like type 1, but through a char cast, so a negative byte
                // becomes a 16-bit value: -1 reads as 65535.
                case 8:
                  GameState.valueSize = 1;
                  value = (char) data[pos];
                  break;
                case 16:
                  GameState.valueSize = 2;
                  value = Platform.readUnsignedShort(data, pos);
                  break;
                case 32:
                  GameState.valueSize = 4;
                  value = Platform.readInt(data, pos);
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
            World.emptyValue = 7;
            GameState.selectChannel(3);
            GameState.applyActive(8, false, false);
            break;
          } else if (GameState.currentScene == 6
              || GameState.currentScene == 29
              || GameState.currentScene == 46) {
            GameState.applyActive(8, false, false);
            break;
          } else if (GameState.currentScene == 55) {
            World.spawnUnitAt(0, (byte) 1, 38, 0, 3);
            World.facing3++;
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
                int cur = currencyIndex(GameState.currencyName);
                // Flips between currencies 0 and 1. The cost in one currency is paid from the
                // other.
                int other = (cur + 1) & 1;
                if (getItemCostLow(i, cur) <= getStatValue(other)) {
                  if (GameState.currencyName == "Cash") {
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
                      Platform.formatNumber(newTotalHi, GameState.initialSlot, "\u00a0"));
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
          World.facing3 = 0;
          World.stance = 1;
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
        if (World.debugMode) {
          World.finishBuild();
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
          Thread t = new Thread(new Worker());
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
          Platform.openUrl(GameState.urlOperator);
          Platform current = Platform.current;
          Platform.pendingKey = -1;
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
        GameState.tickAccumulator = (GameState.tickAccumulator + Platform.elapsedTicks) & 0xffff;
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
      if (Platform.isKeyPressed(5) || Platform.isKeyPressed(11)) {
        setSelection(50, 9);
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
          Platform.consumeKey();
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
      if (GameState.playerState.playerValues[7] < GameState.maxStatValue) {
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
      World.clearPlaneEntities();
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
          Sound.play();
          GameState.selectChannel(30);
        }
      }
      GameState.currentKey = 44;
      int ckey = Platform.getKey();
      if (ckey == 5 || ckey == 11) {
        Platform.consumeKey();
        setSelection(44, 3);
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
    if (World.activeActor != null && World.activeActor.kind != 2) {
      World.setMode((byte) 1);
      // The pointer goes to the actor's screen position, shifted right by 14 for each unit of
      // actor size.
      World.handlePointer(
          World.activeActor.posX - GameState.camX + World.activeActor.size * 14,
          World.activeActor.posY - GameState.camY);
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
      Sound.reset();
      short[] imgs = GameState.emptyRoutes[0];
      if (imgs != null) {
        for (int i = 0; i < imgs.length; i++) {
          GameState.loadScreenImage(1, imgs[i]);
        }
      }
      Platform.reset();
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
      World.resetSelection();
      World.clearPlaneEntities();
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
                int elapsed = il[12] + Platform.elapsedTicks;
                // Bits 0x600 of the action mark a looping icon. They are cleared before the action
                // is used as a frame set index.
                byte looping = (actFrame & 1536) != 0 ? (byte) 1 : (byte) 0;
                if (looping != 0) {
                  actFrame &= -1537;
                  int fmax = iconSprite.frameCount(actFrame);
                  // A looping icon steps until its last frame and sets flag 9 on reaching it.
                  if (curFrame < fmax - 1) {
                    int frameDuration = iconSprite.frameDuration(actFrame, curFrame) * GameState.frameDelay;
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
                  int fmax = iconSprite.frameCount(actFrame);
                  int frameDur = iconSprite.frameDuration(actFrame, curFrame) * GameState.frameDelay;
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
      Panel panelW = GameState.panelWidget;
      if (Panel.redraw) {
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
          GameState.drawGroup(23, GameState.panelWidget.getX(), GameState.panelWidget.getY());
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
      Platform.resetScreen(7);
      for (int cell = 0; cell < GameState.layerData[23].length; cell++) {
      }
      GameState.slotValues = null;
      GameState.readyFlag = true;
      decrementTimer();
    }
  }

}
