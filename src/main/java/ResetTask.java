/**
 * Runnable that finishes the game and sets the display's appState to -1.
 */
final class ResetTask implements Runnable {

    public final void run() {
        GameState.finishGame();
        Display2.appState = -1;
    }

}
