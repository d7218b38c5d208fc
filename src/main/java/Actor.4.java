/**
 * Holds the state of one game actor (position, movement and animation behavior, sprites, owning
 * unit) together with static tables shared by all actors. The static actorGrid is indexed by zone,
 * then by row: row 0 holds actors looked up by kind2, row 1 holds Units. saveState and loadState
 * copy an actor's fields to and from a 25-byte record in animTable and two position entries in
 * levelTable, both indexed by kind2. loadState then re-attaches the actor to an owner unit
 * according to stepY and the tile table. updateActor, guarded by canAct, handles a player
 * selection, and updateFrame drives the per-frame update order.
 */
public class Actor implements GameConstants, StartupCheck {

    private short    health2 = 0;
    private byte     flagBits    = 0;
    public static Actor     current;
    /**
     * updateFrame calls updateTurn on every non-null entry whose category is not 0.
     */
    public static Actor[]   activeActors;
    /**
     * Indexed [zone][row][i]. findActor scans row 0 by kind2, and the owned-unit lookups scan row
     * 1 and cast each entry to Unit.
     */
    public static Actor[][][] actorGrid;
    public static byte      phase3;
    public static byte      facing3;
    /**
     * One 25-byte record per kind2 slot: bytes 0-6 hold slot, level, behavior, stepY, the active
     * flags, lastCmd and stepX, bytes 7-14 hold startTime and 16-23 hold expiry; saveState never
     * writes bytes 15 and 24.
     */
    public static byte[]    animTable;
    /**
     * Two entries per kind2 slot at t*2 and t*2+1, holding posX and posY truncated to short.
     */
    public static short[]   levelTable;
    /**
     * Slot index into animTable and levelTable; updateActor treats -1 as an actor with no slot and
     * handles it on a separate path.
     */
    public byte       kind2 = -1;
    public byte        level = 0;
    public static byte      cursorY;
    public static byte      idleFlag;
    public static byte      dropFlag;
    /**
     * Indexed by type in hasAvailableAction; its three kind loops only succeed while the entry is
     * 0 or less.
     */
    public static byte[]    flags;
    byte action;
    private static byte attackFlag;
    public static boolean      paused;
    public static byte[]    cellData;
    public static byte[]    frameData;
    public static byte[]    pixelsC;
    public static byte[]    buildingData;
    private static int  highlightIndex;
    public static boolean paused2;
    public static Unit cursorUnit;
    public static Unit hero;
    public static boolean blocked;
    private static int           attackPoints;
    private static int           hitCount;
    public static byte layer;
    private static int            defenseCount;
    int actionCount = 0;
    static byte index;
    public static byte kind;
    private static int           defenseMax;
    private static int           currentLevel;
    private static int             lastScroll;
    public static Unit lastUnit;
    public static byte alertLevel;
    private static byte              hintPhase;
    boolean active;
    boolean active2;
    byte stepX;
    byte stepY;
    long lastTick;
    Unit owner; // the Unit this actor is attached to
    private static int      queueSize;
    static byte cursorX;
    static byte command;
    /**
     * Used as an index into GameScreen.itemTable[3] and compared against fixed ids in setState; as
     * a bit position in tickUnit.
     */
    int targetX = -1;
    int iconId = -1;
    byte facing;
    int flip = -1;
    int owner2; // zone index that owns this actor
    byte category;
    int posX;
    int posY;
    Sprite2 sprite; // main sprite of this actor
    Sprite2 altSprite; // secondary sprite
    boolean alerted = false;
    private Sprite2 bodyFrames;
    long expiry = 0L;
    /**
     * The value 102 makes loadState call resetTiming, and canAct lets such actors interact.
     */
    byte lastCmd = 0;
    long startTime;
    int durationTicks;
    private static byte attackState;
    int behavior; // movement/animation state: 1-4 moving, 5-8 stationary
    /**
     * Set by setState to plus or minus the per-category step for the moving states 1-4, and to 0
     * for the stationary states.
     */
    private int velocityX;
    private int velocityY;
    byte focusUnit = 0;

    /**
     * Writes this actor's state into animTable (25 bytes per slot) and its position into levelTable.
     * Slot 10 is never saved.
     */
    final void saveState() {
        byte t;
        if ((t = kind2) == 10) return;
        // The record for slot t starts at t*25, so kind2 3 writes bytes 75 through 99.
        animTable[t * 25]      = t;         // [0]  slot
        animTable[t * 25 + 1]  = level;     // [1]  level
        animTable[t * 25 + 2]  = (byte) behavior;    // [2]  behavior
        animTable[t * 25 + 3]  = stepY;   // [3]  stepY
        animTable[t * 25 + 5]  = lastCmd;   // [5]  lastCmd
        BaseCanvas.writeLong(animTable, t * 25 + 7, startTime);  // [7-14]  startTime
        BaseCanvas.writeLong(animTable, t * 25 + 16, expiry); // [16-23] expiry
        // Packs the two flags into byte 4 as active + 2*active2, giving 0..3; loadState decodes
        // the same mapping.
        if (active)
            if (active2)
                animTable[t * 25 + 4] = 3;  // [4]  active + active2
            else
                animTable[t * 25 + 4] = 1;  
        else
            if (active2)
                animTable[t * 25 + 4] = 2;  
            else
                animTable[t * 25 + 4] = 0;  
        animTable[t * 25 + 6]  = stepX;   // [6]  stepX
        // Stores the raw posX/posY; loadState converts them back through screenX/screenY unless
        // stepY is 103.
        levelTable[t << 1]       = (short) posX;
        levelTable[(t << 1) + 1] = (short) posY;
    }

    /**
     * Restores this actor's state from animTable and its position from levelTable.
     */
    final void loadState() {
        byte t = kind2;

        level      = animTable[t * 25 + 1];   // [1]  level
        // setState must run before behavior is written here, because setState returns early when
        // behavior already equals the requested value and would then skip the frame and velocity
        // update.
        setState(animTable[t * 25 + 2]); // [2]  behavior
        behavior = animTable[t * 25 + 2];
        stepY    = animTable[t * 25 + 3];   // [3]  stepY
        lastCmd    = animTable[t * 25 + 5];   // [5]  lastCmd
        startTime  = BaseCanvas.readLong(animTable, t * 25 + 7);   // [7-14]  startTime
        expiry   = BaseCanvas.readLong(animTable, t * 25 + 16);  // [16-23] expiry
        // stepY 100 is a special pending state
        if (stepY == 100) {
            if (level > 1) {
                op: {
                    // Unlike the normal path below, these positions are used raw, without
                    // screenX/screenY conversion.
                    posX = levelTable[t << 1];
                    posY = levelTable[(t << 1) + 1];
                    setState(4);
                    behavior = 4;
                    action    = 0;
                    active   = false;
                    active2  = false;
                    stepY = -1;
                    return;
                }
            }
            
            action = 1;
            setState(5);
            behavior = 5;
            targetX = targetIdForKind(this.kind2);
            
            active   = true;
            // The duration comes from column 13 of table 1 for this kind, in thousands; a value of
            // 5 gives actionCount and durationTicks of 5000.
            actionCount  = GameScreen.getTable(1)[t][13] * 1000;
            durationTicks = actionCount;
            setMode2((byte) 0);
            attackState = 0;
            return;
        }

        // Any other value in byte 4 leaves active and active2 as they were.
        if (animTable[t * 25 + 4] == 3) { active = true;  active2 = true; }
        else if (animTable[t * 25 + 4] == 1) { active = true;  active2 = false; }
        else if (animTable[t * 25 + 4] == 2) { active = false; active2 = true; }
        else if (animTable[t * 25 + 4] == 0) { active = false; active2 = false; }
        stepX = animTable[t * 25 + 6];   // [6]  stepX

        this.posX = levelTable[t << 1];
        this.posY = levelTable[(t << 1) + 1];
        if (stepY != 103) {
            posX = screenX(posX, posY);
            // Passes levelTable[t<<1] rather than posX, because posX was already overwritten with
            // the converted value on the line above.
            posY = screenY(levelTable[t << 1], posY);
        }

        if (lastCmd == 102) {
            resetTiming();
        }

        // stepY -1 means the actor is not bound to a tile row; it then skips the switch and ends
        // inactive.
        if (stepY != -1) {
            Actor it;
            it = this;
            int mode;
            // 103 and 102 are special codes; any other stepY is a tile row whose column 1 gives
            // the placement mode.
            if      (stepY == 103) mode = 103;
            else if (it.stepY == 102)   mode = 102;
            else                       mode = tileAt(it.stepY, 1);
            GameScreen.selectTarget(false, it, (byte) 0);
            switch (mode) {
                // Mode 4 optionally shows a body frame from tile column 5 when it is 0 or more,
                // takes lastTick from column 8, then falls through to mode 0 to set the icon.
                case 4: {
                    boolean hasFrame = false;
                    int frameId;
                    if ((frameId = tileAt(it.stepY, 5)) >= 0) hasFrame = true;
                    if (hasFrame) {
                        it.bodyFrames.setFrameSet(GameScreen.itemTable[3][it.targetX]);
                        placeSprite(it.bodyFrames, it.posX, it.posY);
                        paused2 = true;
                        it.bodyFrames.setFrame(frameId, -1);
                    }
                    it.lastTick = tileAt(it.stepY, 8);
                }
                // falls through
                case 0: {
                    it.active = true;
                    it.resetTiming();
                    it.iconId = tileAt(it.stepY, 3);
                    it.sprite.setFrame(it.iconId, -1);
                    break;
                }
                case 1:
                case 3: {
                    // startTime is kept only when the actor was already active, active2 and in
                    // behavior 0; otherwise it restarts at the current elapsed ticks.
                    boolean wasIdle = it.active && it.active2;
                    if (wasIdle && it.behavior != 0)      wasIdle = false;
                    if (!wasIdle) it.startTime = GameScreen.elapsedTicks;
                    it.active  = true;
                    it.active2    = true;
                    it.behavior = 0;
                    it.resetTiming();
                    int ownerSlot;
                    // Stepping value 102 always uses owner slot 8; a tile row reads the owner slot
                    // from column 6. Owners are looked up in zone 0, not the current zone.
                    if (it.stepY == 102) ownerSlot = 8;
                    else                     ownerSlot = tileAt(it.stepY, 6);
                    it.owner = (Unit) actorGrid[0][1][ownerSlot];
                    Unit host = it.owner;
                    // After the increment, the actor is stored at subUnits[subUnitCount - 1], the
                    // last occupied position; changeChildren runs between the increment and that
                    // store.
                    host.pendingCount++;
                    host.subUnitCount++;
                    host.changeChildren(false);
                    host.subUnits[host.subUnitCount - 1] = it;
                    // Offsets the owner's cell index by one row of cellCols plus one cell, then
                    // converts that index back to screen coordinates.
                    int cell = cellIndex(it.owner.posX, it.owner.posY) + GameScreen.cellCols + 1;
                    it.setPosition(indexToScreenX(cell), indexToScreenY(cell));
                    break;
                }
                case 2: {
                    it.active   = true;
                    it.active2     = true;
                    it.resetTiming();
                    int ownerSlot = tileAt(it.stepY, 6);
                    it.owner = (Unit) actorGrid[0][1][ownerSlot];
                    Unit host = it.owner;
                    int nx = it.posX;
                    int ny = it.posY;
                    nx = host.posX;
                    ny = host.posY + 36;
                    // The icon comes from tile column 3 and the actor sits 36 below the owner;
                    // with stepX 101 it uses column 5 and shifts a further 48 to the right.
                    if (it.stepX != 101) {
                        it.iconId = tileAt(it.stepY, 3);
                        it.sprite.setFrame(it.iconId, -1);
                    } else { nx += 48; it.iconId = tileAt(it.stepY, 5); it.sprite.setFrame(it.iconId, -1); }
                    it.setPosition(nx, ny);
                    break;
                }
                // Code 103 attaches to owner slot 10 of zone 0 as a sub-unit, without touching
                // pendingCount as modes 1 and 3 do.
                case 103: {
                    it.behavior = 0;
                    it.owner = (Unit) actorGrid[0][1][10];
                    Unit host = it.owner;
                    host.subUnitCount++;
                    host.changeChildren(false);
                    host.subUnits[host.subUnitCount - 1] = it;
                    break;
                }
                default:
                    break;
            }
            // Runs after the switch so lastCmd 102 resets timing even when a case already did so.
            if (it.lastCmd == 102)
                it.resetTiming();
            return;
        }
        active = false;
    }

    
    /**
     * Checks whether an affordable option that refers to type {@code t} is currently available.
     */
    public static boolean hasAvailableAction(int t)
    {
        // The first three loops require this count to be 0 or less; the castle loop instead
        // requires it to be below a per-castle limit.
        byte count = flags[t];

        // Kinds 0-9 not yet present in the zone qualify when gold covers column 15 of table 1 and
        // tile column 6, 7 or 8 of that kind equals t.
        for (int i = 0; i < 10; ++i)
        { 
                int cost = GameScreen.getTable(1)[i][15];
                if ( GameScreen.getGold() >= cost && findActor(i) == null && count <= 0 && ((tileCost(i, 6) == t) || (tileCost(i, 7) == t) || (tileCost(i, 8) == t))) {
                    return true;
                }
        }

        // Existing level-1 actors use the cost in column 9 of table 7 and match t against tile
        // columns 11, 13 and 15.
        for (int i = 0; i < 10; ++i) // actors at level 1
        {
              if (findActor(i) == null || findActor(i).level != 1) continue;
                int cost = GameScreen.getTable(7)[i][9];
                if ( GameScreen.getGold() >= cost && count <= 0 &&  ( (tileCost(i, 11) == t) || (tileCost(i, 13) == t) || (tileCost(i, 15) == t)   )) {
                    return true;
                }
        }

        // Level-2 actors use the cost in column 10 of table 7 and tile columns 18, 20 and 22.
        for (int i = 0; i < 10; ++i) // actors at level 2
        {
             if (findActor(i) == null || findActor(i).level != 2) continue;
                int cost = GameScreen.getTable(7)[i][10];
                if ( GameScreen.getGold() >= cost && count <= 0 &&  ( (tileCost(i, 18) == t) || (tileCost(i, 20) == t) || (tileCost(i, 22) == t)   )) {
                    return true;
                }
        }

        // Scans category-1 units of zone 0; a unit qualifies when castleStats column 24 equals t,
        // the counter for its slot or targetX (39 or 37) has reached 2, and the count is below
        // column 60. With limit 3 and flags[t] of 2 it returns true.
        for (int i = 0; i < actorGrid[0][1].length; ++i)
        { 
             if ( actorGrid[0][1][i] != null &&  actorGrid[0][1][i].category == 1 ) {
                Unit unit = (Unit) actorGrid[ 0 ][1][i] ;
                int statType = GameScreen.castleStats[unit.facing][24];
                boolean ready = false;
                int limit = GameScreen.castleStats[unit.facing][60]; 
                if (unit.isFirstSlot() && Unit.firstCount == 2) {
                    ready = true;
                }
                else if (unit.targetX == 39 && Unit.secondCount == 2) {
                    ready = true;
                }
                else if (unit.targetX == 37 && Unit.thirdCount == 2) {
                    ready = true;
                } 
                if (  statType == t && ready )
                {
                    if ( count < limit) {
                        return true;
                    }
                }
                
            }
        }
            
        return false;
    }

    /**
     * Find actor slot by kind in the current zone
     */
    public static Actor findActor(int t) {
        // Linear scan of row 0 of the current zone; returns the first match by kind2, or null.
        for (int i = 0; i < actorGrid[GameScreen.zoneIndex][0].length; i++) {
            if (actorGrid[GameScreen.zoneIndex][0][i] != null && actorGrid[GameScreen.zoneIndex][0][i].kind2 == t) {
                return actorGrid[GameScreen.zoneIndex][0][i];
            }
        }
        return null;
    }
    
    /**
     * Find owned unit by category
     */
    public static Unit findOwnedUnit(int t) {
        for (int i = 0; i < actorGrid[GameScreen.zoneIndex][1].length; i++) {
            // Matches on category and also requires the unit's owner2 to equal the current zone
            // index.
            if (actorGrid[GameScreen.zoneIndex][1][i] != null && actorGrid[GameScreen.zoneIndex][1][i].category == t && ((Unit) actorGrid[GameScreen.zoneIndex][1][i]).owner2 == GameScreen.zoneIndex) {
                return (Unit) actorGrid[GameScreen.zoneIndex][1][i];
            }
        }
        return null;
    }

    /**
     * Find first owned Unit by (category, targetX) in the current zone.
     */
    public static Unit findOwnedUnitOfKind(int cat, int tid) {
        for (int i = 0; i < actorGrid[GameScreen.zoneIndex][1].length; i++) {
            if (actorGrid[GameScreen.zoneIndex][1][i] != null
                    && actorGrid[GameScreen.zoneIndex][1][i].category == cat
                    && actorGrid[GameScreen.zoneIndex][1][i].targetX == tid
                    && ((Unit) actorGrid[GameScreen.zoneIndex][1][i]).owner2 == GameScreen.zoneIndex) {
                return (Unit) actorGrid[GameScreen.zoneIndex][1][i];
            }
        }
        return null;
    }

    /**
     * Calls Unit.reset() once for every unit present in the current zone.
     */
    public static void updateUnits() {
        for (int i = 0; i < Actor.actorGrid[GameScreen.zoneIndex][1].length; i++) {
            if ( (Unit) Actor.actorGrid[GameScreen.zoneIndex][1][i] != null) {
                Actor[][][] grid = Actor.actorGrid;
                int zone = GameScreen.zoneIndex;
                Unit.reset();
            }
        }
    }

    /**
     * Game frame update entry point — dispatches to GameScreen frame logic.
     */
    public final static void updateFrame() {
        // Order per frame: entity update, each active actor's turn, the state log for the current
        // index, then the entity pass and sprite drawing.
        GameScreen.updateActiveEntities();
        for (int i = 0; i < activeActors.length; i++) {
            if (activeActors[i] != null && activeActors[i].category != 0) {
                activeActors[i].updateTurn();
            }
        }
        // Logs only while cursorUnit is set: index 0 always logs 0, indices 1 and 2 log defenseMax
        // when blocked and 0 otherwise.
        switch (index) {
            case 0:
                if (cursorUnit != null) {  
                    int scroll = lastScroll;
                   
                    logState(0);
                }
                break;
            case 1:
                if (cursorUnit != null) {

                    int scroll = lastScroll;
                    logState(blocked ? defenseMax : 0);
                }
                break;
            case 2:
                if (cursorUnit != null) {

                    int scroll = lastScroll;
                    logState(blocked ? defenseMax : 0);
                }
                break;
            default:
                break;
        }
        GameScreen.updateEntities();
        Unit.drawSprites2();
    }

    /**
     * Update the state/animation of an Actor
     */
    final void setState(int pass) {
        if (behavior == pass) {
            return;
        }
        int dx = 0;
        int dy = 0;
        // Movement step per category: 13 moves by (2,1), 11 by (4,2); other categories get 0, so
        // their moving states do not change position.
        if (category == 13) {
            dx = 2;
            dy = 1;
        } else if (category == 11) {
            dx = 4;
            dy = 2;
        }
        // Alternate frames apply only to the sprite using frame set 78 of itemTable[3], and only
        // when stepY is a real tile row whose column 1 is 4.
        boolean specHero = sprite.frame == GameScreen.itemTable[3][78];
        boolean useAltFrames = false;
        if (specHero && stepY != -1                 && stepY != 100 && stepY != 101 && stepY != 103 && tileAt(this.stepY, 1) == 4) {
            useAltFrames = true;
        }
        behavior = pass;
        // Moving states map to (+dx,-dy), (-dx,-dy), (+dx,+dy), (-dx,+dy) for 1-4, using frames 3,
        // 2, 0, 1 or the alternates 12, 11, 9, 10.
        switch (behavior) {
            case 1:
                velocityX = dx;
                velocityY = -dy;
                active = false;
                if(useAltFrames){
                    sprite.setFrame(12, -1);
                }
                else {
                    sprite.setFrame(3, -1);
                }
                break;
            case 2:
            {
                velocityX = -dx;
                velocityY = -dy;
                active = false;
                if(useAltFrames){
                    sprite.setFrame(11, -1);
                }
                else {
                    sprite.setFrame(2, -1);
                }
                break;
            }
            case 3:
                velocityX = dx;
                velocityY = dy;
                active = false;
                if(useAltFrames){
                    sprite.setFrame(9, -1);
                }
                else {
                    sprite.setFrame(0, -1);
                }
                break;
            case 4:
            {
                velocityX = -dx;
                velocityY = dy;
                active = false;
                if (useAltFrames) {
                    sprite.setFrame(10, -1);
                } else {
                    sprite.setFrame(1, -1);
                }
                break;
            }
            // Stationary frames depend on zone, difficulty and targetX; in zones other than 0 and
            // 1 states 5-7 leave the frame unchanged.
            case 5:
                velocityX = 0;
                velocityY = 0;
                active = true;
                if (GameScreen.zoneIndex == 0) {
                    if (targetX == 76 || targetX == 77) {
                        sprite.setFrame(0, -1);
                    } 
                    else {
                        sprite.setFrame(4, -1);
                    }
                } else if (GameScreen.zoneIndex == 1) {
                    if (GameScreen.difficulty == 1 || targetX == 77) {
                        sprite.setFrame(0, -1);
                    } else if (targetX == 75) {
                        sprite.setFrame(5, -1);
                    } else {
                        sprite.setFrame(4, -1);
                    }
                }
                break;
            case 6:
                velocityX = 0;
                velocityY = 0;
                active = true;
                if (GameScreen.zoneIndex == 0) {
                    sprite.setFrame(5, -1);
                } else if (GameScreen.zoneIndex == 1) {
                    if (GameScreen.difficulty == 1) {
                        sprite.setFrame(2, -1);
                    } else {
                        sprite.setFrame(5, -1);
                    }
                }
                break;
            case 7:
                velocityX = 0;
                velocityY = 0;
                active = true;
                if (GameScreen.zoneIndex == 0) {
                    sprite.setFrame(6, -1);
                } else if (GameScreen.zoneIndex == 1) {
                    if (GameScreen.difficulty == 1) {
                        sprite.setFrame(3, 1);
                    } else {
                        sprite.setFrame(4, -1);
                    }
                }
                break;
            case 8:
                velocityX = 0;
                velocityY = 0;
                active = true;
                sprite.setFrame(7, -1);
                break;
            default:
                break;
        }
        // The special frame set is re-placed at the screen position computed from its current
        // coordinates.
        if (specHero) {
            setPosition(screenX(posX, posY), screenY(posX, posY));
        }
    }

    /**
     * Handles a selection of the given actor.
     */
    static void updateActor(Actor obj) {
        // Any of flags 136 to 141 set to 1 blocks all selection handling.
        if ((GameScreen.readFlag(136) == 1) || (GameScreen.readFlag(138) == 1)
                || (GameScreen.readFlag(137) == 1) || (GameScreen.readFlag(139) == 1)
                || (GameScreen.readFlag(140) == 1) || (GameScreen.readFlag(141) == 1)) {
            return;
        }
        if ((!GameScreen.isBusy()) && obj.kind2 != -1
                && GameScreen.activeScreen == 56) {
            return;
        }
        boolean it;
        // Actors without a slot either do nothing, open task 28 when focusUnit is 1, or, when
        // alerted, grant an amount and clear the alert.
        if (obj.kind2 == -1) {
            if (obj.targetX == 31) {
                return;
            }
            if (!obj.alerted) {
                return;
            }
            if (obj.focusUnit == 1) {
                if ((!GameScreen.isBusy()) && GameScreen.activeScreen == 65) {
                    obj.sprite.setFrame(4, -1);
                    GameScreen.sendCommand(3, 1, -1, -1);
                }
                GameScreen.setTask(28, true);
                return;
            }
            GameScreen.selectChannel(35);
            int amount;
            // The amount is pendingCount / 200, so 1000 gives 5; isWalkable receives 5 and
            // containsPoint receives 25.
            amount = GameScreen.pendingCount / 200;
            Unit.isWalkable(obj, amount);
            Unit.containsPoint(obj, 0, amount * 5);
            obj.altSprite.setFrame(-1, -1);
            obj.alerted = false;
            if (obj.action != 1) {
                attackState = 2;
            }
            obj.startTime = GameScreen.elapsedTicks;
            if ((!GameScreen.isBusy()) && GameScreen.activeScreen == 56) {
                obj.sprite.setFrame(4, -1);
                GameScreen.sendCommand(3, 1, -1, -1);
                GameScreen.resetScreen();
            }
            GameScreen.sendCommand(21, 255, -1, -1);
            // alertLevel is lowered by one per handled alert and never below 0.
            if (alertLevel > 0) {
                alertLevel--;
            }
            return;
        }
        Actor.current = obj;
        // Action 2 advances to 3 and action 6 to 7, showing icon 8; when the game is busy this
        // only happens in behavior 5.
        if ((obj.action == 2) || (obj.action == 6)) {
            obj.alerted = false;
            if (!GameScreen.isBusy()) {
                obj.altSprite.setFrame(-1, -1);
                if (obj.action == 2) {
                    obj.action = 3;
                    GameScreen.selectChannel(40);
                    GameScreen.setCursor(findActor(obj.kind2), 10);
                } else {
                    obj.action = 7;
                    GameScreen.selectChannel(8);
                }
                obj.iconId = 8;
                obj.sprite.setFrame(obj.iconId, 2 / 2);
                GameScreen.sendCommand(3, 1, -1, -1);
                return;
            }
            if (obj.behavior == 5) {
                obj.altSprite.setFrame(-1, -1);
                if (obj.action == 2) {
                    obj.action = 3;
                    if (obj.kind2 == GameScreen.focusedKind) {
                        GameScreen.selectTarget(false, obj, (byte) 0);
                    }
                    GameScreen.selectChannel(40);
                    GameScreen.setCursor(findActor(obj.kind2), 10);
                } else {
                    obj.action = 7;
                }
                obj.iconId = 8;
                obj.sprite.setFrame(obj.iconId, 4 / 2);
                return;
            }
        } else {
            // Action 4 resets to idle; when busy and stationary the actor starts moving in
            // behavior 4, or 2 when canRetreat(0) holds, and command 24 is sent with its kind2.
            if (obj.action == 4) {
                if (!GameScreen.isBusy()) {
                    obj.action = 0;
                    obj.stepY = -1;
                    obj.sprite.setFrame(5, -1);
                    return;
                }
                if (obj.behavior == 5) {
                    obj.action = 0;
                    obj.stepY = -1;
                    obj.sprite.setFrame(-1, -1);
                    obj.setState(4);
                    obj.behavior = 4;
                    if (obj.canRetreat(0)) {
                        obj.setState(2);
                        obj.behavior = 2;
                    }
                    GameScreen.sendCommand(24, obj.kind2, -1, -1);
                    return;
                }
            } else {
                if (obj.alerted) {
                    if ((obj.altSprite.animKind == 19)
                            || (obj.altSprite.animKind == 20)) {
                        // Totals add a stage percentage bonus with integer division: base 40 at 25
                        // percent adds 10, giving 50.
                        int baseA = tileAt(obj.stepY, 10);
                        int baseB = tileAt(obj.stepY, 18);
                        int bonusPctA = GameScreen.getTable(20)[GameScreen.ageStage][9];
                        int bonusPctB = GameScreen.getTable(20)[GameScreen.ageStage][10];
                        int bonusA = baseA * bonusPctA / 100;
                        int bonusB = baseB * bonusPctB / 100;
                        int totalA = baseA + bonusA;
                        int totalB = baseB + bonusB;
                        GameScreen.selectChannel(35);
                        Unit.containsPoint(obj, 0, totalA);
                        Unit.isWalkable(obj, totalB);
                        obj.finishAction();
                        GameScreen.markDirty(2);
                    } else if (obj.stepY < 0) {
                        GameScreen.assignSlot(false, obj);
                    }
                    obj.alerted = false;
                    obj.altSprite.setFrame(-1, -1);
                    if (obj.kind2 == GameScreen.focusedKind) {
                        GameScreen.selectTarget(false, obj, (byte) 0);
                    }
                    return;
                }
                // Tile rows of type 1, 2 or 3 ignore the selection until active2 is set; the codes
                // 100, 102 and 103 bypass this check.
                if (obj.stepY != -1) {
                    if (obj.stepY != 103) {
                        if (obj.stepY != 100) {
                            if ((obj.stepY != 102)) {
                                if ((tileAt(obj.stepY, 1) == 1)
                                        || (tileAt(obj.stepY, 1) == 2) || (tileAt(obj.stepY, 1) == 3)) {
                                    it = true;
                                    if (obj.active2) {
                                        it = false;
                                    }
                                    if (it) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // Actors with stepX 101 or stepY 103 are never selected further; only pending
                // stepY 100 sets task 29 on the way out.
                if (obj.stepX == 101 || obj.stepY == 103) {
                    if (obj.stepY == 100) {
                        GameScreen.setTask(29, true);
                    }
                    return;
                }
                if (!canAct(obj)) {
                    return;
                }
                // Stationary actors in behavior 0 end here; others become the active unit and may
                // be redirected to task 29 or 38 while busy.
                if (obj.behavior != 0) {
                    if ((GameScreen.activeMenu != null)
                            && (GameScreen.activeMenu.kind2 == obj.kind2)) {
                        GameScreen.isEnabled(6, 6);
                    }
                    GameScreen.activeUnit = obj;
                    if (obj.stepY != -1) {
                        if ((obj.iconId == 8 && obj.stepY == 100)) {
                            return;
                        }
                        if (GameScreen.isBusy()) {
                            GameScreen.setTask(29, true);
                            return;
                        }
                    } else if (GameScreen.isBusy() && obj.sprite.animKind != 8) {
                        GameScreen.setTask(38, true);
                        return;
                    }
                }
            }
        }

    }

    /**
     * Decides whether an actor may be interacted with: false during animKind 8 for pending or 102
     * states, for slot 10, for pending actors in action 3, and for tile types 1 and 3; tile type 2
     * needs both active and active2.
     */
    static boolean canAct(Actor obj) {
        boolean canInteract = true;
        if ((obj.stepY == 100 || obj.lastCmd == 102) && (obj.sprite.animKind == 8)) {
            canInteract = false;
            return canInteract;
        }
        if (obj.kind2 == 10) {
            canInteract = false;
            return canInteract;
        }
        if (obj.stepY == 100) {
            if (obj.action == 3) {
                canInteract = false;
            }
            return canInteract;
        }
        if ((obj.stepY == 102) || (obj.lastCmd == 102)) {
            return canInteract;
        }
        if (obj.stepY != -1) {
            if (tileAt(obj.stepY, 1) == 1) {
                canInteract = false;
                return canInteract;
            } else if (tileAt(obj.stepY, 1) == 3) {
                canInteract = false;
                return canInteract;
            } else if ((tileAt(obj.stepY, 1) == 2)) {
                boolean it = !obj.active2 || !obj.active;
                if (it) {
                    canInteract = false;
                    return canInteract;
                }
            }
        }
        return canInteract;
    }

    /**
     * Toggles highlightIndex between 1 and 100 and sets paused2 accordingly.
     */
    static void updateRoundState() {
        // When not busy the index is forced to 1. While busy, 100 goes to 1 with paused2 set, 0
        // goes to 100 with paused2 cleared, and other values stay unchanged.
        if (!GameScreen.isBusy()) {
            highlightIndex  = 1;
            paused2 = true;
        }
        if (highlightIndex  == 100) {
            highlightIndex  = 1;
            paused2 = true;
            return;
        }
        if (highlightIndex  == 0) {
            highlightIndex  = 100;
            paused2 = false;
        }
    }

    /**
     * Runs the unit's effect when its targetX bit is set in GameScreen.startTime and its modes allow it.
     */
    public static void tickUnit(Unit unit) {
        // Tests bit targetX of GameScreen.startTime, so targetX 5 checks the mask 32; unitMode 3
        // suppresses the effect even when the bit is set.
        if (unit != null && ((1L << unit.targetX) & GameScreen.startTime) > 0L && unit.unitMode != 3) {
            if (unit.lastMode == 1) {
                unit.animateEffect();
            }
        }
    }

    /**
     * Creates an actor offset from the given one, unregisters the given one and decrements the item count.
     */
    private static void drawActor(Actor obj) {
        // The new actor is placed 24 to the right of and 12 above the old one before the old one
        // is unregistered from the current zone.
        createActor(obj.posX + 24, obj.posY - 12, 40, 1);
        unregisterEntity(obj, GameScreen.zoneIndex);
        GameScreen.itemCountA--;
    }


}
