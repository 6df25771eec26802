import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The suite jar running in MicroEmulator's headless host, and the game's canvas driven through its own handlers.
 * The game's fields stay private: state, score and items are read by reflection.
 */
final class GameHost {

    static final int MENU = 1, GAME = 2, ABOUT = 3, CONFIRM = 4, PAUSED = 7;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int RED = 0xff0000;

    final MIDlet midlet;
    final Canvas canvas;
    final int width, height;

    private GameHost(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.width = canvas.getWidth();
        this.height = canvas.getHeight();
    }

    /** Opens the suite jar as a phone of width x height and waits for the main menu. */
    static GameHost start(int width, int height) throws Exception {
        // The jar path comes from the suite.jar system property, which the test run has to set.
        Headless.main(new String[] {"--resizableDevice", "" + width, "" + height, System.getProperty("suite.jar")});
        // One-element holder because the lambda below can only capture effectively final locals.
        final Canvas[] canvas = new Canvas[1];
        waitFor("the MIDlet shows its canvas", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // There is no current MIDlet until the host has started one, and its display may show
            // something other than a canvas at first.
            Object current = m == null ? null : Display.getDisplay(m).getCurrent();
            if (current instanceof Canvas) canvas[0] = (Canvas) current;
            return canvas[0] != null;
        });
        GameHost host = new GameHost(MIDletBridge.getCurrentMIDlet(), canvas[0]);
        // Having a canvas is not enough: state only becomes MENU once loading has finished.
        waitFor("LoadingTask reaches the menu", () -> host.state() == MENU);
        return host;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms for up to 10 seconds. An exception thrown by the condition ends the
        // wait at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            Thread.sleep(5);
        }
    }

    void key(int keyCode) throws Exception {
        // getMethod sees only public methods, so the game's canvas must declare its handlers
        // public or this throws.
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
    }

    void keyRepeated(int keyCode) throws Exception {
        canvas.getClass().getMethod("keyRepeated", int.class).invoke(canvas, keyCode);
    }

    void press(int x, int y) throws Exception {
        canvas.getClass().getMethod("pointerPressed", int.class, int.class).invoke(canvas, x, y);
    }

    void release(int x, int y) throws Exception {
        canvas.getClass().getMethod("pointerReleased", int.class, int.class).invoke(canvas, x, y);
    }

    /** Taps the screen point of item i of the current screen. */
    void tap(int i) throws Exception {
        int[] p = point(i);
        press(p[0], p[1]);
        release(p[0], p[1]);
    }

    /** The screen point at the middle of item i; on a portrait screen buffer (x, y) is screen (width - y, x). */
    int[] point(int i) throws Exception {
        // Each item is read through its int fields x, y, width and height, which are in buffer
        // coordinates.
        Object item = items()[i];
        int x = field(item, "x") + field(item, "width") / 2, y = field(item, "y") + field(item, "height") / 2;
        // On 360x640, buffer point (100, 50) becomes screen point (310, 100).
        return width > height ? new int[] {x, y} : new int[] {width - y, x};
    }

    int state() throws Exception {
        return field("state");
    }

    /** A private int field of the game's canvas. */
    int field(String name) throws Exception {
        return field(canvas, name);
    }

    /** What the canvas paints, as RGB by rows: two paints alike, so not one caught while the game redraws its buffer. */
    int[] screen() throws Exception {
        // At most 51 paints. If no two in a row match, the last one is returned anyway.
        int[] last = paint();
        for (int tries = 0; tries < 50; tries++) {
            int[] next = paint();
            if (Arrays.equals(last, next)) break;
            last = next;
        }
        return last;
    }

    private int[] paint() throws Exception {
        Image image = Image.createImage(width, height);
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        // Drops alpha so pixels compare equal to plain RGB values such as RED.
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
        return rgb;
    }

    /** Index of the first pixel of that colour, or -1. */
    int first(int color) throws Exception {
        int[] rgb = screen();
        for (int i = 0; i < rgb.length; i++) if (rgb[i] == color) return i;
        return -1;
    }

    /** Index of the item of the current screen that is painted red, or -1. */
    int highlighted() throws Exception {
        int pixel = first(RED);
        if (pixel < 0) return -1;
        int x = pixel % width, y = pixel / width;
        // Inverse of point(): on 360x640, screen (310, 100) becomes buffer (100, 50).
        int bufferX = width > height ? x : y, bufferY = width > height ? y : width - x;
        Object[] items = items();
        for (int i = 0; i < items.length; i++) {
            int top = field(items[i], "y");
            // Rows are bounded on both sides but x only by the left edge, so the first item in
            // array order that covers the row wins.
            if (bufferY >= top && bufferY <= top + field(items[i], "height") && bufferX >= field(items[i], "x")) return i;
        }
        return -1;
    }

    void waitForHighlight(int i) throws Exception {
        waitFor("item " + i + " is highlighted", () -> highlighted() == i);
    }

    /** Back to the main menu through the game's own screens. */
    void toMenu() throws Exception {
        // A No on the confirm screen can return to the pause screen, so one step may not reach the
        // menu. States not listed are left as they are.
        for (int tries = 0; tries < 5 && state() != MENU; tries++) {
            switch (state()) {
                case GAME: key(RIGHT_SOFT); break;
                case PAUSED: tap(2); break;
                case ABOUT: key(FIRE); break;
                case CONFIRM: tap(1); break;
            }
        }
        waitFor("the menu is back", () -> state() == MENU);
    }

    private Object[] items() throws Exception {
        // getDeclaredField looks only at the canvas's own class, not its superclasses.
        Field f = canvas.getClass().getDeclaredField("items");
        f.setAccessible(true);
        return (Object[]) f.get(canvas);
    }

    private static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }
}
