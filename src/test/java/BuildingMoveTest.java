import static org.junit.Assert.*;

import org.junit.Test;

public class BuildingMoveTest {

    /** The map record's position of the first building of type 2 ({x, y}), or null. */
    static int[] recorded() {
        TreeNode tree = TreeNode.deserialize(Display2.loadRecord("StructureTree"));
        for (int i = 0; i < tree.childCount; i++) {
            short[] v = tree.children[i].values;
            if (v[1] == 2) {
                return new int[] {v[14], v[15]};
            }
        }
        return null;
    }

    /** A long press of fire picks a built building up, the cursor moves it and fire puts it down there, kept
     *  in the map record; a second move that the right soft key cancels puts it back. */
    @Test(timeout = 180000)
    public void moveConfirmAndCancel() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Unit unit = Play.buyAndPlace();
        Play.build(unit);

        Play.pickUp(unit);
        int x = unit.posX;
        Play.key(Play.RIGHT);
        Play.key(Play.RIGHT);
        assertTrue("it follows the cursor", unit.posX > x);
        Play.key(Play.FIRE);
        assertTrue("put down", Play.until(() -> Entity.selected == null && Entity.cycle == 0));
        int movedX = unit.posX, movedY = unit.posY;
        assertTrue("the map record keeps the new place", Play.until(() -> {
            int[] at = recorded();
            return at != null && at[0] == movedX && at[1] == movedY;
        }));
        assertSame(unit, Entity.grid[0][1][0]);

        Play.pickUp(unit);
        Play.key(Play.LEFT);
        Play.key(Play.LEFT);
        assertTrue(unit.posX < movedX);
        Play.key(Play.SOFT2);
        assertTrue("cancelled", Play.until(() -> Entity.selected == null && Entity.cycle == 0));
        assertEquals("back where it was", movedX, unit.posX);
        assertEquals(movedY, unit.posY);
    }
}
