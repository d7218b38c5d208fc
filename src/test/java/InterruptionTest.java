/*
 * Hides and shows the game screen while a shop item is being placed. It checks that the placement
 * is undone with nothing paid, and that the menu opened by the show resumes to the park.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InterruptionTest {

    /**
     * A hide during a placement undoes it; the show opens the in-game menu; Resume returns to the
     * park and the menu stays shut.
     */
    @Test(timeout = 120000)
    public void hideUndoesAPlacementAndShowOpensTheMenu() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        // Coins are kept as two shorts: values[1] is the high half and values[2] the low half,
        // taken unsigned.
        int coins = GameState.playerState.values[1] << 16 | GameState.playerState.values[2] & 0xffff;
        Play.pickInShop(0);
        assertEquals("placing", 2, Entity.cycle);

        GloftDMKP.gameScreen.hideNotify();
        assertTrue("the hide undoes the placement", Entity.cycle == 0 && Entity.selected == null);
        Thread.sleep(300);
        GloftDMKP.gameScreen.showNotify();
        assertTrue("the menu opens", Play.until(() -> GameState.isActive(22)));
        assertEquals("nothing is paid", coins,
                GameState.playerState.values[1] << 16 | GameState.playerState.values[2] & 0xffff);
        Play.key(Play.FIRE);
        assertTrue("Resume returns to the park", Play.until(() -> !GameState.isActive(22) && GameState.currentKey == 6));
        // The wait checks that the menu does not open again during the next second.
        Thread.sleep(1000);
        assertFalse("the menu stays shut", GameState.isActive(22));
        assertFalse(Display2.interrupted);
    }
}
