/*
 * Opens Help from the main menu, pages the rules text in menu 61 and the controls text in menu 63,
 * and compares each page's first body line and footer with the loaded strings array.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: the rules pages and the controls screen of Help. */
public class HelpTest {
    @Test
    public void rulesPagesTurnAndControlsExplainEachMode() throws Exception {
        Phone p = Phone.toMainMenu();
        String[] t = (String[]) p.get("strings");
        p.moveMenuTo(170);
        p.press(Phone.SELECT);
        p.waitState(5);
        p.moveMenuTo(171);
        p.press(Phone.SELECT);
        p.waitState(5);
        assertEquals(61, p.getInt("menuId"));
        assertEquals(t[175], ((String[]) p.get("bodyLines"))[0]);
        p.press(Phone.RIGHT);
        p.frames(2);
        assertEquals(t[176], ((String[]) p.get("bodyLines"))[0]);
        assertEquals(t[173], p.get("footer"));
        // Going left past the first page wraps: two presses left from t[176] reach t[177].
        p.press(Phone.LEFT, Phone.LEFT);
        p.frames(2);
        assertEquals(t[177], ((String[]) p.get("bodyLines"))[0]);
        p.press(Phone.SOFT_RIGHT);
        // Soft right from the rules returns to the Help menu, menu 40, not to the main menu.
        p.waitFor(() -> p.getInt("menuId") == 40, 5000);

        p.moveMenuTo(65);
        p.press(Phone.SELECT);
        p.waitState(5);
        assertEquals(63, p.getInt("menuId"));
        assertEquals(t[57], ((String[]) p.get("bodyLines"))[0]);
        p.press(Phone.RIGHT);
        p.frames(2);
        assertEquals(t[58], ((String[]) p.get("bodyLines"))[0]);
        assertEquals(t[108], p.get("footer"));
    }
}
