/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.sound.Sound, which no registry
 * serves. It plays nothing; it only keeps the state the game reads: getState() is SOUND_PLAYING
 * while a sound has been played and not stopped.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int FORMAT_TONE = 1;

    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    /**
     * Plays nothing and ignores loops, unlike the Nokia class, which plays the tone.
     */
    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public void release() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
