import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

// Test helper: starts GloftDMKP headless on MicroEmulator, as the README's start command does, and
// plays it with the phone's keys.
final class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, POUND = 35;

    /** Starts the game with a record store ("memory" or "file") and a JAD, and waits for the park. */
    static void start(String rms, String jad) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
                "--propertiesjad", jad, "GloftDMKP"});
        long end = System.currentTimeMillis() + 90000;
        while (GameState.mode != 5 && System.currentTimeMillis() < end) {
            if (GameState.mode == 2) {
                key(SOFT2);
            }
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        assertTrue("the park is reached", GameState.mode == 5);
    }

    /** Presses and releases a key, then gives the game a few frames. */
    static void key(int code) throws InterruptedException {
        GloftDMKP.gameScreen.keyPressed(code);
        Thread.sleep(100);
        GloftDMKP.gameScreen.keyReleased(code);
        Thread.sleep(200);
    }

    /** Waits up to five seconds for the condition. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** From a new game: fire on the tutorial's hint ends the tutorial. */
    static void finishTutorial() throws Exception {
        assertTrue("the tutorial's hint is shown", until(() -> GameState.isActive(8)));
        key(FIRE);
        assertTrue("the tutorial ends", until(() -> GameState.isConnected() && GameState.isActive(39)));
    }

    /** Opens the in-game menu with # (unless it is open) and runs its row of the given kind. */
    static void menuRow(int kind) throws Exception {
        if (!GameState.isActive(22)) {
            key(POUND);
            assertTrue("# opens the menu", until(() -> GameState.isActive(22)));
        }
        for (int i = 0; i < GameState.entryKinds.length && GameState.entryKinds[GameState.layoutRow] != kind; i++) {
            key(DOWN);
        }
        assertTrue("the menu has a row of kind " + kind, GameState.entryKinds[GameState.layoutRow] == kind);
        key(FIRE);
    }

    /** A copy of GloftDMKP.jad with the given properties (name, value, ...) set, for a run with other properties. */
    static String jadWith(String... properties) throws java.io.IOException {
        String jad = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("GloftDMKP.jad")), "UTF-8");
        for (int i = 0; i < properties.length; i += 2) {
            jad = jad.replaceAll("(?m)^" + properties[i] + ":.*$", properties[i] + ": " + properties[i + 1]);
        }
        java.io.File copy = java.io.File.createTempFile("GloftDMKP", ".jad");
        copy.deleteOnExit();
        java.nio.file.Files.write(copy.toPath(), jad.getBytes("UTF-8"));
        return copy.getPath();
    }

    /** The URLs the game has asked the device to open (platformRequest), once recordRequests ran. */
    static final java.util.List<String> requests = new java.util.Vector<String>();

    /** Records the URLs of platformRequest from the headless device's messages. */
    static void recordRequests() {
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> {
            String url = "following URL: ";
            if (text != null && text.contains(url)) {
                requests.add(text.substring(text.indexOf(url) + url.length()));
            }
        });
    }
}
