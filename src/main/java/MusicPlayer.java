import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable {
    public Player player;
    private Thread thread;
    private boolean running;

    /**
     * The player may be null if creating or realizing it failed, and later calls do not check for
     * that.
     */
    public MusicPlayer(ResourceArchive archive, String str, String str2) {
        this.player = createPlayer(archive, str, str2);
    }

    public MusicPlayer(String str) {
        try {
            // Any resource class will do here, because the path is absolute and so does not depend
            // on the class's package.
            this.player = Manager.createPlayer("0".getClass().getResourceAsStream(str), "audio/midi");
            this.player.setLoopCount(-1);
            this.player.realize();
        } catch (Exception e) {
        }
    }

    private static Player createPlayer(ResourceArchive archive, String str, String str2) {
        Player player = null;
        try {
            player = Manager.createPlayer(archive.openStream(str), str2);
            player.realize();
            player.setLoopCount(-1);
        } catch (MediaException e) {
        } catch (IOException e2) {
        }
        return player;
    }

    /**
     * State 400 is Player.STARTED. The loop keeps retrying prefetch and start until the player
     * reports that it has started.
     */
    public final void run() {
        while (this.running) {
            try {
                this.player.prefetch();
                this.player.start();
                if (this.player.getState() == 400) {
                    this.running = false;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Nothing plays when the first sound flag is 0. Passing true starts the retry loop on a new
     * thread, and passing false makes a single attempt.
     */
    public final void play(boolean z) {
        if (GameCanvas.settings[0] != 0) {
            if (z) {
                this.running = true;
                this.thread = new Thread(this);
                this.thread.start();
                return;
            }
            try {
                this.player.prefetch();
                this.player.start();
            } catch (Exception e) {
            }
        }
    }

    public final void stop() {
        try {
            if (this.player.getState() == 400) {
                this.player.stop();
            }
            this.player.deallocate();
        } catch (MediaException e) {
        }
    }

    /**
     * Once closed, player is set to null, so any later call on this object throws
     * NullPointerException.
     */
    public final void close() {
        try {
            if (this.player.getState() == 400) {
                this.player.stop();
            }
            this.player.deallocate();
            this.player.close();
            this.player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
