import static org.junit.Assert.*;

import org.junit.Test;

public class QuestTest {

    /**
     * The quest after the tutorial: the bar's list shows it and its details show its step at 0/1;
     * closing the list meets its goal, its reward is paid, the notice shows it and closes, the next quest
     * runs alone and the progress is saved.
     */
    @Test(timeout = 180000)
    public void theQuestAfterTheTutorialIsMetPaidAndSaved() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        assertEquals("the quest after the tutorial runs", 1, GameState.activeCount2);
        int coins = Play.pair(1);
        int cash = Play.pair(3);
        Play.key(Play.SOFT1);
        assertTrue("the bar opens the quest list", Play.until(() -> GameState.isActive(42)));
        Play.key(Play.FIRE);
        assertTrue("fire opens the quest's details", Play.until(() -> GameState.isActive(33)));
        assertEquals("First steps", GameState.labels[14][8]);
        assertEquals("Look at your quests", GameState.labels[14][9]);
        assertEquals("0/1", GameState.labels[14][12]);
        assertEquals("100", GameState.labels[14][31]);
        Play.key(Play.SOFT2);
        assertTrue("closing the quest list meets the goal: the notice", Play.until(() -> GameState.isActive(6)));
        assertEquals(coins + 100, Play.pair(1));
        assertEquals(cash + 5, Play.pair(3));
        assertEquals("First steps", GameState.labels[15][10]);
        assertEquals("100", GameState.labels[15][7]);
        assertEquals("5", GameState.labels[15][11]);
        Play.key(Play.FIRE);
        assertTrue("the notice closes", Play.until(() -> !GameState.isActive(6) && GameState.currentEvent == -1));
        assertEquals("the next quest (production) runs alone", 1, GameState.activeCount2);
        assertEquals(2, GameState.activeIndices[0]);
        assertEquals("the quest is done", 1, GameState.entries[1][2]);
        assertTrue("the progress is saved", Play.until(() -> {
            TreeNode saved = TreeNode.deserialize(Display2.loadRecord("TreeQuest"));
            return saved != null && saved.values[6] == 1 && saved.values[692 + 1] == 1;
        }));
    }
}
