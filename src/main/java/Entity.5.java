import javax.microedition.lcdui.Graphics;

public class Entity implements Renderable, Updatable
{
    public static Entity current = null;
    
    public static Entity[] all;
    
    public static Entity[] units;
    
    /**
     * Only the outer two dimensions are allocated, so each grid[a][b] is null until assigned. The
     * lookups read grid[0][0] and grid[0][1] directly.
     */
    public static Entity[][][] grid = new Entity[5][6][];
    
    public static byte gridWidth = 25;
    
    public static byte cellHeight = 2;
    
    /**
     * Static fields initialize in textual order, and a qualified forward reference reads the
     * default 0. gridWidth is declared above, so its 25 is already set here; moving it below this
     * line would size the array by 0.
     */
    public static byte tileData[] = new byte[Entity.gridWidth * Entity.gridHeight];
    
    /**
     * cellHeight must likewise stay declared above this line, or the array gets length 0.
     */
    public static short cellShorts[] = new short[Entity.cellHeight * Entity.gridHeight];
    
    public static byte loadMode = 1;
    
    private byte[] frameData;
    
    static byte activeFlag = 1;
    
    byte flagType;
    
    private static byte pendingSpawn = 0;
    
    public static byte defaultCode = 1;
    
    public static byte[] tileCounts = new byte[10];
    
    public static byte[] frameData2;
    
    public byte kind = -1;
    
    public byte direction = 0;
    
    public static byte actionCode = 0;
    
    private byte cursorState = 0;
    
    public static byte[] itemSlots;
    
    public static byte[] buffer;
    
    public static byte[] buffer2;
    
    private static int pauseLevel = 100;
    
    public static boolean paused = false;
    
    private static boolean busy;
    
    public static int counter = 0;
    
    public static boolean dirty = false;
    
    public static Unit hovered;
    
    private static int instanceCount = 0;
    
    int duration = 0;
    
    public static byte mode = 0;
    
    private int idleLimit = 60500;
    
    boolean moving;
    
    private boolean attacking;
    
    byte hitAnim;
    
    byte command;
    
    long lastTime;
    
    Unit targetUnit;
    
    static boolean alarm;
    
    static byte layer = -1;
    
    int currentRoute = -1;
    
    int spriteIndex = -1;
    
    int actionCode2 = -1;
    
    byte colorIndex;
    
    int cycle2 = -1;
    
    private int sleepTicks = -1;
    
    byte type;
    
    int posX;
    
    int posY;
    
    int depth;
    
    Animation anim;
    
    Animation secondaryAnim;
    
    boolean alerted = false;
    
    private Animation cargo;
    
    Sprite frameSet;
    
    long lastTick = 0L;
    
    byte level = 0;
    
    long startTime;
    
    int duration2;
    
    byte actionCode3;
    
    private static byte finished = 0;
    
    int[] bounds = new int[4];
    
    public static boolean cameraFollowing = false;
    
    int action;
    
    private int dx;
    
    private int dy;
    
    byte group;
    
    byte hint = 0;
    
    public static Entity spawnUnit(int slot, int choice)
    {
        int localMapX = -1;
        int localMapY = -1;
        
        // The loop does not break, so the last matching unit sets the position. With no match,
        // localMapX and localMapY stay -1.
        for (int i = 0; i < grid[0][1].length; i++)
        {
            if (grid[0][1][i] != null)
            {
                Entity ent = grid[0][1][i];
                
                if (((Unit) ent).type == 16 && ent.currentRoute == 38 && choice != 0)
                {
                    int[] draw = ent.frameSet.getFrameData(ent.spriteIndex);
                    
                    int refX = ((Unit) ent).posX + draw[(draw.length) 
                            - 2];
                    int refY = ((Unit) ent).posY + draw[(draw.length) 
                            - 1];
                    
                    // For non-negative values this snaps down to a 24x12 cell: (53, 29) becomes
                    // (48, 24). Java's % keeps the sign, so negative coordinates snap toward zero
                    // instead.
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
                        
                        // This branch uses the unsnapped point.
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
            
            // Returning here skips animations, registration and bounds, so the caller gets a bare
            // type-13 entity.
            if (ent.kind == -1)
                return ent;

            ent.posX = localMapX;
            ent.posY = localMapY;
            
            GameState.enemiesSpawned++;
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
                // Without the intro shown, choice 0 leaves kind at -1 and does not count a spawn.
                if (GameState.isConnected())
                {
                    ent.flagType = 1;
                    finished = 0;
                    pendingSpawn = 1;
                    ent.direction = 1;
                    ent.kind = (byte)slot;

                    GameState.enemiesSpawned++;
                }
            }
        }
        
        if (ent.kind != -1)
        {
            // A real kind replaces the route chosen above with its icon.
            ent.currentRoute = iconFor(ent.kind);
            ent.targetUnit = null;
        }
        
        ent.actionCode2 = 0;
        
        ent.setPosition(tileScreenX(localMapX, localMapY), tileScreenY(localMapX, localMapY));

        // setAction below reads anim, so animations must be loaded first.
        ent.loadAnimations();
        
        // A kinded entity starts with 0 sleep ticks, an unkinded one with 5.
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
                // Stat table 1 column 6 is scaled by 1000: a value of 12 gives 12000.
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
        
        spawn(ent.posX + 24, ent.posY - 12, 0, 0, true);

        ent.attacking = false;
        ent.command = -1;
        ent.hitAnim = -1;
        ent.lastTime = -1;
        ent.frameData = null;
        
        // Command 100 marks a choice-0 intro spawn. loadRecord, canAct and updateUnit all branch
        // on it.
        if (choice == 0 && ent.flagType == 1)
            ent.command = 100;
        
        return ent;
    }
    
    public static void spawnRandom()
    {
        // A defaultCode of zero or below turns random spawning off.
        if (defaultCode <= 0)
            return;
        
        spawnUnit(-1, 1);
    }

    /**
     * Kinds 0..4 map to 56..60, but 5, 6 and 7 map to 62, 63 and 61. Any other code gets 31.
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
        // Record layout at kind * 25: 0 kind, 1 direction, 2 action, 3 command, 4 packed flags, 5
        // level, 6 hitAnim, startTime from 7, lastTick from 16. Kind 3 uses bytes 75 to 99 and
        // shorts 6 and 7. Kind 7 is never saved.
        byte targetIndex = kind;
        
        if (targetIndex == 7)
            return;
            
        tileData[targetIndex * 25] = targetIndex;
        tileData[targetIndex * 25 + 1] = direction;
        
        tileData[targetIndex * 25 + 2] = (byte)action;
        tileData[targetIndex * 25 + 3] = command;
       
        tileData[targetIndex * 25 + 5] = level;
        
        Display2.writeLong(tileData, targetIndex * 25 + 7, startTime);
        Display2.writeLong(tileData, targetIndex * 25 + 16, lastTick);
        
        // Byte 4 packs moving as bit 0 and attacking as bit 1: 0 neither, 1 moving, 2 attacking, 3
        // both. loadRecord decodes the same values.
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
        
        // Positions are stored as shorts, so coordinates outside -32768..32767 wrap.
        cellShorts[targetIndex << 1] = (short)posX;
        cellShorts[(targetIndex << 1) + 1] = (short)posY;
    }
    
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

        // A command-100 record returns from this branch. Byte 4 and hitAnim are then never
        // restored, and the saved position is used only when direction is above 1.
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

        // A byte-4 value outside 0..3 leaves moving and attacking as they were.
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
        
        posX = tileScreenX(posX, posY);
        posY = tileScreenY(posX, posY);
        
        if (level == 102)
        {
            beginTurn();
        }
        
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
                // Case 4 sets up the cargo sprite and lastTime, then continues into case 0 for the
                // move animation.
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
                    // The start time is kept only when the restored entity was already moving and
                    // attacking with action 0. Any other state restarts it at the current game
                    // time, and then both flags are forced on.
                    ent.moving = (ent.moving && ent.attacking
                            && ent.action == 0) ? false : true;
                    if (ent.moving)
                        ent.startTime = GameState.accumulatedTimeMs;

                    ent.moving = true;
                    ent.attacking = true;
                    ent.action = 0;
                    ent.beginTurn();

                    // Command 102 always links to slot 6 of grid[0][1]; other commands look their
                    // slot up.
                    final int target = ent.command == 102
                            ? 6
                            : statAt(ent.command, 6);

                    ent.targetUnit = (Unit) grid[0][1][target];
                    ent.targetUnit.lockCount++;
                    // childCount is raised before setChildren so the new entry lands at index
                    // childCount - 1.
                    ent.targetUnit.childCount++;
                    ent.targetUnit.setChildren(false);
                    ent.targetUnit.children[ent.targetUnit.childCount - 1] = ent;

                    // The entity is placed mapColumns + 1 tile indices past its target's tile.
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
                    // Command 103 always links to slot 8 of grid[0][1].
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
     * type indexes tileCounts, so it must be 0..9. The method returns true at the first source
     * that can still produce the type. The first source is an absent kind 0..6 affordable at table
     * 1 column 7. The next is a present kind with direction 1 or 2, priced from table 7 column 9
     * or 10. The last is an owned type-1 unit while Unit.rank is 2.
     */
    public static boolean canBuild(int type)
    {
        byte count = tileCounts[type];

        for (int i = 0; i < 7; i++)
        {
            int price = GameState.getTable(1)[i][7];
            // The first three sources allow the type only while none exists (count < 1).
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

                int craftedType = GameState.unitStats[obj.colorIndex][10];
                int allowed = 0;
                // Owned type-1 units are capped by unitTable2 column 44 instead.
                int max = GameState.unitStats[obj.colorIndex][44];
                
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
     * Searches grid[0][0] while the find methods search grid[0][1]. The first match wins, and null
     * means none.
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
     * Movable units are collected before the ticks and updated after them. Null and type-0 entries
     * are skipped.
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

    final void setAction(int code)
    {
        // Repeating the current code does nothing, so the animation is not restarted.
        if (this.action == code)
            return;

        int ax = 0;
        int ay = 0;

        // Step sizes keep a 2:1 ratio like the 24x12 cells. Types other than 13 and 11 get 0 and
        // only turn.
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

        // This compares the frame set by identity, not by content.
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

        // Codes 1..4 step diagonally and clear moving; 5..8 stand still with moving set. Any other
        // code is stored in action but changes neither step nor animation.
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

        // For this frame set the position is re-derived from posX and posY after every change.
        if (corpse)
            setPosition(tileScreenX(posX, posY), tileScreenY(posX, posY));
    }
    
    static void updateUnit(final Entity drawable)
    {
        // Any of triggers 136, 78 or 137 set to 1 freezes every entity here.
        if (GameState.statusOf(136) == 1
                || GameState.statusOf(78) == 1
                || GameState.statusOf(137) == 1)
            return;
            
        // Before the intro, kinded entities do nothing while campaignState is 57.
        if (!GameState.isConnected() && drawable.kind != -1 && GameState.currentScene == 57)
            return;
        
        if (drawable.kind != -1)
        {
            Entity.current = drawable;
            if (!(drawable.flagType == 2
                    || drawable.flagType == 6))
            {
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
                    if (drawable.secondaryAnim.animType == 20
                            || drawable.secondaryAnim.animType == 21)
                    {
                        int a01 = statAt(
                                drawable.command, 10);
                        int a11 = statAt(
                                drawable.command, 18);

                        int a0Percent = GameState.getTable(20)[GameState.difficulty][9];
                        int a1Percent = GameState.getTable(20)[GameState.difficulty][10];

                        // Difficulty adds a percentage of each base value. For example, a base of
                        // 40 at 25 percent gives 40 + 10 = 50, and integer division truncates the
                        // bonus.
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
                        GameState.toggleSelection(false, drawable);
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

                    // A short animation is repeated to last about 30 duration units. A total of 20
                    // gives 30/20 = 1, raised to 2; a total of 12 gives 2. The frame durations
                    // must sum to more than 0 for the division.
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

                            // This path raises 2 repeats as well: a total of 12 gives 2, raised to
                            // 3.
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
                        
                    // For example, sceneId 1000 gives 5 for withinBounds and 25 for
                    // overlapsHitbox.
                    int a01 = GameState.sceneId / 200;
                    Unit.withinBounds(drawable, 
                            1, a01);

                    Unit.overlapsHitbox(drawable, 
                            0, a01 *
                            5);

                    drawable.secondaryAnim.setAnimation(-1, -1);
                    drawable.alerted = false;

                    // Only entities without flagType 1 set the shared finished state to 2.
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
                    
                    // actionCode counts down but never below 0.
                    if (actionCode > 0)
                        actionCode--;
                }
            }
        }
    }
    
    static boolean canAct(final Entity obj)
    {
        // The checks run in order, so animation 8 blocks commands 100 and 102 before they could
        // return true.
        if ((obj.command == 100 || obj.level == 102)
                && obj.anim.animType == 8)
        {
            return false;
        }
        
        // Kind 7 never acts.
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

    /**
     * Only levels 100 and 0 change here: 100 goes to 1 and pauses, and 0 goes to 100 and resumes.
     * Any other level, including 1, stays. Without the intro the level is forced to 1 first, so
     * nothing resumes.
     */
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
            // Java masks a long shift count to 0..63, so a route of -1 tests bit 63. That bit
            // makes the result negative, so it never passes the "> 0" test; only routes 0..62 can
            // match.
            if (((1L << obj.currentRoute) & GameState.activeBits) > 0)
            {
                // Group 3 is never kept in view by this method; others are kept in view only at
                // sleepTicks 1.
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
}
