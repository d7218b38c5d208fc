/*
 * Drives the game through a small state machine: handleState takes a per-frame message for the
 * current state and runs that state's code, with 0 on entry, 1 on update, 2 on draw, 3 on exit, 4
 * to finish a transition, and 5 as an extra gameplay message. State 0 sets up sprite pools and
 * reads application properties, state 1 shows a timed splash and at its exit parses 59 scene
 * tables from pack "/6", state 2 waits for one of two keys, states 3 and 4 run a numbered loading
 * sequence with a progress value, and state 5 runs gameplay, rendering and the camera that follows
 * a target. All data lives in static fields, so every instance and every state share it, and later
 * states read tables that earlier exit ticks filled. State changes are requested through
 * GameController.setState rather than by writing state directly.
 */
import java.util.Date;
import javax.microedition.midlet.MIDlet;

/**
 * Every field below is static, so the values handleState reads and writes are shared by all
 * instances and by the classes it calls into.
 */
public class GameScreen extends BaseCanvas implements Updatable, Resources, DrawListener {

    /**
     * Device model name, checked against handsets that need a delayed menu transition.
     */
    public static String deviceModel = "";

    /**
     * Set when a screen transition has finished.
     */
    public static boolean transitionPending = false;

    private static int cachedSlot;

    public static long activeTime;

    public static long deadline;

    public static boolean active = false;

    /**
     * Kind of game being loaded or played.
     */
    public static int gameType;

    /**
     * The current state handled by handleState.
     */
    public static int state;

    public static boolean eventPending;

    /**
     * Compared against 2500 and 5500 in state 1 to switch splash frames and to leave the splash.
     */
    public static int elapsed;

    public static byte mode = 0;

    /**
     * Sprite groups.
     */
    public static Sprite cellGrid[][];

    static short cursorIndex = -1;

    static short curCursor = -1;

    public static boolean dirty;

    public static int cooldown = -1;

    public static int activeChannel = 0;

    public static int counter = 0;

    static byte scrollMode = 0;

    public static int scrollOffset = 0;

    public static boolean visible = true;

    public static int currentSlot = -1;

    /**
     * Horizontal offset subtracted from the touched area.
     */
    static int offsetX = 0;

    /**
     * Vertical offset subtracted from the touched area.
     */
    static int offsetY = 0;

    static int pairBuffer[] = new int[2];

    static int lastItem = -1;

    static int mapWidth;

    static int sceneY;

    static int cameraX;

    static int cameraY;

    static int tileMap[][];

    /**
     * Number of loading steps of each loading sequence.
     */
    private static byte stateDurations[] = {7, 22, 1, 3, 1, 4, 9};

    /**
     * Loading sequence to run, -1 when none.
     */
    public static byte menuMode;

    /**
     * Target screen of the loading state: 1, 4, 5 and 10 are checked in state 3, and -1 means
     * none.
     */
    public static int nextMenu = -1;

    /**
     * Loading step being run.
     */
    private static int loadStep;

    /**
     * Number of steps of the running loading sequence.
     */
    private static int loadStepCount;

    /**
     * Set to true each time state 3 starts a loading sequence.
     */
    public static boolean hasSave;

    /**
     * Set when all loading steps have been run.
     */
    public static boolean loaded;

    public static String statusText = "";

    public static int selX = -1;

    public static int levelFrame = -1;

    public static int selIndex = 0;

    public static boolean drawingOverlay = false;

    public static boolean turnUpdatePending;

    public static byte subMode = 0;

    public static int countdown = 0;

    /**
     * Set when the touched area is not empty.
     */
    private static boolean viewActive = true;

    /**
     * Touched area: left, top, right, bottom.
     */
    static int touchDelta[] = new int[4];

    public static byte scriptData[] = null;

    public static int sceneFlag = 0;

    /**
     * Anything other than -1 makes the gameplay draw tick call handleLastAction while the state
     * flag is set and GameController is not blocked.
     */
    public static byte lastAction = -1;

    public static int animTick = 0;

    /**
     * Gates the key-driven commands in the gameplay draw tick; set back to true on each gameplay
     * entry.
     */
    public static boolean canAct = true;

    public static int actionCooldown = 0;

    /**
     * A count above zero pauses GameController on each gameplay update; zero or a negative count
     * unpauses it and resets the count to 0.
     */
    public static int pauseRequests = 0;

    /**
     * False until the first gameplay entry finishes, so layer 39 is only activated on later
     * entries.
     */
    public static boolean gameStarted;

    /**
     * Refreshed from an application property in state 0; it also decides whether state 0 builds
     * skipList, which it checks before the property is read again.
     */
    static boolean cheatEnabled;

    static boolean cheatActive;

    public static boolean lockedAll;

    static Actor entities[];

    public static int menuScreenId;

    static short itemTable[][];

    /**
     * Index into itemTable for the camera rule; a negative value means no focused item.
     */
    static int focusIndex;

    static boolean busy;

    static Viewport camera;

    /**
     * Together with a non-null target, allows the gameplay draw tick to move the camera.
     */
    static boolean hasTarget;

    /**
     * The actor whose position the camera follows.
     */
    static Actor target;

    /**
     * Point of the target that the camera follows.
     */
    static int targetAnchor;

    public static boolean cameraMoved;

    /**
     * Per-scene, per-row short arrays sized like the matching elementDefaults rows; indexed
     * [scene][row][field].
     */
    static short elementData[][][];

    /**
     * Raw row records read from pack "/6", one array of 5 + n shorts per row, indexed
     * [scene][row].
     */
    static short elementDefaults[][][];

    /**
     * One entry per scene, initialised to one tick before the current BaseCanvas.tickCount.
     */
    private static int sceneTimers[];

    /**
     * One short per row of each scene; rows 136, 137 and 138 are tested for the value 1 through
     * getRowState.
     */
    static short rowStates[][];

    /**
     * Optional text per row; all start null, and scene 1 row 4 is drawn as a label while loading.
     */
    static String labels[][];

    /**
     * Marks the scenes that hold at least one row whose first short is 404.
     */
    private static boolean layerVisible[];

    /**
     * Points at sprite group 1 once state 1 has finished; state 3 checks it for null to choose how
     * to draw.
     */
    public static Sprite sceneSprites[];

    static int pendingCommand;

    /**
     * Countdown in update ticks for the delayed menu transition on the listed handsets; starts at
     * 10.
     */
    public static byte pauseTimer;

    /**
     * Used in two ways: in state 2 it asks for a delayed turn reset, and in state 3 it latches
     * once GameController reports ready, so later ticks keep taking the ready path.
     */
    public static boolean pauseRequested;

    public static int selectedOption;

    /**
     * State 0 writes -1 into its first seven entries, so it must hold at least seven.
     */
    static byte keyBuffer[];

    /**
     * Indexed by menuChoice, which is only ever 0 or 1 here, so at least two entries are read.
     */
    public static final int menuIds[];

    /**
     * 1 when row 136 has state 1 at the finish of a gameplay transition, otherwise 0.
     */
    public static int menuChoice;

    /**
     * Built in state 0 only while it is still null: with a 20-slot scratch array and values from 4
     * to 19 it ends up as the 16 numbers 4, 5, ..., 19.
     */
    public static int skipList[];

    private static String supportUrl;

    static String operatorUrl;

    /**
     * Consumed once on gameplay entry: it activates layer 24 and is then cleared.
     */
    static boolean pendingStop;

    /**
     * Each of the listed entries must be false before the finish tick of gameplay opens the pause
     * menu.
     */
    static boolean conditionFlags[];

    /**
     * Entry [0][2] picks option 4 in the extra gameplay message when it is 13, 14, 15, 36 or 47.
     */
    static int slotTable[][];

    /**
     * Set when supportUrl has a value.
     */
    public static boolean hasSupportUrl;

    /**
     * Set when operatorUrl has a value.
     */
    public static boolean hasOperatorUrl;

    /**
     * Raw value of the CHECK-LOC property; stays unchanged when the property is absent.
     */
    private static String locCheck;

    /**
     * True only when CHECK-LOC is exactly "1"; when true, state 3 does not wait on
     * isRecordStoreReady before going on.
     */
    private static boolean locCheckEnabled;

    /**
     * Lets the second splash frame reset animFrame only once, so it gets its own run of
     * animFrameMax draws.
     */
    private static boolean overlayShown;

    /**
     * Per-state draw counter; incremented per draw or update and clamped to animFrameMax, and many
     * states draw only while it is below that bound.
     */
    public static byte animFrame;

    private static byte animFrameMax;

    /**
     * Mirrors the last choice taken with keys 18 and 19 in state 2, and is set again on that
     * state's finish tick.
     */
    static boolean showingMenu;

    /**
     * Set on entry to state 2; afterwards state 3 redraws entities 1 to 3 of scene 1 over layer
     * 23.
     */
    private static boolean introDone;

    /**
     * Delay before gameplay draws to the screen: set to 1 at loading entry and decremented in the
     * gameplay draw tick; only once it is negative does Viewport.render get the real Graphics and
     * Actor.drawAll run.
     */
    static int sceneTimerLeft;

    /**
     * Accumulated frame time of the current game.
     */
    private static long playTime;

    /**
     * When false, the gameplay update tests layers 16 and 6.
     */
    static boolean alwaysShow;

    /**
     * Screen position where sprite 19 of group 1 is drawn while infoIconVisible holds.
     */
    public static int infoIconX;

    public static int infoIconY;

    /**
     * Cleared on menu screens 29, 11 to 23 and 46 while the state flag is unset; while set, the
     * icon is drawn each gameplay frame.
     */
    static boolean infoIconVisible;

    /**
     * Camera offset from the target: x in the high half, y in the low half.
     */
    static int camOffset;

    /**
     * Compared with 6, 44 and 49 to decide which key commands apply in gameplay.
     */
    public static int currentScreenId;

    /**
     * Dispatches a message to the handler of the current state.
     */
    private void handleState(int msg) {
        // Each call runs only the parts of the current state's case that match msg; any exception
        // ends the call silently, so the remaining steps of that tick are skipped without notice.
        try {
            // On an entry message, states 0, 3, 4 and 10 reset the Viewport before their own entry
            // code runs.
            if(msg == 0) {
                switch(state) {
                    case 0:
                    case 3:
                    case 4:
                    case 10:
                        Viewport.reset();
                        break;
                }
            }
            switch(state) {
                default:
                    new StringBuffer().append("State [").append(state).append("] is undefined. Message sent was: ").append(msg).toString();
                    break;

                case 0:
                    if(msg == 0) {
                        // The text encoding is fixed before any resource is loaded.
                        BaseCanvas.encoding = "UTF-8";
                        // Create arrays to store sprites for each group:
                        cellGrid = new Sprite[4][];
                        // Slot counts per group are 2, 55, 1 and 65; group 1 supplies the splash
                        // frames (slots 0 and 1), the info icon (slot 19) and later sceneSprites,
                        // and group 0 slot 1 draws the cheat text.
                        cellGrid[0] = new Sprite[2];
                        cellGrid[1] = new Sprite[55];
                        cellGrid[2] = new Sprite[1];
                        cellGrid[3] = new Sprite[65];
                        // Pools are reset before three are created with capacities 150, 150 and
                        // 300 for ids 0, 1 and 2.
                        Sprite.resetPools();
                        Sprite.createPool(0, 150);
                        Sprite.createPool(1, 150);
                        Sprite.createPool(2, 300);
                        GameController.resetCounters();

                        // Here cheatEnabled still holds its earlier value, which is false on the
                        // first run, since the property is read again only further down.
                        if(cheatEnabled) {
                            cheatActive = false;
                            int count = 0;
                            int values[] = new int[20];
                            if(skipList == null) {
                                for(int value = 4; value < 20; value++) {
                                    values[count++] = value;
                                }
                                skipList = new int[count];
                                System.arraycopy(values, 0, skipList, 0, skipList.length);
                            }
                        }

                        // Check the properties in the jad file, if they exist and have been set.
                        supportUrl = BaseCanvas.midlet.getAppProperty("URL-SUPPORT");
                        operatorUrl = BaseCanvas.midlet.getAppProperty("URL-OPERATOR");
                        // A local copy is trimmed, so supportUrl keeps its untrimmed text; the URL
                        // counts as set only when the trimmed value is neither "0" nor empty, so "
                        // 0 " does not count.
                        String s = supportUrl;
                        if(s != null && !(s = s.trim()).equals("0") && !s.equals("")) {
                            hasSupportUrl = true;
                        }
                        // Unlike the support URL, the operator URL is stored back in trimmed form.
                        if(operatorUrl != null && !(operatorUrl = operatorUrl.trim()).equals("0") && !operatorUrl.equals("") && !operatorUrl.equals(" ")) {
                            hasOperatorUrl = true;
                        }
                        // A keyBuffer shorter than seven entries throws, and the outer catch then
                        // skips the property read below.
                        for(int i = 0; i < 7; i++) {
                            keyBuffer[i] = -1;
                        }
                        // getAppProperty returns null for an undefined property, and calling
                        // equals on null throws, so a missing property lands in the catch and
                        // leaves cheatEnabled false; only the exact value "1" enables it.
                        try {
                            if(((MIDlet) GloftDMKP.instance).getAppProperty("CURANG").equals("1")) {
                                cheatEnabled = true;
                            } else {
                                cheatEnabled = false;
                            }
                        }
                        catch(Exception _ex) {
                            cheatEnabled = false;
                        }
                    }
                    // The first update after boot starts loading sequence 0 (seven steps) with
                    // target screen 1 and asks for state 3.
                    if(msg == 1) {
                        menuMode = 0;
                        nextMenu = 1;
                        GameController.setState(3);
                    }
                    break;

                case 1:
                    // Alias used to re-enter handleState with a draw message on the finish tick.
                    GameScreen dr1 = this;
                    if(msg == 0) {
                        // The assignment happens inside the test, so locCheck is overwritten even
                        // when the property is missing, while locCheckEnabled changes only when it
                        // is present.
                        if((locCheck = BaseCanvas.midlet.getAppProperty("CHECK-LOC")) != null) {
                            locCheckEnabled = locCheck.equals("1");
                        }
                        animFrame = 0;
                        setSlotVisibility(1, 0);
                        setSlotVisibility(1, 1);
                        setSlotVisibility(1, 17);
                    }
                    if(msg == 1) { // Update tick
                        // The splash lasts until elapsed passes 5500; the draw tick switches
                        // frames at 2500.
                        if(elapsed > 5500) {
                            GameController.setState(2);
                        }
                    }
                    if(msg == 2) { // Draw tick
                        // Before 2500 frame 0 is drawn at the origin; afterwards frame 1 is drawn
                        // at 120,160, the middle of the 240 by 320 area filled black first.
                        if(elapsed < 2500) {
                            if(animFrame < animFrameMax) {
                                BaseCanvas.graphics.setColor(0x000000);
                                BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, 240, 320);
                                cellGrid[1][0].draw(BaseCanvas.graphics, 0, 0, 0, 0);
                            }
                        } else {
                            if(!overlayShown) {
                                animFrame = 0;
                            }
                            if(animFrame < animFrameMax) {
                                overlayShown = true;
                                BaseCanvas.graphics.setColor(0x000000);
                                BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, 240, 320);
                                cellGrid[1][0].draw(BaseCanvas.graphics, 1, 120, 160, 0);
                            }
                        }
                        // The counter saturates at animFrameMax, so each splash frame is painted
                        // at most animFrameMax times and then left on screen.
                        if(++animFrame > animFrameMax) {
                            animFrame = animFrameMax;
                        }
                    }
                    if(msg == 3) { // Exit tick
                        // Leaving the splash selects game type 1 and loading sequence 1, which
                        // stateDurations sets to 22 steps.
                        gameType = 1;
                        menuMode = 1;

                        // All per-scene tables get 59 slots and are cleared before the pack is
                        // read, so a scene that throws partway leaves null entries instead of
                        // stale ones.
                        sceneSprites = cellGrid[1];
                        elementData = new short[59][][];
                        elementDefaults = new short[59][][];
                        sceneTimers = new int[59];
                        rowStates = new short[59][];
                        labels = new String[59][];
                        layerVisible = new boolean[59];
                        for(int scene = 0; scene < 59; scene++) {
                            elementData[scene] = null;
                            elementDefaults[scene] = null;
                            sceneTimers[scene] = BaseCanvas.tickCount - 1;
                            rowStates[scene] = null;
                            labels[scene] = null;
                            layerVisible[scene] = false;
                        }
                        // Entries are read by scene index 0 to 58 while the pack is open; it is
                        // closed only after the last scene.
                        BaseCanvas.openPack("/6");
                        for(int scene = 0; scene < 59; scene++) {
                            int index = scene;
                            byte data[] = BaseCanvas.readPackEntry(scene);
                            // Each record holds five shorts, the fifth giving the number of shorts that follow
                            int rowCount = 0;
                            // Since + binds tighter than <<, each record advances pos by 8 + (n +
                            // 1) * 2 bytes, where n is the short at pos + 8; with n = 3 a record
                            // takes 16 bytes, so a 26-byte entry holding a record with n = 3
                            // followed by one with n = 0 counts 2 rows.
                            for(int pos = 0; pos < data.length; pos += 8, pos += BaseCanvas.readShort(data, pos) + 1 << 1) {
                                rowCount++;
                            }

                            int offset = 0;
                            elementData[index] = new short[rowCount][];
                            rowStates[index] = new short[rowCount];
                            elementDefaults[index] = new short[rowCount][];
                            labels[index] = new String[rowCount];
                            for(int row = 0; row < rowCount; row++) {
                                // A row's length is the same 5 + n shorts counted above, so the
                                // whole record, header included, is copied into elementDefaults.
                                int length = 5 + BaseCanvas.readShort(data, offset + 8);

                                elementDefaults[index][row] = new short[length];
                                elementData[index][row] = new short[length];
                                labels[index][row] = null;

                                // offset moves two bytes per short, so after a row it points at
                                // the start of the next record.
                                short values[] = elementDefaults[index][row];
                                for(int k = 0; k < length; k++) {
                                    values[k] = BaseCanvas.readShort(data, offset);
                                    offset += 2;
                                }

                                // Any row whose first short is 404 marks its scene in
                                // layerVisible; the flag is only ever set here, never cleared per
                                // row.
                                if(values[0] == 404) {
                                    layerVisible[index] = true;
                                }
                            }

                            // elementData rows are only allocated above, not filled; these two
                            // calls run per scene while the pack is open, flags first.
                            applyPendingFlags(index, false);
                            resetRowCopy(index);
                        }

                        BaseCanvas.closePack();
                        // Slots 4 and 16 of group 1 are handled after every scene table exists,
                        // and scene 16 is passed to resetRowCopy a second time after that.
                        setSlotVisibility(1, 4);
                        setSlotVisibility(1, 16);
                        GameController.releaseImage(0);
                        if(elementData[16] != null) {
                            resetRowCopy(16);
                        }
                        animFrame = 0;
                        overlayShown = false;
                    }
                    // The finish tick clears animFrame and runs the draw tick at once, so the
                    // first frame appears without waiting for the next draw message.
                    if(msg == 4) { // Finish tick
                        animFrame = 0;
                        dr1.handleState(2);
                    }
                    break;

                case 2:
                    // Entry clears the screen to black; introDone stays true from here on.
                    if(msg == 0) { // Entry tick
                        animFrame = 0;
                        introDone = true;
                        BaseCanvas.graphics.setColor(0x000000);
                        BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, 240, 320);
                    }
                    if(msg == 1) { // Update tick
                        // Key 18 sets flag 3 and clears flag 4 of element 16, and key 19 does the
                        // reverse; with both pressed only key 18 counts because of the else.
                        if(BaseCanvas.isKeyPressed(18)) {
                            GameController.setFlag(16, 3, true);
                            GameController.setFlag(16, 4, false);
                            showingMenu = true;
                            // Viewport parameter 29 receives the value channelCost returns for the
                            // same channel.
                            Viewport.setParameter(29, channelCost(29));
                            // These handsets leave the menu after a delay instead of pausing the thread
                            if(deviceModel.indexOf("NokiaC2-01") >= 0 || deviceModel.indexOf("2730") >= 0 || deviceModel.indexOf("NokiaX2-00") >= 0 || deviceModel.indexOf("BlackBerry8520") >= 0) {
                                pauseRequested = true;
                                pauseTimer = 10;
                            } else {
                                // Other devices block the thread for 200 ms and then reset the
                                // turn state within the same tick.
                                try {
                                    Thread.sleep(200L);
                                }
                                catch(Exception _ex) {
                                }
                                GameController.resetTurnState();
                            }
                        } else if(BaseCanvas.isKeyPressed(19)) {
                            GameController.setFlag(16, 4, true);
                            GameController.setFlag(16, 3, false);
                            showingMenu = false;
                            try {
                                Thread.sleep(200L);
                            }
                            catch(Exception _ex) {
                            }
                            GameController.resetTurnState();
                        }
                        // On the listed handsets each update tick, while element 16 flag 3 is
                        // seen, counts pauseTimer down; pressing key 18 sets it to 10 and the same
                        // tick already takes it to 9, so the reset runs on the tenth update tick
                        // counting the key press.
                        if(deviceModel.indexOf("NokiaC2-01") >= 0 || deviceModel.indexOf("2730") >= 0 || deviceModel.indexOf("NokiaX2-00") >= 0 || deviceModel.indexOf("BlackBerry8520") >= 0) {
                            if(GameController.isSeen(16, 3)) {
                                if(pauseTimer > 0) {
                                    pauseTimer--;
                                }
                                if(pauseRequested && pauseTimer == 0) {
                                    GameController.resetTurnState();
                                    pauseTimer = 0;
                                    pauseRequested = false;
                                }
                            }
                        }
                    }
                    if(msg == 2) { // Draw tick
                        // The tile map of scene 16 is drawn once per entry; animFrame stays 1
                        // until the exit tick clears it.
                        if(animFrame == 0) {
                            drawTileAt(16, 0, 0);
                            animFrame = 1;
                        }
                    }
                    if(msg == 3) { // Exit tick
                        animFrame = 0;
                    }
                    if(msg == 4) { // Finish transition tick
                        showingMenu = true;
                        BaseCanvas.graphics.setColor(0x000000);
                        BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, 240, 320);
                        showingMenu = true;

                    }
                    break;

                case 3:
                    GameScreen dr2 = this;
                    if(msg == 0) {
                        // Game types 1 and 2 block for one second and select channel 5 before
                        // loading starts.
                        if(gameType == 1 || gameType == 2) {
                            try {
                                Thread.sleep(1000L);
                            }
                            catch(Exception _ex) {
                            }
                            selectChannel(5);
                        }
                        // Start the selected loading sequence:
                        if(menuMode >= 0 && menuMode < stateDurations.length) {
                            loaded = false;
                            hasSave = true;
                            loadStep = 0;
                            loadStepCount = stateDurations[menuMode];
                        }
                        // Gives the gameplay state a delay before it renders to the screen.
                        sceneTimerLeft = 1;
                        // The element can only be shown once the scene tables exist, that is after
                        // state 1 has finished.
                        if(sceneSprites != null) {
                            setElementVisible(1, 3, true);
                        }
                    }
                    if(msg == 1) { // Update tick
                        // Each update runs one loading phase and then counts it; with menuMode 0
                        // (7 steps) phases 0 to 6 run and loaded becomes true on the seventh
                        // update.
                        GameController.resetTimers();
                        if(menuMode != -1) {
                            new Date().getTime();
                            GameController.runPhase(loadStep);
                            new Date().getTime();
                            if(++loadStep >= loadStepCount) {
                                loaded = true;
                            }
                        }
                        GameController.tickWait();
                        // Once GameController reports ready, pauseRequested latches true so later
                        // ticks enter here even if isReady changes.
                        if(GameController.isReady() || pauseRequested) {
                            pauseRequested = true;
                            // With locCheckEnabled false the tick ends here while
                            // isRecordStoreReady() is true or GameController is not ready; the
                            // early return also skips the animFrame step below.
                            if(!locCheckEnabled && (isRecordStoreReady() || !GameController.isReady())) {
                                return;
                            }
                            pauseRequested = false;
                            // For targets other than 4, 1 and 10, type 2 units of group [0][1] in
                            // action state 5 go back to state 4 with their default animation,
                            // layer 23 is switched on and the progress value is pinned at 100.
                            if(nextMenu != 4 && nextMenu != 1 && nextMenu != 10) {
                                if((gameType == 1 || gameType == 2) && Actor.units != null && Actor.units[0][1] != null) {
                                    for(int i = 0; i < Actor.units[0][1].length; i++) {
                                        Actor actor = Actor.units[0][1][i];
                                        if(actor != null && actor.kind == 2 && actor.actionState == 5) {
                                            actor.setActionState((byte) 4);
                                            actor.setAnimation(actor.getDefaultAnimation());
                                        }
                                    }
                                }
                                if(!isLayerActive(23)) {
                                    setLayerActive(23, true, false);
                                }
                                GameController.clampStatValue(1, 2, 100);
                                if(nextMenu != -1) {
                                    setElementVisible(1, 3, false);
                                    GameController.clearPendingSelection();
                                }
                            } else if(nextMenu != -1) {
                                GameController.clearPendingSelection();
                            }
                        }
                        if(++animFrame > animFrameMax) {
                            animFrame = animFrameMax;
                        }
                    }
                    if(msg == 2) { // Draw tick
                        // The splash-bound sequence keeps showing splash frame 0 until animFrame
                        // reaches its bound.
                        if(nextMenu == 1) {
                            if(animFrame < animFrameMax) {
                                cellGrid[1][0].draw(BaseCanvas.graphics, 0, 0, 0, 0);
                            }
                        } else if(sceneSprites != null) {
                            advanceAnimations(1);
                            // Loading progress in percent
                            GameController.clampStatValue(1, 2, loadStep * 100 / loadStepCount);
                            if(animFrame < animFrameMax) {
                                drawSprite(1, 0, 0, 0);
                            }
                            // Row 0 is the background already drawn by drawSprite, so only rows 1
                            // and above are drawn as entities.
                            for(int i = 0; i < elementData[1].length; i++) {
                                if(i != 0) {
                                    GameController.drawEntity(1, i, 0, 0);
                                }
                            }
                            drawOverlays();
                        } else if(nextMenu != -1) {
                            BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, 240, 320);
                            cellGrid[1][1].draw(BaseCanvas.graphics, 0, 0, 0, 0);
                        }
                        // While loading toward any screen but 1, scene 1 is drawn again with the
                        // current percentage; without scene tables it falls back to splash frame 1
                        // on the cleared area.
                        if(nextMenu != 1 && !loaded) {
                            if(sceneSprites != null) {
                                advanceAnimations(1);
                                int progress = loadStep * 100 / loadStepCount;
                                // Slot 1 of group 1 is prepared again if it has been freed.
                                if(cellGrid[1][1] == null) {
                                    setSlotVisibility(1, 1);
                                }
                                GameController.clampStatValue(1, 2, progress);
                                if(animFrame < animFrameMax) {
                                    drawSprite(1, 0, 0, 0);
                                }
                                for(int i = 0; i < elementData[1].length; i++) {
                                    if(i != 0) {
                                        // Row 4 carries a label drawn one pixel right of and below
                                        // its position (shorts 2 and 3) whenever its short 18 is
                                        // 1; the other arguments are further shorts of the same
                                        // row.
                                        if(i == 4 && labels[1][4] != null && elementData[1][4][18] == 1) {
                                            GameController.drawLabel(BaseCanvas.graphics, labels[1][4], elementData[1][4][2] + 1, elementData[1][4][3] + 1, elementData[1][4][5], elementData[1][4][6], elementData[1][4][10], elementData[1][4][9], 7, elementData[1][4][12], elementData[1][4][15], elementData[1][4][19], elementData[1][4][22]);
                                        }
                                        GameController.drawEntity(1, i, 0, 0);
                                    }
                                }

                            } else {
                                BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, 240, 320);
                                if(cellGrid[1][1] != null) {
                                    cellGrid[1][1].draw(BaseCanvas.graphics, 0, 0, 0, 0);
                                }
                            }
                        } else if(nextMenu == 1 && !loaded) {
                            if(animFrame < animFrameMax) {
                                if(cellGrid[1][0] != null) {
                                    cellGrid[1][0].draw(BaseCanvas.graphics, 0, 0, 0, 0);
                                } else {
                                    BaseCanvas.graphics.setColor(0x000000);
                                    BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, 240, 320);
                                }
                            }
                        } else if(nextMenu != 1 && !loaded && transitionPending && animFrame < animFrameMax) {
                            if(cellGrid[1][0] != null) {
                                cellGrid[1][0].draw(BaseCanvas.graphics, 0, 0, 0, 0);
                                cellGrid[1][0] = null; // free the sprite
                            }
                            transitionPending = false;
                        }
                        // With layer 23 active scene 1 is drawn in full, and after the intro
                        // entities 1 to 3 are drawn once more on top.
                        if(isLayerActive(23)) {
                            if(animFrame < animFrameMax) {
                                drawSprite(1, 0, 0, 0);
                            }
                            for(int i = 0; i < elementData[1].length; i++) {
                                if(i != 0) {
                                    GameController.drawEntity(1, i, 0, 0);
                                }
                            }

                            if(introDone) {
                                GameController.drawEntity(1, 1, 0, 0);
                                GameController.drawEntity(1, 2, 0, 0);
                                GameController.drawEntity(1, 3, 0, 0);
                            }
                        }
                    }
                    if(msg == 3) { // Exit tick
                        // Setting menuMode to -1 stops the update tick from running further phases
                        // before finishLoading runs.
                        menuMode = -1;
                        animFrame = 0;
                        finishLoading();
                    }
                    if(msg == 4) { // Finish transition tick
                        // The finish tick sets transitionPending and redraws at once.
                        transitionPending = true;
                        dr2.handleState(2);
                    }
                    break;

                case 4:
                    if(msg == 0) { // Entry tick
                        setLayerActive(23, true, false);
                    }
                    // One update is enough: progress is pinned at 100, element 3 of scene 1 is
                    // hidden, and loading sequence 1 toward screen 5 is started in state 3.
                    if(msg == 1) {
                        GameController.clampStatValue(1, 2, 100);
                        setElementVisible(1, 3, (System.currentTimeMillis() & 0x200L) != 0L);
                        setElementVisible(1, 3, false);
                        menuMode = 1;
                        nextMenu = 5;
                        GameController.setState(3);
                    }
                    if(msg == 2) { // Draw tick
                        drawOverlays();
                    }
                    if(msg == 3) { // Exit tick
                        setLayerActive(37, false, false);
                    }
                    break;

                case 5:
                    int tick = msg;
                    if(tick == 0) {
                        // pendingStop is consumed here, so layer 24 is activated once per request.
                        if(pendingStop) {
                            setLayerActive(24, true, false);
                            pendingStop = false;
                        }

                        System.currentTimeMillis();
                        // Clearing interrupted on entry means the update tick only reacts to
                        // interruptions that come after it.
                        BaseCanvas.interrupted = false;
                        GameController.releaseImage(0);
                        GameController.releaseImage(1);
                        // Only game type 3 clears the Viewport on entering gameplay.
                        if(gameType == 3) {
                            Viewport.clear();
                        }

                        initialize();

                        setLayerActive(47, true, false);
                        setLayerActive(37, true, false);

                        // gameStarted is still false on the first entry, so layer 39 is activated,
                        // with its last argument true, only on later entries and only while
                        // Actor.dragMode is 0.
                        if(gameStarted && Actor.dragMode == 0) {
                            setLayerActive(39, true, true);
                        }

                        gameStarted = true;
                        GameController.initCache();

                        applyTriggers(13, -1, -1, -1);

                        int currentType = gameType;
                        // Pause requests and action cooldown restart from zero on every gameplay
                        // entry.
                        pauseRequests = 0;

                        canAct = true;
                        actionCooldown = 0;

                        // Game type 13 opens the pause menu right away with false.
                        if(gameType == 13) {
                            GameController.openPauseMenu(false);
                        }
                        if(isStateFlagSet()) {
                            refreshLayer(39, true);
                        }
                    }
                    if(tick == 1) { // Update tick
                        // Frame time is added before the interrupt check, so an interrupted frame
                        // is still counted.
                        playTime += BaseCanvas.frameDelta;
                        // Go straight on to the finish tick when interrupted
                        if(BaseCanvas.interrupted) {
                            GameController.expireObjects();
                            tick = 4;
                        }
                        long lastFrameTime = BaseCanvas.frameTime;
                        if(!alwaysShow && !isLayerActive(16)) {
                            isLayerActive(6);
                        }
                        // A negative request count is put back to 0, for example -2 becomes 0, and
                        // the game is unpaused.
                        if(pauseRequests > 0) {
                            GameController.setPaused(true);
                        } else {
                            pauseRequests = 0;
                            GameController.setPaused(false);
                        }

                        // The pause flag is refreshed both before and after updateGame, so a pause
                        // change made during the update is seen on the same frame.
                        GameController.refreshPauseFlag();
                        GameController.updateGame();
                        GameController.refreshPauseFlag();
                    }

                    if(tick == 2) { // Draw tick
                        // Key commands run only when canAct holds and layer 7 is inactive.
                        if(canAct && !isLayerActive(7)) {
                            // Key 16 works only on screen 6 with element 3 flag 15 unset, not busy
                            // and Actor.mode 2; keys are cleared first, and command 6,6 is sent
                            // only while element 6 flag 6 is set, which also turns layer 40 off if
                            // element 5 flag 3 is set.
                            if(BaseCanvas.isKeyPressed(16) && currentScreenId == 6 && !isElementFlagSet(3, 15) && !busy && Actor.mode == 2) {
                                BaseCanvas.clearKeys();
                                if(isElementFlagSet(6, 6)) {
                                    pendingCommand = 1;
                                    GameController.sendCommand(6, 6);
                                    if(isElementFlagSet(5, 3)) {
                                        setLayerActive(40, false, false);
                                    }
                                }
                            }
                            // Key 17 sends command 2,0 while the state flag and element 2 flag 0
                            // are set, except on screens 44 and 49.
                            if(BaseCanvas.isKeyPressed(17) && isStateFlagSet() && isElementFlagSet(2, 0) && (currentScreenId != 49 && currentScreenId != 44)) {
                                GameController.sendCommand(2, 0);
                            }
                        }
                        // The frame is built when visible is set or no slot is current.
                        if(visible || currentSlot == -1) {
                            // viewActive is judged before the offsets are subtracted; for example
                            // a rect of 10,20,50,60 with offsets 5 and 8 becomes 5,12,45,52 and
                            // counts as active.
                            Viewport.getDirtyRect(touchDelta);
                            viewActive = touchDelta[0] != 0 || touchDelta[1] != 0 || touchDelta[2] != 0 || touchDelta[3] != 0;
                            touchDelta[0] -= offsetX;
                            touchDelta[1] -= offsetY;
                            touchDelta[2] -= offsetX;
                            touchDelta[3] -= offsetY;
                            boolean wasViewActive = viewActive;
                            GameController.mergeOverlappingRects();
                            // Slot icons and sprites are refreshed only for a non-empty area,
                            // while entities tick on every frame.
                            if(viewActive) {
                                GameController.refreshSlotIcons();
                            }
                            GameController.tickEntities();
                            if(viewActive) {
                                GameController.updateSprites();
                            }
                            // render gets the screen Graphics only while sceneTimerLeft is
                            // negative and is passed null before then; drawingOverlay records
                            // which case ran.
                            if(sceneTimerLeft < 0) {
                                drawingOverlay = true;
                                Viewport.render(BaseCanvas.graphics, 0, 0, 0);
                            } else {
                                drawingOverlay = false;
                                Viewport.render(null, 0, 0, 0);
                            }

                            if(isStateFlagSet() && !GameController.isBlocked() && lastAction != -1) {
                                handleLastAction();
                            }
                            if(sceneTimerLeft < 0) {
                                Actor.drawAll();
                            }
                            drawActors(entities);
                            if(Actor.finished) {
                                Actor.finished = false;
                            }
                            // The area is zeroed at the end of each built frame.
                            touchDelta[0] = 0;
                            touchDelta[1] = 0;
                            touchDelta[2] = 0;
                            touchDelta[3] = 0;

                            int prevValue = sceneTimerLeft;
                            if(sceneTimerLeft >= 0) {
                                sceneTimerLeft--;
                            }

                            // Move the camera to the chosen point of the target
                            if(GameController.allUnflagged() &&
                                    (!isStateFlagSet() || focusIndex < 0 || itemTable[focusIndex][1] == 138 || focusIndex < 0 || itemTable[focusIndex][1] == 137) &&
                                    hasTarget && target != null) {
                                // Without an anchor the camera point is the top centre of the
                                // bounds; for bounds 100,40,140,80 that is 120,40, anchor 0 gives
                                // 120,60, anchor 1 gives 100,60, anchor 2 gives 120,80, anchor 3
                                // gives 130,60, and kind 13 gives 120,20.
                                int x = target.bounds[0] + (target.bounds[2] - target.bounds[0] >> 1);
                                int y = target.bounds[1];

                                if(target.kind == 13) {
                                    y -= target.bounds[3] - target.bounds[1] >> 1;
                                } else {
                                    switch(targetAnchor) {
                                        case 0:
                                            y += target.bounds[3] - target.bounds[1] >> 1;
                                            break;

                                        case 1:
                                            x = target.bounds[0];
                                            y += target.bounds[3] - target.bounds[1] >> 1;
                                            break;

                                        case 2:
                                            y += target.bounds[3] - target.bounds[1];
                                            break;

                                        case 3:
                                            x = target.bounds[2] - (target.bounds[2] - target.bounds[0] >> 2);
                                            y += target.bounds[3] - target.bounds[1] >> 1;
                                            break;
                                    }
                                }

                                // The arithmetic shift keeps the sign of the high half and the
                                // short cast takes the low half as signed, so camOffset 0xFFFD0005
                                // moves the camera by -3 in x and +5 in y.
                                camera.x = x + (camOffset >> 16);
                                camera.y = y + (short) camOffset;
                                camera.update();
                                cameraMoved = true;
                            }

                            GameController.updateEffects();
                        }
                        // The info icon needs layers 22 and 16 inactive; on menu screens 29, 11 to
                        // 23 and 46 without the state flag it is switched off instead of drawn.
                        if(!isLayerActive(22) && !isLayerActive(16)) {
                            if(!isStateFlagSet() && (menuScreenId == 29 || menuScreenId > 10 && menuScreenId <= 23 || menuScreenId == 46)) {
                                infoIconVisible = false;
                            } else if(!isLayerActive(7) && infoIconVisible) {
                                cellGrid[1][19].draw(BaseCanvas.graphics, 13, infoIconX, infoIconY, 0);
                            }
                        }
                        // With the state flag set this adds a second decrement: starting from 1,
                        // the first frame renders to null and ends at -1, the second renders to
                        // the screen and ends at -2, and only the third reaches the actor and
                        // overlay updates below; without the flag the screen is reached on the
                        // third frame.
                        if(isStateFlagSet() && sceneTimerLeft >= -1) {
                            sceneTimerLeft--;
                        } else {
                            if(isStateFlagSet()) {
                                refreshLayer(39, true);
                            }
                            Actor.updateAll();
                            drawOverlays();
                            if(turnUpdatePending) {
                                GameController.updateTurn();
                            }
                            if(Unit.selectionState > 0) {
                                Unit.drawSelection();
                            }
                            // Row state 1 on any of rows 136, 137 or 138 switches layer 39 off.
                            if(getRowState(136) == 1 || getRowState(138) == 1 || getRowState(137) == 1) {
                                setLayerActive(39, false, false);
                            }
                            // Bit 0x200 of the clock flips every 512 ms, so the cheat text blinks
                            // while layer 22 is active and cheatActive is set.
                            if(isLayerActive(22) && cheatActive && (System.currentTimeMillis() & 0x200L) != 0L) {
                                cellGrid[0][1].drawString(BaseCanvas.graphics, "Cheat Active", 0, 0, 0x14);
                            }
                        }
                    }

                    if(tick == 3) { // Exit tick
                        // Leaving gameplay switches off layers 37, 39, 40 and 42.
                        setLayerActive(37, false, false);
                        setLayerActive(39, false, false);
                        setLayerActive(40, false, false);
                        setLayerActive(42, false, false);
                        Unit.updateEffects();
                    }

                    if(tick == 4) { // Finish transition tick
                        // Row 136 with state 1 picks menu entry 1, anything else entry 0; the
                        // other entry's flag is cleared before the chosen one is set.
                        visible = true;
                        if(isLayerActive(29)) {
                            if(getRowState(136) != 1) {
                                menuChoice = 0;
                                GameController.setFlag(39, menuIds[1], false);
                            } else {
                                menuChoice = 1;
                                GameController.setFlag(39, menuIds[0], false);
                            }
                            GameController.setFlag(39, menuIds[menuChoice], true);
                        }
                        // Layer 3 moves its selection to option 1: flag 4 of element 9 on, flag 3
                        // off.
                        if(isLayerActive(3)) {
                            selectedOption = 1;
                            GameController.setFlag(9, 3 + selectedOption, true);
                            GameController.setFlag(9, 3, false);
                        }
                        transitionPending = true;
                        // Scene 40 row 0 gives the sprite slot of group 1 in short 5 and its frame
                        // in short 6.
                        if(isLayerActive(20)) {
                            short spriteIndex = elementData[40][0][5];
                            short frame = elementData[40][0][6];
                            cellGrid[1][spriteIndex].draw(BaseCanvas.graphics, frame, 0, 0, 0);
                        }
                        // The pause menu opens only with the state flag set, no target, lockedAll
                        // false and every listed condition flag clear.
                        if(isStateFlagSet() &&
                                !hasTarget && !conditionFlags[15] && !conditionFlags[12] && !conditionFlags[11] && !conditionFlags[13] && !conditionFlags[14] && !conditionFlags[6] && !conditionFlags[16] && !conditionFlags[35] && !conditionFlags[8] &&
                                !conditionFlags[34] && !conditionFlags[33] && !conditionFlags[7] && !conditionFlags[30] && !conditionFlags[43] && !lockedAll && !conditionFlags[38] && !conditionFlags[29] && !conditionFlags[3] && !conditionFlags[7] && !conditionFlags[32] && !conditionFlags[17] && !conditionFlags[1] && !conditionFlags[0] && !conditionFlags[36] && !conditionFlags[26]) {
                            GameController.openPauseMenu(true);
                        }
                    }

                    // The extra message 5 selects option 4 of element 25 for the listed slot
                    // values while layer 18 is active.
                    if(tick == 5) {
                        if(isLayerActive(18)) {
                            int selected = slotTable[0][2];
                            if(selected == 13 || selected == 14 || selected == 15 || selected == 36 || selected == 47) {
                                selectedOption = 4;
                                GameController.setFlag(25, 4, true);
                                GameController.setFlag(25, 3, false);
                            }
                        }
                    }
                    break;

                case 6:
                    // State 6 is handled entirely by handleGameplayState with the same message.
                    handleGameplayState(msg);
                    break;
            }
            return;
        }
        catch(Exception _ex) {
            return;
        }
    }

}
