/*
 * Starts one level 2 game, parks it in the pause menu, and calls the canvas's methods directly by
 * reflection. Between calls the tests rewrite the solution, the board and the counters. emptyBoard
 * and solutionOf build the board a test starts from. All tests share this single canvas, so each
 * test sets up what it relies on instead of depending on test order.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game jobs rest on, called on the running canvas. */
public class RulesTest {
    /**
     * Shared by every test, because JUnit runs startAGame once before all of them.
     */
    static Phone p;

    @BeforeClass
    public static void startAGame() throws Exception {
        p = Phone.toMainMenu();
        p.newGame(2);
        p.press(Phone.SOFT_LEFT); // the pause menu keeps the board still
        p.waitState(10);
    }

    /** An empty board over the current solution, all 81 cells open. */
    static int[][] emptyBoard(int level) {
        // The grid is copied before clearBoard runs, then written back into the canvas's solution,
        // so setCell judges entries against it.
        int[][] s = solutionOf(level);
        p.call("clearBoard");
        put(s);
        // The counters are set to 81 by hand because the whole board is now open; the level
        // decides whether the diagonals count.
        p.set("level", level);
        p.set("unsolvedCells", 81);
        p.set("emptyCount", 81);
        return s;
    }

    static int[][] solutionOf(int level) {
        int[][] s = (int[][]) p.get("solution");
        int[][] grid = new int[9][9];
        for (int c = 0; c < 9; c++)
            for (int r = 0; r < 9; r++)
                grid[c][r] = level == 4 ? (c * 3 + c / 3 + r) % 9 + 1 : s[c][r];
        return grid;
    }

    static void put(int[][] s) {
        int[][] sol = (int[][]) p.get("solution");
        // Copies column by column into the existing arrays, so the canvas keeps the same array
        // objects.
        for (int c = 0; c < 9; c++) System.arraycopy(s[c], 0, sol[c], 0, 9);
    }

    @Test
    public void setCellFlagsClashesInLinesBoxesAndLevel4DiagonalsAndCounts() {
        int[][] s = emptyBoard(2);
        int d = s[0][0];
        // The digit placed is the solution's own, so both counters drop to 80 and nothing clashes.
        p.call("setCell", 0, 0, d);
        assertEquals(80, p.getInt("unsolvedCells"));
        assertEquals(80, p.getInt("emptyCount"));
        assertFalse(PlayTest.flagged(p, 0, 0));
        // same box
        p.call("setCell", 1, 1, d);
        // The solution cannot repeat d inside a box, so d at (1,1) is wrong: emptyCount falls to
        // 79 while unsolvedCells stays at 80.
        assertTrue((Boolean) p.get("conflict"));
        assertTrue(PlayTest.flagged(p, 0, 0) && PlayTest.flagged(p, 1, 1));
        assertEquals(80, p.getInt("unsolvedCells"));
        assertEquals(79, p.getInt("emptyCount"));
        // same row, a third cell: erasing one leaves the other two clashing
        p.call("setCell", 1, 1, 0);
        assertFalse(PlayTest.flagged(p, 0, 0) || PlayTest.flagged(p, 1, 1));
        p.call("setCell", 5, 0, d);
        p.call("setCell", 8, 0, d);
        // Erasing (5,0) clears only its own flag, because (0,0) and (8,0) still share d in row 0.
        p.call("setCell", 5, 0, 0);
        assertTrue(PlayTest.flagged(p, 0, 0) && PlayTest.flagged(p, 8, 0));
        assertFalse(PlayTest.flagged(p, 5, 0));
        // replacing a right digit with a wrong one counts it again
        p.call("setCell", 0, 0, d % 9 + 1);
        assertEquals(81, p.getInt("unsolvedCells"));

        // the long diagonals count on level 4 only
        emptyBoard(4);
        p.call("setCell", 0, 0, 5);
        p.call("setCell", 8, 8, 5);
        // (0,0) and (8,8) share no row, column or box, so on level 4 only the main diagonal makes
        // these two 5s clash.
        assertTrue(PlayTest.flagged(p, 8, 8));
        emptyBoard(2);
        p.call("setCell", 0, 0, 5);
        p.call("setCell", 8, 8, 5);
        assertFalse(PlayTest.flagged(p, 8, 8));
    }

    @Test
    public void notesAreTheDecimalDigitsOfANegativeCell() {
        emptyBoard(2);
        ((short[][]) p.get("board"))[3][3] = -731;
        assertEquals(1, p.call("cellDigit", 3, 3, 0));
        assertEquals(7, p.call("cellDigit", 3, 3, 2));
        assertEquals(0, p.call("cellDigit", 3, 3, 3));
        // With arguments 5 and 1, the note at index 1 becomes 5, turning -731 into -751.
        p.call("adjustCell", 3, 3, 5, 1);
        assertEquals(-751, ((short[][]) p.get("board"))[3][3]);
        // clearing a note cell leaves it empty without touching the counters
        p.call("setCell", 3, 3, 0);
        assertEquals(0, ((short[][]) p.get("board"))[3][3]);
        assertEquals(81, p.getInt("emptyCount"));
    }

    @Test
    public void candidatesAndTheHintCellFollowTheBoard() {
        int[][] s = emptyBoard(2);
        // fill all of row 0 but (0,0), and column 0 below: (0,0) has one candidate left
        for (int c = 1; c < 9; c++) p.call("setCell", c, 0, s[c][0]);
        byte[] cand = (byte[]) p.call("getCandidates", 0, 0);
        for (int d = 1; d <= 9; d++) assertEquals(d == s[0][0], cand[d] != 0);
        p.call("computeHints");
        // computeHints picks (0,0), and hintCell stores a cell as col * 9 + row, which here is 0.
        assertEquals(0, p.getInt("hintCell"));
        // on level 4 a diagonal digit is no candidate either
        s = emptyBoard(4);
        p.call("setCell", 8, 8, s[0][0]);
        // (8,8) lies on the main diagonal with (0,0) but shares nothing with (0,1), so digit 1 is
        // gone from (0,0) only.
        assertEquals(0, ((byte[]) p.call("getCandidates", 0, 0))[s[0][0]]);
        assertEquals(1, ((byte[]) p.call("getCandidates", 0, 1))[s[0][0]]);
        // the centre lies on both diagonals: a filled main-diagonal cell hides no anti-diagonal digit
        p.call("setCell", 0, 8, s[0][8]);
        assertEquals(0, ((byte[]) p.call("getCandidates", 4, 4))[s[0][8]]);
    }

    @Test
    public void everyLevelsPuzzleIsValidAfterTheShuffleAndReveal() {
        // Generates 40 puzzles for each level from 0 to 4 and checks the following: the solution
        // is valid, counting the diagonals on level 4; every given matches the solution; and
        // unsolvedCells equals the open cells. Levels 0 and 1 allow 41 to 43 and 31 to 33 givens,
        // and levels 2 and 3 allow at most 31.
        for (int level = 0; level <= 4; level++)
            for (int n = 0; n < 40; n++) {
                p.call("generatePuzzle", level);
                int[][] sol = (int[][]) p.get("solution"), fixed = (int[][]) p.get("fixedCells");
                assertTrue("level " + level + " puzzle " + p.getInt("puzzleNumber"), Sudoku.valid(sol, level == 4));
                int givens = Sudoku.givens(fixed);
                for (int c = 0; c < 9; c++)
                    for (int r = 0; r < 9; r++) assertTrue(fixed[c][r] == 0 || fixed[c][r] == sol[c][r]);
                assertEquals(81 - givens, p.getInt("unsolvedCells"));
                if (level == 0) assertTrue(givens >= 41 && givens <= 43);
                if (level == 1) assertTrue(givens >= 31 && givens <= 33);
                if (level == 2 || level == 3) assertTrue(givens <= 31);
            }
    }

    @Test
    public void theSavedGameSectionRestoresBoardNotesScoreAndTime() {
        p.call("generatePuzzle", 2);
        int[][] fixed = (int[][]) p.get("fixedCells");
        int col = 0;
        while (fixed[col][0] != 0) col++;
        p.call("setCell", col, 0, 9);
        ((short[][]) p.get("board"))[(col + 1) % 9][8] = fixed[(col + 1) % 9][8] == 0 ? (short) -42 : ((short[][]) p.get("board"))[(col + 1) % 9][8];
        p.set("score", 33);
        p.set("playTime", 125000L);
        short[][] board = (short[][]) p.get("board");
        short[][] saved = new short[9][];
        for (int c = 0; c < 9; c++) saved[c] = board[c].clone();
        int[] flags = ((int[]) p.get("conflictBits")).clone();
        // writeState and readState take the same second argument, 2, so they work on the same part
        // of the 735-byte record.
        byte[] record = new byte[735];
        p.call("writeState", record, 2);
        // A level 3 puzzle and a zero score overwrite everything the read must restore, so
        // matching values can only have come from the record.
        p.call("generatePuzzle", 3);
        p.set("score", 0);
        p.call("readState", record, 2);
        for (int c = 0; c < 9; c++) assertArrayEquals(saved[c], ((short[][]) p.get("board"))[c]);
        assertEquals(33, p.getInt("score"));
        assertEquals(125000L, p.get("playTime"));
        assertEquals(2, p.getInt("level"));
        assertArrayEquals(flags, (int[]) p.get("conflictBits"));
    }

    @Test
    public void timesArePaddedAndCappedOutsideTheStatistics() {
        // formatTime takes seconds: 5 gives 00:05, 600 gives 10:00, and 60000 (1000 minutes) is
        // capped as 999+.
        assertEquals("00:05", p.call("formatTime", 5L));
        assertEquals("10:00", p.call("formatTime", 600L));
        assertEquals("999+", p.call("formatTime", 60000L));
    }

    /** The recoloured digit sheet of either style: entry 2 of font_01 for style a, entry 1 for b. */
    @Test
    public void eachDigitStyleLoadsItsOwnSheetImage() throws Exception {
        for (int style = 0; style < 2; style++) {
            // A fresh instance of the digit font's class, so the canvas's own font stays as it is.
            Object font = p.get("digitFont").getClass().newInstance();
            Class<?> c = font.getClass();
            c.getMethod("loadResource", String.class, boolean.class).invoke(font, "/font_01", false);
            c.getMethod("setSlotCount", int.class).invoke(font, 2);
            c.getMethod("setSlotId", int.class, int.class).invoke(font, 1, 15);
            p.set("fontIndex", (byte) style);
            // altDigitImage is switched on only around loadImage, so the rest of the shared canvas
            // sees it off.
            p.set("altDigitImage", true);
            c.getMethod("loadImage", int.class).invoke(font, -1);
            p.set("altDigitImage", false);
            java.lang.reflect.Field images = c.getDeclaredField("images");
            images.setAccessible(true);
            // Slot 1 must hold a loaded image for both styles.
            assertNotNull("style " + style, ((Object[]) images.get(font))[1]);
        }
        // fontIndex goes back to 0 for the tests that follow on the same canvas.
        p.set("fontIndex", (byte) 0);
    }
}
