/*
 * Drives an emulated game with key presses and waits, then checks which track is held as "current"
 * music and the state of its player. The first test checks that a coin does not replace the
 * level-start track while it is playing, and that the next coin's track becomes current once it
 * stops. The second test runs a menu sequence and then checks that a new game leaves no current
 * music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void levelStartPlaysAndACoinOfEqualPriorityDoesNotCutItButPlaysOnceItEnds() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        Object levelStart = game.track(3);
        assertSame(levelStart, game.music("current"));
        assertEquals(Player.STARTED, game.playerState(levelStart));
        game.press(Emulator.RIGHT);
        // Holding RIGHT until coinCount reaches 1 collects the coin while the level-start track is
        // still playing.
        game.await("the first coin", () -> game.num("coinCount") == 1);
        game.release(Emulator.RIGHT);
        assertSame("the coin does not cut the level start", levelStart, game.music("current"));
        game.await("the level start jingle ends", () -> {
            try {
                // playerState's exception is rethrown as an AssertionError, so a failure inside
                // the wait fails the test.
                return game.playerState(levelStart) != Player.STARTED;
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        game.press(Emulator.RIGHT);
        game.await("the second coin", () -> game.num("coinCount") == 2);
        assertSame("the coin sound plays", game.track(1), game.music("current"));
    }

    @Test
    public void nothingPlaysWithSoundOff() throws Exception {
        Emulator game = Emulator.start();
        game.open(2, 3);
        game.tap(Emulator.LEFT);
        game.tap(Emulator.SOFT_RIGHT);
        game.awaitMenu(2);
        game.tap(Emulator.UP);
        game.awaitMenu(1);
        game.newGame();
        assertNull(game.music("current"));
        // PREFETCHED, not STARTED, shows that track 3 was loaded but never started.
        assertEquals(Player.PREFETCHED, game.playerState(game.track(3)));
    }
}
