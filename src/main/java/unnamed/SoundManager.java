/*
 * Holds up to 12 Nokia Sound objects in numbered slots, each with a byte priority, and tracks one
 * current slot as the sound that is playing. loadSound reads a resource into a slot and picks its
 * format from the resource header. playSound lets only one sound play at a time: a new sound
 * interrupts a different playing sound unless that sound's priority is higher, and volume 0
 * silences everything. Slot 0 doubles as the none value for currentSound, so a sound in slot 0
 * never counts as current.
 */
package unnamed;

import Lanrivan.MainPRG;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SoundManager {

    public int volume = 100;
    private int currentSound = 0;
    private GameData gameData;
    private byte[] priorities = new byte[12];
    public Sound[] sounds = new Sound[12];

    public SoundManager(GameData theGame) {
        gameData = theGame;
        if (MainPRG.debugLogging) {
            System.out.println("Init Sound....");
        }
    }

    public final void setPriority(int slot, int priority) {
        priorities[slot] = (byte) priority;
    }

    public final void loadSound(int slot, String fName, int priority) {
        System.out.println(slot + ":" + fName);

        // Reloading a slot first stops and releases the Sound already in it.
        if (sounds[slot] != null) {
            releaseSound(slot);
        }
        int soundType = Sound.FORMAT_TONE;
        int[] header = new int[6];
        try {
            // The first six bytes come from the lower-cased resource name, while the full data is
            // loaded through gameData.loadResource using the name as given.
            InputStream stream = getClass().getResourceAsStream(fName.toLowerCase());
            for (int k = 0; k < 6; k++) {
                header[k] = stream.read();
            }
            stream.close();

            // "RIFF" header marks a WAV file
            if (header[0] == 82 && header[1] == 73 && header[2] == 70 && header[3] == 70) {
                // Any other header is treated as tone data.
                soundType = Sound.FORMAT_WAV;
            }
            byte[] buffer = gameData.loadResource(fName);
            sounds[slot] = new Sound(buffer, soundType);
        } catch (Exception err) {
            // On any failure the slot is left empty and its priority is not updated.
            return;
        }
        priorities[slot] = (byte) priority;
    }

    public final boolean isPlaying(int indx) {
        // Only the current slot can report that it is playing; any other slot returns false.
        if (indx != currentSound) {
            return false;
        }
        if (sounds[indx] == null) {
            return false;
        }
        if (sounds[indx].getState() == Sound.SOUND_PLAYING) {
            return true;
        }
        return false;
    }

    private boolean isCurrentPlaying() {
        if (currentSound != 0) {
            return isPlaying(currentSound);
        }
        return false;
    }

    private void releaseSound(int indx) {
        Sound thisSound;
        if ((thisSound = sounds[indx]) != null) {
            stopSound(indx);
            thisSound.release();
            sounds[indx] = null;
        }
    }

    public final void stopSound(int indx) {
        Sound thisSound;
        if ((thisSound = sounds[indx]) != null) {
            if (currentSound == indx) {
                currentSound = 0;
            }
            thisSound.stop();
        }
    }

    public final boolean playSound(int indx, int offset, int loops) {
        Sound thisSound;
        System.out.println(indx + ") @ //" + offset + " time:" + loops);
        if ((thisSound = sounds[indx]) == null) {
            return false;
        }
        // At volume 0 nothing plays: any current sound is stopped and the call returns false.
        if (volume == 0) {
            if (isCurrentPlaying()) {
                stopSound(currentSound);
            }
            currentSound = 0;
            return false;
        }
        // A different sound that is still playing blocks the request only if its priority is
        // strictly higher. For example, with a current priority of 5, a request at priority 3 is
        // refused, while a request at priority 5 stops the current sound.
        if (currentSound > 0 && currentSound != indx && isPlaying(currentSound)) {
            if (priorities[currentSound] > priorities[indx]) {
                return false;
            }
            stopSound(currentSound);
            currentSound = 0;
        }
        // Replaying the current slot stops it first, so it restarts.
        if (indx == currentSound) {
            stopSound(indx);
        }
        try {
            if (loops < 0) {
                loops = 0;
            }
            thisSound.play(loops);
            currentSound = indx;
            return true;
        } catch (Exception err) {
            // If play fails, no slot is left marked as current.
            currentSound = 0;
            System.out.println("Play Exception - " + indx);
        }
        return false;
    }
}
