import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {

    /** Buys a building in the shop, its row showing its income time, places it with the cursor, paid
     *  in coins and saved; one put down on a character pushes it out of its footprint; a building the
     *  coins do not cover opens the exchange and is not placed. */
    @Test(timeout = 180000)
    public void buyPlaceAndSave() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        short[] values = GameState.playerState.values;
        int coins = values[1] << 16 | values[2] & 0xffff;

        Play.openShop();
        // The list's first row shows the building's income time (table 2 column 34, 60 s here) in cell 39.
        assertEquals(GameState.getTableValue(2, 0, 34) / 60 + GameState.textFromCode(130), GameState.labels[23][39]);
        Play.pick(0);
        Unit unit = (Unit) Entity.selected;
        assertEquals(2, unit.type);
        assertEquals(0, unit.colorIndex);
        Play.toFreeSpot();
        int x = GameState.cursorX + GameState.camX, y = GameState.cursorY + GameState.camY;
        Play.key(Play.FIRE);
        assertTrue("placed", Play.until(() -> Entity.selected == null));
        // The footprint 3 anchor lies one tile left of the tile under the cursor.
        assertEquals(Entity.snapToTileX(x, y) - 28, unit.posX);
        assertEquals(Entity.snapToTileY(x, y), unit.posY);
        assertSame(unit, Entity.grid[0][1][0]);
        assertEquals("price in coins", coins - GameState.getTableValue(2, 0, 20), values[1] << 16 | values[2] & 0xffff);

        // The autosave writes the built list and the map record the load path places it from.
        assertTrue("saved", Play.until(() -> {
            byte[] built = Display2.loadRecord("EXISTEDBUILDING");
            return built != null && built.length == 2 && built[0] == 1 && built[1] == 0;
        }));
        TreeNode tree = TreeNode.deserialize(Display2.loadRecord("StructureTree"));
        boolean found = false;
        for (int i = 0; i < tree.childCount; i++) {
            short[] v = tree.children[i].values;
            found |= v[1] == 2 && v[2] == 0 && Entity.snapToTileX(v[14] + 14, v[15]) == unit.posX
                    && Entity.snapToTileY(v[14] + 14, v[15]) == unit.posY;
        }
        assertTrue("the map record holds it where it stands", found);

        // The next building put down on the first is refused; moved to a free spot it is placed and paid once.
        int before = values[1] << 16 | values[2] & 0xffff;
        Play.pickInShop(0);
        Unit second = (Unit) Entity.selected;
        Play.hold(Play.DOWN, 300);
        assertTrue("the spot is blocked", Play.until(() -> Entity.blockedFlag));
        Play.key(Play.FIRE);
        assertSame("refused", second, Entity.selected);
        assertEquals(before, values[1] << 16 | values[2] & 0xffff);
        // Put down with the tutorial's leader on its anchor tile, it pushes the leader out of its footprint.
        Entity leader = Entity.grid[0][0][0];
        onto(leader, second);
        assertFalse("a free spot", Entity.blockedFlag);
        Play.key(Play.FIRE);
        assertTrue("placed on a free spot", Play.until(() -> Entity.selected == null));
        assertEquals(before - GameState.getTableValue(2, second.colorIndex, 20), values[1] << 16 | values[2] & 0xffff);
        int anchor = Entity.cellAt(second.posX, second.posY), at = Entity.cellAt(leader.posX, leader.posY);
        for (int row = 0; row < second.radius; row++) {
            int first = anchor - row * GameState.gridHeight;
            assertFalse("the leader is pushed out of the footprint", at >= first && at < first + second.radius);
        }

        // Building 2, now first in the list, costs more coins than there are: the exchange opens, nothing is placed.
        int left = values[1] << 16 | values[2] & 0xffff;
        Play.pickInShop(0);
        Unit dear = (Unit) Entity.selected;
        assertEquals(2, dear.colorIndex);
        Play.key(Play.DOWN); // it follows the cursor, which stands on the last one placed
        moveToFree(Play.DOWN);
        Play.key(Play.FIRE);
        assertTrue("the exchange opens", Play.until(() -> GameState.isActive(15)));
        assertSame("still placing", dear, Entity.selected);
        assertEquals(left, values[1] << 16 | values[2] & 0xffff);
    }

    /** Moves the building being placed until its anchor tile is the character's. */
    private static void onto(Entity character, Unit building) throws InterruptedException {
        Play.aimAt(character);
        int tile = Entity.cellAt(character.posX, character.posY);
        for (int i = 0; i < 30 && Entity.cellAt(building.posX, building.posY) != tile; i++) {
            int dx = character.posX - building.posX, dy = character.posY - building.posY;
            Play.key(Math.abs(dx) >= 2 * Math.abs(dy) ? (dx < 0 ? Play.LEFT : Play.RIGHT) : (dy < 0 ? Play.UP : Play.DOWN));
        }
        assertEquals("its anchor on the character's tile", tile, Entity.cellAt(building.posX, building.posY));
    }

    /** Steps the building being placed with the key until its spot is free. */
    private static void moveToFree(int code) throws InterruptedException {
        for (int i = 0; i < 10 && Entity.blockedFlag; i++) {
            Play.key(code);
        }
        assertFalse("a free spot", Entity.blockedFlag);
    }
}
