/*
 * Wraps the Siemens game API for melodies, vibration and backlight, and turns key events into a
 * table of held logical key slots. A static initialiser probes once for the Siemens classes; when
 * they are absent, sound and vibration calls do nothing. initMelodies decodes the letter-coded
 * scores into Melody objects and must run before playMelody. keyPressed and keyReleased map raw
 * key codes through keyCodes to groups of slots in keyDown, which game code polls through
 * isKeyDown and anyKeyDown.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameInput extends Canvas {
    /**
     * True only when Class.forName finds the Siemens Light class. Each Siemens call below is
     * reached only while it is true, so the canvas still runs on devices without that API.
     */
    private static final boolean DEVICE_SUPPORTED;
    public static boolean soundEnabled;
    private static final String[] melodyScores;
    private static Melody[] melodies;
    private static Melody currentMelody;
    public static boolean vibrationEnabled;
    public static boolean lightEnabled;
    private static int keyCount;
    private static boolean[] keyDown;
    /**
     * Parallel to keyGroups: index i holds the raw code for slot i. Slots 0 to 9 use the MIDP
     * number-key codes, and 17 and 18 use the pound and star codes. Code -1 appears at 14 and 16,
     * and because findKeyGroup searches from the top down it always resolves to slot 16.
     */
    private static final int[] keyCodes;
    private static final int[][] keyGroups;

    static {
        boolean supported = true;
        try {
            Class.forName("com.siemens.mp.game.Light");
        } catch (ClassNotFoundException ex) {
            supported = false;
        }
        DEVICE_SUPPORTED = supported;

        if (DEVICE_SUPPORTED) {
            Light.setLightOn();
        }

        soundEnabled = true;
        melodyScores = new String[]{"LEBMACDKADCDACDKADCIACDKADCHADDKADCGADDKADCFADDKADBMACDKADCDACDKADCIACDKADCJADDKADCKADDKADCLADDKADBMAEDKAEBMAEDKAECIAEDKAECIAEDKAEBNAEDKAEBNAEDKAECJAEDKAECJAEDKAEBMACDKADCDACDKADCIACDKADCHADDKADCGADDKADCFADDKADCIAEDKAECIAEDKAECIAEDKAEBMAICIAD", "LECJAEDKAEBNAEDKAFBNAEDKAECJAEDKAFBNAEDKAEBNAEDKAECIAE", "OBBIAFDKAFBMAFDKAEBPAFDKADCDAFDKADBPAFDKAEBMAFDKAFBIAF", "LEBMAEDKAECIAEDKAFBNAEDKAECJAEDKAFBOAEDKAECKAE", "LECJAEDKAECJAEDKAFCJAEDKAEBNABDKAFCEAEDKAECJAEDKAE", "HNBPAFDKAFCBAFDKAFCEAECGAFCIAD"};
        vibrationEnabled = true;
        lightEnabled = true;

        keyCount = 19;
        keyDown = new boolean[keyCount];
        keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -59, -60, -61, -62, -1, -4, -1, 35, 42};
        // A press sets every slot in its group. Codes 50, 52, 53, 54 and 56 therefore also set
        // slots 10, 12, 14, 13 and 11, while slots 10 to 18 map only to themselves.
        keyGroups = new int[][]{{0}, {1}, {2, 10}, {3}, {4, 12}, {5, 14}, {6, 13}, {7}, {8, 11}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {16}, {17}, {18}};
    }

    /**
     * Decodes every score once. playMelody indexes melodies directly, so this must run first.
     */
    public static void initMelodies() {
        if (DEVICE_SUPPORTED) {
            melodies = new Melody[melodyScores.length];
            for (int i = 0; i < melodies.length; ++i) {
                melodies[i] = composeMelody(melodyScores[i]);
            }
        }
    }

    /**
     * Stops any playing melody first so only one plays at a time. index must be below the number
     * of scores.
     */
    public static void playMelody(int index, int duration) {
        if (DEVICE_SUPPORTED && soundEnabled) {
            stopMelody();
            currentMelody = melodies[index];
            currentMelody.play();
        }
    }

    /**
     * Melody.stop is static. currentMelody only records that a play was started, so stop is issued
     * only after a play.
     */
    public static void stopMelody() {
        if (currentMelody != null) {
            Melody.stop();
            currentMelody = null;
        }
    }

    // the score is a BPM pair followed by (note, length) pairs, each value two letters
    private static Melody composeMelody(String data) {
        // Each note takes four characters, and a trailing remainder shorter than four is ignored.
        // For example, length 12 gives (12 - 2) / 4 = 2 notes.
        int noteCount = (data.length() - 2) / 4;
        int index = 2;
        int bpm = decodePair(data.charAt(0), data.charAt(1));
        MelodyComposer composer = new MelodyComposer();
        composer.setBPM(bpm);

        for (int i = 0; i < noteCount; ++i) {
            int pitch = decodePair(data.charAt(index), data.charAt(index + 1));
            index += 2;

            int duration = decodePair(data.charAt(index), data.charAt(index + 1));
            index += 2;

            // A note the composer rejects is dropped. Decoding continues because index has already
            // moved past it.
            try {
                composer.appendNote(pitch, duration);
            } catch (Exception ex) {
            }
        }

        return composer.getMelody();
    }

    /**
     * Maps two letters to a number, the first giving the high four bits; letters A to P give 0 to
     * 255. For example, 'C','D' gives (2 << 4) + 3 = 35. Shift binds more loosely than
     * subtraction, so high - 'A' is computed before shifting.
     */
    private static int decodePair(char high, char low) {
        return (high - 'A' << 4) + (low - 'A');
    }

    public static void vibrate(int duration1, int duration2) {
        if (DEVICE_SUPPORTED && vibrationEnabled) {
            try {
                // Passes duration2 to the device vibrator, and any exception it throws is ignored.
                Vibrator.triggerVibrator(duration2);
            } catch (Exception ex) {
            }
        }
    }

    public void paint(Graphics g) {
    }

    /**
     * Scans keyCodes from the highest index down and returns the group of the first match, or null
     * for a code outside the table.
     */
    private static int[] findKeyGroup(int key) {
        int i = keyCount;
        do {
            if (--i < 0) {
                return null;
            }
        } while (key != keyCodes[i]);

        return keyGroups[i];
    }

    public void keyPressed(int key) {
        int[] group = findKeyGroup(key);

        if (group == null) {
            return;
        }

        // Clearing all slots first drops whatever was held, so only the newest key's group is
        // down.
        releaseKeys();

        for (int i = group.length; --i >= 0;) {
            keyDown[group[i]] = true;
        }
    }

    public void keyReleased(int key) {
        // Clears only the released key's group. Because groups overlap, releasing code 50 also
        // clears slot 10 even while the key for slot 10 is held.
        int[] group = findKeyGroup(key);

        if (group == null) {
            return;
        }

        for (int i = group.length; --i >= 0;) {
            keyDown[group[i]] = false;
        }
    }

    /**
     * key is a slot index from 0 to 18, not a raw key code; any other value throws.
     */
    public static boolean isKeyDown(int key) {
        return keyDown[key];
    }

    /**
     * Returns true at the first set slot, scanning downward.
     */
    public static boolean anyKeyDown() {
        int i = keyCount;
        do {
            if (--i < 0) {
                return false;
            }
        } while (!keyDown[i]);

        return true;
    }

    public static void releaseKeys() {
        for (int i = keyCount; --i >= 0;) {
            keyDown[i] = false;
        }
    }
}
