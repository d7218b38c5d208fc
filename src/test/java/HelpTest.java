/*
 * Opens Help from menu row 10, walks its topic list and the two pages of the second topic, then
 * backs out with the right soft key twice: first to the topics, then to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {

    /** Help shows the topics, a topic's pages turn with their "%/#" label, back returns to the topics and to the menu. */
    @Test(timeout = 120000)
    public void helpTopicsAndPages() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Play.menuRow(10);
        assertTrue("help opens", Play.until(() -> GameState.isActive(20) && GameState.currentKey == 40));
        assertEquals(0, GameState.menuMode);
        // When the topic list opens, label 20 of layout 40 shows text 9307.
        assertEquals(GameState.textFromCode(9307), GameState.labels[40][20]);

        // The second topic (event 14) has two pages: texts 9315 and 9316.
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertTrue("a topic opens", Play.until(() -> GameState.menuMode == 1));
        assertEquals(GameState.textFromCode(9315), GameState.labels[40][5]);
        // Label 4 is the page counter and label 5 the text of the page.
        assertEquals("1/2", GameState.labels[40][4]);
        Play.key(Play.RIGHT);
        assertEquals(GameState.textFromCode(9316), GameState.labels[40][5]);
        assertEquals("2/2", GameState.labels[40][4]);
        // Right on the last page keeps that page, so the counter stays at 2/2; left then goes back
        // to page 1.
        Play.key(Play.RIGHT);
        assertEquals("the last page stays", "2/2", GameState.labels[40][4]);
        Play.key(Play.LEFT);
        assertEquals(GameState.textFromCode(9315), GameState.labels[40][5]);

        Play.key(Play.SOFT2);
        assertTrue("back to the topics", Play.until(() -> GameState.menuMode == 0 && GameState.isActive(20)));
        Play.key(Play.SOFT2);
        assertTrue("back to the menu", Play.until(() -> !GameState.isActive(20) && GameState.isActive(22)));
    }
}
