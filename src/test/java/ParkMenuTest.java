/*
 * Plays a new in-memory game through the tutorial, then opens the in-game menu with #, checks its
 * rows and the cursor's moves, resumes with fire, reopens the menu and answers No at the exit
 * question. Each key is followed by Play.until polling GameState for the state that key should
 * bring.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ParkMenuTest {

    /** The tutorial ends, the bottom bar opens, # opens the in-game menu, its rows move and run. */
    @Test(timeout = 120000)
    public void tutorialEndsAndTheMenuRunsFromTheKeys() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        assertEquals(1, GameState.playerState.values[14]);
        assertTrue(Play.until(() -> GameState.currentKey == 6));
        assertEquals("the bar got its open event", 6, GameState.subState);

        Play.key(Play.POUND);
        assertTrue("# opens the menu", Play.until(() -> GameState.isActive(22)));
        // Resume, Support (URL-SUPPORT is set), Options, Help, Park tier, About.
        assertArrayEquals(new byte[] {0, 1, 2, 10, 5, 4}, GameState.entryKinds);
        Play.key(Play.DOWN);
        assertEquals(1, GameState.layoutRow);
        Play.key(Play.UP);
        assertEquals(0, GameState.layoutRow);
        Play.key(Play.FIRE);
        assertTrue("Resume closes the menu", Play.until(() -> !GameState.isActive(22) && GameState.currentKey == 6));
        Play.key(Play.POUND);
        assertTrue("# opens it again", Play.until(() -> GameState.isActive(22)));

        Play.key(Play.SOFT1);
        assertTrue("the exit question", Play.until(() -> GameState.isActive(18)));
        // Fire with no RIGHT first answers No; exitWithSave presses RIGHT to reach Yes.
        Play.key(Play.FIRE);
        assertTrue("No returns to the menu", Play.until(() -> !GameState.isActive(18) && GameState.isActive(22)));
        // The stamp is read before the wait, so the check proves frames keep advancing after the
        // answer.
        int frame = Display2.frameStamp;
        assertTrue("the frames still run", Play.until(() -> Display2.frameStamp > frame + 5));
    }
}
