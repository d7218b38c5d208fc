/*
 * Scrolls a block of wrapped text upward inside a clipped rectangle, rendering only the line that
 * enters the view on each step. init wraps the text through the shared Sprite renderer and sets up
 * a ring of line slots, either cached per-line images with a transparent background or one
 * off-screen buffer. scroll combines the requested delta and key input into an offset kept in
 * GameState.bestScore, wraps or clamps that offset at the ends, and renders or clears the slot
 * whose line changed. paint draws the ring shifted by the offset, and release drops the images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollText {

    /**
     * Static, so the most recent init sets the renderer for every instance.
     */
    private static Sprite renderer = null;
    private String text;
    private int left;
    private int top;
    private int lineHeight;
    private int width;
    private int height;
    /**
     * Key colour; in cached mode, pixels whose RGB equals it become fully transparent.
     */
    private int background;
    /**
     * Element 0 is used as the line count, and the whole array is passed back to drawWrapped.
     */
    private short[] lineWidths;
    private int lineCount = 0;
    private int visibleLines;
    private int totalLines;
    private int lastLine;
    private int currentLine;
    private int scrollOffset;
    private int totalHeight;
    private Image[] lineImages;
    private Image buffer;
    private Graphics graphics;
    private boolean cacheImages;
    private boolean enabled;

    public final void init(String text, int x, int y, int lineHeight,
                           int width, int height, Sprite renderer) {
        this.text = text;
        this.left = x;
        this.top = y;
        this.lineHeight = lineHeight;
        this.width = width;
        this.height = height;
        ScrollText.renderer = renderer;
        background = 0xFF00FF;
        enabled = true;
        cacheImages = true;

        lineWidths = ScrollText.renderer.wrapText(text, this.width);
        lineCount = lineWidths[0];
        String[] lines = new String[lineCount];
        int li = 0;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (lines[li] == null) {
                lines[li] = "";
            }
            if (chars[i] == '\n') {
                li++;
                continue;
            }
            lines[li] += chars[i];
        }

        // lines that fit into the view, rounded, plus one
        visibleLines = (this.height + this.lineHeight / 2) / this.lineHeight + 1;
        // The ring has one slot per visible line, so a line's slot is its index modulo this count.
        totalLines = visibleLines;
        totalHeight = totalLines * this.lineHeight;

        reset();

        if (!cacheImages) {
            buffer = Image.createImage(this.width, totalHeight);
            graphics = buffer.getGraphics();
            graphics.setColor(background);
            graphics.fillRect(0, 0, this.width, totalHeight);
        } else {
            lineImages = new Image[totalLines];
            for (int i = 0; i < totalLines; i++) {
                clearLine(i);
            }
        }
    }

    /**
     * dy adds to the offset. Keys 1 or 8 subtract 10 and keys 2 or 14 add 10, with the latter
     * winning if both are held.
     */
    public final void scroll(int dy) {
        GameState.bestScore += dy;
        int softDy = 0;

        if (Display2.getPressedKey() != -1) {
            if (Display2.isKeyPressed(1) || Display2.isKeyPressed(8)) {
                softDy = 10;
            }
            if (Display2.isKeyPressed(2) || Display2.isKeyPressed(14)) {
                softDy = -10;
            }
        }

        GameState.bestScore -= softDy;
        // Clamped at 0 before it becomes the offset.
        if (GameState.bestScore <= 0) {
            GameState.bestScore = 0;
        }
        GameState.speed = 0;
        scrollOffset = GameState.bestScore;

        if (scrollOffset < 0) {
            if (enabled) {
                if (!cacheImages) {
                    graphics.setColor(background);
                    graphics.fillRect(0, 0, width, totalHeight);
                } else {
                    for (int i = 0; i < totalLines; i++) {
                        clearLine(i);
                    }
                }
                scrollOffset = (lineCount + visibleLines) * lineHeight - 1;
            } else {
                scrollOffset = 0;
                GameState.bestScore = 0;
            }
        } else if (scrollOffset > (lineCount + visibleLines) * lineHeight) {
            if (enabled) {
                if (!cacheImages) {
                    graphics.setColor(background);
                    graphics.fillRect(0, 0, width, totalHeight);
                }
                reset();
            } else {
                scrollOffset = (lineCount + visibleLines) * lineHeight;
            }
        }

        int lineIndex = scrollOffset / lineHeight;
        currentLine = lineIndex % totalLines;

        // Moving down renders the newly reached line into its slot, or blanks the slot beyond the
        // text. Moving up refills the slot after the current one with the line totalLines-1 above.
        if (lineIndex > lastLine) {
            if (lineIndex < lineCount && lineIndex >= 0) {
                renderLine(lineIndex, currentLine);
            } else {
                clearLine(currentLine);
            }
        } else if (lineIndex < lastLine) {
            if (lineIndex >= totalLines - 1 && lineIndex <= lineCount + totalLines) {
                renderLine(lineIndex - totalLines + 1,
                           (currentLine + 1) % totalLines);
            } else {
                clearLine((currentLine + 1) % totalLines);
            }
        }

        lastLine = lineIndex;
    }

    /**
     * Slots up to currentLine are laid out ending at the bottom edge, and later slots sit one ring
     * height higher; subPixel shifts everything by the offset within a line.
     */
    public final void paint(Graphics g) {
        int subPixel = scrollOffset % lineHeight;
        // The clip set on g is not restored.
        g.setClip(left, top, width, height);

        if (!cacheImages) {
            g.drawImage(buffer, left,
                        top + height - currentLine * lineHeight - subPixel, 0);
            g.drawImage(buffer, left,
                        top + height - totalHeight - currentLine * lineHeight - subPixel, 0);
        } else {
            for (int i = 0; i <= currentLine; i++) {
                if (lineImages[i] != null) {
                    g.drawImage(lineImages[i], left,
                                top + height + (i - currentLine) * lineHeight - subPixel,
                                0);
                }
            }
            for (int i = currentLine + 1; i < totalLines; i++) {
                if (lineImages[i] != null) {
                    g.drawImage(
                            lineImages[i], left,
                            top + height - totalHeight + (i - currentLine) * lineHeight - subPixel,
                            0);
                }
            }
        }
    }

    /**
     * Draws line lineIndex into a fresh line-sized image at its midpoint with the given flags,
     * then turns background pixels transparent through an RGB copy.
     */
    private void renderLine(int lineIndex, int drawIndex) {
        clearLine(drawIndex);
        if (cacheImages) {
            Image lineImage = Image.createImage(width, lineHeight);
            Graphics lineGfx = lineImage.getGraphics();
            lineGfx.setColor(background);
            lineGfx.fillRect(0, 0, width, lineHeight);

            renderer.drawWrapped(lineGfx, text, lineWidths,
                       width / 2, lineHeight / 2, lineIndex, 0x01, 0x03);

            int[] rgb = new int[width * lineHeight];
            lineImage.getRGB(rgb, 0, width, 0, 0, width, lineHeight);
            for (int i = 0; i < rgb.length; i++) {
                // Alpha is masked off, so only the RGB has to match: for example, 0xFFFF00FF
                // matches 0xFF00FF.
                if ((rgb[i] & 0xFFFFFF) == background) {
                    rgb[i] = 0x00000000;
                }
            }
            lineImages[drawIndex] = Image.createRGBImage(rgb, width, lineHeight,
                    true);
        }
    }

    private void clearLine(int lineIndex) {
        if (!cacheImages) {
            graphics.setColor(background);
            graphics.fillRect(0, lineIndex * lineHeight, width, lineHeight);
        } else {
            lineImages[lineIndex] = null;
        }
    }

    /**
     * Also zeroes GameState.bestScore, because scroll reads the offset back from there.
     */
    private void reset() {
        currentLine = 0;
        lastLine = -1;
        scrollOffset = 0;
        GameState.bestScore = 0;
    }

    /**
     * init must run again before scroll or paint.
     */
    public final void release() {
        reset();
        buffer = null;
        graphics = null;
        lineImages = null;
        System.gc();
    }
}
