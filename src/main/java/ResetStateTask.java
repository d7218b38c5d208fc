final class ResetStateTask implements Runnable {

    public final void run() {
        Game.saveAll();
        Game.delayKind = 0;
        Engine.appState = -1;
    }

}
