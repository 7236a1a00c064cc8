/*
 * Continues a saved game on level 10, plays right until the boss fight starts, then checks that
 * the boss is beaten, sinks, leads to the victory screen and then to name entry, and that the help
 * lines are loaded again. fight polls the canvas fields on each pass of a loop. It jumps when a
 * shot or the walking boss comes close, and throws when powered up with no shot in flight. When
 * the boss is no longer active and the hero lives, it walks right to bring the boss back before
 * fighting on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {

    /**
     * Fights as a person would from where the hero stands: jumps over the boss's shots, jumps to
     * come down on the boss as it walks up, and throws at it while powered up.
     */
    private static void fight(Emulator game) {
        game.tap(Emulator.LEFT);
        // The whole fight gets two minutes, and each pass checks the deadline first, so a fight
        // that never ends fails with the message instead of hanging.
        long end = System.currentTimeMillis() + 120000;
        while (!game.flag("bossDefeated")) {
            assertTrue("the boss is beaten in time", System.currentTimeMillis() < end);
            // When bossActive is false and the hero is alive, walk right again until it is set,
            // then stop and tap left, the same way the fight is entered.
            if (!game.flag("bossActive") && !game.flag("dead")) {
                game.playRight("the boss again", () -> game.flag("bossActive"));
                game.release(Emulator.RIGHT);
                game.tap(Emulator.LEFT);
            }
            // Positions are read once per pass; a shotX of -100 means no shot is out, as the next
            // line treats it.
            int hero = game.num("heroScreenX"), boss = game.num("bossX"), shot = game.num("shotX");
            if (game.num("heroState") == 0 && !game.flag("dead")) {
                boolean shotNear = shot != -100 && game.num("shotY") >= 171 && Math.abs(shot - hero) < 30;
                // Gap between the facing edges, with the hero taken as 15 wide and the boss as 40:
                // hero 100 and boss 130 give 130 - 115 = 15; hero 100 and boss 50 give 100 - 90 =
                // 10.
                int gap = boss > hero ? boss - (hero + 15) : hero - (boss + 40);
                // The boss counts as coming only within 1 to 17 pixels and with bossDir 3 when it
                // is on the right or 4 when it is on the left.
                boolean bossComing = gap > 0 && gap < 18 && game.num("bossDir") == (boss > hero ? 3 : 4);
                if (shotNear || bossComing) {
                    game.tap(Emulator.UP);
                    // Waiting for the jump to start keeps the next pass from tapping up again
                    // while heroState is still 0.
                    game.await("the jump", () -> game.num("heroState") != 0 || game.flag("dead"));
                } else if (game.num("health") == 1 && game.num("shotCount") == 0 && boss < hero) {
                    game.tap(Emulator.FIRE);
                }
            }
        }
    }

    @Test
    public void theBossAtTheEndOfLevelTenIsBeatenSinksAndVictoryLeadsToNameEntry() throws Exception {
        // Level 10, 9 lives, no coins, health 1 so throwing works from the start, and score 6000.
        Emulator game = Emulator.continueSaved(10, 9, 0, 1, 6000);
        assertEquals(10, game.num("level"));
        game.playRight("the level's last screen", () -> game.flag("bossActive"));
        game.release(Emulator.RIGHT);
        assertEquals("the boss walks in at the right edge", 5, game.num("bossLives"));
        fight(game);
        game.await("the boss sinks and ПОБЕДА shows", () -> game.num("screenState") == 8);
        // The boss has sunk below the bottom of the play area.
        assertTrue(game.num("bossY") > game.num("playHeight"));
        game.await("the name entry", () -> game.num("screenState") == 7);
        // Rank 0 is the top of the table, since 6000 beats the 5000 at its head.
        assertEquals("a new record", 0, game.num("highScoreRank"));
        game.await("the help lines loaded again for the menu", () -> game.get("texts") != null);
        assertEquals(28, ((String[]) game.get("texts")).length);
    }
}
