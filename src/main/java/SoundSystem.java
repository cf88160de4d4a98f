import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music through MMAPI (javax.microedition.media). One track plays at a time, looped
 * until stop() or the next playStage(). The tracks are /music/0.mid to /music/3.mid; the files
 * shipped now are silent placeholders. Whether music plays at all is decided by the callers
 * through GameCanvas.soundEnabled.
 */
public final class SoundSystem {
    private static final int TRACK_COUNT = 4;
    private static Player player;

    /**
     * GameCanvas keeps one instance in a static field, so this runs at its class init. Nothing is
     * loaded here; every call is static.
     */
    public SoundSystem() {
    }

    /**
     * Stops the current track and loops track i (0 to 3). Any failure only leaves the music off.
     */
    public static synchronized void playStage(int i) {
        // Stops first, so even an invalid index or a failed load leaves nothing playing.
        stop();
        if (i < 0 || i >= TRACK_COUNT) {
            return;
        }
        try {
            InputStream is = SoundSystem.class.getResourceAsStream("/music/" + i + ".mid");
            if (is == null) {
                return;
            }
            player = Manager.createPlayer(is, "audio/midi");
            if (player == null) {
                return;
            }
            player.realize();
            player.prefetch();
            // -1 loops forever. MMAPI rejects setLoopCount on a started player, so this call
            // precedes start().
            player.setLoopCount(-1);
            player.start();
        } catch (Throwable e) {
            System.out.println("music error:" + i);
            // Closes a player that was created but failed to start.
            stop();
        }
    }

    /**
     * Stops and closes the current track. Safe to call when nothing is playing.
     */
    public static synchronized void stop() {
        // The field is cleared before stopping, so a throwing stop or close never leaves it set.
        Player p = player;
        player = null;
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Throwable e) {
        }
        // A separate try, so close still runs when stop throws.
        try {
            p.close();
        } catch (Throwable e) {
        }
    }
}
