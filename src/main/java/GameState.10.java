public class GameState extends Display2 implements Drawable, Drawable2, Tickable {
    public static boolean running;
    public static boolean paused = false;
    public static int gameMode;
    public static int gameSubMode;
    public static int levelIndex;
    public static boolean levelLoaded;
    public static int score;
    public static int selectedItem = -1;
    public static SpriteSheet[][] sprites;
    static short currentTile = -1;
    public static short[] tileData = new short[1600];
    public static short timeLimit = 150;
    public static boolean gameOver;
    public static int frameCount = 0;
    public static int tickCount = 0;
    public static int eventCount = 0;
    public static int messageCount = 0;
    static byte inputMode = 0;
    public static int waveIndex = 0;
    public static boolean dirty = false;
    static int camX = 0;
    static int camY = 0;
    static int animFrame;
    public static String statusText = "";
    public static byte difficulty = 0;
    public static boolean tutorialShown = false;
    public static byte[] saveBuffer = null;
    public static short[] mapData = null;
    public static boolean menuOpen;
    static SaveData playerState;
    public static boolean canSave;
    static short[][][] layerData;
    static short[][][] defaultScreenData;
    static byte phase3;
    static int delayTimer;
    static int savedIndex;
    private static int defaultIndex;
    static int optionLevel;
    static public Display3 panelWidget;
    static public int pressX;
    static public int lastSlot;
    static public byte layoutFlag;
    private static int[] levelCosts;
    static public int extraIndex;
    static int lastHint;
    static int lastHintValue;
    static final int resetLayerCount;
    static int affordableCount;
    static final int[] slotIds;
    static int slotCursor;
    static boolean slotActive;
    static boolean buyPending;
    private static int pendingSlot;
    private static boolean flipped;
    private static EffectSet[] layers;
    static public int cursorX;
    static public int cursorY;
    static boolean cursorActive;
    static public int itemX;
    static public int itemY;
    static public int currentKey;

    /**
     * Dispatches on state 0 to 4, one block per value. Any other value does nothing.
     */
    private static void runShopState(int state) {
        if (state == 0) {
            loadBlock(0);
            snapshotLayer(2);
            snapshotLayer(3);
            snapshotLayer(23);
            snapshotLayer(56);
            reloadLevelImages();
            MenuScreen.moveCursor();
            for (int i6 = 0; i6 < GameState.resetLayerCount; i6++) {
                resetLayer(i6);
            }

            applyActive(47, true, false);
            applyActive(37, true, false);

            // phase3 1 activates 44 and anything else activates 45. Most of the later slot-list
            // handling only runs while 45 is active.
            if (phase3 == 1) {
                applyActive(44, true, false);
            } else {
                applyActive(45, true, false);
            }
            MenuScreen.initTimer();
            triggerEvents(13, -1, -1, -1);

            int i = GameState.gameMode;

            GameState.slotActive = true;
            GameState.slotCursor = GameState.savedIndex;
            GameState.pressX = 0;
            MenuScreen.updateUnits();

            GameState.pendingSlot = -1;

            // A hint of kind 13 preselects lastHintValue as the pending slot. The loop moves the
            // cursor to its index; if the id appears twice the last match wins, and if it is
            // absent the cursor stays at savedIndex.
            if (GameState.lastHint == 13) {
                GameState.pendingSlot = GameState.lastHintValue;

                for (int k = 0; k < GameState.slotIds.length; k++) {
                    if (GameState.slotIds[k] == GameState.pendingSlot) {
                        GameState.slotCursor = k;
                    }
                }
                // When offline the slot list starts inactive, so input goes to the panel branch.
                if (!isConnected()) {
                    GameState.slotActive = false;
                }
            }
            // A pending slot is only taken from the cursor when no hint set one and
            // Display3.activeIndex is non-negative. slotCursor must be a valid slotIds index here.
            if (GameState.pendingSlot == -1 && Display3.activeIndex >= 0) {
                GameState.pendingSlot = GameState.slotIds[GameState.slotCursor];
                if (!isConnected()) {
                    GameState.slotActive = false;
                }
                MenuScreen.handleSelection(Display3.activeIndex, GameState.itemX);
            }

            if (isActive(45)) {
                MenuScreen.setSlotFlag(13, GameState.slotIds[GameState.slotCursor], true);
                MenuScreen.setSelection(13, GameState.slotIds[GameState.slotCursor]);
                MenuScreen.updateScrollFlags();

                // affordableCount is the number of slots whose third value in
                // defaultScreenData[13] is below 128. The down-move branch uses it to decide when
                // the list has to scroll.
                GameState.affordableCount = 0;
                for (int j9 = 0; j9 < GameState.slotIds.length; j9++) {
                    if (GameState.defaultScreenData[13][GameState.slotIds[j9]][2] < 128) {
                        GameState.affordableCount++;
                    }
                }
                // Element 8 of group 13 follows the connection state.
                setEnabled(13, 8, isConnected());
                if (!isConnected()) {
                    MenuScreen.handleSelection(Display3.activeIndex, GameState.itemX);
                    if (GameState.pendingSlot == GameState.slotIds[2]) {
                        GameState.pressX = 1;
                    }
                    new StringBuffer().append("s_shopScroll_PressedButton : ").append(GameState.slotIds[2]).toString();
                    MenuScreen.handleSelection(Display3.activeIndex, GameState.itemX);
                    if (GameState.pressX != 1) {
                        MenuScreen.setSlotFlag(23, Display3.activeIndex, true);
                    }
                    // Each pressX owns a block of 41 entries in group 23. pressX 2 starts at 82,
                    // so entries 82 and 83 are marked.
                    MenuScreen.setSlotFlag(23, GameState.pressX * 41, true);
                    MenuScreen.setSlotFlag(23, GameState.pressX * 41 + 1, true);
                }
                MenuScreen.refreshListRows(0);
                GameState.buyPending = false;
            }
        } // if (state == 0)


        if (state == 1) {
            short[] shopTimer = GameState.playerState.values;
            short[] ammoFlags = GameState.playerState.values;
            short[] shopTimer2 = GameState.playerState.values;
            short[] shopFlags = GameState.playerState.values;
            // every "break shopInput" skips the rest of the input handling for this frame
            shopInput: {
                // Input is only read while 1 is inactive and no menu is open.
                if (!isActive(1) && !menuOpen) {
                    // Key 19 selects element 8 only when nothing is pending. Clearing keys keeps
                    // later handlers from seeing the same press. With a slot pending, the press
                    // does nothing.
                    if (Display2.isKeyPressed(19) && GameState.currentKey == 13 && isConnected()) {
                        if (GameState.pendingSlot == -1) {
                            MenuScreen.setSelection(13, 8);
                            Display2.clearKeys();
                        }
                    } else {
                        if (GameState.slotActive) {
                            // While the cursor sits on the pending slot, only keys 2 and 14 act.
                            // They leave the list and hand selection to the panel at pressX.
                            if (GameState.pendingSlot == GameState.slotIds[GameState.slotCursor]) {
                                // Because && binds tighter than ||, this reads "neither key 2 nor
                                // key 14, or another key context than 13, or offline". The same
                                // shape is used by every key test in this state, so each key only
                                // counts while currentKey is 13 and the device is connected.
                                if (!Display2.isKeyPressed(2) && !Display2.isKeyPressed(14) || GameState.currentKey != 13 || !isConnected()) {
                                    break shopInput;
                                }
                                GameState.slotActive = false;
                                MenuScreen.setSlotFlag(23, GameState.pressX + 1, true);
                                MenuScreen.handleSelection(GameState.pressX, GameState.itemX);
                                break shopInput;
                            }
                            if (!Display2.isKeyPressed(3) && !Display2.isKeyPressed(10) || GameState.currentKey != 13 || !isConnected()) {
                                if (!Display2.isKeyPressed(4) && !Display2.isKeyPressed(12) || GameState.currentKey != 13 || !isConnected()) {
                                    if ((Display2.isKeyPressed(2) || Display2.isKeyPressed(14)) && GameState.currentKey == 13 && isConnected()) {
                                        // At optionLevel 3, confirm is refused when Unit.progress
                                        // is null or its first value is 100. The null test must
                                        // stay first so the index is never read on null.
                                        if (GameState.optionLevel == 3 && (Unit.progress == null || Unit.progress[0] == 100)) {
                                            break shopInput;
                                        }
                                        if (GameState.buyPending) {
                                            GameState.buyPending = false;
                                        }
                                        MenuScreen.updateScrollFlags();
                                        // Writes 127 into element 8 of the current slot before
                                        // focus leaves the list.
                                        setShortAt(13, GameState.slotIds[GameState.slotCursor], 8, 127);
                                        selectChannel(35);
                                        if (GameState.pendingSlot == GameState.slotIds[GameState.slotCursor] || GameState.pendingSlot == -1) {
                                            GameState.slotActive = false;
                                            MenuScreen.handleSelection(GameState.pressX, GameState.itemX);
                                        }
                                    }
                                } else {
                                    // Moving down is refused on the last index. From index 0 the
                                    // cursor jumps to 2, skipping 1. With five slots: 0→2, 2→3,
                                    // 3→4, and 4 stays.
                                    if (GameState.slotCursor > GameState.slotIds.length - 2) {
                                        break shopInput;
                                    }
                                    GameState.delayTimer = 35;
                                    MenuScreen.setSlotFlag(13, GameState.slotIds[GameState.slotCursor], false);
                                    if (GameState.slotCursor == 0) {
                                        GameState.slotCursor += 2;
                                    } else {
                                        GameState.slotCursor++;
                                    }
                                    // The list scrolls once the cursor passes the last affordable
                                    // row. With affordableCount 3, stepping to index 3 refreshes
                                    // the rows with 1.
                                    if (GameState.affordableCount - 1 < GameState.slotCursor) {
                                        MenuScreen.refreshListRows(1);
                                    }
                                    int newSlotId = GameState.slotIds[GameState.slotCursor];
                                    MenuScreen.setSlotFlag(13, newSlotId, true);
                                    MenuScreen.setSelection(13, newSlotId);
                                    MenuScreen.updateScrollFlags();
                                }
                            } else {
                                // Moving up needs no pending slot, and it is refused at index 1.
                                // From 0 the cursor goes to 1; anywhere else it decreases, so
                                // 3→2→1.
                                if (GameState.pendingSlot != -1 || GameState.slotCursor < 0 || GameState.slotCursor == 1) {
                                    break shopInput;
                                }
                                GameState.delayTimer = 35;
                                MenuScreen.setSlotFlag(13, GameState.slotIds[GameState.slotCursor], false);
                                if (GameState.slotCursor == 0) {
                                    GameState.slotCursor++;
                                } else {
                                    GameState.slotCursor--;
                                }
                                if (GameState.slotIds.length > GameState.slotCursor) {
                                    MenuScreen.refreshListRows(0);
                                }
                                int newSlotId = GameState.slotIds[GameState.slotCursor];
                                MenuScreen.setSlotFlag(13, newSlotId, true);
                                MenuScreen.setSelection(13, newSlotId);
                                MenuScreen.updateScrollFlags();
                            }
                        } else {
                            if (!Display2.isKeyPressed(3) && !Display2.isKeyPressed(10) || GameState.currentKey != 13 || !isConnected()) {
                                if (Display2.isKeyPressed(17) && GameState.currentKey == 13 && isConnected()) {
                                    int prevItem = GameState.pressX * 41;
                                    // Entry +9 of the block is preferred and +38 is the fallback.
                                    // If neither is visible, nothing happens. For pressX 2 these
                                    // are 91 and 120.
                                    if (isSlotVisible(23, GameState.pressX * 41 + 9)) {
                                        prevItem += 9;
                                    } else {
                                        if (!isSlotVisible(23, GameState.pressX * 41 + 38)) {
                                            break shopInput;
                                        }
                                        prevItem += 38;
                                    }
                                    MenuScreen.handleAction(GameState.pressX, prevItem);
                                } else if (!Display2.isKeyPressed(4) && !Display2.isKeyPressed(12) || GameState.currentKey != 13 || !isConnected()) {
                                    if (!Display2.isKeyPressed(2) && !Display2.isKeyPressed(14) || GameState.currentKey != 13 || !isConnected()) {
                                        if (!Display2.isKeyPressed(1) && !Display2.isKeyPressed(8) || GameState.currentKey != 13 || !isConnected()) {
                                            if ((Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) && GameState.currentKey == 13) {
                                                Display2.clearKeys();
                                                // Keys are cleared before the checks, so a refused
                                                // confirm is still consumed. Confirm is refused
                                                // while a buy is pending, while entry +3 of the
                                                // block is visible online, or while another panel
                                                // index is active.
                                                if (GameState.buyPending || isSlotVisible(23, GameState.pressX * 41 + 3) && isConnected()
                                                        || Display3.activeIndex >= 0 && Display3.activeIndex != GameState.pressX
                                                        || !isConnected() && Display3.activeIndex <= 0 && Display3.activeIndex != GameState.pressX) {
                                                    break shopInput;
                                                }
                                                MenuScreen.handleSelection(GameState.lastSlot = GameState.pressX, GameState.itemY);
                                            }
                                        } else {
                                            // Keys 1 and 8 go back to the slot list. Any pending
                                            // buy is cancelled and 123 is written into element 8
                                            // of the current slot. The block's first two entries
                                            // are unmarked, except that a locked +1 entry gets 2
                                            // written instead of being unmarked.
                                            selectChannel(35);
                                            if (GameState.buyPending) {
                                                GameState.buyPending = false;
                                                MenuScreen.applyFlags(GameState.pressX, false);
                                            }
                                            setShortAt(13, GameState.slotIds[GameState.slotCursor], 8, 123);
                                            if (MenuScreen.isLocked(23, GameState.pressX * 41 + 1)) {
                                                MenuScreen.setSlotFlag(23, GameState.pressX * 41, false);
                                                setShortAt(23, GameState.pressX * 41 + 1, 13, 2);
                                            } else {
                                                MenuScreen.setSlotFlag(23, GameState.pressX * 41, false);
                                                MenuScreen.setSlotFlag(23, GameState.pressX * 41 + 1, false);
                                            }
                                            GameState.slotActive = true;
                                        }
                                    } else {
                                        if (MenuScreen.isLocked(23, 1 + GameState.pressX * 41)) {
                                            break shopInput;
                                        }
                                        // A locked +1 entry blocks this. Channel 35 only plays
                                        // while the list is active or optionLevel is outside 1 to
                                        // 3.
                                        if (GameState.slotActive || GameState.optionLevel != 1 && GameState.optionLevel != 2 && GameState.optionLevel != 3) {
                                            selectChannel(35);
                                        }
                                    }
                                } else {
                                    // The right move is refused on the last item. The current
                                    // block is unmarked before pressX changes, so only the new
                                    // block stays highlighted.
                                    if (GameState.panelWidget.itemCount - GameState.pressX == 1) {
                                        break shopInput;
                                    }
                                    if (GameState.buyPending) {
                                        GameState.buyPending = false;
                                        MenuScreen.applyFlags(GameState.pressX, false);
                                    }
                                    if (MenuScreen.isLocked(23, GameState.pressX * 41 + 1)) {
                                        MenuScreen.setSlotFlag(23, GameState.pressX * 41, false);
                                        setShortAt(23, GameState.pressX * 41 + 1, 13, 2);
                                    } else {
                                        MenuScreen.setSlotFlag(23, GameState.pressX * 41, false);
                                        MenuScreen.setSlotFlag(23, GameState.pressX * 41 + 1, false);
                                    }
                                    GameState.pressX++;
                                    // The panel only scrolls when pressX lands on a given parity,
                                    // and flipped and layoutFlag choose which parity. Unary minus
                                    // binds before <<, so the step is -2 * item width; a width of
                                    // 40 scrolls by -80.
                                    if (GameState.pressX % 2 == 0 && !GameState.flipped || GameState.pressX % 2 == 1 && GameState.flipped && GameState.layoutFlag == 1 || GameState.pressX % 2 == 0 && GameState.flipped && GameState.layoutFlag == 0) {
                                        GameState.panelWidget.scrollBy(-GameState.panelWidget.getItemWidth(GameState.pressX) << 1, 0);
                                    }
                                    selectChannel(35);
                                    MenuScreen.updateScrollFlags();
                                    MenuScreen.handleSelection(GameState.pressX, GameState.itemX);
                                    // flipped turns on when pressX reaches the last item and off
                                    // when it returns to 0. It changes which parity scrolls on
                                    // later moves, so both assignments must stay paired.
                                    if (GameState.panelWidget.itemCount - GameState.pressX == 1) {
                                        GameState.flipped = true;
                                    }
                                }
                            } else {
                                // The left move is refused at index 0, and it unmarks the current
                                // block the same way as the right move.
                                if (GameState.pressX <= 0) {
                                    break shopInput;
                                }
                                selectChannel(35);
                                if (GameState.buyPending) {
                                    GameState.buyPending = false;
                                    MenuScreen.applyFlags(GameState.pressX, false);
                                }
                                if (MenuScreen.isLocked(23, GameState.pressX * 41 + 1)) {
                                    MenuScreen.setSlotFlag(23, GameState.pressX * 41, false);
                                    setShortAt(23, GameState.pressX * 41 + 1, 13, 2);
                                } else {
                                    MenuScreen.setSlotFlag(23, GameState.pressX * 41, false);
                                    MenuScreen.setSlotFlag(23, GameState.pressX * 41 + 1, false);
                                }
                                GameState.pressX--;
                                if (GameState.pressX % 2 == 1 && !GameState.flipped || GameState.pressX % 2 == 0 && GameState.flipped && GameState.layoutFlag == 1 || GameState.pressX % 2 == 1 && GameState.flipped && GameState.layoutFlag == 0) {
                                    GameState.panelWidget.scrollBy(GameState.panelWidget.getItemWidth(GameState.pressX) << 1, 0);
                                }
                                MenuScreen.updateScrollFlags();
                                if (GameState.pressX <= 0) {
                                    GameState.flipped = false;
                                }
                                MenuScreen.handleSelection(GameState.pressX, GameState.itemX);
                            }

                            // Key 6 is tested after the other panel keys in the same frame. Any
                            // earlier break out of shopInput skips it. It acts on entry +5 of the
                            // block.
                            if (Display2.isKeyPressed(6) && GameState.currentKey == 13 && isConnected()) {
                                MenuScreen.handleAction(GameState.lastSlot = GameState.pressX, GameState.pressX * 41 + 5);
                            }
                        }
                        boolean cancelAware = GameState.canSave;

                        // While a buy is pending, entry +27 of the block is shown again each frame
                        // if something hid it.
                        if (GameState.buyPending) {
                            if (!MenuScreen.isVisible2(23, GameState.pressX * 41 + 27)) {
                                MenuScreen.setSlotFlag(23, GameState.pressX * 41 + 27, true);
                            }
                        }

                        // Restores the slot highlight each frame if it was hidden.
                        if (isActive(45) && !MenuScreen.isVisible2(13, GameState.slotIds[GameState.slotCursor])) {
                            MenuScreen.setSlotFlag(13, GameState.slotIds[GameState.slotCursor], true);
                        }

                        int lvl = GameState.optionLevel;
                        if (isActive(45)) {
                            // levelCosts is indexed by optionLevel, which must stay inside the
                            // array. With four costs, level 3 hides element 22 and level 1 hides
                            // element 21. Both are hidden while the list is inactive or a slot is
                            // pending.
                            setLabelFromKey(13, 24, GameState.levelCosts[lvl]);
                            setVisible(13, 22, GameState.slotActive && lvl < GameState.levelCosts.length - 1 && GameState.pendingSlot == -1);
                            setVisible(13, 21, GameState.slotActive && lvl > 1 && GameState.pendingSlot == -1);
                            MenuScreen.setSlotFlag(13, 23, GameState.slotActive);
                        }
                    }
                }
            }

            // These run every frame of state 1, even when input was skipped or a key branch broke
            // out early.
            MenuScreen.clearMarkedFlags();
            MenuScreen.updateUnits();
            MenuScreen.refreshFlags();
        }

        if (state == 2) {
            applyPendingChanges();
            MenuScreen.updateCursor2();
        }

        // State 3 restores savedIndex, unloads the block loaded in state 0 and deactivates 45.
        // Resetting phase3 to 0 makes the next state 0 choose 45.
        if (state == 3) {
            centerMenu();
            savedIndex = defaultIndex;
            MenuScreen.runPhase(23);
            unloadBlock(0);
            setActiveSimple(45, false);
            reloadLevelImages();
            GameState.phase3 = 0;
        }

        // Shows the slot highlight again. While the list is inactive, the first entry of the panel
        // block is marked as well.
        if (state == 4) {
            MenuScreen.setSlotFlag(13, GameState.slotIds[GameState.slotCursor], true);
            if (!GameState.slotActive) {
                MenuScreen.setSlotFlag(23, GameState.pressX * 41, true);
            }
            if (GameState.layerData[9] != null) {
                GameState.extraIndex = 1;
                MenuScreen.setSlotFlag(9, 3, false);
            }
        }
    }

    /**
     * Uses the first EffectSet slot that is empty or idle, meaning every emitter has activeCount 0
     * and every animation has finished. It places the effect at left/top relative to the camera
     * and restarts it. At most one slot is used per call; if all are busy, nothing is placed.
     */
    public static void placeUnits(int left, int top) {
        // The position is converted to screen space, so left 300 with camX 100 gives screenX 200.
        int screenX = left - GameState.camX;
        int screenY = top - GameState.camY;

        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                boolean men = true;

                if (layers[i].emitters != null) {
                    for (int j = 0; j < layers[i].emitters.length; j++) {
                        if (men) {
                            men = (layers[i].emitters[j].activeCount == 0);
                        }
                    }
                }
                if (layers[i].animations != null) {
                    for (int j = 0; j < layers[i].animations.length; j++) {
                        if (!layers[i].animations[j].isFinished()) {
                            if (men) {
                                men = false;
                            }
                        }
                    }
                }
                // this slot is still playing, try the next one
                if (!men) {
                    continue;
                }
            }

            // A new set gets two emitters, one animation, no trail entries and five phases.
            if (layers[i] == null) {
                EffectSet effect = new EffectSet();
                effect.emitters = new ParticleEmitter[2];
                effect.emitterTimers = new int[2];
                effect.emitterTargets = new int[2];
                effect.emitterDelays = new int[2];
                effect.emitterSpeeds = new int[2];
                effect.emitterDirections = new int[2];
                effect.emitterLooping = new boolean[2];
                effect.emitterLayers = new byte[2];
                effect.emitterOffsetX = new int[2];
                effect.emitterOffsetY = new int[2];
                for (int j = 0; j < 2; j++) {
                    effect.emitterTargets[j] = -1;
                }
                for (int j = 0; j < 2; j++) {
                    effect.emitterOffsetX[j] = 0;
                }
                for (int j = 0; j < 2; j++) {
                    effect.emitterOffsetY[j] = 0;
                }
                for (int j = 0; j < 2; j++) {
                    effect.emitterTimers[j] = 0;
                }
                effect.animations = new Animation[1];
                effect.animationTimers = new int[1];
                effect.animationStates = new int[1];
                effect.animationOffsetX = new int[1];
                effect.animationOffsetY = new int[1];
                for (int j = 0; j < 1; j++) {
                    effect.animationStates[j] = -1;
                }
                for (int j = 0; j < 1; j++) {
                    effect.animationTimers[j] = 0;
                }
                for (int j = 0; j < 1; j++) {
                    effect.animationOffsetX[j] = 0;
                }
                for (int j = 0; j < 1; j++) {
                    effect.animationOffsetY[j] = 0;
                }
                effect.trailTimers = new int[0];
                effect.trailX = new int[0];
                effect.trailY = new int[0];
                effect.phaseStarts = new int[5];
                effect.phaseTimers = new int[5];
                effect.phaseDurations = new int[5];
                for (int j = 0; j < 5; j++) {
                    effect.phaseStarts[j] = -1;
                }
                for (int j = 0; j < 5; j++) {
                    effect.phaseTimers[j] = 0;
                }
                for (int j = 0; j < 5; j++) {
                    effect.phaseDurations[j] = 300;
                }
                effect.setPhase(0, 0, 90);
                effect.setPhase(1, 200, 90);
                effect.setPhase(2, 300, 90);
                effect.setPhase(3, 400, 90);
                effect.setPhase(4, 500, 100);

                effect.emitters[0] = ParticleEmitter.create(8, 600, 800, -20000, 20000, -17920, -12800, 0, -1, -1);
                effect.emitterTargets[0] = 0;
                effect.emitterDelays[0] = 0;
                effect.emitterSpeeds[0] = 0;
                effect.emitterDirections[0] = 1;
                effect.emitterLooping[0] = false;
                effect.emitterLayers[0] = 0;
                effect.placeEmitter(0, screenX, screenY);

                effect.emitters[1] = ParticleEmitter.create(8, 600, 3000, -20000, 20000, -71680, -58880, 120000, -1, -1);
                effect.emitterTargets[1] = 0;
                effect.emitterDelays[1] = 50;
                effect.emitterSpeeds[1] = 1;
                effect.emitterDirections[1] = -1;
                effect.emitterLooping[1] = true;
                effect.emitterLayers[1] = 0;
                effect.placeEmitter(1, screenX, screenY);

                Animation animation = new Animation();
                animation.setSprite(GameState.sprites[3][0]);
                animation.play(0, 1);
                effect.animations[0] = animation;
                effect.setPosition(screenX, screenY);
                effect.animationStates[0] = 0;
                layers[i] = effect;
            } else {
                layers[i].emitterDelays[1] = 50;
                layers[i].emitterSpeeds[1] = 1;
                layers[i].emitterDirections[1] = -1;
                layers[i].placeEmitter(0, screenX, screenY);
                layers[i].placeEmitter(1, screenX, screenY);

                layers[i].setPosition(screenX, screenY);
            }
            EffectSet meff = layers[i];

            // These resets run for new and reused sets alike. Every animation restarts from its
            // current animation id.
            if (meff.emitters != null) {
                for (int j = 0; j < meff.emitters.length; j++) {
                    meff.emitters[j].reset();
                    meff.emitterTimers[j] = 0;
                }
            }
            if (meff.animations != null) {
                for (int j = 0; j < meff.animations.length; j++) {
                    meff.animationTimers[j] = 0;
                    meff.animations[j].play(meff.animations[j].currentAnimation, meff.animations[j].frames.size());
                }
            }

            // The loop length comes from trailY but it clears trailTimers, so trailTimers must be
            // at least as long as trailY.
            if (meff.trailY != null) {
                for (int i8 = 0; i8 < meff.trailY.length; i8++) {
                    meff.trailTimers[i8] = 0;
                }
            }

            if (meff.phaseDurations != null) {
                for (int i8 = 0; i8 < meff.phaseDurations.length; i8++) {
                    meff.phaseStarts[i8] = 0;
                }
            }
            // Returning here ends the search after the first slot that was filled.
            return;
        }
    }

    /**
     * Puts the cursor at the screen centre and makes it active. A 240x320 screen gives 120,160, or
     * 120,170 in debug mode.
     */
    public static void centerMenu() {
        GameState.cursorX = Drawable2.screenWidth >> 1;
        GameState.cursorY = Drawable2.screenHeight >> 1;

        if (Unit.debugMode) {
            GameState.cursorY += 10;
        }
        GameState.cursorActive = true;
    }

    /**
     * Returns without change when offline and no action is allowed. In Unit.phase 1 the cursor
     * keeps its current state.
     */
    public static void showCursor() {
        if (!isConnected() && !MenuScreen.isActionAllowed()) {
            return;
        }
        if (Unit.phase == 1) {

        } else {
            GameState.cursorActive = true;
        }

        return;
    }

    public static void hideCursor() {
        GameState.cursorActive = false;
    }

    /**
     * True only while key 5 or 11 is held and the cursor is active.
     */
    public static boolean isConfirmPressed() {
        if (!Display2.isKeyHeld(5) && !Display2.isKeyHeld(11)) {
            return false;
        } else if (!GameState.cursorActive) {
            return false;
        } else {
            return true;
        }
    }
}
