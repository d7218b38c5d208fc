/*
 * Simulates a fixed pool of particles held in parallel arrays and draws each live particle as an
 * animated sprite frame. create sets the emission and motion parameters, initParticles gives every
 * particle a random velocity and a staggered start age, update advances the ages and moves live
 * particles, and draw picks each particle's animation frame from its age. A particle is waiting
 * while its age is at most 0, alive while 0 < age < maxAge, and dead once its age reaches maxAge.
 * isFinished reports whether the last update found no particle below maxAge.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {

    private int particleCount;
    private int[] posX;
    private int[] posY;
    private int[] velX;
    private int[] velY;
    private int[] age;
    /**
     * Spawn box as x, y, width and height; the random offsets drawn from width and height are
     * added to x and y when a particle leaves the waiting state.
     */
    int[] spawnBounds;
    private int emitSpread;
    private int maxAge;
    private int minVelX;
    private int maxVelX;
    private int minVelY;
    private int maxVelY;
    private int maxSpeedX;
    private int maxSpeedY;
    private int[] frameWeights;
    private int gravity;
    private int[] frameIndices;
    /**
     * Values above 1 keep (damping-1)/damping of each velocity per update; 1 leaves velocities
     * unchanged.
     */
    private int damping;
    /**
     * Particles whose age was below maxAge at the last update, or the full count right after
     * initParticles; 0 means finished.
     */
    int activeCount;
    /**
     * Of the particles counted active, those that were still waiting rather than alive.
     */
    private int inactiveCount;

    public ParticleSystem() {}

    /**
     * The spawn box defaults to the origin with size 1, and damping defaults to 1.
     */
    private ParticleSystem(int count, int spread, int maxAge, int minVelX,
                           int maxVelX, int minVelY, int maxVelY, int gravity,
                           int maxSpeedX, int maxSpeedY) {
        this(count);
        this.emitSpread = spread;
        this.maxAge = maxAge;
        spawnBounds[0] = 0;
        spawnBounds[1] = 0;
        spawnBounds[2] = 1;
        spawnBounds[3] = 1;
        this.minVelX = minVelX;
        this.maxVelX = maxVelX;
        this.minVelY = minVelY;
        this.maxVelY = maxVelY;
        this.gravity = gravity;
        this.maxSpeedX = maxSpeedX;
        this.maxSpeedY = maxSpeedY;
        damping = 1;
        frameWeights[0] = 0;
        frameWeights[1] = 0;
        frameWeights[2] = 0;
        frameWeights[3] = 0;
        frameIndices[0] = 0;
        frameIndices[1] = 0;
        frameIndices[2] = 0;
        frameIndices[3] = 0;
    }

    /**
     * Allocates per-particle arrays of the given length; all tuning fields start at zero.
     */
    private ParticleSystem(int count) {
        particleCount = 0;
        activeCount = 0;
        inactiveCount = 0;
        emitSpread = 0;
        maxAge = 0;
        minVelX = 0;
        maxVelX = 0;
        minVelY = 0;
        maxVelY = 0;
        maxSpeedX = 0;
        maxSpeedY = 0;
        spawnBounds = new int[4];
        frameWeights = new int[4];
        gravity = 0;
        frameIndices = new int[4];
        damping = 1;

        posX = new int[count];
        posY = new int[count];
        velX = new int[count];
        velY = new int[count];
        age = new int[count];
        particleCount = count;
    }

    /**
     * Marks all particles active and spreads their start ages over the range -spread to 0.
     */
    public final void initParticles() {
        activeCount = particleCount;
        int[] savedWeights0 = frameWeights;
        int[] savedWeights1 = frameWeights;
        int[] savedWeights2 = frameWeights;
        int[] savedWeights3 = frameWeights;

        for (int i = 0; i < particleCount; i++) {
            velX[i] = Display2.random(minVelX, maxVelX + 1);
            velY[i] = Display2.random(minVelY, maxVelY + 1);
            // Example: count 4 and spread 100 give ages 0, -25, -50 and -75, so the particles
            // leave the waiting state over successive updates.
            if (emitSpread > 0) {
                age[i] = -(i * emitSpread) / particleCount;
            } else {
                age[i] = 0;
            }
        }
    }

    /**
     * Advances every particle that is not dead by dt; velocities are in position units per 1000
     * units of dt.
     */
    public final void update(int dt) {
        activeCount = 0;
        inactiveCount = 0;

        for (int i = 0; i < particleCount; i++) {
            // Dead particles are skipped entirely and do not count as active.
            boolean dead = age[i] >= maxAge;

            if (!dead) {
                activeCount++;
                boolean wasAlive = isAlive(i);
                boolean wasWaiting = isWaiting(i);

                if (!wasAlive) {
                    inactiveCount++;
                } else {
                    Display2.scaleValue(posX[i]);
                    Display2.scaleValue(posY[i]);
                    // Example: velX 512 with dt 250 adds 512*250/1000 = 128 to posX, which is half
                    // a unit at 8 fractional bits.
                    posX[i] += (int) (velX[i] * dt / 1000);
                    posY[i] += (int) (velY[i] * dt / 1000);
                    int savedX = posX[i];
                    int savedY = posY[i];

                    // Gravity is added after the move, so it changes the next update's step.
                    velY[i] = velY[i] + (int) (gravity * dt / 1000);

                    // Each axis is clamped to plus or minus its limit only when that limit is
                    // positive.
                    if (maxSpeedX > 0) {
                        velX[i] = velX[i] < -maxSpeedX ? -maxSpeedX
                                : velX[i] > maxSpeedX ? maxSpeedX : velX[i];
                    }
                    if (maxSpeedY > 0) {
                        velY[i] = velY[i] < -maxSpeedY ? -maxSpeedY
                                : velY[i] > maxSpeedY ? maxSpeedY : velY[i];
                    }

                    if (damping > 1) {
                        velX[i] = (velX[i] * (damping - 1)) / damping;
                        velY[i] = (velY[i] * (damping - 1)) / damping;
                    }

                    int drawX = Display2.scaleValue(savedX);
                    int drawY = Display2.scaleValue(savedY);
                }

                // Waiting particles age too, which is how the negative start ages count up toward
                // spawning.
                age[i] += dt;

                // positions are fixed point with 8 fractional bits
                if (wasWaiting && !isWaiting(i)) {
                    posX[i] = (spawnBounds[0]
                               + Display2.random(0, spawnBounds[2])) << 8;
                    posY[i] = (spawnBounds[1]
                               + Display2.random(0, spawnBounds[3])) << 8;
                }
            }
        }
    }

    /**
     * Uses GameState.frameDelay as the number of age units per animation tick.
     */
    public final void draw(Graphics g, Sprite sprite, int frameIndex,
                           int offsetX, int offsetY, boolean flip, byte opacity) {
        drawFrames(g, sprite, frameIndex, offsetX, offsetY,
                   flip, GameState.frameDelay, opacity);
    }

    /**
     * For each alive particle, divides its age by duration to get animation ticks, then walks the
     * delays of animation frameIndex to find the current frame. A zero duration, or delays that
     * sum to zero, would divide by zero.
     */
    public final void drawFrames(Graphics g, Sprite sprite, int frameIndex,
                                 int offsetX, int offsetY, boolean flip,
                                 int duration, byte opacity) {
        for (int i = 0; i < particleCount; i++) {
            if (isAlive(i)) {
                int screenX = Display2.scaleValue(posX[i]) + offsetX;
                int screenY = Display2.scaleValue(posY[i]) + offsetY;
                int frame = age[i];
                // flip selects play-once (dir 1), while unflipped particles loop their animation.
                int dir = flip ? 1 : -1;
                int timeFrame = frame / duration;

                int totalFrames = 0;
                for (int f = 0; f < sprite.getFrameCount(frameIndex); f++) {
                    totalFrames += sprite.getFrameDelay(frameIndex, f);
                }

                // a single run stops once the animation has played through
                int subIndex;
                if (dir > 0 && timeFrame / totalFrames >= dir) {
                    subIndex = -1;
                } else {
                    // Example: delays 3, 2 and 4 (total 9) with timeFrame 12 give 12 % 9 = 3;
                    // subtracting 3 leaves 0 and subtracting 2 leaves -2, so frame 1 is chosen.
                    int previousTime = timeFrame % totalFrames;
                    int frameOffset = -1;
                    do {
                        frameOffset++;
                        previousTime -= sprite.getFrameDelay(
                                frameIndex, frameOffset);
                    } while (previousTime >= 0);
                    subIndex = frameOffset;
                }

                if (subIndex >= 0) {
                    // Alpha is overridden only for a positive opacity and is restored afterwards,
                    // so the shared sprite keeps its own setting for other draws.
                    int previousAlpha = sprite.getAlpha();
                    if (opacity > 0) {
                        sprite.setAlpha(opacity);
                    }
                    sprite.drawTransformedFrame(g, frameIndex, subIndex, screenX, screenY, 0);
                    sprite.setAlpha(previousAlpha);
                } else {
                    // A play-once particle that has run through is forced to maxAge, so the next
                    // update counts it as dead.
                    age[i] = maxAge;
                }
            }
        }
    }

    /**
     * Returns true before any update or initParticles, because activeCount starts at 0.
     */
    public final boolean isFinished() {
        if (activeCount == 0) {
            return true;
        }
        return false;
    }

    private boolean isAlive(int index) {
        if (age[index] > 0 && age[index] < maxAge) {
            return true;
        }
        return false;
    }

    private boolean isWaiting(int index) {
        if (age[index] <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Factory for the tuned constructor; initParticles then assigns velocities and start ages.
     */
    public static ParticleSystem create(int count, int spread,
                                 int maxAge, int minVelX, int maxVelX,
                                 int minVelY, int maxVelY, int gravity,
                                 int maxSpeedX, int maxSpeedY) {
        return new ParticleSystem(count, spread, maxAge, minVelX, maxVelX,
                                  minVelY, maxVelY, gravity, maxSpeedX,
                                  maxSpeedY);
    }
}
