import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator headless, once per test JVM, and reaches its classes through the
 * emulator's MIDlet class loader: on a plain JDK the game's resource look-ups return null.
 */
final class Emu {
    static MIDlet midlet;
    static ClassLoader loader;
    static DisplayAccess display;
    /** What the game printed to standard error, such as the trace of an exception thrown in paint. */
    static final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * Counts repaints made by the emulator's display. It is volatile because the emulator thread
     * writes it and the test thread reads it.
     */
    static volatile int painted;
    /** Set to ask for a copy of the next painted frame, in screen. */
    static volatile boolean snap;
    /**
     * Filled by the repaint listener just before it clears snap.
     */
    static volatile int[] screen;

    interface Cond {
        boolean ok() throws Exception;
    }

    static synchronized void start() throws Exception {
        // Runs only once per JVM: the first caller starts the game, and later tests reuse it.
        if (midlet != null) {
            return;
        }
        // Set before the emulator starts, so AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        final PrintStream console = System.err;
        // Every byte still reaches the real console, and a copy is kept in err for exceptions().
        // It is locked because game threads write while tests read.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (err) {
                    err.write(b);
                }
            }
        }, true));
        // The screen is 240x320, which is the width that screen() and the pixel maths assume.
        Headless.main(new String[]{"--resizableDevice", "240", "320", "GameMIDlet"});
        // Waits up to 10 s (200 x 50 ms) for the MIDlet to come up.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Common keeps its context in private fields, so reflection reaches the display component
        // to hook repaints.
        EmulatorContext context = (EmulatorContext) field(Common.class, "emulatorContext").get(field(Common.class, "instance").get(null));
        DisplayComponent component = context.getDisplayComponent();
        component.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                painted++;
                if (snap) {
                    // A row is 240 long, so pixel (x, y) sits at y * 240 + x.
                    screen = ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(0, 0, 240, 320, null, 0, 240);
                    // Cleared only after screen is stored, so screen() can read the copy as soon
                    // as it sees snap false.
                    snap = false;
                }
            }
        });
        quicken();
    }

    /** The game counts frames, not time: a shorter frame delay only makes the tests quicker. */
    static void quicken() throws Exception {
        // Only lowers the delay. Every frames() call runs this again, so a delay the game raises
        // back is caught.
        if (getInt("GameMIDlet", "frameDelayMs") > 10) {
            set(cls("GameMIDlet"), "frameDelayMs", new Short((short) 10));
        }
    }

    static Class cls(String name) throws Exception {
        // Loaded through the MIDlet's loader, because a copy from the test's loader would be a
        // separate class with its own statics.
        return Class.forName(name, true, loader);
    }

    static Field field(Class c, String name) throws Exception {
        // getDeclaredField sees only one class, so the search walks up the superclasses.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field: get("GameCanvas", "currentState"). */
    static Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    /** A field of an object. */
    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int num(Object v) {
        // Booleans read as 1 or 0, so tests compare every flag as an int. Bytes and shorts widen
        // through Number.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static int getInt(String cls, String name) throws Exception {
        return num(get(cls, name));
    }

    static int getInt(Object o, String name) throws Exception {
        return num(get(o, name));
    }

    static void set(Object o, String name, Object value) throws Exception {
        // A Class stands for its static field; any other object stands for its own instance field.
        Field f = o instanceof Class ? field((Class) o, name) : field(o.getClass(), name);
        f.set(o instanceof Class ? null : o, value);
    }

    static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        Method m = null;
        for (; m == null && c != null; c = c.getSuperclass()) {
            try {
                // The parameter types must match exactly, for example byte.class for a byte.
                m = c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
            }
        }
        m.setAccessible(true);
        // An exception from the method itself arrives wrapped in InvocationTargetException.
        return m.invoke(o instanceof Class ? null : o, args);
    }

    /** The exceptions printed so far, one line each. */
    static String exceptions() {
        StringBuffer out = new StringBuffer();
        String[] lines;
        synchronized (err) {
            lines = err.toString().split("\n");
        }
        for (int i = 0; i < lines.length; i++) {
            // With no audio device, the emulator's own MIDI player prints why it cannot open a line.
            if ((lines[i].indexOf("Exception") != -1 || lines[i].indexOf("Error") != -1)
                    && lines[i].indexOf("MidiUnavailable") == -1 && lines[i].indexOf("No line matching") == -1) {
                out.append(lines[i]).append('\n');
            }
        }
        return out.toString();
    }

    /** Runs r on the display's event thread, between two paints, and waits for it. */
    static void serially(final Runnable r) throws Exception {
        // An array, so the inner class can set it; it is also the lock both threads meet on.
        final boolean[] done = new boolean[1];
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                // The loop guards against spurious wake-ups. Each wait is capped at 5 s before
                // done is checked again.
                done.wait(5000);
            }
        }
    }

    static int state() throws Exception {
        return getInt("GameCanvas", "currentState");
    }

    /** Presses and releases a phone key through the emulator's display, as a user would. */
    static void key(int k) throws Exception {
        display.keyPressed(k);
        // One frame with the key down and one with it up, so the game sees both.
        frames(1);
        display.keyReleased(k);
        frames(1);
    }

    /** Waits until the game has painted n more frames. */
    static void frames(int n) throws Exception {
        quicken();
        int end = painted + n;
        // Gives up after n * 100 sleeps of 5 ms, about half a second per frame, if painting stops.
        for (int i = 0; i < n * 100 && painted < end; i++) {
            Thread.sleep(5);
        }
    }

    /** Waits, up to the given number of frames, until c holds. */
    static boolean until(Cond c, int maxFrames) throws Exception {
        // c is checked before each wait, so a condition that already holds costs no frame.
        for (int i = 0; i < maxFrames && !c.ok(); i++) {
            frames(1);
        }
        return c.ok();
    }

    /** The pixels (0xRRGGBB in the low bits, 240 a row) of the next painted frame. */
    static int[] screen() throws Exception {
        // The listener clears snap once it has filled screen. If no frame comes within 50, the
        // previous copy, or null, is returned.
        snap = true;
        until(new Cond() {
            public boolean ok() {
                return !snap;
            }
        }, 50);
        return screen;
    }

    /** Waits, up to the given number of frames, until the canvas state is s. */
    static boolean waitState(int s, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (state() == s) {
                return true;
            }
            frames(1);
        }
        return state() == s;
    }

    /** Presses fire through the start-up chain until the main menu (state 2) shows. */
    static void toMainMenu() throws Exception {
        start();
        // Commas on both sides keep state 3 from matching inside 33 or -3.
        String chain = ",-3,-2,-1,33,34,22,17,";
        // Up to 600 presses of fire. None is pressed if the state has already left the chain.
        for (int i = 0; i < 600 && chain.indexOf("," + state() + ",") != -1; i++) {
            key(-5);
        }
    }
}
