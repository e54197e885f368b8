/*
 * Runs a Sudoku game on a 128x128 full-screen canvas: run() drives a frame loop that repaints
 * about every 60 ms, and each paint samples the keys and then dispatches on screenState through
 * updateState, which moves between screens with setState. The puzzle lives in parallel 9x9 arrays
 * (solution, fixedCells for givens and revealed cells, board for what the player sees), and
 * setCell keeps them in step with unsolvedCells, emptyCount, the conflict bits and the blink
 * timers. Gameplay is a second state machine, playState, entered through applyState and stepped by
 * handleState each frame. Drawing goes into an off-screen bufferImage that renderBoard patches
 * cell by cell from redrawCells and conflictTimers before copying it to the screen. Settings,
 * statistics, unlocks and one saved game share one 735-byte record whose sections writeState and
 * readState handle at fixed offsets. Most state is static and shared between screens, so the order
 * of setState, selectMenu and applyState calls matters.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so the whole 128x128 screen can be drawn, implements Runnable for the frame
 * loop in run(), and SoundListener so a sound that stops clears currentSound through
 * soundStateChanged.
 */
public final class SudokuCanvas extends FullCanvas implements Runnable, SoundListener {
    // given and revealed digits of the current puzzle, 0 for open cells
    public int[][] fixedCells;
    // puzzle number, also used as the seed for shuffling bands, rows and columns
    public int puzzleNumber = 0;
    /**
     * Solution digit of every cell, indexed the same way as board and fixedCells; generatePuzzle
     * and readState strip the open-cell flag with & 31, so once a puzzle is loaded each entry
     * holds 1 to 9.
     */
    public int[][] solution;
    // number of cells whose entry does not yet match the solution
    public int unsolvedCells = 0;
    // number of empty cells
    public int emptyCount;
    /**
     * Rule set of the current puzzle, copied from selectedLevel; 4 adds both diagonals to every
     * conflict, candidate and highlight check, while 0 and 1 make generatePuzzle reveal extra
     * cells.
     */
    public int level = 1;
    /**
     * Player view of the grid: a positive value is a given or entered digit, 0 is empty, and a
     * negative value packs up to four pencil notes as the decimal digits of its magnitude, read by
     * cellDigit and written by adjustCell.
     */
    public short[][] board;
    // conflict flags, one bit per cell
    public static int[] conflictBits = {0, 0, 0};
    // pairs of (cell, timer) for cells in conflict
    public byte[] conflictTimers = new byte[162];
    /**
     * Number of pairs stored in conflictTimers, at most 81.
     */
    public int conflictTimerCount;
    /**
     * Cell indices, second index * 9 + first index, that renderBoard redraws on its next pass;
     * setCell, updateConflicts and the conflict countdown append here, and renderBoard empties the
     * list by resetting redrawCount.
     */
    public byte[] redrawCells = new byte[81];
    /**
     * Next free slot in redrawCells.
     */
    public int redrawCount;
    /**
     * Place values of the four note positions used by adjustCell and cellDigit, so one cell holds
     * at most four notes; -3712 holds 2, 1, 7 and 3 at positions 0 to 3.
     */
    public static final int[] tens = {1, 10, 100, 1000};
    /**
     * Set by setCell to whether the digit it just entered clashed with a neighbour; setAction
     * reads it to choose sound 7 instead of sound 8.
     */
    public static boolean conflict;
    /**
     * Cell chosen by computeHints, encoded as first index * 9 + second index, or -1 when no empty
     * cell qualified.
     */
    public byte hintCell = -1;
    /**
     * Lowest score computeHints found in its last run; each run starts it at 90.
     */
    public byte bestHintScore;

    /******
     * Color table
     ***********/
    public static final int[] palette = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
            6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
            14548992, 2398040, 1074326, 12044388};
    /**
     * Incremented once per pass of the run loop; blink effects test its low bits, e.g. (frameTick
     * & 15) > 7 holds for 8 frames out of every 16.
     */
    public static long frameTick;
    /**
     * Frames since the current state or dialog began; drawMessage types dialog text five
     * characters per frame from it, and setState and many handlers reset it to 0 to restart the
     * typing.
     */
    public static int frameCount;
    /**
     * Frames spent in screenState 1; once it passes 20 the start screen, state 4, follows.
     */
    private static long introTicks = 0L;
    /**
     * When set, the next renderBoard call rebuilds the whole bufferImage instead of redrawing only
     * changed cells.
     */
    private static boolean bufferStale = false;
    /**
     * True when the record holds an unfinished game: checkSavedGame sets it from byte 149 and
     * writeState mode 2 from unsolvedCells; it adds the resume item to menu 1 and triggers the
     * prompt of state 17.
     */
    public boolean hasSavedGame;
    public boolean previewStale;
    public boolean themeChanged;
    /**
     * True when theme % 3 == 0; digits then use the three-slot colour set, and highlighting never
     * changes digit colour, so drawLinesFor and drawHighlight return at once.
     */
    public boolean threeDigitColors = true;
    public static long lastFrameTime;
    /**
     * True between hideNotify and showNotify; paint does nothing and the run loop stops adding to
     * playTime while it is set.
     */
    public static boolean canvasHidden;
    private int[][] keyCombos;
    /**
     * Texts loaded by loadTexts from /t<id>.dat; every screen addresses them by fixed index, so a
     * file with fewer entries makes those screens fail.
     */
    public String[] strings;
    /**
     * Id of the text file currently in strings, -1 before the first load; loadTexts skips reading
     * when asked for the same id again.
     */
    public int loadedTextId;
    /**
     * Key bits held on the previous frame; updateKeys compares against it to find new presses.
     */
    private static int previousKeys;
    /**
     * Bits of keys that went down since the previous frame, computed once per paint; handlers set
     * it to 0 to consume a press so later code in the same frame ignores it.
     */
    private static int keyPressedMask;
    /**
     * Key bits currently held, built by keyPressed and keyRepeated; updateKeys clears it one frame
     * after a release.
     */
    private static int heldKeys;
    private static int releasedKeys;
    /**
     * While set, paint samples keys but skips updateState; updateKeys lifts it on the second
     * locked frame, so a redraw or resume cannot be driven by a key that was already down.
     */
    public static boolean inputLocked;
    private int lockFrames;
    public static Image splashImage;
    public static int splashStep;
    /**
     * Top-level screen state dispatched by updateState; -1 ends the run loop and the application.
     */
    public static int screenState;
    /**
     * State that was current before the last setState call; state 14 returns to it and several
     * dialogs branch on it.
     */
    public static int previousState;
    /**
     * Mode chosen from the menus; values 0 to 4 index the statistics arrays, and 5 runs the
     * scripted step sequence of tutorialSteps.
     */
    public static int selectedLevel;
    /**
     * Shared counter whose meaning depends on the state: loading step for loadResources, progress
     * from 0 to 100 in tens in states 2, 6 and 11, and frame count of the state 14 prompt.
     */
    public int timer;
    public int tutorialStep;
    public static Graphics screenGraphics;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public Image background;
    public Image badgeImage;
    /**
     * Unlock bits: bit 0 is preset, setState(9) sets bits 1 to 5 from unlockRules, bits 3 and 4
     * gate modes 3 and 4, bits 0 to 2 are the pages choosePage may use and bit n gates background
     * n on screen 73; readState ORs stored bits in.
     */
    public static int enabledSlotsMask;
    /**
     * Counts set by setState(9) when a new unlock is earned; state 18 shows one screen for each
     * nonzero count and zeroes it when confirmed.
     */
    public static int bonusCount;
    public static int rewardCount;
    /**
     * Per-mode statistics for selectedLevel 0 to 4, saved in record section 1 as seven ints per
     * mode in this field order.
     */
    public int[] gamesStarted;
    public int[] gamesFinished;
    public int[] bestTime;
    public int[] totalTime;
    public int[] timeSum;
    public int[] hintsTotal;
    public int[] avgAccuracy;
    /**
     * Entry method 0, 1 or 2: style 0 enters a pressed digit key directly, style 1 opens entry
     * with select first, and style 2 picks digits with left and right in a picker.
     */
    public byte inputStyle;
    public byte theme;
    /**
     * Index of the digit font set; loadFontSet maps 0 to font_01_02 and 1 to font_01_01.
     */
    public static byte fontIndex;
    public byte backgroundOption;
    public static BitmapFont digitFont;
    public static BitmapFont textFont;
    public static BitmapFont bodyFont;
    public static BitmapFont menuFont;
    public static BitmapFont iconSheet;
    public static SpriteAnimator cursorSprite;
    public static BitmapFont babeSheet;
    public static SpriteAnimator babeSprites;
    public String infoText;
    public String dialogText;
    public static boolean redrawPending;
    public static boolean soundEnabled;
    public static boolean outlineLines;
    public static boolean showHintCell;
    public static boolean hintsAllowed;
    public static boolean hintKeyEnabled;
    public static boolean notesKeyEnabled;
    public static boolean pauseEnabled;
    public static boolean firstLaunch;
    public static boolean gameInProgress;
    public static int hintError;
    public static int levelMode;
    public static boolean altDigitImage;
    /**
     * Pairs of (selectedLevel, minute limit) checked by setState(9) when a game is finished; pair
     * i sets enabledSlotsMask bit i + 1.
     */
    public static final int[] unlockRules;
    /**
     * Packed menu data: the entry at a menu id has the item count in its low byte, the parent menu
     * in bits 8 to 15 and the cursor to restore above bit 15; each following item entry has a
     * string id in its low byte, a submenu in bits 8 to 15, a value in bits 16 to 23 and, from bit
     * 24, the index of its option count.
     */
    public static int[] menuTable;
    public static int menuId;
    public static int lastMenuId;
    /**
     * Highlighted item of the current menu, wrapped modulo itemCount by handleMenuKeys.
     */
    public static int cursorIndex;
    /**
     * Value shown on option screens; selectMenu preloads it from the current setting and left or
     * right cycle it modulo the option count.
     */
    public static int optionValue;
    public static int itemCount;
    /**
     * True while the carousel menu drawn by showSplash is current; state 5 draws it instead of an
     * option screen.
     */
    public static boolean splashMenu;
    public boolean textOnly;
    public String headerText;
    public String footer;
    public String[] bodyLines;
    public String[] detailValues;
    /**
     * Requests one redraw of the current menu or screen; the drawing code clears it after drawing.
     */
    public boolean redrawMenu;
    public boolean redrawBackground;
    /**
     * Arguments of the last setScreen call; setting currentScreen to -1 forces setScreen to
     * rebuild its texts.
     */
    public int currentScreen;
    public int currentScreenParam;
    /**
     * Vertical slide of the carousel rows in pixels: set to -4 or 4 on a move and halved every
     * frame to 2, 1 and 0.
     */
    public int slideOffset;
    /**
     * Puzzles 0 and 101 of sol9.dat, loaded at loading step 80; drawPreviewBoard draws
     * initialBoard against answerBoard to preview fonts and themes.
     */
    public short[][] answerBoard;
    public short[][] initialBoard;
    /**
     * Cursor cell; cursorCol is the first index into board and the other grids, cursorRow the
     * second.
     */
    public static int cursorCol;
    public static int cursorRow;
    /**
     * Top-left pixel of the grid; colX and rowY hold each cell's pixel position derived from it.
     */
    public static int boardX;
    public static int boardY;
    /**
     * Frame countdown for the cursor slide of playState 2 and the two-frame step of the reveal
     * sweep in playState 7.
     */
    public int animFrames;
    /**
     * Direction of the last cursor step: inputRow is -1, 0 or 1 for the change of cursorCol and
     * inputCol for cursorRow; the slide animation and drawHighlight read them.
     */
    public byte inputRow;
    public byte inputCol;
    /**
     * Position and value of the last changeCell call; changedValue -10000 means no note change is
     * pending for renderBoard.
     */
    public int changedRow;
    public int changedCol;
    public int changedValue;
    /**
     * Digit shown by the picker of input style 2, kept in 0 to 9.
     */
    public byte pickerDigit;
    public short[] colX;
    public short[] rowY;
    /**
     * Gameplay sub-state stepped by handleState; it is changed only through applyState.
     */
    public static int playState;
    /**
     * Background page 0 to 2 picked by choosePage; it also indexes frameColors.
     */
    public int page;
    /**
     * Points spent on hints; changeState gives each mode its starting amount.
     */
    public static int score;
    /**
     * Active hint: 0 for none, otherwise cursorIndex + 1 of the item bought in menu 18.
     */
    public static int hintPhase;
    /**
     * Milliseconds of play, added by the run loop only during states 7 and 16.
     */
    public static long playTime;
    public int hintsUsed;
    /**
     * 81-bit set over three ints; changeCell marks each cell the first time it gets a nonzero
     * entry, so correctCount counts only first tries.
     */
    public int[] countedCells;
    /**
     * emptyCount at the start of the game; the divisor of the accuracy percentage.
     */
    public int startEmptyCells;
    /**
     * Cells whose first entry was the solution digit.
     */
    public int correctCount;
    /**
     * Requests a computeHints run on the next renderBoard pass.
     */
    public boolean hintStale;
    /**
     * Set by changeCell; applyState(1) turns it into hintStale.
     */
    public boolean boardChanged;
    /**
     * Script of selectedLevel 5, indexed by tutorialStep: the low byte is a string id, bits 8 to
     * 15 an alternative string, and -1 means no text.
     */
    public static final int[] tutorialSteps;
    /**
     * Lets commands 39 and 41 run once before their next trigger moves the script on.
     */
    public boolean hintShown2;
    public boolean resetDialogScroll;
    /**
     * Scroll offset and its limit in pixels for the current text; setState resets both except when
     * entering state 10.
     */
    public static int scrollPos;
    public static int scrollMax;
    /**
     * Set by changeCell; updateGame saves the game once the keys have been idle long enough, then
     * clears it.
     */
    public boolean autosaveDue;
    /**
     * Note mode: 4 enters digits, 0 to 3 is the note position the next digit writes into.
     */
    public int notePos;
    /**
     * Undo record: 0 none, 1 a position is saved, 2 it was just undone; undoCol, undoRow and
     * undoValue hold the cell and its earlier value.
     */
    public int undoState;
    public int undoCol;
    public int undoRow;
    public int undoValue;
    /**
     * Candidate text built for hint 1 and shown by renderBoard while that hint is active.
     */
    public String statusText;
    /**
     * Countdown from 40 for hint 3; drawIndicators redraws the key strip when it reaches 39 and
     * 20.
     */
    public int messageTimer;
    /**
     * Frame counter for the blink of hint 2 and the wait of playState 8.
     */
    public static long animTicks;
    // width of the grid lines, thicker at the box borders
    public static final int[] gridLineWidths;
    /**
     * Layout ids passed to drawMessage: speakerOptions, speakerInfo, notePanelX and
     * speakerTutorial choose the speaker, msgStatus and msgList band layouts, and msgBoxLow and
     * msgBoxHigh the two speech-box positions.
     */
    public static int speakerOptions;
    public static int speakerInfo;
    public static int notePanelX;
    public static int speakerTutorial;
    public static int panelY;
    public static int msgStatus;
    public static int msgList;
    public static int msgTextLimit;
    public static int msgBoxLow;
    public static int msgBoxHigh;
    public boolean typingSkipped;
    /**
     * Outline colour for drawSelection, indexed by page.
     */
    public static int[] frameColors;
    /**
     * Styles for drawCells: up to CELLS_OUTLINED show solution digits, CELLS_CROSSED and above
     * show matching fixed digits and crosses.
     */
    public static int CELLS_PLAIN;
    public static int CELLS_OUTLINED;
    public static int CELLS_CROSSED;
    public static int CELLS_CROSSED_BARE;
    /**
     * playTime when a scripted step started; playState 10 waits 3000 ms from it on steps 3 and 12.
     */
    public long elapsedMillis;
    /**
     * Per-flake position, speed and wind for drawSnow plus a spare byte, allocated on first use
     * and dropped by resetGame.
     */
    private static int[] snowX;
    private static int[] snowY;
    private static int[] snowSpeed;
    private static int[] snowWind;
    private static byte[] snowFont;
    private static int gustDirection;
    private static int gustFrames;
    private static boolean snowReady;
    public static boolean snowAnimating;
    /**
     * playTime of the last key press during play, used for the autosave idle test.
     */
    public static long lastActivityMillis;
    /**
     * Index of the sound now playing or -1; repeatCount counts back-to-back requests for sound 1.
     */
    public static int currentSound;
    public static int repeatCount;
    private static Sound[] sounds;
    /**
     * Shared generator behind nextRandom; drawSnow also makes its own for flake positions.
     */
    public static Random random;

    static {
        previousKeys = 0;
        keyPressedMask = 0;
        heldKeys = 0;
        releasedKeys = 0;
        splashStep = 0;
        selectedLevel = 1;
        // Bit 0 starts set, so background page 0 is always available to choosePage and its loop
        // always has a page to stop on.
        enabledSlotsMask = 1;
        fontIndex = 0;
        hintKeyEnabled = false;
        altDigitImage = false;
        // Read by setState(9): finishing mode 5 sets bit 1, mode 0 bit 2, mode 1 bit 3, mode 2 bit
        // 4 and mode 3 bit 5; every limit here is 0, so any finishing time qualifies.
        unlockRules = new int[]{5, 0, 0, 0, 1, 0, 2, 0, 3, 0};
        menuTable = new int[]{0, 8, 5677, 10410, 12078, 8255, 56, 47, 103, 62, 7, 60, 140, 128, 13870, 133, 42, 47, 3, 48, 49,
                50, 261, 51, 65588, 131125, 196662, 262199, 3, 57, 58, 59, 196865, 570425407, 5, 51, 52, 53, 54, 55,
                65794, 16193, 15787, 3, 172, 173, 174, 131334, 16704, 20605, 22179, 23463, 18009, 133, 199174, 60,
                16193, 16704, 20605, 22179, 23463, 75777, 721420459, 77569, 469762172, 143105, 1124073594, 2, 81, 81,
                405250, 90, 18779, 83457, 1258291302, 3, 1, 1, 1, 0, 208641, 1375731835, 3, 126, 126, 126, 274177,
                1476395176, 2, 134, 135, 339713, 1476395177, 0, 0};
        splashMenu = true;
        tutorialSteps = new int[]{0, 1, 2, -1, 3, 4, 5, 6, 7, 8, 9, 10, -1, 11, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22,
                23, 24, 25, 26, 27, 28, 29, 10014, -1, 31, 10272, -1, 41, 145, 33, 145, 34, -1, 35, 36, 37, 38};
        // Thick lines sit at indices 0, 3, 6 and 9, the box borders, which is why colX and rowY
        // add an extra pixel after every third cell.
        gridLineWidths = new int[]{2, 1, 1, 2, 1, 1, 2, 1, 1, 2};
        speakerOptions = 0;
        speakerInfo = 1;
        notePanelX = 2;
        speakerTutorial = 1;
        panelY = 0;
        msgStatus = 1;
        msgList = 2;
        msgTextLimit = 3;
        msgBoxLow = 4;
        msgBoxHigh = 5;
        frameColors = new int[]{12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159, 14927682,
                14869595, 10919935, 16050276, 14536535};
        CELLS_PLAIN = 0;
        CELLS_OUTLINED = 1;
        CELLS_CROSSED = 2;
        CELLS_CROSSED_BARE = 3;
        snowReady = false;
        snowAnimating = true;
        // Room for ten sounds; loadSounds fills index i - 1 from the i-th data segment.
        sounds = new Sound[10];
        random = new Random();
    }

    /**
     * Allocates fresh 9x9 grids and clears the conflict bits; the gc call runs first so old arrays
     * can be reclaimed before new ones are made. The constructor runs it once, after which the
     * grids exist for every game.
     */
    private void resetBuffers() {

        System.gc();

        fixedCells = new int[9][9];
        solution = new int[9][9];
        board = new short[9][9];
        conflictBits[2] = 0;
        conflictBits[1] = 0;
        conflictBits[0] = 0;
    }


    /**
     * Sets or clears one cell's conflict bit; drawGridCells, renderBoard and isMarkedEmpty read
     * the same row-major bit.
     */
    private static void setFlag(int col, int row, boolean on) {

        int pos = row * 9 + col;
        // Cells 0..80 span three ints; e.g. col 4, row 3 is cell 31, the top bit of conflictBits[0],
        // and col 0, row 4 is cell 36, bit 4 of conflictBits[1].
        conflictBits[pos / 32] = on ? conflictBits[pos / 32] | 1 << (pos % 32) : conflictBits[pos / 32]
                & ~(1 << (pos % 32));
    }


    /**
     * Reads puzzle num as 81 bytes at offset num * 81 of /x.dat when a is 1, else /sol9.dat; byte
     * 12 lands in puzzle[3][1], so the first index is the position within a 9-byte line. Any I/O
     * failure yields null.
     */
    private short[][] loadPuzzle(int num, int a) {

        try {
            short[][] puzzle = new short[9][9];
            DataInputStream file = new DataInputStream(a == 1 ? getClass().getResourceAsStream("/x.dat")
                    : getClass().getResourceAsStream("/sol9.dat"));
            byte[] readbuffer = new byte[81];
            file.skip(num * 81);
            file.readFully(readbuffer, 0, 81);
            file.close();

            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    puzzle[x][y] = readbuffer[y * 9 + x];
                }
            }
            return puzzle;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Fills solution, fixedCells and board for mode nLevel and sets unsolvedCells and emptyCount
     * to the open-cell count; changeState runs resetGame first, so the grids start cleared. Modes
     * 6 and up return with empty grids and both counts at 81.
     */
    private void generatePuzzle(int nLevel) {

        level = nLevel;
        emptyCount = 81;
        unsolvedCells = 81;
        if (nLevel >= 6) {
            return;
        }
        puzzleNumber = 0;
        try {
            int puzzleIndex;
            if (nLevel == 4) {
                puzzleIndex = nextRandom(50);
                // Mode 4 picks one of 50 puzzles in x.dat and shows a number from 129600 up; like
                // mode 5 it is never shuffled, because its layout carries the diagonal rule.
                puzzleNumber = 129600 + puzzleIndex;
            } else if (nLevel == 5) {
                puzzleIndex = 100;
            } else {
                // puzzleNumber is the number the player sees: its last two decimal digits pick one
                // of 100 base puzzles and the rest seeds shuffleBands, e.g. 12345 uses puzzle 45
                // with seed 123.
                puzzleNumber = nextRandom(129600);
                puzzleIndex = puzzleNumber % 100;
            }
            short[][] puzzle = loadPuzzle(puzzleIndex, nLevel == 4 ? 1 : 0);

            unsolvedCells = 0;
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    solution[x][y] = puzzle[x][y];
                    if (solution[x][y] >= 0) {
                        fixedCells[x][y] = solution[x][y];
                    } else {
                        // negative entries mark open cells, the low bits hold the digit
                        solution[x][y] &= 31;
                        fixedCells[x][y] = 0;
                        unsolvedCells++;
                    }
                }
            }


            // Shuffling happens after solution and fixedCells are filled, because the swaps move
            // both arrays together; board is copied only afterwards so it matches the shuffled
            // layout.
            if (nLevel != 4 && nLevel != 5) {
                shuffleBands();
            }


            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    board[x][y] = (short) (byte) fixedCells[x][y];
                }
            }

            if (level == 0 || level == 1) {

                // reveal extra cells on the easy levels
                int puzzle2 = (level == 1 ? 33 : 43) - (81 - unsolvedCells) - nextRandom(3);

                for (int i = 0; i < puzzle2; i++) {
                    int nVars;
                    // Draws random cells until an open one turns up; n / 9 is the first index and
                    // n % 9 the second.
                    do {
                        nVars = nextRandom(81);
                    } while (fixedCells[nVars / 9][nVars % 9] != 0);

                    fixedCells[nVars / 9][nVars % 9] = solution[nVars / 9][nVars % 9];
                    board[nVars / 9][nVars % 9] = (short) (byte) fixedCells[nVars / 9][nVars % 9];
                }
                unsolvedCells -= puzzle2;
            }
            // emptyCount starts equal to unsolvedCells because no cell holds a player entry yet.
            emptyCount = unsolvedCells;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }


    private void shuffleBands() {
        // puzzleNumber stays below 129600 = 100 * 6^4, so this seed lies in 0..1295. Its four base-6
        // digits pick the first-index band swap, the second-index band swap, the band to work in
        // and the line swaps inside it. Seed 0 changes nothing.
        int seed = puzzleNumber / 100;

        // Shuffle the first-index bands
        int type = seed % 6;
        // With type 4 bands 0 and 1 swap and then 1 and 2, so the old band 1 ends up first, band 2
        // second and band 0 last.
        swapRowBands(0, type % 3);
        if (type / 3 == 1) {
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


    /**
     * Swaps whole first-index slices of fixedCells and solution by exchanging array references;
     * board is untouched, so this must run before board is built from fixedCells.
     */
    private void swapRows(int a, int b) {

        if (a == b) {
            return;
        }
        int[] TOHNDLE_ACTIONS_BACK3;
        TOHNDLE_ACTIONS_BACK3 = fixedCells[a];
        fixedCells[a] = fixedCells[b];
        fixedCells[b] = TOHNDLE_ACTIONS_BACK3;
        TOHNDLE_ACTIONS_BACK3 = solution[a];
        solution[a] = solution[b];
        solution[b] = TOHNDLE_ACTIONS_BACK3;
    }


    /**
     * Swaps entries a and b of the second index across all nine slices of fixedCells and solution,
     * element by element.
     */
    private void swapColumns(int a, int b) {

        if (a == b) {
            return;
        }
        int TOHNDLE_ACTIONS_BACK3;
        for (int i = 0; i < 9; i++) {
            TOHNDLE_ACTIONS_BACK3 = fixedCells[i][a];
            fixedCells[i][a] = fixedCells[i][b];
            fixedCells[i][b] = TOHNDLE_ACTIONS_BACK3;
            TOHNDLE_ACTIONS_BACK3 = solution[i][a];
            solution[i][a] = solution[i][b];
            solution[i][b] = TOHNDLE_ACTIONS_BACK3;
        }
    }


    /**
     * Swaps the three lines of band1 with the matching lines of band2, keeping their order inside
     * the band.
     */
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


    /**
     * Returns flags for digits 1 to 9: 1 where the digit is absent from the cell's row, column and
     * box, and both diagonals at level 4, the cell itself not counted; index 0 is always 1. Note
     * values are negative and fail the > 0 tests, so notes never rule a digit out.
     */
    private byte[] getCandidates(int col, int row) {
        byte[] highlighted = new byte[10];
        for (int n = 0; n < 10; n++) {
            highlighted[n] = 1;
        }

        int sx = col / 3 * 3;
        int sy = row / 3 * 3;
        // The box test skips cells sharing the target's row or column, which the row and column
        // tests of the same pass already cover.
        for (int i = 0; i < 9; i++) {
            if (board[i][row] > 0 && i != col) {
                highlighted[board[i][row]] = 0;
            }
            if (board[col][i] > 0 && i != row) {
                highlighted[board[col][i]] = 0;
            }
            if (board[sx + i % 3][sy + i / 3] > 0 && sx + i % 3 != col && sy + i / 3 != row) {
                highlighted[board[sx + i % 3][sy + i / 3]] = 0;
            }
            // level 4 also forbids repeats on the diagonals
            if (level == 4) {
                if (board[i][i] > 0 && col == row && i != col) {
                    highlighted[board[i][i]] = 0;
                }
                // Cells board[8 - i][i] form the diagonal whose indices sum to 8, which the target
                // lies on when col == 8 - row.
                if (board[8 - i][i] > 0 && col == 8 - row && col != 8 - i) {
                    highlighted[board[8 - i][i]] = 0;
                }
            }
        }
        highlighted[0] = 1;
        return highlighted;
    }


    /*******
     * UTILS
     *****/

    // replaces the digit at decimal position pos of a cell's negative note value
    private void adjustCell(int col, int row, int old, final int pos) {
        // cell is the note already at pos; a cell that held a positive digit is counted empty
        // again, since it now holds notes instead.
        int cell = cellDigit(col, row, pos);
        if (board[col][row] > 0) {
            emptyCount++;
        }
        // For a cell holding -5, old 3 and pos 0: cell is 5, adding 5 gives 0 and subtracting 3
        // gives -3, so the note at that position becomes 3.
        if (cell != old) {
            board[col][row] += cell * tens[pos];
        }

        board[col][row] -= old * tens[pos];
    }


    /**
     * Returns decimal digit pos of the note value's magnitude; for -3712 and pos 2, 3712 / 100 =
     * 37 and 37 % 10 = 7.
     */
    private int cellDigit(final int col, final int row, int pos) {
        int i, cell;
        i = -board[col][row];
        if (pos > 0) {
            i /= tens[pos];
        }
        cell = i % 10;
        return cell;
    }


    /**
     * Writes a digit, 0 erasing, into board and keeps unsolvedCells, emptyCount, the conflict
     * bits, conflictTimers and redrawCells in step. Conflicts come from scanning the row, column
     * and box, plus the diagonals at level 4, for the digit being entered or erased.
     */
    private void setCell(int col, int row, int digit) {
        boolean erase, found;

        // Clearing a note cell resets the redraw list to this one cell and skips the counters and
        // conflict flags, since a note holds no digit.
        if (digit == 0 && (board[col][row] < 0 || fixedCells[col][row] < 0)) {
            board[col][row] = 0;
            fixedCells[col][row] = 0;

            redrawCells[0] = (byte) (row * 9 + col);
            redrawCount = 1;

            return;
        }

        // Entering the digit the cell already holds changes nothing, not even the redraw list.
        if (digit == board[col][row]) {
            return;
        }

        // Replacing one digit by another runs a full erase first, so the old digit's conflicts and
        // counters are undone before the new digit is checked.
        if (digit > 0 && board[col][row] > 0) {
            // clear the cell first, then enter the new digit
            setCell(col, row, 0);
            setCell(col, row, digit);
            return;
        }

        // A cell counts in unsolvedCells while its entry differs from the solution: the count drops when
        // the right digit goes in and rises when a right digit is replaced or erased.
        if (digit == solution[col][row]) {
            unsolvedCells--;
        } else if (board[col][row] == solution[col][row]) {
            unsolvedCells++;
        }

        if (digit > 0 && board[col][row] <= 0) { // cell is no longer empty
            emptyCount--;
        } else if (digit <= 0 && board[col][row] > 0) { // cell becomes empty
            emptyCount++;
        }

        // When erasing, value is the digit that was there and the cell is cleared before the scan
        // so it cannot match itself; when entering, the cell still holds 0 or less during the scan
        // for the same reason.
        erase = digit == 0;
        int value = digit == 0 ? board[col][row] : digit;
        if (digit == 0) {
            board[col][row] = 0;
        }

        found = false;
        // Every neighbour holding value is handed to updateConflicts, which flags it on entry or
        // rechecks it on erase; found records whether any neighbour matched.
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

        // The digit is stored only after the scan, so the scan above never saw the new value in
        // this cell.
        board[col][row] = (short) (byte) digit;

        // An erase never flags the cell, even if neighbours matched; those neighbours were
        // rechecked one by one in updateConflicts.
        if (found && !erase) {

            conflict = true;
            addConflictTimer(col, row);
            setFlag(col, row, true);
        } else {
            redrawCells[redrawCount++] = (byte) (row * 9 + col);
            conflict = false;
        }

        if (erase) { // an erased cell is no longer in conflict
            setFlag(col, row, false);
            // addConflictTimer keeps at most one pair per cell, so one removal is enough even though the
            // pair swapped into slot i is not rechecked.
            for (int i = 0; i < conflictTimerCount; i++) {
                if (row * 9 + col == conflictTimers[i * 2]) {
                    removeConflictTimer(i);
                }
            }
        }
    }


    /**
     * Called for each neighbour holding the digit being entered or erased. Entering flags the
     * neighbour and records it in conflictTimers.
     */
    private void updateConflicts(int col, int row, boolean erase) {
        if (erase) {
            int i;

            // Looks for any other cell in the neighbour's row, column, box or diagonal that still
            // holds its digit; the erased cell is already 0, so it cannot count. Only when none is
            // left, i reaching 9, is the neighbour's flag cleared.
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

            // The neighbour is redrawn and its blink timer dropped either way, so a neighbour
            // still in conflict keeps its flag but stops blinking.
            redrawCells[redrawCount++] = (byte) (row * 9 + col);
            for (i = 0; i < conflictTimerCount; i++) {
                if (row * 9 + col == conflictTimers[i * 2]) {
                    removeConflictTimer(i);
                }
            }
        } else {
            setFlag(col, row, true);
            addConflictTimer(col, row);
        }
    }


    /**
     * Keeps one (cell, countdown) pair per cell: the countdown starts at 26 and renderBoard
     * decrements it each frame while blinking the cell, then sends the cell to the redraw list at
     * 0.
     */
    private void addConflictTimer(int col, int row) {
        if (conflictTimerCount <= 81) {
            int pos = row * 9 + col;
            for (int i = 0; i < conflictTimerCount; i++) {
                if (conflictTimers[i * 2] == pos) { // cell already stored, restart its timer
                    conflictTimers[i * 2 + 1] = 26;
                    return;
                }
            }
            conflictTimers[conflictTimerCount * 2] = (byte) pos;
            conflictTimers[conflictTimerCount * 2 + 1] = 26;
            conflictTimerCount++;
        }
    }


    /**
     * Removes pair i by moving the last pair into its slot, so removal is constant time and the
     * order of pairs is not kept.
     */
    private void removeConflictTimer(int i) {
        conflictTimerCount--;
        // move the last pair into the freed slot
        conflictTimers[i * 2] = conflictTimers[conflictTimerCount * 2];
        conflictTimers[i * 2 + 1] = conflictTimers[conflictTimerCount * 2 + 1];
    }


    /**
     * Zeros the three grids, when they exist, and every counter and list tied to them; resetGame
     * runs it before each game and readState mode 2 before replaying a save.
     */
    private void clearBoard() {
        if (fixedCells != null) {
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    solution[y][x] = 0;
                    fixedCells[y][x] = 0;
                    board[y][x] = 0;
                }
            }
        }

        conflictBits[2] = 0;
        conflictBits[1] = 0;
        conflictBits[0] = 0;
        redrawCount = 0;
        conflictTimerCount = 0;
        unsolvedCells = 0;
        emptyCount = 0;
    }


    // finds the empty cell with the lowest score
    private void computeHints() {
        // 90 is the largest score scoreCell can return (9 + 9 * 9 with no settled neighbours), so
        // filled cells get it and an empty cell must score below 90 to be picked. The strict <
        // keeps the first of equal scores, in order of first index, then second.
        final byte maxVal = 9 * 9 + 9;
        byte[][] hints = new byte[9][9];
        hintCell = -1;
        bestHintScore = maxVal;
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                if (board[c][r] == 0) {
                    hints[c][r] = scoreCell(c, r);
                    if (hints[c][r] < bestHintScore) {
                        bestHintScore = hints[c][r];
                        hintCell = (byte) (c * 9 + r);
                    }
                } else {
                    hints[c][r] = maxVal;
                }
            }
        }
    }


    /**
     * Scores an empty cell as 9 plus 9 for each digit still possible, minus the most settled
     * digits in its row, column or box, so lower means fewer choices; one possible digit with 7
     * settled in its row gives 9 + 9 - 7 = 11. Flagged non-given entries count as unsettled and
     * are ignored.
     */
    private byte scoreCell(int col, int row) {
        int n;
        byte[] mark = new byte[10];
        int wr = 0, wc = 0, ws = 0;
        int sx = col / 3 * 3;
        int sy = row / 3 * 3;

        for (int i = 0; i < 9; i++) {
            if (board[i][row] > 0 && i != col) {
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
            // Unlike getCandidates, the box test skips only the cell itself, so ws also counts box
            // cells that share the row or column.
            if (board[sx + i % 3][sy + i / 3] > 0 && (sx + i % 3 != col || sy + i / 3 != row)) {
                if (!isMarkedEmpty(sx + i % 3, sy + i / 3)) {
                    mark[board[sx + i % 3][sy + i / 3]] = 1;
                    ws++;
                }
            }
            // Diagonal digits narrow the candidates at level 4 but add nothing to wr, wc or ws.
            if (level == 4) {
                if (board[i][i] > 0 && col == row && i != col && !isMarkedEmpty(i, i)) {
                    mark[board[i][i]] = 1;
                }
                if (board[8 - i][i] > 0 && col == 8 - row && !(col == 8 - i) && !isMarkedEmpty(8 - i, i)) {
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


    // true when the cell's bit is set in the 81-bit mask and the cell is still empty
    private boolean isMarkedEmpty(int col, int row)
    {
        // Cells are numbered row-major from 0 to 80 across three 32-bit words. For example, col 4
        // and row 8 give bit 76, which is bit 12 of conflictBits[2].
        int bit = row * 9 + col;
        if((conflictBits[bit / 32] & 1 << bit % 32) != 0 && fixedCells[col][row] == 0)
            return true;
        return false;
    }

    /**
     * Reads settings and statistics from the record, sets up defaults and per-mode arrays, and
     * allocates the grids; no screen is drawn until run() starts the loop.
     */
    public SudokuCanvas()
    {
        new Object();
        keyCombos = new int[][] {
            {128, 512, 512, 512, 512},
            {2048, 2048, 2048, 4096, 4096, 4096},
            {32768, 32768, 8192}
        };
        loadedTextId = -1;
        timer = 0;
        gamesStarted = new int[5];
        gamesFinished = new int[5];
        bestTime = new int[5];
        totalTime = new int[5];
        timeSum = new int[5];
        hintsTotal = new int[5];
        avgAccuracy = new int[5];
        inputStyle = 0;
        theme = 0;
        backgroundOption = 0;
        headerText = new String();
        footer = new String();
        redrawMenu = true;
        currentScreen = -1;
        currentScreenParam = -1;
        colX = new short[9];
        rowY = new short[9];
        hintsUsed = 0;
        countedCells = new int[] {
            0, 0, 0
        };
        startEmptyCells = 0;
        correctCount = 0;
        hintStale = false;
        boardChanged = false;
        undoState = 0;
        // Section 0, the settings, and section 1, the statistics, are read first; a record of the
        // wrong size is rewritten from the current defaults instead of being read.
        loadFromRecord(0);
        loadFromRecord(1);
        // -20 is the step at which loadResources loads the text file, which happens on the first
        // frame of state 1.
        timer = -20;
        // writeState stores levelMode + 1, so this restores the saved value; with no readable
        // record it stays 0 and becomes -1, which marks the first launch.
        levelMode--;
        firstLaunch = levelMode < 0;
        // Only peeks at byte 149 of the record; the saved game itself is read when the player
        // resumes it.
        checkSavedGame();
        resetBuffers();
    }

    /**
     * Frame loop: each pass accounts play time, repaints synchronously and then waits until 60 ms
     * have passed since the pass began; it runs until some state sets screenState to -1.
     */
    public void run()
    {
        Display.getDisplay(GloftPSDK.instance).setCurrent(this);
        lastFrameTime = System.currentTimeMillis();
        screenState = 22;
        introTicks = 0L;
        while(screenState != -1)
        {
            // Play time counts only in states 7 and 16 outside hint phases; a gap of two seconds
            // or more, such as after a stall, is dropped rather than counted and stops the current
            // sound.
            if((screenState == 7 || screenState == 16) && hintPhase == 0 && !canvasHidden)
            {
                long l;
                if((l = System.currentTimeMillis() - lastFrameTime) < 2000L)
                    playTime += l;
                else
                    stopSound(currentSound);
            }

            lastFrameTime = System.currentTimeMillis();
            frameTick++;
            // serviceRepaints blocks until paint has run, so each pass handles exactly one frame
            // of input and state.
            repaint();
            serviceRepaints();
            try
            {
                // Busy-waits with yield, capping the loop at about 16 frames a second; a frame
                // that already took longer than 60 ms starts the next one at once.
                while(System.currentTimeMillis() - lastFrameTime < 60L)
                    Thread.yield();
            }
            catch(Exception _ex) { }
        }

        // The loop only ends when screenState is -1, so this always runs. Assets are released before
        // the display is cleared and the app exits.
        if(screenState == -1)
        {
            releaseAssets();
            Display.getDisplay(GloftPSDK.instance).setCurrent(null);
        }
        GloftPSDK.exitApp();
    }

    /**
     * Keys are sampled before updateState so handlers see this frame's presses; while inputLocked
     * is still set after sampling, the frame ends there. releaseSoftKeys runs last so both soft
     * keys only ever act as single presses.
     */
    public void paint(Graphics graphics)
    {
        if(canvasHidden)
            return;
        screenGraphics = graphics;
        updateKeys();
        if(inputLocked)
            return;
        updateState();
        releaseSoftKeys();
    }

    /**
     * Clears key state so no key stays held across the interruption, and stops a playing sound
     * when sound is on.
     */
    public void hideNotify()
    {
        canvasHidden = true;
        keyPressedMask = 0;
        heldKeys = 0;
        if(soundEnabled && currentSound >= 0)
            stopSound(currentSound);
    }

    /**
     * Requests full redraws and locks input for a frame; coming back during play with pause
     * allowed, state 7, or during a game in state 19 opens the pause menu instead of resuming
     * directly.
     */
    public void showNotify()
    {
        redrawMenu = true;
        redrawBackground = true;
        canvasHidden = false;
        frameCount = 0;
        inputLocked = true;
        if(screenState == 14 && timer > 1)
            redrawPending = true;
        lastFrameTime = System.currentTimeMillis();
        keyPressedMask = 0;
        heldKeys = 0;
        if(screenState == 7 && pauseEnabled || screenState == 19 && gameInProgress)
        {
            selectMenu(10);
            setState(10);
        }
    }

    /**
     * Loads text file id into strings as one unsigned count byte followed by that many UTF
     * strings. Returns -1 without reading when id is already loaded, else 0; a failure is printed
     * and may leave strings null or partly filled.
     */
    private int loadTexts(int id)
    {
        if(loadedTextId == id)
            return -1;
        loadedTextId = id;
        try
        {
            strings = null;
            System.gc();
            DataInputStream stream;
            int count = (stream = new DataInputStream("".getClass()
                    .getResourceAsStream(new StringBuffer().append("/t").append(id).append(".dat").toString()))).read()
                    & 0xff;
            if(strings != null)
            {
                for(int n = 0; n < count; n++)
                    strings[n] = null;
                strings = null;
                System.gc();
                Thread.yield();
            }
            strings = new String[count];
            for(int n = 0; n < count; n++)
                strings[n] = stream.readUTF();
            stream.close();
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer().append(e).append(": Error while loading string").toString());
        }
        int indexOf;
        // the first string of text file 1 carries a '#' placeholder for the version
        if(id == 1 && (indexOf = strings[0].indexOf("#")) >= 0)
            strings[0] = new StringBuffer().append(strings[0].substring(0, indexOf)).append("1.12")
                    .append(strings[0].substring(indexOf + 1)).toString();
        return 0;
    }

    /**
     * Index 0 yields a plain white 128x128 image; any other index n loads /bg_n.png, e.g. 2 loads
     * /bg_2.png. Returns null when the image cannot be made.
     */
    private static Image loadBackground(int index)
    {
        Image image = null;
        try
        {
            if(index == 0)
            {
                Graphics graphics;
                (graphics = (image = Image.createImage(128, 128)).getGraphics()).setColor(16777215);
                graphics.fillRect(0, 0, 128, 128);
                return image;
            }
            if(index > 0)
                index--;
            image = Image.createImage(new StringBuffer().append("/bg_").append(index + 1).append(".png").toString());
        }
        catch(Exception e) { }
        return image;
    }

    /**
     * A press replaces heldKeys with the one key's bit, so only the latest key counts as held;
     * keys without a mapping give 0.
     */
    public void keyPressed(int keyCode)
    {
        heldKeys = keyToMask(keyCode);
    }

    /**
     * Repeats OR the key's bit back in, so a held direction keeps moving the cursor.
     */
    public void keyRepeated(int keyCode)
    {
        heldKeys |= keyToMask(keyCode);
    }

    /**
     * Marks the held bits as released; updateKeys clears heldKeys on the next frame, after
     * computing new presses.
     */
    public void keyReleased(int keyCode)
    {
        releasedKeys = heldKeys;
    }

    /**
     * New presses are bits held now but not on the last frame. A key pressed and released between
     * two frames still shows once, because heldKeys is cleared only after the new-press mask is
     * taken.
     */
    private void updateKeys()
    {
        if(inputLocked)
        {
            // During the lock the held keys become the baseline, so a key held through the lock
            // never counts as a new press; the lock ends on the second locked frame, which already
            // goes on to updateState.
            previousKeys = heldKeys;
            if(lockFrames < 1)
            {
                lockFrames++;
            } else
            {
                lockFrames = 0;
                inputLocked = false;
            }
        }
        keyPressedMask = ~previousKeys & heldKeys;
        if(releasedKeys != 0)
            heldKeys = 0;
        releasedKeys = 0;
        previousKeys = heldKeys;
    }

    /**
     * Bits 0x80000 and 0x100000, key codes -6 and -7, are released after every frame, so holding
     * them never repeats an action.
     */
    private void releaseSoftKeys()
    {
        if((heldKeys & 0x80000) != 0)
            keyReleased(-6);
        if((heldKeys & 0x100000) != 0)
            keyReleased(-7);
    }

    // maps a key code to its bit in the key masks
    private static int keyToMask(int keyCode)
    {
        // Digit keys 1 to 9 map to bits 7 to 15 in order and 0 to bit 16, which pressedDigit and
        // the 0xff80 and 0x1ff80 masks rely on; codes -1 to -5 take bits 0 to 4.
        switch(keyCode)
        {
            case 48: // '0'
                return 65536;

            case 49: // '1'
                return 128;

            case 50: // '2'
                return 256;

            case 51: // '3'
                return 512;

            case 52: // '4'
                return 1024;

            case 53: // '5'
                return 2048;

            case 54: // '6'
                return 4096;

            case 55: // '7'
                return 8192;

            case 56: // '8'
                return 16384;

            case 57: // '9'
                return 32768;

            case 42: // '*'
                return 131072;

            case 35: // '#'
                return 262144;

            case -1:
                return 1;

            case -2:
                return 2;

            case -3:
                return 4;

            case -4:
                return 8;

            case -5:
                return 16;

            case -6:
                return 0x80000;

            case -7:
                return 0x100000;
        }
        return 0;
    }

    // digit 1-9 of the highest newly pressed number key, 0 if none
    private static byte pressedDigit()
    {
        // Shifts keys 1 to 9 down to bits 0 to 8 and counts shifts until the mask is empty, giving
        // the highest set bit plus one; key 4, bit value 1024, becomes 8 and takes four shifts,
        // returning 4.
        byte bit = 0;

        for(int mask = (keyPressedMask & 0xff80) / 128; mask != 0; mask >>= 1)
            bit++;


        return bit;
    }

    /**
     * Runs one frame of the current screenState; any exception is swallowed, so a failing state
     * only skips the rest of that frame.
     */
    private void updateState()
    {
        try {
            switch(screenState)
            {
                case 1: // showing Gameloft logo in splash
                    // timer is still -20 on the first frame, so this call loads the texts once;
                    // afterwards timer is -15, a value loadResources ignores.
                    loadResources();
                    introTicks++;
                    try {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 128, 128);
                        if(background == null)
                            background = Image.createImage("/gameloft.png");
                        // Anchor 3, HCENTER | VCENTER, centres the image on the middle of the
                        // screen.
                        screenGraphics.drawImage(background, 64, 64, 3);
                        if(introTicks > 20L)
                        {
                            // -10 makes the call to loadResources in state 4 load the icons, fonts
                            // and grid layout.
                            timer = -10;
                            setState(4);
                        } else {
                            timer = -15;
                        }

                        break;
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                        exception.getMessage();
                    }
                    break;

                case 2: // menu scroll animation
                    // Loading runs one step per frame, timer 0 to 90 in tens, each step loading
                    // one group while drawLevelMap shows progress; at 100 the menu state follows.
                    if(timer < 100)
                    {
                        loadResources();
                        drawLevelMap();
                        timer += 10;
                    } else {
                        setState(5);
                    }
                    break;

                case 4: // show the start text screen
                    loadResources();
                    timer = 0;
                    screenGraphics.setColor(palette[18]);
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    textFont.drawTextLines(screenGraphics, strings[119], 64, 64, 3);
                    drawSoftKeys(screenGraphics, strings[79], strings[78]);
                    // 0x180810 is both soft keys plus key 5 and code -5; the 0x80810 subset also
                    // turns sound on, so only the 0x100000 key starts with sound off.
                    if((keyPressedMask & 0x180810) == 0)
                        break;
                    if((keyPressedMask & 0x80810) != 0)
                    {
                        soundEnabled = true;
                    }
                    // No sound has played yet, so playSound and stopSound see nothing to stop.
                    currentSound = -1;
                    heldKeys = 0;
                    keyPressedMask = 0;
                    bufferGraphics = null;
                    selectMenu(1);
                    setState(2);
                    menuFont = null;
                    System.gc();
                    break;

                case 5: // game menu screens
                    // The board buffer is not needed on menu screens, so it is released to free
                    // memory.
                    if(bufferImage != null)
                    {
                        bufferImage = null;
                        System.gc();
                    }
                    handleMenuKeys();
                    if(screenState != 5)
                        break;
                    if(!splashMenu)
                    {
                        setScreen(menuId, optionValue);
                        drawMenuScreen();
                        break;
                    } else {
                        showSplash();
                        playSound(1);
                    }
                    break;

                case 6: // transition into gameplay
                case 11:
                    gameInProgress = true;
                    // changeState does one preparation step per frame, keyed by timer: 10 sets up
                    // the puzzle, later steps load images and draw, while the map animates.
                    if(timer < 100)
                    {
                        drawLevelMap();
                        changeState(screenState == 6);
                        timer += 10;
                    } else {
                        level = selectedLevel;
                        // A new game, or any game of mode 4, goes through the info screen, state
                        // 12, except mode 5, which starts play with its script running; a resumed
                        // game of other modes goes straight to play.
                        if(screenState == 6 || selectedLevel == 4)
                            if(selectedLevel == 5)
                            {
                                setState(7);
                                applyState(10);
                            } else {
                                setState(12);
                            }
                        else
                            setState(7);
                    }
                    break;

                case 7: // main gameplay loop
                    // Pause needs exactly the 0x80000 bit, so it is ignored when pressed together
                    // with another new key.
                    if(keyPressedMask == 0x80000 && pauseEnabled)
                    {
                        lastMenuId = 0;
                        selectMenu(10);
                        setState(10);
                    }
                    updateGame();
                    // When every cell matches the solution the finish sequence, state 8, begins.
                    if(unsolvedCells == 0)
                        setState(8);
                    // Key * (0x20000) opens the hint menu, except while hint 1 is shown or during
                    // the hint 3 sweep.
                    if(hintKeyEnabled && hintPhase != 1 && (keyPressedMask & 0x20000) != 0 && (hintPhase != 3 || playState != 7))
                    {
                        selectMenu(18);
                        setState(10);
                    }
                    break;

                case 8:
                    hintCell = -1;

                    // The reveal sweep, playState 7, runs to its end first; reaching playState 1
                    // plays the finish sound once and restarts animTicks.
                    if(playState == 7)
                    {
                        updateGame();
                        if(playState == 1)
                        {
                            playSound(0);
                            animTicks = 0L;
                        }
                    } else
                    if(playState == 1)
                    {
                        screenGraphics.setClip(0, 0, 128, 128);
                        screenGraphics.drawImage(bufferImage, 0, 0, 20);
                        if(selectedLevel != 6)
                        {
                            drawSnow(screenGraphics);
                            if(badgeImage == null)
                                try
                                {
                                    badgeImage = Image.createImage("/40.png");
                                }
                                catch(Exception _ex) { }
                            // frameTick & 5 keeps bits 0 and 2, so the badge shows on frames where
                            // bit 2 is set and blinks in four-frame halves.
                            if((frameTick & 5L) > 2L)
                                screenGraphics.drawImage(badgeImage, 64, 64, 3);
                        }
                        drawIndicators();
                        drawMenuKeys(null, (frameTick & 15L) > 7L ? null : strings[95], null, false);
                        // Key 5 or code -5, 0x810, dismisses the finish screen and frees the snow
                        // and badge before the results.
                        if((keyPressedMask & 0x810) != 0)
                        {
                            snowReady = false;
                            badgeImage = null;
                            System.gc();
                            setState(9);
                        }
                    }
                    break;

                case 9: // result screen
                    try
                    {
                        if(selectedLevel != 6)
                        {
                            updateScroll();
                            drawMessage(background, infoText, speakerOptions, panelY);
                            String s = null;
                            if(infoText != null)
                            {
                                s = (new StringBuffer()).append("^^").append(strings[82]).append("^^^").append(strings[115]).append("^^^").append(strings[117]).toString();
                                textFont.findSlot(8);
                                textFont.drawTextEffects(screenGraphics, s, 4, 52, 20, 1);
                                textFont.findSlot(0);
                            }
                            drawSoftKeys(screenGraphics, null, strings[99]);
                        }
                    }
                    catch(Exception _ex) { }
                    // Mode 6 skips the results and goes straight on to the unlock summary.
                    if((keyPressedMask & 0x80810) != 0 || selectedLevel == 6)
                        setState(18);
                    break;

                case 10: // menu screens
                    // Mode 3 offers no hints: instead of the hint menu a fixed message shows and
                    // any key returns to play.
                    if(menuId == 18 && selectedLevel == 3)
                    {
                        updateScroll();
                        dialogText = strings[118];
                        drawMessage(bufferImage, null, notePanelX, panelY);
                        if(keyPressedMask != 0)
                            setState(7);
                        break;
                    }
                    handleMenuKeys();
                    if(screenState != 10)
                        break;
                    // Menu 18 is the hint panel; the five option screens listed use the
                    // full-screen layout and every other menu the framed list.
                    if(menuId == 18)
                        drawInfoPanel();
                    else
                    if(!(menuId == 86 || menuId == 91 || menuId == 63 || menuId == 65 || menuId == 80))
                    {
                        drawMenu();
                    } else
                    {
                        setScreen(menuId, optionValue);
                        drawMenuScreen();
                    }
                    // Leaving the menu resets frameCount for the next screen.
                    if(screenState != 10)
                    {
                        System.gc();
                        System.gc();
                        frameCount = 0;
                    }
                    break;

                case 12: // level info; press yes/no to continue
                    updateScroll();
                    drawMessage(bufferImage, infoText, speakerInfo, panelY);
                    drawSoftKeys(screenGraphics, null, strings[99]);
                    if((keyPressedMask & 0x80810) != 0)
                        setState(7);
                    break;

                case 13: // post-game choices
                    // i selects a restart, item 128 or arriving from the unlock summary, and j a
                    // reset of the current puzzle, item 140; k picks the matching prompt string.
                    int i = menuTable[menuId + cursorIndex + 1] != 128 && previousState != 18 ? 0 : 1;
                    int j = menuTable[menuId + cursorIndex + 1] == 140 ? 1 : 0;
                    int k = i == 0 ? j == 0 ? 166 : 147 : 129;
                    updateScroll();
                    dialogText = strings[k];
                    drawMessage(previousState != 18 ? bufferImage : background, null, notePanelX, msgTextLimit);
                    drawSoftKeys(screenGraphics, strings[79], strings[78]);
                    if((keyPressedMask & 0x80810) != 0)
                    {
                        undoState = 0;
                        scrollPos = 0;
                        heldKeys = 0;
                        // Item 42 saves and returns to the main menu: setState(5) followed by
                        // timer 1 and setState(14) draws the loading text once and then lands in
                        // state 5, because state 14 goes back to previousState.
                        if(menuTable[menuId + cursorIndex + 1] == 42)
                        {
                            saveToRecord(2);
                            resetGame();
                            selectMenu(1);
                            setState(5);
                            timer = 1;
                            setState(14);
                            if(selectedLevel >= 7)
                                cursorIndex = 2;
                            stopSound(1);
                            break;
                        }
                        if(i != 0)
                        {
                            setState(6);
                            break;
                        }
                        if(j != 0)
                        {
                            // Resetting the puzzle copies fixedCells back into board, dropping
                            // player entries and notes while keeping revealed cells, then recounts
                            // unsolvedCells and redraws the whole buffer.
                            hintStale = true;
                            notePos = 4;
                            emptyCount = 0;
                            unsolvedCells = 0;
                            for(int row = 0; row < 9; row++)
                            {
                                for(int col = 0; col < 9; col++)
                                {
                                    if(fixedCells[col][row] == 0)
                                        unsolvedCells++;
                                    board[col][row] = (short)(byte)fixedCells[col][row];
                                }

                            }

                            conflictBits[2] = conflictBits[1] = conflictBits[0] = 0;
                            redrawCount = 0;
                            conflictTimerCount = 0;
                            emptyCount = unsolvedCells;
                            drawGridCells(false);
                            drawLinesFor(cursorCol, cursorRow, true);
                            setState(7);
                            applyState(1);
                            notePos = 4;
                            drawKeyLabels();
                            break;
                        }
                        break;
                    }
                    // The 0x100000 key cancels: back to the main menu after a finished game,
                    // otherwise back to the pause menu.
                    if((keyPressedMask & 0x100000) != 0)
                    {
                        scrollPos = 0;
                        heldKeys = 0;
                        if(previousState == 18)
                        {
                            setState(5);
                            selectMenu(1);
                            timer = 1;
                            setState(14);
                            if(selectedLevel >= 7)
                                cursorIndex = 2;
                        } else
                        {
                            setState(10);
                        }
                    }
                    break;

                case 14: // loading text, then blinking prompt before the next state
                    if(timer <= 1)
                    {
                        // With timer 0 or 1 the frame only draws the loading text, over the bottom
                        // strip or, for 1, the full screen, and leaves for previousState at once.
                        screenGraphics.setClip(0, timer != 1 ? 105 : 0, 128, timer != 1 ? 23 : 128);
                        screenGraphics.setColor(palette[18]);
                        screenGraphics.fillRect(0, 0, 128, 128);
                        textFont.drawTextEffects(screenGraphics, strings[120], 64, 110, 17, 0);
                        timer = 0;
                        setState(previousState);
                        inputLocked = true;
                    } else
                    {
                        if(redrawPending)
                        {
                            previewStale = false;
                            drawMenuScreen();
                        }
                        screenGraphics.setClip(0, 105, 128, 23);
                        int i1 = 0;
                        String s1;
                        int i2;
                        // strings[121] holds two variants split by '#'; the part after it is used
                        // when coming back from the menus tested here, the part before it
                        // otherwise.
                        if((i2 = (s1 = strings[121]).indexOf('#')) >= 0)
                            if(lastMenuId == 63 || lastMenuId == 73 || (levelMode == 2) && (lastMenuId == 80) || levelMode == 4 && lastMenuId == 86)
                                s1 = s1.substring(i2 + 1);
                            else
                                s1 = s1.substring(0, i2);
                        screenGraphics.setColor(palette[18]);
                        screenGraphics.fillRect(0, 107, 128, 21);
                        // The prompt blinks, drawn on frames where timer % 15 is above 7.
                        if(timer % 15 > 7)
                            textFont.drawTextEffects(screenGraphics, s1, 64, 110, 17, i1);
                        timer++;
                        // The prompt ends once the timer passes 140, then moves to previousState with
                        // input locked.
                        if(timer > 95 + 45)
                        {
                            // Coming back from the theme screen during a game rebuilds the board
                            // buffer so the new colours show.
                            if(lastMenuId == 80 && gameInProgress)
                            {
                                bufferStale = true;
                                renderBoard();
                            }
                            if(!gameInProgress)
                                background = null;
                            currentScreen = -1;
                            setState(previousState);
                            timer = 0;
                            inputLocked = true;
                        }
                    }
                    screenGraphics.setClip(0, 0, 128, 128);
                    redrawPending = false;
                    break;

                case 15: // confirm quit dialog
                    playSound(1);
                    drawDialog(strings[164], strings[99], strings[100], palette[18]);
                    // Confirm sets state -1, which ends the run loop, releases assets and exits.
                    if((keyPressedMask & 0x80810) != 0)
                        setState(-1);
                    if((keyPressedMask & 0x100000) != 0)
                    {
                        if(previousState == 10)
                        {
                            // Cancel goes back where the dialog came from, with cursor 6 in the
                            // pause menu or 5 in the main menu.
                            cursorIndex = 6;
                            setState(10);
                            break;
                        }
                        cursorIndex = 5;
                        setState(5);
                    }
                    break;

                case 16: // about screen
                    loadTexts(1);
                    drawTitle();
                    iconSheet.drawGlyph(screenGraphics, 75, 126, 127);
                    if((keyPressedMask & 0x100000) != 0)
                    {
                        System.gc();
                        loadTexts(0);
                        stopSound(1);
                        setState(5);
                    }
                    break;

                case 17: // locked mode or saved game prompt
                    playSound(1);
                    String s2 = null;
                    String s3 = null;
                    String s4 = null;
                    boolean flag = false;
                    // Modes 3 and 4 stay locked until bits 3 and 4 of enabledSlotsMask are earned;
                    // flag marks that case, where confirm only returns to the menu and cancel does
                    // nothing.
                    if(selectedLevel == 3 && (8 & enabledSlotsMask) == 0)
                    {
                        flag = true;
                        s4 = strings[151];
                        s2 = strings[99];
                    } else
                    if(selectedLevel == 4 && (16 & enabledSlotsMask) == 0)
                    {
                        flag = true;
                        s4 = strings[152];
                        s2 = strings[99];
                    } else
                    if(hasSavedGame)
                    {
                        s4 = strings[153];
                        s2 = strings[99];
                        s3 = strings[100];
                    }
                    String s5 = s2;
                    String s6 = s3;
                    s2 = s5;
                    // The dialog is drawn once per redrawMenu request, not every frame.
                    if(redrawMenu)
                    {
                        drawDialog(s4, s2, s6, palette[18]);
                        redrawMenu = false;
                    }
                    if((keyPressedMask & 0x80810) != 0)
                    {
                        if(flag)
                            setState(5);
                        else
                        {
                            // Confirming the saved-game prompt starts a new game and forgets the
                            // saved one.
                            hasSavedGame = false;
                            setState(6);
                        }
                    } else
                    if((keyPressedMask & 0x100000) != 0)
                        if(!flag)
                            setState(5);
                    break;

                case 18: // bonus and reward summary
                    // With nothing unlocked the game state is cleared and saved at once; mode 5
                    // then returns to the main menu and other modes show the post-game choices.
                    if(bonusCount == 0 && rewardCount == 0)
                    {
                        resetGame();
                        saveToRecord(2);
                        if(selectedLevel == 5)
                        {
                            setState(5);
                            timer = 1;
                            setState(14);
                            selectMenu(1);
                            if(selectedLevel >= 7)
                                cursorIndex = 2;
                        } else
                        {
                            setState(13);
                        }
                        break;
                    }
                    screenGraphics.setColor(palette[18]);
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    screenGraphics.drawImage(background, 0, 0, 20);
                    drawBand(28, 60, 2205126);
                    // Bonuses show first; confirming zeroes bonusCount, so the reward screen, if
                    // any, follows on the next frame.
                    if(bonusCount > 0)
                    {
                        textFont.drawTextLines(screenGraphics, (new StringBuffer()).append(strings[154]).append(":^^^^").append(strings[141]).append(" ").append(bonusCount).toString(), 64, 36, 17);
                        if((keyPressedMask & 0x80810) != 0)
                        {
                            bonusCount = 0;
                            if(rewardCount > 0)
                                playSound(4);
                        }
                    } else
                    {
                        textFont.drawTextLines(screenGraphics, (new StringBuffer()).append(strings[155]).append(":^^^^").append(rewardCount != 1 ? strings[55] : strings[54]).toString(), 64, 36, 17);
                        if((keyPressedMask & 0x80810) != 0)
                            rewardCount = 0;
                    }
                    drawSnow(screenGraphics);
                    drawBars(1);
                    drawSoftKeys(screenGraphics, null, strings[99]);
                    break;

                case 22: // startup splash images
                    try
                    {
                        // Each splash image stays for six frames (splashStep 0-5 and 6-11) before
                        // state 1 starts.
                        if(splashStep < 6)
                        {
                            splashStep++;
                            splashImage = Image.createImage("/net.png");
                            screenGraphics.setColor(0xffffff);
                            screenGraphics.fillRect(0, 0, 128, 128);
                            screenGraphics.drawImage(splashImage, 64, 64, 3);
                        } else
                        if(splashStep < 12)
                        {
                            splashStep++;
                            splashImage = Image.createImage("/bbox.png");
                            screenGraphics.setColor(0xffffff);
                            screenGraphics.fillRect(0, 0, 128, 128);
                            screenGraphics.drawImage(splashImage, 64, 64, 3);
                        } else
                        {
                            splashImage = null;
                            setState(1);
                        }
                    }
                    catch(Exception _ex) { }
                    break;
            }
        } catch(Exception e) {
        }
    }


  /**
   * Runs the entry actions for state k while screenState still holds the state being left, then
   * records previousState and switches. Entries rely on that order: state 6 checks screenState ==
   * 5, and state 5 keeps the background only when coming from certain dialogs.
   */
  private void setState(int k)
  {
    switch (k) {
    case 9:
    {
      // Whole seconds of the finished game, compared against the unlock limits and added to the
      // statistics.
      int j = (int)(playTime / 1000L);
      // unlockRules holds pairs of (level, minutes). A limit of 0 means any time qualifies. Pair i
      // owns mask bit i+1, because shift binds looser than + and -. For example, pair 0 owns bit
      // value 2. A bit that is already set is never awarded again.
      for (int i = 0; i < unlockRules.length / 2; i++) {
        if ((selectedLevel == unlockRules[2 * i]) && ((j < unlockRules[(2 * i + 1)] * 60) || (unlockRules[(2 * i + 1)] == 0)) && ((enabledSlotsMask & 1 << i + 1) == 0))
        {
          enabledSlotsMask |= 1 << i + 1;
          // Pairs 0 and 1 unlock pictures 2 and 3 and report through bonusCount. The last three
          // report through rewardCount as i-1 (1 = level 3, 2 = level 4).
          if (i < unlockRules.length / 2 - 3)
            bonusCount = (i + 2);
          else {
            rewardCount = (i + 2 - 3);
          }
        }
      }
      if (selectedLevel <= 4) {
        // The first finish of a level (gamesFinished still 0) always sets its best time.
        if ((j < bestTime[selectedLevel]) || (gamesFinished[selectedLevel] == 0))
          bestTime[selectedLevel] = j;
        totalTime[selectedLevel] += j;
        timeSum[selectedLevel] += j;
        gamesFinished[selectedLevel] += 1;
        hintsTotal[selectedLevel] += hintsUsed;
        // Running average over finished games: with 80 after one game and 100 now, gamesFinished
        // is 2 and the new value is (80 * 1 + 100) / 2 = 90.
        if (startEmptyCells != 0)
          avgAccuracy[selectedLevel] = 
            ((avgAccuracy[selectedLevel] * (gamesFinished[selectedLevel] - 1) + correctCount * 100 / startEmptyCells) / gamesFinished[selectedLevel]);
        hasSavedGame = false;
        unsolvedCells = 0;
        // The result text is three lines, time, hints used and accuracy in percent; dialogText
        // adds one of five closing strings chosen at random.
        this.infoText = (
          new StringBuffer().append("^^").append(formatTime(playTime / 1000L)).append("^^^").append(hintsUsed).append(
          "^^^").append(correctCount * 100 / startEmptyCells).append("%").toString());
        this.dialogText = 
          (new StringBuffer().append(getString(75)).append(
          getString(83 + nextRandom(5))).toString());
      } else {
        this.infoText = null;
        this.dialogText = strings[143];
      }
      // Statistics and unlock bits are saved even for modes 5 and up, which store only the unlock
      // mask.
      saveToRecord(1);
      break;
    }
    case 12:
    {
      splashMenu = false;
      menuId = -1;
      if (selectedLevel == 4) {
        scrollPos = 0;
        this.dialogText = strings[127];
      } else {
        // puzzleNumber is inserted right after the first space. If there is no space, i is -1 and
        // the count goes at the very start.
        int i = strings[66].indexOf(" ");
        this.dialogText = 
          (new StringBuffer().append(strings[66].substring(0, i + 1)).append(puzzleNumber).append(
          strings[66].substring(i + 1)).toString());
      }
      // Info screen lines: mode name, number of givens (81 - startEmptyCells) and the starting
      // score.
      this.infoText = 
        (new StringBuffer().append("^^").append(getString(67)).append(":").append(" ").append(getString(51 + selectedLevel)).append(
        "^^^").append(getString(69)).append(":").append(" ").append(81 - startEmptyCells).append("^^^").append(getString(71)).append(
        ":").append(" ").append(score).toString());

      break;
    }
    case 6:
      // Inside this switch screenState still holds the screen being left. State 6 is diverted
      // to 17 when a saved game exists, or when the slot bit for level 3 or 4 is still clear. The
      // return skips the common tail, since the nested call already ran it.
      if ((screenState == 5) && (
        ((hasSavedGame) && (selectedLevel <= 0x0004)) || ((selectedLevel == 0x0003) && ((0x0008 & enabledSlotsMask) == 0)) || ((selectedLevel == 0x0004) && ((0x0010 & enabledSlotsMask) == 0))))
      {
        setState(17);
        return;
      }
      // falls through to the same handling as state 11
    case 11:
      // Arriving from the pause menu, menu 10, skips the sound; timer and tutorialStep restart at
      // 0 for changeState and the script.
      if (menuId != 10) {
        playSound(5);
      }
      tutorialStep = (this.timer = 0);
      break;
    case 7:
      // Entering play leaves any menu and redraws the key labels into the board buffer.
      splashMenu = false;
      menuId = -1;
      drawKeyLabels();
      scrollPos = 0;
      resetDialogScroll = true;
      break;
    case 8:
      notesKeyEnabled = false;
      this.tutorialStep = 0;
      this.notePos = 4;
      // Mode 6 only redraws the finished grid; other modes run the hint 3 sweep in playState 7,
      // marking each correct entry as given before the finish screen.
      if (selectedLevel == 6) {
        drawGridCells(true);
        applyState(1);
      } else {
        drawLinesFor(cursorCol, cursorRow, false);
        hintPhase = 3;
        applyState(7);
      }
      cursorRow = 0;
      cursorCol = 0;
      drawMenuKeys(null, null, null, false);
      break;
    case 10:
      this.redrawMenu = (this.redrawBackground = true);
      break;
    case 5:
      gameInProgress = false;
      this.redrawMenu = true;
      inputLocked = true;
      textFont.findSlot(0);
      // The background survives only when coming from the quit, prompt and locked or saved-game
      // states, whose screens were drawn over it.
      if ((screenState != 15) && (screenState != 14) && (screenState != 17)) {
        this.background = null;
      }
      // Leaving the about screen returns to the carousel menu.
      if (screenState != 16) break;
      splashMenu = true;
      break;
    case 16:
      splashMenu = false;
      playSound(5);
      break;
    case 17:
      this.redrawMenu = true;
      break;
    case 18:
      splashMenu = false;
      if ((bonusCount != 0) || (rewardCount != 0))
        playSound(4);
      break;
    case 14:
      if (selectedLevel == 0x000E) {
        return;
      }
      // Option screens enter state 14 with timer 100; that path saves the settings and stops the
      // preview sound.
      if (timer == 100) {
        saveToRecord(0);
        stopSound(1);
      }
      break;
    default:
      break;
    }

    this.typingSkipped = false;
    frameCount = 0;
    previousState = screenState;
    screenState = k;
    // State 10 keeps scrollPos and scrollMax. Every other state resets them.
    if (k != 10) {
      scrollPos = 0;
      scrollMax = 0;
    }
  }

  /**
   * Loads digit font b and its colour slots; (b + 1) % 2 + 1 maps 0 to font_01_02 and 1 to
   * font_01_01.
   */
  private void loadFontSet(byte b)
  {
    fontIndex = b;
    digitFont = null;
    digitFont = new BitmapFont();
    digitFont.loadResource(
      new StringBuffer().append("/font_01_0").append((fontIndex + 1) % 2 + 1).toString(), false);
    loadDigitColors(threeDigitColors);
  }

  // Loads one group of resources; the current loading step is held in timer.
  private void loadResources()
  {
    // Each call loads the group for the current timer value and unlisted values do nothing, so the
    // caller sets the order by stepping timer.
    if (timer == -20) {
      loadTexts(0);
    } else if (timer == -10) {
      // Stores levelMode 0, written as 1, so the next launch is no longer treated as the first.
      levelMode = 0;
      saveToRecord(0);
      boardX = 9;
      boardY = 10;
      for (int i = 0; i < 9; i++) {
        int j;
        // Cells are 11 pixels plus a 1-pixel line, with one more pixel at each box edge: i = 3
        // gives 36 + 1 + 9 = 46 and i = 8 gives 96 + 2 + 9 = 107, matching the thick lines
        // drawGrid draws.
        colX[i] = 
          (short)((j = i * 12 + i / 3) + boardX);
        rowY[i] = (short)(j + boardY);
      }
      if (iconSheet == null) {
        (iconSheet = new BitmapFont()).load("/icon");
        cursorSprite = new SpriteAnimator(iconSheet);
      }
      if (textFont == null) {
        (textFont = new BitmapFont()).loadResource("/font_02", false);
        textFont.setSlotCount(2);
        textFont.setSlotId(0, 0);
        textFont.setSlotId(1, 1 * 6 + 2);
        textFont.loadImage(-1);
        textFont.lineSpacing = -1;
      }
    }
    else switch (timer) {
      case 30:
        if (menuFont == null) {
          (menuFont = new BitmapFont()).loadResource("/font_03", false);
        }
        if (null != menuFont) {
          menuFont.setSlotCount(2);
          menuFont.setSlotId(1, 8);
          menuFont.setSlotId(0, 11);
          menuFont.loadImage(-1);
        }
        break;
      case 40:
        loadSounds();
        currentSound = -1;
        break;
      case 10:
        if (digitFont != null) break;
        loadFontSet(fontIndex);
        break;
      case 60:
        if (babeSheet == null) {
          (babeSheet = new BitmapFont()).load("/babe");
          babeSprites = new SpriteAnimator(babeSheet);
        }
        break;
      case 80:
        if (answerBoard != null) {
          break;
        }
        // Loaded once; these become the preview boards of the font and theme screens.
        answerBoard = loadPuzzle(0, 0);
        initialBoard = loadPuzzle(101, 0);
        break;
      case 20:
        break;
      case 70:
        break;
      case 50:
        if (bodyFont != null) break;
        (bodyFont = new BitmapFont()).load("/font_05");
        bodyFont.lineSpacing = 0;
        break;
      default:
        break;
      }
  }

  /**
   * Drops every large reference so the memory can be reclaimed before exit.
   */
  private void releaseAssets()
  {
    themeChanged = false;
    strings = null;
    colX = null;
    rowY = null;
    avgAccuracy = null;
    textFont = null;
    digitFont = null;
    iconSheet = null;
    menuFont = null;
    cursorSprite = null;
    sounds = null;
    currentSound = -1;
    bodyFont = null;
    babeSheet = null;
    babeSprites = null;
    frameColors = null;
    menuTable = null;
    snowFont = null;
    snowWind = null;
    snowSpeed = null;
    snowX = null;
    snowY = null;
    bufferImage = null;
    this.background = null;
    bufferGraphics = null;
    screenGraphics = null;
    System.gc();
  }

  // Writes value big-endian at offset and returns the offset after it.
  private static int writeInt(byte[] buf, int value, int offset)
  {
    // For 0x12345678 at offset 5, bytes 5 to 8 become 0x12, 0x34, 0x56 and 0x78.
    buf[offset] = (byte)((value & 0xFF000000) >> 24);
    buf[(offset + 1)] = (byte)((value & 0xFF0000) >> 16);
    buf[(offset + 2)] = (byte)((value & 0xFF00) >> 8);
    buf[(offset + 3)] = (byte)(value & 0xFF);
    return offset + 4;
  }

  /**
   * Masks each shifted byte so sign extension of negative bytes cannot spill into higher bits;
   * bytes FF FF FF FD read back as -3.
   */
  private static int readInt(byte[] buf, int offset) {
    return 
      buf[offset] << 24 & 0xFF000000 | 
      buf[(offset + 1)] << 16 & 0xFF0000 | 
      buf[(offset + 2)] << 8 & 0xFF00 | 
      buf[(offset + 3)] & 0xFF;
  }

  /**
   * Writes one section of the 735-byte record into buf at fixed offsets: mode 0 settings at 0 to
   * 4, mode 1 statistics at 5 to 144 and the unlock mask at 145, mode 2 the game from 149, mode 3
   * all three. Only that section's bytes change, so saveToRecord can patch one section of an
   * existing record.
   */
  private void writeState(byte[] buf, int mode) {
    int i = 0; int j = 0;

    switch (mode)
    {
    case 0:
      buf[0] = this.inputStyle;
      // inputStyle and theme get 4 bits each. The upper nibble of byte 1 carries outlineLines (0x20) and
      // showHintCell (0x10).
      buf[0] &= 15;
      buf[1] = this.theme;
      buf[1] &= 15;

      buf[1] |= (byte)((outlineLines ? 1 : 0) * 2 + (showHintCell ? 1 : 0) << 4);

      buf[2] = fontIndex;
      buf[3] = this.backgroundOption;

      // Stored plus one; the constructor subtracts one after reading, so an absent record means
      // the first launch.
      buf[4] = (byte)(levelMode + 1);
      break;
    case 1:
      i = 5;
      // Modes 5 and up skip the statistics and store only the unlock mask at 145.
      if (selectedLevel >= 5) {
        i = 145;
      } else {
        for (j = 0; j < 5; j++) {
          i = writeInt(buf, this.gamesStarted[j], i);
          i = writeInt(buf, this.gamesFinished[j], i);
          i = writeInt(buf, this.bestTime[j], i);
          i = writeInt(buf, this.totalTime[j], i);
          i = writeInt(buf, this.timeSum[j], i);
          i = writeInt(buf, this.hintsTotal[j], i);
          i = writeInt(buf, this.avgAccuracy[j], i);
        }
      }
      writeInt(buf, enabledSlotsMask, i);
      break;
    case 2:
      // Byte 149 is the number of unsolved cells; nonzero marks a resumable game for
      // checkSavedGame.
      hasSavedGame = this.unsolvedCells > 0;
      i = 149;
      buf[i] = (byte)this.unsolvedCells;
      i++;
      buf[i] = (byte)selectedLevel;
      i++;
      for (j = 0; j < 9; j++) {
        for (int k = 0; k < 9; k++) {
          // Per cell: the solution digit with bit 7 set for open cells, 0 when there is no
          // solution, then board as two bytes so negative note values survive.
          buf[i] = (byte)(this.solution[j][k] > 0 ? this.solution[j][k] | (this.fixedCells[j][k] > 0 ? 0 : 128) : 0);

          i++;
          buf[i] = (byte)((this.board[j][k] & 0xFF00) >> 8);
          i++;
          buf[i] = (byte)(this.board[j][k] & 0xFF);
          i++;
        }
      }

      // The game section ends with 12 ints: seconds, score, hints, three countedCells words,
      // correctCount, puzzleNumber, startEmptyCells and three conflict words, so 151 + 243 + 48 =
      // 442 bytes are in use.
      i = writeInt(buf, (int)(playTime / 1000L), i);
      i = writeInt(buf, score, i);
      i = writeInt(buf, this.hintsUsed, i);
      for (j = 0; j < 3; j++) {
        i = writeInt(buf, this.countedCells[j], i);
      }
      i = writeInt(buf, this.correctCount, i);
      i = writeInt(buf, this.puzzleNumber, i);
      i = writeInt(buf, this.startEmptyCells, i);
      for (j = 0; j < 3; j++)
        i = writeInt(buf, conflictBits[j], i);
      break;
    case 3:
      writeState(buf, 1);
      writeState(buf, 0);
      writeState(buf, 2);
    }
  }

  /**
   * Reverse of writeState for the same sections and offsets.
   */
  private void readState(byte[] buf, int mode) {
    int i = 0; int j = 0;

    switch (mode)
    {
    case 0:
      this.inputStyle = (byte)(buf[0] & 0xF);
      this.theme = (byte)(buf[1] & 0xF);

      outlineLines = ((buf[1] & 0x20) != 0);
      showHintCell = ((buf[1] & 0x10) != 0);

      fontIndex = buf[2];
      this.backgroundOption = buf[3];

      levelMode = buf[4];

      this.themeChanged = true;
      // threeDigitColors is derived from theme rather than stored.
      threeDigitColors = this.theme % 3 == 0;
      break;
    case 1:
      i = 5;

      for (j = 0; j < 5; j++) {
        this.gamesStarted[j] = readInt(buf, i);
        i += 4;
        this.gamesFinished[j] = readInt(buf, i);
        i += 4;
        this.bestTime[j] = readInt(buf, i);
        i += 4;
        this.totalTime[j] = readInt(buf, i);
        i += 4;
        this.timeSum[j] = readInt(buf, i);
        i += 4;
        this.hintsTotal[j] = readInt(buf, i);
        i += 4;
        this.avgAccuracy[j] = readInt(buf, i);
        i += 4;
      }
      // The stored mask is ORed in, so bits earned during this session are never lost.
      enabledSlotsMask |= readInt(buf, i);
      break;
    case 2:
      int k = 0;
      // Byte 149, the stored unsolved count, is read only after the replay below, because setCell
      // changes unsolvedCells while cells are re-entered.
      i = 5 + 144;
      this.changedValue = -10000;

      clearBoard();

      i++;
      selectedLevel = buf[i];
      this.level = selectedLevel;
      i++;

      int[][] arrayOfInt = new int[9][9];
      for (j = 0; j < 9; j++)
        for (k = 0; k < 9; k++)
        {
          this.solution[j][k] = (buf[i] & 0xFF);
          i++;
          // The board value is read as unsigned 16 bits; a note value of -3 arrives as 65533 and
          // the short cast below turns it back into -3.
          arrayOfInt[j][k] = ((buf[i] & 0xFF) << 8);
          i++;
          arrayOfInt[j][k] |= buf[i] & 0xFF;
          i++;

          if ((this.solution[j][k] & 0x80) == 0) {
            this.fixedCells[j][k] = this.solution[j][k];
            this.board[j][k] = ((short)this.fixedCells[j][k]);
          } else {
            this.solution[j][k] &= 31;
            this.fixedCells[j][k] = 0;
          }
        }
      for (j = 0; j < 9; j++)
        for (k = 0; k < 9; k++)
          if ((this.fixedCells[j][k] == 0) && (arrayOfInt[j][k] >= 0) && (arrayOfInt[j][k] < 10)) {
            setCell(j, k, arrayOfInt[j][k]);
          } else {
            this.board[j][k] = ((short)arrayOfInt[j][k]);
          }
      // emptyCount is recounted, treating note cells as empty.
      this.emptyCount = 0;
      for (j = 0; j < 9; j++)
        for (k = 0; k < 9; k++) {
          if (this.board[j][k] <= 0)
            this.emptyCount += 1;
        }
      this.unsolvedCells = (buf[149] & 0xFF);
      playTime = (readInt(buf, i) * 1000);
      i += 4;
      score = readInt(buf, i);
      i += 4;
      this.hintsUsed = readInt(buf, i);
      i += 4;
      for (j = 0; j < 3; j++) {
        this.countedCells[j] = readInt(buf, i);
        i += 4;
      }
      this.correctCount = readInt(buf, i);
      i += 4;
      this.puzzleNumber = readInt(buf, i);
      i += 4;
      this.startEmptyCells = readInt(buf, i);
      i += 4;
      // The stored conflict words replace those setCell rebuilt during the replay.
      for (j = 0; j < 3; j++) {
        conflictBits[j] = readInt(buf, i);
        i += 4;
      }
      break;
    case 3:
      readState(buf, 1);
      readState(buf, 0);
      readState(buf, 2);
    }
  }

  /**
   * Writes section mode into the single record of store "sudoku": an existing record is read,
   * patched and written back, keeping other sections; otherwise a zeroed 735-byte record is added.
   * Game saves are skipped for modes 5 and 6, and failures are swallowed.
   */
  private void saveToRecord(int mode)
  {
    if ((mode == 2) && ((selectedLevel == 6) || (selectedLevel == 5))) {
      return;
    }
    RecordStore recordStore = null;
    RecordEnumeration recordEnum = null;
    byte[] data = new byte[735];
    try
    {
      int recId;
      recordStore = RecordStore.openRecordStore("sudoku", true);
      if ((recordEnum = recordStore.enumerateRecords(null, null, false)).hasNextElement()) {
        recId = recordEnum.nextRecordId();
        byte[] bs = recordStore.getRecord(recId);
        writeState(bs, mode);
        recordStore.setRecord(recId, bs, 0, data.length);
      } else {
        writeState(data, mode);
        recordStore.addRecord(data, 0, data.length);
      }
    } catch (Exception localException) {
    } finally {
      try {
        // When opening failed, recordStore is null and the close throws; that exception is printed
        // here.
        recordStore.closeRecordStore();
        recordEnum.destroy();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads only byte 149, the unsolved count of the saved game, to set hasSavedGame.
   */
  private void checkSavedGame() {
    RecordStore recordStore = null;
    RecordEnumeration recordEnum = null;
    try {
      recordStore = RecordStore.openRecordStore("sudoku", true);
      if ((recordEnum = recordStore.enumerateRecords(null, null, false)).hasNextElement()) {
        byte[] data = recordStore.getRecord(recordEnum.nextRecordId());
        if (data[149] != 0)
          hasSavedGame = true;
      }
    }
    catch (Exception localException) {
    } finally {
      try {
        recordStore.closeRecordStore();
        recordEnum.destroy();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads section mode from the record; a record of any size other than 735 is replaced by one
   * written from the current fields, mode 3, and nothing is read.
   */
  private void loadFromRecord(int mode) {
    RecordStore recordStore = null;
    RecordEnumeration recordEnum = null;
    try {
      recordStore = RecordStore.openRecordStore("sudoku", true);
      if ((recordEnum = recordStore.enumerateRecords(null, null, false)).hasNextElement()) {
        int recId = recordEnum.nextRecordId();
        byte[] bs;
        if ((bs = recordStore.getRecord(recId)).length == 735) {
          readState(bs, mode);
        } else {
          byte[] data = new byte[735];
          writeState(data, 3);
          recordStore.setRecord(recId, data, 0, data.length);
        }
      }
    } catch (Exception localException) {
    } finally {
      try {
        recordStore.closeRecordStore();
        recordEnum.destroy();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private String getString(int x)
  {
    return strings[x];
  }

  /**
   * Makes menu current: updates splashMenu, sets cursorIndex and optionValue to start from the
   * present setting, and remembers the previous menu in lastMenuId.
   */
  private void selectMenu(int menu)
  {
    boolean wasSplashMenu = splashMenu;
    // splashMenu is true only while one of these menus is current. Sound 5 plays on leaving such a
    // menu, except while a game is in progress.
    splashMenu = (menu == 1) || ((menu == 47) && (screenState == 5)) || (menu == 70) || (menu == 22) || (menu == 40);
    if ((!splashMenu) && (wasSplashMenu) && (!gameInProgress)) {
      playSound(5);
    }
    this.cursorIndex = 0;
    // Option screens start on the current setting; background value v + 1 shows as v since 0 means
    // automatic, and the on/off screens show 0 for on and 1 for off.
    if (menu == 63)
      optionValue = this.inputStyle;
    else if (menu == 61)
      optionValue = 0;
    else if (menu == 73)
      optionValue = (this.backgroundOption > 0 ? this.backgroundOption - 1 : 0);
    else if (menu == 65) {
      if (!gameInProgress)
        this.background = null;
      optionValue = fontIndex;
    } else if (menu == 18)
      hintError = 0;
    else {
      // With a saved game, menu 1 starts the cursor at its last item index, taken from the low byte
      // of its menuTable entry.
      if ((menu == 1) && (hasSavedGame)) {
        this.cursorIndex = ((menuTable[1] & 0xFF) - 1);
      }
      else if (menu == 86)
        optionValue = (outlineLines ? 0 : 1);
      else if (menu == 91)
        optionValue = (showHintCell ? 0 : 1);
      else if (menu == 80) {
        if (!gameInProgress)
          this.background = null;
        optionValue = this.theme;
        // The theme preview needs the three-slot digit colours whatever the current theme is.
        loadDigitColors(true);
      } else {
        optionValue = 0;
      }
    }
    this.previewStale = true;
    // The previous menu is kept before menuId changes.
    lastMenuId = menuId;
    menuId = menu;
    this.redrawMenu = true;
  }

  /**
   * Item count is the low byte of the menuTable entry. Menu 1 hides one item when there is no saved
   * game. Menu 54 hides one while hints are not allowed.
   */
  private int countMenuItems() {
    itemCount = (menuTable[menuId] & 0xFF);
    if ((!hasSavedGame) && (menuId == 1))
      itemCount--;
    if ((!hintsAllowed) && (menuId == 54))
      itemCount--;
    return itemCount;
  }


  
  /**
   * Handles one frame of menu input: option cycling, scrolling, cursor moves, then select or back.
   * Select runs the action for the current menu and item string id, then opens the item's submenu
   * if it has one.
   */
  private void handleMenuKeys() {
    countMenuItems();

    // 无选项或同时按下多个键时不处理
    if (itemCount == 0 || (keyPressedMask & (keyPressedMask - 1)) != 0) return;

    // Bits 24 and up of an option entry give the menuTable index that holds this option's value
    // count. Zero there means the option has no cyclable value, so num stays 0.
    int num = (menuTable[menuId + cursorIndex + 1] >> 24) > 0 ? menuTable[(menuTable[menuId + cursorIndex + 1] >> 24)] : 0;

    if (menuId == 18) {

      if ((keyPressedMask & 16643) != 0) { typingSkipped = false; frameCount = 0; }
    }

    // 5132 is keys 4 and 6 with codes -3 and -4; 16643 is keys 2 and 8 with codes -1 and -2.
    if (num > 0 && (keyPressedMask & 5132) != 0 || num == 0 && itemCount > 0 && (keyPressedMask & 16643) != 0) {
      redrawMenu = true;
      previewStale = true;
    }

    if (num > 0) {
      // 1028, key 4 or code -3, steps back; 4104, key 6 or code -4, steps forward.
      if ((keyPressedMask & 1028) != 0) {
        // Adding num - 1 instead of subtracting 1 keeps the operand non-negative, since Java's %
        // can return a negative result. For example, num = 3 and optionValue = 0 give 2.
        optionValue = (optionValue + num - 1) % num;
        // On screens 73, 65 and 80, stepping through values also resets timer and re-enters state
        // 14.
        if (menuId == 73 || menuId == 65 || menuId == 80) { timer = 0; setState(14); }
      } else if ((keyPressedMask & 4104) != 0) {
        optionValue = (optionValue + 1) % num;
        if (menuId == 73 || menuId == 65 || menuId == 80) { timer = 0; setState(14); }
      }
    }

    if (scrollMax > 0) {
      // Scrolling follows held keys, 20 pixels per frame, so holding the key scrolls continuously.
      if ((heldKeys & 257) != 0 && scrollPos > 0) {
        scrollPos -= 20;
        redrawMenu = true;
      }
      if ((heldKeys & 16386) != 0 && scrollPos < scrollMax) {
        scrollPos += 20;
        redrawMenu = true;
      }
    }

    int sel;

    if ((keyPressedMask & 257) != 0) {
      // Pause menu rows that drawMenu hides for modes 5 and 6 are jumped over so the cursor never
      // lands on them; in mode 5 moving up from 3 lands on 0.
      if (menuId == 10) {
        if (cursorIndex == 3 && selectedLevel == 5) cursorIndex -= 2;
        else if (cursorIndex == 3 && selectedLevel == 6 || !hasSavedGame && menuId == 1 && cursorIndex == 0) cursorIndex--;
      }
      sel = cursorIndex;
      cursorIndex = (sel + itemCount - 1) % itemCount;
      hintError = 0;
    } else if ((keyPressedMask & 16386) != 0) {
      if (menuId == 10) {
        if (cursorIndex == 0 && selectedLevel == 5) cursorIndex += 2;
        else if (cursorIndex == 1 && selectedLevel == 6 || !hasSavedGame && menuId == 1 && cursorIndex == itemCount - 2) cursorIndex++;
      }
      sel = cursorIndex;
      cursorIndex = (sel + 1) % itemCount;
      hintError = 0;
    }

    // 526352 is 0x80810: the 0x80000 soft key, key 5 and code -5.
    if ((keyPressedMask & 526352) != 0) {
      // A zero entry means this screen has no option list, so the key goes straight on with lastMenuId.
      if (menuTable[menuId] == 0) {
        selectMenu(lastMenuId);
        return;
      }

      // keep is the submenu opened after the action, flag a per-item value and sel the item's
      // string id, which the switch below uses to pick the action.
      int keep = (menuTable[menuId + cursorIndex + 1] & 65280) >> 8;
      int flag = (menuTable[menuId + cursorIndex + 1] & 16711680) >> 16;
      sel = menuTable[menuId + cursorIndex + 1] & 255;

      switch (menuId) {
        case 1:
          // In the main menu string 62 resumes the saved game through state 11, whose mode is
          // restored from the record, and 103 starts mode 5.
          if (sel == 62) {
            selectedLevel = 1;
            setState(11);
          }
          if (sel == 103) {
            selectedLevel = 5;
            setState(6);   resetDialogScroll = true; scrollPos = 0;

          }
          if (sel == 63) {
            currentScreen = -1;
          } else if (sel == 56) {
            setState(16);
          } else if (sel == 47) {
            setState(15);
          }
          break;
        case 10:
          if (sel == 60) {
            setState(7);
            scrollPos = 0;
          } else if (sel == 42 || sel == 128 || sel == 140) {
            scrollPos = 0;
            setState(13);
          } else if (sel == 133) {
            soundEnabled = !soundEnabled;
            redrawMenu = true;
            stopSound(currentSound);
          } else if (sel == 47) {
            setState(15);
          }
          break;
        case 18:
          {
            // Hint costs are 2, 4 and 10 for items 0, 1 and 2; with score 8, item 2 is refused
            // with hintError -2 and nothing is charged.
            scrollPos = 0;
            // 所选提示的花费
            int cost = (cursorIndex == 2) ? 10 : ((cursorIndex + 1) * 2);
            // If the score can't cover the cost, control falls through to hintError = -2 below,
            // and nothing is charged.
            if (score - cost >= 0) {
              if (cursorIndex == 0) {
                // Hint 0 on a fixed cell is refused before the score is deducted, and hintError
                // is set to -1.
                if (fixedCells[cursorCol][cursorRow] > 0) {
                  hintError = -1;
                  typingSkipped = false;
                  frameCount = 0;
                  return;
                }
              }

              score -= cost;
              hintsUsed++;
              hintPhase = cursorIndex + 1;

              // Hint 2 reveals a random open cell: the scan starts at a random index and walks
              // forward with wrap-around; idx / 9 becomes cursorRow and idx % 9 cursorCol.
              if (hintPhase == 2) {
                animTicks = 0;
                drawLinesFor(cursorCol, cursorRow, false);
                // 从随机位置起寻找空格
                int idx = nextRandom(81);
                while (true) {
                  int row = idx / 9;
                  int col = idx % 9;
                  // When no cell is empty, fixedCells decides instead, so a cell without a given
                  // or revealed digit is taken even if it holds an entry.
                  int cellValue = emptyCount == 0 ? fixedCells[col][row] : board[col][row];
                  if (cellValue > 0) {
                    idx = (idx + 1) % 81;
                    continue;
                  }
                  break;
                }
                notePos = 4;

                cursorRow = idx / 9;
                cursorCol = idx % 9;
                // The cell is cleared first so revealCell's entry goes in through setCell on an
                // empty cell.
                changeCell(cursorCol, cursorRow, 0);
                revealCell(cursorCol, cursorRow);
                cursorSprite.setPosition(colX[cursorCol], rowY[cursorRow]);
                applyState(7);
                setAction(0, true);
              } else {
                messageTimer = 40;
              }

              // Hint 1 lists the candidates of the cursor cell; for 2, 5 and 7 the text is 2，5,
              // then strings[132] on a new line, then 7, followed by strings[77]. With no
              // candidate left the solution digit is shown.
              if (hintPhase == 1) {
                byte[] candidates = getCandidates(cursorCol, cursorRow);

                statusText = "";
                int candidateCount = 0;
                for (int digit = 1; digit <= 9; ++digit) {
                  if (candidates[digit] != 0) ++candidateCount;
                }

                if (candidateCount == 0) {
                  statusText += solution[cursorCol][cursorRow];
                } else {
                  int printed = 0;
                  for (int digit = 1; digit <= 9; ++digit) {
                    if (candidates[digit] != 0) {
                      ++printed;
                      if (printed == candidateCount && candidateCount > 1) {
                        statusText = candidateCount <= 2 ? statusText + " " + strings[132] : statusText + "^^" + strings[132];
                      }
                      statusText = printed == 1 ? statusText + digit : (printed == candidateCount ? statusText + " " + digit : statusText + "，" + digit);
                    }
                  }
                }

                statusText = candidateCount > 1 ? statusText + strings[77] : statusText + strings[158];

                notePos = 4;
                setAction(inputStyle == 2 ? 8 : 9, true);
                applyState(3);   playSound(2);
                setState(7);
                return;
              }

              undoState = 0;
              // Hint 2 returns to play here with sound 3; hint 3 also resets the cursor and
              // disables the pause, hint and note keys until its sweep finishes.
              if (hintPhase != 3) {
                if (hintPhase > 0) {
                  playSound(2 + hintPhase - 1);
                }
                setState(7);
                break;
              }

              animFrames = 0;
              drawLinesFor(cursorCol, cursorRow, false);
              cursorRow = 0;
              cursorCol = 0;
              pauseEnabled = false;
              hintKeyEnabled = false;
              notesKeyEnabled = false;
              applyState(7);            drawKeyLabels();

              if (hintPhase > 0) {
                playSound(2 + hintPhase - 1);
              }
              setState(7);
              break;
            }

            hintError = -2;
            typingSkipped = false;
            frameCount = 0;
            return;
          }
        case 22:
          // Menu 22 keeps each mode in its items' bits 16 to 23.
          selectedLevel = flag;
          setState(6);   scrollPos = 0;
          break;
        case 47:
        case 54:
          currentScreen = -1;
          if (sel == 60) {
            setState(7);
            scrollPos = 0;
          }
          // Strings 64 and 125 pass through state 14 with timer 1, which draws the loading text
          // and returns to the current state.
          if (sel == 64 || sel == 125) {
            timer = 1;
            setState(14);
          } else if (sel == 133) {
            soundEnabled = !soundEnabled;
            redrawMenu = true;
            repeatCount = 0;
            stopSound(currentSound);
          }

          // Style 0 has no separate entry step, so coming back from the options with entry open
          // and no notes returns to idle.
          if (playState == 3 && inputStyle == 0 && notePos == 4) {
            applyState(1);
          }
          break;
        case 65:
          // The chosen font is kept; during a game the grid is redrawn in it, and timer 100 makes
          // state 14 save the settings.
          fontIndex = (byte) optionValue;

          if (gameInProgress) {
            drawGridCells(false);

            if (playState != 10) {
              drawLinesFor(cursorCol, cursorRow, true);
            }
          }

          returnFromMenu();

          timer = 100;
          setState(14);
          break;
        case 63: {
          inputStyle = (byte) optionValue;
          returnFromMenu();
          sel = 0;
          // If entry was open, its animation is reselected for the new style: 9 for notes or style
          // 1, 8 for the picker, while style 0 without notes leaves entry.
          if (playState == 3) {
            switch (inputStyle) {
              case 0:
                if (playState == 3) {
                  if (notePos != 4) sel = 9;
                  else applyState(1);
                }
                break;
              case 1: sel = 9; break;
              case 2: sel = 8; break;
              default: break;
            }
          }


          setAction(sel, true);
          timer = 100;
          setState(14);
        }
          break;
        case 70:
          if (cursorIndex == 0) {
            backgroundOption = 0;
            saveToRecord(0);
            returnFromMenu();
          } else {
            timer = 1;
            setState(14);
          }
          break;
        case 73:
          // Only an unlocked background can be chosen; its value is stored plus one, since 0 means
          // automatic.
          if ((1 << currentScreenParam & enabledSlotsMask) != 0) {
            backgroundOption = (byte) (optionValue + 1);
            // page always equals optionValue here.
            page = backgroundOption - 1;
            returnFromMenu();

            timer = 100;
            setState(14);
            redrawPending = true;
          }
          break;
        case 80:
          theme = (byte) optionValue;
          themeChanged = true;
          // threeDigitColors is true for theme 0, 3, 6 and so on.
          threeDigitColors = theme % 3 == 0;
          loadDigitColors(threeDigitColors);
          returnFromMenu();

          timer = 100;
          setState(14);
          break;
        case 86:
          // outlineLines is true only when the first option is chosen.
          outlineLines = optionValue == 0;
          saveToRecord(0);
          returnFromMenu();

          timer = 100;
          setState(14);
          break;
        case 91:
          showHintCell = optionValue == 0;
          if (showHintCell) hintStale = true;
          saveToRecord(0);
          returnFromMenu();
          timer = 100;
          setState(14);
          break;
        default:
          break;
      }


      if (keep != 0) selectMenu(keep);
    } else if ((keyPressedMask & 1048576) != 0) {
      // Back undoes previews: the font shown while browsing is replaced by the stored one, preview
      // backgrounds are dropped and digit colours restored.
      if (menuId == 65 && fontIndex != optionValue) {
        loadFontSet(fontIndex);
      }
      if (menuId == 73 || ((menuId == 80 || menuId == 65) && !gameInProgress)) {
        background = null;
      }
      if (menuId == 80) {
        loadDigitColors(threeDigitColors);
      }
      if (menuId == 65 || menuId == 63 || menuId == 73 || menuId == 80 || menuId == 32 || menuId == 86 || menuId == 91) {
        stopSound(currentSound);
      }
      returnFromMenu();
    }
  }

  /**
   * Three colour slots, 8, 9 and 10, for three-colour themes, otherwise two, 8 and 15;
   * drawCellFull and drawCellSmart pick colours by these slot ids.
   */
  private static void loadDigitColors(boolean extra) {

    if (extra) { digitFont.setSlotCount(3); digitFont.setSlotId(0, 8); digitFont.setSlotId(1, 9); digitFont.setSlotId(2, 10); } else { digitFont.setSlotCount(2); digitFont.setSlotId(1, 15); digitFont.setSlotId(0, 8); }
    // altDigitImage is true only for the duration of the loadImage(-1) call.
    altDigitImage = true;
    digitFont.loadImage(-1);
    altDigitImage = false;
  }

  /**
   * Goes back to the parent menu stored in the current menu's entry and restores its cursor; menus
   * 10 and 18 resume play instead.
   */
  private void returnFromMenu() {
    if (screenState != 10 && (menuId == 32 || menuId == 63 || menuId == 65 || menuId == 61)) {
      bufferGraphics = null;
    }
    if (menuId != 10 && menuId != 18) {
      int nextMenu = menuTable[menuId] >> 8;
      if (nextMenu != 0) {
        int menu = menuTable[menuId] >> 8 & 255;
        int targetIndex = menuTable[menuId] >> 16;
        // Screen 47 is swapped for 54 while a game is in progress. Otherwise the restored index is
        // shifted back by 2.
        if (menu == 47 && gameInProgress) menu = 54;
        if (menu == 47 && !gameInProgress) targetIndex -= 2;

        // Leaving the input-style screen opened from the options menu goes to menu 40 at its first
        // item.
        if (menuId == 63 && menu == 47) { menu = 40; targetIndex = 0; }

        selectMenu(menu);
        cursorIndex = targetIndex;
      }
    } else {
      // Screens 10 and 18 return to state 7 and clear lastMenuId instead of following the table.
      setState(7);   lastMenuId = 0;
    }

    redrawMenu = true;
    redrawBackground = true;
  }

  /**
   * Formats seconds as mm:ss with zero padding, e.g. 754 gives 12:34; 1000 minutes or more show
   * 999+ except on menu 32.
   */
  private static String formatTime(long currentValue) {
    int mins = (int) (currentValue / 60L);
    int secs = (int) (currentValue % 60L);
    if (mins < 1000 || menuId == 32) {
      return (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
    }
    return "999+";
  }

  /** 设置信息面板的标题、正文与滚动范围 */
  private void setScreen(int index, int value) {
    // Skips the rebuild when the same screen and value are already set; setting currentScreen to
    // -1 forces it.
    if (currentScreen == index && value == currentScreenParam) return;
    if (index != -1) {
      textOnly = index == 63 || index == 32 || index == 86 || index == 91 || index == 61;
      switch (index) {
        case 61:
          headerText = strings[171];   footer = strings[172 + value];   scrollMax = 0; scrollPos = 0;
          if (value == 0) bodyLines = new String[]{ strings[175] };
          else if (value == 1) bodyLines = new String[]{ strings[176] };
          else if (value == 2) bodyLines = new String[]{ strings[177] };
          break;
        case 65: headerText = strings[122];   footer = strings[81] + ' ' + (char) ('a' + value);   bodyLines = null; scrollMax = 0; scrollPos = 0; break;
        case 73: headerText = strings[102];   footer = strings[141] + " " + (1 + value);   bodyLines = null; scrollMax = 0; scrollPos = 0; break;
        case 80: headerText = strings[123];   footer = strings[126] + " " + (1 + value);   bodyLines = null; scrollMax = 0; scrollPos = 0; break;
        case 63:
          headerText = strings[124];   footer = strings[107 + value];
          if (value == 0) bodyLines = new String[]{ strings[57] };
          else if (value == 1) bodyLines = new String[]{ strings[58] };
          else if (value == 2) bodyLines = new String[]{ strings[59] };
          scrollPos = 0;
          {
            // 统计正文行数："^^" 表示换行
            int lc = 1, st = 0;
            // The line counter rises at the character after a "^^" pair, so "a^^b^^c" counts 3
            // lines.
            for (int i = 0; i < bodyLines[0].length(); i++) {
              if (st == 2) lc++;
              st = (bodyLines[0].charAt(i) == '^') ? (st == 0 ? 1 : 2) : 0;
            }
            // Six lines fit; extra lines are rounded up to an even count at 10 pixels each, so 9
            // lines give 10 * (3 + 1) = 40.
            scrollMax = lc > 6 ? 10 * (lc - 6 + (lc - 6) % 2) : 0;
          }
          break;
        case 32:
          detailValues = new String[7];
          headerText = strings[63];   footer = strings[51 + value];
          bodyLines = new String[]{ strings[111], strings[112], strings[113], strings[114], strings[115], strings[116], strings[117] };

          detailValues[0] = formatTime(totalTime[value]);
          detailValues[1] = gamesStarted[value] + "";
          detailValues[2] = gamesFinished[value] + "";

          int avgTime;
          if (gamesFinished[value] > 0) {
            avgTime = timeSum[value] / gamesFinished[value];
          } else {
            avgTime = 0;
          }

          detailValues[3] = formatTime(avgTime);

          detailValues[4] = hintsTotal[value] + "";

          int bestValue = bestTime[value];
          detailValues[5] = bestValue == 0 ? strings[105] : formatTime(bestValue);

          detailValues[6] = avgAccuracy[value] + "%";

          // Seven labels plus seven values make 14 rows, so scrollMax is 80.
          int totalRows = bodyLines.length + detailValues.length;
          scrollMax = totalRows > 6 ? 10 * (totalRows - 6) : 0;
          scrollPos = 0;
          break;
        case 91:
        case 86:
          headerText = strings[index == 91 ? 167 : 163];   footer = value == 0 ? strings[134] : strings[135];
          bodyLines = new String[]{ strings[menuTable[menuId + 1] & 255] }; scrollPos = 0;
          {
            // 统计正文行数："^^" 表示换行
            int lc = 1, st = 0;
            for (int i = 0; i < bodyLines[0].length(); i++) {
              if (st == 2) lc++;
              st = (bodyLines[0].charAt(i) == '^') ? (st == 0 ? 1 : 2) : 0;
            }
            scrollMax = lc > 6 ? 10 * (lc - 6 + (lc - 6) % 2) : 0;
          }
          break;
        default: break;
      }
    }
    if (index != 32) detailValues = null;
    currentScreen = index;
    currentScreenParam = value;
    redrawMenu = true;
    redrawBackground = true;
  }

	
	/*** 画菜单类画面：背景图、列表、标题和软键
    */
	
	private void drawMenuScreen()
	{
		// 当前关卡未解锁
		boolean locked = ( ( 1 << currentScreenParam ) & enabledSlotsMask ) == 0 && currentScreen == 73;
		// Text-only screens put the footer near the top at y 27; the others put it at y 110 below
		// the preview area.
		int footerY = textOnly ? 27 : 110;
		if( redrawMenu )
		{
			screenGraphics.setClip( 0, 0, 128, 128 );
			// Background, theme and font screens draw a picture between y 19 and 104; a locked
			// background screen draws none.
			if( currentScreen == 73 && !locked || currentScreen == 80 || currentScreen == 65 )
			{
				if( currentScreen == 73 && previewStale )
					background = null;
				try
				{
					if( background == null )
					{
						// The font and theme screens show the page choosePage picks; the
						// background screen loads the page it is browsing.
						choosePage();
						background = loadBackground( currentScreen != 73 ? page : currentScreenParam );
						inputLocked = true;
					}
					System.gc();
					if( currentScreen == 65 )
					{
						// fontIndex is restored after loadFontSet, so previewing a level does not
						// change the selected one.
						byte savedLevel = fontIndex;
						if( previewStale )
							loadFontSet( (byte)currentScreenParam );
						fontIndex = savedLevel;
					}
					Thread.yield();
					screenGraphics.setClip( 0, 19, 128, 85 );
					screenGraphics.drawImage( background, 0, 0, 20 );
					screenGraphics.setClip( 0, 0, 128, 128 );
				} catch( Exception e ) { }
			}
			else if( currentScreen != 73 )
			{
				screenGraphics.setColor( palette[18] );
				screenGraphics.setClip( 0, 0, 128, 128 );
				screenGraphics.fillRect( 0, 0, 128, 128 );
			}
			if( currentScreen == 65 )
				drawPreviewBoard();
			else if( currentScreen == 80 )
				drawPreviewBoard();
			else if( bodyLines != null )
			{
				if( scrollMax > 0 )
				{
					// 滚动条
					screenGraphics.setClip( 0, 46 - ( currentScreen != 63 && currentScreen != 32 ? 0 : 3 ), 128, 57 + ( currentScreen != 63 && currentScreen != 32 ? 0 : 3 ) );
					screenGraphics.setColor( palette[16] );
					screenGraphics.drawLine( 125, 46, 125, 99 );
					// The scroll thumb moves 40 pixels over the full range, so halfway down,
					// scrollPos = scrollMax / 2, it sits at y 66.
					screenGraphics.drawRect( 124, 46 + scrollPos * 40 / scrollMax, 2, 13 );
				}
				for( int i = 0; i < bodyLines.length; i++ )
				{
					// Rows are 10 pixels apart, 20 on the statistics screen, where each label
					// shares its row with a right-aligned value.
					textFont.drawTextLines( screenGraphics, bodyLines[i], currentScreen != 86 && currentScreen != 91 ? 9 : 64, 46 - scrollPos + ( currentScreen == 32 ? i * 10 : 0 ) + i * 10,
							( currentScreen != 86 && currentScreen != 91 ? 4 : 1 ) | 0x10 );
					if( detailValues != null )
						textFont.drawTextEffects( screenGraphics, detailValues[i], 119, 46 - scrollPos + ( currentScreen == 32 ? i * 10 : 0 ) + i * 10, 24, 0 );
				}
			}
			screenGraphics.setClip( 0, 0, 128, 128 );
			if( !textOnly )
			{
				screenGraphics.setClip( 0, 19, 128, 85 );
				int offset = 0;
				drawOverlay( screenGraphics );
				if( currentScreenParam == backgroundOption - 1 && currentScreen == 73 )
					iconSheet.drawGlyph( screenGraphics, 67, 123, 98 );
				screenGraphics.setClip( 0, 0, 128, 128 );
				screenGraphics.setColor( palette[18] );
				screenGraphics.fillRect( 0, 0, 128, 18 );
				screenGraphics.fillRect( 0, 105, 128, 23 );
				screenGraphics.setColor( palette[16] );
				screenGraphics.setColor( palette[16] );
				screenGraphics.drawLine( 0, 104, 129, 104 );
			}
			screenGraphics.setColor( palette[16] );
			screenGraphics.drawLine( 0, 18, 129, 18 );
			textFont.drawTextEffects( screenGraphics, headerText, 64, 3, 5, 0 );
			screenGraphics.setColor( 16777215 );
			drawSoftKeys( screenGraphics, strings[100], currentScreen != 32 && currentScreen != 61 && !locked ? strings[99] : null );
			inputLocked = true;
			redrawMenu = false;
			previewStale = false;
		}
		if( currentScreen == 73 && locked )
		{
			screenGraphics.setColor( palette[18] );
			screenGraphics.fillRect( 0, 19, 128, 86 );
			iconSheet.drawGlyph( screenGraphics, 74, 58, 43 );
			// 闪烁提示
			if( frameTick % 24L > 7L )
				textFont.drawTextLines( screenGraphics, strings[147 + currentScreenParam], 64, 49, 17 );
		}
		if( footer != null )
			textFont.drawTextEffects( screenGraphics, footer, 64, footerY - 3, 17, 0 );
		if( footer != null )
		{
			screenGraphics.setColor( palette[18] );
			screenGraphics.fillRect( 10, footerY, 7, 7 );
			screenGraphics.fillRect( 114, footerY, 7, 7 );
			screenGraphics.setClip( 0, 0, 128, 128 );
			// The footer glyph cycles through 60, 61 and 62, two frames each.
			iconSheet.drawGlyph( screenGraphics, 60 + (int)frameTick % 6 / 2, 64, footerY );
		}
	}
    
    /**
     * Draws the right label at the right edge and the left label at the left edge; strings 99 and
     * 100 are drawn as glyphs 76 and 75 instead of text.
     */
    private void drawSoftKeys( Graphics g, String rightLabel, String leftLabel )
		{
			textFont.findSlot(0);
		if( leftLabel != null )
		{
			if( leftLabel.equals( strings[ 99 ] ) )
				iconSheet.drawGlyph( g, 76, 10, 127 );
			else if( leftLabel.equals( strings[ 100 ] ) )
				iconSheet.drawGlyph( g, 75, 10, 127 );
			else
				textFont.drawTextEffects( g, leftLabel, 2, 121, 36, 0 );
		}
		if( rightLabel != null )
		{
			if( rightLabel.equals( strings[ 99 ] ) )
				iconSheet.drawGlyph( g, 76, 126, 127 );
			else if( rightLabel.equals( strings[ 100 ] ) )
				iconSheet.drawGlyph( g, 75, 126, 127 );
			else
				textFont.drawTextEffects( g, rightLabel, 128, 121, 40, 0 );
		}
	}
    
    /*** 画进入MAINMENU前显示的logo
    */
    
    
	private void showSplash()
	{
		// Draws the carousel menu: three rows around the cursor item with the front one
		// highlighted, a slide offset for motion, the logo strip at the bottom and the soft keys.
		if( cursorSprite.animId != 10 )
		{
			cursorSprite.setAnimation( 10 );
			cursorSprite.looping = true;
			cursorSprite.setPosition( 64, 90 );
			
		}
		countMenuItems();
			
		try
		{
			if(redrawMenu) 
			{
				if( background == null ){
					background = Image.createImage("/splash.png");
					System.gc();
					inputLocked = true;
				}
			}
		} catch( Exception localException25 ) { }
		
		if( menuFont.currentSlot != 0 )
		{
			menuFont.findSlot( 11 );
			menuFont.loadImage( 0 );
			menuFont.unloadImage( 1 );
			inputLocked = true;
		}
		screenGraphics.setColor( palette[18] );
		screenGraphics.setClip( 0, 0, 128, 128 );
		screenGraphics.fillRect( 0, 0, 128, 128 );
		screenGraphics.drawImage( background, 0, 0, 20 );
		try
		{
			// Logo
			splashImage = null;
			splashImage = Image.createImage("/gameloft1.png");
			screenGraphics.setClip( 0, 118, 128, 10 );
			screenGraphics.fillRect( 0, 118, 128, 10 );
			screenGraphics.drawImage( splashImage, 25, 118, 20 );
			screenGraphics.setColor( 16730112 );
		}
		catch (Exception localException)
		{
		   System.out.println(localException);
		}
		
		screenGraphics.setClip( 0, 71, 128, 44 );
		
		int newValue;
		
		// Up starts a -4 slide and down a 4 slide; a new slide starts only once the last has
		// decayed to 0.
		if( ( keyPressedMask & 0x101 ) != 0 && slideOffset == 0 )  slideOffset = -4;
		if( ( keyPressedMask & 0x4002 ) != 0  && slideOffset == 0 ) slideOffset = 4;
		
		// The highlight only moves ahead of cursorIndex during the first frame of a slide, while
		// |slideOffset| is still above 2.
		if( slideOffset > 2 ) newValue = cursorIndex - 1;
		else if( slideOffset < -2 ) newValue = cursorIndex + 1;
		else newValue = cursorIndex;
		
		for( int i = -1; i < 2; i++ )
		{
			int strIndex,
			yPos ;
			BitmapFont font;
			Graphics g = screenGraphics;
			String s;
			
			font = ( i == ( newValue - cursorIndex ) ) ? textFont : menuFont;
			if( i == ( newValue - cursorIndex ) ) font.findSlot( 0 );
			
			// The modulo wraps the visible rows, so with the cursor on item 0 the row above shows
			// the last item.
			strIndex = menuTable[ menuId + 1 + ( itemCount + i + cursorIndex ) % itemCount ] & 0xff;
			s = strings[ strIndex ];
			
			if( menuId == 47 && ( strIndex == 133 ) ) s += ": " + ( soundEnabled ? strings[ 134 ] : strings[ 135 ] );
			
			yPos = 90 + slideOffset + ( i * 14 ) - (i>0?1:0) - 3 ;
			
			font.drawTextEffects( g, s, 64, yPos, 3, 2 );
			if( i == ( newValue - cursorIndex ) ) font.drawTextEffects( g, s, 64, yPos, 3, 0 );
			
			// Items with string ids 54 and 55 get a lock glyph while bits 3 and 4 of
			// enabledSlotsMask are clear, the same bits state 17 checks for modes 3 and 4.
			if( i == ( newValue - cursorIndex ) && ( strIndex == 54 && ( enabledSlotsMask & ( 1 << 3 ) ) == 0 || strIndex == 55 && ( enabledSlotsMask & ( 1 << 4 ) ) == 0 ) )
				iconSheet.drawGlyph( screenGraphics, 10 + 64, 9, yPos - 3 );
		}
		
		textFont.findSlot( 0 );
		screenGraphics.setClip( 0, 0, 128, 128 );
		cursorSprite.draw( 0, 0, 0, true );
		// Halving decays the slide 4, 2, 1, 0 over three frames.
		slideOffset /= 2;
		drawSoftKeys( screenGraphics, menuId == 1 ? null : strings[ 100 ], strings[ 99 ] );
		
		redrawMenu = false;
	}
	
	/**
	 * Dims the background with a black line on every other row, then draws a band with the message
	 * and the two labels.
	 */
	private void drawDialog( String content, String leftLabel, String rightLabel, int overlayColor )
	{
		screenGraphics.setColor( palette[18] );
		screenGraphics.setClip( 0, 0, 128, 128 );
		screenGraphics.fillRect( 0, 0, 128, 128 );
		screenGraphics.drawImage( background, 0, 0, 20 );
		
		screenGraphics.setColor(0);
		for(int i = 0;i <= 128;i+= 2)
			screenGraphics.drawLine(0, i, 128, i);
		drawBand( 46, 46 + 26, overlayColor );
		if(content != null)
		textFont.drawTextLines( screenGraphics, content, 64, 51, 17 );
		if( leftLabel != null ) textFont.drawTextEffects( screenGraphics, leftLabel, 2, 111, 36, 0 );
		if( rightLabel != null ) textFont.drawTextEffects( screenGraphics, rightLabel, 127, 111, 40, 0 );
	}
	
	private void drawPreviewBoard()
	{
		Graphics gfx = screenGraphics;
		short[][] tempBoard = board;
		// drawCellFull is made to read initialBoard for the preview. The live board is put back at
		// the end.
		board = initialBoard;
		gfx.setClip( 0, 18, 128, 87 );
		byte oldTheme = theme;
		// On screen 80 the preview is drawn with theme set to the screen parameter. theme and
		// the threeDigitColors value derived from it are restored after the loop.
		if( currentScreen == 80 )
		{
			theme = (byte)currentScreenParam;
			
			themeChanged = true;
			threeDigitColors = (theme%3==0);
		}
		for( int row = 0; row < 9; row++ ) {
			// Empty preview cells draw as type 0; filled ones as 1 where answerBoard has a digit,
			// 5 where its low five bits differ from the digit, and 2 otherwise.
			for( int col = 0; col < 9; col++ )
				drawCellFull( gfx, row, col,( initialBoard[ row ][ col ] > 0 ? ( answerBoard[ row ][ col ] > 0 ? 1 : initialBoard[ row ][ col ] != ( answerBoard[ row ][ col ] & 0x1f ) ? 5 : 2 ) : 0 ),true );
		}
		if( currentScreen == 80 )
		{
			theme = oldTheme;
		
			themeChanged = true;
			threeDigitColors = (theme%3==0);
		}
		board = tempBoard;
	}
  
	/**
	 * One gameplay frame: undo or the current playState's input, then board, indicators and cursor
	 * drawing, then the idle autosave check.
	 */
	private void updateGame() {
		// The back key undoes when an undo record exists, in idle, in entry outside hint 1, or in
		// the wait state.
		if( ( keyPressedMask & 0x100000 ) != 0 && undoState != 0 && ( playState == 1 || ( playState == 3 && hintPhase != 1 ) || playState == 8 ) ) {
                        if( notesKeyEnabled && notePos != 0x04 )
			{
				notePos = 0x04;
				drawKeyLabels();
			}
			notePos = 0x04;
			drawLinesFor(cursorCol, cursorRow, false);
			cursorCol = undoCol;
			cursorRow = undoRow;
			drawLinesFor(cursorCol, cursorRow, true);
			// The current cell value and the undo marker are kept before the cursor moves back,
			// because the lines below overwrite both.
			int savedValue = undoValue;
			int savedState = undoState;
			undoValue = board[cursorCol][cursorRow];
			undoState = 1;
			// A negative value is written over a cleared cell. The first changeCell call resets the
			// cell to 0 before the negative value goes in.
			if( savedValue < 0 ) changeCell( undoCol, undoRow, 0 );
			changeCell( undoCol, undoRow, savedValue );
			// Undo swaps the saved value with the cell's current one, so pressing again redoes;
			// undoState alternates between 1 and 2, which switches the glyph drawIndicators shows.
			if( savedState == 1 ) undoState = 2;
			applyState(savedValue < 0 ? 1 : 8 );
			setAction( 0, true );
		} else {
			if( playState == 10 && tutorialSteps[ tutorialStep ] >= 0 ) updateScroll();
			handleState();
			if( selectedLevel == 5 ) runPendingCommand();
			updateHintPhase();
		}
		if( ( keyPressedMask & 0x40000 ) != 0 && notesKeyEnabled ) drawKeyLabels();
		if( playState != 9 && playState != 10 ) renderBoard();
		if( selectedLevel == 5 && playState == 10 ) drawScene();
		drawIndicators();
		if(playState != 9 && playState != 10 && !(playState == 1 && screenState == 8 ))drawCell();
		
		if( keyPressedMask != 0 )  //keyboard activity
		{
			lastActivityMillis = playTime;
		}
		else
		{
			long deltaTime = playTime - lastActivityMillis;
			
			deltaTime = deltaTime / 1000;
            
			// Seconds are truncated, so a save needs at least 6000 ms without a key press; 5999 ms
			// gives 5 and returns.
			if( deltaTime <= 5 )	return;
			
			if( !autosaveDue )	return;
			
			lastActivityMillis = playTime;
			
			saveToRecord(2);
			autosaveDue = false;
		}
	}
	
	/**
	 * Runs the side effect tied to a script step id and then makes it the current tutorialStep;
	 * steps 22, 26 and 29 fill a scripted cell and draw it into the buffer.
	 */
	private void dispatchCommand( int command )
	{
		switch( command )
		{
			case 18:
			case 10:
				// Restores a strip along the top of the grid from the buffer, erasing highlights
				// drawn on screen.
				screenGraphics.setClip( colX[ 0 ] - 4, rowY[ 0 ] - 4, 121, 8 + 3 * 8 + 1 );
				screenGraphics.drawImage( bufferImage, 0, 0, 20 );
				screenGraphics.setClip( 0, 0, 128, 128 );
				break;
			case 3:
				// Restores the top-left box, draws the whole grid with solution digits and starts
				// the three-second wait of step 3.
				screenGraphics.setClip( colX[0] - 4, rowY[0] - 4, 44, 44 );
				screenGraphics.drawImage( bufferImage, 0, 0, 20 );
				screenGraphics.setClip( 0, 0, 128, 128 );
				drawCells( 0, 0, 8, 8, 0, false, CELLS_PLAIN );
				elapsedMillis = playTime;
				break;
			case 39:
				// The second trigger goes on to command 37. The return skips the tutorialStep update
				// below, so tutorialStep keeps the value the nested call wrote.
				if( hintShown2 ) {
			        dispatchCommand( 37 );
					return;
				}
				hintShown2 = true;
				break;
			case 40:
				if( tutorialStep == 39 ) {
					dispatchCommand( 37 );
					return;
				}
				break;
			case 41:
				if( hintShown2 )
				{
					dispatchCommand( 42 );
					return;
				}
				hintShown2 = true;
				break;
			case 12:
				elapsedMillis = playTime;
				break;
			case 43:
				drawMenuKeys( null, null, null, true ); applyState( 1 );
				break;
			case 37:
				drawMenuKeys( null, null, null, true ); applyState( 1 );
				break;
				
			case 22:
				changeCell( 2, 2, 1 );
				drawCellFull( bufferGraphics, 2, 2, 2, false );
				break;
				
			case 29:
				changeCell( 0, 1, 9 );
				drawCellFull( bufferGraphics, 0, 1, 2, false );
				break;
				
			case 26:
				changeCell( 1, 2, 2 );
				drawCellFull( bufferGraphics, 1, 2, 2, false );
				break;
				
			case 47:
				playTime = 0;
				break;
				
			case 34:
				setAction( 0, true );
				drawLinesFor( cursorCol, cursorRow, true );
				applyState( 1 );
				break;
		}
		tutorialStep = command;
	}
	
	/**
	 * Shows the text of the current script step and moves the script on when the player does what
	 * the step asks; runs once per frame in mode 5.
	 */
	private void runPendingCommand() {
		// tutorialSteps is indexed by tutorialStep, so ids above 47 do nothing here.
		if(  tutorialStep > 47 )
		return;
		int entry = tutorialSteps[tutorialStep];
		int labelIdx = entry & 0xff;
		int altIdx = ( entry & 0xff00 ) >> 8;
		dialogText = entry == -1 ? null : strings[labelIdx];
		
		if( null != dialogText && resetDialogScroll ) {
			scrollPos = 0;
			resetDialogScroll = false;
		}
		
		switch( tutorialStep )
		{
			// Step 43 ends once the cursor leaves the top-left box; step 34 once it is back on
			// cell (0, 0).
			case 43: if( playState == 1 && ( cursorCol > 2 || cursorRow > 2 ) ) { dispatchCommand( tutorialStep + 1 ); applyState( 10 ); } break;
			case 34: if( playState == 1 && cursorCol == 0 && cursorRow == 0 ) { dispatchCommand( tutorialStep + 1 ); applyState( 10 ); } break;
			// Step 37 pins the cursor to (0, 0); once the cell is filled and the script waits, a
			// wrong digit leads to step 38 and a right one to step 40.
			case 37: if( cursorCol != 0 || cursorRow != 0 || playState == 2 ) { inputCol = (byte)( inputRow = (byte)( cursorRow = (byte)( cursorCol = 0 ) ) ); playState = 1; } if( playState == 10 ) { if(board[cursorCol][cursorRow] != solution[cursorCol][cursorRow]) dispatchCommand( tutorialStep + 1 ); else dispatchCommand( 40 ); } break;
			case 38: if(keyPressedMask!=0 && playState == 10 && board[cursorCol][cursorRow] != solution[cursorCol][cursorRow]) { dispatchCommand( 37 ); resetDialogScroll = true; } break;
			// With input style 0, steps 36 and 33 show their alternative text.
			case 36: if( inputStyle == 0 ) dialogText = strings[ altIdx ]; break;
			case 33: if( inputStyle == 0 ) dialogText = strings[ altIdx ]; break;
		}
		// Commands below 44 drop the saved undo position.
		if(tutorialStep < 44) undoState = 0;
	}
	
	/**
	 * Picks background page 0 to 2: 0 on the first launch, the chosen page when backgroundOption
	 * is set, otherwise a random unlocked page, different from the previous one where possible.
	 */
	private void choosePage()
	{
		if( firstLaunch && backgroundOption == 0 )
		{
			page = 0; return;
		}
		if( backgroundOption > 0 ) { page = backgroundOption - 1; return; }
		int previous = page;
		page = nextRandom( 3 );
		// 随机页不可用时依次尝试下一页
		while( page == previous || ( ( 1 << page ) & enabledSlotsMask ) == 0 )
		{
			// With only bit 0 set and previous page 0, a random 0 steps to 1 and 2, both locked,
			// and settles on 0 again.
			previous = page;
			page = ( previous + 1 ) % 3;
		}
	}
	
	/**
	* 状态切换发生时被调用的函数，在这儿获取数据并初始化参数。
	*/
	
	private void changeState( boolean newGame )
	{
		// Does the preparation step for the current timer value, one per frame while states 6 and
		// 11 count timer up: 10 sets up the puzzle, 20 to 50 load images and pick the page, 90
		// builds the board buffer.
		try {
			System.gc();
			switch( timer )
			{
				// Saving right after resetGame writes an empty game with byte 149 at 0, which
				// clears any earlier saved game.
				case 10: resetGame(); playTime = 0; if( newGame ) {
						if(selectedLevel != 5 && selectedLevel != 6) saveToRecord(2);
						generatePuzzle( selectedLevel );
						changedValue = -10000;
						// Clears all three words of the per-cell bit set that changeCell uses to
						// count first correct entries.
						hintsUsed = 0; countedCells[0] = 0; countedCells[1] = 0; countedCells[2] = 0; correctCount = 0; playTime = 0; startEmptyCells = emptyCount;
						int initScore;
						switch(selectedLevel)
						{
							case 0x01: initScore = 20; break;
							case 0x02: initScore = 10; break;
							case 0x03: initScore = 0; break;
							case 0x05: initScore = 100; break;
							default: initScore = 40; break;
						}
						// Starting score per mode: 20 for 1, 10 for 2, 0 for 3, 100 for 5 and 40
						// otherwise; hints are paid from it.
						score = initScore;
						// Statistics exist only for modes 0 to 4; the started count is saved at
						// once together with all sections.
						if( selectedLevel <= 4 ) { gamesStarted[selectedLevel]++; saveToRecord(3); }
					} else {
						loadFromRecord(2);
					}
					hintsAllowed = true;
					// Modes 3, 5, 6 and 7 start with hintsAllowed cleared.
					hintStale = true; hintCell = (byte)-1; if( selectedLevel == 6 || selectedLevel == 3 || selectedLevel == 5 || selectedLevel == 7 ) hintsAllowed = false; break;
				case 20: babeSheet.loadImage( 0 ); break;
				case 40: break;
				case 50:
				{
					// Mode 5 starts on the centre cell and hands control to the script; other
					// modes start at (0, 0), with the hint key off in mode 3 and notes off in mode
					// 6.
					cursorCol = cursorRow = selectedLevel == 5 ? 4 : 0;
					boolean autoFill1 = false;
					if(selectedLevel == 5) { hintKeyEnabled = autoFill1 = false; notesKeyEnabled = false; applyState( 10 ); }
					else
					{
						if(selectedLevel == 6) { autoFill1 = false; hintKeyEnabled = true; }
						else { autoFill1 = true; hintKeyEnabled = (selectedLevel != 3); }
						notesKeyEnabled = autoFill1;
					}
				
					choosePage(); firstLaunch = false;
					background = null;
					System.gc();
				}
				break;
				// Swaps font images so only those used during play stay loaded.
				case 30: bodyFont.loadImage( 0 ); textFont.loadImage( 0 ); menuFont.findSlot( 8 ); menuFont.unloadImage( 0 ); break;
				case 90: renderBoard(); applyState( 1 ); System.gc(); break;
				default: break; }
		} catch( Exception localException2 ) { }
	}
	
	/*** 清空一局游戏的状态
    */
	
	private void resetGame()
	{
		// Clears all per-game state, the board buffer and the snow, then empties the grids through
		// clearBoard.
		hintShown2 = false; snowReady = false; pauseEnabled = true;
		undoState = 0; notePos = 0x04; startEmptyCells = 0; score = 0; animTicks = 0; lastMenuId = 0;
		bufferGraphics = null; currentScreen = -1; bufferImage = null;
		inputCol = (byte)(inputRow = (byte)(hintPhase = 0)); snowX = snowY = snowSpeed = snowWind = null; snowFont = null;
		clearBoard(); System.gc();
	}
	
	/*** 更改游戏中格子的数字，数字的变化是经由游戏逻辑判断后经由这个函数改变的。
	* 这儿记录了这次操作的坐标和值，以用于在绘图中分格子地刷屏。
	* @param row 改变的行
	* @param col 改变的列
	* @param value 改变成的值
	*/
	
	private void changeCell( int row, int col, int value )
	{
		changedValue = value;
		changedRow = row;
		changedCol = col;
		// Note values are negative and are written straight into board before the routing below.
		if(value<0) board[row][col] = (short)value;
		if( notePos == 0x04 && value != 0 )
		{
			int index = row * 9 + col;
			// Each cell has one bit in countedCells: index = row*9+col (0..80), word index/32,
			// bit index%32, so three words are used; row 4, col 5 gives 41, i.e. word 1, bit 9.
			// correctCount only grows the first time a cell gets its solution value.
			if( solution[row][col] == value && ( countedCells[ index / 32 ] & ( 1 << ( index % 32 ) ) ) == 0 ) correctCount++;
			countedCells[ index / 32 ] |= ( 1 << ( index % 32 ) );
		}
		// While a note position other than 4 is active and the cell is empty or negative, the value
		// goes through adjustCell. Otherwise it is set directly.
		if(notePos != 4 && board[row][col]<=0)
		{
			adjustCell(row, col, value, notePos);
		}
		else
		{
			setCell(changedRow, changedCol, value);
		}
		// Marks the game for autosave and the hint for recomputation, which applyState(1)
		// triggers.
		autosaveDue = true; boardChanged = true;
	}
	
	/**
	 * Enters the solution digit and makes it given, so the cell can no longer be edited and draws
	 * as type 1.
	 */
	private void revealCell( int row, int col )
	{
		changeCell( row, col, (byte)solution[row][col] );
		fixedCells[row][col] = solution[row][col];
	}
	
 	/**
 	 * Enters playState state after its entry actions; branches that return early leave playState
 	 * to the nested call they made.
 	 */
 	private void applyState( int state )
	{
		switch(state)
		{
		 	case 1:
				if(boardChanged)
				{
                                    boardChanged = false; hintStale =true;
				}
				// Leaving the wait state moves the pending conflict cells into the redraw list.
				if( playState == 8 ) {
					if(selectedLevel == 5 && tutorialStep == 37 && board[cursorCol][cursorRow] != 0){
						renderBoard();
						applyState( 10 );
						return;
					}
					// count is read once, so the loop covers only the moves pending at the start.
					// Even bytes of conflictTimers (162 = 81 pairs) are copied into redrawCells at
					// redrawCount.
					for( int idx = 0, count = conflictTimerCount; idx < count; ++idx ) {
						redrawCells[ redrawCount++ ] = conflictTimers[ idx * 2 ];
						removeConflictTimer( idx );
					}
				} else if( ( playState == 7 && screenState != 8 ) || hintPhase == 1 ) {
					if( hintPhase == 1 ) notePos = 4;
					drawKeyLabels();
				}
				hintPhase = 0;
				// Idle resets the picker to 5 and clears the step direction.
				pickerDigit = 5;
				inputCol = (byte)(inputRow = 0);
				break;
			case 8:
				animTicks = 0;
				// While writing notes, positions 0 to 2 advance to the next position and reopen
				// entry, so four digits fill the four note corners in turn.
				if( notePos <= 2 ) {
					notePos++; applyState( 3 );
					return;
				}
				// drawKeyLabels is called while notePos is 4, then notePos goes back to 3, so
				// the chain stays at its last step.
				if(notePos == 3){
					notePos = 4;
					drawKeyLabels();
					notePos = 3;
				}
				break;
			case 7:
				inputCol = (byte)(inputRow = 0); animFrames = 1; notePos = 4;
			break;
			case 2:
			{
				if(selectedLevel == 5 && ( tutorialStep == 33 || tutorialStep == 32 )){
					cursorRow = (cursorCol = (inputCol = (inputRow = 0)));
					return;			 
				}				 
				animFrames = 3; 
			}
			break;
			case 3:
				if(selectedLevel == 5 && tutorialStep == 34){
					keyPressedMask = 0; 
					dispatchCommand( tutorialStep - 1 );
					applyState( 10 );
					return;
				}
				setAction( inputStyle == 2 ? 8 : 9, true );
			break;
			case 10:frameCount = 0;
			break;
		}
		playState = state;
	}
	
	/*** 记住当前光标格子，用于撤销拖动
    */
	
	private void saveUndo()
	{
		// An undo point is only recorded when no note entry is in progress (notePos 4 or 0).
		// undoState 1 marks it as saved.
		if(notePos != 4
				&& notePos != 0) return;
		undoState = 1;
		undoCol = cursorCol;
		undoRow = cursorRow;
		undoValue = board[cursorCol][cursorRow];
	}


    /**
     * Runs input and timing for the current playState; several branches change playState and
     * return, or call handleState again so the same key is handled in the new state.
     */
    private void handleState()
    {
        switch(playState)
        {
        default:
            break;

        case 1:
            {
                setAction(0, true);
                // notePos is reset to 4 on every frame spent in this state.
                notePos = 4;
                pauseEnabled = true;
                if(notesKeyEnabled && (keyPressedMask & 0x40000) != 0)
                {
                    if(fixedCells[cursorCol][cursorRow] <= 0)
                    {
                        // notePos was just forced to 4, so this makes it 0.
                        notePos = (notePos + 1) % 5;
                        applyState(3);
                    } else
                    {
                        setAction(7, true);
                        applyState(8);
                    }
                    return;
                }
                // in the basic level only the plain direction keys move the cursor
                boolean basicKeys = inputStyle == 0;
                // Keys 2, 8, 4 and 6 also move the cursor except in style 0, where they enter
                // digits; each move wraps, so up from row 0 goes to row 8.
                if((heldKeys & ((basicKeys ? 0 : 256) | 1)) != 0)
                {
                    inputCol = -1;
                    cursorRow = ((cursorRow + -1) + 9) % 9;
                } else
                if((heldKeys & ((basicKeys ? 0 : 16384) | 2)) != 0)
                {
                    inputCol = 1;
                    cursorRow = (cursorRow + 1) % 9;
                } else
                if((heldKeys & ((basicKeys ? 0 : 1024) | 4)) != 0)
                {
                    inputRow = -1;
                    cursorCol = ((cursorCol + -1) + 9) % 9;
                } else
                if((heldKeys & ((basicKeys ? 0 : 4096) | 8)) != 0)
                {
                    inputRow = 1;
                    cursorCol = (cursorCol + 1) % 9;
                }
                // Any held move key starts the three-frame slide of playState 2; 21775 is keys 2,
                // 4, 6 and 8 plus codes -1 to -4.
                if((heldKeys & (basicKeys ? 15 : 21775)) != 0)
                {
                    applyState(2);
                    return;
                }
                // Key 0 clears the cell unless it is given, in which case the refusal animation
                // plays.
                if((keyPressedMask & 0x10000) != 0)
                {
                    if(selectedLevel == 5 && tutorialStep == 34)
                    {
                        keyPressedMask = 0;
                        dispatchCommand(tutorialStep - 1);
                        applyState(10);
                        return;
                    }
                    if(fixedCells[cursorCol][cursorRow] <= 0)
                    {
                        saveUndo();
                        setAction(6, false);
                        changeCell(cursorCol, cursorRow, 0);
                    } else
                    {
                        setAction(7, true);
                    }
                    applyState(8);
                    return;
                }
                if(basicKeys)
                {
                    if((keyPressedMask & 0x1ff80) != 0)
                    {
                        if(fixedCells[cursorCol][cursorRow] > 0)
                        {
                            setAction(7, true);
                            applyState(8);
                            return;
                        }
                        // Exactly one digit key: switch to entry and handle the same key there in
                        // this frame.
                        if((keyPressedMask & keyPressedMask + -1) == 0)
                        {
                            applyState(3);
                            handleState();
                            return;
                        }
                    }
                    break;
                }
                // Select, key 5 or code -5, opens entry; a cell holding a player digit is cleared
                // first so the new digit replaces it.
                if((keyPressedMask & 2064) != 0)
                {
                    if(board[cursorCol][cursorRow] == 0 && fixedCells[cursorCol][cursorRow] >= 0 || board[cursorCol][cursorRow] == fixedCells[cursorCol][cursorRow])
                    {
                        if(fixedCells[cursorCol][cursorRow] > 0)
                        {
                            setAction(7, true);
                            applyState(8);
                        } else
                        {
                            applyState(3);
                        }
                        return;
                    }
                    saveUndo();
                    changeCell(cursorCol, cursorRow, 0);
                    applyState(3);
                    return;
                }
                break;
            }

        case 2:
            if(--animFrames == 0)
            {
                if(hintPhase != 3)
                {
                    drawHighlight(cursorCol, cursorRow);
                }
                applyState(1);
            }
            // The sprite trails the target cell by 3 pixels per remaining frame along the step
            // direction; this line still runs on the frame animFrames hits 0, placing it exactly on
            // the cell.
            cursorSprite.setPosition(colX[cursorCol] - 3 * animFrames * inputRow, rowY[cursorRow] - 3 * animFrames * inputCol);
            break;

        case 3:
            if(hintPhase == 1 && (keyPressedMask & 0x100000) != 0)
            {
                applyState(1);
            }
            if((keyPressedMask & 0x40000) != 0 && notesKeyEnabled)
            {
                notePos = notePos == 4 ? 0 : 4;
                if(notePos == 4)
                {
                    applyState(1);
                } else
                {
                    setAction(inputStyle != 2 ? 9 : 8, true);
                }
                break;
            }
            changedValue = -10000;
            if(inputStyle != 2)
            {
                if((keyPressedMask & 0xff80) != 0)
                {
                    // Only a single new digit key counts; two pressed at once are ignored.
                    if((keyPressedMask & keyPressedMask + -1) == 0)
                    {
                        int k = pressedDigit();
                        if(k > 0)
                        {
                            saveUndo();
                            // With inputStyle nonzero and notePos 4 the cell is not cleared, so
                            // k is written on top of its current content.
                            if(inputStyle == 0 || notePos != 4)
                            {
                                changeCell(cursorCol, cursorRow, 0);
                            }
                            changeCell(cursorCol, cursorRow, k);
                            setAction(5, false);
                            applyState(8);
                        }
                    }
                } else
                if((keyPressedMask & 0x10000) != 0)
                {
                    if(inputStyle == 0 || notePos != 4)
                    {
                        saveUndo();
                        setAction(6, false);
                        changeCell(cursorCol, cursorRow, 0);
                    }
                    applyState(8);
                }
            } else
            {
                if((keyPressedMask & 0x10000) != 0)
                {
                    notePos = 4;
                    if(notesKeyEnabled)
                    {
                        applyState(1);
                        drawKeyLabels();
                    }
                }
                // Left adds 9 and right adds 1 before % 10, so left from 0 gives 9 and right from
                // 9 gives 0.
                if((keyPressedMask & 0x404) != 0)
                    pickerDigit = (byte)(pickerDigit + 9);
                if((keyPressedMask & 0x1008) != 0)
                    pickerDigit = (byte)(pickerDigit + 1);
                pickerDigit = (byte)(pickerDigit % 10);
                // 0 leaves input without writing while notePos is above 3; otherwise the cell
                // is cleared and pickerDigit written, even 0.
                if((keyPressedMask & 0x810) != 0)
                    if(pickerDigit == 0 && notePos > 3)
                    {
                        applyState(1);
                    } else
                    {
                        saveUndo();
                        changeCell(cursorCol, cursorRow, 0);
                        changeCell(cursorCol, cursorRow, pickerDigit);
                        setAction(5, false);
                        applyState(8);
                    }
            }
            break;

        case 7:
            if(hintPhase == 2)
            {
                animTicks++;
                break;
            }
            // Each cell takes two frames: at animFrames 1 a correct non-given entry is revealed, at
            // 0 the sweep moves on and reloads 2, which the decrement below turns into 1.
            if(animFrames == 1)
            {
                if(board[cursorCol][cursorRow] == solution[cursorCol][cursorRow] && fixedCells[cursorCol][cursorRow] == 0)
                {
                    revealCell(cursorCol, cursorRow);
                }
            } else
            if(animFrames == 0)
            {
                cursorCol = (cursorCol + 1) % 9;
                // cursorCol must be advanced first: the row steps only when the column has just
                // wrapped to 0, e.g. (8,0) becomes (0,1).
                cursorRow = cursorCol != 0 ? cursorRow : cursorRow + 1;
                inputRow = 1;
                animFrames = 2;
                if(cursorRow >= 9)
                {
                    cursorRow = 0;
                    cursorCol = 0;
                    if(screenState == 7)
                    {
                        setAction(0, true);
                        drawLinesFor(0, 0, true);
                    }
                    if(selectedLevel == 7)
                    {
                        selectedLevel = 8;
                        hintsAllowed = true;
                        hintStale = true;
                        hintsUsed = 0;
                        countedCells[0] = 0;
                        countedCells[1] = 0;
                        countedCells[2] = 0;
                        correctCount = 0;
                        playTime = 0L;
                        startEmptyCells = emptyCount;
                        notesKeyEnabled = true;
                        iconSheet.drawGlyph(bufferGraphics, 32, 76, 1);
                    }
                    applyState(1);
                    if(screenState == 7)
                    {
                        pauseEnabled = true;
                        hintKeyEnabled = true;
                        notesKeyEnabled = true;
                        drawKeyLabels();
                    }
                }
            }
            animFrames--;
            break;

        case 8:
            // Leaves at once when the animation has finished with no hold, or when notePos is
            // not 4, except in hint phase 2.
            if((cursorSprite.finished && conflictTimerCount == 0 || notePos != 4) && hintPhase != 2)
            {
                applyState(1);
                break;
            }
            // Short-circuit evaluation advances the counter only when no qualifying key is
            // pressed; the post-increment fires the timeout when animTicks was 26 before the
            // test.
            if(keyPressedMask != 0 && tutorialStep != 37 || animTicks++ == 26L)
            {
                applyState(1);
                if(keyPressedMask != 0 && tutorialStep != 37)
                {
                    handleState();
                }
            }
            break;

        case 10:
            if(tutorialStep == 3 || tutorialStep == 12)
            {
                // Waits while playTime is less than 3000 ms ahead of elapsedMillis.
                if(playTime - elapsedMillis < 3000L)
                {
                    break;
                }
                animTicks = 0L;
                dispatchCommand(tutorialStep + 1);
                typingSkipped = false;
                frameCount = 0;
                inputLocked = true;
                break;
            }
            // Any key other than 0x80000 moves the script on once its text is scrolled to the end.
            if(scrollPos >= scrollMax && (keyPressedMask & 0xfff7ffff) != 0)
            {
                scrollPos = 0;
                heldKeys = 0;
                if(tutorialStep < 47)
                {
                    dispatchCommand(tutorialStep + 1);
                    typingSkipped = false;
                    frameCount = 0;
                } else
                {
                    // Moving past 47 makes tutorialStep > 47, which lets drawIndicators show the timer
                    // again for selectedLevel 5.
                    tutorialStep++;
                    applyState(1);
                    hintKeyEnabled = true;
                    notesKeyEnabled = true;
                    hintsAllowed = true;
                    hintStale = true;
                    drawKeyLabels();
                    iconSheet.drawGlyph(bufferGraphics, 32, 76, 1);
                }
                resetDialogScroll = true;
                scrollPos = 0;
            }
            break;
        }
    }

    // cell types: 0 empty, 1 given, 2 entered, 5 marked entry
    private void drawGridCells(boolean highlight)
    {
        // Redraws all 81 cells into the buffer: givens as type 1, entries as 2, or 5 when flagged
        // outside mode 3, notes through drawCellMarks and empty cells as 0.
        for(int col = 0; col < 9; col++)
        {
            for(int row = 0; row < 9; row++)
            {
                if(fixedCells[col][row] > 0)
                {
                    drawCellFull(bufferGraphics, col, row, 1, highlight);
                } else
                {
                    if(board[col][row] > 0)
                    {
                        if((conflictBits[(row * 9 + col) / 32] & 1 << (row * 9 + col) % 32) != 0 && selectedLevel != 3)
                        {
                            drawCellFull(bufferGraphics, col, row, 5, highlight);
                        } else
                        {
                            drawCellFull(bufferGraphics, col, row, 2, highlight);
                        }
                        continue;
                    }
                    if(board[col][row] < 0)
                    {
                        drawCellMarks(col, row);
                        continue;
                    }
                    if(fixedCells[col][row] == 0)
                    {
                        drawCellFull(bufferGraphics, col, row, 0, highlight);
                    }
                }
            }
        }
    }

    /**
     * Starts cursor animation newActionCode on the cursor cell and plays the matching sound.
     */
    private void setAction(int newActionCode, boolean looping)
    {
        // With notePos below 4, code 5 is dropped and 9 and 8 become 11..14 and 15..18
        // (notePos 2 gives 13 and 17); remapped codes play no sound.
        if(notePos < 4)
        {
            if(newActionCode == 5)
            {
                return;
            }
            if(newActionCode == 9)
            {
                newActionCode = 11 + notePos;
            } else
            if(newActionCode == 8)
            {
                newActionCode = 15 + notePos;
            }
        }
        if(newActionCode == 5)
        {
            playSound(conflict && selectedLevel != 3 ? 7 : 8);
        } else
        {
            if(newActionCode == 7)
            {
                playSound(6);
            } else
            if(newActionCode == 6)
            {
                // Code 6 gives neither sound nor animation unless notePos is 4.
                if(notePos != 4)
                {
                    return;
                }
                playSound(9);
            }
        }
        cursorSprite.looping = looping;
        cursorSprite.setAnimation(newActionCode);
        cursorSprite.setPosition(colX[cursorCol], rowY[cursorRow]);
    }

    /**
     * Per-frame upkeep of the active hint: hint 1 disables pause, hint 2 ends after 39 ticks of
     * its blink, and hint 3 loops messageTimer from 40 down to 0.
     */
    private void updateHintPhase()
    {
        switch(hintPhase)
        {
        default:
            break;

        case 1:
            pauseEnabled = false;
            break;

        case 2:
            if(animTicks == 39L)
            {
                drawLinesFor(cursorCol, cursorRow, true);
                applyState(1);
            }
            break;

        case 3:
            if(messageTimer-- == 0)
            {
                messageTimer = 40;
            }
            break;
        }
    }

    /**
     * Shows elapsed play time at x 90, hidden in mode 7, and the empty-cell count at x 12.
     */
    private void drawTimer()
    {
        screenGraphics.setClip(0, 0, 128, 128);
        textFont.findSlot(8);
        if(selectedLevel != 7)
        {
            // playTime is in milliseconds; formatTime gets whole seconds.
            textFont.drawText(screenGraphics, formatTime(playTime / 1000L), 90, 1, 0x10 | 4);
        }
        textFont.drawText(screenGraphics, new StringBuffer().append(" ").append(emptyCount).toString(), 12, 1, 0x10 | 4);
        textFont.findSlot(0);
    }

    /**
     * Redraws the bottom strip of the buffer with the *, # and 0 labels of the enabled keys and
     * their glyphs; # uses glyph 70 while notes are on and 69 otherwise.
     */
    private void drawKeyLabels()
    {
        // selectedLevel 5 shows no key labels until tutorialStep reaches 42.
        if(selectedLevel == 5 && tutorialStep < 42)
        {
            return;
        }
        String menuLabels[] = new String[3];
        if(bufferImage != null)
        {
            bufferGraphics = bufferImage.getGraphics();
            if(hintKeyEnabled)
            {
                menuLabels[0] = "*:";
            }
            if(notesKeyEnabled)
            {
                menuLabels[1] = "#:";
            }
            menuLabels[2] = "0:";
            if(selectedLevel == 5 && tutorialStep < 42)
            {
                menuLabels[2] = null;
            }
            drawMenuKeys(menuLabels[0], menuLabels[1], menuLabels[2], true);
            // selectedLevel 6 starts at index 2, so only the "0:" icon is drawn.
            for(int i = selectedLevel != 6 ? 0 : 2; i < 3; i++)
            {
                if(menuLabels[i] == null)
                {
                    continue;
                }
                if(menuLabels[i].equals("*:"))
                {
                    iconSheet.drawGlyph(bufferGraphics, 68, 34, 122);
                    continue;
                }
                if(menuLabels[i].equals("#:"))
                {
                    // The position derives from the label x in drawMenuKeys: 57 - 1 + 12 = 68, or
                    // 41 when selectedLevel is 3.
                    iconSheet.drawGlyph(bufferGraphics, notePos != 4 ? 70 : 69, (selectedLevel != 3 ? 57 : 30) - 1 + 12, 122);
                    continue;
                }
                if(menuLabels[i].equals("0:"))
                {
                    iconSheet.drawGlyph(bufferGraphics, 71, (selectedLevel != 3 ? 92 : 81) - 4 + 12, 122);
                }
            }
        }
    }

    private void drawMenuKeys(String left, String center, String right, boolean drawIcons)
    {
        // Clipped to the bottom strip (y 121..128), so only that part of background is repainted
        // over the old labels; anchor 20 is TOP | LEFT.
        bufferGraphics.setClip(0, 121, 128, 8);
        bufferGraphics.drawImage(background, 0, 0, 20);
        bufferGraphics.setClip(0, 0, 128, 128);
        if(left != null)
        {
            menuFont.drawText(bufferGraphics, left, 22, 122, 0x10 | 4);
        }
        if(center != null)
        {
            // With screenState 8 the centre label sits at x 64 with flag 1 instead of 4.
            menuFont.drawText(bufferGraphics, center, screenState != 8 ? (selectedLevel != 3 ? 57 : 30) : 64, 122, (screenState != 8 ? 4 : 1) | 0x10);
        }
        if(right != null)
        {
            menuFont.drawText(bufferGraphics, right, selectedLevel != 3 ? 92 : 81, 122, 0x10 | 4);
        }
        if(drawIcons)
        {
            drawFrameIcon(bufferGraphics);
        }
    }

    /**
     * Same strip redraw as drawMenuKeys but through drawTextEffects, with the centre label at y
     * 104 instead of 122.
     */
    private void drawMenuKeysAlt(String left, String center, String right, boolean drawIcons)
    {
        bufferGraphics.setClip(0, 121, 128, 8);
        bufferGraphics.drawImage(background, 0, 0, 20);
        bufferGraphics.setClip(0, 0, 128, 128);
        if(left != null)
        {
            menuFont.drawTextEffects(bufferGraphics, left, 22, 122, 0x10 | 4, 1);
        }
        if(center != null)
        {
            menuFont.drawTextEffects(bufferGraphics, center, screenState != 8 ? (selectedLevel != 3 ? 57 : 30) : 64, 104, (screenState != 8 ? 4 : 1) | 0x10, 3);
        }
        if(right != null)
        {
            menuFont.drawTextEffects(bufferGraphics, right, selectedLevel != 3 ? 92 : 81, 122, 0x10 | 4, 0);
        }
        if(drawIcons)
        {
            drawFrameIcon(bufferGraphics);
        }
    }

    /**
     * Draws glyph 35 in the bottom-left corner with the clip reset to the full screen.
     */
    private static void drawFrameIcon(Graphics graphics)
    {
        graphics.setClip(0, 0, 128, 128);
        iconSheet.drawGlyph(graphics, 35, 10, 126);
    }

    /**
     * Draws the per-frame overlays: script markers, the hint 3 strip refresh, the timer and the
     * undo glyph.
     */
    private void drawIndicators()
    {
        screenGraphics.setClip(0, 0, 128, 128);
        if(tutorialStep == 21 || tutorialStep >= 33 && tutorialStep <= 34)
        {
            // The low four bits of frameTick pick glyph 34 for 0..7 and 33 for 8..15, so the two
            // alternate.
            iconSheet.drawGlyph(screenGraphics, (frameTick & 0xfL) <= 7L ? 34 : 33, colX[tutorialStep != 21 ? 0 : 2], rowY[tutorialStep != 21 ? 0 : 2]);
        }
        if(tutorialStep == 34 || tutorialStep == 37)
        {
            screenGraphics.setClip(0, 0, 128, 128);
            drawFrameIcon(bufferGraphics);
        }
        switch(hintPhase)
        {
        default:
            break;

        case 3:
            // Hint 3 redraws the key strip through drawMenuKeysAlt when messageTimer is 39 or 20;
            // at 39 the clip is reset first.
            if(messageTimer == 39)
            {
                bufferGraphics.setClip(0, 0, 128, 128);
            } else
            if(messageTimer != 20)
            {
                break;
            }
            drawMenuKeysAlt(null, null, null, false);
            break;
        }
        // Timer hidden in state 9, in hint phase 1, and for selectedLevel 5 unless screenState is 8 or
        // tutorialStep is past 47.
        if(playState != 9 && (selectedLevel != 5 || screenState == 8 || tutorialStep > 47) && hintPhase != 1)
        {
            drawTimer();
        }
        if(undoState != 0 && screenState == 7 && hintPhase != 1 && playState != 9)
        {
            // Glyph 72 shows while an undo is available, 73 right after one was used.
            iconSheet.drawGlyph(screenGraphics, undoState != 1 ? 73 : 72, 121, 120);
        }
    }

    private void drawCellSmart(Graphics graphics, int col, int row, boolean flag)
    {
        // With threeDigitColors the colour is always 8; otherwise highlighted cells get 8 and the rest 15.
        if(threeDigitColors)
        {
            drawCellNumber(graphics, col, row, 8);
        } else
        {
            drawCellNumber(graphics, col, row, flag ? 8 : 15);
        }
    }

    /**
     * Draws the cell's digit at an offset of (6, 5) into the cell in colour slot colorIndex; empty
     * and note cells draw nothing.
     */
    private void drawCellNumber(Graphics graphics, int col, int row, int colorIndex)
    {
        digitFont.findSlot(colorIndex);
        if(board[col][row] <= 0)
        {
            return;
        } else
        {
            digitFont.drawText(graphics, String.valueOf(board[col][row]), 1 + colX[col] + 5, rowY[row] + 5, 3);
            return;
        }
    }

    // pencil marks in the four corners of the cell
    private void drawCellMarks(int col, int row)
    {
        // Note positions 0 to 3 go top-left, top-right, bottom-left and bottom-right; a 0 digit
        // means no note there.
        int candidate = cellDigit(col, row, 0);
        int candidate2 = cellDigit(col, row, 1);
        int candidate3 = cellDigit(col, row, 2);
        int candidate4 = cellDigit(col, row, 3);
        short x = colX[col];
        short y = rowY[row];
        bufferGraphics.setColor(0xff0000);
        // The cell is cleared to its empty look before the notes are drawn over it.
        drawCellFull(bufferGraphics, col, row, 0, false);
        if(candidate != 0)
        {
            menuFont.drawText(bufferGraphics, String.valueOf(candidate), x + 3, y + 0, 0x10 | 1);
        }
        if(candidate2 != 0)
        {
            menuFont.drawText(bufferGraphics, String.valueOf(candidate2), x + 8, y + 0, 0x10 | 1);
        }
        if(candidate3 != 0)
        {
            menuFont.drawText(bufferGraphics, String.valueOf(candidate3), x + 3, y + 6, 0x10 | 1);
        }
        if(candidate4 != 0)
        {
            menuFont.drawText(bufferGraphics, String.valueOf(candidate4), x + 8, y + 6, 0x10 | 1);
        }
        bufferGraphics.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the 10 horizontal and 10 vertical grid lines from (7, 8) in black and restores the
     * caller's colour.
     */
    private static void drawGrid(Graphics graphics)
    {
        int color = graphics.getColor();
        graphics.setColor(0);
        int x = 7;
        int y = 8;
        for(int line = 0; line < 10; line++)
        {
            // Each of the 10 lines is gridLineWidths[line] pixels thick and cells are 11 pixels wide,
            // so the next line starts 11 + thickness further on; gridLineWidths needs at least 10
            // entries.
            graphics.fillRect(7, y, 113, gridLineWidths[line]);
            graphics.fillRect(x, 8, gridLineWidths[line], 113);
            x += 11 + gridLineWidths[line];
            y += 11 + gridLineWidths[line];
        }
        graphics.setColor(color);
    }

    /**
     * Clears one cell to the look of type (0 empty, 1 given, 2 entry, 3 and 4 blink steps, 5
     * conflict) and draws its digit. Three-colour themes keep the background behind every cell and
     * show type in the digit colour; other themes fill each type with a palette colour.
     */
    private void drawCellFull(Graphics g, int col, int row, int type, boolean highlight)
    {
        // Mode 3 shows no conflicts, so type 5 is drawn as a plain entry.
        if(selectedLevel == 3 && type == 5)
        {
            type = 2;
        }
        int bgColor = -1;
        if(!threeDigitColors)
        {
            switch (type)
            {
                default:
                    break;
                case 0:
                case 2:
                    if(theme % 3 != 2)
                    {
                        bgColor = 0;
                    }
                    break;
                case 1:
                    bgColor = 13;
                    break;
                case 3:
                    bgColor = 5;
                    break;
                case 4:
                    bgColor = 6;
                    break;
                case 5:
                    bgColor = 1;
                    break;
            }
        }
        int color = 0x86ffffff;
        if(bgColor != -1)
        {
            color = palette[bgColor];
        }
        g.setClip(colX[col], rowY[row], 11, 11);
        if(bgColor == -1)
        {
            g.drawImage(background, 0, 0, 20);
        } else
        {
            g.setColor(color);
            g.fillRect(colX[col], rowY[row], 11, 11);
        }
        // Nothing is drawn over an empty or note cell, nor for type 0.
        if(board[col][row] <= 0)
        {
            return;
        }
        if(type == 0)
        {
            return;
        }
        if(threeDigitColors)
        {
            int colorIndex = 8;
            switch(type)
            {
            default:
                break;

            case 1:
                colorIndex = 9;
                break;

            case 5:
                colorIndex = 10;
                break;
            }
            drawCellNumber(g, col, row, colorIndex);
        } else
        {
            drawCellSmart(g, col, row, highlight);
        }
    }

    private void drawCellAt(Graphics g, int col, int row, int type)
    {
        if(board[col][row] < 0)
        {
            drawCellMarks(col, row);
            return;
        }
        // Same column, row or 3x3 box as the cursor; with selectedLevel 4 also both on the main
        // diagonal or both on the anti-diagonal (col + row == 8).
        boolean shouldHighlight = col == cursorCol || row == cursorRow || col / 3 == cursorCol / 3 && row / 3 == cursorRow / 3;
        shouldHighlight = shouldHighlight || selectedLevel == 4 && (col == row && cursorCol == cursorRow || col + row == 8 && cursorCol + cursorRow == 8);
        drawCellFull(g, col, row, type, shouldHighlight);
    }

    /**
     * Redraws the digits in cell (x, y)'s row, column and box, plus the diagonals in mode 4, with
     * or without highlight colour; box cells are redrawn even where the row or column pass already
     * drew them.
     */
    private void drawLinesFor(int x, int y, boolean highlight)
    {
        // With threeDigitColors the digit colour never depends on highlighting, so there is nothing to
        // redraw.
        if(threeDigitColors)
        {
            return;
        }
        bufferGraphics.setClip(0, 0, 128, 128);
        for(int i = 0; i < 9; i++)
        {
            if(x != i)
            {
                drawCellSmart(bufferGraphics, i, y, highlight);
            }
            if(y != i)
            {
                drawCellSmart(bufferGraphics, x, i, highlight);
            }
            drawCellSmart(bufferGraphics, (x / 3) * 3 + i % 3, (y / 3) * 3 + i / 3, highlight);
            if(selectedLevel == 4)
            {
                // Removing highlight redraws both diagonals whatever the position, so no
                // highlighted diagonal is left behind.
                if(x == y || !highlight)
                {
                    drawCellSmart(bufferGraphics, i, i, highlight);
                }
                if(x + y == 8 || !highlight)
                {
                    drawCellSmart(bufferGraphics, i, 8 - i, highlight);
                }
            }
        }
    }

    // redraws the old and new row, column and box after the cursor moved
    private void drawHighlight(int x, int y)
    {
        // Only the lines the cursor left and entered are redrawn; prevX and prevY step back along
        // the last move with wrap, so moving right onto column 0 gives prevX = (0 + 9 - 1) % 9 =
        // 8.
        if(threeDigitColors)
        {
            return;
        }
        if(inputRow == 0 && inputCol == 0)
        {
            return;
        }
        int prevX = (x + 9 - inputRow) % 9;
        int prevY = (y + 9 - inputCol) % 9;
        int blockMinX = (x / 3) * 3;
        int blockMinY = (y / 3) * 3;
        int prevBlockMinX = (prevX / 3) * 3;
        int prevBlockMinY = (prevY / 3) * 3;
        bufferGraphics.setClip(0, 0, 128, 128);
        for(int l = 0; l < 9; l++)
        {
            // A vertical move swaps highlighted rows: row y gains highlight and prevY loses it,
            // skipping columns inside the current box, which the box pass handles.
            if(inputCol != 0 && (l < blockMinX || l >= blockMinX + 3))
            {
                drawCellSmart(bufferGraphics, l, y, true);
                drawCellSmart(bufferGraphics, l, prevY, false);
            }
            if(inputRow != 0 && (l < blockMinY || l >= blockMinY + 3))
            {
                drawCellSmart(bufferGraphics, x, l, true);
                drawCellSmart(bufferGraphics, prevX, l, false);
            }
            // Staying inside the same box needs no box redraw.
            if(blockMinX == prevBlockMinX && blockMinY == prevBlockMinY)
            {
                continue;
            }
            int x2 = blockMinX + l % 3;
            int y2 = blockMinY + l / 3;
            int x3 = prevBlockMinX + l % 3;
            int y3 = prevBlockMinY + l / 3;
            if(x2 != x || y2 != y)
            {
                drawCellSmart(bufferGraphics, x2, y2, true);
            }
            if(x3 != x && y3 != y)
            {
                drawCellSmart(bufferGraphics, x3, y3, false);
            }
        }

        if(selectedLevel == 4)
        {
            boolean flag = x == y;
            boolean flag1 = x + y == 8;
            for(int i = 0; i < 9; i++)
            {
                if(i != x && i != y && (i / 3 != x / 3 || i / 3 != y / 3))
                {
                    drawCellSmart(bufferGraphics, i, i, flag);
                }
                if(i != x && 8 - i != y && (i / 3 != x / 3 || (8 - i) / 3 != y / 3))
                {
                    drawCellSmart(bufferGraphics, i, 8 - i, flag1);
                }
                if(flag || flag1)
                {
                    drawCellSmart(bufferGraphics, 4, 4, true);
                }
            }
        }
    }


        /**
         * Draws cells startRow..endRow by startCol..endCol. Styles up to CELLS_OUTLINED show solution
         * digits; CELLS_CROSSED and above blink the cells whose fixed value equals number and cross
         * out top-left box cells.
         */
        private void drawCells(int startRow, int startCol, int endRow, int endCol, int number, boolean showExtra, int cellStyle)
        {
                // Above CELLS_OUTLINED the top-left 3x3 box is always outlined, whatever range is
                // passed.
                if (cellStyle > CELLS_OUTLINED)
                {
                        drawBox(0, 0, 2, 2, 0xFF0000); // Draw 3x3 box
                }

                // CELLS_CROSSED_BARE draws no range outline, so callers can draw two ranges in one frame
                // without extra boxes.
                if (cellStyle > CELLS_PLAIN && cellStyle != CELLS_CROSSED_BARE)
                {
                        if (cellStyle == CELLS_OUTLINED)
                        {
                                drawBox(startRow, startCol, endRow, endCol, 0xff0000);
                        }
                        else
                        {
                                drawBox(startRow, startCol, endRow, endCol, 0xff00);
                        }
                }

                int row, col;
                for (row = startRow; row <= endRow; ++row)
                {
                        for (col = startCol; col <= endCol; ++col)
                        {
                                if (cellStyle <= CELLS_OUTLINED)
                                {
                                        // (frameTick & 15) splits time into 16-step cycles and
                                        // shows the digit in the first 8 steps, e.g. 21 & 15 = 5
                                        // shows it and 29 & 15 = 13 blanks it. With showExtra
                                        // false the digit stays on.
                                        if ((frameTick & 15L) <= 7L || !showExtra)
                                        {
                                                // Draw the solution digit, then restore the cell
                                                board[row][col] = (short) (byte) solution[row][col];
                                                drawCellFull(screenGraphics, row, col, fixedCells[row][col] > 0 ? 1 : 2, true);
                                                board[row][col] = (short) (byte) fixedCells[row][col];
                                                continue;
                                        }

                                        drawCellFull(screenGraphics, row, col, 0, true);
                                }
                                else if (cellStyle >= CELLS_CROSSED)
                                {
                                        if ((row < 3 && col < 3) || fixedCells[row][col] != number)
                                        {
                                                continue;
                                        }

                                        if ((frameTick & 15L) > 7L || !showExtra)
                                        {
                                                drawCellFull(screenGraphics, row, col, 1, true);
                                                continue;
                                        }
                                        drawCellFull(screenGraphics, row, col, 0, true);
                                }
                        }
                }
                
                // Cross out the empty top-left box cells in range
                for (row = 0; row < 3; ++row)
                {
                        for (col = 0; col < 3; ++col)
                        {
                                if (cellStyle >= CELLS_CROSSED && row >= startRow && row <= endRow && col >= startCol && col <= endCol && 
                                        board[row][col] == (byte) 0 && solution[row][col] != number)
                                {
                                        if (showExtra)
                                        {
                                                drawMarkedCell(row, col, number, true);
                                        }
                                        else
                                        {
                                                drawMarkedCell(row, col, number, false);
                                        }
                                }
                        }
                }
        }

        /**
         * Outlines cells from (startRow, startCol) to (endRow, endCol) with a rectangle and a
         * rounded one; width counts 11-pixel cells, 1-pixel lines and a pixel per box edge, so 0
         * to 2 gives 33 + 2 + 0 = 35.
         */
        private void drawBox(int startRow, int startCol, int endRow, int endCol, int color)
        {
                short x = colX[startRow];
                short y = rowY[startCol];
                int width = 11 * (endRow - startRow + 1) + 1 * (endRow - startRow) + 1 * ((endRow - startRow) / 3);
                int height = 11 * (endCol - startCol + 1) + 1 * (endCol - startCol) + 1 * ((endCol - startCol) / 3);
                
                screenGraphics.setColor(color);
                screenGraphics.drawRect(x - 1, y - 1, width + 1, height + 1);
                screenGraphics.drawRoundRect(x - 2, y - 2, width + 3, height + 3, 2, 2);
        }

        /**
         * Draws mode 5's per-step illustrations over the board: full-grid views on steps 3 and 12,
         * the top-left box outline on steps 16 to 36, step-specific highlights while the script
         * waits, and the speech box.
         */
        private void drawScene()
        {
                if (tutorialStep == 3 || tutorialStep == 12)
                {
                        screenGraphics.setClip(0, 0, 128, 128);
                        screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        if (tutorialStep == 12)
                        {
                                drawCells(0, 0, 8, 8, 0, false, CELLS_PLAIN);  // Draw grid
                        }

                        screenGraphics.setClip(0, 0, 128, 128);
                        drawBars(0);
                }

                // Steps 16 to 36 keep the top-left box outlined.
                if (tutorialStep > 15 && tutorialStep <= 36)
                {
                        drawBox(0, 0, 2, 2, 0xff0000);
                }

                if (playState == 10)
                {
                        switch (tutorialStep)
                        {
                            case 8:  // Row highlight
                                drawCells(0, 0, 8, 0, 0, true, CELLS_OUTLINED);
                                break;

                            case 9:  // Column highlight
                                drawCells(0, 0, 0, 8, 0, true, CELLS_OUTLINED);
                                break;

                            case 10:  // 3x3 box highlight
                                drawCells(0, 0, 2, 2, 0, true, CELLS_OUTLINED);
                                break;

                            case 15:
                                if ((frameTick & 15L) > 7L)
                                {
                                        screenGraphics.setClip(colX[0] - 2, rowY[0] - 2, colX[3], rowY[3]);
                                        screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                        screenGraphics.setClip(0, 0, 128, 128);
                                }
                                else
                                {
                                        drawBox(0, 0, 2, 2, 0xFF0000); // Red box
                                }
                                break;

                            case 19:
                                drawCells(0, 0, 8, 1, 1, true, CELLS_CROSSED);
                                break;

                            case 20:
                                drawCells(1, 0, 1, 8, 1, true, CELLS_CROSSED);
                                break;

                            case 21:
                                drawCells(0, 0, 8, 1, 1, true, CELLS_CROSSED_BARE);
                                drawCells(1, 0, 1, 8, 1, true, CELLS_CROSSED_BARE);
                                break;

                            case 22:
                                drawCells(0, 0, 8, 1, 1, false, CELLS_CROSSED_BARE);
                                drawCells(1, 0, 1, 8, 1, false, CELLS_CROSSED_BARE);
                                if (frameCount == 0)
                                {
                                        screenGraphics.setClip(0, 0, 128, 128);
                                        screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                        drawBars(0);
                                        frameCount = 1000;
                                }
                                drawCellFull(screenGraphics, 2, 2, 
                                        (frameTick & 15L) > 7L ? 2 : 0, true);
                                break;

                            case 25:
                                drawCells(0, 0, 0, 8, 2, true, CELLS_CROSSED);
                                break;

                            case 26:
                                drawCells(0, 0, 0, 8, 2, false, CELLS_CROSSED_BARE);  
                                drawCellFull(screenGraphics, 1, 2, 
                                        (frameTick & 15L) > 7L ? 2 : 0, true);
                                break;

                            case 28:
                                drawCells(0, 0, 8, 0, 9, true, CELLS_CROSSED);
                                break;

                            case 29:
                                screenGraphics.setClip(colX[0] - 2, rowY[0] - 2, 121, 33);
                                screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                screenGraphics.setClip(0, 0, 128, 128);
                                drawCells(0, 0, 8, 0, 9, false, CELLS_CROSSED_BARE);
                                drawCellFull(screenGraphics, 0, 1, 
                                        (frameTick & 15L) > 7L ? 2 : 0, true);
                                break;
                        }
                }

                // Show message bar
                if (tutorialStep != 3 && tutorialStep != 12 && dialogText != null)
                {
                        // Steps 9, 20, 25 and 26 show the bar with msgBoxHigh; every other step
                        // uses msgBoxLow.
                        drawMessage(bufferImage, null, speakerTutorial, 
                                (tutorialStep == 9 || tutorialStep == 20 ||
                                tutorialStep == 25 || tutorialStep == 26) ? msgBoxHigh : msgBoxLow);
                }
        }

        // Draw a marked cell with red X
        private void drawMarkedCell(int row, int col, int number, boolean showMarker)
        {
                // Draws number in the cell as a temporary board value and restores the cell; the
                // red cross follows on the blinking half of the cycle, or always when showMarker
                // is false.
                board[row][col] = (short) (byte) number;
                drawCellFull(screenGraphics, row, col, fixedCells[row][col] > 0 ? 1 : 2, true);
                board[row][col] = (short) (byte) fixedCells[row][col];
                
                // Red X across the cell
                if ((frameTick & 15L) > 7L || !showMarker)
                {
                        short x = colX[row];
                        short y = rowY[col];
                        
                        screenGraphics.setColor(0xFF0000);
                        screenGraphics.drawLine(x + 9, y + 1, x + 1, y + 9);
                        screenGraphics.drawLine(x + 1, y + 1, x + 9, y + 9);
                }
        }

        // Snow effect
        private static void drawSnow(Graphics graphics)
        {
                // The first call places 50 flakes; later calls move them by their wind plus a gust
                // of -1 or 1 that changes every few frames, and draw each as a 5-pixel square in a
                // random colour.
                int i;
                Random rand = new Random();
                
                if (!snowReady)
                {
                        snowX = new int[50];
                        snowY = new int[50];
                        snowSpeed = new int[50];
                        snowWind = new int[50];
                        snowFont = new byte[50];
                        
                        for (i = 0; i < 50; i++)
                        {
                                // nextInt() % 100 is negative about half the time, so starting x
                                // spans about -126 to 126 and y about -59 to 59.
                                snowX[i] = (rand.nextInt() % 100) * 128 / 100;
                                snowY[i] = (rand.nextInt() % 100) * -60 / 100;
                                snowSpeed[i] = 3 + (nextRandom(100)) * 3 / 100;
                                snowWind[i] = 1 + (rand.nextInt() % 100) * 4 / 100;
                                snowWind[i] = rand.nextInt() % 2;
                                snowFont[i] = (byte) (rand.nextInt() % 2);
                        }
                        snowReady = true;
                }
                else
                {
                        if (snowAnimating)
                        {
                                if (gustFrames <= 1)
                                {
                                        gustFrames = 2 + rand.nextInt() % 8;
                                        do
                                        {
                                                // Retries until the gust is -1 or 1.
                                                gustDirection = rand.nextInt() % 2;
                                        }
                                        while (gustDirection == 0);
                                }
                                else
                                {
                                        --gustFrames;
                                }
                        }

                        for (i = 0; i < 50; i++)
                        {
                                if (snowAnimating)
                                {
                                        // x and y wrap at 128 through %.
                                        snowX[i] = (snowX[i] + snowWind[i] + gustDirection) % 128;
                                        snowY[i] = (snowY[i] + snowSpeed[i]) % 128;
                                }
                                graphics.setColor(nextRandom(0xFF), nextRandom(0xFF), nextRandom(0xFF));
                                graphics.fillRect(snowX[i], snowY[i], 5, 5);
                        }
                }
        }

        /**
         * Fills the screen and draws strings[0], the about title, centred near the top.
         */
        private void drawTitle()
        {
                String title = strings[0];
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.setColor(palette[18]);  // Dark teal
                screenGraphics.fillRect(0, 0, 128, 128);
                textFont.drawText(screenGraphics, title, 64, 11, Graphics.TOP | Graphics.HCENTER);
        }

        /**
         * Mode 0 draws thin bars at top and bottom, mode 1 the top bar plus a 14-pixel bottom bar,
         * any other mode the top bar only; the frame icon is added during play while pause is
         * allowed.
         */
        private void drawBars(int mode)
        {
                if (mode == 0)  // Bars at top and bottom
                {
                        screenGraphics.setColor(palette[18]);  // Dark teal
                        screenGraphics.fillRect(0, 0, 128, 7);  // Top bar
                        screenGraphics.fillRect(0, 128 - 7, 128, 7);  // Bottom bar
                        screenGraphics.setColor(0xFFFFFF); // White
                        screenGraphics.drawLine(0, 7, 128, 7);  // Top border
                        screenGraphics.drawLine(0, 128 - 7, 128, 128 - 7);  // Bottom border
                }
                else  // Top bar, plus a taller bottom bar in mode 1
                {
                        screenGraphics.setColor(palette[18]);  // Dark teal
                        screenGraphics.fillRect(0, 0, 128, 7);
                        if (mode == 1)
                        {
                                screenGraphics.fillRect(0, 114, 128, 14);
                        }
                        screenGraphics.setColor(0xFFFFFF); // White
                        screenGraphics.drawLine(0, 7, 128, 7);  // Bottom border of top bar
                        if (mode == 1)
                        {
                                screenGraphics.drawLine(0, 114, 128, 114);  // Top border of bottom bar
                        }
                }

                if (pauseEnabled && screenState == 7)
                {
                        drawFrameIcon(screenGraphics);
                }
        }

        private void drawOverlay(Graphics graphics)
        {
                drawGrid(graphics);
        }

        // Load sound data from sound.dat resource
        private void loadSounds()
        {
                byte[] buffer;
                int count;
                int[] offsets;
                int offset;

                try
                {
                        // Header is a little-endian 16-bit count, then count 32-bit little-endian
                        // offsets; sound i - 1 spans offsets[i - 1] to offsets[i], so offsets 0,
                        // 40 and 100 give two sounds of 40 and 60 bytes. A failure stops loading
                        // and leaves the rest null, which playSound skips.
                        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/sound.dat"));
                        buffer = new byte[2];
                        stream.readFully(buffer);
                        count = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8);
                        offsets = new int[count];
                        buffer = new byte[4];

                        int i;
                        for (i = 0; i < count; ++i)
                        {
                                stream.readFully(buffer);
                                offsets[i] = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8) | ((buffer[2] & 0xFF) << 16) | ((buffer[3] & 0xFF) << 24);
                        }

                        for (i = 1; i < count; ++i)
                        {
                                offset = offsets[i] - offsets[i - 1];
                                buffer = new byte[offset];
                                stream.readFully(buffer);
                                sounds[i - 1] = new Sound(buffer, Sound.FORMAT_TONE);
                        }
                        stream.close();
                }
                catch (Exception e) {}

                System.gc();
        }

        // Stops the current sound first; sound 1 is skipped while another sound plays
        // and after two plays in a row
        private void playSound(int soundId)
        {
                // currentSound holds the index of the playing sound, or -1 when none is playing.
                if (!soundEnabled || (soundId == 1 && currentSound >= 0))
                {
                        return;
                }

                if (soundId == 1)
                {
                        // repeatCount counts back-to-back requests for sound 1. Any other sound
                        // resets it to 0.
                        ++repeatCount;
                        if (repeatCount > 2)
                        {
                                return;
                        }
                }
                else
                {
                        repeatCount = 0;
                }

                try
                {
                        stopSound(currentSound);
                        if (sounds[soundId] != null)
                        {
                                sounds[soundId].setSoundListener(this);
                                sounds[soundId].play(1);
                                // Recorded only after play() returns, so a failed start leaves
                                // currentSound at -1.
                                currentSound = soundId;
                        }
                }
                catch (Exception e)
                {
                        e.printStackTrace();
                        stopSound(soundId);
                        currentSound = -1;
                }
        }

        /**
         * Stops soundId if it is playing, state 0 (Sound.SOUND_PLAYING), and clears currentSound
         * whenever that sound exists.
         */
        private static void stopSound(int soundId)
        {
                if (soundId < 0 || sounds[soundId] == null)
                {
                        return;
                }

                try
                {
                        if (sounds[soundId].getState() == 0)
                        {
                                sounds[soundId].stop();
                        }
                }
                catch (Exception e) {}

                currentSound = -1;
        }

        public final void soundStateChanged(Sound sound, int state)
        {
                try
                {
                        // States 1 and 3 (SOUND_STOPPED, SOUND_UNINITIALIZED) clear currentSound,
                        // so sound 1 is no longer blocked after a sound ends.
                        switch (state)
                        {
                            case 1:
                            case 3:
                                stopSound(currentSound);
                                currentSound = -1;
                                return;
                        }
                }
                catch (Exception e)
                {
                        currentSound = -1;
                }
        }

        /**
         * Every random choice of the game except the snow positions goes through this shared
         * generator.
         */
        private static int nextRandom(int max)
        {
                int r = random.nextInt();
                if (r < 0) r = -r;  // Make positive
                return r % max;    // Return 0 to max-1
        }


      // scrolls the dialog text with the up/down keys
      private void updateScroll() {
         // The first key press after typingSkipped is cleared is consumed here and never scrolls the
         // text.
         if(!typingSkipped && keyPressedMask != 0) {
            keyPressedMask = 0;
            typingSkipped = true;
         }

         if(scrollMax > 0) {
            if((keyPressedMask & 257) != 0 && scrollPos > 0) {
               // Steps are 28 pixels (two 14-pixel lines). scrollMax is always a multiple of 28,
               // so scrollPos lands exactly on 0 or scrollMax and never passes them.
               scrollPos -= 28;
            }

            if((keyPressedMask & 18450) != 0 && scrollPos < scrollMax) {
               scrollPos += 28;
               if(scrollPos >= scrollMax) {
                  keyPressedMask = 0;
               }
            }
         }

      }

      /**
       * Draws the loading map: nine squares in the centre box, one filled and numbered per 10
       * points of timer; timer 10 and 90 swap the image of the digit font's slot 0 around the
       * animation.
       */
      private void drawLevelMap() {
         screenGraphics.setColor(palette[18]);
         screenGraphics.fillRect(0, 0, 128, 128);
         screenGraphics.setColor(2205126);
         if(timer == 10) {
            digitFont.setSlotId(0, 0);
            altDigitImage = true;
            // altDigitImage is true only for the duration of this loadImage call.
            digitFont.loadImage(0);
            altDigitImage = false;
         }

         int tier;
         for(tier = 0; tier < 9; ++tier) {
            screenGraphics.fillRect(colX[3 + tier % 3], rowY[3 + tier / 3], 11, 11);
         }

         drawSoftKeys(screenGraphics, (String)null, strings[106]);
         if(timer > 0) {
            // Each 10 points of timer unlocks one tier. With timer 40, tiers 1 to 4 are filled and
            // numbered.
            for(tier = 1; tier <= timer / 10; ++tier) {
               screenGraphics.setColor(palette[16]);
               screenGraphics.fillRect(colX[3 + (tier - 1) % 3], rowY[3 + (tier - 1) / 3], 11, 11);
               digitFont.findSlot(0);
               digitFont.drawTextEffects(screenGraphics, String.valueOf(tier), 1 + 4 + colX[3 + (tier - 1) % 3] + 1, 5 + rowY[3 + (tier - 1) / 3], 3, 0);
            }
         }

         if(timer == 90) {
            digitFont.setSlotId(0, 8);
            altDigitImage = true;
            digitFont.loadImage(0);
            altDigitImage = false;
         }

      }
   
      /**
       * Fills height - 1 rows below top between two white lines at top and top + height.
       */
      private static void drawBand(int top, int height, int fill) {

         screenGraphics.setColor(fill);
         screenGraphics.fillRect(0, 1 + top, 128, height - 1);
         screenGraphics.setColor(palette[0]);
         screenGraphics.drawLine(0, top, 128, top);
         screenGraphics.drawLine(0, top + height, 128, top + height);
      }

      /**
       * Draws a speaking character, an optional text band and the speech box for dialogText,
       * typing the text five characters per frame. It sets scrollMax from the line count, and
       * frameCount drives both the typing and the parts drawn only on the first frame.
       */
      private void drawMessage(Image image, String text, int choice, int state) {
         int lineCount = 1;
         int scrollHeight;
         if(this.dialogText == null) {
            scrollPos = 0;
            scrollHeight = 0;
         } else {
            String dialogText = this.dialogText;
            int caretCount = 0;

            // count the lines; "^^" starts a new one
            for(int idx = 0; idx < dialogText.length(); ++idx) {
               if(caretCount == 2) {
                  caretCount = 0;
                  ++lineCount;
               }
   
               caretCount = dialogText.charAt(idx) == 94?(caretCount == 0?1:2):0;
            }
   
            if(lineCount > 3) {
               // Three lines fit; beyond that scrolling covers whole pairs of 14-pixel lines, so 5
               // lines give 14 * 2 = 28 and 7 give 56.
               scrollHeight = 14 * ((lineCount / 2 - 1) * 2);
            } else {
               scrollHeight = 0;
            }
         }

         scrollMax = scrollHeight;
         screenGraphics.setClip(0, 0, 128, 128);
         boolean isLast = false;
         // The status layout moves to the top half when the cursor is in rows 4 to 8, so it does
         // not cover the cursor.
         int bandTop = state == msgStatus && cursorRow > 3?2:58;
         int spriteY = (state == msgStatus && cursorRow > 3?59:115) + (state >= msgBoxLow?3:0);
         int textY = state == msgStatus && cursorRow > 3?4:60;
         int boxY = state == msgBoxLow?61:8;
         int boxX = state == msgBoxHigh?9:4;
         int boxW = state != msgBoxLow && state != msgBoxHigh?118:92;
         if(state == msgBoxLow) {
            boxX = 2;
            boxY = 72;
         } else if(state == msgBoxHigh) {
            boxX = 33;
            boxY = 7;
         }

         if(this.dialogText != null) {
            // isLast is true once frameCount * 5 reaches the text length, after which the whole
            // text is drawn instead of a substring.
            isLast = frameCount * 5 >= this.dialogText.length();
         }
   
         if(frameCount == 0 && image != null) {
            screenGraphics.drawImage(image, 0, 0, 20);
         }
   
         if(state == msgStatus || frameCount == 0 && state >= msgBoxLow) {
            this.drawBars(state == msgStatus && cursorRow > 3?2:0);
            if(state == msgStatus) {
               screenGraphics.setClip(0, 121, 128, 7);
               screenGraphics.drawImage(background, 0, 0, 20);
               screenGraphics.setClip(0, 0, 128, 128);
               drawSoftKeys(screenGraphics, strings[100], null);
            }
         } else if(frameCount == 0) {
            this.drawBars(1);
         }
   
         if(frameCount == 0) {
            if(state < msgBoxLow) {
               if(state == msgStatus) {
                  babeSprites.setAnimation(1 + choice * 2);
               } else {
                  babeSprites.setAnimation(0 + choice * 2);
               }
            } else {
               babeSprites.setAnimation(2);
            }
   
            babeSprites.setPosition('\u007f', spriteY);
            babeSprites.looping = true;
         }
   
         if((frameCount == 0 || state == msgStatus) && state < msgTextLimit && text != null) {
            drawBand(bandTop - (screenState == 12 || screenState == 9?8:0), 60 + (screenState == 12 || screenState == 9?8:0), 2205126);

            if(state == msgList) {
               screenGraphics.setColor(palette[16]);
               screenGraphics.fillRect(0, 76 + cursorIndex * 13 + cursorIndex, 116, 13);
            }
   
            textFont.findSlot(0);
            textFont.drawTextEffects(screenGraphics, text, (screenState == 9?60:0) + 4, textY - (screenState == 12 || screenState == 9?8:0), 20, 0);
            if(screenState == 12 && selectedLevel <= 4) {
               textFont.findSlot(8);
               textFont.drawTextEffects(screenGraphics, new StringBuffer().append("^^").append(getString(67)).append(":").append(" ").append("^^^").append(getString(69)).append(":").append(" ").append("^^^").append(getString(71)).append(":").append(" ").toString(), 4, 52, 20, 1);
               textFont.findSlot(0);
            }
         }
   
         if(this.dialogText != null) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRoundRect(boxX + 1, boxY + 1, boxW, 45, 8, 8);
            screenGraphics.setColor(0);
            screenGraphics.drawRoundRect(boxX, boxY, boxW, 45, 8, 8);
            if(state == msgBoxLow) {
               iconSheet.drawGlyph(screenGraphics, 43, boxX + 92, boxY + 8);
            } else {
               iconSheet.drawGlyph(screenGraphics, 66, (state == msgBoxHigh?70:100) + boxX - 4, 52 + boxY - 8);
            }
   
            // Once typingSkipped is set, the rest of the text is shown at once. For a 23-character
            // string, frameCount jumps to 4 and isLast forces the full string instead of a
            // substring.
            if(this.dialogText != null && typingSkipped && frameCount * 5 < this.dialogText.length()) {
               frameCount = this.dialogText.length() / 5;
               isLast = true;
            }
   
            typingSkipped = true;
            if(scrollMax > 0) {
               screenGraphics.setClip(boxX, 14 + boxY - 8 - 4, boxW, 42);
               screenGraphics.setColor(4345690);
               screenGraphics.drawLine(boxX + boxW - 3, 10 + boxY - 8, boxX + boxW - 3, 10 + boxY - 8 + 39);
               screenGraphics.drawRect(boxX + boxW - 4, 10 + boxY - 8 + scrollPos * 35 / scrollMax, 2, 4);
            }
   
            bodyFont.drawTextEffects(screenGraphics, isLast?this.dialogText:this.dialogText.substring(0, frameCount * 5), 8 + boxX - 4, 10 + boxY - 8 - scrollPos, 20, 1);
            screenGraphics.setClip(0, 0, 128, 128);
            // When typing finishes, the speaker switches to animation 1 + choice * 2.
            if(frameCount == this.dialogText.length() / 5) {
               babeSprites.setAnimation(1 + choice * 2);
               babeSprites.setPosition('\u007f', spriteY);
               babeSprites.looping = true;
            }
   
            // The more-text glyph blinks only when the text is complete and scrolled to its end.
            if(isLast && (frameCount & 15) > 7 && scrollPos >= scrollMax) {
               iconSheet.drawGlyph(screenGraphics, 3, boxX + (state != msgBoxLow && state != msgBoxHigh?104:78), boxY + 26);
            }
         }
   
         ++frameCount;
         babeSprites.draw(0, 0, 0, true);
      }

      /**
       * Loads the page background if missing and draws it with the grid lines on top.
       */
      private void drawBackground(Graphics graphics) {
         try {
            if(background == null) {
               background = loadBackground(page);
            }
         } catch (Exception ignored) {
            ;
         }

         graphics.drawImage(background, 0, 0, 20);
         drawOverlay(graphics);
      }
   
      /**
       * The first call, or one after bufferStale, builds the whole board into bufferImage; later
       * calls redraw only changed cells, step the conflict blinks, copy the buffer to the screen
       * and draw the hint frame and hint 1 text.
       */
      private void renderBoard() {
         if(bufferImage == null || bufferStale) {
            try {
               bufferStale = false;
               if(bufferImage == null) {
                  bufferImage = Image.createImage(128, 128);
               }
   
               bufferGraphics = bufferImage.getGraphics();
               drawBackground(bufferGraphics);
               if(selectedLevel != 5 && selectedLevel != 7) {
                  iconSheet.drawGlyph(bufferGraphics, 32, 76, 1);
               }
   
               drawGridCells(false);
               if(playState != 10 || selectedLevel != 5) {
                  drawLinesFor(cursorCol, cursorRow, true);
               }
   
               bufferGraphics.setClip(0, 0, 128, 128);
            } catch (Exception ignored) {
               ;
            }
         } else {
            // During the hint 3 sweep the cursor cell is marked right, type 1, or wrong, type 5,
            // in the buffer, and its conflict bit follows.
            if(hintPhase == 3 && playState == 7) {
               boolean cellFrameColor = screenState == 8;
               if(board[cursorCol][cursorRow] == solution[cursorCol][cursorRow]) {
                  drawCellFull(bufferGraphics, cursorCol, cursorRow, 1, cellFrameColor);
                  setFlag(cursorCol, cursorRow, false);
               } else if(board[cursorCol][cursorRow] > 0) {
                  drawCellFull(bufferGraphics, cursorCol, cursorRow, 5, false);
                  setFlag(cursorCol, cursorRow, true);
               }
            }
   
            for(int idx = 0; idx < redrawCount; ++idx) {
               // redrawCells holds cell = second index * 9 + first index. Cell 12 is [3][1].
               int styleIdx = redrawCells[idx] % 9;
               int rowIdx = redrawCells[idx] / 9;
               byte style = 2;
               if(fixedCells[styleIdx][rowIdx] > 0) {
                  style = 1;
               } else if(((conflictBits[redrawCells[idx] / 32] & 1 << redrawCells[idx] % 32) != 0) && selectedLevel != 3) {
                  style = 5;
               }
   
               drawCellAt(bufferGraphics, styleIdx, rowIdx, style);
            }
   
            redrawCount = 0;
            // A pending note change is drawn unless plain entry, notePos 4, wrote a digit; the
            // note chain ends after position 3.
            if(changedValue != -10000 && (notePos != 4 || changedValue < 0)) {
               drawCellMarks(changedRow, changedCol);
               if(notePos == 3 && playState == 8) {
                  notePos = 4;
               }
            }
   
            changedValue = -10000;
            int count = conflictTimerCount;

            for(int idx = 0; idx < count; ++idx) {
               // With selectedLevel == 3, all countdowns are zeroed at once, so every pending cell
               // is flushed this frame.
               if(selectedLevel == 3) {
                  conflictTimers[idx * 2 + 1] = 0;
               } else {
                  // Conflict cells blink on a 7-frame cycle: two-colour themes step through types
                  // 2, 3, 4, 5, 4, 3, 2, three-colour themes show empty for phases 0 to 3 and type
                  // 5 after.
                  byte phase = (byte)(conflictTimers[idx * 2 + 1] % 7);
                  int styleIdx = conflictTimers[idx * 2] % 9;
                  int rowIdx = conflictTimers[idx * 2] / 9;
                  if(threeDigitColors) {
                     drawCellFull(bufferGraphics, styleIdx, rowIdx, phase < 4?0:5, true);
                  } else {
                     drawCellFull(bufferGraphics, styleIdx, rowIdx, phase < 4?2 + phase:5 - (phase - 3), true);
                  }

                  conflictTimers[idx * 2 + 1] = (byte)(conflictTimers[idx * 2 + 1] - 1);
               }

               // A finished countdown sends the cell to the redraw list for its final look.
               if(conflictTimers[idx * 2 + 1] == 0) {
                  redrawCells[redrawCount++] = conflictTimers[idx * 2];
                  removeConflictTimer(idx);
               }
            }

            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
            byte[] candidates = getCandidates(cursorCol, cursorRow);
            Object unusedRef = null;
   
            int candidateCount = 0;
   
            for(int idx = 0; idx < 9 && candidateCount <= 3; ++idx) {
               if(candidates[idx] != 0) {
                  ++candidateCount;
               }
            }
   
            if(hintPhase == 1) {
               dialogText = null;
               drawMessage(bufferImage, (new StringBuffer()).append(candidateCount < 3?"^^":"^").append(getString(76)).append(statusText).toString(), notePanelX, msgStatus);
            }
   
            // The hint cell is recomputed only after a change marked it stale.
            if(hintStale && showHintCell && hintsAllowed) {
               computeHints();
               hintStale = false;
            }
   
            if(hintCell != -1 && showHintCell && hintPhase == 0 && hintsAllowed) {
               // The hint index is encoded the other way round from redrawCells: first index * 9 +
               // second. Cell 12 is column 1, row 3.
               int hintCol = hintCell / 9;
               int hintRow = hintCell % 9;
               // The hint frame is hidden while the cursor sits on the hint cell, unless
               // notePos is 4 outside mode 8.
               if(hintCol != cursorCol || hintRow != cursorRow || playState != 8 && notePos == 4) {
                  screenGraphics.setClip(0, 0, 128, 128);
                  screenGraphics.setColor(11392743);
                  screenGraphics.drawRect(colX[hintCol] + 1, rowY[hintRow] + 1, 8, 8);
                  screenGraphics.drawRect(colX[hintCol] + 2, rowY[hintRow] + 2, 6, 6);
               }
            }
         }

      }

      /**
       * When outlineLines is on, draws double outlines around the column through x and the row
       * through y in the page colour, plus the diagonals in mode 4.
       */
      private void drawSelection(int x, int y) {
         if(!outlineLines) {
            return;
         }

         screenGraphics.setColor(frameColors[page]);
         screenGraphics.drawRect(x - 2, boardY - 1, 14, 110);
         screenGraphics.drawRect(x - 1, boardY - 2, 12, 112);
         screenGraphics.drawRect(boardX - 1, y - 2, 110, 14);
         screenGraphics.drawRect(boardX - 2, y - 1, 112, 12);
         // The diagonals are outlined too when selectedLevel is 4 and the cursor is on one. Cell
         // (4,4) lies on both diagonals.
         if(selectedLevel == 4 && (cursorCol == cursorRow || cursorCol + cursorRow == 8)) {
            for(int idx = 0; idx < 9; ++idx) {
               if(cursorCol == cursorRow) {
                  screenGraphics.drawRect(colX[idx] - 2, rowY[idx] - 2, 14, 14);
                  screenGraphics.drawRect(colX[idx] - 1, rowY[idx] - 1, 12, 12);
               }

               if(cursorCol + cursorRow == 8) {
                  screenGraphics.drawRect(colX[idx] - 2, rowY[8 - idx] - 2, 14, 14);
                  screenGraphics.drawRect(colX[idx] - 1, rowY[8 - idx] - 1, 12, 12);
               }
            }
         }

      }
   
      /**
       * Draws the cursor cell on screen each frame: its blank or blinking state, the cursor sprite
       * with outlines and step arrows, or for hint 3 the buffer cell with its digit, plus the
       * picker digit in style 2.
       */
      private void drawCell() {
         short x = colX[cursorCol];
         short y = rowY[cursorRow];
         String digit = null;
         // A cell holding a digit is blanked unless notePos is 4. In phase 2 an empty cell also
         // blinks: it is blanked on ticks where animTicks % 7 is below 4, which is 4 ticks in
         // 7.
         if((notePos == 4 || board[cursorCol][cursorRow] <= 0) && (hintPhase != 2 || animTicks % 7L >= 4L || animTicks <= 0L)) {
            if(hintPhase == 2) {
               drawCellFull(screenGraphics, cursorCol, cursorRow, 1, true);
            }
         } else if(theme == 0) {
            screenGraphics.setClip(x, y, 11, 11);
            screenGraphics.drawImage(background, 0, 0, 20);
         } else {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(x, y, 11, 11);
         }

         if(hintPhase == 3) {
            screenGraphics.setClip(x - 2, y - 2, 13, 13);
            screenGraphics.drawImage(bufferImage, -1, -1, 20);
            screenGraphics.setClip(0, 0, 128, 128);
            digitFont.findSlot(8);
            if(board[cursorCol][cursorRow] > 0) {
               digit = String.valueOf(board[cursorCol][cursorRow]);
               int textX = x + 5;
               int textY = y + 5 - 1;
               digitFont.drawText(screenGraphics, digit, textX, textY, 3);
            }
         } else {
            screenGraphics.setClip(0, 0, 128, 128);
            if(hintPhase != 1) {
               drawSelection(cursorSprite.posX, cursorSprite.posY);
            }

            if(hintPhase != 2) {
               cursorSprite.draw(0, 0, 0, true);
            }

            // During a slide, arrow glyphs show the direction of the step.
            if(playState == 2) {
               if(inputRow != 0) {
                  iconSheet.drawGlyph(screenGraphics, inputRow > 0?2:4, cursorSprite.posX, cursorSprite.posY);
               }

               if(inputCol != 0) {
                  iconSheet.drawGlyph(screenGraphics, inputCol > 0?3:1, cursorSprite.posX, cursorSprite.posY);
               }
            }
         }

         screenGraphics.setClip(boardX, boardY, 111, 111);
         if(inputStyle == 2 && playState == 3 && pickerDigit != 0) {
            screenGraphics.setClip(0, 0, 128, 128);
            digit = String.valueOf(pickerDigit);
            int textX = x + 12;
            int textY = y - 6;
            menuFont.drawText(screenGraphics, digit, textX, textY, 17);
         }

      }
   
      /**
       * Hint panel: score and cost of the highlighted hint on top, then every item name, with the
       * help text for that item or the error message in the speech box.
       */
      private void drawInfoPanel() {
         infoText = "";
         if(frameCount == 0) {
            // The low byte of menuTable[menuId] is the entry count. The following entries' low
            // bytes are string ids. The text is built only on the dialog's first frame.
            for(int idx = 0; idx < (menuTable[menuId] & 255); ++idx) {
               infoText = (new StringBuffer()).append(infoText).append(getString(menuTable[menuId + idx + 1] & 255)).append("^^").toString();
            }
   
            dialogText = hintError == -1?strings[131]:(hintError == -2?strings[136]:getString(72 + cursorIndex));
            infoText = (new StringBuffer()).append(strings[71]).append(": ").append(score).append(" ").append(getString(70)).append(": ").append(cursorIndex == 2?10:(cursorIndex + 1) * 2).append("^^").append(infoText).toString();
         }

         drawMessage(bufferImage, infoText, menuId == 18?speakerOptions:speakerInfo, msgList);
         drawSoftKeys(this.screenGraphics, strings[100], strings[99]);
      }
   
      /**
       * Draws the framed pause or options list over the board; the title is strings[46] for menu
       * 54 and strings[43] otherwise.
       */
      private void drawMenu() {
         // Draws only when requested. redrawMenu is cleared at the end, so the menu draws once per
         // request.
         if(!redrawMenu) {
            return;
         }

         if(redrawBackground) {
            screenGraphics.setColor(palette[18]);
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.fillRect(0, 0, 128, 128);
            screenGraphics.drawImage(background, 0, 0, 20);
            screenGraphics.setClip(colX[0] - 2, rowY[0] - 2, colX[8] + 11 + 4 - colX[0], rowY[8] + 11 + 4 - rowY[0]);
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
         }

         countMenuItems();
         screenGraphics.setClip(0, 0, 128, 128);
         screenGraphics.setColor(palette[18]);
         screenGraphics.fillRect(9, 10, 108, 112);
         screenGraphics.setColor(palette[16]);
         screenGraphics.drawRect(9, 10, 108, 112);
         screenGraphics.drawRect(10, 11, 106, 110);
         screenGraphics.drawLine(10, 24, 116, 24);
         int titleId = 0;
         titleId = menuId == 54?46:43;
         textFont.drawTextEffects(screenGraphics, strings[titleId], 64, 12, 17, 0);

         for(int idx = 0; idx < itemCount; ++idx) {
            int menuIdx = idx;
            // some entries of menu 10 are skipped in certain modes
            if(menuId == 10) {
               // In menu 10, selectedLevel 5 skips entries 1 and 2, and selectedLevel 6 skips entry 2.
               // The screen row still uses idx, so the rows stay packed.
               if(idx >= 1 && selectedLevel == 5) {
                  menuIdx = idx + 2;
               } else if(idx >= 2 && selectedLevel == 6) {
                  menuIdx = idx + 1;
               }
            }

            // At most seven rows fit in the frame.
            if(menuIdx < 7) {
               String itemLabel;
               // The entry labelled strings[133] also shows its on/off state, taken from soundEnabled.
               if((itemLabel = strings[menuTable[menuId + menuIdx + 1] & 255]).equals(strings[133])) {
                  itemLabel = (new StringBuffer()).append(itemLabel).append(": ").append(soundEnabled?strings[134]:strings[135]).toString();
               }

               if(cursorIndex == menuIdx) {
                  screenGraphics.setColor(palette[16]);
                  screenGraphics.fillRect(10, 28 + idx * 13, 108, 13);
               }

               textFont.drawTextEffects(screenGraphics, itemLabel, 64, 28 + idx * 13, 17, 0);
            }
         }

         if(redrawBackground) {
            screenGraphics.setClip(0, 0, 128, 128);
            if(gameInProgress) {
               switch(selectedLevel) {
               case 5:
                  Object none = null;
                  break;
               default:
                  (new StringBuffer()).append(strings[146]).append(": ").append(puzzleNumber).toString();
               }
            }

            drawSoftKeys(screenGraphics, strings[100], strings[99]);
            redrawBackground = false;
         }

         redrawMenu = false;
      }
}
