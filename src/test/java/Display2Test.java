/*
 * Tests the static helpers of Display2 without running the game: the "/T" pack and its text block,
 * records, big-endian number packing and math helpers. A single Display2 is set up once for the
 * class, and one that already exists in the JVM is reused.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class Display2Test {

    @BeforeClass
    public static void emulator() throws Exception {
        ProbeMIDlet midlet = ProbeMIDlet.start();
        // A Display2 left by an earlier test in the same JVM is kept; a new one gets an update
        // that does nothing before initialize.
        if (Display2.instance == null) {
            new Display2(midlet, Display.getDisplay(midlet)) {
                void update() {
                }
            }.initialize();
        }
    }

    @Test
    public void readsPackEntriesFromTheClasspath() {
        Display2.loadPath("/T");
        assertEquals("/T", Display2.currentPath);
        assertArrayEquals(new short[] {7, -2, 300}, (short[]) Display2.readObject(1));
        // Entry 2 of "/T" does not open as an image, and after reset neither does entry 0.
        assertNull(Display2.openImage(2));
        Display2.reset();
        assertNull(Display2.openImage(0));
    }

    @Test
    public void looksUpTextsOfALoadedBlock() {
        Display2.setSection("/T", 0);
        // The ö checks that texts with non-ASCII characters are read intact.
        assertEquals("W\u00f6rld", Display2.textAt(1));
        assertEquals("Hello", Display2.textAt(0));
        Display2.clearSection(0);
        // A cleared section yields an empty string rather than null.
        assertEquals("", Display2.textAt(0));
    }

    @Test
    public void savesTreeAsRecordAndReadsItBack() throws Exception {
        // The -300 checks that negative shorts survive serialize and deserialize.
        TreeNode root = node(1, new short[] {5, -300});
        root.addChild(node(2, new short[] {9}));
        root.addChild(node(2, new short[] {12, 1}));
        Display2.saveRecord("Tree", TreeNode.serialize(root));
        TreeNode back = TreeNode.deserialize(Display2.loadRecord("Tree"));
        assertArrayEquals(TreeNode.serialize(root), TreeNode.serialize(back));
        assertEquals(2, back.childCount);
        assertArrayEquals(new short[] {12, 1}, back.children[1].values);
        // Of the type-2 children, whose first values are 9 and 12, findMaxValue returns 12;
        // removeChild(9, 2) then drops the child holding 9.
        assertEquals(12, TreeNode.findMaxValue(back, 2));
        assertTrue(back.removeChild(9, 2));
        assertEquals(1, back.childCount);
        Display2.deleteRecord("Tree");
        assertNull(Display2.loadRecord("Tree"));
    }

    @Test
    public void packsNumbersBigEndian() {
        byte[] data = new byte[16];
        // Bytes 0-3 hold the int, 4-5 the short and 6-13 the long, so the three writes do not
        // overlap.
        Display2.writeInt(data, 0, -123456);
        Display2.writeShort(data, 4, 65535);
        Display2.writeLong(data, 6, 1L << 40 | 7);
        assertEquals(-123456, Display2.readInt(data, 0));
        // The same two bytes read back as -1 signed and as 65535 unsigned.
        assertEquals(-1, Display2.readShort(data, 4));
        assertEquals(65535, Display2.readUnsignedShort(data, 4));
        assertEquals(1L << 40 | 7, Display2.readLong(data, 6));
    }

    @Test
    public void mathHelpers() {
        // sqrt rounds down: 12 squared is 144 and 13 squared is 169. scaleValue(1023) gives 3,
        // dropping the low eight bits.
        assertEquals(12, Display2.sqrt(150));
        assertEquals(3, Display2.scaleValue(3 * 256 + 255));
        // The second pair of boxes only touches along x = 10, and that does not count as
        // intersecting.
        assertTrue(Display2.intersects(0, 0, 10, 10, 9, 9, 20, 20));
        assertFalse(Display2.intersects(0, 0, 10, 10, 10, 0, 20, 10));
        assertEquals("1,234,567", Display2.formatNumber(1234567, 0, ","));
        for (int i = 0; i < 50; i++) {
            // Each of fifty draws must lie from 3 to 5; 6 is excluded.
            int r = Display2.random(3, 6);
            assertTrue(r >= 3 && r < 6);
        }
    }

    private static TreeNode node(int type, short[] values) {
        TreeNode node = new TreeNode();
        node.type = (short) type;
        node.values = values;
        return node;
    }
}
