package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size, font, clip, colour, resources, images and their frame tables shared by the renderer,
 * the sounds and the screens.
 */
public final class GameData {

    public MainCanvas canvas;
    public Graphics graphics;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public Font font = Font.getDefaultFont();
    public int fontHeight = font.getHeight();
    /**
     * Field initialisers run in declaration order, so font must stay above fontHeight, and
     * fontHeight above halfFontHeight.
     */
    public int halfFontHeight = fontHeight >> 1;
    public int red;
    public int green;
    public int blue;
    public Image[] images;
    public int[] frameBase;
    public short[] frameWidths;
    public short[] frameHeights;
    public int[] frameOffsetX;
    public int[] frameOffsetY;
    public boolean paused = false;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public GameData(MainCanvas canvas) {
        System.out.println("Init Data....");
        this.canvas = canvas;
        readSize();
    }

    private void readSize() {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * One plain line: y is already the line's top, so only the horizontal part of flags is kept.
     */
    public final void drawString(String s, int x, int y, int flags) {
        int horizontal = flags & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        // Style bits such as 0x20000 and any vertical anchor are dropped; with no horizontal bit,
        // LEFT is used.
        graphics.drawString(s, x, y, (horizontal == 0 ? Graphics.LEFT : horizontal) | Graphics.TOP);
    }

    public final void beginClip() {
        // Only one clip is saved: a second beginClip before endClip overwrites it.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    public final void endClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void setColorComponents(int rgb) {
        // For example, 0xffc020 gives 255, 192 and 32.
        red = rgb >> 16 & 255;
        green = rgb >> 8 & 255;
        blue = rgb & 255;
    }

    public final byte[] loadResource(String name) throws IOException {
        InputStream stream = getClass().getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // read returns -1 at the end; a 0 also ends the loop.
        while ((count = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        stream.close();
        return bytes.toByteArray();
    }

    /**
     * Image i is a sheet of frameCounts[i] equal frames side by side; its frames start at
     * frameBase[i] in the frame tables.
     */
    public final void loadImages(String[] names, int[] frameCounts) throws IOException {
        int total = 0;
        for (int i = 0; i < names.length; i++) {
            total += frameCounts[i];
        }
        images = new Image[names.length];
        frameBase = new int[names.length];
        frameWidths = new short[total];
        frameHeights = new short[total];
        frameOffsetX = new int[total];
        frameOffsetY = new int[total];
        int frame = 0;
        for (int i = 0; i < names.length; i++) {
            images[i] = Image.createImage(names[i]);
            // Each frame takes one slot in the tables; with frame counts {3, 1, 1}, frameBase
            // becomes {0, 3, 4}.
            frameBase[i] = frame;
            // A 96-pixel sheet of 3 frames gives widths of 32 at offsets 0, 32 and 64; columns
            // left over by the division are never drawn.
            int width = images[i].getWidth() / frameCounts[i];
            for (int k = 0; k < frameCounts[i]; k++, frame++) {
                frameWidths[frame] = (short) width;
                frameHeights[frame] = (short) images[i].getHeight();
                frameOffsetX[frame] = k * width;
            }
        }
    }

    public final int imageWidth(int i) {
        return images[i].getWidth();
    }

    public final int imageHeight(int i) {
        return images[i].getHeight();
    }

    public final void drawImage(int i, int x, int y, int anchor) {
        graphics.drawImage(images[i], x, y, anchor);
    }

    /**
     * Draws frame alone by clipping to it; the clip stays set, as Renderer's tile draws leave
     * theirs.
     */
    public final void drawFrame(int i, int frame, int x, int y, int anchor) {
        int f = frameBase[i] + frame;
        int width = frameWidths[f];
        int height = frameHeights[f];
        if ((anchor & Graphics.HCENTER) != 0) {
            // For example, a 32-pixel frame anchored HCENTER at x 40 starts at 24.
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        graphics.setClip(x, y, width, height);
        // The sheet is shifted so the frame's cell lands at x, y, and the clip hides the other
        // cells.
        graphics.drawImage(images[i], x - frameOffsetX[f], y - frameOffsetY[f], Graphics.TOP | Graphics.LEFT);
    }

    // An incoming call hides the canvas: the game waits for a key once it is back.
    public final void onHide() {
        paused = true;
    }

    // Keys released while the canvas was hidden never arrive, so none is left held.
    public final void onShow() {
        for (int k = 0; k < canvas.keyStates.length; k++) {
            canvas.keyStates[k] = false;
        }
        for (int k = 0; k < canvas.actionStates.length; k++) {
            canvas.actionStates[k] = false;
        }
    }

    /**
     * The renderer's scanline tables are sized by the height, so it is made anew for the new size.
     */
    public final void onSizeChanged() {
        readSize();
        Renderer renderer = new Renderer(canvas, this);
        // The new renderer takes over the current Graphics.
        renderer.graphics = graphics;
        canvas.controller.renderer = renderer;
    }
}
