import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ParkResumeTest {

    /**
     * The first run, in its own JVM: a new game played by keys (the tutorial, a quest's reward in coins and cash, a
     * building bought and placed, the cheats for consumables and XP to a level-up), then exit with save.
     */
    public static void main(String[] args) throws Exception {
        try {
            Play.start("file", Play.jadWith("CURANG", "1"));
            Play.finishTutorial();
            assertTrue("the autosave keeps the tutorial's end",
                    Play.until(() -> {
                        // null while the game's autosave holds the record store
                        byte[] tree = Display2.loadRecord("Tree");
                        return tree != null && TreeNode.deserialize(tree).values[14] == 1;
                    }));
            Play.key(Play.SOFT1);
            Play.key(Play.FIRE);
            Play.key(Play.SOFT2);
            assertTrue("the quest's reward", Play.until(() -> GameState.isActive(6)));
            Play.key(Play.FIRE);
            assertTrue("the next quest's details", Play.until(() -> GameState.isActive(33)));
            Play.key(Play.SOFT2);
            Play.buyAndPlace();
            Play.key(Play.POUND);
            assertTrue(Play.until(() -> GameState.isActive(22)));
            Play.key('0');
            assertTrue("the cheat menu", Play.until(() -> GameState.isActive(24)));
            for (int i = 0; i < 9; i++) {
                Play.key(Play.RIGHT);
            }
            Play.key(Play.FIRE); // consumables
            Play.key(Play.RIGHT);
            Play.key(Play.FIRE); // max XP
            for (int i = 0; i < 3; i++) {
                Play.key(Play.LEFT);
            }
            Play.key(Play.FIRE); // XP
            assertTrue(Play.until(() -> GameState.playerState.values[11] >= GameState.lastEvent));
            Play.key(Play.SOFT2);
            assertTrue("level up", Play.until(() -> GameState.isActive(16)));
            Thread.sleep(500);
            Play.key(Play.FIRE);
            assertTrue("the new units notice", Play.until(() -> !GameState.isActive(16) && GameState.isActive(12)));
            Play.key(Play.FIRE);
            assertTrue("fire closes it", Play.until(() -> !GameState.isActive(12)));
            System.out.println("SAVED " + park());
            Play.exitWithSave();
        } finally {
            System.exit(0);
        }
    }

    /** Coins, cash, level, XP, the tutorial flag, consumable 9, the quest after the tutorial and the placed structures. */
    static String park() {
        short[] v = GameState.playerState.values;
        String s = "coins " + (v[1] << 16 | v[2] & 0xffff) + " cash " + (v[3] << 16 | v[4] & 0xffff) + " level " + v[7]
                + " xp " + (v[10] << 16 | v[11] & 0xffff) + " tutorial " + v[14] + " consumable " + Entity.tileCounts[9]
                + " quest done " + GameState.entries[1][2];
        for (Entity e : Entity.all) {
            if (e instanceof Unit && ((Unit) e).syncRecord != null) {
                s += " placed " + e.type + " at " + e.posX + "," + e.posY;
            }
        }
        return s;
    }

    /** Exit with save, 30 minutes away, start again: every record is back and the time away is added. */
    @Test(timeout = 240000)
    public void theSavedParkComesBackWithTheTimeAway() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "resume").toFile().getAbsoluteFile();
        String saved = Play.firstRun(home, ParkResumeTest.class, "SAVED ");
        long playTime = Play.moveRealTimeBack(home, 30);
        System.setProperty("user.home", home.getPath());

        Play.start("file", "GloftDMKP.jad");
        assertTrue("the tutorial does not rerun", Play.until(() -> GameState.isActive(39)) && !GameState.isActive(8));
        assertTrue("the records of the park are read", Play.until(() -> Entity.phase2 == 0));
        assertEquals(saved, park());
        assertTrue("30 minutes of game time are added", GameState.accumulatedTimeMs >= playTime + 30 * 60000);
        assertFalse("no daily summary", GameState.isActive(7));
    }
}
