import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDMKP extends MIDlet {

    public static Game gameScreen;
    public static GloftDMKP instance;

    public GloftDMKP() {
        instance = this;
    }

    public final void startApp() {
        if (gameScreen == null) {
            gameScreen = new Game(this, Display.getDisplay(this));
            gameScreen.initialize();
        }
        gameScreen.resume();
    }

    public final void pauseApp() {
        Engine.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            Game.playerStats.counters[23]--;
            Renderer.refreshFrame();
            Game.saveAll();
            if (Assets.loaded != null) {
                Assets.loaded = null;
            }
            Engine.appState = -1;
        }
        notifyDestroyed();
    }
}
