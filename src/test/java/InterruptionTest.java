import static org.junit.Assert.*;

import org.junit.Test;

public class InterruptionTest {

    /** A hide and show open the in-game menu; Resume returns to the park and the menu stays shut. */
    @Test(timeout = 120000)
    public void hideAndShowOpenTheMenuAndResumeReturns() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Play.menuRow(0);
        assertTrue(Play.until(() -> !GameState.isActive(22) && GameState.currentKey == 6));

        GloftDMKP.gameScreen.hideNotify();
        Thread.sleep(300);
        GloftDMKP.gameScreen.showNotify();
        assertTrue("the menu opens", Play.until(() -> GameState.isActive(22)));
        Play.key(Play.FIRE);
        assertTrue("Resume returns to the park", Play.until(() -> !GameState.isActive(22) && GameState.currentKey == 6));
        Thread.sleep(1000);
        assertFalse("the menu stays shut", GameState.isActive(22));
        assertFalse(Display2.interrupted);
    }
}
