import static org.junit.Assert.*;

import org.junit.Test;

public class HireTest {

    /** The shop's characters panel (panel 0): a row per kind; fire on a kind too dear is refused, fire on one
     *  the balance covers opens the party slots (layout 17), the right soft key closes them; the row's hire
     *  cell (+2) brings a type-13 character of a kind not on the map, a locked kind is refused. The roster
     *  (the bar's right soft key, first entry) shows its groups with owned/total and an entry opens its kind. */
    @Test(timeout = 180000)
    public void hireFromTheCharactersPanel() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Entity.unregisterEntity(Entity.grid[0][0][6]); // kind 6 stands for a kind not on the map
        GameState.savedIndex = 0; // as the job menu's jump sets it
        Play.key(Play.SOFT2);
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        assertTrue("the shop opens on the characters", Play.until(() -> GameState.mode == 6 && GameState.optionLevel == 0));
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
        MenuScreen.handleAction(7, 7 * 41 + 2); // kind 7 is locked
        assertTrue("locked", Play.until(() -> GameState.textFromCode(120).equals(GameState.currentTitle)));
        assertNull(Entity.grid[0][0][7]);
        Play.key(Play.FIRE);
        MenuScreen.handleAction(6, 6 * 41 + 2); // the hire cell of kind 6
        assertTrue("hired", Play.until(() -> Entity.grid[0][0][6] != null));
        assertEquals(13, Entity.grid[0][0][6].type);
        assertEquals(6, Entity.grid[0][0][6].kind);
        Play.key(Play.FIRE);
        assertTrue("the party slots open", Play.until(() -> GameState.isActive(38)));
        Play.key(Play.SOFT2);
        assertTrue("and close", Play.until(() -> !GameState.isActive(38)));

        Play.until(() -> GameState.mode == 5);
        Play.key(Play.SOFT2);
        Play.key(Play.FIRE);
        assertTrue("the roster", Play.until(() -> GameState.mode == 6 && GameState.isActive(44)));
        assertEquals("1/1", GameState.labels[56][8]);
        Play.key(Play.RIGHT);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertTrue("an entry opens its kind", Play.until(() -> GameState.isActive(38) && GameState.questIndex == 2));
    }
}
