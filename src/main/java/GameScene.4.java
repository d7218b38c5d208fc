/*
 * Static helpers and shared state for the game screen. They format play time, read numeric stat
 * tables, record sprite frame bounds into a fixed draw buffer, sort visible entities into a
 * movable list, queue sprite commands, look up and render text with color escapes and an inline
 * icon, and evaluate scripted trigger conditions. collectMovableUnits fills movableUnits and
 * moveListCount, and repositionNearby later reads them. checkTriggers walks the first damageBase
 * active trigger sets. For each step it reads a 16-bit progress counter from frameFlags, which
 * selects the current condition in eventData, and it advances matching steps through
 * GameScreen.advanceTimer. All fields are static, so every caller reads and changes one shared
 * copy.
 */
import javax.microedition.lcdui.Graphics;

public class GameScene extends Screen implements GameTables, Renderable, Updatable {

   public static final int[] sheetStartFrame = new int[]{0};
   /**
    * Starts from sheetStartFrame[0], which is 0; formatTime switches to spaced separators when
    * this is 17.
    */
   public static int language = sheetStartFrame[0];
   public static boolean active;
   public static boolean isPaused = false;
   public static long elapsedTime;

   public static int menuIndex = -1;
   public static int selectedIndex2 = -1;
   /**
    * Row 1, entry 17 supplies the icon sprite that drawTextRun draws for each "#5" tag.
    */
   public static Animation[][] tileGrid;
   public static int actionCount = 0;
   public static int cameraX = 0;
   public static int animFrame = 0;
   public static int animFrame2 = 0;
   static byte gameMode = 0;
   static int comboCount = 0;
   static long elapsedMillis = 0L;
   static boolean isFirstFrame = true;
   public static int clearColor = 0;
   public static boolean allowRedraw = true;
   static int cameraX2 = 0;
   static int cameraY = 0;
   static int columnStride;
   /**
    * repositionNearby uses this as the tile-index step between adjacent rows of a building
    * footprint.
    */
   static int gridHeight;
   static int[][] tileMap;
   static final short[][] fixedItemIds = new short[][]{
         {30, 8, 9, 10, 11, 54, 33, 34, 37},
         {}
   };

   public static byte fadeLevel = 0;
   public static boolean autoEndTurn = true;
   public static int menuTick = 0;
   public static int delayFrames = 0;
   public static int pendingEvents = 0;
   public static int flashTimer = 0;
   public static int actionCounter = 0;
   public static int pendingActions = 0;
   static byte alertType;
   /**
    * Number of entries recorded by addDrawEntry, capped at 300; a value of -1 stops further
    * recording.
    */
   public static int drawCount;
   /**
    * addDrawEntry writes each frame's left and top corner, offset by the caller's x and y, into
    * drawX and drawY. It writes the frame's width into drawFrame and its height into drawFlags.
    * All four arrays need room for 300 entries.
    */
   private static short[] drawX;
   private static short[] drawY;
   private static short[] drawFrame;
   private static short[] drawFlags;
   /**
    * Each used slot holds an int[][] table; the helpers below read tables 2, 3 and 4.
    */
   public static Object[] itemSlots;
   /**
    * Bounds the scan of activeSprites in updateUnits and collectMovableUnits.
    */
   static int activeUnitCount;
   /**
    * Length of the filled part of movableUnits, reset to 0 at the start of each
    * collectMovableUnits.
    */
   static int moveListCount;
   static Entity[] activeSprites;
   static Entity[] movableUnits;
   /**
    * createSpriteCommand appends type-3 commands here and numbers each from the count already
    * queued.
    */
   static Compressor messageQueue;
   static Compressor heroStats;
   /**
    * Indexed by table then entry; getTextByIndex unpacks both from one packed id.
    */
   public static String[][] labelTable;
   /**
    * Holds triggerData row indexes, or -1 for an empty slot; checkTriggers uses the first
    * damageBase entries as set indexes into frameFlags and eventData.
    */
   static int[] activeTriggers;
   /**
    * Number of leading activeTriggers entries that checkTriggers scans.
    */
   static int damageBase;
   public static int campaignState;
   public static byte cursorMode;
   /**
    * Per trigger row: [1] is the id, [2] is 1 once done, [3] is 1 for the intermediate state
    * reported by getTriggerState, and [6] is the unit kind, with -1 meaning any unit.
    */
   static short[][] triggerData;
   /**
    * Per set and step: [1] equal to 1 skips the step. [2] and [3] are the low and high bytes of
    * the progress counter. Condition 30 stores its live count in [8] and [9].
    */
   static byte[][][] frameFlags;
   /**
    * eventData[set][step][progress] is one condition: [0] is its type, [1] must be 0 for it to be
    * checked, and [3] to [5] are the parameters matched against the event arguments.
    */
   static short[][][][] eventData;
   /**
    * Slots hold triggerData indexes or -1; pendingTriggerCount drops by one for each slot
    * selectTrigger clears.
    */
   static int[] pendingTriggers;
   static int pendingTriggerCount;
   /**
    * Set together with choiceTarget; event 100 in checkTriggers consumes them and skips two
    * conditions ahead.
    */
   static boolean awaitingChoice;
   static int choiceTarget;
   private static int focusedIndex;
   public static byte gameResult;
   public static int[][] itemTable2;

   /**
    * Splits seconds into zero-padded fields. For example, 3725 gives hours 1, minutes 2 and
    * seconds 5, which becomes "01:02:05". Hours are not capped, so 360000 seconds gives "100"
    * hours.
    */
   public static String formatTime(int totalSeconds) {
      long secondsValue = (long)totalSeconds;
      long minutesValue = (long)totalSeconds;
      long hoursValue = (long)totalSeconds;
      String seconds = String.valueOf(secondsValue % 60L);
      String minutes = String.valueOf(minutesValue / 60L % 60L);
      String hours = String.valueOf(hoursValue / 3600L);
      if (seconds.length() == 1) {
         seconds = new StringBuffer().append("0").append(seconds).toString();
      }

      if (minutes.length() == 1) {
         minutes = new StringBuffer().append("0").append(minutes).toString();
      }

      if (hours.length() == 1) {
         hours = new StringBuffer().append("0").append(hours).toString();
      }

      // Language 17 puts a space on each side of every colon; all other languages use bare colons.
      return language == 17 ? new StringBuffer().append(hours).append(" : ").append(minutes).append(" : ").append(seconds).toString() : new StringBuffer().append(hours).append(":").append(minutes).append(":").append(seconds).toString();
   }

   /**
    * Integer distance: for (0,0) and (3,4), the squared distance 25 goes to Screen.isqrt.
    */
   static int distance(int x1, int y1, int x2, int y2) {
      return Screen.isqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
   }

   /**
    * The byte is widened before comparing, so a negative byte matches the same negative short. An
    * empty array returns false.
    */
   public static final boolean containsByte(byte[] values, short value) {
      for(int i = 0; i < values.length; ++i) {
         if(values[i] == value) {
            return true;
         }
      }

      return false;
   }

   public static final boolean containsShort(short[] values, short value) {
      for(int i = 0; i < values.length; ++i) {
         if(values[i] == value) {
            return true;
         }
      }

      return false;
   }

   /**
    * Reads column 20 of table 2 or column 10 of table 4. Any other table leaves column at -1, and
    * the array access throws ArrayIndexOutOfBoundsException.
    */
   static int getBaseStat(int table, int row) {
      int column = -1;
      int[] entry;
      switch(table) {
      case 2:
         column = 20;
         break;
      case 4:
         column = 10;
      }

      return (entry = ((int[][])itemSlots[table])[row])[column];
   }

   /**
    * Checks column 19 of table 2 or column 9 of table 4 for zero. Other tables return true without
    * reading a column, but the row is still fetched first, so the row must exist.
    */
   static boolean isStatusClear(int table, int row) {
      boolean clear = true;
      int column = -1;
      int[] entry = ((int[][])itemSlots[table])[row];
      switch(table) {
      case 2:
         column = 19;
         break;
      case 4:
         column = 9;
      }

      if(column != -1) {
         clear = entry[column] == 0;
      }

      return clear;
   }

   /**
    * Table 2 reads column offset+16 and table 3 reads offset+7. Table 4 always reads column 8 and
    * ignores offset. Any other table yields 0.
    */
   static int getTerrainStat(int table, int row, int offset) {
      int value = 0;
      switch(table) {
      case 2:
         value = getStatTable(2)[row][offset + 16];
         break;
      case 3:
         value = getStatTable(3)[row][offset + 7];
         break;
      case 4:
         value = getStatTable(4)[row][8];
      }

      return value;
   }

   /**
    * scrollCamera receives a relative offset, the target minus the current cameraX2/cameraY.
    * Nothing is called when the position already matches.
    */
   public static void moveCursorTo(int x, int y) {
      if(cameraX2 != x || cameraY != y) {
         scrollCamera(x - cameraX2, y - cameraY);
      }

   }

   /**
    * rect is {x, y, width, height}, converted to inclusive corners. For {10,20,5,5}, x 10..14 and
    * y 20..24 count as inside.
    */
   public static boolean isInRect(int x, int y, int[] rect) {
      return Screen.isPointInside(x, y, rect[0], rect[1], rect[0] + rect[2] - 1, rect[1] + rect[3] - 1);
   }

   static void incrementActions() {
      ++actionCounter;
   }

   static void resetPending() {
      pendingActions = 0;
   }

   /**
    * True while pendingActions is non-zero; resetPending clears it.
    */
   static boolean hasPending() {
      return pendingActions != 0;
   }

   /**
    * A null sprite, a negative frame, a disabled buffer (-1) or a full buffer (300 entries) drops
    * the entry silently. Coordinates and sizes are truncated to short.
    */
   public static void addDrawEntry(Animation sprite, int frame, int x, int y) {
      if(sprite != null && frame >= 0) {
         if(drawCount != -1 && drawCount < 300) {
            drawX[drawCount] = (short)(sprite.frameX(frame) + x);
            drawY[drawCount] = (short)(sprite.frameY(frame) + y);
            drawFrame[drawCount] = (short)sprite.frameWidth(frame);
            drawFlags[drawCount] = (short)sprite.frameHeight(frame);
            ++drawCount;
         }

      }
   }

   /**
    * A negative table index returns null, so getStatValue then throws NullPointerException.
    */
   static int[][] getStatTable(int table) {
      return table > -1?(int[][])itemSlots[table]:null;
   }

   static int getStatValue(int table, int row, int column) {
      return getStatTable(table)[row][column];
   }

   /**
    * Visible entities with level2 4 are cast to Unit for tickBuilding unless their group is 1 or
    * 5, so those entities must be Units.
    */
   static void updateUnits() {
      for(int i = 0; i < activeUnitCount; ++i) {
         Entity entity;
         if((entity = activeSprites[i]) != null && entity.checkVisible()) {
            if(entity.checkVisible()) {
               entity.drawCountdown();
            }

            if(entity.level2 == 4 && entity != null && entity.group != 1 && entity.group != 5) {
               Entity.tickBuilding((Unit)entity);
            }
         }
      }

   }

   /**
    * Two passes over activeSprites, skipping null and invisible entries. The first pass runs
    * updateIdleLate on level2 6 and 7 and lists them. The second pass handles each level2 case.
    * Entities with level2 6 or 7 are listed in both passes, so movableUnits needs room for them
    * twice.
    */
   static void collectMovableUnits() {
      moveListCount = 0;

      int index;
      Entity entity;
      for(index = 0; index < activeUnitCount; ++index) {
         if((entity = activeSprites[index]) != null && entity.checkVisible()) {
            switch(entity.level2) {
            case 6:
            case 7:
               entity.updateIdleLate();
               movableUnits[moveListCount] = entity;
               ++moveListCount;
            }
         }
      }

      // Level2 2 always gets checkCollisions and tickBuilding, and is listed only for Unit type 1
      // or 2. Levels 3 and 4 tick and are listed only when checkCollisions returns true. Level 5
      // always ticks and is listed only on true. Other levels are skipped.
      for(index = 0; index < activeUnitCount; ++index) {
         if((entity = activeSprites[index]) != null && entity.checkVisible()) {
            switch(entity.level2) {
            case 2:
               if(((Unit)entity).type == 2 || ((Unit)entity).type == 1) {
                  movableUnits[moveListCount] = entity;
                  ++moveListCount;
               }

               GameScreen.checkCollisions(entity);
               Entity.tickBuilding((Unit)entity);
               break;
            case 3:
               if(GameScreen.checkCollisions(entity)) {
                  entity.onTick();
                  movableUnits[moveListCount] = entity;
                  ++moveListCount;
               }
               break;
            case 4:
               if(GameScreen.checkCollisions(entity)) {
                  entity.onTick();
                  movableUnits[moveListCount] = entity;
                  ++moveListCount;
               }
               break;
            case 5:
               if(GameScreen.checkCollisions(entity)) {
                  Entity.tickBuilding((Unit)entity);
                  movableUnits[moveListCount] = entity;
                  ++moveListCount;
                  break;
               }

               Entity.tickBuilding((Unit)entity);
               break;
            case 6:
            case 7:
               entity.updateIdle();
               movableUnits[moveListCount] = entity;
               ++moveListCount;
            }
         }
      }

   }

   // Moves units standing inside the building's footprint to a tile just outside it.
   public static void repositionNearby(Unit building) {
      for(int i = 0; i < moveListCount; ++i) {
         Entity entity = movableUnits[i];
         // Only entities of type 0 or 13 are moved; the list comes from the last
         // collectMovableUnits call.
         if(entity.type == 0 || entity.type == 13) {
            int entityTile = Entity.tileIndex(entity.posX, entity.posY);
            int buildingTile = Entity.tileIndex(building.posX, building.posY);
            int row = -1;
            int column = -1;

            // Searches rows behind the building tile, stepping by r*gridHeight. Each row spans
            // radius tiles from rowStart; the first row containing the entity gives its row and
            // column.
            for(int r = 0; r < building.radius; ++r) {
               int rowStart = buildingTile - r * gridHeight;
               if(entityTile >= rowStart && entityTile < rowStart + building.radius) {
                  row = r;
                  column = entityTile - rowStart;
                  break;
               }
            }

            if(row != -1 && column != -1) {
               int targetTile;
               // Example with gridHeight 10, radius 3 and building tile 50: an entity at 40 has
               // row 1, column 0 and moves to 60. An entity at 41 has row 1, column 1 and moves to
               // 43.
               if(row > column) {
                  // An entity deeper in rows than in columns is pushed past the footprint by row+1
                  // strides. Otherwise it is pushed sideways past the remaining radius-column
                  // tiles.
                  targetTile = entityTile + (row + 1) * gridHeight;
               } else {
                  targetTile = entityTile + (building.radius - column);
               }

               entity.setPosition(Entity.indexToScreenX(targetTile) + 24, Entity.indexToScreenY(targetTile));
            }
         }
      }

   }

   /**
    * Builds a 23-short type-3 command, appends it to messageQueue and bumps the action count.
    * data[0] numbers the command as one more than the type-3 commands already queued. Slots 16 to
    * 18 start at -1, slots 19 and 20 at 0, and slots 21 and 22 hold isometric coordinates from the
    * offset screen position.
    */
   static Compressor createSpriteCommand(int subtype, int owner, int flags, int wideA, int wideB, int wideC, int frame, int frameCount, int delay, int duration, int x, int y, int priority) {
      Compressor command;
      (command = new Compressor()).type = 3;
      command.data = new short[23];
      command.data[0] = (short)(Compressor.countOfType(messageQueue, 3) + 1);
      command.data[1] = (short)subtype;
      command.data[2] = (short)owner;
      command.data[3] = (short)flags;
      // 32-bit values are stored as high and low halves
      command.data[4] = (short)(wideA >> 16);
      command.data[5] = (short)wideA;
      command.data[6] = (short)(wideB >> 16);
      command.data[7] = (short)wideB;
      command.data[8] = (short)(wideC >> 16);
      command.data[9] = (short)wideC;
      command.data[10] = (short)frame;
      command.data[11] = (short)frameCount;
      command.data[12] = (short)delay;
      command.data[13] = (short)duration;
      command.data[14] = (short)x;
      command.data[15] = (short)y;
      command.data[16] = -1;
      command.data[17] = -1;
      command.data[18] = -1;
      command.data[19] = 0;
      command.data[21] = (short)Entity.screenToIsoX(x + 24, y);
      command.data[22] = (short)Entity.screenToIsoY(x, y + 12);
      command.data[20] = 0;
      command.state = 0;
      messageQueue.add(command);
      incrementActionCount();
      return command;
   }

   /**
    * The top bits select the table and the low 10 bits the entry. For example, 2053 gives table 2,
    * entry 5.
    */
   public static String getTextByIndex(int packedId) {
      return labelTable[packedId >> 10][packedId - (packedId >> 10 << 10)];
   }

   public static String getTextAt(int index, int table) {
      return labelTable[table][index];
   }

   /**
    * Replaces non-overlapping matches left to right by cutting text after each match. For example,
    * "a-b-c" with "-" and "+" gives "a+b+c". target must be non-empty: an empty target matches at
    * index 0 every time and the loop never ends.
    */
   public static final String replaceAll(String text, String target, String replacement) {
      StringBuffer buffer;
      int index;
      for(buffer = new StringBuffer(); (index = text.indexOf(target)) != -1; text = text.substring(index + target.length())) {
         buffer.append(new StringBuffer().append(text.substring(0, index)).append(replacement).toString());
      }

      buffer.append(text);
      return buffer.toString();
   }

   public static boolean hasIconTag(String text) {
      return text.indexOf("#5") != -1;
   }

   static void drawWrappedText(Graphics g, Animation font, String text, short[] lines, int x, int y, int anchor) {
      int lineHeight = font.glyphHeight() + font.lineGap();
      int iconPos = text.indexOf("#5");
      int[] starts = new int[lines[0]];
      int[] lengths = new int[lines[0]];
      int iconLine = 0;

      int line;
      for(line = 0; line < lines[0]; ++line) {
         starts[line] = Animation.lineStart(lines, line);
         lengths[line] = Animation.lineLength(lines, line);
      }

      for(line = 0; line < lines[0]; ++line) {
         if(iconPos >= starts[line] && iconPos <= starts[line] + lengths[line]) {
            iconLine = line;
            break;
         }
      }

      for(line = 0; line < lines[0]; ++line) {
         if(iconLine == line) {
            drawTextRun(g, font, text, x, y + lineHeight * line + 4, starts[line], starts[line] + lengths[line], anchor);
         } else if(iconLine + 1 <= line) {
            drawTextRun(g, font, text, x, y + lineHeight * line + 8, starts[line], starts[line] + lengths[line], anchor);
         } else {
            drawTextRun(g, font, text, x, y + lineHeight * line, starts[line], starts[line] + lengths[line], anchor);
         }
      }

   }

   // "\0".."\9" switch the font color, "#5" draws the icon sprite.
   static void drawTextRun(Graphics g, Animation font, String text, int x, int y, int start, int end, int anchor) {
      // Width sums charWidth over every character in the range, including escape and tag
      // characters.
      int width = 0;
      int height = font.textHeight();

      for(int i = start; i < end; ++i) {
         width += font.charWidth(text.charAt(i));
      }

      // The bits match the MIDP Graphics anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, and
      // their sum is 43. RIGHT wins over HCENTER and BOTTOM over VCENTER. For example, width 40
      // with HCENTER shifts x left by 20.
      if((anchor & 43) != 0) {
         if((anchor & 8) != 0) {
            x -= width;
         } else if((anchor & 1) != 0) {
            x -= width >> 1;
         }

         if((anchor & 32) != 0) {
            y -= height;
         } else if((anchor & 2) != 0) {
            y -= height >> 1;
         }
      }

      int penX = x;
      int penY = y;

      for(; start < end; ++start) {
         char ch;
         // Character 92 is a backslash followed by a digit 48..57. Digits 0 to 8 pick the color of
         // the same number, and 9 falls to the last branch. ++start then skips the digit so it is
         // never drawn.
         if((ch = text.charAt(start)) == 92 && text.charAt(start + 1) >= 48 && text.charAt(start + 1) <= 57) {
            if(ch == 92 && text.charAt(start + 1) == 48) {
               font.setColor(0);
            } else if(ch == 92 && text.charAt(start + 1) == 49) {
               font.setColor(1);
            } else if(ch == 92 && text.charAt(start + 1) == 50) {
               font.setColor(2);
            } else if(ch == 92 && text.charAt(start + 1) == 51) {
               font.setColor(3);
            } else if(ch == 92 && text.charAt(start + 1) == 52) {
               font.setColor(4);
            } else if(ch == 92 && text.charAt(start + 1) == 53) {
               font.setColor(5);
            } else if(ch == 92 && text.charAt(start + 1) == 54) {
               font.setColor(6);
            } else if(ch == 92 && text.charAt(start + 1) == 55) {
               font.setColor(7);
            } else if(ch == 92 && text.charAt(start + 1) == 56) {
               font.setColor(8);
            } else {
               font.setColor(9);
            }

            ++start;
         } else if(ch == 35 && text.charAt(start + 1) == 53) {
            tileGrid[1][17].drawFrame(g, 43, penX, penY, 0);
            penX += tileGrid[1][17].frameWidth(1);
         } else if(ch != 53 || start == 0 || text.charAt(start - 1) != 35) {
            int glyph;
            // Characters without a glyph still advance the pen by their width, leaving a gap.
            if((glyph = font.glyphIndex(ch)) == -1) {
               penX += font.charWidth(ch);
            } else {
               font.drawFrame(g, glyph, penX, y, 0);
               penX += font.charWidth(ch);
            }
         }
      }

   }

   /**
    * Each marker takes the next value in order. For example, "? of ?" with {"3","5"} and '?' gives
    * "3 of 5". More markers than values throws ArrayIndexOutOfBoundsException.
    */
   static String fillPlaceholders(String template, String[] values, char marker) {
      int next = 0;
      String result = "";

      for(int i = 0; i < template.length(); ++i) {
         if(template.charAt(i) == marker) {
            result = new StringBuffer().append(result).append(values[next]).toString();
            ++next;
         } else {
            result = new StringBuffer().append(result).append(template.charAt(i)).toString();
         }
      }

      return result;
   }

   static final boolean isIntroShown() {
      return heroStats.data[14] == 1;
   }

   /**
    * Returns the position within slots, not the trigger index. A slot matches when its trigger has
    * the given kind and state [2] of 0, and either triggerId is -1 or the slot holds that id.
    */
   static int findTriggerIndex(int[] slots, int kind, int triggerId) {
      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] != -1 && triggerData[slots[i]][6] == kind && triggerData[slots[i]][2] == 0 && (triggerId == -1 || triggerId == slots[i])) {
            return i;
         }
      }

      return -1;
   }

   static int findTriggerFor(int[] slots, Entity entity) {
      return entity != null?findTriggerIndex(slots, entity.kind, -1):-1;
   }

   /**
    * Picks the first pending trigger whose kind is -1 (anyUnit) or the entity's kind, then clears
    * its slot and raises event flag 4. It then selects the matching active slot; when nothing was
    * pending, triggerId stays -1 and any unfinished trigger of that kind matches. With anyUnit
    * false, entity must be non-null because its kind is read below.
    */
   static void selectTrigger(boolean anyUnit, Entity entity) {
      Entity.current = entity;
      int triggerId = -1;

      for(int i = 0; i < pendingTriggers.length; ++i) {
         boolean matches = false;
         if(!anyUnit && Entity.current != null && pendingTriggers[i] != -1) {
            matches = triggerData[pendingTriggers[i]][6] == Entity.current.kind;
         } else if(anyUnit && pendingTriggers[i] != -1) {
            matches = triggerData[pendingTriggers[i]][6] == -1;
         }

         if(pendingTriggers[i] != -1 && matches) {
            triggerId = pendingTriggers[i];
            break;
         }
      }

      if(triggerId >= 0) {
         // Clears only the first slot holding that id and refreshes controls once more after
         // adding the flag.
         for(int i = 0; i < pendingTriggers.length; ++i) {
            if(pendingTriggers[i] != -1 && pendingTriggers[i] == triggerId) {
               GameScreen.resetBuildingSlot(pendingTriggers[i]);
               pendingTriggers[i] = -1;
               --pendingTriggerCount;
               refreshControls();
               break;
            }
         }

         addEventFlag(4);
         refreshControls();
      }

      int slot;
      if(anyUnit) {
         slot = findTriggerIndex(activeTriggers, -1, triggerId);
      } else {
         cursorMode = -1;
         slot = findTriggerIndex(activeTriggers, entity.kind, triggerId);
      }

      if(slot > -1) {
         GameScreen.selectSlot(slot);
      }

   }

   /**
    * True only when every trigger row has state 1; an empty triggerData also returns true.
    */
   static boolean allTriggersDone() {
      for(int i = 0; i < triggerData.length; ++i) {
         if(triggerData[i][2] != 1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Matches one event code and up to three arguments against the current condition of each
    * unfinished step. Each event code accepts one condition type, and a parameter of 255 acts as a
    * wildcard. Every match advances that step through GameScreen.advanceTimer. The return value
    * tells whether any step advanced, and event flag 6 is added once if so.
    */
   static boolean checkTriggers(int event, int first, int second, int third) {
      boolean fired = false;

      for(int i = 0; i < damageBase; ++i) {
         int set = activeTriggers[i];

         for(int step = 0; step < frameFlags[set].length; ++step) {
            if(frameFlags[set][step][1] != 1) {
               short progress;
               if((progress = toUnsignedShort(frameFlags[set][step][2], frameFlags[set][step][3])) < eventData[set][step].length) {
                  short[] condition;
                  short conditionType = (condition = eventData[set][step][progress])[0];
                  if(condition[1] == 0) {
                     switch(event) {
                     case 0:
                     case 3:
                        // In campaign state 25, every examined condition for events 0 and 3 clears
                        // Entity.layer2 if it is 1 and moves the cursor to 60 pixels above the
                        // first grid entity, even when nothing matches.
                        if(campaignState == 25) {
                           Entity leader = Entity.grid[0][0][0];
                           if(Entity.layer2 == 1) {
                              Entity.layer2 = 0;
                              Unit.setCursor(leader.posX, leader.posY - 60, 0, false);
                           }
                        }

                        if(conditionType == 104 && first == condition[3]) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                           Entity.paused = false;
                        }
                        break;
                     case 1:
                        if(conditionType == 102 && first == set) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 2:
                        if(conditionType == 101 && condition[5] == 1 && first == condition[3] && second == condition[4]) {
                           GameScreen.advanceTimer(set, step);
                           GameScreen.selectCell(-1, -1);
                           // Extra effect for a cell match with first 39, trigger 136 in state 1
                           // and the intro flag set.
                           if(first == 39 && getTriggerState(136) == 1 && isIntroShown()) {
                              Unit.extractField(first, second);
                           }

                           fired = true;
                        }
                        break;
                     case 4:
                        if(conditionType == 103 && !GameScreen.hasPendingActions()) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 13:
                        if(conditionType == 110) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 14:
                        if(conditionType == 106 && (first == condition[3] || condition[3] == 255)) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 15:
                        if(conditionType == 107 && (first == condition[3] || condition[3] == 255)) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 21:
                        // 254 accepts any first value except 255.
                        if(conditionType == 113 && (first == condition[3] || first != 255 && condition[3] == 254)) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 23:
                        if(conditionType == 115) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 24:
                        if(conditionType == 116 && (first == condition[3] || condition[3] == 255)) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 26:
                        // No break, so a match continues into the empty cases below, which just
                        // break.
                        if(conditionType == 118 && condition[3] == first) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                     case 27:
                     case 31:
                     default:
                        break;
                     case 28:
                        if(conditionType == -5 && first == condition[3]) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 29:
                        if(conditionType == -6 && (first == condition[3] || condition[3] == 255) && (second == condition[4] || condition[4] == 255)) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 30:
                        if(conditionType == -7) {
                           // Counts units in Entity.grid[0][1] with stance 0 and type
                           // condition[5]. The color filter takes 255 for any color, 254 for
                           // colors whose itemTable2 row has column 16 equal to 0, or else an
                           // exact colorIndex. The count is stored little-endian, so 300 becomes
                           // bytes 44 and 1, and the step fires once the count reaches
                           // condition[3].
                           int matching = 0;
                           short colorFilter = condition[4];

                           for(int j = 0; j < Entity.grid[0][1].length; ++j) {
                              Entity candidate;
                              if((candidate = Entity.grid[0][1][j]) != null) {
                                 Unit unit = (Unit)candidate;
                                 Entity unitEntity = unit;
                                 if(unit.stance == 0 && unitEntity.type == condition[5] && (colorFilter == 255 || colorFilter == 254 && itemTable2[unitEntity.colorIndex][16] == 0 || colorFilter == unitEntity.colorIndex)) {
                                    ++matching;
                                 }
                              }
                           }

                           frameFlags[set][step][8] = (byte)matching;
                           frameFlags[set][step][9] = (byte)(matching >>> 8);
                           if(matching >= condition[3]) {
                              GameScreen.advanceTimer(set, step);
                              fired = true;
                           }
                        }
                        break;
                     case 33:
                        // For second, 254 matches only when first is 8 and that color's itemTable2
                        // column 16 is 0.
                        if(conditionType == -9 && (first == condition[3] || condition[3] == 255) && (second == condition[4] || condition[4] == 255 || first == 8 && condition[4] == 254 && itemTable2[second][16] == 0)) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 34:
                        if(conditionType == -10 && (first == condition[3] || condition[3] == 255) && (second == condition[4] || condition[4] == 255) && (third == condition[5] || condition[5] == 255)) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 46:
                        if(conditionType == -25) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                        }
                        break;
                     case 52:
                        if(conditionType == -30 && first == condition[3]) {
                           GameScreen.advanceTimer(set, step);
                           fired = true;
                           gameResult = -1;
                        }
                        break;
                     case 100:
                        // Ignores the condition type and adds 2 to the progress counter, skipping
                        // one condition. It does not set fired. Clearing awaitingChoice means only
                        // the first step examined while it is set gets the skip.
                        if(awaitingChoice && first == choiceTarget) {
                           int next = toUnsignedShort(frameFlags[set][step][2], frameFlags[set][step][3]);
                           next += 2;
                           frameFlags[set][step][2] = (byte)next;
                           frameFlags[set][step][3] = (byte)(next >>> 8);
                           awaitingChoice = false;
                           choiceTarget = -1;
                        }
                        break;
                     case 200:
                        // Same cell match as event 2 but requires condition[5] to be 0, and it has
                        // no extra effect.
                        if(conditionType == 101 && condition[5] == 0 && first == condition[3] && second == condition[4]) {
                           GameScreen.advanceTimer(set, step);
                           GameScreen.selectCell(-1, -1);
                           fired = true;
                        }
                     }
                  }
               }
            }
         }
      }

      if(fired) {
         addEventFlag(6);
      }

      return fired;
   }

   /**
    * Returns the first row whose id column equals id, or -1.
    */
   public static int findTriggerById(int id) {
      for(int i = 0; i < triggerData.length; ++i) {
         if(triggerData[i][1] == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Done (state 2) wins over column [3] (state 1); an unknown id also yields 0.
    */
   public static int getTriggerState(int id) {
      int index;
      if((index = findTriggerById(id)) != -1) {
         if(triggerData[index][2] == 1) {
            return 2;
         }

         if(triggerData[index][3] == 1) {
            return 1;
         }
      }

      return 0;
   }

   // Combines two bytes (low, high) into a 16-bit value.
   public static short toUnsignedShort(byte low, byte high) {
      // The result is cast to short, so values of 32768 and up come back negative. For example,
      // low -1 and high 1 give 0x1FF, which is 511.
      return (short)((low & 255 | (high & 255) << 8) & '\uffff');
   }

}
