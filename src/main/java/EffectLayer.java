/**
 * Holds parallel per-slot arrays for a set of particle systems and sound animations, and draws
 * each slot whose elapsed count has passed its delay. The setters each fill one slot of the
 * offset, draw-position or timer arrays. update walks every particle slot and then every sound
 * slot, skipping finished ones. Particle sprites come from GameState.sprites group 3, or from
 * group 1 when a types array exists and the slot's type is nonzero.
 */
final class EffectLayer {

    /**
     * update reads particleElapsed, particleDelay, drawX, drawY, mirrored, spriteIndices,
     * frameIndices and blend at each index below this array's length, so each of them must be at
     * least as long.
     */
    public ParticleSystem[] particleSystems;
    public int[] particleElapsed;
    public int[] particleDelay;
    /**
     * Sound slot i is paired with soundElapsed[i] and soundDelay[i].
     */
    public Animation[] sounds;
    public int[] soundElapsed;
    public int[] soundDelay;

    public int[] positionX;
    public int[] positionY;
    public int[] offsetX;
    public int[] offsetY;

    public int[] channels;
    public int[] channelDelays;
    public int[] channelTimers;
    public boolean[] mirrored;
    public int[] frameIndices;
    public int[] drawX;
    public int[] drawY;
    public int[] spriteIndices;
    public int[] types;
    public byte[] blend;
    public int[] timerIds;
    public int[] timers;
    public int[] timerLimits;

    public final void setOffset(int particleIndex, int x, int y) {
        offsetX[particleIndex] = x;
        offsetY[particleIndex] = y;
    }

    public final void setDrawPosition(int particleIndex, int drawX, int drawY) {
        this.drawX[particleIndex] = drawX;
        this.drawY[particleIndex] = drawY;
    }

    public final void setTimer(int index, int id, int limit) {
        timerIds[index] = id;
        timerLimits[index] = limit;
    }

    /**
     * Only slot 0 of positionX and positionY is written.
     */
    public final void setPosition(int x, int y) {
        positionX[0] = x;
        positionY[0] = y;
    }

    public final void update() {
        if (particleSystems != null) {
            for (int i = 0; i < particleSystems.length; i++) {
                // The comparison is strict, so a slot whose elapsed count equals its delay still
                // waits.
                if (particleElapsed[i] > particleDelay[i]
                        && !particleSystems[i].isFinished()) {
                    int px = drawX[i];
                    int py = drawY[i];
                    boolean flip = mirrored[i];

                    // Without a types array a frame index of -1 is passed on to draw; with one, -1
                    // hides the slot.
                    if (types == null) {
                        particleSystems[i].draw(Display2.graphics,
                                                GameState.sprites[3][spriteIndices[i]],
                                                frameIndices[i], px, py, flip, blend[i]);
                    } else if (frameIndices[i] != -1) {
                        if (types[i] == 0) {
                            particleSystems[i].draw(Display2.graphics,
                                                    GameState.sprites[3][spriteIndices[i]],
                                                    frameIndices[i], px, py, flip, blend[i]);
                        } else {
                            particleSystems[i].draw(Display2.graphics,
                                                    GameState.sprites[1][spriteIndices[i]],
                                                    frameIndices[i], px, py, flip, blend[i]);
                        }
                    }
                }
            }
        }

        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                if (soundElapsed[i] > soundDelay[i] && !sounds[i].isFinished()) {
                    sounds[i].draw();
                }
            }
        }
    }
}
