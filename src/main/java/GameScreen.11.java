/**
 * Holds shared static state for the game screen: a camera point, a pool of effect queues and
 * helpers over inherited key queries. refreshEntities shifts a position by offsetX/offsetY, then
 * restarts an idle queue in entities2 or builds one in the first empty slot. centerCamera and
 * enableCamera set viewReady and viewActive. snapCameraToTile pushes cameraX/cameraY out against
 * rectangles read from tileRects, and the overflow getters report how far the camera lies past the
 * screen margins. Every member is static, so all callers share one camera and one pool.
 */
public class GameScreen extends BaseCanvas implements Updatable, Resources, DrawListener {
    public static boolean active = false;
    public static int state;
    public static boolean flagJ;
    public static Sprite[][] cellGrid;
    static short cursorIndex = -1;
    static short curCursor = -1;
    public static short[] buffer = new short[1600];
    public static boolean dirty;
    public static boolean flagT;
    public static int cooldown = -1;
    public static int activeChannel = 0;
    public static int scoreW = 0;
    /**
     * Subtracted from the coordinates passed to refreshEntities before they reach any queue; both
     * start at 0, so positions pass through unchanged until they are set.
     */
    static int offsetX = 0;
    static int offsetY = 0;
    /**
     * Indexed as [group][tile][field]; snapCameraToTile reads field 2 as left, 3 as top, 5 as
     * width and 6 as height, so each inner array needs at least 7 entries.
     */
    static short[][][] tileRects;
    /**
     * Fixed-size pool scanned in order by refreshEntities; empty slots are filled on demand, but
     * the array itself must be allocated before that call.
     */
    public static EffectQueue[] entities2;
    /**
     * Camera point; moved by centerCamera and snapCameraToTile and measured by the overflow
     * getters.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * isViewReady needs both flags; isScrollAllowed checks only viewActive.
     */
    static boolean viewReady;
    static boolean viewActive;

    // Restarts the first idle effect queue (or builds one in the first empty slot) at the given position.
    public static void refreshEntities(int x, int y) {
        int localX = x - offsetX;
        int localY = y - offsetY;

        int index = 0;
        // The scan stops at the first slot that is empty or idle; if every slot is busy the loop
        // runs out and nothing is started.
        while (index < entities2.length) {
            if (entities2[index] != null) {
                EffectQueue queue = entities2[index];
                // A queue counts as idle only when all its shakers have timer 0 and all its
                // sprites report done; once one check fails, ready stays false.
                boolean ready = true;

                if (queue.shakers != null) {
                    for (int k = 0; k < queue.shakers.length; k++) {
                        if (ready) {
                            ready = queue.shakers[k].timer == 0;
                        }
                    }
                }
                if (queue.sprites != null) {
                    for (int k = 0; k < queue.sprites.length; k++) {
                        if (!queue.sprites[k].isDone() && ready) {
                            ready = false;
                        }
                    }
                }
                if (!ready) {
                    index++;
                    continue;
                }
            }
            if (entities2[index] == null) {
                EffectQueue[] list = entities2;
                int slot = index;
                int offY = localY;
                int offX = localX;
                EffectQueue queue;
                (queue = new EffectQueue()).shakers = new Shaker[2];
                queue.shakeTimers = new int[2];
                queue.targetIndex = new int[2];
                queue.speedA = new int[2];
                queue.speedB = new int[2];
                queue.dirs = new int[2];
                queue.flags = new boolean[2];
                queue.kinds = new byte[2];
                queue.valuesA = new int[2];
                queue.valuesB = new int[2];
                for (int k = 0; k < 2; k++) {
                    queue.targetIndex[k] = -1;
                }
                for (int k = 0; k < 2; k++) {
                    queue.valuesA[k] = 0;
                }
                for (int k = 0; k < 2; k++) {
                    queue.valuesB[k] = 0;
                }
                for (int k = 0; k < 2; k++) {
                    queue.shakeTimers[k] = 0;
                }
                queue.sprites = new Sprite2[1];
                queue.spriteTimers = new int[1];
                queue.spriteIds = new int[1];
                queue.spriteDelays = new int[1];
                queue.spriteStates = new int[1];
                for (int k = 0; k <= 0; k++) {
                    queue.spriteIds[0] = -1;
                }
                for (int k = 0; k <= 0; k++) {
                    queue.spriteTimers[0] = 0;
                }
                for (int k = 0; k <= 0; k++) {
                    queue.spriteDelays[0] = 0;
                }
                for (int k = 0; k <= 0; k++) {
                    queue.spriteStates[0] = 0;
                }
                queue.pendingA = new int[0];
                queue.pendingB = new int[0];
                queue.pendingC = new int[0];
                queue.slotIds = new int[5];
                queue.slotStates = new int[5];
                queue.slotLimits = new int[5];
                for (int k = 0; k < 5; k++) {
                    queue.slotIds[k] = -1;
                }
                for (int k = 0; k < 5; k++) {
                    queue.slotStates[k] = 0;
                }
                for (int k = 0; k < 5; k++) {
                    queue.slotLimits[k] = 300;
                }
                EffectQueue created;
                (created = queue).setSlot(0, 0, 90);
                created.setSlot(1, 200, 90);
                created.setSlot(2, 300, 90);
                created.setSlot(3, 400, 90);
                created.setSlot(4, 500, 100);
                // Channel 0 gets direction 1, speeds 0 and flag false, while channel 1 gets speeds
                // 50 and 1, direction -1 and flag true; both originate at the offset-adjusted
                // point.
                Shaker shaker = Shaker.create(8, 600, 800, -30000, 30000, -30720, -25600, 0, -1, -1);
                created.shakers[0] = shaker;
                created.targetIndex[0] = 0;
                created.speedA[0] = 0;
                created.speedB[0] = 0;
                created.dirs[0] = 1;
                created.flags[0] = false;
                created.kinds[0] = 0;
                created.setOrigin(0, offX, offY);

                Shaker shaker2 = Shaker.create(8, 600, 3000, -30000, 30000, -89600, -76800, 120000, -1, -1);
                created.shakers[1] = shaker2;
                int k = 0;
                created.targetIndex[1] = 0;
                created.speedA[1] = 50;
                created.speedB[1] = 1;
                created.dirs[1] = -1;
                created.flags[1] = true;
                created.kinds[1] = 0;
                created.setOrigin(1, offX, offY);
                Sprite2 sprite;
                (sprite = new Sprite2()).setCell(cellGrid[3][0]);
                sprite.setFrame(0, 1);
                created.sprites[0] = sprite;
                created.setBase(offX, offY);
                created.spriteIds[0] = 0;
                list[slot] = created;
            } else {
                int slot = 0;
                int offY = 0;
                EffectQueue[] list = entities2;
                entities2[index].speedA[1] = 50;
                entities2[index].speedB[1] = 1;
                entities2[index].dirs[1] = -1;
                entities2[index].setOrigin(0, localX, localY);
                entities2[index].setOrigin(1, localX, localY);
                entities2[index].setBase(localX, localY);
            }
            // Restart shared by both branches: shakers are reset with their timers zeroed, sprite
            // timers are zeroed and frames reapplied, pendingA entries are cleared up to
            // pendingC's length, and slot ids are set to 0.
            EffectQueue queue;
            if ((queue = entities2[index]).shakers != null) {
                for (int slot = 0; slot < queue.shakers.length; slot++) {
                    queue.shakers[slot].reset();
                    queue.shakeTimers[slot] = 0;
                }
            }
            if (queue.sprites != null) {
                for (int slot = 0; slot < queue.sprites.length; slot++) {
                    queue.spriteTimers[slot] = 0;
                    queue.sprites[slot].setFrame(queue.sprites[slot].posX, queue.sprites[slot].source.getId());
                }
            }
            if (queue.pendingC != null) {
                for (int slot = 0; slot < queue.pendingC.length; slot++) {
                    queue.pendingA[slot] = 0;
                }
            }
            if (queue.slotLimits != null) {
                for (int slot = 0; slot < queue.slotLimits.length; slot++) {
                    queue.slotIds[slot] = 0;
                }
            }
            // Only one queue is started per call.
            return;
        }
    }

    public static void centerCamera() {
        // Halves the screen size with shifts; width 240 and height 320 give (120, 160), or (120,
        // 180) in debug mode.
        cameraX = Resources.width >> 1;
        cameraY = Resources.height >> 1;
        if (GameConfig.debugMode) {
            cameraY += 20;
        }
        viewReady = true;
        viewActive = true;
    }

    public static void enableCamera() {
        // Continues only if isStateFlagSet holds or the screen controller allows the command.
        if (!isStateFlagSet() && !ScreenController.isCommandAllowed()) {
            return;
        }
        // Any of these flags blocks the camera; flag 15 blocks only while state is not 5.
        if (checkFlag(6)
            || checkFlag(3)
            || ((checkFlag(15) && state != 5)
            || checkFlag(10)
            || checkFlag(17)
            || checkFlag(11)
            || checkFlag(12)
            || checkFlag(13)
            || checkFlag(14)
            || checkFlag(0)
            || checkFlag(29))) {
            return;
        }
        // Unlike centerCamera, this leaves the camera position unchanged.
        viewReady = true;
        viewActive = true;
    }

    public static boolean snapCameraToTile(int group, int index, int side) {
        short left = tileRects[group][index][2];
        short top = tileRects[group][index][3];
        short width = tileRects[group][index][5];
        short height = tileRects[group][index][6];
        int right = left + width;
        int bottom = top + height;

        // Tiles 11, 12 and 13 of group 6 take part only when flag 39 and their matching
        // isFlag10Set check both hold; otherwise they never snap.
        if (group == 6 && index == 13) {
            if (!isFlag10Set(6, 6) || !checkFlag(39)) {
                return false;
            }
        } else if (group == 6 && index == 11) {
            if (!isFlag10Set(6, 0) || !checkFlag(39)) {
                return false;
            }
        } else if (group == 6 && index == 12) {
            if (!isFlag10Set(6, 3) || !checkFlag(39)) {
                return false;
            }
        }
        // Side 0 pushes the camera right of the tile: with left 100 and width 40 (right 140), and
        // cameraX 150 within the vertical span, 150 - 140 = 10 is under 22, so cameraX becomes
        // 151.
        if (side == 0) {
            if (cameraX - right < 22 && (right < cameraX || left < cameraX) && cameraY >= top && cameraY <= bottom) {
                cameraX = right + 11;
                return true;
            }
        } else if (side == 1) {
            // Side 1 mirrors side 0 on the left, placing the camera at left - 12.
            if (left - cameraX < 22 && (right > cameraX || left > cameraX) && cameraY >= top && cameraY <= bottom) {
                cameraX = left - 12;
                return true;
            }
        } else if (side == 2) {
            // Side 2 snaps below the bottom edge whenever cameraY is at most bottom + 11 and
            // cameraX lies between left - 11 and right.
            if (cameraY <= bottom + 11 && cameraX <= right && cameraX >= left - 11) {
                cameraY = bottom + 11;
                return true;
            }
        } else if (side == 3 && cameraX <= right && cameraX >= left - 11 && cameraY >= top - 11) {
            cameraY = top - 11;
            return true;
        }
        // Returns true only when cameraX or cameraY was moved.
        return false;
    }

    public static int getHorizontalOverflow() {
        // A negative result is the distance past the left edge and a positive one the distance
        // past width - 25; for example, width 240 and cameraX 230 give 15, and zero means inside.
        if (cameraX < 0) {
            return cameraX;
        }
        if (cameraX > Resources.width - 25) {
            return cameraX - (Resources.width - 25);
        }
        return 0;
    }

    public static int getVerticalOverflow() {
        // The lower bound -40 yields cameraY + 40 (for example, -50 gives -10); the upper bound is
        // height - 72, so height 320 and cameraY 260 give 12.
        if (cameraY < -40) {
            return cameraY - -40;
        }
        if (cameraY > Resources.height - 30 - 42) {
            return cameraY - (Resources.height - 30 - 42);
        }
        return 0;
    }

    public static boolean isViewReady() {
        if (viewActive && viewReady) {
            return true;
        }
        return false;
    }

    public static boolean isScrollAllowed() {
        // Requires key 5 or 11 held and viewActive; viewReady is not checked.
        if (!isKeyHeld(5) && !isKeyHeld(11) || !viewActive) {
            return false;
        }
        return true;
    }

    public static boolean hasAnyActionA() {
        // True if any of twelve codes is pressed: 1 to 15 except 5, 6 and 11, so the scroll keys 5
        // and 11 and code 0 never count.
        if (!isKeyPressed(3)
                && !isKeyPressed(10)
                && !isKeyPressed(4)
                && !isKeyPressed(12)
                && !isKeyPressed(1)
                && !isKeyPressed(8)
                && !isKeyPressed(2)
                && !isKeyPressed(14)
                && !isKeyPressed(7)
                && !isKeyPressed(9)
                && !isKeyPressed(13)
                && !isKeyPressed(15)) {
            return false;
        }
        return true;
    }

    public static boolean hasAnyActionB() {
        // Same twelve codes as hasAnyActionA, tested with isKeyReleased.
        if (!isKeyReleased(3)
                && !isKeyReleased(10)
                && !isKeyReleased(4)
                && !isKeyReleased(12)
                && !isKeyReleased(1)
                && !isKeyReleased(8)
                && !isKeyReleased(2)
                && !isKeyReleased(14)
                && !isKeyReleased(7)
                && !isKeyReleased(9)
                && !isKeyReleased(13)
                && !isKeyReleased(15)) {
            return false;
        }
        return true;
    }

}
