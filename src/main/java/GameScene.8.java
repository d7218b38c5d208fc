/*
 * Tracks slot activation with two boolean arrays: keyHeld holds the current state and itemFlags2
 * the state seen at the last refresh. applySlotDetail changes a slot and runs its activation side
 * effects, while refreshSlots compares the two arrays to fire show, hide, update and teardown
 * events, then copies keyHeld into itemFlags2. A focused slot lying behind a newly activated one
 * is deferred and restored on the next deactivation. The logging helpers all feed enqueueEventAt,
 * which appends to a fixed queue and starts processing only when its first entry arrives.
 */
import java.util.Arrays;

// Slot lifecycle: enable/disable, applySlotDetail (activate/deactivate with all side effects),
// refreshSlots (ordered visibility/update pass per slot), and the queue of pending notices.
public class GameScene extends Screen implements GameTables, Renderable, Updatable {

    public static boolean isLoading = false;

    public static long frameStartTime;

    public static int selectedIndex2 = -1;

    public static short[] cellFlags = new short[1600];

    static long elapsedMillis = 0L;
    public static boolean allowRedraw = true;
    public static int focusSlot = -1;
    private static int deferredSlot = -1;

    static int cameraY = 0;
    static int[] buffer = new int[5];
    public static boolean sceneCanRestart;
    static byte[] scratch;
    public static byte mode = 0;
    private static byte ownerMode = 0;
    public static int FLAG_TOUCH = 1;
    public static byte[] dirtyMarks;

    public static boolean dialogOpen;
    static String baseUrl;
    static boolean reachedGoal;

    static int[] eventDelays;
    static int slotCount2;
    static boolean[] keyHeld;
    static boolean[] itemFlags2;
    private static boolean[] slotShown;
    static int[][] actionTimers;
    static int[] slotState;
    private static int[] slotCounter;
    static byte[] cellVisited;
    static int[][] eventRows;
    static String[] eventNames;
    static String[] eventTexts;
    static String[] eventExtras;
    static String firstName;
    static String firstText;
    static String firstExtra;
    private static int lastX;
    private static int lastY;
    static int enemyCount;
    public static int[] lookupTable;

    static int getSlotId(int slot) {
        return eventDelays[slot];
    }

    /**
     * A slot of -1 asks whether any of the first slotCount2 slots is active; any other value reads
     * that slot directly.
     */
    static boolean isSlotActive(int slot) {
        if (slot == -1) {
            for (int i = 0; i < slotCount2; i++)
                if (keyHeld[i]) return true;
            return false;
        } else {
            return keyHeld[slot];
        }
    }

    static void setSlotActive(int slot, boolean on) {
        // The old state is kept in itemFlags2 so that refreshSlots can detect the on-to-off
        // transition.
        itemFlags2[slot] = keyHeld[slot];
        keyHeld[slot] = on;
    }

    static void applySlot(int slot, boolean on) {
        applySlotDetail(slot, on, false, 0);
    }

    static void applySlotNotify(int slot, boolean on, boolean notify) {
        applySlotDetail(slot, on, notify, 0);
    }

    private static void applySlotDetail(int slot, boolean on, boolean notify, int extra) {
        slotState[slot] = 0;
        // This equals on || !notify, so a notified deactivation leaves keyHeld unchanged; event 7
        // below is then sent only if the slot was still held.
        if (on || !on && !notify) setSlotActive(slot, on);
        if (on) {
            int id = eventDelays[slot];
            // Activation resets the slot's timers and state, fires event 0 and increments
            // slotCounter, which refreshSlots later drains with one event 1 per activation.
            GameScreen.saveStructureTree();
            clearSlot(eventDelays[slot]);
            actionTimers[slot][0] = 0;
            actionTimers[slot][1] = 0;
            slotState[slot] = 0;
            onEvent(id, 0, 0);
            slotCounter[slot]++;
            checkTriggers(15, eventDelays[slot], -1, -1);
            int currentId = eventDelays[slot];
            // a focused slot lying behind this one is put aside until this one is disabled
            if (focusSlot != -1 && focusSlot != currentId && GameScreen.findSlot(focusSlot) > slot) {
                deferredSlot = focusSlot;
                clearPendingItem();
            }
        }
        // Any deactivation, not only that of the slot which caused the deferral, hands the
        // deferred focus back as the pending item.
        if (!on && deferredSlot != -1) {
            setPendingItem(deferredSlot);
            deferredSlot = -1;
        }
        if (notify && keyHeld[slot]) {
            int id = eventDelays[slot];
            if (on) onEvent(id, 6, 0);
            else onEvent(id, 7, 0);
        }
        // If the calls above left the slot unheld, its previous-state flag is cleared so
        // refreshSlots does not treat this as a teardown.
        if (on && !keyHeld[slot]) itemFlags2[slot] = false;
    }

    private static void refreshSlots() {
        // last marks the first previously active slot with state bit 4. Slots after it are hidden:
        // if bit 4 is set on slot 3, slots 4 and up get event 10 when shown. Without such a slot,
        // all slots remain eligible.
        int last = slotCount2 - 1;
        for (int i = 0; i < slotCount2; i++) {
            if (itemFlags2[i] && (slotState[i] & 4) != 0) {
                last = i;
                break;
            }
        }
        for (int i = slotCount2 - 1; i >= 0; i--) {
            // Slots marked 1 in cellVisited are skipped entirely, including the state sync at the
            // end of the loop.
            if (cellVisited[i] == 1) continue;
            int id = eventDelays[i];
            if (i <= last && itemFlags2[i]) {
                if (false == slotShown[i]) {
                    slotShown[i] = true;
                    onEvent(id, 9, 0);
                }
                if (keyHeld[i]) {
                    int slotIndex = i;
                    int slotId = eventDelays[i];
                    // While redraw is off and a focus is set, only the focused slot is updated,
                    // and it skips event 3.
                    boolean allowed = allowRedraw || focusSlot == -1 || focusSlot == slotId;
                    if (allowed) {
                        if (allowRedraw || focusSlot == -1) {
                            onEvent(slotId, 3, 0);
                        }
                        updateSlot(slotId, actionTimers[slotIndex][0], actionTimers[slotIndex][1], 0);
                        onEvent(slotId, 4, 0);
                        // Once the focused slot has been drawn, redraw is switched off unless
                        // ownerMode is 1, so later passes update only that slot.
                        if (allowRedraw && focusSlot == slotId && ownerMode != 1)
                            allowRedraw = false;
                    }
                    if (i == 22) reachedGoal = true;
                }
            } else {
                if (slotShown[i]) {
                    slotShown[i] = false;
                    onEvent(id, 10, 0);
                }
            }
            // A slot that was active at the last refresh but is no longer held gets one event 1
            // per recorded activation, then trigger 14.
            if (itemFlags2[i] && !keyHeld[i]) {
                while (slotCounter[i] > 0) {
                    slotCounter[i]--;
                    onEvent(id, 1, 0);
                }
                checkTriggers(14, id, -1, -1);
            }
            itemFlags2[i] = keyHeld[i];
        }
        // Dirty marks are cleared once per pass, after every slot has been handled.
        Arrays.fill(dirtyMarks, (byte) 0);
    }

    static void showNotice(String text, int x, int y) {
        dialogOpen = false;
        // Clears dialogOpen and queues a type 1 entry with code 51 at the given position.
        enqueueEventAt(1, text, 51, -1, null, x, y, "");
    }

    static void logEvent(int code, String text) {
        enqueueEvent(code, text, -1, -1, null);
    }

    static void logEventWithExtra(int code, String text, String extra) {
        enqueueEvent(code, text, -1, -1, extra);
    }

    static void logEventWithCode(int code, String text, int arg) {
        enqueueEvent(code, text, arg, -1, "");
    }

    static void logNotice(String text, String extra) {
        enqueueEvent(3, text, 25, -1, extra);
    }

    static void logNoticeAt(String text, int x, String extra) {
        enqueueEvent(8, text, -1, x, extra);
    }

    private static void enqueueEvent(int type, String text, int code, int arg, String extra) {
        enqueueEventAt(type, text, code, arg, extra, -1, -1, "");
    }

    private static void enqueueEventAt(int type, String text, int code, int arg, String extra, int lastX, int lastY, String extra2) {
        // Every enqueue first turns slot 40 off without notification.
        if (isSlotActive(40)) applySlotDetail(40, false, false, 0);
        // the queue holds at most 14 entries; further ones are dropped
        if (enemyCount < 14) {
            eventRows[enemyCount][0] = type;
            eventRows[enemyCount][1] = 1;
            eventRows[enemyCount][6] = 0;
            eventRows[enemyCount][2] = code;
            eventRows[enemyCount][4] = arg;
            eventRows[enemyCount][3] = 0;
            eventNames[enemyCount] = text;
            eventTexts[enemyCount] = extra;
            eventExtras[enemyCount] = extra2;
            enemyCount++;
            // The first* fields always mirror the head of the queue, while lastX and lastY are
            // overwritten by each new entry.
            firstName = eventNames[0];
            firstText = eventTexts[0];
            firstExtra = eventExtras[0];
            GameScene.lastX = lastX;
            GameScene.lastY = lastY;
            // Processing starts only when the queue goes from empty to one entry; later entries
            // wait behind it.
            if (enemyCount == 1) {
                GameScreen.applyQueuedAction();
            }
        }
    }

    static void openBrowserUrl() {
        // Appends a fixed language parameter to baseUrl.
        String url = baseUrl + "&lg=" + "en";
        // The fetch runs on its own thread; the caller then pauses for 100 ms and ignores any
        // interruption.
        new Thread(new UrlFetchTask(url)).start();
        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }
    }
}
