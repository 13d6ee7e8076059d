/*
 * Starts the MIDlet once for both tests, with its loop stopped, so frames advance only through
 * tick and paint. One test checks that every string, font glyph and image is loaded. The other
 * checks that each screen state paints without throwing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        Game.clearStores();
        game = Game.start(); // it waits for the title screen, GameLoop.state 12
        game.stopLoop();
    }

    @Test
    public void theMidletLoadsItsResourcesAndPaintsTheTitleAndMainMenu() throws Exception {
        String[] strings = (String[]) game.get("StringTable", "strings");
        // 114 is the number of STRINGS that MakeResources writes into text.dat.
        assertEquals(114, strings.length);
        Object font = game.get(game.canvas, "font");
        for (String text : strings) {
            for (char c : text.toCharArray()) {
                // Each character needs a positive width in the font; '\n' is exempt because it
                // breaks the line.
                assertTrue("the font lacks '" + c + "'", c == '\n' || (Integer) game.call(font, "charWidth", c) > 0);
            }
        }
        // All 40 images are read: nothing is left in images.bin, and every tile has its sprite.
        assertEquals(0, ((java.io.InputStream) game.get("GameScreen", "imageStream")).available());
        Object[] sprites = (Object[]) game.get(game.get(game.canvas, "gameLevel"), "sprites");
        for (int tile = 1; tile < 30; tile++) {
            assertNotNull(sprites[tile]);
        }
        // With the loop stopped, the state is set by hand, and a single tick with FIRE held must
        // leave the title for state 3.
        game.set("GameLoop", "state", 12);
        game.paint();
        game.down(Game.FIRE);
        game.tick(1);
        game.up(Game.FIRE);
        assertEquals(3, game.state());
        game.tick(1);
    }

    @Test
    public void everyMenuScreenPaints() throws Exception {
        game.startRace(0, 3);
        game.callStatic("NameEntry", "startNameEntry", "PL 1");
        game.set(game.canvas, "message", game.string(69));
        // The race, the name entry and the message set above give these screens something to draw.
        for (int state : new int[] {6, 16, 18, 7, 13, 9, 8, 15, 11, 19, 14, 21, 10, 0, 2}) {
            game.set("GameLoop", "state", state);
            game.set("GameScreen", "needsRepaint", true);
            game.paint();
        }
        // The locked last cup is shown too, once the third is unlocked.
        game.set("NameEntry", "unlockedCategory", (short) 2);
        game.set("NameEntry", "categoryIndex", (short) 3);
        game.set("GameLoop", "state", 6);
        game.paint();
    }
}
