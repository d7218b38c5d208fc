/**
 * Runs one map piece as a numbered state machine kept in group. setMode2 does each state's entry
 * work and starts timers, update and onTick advance and end them each frame, drawCountdown and the
 * draw helpers paint bars, sprites and a bubble animation built by isPassable, and finishTurn
 * reacts to activation by selecting, growing or paying out the piece. Owned pieces (type 1 with
 * frame set sprites[3][32] or route 32) share the static rank, maxRank and skipped, and draw and
 * isOffScreen write and read their state in the 24-byte saveBuffer with one layout. Payouts become
 * floating effects in a static pool of 20 parallel slots: spawn methods fill a slot, isAnimating
 * draws it and moves it from state 0 to 1 and from 2 to 3, and resumeAnimation collects, flies and
 * credits it before the slot is freed. A single static cursor is placed by setCursor or moveCursor
 * and drawn by updateCursor.
 */
public final class Unit extends Entity {
    /**
     * Created by refreshRow when the bit for currentRoute is set in GameState.activeBits,
     * repositioned by drawAura and drawn by keepInView; update advances it every frame.
     */
    Animation overlaySprite;
    /**
     * Footprint size in tiles: fillCells and updateTileHistory use it as the side of the covered
     * square, the preview plays animation radius - 1, and drawIcon uses frame radius - 3 of the
     * base plate.
     */
    int radius;
    /**
     * Starts at -1; the hover pick-up in update needs 0, and for type 8 units the base plate in
     * drawIcon also needs 0.
     */
    byte stance = -1;
    /**
     * The one shared cursor animation; setCursor and moveCursor rebuild it when shown and null it
     * when hidden, and updateCursor does nothing while it is null.
     */
    private static Animation cursorSprite;
    /**
     * 0 while the cursor is hidden and 1 while it is shown; setCursor keeps an existing 2, which
     * updateCursor counts once and turns back into 1 when Entity.ownerCode is 3.
     */
    public static byte cursorMode;
    /**
     * Cursor position in map coordinates; updateCursor subtracts the camera, except on screen 78
     * where it is used as it is.
     */
    static int cursorX;
    static int cursorY;
    /**
     * Taken from the configure data; while true, state 8 invalidates the unit and refreshes the
     * camera bounds if level3 is below maxLevel.
     */
    private boolean hasTarget;
    /**
     * Level of the piece: stored at byte 2 of its save record, used as the column offset in
     * isReady and applyCombatResult, and raised by one in finishTurn when an owned piece completes
     * state 3 at maxRank.
     */
    public byte level3;
    /**
     * Upper bound for level3 read from the configure data; type 2 units without the flag get 1.
     */
    public byte maxLevel;
    /**
     * setChildren(true) lowers it by one; the hover pick-up in update and the health bar in onTick
     * only act while it is 0.
     */
    byte lockCount = 0;
    /**
     * Static, so every owned piece shares one rank. resetState and the static block start it at 1,
     * setMode2 raises it on entering state 3, and isOffScreen takes that raise back for a save
     * made in state 3.
     */
    public static byte rank;
    /**
     * configure sets it to 3 for every owned piece; a rank at or above it makes finishTurn pay out
     * instead of starting another growth, and adds the 10% bonus in applyCombatResult.
     */
    public static byte maxRank;
    /**
     * Eleven bytes, rebuilt by resetState; finishTurn writes level3 into index 10.
     */
    public static byte[] saveSlots;
    /**
     * Record size multiplier: the production record starts at slotStride * 12, which is byte 12
     * with the value set in the static block.
     */
    private static byte slotStride;
    /**
     * Shared save image: the owned-piece record starts at byte 0 and the production record at byte
     * 12, both written by draw and read back by isOffScreen, so the two methods must keep the same
     * offsets.
     */
    public static byte[] saveBuffer;
    /**
     * Set to 1 every frame in state 4 by update, which reduces the bubble test there to the mode
     * and scene checks, and cleared by applyCombatResult.
     */
    private byte actingFlag;
    /**
     * Static flag shared by owned pieces: at 1 it lets state 4 pay out in finishTurn and show the
     * bubble 13 prompt, and setMode2 state 7 leaves the timer alone; applyCombatResult clears it
     * for route 32.
     */
    public static byte skipped;
    /**
     * Resized by setChildren to childCount entries; a large type 16 piece starts and ends its
     * state 7 timer only while it is not null.
     */
    Entity[] children;
    /**
     * Kind of the first child after setChildren(true), or -1 when there are none; while it is set,
     * holding the pointer on a type 2 unit forwards to grid[0][0][linkedId] instead of picking the
     * unit up.
     */
    byte linkedId = -1;
    /**
     * Target length for children: setChildren uses it both to grow and to compact the array, and
     * refreshType copies it into sync slot 19.
     */
    int childCount;
    /**
     * While true, each of the hit tests updateTileHistory, recordTouch and findUnitAt reports a
     * miss.
     */
    boolean disabled;
    /**
     * Last anchor code chosen by updateElapsed; state 1 and unlisted types in state 4 return it
     * unchanged, so it can carry a value from an earlier state.
     */
    private int anchorType;
    /**
     * Extra layer that configure builds for type 2 when its sprite has frames; update advances it
     * every frame.
     */
    private Animation extraSprite;
    /**
     * Built in setMode2 states 2 and 3 for units other than type 1, from sprites[3][47] with
     * animation radius - 1; in state 3 isPassable may take the bubble anchor from its current
     * frame.
     */
    Animation previewSprite;
    /**
     * When set and GameState.mode is not 3, refreshType copies the unit's state into its values
     * array as shorts.
     */
    TreeNode syncRecord;
    /**
     * Sprite id and frame of the badge drawn over the unit; -1 means no badge, and configure sets
     * both for type 2 from data[3] and data[4].
     */
    private int badgeId = -1;
    private int badgeFrame = -1;
    /**
     * Reset to 0 by applyCombatResult and mirrored into sync slot 20 by refreshType.
     */
    int xpGain;
    /**
     * One-shot request: the next update invalidates the unit, marks a redraw and sets it back to
     * 0.
     */
    byte pendingAction;
    /**
     * Flight target per effect kind as {x, y}; resumeAnimation flies state 2 effects toward it and
     * isAnimating places the new kind 2 overlay there.
     */
    private static int[][] stateTable;
    /**
     * The effect pool: every static array from here to effectStartXTable is indexed by one of 20
     * slots, and a slot is in use while effectBodies holds an Animation there; this array holds
     * the overlay that moves with the body.
     */
    static Animation[] effectSprites = new Animation[20];
    /**
     * One particle emitter per slot, created with each effect; it is updated and drawn only while
     * the slot is in state 2.
     */
    private static ParticleSystem[] effectEmitters = new ParticleSystem[20];
    /**
     * Main animation per slot; the spawn methods take the first null entry, and resetEffect sets
     * it back to null to free the slot.
     */
    static Animation[] effectBodies = new Animation[20];
    /**
     * Amount credited when the effect is collected in state 4 or by think.
     */
    private static int[] effectValue = new int[20];
    /**
     * Position per slot: map coordinates while the effect waits in states 0 and 1, screen
     * coordinates once snapshotEffect has copied the body's position for the flight.
     */
    private static int[] effectX = new int[20];
    private static int[] effectY = new int[20];
    /**
     * Horizontal drift chosen at placement; while the body animation plays, each placeEffect step
     * moves the effect by drift >> 2 pixels.
     */
    private static int[] effectDrift = new int[20];
    private static int[] effectSlot = new int[20];
    /**
     * State per slot: 0 intro animation, 1 waiting to be collected, 2 flying toward its stateTable
     * target, 3 blinking, 4 credited and freed; resetEffect sets -1.
     */
    static byte[] effectState = new byte[20];
    /**
     * Wall-clock time at which the slot entered state 1, used for the automatic collection after
     * 4000 ms.
     */
    private static long[] effectStartTime = new long[20];
    /**
     * Reward kind: 0 goes to addWinnings, 1 to advanceDistance, 2 to scrollHorizontal, 3 to
     * scrollVertical and 5 to addBalance; 4 and 6 credit nothing, and 4 also holds its slot in
     * state 4 for a while.
     */
    private static byte[] effectKind = new byte[20];
    /**
     * Milliseconds of flight in state 2, and a count of resumeAnimation calls in state 3.
     */
    private static int[] effectTimer = new int[20];
    /**
     * Set by a kind 6 spawn; the first state 1 pass of a kind 6 effect shows the cursor over it
     * and clears the flag.
     */
    private static byte effectFlag = 0;
    /**
     * Start point of the flight, taken by snapshotEffect and read each frame of state 2.
     */
    private static int[] effectStartY = new int[20];
    private static int[] effectStartXTable = new int[20];

    /**
     * Writes this piece into saveBuffer: an owned piece fills the record at offset 0, a large
     * piece the record at offset 12, and level3 then goes to byte 2 of the record chosen last; a
     * unit that is neither still writes level3 into byte 2 of the first record.
     */
    final void draw() {
        if (this == null) {
            return;
        }
        // Record layout: rank or production row, state, level, then the start time from byte 3.
        int offset = 0;
        if (isOwnedPiece()) {
            offset = 0;
            saveBuffer[0] = rank;
            saveBuffer[1] = group;
            // The start time takes the bytes from 3 on, and isOffScreen reads it back from the
            // same place.
            Display2.writeLong(saveBuffer, 3, startTime);
        }
        // If both tests held, offset stays at 12, so the level byte goes into the production
        // record.
        if (isLargeKind()) {
            offset = slotStride * 12;
            // The production record stores GameState.activeRow in place of rank.
            saveBuffer[offset] = (byte) GameState.activeRow;
            saveBuffer[offset + 1] = group;
            Display2.writeLong(saveBuffer, offset + 3, startTime);
        }
        saveBuffer[offset + 2] = level3;
    }

    /**
     * Restores this piece from saveBuffer, mirroring draw, and only when Display2.loadRecord finds
     * the named record; each branch ends in setMode2 with the saved state, so that state's entry
     * work (timers, sprites, cells) runs again.
     */
    final void isOffScreen() {
        if (Display2.loadRecord("KEYATTRACTION") == null) {
            return;
        }
        int offset = 0;
        if (isOwnedPiece()) {
            offset = 0;
            // A save made in state 3 already counts the rank raised on entering that state, so it
            // resumes in state 2 one rank lower; setMode2(2) then checks the stored start time and
            // may move on to state 3 again. Rank 3 saved in state 3 becomes rank 2 in state 2.
            if (saveBuffer[1] == 3) {
                saveBuffer[1] = 2;
                saveBuffer[0]--;
            }
            rank = saveBuffer[0];
            spriteIndex = rank - 1;
            // Same cycle rule configure uses for route 32: connected at rank 1 gives cycle 1,
            // otherwise 0.
            if (GameState.isConnected() && rank == 1) {
                cycle2 = 1;
            } else {
                cycle2 = 0;
            }
            // A piece saved in state 4 at rank 3 sets skipped, so finishTurn can pay it out.
            if (saveBuffer[1] == 4 && rank == 3) {
                skipped = 1;
            } else if (saveBuffer[1] == 4 && rank == 3) {
                Entity.selectedId = 1;
            }
            // startTime must be read before setMode2, whose state 2 branch compares it with
            // accumulatedTimeMs.
            startTime = Display2.readLong(saveBuffer, 3);
            setMode2(saveBuffer[1]);
        }
        if (isLargeKind()) {
            offset = slotStride * 12;
            // activeRow must be restored before the duration lookup and before setMode2, since
            // both index table 6 by it.
            GameState.activeRow = saveBuffer[offset];
            startTime = Display2.readLong(saveBuffer, offset + 3);
            // A zero start time with a production row of 0 or more starts a new countdown here. A
            // stat of 30 gives 30000 ms, and the group is forced to 7.
            if (startTime == 0 && saveBuffer[offset] > -1) {
                startTime = GameState.accumulatedTimeMs;
                duration = GameState.getTable(6)[GameState.activeRow][3] * 1000;
                duration2 = duration;
                saveBuffer[offset + 1] = 7;
            }
            setMode2(saveBuffer[offset + 1]);
        }
        // The level comes from byte 2 of the last record read, matching draw.
        level3 = saveBuffer[offset + 2];
    }

    /**
     * Starts the shared piece state for a new game: skipped 0, rank 1, a fresh eleven-byte
     * saveSlots, no pending cancel or selection, and the unit at grid[0][1][6] back in state 4 at
     * level 0; the cast throws ClassCastException if that cell holds another Entity type.
     */
    static void resetState() {
        skipped = 0;
        rank = 1;
        saveSlots = null;
        Entity.cancelCode = -1;
        Entity.selectedId = -1;
        saveSlots = new byte[11];
        ((Unit) Entity.grid[0][1][6]).level3 = 0;
        ((Unit) Entity.grid[0][1][6]).setMode2((byte) 4);
    }

    /**
     * Per-frame logic: runs the one-shot pendingAction, then the work of the current state (bubble
     * prompts, preview animation, the growth request in Entity.selectedId), then the
     * hover-and-hold pick-up, and last advances all animations.
     */
    final void update() {
        if (pendingAction == 1) {
            pendingAction = 0;
            invalidate();
            GameState.markRedraw();
        }
        switch (group) {
            case 2:
                if (previewSprite != null) {
                    previewSprite.update();
                }
                if (Entity.focus != null) {
                    GameState.markRedraw();
                }
                if (isActionDue()) {
                }
                break;
            case 3:
                // Keeps bubble 37 up for the whole of state 3; the first call builds it, and once
                // onTick has set alerted later calls only reposition it.
                isPassable(37);
                if (previewSprite != null) {
                    previewSprite.update();
                }
                // An owned piece at maxRank in state 3 sets skipped, so its next activation in
                // state 4 pays out.
                if (type == 1) {
                    elapsed = 0;
                    if (isOwnedPiece() && rank == maxRank) {
                        skipped = 1;
                    }
                }
                break;
            case 4:
                actingFlag = 1;
                if (type == 2) {
                    // With actingFlag just set to 1 and type known to be 2, the test reduces to
                    // mode 5 and either connected or scene 68; offline in any other scene it gives
                    // 0, and no bubble is shown.
                    if ((!GameState.isConnected() && (GameState.isConnected() || GameState.currentScene != 68) || GameState.mode != 5 || type != 2 || actingFlag != 1 ? 0 : 1) != 0) {
                        isPassable(13);
                    }
                    drawAura();
                }
                // Entity.selectedId 1 asks an owned piece to grow: below maxRank it enters state 2
                // to start the timer, drops the bubble and clears the request, and at rank 1 the
                // focus is cleared as well; at maxRank the request stays set.
                if (type == 1 && isOwnedPiece()) {
                    if (Entity.selectedId == 1) {
                        if (rank == 1) {
                            setMode2((byte) 2);
                            beginTurn();
                            GameState.markRedraw();
                            Entity.selectedId = -1;
                            Entity.focus = null;
                        } else if (rank < maxRank) {
                            setMode2((byte) 2);
                            beginTurn();
                            GameState.markRedraw();
                            Entity.selectedId = -1;
                        }
                    }
                    if (GameState.isConnected() && GameState.mode == 5 && isOwnedPiece() && skipped == 1) {
                        isPassable(13);
                    }
                }
                // Only a type 8 unit with colorIndex 9 counts as moving; it then leaves render
                // group 2 for group 1.
                if (updateMoving() && renderGroup == 2) {
                    renderGroup = 1;
                }
                break;
            case 5:
                if (type == 2) {
                    drawAura();
                }
                break;
            case 7: {
                if (type == 2) {
                    drawAura();
                }
                isActionDue();
                break;
            }
            case 0:
            case 1:
            case 6:
            default:
                break;
        }
        // Hover-and-hold pick-up for connected units in state 4 or 7; break clickBlock leaves
        // without picking anything up.
        clickBlock:
        {
            if ((group == 4 || group == 7) && GameState.isConnected()) {
                Unit unit = this;
                int target = 0;
                // Entity.counter only grows while the earlier tests hold, because && stops at the
                // first false, so the pointer must rest on this unit for more than 1000 ms of
                // frame time; it is reset when the pick-up goes ahead, when a linked unit is
                // forwarded and when lockCount refuses.
                if (Entity.hovered == unit && unit.stance == 0 && !Entity.alarm && (Entity.counter += Display2.frameDelta) > 1000) {
                    if (Entity.hovered.type == 8) {
                        target = 1;
                    } else if (Entity.hovered.type == 2) {
                        // A linked unit passes the hold on to the entity in grid[0][0][linkedId],
                        // but only while that entity's action is not 0.
                        if (Entity.hovered.linkedId != -1) {
                            Entity entity;
                            if ((entity = Entity.grid[0][0][Entity.hovered.linkedId]).action != 0) {
                                Entity.updateUnit(entity);
                                Entity.counter = 0;
                            }
                        } else if (Entity.hovered.lockCount == 0) {
                            // Status 137 blocks units whose colorIndex is not 0 and status 136
                            // blocks all; the same pair of tests guards the health bar in onTick.
                            if (GameState.statusOf(137) == 1 && unit.colorIndex != 0 || GameState.statusOf(136) == 1) {
                                break clickBlock;
                            }
                            target = 1;
                        } else {
                            Entity.counter = 0;
                        }
                    }
                }
                if (target != 0) {
                    Entity.paused2 = true;
                    Entity.counter = 0;
                    Entity.focus = Entity.hovered;
                    // The keypad move start: the focus is picked up at its screen position.
                    MenuScreen.exitScreen();
                    Entity.hovered = null;
                }
            }
        }
        // Animations advance every frame whatever the state; drawing happens in onTick,
        // drawCountdown, keepInView and drawAt.
        if (secondaryAnim != null) {
            secondaryAnim.update();
        }
        if (overlaySprite != null) {
            overlaySprite.update();
        }
        if (anim != null) {
            anim.update();
        }
        if (extraSprite != null) {
            extraSprite.update();
        }
    }

    /**
     * Enters state newGroup and does its entry work, keeping the state being left in nextAction.
     * Some branches call setMode2 again (6 goes on to 8, 8 to 4, and a timer that has already run
     * out in 2 or 7 moves on), so one call can pass through several states. Each pass ends with
     * setFlag(3) unless Entity.cycle is 1, except the early return for large pieces in state 8.
     */
    public final void setMode2(byte newGroup) {
        nextAction = this.group;
        this.group = newGroup;
        switch (this.group) {
            case 0:
            default:
                break;
            case 1:
                setRenderGroup((byte) 4);
                GameState.clearColor |= 1;
                // refreshRow takes screen coordinates, hence the camera subtraction.
                refreshRow(posX - GameState.camX, posY - GameState.camY);
                break;
            case 2:
                // The cells under the footprint get anchor code 2, the same code updateElapsed
                // gives for state 2.
                Entity.fillCells(posX, posY, 2, screenY, radius);
                if (type != 1) {
                    setRenderGroup((byte) 3);
                }
                if (type == 1) {
                    actionCode3 = 3;
                    nextAction2 = 99;
                    if (isOwnedPiece()) {
                        // Resuming a timer, as after isOffScreen: the duration is column 38 of
                        // table 3 at rank 1 and column 39 for later ranks below maxRank, in
                        // seconds times 1000, so 20 gives 20000 ms; if that time has already
                        // passed the piece moves on to state 3.
                        if (startTime != 0) {
                            if (rank < 2) {
                                duration = GameState.getTable(3)[colorIndex][38] * 1000;
                                duration2 = duration;
                            } else if (rank < maxRank) {
                                duration = GameState.getTable(3)[colorIndex][39] * 1000;
                                duration2 = duration;
                            }
                            if (GameState.accumulatedTimeMs - startTime > duration2) {
                                setMode2((byte) 3);
                            }
                        } else if (rank < 2) {
                            startTime = GameState.accumulatedTimeMs;
                            duration = GameState.getTable(3)[colorIndex][38] * 1000;
                            duration2 = duration;
                        } else if (rank < maxRank) {
                            startTime = GameState.accumulatedTimeMs;
                            duration = GameState.getTable(3)[colorIndex][39] * 1000;
                            duration2 = duration;
                        }
                    }
                } else {
                    startAction((byte) 3, (byte) 99);
                }
                // The preview plays animation radius - 1, so a unit of radius 2 plays animation 1.
                if (type != 1) {
                    previewSprite = new Animation();
                    previewSprite.setSprite(GameState.sprites[3][47]);
                    positionSprite(previewSprite, posX, posY);
                    previewSprite.setAnimation(radius - 1, -1);
                }
                GameState.clearColor |= 1;
                break;
            case 3:
                // In mode 5, channel 9 plays unless channel 0 is current.
                if (GameState.mode == 5 && !GameState.isCurrentChannel(0)) {
                    GameState.selectChannel(9);
                }
                if (Entity.focus == this) {
                    Entity.deselect();
                }
                Entity.fillCells(posX, posY, 2, screenY, radius);
                GameState.clearColor |= 1;
                if (type != 1) {
                    setRenderGroup((byte) 3);
                }
                if (type == 2 && !GameState.isConnected()) {
                    frameSet.getFrameData(spriteIndex);
                }
                refreshRow(posX - GameState.camX, posY - GameState.camY);
                if (type != 1) {
                    previewSprite = new Animation();
                    previewSprite.setSprite(GameState.sprites[3][47]);
                    positionSprite(previewSprite, posX, posY);
                    previewSprite.setAnimation(radius - 1, -1);
                }
                // Entering state 3 is where an owned piece's shared rank goes up; finishTurn then
                // reads the new rank to pick the sprite and channel.
                if (type == 1 && isOwnedPiece()) {
                    rank++;
                }
                break;
            case 4:
                refreshRow(posX - GameState.camX, posY - GameState.camY);
                // Type 8 units on route 22 with sprite 18 or 19 take the fillCells variant with
                // the two extra flags; the rest use the code from updateElapsed, which is 5 for
                // most types in state 4.
                if (type == 8 && currentRoute == 22 && (spriteIndex == 18 || spriteIndex == 19)) {
                    Entity.fillCells(posX, posY, updateElapsed(), screenY, radius, false, true);
                } else {
                    Entity.fillCells(posX, posY, updateElapsed(), screenY, radius);
                }
                // Back in state 4, a type 1 unit's timer is cleared so the next state 2 or 7
                // starts a fresh one, and Entity.refreshPending is cleared with it.
                if (type == 1) {
                    startTime = 0;
                    elapsed = 0;
                    Entity.refreshPending = false;
                }
                // A large type 16 piece also clears its timer, alerted flag and bubble when it
                // returns to state 4.
                if (type == 16 && isLargeKind()) {
                    startTime = 0;
                    elapsed = 0;
                    alerted = false;
                    beginTurn();
                }
                break;
            case 5:
                setRenderGroup((byte) 4);
                break;
            case 6:
                setMode2((byte) 8);
                break;
            case 7:
                // Arriving from state 5 does nothing here, so no timer is started or checked.
                if (nextAction != 5) {
                    if (type == 1 && isOwnedPiece()) {
                        actionCode3 = 4;
                        nextAction2 = 99;
                        // While skipped is 1 the timer is left alone. The time is column 40 of
                        // table 3 in seconds, cut by the difficulty percent in column 12 of table
                        // 20: values 30 and 20 give 30000 - 6000 = 24000 ms.
                        if (skipped == 0) {
                            int baseTime = 1000 * GameState.getTable(3)[colorIndex][40];
                            int scaledTime = baseTime - baseTime * GameState.getTable(20)[GameState.difficulty][12] / 100;
                            if (startTime != 0) {
                                duration = scaledTime;
                                duration2 = duration;
                                // A timer that has already run out sets skipped and goes straight
                                // back to state 4.
                                if (GameState.accumulatedTimeMs - startTime > duration2) {
                                    skipped = 1;
                                    setMode2((byte) 4);
                                }
                            } else {
                                startTime = GameState.accumulatedTimeMs;
                                duration = scaledTime;
                                duration2 = duration;
                            }
                        }
                    } else if (type == 1) {
                        actionCode3 = 4;
                        nextAction2 = 99;
                    } else if (type == 16 && isLargeKind()) {
                        // Without children a large piece waits in state 7 with no timer; with them
                        // it runs the table 6 time for GameState.activeRow and moves to state 8
                        // when that has passed.
                        if (children != null) {
                            actionCode3 = 8;
                            nextAction2 = 99;
                            if (startTime != 0) {
                                duration = GameState.getTable(6)[GameState.activeRow][3] * 1000;
                                duration2 = duration;
                                if (GameState.accumulatedTimeMs - startTime > duration2) {
                                    setMode2((byte) 8);
                                }
                            } else {
                                startTime = GameState.accumulatedTimeMs;
                                duration = GameState.getTable(6)[GameState.activeRow][3] * 1000;
                                duration2 = duration;
                            }
                        }
                    } else {
                        startAction((byte) 8, (byte) 99);
                    }
                    GameState.clearColor |= 1;
                }
                break;
            case 8: {
                // Large type 16 pieces stay in state 8, while other units go on to 4, and show
                // bubble 20 when connected in mode 5; the return skips the setFlag(3) at the end.
                if (type == 16 && isLargeKind()) {
                    if (GameState.isConnected() && GameState.mode == 5) {
                        isPassable(20);
                        alerted = true;
                    }
                    return;
                }
                Unit unit = this;
                // While hasTarget is set and the level is below maxLevel, type 1 and type 2 units
                // are invalidated and the camera bounds are refreshed around the unit.
                if (hasTarget && unit.level3 < unit.maxLevel) {
                    Entity entity = unit;
                    switch (unit.type) {
                        case 1:
                        case 2:
                            entity.invalidate();
                            break;
                    }
                    GameState.updateCameraBounds(entity);
                    if (unit.level3 == unit.maxLevel) {
                        unit.hasTarget = false;
                    }
                }
                // Other units pass through state 8 into 4 and then report event 34 with their
                // type, level and color.
                setMode2((byte) 4);
                GameState.triggerEvents(34, type, level3, colorIndex);
                GameState.clearColor |= 1;
                break;
            }
        }
        if (Entity.cycle != 1) {
            GameState.setFlag(3);
        }
    }

    /**
     * Draws the per-state extras each tick and ends timers that are visibly done: a timer counts
     * as done 500 ms before its duration, or when startTime equals accumulatedTimeMs - duration2.
     */
    final void onTick() {
        switch (group) {
            case 2:
                if (type == 1) {
                    drawProgressBar(posX, posY, radius);
                    // Route 32 pieces go to state 3 500 ms early: with a duration of 20000 the
                    // switch happens once elapsed reaches 19500.
                    if (currentRoute == 32 && (elapsed >= duration - 500 || startTime == GameState.accumulatedTimeMs - duration2)) {
                        setMode2((byte) 3);
                        return;
                    }
                }
                break;
            case 3:
                // Sets alerted once the bubble exists, so isPassable stops rebuilding it and
                // advances it instead.
                if (secondaryAnim != null && !alerted) {
                    alerted = true;
                    return;
                }
                break;
            case 4:
                // Render group 4 draws through render; any other group draws anim at the unit's
                // position.
                if (renderGroup == 4) {
                    render();
                } else if (anim != null) {
                    positionSprite(anim, posX, posY);
                    anim.draw();
                }
                // The health bar shows only for the hovered unit with no link and no lock, and not
                // while Entity.alarm is set.
                if (Entity.hovered == this && !Entity.alarm && Entity.hovered.linkedId == -1) {
                    if (GameState.statusOf(137) == 1 && colorIndex != 0 || GameState.statusOf(136) == 1) {
                        // Leaving the switch here also skips the bubble 13 check below.
                        break;
                    }
                    if (Entity.hovered.lockCount == 0) {
                        drawHealthBar(posX, posY, radius);
                    }
                }
                if (type == 1 && isOwnedPiece() && level3 >= maxLevel && GameState.isConnected() && GameState.mode == 5 && isOwnedPiece() && skipped == 1) {
                    isPassable(13);
                    return;
                }
                break;
            case 7:
                if (Entity.hovered == this && !Entity.alarm && Entity.hovered.linkedId == -1) {
                    if (GameState.statusOf(137) == 1 && colorIndex != 0 || GameState.statusOf(136) == 1) {
                        // As in state 4, this break also skips the sprite, the bubble and both
                        // timer checks of state 7.
                        break;
                    }
                    if (Entity.hovered.lockCount == 0) {
                        drawHealthBar(posX, posY, radius);
                    }
                }
                // Large type 16 pieces draw no sprite here.
                if (type != 16 || !isLargeKind()) {
                    drawSprite(posX, posY, radius);
                }
                if (secondaryAnim != null) {
                    syncBubble();
                    if (!alerted) {
                        alerted = true;
                    }
                }
                // && binds tighter than ||, so refreshPending only guards the exact start-time test,
                // not the elapsed test.
                if (type == 1 && isOwnedPiece() && (elapsed >= duration - 500 || startTime == GameState.accumulatedTimeMs - duration2 && !Entity.refreshPending)) {
                    skipped = 1;
                    setMode2((byte) 4);
                    Entity.selectedId = 1;
                }
                // A large piece with children ends state 7 by showing bubble 20 and moving to
                // state 8.
                if (type == 16 && isLargeKind() && children != null && (elapsed >= duration - 500 || startTime == GameState.accumulatedTimeMs - duration2)) {
                    isPassable(20);
                    setMode2((byte) 8);
                }
                break;
            case 8:
                if (type == 16 && isLargeKind()) {
                    if (GameState.isConnected() && GameState.mode == 5) {
                        isPassable(20);
                    }
                    if (secondaryAnim != null) {
                        syncBubble();
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Second drawing pass by state: a full render in states 1 and 5, progress bars while a timer
     * runs, and the bubble through syncBubble; the returns end the pass once the state's extra has
     * been drawn.
     */
    final void drawCountdown() {
        switch (group) {
            case 1:
                render();
                return;
            case 2:
                if (previewSprite != null && GameState.isConnected()) {
                    drawProgressBar(posX, posY, radius);
                    return;
                }
                break;
            case 3:
                if (secondaryAnim != null) {
                    syncBubble();
                    return;
                }
                break;
            case 4:
                if (secondaryAnim != null) {
                    syncBubble();
                    if (!alerted) {
                        alerted = true;
                        return;
                    }
                }
                break;
            case 5:
                render();
                return;
            case 7:
                if (type == 16 && isLargeKind()) {
                    // A large piece's progress bar sits 100 pixels above its position.
                    drawProgressBar(posX, posY - 100, radius);
                }
                if (type == 1 && isOwnedPiece()) {
                    // An owned piece's bar is drawn at half its y, posY >> 1, so posY 300 gives
                    // 150.
                    drawProgressBar(posX, posY >> 1, radius);
                } else if (type != 16 || !isLargeKind()) {
                    drawSprite(posX, posY, radius);
                }
                if (secondaryAnim != null) {
                    syncBubble();
                    if (!alerted) {
                        alerted = true;
                    }
                }
                break;
            case 8:
                if (secondaryAnim != null) {
                    syncBubble();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the route overlay if refreshRow has built it; its position comes from refreshRow or
     * drawAura.
     */
    public final void keepInView() {
        if (overlaySprite != null) {
            overlaySprite.draw();
        }
    }

    /**
     * Draws the bubble where it already is: x and y are written back as read, so only the draw has
     * an effect. secondaryAnim is read without a null test, so every caller checks it first.
     */
    private void syncBubble() {
        Animation secondary = this.secondaryAnim;
        int x = this.secondaryAnim.x;
        int y = this.secondaryAnim.y;
        int newX = x;
        Animation sprite = secondary;
        secondary.x = newX;
        sprite.y = y;
        this.secondaryAnim.draw();
    }

    final void loadAnimations() {
        super.loadAnimations();
    }

    /**
     * Fills the unit from one data row whose layout depends on newType. Types 1 and 16: [1] route,
     * [2] base sprite, [3] cycle, [4] flag for the maxLevel in [5], [6] radius. Type 2: [1] to [3]
     * as before with [3] also the badge sprite, [4] badge frame base, [5] and [6] extra sprite and
     * frame base, [13] and [14] flag and maxLevel, [15] radius. Type 8: [1] and [2] route and
     * sprite, [17] radius. Every path ends in render group 2.
     */
    public final void configure(int[] data, int slot, byte newType, byte color, byte level) {
        this.type = newType;
        colorIndex = color;
        switch (newType) {
            case 1:
            case 16:
                // Type 1 starts at level 0 and type 16 at the given level.
                if (this.type == 1) {
                    this.level3 = 0;
                } else {
                    this.level3 = level;
                }
                // A route already set, for instance by a restore, is kept; only -1 is replaced.
                if (currentRoute == -1) {
                    currentRoute = data[1];
                }
                if (newType == 4) {
                    spriteIndex = data[2];
                } else if (spriteIndex == -1) {
                    // The sprite follows the level as base + level - 1: a type 16 at level 3 with
                    // base 10 uses 12, and a type 1 at level 0 uses base - 1.
                    spriteIndex = data[2] + (this.level3 - 1);
                }
                // Offline an owned piece shows sprite 2; connected, route 32 pieces show the
                // sprite for their rank.
                if (!GameState.isConnected()) {
                    if (isOwnedPiece()) {
                        spriteIndex = 2;
                    }
                } else if (currentRoute == 32) {
                    spriteIndex = rank - 1;
                }
                cycle2 = data[3];
                if (currentRoute == 32) {
                    if (GameState.isConnected() && rank == 1) {
                        cycle2 = 1;
                    } else {
                        cycle2 = 0;
                    }
                }
                radius = data[6];
                hasTarget = data[4] == 1;
                if (hasTarget) {
                    maxLevel = (byte) data[5];
                }
                if (1 == newType) {
                    childCount = 0;
                }
                if (3 == newType) {
                    childCount = 0;
                }
                break;
            case 2:
                this.level3 = 1;
                currentRoute = data[1];
                spriteIndex = data[2];
                cycle2 = data[3];
                radius = data[15];
                hasTarget = data[13] == 1;
                if (hasTarget) {
                    maxLevel = (byte) data[14];
                } else {
                    maxLevel = 1;
                }
                childCount = 0;
                // data[3] serves as both the cycle and the badge sprite; a negative value means no
                // badge.
                if (data[3] >= 0) {
                    badgeId = data[3];
                    badgeFrame = data[4] + (this.level3 - 1);
                }
                // The extra layer is built only when its sprite has frames.
                if (data[5] >= 0 && GameState.sprites[3][data[5]].frameCount != 0) {
                    extraSprite = new Animation();
                    int spriteId = data[5];
                    int frame = data[6] + (this.level3 - 1);
                    extraSprite.setSprite(GameState.sprites[3][spriteId]);
                    extraSprite.setFrameIndex(frame);
                }
                break;
            case 8:
                // Type 8 keeps a route and sprite that are already set and takes both from the
                // data only when both are -1.
                if (currentRoute == -1 && spriteIndex == -1) {
                    currentRoute = data[1];
                    spriteIndex = data[2];
                }
                cycle2 = 0;
                radius = data[17];
                break;
            default:
                break;
        }
        // Every owned piece gets maxRank 3.
        if (this.type == 1 && isOwnedPiece()) {
            if (this.level3 > 0) {
                maxRank = 3;
                rank = 3;
            } else {
                maxRank = 3;
            }
        }
        setRenderGroup((byte) 2);
    }

    public final byte typeCode() {
        return 2;
    }

    /**
     * True only for type 8 with colorIndex 9; every other type, listed or not, gives false.
     */
    public final boolean updateMoving() {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 16:
                break;
            case 8:
                if (colorIndex == 9) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Tile hit test for screen point (x, y): the point is moved into map coordinates by the
     * camera, and it hits when its column lies in originX to originX + span and its row in originY
     * - span to originY. With radius 2 and origin column 5, row 5, columns 5 and 6 and rows 4 and
     * 5 count.
     */
    public final boolean updateTileHistory(int x, int y) {
        if (disabled) {
            return false;
        }
        int camX = GameState.camX;
        int camY = GameState.camY;
        int originX = Entity.columnAt(posX, posY);
        int originY = Entity.rowAt(posX, posY);
        int targetX = Entity.columnAt(x + camX, y + camY);
        int targetY = Entity.rowAt(x + camX, y + camY);
        int span = radius - 1;
        int top = originY - span;
        if (targetX >= originX && targetX <= originX + span && targetY >= top && targetY <= top + span) {
            return true;
        }
        return false;
    }

    /**
     * Hit test against the bubble, only while alerted and a bubble exists: the current frame's
     * bounds at the bubble position are shifted by the sprite's x and y offsets and tested with
     * inclusive edges.
     */
    public final boolean recordTouch(int x, int y) {
        if (disabled) {
            return false;
        }
        int offsetX = 0;
        int offsetY = 0;
        int frame = 0;
        if (alerted && secondaryAnim != null) {
            if (alerted) {
                frame = secondaryAnim.currentFrame();
                int elementIndex = secondaryAnim.animType;
                int frameIndex = secondaryAnim.frameIndex;
                offsetX = secondaryAnim.sprite.getOffsetX(elementIndex, frameIndex);
                offsetY = secondaryAnim.sprite.getOffsetY(elementIndex, frameIndex);
            }
            int[] bounds = new int[4];
            secondaryAnim.sprite.getFrameBounds(bounds, frame, secondaryAnim.x, secondaryAnim.y);
            bounds[0] += offsetX;
            bounds[1] += offsetY;
            bounds[2] += offsetX;
            bounds[3] += offsetY;
            return inRect(x, y, bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        return false;
    }

    /**
     * Hit test against the unit sprite: each frame of spriteIndex gives x, y, width and height
     * relative to the unit's screen position, and the point hits if it lies in any of them. With
     * spriteIndex -1 there are no frames and the result is false.
     */
    public final boolean findUnitAt(int x, int y) {
        if (disabled) {
            return false;
        }
        int count = 0;
        int baseX = posX - GameState.camX;
        int baseY = posY - GameState.camY;
        int[] box = new int[4];
        if (frameSet == null) {
            frameSet = null;
        }
        if (spriteIndex != -1) {
            count = frameSet.frameCount(spriteIndex);
        }
        for (int index = 0; index < count; index++) {
            frameSet.readFrame(spriteIndex, index, box, 0);
            int left = baseX + box[0];
            int top = baseY + box[1];
            int w = box[2];
            int h = box[3];
            int ww = w;
            int hh = top;
            // 1 only when left <= x <= left + w and top <= y <= top + h; for a box at left 10 with
            // width 20, x 30 hits and x 31 misses.
            if ((x < left ? 0 : x > left + ww ? 0 : y < hh ? 0 : y > hh + h ? 0 : 1) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive on all four edges: a point on the border counts as inside.
     */
    static boolean inRect(int x, int y, int minX, int minY, int maxX, int maxY) {
        if (x < minX) {
            return false;
        }
        if (x > maxX) {
            return false;
        }
        if (y < minY) {
            return false;
        }
        if (y > maxY) {
            return false;
        }
        return true;
    }

    /**
     * Handles activation of the unit: after the scene and status guards, type and state decide
     * whether it is selected, starts growing or producing, or pays out. Unlabelled breaks out of
     * the type switch and break inner reach the Entity.select below, while break outer skips it.
     * Afterwards a unit still in state 3 is completed (events 33 and 30, back to state 4), and the
     * camera bounds are refreshed unless an early return was taken.
     */
    public final void finishTurn() {
        if (GameState.currentScene == 68) {
            return;
        }
        if (GameState.statusOf(136) == 1) {
            return;
        }
        if (GameState.statusOf(137) == 1 && colorIndex != 0) {
            return;
        }
        outer:
        {
            inner:
            switch (type) {
                case 1:
                    if (isOwnedPiece()) {
                        // State 3 of an owned piece is a finished growth step: the sprite follows
                        // the new rank, a piece at maxRank gains a level, credits getIconId
                        // through addBalance and stores the level in saveSlots[10], and ranks 2
                        // and 3 play channel 11 or 5 and report event 34.
                        if (group == 3) {
                            invalidate();
                            spriteIndex = rank - 1;
                            if (rank > 1) {
                                cycle2 = 0;
                            }
                            if (rank >= maxRank) {
                                level3++;
                                GameState.addBalance(getIconId());
                                saveSlots[10] = level3;
                            }
                            if (rank == 2 || rank == 3) {
                                if (rank == 2) {
                                    GameState.selectChannel(11);
                                } else if (rank == 3) {
                                    GameState.selectChannel(5);
                                }
                                invalidate();
                                GameState.triggerEvents(34, 16, rank, colorIndex);
                            }
                        } else if (group == 2) {
                            if (rank == 2) {
                                // This break only leaves the type switch, so the piece is
                                // selected.
                                break;
                            }
                        } else {
                            if (group == 7) {
                                break;
                            }
                            // In state 4 below maxRank the piece asks to grow: Entity.canAct
                            // decides. On success it is selected with cancelCode 1 and state 29 at
                            // rank 1 or 32 otherwise becomes active; on refusal the selection is
                            // cleared and the camera refresh is skipped.
                            if (group == 4) {
                                if (rank < maxRank) {
                                    if (Entity.canAct(this)) {
                                        Entity.select(this);
                                        Entity.cancelCode = 1;
                                        if (rank == 1) {
                                            GameState.setActiveSimple(29, true);
                                            break outer;
                                        }
                                        if (rank < maxRank) {
                                            GameState.setActiveSimple(32, true);
                                        }
                                        break outer;
                                    } else {
                                        Entity.clearSelection();
                                        return;
                                    }
                                }
                                // At maxRank with skipped set the piece pays out through
                                // applyCombatResult and enters state 7 to time the next round.
                                if (skipped == 1) {
                                    GameState.triggerEvents(21, 6, -1, -1);
                                    applyCombatResult();
                                    setMode2((byte) 7);
                                    beginTurn();
                                    invalidate();
                                }
                            }
                        }
                    }
                    break outer;
                case 2: {
                    Unit unit = this;
                    switch (group) {
                        case 0:
                        case 1:
                        case 5:
                        case 6:
                        default:
                            break;
                        case 2:
                            Entity.select(this);
                            if (type == 2) {
                                Entity.defaultSub = 1;
                            }
                            break;
                        case 3:
                            GameState.scheduleLoad(22);
                            // Starts a kind 5 effect; for a type 2 unit its value is getIconId,
                            // and the amount 1 only has to pass the above-zero test.
                            overlapsHitbox(unit, 5, 1);
                            if (type == 2) {
                                Entity.defaultSub = 0;
                            }
                            if (type == 2 && !GameState.isConnected()) {
                                frameSet.getFrameData(spriteIndex);
                                if (!GameState.isConnected() && GameState.currentScene == 54) {
                                    GameState.triggerEvents(3, 1, -1, -1);
                                }
                            }
                            break;
                        case 4:
                        case 7:
                            if (GameState.statusOf(137) == 1) {
                                return;
                            }
                            // Once a bubble has been shown (alerted), activation pays out as an
                            // owned piece at maxRank does; before that it only selects the unit.
                            if (alerted) {
                                GameState.triggerEvents(21, colorIndex, -1, -1);
                                applyCombatResult();
                                setMode2((byte) 7);
                                beginTurn();
                                invalidate();
                                break;
                            }
                            Entity.selectUnit(this, true);
                            break;
                    }
                    break outer;
                }
                case 8:
                    // Activating a type 8 unit clears the selection only when the cell under it
                    // has cell type 1.
                    if (Entity.cellType(Entity.cellAt(posX, posY)) == 1) {
                        Entity.clearSelection();
                    }
                    break outer;
                case 16:
                    if (!isLargeKind()) {
                        return;
                    }
                    switch (group) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        default:
                            // break inner leaves the type switch itself, so these states also
                            // reach the Entity.select below.
                            break inner;
                        case 4:
                            if (GameState.isConnected()) {
                                Entity.select(this);
                                GameState.setActiveSimple(35, true);
                            }
                            break;
                        case 7:
                            Entity.select(this);
                            GameState.setActiveSimple(36, true);
                            break;
                        case 8: {
                            // Collects production: the table 6 row chosen by activeRow gives the
                            // amounts in columns 1 and 2, paid as a kind 0 effect (winnings) and a
                            // kind 1 effect (distance); event 28 reports the row plus one before
                            // activeRow is cleared to -1.
                            int bonusA = GameState.getTable(6)[GameState.activeRow][1];
                            int bonusB = GameState.getTable(6)[GameState.activeRow][2];
                            overlapsHitbox(this, 0, bonusA);
                            withinBounds((Entity) this, 1, bonusB);
                            setMode2((byte) 4);
                            Entity.clearSelection();
                            GameState.triggerEvents(28, GameState.activeRow + 1, -1, -1);
                            GameState.activeRow = -1;
                            break;
                        }
                    }
                    break outer;
                default:
                    break outer;
            }
            // Reached only through the unlabelled breaks above.
            Entity.select(this);
        }
        // Any unit still in state 3 here completes it: render group 2, events 33 and 30, a new
        // bubble on the next prompt, and state 4 with no selection.
        if (group == 3) {
            setRenderGroup((byte) 2);
            GameState.triggerEvents(33, type, colorIndex, -1);
            GameState.triggerEvents(30, -1, -1, -1);
            if (GameState.isConnected() && type != 16 && !isOwnedPiece()) {
                Entity.select(this);
            }
            beginTurn();
            setMode2((byte) 4);
            Entity.clearSelection();
        }
        GameState.updateCameraBounds(this);
    }

    /**
     * Drops the bubble and clears alerted, so the next isPassable builds a new one.
     */
    public final void beginTurn() {
        secondaryAnim = null;
        alerted = false;
    }

    public final void toSeconds(int value) {
        isPassable(value);
    }

    /**
     * Shows bubble animation code from sprites[3][39] at the unit, or keeps the current bubble
     * placed. Until alerted is set each call builds a fresh bubble playing code; afterwards a
     * finished bubble moves on to its next animation. The anchor comes from the last two entries
     * of the frame data, halved in y for owned pieces, the box's top middle for large pieces, and
     * no higher than a limit line for other units.
     */
    void isPassable(int code) {
        // Prompt 13 does not replace a bubble already playing 20 or 21.
        if (code == 13 && secondaryAnim != null && (secondaryAnim.animType == 20 || secondaryAnim.animType == 21)) {
            return;
        }
        int[] box = frameSet.getFrameData(spriteIndex);
        if (group == 3 && previewSprite != null && previewSprite.sprite.getFrameData(spriteIndex) != null) {
            // The preview plays animation radius - 1 (see update): its shown frame gives the box.
            box = previewSprite.sprite.getFrameData(previewSprite.currentFrame());
        }
        if (!alerted) {
            secondaryAnim = new Animation();
            secondaryAnim.setSprite(GameState.sprites[3][39]);
            secondaryAnim.setAnimation(code, 1);
            if (type == 1 && isOwnedPiece()) {
                // Owned pieces: x from the next-to-last entry and y from half the last, so entries
                // 40 and 60 put the bubble at posX + 40, posY + 30.
                positionSprite(secondaryAnim, posX + box[box.length - 2], posY + (box[box.length - 1] >> 1));
                return;
            }
            if (type == 16 && isLargeKind()) {
                // Middle of the box: - binds tighter than >>, so this is box[0] + (box[2] -
                // box[0]) / 2; for 10 and 50 that is 30.
                int centerX = box[0] + (box[2] - box[0] >> 1);
                int topY = box[1];
                positionSprite(secondaryAnim, posX + centerX, posY + topY);
                return;
            }
            int[] bounds = new int[4];
            // Only the bubble's height is taken from these bounds; limitY is layerData[3][22][6]
            // plus that height, and an anchor y smaller than limitY is moved to limitY.
            secondaryAnim.sprite.getFrameBounds(bounds, secondaryAnim.currentFrame(), secondaryAnim.x, secondaryAnim.y);
            int limitY = GameState.layerData[3][22][6] + (bounds[3] - bounds[1]);
            if (posY + box[box.length - 1] < limitY) {
                positionSprite(secondaryAnim, posX + box[box.length - 2], limitY);
                return;
            }
            positionSprite(secondaryAnim, posX + box[box.length - 2], posY + box[box.length - 1]);
            return;
        }
        if (alerted) {
            // After the first play ends the bubble goes on to code + 1 with -1 as the second
            // argument, so 13 becomes 14; code 21 keeps itself.
            if (secondaryAnim.isFinished()) {
                if (code == 21) {
                    secondaryAnim.setAnimation(code, -1);
                } else {
                    secondaryAnim.setAnimation(code + 1, -1);
                }
            }
            if (type == 1 && isOwnedPiece()) {
                positionSprite(secondaryAnim, posX + box[box.length - 2], posY + (box[box.length - 1] >> 1));
                return;
            }
            if (type == 16 && isLargeKind()) {
                int centerX = box[0] + (box[2] - box[0] >> 1);
                int topY = box[1];
                positionSprite(secondaryAnim, posX + centerX, posY + topY);
                return;
            }
            int[] bounds = new int[4];
            secondaryAnim.sprite.getFrameBounds(bounds, secondaryAnim.currentFrame(), secondaryAnim.x, secondaryAnim.y);
            int limitY = GameState.layerData[3][22][6] + (bounds[3] - bounds[1]);
            if (posY + box[box.length - 1] < limitY) {
                positionSprite(secondaryAnim, posX + box[box.length - 2], limitY);
                return;
            }
            positionSprite(secondaryAnim, posX + box[box.length - 2], posY + box[box.length - 1]);
        }
    }

    private void drawAura() {
        if (overlaySprite != null) {
            positionSprite(overlaySprite, posX, posY - (group == 5 ? 8 : 0));
        }
    }

    /**
     * The bonus gained by the current level: from level 2 on it is the table value at level3 - 1
     * minus the one at level3 - 2, so values 10 and 25 give 15 at level 2; level 1 gives the first
     * value itself.
     */
    final int getIconId() {
        if (level3 > 1) {
            return GameState.getBonus(Entity.typeToGroup(type), colorIndex, level3 - 1) - GameState.getBonus(Entity.typeToGroup(type), colorIndex, level3 - 2);
        }
        return GameState.getBonus(Entity.typeToGroup(type), colorIndex, level3 - 1);
    }

    /**
     * Invalidates the unit and refreshes the camera bounds with Entity.ready true for that call
     * only, then drops the bubble, the animation and the frame set.
     */
    final void beginAction() {
        Entity entity = this;
        invalidate();
        Entity.ready = true;
        GameState.updateCameraBounds(entity);
        Entity.ready = false;
        entity.secondaryAnim = null;
        entity.anim = null;
        entity.frameSet = null;
    }

    /**
     * Picks the cell anchor code for the current state and stores it in anchorType: 2 in state 2,
     * 3 in state 5, by type in state 4 (5 for types 1 to 7 and 14, 7 or 6 for 8 and 16 by
     * updateMoving, 4 for 10), and -1 for states 0, 3, 6, 7 and any other; state 1 and other types
     * in state 4 return the stored value.
     */
    public final int updateElapsed() {
        switch (group) {
            case 1:
                break;
            case 2:
                anchorType = 2;
                break;
            case 4:
                switch (type) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 14:
                        anchorType = 5;
                        return anchorType;
                    case 8:
                    case 16:
                        anchorType = updateMoving() ? 7 : 6;
                        return anchorType;
                    case 10:
                        anchorType = 4;
                        return anchorType;
                    default:
                        return anchorType;
                }
            case 5:
                anchorType = 3;
                break;
            case 6:
            case 7:
            default:
                return -1;
        }
        return anchorType;
    }

    /**
     * Resizes children to childCount. Adding keeps the old entries at their indices, so childCount
     * must be at least the old length; removing packs the non-null entries to the front, takes
     * linkedId from the first, lowers lockCount, and needs at least one entry left when childCount
     * is above 0. Both paths raise flag 1.
     */
    public final void setChildren(boolean remove) {
        if (!remove) {
            if (children == null) {
                children = new Entity[childCount];
            } else {
                Entity[] saved = new Entity[children.length];
                for (int i = 0; i < children.length; i++) {
                    saved[i] = children[i];
                }
                children = null;
                children = new Entity[childCount];
                for (int i = 0; i < saved.length; i++) {
                    children[i] = saved[i];
                }
            }
        } else {
            if (childCount == 0) {
                children = null;
                linkedId = -1;
            } else {
                // [A, null, B] with childCount 2 becomes [A, B], and linkedId becomes A's kind.
                Entity[] saved = new Entity[childCount];
                int i = 0;
                for (int j = 0; j < children.length; j++) {
                    if (children[j] != null) {
                        saved[i] = children[j];
                        i++;
                    }
                }
                children = null;
                children = new Entity[childCount];
                for (int j = 0; j < saved.length; j++) {
                    children[j] = saved[j];
                }
                linkedId = children[0].kind;
            }
            lockCount--;
        }
        GameState.setFlag(1);
    }

    /**
     * Base power for the current level: owned pieces read table 3 from column 27 and others table
     * 2 from column 40, offset by level3 - 1, so level 2 reads column 28 or 41.
     */
    public final int isReady() {
        Unit unit = this;
        if (isOwnedPiece()) {
            return ((int[][]) GameState.gameData[3])[unit.colorIndex][27 + unit.level3 - 1];
        }
        return ((int[][]) GameState.gameData[2])[unit.colorIndex][40 + unit.level3 - 1];
    }

    /**
     * Pays out a round: power gains 10% at maxRank plus the difficulty percent in column 7 of
     * table 20, and defense the percent in column 8. With power 50, defense 40 and percents 20 and
     * 10 at maxRank this gives 50 + 5 + 10 = 65 and 40 + 4 = 44, paid as a kind 0 and a kind 1
     * effect. An active bet on this color may then end the round, and the round flags are cleared.
     */
    private void applyCombatResult() {
        int power = isReady();
        // For units that are not owned, defense is the value getFrameIndex returns.
        int defense = getFrameIndex();
        int bonus = 0;
        if (rank >= maxRank) {
            bonus++;
        }
        int powerPct = GameState.getTable(20)[GameState.difficulty][7];
        int defensePct = GameState.getTable(20)[GameState.difficulty][8];
        if (isOwnedPiece()) {
            // Owned pieces take defense from column 30 + level3 - 1 of table 3; the power read
            // here is the same value isReady gave.
            power = ((int[][]) GameState.gameData[3])[colorIndex][27 + level3 - 1];
            defense = ((int[][]) GameState.gameData[3])[colorIndex][30 + level3 - 1];
        }
        GameState.selectChannel(24);
        int powerGain = power * powerPct / 100;
        int defenseGain = defense * defensePct / 100;
        // Integer division rounds down for these positive values: power 15 at maxRank adds 15 * 10
        // / 100 = 1.
        int totalPower = power + power * (bonus * 10) / 100 + powerGain;
        int totalDefense = defense + defenseGain;
        overlapsHitbox(this, 0, totalPower);
        withinBounds((Entity) this, 1, totalDefense);
        if (GameState.betIndex == 1 && GameState.isBetActive(colorIndex, (byte) 1)) {
            GameState.endRound(true);
        }
        xpGain = 0;
        actingFlag = 0;
        if (currentRoute == 32) {
            skipped = 0;
        }
    }

    /**
     * Sets pending value 1 for slot with amount and advances the distance by kind; channel 13
     * plays unless state 29 is active.
     */
    public static void extractTileField(int kind, int slot, int amount) {
        if (!GameState.isActive(29)) {
            GameState.selectChannel(13);
        }
        GameState.setPending((byte) 1, slot, amount);
        MenuScreen.advanceDistance(kind);
    }

    /**
     * Chance roll: index -1 fails and offline passes. Otherwise the rate for kind 1, 2 or any
     * other is column 12, 14 or 16 of table 19 at row level, plus the difficulty bonus in column
     * 11 of table 20. A total of 0 or less fails and 100 or more passes; in between the roll
     * passes when random(0, 110) % 11 is below chance / 10 + 1, so a total of 35 needs a remainder
     * of 0 to 3.
     */
    public static boolean computeOffset(int index, int kind, int level) {
        if (index == -1) {
            return false;
        }
        if (!GameState.isConnected()) {
            return true;
        }
        int rate;
        if (kind == 1) {
            rate = GameState.getTable(19)[level][12];
        } else if (kind == 2) {
            rate = GameState.getTable(19)[level][14];
        } else {
            rate = GameState.getTable(19)[level][16];
        }
        int chance;
        if ((chance = rate + GameState.getTable(20)[GameState.difficulty][11]) <= 0) {
            return false;
        }
        if (chance >= 100) {
            return true;
        }
        if (Display2.random(0, 110) % 11 < chance / 10 + 1) {
            return true;
        }
        return false;
    }

    /**
     * Maps an effect kind to the body animation: 0 and 5 to 2, 1 and 4 to 0, 2 to 3, 3 to 5, 6 to
     * 6, and anything else to -1.
     */
    private static int tryStep(int value) {
        int result = -1;
        if (value == 0) {
            result = 2;
        } else if (3 == value) {
            result = 5;
        } else if (2 == value) {
            result = 3;
        } else if (4 == value) {
            result = 0;
        } else if (6 == value) {
            result = 6;
        } else if (5 == value) {
            result = 2;
        } else if (1 == value) {
            result = 0;
        }
        return result;
    }

    /**
     * Starts an effect worth 1 on target in the first free slot. Kinds 4 and 6 count a tile in
     * Entity.tileCounts[slot] and use sprites[1][47], others sprites[3][39]; the body plays
     * animation 6 for kind 6 and statAt(slot, 3) otherwise. It also arms the deferredCountdown
     * that kind 4 waits on in state 4.
     */
    static void spawnEffect(Entity target, int kind, int amount, int slot, int extra1, int extra2) {
        if (target == null) {
            return;
        }
        Sprite anim;
        if (kind == 4) {
            Entity.tileCounts[slot]++;
            anim = GameState.sprites[1][47];
        } else if (kind == 6) {
            Entity.tileCounts[slot]++;
            anim = GameState.sprites[1][47];
        } else {
            anim = GameState.sprites[3][39];
        }
        if (anim == null) {
            return;
        }
        // The first free slot is taken; with all 20 in use the effect is dropped.
        int index = -1;
        for (int i = 0; i < effectBodies.length; i++) {
            if (effectBodies[i] == null) {
                index = i;
                effectBodies[i] = new Animation();
                effectBodies[i].setSprite(anim);
                break;
            }
        }
        if (index == -1) {
            return;
        }
        effectSprites[index] = new Animation();
        effectSprites[index].setSprite(GameState.sprites[3][0]);
        effectSprites[index].setAnimation(0, 1);
        effectEmitters[index] = ParticleSystem.create(1, 2000, 200, -100, 100, -100, 100, 0, 200, 200);
        if (kind == 6) {
            effectBodies[index].setAnimation(tryStep(kind), 1);
            effectFlag = 1;
        } else {
            effectBodies[index].setAnimation(Entity.statAt(slot, 3), 1);
        }
        // The target's y is reduced by the y offset of the body animation's last frame before
        // placement, and placeEffect adds 24 to x.
        int span = effectBodies[index].sprite.getFrameCount(effectBodies[index].animType);
        int offsetY = effectBodies[index].sprite.getOffsetY(effectBodies[index].animType, span - 1);
        placeEffect(index, target.posX, target.posY - offsetY, 1, true);
        effectValue[index] = 1;
        effectKind[index] = (byte) kind;
        effectState[index] = 0;
        effectTimer[index] = 0;
        // Kind 4 effects wait in state 4 until deferredCountdown counts down from 10.
        GameState.deferredFlag = true;
        GameState.deferredCountdown = 10;
    }

    /**
     * Starts an effect of kind 1, credited through advanceDistance, worth amount on target with
     * body animation 0; an amount of 0 or less or a null target does nothing, and channel 24 plays
     * before the free-slot search.
     */
    static void withinBounds(Entity target, int kind, int amount) {
        if (amount <= 0) {
            return;
        }
        if (target == null) {
            return;
        }
        GameState.selectChannel(24);
        Sprite anim;
        if ((anim = GameState.sprites[1][17]) == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < effectBodies.length; i++) {
            if (effectBodies[i] == null) {
                index = i;
                effectBodies[i] = new Animation();
                effectBodies[i].setSprite(anim);
                break;
            }
        }
        if (index == -1) {
            return;
        }
        effectSprites[index] = new Animation();
        effectSprites[index].setSprite(GameState.sprites[3][0]);
        effectSprites[index].setAnimation(0, 1);
        effectEmitters[index] = ParticleSystem.create(1, 2000, 200, -100, 100, -100, 100, 0, 200, 200);
        effectBodies[index].setAnimation(tryStep(1), 1);
        int span = effectBodies[index].sprite.getFrameCount(effectBodies[index].animType);
        int offsetY = effectBodies[index].sprite.getOffsetY(effectBodies[index].animType, span - 1);
        placeEffect(index, target.posX, target.posY - offsetY, 1, true);
        effectValue[index] = amount;
        effectKind[index] = 1;
        effectState[index] = 0;
        effectTimer[index] = 0;
    }

    /**
     * Starts an effect of the given kind worth amount on target: kinds 0, 3 and 4 use
     * sprites[1][19], 2 and 5 sprites[1][17], and others sprites[3][39], with the body playing
     * tryStep(kind).
     */
    static void overlapsHitbox(Entity target, int kind, int amount) {
        if (amount <= 0) {
            return;
        }
        if (target == null) {
            return;
        }
        Sprite anim;
        if (kind == 0 || kind == 3) {
            anim = GameState.sprites[1][19];
        } else if (kind == 5) {
            anim = GameState.sprites[1][17];
        } else if (kind == 2) {
            anim = GameState.sprites[1][17];
        } else if (kind == 4) {
            anim = GameState.sprites[1][19];
        } else {
            anim = GameState.sprites[3][39];
        }
        if (anim == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < effectBodies.length; i++) {
            if (effectBodies[i] == null) {
                index = i;
                effectBodies[i] = new Animation();
                effectBodies[i].setSprite(anim);
                break;
            }
        }
        if (index == -1) {
            return;
        }
        effectSprites[index] = new Animation();
        effectSprites[index].setSprite(GameState.sprites[3][0]);
        effectSprites[index].setAnimation(0, 1);
        effectEmitters[index] = ParticleSystem.create(1, 2000, 200, -100, 100, -100, 100, 0, 200, 200);
        effectBodies[index].setAnimation(tryStep(kind), 1);
        int span = effectBodies[index].sprite.getFrameCount(effectBodies[index].animType);
        int offsetY = effectBodies[index].sprite.getOffsetY(effectBodies[index].animType, span - 1);
        placeEffect(index, target.posX, target.posY - offsetY, 1, true);
        // For kind 5 on a type 1 or type 2 target the value is the target's getIconId, not amount.
        if (target.type == 2 && kind == 5) {
            effectValue[index] = target.getIconId();
        } else if (target.type == 1 && kind == 5) {
            effectValue[index] = target.getIconId();
        } else {
            effectValue[index] = amount;
        }
        effectKind[index] = (byte) kind;
        effectState[index] = 0;
        effectTimer[index] = 0;
    }

    /**
     * Starts a kind 5 effect, credited through addBalance, worth amount on unit; it is shifted
     * right by radius * 24 pixels (72 for radius 3), its drift is kept apart from earlier slots,
     * and channel 13 plays.
     */
    static void placeActor(Unit unit, int kind, int amount) {
        if (amount <= 0) {
            return;
        }
        if (unit == null) {
            return;
        }
        GameState.selectChannel(13);
        Sprite anim;
        if ((anim = GameState.sprites[1][17]) == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < effectBodies.length; i++) {
            if (effectBodies[i] == null) {
                index = i;
                effectBodies[i] = new Animation();
                effectBodies[i].setSprite(anim);
                break;
            }
        }
        if (index == -1) {
            return;
        }
        effectSprites[index] = new Animation();
        effectSprites[index].setSprite(GameState.sprites[3][0]);
        effectSprites[index].setAnimation(0, 1);
        effectEmitters[index] = ParticleSystem.create(1, 2000, 200, -100, 100, -100, 100, 0, 200, 200);
        effectBodies[index].setAnimation(tryStep(5), 1);
        int span = effectBodies[index].sprite.getFrameCount(effectBodies[index].animType);
        int offsetY = effectBodies[index].sprite.getOffsetY(effectBodies[index].animType, span - 1);
        moveEffect(index, unit.posX, unit.posY - offsetY, unit.radius, true, 5);
        effectValue[index] = amount;
        effectKind[index] = 5;
        effectState[index] = 0;
        effectTimer[index] = 0;
    }

    /**
     * Places or steps an effect with kind -1, which takes a plain random drift.
     */
    private static void placeEffect(int index, int x, int y, int step, boolean place) {
        moveEffect(index, x, y, step, place, -1);
    }

    /**
     * With place true, puts the effect at (x + step * 24, y) in map coordinates and picks its
     * drift; with place false, x and y are ignored and the stored position moves by the drift
     * while the body animation plays. Both sprites then get the screen position.
     */
    private static void moveEffect(int index, int x, int y, int step, boolean place, int kind) {
        if (place) {
            effectX[index] = x + step * 24;
            effectY[index] = y;
            setSpritePos(effectBodies[index], effectX[index], effectY[index]);
            setSpritePos(effectSprites[index], effectX[index], effectY[index]);
            int drift;
            // Kinds other than 0 and 5 take the drift from -9 to 9 as Display2.random gives it.
            if (kind != 0 && kind != 5) {
                drift = Display2.random(-9, 9);
            } else {
                drift = Display2.random(-9, 9);
                // Keep this drift different from the ones of earlier slots.
                for (int other = 0; other < index; other++) {
                    if (effectDrift[other] == drift) {
                        do {
                            // A clashing drift steps up and wraps from above 3 to -3: a clash at 7
                            // becomes -3 and then counts up until it differs.
                            if (++drift > 3) {
                                drift = -3;
                            }
                        } while (effectDrift[other] == drift);
                    }
                }
            }
            effectDrift[index] = drift;
            return;
        }
        if (!effectBodies[index].isFinished()) {
            // >> 2 rounds toward minus infinity: a drift of 9 moves 2 pixels per step, and -9
            // moves -3.
            effectX[index] += effectDrift[index] >> 2;
        }
        setSpritePos(effectBodies[index], effectX[index], effectY[index]);
        setSpritePos(effectSprites[index], effectX[index], effectY[index]);
    }

    /**
     * Map to screen by subtracting the camera; a null sprite is skipped.
     */
    private static void setSpritePos(Animation sprite, int x, int y) {
        if (sprite == null) {
            return;
        }
        int localX = x - GameState.camX;
        int localY = y - GameState.camY;
        sprite.x = localX;
        sprite.y = localY;
    }

    /**
     * Gets the body's transformed frame bounds at its screen position and subtracts the first two
     * values from the last two, giving x, y, width and height for GameState.isInRect.
     */
    private static int[] isBlockedIndex(int index) {
        int[] box = new int[4];
        int speed = effectBodies[index].frameIndex;
        int variant = effectBodies[index].variant;
        int frame = effectBodies[index].animType;
        effectBodies[index].sprite.getTransformedFrameBounds(box, frame, speed, effectBodies[index].x, effectBodies[index].y, variant);
        box[2] -= box[0];
        box[3] -= box[1];
        return box;
    }

    /**
     * Credits every live effect at once and frees its slot, without the flight. GameState.phase is 1 only
     * while this runs. Kinds 4 and 6 credit nothing here.
     */
    public static void think() {
        GameState.phase = 1;
        if (effectBodies != null) {
            for (int i = 0; i < effectBodies.length; i++) {
                if (effectBodies[i] != null) {
                    if (effectKind[i] == 0) {
                        GameState.addWinnings(effectValue[i]);
                    } else if (effectKind[i] == 1) {
                        MenuScreen.advanceDistance(effectValue[i]);
                    } else if (effectKind[i] == 2) {
                        MenuScreen.scrollHorizontal(effectValue[i]);
                    } else if (effectKind[i] == 3) {
                        MenuScreen.scrollVertical(effectValue[i]);
                    } else if (effectKind[i] == 5) {
                        GameState.addBalance(effectValue[i]);
                    }
                    // The slot is freed at once even for kind 4, without the deferredCountdown
                    // wait of state 4.
                    resetEffect(i);
                }
            }
        }
        GameState.phase = 0;
    }

    // GameState.activateSelected credits every effect in flight (think) unless this is true, so it is true when no effect is in flight.
    final boolean isPrepared() {
        if (effectBodies != null) {
            for (int i = 0; i < effectBodies.length; i++) {
                if (effectBodies[i] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    // No state of the game is named by it; it does nothing.
    final void prepare() {
    }

    // No state of the game is named by it; it does nothing.
    final void updateAttack() {
    }

    // Leaving the map (GameState paint step 3) clears what step 2 draws for Unit, the pending cursor (S Npc.clearAll beside Npc.pendingCount/processPending = cursorMode/updateCursor).
    static void releaseAll() {
        cursorMode = 0;
        cursorSprite = null;
    }

    // The cheat starts a kind-1 effect worth amount as withinBounds does, at a map point instead of a target.
    static void showEffect(int amount, int x, int y) {
        if (amount <= 0) {
            return;
        }
        GameState.selectChannel(24);
        Sprite anim;
        if ((anim = GameState.sprites[1][17]) == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < effectBodies.length; i++) {
            if (effectBodies[i] == null) {
                index = i;
                effectBodies[i] = new Animation();
                effectBodies[i].setSprite(anim);
                break;
            }
        }
        if (index == -1) {
            return;
        }
        effectSprites[index] = new Animation();
        effectSprites[index].setSprite(GameState.sprites[3][0]);
        effectSprites[index].setAnimation(0, 1);
        effectEmitters[index] = ParticleSystem.create(1, 2000, 200, -100, 100, -100, 100, 0, 200, 200);
        effectBodies[index].setAnimation(tryStep(1), 1);
        int span = effectBodies[index].sprite.getFrameCount(effectBodies[index].animType);
        int offsetY = effectBodies[index].sprite.getOffsetY(effectBodies[index].animType, span - 1);
        placeEffect(index, x, y - offsetY, 1, true);
        effectValue[index] = amount;
        effectKind[index] = 1;
        effectState[index] = 0;
        effectTimer[index] = 0;
    }

    /**
     * Starts the flight: copies the body's screen position into effectX, effectY and the start
     * tables and resets the timer, so from here on the effect's coordinates are screen
     * coordinates.
     */
    private static void snapshotEffect(int index) {
        int x = effectBodies[index].x;
        int y = effectBodies[index].y;
        effectX[index] = x;
        effectY[index] = y;
        effectTimer[index] = 0;
        effectStartXTable[index] = effectX[index];
        effectStartY[index] = effectY[index];
    }

    /**
     * Frees a slot by nulling its body and setting the other values to -1 and the timer to 0;
     * effectSprites and effectEmitters keep their entries.
     */
    private static void resetEffect(int index) {
        effectBodies[index] = null;
        effectKind[index] = -1;
        effectValue[index] = -1;
        effectX[index] = -1;
        effectY[index] = -1;
        effectDrift[index] = -1;
        effectSlot[index] = -1;
        effectState[index] = -1;
        effectStartTime[index] = -1;
        effectTimer[index] = 0;
    }

    /**
     * Advances the effects outside drawing: emitters of flying effects, collection of waiting ones
     * in state 1, the flight position in state 2, the blink count in state 3 and crediting in
     * state 4. It returns true right after a collection, so at most one effect is collected per
     * call.
     */
    static boolean resumeAnimation() {
        if (effectBodies == null) {
            return false;
        }
        for (int i = 0; i < effectBodies.length; i++) {
            ParticleSystem emitter;
            // The emitter is read for every slot here because the assignment comes before the
            // state test; the state 1 branch below uses it.
            if ((emitter = effectEmitters[i]) != null && effectState[i] == 2) {
                emitter.update(Display2.frameDelta);
                if (emitter.activeCount <= 0) {
                    emitter = null;
                }
            }
            if (effectBodies[i] != null) {
                switch (effectState[i]) {
                    case 1: {
                        int[] box = isBlockedIndex(i);
                        if (effectKind[i] == 6 && effectFlag == 1) {
                            setCursor(box[0] + (box[2] >> 1) + GameState.camX, box[1] + GameState.camY, 0, true);
                            effectFlag = 0;
                        }
                        int blocked;
                        // isBlockedIndex always returns an array, so box is not null. A pointerId
                        // of -1 counts as a hit; otherwise the point from getVelocityX and
                        // getVelocityY must lie in the body's box.
                        if (box != null && ((blocked = GameState.pointerId == -1 ? 1 : 0) != 0 || blocked == 0 && GameState.isInRect(GameState.getVelocityX(), GameState.getVelocityY(), box))) {
                            if (effectKind[i] != 0 && effectKind[i] != 5) {
                                if (!GameState.isConnected() && GameState.currentScene == 9) {
                                    GameState.selectChannel(15);
                                } else {
                                    GameState.selectChannel(13);
                                }
                            } else {
                                GameState.selectChannel(13);
                            }
                            if (effectKind[i] == 6) {
                                // Kind 6 hides the cursor again, leaving its stored position 50
                                // below the effect.
                                setCursor(effectX[i], effectY[i] + 50, 0, false);
                            }
                            effectState[i] = 2;
                            snapshotEffect(i);
                            if (effectSprites[i] != null) {
                                effectSprites[i].setAnimation(0, 1);
                            }
                            if (effectSprites[i] != null) {
                                Animation sprite = effectSprites[i];
                                int velX = GameState.getVelocityX();
                                int velY = GameState.getVelocityY();
                                sprite.x = velX;
                                sprite.y = velY;
                            }
                            emitter.initParticles();
                            GameState.triggerEvents(52, GameState.pointerId, -1, -1);
                            return true;
                        }
                        // Connected, an effect not yet collected starts its flight by itself 4000
                        // ms after entering state 1; this path does not return, so others can
                        // follow in the same call.
                        if (System.currentTimeMillis() - effectStartTime[i] > 4000 && GameState.isConnected()) {
                            if (effectKind[i] != 0 && effectKind[i] != 5) {
                                GameState.selectChannel(13);
                            } else {
                                GameState.selectChannel(13);
                            }
                            effectState[i] = 2;
                            snapshotEffect(i);
                            effectTimer[i] = 0;
                            emitter.initParticles();
                        }
                        break;
                    }
                    case 2: {
                        effectTimer[i] += Display2.frameDelta;
                        int startX = effectStartXTable[i];
                        int startY = effectStartY[i];
                        int targetX = stateTable[effectKind[i]][0];
                        // Progress is timer * 256 / 1000, so 500 ms gives 128; the path runs from
                        // the start through (targetX, startY) to the target, whose y is reduced by
                        // GameState.offsetY.
                        Display2.projectPoint(startX, startY, targetX, startY, targetX, stateTable[effectKind[i]][1] - GameState.offsetY, (effectTimer[i] << 8) / 1000);
                        effectX[i] = Display2.lastOutX;
                        effectY[i] = Display2.lastOutY;
                        break;
                    }
                    case 3:
                        effectTimer[i]++;
                        // Counts seven calls in state 3, from 0 past 6, before the effect is
                        // credited.
                        if (effectTimer[i] > 6) {
                            effectState[i] = 4;
                        }
                        break;
                    case 4:
                        if (effectKind[i] == 0) {
                            GameState.addWinnings(effectValue[i]);
                        } else if (effectKind[i] == 1) {
                            MenuScreen.advanceDistance(effectValue[i]);
                        } else if (effectKind[i] == 2) {
                            MenuScreen.scrollHorizontal(effectValue[i]);
                        } else if (effectKind[i] == 3) {
                            MenuScreen.scrollVertical(effectValue[i]);
                        } else if (effectKind[i] == 5) {
                            GameState.addBalance(effectValue[i]);
                        }
                        // Kind 4 keeps its slot until deferredCountdown, set to 10 by spawnEffect, has
                        // counted down to 0. Channel 15 is then selected once and the slot is
                        // freed.
                        if (effectKind[i] == 4) {
                            if (GameState.deferredCountdown == 0) {
                                if (GameState.deferredFlag) {
                                    GameState.selectChannel(15);
                                    GameState.deferredFlag = false;
                                }
                                resetEffect(i);
                            }
                            if (GameState.deferredCountdown > 0) {
                                GameState.deferredCountdown--;
                            }
                        } else {
                            resetEffect(i);
                        }
                        // Flag 32 and the overlay drop happen on every state 4 pass, also while
                        // kind 4 still waits.
                        GameState.setFlag(32);
                        effectSprites[i] = null;
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Updates and draws every live effect once per frame, moving it from state 0 to 1 when the
     * body animation ends (with its start time and event 22) and from 2 to 3 after 1000 ms of
     * flight; resumeAnimation makes the other moves.
     */
    static void isAnimating() {
        if (effectBodies == null) {
            return;
        }
        for (int i = 0; i < effectBodies.length; i++) {
            Animation sprite;
            if ((sprite = effectBodies[i]) != null) {
                sprite.update();
                if (effectSprites[i] != null) {
                    effectSprites[i].update();
                }
                switch (effectState[i]) {
                    case 0:
                        if (sprite.isFinished()) {
                            effectState[i] = 1;
                            effectStartTime[i] = System.currentTimeMillis();
                            GameState.triggerEvents(22, -1, -1, -1);
                        }
                        // The waiting states keep drifting through placeEffect and are drawn at
                        // their map position less the camera.
                        placeEffect(i, -1, -1, -1, false);
                        sprite.draw();
                        if (effectSprites[i] != null) {
                            effectSprites[i].draw();
                        }
                        break;
                    case 1:
                        placeEffect(i, -1, -1, -1, false);
                        sprite.draw();
                        if (!GameState.isConnected()) {
                            isBlockedIndex(i);
                        }
                        if (effectSprites[i] != null) {
                            effectSprites[i].draw();
                        }
                        break;
                    case 2: {
                        // Flying effects are drawn at effectX and effectY directly, which are
                        // screen coordinates after snapshotEffect; the emitter spawns 60 pixels
                        // below.
                        int ex = effectX[i];
                        int ey = effectY[i];
                        sprite.x = ex;
                        sprite.y = ey;
                        if (effectEmitters[i] != null) {
                            ParticleSystem emitter = effectEmitters[i];
                            int ox = effectX[i];
                            int oy = effectY[i] + 60;
                            emitter.spawnBounds[0] = ox;
                            emitter.spawnBounds[1] = oy;
                        }
                        if (effectTimer[i] > 1000) {
                            effectState[i] = 3;
                            effectTimer[i] = 0;
                            // Kind 2 swaps in a fresh overlay placed at its stateTable target.
                            if (effectSprites[i] != null && effectKind[i] == 2) {
                                effectSprites[i] = null;
                                effectSprites[i] = new Animation();
                                Animation sprite2 = effectSprites[i];
                                int targetX = stateTable[effectKind[i]][0];
                                int targetY = stateTable[effectKind[i]][1];
                                sprite2.x = targetX;
                                sprite2.y = targetY;
                                effectSprites[i].setSprite(GameState.sprites[3][0]);
                                effectSprites[i].setAnimation(0, 1);
                            }
                        } else {
                            sprite.draw();
                        }
                        if (effectSprites[i] != null) {
                            effectSprites[i].draw();
                        }
                        break;
                    }
                    case 3:
                        // State 3 blinks: the body is drawn only on even timer values.
                        if (effectTimer[i] % 2 == 0) {
                            sprite.draw();
                        }
                        break;
                }
            }
            if (effectEmitters[i] != null && effectState[i] == 2) {
                effectEmitters[i].drawFrames(Display2.graphics, GameState.sprites[3][0], 1, 0, 0, false, GameState.frameDelay, (byte) 0);
            }
        }
    }

    /**
     * Copies the unit's state into syncRecord.values as 16-bit shorts; times go in seconds, split
     * into a high part (>> 16) and the low 16 bits, so 90000 s gives 1 and 24464.
     */
    public final void refreshType() {
        if (syncRecord != null && GameState.mode != 3) {
            syncRecord.values[3] = (short) group;
            syncRecord.values[4] = (short) (elapsed / 1000 >> 16);
            syncRecord.values[5] = (short) (elapsed / 1000);
            syncRecord.values[6] = (short) (int) (startTime / 1000 >> 16);
            syncRecord.values[7] = (short) (int) (startTime / 1000);
            syncRecord.values[8] = (short) (duration2 / 1000 >> 16);
            syncRecord.values[9] = (short) (duration2 / 1000);
            syncRecord.values[10] = (short) actionCode3;
            syncRecord.values[11] = (short) nextAction2;
            syncRecord.values[12] = (short) (done ? 1 : 0);
            syncRecord.values[13] = (short) level3;
            syncRecord.values[14] = (short) posX;
            syncRecord.values[15] = (short) posY;
            syncRecord.values[20] = (short) xpGain;
            syncRecord.values[16] = (short) linkedId;
            syncRecord.values[19] = (short) childCount;
            return;
        }
    }

    /**
     * Draws the map icon: && binds tighter than ||, so a plate from sprites[3][35] at frame radius
     * - 3 goes under type 2 units, owned pieces, and type 8 units of radius 3 or more in stance 0;
     * radius 4 uses frame 1. Then come the unit sprite with cycle2 and the badge if any.
     */
    public final void drawIcon() {
        if (type == 2 || type == 8 && radius >= 3 && stance == 0 || isOwnedPiece()) {
            int frame = 0 + (radius - 3);
            Entity.drawSprite(GameState.sprites[3][35], frame, posX, posY, 0);
        }
        Entity.drawSprite(frameSet, spriteIndex, posX, posY, cycle2);
        if (badgeId >= 0) {
            Entity.drawSprite(GameState.sprites[3][badgeId], badgeFrame, posX, posY, 0);
        }
    }

    /**
     * Without an animation the sprite and badge are drawn tinted; with one, only the animation is
     * drawn.
     */
    public final void drawAt() {
        if (anim == null) {
            drawTinted(frameSet, spriteIndex, posX, posY);
            if (badgeId >= 0) {
                drawTinted(GameState.sprites[3][badgeId], badgeFrame, posX, posY);
            }
            return;
        }
        anim.draw();
    }

    /**
     * Stores the cursor position, then either shows a fresh cursor, animation 0 for variant 0 and
     * 7 otherwise, or hides it and releases the menu hold; showing keeps a cursorMode of 2 so
     * updateCursor can still count it.
     */
    public static void setCursor(int x, int y, int variant, boolean show) {
        cursorX = x;
        cursorY = y;
        if (show) {
            cursorSprite = null;
            if (cursorMode != 2) {
                cursorMode = 1;
            }
            if (cursorSprite == null) {
                int animFrame;
                if (variant == 0) {
                    animFrame = 0;
                } else {
                    animFrame = 7;
                }
                (cursorSprite = new Animation(GameState.sprites[1][19], 0, -1)).setAnimation(animFrame, -1);
            }
            return;
        }
        cursorMode = 0;
        MenuScreen.releaseHold();
        cursorSprite = null;
    }

    public static void extractField(int x, int y) {
        moveCursor(x, y, false, 0);
    }

    /**
     * Puts the cursor at layer entry layerData[tileX][tileY] using its values 2 and 3 plus fixed
     * frame and base offsets. offsetX normally moves x, but in the tileX 39 case with status 136
     * set and connected it moves y and the cursor plays animation 7. Hiding zeroes the position.
     */
    public static void moveCursor(int tileX, int tileY, boolean show, int offsetX) {
        int row = tileY;
        short baseX = GameState.layerData[tileX][tileY][2];
        short baseY = GameState.layerData[tileX][row][3];
        if (tileX == 39 && GameState.statusOf(136) == 1 && GameState.isConnected()) {
            cursorX = baseX + Animation.frames[0][13];
            cursorY = baseY + Animation.getBaseY() + offsetX;
        } else {
            cursorX = baseX + Animation.frames[0][13] + offsetX;
            cursorY = baseY + Animation.getBaseY();
        }
        if (show) {
            // Unlike setCursor, showing here sets cursorMode to 1 even if it was 2.
            cursorMode = 1;
            cursorSprite = null;
            if (cursorSprite == null) {
                if (tileX == 39 && GameState.statusOf(136) == 1 && GameState.isConnected()) {
                    (cursorSprite = new Animation(GameState.sprites[1][19], 0, -1)).setAnimation(7, -1);
                    return;
                }
                (cursorSprite = new Animation(GameState.sprites[1][19], 0, -1)).setAnimation(0, -1);
            }
            return;
        }
        cursorMode = 0;
        cursorX = 0;
        cursorY = 0;
        MenuScreen.releaseHold();
        cursorSprite = null;
    }

    /**
     * Advances and draws the cursor each frame at its screen position, or at the stored position
     * on screen 78; drawing is skipped while state 16 or 12 is active.
     */
    public static void updateCursor() {
        if (Unit.cursorSprite == null) {
            return;
        }
        int localX = cursorX - GameState.camX;
        int localY = cursorY - GameState.camY;
        if (GameState.screenId == 78) {
            localX = cursorX;
            localY = cursorY;
        }
        Animation cursor = Unit.cursorSprite;
        cursor.x = localX;
        cursor.y = localY;
        Unit.cursorSprite.update();
        if (!GameState.isActive(16) && !GameState.isActive(12)) {
            Unit.cursorSprite.draw();
        }
        // Mode 2 with ownerCode 3 increments the counter once and falls back to 1; event 3 follows
        // when status 78 or 137 is set.
        if (cursorMode == 2 && Entity.ownerCode == 3) {
            GameState.incrementCounter();
            cursorMode = 1;
            if (GameState.statusOf(78) == 1 || GameState.statusOf(137) == 1) {
                GameState.triggerEvents(3, 1, -1, -1);
            }
        }
    }

    /**
     * Builds the route overlay from sprites[3][currentRoute] for type 1 and 2 units whose route
     * bit is set, places it at screen (x, y) and restarts animation 0. The shift binds tighter
     * than &, so route 32 tests bit 32 of activeBits, and route 63 gives a negative value that
     * fails the > 0 test.
     */
    public final void refreshRow(int x, int y) {
        if ((type == 2 || type == 1) && (1L << currentRoute & GameState.activeBits) > 0L) {
            if (this.overlaySprite == null) {
                this.overlaySprite = new Animation();
                this.overlaySprite.setSprite(GameState.sprites[3][currentRoute]);
            }
            Animation overlay;
            (overlay = this.overlaySprite).x = x;
            overlay.y = y;
            this.overlaySprite.setAnimation(0, -1);
        }
    }

    /**
     * Owned piece: type 1 with the frame set sprites[3][32] or route 32.
     */
    public final boolean isOwnedPiece() {
        if (type != 1) {
            return false;
        }
        if (frameSet != GameState.sprites[3][32] && currentRoute != 32) {
            return false;
        }
        return true;
    }

    public final boolean isSpecial() {
        if (currentRoute != 32 && currentRoute != 45) {
            return false;
        }
        return true;
    }

    public final boolean isLargeKind() {
        if (currentRoute == 45) {
            return true;
        }
        return false;
    }

    static {
        // One row per effect kind 0 to 7: kind 0 flies to (218, 20), kind 1 to (80, 20), kinds 4
        // and 5 to (10, 45).
        stateTable = new int[][]{{218, 20}, {80, 20}, {105, 20}, {0, 0}, {10, 45}, {10, 45}, {0, 0}, {460, 70}};
        Unit.cursorSprite = null;
        rank = 1;
        Unit.cursorMode = 0;
        saveSlots = new byte[11];
        slotStride = 1;
        // Room for two 12-byte records with slotStride 1.
        saveBuffer = new byte[24];
        Unit.skipped = 0;
    }

    // The script's state query 0 reads it and tests it for 2.
    static byte defaultState;
    // A script op tests it against -1 on the unit under the cursor.
    int baseDelay;
    // MenuScreen sets all three to 1 when a new game starts.
    static int startLevel;
    static int startCount;
    static int startStage;
    // MenuScreen sets it false when the game is offline on tab 0 or 1.
    static boolean hideInfo;
    // MenuScreen's overlap test skips a Unit while it is null.
    byte[] cacheBuffer;
    // MenuScreen clears it with the rest of the selection.
    static int selectionCount;
    // MenuScreen screen 42 hides the value rows when it is 2.
    byte doorIndex;
    // MenuScreen screen 42 refreshes the queue when entry 19 is set.
    static Entity[] buildings = new Entity[20];
    // Scene 9 is done once it is above 0.
    static int gridCount;

    // The production timer restarts when the move is set.
    final void setMoveTime() {
        startTime = GameState.accumulatedTimeMs;
    }

    // No state of the game is named by it; it does nothing.
    final void recalculate() {
    }

    // No state of the game is named by it; it does nothing.
    final void beginMove() {
    }

    // No state of the game is named by it; it does nothing.
    final void rebuildQueue() {
    }

    // No state of the game is named by it; it does nothing.
    static void refreshQueue() {
    }

    // No state of the game is named by it; it does nothing.
    static void setText(String text, int slot, short value) {
    }

    // No state of the game is named by it; it does nothing.
    static void placeItem(int itemId, int x, int y) {
    }
}
