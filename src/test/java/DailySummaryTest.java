import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DailySummaryTest {

    /** The first run, in its own JVM: a new game, the tutorial, exit with save. */
    public static void main(String[] args) throws Exception {
        try {
            Play.start("file", "GloftDMKP.jad");
            Play.finishTutorial();
            System.out.println("SAVED " + Play.pair(3) + " " + Play.pair(5));
            Play.exitWithSave();
        } finally {
            System.exit(0);
        }
    }

    /** A day and more away: the daily summary opens with the park tier's gold and contribution paid; fire closes it. */
    @Test(timeout = 240000)
    public void aDayAwayOpensTheDailySummary() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "daily").toFile().getAbsoluteFile();
        String[] saved = Play.firstRun(home, DailySummaryTest.class, "SAVED ").split(" ");
        Play.moveRealTimeBack(home, 1500);
        System.setProperty("user.home", home.getPath());

        Play.start("file", "GloftDMKP.jad");
        assertTrue("the daily summary opens", Play.until(() -> GameState.isActive(7)));
        int[] tier = GameState.getTable(20)[GameState.difficulty];
        assertEquals("the gold is paid", Integer.parseInt(saved[0]) + tier[6], Play.pair(3));
        assertEquals("the contribution is paid", Integer.parseInt(saved[1]) + tier[13], Play.pair(5));
        assertEquals("" + tier[6], GameState.labels[50][8].substring(1));
        Play.key(Play.FIRE);
        assertTrue("fire closes it", Play.until(() -> !GameState.isActive(7)));
    }
}
