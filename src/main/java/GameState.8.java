import javax.microedition.midlet.MIDlet;

public class GameState extends Display2 implements Drawable, Drawable2, Tickable {

    public static int initialSlot = (initialSlotTable = new int[]{0})[0];
    public static long accumulatedTimeMs;
    public static long elapsedTime2;
    public static int count;
    public static int eventCount;
    public static Sprite[][] sprites;
    public static short[] tileData = new short[1600];
    public static int cooldown = -1;
    public static boolean fadeOut = false;
    public static boolean firstShow = true;
    public static int focusIndex = -1;
    /* 拟定焦点索引 */
    private static int pendingFocus = -1;
    static final short[][] emptyRoutes = {new short[0], new short[0]};
    public static byte animState = 0;
    static boolean cheatActive;
    public static String versionString;
    /* 阵列旗标 */
    public static byte[] clearFlags;
    private static String baseUrl;
    static boolean stageCompleted;
    /* 索引编码表 */
    static final int[] encodingTable;
    /* slot索引 */
    static final int slotCount2;
    /* 激活使用者 */
    static boolean[] activeFlags;
    /* 上一次激活使用者 */
    static boolean[] prevActiveFlags;
    private static boolean[] pausedFlags;
    /* 任务参数 */
    static int[][] taskParams;
    /* 任务标志 */
    static int[] taskFlags;
    /* 数量 */
    private static int[] pendingCounts;
    /* 标志 */
    static byte[] flags;
    /* 当前事件 */
    static int[][] curEvent;
    /* 显示标题 */
    static String[] menuTitles;
    static String[] menuSubtitles;
    /* 帮助说明 */
    static String[] menuHelp;
    /* 标题 */
    static String currentTitle;
    /* 子标题 */
    static String currentSubtitle;
    /* 帮助 */
    static String currentHelp;
    /* 菜单x偏移 */
    static int menuOffsetX;
    /* 菜单y偏移 */
    static int menuOffsetY;
    /* 菜单个数 */
    static int menuCount;

    /**
     * -1 asks whether any slot is active; other values must be 0 to slotCount2-1.
     */
    static boolean isActive(int i) {
        if (i == -1) {
            for (int i1 = 0; i1 < slotCount2; i1++) {
                if (activeFlags[i1])
                    return true;
            }

            return false;
        } else {
            return activeFlags[i];
        }
    }

    static void setActive(int index, boolean active) {
        prevActiveFlags[index] = activeFlags[index];
        activeFlags[index] = active;
    }

    static void setActiveSimple(int index, boolean active) {
        applyActive(index, active, false);
    }

    static void changeActive(int index, boolean active, boolean flag1) {
        applyActive(index, active, flag1);
    }

    static void applyActive(int index, boolean active, boolean flag1)
    {
        if (active) {
            if (index == 20) {
                MenuScreen.loadSound(initialSlot, 9);
            } else if (index == 21) { /* version */
                MenuScreen.loadSound(initialSlot, 10);
                String info = textFromCode(10240);
                if (info != null) {
                    // Only the first '%' is replaced by the MIDlet-Version property; with no '%'
                    // or no text, versionString keeps its old value.
                    int i = info.indexOf('%');
                    if (i != -1)
                        versionString = new StringBuffer()
                                .append(info.substring(0, i))
                                .append(((MIDlet) GloftDMKP.midlet)
                                        .getAppProperty("MIDlet-Version"))
                                .append(info.substring(i + 1)).toString();
                }
            }
        }
        if (!active) {
            byte stopSounds[] = {9, 10, 14, 15, 21, 32, 50, 44, 13, 38};
            int code_03 = encodingTable[index];
            for (int i1 = 0; i1 < stopSounds.length; i1++) {
                // Matched against the slot's encoded value, not the slot index; other codes run no
                // phase on close.
                if (stopSounds[i1] != code_03)
                    continue;
                MenuScreen.runPhase(code_03);
                break;
            }
        } else {
            if (index == 34)
                loadBlock(5);
            else if (index == 35 || index == 36)
                loadBlock(3);
            else if (index == 22)
                loadBlock(2);
            else if (index == 15)
                loadBlock(1);
            else if (index == 7)
                loadBlock(4);
            else if (index == 17 || index == 0)
                loadBlock(6);
            else if (index == 38)
                loadBlock(7);
            else if (index == 20)
                loadBlock(8);
            else if (index == 19)
                loadBlock(2);
            prepareEvent(encodingTable[index]);
        }
        taskFlags[index] = 0;
        // When deactivating with flag1 set, the active flag is left on, so the block below still
        // sees it set and queues action 7 instead of clearing the slot here.
        if (active || !active && !flag1)
            setActive(index, active);
        if (active) {
            int i1 = encodingTable[index];
            MenuScreen.saveStructureTree();
            resetEvent(encodingTable[index]);
            taskParams[index][0] = 0;
            taskParams[index][1] = 0;
            taskFlags[index] = 0;
            queueAction(i1, 0);
            pendingCounts[index]++;
            triggerEvents(15, encodingTable[index], -1, -1);
            int focus = encodingTable[index];
            // A focus that MenuScreen places after this slot is stashed and cleared; the next
            // deactivation restores it.
            if (focusIndex != -1
                    && focusIndex != focus
                    && MenuScreen.indexOfValue(focusIndex) > index) {
                pendingFocus = focusIndex;
                clearPendingTarget();
            }
        }
        if (!active && pendingFocus != -1) {
            setPendingTarget(pendingFocus);
            pendingFocus = -1;
        }
        if (flag1 && activeFlags[index]) {
            int code = encodingTable[index];
            if (active)
                queueAction(code, 6);
            else
                queueAction(code, 7);
        }
        // If a call above cleared the slot again, prev is forced false so applyPendingChanges sees
        // no active-to-inactive edge and fires no close events.
        if (active && !activeFlags[index])
            prevActiveFlags[index] = false;
    }

    private static void applyPendingChanges() {
        int i = slotCount2 - 1;
        // Finds the lowest previously active slot with task bit 4; slots above it count as
        // resumed. With none found, every previously active slot qualifies.
        for (int j1 = 0; j1 < slotCount2; j1++) {
            if (!prevActiveFlags[j1] || (taskFlags[j1] & 4) == 0)
                continue;
            i = j1;
            break;
        }

        for (int j = slotCount2 - 1; j >= 0; j--) {
            // Slots flagged 1 are skipped whole, prev included, so their pending edge fires on a
            // later pass.
            if (flags[j] == 1)
                continue;
            int eventId = encodingTable[j];
            if (j > i || !prevActiveFlags[j]) {
                if (pausedFlags[j]) {
                    pausedFlags[j] = false;
                    notifyEvent(eventId, 10, 0);
                }
            } else {
                if (false == pausedFlags[j]) {
                    pausedFlags[j] = true;
                    notifyEvent(eventId, 9, 0);
                }
                if (activeFlags[j]) {
                    int index = j;
                    int event = encodingTable[j];
                    // Only the focused slot draws while a focus is set; event 3 goes out only when
                    // no focus limits drawing.
                    if (firstShow || focusIndex == -1 || focusIndex == event) {
                        if (firstShow || focusIndex == -1)
                            notifyEvent(event, 3, 0);
                        drawGroup(event, taskParams[index][0],
                                taskParams[index][1]);
                        notifyEvent(event, 4, 0);
                        // firstShow ends once the focused slot has drawn outside animState 1.
                        if (firstShow && focusIndex == event
                                && animState != 1)
                            firstShow = false;
                    }
                    if (j == 22)
                        stageCompleted = true;
                }
            }
            if (prevActiveFlags[j] && !activeFlags[j]) {
                // Each activation added one to pendingCounts, so a close sends one event 1 per
                // activation, then event 14.
                while (pendingCounts[j] > 0) {
                    pendingCounts[j]--;
                    notifyEvent(eventId, 1, 0);
                }
                triggerEvents(14, eventId, -1, -1);
            }
            // Updated after the checks so each transition fires exactly once.
            prevActiveFlags[j] = activeFlags[j];
        }

        for (int k = 0; k < clearFlags.length; k++)
            clearFlags[k] = 0;

    }

    static void showMessage(int i, String s) {
        addMenuItemEx(i, s, -1, -1, null);
    }

    static void addMenuItem(int i, String s, int j) {
        addMenuItemEx(i, s, j, -1, "");
    }

    static void addMenuItemWithHelp(String s, String s1) {
        addMenuItemEx(3, s, 25, -1, s1);
    }

    static void addMenuItemEx(int i, String s, int j, int k, String s1) {
        addMenuEntry(i, s, j, k, s1, -1, -1, "");
    }

    static void addMenuEntry(int i, String s, int j, int k, String s1, int l, int i1, String s2) {
        if (isActive(40)) {
            applyActive(40, false, false);
        }
        // At most 14 entries; further calls are dropped with no error. Rows need at least 7
        // columns.
        if (menuCount < 14) {
            int idx = menuCount;
            curEvent[menuCount][0] = i;
            curEvent[menuCount][1] = 1;
            curEvent[menuCount][6] = 0;
            curEvent[menuCount][2] = j;
            curEvent[menuCount][4] = k;
            curEvent[menuCount][3] = 0;
            menuTitles[menuCount] = s;
            menuSubtitles[menuCount] = s1;
            menuHelp[menuCount] = s2;
            menuCount++;
            // Title texts always come from entry 0, while the offsets take the latest call's
            // values.
            currentTitle = menuTitles[0];
            currentSubtitle = menuSubtitles[0];
            currentHelp = menuHelp[0];
            menuOffsetX = l;
            menuOffsetY = i1;
            // Only the first entry triggers the startup choice.
            if (menuCount == 1)
                MenuScreen.applyStartupChoice();
        }
    }
    /* 打开 */
    static void openLanguageUrl() {
        // The language is appended with '&', so baseUrl must already hold a query part.
        String url = new StringBuffer().append(baseUrl)
                .append("&lg=")
                .append("en")
                .toString();
        Display2.openUrl(url);
    }

}
