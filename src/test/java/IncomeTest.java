import static org.junit.Assert.*;

import org.junit.Test;

public class IncomeTest {

    /** A built building has its income's bubble: fire on it pays the coins and XP of its row at its level
     *  and the bubble goes until the next income; fire on it then opens its detail. */
    @Test(timeout = 180000)
    public void incomeCollected() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Unit unit = Play.buyAndPlace();
        Play.build(unit);
        assertTrue("its bubble", Play.until(() -> unit.alerted));
        int coins = Play.pair(1), xp = Play.pair(10);
        Play.collect(unit);
        assertTrue("coins and XP paid", Play.until(() -> Play.pair(1) == coins + GameState.getTableValue(2, 0, 40)
                && Play.pair(10) == xp + GameState.getTableValue(2, 0, 28)));
        Play.key(Play.FIRE);
        assertTrue("the detail", Play.until(() -> GameState.isActive(17) && GameState.currentKey == 42));
        assertFalse(unit.alerted);
    }
}
