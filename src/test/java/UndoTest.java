/*
 * Types 3 then 8 into the first cell of row 1 that is not fixed; the right soft key must restore
 * 3, leaving exactly one filled cell beyond the givens.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the right soft key takes back the last entry. */
public class UndoTest {
    @Test
    public void rightSoftKeyTakesBackTheLastEntry() throws Exception {
        Phone p = Phone.toMainMenu();
        p.newGame(2);
        int[][] fixed = (int[][]) p.get("fixedCells");
        int col = 0;
        while (fixed[col][1] != 0) col++;
        p.moveTo(col, 1);
        p.press('3');
        p.press('8');
        assertEquals(8, PlayTest.cell(p, col, 1));
        p.press(Phone.SOFT_RIGHT);
        assertEquals(3, PlayTest.cell(p, col, 1));
        assertEquals(81 - Sudoku.givens(fixed) - 1, p.getInt("emptyCount"));
    }
}
