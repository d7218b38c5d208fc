import static org.junit.Assert.*;

import org.junit.Test;

public class GloftDMKPTest {

    /** Boot, splash, loading and the sound prompt (answered with the right soft key) lead to the park. */
    @Test(timeout = 120000)
    public void startsIntoThePark() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "GloftDMKP.jad", "GloftDMKP"});
        while (GameState.mode != 5) {
            if (GameState.mode == 2) {
                GloftDMKP.gameScreen.keyPressed(-7);
                Thread.sleep(100);
                GloftDMKP.gameScreen.keyReleased(-7);
            }
            Thread.sleep(100);
        }
        assertNotNull(GameState.playerState);
    }
}
