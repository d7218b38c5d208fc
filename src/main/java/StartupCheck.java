interface StartupCheck {

    int screenWidth = Display2.getScreenWidth();
    int screenHeight = Display2.getScreenHeight();
    /** Wrap width of labels drawn with field 24 set to 1. */
    int TEXT_WIDTH = screenWidth;

    boolean started = check();

    static boolean check() {
        int width = screenWidth;
        int height = screenHeight;
        return true;
    }
}
