/*
 * Runs the game's per-frame loop and a small state machine that every screen of the game goes
 * through. updateFrame is called once per tick: it advances game time in play states and applies a
 * pending state switch by sending leave (3) to the old state and enter (0) to the new one. It then
 * sends update (1) and paint (2) through handleStateEvent. Between these calls it plays queued
 * sounds, fires a timed delayed action, flushes pending saves chosen by saveFlags bits, and can
 * draw an FPS overlay. hideNotify and showNotify forward hide (5) and resume (4); the static
 * helpers reload animation banks and load resource slots. All state is static and shared with the
 * other game classes.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameScene extends Screen implements GameDefs, ScreenDefs, ResourceDefs {
    public static String platformName = "";
    public static int[] cellColors;
    public static boolean optionFlag;
    public static boolean redrawSplash = false;
    private static int frameCount;
    private static int fps;
    private static long fpsWindowStart;
    public static long lastTickTime;
    public static long gameTime;
    public static long timestamp;
    public static boolean showFps = false;
    public static int previousState;
    public static int currentState;
    public static int nextState;
    public static boolean stateChangePending;
    private static boolean initPending;
    private static int tickCount;
    public static int stateTime;
    private static int lastLightTick = 0;
    /**
     * Idle span, in Screen.clock units, after the last key activity before the backlight is set
     * again on matching platforms.
     */
    private static int lightInterval = 3000;
    /**
     * Remaining time before delayedAction runs; -1 means no action is scheduled. It is reduced by
     * Screen.frameDelta each frame, not by one.
     */
    public static int delayedActionTimer = -1;
    public static int delayedAction = -1;
    public static byte modeFlag = 0;
    public static Animation[][] animations;
    /**
     * Fixed table of 1600 per-cell flags, allocated once at class load.
     */
    public static short[] cellFlags = new short[1600];
    public static boolean soundEnabled;
    public static boolean extraFlag;
    public static int selectedId = -1;
    /**
     * Sound queue state: -1 in soundDelay or queuedSound means nothing is waiting. soundDelay
     * counts down once per frame, and queuedSound starts when it passes below zero.
     */
    private static int soundCooldown = -1;
    private static int soundDelay = -1;
    private static int queuedSound = -1;
    public static int currentChannel = 0;
    public static int actionCount = 0;
    public static int cameraX = 0;
    public static int animFrame = 0;
    static byte menuMode = 0;
    static int pendingValue = 0;
    static int pendingIndex = 0;
    static long elapsedMillis = 0L;
    static boolean isFirstFrame = true;
    private static int lastSaveSecond = 0;
    /**
     * Bit set of pending save groups, flushed together by updateFrame: 1 buildings, attractions
     * and structure tree, 2 character, 4 level state and quest, 8 tree, 0x10 terrain, 0x20 store
     * items and consumables.
     */
    private static int saveFlags = 0;
    public static int clearColor = 0;
    public static boolean allowRedraw = true;
    static int scrollX = 0;
    static int scrollY = 0;
    static int[] buffer = new int[5];
    static int bufferOffset;
    static byte[] mapData;
    static int dataLength;
    static int spawnCounter;
    static int columnStride;
    static int gridHeight;
    static int[][] tileMap;
    /**
     * Number of loading steps for each loadingType from 0 to 6; state 3 copies the entry into
     * loadStepCount on enter. For example, type 1 runs 38 steps and type 3 runs 3.
     */
    private static byte[] loadStepCounts = {7, 38, 1, 3, 1, 4, 9};
    public static byte loadingType;
    public static int loadingTarget = -1;
    private static int loadStep;
    private static int loadStepCount;
    public static boolean loadingStarted;
    public static boolean loadingDone;
    public static byte[] itemFlags = null;
    public static byte interrupted = 0;
    private static byte resumed = 0;
    public static int flashTimer = 0;
    public static int touchFlag = 1;
    public static int releaseFlag = 4;
    public static int pressX;
    public static int pressY;
    public static int releaseX;
    public static int releaseY;
    public static boolean needsRedraw;
    static boolean cheatEnabled;
    static boolean guardFlag;
    static byte cheatNotice;
    public static int drawCount;
    static int currentUnitId;
    public static int campaignState;
    public static byte debugCode;
    static short[][][] frameData;
    static String[][] labelTexts;
    public static Animation[] tileImages;
    static byte guardMode;
    static int restoredMode;
    private static int initialMode;
    static int lastIndex;
    public static boolean isLoading;
    public static byte summaryState;
    static byte[] statBytes;
    public static int[] valueTable;
    public static int pendingSound;
    static String supportUrl;
    static String operatorUrl;
    public static int listCursor;
    static int actionSlotCount;
    /**
     * The per-slot arrays below are sized by actionSlotCount and are allocated lazily the first
     * time a state is entered; later entries only clear them.
     */
    static boolean[] keyHeld;
    static boolean[] slotHighlighted;
    private static boolean[] slotShown;
    static int[] actionStates;
    static int[][] actionTimers;
    static int[] slotState;
    private static int[] slotCounter;
    static boolean tapDetected;
    /**
     * Event tables with 15 rows, allocated on the first state entry and reused afterwards;
     * eventCount and eventIndex are reset on every entry.
     */
    static int[][] eventRows;
    static String[] eventNames;
    static String[] eventTexts;
    static String[] eventExtras;
    static String pendingTitle;
    static String pendingText;
    static String pendingExtra;
    static int eventCount;
    static int eventIndex;
    public static boolean supportUrlSet;
    public static boolean operatorUrlSet;
    private static String locationCheck;
    private static boolean locationCheckOn;
    private static boolean introDrawn;
    private static byte introFrame;
    /**
     * Upper bound for introFrame: paints draw the splash or loading frame only while introFrame is
     * below this value, so drawing stops once the counter saturates.
     */
    private static byte introFrames;
    static int transitionTimer;

    /**
     * Per-tick driver. It detects a tap, advances the clocks, switches state if requested, sends
     * update to the current state, services sound and delayed actions, flushes saves, sends paint,
     * and draws the overlays. The order matters: leave and enter run before update, and update
     * runs before paint.
     */
    final void updateFrame() {
        tapDetected = false;
        int dx = releaseX - pressX;
        int dy = releaseY - pressY;
        // A tap is a release within 49 pixels of the press on both axes while the release pointer
        // flag is set. For example, a press at (100,100) and a release at (140,130) give dx 40 and
        // dy 30, which counts as a tap.
        tapDetected = Math.abs(dx) < 50 && Math.abs(dy) < 50 && hasPointerFlag(releaseFlag);
        lastTickTime = System.currentTimeMillis();
        // Game time only accumulates in states 5, 6, 9, 11, 14 and 15; in loading, splash and
        // other states the clock is frozen.
        switch (currentState) {
            case 5:
            case 6:
            case 9:
            case 11:
            case 14:
            case 15:
                gameTime += (long) Screen.frameDelta;
                break;
            default:
                break;
        }
        if (drawCount == -1) {
            drawCount = 0;
        }
        // The leave message is sent while currentState still names the old state, so the old
        // state's handler cleans up. The new state is entered later in this same frame through
        // initPending.
        if (stateChangePending) {
            handleStateEvent(3);
            GameScreen.drainPendingActions();
            stateChangePending = false;
            initPending = true;
            previousState = currentState;
            currentState = nextState;
            nextState = -1;
        }
        // Nokia devices: keep the backlight on while keys are being used
        if (platformName.toUpperCase().indexOf("NOKIA") > -1) {
            // Any active key refreshes the idle mark. Once more than lightInterval has passed
            // without one, the backlight is set to level 100 and the mark is reset to zero.
            if (Screen.anyKeyActive()) {
                lastLightTick = Screen.clock;
            }
            if (Screen.clock - lastLightTick > lightInterval) {
                DeviceControl.setLights(0, 100);
                lastLightTick = 0;
            }
        }
        // Entry setup for the new state: counters are zeroed and the per-slot and event tables are
        // cleared before the enter message, so the new state's enter handler starts from a clean
        // slate.
        if (initPending) {
            initPending = false;
            tickCount = 0;
            stateTime = 0;
            if (keyHeld == null) {
                keyHeld = new boolean[actionSlotCount];
            }
            if (slotHighlighted == null) {
                slotHighlighted = new boolean[actionSlotCount];
            }
            if (slotState == null) {
                slotState = new int[actionSlotCount];
            }
            if (actionStates == null) {
                actionStates = new int[actionSlotCount];
            }
            if (slotShown == null) {
                slotShown = new boolean[actionSlotCount];
            }
            if (actionTimers == null) {
                actionTimers = new int[actionSlotCount][3];
            }
            if (slotCounter == null) {
                slotCounter = new int[actionSlotCount];
            }
            for (int slot = 0; slot < actionSlotCount; slot++) {
                // Slot 16 keeps its state across the switch while summaryState is 1; every other
                // slot is cleared.
                if (slot != 16 || summaryState != 1) {
                    keyHeld[slot] = false;
                    slotHighlighted[slot] = false;
                    slotState[slot] = 0;
                    slotCounter[slot] = 0;
                    actionStates[slot] = 0;
                    slotShown[slot] = false;
                    actionTimers[slot][0] = 0;
                    actionTimers[slot][1] = 0;
                }
            }
            GameScreen.resetAllSlots(false);
            GameScreen.resetInputState();
            if (eventRows == null) {
                eventRows = new int[15][7];
            }
            if (eventNames == null) {
                eventNames = new String[15];
            }
            if (eventTexts == null) {
                eventTexts = new String[15];
            }
            if (eventExtras == null) {
                eventExtras = new String[15];
            }
            pendingTitle = null;
            pendingText = null;
            pendingExtra = null;
            eventCount = 0;
            eventIndex = 0;
            // The enter message is sent only after all resets, so anything the state sets up on
            // entry is not wiped by them.
            handleStateEvent(0);
        }
        // Update runs every frame, including the frame of entry, right after enter.
        handleStateEvent(1);
        tickCount++;
        stateTime += Screen.frameDelta;
        Sprite.update();
        if (soundEnabled) {
            // The pre-decrement fires the queued sound when soundDelay steps from 0 to -1. With
            // soundDelay 2 the frames see 1, then 0, then -1, so the sound starts on the third
            // frame and is then dequeued.
            if (soundDelay > -1 && --soundDelay <= -1 && queuedSound != -1) {
                Sprite.start(queuedSound, getChannelCost(queuedSound));
                queuedSound = -1;
            }
            if (soundCooldown > -1) {
                soundCooldown--;
            }
        }
        // Run the delayed action once its timer expires
        if (delayedActionTimer > -1 && (delayedActionTimer -= Screen.frameDelta) <= -1) {
            // Each case clears delayedAction so the action runs once. Cases 0 and 5 start a worker
            // thread and then block this frame for 500 ms.
            switch (delayedAction) {
                case 0:
                    Unit.think();
                    new Thread(new BackgroundTask()).start();
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {}
                    delayedAction = -1;
                    break;
                case 1:
                    // Returns to the menu: any in-progress placement or move is cancelled, state
                    // is reset and saved, splash slot 1 is reloaded, and the loading screen (3) is
                    // requested with state 5 as its target.
                    lastIndex = 0;
                    delayedAction = -1;
                    Entity.cancelPlacement();
                    if (Entity.selected != null) {
                        Entity.resetMove();
                    }
                    needsRedraw = true;
                    GameScreen.enterMenu();
                    menuMode = 1;
                    System.gc();
                    isFirstFrame = false;
                    saveResetState();
                    currentUnitId = 0;
                    loadingType = 6;
                    loadSlot(1, 1);
                    GameScreen.requestScreen(3);
                    loadingTarget = 5;
                    needsRedraw = true;
                    GameScreen.deductMoney(6, true);
                    pendingSound = -1;
                    break;
                case 3:
                    openBrowserUrl();
                    delayedAction = 3;
                    delayedActionTimer = 500;
                    selectChannel(32, false);
                    delayedAction = -1;
                    break;
                case 5:
                    new Thread(new DeferredTask()).start();
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {}
                    delayedAction = -1;
                    break;
                case 6:
                    delayedAction = -1;
                    selectChannel(7, false);
                    break;
                case 7:
                    delayedAction = -1;
                    selectChannel(32, false);
                    break;
                case 8:
                    delayedAction = -1;
                    break;
                case 12:
                    delayedAction = -1;
                    selectChannel(currentChannel, false);
                    break;
                default:
                    break;
            }
        }
        if (resumed == 1) {
            resumed = 0;
        }
        // Pending saves are flushed at most every two seconds while playing
        int nowSecond;
        // Saves flush only in states 5 and 6, at least two wall-clock seconds after the last
        // flush, and not during trigger 137 or while an entity is in cycle 1 or 2. nowSecond is
        // computed only when the earlier tests pass. For example, a last flush at second 100 skips
        // 101 and flushes at 102.
        if (saveFlags != 0 && (currentState == 5 || currentState == 6)
                && (nowSecond = (int) (lastTickTime / 1000L)) - lastSaveSecond >= 2 && isIntroShown()
                && getTriggerState(137) != 1 && Entity.cycle != 1 && Entity.cycle != 2) {
            lastSaveSecond = nowSecond;
            if ((saveFlags & 1) != 0) {
                GameScreen.refreshAllWidgets();
                GameScreen.saveBuildingList();
                GameScreen.saveKeyAttractions();
                saveStructureTree();
            }
            if ((saveFlags & 2) != 0) {
                GameScreen.saveCharacter();
            }
            if ((saveFlags & 4) != 0) {
                GameScreen.packLevelState();
                GameScreen.saveQuest();
            }
            if ((saveFlags & 8) != 0) {
                GameScreen.saveTree();
            }
            if ((saveFlags & 0x10) != 0) {
                GameScreen.saveTerrain();
            }
            if ((saveFlags & 0x20) != 0) {
                GameScreen.saveStoreItems();
                GameScreen.saveConsumables();
            }
            // All bits are cleared after one flush, so each group is written at most once per
            // flush window however many times it was flagged.
            saveFlags = 0;
        }
        handleStateEvent(2);
        Animation font;
        // animations[0][0] is used as the font for both overlays; if it is absent, neither the
        // cheat notice nor the FPS line is drawn.
        if ((font = animations[0][0]) != null && cheatNotice == 1) {
            font.setPalette(0);
            font.drawString(Screen.graphics, "Cheat activated!!", 280, 20, 20);
        }
        if (showFps) {
            frameCount++;
            long currentTimeMillis;
            // FPS is averaged over a window a little longer than one second. For example, 45
            // frames over 1500 ms gives 1000 * 45 / 1500 = 30.
            if ((currentTimeMillis = System.currentTimeMillis()) - fpsWindowStart > 1000L) {
                fps = 1000 * frameCount / (int) (currentTimeMillis - fpsWindowStart);
                frameCount = 0;
                fpsWindowStart = currentTimeMillis;
            }
        }
        if (showFps && animations != null && animations[0] != null && font != null) {
            // The low 24 bits of this colour are zero, so the backing box is black.
            Screen.graphics.setColor(-16777216);
            // The box covers two thirds of the screen width. For example, 400 gives 400 / 3 = 133,
            // shifted left once to 266.
            int width = Screen.screenWidth() / 3 << 1;
            Screen.fillRect(Screen.graphics, 0, 40, width, 20, true);
            font.setPalette(0);
            font.drawString(Screen.graphics,
                    new StringBuffer().append("FPS = ").append(fps).append(" -- ").append(campaignState).append(" -- ")
                    .append(debugCode).toString(), 5, 45, 20);
        }
        // When the platform string contains "Mozilla/5.0", the backlight is flashed on and then
        // off on every frame.
        if (platformName.indexOf("Mozilla/5.0") > -1) {
            Display.getDisplay(GloftDMKP.instance).flashBacklight(100);
            Display.getDisplay(GloftDMKP.instance).flashBacklight(0);
        }
    }

    /**
     * Pauses sound and abandons interactive work when the app loses the screen. In play state 5,
     * outside trigger 137 and after the intro, a pending move (cycle 1) is reset or a pending
     * placement (cycle 2) is cancelled so nothing is left half-done while hidden.
     */
    public void hideNotify() {
        super.hideNotify();
        Sprite.pause();
        if (currentState == 5 && getTriggerState(137) != 1 && isIntroShown()) {
            if (Entity.cycle == 1) {
                Entity.resetMove();
            } else if (Entity.cycle == 2) {
                Entity.cancelPlacement();
            }
        }
        GameScreen.resetInputState();
        if (isSlotActive(42)) {
            applySlotDetail(42, false, false, 0);
        }
        // The cast narrows pendingSound to the byte range before the hide message is sent.
        pendingSound = (byte) pendingSound;
        interrupted = 1;
        handleStateEvent(5);
        if (isSlotActive(22)) {
            // While slot 22 is open, flag 35 is set at the current list cursor position.
            GameScreen.setFlag(35, 0 + listCursor, true);
        }
    }

    /**
     * Sets resumed (cleared again on the next updateFrame), repaints, then sends resume.
     * introFrame is reset afterwards so splash and loading frames can draw again on later paints.
     */
    public void showNotify() {
        super.showNotify();
        resumed = 1;
        handleStateEvent(2);
        handleStateEvent(4);
        introFrame = 0;
        allowRedraw = true;
    }

    // Messages: 0 = enter, 1 = update, 2 = paint, 3 = leave, 4 = resume, 5 = hide
    private void handleStateEvent(int message) {
        try {
            switch (currentState) {
                // Boot state. On enter it builds the animation tables and bank sizes and reads
                // application properties; on its first update it hands off to the loading state.
                case 0:
                    {
                        int event = message;
                        if (message == 0) {
                            Screen.encoding = "UTF-8";
                            (animations = new Animation[4][])[0] = new Animation[2];
                            animations[1] = new Animation[55];
                            animations[2] = new Animation[1];
                            animations[3] = new Animation[65];
                            Animation.resetBanks();
                            Animation.setBankSize(0, 150);
                            Animation.setBankSize(1, 150);
                            Animation.setBankSize(2, 300);
                            GameScreen.resetCounters();
                            if (cheatEnabled) {
                                guardFlag = false;
                            }
                            GameScene.supportUrl = Screen.midlet.getAppProperty("URL-SUPPORT");
                            operatorUrl = Screen.midlet.getAppProperty("URL-OPERATOR");
                            String url;
                            String trimmed;
                            // A URL counts as set only when it is present, is not "0" after
                            // trimming, and is not empty. For example, " 0 " trims to "0" and is
                            // ignored.
                            if ((url = GameScene.supportUrl) != null && !(trimmed = url.trim()).equals("0")
                                    && !trimmed.equals("")) {
                                supportUrlSet = true;
                            }
                            if (operatorUrl != null && !(operatorUrl = operatorUrl.trim()).equals("0")
                                    && !operatorUrl.equals("") && !operatorUrl.equals(" ")) {
                                operatorUrlSet = true;
                            }
                            for (int i = 0; i < 7; i++) {
                                statBytes[i] = -1;
                            }
                            try {
                                // The cheat switch is on only when the property reads exactly "1".
                                // A missing property makes equals throw on null, and the catch
                                // turns that into off.
                                if (((MIDlet) GloftDMKP.instance).getAppProperty("CURANG").equals("1")) {
                                    cheatEnabled = true;
                                } else {
                                    cheatEnabled = false;
                                }
                            } catch (Exception e) {
                                cheatEnabled = false;
                            }
                        }
                        // Requests the loading screen with type 0 (7 steps) and target state 1.
                        if (event == 1) {
                            loadingType = 0;
                            loadingTarget = 1;
                            GameScreen.requestScreen(3);
                        }
                        return;
                    }
                // Splash state. It loads slots 0, 1 and 17 of group 1, shows the splash frames,
                // and after 5500 time units requests loading type 1 toward state 5.
                case 1:
                    if (message == 0) {
                        if ((locationCheck = Screen.midlet.getAppProperty("CHECK-LOC")) != null) {
                            locationCheckOn = locationCheck.equals("1");
                        }
                        introFrame = 0;
                        loadSlot(1, 0);
                        loadSlot(1, 1);
                        loadSlot(1, 17);
                    }
                    if (message == 1 && stateTime > 5500) {
                        loadingTarget = 5;
                        GameScreen.requestScreen(3);
                        loadingType = 1;
                    }
                    if (message == 2) {
                        // During the first 2500 time units, frame 0 is drawn at the origin. After
                        // that, frame 1 is drawn at (200,120), the centre of the 400x240 area the
                        // fill covers.
                        if (stateTime < 2500) {
                            if (introFrame < introFrames) {
                                Screen.graphics.setColor(0);
                                Screen.fillRect(Screen.graphics, 0, 0, 400, 240, true);
                                animations[1][0].paintFrame(Screen.graphics, 0, 0, 0, 0);
                            }
                        } else {
                            // introDrawn makes the switch to the second frame restart the frame
                            // counter exactly once, so the second frame gets its own full run of
                            // paints.
                            if (!introDrawn) {
                                introFrame = 0;
                            }
                            if (introFrame < introFrames) {
                                introDrawn = true;
                                Screen.graphics.setColor(0);
                                Screen.fillRect(Screen.graphics, 0, 0, 400, 240, true);
                                animations[1][0].paintFrame(Screen.graphics, 1, 200, 120, 0);
                            }
                        }
                        // introFrame stops at introFrames instead of growing without bound, which
                        // keeps the draw tests false from then on.
                        if (++introFrame > introFrames) {
                            introFrame = introFrames;
                        }
                    }
                    if (message == 3) {
                        introFrame = 0;
                        introDrawn = false;
                        // Leaving the splash releases resource (1,0) and resets the counters so a
                        // later entry starts afresh.
                        GameScreen.unloadResource(1, 0);
                    }
                    if (message == 4) {
                        introFrame = 0;
                        handleStateEvent(2);
                    }
                    return;
                // Loading state. Enter picks the step count, update runs one load step per frame
                // and then waits for the connection or audio condition, and paint draws progress
                // from loadStep and loadStepCount.
                case 3:
                    if (message == 0) {
                        // Coming from states 1 or 2, entry blocks for one second and then selects
                        // channel 5.
                        if (previousState == 1 || previousState == 2) {
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e) {}
                            selectChannel(5, false);
                        }
                        // Only types 0 through 6 index loadStepCounts; any other type, including
                        // the -1 set on leave, leaves the previous step counters untouched.
                        if (loadingType > -1 && loadingType < 7) {
                            loadingDone = false;
                            loadingStarted = true;
                            loadStep = 0;
                            loadStepCount = loadStepCounts[loadingType];
                        }
                        transitionTimer = 1;
                        if (tileImages != null) {
                            updateSlotFlag(1, 3, true);
                        }
                    }
                    if (message == 1) {
                        if (GameScreen.hasPendingActions()) {
                            GameScreen.updateInputState();
                            GameScreen.updateHighlights();
                        }
                        if (loadingType != -1) {
                            new Date().getTime();
                            // One load step runs per update, and loadingDone is set once loadStep
                            // reaches the count. For example, type 3 finishes on its third update.
                            GameScreen.handleEvent(loadStep);
                            new Date().getTime();
                            if (++loadStep >= loadStepCount) {
                                loadingDone = true;
                            }
                        }
                        GameScreen.processQueue();
                        // isLoading latches once a connection is seen. The handler returns early
                        // while the location check is off and either audio is ready or the
                        // connection is gone. The finishing code below runs only with the check
                        // on, or with audio not ready while still connected.
                        if (GameScreen.isConnected() || isLoading) {
                            isLoading = true;
                            if (!locationCheckOn && (isAudioReady() || !GameScreen.isConnected())) {
                                return;
                            }
                            isLoading = false;
                            // For targets other than 1, 4 and 10: when arriving from splash, each
                            // grid entity of type 2 in group 5 is set to mode 4 and fed its own
                            // type code as input. Slot 23 is opened if needed and progress is
                            // pinned at 100.
                            if (loadingTarget != 4 && loadingTarget != 1 && loadingTarget != 10) {
                                if ((previousState == 1 || previousState == 2) && Entity.grid != null
                                        && Entity.grid[0][1] != null) {
                                    for (int i = 0; i < Entity.grid[0][1].length; i++) {
                                        Entity entity;
                                        if ((entity = Entity.grid[0][1][i]) != null && entity.type == 2
                                                && entity.group == 5) {
                                            entity.setMode((byte) 4);
                                            entity.handleInput(entity.typeCode());
                                        }
                                    }
                                }
                                if (!isSlotActive(23)) {
                                    applySlotDetail(23, true, false, 0);
                                }
                                GameScreen.setClampedValue(1, 2, 100);
                                if (loadingTarget != -1) {
                                    updateSlotFlag(1, 3, false);
                                    GameScreen.cancelPendingPurchase();
                                }
                            } else if (loadingTarget != -1) {
                                GameScreen.cancelPendingPurchase();
                            }
                        }
                        if (++introFrame > introFrames) {
                            introFrame = introFrames;
                        }
                    }
                    if (message == 2) {
                        if (loadingTarget == 1) {
                            if (introFrame < introFrames) {
                                animations[1][0].paintFrame(Screen.graphics, 0, 0, 0, 0);
                            }
                        } else if (tileImages != null) {
                            prepareSlot(1);
                            // Progress percentage: for example, step 19 of 38 gives 19 * 100 / 38
                            // = 50.
                            GameScreen.setClampedValue(1, 2, loadStep * 100 / loadStepCount);
                            if (introFrame < introFrames) {
                                drawSlotFrame(1, 0, 0, 0);
                            }
                            for (int i = 0; i < frameData[1].length; i++) {
                                if (i != 0) {
                                    GameScreen.drawElement(1, i, 0, 0);
                                }
                            }
                            refreshSlots();
                        } else if (loadingTarget != -1) {
                            Screen.fillRect(Screen.graphics, 0, 0, 400, 240, true);
                            animations[1][1].paintFrame(Screen.graphics, 0, 0, 0, 0);
                        }
                        // The three branches cover a load in progress toward a target other than
                        // 1, a load toward state 1, and a one-time splash redraw after resume. The
                        // last branch releases animations[1][0] once it has been drawn.
                        if (loadingTarget != 1 && !loadingDone) {
                            if (tileImages != null) {
                                prepareSlot(1);
                                int percent = loadStep * 100 / loadStepCount;
                                if (animations[1][1] == null) {
                                    loadSlot(1, 1);
                                }
                                GameScreen.setClampedValue(1, 2, percent);
                                if (introFrame < introFrames) {
                                    drawSlotFrame(1, 0, 0, 0);
                                }
                                for (int i = 0; i < frameData[1].length; i++) {
                                    if (i != 0) {
                                        // When element 4 of group 1 has a label and its entry 18
                                        // equals 1, the label is drawn one pixel right and down of
                                        // the stored position before the element itself is drawn.
                                        if (i == 4 && labelTexts[1][4] != null && frameData[1][4][18] == 1) {
                                            GameScreen.drawText(Screen.graphics, labelTexts[1][4],
                                                    frameData[1][4][2] + 1, frameData[1][4][3] + 1,
                                                    frameData[1][4][5], frameData[1][4][6], frameData[1][4][10],
                                                    frameData[1][4][9], 7, frameData[1][4][12],
                                                    frameData[1][4][15], frameData[1][4][19], frameData[1][4][22]);
                                        }
                                        GameScreen.drawElement(1, i, 0, 0);
                                    }
                                }
                            } else {
                                Screen.fillRect(Screen.graphics, 0, 0, 400, 240, true);
                                if (animations[1][1] != null) {
                                    animations[1][1].paintFrame(Screen.graphics, 0, 0, 0, 0);
                                }
                            }
                        } else if (loadingTarget == 1 && !loadingDone) {
                            if (introFrame < introFrames) {
                                if (animations[1][0] != null) {
                                    animations[1][0].paintFrame(Screen.graphics, 0, 0, 0, 0);
                                } else {
                                    Screen.graphics.setColor(0);
                                    Screen.fillRect(Screen.graphics, 0, 0, 400, 240, true);
                                }
                            }
                        } else if (loadingTarget != 1 && !loadingDone && redrawSplash && introFrame < introFrames) {
                            if (animations[1][0] != null) {
                                animations[1][0].paintFrame(Screen.graphics, 0, 0, 0, 0);
                                animations[1][0] = null;
                            }
                            redrawSplash = false;
                        }
                        // While slot 23 is open, the group-1 elements are drawn over the progress
                        // screen, and elements 1 to 3 are drawn a second time on top.
                        if (isSlotActive(23)) {
                            if (introFrame < introFrames) {
                                drawSlotFrame(1, 0, 0, 0);
                            }
                            for (int i = 0; i < frameData[1].length; i++) {
                                if (i != 0) {
                                    GameScreen.drawElement(1, i, 0, 0);
                                }
                            }
                            GameScreen.drawElement(1, 1, 0, 0);
                            GameScreen.drawElement(1, 2, 0, 0);
                            GameScreen.drawElement(1, 3, 0, 0);
                        }
                    }
                    if (message == 3) {
                        // Resetting loadingType to -1 makes the update step skip load steps until
                        // a caller sets a new type before the next entry.
                        loadingType = -1;
                        introFrame = 0;
                    }
                    if (message == 4) {
                        redrawSplash = true;
                        handleStateEvent(2);
                    }
                    return;
                // Transit state. It opens slot 23 on enter and, on its first update, requests
                // loading type 1 toward state 5.
                case 4:
                    {
                        int event = message;
                        if (message == 0) {
                            applySlotDetail(23, true, false, 0);
                        }
                        if (event == 1) {
                            GameScreen.setClampedValue(1, 2, 100);
                            updateSlotFlag(1, 3, (System.currentTimeMillis() & 0x200L) != 0L);
                            updateSlotFlag(1, 3, false);
                            loadingType = 1;
                            loadingTarget = 5;
                            GameScreen.requestScreen(3);
                        }
                        if (event == 2) {
                            refreshSlots();
                        }
                        if (event == 3) {
                            applySlotDetail(37, false, false, 0);
                        }
                        return;
                    }
                // Play state 5 delegates every message to runPhase.
                case 5:
                    runPhase(message);
                    return;
                // Secondary play state. Enter reloads stage bank 1, resets the slots, opens slots
                // 47 and 37, opens slot 44 or 45 depending on guardMode, and checks trigger 13.
                // Leave restores restoredMode from initialMode and clears guardMode.
                case 6:
                    {
                        int event = message;
                        if (message == 0) {
                            reloadStage();
                            GameScreen.resetAllSlots(false);
                            GameScreen.resetSlotLayout();
                            GameScreen.resetInputState();
                            applySlotDetail(47, true, false, 0);
                            applySlotDetail(37, true, false, 0);
                            if (guardMode == 1) {
                                applySlotDetail(44, true, false, 0);
                            } else {
                                applySlotDetail(45, true, false, 0);
                            }
                            GameScreen.initCursor();
                            checkTriggers(13, -1, -1, -1);
                        }
                        if (event == 1) {
                            GameScreen.updateInputState();
                            if (Screen.memoryLow) {
                                // Under low memory, the local event is changed to 4 so the
                                // garbage-collection block at the end runs in this same call,
                                // after the usual updates.
                                event = 4;
                                GameScreen.refreshFinishedBuildings();
                            }
                            GameScreen.updateHighlights();
                            GameScreen.updateActors();
                            GameScreen.updateUnits();
                        }
                        if (event == 2) {
                            refreshSlots();
                            GameScreen.updateFollowCamera();
                        }
                        if (event == 3) {
                            restoredMode = initialMode;
                            reloadStage();
                            guardMode = 0;
                        }
                        // Garbage collection runs only after the intro and while none of action
                        // keys 11 to 15 is held, which avoids a pause during active input.
                        if (event == 4 && isIntroShown() && !keyHeld[12] && !keyHeld[15] && !keyHeld[13]
                                && !keyHeld[14] && !keyHeld[11]) {
                            GameScreen.collectGarbageIfIdle(false);
                        }
                        return;
                    }
                default:
                    {
                        new StringBuffer().append("State [").append(currentState)
                                .append("] is undefined. Message sent was: ").append(message).toString();
                        break;
                    }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reloads the live entries of each of the three banks, frees each bank, and then restores the
     * same sizes that boot state 0 sets: 150, 150 and 300.
     */
    static void reloadAll() {
        for (int bank = 0; bank < 3; bank++) {
            reloadBank(bank);
            Animation.freeBank(bank);
        }
        Animation.setBankSize(0, 150);
        Animation.setBankSize(1, 150);
        Animation.setBankSize(2, 300);
    }

    /**
     * Does the same as reloadAll for stage bank 1 only, restoring its size of 150.
     */
    private static void reloadStage() {
        reloadBank(1);
        Animation.freeBank(1);
        Animation.setBankSize(1, 150);
    }

    /**
     * Reloads each animation in the bank that has a recorded id. An id of -1 or an empty entry is
     * skipped, and a bank with no id table is left alone.
     */
    private static void reloadBank(int bank) {
        if (Animation.bankIds[bank] != null) {
            for (int i = 0; i < Animation.bankIds[bank].length; i++) {
                Animation anim = Animation.bankAnimations[bank][i];
                int packedId = Animation.bankIds[bank][i];
                // Packed id: high bits select the source, low 10 bits the entry
                if (anim != null && packedId != -1) {
                    // The id is split into a source, from bits 10 and up, and an entry, from the
                    // low 10 bits. For example, 2053 gives source 2053 >> 10 = 2 and entry 2053 &
                    // 0x3ff = 5.
                    anim.reload(packedId >> 10, packedId & 0x3ff);
                }
            }
        }
    }

    /**
     * Resolves the category of the slot's group and index through GameScreen.findCategory, then
     * places it with a final argument of -1.
     */
    public static void loadSlot(int group, int index) {
        placeTile(group, index, GameScreen.findCategory((byte) group, (short) index), -1);
    }
}
