import javax.microedition.midlet.MIDlet;

// Test helper: a MIDlet that MicroEmulator starts headless, so that tests run inside a real
// emulator environment (display, record stores).
public class ProbeMIDlet extends MIDlet {

    static ProbeMIDlet started;

    /** Starts MicroEmulator headless with this MIDlet once, and waits for it. */
    static synchronized ProbeMIDlet start() throws InterruptedException {
        if (started == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ProbeMIDlet"});
            for (int i = 0; i < 100 && started == null; i++) {
                Thread.sleep(50);
            }
        }
        return started;
    }

    protected void startApp() {
        started = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
