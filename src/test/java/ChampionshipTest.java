/*
 * Plays whole championships in the emulated game: each test clears the record stores, walks the
 * menus with Game's key presses and reads or forces NameEntry, GameLoop and rider fields by
 * reflection. A race is either ridden with right held or skipped by setting points and jumping
 * GameLoop.state to 11, whose confirming press leads to the next track's overview (state 13) or to
 * the cup's end message (14). The tests check track progress through NameEntry.itemIndex, cup
 * unlocking, progress kept across a restart and the finale's wait for a key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {
    /**
     * Replaced by each test with a newly started game, so only the record stores could carry
     * anything over, and every test clears them first.
     */
    private Game game;

    /**
     * One race from the track overview to confirmed standings: soft-left starts it, rideToFinish
     * holds right until the finish message, soft-left leaves that message for state 11, and the
     * last press comes only once the canvas reports scoresSettled plus 200 ms, so the confirmation
     * is not taken while the points are still changing.
     */
    private void race() throws Exception {
        game.press(Game.SOFT_LEFT);
        game.rideToFinish();
        game.press(Game.SOFT_LEFT);
        game.waitState(11);
        while (game.get(game.canvas, "scoresSettled") != Boolean.TRUE) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        game.press(Game.SOFT_LEFT);
    }

    @Test
    public void cupOneIsWonAndTheNextCupUnlocked() throws Exception {
        Game.clearStores();
        game = Game.start();
        game.mainMenu();
        game.nameEntry();
        // Each letter is reached by pressing DOWN until NameEntry.currentChar matches it; the
        // trailing space counts as the fourth letter.
        game.typeName("ACE ", Game.DOWN);
        game.press(Game.SOFT_LEFT);
        game.waitState(13);
        assertEquals("ACE ", game.get(game.human(), "name"));
        // itemIndex counts the tracks already raced in the cup: 0 before the first. After each of
        // the first three races the game returns to an overview (13), while after the fourth it
        // shows the cup's message (14).
        for (int track = 0; track < 4; track++) {
            assertEquals(track, ((Short) game.get("NameEntry", "itemIndex")).intValue());
            race();
            if (track < 3) {
                game.waitState(13);
            }
        }
        game.waitState(14);
        assertEquals(game.string(38), game.get(game.canvas, "message"));
        // Winning cup 0 raises unlockedCategory to 1, and the category name reported afterwards is
        // string 1.
        assertEquals((short) 1, game.get("NameEntry", "unlockedCategory"));
        game.press(Game.SOFT_LEFT);
        game.waitState(16);
        assertEquals(game.string(1), game.callStatic("NameEntry", "getCategoryName"));
    }

    @Test
    public void aLetterHeldOnTheNameMovesEveryThirdTick() throws Exception {
        Game.clearStores();
        game = Game.start();
        game.mainMenu();
        game.nameEntry();
        // With the loop stopped, the test steps frames itself, so the letter moves only with the
        // ticks counted here.
        game.stopLoop();
        // Six ticks with no key held leave the letter at P; six more with DOWN held move it two
        // letters, P to R, one step for every three ticks.
        game.tick(6);
        assertEquals((int) 'P', game.get("NameEntry", "currentChar"));
        game.down(Game.DOWN);
        game.tick(6);
        game.up(Game.DOWN);
        assertEquals((int) 'R', game.get("NameEntry", "currentChar"));
    }

    /** The standings of the current track as the riders' points make them, confirmed. */
    private void standings(int human, int cpu) throws Exception {
        game.set(game.human(), "points", human);
        // The second CPU rider is zeroed, so the order depends on the two given values alone.
        Object[] cpus = (Object[]) game.get(game.level(), "cpuPlayers");
        game.set(cpus[0], "points", cpu);
        game.set(cpus[1], "points", 0);
        // Forcing state 11 skips the race itself; the 100 ms pause lets the game thread take the
        // forced points before the confirming press.
        game.set("GameLoop", "state", 11);
        game.waitState(11);
        Thread.sleep(100);
        game.press(Game.SOFT_LEFT);
    }

    @Test
    public void aLostCupIsRestartedAndContinueResumesAfterARestart() throws Exception {
        Game.clearStores();
        game = Game.start();
        game.mainMenu();
        game.newChampionship();
        standings(15, 10);
        game.waitState(13);
        assertEquals((short) 1, game.get("NameEntry", "itemIndex"));
        game.close();

        game = Game.start();
        game.mainMenu();
        assertEquals(game.string(90), game.selected());
        game.choose(90);
        game.waitState(16);
        game.press(Game.SOFT_LEFT);
        game.waitState(19);
        game.press(Game.SOFT_LEFT);
        game.waitState(13);
        assertEquals((short) 1, game.get("NameEntry", "itemIndex"));
        assertEquals(15, game.get(game.human(), "points"));

        // Jumps to the fourth track, so the next standings end the cup.
        game.set("NameEntry", "itemIndex", (short) 3);
        standings(20, 45);
        game.waitState(14);
        assertEquals(game.string(39), game.get(game.canvas, "message"));
        game.press(Game.SOFT_LEFT);
        game.waitState(16);
        game.press(Game.SOFT_LEFT);
        game.waitState(13);
        assertEquals((short) 0, game.get("NameEntry", "itemIndex"));
        assertEquals(0, game.get(game.human(), "points"));
        assertEquals((short) 0, game.get("NameEntry", "unlockedCategory"));
    }

    @Test
    public void aNewChampionshipAfterAResetOpensTheNameEntryAndRaces() throws Exception {
        Game.clearStores();
        game = Game.start();
        game.mainMenu();
        game.newChampionship();
        game.press(Game.SOFT_RIGHT);
        game.waitState(3);
        game.choose(43);
        game.choose(88);
        game.waitState(14);
        assertEquals(game.string(95), game.get(game.canvas, "message"));
        game.press(Game.SOFT_LEFT);
        game.waitState(3);
        game.choose(89);
        game.choose(9);
        assertFalse(game.get(((Object[]) game.get(game.get("GameLoop", "selector"), "items"))[0], "visible") == Boolean.TRUE);
        game.newChampionship();
        game.press(Game.SOFT_LEFT);
        game.waitState(0, 8000);
    }

    @Test
    public void winningTheLastCupShowsTheFinaleUntilAKeyIsPressed() throws Exception {
        Game.clearStores();
        game = Game.start();
        game.mainMenu();
        game.newChampionship();
        // Forcing the last cup (categoryIndex and unlockedCategory 3) on its itemIndex 4 and
        // winning 60 to 45 leads to state 17, in which the human rider is flagged remote.
        game.set("NameEntry", "unlockedCategory", (short) 3);
        game.set("NameEntry", "categoryIndex", (short) 3);
        game.set("NameEntry", "itemIndex", (short) 4);
        standings(60, 45);
        game.waitState(17);
        assertTrue(game.get(game.human(), "remote") == Boolean.TRUE);
        // 2.5 s without input must not end state 17 on its own; only FIRE leaves it for the main
        // menu and clears remote.
        Thread.sleep(2500);
        assertEquals(17, game.state());
        game.press(Game.FIRE);
        game.waitState(3);
        assertFalse(game.get(game.human(), "remote") == Boolean.TRUE);
    }
}
