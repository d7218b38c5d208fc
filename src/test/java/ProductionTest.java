import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ProductionTest {

    /**
     * The first run, in its own JVM: a new game meets the quest after the tutorial, whose successor unlocks the first
     * products; fire on the production building opens its list; a product whose member is too low keeps its start
     * off and says what it needs; the first product's start sends its three members and the keys move the cursor
     * after its pan; the building produces, fire on it shows the timer counting down, and the autosave keeps it; then exit with save.
     */
    public static void main(String[] args) throws Exception {
        try {
            Play.start("file", "GloftDMKP.jad");
            Play.finishTutorial();
            Play.key(Play.SOFT1);
            Play.key(Play.FIRE);
            Play.key(Play.SOFT2);
            assertTrue("the quest's notice", Play.until(() -> GameState.isActive(6)));
            Play.key(Play.FIRE);
            assertTrue("the production quest's details", Play.until(() -> GameState.isActive(33)));
            Play.key(Play.SOFT2);
            Unit building = (Unit) Entity.grid[0][1][8];
            Play.aimAt(building);
            Play.key(Play.FIRE);
            assertTrue("fire opens the list", Play.until(() -> GameState.isActive(35)));
            Play.key(Play.DOWN);
            Play.key(Play.FIRE);
            assertTrue("the second product", Play.until(() -> GameState.isActive(36) && GameState.activeRow == 1));
            assertFalse("member 0 is too low: no start", GameState.isVisible(48, 15));
            assertTrue("what it needs follows its label", GameState.labels[48][22].trim().length() > GameState.textFromCode(95).length());
            Play.key(Play.SOFT2);
            Play.key(Play.UP);
            Play.key(Play.FIRE);
            assertTrue("the first product", Play.until(() -> GameState.isActive(36) && GameState.activeRow == 0));
            assertTrue("its start is on", GameState.isVisible(48, 15));
            Play.key(Play.FIRE);
            for (int i = 0; i < 3; i++) {
                assertEquals("member " + i + " is sent", 103, Entity.grid[0][0][i].command);
            }
            for (int i = 0; i < 4 && building.group != 7; i++) {
                Play.until(() -> building.group == 7);
            }
            assertEquals("the members are there: it produces", 7, building.group);
            assertTrue("after the start's pan the cursor is back", Play.until(() -> GameState.cursorActive));
            int x = GameState.cursorX;
            Play.key(Play.LEFT);
            assertEquals("after the start's pan the keys move the cursor", x - 12, GameState.cursorX);
            Play.aimAt(building);
            Play.key(Play.FIRE);
            assertTrue("fire on it shows the timer", Play.until(() -> GameState.isActive(36) && GameState.labels[48][7] != null));
            String left = GameState.labels[48][7];
            assertTrue("counting down", Play.until(() -> !left.equals(GameState.labels[48][7])));
            Play.key(Play.SOFT2);
            assertTrue("the autosave keeps it (row, state)", Play.until(() -> {
                byte[] saved = Display2.loadRecord("KEYATTRACTION");
                return saved != null && saved[12] == 0 && saved[13] == 7;
            }));
            System.out.println("SAVED " + Play.pair(1) + " " + Play.pair(10));
            Play.exitWithSave();
        } finally {
            System.exit(0);
        }
    }

    /** Ten minutes later the row and its members are back, the product is done and fire pays its coins and XP; the
     *  members are free again and a second product starts with them. */
    @Test(timeout = 240000)
    public void aProductFromTheStartToItsReward() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "production").toFile().getAbsoluteFile();
        String[] saved = Play.firstRun(home, ProductionTest.class, "SAVED ").split(" ");
        Play.moveRealTimeBack(home, 10);
        System.setProperty("user.home", home.getPath());

        Play.start("file", "GloftDMKP.jad");
        Unit building = (Unit) Entity.grid[0][1][8];
        assertTrue("the product is done", Play.until(() -> building.group == 8));
        assertEquals("its row is back", 0, GameState.activeRow);
        for (int i = 0; i < 3; i++) {
            assertEquals("member " + i + " is back", 103, Entity.grid[0][0][i].command);
        }
        Play.aimAt(building);
        Play.key(Play.FIRE);
        assertTrue("fire pays the row's coins", Play.until(() -> Play.pair(1) == Integer.parseInt(saved[0]) + 20));
        assertTrue("and XP", Play.until(() -> Play.pair(10) == Integer.parseInt(saved[1]) + 5));
        assertEquals(-1, GameState.activeRow);

        // The reward frees the members: a second product runs with them.
        for (int i = 0; i < 3; i++) {
            assertEquals("member " + i + " is free", -1, Entity.grid[0][0][i].command);
        }
        Play.aimAt(building);
        Play.key(Play.FIRE);
        assertTrue("fire opens the list", Play.until(() -> GameState.isActive(35)));
        Play.key(Play.FIRE);
        assertTrue("the first product", Play.until(() -> GameState.isActive(36) && GameState.activeRow == 0));
        Play.key(Play.FIRE);
        for (int i = 0; i < 3; i++) {
            assertEquals("member " + i + " is sent again", 103, Entity.grid[0][0][i].command);
        }
    }
}
