/*
 * Drives one game screen frame by frame from tick(), which times the frame, applies any queued
 * switch from state to nextState, and, when a state is entered, clears the per-slot tables before
 * handing control to handleState. Each frame calls handleState with code 1 and later with code 2,
 * separated by short sleeps. Between those calls tick() fires cooldown sounds, runs one delayed
 * action when delayTimer expires, and flushes the flagged autosave groups. All shared state lives
 * in static fields that other classes read and write. hideNotify and showNotify pause and resume
 * the screen with codes 5, then 2 and 4.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;

public class GameScreen extends BaseCanvas implements Updatable, Resources, DrawListener {

    /**
     * Filled by the constructor from the microedition.platform property; the empty default makes
     * the indexOf checks in tick match nothing before that.
     */
    public static String deviceModel = "";

    // -------------------------------------------------------------------------
    // Frame-timing / FPS statistics
    // -------------------------------------------------------------------------
    private static int   fpsFrameCount;
    /**
     * Worked out in tick as 1000 times the frames counted divided by the window length, so 27
     * frames over 1080 ms gives 25.
     */
    private static int   cachedSlot;   // frames per second measured over the last second
    /**
     * Starts at 0, so the first measured window covers the whole clock value and reports close to
     * 0.
     */
    private static long  fpsStartTime;
    public  static long  frameTime;    // timestamp at the beginning of the current frame
    /**
     * Grows only in states 5, 6, 9, 11, 14 and 15, by BaseCanvas.frameDelta once per tick.
     */
    public  static long  activeTime;   // accumulated frame time spent in gameplay states
    public  static long  frameTime2;
    public  static long  deadline;

    // Draws the FPS debug bar when set.
    public static boolean showFps = false;

    public static int   previousState;
    public static int   state;           // current state
    public static int   nextState;       // pending state transition target
    /**
     * A switch takes effect at the start of the next tick, not when it is requested.
     */
    public static boolean switchRequested;   // state switch requested
    private static boolean needsInit;        // per-state initialisation required
    private static int   frameCounter;
    public static int elapsed;  // time spent in the current state, in ms

    // -------------------------------------------------------------------------
    // Backlight keep-alive (Nokia devices)
    // -------------------------------------------------------------------------
    private static int lastLightTime       = 0;
    /**
     * Milliseconds without a key press before setLights is called again.
     */
    private static int lightTimeout         = 3000;

    // Delayed action: delayedAction runs once delayTimer drops below zero.
    public static int delayTimer = -1;
    /**
     * With delayTimer at -1 the countdown is skipped, because tick only counts down while
     * delayTimer >= 0.
     */
    public static int delayedAction = -1;

    public static Sprite[][] cellGrid;

    static short cursorIndex = -1;

    public static boolean active;

    /**
     * Counts frames, not milliseconds, and is decremented only while active is true.
     */
    private static int cooldownA = -1;
    /**
     * Drops by one each active frame. When it reaches -1, mostRecentTargetIndex is played once and
     * then cleared.
     */
    private static int cooldownB = -1;
    private static int mostRecentTargetIndex = -1;

    public static int activeChannel = 0;
    public static int pendingValue = 0;
    static byte loadPhase = 0;
    static boolean soundOn = true;

    private static int lastSaveSecond = 0;
    /**
     * Bits 1, 2, 4, 8, 16 and 32 each select a group of saves in tick. The mask is kept until a
     * save pass runs.
     */
    private static int autosaveFlags = 0;   // bit mask of pending autosave groups

    public static boolean visible = true;
    public static int selectedItem = -1;
    static int dataOffset;
    static byte[] primaryData;
    static byte[] secondaryData;
    static byte[] tertiaryData;
    static int dataSize;
    public static byte menuMode;
    public static int pendingScreen = -1;
    /**
     * Only the fourth row holds entries; the other rows are empty arrays.
     */
    public static short[][] sequenceTable = {new short[0], new short[0], new short[0], {5, 4, 3, 2, 1, 6, 23, 8}, new short[0]};
    public static byte menuLevel = 0;
    public static boolean menuOpen;
    static boolean soundEnabled = true;
    static boolean optionFlag;
    public static byte optionIndex = 0;
    public static short[] pathData = null;
    public static byte notifyFlag = 0;
    public static boolean active2;
    public static int storedIndex;
    static int scrollIndex;
    public static int debugCounterA;
    public static byte debugCounterB;
    static short[][][] levelCells;
    static int dataLength;
    static int dataIndex;
    public static int pauseState;
    public static byte specialMode;
    static int cycleCount;
    public static int showPreviousPage;
    static String levelName;
    static byte[] keyBuffer2;
    public static int keyIndex;

    // -------------------------------------------------------------------------
    // Per-slot state tables
    // -------------------------------------------------------------------------
    static int SLOT_COUNT;
    /**
     * The slot arrays are allocated lazily in tick with SLOT_COUNT entries, so SLOT_COUNT must be
     * set before the first state initialisation.
     */
    static boolean[] slotActive;
    static boolean[] slotVisible;
    private static boolean[] slotLocked;
    static int[] slotCounter;
    /**
     * Each row has three ints, but the reset in tick clears only the first two.
     */
    static int[][] slotData;
    static int[] slotValue;
    private static int[] slotFlags;
    /**
     * Fixed at 15 rows of 7 and allocated in tick. The reset there does not clear it.
     */
    static int[][] slotTable;
    static String[] slotNames;
    static String[] slotTexts;
    static String[] slotLabels;
    static String currentName;
    static String currentTitle;
    static String currentBody;
    static int stackSize;
    static int queueTail;
    public static byte animFrame;
    public static int currentScreenId;

    /**
     * needsInit starts true, so the first tick allocates the slot tables and calls handleState(0)
     * for state 0.
     */
    GameScreen(Object game, Object loading) {
        super(game, loading);
        this.state    = 0;
        this.previousState = -1;
        this.nextState = -1;
        this.switchRequested    = false;
        this.needsInit  = true;
        this.frameCounter = 0;
        this.elapsed  = 0;
        this.frameTime     = System.currentTimeMillis();
        this.activeTime   = 0L;
        this.frameTime2= 0L;
        this.deadline   = 0L;
        System.getProperty("device.model");
        deviceModel = System.getProperty("microedition.platform");
    }

    /**
     * Runs one frame in a fixed order: switch, backlight, init, update, countdowns, autosave,
     * draw, FPS. Moving handleState(2) ahead of the init block would let a newly entered state
     * draw before handleState(0) has run.
     */
    final void tick() {
        frameTime = System.currentTimeMillis();

        // Accumulate frame time while in gameplay states.
        switch (this.state) {
            // Only these states add to activeTime; every other state leaves it unchanged.
            case 5:
            case 6:
            case 9:
            case 11:
            case 14:
            case 15:
                this.activeTime += (long) BaseCanvas.frameDelta;
                break;
            default:
                break;
        }

        // A -1 here is turned into 0 on every frame before any state code runs.
        if (storedIndex == -1) {
            storedIndex = 0;
        }

        // Handle a pending state switch.
        if (this.switchRequested) {
            // The outgoing state gets code 3 while state still holds its own value, and the queue
            // is processed before the switch. needsInit is then set, so the new state runs code 0
            // and code 1 in this same tick.
            this.handleState(3);   // tear down the old state

            ScreenController.processQueue();

            this.switchRequested = false;
            this.needsInit      = true;
            this.previousState    = this.state;
            this.state        = this.nextState;
            this.nextState = -1;
        }

        // Nokia backlight keep-alive: prevent the screen from dimming.
        if (deviceModel.toUpperCase().indexOf("NOKIA") >= 0) {
            // Any key press restarts the idle timer.
            if (BaseCanvas.getKeyPressed() != -1) {
                this.lastLightTime = BaseCanvas.timeMs;
            }
            // lastLightTime is reset to 0, not to timeMs. Once timeMs is past 3000, this call
            // therefore repeats every frame until the next key press.
            if (BaseCanvas.timeMs - this.lastLightTime > this.lightTimeout) {
                DeviceControl.setLights(0, 100);
                this.lastLightTime = 0;
            }
        }

        // Initialisation of the per-slot tables after a state switch.
        if (this.needsInit) {
            // Cleared first, so handleState(0) runs once per entered state.
            this.needsInit = false;

            this.frameCounter = 0;
            this.elapsed  = 0;
            if (slotActive == null) slotActive = new boolean[SLOT_COUNT];
            if (slotVisible == null) slotVisible = new boolean[SLOT_COUNT];
            if (slotValue == null) slotValue = new int[SLOT_COUNT];
            if (slotCounter == null) slotCounter = new int[SLOT_COUNT];
            if (slotLocked == null) slotLocked = new boolean[SLOT_COUNT];
            if (slotData == null) slotData = new int[SLOT_COUNT][3];
            if (slotFlags == null) slotFlags = new int[SLOT_COUNT];

            for (int i = 0; i < SLOT_COUNT; i++) {
                // Slot 16 is kept while specialMode is 1.
                if (i != 16 || specialMode != 1) {
                    // Slot 16 keeps its values only while specialMode is 1; in every other case
                    // all slots are reset.
                    slotActive[i]     = false;
                    slotVisible[i]     = false;
                    slotValue[i]   = 0;
                    slotFlags[i]= 0;
                    slotCounter[i]   = 0;
                    slotLocked[i]  = false;
                    slotData[i][0]  = 0;
                    slotData[i][1]  = 0;
                }
            }

            ScreenController.clearBuffers();

            if (slotTable == null) slotTable = new int[15][7];

            if (slotNames == null) slotNames = new String[15];
            if (slotTexts == null) slotTexts = new String[15];
            if (slotLabels == null) slotLabels = new String[15];

            currentName  = null;
            currentTitle     = null;
            currentBody = null;
            stackSize = 0;
            queueTail = 0;

            // Runs after the tables and text fields are cleared, so the new state starts from
            // empty slots.
            this.handleState(0);
        }

        this.handleState(1);

        ++this.frameCounter;
        this.elapsed += BaseCanvas.frameDelta;

        Sprite2.update();

        if (active) {
            // The && order makes the decrement happen only when cooldownB is at least 0. With
            // cooldownB at 2, the sound plays on the third active frame.
            if (cooldownB >= 0 && --cooldownB < 0 && mostRecentTargetIndex != -1) {
                Sprite2.play(mostRecentTargetIndex, channelCost(mostRecentTargetIndex));
                mostRecentTargetIndex = -1;
            }

            if (cooldownA >= 0) {
                --cooldownA;
            }
        }

        // -------------------------------------------------------------------------
        // Delayed actions driven by the delayTimer countdown
        // -------------------------------------------------------------------------
        if (delayTimer >= 0) {
            // The action runs on the frame the timer crosses below zero. From 500 with a
            // frameDelta of 40, that is the thirteenth frame, at -20.
            this.delayTimer -= BaseCanvas.frameDelta;

            if (this.delayTimer < 0) {
                switch (delayedAction) {

                    // The save runs on its own thread, while this frame thread sleeps 500 ms right
                    // after starting it.
                    case 0:
                        Unit.updateEffects();
                        new Thread(new SaveWorker()).start();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception ex) {
                        }
                        this.delayedAction = -1;
                        break;

                    case 1:
                        // Resets the data cursor before the attack is committed and the menu
                        // screen state is set up.
                        dataIndex = 0;
                        dataLength = 0;
                        this.delayedAction = -1;

                        Actor.commitAttack();
                        if (Actor.activeDialog != null) {
                            Actor.restorePosition();
                        }
                        active2= true;
                        ScreenController.resetUi();
                        loadPhase = 1;
                        System.gc();
                        soundOn   = false;

                        resetSoundState();

                        scrollIndex = 0;
                        menuMode = 6;
                        setSlotVisibility(1, 1);
                        ScreenController.setState(3);
                        pendingScreen     = 5;
                        active2= true;
                        ScreenController.updateEntry(6, true);
                        showPreviousPage = -1;

                        break;

                    case 3:
                        // delayTimer is restarted at 500 here, but delayedAction ends this case as
                        // -1, so that later expiry runs no case.
                        prepareCellSwap();
                        this.delayedAction = 3;
                        this.delayTimer = 500;
                        selectChannel(32);
                        // Swap columns 6 and 8 between rows 3 and 4 of table 9.
                        short row3Col6 = levelCells[9][3][6];
                        // All four cells are read before any write, so the swap between rows 3 and
                        // 4 cannot overwrite a value still to be copied. Column 18 of both rows is
                        // then set to -1.
                        short row3Col8 = levelCells[9][3][8];
                        short row4Col6 = levelCells[9][4][6];
                        short row4Col8 = levelCells[9][4][8];
                        setShortAt(9, 3, 6, row4Col6);
                        setShortAt(9, 3, 8, row4Col8);
                        setShortAt(9, 4, 6, row3Col6);
                        setShortAt(9, 4, 8, row3Col8);
                        setShortAt(9, 4, 18, -1);
                        setShortAt(9, 3, 18, -1);
                        this.delayedAction = -1;
                        break;

                    case 5:
                        // finishGame runs before the level named by levelName is loaded, and the
                        // selection is cleared afterwards.
                        finishGame();
                        BaseCanvas.loadLevel(GameScreen.levelName);
                        BaseCanvas.instance.selectedIndex = -1;
                        this.delayedAction = -1;
                        break;

                    case 6:
                        this.delayedAction = -1;
                        selectChannel(7);
                        break;

                    case 7:
                        this.delayedAction = -1;
                        selectChannel(32);
                        break;

                    case 8:
                        this.delayedAction = -1;
                        break;

                    case 12:
                        this.delayedAction = -1;
                        // Reselects the channel stored in activeChannel when the timer expires.
                        selectChannel(activeChannel);
                        break;

                    default:
                        break;
                }
            }
        }

        // Clear the flag set by showNotify after one frame.
        if (notifyFlag == 1) {
            // showNotify sets this flag, so it is still 1 during the handleState(1) call that runs
            // earlier in this same tick.
            notifyFlag = 0;
        }

        // -------------------------------------------------------------------------
        // Autosave: at most every two seconds, save the groups flagged in
        // autosaveFlags.
        // -------------------------------------------------------------------------
        if (autosaveFlags != 0 && (this.state == 5 || this.state == 6)) {

            // lastSaveSecond starts at 0, so the first pass is not held back by the two-second
            // gap.
            int nowSec = (int) (frameTime / 1000L);

            // If any condition fails, autosaveFlags keeps its bits and the save is tried again on
            // a later frame.
            if (nowSec - lastSaveSecond >= 2 && isStateFlagSet() && getRowState(137) != 1
                    && Actor.dragMode != 1 && Actor.dragMode != 2) {
                lastSaveSecond = nowSec;

                // Groups are saved in bit order from 1 to 32, and several groups can run in one
                // pass.
                if ((autosaveFlags & 1) != 0) {
                    ScreenController.refreshSprites();
                    ScreenController.saveBuildingFlag();
                    ScreenController.saveKeyAttractions();
                    saveStructureTree();
                }
                if ((autosaveFlags & 2) != 0) {
                    ScreenController.saveCharacterData();
                }
                if ((autosaveFlags & 4) != 0) {
                    ScreenController.saveState();
                    ScreenController.saveQuestState();
                }
                if ((autosaveFlags & 8) != 0) {
                    ScreenController.saveTreeState();
                }
                if ((autosaveFlags & 16) != 0) {
                    ScreenController.saveTerrainData();
                }
                if ((autosaveFlags & 32) != 0) {
                    ScreenController.saveStoreItems();
                    ScreenController.saveConsumables();
                }

                autosaveFlags = 0;
            }
        }

        try {
            // Sleeps 5 ms before and after the draw call on the frame thread.
            Thread.sleep(5L);
        } catch (Exception ex) {
        }

        this.handleState(2);

        try {
            Thread.sleep(5L);
        } catch (Exception ex) {
        }

        // This read comes before the null checks below, so cellGrid and cellGrid[0] must already
        // be set.
        Sprite debugFont = cellGrid[0][1];

        if (showFps) {
            fpsFrameCount++;
            long currentTimeMillis = System.currentTimeMillis();
            // The count restarts each time a window longer than one second closes.
            if (currentTimeMillis - this.fpsStartTime > 1000L) {
                cachedSlot       = 1000 * this.fpsFrameCount / (int) (currentTimeMillis - this.fpsStartTime);
                this.fpsFrameCount     = 0;
                this.fpsStartTime = currentTimeMillis;
            }
        }

        // Draw the FPS debug bar.
        if (showFps && cellGrid != null && cellGrid[0] != null && debugFont != null) {
            BaseCanvas.graphics.setColor(-16777216);
            // Division binds before the shift, so a 240-pixel-wide screen gives (240 / 3) << 1 =
            // 160.
            int barWidth = BaseCanvas.getScreenWidth() / 3 << 1;
            BaseCanvas.fillRect(BaseCanvas.graphics, 0, 40, barWidth, 20);
            debugFont.setPalette(0);
            debugFont.drawString(BaseCanvas.graphics, "FPS = " + cachedSlot + " -- " + debugCounterA + " -- " + debugCounterB, 5, 45, 20);
        }

        if (this.deviceModel.indexOf("Mozilla/5.0") >= 0) {
            Display.getDisplay(GloftDMKP.instance).flashBacklight(100);
            Display.getDisplay(GloftDMKP.instance).flashBacklight(0);
        }
    }

    // -------------------------------------------------------------------------
    // hideNotify() — called when the canvas is hidden.
    // -------------------------------------------------------------------------
    public void hideNotify() {
        super.hideNotify();

        // Only in state 5 is a drag in progress resolved: mode 1 restores the position and mode 2
        // commits the attack.
        if (this.state == 5
                && getRowState(137) != 1
                && isStateFlagSet()) {

            if (Actor.dragMode == 1) {
                Actor.restorePosition();
            } else if (Actor.dragMode == 2) {
                Actor.commitAttack();
            }
        }

        // Screens 49, 17 and 13 keep their objects when the canvas is hidden.
        if (this.currentScreenId != 49 && this.currentScreenId != 17 && this.currentScreenId != 13) {
            ScreenController.expireObjects();
        }

        this.pauseState = 1;
        // Flag 42 is cleared before handleState(5) runs.
        if (isFlagActive(42)) setFlagActive(42, false, false);

        // The cast keeps only the low byte, so 300 becomes 44 and -1 stays -1.
        showPreviousPage = (byte) showPreviousPage;
        this.handleState(5);

        // keyBuffer2 must be non-null whenever flag 22 is active, since its length is read here.
        if (isFlagActive(22) && keyIndex < keyBuffer2.length) {
            ScreenController.setFlag(35, 0 + keyIndex, true);
        }
    }

    // -------------------------------------------------------------------------
    // showNotify() — called when the canvas is shown again.
    // -------------------------------------------------------------------------
    public void showNotify() {
        // Sprite2 is resumed and given 50 ms before the base canvas is shown again.
        try {
            Sprite2.resume();
            Thread.sleep(50L);
        } catch (Exception ex) {
        }

        super.showNotify();

        // Set before codes 2 and 4 run, so both calls and the next tick see it.
        this.notifyFlag = 1;
        this.handleState(2);
        this.handleState(4);
        this.animFrame       = 0;
        this.visible       = true;
    }
}
