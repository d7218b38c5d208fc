import static org.junit.Assert.*;

import org.junit.Test;

public class LevelUpTest {

    /**
     * XP past table 0's threshold (the XP cheats, CURANG=1) raises the level: the reward screen pays both rewards, fire opens
     * the new-units notice, fire closes it and the bottom bar is back; the menu's Park tier entry
     * shows the tier screen and closes back to the menu.
     */
    @Test(timeout = 180000)
    public void levelUpRewardsUnitsAndTierScreen() throws Exception {
        Play.start("memory", Play.jadWith("CURANG", "1"));
        Play.finishTutorial();
        assertTrue(Play.until(() -> GameState.currentKey == 6));
        assertEquals("no level-up in the tutorial", 1, GameState.playerState.values[7]);
        int coins = Play.pair(1), cash = Play.pair(3);
        int[] level1 = GameState.getTable(0)[0];

        // The XP cheats: "max XP" leaves one point to the threshold, "XP" adds a quarter level.
        Play.key(Play.POUND);
        assertTrue(Play.until(() -> GameState.isActive(22)));
        Play.key('0');
        assertTrue("the cheat menu", Play.until(() -> GameState.isActive(24)));
        for (int i = 0; i < 10; i++) {
            Play.key(Play.RIGHT);
        }
        Play.key(Play.FIRE);
        assertEquals(level1[0] - 1, Play.pair(10));
        for (int i = 0; i < 3; i++) {
            Play.key(Play.LEFT);
        }
        Play.key(Play.FIRE);
        assertTrue("the XP reward is collected", Play.until(() -> Play.pair(10) >= level1[0]));
        Play.key(Play.SOFT2);
        assertTrue("layout 20 opens", Play.until(() -> GameState.isActive(16)));
        assertEquals(2, GameState.playerState.values[7]);
        assertEquals("2", GameState.labels[20][12]);
        assertEquals("both rewards shown", "" + level1[1], GameState.labels[20][13]);
        assertEquals("" + level1[2], GameState.labels[20][16]);
        assertEquals("the level's reward list: four items and two units", 6, GameState.entryIndex);
        assertEquals("Coin reward paid", coins + level1[1], Play.pair(1));
        assertEquals("Cash reward paid", cash + level1[2], Play.pair(3));
        Thread.sleep(500);
        Play.key(Play.FIRE);
        assertTrue("the notice opens", Play.until(() -> !GameState.isActive(16) && GameState.isActive(12)));
        assertEquals("Juggler", GameState.labels[44][7]);
        assertEquals("Acrobat", GameState.labels[44][8]);
        Thread.sleep(500);
        Play.key(Play.FIRE);
        assertTrue("fire closes it", Play.until(() -> !GameState.isActive(12) && GameState.isActive(39)));

        Play.key(Play.POUND);
        assertTrue(Play.until(() -> GameState.isActive(22)));
        for (int i = 0; i < 4; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
        assertTrue("Park tier opens layout 58", Play.until(() -> GameState.isActive(19)));
        assertEquals("page 1 of 4", "1/4", GameState.labels[58][42]);
        assertEquals("tier 1 is marked", 112, GameState.layerData[58][3][6]);
        assertEquals("tier 2 is not", 42, GameState.layerData[58][11][6]);
        Play.key(Play.SOFT2);
        assertTrue("it closes back to the menu", Play.until(() -> !GameState.isActive(19) && GameState.isActive(22)));
    }
}
