/*
 * Checks three ways to lose a life on level 1: the first pit, touching the hedgehog without power,
 * and the clock running out. Each test expects one life lost and the level restarted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoseLifeTest {

    private static void awaitRestart(Emulator game) {
        // A restart puts the hero back at world x 0, alive, with the clock near its start of 200.
        game.await("the level restarted", () -> game.heroX() == 0 && !game.flag("dead") && game.num("timeLeft") >= 199);
    }

    @Test
    public void fallingIntoAPitCostsALifeAndRestartsTheLevelWithItsMapRestored() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        // Holding right from the start walks over the coins in columns 3 to 7 and into the first
        // pit.
        game.press(Emulator.RIGHT);
        game.await("the fall into the pit", () -> game.flag("dead"));
        assertEquals(9, game.num("lives"));
        assertEquals("the coins on the way were taken", 0, game.cell(3, 11));
        awaitRestart(game);
        // Still 9 after the restart, so only one life was taken.
        assertEquals(9, game.num("lives"));
        assertEquals(1, game.num("level"));
        for (int col = 3; col <= 7; col++) {
            assertEquals("coin back in column " + col, 34, game.cell(col, 11));
        }
    }

    @Test
    public void touchingAnEnemyUnpoweredCostsALife() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        // Stands on the ground at y 179 past the pit, then lets go and waits for the hedgehog to
        // walk in.
        game.playRight("the ground past the first pit", () -> game.heroX() > 310 && game.num("heroY") == 179 && game.num("heroState") == 0);
        game.release(Emulator.RIGHT);
        game.await("the hedgehog walks into the hero", () -> game.flag("dead"));
        assertEquals(9, game.num("lives"));
        awaitRestart(game);
    }

    @Test
    public void runningOutOfTimeCostsALife() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        // One second left makes the clock run out at once.
        game.set("timeLeft", 1);
        game.await("the time runs out", () -> game.flag("dead"));
        assertEquals(0, game.num("timeLeft"));
        assertEquals(9, game.num("lives"));
        awaitRestart(game);
        assertEquals("one life only", 9, game.num("lives"));
    }
}
