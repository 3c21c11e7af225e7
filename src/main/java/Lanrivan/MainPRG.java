/*
 * Builds the canvas, its controller and the game data once in the constructor, then starts a
 * worker thread whose run loop drives all painting. The loop puts the canvas in state 1 and
 * repaints repeatedly until the canvas state becomes -1, then calls destroyApp. startApp shows the
 * canvas, and pauseApp clears the display and marks the game data paused so that the canvas paints
 * its paused view.
 */
package Lanrivan;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import unnamed.GameController;
import unnamed.GameData;
import unnamed.MainCanvas;

public class MainPRG extends MIDlet implements Runnable {

    public Display display;
    public static boolean debugLogging = false;
    public MainCanvas canvas;
    public GameData gameData;
    public Thread thread;

    public MainPRG() {
        System.out.println("MainPRG....");
        try {
            if (canvas == null) {
                display = Display.getDisplay(this);
                canvas = new MainCanvas();
                // The controller is attached before the thread starts, because both run and
                // MainCanvas.paint dereference canvas.controller.
                canvas.controller = new GameController(canvas);
                canvas.controller.version = getAppProperty("MIDlet-Version");
                // gameData is whatever the GameController constructor created, and it is shared
                // with the canvas through the controller.
                gameData = canvas.controller.gameData;
            }
            if (thread == null) {
                System.out.println("Creating Thread....");
                thread = new Thread(this);
                System.out.println("Starting Thread....");
                thread.start();
                System.out.println("Priority Thread to MAX....");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void startApp() {
        try {
            // A short tone is played through the media Manager; any failure is ignored so that
            // startup still shows the canvas.
            Manager.playTone(1, 1, 1);
        } catch (Exception err) {
        }

        System.out.println("StartApp....");
        try {
            display.setCurrent(canvas);
        } catch (Exception exception) {
        }
    }

    @Override
    public void run() {
        try {
            System.out.println("Thread Started....");
            // The controller is set in the constructor before this thread starts, so this wait is
            // normally passed at once.
            while (canvas.controller == null) {
                System.out.println("Initializing....");
            }
            // State 1 makes the next paint clear the screen to black and switch the canvas to the
            // title state 12.
            canvas.screenState = 1;
            // repaintCanvas blocks in serviceRepaints until each paint has finished, and yield
            // lets other threads run between frames.
            while (canvas.screenState != -1) {
                Thread.yield();
                canvas.repaintCanvas();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // This is reached both when the state becomes -1 and after an exception escapes the loop,
        // and it ends the MIDlet.
        destroyApp(false);
    }

    @Override
    public void pauseApp() {
        try {
            System.out.println("Pause.... 1");
            if (display != null) {
                display.setCurrent(null);
            }
            System.out.println("Pause.... 2");
            if (gameData != null) {
                // The paused flag makes MainCanvas.paint draw the paused screen ahead of every
                // screen state, though an active transition still takes precedence.
                gameData.paused = true;
            }
            System.out.println("Pause.... 3");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
        System.out.println("Destroy....");
        notifyDestroyed();
    }

    public static void quitApp() {
        System.out.println("Quit....");
    }

    public void exitApp() {
        System.out.println("Exit....");
        notifyDestroyed();
    }
}
