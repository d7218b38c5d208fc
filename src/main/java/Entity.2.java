/**
 * Shared static state for pointer input, placement and the tile grid, plus each instance's
 * animation and hit-box fields.
 */
public class Entity implements Renderable, Updatable {
    private byte[] payload;
    private short footprint = 0;
    private byte frameStep = 0;
    public static Entity[] units;
    private static int entityCount = 0;
    public static Entity[][][] grid = new Entity[5][6][];
    public static byte gridWidth = 25;
    public static byte cellHeight = 2;
    public static byte[] tileData = new byte[Entity.gridWidth * Entity.layerCount];
    public static short[] cellShorts = new short[Entity.cellHeight * Entity.layerCount];
    public static byte loadMode = 1;
    static byte viewMode = 1;
    public byte kind = -1;
    public byte subState = 0;
    private byte phase = 0;
    public static byte cancelCode = -1;
    public static byte defaultCode = 1;
    public static byte defaultSub = 0;
    public static byte[] entryIds;
    public static byte[] entryKinds;
    public static byte[] entryCounts;
    public static byte[] entryValues;
    private static boolean inputEnabled = true;
    private static boolean drawing = false;
    private static boolean busy;
    public static Unit selected;
    public static Unit hovered;
    public static Unit focused;
    public static boolean blockedFlag;
    public static int counter = 0;
    static byte cycle = 0;
    public static byte selectionMode = 0;
    public static Unit focus;
    public static byte actionCode = 0;
    byte hitAnim;
    byte hitFrame;
    Unit owner;
    static boolean alarm;
    private static int minPosX;
    private static int maxPosX;
    private static int minPosY;
    private static int maxPosY;
    private static int anchorX;
    private static int anchorY;
    private static int prevTileX;
    private static int prevTileY;
    private static int tileX;
    private static int tileY;
    private static int startX;
    private static int startY;
    private static long lastTouchTime;
    private static int[] touchX = new int[1];
    private static int[] touchY = new int[1];
    private static int tickCount;
    static byte ownerCode = 3;
    int spriteIndex = -1;
    int actionCode2 = -1;
    byte action2;
    int screenY;
    byte action;
    int dotX;
    int posX;
    private int count;
    private short[] direction;
    SpriteAnim primaryAnim;
    SpriteAnim secondaryAnim;
    Animation frameSet;
    byte drawLayer;
    private byte animTick = 0;
    int[] points = new int[4];
    protected byte holdTicks;
    int timer;
    public static byte globalState = 0;
    static boolean frozen = false;
    byte group;
    byte nextAction;
    
    // Handles pointer press, drag and release for the current tool mode.
    static void processInput() {
        // Both must hold to skip, so input stays live while disabled as long as overlayState is 0.
        if (!inputEnabled && Game.overlayState != 0) {
            return;
        }
        // Units update on every call, even when ownerCode 1 stops the pointer handling below.
        Unit.updateAll();
        if (Entity.ownerCode == 1) {
            return;
        }
        if (Game.isPointerPressed()) {
            // drawing is set before handlePress, so a press that handlePress ignores still lets
            // the release reach handleClick.
            drawing = true;
            handlePress(Game.getVelocityX(), Game.getVelocityY());
        }
        if (Game.isPointerDragged() && drawing) {
            final int x = Game.getVelocityX();
            final int y = Game.getVelocityY();
            if (Game.isIntroShown()) {
                final int[] array = new int[4];
                array[0] = Game.frameData[3][22][2];
                array[1] = Game.frameData[3][22][3];
                array[2] = Game.frameData[3][22][5];
                array[3] = Game.frameData[3][22][6];
                // Drags inside this rectangle get no map handling; handlePress applies the same
                // rectangle to presses.
                if (!Game.isInRect(x, y, array)) {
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
                    // Once the drag's bounding box spans 15 pixels on either axis the gesture
                    // counts as a drag. alarm stays set until the next press clears it.
                    if (Entity.maxPosX - Entity.minPosX >= 15) {
                        Entity.alarm = true;
                    }
                    if (Entity.maxPosY - Entity.minPosY >= 15) {
                        Entity.alarm = true;
                    }
                    // A drag after an item tap places a structure at every position holding that
                    // item. It then clears the pending selection so this happens once per tap.
                    if (Entity.alarm && Game.selectionPending == 1) {
                        for (int i = 0; i < Game.itemPositions.length; ++i) {
                            // The upper 16 bits of a tile value hold the item id and the low byte
                            // its state. Shifts bind tighter than &, so 0x00050001 yields item 5.
                            if ((getTileByIndex(Game.itemPositions[i]) >> 16 & 0xFFFF) == Game.lastSelectedItem) {
                                final int indexToScreenX = indexToScreenX(Game.itemPositions[i]);
                                final int indexToScreenY = indexToScreenY(Game.itemPositions[i]);
                                int variant = 0;
                                // Drag variants are 2 and 3, where handlePress uses 0 and 1 for
                                // the same item types.
                                if (Game.itemTypes[i] == 5) {
                                    variant = 2;
                                }
                                else if (Game.itemTypes[i] == 6) {
                                    variant = 3;
                                }
                                Game.placeStructure(Game.tileGrid[3][33], variant, indexToScreenX, indexToScreenY);
                            }
                        }
                        Game.markDirty();
                        Game.lastSelectedItem = -1;
                        Game.selectionPending = 0;
                    }
                    final int cameraX2 = Game.cameraX2;
                    final int cameraY = Game.cameraY;
                    updateTileHistory(x, y);
                    final int n25 = x + cameraX2;
                    final int n26 = y + cameraY;
                    switch (Entity.cycle) {
                        case 0: {
                            // Skips scrolling unless the intro is shown or campaignState is 52 or
                            // 54. Any jump of 100 or more pixels on either axis is also skipped.
                            if (!Game.isIntroShown() && Game.campaignState != 52 && Game.campaignState != 54 || Math.abs(Input.currentX() - Input.lastX()) >= 100
                                    || Math.abs(Input.currentY() - Input.lastY()) >= 100) {
                                break;
                            }
                            final int n30 = Input.currentX() - Input.lastX();
                            final int n28 = Input.currentY() - Input.lastY();
                            // Scrolls by the drag delta plus a quarter of it. A delta of 40 moves
                            // 50, and -5 moves -7 because >> rounds toward negative infinity.
                            Game.scrollCamera(n30 + (n30 >> 2), n28 + (n28 >> 2));
                            break;
                        }
                        case 1: {
                            // busy means the press landed on the selected unit. The hit test then
                            // runs only after the pointer enters a new tile; without busy the drag
                            // pans the camera.
                            if (Entity.busy) {
                                if (hasMoved()) {
                                    overlapsHitbox(Entity.selected, n25, n26);
                                }
                                break;
                            }
                            recordTouch(x, y);
                            if (Math.abs(Input.currentX() - Input.lastX()) < 100 && Math.abs(Input.currentY() - Input.lastY()) < 100) {
                                final int n31 = Input.currentX() - Input.lastX();
                                final int n33 = Input.currentY() - Input.lastY();
                                // Same scaled scroll as the free-pan case, with the same 100-pixel
                                // jump limit.
                                Game.scrollCamera(n31 + (n31 >> 2), n33 + (n33 >> 2));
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
                            if (Math.abs(Input.currentX() - Input.lastX()) < 100 && Math.abs(Input.currentY() - Input.lastY()) < 100) {
                                final int n35 = Input.currentX() - Input.lastX();
                                final int n37 = Input.currentY() - Input.lastY();
                                Game.scrollCamera(n35 + (n35 >> 2), n37 + (n37 >> 2));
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
        if (Game.isPointerReleased() && Entity.drawing) {
            Entity.drawing = false;
            handleClick(Game.getVelocityX(), Game.getVelocityY());
        }
    }
    
    public static void commitPlacement() {
        if (Entity.selected == null) {
            return;
        }
        // Everything below runs only when Game.purchase returns true; otherwise the selection is
        // left as it is.
        if (Game.purchase(Game.isStatusClear(typeToGroup(Entity.selected.action), Entity.selected.action2), Game.getBaseStat(typeToGroup(Entity.selected.action), Entity.selected.action2))) {
            if (Entity.selected.action == 2) {
                Game.dialogueType = 1;
            }
            if (Entity.selected.action == 8) {
                Game.mode = 1;
            }
            if (Entity.selected != null) {
                if (Entity.selected.action == 8) {
                    Game.selectChannel(23, false);
                    Entity.selected.setState(Entity.selected.typeCode());
                    final int iconId = Entity.selected.getIconId();
                    Unit.placeActor(Entity.selected, 5, iconId);
                    Game.checkTriggers(33, Entity.selected.action, Entity.selected.action2, -1);
                    Game.checkTriggers(30, -1, -1, -1);
                    Entity.selected.setMode2((byte)4);
                }
                else {
                    Game.selectChannel(26, false);
                    if (Game.mode2 == 3) {
                        Entity.selected.setMode2((byte)3);
                    }
                    else {
                        Entity.selected.setMode2((byte)2);
                    }
                }
                Game.repositionNearby(Entity.selected);
                Game.computeHitBox((Entity)Entity.selected);
                switch (Entity.selected.action) {
                    case 2: {
                        new StringBuffer().append("").append(Game.getStatValue(2, Entity.selected.action2, 20)).toString();
                        break;
                    }
                    case 8: {
                        new StringBuffer().append("").append(Game.getStatValue(4, Entity.selected.action2, 10)).toString();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                Game.checkTriggers(10, Entity.selected.action, Entity.selected.action2, -1);
                // The placed unit becomes focused and the selection is cleared before setMode and
                // resetCamera run.
                Entity.focused = Entity.selected;
                Entity.selected = null;
                setMode((byte)0);
                resetCamera();
                if (Game.hasFlag(3, 17)) {
                    Game.setSlotFlag(3, 19, false);
                    Game.setSlotFlag(3, 17, false);
                }
            }
            return;
        }
    }
    
    /**
     * Removes the entry with id n and kind n2 and finishes the selected unit's placement; does
     * nothing when no unit is selected.
     */
    public static void removeEntry(final int n, final int n2) {
        if (Entity.selected == null) {
            return;
        }
        final int length = Entity.entryIds.length;
        boolean b = false;
        for (int i = 0; i < length; ++i) {
            if (Entity.entryIds[i] == n && Entity.entryKinds[i] == n2) {
                if (n2 == 8) {
                    // A kind-8 entry with a count above 1 is only decremented and kept. The arrays
                    // are rebuilt only when no such decrement happened.
                    if (Entity.entryCounts[i] > 1) {
                        b = true;
                        final byte[] entryCounts = Entity.entryCounts;
                        final int n4 = i;
                        --entryCounts[n4];
                        break;
                    }
                }
                else {
                    // For kinds other than 8, level3 takes the matching entry's count. addBank
                    // later reads the terrain stat at level3 - 1.
                    Entity.selected.level3 = Entity.entryCounts[i];
                }
            }
        }
        if (!b) {
            // Rebuilds the four parallel arrays one shorter without the matched row, so ids,
            // kinds, counts and values stay aligned by index.
            if (length > 1) {
                final byte[] array = new byte[length - 1];
                final byte[] array2 = new byte[length - 1];
                final byte[] array3 = new byte[length - 1];
                final byte[] array4 = new byte[length - 1];
                int n5 = 0;
                for (int j = 0; j < length; ++j) {
                    if (Entity.entryIds[j] == n && Entity.entryKinds[j] == n2) {
                        if (n2 == 2) {
                            Entity.selected.group = Entity.entryValues[j];
                        }
                    }
                    else {
                        array[n5] = Entity.entryIds[j];
                        array2[n5] = Entity.entryKinds[j];
                        array3[n5] = Entity.entryCounts[j];
                        array4[n5++] = Entity.entryValues[j];
                    }
                }
                Entity.entryIds = new byte[array.length];
                Entity.entryKinds = new byte[array.length];
                Entity.entryCounts = new byte[array.length];
                Entity.entryValues = new byte[array.length];
                System.arraycopy(array, 0, Entity.entryIds, 0, Entity.entryIds.length);
                System.arraycopy(array2, 0, Entity.entryKinds, 0, Entity.entryIds.length);
                System.arraycopy(array3, 0, Entity.entryCounts, 0, Entity.entryIds.length);
                System.arraycopy(array4, 0, Entity.entryValues, 0, Entity.entryIds.length);
            }
            else {
                // With one entry the arrays keep length one and the slot is overwritten with 100,
                // 100 and 0 instead of becoming empty. entryIds must hold at least one element
                // here.
                Entity.entryIds[0] = 100;
                Entity.entryKinds[0] = 100;
                Entity.entryCounts[0] = 0;
                if (n2 == 2) {
                    Entity.selected.group = Entity.entryValues[0];
                    Entity.entryValues[0] = -1;
                }
            }
        }
        Game.checkTriggers(30, -1, -1, -1);
        Entity.selected.setState(Entity.selected.typeCode());
        if (n2 == 2) {
            Entity.selected.setMode2(Entity.selected.group);
        }
        else {
            Entity.selected.setMode2((byte)4);
        }
        Game.computeHitBox((Entity)Entity.selected);
        Game.addBank(Game.getTerrainStat(typeToGroup(Entity.selected.action), Entity.selected.action2, Entity.selected.level3 - 1));
        fillTiles(Entity.selected.dotX, Entity.selected.posX, Entity.selected.updateElapsed(), Entity.selected.screenY, Entity.selected.level2);
        Game.repositionNearby(Entity.selected);
        Entity.focused = Entity.selected;
        Entity.selected = null;
        setMode((byte)0);
        resetCamera();
        Game.addEventFlag(48);
    }
    
    /**
     * Reports whether any entry with id n has kind 2; a null entryIds counts as none.
     */
    public static boolean hasAt(final int n, final int n2) {
        if (Entity.entryIds == null) {
            return false;
        }
        for (int i = 0; i < Entity.entryIds.length; ++i) {
            if (Entity.entryIds[i] == n && Entity.entryKinds[i] == 2) {
                return true;
            }
        }
        return false;
    }
    
    public static void cancelPlacement() {
        if (Entity.selected == null) {
            return;
        }
        Entity.selected.beginAction();
        int b;
        // Action 10 queues code 4 on cancel and every other action queues 3. The unit is
        // unregistered only after its message is queued.
        if (Entity.selected.action == 10) {
            b = 4;
        }
        else {
            b = 3;
        }
        Game.messageQueue.enqueue(Entity.selected.syncRecord.slots[0], b);
        unregisterEntity((Entity)Entity.selected);
        Entity.selected = null;
        setMode((byte)0);
        resetCamera();
    }
    
    public static void finishMove() {
        if (Entity.selected == null) {
            return;
        }
        // Keeps the current position and sets bit 0 of dirtyFlags. resetMove instead restores the
        // position saved at pick-up.
        Entity.selected.setMode2(Entity.selected.nextAction);
        fillTiles(Entity.selected.dotX, Entity.selected.posX, Entity.selected.updateElapsed(), Entity.selected.screenY, Entity.selected.level2);
        Entity.selected.setState(Entity.selected.typeCode());
        Game.repositionNearby(Entity.selected);
        Entity.selected = null;
        deselect();
        setMode((byte)0);
        resetCamera();
        Game.dirtyFlags |= 1;
    }
    
    public static void resetMove() {
        if (Entity.selected == null) {
            // With nothing selected the mode is still reset.
            setMode((byte)0);
            return;
        }
        // The position is restored before fillTiles, so the tiles freed at pick-up are marked
        // again at the original spot.
        Entity.selected.dotX = Entity.startX;
        Entity.selected.posX = Entity.startY;
        Entity.selected.setMode2(Entity.selected.nextAction);
        fillTiles(Entity.selected.dotX, Entity.selected.posX, Entity.selected.updateElapsed(), Entity.selected.screenY, Entity.selected.level2);
        Entity.selected.setState(Entity.selected.typeCode());
        // Only the reset path sets pendingAction to 1.
        Entity.selected.pendingAction = 1;
        Game.repositionNearby(Entity.selected);
        Entity.selected = null;
        deselect();
        setMode((byte)0);
        resetCamera();
    }
    
    private static void updateTileHistory(final int n, final int n2) {
        // The current tile becomes the previous one before recomputing, so hasMoved compares
        // against the tile of the last press or drag event.
        Entity.prevTileX = Entity.tileX;
        Entity.prevTileY = Entity.tileY;
        Entity.tileX = screenToIsoX(n + Game.cameraX2, n2 + Game.cameraY);
        Entity.tileY = screenToIsoY(n + Game.cameraX2, n2 + Game.cameraY);
    }
    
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
    private static void recordTouch(final int n, final int n2) {
        // Strict comparison: with lastTouchTime 1000 a tick at 1050 is skipped and one at 1051 is
        // stored.
        if (Entity.lastTouchTime + 50L < Game.lastTickTime) {
            Entity.lastTouchTime = Game.lastTickTime;
            Entity.touchX[0] = n;
            Entity.touchY[0] = n2;
        }
    }
    
    private static boolean withinBounds(final Entity entity, final int n, final int n2) {
        // The 20-pixel slack applies only to a unit with no owner, a kind other than -1, and the
        // intro shown. Edges are inclusive, and points holds left, top, right, bottom. For
        // example, points {100, 50, 140, 90} with slack accept x from 80 to 160.
        int margin = 0;
        if (entity.owner == null) {
            margin = 20;
        }
        if (entity.kind == -1 || !Game.isIntroShown()) {
            margin = 0;
        }
        if (n < entity.points[0] - margin) {
            return false;
        }
        if (n2 < entity.points[1] - margin) {
            return false;
        }
        if (n > entity.points[2] + margin) {
            return false;
        }
        if (n2 > entity.points[3] + margin) {
            return false;
        }
        return true;
    }
    
    private static boolean overlapsHitbox(final Entity entity, final int n, final int n2) {
        // Without a secondary animation, or with its frame at -1, there is no hitbox and the
        // result is false.
        if (entity.secondaryAnim != null && entity.secondaryAnim.frame != -1) {
            final int[] array = new int[4];
            entity.secondaryAnim.atlas.computeBox(array, entity.secondaryAnim.getCurrentFrame(), entity.secondaryAnim.offsetX, entity.secondaryAnim.offsetY);
            // Edges count as outside here, unlike withinBounds, which accepts them.
            if (n <= array[0] || n >= array[2] || n2 <= array[1] || n2 >= array[3]) {
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }
    
    private static Unit findUnitAt(final int n, final int n2) {
        // Scans from the highest active index down, so later entries in activeSprites win. Actions
        // 0, 11 and 13 are never picked.
        for (int i = Game.activeUnitCount - 1; i >= 0; --i) {
            final Entity entity;
            if (Game.activeSprites[i] != null && (entity = Game.activeSprites[i]).action != 0 && entity.action != 11 && entity.action != 13) {
                final int[] box;
                if ((((Unit)entity).isSpecial() || entity.action == 2) && (box = entity.frameSet.getBox(entity.spriteIndex)).length >= 6) {
                    final int n3 = entity.dotX - Game.cameraX2;
                    final int n4 = entity.posX - Game.cameraY;
                    box[0] += n3;
                    box[1] += n4;
                    box[2] += n3;
                    box[3] += n4;
                    if (Unit.isInsideRect(n, n2, box[0], box[1], box[2], box[3])) {
                        return (Unit)entity;
                    }
                }
                if (((Unit)entity).isOverBody(n, n2) || ((Unit)entity).isOverTop(n, n2) || ((Unit)entity).isOverBase(n, n2)) {
                    // A body, top or base hit on a non-special unit with a nonzero stance ends the
                    // search with null. Units at lower indices under the same point are then not
                    // considered.
                    if (((Unit)entity).stance != 0 && !((Unit)entity).isSpecial()) {
                        return null;
                    }
                    return (Unit)entity;
                }
                if (entity.action == 8 && ((Unit)entity).stance == 0 && Unit.isInsideRect(n, n2, entity.points[0], entity.points[1], entity.points[2], entity.points[3])) {
                    return (Unit)entity;
                }
            }
        }
        return null;
    }
    
    private static int extractTileField(final int n, final int n2, final int n3) {
        final int tileIndex = tileIndex(n2, n3);
        if (tileIndex < 0) {
            return -1;
        }
        // Maps selectors 0 to 4 onto neighbour directions 16, 2, 3, 0 and 1. An off-grid tile or
        // any other selector yields -1.
        switch (n) {
            case 0: {
                return getTileByte(neighborIndex(tileIndex, 16));
            }
            case 1: {
                return getTileByte(neighborIndex(tileIndex, 2));
            }
            case 2: {
                return getTileByte(neighborIndex(tileIndex, 3));
            }
            case 3: {
                return getTileByte(neighborIndex(tileIndex, 0));
            }
            case 4: {
                return getTileByte(neighborIndex(tileIndex, 1));
            }
            default: {
                return -1;
            }
        }
    }
    
    private static int extractField(final int n, final int n2) {
        if (n2 < 0) {
            return -1;
        }
        // Same mapping as extractTileField, but for a tile index already computed; a negative
        // index yields -1.
        switch (n) {
            case 0: {
                return getTileByte(neighborIndex(n2, 16));
            }
            case 1: {
                return getTileByte(neighborIndex(n2, 2));
            }
            case 2: {
                return getTileByte(neighborIndex(n2, 3));
            }
            case 3: {
                return getTileByte(neighborIndex(n2, 0));
            }
            case 4: {
                return getTileByte(neighborIndex(n2, 1));
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Refreshes rows 1 and 2 of grid[0].
     */
    static void refreshSlots() {
        refreshRow(1, 0);
        refreshRow(2, 0);
    }
    
    private static void refreshRow(final int n, final int n2) {
        for (int i = 0; i < Entity.grid[0][n].length; ++i) {
            final Unit unit;
            if ((unit = (Unit)Entity.grid[0][n][i]) != null) {
                final int tileIndex = tileIndex(unit.dotX, unit.posX);
                // Off-grid units, and units on a tile whose low byte is 1, get level true and
                // leave the tiles alone. Others refill their footprint: group 2 with a fixed 2,
                // groups 4 and 7 with updateElapsed(), other groups not at all.
                if (tileIndex < 0) {
                    unit.level = true;
                }
                else if ((getTileByIndex(tileIndex) & 0xFF) == 1) {
                    unit.level = true;
                }
                else {
                    unit.level = false;
                    if (unit.group == 2) {
                        fillTiles(unit.dotX, unit.posX, 2, unit.screenY, unit.level2);
                    }
                    else if (unit.group == 4 || unit.group == 7) {
                        if (unit.action == 8 && unit.currentRoute == 22 && (unit.spriteIndex == 18 || unit.spriteIndex == 19)) {
                            fillTilesArea(unit.dotX, unit.posX, unit.updateElapsed(), unit.screenY, unit.level2, false, true);
                        }
                        else {
                            fillTiles(unit.dotX, unit.posX, unit.updateElapsed(), unit.screenY, unit.level2);
                        }
                    }
                }
            }
        }
    }
    
    static void handlePress(final int n, final int n2) {
        // alarm is cleared before any early return, so every gesture starts as a tap.
        Entity.alarm = false;
        if (!Game.isIntroShown()) {
            return;
        }
        final int[] array = new int[4];
        array[0] = Game.frameData[3][22][2];
        array[1] = Game.frameData[3][22][3];
        array[2] = Game.frameData[3][22][5];
        array[3] = Game.frameData[3][22][6];
        if (Game.isInRect(n, n2, array)) {
            return;
        }
        final int cameraX2 = Game.cameraX2;
        final int cameraY = Game.cameraY;
        // Seeds the drag bounding box with the press point.
        Entity.minPosX = n;
        Entity.maxPosX = n;
        Entity.minPosY = n2;
        Entity.maxPosY = n2;
        updateTileHistory(n, n2);
        // Zeroing lastTouchTime lets recordTouch store the press point at once. -1 marks the slot
        // as empty until then.
        Entity.lastTouchTime = 0L;
        for (int i = 0; i < 1; ++i) {
            Entity.touchX[0] = -1;
            Entity.touchY[0] = -1;
        }
        recordTouch(n, n2);
        Entity.anchorX = worldToScreenX(n, n2);
        Entity.anchorY = worldToScreenY(n, n2);
        final int n7 = n + cameraX2;
        final int n8 = n2 + cameraY;
        switch (Entity.cycle) {
            case 0: {
                Entity entity = null;
                if ((Entity.hovered = findUnitAt(n, n2)) == null) {
                    for (int j = Game.activeUnitCount - 1; j >= 0; --j) {
                        final Entity entity2;
                        // In this fallback the last match of the downward scan wins, which is the
                        // lowest index. Stance-1 units are skipped.
                        if ((entity2 = Game.activeSprites[j]) != null && entity2.action == 8 && ((Unit)entity2).stance != 1 && withinBounds(entity2, n, n2)) {
                            Entity.hovered = (Unit)entity2;
                        }
                    }
                }
                if (Entity.hovered != null) {
                    Entity.counter = 0;
                }
                final int tileValue;
                if ((tileValue = getTileValue(n7, n8)) != -1) {
                    final int n9 = tileValue & 0xFF;
                    final int n11 = tileValue >> 16 & 0xFFFF;
                    // Pick the lowest-drawn decoration under the pointer
                    for (int k = Game.activeUnitCount - 1; k >= 0; --k) {
                        final Entity entity3;
                        if ((entity3 = Game.activeSprites[k]) != null && entity3.action == 13) {
                            if (entity3.secondaryAnim != null && entity3.secondaryAnim.frame != -1) {
                                if (withinBounds(entity3, n, n2) || overlapsHitbox(entity3, n, n2)) {
                                    if (entity == null) {
                                        entity = entity3;
                                    }
                                    else if (entity.posX < entity3.posX) {
                                        entity = entity3;
                                    }
                                }
                            }
                            else if (withinBounds(entity3, n, n2)) {
                                if (entity == null) {
                                    entity = entity3;
                                }
                                else if (entity.posX < entity3.posX) {
                                    entity = entity3;
                                }
                            }
                        }
                    }
                    // A tap on a tile whose low byte is 1 with no decoration under it either
                    // selects the tile's item or ends the press. Either way it leaves before busy
                    // is updated.
                    if (n9 == 1 && entity == null) {
                        if (Game.getTriggerState(136) == 0) {
                            return;
                        }
                        if (Game.isIntroShown() && Entity.hovered == null) {
                            // The cast keeps only the low 8 bits, so item ids of 128 and above
                            // turn negative and place nothing.
                            final byte item = (byte)n11;
                            // Structures are placed only when no item was selected before. The
                            // tapped item is recorded as pending either way.
                            if (Game.lastSelectedItem < 0 && item > -1) {
                                for (int l = 0; l < Game.itemPositions.length; ++l) {
                                    if ((getTileByIndex(Game.itemPositions[l]) >> 16 & 0xFFFF) == n11) {
                                        final int indexToScreenX = indexToScreenX(Game.itemPositions[l]);
                                        final int indexToScreenY = indexToScreenY(Game.itemPositions[l]);
                                        int n12 = 0;
                                        if (Game.itemTypes[l] == 5) {
                                            n12 = 0;
                                        }
                                        else if (Game.itemTypes[l] == 6) {
                                            n12 = 1;
                                        }
                                        Game.placeStructure(Game.tileGrid[3][33], n12, indexToScreenX, indexToScreenY);
                                    }
                                }
                                Game.markDirty();
                            }
                            Game.lastSelectedItem = item;
                            Game.selectionPending = 1;
                            break;
                        }
                        return;
                    }
                }
                break;
            }
            case 1: {
                Entity.anchorX = worldToScreenX(n, n2);
                Entity.anchorY = worldToScreenY(n, n2);
                if (Entity.selected == null) {
                    final Unit selected;
                    // focus takes priority over whatever unit is under the pointer.
                    if (Entity.focus != null) {
                        selected = Entity.focus;
                    }
                    else {
                        selected = findUnitAt(n, n2);
                    }
                    if (selected != null) {
                        Entity.selected = selected;
                        Game.computeHitBox((Entity)selected);
                        Entity.selected.setMode2((byte)5);
                        if (Game.getTriggerState(137) == 1) {
                            Game.checkTriggers(3, 1, -1, -1);
                        }
                        // The start position is kept for resetMove, which puts the unit back
                        // there.
                        Entity.startX = Entity.selected.dotX;
                        Entity.startY = Entity.selected.posX;
                        Entity.blockedFlag = false;
                        final int dotX = Entity.selected.dotX;
                        final int posX = Entity.selected.posX;
                        final int level2 = Entity.selected.level2;
                        final int tileIndex = tileIndex(dotX, posX);
                        // Free the tiles covered by the picked-up unit
                        if (tileIndex >= 0) {
                            for (int n13 = 0; n13 < level2; ++n13) {
                                // Clears a level2 by level2 square whose rows step back one
                                // columnStride each. With tileIndex 100, level2 2 and a stride of
                                // 10 the cleared indices are 100, 101, 90 and 91. finishMove and
                                // resetMove mark them again through fillTiles.
                                for (int n14 = n13 * Game.columnStride, n15 = 0; n15 < level2; ++n15) {
                                    setTile(tileIndex + n15 - n14, 0);
                                }
                            }
                        }
                        centerCameraOn(Entity.selected);
                    }
                }
                break;
            }
            case 2: {
                Entity.anchorX = worldToScreenX(n, n2);
                Entity.anchorY = worldToScreenY(n, n2);
                break;
            }
            default: {
                break;
            }
        }
        final Unit unit = Entity.selected;
        // busy is set only when the press lands on the selected unit itself. processInput then
        // tests the unit while dragging instead of panning.
        if (unit != null && (unit.isOverBody(n, n2) || unit.isOverTop(n, n2) || unit.isOverBase(n, n2))) {
            Game.markReady();
            Entity.busy = true;
            return;
        }
        Entity.busy = false;
    }
}
