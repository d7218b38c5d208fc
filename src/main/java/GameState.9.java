import javax.microedition.lcdui.Graphics;

/**
 * All state is static, and runPhase is the single entry that moves it through enter, update,
 * paint, leave and resume.
 */
public class GameState extends Display2 implements Drawable, Drawable2, Tickable {
    public static boolean cheatEnabled;
    public static boolean clearPendingImage = false;
    public static long lastFrameTimeMs;
    public static long elapsedTime;
    public static long elapsedTime2;
    public static boolean active = false;
    public static int gameMode;
    public static int mode;
    public static int count;
    public static boolean dirty;
    public static int pendingAction = -1;
    /**
     * Set to 1 only while a script command 10 runs from the event queue.
     */
    public static byte phase = 0;
    public static Sprite[][] sprites;
    static short lastKey = -1;
    static short lastMapY = -1;
    public static short[] tileData = new short[1600];
    public static short maxEnergy = 150;
    public static boolean bossActive;
    public static int cooldown = -1;
    public static int currentChannel = 0;
    public static int menuLevel = 0;
    static byte inputMode = 0;
    public static boolean fadeOut = false;
    public static boolean firstShow = true;
    public static int focusIndex = -1;
    static int camX = 0;
    static int camY = 0;
    static int[] scrollX = new int[2];
    static int[] scrollY = new int[2];
    static int mapPixelW;
    static int mapPixelH;
    static int mapCols;
    static byte[] dataBuffer1;
    static byte[] cellBuffer;
    static byte[] dataBuffer3;
    static int frameIndex;
    static int frameCount;
    static int[][] flagGrid;
    public static int focusedSlot = -1;
    public static boolean autoAttack;
    public static boolean animationDone;
    static final short[][] emptyRoutes = {new short[0], new short[0]};
    public static int lastEvent;
    private static int nextSpawnTime = -1;
    private static int spawnCounter = -1;
    public static int kills = 0;
    public static byte debugLevel = 0;
    public static boolean showMenu = false;
    public static boolean hasPending;
    public static boolean stunned = false;
    public static boolean loaded = false;
    public static byte stunTimer = 0;
    public static int hitCount = 0;
    private static boolean firstFrame = true;
    private static boolean initFlag = true;
    /**
     * Holds left, top, right and bottom of the region to redraw, and is zeroed at the end of each
     * paint.
     */
    static int[] viewBounds = new int[4];
    public static byte attackMode = 0;
    public static byte[] itemKinds = null;
    public static byte[] itemData = null;
    public static short[] cachedPalette = null;
    public static int ticks = 0;
    private static byte lastCursorKey = -1;
    private static int idleTimer = 0;
    public static boolean running = true;
    public static int comboCount = 0;
    public static boolean inputLocked;
    public static int waitTimer = 0;
    public static int lastX = 0;
    public static byte difficulty = 0;
    public static byte betState = 0;
    public static int phaseTimer = 0;
    static byte betIndex = 0;
    public static boolean readyFlag;
    public static boolean confirmed;
    static boolean cheatActive;
    public static boolean menuOpen;
    public static int spriteCount;
    private static short[] spriteX;
    private static short[] spriteY;
    private static short[] spriteType;
    private static short[] spriteFrame;
    static int miscCount;
    static Unit[] entityArray;
    static Unit[] entityList;
    static SaveData playerState;
    static int[] queue;
    static int queueSize;
    static int currentEvent;
    static int targetIndex;
    public static int currentScene;
    public static byte pendingEntry;
    static short[][] entries;
    static short[][][] scriptTable;
    public static boolean canSave;
    public static boolean needsRedraw;
    static boolean noInput;
    static Animation cursorSprite;
    static boolean targetVisible;
    static Unit targetEntity;
    static int targetSide;
    public static boolean cursorShown;
    public static Unit selectedEntity;
    static int pendingFlag;
    public static byte[] extraData;
    public static int extraIndex;
    static byte[] saveData;
    public static int scriptArg1;
    public static int scriptArg2;
    public static final int[] hudLayout;
    public static int screenIndex;
    public static byte lastAction;
    static boolean pendingInit;
    static boolean[] activeFlags;
    static int[][] curEvent;
    static int cameraDelay;
    private static long lastTime;
    static boolean busy;
    static boolean reloadFlag;
    public static boolean resumed;
    static boolean restartFlag;
    private static EffectSet[] layers;
    public static int cursorX;
    public static int cursorY;
    static boolean cursorActive;
    static int cursorOffset;
    public static int currentKey;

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
            // only when earlier work left it true and Unit.lastMode is 0.
            if (readyFlag && Unit.lastMode == 0) {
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
            if (isConnected()) {
                setActive(39, true);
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
            MenuScreen.updateFlagAU();
            // Both counters must reach their targets from the difficulty row of table 20.
            // stats[18] is compared with entry 17, and stats[19] with entry 19.
            boolean goalReached = playerState.stats[18] >= getTable(20)[difficulty][17]
                    && playerState.stats[19] >= getTable(20)[difficulty][19];

            if (goalReached) {
                // Because of short-circuiting, phaseTimer counts down here only while betState and
                // betIndex are both 1.
                if (betState == 1 && betIndex == 1 && (phaseTimer -= Display2.frameDelta) <= 0) {
                    endRound(false);
                }
            } else if (isConnected() && Unit.facing3 > 0) {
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
                Unit.tickTimers();
                MenuScreen.updateFrame();
                Unit.updateAll();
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
                        Unit.selectNext();
                    }

                    Unit.tickTimers();
                    MenuScreen.updateFrame();
                    Unit.updateAll();
                    MenuScreen.updateEntries();

                    if (Unit.debugMode && !isVisible(3, 16) && isConnected()) {
                        statusOf(137);
                    }

                    if (statusOf(137) == 1 && Unit.debugMode) {
                        setEnabled(3, 14, true);
                        setEnabled(3, 16, true);
                        setEnabled(3, 15, false);
                        if (Unit.blocked) {
                            MenuScreen.setCellFlag(3, 14, true);
                        } else {
                            MenuScreen.setCellFlag(3, 14, false);
                        }
                    } else {
                        boolean counterShown = isConnected() && hasCounter();

                        if (Unit.debugMode && !counterShown) {
                            if (Unit.paused2) {
                                setEnabled(3, 15, true);
                            } else {
                                setEnabled(3, 15, false);
                            }
                            setEnabled(3, 14, true);
                            setEnabled(3, 16, true);

                            if (Unit.blocked) {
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

                    if (Unit.phase2 == 1) {
                        byte[] record;
                        // The CHARACTER record is read in a fixed order. It holds one byte per
                        // tile flag, two bytes per saved position, one length byte followed by
                        // that many extra bytes, then one byte per saveData entry. With 50 tile
                        // flags and 4 positions, the length byte sits at offset 58.
                        if ((record = Display2.loadRecord("CHARACTER")) != null) {
                            Unit.defaultLayer = 0;
                            int pos = 0;
                            for (int k = 0; k < Unit.tileFlags.length; k++) {
                                Unit.tileFlags[k] = record[pos];
                                pos++;
                            }

                            for (int k = 0; k < Unit.savedPositions.length; k++) {
                                Unit.savedPositions[k] = Display2.readShort(record, pos);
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
                            Unit.defaultLayer = 1;
                        }

                        if (Unit.defaultLayer == 0) {
                            byte b = 0;
                            for (int k = 0; k < Unit.tileFlags.length; k++) {
                                // every 25th entry starts a new character slot
                                if (k == b * 25) {
                                    // Slot 0 is spawned whenever the game is connected. Later
                                    // slots are spawned only when their first flag is nonzero.
                                    if ((Unit.tileFlags[b * 25] != 0 || k == 0) && isConnected()) {
                                        Unit unit;
                                        (unit = Unit.spawnDefaultUnit(k, 0)).loadState();
                                        updateSelection(true, unit, (byte) 0);
                                    }
                                    b++;
                                }
                            }
                            // Setting this back to 1 lets the spawn logic below run and keeps the
                            // slots from being spawned again.
                            Unit.defaultLayer = 1;
                        }

                        byte[] consumables = Display2.loadRecord("CONSUMABLE");
                        int pos = 0;
                        // The first byte holds the count, and the loop increments pos before
                        // reading, so data starts at offset 1. A count of 4 reads offsets 1 to 4.
                        if (consumables != null) {
                            Unit.buffer2 = new byte[consumables[0]];
                            for (int k = 0; k < Unit.buffer2.length; k++) {
                                pos++;
                                Unit.buffer2[k] = consumables[pos];
                            }
                        } else {
                            // Without a record, the existing buffer2 is refilled with zeros except
                            // entry 9, which gets 3. The defaults are then saved at once.
                            for (int k = 0; k < Unit.buffer2.length; k++) {
                                if (k == 9) {
                                    Unit.buffer2[k] = 3;
                                } else {
                                    Unit.buffer2[k] = 0;
                                }
                            }

                            MenuScreen.saveConsumables();
                        }

                        byte[] attraction;
                        if ((attraction = Display2.loadRecord("KEYATTRACTION")) != null) {
                            int k = 0;
                            // KEYATTRACTION holds one byte per keyAttraction entry followed by one
                            // byte for lastAction. The two board cells cast below must hold Unit2
                            // instances.
                            for (int m = 0; m < Unit2.keyAttraction.length; m++) {
                                Unit2.keyAttraction[m] = attraction[k];
                                k++;
                            }

                            lastAction = attraction[k];
                            ((Unit2) Unit.board[0][1][6]).applyAttraction();
                            ((Unit2) Unit.board[0][1][8]).applyAttraction();
                        } else if (inputMode == 1) {
                            // This reset happens only when there is no record and inputMode is 1.
                            // inputMode is then cleared, so it happens once.
                            Unit2.resetAttraction();
                            inputMode = 0;
                        }
                        // Clearing phase2 makes the record loading above run once per request.
                        Unit.phase2 = 0;

                        if (!isConnected()) {
                            cursorActive = false;
                        }
                    }
                    if (Unit.defaultLayer == 1) {
                        if (nextSpawnTime == -1) {
                            nextSpawnTime = Display2.randomRange(1000, 5000);
                        }
                        // Offline the cap stays 100; online it depends on stats[7].
                        int limit = 100;
                        short s = playerState.stats[7];
                        if (isConnected()) {
                            if (s > 0) {
                                limit = 4;
                            } else if (s >= 20) {
                                limit = 3;
                            } else if (s >= 10) {
                                limit = 2;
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
                                        selectedEntity = Unit.createUnit(kinds[k], (byte) 0, 44, columns[k], rows[k]);
                                    } else {
                                        Unit.createUnit(kinds[k], (byte) 0, 44, columns[k], rows[k]);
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
                // Every 200 counted updates facing3 advances by one until it reaches Unit.stance.
                if (isConnected() && Unit.facing3 < Unit.stance) {
                    if (idleTimer >= 200) {
                        Unit.refreshSelection();
                        Unit.facing3++;
                        idleTimer = 0;
                    } else if (!inputLocked) {
                        idleTimer++;
                    }
                }

                if (!isActive(22)) {
                    boolean freeCursor;

                    if (!isConnected()) {
                        freeCursor = false;
                    } else if (Unit2.markerCount > 0 && statusOf(136) == 1 && !isActive(29)) {
                        cursorX = Unit2.markerX - camX;
                        cursorY = Unit2.markerY - camY;
                        freeCursor = false;
                    } else if (statusOf(137) == 1 && targetVisible) {
                        Unit unit;
                        // Shift binds looser than plus, so this is the midpoint of bounds[0] and
                        // bounds[2]. With 20 and 60 the cursor x is 40.
                        cursorX = (unit = Unit.board[0][1][0]).bounds[0] + unit.bounds[2] >> 1;
                        // With bounds[1] at 40 and bounds[3] at 80 this gives 40 + 40 - 10 = 70.
                        cursorY = unit.bounds[1] + (unit.bounds[3] >> 1) - (unit.bounds[1] >> 2);
                        freeCursor = false;
                    } else if (Unit.held != null && cursorActive) {
                        if (Unit.lastMode == 1
                                || Unit.lastMode == 2 && Unit.difficulty == 0) {
                            // i is one and a half frame widths and k is half the frame height. A
                            // frame 20 wide and 16 high gives i = 30 and k = 8.
                            int i = sprites[3][Unit.held.anchorX].frameWidth(Unit.held.anchorY);
                            i += i / 2;
                            int k = sprites[3][Unit.held.anchorX].frameHeight(Unit.held.anchorY) / 2;

                            // The first direction press in mode 2 flips Unit.difficulty to 1. The
                            // cursor still moves on this update, but from the next one the mode
                            // check above fails for mode 2 and the free cursor handling below
                            // takes over.
                            if (Unit.lastMode == 2 && Unit.difficulty == 0
                                    && (Display2.isKeyDown(3) || Display2.isKeyDown(10) || Display2.isKeyDown(4)
                                    || Display2.isKeyDown(12) || Display2.isKeyDown(1) || Display2.isKeyDown(8)
                                    || Display2.isKeyDown(2) || Display2.isKeyDown(14) || Display2.isKeyDown(7)
                                    || Display2.isKeyDown(9) || Display2.isKeyDown(13) || Display2.isKeyDown(15))) {
                                Unit.difficulty = 1;
                            }

                            // move the cursor while it stays on screen, otherwise pan the view
                            if (Display2.isKeyDown(3) || Display2.isKeyDown(10)) {
                                if (Unit.held.posX - camX > 0) {
                                    cursorX -= 12;
                                } else {
                                    MenuScreen.setPanOffset(0);
                                }
                            } else if (Display2.isKeyDown(4) || Display2.isKeyDown(12)) {
                                if (128 > Unit.held.posX - camX + i) {
                                    cursorX += 12;
                                } else {
                                    MenuScreen.setPanOffset(1);
                                }
                            } else if (Display2.isKeyDown(1) || Display2.isKeyDown(8)) {
                                if (Unit.held.posY - camY - k > 0) {
                                    cursorY -= 12;
                                } else {
                                    MenuScreen.setPanOffset(2);
                                }
                            } else if (Display2.isKeyDown(2) || Display2.isKeyDown(14)) {
                                if (160 > Unit.held.posY - camY + k) {
                                    cursorY += 12;
                                } else {
                                    MenuScreen.setPanOffset(3);
                                }
                            } else if (Display2.isKeyDown(7)) {
                                // Diagonals step both axes only when both edges leave room.
                                // Otherwise they pan only vertically: up for the upper diagonals,
                                // down for the lower ones.
                                if (Unit.held.posY - camY - k > 0 && Unit.held.posX - camX > 0) {
                                    cursorY -= 12;
                                    cursorX -= 12;
                                } else {
                                    MenuScreen.setPanOffset(2);
                                }
                            } else if (Display2.isKeyDown(9)) {
                                if (Unit.held.posY - camY - k > 0 && 128 > Unit.held.posX - camX + i) {
                                    cursorY -= 12;
                                    cursorX += 12;
                                } else {
                                    MenuScreen.setPanOffset(2);
                                }
                            } else if (Display2.isKeyDown(13)) {
                                if (160 > Unit.held.posY - camY + k && Unit.held.posX - camX > 0) {
                                    cursorY += 12;
                                    cursorX -= 12;
                                } else {
                                    MenuScreen.setPanOffset(3);
                                }
                            } else if (Display2.isKeyDown(15)) {
                                if (160 > Unit.held.posY - camY + k && 128 > Unit.held.posX - camX + i) {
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

                        if (cursorX >= 10 && cursorX <= Drawable2.SCREEN_WIDTH - 15 && cursorY >= 40) {
                            int y = cursorY;
                            int height = Drawable2.SCREEN_HEIGHT;
                        }
                    }
                }

                MenuScreen.clearMarkedFlags();
                MenuScreen.processPending2();
                for (int i = 0; i < layers.length; i++) {
                    if (layers[i] != null) {
                        EffectSet layer;
                        if ((layer = layers[i]).animations != null) {
                            for (int j = 0; j < layer.animations.length; j++) {
                                // An animation starts only once its timer is strictly above its
                                // delay. With delay 300 and frameDelta 100 the timer reaches 400
                                // after four updates, and advancing begins on the fifth.
                                if (layer.animTimers[j] > layer.animDelays[j]) {
                                    if (!layer.animations[j].hasEnded()) {
                                        layer.animations[j].advance(Display2.frameDelta);
                                    }
                                } else if (layer.animDelays[j] >= 0) {
                                    layer.animTimers[j] += Display2.frameDelta;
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
                        if (layer.effects != null) {
                            for (int j = 0; j < layer.effects.length; j++) {
                                if (layer.effectTimers[j] > layer.effectDelays[j]) {
                                    if (layer.effects[j] != null && !layer.effects[j].isStopped()) {
                                        Animation effect = layer.effects[j];
                                        // The effect position is copied from effectX and effectY
                                        // before each step, so those arrays decide where it sits.
                                        effect.x = layer.effectX[j];
                                        effect.y = layer.effectY[j];
                                        layer.effects[j].step(Display2.frameDelta);
                                    }
                                } else if (layer.effectDelays[j] >= 0) {
                                    layer.effectTimers[j] += Display2.frameDelta;
                                }
                            }
                        }
                    }
                }

                if (!busy && Unit.lastMode == 0) {
                    if (Unit.activeActor != null) {
                        if (!Unit.debugMode && Unit.phase != 1 && readyFlag) {
                            readyFlag = false;
                            // readyFlag is cleared first, and each case decides whether to restore
                            // it. Kinds other than 1, 8 and 16 leave it false.
                            switch (Unit.activeActor.kind2) {
                                case 1:
                                    // Stage 1 or 2 sets readyFlag, except stage 2 with kind 2,
                                    // which raises flag 27. Any stage above 2 raises flag 17.
                                    if (Unit2.stageLevel <= 2 && (Unit2.stageLevel != 2
                                            || Unit.activeActor.kind != 2)) {
                                        readyFlag = true;
                                    } else if (Unit2.stageLevel > 2) {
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
                                    if (Unit.activeActor.isFinished()) {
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
                                        MenuScreen.applyScriptValue(scriptArg2);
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
            MenuScreen.updateFlagAU();
        }

        if (step == 2) {
            if (running && !isActive(7)) {
                // Key 16 acts only while currentKey is 6 and dropMode is 2. Keys are reset before
                // the selection so the press is not handled again.
                if (Display2.isKeyPressed(16) && currentKey == 6
                        && !isVisible(3, 15) && !noInput && Unit.dropMode == 2) {
                    Display2.resetKeys();
                    if (isVisible(6, 6)) {
                        pendingFlag = 1;
                        MenuScreen.setSelection(6, 6);
                        if (isVisible(5, 3)) {
                            applyActive(40, false, false);
                        }
                    }
                }

                if (Display2.isKeyPressed(17) && isConnected()
                        && isVisible(2, 0)
                        && (currentKey != 49 && currentKey != 44)) {
                    MenuScreen.setSelection(2, 0);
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
                        int screenX = Unit.mapToScreenX(cachedPalette[n]);
                        int screenY = Unit.mapToScreenY(cachedPalette[n]);
                        // The cell key is the upper 16 bits of the cell value and is compared with
                        // lastCursorKey.
                        int cellKey = Unit.cellValueAt(screenX, screenY) >> 16 & 0xFFFF;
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

                        Unit.drawSpriteWithFlag(sprites[3][33], frame, screenX, screenY, 0);
                    }
                }

                if (!reloadFlag) {
                    for (int n = 0; n < miscCount; n++) {
                        if (entityList[n] != null) {
                            entityList[n].drawSelf();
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
                    Unit.tickAll();
                }

                Unit[] units = entityArray;
                int length = units.length;
                for (int n = 0; n < length; n++) {
                    if (units[n] != null) {
                        units[n].boundsDirty = false;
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
                    if (targetEntity.kind2 == 13) {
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
                        EffectSet layer;
                        if ((layer = layers[j]).animations != null) {
                            for (int k = 0; k < layer.animations.length; k++) {
                                // As in the update, an animation is drawn only while it is past
                                // its delay and not ended.
                                if (layer.animTimers[k] > layer.animDelays[k] && !layer.animations[k].hasEnded()) {
                                    int n = layer.animX[k];
                                    int b = layer.animY[k];
                                    boolean flipped = layer.animFlips[k];
                                    if (layer.animSheets == null) {
                                        layer.animations[k].paint(Display2.graphics, sprites[3][layer.animSpriteIds[k]], layer.animFrames[k], n, b, flipped, layer.animModes[k]);
                                    } else if (layer.animFrames[k] != -1) {
                                        if (layer.animSheets[k] == 0) {
                                            layer.animations[k].paint(Display2.graphics, sprites[3][layer.animSpriteIds[k]], layer.animFrames[k], n, b, flipped, layer.animModes[k]);
                                        } else {
                                            layer.animations[k].paint(Display2.graphics, sprites[1][layer.animSpriteIds[k]], layer.animFrames[k], n, b, flipped, layer.animModes[k]);
                                        }
                                    }
                                }
                            }
                        }

                        if (layer.effects != null) {
                            for (int k = 0; k < layer.effects.length; k++) {
                                if (layer.effectTimers[k] > layer.effectDelays[k] && !layer.effects[k].isStopped()) {
                                    layer.effects[k].draw();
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
                } else if (Unit.dropMode != 0 && cursorActive) {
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
                setActive(39, !busy);
            }
            Unit.tickAll2();
            drawOverlay();

            if (hasPending) {
                MenuScreen.updateCursor2();
            }
            if (Unit2.markerCount > 0) {
                Unit2.updateMarkers();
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
            Unit2.releaseAll();
        }
        if (step == 4) {
            resumed = true;
            firstShow = true;
            // When flag 29 is set, hudLayout index 1 is used if status 136 is 1. Otherwise index 0
            // is used and index 1 is cleared.
            if (isActive(29)) {
                if (statusOf(136) == 1) {
                    screenIndex = 1;
                } else {
                    screenIndex = 0;
                    MenuScreen.setGroupFlag(39, hudLayout[1], false);
                }
                MenuScreen.setGroupFlag(39, hudLayout[screenIndex], true);
            }

            if (isActive(3)) {
                extraIndex = 1;
                MenuScreen.setGroupFlag(9, 3 + extraIndex, true);
                MenuScreen.setGroupFlag(9, 3, false);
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
                MenuScreen.setGroupFlag(25, 4, true);
                MenuScreen.setGroupFlag(25, 3, false);
            }
        }
    }
}
