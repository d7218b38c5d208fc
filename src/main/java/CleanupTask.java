final class CleanupTask implements Runnable {

    public final void run() {
        Game.saveAll();
    }

}
