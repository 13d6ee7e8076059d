/*
 * Checks the game's menus, settings toggles, help, pause menu, MIDlet lifecycle calls and a failed
 * first save, each from cleared record stores in a fresh emulated game. Menus are driven through
 * Game.choose by StringTable index, and items are compared with StringTable entries rather than
 * fixed text. Settings are checked both in GameInput's fields and again after close and restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    private Game game;

    /**
     * True when any item of the menu has the text of that StringTable entry; used where a toggle
     * swaps an item's label.
     */
    private boolean hasItem(Object menu, int string) throws Exception {
        for (Object item : (Object[]) game.get(menu, "items")) {
            if (game.get(item, "text").equals(game.string(string))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theMainMenuWrapsPastItsHiddenContinue() throws Exception {
        Game.clearStores();
        game = Game.start();
        game.mainMenu();
        // Item 91 is selected first; UP from it moves to item 44, and DOWN comes back to 91.
        assertEquals(game.string(91), game.selected());
        game.press(Game.UP);
        assertEquals(game.string(44), game.selected());
        game.press(Game.DOWN);
        assertEquals(game.string(91), game.selected());
    }

    @Test
    public void soundAndVibrationTurnedOffStayOffAfterARestart() throws Exception {
        Game.clearStores();
        game = Game.start();
        game.mainMenu();
        // The title music is playing on the main menu before anything is changed.
        assertTrue(game.get("GameInput", "currentMelody") != null);
        // Item 47 under the settings (43) clears currentMelody, and 45 changes the pause menu so
        // that it offers 48 and 46 instead.
        game.choose(43);
        game.choose(47);
        assertNull(game.get("GameInput", "currentMelody"));
        game.choose(45);
        Object pause = game.get("GameScreen", "pauseMenu");
        assertTrue(hasItem(pause, 48) && hasItem(pause, 46));
        game.choose(9);
        game.close();

        game = Game.start();
        // Compared with Boolean.TRUE, so both false and null pass.
        assertFalse(game.get("GameInput", "soundEnabled") == Boolean.TRUE);
        assertFalse(game.get("GameInput", "vibrationEnabled") == Boolean.TRUE);
        assertNull(game.get("GameInput", "currentMelody"));
        game.mainMenu();
        game.choose(43);
        // After the restart the settings still offer 48, and choosing it starts a melody again.
        assertTrue(hasItem(game.get("GameLoop", "selector"), 48));
        game.choose(48);
        assertTrue(game.get("GameInput", "currentMelody") != null);
    }

    @Test
    public void afterAResetTheSettingsLabelsStillFlip() throws Exception {
        Game.clearStores();
        game = Game.start();
        game.mainMenu();
        // A reset (88 under the settings, confirmed on the state 14 message) must not break the
        // toggles: 47 and 45 still turn their labels into 48 and 46.
        game.choose(43);
        game.choose(88);
        game.waitState(14);
        game.press(Game.SOFT_LEFT);
        game.waitState(3);
        game.choose(89);
        game.choose(47);
        assertTrue(hasItem(game.get("GameLoop", "selector"), 48));
        game.choose(45);
        assertTrue(hasItem(game.get("GameLoop", "selector"), 46));
    }

    @Test
    public void helpShowsItsTextAndReturnsToTheMenu() throws Exception {
        Game.clearStores();
        game = Game.start();
        game.mainMenu();
        // Item 18 shows message 69 in state 14; soft-left returns to state 3 with the main menu as
        // selector.
        game.choose(18);
        game.waitState(14);
        assertEquals(game.string(69), game.get(game.canvas, "message"));
        game.press(Game.SOFT_LEFT);
        game.waitState(3);
        assertEquals(game.get("GameScreen", "mainMenu"), game.get("GameLoop", "selector"));
    }

    @Test
    public void thePauseMenuResumesRestartsAndQuitsTheRace() throws Exception {
        Game.clearStores();
        game = Game.start();
        game.mainMenu();
        game.newChampionship();
        game.press(Game.SOFT_LEFT);
        game.waitState(0, 8000);
        // SOFT_RIGHT during the race opens the pause menu in state 2, and 62 resumes the race.
        game.press(Game.SOFT_RIGHT);
        game.waitState(2);
        game.choose(62);
        game.waitState(0);
        // Hiding the screen while racing pauses again, which the state 2 check shows.
        game.call(game.canvas, "hideNotify");
        assertEquals(2, game.state());
        // Help from the pause menu returns to it; 63 restarts the race through its countdown (10),
        // and 64 quits to the main menu.
        game.choose(18);
        game.waitState(14);
        game.press(Game.SOFT_LEFT);
        game.waitState(2);
        game.choose(63);
        game.waitState(10);
        game.waitState(0, 8000);
        game.press(Game.SOFT_LEFT);
        game.waitState(2);
        game.choose(64);
        game.waitState(3);
        assertEquals(game.get("GameScreen", "mainMenu"), game.get("GameLoop", "selector"));
    }

    @Test
    public void pauseAppStopsTheLoopAndStartAppRunsItAgain() throws Exception {
        Game.clearStores();
        game = Game.start();
        // While paused, FIRE leaves the title screen (12) unchanged; after startApp the same key
        // reaches the main menu.
        game.call(game.midlet, "pauseApp");
        Thread.sleep(200);
        game.press(Game.FIRE);
        assertEquals(12, game.state());
        game.call(game.midlet, "startApp");
        game.press(Game.FIRE);
        game.waitState(3);
    }

    @Test
    public void exitWithYesClosesTheMidlet() throws Exception {
        Game.clearStores();
        game = Game.start();
        game.mainMenu();
        game.choose(44);
        game.choose(86);
        // Waits up to 2 s, 100 checks 20 ms apart, for MIDletBridge to stop reporting this MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game.midlet; i++) {
            Thread.sleep(20);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != game.midlet);
    }

    @Test
    public void whenTheFirstSaveFailsTheGameSaysSoAndWaitsForAKey() throws Exception {
        Game.clearStores();
        // a file where the record stores' folder would be: no record store can be made
        java.io.File home = new java.io.File(System.getProperty("user.home"));
        home.mkdirs();
        new java.io.FileOutputStream(new java.io.File(home, ".microemulator")).close();
        // Uses launch, not start, because the title (12) comes only after the error state.
        game = Game.launch();
        // State 21 shows message 112 and still holds 300 ms later without input; soft-left goes on
        // to the title.
        game.waitState(21);
        assertEquals(game.string(112), game.get(game.canvas, "message"));
        Thread.sleep(300);
        assertEquals(21, game.state());
        game.press(Game.SOFT_LEFT);
        game.waitState(12);
        // Deletes the blocking file so that later tests can create record stores again.
        Game.clearStores();
    }
}
