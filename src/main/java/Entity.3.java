/**
 * Shared state for clicks, drag scrolling and camera pans lives in statics here. Per-entity fields
 * hold position, type and the attached action.
 */
public class Entity implements Renderable, Updatable {

    private byte[] frameData;

    private short pathLength = 0;
    private byte flagState = 0;
    private short[] pathTarget = new short[2];

    public static Entity[] units;
    /**
     * Only the first two levels are allocated. Each grid[a][b] row must be assigned before
     * entities are read from it by index.
     */
    public static Entity[][][] grid = new Entity[5][6][];
    public static byte gridWidth = 25;
    public static byte cellHeight = 2;
    public static byte[] tileData = new byte[Entity.gridWidth * Entity.gridHeight];

    public byte kind = -1;
    public byte direction = 0;
    private byte cursorState = 0;
    public static byte cancelCode = -1;
    public static int queueIndex = 0;
    public static byte[] sharedBuffer;
    private static int pauseLevel = 100;

    private static boolean drawing = false;

    private static boolean busy;
    public static Unit selected;

    public static Unit hovered;

    public static int counter = 0;
    private static int instanceCount = 0;

    static byte cycle = 0;
    public static byte mode = 0;
    public static Unit focus;
    private int holdLimit = 120000;
    private int idleLimit = 60500;
    byte hitAnim;

    byte command;

    long lastTime;

    static boolean alarm;

    private static int anchorX;
    private static int anchorY;

    private static int velX;
    private static int velY;
    private static int accelX;
    private static int accelY;

    private static int accelTimer = 0;
    private static int accelPeriod = 50;
    private static int accelBase = 4;

    private static int deadZone = 18;
    private static int pendingCount;

    private static int zoneY;

    private static Unit lastTarget;

    private static int panDuration = 400;
    static byte ownerCode = 3;
    private static int panElapsed = 0;
    private static int panAccum = 0;
    private static int panFromX = -1;
    private static int panFromY = -1;
    private static int panToX = -1;
    private static int panToY = -1;

    static byte layer = -1;

    int currentRoute = -1;
    byte colorIndex;
    byte type;

    int posX;
    int posY;
    int depth;
    private int count;
    private short[] cellList;
    Action secondaryAnim;

    boolean alerted = false;
    protected byte level;

    public static int cameraX = 0;
    public static int cameraY = 0;
    static boolean ready = false;

    byte nextAction;

    static void handleClick(int mx, int my) {
        int[] rect = new int[4];
        rect[0] = Game.layoutRects[3][22][2];
        rect[1] = Game.layoutRects[3][22][3];
        rect[2] = Game.layoutRects[3][22][5];
        rect[3] = Game.layoutRects[3][22][6];

        // A click inside the rect, or any click in input mode 1, only redraws the highlighted
        // tiles and cancels the pick. It is not passed on.
        if (Game.isInRect(mx, my, rect) || Game.inputMode == 1) {
            for (int m = 0; m < Game.tileCodes.length; m++) {
                // The tile id is compared on its upper 16 bits only.
                if ((getTileId(Game.tileCodes[m]) >> 16 & 0xFFFF) == Game.pickedTile) {
                    int col = getTileCol(Game.tileCodes[m]);
                    int row = getTileRow(Game.tileCodes[m]);

                    int frame = 0;
                    // Kinds 5 and 6 use frames 2 and 3 of the marker sprite; every other kind uses
                    // frame 0.
                    if (Game.tileKinds[m] == 5) {
                        frame = 2;
                    } else if (Game.tileKinds[m] == 6) {
                        frame = 3;
                    }

                    Game.addDrawEntry(Game.sprites[3][33], frame, col, row);
                }
            }

            Game.markDirty();

            Game.pickedTile = -1;
            return;
        }
        hovered = null;
        if (Game.pickedTile > -1) {
            for (int j2 = 0; j2 < Game.tileCodes.length; j2++) {
                if ((getTileId(Game.tileCodes[j2]) >> 16 & 0xFFFF) == Game.pickedTile) {
                    int col = getTileCol(Game.tileCodes[j2]);
                    int row = getTileRow(Game.tileCodes[j2]);

                    int frame = 0;
                    if (Game.tileKinds[j2] == 5) {
                        frame = 2;
                    } else if (Game.tileKinds[j2] == 6) {
                        frame = 3;
                    }

                    Game.addDrawEntry(Game.sprites[3][33], frame, col, row);
                }
            }

            Game.markDirty();
        }
        // The pick is cleared for every later click. Its value is kept here because the target
        // command below needs it.
        byte picked = Game.pickedTile;
        Game.pickedTile = -1;
        if (Game.getTriggerState(136) == 1 && Game.isIntroShown() && Game.hasPending() && picked == -1 &&
                cycle != 2) {
            return;
        }

        int relativeX = Game.viewX;
        int relativeY = Game.viewY;

        updateTileHistory(mx, my);

        // These are world coordinates and shadow the instance fields of the same name. mx and my
        // stay in screen space for hit tests.
        int posX = mx + relativeX;
        int posY = my + relativeY;

        switch (cycle) {

            case 0: {
                if (alarm) {
                    return;
                }

                if (Game.inputLocked) {
                    return;
                }

                // topmost clickable object under the cursor
                Entity hitObject = null;
                // The draw list is scanned from last to first. Among overlapping hits the one with
                // the larger posY wins, and on equal posY the first found stays.
                for (int k = Game.drawCount - 1; k >= 0; k--) {
                    Entity candidate = Game.drawList[k];
                    if (candidate == null || (
                            candidate.type != 13 && candidate.type != 8) ||
                            candidate.type == 8 && ((Unit) candidate).stance == 1)
                        continue;

                    if (!Game.isIntroShown() && candidate.kind == 0 && Game.tutorialStep == 37) {
                        continue;
                    }

                    if (candidate.secondaryAnim != null && candidate.secondaryAnim.actionId != -1) {
                        if (withinBounds(candidate, mx, my) || overlapsHitbox(candidate, mx, my)) {
                            if (hitObject == null) {
                                hitObject = candidate;
                            } else if (hitObject.posY < candidate.posY) {
                                hitObject = candidate;
                            }
                        }
                        continue;
                    }

                    if (withinBounds(candidate, mx, my)) {
                        if (hitObject == null) {
                            // While slot 17 is active, a plain bounds hit cannot become the first
                            // hit. Objects with a running action still can.
                            if (Game.isSlotActive(17)) {
                                hitObject = null;
                            } else {
                                hitObject = candidate;
                            }
                        } else if (hitObject.posY < candidate.posY) {
                            hitObject = candidate;
                        }
                    }
                }

                Unit unit = findUnitAt(mx, my);
                if (focus != null && Game.isSlotActive(17)) {
                    unit = focus;
                }

                // 1: act on a unit, 2: act on the picked object
                int choice = 0;
                if (hitObject != null && unit != null) {
                    // These hit objects are cast to Unit, so any entity passing this test must be
                    // a Unit.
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
                        !Game.confirmPending) {
                    Game.confirmPending = true;
                }

                switch (choice) {
                    case 1:
                        if (!Game.isIntroShown() && Game.pendingActions > 0) {
                            return;
                        }

                        // A counter above 200 blocks the unit action. Otherwise it restarts from 0
                        // on each accepted click.
                        if (counter > 200) {
                            return;
                        }

                        counter = 0;
                        if (Game.lastKey >= 0 && unit != null) {

                            if (unit.type != Game.lastKey) {
                                return;
                            }

                            if (Game.focusTarget != null && Game.focusTarget != unit) {
                                return;
                            }
                            if (alarm) {
                                return;
                            }
                            Game.lastKey = -1;
                            Game.checkTriggers(23, -1, -1, -1);
                        }
                        if (Game.isIntroShown()) {
                            startPan(Game.getFrameDeltaX(), Game.getFrameDeltaY());
                        }
                        if (alarm) {
                            return;
                        }
                        if (unit != null) {
                            if (unit.secondaryAnim != null && (unit.secondaryAnim.actionId == 20 || unit.secondaryAnim.actionId == 21)
                                    && (unit.type == 2 || unit.isOwnedPiece())) {
                                boolean done = false;
                                for (int i1 = 0; i1 < unit.children.length; i1++) {

                                    // Only the child at queueIndex is consumed. queueIndex goes
                                    // back to 0 afterwards, so one click uses at most one item.
                                    if (i1 == queueIndex &&
                                            unit.children[i1].isReady()) {
                                        int i2;
                                        int itemClass;
                                        if (unit.children[i1].command == 102) {
                                            itemClass = 102;
                                        } else {
                                            itemClass = itemAttribute(unit.children[i1].command, 1);
                                        }
                                        switch (itemClass) {
                                            case 3:
                                                // a paired item also removes its partner before its stats apply
                                                if (unit.children[i1].hitAnim == 101) {
                                                    int partnerKind = Game.getStatTable(19)[unit.children[i1].command][2];

                                                    // The partner is the previous slot when its kind
                                                    // matches, otherwise the next slot. The next slot
                                                    // must then hold a child.
                                                    if (i1 - 1 > -1 && (unit.children[i1 - 1]).kind == partnerKind) {
                                                        i2 = i1 - 1;
                                                    } else {
                                                        i2 = i1 + 1;
                                                    }
                                                    unit.children[i2].resetTimer();
                                                    unit.children[i2] = null;
                                                    unit.childCount--;
                                                } else {
                                                    if (i1 - 1 > -1 && (unit.children[i1 - 1]).kind ==
                                                            (unit.children[i1]).hitAnim) {
                                                        i2 = i1 - 1;
                                                    } else {
                                                        i2 = i1 + 1;
                                                    }
                                                    unit.children[i2].resetTimer();
                                                    unit.children[i2] = null;
                                                    unit.childCount--;
                                                }
                                            // Class 3 falls through on purpose. A paired item
                                            // first removes its partner and then applies the same
                                            // stat bonus as class 1.
                                            case 1:
                                                i2 = itemAttribute(unit.children[i1].command, 10);
                                                int i3 = itemAttribute(unit.children[i1].command, 18);
                                                int i4 = Game.getStatTable(20)[Game.currentLevel][9];
                                                int i5 = Game.getStatTable(20)[Game.currentLevel][10];

                                                // The bonus is the base value plus a level
                                                // percentage. Base 50 with 20 gives 50 + 10 = 60.
                                                // Stat 0 is added to, stat 1 is overwritten.
                                                i4 = i2 * i4 / 100;
                                                i5 = i3 * i5 / 100;

                                                i4 = i2 + i4;
                                                i5 = i3 + i5;

                                                Unit.addStat(unit, 0, i4);
                                                Unit.setStat((Entity) unit, 1, i5);

                                                Game.selectChannel(24, false);

                                                unit.secondaryAnim = null;
                                                unit.alerted = false;

                                                unit.children[i1].resetTimer();
                                                unit.children[i1] = null;
                                                unit.childCount--;
                                                unit.setChildren(true);

                                                done = true;
                                                break;
                                            default:
                                                break;
                                        }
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
                                // at once and resets their timers.
                                if (unit.children != null) {
                                    if (unit.secondaryAnim != null) {
                                        Game.selectChannel(24, false);
                                        for (int i1 = 0; i1 < unit.children.length; i1++) {
                                            unit.children[i1].resetTimer();
                                        }
                                        unit.childCount = 0;
                                        unit.children = null;
                                    }
                                } else if (unit.linkedId != -1 && Game.selectedType != -1) {
                                    int i1 = Game.getStatTable(6)[Game.selectedType][4];
                                    panToPlayer(grid[0][0][i1]);
                                    return;
                                }
                            }
                            unit.resetTimer();
                            return;
                        }
                        break;
                    case 2:
                        if (hitObject == null) {
                            break;
                        }

                        if (hitObject.type == 13 && hitObject.secondaryAnim.actionId != -1) {
                            if (!Game.isIntroShown()) {
                                if (Game.tutorialStep != 37 && Game.tutorialStep != 25 && Game.tutorialStep != 57 && Game.tutorialStep != 66) {
                                    return;
                                }
                                if (hitObject.kind != 1 && Game.tutorialStep != 57 && Game.tutorialStep != 66) {
                                    if (hitObject.kind == 0 && hitObject.alerted &&
                                            (hitObject.secondaryAnim.actionId == 20 || hitObject.secondaryAnim.actionId == 21)) {
                                        Game.selectChannel(24, false);
                                        hitObject.resetTimer();
                                        Game.checkTriggers(3, 1, -1, -1);
                                        Unit.sendCommand(hitObject, 4, 1, 0, 0, 0);
                                    }
                                    return;
                                }
                            }
                            updateUnit(hitObject);
                            return;
                        }
                        if (hitObject.type == 13) {
                            if (!Game.isIntroShown()) {
                                if (Game.tutorialStep != 37 && Game.tutorialStep != 25 && Game.tutorialStep != 57) {
                                    return;
                                }
                                if (hitObject.kind != 1 || !Game.menuOpen) {
                                    return;
                                }
                                if (hitObject.kind == 1 && Game.tutorialStep >= 51 && Game.tutorialStep < 54) {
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

                if (unit == null && Game.lastKey < 0 && picked > -1) {
                    if (alarm) {
                        return;
                    }

                    boolean handled = false;
                    if (Game.isIntroShown() &&
                            Game.getTriggerState(136) != 0) {
                        Game.selectChannel(32, false);
                        handled = true;

                        int i1 = 1;
                        if (Game.getTriggerState(136) == 1) {
                            if (picked == Game.lastUnit) {
                                Game.checkTriggers(3, 1, -1, -1);
                                Game.lastUnit = -1;
                            } else {
                                i1 = 0;
                            }
                        }

                        if (i1 != 0) {
                            Game.setTarget((byte) picked, posX, posY);
                        }
                    }

                    if (!handled) {
                        deselectAll();
                    }
                    return;
                }
                break;
            }

            case 1: {
                if (!busy) {
                    startPan(Game.getFrameDeltaX(), Game.getFrameDeltaY());
                }
                if (alarm) {
                    return;
                }
                int cellX = worldToScreenX(mx, my);
                int cellY = worldToScreenY(mx, my);

                if (selected != null && cellX == anchorX && cellY == anchorY) {
                    overlapsHitbox(selected, posX, posY);
                }
                break;
            }

            case 2: {
                int cellX = worldToScreenX(mx, my);
                int cellY = worldToScreenY(mx, my);

                if (selected != null && cellX == anchorX && cellY == anchorY) {
                    withinBounds(selected, posX, posY);
                }
                if (!busy) {
                    startPan(Game.getFrameDeltaX(), Game.getFrameDeltaY());
                    if (alarm) {
                        return;
                    }
                }
                break;
            }

            default:
                break;
        }

        // Early returns above skip this, so busy can stay set into the next tick.
        busy = false;
    }

    /**
     * True only when the unit's trigger exists and has column 2 or 3 set to 1.
     */
    static boolean canAct(Unit unit) {
        int slot;
        if ((slot = Game.findTriggerById(Game.unitTable[unit.colorIndex][3])) == -1) {
            return false;
        }
        if (Game.triggerTable[slot][2] == 1 || Game.triggerTable[slot][3] == 1) {
            return true;
        }
        return false;
    }

    /**
     * In cycles 1 and 2 the selected unit is dragged, and while busy the view follows it. Any
     * fling velocity then decays and is applied as a scroll.
     */
    static void tick() {

        switch (cycle) {

            case 1:
                if (selected != null) {
                    updateDrag(selected);
                }
                if (selected != null && busy)
                    keepInView();
                break;
            case 2:
                if (selected != null) {
                    updateDrag(selected);
                }
                if (selected != null && busy)
                    keepInView();
                break;
            default:
                break;
        }

        if (velX != 0) {
            if (velX > 0) {
                // Each step removes accel*frameDelta/100 from the speed. When the sign would flip,
                // the speed is clamped to 0 so it never bounces back.
                velX -= accelX * Engine.frameDelta / 100;
                if (velX <= 0) {
                    velX = 0;
                }
            } else {
                velX += accelX * Engine.frameDelta / 100;
                if (velX >= 0) {
                    velX = 0;
                }
            }
        }

        if (velY != 0) {
            if (velY > 0) {
                velY -= accelY * Engine.frameDelta / 100;
                if (velY <= 0) {
                    velY = 0;
                }
            } else {
                velY += accelY * Engine.frameDelta / 100;
                if (velY >= 0) {
                    velY = 0;
                }
            }
        }

        // the slowdown rate doubles every period while still moving
        accelTimer += Engine.frameDelta;
        // With accelPeriod 50 and accelX 4, the rate goes 4, 8, 16 on successive periods, so a
        // fling ends quickly. An axis already at rest keeps its rate.
        if (accelTimer > accelPeriod) {
            if (velX != 0) {
                accelX <<= 1;
            }
            if (velY != 0) {
                accelY <<= 1;
            }
            accelTimer = 0;
        }

        Game.scrollBy(velX, velY);
    }

    /**
     * Every call clears both axes, so a new pan replaces any motion still running.
     */
    private static void startPan(int dx, int dy) {
        accelTimer = 0;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;

        int rate = accelBase;
        int threshold = deadZone;

        int length = Engine.sqrt(dx * dx + dy * dy);
        if (length != 0 &&
                length > threshold) {
            accelX = rate * dx / length;
            accelY = rate * dy / length;

            // The fling velocity points against the drag and always has magnitude deadZone. For
            // dx=30, dy=40: length is 50, accel is 2 and 3, velocity is -10 and -14 after integer
            // division.
            velX = -(threshold * dx) / length;
            velY = -(threshold * dy) / length;
        }
        if (accelX < 0) accelX = -accelX;
        if (accelY < 0) accelY = -accelY;
        // A zero rate would leave a nonzero velocity that never decays. With dx=5, dy=40, accelX
        // rounds to 0 while velX is -2, so 100 makes it stop. An axis left still is unaffected.
        if (accelX == 0) accelX = 100;
        if (accelY == 0) accelY = 100;

        accelTimer = 0;
    }

    private static void keepInView() {
        int cells = selected.tileWidth;
        int marginX = cells * 24;
        int marginY = cells * 12;
        // Shifting left then right by one leaves marginX unchanged except on overflow. centerX is
        // the unit's left edge plus one margin.
        int centerX = selected.posX + (marginX << 1 >> 1);
        int unitY = selected.posY;

        int viewX = Game.viewX;
        int viewY = Game.viewY;

        int screenX = centerX - viewX;
        int screenY = unitY - viewY;

        // With tileWidth 2, the margins are 48 and 24. The view is moved when the unit is within
        // that distance of the 400 by 240 screen edges.
        if (screenX < marginX) {
            pendingCount = 1;
        } else if (screenX > 400 - marginX) {
            pendingCount = 2;
        } else {
            pendingCount = 0;
        }

        if (screenY < marginY) {
            zoneY = 4;
        } else if (screenY > 240 - marginY) {
            zoneY = 8;
        } else {
            zoneY = 0;
        }

        switch (pendingCount) {
            case 1:
                startPan(20, 0);
                break;
            case 2:
                startPan(-20, 0);
                break;
            default:
                break;
        }

        // A vertical pan calls startPan again, which clears the horizontal pan chosen just above.
        switch (zoneY) {
            case 8:
                startPan(0, -20);
                break;
            case 4:
                startPan(0, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Codes 0 to 6 give 2, code 7 gives 4, and any other value gives 1.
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

    public static void panToPlayer(Entity lp) {
        if (lp == null) {
            return;
        }
        panFromX = Game.viewX;
        panFromY = Game.viewY;
        // Subtracting 200 and 120 puts the entity at the centre of a 400 by 240 view. The extra 24
        // is one tile's half width.
        panToX = lp.posX - 200 + 24;
        panToY = lp.posY - 120;
        setPanState((byte) 0);
    }

    public static void panToPoint(int x, int y, int cursor) {
        panFromX = Game.viewX;
        panFromY = Game.viewY;

        // Before the intro has been shown, the point is used as the view origin itself, not
        // centred.
        if (!Game.isIntroShown()) {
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

    public static void panToSprite(Unit unit) {
        if (unit == null) {
            return;
        }

        // lastTarget is stored even when the pan is skipped, because layer 6 later selects it.
        lastTarget = unit;
        panFromX = Game.viewX;
        panFromY = Game.viewY;

        if (Game.selectedType != -1 && unit.isOwnedPiece()) {
            panToX = unit.posX - 200 + unit.tileWidth * 24;
            panToY = unit.posY - 120;
        } else {
            panToX = unit.posX - 200 + unit.tileWidth * 24;
            if (Game.tutorialStep == 68) {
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
        if (Game.getTriggerState(137) == 1 || Game.getTriggerState(78) == 1) {
            Unit.cursorMode = 2;
        }
    }

    public static void updateCamera() {

        switch (ownerCode) {

            case 0:
                return;

            case 1:
                mode = 0;

                if (panElapsed < panDuration) {
                    if (Engine.getScreenMode() == 5 || Engine.getScreenMode() == 11) {
                        Engine.refreshScreen();
                    }

                    panAccum += panElapsed;

                    // A single long frame advances the pan by at most 100, so a stall cannot skip
                    // the motion.
                    panElapsed += (Engine.frameDelta > 100) ? 100 : Engine.frameDelta;
                    // The target is already passed on x and time is used up. Elapsed is replaced
                    // by the running total in panAccum and nothing is drawn this frame.
                    if (panFromX < panToX &&
                            Engine.panX < panToX && panElapsed >= panDuration) {
                        panElapsed = panAccum;
                        return;
                    }
                    if (panFromX > panToX &&
                            Engine.panX > panToX && panElapsed >= panDuration) {
                        panElapsed = panAccum;
                        return;
                    }
                    // Progress is fixed point out of 256; elapsed 100 of 400 gives 64. This branch
                    // runs only while panElapsed < panDuration, so panDuration is nonzero here.
                    Engine.drawPan(panFromX, panFromY, panToX, panToY, panToX, panToY, (panElapsed << 8) / panDuration);

                    // stop once the target has been passed on both axes
                    if (panFromX < panToX && Engine.panX >= panToX) {
                        if (panFromY < panToY &&
                                Engine.panY >= panToY) {
                            panElapsed = panDuration;
                            return;
                        }
                    } else if (panFromX > panToX && Engine.panX <= panToX &&
                            panFromY > panToY &&
                            Engine.panY <= panToY) {
                        panElapsed = panDuration;
                        return;
                    }

                    Game.scrollTo(Engine.panX, Engine.panY);
                    return;
                }

                // State 3 resets all pan endpoints to -1. Later steps run here only once a pan has
                // fully finished.
                setPanState((byte) 3);
                if (!Game.isIntroShown() && Game.tutorialStep >= 14) {
                    Game.stageReady = 1;
                }
                if (!Game.isIntroShown() && Game.tutorialStep >= 11 && Game.tutorialStep <= 13) {
                    spawnUnit(7, (byte) 2, 45, 0, 5);
                    Game.stageReady = 1;
                    return;
                }
                if (Game.timerFlag == 100 && !Game.isIntroShown() && Game.tutorialStep == 15) {
                    Game.timerFlag = 110;
                    return;
                }

                break;
            case 3:
                // mode counts settled frames after a pan and stops at 2.
                if (mode < 2) {
                    mode++;
                }

                if (Game.resetRequest == 1) {
                    Game.resetRequest = 0;
                    if (Game.activeUnit.secondaryAnim != null && Game.activeUnit.secondaryAnim.actionId == 38) {
                        Game.selectTrigger(false, Game.activeUnit);
                        Game.activeUnit.secondaryAnim.setPosition(-1, -1);
                        Game.activeUnit.alerted = false;
                    } else {
                        Game.applySlot(34, true);
                    }
                }

                if (Game.switchPending) {
                    Game.switchPending = false;

                    if (Game.target.secondaryAnim != null && Game.target.secondaryAnim.actionId == 38) {
                        panToSprite(Game.target);
                        return;
                    }
                    if (Game.target.secondaryAnim != null && (Game.target.secondaryAnim.actionId == 20 || Game.target.secondaryAnim.actionId == 21)) {
                        panToSprite(Game.target);
                        return;
                    }
                    Game.activeUnit = Game.target;
                    Game.applySlot(34, true);
                    return;
                }
                if (layer > -1) {
                    if (layer == 0) {
                        short s1 = Game.stageSlots[Game.currentUnitId][Game.currentStage][0][4];
                        Unit unit = (Unit) grid[0][1][s1];
                        if (unit.group != 3) {
                            focus = unit;
                            Game.refreshMenu();
                        }
                    } else if (layer == 1) {
                        if (Game.activeUnit.command != -1) {
                            short s1 = Game.stageSlots[Game.currentUnitId][Game.currentStage][0][3];
                            int a = itemAttribute(Game.activeUnit.command, 1);

                            if (Game.activeUnit != null && Game.activeUnit.command == s1) {
                                if (a != 2 && Game.activeUnit.linkedUnit != null) {
                                    select(Game.activeUnit.linkedUnit, true);
                                    Game.activeUnit = null;
                                } else if (!Game.activeUnit.alerted) {
                                    Game.applySlot(27, true);
                                }
                            }
                        }
                    } else if (layer == 2) {
                        if (Game.activeUnit.command == 100) {
                            Game.applySlot(27, true);
                        }
                    } else if (layer == 3) {
                        if (Game.currentUnitId > -1 && Game.stageInfo[Game.currentUnitId][Game.currentStage][18] == 12 && focus != null) {
                            if (focus.type == 16 && focus.group == 7) {
                                Game.applySlot(36, true);
                            } else if (focus.type != 16 || focus.group != 8) {
                                Game.applySlot(35, true);
                            }
                        }
                    } else if (layer == 4) {
                        if (Game.activeUnit != null && Game.activeUnit.command == 102 &&
                                Game.activeUnit.linkedUnit != null) {
                            Game.activeUnit = null;
                        }
                    } else if (layer == 5) {
                        short s1 = Game.stageSlots[Game.currentUnitId][Game.currentStage][0][5];
                        focus = (Unit) grid[0][1][s1];
                        Game.needsRedraw = false;
                        Game.applySlotNotify(0, true, true);
                    } else if (layer == 6) {
                        select(lastTarget, true);
                    } else if (layer == 7) {
                        Game.incrementActions();
                    }
                    // Each layer value is a one-shot request, consumed on the first settled frame.
                    layer = -1;
                }
                break;
            default:
                break;
        }
    }

    public static void setPanState(byte state) {
        ownerCode = state;

        switch (ownerCode) {

            case 0:
                panElapsed = 0;
                int dist = Game.distance(panFromX, panFromY, panToX, panToY);
                if (dist <= 30) {
                    dist = 0;
                }
                // Duration is proportional to distance over the engine scale. Pans of 30 or less
                // get duration 0, and updateCamera finishes them on its next call without drawing.
                panDuration = dist * 1000 / Engine.getScale();
                // a prepared pan starts running right away
                ownerCode = 1;
                break;
            case 3:
                // -1 marks the endpoints as unset between pans.
                panFromX = -1;
                panFromY = -1;
                panToX = -1;
                panToY = -1;
                break;
            default:
                break;
        }
    }
}
