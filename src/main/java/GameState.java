import com.nokia.mid.ui.DeviceControl;

import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

// Holds the game's state fields and the per-frame update and message-handling code
// that loads images and switches between game modes.
/**
 * Holds the static layer tables (entry fields, flags, labels) and draws them. Every entry is a
 * short array whose field 0 selects how drawGroup renders it.
 *
 * All state is static, and runPhase is the single entry that moves it through enter, update,
 * paint, leave and resume.
 */
public class GameState extends Display2 implements GameConstants, StartupCheck {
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
    static int flags2 = 0;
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
	/**
	 * Each pair is a start and a length. The runs are contiguous: each start equals the previous
	 * start plus its length, covering 15 through 38.
	 */
    private static byte[][] blockRanges = { { 15, 2 }, { 17, 2 }, { 19, 6 }, { 25, 3 }, { 28, 1 }, { 29, 4 }, { 33, 2 }, { 35, 2 }, { 37, 2 } };
    private static byte[] blockIds = { 54, 52, 36, 33, 30, 26, 24, 19, 18, 11, 7, 31, 47, 37, 43, 13, 23, 49, 51, 25, 34, 35, 40, 41, 58, 45, 46, 48, 50, 21, 22, 17, 27, 42, 38, 17, 27, 40, 58 };
    public static boolean showMenu = false;
    public static boolean hasPending;
    public static boolean stunned = false;
    static boolean hasCheckpoint;
    /**
     * Holds left, top, right and bottom of the region to redraw, and is zeroed at the end of each
     * paint.
     */
    static int[] viewBounds = new int[4];
    public static byte attackMode = 0;
    public static int ticks = 0;
    public static byte animState = 0;
    public static boolean running = true;
    public static boolean readyFlag;
    static boolean cheatActive;
    public static int spriteCount;
    static TreeNode playerState;
    static TreeNode questTree;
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
    public static int pendingLevel;
    static String baseUrl;
    static String lastLabel;
    static String urlOperator;
    static byte[] entryKinds;
    public static int layoutRow;
    /* slot索引 */
    static final int slotCount2;
    /* 激活使用者 */
    static boolean[] activeFlags;
    /* 上一次激活使用者 */
    static boolean[] prevActiveFlags;
    private static boolean[] pausedFlags;
    static int[] taskState;
    /* 任务参数 */
    static int[][] taskParams;
    /* 任务标志 */
    static int[] taskFlags;
    /* 数量 */
    private static int[] pendingCounts;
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
    /* 菜单个数 */
    static int menuCount;
    static int menuDepth;
    public static boolean supportsUrl;
    public static boolean hardMode;
    private static String checkLocValue;
    private static boolean checkLocEnabled;
    private static String wrappedText = "";
    static boolean networkReady;
    static int cameraDelay;
    public static int currentKey;
	/**
	 * Set once at class initialisation from the first element of a one-element array also stored
	 * in initialSlotTable, so it starts at 0.
	 */
	static int[] initialSlotTable;
	public static int initialSlot = (initialSlotTable = new int[]{0})[0];
	public static long elapsedTime;
	public static long elapsedTime2;
    /**
     * Set to 1 only while a script command 10 runs from the event queue.
     */
	public static byte phase = 0;
	private static byte channelCount = 0;
	private static int defaultCost = 2147483647;
	public static int hits = 0;
	public static int focusIndex = -1;
	static int camX = 0;
	static int camY = 0;
	static int lastCamX = -1;
	static int lastCamY = -1;
	static int mapPixelH;
	static int mapCols;
	private static byte[] tileData2 = null;
	public static int hitCount = 0;
	static boolean initFlag = true;
	public static byte scrollDir = 0;
	public static int lastX = 0;
	public static int prevCamY = 0;
	public static int hitCounter = 0;
	public static int pendingCount = 0;
	public static byte difficulty = 0;
	public static byte betState = 0;
	private static byte selectedCard = -1;
	public static int phaseTimer = 0;
	static byte betIndex = 0;
	static byte selectedItem = -1;
	static byte selectedKind = -1;
	public static byte cheatTimerHi;
	public static byte cheatTimerLo;
	private static short[] spriteX;
	private static short[] spriteY;
	private static short[] spriteType;
	private static short[] spriteFrame;
	public static Object[] gameData;
	static int objectCount;
	static int activeCount;
	static Entity[] entityArray;
	static Entity[] activeObjects;
	static TreeNode structureTree;
	static String[] messageArgs;
	public static byte pendingEntry;
	public static byte[] extraData;
	public static byte[] pinnedIds;
	static int coinPending;
	static byte stageStep;
    static int[] thresholds;
    static int[] activeIndices;
    static int activeCount2;
    public static String[] labels2;
    public static short[] labelIds;
    static short[][] entries;
    static byte[][][] cellFlags;
    static short[][][][] cellRects;
    static int[] queueIndices;
    static int queueCount;
    static boolean waitingForTarget;
    static int targetId;
    // Length of one animation tick in ms: Display2 paces frames at 40 ms, so one tick is one frame.
    public static int frameDelay = 40;
    public static byte resultCode;
    public static int[][] itemStats;
	static int limit;
	static int counter;
	public static int focusX;
	public static int focusY;
	private static int currentPage;
	private static int layoutBounds[];
	static String currentText;
	public static boolean hasItems;
	static byte modeA;
	static ScrollText menu;
	// ScrollText's scroll offset in pixels and its pending scroll speed (zeroed after each scroll).
	static int bestScore;
	static int speed;
	static byte modeB;
  static byte[] dataBuffer2;
  public static boolean needsRedraw;
  public static Entity selectedUnit;
  public static byte cursorIndex;
  private static int[] itemIds;
  private static int[] itemKeys;
  private static int displayIndex;
  private static int itemIndex;
  static boolean panelOpen;
  static int optionLevel;
  public static int[][] unitStats;
  public static final int[] sortOrder = new int[6];
  static int slotCount;
  public static ScrollBar panelWidget;
  public static int[] panelBounds;
  public static int pressX;
  public static int lastSlot;
  static int[] slotValues;
  public static byte[] slotFlags;
  /** The characters panel's three cells per row; a row's cells get the kind that opens the party slots. */
  static byte[] panelSlots;
  static boolean isDemo;
  static int lastHint;
  static int lastHintValue;
  private static boolean flipped;
    public static int selectedIndex = 0;
    public static int menuLevel = 0;
    static int scrollX[] = new int[2];
    public static int lastEvent;
    public static int kills = 0;
    public static byte debugLevel = 0;
    public static byte stunTimer = 0;
    public static byte slotMarks[] = new byte[3];
    public static short[] cachedPalette = null;
    public static int comboCount = 0;
    public static int waitTimer = 0;
    public static boolean confirmed;
    static boolean inputLocked;
    static boolean noInput;
    static boolean autoBuy;
    // Set once a notice (layer 10) or the quest details (layer 14) have been closed.
    static boolean introShown;
    public static byte pendingDrop;
    public static Entity selectedEntity;
    static int returnScreen;
    static byte lastChoice;
    public static boolean pendingRedraw;
    public static int extraIndex;
    static byte countdown;
    public static final int tabSlots[];
    public static int tabIndex;
    private static boolean introPending;
    public static byte showStats;
    public static int pageCount;
    private static int slotIndexes[];
    public static byte choice;
    static final int optionValues[][];
    static int pendingIds[];
    static int queueIndex;
    static boolean keepOpen;
    static int selectedId;
    /* 索引编码表 */
    static final int encodingTable[];
    static final int slotIds[];
    static int slotCursor;
    static boolean slotActive;
    public static int cursorX;
    public static int cursorY;
    static boolean cursorActive;
    /* 拟定焦点索引 */
    private static int pendingFocus = -1;
    static final short[][] emptyRoutes = {new short[0], new short[0]};
    public static String versionString;
    /* 阵列旗标 */
    public static byte[] clearFlags;
    static boolean stageCompleted;
    /* 标志 */
    static byte[] flags;
    /* 菜单x偏移 */
    static int menuOffsetX;
    /* 菜单y偏移 */
    static int menuOffsetY;
    static int gridOriginX;
    private static int nextSpawnTime = -1;
    private static int spawnCounter = -1;
    public static boolean loaded = false;
    private static boolean firstFrame = true;
    public static byte[] itemKinds = null;
    public static byte[] itemData = null;
    static byte lastCursorKey = -1;
    private static int idleTimer = 0;
    public static boolean menuOpen;
    static int miscCount;
    static Entity[] entityList;
    static int[] queue;
    static int queueSize;
    static int currentEvent;
    static short[][][] scriptTable;
    static Animation cursorSprite;
    static boolean targetVisible;
    static Entity targetEntity;
    static int targetSide;
    public static boolean cursorShown;
    static int pendingFlag;
    public static int scriptArg1;
    public static int scriptArg2;
    public static final int[] hudLayout;
    public static int screenIndex;
    public static byte lastAction;
    static boolean pendingInit;
    private static long lastTime;
    static boolean busy;
    static boolean reloadFlag;
    public static boolean resumed;
    static boolean restartFlag;
    private static EffectLayer[] layers;
    static int cursorOffset;
    public static boolean wantsRefresh = true;
    static int tabPhase;
    private static byte[] rawSlotIds;
    private static byte upgradePage;
    static byte pendingType;
    static int pendingX;
    static int pendingY;
    static int tierCount;
    static boolean hasUpgrades;
    static String[] entryLabels;
    static byte[] entryFlags;
    static byte[] entryExtra;
    static byte[] entryStyles;
    static int[] entryCosts;
    public static ScrollBar layout;
    public static int[] layoutRect;
    public static String statusText = "";
    public static boolean tutorialShown = false;
    public static byte[] saveBuffer = null;
    public static short[] mapData = null;
    static int delayTimer;
    static int savedIndex;
    private static int defaultIndex;
    static public byte layoutFlag;
    private static int[] levelCosts;
    static int affordableCount;
    static boolean buyPending;
    static int pendingSlot;
    static public int itemX;
    static public int itemY;

    // Fields that MenuScreen uses.
    static boolean actionTriggered;
    static int activePage;
    static int activeRow;
    static boolean atEnd;
    static boolean bonusArmed;
    static int bonusCountdown;
    static int[] bounds;
    static int[] boundsA;
    static int[] boundsB;
    static int[] boundsC;
    static byte[] builtTypes;
    static int busyCounter;
    static int cameraX;
    static int cameraY;
    static boolean cashPending;
    static int cellFlagDelay;
    static byte cellSlot;
    static int[] cellValues;
    static int[][] channelStates;
    static int cheatLevel;
    static int cheatMode;
    static int[][] classStats;
    static int[] clipRect;
    static int[] clipState;
    static boolean committed;
    static int cooldownTicks;
    static int[] countdowns;
    static int currentCount;
    static String currentCurrency;
    static byte currentItem;
    static int currentLevel;
    static int currentMode;
    static int currentSlot;
    static int[] cursorCoords;
    static int cursorSlot;
    static int cursorX1;
    static int cursorX2;
    static int cursorY1;
    static int cursorY2;
    static long cutsceneTimer;
    static byte daysOver;
    static int dialogType;
    static ScrollBar displayRef;
    static boolean doReset;
    static int dotX0;
    static boolean drawDirty;
    static int[] drawRect;
    static String drawText;
    static int dropCost;
    static boolean editMode;
    static boolean entitiesFrozen;
    static int entriesPerPage;
    static int[][] entryCache;
    static int entryCount;
    static int[] entryData;
    static int entryIndex;
    static int entryStride;
    static int[][] entryTable;
    static int entryTotal;
    static int eventPhase;
    static int extraTextSize;
    static int fieldCount;
    static int[] fieldIds;
    static int fieldPos;
    static int[] fieldRows;
    static byte firstSlot = -1;
    static boolean focusReset;
    static int[] focusRowsAlt;
    static int forceFlag;
    static boolean forceRefresh;
    static int frame;
    static int[] gridAnchors;
    static int[] gridBounds;
    static int gridIndex;
    static int[] gridSlots;
    static ScrollBar gridView;
    static int[] headerCells;
    static int headerIndex;
    static int healthLimit;
    static int hintA;
    static int hintB;
    static int hintC;
    static int hintF;
    static int hintLevel;
    static int hintState;
    static int hitGroup;
    static int hoverIndex;
    static boolean hudHidden;
    static int iconOffset;
    static int iconSet;
    static int idleCounter;
    static boolean idleFlag;
    static boolean imageLoadedA;
    static boolean imageLoadedB;
    static boolean imagesLoaded;
    static int[] initialSlots = {0};
    static boolean inputConsumed;
    static boolean insufficientFlag;
    static int[] intersection;
    static boolean isOpen;
    static short[][][] itemConditions;
    static int itemCount;
    static int itemCursor;
    static short[][] itemTable;
    static int itemTotal;
    static ScrollBar itemView;
    static int itemsPerRow;
    static boolean jumpPending;
    static int jumpTarget;
    static int[] keySequence;
    static boolean keySequenceEnabled;
    static int keySequenceIndex;
    static boolean keySequenceToggled;
    static int[][] labelCodes;
    static int[] labelKeys;
    static int lastLevel;
    static int[][] levelTable;
    static int lineColor;
    static int lineX;
    static int lineY;
    static int[] listBuffer;
    static ScrollBar listBuilder;
    static int[] listCells;
    static int listCount;
    static int listCursor;
    static int[][] listEntries;
    static int listFirst;
    static int listKind;
    static int listReady;
    static int listScroll;
    static int listStride;
    // XP bar animation: loadTotal is the span, loadProgress runs from 0 to 1000 after a gain; 1001 means
    // the bar is settled, which is where it starts.
    static int loadProgress = 1001;
    static int loadTotal;
    static boolean locked;
    static boolean lowerRowActive;
    static int mainTextSize;
    static byte[] matchedIndices = new byte[6];
    static int maxStatValue;
    static boolean menuActive;
    static Animation menuAnimator;
    static int[] menuBounds;
    static int[] menuCells;
    static int menuFocus;
    static int menuMode;
    static int menuParam1;
    static int menuParam2;
    static boolean menuPending;
    static int menuState;
    static int[] menuStateIds;
    static int menuTab;
    static boolean messagePending;
    static int modeIndex;
    static int navResult;
    static boolean needClear;
    static boolean needRefresh2;
    static boolean needsRefresh;
    static boolean needsRestore;
    static int nextPage;
    static boolean noLimits;
    static int offerIndex;
    static int offerX;
    static int offerY;
    static int overlapCount;
    static short[] overlapIndices;
    static byte ownerId;
    static int pageIndex;
    static int[] pageValues;
    static int paintX;
    static int[] paletteBytes;
    static boolean panelReopened;
    static int[] partyIds;
    static int pendingAmount;
    static int pendingId;
    static int pendingImage;
    static int pendingIndex;
    static int pendingItem;
    static String pendingMessage;
    static int pendingScreen;
    static int pendingTile;
    static boolean pendingToggle;
    static int phase2;
    static int pointerState;
    static int prepared;
    static int pressedCell;
    static int prevCameraX;
    static int prevCameraY;
    static int previousMenuIndex;
    static int price;
    static int purchaseMode;
    static int purchaseSource;
    static int purchaseState;
    static int[] queuedIndex;
    static int[] queuedValue;
    static boolean ready;
    static boolean readyPrimary;
    static boolean readySecondary;
    static boolean redrawFlag;
    static boolean refreshPending;
    static int requirementsMet;
    static int resetIndex;
    static int resetTimer;
    static boolean resumeFlag;
    static boolean reversed;
    static int rowBase;
    static int rowCount;
    static int[] rowIndices;
    static int rowSize;
    static int savedOffset;
    static int savedPos;
    static int savedTabCursor;
    static int savedValue;
    // The code run at each of the 38 steps of load type 1: no build shows another order, so step n
    // runs code n.
    static byte[] sceneCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37};
    static int sceneStep;
    static int scheduleFlag;
    static int screenId;
    static int screenOpenCount;
    static int screenState;
    static boolean scrollActive;
    static int scrollBase;
    static int scrollCount;
    static int scrollDelay;
    static int[] scrollDelays;
    static int scrollDirFlags;
    static int scrollLimit;
    static int scrollOffset;
    static int[] scrollOffsets;
    static boolean scrollPending;
    static int[] scrollPhases;
    static int scrollPos;
    static String[] scrollTexts;
    static int[] scrollTimers;
    static int[] scrollUsed;
    static int[] scrollWidths;
    static ScrollBar scroller;
    static boolean scrollingDown;
    static boolean scrollingUp;
    static boolean selectScreenOpen;
    static int selectedLevel;
    static int selectedRow;
    static int selectedSide;
    static int selectedSlot;
    static int selectedTab;
    static int selectedTextId;
    static int selectionFlag;
    static int selectionMode;
    static int setupStage;
    static int shopMode;
    static boolean showOverlay;
    static int showTarget2;
    static int shownItem;
    static boolean skipQuestEnabled;
    static int slotEventIndex;
    static int[] slotEvents;
    static int[] slotModes;
    static int slotPos;
    static int slotState;
    static byte[] slotStates;
    static int[][] slotTable;
    static String[] slotTexts;
    static int slotTotal;
    static Entity spawnedUnit;
    static int stage;
    static int stateFlags;
    static int[][] stateTable;
    static byte stepIndex;
    static int stepState;
    static boolean storeReady;
    static int subState;
    static boolean syncPending;
    static int[] tabCells;
    static int tabCursor;
    static int tabOffset;
    static int tabPage;
    static boolean targetSet;
    static int tempOp;
    static boolean textVisible;
    static int tickAccumulator;
    static byte tier;
    static int[][] tileSequences = {{}, {}, {}, {28, 9, 14, 12, 34, 29, 30, 27, 26, 24, 8}, {}};
    static int timer;
    static int timerCount;
    static boolean transitioning;
    static boolean tutorialDone;
    static int tutorialStep;
    static int[][] unitCost;
    static byte[][] unitGroups;
    static byte[] unitList;
    static int[][] unitOptions;
    static int[][] unitTable;
    static int unitTextId;
    static int[][] unitTypeTable;
    static int unlockFlag;
    static int upgradePrice;
    static int upgradeRequirement;
    static int upgradedLevel;
    static boolean upperRowActive;
    static boolean useDefaultSpawn;
    static int valueSize;
    static int[] viewRect = new int[4];
    static short currentEntry;
    static int[] prereqIds = new int[3];
    static int[] prereqCounts = new int[3];
    static int waitCounter;
    static int[][] weaponStats;
    // Route bit set: route r has an active overlay when (1L << r & activeBits) > 0.
    static long activeBits = 71468255813632L;
    static int gridOriginY;
    static int offsetY;
    // Pointer state of the touch build (GameScene.3): flag bits, the flags held this frame and the
    // pointer's movement since the last frame. No build shows the per-frame code that fills
    // pointerFlagsHeld and frameDeltaX/Y; the pointer position is the cursor (getVelocityX/Y).
    public static int FLAG_TOUCH = 1, FLAG_DRAG = 2, FLAG_RELEASE = 4;
    public static int pointerFlagsHeld, frameDeltaX, frameDeltaY;
    // -1 means no pointer: Unit then collects a waiting reward effect at once.
    static int pointerId = -1;
    // Script and pick state read and written by Entity.
    static int stageReady;
    static Entity indicator;
    static int overlayState;
    static int selectionPending;
    static boolean confirmPending;
    // -1 means no unit type is required by the script.
    static int requiredType = -1;
    static Entity focusTarget;
    static int resetRequest;
    static boolean switchPending;

    static {
        // The goal that hides entry 0 of menu 6 once counter reaches it.
        limit = 1000;
        // Text ids above thresholds[1] are on page 5, above thresholds[0] on page 4, else page 3.
        thresholds = new int[]{3260, 4301};
        activeIndices = new int[5];
        countdowns = new int[5];
        queue = new int[5];
        // -1 means no script event runs, so the queue is free to start the next one.
        currentEvent = -1;
        focusX = -1;
        focusY = -1;
        pendingEntry = -1;
        stageStep = -1;
        // Six queue slots, saved and loaded as six bytes.
        queueIndices = new int[6];
        // The focus order of the details screen (layer 14): up to three rows and its footer button.
        fieldIds = new int[4];
        fieldRows = new int[4];
        targetId = -1;
        // A count of -1 turns sprite adding off until the first frame sets it to 0.
        spriteCount = -1;
        // spriteX, spriteY, spriteType and spriteFrame are parallel and hold 20 entries each.
        spriteX = new short[20];
        spriteY = new short[20];
        spriteType = new short[20];
        spriteFrame = new short[20];
        // Tables 0 to 20, filled when the data pack is read.
        gameData = new Object[21];
        // Up to 150 objects; the draw list holds 5 and the active list 150.
        entityArray = new Entity[150];
        entityList = new Entity[5];
        activeObjects = new Entity[150];
        // Eleven empty strings rather than nulls, so filled-in texts never show "null".
        messageArgs = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
        layoutBounds = new int[4];
        itemKeys = new int[]{2, 3};
        // No option panel has been built yet.
        optionLevel = -1;
        lastHint = -1;
        lastHintValue = -1;
        tabPhase = -1;
        // Closing screen 49 reopens slot 29 only once this is set.
        pendingIndex = -1;
        rawSlotIds = new byte[]{14, 15, 16};
        layout = new ScrollBar();
        panelWidget = new ScrollBar();
        scroller = new ScrollBar();
        displayRef = new ScrollBar();
        listBuilder = new ScrollBar();
        gridView = new ScrollBar();
        itemView = new ScrollBar();
        // Rectangles (x, y, width, height) and saved clips, filled before they are read.
        bounds = new int[4];
        clipRect = new int[4];
        clipState = new int[4];
        gridBounds = new int[4];
        // The list cell of each tier of layer 46 (four tiers: 1, 13, 25, 37).
        listCells = new int[4];
        // The tab cells of layer 45: 1 the first tab, 2 the third.
        tabCells = new int[]{1, 2};
        // -1 while no production row is chosen.
        activeRow = -1;
        // Where layer 48 draws its three lock icons (x, y, width, height).
        boundsA = new int[4];
        boundsB = new int[4];
        boundsC = new int[4];
        // One button cell per row of layer 22 (up to 8 rows), and the table-19 row each lists.
        rowIndices = new int[8];
        unitList = new byte[8];
        // The job menu's rows are built when it opens.
        ready = true;
        // The party slot cells of layer 21.
        paletteBytes = new int[]{14, 15, 16};
        panelBounds = new int[4];
        // The job menu's (layer 21) tab cells: 3 its job list, 5 its party slots.
        tabSlots = new int[]{3, 5};
        // Button 5 of screen 28 (the one its confirm keys press).
        slotIndexes = new int[]{5};
        // Titles of screen 49 for currency 0 (Coin) and 1 (Cash).
        labelKeys = new int[]{7240, 7215};
        // Row 0 is used for the texts from 7234 on and row 1 for those from 7209 on; each row
        // holds an icon and a frame per choice (the offers of screen 49 and their result, 51).
        optionValues = new int[][]{{19, 46, 19, 67, 19, 33, 19, 34, 19, 68, 19, 47},
                {19, 49, 19, 50, 19, 51, 19, 52, 19, 66, 19, 54}};
        // The offer texts of screen 49 per currency, one per tier.
        labelCodes = new int[][]{{7234, 7235, 7236, 7237, 7238, 7239}, {7209, 7210, 7211, 7212, 7213, 7214}};
        // Elements of screen 49 highlighted for queueIndex 0 and 1.
        pendingIds = new int[]{1, 3};
        keepOpen = true;
        // Set with readyFlag when a script dialog (layer 9) closes; the tutorial shows none,
        // so a built building's first tap opens its detail.
        confirmed = true;
        // The detail's (layer 42) header cells: 12 its close cell, 14 the button a confirm presses.
        headerCells = new int[]{12, 14};
        saveData = new byte[7];
        layoutRect = new int[4];
        // The three items of the menu's soft keys: their actions and texts.
        slotStates = new byte[3];
        slotTexts = new String[3];
        // Cells of screen 39 for screenIndex 0 and 1: 11 (disabled while status 136 is 1) and 7.
        hudLayout = new int[]{11, 7};
        lastAction = -1;
        // The 48 ids of the panel slots; slotCount2 and the per-slot arrays follow their count.
        encodingTable = new int[]{38, 10, 51, 9, 11, 7, 15, 50, 8, 52, 31, 32, 44, 33, 36, 49, 20, 42, 25, 58, 40, 41, 34, 1, 12, 19, 57, 29, 47, 39, 26, 53, 28, 14, 21, 45, 48, 3, 17, 6, 5, 18, 4, 24, 55, 13, 54, 2};
        slotCount2 = encodingTable.length;
        flags = new byte[slotCount2];
        clearFlags = new byte[slotCount2];
        menuCount = -1;
        menuDepth = -1;
        // The shop's tabs: the layout-13 cells that build panels 0 to 3 (savedIndex is a panel).
        slotIds = new int[]{7, 4, 3, 6};
        savedIndex = 1;
        defaultIndex = 1;
        // Text ids of the shop's level label, one per option level.
        levelCosts = new int[]{149, 150, 151, 152};
        // A row's button cell and the confirm column of handleSelection.
        itemX = 1;
        itemY = 4;
        // The help topics' cells of screen 40, which fire the topic events 13 to 17.
        menuStateIds = new int[]{13, 14, 15, 16, 17};
        pendingSlot = -1;
        // The scroll cache of texts wider than their box: 15 parallel slots.
        scrollTexts = new String[15];
        scrollUsed = new int[15];
        scrollWidths = new int[15];
        scrollOffsets = new int[15];
        scrollTimers = new int[15];
        scrollPhases = new int[15];
        scrollDelays = new int[15];
        // Ten effect layers, all null until they are filled.
        layers = new EffectLayer[10];
        // Up to ten castle cells that a moving unit overlaps, and the rectangle of an overlap.
        overlapIndices = new short[10];
        intersection = new int[4];
        // The roster's four groups of character kinds (layout 56 entries, owned/total).
        unitGroups = new byte[][]{{0, 1}, {2, 3}, {6}, {4, 5}};
    }

    /**
     * The constructor writes to static fields, so it also resets the mode and clock values.
     */
    GameState(Object host, Object display) {
        super(host, display);
        mode = 0;
        gameMode = -1;
        count = -1;
        dirty = false;
        needsInit = true;
        initFrameCount = 0;
        eventCount = 0;
        lastFrameTimeMs = System.currentTimeMillis();
        accumulatedTimeMs = 0L;
        elapsedTime = 0L;
        elapsedTime2 = 0L;
        // The device model is queried but its value is not kept.
        System.getProperty("device.model");
        // System.getProperty returns null when the property is not defined.
        platformName = System.getProperty("microedition.platform");
    }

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
            MenuScreen.processPendingEvents();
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
            int i = Display2.getPressedKey();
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
            if (taskState == null) {
                taskState = new int[slotCount2];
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
                    taskState[i2] = 0;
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
                        Unit.think();
                        new Thread(new ResetStateTask()).start();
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
                        Entity.cancelPlacement();
                        if (Entity.selected != null) {
                            Entity.resetMove();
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
                        // needs. Layer 9 is loaded only while a message box is open, so it is
                        // loaded for the swap.
                        snapshotLayer(9);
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
                        Display2.openUrl(urlOperator);
                        Display2 display = Display2.instance;
                        Display2.appState = -1;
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
                && statusOf(137) != 1 && Entity.cycle != 1 && Entity.cycle != 2) {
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
                MenuScreen.saveCharacter();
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
            int i8 = (Display2.getScreenWidth() / 3) << 1;
            fillRect(graphics, 0, 40, i8, 20);
            sprite.setPalette(0);
            sprite.drawString(graphics,
                    new StringBuffer().append("FPS = ").append(0).append(" -- ").append(currentScene).
                    append(" -- ").append(frameStep).toString(), 5, 45, 20);
        }
        // For these platform names the backlight is flashed and then stopped on every frame.
        if (platformName.indexOf("Mozilla/5.0") >= 0) {
            Display.getDisplay(GloftDMKP.instance).flashBacklight(100);
            Display.getDisplay(GloftDMKP.instance).flashBacklight(0);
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
            if (Entity.cycle == 1) {
                Entity.resetMove();
            } else if (Entity.cycle == 2) {
                Entity.cancelPlacement();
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
                        try {
                            // getAppProperty returns null when the property is absent. The equals
                            // call then throws, and the catch turns that into false.
                            if (((MIDlet) GloftDMKP.instance).getAppProperty("CURANG").equals("1")) {
                                cheatActive = true;
                            } else {
                                cheatActive = false;
                            }
                        } catch (Exception unused) {
                            cheatActive = false;
                        }
                        if (cheatActive) {
                            int n2 = 0;
                            int[] candidates = new int[20];
                            // gridSlots is filled once with the cheat cells 4 through 18, 15
                            // entries. candidates is only scratch space.
                            if (gridSlots == null) {
                                for (int i = 4; i < 19; i++) {
                                    candidates[n2] = i;
                                    n2++;
                                }
                                gridSlots = new int[n2];
                                System.arraycopy(candidates, 0, gridSlots, 0, gridSlots.length);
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
                            sprites[1][0].drawFrame(graphics, 0, 0, 0, 0);
                        } else {
                            graphics.setColor(0);
                            fillRect(graphics, 0, 0, 128, 160);
                            sprites[1][0].drawFrame(graphics, 1, 64, 80, 0);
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
                            layerStamp[i] = Display2.frameStamp - 1;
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
                                if ((gameMode == 1 || gameMode == 2) && Entity.grid != null
                                        && Entity.grid[0][1] != null) {
                                    for (int i8 = 0; i8 < Entity.grid[0][1].length; i8++) {
                                        Entity unit = Entity.grid[0][1][i8];
                                        // Units of type 2 and group 5 get mode 4, then their
                                        // action is set back to their current state.
                                        if (null != unit && 2 == unit.type && 5 == unit.group) {
                                            unit.setMode2((byte) 4);
                                            unit.setRenderGroup(unit.defaultRenderGroup());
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
                            sprites[1][0].drawFrame(graphics, 0, 0, 0, 0);
                        } else if (bars != null) {
                            updateAnimations(1);
                            MenuScreen.setClampedField(1, 2, (animCounter * 100) / animFrames);
                            drawAll(1, 0, 0);
                            applyPendingChanges();
                        } else if (focusedSlot != -1) {
                            fillRect(graphics, 0, 0, 128, 160);
                            sprites[1][1].drawFrame(graphics, 0, 0, 0, 0);
                        }
                        if (focusedSlot != 1 && !animationDone) {
                            int i10;

                            if (bars != null) {
                                updateAnimations(1);
                                i10 = (animCounter * 100) / animFrames;
                                if (sprites[1][1] == null) {
                                    loadScreenImage(1, 1);
                                }
                                MenuScreen.setClampedField(1, 2, i10);
                                drawAll(1, 0, 0);
                            } else {
                                fillRect(graphics, 0, 0, 128, 160);
                                if (sprites[1][1] != null) {
                                    sprites[1][1].drawFrame(graphics, 0, 0, 0, 0);
                                }
                            }
                        } else if (focusedSlot == 1 && !animationDone) {
                            if (sprites[1][0] != null) {
                                sprites[1][0].drawFrame(graphics, 0, 0, 0, 0);
                            } else {
                                graphics.setColor(0);
                                fillRect(graphics, 0, 0, 128, 160);
                            }
                        } else if (focusedSlot != 1 && !animationDone && clearPendingImage) {
                            if (sprites[1][0] != null) {
                                sprites[1][0].drawFrame(graphics, 0, 0, 0, 0);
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

                    runShopState(messageType);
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

    // The loading screen goes on once all its steps have run.
    static boolean isReady2() {
        return animationDone;
    }

    /**
     * Any exception from Animation counts as not playing.
     */
    public static boolean isReady() {
        try {
            return Animation.isPlaying();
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

	public static void selectChannel(int channel) {
		if(channel < 0 || channel >= 37)
			return;

		if(!GameState.bossActive && MenuScreen.onStateMessage(channel))
			return;

		if(!GameState.dirty2 && MenuScreen.isLockedTrack(channel))
			return;

		if(GameState.isReady() && MenuScreen.onStateMessage(GameState.currentChannel) && MenuScreen.isLockedTrack(channel))
			return;

		// While a track is ready, a new channel is refused unless its priority number is strictly
		// lower than the current one's. Channel 1 (priority 1) can replace channel 13 (priority
		// 7), but channel 0 (priority 5) cannot replace channel 1. The only exception is switching
		// from 3 to 7 while not connected.
		boolean differentPriority = GameState.channelPriority(GameState.currentChannel) <= GameState.channelPriority(channel);
		if(GameState.isReady() && differentPriority && !(!GameState.isConnected() && GameState.currentChannel == 0x3 && channel == 7 && (GameState.isConnected() || channel != 4)))
			return;

		int i = Animation.getCurrentTrack();
		new StringBuffer().append("Channel selected: ").append(0).toString();
		int j = GameState.channelPriority(channel);
		GameState.channelPriority(i);
		Animation.start(channel, j);
		channelCount++;
		currentChannel = channel;
	}

	public static boolean isCurrentChannel(int channel) {
		int iters = 0;//though currently it never loops more than once
		for(int i = 0; i <= iters; i++) {
			if(GameState.isReady() && Animation.getCurrentTrack() == channel)
				return true;
		}
		return false;
	}

	public static void clearChannels() {
		Animation.stop();
	}

	public static int channelPriority(int channel) {
		switch (channel) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 18:
			return 1;

		case 11:
		case 34:
		case 36:
			return 4;

		case 0:
		case 10:
		case 12:
		case 14:
		case 15:
		case 16:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 30:
		case 32:
			return 5;

		case 9:
		case 17:
		case 19:
		case 20:
		case 28:
		case 29:
		case 31:
		case 33:
		case 35:
			return 6;

		case 13:
			return 7;
		default:
			// All channels 0 to 36 are listed above, so this is reached only for out-of-range
			// channels, which then rank below every real one.
			return defaultCost;
		}

	}

	/**
	 * Only bytes 1 and 2 carry flags; the rest stay zero. A failed write is ignored so the other
	 * saves still run.
	 */
	public static void saveHeader() {
		byte[] mainData = new byte[7];
		mainData[1] = (byte)(GameState.bossActive ? 1 : 0);
		mainData[2] = (byte)(GameState.dirty2 ? 1 : 0);
		mainData[4] = 0;
		try {
			Display2.saveRecord("RMSHeader", mainData);
		} catch(RecordStoreException _ex) { }
		MenuScreen.saveTree();
		MenuScreen.saveQuest();
		// The units on board [0][1] are not refreshed in mode 3.
		if(GameState.mode != 3)
			MenuScreen.updateAll();
		GameState.saveStructureTree();
	}

	static void saveGame() {
		MenuScreen.initNewGame();
		GameState.saveHeader();
	}

	static void saveResetState() {
		String s = "ResetState";
		byte abyte0[] = new byte[1];
		abyte0[0] = (byte) (dirty3 ? 1 : 0);
		try {
			Display2.saveRecord(s, abyte0);
		} catch(Exception exception) {
			;
		}
	}

	public static void incrementHits() {
		hits++;
	}

  	public static void setFlag(int type) {
		flags2 |= type;
		// This records the whole second of the last frame time when the flag was raised.
		lastCheckSecond = (int)(lastFrameTimeMs / 1000L);
	}

	private static void saveStructureTree() {
		String name = "StructureTree";
		byte[] data = TreeNode.serialize(GameState.structureTree);
		try {
			Display2.saveRecord(name, data);
		} catch(RecordStoreException _ex) { }
		return;
	}

	public static void finishGame() {
		// fadeOut stays set only while the saves below run.
		fadeOut = true;
		clearColor = 0xFFFFFF;
		// The pending unit state is committed or reverted before saving, so the saved data
		// reflects the settled state.
		if (Entity.cycle == 1) {
			Entity.resetMove();
		} else {
			if (Entity.cycle == 2)
				Entity.cancelPlacement();
		}

		saveHeader();
		MenuScreen.updateAll();
		MenuScreen.saveIfDirty();
		MenuScreen.saveTerrain();
        if (isConnected()){
			MenuScreen.saveStoreItems();
			MenuScreen.saveBuildingData();
			MenuScreen.saveConsumables();
			MenuScreen.saveCharacter();
			String name = "CHEATTIMER";
        	// The cheat timer is stored as two bytes, high byte first.
        	byte[] array = new byte[2];
        	Display2.writeByte(array, 0, cheatTimerHi);
        	Display2.writeByte(array, 1, cheatTimerLo);
			try{Display2.saveRecord(name,array);}catch(Exception e){}
		}
		fadeOut = false;
	}

	public static void setPendingTarget(int target) {
		focusIndex = target;
		firstShow = true;
	}

	public static void clearPendingTarget() {
		focusIndex = -1;
		firstShow = true;
	}

	public static void compactTiles() {
		int compacted = 0;
		int i = mapCols * mapRows;
		int k = 0;
		byte[] abyte0 = new byte[i];
		int l = 0;
		// Each cell is a 28 by 14 diamond. A cell counts only if all four corner probes pass the
		// tile test, so one failing corner leaves i4 at 0.
		for(int l1 = 0; l1 < mapRows; l1++) {
			for(int j2 = 0; j2 < mapCols; j2++) {
				int i3 = j2 * 28;
				int k3 = l1 * 14;
				// corner points of the tile: top, right, bottom, left
				int[][] apoint = {
					{
						i3 + 14, k3
					}, {
						i3 + 28, k3 + 7
					}, {
						i3 + 14, k3 + 14
					}, {
						i3, k3 + 7
					}
				};
				int i4 = 1;
				for(int k4 = 0; k4 < apoint.length; k4++) {
					int tile = Entity.cellAt(apoint[k4][0], apoint[k4][1]);
					int low = tile & 0xff;
					int high = tile >> 16 & 0xffff;
					i4 &= low != 255 && high != 254 && low != 6 && high != 252 ? 1 : 0;
				}

				// Empty slots marked -1 are refilled in row order from the values kept by the
				// previous call. Cells that pass move their value into the new list and are marked
				// -1 again.
				if(dataBuffer1[l] == -1) {
					dataBuffer1[l] = tileData2[k++];
				}
				if(i4 != 0) {
					abyte0[compacted] = dataBuffer1[l];
					dataBuffer1[l] = -1;
					compacted++;
				}
				l++;
			}

		}

		// The kept list is trimmed to exactly the number of cells that passed, so the next call
		// refills from these values in the same order.
		tileData2 = new byte[compacted];
		for(int j1 = 0; j1 < compacted; j1++)
			tileData2[j1] = abyte0[j1];

	}

	static int findFreeCell(Unit unit) {
		// Cells are scanned from the highest index down, and cell 0 is never returned. The result
		// is -1 when no cell is both unoccupied and unblocked for the unit's size.
		for(int i = gridWidth * gridHeight - 1; i > 0; i--) {
			if(Entity.cellValue(i) == -1 && !Entity.isAreaBlocked(i, unit.radius))
				 return i;
		}

		return -1;
	}

	public static void addWinnings(int winnings) {
		// The balance is one 32-bit int split over two shorts, high half in values[1] and low half
		// in values[2]. The low half is masked with 0xffff because a short sign-extends. For
		// example, 70000 is stored as 1 and 4464, since 65536 + 4464 = 70000.
		int total = GameState.playerState.values[1] << 16 | GameState.playerState.values[2] & 0xffff;
		GameState.playerState.values[1] = (short)((total + winnings) >> 16);
		GameState.playerState.values[2] = (short)(total + winnings);
		GameState.triggerEvents(16, winnings, -1, -1);
		GameState.incrementHits();
		GameState.setFlag(8);
		if(GameState.stageStep == -1) {
			if(GameState.isActive(16) || GameState.pendingEntry == 2)
				return;
			if(GameState.isActive(15)) {
				GameState.selectChannel(0);
			} else if(!GameState.isActive(8) && GameState.phase != 1) {
				GameState.selectChannel(14);
				return;
			}
		}
	}

	public static boolean checkFunds(boolean isCoin, int amount) {
		if(isCoin) {
			int i;
			if((i = GameState.playerState.values[1] << 16 | GameState.playerState.values[2] & 0xffff) < amount) {
				GameState.coinPending = 1;
				GameState.selectChannel(19);
				MenuScreen.setCurrency("Coin");
				return false;
			}
		} else {
			int i = GameState.playerState.values[3] << 16 | GameState.playerState.values[4] & 0xffff;
			if(i < amount) {
				int j = amount - i;
				GameState.selectChannel(35);
				String s = GameState.textFromCode(88);
				GameState.messageArgs[0] = "" + j;
				fillPlaceholders(s, GameState.messageArgs, '#');
				MenuScreen.setCurrency("Cash");
				return false;
			}
		}
		return true;
	}

	public static boolean tryPurchase(boolean isCoin, int amount) {
		return GameState.payAmount(isCoin, amount);
	}

	public static boolean payAmount(boolean isCoin, int amount) {
		boolean flag = isCoin;
		if(!GameState.checkFunds(isCoin, amount))
			return false;
		if(flag) {
			MenuScreen.scrollVertical(amount);
		} else {
			GameState.deductCash(amount);
		}
		return true;
	}

	public static void deductCash(int amount) {
		if(!GameState.isActive(15))
			GameState.selectChannel(0);
		int i;
		GameState.hitCount = i = (GameState.playerState.values[3] << 16 | GameState.playerState.values[4] & 0xffff) - amount;
		if(!GameState.isActive(38)) {
			GameState.playerState.values[3] = (short)(i >> 16);
			GameState.playerState.values[4] = (short)i;
			GameState.incrementHits();
			GameState.setFlag(8);
		}
	}

	public static void addBalance(int amount) {
		GameState.selectChannel(12);
		int i = GameState.playerState.values[8] << 16 | GameState.playerState.values[9] & 0xffff;
		GameState.playerState.values[8] = (short)((i + amount) >> 16);
		GameState.playerState.values[9] = (short)(i + amount);
		GameState.incrementHits();
		GameState.setFlag(8);
	}

	public static int getBalance() {
		return GameState.playerState.values[8] << 16 | GameState.playerState.values[9] & 0xffff;
	}

	/**
	 * The view is padded by one tile width (28) and one tile height (14) on each side.
	 */
	static void updateCameraBounds(Entity unit) {
		viewBounds[0] = unit.bounds[0] + camX - 28;
		viewBounds[1] = unit.bounds[1] + camY - 14;
		viewBounds[2] = unit.bounds[2] + camX + 28;
		viewBounds[3] = unit.bounds[3] + camY + 14;
	}

	static void markRedraw() {
		initFlag = true;
	}

	public static void scrollBy(int dx, int dy) {
		if(MenuScreen.isBusy()) {
			return;
		}
		// The previous position is stored before the zero-move return, so a zero move leaves lastX
		// and prevCamY equal to the current camera.
		lastX = camX;
		prevCamY = camY;
		if(dx == 0 && dy == 0) {
			return;
		}
		// The camera is clamped to the map minus the 128 by 160 screen.
		dx += camX;
		dy += camY;
		int i = mapPixelW - 128;//display width
		int j = mapPixelH - 160;//display height

		if(dx < 0) {
			dx = 0;
		} else if(dx > i) {
			dx = i;
		}
		if(dy < 0) {
			dy = 0;
		} else if(dy > j) {
			dy = j;
		}
		if(camX != dx || camY != dy) {
			camX = dx;
			camY = dy;
			lastCamX = camX;
			lastCamY = camY;
		}
		// Direction bits: 1 means moved left, 2 right, 4 down, 8 up. A diagonal move sets two
		// bits.
		scrollDir = 0;
		if(lastX > camX) {
			scrollDir |= 1;
		}
		if(lastX < camX) {
			scrollDir |= 2;
		}
		if(prevCamY < camY) {
			scrollDir |= 4;
		}
		if(prevCamY > camY) {
			scrollDir |= 8;
		}
	}

	public static void startRound() {
		betState = 1;
		if(!GameState.isConnected())
			selectedCard = 0;
		else
			selectedCard = (byte)((selectedCard + 1) % Entity.difficulty);
		Entity unit = Entity.grid[0][5][selectedCard];
		if(unit.alerted)
			Entity.actionCode--;
		unit.alerted = true;
		unit.hint = 1;
		if(unit.alerted)
			unit.secondaryAnim.setAnimation(15, 1);
		int i = Display2.random(0, 100);
		boolean flag = false;
		// Offline this stays false, so the kind is always 1 unless a cap overrides it.
		if(GameState.isConnected())
			flag = i % 2 == 0;
		if(flag)
			selectedKind = 0;
		else
			selectedKind = 1;
		// Once the per-difficulty caps from table 20 are reached, the kind is forced. Column 19 is
		// checked last, so it wins when both caps are met.
		if(GameState.playerState.values[18] >= GameState.getTable(20)[GameState.difficulty][17])
			selectedKind = 1;
		if(GameState.playerState.values[19] >= GameState.getTable(20)[GameState.difficulty][19])
			selectedKind = 0;
		switch(selectedKind) {
		case 0:
			i = Display2.random(0, 100) % GameState.extraData.length;
			Entity unit1;
			// This redraws until it picks a unit whose progress is not 100. At least one unit
			// listed in extraData must be below 100, or the loop never ends.
			for( unit1 = Entity.grid[0][0][GameState.extraData[i]];
			    unit1.command == 100;
			    unit1 = Entity.grid[0][0][GameState.extraData[i]])
				i = Display2.random(0, 100) % GameState.extraData.length;

			byte abyte0[] = new byte[8];
			// Table 19 holds eight rows per typeIndex, so typeIndex 3 reads rows 24 to 31.
			int j = unit1.kind << 3;
			for(int k = 0; k < abyte0.length; k++) {
				abyte0[k] = (byte)GameState.getTable(19)[j + k][0];
			}

			int l = 0;
			byte abyte2[] = new byte[8];
			for(int i1 = 0; i1 < abyte0.length; i1++) {
				int j1 = GameState.getTable(19)[abyte0[i1]][6];
				Unit obj = null;
				if(j1 != -1)
					obj = (Unit) Entity.grid[0][1][j1];
				int k1 = GameState.getTable(19)[abyte0[i1]][9];
				// An item qualifies when its column 9 is at most facing2 and its column 6 is
				// either -1 or names an existing board[0][1] entry.
				if(k1 <= unit1.direction && j1 == -1) {
					l++;
					abyte2[i1] = abyte0[i1];
				} else if(k1 <= unit1.direction && j1 != -1 && obj != null) {
					l++;
					abyte2[i1] = abyte0[i1];
				} else {
					abyte2[i1] = -1;
				}
			}

			byte abyte3[] = new byte[l];
			l = 0;
			for(int l1 = 0; l1 < abyte2.length; l1++) {
				if(abyte2[l1] != -1) {
					abyte3[l] = abyte2[l1];
					l++;
				}
			}

			// At least one item must qualify. With an empty list the modulo divides by zero and
			// throws.
			selectedItem = abyte3[Display2.random(0, 100) % abyte3.length];
			// Table values are in seconds and phaseTimer is in milliseconds.
			phaseTimer = 1000 * GameState.getTable(20)[GameState.difficulty][3];
			return;

		case 1:
			byte byte0 = (byte)(Display2.random(0, 100) % GameState.pinnedIds.length);
			selectedItem = GameState.pinnedIds[byte0];
			phaseTimer = 1000 * GameState.getTable(20)[GameState.difficulty][5];
			break;
		}
	}

	public static void endRound(boolean flag) {
		betIndex = 0;
		betState = 0;
		Entity unit = Entity.grid[0][5][selectedCard];
		unit.hint = 0;
		unit.alerted = false;
		unit.secondaryAnim.setAnimation(-1, -1);

		if(flag) {
			int i = 0;
			switch(selectedKind) {
			case 0:
				i = GameState.getTable(20)[GameState.difficulty][2];
				break;

			case 1:
				i = GameState.getTable(20)[GameState.difficulty][4];
				break;
			}
			Unit.overlapsHitbox(unit, 2, i);
			if(!GameState.isConnected()) {
				Entity unit1 = Entity.grid[0][5][0];
				unit1.anim.setAnimation(4, -1);
				unit1.moving = true;
				Entity.panToPlayer(unit1);
			}
		}
		// These counters feed the caps checked in startRound, and they only grow while connected.
		if(GameState.isConnected()) {
			switch(selectedKind) {
			case 0:
				GameState.playerState.values[18]++;
				break;

			case 1:
				GameState.playerState.values[19]++;
				break;
			}
		}
		selectedItem = -1;
		selectedKind = -1;
		phaseTimer = 1000 * GameState.getTable(20)[GameState.difficulty][16];
	}

	public static boolean isBetActive(byte b, byte byte0) {
		if(betState == 1 && b == selectedItem && byte0 == selectedKind)
			return true;
		return false;
	}

	/**
	 * Each field is zero-padded to two digits. Hours are not capped, so 3725 gives "01:02:05" and
	 * 360000 gives "100:00:00".
	 */
	public static String formatTime(int seconds) {
		long l1 = seconds;
		long l2 = l1;
		long l3 = l1;
		String s = String.valueOf(l1 % 60L);
		String s2 = String.valueOf(l2 / 60L % 60L);
		String s3 = String.valueOf(l3 / 3600L);
		if(s.length()==1) { s = "0" + s; }
		if(s2.length()==1) { s2 = "0" + s2; }
		if(s3.length()==1) { s3 = "0" + s3; }

		if(GameState.initialSlot == 17) {
			s = s3 + " : " + s2 + " : " + s;
		} else {
			s = s3 + ":" + s2 + ":" + s;
		}
		return s;
	}

	static int distance(int ax, int ay, int bx, int by) {
		int dx = bx - ax;
		int dy = by - ay;
		return Display2.sqrt(dx * dx + dy * dy);
	}

	/**
	 * The short is compared to each byte, so values outside -128 to 127 never match.
	 */
	public static final boolean containsByte(byte[] data, short value) {
		for(int i = 0; i < data.length; i++) {
			if(data[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only tables 2 and 4 are handled. Any other table leaves the index at -1, and the array
	 * access throws.
	 */
	static int getSlotValue(int table, int index) {
		int byte0 = -1;
		int[] values = ((int[][])GameState.gameData[table])[index];
		switch(table) {
		case 2:
			byte0 = 20;
			break;

		case 4:
			byte0 = 10;
			break;
		}
		return values[byte0];
	}

	/**
	 * Tables other than 2 and 4 always report free.
	 */
	static boolean isSlotFree (int table, int index) {
		boolean flag = true;
		int byte0 = -1;
		int[] values = ((int[][])GameState.gameData[table])[index];
		switch(table) {
		case 2:
			byte0 = 19;
			break;

		case 4:
			byte0 = 9;
			break;
		}
		if(byte0 != -1)
			flag = values[byte0] == 0;
		return flag;
	}

	/**
	 * Table 4 ignores extra, and unknown types give 0.
	 */
	static int getBonus(int type, int index, int extra) {
		int value = 0;
		switch(type) {
		case 2:
			value = GameState.getTable(2)[index][16 + extra];
			break;

		case 3:
			value = GameState.getTable(3)[index][7 + extra];
			break;

		case 4:
			value = GameState.getTable(4)[index][8];
			break;
		}
		return value;
	}

	public static void setCamera(int x, int y) {
		if(camX != x || camY != y) {
			scrollBy(x - camX, y - camY);
		}
	}

	static void incrementCounter() {
		hitCounter++;
	}

	// No state of the game is named by it; it does nothing.
	static void applyLayout() {
	}

	// No state of the game is named by it; it does nothing.
	static void markReady() {
	}

	static void resetCounter() {
		pendingCount = 0;
	}

	static boolean hasCounter() {
		if(pendingCount != 0) {
			return true;
		}
		return false;
	}

	public static void addSprite(Sprite sprite, int frame, int x, int y) {
		if(sprite == null || frame < 0)
			return;
		// The buffer holds 20 entries, and a count of -1 turns adding off.
		if(spriteCount == -1 || spriteCount >= 20)
			return;
		spriteX[spriteCount] = (short)(sprite.getOffsetX(frame) + x);
		spriteY[spriteCount] = (short)(sprite.getOffsetY(frame) + y);
		spriteType[spriteCount] = (short)sprite.getFrameWidth(frame);
		spriteFrame[spriteCount] = (short)sprite.getFrameHeight(frame);
		spriteCount++;
	}

	static int[][] getTable(int i) {
		if(i < 0) {
			return null;
		}
		return (int[][])gameData[i];
	}

	static int getTableValue(int table, int row, int col) {
		return GameState.getTable(table)[row][col];
	}

	static void drawObjects() {
		Graphics g = Display2.graphics;
		Object obj = null;
		Display2.setClip(g, 0, 0, 128, 160);
		for (int i = 0; i < objectCount; i++) {
			Entity obj1;
			if((obj1 = entityArray[i]) != null && obj1.isOnScreen()) {
				if(obj1.isOnScreen()) {
					obj1.drawCountdown();
				}
				if (obj1.renderGroup == 4 && obj1 != null && obj1.group != 1 && obj1.group != 5) {
					Entity.tickBuilding((Unit)obj1);
				}
			}
		}
	}

	static void updateObjects() {
		activeCount = 0;
		Entity obj;
		for (int i = 0; i < objectCount; i++) {
			if((obj = entityArray[i]) != null && obj.isOnScreen()) {
				switch (obj.renderGroup) {
					case 6:
					case 7:
						obj.updateIdleLate();
						activeObjects[activeCount] = obj;
						activeCount++;
						break;
				}
			}
		}

		// Effects in states 6 and 7 were already added in the first pass and are added again here,
		// so activeObjects must have room for them twice. A dead Unit is set to state 1, which no
		// case handles, so it is left out of the list for this frame.
		for (int i = 0; i < objectCount; i++) {
			if((obj = entityArray[i]) != null && obj.isOnScreen()) {
				if(obj instanceof Unit && ((Unit)obj).updateMoving() && obj.renderGroup != 1) {
					obj.renderGroup = 1;
				}
				switch (obj.renderGroup) {
				case 2:
					if (((Unit)obj).type == 2 || ((Unit)obj).type == 1) {
						activeObjects[activeCount] = obj;
						activeCount++;
					}
					MenuScreen.checkCollisions(obj);
					Entity.tickBuilding((Unit)obj);
					break;
				case 3:
					if (MenuScreen.checkCollisions(obj)) {
						obj.onTick();
						activeObjects[activeCount] = obj;
						activeCount++;
					}
					break;
				case 4:
					if (MenuScreen.checkCollisions(obj)) {
						obj.onTick();
						activeObjects[activeCount] = obj;
						activeCount++;
					}
					break;
				case 5:
					if (MenuScreen.checkCollisions(obj)) {
						Entity.tickBuilding((Unit)obj);
						((Unit)obj).updateAttack();
						activeObjects[activeCount] = obj;
						activeCount++;
						break;
					}
					Entity.tickBuilding((Unit)obj);
					break;
				case 6:
				case 7:
					obj.updateIdle();
					activeObjects[activeCount] = obj;
					activeCount++;
					break;
				}
			}
		}
	}

	public static void placeObjects(Unit unit) {
		for (int i = 0; i < activeCount; i++) {
			Entity obj;
			if((obj = GameState.activeObjects[i]).type != 0 && obj.type != 13) {
				continue;
			}
			int objCell = Entity.cellAt(obj.posX, obj.posY);
			int unitCell = Entity.cellAt(unit.posX, unit.posY);

			int row = -1;
			int column = -1;
			// Footprint row j starts gridHeight cells before row j-1. The loop finds which row of
			// the unit's square footprint holds the object, and the object's column within that
			// row.
			for (int j = 0; j < unit.radius; j++) {
				if (objCell >= unitCell - j * GameState.gridHeight && objCell < unitCell - j * GameState.gridHeight + unit.radius) {
					row = j;
					column = objCell - (unitCell - j * GameState.gridHeight);
					break;
				}
			}
			if (row == -1 || column == -1) {
				continue;
			}
			int targetCell = 0;
			// The object is pushed just past the footprint: down along its row when it sits below
			// the diagonal, otherwise past the end of the row. The x offset of 14 places it at the
			// cell's horizontal centre.
			if (row > column) {
				targetCell = objCell + (row + 1) * GameState.gridHeight ;
			} else {
				targetCell = objCell + unit.radius - column ;
			}
			obj.setPosition(Entity.cellX(targetCell) + 14, Entity.cellY(targetCell)) ;
		}
	}

	static TreeNode createState(int id1, int id2, int id3, int points1, int points2, int points3, int statA, int statB, int statC, int statD, int posX, int posY) {
		TreeNode ocdata = new TreeNode();
		ocdata.type = 3;
		ocdata.values = new short[23];
		// The id is one more than the largest id of the type-3 entries already in the tree.
		ocdata.values[0] = (short) (TreeNode.findMaxValue(structureTree, 3) + 1);
		ocdata.values[1] = (short) id1;
		ocdata.values[2] = (short) id2;
		ocdata.values[3] = (short) id3;
		// Each 32-bit points value is split high short then low short, in the same way as the
		// balance fields.
		ocdata.values[4] = (short) (points1 >> 16);
		ocdata.values[5] = (short) points1;
		ocdata.values[6] = (short) (points2 >> 16);
		ocdata.values[7] = (short) points2;
		ocdata.values[8] = (short) (points3 >> 16);
		ocdata.values[9] = (short) points3;
		ocdata.values[10] = (short) statA;
		ocdata.values[11] = (short) statB;
		ocdata.values[12] = (short) statC;
		ocdata.values[13] = (short) statD;
		ocdata.values[14] = (short) posX;
		ocdata.values[15] = (short) posY;
		ocdata.values[16] = -1;
		ocdata.values[17] = -1;
		ocdata.values[18] = -1;
		ocdata.values[19] = 0;
		// Column and row are sampled at half-tile offsets (14 across, 7 down) from the position.
		ocdata.values[21] = (short) Entity.columnAt(posX + 14, posY);
		ocdata.values[22] = (short) Entity.rowAt(posX, posY + 7);
		ocdata.values[20] = 0;
		ocdata.childCount = 0;
		structureTree.addChild(ocdata);
		incrementHits();
		return ocdata;
	}

    public static String textFromCode(int code) {
        // The low 10 bits are the key and the rest is the group. For example, 3077 gives key 5 in
        // group 3.
        return lookupText(code - (code >> 10 << 10), code >> 10);
    }

    public static String lookupText(int key, int group) {

        if (group == 3 || group == 4 || group == 5) {

            int index = -1;
            for (int i = 0; i < labelIds.length; i++) {
                // labelIds holds offsets without their group, so equal offsets from groups 3, 4
                // and 5 resolve to the first one stored. The key must be present in labelIds.
                if (labelIds[i] == key) {
                    index = i;
                    break;
                }
            }

            return labels2[index];
        }

        // For example, group 1 with key 7 reads text 1031.
        return Display2.textAt(group * 1024 + key % 2048);
    }

    public static final String replaceAllOccurrences(String str, String oldStr, String newStr) {
        int i = 0;
        StringBuffer stringbuffer = new StringBuffer();
        while ((i = str.indexOf(oldStr)) != -1) {
            stringbuffer.append(str.substring(0, i) + newStr);
            // Scanning resumes after the inserted text, so newStr itself is never replaced.
            str = str.substring(i + oldStr.length());
        }

        stringbuffer.append(str);
        return stringbuffer.toString();
    }

    public static boolean hasIconMarker(String str) {
        return str.indexOf("#5") != -1;
    }

    static void drawSelectableList(Graphics g, Sprite sprite, String text, short[] ranges, int x, int y, int align) {
        int lineH = sprite.getHeight() + sprite.getLineSpacing();
        int sel = text.indexOf("#5");
        // ranges[0] holds the number of lines.
        int[] rStarts = new int[ranges[0]];
        int[] rLens = new int[ranges[0]];
        int activeIdx = 0;
        for (int i = 0; i < ranges[0]; i++) {
            rStarts[i] = Sprite.getRangeStart(ranges, i);
            rLens[i] = Sprite.getRangeLength(ranges, i);
        }

        for (int i = 0; i < ranges[0]; i++) {
            // When there is no "#5", or it lies outside every range, the first line stays active.
            if (sel >= rStarts[i] && sel <= rStarts[i] + rLens[i]) {
                activeIdx = i;
                break;
            }
        }

        for (int i = 0; i < ranges[0]; i++) {
            // The active line moves down 2 pixels and every later line moves down 5. Earlier lines
            // stay on the plain line grid.
            if (activeIdx == i) {
                drawMarkupText(g, sprite, text, x, y + lineH * i + 2, rStarts[i], rStarts[i] + rLens[i], align);
            } else if (activeIdx + 1 <= i) {
                drawMarkupText(g, sprite, text, x, y + lineH * i + 5, rStarts[i], rStarts[i] + rLens[i], align);
            } else {
                drawMarkupText(g, sprite, text, x, y + lineH * i, rStarts[i], rStarts[i] + rLens[i], align);
            }
        }
    }

    // A backslash followed by a digit selects a palette; "#5" draws the marker icon.
    static void drawMarkupText(Graphics g, Sprite sprite, String text, int x, int y, int start, int end, int anchor) {
        int totalW = 0;
        int h = sprite.getHeight();
        for (int i = start; i < end; i++) {
            // The width includes the markup characters, so escapes and markers shift anchored text
            // by their glyph widths.
            totalW += sprite.getCharWidth(text.charAt(i));
        }

        // These bits are the MIDP Graphics anchors RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER 2,
        // giving the mask 0x2B. For example, a width of 40 with HCENTER moves x left by 20. LEFT,
        // TOP and BASELINE leave the position unchanged.
        if ((anchor & 0x2B) != 0) {
            if ((anchor & 0x8) != 0) {
                x -= totalW;
            } else if ((anchor & 0x1) != 0) {
                x -= totalW >> 1;
            }

            if ((anchor & 0x20) != 0) {
                y -= h;
            } else if ((anchor & 0x2) != 0) {
                y -= h >> 1;
            }
        }

        int cursorX = x;
        int cursorY = y;

        for (int i = start; i < end; ++i) {
            char chToDraw;
            // The character after a backslash or '#' is read without a bound check, so text must
            // not end in either one.
            if ((chToDraw = text.charAt(i)) == '\\' && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                if (chToDraw == '\\' && text.charAt(i + 1) == '0') {
                    sprite.setPalette(0);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '1') {
                    sprite.setPalette(1);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '2') {
                    sprite.setPalette(2);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '3') {
                    sprite.setPalette(3);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '4') {
                    sprite.setPalette(4);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '5') {
                    sprite.setPalette(5);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '6') {
                    sprite.setPalette(6);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '7') {
                    sprite.setPalette(7);
                } else if (chToDraw == '\\' && text.charAt(i + 1) == '8') {
                    sprite.setPalette(8);
                } else {
                    // Only '9' reaches this point, because the outer test already requires a
                    // digit.
                    sprite.setPalette(9);
                }

                // This skips the digit so that it is not drawn.
                ++i;
            } else if (chToDraw == '#' && text.charAt(i + 1) == '5') {
                sprites[1][17].setPalette(1);
                sprites[1][17].drawFrame(g, 43, cursorX, cursorY, 0);
                cursorX += sprites[1][17].getFrameWidth(1);
            } else if (chToDraw != '5' || i == 0 || text.charAt(i - 1) != '#') {
                int c;
                if ((c = sprite.charToGlyph(chToDraw)) == -1) {

                    // Characters that have no glyph still advance the cursor by their width.
                    cursorX += sprite.getCharWidth(chToDraw);
                } else {
                    sprite.drawFrame(g, c, cursorX, y, 0);
                    cursorX += sprite.getCharWidth(chToDraw);
                }
            }
        }

    }

    static String fillPlaceholders(String string, String substrings[], char old) {
        int j = 0;
        String result = "";
        for (int i = 0; i < string.length(); i++) {
            // Each marker consumes the next substring in order. More markers than substrings
            // throws, and extra substrings are ignored.
            if (string.charAt(i) == old) {
                result += substrings[j];
                j++;
            } else {
                result += string.charAt(i);
            }
        }

        return result;
    }

    public static void setMenuEntries(int type, String name) {
        int font = 3;
        int[] selectedIndices = collectIds(type);
        int textId = 3072;
        String[] nameStrings2 = new String[selectedIndices.length + 1];
        short[] textIds = new short[selectedIndices.length + 1];

        int i;
        for (i = 0; i < selectedIndices.length; ++i) {
            if (selectedIndices[i] > thresholds[1]) {
                textId = 5120;
                font = 5;
            } else if (selectedIndices[i] > thresholds[0]) {
                textId = 4096;
                font = 4;
            } else {
                textId = 3072;
                font = 3;
            }

            Display2.setSection(name, font);
            // labelIds stores the offset inside the group, not the full id. For example, id 4100
            // in the 4096 band becomes 4 and is read back as text 4 + (4 << 10).
            textIds[i] = (short) (selectedIndices[i] - textId);
            nameStrings2[i] = Display2.textAt(textIds[i] + (font << 10));
            Display2.clearSection(font);
        }

        textId = 5120;
        font = 5;
        Display2.setSection(name, font);
        // Text 5310 is on page 5, so textIds keeps its offset 190 there, the form lookupText
        // expects.
        nameStrings2[i] = Display2.textAt(5310 - textId + (font << 10));
        textIds[i] = (short) (5310 - textId);
        Display2.clearSection(font);
        int z = 0;
        String[] strings = null;
        short[] ids = null;
        if (labels2 != null) {
            // The previous list always ends with the single 5310 entry appended last time. z =
            // length - 1 keeps everything but that entry, so the list never holds more than one
            // trailing entry.
            z = labels2.length - 1;
            strings = new String[z];
            ids = new short[z];

            int m;
            for (m = 0; m < z; m++) {
                strings[m] = labels2[m];
                ids[m] = labelIds[m];
                labels2[m] = null;
            }

            for (m = 0; m <= 0; m++) {
                labels2[z + m] = null;
            }

            labels2 = null;
            labelIds = null;
        }

        labels2 = new String[z + nameStrings2.length];
        labelIds = new short[labels2.length];
        int zz = 0;

        int z2;
        for (z2 = 0; z2 < z; ++z2) {
            labels2[zz] = strings[z2];
            labelIds[zz] = ids[z2];
            strings[z2] = null;
            ++zz;
        }

        for (z2 = 0; z2 < nameStrings2.length; ++z2) {
            labels2[zz] = nameStrings2[z2];
            labelIds[zz] = textIds[z2];
            nameStrings2[z2] = null;
            ++zz;
        }

    }

    static final boolean isConnected() {
        if (playerState.values[14] == 1) {
            return true;
        }
        return false;
    }

    static int findEntryIndex(int[] filter, int team, int currentAlly) {
        // The result is a position in filter. Slot 6 holds the team and slot 2 must be 0. A -1 in
        // filter marks an empty slot, and currentAlly -1 accepts any entry.
        for (int i = 0; i < filter.length; i++) {
            if (filter[i] != -1 && entries[filter[i]][6] == team && entries[filter[i]][2] == 0 && (currentAlly == -1 || currentAlly == filter[i])) {
                return i;
            }
        }

        return -1;
    }

    static int findEntryFor(int[] filter, Entity unit) {
        if (unit != null) {
            return findEntryIndex(filter, unit.kind, -1);
        }

        return -1;
    }

    static void selectEntry(boolean useQueue, Entity selectedSprite) {
        Entity.current = selectedSprite;
        int alliance = 0;
        int currentAlly = 0;
        boolean inRange = false;

        int idx;
        alliance = -1;
        // The first queued entry found wins. In queue mode only entries with team -1 match;
        // otherwise entries of the active unit's team match. With no active unit outside queue
        // mode, nothing matches.
        for (currentAlly = 0; currentAlly < queueIndices.length; ++currentAlly) {
            if (useQueue || Entity.current == null || queueIndices[currentAlly] == -1) {
                inRange = useQueue && queueIndices[currentAlly] != -1 && entries[queueIndices[currentAlly]][6] == -1;
            } else {
                inRange = entries[queueIndices[currentAlly]][6] == Entity.current.kind;
            }

            if (queueIndices[currentAlly] != -1 && inRange) {
                alliance = queueIndices[currentAlly];
                break;
            }
        }

        if (alliance >= 0) {
            idx = alliance;

            // This finds the same slot the scan above stopped at and frees it.
            for (int i = 0; i < queueIndices.length; ++i) {
                if (queueIndices[i] != -1 && queueIndices[i] == idx) {
                    MenuScreen.addActiveUnit(queueIndices[i]);
                    queueIndices[i] = -1;
                    --queueCount;
                    refreshStatus();
                    break;
                }
            }

            setFlag(4);
            refreshStatus();
        }

        // Here, alliance -1 accepts any entry. When useQueue is false, selectedSprite must be
        // non-null because its team is read.
        if (useQueue) {
            idx = findEntryIndex(activeIndices, -1, alliance);
        } else {
            pendingEntry = -1;
            idx = findEntryIndex(activeIndices, Entity.current.kind, alliance);
        }

        if (idx >= 0) {
            // idx is a position in activeIndices, not an entry index.
            MenuScreen.selectTarget(idx);
        }
    }

    static boolean allEntriesDone() {
        // Returns true when entries is empty.
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][2] != 1) {
                return false;
            }
        }

        return true;
    }

    static boolean triggerEvents(int type, int param, int rule, int time) {
        boolean triggered = false;
        for (int k = 0; k < activeCount2; ++k) {
            int i = activeIndices[k];
            for (int j = 0; j < cellFlags[i].length; j++) {
                // A cell with byte 1 equal to 1 is excluded. Every matching cell fires, so one
                // call can fire several commands.
                if (cellFlags[i][j][1] != 1) {
                    int cmdIdx;
                    // The command cursor is a little-endian short in bytes 2 and 3. Cells whose
                    // cursor has passed the last command are skipped.
                    if ((cmdIdx = toShort(cellFlags[i][j][2], cellFlags[i][j][3])) < cellRects[i][j].length) {
                        short[] data = cellRects[i][j][cmdIdx];
                        int board = data[0];
                        if (data[1] == 0) {
                            switch (type) {
                                case 0:
                                case 3:
                                    // The tutorial scroll runs at most once, because tutorialState
                                    // is cleared on first use.
                                    if (currentScene == 24) {

                                        Entity unit = Entity.grid[0][0][0];
                                        if (Entity.tutorialState == 1) {
                                            Entity.tutorialState = 0;
                                            Unit.setCursor(unit.posX, unit.posY - 60, 0, false);

                                        }
                                    }

                                    if (board == 104 && param == data[3]) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                        Entity.paused = false;
                                    }
                                    break;

                                case 1:

                                    if (board == 102 && param == i) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 2:
                                    if (board == 101 && data[5] == 1 && param == data[3] && rule == data[4]) {
                                        MenuScreen.advanceTimer(i, j);
                                        MenuScreen.setFocus(-1, -1);

                                        if (param == 39 && statusOf(136) == 1 && isConnected()) {
                                            Unit.extractField(param, rule);
                                        }

                                        triggered = true;
                                    }

                                    break;

                                case 4:
                                    // reloadLevelImages is called only for 103 rows, and the
                                    // command fires when it returns false.
                                    if (board == 103 && !MenuScreen.reloadLevelImages()) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 13:
                                    if (board == 110) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 14:
                                    if (board == 106 && (param == data[3] || data[3] == 255)) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 15:
                                    if (board == 107 && (param == data[3] || data[3] == 255)) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 21:
                                    // The value 254 in slot 3 matches any param except 255.
                                    if (board == 113 && (param == data[3] || param != 255 && data[3] == 254)) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 23:
                                    if (board == 115) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 24:
                                    if (board == 116 && (param == data[3] || data[3] == 255)) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 26:
                                    if (board == 118 && data[3] == param) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 28:
                                    if (board == -5 && param == data[3]) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 29:
                                    // The value 255 in slot 3 or slot 4 acts as a wildcard.
                                    if (board == -6 && (param == data[3] || data[3] == 255) && (rule == data[4] || data[4] == 255)) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 30:
                                    if (board == -7) {
                                        int matched = 0;
                                        short want = data[4];

                                        for (int u = 0; u < Entity.grid[0][1].length; ++u) {
                                            Entity candidate;
                                            if ((candidate = Entity.grid[0][1][u]) != null) {
                                                Unit unit2 = (Unit) candidate;
                                                Entity unit = unit2;
                                                // A want of 255 matches any facing, and 254 matches
                                                // only facings whose itemStats slot 16 is 0.
                                                if (unit2.stance == 0 && unit.type == data[5] && (want == 255 || want == 254 && itemStats[unit.colorIndex][16] == 0 || want == unit.colorIndex)) {
                                                    ++matched;
                                                }
                                            }
                                        }

                                        // The count is stored little-endian in bytes 8 and 9
                                        // before the comparison, so it is kept even when the
                                        // threshold is not reached.
                                        cellFlags[i][j][8] = (byte) matched;
                                        cellFlags[i][j][9] = (byte) (matched >>> 8);
                                        if (matched >= data[3]) {
                                            MenuScreen.advanceTimer(i, j);
                                            triggered = true;
                                        }
                                    }
                                    break;

                                case 33:
                                    if (board == -9 && (param == data[3] || data[3] == 255) && (rule == data[4] || data[4] == 255 || param == 8 && data[4] == 254 && itemStats[rule][16] == 0)) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 34:
                                    if (board == -10 && (param == data[3] || data[3] == 255) && (rule == data[4] || data[4] == 255) && (time == data[5] || data[5] == 255)) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 46:
                                    if (board == -25) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                    }
                                    break;

                                case 52:
                                    if (board == -30 && param == data[3]) {
                                        MenuScreen.advanceTimer(i, j);
                                        triggered = true;
                                        resultCode = -1;
                                    }
                                    break;

                                case 100:
                                    if (waitingForTarget && param == targetId) {
                                        // This advances the cursor past two commands without
                                        // firing and does not count as triggered.
                                        int nn = toShort(cellFlags[i][j][2], cellFlags[i][j][3]);
                                        nn += 2;
                                        cellFlags[i][j][2] = (byte) nn;
                                        cellFlags[i][j][3] = (byte) (nn >>> 8);
                                        waitingForTarget = false;
                                        targetId = -1;
                                    }
                                    break;

                                case 200:

                                    // This is the same as case 2, except that slot 5 may also be
                                    // 0.
                                    if (board == 101 && (data[5] == 0 || data[5] == 1) && param == data[3] && rule == data[4]) {
                                        MenuScreen.advanceTimer(i, j);
                                        MenuScreen.setFocus(-1, -1);
                                        triggered = true;
                                    }
                            }
                        }
                    }
                }
            }
        }

        if (triggered) {
            setFlag(6);
        }

        return triggered;
    }

    public static int indexOfId(int id) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][1] == id) {
                return i;
            }
        }

        return -1;
    }

    public static int statusOf(int id) {
        int idx;
        if ((idx = indexOfId(id)) != -1) {
            // Completion in slot 2 takes priority over slot 3. Unknown ids give 0.
            if (entries[idx][2] == 1) {
                return 2;
            }

            if (entries[idx][3] == 1) {
                return 1;
            }
        }

        return 0;
    }

    public static short toShort(byte b0, byte b1) {
        // For example, bytes 0x34 and 0x12 give 0x1234, and two -1 bytes give -1.
        return (short) (b0 & 255 | (b1 & 255) << 8);
    }

    public static int[] collectIds(int start) {
        // At most 42 ids fit; one more throws ArrayIndexOutOfBoundsException.
        int[] ids = new int[42];
        int count = 0;
        Object object = null;

        for (int i = 0; i < cellRects[start].length; i++) {
            short[][] ranges = cellRects[start][i];

            for (int j = 0; j < ranges.length; j++) {
                short nType = ranges[j][1];
                short nCode = ranges[j][0];
                // Slot 1 is the condition type and slot 0 is the code, as in triggerEvents. A -1
                // in slot 2 is skipped.
                if (nType == 1 && nCode == 22) {
                    if (ranges[j][2] != -1) {
                        ids[count++] = ranges[j][2];
                    }
                } else if (nType == 0 && nCode == -4) {
                    ids[count++] = ranges[j][4];
                }
            }
        }

        int[] cids = new int[count];
        System.arraycopy(ids, 0, cids, 0, count);
        return cids;
    }

    static void snapshotLayer(int blockId) {
        if (defaultScreenData[blockId] == null) {
            return;
        } else {
            if (layerData[blockId] == null) {
                layerData[blockId] = new short[defaultScreenData[blockId].length][];

                for (int i = 0; i < defaultScreenData[blockId].length; ++i) {
                    layerData[blockId][i] = new short[defaultScreenData[blockId][i].length];
                    System.arraycopy(defaultScreenData[blockId][i], 0, layerData[blockId][i], 0, layerData[blockId][i].length);
                }

                applyFlags(blockId, false);
            }

        }
    }

    private static void loadBlock(int idx) {
        // Only the first id of the range is checked. Once range 5 or range 2 is loaded, loading
        // range 7 or range 8 does nothing because their first ids are already present.
        if (defaultScreenData[blockIds[blockRanges[idx][0]]] != null) {
            return;
        } else {
            Display2.loadPath("/6");

            int i;
            for (i = 0; i < blockIds.length; ++i) {
                if (i >= blockRanges[idx][0] && i < blockRanges[idx][0] + blockRanges[idx][1]) {
                    MenuScreen.loadBlock(blockIds[i]);
                }
            }

            Display2.reset();
        }
    }

    static void unloadBlock(int idx) {
        int i;
        for (i = 0; i < blockIds.length; ++i) {
            int blockId = blockIds[i];
            // An id listed in two ranges is freed by unloading either range. layerData is left as
            // it is here.
            if (i >= blockRanges[idx][0] && i < blockRanges[idx][0] + blockRanges[idx][1]) {
                layerFlags[blockId] = null;
                if (defaultScreenData[blockId] != null) {
                    for (int j = 0; j < defaultScreenData[blockId].length; ++j) {
                        defaultScreenData[blockId][j] = null;
                        if (labels[blockId] != null && labels[blockId].length > 0) {
                            labels[blockId][j] = null;
                        }
                    }

                    defaultScreenData[blockId] = null;
                    labels[blockId] = null;
                }
            }
        }

    }

    // Turns the -3 / -2 markers in slot 6 into the 0x400 / 0x200 bits of the animation id.
    private static void applyFlags(int id, boolean flipped) {
        for (int i = 0; i < layerData[id].length; ++i) {
            short[] data;
            // With flipped false, the markers are rewritten in the default rows, not in layerData.
            // The loop bound comes from layerData, so it must have at least as many rows as the
            // defaults.
            if ((data = !flipped ? defaultScreenData[id][i] : layerData[id][i])[0] == 1) {
                int flags;
                if ((flags = data[7]) >= 0) {
                    switch (data[6]) {
                        case -3:
                            flags |= 1024;
                            break;

                        case -2:
                            flags |= 512;
                    }

                    // Slot 6 is the current frame in updateAnimations, so every converted row
                    // restarts at frame 0, including rows that had no marker.
                    data[6] = 0;
                    data[7] = (short) flags;
                }
            }
        }

    }

    static void resetLayer(int idx) {
        int i;
        int j;
        if (layerData[idx] == null || defaultScreenData[idx] == null) {
            return;
        }

        // The buffers are rebuilt only when the row count differs from the defaults. Otherwise the
        // rows are overwritten in place.
        if (layerData[idx] != null && defaultScreenData[idx] != null && (layerData[idx] == null || layerData[idx].length != defaultScreenData[idx].length)) {
            for (i = 0; i < layerData[idx].length; ++i) {
                layerData[idx][i] = null;
            }

            layerData[idx] = null;
            layerFlags[idx] = null;
            labels[idx] = null;
            layerData[idx] = new short[defaultScreenData[idx].length][];

            for (i = 0; i < defaultScreenData[idx].length; ++i) {
                layerData[idx][i] = new short[defaultScreenData[idx][i].length];
            }

            layerFlags[idx] = new short[layerData[idx].length];
            labels[idx] = new String[layerData[idx].length];
        }

        for (i = defaultScreenData[idx].length - 1; i >= 0; --i) {
            // Slot 4 counts the fields after the five fixed ones, so only 5 + row[4] shorts are
            // copied. For example, row[4] = 13 copies slots 0 to 17. Existing rows must be at
            // least that long, because they are only reallocated when the row count changes.
            for (j = 5 + defaultScreenData[idx][i][4] - 1; j >= 0; --j) {
                layerData[idx][i][j] = defaultScreenData[idx][i][j];
            }

            layerFlags[idx][i] = 0;
            // Type 2 rows keep their text code in slot 17 and type 6 rows keep it in slot 11. A
            // negative code means the row has no label.
            if (layerData[idx][i][0] == 2 && layerData[idx][i][17] >= 0) {
                labels[idx][i] = textFromCode(layerData[idx][i][17]);
            } else if (layerData[idx][i][0] == 6 && layerData[idx][i][11] >= 0) {
                labels[idx][i] = textFromCode(layerData[idx][i][11]);
            } else {
                labels[idx][i] = null;
            }
        }

    }

    static void setShortAt(int idx, int entry, int field, int value) {
        layerData[idx][entry][field] = (short) value;
    }

    static void updateAnimations(int idx) {
        int elapsed = Display2.frameDelta;
        int id = idx;
        // The stamp ensures that repeated calls within one frame advance each layer at most once.
        if (layerData[id] != null && layerStamp[id] != Display2.frameStamp) {
            layerStamp[id] = Display2.frameStamp;

            for (int i = 0; i < layerData[id].length; ++i) {
                short length = 0;
                idx = i;
                short end = 0;
                short[] data;
                if ((data = layerData[id][idx])[0] == 1) {
                    short image = data[5];
                    Sprite sprite = bars[image];
                    short currentFrame = data[6];
                    short animationId;
                    if ((animationId = data[7]) >= 0 && sprite != null) {
                        // Slot 12 accumulates time on the current frame. At most one frame is
                        // stepped per call and any leftover time is dropped. For example, a delay
                        // of 3 with frameDelay 50 needs 150 in slot 12.
                        int time = data[12] + elapsed;
                        int n8;
                        // Animations flagged with 0x600 play once and stop on their last frame.
                        if ((animationId & 1536) != 0) {
                            // -1537 is ~0x600, so this clears both flag bits and leaves the
                            // sprite's animation id.
                            n8 = animationId & -1537;
                            int frameCount = sprite.getFrameCount(n8);
                            if (currentFrame < frameCount - 1) {
                                if (time >= sprite.getFrameDelay(n8, currentFrame) * frameDelay) {
                                    time = 0;
                                    data[6] = (short) ((currentFrame + 1) % frameCount);
                                    // Slot 9 is set when the last frame is reached. It stays set,
                                    // because this branch stops advancing from then on.
                                    if (data[6] == frameCount - 1) {
                                        data[9] = 1;
                                    }
                                }
                            } else {
                                time = 1;
                                // Rows flagged 0x400 also clear slot 10 when finished; rows
                                // flagged 0x200 leave it unchanged.
                                if ((data[7] & 1024) != 0) {
                                    data[10] = 0;
                                }
                            }
                        } else {
                            n8 = sprite.getFrameCount(animationId);
                            if (time >= sprite.getFrameDelay(animationId, currentFrame) * frameDelay) {
                                time = 0;
                                data[6] = (short) ((currentFrame + 1) % n8);
                            }
                        }

                        data[12] = (short) time;
                    }
                }
            }

        }
    }

    static void drawAll(int layer, int offsetX, int offsetY)
    {
        GameState.drawGroup(layer, offsetX, offsetY);
    }

    /**
     * Draws every entry of group layer in array order, shifted by (offsetX, offsetY). Later entries
     * paint over earlier ones. A group with no data draws nothing.
     */
    static void drawGroup(int layer, int offsetX, int offsetY)
    {
        if (layerData[layer] == null)
        {
            return;
        }
        // The clip is captured before the loop because type 7 entries set a clip and leave it in
        // place for the entries after them. It is put back at the end only if such an entry ran.
        int clipX = Display2.graphics.getClipX();
        int clipY = Display2.graphics.getClipY();
        int clipWidth = Display2.graphics.getClipWidth();
        int clipHeight = Display2.graphics.getClipHeight();
        // Set when an entry changed the clip, so the original clip is restored at the end
        boolean clipChanged = false;
        
        boolean startFlag;
		if (levelLoaded[layer])
            startFlag = false;
        else
            startFlag = true;
        
        for (int entry = 0; entry < layerData[layer].length; entry++)
        {
            // A 404 entry draws nothing; it only sets startFlag.
            if (layerData[layer][entry][0] == 404)
            {
                startFlag = true;
            }
            else if (((GameState.modeB != 1 && GameState.modeA != 1) || layer == 40 || layer == 41)
                && (startFlag || !startFlag))
            {
                boolean setsClip = false;
                switch (layerData[layer][entry][0])
                {
                case 1:
                    if (layerData[layer][entry][10] != 0)
                    {
                        Graphics g = Display2.graphics;
                        short data[] = layerData[layer][entry];
                        short spriteId = data[5];
                        short frameId = data[6];
                        short transform = data[7];

                        if (GameState.sprites[data[13]][spriteId] != null)
                        {
                            int savedPalette = 0;
                            // The palette is swapped only when field 8 is positive. The previous
                            // palette is saved and restored after the draw, so the shared
                            // sprite keeps its palette for later users.
                            if (data[8] > 0)
                            {
                                savedPalette = GameState.sprites[data[13]][spriteId].getPalette();
                                GameState.sprites[data[13]][spriteId].setPalette(data[8]);
                            }
                            // A negative field 7 means a plain draw. Otherwise bits 9 and 10 are
                            // cleared before the value is used as the transform, so 0x0605 becomes
                            // 0x0005.
                            if (transform < 0)
                            {
                                GameState.sprites[data[13]][spriteId].drawFrame(g, frameId, data[2] + offsetX, data[3] + offsetY, 0);
                            }
                            else
                            {
                                int transformFlags = transform & 0xfffff9ff;
                                GameState.sprites[data[13]][spriteId].prepareTransform(transformFlags, frameId);
                                // Only the first entry of group 52 is drawn with final argument 1;
                                // every other transformed entry passes 0.
                                if (layer == 52 && entry == 0)
                                {
                                    GameState.sprites[data[13]][spriteId].drawTransformedFrame(g, transformFlags, frameId, data[2] + offsetX, data[3] + offsetY, 1);
                                }
                                else
                                {
                                    GameState.sprites[data[13]][spriteId].drawTransformedFrame(g, transformFlags, frameId, data[2] + offsetX, data[3] + offsetY, 0);
                                }
                            }
                            if (data[8] > 0)
                            {
                                GameState.sprites[data[13]][spriteId].setPalette(savedPalette);
                            }
                        }
                    }
                    break;

                case 4:
                    {
                    Graphics g = Display2.graphics;
                    short data[];
                    int x = (data = layerData[layer][entry])[2] + offsetX;
                    int y = data[3] + offsetY;
                    int width = data[5];
                    int height = data[6];
                    int red = data[8] & 0xff;
                    int green = data[9] & 0xff;
                    int blue = data[10] & 0xff;
                    int alpha = data[7] & 0xff;
                    // Packs an ARGB colour: alpha from field 7, red from 8, green from 9, blue
                    // from 10, each masked to 0..255. Alpha 255 with 16, 32, 48 gives 0xFF102030.
                    // Alpha 255 fills the rect, 1..254 goes through drawRectAt, and 0 draws
                    // nothing.
                    int argb = (alpha << 24) | (red << 16) | (green << 8) | blue;
                    if (alpha == 255)
                    {
                        Display2.graphics.setColor(argb);
                        Display2.fillRect(g, x, y, width, height);
                    }
                    else if (alpha > 0)
                    {
                        Display2.setColorValue(argb);
                        Display2.drawRectAt(g, x, y, width, height);
                    }
                    break;
                    }

                case 2:
                    if (labels[layer][entry] != null && layerData[layer][entry][18] != 0)
                    {
                        // Entry 8 of group 41 is drawn by the menu view instead of as a text
                        // label.
                        if (layer == 41 && entry == 8)
                        {
                            menu.paint(Display2.graphics);
                            break;
                        }
                        String text = labels[layer][entry];
                        Graphics g = Display2.graphics;

                        if (text != null)
                        {
                            short data[];
                            short color;
                            // Colour field 23 replaces field 8 only when it is not -1 and the slot
                            // bit is set. The mask is field 25 shifted left 17, ORed with field
                            // 24, and the tested bit is initialSlot + 1; with initialSlot 0 that
                            // is the bit of value 2.
                            if ((data = layerData[layer][entry])[23] != -1 && (((data[24] & 0xffff) | data[25] << 17) & 1 << GameState.initialSlot + 1) != 0)
                            {
                                color = data[23];
                            }
                            else
                            {
                                color = data[8];
                            }
                            MenuScreen.drawAligned(g, text, data[2] + offsetX, data[3] + offsetY, data[5], data[6], data[10], data[9], color, data[12], data[15], data[19], data[22]);
                        }
                    }
                    break;

                case 6:
                    if (layerData[layer][entry][10] != 0)
                    {
                        Graphics g = Display2.graphics;
                        int entryY = offsetY;
                        short data[] = layerData[layer][entry];
                        // The alternate state means flags bit 0 is set and bit 1 is clear.
                        boolean alternate = (GameState.layerFlags[layer][entry] & 1) != 0 && (GameState.layerFlags[layer][entry] & 2) == 0;
                        // In the alternate state, entries 5 and 6 of group 55 move down by field
                        // 26. A field 26 of -1 turns the shift off.
                        if (layer == 55 && (entry == 5 || entry == 6) && alternate && (data[26] + 1) != 0)
                        {
                            entryY += data[26];
                        }
                        // Entries switched on through setToggled (field 27 and field 28 both 1)
                        // use the same alternate frame and palette as the flag-driven state.
                        boolean toggled = layerData[layer][entry][0] == 6 && data[27] == 1 && data[28] == 1;
                        boolean useAlternate = alternate || toggled;
                        boolean flagBit5 = (GameState.layerFlags[layer][entry] & 32) != 0;
                        boolean fixedFrame = (GameState.layerFlags[layer][entry] & 4) != 0;
                        boolean restoresClip = (GameState.layerFlags[layer][entry] & '@') != 0;
                        short spriteId = data[5];
                        // The palette is chosen in order: field 9 or field 7, then a fixed 19 or 4
                        // when field 25 is 5, then field 13 when flags bit 2 is set. Under the
                        // alternate state field 13 is halved with integer division, so 9 becomes
                        // 4.
                        int palette = useAlternate ? data[9] : data[7];
                        if (data[25] == 5)
                        {
                            palette = alternate ? 19 : 4;
                        }
                        if (fixedFrame)
                        {
                            palette = data[13];
                            if (alternate)
                            {
                                palette /= 2;
                            }
                        }
                        short frameId;
                        if (fixedFrame)
                        {
                            // When not connected, entry 0 of group 23 ignores field 12 and uses
                            // the normal or alternate frame like an entry without bit 2.
                            boolean plainFrame = (!isConnected() && layer == 23 && entry == 0);
                            if (plainFrame)
                            {
                                frameId = useAlternate ? data[8] : data[6];
                            }
                            else
                            {
                                // A field 12 of -1 falls back to the normal frame in field 6.
                                frameId = data[12] == -1 ? data[6] : data[12];
                            }
                        }
                        else
                        {
                            // Drawing an entry in group 56 writes field 8 of the entry two on: 0 in
                            // the alternate state, 4 otherwise. That entry comes later in the
                            // array, so the new value is already in place when the loop reaches it
                            // in this pass.
                            if (layer == 56)
                            {
                                if (useAlternate)
                                {
                                    GameState.setShortAt(56, entry + 2, 8, 0);
                                }
                                else
                                {
                                    GameState.setShortAt(56, entry + 2, 8, 4);
                                }               
                            }
                            frameId = useAlternate ? data[8] : data[6];
                        }
                        if (GameState.sprites[1][spriteId] != null)
                        {
                            int savedPalette = GameState.sprites[1][spriteId].getPalette();
                            // Sprite 16 never gets a palette swap.
                            boolean keepsPalette = spriteId == 16;
                            if (palette > 0 && !keepsPalette)
                            {
                                GameState.sprites[1][spriteId].setPalette(palette);
                            }
                            GameState.sprites[1][spriteId].drawFrame(g, frameId, data[2] + offsetX, data[3] + entryY, 0);
                            if (palette > 0 && !keepsPalette)
                            {
                                GameState.sprites[1][spriteId].setPalette(savedPalette);
                            }
                            // A non-negative field 18 draws an overlay frame. The sprite table
                            // comes from field 25, the frame from field 19 and the offset from
                            // fields 22 and 23. Palette field 21 is used in the alternate state
                            // and field 20 otherwise, applied only when the sprite has more than
                            // one palette.
                            if (data[18] >= 0)
                            {
                                if (data[25] == 5)
                                {
                                    int clipLeft = (data[2] - 16) - 1;
                                    int clipTop = (data[3] - 20) - 1;
                                    int clipW = 33;
                                    int clipH = 29;
                                    Display2.setClip(Display2.graphics, clipLeft, clipTop, clipW, clipH);
                                    Display2.setClip(Display2.graphics, 0, 0, 128, 160);
                                }
                                else
                                {
                                    short overlayPalette = alternate ? data[21] : data[20];
                                    int savedOverlayPalette = 0;
                                    Sprite overlay = GameState.sprites[data[25]][data[18]];
                                    int paletteCount = overlay.paletteCount;
                                    if (paletteCount > 1)
                                    {
                                        savedOverlayPalette = overlay.getPalette();
                                        overlay.setPalette(overlayPalette);
                                    }
                                    overlay.drawFrame(g, data[19], data[2] + offsetX + data[22], data[3] + entryY + data[23], 0);
                                    if (paletteCount > 1)
                                    {
                                        overlay.setPalette(savedOverlayPalette);
                                    }
                                }
                            }
                            if (labels[layer][entry] != null)
                            {
                                currentText = labels[layer][entry];
                                // A field 14 of 4 draws the label with the system font; any other
                                // value uses the bitmap font in sprites[0][0].
                                if (data[14] != 4)
                                {
                                    Sprite bitmapFont = GameState.sprites[0][0];
                                    short textPalette = data[17];
                                    int savedTextPalette = 0;
                                    if (textPalette >= 0)
                                    {
                                        savedTextPalette = bitmapFont.getPalette();
                                        bitmapFont.setPalette(textPalette);
                                    }
                                    // A field 24 of 1 lays the text out at TEXT_WIDTH, anchored at
                                    // the entry position plus the offset in fields 15 and 16.
                                    // Otherwise the text wraps inside the button frame.
                                    if (data[24] == 1)
                                    {
                                        short textOffsetX = data[15];
                                        short textOffsetY = data[16];
                                        int wrapWidth = StartupCheck.TEXT_WIDTH;
                                        short lines[] = bitmapFont.wrapText(currentText, wrapWidth);
                                        int textX = data[2] + offsetX + textOffsetX;
                                        int textY = data[3] + entryY + textOffsetY;
                                        short textAnchor = 3;
                                        bitmapFont.drawWrapped(g, currentText, lines, textX, textY, 0, -1, textAnchor);
                                    }
                                    else
                                    {
                                        // The wrap box is the frame width minus 10, centred on the
                                        // entry. A 60-pixel frame gives a 50-pixel box starting 24
                                        // pixels left of field 2, plus the field 15 offset.
                                        int boxWidth = GameState.sprites[1][spriteId].getFrameWidth(frameId) - 10;
                                        int boxHeight = GameState.sprites[1][spriteId].getFrameHeight(frameId);
                                        int boxX = data[2] - (boxWidth >> 1) + 1 + offsetX + data[15];
                                        int boxY = data[3] - (boxHeight >> 1) + entryY + data[16];
                                        MenuScreen.drawClippedText(g, currentText, boxX, boxY, boxWidth, boxHeight, 1, 1, bitmapFont);
                                    }
                                    if (textPalette >= 0)
                                    {
                                        bitmapFont.setPalette(savedTextPalette);
                                    }
                                }
                                else
                                {
                                    // The shadow is drawn one pixel right and down before the
                                    // text, so the text lies on top of it.
                                    Font font = Font.getFont(0, 0, 16);
                                    int textX = data[2] + offsetX + data[15];
                                    int textY = data[3] + entryY + data[16];
                                    Display2.graphics.setFont (font);
                                    // Draw the shadow
                                    Display2.setTextColor (0,0);
                                    Display2.drawText(currentText, textX + 1, textY + 1);
                                    // Then the text
                                    Display2.setTextColor (255,255);
                                    Display2.drawText(currentText, textX, textY);
                                }
                            }
                            if (restoresClip)
                            {
                                int frameBounds[] = new int[4];
                                GameState.sprites[1][spriteId].getFrameBounds(frameBounds, frameId, data[2] + offsetX, data[3] + entryY);
                                Display2.restoreClip();
                            }
                            if (flagBit5)
                            {
                                Image image = null;
                                sprites[0][0].getHeight();
                            }
                        }
                    }
                    break;

                case 5:
                    if (layerData[layer][entry][7] != 0)
                    {
                        short data[];
                        int x = (data = layerData[layer][entry])[2] + offsetX;
                        int y = data[3] + offsetY;
                        short width = data[5];
                        short height = data[6];
                        // Two ARGB colours are built, one from fields 9 to 12 and one from fields
                        // 13 to 16. Field 8 picks the step argument: 0 gives 16, 1 gives 32, 2
                        // gives 4, 3 gives 8, and any other value keeps 16.
                        int alpha1 = data[9] & 0xff;
                        int red1 = data[10] & 0xff;
                        int green1 = data[11] & 0xff;
                        int blue1 = data[12] & 0xff;
                        int argb1 = (alpha1 << 24) | (red1 << 16) | (green1 << 8) | blue1;
                        int alpha2 = data[13] & 0xff;
                        int red2 = data[14] & 0xff;
                        int green2 = data[15] & 0xff;
                        int blue2 = data[16] & 0xff;
                        int argb2 = (alpha2 << 24) | (red2 << 16) | (green2 << 8) | blue2;
                        int step = 16;
                        switch (data[8])
                        {
                        case 0:
                            step = 16;
                            break;

                        case 1:
                            step = 32;
                            break;

                        case 2:
                            step = 4;
                            break;

                        case 3:
                            step = 8;
                            break;
                        }
                        // The opaque gradient is used only when both colours have alpha 255.
                        if (alpha1 == 255 && alpha2 == 255)
                        {
                            Display2.fillGradient(Display2.graphics, x, y, width, height, argb1, argb2, step);
                        }
                        else
                        {
                            Display2.fillGradientAlpha(Display2.graphics, x, y, width, height, argb1, argb2, step);
                        }
                    }
                    break;

                case 403:
                    {
                    short data[];
                    if ((data = layerData[layer][entry])[19] != 0)
                    {
                        int savedClip[] = new int[4];
                        savedClip[0] = Display2.graphics.getClipX();
                        savedClip[1] = Display2.graphics.getClipY();
                        savedClip[2] = Display2.graphics.getClipWidth();
                        savedClip[3] = Display2.graphics.getClipHeight();
                        short max = data[15];
                        short min = data[14];
                        // Field 15 must differ from field 14, or the division throws
                        // ArithmeticException. The bar is skipped when field 16 × 100 over that
                        // range is below field 18, unless displayFlags bit 0 is set.
                        if (((data[16] * 100) / (max - min)) < data[18] && (Display2.displayFlags & 1) == 0)
                        {
                            break;
                        }
                        Sprite sprite = GameState.bars[data[5]];
                        sprite.setPalette(data[7]);
                        short value = data[16];
                        int fromEnd = data[17] <= 0 ? 0 : 1;
                        // The fill fraction is in 1/256 steps. With a range of 0..200 and a value
                        // of 50, that is 12800 / 200 = 64, a quarter of 256.
                        int fill = ((value - min) << 8) / (max - min);
                        // Field 10 chooses the direction: 0 scales the width in field 8, 1 scales
                        // the height in field 9. A positive field 17 anchors the fill at the right
                        // or bottom end. Any other field 10 value leaves layoutBounds as they were
                        // last set.
                        switch (data[10])
                        {
                        case 0:
                            int fillWidth = Display2.scaleValue(fill * data[8]);
                            if (fromEnd == 1)
                            {
                                GameState.layoutBounds[0] = data[2] + data[8] - fillWidth;
                                GameState.layoutBounds[1] = data[3];
                                GameState.layoutBounds[2] = fillWidth;
                                GameState.layoutBounds[3] = data[9];
                            }
                            else
                            {
                                GameState.layoutBounds[0] = data[2];
                                GameState.layoutBounds[1] = data[3];
                                GameState.layoutBounds[2] = fillWidth;
                                GameState.layoutBounds[3] = data[9];
                            }
                            break;

                        case 1:
                            int fillHeight = Display2.scaleValue(fill * data[9]);
                            if (fromEnd == 1)
                            {
                                GameState.layoutBounds[0] = data[2];
                                GameState.layoutBounds[1] = data[3] + data[9] - fillHeight;
                                GameState.layoutBounds[2] = data[8];
                                GameState.layoutBounds[3] = fillHeight;
                            }
                            else
                            {
                                GameState.layoutBounds[0] = data[2];
                                GameState.layoutBounds[1] = data[3];
                                GameState.layoutBounds[2] = data[8];
                                GameState.layoutBounds[3] = fillHeight;
                            }
                            break;
                        }
                        Display2.setClip(Display2.graphics, GameState.layoutBounds[0], GameState.layoutBounds[1], GameState.layoutBounds[2], GameState.layoutBounds[3]);
                        int x = data[2] + offsetX;
                        int y = data[3] + offsetY;
                        sprite.drawFrame(Display2.graphics, data[6], x, y, 0);
                        // The clip saved above is put back, so the bar's clip does not reach later
                        // entries. For that reason this case leaves setsClip false.
                        Display2.setClip(Display2.graphics, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
                    }
                    break;
                    }

                case 406:
                    if (layerData[layer][entry][7] != 0)
                    {
                        Graphics g = Display2.graphics;
                    }
                    break;

                case 7:
                    {
                    // The clip is left set for the entries that follow. setsClip makes sure the
                    // original clip is restored after the loop.
                    setsClip = true;
                    short data[];
                    short x = (data = layerData[layer][entry])[2];
                    short y = data[3];
                    short width = data[5];
                    short height = data[6];
                    Graphics g = Display2.graphics;
                    Display2.setClip(g, x, y, width, height);
                    break;
                    }
                }
                clipChanged |= setsClip;
            }
        }
        if (clipChanged)
        {
            Display2.setClip(Display2.graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Writes field 10, the same field setEnabled writes. Type 1 and type 6 entries draw only while
     * it is non-zero.
     */
    static void setVisible(int tab, int item, boolean flag)
    { 
        layerData[tab][item][10] = (short)(flag ? 1 : 0);
    }

    /**
     * A group with no data counts as not visible.
     */
    static boolean isVisible(int tab, int item)
    {
        if (layerData[tab] == null)
        {
            return false;
        }
        
        if (layerData[tab][item][10] != 0)
        {
            return true;
        }
        
        return false;
    }

 
    /**
     * Only type 6 entries with field 27 set to 1 can be toggled. Field 28 is what drawGroup and
     * fillBoundsOffset read as the toggled state.
     */
    static void setToggled(int tab, int item, boolean flag)
    {
        if (layerData[tab] == null)
        {
            return;
        }

        if (!(layerData[tab][item][0] == 6 && layerData[tab][item][27] == 1))
        {
            return;
        }
        
        if (flag)
        {
            setShortAt(tab, item, 28, 1);
        }
        else
        {
            setShortAt(tab, item, 28, 0);
        }
    }

    static void setLabel(int i, int j, String s)
    {
        labels[i][j] = s;
    }

    /**
     * Stores key j in field 11 of entry i in group 14. The label is then read back from that
     * field, so it matches whatever setShortAt stored.
     */
    static void refreshLabel(int i, int j)
    {    
        setShortAt(14, i, 11, j);
        labels[14][i] = textFromCode(layerData[14][i][11]);
    }

    static void setEnabled(int tab, int item, boolean flag)
    {
        layerData[tab][item][10] = (short)(flag ? 1 : 0);
    }

    static void setAltFrame(int tab, int item, boolean flag)
    {
        if (layerData[tab] == null)
        {
            return;
        } 
    
        layerData[tab][item][18] = (short)(flag ? 1 : 0);
    }

    
    /**
     * Gives the frame bounds at the entry's own position; fillBoundsAt uses the origin instead.
     */
    static void fillBounds(int out[], int tab, int item)
    {
        short entry[] = layerData[tab][item];
        fillBoundsOffset(out, tab, item, entry[2], entry[3]);
    }

    static void fillBoundsAt(int out[], int tab,
        int item)
    {
        fillBoundsOffset(out, tab, item, 0, 0);
    }

    /**
     * Writes the bounds of the normal frame (field 6) or the alternate frame (field 8) into out.
     * The alternate frame applies when flags bit 0 is set or the entry is toggled. Paths that
     * return without a getFrameBounds call leave out unchanged, including every entry with flags
     * bit 2 set.
     */
    private static void fillBoundsOffset(int out[], int tab, int item, int offsetX, int offsetY)
    {
        boolean disabled = (layerFlags[tab][item] & 1) != 0;
        boolean hasText = (layerFlags[tab][item] & 4) != 0;
        boolean flag2 = (layerData[tab][item][0] == 6 && layerData[tab][item][27] == 1 && layerData[tab][item][28] == 1);
        boolean lowAlpha = disabled || flag2;
        short short0 = layerData[tab][item][5];

        Sprite spr = GameState.sprites[1][short0];
        if (spr == null)
        {
            return;
        }
    
        if (hasText)
        {
            short short1 = layerData[tab][item][12];
            if (short1 == -1)
            {
                return;
            }
        }
        else if ((mode == 5 || mode == 6) && !isConnected() && focusX != -1 && focusY != -1)
        {
            if (focusX == tab && focusY == item)
            {
                short short2 = layerData[tab][item][6];
                if (lowAlpha)
                {
                    short2 = layerData[tab][item][8];
                }
                spr.getFrameBounds(out, short2, offsetX, offsetY);
                return;
            }
            if (tab == 17 && item == 8)
            {
                short short3 = layerData[tab][item][6];
                if (lowAlpha)
                {
                    short3 = layerData[tab][item][8];
                }
                spr.getFrameBounds(out, short3, offsetX, offsetY);
                return;
            }
        }
        else if (mode == 6 && !isConnected())
        {
            if (tab == 23 && item == 1)
            {
                short short4 = layerData[tab][item][6];
                if (lowAlpha)
                {
                    short4 = layerData[tab][item][8];
                }           
                spr.getFrameBounds(out, short4, offsetX, offsetY);
                return;
            }
        }
        else
        {
            short short5 = layerData[tab][item][6];
            if (lowAlpha)
            {
                short5 = layerData[tab][item][8];
            }
            spr.getFrameBounds(out, short5, offsetX, offsetY);
        }   
    }

    static void setLabelFromKey(int i, int j, int k)
    {
        String s = textFromCode(k);
        setEscapedLabel(i, j, s);
    }

    
    /**
     * Only entry 2 of group 8, entry 8 of group 41 and entry 5 of group 40 have their escapes
     * remapped. A group with no data is left unchanged.
     */
    static void setEscapedLabel(int i, int j, String s)
    {
        if (layerData[i] == null)
        {
            return;
        }
        
        switch (i)
        {
        case 8:
            if (j == 2)
            {
                s = remapEscapes(s);
            }
            break;

        case 41:
            if (j == 8)
            {
                s = remapEscapes(s);
            }
            break;

        case 40:
            if (j == 5)
            {
                s = remapEscapes(s);
            }
            break;
        }
        labels[i][j] = s;
    }

    
    /**
     * Follows the same field 7 rule as type 1 drawing, so the bounds match the drawn, possibly
     * transformed, frame.
     */
    static void fillBoundsRect(int out[], int tab, int item, int offsetX, int offsetY)
    {
        short entry[] = layerData[tab][item];
        short short0 = entry[5];
        short short1 = entry[6];
        short short2 = entry[7];
        Sprite spr = GameState.sprites[1][short0];
        if (spr == null)
        {
            return;
        }
        if (short2 < 0)
        {
            spr.getFrameBounds(out, short1, offsetX, offsetY);
            return;
        }
        else
        {
            spr.getTransformedFrameBounds(out, short2 & 0xfffff9ff, short1, offsetX, offsetY);
            return;
        }
    }

    static void setCurrentPage(int j1)
    {
        if (j1 == GameState.currentPage)
            return;
        int i = GameState.currentPage;
        GameState.currentPage = j1;
    }

    
    /**
     * Keeps each backslash and replaces the character after it with a mapped digit: 1 and 7 become
     * 1, 4 stays 4, 5 becomes 2, and everything else, non-digits included, becomes 0. For example
     * "a\5b" becomes "a\2b". A trailing backslash makes substring throw, and a null s throws
     * NullPointerException.
     */
    public static String remapEscapes(String s)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String s2 = s;
        int j = 0;
        String s3 = "";
        String s4 = "";
        for (int i = 0; (i = s2.indexOf("\\")) != -1;)
        {
            s3 = new StringBuffer().append(s3).append(s2.substring(0, i + 1)).toString();
            String s1 = s2.substring(i + 1, i + 2);
            try
            {
                j = Integer.parseInt(s1);
            }
            catch (Exception exception)
            {
                j = 0;
            }
            switch (j)
            {
            case 0:
            case 2:
            case 3:
            case 8:
                j = 0;
                break;

            case 1:
                j = 1;
                break;

            case 4:
                j = 4;
                break;

            case 5:
                j = 2;
                break;

            case 6:
                j = 0;
                break;

            case 7:
                j = 1;
                break;

            default:
                j = 0;
                break;
            }
            String s5 = new StringBuffer().append("").append(j).toString();
            s3 = new StringBuffer().append(s3).append(s5).toString();
            s2 = new StringBuffer().append(s2.substring(i + s1.length() + 1)).toString();
        }

        s3 = new StringBuffer().append(s3).append(s2).toString();
        s4 = s3;
        stringbuffer.append(s4);
        return stringbuffer.toString();
    }

    /**
     * Rebuilds the status entries of group 6 from scratch. Entries 5, 1 and 4 are hidden and entry
     * 2's alternate frame is cleared before any conditions are checked.
     */
    static void refreshStatus()
    {
        setVisible(6, 5, false);
        setAltFrame(6, 2, false);    
        setVisible(6, 1, false);
        setVisible(6, 4, false);
        setShortAt(6, 0, 19, 13);
        
        if (isConnected())
        { 
            setEscapedLabel(6, 2, new StringBuffer().append("").append(activeCount2).toString());
            if (activeCount2 == 0)
            {
                setAltFrame(6, 2, false);
                setVisible(6, 1, false);
            }
            
            hasItems = false;
            // Entry 4 is shown only when at least one active entry has field 8 equal to 1.
            for (int i = 0; i < activeCount2; i++)
            {
                if (GameState.entries[activeIndices[i]][8] == 1)
                {
                    hasItems = true;
                    break;
                }
            }
            
            if (hasItems)
            {
                setVisible(6, 4, true);
            }
        }  
        
        // When none of groups 6, 33 and 16 is active, entries 0 and 3 are enabled only if
        // connected and menuCount is at most 0. Entries 1, 4 and 2 then follow entry 0's
        // visibility.
        if (!(isActive(6) || isActive(33) || isActive(16)))
        {
           
            setEnabled(6, 0, isConnected() & menuCount <= 0);
            setEnabled(6, 3, isConnected() & menuCount <= 0);

            boolean flag4 = isVisible(6, 0);
            setVisible(6, 1, flag4);
            setVisible(6, 4, flag4);
            setAltFrame(6, 2, flag4);
        }
    
        // This block runs last so that it overrides the settings above. With no active entries,
        // reaching the limit or a stat 7 of 99 or more hides entry 0.
        if ((GameState.counter >= GameState.limit && activeCount2 <= 0) || GameState.playerState.values[7] >= 99 && activeCount2 <= 0)
        {    
            setShortAt(6, 0, 10, 0);
            setAltFrame(6, 2, false);
        }
    }

  /**
   * Sets or releases selectedUnit and the team cells of layer 6. Each "continue update_loop"
   * restarts the outer loop with a newly chosen unit and select forced true. The loop ends at once
   * when isConnected() is false, so nothing changes offline. Priority 1 marks a free unit busy
   * with effect kind 36 or 37, or a placed unit busy with kind 19 or 20; priority 0 marks any free
   * unit.
   */
  public static void updateSelection(boolean select, Entity unit, byte priority) {
    update_loop : while (isConnected()) {
      if (unit == null) {
        Entity[] candidates = Entity.grid[0][0];

        for (int step = 0; step < candidates.length; ++step) {
          // Slots wrap at 8 and start just after cursorIndex, so the current team is tried last:
          // with cursorIndex 3 the order is 4,5,6,7,0,1,2,3.
          int slot = (cursorIndex + (byte) step + 1) % 8;

          // A unit that qualifies here wins over the plain free units found in the second pass.
          if ((candidates[slot] == null)
              || ((candidates[slot].command != -1) || (candidates[slot].secondaryAnim == null) || (!candidates[slot].alerted)
                  || ((candidates[slot].secondaryAnim.animType != 36) && (candidates[slot].secondaryAnim.animType != 37)))) {
            if ((candidates[slot] == null)
                || ((candidates[slot].command < 0) || (candidates[slot].secondaryAnim == null)
                    || (!candidates[slot].alerted) || ((candidates[slot].secondaryAnim.animType != 19) && (candidates[slot].secondaryAnim.animType != 20)))) {
              continue;
            } 
          } 

           unit = candidates[slot];
           priority = 1;
           select = true;
           continue update_loop;
        }

         {
          for (int step = 0; step < candidates.length; ++step) {
            int slot = (cursorIndex + (byte) step + 1) % 8;

            if ((candidates[slot] != null) && (candidates[slot].command == -1)) {
              unit = candidates[slot];
              priority = 0;
              select = true;
              continue update_loop;
            } 
          } 
          // With no free unit on the board, the selection stays as it was.
          return;
        } 
      } 

       if (select) {
        // A placed unit can only be selected while it is busy with kind 19 or 20.
        if ((unit.command >= 0)
            && ((unit.secondaryAnim == null) || (!unit.alerted) || ((unit.secondaryAnim.animType != 19) && (unit.secondaryAnim.animType != 20)))) {
          return;
        } 

        if (selectedUnit != null) {
          // A priority 0 request never replaces an existing selection. A priority 1 request cannot
          // take over from a different unit that is itself busy with kind 36/37 or 19/20.
          if (priority != 1) {
            return;
          } 
          if ((selectedUnit != unit)
              && (((selectedUnit.secondaryAnim != null) && selectedUnit.alerted && (selectedUnit.secondaryAnim.animType == 36 || (selectedUnit.secondaryAnim.animType == 37)))
              || ((selectedUnit.secondaryAnim != null) && (selectedUnit.alerted) && ((selectedUnit.secondaryAnim.animType == 19) || (selectedUnit.secondaryAnim.animType == 20))))) {
            return;
          } 
        } 
        selectedUnit = unit;

        cursorIndex = selectedUnit.kind;
        setShortAt(6, 7, 6, selectedUnit.kind);

        boolean blocked = false;
        for (int i = 0; i < activeCount2; ++i) {
          int layer = activeIndices[i];
          // Team t covers rows 8t to 8t+7, so team 2 gives 16..23.
          int top = 8 * selectedUnit.kind;
          int bottom = top + 8 - 1;

          // inner parts of type 118 lying within the selected team's 8-row band
          for (int part = 0; part < cellRects[layer].length; ++part) {
            if ((part == 0) || (part == cellRects[layer].length - 1))
              continue;
            // Comparing against bottom + 1 and top - 1 means field 3 must lie in top..bottom
            // inclusive.
            if ((cellRects[layer][part].length > 0)
                && (cellRects[layer][part][0][0] == 118)
                && (cellFlags[layer][part][1] == 0) && (bottom + 1 > cellRects[layer][part][0][3])
                && (top - 1 < cellRects[layer][part][0][3])) {
              blocked = true;
              break;
            }
          }

          if (blocked)
            break;
        }
        boolean hasKind36 = (selectedUnit.secondaryAnim != null) && selectedUnit.alerted
            && ((selectedUnit.secondaryAnim.animType == 36) || (selectedUnit.secondaryAnim.animType == 37));

        boolean hasKind19 = (selectedUnit.secondaryAnim != null) && selectedUnit.alerted
            && ((selectedUnit.secondaryAnim.animType == 19) || (selectedUnit.secondaryAnim.animType == 20));

        boolean isFree = selectedUnit.command == -1;

        if ((blocked) || hasKind36 || isFree || hasKind19) {
          // While Entity.cycle is 1 or 2 the selection still changes, but the panel stays hidden.
          if ((Entity.cycle != 2) && (Entity.cycle != 1)) {
            setEnabled(6, 6, true);
            setVisible(6, 7, true);
            // A free unit that is neither blocked nor busy shows cells 7 and 10 but not 8 and 9.
            if ((blocked) || hasKind36 || hasKind19) {
              setVisible(6, 8, true);
              setVisible(6, 9, true);
            } 
            setVisible(6, 10, true);
            // Later writes win, so a unit that is both blocked and busy with kind 19/20 shows text
            // 39.
            if (blocked)
              setShortAt(6, 9, 6, 81);
            if (hasKind36)
              setShortAt(6, 9, 6, 63);
            if (hasKind19) {
              setShortAt(6, 9, 6, 39);
            } 
          } 
        } 
        return;
      } 
      // Only the currently selected unit can be released; any other unit is ignored.
      if (selectedUnit != unit) {
        return;
      } 
      selectedUnit = null;

      setEnabled(6, 6, false);
      setVisible(6, 7, false);
      setVisible(6, 8, false);
      setVisible(6, 9, false);
      setVisible(6, 10, false);

       {
        Entity[] candidates = Entity.grid[0][0];

        for (int step = 0; step < candidates.length; ++step) {
          int slot = (cursorIndex + (byte) step + 1) % 8;

          // The released unit is skipped here so that the search moves on to another team.
          if ((candidates[slot] == null) || (candidates[slot] == unit))
            continue;
          if ((candidates[slot].command == -1)
              && (candidates[slot].secondaryAnim != null)
              && (candidates[slot].alerted)
              && ((candidates[slot].secondaryAnim.animType == 36) || (candidates[slot].secondaryAnim.animType == 37))) {
            if ((candidates[slot].secondaryAnim.animType == 36) || (candidates[slot].secondaryAnim.animType == 37)) {
              needsRedraw = true;
              cooldown = 1200;
            } 

             unit = candidates[slot];
             priority = 1;
             select = true;
             continue update_loop;
          }
          // && binds tighter than ||, so this rejects everything except a placed unit busy with
          // kind 19 or 20, the same test as in the first pass.
          if ((candidates[slot].command < 0) || ((candidates[slot].secondaryAnim == null)) || (!candidates[slot].alerted) || ((candidates[slot].secondaryAnim.animType != 19))
              && ((candidates[slot].secondaryAnim.animType != 20))) {
            continue;
          } 
           unit = candidates[slot];
           priority = 1;
           select = true;
          continue update_loop;
        }

         {
          // This fallback does not skip the released unit, so a free released unit can be selected
          // again.
          for (int step = 0; step < candidates.length; ++step) {
            int slot = (cursorIndex + (byte) step + 1) % 8;

            if ((candidates[slot] != null) && (candidates[slot].command == -1)) {
              unit = candidates[slot];
              priority = 0;
              select = true;
              continue update_loop;
            } 
          } 
          return;
        } 
      } 
    } 
  }

  /**
   * Moves the highlighted entry of menu 5. displayIndex keeps the entry highlighted before the key
   * press so its flag can be cleared afterwards.
   */
  private static void moveCursor() {
    // A remembered hint value takes precedence over the stored index whenever it matches a key.
    if (lastHintValue != -1) {
      for (int i = 0; i < itemKeys.length; ++i) {
        if (lastHintValue == itemKeys[i]) {
          itemIndex = i;
          break;
        }
      }
    }
    if (itemIndex >= itemKeys.length) {
      itemIndex = 0;
    }
    displayIndex = itemIndex;
    if (Display2.isKeyDown(5) || Display2.isKeyDown(11)) {
      if (lastHint == 5) {
        if (lastHintValue != -1)
          MenuScreen.fireAction(5, lastHintValue);
      } else if (itemIndex <= 3) {
        MenuScreen.fireAction(5, itemIds[itemIndex]);
      } 
    } else if ((Display2.isKeyDown(1) || Display2.isKeyDown(8)) && isConnected()) {
      // Next and previous both wrap: next on the last entry returns to 0, and previous on 0 goes
      // to the last entry. Both only react while connected.
      if (++itemIndex > itemIds.length - 1) {
        itemIndex = 0;
      }
      selectChannel(35);
    } else if ((Display2.isKeyDown(2) || Display2.isKeyDown(14)) && isConnected()) {
      if (--itemIndex < 0) {
        itemIndex = itemIds.length - 1;
      }
      selectChannel(35);
    } 
    // Only entries 0..3 carry a slot flag; the cursor passes over higher indices without
    // highlighting them.
    if (displayIndex <= 3) {
      MenuScreen.setCellFlag(5, itemIds[displayIndex], false);
    }
    if (itemIndex <= 3) {
      // Offline, if the entry before the new index is still visible, its flag is cleared instead
      // of the new entry's flag being set.
      if ((!isConnected()) && (itemIndex > 0) && (MenuScreen.isVisible2(5, itemIds[itemIndex - 1]))) {
        MenuScreen.setCellFlag(5, itemIds[itemIndex - 1], false);
      } else {
        MenuScreen.setCellFlag(5, itemIds[itemIndex], true);
      } 
    } 
  }

  /**
   * Rebuilds layer 23 as a list. Level 1 lists unit stats, level 2 item stats, and level 3 the
   * pending rows of Entity.
   */
  static void buildPanel(int panel) {
    panelOpen = true;
    optionLevel = panel;
    setAltFrame(13, 20, false);
    setVisible(13, 19, false);
    // Panel 3 with no pending rows (null, or a first entry of 100) shows the message from text 105
    // and gets zero rows.
    if ((panel == 3)
        && ((Entity.frameData2 == null) || (Entity.frameData2[0] == 100))) {
      setAltFrame(13, 20, true);
      setEscapedLabel(13, 20, textFromCode(105));
      setVisible(13, 19, true);
    } 
    short left = layerData[13][9][5];
    short top = layerData[13][9][6];
    panelWidget.clearScroll();
    panelWidget.resetGroup();
    panelWidget.setOrientation(1);
    panelWidget.setMinLength(layerData[13][7][5]);
    panelWidget.setMinExtent(layerData[13][7][6]);
    int rows = -1;

    switch (optionLevel) {
      case 0:
        // One row per character kind of table 1.
        rows = classStats.length;
        break;
      case 1:
        rows = 6;
        break;
      case 2:
        rows = 7;
        break;
      case 3:
        if ((Entity.frameData2 == null) || (Entity.frameData2[0] == 100)) {
          rows = 0;
        } else {
          rows = Entity.frameData2.length;
        } 
        break;
    }
    panelWidget.allocate(rows);
    slotCount = rows;

    panelWidget.setAllSizes(left + 1);
    panelWidget.setAllExtents(top + 1);

    panelWidget.setAllStarts(layerData[13][7][7] + left);

    panelWidget.setAllEnds(top + 3);
    resetLayer(23);
    if ((optionLevel == 0) || (optionLevel == 1)) {
      slotValues = new int[rows];
      for (int slot = 0; slot < rows; ++slot) {
        slotValues[slot] = -1000;
      }
    } 
    if (rows == 0) {
      MenuScreen.resizeSlots(23, 0);
    } else {
      // each row of layer 23 is a copy of the first 41 cells
      MenuScreen.resizeSlots(23, layerData[23].length + 41 * (rows - 1));
      if (!isConnected()) {
        setEnabled(23, 9, false);
      } else {
        setEnabled(23, 9, true);
      } 
      if (optionLevel == 1) {
        int rowCount = rows;
        for (int r = 0; r < rowCount; ++r) {
          int id = getTableValue(10, r, 2);
          int[][] idTable = (int[][]) getTable(2);
          int idx = -1;
          for (int j = 0; j < idTable.length; ++j) {
            if (idTable[j][0] == id) {
              idx = j;
              break;
            }
          } 
          // sortOrder holds 6 entries, matching the 6 rows of level 1. idx stays -1 when the id is
          // absent from table 2.
          sortOrder[r] = idx;
        } 
        // pinned entries are moved towards the end of the list
        if (pinnedIds != null)
          for (int p = 0; p < pinnedIds.length; ++p) {
            for (int j = 0; j < rowCount; ++j) {
              // After a swap the pinned entry sits at j + 1 and is found again on the next step,
              // so it bubbles to the last row: [4, 2, 7] with 2 pinned becomes [4, 7, 2]. With
              // several pinned ids, the one listed last ends up last.
              if (sortOrder[j] == pinnedIds[p]) {
                if (j + 1 < rowCount) {
                  int swap = sortOrder[j];
                  sortOrder[j] = sortOrder[j + 1];
                  sortOrder[j + 1] = swap;
                } 
              } 
            } 
          } 
      } 
      panelSlots = null;
      // Three flag bytes per row.
      panelSlots = new byte[rows * 3];
      boolean fresh = optionLevel == 0;
      // Cells 10..18 are shown only for level 0.
      for (int col = 0; col < 3; ++col) {
        setVisible(23, 10 + col, fresh);
        setAltFrame(23, 13 + col, fresh);
        setVisible(23, 16 + col, fresh);
      } 
      if (optionLevel != 0) {
        setVisible(23, 19, false);
        setVisible(23, 20, false);
        setAltFrame(23, 21, false);
        setVisible(23, 29, false);
        if (optionLevel != 2) {
          if (optionLevel == 3) {
            setEnabled(23, 9, false);
          } 
        } 
      } 
      for (int row = 0; row < rows; ++row) {
        if (row != 0) {
          // Row r's copy of template cell c lands at r * 41 + c, shifted by that row's column and
          // row offsets; row 0 keeps the template positions.
          for (int cell = 0; cell < 41; ++cell) {
            MenuScreen.copyRow(23, cell, row * 41 + cell);
            short posX = layerData[23][cell][2];
            short posY = layerData[23][cell][3];
            setShortAt(23, row * 41 + cell, 2, posX + panelWidget.getStartOffset(row));

            setShortAt(23, row * 41 + cell, 3, posY + panelWidget.getEndOffset(row));
          } 
        } 
      } 
      for (int row = 0; row < rows; ++row) {
        if (optionLevel == 1) {
          MenuScreen.setFlagBit(23, 1 + row * 41, true);
          // offset1 and offset2 are the x distances of cells 27 and 40 from cell 0, so subtracting
          // them lines those cells up with cell 0. With cell 0 at 20 and cell 27 at 120, cell 27
          // moves to 20 plus the row's column offset.
          int offset1 = layerData[23][27][2] - layerData[23][0][2];
          int offset2 = layerData[23][40][2] - layerData[23][0][2];
          for (int col = 27; col < 39; ++col) {
            short posX = layerData[23][col][2];
            short posY = layerData[23][col][3];
            setShortAt(23, row * 41 + col, 2, posX - offset1 + panelWidget.getStartOffset(row));

            setShortAt(23, row * 41 + col, 3, posY + panelWidget.getEndOffset(row));
          } 
          short posX = layerData[23][40][2];
          short posY = layerData[23][40][3];
          setShortAt(23, row * 41 + 40, 2, posX - offset2 + panelWidget.getStartOffset(row));

          setShortAt(23, row * 41 + 40, 3, posY + panelWidget.getEndOffset(row));
        } else if (optionLevel == 2) {
          MenuScreen.setFlagBit(23, 1 + row * 41, true);
          short posX = layerData[23][20][2];
          short posY = layerData[23][20][3];
          setShortAt(23, row * 41 + 20, 2, posX + panelWidget.getStartOffset(row));

          setShortAt(23, row * 41 + 20, 3, posY + panelWidget.getEndOffset(row));
          posX = layerData[23][21][2];
          posY = layerData[23][21][3];
          setShortAt(23, row * 41 + 21, 2, posX + panelWidget.getStartOffset(row));

          setShortAt(23, row * 41 + 21, 3, posY + panelWidget.getEndOffset(row));
          posX = layerData[23][9][2];
          posY = layerData[23][9][3];

          setShortAt(23, row * 41 + 38, 2, posX + panelWidget.getStartOffset(row));

          setShortAt(23, row * 41 + 38, 3, posY + panelWidget.getEndOffset(row));
        } 
        int statA = -1;
        int statB = -1;
        int statC = -1;
        int statType = -1;

        if (optionLevel == 1) {
          int unitIdx = sortOrder[row];
          int value44 = unitStats[unitIdx][44];
          int value9 = unitStats[unitIdx][9];
          int value10 = unitStats[unitIdx][10];
          int value12 = unitStats[unitIdx][12];
          setShortAt(23, 0 + row * 41, 18, value9);
          setShortAt(23, 0 + row * 41, 19, value10);
          setShortAt(23, 0 + row * 41, 20, value12);
          setShortAt(23, 27 + row * 41, 18, value9);
          setShortAt(23, 27 + row * 41, 19, value10);
          setShortAt(23, 27 + row * 41, 20, value12);
          setEscapedLabel(23, 7 + row * 41, lookupText(value44, 1));

          int value16 = unitStats[unitIdx][16];
          int value34 = unitStats[unitIdx][34];
          int value27 = unitStats[unitIdx][27];
          int value28 = unitStats[unitIdx][28];
          int value40 = unitStats[unitIdx][40];

          String unitHours = textFromCode(129);
          String unitMinutes = textFromCode(130);
          String unitSeconds = textFromCode(131);
          String unitNone = textFromCode(128);
          String timeText;

          // Durations are in seconds and are shown in the largest whole unit, truncated: 7300
          // gives 2 with the hours text, 150 gives 2 with the minutes text, and 45 stays 45 with
          // the seconds text.
          if (value34 >= 60) {
            if (value34 >= 3600) {
              int hours = value34 / 3600;
              timeText = new StringBuffer().append(hours).append(unitHours).toString();
            } else {
              int minutes = value34 / 60;
              timeText = new StringBuffer().append(minutes).append(unitMinutes).toString();
            } 
          } else {
            timeText = new StringBuffer().append(value34).append(unitSeconds).toString();
          } 
          String winLoss;
          if (value27 >= 60) {
            if (value27 >= 3600) {
              int hours = value27 / 3600;
              winLoss = new StringBuffer().append(hours).append(unitHours).toString();
            } else {
              int minutes = value27 / 60;
              winLoss = new StringBuffer().append(minutes).append(unitMinutes).toString();
            } 
          } else {
            winLoss = new StringBuffer().append(value27).append(unitSeconds).toString();
          } 
          int[][] stats = unitStats;
          setEscapedLabel(23, 39 + row * 41, timeText);
          setEscapedLabel(23, 34 + row * 41, new StringBuffer().append("").append(value16).toString());
          String text28 = new StringBuffer().append("").append(value28).toString();
          String text40 = new StringBuffer().append("").append(value40).toString();
          setEscapedLabel(23, 36 + row * 41, text28);
          setEscapedLabel(23, 37 + row * 41, text40);

          setEscapedLabel(23, 35 + row * 41, new StringBuffer().append("").append(winLoss).toString());
          int[][] stats2 = unitStats;
          int level = optionLevel;
          MenuScreen.setCellText(stats2, row, unitIdx, 20);

          boolean inPinned = false;
          if (pinnedIds != null)
            for (int p = 0; p < pinnedIds.length; ++p) {
              if (sortOrder[row] == pinnedIds[p]) {
                inPinned = true;
                p = pinnedIds.length;
              } 
            } 

          // locked until the player reaches the required level
          if ((unitStats[unitIdx][43] > playerState.values[7]) && (!isDemo)) {
            String msg = textFromCode(122);
            setEscapedLabel(23, 24 + row * 41, replaceAllOccurrences(msg, "#1", new StringBuffer().append("").append(unitStats[unitIdx][43]).toString()));

            setVisible(23, 19 + row * 41, true);
            MenuScreen.setLocked(23, 0 + row * 41, true);
            MenuScreen.setLocked(23, 1 + row * 41, false);
            setEnabled(23, 9 + row * 41, true);
            setEnabled(23, 1 + row * 41, false);
            setShortAt(23, 7 + row * 41, 8, 4);
            setShortAt(23, 35 + row * 41, 8, 2);
            setShortAt(23, 37 + row * 41, 8, 2);
            setShortAt(23, 36 + row * 41, 8, 2);
            setShortAt(23, 34 + row * 41, 8, 2);
            setShortAt(23, 24 + row * 41, 8, 2);
            setShortAt(23, 0 + row * 41, 6, 51);
            setShortAt(23, 0 + row * 41, 8, 110);
          } else {
            setLabel(23, 1 + row * 41, Display2.formatNumber(unitStats[unitIdx][20], initialSlot, "\u00a0"));

            MenuScreen.setLocked(23, 0 + row * 41, true);
            MenuScreen.setLocked(23, 1 + row * 41, false);
            setVisible(23, 30 + row * 41, true);
            if (isConnected()) {
              setEnabled(23, 9 + row * 41, true);
            }
            int[][] stats3 = unitStats;
            setShortAt(23, 7 + row * 41, 8, 4);
            setShortAt(23, 35 + row * 41, 8, 0);
            setShortAt(23, 37 + row * 41, 8, 0);
            setShortAt(23, 36 + row * 41, 8, 0);
            setShortAt(23, 34 + row * 41, 8, 0);
            setShortAt(23, 24 + row * 41, 8, 0);
            setShortAt(23, 0 + row * 41, 6, 55);
            setShortAt(23, 0 + row * 41, 8, 56);
          } 
          MenuScreen.setItemVisible(inPinned, row);
        } else if (optionLevel == 2) {
          int entryIdx = MenuScreen.findRowIndex(getTableValue(10, row, 1));
          int nameId = itemStats[entryIdx][19];
          int value4 = itemStats[entryIdx][4];
          int value5 = itemStats[entryIdx][5];
          int value7 = itemStats[entryIdx][7];

          setEnabled(23, 3 + row * 41, false);

          setShortAt(23, 0 + row * 41, 18, value4);
          setShortAt(23, 0 + row * 41, 19, value5);
          setShortAt(23, 0 + row * 41, 20, value7);
          setShortAt(23, 0 + row * 41, 21, value7);
          setEscapedLabel(23, 7 + row * 41, lookupText(nameId, 1));

          // Items use index 18 as their required value in the same way.
          if ((itemStats[entryIdx][18] > playerState.values[7]) && (!isDemo)) {
            setEnabled(23, 9 + row * 41, true);
            String msg = textFromCode(122);
            setEscapedLabel(23, 24 + row * 41, replaceAllOccurrences(msg, "#1", new StringBuffer().append("").append(itemStats[entryIdx][18]).toString()));

            setVisible(23, 19 + row * 41, true);
            MenuScreen.setLocked(23, 0 + row * 41, true);
            MenuScreen.setLocked(23, 1 + row * 41, true);
            setEnabled(23, 1 + row * 41, false);
            setShortAt(23, 7 + row * 41, 8, 4);
            setShortAt(23, 24 + row * 41, 8, 4);
            setShortAt(23, 0 + row * 41, 6, 51);
            setShortAt(23, 0 + row * 41, 8, 110);
          } else {
            setEnabled(23, 9 + row * 41, true);

            MenuScreen.setLocked(23, 0 + row * 41, true);
            MenuScreen.setLocked(23, 1 + row * 41, true);
            setVisible(23, 30 + row * 41, true);
            int[][] items = itemStats;
            int level = optionLevel;

            MenuScreen.setCellText(items, row, entryIdx, 10);

            int[][] itemsCopy = itemStats;
            setShortAt(23, 7 + row * 41, 8, 4);
            setShortAt(23, 0 + row * 41, 6, 55);
            setShortAt(23, 0 + row * 41, 8, 56);
          } 
        } else if (optionLevel == 3) {
          byte pendingRow = Entity.frameData2[row];
          byte loadKind;
          // Kind 8 rows read item stats and kind 2 rows read unit stats; any other kind leaves all
          // four values at -1.
          if ((loadKind = Entity.buffer[row]) == 8) {
            statType = itemStats[pendingRow][19];
            statA = itemStats[pendingRow][4];
            statB = itemStats[pendingRow][5];
            statC = itemStats[pendingRow][7];
          } else if (loadKind == 2) {
            statType = unitStats[pendingRow][44];
            statA = unitStats[pendingRow][9];
            statB = unitStats[pendingRow][10];
            statC = unitStats[pendingRow][12];
          } 
          setShortAt(23, 0 + row * 41, 18, statA);
          setShortAt(23, 0 + row * 41, 19, statB);
          setShortAt(23, 0 + row * 41, 20, statC);
          setShortAt(23, 0 + row * 41, 21, statC);
          setEscapedLabel(23, 7 + row * 41, lookupText(statType, 1));

          setShortAt(23, 0 + row * 41, 6, 55);
          setShortAt(23, 0 + row * 41, 8, 56);
          String label = textFromCode(125);
          // The quantity suffix appears only when dirtyRows exists. Only kind 8 rows show their
          // dirtyRows entry; all other rows always show 1.
          if (Entity.buffer2 != null) {
            byte amount = 1;
            if (Entity.buffer[row] == 8) {
              amount = Entity.buffer2[row];
            }
            label = new StringBuffer().append(label).append(": ").append(amount).toString();
          } 
          setShortAt(23, 1 + row * 41, 18, -1);
          setShortAt(23, 1 + row * 41, 15, 0);
          setLabel(23, 1 + row * 41, "");

          setAltFrame(23, 8 + row * 41, true);
          setEscapedLabel(23, 8 + row * 41, label);
          setEnabled(23, 9 + row * 41, false);
          MenuScreen.setItemVisible(false, row);
        } 
      } 
    } 

    panelWidget.setLockY(false);
    panelWidget.setLockX(true);

    // Copies fields 2, 3, 5 and 6 of cell 7 of layer 13, the same cell whose fields 5 and 6 set
    // the widget origin above.
    panelBounds[0] = layerData[13][7][2];

    panelBounds[1] = layerData[13][7][3];

    panelBounds[2] = layerData[13][7][5];

    panelBounds[3] = layerData[13][7][6];
    panelWidget.clearScroll();

    // Press state is cleared so that the first touch on the new panel starts fresh.
    pressX = 0;
    flipped = false;
    lastSlot = 0;
  }

    static void handleInput()
    {
        if (Display2.isKeyDown(5) || Display2.isKeyDown(11)) {
            // Every branch does nothing unless screen 44 is open and screen 38 is closed.
            if(!isActive(44) || isActive(38)) return;
            else {
                if (!canSave) {
                    // Without canSave, confirm only forwards a screen 55 hint whose value is 5 or
                    // more.
                    if (lastHint == 55 && lastHintValue >= 5)
                        MenuScreen.fireAction(55,lastHintValue);
                    return;
                }

                // tabPhase -1 means tab navigation; 0 and 1 are positions inside the current tab.
                // Confirming picks a mode from the tabPhase and then returns to tab navigation.
                if (tabPhase >= 0) {
                    selectChannel(35);
                }

                switch (tabPhase)
                {
                case 0:
                    MenuScreen.selectMode(menuIndex, 5);
                    break;
                case 1:
                    MenuScreen.selectMode(menuIndex, 6);
                    break;
                }

                if (tabPhase >= 0) {
                    tabPhase = -1;
                }
                return;
            }
        } else if (Display2.isKeyDown(19)) {
            if(!isActive(44) || isActive(38)) return;
            else {
                if (canSave) {
                    MenuScreen.fireAction(55,2);
                }
            }
        }
        else if (Display2.isKeyDown(4) || Display2.isKeyDown(12)) {
            if(!isActive(44) || isActive(38)) return;
            else {
                if (!canSave) {
                    return;
                }
                if (tabPhase < 0) {
                    selectChannel(35);
                    // The tab index wraps within 0..3 in both directions.
                    if (menuIndex < 3) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                    MenuScreen.setLevel(menuIndex);
                    MenuScreen.highlightTab(menuIndex);
                    return;
                }

                if (menuIndex != 2) {
                    selectChannel(35);
                }

                // When menuIndex is 2, left and right neither play the sound nor move between
                // positions 0 and 1.
                if (menuIndex != 2) {
                    tabPhase = (tabPhase == 0) ? 1 : 0;
                }
            }
        }
        else if (Display2.isKeyDown(3) || Display2.isKeyDown(10)) {
            if(!isActive(44) || isActive(38)) return;
            else {
                if (!canSave) {
                    return;
                }
                if (tabPhase < 0) {
                    selectChannel(35);

                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = 3;
                    }
                    MenuScreen.setLevel(menuIndex);
                    MenuScreen.highlightTab(menuIndex);
                    return;
                }

                if (menuIndex != 2) {
                    selectChannel(35);
                }
                if (menuIndex != 2) {
                    tabPhase = (tabPhase == 0) ? 1 : 0;
                }
            }
        }
        else if (Display2.isKeyDown(2) || Display2.isKeyDown(14)) {
            if(!isActive(44) || isActive(38)) return;
            else if (canSave) {
                // This enters the tab at position 0 only from tab navigation; pressing it again
                // inside the tab does nothing.
                if (tabPhase == -1) {
                    selectChannel(35);
                }
                if (tabPhase == -1) {
                    tabPhase = 0;
                }

                return;
            }
        }
        else if (Display2.isKeyDown(1) || Display2.isKeyDown(8)) {
            if(!isActive(44) || isActive(38)) return;
            else if (canSave) {
                // This leaves the tab from either position and returns to tab navigation.
                if (tabPhase >= 0) {
                    selectChannel(35);
                }
                if (tabPhase >= 0) {
                    tabPhase = -1;
                }
            }
        }
    }

    public static void refreshSummary() {
        // Entity.focus must be non-null, since it is dereferenced before any check.
        String taskString = String.valueOf(Entity.focus.getRemainingSeconds());
        if ((Entity.defaultSub == 1) && isConnected()) {
            selectChannel(32);
            applyActive(27, true, true);
            // mode is reset so the next refresh does not apply screen 27 again.
            Entity.defaultSub = 0;
            return;
        }
        // Scenes 54 and 55 are left untouched while disconnected.
        if ((!isConnected()) && ((currentScene > 53) && ( currentScene < 56))) {
            return;
        }
        if ((Entity.focus.group == 2) || (!isConnected())) {
            applyActive(27, true, true);
            return;
        }
        if (statusOf(137) != 1) {
            applyActive(17, true, true);
        }
    }

    // returns the slot ids that are in use (not -1)
    public static byte[] getActiveSlots()
    {
        byte count = 0;
        for (int i = 0; i < rawSlotIds.length; ++i) {
            if (rawSlotIds[i] != -1) {
                ++count;
            }
        }
        // Two passes size the result exactly and keep slot order. With no used slots the result is
        // empty.
        byte[] result = new byte[count];
        byte index = 0;
        for (int i = 0; i < rawSlotIds.length; ++i) {
            if (rawSlotIds[i] != -1) {
                result[index] = rawSlotIds[i];
                ++index;
            }
        }
        return result;
    }

    private static void handleScreen58(int screenId, int elementId)
    {
        if (screenId == 0)
        {
            MenuScreen.clearFlaggedEntries();
            MenuScreen.setFlagBit(MenuScreen.indexOfSlot(selectedId), true);
            selectChannel(35);
            flags[22] = 1;
            upgradePage = 0;
            MenuScreen.setPageHighlight(0);

            // Each description's "#1" placeholder is replaced with its bonus amount.
            setEscapedLabel(58, 7, replaceAllOccurrences(textFromCode(layerData[58][7][17]), "#1", "+5 "));
            setEscapedLabel(58, 9, replaceAllOccurrences(textFromCode(layerData[58][9][17]), "#1", "+5% "));
            setEscapedLabel(58, 15, replaceAllOccurrences(textFromCode(layerData[58][15][17]), "#1", "+25% "));
            setEscapedLabel(58, 17, replaceAllOccurrences(textFromCode(layerData[58][17][17]), "#1", "-10% "));
            setEscapedLabel(58, 23, replaceAllOccurrences(textFromCode(layerData[58][23][17]), "#1", "+20% "));
            setEscapedLabel(58, 25, replaceAllOccurrences(textFromCode(layerData[58][25][17]), "#1", "+40% "));
            setEscapedLabel(58, 31, replaceAllOccurrences(textFromCode(layerData[58][31][17]), "#1", "+10 "));
            setEscapedLabel(58, 33, replaceAllOccurrences(textFromCode(layerData[58][33][17]), "#1", "-50% "));

            if (!canSave)
            {
                layerData[58][35][6] = 93;
                layerData[58][35][18] = 19;
                layerData[58][35][19] = 9;
                setVisible(58, 41, false);
                setAltFrame(58, 42, false);
            }
            else
            {
                // The overrides above are written into layerData itself, so the defaults have to
                // be copied back once saving is allowed again.
                layerData[58][35][6] = defaultScreenData[58][35][6];
                layerData[58][35][18] = defaultScreenData[58][35][18];
                layerData[58][35][19] = defaultScreenData[58][35][19];
            }

            // Marker elements are 3, 11, 19 and 27 (3 + i*8). Difficulty 1 sets 112 on 3 and 11
            // and restores the default on 19 and 27. Difficulty 0 still marks element 3.
            short template = defaultScreenData[58][3][6];
            int count = 4;
            for (int i = 0; i < count; ++i)
            {
                if (i <= difficulty) {
                    setShortAt(58, 3 + (i << 3), 6, 112);
                } else {
                    setShortAt(58, 3 + (i << 3), 6, template);
                }
            }
            MenuScreen.updateProgressBar();
        }

        if (screenId == 1) {
            flags[22] = 0;
            if (canSave) {
                rebuildLayout();
            }
        }

        if (screenId == 2) {
            // paging past either end leaves the arrows and counter untouched
            updatePager:
            {
                switch (Display2.getPressedKey()) {
                case 3:
                // Without canSave these keys fall through to the arrow and counter refresh without
                // changing the page.
                case 10:
                    if (canSave) {
                        if (upgradePage > 0) {
                            selectChannel(35);
                            MenuScreen.setPageHighlight(--upgradePage);
                        } else {
                            // Paging past either end jumps out of the block, so the arrows and
                            // counter keep their state, but updateProgressBar below still runs.
                            break updatePager;
                        }
                    }
                    break;
                case 4:
                case 12:
                    if (canSave) {
                        if (upgradePage < 3) {
                            selectChannel(35);
                            MenuScreen.setPageHighlight(++upgradePage);
                        } else {
                            break updatePager;
                        }
                    }
                    break;
                case 19:
                    MenuScreen.fireAction(58, 35);
                }

                layerData[58][40][10] = (short)((upgradePage <= 0) ? 0 : 1);
                if (canSave) {
                    // The forward arrow is only refreshed when canSave; otherwise element 41 keeps
                    // whatever screen 0 set up.
                    layerData[58][41][10] = (short)((upgradePage >= 3) ? 0 : 1);
                }
                // upgradePage+1 is added as numbers before the string join, so upgradePage 2 shows
                // "3/4".
                setEscapedLabel(58, 42, upgradePage+1 +"/"+ 4);
            }

            MenuScreen.updateProgressBar();
        }

        if (screenId == 5) {
            switch (elementId) {
            case 35:
                if (!canSave) {
                    selectChannel(35);
                } else {
                    selectChannel(28);
                }
                setActiveSimple(19, false);
                // Keys are cleared so the same press is not handled again after the screen closes.
                Display2.clearKeys();
                break;
            }
        }
    }

    public static void setPending(byte actionCode, int x, int y)
    {
        pendingX = x;
        pendingY = y;
        pendingType = actionCode;
        // The pending fields are assigned before applyActive runs.
        applyActive(29, true, false);
    }

    static void refreshTierButtons()
    {
        int tier = tierCount;

        // Advancing stops at tier 4 and retreating at tier 1. Both buttons are hidden without
        // upgrades.
        boolean canAdvance = hasUpgrades && tier < 4;
        setVisible(49, 6, canAdvance);

        boolean canRetreat = hasUpgrades && tier > 1;
        setVisible(49, 7, canRetreat);

        // Exactly one of cells 8, 9 and 10 is set for any tier: below 2, 2 to 3, or above 3.
        MenuScreen.setCellFlag(49, 8, tier < 2);
        MenuScreen.setCellFlag(49, 9, tier < 4 && tier > 1);
        MenuScreen.setCellFlag(49, 10, tier > 3);
    }

    static void addEntry(byte objectId, String text)
    {
        if (entryKinds == null) {
            entryKinds = new byte[1];
            entryLabels = new String[1];
            entryCosts = new int[1];
            entryFlags = new byte[1];
            entryExtra = new byte[1];
            entryStyles = new byte[1];
        } else {
            // All six parallel arrays grow together by one. rebuildLayout indexes every one of
            // them by entryKinds.length, so they must stay the same length.
            byte[] newIds = new byte[entryKinds.length + 1];
            String[] newTexts = new String[entryLabels.length + 1];
            int[] newCosts = new int[entryCosts.length + 1];
            byte[] newFlags = new byte[entryFlags.length + 1];
            byte[] newExtra = new byte[entryExtra.length + 1];
            byte[] newStyles = new byte[entryStyles.length + 1];

            for (int i = 0; i < entryKinds.length; ++i) {
                newIds[i] = entryKinds[i];
                newTexts[i] = entryLabels[i];
                newCosts[i] = entryCosts[i];
                newFlags[i] = entryFlags[i];
                newExtra[i] = entryExtra[i];
                newStyles[i] = entryStyles[i];
            }

            entryKinds = newIds;
            entryLabels = newTexts;
            entryCosts = newCosts;
            entryFlags = newFlags;
            entryExtra = newExtra;
            entryStyles = newStyles;
        }

        // Flags, extra and style stay 0 for a new entry, so rebuildLayout shows it as a plain text
        // label. Cost starts at -1.
        entryKinds[entryKinds.length - 1] = objectId;
        entryLabels[entryLabels.length - 1] = text;
        entryCosts[entryCosts.length - 1] = -1;
    }

    static void setEntryLabel(int objectId, String label)
    {
        // Label rows sit at odd indices on screen 35, so objectId 3 writes row 7.
        setEscapedLabel(35, 1 + (objectId << 1), label);
    }

    // lays out one icon/label pair per entry on screen 35
    public static void rebuildLayout()
    {
        fillBoundsOffset(layoutBounds, 34, 8, layerData[34][8][2], layerData[34][8][3]);

        int width = layoutBounds[2] - layoutBounds[0];

        layout.clearScroll();

        layout.resetGroup();
        layout.setOrientation(0);
        layout.setMinLength(layerData[34][11][5]);
        layout.setMinExtent(layerData[34][11][6]);
        // entryKinds must be non-null here, so addEntry has to run at least once before a rebuild.
        int count = entryKinds.length;
        layout.allocate(count);

        layout.setAllSizes(width + 1);
        layout.setAllExtents(26);
        layout.setAllStarts(width);

        int rowBase = layerData[34][11][7];
        layout.setAllEnds(rowBase + 25);

        resetLayer(35);
        // Rows come in pairs, with the icon at 2*i and the label at 2*i+1. The template already
        // holds one pair, so count 3 adds 4 rows.
        MenuScreen.resizeSlots(35, layerData[35].length + 2 * (count - 1));

        short baseX2 = layerData[35][0][2];
        short baseY2 = layerData[35][0][3];
        int firstY = baseY2 + layout.getEndOffset(0);
        setShortAt(35, 0, 2, baseX2 + layout.getStartOffset(0));
        setShortAt(35, 0, 3, firstY);

        for (int i = 0; i < count; ++i) {
            if (i != 0) {
                MenuScreen.copyRow(35, 0, i << 1);

                short slot2X = layerData[35][0][2];
                short slot2Y = layerData[35][0][3];
                setShortAt(35, i << 1, 2, slot2X + layout.getStartOffset(i));
                setShortAt(35, i << 1, 3, slot2Y + layout.getEndOffset(i));

                MenuScreen.copyRow(35, 1, (i << 1) + 1);

                int labelX = layerData[35][1][2];
                int labelY = layerData[35][1][3];
                setShortAt(35, (i << 1) + 1, 2, labelX + layout.getStartOffset(i));
                setShortAt(35, (i << 1) + 1, 3, labelY + layout.getEndOffset(i));

                // Only copied rows get the hardMode overrides; entry 0 keeps the template row's
                // values.
                if (entryKinds[i] == 3 && hardMode)
                {
                    setShortAt(35, i << 1, 6, 80);
                    setShortAt(35, i << 1, 8, 81);
                }

                if (hardMode && entryKinds[i] == 3)
                {
                    setShortAt(35, 0 + (i << 1), 18, 19);
                    setShortAt(35, 0 + (i << 1), 19, 62);
                }
            }
        }

        // This pass runs after the hardMode pass, so a flagged entry's fields 18 and 19 replace
        // the hardMode values.
        for (int i = 0; i < count; ++i) {
            if (entryFlags[i] == 0) {
                setEscapedLabel(35, 1 + (i << 1), entryLabels[i]);
            } else {
                // A flagged entry loses its text label on the icon row and takes its look from the
                // flags, extra and style arrays.
                int offset = 0 + (i << 1);
                setShortAt(35, offset, 11, -1);
                labels[35][offset] = null;

                setShortAt(35, 0 + (i << 1), 18, entryFlags[i]);
                setShortAt(35, 0 + (i << 1), 19, entryExtra[i]);
                setShortAt(35, 0 + (i << 1), 20, entryStyles[i]);
            }

            // Only the first entry starts highlighted, matching layoutRow reset to 0 below.
            if (i == 0) {
                MenuScreen.setCellFlag(35, 0 + (i << 1), true);
            } else {
                MenuScreen.setCellFlag(35, 0 + (i << 1), false);
            }
        }

        layout.setLockX(true);
        layout.setLockY(false);

        layoutRect[0] = layerData[34][11][2];
        layoutRect[1] = layerData[34][11][3];
        layoutRect[2] = layerData[34][11][5];
        layoutRect[3] = layerData[34][11][6];

        layout.clearScroll();
        layoutRow = 0;
    }

    public static void activateSlot(int slotIndex, boolean ignoreCost)
    {
        if ((Entity.focus == null) || (Entity.focus.children == null)) {
            return;
        }

        Entity thisActor = (Entity.focus.children[slotIndex]);

        int cost = thisActor.getRemainingSeconds();
        // payAmount is still called with 0, so the payment path runs even when the cost is waived.
        if (ignoreCost) {
            cost = 0;
        }

        if (!payAmount(false, cost)) {
            return;
        }

        selectChannel(0);
        thisActor.restartTimer();

        // type 101 entries come in pairs: also activate the neighbour in the same column
        if (thisActor.hitAnim == 101) {
            if (slotIndex - 1 >= 0 && (Entity.focus.children[slotIndex - 1].command == Entity.focus.children[slotIndex].command)) {
                --slotIndex;
            } else {
                ++slotIndex;
            }
            Entity.focus.children[slotIndex].restartTimer();
            return;
        }

        // A slot whose type resolves to a type 101 unit also activates its column partner.
        if ((Entity.getUnit(thisActor.hitAnim) != null) && (Entity.getUnit(thisActor.hitAnim).hitAnim == 101)) {
            if (slotIndex - 1 >= 0 && (Entity.focus.children[slotIndex - 1].command == Entity.focus.children[slotIndex].command)) {
                --slotIndex;
            } else {
                ++slotIndex;
            }
            Entity.focus.children[slotIndex].restartTimer();
        }
    }

    public static void activateSelected() {
        // This branch is only taken with no active actor. Past it, Entity.focus is
        // dereferenced and must be non-null.
        if ((selectedEntity != null) && (selectedEntity.command != -1) && (Entity.focus == null)) {
            if (payAmount(false, selectedEntity.getRemainingSeconds())) {
                selectChannel(0);
                selectedEntity.restartTimer();
            }
            return;
        }
        if (!Entity.focus.isPrepared()) {
            // All Unit instances are prepared before the active actor itself.
            Unit.think();
            Entity.focus.prepare();
        }
        if (payAmount(false, Entity.focus.getRemainingSeconds())) {
            selectChannel(0);
            if (!isActive(17)) {
                MenuScreen.removeEntry();
            }
            Entity.focus.restartTimer();
            Entity.paused = true;
            showCursor();
            if (!canSave) {
                wantsRefresh = true;
            }
        }
    }

    public static void queueAction(int row, int col)
    {
        handleEvent(row, col, 0);
    }

    // Dispatches an event of the given screen to its handler.
    public static void handleEvent(int stateId, int event, int arg) {
        // selectedId is stored before dispatch; handlers pass it on instead of the literal screen
        // id.
        selectedId = stateId;
        switch (stateId) {
        case 2:
            if (event == 2) {
                setEnabled(2, 1, cheatActive);
                // Item 0 is enabled only when connected and no blocking status, flag 8 or menu
                // count is present. Otherwise it is disabled, but only if it is currently visible.
                if (!isConnected()) {
                    setEnabled(2, 0, false);
                } else if (statusOf(136) != 1 && !isActive(8) && menuCount <= 0
                        && statusOf(138) != 1 && statusOf(137) != 1) {
                    setEnabled(2, 0, keepOpen);
                } else if (isVisible(2, 0)) {
                    setEnabled(2, 0, false);
                }
                boolean verbose;
                // The marker shows when any of these conditions holds: a permitted offline action,
                // cycle 1 or 2 while not blocked, status 136, or status 137 while not blocked.
                // It is always hidden when Entity.mode is 0.
                if (!(verbose = cursorActive && !isConnected() && MenuScreen.isActionAllowed()) && (Entity.cycle == 1 || Entity.cycle == 2) && !Entity.blockedFlag) {
                    verbose = true;
                }
                if (!verbose && cursorActive && statusOf(136) == 1) {
                    verbose = true;
                }
                if (!verbose && cursorActive && statusOf(137) == 1 && !Entity.blockedFlag) {
                    verbose = true;
                }
                if (verbose && Entity.mode == 0) {
                    verbose = false;
                }
                setVisible(2, 5, verbose);
                if (verbose) {
                    // The marker is drawn 15 units right of and below the cursor.
                    setShortAt(2, 5, 2, cursorX + 15);
                    setShortAt(2, 5, 3, cursorY + 15);
                }
                updateAnimations(2);
                if (isConnected() == false) {
                    MenuScreen.updateHud();
                }
            }
            // Clicks are ignored while Entity.clickCount is above zero.
            if (event == 5 && Entity.clickCount <= 0) {
                switch (arg) {
                case 0:
                    // The menu opens only when none of these statuses or flags is active. The
                    // return skips the rest of the handler.
                    if (statusOf(136) != 1 && statusOf(138) != 1 && statusOf(137) != 1 && !isActive(3) && !isActive(1) && !isActive(6) && !isActive(33)
                            && !isActive(16) && !isActive(11) && !isActive(17) && !isActive(0) && !isActive(32) && !isActive(35) && !isActive(34) && !isActive(36)
                            && !isActive(38) && !isActive(26)) {
                        if (Entity.cameraFollowing && !MenuScreen.hasUnknownEntry()) {
                            MenuScreen.fireAction(3, 16);
                            clearPendingTarget();
                        }
                        MenuScreen.checkAutoSave(true);
                        return;
                    }
                    break;
                case 1:
                    if (cheatActive) {
                        selectChannel(17);
                        setActiveSimple(24, true);
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        case 3:
            if (event == 0) {
                if (!isConnected()) {
                    // Rows 0-24 of screen 3 are scanned, so that layer must have at least 25 rows.
                    // A row whose column 0 is 6 is greyed out while offline.
                    for (int row = 0; row < 25; row++) {
                        if (layerData[3][row][0] == 6) {
                            MenuScreen.setUnlocked(3, row, true);
                        }
                    }
                }
                MenuScreen.resetHud();
                currentKey = 3;
                // Below level 99 the label shows the number. At 99 or above it shows two text
                // codes, joined without a space when initialSlot is 15 or 17.
                if (playerState.values[7] < 99) {
                    setEscapedLabel(3, 18, textFromCode(35) + " " + MenuScreen.formatCount(playerState.values[7]));
                } else {
                    String lvText;
                    if (initialSlot != 15 && initialSlot != 17) {
                        lvText = textFromCode(35) + " " + textFromCode(36);
                    } else {
                        lvText = textFromCode(35) + textFromCode(36);
                    }
                    setEscapedLabel(3, 18, lvText);
                    MenuScreen.setClampedField(3, 1, 100);
                }
                MenuScreen.updateLoadingBar();
                // 32-bit values are stored as high and low 16-bit halves
                int slot = playerState.values[5] << 16 | playerState.values[6] & 0xffff;
                // The score reached callback fires only on difficulty 0, once the combined score
                // meets column 24 of row 0.
                if (difficulty == 0 && slot >= getTable(20)[difficulty][24]) {
                    MenuScreen.runState(slot);
                }
                if (isConnected() == false) {
                    setVisible(3, 22, false);
                    setVisible(3, 24, false);
                    setAltFrame(3, 23, false);
                }
            }
            if (event == 3) {
                updateAnimations(selectedId);
                if (layerData[3] != null) {
                    // A copy of row 23's attributes is passed to drawLabels. The label is drawn
                    // only when column 18 of the row is 1.
                    short attrs[] = new short[layerData[3][23].length];
                    System.arraycopy(layerData[3][23], 0, attrs, 0, layerData[3][23].length);
                    if (labels[3][23] != null && layerData[3][23][18] == 1) {
                        MenuScreen.drawAligned(
                        Display2.graphics, labels[3][23], attrs[2] + 1, attrs[3] + 1,
                        attrs[5], attrs[6], attrs[10], attrs[9], 2, attrs[12],
                        attrs[15], attrs[19], attrs[22]);
                    }
                }
            }
            if (event == 2) {
                MenuScreen.setUnlocked(3, 9, !canSave || statusOf(137) == 1 || statusOf(136) == 1 || statusOf(138) == 1 || Entity.difficulty == 1 || noInput);
                if (statusOf(137) == 1 && isActive(8)) {
                    setEnabled(3, 14, false);
                    setEnabled(3, 16, false);
                    setEnabled(3, 15, false);
                }
                // After the clamp, the check below is false, so the "99" label stays.
                if (playerState.values[7] >= 99) {
                    //fix level if it goes above 99
                    playerState.values[7] = 99;
                    MenuScreen.setClampedField(3, 1, 100);
                    setEscapedLabel(3, 18, "99");
                    if (initialSlot == 15 || initialSlot == 17) {
                        setShortAt(3, 18, 2, defaultScreenData[3][18][2]);
                    }
                }
                if (playerState.values[7] < 99) {
                    setEscapedLabel(3, 18, MenuScreen.formatCount(playerState.values[7]));
                }
                // The & 0xffff keeps a negative low half from sign-extending over the high half.
                // With halves 1 and (short) 0x8000, the masked result is 98304; unmasked it would
                // be -32768.
                int currentScore = playerState.values[1] << 16 | playerState.values[2] & 0xffff;
                setEscapedLabel(3, 11, ("" + MenuScreen.formatCount(currentScore)));
                int bestToday = playerState.values[3] << 16 | playerState.values[4] & 0xffff;
                setEscapedLabel(3, 12, ("" + MenuScreen.formatCount(bestToday)));
                int bestAllTime = playerState.values[8] << 16 | playerState.values[9] & 0xffff;
                setEscapedLabel(3, 13, ("" + MenuScreen.formatCount(bestAllTime)));
                if (difficulty < 3) {
                    int diffScore = playerState.values[5] << 16 | playerState.values[6] & 0xffff;
                    if (difficulty > 0) {
                        diffScore -= getTable(20)[difficulty - 1][24];
                    }
                    // The percentage is progress within the current tier. For difficulty 1, a
                    // score of 1500, a previous threshold of 1000 and a column 1 value of 2000
                    // give 500*100/2000 = 25. diffScore * 100 stays within int range only while
                    // diffScore is below 21474837.
                    int percent = (diffScore * 100) / getTable(20)[difficulty][1];
                    setEscapedLabel(3, 23, ("" + MenuScreen.formatCount(percent) + "%"));
                }
                setShortAt(3, 24, 6, 21 + difficulty);
                // Once the combined values 10 and 11 reach lastEvent below level 99, both halves
                // are copied into 12 and 13 together. The record is announced only while waitTimer
                // is 0.
                if ((playerState.values[10] << 16 | playerState.values[11] & 0xffff) >= lastEvent
                        && playerState.values[7] < 99) {
                    playerState.values[12] = playerState.values[10];
                    playerState.values[13] = playerState.values[11];
                    if (waitTimer == 0) {
                        MenuScreen.advanceStep();
                    }
                }
                MenuScreen.updateLoadingBar();
                // currentKey is set to 3 just above, so every currentKey == 3 test below holds.
                // The else-if chain acts on one held key per tick, in the order listed.
                currentKey = 3;
                if ((Display2.isKeyPressed(5) || Display2.isKeyPressed(11) || Display2.isKeyPressed(18)) && currentKey == 3) {
                    if ((Entity.cycle == 1 || Entity.cycle == 2) && isVisible(3, 14)) {
                        if (!isConnected() && currentScene == 50) {
                            Unit.setCursor(0, 0, 1, false);
                            triggerEvents(3, 1, -1, -1);
                        }
                        if (MenuScreen.isVisible2(3, 14) == false) {
                            selectChannel(35);
                            MenuScreen.fireAction(3, 14);
                        }
                        Display2.clearKeys();
                    }
                } else if (Display2.isKeyHeld(19) && currentKey == 3) {
                    if (isVisible(3, 16) && MenuScreen.isLocked(3, 16) == false) {
                        MenuScreen.fireAction(3, 16);
                    }
                } else if (Display2.isKeyHeld(16) && currentKey == 3) {
                    if (isVisible(3, 15) && MenuScreen.isLocked(3, 15) == false) {
                        MenuScreen.fireAction(3, 15);
                    }
                } else if (Display2.isKeyHeld(6) && currentKey == 3 && statusOf(137) != 1 && isConnected() && !autoBuy
                        && isVisible(3, 9) && MenuScreen.isLocked(3, 9) == false) {
                    if (isActive(39) != true && isActive(8) == true) {
                        applyActive(39, true, true);
                    }
                    MenuScreen.fireAction(3, 9);
                }
            }
            if (event == 5 && Entity.clickCount <= 0) {
                switch (arg) {
                case 8:
                    if (currentKey != 49) {
                        selectChannel(19);
                    }
                    MenuScreen.processPendingEvents();
                    MenuScreen.openShop("Coin");
                    return;
                case 9:
                    if (!noInput && statusOf(136) != 1) {
                        if (currentKey != 49) {
                            selectChannel(19);
                        }
                        MenuScreen.processPendingEvents();
                        MenuScreen.openShop("Cash");
                        return;
                    }
                    break;
                case 14:
                    Entity.lastResult = 0;
                    Display2.clearKeys();
                    if (!isConnected()) {
                        // Offline, an 800 ms delay is set before the action completes.
                        Display2.holdTimer = 800;
                    }
                    if (Entity.cycle == 1) {
                        // hasMoved is checked before cancelMove runs, so inputLocked reflects the
                        // move as it stood when the action was taken.
                        if (Entity.selected.updateMoving()) {
                            inputLocked = true;
                        }
                        Entity.finishMove();
                        if (statusOf(137) == 1) {
                            triggerEvents(3, 1, -1, -1);
                        }
                        selectChannel(23);
                    } else {
                        Entity focused = Entity.selected;
                        byte facing = focused.colorIndex;
                        byte kind = focused.type;
                        // optionLevel 3 returns early. lastResult, subType and readyFlag are not
                        // reset the way they are at the end of this case.
                        if (optionLevel == 3) {
                            Entity.removeEntry(facing, kind);
                            selectChannel(23);
                            Entity.paused2 = true;
                            if (kind == 2) {
                                triggerEvents(33, kind, facing, -1);
                            }
                            return;
                        }
                        if (optionLevel == 1) {
                            Entity.commitPlacement();
                            if (pendingDrop != 0) {
                                // A pinnedIds whose first byte is 100 counts as empty, and its
                                // slot 0 is overwritten. Otherwise facing is appended and the
                                // queue grows by one. A null queue, or pendingDrop other than 1,
                                // replaces the queue with just facing.
                                if (pinnedIds != null && pendingDrop == 1) {
                                    int length = pinnedIds.length;
                                    if (pinnedIds[0] != 100) {
                                        byte tmp[] = new byte[length + 1];
                                        System.arraycopy(pinnedIds, 0, tmp, 0, length);
                                        tmp[length] = facing;
                                        pinnedIds = new byte[tmp.length];
                                        System.arraycopy(tmp, 0, pinnedIds, 0, tmp.length);
                                    } else {
                                        pinnedIds[0] = facing;
                                    }
                                } else {
                                    pinnedIds = new byte[1];
                                    pinnedIds[0] = facing;
                                }
                                Entity.defaultCode = 4;
                            }
                            if (Entity.cycle == 1) {
                                Entity.paused2 = true;
                            }
                            // pendingDrop is cleared on every optionLevel 1 path, so the next
                            // placement queues nothing unless it is set again.
                            pendingDrop = 0;
                            return;
                        }
                        Entity.commitPlacement();
                        if (debugLevel == 1) {
                            Entity.paused2 = true;
                            debugLevel = 0;
                        }
                    }
                    Entity.lastResult = 0;
                    Entity.subType = 0;
                    readyFlag = true;
                    return;
                case 15: {
                    byte facing = Entity.selected.colorIndex;
                    byte kind = Entity.selected.type;
                    // frameData2, buffer, buffer2 and itemSlots are parallel arrays and
                    // always stay the same length. A first id of 100, or a null array, means "no
                    // orders", and the arrays are rebuilt with one entry.
                    if (Entity.frameData2 != null && Entity.frameData2[0] != 100) {
                        int length = Entity.frameData2.length;
                        boolean found = false;
                        // Only kind 8 merges into an existing entry with the same facing and kind,
                        // by raising its count. Every other kind, or an unmatched kind 8, appends
                        // a new entry. Counts are bytes, so a count past 127 wraps to -128.
                        if (kind == 8) {
                            for (int i = 0; i < length; i++) {
                                if (Entity.frameData2[i] == facing && Entity.buffer[i] == kind) {
                                    found = true;
                                    Entity.buffer2[i]++;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            byte ids[] = new byte[length + 1];
                            byte kinds[] = new byte[length + 1];
                            byte counts[] = new byte[length + 1];
                            byte states[] = new byte[length + 1];
                            for (int i = 0; i < length; i++) {
                                ids[i] = Entity.frameData2[i];
                                kinds[i] = Entity.buffer[i];
                                states[i] = Entity.itemSlots[i];
                                counts[i] = Entity.buffer2[i];
                            }
                            ids[length] = facing;
                            kinds[length] = kind;
                            // A kind 2 entry takes its count from level and its state from
                            // special: 4 if special, 7 otherwise. Other kinds get count 1 and
                            // state -1.
                            if (kinds[length] == 2) {
                                counts[length] = Entity.selected.level3;
                                if (Entity.selected.alerted) {
                                    states[length] = 4;
                                } else {
                                    states[length] = 7;
                                }
                            } else {
                                counts[length] = 1;
                                states[length] = -1;
                            }
                            Entity.frameData2 = new byte[ids.length];
                            Entity.buffer = new byte[ids.length];
                            Entity.buffer2 = new byte[ids.length];
                            Entity.itemSlots = new byte[ids.length];
                            for (int i = 0; i < Entity.frameData2.length; i++) {
                                Entity.frameData2[i] = ids[i];
                                Entity.buffer[i] = kinds[i];
                                Entity.buffer2[i] = counts[i];
                                Entity.itemSlots[i] = states[i];
                            }
                        }
                    } else {
                        Entity.frameData2 = new byte[1];
                        Entity.buffer = new byte[1];
                        Entity.buffer2 = new byte[1];
                        Entity.itemSlots = new byte[1];
                        Entity.frameData2[0] = facing;
                        Entity.buffer[0] = Entity.selected.type;
                        if (Entity.buffer[0] == 2) {
                            Entity.buffer2[0] = Entity.selected.level3;
                            if (Entity.selected.alerted) {
                                Entity.itemSlots[0] = 4;
                            } else {
                                Entity.itemSlots[0] = 7;
                            }
                        } else {
                            Entity.buffer2[0] = 1;
                            Entity.itemSlots[0] = -1;
                        }
                    }
                    selectChannel(25);
                    Unit.releaseAll();
                    // The structure entry is keyed by values[0] of the actor's save data. It must
                    // be removed while focus is still set, so before unregisterEntity and the null
                    // assignment.
                    structureTree.removeChild(Entity.focus.syncRecord.values[0], 3);
                    Entity.unregisterEntity((Entity) Entity.focus);
                    Entity.focus = null;
                    Entity.lastResult = 0;
                    Entity.subType = 0;
                    // The cost is read from selected, so this step must run before selected
                    // is cleared below. focus has already been nulled and is not used here.
                    int cost = getBonus(Entity.typeToGroup(Entity.selected.type), Entity.selected.colorIndex, Entity.selected.level3 - 1);
                    int funds = playerState.values[8] << 16 | playerState.values[9] & 0xffff;
                    int remaining = funds - cost;
                    // The new total goes back into two 16-bit halves. The (short) casts keep the
                    // high and low halves; for example, 70000 is stored as 1 and 4464 (70000 -
                    // 65536).
                    playerState.values[8] = (short) (remaining >> 16);
                    playerState.values[9] = (short) remaining;
                    incrementHits();
                    setFlag(8);
                    Entity.selected = null;
                    Entity.clearSelection();
                    Entity.setMode((byte) 0);
                    Entity.resetCamera();
                    setFlag(49);
                    if (kind == 8) {
                        triggerEvents(30, -1, -1, -1);
                    }
                    break;
                }
                case 16: {
                    // The held state of key 17 is read before clearKeys. The channel 35 selection
                    // is skipped when that key triggered the cancel.
                    boolean wasHeld = Display2.isKeyHeld(17);
                    Display2.clearKeys();
                    if (!wasHeld) {
                        selectChannel(35);
                    }
                    if (Entity.cycle == 1) {
                        Entity.resetMove();
                    } else {
                        Entity.cancelPlacement();
                    }
                    readyFlag = true;
                    Entity.lastResult = 0;
                    Entity.subType = 0;
                    debugLevel = 0;
                    if (statusOf(137) == 1) {
                        triggerEvents(3, 1, -1, -1);
                    }
                    return;
                }
                default:
                    break;
                }
            }
            break;
        case 4:
            if (event == 0) {
                MenuScreen.closeAllDialogs();
                MenuScreen.resetCounters2();
                cursorActive = false;
                // The selection starts on the last item; with no items it is -1.
                itemIndex = activeCount2 - 1;
            }
            if (event == 1) {
                if (isActive(8) == false) {
                    clearPendingTarget();
                }
            }
            if (event == 2) {
                updateAnimations(selectedId);
                switch (taskState[42]) {
                case 1: {
                    // The animation moves 700 units per second. Column 2 is scaled by 256 (it is
                    // seeded with a << 8 value), so frameDelta 20 subtracts 20*700*256/1000 = 3584,
                    // which is 14 units in that frame.
                    taskParams[42][2] -= Display2.frameDelta * 700 * 256 / 1000;
                    taskParams[42][1] = Display2.scaleValue(taskParams[42][2]);
                    int base = sprites[1][16].getFrameHeight(88);
                    int offset = layerData[4][3][3] - (layerData[4][2][3] + base);
                    // This equals (base + offset) * (3 - activeCount2): the panel rests lower for
                    // each item below three. For example, base 40, offset 4 and two items give 44;
                    // three items give 0, and more than three give a negative stop.
                    int bounceOffset = (base + offset) * 3 - activeCount2 * (base + offset);
                    if (taskParams[42][1] <= bounceOffset) {
                        taskParams[42][1] = bounceOffset;
                        taskState[42] = 0;
                        int sndId = encodingTable[42];
                        if (isActive(33) == false) {
                            setCurrentPage(sndId);
                        }
                        MenuScreen.setCellFlag(4, 2 + itemIndex, true);
                    }
                    break;
                }
                case 2:
                    taskParams[42][2] += Display2.frameDelta * 700 * 256 / 1000;
                    taskParams[42][1] = Display2.scaleValue(taskParams[42][2]);
                    if (taskParams[42][1] >= 80) {
                        applyActive(42, false, false);
                    }
                    break;
                default:
                    break;
                }
                // The panel starts closing as soon as an actor is set and no animation is running.
                if (Entity.focus != null && isActive(42) == true && taskState[42] == 0) {
                    applyActive(42, false, true);
                }
                int action = Display2.getPressedKey();
                int oldIL = itemIndex;
                switch (action) {
                case 1:
                case 8:
                    MenuScreen.setCellFlag(4, 2 + itemIndex, false);
                    // Up wraps from the first item to the last, and down wraps from the last to
                    // the first.
                    if (itemIndex == 0) {
                        itemIndex = activeCount2 - 1;
                    } else {
                        itemIndex--;
                    }
                    break;
                case 2:
                case 14:
                    MenuScreen.setCellFlag(4, 2 + itemIndex, false);
                    if (itemIndex == activeCount2 - 1) {
                        itemIndex = 0;
                    } else {
                        itemIndex++;
                    }
                    break;
                case 5:
                case 11:
                    MenuScreen.fireAction(4, 2 + itemIndex);
                    break;
                default:
                    break;
                }
                // The channel is selected only when navigation actually changed itemIndex. With a
                // single item, wrapping leaves the index unchanged and the channel is not
                // selected.
                if ((action != -1) && (oldIL != itemIndex)) {
                    selectChannel(35);
                }
                // Highlighting is skipped when the list is empty.
                if (activeCount2 > 0) {
                    if (MenuScreen.isVisible2(4, 2 + itemIndex) == false) {
                        MenuScreen.setCellFlag(4, 2 + itemIndex, true);
                    }
                }
                cursorActive = false;
            }
            if (event == 5) {
                if (isActive(8)) {
                    return;
                }
                switch (arg) {
                case -2:
                    // The back action (arg -2) closes the panel only while no animation is running
                    // (state 0). Channel 31 is selected only if flag 38 was inactive.
                    if (isActive(33) == false && isActive(42) == true && taskState[42] == 0) {
                        if (prevActiveFlags[38] == false) {
                            selectChannel(31);
                        }
                        applyActive(42, false, true);
                    }
                    break;
                case 2:
                    // Buttons 2-5 choose build options 0-3 and start the closing animation.
                    MenuScreen.selectBuildOption(0);
                    taskState[42] = 2;
                    break;
                case 3:
                    MenuScreen.selectBuildOption(1);
                    taskState[42] = 2;
                    break;
                case 4:
                    MenuScreen.selectBuildOption(2);
                    taskState[42] = 2;
                    break;
                case 5:
                    MenuScreen.selectBuildOption(3);
                    taskState[42] = 2;
                    break;
                default:
                    break;
                }
            }
            if (event == 6) {
                selectChannel(33);
                taskState[42] = 1;
                // 20480 is 80 << 8, the same position at which the closing branch of the tick
                // handler shuts the panel. Opening therefore starts from fully hidden.
                taskParams[42][2] = 20480;
            }
            if (event == 7) {
                taskState[42] = 2;
                int base = sprites[1][16].getFrameHeight(88);
                int offset = layerData[4][3][3] - (layerData[4][2][3] + base);
                int bounceOffset = (base + offset) * 3 - activeCount2 * (base + offset);
                // Closing starts from the panel's resting position, computed as in the opening
                // animation.
                taskParams[42][2] = bounceOffset << 8;
            }
            break;
        case 5:
            if (event == 0) {
                MenuScreen.closeAllDialogs();
                Display2.clearKeys();
                cursorActive = false;
                // itemIds gets its own copy, so later changes to it leave itemKeys unchanged.
                itemIds = new int[itemKeys.length];
                System.arraycopy(itemKeys, 0, itemIds, 0, itemKeys.length);
                // displayIndex points three items before the end; for example, five items give 2.
                displayIndex = itemIndex = (itemIds.length - 3);
                itemIndex = 0;
            }
            if (event == 1) {
                if (isActive(1) == false) {
                    clearPendingTarget();
                }
            }
            if (event == 2) {
                switch (taskState[40]) {
                case 1:
                    taskParams[40][2] -= Display2.frameDelta * 700 * 256 / 1000;
                    taskParams[40][1] = Display2.scaleValue(taskParams[40][2]);
                    // The panel slides from 240 down to 0 and then becomes idle. Closing ends once
                    // it reaches 240 again.
                    if (taskParams[40][1] <= 0) {
                        taskParams[40][1] = 0;
                        taskState[40] = 0;
                        setCurrentPage(encodingTable[40]);
                    }
                    break;
                case 2:
                    taskParams[40][2] += Display2.frameDelta * 700 * 256 / 1000;
                    taskParams[40][1] = Display2.scaleValue(taskParams[40][2]);
                    if (taskParams[40][1] >= 240) {
                        applyActive(40, false, false);
                    }
                    break;
                default:
                    break;
                }
                cursorActive = false;
                moveCursor();
            }
            if (event == 5) {
                switch (arg) {
                case -2:
                    if (taskState[40] == 0) {
                        applyActive(40, false, true);
                    }
                    break;
                case 2:
                    MenuScreen.openDialog(6);
                    lastChoice = 1;
                    break;
                case 3:
                    MenuScreen.openDialog(6);
                    lastChoice = 0;
                    break;
                default:
                    break;
                }
            }
            if (event == 6) {
                taskState[40] = 1;
                taskParams[40][2] = 240 << 8;
            }
            if (event == 7) {
                taskState[40] = 2;
                taskParams[40][2] = 0;
            }
            break;
        case 6:
            MenuScreen.handleWorldEvent(event, arg);
            break;
        case 8:
            MenuScreen.handleStatusEvent(event, arg);
            break;
        case 9:
            if (event == 0) {
                if (curEvent[0][2] == 2) {
                    selectChannel(32);
                }
                setPendingTarget(9);
                MenuScreen.saveStructureTree();
                pendingRedraw = true;
                MenuScreen.setFlagBit(MenuScreen.indexOfSlot(selectedId), true);
                if (curEvent[0][6] == 1) {
                    setEnabled(9, 6, false);
                    setAltFrame(9, 2, true);
                    setEscapedLabel(9, 2, currentHelp);
                    setShortAt(9, 2, 10, 0);
                } else {
                    setEnabled(9, 6, false);
                    setAltFrame(9, 2, false);
                    setShortAt(9, 2, 10, 1);
                }
                setEscapedLabel(9, 5, currentSubtitle);
                setEscapedLabel(9, 1, currentTitle);
                MenuScreen.incrementTimer();
                cursorActive = false;
                extraIndex = 1;
                MenuScreen.setCellFlag(9, 3 + extraIndex, true);
                currentKey = 9;
            }
            if (event == 1) {
                clearPendingTarget();
                if (Entity.focus != null) {
                    byte cursorCnt = Entity.focus.type;
                }
                if (tutorialStep == 1) {
                    tutorialStep = -1;
                }
            }
            if (event == 3) {
                if (pendingRedraw) {
                    pendingRedraw = false;
                }
                MenuScreen.drawBackground();
                updateAnimations(selectedId);
                MenuScreen.setCellFlag(9, 3 + extraIndex, true);
            }
            if (event == 2) {
                currentKey = 9;
                if ((Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) && currentKey == 9) {
                    MenuScreen.fireAction(9, 3 + extraIndex);
                } else if ((Display2.isKeyHeld(3) || Display2.isKeyHeld(10)) && currentKey == 9) {
                    // extraIndex is kept between 0 and 1: increments happen only from 0, and
                    // decrements only above 0. Setup starts it at 1.
                    if (extraIndex <= 0) {
                        selectChannel(35);
                        MenuScreen.setCellFlag(9, 3 + extraIndex, false);
                        extraIndex++;
                        MenuScreen.setCellFlag(9, 3 + extraIndex, true);
                    }
                } else if ((Display2.isKeyHeld(4) || Display2.isKeyHeld(12)) && currentKey == 9) {
                    if (extraIndex > 0) {
                        selectChannel(35);
                        MenuScreen.setCellFlag(9, 3 + extraIndex, false);
                        extraIndex--;
                        MenuScreen.setCellFlag(9, 3 + extraIndex, true);
                    }
                } else if (Display2.isKeyHeld(6) && currentKey == 9) {
                    if (isVisible(9, 6)) {
                        MenuScreen.fireAction(28, 8);
                    }
                }
            }
            if (event == 5) {
                // Buttons 3 and 4 close the dialog, 3 through finishDialog(1) and 4 through
                // finishDialog(0). Button 6 only resets waitTimer.
                if (arg != 3 && arg != 4) {
                    if (arg == 6) {
                        waitTimer = 0;
                    }
                } else {
                    // With pendingAction 0, flag 3 is cleared only while actionTimer is negative.
                    // Any other pending action clears it and also disables item 0 of screen 2.
                    if (pendingAction == 0) {
                        if (actionTimer < 0) {
                            applyActive(3, false, false);
                        }
                    } else {
                        applyActive(3, false, false);
                        setEnabled(2, 0, false);
                    }
                    if (arg == 3) {
                        if (curEvent[0][2] == 54) {
                            selectChannel(29);
                        } else if (curEvent[0][2] != 1 && curEvent[0][2] != 2) {
                            if (curEvent[0][2] == 54) {
                                try {
                                    Thread.sleep(300);
                                } catch (Exception e) {
                                }
                            }
                            selectChannel(29);
                        }
                        Display2.clearKeys();
                        if (activeFlags[15] == false) {
                            clearPendingTarget();
                        }
                        MenuScreen.handleMenuAction(1);
                    } else {
                        Display2.clearKeys();
                        readyFlag = true;
                        confirmed = true;
                        selectChannel(35);
                        MenuScreen.handleMenuAction(0);
                        if (isActive(43) == false && isActive(15) == false && isActive(36) == false && isActive(12) == false) {
                            clearPendingTarget();
                        }
                        setActive(47, true);
                    }
                    // The screen is popped before the highlights beneath it are restored, so the
                    // tab or slot highlight lands on the screen underneath.
                    MenuScreen.popQueue();
                    if (isActive(34) == true) {
                        MenuScreen.setCellFlag(21, tabSlots[tabIndex], true);
                    }
                    if (isActive(45) == true && slotActive == false) {
                        MenuScreen.setCellFlag(13, slotIds[slotCursor], true);
                        return;
                    }
                }
            }
            break;
        case 10:
            MenuScreen.handleEvent(event, arg);
            break;
        case 12:
            MenuScreen.handleCheatsEvent(event, arg);
            break;
        case 13:
            MenuScreen.updateUpgradeScreen(event, arg);
            break;
        case 14:
            MenuScreen.handleMissionEvent(event, arg);
            break;
        case 15:
            MenuScreen.handleInfoScreen(event, arg);
            break;
        case 17:
            MenuScreen.handleScreen17(event, arg);
            break;
        case 20:
            if (event == 0) {
                countdown = 10;
                setPendingTarget(20);
                applyLayout();
                MenuScreen.resetHud();
                MenuScreen.saveStructureTree();
                MenuScreen.setFlagBit(MenuScreen.indexOfSlot(selectedId), true);
                MenuScreen.incrementTimer();
                incrementCounter();
                Entity.clearSlotGroup(0, 4);
                setEnabled(3, 14, false);
                setEnabled(3, 16, false);
                entryIndex = 0;
                entryCache = new int[10][6];
                getTable(1);
                entryTable = getTable(4);
                setEscapedLabel(20, 12, ("" + playerState.values[7]));
                setEscapedLabel(20, 5, textFromCode(73));
                setEscapedLabel(20, 6, textFromCode(16));
                int cashVal;
                // The reward table is indexed by level - 2, so level must be at least 2 and within
                // the table's rows. Column 1 is the Coin reward and column 2 the Cash reward; a
                // zero hides that reward's label.
                if ((cashVal = getTable(0)[playerState.values[7] - 2][1]) != 0) {
                    setEscapedLabel(20, 13, Display2.formatNumber(cashVal, initialSlot, "\u00a0"));
                    addWinnings(cashVal);
                } else {
                    setAltFrame(20, 13, false);
                    setVisible(20, 14, false);
                }
                int eventId;
                if ((eventId = getTable(0)[playerState.values[7] - 2][2]) != 0) {
                    setEscapedLabel(20, 16, Display2.formatNumber(eventId, initialSlot, "\u00a0"));
                    MenuScreen.addItemReward(eventId);
                } else {
                    setAltFrame(20, 16, false);
                    setVisible(20, 15, false);
                }
                MenuScreen.updateRewards();
                // entryTable is set only for the duration of setup and released afterwards.
                entryTable = null;
                cursorActive = false;
                currentKey = selectedId;
                MenuScreen.startReveal();
                // The intro channel is selected on the first tick rather than during setup. Setup
                // work therefore runs before it.
                introPending = true;
            }
            if (event == 2) {
                if (introPending) {
                    introPending = false;
                    selectChannel(1);
                }
                currentKey = selectedId;
                // countdown starts at 10 and drops by 2 per tick. The confirm keys are therefore
                // ignored for the first five ticks after the screen opens.
                if (countdown > 0) {
                    countdown -= 2;
                }
                if ((Display2.isKeyHeld(11) || Display2.isKeyHeld(5)) && currentKey == 20 && countdown <= 0) {
                    Display2.clearKeys();
                    MenuScreen.fireAction(20, 4);
                }
                updateAnimations(selectedId);
                if (showStats == 1) {
                    setEscapedLabel(20, 12, ("" + playerState.values[7]));
                    int cashVal2;
                    if ((cashVal2 = getTable(0)[playerState.values[7] - 2][1]) != 0) {
                        setEscapedLabel(20, 13, Display2.formatNumber(cashVal2, initialSlot, "\u00a0"));
                    }
                    int eventId2;
                    if ((eventId2 = getTable(0)[playerState.values[7] - 2][2]) != 0) {
                        setEscapedLabel(20, 16, Display2.formatNumber(eventId2, initialSlot, "\u00a0"));
                    }
                }
            }
            if (event == 1) {
                if (!activeFlags[12]) {
                    clearPendingTarget();
                }
                MenuScreen.releaseHold();
                showStats = 0;
                triggerEvents(37, playerState.values[7], -1, -1);
                entryCache = null;
                if (Entity.cycle != 2 && mode != 6) {
                    setActiveSimple(39, true);
                }
                MenuScreen.decrementTimer();
                MenuScreen.releaseScreen(20);
            }
            if (event == 5) {
                if (arg == 4) {
                    selectChannel(29);
                    maxEnergy = 300;

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {}
                    MenuScreen.setFlagBit(16, false);
                    setActiveSimple(16, false);
                    if (activeFlags[43] == true) {
                        Entity.clearSelection();
                    }
                    // The OR sets bit 2 and keeps the other bits of clearColor.
                    clearColor |= 2;
                    clearPendingTarget();

                    if (needsRefresh) {
                        needsRefresh = false;
                        setActiveSimple(12, true);
                    }
                }
            }
            if (event == 3) {
                MenuScreen.drawBackground();
                // Column 9 works as a one-shot request: it is applied once and then reset to 0, so
                // the flags are applied on a single draw only.
                if (layerData[20][3][9] == 1) {
                    setShortAt(20, 3, 7, 1);
                    applyFlags(20, true);
                    setShortAt(20, 3, 9, 0);
                }
            }
            break;
        case 21:
            MenuScreen.handleEvent4(event, arg);
            break;
        case 25:
            MenuScreen.handleScreen(event, arg);
            break;
        case 28:
            if (event == 0) {
                setPendingTarget(28);
                Unit actor = Entity.focus;
                String name;
                int nameId = 9;
                byte type = actor.colorIndex;
                if (actor.type == 1) {
                    type = actor.colorIndex;
                    nameId = weaponStats[type][10 + actor.level3];
                    name = lookupText(weaponStats[type][25], 1);
                } else {
                    name = "Castle";
                }
                setEscapedLabel(28, 6, name);
                setEscapedLabel(28, 2, textFromCode(115));
                // The upgrade button is locked and the alternate frame removed once progress meets
                // the value in column 44.
                if (Entity.tileCounts[nameId] >= weaponStats[type][44]) {
                    setAltFrame(28, 2, false);
                    MenuScreen.setLocked(28, 5, true);
                } else {
                    setAltFrame(28, 2, true);
                    MenuScreen.setLocked(28, 5, false);
                }
                setEscapedLabel(28, 3, Entity.tileCounts[nameId] + "/" + weaponStats[type][44]);
                setEscapedLabel(28, 4, textFromCode(102));
                int atk = weaponStats[Entity.focus.colorIndex][27 + actor.level3];
                setEscapedLabel(28, 11, "" + atk);
                int dodge = weaponStats[Entity.focus.colorIndex][30 + actor.level3];
                setEscapedLabel(28, 12, "" + dodge);
                int numStatus, posStatus;
                numStatus = Entity.valueAt(nameId, 1);
                posStatus = Entity.valueAt(nameId, 2);
                setShortAt(28, 1, 5, numStatus);
                setShortAt(28, 1, 6, posStatus);
                currentKey = 28;

                MenuScreen.saveStructureTree();
                MenuScreen.setFlagBit(MenuScreen.indexOfSlot(selectedId), true);
                MenuScreen.incrementTimer();
                cursorActive = false;
                selectChannel(32);
            }
            if (event == 1) {
                clearPendingTarget();
                clearPendingTarget();
                MenuScreen.decrementTimer();
            }
            if (event == 2) {
                if ((Display2.isKeyHeld(5) || Display2.isKeyHeld(11)) && currentKey == 28) {
                    if (MenuScreen.isLocked(28, 5) == false) {
                        MenuScreen.fireAction(28, slotIndexes[0]);
                    }
                } else if (Display2.isKeyHeld(6) && currentKey == 28) {
                    MenuScreen.fireAction(28, 8);
                } else if (Display2.isKeyHeld(19) && currentKey == 28) {
                    MenuScreen.fireAction(28, 7);
                    returnScreen = 28;
                }
                // Highlighting is toggled off and then on to refresh it each tick while button 5
                // is not pressed.
                if (MenuScreen.isLocked(28, 5) == false) {
                    MenuScreen.setCellFlag(28, slotIndexes[0], false);
                    MenuScreen.setCellFlag(28, slotIndexes[0], true);
                }
                currentKey = 28;
            }
            if (event == 3) {
                MenuScreen.drawBackground();
                updateAnimations(selectedId);
            }
            if (event == 5) {
                if (arg == 5) {
                    if (tutorialStep == 1) {
                        Entity.tutorialState = 1;
                        tutorialStep = -1;
                        selectChannel(29);
                        setActiveSimple(32, false);
                    }
                    // nameId and type are recomputed here because locals do not carry over between
                    // events. The rule matches setup: 9 unless the actor is kind 1.
                    int nameId = 9;
                    Unit actor = Entity.focus;
                    byte type = actor.colorIndex;
                    if (actor.type == 1) {
                        type = actor.colorIndex;
                        nameId = weaponStats[type][10 + actor.level3];
                    }

                    MenuScreen.applyUpgrade(nameId, weaponStats[type][44]);
                    if (selectedEntity == null || selectedEntity.command == -1) {
                        Entity.deselect();
                    }
                    Display2.clearKeys();
                    return;
                }
                if (arg == 7) {
                    Display2.clearKeys();
                    if (tutorialStep == 1) {
                        selectChannel(35);
                        tutorialStep = -1;
                        setActiveSimple(32, false);
                    }
                    if (selectedEntity == null || selectedEntity.command == -1) {
                        Entity.deselect();
                    }
                }
            }
            break;
        case 29:
            MenuScreen.handleTabEvent(event, arg);
            break;
        case 32:
            MenuScreen.handleShopEvent(event, arg);
            break;
        case 34:
            MenuScreen.updateScreen(event, arg);
            break;
        case 38:
            MenuScreen.handleStatsEvent(event, arg);
            break;
        case 39:
            MenuScreen.handleStoreScreen(event, arg);
            break;
        case 40:
            MenuScreen.handleMenuEvent2(event, arg);
            break;
        case 41:
            MenuScreen.handleScreenEvent(event, arg);
            break;
        case 42:
            MenuScreen.handleEvent2(event, arg);
            break;
        case 44:
            MenuScreen.updateMenuScreen(event, arg);
            break;
        case 45:
            MenuScreen.handleTabScreen(event, arg);
            break;
        case 48:
            MenuScreen.handleDetailEvent(event, arg);
            break;
        case 49:
            MenuScreen.handleSelectScreen(event, arg);
            break;
        case 50:
            MenuScreen.updateScreenState(event, arg);
            break;
        case 51:
            if (event == 0) {
                MenuScreen.saveStructureTree();
                pendingRedraw = true;
                MenuScreen.setFlagBit(MenuScreen.indexOfSlot(selectedId), true);
                MenuScreen.setCellFlag(49, pendingIds[queueIndex], true);
                setEscapedLabel(51, 2, currentSubtitle);
                if (curEvent[0][4] == 1) {
                    // optionValues rows hold pairs per choice: icon at choice << 1, frame at the
                    // next index. For example, choice 2 uses 4 and 5. Row 1 is used when
                    // curEvent[0][4] is 1.
                    MenuScreen.setFixedStat(optionValues[1][choice << 1]);
                    MenuScreen.setCellStat(51, 3, optionValues[1][(choice << 1) + 1]);
                    MenuScreen.setCellStat(51, 6, 1);
                    setEscapedLabel(51, 1, currentTitle + " " + textFromCode(7209 + (choice)));
                } else {
                    MenuScreen.setFixedStat(optionValues[0][choice << 1]);
                    MenuScreen.setCellStat(51, 3, optionValues[0][(choice << 1) + 1]);
                    MenuScreen.setCellStat(51, 6, 0);
                    setEscapedLabel(51, 1, currentTitle + " " + textFromCode(7234 + (choice)));
                }
                MenuScreen.incrementTimer();
            }
            if (event == 2) {
                currentKey = 51;
                if (Display2.isKeyHeld(5) || Display2.isKeyHeld(11)) {
                    MenuScreen.fireAction(51, 4);
                }
            }
            if (event == 3) {
                if (pendingRedraw) {
                    pendingRedraw = false;
                }
                updateAnimations(selectedId);
                MenuScreen.drawBackground();
            }
            if (event == 5 && arg == 4) {
                Display2.clearKeys();
                selectChannel(29);
                applyActive(2, false, false);
                // finishDialog runs only when curEvent[0][2] is not negative.
                if (curEvent[0][2] >= 0) {
                    MenuScreen.handleMenuAction(1);
                }
                MenuScreen.popQueue();
            }
            break;
        case 55:
            MenuScreen.handleAction2(event, arg);
            break;
        case 57:
            MenuScreen.handleEvent3(event, arg);
            break;
        case 58:
            handleScreen58(event, arg);
            break;
        default:
            break;
        }
    }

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
                                .append(((MIDlet) GloftDMKP.instance)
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
            snapshotLayer(encodingTable[index]);
        }
        taskFlags[index] = 0;
        // When deactivating with flag1 set, the active flag is left on, so the block below still
        // sees it set and queues action 7 instead of clearing the slot here.
        if (active || !active && !flag1)
            setActive(index, active);
        if (active) {
            int i1 = encodingTable[index];
            MenuScreen.saveStructureTree();
            resetLayer(encodingTable[index]);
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

    static void applyPendingChanges() {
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
                    handleEvent(eventId, 10, 0);
                }
            } else {
                if (false == pausedFlags[j]) {
                    pausedFlags[j] = true;
                    handleEvent(eventId, 9, 0);
                }
                if (activeFlags[j]) {
                    int index = j;
                    int event = encodingTable[j];
                    // Only the focused slot draws while a focus is set; event 3 goes out only when
                    // no focus limits drawing.
                    if (firstShow || focusIndex == -1 || focusIndex == event) {
                        if (firstShow || focusIndex == -1)
                            handleEvent(event, 3, 0);
                        drawGroup(event, taskParams[index][0],
                                taskParams[index][1]);
                        handleEvent(event, 4, 0);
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
                    handleEvent(eventId, 1, 0);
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

    // Steps: 0 enter, 1 update, 2 paint, 3 leave, 4 and 5 resume.
    private static void runPhase(int step) {
        if (step == 0) {
            MenuScreen.runPhase(1);
            snapshotLayer(2);
            snapshotLayer(3);
            snapshotLayer(6);
            snapshotLayer(4);
            snapshotLayer(5);
            // pendingInit makes flag 24 apply on one enter only.
            if (pendingInit) {
                applyActive(24, true, false);
                pendingInit = false;
            }
            if (gameMode == 6) {
                for (int k = 0; k < emptyRoutes.length; k++) {
                    for (int i = 0; i < emptyRoutes[k].length; i++) {
                        MenuScreen.releaseSlot(1, emptyRoutes[k][i]);
                    }
                }
            }
            if (gameMode == 6 || reloadFlag) {
                cameraDelay = 1;
                Animation.resetMap();
                // The map is reloaded only in mode 6 or when reloadFlag is set. cameraDelay 1
                // holds back drawing and queued events for the next paints.
                Animation.loadMap(cellBuffer, dataBuffer1, dataBuffer3, sprites[2][0]);
                Animation.setCamera(camX, camY);
                Animation.redrawAll();
            }
            // reloadFlag is cleared after the check, so a reload request is used by at most one
            // enter.
            reloadFlag = false;
            long l = System.currentTimeMillis();
            Display2.interrupted = false;
            MenuScreen.releaseSlot(1, 0);
            MenuScreen.releaseSlot(1, 1);
            if (gameMode == 3) {
                Animation.redrawAll();
            }
            reloadAllImages();
            applyActive(47, true, false);
            applyActive(37, true, false);
            // readyFlag still holds its value from before this enter. Flag 39 is therefore applied
            // only when earlier work left it true and Entity.cycle is 0.
            if (readyFlag && Entity.cycle == 0) {
                applyActive(39, true, true);
            }
            readyFlag = true;
            MenuScreen.initTimer();
            triggerEvents(13, -1, -1, -1);
            int i = gameMode;
            waitTimer = 0;
            running = true;
            comboCount = 0;
            if (gameMode == 13) {
                MenuScreen.checkAutoSave(false);
            }
            if (isConnected() && !isActive(39)) {
                applyActive(39, true, false);
            }
        }

        if (step == 1) {
            lastTime += Display2.frameDelta;
            if (Display2.interrupted) {
                MenuScreen.clearFlaggedEntries();
                // Falling through to step 4 means an interrupted update still finishes the rest of
                // this update and then runs the resume work in the same call, because the step 4
                // check comes later in this method.
                step = 4;
            }
            long l = Display2.frameTime;
            if (!busy && !isActive(16)) {
                isActive(6);
            }
            if (waitTimer > 0) {
                MenuScreen.setActive(true);
            } else {
                waitTimer = 0;
                MenuScreen.setActive(false);
            }
            MenuScreen.updateIdleFlag();
            // Both counters must reach their targets from the difficulty row of table 20.
            // stats[18] is compared with entry 17, and stats[19] with entry 19.
            boolean goalReached = playerState.values[18] >= getTable(20)[difficulty][17]
                    && playerState.values[19] >= getTable(20)[difficulty][19];

            if (goalReached) {
                // Because of short-circuiting, phaseTimer counts down here only while betState and
                // betIndex are both 1.
                if (betState == 1 && betIndex == 1 && (phaseTimer -= Display2.frameDelta) <= 0) {
                    endRound(false);
                }
            } else if (isConnected() && Entity.difficulty > 0) {
                if (phaseTimer == 0) {
                    // The reload value is 1000 times the table entry, so an entry of 3 gives 3000,
                    // counted down by frameDelta each update.
                    phaseTimer = 1000 * getTable(20)[difficulty][16];
                }
                if (betState == 0) {
                    if ((phaseTimer -= Display2.frameDelta) <= 0) {
                        startRound();
                    }
                } else if (betIndex == 1 && (phaseTimer -= Display2.frameDelta) <= 0) {
                    endRound(false);
                }
            }
            if (currentScene == 6) {
                Entity.updateAll();
                MenuScreen.updateFrame();
                Entity.tick();
                MenuScreen.updateEntries();
                MenuScreen.updateUnits();
                MenuScreen.refreshFlags();
            } else {
                // stunTimer counts updates. When it reaches zero, channel 11 is selected once and
                // the stun ends.
                if (stunned) {
                    if (stunTimer > 0) {
                        stunTimer--;
                    } else {
                        selectChannel(11);
                        stunned = false;
                    }
                }

                // cooldown counts down only while all these conditions hold. Once it is at or
                // below zero and the unit is not stunned, channel 21 is selected and needsRedraw
                // is cleared, so this fires once per needsRedraw.
                if (isActive(39) && !isActive(12) && !isActive(6)
                        && !isActive(33) && !isActive(16)
                        && !isReady()
                        && needsRedraw) {
                    if (cooldown <= 0) {
                        if (!stunned) {
                            needsRedraw = false;
                            selectChannel(21);
                        }
                    } else {
                        cooldown -= Display2.frameDelta;
                    }
                }

                // The packed cursor offset starts from zero on every update outside scene 6.
                cursorOffset = 0;

                if (restartFlag) {
                    applyActive(7, true, false);
                    restartFlag = false;
                }

                // While input is locked or flag 15 is set, unit updates, record loading and
                // spawning are all skipped for this update.
                if (!inputLocked && !isActive(15)) {
                    if (!noInput && !isActive(7)) {
                        Entity.processInput();
                    }

                    Entity.updateAll();
                    MenuScreen.updateFrame();
                    Entity.tick();
                    MenuScreen.updateEntries();

                    if (Entity.cameraFollowing && !isVisible(3, 16) && isConnected()) {
                        statusOf(137);
                    }

                    if (statusOf(137) == 1 && Entity.cameraFollowing) {
                        setEnabled(3, 14, true);
                        setEnabled(3, 16, true);
                        setEnabled(3, 15, false);
                        if (Entity.blockedFlag) {
                            MenuScreen.setCellFlag(3, 14, true);
                        } else {
                            MenuScreen.setCellFlag(3, 14, false);
                        }
                    } else {
                        boolean counterShown = isConnected() && hasCounter();

                        if (Entity.cameraFollowing && !counterShown) {
                            if (Entity.paused2) {
                                setEnabled(3, 15, true);
                            } else {
                                setEnabled(3, 15, false);
                            }
                            setEnabled(3, 14, true);
                            setEnabled(3, 16, true);

                            if (Entity.blockedFlag) {
                                MenuScreen.setCellFlag(3, 14, true);
                            } else {
                                MenuScreen.setCellFlag(3, 14, false);
                            }

                            // readyFlag is cleared while the debug cells are shown.
                            readyFlag = false;
                        } else {
                            setEnabled(3, 14, false);
                            setEnabled(3, 16, false);
                            setEnabled(3, 15, false);
                        }
                    }

                    if (isConnected()) {
                        int currentMode = mode;
                    }

                    if (Entity.phase2 == 1) {
                        byte[] record;
                        // The CHARACTER record is read in a fixed order. It holds one byte per
                        // tile flag, two bytes per saved position, one length byte followed by
                        // that many extra bytes, then one byte per saveData entry. With 50 tile
                        // flags and 4 positions, the length byte sits at offset 58.
                        if ((record = Display2.loadRecord("CHARACTER")) != null) {
                            Entity.loadMode = 0;
                            int pos = 0;
                            for (int k = 0; k < Entity.tileData.length; k++) {
                                Entity.tileData[k] = record[pos];
                                pos++;
                            }

                            for (int k = 0; k < Entity.cellShorts.length; k++) {
                                Entity.cellShorts[k] = Display2.readShort(record, pos);
                                pos += 2;
                            }

                            byte extraLength = record[pos];
                            pos++;
                            // A length of zero keeps the previous extraData array.
                            if (extraLength > 0) {
                                extraData = new byte[extraLength];
                                for (int k = 0; k < extraLength; k++) {
                                    extraData[k] = record[pos];
                                    pos++;
                                }
                            }

                            for (int k = 0; k < saveData.length; k++) {
                                saveData[k] = record[pos];
                                pos++;
                            }
                        } else {
                            Entity.loadMode = 1;
                        }

                        if (Entity.loadMode == 0) {
                            byte b = 0;
                            for (int k = 0; k < Entity.tileData.length; k++) {
                                // every 25th entry starts a new character slot
                                if (k == b * 25) {
                                    // Slot 0 is spawned whenever the game is connected. Later
                                    // slots are spawned only when their first flag is nonzero.
                                    if ((Entity.tileData[b * 25] != 0 || k == 0) && isConnected()) {
                                        Entity unit;
                                        (unit = Entity.spawnUnit(k, 0)).loadRecord();
                                        updateSelection(true, unit, (byte) 0);
                                    }
                                    b++;
                                }
                            }
                            // Setting this back to 1 lets the spawn logic below run and keeps the
                            // slots from being spawned again.
                            Entity.loadMode = 1;
                        }

                        byte[] consumables = Display2.loadRecord("CONSUMABLE");
                        int pos = 0;
                        // The first byte holds the count, and the loop increments pos before
                        // reading, so data starts at offset 1. A count of 4 reads offsets 1 to 4.
                        if (consumables != null) {
                            Entity.tileCounts = new byte[consumables[0]];
                            for (int k = 0; k < Entity.tileCounts.length; k++) {
                                pos++;
                                Entity.tileCounts[k] = consumables[pos];
                            }
                        } else {
                            // Without a record, the existing tileCounts is refilled with zeros except
                            // entry 9, which gets 3. The defaults are then saved at once.
                            for (int k = 0; k < Entity.tileCounts.length; k++) {
                                if (k == 9) {
                                    Entity.tileCounts[k] = 3;
                                } else {
                                    Entity.tileCounts[k] = 0;
                                }
                            }

                            MenuScreen.saveConsumables();
                        }

                        byte[] attraction;
                        if ((attraction = Display2.loadRecord("KEYATTRACTION")) != null) {
                            int k = 0;
                            // KEYATTRACTION holds one byte per saveBuffer entry followed by one
                            // byte for lastAction. The two board cells cast below must hold Unit
                            // instances.
                            for (int m = 0; m < Unit.saveBuffer.length; m++) {
                                Unit.saveBuffer[m] = attraction[k];
                                k++;
                            }

                            lastAction = attraction[k];
                            ((Unit) Entity.grid[0][1][6]).isOffScreen();
                            ((Unit) Entity.grid[0][1][8]).isOffScreen();
                        } else if (inputMode == 1) {
                            // This reset happens only when there is no record and inputMode is 1.
                            // inputMode is then cleared, so it happens once.
                            Unit.resetState();
                            inputMode = 0;
                        }
                        // Clearing phase2 makes the record loading above run once per request.
                        Entity.phase2 = 0;

                        if (!isConnected()) {
                            cursorActive = false;
                        }
                    }
                    if (Entity.loadMode == 1) {
                        if (nextSpawnTime == -1) {
                            nextSpawnTime = Display2.random(1000, 5000);
                        }
                        // Offline the cap stays 100; online it depends on stats[7].
                        int limit = 100;
                        short s = playerState.values[7];
                        if (isConnected()) {
                            if (s >= 20) {
                                limit = 3;
                            } else if (s >= 10) {
                                limit = 2;
                            } else if (s > 0) {
                                limit = 4;
                            } else {
                                limit = 0;
                            }
                        }

                        if (!isCurrentChannel(5) && bossActive && !isConnected() && !loaded) {
                            selectChannel(6);
                            loaded = true;
                        }

                        if (kills < limit && !hasCounter()) {
                            if (!inputLocked) {
                                spawnCounter += Display2.frameDelta;
                            }
                            if (!isConnected() && currentScene == 1) {
                                // The three arrays are read in parallel and must keep the same
                                // length. The unit made from index 0 becomes selectedEntity, and
                                // kills grows by one per unit created.
                                short[] kinds = {0, 1, 2, 3, 4, 5, 6};
                                short[] columns = {1, 2, 3, 4, 5, 6, 8};
                                short[] rows = {6, 7, 7, 7, 5, 5, 5};
                                for (int k = 0; k < kinds.length; k++) {
                                    if (k == 0) {
                                        selectedEntity = Entity.spawnEffect(kinds[k], (byte) 0, 44, columns[k], rows[k]);
                                    } else {
                                        Entity.spawnEffect(kinds[k], (byte) 0, 44, columns[k], rows[k]);
                                    }
                                    kills++;
                                }
                                nextSpawnTime = -1;
                                spawnCounter = -1;
                            }
                        }
                    }
                }
                // idleTimer counts updates, not time, and does not count while input is locked.
                // Every 200 counted updates difficulty advances by one until it reaches Entity.defaultCode.
                if (isConnected() && Entity.difficulty < Entity.defaultCode) {
                    if (idleTimer >= 200) {
                        Entity.spawnRandom();
                        Entity.difficulty++;
                        idleTimer = 0;
                    } else if (!inputLocked) {
                        idleTimer++;
                    }
                }

                if (!isActive(22)) {
                    boolean freeCursor;

                    if (!isConnected()) {
                        freeCursor = false;
                    } else if (Unit.cursorMode > 0 && statusOf(136) == 1 && !isActive(29)) {
                        cursorX = Unit.cursorX - camX;
                        cursorY = Unit.cursorY - camY;
                        freeCursor = false;
                    } else if (statusOf(137) == 1 && targetVisible) {
                        Entity unit;
                        // Shift binds looser than plus, so this is the midpoint of bounds[0] and
                        // bounds[2]. With 20 and 60 the cursor x is 40.
                        cursorX = (unit = Entity.grid[0][1][0]).bounds[0] + unit.bounds[2] >> 1;
                        // With bounds[1] at 40 and bounds[3] at 80 this gives 40 + 40 - 10 = 70.
                        cursorY = unit.bounds[1] + (unit.bounds[3] >> 1) - (unit.bounds[1] >> 2);
                        freeCursor = false;
                    } else if (Entity.selected != null && cursorActive) {
                        if (Entity.cycle == 1
                                || Entity.cycle == 2 && Entity.keyMoved == 0) {
                            // i is one and a half frame widths and k is half the frame height. A
                            // frame 20 wide and 16 high gives i = 30 and k = 8.
                            int i = sprites[3][Entity.selected.currentRoute].getFrameWidth(Entity.selected.spriteIndex);
                            i += i / 2;
                            int k = sprites[3][Entity.selected.currentRoute].getFrameHeight(Entity.selected.spriteIndex) / 2;

                            // The first direction press in mode 2 flips Entity.keyMoved to 1. The
                            // cursor still moves on this update, but from the next one the mode
                            // check above fails for mode 2 and the free cursor handling below
                            // takes over.
                            if (Entity.cycle == 2 && Entity.keyMoved == 0
                                    && (Display2.isKeyDown(3) || Display2.isKeyDown(10) || Display2.isKeyDown(4)
                                    || Display2.isKeyDown(12) || Display2.isKeyDown(1) || Display2.isKeyDown(8)
                                    || Display2.isKeyDown(2) || Display2.isKeyDown(14) || Display2.isKeyDown(7)
                                    || Display2.isKeyDown(9) || Display2.isKeyDown(13) || Display2.isKeyDown(15))) {
                                Entity.keyMoved = 1;
                            }

                            // move the cursor while it stays on screen, otherwise pan the view
                            if (Display2.isKeyDown(3) || Display2.isKeyDown(10)) {
                                if (Entity.selected.posX - camX > 0) {
                                    cursorX -= 12;
                                } else {
                                    MenuScreen.setPanOffset(0);
                                }
                            } else if (Display2.isKeyDown(4) || Display2.isKeyDown(12)) {
                                if (128 > Entity.selected.posX - camX + i) {
                                    cursorX += 12;
                                } else {
                                    MenuScreen.setPanOffset(1);
                                }
                            } else if (Display2.isKeyDown(1) || Display2.isKeyDown(8)) {
                                if (Entity.selected.posY - camY - k > 0) {
                                    cursorY -= 12;
                                } else {
                                    MenuScreen.setPanOffset(2);
                                }
                            } else if (Display2.isKeyDown(2) || Display2.isKeyDown(14)) {
                                if (160 > Entity.selected.posY - camY + k) {
                                    cursorY += 12;
                                } else {
                                    MenuScreen.setPanOffset(3);
                                }
                            } else if (Display2.isKeyDown(7)) {
                                // Diagonals step both axes only when both edges leave room.
                                // Otherwise they pan only vertically: up for the upper diagonals,
                                // down for the lower ones.
                                if (Entity.selected.posY - camY - k > 0 && Entity.selected.posX - camX > 0) {
                                    cursorY -= 12;
                                    cursorX -= 12;
                                } else {
                                    MenuScreen.setPanOffset(2);
                                }
                            } else if (Display2.isKeyDown(9)) {
                                if (Entity.selected.posY - camY - k > 0 && 128 > Entity.selected.posX - camX + i) {
                                    cursorY -= 12;
                                    cursorX += 12;
                                } else {
                                    MenuScreen.setPanOffset(2);
                                }
                            } else if (Display2.isKeyDown(13)) {
                                if (160 > Entity.selected.posY - camY + k && Entity.selected.posX - camX > 0) {
                                    cursorY += 12;
                                    cursorX -= 12;
                                } else {
                                    MenuScreen.setPanOffset(3);
                                }
                            } else if (Display2.isKeyDown(15)) {
                                if (160 > Entity.selected.posY - camY + k && 128 > Entity.selected.posX - camX + i) {
                                    cursorY += 12;
                                    cursorX += 12;
                                } else {
                                    MenuScreen.setPanOffset(3);
                                }
                            }

                            freeCursor = false;
                        } else {
                            freeCursor = true;
                        }
                    } else {
                        freeCursor = true;
                    }

                    if (freeCursor && cursorActive) {
                        // Only the first matching key acts per update, and straight directions are
                        // checked before diagonals. Each direction unloads its own image group: 0
                        // to 3 for left, right, up and down, then 4 up-left, 5 up-right, 7
                        // down-left and 6 down-right.
                        if (Display2.isKeyDown(3) || Display2.isKeyDown(10)) {
                            cursorX -= 12;
                            MenuScreen.unloadImageGroup(0);
                        } else if (Display2.isKeyDown(4) || Display2.isKeyDown(12)) {
                            cursorX += 12;
                            MenuScreen.unloadImageGroup(1);
                        } else if (Display2.isKeyDown(1) || Display2.isKeyDown(8)) {
                            cursorY -= 12;
                            MenuScreen.unloadImageGroup(2);
                        } else if (Display2.isKeyDown(2) || Display2.isKeyDown(14)) {
                            cursorY += 12;
                            MenuScreen.unloadImageGroup(3);
                        } else if (Display2.isKeyDown(7)) {
                            cursorX -= 12;
                            cursorY -= 12;
                            MenuScreen.unloadImageGroup(4);
                        } else if (Display2.isKeyDown(9)) {
                            cursorX += 12;
                            cursorY -= 12;
                            MenuScreen.unloadImageGroup(5);
                        } else if (Display2.isKeyDown(13)) {
                            cursorX -= 12;
                            cursorY += 12;
                            MenuScreen.unloadImageGroup(7);
                        } else if (Display2.isKeyDown(15)) {
                            cursorX += 12;
                            cursorY += 12;
                            MenuScreen.unloadImageGroup(6);
                        }

                        if (cursorX >= 10 && cursorX <= StartupCheck.screenWidth - 15 && cursorY >= 40) {
                            int y = cursorY;
                            int height = StartupCheck.screenHeight;
                        }
                    }
                }

                MenuScreen.clearMarkedFlags();
                MenuScreen.processPending2();
                for (int i = 0; i < layers.length; i++) {
                    if (layers[i] != null) {
                        EffectLayer layer;
                        if ((layer = layers[i]).particleSystems != null) {
                            for (int j = 0; j < layer.particleSystems.length; j++) {
                                // An animation starts only once its timer is strictly above its
                                // delay. With delay 300 and frameDelta 100 the timer reaches 400
                                // after four updates, and advancing begins on the fifth.
                                if (layer.particleElapsed[j] > layer.particleDelay[j]) {
                                    if (!layer.particleSystems[j].isFinished()) {
                                        layer.particleSystems[j].update(Display2.frameDelta);
                                    }
                                } else if (layer.particleDelay[j] >= 0) {
                                    layer.particleElapsed[j] += Display2.frameDelta;
                                }
                            }
                        }
                        if (layer.channels != null) {
                            for (int j = 0; j < layer.channels.length; j++) {
                                if (layer.channelDelays[j] >= 0) {
                                    if (layer.channelTimers[j] < layer.channelDelays[j]) {
                                        layer.channelTimers[j] += Display2.frameDelta;
                                    } else {
                                        // Setting the delay to -1 makes each channel fire exactly
                                        // once.
                                        layer.channelDelays[j] = -1;
                                        selectChannel(layer.channels[j]);
                                    }
                                }
                            }
                        }
                        if (layer.timerIds != null) {
                            for (int j = 0; j < layer.timerIds.length; j++) {
                                if (layer.timerLimits[j] >= 0) {
                                    if (layer.timers[j] < layer.timerLimits[j]) {
                                        layer.timers[j] += Display2.frameDelta;
                                    } else {
                                        // Marking the limit -1 stops the timer, and its last value
                                        // is left in place.
                                        layer.timerLimits[j] = -1;
                                    }
                                }
                            }
                        }
                        if (layer.sounds != null) {
                            for (int j = 0; j < layer.sounds.length; j++) {
                                if (layer.soundElapsed[j] > layer.soundDelay[j]) {
                                    if (layer.sounds[j] != null && !layer.sounds[j].isFinished()) {
                                        Animation effect = layer.sounds[j];
                                        // The effect position is copied from effectX and effectY
                                        // before each step, so those arrays decide where it sits.
                                        effect.x = layer.positionX[j];
                                        effect.y = layer.positionY[j];
                                        layer.sounds[j].update();
                                    }
                                } else if (layer.soundDelay[j] >= 0) {
                                    layer.soundElapsed[j] += Display2.frameDelta;
                                }
                            }
                        }
                    }
                }

                if (!busy && Entity.cycle == 0) {
                    if (Entity.focus != null) {
                        if (!Entity.cameraFollowing && Entity.cycle != 1 && readyFlag) {
                            readyFlag = false;
                            // readyFlag is cleared first, and each case decides whether to restore
                            // it. Kinds other than 1, 8 and 16 leave it false.
                            switch (Entity.focus.type) {
                                case 1:
                                    // Stage 1 or 2 sets readyFlag, except stage 2 with kind 2,
                                    // which raises flag 27. Any stage above 2 raises flag 17.
                                    if (Unit.rank <= 2 && (Unit.rank != 2
                                            || Entity.focus.kind != 2)) {
                                        readyFlag = true;
                                    } else if (Unit.rank > 2) {
                                        applyActive(17, true, false);
                                    } else {
                                        applyActive(27, true, false);
                                    }
                                    break;

                                case 2:
                                    // The first time this runs it only sets confirmed.
                                    // refreshSummary runs from the next time on, and readyFlag
                                    // stays false.
                                    if (confirmed) {
                                        refreshSummary();
                                    } else {
                                        confirmed = true;
                                    }
                                    break;

                                case 8:
                                    readyFlag = true;
                                    break;

                                case 16:
                                    if (Entity.focus.isFinished()) {
                                        readyFlag = true;
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    } else {
                        readyFlag = true;
                    }
                }
                MenuScreen.updateUnits();
                MenuScreen.refreshFlags();
                boolean eventStarted;
                if (currentEvent < 0 && queueSize > 0) {
                    pendingEntry = 2;
                    // Queued events wait until cameraDelay is below zero, so nothing is popped in
                    // the paints right after a map reload. pendingEntry is still set to 2 while
                    // waiting.
                    if (cameraDelay < 0) {
                        // pop the next queued event
                        int k = queue[0];
                        // Shifting the remaining entries left keeps queue[0] as the oldest pending
                        // event.
                        for (int b = 0; b < queueSize - 1; b++) {
                            queue[b] = queue[b + 1];
                        }
                        queueSize--;

                        currentEvent = k;
                        int event = k;
                        if (scriptTable[event] != null) {
                            scriptArg1 = 0;
                            scriptArg2 = 0;
                            for (int b = 0; b < scriptTable[event].length; b++) {
                                short[] command;
                                switch ((command = scriptTable[event][b])[0]) {
                                    // Only command 10 acts. phase is 1 while addWinnings and
                                    // applyScriptValue run and back to 0 after. scriptArg1 and
                                    // scriptArg2 end up holding the values of the event's last
                                    // command 10, or 0 if it had none.
                                    case 10:
                                        phase = 1;
                                        scriptArg1 = command[1];
                                        scriptArg2 = command[2];
                                        addWinnings(scriptArg1);
                                        MenuScreen.scrollHorizontal(scriptArg2);
                                        phase = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        MenuScreen.saveState();
                        MenuScreen.advanceTimer();
                        // Entries whose second value is 0, 136, 137 or 138 raise neither flag 6
                        // nor channel 8. Instead they reset the selection and clear pendingEntry.
                        if (entries[currentEvent][1] != 0 && entries[currentEvent][1] != 136
                                && entries[currentEvent][1] != 138 && entries[currentEvent][1] != 137) {
                            applyActive(6, true, false);
                            selectChannel(8);
                        } else {
                            MenuScreen.resetSelection();
                            pendingEntry = -1;
                        }
                        eventStarted = true;
                    } else {
                        eventStarted = false;
                    }
                } else {
                    eventStarted = false;
                }
                if (!eventStarted && !isActive(16)) {
                    isActive(6);
                }

                if (initFlag) {
                    // This runs once. The region covers the 128 by 160 screen plus 28 pixels on
                    // each side and 14 above and below, in map coordinates; camX 100 gives x from
                    // 72 to 256.
                    viewBounds[0] = 0 + camX - 28;
                    viewBounds[1] = 0 + camY - 14;
                    viewBounds[2] = 128 + camX + 28;
                    viewBounds[3] = 160 + camY + 14;
                    initFlag = false;
                }
            }
            MenuScreen.updateIdleFlag();
        }

        if (step == 2) {
            if (running && !isActive(7)) {
                // Key 16 acts only while currentKey is 6 and Entity.mode is 2. Keys are reset before
                // the selection so the press is not handled again.
                if (Display2.isKeyPressed(16) && currentKey == 6
                        && !isVisible(3, 15) && !noInput && Entity.mode == 2) {
                    Display2.clearKeys();
                    if (isVisible(6, 6)) {
                        pendingFlag = 1;
                        MenuScreen.fireAction(6, 6);
                        if (isVisible(5, 3)) {
                            applyActive(40, false, false);
                        }
                    }
                }

                if (Display2.isKeyPressed(17) && isConnected()
                        && isVisible(2, 0)
                        && (currentKey != 49 && currentKey != 44)) {
                    MenuScreen.fireAction(2, 0);
                }
            }

            if (!busy && (firstShow || focusIndex == -1)) {
                if (!reloadFlag) {
                    Animation.collectBounds(viewBounds);
                }
                // Any nonzero bound means something was collected. The bounds are zeroed at the
                // end of each paint, so this reflects only the current frame.
                firstFrame = viewBounds[0] != 0 || viewBounds[1] != 0 || viewBounds[2] != 0 || viewBounds[3] != 0;

                // From here on viewBounds is in screen coordinates.
                viewBounds[0] -= camX;
                viewBounds[1] -= camY;
                viewBounds[2] -= camX;
                viewBounds[3] -= camY;

                if (spriteCount > 0) {
                    // merge overlapping dirty rectangles before flushing them
                    for (int n = 0; n < spriteCount; n++) {
                        if (spriteType[n] != -1) {
                            // Each rectangle is x, y, width in spriteType and height in
                            // spriteFrame. Right and bottom are computed before left and top are
                            // clamped to 0, so clamping shrinks the rectangle rather than moving
                            // it.
                            short left = spriteX[n];
                            short top = spriteY[n];
                            int right = spriteType[n] + left;
                            int bottom = spriteFrame[n] + top;
                            if (left < 0) {
                                left = 0;
                            }
                            if (top < 0) {
                                top = 0;
                            }

                            for (int m = n + 1; m < spriteCount; m++) {
                                if (spriteType[m] != -1) {
                                    short otherLeft = spriteX[m];
                                    short otherTop = spriteY[m];
                                    int otherRight = spriteType[m] + otherLeft;
                                    int otherBottom = spriteFrame[m] + otherTop;
                                    if (otherLeft < 0) {
                                        otherLeft = 0;
                                    }
                                    if (otherTop < 0) {
                                        otherTop = 0;
                                    }
                                    // Each later rectangle is tested against the union built so
                                    // far and marked -1 once absorbed. For example, (10,10,20,20)
                                    // and (25,5,10,10) merge into addDirtyRect(10, 5, 25, 25).
                                    if (Display2.intersects(left, top, right, bottom, otherLeft, otherTop, otherRight, otherBottom)) {
                                        if (otherLeft < left) {
                                            left = otherLeft;
                                        }
                                        if (otherTop < top) {
                                            top = otherTop;
                                        }
                                        if (otherRight > right) {
                                            right = otherRight;
                                        }
                                        if (otherBottom > bottom) {
                                            bottom = otherBottom;
                                        }
                                        spriteType[m] = -1;
                                    }
                                }
                            }
                            Animation.addDirtyRect(left, top, right - left, bottom - top);
                        }
                    }

                    spriteCount = -1;
                }
                if (firstFrame && !reloadFlag && cachedPalette != null) {
                    for (int n = 0; n < cachedPalette.length; n++) {
                        int screenX = Entity.cellX(cachedPalette[n]);
                        int screenY = Entity.cellY(cachedPalette[n]);
                        // The cell key is the upper 16 bits of the cell value and is compared with
                        // lastCursorKey.
                        int cellKey = Entity.cellValueAt(screenX, screenY) >> 16 & 0xFFFF;
                        int frame = 0;
                        // Kinds 5 and 6 draw frames 0 and 1, or frames 2 and 3 when the cell key
                        // matches lastCursorKey and this first condition does not hold. Other
                        // kinds draw frame 0.
                        if (isConnected() && statusOf(5) != 2) {
                            if (itemKinds[n] == 5) {
                                frame = 0;
                            } else if (itemKinds[n] == 6) {
                                frame = 1;
                            }
                        } else if (lastCursorKey == cellKey) {
                            if (itemKinds[n] == 5) {
                                frame = 2;
                            } else if (itemKinds[n] == 6) {
                                frame = 3;
                            }
                        } else if (itemKinds[n] == 5) {
                            frame = 0;
                        } else if (itemKinds[n] == 6) {
                            frame = 1;
                        }

                        Entity.drawSprite(sprites[3][33], frame, screenX, screenY, 0);
                    }
                }

                if (!reloadFlag) {
                    for (int n = 0; n < miscCount; n++) {
                        if (entityList[n] != null) {
                            entityList[n].drawAt();
                        }
                    }
                }
                if (firstFrame) {
                    MenuScreen.checkEntityCollisions();
                }
                // While cameraDelay is zero or more after a map reload, the map is rendered
                // without a Graphics target. Real drawing starts once it drops below zero.
                if (cameraDelay < 0) {
                    showMenu = true;
                    Graphics graphics = Display2.graphics;
                    Animation.render(graphics, 0, 0, 0);
                } else {
                    showMenu = false;
                    Animation.render((Graphics) null, 0, 0, 0);
                }
                if (isConnected() && !MenuScreen.isBusy() && lastCursorKey != -1 && cachedPalette != null) {
                    for (int n = 0; n < cachedPalette.length; n++) {
                    }
                }

                if (cameraDelay < 0 && !reloadFlag) {
                    Graphics graphics = Display2.graphics;
                    Entity.paint(graphics);
                }

                Entity[] units = entityArray;
                int length = units.length;
                for (int n = 0; n < length; n++) {
                    if (units[n] != null) {
                        units[n].boundsValid = false;
                    }
                }
                viewBounds[0] = 0;
                viewBounds[1] = 0;
                viewBounds[2] = 0;
                viewBounds[3] = 0;
                if (cameraDelay >= 0) {
                    cameraDelay--;
                }
                if (MenuScreen.hasNoBlockingItem()
                        && (!isConnected() || targetIndex < 0 || entries[targetIndex][1] == 138
                        || targetIndex < 0 || entries[targetIndex][1] == 137)
                        && targetVisible && targetEntity != null) {
                    // Minus binds tighter than shift, so this is left plus half the width.
                    int x = targetEntity.bounds[0] + (targetEntity.bounds[2] - targetEntity.bounds[0] >> 1);
                    int y = targetEntity.bounds[1];
                    // Kind 13 is marked half its height above its top. Other kinds are placed by
                    // targetSide: 0 at mid-height in the center, 1 at mid-height on the left edge,
                    // 2 at the bottom, 3 at mid-height a quarter width in from the right.
                    if (targetEntity.type == 13) {
                        y -= targetEntity.bounds[3] - targetEntity.bounds[1] >> 1;
                    } else {
                        switch (targetSide) {
                            case 0:
                                y += targetEntity.bounds[3] - targetEntity.bounds[1] >> 1;
                                break;
                            case 1:
                                x = targetEntity.bounds[0];
                                y += targetEntity.bounds[3] - targetEntity.bounds[1] >> 1;
                                break;
                            case 2:
                                y += targetEntity.bounds[3] - targetEntity.bounds[1];
                                break;
                            case 3:
                                x = targetEntity.bounds[2] - (targetEntity.bounds[2] - targetEntity.bounds[0] >> 2);
                                y += targetEntity.bounds[3] - targetEntity.bounds[1] >> 1;
                                break;
                            default:
                                break;
                        }
                    }
                    // cursorOffset packs the x offset in the high half and the y offset in the low half
                    cursorSprite.x = x + (cursorOffset >> 16);
                    // The cast sign-extends the low half, so the y offset can be negative. An
                    // offset of (3 << 16) | 0xFFFE moves the cursor 3 right and 2 up.
                    cursorSprite.y = y + (short) cursorOffset;
                    cursorSprite.draw();
                    cursorShown = true;
                }
                for (int j = 0; j < layers.length; j++) {
                    if (layers[j] != null) {
                        EffectLayer layer;
                        if ((layer = layers[j]).particleSystems != null) {
                            for (int k = 0; k < layer.particleSystems.length; k++) {
                                // As in the update, an animation is drawn only while it is past
                                // its delay and not ended.
                                if (layer.particleElapsed[k] > layer.particleDelay[k] && !layer.particleSystems[k].isFinished()) {
                                    int n = layer.drawX[k];
                                    int b = layer.drawY[k];
                                    boolean flipped = layer.mirrored[k];
                                    if (layer.types == null) {
                                        layer.particleSystems[k].draw(Display2.graphics, sprites[3][layer.spriteIndices[k]], layer.frameIndices[k], n, b, flipped, layer.blend[k]);
                                    } else if (layer.frameIndices[k] != -1) {
                                        if (layer.types[k] == 0) {
                                            layer.particleSystems[k].draw(Display2.graphics, sprites[3][layer.spriteIndices[k]], layer.frameIndices[k], n, b, flipped, layer.blend[k]);
                                        } else {
                                            layer.particleSystems[k].draw(Display2.graphics, sprites[1][layer.spriteIndices[k]], layer.frameIndices[k], n, b, flipped, layer.blend[k]);
                                        }
                                    }
                                }
                            }
                        }

                        if (layer.sounds != null) {
                            for (int k = 0; k < layer.sounds.length; k++) {
                                if (layer.soundElapsed[k] > layer.soundDelay[k] && !layer.sounds[k].isFinished()) {
                                    layer.sounds[k].draw();
                                }
                            }
                        }
                    }
                }
            }

            if (!isActive(22) && !isActive(16)) {
                // Offline, scenes 29, 11 to 23 and 46 turn the cursor off instead of drawing it.
                if (!isConnected() && (currentScene == 29 || currentScene > 10 && currentScene <= 23 || currentScene == 46)) {
                    cursorActive = false;
                } else if (Entity.mode != 0 && cursorActive) {
                    sprites[1][19].drawFrame(Display2.graphics, 13, cursorX, cursorY, 0);
                }
            }

            // With cameraDelay set to 1 on enter, a connected paint decrements it here as well as
            // at the render check. It goes from 1 to -1 on the first paint and to -2 on the
            // second, and both of those paints return early, so the overlay below is first drawn
            // on the third paint.
            if (isConnected() && cameraDelay >= -1) {
                cameraDelay--;
                return;
            }
            if (isConnected()) {
                setActive(37, !busy);
                if (busy || isActive(39)) {
                    setActive(39, !busy);
                } else {
                    applyActive(39, true, false);
                }
            }
            Entity.tickAll2();
            applyPendingChanges();

            if (hasPending) {
                MenuScreen.updateCursor2();
            }
            if (Unit.cursorMode > 0) {
                Unit.updateCursor();
            }
            if (statusOf(136) == 1 || statusOf(138) == 1 || statusOf(137) == 1) {
                applyActive(39, false, false);
            }

            // Bit 0x200 of the clock flips every 512 milliseconds, so the text blinks.
            if (isActive(22) && cheatActive && (System.currentTimeMillis() & 0x200L) != 0L) {
                sprites[0][0].drawString(Display2.graphics, "Cheat Active", 0, 0, 20);
            }
        }
        if (step == 3) {
            applyActive(37, false, false);
            applyActive(39, false, false);
            applyActive(40, false, false);
            applyActive(42, false, false);
            Unit.releaseAll();
        }
        if (step == 4) {
            resumed = true;
            firstShow = true;
            // When flag 29 is set, hudLayout index 1 is used if status 136 is 1, else index 0; the
            // other index is cleared.
            if (isActive(29)) {
                if (statusOf(136) == 1) {
                    screenIndex = 1;
                    MenuScreen.setCellFlag(39, hudLayout[0], false);
                } else {
                    screenIndex = 0;
                    MenuScreen.setCellFlag(39, hudLayout[1], false);
                }
                MenuScreen.setCellFlag(39, hudLayout[screenIndex], true);
            }

            if (isActive(3)) {
                extraIndex = 1;
                MenuScreen.setCellFlag(9, 3 + extraIndex, true);
                MenuScreen.setCellFlag(9, 3, false);
            }

            clearPendingImage = true;

            // Auto-save runs on resume only when saving is allowed, no target is shown, the menu
            // is closed and none of the listed flags is set.
            if (canSave && !targetVisible && !activeFlags[15] && !activeFlags[12] && !activeFlags[11] && !activeFlags[13]
                    && !activeFlags[14] && !activeFlags[6] && !activeFlags[16] && !activeFlags[35] && !activeFlags[8]
                    && !activeFlags[34] && !activeFlags[33] && !activeFlags[7] && !activeFlags[30] && !activeFlags[43]
                    && !menuOpen && !activeFlags[38] && !activeFlags[29] && !activeFlags[3] && !activeFlags[7]
                    && !activeFlags[32] && !activeFlags[17] && !activeFlags[1] && !activeFlags[0] && !activeFlags[36]
                    && !activeFlags[26]) {
                MenuScreen.checkAutoSave(true);
            }
        }
        if (step == 5) {
            resumed = true;
            int eventKind;
            // Only event kinds 13, 14, 15, 36 and 47 under flag 18 switch group 25 from entry 3 to
            // entry 4.
            if (isActive(18) && ((eventKind = curEvent[0][2]) == 13 || eventKind == 14 || eventKind == 15
                    || eventKind == 36 || eventKind == 47)) {
                extraIndex = 4;
                MenuScreen.setCellFlag(25, 4, true);
                MenuScreen.setCellFlag(25, 3, false);
            }
        }
    }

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
            for (int i6 = 0; i6 < GameState.slotCount2; i6++) {
                resetLayer(i6);
            }

            applyActive(47, true, false);
            applyActive(37, true, false);

            // lastChoice 1 activates 44 and anything else activates 45. Most of the later slot-list
            // handling only runs while 45 is active.
            if (lastChoice == 1) {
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
            // ScrollBar.activeIndex is non-negative. slotCursor must be a valid slotIds index here.
            if (GameState.pendingSlot == -1 && ScrollBar.activeIndex >= 0) {
                GameState.pendingSlot = GameState.slotIds[GameState.slotCursor];
                if (!isConnected()) {
                    GameState.slotActive = false;
                }
                MenuScreen.handleSelection(ScrollBar.activeIndex, GameState.itemX);
            }

            if (isActive(45)) {
                MenuScreen.setCellFlag(13, GameState.slotIds[GameState.slotCursor], true);
                MenuScreen.fireAction(13, GameState.slotIds[GameState.slotCursor]);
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
                    MenuScreen.handleSelection(ScrollBar.activeIndex, GameState.itemX);
                    if (GameState.pendingSlot == GameState.slotIds[2]) {
                        GameState.pressX = 1;
                    }
                    new StringBuffer().append("s_shopScroll_PressedButton : ").append(GameState.slotIds[2]).toString();
                    MenuScreen.handleSelection(ScrollBar.activeIndex, GameState.itemX);
                    if (GameState.pressX != 1) {
                        MenuScreen.setCellFlag(23, ScrollBar.activeIndex, true);
                    }
                    // Each pressX owns a block of 41 entries in group 23. pressX 2 starts at 82,
                    // so entries 82 and 83 are marked.
                    MenuScreen.setCellFlag(23, GameState.pressX * 41, true);
                    MenuScreen.setCellFlag(23, GameState.pressX * 41 + 1, true);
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
                            MenuScreen.fireAction(13, 8);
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
                                MenuScreen.setCellFlag(23, GameState.pressX + 1, true);
                                MenuScreen.handleSelection(GameState.pressX, GameState.itemX);
                                break shopInput;
                            }
                            if (!Display2.isKeyPressed(3) && !Display2.isKeyPressed(10) || GameState.currentKey != 13 || !isConnected()) {
                                if (!Display2.isKeyPressed(4) && !Display2.isKeyPressed(12) || GameState.currentKey != 13 || !isConnected()) {
                                    if ((Display2.isKeyPressed(2) || Display2.isKeyPressed(14)) && GameState.currentKey == 13 && isConnected()) {
                                        // At optionLevel 3, confirm is refused when Entity.tileCounts
                                        // is null or its first value is 100. The null test must
                                        // stay first so the index is never read on null.
                                        if (GameState.optionLevel == 3 && (Entity.tileCounts == null || Entity.tileCounts[0] == 100)) {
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
                                    MenuScreen.setCellFlag(13, GameState.slotIds[GameState.slotCursor], false);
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
                                    MenuScreen.setCellFlag(13, newSlotId, true);
                                    MenuScreen.fireAction(13, newSlotId);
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
                                MenuScreen.setCellFlag(13, GameState.slotIds[GameState.slotCursor], false);
                                if (GameState.slotCursor == 0) {
                                    GameState.slotCursor++;
                                } else {
                                    GameState.slotCursor--;
                                }
                                if (GameState.affordableCount > GameState.slotCursor) {
                                    MenuScreen.refreshListRows(0);
                                }
                                int newSlotId = GameState.slotIds[GameState.slotCursor];
                                MenuScreen.setCellFlag(13, newSlotId, true);
                                MenuScreen.fireAction(13, newSlotId);
                                MenuScreen.updateScrollFlags();
                            }
                        } else {
                            if (!Display2.isKeyPressed(3) && !Display2.isKeyPressed(10) || GameState.currentKey != 13 || !isConnected()) {
                                if (Display2.isKeyPressed(17) && GameState.currentKey == 13 && isConnected()) {
                                    int prevItem = GameState.pressX * 41;
                                    // Entry +9 of the block is preferred and +38 is the fallback.
                                    // If neither is visible, nothing happens. For pressX 2 these
                                    // are 91 and 120.
                                    if (isVisible(23, GameState.pressX * 41 + 9)) {
                                        prevItem += 9;
                                    } else {
                                        if (!isVisible(23, GameState.pressX * 41 + 38)) {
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
                                                if (GameState.buyPending || isVisible(23, GameState.pressX * 41 + 3) && isConnected()
                                                        || ScrollBar.activeIndex >= 0 && ScrollBar.activeIndex != GameState.pressX
                                                        || !isConnected() && ScrollBar.activeIndex <= 0 && ScrollBar.activeIndex != GameState.pressX) {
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
                                                MenuScreen.setCellFlag(23, GameState.pressX * 41, false);
                                                setShortAt(23, GameState.pressX * 41 + 1, 13, 2);
                                            } else {
                                                MenuScreen.setCellFlag(23, GameState.pressX * 41, false);
                                                MenuScreen.setCellFlag(23, GameState.pressX * 41 + 1, false);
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
                                        MenuScreen.setCellFlag(23, GameState.pressX * 41, false);
                                        setShortAt(23, GameState.pressX * 41 + 1, 13, 2);
                                    } else {
                                        MenuScreen.setCellFlag(23, GameState.pressX * 41, false);
                                        MenuScreen.setCellFlag(23, GameState.pressX * 41 + 1, false);
                                    }
                                    GameState.pressX++;
                                    // The panel only scrolls when pressX lands on a given parity,
                                    // and flipped and layoutFlag choose which parity. Unary minus
                                    // binds before <<, so the step is -2 * item width; a width of
                                    // 40 scrolls by -80.
                                    if (GameState.pressX % 2 == 0 && !GameState.flipped || GameState.pressX % 2 == 1 && GameState.flipped && GameState.layoutFlag == 1 || GameState.pressX % 2 == 0 && GameState.flipped && GameState.layoutFlag == 0) {
                                        GameState.panelWidget.scrollBy(-GameState.panelWidget.getItemSize(GameState.pressX) << 1, 0);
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
                                    MenuScreen.setCellFlag(23, GameState.pressX * 41, false);
                                    setShortAt(23, GameState.pressX * 41 + 1, 13, 2);
                                } else {
                                    MenuScreen.setCellFlag(23, GameState.pressX * 41, false);
                                    MenuScreen.setCellFlag(23, GameState.pressX * 41 + 1, false);
                                }
                                GameState.pressX--;
                                if (GameState.pressX % 2 == 1 && !GameState.flipped || GameState.pressX % 2 == 0 && GameState.flipped && GameState.layoutFlag == 1 || GameState.pressX % 2 == 1 && GameState.flipped && GameState.layoutFlag == 0) {
                                    GameState.panelWidget.scrollBy(GameState.panelWidget.getItemSize(GameState.pressX) << 1, 0);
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
                                MenuScreen.setCellFlag(23, GameState.pressX * 41 + 27, true);
                            }
                        }

                        // Restores the slot highlight each frame if it was hidden.
                        if (isActive(45) && !MenuScreen.isVisible2(13, GameState.slotIds[GameState.slotCursor])) {
                            MenuScreen.setCellFlag(13, GameState.slotIds[GameState.slotCursor], true);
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
                            MenuScreen.setCellFlag(13, 23, GameState.slotActive);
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
        // Resetting lastChoice to 0 makes the next state 0 choose 45.
        if (state == 3) {
            centerMenu();
            savedIndex = defaultIndex;
            MenuScreen.runPhase(23);
            unloadBlock(0);
            setActiveSimple(45, false);
            reloadLevelImages();
            GameState.lastChoice = 0;
        }

        // Shows the slot highlight again. While the list is inactive, the first entry of the panel
        // block is marked as well.
        if (state == 4) {
            MenuScreen.setCellFlag(13, GameState.slotIds[GameState.slotCursor], true);
            if (!GameState.slotActive) {
                MenuScreen.setCellFlag(23, GameState.pressX * 41, true);
            }
            if (GameState.layerData[9] != null) {
                GameState.extraIndex = 1;
                MenuScreen.setCellFlag(9, 3, false);
            }
        }
    }

    /**
     * Uses the first EffectLayer slot that is empty or idle, meaning every emitter has activeCount 0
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

                if (layers[i].particleSystems != null) {
                    for (int j = 0; j < layers[i].particleSystems.length; j++) {
                        if (men) {
                            men = (layers[i].particleSystems[j].activeCount == 0);
                        }
                    }
                }
                if (layers[i].sounds != null) {
                    for (int j = 0; j < layers[i].sounds.length; j++) {
                        if (!layers[i].sounds[j].isFinished()) {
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
                EffectLayer effect = new EffectLayer();
                effect.particleSystems = new ParticleSystem[2];
                effect.particleElapsed = new int[2];
                effect.spriteIndices = new int[2];
                effect.particleDelay = new int[2];
                effect.types = new int[2];
                effect.frameIndices = new int[2];
                effect.mirrored = new boolean[2];
                effect.blend = new byte[2];
                effect.offsetX = new int[2];
                effect.offsetY = new int[2];
                for (int j = 0; j < 2; j++) {
                    effect.spriteIndices[j] = -1;
                }
                for (int j = 0; j < 2; j++) {
                    effect.offsetX[j] = 0;
                }
                for (int j = 0; j < 2; j++) {
                    effect.offsetY[j] = 0;
                }
                for (int j = 0; j < 2; j++) {
                    effect.particleElapsed[j] = 0;
                }
                effect.sounds = new Animation[1];
                effect.soundElapsed = new int[1];
                effect.soundDelay = new int[1];
                effect.positionX = new int[1];
                effect.positionY = new int[1];
                for (int j = 0; j < 1; j++) {
                    effect.soundDelay[j] = -1;
                }
                for (int j = 0; j < 1; j++) {
                    effect.soundElapsed[j] = 0;
                }
                for (int j = 0; j < 1; j++) {
                    effect.positionX[j] = 0;
                }
                for (int j = 0; j < 1; j++) {
                    effect.positionY[j] = 0;
                }
                effect.channels = new int[0];
                effect.channelDelays = new int[0];
                effect.channelTimers = new int[0];
                effect.timerIds = new int[5];
                effect.timers = new int[5];
                effect.timerLimits = new int[5];
                for (int j = 0; j < 5; j++) {
                    effect.timerIds[j] = -1;
                }
                for (int j = 0; j < 5; j++) {
                    effect.timers[j] = 0;
                }
                for (int j = 0; j < 5; j++) {
                    effect.timerLimits[j] = 300;
                }
                effect.setTimer(0, 0, 90);
                effect.setTimer(1, 200, 90);
                effect.setTimer(2, 300, 90);
                effect.setTimer(3, 400, 90);
                effect.setTimer(4, 500, 100);

                effect.particleSystems[0] = ParticleSystem.create(8, 600, 800, -20000, 20000, -17920, -12800, 0, -1, -1);
                effect.spriteIndices[0] = 0;
                effect.particleDelay[0] = 0;
                effect.types[0] = 0;
                effect.frameIndices[0] = 1;
                effect.mirrored[0] = false;
                effect.blend[0] = 0;
                effect.setDrawPosition(0, screenX, screenY);

                effect.particleSystems[1] = ParticleSystem.create(8, 600, 3000, -20000, 20000, -71680, -58880, 120000, -1, -1);
                effect.spriteIndices[1] = 0;
                effect.particleDelay[1] = 50;
                effect.types[1] = 1;
                effect.frameIndices[1] = -1;
                effect.mirrored[1] = true;
                effect.blend[1] = 0;
                effect.setDrawPosition(1, screenX, screenY);

                Animation animation = new Animation();
                animation.setSprite(GameState.sprites[3][0]);
                animation.setAnimation(0, 1);
                effect.sounds[0] = animation;
                effect.setPosition(screenX, screenY);
                effect.soundDelay[0] = 0;
                layers[i] = effect;
            } else {
                layers[i].particleDelay[1] = 50;
                layers[i].types[1] = 1;
                layers[i].frameIndices[1] = -1;
                layers[i].setDrawPosition(0, screenX, screenY);
                layers[i].setDrawPosition(1, screenX, screenY);

                layers[i].setPosition(screenX, screenY);
            }
            EffectLayer meff = layers[i];

            // These resets run for new and reused sets alike. Every animation restarts from its
            // current animation id.
            if (meff.particleSystems != null) {
                for (int j = 0; j < meff.particleSystems.length; j++) {
                    meff.particleSystems[j].initParticles();
                    meff.particleElapsed[j] = 0;
                }
            }
            if (meff.sounds != null) {
                for (int j = 0; j < meff.sounds.length; j++) {
                    meff.soundElapsed[j] = 0;
                    meff.sounds[j].setAnimation(meff.sounds[j].animType, meff.sounds[j].sprite.frameCount);
                }
            }

            // The loop length comes from trailY but it clears trailTimers, so trailTimers must be
            // at least as long as trailY.
            if (meff.channelTimers != null) {
                for (int i8 = 0; i8 < meff.channelTimers.length; i8++) {
                    meff.channels[i8] = 0;
                }
            }

            if (meff.timerLimits != null) {
                for (int i8 = 0; i8 < meff.timerLimits.length; i8++) {
                    meff.timerIds[i8] = 0;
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
        GameState.cursorX = StartupCheck.screenWidth >> 1;
        GameState.cursorY = StartupCheck.screenHeight >> 1;

        if (Entity.cameraFollowing) {
            GameState.cursorY += 10;
        }
        GameState.cursorActive = true;
    }

    /**
     * Returns without change when offline and no action is allowed. In Entity.ownerCode 1 the cursor
     * keeps its current state.
     */
    public static void showCursor() {
        if (!isConnected() && !MenuScreen.isActionAllowed()) {
            return;
        }
        if (Entity.ownerCode == 1) {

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

	public static boolean hasHeldFlag(int flag)
	{
		return (pointerFlagsHeld & flag) != 0;
	}
	public static int getFrameDeltaX()
	{
		return frameDeltaX;
	}
	public static int getFrameDeltaY()
	{
		return frameDeltaY;
	}
	// The pointer is the keypad cursor, pressed by key 5 or 11 (isConfirmPressed).
	public static int getVelocityX()
	{
		return cursorX;
	}
	public static int getVelocityY()
	{
		return cursorY;
	}
	public static boolean isPointerPressed()
	{
		return (Display2.isKeyPressed(5) || Display2.isKeyPressed(11)) && cursorActive;
	}
	public static boolean isPointerDragged()
	{
		return isConfirmPressed();
	}
	public static boolean isPointerReleased()
	{
		return Display2.isKeyReleased(5) || Display2.isKeyReleased(11);
	}

   public static boolean isInRect(int x, int y, int[] rect) {
      // rect is {x, y, width, height} and the right and bottom edges are inclusive. Example: {10,
      // 20, 5, 5} covers x 10..14 and y 20..24.
      return Unit.inRect(x, y, rect[0], rect[1], rect[0] + rect[2] - 1, rect[1] + rect[3] - 1);
   }
}
