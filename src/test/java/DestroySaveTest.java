/*
 * Calls destroyApp directly after the tutorial and checks that the frames stop and that the saved
 * tree holds the finished tutorial and values[20] lowered by one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DestroySaveTest {

    /** destroyApp, as the phone sends it, saves the park and ends the MIDlet. */
    @Test(timeout = 120000)
    public void destroyAppSavesAndEnds() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        short last = GameState.playerState.values[20];
        GloftDMKP.instance.destroyApp(true);
        assertEquals(-1, Display2.appState);
        // A frame stamp that has not changed after half a second shows the frame loop has stopped.
        int frame = Display2.frameStamp;
        Thread.sleep(500);
        assertEquals("the frames stop", frame, Display2.frameStamp);

        TreeNode saved = TreeNode.deserialize(Display2.loadRecord("Tree"));
        assertEquals("destroyApp's save holds its own change", last - 1, saved.values[20]);
        assertEquals(1, saved.values[14]);
    }
}
