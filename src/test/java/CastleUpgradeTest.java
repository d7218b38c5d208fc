/*
 * Plays the castle at grid[0][1][6] from rank 1 to rank 3, with records in memory. Fire opens the
 * rank 1 offer, RIGHT then FIRE accepts it, and further fire presses finish the build and open
 * upgrade screen 28. The last fire pays the cost out of Entity.tileCounts, and the KEYATTRACTION
 * and CONSUMABLE records are polled for the new rank and count.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CastleUpgradeTest {

    /** The castle's rank 1 offer (screen 39) raises it to rank 2; a tap then opens its upgrade
     *  screen (28), whose fire spends the castle's consumable and raises it to rank 3, saved. */
    @Test(timeout = 180000)
    public void upgradeScreenRaisesTheCastle() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Play.buyAndPlace();
        Unit castle = (Unit) Entity.grid[0][1][6];
        assertTrue("the castle of /8", castle.isOwnedPiece());
        assertEquals(1, Unit.rank);

        Play.aimAt(castle);
        Play.key(Play.FIRE);
        assertTrue("rank 1 opens the offer", Play.until(() -> GameState.isActive(29)));
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        assertTrue("the offer raises it to rank 2", Play.until(() -> Unit.rank == 2 && castle.group == 3));
        Play.key(Play.FIRE);
        assertTrue("a tap finishes it", Play.until(() -> castle.group == 4));

        Play.key(Play.FIRE);
        assertEquals(28, GameState.encodingTable[32]);
        assertTrue("rank 2 opens screen 28", Play.until(() -> GameState.isActive(32) && Entity.focus == castle));
        // Table 3 row 0 gives the consumable the upgrade spends (column 10) and how many (column
        // 44). Reading the held count before fire lets the check prove that exactly cost was
        // taken.
        int item = GameState.getTableValue(3, 0, 10), cost = GameState.getTableValue(3, 0, 44);
        int held = Entity.tileCounts[item];
        assertTrue(held >= cost && cost > 0);
        Play.key(Play.FIRE);
        assertTrue("fire closes it", Play.until(() -> !GameState.isActive(32)));
        assertEquals("paid", held - cost, Entity.tileCounts[item]);
        assertTrue("rank 3", Play.until(() -> Unit.rank == 3));
        assertTrue("saved", Play.until(() -> {
            byte[] rank = Display2.loadRecord("KEYATTRACTION"), counts = Display2.loadRecord("CONSUMABLE");
            return rank != null && rank[0] == 3 && counts != null && counts[1 + item] == held - cost;
        }));
    }
}
