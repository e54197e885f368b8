import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: option 86 outlines the cursor's row and column, option 91 frames the easiest cell. */
public class HighlightTest {
    @Test
    public void outlineAndHintFrameAreDrawnWhenSwitchedOn() throws Exception {
        Phone p = Phone.toMainMenu();
        p.moveMenuTo(46);
        p.press(Phone.SELECT);
        OptionsTest.choose(p, 163, 1);
        OptionsTest.choose(p, 167, 1);
        assertTrue((Boolean) p.get("outlineLines"));
        assertTrue((Boolean) p.get("showHintCell"));
        p.press(Phone.SOFT_RIGHT);
        p.waitFor(() -> p.getInt("menuId") == 1, 5000);
        p.newGame(0);
        p.frames(4);

        // the outline of the cursor's column, left of cell (0,0) down the board
        int outline = ((int[]) p.get("frameColors"))[p.getInt("page")] & 0xFFFFFF;
        short[] colX = (short[]) p.get("colX"), rowY = (short[]) p.get("rowY");
        assertEquals(outline, p.pixel(colX[0] - 2, rowY[6]));

        // the frame sits on the open cell with the lowest score of computeHints
        int cell = p.getInt("hintCell");
        int col = cell / 9, row = cell % 9;
        short[][] board = (short[][]) p.get("board");
        assertEquals(0, board[col][row]);
        byte best = (Byte) p.call("scoreCell", col, row);
        for (int c = 0; c < 9; c++)
            for (int r = 0; r < 9; r++)
                if (board[c][r] == 0) assertTrue((Byte) p.call("scoreCell", c, r) >= best);
        if (col != 0 || row != 0) assertEquals(11392743, p.pixel(colX[col] + 1, rowY[row] + 4));
    }
}
