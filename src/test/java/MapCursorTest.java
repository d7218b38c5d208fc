/*
 * Checks the map cursor in three cases: right after the tutorial, after an upgrade's notice, and
 * while a picked-up building is moved against the screen edge, where the view must pan only on key
 * presses.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapCursorTest {

    /** Fire on the castle (rank 1) opens its offer (slot 29); fire on its first button closes it. */
    static void offer(Unit castle) throws Exception {
        // aimAt puts the cursor on the castle, so the fire that follows acts on it.
        Play.aimAt(castle);
        Play.key(Play.FIRE);
        assertTrue("fire on the castle opens its offer", Play.until(() -> GameState.isActive(29)));
        Play.key(Play.FIRE);
        assertTrue(Play.until(() -> !GameState.isActive(29)));
    }

    /** The map cursor works right after the tutorial and after an upgrade's notice; a building moved to
     *  the screen's edge is put down where it is shown. */
    @Test(timeout = 240000)
    public void cursorAfterTutorialAndNoticeAndMoveAtTheEdge() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        int x = GameState.cursorX, y = GameState.cursorY;
        Play.key(Play.LEFT);
        Play.key(Play.UP);
        // One press moves the cursor 12 units, so left then up gives x - 12, y - 12.
        assertEquals("the direction keys move the cursor", (x - 12) + "," + (y - 12), GameState.cursorX + "," + GameState.cursorY);
        Unit castle = (Unit) Entity.grid[0][1][6];
        offer(castle);

        Unit unit = Play.buyAndPlace();
        Play.build(unit);
        Play.collect(unit);
        // Fire on the collected building opens its detail, right shows its tiers, and fire there
        // upgrades it to level 2 behind a notice.
        Play.key(Play.FIRE);
        assertTrue("the detail", Play.until(() -> GameState.isActive(17)));
        Play.key(Play.RIGHT);
        assertTrue("the tiers", Play.until(() -> GameState.isActive(0)));
        Play.key(Play.FIRE);
        assertTrue("the upgrade's notice", Play.until(() -> unit.level3 == 2 && GameState.isActive(1)));
        Play.key(Play.FIRE);
        assertTrue(Play.until(() -> !GameState.isActive(1)));
        offer(castle);

        Play.pickUp(unit);
        int camX = GameState.camX;
        // Right is pressed up to 12 times, stopping at the first press that pans the camera.
        for (int i = 0; i < 12 && GameState.camX == camX; i++) {
            Play.key(Play.RIGHT);
        }
        assertNotEquals("the keys pan the view at the edge", camX, GameState.camX);
        // camX and the building's position are joined into one string, so a single compare covers
        // both.
        String shown = GameState.camX + " " + unit.posX + "," + unit.posY;
        // Ten checks 70 ms apart, about 0.7 s with no key pressed, must all see the same view and
        // position.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(70);
            assertEquals("no key, no pan", shown, GameState.camX + " " + unit.posX + "," + unit.posY);
        }
        Play.key(Play.FIRE);
        assertTrue("put down", Play.until(() -> Entity.selected == null && Entity.cycle == 0));
        assertEquals("where it was shown", shown, GameState.camX + " " + unit.posX + "," + unit.posY);
    }
}
