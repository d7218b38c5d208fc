import com.nokia.mid.ui.DeviceControl;

import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Holds the game's state fields and the per-frame update and message-handling code
// that loads images and switches between game modes.
public class GameState extends Display2 implements Drawable, Drawable2, Tickable {
    public static String platformName = "";
    public static boolean cheatEnabled;
    public static boolean clearPendingImage = false;
    public static long lastFrameTimeMs;
    public static long accumulatedTimeMs;
    public static boolean active = false;
    public static int gameMode;
    public static int mode;
    public static int count;
    public static boolean dirty;
    private static boolean needsInit;
    private static int initFrameCount;
    public static int eventCount;
    private static int lastLightFlashTime = 0;
    private static int lightFlashIntervalMs = 3000;
    /**
     * -1 means no timed action is pending.
     */
    public static int actionTimer = -1;
    public static int pendingAction = -1;
    public static Sprite[][] sprites;
    static short lastKey = -1;
    static short lastMapY = -1;
    public static short[] tileData = new short[1600];
    private static byte sleepRequested = 0;
    /**
     * Sleep length in milliseconds for one requested pause; it returns to 150 after use.
     */
    public static short maxEnergy = 150;
    public static boolean dirty2;
    public static boolean bossActive;
    public static int cooldown = -1;
    private static int pendingCounter = -1;
    private static int loadDelayCounter = -1;
    private static int pendingLoadId = -1;
    public static int currentChannel = 0;
    static byte inputMode = 0;
    static boolean dirty3 = true;
    private static int lastCheckSecond = 0;
    private static int flags2 = 0;
    public static int clearColor = 0;
    public static boolean fadeOut = false;
    public static boolean firstShow = true;
    static int[] scrollY = new int[2];
    static int mapPixelW;
    static int mapRows;
    static byte[] dataBuffer1;
    static byte[] cellBuffer;
    static byte[] dataBuffer3;
    static int gridWidth;
    static int frameCount;
    static int gridHeight;
    static int[][] flagGrid;
    /**
     * Step counts for the mode 3 progress bar, indexed by levelIndex 0 to 6.
     */
    private static byte[] animFrameTable = {7, 38, 1, 3, 1, 4, 9};
    public static byte levelIndex;
    public static int focusedSlot = -1;
    private static int animCounter;
    private static int animFrames;
    public static boolean autoAttack;
    public static boolean animationDone;
    public static short[][] unitSprites = { new short[0], new short[0], new short[0], { 5, 4, 3, 2, 1, 6, 23, 8 }, new short[0] };
    private static byte[][] blockRanges = { { 15, 2 }, { 17, 2 }, { 19, 6 }, { 25, 3 }, { 28, 1 }, { 29, 4 }, { 33, 2 }, { 35, 2 }, { 37, 2 } };
    private static byte[] blockIds = { 54, 52, 36, 33, 30, 26, 24, 19, 18, 11, 7, 31, 47, 37, 43, 13, 23, 49, 51, 25, 34, 35, 40, 41, 58, 45, 46, 48, 50, 21, 22, 17, 27, 42, 38, 17, 27, 40, 58 };
    public static boolean showMenu = false;
    public static boolean hasPending;
    public static boolean stunned = false;
    static boolean hasCheckpoint;
    static int[] viewBounds = new int[4];
    public static byte attackMode = 0;
    public static int ticks = 0;
    public static byte animState = 0;
    public static boolean running = true;
    public static boolean readyFlag;
    static boolean curangEnabled;
    static boolean cheatActive;
    public static int spriteCount;
    static SaveData playerState;
    static int targetIndex;
    public static int currentScene;
    public static byte frameStep;
    public static boolean canSave;
    static short[][][] layerData;
    static short[][][] defaultScreenData;
    private static int[] layerStamp;
    static short[][] layerFlags;
    static String[][] labels;
    static boolean[] levelLoaded;
    public static Sprite[] bars;
    static int direction;
    static int menuIndex;
    public static byte deferredCountdown;
    public static boolean deferredFlag;
    public static byte variant;
    static byte[] saveData;
    static int[] cellCounts;
    public static int[] selectedIds;
    public static int pendingLevel;
    private static String baseUrl;
    static String urlOperator;
    static byte[] entryKinds;
    public static int layoutRow;
    static int slotCount2;
    static boolean[] activeFlags;
    static boolean[] prevActiveFlags;
    private static boolean[] pausedFlags;
    static int[] tileValues;
    static int[][] taskParams;
    static int[] taskFlags;
    private static int[] pendingCounts;
    static int[][] curEvent;
    static String[] menuTitles;
    static String[] menuSubtitles;
    static String[] menuHelp;
    static String currentTitle;
    static String currentSubtitle;
    static String currentHelp;
    static int menuCount;
    static int menuDepth;
    public static boolean supportsUrl;
    public static boolean hardMode;
    private static String checkLocValue;
    private static boolean checkLocEnabled;
    private static String wrappedText;
    static boolean networkReady;
    static int cameraDelay;
    public static int currentKey;

    /**
     * The per-frame order is: refresh canSave, stamp the time, add play time in modes 5, 6, 9, 11,
     * 14 and 15, apply a pending mode switch, send enter (0) and then frame (1), run the timers,
     * save, and finally draw (2).
     */
    final void update() {
        if (playerState != null && playerState.values != null) {
            canSave = 1 == playerState.values[14];
        }

        lastFrameTimeMs = System.currentTimeMillis();
        switch (mode) {
            case 5:
            case 6:
            case 9:
            case 11:
            case 14:
            case 15:
                accumulatedTimeMs += frameDelta;
                break;

            default:
                break;
        }
        if (spriteCount == -1) {
            spriteCount = 0;
        }
        // Switching mode happens here. The old mode gets message 3 while mode still holds it,
        // gameMode then keeps the old mode, and count (the requested mode) becomes the new mode
        // and goes back to -1. needsInit makes the new mode get message 0 later in this same
        // frame.
        if (dirty) {
            onStateMessage(3);
            MenuScreen.processPending();
            dirty = false;
            needsInit = true;
            gameMode = mode;
            mode = count;
            count = -1;
        }
        // Any input restarts the idle clock. After more than lightFlashIntervalMs without input,
        // light 0 is set to level 100. lastLightFlashTime becomes 0, not uptimeMs, so the call
        // repeats every frame until the next input.
        if (platformName.toUpperCase().indexOf("NOKIA") >= 0) {
            int i = pollInput();
            if (i != -1) {
                lastLightFlashTime = uptimeMs;
            }
            if (uptimeMs - lastLightFlashTime > lightFlashIntervalMs) {
                DeviceControl.setLights(0, 100);
                lastLightFlashTime = 0;
            }
        }
        // The per-slot arrays are sized from slotCount2 the first time only. They are never
        // reallocated, so a larger slotCount2 later is not covered.
        if (needsInit) {
            needsInit = false;
            initFrameCount = 0;
            eventCount = 0;
            if (activeFlags == null) {
                activeFlags = new boolean[slotCount2];
            }
            if (prevActiveFlags == null) {
                prevActiveFlags = new boolean[slotCount2];
            }
            if (taskFlags == null) {
                taskFlags = new int[slotCount2];
            }
            if (tileValues == null) {
                tileValues = new int[slotCount2];
            }
            if (pausedFlags == null) {
                pausedFlags = new boolean[slotCount2];
            }
            if (taskParams == null) {
                taskParams = new int[slotCount2][3];
            }
            if (pendingCounts == null) {
                pendingCounts = new int[slotCount2];
            }
            // With variant 1, slot 16 keeps all its state across mode changes. For every slot,
            // only taskParams entries 0 and 1 are cleared; entry 2 keeps its value.
            for (int i2 = 0; i2 < slotCount2; i2++) {
                if (i2 != 16 || variant != 1) {
                    activeFlags[i2] = false;
                    prevActiveFlags[i2] = false;
                    taskFlags[i2] = 0;
                    pendingCounts[i2] = 0;
                    tileValues[i2] = 0;
                    pausedFlags[i2] = false;
                    taskParams[i2][0] = 0;
                    taskParams[i2][1] = 0;
                }
            }
            MenuScreen.moveCursor();
            if (curEvent == null) {
                curEvent = new int[15][7];
            }
            if (menuTitles == null) {
                menuTitles = new String[15];
            }
            if (menuSubtitles == null) {
                menuSubtitles = new String[15];
            }
            if (menuHelp == null) {
                menuHelp = new String[15];
            }
            currentTitle = null;
            currentSubtitle = null;
            currentHelp = null;
            menuCount = 0;
            menuDepth = 0;
            onStateMessage(0);
        }
        onStateMessage(1);
        initFrameCount++;
        eventCount += frameDelta;
        Animation.advance();
        // The sleep length is taken from maxEnergy once, then maxEnergy goes back to 150, so a
        // custom length covers one request only. Zero or less skips the sleep.
        if (sleepRequested > 0) {
            sleepRequested = 0;
            if (maxEnergy > 0) {
                try {
                    Thread.sleep(maxEnergy);
                } catch (Exception unused) {
                }
            }
            maxEnergy = 150;
        }
        // The countdowns only run on frames where dirty2 is set. scheduleLoad sets 10, so the
        // start fires on the 11th such frame (10 down to -1). pendingLoadId then returns to -1, so
        // each schedule starts at most once.
        if (dirty2) {
            if (loadDelayCounter >= 0) {
                loadDelayCounter--;
                if (loadDelayCounter < 0 && pendingLoadId != -1) {
                    Animation.start(pendingLoadId, channelPriority(pendingLoadId));
                    pendingLoadId = -1;
                }
            }
            if (pendingCounter >= 0) {
                pendingCounter--;
            }
        }
        // actionTimer is in milliseconds and counts down by frameDelta; -1 means idle. The action
        // runs on the frame the timer first goes negative. A pendingAction with no case here does
        // nothing and is not cleared.
        if (actionTimer >= 0) {
            actionTimer -= frameDelta;
            if (actionTimer < 0) {
                switch (pendingAction) {
                    case 0:
                        Unit2.prepare();
                        new Thread(new LoaderTask()).start();
                        try {
                            Thread.sleep(500);
                        } catch (Exception unused2) {
                        }
                        pendingAction = -1;
                        break;

                    case 1:
                        menuIndex = 0;
                        direction = 0;
                        pendingAction = -1;
                        Unit.finishBuild();
                        if (Unit.held != null) {
                            Unit.confirmDrop();
                        }
                        readyFlag = true;
                        MenuScreen.onRoundStart();
                        inputMode = 1;
                        System.gc();
                        dirty3 = false;
                        saveResetState();
                        snapshotLayer(1);
                        targetIndex = 0;
                        levelIndex = 6;
                        loadScreenImage(1, 1);
                        MenuScreen.setNextState(3);
                        focusedSlot = 5;
                        readyFlag = true;
                        MenuScreen.setTableFlag(6, true);
                        pendingLevel = -1;
                        break;

                    case 3:
                        openLanguageUrl();
                        // These values are overwritten below. pendingAction ends at -1, but
                        // actionTimer stays at 500 and counts down again with no action attached.
                        pendingAction = 3;
                        actionTimer = 500;
                        selectChannel(32);
                        // All four values are read before any write, so the swap of columns 6 and
                        // 8 between rows 3 and 4 of layer 9 never overwrites a value it still
                        // needs.
                        short s1 = layerData[9][3][6];
                        short s2 = layerData[9][3][8];
                        short s3 = layerData[9][4][6];
                        short s4 = layerData[9][4][8];
                        setShortAt(9, 3, 6, s3);
                        setShortAt(9, 3, 8, s4);
                        setShortAt(9, 4, 6, s1);
                        setShortAt(9, 4, 8, s2);
                        setShortAt(9, 4, 18, -1);
                        setShortAt(9, 3, 18, -1);
                        pendingAction = -1;
                        break;

                    case 5:
                        finishGame();
                        Display2.load(urlOperator);
                        Display2 display = Display2.currentDisplay;
                        Display2.pendingCommand = -1;
                        pendingAction = -1;
                        break;

                    case 6:
                        pendingAction = -1;
                        selectChannel(7);
                        break;

                    case 7:
                        pendingAction = -1;
                        selectChannel(32);
                        break;

                    case 8:
                        pendingAction = -1;
                        break;

                    case 12:
                        pendingAction = -1;
                        selectChannel(currentChannel);
                        break;
                }
            }
        }
        if (animState == 1) {
            animState = 0;
        }
        // Saves the flagged parts at most every two seconds while in play.
        int i;
        if (flags2 != 0 && (mode == 5 || mode == 6)
                && (i = (int) (lastFrameTimeMs / 1000)) - lastCheckSecond >= 2 && isConnected()
                && statusOf(137) != 1 && Unit.lastMode != 1 && Unit.lastMode != 2) {
            // lastCheckSecond only moves forward when a save actually runs, so a blocked save is
            // retried on the next frame. The seconds value is only computed once the earlier
            // conditions pass.
            lastCheckSecond = i;
            if ((flags2 & 1) != 0) {
                MenuScreen.updateAll();
                MenuScreen.saveBuildingData();
                MenuScreen.saveKeyAttractions();
                saveStructureTree();
            }
            if ((flags2 & 2) != 0) {
                MenuScreen.saveGame2();
            }
            if ((flags2 & 4) != 0) {
                MenuScreen.saveState();
                MenuScreen.saveQuest();
            }
            if ((flags2 & 8) != 0) {
                MenuScreen.saveTree();
            }
            if ((flags2 & 16) != 0) {
                MenuScreen.saveTerrain();
            }
            if ((flags2 & 32) != 0) {
                MenuScreen.saveStoreItems();
                MenuScreen.saveConsumables();
            }
            // All bits are cleared after one pass, including any bit above 32 that has no branch.
            // A group is saved again only if its bit is set again.
            flags2 = 0;
        }
        onStateMessage(2);
        Sprite sprite = sprites[0][0];
        // -16777216 has zero in its low 24 bits, so the bar is black. With a screen width of 240
        // the bar is 160 wide.
        if (active && sprites != null && sprites[0] != null && sprite != null) {
            graphics.setColor(-16777216);
            int i8 = (Display2.screenWidth() / 3) << 1;
            fillRect(graphics, 0, 40, i8, 20);
            sprite.setPalette(0);
            sprite.drawString(graphics,
                    new StringBuffer().append("FPS = ").append(0).append(" -- ").append(currentScene).
                    append(" -- ").append(frameStep).toString(), 5, 45, 20);
        }
        // For these platform names the backlight is flashed and then stopped on every frame.
        if (platformName.indexOf("Mozilla/5.0") >= 0) {
            Display.getDisplay(GloftDMKP.app).flashBacklight(100);
            Display.getDisplay(GloftDMKP.app).flashBacklight(0);
        }

    }

    /**
     * In mode 5, a held drop or a pending build is finished before the pause, under the same
     * conditions the periodic save uses.
     */
    public void hideNotify() {
        super.hideNotify();
        Animation.pause();
        if (5 == mode && statusOf(137) != 1 && isConnected()) {
            if (Unit.lastMode == 1) {
                Unit.confirmDrop();
            } else if (Unit.lastMode == 2) {
                Unit.finishBuild();
            }
        }
        if (currentKey != 49 && currentKey != 17 && currentKey != 13) {
            MenuScreen.clearFlaggedEntries();
        }
        if (isActive(42)) {
            applyActive(42, false, false);
        }
        pendingLevel = (byte) pendingLevel;
        onStateMessage(5);
        if (isActive(22) && layoutRow < entryKinds.length) {
            MenuScreen.setCellFlag(35, 0 + (layoutRow << 1), true);
        }

    }

    /**
     * animState 1 lasts until the next update clears it. A redraw is sent before message 4.
     */
    public void showNotify() {
        super.showNotify();
        animState = 1;
        onStateMessage(2);
        onStateMessage(4);
        firstShow = true;

    }

    /**
     * Dispatches mode-specific state-machine messages for the currently active
     * game mode.
     */
    private void onStateMessage(int messageType) {
        // Any exception in a handler ends that message silently. Message numbers as sent from this
        // class: 0 on entering a mode, 1 each frame, 2 to draw, 3 on leaving, 4 when shown again,
        // 5 when hidden.
        try {
            if (messageType == 0 && (mode == 0 || mode == 3 || mode == 4 || mode == 10)) {
                Animation.resume();
            }
            switch (mode) {
                case 0:
                    if (messageType == 0) {
                        // The sprite group sizes are 2, 55, 1 and 65. The sheet limits match those
                        // in reloadAllImages.
                        Display2.encoding = "UTF-8";
                        (sprites = new Sprite[4][])[0] = new Sprite[2];
                        sprites[1] = new Sprite[55];
                        sprites[2] = new Sprite[1];
                        sprites[3] = new Sprite[65];
                        Sprite.resetAll();
                        Sprite.setSheetLimit(0, 50);
                        Sprite.setSheetLimit(1, 50);
                        Sprite.setSheetLimit(2, 80);
                        MenuScreen.resetCounters();
                        if (curangEnabled) {
                            cheatActive = false;
                            int n2 = 0;
                            int[] candidates = new int[20];
                            // selectedIds is filled once with ids 4 through 18, 15 entries.
                            // candidates is only scratch space.
                            if (selectedIds == null) {
                                for (int i = 4; i < 19; i++) {
                                    candidates[n2] = i;
                                    n2++;
                                }
                                selectedIds = new int[n2];
                                System.arraycopy(candidates, 0, selectedIds, 0, selectedIds.length);
                            }
                        }
                        baseUrl = Display2.midlet.getAppProperty("URL-SUPPORT");
                        urlOperator = Display2.midlet.getAppProperty("URL-OPERATOR");
                        String string;
                        String trim;
                        // supportsUrl is set only when URL-SUPPORT is present and not "0" or blank
                        // after trimming; it is never cleared here. hardMode follows the same rule
                        // for URL-OPERATOR, and urlOperator keeps its trimmed value.
                        if ((string = baseUrl) != null &&
                                !(trim = string.trim()).equals("0") && !trim.equals("")) {
                            supportsUrl = true;
                        }
                        if (urlOperator != null) {
                            if (!(urlOperator = urlOperator.trim()).equals("0") &&
                                    !urlOperator.equals("") && !urlOperator.equals(" ")) {
                                hardMode = true;
                            }
                        }
                        // saveData must already hold at least 7 entries.
                        for (int i = 0; i < 7; i++) {
                            saveData[i] = -1;
                        }
                        try {
                            // getAppProperty returns null when the property is absent. The equals
                            // call then throws, and the catch turns that into false.
                            if (((MIDlet) GloftDMKP.app).getAppProperty("CURANG").equals("1")) {
                                curangEnabled = true;
                            } else {
                                curangEnabled = false;
                            }
                        } catch (Exception unused) {
                            curangEnabled = false;
                        }
                    }
                    if (messageType == 1) {
                        levelIndex = 0;
                        focusedSlot = 1;
                        MenuScreen.setNextState(3);
                    }
                    break;

                case 1:
                    if (messageType == 0) {
                        // checkLocEnabled is true only for exactly "1". When the property is
                        // absent, the previous value stays.
                        if ((checkLocValue = Display2.midlet.getAppProperty("CHECK-LOC")) != null) {
                            checkLocEnabled = checkLocValue.equals("1");
                        }
                        loadScreenImage(1, 0);
                        loadScreenImage(1, 1);
                        loadScreenImage(1, 17);
                    }
                    if (messageType == 1) {
                        // eventCount adds frameDelta in milliseconds and restarts on entering a
                        // mode, so this switch comes about 5.5 s after mode 1 starts.
                        if (eventCount > 5500) {
                            MenuScreen.setNextState(2);
                        }
                    }
                    if (messageType == 2) {
                        // For the first 2.5 s the frame is drawn at the origin, and after that at
                        // 64,80, the centre of the 128 by 160 fill.
                        if (eventCount < 2500) {
                            graphics.setColor(0);
                            fillRect(graphics, 0, 0, 128, 160);
                            sprites[1][0].draw(graphics, 0, 0, 0, 0);
                        } else {
                            graphics.setColor(0);
                            fillRect(graphics, 0, 0, 128, 160);
                            sprites[1][0].draw(graphics, 1, 64, 80, 0);
                        }
                    }

                    // Leaving mode 1 allocates the 59 per-layer tables. Layer indices listed in
                    // blockIds are skipped by the load loop below; repeated ids in that table
                    // change nothing.
                    if (messageType == 3) {
                        gameMode = 1;
                        levelIndex = 1;
                        bars = sprites[1];
                        layerData = new short[59][][];
                        defaultScreenData = new short[59][][];
                        layerStamp = new int[59];
                        layerFlags = new short[59][];
                        labels = new String[59][];
                        levelLoaded = new boolean[59];
                        int i;
                        for (i = 0; i < 59; i++) {
                            layerData[i] = null;
                            defaultScreenData[i] = null;
                            layerStamp[i] = Display2.noIndex - 1;
                            layerFlags[i] = null;
                            labels[i] = null;
                            levelLoaded[i] = false;
                        }
                        Display2.loadPath("/6");
                        for (i = 0; i < 59; i++) {
                            if (!containsByte(blockIds, (short) i)) {
                                MenuScreen.loadBlock(i);
                            }
                        }
                        snapshotLayer(1);
                        resetLayer(1);
                        Display2.reset();
                        loadScreenImage(1, 4);
                        loadScreenImage(1, 16);
                        MenuScreen.releaseSlot(1, 0);
                        if (layerData[16] != null) {
                            resetLayer(16);
                        }
                    }

                    if (messageType == 4) {
                        onStateMessage(2);
                    }

                    break;

                case 2:
                    if (messageType == 0) {
                        snapshotLayer(16);
                        resetLayer(16);
                        graphics.setColor(0);
                        fillRect(graphics, 0, 0, 128, 160);
                    }
                    if (messageType == 1) {
                        if (isKeyHeld(18)) {
                            MenuScreen.setCellFlag(16, 3, true);
                            MenuScreen.setCellFlag(16, 4, false);
                            networkReady = true;
                            Animation.start(29, channelPriority(29));
                            // On the listed platform names the 200 ms sleep is replaced by the
                            // frame countdown below, and initStateFlags runs later.
                            if (platformName.indexOf("NokiaC2-01") < 0 && platformName.indexOf("2730") < 0 &&
                                    platformName.indexOf("NokiaX2-00") < 0 && platformName.indexOf("BlackBerry8520") < 0) {
                                try {
                                    Thread.sleep(200);
                                } catch (Exception unused6) {
                                }
                                MenuScreen.initStateFlags();
                            } else {
                                deferredFlag = true;
                                deferredCountdown = 10;
                            }
                        } else if (isKeyHeld(19)) {
                            MenuScreen.setCellFlag(16, 4, true);
                            MenuScreen.setCellFlag(16, 3, false);
                            networkReady = false;
                            try {
                                Thread.sleep(200);
                            } catch (Exception unused7) {
                            }
                            MenuScreen.initStateFlags();
                        }
                        if (platformName.indexOf("NokiaC2-01") >= 0 || platformName.indexOf("2730") >= 0 ||
                                platformName.indexOf("NokiaX2-00") >= 0 || platformName.indexOf("BlackBerry8520") >=
                                0) {
                            if (MenuScreen.isVisible2(16, 3)) {
                                // The decrement and the check run in the same frame, and only
                                // while isVisible2(16, 3) holds. From 10, initStateFlags runs on
                                // the 10th visible frame.
                                if (deferredCountdown > 0) {
                                    deferredCountdown--;
                                }
                                if (deferredFlag) {
                                    if (deferredCountdown == 0) {
                                        MenuScreen.initStateFlags();
                                        deferredCountdown = 0;
                                        deferredFlag = false;
                                    }
                                }
                            }
                        }
                    }
                    if (messageType == 2) {
                        drawAll(16, 0, 0);
                        applyPendingChanges();
                    }
                    if (messageType == 3) {
                        MenuScreen.runPhase(16);
                    }
                    if (messageType == 4) {
                        networkReady = true;
                    }
                    break;

                case 3:
                    if (messageType == 0) {
                        if (gameMode == 1 || gameMode == 2) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception unused8) {
                            }
                        }
                        // A levelIndex outside 0 to 6 leaves the previous counter and frame count
                        // in place. Every table entry is nonzero, so the percentage below divides
                        // safely. Example: levelIndex 1 gives 38 frames, and after 19 steps the
                        // bar is at 50.
                        if (levelIndex >= 0 && levelIndex < 7) {
                            animationDone = false;
                            autoAttack = true;
                            animCounter = 0;
                            animFrames = animFrameTable[levelIndex];
                        }
                        cameraDelay = 1;
                        if (bars != null) {
                            setAltFrame(1, 3, true);
                        }
                        if (layerData != null && layerData[1] != null && layerData[1][4] != null &&
                                labels[1][4] != null && wrappedText.equals("")) {
                            // Put a line break after each sentence of the label.
                            String text = labels[1][4];
                            // The space is kept before the break. Example: "A. B." becomes "A.
                            // \nB.". This runs only while wrappedText is empty, so the split is
                            // done once.
                            String sub = ". ", str = ". \n";
                            StringBuffer stringBuffer = new StringBuffer();
                            int index;
                            while ((index = text.indexOf(sub)) != -1) {
                                stringBuffer.append("" + text.substring(0, index) + str);
                                text = text.substring(index + sub.length());
                            }
                            stringBuffer.append(text);
                            wrappedText = stringBuffer.toString();
                            setEscapedLabel(1, 4, wrappedText);
                        }
                    }
                    if (messageType == 1) {
                        MenuScreen.reloadLevelImages();
                        if (levelIndex != -1) {
                            new Date().getTime();
                            MenuScreen.handleStep(animCounter);
                            new Date().getTime();
                            if (++animCounter >= animFrames) {
                                animationDone = true;
                            }
                        }
                        MenuScreen.processPending2();
                        // deferredFlag latches readiness across frames, and it is the same flag
                        // mode 2 uses. Without CHECK-LOC this goes on only while isReady() is
                        // false and isReady2() is true. Otherwise it returns and skips the label
                        // refresh below. The flag stays set, so the check repeats on the next
                        // frame even if isReady2() has turned false.
                        if (MenuScreen.isReady2() || deferredFlag) {
                            deferredFlag = true;
                            if (!checkLocEnabled && (isReady() || !MenuScreen.isReady2())) {
                                return;
                            }
                            deferredFlag = false;
                            if (focusedSlot != 4 && focusedSlot != 1 && focusedSlot != 10) {
                                if ((gameMode == 1 || gameMode == 2) && Unit.board != null
                                        && Unit.board[0][1] != null) {
                                    for (int i8 = 0; i8 < Unit.board[0][1].length; i8++) {
                                        Unit unit = Unit.board[0][1][i8];
                                        // Units with kind2 2 and kind 5 get action 4, then their
                                        // action is set back to their current state.
                                        if (null != unit && 2 == unit.kind2 && 5 == unit.kind) {
                                            unit.onAction((byte) 4);
                                            unit.setAction(unit.getState());
                                        }
                                    }
                                }
                                if (!isActive(23)) {
                                    setActiveSimple(23, true);
                                }
                                MenuScreen.setClampedField(1, 2, 100);
                                if (focusedSlot != -1) {
                                    setAltFrame(1, 3, false);
                                    MenuScreen.clearPendingSelection();
                                }
                            } else if (focusedSlot != -1) {
                                MenuScreen.clearPendingSelection();
                            }
                        }
                        if (layerData != null && layerData[1] != null) {
                            if (layerData[1][4] != null) {
                                if (labels[1][4] != null) {
                                    setEscapedLabel(1, 4, wrappedText);
                                }
                            }
                        }
                    }
                    if (messageType == 2) {
                        if (focusedSlot == 1) {
                            sprites[1][0].draw(graphics, 0, 0, 0, 0);
                        } else if (bars != null) {
                            refreshLayer(1);
                            MenuScreen.setClampedField(1, 2, (animCounter * 100) / animFrames);
                            drawAll(1, 0, 0);
                            applyPendingChanges();
                        } else if (focusedSlot != -1) {
                            fillRect(graphics, 0, 0, 128, 160);
                            sprites[1][1].draw(graphics, 0, 0, 0, 0);
                        }
                        if (focusedSlot != 1 && !animationDone) {
                            int i10;

                            if (bars != null) {
                                refreshLayer(1);
                                i10 = (animCounter * 100) / animFrames;
                                if (sprites[1][1] == null) {
                                    loadScreenImage(1, 1);
                                }
                                MenuScreen.setClampedField(1, 2, i10);
                                drawAll(1, 0, 0);
                            } else {
                                fillRect(graphics, 0, 0, 128, 160);
                                if (sprites[1][1] != null) {
                                    sprites[1][1].draw(graphics, 0, 0, 0, 0);
                                }
                            }
                        } else if (focusedSlot == 1 && !animationDone) {
                            if (sprites[1][0] != null) {
                                sprites[1][0].draw(graphics, 0, 0, 0, 0);
                            } else {
                                graphics.setColor(0);
                                fillRect(graphics, 0, 0, 128, 160);
                            }
                        } else if (focusedSlot != 1 && !animationDone && clearPendingImage) {
                            if (sprites[1][0] != null) {
                                sprites[1][0].draw(graphics, 0, 0, 0, 0);
                                sprites[1][0] = null;
                            }
                            clearPendingImage = false;
                        }
                        if (isActive(23)) {
                            applyPendingChanges();
                        }
                    }

                    if (messageType == 3) {
                        levelIndex = -1;
                        centerMenu();
                    }
                    if (messageType == 4) {
                        // The flag is set before the redraw so that the redraw can see it.
                        clearPendingImage = true;
                        onStateMessage(2);
                        break;
                    }
                    break;

                case 4:
                    if (messageType == 0) {
                        setActiveSimple(23, true);
                    }
                    if (messageType == 1) {
                        MenuScreen.setClampedField(1, 2, 100);
                        boolean bl = (System.currentTimeMillis() & 512L) != 0L;
                        setAltFrame(1, 3, bl);
                        setAltFrame(1, 3, false);
                        levelIndex = 1;
                        focusedSlot = 5;
                        MenuScreen.setNextState(3);
                    }
                    if (messageType == 2) {
                        applyPendingChanges();
                    }
                    if (messageType == 3) {
                        setActiveSimple(37, false);
                    }
                    break;

                case 5:

                    runPhase(messageType);
                    break;

                case 6:

                    runState(messageType);
                    break;

                default:
                    new StringBuffer().append("State [").append(mode).append(
                            "] is undefined. Message sent was: ").append(messageType).toString();
                    break;


            }
        } catch (Exception exception) {}
    }

    /**
     * Only groups that have sheets are released. The limits are restored to the same values mode 0
     * sets, even when nothing was freed.
     */
    static void reloadAllImages() {
        for (int i = 0; i < 3; i++) {
            if (Sprite.sheetSizes[i] != null) {
                unloadImageGroup(i);
                Sprite.freeSheet(i);
            }
        }

        Sprite.setSheetLimit(0,
                             50);
        Sprite.setSheetLimit(1,
                             50);
        Sprite.setSheetLimit(2,
                             80);
    }

    /**
     * Same as reloadAllImages, but for group 1 only.
     */
    private static void reloadLevelImages() {
        unloadImageGroup(1);
        Sprite.freeSheet(1);

        Sprite.setSheetLimit(1,
                             50);
    }

    /**
     * Null sprites and sprites without frame data are skipped. sheetSprites[n] must be at least as
     * long as sheetSizes[n].
     */
    private static void unloadImageGroup(int n) {
        if (Sprite.sheetSizes[n] != null) {
            for (int i = 0; i < Sprite.sheetSizes[n].length; i++) {
                Sprite sprite;
                if ((sprite = Sprite.sheetSprites[n][i]) != null &&
                        sprite.frameData !=
                        null) {
                    for (int j = 0; j < sprite.frameCount; j++) {
                        sprite.releaseFrame(j);
                    }
                }
            }
        }
    }

    public static void loadScreenImage(int group,
                                       int index) {
        loadImageSet(group, index,
                     MenuScreen.findTableIndex((byte) group, (short) index));
    }

    /**
     * This always returns true. An existing sprite is kept as is. The group's path is reloaded
     * only when it differs from the current path. itemIndex 1 mirrors the sprite and 2 applies the
     * palette matching the group (group 2 and up use palette 2); any other value loads it
     * unchanged.
     */
    public static boolean loadImageSet(int group, int index, int itemIndex) {
        if (sprites[group][index] != null) {
            return true;
        }
        if (!paths[group].equals(Display2.currentPath)) {
            Display2.reset();
            Display2.loadPath(paths[group]);
        }
        Sprite sprite;
        (sprite = new Sprite()).load(Display2.openImage(index));
        int frameCount = sprite.frameCount;
        int n2 = 0;
        int n3 = 0;
        if (itemIndex == 1) {
            n2 = 1;
        }
        if (itemIndex == 2) {
            n3 = 1;
        }
        if (n2 != 0) {
            sprite.mirror();
        }
        if (n3 != 0) {
            if (group == 0) {
                sprite.applyPalette(0);
            } else {
                if (group == 1) {
                    sprite.applyPalette(1);
                } else {
                    sprite.applyPalette(2);
                }
            }
        }
        sprites[group][index] = sprite;
        return true;
    }

    /**
     * Any exception from Animation counts as not finished.
     */
    public static boolean isReady() {
        try {
            return Animation.isFinished();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * A new schedule replaces any pending one and restarts the count at 10.
     */
    public static void scheduleLoad(int loadId) {
        loadDelayCounter = 10;
        GameState.pendingLoadId = loadId;
    }
}
