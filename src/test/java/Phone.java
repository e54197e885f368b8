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
        return start("memory");
    }

    /** rms "file" keeps the record store on disk (under user.home) across a restart. */
    public static Phone start(String rms) throws Exception {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--rms", rms, "GloftPSDK"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof javax.microedition.midlet.MIDlet)
                || !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftPSDK")) {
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
        return getInt("screenState");
    }

    /** Waits the given number of frames of the game loop. */
    public void frames(int n) throws InterruptedException {
        long target = ((Number) get("frameTick")).longValue() + n;
        long end = System.currentTimeMillis() + 5000L + 200L * n;
        while (((Number) get("frameTick")).longValue() < target && state() != -1) {
            if (System.currentTimeMillis() > end) throw new AssertionError("game loop stalled in state " + state());
            Thread.sleep(10);
        }
    }

    /** One key press as a phone sends it: pressed, seen by a frame, released. */
    public void press(int keyCode) throws InterruptedException {
        // as a player does, wait for the last move or entry to settle before the next key
        for (int i = 0; i < 40 && ((Boolean) get("inputLocked") || state() == 7 && (getInt("playState") == 2 || getInt("playState") == 8)); i++) frames(1);
        // through the host's event queue, as its keypad sends them, so that they never race a paint
        org.microemu.DisplayAccess keypad = org.microemu.MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
        keypad.keyPressed(keyCode);
        frames(2);
        keypad.keyReleased(keyCode);
        frames(2);
    }

    public void press(int... keyCodes) throws InterruptedException {
        for (int k : keyCodes) press(k);
    }

    /** Moves the board cursor with the arrow keys. */
    public void moveTo(int col, int row) throws InterruptedException {
        while (getInt("cursorCol") != col) press(getInt("cursorCol") < col ? RIGHT : LEFT);
        while (getInt("cursorRow") != row) press(getInt("cursorRow") < row ? DOWN : UP);
    }

    /** Types the solution into every open cell but the given number left over, controls 0. */
    public void solve(int leave) throws InterruptedException {
        int[][] solution = (int[][]) get("solution");
        for (int row = 0; row < 9; row++)
            for (int col = 0; col < 9; col++)
                if (((short[][]) get("board"))[col][row] != solution[col][row] && getInt("unsolvedCells") > leave) {
                    moveTo(col, row);
                    press('0' + solution[col][row]);
                }
    }

    /** The colour of a pixel of the phone's screen as last painted. */
    public int pixel(int x, int y) throws Exception {
        Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        javax.microedition.lcdui.Image screen = (javax.microedition.lcdui.Image) display.getClass().getMethod("getDisplayImage").invoke(display);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Types the rest of the solution, waits out the sweep of state 8 and goes on to state 9. */
    public void finishPuzzle() throws Exception {
        solve(0);
        waitState(8);
        waitFor(() -> getInt("playState") == 1, 30000);
        press(SELECT);
        waitState(9);
    }

    /** Exit from the state 15 question, then the MIDlet starts again on the same record store. */
    public Phone quitAndRestart() throws Exception {
        waitState(15);
        press(SOFT_LEFT);
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        return toMainMenu("file");
    }

    /** A fresh home folder for the file record store. */
    public static void freshHome(String name) {
        java.io.File home = new java.io.File("target/" + name);
        deleteTree(home);
        System.setProperty("user.home", home.getAbsolutePath());
    }

    public static void deleteTree(java.io.File f) {
        java.io.File[] in = f.listFiles();
        if (in != null) for (java.io.File c : in) deleteTree(c);
        f.delete();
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
        frames(4);
    }

    /** Moves the cursor of the current menu down to the item showing the string id. */
    public void moveMenuTo(int stringId) throws InterruptedException {
        int[] table = (int[]) get("menuTable");
        for (int i = 0; i < 12 && (table[getInt("menuId") + getInt("cursorIndex") + 1] & 255) != stringId; i++)
            press(DOWN);
        if ((table[getInt("menuId") + getInt("cursorIndex") + 1] & 255) != stringId)
            throw new AssertionError("no item " + stringId + " in menu " + getInt("menuId"));
    }

    /** From the main menu: New game, the level, through the level intro into play. */
    public void newGame(int level) throws Exception {
        moveMenuTo(45);
        press(SELECT);
        for (int i = 0; i < level; i++) press(DOWN);
        press(SELECT);
        waitFor(() -> state() == 12 || state() == 17, 20000);
        if (state() == 17) press(SOFT_LEFT); // a saved game will be lost: go on
        waitState(12);
        press(SELECT);
        waitState(7);
    }

    /** Play's pause menu: main menu, yes. */
    public void toMainMenuFromPlay() throws Exception {
        press(SOFT_LEFT);
        waitState(10);
        moveMenuTo(42);
        press(SELECT);
        waitState(13);
        press(SOFT_LEFT);
        waitState(5);
    }

    /** Opens the hint menu and takes item i. */
    public void hint(int i) throws Exception {
        press('*');
        waitState(10);
        for (int k = 0; k < i; k++) press(DOWN);
        press(SELECT);
    }

    /** From the start to the main menu, sound off. */
    public static Phone toMainMenu() throws Exception {
        return toMainMenu("memory");
    }

    public static Phone toMainMenu(String rms) throws Exception {
        Phone p = start(rms);
        p.waitState(4);
        p.press(SOFT_RIGHT);
        p.waitState(5);
        return p;
    }
}
