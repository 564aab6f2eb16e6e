package app.names;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The real MIDlet, booted once per test JVM in MicroEmulator's headless runner, and the user's
 * hands on it.
 */
public class Phone {
    /**
     * Static and set once, so every test class in the JVM drives the same MIDlet and sees what
     * earlier tests left behind.
     */
    static AllahsNames app;
    static GameEngine engine;

    interface Condition {
        boolean holds();
    }

    static synchronized void boot() {
        if (app == null) {
            // With the in-memory record store, saved records last only as long as this JVM.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "app.names.AllahsNames"});
            // Tests touch the display and the main screen's font, so both must exist before boot
            // returns.
            waitFor(() -> AllahsNames.instance != null && AllahsNames.instance.display.getCurrent() != null
                    && AllahsNames.instance.mainScreen.labelFont != null);
            app = AllahsNames.instance;
            engine = app.mainScreen;
        }
        // Runs on every boot, not only the first, so each test starts on the index.
        menu(app.indexCmd);
        waitFor(() -> current() == engine);
    }

    static void waitFor(Condition condition) {
        // A condition gets 10 seconds. On failure the message dumps the screen and the reader's
        // state to show where it stuck.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; the screen is " + current() + " " + GameEngine.currentChapter + " " + GameEngine.chapterReady + " " + GameEngine.finished);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Displayable current() {
        return app.display.getCurrent();
    }

    /** Chooses a menu command on the main screen. */
    static void menu(Command command) {
        // Delivered with the main screen as the source, as if the user chose it there.
        serially(() -> app.commandAction(command, engine));
    }

    /** Waits for the main screen to come back with a name laid out. */
    static void waitForName(int n) {
        waitFor(() -> current() == engine && GameEngine.chapterReady && GameEngine.currentChapter == n);
    }

    static void open(int n) {
        serially(() -> engine.openName(n));
        waitForName(n);
    }

    /** The text of the alert now shown, after waiting for one. */
    static String alertText() {
        waitFor(() -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    /** A field a screen keeps to itself, such as the Command its user presses. */
    static Object field(Object screen, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself. A field declared in a
            // superclass makes this throw.
            Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a screen's own command. */
    static void press(CommandListener screen, String command, Displayable on) {
        serially(() -> screen.commandAction((Command) field(screen, command), on));
    }

    static int key(int gameAction) {
        return engine.getKeyCode(gameAction);
    }

    /** Presses a key on the main screen. */
    static void keyPress(int gameAction) {
        serially(() -> engine.keyPressed(key(gameAction)));
    }

    static void tap(int x, int y) {
        serially(() -> engine.pointerPressed(x, y));
    }

    /**
     * Runs the action on the display's event thread, as the emulator delivers keys and commands,
     * after the paints already queued there.
     */
    static void serially(Runnable action) {
        // An array, so the lambda can set the flag that the test thread polls.
        boolean[] done = new boolean[1];
        app.display.callSerially(() -> {
            action.run();
            done[0] = true;
        });
        // Returns only after the action has run, so assertions see its effects. If the action
        // throws, the flag is never set and this times out after 10 seconds.
        waitFor(() -> done[0]);
    }

    /** Paints the main screen and returns what was drawn. */
    static Recorder paint() {
        Recorder g = new Recorder();
        serially(() -> engine.paint(g));
        return g;
    }

    /**
     * A Graphics that paints into an off-screen image and keeps the text drawn and the number of
     * glyphs.
     */
    static class Recorder extends Graphics {
        Vector<String> strings = new Vector<String>();
        int glyphs = 0;
        /**
         * Sized to the main screen, so drawing lands where it would on the display.
         */
        private final Graphics g = Image.createImage(engine.screenWidth, engine.screenHeight).getGraphics();

        public void setFont(Font f) {
            g.setFont(f);
        }

        public Font getFont() {
            return g.getFont();
        }

        public void setColor(int rgb) {
            g.setColor(rgb);
        }

        public void setClip(int x, int y, int w, int h) {
            g.setClip(x, y, w, h);
        }

        public void fillRect(int x, int y, int w, int h) {
            g.fillRect(x, y, w, h);
        }

        public void drawRect(int x, int y, int w, int h) {
            g.drawRect(x, y, w, h);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            g.drawLine(x1, y1, x2, y2);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            g.drawImage(img, x, y, anchor);
        }

        public void drawString(String s, int x, int y, int anchor) {
            strings.addElement(s);
            g.drawString(s, x, y, anchor);
        }

        public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
            strings.addElement(new String(data, offset, length));
            g.drawChars(data, offset, length, x, y, anchor);
        }

        public void drawRegion(Image src, int xSrc, int ySrc, int w, int h, int transform, int x, int y,
                int anchor) {
            // Each drawRegion call counts as one glyph, as images are how the Arabic text is
            // drawn.
            glyphs++;
            g.drawRegion(src, xSrc, ySrc, w, h, transform, x, y, anchor);
        }
    }
}
