/*
 * Toggles sound on the settings screen with left, right and soft left, leaves with soft right, and
 * checks the Sound store and that sound stays off after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    /**
     * Reads MusicPlayer's static enabled field, wrapping the checked exception so it can be used
     * inside await's lambdas.
     */
    private static boolean soundOn(Emulator game) {
        try {
            return ((Boolean) game.music("enabled")).booleanValue();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void soundTogglesIsSavedOnBackAndIsLoadedAtTheNextStart() throws Exception {
        Emulator game = Emulator.start();
        game.open(2, 3);
        assertTrue(soundOn(game));
        game.tap(Emulator.LEFT);
        game.await("sound off", () -> !soundOn(game));
        game.tap(Emulator.RIGHT);
        game.await("sound on", () -> soundOn(game));
        // Soft left toggles too, turning sound off again.
        game.tap(Emulator.SOFT_LEFT);
        game.await("sound off", () -> !soundOn(game));
        game.tap(Emulator.SOFT_RIGHT);
        game.awaitMenu(2);
        // Leaving settings with soft right writes the setting as the record's first boolean.
        assertFalse("saved in Sound", Emulator.record("Sound").readBoolean());

        Emulator again = game.restart();
        again.awaitMenu(1);
        assertFalse("loaded at the next start", soundOn(again));
        // With sound off, the launch jingle does not become the current track.
        assertEquals("no jingle plays with sound off", null, again.music("current"));
    }
}
