/*
 * Runs a MIDP application whose single instance, display and main screen are published through
 * static fields, shows that screen on start, opens URLs through the platform and shuts down by
 * stopping the screen's worker before notifying the system.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MidletApp extends MIDlet {

    public static MainScreen          screen;
    public static Display             display;
    public static MidletApp           midlet;
    public static String firstMidletName;

    /**
     * The static fields are set here, so they stay null until the platform constructs the MIDlet;
     * firstMidletName comes from the MIDlet-1 application property.
     */
    public MidletApp() {
        MidletApp.midlet            = this;
        firstMidletName             = getAppProperty("MIDlet-1");
        screen                      = new MainScreen();
        display                     = Display.getDisplay(this);
    }

    @Override
    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(screen);
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    /**
     * openUrl  for open external Browser 
     * 
     * @param url string Link
     */
    public final void openUrl( String url ) {
        try {
            // platformRequest returns true when the MIDlet must exit before the platform can
            // handle the request; here the result is only printed.
            boolean res = platformRequest(url);
            System.out.println(res);
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * java ME application shutdown 
     */
    public static void shutdown() {
        // Requires the constructor to have run, since midlet is used without a null check; after
        // this method, midlet is null.
        if (MainScreen.worker!=null) MainScreen.worker.stop();
        if (MainScreen.panel!=null)  midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

}
