import static org.junit.Assert.*;

import org.junit.Test;

public class OperatorLinkTest {

    /** With URL-OPERATOR set, the Operator row saves the park, asks for the URL and ends the MIDlet. */
    @Test(timeout = 120000)
    public void operatorSavesOpensTheUrlAndEnds() throws Exception {
        Play.recordRequests();
        Play.start("memory", Play.jadWith("URL-OPERATOR", "http://localhost/operator"));
        Play.finishTutorial();
        // Music is toggled in the options so that only the operator's save can write it.
        Play.menuRow(2);
        assertTrue(Play.until(() -> GameState.entryKinds.length == 3));
        Play.key(Play.FIRE);
        boolean music = GameState.bossActive;
        assertEquals("the header still holds the old music flag", music ? 0 : 1, Display2.loadRecord("RMSHeader")[1]);
        Play.key(Play.SOFT2);
        assertTrue(Play.until(() -> GameState.entryKinds.length == 7));
        assertEquals("the Operator row follows Options", 3, GameState.entryKinds[3]);

        Play.menuRow(3);
        assertTrue("the operator URL is requested", Play.until(() -> !Play.requests.isEmpty()));
        assertEquals("http://localhost/operator", Play.requests.get(0));
        assertTrue("the MIDlet ends", Play.until(() -> Display2.appState == -1));
        assertEquals("the park was saved", music ? 1 : 0, Display2.loadRecord("RMSHeader")[1]);
        assertArrayEquals(GameState.playerState.values, TreeNode.deserialize(Display2.loadRecord("Tree")).values);
        assertEquals(1, Play.requests.size());
    }
}
