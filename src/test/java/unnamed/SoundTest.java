/*
 * Drives the running MIDlet through the Emulator helpers and checks its SoundManager against each
 * Sound's own state. The MIDlet starts once for the whole class, so sound slots, volume and screen
 * state carry over from one test to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.canvas;
import static unnamed.Emulator.controller;
import static unnamed.Emulator.press;
import static unnamed.Emulator.waitFor;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The running MIDlet's sounds, played through the Nokia Sound stand-in into MicroEmulator's
 * player (a silent ALSA device where there is no sound card).
 */
public class SoundTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @Test
    public void theSoundsLoadAsWavAndAFileWithoutARiffHeaderLeavesItsSlotEmpty() {
        for (int slot = 1; slot <= 4; slot++) {
            assertNotNull(controller.sound.sounds[slot]);
        }
        controller.sound.loadSound(5, "/strings.txt", 1);
        assertNull(controller.sound.sounds[5]);
    }

    @Test
    public void aHigherPriorityRefusesAPlayAndAnEqualOneCutsIn() {
        SoundManager sound = controller.sound;
        // The menu test leaves volume at 0, and a play at volume 0 returns false, so the volume is
        // set here first.
        sound.volume = 100;
        assertTrue(sound.playSound(4, 0, 0));
        assertTrue(sound.isPlaying(4));
        assertFalse(sound.playSound(2, 0, 1));
        assertTrue(sound.isPlaying(4));
        // Slot 3 plays with the same arguments as slot 4 did, and now stops slot 4.
        sound.setPriority(3, 4);
        assertTrue(sound.playSound(3, 0, 0));
        assertTrue(sound.isPlaying(3));
        assertEquals(Sound.SOUND_STOPPED, sound.sounds[4].getState());
        // Stopped so later tests do not start with slot 4's successor still playing.
        sound.stopSound(3);
    }

    @Test
    public void soundTurnedOffInTheMenuStopsTheCurrentSoundAndPlaysNothing() throws Exception {
        press("5");
        waitFor(() -> canvas.screenState == 13);
        press("SOFT1");
        waitFor(() -> canvas.screenState == 2 && canvas.transition == 0);
        assertTrue(controller.sound.playSound(4, 0, 0));
        press("DOWN");
        press("SELECT");
        // The menu acts on the MIDlet's side, so the test polls instead of asserting at once.
        waitFor(() -> controller.sound.volume == 0);
        waitFor(() -> controller.sound.sounds[4].getState() == Sound.SOUND_STOPPED);
        press("UP");
        assertFalse(controller.sound.playSound(1, 0, 1));
        assertEquals(Sound.SOUND_STOPPED, controller.sound.sounds[1].getState());
    }
}
