import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator (Headless, in this JVM) as the host does, presses
 * its keys and reads the game's own fields by reflection (its classes live in the MIDlet's class
 * loader).
 */
public class Game {
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SOFT_LEFT = -1, SOFT_RIGHT = -4;
    public static final int FIRE = '5', STAR = '*', POUND = '#';

    public MIDlet midlet;
    public Object canvas;
    private final Graphics offscreen = Image.createImage(101, 80).getGraphics();

    /** Deletes the record stores that an earlier test class left. */
    public static void clearStores() {
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** Starts the game and waits for its title screen (GameLoop.state 12). */
    public static Game start() throws Exception {
        Game game = launch();
        game.waitState(12);
        return game;
    }

    /** Starts the game and waits until its MIDlet shows its screen. */
    public static Game launch() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--quiet", "--device", "siemens/device.xml", "--rms", "file", "MotoManiacs"});
        Game game = new Game();
        long end = System.currentTimeMillis() + 20000;
        while (game.canvas == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before) {
                game.midlet = midlet;
                game.canvas = Display.getDisplay(midlet).getCurrent();
            }
        }
        return game;
    }

    /** Closes the game as the host does: destroyApp saves it and stops its loop. */
    public void close() throws Exception {
        Method destroy = MIDlet.class.getDeclaredMethod("destroyApp", boolean.class);
        destroy.setAccessible(true);
        destroy.invoke(midlet, true);
        Thread.sleep(100);
    }

    public Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class, or a field of an object along a path such as "canvas.gameLevel". */
    public Object get(String className, String path) throws Exception {
        String[] names = path.split("\\.");
        Object value = field(type(className), names[0]).get(null);
        for (int i = 1; i < names.length; i++) {
            value = field(value.getClass(), names[i]).get(value);
        }
        return value;
    }

    public Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    public void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public Object call(Object target, String name, Object... args) throws Exception {
        return call(target.getClass(), target, name, args);
    }

    public Object callStatic(String className, String name, Object... args) throws Exception {
        return call(type(className), null, name, args);
    }

    private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** From the title screen to the main menu. */
    public void mainMenu() throws Exception {
        press(FIRE);
        waitState(3);
    }

    /** A new championship from the main menu, on its name entry (GameLoop.state 9). */
    public void nameEntry() throws Exception {
        choose(91);
        waitState(16);
        press(SOFT_LEFT);
        waitState(9);
    }

    /** A new championship from the main menu, the name left as it is, on the first track's overview. */
    public void newChampionship() throws Exception {
        nameEntry();
        paint();
        press(SOFT_LEFT);
        waitState(13);
    }

    /** Types a four-letter name: the joystick key to each letter, fire to take it. */
    public void typeName(String name, int key) throws Exception {
        for (char letter : name.toCharArray()) {
            while ((Integer) get("NameEntry", "currentChar") != letter) {
                press(key);
            }
            press(FIRE);
            while (get(canvas, "typingActive") == Boolean.TRUE) {
                Thread.sleep(5);
            }
        }
    }

    /** A track loaded and started with this many laps, and the race running (GameLoop.state 0). */
    public Object startRace(int track, int laps) throws Exception {
        Object level = level();
        call(level, "loadLevel", track);
        call(level, "startLevel", laps);
        set("GameLoop", "state", 0);
        return level;
    }

    /** Waits for the race to start and holds right until the finish message (GameLoop.state 14). */
    public void rideToFinish() throws Exception {
        waitState(0, 8000);
        down(RIGHT);
        waitState(14, 60000);
        up(RIGHT);
    }

    /** The race: GameLevel, as the screen holds it. */
    public Object level() throws Exception {
        return get(canvas, "gameLevel");
    }

    public Object human() throws Exception {
        return get(level(), "humanPlayer");
    }

    public String string(int index) throws Exception {
        return ((String[]) get("StringTable", "strings"))[index];
    }

    public int state() throws Exception {
        return (Integer) get("GameLoop", "state");
    }

    public void waitState(int state) throws Exception {
        waitState(state, 20000);
    }

    public void waitState(int state, long millis) throws Exception {
        // A transition (state 4) shows the next state only while it paints: wait until it stays.
        long end = System.currentTimeMillis() + millis;
        for (int seen = 0; seen < 10; seen = state() == state ? seen + 1 : 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + state + " but it is " + state());
            }
            Thread.sleep(5);
        }
    }

    /** The text of the item selected in the menu on screen (GameLoop.selector). */
    public String selected() throws Exception {
        Object menu = get("GameLoop", "selector");
        Object[] items = (Object[]) get(menu, "items");
        return (String) get(items[(Integer) get(menu, "selectedIndex")], "text");
    }

    /** Moves through the menu on screen to the item with this string and selects it with the left soft key. */
    public void choose(int string) throws Exception {
        int key = DOWN;
        for (int i = 0; !selected().equals(string(string)); i++) {
            if (i > 20) {
                throw new AssertionError("no menu item " + string(string));
            }
            String before = selected();
            press(key);
            if (selected().equals(before)) {
                key = UP; // the list does not wrap: go the other way
            }
        }
        press(SOFT_LEFT);
    }

    /** Stops the game loop thread, as pauseApp does, so that the test steps the game itself. */
    public void stopLoop() throws Exception {
        set(get(midlet, "gameLoop"), "stopped", true);
        Thread.sleep(200);
    }

    /** One step of the game as GameLoop.run takes it: input, update, paint (which throws here). */
    public void tick(int count) throws Exception {
        Object loop = get(midlet, "gameLoop");
        Object level = get(canvas, "gameLevel");
        for (int i = 0; i < count; i++) {
            call(loop, "handleInput");
            int state = state();
            if (state == 0 || state == 17) {
                if (state == 17) {
                    call(get(level, "humanPlayer"), "accelerate");
                }
                call(level, "update");
            } else if (state == 10) {
                call(level, "updateCountdown");
            }
            paint();
        }
    }

    public void paint() throws Exception {
        offscreen.setClip(0, 0, 101, 80);
        call(canvas, "paint", offscreen);
    }

    public void down(int key) throws Exception {
        call(canvas, "keyPressed", key);
    }

    public void up(int key) throws Exception {
        call(canvas, "keyReleased", key);
    }

    /** What a key press can change: the state, the menu selection, the name being entered, the editor. */
    private String snapshot() throws Exception {
        Object menu = get("GameLoop", "selector");
        Object editor = get(get(midlet, "gameLoop"), "editor");
        return state() + " " + menu + " " + (menu == null ? 0 : get(menu, "selectedIndex")) + " "
                + get("NameEntry", "currentChar") + get("NameEntry", "charPos") + get(canvas, "typingActive") + " "
                + get("NameEntry", "itemIndex") + get("NameEntry", "categoryIndex") + " " + get(editor, "state")
                + get(editor, "posX") + get(editor, "posY") + get(editor, "tile") + " "
                + (get(editor, "menu") == null ? 0 : get(get(editor, "menu"), "selectedIndex")) + " "
                + get(editor, "anchorX") + columns(editor);
    }

    private String columns(Object editor) throws Exception {
        Object[] columns = (Object[]) get(editor, "columns");
        StringBuilder text = new StringBuilder();
        for (int i = 0; columns != null && i < columns.length; i++) {
            // read while the game thread may be making a new level
            text.append(' ').append(columns[i] == null ? 0 : java.util.Arrays.hashCode((Object[]) get(columns[i], "items")));
        }
        return text.toString();
    }

    /** Holds a key until the game has acted on it (or 400 ms), then lets it go. */
    public void press(int key) throws Exception {
        String before = snapshot();
        down(key);
        for (int i = 0; i < 80 && snapshot().equals(before); i++) {
            Thread.sleep(5);
        }
        up(key);
        Thread.sleep(60);
    }
}
