import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the hint menu, paid from the score: candidates, reveal, check; refusals; level 3. */
public class HintTest {
    @Test
    public void hintsCostPointsAndAreRefusedOnGivensWithoutPointsAndOnLevel3() throws Exception {
        Phone p = Phone.toMainMenu();
        p.newGame(0);
        int[][] fixed = (int[][]) p.get("fixedCells");
        int[][] solution = (int[][]) p.get("solution");
        int score = p.getInt("score");
        int col = 0, given = 0;
        while (fixed[col][0] != 0) col++;
        while (fixed[given][0] == 0) given++;

        // candidates of the cursor cell, for 2 points
        p.moveTo(col, 0);
        p.hint(0);
        p.waitState(7);
        assertEquals(score - 2, p.getInt("score"));
        String status = (String) p.get("statusText");
        byte[] candidates = (byte[]) p.call("getCandidates", col, 0);
        for (int d = 1; d <= 9; d++) assertEquals("digit " + d + " in " + status, candidates[d] != 0, status.indexOf('0' + d) >= 0);
        assertTrue(status.indexOf('0' + solution[col][0]) >= 0);
        p.press(Phone.SOFT_RIGHT);

        // refused on a given cell, nothing charged
        p.moveTo(given, 0);
        p.hint(0);
        p.frames(4);
        assertEquals(-1, p.getInt("hintError"));
        assertEquals(score - 2, p.getInt("score"));
        p.press(Phone.SOFT_RIGHT);
        p.waitState(7);

        // reveal a cell, for 4 points
        int empty = p.getInt("emptyCount");
        p.hint(1);
        p.waitState(7);
        p.waitFor(() -> p.getInt("playState") == 1, 20000);
        assertEquals(score - 6, p.getInt("score"));
        assertEquals(empty - 1, p.getInt("emptyCount"));

        // check the grid, for 10 points: the sweep turns a right entry into a given
        fixed = (int[][]) p.get("fixedCells");
        p.moveTo(col, 0);
        if (fixed[col][0] == 0) p.press('0' + solution[col][0]);
        p.hint(2);
        p.waitState(7);
        p.waitFor(() -> p.getInt("playState") == 1 && p.getInt("hintPhase") == 0, 30000);
        assertEquals(score - 16, p.getInt("score"));
        assertEquals(solution[col][0], ((int[][]) p.get("fixedCells"))[col][0]);

        // not enough points
        p.set("score", 3);
        p.hint(1);
        p.frames(4);
        assertEquals(-2, p.getInt("hintError"));
        assertEquals(3, p.getInt("score"));
        p.press(Phone.SOFT_RIGHT);
        p.waitState(7);

        // level 3 has no hints: no "*:" in the bottom bar, '*' opens nothing
        p.toMainMenuFromPlay();
        p.set("enabledSlotsMask", p.getInt("enabledSlotsMask") | 8);
        p.newGame(3);
        assertFalse((Boolean) p.get("hintKeyEnabled"));
        score = p.getInt("score");
        p.press('*');
        p.frames(4);
        assertEquals(7, p.state());
        assertEquals(score, p.getInt("score"));
    }
}
