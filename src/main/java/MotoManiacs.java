import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It loads the strings before anything else because later setup reads
 * StringTable.strings.
 */
public class MotoManiacs extends MIDlet {
    private GameLoop gameLoop;
    private GameScreen canvas;
    private Display display;

    public MotoManiacs() {
        // This must run first. GameLoop.init and the menus index into StringTable.strings.
        StringTable.loadStrings("/text.dat");

        display = Display.getDisplay(this);
        canvas = new GameScreen();
        gameLoop = new GameLoop(this, canvas);
    }

    public void startApp() {
        display.setCurrent(canvas);
        // Each call starts a new loop thread. run() resets stopped to false, so resuming after
        // pauseApp restarts the loop.
        gameLoop.start();
    }

    public void pauseApp() {
        // Setting stopped to true ends the loop thread after its current frame. The game does not
        // keep ticking while paused.
        gameLoop.stopped = true;
    }

    public void destroyApp(boolean unconditional) {
        // Progress is saved before the loop is stopped. quit() also reaches here through
        // destroyApp(true).
        gameLoop.saveGame();
        gameLoop.stopped = true;
    }
}
