/**
 * Opens the URL-SUPPORT app property with a Russian language parameter, then sets appState to -1
 * if that succeeds.
 */
final class FetchUrlTask implements Runnable {

    public final void run() {
        GameState.lastLabel = Display2.midlet.getAppProperty("URL-SUPPORT")
                      + "&lg=" + "ru";
        if (Display2.openUrl(GameState.lastLabel)) {
            Display2.appState = -1;
        }
    }

}
