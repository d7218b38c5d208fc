/*
 * Runs the game with records in memory, opens the about screen from menu row 4 and checks its
 * shown text, that it scrolls, and that the right soft key returns to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest {

    /** About shows text 10240 with the JAD's MIDlet-Version, scrolls, and the right soft key closes it. */
    @Test(timeout = 120000)
    public void aboutShowsTheVersionAndScrolls() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Play.menuRow(4);
        assertTrue("about opens", Play.until(() -> GameState.isActive(21) && GameState.menu != null));
        // ScrollText keeps its text in a private field, so the test reads it by reflection from
        // the active GameState.menu.
        java.lang.reflect.Field text = ScrollText.class.getDeclaredField("text");
        text.setAccessible(true);
        String shown = (String) text.get(GameState.menu);
        assertEquals(GameState.textFromCode(10240).replace("%", "1.0.0"), shown);
        assertTrue(shown.contains("1.0.0"));

        assertTrue("it scrolls", Play.until(() -> GameState.bestScore > 20));
        Play.key(Play.SOFT2);
        assertTrue("back to the menu", Play.until(() -> !GameState.isActive(21) && GameState.isActive(22)));
    }
}
