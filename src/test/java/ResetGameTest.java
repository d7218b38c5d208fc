/*
 * Opens Options (menu row kind 2), whose third row of kind 9 starts reset questions told apart by
 * curEvent[0][2]. A No at question 14 keeps the park, while Yes to 13, 14 and 15 gives a fresh
 * park with the tutorial.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResetGameTest {

    /** Options, Reset game: a No leaves the park; three yeses start a fresh park with the tutorial. */
    @Test(timeout = 150000)
    public void threeYesesResetTheGame() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Play.menuRow(2);
        assertTrue(Play.until(() -> GameState.entryKinds.length == 3 && GameState.entryKinds[2] == 9));
        Play.key(Play.DOWN);
        // Two presses take the row from the first to the third, the reset row.
        Play.key(Play.DOWN);

        // Yes (right, fire), then No (fire) at the second question.
        Play.key(Play.FIRE);
        assertTrue("the first question", Play.until(() -> GameState.isActive(18) && GameState.curEvent[0][2] == 13));
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        assertTrue("the second question", Play.until(() -> GameState.isActive(18) && GameState.curEvent[0][2] == 14));
        Play.key(Play.FIRE);
        assertTrue("No closes it", Play.until(() -> !GameState.isActive(18)));
        Thread.sleep(1500);
        assertEquals("the park is as it was", 1, GameState.playerState.values[14]);
        assertEquals(5, GameState.mode);

        Play.key(Play.FIRE);
        // Each question code from 13 to 15 is awaited and answered Yes; question is a copy because
        // the lambda needs an effectively final value.
        for (int code = 13; code <= 15; code++) {
            int question = code;
            assertTrue("question " + code, Play.until(() -> GameState.isActive(18) && GameState.curEvent[0][2] == question));
            Play.key(Play.RIGHT);
            Play.key(Play.FIRE);
        }
        assertTrue("a fresh park", Play.until(() -> GameState.mode == 5 && GameState.playerState.values[14] == 0));
        // Coins join two 16-bit halves, with the low half masked so its sign does not spread into
        // the high bits.
        assertEquals("starting coins", 3000, GameState.playerState.values[1] << 16 | GameState.playerState.values[2] & 0xffff);
        assertTrue("the tutorial starts again", Play.until(() -> GameState.isActive(8)));
    }
}
