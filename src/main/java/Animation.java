import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Animation player: plays an animation of a Sprite sheet frame by frame. Its statics are the
// sound player (the numbered sounds of the sound pack, through javax.microedition.media) and the
// tile map drawn behind the game (an off-screen view redrawn where it is marked dirty).
//
// A sound is one entry of the sound pack: a MIDI file ("MThd") or else a WAV file.
// A map is three pack entries: the header (u8 tile width, u8 tile height, u16 columns, u16 rows),
// the cells (one u8 tile frame per cell, row by row, 255 for none) and the cell draw flags (one u8
// per cell, the Sprite draw flags).
final class Animation {

    Sprite sprite;
    /** The animation played, -1 for none. */
    int animType = -1;
    /** Frame of the animation shown. */
    int frameIndex;
    int x;
    int y;
    /** Sprite draw flags. */
    int variant;
    /** Plays left, -1 to repeat for ever. */
    private int loops;
    private int time;
    private boolean finished;

    Animation() {
    }

    Animation(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    /** Plays animation anim from its first frame, loops times (-1: for ever). */
    void setAnimation(int anim, int loops) {
        animType = anim;
        this.loops = loops;
        frameIndex = 0;
        time = 0;
        finished = false;
    }

    void setVariant(int flags) {
        variant = flags;
    }

    void setFrameIndex(int i) {
        frameIndex = i;
        time = 0;
    }

    /** Number of frames of the animation played. */
    int frameCount() {
        return sprite.getFrameCount(animType);
    }

    /** The sheet frame shown. */
    int currentFrame() {
        return sprite.getAnimFrame(animType, frameIndex);
    }

    /** Moves on by this frame's time; at most one frame a call, the rest of the time is dropped. */
    void update() {
        if (finished || animType < 0) {
            return;
        }
        time += Display2.frameDelta;
        if (time < sprite.getFrameDelay(animType, frameIndex) * GameState.frameDelay) {
            return;
        }
        time = 0;
        if (frameIndex + 1 < sprite.getFrameCount(animType)) {
            frameIndex++;
        } else if (loops < 0 || --loops > 0) {
            frameIndex = 0;
        } else {
            finished = true;
        }
    }

    /** True once the last play has shown its last frame for its whole time. */
    boolean isFinished() {
        return finished;
    }

    void draw() {
        sprite.drawTransformedFrame(Display2.graphics, animType, frameIndex, x, y, variant);
    }

    // ---- sound

    private static final int SOUND_COUNT = 37;
    private static final byte[][] sounds = new byte[SOUND_COUNT][];
    private static final boolean[] freed = new boolean[SOUND_COUNT];
    private static String soundPath;
    /** Set when the last load has finished. */
    static boolean loadComplete;
    private static Player player;
    private static int currentTrack = -1;
    private static int currentPriority;
    private static boolean paused;
    private static int volume = 100;

    /** Reads sound id from pack path. */
    static void load(String path, int id) {
        soundPath = path;
        Display2.loadPath(path);
        sounds[id] = Display2.openImage(id);
        loadComplete = true;
    }

    static boolean isLoaded(int id) {
        return sounds[id] != null;
    }

    /** Plays sound id in place of the current one. */
    static void start(int id, int priority) {
        stop();
        if (sounds[id] == null) {
            return;
        }
        byte[] data = sounds[id];
        String type = data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd'
                ? "audio/midi" : "audio/x-wav";
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player.realize();
            player.prefetch();
            setVolume();
            player.start();
            currentTrack = id;
            currentPriority = priority;
        } catch (Exception e) {
            stop();
        }
    }

    /** Plays the current sound again from its start. */
    static void restart() {
        if (currentTrack != -1) {
            start(currentTrack, currentPriority);
        }
    }

    static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
        player = null;
        currentTrack = -1;
        paused = false;
    }

    /** Halts the current sound where it is. */
    static void pause() {
        if (player != null && !paused) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            paused = true;
        }
    }

    /** Goes on with a paused sound. */
    static void resume() {
        if (player != null && paused) {
            paused = false;
            try {
                player.start();
            } catch (Exception e) {
                stop();
            }
        }
    }

    /** Once a frame: ends the current sound when it has played to its end. */
    static void advance() {
        if (player != null && !paused && player.getState() != Player.STARTED) {
            stop();
        }
    }

    /** True while a sound is started (playing or paused). */
    static boolean isPlaying() {
        return player != null;
    }

    /** The sound playing, -1 for none. */
    static int getCurrentTrack() {
        return currentTrack;
    }

    /** Volume of the sounds, 0-100. */
    static void setQuality(int level) {
        volume = level;
        if (player != null) {
            setVolume();
        }
    }

    private static void setVolume() {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    /** Stops the sound and drops every loaded sound. */
    static void clearAll() {
        stop();
        for (int i = 0; i < SOUND_COUNT; i++) {
            sounds[i] = null;
            freed[i] = false;
        }
    }

    /** Stops the sound and drops the loaded sounds until reloadResources. */
    static void freeResources() {
        stop();
        for (int i = 0; i < SOUND_COUNT; i++) {
            if (sounds[i] != null) {
                sounds[i] = null;
                freed[i] = true;
            }
        }
    }

    /** Loads again the sounds dropped by freeResources. */
    static void reloadResources() {
        for (int i = 0; i < SOUND_COUNT; i++) {
            if (freed[i]) {
                freed[i] = false;
                load(soundPath, i);
            }
        }
    }

    // ---- tile map

    /**
     * Map values per layer: 0 tile width, 1 tile height, 2 columns, 3 rows, 5 width and 6 height
     * in pixels, 13 and 14 the camera (map position of the view's top left corner).
     */
    static int[][] frames = new int[1][15];
    private static byte[] cells;
    private static byte[] cellFlags;
    private static Sprite tiles;
    private static Image view;
    private static int viewX;
    private static int viewY;
    private static boolean full;
    /** Map area to redraw into the view, and view area to copy to the screen: left, top, right, bottom. */
    private static final int[] paint = new int[4];
    private static final int[] copy = new int[4];

    static void resetMap() {
        cells = null;
        cellFlags = null;
        tiles = null;
        view = null;
        frames = new int[1][15];
        paint[0] = paint[2] = copy[0] = copy[2] = 0;
    }

    /** Sets up the map from its cells, header and cell flags, drawn with the tiles sheet. */
    static void loadMap(byte[] cellData, byte[] header, byte[] flagData, Sprite sheet) {
        int[] map = frames[0];
        map[0] = header[0] & 0xff;
        map[1] = header[1] & 0xff;
        map[2] = Display2.readUnsignedShort(header, 2);
        map[3] = Display2.readUnsignedShort(header, 4);
        map[5] = map[2] * map[0];
        map[6] = map[3] * map[1];
        cells = cellData;
        cellFlags = flagData;
        tiles = sheet;
        redrawAll();
    }

    static void setCamera(int x, int y) {
        frames[0][13] = x;
        frames[0][14] = y;
    }

    /** The camera's y. */
    static int getBaseY() {
        return frames[0][14];
    }

    /** Redraws the whole view at the next render. */
    static void redrawAll() {
        full = true;
    }

    /** Redraws this map area at the next render. */
    static void addDirtyRect(int x, int y, int w, int h) {
        union(paint, x, y, x + w, y + h);
    }

    private static void union(int[] r, int left, int top, int right, int bottom) {
        if (r[0] >= r[2]) {
            r[0] = left;
            r[1] = top;
            r[2] = right;
            r[3] = bottom;
        } else {
            r[0] = Math.min(r[0], left);
            r[1] = Math.min(r[1], top);
            r[2] = Math.max(r[2], right);
            r[3] = Math.max(r[3], bottom);
        }
    }

    /** out = the map area (left, top, right, bottom) the next render redraws, zeros for none. */
    static void collectBounds(int[] out) {
        int camX = frames[0][13];
        int camY = frames[0][14];
        if (full || view == null || camX != viewX || camY != viewY) {
            out[0] = camX;
            out[1] = camY;
            out[2] = camX + Display2.getScreenWidth();
            out[3] = camY + Display2.getScreenHeight();
        } else if (paint[0] < paint[2]) {
            System.arraycopy(paint, 0, out, 0, 4);
        } else {
            out[0] = out[1] = out[2] = out[3] = 0;
        }
    }

    /**
     * Redraws the dirty part of the view and, when g is not null, copies the view's changed part
     * to g with the view's corner at x, y.
     */
    static void render(Graphics g, int x, int y, int flags) {
        if (cells == null) {
            return;
        }
        int w = Display2.getScreenWidth();
        int h = Display2.getScreenHeight();
        int camX = frames[0][13];
        int camY = frames[0][14];
        if (view == null) {
            view = Image.createImage(w, h);
            full = true;
        }
        if (full || camX != viewX || camY != viewY) {
            full = false;
            viewX = camX;
            viewY = camY;
            paint[0] = camX;
            paint[1] = camY;
            paint[2] = camX + w;
            paint[3] = camY + h;
        }
        if (paint[0] < paint[2]) {
            int left = Math.max(paint[0] - camX, 0);
            int top = Math.max(paint[1] - camY, 0);
            int right = Math.min(paint[2] - camX, w);
            int bottom = Math.min(paint[3] - camY, h);
            paint[0] = paint[2] = 0;
            if (left < right && top < bottom) {
                drawCells(left, top, right, bottom);
                union(copy, left, top, right, bottom);
            }
        }
        if (g != null && copy[0] < copy[2]) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(x + copy[0], y + copy[1], copy[2] - copy[0], copy[3] - copy[1]);
            g.drawImage(view, x, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
            copy[0] = copy[2] = 0;
        }
    }

    /** Draws the cells over the view area left, top, right, bottom. */
    private static void drawCells(int left, int top, int right, int bottom) {
        int[] map = frames[0];
        int tileW = map[0];
        int tileH = map[1];
        Graphics vg = view.getGraphics();
        vg.setClip(left, top, right - left, bottom - top);
        vg.setColor(0);
        vg.fillRect(left, top, right - left, bottom - top);
        int col0 = Math.max((left + viewX) / tileW, 0);
        int col1 = Math.min((right - 1 + viewX) / tileW, map[2] - 1);
        int row0 = Math.max((top + viewY) / tileH, 0);
        int row1 = Math.min((bottom - 1 + viewY) / tileH, map[3] - 1);
        for (int row = row0; row <= row1; row++) {
            for (int col = col0; col <= col1; col++) {
                int i = row * map[2] + col;
                int tile = cells[i] & 0xff;
                if (tile != 255) {
                    int f = cellFlags == null ? 0 : cellFlags[i];
                    tiles.drawFrame(vg, tile, col * tileW - viewX + ((f & 1) != 0 ? tileW : 0),
                            row * tileH - viewY + ((f & 2) != 0 ? tileH : 0), f);
                }
            }
        }
    }
}
