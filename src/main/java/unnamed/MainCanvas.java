/*
 * A full-screen canvas that dispatches painting on the integer screenState to the GameController's
 * paint methods. It forwards key presses to the input handler and forwards show, hide and
 * size-change events to the game data. The repaint loop in MainPRG calls repaintCanvas. paint
 * hands its Graphics object to both the game data and the renderer before any paint method runs.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas {

    public int screenState = 0;
    public int transition = 0;
    public int stateTimer = 0;
    public int counter = 0;
    public boolean[] keyStates = new boolean[300];
    public boolean[] keyFlags = new boolean[300];
    /**
     * Indexed by the result of getGameAction; an index outside the 20 slots throws, and the key
     * handlers' catch blocks swallow that exception.
     */
    public boolean[] actionStates = new boolean[20];
    public GameController controller;
    public InputHandler input;

    public MainCanvas() {
        System.out.println("Init Canv....");
    }

    public final void repaintCanvas() {
        // Only the rectangle given by the game data's screen size is repainted, and the call then
        // blocks until paint has run.
        repaint(0, 0, controller.gameData.screenWidth, controller.gameData.screenHeight);
        serviceRepaints();
    }

    @Override
    public final void paint(Graphics g) {
        if (controller.gameData == null) {
            return;
        }
        // State 1 lasts a single frame: it clears the screen to black, resets stateTimer and
        // switches to title state 12, so the title is drawn from the next frame on.
        if (screenState == 1) {
            screenState = 12;
            stateTimer = 0;
            g.setClip(0, 0, controller.gameData.screenWidth, controller.gameData.screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, controller.gameData.screenWidth, controller.gameData.screenHeight);
            return;
        }
        // The game data and the renderer both draw through this Graphics object, so it must be
        // refreshed on every paint before any paint method uses it.
        controller.gameData.graphics = g;
        controller.renderer.graphics = g;
        // The order sets priority: a nonzero transition beats the paused flag, and the paused flag
        // beats every screen state. Any state not listed here, such as 0, paints nothing.
        if (transition != 0) {
            controller.paintTransition();
        } else if (controller.gameData.paused) {
            controller.paintPaused();
        } else if (screenState == 3) {
            controller.paintGame();
        } else if (screenState == 2) {
            controller.paintMenu();
        } else if (screenState == 4) {
            controller.paintHelp();
        } else if (screenState == 5) {
            controller.paintAbout();
        } else if (screenState == 6) {
            controller.paintGameOver();
        } else if (screenState == 7) {
            controller.paintLevelComplete();
        } else if (screenState == 8) {
            controller.paintGetReady();
        } else if (screenState == 11) {
            controller.paintQuitPrompt();
        } else if (screenState == 12) {
            controller.paintTitle();
        } else if (screenState == 13) {
            controller.paintSoundPrompt();
        }
    }

    public final void sizeChanged(int i, int j) {
        try {
            if (controller != null && controller.gameData != null) {
                controller.gameData.onSizeChanged();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void keyReleased(int keyCode) {
        try {
            // input must already be set when keys arrive. If handleKey throws, the action state is
            // not updated and the exception is dropped.
            input.handleKey(keyCode, false);
            actionStates[getGameAction(keyCode)] = false;
        } catch (Exception exception) {
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            input.handleKey(keyCode, true);
            actionStates[getGameAction(keyCode)] = true;
        } catch (Exception exception) {
        }
    }

    public final String keyLabel(int keyCode) {
        // Codes -1 through -5 take their labels from the controller's string table; any other code
        // falls back to the platform's key name.
        if (keyCode == -1) {
            return controller.strings[138];
        }
        if (keyCode == -2) {
            return controller.strings[139];
        }
        if (keyCode == -3) {
            return controller.strings[34];
        }
        if (keyCode == -4) {
            return controller.strings[35];
        }
        if (keyCode == -5) {
            return controller.strings[38];
        } else {
            return getKeyName(keyCode);
        }
    }

    public final void showNotify() {
        // Show and hide events are both ignored until the controller and its game data exist.
        if ((controller != null) && (controller.gameData != null)) {
            controller.gameData.onShow();
        }
    }

    public final void hideNotify() {
        if ((controller != null) && (controller.gameData != null)) {
            controller.gameData.onHide();
        }
    }
}
