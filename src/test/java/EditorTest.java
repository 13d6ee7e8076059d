/*
 * Builds levels in the game's editor with key presses and checks them by reading the editor's
 * column slots through reflection. The helpers use the editor object that openEditor finds, so a
 * test must open the editor before using them and again after every restart. build() lays out one
 * fixed level that several tests start from, and column() and level() render the slots as text so
 * that layouts can be compared whole. The tests cover test riding, saving, inserting, deleting,
 * copying, pasting, select-mode removal, refusal messages and platform limits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EditorTest {
    private Game game;
    /**
     * The editor of the current game loop; a restart brings a new MIDlet, so openEditor reads it
     * anew.
     */
    private Object editor;

    private void openEditor() throws Exception {
        game.mainMenu();
        game.choose(41);
        game.waitState(1);
        // Item 41 from the main menu leads to state 1, after which the loop holds the editor read
        // here.
        editor = game.get(game.get(game.midlet, "gameLoop"), "editor");
    }

    private int editor(String field) throws Exception {
        // Editor fields may be boxed as any numeric type; reading them through Number gives a
        // plain int either way.
        return ((Number) game.get(editor, field)).intValue();
    }

    private void keys(int key, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            game.press(key);
        }
    }

    private void tile(int tile) throws Exception {
        // STAR cycles the current tile; after 15 presses the assert fails with the editor's state
        // in its message instead of looping forever when the state offers no such tile.
        for (int i = 0; editor("tile") != tile; i++) {
            assertTrue("no tile " + tile + " in editor state " + editor("state"), i < 15);
            game.press(Game.STAR);
        }
    }

    /** The menu of the editor (opened unless it shows), and one of its items chosen. */
    private void command(int string) throws Exception {
        // State 0 is the open editor menu; in any other state soft-left opens it first.
        if (editor("state") != 0) {
            game.press(Game.SOFT_LEFT);
        }
        Object menu = game.get(editor, "menu");
        Object[] items = (Object[]) game.get(menu, "items");
        // Moves DOWN until the selected item's text equals the wanted string, failing after 12
        // presses; the following soft-left takes the item.
        for (int i = 0; !game.get(items[(Integer) game.get(menu, "selectedIndex")], "text").equals(game.string(string)); i++) {
            assertTrue(i < 12);
            game.press(Game.DOWN);
        }
        game.press(Game.SOFT_LEFT);
    }

    /** The piece (tile, y) in a column's slot, or null. */
    private Object piece(int slot, int column) throws Exception {
        // Each entry of columns is one slot row, and getItem(column) gives that column's piece or
        // null.
        return game.call(((Object[]) game.get(editor, "columns"))[slot], "getItem", column);
    }

    private String column(int column) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int slot = 0; slot < 2; slot++) {
            Object piece = piece(slot, column);
            // A piece prints as its tile and its unsigned y, for example 14@136 for tile 14 at y
            // 136; an empty slot prints as a dash.
            text.append(piece == null ? "-" : game.get(piece, "first") + "@" + game.call(piece, "getSecondUnsigned")).append(' ');
        }
        return text.toString();
    }

    /** After the default start and ground: a run-up, a loop, mud, slopes, a platform overhead and a finish. */
    private void build() throws Exception {
        game.press(Game.FIRE); // closes the help shown with the default level
        // The press counts fix where every piece lands: the columns asserted by the tests depend
        // on them, so changing one count moves every later piece.
        keys(Game.FIRE, 8);
        tile(14);
        game.press(Game.FIRE);
        tile(1);
        keys(Game.FIRE, 3);
        tile(13);
        keys(Game.FIRE, 3);
        tile(1);
        keys(Game.FIRE, 8);
        tile(2);
        keys(Game.FIRE, 3);
        tile(9);
        keys(Game.FIRE, 3);
        tile(1);
        keys(Game.FIRE, 2);
        // Remembers the column after the ground run so the cursor can be put back there once the
        // overhead platform is done.
        int column = editor("posX");
        // Thirty UP presses raise the cursor for the platform, and the thirty DOWN presses below
        // bring it back.
        keys(Game.UP, 30);
        tile(12);
        // The platform takes three FIRE presses, with RIGHT moves between them, as in the platform
        // test below.
        game.press(Game.FIRE);
        keys(Game.RIGHT, 2);
        game.press(Game.FIRE);
        keys(Game.RIGHT, 3);
        game.press(Game.FIRE);
        assertEquals(1, editor("state"));
        // Setting posX directly saves counting cursor moves back.
        game.set(editor, "posX", column);
        keys(Game.DOWN, 30);
        tile(1);
        keys(Game.FIRE, 8);
        tile(11);
        game.press(Game.FIRE);
    }

    @Test
    public void aBuiltLevelIsTestRiddenToItsFinishAndTheEditorReachedAgain() throws Exception {
        Game.clearStores();
        game = Game.start();
        openEditor();
        build();
        // These columns pin the loop (tile 14), the mud (13) and the platform (12) to the places
        // the other tests rely on.
        assertEquals("18@86 14@136 ", column(14));
        assertEquals("- 13@136 ", column(23));
        assertEquals("1@136 12@0 ", column(42));
        // Command 10 starts a test ride; once it finishes, LevelEditor.ready is set and soft-left
        // leads to state 2, from which item 41 reopens the editor.
        command(10);
        game.rideToFinish();
        assertTrue(game.get("LevelEditor", "ready") == Boolean.TRUE);
        game.press(Game.SOFT_LEFT);
        game.waitState(2);
        game.choose(41);
        game.waitState(1);
    }

    private String level() throws Exception {
        StringBuilder text = new StringBuilder();
        // Only the first 60 columns are compared.
        for (int column = 0; column < 60; column++) {
            text.append(column(column)).append('|');
        }
        return text.toString();
    }

    @Test
    public void aSavedLevelIsThereAfterARestart() throws Exception {
        Game.clearStores();
        game = Game.start();
        openEditor();
        build();
        // Command 11 saves: the editor shows state 7 with message 113.
        command(11);
        assertEquals(7, editor("state"));
        assertEquals(game.string(113), game.get(editor, "message"));
        String built = level();
        game.close();

        game = Game.start();
        openEditor();
        // After the restart the saved level is loaded: state 1, the same columns, one object (the
        // platform) and the cursor back at column 0.
        assertEquals(1, editor("state"));
        assertEquals(built, level());
        assertEquals(1, editor("objectCount"));
        assertEquals(0, editor("posX")); // on the start
    }

    @Test
    public void columnsAreInsertedDeletedCopiedAndPastedAndALoopRemovedInSelectMode() throws Exception {
        Game.clearStores();
        game = Game.start();
        openEditor();
        build();
        game.set(editor, "posX", 1);
        // Command 13 at column 1 inserts an empty column, so everything to its right moves one
        // place, the loop from column 14 to 15; command 14 then deletes it again.
        command(13);
        game.press(Game.FIRE);
        assertEquals("- - ", column(1));
        assertEquals("- 1@136 ", column(2));
        assertEquals("18@86 14@136 ", column(15));
        command(14);
        game.press(Game.FIRE);
        assertEquals("- 1@136 ", column(1));
        assertEquals("18@86 14@136 ", column(14));

        // columns 23 and 24 (mud) copied to column 26
        game.set(editor, "posX", 23);
        // Copy mode: FIRE marks column 23, FIRE at 25 ends the mark, so columns 23 and 24 are
        // copied; one RIGHT moves to column 26 in paste mode (state 6), and FIRE pastes mud into
        // 26 and 27 while 28 stays ground.
        command(15);
        game.press(Game.FIRE);
        keys(Game.RIGHT, 2);
        game.press(Game.FIRE);
        keys(Game.RIGHT, 1);
        assertEquals(6, editor("state"));
        game.press(Game.FIRE);
        assertEquals("- 13@136 ", column(26));
        assertEquals("- 13@136 ", column(27));
        assertEquals("- 1@136 ", column(28));

        // the loop's middle column selected and removed with all its pieces
        game.press(Game.SOFT_RIGHT);
        game.set(editor, "posX", 15);
        game.press(Game.SOFT_RIGHT);
        assertEquals(4, editor("state"));
        game.press(Game.FIRE);
        // Removing that one column clears columns 11 to 19 in both slots: the whole loop goes.
        for (int column = 11; column < 20; column++) {
            assertEquals("- - ", column(column));
        }
        // Painting the level after the removal must not throw.
        game.paint();
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception {
        Game.clearStores();
        game = Game.start();
        openEditor();
        // FIRE closes the help, and each FIRE before a later command dismisses the message just
        // checked.
        game.press(Game.FIRE);
        // Test riding the default level is refused with message 36.
        command(10);
        assertEquals(game.string(36), game.get(editor, "message"));
        game.press(Game.FIRE);
        command(9);
        keys(Game.FIRE, 3);
        tile(14);
        game.press(Game.FIRE);
        game.set(editor, "posX", 7);
        // Inserting at column 7 is refused with message 23, and a copy is refused with message 20.
        command(13);
        game.press(Game.FIRE);
        assertEquals(game.string(23), game.get(editor, "message"));
        game.press(Game.FIRE);
        command(15);
        game.press(Game.FIRE);
        assertEquals(game.string(20), game.get(editor, "message"));

        // no room for a loop over a loop, or above the top of the level
        game.press(Game.FIRE);
        game.press(Game.SOFT_RIGHT);
        game.set(editor, "posX", 6);
        game.press(Game.FIRE);
        // FIRE on column 6, which already holds loop pieces, leaves both its pieces and the cursor
        // as they were.
        assertEquals("16@89 29@136 ", column(6));
        assertEquals(6, editor("posX"));
        game.set(editor, "posX", 20);
        game.set(editor, "posY", 40);
        game.press(Game.FIRE);
        // At row 40 of column 20 FIRE places nothing in slot 1.
        assertNull(piece(1, 20));
    }

    @Test
    public void aPlatformIsLimitedInLengthAndReachAndDroppedWhenUnused() throws Exception {
        Game.clearStores();
        game = Game.start();
        openEditor();
        game.press(Game.FIRE);
        // Tile 12 starts a platform, which puts the editor in state 8.
        tile(12);
        game.press(Game.FIRE);
        assertEquals(8, editor("state"));
        keys(Game.RIGHT, 12);
        // Twelve RIGHT presses leave the cursor's travel at 10.
        assertEquals(10, game.get(game.get(editor, "cursor"), "travel"));
        game.press(Game.FIRE);
        keys(Game.LEFT, 3);
        // After FIRE the end cannot pass left of the start: three LEFT presses leave posX at 3 +
        // 11 / 2 = 8.
        assertEquals(3 + 11 / 2, editor("posX")); // the end point stays right of the start
        keys(Game.RIGHT, 20);
        // Twenty RIGHT presses stop the end at column 19.
        assertEquals(19, editor("posX")); // and within 127 pixels of it
        game.press(Game.FIRE);
        assertEquals(1, editor("objectCount"));
        // Width in pixels: (19 - 5) * 8 - 3 * 8 = 112 - 24 = 88.
        assertEquals(((19 - 11 / 2) << 3) - (3 << 3), game.get(game.call(game.get(editor, "objects"), "getItem", 0), "width"));

        // its pieces removed one by one in select mode: saving drops the unused platform
        game.press(Game.SOFT_RIGHT);
        // Clears columns 3 to 13, the platform's pieces, one at a time with UP then FIRE in select
        // mode.
        for (int column = 3; column < 14; column++) {
            game.set(editor, "posX", column);
            game.press(Game.UP);
            game.press(Game.FIRE);
        }
        command(11);
        // With no piece left the save drops the platform object: the count is 0, but the objects
        // list remains.
        assertEquals(0, editor("objectCount"));
        assertNotNull(game.get(editor, "objects"));
    }
}
