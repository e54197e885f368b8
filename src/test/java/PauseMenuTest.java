/*
 * Plays a level 1 game, enters a 5 in the first open cell of row 0, then takes each pause menu
 * item in turn and checks its effect on the board, the counters, the menus and the state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the pause menu of play and the confirmations of state 13. */
public class PauseMenuTest {
    /**
     * Soft left opens the pause menu as menu 10 in state 10; nothing is awaited after select, so
     * each caller waits for its own outcome.
     */
    static void pause(Phone p, int item) throws Exception {
        p.press(Phone.SOFT_LEFT);
        p.waitState(10);
        assertEquals(10, p.getInt("menuId"));
        p.moveMenuTo(item);
        p.press(Phone.SELECT);
    }

    @Test
    public void everyPauseMenuItemDoesItsJob() throws Exception {
        Phone p = Phone.toMainMenu();
        p.newGame(1);
        int[][] fixed = (int[][]) p.get("fixedCells");
        int col = 0;
        while (fixed[col][0] != 0) col++;
        p.moveTo(col, 0);
        p.press('5');

        pause(p, 60); // resume
        p.waitState(7);
        assertEquals(5, PlayTest.cell(p, col, 0));

        pause(p, 133); // sound on
        p.frames(2);
        assertTrue((Boolean) p.get("soundEnabled"));
        p.press(Phone.SOFT_RIGHT);

        pause(p, 46); // options, in game
        p.frames(4);
        assertEquals(54, p.getInt("menuId"));
        p.press(Phone.SOFT_RIGHT);
        // Back from the in-game options lands on the pause menu, menu 10, and a second soft right
        // returns to play.
        p.waitFor(() -> p.getInt("menuId") == 10, 5000);
        p.press(Phone.SOFT_RIGHT);
        p.waitState(7);

        pause(p, 140); // restart, asked
        p.waitState(13);
        p.press(Phone.SOFT_LEFT);
        p.waitState(7);
        // Restart clears the entered 5 and resets unsolvedCells to the open cells of the same
        // givens.
        assertEquals(0, PlayTest.cell(p, col, 0));
        assertEquals(81 - Sudoku.givens(fixed), p.getInt("unsolvedCells"));

        int puzzle = p.getInt("puzzleNumber");
        pause(p, 128); // new game, asked
        p.waitState(13);
        p.press(Phone.SOFT_LEFT);
        p.waitState(12);
        assertEquals(1, p.getInt("level"));
        // A new game keeps level 1 but draws a different puzzle number, and it waits in state 12
        // until select.
        assertNotEquals(puzzle, p.getInt("puzzleNumber"));
        p.press(Phone.SELECT);
        p.waitState(7);

        pause(p, 47); // exit, asked: no goes back
        p.waitState(15);
        p.press(Phone.SOFT_RIGHT);
        p.frames(6);
        // Answering no only has to leave state 15.
        assertNotEquals(15, p.state());
    }
}
