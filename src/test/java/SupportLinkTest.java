/*
 * Plays from the start through the tutorial, picks menu row 1 and checks that exactly one support
 * request with the expected URL is sent while frames and menu input keep working.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SupportLinkTest {

    /** Support asks the device once for URL-SUPPORT + "&lg=en", and the game runs on. */
    @Test(timeout = 120000)
    public void supportOpensTheUrlAndTheGameRunsOn() throws Exception {
        // Recording starts before the game so its first request is captured.
        Play.recordRequests();
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Play.menuRow(1);
        assertTrue("the support URL is requested", Play.until(() -> !Play.requests.isEmpty()));
        assertEquals("http://localhost/support?game=DMKP&lg=en", Play.requests.get(0));
        assertTrue("the delayed action ends", Play.until(() -> GameState.pendingAction == -1 && GameState.actionTimer < 0));
        int frame = Display2.frameStamp;
        assertTrue("the frames still run", Play.until(() -> Display2.frameStamp > frame + 10));
        Play.key(Play.DOWN);
        // One DOWN moves the menu from row 1 to row 2.
        assertEquals("the menu still answers", 2, GameState.layoutRow);
        assertEquals(1, Play.requests.size());
    }
}
