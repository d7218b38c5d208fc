interface StartupCheck {

    int screenWidth = Display2.getScreenWidth();
    int screenHeight = Display2.getScreenHeight();

    boolean started = check();

    static boolean check() {
        int width = screenWidth;
        int height = screenHeight;
        return true;
    }
}
