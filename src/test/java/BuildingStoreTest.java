import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class BuildingStoreTest {

    /** A building picked up is stored by the star key: gone from the map, kept in STOREITEM and listed in
     *  the shop's storage tab, from where it is placed again for free. */
    @Test(timeout = 180000)
    public void storeAndPlaceAgain() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Unit unit = Play.buyAndPlace();
        Play.build(unit);

        Play.pickUp(unit);
        assertTrue("the store cell is shown for a placed building", GameState.isVisible(3, 15));
        Play.key('*');
        assertTrue("stored", Play.until(() -> Entity.selected == null && Entity.grid[0][1][0] == null));
        assertFalse("gone from the map", Arrays.asList(Entity.all).contains(unit));
        assertEquals("one entry, building 0 of type 2", "[0] [2]",
                Arrays.toString(Entity.frameData2) + " " + Arrays.toString(Entity.buffer));
        assertTrue("the autosave keeps it", Play.until(() -> {
            byte[] r = Display2.loadRecord("STOREITEM");
            return r != null && r[0] == 1 && r[1] == 0 && r[2] == 2;
        }));

        int coins = Play.pair(1);
        Play.key(Play.SOFT2);
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        assertTrue("the shop opens", Play.until(() -> GameState.mode == 6 && GameState.optionLevel == 1));
        Play.key(Play.RIGHT);
        Play.key(Play.RIGHT);
        assertTrue("the storage tab", Play.until(() -> GameState.optionLevel == 3));
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertTrue("placement starts", Play.until(() -> GameState.mode == 5 && Entity.selected != null));
        Unit again = (Unit) Entity.selected;
        assertEquals(2, again.type);
        assertEquals(0, again.colorIndex);
        Play.hold(Play.DOWN, 300);
        Play.key(Play.FIRE);
        assertTrue("placed", Play.until(() -> Entity.selected == null && Entity.grid[0][1][0] == again));
        assertEquals("for free", coins, Play.pair(1));
        assertEquals("already built", 4, again.group);
        assertEquals("the storage is empty", 100, Entity.frameData2[0]);
    }
}
