import static org.junit.Assert.*;

import org.junit.Test;

public class ExitSaveTest {

    /** The left soft key in the menu asks to exit; Yes saves the park and ends the MIDlet. */
    @Test(timeout = 120000)
    public void exitFromTheMenuSavesAndEnds() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Play.key(Play.POUND);
        assertTrue(Play.until(() -> GameState.isActive(22)));
        Play.key(Play.SOFT1);
        assertTrue("the exit question", Play.until(() -> GameState.isActive(18)));
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        assertTrue("the MIDlet ends", Play.until(() -> Display2.appState == -1));
        int frame = Display2.frameStamp;
        Thread.sleep(500);
        assertEquals("the frames stop", frame, Display2.frameStamp);

        // The next start reads the park back through the same records.
        TreeNode saved = TreeNode.deserialize(Display2.loadRecord("Tree"));
        assertEquals("the tutorial is done in the save", 1, saved.values[14]);
        assertArrayEquals(GameState.playerState.values, saved.values);
    }
}
