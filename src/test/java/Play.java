import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

// Test helper: starts GloftDMKP headless on MicroEmulator, as the README's start command does, and
// plays it with the phone's keys.
final class Play {

    static final int STAR = 42, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, POUND = 35;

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

    /** A player value kept as two 16-bit halves from index high on: 1 coins, 3 cash, 5 park points, 10 XP. */
    static int pair(int high) {
        return GameState.playerState.values[high] << 16 | GameState.playerState.values[high + 1] & 0xffff;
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
        return until(condition, 5000);
    }

    /** Waits up to ms for the condition. */
    static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /**
     * From a new game: fire on the tutorial's hint ends the tutorial; fire closes its notice, which
     * starts the next quest; fire on that quest's prompt shows its details, the right soft key
     * closes them and the park is back with its bar.
     */
    static void finishTutorial() throws Exception {
        assertTrue("the tutorial's hint is shown", until(() -> GameState.isActive(8)));
        key(FIRE);
        assertTrue("the tutorial ends with its notice", until(() -> GameState.isConnected() && GameState.isActive(6)));
        key(FIRE);
        assertTrue("the next quest's prompt", until(() -> !GameState.isActive(6) && GameState.isActive(8)));
        key(FIRE);
        assertTrue("its details", until(() -> GameState.isActive(33)));
        key(SOFT2);
        assertTrue("the park with its bar", until(() -> !GameState.isActive(33) && GameState.isActive(39)
                && GameState.currentKey == 6));
    }

    // Restarts: a file record store kept under its own home; MicroEmulator starts once per JVM.

    /** Runs the main of a test class in a child JVM with the given home; returns its output. */
    static String run(java.io.File home, Class<?> main) throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        java.io.File out = new java.io.File(home, "run.txt");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Djava.awt.headless=true", "-cp", cp, main.getName()).redirectErrorStream(true).redirectOutput(out)
                .start();
        if (!p.waitFor(150, java.util.concurrent.TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new String(java.nio.file.Files.readAllBytes(out.toPath()));
    }

    /** Runs the first part of a restart test (Play.run) and returns the rest of the output line that its marker begins. */
    static String firstRun(java.io.File home, Class<?> main, String marker) throws Exception {
        String out = run(home, main);
        assertTrue(out, out.contains(marker));
        return out.substring(out.indexOf(marker) + marker.length()).split("\n")[0];
    }

    /** Moves the wall time saved in the RealTime record (its first long) back; returns the saved play time (ms). */
    static long moveRealTimeBack(java.io.File home, long minutes) throws Exception {
        java.nio.file.Path f = home.toPath().resolve(".microemulator/suite-null/RealTime.rs");
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(f));
        int at = b.limit() - 24; // the record's 24 bytes end the file
        b.putLong(at, b.getLong(at) - minutes * 60000);
        java.nio.file.Files.write(f, b.array());
        return b.getLong(at + 16);
    }

    /** Exits by the in-game menu with save (#, left soft key, Yes) and waits for the save to end. */
    static void exitWithSave() throws Exception {
        key(POUND);
        assertTrue("# opens the menu", until(() -> GameState.isActive(22)));
        key(SOFT1);
        assertTrue("the exit question", until(() -> GameState.isActive(18)));
        key(RIGHT);
        key(FIRE);
        assertTrue("the game saves and ends", until(() -> Display2.appState == -1));
    }

    /** Presses a key and holds it for ms, then gives the game a few frames. */
    static void hold(int code, int ms) throws InterruptedException {
        GloftDMKP.gameScreen.keyPressed(code);
        Thread.sleep(ms);
        GloftDMKP.gameScreen.keyReleased(code);
        Thread.sleep(200);
    }

    /** From the park: the bar's right soft key, the shop's entry, the buildings' list, the item
     *  `right` steps along; fire buys it and the game returns to the park placing it. */
    static void pickInShop(int right) throws Exception {
        openShop();
        pick(right);
    }

    /** In the open shop: the buildings' list, the item `right` steps along; fire buys it for placing. */
    static void pick(int right) throws Exception {
        key(DOWN);
        for (int i = 0; i < right; i++) {
            key(RIGHT);
        }
        key(FIRE);
        assertTrue("placement starts", until(() -> GameState.mode == 5 && Entity.selected != null));
    }

    /** From the park: the bar's right soft key and the shop's entry open the shop on its buildings' tab. */
    static void openShop() throws Exception {
        key(SOFT2);
        key(UP);
        key(FIRE);
        assertTrue("the shop opens", until(() -> GameState.mode == 6 && GameState.optionLevel == 1));
    }

    /** Buys building 0 of the shop, moves it to a free spot and places it; returns it. */
    static Unit buyAndPlace() throws Exception {
        pickInShop(0);
        Unit unit = (Unit) Entity.selected;
        toFreeSpot();
        key(FIRE);
        assertTrue("the building is placed", until(() -> Entity.selected == null));
        return unit;
    }

    /** Moves a building being placed from where the shop puts it, beside the gate, to a free spot below and right. */
    static void toFreeSpot() throws InterruptedException {
        hold(DOWN, 300);
        key(RIGHT);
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

    /** Steps the cursor with the direction keys (12 pixels a press) onto the middle of the unit's or character's box. */
    static void aimAt(Entity unit) throws InterruptedException {
        aim(unit, 100, 200);
    }

    /** Fire on the character opens its job menu; one walking beside it may take the fire: its menu is closed and the
     *  fire tried again. */
    static void jobMenu(Entity character) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            aimAt(character);
            key(FIRE);
            assertTrue("the job menu", until(() -> GameState.isActive(34)));
            Thread.sleep(300); // the menu reads no key in its first frames
            if (GameState.selectedEntity == character) {
                return;
            }
            key(SOFT2);
            assertTrue(until(() -> !GameState.isActive(34)));
        }
        fail("another character's job menu");
    }

    /** Waits for a placed building's construction, then fire on it finishes it. */
    static void build(Unit unit) throws InterruptedException {
        assertTrue("built", until(() -> unit.group == 3));
        aimAt(unit);
        key(FIRE);
        assertTrue("finished", until(() -> unit.group == 4));
    }

    /** Fire on a built building with its bubble collects its income: the bubble goes until the next one. */
    static void collect(Unit unit) throws InterruptedException {
        assertTrue("its bubble", until(() -> unit.alerted, 60000));
        aimAt(unit);
        key(FIRE);
        assertTrue("collected", until(() -> unit.group == 7 && !unit.alerted));
    }

    /** Steps the cursor onto a moving entity (a visitor) with short presses. */
    static void chase(Entity entity) throws InterruptedException {
        aim(entity, 60, 30);
    }

    /** Presses a direction key at a time towards the middle of the entity's box, re-aimed after each press (the entity
     *  may move, or the view pan), until the cursor is within 6 pixels of it. */
    private static void aim(Entity entity, int holdMs, int gapMs) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            int dx = (entity.bounds[0] + entity.bounds[2]) / 2 - GameState.cursorX;
            int dy = (entity.bounds[1] + entity.bounds[3]) / 2 - GameState.cursorY;
            if (Math.abs(dx) <= 6 && Math.abs(dy) <= 6) {
                return;
            }
            int code = Math.abs(dx) > 6 ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN);
            GloftDMKP.gameScreen.keyPressed(code);
            Thread.sleep(holdMs);
            GloftDMKP.gameScreen.keyReleased(code);
            Thread.sleep(gapMs);
        }
    }

    /** A long press of fire on the building picks it up to move it. */
    static void pickUp(Unit unit) throws InterruptedException {
        aimAt(unit);
        hold(FIRE, 1500);
        assertTrue("picked up", until(() -> Entity.selected == unit && Entity.cycle == 1));
    }
}
