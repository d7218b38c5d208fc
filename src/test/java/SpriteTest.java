/*
 * Tests Sprite and Animation on sheets that sheet() builds as bytes in memory, so no resource file
 * is read. Each test loads its own sheet and checks one of: drawing into a 4x4 image, wrapping and
 * measuring text, stepping an animation, or reading a frame rectangle. The last test plays and
 * stops a sound through Animation's static methods.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

    /**
     * Opaque red as ARGB; it is palette index 1 in every sheet and the value read pixels are
     * compared with.
     */
    private static final int RED = 0xffff0000;

    @BeforeClass
    public static void emulator() throws Exception {
        ProbeMIDlet.start();
    }

    /** A sheet in the format of Sprite.java: one palette (transparent, red), frames of w x h. */
    private static Sprite sheet(int[][] frames, int w, int h, int[][] animations) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(1);
        // Palette entry count, then its two ARGB colours: index 0 is 0, fully transparent, and
        // index 1 is red.
        writeShort(out, 2);
        writeInt(out, 0);
        writeInt(out, RED);
        writeShort(out, frames.length);
        for (int f = 0; f < frames.length; f++) {
            writeShort(out, 0);
            writeShort(out, 0);
            writeShort(out, w);
            writeShort(out, h);
            out.write(0);
            // One palette index byte per pixel follows, row by row, w * h in all.
            for (int i = 0; i < w * h; i++) {
                out.write(frames[f][i]);
            }
        }
        writeShort(out, animations.length);
        for (int a = 0; a < animations.length; a++) {
            // Each animation is a step-count byte, then a short and a byte per pair, so its array
            // must have even length.
            out.write(animations[a].length / 2);
            for (int i = 0; i < animations[a].length; i += 2) {
                writeShort(out, animations[a][i]);
                out.write(animations[a][i + 1]);
            }
        }
        Sprite sprite = new Sprite();
        sprite.load(out.toByteArray());
        return sprite;
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        // Big-endian; write keeps only the low 8 bits, so 2 becomes bytes 00 02.
        out.write(v >> 8);
        out.write(v);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        // High half first: RED 0xffff0000 gives bytes ff ff 00 00.
        writeShort(out, v >> 16);
        writeShort(out, v);
    }

    @Test
    public void drawsAFrameMirroredIntoAnImage() {
        Sprite sprite = sheet(new int[][] {{1, 0, 1, 1}}, 2, 2, new int[0][]);
        Image image = Image.createImage(4, 4);
        sprite.drawFrame(image.getGraphics(), 0, 1, 1, 0);
        sprite.drawFrame(image.getGraphics(), 0, 2, 1, 1);
        // With scan length 4, pixel (x, y) lands at rgb[y * 4 + x].
        int[] rgb = new int[16];
        image.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        // Plain at 1,1: red at (1,1), (1,2), (2,2); mirrored left of x 2: red at (1,1), (0,2), (1,2).
        assertEquals(RED, rgb[1 * 4 + 1]);
        assertEquals(RED, rgb[2 * 4 + 0]);
        assertEquals(RED, rgb[2 * 4 + 2]);
        assertTrue(rgb[1 * 4 + 2] != RED);
        assertTrue(rgb[1 * 4 + 0] != RED);
    }

    @Test
    public void wrapsTextAtSpacesToTheWidth() {
        Sprite font = sheet(new int[][] {{1, 1, 1}}, 3, 1, new int[0][]);
        // Height 5, spacing 1, 2 for a character without glyph, gap 1; 'a' is frame 0.
        font.loadFrames(new short[] {5, 1, 2, 1, 'a', 0});
        // "aa a" measures 3+1+3+1+2+1+3 = 14 (glyph 3, space 2, 1 between characters), over the
        // width 10, so each word gets its own line; the result is the line count, then start and
        // length per line.
        short[] lines = font.wrapText("aa aa a", 10);
        assertArrayEquals(new short[] {3, 0, 2, 3, 2, 6, 1}, lines);
        font.measure("aa a");
        assertEquals(14, Sprite.lastWidth);
    }

    @Test
    public void animationFinishesAfterItsLastFrame() {
        Sprite sprite = sheet(new int[][] {{1}, {0}}, 1, 1, new int[][] {{0, 1, 1, 1}});
        Animation animation = new Animation(sprite, 0, 0);
        animation.setAnimation(0, 1);
        // One more than GameState.frameDelay, so each update passes one step of length 1, as the
        // asserts show.
        Display2.frameDelta = 1 + GameState.frameDelay;
        animation.update();
        assertFalse(animation.isFinished());
        assertEquals(1, animation.currentFrame());
        animation.update();
        assertTrue(animation.isFinished());
        assertEquals(1, animation.currentFrame());
    }

    @Test
    public void givesTheFrameRectangleAndTheAnimationLength() {
        Sprite sprite = sheet(new int[][] {{1, 1, 1, 1, 1, 1}, {0, 0, 0, 0, 0, 0}}, 3, 2, new int[][] {{0, 1, 0, 1, 0, 1}});
        assertEquals(1, sprite.frameCount(0));
        int[] box = new int[5];
        // The frame header's 0, 0, 3, 2 land in box from index 1; box[0] keeps 0.
        sprite.readFrame(0, 0, box, 1);
        assertArrayEquals(new int[] {0, 0, 0, 3, 2}, box);
        Animation animation = new Animation(sprite, 0, 0);
        animation.setAnimation(0, 1);
        // Three steps, all of frame 0, while the sprite's frameCount(0) above gives 1.
        assertEquals(3, animation.frameCount());
    }

    @Test
    public void startsAndStopsASound() {
        Animation.load("/S", 0);
        assertTrue(Animation.isLoaded(0));
        Animation.start(0, 1);
        assertEquals(0, Animation.getCurrentTrack());
        assertTrue(Animation.isPlaying());
        Animation.stop();
        assertEquals(-1, Animation.getCurrentTrack());
        assertFalse(Animation.isPlaying());
    }
}
