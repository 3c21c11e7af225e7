package unnamed;

import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;

import Lanrivan.MainPRG;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, once per test JVM, and drives it by the
 * device's buttons as the emulator's keyboard does.
 */
public final class Emulator {

    public static MainPRG midlet;
    public static MainCanvas canvas;
    public static GameController controller;

    public static synchronized void start() throws Exception {
        // One MIDlet serves every test class in the JVM; later calls return at once.
        if (midlet != null) {
            return;
        }
        // The system class loader lets the test and the MIDlet share classes; the manifest gives
        // the suite's attributes, as the jar does.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
                "Lanrivan.MainPRG"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainPRG);
        midlet = (MainPRG) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        controller = canvas.controller;
        // Screen 12 is the title, the first screen after start.
        waitFor(() -> canvas.isShown() && canvas.screenState == 12);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s, polling every 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen state " + (canvas == null ? "-" : canvas.screenState));
            }
            Thread.sleep(5);
        }
    }

    public static J2SEButton button(String name) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                return button;
            }
        }
        // A name the device lacks fails at once rather than pressing nothing.
        throw new IllegalArgumentException(name);
    }

    public static void hold(String name, boolean down) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        if (down) {
            input.buttonPressed(button(name), '\0');
        } else {
            input.buttonReleased(button(name), '\0');
        }
        // The emulator sends a release 50 ms late; a press before it would count as a repeat.
        Thread.sleep(120);
    }

    public static void press(String name) throws InterruptedException {
        hold(name, true);
        hold(name, false);
    }

    // The screen as last painted, as 0xRRGGBB.
    public static int pixel(int x, int y) {
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off.
        return rgb[0] & 0xffffff;
    }
}
