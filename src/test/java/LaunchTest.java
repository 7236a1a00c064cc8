/*
 * Checks that launching runs both splash logos, frees their image, plays the first track as a
 * started player, and shows the six-item main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void splashAndGameLogoWithItsJingleLeadToNewGameInTheMainMenu() throws Exception {
        Emulator game = Emulator.start();
        game.awaitMenu(1);
        assertEquals("the splash ran through both logos", 3, game.num("splashState"));
        assertNull("the logos are freed", game.get("splashImage"));
        assertSame("the logo jingle plays", game.track(0), game.music("current"));
        // The host Player of track 0 is actually started, not just made current.
        assertEquals(Player.STARTED, game.playerState(game.track(0)));
        assertEquals("six items without a saved game", 6, game.num("menuCount"));
    }
}
