// Stand-in for the phone's Nokia UI API class com.nokia.mid.sound.Sound, which no package
// registry serves. The phone's speaker is a device and is not rebuilt: nothing is heard, but the
// state is kept for real: play() makes the sound playing and tells the listener, the tone ends
// by itself after a short time (stopped, listener told), and stop() ends it at once.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private static final long TONE_MILLIS = 300;

    private int state = SOUND_UNINITIALIZED;
    private SoundListener listener;
    private int playCount;

    public Sound(byte[] data, int format) {
        if (data == null || format != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        final int thisPlay;
        synchronized (this) {
            thisPlay = ++playCount;
            state = SOUND_PLAYING;
        }
        tell(SOUND_PLAYING);
        Thread end = new Thread() {
            public void run() {
                try {
                    Thread.sleep(TONE_MILLIS * Math.max(1, loop));
                } catch (InterruptedException e) {
                    return;
                }
                boolean ended;
                synchronized (Sound.this) {
                    ended = playCount == thisPlay && state == SOUND_PLAYING;
                    if (ended) {
                        state = SOUND_STOPPED;
                    }
                }
                if (ended) {
                    tell(SOUND_STOPPED);
                }
            }
        };
        end.setDaemon(true);
        end.start();
    }

    public synchronized void stop() {
        state = SOUND_STOPPED;
    }

    private void tell(int newState) {
        SoundListener l = listener;
        if (l != null) {
            l.soundStateChanged(this, newState);
        }
    }
}
