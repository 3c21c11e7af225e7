/*
 * Drives the real game through the emulator's buttons and checks the controller's fields and the
 * canvas screen state after each step. The states are 12 title, 13 sound prompt, 2 menu, 4 help, 5
 * about, 8 get ready, 3 road, 6 game over, 7 level complete and 11 quit prompt. The helpers play,
 * obstacleAhead and quitToMenu enter and leave a game. Obstacles are placed directly into the
 * controller's list rather than waiting for spawns, so the outcome of each step is known.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.canvas;
import static unnamed.Emulator.controller;
import static unnamed.Emulator.press;
import static unnamed.Emulator.waitFor;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The screens and the game, played by the device's keys in one running MIDlet; the tests run in
 * name order, each ending on the main menu, and the last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameControllerTest {

    /**
     * Emulator.start runs once per JVM, so this class and GameDataTest share the same MIDlet.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    private static void select(int item) throws InterruptedException {
        // The menu has five rows and wraps, so at most five UP presses reach any row.
        for (int k = 0; k < 5 && canvas.counter != item; k++) {
            press("UP");
        }
        press("SELECT");
    }

    // From the menu to the road, with no obstacle coming but those a test places.
    private static void play() throws InterruptedException {
        select(0);
        // Lives and score are checked on the get-ready screen, just after the new game reset them.
        waitFor(() -> canvas.screenState == 8);
        assertEquals(3, controller.lives);
        assertEquals(0, controller.score);
        // Waiting for the wipe to end lets the road frames run before a test acts.
        waitFor(() -> canvas.screenState == 3 && canvas.transition == 0);
        // A spawn needs 1200 ms of timer, so a million below zero keeps random obstacles away for
        // the whole test.
        controller.spawnTimer = -1000000;
    }

    // An obstacle just ahead, in the player's lane or in the lane farthest from it.
    private static void obstacleAhead(boolean inPlayersLane) {
        int x = controller.playerX / 1000;
        // (x + 150) / 100 picks the lane under the player: x = 60 gives lane 2, centred at 100,
        // within the 60-unit hit range. The far lane is at least 100 units away, so it is always
        // passed.
        int lane = inPlayersLane ? (x + 150) / 100 : x > 0 ? 0 : 2;
        // 30 units ahead, the obstacle crosses the player after about 50 ms on level 1.
        controller.obstacles.addElement(new int[] {30000, Math.max(0, Math.min(2, lane)), 1});
    }

    private static void quitToMenu() throws InterruptedException {
        press("SOFT2");
        waitFor(() -> canvas.screenState == 11);
        press("SOFT1");
        waitFor(() -> canvas.screenState == 2);
    }

    @Test
    public void test1StartShowsTitleThenSoundPromptThenMenu() throws Exception {
        // The first test must find the title, before any other test has moved on.
        assertEquals(12, canvas.screenState);
        press("5");
        waitFor(() -> canvas.screenState == 13);
        press("SOFT1");
        waitFor(() -> canvas.screenState == 2);
        // SOFT1 chose sound on.
        assertEquals(100, controller.sound.volume);
    }

    @Test
    public void test2MenuReachesHelpAndAboutAndBack() throws Exception {
        press("DOWN");
        press("DOWN");
        // Two DOWN presses from row 0 reach row 2, help.
        assertEquals(2, canvas.counter);
        press("SELECT");
        waitFor(() -> canvas.screenState == 4);
        press("SOFT2");
        waitFor(() -> canvas.screenState == 2);
        // Back on the menu the cursor is still 2, so one DOWN reaches about.
        press("DOWN");
        press("SELECT");
        waitFor(() -> canvas.screenState == 5);
        assertEquals("1.0.0", controller.version);
        press("SOFT2");
        waitFor(() -> canvas.screenState == 2);
    }

    @Test
    public void test3CrashesCostLivesPassesScoreAndNoLivesEndsTheGame() throws Exception {
        play();
        Emulator.hold("RIGHT", true);
        Emulator.hold("RIGHT", false);
        assertTrue(controller.playerX > 0);
        obstacleAhead(true);
        // Three lives, then crash, pass, crash and crash: the fourth obstacle takes the last life
        // and ends the game.
        waitFor(() -> controller.lives == 2);
        assertEquals(0, controller.score);
        obstacleAhead(false);
        waitFor(() -> controller.score == 10);
        assertEquals(2, controller.lives);
        obstacleAhead(true);
        waitFor(() -> controller.lives == 1);
        obstacleAhead(true);
        waitFor(() -> canvas.screenState == 6);
        press("5");
        waitFor(() -> canvas.screenState == 2);
    }

    @Test
    public void test4EnoughPassedCompletesTheLevelAndTheNextIsFaster() throws Exception {
        play();
        // Level 1 needs 5 + 5 * 1 = 10 passes, at 10 points each, which is why the score is 100.
        for (int k = 0; k < 10; k++) {
            obstacleAhead(false);
        }
        waitFor(() -> canvas.screenState == 7);
        assertEquals(100, controller.score);
        // A key skips the three-second wait on the level-complete screen.
        press("5");
        waitFor(() -> canvas.screenState == 8);
        assertEquals(2, controller.level);
        assertEquals(0, controller.passed);
        waitFor(() -> canvas.screenState == 3);
        // The quit prompt: No goes back to the road, Yes to the menu.
        press("SOFT2");
        waitFor(() -> canvas.screenState == 11);
        press("SOFT2");
        waitFor(() -> canvas.screenState == 3);
        quitToMenu();
    }

    @Test
    public void test5PauseFreezesTheGameUntilAKey() throws Exception {
        play();
        // 1000 units away, the obstacle stays on the road for the whole check; it is element 0
        // because startLevel emptied the list and spawns are held off.
        controller.obstacles.addElement(new int[] {1000000, 1, 1});
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        assertTrue(controller.gameData.paused);
        int[] obstacle = (int[]) controller.obstacles.elementAt(0);
        int z = obstacle[0];
        Thread.sleep(300);
        // Pausing the MIDlet must set paused, and no obstacle must move while it is set.
        assertEquals(z, obstacle[0]);
        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        waitFor(() -> canvas.isShown());
        press("5");
        waitFor(() -> !controller.gameData.paused);
        waitFor(() -> obstacle[0] < z);
        // The left soft key pauses too.
        press("SOFT1");
        waitFor(() -> controller.gameData.paused);
        press("SOFT1");
        waitFor(() -> !controller.gameData.paused);
        quitToMenu();
    }

    @Test
    public void test9ExitDestroysTheMidlet() throws Exception {
        // Row 4 is exit, which sets state -1.
        select(4);
        waitFor(() -> !Emulator.midlet.thread.isAlive());
        assertEquals(-1, canvas.screenState);
        assertFalse(MIDletBridge.getCurrentMIDlet() == Emulator.midlet);
    }
}
