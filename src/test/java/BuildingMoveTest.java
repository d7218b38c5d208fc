import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BuildingMoveTest {

    /** The first run, in its own JVM: a building bought, built, picked up by a long press of fire, moved by
     *  the cursor and put down by fire, then exit with save. */
    public static void main(String[] args) throws Exception {
        try {
            Play.start("file", "GloftDMKP.jad");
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
            System.out.println("MOVED " + unit.posX + "," + unit.posY);
            Play.exitWithSave();
        } finally {
            System.exit(0);
        }
    }

    /** A moved building stands at its new place after a restart; a move that the right soft key cancels
     *  puts it back there. */
    @Test(timeout = 240000)
    public void moveKeptAfterARestartAndCancel() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "move").toFile().getAbsoluteFile();
        String moved = Play.firstRun(home, BuildingMoveTest.class, "MOVED ").trim();
        System.setProperty("user.home", home.getPath());

        Play.start("file", "GloftDMKP.jad");
        assertTrue("the records of the park are read", Play.until(() -> GameState.isActive(39) && Entity.phase2 == 0));
        Unit unit = (Unit) Entity.grid[0][1][0];
        assertEquals("the new place is kept", moved, unit.posX + "," + unit.posY);

        Play.pickUp(unit);
        Play.key(Play.LEFT);
        Play.key(Play.LEFT);
        assertNotEquals(moved, unit.posX + "," + unit.posY);
        Play.key(Play.SOFT2);
        assertTrue("cancelled", Play.until(() -> Entity.selected == null && Entity.cycle == 0));
        assertEquals("back where it was", moved, unit.posX + "," + unit.posY);
    }
}
