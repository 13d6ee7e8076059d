/*
 * Drives the game as one thread running a state machine kept in the static state. timer serves as
 * a frame countdown that also throttles key repeat. Each frame, run calls handleInput, which reads
 * GameInput's key slots and either changes state or calls into GameLevel, LevelEditor, NameEntry
 * and GameScreen; run then performs the per-state update and repaints. The first frame, in state
 * 5, runs init, which builds the level and editor, loads saved progress and picks the opening
 * state. loadGame and saveGame share one record layout, and readData and readLevel read resources
 * through a shared stream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameLoop implements Runnable {
    private GameScreen canvas;
    private MotoManiacs midlet;
    private GameLevel gameLevel;
    public LevelEditor editor;
    /**
     * Current mode. handleInput and run switch on it, and being public and static, any class can
     * change it.
     */
    public static int state;
    /**
     * Frames left before input is accepted again. Most states decrement it once per frame and
     * return while it is positive, so setting 2 ignores keys for the next two frames.
     */
    public static int timer;
    /**
     * Last editor slot acted on in state 1. The editor move methods get true when the same slot is
     * still held; other keys, or no key, reset it to 0.
     */
    public int lastKey;
    /**
     * Created in init, so randomBelow and randomModulo throw a NullPointerException if called
     * before init runs.
     */
    public static Random random;
    // set to true to stop the game loop
    public boolean stopped;
    /**
     * Shared by readData and readLevel. readData continues from the current position, while
     * readLevel replaces the stream.
     */
    private static DataInputStream dataStream;
    /**
     * Menu navigated in states 2 and 3. init sets it to the main menu, and pausing from state 0
     * sets it to the pause menu.
     */
    public static ListMenu selector;

    public GameLoop(MotoManiacs midlet, GameScreen canvas) {
        // Starting in state 5 makes the first frame of run perform init on the loop thread.
        state = 5;
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /**
     * One-time setup. Order matters: gameLevel and editor must exist before loadGame writes into
     * gameLevel.humanPlayer and the CPU players. Saved settings must be loaded before buildMenus and
     * the melodies read them.
     */
    private void init() {
        canvas.initGame();

        canvas.gameLoop = this;
        gameLevel = new GameLevel(canvas, this);
        editor = new LevelEditor(gameLevel, canvas);
        canvas.gameLevel = gameLevel;

        // If the save is missing or unreadable, the current values stay in place; the result is
        // not checked.
        loadGame();
        canvas.buildMenus();
        GameInput.initMelodies();

        random = new Random();
        selector = GameScreen.mainMenu;

        // With a splash sprite, state 20 shows it for 100 frames and then makes the same save
        // attempt as the branch below; without one, the attempt happens now.
        if (canvas.loadSplashSprite()) {
            timer = 100;
            state = 20;
        } else {
            // A successful write goes to state 12 with melody 0. A failed one goes to state 21,
            // which shows message 112 until confirmed.
            if (saveGame()) {
                state = 12;
                GameInput.playMelody(0, 1);
            } else {
                GameScreen.needsRepaint = true;
                canvas.message = StringTable.strings[112];
                state = 21;
            }
        }

    }

    /**
     * Reads the next 'size' bytes from "/data.bin" through one shared stream. Successive calls
     * continue where the last one stopped, until closeDataStream resets it. On an exception, such
     * as the file ending early, the remaining bytes stay zero.
     */
    public static byte[] readData(int size) {
        byte[] buffer = new byte[size];

        try {
            // The stream is opened lazily, so the first call after a reset reads from the start of
            // the file.
            if (dataStream == null) {
                dataStream = new DataInputStream(GameLoop.class.getResourceAsStream("/data.bin"));
            }
            dataStream.readFully(buffer);
        } catch (Exception e) {
        }

        return buffer;
    }

    /**
     * Reads block index from /levels.bin, where each block is an int byte count followed by that
     * many bytes; for index 2 it skips blocks 0 and 1 by their counts and reads block 2. Returns
     * null if opening or the count reads fail. If readFully fails, the returned array is partly
     * zero.
     */
    public static byte[] readLevel(int index) {
        byte[] buffer = null;

        try {
            // The file is reopened on every call, so skipping always starts at block 0.
            dataStream = new DataInputStream(GameLoop.class.getResourceAsStream("/levels.bin"));
            while (index != 0) {
                index--;
                int skip = dataStream.readInt();
                dataStream.skipBytes(skip);
            }

            buffer = new byte[dataStream.readInt()];
            dataStream.readFully(buffer);
            dataStream.close();

            return buffer;
        } catch (Exception e) {
        }

        return buffer;
    }

    /**
     * After this, the next readData starts from the beginning of /data.bin. A null stream throws
     * inside the try, and the exception is ignored.
     */
    public static void closeDataStream() {
        try {
            dataStream.close();
        } catch (Exception e) {
        }
        dataStream = null;
    }

    public void start() {
        // Each call spawns a new thread running run.
        new Thread(this).start();
    }

    public void quit() {
        GameInput.stopMelody();
        // destroyApp saves the game and stops the loop before notifyDestroyed ends the MIDlet.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public void run() {
        // Runs until stopped is set. Input is read first, so a state change made there drives the
        // same frame's update.
        stopped = false;

        while (stopped == false) {
            // An exception ends only the current frame; the loop carries on with the next one.
            try {
                handleInput();

                // Only states 0, 5, 10 and 17 advance anything here; all other states change only
                // through handleInput.
                switch (state) {
                    case 0: {
                        gameLevel.update();
                        break;
                    }
                    case 5: {
                        init();
                        break;
                    }
                    case 10: {
                        gameLevel.updateCountdown();
                        break;
                    }
                    case 17: {
                        // State 17 calls accelerate on the human rider every frame, whereas state
                        // 0 does so only while slot 13 is held.
                        gameLevel.humanPlayer.accelerate();
                        gameLevel.update();
                        break;
                    }
                }
                canvas.repaint();
                // serviceRepaints returns after pending painting is done, so drawing finishes
                // before the sleep and the next update.
                canvas.serviceRepaints();

                Thread.sleep(15);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each case reads the key slots for the current state. Most cases return at their end, but 2,
     * 3 and 15 break out to the shared confirm handling after the switch.
     */
    public void handleInput() {
        switch (state) {
            case 0: {
                // The else-if chain acts on one slot per frame in this order. For example, slot 13
                // held together with slot 10 accelerates without jumping.
                if (GameInput.isKeyDown(13)) {
                    gameLevel.humanPlayer.accelerate();
                } else if (GameInput.isKeyDown(10)) {
                    gameLevel.humanPlayer.jumpRequested = true;
                } else if (GameInput.isKeyDown(12) || GameInput.isKeyDown(3)) {
                    gameLevel.humanPlayer.brake();
                } else if (GameInput.isKeyDown(11)) {
                    gameLevel.humanPlayer.crouchRequested = true;
                } else if (GameInput.isKeyDown(16) || GameInput.isKeyDown(15)) {
                    // Keys are cleared so the held pause key does not also act in the pause menu.
                    GameInput.releaseKeys();
                    state = 2;
                    selector = GameScreen.pauseMenu;
                }
                return;
            }
            case 1: {
                if (timer > 0) {
                    --timer;
                    return;
                }
                // Every handled frame sets a two-frame delay before the next editor step.
                timer = 2;
                if (GameInput.isKeyDown(12)) {
                    editor.moveLeft(lastKey == 12);
                    lastKey = 12;
                } else if (GameInput.isKeyDown(13)) {
                    editor.moveRight(lastKey == 13);
                    lastKey = 13;
                } else if (GameInput.isKeyDown(10)) {
                    editor.moveUp(lastKey == 10);
                    lastKey = 10;
                } else if (GameInput.isKeyDown(11)) {
                    editor.moveDown(lastKey == 11);
                    lastKey = 11;
                } else if (GameInput.isKeyDown(14)) {
                    if (editor.state != 0) {
                        editor.confirm();
                    }
                    lastKey = 0;
                } else if (GameInput.isKeyDown(15)) {
                    editor.activate();
                    lastKey = 0;
                } else if (GameInput.isKeyDown(18)) {
                    editor.nextTile();
                    lastKey = 0;
                } else if (GameInput.isKeyDown(17)) {
                    editor.prevTile();
                    lastKey = 0;
                } else if (GameInput.isKeyDown(16)) {
                    // Slot 16 confirms in editor states 0 and 7, does nothing in 8 and 9, and
                    // pauses the editor in any other state.
                    if (editor.state != 0 && editor.state != 7) {
                        if (editor.state != 8 && editor.state != 9 && editor.state != 0) {
                            editor.pause();
                        }
                    } else {
                        editor.confirm();
                    }
                    lastKey = 0;
                } else {
                    // With no key held, the delay is cleared, so the next press acts on its first
                    // frame.
                    lastKey = 0;
                    timer = 0;
                }
                return;
            }
            case 3:
            case 2: {
                if (timer > 0) {
                    --timer;
                    return;
                }
                if (GameInput.isKeyDown(10)) {
                    selector.selectPrevious();
                    // The shared block below decrements this timer once more in the same frame, so
                    // menu repeat runs one frame faster than in other states.
                    timer = 2;
                } else if (GameInput.isKeyDown(11)) {
                    selector.selectNext();
                    timer = 2;
                } else if (GameInput.isKeyDown(14) || GameInput.isKeyDown(16)) {
                    // Keys are cleared before handleCommand, so the shared block sees no confirm
                    // key this frame; only handleCommand's own changes take effect.
                    GameInput.releaseKeys();
                    canvas.handleCommand(selector.items[selector.selectedIndex]);
                }
                // continues with the shared confirm handling below the switch
                break;
            }
            case 21: {
                if (timer > 0) {
                    --timer;
                    return;
                }
                // Confirming in state 21 moves on to state 12 and melody 0, just as a successful
                // save does.
                if (GameInput.isKeyDown(14) || GameInput.isKeyDown(16)) {
                    timer = 2;

                    state = 12;
                    GameInput.playMelody(0, 1);
                }
                return;
            }
            case 12: {
                if (timer > 0) {
                    --timer;
                    return;
                }
                // Any key leaves state 12 for state 3, which navigates the current selector.
                if (GameInput.anyKeyDown()) {
                    timer = 2;
                    state = 3;
                }
                return;
            }
            case 20: {
                if (timer > 0) {
                    --timer;
                    return;
                }
                // Makes the same save attempt as init does without a splash sprite.
                if (saveGame()) {
                    state = 12;
                    GameInput.playMelody(0, 1);
                } else {
                    canvas.message = StringTable.strings[112];
                    state = 21;
                }
                return;
            }
            case 11: {
                if (timer > 0) {
                    --timer;
                    return;
                }
                if (GameInput.isKeyDown(14) || GameInput.isKeyDown(16)) {
                    timer = 10;
                    // Confirm is ignored until the canvas reports the scores settled, but timer is
                    // still set to 10.
                    if (canvas.scoresSettled) {
                        canvas.textScrollReset = true;
                        // Items remain in the category: the next item is selected and remembered
                        // for the save, and state 13 starts it.
                        if (NameEntry.hasNextItem()) {
                            NameEntry.nextItem();
                            NameEntry.savedItem = NameEntry.itemIndex;
                            state = 13;
                        } else if (gameLevel.getSortedPlayers()[0] == gameLevel.humanPlayer) {
                            // When another category unlocks, scores reset, selection moves to it,
                            // its item limit is set to its last index, and message 38 is shown.
                            if (NameEntry.unlockNextCategory()) {
                                gameLevel.resetScores();
                                NameEntry.savedItem = NameEntry.itemIndex;
                                NameEntry.nextCategory();
                                NameEntry.itemLimits[NameEntry.categoryIndex] = NameEntry.menuItems[NameEntry.categoryIndex].length - 1;
                                NameEntry.savedCategory = NameEntry.categoryIndex;
                                canvas.showMessage(StringTable.strings[38], 16);
                            } else {
                                // With no further category, the saved run is cleared with -1 and a
                                // scripted race on level 19 begins. The human rider is marked
                                // remote, and both CPU riders get speed target 1024, 0.
                                NameEntry.savedCategory = -1;
                                canvas.buildMenus();

                                timer = 150;
                                gameLevel.loadLevel(19);
                                gameLevel.startLevel(0);
                                gameLevel.pauseFrames = 0;
                                gameLevel.humanPlayer.remote = true;

                                int i = 2;
                                while (--i >= 0) {
                                    gameLevel.cpuPlayers[i].setSpeedTarget(1024, 0);
                                }

                                // Each rider's state is computed from the map once, before the
                                // offsets below are applied.
                                gameLevel.humanPlayer.updateState(GameLevel.mapData, GameLevel.markers);

                                i = 2;
                                while (--i >= 0) {
                                    gameLevel.cpuPlayers[i].updateState(GameLevel.mapData, GameLevel.markers);
                                }

                                // move each CPU rider's wheels ahead, the second one further
                                i = 2;
                                // For i = 1 the inner loop runs twice and for i = 0 once.
                                // cpuPlayers[1] therefore moves 0xA000 and cpuPlayers[0] moves
                                // 0x5000, with both wheels moved alike.
                                while (--i >= 0) {
                                    int j = i + 1;
                                    while (--j >= 0) {
                                        gameLevel.cpuPlayers[i].back.posX += 0x5000;
                                        gameLevel.cpuPlayers[i].front.posX += 0x5000;
                                    }
                                }

                                // Painting is turned back on here; starting a level from states 7
                                // and 13 turns it off.
                                Runner.paintEnabled = true;
                                canvas.beginTransition(17);

                                canvas.textScrollX = 0;
                            }
                        } else {
                            // When the human rider is not first, scores reset and message 39 is
                            // shown, or message 98 in the last category.
                            gameLevel.resetScores();
                            if (NameEntry.categoryIndex < NameEntry.categoryCount - 1) {
                                canvas.showMessage(StringTable.strings[39], 16);
                            } else {
                                canvas.showMessage(StringTable.strings[98], 16);
                            }
                        }
                        // Progress is saved after each branch above.
                        saveGame();
                    }
                }
                return;
            }
            case 7:
            case 13: {
                if (timer > 0) {
                    --timer;
                    return;
                }
                // Slots 12 and 13 change the item only in state 7; in state 13 they only set the
                // delay.
                if (GameInput.isKeyDown(12)) {
                    timer = 2;
                    if (state == 7) {
                        canvas.textScrollReset = NameEntry.previousItem();
                    }
                } else if (GameInput.isKeyDown(13)) {
                    timer = 2;
                    if (state == 7) {
                        canvas.textScrollReset = NameEntry.nextItem();
                    }
                } else if (GameInput.isKeyDown(14) || GameInput.isKeyDown(16)) {
                    GameInput.releaseKeys();
                    timer = 2;
                    // The chosen item's global index picks the level. One update runs with
                    // painting off before the transition.
                    gameLevel.loadLevel(NameEntry.getGlobalIndex());
                    gameLevel.startLevel(3);
                    gameLevel.update();
                    Runner.paintEnabled = false;
                    canvas.beginTransition(10);
                } else if (GameInput.isKeyDown(15)) {
                    timer = 2;
                    // Back leaves for the title unless challenge mode is on, in which
                    // case it goes back to category selection (state 6).
                    if (!gameLevel.challengeMode) {
                        canvas.startGame();
                        return;
                    }
                    state = 6;
                }
                return;
            }
            case 16:
            case 18:
            case 6: {
                if (timer > 0) {
                    --timer;
                    return;
                }

                // Slots 12 and 13 change category in states 6 and 18; in state 16 they only set
                // the delay.
                if (GameInput.isKeyDown(12)) {
                    if (state != 16) {
                        canvas.textScrollReset = NameEntry.previousCategory(true);
                    }
                    timer = 2;
                } else if (GameInput.isKeyDown(13)) {
                    if (state != 16) {
                        canvas.textScrollReset = NameEntry.nextCategory();
                    }
                    timer = 2;
                } else if (GameInput.isKeyDown(14) || GameInput.isKeyDown(16)) {
                    GameInput.releaseKeys();

                    // A category above unlockedCategory cannot be entered. Keys were already
                    // cleared, so a held confirm does not retry every frame.
                    if (NameEntry.categoryIndex > NameEntry.unlockedCategory) {
                        return;
                    }
                    canvas.textScrollReset = true;
                    timer = 5;
                    switch (state) {
                        case 6: {
                            NameEntry.itemIndex = 0;
                            state = 7;
                            break;
                        }
                        case 16: {
                            // A negative savedCategory or itemIndex means no run is in progress, so a
                            // fresh run starts with name entry (state 9).
                            if (NameEntry.savedCategory < 0 || NameEntry.itemIndex < 0) {
                                gameLevel.resetScores();
                                state = 9;
                                NameEntry.startNameEntry(gameLevel.humanPlayer.name);
                                NameEntry.savedCategory = 0;
                                canvas.buildMenus();

                                GameScreen.pauseMenu.setItemEnabled(StringTable.strings[101], false);
                            } else if (NameEntry.itemIndex > 0) {
                                state = 19;
                            } else {
                                state = 13;
                            }
                            break;
                        }
                        case 18: {
                            canvas.textScrollX = 0;
                            state = 15;
                            break;
                        }
                    }
                    // Every accepted confirm in these three states disables the pause menu item
                    // labelled by string 41.
                    GameScreen.pauseMenu.setItemEnabled(StringTable.strings[41], false);
                } else if (GameInput.isKeyDown(15)) {
                    timer = 2;
                    // Back clears challenge mode and returns to the title through startGame.
                    gameLevel.challengeMode = false;
                    canvas.startGame();
                }
                return;
            }
            case 8:
            case 9: {
                if (timer > 0) {
                    --timer;
                    return;
                }
                if (GameInput.isKeyDown(10)) {
                    timer = 2;
                    // Slots 10 and 11 step the current character only while typing is not active.
                    if (!canvas.typingActive) {
                        NameEntry.previousChar();
                    }
                } else if (GameInput.isKeyDown(11)) {
                    timer = 2;
                    if (!canvas.typingActive) {
                        NameEntry.nextChar();
                    }
                } else if (GameInput.isKeyDown(14)) {
                    // The first slot 14 press turns typing on; once it is on, slot 14 does nothing
                    // here.
                    if (!canvas.typingActive) {
                        canvas.typingActive = true;
                        return;
                    }
                } else if (GameInput.isKeyDown(16)) {
                    // State 8 stores a score entry with the rider's score. State 9 only sets
                    // the player's name. Both persist immediately.
                    if (state == 8) {
                        NameEntry.saveEntry(new String(NameEntry.nameChars), gameLevel.humanPlayer.score);
                        state = 15;
                        canvas.textScrollX = 0;
                        saveGame();
                    } else {
                        gameLevel.humanPlayer.name = new String(NameEntry.nameChars);
                        state = 13;
                        saveGame();
                    }
                    canvas.textScrollReset = true;
                    timer = 10;
                } else if (GameInput.isKeyDown(15) && state == 9) {
                    if (gameLevel.challengeMode) {
                        state = 6;
                    } else {
                        canvas.startGame();
                    }
                }
                return;
            }
            case 14: {
                if (timer > 0) {
                    --timer;
                    return;
                }
                if (GameInput.isKeyDown(14) || GameInput.isKeyDown(16)) {
                    GameInput.releaseKeys();
                    timer = 2;
                    // On confirm, moves to whatever state the canvas stored in nextState.
                    state = canvas.nextState;
                }
                return;
            }
            case 15: {
                // State 15 uses only the shared confirm handling below.
                break;
            }
            case 17: {
                if (timer > 0) {
                    --timer;
                    return;
                }
                // Any key ends the scripted race. The human rider stops being remote, the CPU
                // riders get speed targets 800, 4 and 900, 5, and the title starts.
                if (GameInput.anyKeyDown()) {
                    gameLevel.humanPlayer.remote = false;
                    gameLevel.cpuPlayers[0].setSpeedTarget(800, 4);
                    gameLevel.cpuPlayers[1].setSpeedTarget(900, 5);
                    timer = 10;
                    canvas.startGame();
                }
                return;
            }
            case 19: {
                if (timer > 0) {
                    --timer;
                    return;
                }
                // State 19 waits for any key, then continues to state 13.
                if (GameInput.anyKeyDown()) {
                    state = 13;
                }
                return;
            }
            default: {
                return;
            }
        }
        // Shared by states 2, 3 and 15. A confirm key goes to state 7 in challenge mode,
        // otherwise to state 18.
        if (timer > 0) {
            --timer;
            return;
        }

        if (GameInput.isKeyDown(14) || GameInput.isKeyDown(16)) {
            GameInput.releaseKeys();
            if (gameLevel.challengeMode) {
                state = 7;
            } else {
                state = 18;
            }
            lastKey = 0;
        }


    }

    /**
     * Reads record 1 of mm_status without creating the store, in exactly the field and loop order
     * saveGame writes. Fields read before a failure keep their new values. Returns true only if
     * every field was read and the store closed; a missing store gives false.
     */
    public boolean loadGame() {
        RecordStore store = null;
        boolean loaded = false;
        ByteArrayInputStream bytes;
        DataInputStream stream;

        try {
            store = RecordStore.openRecordStore("mm_status", false);
            byte[] record = store.getRecord(1);
            bytes = new ByteArrayInputStream(record);
            stream = new DataInputStream(bytes);
            GameInput.soundEnabled = stream.readBoolean();
            GameInput.vibrationEnabled = stream.readBoolean();
            NameEntry.unlockedCategory = stream.readShort();
            NameEntry.savedCategory = stream.readShort();
            NameEntry.savedItem = stream.readShort();
            gameLevel.humanPlayer.points = stream.readInt();
            gameLevel.humanPlayer.name = stream.readUTF();
            for (int i = 2; --i >= 0;) {
                gameLevel.cpuPlayers[i].points = stream.readInt();
            }
            for (int i = NameEntry.itemLimits.length; --i >= 0;) {
                NameEntry.itemLimits[i] = stream.readShort();
            }
            for (int i = NameEntry.entryNames.length; --i >= 0;) {
                for (int j = NameEntry.entryNames[i].length; --j >= 0;) {
                    NameEntry.entryNames[i][j] = stream.readUTF();
                }
            }
            for (int i = NameEntry.entryValues.length; --i >= 0;) {
                for (int j = NameEntry.entryValues[i].length; --j >= 0;) {
                    NameEntry.entryValues[i][j] = stream.readInt();
                }
            }
            stream.close();
            bytes.close();
            loaded = true;
        } catch (Exception ex) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
                return loaded;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Writes the fields loadGame reads, in the same order, to record 1 of mm_status, creating the
     * store if needed. Returns whether the record was written; a failed close afterwards does not
     * change the result.
     */
    public boolean saveGame() {
        RecordStore record = null;
        boolean saved = false;
        ByteArrayOutputStream bytes = null;
        DataOutputStream stream = null;
        try {
            record = RecordStore.openRecordStore("mm_status", true);
            bytes = new ByteArrayOutputStream();
            stream = new DataOutputStream(bytes);
            stream.writeBoolean(GameInput.soundEnabled);
            stream.writeBoolean(GameInput.vibrationEnabled);
            stream.writeShort(NameEntry.unlockedCategory);
            stream.writeShort(NameEntry.savedCategory);
            stream.writeShort(NameEntry.savedItem);
            stream.writeInt(gameLevel.humanPlayer.points);
            stream.writeUTF(gameLevel.humanPlayer.name);
            for (int i = 2; --i >= 0;) {
                stream.writeInt(gameLevel.cpuPlayers[i].points);
            }
            for (int i = NameEntry.itemLimits.length; --i >= 0;) {
                stream.writeShort(NameEntry.itemLimits[i]);
            }
            for (int i = NameEntry.entryNames.length; --i >= 0;) {
                for (int j = NameEntry.entryNames[i].length; --j >= 0;) {
                    stream.writeUTF(NameEntry.entryNames[i][j]);
                }
            }
            for (int i = NameEntry.entryValues.length; --i >= 0;) {
                for (int j = NameEntry.entryValues[i].length; --j >= 0;) {
                    stream.writeInt(NameEntry.entryValues[i][j]);
                }
            }

            byte[] data = bytes.toByteArray();

            stream.close();
            bytes.close();
            // In an empty store the first added record becomes record 1. It is written only if at
            // least 100 bytes beyond the data remain free; otherwise nothing is saved and false is
            // returned.
            if (record.getNumRecords() == 0) {
                if (record.getSizeAvailable() >= data.length + 100) {
                    record.addRecord(data, 0, data.length);
                    saved = true;
                }
            } else {
                // Later saves overwrite record 1 in place.
                record.setRecord(1, data, 0, data.length);
                saved = true;
            }
        } catch (Exception ex) {
        }

        if (record != null) {
            try {
                record.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return saved;
    }

    /**
     * Gives 0 to maxValue - 1 for a positive maxValue. For example, nextInt -7 with maxValue 5
     * gives -7 % 5 = -2, then 2. maxValue 0 throws ArithmeticException.
     */
    public static int randomBelow(int maxValue) {
        int randomNumber = random.nextInt();
        return Math.abs(randomNumber % maxValue);
    }

    /**
     * Unlike randomBelow, keeps the sign of nextInt, giving -(modulo - 1) to modulo - 1; for
     * example, -7 % 5 = -2. modulo 0 returns 0 instead of throwing.
     */
    public static int randomModulo(int modulo) {
        if (modulo == 0) {
            return 0;
        }
        return random.nextInt() % modulo;
    }
}
