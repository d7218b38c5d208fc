public class Entity implements Renderable, Updatable {
    private byte[] path;
    private short pathLength = 0;
    private byte pathIndex = 0;
    private short[] pathTarget = new short[2];
    public static Entity current = null;
    public static Entity[] all;
    public static Entity[] units;
    private static int unitCount = 0;
    /**
     * Each of the 5 by 6 cells holds an entity array that stays null until it is assigned.
     */
    public static Entity[][][] grid = new Entity[5][6][];
    private static int[][] gridSizes = new int[5][6];
    public static byte gridHeight = 8;
    public static byte gridWidth = 25;
    public static byte extraColumns = 2;
    /**
     * 25 columns by 8 rows gives 200 tile entries.
     */
    public static byte[] tileData = new byte[Entity.gridWidth * Entity.gridHeight];
    /**
     * 2 extra columns by 8 rows gives 16 entries.
     */
    public static short[] extraData = new short[Entity.extraColumns * Entity.gridHeight];
    public static byte level = 1;
    static byte stage = 1;
    public byte unitId = -1;
    public byte count = 0;
    private byte introStep = 0;
    public static byte highlightedId = -1;
    public static byte selectedId = -1;
    public static byte targetId = -1;
    public static byte difficulty = 0;
    public static byte speed = 1;
    public static int score = 0;
    public static byte phase = 0;
    public static byte[] flags = new byte[10];
    byte state;
    private static byte lastState = 0;
    public static boolean dirty = false;
    public static byte[] groundData;
    public static byte[] objectData;
    public static byte[] heightData;
    public static byte[] tileAttr;
    private static int markedId = 100;
    public static boolean showMarker = false;
    private static boolean enabled = true;
    private static boolean locked = false;
    private static boolean initialized;
    public static Unit selectedUnit;
    public static Unit targetUnit;
    public static Unit hoverUnit;
    public static boolean busy;
    public static int frame = 0;
    public static boolean active = false;
    private static int hintTimer = 0;
    int duration = 0;
    static byte mode = 0;
    public static byte playMode = 0;
    public static Unit focus;
    private int lifeTimer = 120000;
    private int spawnInterval = 60500;
    public static byte spawnCount = 0;
    /**
     * This relies on field initializers running in textual order, so it starts at 60500. If it
     * were moved above spawnInterval it would start at 0.
     */
    private int spawnTimer = spawnInterval;
    boolean stopped;
    private boolean waiting;
    byte order;
    byte action;
    long actionTime;
    Unit target;
    static boolean frozen;
    private static int touchStartX;
    private static int touchStartY;
    private static int touchX;
    private static int touchY;
    private static int touchLastX;
    private static int touchLastY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollVelocityX;
    private static int scrollVelocityY;
    private static int scrollMinX;
    private static int scrollMinY;
    private static long touchTime;
    private static int[] outX = new int[1];
    private static int[] outY = new int[1];
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    private static int shakeTime = 0;
    private static int shakeDuration = 50;
    private static int shakeAmplitude = 4;
    private static int shakePeriod = 18;
    private static int shakeX;
    private static int shakeY;
    private static Unit followedUnit;
    private static int followSpeed = 400;
    static byte dialogState = 3;
    private static int dialogTimer = 0;
    private static int dialogIndex = 0;
    private static int markX = -1;
    private static int markY = -1;
    private static int markTileX = -1;
    private static int markTileY = -1;
    static byte lastDirection = -1;
    int location = -1;
    int previousLocation = -1;
    int homeLocation = -1;
    byte variant;
    int stateId = -1;
    private int layer = -1;
    private int layerIndex;
    int value;
    byte type;
    int x;
    int y;
    int z;
    private int drawX;
    private int drawY;
    private int elapsed;
    private short[] params;
    Sprite sprite;
    Sprite overlay;
    boolean triggered = false;
    private Sprite marker;
    private Sprite shadow;
    Animation animation;
    long lastTime = 0L;
    int tickCount = 0;
    byte frameIndex = 0;
    long startTime;
    int startX;
    int startY;
    byte facing;
    byte nextFacing;
    boolean flipped;
    private byte subState = 0;
    private static byte spawnMode = 0;
    private byte blinkState = 0;
    private int blinkTimer = 0;
    int[] bounds = new int[4];
    protected byte status;
    boolean selected;
    public static boolean scrolling = false;
    public static int scrollDeltaX = 0;
    public static int scrollDeltaY = 0;
    int direction;
    private int velocityX;
    private int velocityY;
    public static byte hintShown = 0;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewCenterX;
    private static int viewCenterY;
    static boolean needsSort = false;
    private static int sortIndex;
    private static int sortCount;
    byte category;
    byte team;
    byte idleMode = 0;

    // Creates a type-12 effect entity at the given position.
    public static Entity spawn(int x, int y, int resourceId, int animationId, boolean flag) {
        Entity lp;
        (lp = new Entity()).layer = 4;
        lp.type = 12;
        register(lp, 0);
        lp.x = x;
        lp.y = y;
        lp.elapsed = 0;
        // Effect parameters: [0] is the resource and [1] the animation. [3] > 0 means the effect
        // is drawn through a Sprite. [4] is a lifetime in delta units, where -1 means none. [5]
        // picks animation set 1 over set 3. [7] removes the effect when its animation ends, and
        // [8] re-anchors the draw position every tick.
        lp.params = new short[12];
        lp.params[1] = (short) animationId;
        lp.params[0] = (short) resourceId;
        lp.params[3] = 1;
        lp.params[4] = -1;
        lp.params[7] = 1;
        lp.params[8] = 1;
        // params[3] was just set to 1, so every spawned effect gets a sprite that plays its
        // animation once.
        if (lp.params[3] > 0) {
            lp.sprite = new Sprite(GameScene.animations[3][resourceId], lp.x, lp.y);
            lp.sprite.play(animationId, 1);
        }
        lp.drawX = lp.x;
        lp.drawY = lp.y;
        return lp;
    }

    private void drawEffect() {
        if (params[3] > 0) {
            int left = drawX;
            int top = drawY;
            Sprite effectSprite;
            (effectSprite = sprite).x = left;
            effectSprite.y = top;
            sprite.draw();
        } else {
            (((params[5] > 0) ? GameScene.animations[1] : GameScene.animations[3])[params[0]]).draw(video.screen, params[1], drawX, drawY, 0);
        }
    }

    private static boolean isOffScreen() {
        if (!video.intersects(0, 0, 400, video.screenHeight(), -200, -120, 200, 120)) {
            return true;
        }
        return false;
    }

    public static int statAt(int row, int column) {
        return GameScene.table(19)[row][column];
    }

    public static int valueAt(int row, int column) {
        return GameScene.table(7)[row][column];
    }

    /**
     * Loads the first id of every category-1 unit in grid[0][1] into cache slot 3. Null slots are
     * skipped.
     */
    public static void flushEntities() {
        for (int index = 0; index < grid[0][1].length; index++) {
            if (grid[0][1][index] != null && grid[0][1][index].category == 1) {
                GameScene.cache.load(((Unit) grid[0][1][index]).data.ids[0], 3);
            }
        }
    }

    public static void select(Unit unit) {
        select(unit, false);
    }

    public static void select(Unit unit, boolean silent) {
        // Selection goes ahead only for units outside faction 1 or units that are ready.
        if (unit == null || unit.faction != 1 || unit.isReady()) {
            if (!silent) {
                if (unit.type == 10) {
                    GameScene.trigger(17, false);
                } else if (unit.type == 16) {
                    focus = unit;
                    if (unit.category == 3) {
                        GameScene.trigger(24, false);
                    }
                }
            }
            if (unit != null) {
                int[] area = new int[4];
                // A different previous focus gets onDeselect before focus moves to the new unit.
                if (focus != null && !focus.equals(unit)) {
                    area[0] = focus.bounds[0] + GameScene.cameraX - 48;
                    area[1] = focus.bounds[1] + GameScene.cameraY - 24;
                    area[2] = focus.bounds[2] + GameScene.cameraX + 48;
                    area[3] = focus.bounds[3] + GameScene.cameraY + 24;
                    GameScene.invalidate();
                    ((Entity) focus).onDeselect();
                    focus.equals(findUnit(1));
                }
                focus = unit;
                // Category 2 units take focus without being set to status 5.
                if (unit.category != 2) {
                    focus.setStatus((byte) 5);
                }
            }
        }
    }

    public static void deselect() {
        clearFocus();
    }

    public static void clearFocus() {
        if (focus != null) {
            GameScene.unfocus(focus);
            // A type 2 unit in status 4 is unfocused without onDeselect.
            if (focus.type != 2 || focus.status != 4) {
                ((Entity) focus).onDeselect();
            }
            focus.equals(findUnit(1));
            if (focus.type == 10) {
                GameScene.trigger(28, false);
            }
            focus = null;
        }
    }

    /**
     * Mode 0 restores the menu and shows items 0 and 3 only in free play. Modes 1 and 2 disable
     * the menu and hide items; mode 1 also disables item 2 and clears more highlights. Any other
     * value only stores the mode.
     */
    public static void setMode(byte newMode) {
        mode = newMode;
        switch (newMode) {
            case 0:
                GameScene.showPanel(39, true, true);
                GameScene.setItemVisible(6, 0, GameScene.isFreePlay());
                GameScene.setItemVisible(6, 3, GameScene.isFreePlay());
                selectedUnit = null;
                GameScene.menuEnabled = true;
                return;
            case 1:
                GameScene.menuEnabled = false;
                GameScene.setItemVisible(6, 6, false);
                GameScene.setItemVisible(6, 0, false);
                GameScene.setItemVisible(6, 3, false);
                GameScene.setItemEnabled(6, 2, false);
                GameScene.setItemHighlighted(6, 1, false);
                GameScene.setItemHighlighted(6, 4, false);
                GameScene.setItemHighlighted(6, 7, false);
                GameScene.setItemHighlighted(6, 8, false);
                GameScene.setItemHighlighted(6, 9, false);
                return;
            case 2:
                GameScene.menuEnabled = false;
                GameScene.setItemVisible(6, 6, false);
                GameScene.setItemVisible(6, 0, false);
                GameScene.setItemVisible(6, 3, false);
                GameScene.setItemHighlighted(6, 1, false);
                GameScene.setItemHighlighted(6, 4, false);
                break;
            default:
                break;
        }
    }

    /**
     * Null slots and type 0 entries are skipped.
     */
    static void updateAll() {
        for (int index = 0; index < all.length; index++) {
            if (all[index] != null && all[index].type != 0) {
                all[index].tick();
            }
        }
    }

    /**
     * Dispatches on type: 12 is an effect, 13 a unit, and 18 only advances its sprite. Type 11 and
     * all other types do nothing.
     */
    void tick() {
        if (type != 11) {
            // type 12: short-lived effect
            if (type == 12) {
                Entity effect = this;
                if (this.sprite != null) {
                    effect.sprite.update(video.delta);
                }
                // An effect whose sprite plays to the end is removed then. Only otherwise is the
                // lifetime in params[4] counted down.
                if (effect.params[3] > 0 && effect.params[7] > 0) {
                    if (effect.sprite.isFinished()) {
                        remove(effect);
                    }
                } else if (effect.params[4] > 0) {
                    effect.elapsed += video.delta;
                    if (effect.elapsed > effect.params[4]) {
                        remove(effect);
                    }
                }
                if (effect.params[8] != 0) {
                    Entity anchored = effect;
                    // The draw position is the anchor minus a fixed sprite offset, recomputed each
                    // tick so it follows x and y.
                    effect.drawX = effect.x - Sprite.offsets[0][13];
                    anchored.drawY = anchored.y - Sprite.offsetY();
                }
                if (effect.params[3] > 0) {
                    Sprite effectSprite = effect.sprite;
                    int left = effect.drawX;
                    int top = effect.drawY;
                    int spriteX = left;
                    Sprite positioned = effectSprite;
                    effectSprite.x = spriteX;
                    positioned.y = top;
                }
                return;
            }
            // type 13: unit
            if (type == 13) {
                if (!GameScene.isFreePlay() && unitId == 0 && GameScene.progress == 25 && overlay.animationId == 21 && hintShown == 0) {
                    hintShown = 1;
                    Unit.pointAt(bounds[0] + (bounds[2] - bounds[0] >> 1) + GameScene.cameraX, bounds[1] - (bounds[3] - bounds[1]) + GameScene.cameraY, 0, true);
                }
                if (!stopped) {
                    if (!GameScene.isFreePlay() && unitId != -1) {
                        x += velocityX;
                        y += velocityY;
                    }
                    x += velocityX;
                    y += velocityY;
                }
                // Direction 0 runs only the action update and the possible result panel. It
                // returns before sprites, paths and timers are touched.
                if (direction == 0) {
                    if (unitId != -1 && action != -1) {
                        updateAction();
                        if (state == 7 && GameScene.isFreePlay() && playMode == 2 && !GameScene.isPanelOpen(11) && GameScene.getFlag(137) != 1) {
                            GameScene.resultType = 1;
                            GameScene.resultUnit = unitId;
                            GameScene.openPanel(11, true);
                            GameScene.showPanel(11, true, true);
                            int iconId = GameScene.unitInfo[unitId][3];
                            int frameId = GameScene.unitInfo[unitId][4];
                            int nameId = GameScene.unitInfo[unitId][2];
                            GameScene.setPanelValue(32, 4, 5, iconId);
                            GameScene.setPanelValue(32, 4, 6, frameId);
                            GameScene.setLabel(32, 1,
                                    new StringBuffer().append("").append(GameScene.getName(nameId, 1)).append("\n").append(GameScene.getString(112))
                                    .toString());
                            GameScene.showResult(true, this, (byte) 0);
                        }
                    }
                    return;
                }
                if (!GameScene.isFreePlay()) {
                    // The unit named by highlightedId highlights itself, clears the request and
                    // skips the rest of this tick.
                    if (highlightedId == unitId && highlightedId != -1) {
                        highlight(this);
                        highlightedId = -1;
                        return;
                    }
                    if (GameScene.tutorialStep > 0 && GameScene.tutorialStep < 100) {
                        // Every type-13 entity's tick advances this counter while it is between 1
                        // and 99. With several units it climbs several steps per frame, and the
                        // hint appears when it reaches 100.
                        if (++GameScene.tutorialStep == 100) {
                            showHint(GameScene.pointerX[0] - 115, GameScene.pointerY[0] - 20, 0);
                        }
                    } else if (GameScene.tutorialStep >= 101) {
                        // Steps 110 to 116 highlight units 1 to 6 in turn. Each step waits until
                        // highlightedId is back to -1, which the matching unit does on its next
                        // tick.
                        if (GameScene.tutorialStep == 110 && highlightedId == -1) {
                            if (unitId == 1) {
                                GameScene.tutorialStep = 111;
                                highlightedId = 1;
                            }
                        } else if (GameScene.tutorialStep == 111 && unitId == 2 && highlightedId == -1) {
                            GameScene.tutorialStep = 112;
                            highlightedId = 2;
                        } else if (GameScene.tutorialStep == 112 && unitId == 3 && highlightedId == -1) {
                            GameScene.tutorialStep = 113;
                            highlightedId = 3;
                        } else if (GameScene.tutorialStep == 113 && unitId == 4 && highlightedId == -1) {
                            GameScene.tutorialStep = 114;
                            highlightedId = 4;
                        } else if (GameScene.tutorialStep == 114 && unitId == 5 && highlightedId == -1) {
                            GameScene.tutorialStep = 115;
                            highlightedId = 5;
                        } else if (GameScene.tutorialStep == 115 && unitId == 6 && highlightedId == -1) {
                            GameScene.tutorialStep = 116;
                            highlightedId = 6;
                        }
                    }
                }
                // A unit that leaves the map is put back at the fixed point (720, 552).
                if (x < 0 || x > GameScene.mapWidth || y < 0 || y > GameScene.mapHeight) {
                    x = 720;
                    y = 552;
                }
                this.sprite.update(video.delta);
                Entity self = this;
                int forced = 0;
                // After progress 22, unit 1 in state 5 is pushed into state 1 and counted as
                // forced, so the countdown below applies wherever it stands.
                if (self.state == 5 && self.unitId != 0 && self.unitId == 1 && GameScene.progress > 22) {
                    self.state = 1;
                    forced = 1;
                }
                // Once a unit is in state 1 at its own location facing direction 5, or was forced
                // above, action is held at 100. When duration has passed since startTime it moves
                // to state 2 after trigger 9.
                if ((self.location == locationOf(self.unitId) && self.direction == 5 || forced == 1) && self.state == 1) {
                    self.action = 100;
                    if (duration - (int) (GameScene.time - startTime) <= 0) {
                        GameScene.trigger(9, false);
                        self.state = 2;
                    }
                }
                // The result panel opens at most once. Both branches require panel 11 to be closed
                // and flag 137 unset, and opening the panel closes that gate.
                if (self.state != 3 && self.state != 7 || self.direction != 5 && GameScene.isFreePlay()) {
                    if (self.state == 7 && GameScene.isFreePlay() && playMode == 2 && !GameScene.isPanelOpen(11) && GameScene.getFlag(137) != 1) {
                        if (self.state == 3) {
                            GameScene.resultType = 0;
                        } else {
                            GameScene.resultType = 1;
                        }
                        GameScene.resultUnit = self.unitId;
                        GameScene.openPanel(11, true);
                        GameScene.showPanel(11, true, true);
                        int iconId = GameScene.unitInfo[self.unitId][3];
                        int frameId = GameScene.unitInfo[self.unitId][4];
                        int nameId = GameScene.unitInfo[self.unitId][2];
                        GameScene.setPanelValue(32, 4, 5, iconId);
                        GameScene.setPanelValue(32, 4, 6, frameId);
                        String text;
                        if (GameScene.resultType == 0) {
                            // The unit's count replaces the "#" in string 113.
                            text = new StringBuffer().append("").append(GameScene.getName(nameId, 1)).append("\n")
                                    .append(GameScene.replace(GameScene.getString(113), "#", new StringBuffer().append("").append(self.count).toString()))
                                    .toString();
                        } else {
                            text = new StringBuffer().append("").append(GameScene.getName(nameId, 1)).append("\n").append(GameScene.getString(112))
                                    .toString();
                        }
                        GameScene.setLabel(32, 1, text);
                        GameScene.showResult(true, self, (byte) 0);
                    }
                } else if (!GameScene.isPanelOpen(11) && GameScene.getFlag(137) != 1 && self.sprite.isFinished() && self.sprite.animationId == 8) {
                    if (self.state == 3) {
                        GameScene.resultType = 0;
                    } else {
                        GameScene.resultType = 1;
                    }
                    GameScene.resultUnit = self.unitId;
                    GameScene.openPanel(11, true);
                    GameScene.showPanel(11, true, true);
                    int iconId = GameScene.unitInfo[self.unitId][3];
                    int frameId = GameScene.unitInfo[self.unitId][4];
                    int nameId = GameScene.unitInfo[self.unitId][2];
                    GameScene.setPanelValue(32, 4, 5, iconId);
                    GameScene.setPanelValue(32, 4, 6, frameId);
                    String text;
                    if (GameScene.resultType == 0) {
                        text = new StringBuffer().append("").append(GameScene.getName(nameId, 1)).append("\n")
                                .append(GameScene.replace(GameScene.getString(113), "#", new StringBuffer().append("").append(self.count).toString()))
                                .toString();
                    } else {
                        text = new StringBuffer().append("").append(GameScene.getName(nameId, 1)).append("\n").append(GameScene.getString(112)).toString();
                    }
                    GameScene.setLabel(32, 1, text);
                    // Units 0 to 6 share panel values in pairs, and unit 6 has its own. Other ids
                    // leave the value unchanged.
                    switch (self.unitId) {
                        case 0:
                            GameScene.setPanelValue(32, 15, 6, 6);
                            break;
                        case 1:
                            GameScene.setPanelValue(32, 15, 6, 6);
                            break;
                        case 2:
                            GameScene.setPanelValue(32, 15, 6, 7);
                            break;
                        case 3:
                            GameScene.setPanelValue(32, 15, 6, 7);
                            break;
                        case 4:
                            GameScene.setPanelValue(32, 15, 6, 9);
                            break;
                        case 5:
                            GameScene.setPanelValue(32, 15, 6, 9);
                            break;
                        case 6:
                            GameScene.setPanelValue(32, 15, 6, 8);
                            break;
                        default:
                            break;
                    }
                    GameScene.showResult(true, self, (byte) 0);
                }
                placeSprite(this.sprite, x, y);
                overlay.update(video.delta);
                if (unitId == 6) {
                    // The overlay sits one bounds-height above the unit's anchor. Unit 6 places it
                    // 25 pixels lower.
                    placeSprite(overlay, x, y + 25 - (bounds[3] - bounds[1]));
                } else {
                    placeSprite(overlay, x, y - (bounds[3] - bounds[1]));
                }
                // lifeTimer counts down by the frame delta from 120000 and may go below zero.
                lifeTimer -= video.delta;
                marker.update(video.delta);
                placeSprite(marker, x, y - 60);
                // The marker plays only over the unit whose id equals markedId. When showMarker is
                // off, it is stopped on every unit.
                if (showMarker) {
                    if (unitId == markedId) {
                        marker.play(0, 1);
                    }
                } else {
                    marker.play(-1, -1);
                }
                placeSprite(shadow, x, y);
                shadow.play(41, 1);
                if (self.unitId != -1 && action == -1 && GameScene.isFreePlay()) {
                    // A watched idle unit in free play raises the alarm once. The overlay
                    // animation check keeps showResult from repeating every tick.
                    if (GameScene.indexOf(GameScene.watchList, this) > -1 && !triggered) {
                        triggered = true;
                    }
                    if (triggered && overlay.animationId != 38) {
                        overlay.play(38, 1);
                        GameScene.showResult(true, this, (byte) 1);
                        GameScene.alarm = true;
                        GameScene.alarmTimer = 500;
                    }
                } else {
                    Entity idle = this;
                    if (unitId == -1) {
                        if (idle.idleMode == 1) {
                            if (idle.overlay.isFinished() && idle.overlay.animationId == 15) {
                                idle.overlay.play(16, -1);
                            }
                        } else {
                            // Spawn mode 1 fires at once, while mode 2 waits for spawnTimer to run
                            // out. The timer is refilled whenever the entity is triggered.
                            if (spawnMode == 1) {
                                idle.triggered = true;
                            } else if (spawnMode == 2) {
                                idle.spawnTimer -= video.delta;
                                if (idle.spawnTimer <= 0) {
                                    idle.triggered = true;
                                }
                            }
                            if (idle.triggered) {
                                idle.overlay.play(14, 1000);
                                idle.spawnTimer = idle.spawnInterval;
                            }
                        }
                    }
                }
                if (unitId != -1 && action != 100) {
                    updateAction();
                }
                // follow the queued path one tile at a time
                if (pathLength > 0) {
                    Entity mover = this;
                    int column = tileColumn(x, mover.y);
                    int row = tileRow(mover.x, mover.y);
                    String[] directions = {"Up", "Down", "Left", "Right"};
                    // The first step snaps the position onto the tile grid. Without this, the
                    // aligned test below could never become true for an entity that started
                    // between grid points.
                    if (mover.pathIndex == 0) {
                        mover.x = snapX(mover.x, mover.y);
                        mover.y = snapY(mover.x, mover.y);
                    }
                    // Grid points are where x is a multiple of 24 and y a multiple of 12. For
                    // example, (48, 36) is aligned and (50, 36) is not.
                    boolean aligned = mover.x % 24 == 0 && mover.y % 12 == 0;
                    // The next path step is read only at the start of a path or once the entity
                    // stands on its target tile exactly on a grid point. Reading it any earlier
                    // would turn the entity before it reaches the tile line.
                    if (mover.pathIndex == 0 || column == mover.pathTarget[0] && row == mover.pathTarget[1] && aligned) {
                        int step = 0;
                        if (mover.pathIndex < mover.pathLength) {
                            // Path codes 0 to 3 are Up, Down, Left and Right, matching the
                            // directions array. They become direction values 1, 4, 2 and 3, and
                            // each sets the target one tile away. Any other code leaves step at 0
                            // and keeps the old target.
                            switch (mover.path[mover.pathIndex++]) {
                                case 0:
                                    step = 1;
                                    mover.pathTarget[0] = (short) column;
                                    mover.pathTarget[1] = (short) (row - 1);
                                    break;
                                case 1:
                                    step = 4;
                                    mover.pathTarget[0] = (short) column;
                                    mover.pathTarget[1] = (short) (row + 1);
                                    break;
                                case 2:
                                    step = 2;
                                    mover.pathTarget[0] = (short) (column - 1);
                                    mover.pathTarget[1] = (short) row;
                                    break;
                                case 3:
                                    step = 3;
                                    mover.pathTarget[0] = (short) (column + 1);
                                    mover.pathTarget[1] = (short) row;
                                    break;
                                default:
                                    break;
                            }
                            if (mover.direction != step && mover.direction != step) {
                                mover.setDirection(step);
                            }
                        } else {
                            // The path is used up, so it is dropped and updateMovement takes over
                            // from the next tick. Action codes 103 and 102 are used as kinds
                            // directly; any other action is looked up as a row of the stat table.
                            mover.pathLength = 0;
                            mover.path = null;
                            if (mover.action != -1) {
                                int actionKind;
                                if (mover.action == 103) {
                                    actionKind = 103;
                                } else if (mover.action == 102) {
                                    actionKind = 102;
                                } else {
                                    actionKind = statAt(mover.action, 1);
                                }
                                // Kinds 1, 3 and 103 halt the entity and loop animation 3 with a
                                // reset action clock. Kind 2 halts it and starts its action. Kind
                                // 102 and unknown kinds leave it as it is.
                                switch (actionKind) {
                                    case 1:
                                    case 3:
                                    case 103:
                                        mover.stopped = true;
                                        mover.actionTime = 0L;
                                        mover.sprite.play(3, -1);
                                        break;
                                    case 2:
                                        mover.stopped = true;
                                        mover.startAction();
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                current = null;
                            }
                        }
                    }
                } else {
                    updateMovement();
                }
                postUpdate();
                if (!GameScene.isFreePlay()) {
                    if (hintTimer > 0 && (hintTimer -= video.delta) <= 0) {
                        GameScene.trigger(4, false);
                    }
                    // Unit 0 runs the intro in four steps (introStep 0 to 3). Each step waits for
                    // a camera position, a tutorial step or the dialog state.
                    if (unitId == 0) {
                        if (introStep == 0 && x <= GameScene.cameraX - 40 && GameScene.progress > 5) {
                            introStep = 1;
                            hintTimer = 8000;
                            GameScene.indicator = createIndicator(7, (byte) 2, 44, 7, 5);
                            GameScene.trigger(34, false);
                            setDirection(5);
                        } else if (introStep == 1 && GameScene.tutorialStep == 116) {
                            follow((Unit) grid[0][1][11]);
                            GameScene.tutorialStep = 121;
                        } else if (introStep == 1 && GameScene.tutorialStep == 121 && dialogState != 1) {
                            GameScene.tutorialStep = 122;
                            introStep++;
                            Entity guide;
                            int[] points = (guide = (Unit) grid[0][1][7]).animation.frameData(3);
                            // The last two values of frame data 3 give an offset from the guide.
                            // The unit walks to 24 pixels right of the centre of the tile found
                            // there.
                            int tile = tileAt(guide.x + points[points.length - 2], guide.y + points[points.length - 1]);
                            moveTo(tileCenterX(tile) + 24, tileCenterY(tile));
                            setDirection(1);
                            highlight(grid[0][0][7]);
                        } else if (introStep == 2 && x >= GameScene.cameraX + 250) {
                            GameScene.introState = 1;
                            setDirection(2);
                            startAction();
                            introStep = 3;
                        }
                    }
                }
                Entity leader;
                // Both distance checks are signed, not absolute. An entity to the right of the
                // leader, or above it, passes that axis at any distance.
                if (self.unitId == -1 && !GameScene.isFreePlay() && !self.stopped && (leader = grid[0][0][0]).x - self.x < 50 && self.y - leader.y < 50) {
                    self.startAction();
                }
                if (self.unitId == -1 && GameScene.isFreePlay()) {
                    Entity spawner = self;
                    if (self.idleMode != 1 && !spawner.triggered) {
                        spawner.spawnTimer -= video.delta;
                        if (spawner.spawnTimer <= 0) {
                            int roll;
                            // A spawn needs a nonzero roll that is a multiple of 5, and spawnCount
                            // below 1 + difficulty / 2. With integer division, difficulty 3 allows
                            // 2 spawns and difficulty 0 allows 1.
                            if (((roll = video.random(0, 100)) != 0 && roll % 5 == 0 ? 1 : 0) != 0 && spawnCount < 1 + difficulty / 2) {
                                spawner.triggered = true;
                                if (spawner.triggered) {
                                    spawner.overlay.play(13, 100);
                                    spawner.spawnTimer = spawner.spawnInterval;
                                }
                                spawnCount++;
                                return;
                            }
                            // A failed roll still refills the timer, so the next attempt waits a
                            // full interval.
                            spawner.spawnTimer = spawner.spawnInterval;
                        }
                    }
                }
                return;
            }
            if (type == 18) {
                this.sprite.update(video.delta);
            }
        }
    }
}
