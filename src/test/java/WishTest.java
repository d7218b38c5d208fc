import static org.junit.Assert.*;

import org.junit.Test;

public class WishTest {

    /** Rounds start on their timer and mark a visitor: fire on it opens its wish, the income of the building
     *  and its countdown, the right soft key closes it; collecting that income ends the round with table 20's
     *  reward in cash. */
    @Test(timeout = 300000)
    public void wishFulfilled() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Unit unit = Play.buyAndPlace();
        Play.build(unit);
        assertTrue("a round", Play.until(() -> GameState.betState == 1, 120000));
        Entity visitor = null;
        for (Entity e : Entity.grid[0][5]) {
            visitor = e != null && e.hint == 1 ? e : visitor;
        }
        assertNotNull("a marked visitor", visitor);
        Entity marked = visitor;
        for (int i = 0; i < 8 && !GameState.isActive(26); i++) {
            if (GameState.isActive(34)) { // a character beside it took the fire: close its job menu
                Play.key(Play.SOFT2);
                Play.until(() -> !GameState.isActive(34));
            }
            // the income's bubble is up before the wish starts the round's clock (a fire that took the income
            // instead of the visitor leaves the next bubble as far off as the round's length)
            assertTrue("its bubble", Play.until(() -> unit.alerted, 90000));
            Play.until(() -> marked.bounds[2] > 0 && marked.bounds[0] < 128 && marked.bounds[3] > 0 && marked.bounds[1] < 160, 20000);
            Play.chase(visitor);
            Play.key(Play.FIRE);
            Play.until(() -> GameState.isActive(26), 1000);
        }
        assertTrue("the wish", GameState.isActive(26) && GameState.currentKey == 57);
        assertEquals(GameState.textFromCode(2391), GameState.labels[57][2]);
        assertTrue("the countdown is the round's timer", Play.until(() ->
                GameState.formatTime(GameState.phaseTimer / 1000).equals(GameState.labels[57][4])));
        assertTrue("within the round's length", GameState.phaseTimer > 0
                && GameState.phaseTimer <= 1000 * GameState.getTableValue(20, GameState.difficulty, 5));
        Play.key(Play.SOFT2);
        assertTrue("closed", Play.until(() -> !GameState.isActive(26)));
        int cash = Play.pair(3);
        Play.collect(unit);
        assertTrue("the round ends with its reward", Play.until(() -> GameState.betState == 0
                && Play.pair(3) == cash + GameState.getTableValue(20, GameState.difficulty, 4)));
        assertEquals(0, visitor.hint);
    }
}
