/*
 * Keeps the play screen's world objects: type-12 effects, type-13 walkers that follow tile paths
 * and timed orders, and units of the Unit subclass, together with pointer gestures, camera pans
 * and an isometric cell grid. registerEntity files each entity in the flat all array and in a slot
 * of grid[0][sleepTicks], and unregisterEntity removes it from both. updateAll and paint drive the
 * tick and draw passes, processInput and tick handle the pointer, and updateCamera steps the pans
 * that setPanState starts. Cell helpers map pixel positions to cells of GameState.flagGrid, whose
 * low byte blocks movement and whose high 16 bits hold a tag.
 */
import javax.microedition.lcdui.Graphics;
public class Entity implements StartupCheck, GameConstants {
    /**
     * Path steps written by findPath, one byte per step: 0 is one grid row up, 1 one row down, 2
     * one column left and 3 one column right. It is null when the entity has no path, and
     * unregisterEntity drops it.
     */
    private byte[] frameData;
    /**
     * Number of valid steps in frameData. update follows the path only while this is above zero,
     * and sets it back to 0 once the steps are used up.
     */
    private short pathLength = 0;
    /**
     * Index of the next step in frameData. Zero means the path has not started yet, so update
     * first snaps the walker onto its tile before it takes the first step.
     */
    private byte flagState = 0;
    /**
     * Column and row that the current path step heads for. The next step is taken only once the
     * walker stands on this cell at an exact grid point.
     */
    private short[] pathTarget = new short[2];
    /**
     * updateUnit sets this to the tapped walker. update clears it when a walker's path ends
     * without an order.
     */
    public static Entity current = null;
    /**
     * Every registered entity, stored at its globalIndex. Null entries are free, and updateAll and
     * paint skip them.
     */
    public static Entity[] all;
    /**
     * registerEntity raises this count and unregisterEntity and clearSlotGroup lower it.
     */
    private static int entityCount = 0;
    /**
     * Only grid[0][0] to grid[0][5] are used here, and an entity's sleepTicks picks its group.
     * spawnEffect and spawnUnit put walkers with a kind in group 0 at index kind and walkers
     * without one in group 5. createEntity puts units in group 1, and spawn puts effects in group
     * 4.
     */
    public static Entity[][][] grid = new Entity[5][6][];
    /**
     * For each group, registerEntity stores the slot it filled last, and unregisterEntity and
     * clearSlotGroup subtract one.
     */
    private static int[][] slotUsage = new int[5][6];
    public static byte gridHeight = 8;
    public static byte gridWidth = 25;
    public static byte cellHeight = 2;
    /**
     * Holds one 25-byte record per walker kind, written by saveRecord. 25 columns by 8 rows gives
     * 200 bytes. spawnEffect and spawnUnit read it when loadMode is 0.
     */
    public static byte[] tileData = new byte[Entity.gridWidth * Entity.gridHeight];
    /**
     * Saved walker positions, two shorts per kind: x at 2 * kind and y right after it. 2 by 8
     * gives 16 entries, enough for kinds 0 to 7.
     */
    public static short[] cellShorts = new short[Entity.cellHeight * Entity.gridHeight];
    /**
     * With 0, spawnEffect and spawnUnit restore walkers from tileData. With 1 they create them
     * fresh and choose their first action.
     */
    public static byte loadMode = 1;
    static byte activeFlag = 1;
    /**
     * Walker kind. It is also the walker's slot in grid[0][0] and its record index. -1 marks a
     * walker without a kind, which is filed in group 5.
     */
    public byte kind = -1;
    /**
     * Stored in the walker's record and written into the shop text in place of '#'. canBuild reads
     * values 1 and 2 as price tiers. loadRecord treats a value above 1 under command 100 as a
     * finished wait.
     */
    public byte direction = 0;
    private byte cursorState = 0;
    /**
     * Kind of the walker that the camera should pan to. That walker's next update pans and resets
     * this to -1, and tutorial steps 110 to 115 set it to the next kind.
     */
    public static byte highlightedId = -1;
    public static byte selectedId = -1;
    public static byte cancelCode = -1;
    public static byte difficulty = 0;
    // Set by the first direction key of a placement (cycle 2); difficulty counts the visitors.
    public static byte keyMoved = 0;
    /**
     * spawnRandom does nothing while this is 0 or below.
     */
    public static byte defaultCode = 1;
    /**
     * Index into a target unit's children. A tap collects the finished item at this index.
     * updateMoving sets it and handleClick resets it to 0.
     */
    public static int queueIndex = 0;
    public static byte defaultSub = 0;
    /**
     * Per-type counts, indexed by the type passed to canBuild, which compares them with its
     * limits.
     */
    public static byte[] tileCounts = new byte[10];
    byte flagType;
    /**
     * spawnEffect's mode 0 and spawnUnit's choice 0 set this. spawnUnit clears it for the first
     * walker that starts at once in action 5.
     */
    private static byte pendingSpawn = 0;
    public static boolean refreshPending = false;
    /**
     * frameData2, buffer, buffer2 and itemSlots are parallel arrays. Entry i has id frameData2[i],
     * kind buffer[i], count buffer2[i] and slot itemSlots[i], and removeEntry keeps all four the
     * same length.
     */
    public static byte[] frameData2;
    public static byte[] buffer;
    public static byte[] buffer2;
    public static byte[] itemSlots;
    /**
     * 100 means not paused. togglePause sets 1 and moves 0 back to 100. update plays the cargo
     * marker only over the walker whose kind equals this value.
     */
    private static int pauseLevel = 100;
    public static boolean paused = false;
    /**
     * processInput returns at once while this is false and GameState.overlayState is nonzero.
     */
    private static boolean flagActive = true;
    /**
     * True from a press until its release. Drags are handled only while it is set, and the release
     * calls handleClick once.
     */
    private static boolean drawing = false;
    /**
     * handlePress sets this when the press lands on the selected unit. Drags then hit-test that
     * unit instead of scrolling, and the release starts no fling.
     */
    private static boolean busy;
    /**
     * Unit being moved (cycle 1) or placed (cycle 2). commitPlacement, removeEntry,
     * cancelPlacement, finishMove and resetMove each clear it when they finish.
     */
    public static Unit selected;
    public static Unit hovered;
    /**
     * Last unit committed by commitPlacement or removeEntry.
     */
    public static Unit focused;
    /**
     * True when the selected unit's footprint, or the ring of cells around it, touches a blocked
     * or off-grid cell. render then draws the outline with frame 5 instead of 4.
     */
    public static boolean blockedFlag;
    /**
     * handlePress sets this to 0 when a unit is hovered. handleClick refuses unit taps while it is
     * above 200, and drawHealthBar draws only above 200, filled counter / 10 percent.
     */
    public static int counter = 0;
    public static boolean dirty = false;
    /**
     * Countdown in ms, set to 8000 by the first intro step of walker 0. When it runs out, update
     * selects channel 4.
     */
    private static int instanceCount = 0;
    int duration = 0;
    /**
     * Pointer tool mode set by setMode. 0 selects and scrolls, 1 drags an existing unit and 2
     * drags a new unit being placed.
     */
    static byte cycle = 0;
    /**
     * Rises to 2 while no pan runs and drops to 0 while a pan is running. update opens the shop
     * panel only at 2.
     */
    public static byte mode = 0;
    /**
     * Unit chosen by selectUnit. handlePress in cycle 1 picks it up before it looks under the
     * pointer.
     */
    public static Unit focus;
    private int holdLimit = 120000;
    /**
     * Delay in ms before a walker without a kind rolls again or alerts again. spawnTimer is reset
     * to this value.
     */
    private int idleLimit = 60500;
    /**
     * Number of walkers without a kind that the spawn roll has alerted and that are still waiting.
     * update raises it and updateUnit lowers it, which keeps at most 1 + difficulty / 2 waiting at
     * a time.
     */
    public static byte actionCode = 0;
    /**
     * This relies on field initializers running in textual order, so it starts at 60500. If it
     * were moved above idleLimit it would start at 0.
     */
    private int spawnTimer = idleLimit;
    /**
     * True while the walker stands still. setAction sets it for the pose actions 5 to 8 and clears
     * it for the walking actions 1 to 4, and update moves the walker only while it is false.
     */
    boolean moving;
    /**
     * Set once the walker has been sent toward its target. saveRecord stores it together with
     * moving as one code.
     */
    private boolean attacking;
    /**
     * For orders of stat type 2 and 3, the kind of the partner walker. The partner itself holds
     * 101.
     */
    byte hitAnim;
    /**
     * Row of the stat table (statAt) for the current order, or one of the codes 100, 102 and 103,
     * which are handled apart. -1 means no order.
     */
    byte command;
    /**
     * Countdown in ms used by updateMoving and think. -1 means it is unused.
     */
    long lastTime;
    /**
     * Unit the current order aims at. finishTurn clears it.
     */
    Unit targetUnit;
    /**
     * Set when the current drag spans 15 pixels or more on either axis, so the release is not
     * taken as a tap. handlePress clears it.
     */
    static boolean alarm;
    /**
     * Bounding box of the pointer positions of the current drag, in screen pixels.
     */
    private static int minPosX;
    private static int maxPosX;
    private static int minPosY;
    private static int maxPosY;
    /**
     * Tile-snapped screen position of the press. In cycles 1 and 2, a release on the same tile
     * hit-tests the selected unit.
     */
    private static int anchorX;
    private static int anchorY;
    /**
     * Tile under the pointer on the previous and the latest updateTileHistory call. hasMoved
     * compares the two.
     */
    private static int prevTileX;
    private static int prevTileY;
    private static int tileX;
    private static int tileY;
    /**
     * Position of the selected unit when it was picked up. resetMove puts it back there.
     */
    private static int startX;
    private static int startY;
    private static long lastTouchTime;
    private static int[] touchX = new int[1];
    private static int[] touchY = new int[1];
    /**
     * Fling velocity in pixels per tick. tick scrolls by it and lets it decay toward zero.
     */
    private static int velX;
    private static int velY;
    /**
     * Speed each axis loses per 100 ms of frame time. tick doubles it every accelPeriod ms while
     * that axis still moves.
     */
    private static int accelX;
    private static int accelY;
    private static int accelTimer = 0;
    private static int accelPeriod = 50;
    private static int accelBase = 4;
    /**
     * A drag of this many pixels or less starts no fling, and a fling starts at this speed.
     */
    private static int deadZone = 18;
    /**
     * Edge zone of the selected unit found by keepInView: 1 left, 2 right, 0 neither. zoneY holds
     * 4 for top, 8 for bottom and 0 for neither.
     */
    private static int pendingCount;
    private static int zoneY;
    /**
     * Last unit passed to panToSprite. updateCamera selects it when layer 6 runs.
     */
    private static Unit lastTarget;
    /**
     * Length of the running pan in ms, set by setPanState from the pan distance.
     */
    private static int panDuration = 400;
    /**
     * Pan state. It is 0 only inside setPanState, 1 while updateCamera runs a pan, and 3 when idle
     * with the endpoints reset to -1. processInput ignores the pointer in state 1.
     */
    static byte ownerCode = 3;
    /**
     * ms elapsed in the running pan, advanced by at most 100 per tick.
     */
    private static int panElapsed = 0;
    private static int panAccum = 0;
    /**
     * Camera start and end points of the pan. All four are -1 when no pan is set.
     */
    private static int panFromX = -1;
    private static int panFromY = -1;
    private static int panToX = -1;
    private static int panToY = -1;
    /**
     * Follow-up action that updateCamera runs in state 3. -1 means none, and it is reset to -1
     * after it runs.
     */
    static byte layer = -1;
    /**
     * Index into GameState.sprites[3] for the sprite set (30 loads set 31). registerEntity and the
     * spawn code also find units by it.
     */
    int currentRoute = -1;
    /**
     * Static frame drawn by render and invalidate. -1 means the entity draws its animation
     * instead.
     */
    int spriteIndex = -1;
    /**
     * Sequence played by anim. loadAnimations builds the animations only when this is not -1.
     */
    int actionCode2 = -1;
    byte colorIndex;
    /**
     * Palette passed to setPalette before drawing. drawTinted recomputes it for owned pieces.
     */
    int cycle2 = -1;
    /**
     * Index of the group in grid[0] that registerEntity and unregisterEntity use for this entity.
     */
    private int sleepTicks = -1;
    /**
     * This entity's index in all.
     */
    private int globalIndex;
    /**
     * This entity's slot in its group array, or -1 when registerEntity found no free slot.
     */
    int screenY;
    byte type;
    int posX;
    int posY;
    /**
     * Sort key written by updateDepthKey.
     */
    int depth;
    /**
     * Screen position of an effect's sprite.
     */
    private int drawX;
    private int drawY;
    /**
     * Milliseconds an effect has lived. It matters only for effects with a lifetime in
     * cellList[4].
     */
    private int count;
    /**
     * Effect settings: [0] sprite set, [1] sequence or frame, [3] above 0 when animated, [4]
     * lifetime in ms or -1, [5] above 0 to draw from sprites[1], [7] above 0 to remove the effect
     * when its animation ends, [8] nonzero to recompute the draw position on each update.
     */
    private short[] cellList;
    Animation anim;
    /**
     * Bubble drawn above the walker. Its sequence (13 to 16, 20, 21 or 38) decides what update,
     * updateUnit and handleClick do with it.
     */
    Animation secondaryAnim;
    boolean alerted = false;
    /**
     * Marker drawn 60 pixels above the walker. Type-4 orders use it, and so does the pause marker.
     */
    private Animation cargo;
    /**
     * Sequence 41, drawn at the walker's position. updateBounds grows bounds to include it.
     */
    private Animation moveAnim;
    Sprite frameSet;
    /**
     * Start and length in ms of the timer of command 102 (lastTick, timeoutMs).
     */
    long lastTick = 0L;
    int timeoutMs = 0;
    /**
     * 102 while the walker carries command 102.
     */
    byte level = 0;
    /**
     * Start of the timed action, in GameState.accumulatedTimeMs. elapsed is measured from it.
     */
    long startTime;
    int elapsed;
    /**
     * Full length of the timed action in ms. isReady compares elapsed with it, and progress bars
     * divide by it.
     */
    int duration2;
    /**
     * Mode that isActionDue passes to setMode2 when the action is due, or -1 for none. nextAction2
     * set to 99 leaves the render group unchanged.
     */
    byte actionCode3;
    byte nextAction2;
    /**
     * Set whenever a progress bar is drawn for this entity.
     */
    boolean done;
    private byte subState = 0;
    /**
     * 1 when a walker's wait bar has run out or spawnEffect made a walker in mode 1. 2 after
     * updateUnit has handled a walker without a kind. update uses it to alert walkers without a
     * kind.
     */
    private static byte finished = 0;
    private byte holdTicks = 0;
    private int visibility = 0;
    /**
     * Screen rectangle as left, top, right, bottom, rebuilt by updateBounds.
     */
    int[] bounds = new int[4];
    protected byte renderGroup;
    /**
     * While true, updateBounds keeps the cached rectangle, except for types 11, 13 and 15.
     */
    boolean boundsValid;
    /**
     * centerCameraOn sets this together with cameraX and cameraY, the screen offset of a unit's
     * footprint centre. resetCamera clears all three.
     */
    public static boolean cameraFollowing = false;
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Actions 1 to 4 walk one grid direction: 1 a row up, 2 a column left, 3 a column right, 4 a
     * row down. Actions 5 to 8 are standing poses, and 0 means the walker is inside its target.
     */
    int action;
    /**
     * Pixel step added per tick while walking, set by setAction.
     */
    private int dx;
    private int dy;
    public static byte hintShown = 0;
    static byte tutorialState = 0;
    static int clickCount = 0;
    static boolean paused2 = false;
    static byte phase2 = 1;
    static byte lastResult = 0;
    static byte subType = 0;
    /**
     * Screen corners of the footprint diamond that render outlines.
     */
    private static int cornerAX;
    private static int cornerBX;
    private static int cornerCX;
    private static int cornerDX;
    private static int cornerAY;
    private static int cornerBY;
    private static int cornerCY;
    private static int cornerDY;
    static boolean ready = false;
    /**
     * Result of computeAnchor: the position that places a unit of the given size around the
     * snapped point.
     */
    private static int defaultX;
    private static int defaultY;
    byte group;
    /**
     * Mode that finishMove and resetMove restore.
     */
    byte nextAction;
    /**
     * 1 makes a walker without a kind skip the spawn timer and wait for bubble 15 to end. A tap on
     * it then opens panel 26.
     */
    byte hint = 0;

    // Creates a type-12 effect entity at the given position.
    public static Entity spawn(int x, int y, int resourceId, int animationId, boolean flag) {
        Entity lp;
        (lp = new Entity()).sleepTicks = 4;
        lp.type = 12;
        registerEntity(lp, 0);
        lp.posX = x;
        lp.posY = y;
        lp.count = 0;
        lp.cellList = new short[12];
        lp.cellList[1] = (short) animationId;
        lp.cellList[0] = (short) resourceId;
        // With these settings the effect is animated, has no lifetime, removes itself when its
        // animation ends and re-anchors its draw position on each update.
        lp.cellList[3] = 1;
        lp.cellList[4] = -1;
        lp.cellList[7] = 1;
        lp.cellList[8] = 1;
        if (lp.cellList[3] > 0) {
            // Animated effects draw through anim, which is created here at the spawn point.
            lp.anim = new Animation(GameState.sprites[3][resourceId], lp.posX, lp.posY);
            lp.anim.setAnimation(animationId, 1);
        }
        lp.drawX = lp.posX;
        lp.drawY = lp.posY;
        return lp;
    }

    /**
     * Animated effects draw anim at drawX, drawY. Static effects draw frame cellList[1] of sprite
     * set cellList[0], from sprites[1] when cellList[5] is positive and from sprites[3] otherwise.
     */
    private void drawEffect() {
        if (cellList[3] > 0) {
            int left = drawX;
            int top = drawY;
            Animation effectSprite;
            (effectSprite = anim).x = left;
            effectSprite.y = top;
            anim.draw();
        } else {
            (((cellList[5] > 0) ? GameState.sprites[1] : GameState.sprites[3])[cellList[0]]).drawFrame(Display2.graphics, cellList[1], drawX, drawY, 0);
        }
    }

    private static boolean isOffScreen() {
        if (!Display2.intersects(0, 0, 400, Display2.getScreenHeight(), -200, -120, 200, 120)) {
            return true;
        }
        return false;
    }

    /**
     * Reads table 19, the stat table that order rows (command values) index.
     */
    public static int statAt(int row, int column) {
        return GameState.getTable(19)[row][column];
    }

    /**
     * Reads table 7, which canBuild uses for prices and offered types per kind.
     */
    public static int valueAt(int row, int column) {
        return GameState.getTable(7)[row][column];
    }

    /**
     * For each unit in group 1 whose group is 1, removes its record from GameState.structureTree
     * as type 3.
     */
    public static void flushEntities() {
        for (int index = 0; index < grid[0][1].length; index++) {
            if (grid[0][1][index] != null && grid[0][1][index].group == 1) {
                GameState.structureTree.removeChild(((Unit) grid[0][1][index]).syncRecord.values[0], 3);
            }
        }
    }

    /**
     * Selects the unit with its selection sound.
     */
    public static void select(Unit unit) {
        selectUnit(unit, false);
    }

    /**
     * Makes unit the focus. A different previous focus gets its default render group back, and the
     * new focus gets render group 5 unless its group is 2. Unless silent, a type-10 unit selects
     * channel 17 and a type-16 unit of group 3 selects channel 24.
     */
    public static void selectUnit(Unit unit, boolean silent) {
        // Selection goes ahead only for units outside stance 1 (placed by the map) or special ones
        // (the castle, the production building), as findUnitAt's hit.
        if (unit == null || unit.stance != 1 || unit.isSpecial()) {
            if (!silent) {
                if (unit.type == 10) {
                    GameState.selectChannel(17);
                } else if (unit.type == 16) {
                    if (unit.group == 3) {
                        GameState.selectChannel(24);
                    }
                }
            }
            if (unit != null) {
                int[] area = new int[4];
                // A different previous focus gets refreshRenderGroup before focus moves to the new unit.
                if (focus != null && !focus.equals(unit)) {
                    area[0] = focus.bounds[0] + GameState.camX - 48;
                    area[1] = focus.bounds[1] + GameState.camY - 24;
                    area[2] = focus.bounds[2] + GameState.camX + 48;
                    area[3] = focus.bounds[3] + GameState.camY + 24;
                    GameState.markRedraw();
                    ((Entity) focus).refreshRenderGroup();
                    focus.equals(getUnit(1));
                }
                focus = unit;
                if (unit.group != 2) {
                    focus.setRenderGroup((byte) 5);
                }
            }
        }
    }

    public static void deselect() {
        clearSelection();
    }

    /**
     * Drops the focus. Its camera bounds are refreshed, its default render group is restored
     * (except in the case below), and a type-10 focus selects channel 28.
     */
    public static void clearSelection() {
        if (focus != null) {
            GameState.updateCameraBounds(focus);
            // A type 2 unit in render group 4 is unfocused without refreshRenderGroup.
            if (focus.type != 2 || focus.renderGroup != 4) {
                ((Entity) focus).refreshRenderGroup();
            }
            focus.equals(getUnit(1));
            if (focus.type == 10) {
                GameState.selectChannel(28);
            }
            focus = null;
        }
    }

    /**
     * Sets cycle and the buttons of panel 6 for it. Mode 0 reopens the menu, shows buttons 0 and 3
     * only when connected and drops selected. Modes 1 and 2 close the menu, hide buttons 0, 3 and
     * 6 and disable 1 and 4; mode 1 also turns off frame 2 and disables 7 to 9.
     */
    public static void setMode(byte newMode) {
        cycle = newMode;
        switch (newMode) {
            case 0:
                GameState.changeActive(39, true, true);
                GameState.setVisible(6, 0, GameState.isConnected());
                GameState.setVisible(6, 3, GameState.isConnected());
                selected = null;
                GameState.menuActive = true;
                return;
            case 1:
                GameState.menuActive = false;
                GameState.setVisible(6, 6, false);
                GameState.setVisible(6, 0, false);
                GameState.setVisible(6, 3, false);
                GameState.setAltFrame(6, 2, false);
                GameState.setEnabled(6, 1, false);
                GameState.setEnabled(6, 4, false);
                GameState.setEnabled(6, 7, false);
                GameState.setEnabled(6, 8, false);
                GameState.setEnabled(6, 9, false);
                return;
            case 2:
                GameState.menuActive = false;
                GameState.setVisible(6, 6, false);
                GameState.setVisible(6, 0, false);
                GameState.setVisible(6, 3, false);
                GameState.setEnabled(6, 1, false);
                GameState.setEnabled(6, 4, false);
                break;
            default:
                break;
        }
    }

    /**
     * Runs update on each registered entity whose type is not 0.
     */
    static void updateAll() {
        for (int index = 0; index < all.length; index++) {
            if (all[index] != null && all[index].type != 0) {
                all[index].update();
            }
        }
    }

    /**
     * Per-tick logic by type. Type 11 does nothing, type 12 runs the effect lifetime, type 13
     * walks and runs its orders and bubbles, and type 18 only advances its animation.
     */
    void update() {
        if (type != 11) {
            // type 12: short-lived effect
            if (type == 12) {
                Entity effect = this;
                if (this.anim != null) {
                    effect.anim.update();
                }
                // An animated effect that removes itself goes when its animation finishes.
                // Otherwise, an effect with a positive lifetime goes once count passes it, for
                // example after 400 ms when cellList[4] is 400.
                if (effect.cellList[3] > 0 && effect.cellList[7] > 0) {
                    if (effect.anim.isFinished()) {
                        unregisterEntity(effect);
                    }
                } else if (effect.cellList[4] > 0) {
                    effect.count += Display2.frameDelta;
                    if (effect.count > effect.cellList[4]) {
                        unregisterEntity(effect);
                    }
                }
                if (effect.cellList[8] != 0) {
                    effect.drawX = effect.posX - Animation.frames[0][13];
                    effect.drawY = effect.posY - Animation.getBaseY();
                }
                if (effect.cellList[3] > 0) {
                    effect.anim.x = effect.drawX;
                    effect.anim.y = effect.drawY;
                }
                return;
            }
            // type 13: unit
            if (type == 13) {
                // Runs once, when not connected, in scene 25: the kind-0 walker with bubble 21
                // puts the cursor at the middle of its bounds, one bounds-height above the top,
                // turned back into world coordinates by adding the camera.
                if (!GameState.isConnected() && kind == 0 && GameState.currentScene == 25 && secondaryAnim.animType == 21 && hintShown == 0) {
                    hintShown = 1;
                    Unit.setCursor(bounds[0] + (bounds[2] - bounds[0] >> 1) + GameState.camX, bounds[1] - (bounds[3] - bounds[1]) + GameState.camY, 0, true);
                }
                // Walkers move only while moving is false. When not connected, a walker with a
                // kind takes two steps per tick, so with dx 2 and dy 1 it moves 4 and 2 pixels.
                if (!moving) {
                    if (!GameState.isConnected() && kind != -1) {
                        posX += dx;
                        posY += dy;
                    }
                    posX += dx;
                    posY += dy;
                }
                // Action 0 means the walker is inside its target. Only its order timer and the
                // shop check below run; movement, bubbles and intro steps are skipped.
                if (action == 0) {
                    if (kind != -1 && command != -1) {
                        updateMoving();
                        // A flagType-7 walker opens shop panel 11 for its kind once mode has
                        // reached 2, while panel 11 is closed and status 137 is not 1. The
                        // isActive(11) test keeps it from reopening on every tick.
                        if (flagType == 7 && GameState.isConnected() && mode == 2 && !GameState.isActive(11) && GameState.statusOf(137) != 1) {
                            GameState.shopMode = 1;
                            GameState.selectedIndex = kind;
                            GameState.setActive(11, true);
                            GameState.changeActive(11, true, true);
                            int iconId = GameState.classStats[kind][3];
                            int frameId = GameState.classStats[kind][4];
                            int nameId = GameState.classStats[kind][2];
                            GameState.setShortAt(32, 4, 5, iconId);
                            GameState.setShortAt(32, 4, 6, frameId);
                            GameState.setLabel(32, 1,
                                    new StringBuffer().append("").append(GameState.lookupText(nameId, 1)).append("\n").append(GameState.textFromCode(112))
                                    .toString());
                            GameState.updateSelection(true, this, (byte) 0);
                        }
                    }
                    return;
                }
                // The tutorial steps below run only when not connected.
                if (!GameState.isConnected()) {
                    if (highlightedId == kind && highlightedId != -1) {
                        panToPlayer(this);
                        highlightedId = -1;
                        return;
                    }
                    // Steps 1 to 99 advance once per walker update that reaches this point, so
                    // several walkers make the count rise faster. On reaching 100 the camera pans
                    // to the pointer, offset by 115 and 20.
                    if (GameState.tutorialStep > 0 && GameState.tutorialStep < 100) {
                        if (++GameState.tutorialStep == 100) {
                            panToPoint(Display2.pointerX - 115, Display2.pointerY - 20, 0);
                        }
                    } else if (GameState.tutorialStep >= 101) {
                        if (GameState.tutorialStep == 110 && highlightedId == -1) {
                            if (kind == 1) {
                                GameState.tutorialStep = 111;
                                highlightedId = 1;
                            }
                        } else if (GameState.tutorialStep == 111 && kind == 2 && highlightedId == -1) {
                            GameState.tutorialStep = 112;
                            highlightedId = 2;
                        } else if (GameState.tutorialStep == 112 && kind == 3 && highlightedId == -1) {
                            GameState.tutorialStep = 113;
                            highlightedId = 3;
                        } else if (GameState.tutorialStep == 113 && kind == 4 && highlightedId == -1) {
                            GameState.tutorialStep = 114;
                            highlightedId = 4;
                        } else if (GameState.tutorialStep == 114 && kind == 5 && highlightedId == -1) {
                            GameState.tutorialStep = 115;
                            highlightedId = 5;
                        } else if (GameState.tutorialStep == 115 && kind == 6 && highlightedId == -1) {
                            GameState.tutorialStep = 116;
                            highlightedId = 6;
                        }
                    }
                }
                // A walker outside the map rectangle is put back at 720, 552.
                if (posX < 0 || posX > GameState.mapPixelW || posY < 0 || posY > GameState.mapPixelH) {
                    posX = 720;
                    posY = 552;
                }
                this.anim.update();
                Entity self = this;
                int forced = 0;
                // After scene 22, a kind-1 walker in flagType 5 is switched to flagType 1 and
                // forced through the wait below, even when its sprite set or action does not
                // match.
                if (self.flagType == 5 && self.kind != 0 && self.kind == 1 && GameState.currentScene > 22) {
                    self.flagType = 1;
                    forced = 1;
                }
                // While in flagType 1 the walker holds command 100. Once its duration has passed
                // since startTime, it selects channel 9 and becomes flagType 2, which updateUnit
                // handles on the next tap.
                if ((self.currentRoute == iconFor(self.kind) && self.action == 5 || forced == 1) && self.flagType == 1) {
                    self.command = 100;
                    if (duration - (int) (GameState.accumulatedTimeMs - startTime) <= 0) {
                        GameState.selectChannel(9);
                        self.flagType = 2;
                    }
                }
                // This parses as (flagType not 3 and not 7) or (action not 5 and connected). The
                // else branch therefore covers a flagType 3 or 7 walker that is in action 5 or is
                // not connected; it opens the shop once that walker's sequence-8 animation has
                // finished.
                if (self.flagType != 3 && self.flagType != 7 || self.action != 5 && GameState.isConnected()) {
                    if (self.flagType == 7 && GameState.isConnected() && mode == 2 && !GameState.isActive(11) && GameState.statusOf(137) != 1) {
                        if (self.flagType == 3) {
                            GameState.shopMode = 0;
                        } else {
                            GameState.shopMode = 1;
                        }
                        GameState.selectedIndex = self.kind;
                        GameState.setActive(11, true);
                        GameState.changeActive(11, true, true);
                        int iconId = GameState.classStats[self.kind][3];
                        int frameId = GameState.classStats[self.kind][4];
                        int nameId = GameState.classStats[self.kind][2];
                        GameState.setShortAt(32, 4, 5, iconId);
                        GameState.setShortAt(32, 4, 6, frameId);
                        String text;
                        // shopMode 0 shows text 113 with each '#' replaced by the walker's
                        // direction. shopMode 1 shows text 112.
                        if (GameState.shopMode == 0) {
                            text = new StringBuffer().append("").append(GameState.lookupText(nameId, 1)).append("\n")
                                    .append(GameState.replaceAllOccurrences(GameState.textFromCode(113), "#", new StringBuffer().append("").append(self.direction).toString()))
                                    .toString();
                        } else {
                            text = new StringBuffer().append("").append(GameState.lookupText(nameId, 1)).append("\n").append(GameState.textFromCode(112))
                                    .toString();
                        }
                        GameState.setLabel(32, 1, text);
                        GameState.updateSelection(true, self, (byte) 0);
                    }
                } else if (!GameState.isActive(11) && GameState.statusOf(137) != 1 && self.anim.isFinished() && self.anim.animType == 8) {
                    if (self.flagType == 3) {
                        GameState.shopMode = 0;
                    } else {
                        GameState.shopMode = 1;
                    }
                    GameState.selectedIndex = self.kind;
                    GameState.setActive(11, true);
                    GameState.changeActive(11, true, true);
                    int iconId = GameState.classStats[self.kind][3];
                    int frameId = GameState.classStats[self.kind][4];
                    int nameId = GameState.classStats[self.kind][2];
                    GameState.setShortAt(32, 4, 5, iconId);
                    GameState.setShortAt(32, 4, 6, frameId);
                    String text;
                    if (GameState.shopMode == 0) {
                        text = new StringBuffer().append("").append(GameState.lookupText(nameId, 1)).append("\n")
                                .append(GameState.replaceAllOccurrences(GameState.textFromCode(113), "#", new StringBuffer().append("").append(self.direction).toString()))
                                .toString();
                    } else {
                        text = new StringBuffer().append("").append(GameState.lookupText(nameId, 1)).append("\n").append(GameState.textFromCode(112)).toString();
                    }
                    GameState.setLabel(32, 1, text);
                    // Kinds 0 and 1 write 6, kinds 2 and 3 write 7, kinds 4 and 5 write 9 and kind
                    // 6 writes 8 into entry 15, field 6 of panel 32.
                    switch (self.kind) {
                        case 0:
                            GameState.setShortAt(32, 15, 6, 6);
                            break;
                        case 1:
                            GameState.setShortAt(32, 15, 6, 6);
                            break;
                        case 2:
                            GameState.setShortAt(32, 15, 6, 7);
                            break;
                        case 3:
                            GameState.setShortAt(32, 15, 6, 7);
                            break;
                        case 4:
                            GameState.setShortAt(32, 15, 6, 9);
                            break;
                        case 5:
                            GameState.setShortAt(32, 15, 6, 9);
                            break;
                        case 6:
                            GameState.setShortAt(32, 15, 6, 8);
                            break;
                        default:
                            break;
                    }
                    GameState.updateSelection(true, self, (byte) 0);
                }
                // The sprite follows the position, and the bubble sits one bounds-height above it
                // (25 pixels lower for kind 6).
                positionSprite(this.anim, posX, posY);
                secondaryAnim.update();
                if (kind == 6) {
                    positionSprite(secondaryAnim, posX, posY + 25 - (bounds[3] - bounds[1]));
                } else {
                    positionSprite(secondaryAnim, posX, posY - (bounds[3] - bounds[1]));
                }
                // holdLimit counts down by the frame delta from 120000 and may go below zero.
                holdLimit -= Display2.frameDelta;
                cargo.update();
                positionSprite(cargo, posX, posY - 60);
                // The marker plays only over the unit whose id equals pauseLevel. When paused is
                // off, it is stopped on every unit.
                if (paused) {
                    if (kind == pauseLevel) {
                        cargo.setAnimation(0, 1);
                    }
                } else {
                    cargo.setAnimation(-1, -1);
                }
                positionSprite(moveAnim, posX, posY);
                moveAnim.setAnimation(41, 1);
                if (self.kind != -1 && command == -1 && GameState.isConnected()) {
                    // A watched idle unit in free play raises the alarm once. The overlay
                    // animation check keeps updateSelection from repeating every tick.
                    if (GameState.findEntryFor(GameState.queueIndices, this) > -1 && !alerted) {
                        alerted = true;
                    }
                    if (alerted && secondaryAnim.animType != 38) {
                        secondaryAnim.setAnimation(38, 1);
                        GameState.updateSelection(true, this, (byte) 1);
                        GameState.needsRedraw = true;
                        GameState.cooldown = 500;
                    }
                } else {
                    // Walkers without a kind. With hint 1, the bubble switches from sequence 15 to
                    // a looping 16 when 15 ends. Otherwise finished 1 alerts the walker at once
                    // and finished 2 alerts it when its spawnTimer runs out; an alerted walker
                    // shows bubble 14 and restarts its timer.
                    Entity idle = this;
                    if (kind == -1) {
                        if (idle.hint == 1) {
                            if (idle.secondaryAnim.isFinished() && idle.secondaryAnim.animType == 15) {
                                idle.secondaryAnim.setAnimation(16, -1);
                            }
                        } else {
                            if (finished == 1) {
                                idle.alerted = true;
                            } else if (finished == 2) {
                                idle.spawnTimer -= Display2.frameDelta;
                                if (idle.spawnTimer <= 0) {
                                    idle.alerted = true;
                                }
                            }
                            if (idle.alerted) {
                                idle.secondaryAnim.setAnimation(14, 1000);
                                idle.spawnTimer = idle.idleLimit;
                            }
                        }
                    }
                }
                if (kind != -1 && command != 100) {
                    updateMoving();
                }
                // follow the queued path one tile at a time
                if (pathLength > 0) {
                    Entity mover = this;
                    int column = columnAt(posX, mover.posY);
                    int row = rowAt(mover.posX, mover.posY);
                    String[] directions = {"Up", "Down", "Left", "Right"};
                    if (mover.flagState == 0) {
                        int snappedX = snapToTileX(mover.posX, mover.posY);
                        mover.posY = snapToTileY(mover.posX, mover.posY);
                        mover.posX = snappedX;
                    }
                    // Grid points are where x is a multiple of 14 and y a multiple of 7 (the
                    // 28x14 tiles of cellX and cellY). For example, (28, 35) is aligned and
                    // (30, 35) is not.
                    boolean aligned = mover.posX % 14 == 0 && mover.posY % 7 == 0;
                    // A new step starts at the beginning of the path, or once the walker stands
                    // exactly on the grid point of the cell it was heading for.
                    if (mover.flagState == 0 || column == mover.pathTarget[0] && row == mover.pathTarget[1] && aligned) {
                        int step = 0;
                        // Each step turns the walker toward the neighbouring cell and records that
                        // cell as the new target. Path directions 0 to 3 become actions 1, 4, 2
                        // and 3.
                        if (mover.flagState < mover.pathLength) {
                            switch (mover.frameData[mover.flagState++]) {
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
                            if (mover.action != step && mover.action != step) {
                                mover.setAction(step);
                            }
                        } else {
                            // The path is used up, so it is dropped and think takes over
                            // from the next tick. Action codes 103 and 102 are used as kinds
                            // directly; any other action is looked up as a row of the stat table.
                            mover.pathLength = 0;
                            mover.frameData = null;
                            if (mover.command != -1) {
                                int actionKind;
                                if (mover.command == 103) {
                                    actionKind = 103;
                                } else if (mover.command == 102) {
                                    actionKind = 102;
                                } else {
                                    actionKind = statAt(mover.command, 1);
                                }
                                // Setting moving stops the walker at the path's end. For types 1,
                                // 3 and 103, updateMoving then sees a stopped walker with a
                                // nonzero action and enters it into its target; lastTime 0 lets
                                // the type-103 entry happen on the next check. Type 2 restarts its
                                // timed action with beginAction.
                                switch (actionKind) {
                                    case 1:
                                    case 3:
                                    case 103:
                                        mover.moving = true;
                                        mover.lastTime = 0L;
                                        mover.anim.setAnimation(3, -1);
                                        break;
                                    case 2:
                                        mover.moving = true;
                                        mover.beginAction();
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
                    think();
                }
                updateDepthKey();
                if (!GameState.isConnected()) {
                    // instanceCount falls by the frame time on every walker update that gets this
                    // far, so several walkers shorten it.
                    if (instanceCount > 0 && (instanceCount -= Display2.frameDelta) <= 0) {
                        GameState.selectChannel(4);
                    }
                    // Unit 0 runs the intro in four steps (cursorState 0 to 3). Each step waits for
                    // a camera position, a tutorial step or the dialog state.
                    if (kind == 0) {
                        // Step 0 to 1 happens once walker 0 has walked 40 pixels left of the
                        // camera after scene 5. An 8000 ms countdown starts, the walker from
                        // spawnEffect is kept in GameState.indicator and walker 0 turns to pose 5.
                        if (cursorState == 0 && posX <= GameState.camX - 40 && GameState.currentScene > 5) {
                            cursorState = 1;
                            instanceCount = 8000;
                            GameState.indicator = spawnEffect(7, (byte) 2, 44, 7, 5);
                            GameState.selectChannel(34);
                            setAction(5);
                        } else if (cursorState == 1 && GameState.tutorialStep == 116) {
                            panToSprite((Unit) grid[0][1][11]);
                            GameState.tutorialStep = 121;
                        } else if (cursorState == 1 && GameState.tutorialStep == 121 && ownerCode != 1) {
                            GameState.tutorialStep = 122;
                            cursorState++;
                            Entity guide;
                            int[] points = (guide = (Unit) grid[0][1][7]).frameSet.getFrameData(3);
                            int tile = cellAt(guide.posX + points[points.length - 2], guide.posY + points[points.length - 1]);
                            setPosition(cellX(tile) + 24, cellY(tile));
                            setAction(1);
                            panToPlayer(grid[0][0][7]);
                        } else if (cursorState == 2 && posX >= GameState.camX + 250) {
                            GameState.stageReady = 1;
                            setAction(2);
                            beginAction();
                            cursorState = 3;
                        }
                    }
                }
                Entity leader;
                // When not connected, a walker without a kind that is walking within 50 pixels of
                // walker 0 on both axes restarts its timed action.
                if (self.kind == -1 && !GameState.isConnected() && !self.moving && Math.abs((leader = grid[0][0][0]).posX - self.posX) < 50 && Math.abs(self.posY - leader.posY) < 50) {
                    self.beginAction();
                }
                // While connected, each walker without a kind, without hint 1 and not alerted
                // counts spawnTimer down from idleLimit (60500 ms) and rolls when it runs out.
                if (self.kind == -1 && GameState.isConnected()) {
                    Entity spawner = self;
                    if (self.hint != 1 && !spawner.alerted) {
                        spawner.spawnTimer -= Display2.frameDelta;
                        if (spawner.spawnTimer <= 0) {
                            int roll;
                            // A spawn needs a nonzero roll that is a multiple of 5, and actionCode
                            // below 1 + difficulty / 2. With integer division, difficulty 3 allows
                            // 2 spawns and difficulty 0 allows 1.
                            if (((roll = Display2.random(0, 100)) != 0 && roll % 5 == 0 ? 1 : 0) != 0 && actionCode < 1 + difficulty / 2) {
                                // On success the bubble plays sequence 13, the timer restarts,
                                // actionCode counts one more waiting walker and the rest of the
                                // update is skipped.
                                spawner.alerted = true;
                                if (spawner.alerted) {
                                    spawner.secondaryAnim.setAnimation(13, 100);
                                    spawner.spawnTimer = spawner.idleLimit;
                                }
                                actionCode++;
                                return;
                            }
                            // A failed roll waits a full idleLimit before the next one.
                            spawner.spawnTimer = spawner.idleLimit;
                        }
                    }
                }
                return;
            }
            if (type == 18) {
                this.anim.update();
            }
        }
    }

    // Handles pointer press, drag and release for the current tool mode.
    static void processInput() {
        // Input is dropped while flagActive is false and an overlay is up.
        if (!flagActive && GameState.overlayState != 0) {
            return;
        }
        // The reward effects update on every call, even when ownerCode 1 stops the pointer handling
        // below: a waiting effect is collected at the pointer, or at once with no pointer.
        Unit.resumeAnimation();
        if (Entity.ownerCode == 1) {
            return;
        }
        // A press starts the gesture, and handlePress records where it began.
        if (GameState.isPointerPressed()) {
            drawing = true;
            handlePress(GameState.getVelocityX(), GameState.getVelocityY());
        }
        if (GameState.isPointerDragged() && drawing) {
            final int x = GameState.getVelocityX();
            final int y = GameState.getVelocityY();
            // Drags count only when connected and outside the rectangle given by entries 2, 3, 5
            // and 6 of layerData[3][22]. Each drag point grows the drag box, and a span of 15
            // pixels on either axis marks the gesture as a drag.
            if (GameState.isConnected()) {
                final int[] array = new int[4];
                array[0] = GameState.layerData[3][22][2];
                array[1] = GameState.layerData[3][22][3];
                array[2] = GameState.layerData[3][22][5];
                array[3] = GameState.layerData[3][22][6];
                if (!GameState.isInRect(x, y, array)) {
                    if (x < Entity.minPosX) {
                        Entity.minPosX = x;
                    }
                    if (x > Entity.maxPosX) {
                        Entity.maxPosX = x;
                    }
                    if (y < Entity.minPosY) {
                        Entity.minPosY = y;
                    }
                    if (y > Entity.maxPosY) {
                        Entity.maxPosY = y;
                    }
                    if (Entity.maxPosX - Entity.minPosX >= 15) {
                        Entity.alarm = true;
                    }
                    if (Entity.maxPosY - Entity.minPosY >= 15) {
                        Entity.alarm = true;
                    }
                    // The first drag of a press that picked a cell tag redraws the markers of
                    // every palette cell with that tag (frame 2 for item kind 5, 3 for kind 6, 0
                    // otherwise) and forgets the tag, so the release does not act on it.
                    if (Entity.alarm && GameState.selectionPending == 1) {
                        for (int i = 0; i < GameState.cachedPalette.length; ++i) {
                            if ((cellValue(GameState.cachedPalette[i]) >> 16 & 0xFFFF) == GameState.lastCursorKey) {
                                final int indexToScreenX = cellX(GameState.cachedPalette[i]);
                                final int indexToScreenY = cellY(GameState.cachedPalette[i]);
                                int variant = 0;
                                if (GameState.itemKinds[i] == 5) {
                                    variant = 2;
                                }
                                else if (GameState.itemKinds[i] == 6) {
                                    variant = 3;
                                }
                                GameState.addSprite(GameState.sprites[3][33], variant, indexToScreenX, indexToScreenY);
                            }
                        }
                        GameState.markRedraw();
                        GameState.lastCursorKey = -1;
                        GameState.selectionPending = 0;
                    }
                    // n25 and n26 are the pointer position in world coordinates.
                    final int cameraX2 = GameState.camX;
                    final int cameraY = GameState.camY;
                    updateTileHistory(x, y);
                    final int n25 = x + cameraX2;
                    final int n26 = y + cameraY;
                    switch (Entity.cycle) {
                        // Cycle 0 scrolls by the drag from the press point plus a quarter, so 40
                        // pixels becomes 50. It scrolls only when connected or in scene 52 or 54,
                        // and only while the drag stays under 100 pixels on both axes.
                        case 0: {
                            if (!GameState.isConnected() && GameState.currentScene != 52 && GameState.currentScene != 54 || Math.abs(Display2.pointerX - Display2.pressX) >= 100
                                    || Math.abs(Display2.pointerY - Display2.pressY) >= 100) {
                                break;
                            }
                            final int n30 = Display2.pointerX - Display2.pressX;
                            final int n28 = Display2.pointerY - Display2.pressY;
                            GameState.scrollBy(n30 + (n30 >> 2), n28 + (n28 >> 2));
                            break;
                        }
                        // In cycles 1 and 2, while the press holds the selected unit, each new
                        // tile under the pointer hit-tests the unit (its bubble in cycle 1, its
                        // bounds in cycle 2). Otherwise the drag records the touch and scrolls
                        // like cycle 0.
                        case 1: {
                            if (Entity.busy) {
                                if (hasMoved()) {
                                    overlapsHitbox(Entity.selected, n25, n26);
                                }
                                break;
                            }
                            recordTouch(x, y);
                            if (Math.abs(Display2.pointerX - Display2.pressX) < 100 && Math.abs(Display2.pointerY - Display2.pressY) < 100) {
                                final int n31 = Display2.pointerX - Display2.pressX;
                                final int n33 = Display2.pointerY - Display2.pressY;
                                GameState.scrollBy(n31 + (n31 >> 2), n33 + (n33 >> 2));
                            }
                            break;
                        }
                        case 2: {
                            if (Entity.busy) {
                                if (hasMoved()) {
                                    withinBounds(Entity.selected, n25, n26);
                                }
                                break;
                            }
                            recordTouch(x, y);
                            if (Math.abs(Display2.pointerX - Display2.pressX) < 100 && Math.abs(Display2.pointerY - Display2.pressY) < 100) {
                                final int n35 = Display2.pointerX - Display2.pressX;
                                final int n37 = Display2.pointerY - Display2.pressY;
                                GameState.scrollBy(n35 + (n35 >> 2), n37 + (n37 >> 2));
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        // The release ends the gesture once, and handleClick decides between tap and fling.
        if (GameState.isPointerReleased() && Entity.drawing) {
            Entity.drawing = false;
            handleClick(GameState.getVelocityX(), GameState.getVelocityY());
        }
    }
    
    /**
     * Buys and places the selected unit. GameState.tryPurchase receives whether the unit's slot is
     * free and its price, both looked up from the group of the unit's type and its colorIndex.
     */
    public static void commitPlacement() {
        if (Entity.selected == null) {
            return;
        }
        // Everything below runs only when GameState.tryPurchase returns true; otherwise the selection is
        // left as it is.
        if (GameState.tryPurchase(GameState.isSlotFree(typeToGroup(Entity.selected.type), Entity.selected.colorIndex), GameState.getSlotValue(typeToGroup(Entity.selected.type), Entity.selected.colorIndex))) {
            // Type 2 sets GameState.pendingDrop and type 8 sets GameState.debugLevel before the
            // unit is placed.
            if (Entity.selected.type == 2) {
                GameState.pendingDrop = 1;
            }
            if (Entity.selected.type == 8) {
                GameState.debugLevel = 1;
            }
            if (Entity.selected != null) {
                // Type 8 takes its render group from typeCode, is placed as actor 5 with its icon
                // id, raises events 33 and 30 and takes mode 4. Other types select channel 26 and
                // take mode 3 at option level 3, or mode 2 otherwise.
                if (Entity.selected.type == 8) {
                    GameState.selectChannel(23);
                    Entity.selected.setRenderGroup(Entity.selected.typeCode());
                    final int iconId = Entity.selected.getIconId();
                    Unit.placeActor(Entity.selected, 5, iconId);
                    GameState.triggerEvents(33, Entity.selected.type, Entity.selected.colorIndex, -1);
                    GameState.triggerEvents(30, -1, -1, -1);
                    Entity.selected.setMode2((byte)4);
                }
                else {
                    GameState.selectChannel(26);
                    if (GameState.optionLevel == 3) {
                        Entity.selected.setMode2((byte)3);
                    }
                    else {
                        Entity.selected.setMode2((byte)2);
                    }
                }
                GameState.placeObjects(Entity.selected);
                GameState.updateCameraBounds((Entity)Entity.selected);
                switch (Entity.selected.type) {
                    case 2: {
                        new StringBuffer().append("").append(GameState.getTableValue(2, Entity.selected.colorIndex, 20)).toString();
                        break;
                    }
                    case 8: {
                        new StringBuffer().append("").append(GameState.getTableValue(4, Entity.selected.colorIndex, 10)).toString();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Event 10 carries the unit's type and colorIndex. The unit then becomes focused,
                // and the tool goes back to cycle 0 with the camera follow reset.
                GameState.triggerEvents(10, Entity.selected.type, Entity.selected.colorIndex, -1);
                Entity.focused = Entity.selected;
                Entity.selected = null;
                setMode((byte)0);
                resetCamera();
                // Buttons 14 and 16 of panel 3 are disabled after placement when button 14 is
                // shown.
                if (GameState.isVisible(3, 14)) {
                    GameState.setEnabled(3, 16, false);
                    GameState.setEnabled(3, 14, false);
                }
            }
            return;
        }
    }
    
    /**
     * Removes the entry with this id and kind and finishes the selected unit's placement; does
     * nothing when no unit is selected.
     */
    public static void removeEntry(final int id, final int kind) {
        if (Entity.selected == null) {
            return;
        }
        final int length = Entity.frameData2.length;
        boolean b = false;
        // A kind-8 entry with a count above 1 only loses one from its count and stays. For other
        // kinds each matching entry's count is copied into the selected unit's level3.
        for (int i = 0; i < length; ++i) {
            if (Entity.frameData2[i] == id && Entity.buffer[i] == kind) {
                if (kind == 8) {
                    if (Entity.buffer2[i] > 1) {
                        b = true;
                        final byte[] entryCounts = Entity.buffer2;
                        final int n4 = i;
                        --entryCounts[n4];
                        break;
                    }
                }
                else {
                    Entity.selected.level3 = Entity.buffer2[i];
                }
            }
        }
        // Otherwise the matching entries are dropped by copying the rest into arrays one shorter,
        // and a kind-2 entry first hands its slot to the selected unit's group. For example, ids
        // {4, 9} with 9 matching leave the single entry 4.
        if (!b) {
            if (length > 1) {
                final byte[] array = new byte[length - 1];
                final byte[] array2 = new byte[length - 1];
                final byte[] array3 = new byte[length - 1];
                final byte[] array4 = new byte[length - 1];
                int n5 = 0;
                for (int j = 0; j < length; ++j) {
                    if (Entity.frameData2[j] == id && Entity.buffer[j] == kind) {
                        if (kind == 2) {
                            Entity.selected.group = Entity.itemSlots[j];
                        }
                    }
                    else {
                        array[n5] = Entity.frameData2[j];
                        array2[n5] = Entity.buffer[j];
                        array3[n5] = Entity.buffer2[j];
                        array4[n5++] = Entity.itemSlots[j];
                    }
                }
                Entity.frameData2 = new byte[array.length];
                Entity.buffer = new byte[array.length];
                Entity.buffer2 = new byte[array.length];
                Entity.itemSlots = new byte[array.length];
                System.arraycopy(array, 0, Entity.frameData2, 0, Entity.frameData2.length);
                System.arraycopy(array2, 0, Entity.buffer, 0, Entity.frameData2.length);
                System.arraycopy(array3, 0, Entity.buffer2, 0, Entity.frameData2.length);
                System.arraycopy(array4, 0, Entity.itemSlots, 0, Entity.frameData2.length);
            }
            else {
                // With one entry the arrays keep length one and the slot is overwritten with 100,
                // 100 and 0 instead of becoming empty. frameData2 must hold at least one element
                // here.
                Entity.frameData2[0] = 100;
                Entity.buffer[0] = 100;
                Entity.buffer2[0] = 0;
                if (kind == 2) {
                    Entity.selected.group = Entity.itemSlots[0];
                    Entity.itemSlots[0] = -1;
                }
            }
        }
        // The unit is then placed again. Kind 2 takes the group from the entry as its mode and
        // other kinds take mode 4; it earns the bonus for level level3 - 1 and marks its footprint
        // cells.
        GameState.triggerEvents(30, -1, -1, -1);
        Entity.selected.setRenderGroup(Entity.selected.typeCode());
        if (kind == 2) {
            Entity.selected.setMode2(Entity.selected.group);
        }
        else {
            Entity.selected.setMode2((byte)4);
        }
        GameState.updateCameraBounds((Entity)Entity.selected);
        GameState.addBalance(GameState.getBonus(typeToGroup(Entity.selected.type), Entity.selected.colorIndex, Entity.selected.level3 - 1));
        fillCells(Entity.selected.posX, Entity.selected.posY, Entity.selected.updateElapsed(), Entity.selected.screenY, Entity.selected.radius);
        GameState.placeObjects(Entity.selected);
        Entity.focused = Entity.selected;
        Entity.selected = null;
        setMode((byte)0);
        resetCamera();
        GameState.setFlag(48);
    }
    
    /**
     * Reports whether any entry with this id has kind 2 (the kind passed is not read); a null
     * frameData2 counts as none.
     */
    public static boolean hasAt(final int id, final int kind) {
        if (Entity.frameData2 == null) {
            return false;
        }
        for (int i = 0; i < Entity.frameData2.length; ++i) {
            if (Entity.frameData2[i] == id && Entity.buffer[i] == 2) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Discards the unit being placed. Its timed action restarts, its structure record is removed,
     * it is unregistered, and the tool returns to cycle 0.
     */
    public static void cancelPlacement() {
        if (Entity.selected == null) {
            return;
        }
        Entity.selected.beginAction();
        int b;
        // A type-10 unit's record is removed from the structure tree as type 4, any other as type 3.
        // The unit is unregistered only after its record is removed.
        if (Entity.selected.type == 10) {
            b = 4;
        }
        else {
            b = 3;
        }
        GameState.structureTree.removeChild(Entity.selected.syncRecord.values[0], b);
        unregisterEntity((Entity)Entity.selected);
        Entity.selected = null;
        setMode((byte)0);
        resetCamera();
    }
    
    public static void finishMove() {
        if (Entity.selected == null) {
            return;
        }
        // Keeps the current position and sets bit 0 of flags2. resetMove instead restores the
        // position saved at pick-up.
        Entity.selected.setMode2(Entity.selected.nextAction);
        // The footprint is marked at the current position, with the value from updateElapsed in
        // the low bits and the unit's slot as tag; handlePress cleared the cells at pick-up.
        fillCells(Entity.selected.posX, Entity.selected.posY, Entity.selected.updateElapsed(), Entity.selected.screenY, Entity.selected.radius);
        Entity.selected.setRenderGroup(Entity.selected.typeCode());
        GameState.placeObjects(Entity.selected);
        Entity.selected = null;
        deselect();
        setMode((byte)0);
        resetCamera();
        // Bit 0 of GameState.flags2 records that a move was finished.
        GameState.flags2 |= 1;
    }
    
    /**
     * Cancels a move. Without a selected unit, only the tool mode is reset.
     */
    public static void resetMove() {
        if (Entity.selected == null) {
            setMode((byte)0);
            return;
        }
        // The position is restored before fillCells, so the tiles freed at pick-up are marked
        // again at the original spot.
        Entity.selected.posX = Entity.startX;
        Entity.selected.posY = Entity.startY;
        Entity.selected.setMode2(Entity.selected.nextAction);
        fillCells(Entity.selected.posX, Entity.selected.posY, Entity.selected.updateElapsed(), Entity.selected.screenY, Entity.selected.radius);
        Entity.selected.setRenderGroup(Entity.selected.typeCode());
        // Only this cancel path sets pendingAction to 1.
        Entity.selected.pendingAction = 1;
        GameState.placeObjects(Entity.selected);
        Entity.selected = null;
        deselect();
        setMode((byte)0);
        resetCamera();
    }
    
    /**
     * Shifts the current tile into the previous one and stores the tile under screen point x, y,
     * turned into world coordinates with the camera.
     */
    private static void updateTileHistory(final int x, final int y) {
        Entity.prevTileX = Entity.tileX;
        Entity.prevTileY = Entity.tileY;
        Entity.tileX = columnAt(x + GameState.camX, y + GameState.camY);
        Entity.tileY = rowAt(x + GameState.camX, y + GameState.camY);
    }
    
    /**
     * True when the last two updateTileHistory calls saw different tiles.
     */
    private static boolean hasMoved() {
        if (Entity.prevTileX != Entity.tileX) {
            return true;
        }
        if (Entity.prevTileY != Entity.tileY) {
            return true;
        }
        return false;
    }
    
    // Stores the touch point at most once every 50 ms.
    private static void recordTouch(final int x, final int y) {
        if (Entity.lastTouchTime + 50L < GameState.lastFrameTimeMs) {
            Entity.lastTouchTime = GameState.lastFrameTimeMs;
            Entity.touchX[0] = x;
            Entity.touchY[0] = y;
        }
    }
    
    private static boolean withinBounds(final Entity entity, final int x, final int y) {
        // The 20-pixel slack applies only to a unit with no targetUnit, a kind other than -1, and the
        // intro shown. Edges are inclusive, and bounds holds left, top, right, bottom. For
        // example, bounds {100, 50, 140, 90} with slack accept x from 80 to 160.
        int margin = 0;
        if (entity.targetUnit == null) {
            margin = 20;
        }
        if (entity.kind == -1 || !GameState.isConnected()) {
            margin = 0;
        }
        if (x < entity.bounds[0] - margin) {
            return false;
        }
        if (y < entity.bounds[1] - margin) {
            return false;
        }
        if (x > entity.bounds[2] + margin) {
            return false;
        }
        if (y > entity.bounds[3] + margin) {
            return false;
        }
        return true;
    }
    
    /**
     * Tests the point against the current frame of the entity's bubble. Unlike withinBounds,
     * points on the edges do not count, and an entity without an active bubble never matches.
     */
    private static boolean overlapsHitbox(final Entity entity, final int x, final int y) {
        if (entity.secondaryAnim != null && entity.secondaryAnim.animType != -1) {
            final int[] array = new int[4];
            entity.secondaryAnim.sprite.getFrameBounds(array, entity.secondaryAnim.currentFrame(), entity.secondaryAnim.x, entity.secondaryAnim.y);
            if (x <= array[0] || x >= array[2] || y <= array[1] || y >= array[3]) {
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Finds the unit under a screen point, scanning from the highest object index down so later
     * objects win. Types 0, 11 and 13 are skipped.
     */
    private static Unit findUnitAt(final int x, final int y) {
        for (int i = GameState.objectCount - 1; i >= 0; --i) {
            final Entity entity;
            if (GameState.entityArray[i] != null && (entity = GameState.entityArray[i]).type != 0 && entity.type != 11 && entity.type != 13) {
                final int[] box;
                // Special units and type 2 with at least six frame values use the first four
                // values as a hit box relative to the unit's position.
                if ((((Unit)entity).isSpecial() || entity.type == 2) && (box = entity.frameSet.getFrameData(entity.spriteIndex)).length >= 6) {
                    final int n3 = entity.posX - GameState.camX;
                    final int n4 = entity.posY - GameState.camY;
                    box[0] += n3;
                    box[1] += n4;
                    box[2] += n3;
                    box[3] += n4;
                    if (Unit.inRect(x, y, box[0], box[1], box[2], box[3])) {
                        return (Unit)entity;
                    }
                }
                // A hit on a non-special unit with nonzero stance stops the search with null, so
                // units below it cannot be picked.
                if (((Unit)entity).findUnitAt(x, y) || ((Unit)entity).recordTouch(x, y) || ((Unit)entity).updateTileHistory(x, y)) {
                    if (((Unit)entity).stance != 0 && !((Unit)entity).isSpecial()) {
                        return null;
                    }
                    return (Unit)entity;
                }
                // Type-8 units of stance 0 also match anywhere inside their bounds.
                if (entity.type == 8 && ((Unit)entity).stance == 0 && Unit.inRect(x, y, entity.bounds[0], entity.bounds[1], entity.bounds[2], entity.bounds[3])) {
                    return (Unit)entity;
                }
            }
        }
        return null;
    }
    
    /**
     * Low byte of a cell next to the cell under x, y: field 1 left, 2 right, 3 up, 4 down, and
     * field 0 the cell itself, because direction 16 falls through neighbor's switch unchanged. Off
     * the grid, or for an empty cell, the result is -1.
     */
    private static int extractTileField(final int n, final int n2, final int n3) {
        final int tileIndex = cellAt(n2, n3);
        if (tileIndex < 0) {
            return -1;
        }
        switch (n) {
            case 0: {
                return cellType(neighbor(tileIndex, 16));
            }
            case 1: {
                return cellType(neighbor(tileIndex, 2));
            }
            case 2: {
                return cellType(neighbor(tileIndex, 3));
            }
            case 3: {
                return cellType(neighbor(tileIndex, 0));
            }
            case 4: {
                return cellType(neighbor(tileIndex, 1));
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Same as extractTileField, but starts from a cell index.
     */
    private static int extractField(final int field, final int tile) {
        if (tile < 0) {
            return -1;
        }
        switch (field) {
            case 0: {
                return cellType(neighbor(tile, 16));
            }
            case 1: {
                return cellType(neighbor(tile, 2));
            }
            case 2: {
                return cellType(neighbor(tile, 3));
            }
            case 3: {
                return cellType(neighbor(tile, 0));
            }
            case 4: {
                return cellType(neighbor(tile, 1));
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Checks the units of groups 1 and 2 against the cell grid again.
     */
    static void refreshSlots() {
        refreshRow(1, 0);
        refreshRow(2, 0);
    }
    
    /**
     * A unit off the grid, or on a cell whose low byte is 1, is disabled. Any other unit is
     * enabled and marks its footprint again by its group: group 2 with value 2, groups 4 and 7
     * with its updateElapsed value.
     */
    private static void refreshRow(final int group, final int unused) {
        for (int i = 0; i < Entity.grid[0][group].length; ++i) {
            final Unit unit;
            if ((unit = (Unit)Entity.grid[0][group][i]) != null) {
                final int tileIndex = cellAt(unit.posX, unit.posY);
                if (tileIndex < 0) {
                    unit.disabled = true;
                }
                else if ((cellValue(tileIndex) & 0xFF) == 1) {
                    unit.disabled = true;
                }
                else {
                    unit.disabled = false;
                    if (unit.group == 2) {
                        fillCells(unit.posX, unit.posY, 2, unit.screenY, unit.radius);
                    }
                    else if (unit.group == 4 || unit.group == 7) {
                        // A type-8 unit with sprite set 22 and frame 18 or 19 marks a footprint
                        // one column narrower.
                        if (unit.type == 8 && unit.currentRoute == 22 && (unit.spriteIndex == 18 || unit.spriteIndex == 19)) {
                            fillCells(unit.posX, unit.posY, unit.updateElapsed(), unit.screenY, unit.radius, false, true);
                        }
                        else {
                            fillCells(unit.posX, unit.posY, unit.updateElapsed(), unit.screenY, unit.radius);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Starts a gesture at screen point x, y. It resets the drag box, tile history, touch record
     * and snapped anchor, acts by tool mode, and finally sets busy when the press lands on the
     * selected unit.
     */
    static void handlePress(final int x, final int y) {
        Entity.alarm = false;
        // Nothing happens when not connected, and presses inside the layerData[3][22] rectangle
        // are left alone.
        if (!GameState.isConnected()) {
            return;
        }
        final int[] array = new int[4];
        array[0] = GameState.layerData[3][22][2];
        array[1] = GameState.layerData[3][22][3];
        array[2] = GameState.layerData[3][22][5];
        array[3] = GameState.layerData[3][22][6];
        if (GameState.isInRect(x, y, array)) {
            return;
        }
        final int cameraX2 = GameState.camX;
        final int cameraY = GameState.camY;
        Entity.minPosX = x;
        Entity.maxPosX = x;
        Entity.minPosY = y;
        Entity.maxPosY = y;
        updateTileHistory(x, y);
        Entity.lastTouchTime = 0L;
        for (int i = 0; i < 1; ++i) {
            Entity.touchX[0] = -1;
            Entity.touchY[0] = -1;
        }
        recordTouch(x, y);
        Entity.anchorX = snapToTileX(x, y);
        Entity.anchorY = snapToTileY(x, y);
        final int n7 = x + cameraX2;
        final int n8 = y + cameraY;
        switch (Entity.cycle) {
            case 0: {
                Entity entity = null;
                // If no unit is under the pointer, a type-8 unit with stance other than 1 whose
                // bounds hold the point becomes hovered; the downward loop leaves the one with the
                // lowest index.
                if ((Entity.hovered = findUnitAt(x, y)) == null) {
                    for (int j = GameState.objectCount - 1; j >= 0; --j) {
                        final Entity entity2;
                        if ((entity2 = GameState.entityArray[j]) != null && entity2.type == 8 && ((Unit)entity2).stance != 1 && withinBounds(entity2, x, y)) {
                            Entity.hovered = (Unit)entity2;
                        }
                    }
                }
                if (Entity.hovered != null) {
                    Entity.counter = 0;
                }
                final int tileValue;
                // On a cell with a value, n9 is its low byte and n11 its tag.
                if ((tileValue = cellValueAt(n7, n8)) != -1) {
                    final int n9 = tileValue & 0xFF;
                    final int n11 = tileValue >> 16 & 0xFFFF;
                    // Pick the lowest-drawn decoration under the pointer
                    for (int k = GameState.objectCount - 1; k >= 0; --k) {
                        final Entity entity3;
                        if ((entity3 = GameState.entityArray[k]) != null && entity3.type == 13) {
                            if (entity3.secondaryAnim != null && entity3.secondaryAnim.animType != -1) {
                                if (withinBounds(entity3, x, y) || overlapsHitbox(entity3, x, y)) {
                                    if (entity == null) {
                                        entity = entity3;
                                    }
                                    else if (entity.posY < entity3.posY) {
                                        entity = entity3;
                                    }
                                }
                            }
                            else if (withinBounds(entity3, x, y)) {
                                if (entity == null) {
                                    entity = entity3;
                                }
                                else if (entity.posY < entity3.posY) {
                                    entity = entity3;
                                }
                            }
                        }
                    }
                    // A press on a cell with low byte 1 and no walker under it returns at once
                    // when status 136 is 0. Otherwise, with nothing hovered, the cell's tag
                    // becomes the cursor key. If no key was set before, the markers of all palette
                    // cells with that tag are redrawn first, with frame 1 for item kind 6 and 0
                    // otherwise.
                    if (n9 == 1 && entity == null) {
                        if (GameState.statusOf(136) == 0) {
                            return;
                        }
                        if (GameState.isConnected() && Entity.hovered == null) {
                            final byte item = (byte)n11;
                            if (GameState.lastCursorKey < 0 && item > -1) {
                                for (int l = 0; l < GameState.cachedPalette.length; ++l) {
                                    if ((cellValue(GameState.cachedPalette[l]) >> 16 & 0xFFFF) == n11) {
                                        final int indexToScreenX = cellX(GameState.cachedPalette[l]);
                                        final int indexToScreenY = cellY(GameState.cachedPalette[l]);
                                        int n12 = 0;
                                        if (GameState.itemKinds[l] == 5) {
                                            n12 = 0;
                                        }
                                        else if (GameState.itemKinds[l] == 6) {
                                            n12 = 1;
                                        }
                                        GameState.addSprite(GameState.sprites[3][33], n12, indexToScreenX, indexToScreenY);
                                    }
                                }
                                GameState.markRedraw();
                            }
                            GameState.lastCursorKey = item;
                            GameState.selectionPending = 1;
                            break;
                        }
                        // With a unit hovered, the press ends here and busy keeps its old value.
                        return;
                    }
                }
                break;
            }
            // Cycle 1 picks up the focus unit, or else the unit under the pointer, and switches it
            // to mode 5 for dragging.
            case 1: {
                Entity.anchorX = snapToTileX(x, y);
                Entity.anchorY = snapToTileY(x, y);
                if (Entity.selected == null) {
                    final Unit selected;
                    if (Entity.focus != null) {
                        selected = Entity.focus;
                    }
                    else {
                        selected = findUnitAt(x, y);
                    }
                    if (selected != null) {
                        Entity.selected = selected;
                        GameState.updateCameraBounds((Entity)selected);
                        Entity.selected.setMode2((byte)5);
                        if (GameState.statusOf(137) == 1) {
                            GameState.triggerEvents(3, 1, -1, -1);
                        }
                        // The start position is kept so that resetMove can put the unit back.
                        Entity.startX = Entity.selected.posX;
                        Entity.startY = Entity.selected.posY;
                        Entity.blockedFlag = false;
                        final int dotX = Entity.selected.posX;
                        final int posX = Entity.selected.posY;
                        final int level2 = Entity.selected.radius;
                        final int tileIndex = cellAt(dotX, posX);
                        // Free the tiles covered by the picked-up unit
                        if (tileIndex >= 0) {
                            for (int n13 = 0; n13 < level2; ++n13) {
                                // Clears a level2 by level2 square whose rows step back one
                                // gridWidth each. With tileIndex 100, level2 2 and a stride of
                                // 10 the cleared indices are 100, 101, 90 and 91. finishMove and
                                // resetMove mark them again through fillCells.
                                for (int n14 = n13 * GameState.gridWidth, n15 = 0; n15 < level2; ++n15) {
                                    setCell(tileIndex + n15 - n14, 0);
                                }
                            }
                        }
                        centerCameraOn(Entity.selected);
                    }
                }
                break;
            }
            case 2: {
                Entity.anchorX = snapToTileX(x, y);
                Entity.anchorY = snapToTileY(x, y);
                break;
            }
            default: {
                break;
            }
        }
        final Unit unit = Entity.selected;
        // busy makes later drags move the selected unit instead of scrolling, and markReady is
        // called when it starts.
        if (unit != null && (unit.findUnitAt(x, y) || unit.recordTouch(x, y) || unit.updateTileHistory(x, y))) {
            GameState.markReady();
            Entity.busy = true;
            return;
        }
        Entity.busy = false;
    }

    /**
     * Ends a gesture at screen point mx, my. A release inside the layerData[3][22] rectangle, or
     * in input mode 1, only clears the cursor key. Otherwise the release acts as a tap or a fling
     * according to the tool mode.
     */
    static void handleClick(int mx, int my) {
        int[] rect = new int[4];
        rect[0] = GameState.layerData[3][22][2];
        rect[1] = GameState.layerData[3][22][3];
        rect[2] = GameState.layerData[3][22][5];
        rect[3] = GameState.layerData[3][22][6];

        if (GameState.isInRect(mx, my, rect) || GameState.inputMode == 1) {
            for (int m = 0; m < GameState.cachedPalette.length; m++) {
                if ((cellValue(GameState.cachedPalette[m]) >> 16 & 0xFFFF) == GameState.lastCursorKey) {
                    int col = cellX(GameState.cachedPalette[m]);
                    int row = cellY(GameState.cachedPalette[m]);

                    int frame = 0;
                    if (GameState.itemKinds[m] == 5) {
                        frame = 2;
                    } else if (GameState.itemKinds[m] == 6) {
                        frame = 3;
                    }

                    GameState.addSprite(GameState.sprites[3][33], frame, col, row);
                }
            }

            GameState.markRedraw();

            GameState.lastCursorKey = -1;
            return;
        }
        hovered = null;
        // A pending cursor key has its markers redrawn and is used up; picked keeps it for the
        // ground tap below.
        if (GameState.lastCursorKey > -1) {
            for (int j2 = 0; j2 < GameState.cachedPalette.length; j2++) {
                if ((cellValue(GameState.cachedPalette[j2]) >> 16 & 0xFFFF) == GameState.lastCursorKey) {
                    int col = cellX(GameState.cachedPalette[j2]);
                    int row = cellY(GameState.cachedPalette[j2]);

                    int frame = 0;
                    if (GameState.itemKinds[j2] == 5) {
                        frame = 2;
                    } else if (GameState.itemKinds[j2] == 6) {
                        frame = 3;
                    }

                    GameState.addSprite(GameState.sprites[3][33], frame, col, row);
                }
            }

            GameState.markRedraw();
        }
        byte picked = GameState.lastCursorKey;
        GameState.lastCursorKey = -1;
        // With status 136 at 1, connected and a counter running, a release outside cycle 2 that
        // picked no tag is ignored.
        if (GameState.statusOf(136) == 1 && GameState.isConnected() && GameState.hasCounter() && picked == -1 &&
                cycle != 2) {
            return;
        }

        int relativeX = GameState.camX;
        int relativeY = GameState.camY;

        updateTileHistory(mx, my);

        int posX = mx + relativeX;
        int posY = my + relativeY;

        switch (cycle) {

            case 0: {
                // A drag is not a tap.
                if (alarm) {
                    return;
                }

                if (GameState.inputLocked) {
                    return;
                }

                // topmost clickable object under the cursor
                Entity hitObject = null;
                // Candidates are walkers (type 13) and type-8 units with stance other than 1. When
                // not connected in scene 37, the kind-0 walker is skipped.
                for (int k = GameState.objectCount - 1; k >= 0; k--) {
                    Entity candidate = GameState.entityArray[k];
                    if (candidate == null || (
                            candidate.type != 13 && candidate.type != 8) ||
                            candidate.type == 8 && ((Unit) candidate).stance == 1)
                        continue;

                    if (!GameState.isConnected() && candidate.kind == 0 && GameState.currentScene == 37) {
                        continue;
                    }

                    if (candidate.secondaryAnim != null && candidate.secondaryAnim.animType != -1) {
                        if (withinBounds(candidate, mx, my) || overlapsHitbox(candidate, mx, my)) {
                            if (hitObject == null) {
                                hitObject = candidate;
                            } else if (hitObject.posY < candidate.posY) {
                                hitObject = candidate;
                            }
                        }
                        continue;
                    }

                    // While panel 17 is open, a hit on bounds alone is not taken as the first
                    // candidate, though it can still replace one found earlier.
                    if (withinBounds(candidate, mx, my)) {
                        if (hitObject == null) {
                            if (GameState.isActive(17)) {
                                hitObject = null;
                            } else {
                                hitObject = candidate;
                            }
                        } else if (hitObject.posY < candidate.posY) {
                            hitObject = candidate;
                        }
                    }
                }

                // While panel 17 is open, the focus stands in for the unit under the pointer.
                Unit unit = findUnitAt(mx, my);
                if (focus != null && GameState.isActive(17)) {
                    unit = focus;
                }

                // 1: act on a unit, 2: act on the picked object
                int choice = 0;
                // With both a unit and a candidate: a candidate of type 1 or 2, sprite set 45 or a
                // type-8 unit with stance other than 1 gives choice 1 with whichever is lower on
                // screen. Any other candidate wins (choice 2) only when it is strictly lower than
                // the unit, so a walker at posY 220 over a unit at posY 200 gives choice 2.
                if (hitObject != null && unit != null) {
                    if (hitObject.type == 2 || hitObject.type == 1 || hitObject.currentRoute == 45 ||
                            hitObject.type == 8 && ((Unit) hitObject).stance != 1) {
                        choice = 1;
                        if (unit.posY < hitObject.posY) {
                            unit = (Unit) hitObject;
                        }
                    } else if (hitObject.posY <= unit.posY) {
                        choice = 1;
                    } else {
                        choice = 2;
                    }
                } else if (hitObject == null && unit != null) {
                    choice = 1;
                } else if (hitObject != null && unit == null) {
                    if (hitObject.type == 2 || hitObject.type == 1 || hitObject.currentRoute == 45 ||
                            hitObject.type == 8 && ((Unit) hitObject).stance != 1) {
                        choice = 1;
                        unit = (Unit) hitObject;
                    } else {
                        choice = 2;
                    }
                }

                if ((choice == 1 || choice == 2) &&
                        !GameState.confirmPending) {
                    GameState.confirmPending = true;
                }

                switch (choice) {
                    case 1:
                        // Unit taps are refused when not connected with GameState.pendingCount
                        // above 0, and while counter is above 200.
                        if (!GameState.isConnected() && GameState.pendingCount > 0) {
                            return;
                        }

                        if (counter > 200) {
                            return;
                        }

                        counter = 0;
                        // When a required type is set, only a unit of that type (and the focus
                        // target, if one is set) can be tapped. The tap clears the requirement and
                        // raises event 23.
                        if (GameState.requiredType >= 0 && unit != null) {

                            if (unit.type != GameState.requiredType) {
                                return;
                            }

                            if (GameState.focusTarget != null && GameState.focusTarget != unit) {
                                return;
                            }
                            if (alarm) {
                                return;
                            }
                            GameState.requiredType = -1;
                            GameState.triggerEvents(23, -1, -1, -1);
                        }
                        // While connected, the last frame's pointer delta can start a fling.
                        // startPan first stops any fling that is running.
                        if (GameState.isConnected()) {
                            startPan(GameState.getFrameDeltaX(), GameState.getFrameDeltaY());
                        }
                        if (alarm) {
                            return;
                        }
                        if (unit != null) {
                            // A unit showing bubble 20 or 21 that is type 2 or an owned piece has
                            // its finished item collected. Only the child at queueIndex is
                            // checked, and it must be ready.
                            if (unit.secondaryAnim != null && (unit.secondaryAnim.animType == 20 || unit.secondaryAnim.animType == 21)
                                    && (unit.type == 2 || unit.isOwnedPiece())) {
                                boolean done = false;
                                for (int i1 = 0; i1 < unit.children.length; i1++) {

                                    if (i1 == queueIndex &&
                                            unit.children[i1].isReady()) {
                                        int i2;
                                        int itemClass;
                                        if (unit.children[i1].command == 102) {
                                            itemClass = 102;
                                        } else {
                                            itemClass = statAt(unit.children[i1].command, 1);
                                        }
                                        switch (itemClass) {
                                            // Type-3 items come in pairs. The partner is the
                                            // previous child when its kind matches (table 19
                                            // column 2 for a follower, the item's hitAnim
                                            // otherwise) and the next child if not; it is finished
                                            // and removed before the shared reward below.
                                            case 3:
                                                // a paired item also removes its partner before its stats apply
                                                if (unit.children[i1].hitAnim == 101) {
                                                    int partnerKind = GameState.getTable(19)[unit.children[i1].command][2];

                                                    if (i1 - 1 > -1 && (unit.children[i1 - 1]).kind == partnerKind) {
                                                        i2 = i1 - 1;
                                                    } else {
                                                        i2 = i1 + 1;
                                                    }
                                                    unit.children[i2].finishTurn();
                                                    unit.children[i2] = null;
                                                    unit.childCount--;
                                                } else {
                                                    if (i1 - 1 > -1 && (unit.children[i1 - 1]).kind ==
                                                            (unit.children[i1]).hitAnim) {
                                                        i2 = i1 - 1;
                                                    } else {
                                                        i2 = i1 + 1;
                                                    }
                                                    unit.children[i2].finishTurn();
                                                    unit.children[i2] = null;
                                                    unit.childCount--;
                                                }
                                            case 1:
                                                // The rewards are stat columns 10 and 18, each
                                                // raised by its difficulty percentage from table 20
                                                // columns 9 and 10. A base of 50 with 20 percent
                                                // gives 60.
                                                i2 = statAt(unit.children[i1].command, 10);
                                                int i3 = statAt(unit.children[i1].command, 18);
                                                int i4 = GameState.getTable(20)[GameState.difficulty][9];
                                                int i5 = GameState.getTable(20)[GameState.difficulty][10];

                                                i4 = i2 * i4 / 100;
                                                i5 = i3 * i5 / 100;

                                                i4 = i2 + i4;
                                                i5 = i3 + i5;

                                                Unit.placeActor(unit, 0, i4);
                                                Unit.withinBounds((Entity) unit, 1, i5);

                                                GameState.selectChannel(24);

                                                unit.secondaryAnim = null;
                                                unit.alerted = false;

                                                unit.children[i1].finishTurn();
                                                unit.children[i1] = null;
                                                unit.childCount--;
                                                unit.setChildren(true);

                                                done = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        // queueIndex goes back to 0 after the checked child,
                                        // whatever its type.
                                        queueIndex = 0;
                                    }
                                    if (done) {
                                        break;
                                    }
                                }
                                return;
                            }
                            if (unit.currentRoute == 45) {
                                // A route 45 unit with an active action drops all of its children
                                // at once and ends their orders.
                                if (unit.children != null) {
                                    if (unit.secondaryAnim != null) {
                                        GameState.selectChannel(24);
                                        for (int i1 = 0; i1 < unit.children.length; i1++) {
                                            unit.children[i1].finishTurn();
                                        }
                                        unit.childCount = 0;
                                        unit.children = null;
                                    }
                                } else if (unit.linkedId != -1 && GameState.activeRow != -1) {
                                    int i1 = GameState.getTable(6)[GameState.activeRow][4];
                                    panToPlayer(grid[0][0][i1]);
                                    return;
                                }
                            }
                            // Any other tapped unit ends its current order.
                            unit.finishTurn();
                            return;
                        }
                        break;
                    case 2:
                        if (hitObject == null) {
                            break;
                        }

                        // A walker with a bubble goes to updateUnit. When not connected, only
                        // scenes 37, 25, 57 and 66 allow this, and outside 57 and 66 only kind 1
                        // goes on; there, an alerted kind-0 walker with bubble 20 or 21 has its
                        // order finished and a reward effect spawned instead.
                        if (hitObject.type == 13 && hitObject.secondaryAnim.animType != -1) {
                            if (!GameState.isConnected()) {
                                if (GameState.currentScene != 37 && GameState.currentScene != 25 && GameState.currentScene != 57 && GameState.currentScene != 66) {
                                    return;
                                }
                                if (hitObject.kind != 1 && GameState.currentScene != 57 && GameState.currentScene != 66) {
                                    if (hitObject.kind == 0 && hitObject.alerted &&
                                            (hitObject.secondaryAnim.animType == 20 || hitObject.secondaryAnim.animType == 21)) {
                                        GameState.selectChannel(24);
                                        hitObject.finishTurn();
                                        GameState.triggerEvents(3, 1, -1, -1);
                                        Unit.spawnEffect(hitObject, 4, 1, 0, 0, 0);
                                    }
                                    return;
                                }
                            }
                            updateUnit(hitObject);
                            return;
                        }
                        // A walker without a bubble goes to updateUnit when connected. When not
                        // connected, only kind 1 does, in scenes 37, 25 and 57, with the menu open
                        // and not in scenes 51 to 53.
                        if (hitObject.type == 13) {
                            if (!GameState.isConnected()) {
                                if (GameState.currentScene != 37 && GameState.currentScene != 25 && GameState.currentScene != 57) {
                                    return;
                                }
                                if (hitObject.kind != 1 || !GameState.menuOpen) {
                                    return;
                                }
                                if (hitObject.kind == 1 && GameState.currentScene >= 51 && GameState.currentScene < 54) {
                                    return;
                                }
                            }
                            updateUnit(hitObject);
                            return;
                        }
                        break;
                    default:
                        break;
                }

                // A ground tap with a picked cell tag and no unit: when connected and status 136
                // is set, it selects channel 32 and sets a pending action at the world point. When
                // status 136 is 1, the tag must equal the current item, which is then cleared.
                // Otherwise the selection is dropped.
                if (unit == null && GameState.requiredType < 0 && picked > -1) {
                    if (alarm) {
                        return;
                    }

                    boolean handled = false;
                    if (GameState.isConnected() &&
                            GameState.statusOf(136) != 0) {
                        GameState.selectChannel(32);
                        handled = true;

                        int i1 = 1;
                        if (GameState.statusOf(136) == 1) {
                            if (picked == GameState.currentItem) {
                                GameState.triggerEvents(3, 1, -1, -1);
                                GameState.currentItem = -1;
                            } else {
                                i1 = 0;
                            }
                        }

                        if (i1 != 0) {
                            GameState.setPending((byte) picked, posX, posY);
                        }
                    }

                    if (!handled) {
                        deselect();
                    }
                    return;
                }
                break;
            }

            // In cycle 1, a release that was not on the selected unit may start a fling, and a
            // release on the anchor tile hit-tests the selected unit's bubble.
            case 1: {
                if (!busy) {
                    startPan(GameState.getFrameDeltaX(), GameState.getFrameDeltaY());
                }
                if (alarm) {
                    return;
                }
                int cellX = snapToTileX(mx, my);
                int cellY = snapToTileY(mx, my);

                if (selected != null && cellX == anchorX && cellY == anchorY) {
                    overlapsHitbox(selected, posX, posY);
                }
                break;
            }

            // Cycle 2 hit-tests the bounds instead, and flings only when not busy.
            case 2: {
                int cellX = snapToTileX(mx, my);
                int cellY = snapToTileY(mx, my);

                if (selected != null && cellX == anchorX && cellY == anchorY) {
                    withinBounds(selected, posX, posY);
                }
                if (!busy) {
                    startPan(GameState.getFrameDeltaX(), GameState.getFrameDeltaY());
                    if (alarm) {
                        return;
                    }
                }
                break;
            }

            default:
                break;
        }

        // busy lasts for one gesture only.
        busy = false;
    }

    /**
     * True when the weapon stats of the unit's colorIndex name an id that indexOfId finds, and
     * that entry has field 2 or 3 set to 1. An id it does not find gives false.
     */
    static boolean canAct(Unit unit) {
        int slot;
        if ((slot = GameState.indexOfId(GameState.weaponStats[unit.colorIndex][3])) == -1) {
            return false;
        }
        if (GameState.entries[slot][2] == 1 || GameState.entries[slot][3] == 1) {
            return true;
        }
        return false;
    }

    /**
     * In cycles 1 and 2 the selected unit is dragged, and while busy keepInView runs. Any
     * fling velocity then decays and is applied as a scroll.
     */
    static void tick() {

        switch (cycle) {

            case 1:
                if (selected != null) {
                    dragUnit(selected, GameState.cursorX + GameState.camX, GameState.cursorY + GameState.camY);
                }
                if (selected != null && busy)
                    keepInView();
                break;
            case 2:
                if (selected != null) {
                    dragUnit(selected, GameState.cursorX + GameState.camX, GameState.cursorY + GameState.camY);
                }
                if (selected != null && busy)
                    keepInView();
                break;
            default:
                break;
        }

        // Each axis loses accelX * frameDelta / 100 per tick and stops at zero instead of changing
        // sign. velX -18 with accelX 4 and a 50 ms frame becomes -16.
        if (velX != 0) {
            if (velX > 0) {
                velX -= accelX * Display2.frameDelta / 100;
                if (velX <= 0) {
                    velX = 0;
                }
            } else {
                velX += accelX * Display2.frameDelta / 100;
                if (velX >= 0) {
                    velX = 0;
                }
            }
        }

        if (velY != 0) {
            if (velY > 0) {
                velY -= accelY * Display2.frameDelta / 100;
                if (velY <= 0) {
                    velY = 0;
                }
            } else {
                velY += accelY * Display2.frameDelta / 100;
                if (velY >= 0) {
                    velY = 0;
                }
            }
        }

        // the slowdown rate doubles every period while still moving
        accelTimer += Display2.frameDelta;
        if (accelTimer > accelPeriod) {
            if (velX != 0) {
                accelX <<= 1;
            }
            if (velY != 0) {
                accelY <<= 1;
            }
            accelTimer = 0;
        }

        GameState.scrollBy(velX, velY);
    }

    /**
     * Starts a fling from a pointer delta. The view moves against the delta at deadZone pixels per
     * tick along its direction, and each axis slows by accelBase scaled the same way. For dx 30
     * and dy 40, with Display2.sqrt giving 50, velX is -10, velY -14, accelX 2 and accelY 3.
     */
    private static void startPan(int dx, int dy) {
        accelTimer = 0;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;

        int rate = accelBase;
        int threshold = deadZone;

        int length = Display2.sqrt(dx * dx + dy * dy);
        if (length != 0 &&
                length > threshold) {
            accelX = rate * dx / length;
            accelY = rate * dy / length;

            velX = -(threshold * dx) / length;
            velY = -(threshold * dy) / length;
        }
        // An axis left with no deceleration gets 100, so a zero component, or any delta within the
        // dead zone, stops at once.
        if (accelX < 0) accelX = -accelX;
        if (accelY < 0) accelY = -accelY;
        if (accelX == 0) accelX = 100;
        if (accelY == 0) accelY = 100;

        accelTimer = 0;
    }

    /**
     * Starts a small pan toward an edge when the selected unit comes within its margin of that
     * edge. marginX << 1 >> 1 equals marginX, so centerX is posX plus one margin.
     */
    private static void keepInView() {
        int cells = selected.radius;
        int marginX = cells * 14;
        int marginY = cells * 7;
        int centerX = selected.posX + (marginX << 1 >> 1);
        int unitY = selected.posY;

        int viewX = GameState.camX;
        int viewY = GameState.camY;

        int screenX = centerX - viewX;
        int screenY = unitY - viewY;

        // With tileWidth 2, the margins are 28 and 14. Within that distance of the 128 by 160 screen
        // edges a pan of 5 starts: inside deadZone, it sets no velocity, so
        // only the keys move the view (GameState, MenuScreen.setPanOffset).
        if (screenX < marginX) {
            pendingCount = 1;
        } else if (screenX > 128 - marginX) {
            pendingCount = 2;
        } else {
            pendingCount = 0;
        }

        if (screenY < marginY) {
            zoneY = 4;
        } else if (screenY > 160 - marginY) {
            zoneY = 8;
        } else {
            zoneY = 0;
        }

        switch (pendingCount) {
            case 1:
                startPan(5, 0);
                break;
            case 2:
                startPan(-5, 0);
                break;
            default:
                break;
        }

        switch (zoneY) {
            case 8:
                startPan(0, -5);
                break;
            case 4:
                startPan(0, 5);
                break;
            default:
                break;
        }
    }

    /**
     * Maps a walker kind to a channel or load index: 2 for kinds 0 to 6, 4 for kind 7 and 1 for
     * anything else.
     */
    private static int sizeOf(byte b1) {
        switch (b1) {
            case 0:
            case 1:
                return 2;
            case 4:
            case 5:
                return 2;
            case 6:
                return 2;
            case 2:
            case 3:
                return 2;
            case 7:
                return 4;
        }
        return 1;
    }

    /**
     * Pans so the entity ends up 176 pixels from the left and 120 from the top of the view. For
     * posX 500, the target camera x is 324.
     */
    public static void panToPlayer(Entity lp) {
        if (lp == null) {
            return;
        }
        panFromX = GameState.camX;
        panFromY = GameState.camY;
        panToX = lp.posX - 200 + 24;
        panToY = lp.posY - 120;
        setPanState((byte) 0);
    }

    /**
     * When not connected, x and y are the camera target itself. Otherwise they are a world point
     * placed as in panToPlayer. cursor 1 sets Unit.cursorMode to 2.
     */
    public static void panToPoint(int x, int y, int cursor) {
        panFromX = GameState.camX;
        panFromY = GameState.camY;

        if (!GameState.isConnected()) {
            panToX = x;
            panToY = y;
        } else {
            panToX = x - 200 + 24;
            panToY = y - 120;
        }

        if (cursor == 1) {
            Unit.cursorMode = 2;
        }
        setPanState((byte) 0);
    }

    /**
     * Works like panToPlayer, but the unit's x is offset by radius * 24 from the 200-pixel edge.
     * Scene 68 aims 24 pixels higher, and unit 7 of group 1 is aimed 72 pixels further left. Pans
     * of 50 pixels or less on both axes are skipped.
     */
    public static void panToSprite(Unit unit) {
        if (unit == null) {
            return;
        }

        lastTarget = unit;
        panFromX = GameState.camX;
        panFromY = GameState.camY;

        if (GameState.activeRow != -1 && unit.isOwnedPiece()) {
            panToX = unit.posX - 200 + unit.radius * 24;
            panToY = unit.posY - 120;
        } else {
            panToX = unit.posX - 200 + unit.radius * 24;
            if (GameState.currentScene == 68) {
                panToY = unit.posY - 120 - 24;
            } else {
                panToY = unit.posY - 120;
            }

            if (unit == grid[0][1][7]) {
                panToX -= 72;
            }
        }

        // skip short pans
        if (Math.abs(panFromX - panToX) <= 50 && Math.abs(panFromY - panToY) <= 50) {
            return;
        }
        setPanState((byte) 0);
        if (GameState.statusOf(137) == 1 || GameState.statusOf(78) == 1) {
            Unit.cursorMode = 2;
        }
    }

    /**
     * Steps the camera pan and, once idle, runs the pending follow-up. State 0 does nothing, state
     * 1 moves the camera and state 3 serves queued requests.
     */
    public static void updateCamera() {

        switch (ownerCode) {

            case 0:
                return;

            case 1:
                mode = 0;

                // panElapsed advances by the frame time, at most 100 ms per tick, and projectPoint
                // receives the progress in 1/256 steps: 200 of 400 ms gives 128.
                if (panElapsed < panDuration) {
                    if (Display2.displayMode == 5 || Display2.displayMode == 11) {
                        Display2.resetMode();
                    }

                    panAccum += panElapsed;

                    panElapsed += (Display2.frameDelta > 100) ? 100 : Display2.frameDelta;
                    // If time is up while the camera is still short of the target on x, panElapsed
                    // is replaced by panAccum and this tick ends without moving the camera.
                    if (panFromX < panToX &&
                            Display2.lastOutX < panToX && panElapsed >= panDuration) {
                        panElapsed = panAccum;
                        return;
                    }
                    if (panFromX > panToX &&
                            Display2.lastOutX > panToX && panElapsed >= panDuration) {
                        panElapsed = panAccum;
                        return;
                    }
                    Display2.projectPoint(panFromX, panFromY, panToX, panToY, panToX, panToY, (panElapsed << 8) / panDuration);

                    // stop once the target has been passed on both axes
                    if (panFromX < panToX && Display2.lastOutX >= panToX) {
                        if (panFromY < panToY &&
                                Display2.lastOutY >= panToY) {
                            panElapsed = panDuration;
                            return;
                        }
                    } else if (panFromX > panToX && Display2.lastOutX <= panToX &&
                            panFromY > panToY &&
                            Display2.lastOutY <= panToY) {
                        panElapsed = panDuration;
                        return;
                    }

                    GameState.setCamera(Display2.lastOutX, Display2.lastOutY);
                    return;
                }

                // State 3 resets all pan endpoints to -1. Later steps run here only once a pan has
                // fully finished. The cursor that showCursor kept off while the pan ran (a screen
                // closed as the pan started) is given back.
                setPanState((byte) 3);
                GameState.showCursor();
                // When not connected, scene 14 and later mark the stage ready, scenes 11 to 13
                // also spawn an effect walker, and tutorial step 100 in scene 15 moves on to 110.
                if (!GameState.isConnected() && GameState.currentScene >= 14) {
                    GameState.stageReady = 1;
                }
                if (!GameState.isConnected() && GameState.currentScene >= 11 && GameState.currentScene <= 13) {
                    spawnEffect(7, (byte) 2, 45, 0, 5);
                    GameState.stageReady = 1;
                    return;
                }
                if (GameState.tutorialStep == 100 && !GameState.isConnected() && GameState.currentScene == 15) {
                    GameState.tutorialStep = 110;
                    return;
                }

                break;
            // Idle state: mode creeps up to 2, and a reset request or a pending switch is served
            // before any layer action.
            case 3:
                if (mode < 2) {
                    mode++;
                }

                // A reset request either clears the alarm bubble 38 of the selected walker or
                // opens panel 34.
                if (GameState.resetRequest == 1) {
                    GameState.resetRequest = 0;
                    if (GameState.selectedEntity.secondaryAnim != null && GameState.selectedEntity.secondaryAnim.animType == 38) {
                        GameState.selectEntry(false, GameState.selectedEntity);
                        GameState.selectedEntity.secondaryAnim.setAnimation(-1, -1);
                        GameState.selectedEntity.alerted = false;
                    } else {
                        GameState.setActiveSimple(34, true);
                    }
                }

                // A pending switch pans to the selected walker when it shows bubble 38, 20 or 21.
                // Otherwise the walker becomes the selected entity and panel 34 opens.
                if (GameState.switchPending) {
                    GameState.switchPending = false;

                    if (GameState.selectedUnit.secondaryAnim != null && GameState.selectedUnit.secondaryAnim.animType == 38) {
                        panToSprite((Unit) GameState.selectedUnit);
                        return;
                    }
                    if (GameState.selectedUnit.secondaryAnim != null && (GameState.selectedUnit.secondaryAnim.animType == 20 || GameState.selectedUnit.secondaryAnim.animType == 21)) {
                        panToSprite((Unit) GameState.selectedUnit);
                        return;
                    }
                    GameState.selectedEntity = GameState.selectedUnit;
                    GameState.setActiveSimple(34, true);
                    return;
                }
                // layer 0 focuses the unit named by field 4 of the target's first cell rectangle.
                // 1 selects the target of the selected walker's order or opens panel 27, 2 opens
                // panel 27 for command 100, 3 opens panel 35 or 36 for a focused unit on a cell
                // flagged 12, 4 drops a command-102 selection, 5 focuses a unit and changes panel
                // 0, 6 reselects lastTarget and 7 raises a counter.
                if (layer > -1) {
                    if (layer == 0) {
                        short s1 = GameState.cellRects[GameState.targetIndex][GameState.cellSlot][0][4];
                        Unit unit = (Unit) grid[0][1][s1];
                        if (unit.group != 3) {
                            focus = unit;
                            GameState.refreshSummary();
                        }
                    } else if (layer == 1) {
                        if (GameState.selectedEntity != null && GameState.selectedEntity.command != -1) {
                            short s1 = GameState.cellRects[GameState.targetIndex][GameState.cellSlot][0][3];
                            int a = statAt(GameState.selectedEntity.command, 1);

                            if (GameState.selectedEntity != null && GameState.selectedEntity.command == s1) {
                                if (a != 2 && GameState.selectedEntity.targetUnit != null) {
                                    selectUnit(GameState.selectedEntity.targetUnit, true);
                                    GameState.selectedEntity = null;
                                } else if (!GameState.selectedEntity.alerted) {
                                    GameState.setActiveSimple(27, true);
                                }
                            }
                        }
                    } else if (layer == 2) {
                        if (GameState.selectedEntity.command == 100) {
                            GameState.setActiveSimple(27, true);
                        }
                    } else if (layer == 3) {
                        if (GameState.targetIndex > -1 && GameState.cellFlags[GameState.targetIndex][GameState.cellSlot][18] == 12 && focus != null) {
                            if (focus.type == 16 && focus.group == 7) {
                                GameState.setActiveSimple(36, true);
                            } else if (focus.type != 16 || focus.group != 8) {
                                GameState.setActiveSimple(35, true);
                            }
                        }
                    } else if (layer == 4) {
                        if (GameState.selectedEntity != null && GameState.selectedEntity.command == 102 &&
                                GameState.selectedEntity.targetUnit != null) {
                            GameState.selectedEntity = null;
                        }
                    } else if (layer == 5) {
                        short s1 = GameState.cellRects[GameState.targetIndex][GameState.cellSlot][0][5];
                        focus = (Unit) grid[0][1][s1];
                        GameState.readyFlag = false;
                        GameState.changeActive(0, true, true);
                    } else if (layer == 6) {
                        selectUnit(lastTarget, true);
                    } else if (layer == 7) {
                        GameState.incrementCounter();
                    }
                    layer = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switching to state 0 prepares a pan and starts it at once, with a duration of distance *
     * 1000 / scroll speed. Distances of 30 or less give 0, so updateCamera ends the pan on its
     * next call without moving the camera and without dividing by the zero duration.
     */
    public static void setPanState(byte state) {
        ownerCode = state;

        switch (ownerCode) {

            case 0:
                panElapsed = 0;
                int dist = GameState.distance(panFromX, panFromY, panToX, panToY);
                if (dist <= 30) {
                    dist = 0;
                }
                panDuration = dist * 1000 / Display2.scrollSpeed();
                // a prepared pan starts running right away
                ownerCode = 1;
                break;
            case 3:
                panFromX = -1;
                panFromY = -1;
                panToX = -1;
                panToY = -1;
                break;
            default:
                break;
        }
    }

	/**
	 * Repeat calls keep the existing group arrays and null them, so their sizes stay as first
	 * allocated. all is cleared on repeat calls.
	 */
	static void allocateSlots() {
    	if (grid[0][0] == null) {
    		grid[0][0] = new Entity[GameConstants.defaultSettings[0]];
    	} else {
    		clearArray(grid[0][0]);
    	}
    	if (grid[0][1] == null) {
    		grid[0][1] = new Entity[GameConstants.defaultSettings[1]];
    	} else {
    		clearArray(grid[0][1]);
    	}
    	if (grid[0][2] == null) {
    		grid[0][2] = new Entity[GameConstants.defaultSettings[2]];
    	} else {
    		clearArray(grid[0][2]);
    	}
    	if (grid[0][3] == null) {
    		grid[0][3] = new Entity[GameConstants.defaultSettings[3]];
    	} else {
    		clearArray(grid[0][3]);
    	}
    	if (grid[0][4] == null) {
    		grid[0][4] = new Entity[GameConstants.defaultSettings[4]];
    	} else {
    		clearArray(grid[0][4]);
    	}
    	if (grid[0][5] == null) {
    		grid[0][5] = new Entity[GameConstants.defaultSettings[5]];
    	} else {
    		clearArray(grid[0][5]);
    	}
        if (all == null) {
        	all = new Entity[GameConstants.defaultSettings[0]+GameConstants.defaultSettings[1]+GameConstants.defaultSettings[2]
        	                 +GameConstants.defaultSettings[3]+GameConstants.defaultSettings[4]+GameConstants.defaultSettings[5]];
        } else {
        	clearAllEntities();
        }
    }

	static void clearAllEntities() {
		for (int i=0; i < all.length; i++) {
			all[i] = null;
		}
	}

	static void clearArray(Entity[] entity) {
    	for (int a=0; a < entity.length; a++) {
    		entity[a] = null;
    	}
    }

    /**
     * Maps a type to its table group in GameState.gameData: 0 to 1, 2 to 2, 8 to 4, and 1, 3 to 7,
     * 14 and 16 to 3. Any other type gives -1, which lookupTable cannot index, so callers must
     * pass one of these types.
     */
    static int typeToGroup(byte type) {
        int group = -1;
        switch (type) {
        case 0:
            group = 1;
            break;
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 14:
        case 16:
            group = 3;
            break;
        case 2:
            group = 2;
            break;
        case 8:
            group = 4;
        }
        return group;
    }

    /**
     * Row index of the table for the type's group.
     */
    private static int[] lookupTable(byte type, byte index) {
        return ((int[][])GameState.gameData[typeToGroup(type)])[index];
    }

    /**
     * Starts a unit's timed action. Its length in seconds comes from a table chosen by group and
     * type, is turned into ms, is cut by the difficulty percent for group 7 type 2, and is rounded
     * down to whole hours, or to whole minutes when at least one: 5400 s gives 3,600,000 ms, 150 s
     * gives 120,000 ms and 45 s stays 45,000 ms.
     */
    final void startAction(byte code, byte sub) {
 		startTime = GameState.accumulatedTimeMs;
 		elapsed = 0;
 		Entity lp = this;
 		lp.duration = 0;
		switch (lp.group) {
  			case 2:
                switch (lp.type) {
                    case 1:
                    	if (((Unit) lp).isOwnedPiece()) {
                            // Owned type-1 units take column 38, 39 or 40 of table 3, for a rank
                            // below 2, below maxRank, or at maxRank and above.
                            if (Unit.rank < 2) {
                                lp.duration = ((int[])GameState.getTable(3)[((Unit) lp).colorIndex])[38];
                            }
                            else if (Unit.rank < Unit.maxRank) {
                                 lp.duration = ((int[])GameState.getTable(3)[((Unit) lp).colorIndex])[39];
                            }
                            else {
                                 lp.duration = ((int[])GameState.getTable(3)[((Unit) lp).colorIndex])[40];
                            }
						}
                        break;
                    case 2:
                        if (GameState.isConnected()) {
                            lp.duration = ((int[])lookupTable(
                                                    lp.type, lp.colorIndex))[27];
                        }
                        else {
                            lp.duration = ((int[])lookupTable(
                                                    lp.type, lp.colorIndex))[27];
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        lp.duration = ((int[])lookupTable(
                                                lp.type, lp.colorIndex))[13];
                        break;
                    case 16:
                        if (((Unit) lp).isLargeKind()) {
                            lp.duration = ((int[])GameState.
                                    getTable(6)[GameState.activeRow]
                                    )[3];
                        }
                }
                break;
  			case 7:
                switch (lp.type) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        lp.duration = ((int[])lookupTable(
                                                lp.type, lp.colorIndex))[
                                (18+(((Unit) lp).level3 - 1))];
                        break;
                    case 2:
                        lp.duration = ((int[])lookupTable(
                                                lp.type, lp.colorIndex))[34];
                }
                break;
 		}
 		int total = lp.duration*1000;
 		if (lp.group == 7 && lp.type == 2) {
 			total -= total*GameState.getTable(20)[GameState.difficulty][12]/100;
 		}
 		lp.duration = total;
        // round down to whole hours, or else to whole minutes
        int hours;
        if ((hours = lp.duration/(3600 * 1000)) > 0) {
        	lp.duration = hours*(3600 * 1000);
        	}
        else {
            int minutes;
            if ((minutes = lp.duration/(60 * 1000)) > 0) {
            	lp.duration = minutes*(60 * 1000);
            	}
        }
        duration2 = lp.duration;
 		actionCode3 = code;
 		nextAction2 = (byte)99;
 		// isActionDue only fires while wantsRefresh is true, so outside the intro the action waits
 		// until input is enabled again.
 		if (!GameState.isConnected()) {
 		    GameState.wantsRefresh = false;
 		}
    }

    /**
     * Moves startTime a full duration2 back, so elapsed already equals duration2. isActionDue then
     * fires on the next check at which time has moved on.
     */
    final void restartTimer() {
        startTime = GameState.accumulatedTimeMs-duration2;
    }

    /**
     * True once more than duration2 ms have passed while GameState.wantsRefresh is set. It then
     * applies actionCode3 as the new mode. The focused unit is held back while its bubble shows 20
     * or 21.
     */
    final boolean isActionDue() {
        if ((focus != null) && (focus.equals(this))) {
            if (focus.secondaryAnim != null 
                 && (focus.secondaryAnim.animType == 20
                     || focus.secondaryAnim.animType == 21)) {
                return false;
            }
        }
    	elapsed = (int)(GameState.accumulatedTimeMs-startTime);
        if ((elapsed > duration2)&&(GameState.wantsRefresh)) {
            if (actionCode3 != (byte)-1) {
                // An owned rank-3 type-1 unit reaching mode 4 sets Unit.skipped.
                if (type == 1 && (actionCode3 == 4) 
                		&& ((Unit) this).isOwnedPiece() 
                		&& Unit.rank == 3 
                		) {
                    Unit.skipped = 1;
                }
                setMode2(actionCode3);
            }
            if (nextAction2 != (byte)99) {
                setRenderGroup(nextAction2);
                if ((focus != null)&&(focus.equals(this))) {
                    selectUnit((Unit) this, false);
                }
            }
            return true;
        }
        return false;
    }

    int getIconId() {
        int id = GameState.getBonus(typeToGroup(type), colorIndex, 0);
        return id;
    }

    /**
     * Time left on command 102's timer, passed through toSeconds and never below 1. Only walkers
     * with a kind count down; everything else reports 1.
     */
    final int getTimeoutSeconds() {
        int remaining_ms = 0;
        if (type == 13 && kind != -1) {
            remaining_ms = timeoutMs - (int)(GameState.accumulatedTimeMs-lastTick);
        }
        int seconds;
        if ((seconds = toSeconds(remaining_ms/1000)) <= 0) {
            seconds = 1;
        }
        return seconds;
    }

    /**
     * Same for the timed action. When not connected, entities other than walkers with a kind
     * report their full duration.
     */
    final int getRemainingSeconds() {
        int remaining_ms;
        if (type == 13 && kind != -1) {
            remaining_ms = duration - (int)(GameState.accumulatedTimeMs-startTime);
        }
        else {
            if (GameState.isConnected()) {
                remaining_ms = duration - (int)(GameState.accumulatedTimeMs - startTime);
            }
            else {
                remaining_ms = duration;
            }
        }
        int seconds;
        if ((seconds = toSeconds(remaining_ms/1000)) <= 0) {
            seconds = 1;
        }
        return seconds;
    }

    /**
     * Maps a whole number of seconds in two ranges: up to 329 it returns ticks / 30 / 2, above
     * that ticks / 30 / 3 + 5. For example, 300 gives 5 and 600 gives 11.
     */
    private static int toSeconds(int ticks) {
        int steps;
        if ((steps = ticks/30) <= 10) {
            return steps/2;
        }
        else {
            return steps/3+5;
        }
    }

    /**
     * Table column of the frame for the type: 14 for types 1 and 3 to 7, 28 + level3 - 1 for type
     * 2, 15 for type 8 and 5 for type 10. Any other type leaves index -1, which frames cannot
     * index.
     */
    final int getFrameIndex() {
        int index = -1;
        int[] frames = lookupTable(type, colorIndex);
        switch (type) {
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            index = 14;
            break;
        case 2:
            index = 28+(((Unit) this).level3-1);
            break;
        case 8:
            index = 15;
            break;
        case 10:
            index = 5;
        }
        return frames[index];
    }

    /**
     * Draws the action's progress bar row * 24 pixels to the right of the point and 48 above it
     * (36 for type 0). Nothing is drawn while elapsed is still 0.
     */
    final void drawProgressBar(int x, int y, int row) {
        done = true;
        int camX = GameState.camX;
        int camY = GameState.camY;
        int rowOffset = row*24;
        int yOff = -48;
        if (type == 0) {
            yOff += 12;
        }
        if (elapsed == 0) {
            //if the unit hasn't acted, there is no need for a progress bar.
            return;
        }
        int remain;
        if (!GameState.isConnected()) {
            remain = duration;
        }
        else {
            remain = duration-(int)(GameState.accumulatedTimeMs-startTime);
        }
        // Percent done: duration2 60000 with 15000 left gives 75, so the filled frame is clipped
        // to three quarters of its width. When not connected, what is left is taken from duration.
        int pct = (int)((duration2-remain)*100L/duration2);
        int drawX = x+(rowOffset-camX);
        int drawY = y+(yOff-camY);
        // Type-1 units anchor the bar at the last two values of their frame data, and owned pieces
        // use half the y value.
        if (type == 1) {
            int[] frames = frameSet.getFrameData(spriteIndex);
            int[] frames1 = frames;
            drawX = frames[frames.length-2]+posX
                    -GameState.camX;
            if (((Unit) this).isOwnedPiece()) {
                drawY = (frames1[frames1.length-1]>>1)
                        +posY-GameState.camY;
            } else {
                drawY = frames1[frames1.length-1]+posY
                        -GameState.camY;
            }
        }
        Sprite lh;
        int width = (lh = GameState.sprites[1][14]).getFrameWidth(6);
        int height = lh.getFrameHeight(5);
        int[] rect = new int[4];
        lh.getFrameBounds(rect, 6, drawX, drawY);
        int barX = drawX+lh.getOffsetX(6);
        int barW = pct*width/100;
        lh.drawFrame(Display2.graphics, 5, drawX, drawY, 0);
        int barY = rect[1];
        // only the filled part of the bar is drawn
        Display2.setClip(Display2.graphics, barX, barY, barW, height);
        lh.drawFrame(Display2.graphics, 6, drawX, drawY, 0);
        Display2.setClip(Display2.graphics, 0, 0, 400, 240);
    }

    final void drawSprite(int x, int y, int row) {
        done = true;
        int camX = GameState.camX;
        int camY = GameState.camY;
        int rowOffset = row*24;
        int yOff = -48;
        if (type == 0) {
            yOff += 12;
        }
        if (elapsed == 0) {
            //if the unit hasn't acted, there is no need to draw a progress bar
            return;
        }
        int[] rect = new int[4];
        GameState.sprites[1][14].getFrameBounds(rect, 6, x+(rowOffset-camX), y+(yOff-camY));
    }

    /**
     * Draws a bar once counter passes 200, filled counter / 10 percent, so 500 fills half. It sits
     * 12 pixels above the point (level with it for type 0).
     */
    final void drawHealthBar(int x, int y, int row) {
        if (counter <= 200) {
            return;
        }
        int camX = GameState.camX;
        int camY = GameState.camY;
        int rowOffset = row*24;
        int yOff = -12;
        if (type == 0) {
            yOff += 12;
        }
        int pct = counter*100/1000;
        int drawX = x+(rowOffset-camX);
        int drawY = y+(yOff-camY);
        Sprite lh;
        int width = (lh = GameState.sprites[1][14]).getFrameWidth(6);
        int height = lh.getFrameHeight(5);
        int[] rect = new int[4];
        lh.getFrameBounds(rect, 6, drawX, drawY);
        int barX = drawX+lh.getOffsetX(6);
        int barW = pct*width/100;
        lh.drawFrame(Display2.graphics, 5, drawX, drawY, 0);
        int barY = rect[1];
        Display2.setClip(Display2.graphics, barX, barY, barW, height);
        lh.drawFrame(Display2.graphics, 6, drawX, drawY, 0);
        Display2.setClip(Display2.graphics, 0, 0, 400, 240);
    }

    public void setMode2(byte mode) {
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Loads the sprite set from sprites[3][currentRoute], with route 30 using set 31. For entities
     * with an animation sequence it builds anim and the three helper animations once, with the
     * bubble not alerted.
     */
    void loadAnimations() {
        if (frameSet == null && currentRoute != -1) {
        	if (currentRoute == 30) {
        		frameSet = GameState.sprites[3][31];
        		} 
        	else {
        		frameSet = GameState.sprites[3][currentRoute];
        	}
        }
        if (anim == null && actionCode2 != -1) {
            anim = new Animation();
            secondaryAnim = new Animation();
            secondaryAnim.setSprite(GameState.sprites[3][39]);
            alerted = false;
            cargo = new Animation();
            cargo.setSprite(GameState.sprites[1][19]);
            moveAnim = new Animation();
            moveAnim.setSprite(GameState.sprites[3][39]);
            if (currentRoute == 30) {
            	frameSet = GameState.sprites[3][31];
            } else {
            	frameSet = GameState.sprites[3][currentRoute];
            }
            anim.setSprite(frameSet);
            anim.setAnimation(actionCode2, -1);
        }
    }

    /**
     * Files the entity in group sleepTicks and in all. Walkers with a kind take slot kind. In
     * group 1 some units have fixed slots and the rest take the first free slot from 13 up. Other
     * groups take their first free slot.
     */
    private static void registerEntity(Entity entity, int extra) {
        int group = entity.sleepTicks;
        int slot = -1;
        if (entity.kind != -1 && entity.type == 13) {
            slot = entity.kind;
        } else if (grid[0][group] != null) {
        	for (int index = 0; index < grid[0][group].length; index++) {
        		if (group == 1) {
        			int isType2 = group == 1 && entity.type == 2 ? 1 : 0;
        			int is32NotW4 = group == 1
        			        && entity.currentRoute == 32
        			        && entity.spriteIndex != 4 ? 1 : 0;
            		int is44 = group == 1
            				&& entity.currentRoute == 44 ? 1 : 0;
            		int is45 = group == 1
            				&& entity.currentRoute == 45 ? 1 : 0;
            		int is32W4 = group == 1
            				&& entity.currentRoute == 32
            				&& entity.spriteIndex == 4 ? 1 : 0;
            		int is16At38 = group == 1
            				&& entity.type == 16
            				&& entity.currentRoute == 38 ? 1 : 0;
            		// Fixed group-1 slots: type 2 at its colorIndex, route 32 at 6 (at 11 with
            		// frame 4), route 44 at 7, route 45 at 8, and type 16 on route 38 at 12.
            		if (isType2 != 0) {
            			slot = entity.colorIndex;
            			break;
            		}
            		if (is32NotW4 != 0) {
            			slot = 6;
            			break;
            		}
            		if (is44 != 0) {
            			slot = 7;
            			break;
            		}
            		if (is45 != 0) {
            			slot = 8;
            			break;
            		}
            		if (is32W4 != 0) {
            			slot = 11;
            			break;
            		}
            		if (is16At38 != 0) {
            			slot = 12;
            			break;
            		}
        			if (index >= 13 && grid[0][group][index] == null) {
        				slot = index;
        				break;
        			}
        		} else if (grid[0][group][index] == null) {
        			slot = index;
        			break;
        		}
        	}
        }
        // With no free slot, screenY stays -1, and unregisterEntity then only clears its entry in
        // all.
        if (slot != -1) {
        	grid[0][group][slot] = entity;
            slotUsage[0][group] = slot;
        } 
        if (group == 1 && slot != -1) {
        	((Unit) entity).screenY = slot;
        } else {
        	entity.screenY = slot;
        	}
        // The all index is the first free entry. When none is free, slot keeps the value found for
        // the group.
        if (all != null) {
        	for (int index = 0; index < all.length; index++) {
        		if (all[index] == null) {
        			slot = index;
        			break;
        		}
        	}
        	entity.globalIndex = slot;
        	all[slot] = entity;
        	entityCount++;
        	}
    }

    /**
     * Removes the entity from all and from its group slot, and drops its path.
     */
    public static final void unregisterEntity(Entity entity) {
    	// An entity that never got a group slot only has its own entry in all cleared.
    	if (entity.screenY == -1) {
    		if (all != null && all[entity.globalIndex] == entity) {
    			all[entity.globalIndex] = null;
    			entityCount--;
    		}
    		return;
    	}
        all[entity.globalIndex] = null;
        entityCount--;
    	grid[0][entity.sleepTicks][entity.screenY] = null;
    	slotUsage[0][entity.sleepTicks] = slotUsage[0][entity.sleepTicks]-1;
        entity.frameData = null;
        }

	/**
	 * Removes every entity of group 4 from all and from the group.
	 */
	public static final void clearSlotGroup(int first, int second) {
		for (int index = 0; index < grid[0][4].length; index++) {
			if (grid[0][4][index] != null) {
				Entity entity = grid[0][4][index];
		        all[entity.globalIndex] = null;
		        entityCount--;
				grid[0][4][index] = null;
				slotUsage[0][4] = slotUsage[0][4]-1;
			}
		}
	}

    /**
     * Starts placing a new unit of type itemB and colorIndex. A unit already being placed is
     * discarded first; the new one is created with a structure record, put on a free cell or at
     * the centre of the view, and the tool enters cycle 2.
     */
    public static void spawnFocusEntity(int itemA, int itemB, int colorIndex,
                                        int entityType2) {
        cancelPlacement();
        byte type = (byte)itemB;
        byte index = (byte)colorIndex;
        Unit lw;
        (lw = createEntity(
                lookupTable(type, index),
        		0,
                type,
                index,
                -1,
                -1,
                true,
                (byte)1,
                -1,
                -1)).loadAnimations();
        selected = lw;
        int radius = lw.radius;
        // World position of the centre of the 128x160 view, used when no free slot exists.
        int centerX = 64+GameState.camX;
        int centerY = 80+GameState.camY;
        int slot;
        // A free cell found by GameState.findFreeCell is used directly. Otherwise computeAnchor
        // places the unit around the view centre.
        if ((slot = GameState.findFreeCell(selected)) > -1) {
            int px = cellX(slot);
            int py = cellY(slot);
            selected.posX = px;
            selected.posY = py;
            updateUnit(selected);
        }
        else {
            computeAnchor(centerX, centerY, radius);
            selected.posX = defaultX;
            selected.posY = defaultY;
        }
        // blockedFlag is computed for the starting spot, so render shows at once whether the unit
        // fits.
        updateBlocked(selected);
        selected.setMode2((byte)1);
        setMode((byte)2);
        if (selected != null) {
            centerCameraOn(selected);
        }
        // The dirty rectangle is the visible screen widened by one 28x14 tile on each side.
        GameState.viewBounds[0] = 0+GameState.camX-28;
        GameState.viewBounds[1] = 0+GameState.camY-14;
        GameState.viewBounds[2] = 128+GameState.camX+28*1;
        GameState.viewBounds[3] = 160+GameState.camY+14*1;
    }

    private static void centerCameraOn(Unit lw) {
        int posX = lw.posX;
        int posY = lw.posY;
        // The footprint is radius tiles of 28x14, and half of it is added to aim at the middle:
        // radius 2 adds 28 and 14. The resulting values are relative to the current cameraX2 and
        // cameraY.
        int halfW = lw.radius*28;
        int halfH = lw.radius*14;
        int sx = posX-GameState.camX+(halfW>>1);
        int sy = posY-GameState.camY+(halfH>>1);
        int cx = sx;
        cameraFollowing = true;
        cameraX = cx;
        cameraY = sy;
    }

    /**
     * Like centerCameraOn, but with 48 by 24 pixels per radius step and without setting
     * cameraFollowing.
     */
    private static void setCameraPosition(Unit lw) {
        int posX = lw.posX;
        int posY = lw.posY;
        int halfW = lw.radius*48;
        int halfH = lw.radius*24;
        int sx = posX-GameState.camX+(halfW>>1);
        int sy = posY-GameState.camY+(halfH>>1);
        cameraX = sx;
        cameraY = sy;
    }

    public static void resetCamera() {
        cameraFollowing = false;
        cameraX = 0;
        cameraY = 0;
        GameState.refreshStatus();
    }

    /**
     * Creates a unit placed by the map: stance 1 and no structure record.
     */
    public static final Unit createWorldEntity(int itemA, byte itemB, byte colorIndex,
    										   int a, int b, int initiate, int destination) {
        Unit lw;
    	(lw = createEntity(lookupTable(itemB, colorIndex), 0, itemB, colorIndex,
                a, b, false, (byte)1, initiate, destination)).loadAnimations();
        lw.stance = (byte)1;
        return lw;
    }

    /**
     * Builds a Unit from its table row, files it in group 1 and snaps it to the tile under (a +
     * 14, b).
     */
    private static Unit createEntity(int[] data,
    		int offset, 
            byte type, 
            byte index, 
            int a, 
            int b, 
            boolean flag, 
            byte sub,
            int initiate, 
            int destination) {
        Unit lw = new Unit();
        lw.currentRoute = initiate;
        lw.spriteIndex = destination;
        lw.configure(data, 0, type, index, sub);
        ((Entity) lw).sleepTicks = 1;
        lw.setPosition(snapToTileX(a+14, b),
                                          snapToTileY(a+14, b));
        // flag true makes a player unit of stance 0 and creates its sync record, with its times
        // given in whole seconds.
        if (flag) { 
                lw.stance = (byte)0;
                lw.syncRecord = GameState.createState(
                                type,
                                index,
                                lw.group,
                                lw.elapsed/1000,
                                (int)lw.startTime/1000,
                                lw.duration2/1000,
                                lw.actionCode3,
                                lw.nextAction2,
                                lw.done ? 1 : 0,
                                lw.level3,
                                a,
                                b);
        }
        else {
            lw.stance = (byte)1;
        }
        registerEntity(lw, 0);
        // Connected type-2 units get refreshRow with their screen position.
        if (GameState.isConnected() && lw.type == 2) {
        	lw.refreshRow(
                    lw.posX-GameState.camX,
                lw.posY-GameState.camY);
        }
        return lw;
    }

    /**
     * Rebuilds a stance-0 unit from a saved record. Values 1 and 2 are type and colorIndex, 13 its
     * level, 14 and 15 its position, 3 its mode, 16 its linked id and 20 its xp gain.
     */
    public static final Unit loadEntityFromData(int offset, 
    											TreeNode data) {
        Unit lw=createEntity (
                        lookupTable((byte)data.values[1],
                                                    (byte)data.values[2]),
                                        0,
        								(byte)data.values[1],
                                        (byte)data.values[2],
                                        data.values[14],
                                        data.values[15],
                                        false,
                                        (byte)data.values[13],
                                        -1,
                                        -1);
        lw.syncRecord = data;
        lw.setMode2((byte)data.values[3]);
        // Times are stored in seconds as two 16-bit halves: values 1 and 5 give 65541 s, kept as
        // 65,541,000 ms.
        int elapsed = (data.values[4]<<16 // elapsed
                            |data.values[5]&0xFFFF);
        lw.elapsed = elapsed*1000;
        int started = (data.values[6]<<16 // started
                            |data.values[7]&0xFFFF);
        lw.startTime = started*1000;
        int duration2 = (data.values[8]<<16 // dur2
                            |data.values[9]&0xFFFF);
        lw.duration2 = duration2*1000;
        lw.actionCode3 = (byte)data.values[10];
        lw.nextAction2 = (byte)data.values[11];
        lw.done = data.values[12] == 1; //if done==1, then true, else false
        // duration starts equal to duration2, the full length.
        lw.duration = lw.duration2;
        lw.xpGain = data.values[20];
        lw.stance = (byte)0;
        lw.level3 = (byte)data.values[13];
        lw.linkedId = (byte)data.values[16];
        lw.childCount = 0;
        lw.loadAnimations();
        return lw;
    }

    /**
     * Creates a walker at an anchor of a group-1 unit and files it. another is the kind, byparent
     * chooses how the walker is made, x is the sprite set to match, y picks the frame whose last
     * two values give the anchor, and type, unless -1, forces the first action.
     */
    public static Entity spawnEffect(int another, byte byparent,
                                        int x, int y, int type) {
        int a1 = -1;
        int b1 = -1;
        // The last matching unit sets the anchor: in scene 35 with kind 1 a route-32 unit,
        // otherwise a type-16 unit on route x. Routes 44, 32 and 38 move the anchor onto its cell
        // position. With no match the anchor stays -1, -1.
        for (int x1 = 0; x1 < grid[0][1].length; x1++) {
            if (grid[0][1][x1] != null) {
                Entity entity = grid[0][1][x1];
                if ((GameState.currentScene == 35 && another == 1 
                		&& entity.currentRoute == 32) 
                		|| (((Unit) entity).type == 16
                        && entity.currentRoute == x)) {
                    int[] frames = entity.frameSet.getFrameData(y);
                    a1 = ((Unit) entity).posX+frames[frames.length-2];
                    b1 = ((Unit) entity).posY+frames[frames.length-1];
                    if (x == 44 || x == 32 || x == 38) {
                        int index = cellAt(a1, b1);
                        a1 = cellX(index);
                        b1 = cellY(index);
                    }
                }
            }
        }
        Entity fl = new Entity();
        fl.type = (byte)13;
        fl.kind = (byte)another;
        // With loadMode 0, kind and direction are read from tileData at another and another + 1. A
        // kind of -1 returns the walker without filing it.
        if (loadMode == 0) {
            fl.kind = tileData[another];
            fl.direction = tileData[another+1];
            if (fl.kind == -1) {
                return fl;
            }
            fl.posX = a1;
            fl.posY = b1;
            GameState.kills++;
        }
        else {
            int mode = byparent;
            // Mode 3 picks mode 1 or 2 (Display2.random excludes its maximum).
            if (byparent == 3) {
                mode = Display2.random(1, 3);
            }
            // Mode 1 makes a walker without a kind, with a random palette, and sets finished to 1.
            // Mode 2 makes one of kind another with palette 2. Mode 0 keeps kind another and, when
            // connected, or for kind 0, or for kind 1 after scene 22, sets flagType 5, direction 1
            // and pendingSpawn.
            if (mode == 1) {
                fl.currentRoute = 31;
                fl.cycle2 = Display2.random(0, 2);
                fl.kind = (byte)-1;
                finished = (byte)1;
            }
            else {
                if (mode == 2) {
                    fl.currentRoute = 31;
                    fl.cycle2 = 2;
                    fl.kind = (byte)another;
                }
                else if (mode == 0) {
                    fl.currentRoute = 30;
                    if (GameState.isConnected() 
                        	||(!GameState.isConnected()
                        	&& ((another == 0)||(another==1
                                		&& GameState.currentScene>22)))) {
                    		fl.flagType = (byte)5;
                    		pendingSpawn = (byte)1;
                    		fl.direction = (byte)1;
                    		fl.kind = (byte)another;
                    		GameState.kills++;
                    	}
                }
            }
        }
        // A walker with a kind draws with the sprite set from iconFor.
        if (fl.kind != -1) {
            fl.currentRoute = iconFor(fl.kind);
            fl.targetUnit = null;
        }
        fl.actionCode2 = 0;
        int sx = tileScreenX(a1, b1);
        int sy = tileScreenY(a1, b1);
        // When not connected, scenes 11 to 13 keep the raw anchor instead of the tile position.
        if (!GameState.isConnected() 
          		&& GameState.currentScene >= 11
    			&& GameState.currentScene <= 13) {
                    sx = a1;
                    sy = b1;
        }
        fl.setPosition(sx, sy);
        fl.loadAnimations();
        if (fl.kind != -1) {
                fl.sleepTicks = 0;
            }
        else {
                fl.sleepTicks = 5;
            }
        // With loadMode 1 the walker starts in action 1, or in action 4 when byparent is 0. With
        // loadMode 0 a random action from random(0, 5) is used.
        if (loadMode == 1) {
            if (fl.flagType == 1
                    &&fl.currentRoute==iconFor(fl.kind)
                                    && pendingSpawn == 1) {
                pendingSpawn = (byte)0;
                fl.setAction(5);
                fl.action = 5;
            }
            else {
                if (byparent != 0) {
                    fl.setAction(1);
                } else {
                    fl.setAction(4);
                    fl.action = 4;
                }
            }
        } else {
            int sel = Display2.random(0, 5);
            fl.setAction(sel);
            fl.action = (byte)sel;
        }
        if (type != -1) {
            fl.setAction(type);
        }
        fl.setRenderGroup((byte)7);
        registerEntity(fl, 0);
        fl.updateBounds();
        GameState.updateCameraBounds(fl);
        int ex = fl.posX;
        int ey = fl.posY;
        // An effect marks the spawn point: set 36 for kind 7, set 0 otherwise.
        if (fl.kind == 7) {
            spawn(ex, ey, 36, 1, true);
        }
        else {
            spawn(ex, ey, 0, 0, true);
        }
        // When connected, a walker without a kind stands for a 10000 ms timer, and one with a kind
        // walks.
        if (GameState.isConnected()) {
            if (fl.kind == -1) {
                fl.moving = true;
                fl.startTime = GameState.accumulatedTimeMs;
                fl.duration = 10000;
                fl.duration2 = fl.duration;
            }
            else {
                fl.moving = false;
            }
        }
        fl.attacking = false;
        fl.command = (byte)-1;
        fl.hitAnim = (byte)-1;
        fl.lastTime = (long)-1;
        fl.frameData = null;
        fl.pauseAnimation();
        // When not connected, after scene 34, a kind-1 walker stands with command 100 and a 1000
        // ms timer.
        if (!GameState.isConnected() && fl.kind == 1
                        && GameState.currentScene > 34) {
                fl.moving = true;
                fl.command = (byte)100;
                fl.startTime = GameState.accumulatedTimeMs;
                fl.duration = 1000;
                fl.duration2 = fl.duration;
            }
        // In scene 56 the camera pans to the walker and load 18 is scheduled, after playback is
        // stopped when the current track's priority is at least that of 18.
        if (GameState.currentScene == 56) {
            panToPlayer(fl);
            int sel = 0;
            if (GameState.isReady()) {
            	sel = Animation.getCurrentTrack();
            }
            int cost = GameState.channelPriority(sel);
            int threshold = GameState.channelPriority(18);
            if (GameState.isReady()) {
            	if (cost >= threshold) {
            		GameState.clearChannels();
            		Animation.stop();
            		Animation.stop();
            	}
            }
			GameState.scheduleLoad(18);
        }
        return fl;
    }

    
    /**
     * Creates a walker of kind slot at a unit anchor, as spawnEffect does. choice 1 makes a walker
     * without a kind, 2 one of the kind, and 3 picks 1 or 2. choice 0, when connected, makes a
     * kind walker in flagType 1 that starts in action 5 with command 100 and a timer from table 1
     * column 6; when not connected it makes one without a kind.
     */
    public static Entity spawnUnit(int slot, int choice)
    {
        int localMapX = -1;
        int localMapY = -1;
        
        for (int i = 0; i < grid[0][1].length; i++)
        {
            if (grid[0][1][i] != null)
            {
                Entity ent = grid[0][1][i];
                
                // For choice other than 0, the anchor is the point of the type-16 route-38 unit,
                // rounded down to multiples of 24 and 12, then cellX plus 24. For choice 0 the
                // type-8 route-32 unit with frame 4 is used without rounding.
                if (((Unit) ent).type == 16 && ent.currentRoute == 38 && choice != 0)
                {
                    int[] draw = ent.frameSet.getFrameData(ent.spriteIndex);
                    
                    int refX = ((Unit) ent).posX + draw[(draw.length) 
                            - 2];
                    int refY = ((Unit) ent).posY + draw[(draw.length) 
                            - 1];
                    
                    refX = refX - (refX % 24);
                    refY = refY - (refY % 12);
                    
                    final int index = cellAt(refX, refY);
                    
                    localMapX = cellX(index) + 24;
                    localMapY = cellY(index) ;
                }
                else if (((Unit) ent).type == 8 && ent.currentRoute == 32 && choice == 0)
                {
                    if (ent.spriteIndex == 4)
                    {
                        int[] draw = ent.frameSet.getFrameData(ent.spriteIndex);
                        
                        int refX = ((Unit) ent).posX + draw[(draw.length) 
                                - 2];
                        int refY = ((Unit) ent).posY + draw[(draw.length) 
                                - 1];
                        
                        final int index = cellAt(refX, refY);
                        
                        localMapX = cellX(index) + 24;
                        localMapY = cellY(index) ;
                        
                    }
                }
            }
        }

        Entity ent = new Entity();
        ent.type = 13;

        if (loadMode == 0)
        {
            ent.kind = tileData[slot];
            
            if (ent.kind == -1)
                return ent;

            ent.posX = localMapX;
            ent.posY = localMapY;
            
            GameState.kills++;
        }
        else
        {
            int foo = choice;
            if (choice == 3)
                foo = Display2.random(1, 3);

            if (foo == 1)
            {
                ent.currentRoute = 31;
                ent.cycle2 = Display2.random(0, 2);

                ent.kind = -1;
            }
            else if (foo == 2)
            {
                ent.currentRoute = 31;
                ent.cycle2 = 2;

                ent.kind = (byte)slot;
            }
            else if (foo == 0)
            {
                ent.currentRoute = 30;
                if (GameState.isConnected())
                {
                    ent.flagType = 1;
                    finished = 0;
                    pendingSpawn = 1;
                    ent.direction = 1;
                    ent.kind = (byte)slot;

                    GameState.kills++;
                }
            }
        }
        
        if (ent.kind != -1)
        {
            ent.currentRoute = iconFor(ent.kind);
            ent.targetUnit = null;
        }
        
        ent.actionCode2 = 0;
        
        ent.setPosition(tileScreenX(localMapX, localMapY), tileScreenY(localMapX, localMapY));

        ent.loadAnimations();
        
        if (ent.kind != -1)
            ent.sleepTicks = 0;
        else
            ent.sleepTicks = 5;
       
        if (loadMode == 1)
        {
            // pendingSpawn is set only on the intro path of choice 0 and is cleared here, so
            // only one spawn consumes it.
            if (ent.flagType == 1 &&
                    ent.currentRoute == iconFor(ent.kind) && pendingSpawn == 1)
            {
                pendingSpawn = 0;
                
                ent.setAction(5);
                ent.action = 5;
                ent.moving = true;

                ent.startTime = GameState.accumulatedTimeMs;
                ent.duration = GameState.getTable(1)[ent.kind][6] * 1000;
                ent.duration2 = ent.duration;
            }
            else
            {
                if (choice != 0)
                    ent.setAction(1);
                else
                {
                    ent.setAction(4);
                    ent.action = 4;
                }
            }
        }

        ent.setRenderGroup((byte) 7);
        
        registerEntity(ent, 0);
        
        ent.updateBounds();
        
        GameState.updateCameraBounds(ent);
        
        // The effect is drawn 24 pixels right of and 12 above the walker.
        spawn(ent.posX + 24, ent.posY - 12, 0, 0, true);

        ent.attacking = false;
        ent.command = -1;
        ent.hitAnim = -1;
        ent.lastTime = -1;
        ent.frameData = null;
        
        if (choice == 0 && ent.flagType == 1)
            ent.command = 100;
        
        return ent;
    }
    
    /**
     * Spawns a walker without a kind, unless defaultCode is 0 or below.
     */
    public static void spawnRandom()
    {
        if (defaultCode <= 0)
            return;
        
        spawnUnit(-1, 1);
    }

    /**
     * Sprite set for a walker kind: 0 to 4 give 56 to 60, 5 gives 62, 6 gives 63 and 7 gives 61.
     * Any other code, including -1, gives 31.
     */
    private static int iconFor(byte code)
    {
        int icon = 31;
        switch (code)
        {
            case 0:
            {
                icon = 56;
                break;
            }
            case 1:
            {
                icon = 57;
                break;
            }
            case 2:
            {
                icon = 58;
                break;
            }
            case 3:
            {
                icon = 59;
                break;
            }
            case 4:
            {
                icon = 60;
                break;
            }
            case 5:
            {
                icon = 62;
                break;
            }
            case 6:
            {
                icon = 63;
                break;
            }
            case 7:
            {
                icon = 61;
                break;
            }
        }

        return icon;
    }
    
    // Each record takes 25 bytes in tileData and two shorts in cellShorts.
    final void saveRecord()
    {
        byte targetIndex = kind;
        
        if (targetIndex == 7)
            return;
            
        // Layout from kind * 25: +0 kind, +1 direction, +2 action, +3 command, +4 state code, +5
        // level, +6 hitAnim, with startTime at +7 and lastTick at +16 written by
        // Display2.writeLong. Kind 7 is never saved.
        tileData[targetIndex * 25] = targetIndex;
        tileData[targetIndex * 25 + 1] = direction;
        
        tileData[targetIndex * 25 + 2] = (byte)action;
        tileData[targetIndex * 25 + 3] = command;
       
        tileData[targetIndex * 25 + 5] = level;
        
        Display2.writeLong(tileData, targetIndex * 25 + 7, startTime);
        Display2.writeLong(tileData, targetIndex * 25 + 16, lastTick);
        
        // State code: 1 for moving alone, 3 for moving and attacking, 2 for attacking alone, 0 for
        // neither.
        if (moving)
        {
            if (attacking)
                tileData[targetIndex * 25 + 4] = 3;
            else
                tileData[targetIndex * 25 + 4] = 1;
        }
        else
        {
            if (attacking)
                tileData[targetIndex * 25 + 4] = 2;
            else
                tileData[targetIndex * 25 + 4] = 0;
        }
        
        tileData[targetIndex * 25 + 6] = hitAnim;
        
        cellShorts[targetIndex << 1] = (short)posX;
        cellShorts[(targetIndex << 1) + 1] = (short)posY;
    }
    
    /**
     * Restores a walker from its record, then reconnects it to its order. loadAnimations must have
     * run first, since this sets sequences on anim and cargo.
     */
    final void loadRecord()
    {
        byte kind = this.kind;
        
        this.direction = tileData[kind * 25 + 1];
        
        this.setAction(tileData[kind * 25 + 2]);
        this.action = tileData[kind * 25 + 2];
        this.command = tileData[kind * 25 + 3];
        this.level = tileData[kind * 25 + 5];
        
        this.startTime = Display2.readLong(tileData, kind * 25 + 7);
        this.lastTick = Display2.readLong(tileData, kind * 25 + 16);

        // Command 100: a direction above 1 brings the walker back idle at its saved position in
        // action 4. Otherwise it resumes its action-5 wait with a timer from table 1 column 6,
        // counted from the saved startTime.
        if (command == 100)
        {
            if (this.direction > 1)
            {
                int x = cellShorts[kind << 1];
                int y = cellShorts[(kind << 1) + 1];

                this.posX = x;
                this.posY = y;

                this.setAction(4);
                this.action = 4;
                this.flagType = 0;

                this.moving = false;
                this.attacking = false;
                command = -1;
            }
            else
            {
                this.flagType = 1;
                this.setAction(5);
                this.action = 5;

                this.currentRoute = iconFor(this.kind);
                
                this.moving = true;
                this.duration = GameState.getTable(1)[kind][6] * 1000;
                this.duration2 = duration;

                setRenderGroup((byte) 0);

                Entity.finished = 0;
            }
            return;
        }

        if (tileData[kind * 25 + 4] == 3)
        {
            moving = true;
            attacking = true;
        }
        else if (tileData[kind * 25 + 4] == 1)
        {
            moving = true;
            attacking = false;
        }
        else if (tileData[kind * 25 + 4] == 2)
        {
            moving = false;
            attacking = true;
        }
        else if (tileData[kind * 25 + 4] == 0)
        {
            moving = false;
            attacking = false;
        }

        this.hitAnim = tileData[kind * 25 + 6];
        
        this.posX = cellShorts[kind << 1];
        this.posY = cellShorts[(kind << 1) + 1];
        
        // posY uses the saved x, because posX has already been replaced by its snapped value.
        posX = tileScreenX(posX, posY);
        posY = tileScreenY(cellShorts[kind << 1], posY);
        
        if (level == 102)
        {
            beginTurn();
        }
        
        // Reconnects the order by its stat type. Type 4 restarts the cargo marker and then shares
        // type 0's restart, types 1 and 3 put the walker inside its target unit again, type 2
        // places it beside the target in its sequence, and 103 joins unit 8 of group 1.
        if (command != -1)
        {
            final Entity ent = this;
            
            int action;
            
            if (command == 103)
                action = 103;
            else if (ent.command == 102)
                action = 102;
            else
               action = statAt(ent.command, 1);

            GameState.updateSelection(false, ent, (byte) 0);

            switch (action)
            {
                case 4:
                {
                    final int cargo = statAt(ent.command, 5);

                    if (cargo > -1)
                    {
                        ent.cargo.setSprite(GameState.sprites[3][ent.currentRoute]);

                        ent.positionSprite(ent.cargo, ent.posX, ent.posY);
                        paused = true;
                        ent.cargo.setAnimation(cargo, -1);
                    }

                    ent.lastTime = statAt(ent.command, 8);
                }
                // falls through
                case 0:
                {
                    ent.moving = true;
                    ent.beginTurn();

                    ent.actionCode2 = statAt(ent.command, 3);
                    ent.anim.setAnimation(ent.actionCode2, -1);
                    break;
                }
                case 1:
                case 3:
                {
                    // moving becomes false only for a walker that was moving, attacking and inside
                    // (action 0); for any other, startTime is reset. Both flags are then set.
                    ent.moving = (ent.moving && ent.attacking
                            && ent.action == 0) ? false : true;
                    if (ent.moving)
                        ent.startTime = GameState.accumulatedTimeMs;

                    ent.moving = true;
                    ent.attacking = true;
                    ent.action = 0;
                    ent.beginTurn();

                    final int target = ent.command == 102
                            ? 6
                            : statAt(ent.command, 6);

                    ent.targetUnit = (Unit) grid[0][1][target];
                    ent.targetUnit.lockCount++;
                    ent.targetUnit.childCount++;
                    ent.targetUnit.setChildren(false);
                    ent.targetUnit.children[ent.targetUnit.childCount - 1] = ent;

                    // The walker is put on the cell one row and one column past the target's cell.
                    final int index = cellAt(ent.targetUnit.posX, ent.targetUnit.posY) + GameState.gridWidth + 1;
                    ent.setPosition(cellX(index), cellY(index));

                    break;
                }
                case 2:
                {
                    ent.moving = true;
                    ent.attacking = true;

                    ent.beginTurn();

                    final int target = statAt(ent.command, 6);

                    ent.targetUnit = (Unit) grid[0][1][target];

                    int offsetX, offsetY;
                    // The partner (hitAnim 101) stands 48 pixels further right and plays the
                    // sequence from stat column 5 instead of column 3.
                    if (ent.hitAnim != 101)
                    {
                        offsetX = ent.targetUnit.posX;
                        offsetY = ent.targetUnit.posY + 36;

                        ent.actionCode2 = statAt(ent.command, 3);
                        ent.anim.setAnimation(ent.actionCode2, -1);
                        
                    }
                    else
                    {
                        offsetX = ent.targetUnit.posX + 48;
                        offsetY = ent.targetUnit.posY + 36;

                        ent.actionCode2 = statAt(ent.command, 5);
                        ent.anim.setAnimation(ent.actionCode2, -1);
                        
                    }

                    ent.setPosition(offsetX, offsetY);
                    break;
                }
                case 103:
                {
                    ent.action = 0;
                    ent.targetUnit = (Unit) grid[0][1][8];
                    
                    ent.targetUnit.childCount++;
                    ent.targetUnit.setChildren(false);
                    ent.targetUnit.children[ent.targetUnit.childCount - 1] = ent;
                    
                    break;
                }
            }
            
            if (ent.level == 102)
                ent.beginTurn();
        }
        else
        {
            this.moving = false;
        }
    }
    
    /**
     * True when the given type can be made now. The three price tiers need tileCounts[type] below
     * 1 and the balance to cover the price: a missing kind at table 1 column 7 offering table 7
     * columns 6 to 8, a kind at direction 1 at column 9 offering columns 11, 13, 15, or at
     * direction 2 at column 10 offering 18, 20, 22. Owned type-1 units at rank 2 allow it up to
     * weapon stat column 44.
     */
    public static boolean canBuild(int type)
    {
        byte count = tileCounts[type];

        for (int i = 0; i < 7; i++)
        {
            int price = GameState.getTable(1)[i][7];
            if (GameState.getBalance() >= price && getUnit(i) == null && count < 1)
                if (valueAt(i, 6) == type || valueAt(i, 7) == type || valueAt(i, 8) == type)
                    return true;
        }

        for (int i = 0; i < 7; i++)
        {
            if (getUnit(i) != null && getUnit(i).direction == 1)
            {
                int price = GameState.getTable(7)[i][9];
                if (GameState.getBalance() >= price && count < 1)
                {
                    if (valueAt(i, 11) == type || valueAt(i, 13) 
                            == type || valueAt(i, 15) == type)
                    {
                        return true;
                    }
                }
            }
        }

        for (int i = 0; i < 7; i++)
        {
            if (getUnit(i) != null && getUnit(i).direction == 2)
            {
                int price = GameState.getTable(7)[i][10];
                if (GameState.getBalance() >= price && count < 1)
                {
                    if (valueAt(i, 18) == type || valueAt(i, 20) == type || valueAt(i,
                            22) == type)
                    {
                        return true;
                    }
                }
            }
        }

        for (int i = 0; i < grid[0][1].length; i++)
        {
            if (grid[0][1][i] != null && grid[0][1][i].type == 1)
            {
                Unit obj = (Unit) grid[0][1][i];

                int craftedType = GameState.weaponStats[obj.colorIndex][10];
                int allowed = 0;
                int max = GameState.weaponStats[obj.colorIndex][44];
                
                if (obj.isOwnedPiece())
                {
                    if (Unit.rank == 2)
                        allowed = 1;
                }

                if (craftedType == type && allowed != 0 && count < max)
                    return true;
            }
        }
        
        return false;
    }

    /**
     * First walker of group 0 with this kind, or null.
     */
    public static Entity getUnit(int kind)
    {
        for (int i = 0; i < grid[0][0].length; i++)
        {
            if (grid[0][0][i] != null && grid[0][0][i].kind == kind)
                return grid[0][0][i];
        }
        
        return null;
    }

    public static Unit findByType(int kind)
    {
        for (int i = 0; i < grid[0][1].length; i++)
        {
            if (grid[0][1][i] != null && grid[0][1][i].type == kind)
            {
                return (Unit) grid[0][1][i];
            }
        }
        
        return null;
    }

    public static Unit findByTypeAndState(int type, int state)
    {
        for (int i = 0; i < grid[0][1].length; i++)
        {
            if (grid[0][1][i] != null && grid[0][1][i].type == type
                    && grid[0][1][i].currentRoute == state)
            {
                return (Unit) grid[0][1][i];
            }
        }
        
        return null;
    }
    
    /**
     * Draw pass: GameState updates its object list, every registered entity of nonzero type gets
     * onTick, and then GameState draws.
     */
    public static final void paint(Graphics graphics)
    {
        GameState.updateObjects();

        for (int i = 0; i < all.length; i++)
        {
            if (all[i] == null || all[i].type == 0)
                continue;

            all[i].onTick();
        }
        
        GameState.drawObjects();
        
        Unit.isAnimating();
    }

    /**
     * Turns the walker to a new action. Repeating the current action does nothing, so its
     * animation is not restarted. Type 13 steps 2 by 1 pixels per tick, type 11 4 by 2, and other
     * types do not move.
     */
    final void setAction(int code)
    {
        if (this.action == code)
            return;

        int ax = 0;
        int ay = 0;

        if (type == 13)
        {
            ax = 2;
            ay = 1;
        }
        else if (type == 11)
        {
            ax = 4;
            ay = 2;
        }

        // With sprite set 63, an order of stat type 4 swaps in sequences 9 to 12 for walking, and
        // such walkers are snapped back to their tile after every turn.
        final boolean corpse = anim.sprite == GameState.sprites[3][63];

        boolean facingExit = false;

        if (corpse)
        {
            if (command != -1 && command != 100 && command != 101 && command != 103 && statAt(command, 1) == 4)
            {
                facingExit = true;
            }
        }

        this.action = code;

        switch (this.action)
        {
            case 1:
            {
                dx = ax;
                dy = -ay;

                moving = false;

                if (facingExit)
                    anim.setAnimation(12, -1);
                else
                    anim.setAnimation(3, -1);
                break;
            }
            case 2:
            {
                dx = -ax;
                dy = -ay;

                moving = false;

                if (facingExit)
                    anim.setAnimation(11, -1);
                else
                    anim.setAnimation(2, -1);
                break;
            }
            case 3:
            {
                dx = ax;
                dy = ay;

                moving = false;

                if (facingExit)
                    anim.setAnimation(9, -1);
                else
                    anim.setAnimation(0, -1);

                break;
            }
            case 4:
            {
                dx = -ax;
                dy = ay;

                moving = false;

                if (facingExit)
                    anim.setAnimation(10, -1);
                else
                    anim.setAnimation(1, -1);
                break;
            }
            case 5:
            {
                dx = 0;
                dy = 0;

                moving = true;
                anim.setAnimation(4, -1);
                break;
            }
            case 6:
            {
                dx = 0;
                dy = 0;

                moving = true;
                anim.setAnimation(5, -1);
                break;
            }
            case 7:
            {
                dx = 0;
                dy = 0;

                moving = true;
                anim.setAnimation(6, -1);
                break;
            }
            case 8:
            {
                dx = 0;
                dy = 0;

                moving = true;
                anim.setAnimation(7, -1);
                break;
            }
        }

        if (corpse)
            setPosition(tileScreenX(posX, posY), tileScreenY(posX, posY));
    }
    
    /**
     * Handles a tap on a walker. Nothing happens while status 136, 78 or 137 is 1, or, when not
     * connected, for a walker with a kind in scene 57.
     */
    static void updateUnit(final Entity drawable)
    {
        if (GameState.statusOf(136) == 1
                || GameState.statusOf(78) == 1
                || GameState.statusOf(137) == 1)
            return;
            
        if (!GameState.isConnected() && drawable.kind != -1 && GameState.currentScene == 57)
            return;
        
        if (drawable.kind != -1)
        {
            Entity.current = drawable;
            // For walkers with a kind, flagType 2 and 6 go to the collection branch at the end,
            // flagType 4 ends its wait, an alerted walker is paid or cleared, and any other may
            // open its order panel.
            if (!(drawable.flagType == 2
                    || drawable.flagType == 6))
            {
                // flagType 4: when not connected the walker just drops its order and shows
                // sequence 5. When connected and in action 5, it turns to action 4, or to action 2
                // when tryStep reports an overlap with group 0, and raises event 24.
                if (drawable.flagType == 4)
                {
                    if (!GameState.isConnected())
                    {
                        drawable.flagType = 0;
                        drawable.command = -1;

                        drawable.anim.setAnimation(5, -1);

                        return;
                    }

                    if (drawable.action == 5)
                    {
                        drawable.flagType = 0;
                        drawable.command = -1;

                        drawable.anim.setAnimation(-1, -1);
                        drawable.setAction(4);
                        
                        drawable.action = 4;
                        if (drawable.tryStep(0))
                        {
                            drawable.setAction(2);
                            drawable.action = 2;
                        }

                        GameState.triggerEvents(24, drawable.kind, -1, -1);
                        
                        return;
                    }
                }
                else if (drawable.alerted)
                {
                    // An alerted walker with bubble 20 or 21 pays its order's rewards (stat
                    // columns 10 and 18 plus the difficulty percent, as in handleClick) and
                    // finishes the order. One without an order is deselected instead. The bubble
                    // is cleared either way.
                    if (drawable.secondaryAnim.animType == 20
                            || drawable.secondaryAnim.animType == 21)
                    {
                        int a01 = statAt(
                                drawable.command, 10);
                        int a11 = statAt(
                                drawable.command, 18);

                        int a0Percent = GameState.getTable(20)[GameState.difficulty][9];
                        int a1Percent = GameState.getTable(20)[GameState.difficulty][10];

                        int a0 = (a01 * a0Percent) / 100;
                        int a1 = (a11 * a1Percent) / 100;

                        int a01c = a01 + a0;
                        int a11c = a11 + a1;

                        GameState.selectChannel(24);

                        Unit.overlapsHitbox(drawable, 0,
                                a01c);
                        Unit.withinBounds(drawable, 1,
                                a11c);

                        drawable.finishTurn();

                        GameState.setFlag(2);
                    }
                    else if (drawable.command < 0)
                    {
                        GameState.selectEntry(false, drawable);
                    }
                    
                    drawable.alerted = false;
                    
                    drawable.secondaryAnim.setAnimation(-1, -1);

                    if (drawable.kind == GameState.cursorIndex)
                    {
                        GameState.updateSelection(false, drawable, (byte) 0);
                        return;
                    }
                }
                else if (drawable.command == -1
                        || drawable.command == 103
                        || drawable.command == 100
                        || drawable.command == 102
                        || statAt(drawable.command, 1) != 1
                                && statAt(drawable.command, 1) != 2
                                && statAt(drawable.command, 1) != 3
                        || drawable.attacking)
                {
                    if (drawable.hitAnim != 101 && drawable.command != 103)
                    {
                        if (!canAct(drawable))
                            return;

                        if (drawable.action != 0)
                        {
                            GameState.selectedEntity = drawable;

                            if (drawable.command != -1)
                            {
                                if (drawable.actionCode2 == 8
                                        && drawable.command == 100)
                                {
                                    return;
                                }

                                if (GameState.isConnected())
                                {
                                    GameState.setActiveSimple(
                                            27, true);
                                    return;
                                }
                            }
                            else
                            {
                                if (GameState.isConnected()
                                        && drawable.anim.animType != 8)
                                {
                                    GameState.setActiveSimple(
                                            34, true);
                                    return;
                                }
                            }
                        }
                    }
                    else if (drawable.command == 100)
                    {
                        GameState.setActiveSimple(
                                27, true);
                        return;
                    }
                }
            }
            else
            {
                drawable.alerted = false;

                if (!GameState.isConnected())
                {
                    drawable.secondaryAnim.setAnimation(-1, -1);

                    if (drawable.flagType == 2)
                    {
                        drawable.flagType = 3;

                        GameState.selectChannel(29);
                        GameState.scheduleLoad(Entity.sizeOf(drawable.kind));
                    }
                    else
                    {
                        drawable.flagType = 7;
                        GameState.selectChannel(1);
                    }

                    drawable.actionCode2 = 8;

                    int loop = 0;
                    drawable.anim.setAnimation(drawable.actionCode2, 1);
                    final int size = drawable.anim.frameCount();

                    for (int i = 0; i < size; i++)
                    {
                        loop += drawable.anim.sprite.getFrameDelay(drawable.actionCode2, i);
                    }

                    if (loop < 30)
                    {
                        int times = 30 / loop;

                        if (times <= 1)
                            times++;

                        drawable.anim.setAnimation(drawable.actionCode2, times);
                    }

                    GameState.triggerEvents(3, 1, -1, -1);

                    return;
                }
                else
                {
                    if (drawable.action == 5)
                    {
                        drawable.secondaryAnim.setAnimation(-1, -1);
                        if (drawable.flagType == 2)
                        {
                            drawable.flagType = 3;

                            if (drawable.kind == GameState.cursorIndex)
                            {
                                GameState.updateSelection(false, drawable, (byte) 0);
                            }

                            GameState.selectChannel(29);
                            GameState.scheduleLoad(Entity.sizeOf(drawable.kind));
                        }
                        else
                        {
                            drawable.flagType = 7;
                        }
                        
                        drawable.actionCode2 = 8;

                        int loop = 0;

                        drawable.anim.setAnimation(drawable.actionCode2, 2);
                        final int size = drawable.anim.frameCount();

                        for (int i = 0; i < size; i++)
                        {
                            loop += drawable.anim.sprite.getFrameDelay(drawable.actionCode2, i);
                        }

                        if (loop < 30)
                        {
                            int times = 30 / loop;

                            if (times <= 2)
                                times++;

                            drawable.anim.setAnimation(drawable.actionCode2, times);
                        }

                        return;
                    }
                }
            }
        }
        else
        {
            if (drawable.currentRoute != 30 && drawable.alerted)
            {
                if (drawable.hint == 1)
                {
                    if (!GameState.isConnected() && GameState.currentScene == 66)
                    {
                        drawable.anim.setAnimation(4, -1);
                        GameState.triggerEvents(3, 1, -1, -1);
                    }

                    GameState.setActiveSimple(
                            26, true);
                    
                    return;
                }

                else
                {
                    GameState.selectChannel(24);
                        
                    int a01 = GameState.lastEvent / 200;
                    Unit.withinBounds(drawable, 
                            1, a01);

                    Unit.overlapsHitbox(drawable, 
                            0, a01 *
                            5);

                    drawable.secondaryAnim.setAnimation(-1, -1);
                    drawable.alerted = false;

                    if (drawable.flagType != 1)
                        finished = 2;
                    
                    drawable.startTime = GameState.accumulatedTimeMs;
                    
                    if (!GameState.isConnected() && GameState.currentScene == 57)
                    {
                        drawable.anim.setAnimation(4, -1);
                        GameState.triggerEvents(3, 1, -1, -1);
                        
                        GameState.startRound();
                    }

                    GameState.triggerEvents(21, 255, -1, -1);
                    
                    if (actionCode > 0)
                        actionCode--;
                }
            }
        }
    }
    
    static boolean canAct(final Entity obj)
    {
        if ((obj.command == 100 || obj.level == 102)
                && obj.anim.animType == 8)
        {
            return false;
        }
        
        if (obj.kind == 7)
            return false;
            
        if (obj.command == 100)
        {
            if (obj.flagType == 3)
                return false;
                
            return true;
        }
        else if (obj.command == 102 || obj.level == 102)
        {
            return true;
        }
        
        if (obj.command != -1)
        {
            if (statAt(obj.command, 1) == 1)
                return false;

            if (statAt(obj.command, 1) == 3)
                return false;

            if (statAt(obj.command, 1) == 2 
                    && (!obj.attacking || !obj.moving))
            {
                return false;
            }
        }
        
        return true;
    }

    static void togglePause()
    {
        if (!GameState.isConnected())
        {
            pauseLevel = 1;
            paused = true;
        }

        if (pauseLevel == 100)
        {
            pauseLevel = 1;
            paused = true;
            return;
        }

        if (pauseLevel == 0)
        {
            pauseLevel = 100;
            paused = false;
            return;
        }
    }
    
    public static void tickBuilding(Unit obj)
    {
        if (obj != null)
        {
            if (((1L << obj.currentRoute) & GameState.activeBits) > 0)
            {
                if (obj.group != 3)
                {
                    if (((Entity) obj).sleepTicks == 1)
                    {
                        obj.keepInView();
                        return;
                    }
                }
            }
        }
    }

	// ================== METHODS ==================

	final void commandMove(int id) {
		int commandType;
		if (id == 102) {
			GameState.updateSelection(false, this, (byte) 0);
			commandType = 102;
			level = 102;
		} else {
			command = (byte) id;
			if (command == 103) {
				GameState.updateSelection(false, this, (byte) 0);
				commandType = 103;
			} else {
				commandType = statAt(command, 1);
			}
		}

		switch (commandType) {
			case 4: {
				// start the cargo effect if the command defines one
				int cargoFrame = statAt(command, 5);
				if (cargoFrame > -1) {
					cargo.setSprite(GameState.sprites[3][currentRoute]);
					positionSprite(cargo, posX, posY);
					paused = true;
					cargo.setAnimation(cargoFrame, -1);
				}
				if (targetUnit != null) {
					targetUnit = null;
				}
				lastTime = statAt(command, 8);
			}
			// falls through
			case 0:
				moving = true;
				beginAction();
				actionCode2 = statAt(command, 3);
				anim.setAnimation(actionCode2, -1);
				if (kind == 0 && id == 6) {
					GameState.selectChannel(sizeOf(kind));
				}
				break;

			case 1: {
				attacking = false;
				moving = false;
				lastTime = 1000L;

				// convert command to target unit for following logic
				int unitIndex = statAt(command, 6);
				targetUnit = (Unit) grid[0][1][unitIndex];
				panToSprite(targetUnit);
				targetUnit.linkedId = kind;
				targetUnit.lockCount++;
				break;
			}

			case 2: {
				attacking = false;
				moving = false;
				lastTime = 1000L;

				// the partner entity takes part in the same command
				hitAnim = (byte) statAt(command, 4);
				// hitAnim 101 marks the partner as the follower; updateMoving and finishTurn
				// use it to choose offsets and to skip duplicate work.
				Entity partner = grid[0][0][hitAnim];
				partner.attacking = false;
				partner.hitAnim = 101;
				partner.command = command;
				partner.lastTime = lastTime;
				GameState.updateSelection(false, partner, (byte) 0);
				int unitIndex = statAt(command, 6);
				targetUnit = (Unit) grid[0][1][unitIndex];
				panToSprite((Unit) grid[0][1][unitIndex]);
				partner.targetUnit = targetUnit;
				break;
			}

			case 3: {
				attacking = false;
				moving = false;
				lastTime = 1000L;

				// the partner entity takes part in the same command
				hitAnim = (byte) statAt(command, 4);
				Entity partner = grid[0][0][hitAnim];
				partner.attacking = false;
				partner.hitAnim = 101;
				partner.command = command;
				partner.lastTime = lastTime;
				GameState.updateSelection(false, partner, (byte) 0);
				int unitIndex = statAt(command, 6);
				targetUnit = (Unit) grid[0][1][unitIndex];
				panToSprite(targetUnit);
				partner.targetUnit = targetUnit;
				targetUnit.linkedId = kind;
				targetUnit.lockCount++;
				break;
			}

			case 102:
				if (command != 102 && level != 102) {
					break;
				}
				lastTick = GameState.accumulatedTimeMs;
				if (direction == 1) {
					timeoutMs = GameState.getTable(7)[kind][17] * 1000;
					break;
				}
				timeoutMs = GameState.getTable(7)[kind][24] * 1000;
				break;

			case 103:
				attacking = false;
				lastTime = 1000L;
				targetUnit = (Unit) grid[0][1][8];
				targetUnit.linkedId = kind;
				break;

			default:
				break;
		}

		if (GameState.betIndex == 1 && GameState.isBetActive(command, (byte) 0)) {
			GameState.endRound(true);
		}

		GameState.setFlag(3);
	}

	// ================== GAME LOGIC ==================

	private void updateMoving() {
		if (command == -1) {
			return;
		}
		if (command == 100) {
			return;
		}

		int commandType;
		if (command == 103) {
			commandType = 103;
		} else {
			commandType = statAt(command, 1);
		}

		switch (commandType) {
			case 4: {
				// decrement timer
				lastTime -= Display2.frameDelta;

				// keep the cargo sprite on the entity
				positionSprite(cargo, this.posX, this.posY);

				// This compares frame references. When it holds, the resting frames are the armed
				// variants, 9 above the plain ones (action 1 gives 12 instead of 3).
				boolean armed = this.anim.sprite == GameState.sprites[3][63];

				if (lastTime <= 0L) {
					if (moving) {
						moving = false;
						switch (action) {
							case 1:
								actionCode2 = armed ? 12 : 3;
								break;
							case 2:
								actionCode2 = armed ? 11 : 2;
								break;
							case 3:
								actionCode2 = armed ? 9 : 0;
								break;
							case 4:
								actionCode2 = armed ? 10 : 1;
								break;
							default:
								break;
						}
						this.anim.setAnimation(actionCode2, -1);
					} else {
						moving = true;
						actionCode2 = statAt(command, 3);
						this.anim.setAnimation(actionCode2, -1);
					}

					// reset time threshold
					lastTime = statAt(command, 8);
				}

				think();
			}
			// falls through
			case 0:
				updateElapsed();
				// alerted makes the ready handling fire only once per action. Returning here
				// skips the code after the switch.
				if (isReady() && !alerted) {
					alerted = true;
					GameState.selectChannel(27);
					secondaryAnim.setAnimation(21, -1);
					GameState.updateSelection(true, this, (byte) 1);
					return;
				}
				break;

			case 1:
			case 3:
				if (!attacking) {
					if (action != 0) {
						action = 0;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
					} else if (lastTime <= 0L) {
						attacking = true;
						int targetX;
						int targetY;
						if (hitAnim == 101) {
							targetX = targetUnit.posX;
							targetY = targetUnit.posY - 12;
						} else {
							targetX = targetUnit.posX + (targetUnit.radius >> 1) * 48;
							targetY = targetUnit.posY + (targetUnit.radius >> 1) * 24 + 12;
						}
						setPosition(targetX, targetY);
						this.anim.x = targetX;
						this.anim.y = targetY;
						this.moveAnim.x = targetX;
						this.moveAnim.y = targetY;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
						setAction(2);

						// walk to the cell diagonally behind the target
						int tile = cellAt(targetUnit.posX, targetUnit.posY) + GameState.gridWidth + 1;
						findPath(cellX(tile), cellY(tile));
					} else {
						lastTime -= Display2.frameDelta;
					}
				} else if (moving) {
					if (action != 0) {
						if (commandType == 3) {
							// both entities enter the target together
							if (hitAnim != 101) {
								Entity partner = grid[0][0][hitAnim];
								if (partner.moving) {
									action = 0;
									targetUnit.childCount++;
									targetUnit.setChildren(false);
									// childCount is raised before it is used as an index, so
									// slot childCount - 1 is the new entry. The children array
									// must have room for it.
									targetUnit.children[targetUnit.childCount - 1] = this;
									beginAction();
									partner.action = 0;
									partner.targetUnit.childCount++;
									partner.targetUnit.setChildren(false);
									// partner.targetUnit is the same unit that commandMove gave
									// both entities, so the two increments land on one count and
									// the partner takes the slot after this entity.
									partner.targetUnit.children[targetUnit.childCount - 1] = partner;
									partner.beginAction();
								}
							}
						} else {
							action = 0;
							targetUnit.childCount++;
							targetUnit.setChildren(false);
							targetUnit.children[targetUnit.childCount - 1] = this;
							beginAction();
						}
					} else {
						updateElapsed();
						if (isReady() && !alerted) {
							// Scanning from the last slot down leaves queueIndex at the lowest index
							// whose holdTicks is 5. If no occupant has holdTicks of 5, queueIndex keeps
							// its old value.
							for (int i = targetUnit.children.length - 1; i >= 0; i--) {
								if (targetUnit.children[i].holdTicks == 5) {
									queueIndex = i;
								}
							}
							if (holdTicks == 2) {
								GameState.selectChannel(27);
								GameState.clearPendingTarget();
							}
							if (targetUnit != null) {
								if (targetUnit.secondaryAnim != null && targetUnit.secondaryAnim.animType != 21) {
									targetUnit.beginTurn();
								}
								targetUnit.toSeconds(21);
							}
						}
					}
				}

				// move cursor here because of movement handling
				if (grid[0][4][kind] != null) {
					grid[0][4][kind].posX = this.posX;
					positionSprite(grid[0][4][kind].anim, this.posX, this.posY);
					return;
				}
				break;

			case 2:
				if (!attacking) {
					if (action != 0) {
						action = 0;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
						return;
					}
					if (lastTime <= 0L) {
						attacking = true;
						int targetX;
						int targetY;
						if (hitAnim != 101) {
							targetX = targetUnit.posX - 24;
							targetY = targetUnit.posY;
						} else {
							targetX = targetUnit.posX + targetUnit.radius * 48 / 2 - 24;
							targetY = targetUnit.posY + targetUnit.radius * 24 / 2;
						}
						setPosition(targetX, targetY);
						this.anim.x = targetX;
						this.anim.y = targetY;
						this.moveAnim.x = targetX;
						this.moveAnim.y = targetY;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
						setAction(4);

						int tile = cellAt(targetUnit.posX, targetUnit.posY) + GameState.gridWidth;
						tile += 2;
						if (hitAnim != 101) {
							tile += GameState.gridWidth - 1;
						}
						findPath(cellX(tile), cellY(tile));
						return;
					}
					lastTime -= Display2.frameDelta;
					return;
				}

				if (hitAnim != 101) {
					if (isAnimating()) {
						// wait until both units have arrived
						Entity partner = grid[0][0][hitAnim];
						if (partner.isAnimating()) {
							actionCode2 = statAt(command, 3);
							this.anim.setAnimation(actionCode2, -1);
							partner.actionCode2 = statAt(command, 5);
							partner.anim.setAnimation(partner.actionCode2, -1);
							beginAction();
						}
						return;
					}
					if (moving) {
						updateElapsed();
						if (isReady() && !alerted) {
							alerted = true;
							GameState.selectChannel(27);
							secondaryAnim.setAnimation(21, -1);
							GameState.updateSelection(true, this, (byte) 1);
						}
					}
				}
				break;

			case 102:
				return;

			case 103:
				if (!attacking) {
					if (action != 0) {
						action = 0;
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
						return;
					}
					if (lastTime <= 0L) {
						attacking = true;
						int firstIndex = GameState.getTable(6)[GameState.activeRow][5];
						int secondIndex = GameState.getTable(6)[GameState.activeRow][6];
						Entity first = grid[0][0][firstIndex];
						Entity second = grid[0][0][secondIndex];
						Unit gate = (Unit) grid[0][1][6];
						int standTile = cellAt(gate.posX, gate.posY) + gate.radius - (GameState.gridWidth << 1);
						int walkTile = (GameState.gridWidth >> 1) - 1 + (GameState.gridWidth << 1);
						if (this == first) {
							standTile += GameState.gridWidth;
							walkTile++;
						} else if (this == second) {
							standTile += GameState.gridWidth << 1;
							walkTile += 2;
						}
						int standX = cellX(standTile) + 24;
						int standY = cellY(standTile);
						int walkX = cellX(walkTile) + 24;
						int walkY = cellY(walkTile);
						setPosition(standX, standY);
						spawn(this.posX + 24, this.posY - 12, 36, 0, true);
						GameState.selectChannel(36);
						setAction(1);
						findPath(walkX, walkY);
						lastTime = 2000L;
						return;
					}
					lastTime -= Display2.frameDelta;
					return;
				}
				if (moving) {
					if (lastTime <= 0L) {
						if (action != 0) {
							spawn(this.posX + 24, this.posY - 12, 36, 0, true);
							if (!GameState.isReady() || GameState.currentChannel != 36) {
								GameState.selectChannel(36);
							}
							action = 0;
							targetUnit.childCount++;
							targetUnit.setChildren(false);
							targetUnit.children[targetUnit.childCount - 1] = this;
							targetUnit.setMode2((byte) 7);
							return;
						}
						break;
					}
					lastTime -= Display2.frameDelta;
					return;
				}
				break;

			default:
				break;
		}
	}

	// ends the current command and puts the entity back to its resting state
	private void finishTurn() {
		if (!GameState.isConnected()) {
			// stop the current action right away
			pauseAnimation();
			command = -1;
			secondaryAnim.setAnimation(-1, -1);
			return;
		}
		if (command == -1) {
			return;
		}

		int commandType;
		if (command == 103) {
			commandType = 103;
		} else {
			commandType = statAt(command, 1);
		}

		if (command != 103) {
			boolean powerPlantSub = kind == 2 && command == 18 && GameState.statusOf(7) == 1 && canBuild(9);
			int explodeTime = GameState.playerState.values[8] << 16 | GameState.playerState.values[9] & 0xFFFF;
			int explodeThreshold = GameState.getTable(1)[2][7];
			boolean heroZero = kind == 1 && command == 8 && GameState.statusOf(5) == 1 && GameState.cellFlags[5][2][1] == 0 && tileCounts[1] == 0 && explodeTime >= explodeThreshold;
			if (powerPlantSub) {
				Unit.spawnEffect(this, 4, 1, 9, 0, 0);
			} else if (heroZero) {
				Unit.spawnEffect(this, 4, 1, 1, 0, 0);
			} else {
				// check the three follow-up commands of this command
				int subAssemblyCommand = GameState.getTable(19)[command][11];
				if (subAssemblyCommand != -1) {
					if (canBuild(subAssemblyCommand)) {
						if (Unit.computeOffset(subAssemblyCommand, 1, command)) Unit.spawnEffect(this, 4, 1, subAssemblyCommand, 0, 0);
					}
				}
				subAssemblyCommand = GameState.getTable(19)[command][13];
				if (subAssemblyCommand != -1) {
					if (canBuild(subAssemblyCommand)) {
						if (Unit.computeOffset(subAssemblyCommand, 2, command)) Unit.spawnEffect(this, 4, 1, subAssemblyCommand, 0, 0);
					}
				}
				subAssemblyCommand = GameState.getTable(19)[command][15];
				if (subAssemblyCommand != -1) {
					if (canBuild(subAssemblyCommand)) {
						if (Unit.computeOffset(subAssemblyCommand, 3, command)) Unit.spawnEffect(this, 4, 1, subAssemblyCommand, 0, 0);
					}
				}
			}
		}

		if (hitAnim != 101) {
			GameState.triggerEvents(26, command, -1, -1);
		}

		switch (commandType) {
			case 4:
				if (statAt(command, 5) > -1) {
					paused = false;
					cargo.setAnimation(-1, -1);
				}
				lastTime = -1L;
				// falls through
			case 0:
				if (moving) {
					moving = false;
				}
				command = -1;
				switch (action) {
					case 1:
						actionCode2 = 3;
						break;
					case 2:
						actionCode2 = 2;
						break;
					case 3:
						actionCode2 = 0;
						break;
					case 4:
						actionCode2 = 1;
						break;
					default:
						break;
				}
				anim.setAnimation(actionCode2, -1);
				break;

			case 3:
				hitAnim = -1;
				// falls through
			case 1: {
				lastTime = -1L;
				command = -1;
				Entity target = targetUnit;
				int tx;
				int ty;
				if (kind == 6) {
					Entity carrier = grid[0][1][12];
					int[] poseFrameData = carrier.frameSet.getFrameData(carrier.spriteIndex);
					int anchorX = ((Unit) carrier).posX + poseFrameData[poseFrameData.length - 2];
					int anchorY = ((Unit) carrier).posY + poseFrameData[poseFrameData.length - 1];
					// round to the next 24,12 block
					int poseFrameIdx = cellAt(anchorX - anchorX % 24, anchorY - anchorY % 12);
					tx = cellX(poseFrameIdx) + 24;
					ty = cellY(poseFrameIdx);
				} else {
					int poseFrameIdx = cellAt(target.posX, target.posY) + GameState.gridWidth + 1;
					tx = cellX(poseFrameIdx) + 24 + 4;
					ty = cellY(poseFrameIdx) - 2;
				}

				// if another entity already stands on this cell, try the next one
				int poseFrameIdx = cellAt(tx, ty);
				int targetIdx = -1;
				for (int i = 0; i < grid[0][0].length; i++) {
					Entity other = grid[0][0][i];
					if (other != null) {
						if (this != other) {
							targetIdx = cellAt(other.posX, other.posY);
						}
						if (poseFrameIdx == targetIdx) {
							tx += 24;
							ty += 12;
							poseFrameIdx = cellAt(tx, ty);
							i = -1; // reset and begin search from start
						}
					}
				}

				// update the position to the free cell
				setPosition(tx, ty);
				targetUnit = null;
				attacking = false;
				if (moving) {
					moving = false;
				}
				if (kind == 6) {
					setAction(1);
					break;
				}
				setAction(4);
				break;
			}

			case 2: {
				lastTime = -1L;
				Entity partner = grid[0][0][hitAnim];
				targetUnit = null;
				partner.lastTime = -1L;
				partner.targetUnit = null;
				hitAnim = -1;
				partner.hitAnim = -1;
				command = -1;
				partner.command = -1;
				attacking = false;
				partner.attacking = false;
				if (moving) {
					moving = false;
				}
				if (partner.moving) {
					partner.moving = false;
				}
				resumeAnimation();
				partner.resumeAnimation();
				break;
			}

			case 103: {
				int firstIndex = GameState.getTable(6)[GameState.activeRow][5];
				int secondIndex = GameState.getTable(6)[GameState.activeRow][6];
				Entity first = grid[0][0][firstIndex];
				Entity second = grid[0][0][secondIndex];
				int poseFrameIdx = (GameState.gridWidth >> 1) - 1 + (GameState.gridWidth << 1);
				if (this == first) {
					poseFrameIdx++;
				} else if (this == second) {
					poseFrameIdx += 2;
				}
				setPosition(cellX(poseFrameIdx) + 24, cellY(poseFrameIdx));
				if (this == first) {
					setAction(4);
				} else if (this == second) {
					setAction(3);
				} else {
					setAction(2);
				}
				targetUnit = null;
				attacking = false;
				moving = false;
				lastTime = -1L;
				command = -1;
				break;
			}

			default:
				break;
		}

		GameState.updateSelection(true, this, (byte) 0);
	}

	/**
	 * Restarts the sync interval and the ready threshold of the current command.
	 */
	private void beginTurn() {
		if (command == 102 || level == 102) {
			if (direction == 1) {
				timeoutMs = GameState.getTable(7)[kind][17] * 1000;
			} else {
				timeoutMs = GameState.getTable(7)[kind][24] * 1000;
			}
		}
		if (command != -1 && command != 102) {
			elapsed = 0;
			int baseTime = statAt(command, 7);
			// difficulty shortens the waiting time
			int finalTime = baseTime - baseTime * GameState.getTable(20)[GameState.difficulty][12] / 100;
			duration = finalTime;
			duration2 = finalTime;
		}
	}

	/**
	 * Begin a timed action.
	 * Stores the start time and applies the difficulty-based reduction to the duration.
	 */
	private void beginAction() {
		if (command != -1 && command != 102) {
			startTime = GameState.accumulatedTimeMs;
			int baseTime = statAt(command, 7);
			int reduction = baseTime * GameState.getTable(20)[GameState.difficulty][12] / 100;
			int finalTime = baseTime - reduction;

			duration = finalTime;
			duration2 = finalTime;
		}
	}

	/**
	 * Tick timer for current action
	 */
	private void updateElapsed() {
		elapsed = (int) (GameState.accumulatedTimeMs - startTime);
	}

	// GameState's type-16 focus case (S GameScene.9 Actor.target.isDone() at the same spot) asks whether the timed action is done, which is isReady; isReady is private and hidden in Unit by Unit.isReady() (int).
	final boolean isFinished() {
		return isReady();
	}

	/**
	 * Check if the timed action is done; counts consecutive ready checks up to 5.
	 * @return true if the duration has passed
	 */
	private boolean isReady() {
		// holdTicks counts consecutive ready checks, capped at 5. It drops to 0 on any check that is
		// not ready.
		if (elapsed >= duration2) {
			if (holdTicks < 5) holdTicks++;
			return true;
		} else {
			holdTicks = 0;
			return false;
		}
	}

	/**
	 * Check if entity can move to the neighbouring tile
	 * @param other Entity to check movement for
	 * @param direction Direction to check
	 * @return true if destination is walkable
	 */
	private static boolean canReach(Entity other, int direction) {
		int i = neighbor(cellAt(other.posX, other.posY), direction);

		// tiles with a map code override the navigation grid
		int code = cellValue(i);
		if (code != -1) {
			int typeCode = code & 0xFF;
			int cellCode = (code >> 16) & 0xFFFF;
			if (typeCode == 1 && ((cellCode == 254 || cellCode == 252) && other.kind != 6 || cellCode == 252 && other.kind == 6)) return true;
			if (typeCode == 1 && cellCode == 253) return false;
		}

		int tileIndex = cellAt(other.posX, other.posY);
		boolean canWalk = true;
		if (other.kind == 6) canWalk = false;
		if (tileIndex >= 0 && tileIndex < GameState.gridWidth * GameState.gridHeight) {
			if (isCellBlocked(neighbor(tileIndex, direction))) canWalk = false;
		} else {
			canWalk = false;
		}

		return canWalk;
	}

	/**
	 * Check if tile is passable
	 * @param tileId Tile identifier
	 * @return true if tile is passable
	 */
	private static boolean isPassable(int tileId) {
		int code = cellValue(tileId);
		if (code != -1) {
			int typeCode = code & 0xFF;
			int cellCode = (code >> 16) & 0xFFFF;

			if (typeCode == 1 && (cellCode == 254 || cellCode == 252)) return true;
			if (typeCode == 1 && cellCode == 253) return false;
		}

		return false;
	}

	/**
	 * Check if a value pair exists in a table
	 * @param val1 First value
	 * @param val2 Second value
	 * @param tiles 2D table of pairs
	 * @return true if pair is in list
	 */
	private static boolean containsPair(int val1, int val2, short[][] tiles) {
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i][0] == val1 && tiles[i][1] == val2) {
				return true;
			}
		}

		return false;
	}

    // Greedy walk toward the target, storing one direction per step (0 up, 1 down, 2 left, 3 right).
    private void findPath(int targetX, int targetY) {
        this.pathLength = 0;
        int goalX = columnAt(targetX, targetY);
        int goalY = rowAt(targetX, targetY);
        int startX = columnAt(this.posX, this.posY);
        int startY = rowAt(this.posX, this.posY);
        int curX = startX;
        int curY = startY;
        int choice = -1;
        short[][] visited = new short[12][2];
        byte visitedIndex = 0;
        int stepX = 0;
        int stepY = 0;
        if (startX < goalX) {
            stepX = 1;
        }

        if (startX > goalX) {
            stepX = -1;
        }

        if (startY < goalY) {
            stepY = 1;
        }

        if (startY > goalY) {
            stepY = -1;
        }

        String[] directionNames = new String[]{"Up", "Down", "Left", "Right"};

        while (curX != goalX || curY != goalY) {
            int best = 1000;
            if (visitedIndex >= visited.length) {
                visitedIndex = (byte) 0;
            }

            visited[visitedIndex][0] = (short) curX;
            visited[visitedIndex][1] = (short) curY;

            // Each candidate costs its distance to the goal, +500 through a wall, +10 when revisited.
            int upX = curX;
            int upY = curY - 1;
            byte upDx = (byte) Math.abs(goalX - upX);
            byte upDy = (byte) Math.abs(goalY - upY);
            int upCost = upDx + upDy;
            int upWall = extractField(3, cellIndex(curX, curY));
            boolean upVisited = containsPair(upX, upY, visited);
            if (upWall > -1 && !isPassable(cellIndex(upX, upY))) {
                upCost += 500;
            } else if (upVisited) {
                upCost += 10;
            }

            if (upDx != 0 && upDy != 0 && upDx < upDy) {
                --upCost;
            }

            int downX = curX;
            int downY = curY + 1;
            byte downDx = (byte) Math.abs(goalX - downX);
            byte downDy = (byte) Math.abs(goalY - downY);
            int downCost = downDx + downDy;
            int downWall = extractField(4, cellIndex(curX, curY));
            boolean downVisited = containsPair(downX, downY, visited);
            if (downWall > -1 && !isPassable(cellIndex(downX, downY))) {
                downCost += 500;
            } else if (downVisited) {
                downCost += 10;
            }

            if (downDx != 0 && downDy != 0 && downDx < downDy) {
                --downCost;
            }

            int leftX = curX - 1;
            int leftY = curY;
            byte leftDx = (byte) Math.abs(goalX - leftX);
            byte leftDy = (byte) Math.abs(goalY - leftY);
            int leftCost = leftDx + leftDy;
            int leftWall = extractField(1, cellIndex(curX, curY));
            boolean leftVisited = containsPair(leftX, leftY, visited);
            if (leftWall > -1 && !isPassable(cellIndex(leftX, leftY))) {
                leftCost += 500;
            } else if (leftVisited) {
                leftCost += 10;
            }

            if (leftDx != 0 && leftDy != 0 && leftDx > leftDy) {
                --leftCost;
            }

            int rightX = curX + 1;
            int rightY = curY;
            byte rightDx = (byte) Math.abs(goalX - rightX);
            byte rightDy = (byte) Math.abs(goalY - rightY);
            int rightCost = rightDx + rightDy;
            int rightWall = extractField(2, cellIndex(curX, curY));
            boolean rightVisited = containsPair(rightX, rightY, visited);
            if (rightWall > -1 && !isPassable(cellIndex(rightX, rightY))) {
                rightCost += 500;
            } else if (rightVisited) {
                rightCost += 10;
            }

            if (rightDx != 0 && rightDy != 0 && rightDx > rightDy) {
                --rightCost;
            }

            if (stepY == 1 && downWall > -1) {
                upCost += 10;
            }

            if (stepY == -1 && upWall > -1) {
                downCost += 10;
            }

            if (stepX == 1 && rightWall > -1) {
                leftCost += 10;
            }

            if (stepX == -1 && leftWall > -1) {
                rightCost += 10;
            }

            if (upCost < 1000) {
                best = upCost;
                choice = 0;
            }

            if (downCost < best) {
                best = downCost;
                choice = 1;
            }

            if (leftCost < best) {
                best = leftCost;
                choice = 2;
            }

            if (rightCost < best) {
                choice = 3;
            }

            if (this.frameData == null) {
                this.frameData = new byte[1];
            } else {
                byte[] previous = new byte[this.frameData.length];
                System.arraycopy(this.frameData, 0, previous, 0, this.frameData.length);
                this.frameData = null;
                this.frameData = new byte[previous.length + 1];
                System.arraycopy(previous, 0, this.frameData, 0, previous.length);
            }

            this.frameData[this.pathLength++] = (byte) choice;
            switch (choice) {
                case 0:
                    --curY;
                    break;
                case 1:
                    ++curY;
                    break;
                case 2:
                    --curX;
                    break;
                case 3:
                    ++curX;
                    break;
                default:
                    break;
            }

            ++visitedIndex;
        }

        this.flagState = 0;
    }

    private void think() {
        if (!this.moving && (this.anim.animType == 7 || this.anim.animType == 6 || this.anim.animType == 4 || this.anim.animType == 5)) {
            this.resumeAnimation();
        }

        int tileDir;
        int stepDir;
        if (this.action == 1) {
            tileDir = 3;
            stepDir = 0;
        } else if (this.action == 2) {
            tileDir = 1;
            stepDir = 2;
        } else if (this.action == 4) {
            tileDir = 4;
            stepDir = 1;
        } else {
            tileDir = 2;
            stepDir = 3;
            if (this.kind == 0 && GameState.currentScene == 6 && this.cursorState == 0) {
                this.setAction(4);
            }
        }

        // Outside the map: move beside the unit held in grid[0][1][11].
        if (GameState.isConnected() && cellAt(this.posX, this.posY) < 0) {
            Entity leader = (Unit) grid[0][1][11];
            int[] offsets = leader.frameSet.getFrameData(leader.spriteIndex);
            int tile = cellAt(leader.posX + offsets[offsets.length - 2], leader.posY + offsets[offsets.length - 1]);
            this.setPosition(cellX(tile) + 24, cellY(tile));
            this.setAction(4);
            return;
        }

        boolean aligned = this.posX % 24 == 0 || this.posY % 12 == 0;
        if (aligned && this.action != 0 && GameState.isConnected()) {
            this.tryStep(0);
            this.tryStep(4 + 1);
        }

        if (this.command == -1 && GameState.stageStep == 0 && GameState.isConnected() && this.moving) {
            this.lastTime -= Display2.frameDelta;
            if (this.lastTime <= 0L) {
                this.lastTime = -1L;
                this.moving = false;
                if (GameState.isConnected()) {
                    boolean turned = false;
                    int field;
                    if (this.action != 1 && this.action != 4) {
                        field = extractTileField(4, this.posX, this.posY);
                        if (field != 4 && field != 6 && field != 5 && canReach(this, 1)) {
                            this.setAction(4);
                            turned = true;
                        } else {
                            field = extractTileField(3, this.posX, this.posY);
                            if (field != 4 && field != 6 && field != 5 && canReach(this, 0)) {
                                this.setAction(1);
                                turned = true;
                            }
                        }
                    } else {
                        field = extractTileField(2, this.posX, this.posY);
                        if (field != 4 && field != 6 && field != 5 && canReach(this, 3)) {
                            this.setAction(3);
                            turned = true;
                        } else {
                            field = extractTileField(1, this.posX, this.posY);
                            if (field != 4 && field != 6 && field != 5 && canReach(this, 2)) {
                                this.setAction(2);
                                turned = true;
                            }
                        }
                    }

                    if (turned) {
                        return;
                    }

                    this.resumeAnimation();
                }
            }
        }

        int neighborTile = cellValue(neighbor(cellAt(this.posX, this.posY), stepDir));
        int neighborKind = neighborTile & 0xff;
        int field = extractTileField(tileDir, this.posX, this.posY);
        if (field == 7 && this.kind != 6 || field == 7 && this.kind == 6 && neighborKind == 1 && (neighborTile >> 16 & 0xffff) == 252) {
            return;
        }

        // Blocked ahead: try the four directions starting from a random one.
        if ((field == 4 || field == 6 || field == 5 || !canReach(this, stepDir)) && aligned && !this.moving) {
            int start = Display2.random(0, 4);

            for (int i = 0; i < 4; ++i) {
                int dir = (i + start) % 4 + 1;
                int probeDir = 0;
                int probeStep = 0;
                switch (dir) {
                    case 1:
                        probeDir = 3;
                        probeStep = 0;
                        break;
                    case 2:
                        probeDir = 1;
                        probeStep = 2;
                        break;
                    case 3:
                        probeDir = 2;
                        probeStep = 3;
                        break;
                    case 4:
                        probeDir = 4;
                        probeStep = 1;
                        break;
                    default:
                        break;
                }

                int probeField = extractTileField(probeDir, this.posX, this.posY);
                if (probeField != 4 && probeField != 6 && probeField != 5 && canReach(this, probeStep) && (GameState.isConnected() || !GameState.isConnected() && this.kind == -1)) {
                    this.setAction(dir);
                    return;
                }
            }
        }
    }

    final void pauseAnimation() {
        switch (this.action) {
            case 1:
                this.anim.setAnimation(7, -1);
                this.moving = true;
                break;
            case 2:
                this.anim.setAnimation(6, -1);
                this.moving = true;
                break;
            case 3:
                this.anim.setAnimation(4, -1);
                this.moving = true;
                break;
            case 4:
                this.anim.setAnimation(5, -1);
                this.moving = true;
        }

    }

    private void resumeAnimation() {
        switch (this.action) {
            case 1:
                this.anim.setAnimation(3, -1);
                this.moving = false;
                break;
            case 2:
                this.anim.setAnimation(2, -1);
                this.moving = false;
                break;
            case 3:
                this.anim.setAnimation(0, -1);
                this.moving = false;
                break;
            case 4:
                this.anim.setAnimation(1, -1);
                this.moving = false;
        }

    }

    private boolean isAnimating() {
        return (this.anim.animType == 7 || this.anim.animType == 4 || this.anim.animType == 6 || this.anim.animType == 5 ? 1 : 0) != 0;
    }

    // Returns the point just ahead of the entity and the point one tile ahead.
    private static int[] getProbePoints(Entity entity) {
        byte dx = 0;
        byte dy = 0;
        if (entity.action == 1) {
            dx = 1;
            dy = -1;
        } else if (entity.action == 4) {
            dx = -1;
            dy = 1;
        } else if (entity.action == 2) {
            dx = -1;
            dy = -1;
        } else if (entity.action == 3) {
            dx = 1;
            dy = 1;
        }

        if (entity.moving && GameState.isConnected()) {
            dx = 0;
            dy = 0;
        }

        return new int[]{entity.posX + (dx << 1), entity.posY + dy, entity.posX + dx * 24, entity.posY + dy * 12};
    }

    // Checks for collisions with the entities in grid[0][slot] and turns the colliding ones around.
    private boolean tryStep(int slot) {
        int[] probe = getProbePoints(this);
        if (this.kind == 6) {
            int[] front = new int[]{this.posX, this.posY};
            switch (this.anim.animType) {
                case 0:
                case 4:
                case 9:
                    front[0] = this.posX + 24;
                    front[1] = this.posY + 12;
                    break;
                case 1:
                case 5:
                case 10:
                    front[0] = this.posX - 24;
                    front[1] = this.posY + 12;
                    break;
                case 2:
                case 6:
                case 11:
                    front[0] = this.posX - 24;
                    front[1] = this.posY - 12;
                    break;
                case 3:
                case 7:
                case 12:
                    front[0] = this.posX + 24;
                    front[1] = this.posY - 12;
                    break;
                case 8:
                    front[0] = this.posX;
                    front[1] = this.posY + 12;
                    break;
                default:
                    break;
            }

            int tile = cellAt(front[0], front[1]);
            for (int index = 0; index < grid[0][slot].length; ++index) {
                Entity other;
                if ((other = grid[0][slot][index]) != null && other != this && GameState.isConnected()) {
                    int otherTile = cellAt(other.posX, other.posY);
                    boolean sameRow = tile / GameState.gridWidth == otherTile / GameState.gridWidth;
                    boolean sameColumn = Math.abs(tile - otherTile) == GameState.gridWidth;
                    boolean blocked = otherTile == tile;
                    boolean headOn = false;
                    if ((sameRow || sameColumn) && !blocked) {
                        int[] otherProbe = getProbePoints(other);
                        if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY)
                                > Math.abs(probe[0] - otherProbe[0]) + Math.abs(probe[1] - otherProbe[1])) {
                            blocked = true;
                        }
                        headOn = cellAt(probe[2], probe[3]) == cellAt(otherProbe[2], otherProbe[3]);
                        blocked |= headOn;
                    }

                    if (blocked) {
                        boolean overlap;
                        if ((overlap = Display2.intersects(this.bounds, other.bounds)) || headOn) {
                            Entity[] pair = new Entity[]{this, other};
                            for (int member = 0; member < pair.length; ++member) {
                                int reverse = -1;
                                if (pair[member].action == 1) {
                                    reverse = 4;
                                } else if (pair[member].action == 4) {
                                    reverse = 1;
                                } else if (pair[member].action == 2) {
                                    reverse = 3;
                                } else if (pair[member].action == 3) {
                                    reverse = 2;
                                }

                                if (reverse > -1 && !pair[member].moving && pair[member].command == -1) {
                                    pair[member].setAction(reverse);
                                }
                            }
                        }

                        return overlap;
                    }
                }
            }
        } else {
            int tile = cellAt(this.posX, this.posY);
            for (int index = 0; index < grid[0][slot].length; ++index) {
                Entity other;
                if ((other = grid[0][slot][index]) != null && other != this && GameState.isConnected() && other.kind == 6) {
                    int[][] corners = new int[3][2];
                    corners[0][0] = corners[1][0] = corners[2][0] = other.posX;
                    corners[0][1] = corners[1][1] = corners[2][1] = other.posY;
                    switch (this.anim.animType) {
                        case 0:
                        case 2:
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            corners[0][0] = other.posX - (other.bounds[0] + other.bounds[2]);
                            corners[0][1] = other.posY - (other.bounds[1] + other.bounds[3]);
                            corners[1][0] = other.posX + (other.bounds[0] + other.bounds[2]);
                            corners[1][1] = other.posY + (other.bounds[1] + other.bounds[3]);
                            break;
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 10:
                        case 12:
                            corners[0][0] = other.posX - (other.bounds[0] + other.bounds[2]);
                            corners[0][1] = other.posY - (other.bounds[1] + other.bounds[3]);
                            corners[1][0] = other.posX + (other.bounds[0] + other.bounds[2]);
                            corners[1][1] = other.posY + (other.bounds[1] + other.bounds[3]);
                            break;
                        case 8:
                            corners[0][0] = other.posX - (other.bounds[0] + other.bounds[2]);
                            corners[0][1] = other.posY - (other.bounds[1] + other.bounds[3]);
                            corners[1][0] = other.posX + (other.bounds[0] + other.bounds[2]);
                            corners[1][1] = other.posY + (other.bounds[1] + other.bounds[3]);
                            break;
                        default:
                            break;
                    }

                    for (int corner = 0; corner < corners.length; ++corner) {
                        if (other != null && other != this && GameState.isConnected()) {
                            int cornerTile = cellAt(corners[corner][0], corners[corner][1]);
                            boolean sameRow = tile / GameState.gridWidth == cornerTile / GameState.gridWidth;
                            boolean sameColumn = Math.abs(tile - cornerTile) == GameState.gridWidth;
                            boolean blocked = cornerTile == tile;
                            boolean headOn = false;
                            if ((sameRow || sameColumn) && !blocked) {
                                int[] otherProbe = getProbePoints(other);
                                if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY)
                                        > Math.abs(probe[0] - otherProbe[0]) + Math.abs(probe[1] - otherProbe[1])) {
                                    blocked = true;
                                }
                                headOn = cellAt(probe[2], probe[3]) == cellAt(otherProbe[2], otherProbe[3]);
                                blocked |= headOn;
                            }

                            if (blocked) {
                                boolean overlap;
                                if ((overlap = Display2.intersects(this.bounds, other.bounds)) || headOn) {
                                    Entity[] pair = new Entity[]{this, other};
                                    for (int member = 0; member < pair.length; ++member) {
                                        int reverse = -1;
                                        if (pair[member].action == 1) {
                                            reverse = 4;
                                        } else if (pair[member].action == 4) {
                                            reverse = 1;
                                        } else if (pair[member].action == 2) {
                                            reverse = 3;
                                        } else if (pair[member].action == 3) {
                                            reverse = 2;
                                        }

                                        if (other.command == -1 || other.command == 41) {
                                            if (this.anim.animType == 8) {
                                                pair[member].setAction(5);
                                                pair[member].pauseAnimation();
                                            } else {
                                                pair[member].setAction(reverse);
                                            }
                                        }
                                    }
                                }

                                return overlap;
                            }
                        }
                    }
                } else if (other != null && other != this && GameState.isConnected()) {
                    int otherTile = cellAt(other.posX, other.posY);
                    boolean sameRow = tile / GameState.gridWidth == otherTile / GameState.gridWidth;
                    boolean sameColumn = Math.abs(tile - otherTile) == GameState.gridWidth;
                    boolean blocked = otherTile == tile && !this.moving && !other.moving;
                    boolean headOn = false;
                    if ((sameRow || sameColumn) && !blocked) {
                        int[] otherProbe = getProbePoints(other);
                        if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY)
                                > Math.abs(probe[0] - otherProbe[0]) + Math.abs(probe[1] - otherProbe[1])) {
                            blocked = true;
                        }
                        headOn = cellAt(probe[2], probe[3]) == cellAt(otherProbe[2], otherProbe[3]);
                        blocked |= headOn;
                    }

                    if (blocked) {
                        boolean overlap = Display2.intersects(this.bounds, other.bounds);
                        int ownAction = this.action;
                        if (overlap || headOn) {
                            Entity[] pair = new Entity[]{this, other};
                            for (int member = 0; member < pair.length; ++member) {
                                if (member != 1 || ownAction != pair[member].action) {
                                    int reverse = -1;
                                    if (pair[member].action == 1) {
                                        reverse = 4;
                                    } else if (pair[member].action == 4) {
                                        reverse = 1;
                                    } else if (pair[member].action == 2) {
                                        reverse = 3;
                                    } else if (pair[member].action == 3) {
                                        reverse = 2;
                                    }

                                    if (reverse > -1 && !pair[member].moving && pair[member].command == -1) {
                                        pair[member].setAction(reverse);
                                    }
                                }
                            }
                        }

                        return overlap;
                    }
                }
            }
        }

        return false;
    }

    private static void removeActor(Entity actor) {
        if (actor == null) {
            return;
        } else {
            spawn(actor.posX, actor.posY, 36, 1, true);
            unregisterEntity(actor);
            --GameState.kills;
            if (!GameState.isConnected() && GameState.currentScene == 12) {
                panToSprite(findByTypeAndState(16, 45));
            }

        }
    }

    void onTick() {
        if (this.type == 18) {
            this.anim.update();
        }
    }

    final void updateIdle() {
        if (isOffScreen()) {
            return;
        }

        if (this.type == 11) {
            this.anim.update();
        }

        if (this.type == 13) {
            if (this.kind == -1 || this.action != 0) {
                this.anim.sprite.setPalette(this.cycle2);
                this.anim.update();
            }

            if (GameState.isConnected()) {
                if (this.command == -1 || this.secondaryAnim.animType == 21) {
                    this.secondaryAnim.update();
                }
            } else {
                this.secondaryAnim.update();
            }

            this.cargo.update();
        }
    }

    final void updateIdleLate() {
        if (isOffScreen()) {
            return;
        }

        if (this.type == 13 && (this.kind == -1 || this.action != 0)) {
            this.anim.sprite.setPalette(this.cycle2);
            if (this.currentRoute != 63) {
                this.moveAnim.update();
            }
        }
    }

    void drawCountdown() {
        switch (this.type) {
            case 12:
                this.update();
                break;
            case 13:
                if (GameState.isConnected()) {
                    if (this.flagType == 1 && this.action == 5) {
                        if (this.holdTicks == 1) {
                            this.startTime = GameState.accumulatedTimeMs;
                            this.holdTicks = 0;
                        }

                        this.done = true;
                        int barX = this.bounds[0] + (this.bounds[2] - this.bounds[0] >> 1);
                        int barY = this.bounds[1] - (this.bounds[3] - this.bounds[1] >> 2);
                        int remaining;
                        if (!GameState.isConnected()) {
                            remaining = this.duration;
                        } else {
                            remaining = this.duration - (int) (GameState.accumulatedTimeMs - this.startTime);
                        }

                        int percent = (int) ((this.duration2 - remaining) * 100L / this.duration2);
                        Sprite gauge = GameState.sprites[1][14];
                        int fullWidth = gauge.getFrameWidth(6);
                        int height = gauge.getFrameHeight(5);
                        int[] frameBounds = new int[4];
                        gauge.getFrameBounds(frameBounds, 6, barX, barY);
                        int fillX = barX + gauge.getOffsetX(6);
                        int fillWidth = percent * fullWidth / 100;
                        gauge.drawFrame(Display2.graphics, 5, barX, barY, 0);
                        int fillY = frameBounds[1];
                        // The filled frame is clipped to the elapsed share of the bar.
                        Display2.setClip(Display2.graphics, fillX, fillY, fillWidth, height);
                        gauge.drawFrame(Display2.graphics, 6, barX, barY, 0);
                        Display2.setClip(Display2.graphics, 0, 0, 400, 240);
                        if (remaining <= 0) {
                            finished = 1;
                            this.holdTicks = 1;
                        }
                    }

                    return;
                }
                break;
            default:
                break;
        }
    }

	// No state of the game is named by it; it does nothing.
	static void tickAll2() {
	}

	static void refreshAll() {
		// Only grid group [0][4] is refreshed, and null slots are skipped.
		for (int index = 0; index < grid[0][4].length; index++) {
			if (grid[0][4][index] != null) {
				grid[0][4][index].update();
			}
		}
	}

	final void render() {
		if (this instanceof Unit) {
			Unit unit = (Unit) this;
			int cameraX = GameState.camX;
			int cameraY = GameState.camY;
			int footprint = unit.radius + 1;
			// corners of the diamond-shaped footprint around the unit
			cornerAX = posX - 48;
			cornerAY = posY;
			cornerBX = cornerAX + footprint * 24;
			cornerBY = cornerAY - footprint * 12;
			cornerCX = cornerBX + footprint * 24;
			cornerCY = cornerBY + footprint * 12;
			cornerDX = cornerCX - footprint * 24;
			cornerDY = cornerCY + footprint * 12;
			// This parses as type == 2 || (type == 8 && radius >= 3). Radius 3 uses frame 0 of the
			// ring animation.
			if (type == 2 || type == 8 && unit.radius >= 3) {
				int sizeFrame = 0 + (unit.radius - 3);
				drawTinted(GameState.sprites[3][35], sizeFrame, posX, posY);
			}
			for (int step = 0; step < footprint; step++) {
				int tileFrame = blockedFlag ? 5 : 4;
				int leftX = cornerAX + step * 24;
				int leftY = cornerAY - step * 12;
				if (cellAt(leftX, leftY) != -1) {
					GameState.sprites[3][33].drawFrame(Display2.graphics, tileFrame, leftX - cameraX, leftY - cameraY, 0);
				}
				int topX = cornerBX + step * 24;
				int topY = cornerBY + step * 12;
				if (cellAt(topX, topY) != -1) {
					GameState.sprites[3][33].drawFrame(Display2.graphics, tileFrame, topX - cameraX, topY - cameraY, 0);
				}
				int rightX = cornerCX - step * 24;
				int rightY = cornerCY + step * 12;
				if (cellAt(rightX, rightY) != -1) {
					GameState.sprites[3][33].drawFrame(Display2.graphics, tileFrame, rightX - cameraX, rightY - cameraY, 0);
				}
				int bottomX = cornerDX - step * 24;
				int bottomY = cornerDY - step * 12;
				if (cellAt(bottomX, bottomY) != -1) {
					GameState.sprites[3][33].drawFrame(Display2.graphics, tileFrame, bottomX - cameraX, bottomY - cameraY, 0);
				}
			}
		}
		if (spriteIndex != -1) {
			drawTinted(frameSet, spriteIndex, posX, posY - 8);
			// Shift binds tighter than &, so this tests bit currentRoute of activeMask.
			if (type == 2 && (1L << currentRoute & GameState.activeBits) > 0L) {
				drawTinted(frameSet, 1, posX, posY - 8);
				return;
			}
		} else if (actionCode2 != -1) {
			positionSprite(anim, posX, posY - 8);
			anim.draw();
		}
	}

	protected final void positionSprite(Animation target, int x, int y) {
		if (target != null) {
			int screenX = x - GameState.camX;
			int screenY = y - GameState.camY;
			target.x = screenX;
			target.y = screenY;
		}
	}

	final void updateDepthKey() {
		if (kind == 6) {
			int offsetX = 0;
			boolean compact = anim.animType == 0 || anim.animType == 4 || anim.animType == 11
					|| anim.animType == 2 || anim.animType == 6 || anim.animType == 9;
			int offsetY;
			if (anim.animType == 8) {
				offsetY = 24;
			} else if (compact) {
				offsetX = 12;
				offsetY = 6;
			} else {
				offsetX = 6;
				offsetY = 3;
			}
			depth = (posY + offsetY << 10) + (posX + offsetX);
			return;
		}
		depth = (posY << 10) + posX;
	}

	final boolean isOnScreen() {
		updateBounds();
		if (bounds == null) {
			visibility = 0;
		} else if (bounds[0] <= 400 && bounds[2] >= 0 && bounds[1] <= 240 && bounds[3] >= 0) {
			visibility = 1;
		} else {
			visibility = 2;
		}
		if (visibility == 1) {
			return true;
		}
		return false;
	}

	final void updateBounds() {
		boolean useAttached = false;
		Unit unit;
		// Preview-sprite bounds are recomputed on every call, and boundsValid stays false for
		// them.
		if (this instanceof Unit && (unit = (Unit) this).group == 2 && unit.type != 1 && unit.previewSprite != null) {
			useAttached = true;
			boundsValid = false;
		}
		if (type == 0) {
			boundsValid = false;
		}
		// Cached bounds are kept for every type except 11, 13 and 15, which are recomputed on
		// every call.
		if (boundsValid && type != 11 && type != 13 && type != 15) {
			return;
		}
		if (!useAttached) {
			boundsValid = true;
		}
		if (useAttached) {
			Unit owner = (Unit) this;
			Sprite sheet = owner.previewSprite.sprite;
			int sequence;
			if ((sequence = owner.previewSprite.animType) == -1) {
				return;
			}
			int frameIndex = owner.previewSprite.frameIndex;
			int flags = owner.previewSprite.variant;
			sheet.getTransformedFrameBounds(bounds, sequence, frameIndex, 0, 0, flags);
		} else if (anim == null && frameSet != null) {
			frameSet.getFrameBounds(bounds, spriteIndex, 0, 0);
		} else if (anim != null) {
			Sprite sheet = anim.sprite;
			if (type != 0) {
				if (sheet == null) {
					return;
				}
				int sequence;
				if ((sequence = anim.animType) == -1) {
					sequence = 0;
				}
				int frameIndex = anim.frameIndex;
				int flags = anim.variant;
				sheet.getTransformedFrameBounds(bounds, sequence, frameIndex, 0, 0, flags);
			}
		}
		bounds[0] = bounds[0] + posX - GameState.camX;
		bounds[1] = bounds[1] + posY - GameState.camY;
		bounds[2] = bounds[2] + posX - GameState.camX;
		bounds[3] = bounds[3] + posY - GameState.camY;
		if (moveAnim != null) {
			int[] extra = new int[4];
			Sprite sheet;
			if ((sheet = moveAnim.sprite) != null) {
				sheet.getTransformedFrameBounds(extra, 41, moveAnim.frameIndex, 0, 0, moveAnim.variant);
				extra[0] = extra[0] + posX - GameState.camX;
				extra[1] = extra[1] + posY - GameState.camY;
				extra[2] = extra[2] + posX - GameState.camX;
				extra[3] = extra[3] + posY - GameState.camY;
				if (extra[0] < bounds[0]) {
					bounds[0] = extra[0];
				}
				if (extra[1] < bounds[1]) {
					bounds[1] = extra[1];
				}
				if (extra[2] > bounds[2]) {
					bounds[2] = extra[2];
				}
				if (extra[3] > bounds[3]) {
					bounds[3] = extra[3];
				}
			}
		}
		int scrollX = GameState.camX - GameState.lastX;
		int scrollY = GameState.camY - GameState.prevCamY;
		bounds[0] += scrollX;
		bounds[1] += scrollY;
		bounds[2] += scrollX;
		bounds[3] += scrollY;
	}

	public void drawIcon() {
		drawSprite(frameSet, spriteIndex, posX, posY, 0);
	}

	private void refreshRenderGroup() {
		if (group != 2) {
			setRenderGroup(defaultRenderGroup());
		}
	}

	public byte defaultRenderGroup() {
		int group;
		if (anim != null) {
			group = 3;
		} else {
			group = 2;
		}
		return (byte) group;
	}

	public final void setRenderGroup(byte renderGroup) {
		if (renderGroup != this.renderGroup && renderGroup != 5) {
			invalidate();
		}
		this.renderGroup = renderGroup;
	}

	public final void invalidate() {
		if (anim == null) {
			GameState.addSprite(frameSet, spriteIndex, posX, posY);
			if (this instanceof Unit && GameState.sprites[3][35] != null) {
				Unit unit = (Unit) this;
				if (type == 2 || type == 8 && unit.radius >= 3 && unit.stance == 0) {
					int sizeFrame = 0 + (unit.radius - 3);
					GameState.addSprite(GameState.sprites[3][35], sizeFrame, posX, posY);
				}
				return;
			}
		} else {
			GameState.addSprite(anim.sprite, anim.currentFrame(), posX, posY);
		}
	}

	public void drawAt() {
		if (anim == null) {
			drawTinted(frameSet, spriteIndex, posX, posY);
			return;
		}
		anim.draw();
	}

	protected final void drawTinted(Sprite anim, int frameIndex, int x, int y) {
		// This casts this to Unit unconditionally, so it may only run on Unit instances. Any other
		// Entity throws ClassCastException, including through drawAt() when anim is null.
		if (((Unit) this).isOwnedPiece()) {
			// Grouped as (highlight active && rank 1) || (rank <= 2 && action
			// sequence 37 or 38).
			if (GameState.isConnected() && Unit.rank == 1
					|| Unit.rank <= 2 && ((Unit) this).secondaryAnim != null
							&& (((Unit) this).secondaryAnim.animType == 37 || ((Unit) this).secondaryAnim.animType == 38)) {
				cycle2 = 1;
			} else {
				cycle2 = 0;
			}
			drawRelative(anim, frameIndex, x, y, cycle2);
			return;
		}
		drawRelative(anim, frameIndex, x, y, 0);
	}

	private static void drawRelative(Sprite anim, int frameIndex, int x, int y, int palette) {
		if (anim == null) {
			return;
		}
		int screenX = x - GameState.camX;
		int screenY = y - GameState.camY;
		anim.setPalette(palette);
		anim.drawFrame(Display2.graphics, frameIndex, screenX, screenY, 0);
	}

	public static void drawSprite(Sprite anim, int frameIndex, int x, int y, int palette) {
		if (anim != null) {
			anim.setPalette(palette);
			anim.drawFrame(Display2.graphics, frameIndex, x, y, 0);
		}
	}

	public static int tileScreenX(int x, int y) {
		return cellX(cellAt(x, y)) + 14;
	}

	public static int tileScreenY(int x, int y) {
		return cellY(cellAt(x, y));
	}

	static int cellX(int cell) {
		int column = cell % GameState.gridWidth;
		int row = cell / GameState.gridWidth;
		// Inverse of columnAt and rowAt on 28x14 tiles: column 2, row 1 maps to gridOriginX,
		// gridOriginY + 28.
		return GameState.gridOriginX + (column - row) * 14 - 14;
	}

	static int cellY(int cell) {
		int column = cell % GameState.gridWidth;
		int row = cell / GameState.gridWidth;
		return GameState.gridOriginY + (column + row) * 7 + 7;
	}

	static int snapToTileX(int x, int y) {
		int column = columnAt(x, y);
		int row = rowAt(x, y);
		return GameState.gridOriginX + (column - row) * 14 - 14;
	}

	static int snapToTileY(int x, int y) {
		int column = columnAt(x, y);
		int row = rowAt(x, y);
		return GameState.gridOriginY + (column + row) * 7 + 7;
	}

	// isometric screen position to grid column, rounding toward negative infinity
	static int columnAt(int x, int y) {
		x++;
		int scaledX = (x - GameState.gridOriginX) * 7;
		int scaledY = (y - GameState.gridOriginY) * 14;
		// 196 is 7 * 28, one tile in both scaled axes. After the increment, dx 14 and dy 7 give
		// 98 + 98 = 196, so column 1.
		int column = (scaledX + scaledY) / 196;
		if (scaledX + scaledY < 0) {
			return column - 1;
		}
		return column;
	}

	// isometric screen position to grid row, rounding toward negative infinity
	static int rowAt(int x, int y) {
		x++;
		int scaledX = (x - GameState.gridOriginX) * 7;
		int scaledY;
		// Same scaling as columnAt with the x term subtracted. dx 14 and dy 7 give 0, so row 0.
		int row = ((scaledY = (y - GameState.gridOriginY) * 14) - scaledX) / 196;
		if (scaledY - scaledX < 0) {
			return row - 1;
		}
		return row;
	}

	static void fillCells(int x, int y, int value, int tag, int size) {
		fillCells(x, y, value, tag, size, false);
	}

	static void fillCells(int x, int y, int value, int tag, int size, boolean wide) {
		fillCells(x, y, value, tag, size, wide, false);
	}

	static void fillCells(int x, int y, int value, int tag, int size, boolean wide, boolean trimmed) {
		int origin;
		if ((origin = cellAt(x, y)) < 0) {
			return;
		}
		// tag in the high 16 bits, value in the low ones
		int packed = tag << 16 | value;
		if (!wide) {
			for (int rowStep = 0; rowStep < size; rowStep++) {
				int rowOffset = rowStep * GameState.gridWidth;
				if (trimmed) {
					for (int column = 0; column < size - 1; column++) {
						setCell(origin + column - rowOffset, packed);
					}
				} else {
					for (int column = 0; column < size; column++) {
						setCell(origin + column - rowOffset, packed);
					}
				}
			}
			return;
		}
		for (int rowStep = 0; rowStep < size; rowStep++) {
			int rowOffset = rowStep * GameState.gridWidth;
			for (int column = 0; column < 9; column++) {
				setCell(origin + column - rowOffset, packed);
			}
		}
	}

	static boolean setCell(int cell, int value) {
		if (cell < 0) {
			return false;
		}
		GameState.flagGrid[cell / GameState.gridWidth][cell % GameState.gridWidth] = value;
		return true;
	}

	static int cellAt(int x, int y) {
		return cellIndex(columnAt(x, y), rowAt(x, y));
	}

	private static int cellIndex(int column, int row) {
		if (column < 0) {
			return -1;
		}
		if (row < 0) {
			return -1;
		}
		if (column >= GameState.gridWidth) {
			return -1;
		}
		if (row >= GameState.gridHeight) {
			return -1;
		}
		return row * GameState.gridWidth + column;
	}

	private static int neighbor(int cell, int direction) {
		if (cell < 0) {
			return -1;
		}
		if (cell >= GameState.gridWidth * GameState.gridHeight) {
			return -1;
		}
		switch (direction) {
			case 0:
				cell -= GameState.gridWidth;
				break;
			case 1:
				cell += GameState.gridWidth;
				break;
			case 2:
				if (cell % GameState.gridWidth <= 0) {
					return -1;
				}
				cell--;
				break;
			case 3:
				if (cell % GameState.gridWidth >= GameState.gridWidth - 1) {
					return -1;
				}
				cell++;
				break;
			case 4:
				cell -= GameState.gridWidth << 1;
				break;
			case 5:
				cell += GameState.gridWidth << 1;
				break;
			case 6:
				if (cell % GameState.gridWidth <= 1) {
					return -1;
				}
				cell -= 2;
				break;
			case 7:
				if (cell % GameState.gridWidth >= GameState.gridWidth - 2) {
					return -1;
				}
				cell += 2;
				break;
			case 8:
				cell -= GameState.gridWidth * 3;
				break;
			case 9:
				cell += GameState.gridWidth * 3;
				break;
			case 10:
				if (cell % GameState.gridWidth <= 2) {
					return -1;
				}
				cell -= 3;
				break;
			case 11:
				if (cell % GameState.gridWidth >= GameState.gridWidth - 3) {
					return -1;
				}
				cell += 3;
				break;
			case 12:
				if (cell % GameState.gridWidth != 0 && cell / GameState.gridWidth != 0) {
					cell -= GameState.gridWidth + 1;
					break;
				}
				return -1;
			case 13:
				if (cell % GameState.gridWidth != 0 && cell / GameState.gridWidth != GameState.gridWidth - 1) {
					cell += GameState.gridWidth - 1;
					break;
				}
				return -1;
			case 14:
				if (cell % GameState.gridWidth != GameState.gridWidth - 1 && cell / GameState.gridWidth != 0) {
					cell -= GameState.gridWidth - 1;
					break;
				}
				return -1;
			case 15:
				if (cell % GameState.gridWidth != GameState.gridWidth - 1
						&& cell / GameState.gridWidth != GameState.gridWidth - 1) {
					cell += GameState.gridWidth + 1;
					break;
				}
				return -1;
			default:
				break;
		}
		if (cell < 0) {
			return -1;
		}
		if (cell >= GameState.gridWidth * GameState.gridHeight) {
			return -1;
		}
		return cell;
	}

	private static int boundedCellAt(int x, int y) {
		int column = columnAt(x, y);
		int row = rowAt(x, y);
		if (column < 0) {
			return -1;
		}
		if (row < 0) {
			return -1;
		}
		if (column >= GameState.gridWidth) {
			return -1;
		}
		if (row >= GameState.gridHeight) {
			return -1;
		}
		return row * GameState.gridWidth + column;
	}

	private static boolean computeAnchor(int x, int y, int size) {
		int tileX = snapToTileX(x, y);
		int tileY = snapToTileY(x, y);
		int offset;
		// Sizes outside 1..6 return false and leave defaultX and defaultY from the previous call,
		// which placeUnit and dragUnit then use.
		switch (size) {
			case 1:
				offset = 0;
				break;
			case 2:
				offset = 2;
				break;
			case 3:
				offset = 4;
				break;
			case 4:
			case 5:
			case 6:
				offset = 8;
				break;
			default:
				return false;
		}
		defaultX = tileX;
		defaultY = tileY;
		switch (offset) {
			case 2:
				defaultX -= 14;
				defaultY -= 7;
				break;
			case 4:
				defaultX -= 28;
				break;
			case 8:
				defaultX -= 42;
				defaultY -= 7;
				break;
			default:
				defaultX = tileX;
				defaultY = tileY;
				break;
		}
		return true;
	}

	private static void placeUnit(Unit unit, int x, int y) {
		computeAnchor(x, y, unit.radius);
		unit.posX = defaultX;
		unit.posY = defaultY;
		updateBlocked(unit);
	}

	private static void updateBlocked(Unit unit) {
		blockedFlag = isAreaBlocked(boundedCellAt(unit.posX, unit.posY), unit.radius);
	}

	static boolean isAreaBlocked(int cell, int size) {
		if (cell < 0) {
			return true;
		}
		boolean blocked = false;
		if (cell >= 0 && cell < GameState.gridWidth * GameState.gridHeight) {
			int firstCorner;
			int secondCorner;
			int thirdCorner;
			int fourthCorner = (thirdCorner = (secondCorner = (firstCorner = cell - 1 + GameState.gridWidth)
					- GameState.gridWidth * (size + 1)) + (size + 1)) + GameState.gridWidth * (size + 1);
			if (cell % GameState.gridWidth == 0) {
				return true;
			}
			if ((cell + size) % GameState.gridWidth == 0) {
				return true;
			}
			if (cell == 0) {
				return true;
			}
			if ((cell - (size - 1) * GameState.gridHeight + size) % GameState.gridWidth == 0) {
				return true;
			}
			// border ring around the footprint
			for (int step = 0; step <= size && !blocked; step++) {
				int rowOffset = step * GameState.gridWidth;
				if (isCellBlocked(firstCorner - rowOffset)) {
					blocked = true;
				}
				if (isCellBlocked(secondCorner + step)) {
					blocked = true;
				}
				if (isCellBlocked(thirdCorner + rowOffset)) {
					blocked = true;
				}
				if (isCellBlocked(fourthCorner - step)) {
					blocked = true;
				}
			}
			// cells inside the footprint
			for (int rowStep = 0; rowStep < size && !blocked; rowStep++) {
				int rowOffset = rowStep * GameState.gridWidth;
				for (int column = 0; column < size && !blocked; column++) {
					int inner;
					if ((inner = cell + column - rowOffset) % GameState.gridWidth == 0 && column > 0
							|| (inner + 1) % GameState.gridWidth == 0 && column < size - 1) {
						blocked = true;
					}
					if (isCellBlocked(inner)) {
						blocked = true;
					}
				}
			}
			return blocked;
		}
		return true;
	}

	private static void dragUnit(Unit unit, int x, int y) {
		if (ownerCode == 1) {
			return;
		}
		computeAnchor(x, y, unit.radius);
		// The unit follows the keypad cursor only while a key is down, but blocking is recomputed
		// either way.
		if (Display2.isAnyKeyDown()) {
			unit.posX = defaultX;
			unit.posY = defaultY;
		}
		blockedFlag = isAreaBlocked(boundedCellAt(unit.posX, unit.posY), unit.radius);
	}

	static int cellValueAt(int x, int y) {
		int cell;
		if ((cell = cellAt(x, y)) < 0) {
			return -1;
		}
		int value;
		if ((value = GameState.flagGrid[cell / GameState.gridWidth][cell % GameState.gridWidth]) == 0) {
			return -1;
		}
		return value;
	}

	static int cellValue(int cell) {
		if (cell >= 0 && cell < GameState.gridWidth * GameState.gridHeight) {
			int value;
			if ((value = GameState.flagGrid[cell / GameState.gridWidth][cell % GameState.gridWidth]) == 0) {
				return -1;
			}
			return value;
		}
		return -1;
	}

	static int cellType(int cell) {
		int value;
		if ((value = cellValue(cell)) == -1) {
			return -1;
		}
		return value & 0xff;
	}

	// cells outside the grid count as blocked
	private static boolean isCellBlocked(int cell) {
		int value;
		if ((value = cell >= 0 && cell < GameState.gridWidth * GameState.gridHeight
				? GameState.flagGrid[cell / GameState.gridWidth][cell % GameState.gridWidth]
				: -1) == -1) {
			return true;
		}
		if ((value & 0xff) == 0) {
			return false;
		}
		return true;
	}

	// MenuScreen.checkEntityCollisions reads it from a kind-2 unit of type 2 into a local.
	int spawnX;
	// MenuScreen.checkEntityCollisions tests it against null on a kind-5 unit.
	Entity target;
	// MenuScreen's entity-list pass clears it on every unit it visits.
	boolean locked;
	// MenuScreen's redraw pass sets it false around a mover's redraw and true afterwards.
	boolean moved;
	// MenuScreen tests it for 3 and 7 on a unit with a finished timer.
	byte unitType;
	// A production item's progress, pinned to its duration when it is done.
	int progress;
	// MenuScreen scene 11 sets it to 7.
	static byte emptyValue;

	// No state of the game is named by it; it does nothing.
	void deactivate() {
	}

	// No state of the game is named by it; it does nothing.
	void finish() {
	}

	// No state of the game is named by it; it does nothing.
	void applyDisplay() {
	}

	// No state of the game is named by it; it does nothing.
	static void initCaches() {
	}

	// No state of the game is named by it; it does nothing.
	static void loadStore() {
	}

	// No state of the game is named by it; it does nothing.
	static void checkExits() {
	}
}
