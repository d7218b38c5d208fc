/**
 * Runnable that ends the current game through GameState.finishGame.
 */
final class CleanupTask implements Runnable {

    public final void run() {
        GameState.finishGame();
    }

}
