import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterPanelTest {

    /** A job whose partner is not on the map jumps to the shop's characters panel (panel 0): a row per kind; fire
     *  on a kind too dear is refused, on one the balance covers opens the party slots (layout 17), the right soft
     *  key closes them; a kind not in the park shows its requirements there, and the left soft key's confirm runs
     *  the hire once they are met. The roster (the bar's right soft key, first entry) shows its groups with owned/total and
     *  an entry opens its kind. */
    @Test(timeout = 180000)
    public void charactersPanelAndRoster() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        characters();
        assertEquals(GameState.classStats.length, GameState.panelWidget.itemCount);

        Play.key(Play.DOWN);
        for (int i = 0; i < 5; i++) {
            Play.key(Play.RIGHT);
        }
        Play.key(Play.FIRE); // kind 5 costs more than the balance
        assertTrue("too dear", Play.until(() -> GameState.textFromCode(7179).equals(GameState.currentTitle)));
        assertFalse(GameState.isActive(38));
        Play.key(Play.FIRE);
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        assertTrue("the party slots open", Play.until(() -> GameState.isActive(38)));
        Play.key(Play.SOFT2);
        assertTrue("and close", Play.until(() -> !GameState.isActive(38)));

        // A kind not in the park: the party slots show its requirements (table 7); one not met keeps the left
        // soft key's confirm off; met, the confirm runs the hire, whose own check refuses a kind locked by level.
        partySlotsOf(8);
        assertEquals("consumable 0: none of one", "0/1", GameState.labels[17][13]);
        assertTrue(MenuScreen.isLocked(17, 7));
        Play.key(Play.SOFT1);
        assertTrue("nothing happens", GameState.isActive(38) && GameState.menuCount == 0);
        Play.key(Play.SOFT2);
        partySlotsOf(7);
        assertEquals("consumable 9: three of one", "3/1", GameState.labels[17][13]);
        assertFalse(MenuScreen.isLocked(17, 7));
        Play.key(Play.SOFT1);
        assertTrue("the hire refuses it", Play.until(() -> GameState.textFromCode(120).equals(GameState.currentTitle)));
        assertFalse(GameState.isActive(38));
        assertNull("not hired", Entity.grid[0][0][7]);
        Play.key(Play.FIRE);
        Play.key(Play.SOFT2);

        Play.until(() -> GameState.mode == 5);
        Play.key(Play.SOFT2);
        Play.key(Play.FIRE);
        assertTrue("the roster", Play.until(() -> GameState.mode == 6 && GameState.isActive(44)));
        assertEquals("1/1", GameState.labels[56][8]);
        Play.key(Play.RIGHT);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertTrue("an entry opens its kind", Play.until(() -> GameState.isActive(38) && GameState.selectedSlot == 2));
    }

    /** From the park: the leader's job menu, its row 0 (it needs kind 7) jumps to the shop's characters panel. */
    private static void characters() throws Exception {
        assertTrue(Play.until(() -> GameState.mode == 5));
        Play.jobMenu(Entity.grid[0][0][0]);
        Play.key(Play.FIRE);
        assertTrue("the shop opens on the characters", Play.until(() -> GameState.mode == 6 && GameState.optionLevel == 0));
    }

    /** From the park: the characters panel; fire on the kind's row opens its party slots. */
    private static void partySlotsOf(int kind) throws Exception {
        characters();
        Play.key(Play.DOWN);
        for (int i = 0; i < kind; i++) {
            Play.key(Play.RIGHT);
        }
        Play.key(Play.FIRE);
        assertTrue("its party slots", Play.until(() -> GameState.isActive(38) && GameState.selectedSlot == kind));
    }
}
