import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: statistics per level after a won game; left/right changes level; the list scrolls. */
public class StatisticsTest {
    @Test
    public void aWonGameShowsInItsLevelsStatistics() throws Exception {
        Phone p = Phone.toMainMenu();
        p.newGame(0);
        p.finishPuzzle();
        int seconds = ((int[]) p.get("bestTime"))[0];
        p.press(Phone.SELECT);
        p.waitState(18);
        p.press(Phone.SELECT); // picture 3 unlocked
        p.waitState(13);
        p.press(Phone.SOFT_RIGHT); // no new game: main menu
        p.waitState(5);

        p.moveMenuTo(63);
        p.press(Phone.SELECT);
        p.waitState(5);
        assertEquals(32, p.getInt("menuId"));
        String[] values = (String[]) p.get("detailValues");
        assertEquals("1", values[1]); // started
        assertEquals("1", values[2]); // won
        assertEquals(p.call("formatTime", (long) seconds), values[5]);
        assertEquals("100%", values[6]);

        p.press(Phone.RIGHT);
        p.frames(2);
        values = (String[]) p.get("detailValues");
        assertEquals("0", values[2]);
        assertEquals("--:--", values[5]);
        p.press(Phone.LEFT, Phone.LEFT);
        assertEquals(4, p.getInt("optionValue"));

        // the list scrolls by 20 a frame while down is held, up to its limit
        int limit = p.getInt("scrollMax");
        for (int i = 0; i < 8; i++) p.press(Phone.DOWN);
        assertEquals(limit, p.getInt("scrollPos"));
        p.press(Phone.UP); // held for a frame or more: whole steps back
        int up = p.getInt("scrollPos");
        assertTrue(up < limit && up % 20 == 0);
    }
}
