/*
 * Checks the high score table built in at launch, that the about screen returns to its menu item,
 * and that exit hands the host back to its launcher.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest {

    @Test
    public void highScoresShowEightNamesAndScores() throws Exception {
        Emulator game = Emulator.start();
        game.open(3, 6);
        assertArrayEquals(new String[]{"Tom", "Ann", "Eve", "Sam", "Eve", "Kim", "Lee", "Max"}, (String[]) game.get("highScoreNames"));
        assertArrayEquals(new int[]{5000, 4000, 3000, 2500, 2000, 1800, 1700, 500}, (int[]) game.get("highScores"));
        game.tap(Emulator.SOFT_RIGHT);
        game.awaitMenu(3);
    }

    @Test
    public void aboutShowsUntilBack() throws Exception {
        Emulator game = Emulator.start();
        game.open(5, 5);
        game.tap(Emulator.SOFT_RIGHT);
        game.awaitMenu(5);
    }

    @Test
    public void exitDestroysTheMidletAndTheHostGoesBackToItsLauncher() throws Exception {
        Emulator game = Emulator.start();
        game.choose(6);
        // Exit is seen when the host's current MIDlet is no longer the game.
        game.await("the launcher", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        // The static destroyed field of the MIDlet class is set.
        assertTrue("the game loop ends", game.midlet.getClass().getField("destroyed").getBoolean(null));
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
