/*
 * Plays MIDI or AMR resources through MMAPI, with one Player per instance, while the static
 * current field tracks the instance last started. A global enabled flag gates play, and changing
 * the flag stops whatever is current. play stops the current player and starts this one, unless
 * the current one is still running with equal or higher priority.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    private static boolean enabled = true; // глобал. переменная включения/выключения звука приложения

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean v) {
        stopCurrent();
        enabled = v;
    }

    /**
     * The current track is stopped before the flag flips, so switching sound back on does not
     * resume it.
     */
    public static final void toggle() {
        stopCurrent();
        enabled = !enabled;
    }

    public MusicPlayer() {
    }

    public MusicPlayer(String filename) {
        this(filename, 0);
    }

    /**
     * Files ending in .amr are opened as AMR and all others as MIDI. If createPlayer throws,
     * player stays null and play does nothing.
     */
    private MusicPlayer(String filename, int pri) {
        InputStream inputStream = getClass().getResourceAsStream(filename);

        try {

            String type = "audio/midi";

            if (filename.endsWith(".amr")) {

                type = "audio/amr";
            }
            player = Manager.createPlayer(inputStream, type);
            player.prefetch();
            System.out.println("filename "+filename);
        } catch (Exception err) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }

        // The public constructors pass 0, so instances they create share one priority, and a
        // started track is not interrupted by another.
        priority = pri;
    }

    private static MusicPlayer current = null;

    private Player player = null;
    private int priority;

    public static final void stopCurrent() {
        if (current != null) {
            current.stopPlayer();
            current = null;
        }
    }

    private void stopPlayer() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Exception err) {
            }
        }
    }

    public final void play() {

        if (!enabled) {
            return;
        }

        if (player == null) {
            return;
        }

        if (current != null && current.player != null) {

            if (current.player.getState() == Player.STARTED && current.priority >= priority) {

                return;
            }
        }

        stopCurrent();

        try {
            player.start();
            // This is set only after start succeeds, so a failed start leaves no current instance.
            current = this;
        } catch (Exception err) {
        }
    }
}
