package unnamed;

/**
 * Records each key in the canvas arrays: keyStates while held, keyFlags from its press until the
 * controller reads it.
 */
public final class InputHandler {

    public MainCanvas canvas;

    public InputHandler(MainCanvas canvas) {
        System.out.println("Init Input....");
        this.canvas = canvas;
    }

    public final void handleKey(int keyCode, boolean pressed) {
        // Arrow, select and soft keys send negative codes; they are kept at index -code, below the
        // digits at 48 to 57.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // Codes must be below the arrays' length. A release clears keyStates but not keyFlags, so
        // even a quick tap is still seen once.
        canvas.keyStates[keyCode] = pressed;
        if (pressed) {
            canvas.keyFlags[keyCode] = true;
        }
    }
}
