import static org.junit.Assert.*;

import org.junit.Test;

public class GloftDMKPTest {

    /** Boot, splash, loading and the sound prompt (answered with the right soft key) lead to the park. */
    @Test(timeout = 120000)
    public void startsIntoThePark() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        assertNotNull(GameState.playerState);
    }
}
