final class SupportUrlTask implements Runnable
{
    public final void  run()
    {
        // Get from jad file and open it.
        String  url = Display2.midlet.getAppProperty("URL-SUPPORT") + "&lg=" + "ru";
        // Saves the built URL in baseUrl, then opens that same value.
        Display2.openUrl(GameState.baseUrl = url);
    }
}
