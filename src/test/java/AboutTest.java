/*
 * Opens the item with string id 56 from the main menu, reads the canvas's strings array in state
 * 16, then backs out to state 5 and checks the full array and menu 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: About shows text set 1 with the version; back reloads text set 0. */
public class AboutTest {
    @Test
    public void aboutShowsTheVersionAndBackRestoresTheTexts() throws Exception {
        Phone p = Phone.toMainMenu();
        p.moveMenuTo(56);
        p.press(Phone.SELECT);
        p.waitState(16);
        String[] about = (String[]) p.get("strings");
        assertEquals(1, about.length);
        // The only About string must contain the version and no '#' characters.
        assertTrue(about[0].contains("1.12"));
        assertFalse(about[0].contains("#"));
        p.press(Phone.SOFT_RIGHT);
        p.waitState(5);
        assertEquals(178, ((String[]) p.get("strings")).length);
        assertEquals(1, p.getInt("menuId"));
    }
}
