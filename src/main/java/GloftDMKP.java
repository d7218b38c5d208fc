/*
 * MIDlet entry point. startApp creates and initializes one shared GameState on its first call and
 * resumes it on every call. pauseApp pauses the display layer, and destroyApp finishes the game
 * before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDMKP extends MIDlet {

    public static GameState gameScreen;
    public static GloftDMKP instance;

    public GloftDMKP() {
        instance = this;
    }

    public final void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameState(this, Display.getDisplay(this));
            gameScreen.initialize();
        }
        gameScreen.resume();
    }

    public final void pauseApp() {
        Display2.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // A destroy before any startApp skips the game teardown and goes straight to
        // notifyDestroyed.
        if (gameScreen != null) {
            GameState.playerState.values[20]--;
            Unit.think();
            GameState.finishGame();
            if (Display2.loaded != null) {
                Display2.loaded = null;
            }
            Display2.appState = -1;
        }
        notifyDestroyed();
    }
}
