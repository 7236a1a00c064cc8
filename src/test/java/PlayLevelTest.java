/*
 * Plays the start of level 1 through reflection and map cells. The tests check coins and camera
 * scrolling, then blocks bumped from below and the power-up pickup, then the three enemies, which
 * are hit by a throw, stomped and kicked. Cell codes follow the map: 34 coin, 33 pickup block, 39
 * coin block, 36 breakable block, 29 used block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayLevelTest {

    @Test
    public void newGameLoadsLevelOneWhoseCameraScrollsAndWhoseCoinsAddTenEach() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        assertEquals(1, game.num("level"));
        assertEquals(10, game.num("lives"));
        assertTrue("the clock starts at 200", game.num("timeLeft") >= 199);
        assertEquals("lev1.map: coins on row 11", 34, game.cell(3, 11));
        // Walking to x 112 passes columns 3 to 7 (112 / 16 = 7): 5 coins at 10 points each make
        // 50.
        game.walkTo(112);
        assertEquals(5, game.num("coinCount"));
        assertEquals(50, game.num("score"));
        for (int col = 3; col <= 7; col++) {
            assertEquals("coin taken from column " + col, 0, game.cell(col, 11));
        }
        assertEquals(0, game.num("cameraX"));
        game.walkTo(200);
        // The camera keeps the hero about 120 pixels from the left, with 2 pixels of slack, so at
        // x 200 cameraX is at least 78.
        assertTrue("the camera scrolls", game.num("cameraX") >= 200 - 120 - 2);
        assertEquals(game.heroX() - game.num("cameraX"), game.num("heroScreenX"));
    }

    @Test
    public void blocksBumpedFromBelowReleaseAPickupThatLetsTheHeroThrowGiveCoinsAndBreak() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        game.walkTo(116);
        int score = game.num("score");
        game.jumpUp();
        assertEquals("33 becomes a used block", 29, game.cell(8, 8));
        game.await("the pickup", () -> game.num("nutCount") == 1);
        game.tap(Emulator.FIRE);
        // Fire does nothing until the pickup has raised health to 1.
        assertEquals("no throw before the power up", 0, game.num("shotCount"));
        // The pickup walks right, turns at the 39 block and comes back into the hero, adding 100
        // points.
        game.await("the pickup, turned at the 39 block, walks into the hero", () -> game.num("health") == 1);
        assertEquals(score + 100, game.num("score"));
        game.tap(Emulator.FIRE);
        game.await("a throw", () -> game.num("shotCount") == 1);

        game.walkTo(150);
        int coins = game.num("coinCount");
        // Each bump of the 39 block gives one coin, and after the fifth it becomes 29.
        for (int bump = 1; bump <= 5; bump++) {
            assertEquals(39, game.cell(10, 8));
            game.jumpUp();
            assertEquals("39 gives a coin a bump", coins + bump, game.num("coinCount"));
        }
        assertEquals("used up after 5 bumps", 29, game.cell(10, 8));

        game.walkTo(180);
        game.jumpUp();
        assertEquals("36 breaks", 0, game.cell(12, 8));
    }

    private static int enemyType(Emulator game, int enemy) {
        return ((int[]) game.get("enemyTypes"))[enemy];
    }

    /** Waits at the hero's place for the enemy to walk up, then jumps straight up to come down on it. */
    private static void stomp(Emulator game, int enemy) {
        // Waits until the enemy's x is at most 15 pixels past the hero's right edge, heroX + 15.
        game.await("enemy " + enemy + " close", () -> ((int[][]) game.get("enemyPositions"))[enemy][0] - game.heroX() - 15 <= 15);
        game.tap(Emulator.UP);
    }

    @Test
    public void enemiesAreHitByAThrowStompedAndKicked() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        game.walkTo(116);
        game.jumpUp();
        game.await("the power up", () -> game.num("health") == 1);
        game.playRight("the ground past the first pit", () -> game.heroX() > 310 && game.num("heroY") == 179 && game.num("heroState") == 0);
        game.release(Emulator.RIGHT);

        int hedgehog = 0, cat = 1, worm = 2;
        assertEquals("lev1.map: 38 spawns a hedgehog", 15, enemyType(game, hedgehog));
        int score = game.num("score");
        // Throws until the hedgehog's type changes from 15; each throw waits for its shot to
        // appear and clear before the next.
        while (enemyType(game, hedgehog) == 15) {
            game.tap(Emulator.FIRE);
            game.await("the throw", () -> game.num("shotCount") == 1);
            game.await("the throw over", () -> game.num("shotCount") == 0);
        }
        // Type 18 is knocked out, worth 10 points, and -1 once it has fallen off.
        assertEquals("a hit knocks the hedgehog out", 18, enemyType(game, hedgehog));
        assertEquals(score + 10, game.num("score"));
        game.await("the hedgehog falls away", () -> enemyType(game, hedgehog) == -1);

        game.walkTo(430);
        assertEquals("35 spawns a cat", 10, enemyType(game, cat));
        stomp(game, cat);
        game.await("the cat stomped", () -> enemyType(game, cat) == 16);
        assertEquals(score + 20, game.num("score"));
        game.await("the landing", () -> game.num("heroState") == 0);

        game.walkTo(490);
        assertEquals("37 spawns a worm", 11, enemyType(game, worm));
        stomp(game, worm);
        game.await("the worm stomped into its shell", () -> enemyType(game, worm) == 13);
        // Holding left during the fall lands the hero beside the shell instead of on it.
        game.press(Emulator.LEFT);
        game.await("the landing beside the shell", () -> game.num("heroState") == 0);
        game.release(Emulator.LEFT);
        int shell = ((int[][]) game.get("enemyPositions"))[worm][0];
        game.press(Emulator.RIGHT);
        game.await("the shell kicked", () -> enemyType(game, worm) == 14);
        // The shell must move more than 10 pixels right of where it lay.
        game.await("the shell sliding right", () -> ((int[][]) game.get("enemyPositions"))[worm][0] > shell + 10);
        assertEquals("the hero keeps his power", 1, game.num("health"));
    }
}
