package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone firmware's melody composer: it keeps the tempo and the notes it is
 * given, and getMelody returns a Melody of them. It makes no sound.
 */
public class MelodyComposer {
    private int bpm;
    private int[] notes = new int[32];
    private int noteCount;

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        if (noteCount + 2 > notes.length) {
            int[] larger = new int[notes.length * 2];
            System.arraycopy(notes, 0, larger, 0, noteCount);
            notes = larger;
        }
        notes[noteCount++] = note;
        notes[noteCount++] = length;
    }

    public Melody getMelody() {
        int[] kept = new int[noteCount];
        System.arraycopy(notes, 0, kept, 0, noteCount);
        return new Melody(bpm, kept);
    }
}
