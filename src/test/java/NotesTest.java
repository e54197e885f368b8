/*
 * Opens a level 2 game, writes three notes into the first open cell of row 0, then leaves note
 * mode and writes a digit there.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: '#' switches to note entry, up to four small digits a cell, '#' switches back. */
public class NotesTest {
    @Test
    public void hashWritesNotesAndSwitchesBack() throws Exception {
        Phone p = Phone.toMainMenu();
        p.newGame(2);
        int[][] fixed = (int[][]) p.get("fixedCells");
        int col = 0;
        while (fixed[col][0] != 0) col++;
        p.moveTo(col, 0);
        p.press('#');
        p.press('1', '3', '7');
        // Notes are stored as a negative number with the first typed note lowest: 1, 3, 7 give
        // -731, and emptyCount does not change.
        assertEquals(-731, PlayTest.cell(p, col, 0));
        assertEquals(7, p.call("cellDigit", col, 0, 2));
        assertEquals(81 - Sudoku.givens(fixed), p.getInt("emptyCount"));
        p.press('#');
        p.press('4');
        assertEquals(4, PlayTest.cell(p, col, 0));
    }
}
