/*
 * Starts the application. The constructor stores the single MIDlet instance, the GameCanvas and
 * the Display in static fields, and startApp shows the canvas. shutdown closes both music players
 * before telling the platform the MIDlet is finished.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    public GameMidlet() {
        instance = this;
        appParam = getAppProperty("MIDlet-1");
        game = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public static GameCanvas game;
    public static Display display;
    public static GameMidlet instance;
    public static String appParam;

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(game);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * platformRequest returns whether the MIDlet must exit before the platform can handle the URL;
     * that flag is only printed.
     */
    public final void openUrl(String url) {
        try {
            System.out.println(platformRequest(url));
        }
        catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each player is closed only when present, and instance is cleared last.
     */
    public static void shutdown() {
        if(game.bgm != null)
            game.bgm.close();
        if(game.battleMusic != null)
            game.battleMusic.close();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
