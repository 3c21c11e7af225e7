/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: it hands WAV data on to the MMAPI
 * player that the host serves. MicroEmulator's WAV player always reports state 0 and closes itself at
 * the end of a clip, so this keeps its own state from the player's events and makes a player for each
 * play.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Sound implements PlayerListener {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private Player player;
    private int state = SOUND_STOPPED;

    /**
     * Only WAV data can be handed on; any other type is refused, as the phone refuses data it
     * cannot take.
     */
    public Sound(byte[] data, int type) {
        if (type != FORMAT_WAV) {
            throw new IllegalArgumentException("Unsupported sound format " + type);
        }
        this.data = data;
    }

    /**
     * Loop 0 plays until stopped; n plays n times.
     */
    public synchronized void play(int loop) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
        } catch (Exception err) {
            throw new IllegalStateException("No player: " + err);
        }
        player.addPlayerListener(this);
        state = SOUND_PLAYING;
        try {
            if (loop != 1) {
                player.setLoopCount(loop == 0 ? -1 : loop);
            }
            player.start();
        } catch (Exception err) {
            stop();
            throw new IllegalStateException("Play failed: " + err);
        }
    }

    public synchronized void stop() {
        if (player != null) {
            // Cleared first, so the stopped player's own events no longer change the state. The
            // host's player closes itself once stopped, off the caller's thread.
            Player old = player;
            player = null;
            state = SOUND_STOPPED;
            try {
                old.stop();
            } catch (Exception err) {
            }
        }
    }

    /**
     * The state stays SOUND_STOPPED after release here, while Nokia's Sound reports
     * SOUND_UNINITIALIZED.
     */
    public synchronized void release() {
        stop();
        data = null;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void playerUpdate(Player source, String event, Object eventData) {
        if (source == player && (END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event))) {
            player = null;
            state = SOUND_STOPPED;
        }
    }
}
