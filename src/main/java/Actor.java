/*
 * Actor carries the per-object state of game entities (position, velocity, animation, timers,
 * screen bounds) alongside a large body of static, game-wide state that covers groups, selection,
 * placement and a stored-item inventory. The static initializer sets the shared defaults. update()
 * dispatches on kind: kind 11 moves along type-7 tiles and turns at grid junctions, kind 12 is a
 * one-shot effect built by createEffect and removed when its animation ends or its timer runs out,
 * and kinds 13, 15, 17 and 18 only refresh an area or advance an animation. Selection runs through
 * selectUnit and clearSelection, which both keep selectedUnit current. A unit being placed sits in
 * placingUnit until confirmPlacement succeeds or applyStoredItem, discardPlacingUnit,
 * releasePlacingUnit or cancelPlacement runs; each of these clears placingUnit and returns to
 * placement mode 0.
 */
import java.util.Random;

public class Actor implements GameConstants, StartupCheck {
    public byte[] byteData;
    private short counter = 0;
    private byte subState = 0;
    private short[] pairValues = new short[2];
    public static Actor activeActor;
    public static Actor[] actors;
    public static Actor[] spareActors;
    private static int actorCount;
    /**
     * Indexed as [5][8][]; only the two outer levels are allocated at startup, so a leaf array
     * such as groups[0][1] must be assigned before anything iterates it. groupSizes has the same 5
     * by 8 shape.
     */
    public static Actor[][][] groups;
    private static int[][] groupSizes;
    public static byte slotCount;
    public static byte bytesPerSlot;
    public static byte shortsPerSlot;
    /**
     * Flat buffers split into slotCount slots: 25 bytes times 10 slots gives 250 bytes here, and 2
     * shorts times 10 slots gives 20 shorts in slotShorts.
     */
    public static byte[] slotBytes;
    public static short[] slotShorts;
    public static byte stage;
    static byte phase;
    public byte ownerIndex = -1;
    public byte rank = 0;
    private byte mark = 0;
    public static byte queuedType;
    public static byte queuedKind;
    public static byte queuedLevel;
    public static byte queuedIndex;
    public static byte queuedTarget;
    public static byte queuedMode;
    public static byte queuedCount;
    public static int queuedValue;
    public static byte queuedFlag;
    public static byte[] statusBytes;
    private static int lastIndex;
    byte category;
    private static byte stepCounter;
    public static boolean busy;
    /**
     * Four parallel arrays in which index i of each describes one stored entry. applyStoredItem
     * shrinks all four together or overwrites entry 0 with the sentinel id 100 and kind 100, so
     * their lengths must stay equal.
     */
    public static byte[] storedIds;
    public static byte[] storedKinds;
    public static byte[] storedCounts;
    public static byte[] storedStates;
    private static int baseLimit;
    public static boolean active;
    private static boolean locked;
    /**
     * The unit currently being positioned. setPlacementMode(0) nulls it, and every
     * placement-ending method goes through that call.
     */
    public static Unit placingUnit;
    public static Unit hoveredUnit;
    public static Unit lastPlacedUnit;
    public static boolean needsRedraw;
    public static int tick;
    public static boolean moving;
    private static int markX;
    private static int markY;
    private static int markSize;
    public static byte speed;
    private static int elapsed;
    int value = 0;
    static byte placementMode;
    public static byte subMode;
    private static int maskDefault;
    private static int maskPrimary;
    private static int maskSecondary;
    /**
     * Combines the two bit masks, 1 | 2, into 3.
     */
    private static int maskAll;
    public static Unit selectedUnit;
    /**
     * Counted down by frameDelta in the kind-11 branch of update; the actor is destroyed once it
     * reaches zero or below.
     */
    private int lifetime = 10000;
    private int maxLifetime = 120000;
    private int defaultDuration = 60500;
    public static byte selectionState;
    private int duration = defaultDuration;
    private static byte waveIndex;
    boolean visible;
    private byte direction;
    boolean blocked;
    boolean dirty;
    byte column;
    byte row;
    long timestamp;
    Unit target;
    /**
     * The position that cancelPlacement moves placingUnit back to.
     */
    private static int originX;
    private static int originY;
    private static long lastTime;
    private static int[] resultX;
    private static int[] resultY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorCol;
    private static int cursorRow;
    private static int scrollOffset;
    private static int scrollStep;
    private static int borderSize;
    private static int rowHeight;
    private static int viewWidth;
    private static int viewHeight;
    private static Unit cachedUnit;
    private static int moveDelay;
    static byte updateMode;
    private static int pathX;
    private static int pathY;
    private static int pathStartX;
    private static int pathStartY;
    private static int pathEndX;
    private static int pathEndY;
    static byte lastDirection;
    int cellX = -1;
    int cellY = -1;
    int cellIndex = -1;
    byte variant;
    int groupIndex = -1;
    int renderLayer = -1;
    private int frameTime;
    int team;
    int heading;
    byte kind;
    int posX;
    int posY;
    int layer;
    private int drawX;
    private int drawY;
    private int effectTime;
    /**
     * Effect settings read by update and drawEffect: [0] sprite index, [1] animation or frame
     * index, [3] > 0 means animated, [4] > 0 is a time limit for unanimated effects, [5] > 0 picks
     * sprite set 1 over set 3, [7] > 0 removes the actor when its animation finishes, and [8] != 0
     * recomputes the draw position every update.
     */
    private short[] effectParams;
    Sprite2 animation;
    Sprite2 overlayAnimation;
    boolean engaged = false;
    private Sprite2 shadowAnimation;
    private Sprite2 effectAnimation;
    Sprite icon;
    long lastActionTime = 0L;
    int actionCount = 0;
    byte actionState = 0;
    long nextActionTime;
    int destX;
    int destY;
    byte facing;
    byte nextFacing;
    boolean moved;
    private byte flashCount = 0;
    private static byte globalFlash;
    private byte hitCount = 0;
    private int hitTimer = 0;
    /**
     * Screen rectangle as {minX, minY, maxX, maxY}, tested inclusively by containsPoint and read
     * by selectUnit.
     */
    int[] bounds = new int[4];
    protected byte state;
    boolean selectable;
    boolean highlighted;
    public static boolean placementActive;
    int moveDirection;
    /**
     * Added to posX and posY on every kind-11 update, even when moveDirection is 0.
     */
    private int velocityX;
    private int velocityY;
    private static int scanX;
    private static int scanY;
    private static int scanMinX;
    private static int scanMinY;
    private static int scanMaxX;
    private static int scanMaxY;
    private static int scanStep;
    private static int scanCount;
    static boolean pathFound;
    private static int queueHead;
    private static int queueTail;
    byte status;
    byte previousStatus;
    byte statusTimer = 0;

    static {
        new Random(0L);
        activeActor = null;
        actorCount = 0;
        // Only the [5][8] outer structure is created here; each leaf array starts null.
        groups = new Actor[5][8][];
        groupSizes = new int[5][8];
        slotCount = 10;
        bytesPerSlot = 25;
        shortsPerSlot = 2;
        slotBytes = new byte[bytesPerSlot * slotCount];
        slotShorts = new short[shortsPerSlot * slotCount];
        stage = 1;
        phase = 1;
        queuedType = -1;
        queuedIndex = -1;
        queuedTarget = -1;
        queuedMode = 0;
        queuedCount = 1;
        queuedValue = 0;
        queuedFlag = 0;
        statusBytes = new byte[39];
        lastIndex = -1;
        stepCounter = 0;
        busy = false;
        baseLimit = 100;
        active = false;
        tick = 0;
        moving = false;
        speed = 1;
        elapsed = 0;
        placementMode = 0;
        subMode = 0;
        maskDefault = 1;
        maskPrimary = 1;
        maskSecondary = 2;
        // With the values above this is 3, so it matches both the primary and the secondary bit.
        maskAll = maskPrimary | maskSecondary;
        selectionState = 0;
        waveIndex = 0;
        resultX = new int[1];
        resultY = new int[1];
        scrollOffset = 0;
        scrollStep = 50;
        borderSize = 4;
        rowHeight = 18;
        moveDelay = 400;
        // Any value other than 1 makes preUpdate refresh the view area, so the default of 3
        // enables the refresh.
        updateMode = 3;
        pathX = 0;
        pathY = 0;
        pathStartX = -1;
        pathStartY = -1;
        pathEndX = -1;
        pathEndY = -1;
        lastDirection = -1;
        globalFlash = 0;
        placementActive = false;
        pathFound = false;
    }

    // Creates a one-shot effect actor (kind 12) playing the given animation at a position
    public static Actor createEffect(int posX, int posY, int spriteIndex, int animationIndex) {
        Actor effect = new Actor();
        effect.renderLayer = 4;
        effect.kind = 12;
        // Registration under the current player happens before position and params are set, so
        // nothing registered may read them during register.
        register(effect, Game.currentPlayer);
        effect.posX = posX;
        effect.posY = posY;
        effect.effectTime = 0;
        effect.effectParams = new short[12];
        effect.effectParams[1] = (short) animationIndex;
        effect.effectParams[0] = (short) spriteIndex;
        // Defaults: animated ([3]=1), no timed expiry ([4]=-1 fails the > 0 test in update),
        // removal when the animation finishes ([7]=1), and offset-adjusted drawing ([8]=1).
        effect.effectParams[3] = 1;
        effect.effectParams[4] = -1;
        effect.effectParams[7] = 1;
        effect.effectParams[8] = 1;
        // Always true here, since [3] was just set to 1; the animation is built from sprite set 3.
        if (effect.effectParams[3] > 0) {
            effect.animation = new Sprite2(Game.spriteSets[3][spriteIndex], effect.posX, effect.posY);
            effect.animation.setAnimation(animationIndex, 1);
        }
        // The draw position equals the logical position until the first update subtracts the
        // sprite offsets.
        effect.drawX = effect.posX;
        effect.drawY = effect.posY;
        return effect;
    }

    private void drawEffect() {
        // Animated effects draw through their Sprite2 at the cached draw position; the static path
        // below draws a single frame from a sprite set.
        if (effectParams[3] > 0) {
            int x = this.drawX;
            int y = this.drawY;
            Sprite2 anim = this.animation;
            anim.x = x;
            anim.y = y;
            // On the animation's first frame, and only for player 1 in display mode 1 outside
            // screen state 5, draws the bonus value times 100 at 10 pixels left and 7 above the
            // effect; a bonus of 3 prints "300".
            if (this.animation.frame == 0 && Game.currentPlayer == 1 && Game.displayMode == 1 && Game.screenState != 5) {
                Sprite sprite = Game.getSprite(0);
                sprite.setAnchor(0);
                sprite.drawString(BaseCanvas.graphics, new StringBuffer().append("").append(100 * Game.getBonus()).toString(), x - 10, y - 7, 0);
            }
            this.animation.draw();
            return;
        }
        Sprite sprite;
        // For static effects [5] chooses sprite set 1 over set 3, and [1] is used as a frame index
        // rather than an animation index.
        if (effectParams[5] > 0) {
            sprite = Game.spriteSets[1][effectParams[0]];
        } else {
            sprite = Game.spriteSets[3][effectParams[0]];
        }
        sprite.drawFrame(BaseCanvas.graphics, effectParams[1], this.drawX, this.drawY, 0);
    }

    private static boolean isOffScreen() {
        // Both rectangles are fixed, so the result depends only on the screen height and not on
        // any actor; it returns true when BaseCanvas.intersects reports no overlap.
        if (!BaseCanvas.intersects(0, 0, 320, BaseCanvas.getScreenHeight(), -160, -120, 160, 120)) {
            return true;
        }
        return false;
    }

    /**
     * Reads directly from table 19 with no bounds check, so row and column must be valid for that
     * table.
     */
    public static int getPrimaryTableValue(int row, int column) {
        return Game.getTable(19)[row][column];
    }

    public static int getSecondaryTableValue(int row, int column) {
        return Game.getTable(7)[row][column];
    }

    /**
     * Column 6 of table 1, indexed by type.
     */
    public static int getTypeAttribute(int type) {
        return Game.getTable(1)[type][6];
    }

    public static void notifyGroupUnits() {
        // Assumes groups[0][1] has been assigned and holds Unit instances, because each entry is
        // cast to Unit before its shape is read.
        int length = groups[0][1].length;
        for (int i = 0; i < length; i++) {
            // Only members with status 1 get an event: their first shape id is pushed with code 3.
            if (groups[0][1][i] != null && groups[0][1][i].status == 1) {
                Game.eventQueue.push(((Unit) groups[0][1][i]).shape.ids[0], 3);
            }
        }
    }

    public static void select(Unit unit) {
        selectUnit(unit, false);
    }

    public static void selectUnit(Unit unit, boolean silent) {
        // A side-1 unit that is neither visible nor revealed cannot be selected, and the call
        // returns before any state changes.
        if (unit != null && unit.side == 1 && !unit.isVisible() && !unit.isRevealed()) {
            return;
        }
        // Path state is reset for every call that gets past the visibility check, including a null
        // unit, which then leaves the selection unchanged.
        Unit.resetPath();
        Unit.resetPath();
        // The silent flag suppresses only these events: kind 10 fires event 28, and kind 16 fires
        // event 35 only while its status is 3.
        if (!silent && unit != null) {
            if (unit.kind == 10) {
                Game.triggerEvent(28);
            } else if (unit.kind == 16) {
                if (unit.status == 3) {
                    Game.triggerEvent(35);
                }
            }
        }
        if (unit != null) {
            Unit.selectionDirty = true;
            int[] area = new int[4];
            // When switching away from a different unit, its bounds are widened by 48 horizontally
            // and 24 vertically in camera-adjusted coordinates, the cursor is reset and the old
            // unit's highlight is cleared.
            if (selectedUnit != null && !selectedUnit.equals(unit)) {
                area[0] = selectedUnit.bounds[0] + Game.cameraX - 48;
                area[1] = selectedUnit.bounds[1] + Game.cameraY - 24;
                area[2] = selectedUnit.bounds[2] + Game.cameraX + 48;
                area[3] = selectedUnit.bounds[3] + Game.cameraY + 24;
                Game.resetCursor();
                ((Actor) selectedUnit).clearHighlight();
                if (selectedUnit.equals(getUnit(1))) {
                    getUnit(1);
                }
            }
            // Replaces the selection before any state change, so a unit with status 2 becomes
            // selected without entering state 5.
            selectedUnit = unit;
            Actor actor = unit;
            if (unit.status != 2) {
                actor.setState((byte) 5);
            }
            Game.selectionChanged = true;
        }
    }

    public static void deselect() {
        clearSelection();
    }

    public static void clearSelection() {
        // With nothing selected, only getUnit(1) is called and the method has no other effect.
        if (selectedUnit != null) {
            Game.refreshActor((Actor) selectedUnit);
            // A kind-2 unit in state 4 keeps its highlight when deselected; every other unit has
            // it cleared.
            if (selectedUnit.kind != 2 || selectedUnit.state != 4) {
                ((Actor) selectedUnit).clearHighlight();
            }
            if (selectedUnit.equals(getUnit(1))) {
                getUnit(1);
            }
            // Deselecting a kind-10 unit fires event 39.
            if (selectedUnit.kind == 10) {
                Game.triggerEvent(39);
            }
            selectedUnit = null;
            return;
        }
        getUnit(1);
    }

    public static void setPlacementMode(byte mode) {
        placementMode = mode;
        switch (mode) {
            // Mode 0 restores the normal menu: menu 43 is shown, items 0 and 3 of menu 6 are
            // visible only for touch input, and placingUnit is dropped, so entering mode 0 always
            // abandons any unit still being placed.
            case 0:
                Game.showMenu(43);
                Game.setMenuItemVisible(6, 0, Game.isTouchInput());
                Game.setMenuItemVisible(6, 3, Game.isTouchInput());
                placingUnit = null;
                Game.menuActive = true;
                return;
            // Mode 1 locks the menu more tightly than mode 2: it also unchecks item 2 and disables
            // items 7 to 10.
            case 1:
                Game.menuActive = false;
                Game.setMenuItemVisible(6, 6, false);
                Game.setMenuItemVisible(6, 0, false);
                Game.setMenuItemVisible(6, 3, false);
                Game.setMenuItemChecked(6, 2, false);
                Game.setMenuItemEnabled(6, 1, false);
                Game.setMenuItemEnabled(6, 4, false);
                Game.setMenuItemEnabled(6, 7, false);
                Game.setMenuItemEnabled(6, 8, false);
                Game.setMenuItemEnabled(6, 9, false);
                Game.setMenuItemEnabled(6, 10, false);
                return;
            case 2:
                Game.menuActive = false;
                Game.setMenuItemVisible(6, 6, false);
                Game.setMenuItemVisible(6, 0, false);
                Game.setMenuItemVisible(6, 3, false);
                Game.setMenuItemEnabled(6, 1, false);
                Game.setMenuItemEnabled(6, 4, false);
                break;
            // Any other mode is stored in placementMode without touching the menu.
            default:
                break;
        }
    }

    static void updateActors() {
        // Requires actors to be assigned; null slots and kind-0 actors are skipped.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].kind != 0) {
                actors[i].update();
            }
        }
    }

    void update() {
        // Kinds not handled below, such as 0 or 14, do nothing on update.
        if (kind == 11) {
            // Projectile travelling along tiles; picks a new heading at tile junctions
            posX += velocityX;
            posY += velocityY;
            // A moveDirection of 0 means inactive: the position still advances by velocity, but
            // bounds, lifetime and turning are no longer checked.
            if (moveDirection != 0) {
                // Leaving the map rectangle, with 0 and mapWidth or mapHeight inclusive, destroys
                // the actor immediately.
                if (posX < 0 || posX > Game.mapWidth || posY < 0 || posY > Game.mapHeight) {
                    moveDirection = 0;
                    destroy(this);
                    return;
                }
                animation.update(BaseCanvas.frameDelta);
                moveAnimation(animation, posX, posY);
                lifetime -= BaseCanvas.frameDelta;
                if (lifetime <= 0) {
                    destroy(this);
                    return;
                }
                // Converts moveDirection codes 1, 2 and 4 (anything else counts as 3) into
                // neighbor directions 0, 2 and 1 (else 3) for visitTile.
                int dir;
                if (moveDirection == 1) {
                    dir = 0;
                } else if (moveDirection == 2) {
                    dir = 2;
                } else if (moveDirection == 4) {
                    dir = 1;
                } else {
                    dir = 3;
                }
                int tile = tileIndex(posX, posY);
                visitTile(neighborIndex(tile, dir));
                int here;
                // Junction rules apply only on an exact grid point where x is a multiple of 24 and
                // y a multiple of 12: (48, 36) qualifies, but (50, 36) keeps moving straight.
                if ((here = getTileAt(0, posX, posY)) == 7 && posX % 24 == 0 && posY % 12 == 0) {
                    // Maps the current direction to the getTileAt side code for the tile directly
                    // ahead.
                    int aheadSide;
                    if (moveDirection == 1) {
                        aheadSide = 3;
                    } else if (moveDirection == 2) {
                        aheadSide = 1;
                    } else if (moveDirection == 4) {
                        aheadSide = 4;
                    } else {
                        aheadSide = 2;
                    }
                    int ahead;
                    // When the tile ahead is not type 7, the four directions are tried starting at
                    // a random offset; with start 2 the candidates are 3, 4, 1, 2.
                    if ((ahead = getTileAt(aheadSide, posX, posY)) != 7) {
                        int start = BaseCanvas.random(0, 4);
                        for (int attempt = 0; attempt < 4; attempt++) {
                            int candidate = (attempt + start) % 4 + 1;
                            int side = 0;
                            switch (candidate) {
                                case 1:
                                    side = 3;
                                    dir = 0;
                                    break;
                                case 2:
                                    side = 1;
                                    dir = 2;
                                    break;
                                case 3:
                                    side = 2;
                                    dir = 3;
                                    break;
                                case 4:
                                    side = 4;
                                    dir = 1;
                                    break;
                                default:
                                    break;
                            }
                            int tileType = getTileAt(side, posX, posY);
                            visitTile(neighborIndex(tile, dir));
                            // The first open candidate becomes the new direction. If none of the
                            // four sides is type 7, the method returns with the direction
                            // unchanged.
                            if (tileType == 7) {
                                setMoveDirection(candidate);
                                return;
                            }
                        }
                        return;
                    }
                    // With the way ahead open there is an even chance of turning: a roll of 50 or
                    // less tries one perpendicular side and a higher roll tries the other. Tile
                    // types 7, 254 and 252 all count as open; if the chosen side is closed the
                    // actor keeps going straight.
                    if (ahead == 7) {
                        switch (moveDirection) {
                            case 1:
                            case 4:
                                {
                                    int first = getTileAt(1, posX, posY);
                                    int second = getTileAt(2, posX, posY);
                                    int roll;
                                    if ((roll = BaseCanvas.random(0, 100)) <= 50 && (first == 7 || first == 254 || first == 252)) {
                                        setMoveDirection(2);
                                        return;
                                    }
                                    if (roll > 50 && roll <= 100 && (second == 7 || second == 254 || second == 252)) {
                                        setMoveDirection(3);
                                        return;
                                    }
                                    break;
                                }
                            case 2:
                            case 3:
                                {
                                    int first = getTileAt(3, posX, posY);
                                    int second = getTileAt(4, posX, posY);
                                    int roll;
                                    if ((roll = BaseCanvas.random(0, 100)) <= 50 && (first == 7 || first == 254 || first == 252)) {
                                        setMoveDirection(1);
                                        return;
                                    }
                                    if (roll > 50 && roll <= 100 && (second == 7 || second == 254 || second == 252)) {
                                        setMoveDirection(4);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    return;
                }
                // Standing on a non-type-7 tile at a grid point, the sides are scanned in a fixed
                // order and the first type-7 side sets direction candidate + 1. If no side is
                // open, the actor is destroyed.
                if (here != 7 && posX % 24 == 0 && posY % 12 == 0) {
                    for (int candidate = 0; candidate < 4; candidate++) {
                        int side = 0;
                        switch (candidate) {
                            case 0:
                                side = 3;
                                dir = 0;
                                break;
                            case 1:
                                side = 1;
                                dir = 2;
                                break;
                            case 2:
                                side = 2;
                                dir = 3;
                                break;
                            case 3:
                                side = 4;
                                dir = 1;
                                break;
                            default:
                                break;
                        }
                        int tileType = getTileAt(side, posX, posY);
                        visitTile(neighborIndex(tile, dir));
                        if (tileType == 7) {
                            setMoveDirection(candidate + 1);
                            return;
                        }
                    }
                    destroy(this);
                }
            }
            return;
        }
        if (kind == 12) {
            if (this.animation != null) {
                animation.update(BaseCanvas.frameDelta);
            }
            // Animated effects with [7] > 0 are removed as soon as the animation finishes.
            // Otherwise a positive [4] removes the effect once the accumulated frame time exceeds
            // it, and [4] <= 0 never expires.
            if (effectParams[3] > 0 && effectParams[7] > 0) {
                if (animation.isFinished()) {
                    remove(this, Game.currentPlayer);
                }
            } else if (effectParams[4] > 0) {
                effectTime += BaseCanvas.frameDelta;
                if (effectTime > effectParams[4]) {
                    remove(this, Game.currentPlayer);
                }
            }
            // The draw position is the logical position minus a fixed sprite offset, recomputed
            // every frame, so moving posX or posY also moves the drawing.
            if (effectParams[8] != 0) {
                drawX = posX - Sprite2.offsets[0][13];
                drawY = posY - Sprite2.getOffsetY();
            }
            if (effectParams[3] > 0) {
                animation.x = drawX;
                animation.y = drawY;
            }
            return;
        }
        if (kind == 13) {
            updateArea();
            return;
        }
        if (kind == 15) {
            updateArea();
            return;
        }
        if (kind == 17) {
            this.animation.update(BaseCanvas.frameDelta);
            moveAnimation(animation, posX, posY);
            return;
        }
        if (kind == 18) {
            this.animation.update(BaseCanvas.frameDelta);
        }
    }

    static void preUpdate() {
        // Units update first. The view-area refresh is skipped only when updateMode is 1.
        Unit.updateAll();
        if (updateMode == 1) {
            return;
        }
        refreshArea(Game.viewX, Game.viewY);
    }

    static void postUpdate() {
        Unit.finishUpdate();
    }

    public static void confirmPlacement() {
        // Does nothing without a unit being placed. If the purchase cannot be afforded,
        // placingUnit and the placement mode stay as they are.
        if (placingUnit == null) {
            return;
        }
        int purchaseType;
        // Purchase category: kind 2 maps to 1, kind 8 to 2, and every other kind to 4.
        switch (placingUnit.kind) {
            case 2:
                purchaseType = 1;
                break;
            case 8:
                purchaseType = 2;
                break;
            default:
                purchaseType = 4;
                break;
        }
        Actor placed = placingUnit;
        if (Game.canAfford(Game.getPrice(typeCategory(placed.kind), placed.variant), placingUnit.getCost())) {
            Game.recordPurchase(purchaseType, placingUnit.variant);
            if (placingUnit.kind == 2) {
                Game.typeTwoPlaced = 1;
            }
            if (placingUnit.kind == 8) {
                Game.typeEightPlaced = 1;
            }
            Actor candidate;
            if ((candidate = placingUnit) != null && (candidate.kind == 1 || candidate.kind == 2 || candidate.kind == 3 || candidate.kind == 4
                    || candidate.kind == 6 || candidate.kind == 5 || candidate.kind == 7)) {
                int gameMode = Game.gameMode;
            }
            // Kind 8 units go to their default state, receive an upgrade of computeValue() and end
            // with status 4. Other kinds end with status 3 in game mode 3 and status 2 otherwise.
            if (placingUnit != null) {
                if (placingUnit.kind == 8) {
                    Game.triggerEvent(34);
                    placingUnit.setState(placingUnit.getDefaultState());
                    Game.showHint(3);
                    int upgrade = placingUnit.computeValue();
                    Unit.applyUpgrade(placingUnit, upgrade);
                    Game.logEvent(33, placingUnit.kind, placingUnit.variant, -1);
                    Game.logEvent(30, -1, -1, -1);
                    placingUnit.setStatus((byte) 4);
                } else {
                    Game.triggerEvent(37);
                    if (Game.gameMode == 3) {
                        placingUnit.setStatus((byte) 3);
                    } else {
                        placingUnit.setStatus((byte) 2);
                    }
                }
                Game.refreshUnit(placingUnit);
                Game.refreshActor((Actor) placingUnit);
                switch (placingUnit.kind) {
                    case 2:
                        {
                            Game.getConfigValue(2, placingUnit.variant, 19);
                            new StringBuffer().append("").append(Game.getConfigValue(2, placingUnit.variant, 20)).toString();
                            break;
                        }
                    case 8:
                        {
                            Game.getConfigValue(4, placingUnit.variant, 9);
                            new StringBuffer().append("").append(Game.getConfigValue(4, placingUnit.variant, 10)).toString();
                            break;
                        }
                    default:
                        break;
                }
                if (placingUnit.kind == 1) {
                    Actor[][][] allGroups = Actor.groups;
                    int player = Game.currentPlayer;
                    int team = placingUnit.team;
                }
                Game.logEvent(10, placingUnit.kind, placingUnit.variant, -1);
                // Remembered after the placement finishes; setPlacementMode(0) then also clears
                // placingUnit.
                lastPlacedUnit = placingUnit;
                placingUnit = null;
                setPlacementMode((byte) 0);
                placementActive = false;
                Game.refreshMenu();
                // Items 14 and 16 of menu 3 are hidden together, but only when item 14 is
                // currently showing.
                if (Game.isMenuItemVisible(3, 14)) {
                    Game.setMenuItemVisible(3, 16, false);
                    Game.setMenuItemVisible(3, 14, false);
                }
                Game.updateHud();
            }
            return;
        }
    }

    public static void applyStoredItem(int id, int kind) {
        if (placingUnit == null) {
            return;
        }
        // Requires the four stored arrays to be non-null and of equal length, and requires a unit
        // to be placed.
        int length = storedIds.length;
        int keepEntry = 0;
        for (int i = 0; i < length; i++) {
            if (storedIds[i] == id && storedKinds[i] == kind) {
                // A kind-8 entry with a count above 1 is only decremented and kept, and the scan
                // stops. A count of 1 or less falls through to removal.
                if (kind == 8) {
                    if (storedCounts[i] > 1) {
                        keepEntry = 1;
                        storedCounts[i]--;
                        break;
                    }
                } else {
                    // For other kinds the stored count becomes the upgrade level; the scan
                    // continues, so the last matching entry wins.
                    placingUnit.upgradeLevel = storedCounts[i];
                }
            }
        }
        if (keepEntry == 0) {
            // Rebuilding with arrays one shorter expects exactly one matching entry. For example,
            // with length 3 and a match at index 1, the new arrays hold the old entries 0 and 2.
            if (length > 1) {
                byte[] ids = new byte[length - 1];
                byte[] kinds = new byte[length - 1];
                byte[] counts = new byte[length - 1];
                byte[] states = new byte[length - 1];
                int count = 0;
                for (int i = 0; i < length; i++) {
                    if (storedIds[i] == id && storedKinds[i] == kind) {
                        // A kind-2 unit takes back the status that was stored with its entry.
                        if (kind == 2) {
                            placingUnit.status = storedStates[i];
                        }
                    } else {
                        ids[count] = storedIds[i];
                        kinds[count] = storedKinds[i];
                        counts[count] = storedCounts[i];
                        states[count++] = storedStates[i];
                    }
                }
                storedIds = new byte[ids.length];
                storedKinds = new byte[ids.length];
                storedCounts = new byte[ids.length];
                storedStates = new byte[ids.length];
                System.arraycopy(ids, 0, storedIds, 0, storedIds.length);
                System.arraycopy(kinds, 0, storedKinds, 0, storedIds.length);
                System.arraycopy(counts, 0, storedCounts, 0, storedIds.length);
                System.arraycopy(states, 0, storedStates, 0, storedIds.length);
            } else {
                // A lone entry is never shrunk to zero length but overwritten with the sentinel id
                // and kind 100, which hasStoredUnit can never match as kind 2. This happens
                // whether or not it matched.
                storedIds[0] = 100;
                storedKinds[0] = 100;
                storedCounts[0] = 0;
                if (kind == 2) {
                    placingUnit.status = storedStates[0];
                    storedStates[0] = -1;
                }
            }
        }
        Game.logEvent(30, -1, -1, -1);
        placingUnit.setState(placingUnit.getDefaultState());
        // Kind 2 keeps the status restored from storage; every other kind gets status 4.
        if (kind == 2) {
            placingUnit.setStatus(placingUnit.status);
        } else {
            placingUnit.setStatus((byte) 4);
        }
        Game.refreshActor((Actor) placingUnit);
        // The item name uses upgradeLevel - 1, so a level of 1 looks up index 0.
        Game.showMessage(Game.getItemName(typeCategory(placingUnit.kind), placingUnit.variant, placingUnit.upgradeLevel - 1));
        placeOnMap(placingUnit.posX, placingUnit.posY, placingUnit.getFootprint(), placingUnit.team, placingUnit.cells);
        Game.refreshUnit(placingUnit);
        lastPlacedUnit = placingUnit;
        placingUnit = null;
        setPlacementMode((byte) 0);
        placementActive = false;
        Game.refreshMenu();
        Game.updateHud();
        Game.playSound(48);
    }

    public static boolean hasStoredUnit(int id) {
        // Null-safe, and only entries of kind 2 count.
        if (storedIds == null) {
            return false;
        }
        for (int i = 0; i < storedIds.length; i++) {
            if (storedIds[i] == id && storedKinds[i] == 2) {
                return true;
            }
        }
        return false;
    }

    public static void discardPlacingUnit() {
        if (placingUnit == null) {
            return;
        }
        Unit unit = placingUnit;
        int player = Game.currentPlayer;
        unit.prepareRemoval();
        int eventType;
        // Kind-10 units are reported with event type 4 and all others with 3, keyed by the first
        // shape id.
        if (placingUnit.kind == 10) {
            eventType = 4;
        } else {
            eventType = 3;
        }
        Game.eventQueue.push(placingUnit.shape.ids[0], eventType);
        remove(placingUnit, Game.currentPlayer);
        placingUnit = null;
        setPlacementMode((byte) 0);
        placementActive = false;
        Game.refreshMenu();
    }

    /**
     * Unlike cancelPlacement, this keeps the unit at its current position while restoring its
     * previous status and re-occupying the map there.
     */
    public static void releasePlacingUnit() {
        if (placingUnit == null) {
            return;
        }
        placingUnit.setStatus(placingUnit.previousStatus);
        placeOnMap(placingUnit.posX, placingUnit.posY, placingUnit.getFootprint(), placingUnit.team, placingUnit.cells);
        placingUnit.setState(placingUnit.getDefaultState());
        Game.refreshUnit(placingUnit);
        placingUnit = null;
        clearSelection();
        setPlacementMode((byte) 0);
        placementActive = false;
        Game.refreshMenu();
        Game.updateHud();
        Game.resetCamera();
    }

    // Puts the unit being placed back at the position it was picked up from
    public static void cancelPlacement() {
        if (placingUnit == null) {
            setPlacementMode((byte) 0);
            return;
        }
        // The map is flagged as changed only when the unit had actually moved from its origin.
        if (placingUnit.posX != originX || placingUnit.posY != originY) {
            Game.mapChanged = true;
        }
        placingUnit.posX = originX;
        placingUnit.posY = originY;
        placingUnit.setStatus(placingUnit.previousStatus);
        placeOnMap(placingUnit.posX, placingUnit.posY, placingUnit.getFootprint(), placingUnit.team, placingUnit.cells);
        placingUnit.setState(placingUnit.getDefaultState());
        // Marks the unit as placed again after it has been restored.
        placingUnit.placed = 1;
        Game.refreshUnit(placingUnit);
        placingUnit = null;
        clearSelection();
        setPlacementMode((byte) 0);
        placementActive = false;
        Game.refreshMenu();
        Game.updateHud();
    }

    private static boolean containsPoint(Actor actor, int px, int py) {
        // A 20-pixel margin applies only when the actor has no target, has an owner index other
        // than -1 and touch input is in use; in every other case the test is exact.
        int slack = 0;
        if (actor.target == null) {
            slack = 20;
        }
        if (actor.ownerIndex == -1 || !Game.isTouchInput()) {
            slack = 0;
        }
        // Edges are inclusive. With bounds {100, 50, 140, 80} and slack 20, the point (125, 35) is
        // inside because 35 >= 30; with slack 0 it is outside.
        if (px < actor.bounds[0] - slack) {
            return false;
        }
        if (py < actor.bounds[1] - slack) {
            return false;
        }
        if (px > actor.bounds[2] + slack) {
            return false;
        }
        if (py > actor.bounds[3] + slack) {
            return false;
        }
        return true;
    }
}
