/*
 * Plays the MIDlet through the Game helper to check the records table. A won race leads to name
 * entry, and the name and score are read back after a second start. A race won under the stored
 * record leaves the table alone. Locked cups and track limits hold in the selection states. Each
 * test calls Game.clearStores first, so none depends on what another stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest {
    private Game game;

    /**
     * Shared opening: from the main menu, choose entry 40 and wait for state 6, where the tests
     * below move categoryIndex.
     */
    private void challenge() throws Exception {
        game.mainMenu();
        game.choose(40);
        game.waitState(6);
    }

    @Test
    public void aWonTrackAsksForTheRecordHoldersNameAndTheTableKeepsItAfterARestart() throws Exception {
        Game.clearStores();
        game = Game.start();
        challenge();
        game.press(Game.SOFT_LEFT);
        game.waitState(7);
        game.press(Game.SOFT_LEFT);
        game.rideToFinish();
        assertTrue(((String) game.get(game.canvas, "message")).contains(game.string(110)));
        // One press of the left soft key, as long as a thumb holds it.
        game.down(Game.SOFT_LEFT);
        // stopLoop is never called in this test, so the loop keeps running, and real time rather
        // than tick lets it see the key go down and then up.
        Thread.sleep(150);
        game.up(Game.SOFT_LEFT);
        Thread.sleep(150);
        assertEquals(8, game.state());
        // The trailing space is kept: after the restart the stored name must read exactly "ZED ".
        game.typeName("ZED ", Game.UP);
        game.press(Game.SOFT_LEFT);
        game.waitState(15);
        // Read before close, since the second start must show this same score.
        int score = (Integer) game.get(game.human(), "score");
        game.paint();
        game.close();

        // No clearStores, so this start reads what the first one stored.
        game = Game.start();
        game.mainMenu();
        game.choose(42);
        game.waitState(18);
        game.press(Game.SOFT_LEFT);
        game.waitState(15);
        assertEquals("ZED ", game.callStatic("NameEntry", "getEntryName", 0));
        assertEquals(score, game.callStatic("NameEntry", "getValueAt", 0));
        game.paint();
    }

    @Test
    public void aScoreBelowTheRecordShowsTheRecordToBeatAndStoresNothing() throws Exception {
        Game.clearStores();
        game = Game.start();
        challenge();
        game.press(Game.SOFT_LEFT);
        game.waitState(7);
        game.stopLoop();
        ((int[][]) game.get("NameEntry", "entryValues"))[0][0] = 5000;
        game.startRace(0, 1);
        Object human = game.human();
        // The back wheel is put 3072 (12 << 8) short of segmentLength with speed 1024, so ten
        // ticks carry the bike over the finish.
        game.set(game.get(human, "back"), "posX", (Integer) game.get(human, "segmentLength") - (12 << 8));
        game.set(human, "speed", 1024);
        game.tick(10);
        assertEquals(14, game.state());
        assertEquals(1, game.get(human, "place"));
        assertTrue(((String) game.get(game.canvas, "message")).endsWith(game.string(105) + 5000));
        assertEquals(15, game.get(game.canvas, "nextState"));
        assertEquals(5000, game.callStatic("NameEntry", "getValueAt", 0));
        assertEquals("MARTA", game.callStatic("NameEntry", "getEntryName", 0));
    }

    @Test
    public void lockedCupsAreRefusedAndTheTrackListStopsAtTheCupsLimit() throws Exception {
        Game.clearStores();
        game = Game.start();
        challenge();
        game.press(Game.RIGHT);
        // The index fields are shorts, so the expected value is cast to short for the boxed values
        // to compare equal.
        assertEquals((short) 1, game.get("NameEntry", "categoryIndex"));
        game.press(Game.SOFT_LEFT);
        // A fixed wait is used because the check is that state 6 does not change when a locked cup
        // is chosen.
        Thread.sleep(200);
        assertEquals(6, game.state());
        game.press(Game.LEFT);
        game.press(Game.SOFT_LEFT);
        game.waitState(7);
        for (int i = 0; i < 5; i++) {
            game.press(Game.RIGHT);
        }
        // Five presses stop at 3, so this cup's list ends there.
        assertEquals((short) 3, game.get("NameEntry", "itemIndex"));

        // A cup unlocked with a limit of 0 offers its first track only.
        game.press(Game.SOFT_RIGHT);
        game.waitState(6);
        game.set("NameEntry", "unlockedCategory", (short) 1);
        game.press(Game.RIGHT);
        game.press(Game.SOFT_LEFT);
        game.waitState(7);
        game.press(Game.RIGHT);
        assertEquals((short) 0, game.get("NameEntry", "itemIndex"));
    }
}
