/*
 * Checks that a stored building survives a restart, with records kept on disk. main runs in its
 * own JVM through Play.firstRun: it buys, builds and stores a building with the star key, prints
 * the storage arrays after "STORED " and exits with save. The test then points user.home at the
 * directory that run used before starting again, so the second run reads what the first saved. It
 * then places the building again from the shop's storage tab.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class BuildingStoreTest {

    /** The first run, in its own JVM: a building bought, built, picked up and stored by the star key, then
     *  exit with save. */
    public static void main(String[] args) throws Exception {
        // The finally block ends the separate JVM whether the assertions pass or throw.
        try {
            Play.start("file", "GloftDMKP.jad");
            Play.finishTutorial();
            Unit unit = Play.buyAndPlace();
            Play.build(unit);
            Play.pickUp(unit);
            assertTrue("the store cell is shown for a placed building", GameState.isVisible(3, 15));
            Play.key('*');
            assertTrue("stored", Play.until(() -> Entity.selected == null && Entity.grid[0][1][0] == null));
            assertFalse("gone from the map", Arrays.asList(Entity.all).contains(unit));
            System.out.println("STORED " + Arrays.toString(Entity.frameData2) + " " + Arrays.toString(Entity.buffer));
            Play.exitWithSave();
        } finally {
            System.exit(0);
        }
    }

    /** A stored building is kept in STOREITEM over a restart and listed in the shop's storage tab, from
     *  where it is placed again for free. */
    @Test(timeout = 240000)
    public void storeAndPlaceAgainAfterARestart() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "store").toFile().getAbsoluteFile();
        // The first run must print "[0] [2]": frameData2 and buffer each hold a single entry after
        // the store.
        assertEquals("[0] [2]", Play.firstRun(home, BuildingStoreTest.class, "STORED ").trim());
        System.setProperty("user.home", home.getPath());

        Play.start("file", "GloftDMKP.jad");
        assertTrue("the records of the park are read", Play.until(() -> GameState.isActive(39) && Entity.phase2 == 0));
        assertNull("nothing on the map", Entity.grid[0][1][0]);
        assertEquals("the storage is read back", "[0] [2]", Arrays.toString(Entity.frameData2) + " "
                + Arrays.toString(Entity.buffer));
        // The coin balance is read before the shop opens, so the later equality proves that
        // placing the stored building cost nothing.
        int coins = Play.pair(1);
        Play.openShop();
        // Two RIGHT presses move the shop to panel 3, the storage tab; DOWN then FIRE picks its
        // row and starts placement.
        Play.key(Play.RIGHT);
        Play.key(Play.RIGHT);
        assertTrue("the storage tab", Play.until(() -> GameState.optionLevel == 3));
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertTrue("placement starts", Play.until(() -> GameState.mode == 5 && Entity.selected != null));
        Unit again = (Unit) Entity.selected;
        assertEquals(2, again.type);
        assertEquals(0, again.colorIndex);
        Play.toFreeSpot();
        Play.key(Play.FIRE);
        assertTrue("placed", Play.until(() -> Entity.selected == null && Entity.grid[0][1][0] == again));
        assertEquals("for free", coins, Play.pair(1));
        assertEquals("already built", 4, again.group);
        // Once the building is placed again, frameData2[0] reads 100, the value this test treats
        // as an empty storage.
        assertEquals("the storage is empty", 100, Entity.frameData2[0]);
    }
}
