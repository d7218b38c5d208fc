/**
 * Moves, animates and scripts one on-map actor, and runs the commands it is given. updateBehavior
 * is driven by BaseCanvas.frameTime. It moves an idle actor by its velocity and turns it at the
 * camera edges, then either steps its action (behavior 0) or runs a long chain: sprite placement,
 * a queued cell-by-cell path, timed actions, alert timers and staged sequences keyed on
 * GameScreen.activeTab and the shared cursorX2. executeCommand reads a command type from
 * tileAt(stepY, 1) and sets up animations, owner links and partner actors that later updates act
 * on. Many statics, such as actorGrid, cursorX2, alertLevel and defenseCount, are shared by every
 * actor.
 */
public class Actor implements GameConstants, StartupCheck {
    /**
     * Queue of step codes (0 up, 1 down, 2 left, 3 right) read by the path follower; set to null
     * once the last one is consumed.
     */
    public byte[] cachedBytes;
    /**
     * Number of valid codes in cachedBytes; path following runs only while this is above 0, and it
     * is reset to 0 when the queue is used up.
     */
    private short health2 = 0;
    /**
     * Index of the next step code to read. At 0 there is no target cell yet, so the first step is
     * taken at once.
     */
    private byte flagBits = 0;
    /**
     * Target cell as {column, row}; the next step is read when screenToCol/screenToRow of the
     * position equal it.
     */
    private short[] path = new short[2];
    public static Actor current;
    /**
     * Read here as [scene][group][slot], for example actorGrid[0][1][i] for owner units and
     * actorGrid[sceneIndex][0][i] for partners.
     */
    public static Actor[][][] actorGrid;
    public static byte phase3;
    public static byte facing3;
    public static byte[] animTable;
    public static short[] levelTable;
    static byte flagByte;
    public byte kind2 = -1;
    public byte level = 0;
    /**
     * Stage of the kind-0 sequence near the end of updateBehavior, moving 0 → 1 → 2 → 3; no branch
     * acts on 3.
     */
    private byte phase = 0;
    /**
     * Kind that was just reached in the activeTab sequence; the actor whose kind2 equals it is
     * selected on its next update, and the value is set back to -1.
     */
    public static byte cursorX2;
    public static byte attackFlag2;
    public static byte idleFlag;
    public static byte animFrame;
    public static byte dropFlag;
    public static int tick;
    private static int savedCount;
    byte action;
    public static boolean paused;
    public static byte[] cellData;
    public static byte[] frameData;
    public static byte[] pixelsC;
    public static byte[] buildingData;
    /**
     * Kind whose bodyFrames highlight is shown while paused2 is set.
     */
    private static int highlightIndex;
    /**
     * Set when command type 4 shows a body frame; while false, every update clears the bodyFrames
     * animation with (-1, -1).
     */
    public static boolean paused2;
    public static Unit cursorUnit;
    public static Unit hoverActor;
    public static Unit hero;
    public static boolean blocked;
    private static int attackPoints;
    /**
     * Shared countdown in frame-time units, started at 8000 by the kind-0 sequence; channel 13 is
     * selected on the update that takes it to 0 or below.
     */
    private static int hitCount;
    private static int defenseCount;
    int actionCount = 0;
    public static byte kind;
    public static Unit pendingUnit;
    private int buildTimeout = 10000;
    /**
     * Only decremented by frameTime in the non-zero behavior branch.
     */
    private int maxTime = 120000;
    /**
     * Reload value for remainingTime after an alert fires or a random roll fails.
     */
    private int defaultTime = 60500;
    /**
     * Shared count of random alerts, capped at 1 + animFrame / 2 (integer division).
     */
    public static byte alertLevel;
    /**
     * Countdown to the timed alert (alertMode 2) or the random alert roll; it starts at
     * defaultTime.
     */
    private int remainingTime = defaultTime;
    /**
     * Gate for the free-movement step, which runs only while this is 0. The step sets it to 1 and
     * the decrement that follows brings it back to 0 within the same call.
     */
    private byte direction;
    /**
     * When true the free-movement step is skipped; set by command types 0 and 4 and when a path
     * ends.
     */
    boolean active;
    boolean active2;
    byte stepX;
    /**
     * Current command code: -1 means none, 100 marks a timed action in progress (stepAction is
     * skipped), and 102 and 103 are special types.
     */
    byte stepY;
    long lastTick;
    Unit owner;

    private static long elapsed3;
    private static int[] bufX;
    private static int[] bufY;
    static byte cursorX;


    /**
     * Compared with fixed values. With 77 the actor ignores camera edges and wander, and 69, 76
     * and 77 pick the altSprite animation in mode 5.
     */
    int targetX = -1;
    int iconId = -1;

    byte facing;
    int lastMode = -1;

    int cellX;
    int posX;
    int posY;
    Sprite2 sprite;
    Sprite2 altSprite;
    boolean alerted = false;
    private Sprite2 bodyFrames;
    private Sprite2 extra;
    Sprite frame;

    /**
     * Value of elapsedTicks when command 102 ran.
     */
    long expiry = 0L;
    /**
     * Table value times 1000 set by command 102, e.g. 5 gives 5000.
     */
    int counter = 0;
    byte lastCmd = 0;
    long startTime;
    private static byte alertMode;
    /**
     * bounds[3] - bounds[1] is the height used to raise altSprite above the actor.
     */
    int[] bounds = new int[4];
    protected byte pointerCode;
    boolean busy;
    /**
     * Movement state. 0 takes the short stepAction branch. For facing, 1 maps to code 3, 2 to 1, 4
     * to 4 and anything else to 2.
     */
    int behavior;

    private int velocityX;
    private int velocityY;

    byte stateFlag = 0;

    /**
     * Runs one update of this actor. All timers subtract BaseCanvas.frameTime, so it is meant to
     * be called once per frame for each actor.
     */
    private void updateBehavior() {
        if (!active && direction == 0) {
            // Together with the unconditional step below, this moves the actor by twice its
            // velocity whenever the screen is not busy and kind2 is set.
            if (!GameScreen.isBusy() && kind2 != -1) {
                posX += velocityX;
                posY += velocityY;
            }

            // The view is taken as 320 by 240 from (cameraX, cameraY). Edges are tested in order
            // right, left, top, bottom, so only the first that matches applies; a top-right corner
            // is handled as the right edge. Each edge picks one of two states by choice, and any
            // other value of choice leaves the state unchanged.
            if (GameScreen.sceneIndex != 0) {
                int choice = BaseCanvas.randomInt(0, 2);
                if (posX >= GameScreen.cameraX + 320 && targetX != 77) {
                    switch (choice) {
                        case 0:
                            setState(4);
                            break;
                        case 1:
                            setState(2);
                    }
                } else if (posX <= GameScreen.cameraX && targetX != 77) {
                    switch (choice) {
                        case 0:
                            setState(1);
                            break;
                        case 1:
                            setState(3);
                    }
                } else if (posY <= GameScreen.cameraY && targetX != 77) {
                    switch (choice) {
                        case 0:
                            setState(4);
                            break;
                        case 1:
                            setState(3);
                    }
                } else if (posY >= GameScreen.cameraY + 240 && targetX != 77) {
                    switch (choice) {
                        case 0:
                            setState(1);
                            break;
                        case 1:
                            setState(2);
                    }
                }
            }

            posX += velocityX;
            posY += velocityY;
            direction = 1;
        }

        if (direction > 0) {
            --direction;
        }

        // Behavior 0 only steps the action. If the action is 7 while the screen is busy and panel
        // 11 is closed, it opens panel 11 for this kind.
        if (behavior == 0) {
            if (kind2 != -1 && stepY != -1) {
                stepAction();
                if (action == 7 && GameScreen.isBusy() && kind == 2 && !GameScreen.isActive(11) && GameScreen.isSelected(137) != 1) {
                    GameScreen.cursorX = 1;
                    GameScreen.facingDirection = kind2;
                    GameScreen.setActive(11, true);
                    GameScreen.activate(11);
                    // Row kind2 of unitStats supplies cells (5,5) and (5,6) of table 39 from
                    // columns 4 and 5, and a name id from column 2.
                    int cellValue5 = GameScreen.unitStats[kind2][4];
                    int cellValue6 = GameScreen.unitStats[kind2][5];
                    int nameId = GameScreen.unitStats[kind2][2];
                    GameScreen.setCellValue(39, 5, 5, cellValue5);
                    GameScreen.setCellValue(39, 5, 6, cellValue6);
                    GameScreen.setCellLabel(39, 1, "" + GameScreen.lookupString(nameId, 1) + "\n" + GameScreen.formatLabel(112));
                    GameScreen.selectTarget(true, this, (byte) 0);
                }
            }
        } else {
            if (!GameScreen.isBusy()) {
                // Completes the hand-off from the activeTab sequence: only the actor whose kind
                // was marked gets selected, and clearing the mark lets the next stage match.
                if (cursorX2 == kind2 && cursorX2 != -1) {
                    selectWithSound(this, false);
                    cursorX2 = -1;
                    return;
                }

                // Scripted sequence: each step waits for the next unit kind in order
                if (GameScreen.activeTab > 0 && GameScreen.activeTab < 100) {
                    // Shared counter, so every actor update in this branch advances it by one; on
                    // reaching 100 this actor heads for the first slot anchor. Example: 98 → 99,
                    // then the next update gives 100 and calls setTarget.
                    ++GameScreen.activeTab;
                    if (GameScreen.activeTab == 100) {
                        setTarget(GameScreen.slotCounts[0], GameScreen.anchorY[0], 0);
                    }
                } else if (GameScreen.activeTab >= 101) {
                    if (GameScreen.activeTab == 110 && cursorX2 == -1) {
                        if (kind2 == 1) {
                            GameScreen.activeTab = 111;
                            cursorX2 = 1;
                        }
                    } else if (GameScreen.activeTab == 111 && kind2 == 2 && cursorX2 == -1) {
                        GameScreen.activeTab = 112;
                        cursorX2 = 2;
                    } else if (GameScreen.activeTab == 112 && kind2 == 3 && cursorX2 == -1) {
                        GameScreen.activeTab = 113;
                        cursorX2 = 3;
                    } else if (GameScreen.activeTab == 113 && kind2 == 4 && cursorX2 == -1) {
                        GameScreen.activeTab = 114;
                        cursorX2 = 4;
                    } else if (GameScreen.activeTab == 114 && kind2 == 6 && cursorX2 == -1) {
                        GameScreen.activeTab = 115;
                        cursorX2 = 6;
                    } else if (GameScreen.activeTab == 115 && kind2 == 7 && cursorX2 == -1) {
                        GameScreen.activeTab = 116;
                        cursorX2 = 7;
                    } else if (GameScreen.activeTab == 116 && kind2 == 8 && cursorX2 == -1) {
                        GameScreen.activeTab = 117;
                        cursorX2 = 8;
                    } else if (GameScreen.activeTab == 117 && kind2 == 9 && cursorX2 == -1) {
                        GameScreen.activeTab = 118;
                        cursorX2 = 9;
                    } else if (GameScreen.activeTab == 118 && kind2 == 5 && cursorX2 == -1) {
                        GameScreen.activeTab = 120;
                        cursorX2 = 5;
                    }
                }
            }

            // An actor outside 0..mapWidth by 0..mapHeight is put back at the fixed point (720,
            // 552).
            if (this.posX < 0 || this.posX > GameScreen.mapWidth || this.posY < 0 || this.posY > GameScreen.mapHeight) {
                this.posX = 720;
                this.posY = 552;
            }

            this.sprite.update(BaseCanvas.frameTime);
            int forced = 0;
            // The two kind2 tests together mean kind2 == 1: on screens above 21, a kind-1 actor in
            // action 5 is switched to action 1 and forced into the timer check below.
            if (Actor.this.action == 5 && Actor.this.kind2 != 0 && Actor.this.kind2 == 1 && GameScreen.activeScreen > 21) {
                Actor.this.action = 1;
                forced = 1;
            }

            // Grouped as (targetX match && behavior 5) || forced. Example: actionCount 3000 and
            // startTime 10000 leave 500 at tick 12500; at 13000 remaining is 0, channel 20 plays
            // and the action becomes 2.
            if (Actor.this.targetX == mapTypeToSprite(Actor.this.kind2) && Actor.this.behavior == 5 || forced == 1) {
                if (Actor.this.action == 1) {
                    // 100 keeps stepAction from running further down while the timer is pending.
                    Actor.this.stepY = 100;
                    int remaining = Actor.this.actionCount - (int) (GameScreen.elapsedTicks - Actor.this.startTime);
                    if (remaining <= 0) {
                        GameScreen.selectChannel(20);
                        Actor.this.action = 2;
                    }
                }
            }

            // Grouped as (action not 3 and not 7) || (behavior not 5 and busy). The else branch
            // therefore handles action 3 or 7 with behavior 5 or a screen that is not busy, and
            // waits until sprite animation 8 has finished.
            if (Actor.this.action != 3 && Actor.this.action != 7 || Actor.this.behavior != 5 && GameScreen.isBusy()) {
                if (Actor.this.action == 7 && GameScreen.isBusy() && Actor.kind == 2 && !GameScreen.isActive(11) && GameScreen.isSelected(137) != 1) {
                    if (Actor.this.action == 3) {
                        GameScreen.cursorX = 0;
                    } else {
                        GameScreen.cursorX = 1;
                    }

                    GameScreen.facingDirection = Actor.this.kind2;
                    GameScreen.setActive(11, true);
                    GameScreen.activate(11);
                    int cellValue5 = GameScreen.unitStats[Actor.this.kind2][4];
                    int cellValue6 = GameScreen.unitStats[Actor.this.kind2][5];
                    int nameId = GameScreen.unitStats[Actor.this.kind2][2];
                    GameScreen.setCellValue(39, 5, 5, cellValue5);
                    GameScreen.setCellValue(39, 5, 6, cellValue6);
                    String label;
                    // cursorX 0 shows string 113 with "#" replaced by this actor's level;
                    // otherwise string 112 is used.
                    if (GameScreen.cursorX == 0) {
                        label = "" + GameScreen.lookupString(nameId, 1) + "\n" + GameScreen.replaceAll(GameScreen.formatLabel(113), "#", "" + (int) Actor.this.level);
                    } else {
                        label = "" + GameScreen.lookupString(nameId, 1) + "\n" + GameScreen.formatLabel(112);
                    }

                    GameScreen.setCellLabel(39, 1, label);
                    GameScreen.selectTarget(true, Actor.this, (byte) 0);
                }
            } else if (!GameScreen.isActive(11) && GameScreen.isSelected(137) != 1 && Actor.this.sprite.isFinished() && Actor.this.sprite.animId == 8) {
                if (Actor.this.action == 3) {
                    GameScreen.cursorX = 0;
                } else {
                    GameScreen.cursorX = 1;
                }

                GameScreen.facingDirection = Actor.this.kind2;
                GameScreen.setActive(11, true);
                GameScreen.activate(11);
                int cellValue5 = GameScreen.unitStats[Actor.this.kind2][4];
                int cellValue6 = GameScreen.unitStats[Actor.this.kind2][5];
                int nameId = GameScreen.unitStats[Actor.this.kind2][2];
                GameScreen.setCellValue(39, 5, 5, cellValue5);
                GameScreen.setCellValue(39, 5, 6, cellValue6);
                String label;
                if (GameScreen.cursorX == 0) {
                    label = "" + GameScreen.lookupString(nameId, 1) + "\n" + GameScreen.replaceAll(GameScreen.formatLabel(113), "#", "" + (int) Actor.this.level);
                } else {
                    label = "" + GameScreen.lookupString(nameId, 1) + "\n" + GameScreen.formatLabel(112);
                }

                GameScreen.setCellLabel(39, 1, label);
                // Sets cell (9,6) of table 39 by kind; kinds outside 0..9 leave it unchanged.
                switch (Actor.this.kind2) {
                    case 0:
                        GameScreen.setCellValue(39, 9, 6, 0);
                        break;
                    case 1:
                        GameScreen.setCellValue(39, 9, 6, 0);
                        break;
                    case 2:
                        GameScreen.setCellValue(39, 9, 6, 1);
                        break;
                    case 3:
                        GameScreen.setCellValue(39, 9, 6, 1);
                        break;
                    case 4:
                        GameScreen.setCellValue(39, 9, 6, 5);
                        break;
                    case 5:
                        GameScreen.setCellValue(39, 9, 6, 2);
                        break;
                    case 6:
                        GameScreen.setCellValue(39, 9, 6, 3);
                        break;
                    case 7:
                        GameScreen.setCellValue(39, 9, 6, 4);
                        break;
                    case 8:
                        GameScreen.setCellValue(39, 9, 6, 4);
                        break;
                    case 9:
                        GameScreen.setCellValue(39, 9, 6, 5);
                }

                GameScreen.selectTarget(true, Actor.this, (byte) 0);
            }

            // Grouped as (not busy && screen 56) || screen 65. The leader at actorGrid[0][5][0] is
            // animated, and its position relative to the camera is stored.
            if (!GameScreen.isBusy() && GameScreen.activeScreen == 56 || GameScreen.activeScreen == 65) {
                Actor leader = Actor.actorGrid[0][5][0];
                leader.sprite.setAnimation(4, -1);
                GameScreen.cameraX2 = leader.posX - GameScreen.cameraX;
                GameScreen.bonus = leader.posY - GameScreen.cameraY;
                GameScreen.markRedraw();
            }

            placeSprite(Actor.this.sprite, Actor.this.posX, Actor.this.posY);
            Actor.this.altSprite.update(BaseCanvas.frameTime);
            // altSprite sits the bounds height above the actor; kind 5 draws it 25 pixels lower.
            if (Actor.this.kind2 == 5) {
                placeSprite(Actor.this.altSprite, Actor.this.posX, Actor.this.posY + 25 - (Actor.this.bounds[3] - Actor.this.bounds[1]));
            } else {
                placeSprite(Actor.this.altSprite, Actor.this.posX, Actor.this.posY - (Actor.this.bounds[3] - Actor.this.bounds[1]));
            }

            maxTime -= BaseCanvas.frameTime;
            bodyFrames.update(BaseCanvas.frameTime);
            // The body-frame overlay is drawn 60 pixels above the actor.
            placeSprite(Actor.this.bodyFrames, Actor.this.posX, Actor.this.posY - 60);
            if (paused2) {
                if (kind2 == highlightIndex) {
                    bodyFrames.setAnimation(0, 1);
                }
            } else {
                bodyFrames.setAnimation(-1, -1);
            }

            placeSprite(Actor.this.extra, Actor.this.posX, Actor.this.posY);
            Actor.this.extra.setAnimation(41, 1);
            // Scene 0 alert handling; actors whose targetX is 69, 76 or 77 are left out.
            if (GameScreen.sceneIndex == 0 && Actor.this.targetX != 76 && Actor.this.targetX != 69 && Actor.this.targetX != 77) {
                if (Actor.this.kind2 != -1 && Actor.this.stepY == -1 && GameScreen.isBusy()) {
                    if (GameScreen.findSlotFor(GameScreen.achieveProgress, Actor.this) >= 0 && !Actor.this.alerted) {
                        Actor.this.alerted = true;
                    }

                    // The animId check sets animation 37, the selection, the mute and
                    // selectedIndex 500 only once, not on every frame.
                    if (Actor.this.alerted && Actor.this.altSprite.animId != 37) {
                        Actor.this.altSprite.setAnimation(37, 1);
                        GameScreen.selectTarget(true, Actor.this, (byte) 1);
                        GameScreen.muted = true;
                        GameScreen.selectedIndex = 500;
                    }
                } else if (Actor.this.kind2 == -1) {
                    if (Actor.this.stateFlag == 1) {
                        if (Actor.this.altSprite.isFinished() && Actor.this.altSprite.animId == 15) {
                            Actor.this.altSprite.setAnimation(16, -1);
                        }
                    } else {
                        if (alertMode == 1) {
                            Actor.this.alerted = true;
                        } else if (alertMode == 2) {
                            remainingTime -= BaseCanvas.frameTime;
                            if (remainingTime <= 0) {
                                Actor.this.alerted = true;
                            }
                        }

                        if (Actor.this.alerted) {
                            Actor.this.altSprite.setAnimation(14, 1000);
                            remainingTime = defaultTime;
                        }
                    }
                }
            }

            // Skipped while stepY is 100, so a pending timed action is not stepped.
            if (Actor.this.kind2 != -1 && Actor.this.stepY != 100) {
                Actor.this.stepAction();
            }

            // Path following, active only while step codes remain.
            if (Actor.this.health2 > 0) {
                Actor mover = Actor.this;
                int facingCode;
                if (behavior == 1) {
                    facingCode = 3;
                } else if (mover.behavior == 2) {
                    facingCode = 1;
                } else if (mover.behavior == 4) {
                    facingCode = 4;
                } else {
                    facingCode = 2;
                }

                getDirectionBits(facingCode, mover.posX, mover.posY);
                int x = mover.posX;
                int y = mover.posY;
                int step = 0;
                int col = screenToCol(x, y);
                int row = screenToRow(mover.posX, mover.posY);
                String[] directionNames = new String[]{"Up", "Down", "Left", "Right"};

                // Take the next step of the path once the previous target cell is reached
                if (mover.flagBits == 0 || col == mover.path[0] && row == mover.path[1]) {
                    // Example: at column 5, row 7, code 3 aims for (6, 7) with behavior 3. A code
                    // outside 0..3 still uses up a slot but sets no target and leaves nextBehavior
                    // at 0.
                    int nextBehavior = 0;
                    if (mover.flagBits < mover.health2) {
                        switch (mover.cachedBytes[mover.flagBits++]) {
                            case 0:
                                nextBehavior = 1;
                                mover.path[0] = (short) col;
                                mover.path[1] = (short) (row - 1);
                                break;
                            case 1:
                                nextBehavior = 4;
                                mover.path[0] = (short) col;
                                mover.path[1] = (short) (row + 1);
                                break;
                            case 2:
                                nextBehavior = 2;
                                mover.path[0] = (short) (col - 1);
                                mover.path[1] = (short) row;
                                break;
                            case 3:
                                nextBehavior = 3;
                                mover.path[0] = (short) (col + 1);
                                mover.path[1] = (short) row;
                        }
                    }

                    // Checked right after the read, so the direction of the last code is never
                    // applied through setState. What follows depends on the command type: types 1,
                    // 3 and 103 reset lastTick and start the route, type 2 starts the route and
                    // keeps lastTick, and with no command Actor.current is cleared.
                    if (mover.flagBits >= mover.health2) {
                        mover.health2 = 0;
                        mover.cachedBytes = null;
                        if (mover.stepY != -1) {
                            int commandType;
                            if (mover.stepY == 103) {
                                commandType = 103;
                            } else if (mover.stepY == 102) {
                                commandType = 102;
                            } else {
                                commandType = tileAt(mover.stepY, 1);
                            }

                            switch (commandType) {
                                case 1:
                                case 3:
                                case 103:
                                    mover.active = true;
                                    mover.lastTick = 0L;
                                    mover.startRoute();
                                    break;
                                case 2:
                                    mover.active = true;
                                    mover.startRoute();
                            }
                        } else {
                            Actor.current = null;
                        }
                    } else if (mover.behavior != nextBehavior) {
                        facingCode = 0;
                        switch (nextBehavior) {
                            case 1:
                                facingCode = 3;
                                break;
                            case 2:
                                facingCode = 1;
                                break;
                            case 3:
                                facingCode = 2;
                                break;
                            case 4:
                                facingCode = 4;
                        }

                        getDirectionBits(facingCode, mover.posX, mover.posY);
                        if (mover.behavior != nextBehavior) {
                            mover.setState(nextBehavior);
                        }
                    }
                }
            } else if (GameScreen.sceneIndex == 0 && Actor.this.lastMode != 7 || GameScreen.sceneIndex == 1 && GameScreen.difficulty == 2 && GameScreen.musicMode != 5 && Actor.this.targetX != 77) {
                wander();
            }

            Actor.this.updateIndex();
            if (!GameScreen.isBusy()) {
                // The assignment inside the test subtracts only while the count is positive, so
                // channel 13 fires once, on the crossing.
                if (defenseCount > 0 && (defenseCount -= BaseCanvas.frameTime) <= 0) {
                    GameScreen.selectChannel(13);
                }

                if (kind2 == 0) {
                    // Once the actor is 80 or more pixels left of the camera (after screen 5):
                    // start the 8000 countdown, spawn a monster as the focus unit and switch to
                    // state 5.
                    if (phase == 0 && posX <= GameScreen.cameraX - 80 && GameScreen.activeScreen > 5) {
                        phase = 1;
                        defenseCount = 8000;
                        GameScreen.focusUnit = spawnMonster(10, (byte) 2, 50, 12, 5);
                        GameScreen.selectChannel(45);
                        setState(5);
                    } else if (phase == 1 && GameScreen.activeTab == 120) {
                        attachActor((Unit) Actor.actorGrid[0][1][13]);
                        GameScreen.activeTab = 121;
                    } else if (phase == 1 && GameScreen.activeTab == 121 && cursorX != 1) {
                        GameScreen.activeTab = 122;
                        ++phase;
                        Actor guide = (Unit) Actor.actorGrid[0][1][9];
                        int[] points = guide.frame.getPoints(3);
                        int cell = cellIndex(guide.posX + points[points.length - 2], guide.posY + points[points.length - 1]);
                        int screenX = indexToScreenX(cell);
                        int screenY = indexToScreenY(cell);
                        setPosition(screenX + 24, screenY);
                        setState(1);
                        selectWithSound(Actor.actorGrid[GameScreen.sceneIndex][0][10], false);
                    } else if (phase == 2 && posX >= GameScreen.cameraX + 180) {
                        GameScreen.actionState = 1;
                        setState(2);
                        startRoute();
                        phase = 3;
                    }
                }
            }

            Actor first;
            // Kind -1 actors start their route when actorGrid[0][0][0] is within 50 pixels on both
            // axes, a box rather than a circle; for example dx 40 and dy 49 trigger it.
            if (Actor.this.kind2 == -1 && !GameScreen.isBusy() && !Actor.this.active && Math.abs((first = Actor.actorGrid[0][0][0]).posX - Actor.this.posX) < 50 && Math.abs(Actor.this.posY - first.posY) < 50) {
                Actor.this.startRoute();
            }

            if (Actor.this.kind2 == -1 && GameScreen.isBusy()) {
                Actor self = Actor.this;
                if (Actor.this.stateFlag != 1 && !self.alerted) {
                    self.remainingTime -= BaseCanvas.frameTime;
                    if (self.remainingTime <= 0) {
                        // When the timer expires, a roll that is a non-zero multiple of 5 alerts,
                        // as long as alertLevel is below the cap (animFrame 3 gives 1 + 1 = 2).
                        // Any other roll just reloads the timer.
                        int roll = BaseCanvas.randomInt(0, 100);
                        boolean chance = roll != 0 && roll % 5 == 0;

                        if (chance && alertLevel < 1 + animFrame / 2) {
                            self.alerted = true;
                            if (self.alerted) {
                                self.altSprite.setAnimation(13, 100);
                                self.remainingTime = self.defaultTime;
                            }

                            alertLevel++;
                        } else {
                            self.remainingTime = self.defaultTime;
                        }
                    }
                }
            }

            // In game mode 5 with lastMode 7, targetX 69, 76 or 77 selects altSprite animation 2,
            // 0 or 1.
            if (GameScreen.gameMode == 5 && Actor.this.lastMode == 7) {
                if (Actor.this.targetX == 69) {
                    Actor.this.alerted = true;
                    Actor.this.altSprite.setAnimation(2, -1);
                } else if (Actor.this.targetX == 76) {
                    Actor.this.alerted = true;
                    Actor.this.altSprite.setAnimation(0, -1);
                } else if (Actor.this.targetX == 77) {
                    Actor.this.alerted = true;
                    Actor.this.altSprite.setAnimation(1, -1);
                }
            }

            // From screen 55 onward this counts updates. At 10, or while channel 29 is active, it
            // clears inputCode and restarts, so the count goes 10 → 0 → 1 in the same update.
            if (GameScreen.activeScreen >= 55 && GameScreen.achieveCountB <= 10) {
                if (GameScreen.isChannelActive(29) || GameScreen.achieveCountB >= 10) {
                    BaseCanvas.inputCode = -1;
                    GameScreen.achieveCountB = 0;
                }

                ++GameScreen.achieveCountB;
            }

        }
    }

    /**
     * Takes a command code. 102 is handled without touching stepY; any other code is stored in
     * stepY and its type read from tileAt(stepY, 1), with 103 as a fixed type. The type sets up
     * this actor, and possibly a partner and an owner, for later updateBehavior calls to finish.
     */
    final void executeCommand(int code) {
        int commandType;
        if (code == 102) {
            GameScreen.selectTarget(false, this, (byte) 0);
            commandType = 102;
            // lastCmd remembers 102, since stepY keeps its previous code.
            lastCmd = 102;
        } else {
            // The cast keeps only the low byte, so codes above 127 wrap to negative values.
            stepY = (byte) code;
            if (stepY == 103) {
                GameScreen.selectTarget(false, this, (byte) 0);
                commandType = 103;
            } else {
                commandType = tileAt(stepY, 1);
            }
        }

        int flag = 0;
        Object pending = null;
        switch (commandType) {
            // Type 4 optionally shows body frame tileAt(stepY, 5) from itemTable[3][targetX],
            // drops any owner and takes lastTick from column 8. It then falls through into type 0
            // to start the action.
            case 4: {
                int frameId;
                if ((frameId = tileAt(stepY, 5)) >= 0) {
                    bodyFrames.setData(GameScreen.itemTable[3][targetX]);
                    placeSprite(bodyFrames, posX, posY);
                    paused2 = true;
                    bodyFrames.setAnimation(frameId, -1);
                }

                if (owner != null) {
                    owner = null;
                }

                lastTick = tileAt(stepY, 8);
            }
            // falls through
            case 0:
                // active stops free movement. Column 3 names the animation to play.
                active = true;
                startAction();
                iconId = tileAt(stepY, 3);
                sprite.setAnimation(iconId, -1);
                if (kind2 == 0 && code == 6) {
                    GameScreen.selectChannel(sizeForType(kind2));
                }
                break;
            // Type 1 attaches this actor to the group-1 unit in slot tileAt(stepY, 6); that unit
            // records this kind and counts one more pending actor.
            case 1: {
                active2 = false;
                active = false;
                lastTick = 1000L;
                int ownerIndex = tileAt(stepY, 6);
                owner = (Unit) actorGrid[0][1][ownerIndex];
                GameScreen.difficulty2 = 0;
                attachActor(owner);
                owner.ownerKind = kind2;
                owner.pendingCount++;
                break;
            }
            // Type 2 hands the command to the partner in slot tileAt(stepY, 4). The partner gets
            // stepX 101, the same stepY and lastTick, and the same owner. This actor walks to 24
            // pixels left of and 24 below the owner instead of attaching, and pendingCount is not
            // raised.
            case 2: {
                active2 = false;
                active = false;
                lastTick = 1000L;
                stepX = (byte) tileAt(stepY, 4);
                Actor partner;
                (partner = actorGrid[GameScreen.sceneIndex][0][stepX]).active2 = false;
                partner.stepX = 101;
                partner.stepY = stepY;
                partner.lastTick = lastTick;
                GameScreen.selectTarget(false, partner, (byte) 0);
                int ownerIndex = tileAt(stepY, 6);
                GameScreen.difficulty2 = 0;
                owner = (Unit) actorGrid[0][1][ownerIndex];
                setTarget(owner.posX - 24, owner.posY + 24, 0);
                partner.owner = owner;
                break;
            }
            // Like type 2, except this actor attaches to the owner directly, and the owner records
            // the kind and one more pending actor.
            case 3: {
                active2 = false;
                active = false;
                lastTick = 1000L;
                stepX = (byte) tileAt(stepY, 4);
                Actor partner;
                (partner = actorGrid[GameScreen.sceneIndex][0][stepX]).active2 = false;
                partner.stepX = 101;
                partner.stepY = stepY;
                partner.lastTick = lastTick;
                GameScreen.selectTarget(false, partner, (byte) 0);
                int ownerIndex = tileAt(stepY, 6);
                owner = (Unit) actorGrid[0][1][ownerIndex];
                GameScreen.difficulty2 = 0;
                attachActor(owner);
                partner.owner = owner;
                owner.ownerKind = kind2;
                owner.pendingCount++;
                break;
            }
            case 102:
                if (this.stepY == 102 || lastCmd == 102) {
                    expiry = GameScreen.elapsedTicks;
                    // Level 1 reads column 17 of table 7 for this kind, other levels read column
                    // 24; the value is scaled by 1000.
                    if (level == 1) {
                        counter = GameScreen.getTable(7)[kind2][17] * 1000;
                    } else {
                        counter = GameScreen.getTable(7)[kind2][24] * 1000;
                    }
                }
                break;
            // Type 103 always uses the group-1 unit in slot 10 as owner and leaves active
            // unchanged.
            case 103:
                this.active2 = false;
                this.lastTick = 1000L;
                this.owner = (Unit) actorGrid[0][1][10];
                this.owner.ownerKind = this.kind2;
                break;
            default:
                break;
        }

        // In session mode 1, the encounter ends when setItemState reports true for this command.
        if (GameScreen.sessionMode == 1 && GameScreen.setItemState(this.stepY, (byte) 0)) {
            GameScreen.endEncounter(true, false);
        }

        // Runs for every command type, including types that do nothing.
        GameScreen.markDirty(3);
    }

}
