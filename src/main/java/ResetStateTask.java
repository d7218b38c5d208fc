/**
 * Runnable that finishes the game, clears the pending action and sets appState to -1.
 */
final class ResetStateTask implements Runnable {

    public final void run() {
        GameState.finishGame();
        GameState.pendingAction = 0;
        Display2.appState = -1;
    }

}
