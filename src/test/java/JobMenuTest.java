import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JobMenuTest {

    /**
     * The first run, in its own JVM: fire on the leader of the tutorial's party opens its job menu with its kind's
     * rows; a row above its level is refused; fire on row 1 gives the order, fire again shows its detail; exit with save.
     */
    public static void main(String[] args) throws Exception {
        try {
            Play.start("file", "GloftDMKP.jad");
            Play.finishTutorial();
            Entity leader = Entity.grid[0][0][0];
            Play.jobMenu(leader);
            assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, GameState.unitList);
            Play.key(Play.DOWN);
            Play.key(Play.DOWN);
            Play.key(Play.FIRE);
            assertTrue("row 2 needs level 2", GameState.isActive(34) && leader.command == -1);
            Play.key(Play.UP);
            Play.key(Play.FIRE);
            assertTrue("the order is row 1", Play.until(() -> !GameState.isActive(34) && leader.command == 1));
            Play.key(Play.FIRE);
            assertTrue("fire on it at work opens its detail", Play.until(() -> GameState.isActive(27)));
            Play.key(Play.SOFT2);
            assertTrue("the right soft key closes it", Play.until(() -> !GameState.isActive(27)));
            System.out.println("SAVED " + Play.pair(1) + " " + Play.pair(10));
            Play.exitWithSave();
        } finally {
            System.exit(0);
        }
    }

    /** After a restart the leader is back at its job; at its end fire pays row 1's coins and XP; * opens a job menu. */
    @Test(timeout = 240000)
    public void theOrderIsKeptAndPaid() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "job").toFile().getAbsoluteFile();
        String[] saved = Play.firstRun(home, JobMenuTest.class, "SAVED ").split(" ");
        System.setProperty("user.home", home.getPath());

        Play.start("file", "GloftDMKP.jad");
        Entity leader = Entity.grid[0][0][0];
        assertEquals(1, leader.command);
        assertEquals("its level", 1, leader.direction);
        assertTrue("the job ends", Play.until(() -> leader.alerted));
        Play.aimAt(leader);
        Play.key(Play.FIRE);
        int[] row = GameState.getTable(19)[1];
        assertTrue("coins and XP paid", Play.until(() -> Play.pair(1) == Integer.parseInt(saved[0]) + row[10]
                && Play.pair(10) == Integer.parseInt(saved[1]) + row[18]));
        assertEquals(-1, leader.command);

        Play.key(Play.STAR);
        assertTrue("* opens the selected character's job menu", Play.until(() -> GameState.isActive(34)));
        Thread.sleep(300); // the menu reads no key in its first five frames
        Play.key(Play.SOFT2);
        assertTrue("the right soft key closes it", Play.until(() -> !GameState.isActive(34)));
    }
}
