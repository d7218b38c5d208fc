import static org.junit.Assert.*;

import org.junit.Test;

public class BuildingUpgradeTest {

    /** Fire on a built building whose income is collected opens its detail, right its tiers, and fire
     *  there upgrades it: the price in coins is paid, the level rises and the map record keeps it. */
    @Test(timeout = 180000)
    public void detailTiersAndUpgrade() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        Unit unit = Play.buyAndPlace();
        Play.build(unit);
        Play.collect(unit);

        Play.key(Play.FIRE);
        assertTrue("the detail opens", Play.until(() -> GameState.isActive(17) && GameState.currentKey == 42));
        Play.key(Play.RIGHT);
        assertTrue("the tiers open", Play.until(() -> GameState.isActive(0) && GameState.currentKey == 38));
        assertFalse(GameState.isActive(17));
        int coins = Play.pair(1);
        Play.key(Play.FIRE);
        assertTrue("upgraded", Play.until(() -> unit.level3 == 2));
        assertFalse("the tiers close", GameState.isActive(0));
        assertEquals("the price of level 2", coins - GameState.getTableValue(2, 0, 51), Play.pair(1));
        assertTrue("the map record keeps the level", Play.until(() -> {
            TreeNode tree = TreeNode.deserialize(Display2.loadRecord("StructureTree"));
            for (int i = 0; i < tree.childCount; i++) {
                if (tree.children[i].values[1] == 2 && tree.children[i].values[13] == 2) {
                    return true;
                }
            }
            return false;
        }));
    }
}
