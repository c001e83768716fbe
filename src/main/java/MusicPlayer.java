import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable {
    public Player player;
    private Thread thread;
    private boolean running;

    /**
     * The player may be null if creating or realizing it failed; play and stop then do nothing.
     */
    public MusicPlayer(ResourceArchive archive, String name, String contentType) {
        this.player = createPlayer(archive, name, contentType);
    }

    public MusicPlayer(String name) {
        try {
            // Any resource class will do here, because the path is absolute and so does not depend
            // on the class's package.
            this.player = Manager.createPlayer("0".getClass().getResourceAsStream(name), "audio/midi");
            this.player.setLoopCount(-1);
            this.player.realize();
        } catch (Exception e) {
        }
    }

    private static Player createPlayer(ResourceArchive archive, String name, String contentType) {
        Player player = null;
        try {
            player = Manager.createPlayer(archive.openStream(name), contentType);
            player.realize();
            player.setLoopCount(-1);
        } catch (MediaException e) {
        } catch (IOException e) {
        }
        return player;
    }

    /**
     * The loop keeps retrying prefetch and start, a retry every 100 ms, until the player reports
     * that it has started or stop() is called; with no player it ends at once.
     */
    public final void run() {
        while (this.running && this.player != null) {
            try {
                this.player.prefetch();
                this.player.start();
                if (this.player.getState() == Player.STARTED) {
                    this.running = false;
                }
            } catch (Exception e) {
            }
            try {
                Thread.sleep(this.running ? 100 : 0);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Nothing plays when the first sound flag is 0. Passing true starts the retry loop on a new
     * thread, and passing false makes a single attempt.
     */
    public final void play(boolean retry) {
        if (GameCanvas.settings[0] != 0) {
            if (retry) {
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
        this.running = false;
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.deallocate();
        } catch (Exception e) {
        }
    }

    /**
     * Once closed, player is set to null, so later calls on this object do nothing.
     */
    public final void close() {
        try {
            if (this.player.getState() == Player.STARTED) {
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
