/**
 * Keeps scene-wide static state (camera offset, flags, the tileGrid animation table, key codes)
 * plus a fixed pool of effect actors that are recycled rather than reallocated. updateEffects
 * converts a world position to screen space with cameraX2/cameraY, then takes the first pool slot
 * that is either empty or idle. It builds a new actor in an empty slot or moves an idle one, then
 * rewinds the actor's emitters, sprites, tweens and keyframes. containsKeyCode does a linear
 * search of the keyCodes table. Both methods read effects.length or keyCodes.length directly, so
 * those arrays must be assigned before either is called.
 */
public class GameScene extends Screen implements GameTables, Renderable, Updatable
{
    public static int lookupTable[];
    public static boolean active;
    public static boolean isLoading = false;
    public static long lastTickTime;
    public static long frameStartTime;
    public static boolean isMuted = false;
    public static int gameState;
    public static int menuIndex = -1;
    public static int selectedIndex2 = -1;
    public static byte coinMode = 0;

    public static Animation tileGrid[][];

    /**
     * Camera offset subtracted from world coordinates when an effect spawns, so positions stored
     * on effect actors are screen-relative at spawn time.
     */
    static int cameraX2 = 0;
    static int cameraY = 0;

    static int slotValues[] = new int[5]; //5 slots

    /**
     * The pool's length caps how many effects can run at once; when every slot is busy,
     * updateEffects returns without spawning anything.
     */
    private static Actor effects[];

    private static int keyCodes[];

    // Reuses the first idle effect slot (or fills an empty one) and restarts it at the given world position
    public static void updateEffects(int type, int worldX, int worldY)
    {
        // Example: worldX 500 with cameraX2 120 gives x0 380.
        int x0 = worldX - cameraX2;
        int y = worldY - cameraY;
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i] != null)
            {
                Actor actor = effects[i];
                // A slot counts as idle only when every emitter has zero active particles and
                // every sprite reports finished; once done turns false it stays false.
                boolean done = true;
                if (actor.emitters != null)
                {
                    for (int k = 0; k < actor.emitters.length; k++)
                    {
                        if (done)
                        {
                            done = actor.emitters[k].activeParticles == 0;
                        }
                    }
                }
                if (actor.sprites != null)
                {
                    for (int l = 0; l < actor.sprites.length; l++)
                    {
                        if (!actor.sprites[l].isFinished() && done)
                        {
                            done = false;
                        }
                    }
                }
                if (!done)
                {
                    continue;
                }
            }

            // Reached only for an empty slot or an idle one, since busy slots were skipped above.
            if (effects[i] == null)
            {
                // New actors get two emitters, one sprite, no tweens and five keyframes, with
                // emitter and sprite states starting at -1 until configured below.
                Actor actor1 = new Actor();
                actor1.emitters = new Emitter[2];
                actor1.emitterTimers = new int[2];
                actor1.emitterStates = new int[2];
                actor1.emitterDelays = new int[2];
                actor1.emitterModes = new int[2];
                actor1.emitterDirections = new int[2];
                actor1.emitterLoops = new boolean[2];
                actor1.emitterLayers = new byte[2];
                actor1.emitterOffsetsX = new int[2];
                actor1.emitterOffsetsY = new int[2];
                for (int j = 0; j < 2; j++)
                {
                    actor1.emitterStates[j] = -1;
                }
                for (int j = 0; j < 2; j++)
                {
                    actor1.emitterOffsetsX[j] = 0;
                }
                for (int j = 0; j < 2; j++)
                {
                    actor1.emitterOffsetsY[j] = 0;
                }
                for (int j = 0; j < 2; j++)
                {
                    actor1.emitterTimers[j] = 0;
                }
                actor1.sprites = new Sprite[1];
                actor1.spriteTimers = new int[1];
                actor1.spriteStates = new int[1];
                actor1.spriteOffsetsX = new int[1];
                actor1.spriteOffsetsY = new int[1];
                for (int j = 0; j < 1; j++)
                {
                    actor1.spriteStates[0] = -1;
                }
                for (int j = 0; j < 1; j++)
                {
                    actor1.spriteTimers[0] = 0;
                }
                for (int j = 0; j < 1; j++)
                {
                    actor1.spriteOffsetsX[0] = 0;
                }
                for (int j = 0; j < 1; j++)
                {
                    actor1.spriteOffsetsY[0] = 0;
                }
                // Zero-length rather than null tween arrays, so the rewind loop below sees
                // non-null arrays and runs no iterations.
                actor1.tweenTimers = new int[0];
                actor1.tweenValues = new int[0];
                actor1.tweenTargets = new int[0];
                actor1.keyframeStates = new int[5];
                actor1.keyframeTimes = new int[5];
                actor1.keyframeDurations = new int[5];
                for (int j = 0; j < 5; j++)
                {
                    actor1.keyframeStates[j] = -1;
                }
                for (int j = 0; j < 5; j++)
                {
                    actor1.keyframeTimes[j] = 0;
                }
                for (int j = 0; j < 5; j++)
                {
                    // Every keyframe duration defaults to 300 before the setKeyframe calls below.
                    actor1.keyframeDurations[j] = 300;
                }
                actor1.setKeyframe(0, 0, 90);
                actor1.setKeyframe(1, 200, 90);
                actor1.setKeyframe(2, 300, 90);
                actor1.setKeyframe(3, 400, 90);
                actor1.setKeyframe(4, 500, 100);
                // First emitter runs once: loops false, no delay, mode 0, direction 1.
                Emitter emitter = Emitter.create(8, 600, 800, -30000, 30000, -30720, -25600, 0, -1, -1);
                actor1.emitters[0] = emitter;
                actor1.emitterStates[0] = 0;
                actor1.emitterDelays[0] = 0;
                actor1.emitterModes[0] = 0;
                actor1.emitterDirections[0] = 1;
                actor1.emitterLoops[0] = false;
                actor1.emitterLayers[0] = 0;
                actor1.setEmitterPosition(0, x0, y);
                // Second emitter loops with a 50 delay, mode 1 and direction -1; its velocity
                // bounds work out to -89600 and -76800 and its last numeric argument to 120000.
                emitter = Emitter.create(8, 600, 3000, -30000, 30000, -(350) * 256, -(300) * 256, 600 * 200, -1, -1);
                actor1.emitters[1] = emitter;
                actor1.emitterStates[1] = 0;
                actor1.emitterDelays[1] = 50;
                actor1.emitterModes[1] = 1;
                actor1.emitterDirections[1] = -1;
                actor1.emitterLoops[1] = true;
                actor1.emitterLayers[1] = 0;
                actor1.setEmitterPosition(1, x0, y);
                Sprite sp = new Sprite();
                // Reads tileGrid[3][0], so tileGrid must hold at least four rows before the first
                // effect spawns.
                sp.setAnimation(tileGrid[3][0]);
                sp.play(0, 1);
                actor1.sprites[0] = sp;
                actor1.setPosition(x0, y);
                actor1.spriteStates[0] = 0;
                effects[i] = actor1;
            }
            else
            {
                // A recycled actor only gets the second emitter's delay, mode and direction
                // re-applied plus new positions; all other settings remain from when the slot was
                // built.
                effects[i].emitterDelays[1] = 50;
                effects[i].emitterModes[1] = 1;
                effects[i].emitterDirections[1] = -1;
                effects[i].setEmitterPosition(0, x0, y);
                effects[i].setEmitterPosition(1, x0, y);
                effects[i].setPosition(x0, y);
            }
            // Rewind applies to both new and recycled actors so each spawn starts from time zero.
            Actor actor = effects[i];
            if (actor.emitters != null)
            {
                for (int j2 = 0; j2 < actor.emitters.length; j2++)
                {
                    actor.emitters[j2].reset();
                    actor.emitterTimers[j2] = 0;
                }
            }
            if (actor.sprites != null)
            {
                for (int k2 = 0; k2 < actor.sprites.length; k2++)
                {
                    actor.spriteTimers[k2] = 0;
                    // Restarts each sprite on its current animation id at that animation's default
                    // frame.
                    actor.sprites[k2].play(actor.sprites[k2].animationId, actor.sprites[k2].animation.getDefaultFrame());
                }
            }
            if (actor.tweenTargets != null)
            {
                for (int l2 = 0; l2 < actor.tweenTargets.length; l2++)
                {
                    actor.tweenTimers[l2] = 0;
                }
            }
            if (actor.keyframeDurations != null)
            {
                for (int i3 = 0; i3 < actor.keyframeDurations.length; i3++)
                {
                    // Keyframe states become 0 here, overwriting the -1 given at creation.
                    actor.keyframeStates[i3] = 0;
                }
            }
            // Returning after the first usable slot means one call spawns at most one effect.
            return;
        }
    }

    /**
     * Linear scan of keyCodes; an empty table yields false, and duplicate entries do not change
     * the result.
     */
    static boolean containsKeyCode(int keyCode)
    {
        for (int i = 0; i < keyCodes.length; i++)
        {
            if (keyCodes[i] == keyCode)
            {
                return true;
            }
        }
        return false;
    }

}
