/*
 * Checks the main menu by reading menuTable through reflection: which item is under the cursor,
 * how up and down wrap, what each item opens, and where back returns.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the main menu carousel and where each item leads. */
public class MainMenuTest {
    /**
     * Items sit one slot after menuId in menuTable, one slot per cursor index, and only the low
     * byte holds the string id.
     */
    static int item(Phone p) {
        return ((int[]) p.get("menuTable"))[p.getInt("menuId") + 1 + p.getInt("cursorIndex")] & 255;
    }

    /**
     * Expects menu id menu four frames after select, and checks that soft right restores the
     * cursor index as well as menu 1.
     */
    static void openAndBack(Phone p, int item, int menu) throws Exception {
        p.moveMenuTo(item);
        int index = p.getInt("cursorIndex");
        p.press(Phone.SELECT);
        p.frames(4);
        assertEquals(menu, p.getInt("menuId"));
        p.press(Phone.SOFT_RIGHT);
        p.waitFor(() -> p.getInt("menuId") == 1, 5000);
        assertEquals("back on the item it came from", index, p.getInt("cursorIndex"));
    }

    @Test
    public void carouselWrapsAndEachItemOpensItsScreen() throws Exception {
        Phone p = Phone.toMainMenu();
        // without a saved game Continue is hidden: seven items, up from the first wraps to the last
        assertEquals(7, p.getInt("itemCount"));
        assertEquals(45, item(p));
        p.press(Phone.UP);
        assertEquals(103, item(p));
        p.press(Phone.DOWN);
        assertEquals(45, item(p));

        // Four items open menus 22, 40, 47 and 32; items 56 and 47 open states 16 and 15, and soft
        // right returns from each to state 5.
        openAndBack(p, 45, 22);
        openAndBack(p, 170, 40);
        openAndBack(p, 46, 47);
        openAndBack(p, 63, 32);

        p.moveMenuTo(56);
        p.press(Phone.SELECT);
        p.waitState(16);
        p.press(Phone.SOFT_RIGHT);
        p.waitState(5);

        p.moveMenuTo(47);
        p.press(Phone.SELECT);
        p.waitState(15);
        p.press(Phone.SOFT_RIGHT);
        p.waitState(5);

        p.moveMenuTo(103);
        p.press(Phone.SELECT);
        // Item 103 may pass through state 6 or go straight into play, state 7; either way
        // selectedLevel is 5.
        p.waitFor(() -> p.state() == 6 || p.state() == 7, 5000);
        assertEquals(5, p.getInt("selectedLevel"));
    }
}
