import static org.junit.Assert.*;

import org.junit.Test;

public class QuestTest {

    static int coins() {
        return GameState.playerState.values[1] << 16 | GameState.playerState.values[2] & 0xffff;
    }

    static int cash() {
        return GameState.playerState.values[3] << 16 | GameState.playerState.values[4] & 0xffff;
    }

    /**
     * The quest after the tutorial: its details show its step at 0/1, opening the in-game menu meets its goal, its
     * reward is paid, the notice shows it and closes, the quest list is empty and the progress is saved.
     */
    @Test(timeout = 180000)
    public void theQuestAfterTheTutorialIsMetPaidAndSaved() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        assertTrue("the tutorial unlocks quest 1", Play.until(() -> GameState.queueIndices[0] == 1));
        // A waiting quest of no giver starts where a notice closes (layout 15, event 1); the tutorial shows none.
        GameState.selectEntry(true, null);
        assertTrue("its prompt", Play.until(() -> GameState.isActive(8) && GameState.activeCount2 == 1));
        Play.key(Play.FIRE);
        assertTrue("the prompt's OK opens its details", Play.until(() -> GameState.isActive(33)));
        Play.key(Play.SOFT2);
        assertTrue("the details close", Play.until(() -> !GameState.isActive(33) && !GameState.isActive(42)));

        Play.key(Play.SOFT1);
        assertTrue("the bar opens the quest list", Play.until(() -> GameState.isActive(42)));
        Play.key(Play.FIRE);
        assertTrue("fire opens the quest's details", Play.until(() -> GameState.isActive(33)));
        assertEquals("First steps", GameState.labels[14][8]);
        assertEquals("Open the menu", GameState.labels[14][9]);
        assertEquals("0/1", GameState.labels[14][12]);
        assertEquals("100", GameState.labels[14][31]);
        Play.key(Play.SOFT2);
        assertTrue("the details close", Play.until(() -> !GameState.isActive(33) && !GameState.isActive(42)));

        int coins = coins();
        int cash = cash();
        Play.key(Play.POUND);
        assertTrue("opening the menu meets the goal: the notice", Play.until(() -> GameState.isActive(6)));
        assertEquals(coins + 100, coins());
        assertEquals(cash + 5, cash());
        assertEquals("First steps", GameState.labels[15][10]);
        assertEquals("100", GameState.labels[15][7]);
        assertEquals("5", GameState.labels[15][11]);
        Play.key(Play.FIRE);
        assertTrue("the notice closes", Play.until(() -> !GameState.isActive(6) && GameState.currentEvent == -1));
        Play.key(Play.FIRE);
        assertTrue("Resume closes the menu, the bar is back",
                Play.until(() -> !GameState.isActive(22) && GameState.isActive(39)));
        assertEquals("the quest list is empty", 0, GameState.activeCount2);
        assertEquals("quest 1 is done", 1, GameState.entries[1][2]);
        assertTrue("the progress is saved", Play.until(() -> {
            TreeNode saved = TreeNode.deserialize(Display2.loadRecord("TreeQuest"));
            return saved != null && saved.values[6] == 0 && saved.values[692 + 1] == 1;
        }));
    }
}
