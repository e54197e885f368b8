/** Checks on a 9x9 grid indexed [column][row]. */
public class Sudoku {
    /**
     * Pass i checks row i, column i and box i together; both diagonals are rechecked each pass
     * when asked.
     */
    public static boolean valid(int[][] g, boolean diagonals) {
        for (int i = 0; i < 9; i++) {
            int row = 0, col = 0, box = 0, d1 = 0, d2 = 0;
            for (int j = 0; j < 9; j++) {
                row |= 1 << g[j][i];
                col |= 1 << g[i][j];
                box |= 1 << g[i / 3 * 3 + j % 3][i % 3 * 3 + j / 3];
                d1 |= 1 << g[j][j];
                d2 |= 1 << g[8 - j][j];
            }
            // 0x3FE has bits 1 to 9 set, so a unit passes only holding each digit once; a 0 sets
            // bit 0 and fails.
            if (row != 0x3FE || col != 0x3FE || box != 0x3FE) return false;
            if (diagonals && (d1 != 0x3FE || d2 != 0x3FE)) return false;
        }
        return true;
    }

    public static int givens(int[][] fixed) {
        int n = 0;
        for (int[] c : fixed) for (int v : c) if (v > 0) n++;
        return n;
    }
}
