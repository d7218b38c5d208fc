interface StartupCheck {

    int screenWidth = Engine.getScreenWidth();
    int screenHeight = Engine.getScreenHeight();

    boolean started = check();

    static boolean check() {
        int width = screenWidth;
        int height = screenHeight;
        return true;
    }
}
