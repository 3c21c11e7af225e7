/*
 * Checks drawing by reading pixels back from an off-screen image. Before each test a fresh
 * GameData and Renderer are bound to a black image of the screen's size. Each test draws in a red
 * colour and measures the result with bounds. The text tests use drawText's style bits: 0x20000
 * plain with a shadow, 0x40000 gradient, 0x80000 stretched and 0x100000 wrapped. The frame test
 * uses loadImages, drawFrame and drawScaledTile; the last two tests act on the running controller
 * and canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.canvas;
import static unnamed.Emulator.controller;
import static unnamed.Emulator.waitFor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameData as Renderer joins it: text styles, frames, a size change and hiding, in the running
 * MIDlet; drawing tests go to an image of the screen's size.
 */
public class GameDataTest {

    private GameData data;
    private Renderer renderer;
    private Image image;
    private Graphics g;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    /**
     * Both objects share one Graphics on the image, so nothing drawn here reaches the device
     * screen.
     */
    @Before
    public void blackImage() {
        data = new GameData(canvas);
        renderer = new Renderer(canvas, data);
        image = Image.createImage(data.screenWidth, data.screenHeight);
        g = image.getGraphics();
        data.graphics = g;
        renderer.graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, data.screenWidth, data.screenHeight);
    }

    // {top, bottom, left, right} of the pixels with any red in x0..x1, or {-1, -1, -1, -1}.
    private int[] bounds(int x0, int x1) {
        // The whole image is read once; x0 and x1 form an inclusive column range.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int[] box = {-1, -1, -1, -1};
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = x0; x <= x1; x++) {
                // A pixel counts when its red channel is above 0x20, so black and near-black are
                // ignored.
                if ((rgb[y * image.getWidth() + x] & 0xff0000) > 0x200000) {
                    // Rows are scanned top down, so the top is set once and the bottom keeps
                    // moving; left and right take the minimum and maximum x.
                    box[0] = box[0] < 0 ? y : box[0];
                    box[1] = y;
                    box[2] = box[2] < 0 || x < box[2] ? x : box[2];
                    box[3] = Math.max(box[3], x);
                }
            }
        }
        return box;
    }

    @Test
    public void shadowGradientAndStretchedTextLandOnTheScreen() {
        g.setColor(0xff0000);
        renderer.drawText("Lane", 10, 10, 0x20000 | Graphics.LEFT | Graphics.TOP);
        // Columns 0 to 59 hold only the first text, which starts at x = 10.
        int[] plain = bounds(0, 59);
        assertTrue(plain[0] >= 10 && plain[1] < 10 + data.fontHeight);
        // The shadow lies one pixel right of and below the text, in black.
        int[] rgb = new int[1];
        // The pixel just past the text's lowest and rightmost red pixel must be black.
        image.getRGB(rgb, 0, 1, plain[3] + 1, plain[1] + 1, 1, 1);
        assertEquals(0, rgb[0] & 0xffffff);

        // Dark red has no green, so any green found can only come from the blend towards white.
        g.setColor(0x800000);
        renderer.drawText("Lane", 70, 10, 0x40000 | Graphics.LEFT | Graphics.TOP);
        int[] gradient = bounds(60, 119);
        assertTrue(gradient[0] >= 10);
        // Past the text's middle the colour moves towards white, so green appears.
        image.getRGB(rgb = new int[60 * data.fontHeight], 0, 60, 60, 10, 60, data.fontHeight);
        boolean brightened = false;
        for (int k = 0; k < rgb.length; k++) {
            brightened |= (rgb[k] & 0xff00) != 0;
        }
        assertTrue(brightened);

        g.setColor(0xff0000);
        renderer.drawText("Lane", 130, 10, 0x80000 | Graphics.LEFT | Graphics.TOP);
        int[] stretched = bounds(120, data.screenWidth - 1);
        // The stretched text must be more than one and a half times as tall as the plain one.
        assertTrue(stretched[1] - stretched[0] > (plain[1] - plain[0]) * 3 / 2);
    }

    /**
     * The timeout ends the test if the wrapping loop never finishes.
     */
    @Test(timeout = 10000)
    public void wordWrapBreaksLongTextIntoLinesThatFitTheScreen() {
        g.setColor(0xff0000);
        int breaks = renderer.drawText(controller.strings[24], data.centerX, 0, 0x100000 | Graphics.HCENTER | Graphics.TOP);
        assertTrue(breaks >= 2);
        int[] box = bounds(0, data.screenWidth - 1);
        // The lowest red row must fall inside line number breaks, between breaks * fontHeight and
        // (breaks + 1) * fontHeight - 1.
        assertTrue(box[1] >= breaks * data.fontHeight && box[1] < (breaks + 1) * data.fontHeight);
        assertTrue(box[2] >= 0 && box[3] < data.screenWidth);

        // A word wider than the line, starting the second line, is cut where the line ends.
        blackImage();
        g.setColor(0xff0000);
        String word = "LaneRunnerLaneRunnerLaneRunnerLaneRunnerLaneRunnerLaneRunner";
        assertTrue(data.stringWidth(word) > data.screenWidth);
        breaks = renderer.drawText("Lane Runner " + word, 0, 0, 0x100000 | Graphics.LEFT | Graphics.TOP);
        assertTrue(breaks >= 2);
        box = bounds(0, data.screenWidth - 1);
        assertTrue(box[1] >= breaks * data.fontHeight && box[1] < (breaks + 1) * data.fontHeight);
    }

    @Test
    public void aFrameIsDrawnAloneWholeOrSqueezed() throws Exception {
        data.loadImages(new String[] {"/sprites.png"}, new int[] {3});
        // Three frames of 32 make a sheet 96 wide, so frame 1 starts 32 pixels in.
        assertEquals(32, data.frameWidths[1]);
        assertEquals(32, data.frameOffsetX[1]);
        data.drawFrame(0, 1, 40, 10, Graphics.TOP | Graphics.HCENTER);
        int[] frame = bounds(0, 89);
        assertEquals(10, frame[0]);
        assertEquals(41, frame[1]);
        // HCENTER at x = 40 with width 32 puts the left edge at 24 and the right at 55; rows 10 to
        // 41 give a height of 32.
        assertEquals(24, frame[2]);
        assertEquals(55, frame[3]);
        // The same frame is fitted between rows 10 and 20 at x = 130, where the whole frame would
        // have been 32 tall.
        renderer.drawScaledTile(0, 1, 130, 10, 20, 0);
        int[] squeezed = bounds(90, data.screenWidth - 1);
        assertTrue(squeezed[0] >= 10 && squeezed[1] <= 20);
        assertTrue(squeezed[3] - squeezed[2] < 20);
    }

    @Test
    public void aSizeChangeRereadsTheSizeAndTheRoadStillFills() throws Exception {
        // Puts the running game on the road with lives left and no spawns.
        controller.lives = 3;
        controller.level = 1;
        controller.spawnTimer = -1000000;
        canvas.screenState = 3;
        Renderer old = controller.renderer;
        // A wrong height is set first, so the reread can be seen.
        controller.gameData.screenHeight = 100;
        canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
        assertEquals(canvas.getHeight(), controller.gameData.screenHeight);
        assertEquals(canvas.getHeight() / 2, controller.gameData.centerY);
        assertNotSame(old, controller.renderer);
        // The new renderer's scanline table is sized from the height plus 2.
        assertEquals(canvas.getHeight() + 2, controller.renderer.leftX.length);
        Thread.sleep(300);
        // The nearest stripe of road covers the bottom row.
        int bottom = Emulator.pixel(canvas.getWidth() / 4, canvas.getHeight() - 1);
        // With the new renderer the nearest road stripe reaches the bottom row, at a quarter of
        // the width.
        assertTrue(Integer.toHexString(bottom), bottom == 0x606060 || bottom == 0x707070);
        // The render thread still runs after the size change.
        assertTrue(Emulator.midlet.thread.isAlive());
    }

    @Test
    public void hidingTheCanvasPausesTheGameAndShowingItReleasesHeldKeys() throws Exception {
        Display display = Display.getDisplay(Emulator.midlet);
        // Showing another screen hides the canvas, and the game must pause.
        display.setCurrent(new Form("Call"));
        waitFor(() -> controller.gameData.paused);
        // A held right key is faked; showing the canvas again must clear it.
        canvas.keyStates[4] = true;
        display.setCurrent(canvas);
        waitFor(() -> !canvas.keyStates[4]);
        Emulator.press("5");
        waitFor(() -> !controller.gameData.paused);
    }
}
