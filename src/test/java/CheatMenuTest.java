/*
 * Opens the cheat menu, which a CURANG=1 descriptor entry enables, from the in-game menu and fires
 * each of its entries in turn, checking the game state each entry changes. Each value is read just
 * before its entry fires, so every check compares against the state the earlier entries left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatMenuTest {

    /**
     * Moves the cursor one entry right and fires it; the test fires entry 0 directly, so the nth
     * call fires entry n.
     */
    static void next() throws Exception {
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
    }

    /** With CURANG=1, key 0 in the menu opens the cheat menu; each entry changes what its handler changes. */
    @Test(timeout = 150000)
    public void cheatEntriesChangeTheirValues() throws Exception {
        Play.start("memory", Play.jadWith("CURANG", "1"));
        Play.finishTutorial();
        assertTrue(GameState.cheatActive);
        Play.key(Play.POUND);
        assertTrue(Play.until(() -> GameState.isActive(22)));
        Play.key('0');
        // Layout 24 with key 12 is the cheat menu, and its cursor starts on the coins entry that
        // the next fire uses.
        assertTrue("the cheat menu opens", Play.until(() -> GameState.isActive(24) && GameState.currentKey == 12));

        int coins = Play.pair(1), cash = Play.pair(3), points = Play.pair(8);
        Play.key(Play.FIRE);
        assertEquals("+100000 coins", coins + 100000, Play.pair(1));
        next();
        assertEquals("+100000 cash", cash + 100000, Play.pair(3));
        next();
        assertEquals("+100000 park points", points + 100000, Play.pair(8));
        // These three entries each flip a flag, so they are checked against the negation of the
        // values read here.
        boolean shop = GameState.isDemo, skip = GameState.skipQuestEnabled, fps = GameState.active;
        next();
        assertEquals("unlock shop", !shop, GameState.isDemo);
        next();
        assertEquals("skip quest", !skip, GameState.skipQuestEnabled);
        next();
        assertEquals("FPS", !fps, GameState.active);
        long time = GameState.accumulatedTimeMs;
        next();
        // Only a lower bound is checked, since real time also passes between the two reads.
        assertTrue("+1 h", GameState.accumulatedTimeMs >= time + 3600000L);
        next();
        assertNotNull("an XP reward is in flight", Unit.effectBodies[0]);
        // effectValue is private, so it is read by reflection.
        java.lang.reflect.Field value = Unit.class.getDeclaredField("effectValue");
        value.setAccessible(true);
        assertEquals("worth a quarter level", GameState.lastEvent / 4, ((int[]) value.get(null))[0]);
        next();
        assertEquals("skip tutorial", 1, GameState.cellFlags[0][0][1]);
        next();
        for (byte count : Entity.tileCounts) {
            assertEquals("consumables", 5, count);
        }
        int oldXp = Play.pair(10);
        next();
        assertEquals("max XP", GameState.lastEvent - 1, Play.pair(10));
        assertEquals(oldXp, Play.pair(12));
        time = GameState.accumulatedTimeMs;
        int days = GameState.cheatTimerLo;
        next();
        assertTrue("+1 day", GameState.accumulatedTimeMs >= time + 86400000L);
        assertEquals(1, GameState.cheatTimerHi);
        assertEquals(days + 1, GameState.cheatTimerLo);
        int joy = Play.pair(5);
        next();
        // Joy is capped by table 20, row 3, column 24: with 700 Joy and a cap of 1000, the
        // expected value is 1000, not 1200.
        assertEquals("+500 Joy", Math.min(joy + 500, GameState.getTable(20)[3][24]), Play.pair(5));
        next();
        assertTrue("daily reward", Play.until(() -> GameState.isActive(7)));
    }
}
