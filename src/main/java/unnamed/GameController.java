/*
 * Runs every screen of a three-lane dodging game from per-frame paint calls. Each paint method
 * takes the frame time from tick, draws through the shared Renderer and GameData, then polls the
 * latched key flags. It leaves its screen through changeScreen, which resets the screen timer and
 * the wipe and drops pending presses. The constructor must load the sounds, the newline-separated
 * string table and the image sheets before any screen is painted. During play, paintGame moves the
 * player and the obstacles in thousandths of a world unit and counts crashes and passes, then
 * drawGame projects road, posts, obstacles and player far to near.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The screens and the game: each paint method draws its screen, reads the keys that leave it and
 * advances by the time elapsed since the last frame.
 */
public final class GameController {

    // The world: the road lies at GROUND, ROAD either side of the middle, seen from NEAR to FAR.
    private static final int GROUND = -200;
    /**
     * The road spans x from -ROAD to ROAD, and lane n is centred at (n - 1) * LANE: -100, 0 and
     * 100.
     */
    private static final int ROAD = 150;
    private static final int LANE = 100;
    /**
     * The player stands at z = 0, so NEAR lies behind the player; a passed obstacle is kept and
     * drawn until its z drops below NEAR.
     */
    private static final int NEAR = -300;
    private static final int FAR = 2000;
    /**
     * Stripe depth; the grey colours alternate, so the pattern repeats every 2 * STRIPE.
     */
    private static final int STRIPE = 100;
    /**
     * travelled wraps at POST_GAP units, and 400 is a multiple of 2 * STRIPE = 200, so neither the
     * posts nor the stripes jump at the wrap.
     */
    private static final int POST_GAP = 400;
    /**
     * Length of the wipe in milliseconds.
     */
    private static final int TRANSITION = 300;

    public String version;
    public GameData gameData;
    public Renderer renderer;
    public SoundManager sound;
    public String[] strings;
    public MainCanvas canvas;
    public int lives;
    public int score;
    public int level;
    /**
     * Obstacles passed on this level; the level ends at 5 + 5 * level, for example 10 on level 1.
     */
    public int passed;
    // Positions and distances are kept in thousandths of a world unit, so that short frames still
    // move them.
    public int playerX;
    /**
     * Kept modulo POST_GAP * 1000, so it drives only the scrolling and is not the total distance.
     */
    public int travelled;
    /**
     * Milliseconds since the last spawn; an obstacle comes at 1200, and a negative value delays
     * it.
     */
    public int spawnTimer;
    // Each obstacle is {z, lane, kind}; the farthest is last.
    public Vector obstacles = new Vector();
    /**
     * Set at construction, so the first tick may be long, but tick caps it.
     */
    private long lastTick = System.currentTimeMillis();
    private Random random = new Random();

    /**
     * GameData is made first because the Renderer and the SoundManager both take it; a missing
     * resource ends construction with the IOException.
     */
    public GameController(MainCanvas canvas) throws IOException {
        System.out.println("Init Game....");
        this.canvas = canvas;
        gameData = new GameData(canvas);
        renderer = new Renderer(canvas, gameData);
        sound = new SoundManager(gameData);
        // A crash is never cut by a pass or a menu move.
        sound.loadSound(1, "/menu.wav", 1);
        // Ids 1 to 4 are the ones playSound is given below: a menu move, a pass, a completed level
        // and a crash.
        sound.loadSound(2, "/pass.wav", 2);
        sound.loadSound(3, "/level.wav", 3);
        sound.loadSound(4, "/crash.wav", 4);
        canvas.input = new InputHandler(canvas);
        // The screens index this table by number, so the order of the file's lines is part of the
        // code.
        String text = new String(gameData.loadResource("/strings.txt"), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        // Only text followed by '\n' becomes a line, so the last line needs a trailing newline to
        // be kept.
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            lines.addElement(text.substring(start, end));
        }
        strings = new String[lines.size()];
        lines.copyInto(strings);
        // The sheet holds the player and two obstacle kinds; the icon sheet is drawn by cells.
        gameData.loadImages(new String[] {"/sprites.png", "/post.png", "/icons.png"}, new int[] {3, 1, 1});
    }

    // Milliseconds since the last frame; a longer gap (another screen, a pause) counts as one short frame.
    private int tick() {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - lastTick);
        lastTick = now;
        // Example: a 250 ms gap returns 100, so on level 1 an obstacle moves 60 units instead of
        // 150.
        return elapsed > 100 ? 100 : elapsed;
    }

    // Whether the key was pressed since the last read; negative device codes sit at index -code.
    private boolean pressed(int keyCode) {
        // Clearing the flag makes each press count once; a second read returns false until the key
        // is pressed again.
        int k = keyCode < 0 ? -keyCode : keyCode;
        boolean was = canvas.keyFlags[k];
        canvas.keyFlags[k] = false;
        return was;
    }

    private boolean anyKey() {
        boolean any = false;
        // The loop does not stop at the first set flag, because every flag must be cleared.
        for (int k = 0; k < canvas.keyFlags.length; k++) {
            any |= canvas.keyFlags[k];
            canvas.keyFlags[k] = false;
        }
        return any;
    }

    // Keys pressed on the old screen are dropped, so they do not act on the new one.
    private void changeScreen(int state) {
        canvas.screenState = state;
        canvas.stateTimer = 0;
        // Starts the wipe that paintTransition counts down to zero.
        canvas.transition = TRANSITION;
        anyKey();
    }

    /**
     * Only per-level state is reset; score and lives carry over, and the game goes to the
     * get-ready screen (state 8).
     */
    private void startLevel(int next) {
        level = next;
        passed = 0;
        playerX = 0;
        spawnTimer = 0;
        obstacles.removeAllElements();
        changeScreen(8);
    }

    public final void paintTransition() {
        canvas.transition -= tick();
        if (canvas.transition < 0) {
            canvas.transition = 0;
        }
        Graphics g = gameData.graphics;
        g.setClip(0, 0, gameData.screenWidth, gameData.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, gameData.screenWidth, gameData.screenHeight);
        g.setColor(0x102060);
        // The wipe grows as the time runs out: at transition 150 of 300 it covers half the width,
        // and at 0 the full width; multiplying before dividing keeps the integer precision.
        g.fillRect(0, 0, gameData.screenWidth * (TRANSITION - canvas.transition) / TRANSITION, gameData.screenHeight);
    }

    // The text screens: a title in the given style, two plain lines and the soft-key labels (-1: none).
    private void page(int style, String title, String line1, String line2, int left, int right) {
        Graphics g = gameData.graphics;
        g.setClip(0, 0, gameData.screenWidth, gameData.screenHeight);
        g.setColor(0x102060);
        g.fillRect(0, 0, gameData.screenWidth, gameData.screenHeight);
        g.setColor(0xffc020);
        // The style bits are ORed with the anchor into one flags word for drawText.
        renderer.drawText(title, gameData.centerX, gameData.screenHeight / 6, style | Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        renderer.drawText(line1, gameData.centerX, gameData.centerY, 0x20000 | Graphics.HCENTER | Graphics.TOP);
        // The second line sits one font height plus 4 pixels below the first.
        renderer.drawText(line2, gameData.centerX, gameData.centerY + gameData.fontHeight + 4, 0x20000 | Graphics.HCENTER | Graphics.TOP);
        softLabels(left, right);
    }

    private void softLabels(int left, int right) {
        gameData.graphics.setColor(0xffffff);
        // left and right index strings; a negative value draws no label.
        if (left >= 0) {
            renderer.drawText(strings[left], 2, gameData.screenHeight - 2, 0x20000 | Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right >= 0) {
            renderer.drawText(strings[right], gameData.screenWidth - 2, gameData.screenHeight - 2, 0x20000 | Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public final void paintTitle() {
        canvas.stateTimer += tick();
        // The prompt blinks every 500 ms: a timer of 1200 gives 2, which is even, so it is shown,
        // and 1700 gives 3, so it is hidden.
        page(0x80000, strings[0], canvas.stateTimer / 500 % 2 == 0 ? strings[1] : "", "", -1, -1);
        if (anyKey()) {
            changeScreen(13);
        }
    }

    public final void paintSoundPrompt() {
        // tick is called even where the time is unused, so lastTick stays current and the game's
        // first frame does not get the whole time spent on the menus.
        tick();
        page(0x40000, strings[2], "", "", 3, 4);
        // The left soft key turns sound on and the right one turns it off; either choice goes to
        // the menu.
        if (pressed(-6)) {
            sound.volume = 100;
            changeScreen(2);
        } else if (pressed(-7)) {
            sound.volume = 0;
            changeScreen(2);
        }
    }

    public final void paintMenu() {
        tick();
        page(0x80000, strings[0], "", "", 38, -1);
        // canvas.counter is the cursor over these rows: 0 starts, 1 toggles sound (its label shows
        // the current setting), 2 is help, 3 is about and 4 exits.
        int[] items = {5, sound.volume > 0 ? 6 : 7, 8, 9, 10};
        for (int k = 0; k < items.length; k++) {
            gameData.graphics.setColor(k == canvas.counter ? 0xffc020 : 0xffffff);
            renderer.drawText(strings[items[k]], gameData.centerX, gameData.screenHeight / 3 + k * (gameData.fontHeight + 4),
                    (k == canvas.counter ? 0x40000 : 0x20000) | Graphics.HCENTER | Graphics.TOP);
        }
        if (pressed(-1) || pressed('2')) {
            // Adding length - 1 rather than subtracting 1 keeps the value non-negative: from 0 it
            // gives (0 + 4) % 5 = 4, the last row.
            canvas.counter = (canvas.counter + items.length - 1) % items.length;
            sound.playSound(1, 0, 1);
        } else if (pressed(-2) || pressed('8')) {
            canvas.counter = (canvas.counter + 1) % items.length;
            sound.playSound(1, 0, 1);
        } else if (pressed(-5) || pressed(-6) || pressed('5')) {
            if (canvas.counter == 0) {
                // A new game restores three lives and a zero score; startLevel resets the rest.
                lives = 3;
                score = 0;
                startLevel(1);
            } else if (canvas.counter == 1) {
                sound.volume = sound.volume == 0 ? 100 : 0;
            } else if (canvas.counter == 2) {
                changeScreen(4);
            } else if (canvas.counter == 3) {
                changeScreen(5);
            } else {
                // MainPRG's render loop ends on -1 and destroys the MIDlet.
                canvas.screenState = -1;
            }
            // Turned off, the sound stops whatever is playing.
            sound.playSound(1, 0, 1);
        }
    }

    public final void paintGetReady() {
        canvas.stateTimer += tick();
        // The countdown shows 3 for stateTimer 0 to 999, 2 up to 1999 and 1 up to 2999; at 3000
        // the road starts.
        page(0x40000, strings[12] + level, strings[13], String.valueOf(3 - canvas.stateTimer / 1000), -1, -1);
        if (canvas.stateTimer >= 3000) {
            changeScreen(3);
        }
    }

    public final void paintGame() {
        int elapsed = tick();
        if (pressed(-6)) {
            // Pausing does not end this frame: the rest of paintGame still runs once.
            gameData.paused = true;
        } else if (pressed(-7)) {
            // The return skips moving and drawing, so nothing advances behind the quit prompt.
            changeScreen(11);
            return;
        }
        // Held states, not flags, so steering lasts while the key is down; indices 3 and 4 hold
        // codes -3 and -4.
        if (canvas.keyStates[3] || canvas.keyStates['4']) {
            // 300 thousandths per ms is 300 units a second; the clamp keeps the player 30 units
            // inside each edge, at -120000 to 120000.
            playerX = Math.max(playerX - 300 * elapsed, (30 - ROAD) * 1000);
        }
        if (canvas.keyStates[4] || canvas.keyStates['6']) {
            playerX = Math.min(playerX + 300 * elapsed, (ROAD - 30) * 1000);
        }
        // Faster on each level; the road scrolls with the distance.
        int step = (500 + 100 * level) * elapsed;
        travelled = (travelled + step) % (POST_GAP * 1000);
        spawnTimer += elapsed;
        if (spawnTimer >= 1200) {
            spawnTimer = 0;
            // Each obstacle starts at FAR and all move by the same step, so appending keeps the
            // farthest one last.
            obstacles.addElement(new int[] {FAR * 1000, random.nextInt(3), 1 + random.nextInt(2)});
        }
        // The loop runs backwards, so removeElementAt(k) does not shift an element that has not
        // been seen yet.
        for (int k = obstacles.size() - 1; k >= 0; k--) {
            int[] obstacle = (int[]) obstacles.elementAt(k);
            int z = obstacle[0];
            obstacle[0] -= step;
            // Comparing the old z with the new one judges each obstacle exactly once, on the frame
            // it crosses z = 0.
            if (z > 0 && obstacle[0] <= 0) {
                // It reaches the player: in the player's lane it crashes, otherwise it is passed.
                if (Math.abs(playerX / 1000 - (obstacle[1] - 1) * LANE) < 60) {
                    lives--;
                    // A crashed obstacle disappears at once; a passed one stays on the list until
                    // it falls behind NEAR.
                    obstacles.removeElementAt(k);
                    sound.playSound(4, 0, 1);
                } else {
                    score += 10;
                    passed++;
                    sound.playSound(2, 0, 1);
                }
            } else if (obstacle[0] < NEAR * 1000) {
                obstacles.removeElementAt(k);
            }
        }
        drawGame();
        softLabels(19, 20);
        // Lives are checked first, so losing the last life ends the game even on the frame that
        // completes the level.
        if (lives <= 0) {
            changeScreen(6);
        } else if (passed >= 5 + 5 * level) {
            sound.playSound(3, 0, 1);
            changeScreen(7);
        }
    }

    // Projects a world point into the renderer's vertex i.
    private void vertex(int i, int x, int y, int z) {
        // projectPoint leaves its result in screenX and screenY; it is copied into slot i of the
        // polygon arrays.
        renderer.projectPoint(x, y, z);
        renderer.xs[i] = renderer.screenX;
        renderer.ys[i] = renderer.screenY;
    }

    // A stretch of road from zNear to zFar, in the order buildEdges expects: far left, far right,
    // near right, near left.
    private void roadQuad(int zNear, int zFar) {
        vertex(0, -ROAD, GROUND, zFar);
        vertex(1, ROAD, GROUND, zFar);
        vertex(2, ROAD, GROUND, zNear);
        vertex(3, -ROAD, GROUND, zNear);
    }

    private void drawGame() {
        Graphics g = gameData.graphics;
        int width = gameData.screenWidth;
        int height = gameData.screenHeight;
        g.setClip(0, 0, width, height);
        // The screen y of the road's far end is the horizon: sky above it, grass below, and the
        // road is drawn over both.
        renderer.projectPoint(0, GROUND, FAR);
        int horizon = renderer.screenY;
        g.setColor(0x4080ff);
        g.fillRect(0, 0, width, horizon);
        g.setColor(0x208020);
        g.fillRect(0, horizon, width, height - horizon);
        // As travelled grows, the shift grows and the stripes start further back, so they move
        // towards the viewer; the parity of n keeps each stripe's colour.
        int shift = travelled / 1000 % (2 * STRIPE);
        for (int z = NEAR - shift, n = 0; z < FAR; z += STRIPE, n++) {
            g.setColor(n % 2 == 0 ? 0x606060 : 0x707070);
            // The far edge is clamped to FAR, so the last stripe ends at the horizon.
            roadQuad(z, Math.min(z + STRIPE, FAR));
            renderer.fillPolygon(0, 3);
        }
        g.setColor(0xffffff);
        roadQuad(NEAR, FAR);
        renderer.drawPolygonOutline(0, 3);
        // Far to near, so that nearer things cover farther ones.
        for (int z = FAR - travelled / 1000; z > NEAR; z -= POST_GAP) {
            for (int side = -1; side <= 1; side += 2) {
                // Each post stands 40 units outside the road edge, on both sides, and is 96 units
                // tall; the tile is fitted between the projected top and foot.
                renderer.projectPoint(side * (ROAD + 40), GROUND + 96, z);
                int top = renderer.screenY;
                renderer.projectPoint(side * (ROAD + 40), GROUND, z);
                renderer.drawSpriteTile(1, renderer.screenX, top, renderer.screenY);
            }
        }
        // The farthest obstacle is last in the list, so walking down draws far ones first.
        for (int k = obstacles.size() - 1; k >= 0; k--) {
            int[] obstacle = (int[]) obstacles.elementAt(k);
            int x = (obstacle[1] - 1) * LANE;
            renderer.projectPoint(x, GROUND + 64, obstacle[0] / 1000);
            int top = renderer.screenY;
            renderer.projectPoint(x, GROUND, obstacle[0] / 1000);
            // An obstacle is 64 units tall, and obstacle[2] picks its frame.
            renderer.drawScaledTile(0, obstacle[2], renderer.screenX, top, renderer.screenY, 0);
        }
        // The player stands at z = 0 with its feet on the road, anchored at the bottom centre.
        renderer.projectPoint(playerX / 1000, GROUND, 0);
        gameData.drawFrame(0, 0, renderer.screenX, renderer.screenY, Graphics.BOTTOM | Graphics.HCENTER);
        // drawFrame leaves the clip on the frame, so the clip is widened again before the status
        // line.
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        renderer.drawText(strings[14] + score, 2, 2, 0x20000 | Graphics.LEFT | Graphics.TOP);
        renderer.drawText(strings[12] + level, width - 2, 2, 0x20000 | Graphics.RIGHT | Graphics.TOP);
        // One icon per life, 18 pixels apart, below the score line.
        for (int k = 0; k < lives; k++) {
            renderer.drawShadowedBox(2, 1, 2 + k * 18, gameData.fontHeight + 4, 1);
        }
        g.setClip(0, 0, width, height);
    }

    public final void paintLevelComplete() {
        canvas.stateTimer += tick();
        page(0x40000, strings[15], strings[12] + level, strings[14] + score, -1, -1);
        // Any key or three seconds moves on; startLevel keeps the score and the lives.
        if (anyKey() || canvas.stateTimer >= 3000) {
            startLevel(level + 1);
        }
    }

    public final void paintGameOver() {
        tick();
        page(0x80000, strings[16], strings[14] + score, "", -1, -1);
        if (anyKey()) {
            changeScreen(2);
        }
    }

    public final void paintQuitPrompt() {
        tick();
        page(0x40000, strings[17], "", "", 3, 4);
        // Yes goes to the menu. No returns to the road with the obstacles and the position
        // unchanged.
        if (pressed(-6)) {
            changeScreen(2);
        } else if (pressed(-7)) {
            changeScreen(3);
        }
    }

    public final void paintHelp() {
        tick();
        page(0x40000, strings[8], "", "", -1, 11);
        gameData.graphics.setColor(0xffffff);
        // The help text names the device's own keys from the canvas labels, and style 0x100000
        // wraps it to the screen.
        renderer.drawText(strings[23] + canvas.keyLabel(-3) + ", " + canvas.keyLabel(-4) + strings[24] + canvas.keyLabel(-1)
                + ", " + canvas.keyLabel(-2) + ", " + canvas.keyLabel(-5) + ".", gameData.centerX, gameData.screenHeight / 3,
                0x100000 | Graphics.HCENTER | Graphics.TOP);
        if (pressed(-7)) {
            changeScreen(2);
        }
    }

    public final void paintAbout() {
        tick();
        page(0x40000, strings[0], strings[21] + version, strings[22], -1, 11);
        if (pressed(-7)) {
            changeScreen(2);
        }
    }

    // Drawn over the frozen game; the time spent here is not counted.
    public final void paintPaused() {
        tick();
        // drawGame only draws, so the frozen scene stays as paintGame left it.
        drawGame();
        gameData.graphics.setColor(0xffc020);
        renderer.drawText(strings[18], gameData.centerX, gameData.screenHeight / 3, 0x40000 | Graphics.HCENTER | Graphics.TOP);
        gameData.graphics.setColor(0xffffff);
        renderer.drawText(strings[1], gameData.centerX, gameData.centerY, 0x20000 | Graphics.HCENTER | Graphics.TOP);
        // anyKey also clears the key, so the key that resumes does not act in the game.
        if (anyKey()) {
            gameData.paused = false;
        }
    }
}
