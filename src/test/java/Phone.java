import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the MIDlet GloftPSDK in MicroEmulator's headless host and reaches its canvas by
 * reflection: the MIDlet's classes live in MicroEmulator's own class loader.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final Object midlet;
    public final Class<?> canvasClass;

    private Phone(Object midlet) throws Exception {
        this.midlet = midlet;
        canvasClass = midlet.getClass().getClassLoader().loadClass("SudokuCanvas");
    }

    public static Phone start() throws Exception {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--rms", "memory", "GloftPSDK"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
            Thread.sleep(50);
        }
        Phone p = new Phone(org.microemu.MIDletBridge.getCurrentMIDlet());
        p.waitFor(() -> p.canvas() != null, 10000);
        return p;
    }

    public Object canvas() {
        try {
            return midlet.getClass().getField("gameCanvas").get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object get(String name) {
        try {
            Field f = canvasClass.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas());
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public void set(String name, Object value) {
        try {
            Field f = canvasClass.getDeclaredField(name);
            f.setAccessible(true);
            f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas(), value);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    public Object call(String name, Object... args) {
        try {
            for (Method m : canvasClass.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas(), args);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new RuntimeException("no method " + name);
    }

    public int state() {
        return getInt("currentScreen2");
    }

    /** Waits the given number of frames of the game loop. */
    public void frames(int n) throws InterruptedException {
        long target = ((Number) get("startTime")).longValue() + n;
        long end = System.currentTimeMillis() + 5000L + 200L * n;
        while (((Number) get("startTime")).longValue() < target) {
            if (System.currentTimeMillis() > end) throw new AssertionError("game loop stalled in state " + state());
            Thread.sleep(10);
        }
    }

    /** One key press as a phone sends it: pressed, seen by a frame, released. */
    public void press(int keyCode) throws InterruptedException {
        call("keyPressed", keyCode);
        frames(2);
        call("keyReleased", keyCode);
        frames(2);
    }

    public void press(int... keyCodes) throws InterruptedException {
        for (int k : keyCodes) press(k);
    }

    public interface Check { boolean ok() throws Exception; }

    public void waitFor(Check c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; state " + (canvas() == null ? "-" : "" + state()));
            Thread.sleep(20);
        }
    }

    public void waitState(int s) throws Exception {
        waitFor(() -> state() == s, 20000);
    }

    /** From the start to the main menu, sound off. */
    public static Phone toMainMenu() throws Exception {
        Phone p = start();
        p.waitState(4);
        p.press(SOFT_RIGHT);
        p.waitState(5);
        p.frames(3);
        return p;
    }
}
