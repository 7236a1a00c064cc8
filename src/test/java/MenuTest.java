/*
 * Checks that up and down slide to the neighbouring menu item, lock input during the slide, and
 * wrap between items 1 and 6.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void upAndDownSlideToTheNeighbourItemAndWrapOverSixItems() throws Exception {
        Emulator game = Emulator.start();
        game.awaitMenu(1);
        game.tap(Emulator.DOWN);
        game.await("the slide transition", () -> game.flag("transitioning"));
        assertTrue("input waits for the slide", game.flag("inputLocked"));
        game.awaitMenu(2);
        game.tap(Emulator.UP);
        game.awaitMenu(1);
        game.tap(Emulator.UP);
        // Up from the first item wraps to the last of six.
        game.awaitMenu(6);
        game.tap(Emulator.DOWN);
        game.awaitMenu(1);
    }
}
