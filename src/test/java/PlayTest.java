import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: cursor, entries in the three controls, erase, refused givens, conflicts, counters. */
public class PlayTest {
    static boolean flagged(Phone p, int col, int row) {
        int bit = row * 9 + col;
        return (((int[]) p.get("conflictBits"))[bit / 32] & 1 << bit % 32) != 0;
    }

    static short cell(Phone p, int col, int row) {
        return ((short[][]) p.get("board"))[col][row];
    }

    @Test
    public void entriesInEachControlsModeCountAndClash() throws Exception {
        Phone p = Phone.toMainMenu();
        p.newGame(2);
        int[][] fixed = (int[][]) p.get("fixedCells");
        int[][] solution = (int[][]) p.get("solution");
        // an open cell and a given digit of its row that is not its solution: a clash
        int col = -1, row = -1, clash = 0, given = -1;
        for (int r = 0; r < 9 && col < 0; r++)
            for (int c = 0; c < 9 && col < 0; c++)
                if (fixed[c][r] == 0)
                    for (int g = 0; g < 9; g++)
                        if (fixed[g][r] > 0) { col = c; row = r; clash = fixed[g][r]; given = g; break; }
        int empty = p.getInt("emptyCount"), unsolved = p.getInt("unsolvedCells");

        p.moveTo(col, row);
        p.press('0' + clash);
        assertEquals(clash, cell(p, col, row));
        assertTrue(flagged(p, col, row));
        assertTrue(flagged(p, given, row));
        assertEquals(empty - 1, p.getInt("emptyCount"));
        assertEquals(unsolved, p.getInt("unsolvedCells"));

        p.press('0');
        assertEquals(0, cell(p, col, row));
        assertFalse(flagged(p, col, row));
        assertFalse(flagged(p, given, row));
        assertEquals(empty, p.getInt("emptyCount"));

        // a given cell refuses digits
        p.moveTo(given, row);
        p.press('0' + (clash % 9 + 1));
        assertEquals(clash, cell(p, given, row));

        // controls 1: 2/4/6/8 move, 5 then the digit
        p.set("inputStyle", (byte) 1);
        p.press('4');
        p.press('6');
        assertEquals(given, p.getInt("cursorCol"));
        p.moveTo(col, row);
        p.press('5');
        p.press('0' + solution[col][row]);
        assertEquals(solution[col][row], cell(p, col, row));
        assertEquals(unsolved - 1, p.getInt("unsolvedCells"));
        p.press('0');
        assertEquals(0, cell(p, col, row));

        // controls 2: 5 opens on digit 5, 4/6 scroll the digit, 5 sets it
        p.set("inputStyle", (byte) 2);
        p.press('5');
        for (int i = 0; i < (solution[col][row] + 5) % 10; i++) p.press('6');
        p.press('5');
        assertEquals(solution[col][row], cell(p, col, row));
        assertEquals(unsolved - 1, p.getInt("unsolvedCells"));

        // the top bar's clock runs
        long t = (Long) p.get("playTime");
        p.frames(20);
        assertTrue((Long) p.get("playTime") > t);
    }
}
