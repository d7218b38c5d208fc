/**
 * Holds the scene's shared static state and three kinds of work on it: recomputing the flags of
 * the group-6 controls, choosing a target entity, and laying out the group-23 list.
 * refreshControls rebuilds group 6 from damageBase, the active triggers, enemyCount and heroStats.
 * cycleSelection picks a target from Entity.grid[0][0] and records it in target and anchorIndex,
 * which the next call reads to decide order and preemption. buildPanel copies one 39-entry row
 * template once per row and fills each copy from unitTable, itemTable2 or Entity.frameData2,
 * depending on the mode. buildPanel reads painter, colors and frameData, so these must be set
 * before it is called.
 */
public class GameScene extends Screen implements GameTables, Renderable, Updatable {
    public static final int[] cellColors = new int[]{0};
    /**
     * Read from cellColors during class initialisation, so it starts as 0; buildPanel passes it to
     * Screen.formatNumber.
     */
    public static int selectedIndex = cellColors[0];
    public static boolean active;

    public static boolean isLoading = false;

    public static long lastTickTime;
    public static long gameTime;
    public static long frameStartTime;

    public static boolean k = false;

    public static int selectedIndex2 = -1;
    public static short[] cellFlags = new short[1600];
    public static boolean dirty;
    public static boolean hasSave;
    /**
     * Stays -1 until cycleSelection sets it to 500, when a released target is replaced by an
     * alerted entity playing animation 37 or 38.
     */
    public static int cooldown = -1;
    public static int cameraX = 0;
    public static int animFrame = 0;
    static long elapsedMillis = 0L;
    public static int clearColor = 0x00000000;
    static int cameraX2 = 0;
    static int cameraY = 0;
    static int[] buffer = new int[5];
    static int cameraDirtyX = -1;
    public static boolean bossDefeated;
    public static boolean isConfirmed;
    public static int flashTimer = 0;
    public static int pendingActions = 0;
    static byte alertType;
    static Compressor heroStats;
    public static String[][] labelTable;
    static int maxSlots;
    static int maxLevel;
    /**
     * Only the first damageBase entries are read; each is used as a row id into triggerData,
     * eventData and frameFlags.
     */
    static int[] activeTriggers;
    /**
     * Gives how many leading entries of activeTriggers are live; refreshControls also shows it as
     * the text of group 6, entry 2.
     */
    static int damageBase;
    static short[][] triggerData;
    static byte[][][] frameFlags;
    static short[][][][] eventData;
    public static boolean alertShown;
    static short[][][] frameData;
    private static int innerCounter;
    /**
     * The entity chosen by cycleSelection, or null after it is released.
     */
    public static Entity target;
    /**
     * The kind of the last chosen target; each scan of the group starts at the next slot after it,
     * wrapping modulo 8.
     */
    public static byte anchorIndex;
    /**
     * Set by refreshControls when any active trigger has column 8 equal to 1.
     */
    private static boolean hasTarget;
    static boolean inMode;
    /**
     * The layout mode last passed to buildPanel (0 to 3); it selects the row count and how each
     * row is filled.
     */
    static int mode2;
    public static int[][] unitTable;
    public static int[][] itemTable2;
    /**
     * In mode 1 this maps each row to its position in stat table 2; mode 1 builds 6 rows, which
     * exactly fills the array.
     */
    public static final int[] orderIndex = new int[6];
    public static byte[] dropTableB;
    static int slotCount;
    public static Config painter;
    /**
     * buildPanel writes four entries here (x, y, width, height of group 13, entry 10), so it must
     * hold at least four.
     */
    public static int[] colors;
    public static int originX;
    public static int originY;
    public static int scrollIndex;
    /**
     * Reset to -1000 per row only in modes 0 and 1; other modes leave the previous array in place.
     */
    static int[] slotHealth;
    /**
     * handleAction ignores any action equal to this value.
     */
    static int lastIndex;
    /**
     * Reallocated on each buildPanel call that has rows, at three bytes per row.
     */
    public static byte[] tempBuffer;
    /**
     * When true, list rows skip the level-gated branch and are always filled as available.
     */
    static boolean suppressAlerts;
    static int enemyCount;

    /**
     * Each step can overwrite what an earlier step set, so the last matching block decides the
     * final state. Everything is first switched off, then turned back on as conditions allow.
     */
    static void refreshControls() {
        setEnabled(6, 5, false);
        setVisible(6, 2, false);
        setEnabled(6, 1, false);
        setEnabled(6, 4, false);
        setValue(6, 0, 19, 13);

        if (isIntroShown()) {
            // The count of active triggers becomes the text of entry 2; with zero triggers, that
            // entry and entry 1 are switched off again.
            setLabel(6, 2, damageBase + "");
            if (damageBase == 0) {
                setVisible(6, 2, false);
                setEnabled(6, 1, false);
            }
            hasTarget = false;
            // Stops at the first active trigger whose column 8 is 1. For example, with
            // activeTriggers {4, 9}, damageBase 2 and triggerData[9][8] == 1, the loop sets
            // hasTarget on its second pass and enables entry 4.
            for (int i = 0; i < damageBase; i++) {
                if (triggerData[activeTriggers[i]][8] == 1) {
                    hasTarget = true;
                    break;
                }
            }
            if (hasTarget) {
                setEnabled(6, 4, true);
            }
        }

        // Runs only when isPanelOpen is false for 6, 33 and 16. Entries 0 and 3 then follow "intro
        // shown and no enemies left", and entries 1, 4 and 2 follow row 0's active state,
        // overriding the earlier settings.
        if (!isPanelOpen(6) && !isPanelOpen(33) && !isPanelOpen(16)) {
            setChecked(6, 0, isIntroShown() & enemyCount <= 0);
            setChecked(6, 3, isIntroShown() & enemyCount <= 0);
            boolean enable = isRowActive(6, 0);
            setEnabled(6, 1, enable);
            setEnabled(6, 4, enable);
            setVisible(6, 2, enable);
        }

        // Precedence groups this as (maxLevel >= maxSlots & damageBase <= 0) || (stats[7] >= 99 &&
        // damageBase <= 0), so both cases need no active triggers. For example, maxLevel 5,
        // maxSlots 5 and damageBase 0 match.
        if (maxLevel >= maxSlots & damageBase <= 0 || heroStats.stats[7] >= 99 && damageBase <= 0) {
            setValue(6, 0, 10, 0);
            setVisible(6, 2, false);
        }
    }

    /**
     * Works in three ways. With ent null, it searches for a candidate. With force true, it tries
     * to make ent the target. With force false, it releases ent if it is the target, then searches
     * for a replacement. Every candidate found re-enters the loop as a forced request, at priority
     * 1 for alerted entities and 0 otherwise.
     */
    public static void cycleSelection(boolean force, Entity ent, byte priority) {
        // Each candidate found restarts the outer loop with that entity as the one to select.
        outer:
        while (true) {
            // Without the intro shown, the call changes nothing.
            if (!isIntroShown()) {
                break;
            }
            if (ent == null) {
                // With anchorIndex 3, slots are visited in the order 4, 5, 6, 7, 0, 1, 2, 3, so
                // the current anchor comes last. The first pass takes only alerted entities:
                // animation 37/38 with command -1, or 20/21 with command at least 0.
                Entity[] group = Entity.grid[0][0];
                for (int i = 0; i < group.length; i++) {
                    int idx = (anchorIndex + (byte) i + 1) % 8;
                    if (group[idx] != null) {
                        if (group[idx].command == -1 && group[idx].secondaryAnim != null && group[idx].alerted && (group[idx].secondaryAnim.animId == 37 || group[idx].secondaryAnim.animId == 38)) {
                            ent = group[idx];
                            force = true;
                            priority = 1;
                            continue outer;
                        }
                        if (group[idx].command > -1 && group[idx].secondaryAnim != null && group[idx].alerted && (group[idx].secondaryAnim.animId == 20 || group[idx].secondaryAnim.animId == 21)) {
                            ent = group[idx];
                            force = true;
                            priority = 1;
                            continue outer;
                        }
                    }
                }
                // A second pass accepts any entity with command -1 at priority 0.
                for (int i = 0; i < group.length; i++) {
                    int idx = (anchorIndex + (byte) i + 1) % 8;
                    if (group[idx] != null && group[idx].command == -1) {
                        ent = group[idx];
                        force = true;
                        priority = 0;
                        continue outer;
                    }
                }
                // No candidate was found, so target keeps its value.
                return;
            }
            if (force) {
                // ent is accepted only if its command is -1 or below, or if it is alerted with
                // animation 20 or 21; otherwise the call returns with nothing changed.
                if (ent.command <= -1 || (ent.secondaryAnim != null && ent.alerted && (ent.secondaryAnim.animId == 20 || ent.secondaryAnim.animId == 21))) {
                    if (target != null) {
                        // An existing target is never replaced by a priority-0 request. A
                        // priority-1 request also fails when a different current target is itself
                        // alerted with animation 37/38 or 20/21.
                        if (priority != 1) {
                            return;
                        }
                        if (target != ent && (target.secondaryAnim != null && target.alerted && (target.secondaryAnim.animId == 37 || target.secondaryAnim.animId == 38) || target.secondaryAnim != null && target.alerted && (target.secondaryAnim.animId == 20 || target.secondaryAnim.animId == 21))) {
                            return;
                        }
                    }
                    target = ent;
                    anchorIndex = ent.kind;
                    setValue(6, 7, 6, target.kind);
                    // base becomes 1 if some active trigger has an inner step (neither the first
                    // nor the last) whose first event has opcode 118, whose frame flag 1 is 0, and
                    // whose value falls in this target's block of eight. For example, kind 2 gives
                    // 16..23, so a value of 19 matches.
                    int base = 0;
                    for (int i = 0; i < damageBase; i++) {
                        int id = activeTriggers[i];
                        int start = 8 * target.kind;
                        int end = start + 8 - 1;
                        for (int j = 0; j < eventData[id].length; j++) {
                            if (j != 0 && j != eventData[id].length - 1 && eventData[id][j].length > 0 && eventData[id][j][0][0] == 118 && frameFlags[id][j][1] == 0) {
                                short value = eventData[id][j][0][3];
                                // Equivalent to start <= value <= end.
                                if (end + 1 > value && start - 1 < value) {
                                    base = 1;
                                    break;
                                }
                            }
                        }
                        if (base != 0) {
                            break;
                        }
                    }
                    boolean a37 = target.secondaryAnim != null && target.alerted && (target.secondaryAnim.animId == 37 || target.secondaryAnim.animId == 38);
                    boolean a20 = target.secondaryAnim != null && target.alerted && (target.secondaryAnim.animId == 20 || target.secondaryAnim.animId == 21);
                    boolean free = target.command == -1;
                    // While Entity.cycle is 1 or 2, entries 6 to 9 are left as they are.
                    if ((base != 0 || a37 || free || a20) && Entity.cycle != 2 && Entity.cycle != 1) {
                        setChecked(6, 6, true);
                        setEnabled(6, 7, true);
                        if (base != 0 || a37 || a20) {
                            setEnabled(6, 8, true);
                            setEnabled(6, 9, true);
                        }
                        // Later settings override earlier ones, so a matching trigger's 81 gives
                        // way to 63 or 39 when the target is also alerted.
                        if (base != 0) {
                            setValue(6, 9, 6, 81);
                        }
                        if (a37) {
                            setValue(6, 9, 6, 63);
                        }
                        if (a20) {
                            setValue(6, 9, 6, 39);
                        }
                    }
                    return;
                }
                return;
            } else {
                // A release request for an entity that is not the current target does nothing.
                if (target != ent) {
                    return;
                }
                target = null;
                setChecked(6, 6, false);
                setEnabled(6, 7, false);
                setEnabled(6, 8, false);
                setEnabled(6, 9, false);
                Entity[] group = Entity.grid[0][0];
                // Repeats the search but skips the released entity. Finding an alerted
                // animation-37/38 entity always sets alertShown and cooldown 500 before it is
                // retried as a priority-1 request. Because target is now null, that request is
                // accepted if it passes the command check.
                for (int i = 0; i < group.length; i++) {
                    int idx = (anchorIndex + (byte) i + 1) % 8;
                    if (group[idx] != null && group[idx] != ent) {
                        if (group[idx].command == -1 && group[idx].secondaryAnim != null && group[idx].alerted && (group[idx].secondaryAnim.animId == 37 || group[idx].secondaryAnim.animId == 38)) {
                            if (group[idx].secondaryAnim.animId == 37 || group[idx].secondaryAnim.animId == 38) {
                                alertShown = true;
                                cooldown = 500;
                            }
                            ent = group[idx];
                            force = true;
                            priority = 1;
                            continue outer;
                        }
                        if (group[idx].command > -1 && group[idx].secondaryAnim != null && group[idx].alerted && (group[idx].secondaryAnim.animId == 20 || group[idx].secondaryAnim.animId == 21)) {
                            ent = group[idx];
                            force = true;
                            priority = 1;
                            continue outer;
                        }
                    }
                }
                for (int i = 0; i < group.length; i++) {
                    int idx = (anchorIndex + (byte) i + 1) % 8;
                    if (group[idx] != null && group[idx].command == -1) {
                        ent = group[idx];
                        force = true;
                        priority = 0;
                        continue outer;
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns one value per index. The value is 999 unless the unit exists with command 100 or
     * level 102, and command 100 takes precedence. For example, duration 5000, startTime 1000 and
     * gameTime 3500 give 2500. A past deadline gives a negative value, and a null array gives an
     * empty result.
     */
    public static int[] computeRemainingTimes(byte[] indices) {
        int[] result = new int[indices == null ? 0 : indices.length];
        if (indices != null) {
            for (int i = 0; i < indices.length; i++) {
                result[i] = 999;
                Entity e;
                if ((e = Entity.getUnit((int) indices[i])) != null && (e.command == 100 || e.level == 102)) {
                    if (e.command == 100) {
                        result[i] = e.duration - (int) (gameTime - e.startTime);
                    } else if (e.level == 102) {
                        result[i] = e.timeoutMs - (int) (gameTime - e.lastTick);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lays out the group-23 list for mode 0 to 3. It first switches the group-13 header entries,
     * then sizes painter, then replicates and positions the 39-entry row template, and finally
     * fills each row according to the mode.
     */
    static void buildPanel(int mode) {
        inMode = true;
        mode2 = mode;
        // Entries 5 to 9 of group 13 are all cleared first; each mode then marks its own pair.
        for (int i = 5; i < 10; i++) {
            GameScreen.clearMarked(13, i, false);
        }
        setVisible(13, 28, false);
        setEnabled(13, 27, false);

        switch (mode) {
            case 1:
                GameScreen.clearMarked(13, 7, true);
                GameScreen.clearMarked(13, 8, true);
                break;
            case 2:
                GameScreen.clearMarked(13, 5, true);
                GameScreen.clearMarked(13, 8, true);
                break;
            case 3:
                GameScreen.clearMarked(13, 9, true);
                GameScreen.clearMarked(13, 8, true);
                // This is the same condition that gives mode 3 a row count of 0; in that case
                // entry 28 shows text 105 and entry 27 is enabled.
                if (Entity.frameData2 ==null || Entity.frameData2[0] == 100) {
                    setVisible(13, 28, true);
                    setLabel(13, 28, getTextByIndex(105));
                    setEnabled(13, 27, true);
                }
                break;
        }

        // Fields 5 and 6 of group 13, entry 12, give the cell size; one is added to each for the
        // painter's cell and row spacing.
        int px = frameData[13][12][5];
        int py = frameData[13][12][6];
        painter.refresh();
        painter.clear();
        painter.setColumns(1);
        painter.setWidth(frameData[13][10][5]);
        painter.setHeight(frameData[13][10][6]);

        int count;
        switch (mode2) {
            case 0:
                // One row per character kind of table 1.
                count = getStatTable(1).length;
                break;
            case 1:
                count = 6;
                break;
            case 2:
                count = 7;
                break;
            case 3:
                count = ((Entity.frameData2 == null ||  Entity.frameData2[0] == 100) ? 0 : Entity.frameData2.length);
                break;
            default:
                count = -1;
                break;
        }

        painter.setItemCount(count);
        slotCount = count;
        // The two entries 25 and 26 are enabled only when there are more than four rows.
        setEnabled(13, 25, slotCount > 4);
        setEnabled(13, 26, slotCount > 4);
        painter.setCellWidth(px + 1);
        painter.setCellHeight(py + 1);
        painter.setRowWidth(frameData[13][10][7] + px);
        painter.setRowHeight(py + 1);

        resetRows(23);

        if (mode2 == 0 || mode2 == 1) {
            slotHealth = new int[count];
            for (int i = 0; i < count; i++) {
                slotHealth[i] = -1000;
            }
        }

        // For example, with a 39-entry template and 3 rows, the group is resized to 39 + 78 = 117
        // entries. With no rows it is resized to zero and the fill steps are skipped.
        if (count == 0) {
            GameScreen.resizeRecordTable(23, 0);
        } else {
            GameScreen.resizeRecordTable(23, frameData[23].length + 39 * (count - 1));

            if (!isIntroShown()) {
                setChecked(23, 8, false);
            } else {
                setChecked(23, 8, true);
            }

            if (mode2 == 1) {
                // orderIndex[i] becomes the position in stat table 2 whose column 0 equals the
                // slot id of row i, or -1 if there is none.
                int size = count;

                for (int i = 0; i < size; i++) {
                    int slotId = getSlotId(10, i, 2);
                    int[][] slotArr = getStatTable(2);

                    int posIdx = -1;
                    for (int j = 0; j < slotArr.length; j++) {
                        if (slotArr[j][0] == slotId) {
                            posIdx = j;
                            break;
                        }
                    }

                    orderIndex[i] = posIdx;
                }

                // A matching id is swapped one step later, then met again at the next j, so it
                // bubbles to the end. For example, {7, 4, 2} with drop id 7 becomes {4, 7, 2},
                // then {4, 2, 7}.
                if (dropTableB != null) {
                    for (int i = 0; i < dropTableB.length; i++) {
                        for (int j = 0; j < size; j++) {
                            boolean acted = false;
                            if (orderIndex[j] == dropTableB[i]) {
                                acted = true;
                            }
                            if (acted && j + 1 < size) {
                                int first = orderIndex[j];
                                int second = orderIndex[j + 1];
                                orderIndex[j] = second;
                                orderIndex[j + 1] = first;
                            }
                        }
                    }
                }
            }

            tempBuffer = null;
            tempBuffer = new byte[count * 3];

            // Entries 9 to 17 of group 23 are active only in mode 0. Other modes also switch off
            // entries 18 to 20, and mode 3 unchecks entry 8.
            boolean visible = mode2 == 0;

            for (int i = 0; i < 3; i++) {
                setEnabled(23, i + 9, visible);
                setVisible(23, i + 12, visible);
                setEnabled(23, i + 15, visible);
            }
            if (mode2 != 0) {
                setEnabled(23, 18, false);
                setEnabled(23, 19, false);
                setVisible(23, 20, false);

                if (mode2 == 3) {
                    setChecked(23, 8, false);
                }
            }

            // Rows after the first copy template entries 0 to 38 to r*39+i and shift fields 2 and
            // 3 by the painter position of row r. For example, row 2, entry 5 lands at entry 83.
            for (int r = 0; r < count; r++) {
                if (r != 0) {
                    for (int i = 0; i < 39; i++) {
                        GameScreen.copyLayer(23, i, r * 39 + i);
                        short baseX = frameData[23][i][2];
                        short baseY = frameData[23][i][3];

                        setValue(23, r * 39 + i, 2, baseX + painter.itemX(r));
                        setValue(23, r * 39 + i, 3, baseY + painter.itemY(r));
                    }
                }
            }

            // In mode 1, entries 26 to 36 and entry 38 are moved left by their offset from entry
            // 0's x, so they line up with the row start. In mode 2, entries 19 and 20 are placed
            // per row, and entry 36 takes template entry 8's position.
            for (int r = 0; r < count; r++) {
                if (mode2 != 0) {
                    if (mode2 == 1) {
                        GameScreen.clearMarked(23, 1 + r * 39, true);

                        int offA = (frameData[23][26][2] - frameData[23][0][2]);
                        int offB = (frameData[23][38][2] - frameData[23][0][2]);

                        for (int i = 26; i < 37; i++) {
                            short baseX = frameData[23][i][2];
                            short baseY = frameData[23][i][3];
                            setValue(23, r * 39 + i, 2, baseX - offA + painter.itemX(r));
                            setValue(23, r * 39 + i, 3, baseY + painter.itemY(r));
                        }
                        short baseX = frameData[23][38][2];
                        short baseY = frameData[23][38][3];
                        setValue(23, r * 39 + 38, 2, baseX - offB + painter.itemX(r));
                        setValue(23, r * 39 + 38, 3, baseY + painter.itemY(r));
                    } else if (mode2 == 2) {
                        GameScreen.clearMarked(23, 1 + r * 39, true);

                        short baseX = frameData[23][19][2];
                        short baseY = frameData[23][19][3];
                        setValue(23, r * 39 + 19, 2, baseX + painter.itemX(r));
                        setValue(23, r * 39 + 19, 3, baseY + painter.itemY(r));

                        short baseX2 = frameData[23][20][2];
                        short baseY2 = frameData[23][20][3];
                        setValue(23, r * 39 + 20, 2, baseX2 + painter.itemX(r));
                        setValue(23, r * 39 + 20, 3, baseY2 + painter.itemY(r));

                        short baseX3 = frameData[23][8][2];
                        short baseY3 = frameData[23][8][3];
                        setValue(23, r * 39 + 36, 2, baseX3 + painter.itemX(r));
                        setValue(23, r * 39 + 36, 3, baseY3 + painter.itemY(r));
                    }
                }

                int x = -1;
                int y = -1;
                int x2 = -1;
                int y2 = -1;

                boolean acted = false;

                switch (mode2) {
                    case 1:
                        int index2 = orderIndex[r];

                        // Column 44 selects the label text, and columns 9, 10 and 12 are copied
                        // into fields 18 to 20 of both entry 0 and entry 26.
                        y = unitTable[index2][44];
                        x = unitTable[index2][9];
                        x2 = unitTable[index2][10];
                        y2 = unitTable[index2][12];

                        setValue(23, 0 + r * 39, 18, x);
                        setValue(23, 0 + r * 39, 19, x2);
                        setValue(23, 0 + r * 39, 20, y2);

                        setValue(23, 26 + r * 39, 18, x);
                        setValue(23, 26 + r * 39, 19, x2);
                        setValue(23, 26 + r * 39, 20, y2);

                        setLabel(23, 6 + r * 39, labelTable[1][y]);

                        int ax = unitTable[index2][16];
                        int ticks = unitTable[index2][34];
                        int ticks2 = unitTable[index2][27];
                        int bx = unitTable[index2][28];
                        int by = unitTable[index2][40];

                        String hourStr = getTextByIndex(129);
                        String minStr = getTextByIndex(130);
                        String secStr = getTextByIndex(131);

                        // Durations are shown as whole units, truncated: 7260 gives 2 hours, 150
                        // gives 2 minutes, and 45 gives 45 seconds.
                        String buf = "";
                        if (ticks >= 60) {
                            if (ticks >= 3600) {
                                int cnt = ticks / 3600;
                                buf = cnt + hourStr;
                            } else {
                                int cnt = ticks / 60;
                                buf = cnt + minStr;
                            }
                        } else {
                            buf = ticks + secStr;
                        }

                        String buf2 = "";
                        if (ticks2 >= 60) {
                            if (ticks2 >= 3600) {
                                int cnt = ticks2 / 3600;
                                buf2 = cnt + hourStr;
                            } else {
                                int cnt = ticks2 / 60;
                                buf2 = cnt + minStr;
                            }
                        } else {
                            buf2 = ticks2 + secStr;
                        }

                        setLabel(23, 37 + r * 39, buf);
                        setLabel(23, 32 + r * 39, ax + "");
                        setLabel(23, 34 + r * 39, bx + "");
                        setLabel(23, 35 + r * 39, by + "");
                        setLabel(23, 33 + r * 39, buf2 + "");

                        GameScreen.drawNumberCell(unitTable, r, index2, 20);

                        // Setting i to the length ends the loop right after a match, so acted
                        // keeps true.
                        if (dropTableB != null) {
                            for (int i = 0; i < dropTableB.length; i++) {
                                acted = orderIndex[r] == dropTableB[i];
                                if (acted) {
                                    i = dropTableB.length;
                                }
                            }
                        }
                        // The row is locked when the unit's column 43 exceeds heroStats.stats[7].
                        // Text 122 then shows the required value in place of "#1", the text
                        // entries get field 8 set to 8, and entry 0 gets 51. Otherwise column 20
                        // is shown as a number and these fields get 0, 55 and 56.
                        if (unitTable[index2][43] > heroStats.stats[7] && !suppressAlerts) {
                            setLabel(23, 23 + r * 39, replaceToken(getTextByIndex(122), "#1", unitTable[index2][43] + ""));
                            setEnabled(23, 18 + r * 39, true);
                            GameScreen.setMarked(23, 0 + r * 39, true);
                            GameScreen.setMarked(23, 1 + r * 39, false);
                            setChecked(23, 8 + r * 39, true);
                            setChecked(23, 1 + r * 39, false);

                            setValue(23, 6 + r * 39, 8, 8);
                            setValue(23, 33 + r * 39, 8, 8);
                            setValue(23, 35 + r * 39, 8, 8);
                            setValue(23, 34 + r * 39, 8, 8);
                            setValue(23, 32 + r * 39, 8, 8);
                            setValue(23, 23 + r * 39, 8, 8);
                            setValue(23, 0 + r * 39, 6, 51);
                            setValue(23, 0 + r * 39, 8, 51);
                        } else {
                            logEvent(23, 1 + r * 39, Screen.formatNumber(unitTable[index2][20], selectedIndex, "\u00a0"));
                            GameScreen.setMarked(23, 0 + r * 39, true);
                            GameScreen.setMarked(23, 1 + r * 39, false);
                            setEnabled(23, 28 + r * 39, true);
                            if (isIntroShown()) {
                                setChecked(23, 8 + r * 39, true);
                            }

                            setValue(23, 6 + r * 39, 8, 0);
                            setValue(23, 33 + r * 39, 8, 0);
                            setValue(23, 35 + r * 39, 8, 0);
                            setValue(23, 34 + r * 39, 8, 0);
                            setValue(23, 32 + r * 39, 8, 0);
                            setValue(23, 23 + r * 39, 8, 0);
                            setValue(23, 0 + r * 39, 6, 55);
                            setValue(23, 0 + r * 39, 8, 56);
                        }

                        // Receives whether this row's unit appears in dropTableB.
                        GameScreen.verifyFunds(acted, r);
                        break;
                    case 2:
                        // Mode 2 maps the slot id through indexOfEntry and gates the row on column
                        // 18 of itemTable2.
                        int idx = GameScreen.indexOfEntry(getSlotId(10, r, 1));
                        y = itemTable2[idx][19];
                        x = itemTable2[idx][4];
                        x2 = itemTable2[idx][5];
                        y2 = itemTable2[idx][7];
                        setChecked(23, 3 + r * 39, false);
                        setValue(23, 0 + r * 39, 18, x);
                        setValue(23, 0 + r * 39, 19, x2);
                        setValue(23, 0 + r * 39, 20, y2);
                        setValue(23, 0 + r * 39, 21, y2);
                        setLabel(23, 6 + r * 39, labelTable[1][y]);

                        if (itemTable2[idx][18] > heroStats.stats[7] && !suppressAlerts) {
                            setChecked(23, 8 + r * 39, true);
                            setLabel(23, 23 + r * 39, replaceToken(getTextByIndex(122), "#1", itemTable2[idx][18] + ""));
                            setEnabled(23, 18 + r * 39, true);
                            GameScreen.setMarked(23, 0 + r * 39, true);
                            GameScreen.setMarked(23, 1 + r * 39, true);
                            setChecked(23, 1 + r * 39, false);

                            setValue(23, 6 + r * 39, 8, 8);
                            setValue(23, 23 + r * 39, 8, 8);
                            setValue(23, 0 + r * 39, 6, 51);
                            setValue(23, 0 + r * 39, 8, 51);
                        } else {
                            setChecked(23, 8 + r * 39, true);
                            GameScreen.setMarked(23, 0 + r * 39, true);
                            GameScreen.setMarked(23, 1 + r * 39, true);
                            setEnabled(23, 28 + r * 39, true);
                            GameScreen.drawNumberCell(itemTable2, r, idx, 10);

                            setValue(23, 6 + r * 39, 8, 0);
                            setValue(23, 20 + r * 39, 8, 0);
                            setValue(23, 0 + r * 39, 6, 55);
                            setValue(23, 0 + r * 39, 8, 56);
                        }
                        break;
                    case 3:
                        // Type 8 rows read itemTable2 and type 2 rows read unitTable; any other
                        // type keeps x, y, x2 and y2 at -1.
                        int id2 = Entity.frameData2[r];
                        byte type = Entity.buffer[r];
                        if (type == 8) {
                            y = itemTable2[id2][19];
                            x = itemTable2[id2][4];
                            x2 = itemTable2[id2][5];
                            y2 = itemTable2[id2][7];
                        } else if (type == 2) {
                            y = unitTable[id2][44];
                            x = unitTable[id2][9];
                            x2 = unitTable[id2][10];
                            y2 = unitTable[id2][12];
                        }

                        setValue(23, 0 + r * 39, 18, x);
                        setValue(23, 0 + r * 39, 19, x2);
                        setValue(23, 0 + r * 39, 20, y2);
                        setValue(23, 0 + r * 39, 21, y2);
                        setLabel(23, 6 + r * 39, labelTable[1][y]);

                        String timeLeft = getTextByIndex(125);
                        // When buffer2 exists, text 125 gets ": n" appended, where n is buffer2[r]
                        // for type 8 rows and 1 for all others.
                        if (Entity.buffer2 != null) {
                            byte t = 1;
                            if (Entity.buffer[r] == 8) {
                                t = Entity.buffer2[r];
                            }
                            timeLeft += ": " + t;
                        }

                        setValue(23, 1 + r * 39, 18, -1);
                        setValue(23, 1 + r * 39, 15, 0);
                        logEvent(23, 1 + r * 39, timeLeft);
                        setChecked(23, 8 + r * 39, false);
                        // Mode 3 rows always pass false.
                        GameScreen.verifyFunds(false, r);
                        break;
                    default:
                        break;
                }
            }
        }

        painter.setWrap(false);
        painter.setVisible(true);
        // The list origin and bounds come from group 13, entries 12 and 10. scrollIndex is reset
        // so the rebuilt list starts at its first row.
        originX = frameData[13][12][2];
        originY = frameData[13][12][3];
        colors[0] = frameData[13][10][2];
        colors[1] = frameData[13][10][3];
        colors[2] = frameData[13][10][5];
        colors[3] = frameData[13][10][6];
        painter.refresh();
        scrollIndex = 0;
    }

    /**
     * Repeating lastIndex is ignored. Only ids with id % 3 == 0 act, including negative multiples
     * of three; they switch channel 35 and then call showLevelInfo with the action.
     */
    static void handleAction(int action, int id) {
        if (action ==lastIndex) {
            return;
        }
        switch (id % 3) {
            case 0:
                selectChannel(35, false);
                GameScreen.showLevelInfo(action);
                break;
        }
    }

}
