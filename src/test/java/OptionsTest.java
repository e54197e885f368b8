import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: every option, kept in the record store across a restart. */
public class OptionsTest {
    /** In the open option screen: step the value right n times, then select. */
    static void choose(Phone p, int item, int steps) throws Exception {
        p.moveMenuTo(item);
        p.press(Phone.SELECT);
        p.waitState(5);
        for (int i = 0; i < steps; i++) {
            p.press(Phone.RIGHT);
            p.waitState(5);
        }
        p.press(Phone.SELECT);
        p.waitState(5);
    }

    @Test
    public void optionsAreKeptAcrossARestart() throws Exception {
        Phone.freshHome("home-options");
        Phone p = Phone.toMainMenu("file");

        p.moveMenuTo(46);
        p.press(Phone.SELECT);
        p.waitState(5);
        choose(p, 64, 1); // digit style b
        assertEquals(1, p.getInt("fontIndex"));
        choose(p, 125, 2); // board colours 3
        assertEquals(2, p.getInt("theme"));
        choose(p, 163, 1); // highlight on
        choose(p, 167, 1); // hint frame on
        assertTrue((Boolean) p.get("outlineLines") && (Boolean) p.get("showHintCell"));

        // background: picture 2 is locked until the tutorial is won, picture 1 is taken
        p.moveMenuTo(89);
        p.press(Phone.SELECT);
        p.waitState(5);
        p.moveMenuTo(91);
        p.press(Phone.SELECT);
        p.waitState(5);
        assertEquals(73, p.getInt("menuId"));
        p.press(Phone.RIGHT);
        p.waitState(5);
        p.press(Phone.SELECT);
        p.waitState(5);
        assertEquals(73, p.getInt("menuId"));
        p.press(Phone.LEFT);
        p.waitState(5);
        p.press(Phone.SELECT);
        p.waitState(5);
        assertEquals(1, p.getInt("backgroundOption"));

        // sound, shown as "SOUND: ON/OFF" in the carousel
        p.press(Phone.SOFT_RIGHT);
        p.waitFor(() -> p.getInt("menuId") == 47, 5000);
        p.moveMenuTo(133);
        boolean sound = (Boolean) p.get("soundEnabled");
        p.press(Phone.SELECT);
        assertEquals(!sound, p.get("soundEnabled"));

        // controls live in Help
        p.press(Phone.SOFT_RIGHT);
        p.waitFor(() -> p.getInt("menuId") == 1, 5000);
        p.moveMenuTo(170);
        p.press(Phone.SELECT);
        p.waitState(5);
        choose(p, 65, 2);
        assertEquals(2, p.getInt("inputStyle"));

        // quit and start again
        p.press(Phone.SOFT_RIGHT);
        p.waitFor(() -> p.getInt("menuId") == 1, 5000);
        p.moveMenuTo(47);
        p.press(Phone.SELECT);
        Phone q = p.quitAndRestart();
        assertEquals(2, q.getInt("inputStyle"));
        assertEquals(1, q.getInt("fontIndex"));
        assertEquals(2, q.getInt("theme"));
        assertTrue((Boolean) q.get("outlineLines") && (Boolean) q.get("showHintCell"));
        assertEquals(1, q.getInt("backgroundOption"));
    }
}
