/*
 * Checks that help shows the 28 lines of texts.str and scrolls to the end and back, both when
 * opened from the menu at launch and after the host hides a running level, which returns to the
 * menu on item 7.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HelpTest {

    private static void scrollsThroughTheLinesOfTextsStr(Emulator game) {
        String[] texts = (String[]) game.get("texts");
        assertEquals("the lines of texts.str", 28, texts.length);
        assertEquals("УПРАВЛЕНИЕ:", texts[0]);
        assertEquals(0, game.num("menuScroll"));
        // The last scroll position leaves exactly visibleItems lines on screen.
        int last = texts.length - game.num("visibleItems");
        // Two extra taps show that scrolling stops at the last position.
        for (int i = 0; i < last + 2; i++) {
            game.tap(Emulator.DOWN);
        }
        game.await("the last lines", () -> game.num("menuScroll") == last);
        game.tap(Emulator.UP);
        game.await("scrolling back", () -> game.num("menuScroll") < last);
    }

    @Test
    public void helpShowsEighteenLinesAtATimeAndScrolls() throws Exception {
        Emulator game = Emulator.start();
        game.open(4, 4);
        scrollsThroughTheLinesOfTextsStr(game);
        game.tap(Emulator.SOFT_RIGHT);
        game.awaitMenu(4);
    }

    @Test
    public void helpHasItsLinesAfterTheHostHidesARunningLevel() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        // Hiding the canvas during a level drops to the menu with continue, item 7, selected.
        game.hideAndShow(new Form("call"));
        game.awaitMenu(7);
        game.open(4, 4);
        scrollsThroughTheLinesOfTextsStr(game);
    }
}
