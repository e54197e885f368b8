import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the game is saved after 6 s without keys; after a restart Continue brings it back. */
public class SaveContinueTest {
    @Test
    public void continueAfterARestartBringsBackBoardTimeAndScore() throws Exception {
        Phone.freshHome("home-save");
        Phone p = Phone.toMainMenu("file");
        p.newGame(0);
        int[][] fixed = (int[][]) p.get("fixedCells");
        int[][] solution = (int[][]) p.get("solution");
        int col = 0;
        while (fixed[col][4] != 0) col++;
        p.moveTo(col, 4);
        p.press('0' + solution[col][4]);
        // six seconds of play without keys: the autosave
        p.waitFor(() -> !(Boolean) p.get("autosaveDue"), 15000);
        short[][] board = (short[][]) p.get("board");
        long time = (Long) p.get("playTime");
        int score = p.getInt("score"), puzzle = p.getInt("puzzleNumber");

        // leave through Exit, which saves nothing more
        PauseMenuTest.pause(p, 47);
        Phone q = p.quitAndRestart();
        assertNotSame(p.canvasClass, q.canvasClass);
        assertTrue((Boolean) q.get("hasSavedGame"));
        q.moveMenuTo(62);
        q.press(Phone.SELECT);
        q.waitState(7);
        assertEquals(puzzle, q.getInt("puzzleNumber"));
        assertEquals(score, q.getInt("score"));
        long restored = (Long) q.get("playTime");
        assertTrue(restored / 1000 >= time / 1000 - 1 && restored / 1000 <= time / 1000 + 1);
        short[][] now = (short[][]) q.get("board");
        for (int c = 0; c < 9; c++) assertArrayEquals(board[c], now[c]);
    }
}
