final class ResetTask implements Runnable {

    public final void run() {
        Game.saveAll();
        Engine.appState = -1;
    }

}
