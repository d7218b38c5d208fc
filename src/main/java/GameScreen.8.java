/**
 * Runs one game screen from static state shared by all its methods: onAction handles open, close,
 * key and item phases, stepping a page index through four pages and editing cells in the tables
 * cellsCu, cellsCv and labels. addEntry builds parallel entry arrays (keys, texts, orders and
 * three flag arrays), and rebuildLayout later turns them into rows of table 35 laid out by the
 * layout2 renderer, so entries must exist before a rebuild. activateSlot and confirm charge a cost
 * through trySpend and reset actor timers only when it succeeds.
 */
public class GameScreen extends BaseCanvas implements Updatable, Resources, DrawListener {
   public static boolean active;
   public static boolean hasSave = false;
   /**
    * Page index kept in 0..3 by the key handler and shown to the user as level + 1 of 4.
    */
   private static byte level;
   private static int cachedSlot;
   public static Actor dialog;
   /**
    * Entry arrays orders, texts, keyBuffer2, flagsA, flagsB and flagsC are parallel: index i in
    * each describes the same entry and all have the same length.
    */
   static int[] orders;
   static String[] texts;
   static byte[] keyBuffer2;
   static byte[] hints;
   public static int keyIndex;
   public static boolean extended;
   public static boolean active2;
   public static boolean dirty;
   public static Renderer layout2;
   static byte targetType;
   static int targetX;
   static int targetY;
   public static byte mode;
   public static boolean dirty3;
   public static int currentSlotL = -1;
   public static int currentSlotM = -1;
   public static long deadline;
   static int frameAf;
   public static boolean canAct = true;
   public static boolean autoRefresh = true;
   public static boolean flagJ;
   static int lastStage;
   public static byte difficultyIndex;
   public static boolean flagT;
   static short[][][] cellsCu;
   static short[][][] cellsCv;
   static String[][] labels;
   public static Sprite[][] cellGrid;
   static short curCursor = -1;
   /**
    * Filled by addItemsAt in rebuildLayout; entries 0 and 2 give the row width as bounds2[2] -
    * bounds2[0].
    */
   public static int[] bounds2;
   /**
    * Copy of x, y, width and height from row 11 of table 34, taken at the end of rebuildLayout.
    */
   public static int[] savedBounds;
   static byte[] flagsA;
   static byte[] flagsB;
   static byte[] flagsC;

   // Phase 0 opens the screen, 1 closes it, 2 handles a key, 5 handles a selected item.
   private static void onAction(int phase, int itemId) {
      short cellValue;
      if(phase == 0) {
         ScreenController.expireObjects();
         ScreenController.setPendingFlag(ScreenController.indexOfId(lastStage), true);
         selectChannel(35);
         hints[22] = 1;
         level = 0;
         ScreenController.setTabHighlight(0);
         // Each of these rows gets its localized text with "#1" replaced by a bonus string, such
         // as "+5 " here.
         setTextForRow(58, 7, replaceAll(getLocalizedText((int)cellsCu[58][7][17]), "#1", "+5 "));
         setTextForRow(58, 9, replaceAll(getLocalizedText((int)cellsCu[58][9][17]), "#1", "+5% "));
         setTextForRow(58, 15, replaceAll(getLocalizedText((int)cellsCu[58][15][17]), "#1", "+25% "));
         cellValue = cellsCu[58][15][5];
         Sprite sprite = cellGrid[0][1];
         // Field 12 becomes 2 when the first value from measureLines is below 3, else 3; a label
         // measured at 2 stores 2, one at 4 stores 3.
         setShortAt(58, 15, 12, sprite.measureLines(labels[58][15], cellValue)[0] < 3?2:3);
         setTextForRow(58, 17, replaceAll(getLocalizedText((int)cellsCu[58][17][17]), "#1", "-10% "));
         cellValue = cellsCu[58][17][5];
         setShortAt(58, 17, 12, sprite.measureLines(labels[58][17], cellValue)[0] < 3?2:3);
         setTextForRow(58, 23, replaceAll(getLocalizedText((int)cellsCu[58][23][17]), "#1", "+20% "));
         setTextForRow(58, 25, replaceAll(getLocalizedText((int)cellsCu[58][25][17]), "#1", "+40% "));
         cellValue = cellsCu[58][25][5];
         setShortAt(58, 25, 12, sprite.measureLines(labels[58][25], cellValue)[0] < 3?2:3);
         setTextForRow(58, 31, replaceAll(getLocalizedText((int)cellsCu[58][31][17]), "#1", "+10 "));
         setTextForRow(58, 33, replaceAll(getLocalizedText((int)cellsCu[58][33][17]), "#1", "-50% "));
         cellValue = cellsCu[58][33][5];
         setShortAt(58, 33, 12, sprite.measureLines(labels[58][33], cellValue)[0] < 3?2:3);
         // With the state flag clear, row 35 gets fixed values and the flags of rows 41 and 42 are
         // cleared; with it set, row 35 is restored from the matching cells of cellsCv.
         if(!isStateFlagSet()) {
            cellsCu[58][35][6] = 93;
            cellsCu[58][35][18] = 19;
            cellsCu[58][35][19] = 9;
            setFlag10(58, 41, false);
            setFlag18(58, 42, false);
         } else {
            cellsCu[58][35][6] = cellsCv[58][35][6];
            cellsCu[58][35][18] = cellsCv[58][35][18];
            cellsCu[58][35][19] = cellsCv[58][35][19];
         }

         cellValue = cellsCv[58][3][6];

         // Touches rows 3, 11, 19 and 27 (3 + i * 8). With difficultyIndex 1, rows 3 and 11 get 29
         // and rows 19 and 27 take the value read from cellsCv row 3.
         for(int i = 0; i < 4; ++i) {
            if(i <= difficultyIndex) {
               setShortAt(58, 3 + (i << 3), 6, 29);
            } else {
               setShortAt(58, 3 + (i << 3), 6, cellValue);
            }
         }

         ScreenController.updateProgressBar();
      }

      if(phase == 1) {
         hints[22] = 0;
         if(isStateFlagSet()) {
            rebuildLayout();
         }
      }

      if(phase == 2) {
         // A break out of this labeled block at the first or last page skips the row updates
         // below, but updateProgressBar still runs.
         handleKey:
         {
            switch(BaseCanvas.getKeyAction()) {
            // Actions 3 and 10 step back a page, 4 and 12 step forward; both change pages only
            // when the state flag is set.
            case 3:
            case 10:
               if(isStateFlagSet()) {
                  if(level <= 0) {
                     break handleKey;
                  }

                  selectChannel(35);
                  ScreenController.setTabHighlight(--level);
               }
               break;
            case 4:
            case 12:
               if(isStateFlagSet()) {
                  if(level >= 3) {
                     break handleKey;
                  }

                  selectChannel(35);
                  ScreenController.setTabHighlight(++level);
               }
               break;
            case 19:
               ScreenController.sendCommand(58, 35);
            }

            // Field 10 of row 40 is 1 only when an earlier page exists; row 41 gets the same for a
            // later page, and only while the state flag is set.
            cellsCu[58][40][10] = (short)(level > 0?1:0);
            if(isStateFlagSet()) {
               cellsCu[58][41][10] = (short)(level < 3?1:0);
            }

            // Level 2, for example, shows as "3/4".
            setTextForRow(58, 42, new StringBuffer().append("").append(level + 1).append("/").append(4).toString());
         }

         ScreenController.updateProgressBar();
      }

      if(phase == 5) {
         switch(itemId) {
         case 35:
            if(!isStateFlagSet()) {
               // Item 35 selects channel 35 or 28 depending on the state flag, then clears flag 19
               // and drops pending key input.
               selectChannel(35);
            } else {
               selectChannel(28);
            }

            setFlag28(19, false, false);
            BaseCanvas.resetKeys();
         }
      }

   }

   public static void setTarget(byte type, int x, int y) {
      targetX = x;
      targetY = y;
      // All three target fields are stored before flag 29 is raised.
      targetType = type;
      setFlag28(29, true, false);
   }

   // Grows every entry array by one and appends the new entry.
   static void addEntry(byte key, String text) {
      byte[] newKeys;
      String[] newTexts;
      int[] newOrders;
      byte[] newFlagsA;
      byte[] newFlagsB;
      byte[] newFlagsC;
      int index;
      // The first call allocates arrays of length 1; later calls copy into arrays one longer.
      if(keyBuffer2 == null) {
         keyBuffer2 = new byte[1];
         texts = new String[1];
         orders = new int[1];
         flagsA = new byte[1];
         flagsB = new byte[1];
         flagsC = new byte[1];
      } else {
         newKeys = new byte[keyBuffer2.length + 1];
         newTexts = new String[texts.length + 1];
         newOrders = new int[orders.length + 1];
         newFlagsA = new byte[flagsA.length + 1];
         newFlagsB = new byte[flagsB.length + 1];
         newFlagsC = new byte[flagsC.length + 1];

         for(index = 0; index < keyBuffer2.length; ++index) {
            newKeys[index] = keyBuffer2[index];
            newTexts[index] = texts[index];
            newOrders[index] = orders[index];
            newFlagsA[index] = flagsA[index];
            newFlagsB[index] = flagsB[index];
            newFlagsC[index] = flagsC[index];
         }

         keyBuffer2 = newKeys;
         texts = newTexts;
         orders = newOrders;
         flagsA = newFlagsA;
         flagsB = newFlagsB;
         flagsC = newFlagsC;
      }

      // The flag arrays keep their default 0 at the new index, so rebuildLayout shows the entry as
      // plain text; its order starts at -1.
      index = keyBuffer2.length - 1;
      keyBuffer2[index] = key;
      index = texts.length - 1;
      texts[index] = text;
      index = orders.length - 1;
      orders[index] = -1;
   }

   public static void reload() {
      rebuildLayout();
   }

   public static void rebuildLayout() {
      // Items are placed at the x and y of row 8 in table 34, filling bounds2, before width is
      // read from it.
      addItemsAt(bounds2, 34, 8, cellsCu[34][8][2], cellsCu[34][8][3]);
      int width = bounds2[2] - bounds2[0];
      layout2.refresh();
      layout2.clear();
      layout2.setSelected(0);
      layout2.setWidth(cellsCu[34][11][5]);
      layout2.setHeight(cellsCu[34][11][6]);
      // keyBuffer2 must already hold at least one entry, so addEntry has to run before this.
      int count = keyBuffer2.length;
      layout2.setItemCount(count);
      layout2.setItemWidth(width + 1);
      layout2.setItemHeight(33);
      layout2.setViewWidth(width);
      layout2.setMargin(cellsCu[34][11][7] + 32);
      resetRowCopy(35);
      // Table 35 gains count - 1 rows; three entries add two rows beyond its length at this point.
      ScreenController.resizeTable(35, cellsCu[35].length + 1 * (count - 1));
      short baseX = cellsCu[35][0][2];
      short baseY = cellsCu[35][0][3];
      // Row 0 is moved to its base position plus the renderer's offset for item 0.
      int firstY = baseY + layout2.getItemY(0);
      setShortAt(35, 0, 2, baseX + layout2.getItemX(0));
      setShortAt(35, 0, 3, firstY);

      int i;
      int rowY;
      short rowX;
      int itemY;
      for(i = 0; i < count; ++i) {
         if(i != 0) {
            // Each later row starts as a copy of row 0, already moved, and is offset from its
            // coordinates by item i's position.
            ScreenController.copyCellRow(35, 0, i);
            rowX = cellsCu[35][0][2];
            rowY = cellsCu[35][0][3];
            itemY = rowY + layout2.getItemY(i);
            setShortAt(35, i, 2, rowX + layout2.getItemX(i));
            setShortAt(35, i, 3, itemY);
            // In extended mode, entries with key 3 get different values in fields 6, 8, 18 and 19.
            if(keyBuffer2[i] == 3 && extended) {
               setShortAt(35, i, 6, 80);
               setShortAt(35, i, 8, 81);
            }

            if(extended && keyBuffer2[i] == 3) {
               setShortAt(35, i, 18, 19);
               setShortAt(35, i, 19, 62);
            }
         }
      }

      for(i = 0; i < count; ++i) {
         // Entries with flagsA 0 show their text; other entries lose field 11 and their label and
         // store the three flag bytes in fields 18 to 20.
         if(flagsA[i] == 0) {
            setTextAt(35, i, texts[i]);
         } else {
            int row = i;
            setShortAt(35, row, 11, -1);
            labels[35][row] = null;
            setShortAt(35, i, 18, flagsA[i]);
            setShortAt(35, i, 19, flagsB[i]);
            setShortAt(35, i, 20, flagsC[i]);
         }

         // Only the first row gets its flag set, matching the renderer's selection of item 0 and
         // keyIndex 0.
         if(i == 0) {
            ScreenController.setFlag(35, i, true);
         } else {
            ScreenController.setFlag(35, i, false);
         }
      }

      layout2.setVisible(true);
      layout2.setLooping(false);
      savedBounds[0] = cellsCu[34][11][2];
      savedBounds[1] = cellsCu[34][11][3];
      savedBounds[2] = cellsCu[34][11][5];
      savedBounds[3] = cellsCu[34][11][6];
      layout2.refresh();
      keyIndex = 0;
   }

   public static void activateSlot(int slot, boolean free) {
      // Nothing happens unless a unit is selected and has children.
      if(Actor.selectedUnit != null && Actor.selectedUnit.children != null) {
         Actor actor = Actor.selectedUnit.children[slot];
         // The cost is the actor's seconds left, or 0 when free is true; trySpend decides if the
         // slot fires.
         int cost = actor.getSecondsLeft();
         if(free) {
            cost = 0;
         }

         if(trySpend(false, cost)) {
            selectChannel(0);
            actor.resetTimer();
            // A linked partner sits next to this slot in the same order group.
            if(actor.dirX == 101) {
               // The partner is the previous slot when it shares this slot's order, otherwise the
               // next slot; slot 2 with slot 1 in the same order resets slot 1, else slot 3.
               if(slot - 1 >= 0 && Actor.selectedUnit.children[slot - 1].order == Actor.selectedUnit.children[slot].order) {
                  --slot;
               } else {
                  ++slot;
               }

               Actor.selectedUnit.children[slot].resetTimer();
            } else if(Actor.actorAt((int)actor.dirX) != null && Actor.actorAt((int)actor.dirX).dirX == 101) {
               if(slot - 1 >= 0 && Actor.selectedUnit.children[slot - 1].order == Actor.selectedUnit.children[slot].order) {
                  --slot;
               } else {
                  ++slot;
               }

               Actor.selectedUnit.children[slot].resetTimer();
            }
         }

      }
   }

   public static void confirm() {
      // The dialog path needs a dialog with an order other than -1 and no selected unit; every
      // other case goes through Actor.selectedUnit.
      if(dialog != null && dialog.order != -1 && Actor.selectedUnit == null) {
         if(trySpend(false, dialog.getSecondsLeft())) {
            selectChannel(0);
            dialog.resetTimer();
         }

      } else {
         if(!Actor.selectedUnit.isTroop()) {
            Unit.isLocked();
            Actor.selectedUnit.isTower();
         }

         if(trySpend(false, Actor.selectedUnit.getSecondsLeft())) {
            selectChannel(0);
            // The matching item is activated only while flag 17 is clear.
            if(!isFlagSet(17)) {
               ScreenController.activateMatchingItem();
            }

            Actor.selectedUnit.resetTimer();
            Actor.active = true;
            enableCamera();
            // autoRefresh is forced back on only while the state flag is clear.
            if(!isStateFlagSet()) {
               autoRefresh = true;
            }
         }

      }
   }

   public static void showPage(int page, int item) {
      // Forwards the page and item to handleEvent with 0 as its third argument.
      handleEvent(page, item, 0);
   }
}
