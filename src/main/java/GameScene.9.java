/**
 * Runs one game screen through runPhase, whose phase number picks setup (0), per-frame update (1),
 * drawing (2), leaving (3), resuming (4) or starting a gauge sprite animation (5); nearly all
 * state lives in static fields read and written alongside Actor, Npc, GameLogic and Layer. The
 * update phase reads input, runs the stage timers, moves actors, restores saved records once when
 * Actor asks, spawns units, steps effect timelines, handles the targeted actor and pops queued
 * events. The draw phase reads the dirty rectangle and the pending rectangle list, merges and
 * paints them, then draws markers, actors, the cursor, effects and the interface, and clears the
 * rectangle for the next frame. redrawDelay links the two: setup sets it to 1, and events are
 * dequeued and buffered painting used only once drawing has counted it below zero.
 */
public class GameScene extends Screen implements GameTables, Renderable, Updatable {
    public static final int[] baseValues = {0};
    public static boolean initialized;
    public static boolean resumed = false;
    public static long startTime;
    public static long lastTime;
    public static boolean loading = false;
    public static int gameMode;
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    public static byte scrollMode = 0;
    public static SpriteSheet[][] tileGrid;
    public static short[] cellBuffer = new short[1600];
    public static boolean ready;
    public static boolean introReady;
    public static int hintTimer = -1;
    public static int extraCount = 0;
    public static int stepCount = 0;
    public static int moveCount = 0;
    public static int frameCount = 0;
    static byte keyDataReset = 0;
    static int elapsedTicks = 0;
    static int tickCount = 0;
    static long pauseTime = 0L;
    static boolean soundOn = true;
    public static int menuCursor = 0;
    public static boolean screenVisible = true;
    public static int overlayId = -1;
    static int cameraX = 0;
    static int cameraY = 0;
    static int[] slotValues = new int[5];
    static int[] slotTimes = new int[5];
    static int viewMode;
    static byte[] mapLayerB;
    static byte[] mapLayerA;
    static byte[] mapLayerC;
    static int mapWidth;
    static int mapHeight;
    static int[][] pathTable;
    public static byte difficulty;
    public static boolean autoBattle;
    /**
     * Resource ids preloaded on entry when gameMode is 6; the first group holds nine ids and the
     * second is empty, so its inner loop never runs.
     */
    static final short[][] fixedItemIds = {{30, 8, 9, 10, 11, 54, 33, 34, 37}, new short[0]};
    private static int spawnDelay = -1;
    private static int spawnElapsed = -1;
    public static int spawnedUnits = 0;
    public static boolean bufferedDraw = false;
    public static boolean showStatus;
    public static boolean delayedEventPending = false;
    public static boolean introShown = false;
    public static byte eventDelay = 0;
    public static int eventArg = 0;
    public static byte[] selection = new byte[3];
    /**
     * True when the last rectangle read in the draw phase had any nonzero corner; gates marker and
     * overlay drawing.
     */
    private static boolean hasDirtyRect = true;
    /**
     * Lets the first update after loading seed dirtyRect with the padded camera view exactly once.
     */
    private static boolean initDirtyRect = true;
    /**
     * Holds left, top, right, bottom in world coordinates while the update phase seeds it; drawing
     * shifts it by the camera and then zeroes it.
     */
    static int[] dirtyRect = new int[4];
    /**
     * markerTypes, markerStates and markerCells are read as parallel arrays indexed together when
     * markers are drawn.
     */
    public static byte[] markerTypes = null;
    public static byte[] markerStates = null;
    public static short[] markerCells = null;
    public static byte selectedGroup = -1;
    /**
     * Counts unpaused update frames between battle spawns and restarts at 0 after each spawn.
     */
    private static int spawnTimer = 0;
    public static byte inputMode = 0;
    public static boolean drawEnabled = true;
    public static int idleTime = 0;
    private static boolean paused;
    public static int pauseCount = 0;
    public static int resultValue = 0;
    public static int resultRank = 0;
    public static boolean autoAdvance = true;
    public static int pendingStage = -1;
    public static byte stageIndex = 0;
    /**
     * 0 makes the battle stage timer run unconditionally and call onTimeUp; 1 makes it run only
     * while timerArmed is 1 and end the stage via finishStage.
     */
    private static byte timerMode = 0;
    /**
     * Countdown reduced by Screen.frameTime; a value of 0 makes the battle branch reload it from
     * the stage table.
     */
    private static int stageTimer = 0;
    static byte timerArmed = 0;
    public static int confirmKey = 4;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    /**
     * One-shot latch for handling the targeted actor: the update phase clears it before acting on
     * a target, and some target kinds set it again.
     */
    public static boolean canAdvance;
    public static boolean advanceArmed;
    static byte messageSpeed;
    /**
     * Number of queued rectangles in rectX, rectY, rectW and rectH; drawing merges them and sets
     * this to -1, so 0 or -1 means nothing to merge.
     */
    public static int rectCount;
    private static short[] rectX;
    private static short[] rectY;
    private static short[] rectW;
    private static short[] rectH;
    static Actor[] units;
    static PlayerData playerData;
    /**
     * FIFO of event ids whose head is eventQueue[0]; eventQueueSize entries are valid and popping
     * shifts the rest down by one.
     */
    static int[] eventQueue;
    static int eventQueueSize;
    static int currentEvent;
    static int activeEvent;
    public static int sceneType;
    public static byte eventState;
    static short[][] eventInfo;
    static short[][][] eventCommands;
    public static boolean hintPending;
    static boolean demoMode;
    static Layer cursor;
    static boolean cursorEnabled;
    static Actor cursorTarget;
    static int cursorDirection;
    public static boolean cursorDrawn;
    static short[][][] spriteParams;
    public static Actor leader;
    public static byte[] ownedItems;
    static byte[] progressFlags;
    public static int eventScrollX;
    public static int eventScrollY;
    public static byte attractionLevel;
    static boolean[] eventFlags;
    private static byte menuPage;
    /**
     * Frames left before buffered painting starts; while it is 0 or more, the layer is painted
     * with no graphics target and actors are not drawn.
     */
    static int redrawDelay;
    private static long playTime;
    static boolean overlayActive;
    static boolean forceRedraw;
    static boolean openMenuRequested;
    /**
     * Each group keeps parallel arrays (animations, eventIds, timers, sprites), each with its own
     * delay and elapsed arrays, stepped in update and drawn in draw.
     */
    private static EffectGroup[] effects;

    // 0: enter, 1: update, 2: draw, 3: leave, 4: resume
    private void runPhase(int phase) {
        // Entry setup: loads resources, rebuilds the map if needed, shows the base panels and
        // resets per-screen counters.
        if (phase == 0) {
            if (gameMode == 6) {
                for (int group = 0; group < fixedItemIds.length; group++) {
                    for (int item = 0; item < fixedItemIds[group].length; item++) {
                        GameLogic.loadResource(1, fixedItemIds[group][item]);
                    }
                }
            }
            // A map rebuild also sets redrawDelay to 1, so the next two draw frames paint without
            // a graphics target before normal painting resumes.
            if (gameMode == 6 || forceRedraw) {
                redrawDelay = 1;
                Layer.beginMapLoad();
                Layer.setMap(0, mapLayerA, mapLayerB, mapLayerC, tileGrid[2][0]);
                Layer.setOrigin(0, cameraX, cameraY);
                Layer.refresh();
            }
            // Cleared only after the check above, so one forced redraw request covers exactly one
            // entry.
            forceRedraw = false;
            System.currentTimeMillis();
            Screen.wasSuspended = false;
            GameLogic.loadResource(1, 0);
            GameLogic.loadResource(1, 1);
            if (gameMode == 3) {
                Layer.refresh();
            }
            prepareScene();
            // Panels 47 and 37 are always shown; panel 39 is shown only if the latch was still set
            // and no actor actions are pending, and the latch is then set again regardless.
            setPanel(47, true, false, 0);
            setPanel(37, true, false, 0);
            if (canAdvance && Actor.pendingActions == 0) {
                setPanel(39, true, true, 0);
            }
            canAdvance = true;
            GameLogic.resetState();
            setHighlight(13, -1, -1, -1);
            pauseCount = 0;
            drawEnabled = true;
            idleTime = 0;
            if (gameMode == 13) {
                GameLogic.setMenuOpen(false);
            }
            if (isBattleMode()) {
                setPanelEnabled(39, true);
            }
        }
        // Per-frame update; Screen.frameTime drives every time-based countdown below.
        if (phase == 1) {
            playTime += (long) Screen.frameTime;
            if (Screen.wasSuspended) {
                GameLogic.onResume();
                // Rewriting phase makes the resume block further down run in this same call,
                // because the phase checks are separate ifs evaluated in order.
                phase = 4;
            }
            // Any positive count pauses; a zero or negative count is normalised to 0 and unpauses.
            if (pauseCount > 0) {
                paused = true;
            } else {
                pauseCount = 0;
                paused = false;
            }
            GameLogic.updateInput();
            // Both player values must reach their stage thresholds (table 20, row stageIndex,
            // columns 17 and 19) before only the armed mode-1 timer can end the stage; otherwise
            // the battle timer below runs.
            if (playerData.values[18] >= getTable(20)[stageIndex][17] && playerData.values[19] >= getTable(20)[stageIndex][19]) {
                // Short-circuit evaluation means stageTimer is reduced only when timerMode is 1
                // and timerArmed is 1.
                if (timerMode == 1 && timerArmed == 1 && (stageTimer -= Screen.frameTime) <= 0) {
                    finishStage(false, false);
                }
            } else if (isBattleMode() && Actor.spawnedCount > 0) {
                // Reload from the table scaled by 1000: a column-16 value of 30 gives 30000, and
                // at a frameTime of 50 it runs out after 600 frames.
                if (stageTimer == 0) {
                    stageTimer = 1000 * getTable(20)[stageIndex][16];
                }
                if (timerMode == 0) {
                    if ((stageTimer -= Screen.frameTime) <= 0) {
                        onTimeUp();
                    }
                } else if (timerArmed == 1 && (stageTimer -= Screen.frameTime) <= 0) {
                    finishStage(false, false);
                }
            }
            // Scene type 6 runs a reduced loop: keys are cleared, and no AI, events, spawning,
            // effects timeline or target handling run.
            if (sceneType == 6) {
                Screen.keyState = 0;
                Actor.updateAll();
                GameLogic.updateEffects();
                Actor.updateMovement();
                GameLogic.updateCamera();
                GameLogic.updateMessages();
            } else {
                // eventDelay counts frames, not time: a value of 3 fires event 11 on the fourth
                // update after the flag is set.
                if (delayedEventPending) {
                    if (eventDelay > 0) {
                        eventDelay--;
                    } else {
                        triggerEvent(11, false);
                        delayedEventPending = false;
                    }
                }
                // The hint waits until event 39 is active, events 12, 6, 33 and 16 are not, the
                // scene is idle and a hint is pending; it then fires event 21 once when hintTimer
                // runs out.
                if (isEventActive(39) && !isEventActive(12) && !isEventActive(6) && !isEventActive(33) && !isEventActive(16) && !isBusy() && hintPending) {
                    if (hintTimer <= 0) {
                        // While a delayed event is pending, the hint stays pending and is retried
                        // on later frames instead of being dropped.
                        if (!delayedEventPending) {
                            hintPending = false;
                            triggerEvent(21, false);
                        }
                    } else {
                        hintTimer -= Screen.frameTime;
                    }
                }
                if (openMenuRequested) {
                    menuPage = 0;
                    setPanel(7, true, false, 0);
                    openMenuRequested = false;
                }
                // Pause or active event 15 freezes all actor and camera updates; demo mode or
                // event 7 only suppresses AI.
                if (!paused && !isEventActive(15)) {
                    if (!demoMode && !isEventActive(7)) {
                        Actor.updateAI();
                    }
                    Actor.updateAll();
                    GameLogic.updateEffects();
                    Actor.updateMovement();
                    GameLogic.updateCamera();
                    // With flag 137 set, the gauge is shown without sprite 18 and without the
                    // hidden-HUD check, and the latch is left untouched.
                    if (getFlagValue(137) == 1 && Actor.showGauge) {
                        setSpriteVisible(3, 17, true);
                        setSpriteVisible(3, 19, true);
                        setSpriteVisible(3, 18, false);
                        if (Actor.gaugeFlipped) {
                            GameLogic.setSpriteFlip(3, 17, true);
                        } else {
                            GameLogic.setSpriteFlip(3, 17, false);
                        }
                        // The gap between sprites 19 and 17 from the previous layout is rounded
                        // down to even: a gap of 13 places 17 at gaugeX-12, and later frames keep
                        // the gap at 12.
                        int gaugeWidth = spriteParams[3][19][2] - spriteParams[3][17][2];
                        setSpriteParam(3, 17, 2, Actor.gaugeX - (gaugeWidth >> 1 << 1));
                        setSpriteParam(3, 17, 3, Actor.gaugeY + 24);
                        setSpriteParam(3, 19, 2, Actor.gaugeX);
                        setSpriteParam(3, 19, 3, Actor.gaugeY + 24);
                    } else {
                        // Outside battle hudHidden is always false, so there the gauge depends
                        // only on Actor.showGauge.
                        boolean hudHidden = isBattleMode() && isHudHidden();
                        if (Actor.showGauge && !hudHidden) {
                            if (Actor.showExtraGauge) {
                                setSpriteVisible(3, 18, true);
                            } else {
                                setSpriteVisible(3, 18, false);
                            }
                            setSpriteVisible(3, 17, true);
                            setSpriteVisible(3, 19, true);
                            if (Actor.gaugeFlipped) {
                                GameLogic.setSpriteFlip(3, 17, true);
                            } else {
                                GameLogic.setSpriteFlip(3, 17, false);
                            }
                            int gaugeWidth = spriteParams[3][19][2] - spriteParams[3][17][2];
                            setSpriteParam(3, 17, 2, Actor.gaugeX - (gaugeWidth >> 1 << 1));
                            setSpriteParam(3, 17, 3, Actor.gaugeY + 24);
                            setSpriteParam(3, 19, 2, Actor.gaugeX);
                            setSpriteParam(3, 19, 3, Actor.gaugeY + 24);
                            // Sprite 18 mirrors sprite 17 on the other side of gaugeX, at the same
                            // even offset.
                            setSpriteParam(3, 18, 2, Actor.gaugeX + (gaugeWidth >> 1 << 1));
                            setSpriteParam(3, 18, 3, Actor.gaugeY + 24);
                            // Showing the gauge clears the advance latch, which blocks the target
                            // handling below until something sets it again.
                            canAdvance = false;
                        } else {
                            setSpriteVisible(3, 17, false);
                            setSpriteVisible(3, 19, false);
                            setSpriteVisible(3, 18, false);
                        }
                    }
                    // restore saved progress
                    if (Actor.loadRequested == 1) {
                        byte[] record;
                        if ((record = Screen.loadRecord("CHARACTER")) != null) {
                            Actor.initState = 0;
                            int offset = 0;
                            for (int index = 0; index < Actor.levels.length; index++) {
                                Actor.levels[index] = Screen.readByte(record, offset);
                                offset++;
                            }
                            for (int index = 0; index < Actor.experience.length; index++) {
                                Actor.experience[index] = Screen.readShort(record, offset);
                                offset += 2;
                            }
                            // A count of zero or less leaves ownedItems as it was, and no item
                            // bytes are read.
                            byte itemCount = Screen.readByte(record, offset);
                            offset++;
                            if (itemCount > 0) {
                                ownedItems = new byte[itemCount];
                                for (int index = 0; index < itemCount; index++) {
                                    ownedItems[index] = Screen.readByte(record, offset);
                                    offset++;
                                }
                            }
                            for (int index = 0; index < progressFlags.length; index++) {
                                progressFlags[index] = Screen.readByte(record, offset);
                                offset++;
                            }
                        } else {
                            // With no record, initState 1 skips the actor rebuild below and lets
                            // spawning start directly.
                            Actor.initState = 1;
                        }
                        if (Actor.initState == 0) {
                            // member advances only at multiples of 25, so indices 0, 25, 50, … are
                            // visited; with 75 levels, actors 0, 25 and 50 are candidates.
                            byte member = 0;
                            for (int index = 0; index < Actor.levels.length; index++) {
                                if (index == member * 25) {
                                    // Slot 0 is always created; other slots need a nonzero level,
                                    // and nothing is created outside battle mode.
                                    if ((Actor.levels[member * 25] != 0 || index == 0) && isBattleMode()) {
                                        Actor actor;
                                        (actor = Actor.create(index, 0)).applyStats();
                                        registerActor(true, actor, (byte) 0);
                                    }
                                    member++;
                                }
                            }
                            Actor.initState = 1;
                        }
                        byte[] consumableRecord = Screen.loadRecord("CONSUMABLE");
                        int offset = 0;
                        if (consumableRecord != null) {
                            // The first byte is the count, and offset is increased before each
                            // read, so items come from bytes 1 to count.
                            Actor.consumables = new byte[Screen.readByte(consumableRecord, 0)];
                            for (int index = 0; index < Actor.consumables.length; index++) {
                                offset++;
                                Actor.consumables[index] = Screen.readByte(consumableRecord, offset);
                            }
                        } else {
                            // Without a record, every existing consumable slot is zeroed except
                            // index 9, which gets 3, and the defaults are saved at once.
                            for (int index = 0; index < Actor.consumables.length; index++) {
                                if (index == 9) {
                                    Actor.consumables[index] = 3;
                                } else {
                                    Actor.consumables[index] = 0;
                                }
                            }
                            GameLogic.saveItems();
                        }
                        byte[] attractionRecord;
                        if ((attractionRecord = Screen.loadRecord("KEYATTRACTION")) != null) {
                            int attractionOffset = 0;
                            // Attraction record: one byte per Npc.attraction entry, then one byte
                            // for attractionLevel; the two grid NPCs are then refreshed from it.
                            for (int index = 0; index < Npc.attraction.length; index++) {
                                Npc.attraction[index] = Screen.readByte(attractionRecord, attractionOffset);
                                attractionOffset++;
                            }
                            attractionLevel = Screen.readByte(attractionRecord, attractionOffset);
                            ((Npc) Actor.grid[0][1][6]).refreshAttraction();
                            ((Npc) Actor.grid[0][1][8]).refreshAttraction();
                        } else if (keyDataReset == 1) {
                            Npc.resetAttraction();
                            keyDataReset = 0;
                        }
                        // Clearing the request makes record restoration run once per request
                        // rather than every frame.
                        Actor.loadRequested = 0;
                    }
                    if (Actor.initState == 1) {
                        if (spawnDelay == -1) {
                            spawnDelay = Screen.random(1000, 5000);
                        }
                        // Outside battle the cap is 100; in battle it depends on stage level: 20
                        // or more gives 3, 10 to 19 gives 2, 1 to 9 gives 4, and below 1 gives 0,
                        // so level 12 allows 2 units.
                        int unitLimit = 100;
                        short stageLevel = playerData.values[7];
                        if (isBattleMode()) {
                            if (stageLevel >= 20) {
                                unitLimit = 3;
                            } else if (stageLevel >= 10) {
                                unitLimit = 2;
                            } else if (stageLevel >= 1) {
                                unitLimit = 4;
                            } else {
                                unitLimit = 0;
                            }
                        }
                        // The intro event 6 fires at most once per introShown reset, and only
                        // outside battle when flag 5 is clear and introReady is set.
                        if (!isFlagSet(5) && GameScene.introReady && !isBattleMode() && !introShown) {
                            triggerEvent(6, false);
                            introShown = true;
                        }
                        if (spawnedUnits < unitLimit && !isHudHidden()) {
                            if (!paused) {
                                spawnElapsed += Screen.frameTime;
                            }
                            if (!isBattleMode() && sceneType == 1) {
                                // Parallel tables give type, column and row for the seven scene-1
                                // units, all spawned in one frame; index 0 is kept as leader.
                                short[] unitTypes = {0, 1, 2, 3, 4, 5, 6};
                                short[] unitColumns = {1, 2, 3, 4, 5, 6, 8};
                                short[] unitRows = {6, 7, 7, 7, 5, 5, 5};
                                for (int index = 0; index < unitTypes.length; index++) {
                                    if (index == 0) {
                                        leader = Actor.spawn(unitTypes[index], (byte) 0, 44, unitColumns[index], unitRows[index]);
                                    } else {
                                        Actor.spawn(unitTypes[index], (byte) 0, 44, unitColumns[index], unitRows[index]);
                                    }
                                    spawnedUnits++;
                                }
                                spawnDelay = -1;
                                spawnElapsed = -1;
                            }
                        }
                    }
                }
                // Battle spawns are rate-limited by a frame counter: once it has reached 200, one
                // unit spawns and the counter restarts, and paused frames do not count.
                if (isBattleMode() && Actor.spawnedCount < Actor.maxSpawn) {
                    if (spawnTimer >= 200) {
                        Actor.spawnOne();
                        Actor.spawnedCount++;
                        spawnTimer = 0;
                    } else if (!paused) {
                        spawnTimer++;
                    }
                }
                GameLogic.updateObjects();
                if (demoMode && inputMode != 1) {
                    // In demo mode, pressing the confirm key anywhere inside the 400x240 area
                    // starts transition 8; player input is not processed.
                    if (isKeyPressed(confirmKey) && isInside(pointerX, pointerY, 0, 0, 400, 240)) {
                        startTransition(8, 5, 3);
                    }
                } else {
                    GameLogic.updatePlayerInput();
                }
                GameLogic.updateTimers();
                GameLogic.updateBackground();
                for (int index = 0; index < effects.length; index++) {
                    if (effects[index] != null) {
                        EffectGroup group;
                        if ((group = effects[index]).animations != null) {
                            for (int k = 0; k < group.animations.length; k++) {
                                // An entry starts updating only once its elapsed time exceeds its
                                // delay; a negative delay is never counted up, so elapsed stays
                                // where it is.
                                if (group.animElapsed[k] > group.animDelay[k]) {
                                    if (!group.animations[k].isFinished()) {
                                        group.animations[k].update(Screen.frameTime);
                                    }
                                } else if (group.animDelay[k] >= 0) {
                                    group.animElapsed[k] += Screen.frameTime;
                                }
                            }
                        }
                        if (group.eventIds != null) {
                            for (int k = 0; k < group.eventIds.length; k++) {
                                if (group.eventDelay[k] >= 0) {
                                    if (group.eventElapsed[k] < group.eventDelay[k]) {
                                        group.eventElapsed[k] += Screen.frameTime;
                                    } else {
                                        // Setting the delay to -1 after firing makes each queued
                                        // event fire once: a delay of 500 at frameTime 50 fires on
                                        // the eleventh frame.
                                        group.eventDelay[k] = -1;
                                        triggerEvent(group.eventIds[k], false);
                                    }
                                }
                            }
                        }
                        if (group.timers != null) {
                            for (int k = 0; k < group.timers.length; k++) {
                                if (group.timerDelay[k] >= 0) {
                                    if (group.timerElapsed[k] < group.timerDelay[k]) {
                                        group.timerElapsed[k] += Screen.frameTime;
                                    } else {
                                        // Timers only count; -1 marks one as expired for code that
                                        // reads these arrays.
                                        group.timerDelay[k] = -1;
                                    }
                                }
                            }
                        }
                        if (group.sprites != null) {
                            for (int k = 0; k < group.sprites.length; k++) {
                                if (group.spriteElapsed[k] > group.spriteDelay[k]) {
                                    if (group.sprites[k] != null && !group.sprites[k].isFinished()) {
                                        // The stored position is copied into the sprite on every
                                        // update, so moving a sprite means changing spriteX and
                                        // spriteY rather than the sprite.
                                        group.sprites[k].x = group.spriteX[k];
                                        group.sprites[k].y = group.spriteY[k];
                                        group.sprites[k].update(Screen.frameTime);
                                    }
                                } else if (group.spriteDelay[k] >= 0) {
                                    group.spriteElapsed[k] += Screen.frameTime;
                                }
                            }
                        }
                    }
                }
                // The targeted actor is handled only while no overlay is up and no actor actions
                // are pending, and only when the latch allows it.
                if (!overlayActive && Actor.pendingActions == 0) {
                    if (Actor.target != null) {
                        if (canAdvance) {
                            canAdvance = false;
                            switch (Actor.target.kind) {
                                case 1:
                                    // Kind 1 keeps the latch while talkStage is below 2, or is 2
                                    // with a target state other than 2; talkStage above 2 opens
                                    // panel 17; talkStage 2 with state 2 opens panel 27.
                                    if (Npc.talkStage <= 2 && (Npc.talkStage != 2 || Actor.target.state != 2)) {
                                        canAdvance = true;
                                        break;
                                    }
                                    if (Npc.talkStage > 2) {
                                        setPanel(17, true, false, 0);
                                        break;
                                    }
                                    setPanel(27, true, false, 0);
                                    break;
                                case 2:
                                    // Kind 2 needs two latched passes: the first only arms
                                    // advanceArmed, and a later one calls advanceTutorial.
                                    if (advanceArmed) {
                                        advanceTutorial();
                                        break;
                                    }
                                    advanceArmed = true;
                                    break;
                                case 8:
                                    canAdvance = true;
                                    break;
                                case 16:
                                    if (Actor.target.isDone()) {
                                        canAdvance = true;
                                    }
                                    break;
                                // Other kinds leave the latch cleared, so nothing else happens
                                // until it is set elsewhere.
                                default:
                                    break;
                            }
                        }
                    } else {
                        canAdvance = true;
                    }
                }
                GameLogic.updateMessages();
                // eventState 2 marks a queued event waiting; it is popped only after redrawDelay
                // has dropped below zero.
                if (currentEvent < 0 && eventQueueSize > 0) {
                    eventState = 2;
                    if (redrawDelay < 0) {
                        int nextEvent = eventQueue[0];
                        // Shift-down pop: with the queue [4, 9, 2] and size 3, currentEvent
                        // becomes 4 and the queue becomes [9, 2] with size 2.
                        for (int index = 0; index < eventQueueSize - 1; index++) {
                            eventQueue[index] = eventQueue[index + 1];
                        }
                        eventQueueSize--;
                        currentEvent = nextEvent;
                        int eventId = nextEvent;
                        if (eventCommands[eventId] != null) {
                            eventScrollX = 0;
                            eventScrollY = 0;
                            for (int index = 0; index < eventCommands[eventId].length; index++) {
                                short[] command;
                                switch ((command = eventCommands[eventId][index])[0]) {
                                    // Command 10 scrolls the view to the given x and y, with
                                    // scrollMode set to 1 only during the scroll calls.
                                    case 10:
                                        scrollMode = 1;
                                        eventScrollX = command[1];
                                        eventScrollY = command[2];
                                        scrollToX(eventScrollX);
                                        GameLogic.scrollToY(eventScrollY);
                                        scrollMode = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        GameLogic.clearSelection();
                        GameLogic.stopUnits();
                        // Events whose info column 1 is 0, 136, 78 or 137 end at once with
                        // eventState -1; any other value opens panel 6 and fires event 8.
                        if (eventInfo[currentEvent][1] != 0 && eventInfo[currentEvent][1] != 136 && eventInfo[currentEvent][1] != 78 && eventInfo[currentEvent][1] != 137) {
                            setPanel(6, true, false, 0);
                            triggerEvent(8, false);
                        } else {
                            GameLogic.endEvent();
                            eventState = -1;
                        }
                    }
                }
                if (initDirtyRect) {
                    // Padded camera view, 48 wide on each side and 24 high on each side of the
                    // 400x240 screen: a camera at (100, 50) gives (52, 26, 548, 314).
                    dirtyRect[0] = 0 + cameraX - 48;
                    dirtyRect[1] = 0 + cameraY - 24;
                    dirtyRect[2] = 400 + cameraX + 48;
                    dirtyRect[3] = 240 + cameraY + 24;
                    initDirtyRect = false;
                }
            }
            // Input is read a second time here, after this frame's updates have run.
            GameLogic.updateInput();
        }
        // Drawing: everything inside this block is skipped while drawing is disabled, an overlay
        // is up, or the screen is hidden with an overlay id set.
        if (phase == 2) {
            if (drawEnabled && !overlayActive && (screenVisible || overlayId == -1)) {
                if (!forceRedraw) {
                    // On a forced redraw, the rectangle left by the update phase is used instead
                    // of the layer's.
                    Layer.getDirtyRect(0, dirtyRect);
                }
                // Checked before the camera shift, so a rectangle with any nonzero world corner
                // counts as dirty.
                hasDirtyRect = dirtyRect[0] != 0 || dirtyRect[1] != 0 || dirtyRect[2] != 0 || dirtyRect[3] != 0;
                dirtyRect[0] -= cameraX;
                dirtyRect[1] -= cameraY;
                dirtyRect[2] -= cameraX;
                dirtyRect[3] -= cameraY;
                // merge overlapping rectangles before marking them dirty
                if (rectCount > 0) {
                    for (int index = 0; index < rectCount; index++) {
                        if (rectW[index] != -1) {
                            short left = rectX[index];
                            short top = rectY[index];
                            short width = rectW[index];
                            short height = rectH[index];
                            // Right and bottom come from the unclamped left and top, so clamping
                            // to 0 widens the box rather than moving it.
                            int right = width + left;
                            int bottom = height + top;
                            if (left < 0) {
                                left = 0;
                            }
                            if (top < 0) {
                                top = 0;
                            }
                            for (int other = index + 1; other < rectCount; other++) {
                                if (rectW[other] != -1) {
                                    short otherLeft = rectX[other];
                                    short otherTop = rectY[other];
                                    short otherWidth = rectW[other];
                                    short otherHeight = rectH[other];
                                    int otherRight = otherWidth + otherLeft;
                                    int otherBottom = otherHeight + otherTop;
                                    if (otherLeft < 0) {
                                        otherLeft = 0;
                                    }
                                    if (otherTop < 0) {
                                        otherTop = 0;
                                    }
                                    // When the rectangles overlap, the box grows to cover the
                                    // later one, which is then consumed by setting its width to
                                    // -1; (10,10,20,20) and (25,5,10,10) merge into a 25x25 area
                                    // at (10,5).
                                    if (Screen.intersects(left, top, right, bottom, otherLeft, otherTop, otherRight, otherBottom)) {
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
                                        rectW[other] = -1;
                                    }
                                }
                            }
                            // Later rectangles are compared once, in order, against the growing
                            // box; each surviving box is added as a layer dirty area.
                            Layer.addDirtyRect(0, left, top, right - left, bottom - top);
                        }
                    }
                    rectCount = -1;
                }
                if (hasDirtyRect && !forceRedraw && markerCells != null) {
                    for (int index = 0; index < markerCells.length; index++) {
                        int cellX = Actor.cellX(markerCells[index]);
                        int cellY = Actor.cellY(markerCells[index]);
                        // The upper 16 bits of the cell info identify the group compared with
                        // selectedGroup.
                        int group = Actor.cellInfo(cellX, cellY) >> 16 & 0xffff;
                        int frame = 0;
                        // In battle, unless flag 5 is 2, type 5 uses frame 0 and type 6 frame 1;
                        // otherwise the selected group uses frames 2 and 3; any other marker type
                        // uses frame 0.
                        if (isBattleMode() && getFlagValue(5) != 2) {
                            if (markerTypes[index] == 5) {
                                frame = 0;
                            } else if (markerTypes[index] == 6) {
                                frame = 1;
                            }
                        } else if (selectedGroup == group) {
                            if (markerTypes[index] == 5) {
                                frame = 2;
                            } else if (markerTypes[index] == 6) {
                                frame = 3;
                            }
                        } else if (markerTypes[index] == 5) {
                            frame = 0;
                        } else if (markerTypes[index] == 6) {
                            frame = 1;
                        }
                        Actor.drawSprite(tileGrid[3][33], frame, cellX, cellY, 0);
                    }
                }
                GameLogic.drawObjects();
                if (hasDirtyRect) {
                    GameLogic.drawOverlay();
                }
                // Buffered painting to Screen.graphics starts only after redrawDelay has counted
                // below zero; until then the layer is painted with no graphics target.
                if (redrawDelay < 0) {
                    bufferedDraw = true;
                    Layer.paint(Screen.graphics, 0, 0, 0);
                } else {
                    bufferedDraw = false;
                    Layer.paint(null, 0, 0, 0);
                }
                if (redrawDelay < 0 && !forceRedraw) {
                    Actor.drawAll(Screen.graphics);
                }
                // Each unit's drawn flag is reset every frame so the next draw starts fresh.
                for (int index = 0; index < units.length; index++) {
                    if (units[index] != null) {
                        units[index].drawn = false;
                    }
                }
                if (Actor.redrawAll) {
                    Actor.redrawAll = false;
                }
                // Zeroing the rectangle means the next frame is dirty only if the layer or the
                // update phase reports new changes.
                dirtyRect[0] = 0;
                dirtyRect[1] = 0;
                dirtyRect[2] = 0;
                dirtyRect[3] = 0;
                if (redrawDelay >= 0) {
                    redrawDelay--;
                }
                // The cursor is drawn outside battle, or when no event is active, or when the
                // active event's info column 1 is 78 or 137, and only if it is enabled, has a
                // target and GameLogic shows it.
                if (GameLogic.isCursorVisible() && (!isBattleMode() || activeEvent <= -1 || eventInfo[activeEvent][1] == 78 || activeEvent <= -1 || eventInfo[activeEvent][1] == 137) && cursorEnabled && cursorTarget != null) {
                    // Bounds are read as left, top, right, bottom, and the shift binds after the
                    // subtraction: bounds (100,40,140,80) give x 120 and y 40.
                    int cursorX = cursorTarget.bounds[0] + (cursorTarget.bounds[2] - cursorTarget.bounds[0] >> 1);
                    int cursorY = cursorTarget.bounds[1];
                    if (cursorTarget.kind == 13) {
                        // Kind 13 places the cursor half a height above the top (y 20 in that
                        // example); direction 0 gives y 60, 1 gives x 100 and y 60, 2 gives y 80,
                        // and 3 gives x 130 and y 60.
                        cursorY -= cursorTarget.bounds[3] - cursorTarget.bounds[1] >> 1;
                    } else {
                        switch (cursorDirection) {
                            case 0:
                                cursorY += cursorTarget.bounds[3] - cursorTarget.bounds[1] >> 1;
                                break;
                            case 1:
                                cursorX = cursorTarget.bounds[0];
                                cursorY += cursorTarget.bounds[3] - cursorTarget.bounds[1] >> 1;
                                break;
                            case 2:
                                cursorY += cursorTarget.bounds[3] - cursorTarget.bounds[1];
                                break;
                            case 3:
                                cursorX = cursorTarget.bounds[2] - (cursorTarget.bounds[2] - cursorTarget.bounds[0] >> 2);
                                cursorY += cursorTarget.bounds[3] - cursorTarget.bounds[1] >> 1;
                                break;
                            default:
                                break;
                        }
                    }
                    cursor.x = cursorX;
                    cursor.y = cursorY;
                    cursor.draw();
                    cursorDrawn = true;
                }
                for (int index = 0; index < effects.length; index++) {
                    if (effects[index] != null) {
                        EffectGroup group;
                        if ((group = effects[index]).animations != null) {
                            for (int k = 0; k < group.animations.length; k++) {
                                if (group.animElapsed[k] > group.animDelay[k] && !group.animations[k].isFinished()) {
                                    int x = group.animX[k];
                                    int y = group.animY[k];
                                    boolean flipped = group.animFlipped[k];
                                    // With no sheet types, every animation draws from tileGrid[3];
                                    // otherwise frame -1 skips the entry, type 0 draws from
                                    // tileGrid[3] and any other type from tileGrid[1].
                                    if (group.animSheetType == null) {
                                        group.animations[k].draw(Screen.graphics, tileGrid[3][group.animImageIds[k]], group.animFrames[k], x, y, flipped, group.animModes[k]);
                                    } else if (group.animFrames[k] != -1) {
                                        if (group.animSheetType[k] == 0) {
                                            group.animations[k].draw(Screen.graphics, tileGrid[3][group.animImageIds[k]], group.animFrames[k], x, y, flipped, group.animModes[k]);
                                        } else {
                                            group.animations[k].draw(Screen.graphics, tileGrid[1][group.animImageIds[k]], group.animFrames[k], x, y, flipped, group.animModes[k]);
                                        }
                                    }
                                }
                            }
                        }
                        if (group.sprites != null) {
                            for (int k = 0; k < group.sprites.length; k++) {
                                if (group.spriteElapsed[k] > group.spriteDelay[k] && !group.sprites[k].isFinished()) {
                                    group.sprites[k].draw();
                                }
                            }
                        }
                    }
                }
            }
            // In battle, the frames while redrawDelay is -1 or more end here after one more
            // decrement: starting from 1, the frame that enters with 1 and the frame that enters
            // with -1 both stop here, and the one after draws the full interface.
            if (isBattleMode() && redrawDelay >= -1) {
                redrawDelay--;
                return;
            }
            if (isBattleMode()) {
                // Battle panels 37 and 39 are enabled only while no overlay is active.
                setPanelEnabled(37, !overlayActive);
                setPanelEnabled(39, !overlayActive);
            }
            Actor.endFrame();
            drawInterface();
            if (showStatus) {
                GameLogic.drawStatus();
            }
            if (Npc.pendingCount > 0) {
                Npc.processPending();
            }
            // Any of flags 136, 78 or 137 set to 1 hides panel 39 after the interface has been
            // drawn.
            if (getFlagValue(136) == 1 || getFlagValue(78) == 1 || getFlagValue(137) == 1) {
                setPanel(39, false, false, 0);
            }
        }
        // Leaving hides panels 37, 39, 40 and 42 and clears all NPCs.
        if (phase == 3) {
            setPanel(37, false, false, 0);
            setPanel(39, false, false, 0);
            setPanel(40, false, false, 0);
            setPanel(42, false, false, 0);
            Npc.clearAll();
        }
        // Resume: releases the pointer at (0,0) and resets keys so no input carries over from
        // before the suspension.
        if (phase == 4) {
            screenVisible = true;
            GameScene.resumed = true;
            pointerReleased(0, 0);
            Screen.resetKeys();
            // In battle with the cursor off, the menu opens only when none of the listed event
            // flags is set.
            if (isBattleMode() && !cursorEnabled && !eventFlags[15] && !eventFlags[12] && !eventFlags[11] && !eventFlags[13] && !eventFlags[14] && !eventFlags[6] && !eventFlags[16] && !eventFlags[35]
                    && !eventFlags[8] && !eventFlags[34] && !eventFlags[33] && !eventFlags[7] && !eventFlags[38] && !eventFlags[29] && !eventFlags[3] && !eventFlags[7] && !eventFlags[32]
                    && !eventFlags[17] && !eventFlags[1] && !eventFlags[0] && !eventFlags[36] && !eventFlags[26]) {
                GameLogic.setMenuOpen(true);
            }
        }
        // The animation of sprite 19 in group 3 starts only when that sprite is visible and not
        // already animating, so repeated calls do not restart it.
        if (phase == 5 && isSpriteVisible(3, 19) && !GameLogic.isSpriteAnimating(3, 19)) {
            GameLogic.startSpriteAnimation(3, 19);
        }
    }
}
