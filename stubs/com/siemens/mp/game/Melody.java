package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone firmware's melody player: the phone's speaker is not rebuilt, so
 * play and stop only keep which melody plays.
 */
public class Melody {
    private static Melody playing;
    private final int bpm;
    private final int[] notes;

    Melody(int bpm, int[] notes) {
        this.bpm = bpm;
        this.notes = notes;
    }

    public void play() {
        playing = this;
    }

    public static void stop() {
        playing = null;
    }
}
