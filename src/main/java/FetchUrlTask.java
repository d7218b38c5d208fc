final class FetchUrlTask implements Runnable {

    public final void run() {
        Game.lastLabel = Engine.midlet.getAppProperty("URL-SUPPORT")
                      + "&lg=" + "ru";
        if (Engine.openUrl(Game.lastLabel)) {
            Engine.appState = -1;
        }
    }

}
