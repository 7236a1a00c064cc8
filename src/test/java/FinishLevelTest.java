/*
 * Plays level 1 from a new game through to level 2 and waits until the Game record store exists.
 * One test reads the saved record back and compares it with the game. The other restarts the host
 * and checks that continue restores the same values. finishLevelOne fills the shared fields that
 * both tests compare against.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class FinishLevelTest {

    /**
     * Taken from the game only after the save exists, so they match what was written.
     */
    private int coins, lives, score;

    /** Plays level 1 to its right end and checks what finishing it does. */
    private Emulator finishLevelOne() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        // Score and clock are read as soon as finishing is set, before the time is added.
        game.playRight("the level's end", () -> game.flag("finishing"));
        int before = game.num("score");
        int time = game.num("timeLeft");
        game.playRight("level 2", () -> game.num("level") == 2);
        game.release(Emulator.RIGHT);
        game.await("the save", () -> {
            try {
                // Reading the store while the game is still writing it can throw; that is taken as
                // not saved yet.
                return Emulator.record("Game") != null;
            } catch (Exception whileTheGameWritesIt) {
                return false;
            }
        });
        coins = game.num("coinCount");
        lives = game.num("lives");
        score = game.num("score");
        // The clock can tick down once between the read above and the addition, so one less is
        // also accepted.
        assertTrue("the time left is added to the score", score == before + time || score == before + time - 1);
        return game;
    }

    @Test
    public void walkingPastTheRightEndLoadsTheNextMapAddsTheTimeAndSavesTheGame() throws Exception {
        Emulator game = finishLevelOne();
        game.awaitLevel();
        // Code 34 is a coin cell, as on level 1's row 11.
        assertEquals("lev2.map loaded with the coins taken at the end of level 1", 34, game.cell(50, 11));
        // Fields come back in saveGame's order: level, lives, coins, health, score.
        DataInputStream saved = Emulator.record("Game");
        assertEquals(2, saved.readInt());
        assertEquals(lives, saved.readInt());
        assertEquals(coins, saved.readInt());
        assertEquals(game.num("health"), saved.readInt());
        assertEquals(score, saved.readInt());
    }

    @Test
    public void continueAfterARestartBringsTheSavedGameBack() throws Exception {
        Emulator game = finishLevelOne().restart();
        game.awaitMenu(1);
        assertEquals("ПРОДОЛЖИТЬ offered", 7, game.num("menuCount"));
        game.pickContinue();
        assertEquals(2, game.num("level"));
        assertEquals(lives, game.num("lives"));
        assertEquals(coins, game.num("coinCount"));
        assertEquals(score, game.num("score"));
        // Continue starts the hero at world x 0 of level 2, not where level 1 ended.
        assertEquals(0, game.heroX());
    }
}
