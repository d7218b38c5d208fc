import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Engine base of the game: the Canvas, the frame thread and its timing, key and pointer state,
// resource packs, text blocks, RMS records, byte packing, drawing and math helpers, app properties
// and platformRequest. The game class extends it and supplies update(), run once a frame.
//
// A resource pack is a file in the jar ("/6" is src/main/resources/6): a 2-byte entry count N,
// then N entries, each a 4-byte length L and L bytes. All numbers are big-endian.
// A text block (one entry of the text pack "/EN") is a 2-byte string count, then each string as
// a 2-byte byte length and its bytes in `encoding`. Text id = block * 1024 + index.
public abstract class Display2 extends Canvas implements Runnable {

    static Display2 instance;
    static MIDlet midlet;
    static Display display;
    /** -1 stops the frame thread and ends the MIDlet. */
    static int appState;
    static boolean paused;
    /** Set when the canvas is hidden; cleared once the next frame's update has seen it. */
    static boolean interrupted;
    private static Thread thread;

    static Image buffer;
    static Graphics graphics;
    static int frameDelta;
    static long frameTime;
    static int uptimeMs;
    static int frameStamp;
    static int displayFlags;
    static int displayMode = -1;

    static final int KEY_COUNT = 20;
    private static final boolean[] keyHeld = new boolean[KEY_COUNT];
    private static final boolean[] keyPressed = new boolean[KEY_COUNT];
    private static final boolean[] keyReleased = new boolean[KEY_COUNT];
    private static final boolean[] newPresses = new boolean[KEY_COUNT];
    private static final boolean[] newReleases = new boolean[KEY_COUNT];
    private static final int[] heldMs = new int[KEY_COUNT];
    /** Milliseconds during which key presses are ignored. */
    static int holdTimer;
    static final int REPEAT_DELAY = 400;
    static final int REPEAT_PERIOD = 100;

    static int pointerX, pointerY, pressX, pressY;

    static String encoding = "UTF-8";
    static String currentPath;
    /** The entries of the open pack. */
    static byte[][] loaded;
    private static final String[][] texts = new String[11][];
    private static int loadedBytes;

    static int lastOutX, lastOutY;
    private static int alphaColor;
    private static final Random rand = new Random();

    protected Display2(Object host, Object display) {
        midlet = (MIDlet) host;
        Display2.display = (Display) display;
        instance = this;
        setFullScreenMode(true);
    }

    /** Per-frame hook: update and draw into graphics. */
    abstract void update();

    public void initialize() {
        buffer = Image.createImage(getWidth(), getHeight());
        graphics = buffer.getGraphics();
        frameTime = System.currentTimeMillis();
    }

    public void resume() {
        paused = false;
        display.setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public static void pause() {
        paused = true;
    }

    public void run() {
        while (appState != -1) {
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - frameTime);
            frameTime = now;
            if (!paused) {
                uptimeMs += frameDelta;
                frameStamp++;
                latchKeys();
                graphics = buffer.getGraphics();
                update();
                interrupted = false;
                repaint();
                serviceRepaints();
            }
            int spent = (int) (System.currentTimeMillis() - now);
            try {
                Thread.sleep(Math.max(1, 40 - spent));
            } catch (InterruptedException e) {
            }
        }
        thread = null;
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void hideNotify() {
        interrupted = true;
        clearKeys();
    }

    protected void showNotify() {
        frameTime = System.currentTimeMillis();
    }

    static void resetMode() {
        displayMode = -1;
    }

    /** Soft key labels the game asks for: this canvas draws none of its own, so nothing to do. */
    static void setSoftkeys(int labels) {
    }

    /** Camera pan speed in pixels a second: a screen width. */
    static int scrollSpeed() {
        return getScreenWidth();
    }

    // ---- keys: logical codes 1-4 up/down/left/right, 5 fire, 6-15 digits 0-9, 16 *, 17 #,
    // 18 left soft key, 19 right soft key.

    int logicalKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 16;
        }
        if (keyCode == KEY_POUND) {
            return 17;
        }
        if (keyCode == -6 || keyCode == -21) {
            return 18;
        }
        if (keyCode == -7 || keyCode == -22) {
            return 19;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int k = logicalKey(keyCode);
        if (k > 0) {
            synchronized (keyHeld) {
                newPresses[k] = true;
                keyHeld[k] = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int k = logicalKey(keyCode);
        if (k > 0) {
            synchronized (keyHeld) {
                // A key cleared while down (clearKeys, resetKey) is not released either.
                newReleases[k] = keyHeld[k];
                keyHeld[k] = false;
            }
        }
    }

    /** Moves the presses and releases that came in since the last frame into this frame's state. */
    private static void latchKeys() {
        if (holdTimer > 0) {
            holdTimer -= frameDelta;
        }
        synchronized (keyHeld) {
            for (int k = 0; k < KEY_COUNT; k++) {
                keyPressed[k] = newPresses[k] && holdTimer <= 0;
                keyReleased[k] = newReleases[k];
                if (newPresses[k]) {
                    heldMs[k] = 0;
                } else if (keyHeld[k]) {
                    heldMs[k] += frameDelta;
                }
                newPresses[k] = false;
                newReleases[k] = false;
            }
        }
    }

    /** Pressed this frame. */
    static boolean isKeyPressed(int key) {
        return keyPressed[key];
    }

    /** Held down now. */
    static boolean isKeyHeld(int key) {
        return keyHeld[key] && holdTimer <= 0;
    }

    /** Pressed this frame, or held and repeating. */
    static boolean isKeyDown(int key) {
        if (keyPressed[key]) {
            return true;
        }
        int t = heldMs[key] - REPEAT_DELAY;
        return isKeyHeld(key) && t >= 0 && t % REPEAT_PERIOD < frameDelta;
    }

    /** Any key held down now. */
    static boolean isAnyKeyDown() {
        for (int k = 0; k < KEY_COUNT; k++) {
            if (keyHeld[k]) {
                return true;
            }
        }
        return false;
    }

    /** Released this frame. */
    static boolean isKeyReleased(int key) {
        return keyReleased[key];
    }

    /** The lowest logical key pressed this frame, or -1. */
    static int getPressedKey() {
        for (int k = 1; k < KEY_COUNT; k++) {
            if (keyPressed[k]) {
                return k;
            }
        }
        return -1;
    }

    static void resetKey(int key) {
        synchronized (keyHeld) {
            keyHeld[key] = keyPressed[key] = keyReleased[key] = newPresses[key] = false;
            heldMs[key] = 0;
        }
    }

    static void clearKeys() {
        for (int k = 0; k < KEY_COUNT; k++) {
            resetKey(k);
        }
    }

    protected void pointerPressed(int x, int y) {
        pressX = pointerX = x;
        pressY = pointerY = y;
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        pointerDragged(x, y);
    }

    // ---- resource packs

    /** Opens pack `name` and reads its entries. */
    static void loadPath(String name) {
        if (name.equals(currentPath)) {
            return;
        }
        reset();
        try {
            InputStream in = Display2.class.getResourceAsStream(name);
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedShort();
            loaded = new byte[count][];
            for (int i = 0; i < count; i++) {
                loaded[i] = new byte[data.readInt()];
                data.readFully(loaded[i]);
            }
            data.close();
            currentPath = name;
        } catch (Exception e) {
            loaded = null;
        }
    }

    /** Bytes of entry `index` of the open pack, or null. */
    static byte[] openImage(int index) {
        if (loaded == null || index < 0 || index >= loaded.length) {
            return null;
        }
        return loaded[index];
    }

    /** Entry `index` as an array: first byte 2 gives short[], 4 gives int[], else the bytes after it. */
    static Object readObject(int index) {
        byte[] data = openImage(index);
        if (data == null) {
            return null;
        }
        int size = data[0];
        int count = (data.length - 1) / (size == 2 || size == 4 ? size : 1);
        if (size == 2) {
            short[] values = new short[count];
            for (int i = 0; i < count; i++) {
                values[i] = readShort(data, 1 + 2 * i);
            }
            return values;
        }
        if (size == 4) {
            int[] values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = readInt(data, 1 + 4 * i);
            }
            return values;
        }
        byte[] values = new byte[count];
        System.arraycopy(data, 1, values, 0, count);
        return values;
    }

    static void reset() {
        loaded = null;
        currentPath = null;
    }

    // ---- texts

    /** Loads text block `block` (entry `block` of pack `name`). */
    static void setSection(String name, int block) {
        String path = currentPath;
        loadPath(name);
        byte[] data = openImage(block);
        if (path != null) {
            loadPath(path);
        }
        if (data == null) {
            return;
        }
        int count = readUnsignedShort(data, 0);
        String[] strings = new String[count];
        int pos = 2;
        for (int i = 0; i < count; i++) {
            int length = readUnsignedShort(data, pos);
            try {
                strings[i] = new String(data, pos + 2, length, encoding);
            } catch (Exception e) {
                strings[i] = new String(data, pos + 2, length);
            }
            pos += 2 + length;
        }
        texts[block] = strings;
        loadedBytes += data.length;
    }

    static void clearSection(int block) {
        texts[block] = null;
    }

    static int getLoadedBytes() {
        return loadedBytes;
    }

    static String textAt(int id) {
        String[] block = texts[id >> 10];
        int index = id & 1023;
        if (block == null || index >= block.length) {
            return "";
        }
        return block[index];
    }

    // ---- RMS: one record store per name, holding one record

    static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    static void saveRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            closeStore(store);
        }
    }

    static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- byte packing, big-endian

    static byte readByte(byte[] data, int pos) {
        return data[pos];
    }

    static short readShort(byte[] data, int pos) {
        return (short) readUnsignedShort(data, pos);
    }

    static int readUnsignedShort(byte[] data, int pos) {
        return (data[pos] & 255) << 8 | data[pos + 1] & 255;
    }

    static int readInt(byte[] data, int pos) {
        return readUnsignedShort(data, pos) << 16 | readUnsignedShort(data, pos + 2);
    }

    static long readLong(byte[] data, int pos) {
        return (long) readInt(data, pos) << 32 | readInt(data, pos + 4) & 0xFFFFFFFFL;
    }

    /** Returns the position after the byte. */
    static int writeByte(byte[] data, int pos, int value) {
        data[pos] = (byte) value;
        return pos + 1;
    }

    /** Returns the position after the two bytes. */
    static int writeShort(byte[] data, int pos, int value) {
        data[pos] = (byte) (value >> 8);
        data[pos + 1] = (byte) value;
        return pos + 2;
    }

    static void writeInt(byte[] data, int pos, int value) {
        writeShort(data, pos, value >> 16);
        writeShort(data, pos + 2, value);
    }

    static void writeLong(byte[] data, int pos, long value) {
        writeInt(data, pos, (int) (value >> 32));
        writeInt(data, pos + 4, (int) value);
    }

    static void arrayCopy(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    // ---- drawing

    static int getScreenWidth() {
        return instance.getWidth();
    }

    static int getScreenHeight() {
        return instance.getHeight();
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void drawRectAt(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void restoreClip() {
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static void setColorValue(int color) {
        graphics.setColor(color);
    }

    /** Grey level of the text drawn by drawText; the second value is its alpha, unused on MIDP. */
    static void setTextColor(int level, int alpha) {
        graphics.setColor(level, level, level);
    }

    static void drawText(String text, int x, int y) {
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void setAlphaColor(int argb) {
        alphaColor = argb;
    }

    /** Blends the colour set by setAlphaColor over the rectangle. */
    static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
        fillAlpha(g, alphaColor, x, y, w, h);
    }

    private static void fillAlpha(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /** Fills with a gradient from `from` to `to`: direction 1 down, 2 up, 4 right, 8 left. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int direction) {
        gradient(g, x, y, w, h, from | 0xFF000000, to | 0xFF000000, direction, false);
    }

    /** As fillGradient, with the alpha of both ARGB colours blended in. */
    static void fillGradientAlpha(Graphics g, int x, int y, int w, int h, int from, int to, int direction) {
        gradient(g, x, y, w, h, from, to, direction, true);
    }

    private static void gradient(Graphics g, int x, int y, int w, int h, int from, int to, int direction, boolean alpha) {
        boolean across = (direction & 12) != 0;
        int steps = across ? w : h;
        if ((direction & 10) != 0) {
            int swap = from;
            from = to;
            to = swap;
        }
        for (int i = 0; i < steps; i++) {
            int color = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int a = from >>> shift & 255;
                int b = to >>> shift & 255;
                color |= (a + (b - a) * i / Math.max(1, steps - 1)) << shift;
            }
            if (alpha) {
                fillAlpha(g, color, across ? x + i : x, across ? y : y + i, across ? 1 : w, across ? h : 1);
            } else {
                g.setColor(color & 0xFFFFFF);
                g.fillRect(across ? x + i : x, across ? y : y + i, across ? 1 : w, across ? h : 1);
            }
        }
    }

    // ---- math

    /** A random number from min (inclusive) to max (exclusive). */
    static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (rand.nextInt() >>> 1) % (max - min);
    }

    static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = 0;
        int bit = 1 << 30;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /** 8.8 fixed point to integer. */
    static int scaleValue(int fixed) {
        return fixed >> 8;
    }

    /** Whether rectangles (left, top, right, bottom) overlap. */
    static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    /** Whether rectangles given as {left, top, right, bottom} overlap. */
    static boolean intersects(int[] a, int[] b) {
        return intersects(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    /** Point at t (8.8, 0..256) on the curve from (x0,y0) through control (x1,y1) to (x2,y2), into lastOutX/Y. */
    static void projectPoint(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        int u = 256 - t;
        lastOutX = (u * u * x0 + 2 * u * t * x1 + t * t * x2) >> 16;
        lastOutY = (u * u * y0 + 2 * u * t * y1 + t * t * y2) >> 16;
    }

    /** The value with its digits grouped by threes with `separator`; `minDigits` pads with zeros. */
    static String formatNumber(long value, int minDigits, String separator) {
        String digits = String.valueOf(Math.abs(value));
        while (digits.length() < minDigits) {
            digits = "0" + digits;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(separator);
            }
            out.append(digits.charAt(i));
        }
        return value < 0 ? "-" + out : out.toString();
    }

    // ---- platform

    /** Asks the platform to open the URL; true when the MIDlet must exit first. */
    static boolean openUrl(String url) {
        try {
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }
}
