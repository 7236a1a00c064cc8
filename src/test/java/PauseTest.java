/*
 * Pauses a level with soft right and resumes it through continue, checking that position, coins,
 * level, map and clock are kept.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void softRightPausesToTheMenuAndContinueResumesTheSameLevelWhereItWas() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        game.walkTo(150);
        int x = game.heroX(), coins = game.num("coinCount"), time = game.num("timeLeft");
        game.tap(Emulator.SOFT_RIGHT);
        game.awaitMenu(7);
        assertEquals("ПРОДОЛЖИТЬ is the seventh item", 7, game.num("menuCount"));
        game.tap(Emulator.DOWN);
        // With seven items, down from 7 wraps to 1.
        game.awaitMenu(1);
        game.tap(Emulator.UP);
        game.awaitMenu(7);
        game.tap(Emulator.FIRE);
        game.awaitLevel();
        assertEquals(x, game.heroX());
        assertEquals(coins, game.num("coinCount"));
        assertEquals(1, game.num("level"));
        assertEquals("the same map, its coins still taken", 0, game.cell(3, 11));
        // Allows the clock to differ by one second.
        assertEquals(time, game.num("timeLeft"), 1);
        // Walking on shows the level still takes input.
        game.walkTo(x + 20);
    }
}
