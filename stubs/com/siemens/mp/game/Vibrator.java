package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone firmware's vibration motor: a PC has none, so this only
 * remembers how long the last vibration was asked to last.
 */
public class Vibrator {
    private static int lastDuration;

    public static void triggerVibrator(int duration) {
        lastDuration = duration;
    }
}
