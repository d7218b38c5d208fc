/*
 * Opens the currency store from the park with key 0, switches to its Coin tab and buys the first
 * two offers of table 9. It checks that No changes nothing and that each Yes takes cash and gives
 * coins.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExchangeTest {

    /** Picks the offer under the cursor and answers the yes/no: right moves to Yes. */
    static void pick(boolean yes) throws Exception {
        // The yes/no starts on No, so fire answers Yes only after the right key.
        Play.key(Play.FIRE);
        assertTrue("the yes/no opens", Play.until(() -> GameState.isActive(3)));
        if (yes) {
            Play.key(Play.RIGHT);
        }
        Play.key(Play.FIRE);
        assertTrue("the yes/no closes", Play.until(() -> !GameState.isActive(3)));
    }

    /** The HUD's Cash store key opens the exchange; offers of the Coin tab turn cash into coins. */
    @Test(timeout = 120000)
    public void theCashKeyOpensTheExchangeAndOffersConvert() throws Exception {
        Play.start("memory", "GloftDMKP.jad");
        Play.finishTutorial();
        // Each row of table 9 is an offer: column 0 is the cash it costs and column 1 the coins it
        // gives.
        int[][] offers = GameState.getTable(9);

        Play.key('0');
        assertTrue("0 opens the store", Play.until(() -> GameState.isActive(15)));
        assertEquals("Cash", GameState.currentCurrency);
        Play.key(Play.RIGHT);
        assertTrue("right shows the Coin tab", Play.until(() -> "Coin".equals(GameState.currentCurrency)));
        // Down moves the cursor from the tabs onto the first offer.
        Play.key(Play.DOWN);

        int coins = Play.pair(1), cash = Play.pair(3);
        pick(false);
        assertEquals("No changes nothing", coins, Play.pair(1));
        assertEquals(cash, Play.pair(3));

        pick(true);
        assertTrue("the result notice", Play.until(() -> GameState.isActive(2)));
        assertEquals(coins + offers[0][1], Play.pair(1));
        assertEquals(cash - offers[0][0], Play.pair(3));
        Play.key(Play.FIRE);
        assertTrue(Play.until(() -> !GameState.isActive(2) && GameState.isActive(15)));

        // Right moves to the second offer, so offers[1] is paid on top of offers[0].
        Play.key(Play.RIGHT);
        pick(true);
        assertEquals("a second exchange", coins + offers[0][1] + offers[1][1], Play.pair(1));
        assertEquals(cash - offers[0][0] - offers[1][0], Play.pair(3));
        // This fire closes the second result notice.
        Play.key(Play.FIRE);

        Play.key(Play.SOFT2);
        assertTrue("the right soft key closes the store",
                Play.until(() -> !GameState.isActive(15) && GameState.currentKey == 6));
        // Closing the store returns to the park view, where currentKey is 6 and mode is 5.
        assertEquals(5, GameState.mode);
    }
}
