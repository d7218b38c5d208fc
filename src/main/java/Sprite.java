import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite sheet: frames of palette-indexed pixels, the palettes, and animations (lists of frames
// with durations); the same class is the bitmap font (a glyph table maps characters to frames)
// and, in its statics, the frame image cache.
//
// A sheet is one pack entry, all numbers big-endian:
//   u8  cache group (0-2): the frame images count against Sprite.setSheetLimit(group, ...)
//   u8  palette count P
//   u16 colours per palette C
//   P*C s32 ARGB colours (alpha 0 is transparent)
//   u16 frame count F, then F frames:
//       s16 offsetX, s16 offsetY (top left corner relative to the draw point), u16 width W,
//       u16 height H, u8 point count N, N s16 points (frame data), W*H u8 colour indices row by row
//   u16 animation count A, then A animations:
//       u8 frame count M, then M times (u16 frame, u8 duration in ticks of GameState.frameDelay ms)
// The glyph table of a font (loadFrames) is a short[]: line height, line spacing, width of a
// character that has no glyph, gap after each glyph, then (character, frame) pairs.
// A wrapped text (wrapText) is a short[]: the line count, then each line's start and length.
// Draw flags: 1 mirrors the frame left to right around the draw point, 2 flips it top to bottom.
final class Sprite {

    private static final int GROUPS = 3;

    /** Per cache group, per slot: palette << 16 | frame of the image cached there, -1 when free. */
    static int[][] sheetSizes = new int[GROUPS][];
    /** Per cache group, per slot: the sheet owning the image cached there. */
    static Sprite[][] sheetSprites = new Sprite[GROUPS][];
    private static final int[] nextSlot = new int[GROUPS];

    /** Width of the text last measured by measure(String). */
    static int lastWidth;

    int frameCount;
    int paletteCount;
    /** Cached frame images, [palette][frame]; null until a frame is drawn. */
    Image[][] frameData;

    private int group;
    private int[][] palettes;
    private int[] offsetX;
    private int[] offsetY;
    private int[] width;
    private int[] height;
    private int[][] points;
    private byte[][] pixels;
    private short[][] animations;
    private int palette;
    private int alpha = 255;
    private short[] glyphs;
    private int lineLimit;

    void load(byte[] data) {
        int pos = 0;
        group = data[pos++] & 0xff;
        paletteCount = data[pos++] & 0xff;
        int colours = Display2.readUnsignedShort(data, pos);
        pos += 2;
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = Display2.readInt(data, pos);
                pos += 4;
            }
        }
        frameCount = Display2.readUnsignedShort(data, pos);
        pos += 2;
        offsetX = new int[frameCount];
        offsetY = new int[frameCount];
        width = new int[frameCount];
        height = new int[frameCount];
        points = new int[frameCount][];
        pixels = new byte[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            offsetX[f] = Display2.readShort(data, pos);
            offsetY[f] = Display2.readShort(data, pos + 2);
            width[f] = Display2.readUnsignedShort(data, pos + 4);
            height[f] = Display2.readUnsignedShort(data, pos + 6);
            int n = data[pos + 8] & 0xff;
            pos += 9;
            points[f] = new int[n];
            for (int i = 0; i < n; i++) {
                points[f][i] = Display2.readShort(data, pos);
                pos += 2;
            }
            pixels[f] = new byte[width[f] * height[f]];
            System.arraycopy(data, pos, pixels[f], 0, pixels[f].length);
            pos += pixels[f].length;
        }
        int count = Display2.readUnsignedShort(data, pos);
        pos += 2;
        animations = new short[count][];
        for (int a = 0; a < count; a++) {
            int n = data[pos++] & 0xff;
            animations[a] = new short[n * 2];
            for (int i = 0; i < n; i++) {
                animations[a][2 * i] = (short) Display2.readUnsignedShort(data, pos);
                animations[a][2 * i + 1] = (short) (data[pos + 2] & 0xff);
                pos += 3;
            }
        }
        frameData = null;
    }

    /** Drops the sheet's pixels and images. */
    void dispose() {
        frameData = null;
        pixels = null;
        palettes = null;
    }

    /** Mirrors every frame left to right. */
    void mirror() {
        for (int f = 0; f < frameCount; f++) {
            int w = width[f];
            byte[] px = pixels[f];
            for (int row = 0; row < px.length; row += w) {
                for (int i = 0, j = w - 1; i < j; i++, j--) {
                    byte b = px[row + i];
                    px[row + i] = px[row + j];
                    px[row + j] = b;
                }
            }
            offsetX[f] = -(offsetX[f] + w);
        }
        frameData = null;
    }

    /** Makes palette p the sheet's palette 0. */
    void applyPalette(int p) {
        palettes[0] = palettes[p];
        if (frameData != null) {
            frameData[0] = null;
        }
    }

    void setPalette(int p) {
        palette = p;
    }

    int getPalette() {
        return palette;
    }

    /** Opacity of the next draws, 0-255. */
    void setAlpha(int a) {
        alpha = a;
    }

    int getAlpha() {
        return alpha;
    }

    int getFrameWidth(int frame) {
        return width[frame];
    }

    int getFrameHeight(int frame) {
        return height[frame];
    }

    int getOffsetX(int frame) {
        return offsetX[frame];
    }

    int getOffsetY(int frame) {
        return offsetY[frame];
    }

    /** Offset of frame i of animation anim. */
    int getOffsetX(int anim, int i) {
        return offsetX[animations[anim][2 * i]];
    }

    int getOffsetY(int anim, int i) {
        return offsetY[animations[anim][2 * i]];
    }

    /** A copy of the points stored with the frame (callers move it to the screen in place). */
    int[] getFrameData(int frame) {
        int[] copy = new int[points[frame].length];
        System.arraycopy(points[frame], 0, copy, 0, copy.length);
        return copy;
    }

    /** Number of rectangles readFrame gives for the frame: 1, or 0 when the frame has no pixels. */
    int frameCount(int frame) {
        return width[frame] == 0 || height[frame] == 0 ? 0 : 1;
    }

    /** box[offset..offset + 3] = x, y (from the draw point), width, height of rectangle index of the frame. */
    void readFrame(int frame, int index, int[] box, int offset) {
        box[offset] = offsetX[frame];
        box[offset + 1] = offsetY[frame];
        box[offset + 2] = width[frame];
        box[offset + 3] = height[frame];
    }

    /** out = left, top, right, bottom of the frame drawn at x, y. */
    void getFrameBounds(int[] out, int frame, int x, int y) {
        out[0] = x + offsetX[frame];
        out[1] = y + offsetY[frame];
        out[2] = out[0] + width[frame];
        out[3] = out[1] + height[frame];
    }

    /** As getFrameBounds, for frame i of animation anim. */
    void getTransformedFrameBounds(int[] out, int anim, int i, int x, int y) {
        getTransformedFrameBounds(out, anim, i, x, y, 0);
    }

    /** As getFrameBounds, for frame i of animation anim drawn with the draw flags. */
    void getTransformedFrameBounds(int[] out, int anim, int i, int x, int y, int flags) {
        int frame = animations[anim][2 * i];
        out[0] = (flags & 1) != 0 ? x - offsetX[frame] - width[frame] : x + offsetX[frame];
        out[1] = (flags & 2) != 0 ? y - offsetY[frame] - height[frame] : y + offsetY[frame];
        out[2] = out[0] + width[frame];
        out[3] = out[1] + height[frame];
    }

    int getFrameCount(int anim) {
        return animations[anim].length >> 1;
    }

    /** Duration of frame i of animation anim, in ticks. */
    int getFrameDelay(int anim, int i) {
        return animations[anim][2 * i + 1];
    }

    /** The sheet frame shown as frame i of animation anim. */
    int getAnimFrame(int anim, int i) {
        return animations[anim][2 * i];
    }

    /** Drops the cached images of a frame. */
    void releaseFrame(int frame) {
        if (frameData != null) {
            for (int p = 0; p < frameData.length; p++) {
                if (frameData[p] != null) {
                    frameData[p][frame] = null;
                }
            }
        }
    }

    /** Builds the cached image of frame i of animation anim in the current palette. */
    void prepareTransform(int anim, int i) {
        image(animations[anim][2 * i]);
    }

    void drawTransformedFrame(Graphics g, int anim, int i, int x, int y, int flags) {
        drawFrame(g, animations[anim][2 * i], x, y, flags);
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int w = width[frame];
        int h = height[frame];
        if (w == 0 || h == 0) {
            return;
        }
        int left = (flags & 1) != 0 ? x - offsetX[frame] - w : x + offsetX[frame];
        int top = (flags & 2) != 0 ? y - offsetY[frame] - h : y + offsetY[frame];
        if (alpha < 255) {
            g.drawRGB(argb(frame, flags), 0, w, left, top, w, h, true);
            return;
        }
        Image img = image(frame);
        if ((flags & 3) == 0) {
            g.drawImage(img, left, top, Graphics.TOP | Graphics.LEFT);
        } else {
            int transform = (flags & 3) == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                    : (flags & 3) == 2 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180
                    : javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
            g.drawRegion(img, 0, 0, w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    private Image image(int frame) {
        int p = palette;
        if (frameData == null) {
            frameData = new Image[paletteCount][];
        }
        if (frameData[p] == null) {
            frameData[p] = new Image[frameCount];
        }
        Image img = frameData[p][frame];
        if (img == null) {
            int saved = alpha;
            alpha = 255;
            img = Image.createRGBImage(argb(frame, 0), width[frame], height[frame], true);
            alpha = saved;
            frameData[p][frame] = img;
            cache(p << 16 | frame);
        }
        return img;
    }

    /** The frame's pixels in the current palette and alpha, flipped by flags. */
    private int[] argb(int frame, int flags) {
        int w = width[frame];
        int h = height[frame];
        byte[] px = pixels[frame];
        int[] colours = palettes[palette];
        int[] out = new int[w * h];
        for (int row = 0; row < h; row++) {
            int dst = ((flags & 2) != 0 ? h - 1 - row : row) * w;
            for (int col = 0; col < w; col++) {
                int c = colours[px[row * w + col] & 0xff];
                if (alpha < 255) {
                    c = ((c >>> 24) * alpha / 255) << 24 | (c & 0xffffff);
                }
                out[dst + ((flags & 1) != 0 ? w - 1 - col : col)] = c;
            }
        }
        return out;
    }

    /** Enters a new image into its group's slots, dropping the oldest image when they are full. */
    private void cache(int key) {
        int[] slots = sheetSizes[group];
        if (slots == null) {
            return;
        }
        int slot = nextSlot[group];
        Sprite owner = sheetSprites[group][slot];
        if (owner != null && slots[slot] != -1) {
            owner.drop(slots[slot]);
        }
        sheetSprites[group][slot] = this;
        slots[slot] = key;
        nextSlot[group] = (slot + 1) % slots.length;
    }

    private void drop(int key) {
        if (frameData != null && frameData[key >> 16] != null) {
            frameData[key >> 16][key & 0xffff] = null;
        }
    }

    /** Drops the image tables of all groups. */
    static void resetAll() {
        for (int g = 0; g < GROUPS; g++) {
            sheetSizes[g] = null;
            sheetSprites[g] = null;
            nextSlot[g] = 0;
        }
    }

    /** Lets group g cache at most limit frame images. */
    static void setSheetLimit(int g, int limit) {
        sheetSizes[g] = new int[limit];
        for (int i = 0; i < limit; i++) {
            sheetSizes[g][i] = -1;
        }
        sheetSprites[g] = new Sprite[limit];
        nextSlot[g] = 0;
    }

    /** Drops every image cached in group g and the group's table. */
    static void freeSheet(int g) {
        if (sheetSizes[g] != null) {
            for (int i = 0; i < sheetSizes[g].length; i++) {
                if (sheetSprites[g][i] != null && sheetSizes[g][i] != -1) {
                    sheetSprites[g][i].drop(sheetSizes[g][i]);
                }
            }
        }
        sheetSizes[g] = null;
        sheetSprites[g] = null;
        nextSlot[g] = 0;
    }

    // ---- bitmap font

    /** Sets the glyph table (see the top of this file). */
    void loadFrames(short[] table) {
        glyphs = table;
    }

    /** Builds the cached images of all glyphs in the current palette. */
    void prepare() {
        for (int i = 4; i + 1 < glyphs.length; i += 2) {
            if (width[glyphs[i + 1]] > 0 && height[glyphs[i + 1]] > 0) {
                image(glyphs[i + 1]);
            }
        }
    }

    /** The frame of a character, or -1 when it has no glyph. */
    int charToGlyph(char c) {
        for (int i = 4; i + 1 < glyphs.length; i += 2) {
            if ((char) glyphs[i] == c) {
                return glyphs[i + 1];
            }
        }
        return -1;
    }

    int getCharWidth(char c) {
        int frame = charToGlyph(c);
        if (frame == -1) {
            return glyphs[2];
        }
        return width[frame] + glyphs[3];
    }

    /** Line height. */
    int getHeight() {
        return glyphs[0];
    }

    /** Width of a character that has no glyph. */
    int getWidth() {
        return glyphs[2];
    }

    /** Space between two lines. */
    int getLineSpacing() {
        return glyphs[1];
    }

    /** Most lines wrapText returns; 0 for no limit. */
    int getLineLimit() {
        return lineLimit;
    }

    void setLineLimit(int limit) {
        lineLimit = limit;
    }

    /** Sets lastWidth to the width of the text. */
    void measure(String text) {
        lastWidth = textWidth(text, 0, text.length());
    }

    private static boolean isEscape(String text, int i) {
        return text.charAt(i) == '\\' && i + 1 < text.length()
                && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9';
    }

    /** Width of text[from, to); a backslash and digit (palette change) has no width. */
    private int textWidth(String text, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            if (isEscape(text, i)) {
                i++;
            } else {
                w += getCharWidth(text.charAt(i));
            }
        }
        return w;
    }

    /** Breaks the text into lines no wider than width, at spaces where it can and at '\n'. */
    short[] wrapText(String text, int width) {
        int len = text.length();
        short[] lines = new short[3 + 2 * len];
        int count = 0;
        int start = 0;
        int w = 0;
        int lastSpace = -1;
        int i = 0;
        while (i < len) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines[1 + 2 * count] = (short) start;
                lines[2 + 2 * count++] = (short) (i - start);
                start = ++i;
                w = 0;
                lastSpace = -1;
                continue;
            }
            if (isEscape(text, i)) {
                i += 2;
                continue;
            }
            int cw = getCharWidth(c);
            if (c == ' ') {
                if (w + cw > width) {
                    lines[1 + 2 * count] = (short) start;
                    lines[2 + 2 * count++] = (short) (i - start);
                    start = ++i;
                    w = 0;
                    lastSpace = -1;
                    continue;
                }
                lastSpace = i;
            } else if (w + cw > width && i > start) {
                if (lastSpace >= start) {
                    lines[1 + 2 * count] = (short) start;
                    lines[2 + 2 * count++] = (short) (lastSpace - start);
                    start = lastSpace + 1;
                    w = textWidth(text, start, i);
                } else {
                    lines[1 + 2 * count] = (short) start;
                    lines[2 + 2 * count++] = (short) (i - start);
                    start = i;
                    w = 0;
                }
                lastSpace = -1;
            }
            w += cw;
            i++;
        }
        if (start < len || count == 0) {
            lines[1 + 2 * count] = (short) start;
            lines[2 + 2 * count++] = (short) (len - start);
        }
        if (lineLimit > 0 && count > lineLimit) {
            count = lineLimit;
        }
        short[] out = new short[1 + 2 * count];
        System.arraycopy(lines, 1, out, 1, 2 * count);
        out[0] = (short) count;
        return out;
    }

    static int getRangeStart(short[] lines, int line) {
        return lines[1 + 2 * line];
    }

    static int getRangeLength(short[] lines, int line) {
        return lines[2 + 2 * line];
    }

    /** Draws count lines (-1: all) of a wrapped text from line first, anchored as a block. */
    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        if (count < 0 || first + count > lines[0]) {
            count = lines[0] - first;
        }
        if (count <= 0) {
            return;
        }
        int pitch = getHeight() + getLineSpacing();
        int blockHeight = count * pitch - getLineSpacing();
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= blockHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight >> 1;
        }
        for (int k = 0; k < count; k++) {
            int start = getRangeStart(lines, first + k);
            drawLine(g, text, start, start + getRangeLength(lines, first + k), x, y + k * pitch, anchor);
        }
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= getHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() >> 1;
        }
        drawLine(g, text, 0, text.length(), x, y, anchor);
    }

    /** Draws text[from, to) with its top at y, placed at x by the anchor's horizontal part. */
    private void drawLine(Graphics g, String text, int from, int to, int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(text, from, to);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(text, from, to) >> 1;
        }
        for (int i = from; i < to; i++) {
            char c = text.charAt(i);
            if (isEscape(text, i)) {
                setPalette(text.charAt(++i) - '0');
                continue;
            }
            int frame = charToGlyph(c);
            if (frame != -1) {
                drawFrame(g, frame, x, y, 0);
            }
            x += getCharWidth(c);
        }
    }
}
