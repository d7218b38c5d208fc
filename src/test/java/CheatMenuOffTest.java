import static org.junit.Assert.*;

import org.junit.Test;

public class CheatMenuOffTest {

    /** Without CURANG=1 key 0 in the menu does nothing and the cheat button stays off. */
    @Test(timeout = 120000)
    public void withoutCurangTheCheatMenuStaysShut() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Play.key(Play.POUND);
        assertTrue(Play.until(() -> GameState.isActive(22)));
        Play.key('0');
        Thread.sleep(1500);
        assertFalse(GameState.isActive(24));
        assertTrue("the menu stays", GameState.isActive(22));
        assertEquals("the cheat button is off", 0, GameState.layerData[2][1][10]);
    }
}
