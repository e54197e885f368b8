import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuCanvas extends FullCanvas implements Runnable, SoundListener {
    // given and revealed digits of the current puzzle, 0 for open cells
    public int[][] fixedCells;
    // puzzle number, also used as the seed for shuffling bands, rows and columns
    public int errorCount = 0;
    public int[][] solution;
    // number of cells whose entry does not yet match the solution
    public int dirty = 0;
    // number of empty cells
    public int emptyCount;
    public int level = 1;
    /**
     * Indexed [column][row]: a positive value is a digit, 0 is empty, a negative value holds notes
     * read by cellDigit.
     */
    public short[][] board;
    // conflict flags, one bit per cell
    public static int[] bitmask = {0, 0, 0};
    // pairs of (cell, timer) for cells in conflict
    public byte[] pendingMoves = new byte[162];
    /**
     * Number of pairs stored in pendingMoves, at most 81.
     */
    public int cursorRow2;
    public byte[] moveHistory = new byte[81];
    /**
     * Next free slot in moveHistory.
     */
    public int frameTimer;
    public static final int[] tens = {1, 10, 100, 1000};
    public static boolean conflict;
    /**
     * Cell chosen by computeHints as column * 9 + row, or -1 when none.
     */
    public byte hintCell = -1;
    public byte bestScore2;

    /******
     * Color table
     ***********/
    public static final int[] palette = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
            6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
            14548992, 2398040, 1074326, 12044388};
    public static long lastTickTime;
    public static int frameCounter;
    private static long introTicks = 0L;
    private static boolean finished = false;
    public boolean hasSavedGame;
    public boolean hintShown;
    public boolean dirty2;
    public boolean soundOn = true;
    public static long startTime;
    public static boolean paused;
    private int[][] scoreTable;
    public String[] menuItems;
    public int menuIndex;
    private static int cursorCol;
    private static int cursorRow;
    private static int boardX;
    private static int boardY;
    public static boolean keyRepeat;
    private int selectedItem;
    public static Image bufferImage;
    public static int menuState;
    public static int menuParam;
    public static int menuTimer;
    public static int menuPage;
    public int cellWidth;
    public int cellHeight;
    public static Graphics screenGraphics;
    public static Image backImage;
    public static Graphics backGraphics;
    public Image logoImage;
    public Image titleImage;
    public static int gameState;
    public static int previousState;
    public static int nextState;
    public int[] rowMarks;
    public int[] colMarks;
    public int[] boxMarks;
    public int[] digitCounts;
    public int[] cellColors;
    public int[] cellOffsetsX;
    public int[] cellOffsetsY;
    public byte cursorX;
    public byte cursorY;
    public static byte fontIndex;
    public byte hintLevel;
    public static BitmapFont smallFont;
    public static BitmapFont boldFont;
    public static BitmapFont digitFont;
    public static BitmapFont menuFont;
    public static BitmapFont titleFont;
    public static SpriteAnimator boardRenderer;
    public static BitmapFont textRenderer;
    public static SpriteAnimator iconSprites;
    public String headerText;
    public String footer;
    public static boolean keyUpHeld;
    public static boolean keyDownHeld;
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    public static boolean keyFireHeld;
    public static boolean softLeftHeld;
    public static boolean softRightHeld;
    public static boolean keyStarHeld;
    public static boolean keyPoundHeld;
    public static boolean anyKeyHeld;
    public static int keyCode;
    public static int keyHoldTime;
    public static boolean keyReleased;
    public static final int[] dataTable;
    public static int[] scriptTable;
    public static int dataTablePos;
    public static int dataTableLength;
    public static int scriptPos;
    public static int scriptLength;
    public static int scriptValue;
    public static boolean boardLoaded;
    public boolean inGame;
    public String message;
    public String hintMessage;
    public String[] menuLabels;
    public String[] helpLines;
    public boolean autoFill;
    public boolean autoSolve;
    public int scrollOffset;
    public int scrollMax;
    public int lineCount;
    public short[][] answerBoard;
    public short[][] initialBoard;
    public static int gridX;
    public static int gridY;
    public static int cellSize;
    public static int gridSize;
    public int selectedDigit;
    public byte inputRow;
    public byte inputCol;
    public int changedRow;
    public int changedCol;
    public int bestScore;
    public byte markMode;
    public short[] colX;
    public short[] rowY;
    public static int timerSeconds;
    public int hintTotal;
    public static int offsetX;
    public static int offsetY;
    public static long gameStartTime;
    public int elapsedSeconds;
    public int[] candidateCounts;
    public int candidateSum;
    public int correctCount;
    public boolean hintShown2;
    public boolean newGameRequested;
    public static final int[] actionMap;
    public boolean wasSelectPushed;
    public boolean exitRequested;
    public static int menuScroll;
    public static int menuCount;
    public boolean fullscreenMode;
    public int dragStartX;
    public int dragStartY;
    public int dragDrop;
    public int cooldownTimer;
    public int chainSteps;
    public String statusText;
    public int cellCursor;
    public static long lastActivityMillis;
    // width of the grid lines, thicker at the box borders
    public static final int[] gridLineWidths;
    public static int modeNormal;
    public static int modeHint;
    public static int modeNotes;
    public static int defaultMode;
    public static int screenGame;
    public static int screenMenu;
    public static int screenHelp;
    public static int screenOptions;
    public static int screenScores;
    public static int screenAbout;
    public boolean pause;
    public static int[] themeColors;
    public static int soundClick;
    public static int soundMove;
    public static int soundError;
    public static int soundWin;
    public long lastKeyTime;
    private static int[] cachedPixels;
    private static int[] cachedRows;
    private static int[] cachedCols;
    private static int[] cachedBoxes;
    private static byte[] rawBuffer;
    private static int writePtr;
    private static int readPtr;
    private static boolean soundInitialized;
    public static boolean soundEnabled;
    public static long soundStartTime;
    public static int currentSound;
    public static int soundVolume;
    private static Sound[] sounds;
    public static Random random;

    static {
        boolean[] flags = {false, false, false, false};
        cursorCol = 0;
        cursorRow = 0;
        boardX = 0;
        boardY = 0;
        menuState = 0;
        menuPage = 1;
        gameState = 1;
        fontIndex = 0;
        softLeftHeld = false;
        keyReleased = false;
        dataTable = new int[]{5, 0, 0, 0, 1, 0, 2, 0, 3, 0};
        scriptTable = new int[]{0, 8, 5677, 10410, 12078, 8255, 56, 47, 103, 62, 7, 60, 140, 128, 13870, 133, 42, 47, 3, 48, 49,
                50, 261, 51, 65588, 131125, 196662, 262199, 3, 57, 58, 59, 196865, 570425407, 5, 51, 52, 53, 54, 55,
                196866, 16193, 15787, 3, 172, 173, 174, 131334, 16704, 20605, 22179, 23463, 18009, 133, 199174, 60,
                16193, 16704, 20605, 22179, 23463, 75777, 721420459, 77569, 469762172, 143105, 1124073594, 2, 81, 81,
                405250, 90, 18779, 83457, 1258291302, 3, 1, 1, 1, 0, 208641, 1375731835, 3, 126, 126, 126, 274177,
                1476395176, 2, 134, 135, 339713, 1476395177, 0, 0};
        boardLoaded = true;
        actionMap = new int[]{0, 1, 2, -1, 3, 4, 5, 6, 7, 8, 9, 10, -1, 11, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22,
                23, 24, 25, 26, 27, 28, 29, 10014, -1, 31, 10272, -1, 41, 145, 33, 145, 34, -1, 35, 36, 37, 38};
        gridLineWidths = new int[]{2, 1, 1, 2, 1, 1, 2, 1, 1, 2};
        modeNormal = 0;
        modeHint = 1;
        modeNotes = 2;
        defaultMode = 1;
        screenGame = 0;
        screenMenu = 1;
        screenHelp = 2;
        screenOptions = 3;
        screenScores = 4;
        screenAbout = 5;
        themeColors = new int[]{12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159, 14927682,
                14869595, 10919935, 16050276, 14536535};
        soundClick = 0;
        soundMove = 1;
        soundError = 2;
        soundWin = 3;
        soundInitialized = false;
        soundEnabled = true;
        sounds = new Sound[10];
        random = new Random();
    }

    private void resetBuffers() {

        System.gc();

        fixedCells = new int[9][9];
        solution = new int[9][9];
        board = new short[9][9];
        bitmask[2] = 0;
        bitmask[1] = 0;
        bitmask[0] = 0;
    }


    private static void setFlag(int col, int row, boolean on) {

        int pos = row * 9 + col;
        // Cells 0..80 span three ints; e.g. col 4, row 3 is cell 31, the top bit of bitmask[0],
        // and col 0, row 4 is cell 36, bit 4 of bitmask[1].
        bitmask[pos / 32] = on ? bitmask[pos / 32] | 1 << (pos % 32) : bitmask[pos / 32]
                & ~(1 << (pos % 32));
    }


    private short[][] loadPuzzle(int num, int a) {

        try {
            short[][] PROPEY_mainWINDOW = new short[9][9];
            InputStream file = a == 1 ? getClass().getResourceAsStream("/x.dat")
                    : getClass().getResourceAsStream("/sol9.dat");
            byte[] readbuffer = new byte[81];
            // Each puzzle takes 81 bytes, so puzzle num starts at byte num * 81.
            file.skip(num * 81);
            file.read(readbuffer, 0, 81);
            file.close();

            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    // The first index is the column: byte y * 9 + x goes to [x][y], so the file is
                    // read row by row.
                    PROPEY_mainWINDOW[x][y] = readbuffer[y * 9 + x];
                }
            }
            return PROPEY_mainWINDOW;
        } catch (Exception e) {
            return null;
        }
    }


    private void generatePuzzle(int nLevel) {

        level = nLevel;
        emptyCount = 81;
        dirty = 81;
        // Levels 6 and up load nothing here and leave both counters at 81.
        if (nLevel >= 6) {
            return;
        }
        errorCount = 0;
        try {
            int puzzleIndex;
            if (nLevel == 4) {
                puzzleIndex = nextRandom(50);
                // Offsetting by 129600 keeps these numbers out of the range the shuffled levels
                // use.
                errorCount = 129600 + puzzleIndex;
            } else if (nLevel == 5) {
                puzzleIndex = 100;
            } else {
                // The low two decimal digits choose one of 100 stored puzzles and the rest becomes
                // the shuffle seed; e.g. 12345 loads puzzle 45 with seed 123.
                errorCount = nextRandom(129600);
                puzzleIndex = errorCount % 100;
            }
            // loadPuzzle returns null on any exception; the copy loop then throws and the catch
            // below handles it.
            short[][] PROPEY_mainWINDOW = loadPuzzle(puzzleIndex, nLevel == 4 ? 1 : 0);

            dirty = 0;
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    solution[x][y] = PROPEY_mainWINDOW[x][y];
                    if (solution[x][y] >= 0) {
                        fixedCells[x][y] = solution[x][y];
                    } else {
                        // negative entries mark open cells, the low bits hold the digit
                        solution[x][y] &= 31;
                        fixedCells[x][y] = 0;
                        dirty++;
                    }
                }
            }


            // On level 4, swapping lines changes which cells lie on the diagonals, so the diagonal
            // rule would no longer be guaranteed.
            if (nLevel != 4 && nLevel != 5) {
                shuffleBands();
            }


            // board is built only after the shuffle because the swaps move fixedCells and solution
            // but not board.
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    board[x][y] = (short) (byte) fixedCells[x][y];
                }
            }

            if (level == 0 || level == 1) {

                // reveal extra cells on the easy levels
                int puzzle2 = (level == 1 ? 33 : 43) - (81 - dirty) - nextRandom(3);

                for (int i = 0; i < puzzle2; i++) {
                    int nVars;
                    do {
                        nVars = nextRandom(81);
                    } while (fixedCells[nVars / 9][nVars % 9] != 0);

                    fixedCells[nVars / 9][nVars % 9] = solution[nVars / 9][nVars % 9];
                    board[nVars / 9][nVars % 9] = (short) (byte) fixedCells[nVars / 9][nVars % 9];
                }
                dirty -= puzzle2;
            }
            emptyCount = dirty;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }


    private void shuffleBands() {
        // errorCount stays below 129600 = 100 * 6^4, so this seed lies in 0..1295. Its four base-6
        // digits pick the first-index band swap, the second-index band swap, the band to work in
        // and the line swaps inside it. Seed 0 changes nothing.
        int seed = errorCount / 100;

        // Shuffle the first-index bands
        int type = seed % 6;
        swapRowBands(0, type % 3);
        if (type / 2 == 1) {
            swapRowBands(1, 2);
        }

        // Shuffle the second-index bands
        seed /= 6;
        type = seed % 6;
        swapColumnBands(0, type % 3);
        if (type / 3 == 1) {
            swapColumnBands(1, 2);
        }

        // Pick one band and shuffle the lines within it
        seed /= 6;
        type = seed % 6;
        boolean firstIndex = type < 3;
        int band = type < 3 ? type : type - 3;
        seed /= 6;
        type = seed % 6;
        if (firstIndex) {
            swapRows(band * 3 + 0, band * 3 + type % 3);
            if (type / 3 == 1) {
                swapRows(band * 3 + 1, band * 3 + 2);
            }
        } else {
            swapColumns(band * 3 + 0, band * 3 + type % 3);
            if (type / 3 == 1) {
                swapColumns(band * 3 + 1, band * 3 + 2);
            }
        }

    }


    private void swapRows(int a, int b) {

        if (a == b) {
            return;
        }
        int[] TOHNDLE_ACTIONS_BACK3;
        // Whole inner arrays trade places in fixedCells and solution only; board is not touched.
        TOHNDLE_ACTIONS_BACK3 = fixedCells[a];
        fixedCells[a] = fixedCells[b];
        fixedCells[b] = TOHNDLE_ACTIONS_BACK3;
        TOHNDLE_ACTIONS_BACK3 = solution[a];
        solution[a] = solution[b];
        solution[b] = TOHNDLE_ACTIONS_BACK3;
    }


    private void swapColumns(int a, int b) {

        if (a == b) {
            return;
        }
        int TOHNDLE_ACTIONS_BACK3;
        // The second index is swapped in each of the nine inner arrays.
        for (int i = 0; i < 9; i++) {
            TOHNDLE_ACTIONS_BACK3 = fixedCells[i][a];
            fixedCells[i][a] = fixedCells[i][b];
            fixedCells[i][b] = TOHNDLE_ACTIONS_BACK3;
            TOHNDLE_ACTIONS_BACK3 = solution[i][a];
            solution[i][a] = solution[i][b];
            solution[i][b] = TOHNDLE_ACTIONS_BACK3;
        }
    }


    private void swapRowBands(int band1, int band2) {

        if (band1 == band2) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            swapRows(band1 * 3 + i, band2 * 3 + i);
        }
    }


    private void swapColumnBands(int band1, int band2) {

        if (band1 == band2) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            swapColumns(band1 * 3 + i, band2 * 3 + i);
        }
    }


    private byte[] getCandidates(int col, int row) {
        byte[] highlighted = new byte[10];
        for (int n = 0; n < 10; n++) {
            highlighted[n] = 1;
        }

        int sx = col / 3 * 3;
        int sy = row / 3 * 3;
        for (int i = 0; i < 9; i++) {
            if (board[i][row] > 0 && i != col) {
                highlighted[board[i][row]] = 0;
            }
            if (board[col][i] > 0 && i != row) {
                highlighted[board[col][i]] = 0;
            }
            // Box cells sharing the row or column are skipped because the two checks above already
            // cover them.
            if (board[sx + i % 3][sy + i / 3] > 0 && sx + i % 3 != col && sy + i / 3 != row) {
                highlighted[board[sx + i % 3][sy + i / 3]] = 0;
            }
            // level 4 also forbids repeats on the diagonals
            if (level == 4) {
                if (board[i][i] > 0 && col == row && i != col) {
                    highlighted[board[i][i]] = 0;
                } else if (board[8 - i][i] > 0 && col == 8 - row && col != 8 - i) {
                    highlighted[board[8 - i][i]] = 0;
                }
            }
        }
        // Slot d is 0 when digit d already appears in the cell's lines, box or, on level 4,
        // diagonals; empty and note cells rule nothing out.
        highlighted[0] = 1;
        return highlighted;
    }


    /*******
     * UTILS
     *****/

    // replaces the digit at decimal position pos of a cell's negative note value
    private void adjustCell(int col, int row, int old, final int pos) {
        int cell = cellDigit(col, row, pos);
        if (board[col][row] > 0) {
            emptyCount++;
        }
        if (cell != old) {
            board[col][row] += cell * tens[pos];
        }

        board[col][row] -= old * tens[pos];
    }


    private int cellDigit(final int col, final int row, int pos) {
        int i, cell;
        // Notes are the decimal digits of the negated value; e.g. -305 gives 5 at pos 0, 0 at pos
        // 1 and 3 at pos 2. pos must be 0..3 to index tens.
        i = -board[col][row];
        if (pos > 0) {
            i /= tens[pos];
        }
        cell = i % 10;
        return cell;
    }


    private void setCell(int col, int row, int digit) {
        boolean erase, found;

        // Clearing a note cell resets the move history to this one cell and skips the counters and
        // conflict flags, since a note holds no digit.
        if (digit == 0 && (board[col][row] < 0 || fixedCells[col][row] < 0)) {
            board[col][row] = 0;
            fixedCells[col][row] = 0;

            moveHistory[0] = (byte) (row * 9 + col);
            frameTimer = 1;

            return;
        }

        if (digit == board[col][row]) {
            return;
        }

        // Clearing first undoes the old digit's conflict flags before the new digit is checked.
        if (digit > 0 && board[col][row] > 0) {
            // clear the cell first, then enter the new digit
            setCell(col, row, 0);
            setCell(col, row, digit);
            return;
        }

        // A cell counts in dirty while its entry differs from the solution: the count drops when
        // the right digit goes in and rises when a right digit is replaced or erased.
        if (digit == solution[col][row]) {
            dirty--;
        } else if (board[col][row] == solution[col][row]) {
            dirty++;
        }

        if (digit > 0 && board[col][row] <= 0) { // cell is no longer empty
            emptyCount--;
        } else if (digit <= 0 && board[col][row] > 0) { // cell becomes empty
            emptyCount++;
        }

        erase = digit == 0;
        // On erase the old digit is searched for and the cell is zeroed first so it cannot match
        // itself. On entry the cell still holds zero or a note value, which never equals a
        // positive digit.
        int value = digit == 0 ? board[col][row] : digit;
        if (digit == 0) {
            board[col][row] = 0;
        }

        found = false;
        for (int i = 0; i < 9; i++) { // Check for conflicts
            int sx = 3 * (col / 3) + i % 3;
            int sy = 3 * (row / 3) + i / 3;

            if (board[i][row] == value) {
                updateConflicts(i, row, erase);
                found = true;
            }
            if (board[col][i] == value) {
                updateConflicts(col, i, erase);
                found = true;
            }
            // Box cells sharing the row or column were handled above; skipping them avoids
            // processing the same neighbour twice.
            if (board[sx][sy] == value && sx != col && sy != row) {
                updateConflicts(sx, sy, erase);
                found = true;
            }
            if (level == 4) { // diagonal rules
                if (col == row && board[i][i] == value) {
                    updateConflicts(i, i, erase);
                    found = true;
                }
                if (8 - col == row && board[8 - i][i] == value) {
                    updateConflicts(8 - i, i, erase);
                    found = true;
                }
            }
        }

        // Digits 0..9 pass the byte and short casts unchanged.
        board[col][row] = (short) (byte) digit;

        if (found && !erase) {

            conflict = true;
            recordUndo(col, row);
            setFlag(col, row, true);
        } else {
            moveHistory[frameTimer++] = (byte) (row * 9 + col);
            conflict = false;
        }

        if (erase) { // an erased cell is no longer in conflict
            setFlag(col, row, false);
            // recordUndo keeps at most one pair per cell, so one removal is enough even though the
            // pair swapped into slot i is not rechecked.
            for (int i = 0; i < cursorRow2; i++) {
                if (row * 9 + col == pendingMoves[i * 2]) {
                    removeUndo(i);
                }
            }
        }
    }


    /**
     * Called for each neighbour holding the digit being entered or erased. Entering flags the
     * neighbour and records it in pendingMoves.
     */
    private void updateConflicts(int col, int row, boolean erase) {
        if (erase) {
            int i;

            // The erased cell is already zero, so this checks whether the neighbour still clashes
            // with some other cell. Its flag is cleared only if none does and i reaches 9.
            for (i = 0; i < 9; i++) {
                int sx = 3 * (col / 3) + i % 3;
                int sy = 3 * (row / 3) + i / 3;
                if ((board[i][row] == board[col][row] && col != i)
                        || (board[col][i] == board[col][row] && row != i)
                        || (board[sx][sy] == board[col][row] && sx != col && sy != row)
                        || (level == 4 && ((col == row && board[i][i] == board[col][row] && col != i) || ((col + row == 8)
                        && (board[i][8 - i] == board[col][row]) && col != i)))) {
                    break;
                }
            }

            if (i == 9) {
                setFlag(col, row, false);
            }

            moveHistory[frameTimer++] = (byte) (row * 9 + col);
            for (i = 0; i < cursorRow2; i++) {
                if (row * 9 + col == pendingMoves[i * 2]) {
                    removeUndo(i);
                }
            }
        } else {
            setFlag(col, row, true);
            recordUndo(col, row);
        }
    }


    private void recordUndo(int col, int row) {
        // The stored pairs are kept distinct, so when the count reaches 81 every cell 0..80 is
        // already present and the loop below returns before any write past index 161.
        if (cursorRow2 <= 81) {
            int pos = row * 9 + col;
            for (int i = 0; i < cursorRow2; i++) {
                if (pendingMoves[i * 2] == pos) { // cell already stored, restart its timer
                    // Restarting the timer instead of adding a pair keeps each cell in one slot
                    // only.
                    pendingMoves[i * 2 + 1] = 26;
                    return;
                }
            }
            pendingMoves[cursorRow2 * 2] = (byte) pos;
            pendingMoves[cursorRow2 * 2 + 1] = 26;
            cursorRow2++;
        }
    }


    /**
     * The last pair fills slot i, so pair order is not kept; i must be below the count.
     */
    private void removeUndo(int i) {
        cursorRow2--;
        // move the last pair into the freed slot
        pendingMoves[i * 2] = pendingMoves[cursorRow2 * 2];
        pendingMoves[i * 2 + 1] = pendingMoves[cursorRow2 * 2 + 1];
    }


    private void clearBoard() {
        // fixedCells is null until resetBuffers runs, which allocates solution and board at the
        // same time, so checking it alone covers all three.
        if (fixedCells != null) {
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    solution[y][x] = 0;
                    fixedCells[y][x] = 0;
                    board[y][x] = 0;
                }
            }
        }

        bitmask[2] = 0;
        bitmask[1] = 0;
        bitmask[0] = 0;
        frameTimer = 0;
        cursorRow2 = 0;
        dirty = 0;
        emptyCount = 0;
    }


    // finds the empty cell with the lowest score
    private void computeHints() {
        // 90 is the highest score scoreCell can give (9 + 9 * 9 with nothing subtracted) and fits
        // in a byte. A cell wins only with a strictly lower score, so ties keep the first one
        // found.
        final byte maxVal = 9 * 9 + 9;
        byte[][] hints = new byte[9][9];
        hintCell = -1;
        bestScore2 = maxVal;
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                // Only cells holding exactly 0 are scored; note cells are negative and skipped.
                if (board[c][r] == 0) {
                    hints[c][r] = scoreCell(c, r);
                    if (hints[c][r] < bestScore2) {
                        bestScore2 = hints[c][r];
                        // Numbered column first (c * 9 + r), unlike the row * 9 + col numbering of
                        // the conflict flags.
                        hintCell = (byte) (c * 9 + r);
                    }
                } else {
                    hints[c][r] = maxVal;
                }
            }
        }
    }


    private byte scoreCell(int col, int row) {
        int n;
        byte[] mark = new byte[10];
        int wr = 0, wc = 0, ws = 0;
        int sx = col / 3 * 3;
        int sy = row / 3 * 3;

        for (int i = 0; i < 9; i++) {
            if (board[i][row] > 0 && i != col) {
                // Cells for which isMarkedEmpty is true count neither as a taken digit nor as
                // filled.
                if (!isMarkedEmpty(i, row)) {
                    mark[board[i][row]] = 1;
                    wr++;
                }
            }
            if (board[col][i] > 0 && i != row) {
                if (!isMarkedEmpty(col, i)) {
                    mark[board[col][i]] = 1;
                    wc++;
                }
            }
            // Here only the cell itself is excluded, so box cells in its lines are counted again
            // in ws.
            if (board[sx + i % 3][sy + i / 3] > 0 && (sx + i % 3 != col || sy + i / 3 != row)) {
                if (!isMarkedEmpty(sx + i % 3, sy + i / 3)) {
                    mark[board[sx + i % 3][sy + i / 3]] = 1;
                    ws++;
                }
            }
            // Diagonal digits narrow the candidates but add to none of the line or box counts.
            if (level == 4) {
                if (board[i][i] > 0 && col == row && i != col && !isMarkedEmpty(i, i)) {
                    mark[board[i][i]] = 1;
                } else if (board[8 - i][i] > 0 && col == 8 - row && !(col == 8 - i) && !isMarkedEmpty(8 - i, i)) {
                    mark[board[8 - i][i]] = 1;
                }
            }
        }

        // nine points per digit still possible, minus the fullest line or box
        char score = 9;
        for (n = 1; n < 10; n++) {
            if (mark[n] == 0) {
                score += 9;
            }
        }
        if (wr < wc) {
            wr = wc;
        }
        if (wr < ws) {
            wr = ws;
        }

        score -= wr;
        return (byte) score;
    }
}
