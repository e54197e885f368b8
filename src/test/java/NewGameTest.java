import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: a new game at level 0, then the locks and the saved-game warning of state 17. */
public class NewGameTest {
    @Test
    public void newGameLoadsAShuffledPuzzleWithExtraCellsAndWarnsOfLocksAndSavedGames() throws Exception {
        Phone p = Phone.toMainMenu();
        p.newGame(0);
        assertEquals(0, p.getInt("level"));
        int[][] fixed = (int[][]) p.get("fixedCells");
        int[][] solution = (int[][]) p.get("solution");
        short[][] board = (short[][]) p.get("board");
        assertTrue(Sudoku.valid(solution, false));
        for (int c = 0; c < 9; c++)
            for (int r = 0; r < 9; r++) {
                assertEquals(fixed[c][r], board[c][r]);
                assertTrue(fixed[c][r] == 0 || fixed[c][r] == solution[c][r]);
            }
        // level 0 reveals cells up to 43 - (0..2) givens
        int givens = Sudoku.givens(fixed);
        assertTrue("givens " + givens, givens >= 41 && givens <= 43);
        assertEquals(81 - givens, p.getInt("emptyCount"));

        // leave through the pause menu's main menu item: the game is saved
        p.press(Phone.SOFT_LEFT);
        p.waitState(10);
        p.moveMenuTo(42);
        p.press(Phone.SELECT);
        p.waitState(13);
        p.press(Phone.SOFT_LEFT);
        p.waitState(5);
        assertTrue((Boolean) p.get("hasSavedGame"));

        // new game with a saved game: state 17 warns that it will be lost
        assertEquals(62, ((int[]) p.get("menuTable"))[1 + 1 + p.getInt("cursorIndex")] & 255);
        p.moveMenuTo(45);
        p.press(Phone.SELECT);
        p.press(Phone.SELECT);
        p.waitState(17);
        assertEquals(0, p.getInt("selectedLevel"));
        p.press(Phone.SOFT_RIGHT);
        p.waitState(5);

        // level 3 is locked until a level 1 game is won
        assertEquals(22, p.getInt("menuId"));
        p.moveMenuTo(54);
        p.press(Phone.SELECT);
        p.waitState(17);
        assertEquals(3, p.getInt("selectedLevel"));
    }
}
