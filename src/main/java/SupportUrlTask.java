final class SupportUrlTask implements Runnable
{
    public final void  run()
    {
        // Get from jad file and open it.
        String  url = Navigator.midlet.getAppProperty("URL-SUPPORT") + "&lg=" + "ru";
        // Saves the built URL in Settings, then opens that same value.
        Navigator.open(Settings.supportUrl = url);
    }
}
