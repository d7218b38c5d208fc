/*
 * Goes through the Options list opened from menu row 2. Fire on its first row flips bossActive;
 * fire on its second flips dirty2 and its "Sound: On/Off" label. The private counter channelCount
 * shows whether a cursor move started a sound, and the exit question's header record is checked
 * for both flags.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuSoundTest {

    /** Options: Music toggles bossActive, Sound toggles dirty2; with sound off a move starts no sound; the exit question saves both. */
    @Test(timeout = 120000)
    public void optionsToggleMusicAndSound() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Play.menuRow(2);
        assertTrue("the options list", Play.until(() -> GameState.entryKinds.length == 3 && GameState.entryKinds[1] == 7));

        boolean music = GameState.bossActive;
        Play.key(Play.FIRE);
        assertEquals("Music toggles", !music, GameState.bossActive);

        Play.key(Play.DOWN);
        // Sound is turned on first if it is off, so the next checks always start from On.
        if (!GameState.dirty2) {
            Play.key(Play.FIRE);
        }
        assertTrue(Play.until(() -> "Sound: On".equals(GameState.labels[35][3])));
        assertTrue(GameState.dirty2);
        int sounds = soundsStarted();
        // Up then down moves the cursor away and back, a move that starts a sound when sound is
        // on.
        Play.key(Play.UP);
        Play.key(Play.DOWN);
        // Comparing with != rather than > still sees the change if the byte counter wraps past
        // 127.
        assertTrue("with sound on a move starts a sound", Play.until(() -> soundsStarted() != sounds));

        Play.key(Play.FIRE);
        assertTrue(Play.until(() -> "Sound: Off".equals(GameState.labels[35][3])));
        assertFalse("Sound toggles", GameState.dirty2);
        int silent = soundsStarted();
        Play.key(Play.UP);
        Play.key(Play.DOWN);
        // Half a second gives a late sound time to show up in the counter.
        Thread.sleep(500);
        assertEquals("with sound off no sound is started", silent, soundsStarted());

        // Back to the menu, then the exit question saves the header: byte 1 music, byte 2 sound.
        Play.key(Play.SOFT2);
        assertTrue(Play.until(() -> GameState.entryKinds.length == 6));
        Play.key(Play.SOFT1);
        assertTrue("the exit question", Play.until(() -> GameState.isActive(18)));
        // The header is already rewritten once the exit question opens: byte 1 holds the music
        // flag and byte 2 the sound flag, now off.
        byte[] header = Display2.loadRecord("RMSHeader");
        assertEquals(GameState.bossActive ? 1 : 0, header[1]);
        assertEquals(0, header[2]);
        // Fire without right answers No.
        Play.key(Play.FIRE);
        assertTrue("No returns to the menu", Play.until(() -> !GameState.isActive(18) && GameState.isActive(22)));
    }

    /** How many sounds selectChannel has started (its private counter). */
    static int soundsStarted() {
        try {
            java.lang.reflect.Field count = GameState.class.getDeclaredField("channelCount");
            count.setAccessible(true);
            return count.getByte(null);
        } catch (Exception e) {
            // Reflection failures are rethrown unchecked, so soundsStarted can be called inside
            // the lambda passed to Play.until.
            throw new RuntimeException(e);
        }
    }
}
