/**
 * Holds the game's shared state as static fields: screen flow, timing, map and tile buffers,
 * actors, menus, dialogs, shops, battles, building, crafting, trade, allies, arenas, achievements
 * and endings. Field initializers and the static block run in textual order when the class loads.
 * Together they build the fixed lookup tables, size every buffer and set most flags and cursors to
 * a start value, often -1. The constructor passes its host and context to Screen, then resets the
 * frame, screen, loading and timing fields and reads the platform property. All of this state is
 * static, so every GameScene instance shares it, and building a new instance resets the counters
 * for all of them.
 */
public class GameScene extends Screen implements GameTables, Renderable, Updatable {
    /**
     * Starts as an empty string rather than null, so it can be concatenated or measured before
     * anything is assigned to it.
     */
    static String statusText = "";
    /**
     * Has zero rows, so any loop over its rows runs no times.
     */
    private static int[][] entryTableEmpty = new int[0][];
    /**
     * Each entry table row holds six ints. This table has a single row whose fourth value is -1.
     */
    private static int[][] entryTableBase = {{0, 1, 1, -1, 0, -1}};
    /**
     * Four rows of six ints, all of which end in 1, 1, 1, 0, -1.
     */
    private static int[][] entryTableShort = {{35, 1, 1, 1, 0, -1}, {36, 1, 1, 1, 0, -1}, {39, 1, 1, 1, 0, -1}, {44, 1, 1, 1, 0, -1}};
    /**
     * Ten rows of six ints. The fourth value is -1 in the rows that start with 16 and 17, and 1 in
     * every other row.
     */
    private static int[][] entryTableLong = {{4, 1, 1, 1, 0, -1}, {8, 1, 1, 1, 0, -1}, {9, 1, 1, 1, 0, -1}, {10, 1, 1, 1, 0, -1},
            {11, 1, 1, 1, 0, -1}, {16, 1, 1, -1, 0, -1}, {17, 1, 1, -1, 0, -1}, {18, 1, 1, 1, 0, -1},
            {21, 1, 1, 1, 0, -1}, {30, 1, 1, 1, 0, -1}};
    /**
     * Like entryTableEmpty, it has no rows.
     */
    private static int[][] entryTableSpare = new int[0][];
    /**
     * Replaced in the constructor by the microedition.platform system property, which can be null
     * if that property is not defined.
     */
    public static String platform = "";
    /**
     * Declared final with no initializer, so it has to be assigned exactly once while the class
     * loads. The next line does that.
     */
    public static final int[] originTable;
    /**
     * The assignment inside the parentheses sets originTable to a one-element array, and then
     * index 0 of that array is read. As a result, originValue starts at 0, and originTable is set
     * before any later initializer runs.
     */
    public static int originValue = (originTable = new int[]{0})[0];
    public static boolean running;
    public static boolean suspended = false;
    /**
     * Holds the default value 0 until code assigns it.
     */
    private static int tickCounter;
    private static int tickLimit;
    private static long lastTickTime;
    public static long startTime;
    public static long elapsedTime;
    public static long pauseTime;
    public static long resumeTime;
    public static boolean debugMode = false;
    /**
     * Stored as a byte, so its range is -128 to 127. The start value -1 sits outside the
     * non-negative values.
     */
    public static byte pendingCommand = -1;
    /**
     * Starts at the default 0 when the class loads. The constructor then sets it to -1.
     */
    public static int currentScreen;
    public static int frameCount;
    public static int nextScreen;
    public static boolean screenChanged;
    /**
     * The constructor sets this to true. Before any instance exists it stays at the default false.
     */
    private static boolean firstFrame;
    private static int loadStep;
    public static int loadProgress;
    private static int idleTicks = 0;
    /**
     * Starts at 3000, while idleTicks starts at 0.
     */
    private static int idleTimeout = 3000;
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static byte inputMode = 0;
    public static Cell[][] cellGrid;
    /**
     * Stored as a short and starts at -1, like cursorRow.
     */
    static short cursorColumn = -1;
    static short cursorRow = -1;
    /**
     * A fixed buffer of 1600 shorts. Every element starts at 0.
     */
    public static short[] tileBuffer = new short[1600];
    public static boolean scrolling;
    public static boolean dragging;
    public static int focusTarget = -1;
    private static int lastPointerX = -1;
    private static int lastPointerY = -1;
    private static int lastPointerId = -1;
    public static int scrollOffset = 0;
    /**
     * Starts at the largest int value. Any other int value compares below it.
     */
    private static int minDistance = Integer.MAX_VALUE;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    static byte viewMode = 0;
    static int shakeX = 0;
    static int shakeY = 0;
    static long shakeEndTime = 0L;
    static boolean redrawNeeded = true;
    private static int fadeLevel = 0;
    private static int fadeStep = 0;
    public static int score = 0;
    public static boolean soundEnabled = true;
    public static int musicTrack = -1;
    private static int lastMusicTrack = -1;
    static int comboCount = 0;
    static int comboTimer = 0;
    /**
     * Has five slots that pair by index with the five slots of rankLevels. Both arrays start
     * filled with zeros.
     */
    static int[] rankScores = new int[5];
    static int[] rankLevels = new int[5];
    static int newRankIndex = -1;
    static int rankCursor = -1;
    static int mapWidth;
    static int mapHeight;
    static byte[] mapLayout;
    static byte[] mapFlags;
    static byte[] mapObjects;
    static int mapOriginX;
    static int mapOriginY;
    static int exitX;
    static int exitY;
    static int[][] pathTable;
    /**
     * Holds seven fixed byte values.
     */
    private static byte[] levelParams = {7, 38, 1, 3, 1, 4, 9};
    public static byte difficulty;
    public static int levelIndex = -1;
    private static int levelTimer;
    private static int levelTimeLimit;
    public static boolean levelCleared;
    public static boolean levelFailed;
    public static String levelName = "";
    /**
     * Has five rows, matching the five rows of unlockOrders. Only the row at index 3 is non-empty,
     * and it holds eight values.
     */
    public static short[][] rewardSets = {new short[0], new short[0], new short[0], {5, 4, 3, 2, 1, 6, 23, 8}, new short[0]};
    /**
     * Has five rows. Rows 1 and 3 hold the sequences, with 28 and 36 entries, and rows 0, 2 and 4
     * are empty. The array reference is final, but its contents can still be written.
     */
    static final short[][] unlockOrders = {new short[0],
            {7, 12, 15, 2, 5, 20, 22, 23, 24, 25, 6, 26, 27, 28, 29, 31, 32, 38, 40, 41, 42, 43, 44, 45, 48, 49, 52, 51},
            new short[0],
            {43, 48, 51, 54, 37, 34, 30, 29, 28, 27, 26, 25, 24, 23, 15, 16, 17, 18, 19, 20, 21, 53, 14, 12, 11, 10, 9,
            8, 7, 6, 5, 4, 3, 2, 1, 55}, new short[0]};
    /**
     * Holds 29 values in a fixed order. The final modifier locks only the reference, not the
     * elements.
     */
    public static final int[] itemOrder = {7, 12, 15, 2, 5, 22, 23, 24, 25, 6, 26, 27, 31, 32, 38, 39, 40, 41, 42, 43, 44, 36,
            51, 50, 45, 46, 48, 49, 52};
    /**
     * Holds 34 values in a fixed order. It starts with 43 and ends with 55, like row 3 of
     * unlockOrders.
     */
    public static final int[] itemOrderAlt = {43, 21, 48, 51, 54, 37, 34, 30, 29, 28, 27, 26, 25, 24, 23, 20, 19, 18, 17, 16, 15,
            14, 12, 11, 10, 9, 8, 7, 6, 5, 3, 2, 1, 55};
    /**
     * Has two rows. The first holds nine values and the second is empty.
     */
    static final short[][] bonusItems = {{30, 8, 9, 10, 11, 54, 33, 34, 37}, new short[0]};
    public static int itemCount;
    private static int heldItem = -1;
    private static int previousItem = -1;
    public static int gold = 0;
    public static byte lives = 0;
    public static boolean gameOver = false;
    public static boolean gameWon;
    public static boolean bossActive = false;
    public static boolean bossDefeated = false;
    public static byte weaponLevel = 0;
    public static int experience = 0;
    /**
     * Holds three bytes, each starting at 0.
     */
    public static byte[] powerLevels = new byte[3];
    private static boolean vibrationEnabled = true;
    private static boolean hintsEnabled = true;
    /**
     * Holds four ints, each starting at 0.
     */
    static int[] keyBindings = new int[4];
    public static byte menuDepth = 0;
    public static byte[] saveData = null;
    public static byte[] saveBackup = null;
    public static short[] saveChecksums = null;
    public static int saveVersion = 0;
    /**
     * Stored as a byte and starts at -1.
     */
    public static byte saveSlot = -1;
    private static int saveCounter = 0;
    public static byte language = 0;
    private static byte previousLanguage = 0;
    public static boolean showTutorial = true;
    public static int tutorialStep = 0;
    private static boolean tutorialShown;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int halfWidth = 0;
    public static int halfHeight = 0;
    public static int statusBarHeight = 0;
    public static boolean fullScreen = true;
    public static int softKeyLeft = -1;
    public static byte softKeyMode = 0;
    private static byte leftLabel = 0;
    private static byte rightLabel = -1;
    private static int labelTimer = 0;
    static byte dialogType = 0;
    private static byte dialogChoice = -1;
    private static byte dialogDefault = -1;
    /**
     * The three font values are 1, 2 and 4, and each one is a different single bit.
     */
    public static int fontSmall = 1;
    public static int fontMedium = 2;
    public static int fontLarge = 4;
    public static int textColor;
    public static int shadowColor;
    public static int highlightColor;
    public static int backgroundColor;
    public static int borderColor;
    public static int panelColor;
    public static int titleColor;
    public static int warningColor;
    public static int disabledColor;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuItemHeight;
    public static int menuScroll;
    public static int menuSelection;
    public static int menuItemCount;
    public static boolean hudVisible;
    public static boolean mapVisible;
    static int hudBlink;
    public static byte hudPage;
    public static byte hudLayout;
    static boolean popupOpen;
    static boolean popupClosing;
    static byte popupType;
    static int[][] popupPath;
    static int popupTarget;
    static int popupSource;
    public static boolean cameraLocked;
    public static int cameraTarget;
    private static short[] particleX;
    private static short[] particleY;
    private static short[] particleLife;
    private static short[] particleType;
    /**
     * Holds 21 slots that the static block allocates. Every slot is null until it is filled.
     */
    public static Object[] resourceCache;
    static int particleCount;
    static int particleHead;
    static short[] queuedSounds;
    static short queuedSoundCount;
    static boolean soundPlaying;
    static int soundVolume;
    static int musicVolume;
    static int soundTimer;
    /**
     * The static block sizes actors at 150, players at 5 and activeActors at 150.
     */
    static Actor[] actors;
    static Actor[] players;
    static Actor[] activeActors;
    static int[] actorCounts;
    /**
     * The static block assigns a fixed 64-bit value to this field.
     */
    public static long actorMask;
    static Layer backgroundLayer;
    static Layer foregroundLayer;
    static Layer overlayLayer;
    public static String[][] textTable;
    static String[] menuLabels;
    static int messageDuration;
    static int messageTimer;
    static int[] messageIds;
    static int[] messageTimes;
    static int messageCount;
    static int messageIndex;
    static int currentMessage;
    static int messageX;
    static byte messageStyle;
    public static int questId;
    public static byte questStage;
    public static int questTarget;
    public static int questReward;
    public static byte questState;
    static short[][] questData;
    static short[][][] questConditions;
    static short[][][] questActions;
    static byte[][][] questFlags;
    static short[][][][] questScripts;
    static byte scriptState;
    public static boolean scriptRunning;
    static int[] scriptRegisters;
    static int scriptPointer;
    static boolean scriptWaiting;
    static int scriptWaitTarget;
    static int[] scriptStack;
    public static boolean cutsceneActive;
    static boolean cutsceneSkipped;
    static boolean cutsceneSkippable;
    static Panel activePanel;
    static boolean panelOpen;
    static Actor controlledActor;
    static int controlTimer;
    static boolean controlLocked;
    static int targetX;
    static int targetY;
    static int targetDistance;
    public static boolean targetReached;
    static long targetTime;
    static short[][][] dialogPages;
    static short[][][] dialogLines;
    static int[] dialogSpeakers;
    static short[][] dialogOptions;
    static String[][] dialogTexts;
    static boolean[] dialogSeen;
    private static int dialogIndex;
    private static int dialogLine;
    public static Cell[] shopCells;
    public static int shopPrice;
    public static int[] shopStock;
    public static int[] shopPrices;
    static int[] shopOwned;
    static String shopTitle;
    public static int shopSelection;
    public static int shopScroll;
    public static boolean shopOpen;
    public static int[] eventIds;
    public static int[] eventTimes;
    public static String[] eventTexts;
    public static byte[] eventTypes;
    public static int[] eventX;
    public static int[] eventY;
    public static int[] eventValues;
    public static byte eventCount;
    public static int eventCursor;
    public static int eventInterval;
    public static Actor pickedActor;
    public static Actor hoveredActor;
    public static byte pickedSide;
    public static Actor attackTarget;
    public static byte attackSide;
    public static boolean attackQueued;
    public static boolean attackHit;
    static int damageDealt;
    static int damageTaken;
    static int kills;
    static int deaths;
    private static boolean statsDirty;
    static byte battleState;
    static int battleTimer;
    static int battleRound;
    static boolean battleOver;
    static int battleWinner;
    static int battleSpeed;
    private static int battleSpeedStep;
    static int turnOwner;
    public static int turnIndex;
    public static int[][] unitStats;
    public static int[][] unitPositions;
    public static int[][] unitMoves;
    public static int[][] unitTargets;
    /**
     * A blank final, assigned once in the static block as a 50-element array.
     */
    public static final int[] unitOrder;
    public static byte[] unitTeams;
    public static byte[] unitStates;
    static int unitCount;
    public static Group unitGroup;
    public static int[] teamSizes;
    public static int teamTurn;
    public static int teamWinner;
    public static int teamBonus;
    static int[] formation;
    static int formationIndex;
    public static int formationSize;
    static int marchX;
    static int marchY;
    static int marchStep;
    static int marchDelay;
    static Group marchGroup;
    public static int buildType;
    public static int buildCost;
    public static int[] buildQueue;
    public static int buildProgress;
    /**
     * A blank final. The static block fills it with four rows that use each value from 0 to 6
     * exactly once.
     */
    static final byte[][] buildLinks;
    public static byte buildState;
    public static boolean buildBlocked;
    private static int buildSite;
    public static boolean buildAllowed;
    public static boolean buildFinished;
    private static boolean buildPending;
    static boolean buildCanceled;
    public static int craftRecipe;
    static byte craftStep;
    public static byte craftCount;
    public static byte[] craftSlots;
    public static byte craftResult;
    public static Group craftGroup;
    public static int craftTimer;
    public static int craftX;
    public static int craftY;
    public static int[] craftInputs;
    public static int goldTarget;
    public static int goldShown;
    public static boolean goldChanged;
    private static boolean goldFlash;
    public static byte weatherType;
    public static int[][] weatherDrops;
    public static int weatherIntensity;
    public static int[][] weatherClouds;
    public static byte windDirection;
    public static byte windStrength;
    public static byte seasonIndex;
    public static byte seasonNext;
    public static byte dayCount;
    public static byte[] dayEvents;
    public static byte dayPhase;
    public static int dayTimer;
    /**
     * Has to be set before tileSlots is allocated, because the size of that array is derived from
     * it.
     */
    static byte slotsPerTile;
    public static int[] tileSlots;
    public static int tileSlotCount;
    static Cell selectedCell;
    static int selectedCellX;
    static int selectedCellY;
    static int selectedCellType;
    static byte selectionMode;
    static int selectionTimer;
    static int[] selectionBox;
    static int[] selectionPrevBox;
    static int[] selectionClip;
    static byte[] selectionFlags;
    public static byte tradeState;
    public static Group tradeGroup;
    public static int[] tradeOffers;
    public static int tradePartner;
    public static int tradeValue;
    public static int tradeCount;
    public static byte tradeResult;
    static int[] allyIds;
    static int[] allyLevels;
    static int[] allyTimers;
    public static int allyCount;
    public static int allySelection;
    public static byte allyState;
    /**
     * A blank final, assigned once in the static block as four values.
     */
    public static final int[] allyIcons;
    public static boolean allyCalled;
    static byte summonType;
    static int summonX;
    static int summonY;
    public static boolean summonActive;
    public static byte summonState;
    static boolean summonDone;
    public static int summonTimer;
    public static boolean summonBlocked;
    static String summonName;
    /**
     * A blank final. With sideSounds, iconPairs and soundIdSets, it is assigned in the static
     * block.
     */
    static final int[] sideOrder;
    static final int[] sideSounds;
    private static int[] rightIconPairs;
    private static int[] leftIconPairs;
    /**
     * Row 0 is the same array object as leftIconPairs and row 1 is the same object as
     * rightIconPairs. A write through either name changes the other.
     */
    static final int[][] iconPairs;
    private static int[] leftSoundIds;
    private static int[] rightSoundIds;
    /**
     * Row 0 is the same array as leftSoundIds and row 1 is the same array as rightSoundIds.
     */
    static final int[][] soundIdSets;
    static byte sideIndex;
    static int[] sideScores;
    public static int sideWinner;
    static int sideTimer;
    static int sideX;
    static int sideY;
    public static byte arenaState;
    public static int arenaRound;
    public static byte arenaResult;
    public static byte arenaRank;
    static Actor arenaOpponent;
    static byte arenaPhase;
    static int[] arenaScores;
    static boolean arenaStarted;
    static boolean arenaPaused;
    private static boolean arenaIntro;
    static boolean arenaFinished;
    static int arenaTimer;
    static int arenaBonus;
    static int arenaStreak;
    static int arenaBest;
    static int[][] arenaTable;
    static int puzzleX;
    static int puzzleY;
    static int puzzleMoves;
    static int puzzleScore;
    static int puzzleTimer;
    static int puzzleLevel;
    static int puzzleHint;
    static byte puzzleState;
    public static int puzzleStage;
    static Effect activeEffect;
    static byte effectState;
    static int effectTimer;
    static int effectX;
    static int effectY;
    static byte effectType;
    public static Group effectGroup;
    public static int mailCount;
    public static int mailUnread;
    public static int[] mailIds;
    public static int mailIndex;
    public static int mailOpened;
    public static byte mailState;
    private static byte mailPrevState;
    static String prefixText;
    static String suffixText;
    static boolean textReady;
    static byte[] textBuffer;
    static String[] textLines;
    static byte[] textWidths;
    static byte[] textStyles;
    static byte[] textColors;
    static int[] textOffsets;
    static byte[] rankTypes;
    static String[] rankNames;
    public static Group rankGroup;
    public static int[] rankValues;
    public static int rankTotal;
    public static int rankBest;
    public static int rankIndex;
    public static boolean rankUpdated;
    public static Group rewardGroup;
    public static int rewardType;
    public static int rewardAmount;
    public static int[] rewardItems;
    public static int rewardCount;
    static int rewardSlot;
    static int rewardTarget;
    static int rewardSource;
    /**
     * A blank final. Its length, 48, sets achievementCount.
     */
    static final int[] achievementIds;
    private static int achievementDelay;
    /**
     * A blank final, derived from achievementIds.length in the static block.
     */
    static final int achievementCount;
    static boolean[] achievementsUnlocked;
    static boolean[] achievementsShown;
    private static boolean[] achievementsSynced;
    static int[] achievementProgress;
    static int[][] achievementGoals;
    static int[] achievementRewards;
    private static int[] achievementOrder;
    static byte[] achievementStates;
    static boolean achievementPopup;
    static boolean achievementsEnabled;
    static int[][] achievementIcons;
    static String[] achievementTitles;
    static String[] achievementTexts;
    static String[] achievementHints;
    static String achievementHeader;
    static String achievementFooter;
    static String achievementMessage;
    private static int achievementCursor;
    private static int achievementScroll;
    static int achievementX;
    static int achievementY;
    static int achievementFocus;
    public static byte endingType;
    public static boolean endingSeen;
    public static boolean endingUnlocked;
    private static String endingText;
    private static boolean endingStarted;
    private static boolean endingFinished;
    private static byte endingStep;
    private static byte endingSteps;
    static int endingTimer;
    private static long endingTime;
    static boolean creditsActive;
    static boolean creditsSkipped;
    static boolean creditsDone;
    static byte creditsPage;
    /**
     * Holds ten Slot references, and each one starts null.
     */
    private static Slot[] slots;
    /**
     * Holds the ascending list that the static block assigns.
     */
    private static int[] validTileIds;

    static {
        int[] initialSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        hudVisible = true;
        mapVisible = true;
        hudBlink = 0;
        popupOpen = false;
        popupClosing = false;
        popupType = 0;
        // Holds six x,y pairs. Each pair shares either its x or its y with the pair before it, so
        // every step is straight. For example, (200,0) to (0,0) is horizontal and (0,0) to (0,180)
        // is vertical.
        popupPath = new int[][]{{200, 0}, {0, 0}, {0, 180}, {340, 180}, {340, 90}, {170, 90}};
        popupTarget = -1;
        popupSource = -1;
        cameraLocked = false;
        int[] reservedIds = {7205, 7206, 7207, 7208};
        cameraTarget = -1;
        // The four particle arrays all have the same length, 300, so any index from 0 to 299 is
        // valid in each of them.
        particleX = new short[300];
        particleY = new short[300];
        particleLife = new short[300];
        particleType = new short[300];
        resourceCache = new Object[21];
        // Holds room for ten queued sound ids. queuedSoundCount starts at 0.
        queuedSounds = new short[10];
        queuedSoundCount = 0;
        soundPlaying = false;
        soundVolume = 0;
        musicVolume = 0;
        soundTimer = 0;
        actors = new Actor[150];
        players = new Actor[5];
        activeActors = new Actor[150];
        actorCounts = new int[4];
        // The L suffix is required because this constant is too large for an int.
        actorMask = 71468255813632L;
        textTable = null;
        // Holds eleven empty strings. Reading any index from 0 to 10 returns "" rather than null.
        menuLabels = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
        messageDuration = 1000;
        messageTimer = 0;
        // messageIds and messageTimes are both sized at 5, so one index is valid in both arrays.
        messageIds = new int[5];
        messageTimes = new int[5];
        messageIndex = 0;
        currentMessage = -1;
        questId = 0;
        questStage = 0;
        questTarget = -1;
        questReward = -1;
        questState = -1;
        scriptState = -1;
        scriptRunning = false;
        // Holds six registers, while the script stack on a later line holds five entries. Both
        // start filled with zeros.
        scriptRegisters = new int[6];
        scriptPointer = 0;
        scriptWaiting = false;
        scriptWaitTarget = -1;
        scriptStack = new int[5];
        cutsceneActive = false;
        cutsceneSkipped = false;
        cutsceneSkippable = true;
        activePanel = null;
        panelOpen = false;
        controlledActor = null;
        controlTimer = 0;
        controlLocked = false;
        targetX = 0;
        targetY = 0;
        targetDistance = 0;
        targetReached = false;
        // All of the dialog tables start null. Indexing any of them before assignment throws
        // NullPointerException.
        dialogPages = null;
        dialogLines = null;
        dialogSpeakers = null;
        dialogOptions = null;
        dialogTexts = null;
        dialogSeen = null;
        dialogIndex = -1;
        // Refers to the same static field as the bare name dialogLine. The class qualifier changes
        // nothing.
        GameScene.dialogLine = -1;
        shopCells = null;
        shopPrice = 66;
        // shopStock, shopPrices and shopOwned each have four entries, so one index is valid in all
        // three.
        shopStock = new int[4];
        shopPrices = new int[4];
        shopOwned = new int[4];
        shopSelection = 0;
        shopOpen = false;
        // Seven parallel event arrays all have length 15. eventCount is a byte and starts at 0.
        eventIds = new int[15];
        eventTimes = new int[15];
        eventTexts = new String[15];
        eventTypes = new byte[15];
        eventX = new int[15];
        eventY = new int[15];
        eventValues = new int[15];
        eventCount = 0;
        eventCursor = 0;
        eventInterval = 1000;
        pickedActor = null;
        hoveredActor = null;
        pickedSide = -1;
        attackTarget = null;
        attackSide = -1;
        attackQueued = false;
        attackHit = false;
        damageDealt = 0;
        damageTaken = 0;
        kills = 0;
        deaths = 0;
        battleState = 0;
        battleTimer = 0;
        battleRound = 0;
        battleOver = false;
        battleWinner = -1;
        battleSpeed = 1;
        battleSpeedStep = 1;
        int[] stepWeights = {4, 1, 1, 1, 1};
        turnOwner = -1;
        turnIndex = -1;
        // This is the only assignment of the final unitOrder. It holds 50 elements, all 0.
        unitOrder = new int[50];
        unitCount = 0;
        unitGroup = new Group();
        teamSizes = new int[4];
        teamBonus = 0;
        formationIndex = -1;
        formationSize = 7;
        marchX = 0;
        marchY = 0;
        marchStep = 0;
        marchDelay = 0;
        marchGroup = new Group();
        buildQueue = new int[4];
        buildProgress = 0;
        // Has four rows. Row 2 holds a single value and each of the other rows holds two.
        buildLinks = new byte[][]{{0, 1}, {2, 3}, {6}, {4, 5}};
        buildState = 0;
        buildBlocked = false;
        buildSite = -1;
        buildAllowed = true;
        buildFinished = false;
        buildPending = false;
        craftRecipe = -1;
        craftStep = 0;
        craftCount = 0;
        craftSlots = new byte[8];
        craftResult = -1;
        craftGroup = new Group();
        craftTimer = 0;
        craftInputs = new int[4];
        goldTarget = 0;
        goldShown = 0;
        goldFlash = false;
        weatherType = 0;
        windDirection = -1;
        windStrength = 0;
        seasonIndex = 0;
        seasonNext = -1;
        dayCount = 1;
        dayPhase = -1;
        slotsPerTile = 3;
        // slotsPerTile was set to 3 on the line above, so the array holds 56 * 3 = 168 ints. If
        // the two lines were swapped, the multiplier would still be the byte default 0 and the
        // array would be empty.
        tileSlots = new int[56 * slotsPerTile];
        tileSlotCount = 0;
        selectionMode = 0;
        selectionBox = new int[4];
        selectionPrevBox = new int[4];
        selectionClip = new int[4];
        selectionFlags = new byte[7];
        tradeState = 0;
        tradeGroup = new Group();
        tradeOffers = new int[4];
        tradeCount = 0;
        tradeResult = 0;
        allyIds = new int[4];
        allyLevels = new int[4];
        allyTimers = new int[4];
        allyCount = 0;
        allySelection = 0;
        allyState = 0;
        // The only assignment of the final allyIcons, which holds four values.
        allyIcons = new int[]{21, 22, 23, 24};
        allyCalled = false;
        summonType = -1;
        summonX = -1;
        summonY = -1;
        summonActive = false;
        summonState = -1;
        summonDone = false;
        summonTimer = 0;
        summonBlocked = false;
        summonName = null;
        sideOrder = new int[]{0, 1};
        sideSounds = new int[]{7240, 7215};
        // Each icon table holds twelve ints, which form six pairs whose first value is always 19.
        // That matches the six sound ids in each sound table for the same side.
        rightIconPairs = new int[]{19, 49, 19, 50, 19, 51, 19, 52, 19, 66, 19, 54};
        leftIconPairs = new int[]{19, 46, 19, 67, 19, 33, 19, 34, 19, 68, 19, 47};
        // Both source arrays are assigned on the lines above, so neither row of iconPairs is null.
        // If this line ran earlier, both rows would be null.
        iconPairs = new int[][]{leftIconPairs, rightIconPairs};
        leftSoundIds = new int[]{7234, 7235, 7236, 7237, 7238, 7239};
        rightSoundIds = new int[]{7209, 7210, 7211, 7212, 7213, 7214};
        // Index 0 is the left table and index 1 is the right table, in the same order as
        // iconPairs.
        soundIdSets = new int[][]{leftSoundIds, rightSoundIds};
        sideIndex = 0;
        sideScores = new int[4];
        sideWinner = -1;
        arenaState = 0;
        arenaRound = 0;
        arenaResult = -1;
        arenaRank = 0;
        arenaPhase = 0;
        arenaScores = new int[4];
        arenaStarted = false;
        arenaPaused = false;
        arenaIntro = true;
        arenaFinished = false;
        arenaTimer = 0;
        arenaBonus = 0;
        arenaStreak = 0;
        puzzleX = 0;
        puzzleY = 0;
        puzzleMoves = 0;
        puzzleScore = 0;
        puzzleTimer = 0;
        puzzleLevel = 0;
        puzzleHint = 0;
        puzzleState = 0;
        puzzleStage = 1;
        effectState = 0;
        effectTimer = 0;
        effectX = 0;
        effectY = 0;
        effectType = 0;
        effectGroup = new Group();
        mailIds = new int[4];
        mailIndex = 0;
        mailOpened = -1;
        mailState = -1;
        mailPrevState = -1;
        prefixText = "";
        suffixText = "";
        textReady = false;
        textBuffer = null;
        textLines = null;
        textWidths = null;
        textStyles = null;
        textColors = null;
        textOffsets = null;
        rankTypes = new byte[3];
        rankNames = new String[3];
        rankGroup = new Group();
        rankValues = new int[4];
        rankIndex = 0;
        rankUpdated = false;
        rewardGroup = new Group();
        rewardItems = new int[4];
        rewardCount = 0;
        rewardSlot = -1;
        rewardTarget = -1;
        rewardSource = -1;
        // Holds 48 ids in a fixed order. It has to be assigned before achievementCount and
        // achievementStates, because both are derived from it.
        achievementIds = new int[]{38, 10, 51, 9, 11, 7, 15, 50, 8, 52, 31, 32, 44, 33, 36, 49, 20, 42, 25, 58, 40, 41, 34, 1, 12,
                19, 57, 29, 47, 39, 26, 53, 28, 14, 21, 45, 48, 3, 17, 6, 5, 18, 4, 24, 55, 13, 54, 2};
        // Shifting 700 left by 8 bits multiplies it by 256, giving 179200.
        achievementDelay = 700 << 8;
        // Comes to 48, the length of achievementIds.
        achievementCount = achievementIds.length;
        // The achievement arrays set to null on this line and the following lines throw
        // NullPointerException if they are indexed before being assigned.
        achievementsUnlocked = null;
        achievementsShown = null;
        achievementsSynced = null;
        achievementProgress = null;
        achievementGoals = null;
        achievementRewards = null;
        achievementOrder = null;
        // Sized from achievementCount, so it has one byte per achievement id, 48 in all, each
        // starting at 0.
        achievementStates = new byte[achievementCount];
        achievementPopup = false;
        achievementsEnabled = true;
        achievementHeader = null;
        achievementFooter = null;
        achievementMessage = null;
        achievementCursor = -1;
        achievementScroll = -1;
        achievementFocus = -1;
        endingType = 0;
        endingSeen = false;
        endingUnlocked = false;
        endingText = null;
        endingStarted = false;
        endingFinished = false;
        endingStep = 0;
        // Starts at 10, while endingStep starts at 0.
        endingSteps = 10;
        creditsActive = false;
        creditsSkipped = false;
        creditsDone = false;
        creditsPage = 0;
        // Creates ten empty slots. Each element stays null until a Slot is stored in it.
        slots = new Slot[10];
        // Holds ascending values from 2 to 58, leaving out 12, 16, 56 and 57, which gives 53
        // entries.
        validTileIds = new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
                30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55,
                58};
    }

    /**
     * Passes host and context to Screen first, then resets shared static fields. Because those
     * fields are static, constructing a second GameScene resets them for every instance.
     */
    GameScene(Object host, Object context) {
        super(host, context);
        frameCount = 0;
        // -1 replaces the default 0 for both the current and the next screen.
        currentScreen = -1;
        nextScreen = -1;
        screenChanged = false;
        // Set again on each construction, together with the reset load counters.
        firstFrame = true;
        loadStep = 0;
        loadProgress = 0;
        // Records the wall-clock start in milliseconds since the epoch. The elapsed, pause and
        // resume times are cleared to 0.
        startTime = System.currentTimeMillis();
        elapsedTime = 0L;
        pauseTime = 0L;
        resumeTime = 0L;
        // The device model is queried but its value is not kept.
        System.getProperty("device.model");
        // System.getProperty returns null when the property is not defined, so this can replace
        // the empty-string default with null.
        platform = System.getProperty("microedition.platform");
    }
}
