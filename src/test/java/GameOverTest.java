/*
 * Continues a saved level 2 game with no lives left and no power, and lets the hero run into the
 * first pit, which ends the game and deletes the save. The tests then check where the score lands
 * in the high score table, and drive multi-tap name entry with the numeric keys. They also check
 * the names and scores written to the Score store and read back after a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import org.junit.Test;

public class GameOverTest {

    /** Continues a saved game on its last life and falls into the first pit, taking the 5 coins on the way. */
    private static Emulator loseTheLastLife(int score) throws Exception {
        // Lives 0 and health 0, so the first death is game over.
        Emulator game = Emulator.continueSaved(2, 0, 0, 0, score);
        game.press(Emulator.RIGHT);
        // gameState 3 is the game over screen.
        game.await("ИГРА ОКОНЧЕНА", () -> game.num("gameState") == 3);
        // Back to state 0 with 6 menu items, as continue is no longer offered.
        game.await("the end of the game", () -> game.num("gameState") == 0 && game.num("menuCount") == 6);
        assertNull("the saved game is gone", Emulator.record("Game"));
        return game;
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndARecordScoreOpensNameEntry() throws Exception {
        Emulator game = loseTheLastLife(3450);
        game.await("the name entry", () -> game.num("screenState") == 7);
        // 3450 plus the 5 coins at 10 each makes 3500, which sits between 4000 and 3000 at index
        // 2; the lower scores shift down one and the last entry, 500, drops out.
        assertEquals(2, game.num("highScoreRank"));
        assertArrayEquals(new int[]{5000, 4000, 3500, 3000, 2500, 2000, 1800, 1700}, (int[]) game.get("highScores"));
    }

    @Test
    public void aScoreBelowTheTableGoesStraightToTheMenu() throws Exception {
        Emulator game = loseTheLastLife(100);
        game.awaitMenu(1);
        // 100 plus 50 for the coins is still below the lowest score, 500, so no rank is given.
        assertEquals(-1, game.num("highScoreRank"));
    }

    private static void type(Emulator game, String digits) {
        for (char digit : digits.toCharArray()) {
            // A digit's character code is its MIDP numeric key code, '2' being 50.
            game.tap(digit);
        }
    }

    @Test
    public void nameEntryTakesMultiTapLettersAndClearAndIsSavedInScoreAtItsRank() throws Exception {
        Emulator game = loseTheLastLife(3450);
        game.await("the name entry", () -> game.num("screenState") == 7);
        // Four taps on 2 run A, B, C and wrap back to A; 5 commits the A, and three taps make L; 6
        // commits the L and leaves M pending in charGroup 6.
        type(game, "22225556");
        game.await("A, L and pending M", () -> "AL".equals(game.get("nameBuffer").toString()) && game.num("charGroup") == 6);
        game.tap(Emulator.CLEAR);
        // A charGroup of -1 means no letter is pending.
        game.await("L deleted and the pending M taken after a pause", () -> "AM".equals(game.get("nameBuffer").toString()) && game.num("charGroup") == -1);
        game.tap(Emulator.SOFT_RIGHT);
        game.await("soft right deletes too", () -> "A".equals(game.get("nameBuffer").toString()));
        // W, X, Y on the third tap of 9.
        type(game, "999");
        game.await("Y taken", () -> "AY".equals(game.get("nameBuffer").toString()) && game.num("charGroup") == -1);
        game.tap(Emulator.FIRE);
        game.await("the score table", () -> game.num("screenState") == 6);
        assertEquals("AY", ((String[]) game.get("highScoreNames"))[2]);

        // The store holds eight name and score pairs in rank order, the new name at index 2.
        DataInputStream saved = Emulator.record("Score");
        String[] names = {"Tom", "Ann", "AY", "Eve", "Sam", "Eve", "Kim", "Lee"};
        int[] scores = {5000, 4000, 3500, 3000, 2500, 2000, 1800, 1700};
        for (int i = 0; i < 8; i++) {
            assertEquals(names[i], saved.readUTF());
            assertEquals(scores[i], saved.readInt());
        }

        // The restart reloads the table from the store, and open(3, 6) shows it.
        Emulator again = game.restart();
        again.open(3, 6);
        assertArrayEquals("saved ones after a restart", names, (String[]) again.get("highScoreNames"));
    }

    @Test
    public void aNameStopsAtEightLetters() throws Exception {
        Emulator game = loseTheLastLife(3450);
        game.await("the name entry", () -> game.num("screenState") == 7);
        // Each key differs from the one before, so each commits its first letter: A D G J M P T W,
        // and the last 2 and 3 are dropped at eight letters.
        type(game, "2345678923");
        game.await("all taken", () -> game.get("nameBuffer").toString().length() == 8 && game.num("charGroup") == -1);
        assertEquals("ADGJMPTW", game.get("nameBuffer").toString());
    }
}
