/*
 * Stand-in for the phone's Nokia sound API (not served by any registry). Sound hardware is a
 * device, so nothing is heard; the stand-in only keeps the state the game reads: a played sound
 * reports SOUND_PLAYING until its length has passed or stop() is called. A tune's length is
 * NOTE_MS for each byte of its data; a plain tone lasts the duration it was made with.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    static final long NOTE_MS = 25;

    private final long lengthMs;
    private long endTime;

    public Sound(byte[] data, int format) {
        lengthMs = data.length * NOTE_MS;
    }

    public Sound(int freq, long duration) {
        lengthMs = duration;
    }

    public void play(int loops) {
        endTime = System.currentTimeMillis() + lengthMs * Math.max(loops, 1);
    }

    public void stop() {
        endTime = 0;
    }

    public int getState() {
        return System.currentTimeMillis() < endTime ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
