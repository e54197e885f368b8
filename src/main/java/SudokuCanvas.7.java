import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the playing grid, the animated tutorial steps, the snow effect and the bars on a 128x128
 * screen, and plays tone sounds while tracking which one is playing.
 */
public final class SudokuCanvas extends FullCanvas implements Runnable, SoundListener
{
        public int[][] fixedCells;
        public int[][] solution;
        public int emptyCount;
        public int level = 1;
        public short[][] board;
        public int selectedValue;

        // Colors
        public static final int palette[] = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988,
                                          16760505, 8355711, 0, 6524457, 12396544, 13480104,
                                          1214463, 7855479, 6579813, 5592405, 16221745, 10066329,
                                          1074035, 11912580, 14548992, 2398040, 1074326, 12044388};
        public static long startTime;

        public static int frameCount;
        public String[] strings;

        public static int keyAction;
        public static int keyPressedMask;
        public static int lastKeyCode;
        public static int currentScreen2;
        public int cellY;
        public static Graphics screenGraphics;
        public static Image bufferImage;
        public static FontRenderer textRenderer;
        public String dialogText;
        public static boolean soundEnabled;
        public static boolean hasContinue;
        public static int cursorCol;
        public static int cursorRow;
        public static int cursorBox;
        public short colX[];
        public short rowY[];

        public static int gameMode;
        public static int STATE_WIN;
        public static int STATE_LOAD;
        public static int STATE_EXIT;

        // Highlight levels used by drawCells
        public static int MODE_EASY;
        public static int MODE_MEDIUM;
        public static int MODE_HARD;
        public static int MODE_EXPERT;

        // Snow effect
        private static int[] rawSnowX;
        private static int[] rawSnowY;
        private static int[] rawSnowSpeed;
        private static int[] rawSnowWind;
        private static byte[] rawSnowFont;
        private static int saveIndex;
        private static int saveLength;
        private static boolean confirmed;
        public static boolean snowAnimating;

        // Sound
        public static int currentMenu;
        public static int colCount;
        private static Sound[] sounds;

        public static Random random;

        /**
         * Draws cells startRow..endRow by startCol..endCol. Levels up to MODE_MEDIUM show solution
         * digits; MODE_HARD and above blink the cells whose fixed value equals number and cross
         * out top-left box cells.
         */
        private void drawCells(int startRow, int startCol, int endRow, int endCol, int number, boolean showExtra, int difficulty)
        {
                // Above MODE_MEDIUM the top-left 3x3 box is always outlined, whatever range is
                // passed.
                if (difficulty > MODE_MEDIUM)
                {
                        drawBox(0, 0, 2, 2, 0xFF0000); // Draw 3x3 box
                }

                // MODE_EXPERT draws no range outline, so callers can draw two ranges in one frame
                // without extra boxes.
                if (difficulty > MODE_EASY && difficulty != MODE_EXPERT)
                {
                        if (difficulty == MODE_MEDIUM)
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
                                if (difficulty <= MODE_MEDIUM)
                                {
                                        // (startTime & 15) splits time into 16-step cycles and
                                        // shows the digit in the first 8 steps, e.g. 21 & 15 = 5
                                        // shows it and 29 & 15 = 13 blanks it. With showExtra
                                        // false the digit stays on.
                                        if ((startTime & 15L) <= 7L || !showExtra)
                                        {
                                                // Draw the solution digit, then restore the cell
                                                board[row][col] = (short) (byte) solution[row][col];
                                                drawSolvedCell(screenGraphics, row, col, fixedCells[row][col] > 0 ? 1 : 2, true);
                                                // After this the cell holds its fixedCells value,
                                                // not the value it had before the call.
                                                board[row][col] = (short) (byte) fixedCells[row][col];
                                                continue;
                                        }

                                        drawSolvedCell(screenGraphics, row, col, 0, true);
                                }
                                else if (difficulty >= MODE_HARD)
                                {
                                        // Skips the top-left box, which the crossing loop below
                                        // handles, and every cell whose fixed value is not number.
                                        if ((row < 3 && col < 3) || fixedCells[row][col] != number)
                                        {
                                                continue;
                                        }

                                        // Blinks in the opposite phase to the solution digits
                                        // above.
                                        if ((startTime & 15L) > 7L || !showExtra)
                                        {
                                                drawSolvedCell(screenGraphics, row, col, 1, true);
                                                continue;
                                        }
                                        drawSolvedCell(screenGraphics, row, col, 0, true);
                                }
                        }
                }
                
                // Cross out the empty top-left box cells in range
                for (row = 0; row < 3; ++row)
                {
                        for (col = 0; col < 3; ++col)
                        {
                                // Only empty cells whose solution differs from number get the
                                // number and a cross; the cell holding number stays blank.
                                if (difficulty >= MODE_HARD && row >= startRow && row <= endRow && col >= startCol && col <= endCol && 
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
         * Takes its x from colX[startRow] and its y from rowY[startCol], so the row arguments run
         * across the screen.
         */
        private void drawBox(int startRow, int startCol, int endRow, int endCol, int color)
        {
                short x = colX[startRow];
                short y = rowY[startCol];
                // 11 pixels per cell, 1 per gap and 1 more per 3-cell boundary: cells 0..2 give
                // 33+2+0 = 35, cells 0..8 give 99+8+2 = 109.
                int width = 11 * (endRow - startRow + 1) + 1 * (endRow - startRow) + 1 * ((endRow - startRow) / 3);
                int height = 11 * (endCol - startCol + 1) + 1 * (endCol - startCol) + 1 * ((endCol - startCol) / 3);
                
                screenGraphics.setColor(color);
                // The plain rectangle sits 1 pixel outside the cells and the rounded one 1 pixel
                // further out, giving a 2-pixel frame.
                screenGraphics.drawRect(x - 1, y - 1, width + 1, height + 1);
                screenGraphics.drawRoundRect(x - 2, y - 2, width + 3, height + 3, 2, 2);
        }

        private void drawScene()
        {
                // Steps 3 and 12 repaint the whole screen from bufferImage, which wipes any
                // earlier highlights. Step 12 then draws the grid.
                if (cellY == 3 || cellY == 12)
                {
                        screenGraphics.setClip(0, 0, 128, 128);
                        screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        if (cellY == 12)
                        {
                                drawCells(0, 0, 8, 8, 0, false, MODE_EASY);  // Draw grid
                        }

                        screenGraphics.setClip(0, 0, 128, 128);
                        drawBars(0);
                }

                // Steps 16 to 36 keep the top-left box outlined under whatever the step draws.
                if (cellY > 15 && cellY <= 36)
                {
                        drawBox(0, 0, 2, 2, 0xff0000);
                }

                if (gameMode == 10)
                {
                        switch (cellY)
                        {
                            case 8:  // Row highlight
                                drawCells(0, 0, 8, 0, 0, true, MODE_MEDIUM);
                                break;

                            case 9:  // Column highlight
                                drawCells(0, 0, 0, 8, 0, true, MODE_MEDIUM);
                                break;

                            case 10:  // 3x3 box highlight
                                drawCells(0, 0, 2, 2, 0, true, MODE_MEDIUM);
                                break;

                            case 15:
                                // Half of each cycle covers the box with bufferImage, so the red
                                // outline blinks.
                                if ((startTime & 15L) > 7L)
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
                                drawCells(0, 0, 8, 1, 1, true, MODE_HARD);
                                break;

                            case 20:
                                drawCells(1, 0, 1, 8, 1, true, MODE_HARD);
                                break;

                            case 21:
                                drawCells(0, 0, 8, 1, 1, true, MODE_EXPERT);
                                drawCells(1, 0, 1, 8, 1, true, MODE_EXPERT);
                                break;

                            case 22:
                                drawCells(0, 0, 8, 1, 1, false, MODE_EXPERT);
                                drawCells(1, 0, 1, 8, 1, false, MODE_EXPERT);
                                // The full repaint runs only while frameCount is 0. Setting it to
                                // 1000 stops it from repeating on later frames until frameCount is
                                // reset.
                                if (frameCount == 0)
                                {
                                        screenGraphics.setClip(0, 0, 128, 128);
                                        screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                        drawBars(0);
                                        frameCount = 1000;
                                }
                                drawSolvedCell(screenGraphics, 2, 2, 
                                        (startTime & 15L) > 7L ? 2 : 0, true);
                                break;

                            case 25:
                                drawCells(0, 0, 0, 8, 2, true, MODE_HARD);
                                break;

                            case 26:
                                drawCells(0, 0, 0, 8, 2, false, MODE_EXPERT);  
                                drawSolvedCell(screenGraphics, 1, 2, 
                                        (startTime & 15L) > 7L ? 2 : 0, true);
                                break;

                            case 28:
                                drawCells(0, 0, 8, 0, 9, true, MODE_HARD);
                                break;

                            case 29:
                                screenGraphics.setClip(colX[0] - 2, rowY[0] - 2, 121, 33);
                                screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                screenGraphics.setClip(0, 0, 128, 128);
                                drawCells(0, 0, 8, 0, 9, false, MODE_EXPERT);
                                drawSolvedCell(screenGraphics, 0, 1, 
                                        (startTime & 15L) > 7L ? 2 : 0, true);
                                break;
                        }
                }

                // Show message bar
                if (cellY != 3 && cellY != 12 && dialogText != null)
                {
                        // Steps 9, 20, 25 and 26 show the bar with STATE_EXIT; every other step
                        // uses STATE_LOAD.
                        drawMessageBar(bufferImage, null, STATE_WIN, 
                                (cellY == 9 || cellY == 20 ||
                                cellY == 25 || cellY == 26) ? STATE_EXIT : STATE_LOAD);
                }
        }

        // Draw a marked cell with red X
        private void drawMarkedCell(int row, int col, int number, boolean showMarker)
        {
                // Shows number in the cell for one draw, then puts the fixedCells value back.
                board[row][col] = (short) (byte) number;
                drawSolvedCell(screenGraphics, row, col, fixedCells[row][col] > 0 ? 1 : 2, true);
                board[row][col] = (short) (byte) fixedCells[row][col];
                
                // Red X across the cell
                if ((startTime & 15L) > 7L || !showMarker)
                {
                        short x = colX[row];
                        short y = rowY[col];
                        
                        screenGraphics.setColor(0xFF0000);
                        // The two diagonals run from pixel 1 to 9 and stay inside the 11-pixel
                        // cell.
                        screenGraphics.drawLine(x + 9, y + 1, x + 1, y + 9);
                        screenGraphics.drawLine(x + 1, y + 1, x + 9, y + 9);
                }
        }

        // Snow effect
        private static void drawSnow(Graphics graphics)
        {
                int i;
                Random rand = new Random();
                
                // The first call only builds the 50 flakes and draws nothing. Later calls move
                // them and draw.
                if (!confirmed)
                {
                        rawSnowX = new int[50];
                        rawSnowY = new int[50];
                        rawSnowSpeed = new int[50];
                        rawSnowWind = new int[50];
                        rawSnowFont = new byte[50];
                        
                        for (i = 0; i < 50; i++)
                        {
                                // nextInt() % 100 ranges over -99..99, so x starts between -126
                                // and 126.
                                rawSnowX[i] = (rand.nextInt() % 100) * 128 / 100;
                                // y starts between -59 and 59. The factor is negative, so the sign
                                // is flipped.
                                rawSnowY[i] = (rand.nextInt() % 100) * -60 / 100;
                                // Speeds are 3, 4 or 5 pixels per frame.
                                rawSnowSpeed[i] = 3 + (nextRandom(100)) * 3 / 100;
                                rawSnowWind[i] = 1 + (rand.nextInt() % 100) * 4 / 100;
                                // This overwrites the value above, leaving each flake a drift of
                                // -1, 0 or 1.
                                rawSnowWind[i] = rand.nextInt() % 2;
                                rawSnowFont[i] = (byte) (rand.nextInt() % 2);
                        }
                        confirmed = true;
                }
                else
                {
                        if (snowAnimating)
                        {
                                if (saveLength <= 1)
                                {
                                        // A gust lasts 2 + (-7..7) frames. Any result of 1 or less
                                        // starts a new gust on the next frame.
                                        saveLength = 2 + rand.nextInt() % 8;
                                        // nextInt() % 2 gives -1, 0 or 1. The loop rejects 0, so
                                        // every gust pushes flakes one pixel left or right.
                                        do
                                        {
                                                saveIndex = rand.nextInt() % 2;
                                        }
                                        while (saveIndex == 0);
                                }
                                else
                                {
                                        --saveLength;
                                }
                        }

                        for (i = 0; i < 50; i++)
                        {
                                if (snowAnimating)
                                {
                                        rawSnowX[i] += rawSnowWind[i] + saveIndex;
                                        // y wraps at 128 through %, but x is never wrapped.
                                        rawSnowY[i] = (rawSnowY[i] + rawSnowSpeed[i]) % 128;
                                }
                                // Each flake gets a new random colour on every frame. Every
                                // component is 0..254.
                                graphics.setColor(nextRandom(0xFF), nextRandom(0xFF), nextRandom(0xFF));
                                graphics.fillRect(rawSnowX[i], rawSnowY[i], 5, 5);
                        }
                }
        }

        private void drawTitle()
        {
                String title = strings[0];
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.setColor(palette[18]);  // Dark teal
                screenGraphics.fillRect(0, 0, 128, 128);
                textRenderer.drawText(screenGraphics, title, 64, 11, Graphics.TOP | Graphics.HCENTER);
        }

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

                if (hasContinue && currentScreen2 == 7)
                {
                        drawStatusIcon(screenGraphics);
                }
        }

        private void drawOverlay(Graphics graphics)
        {
                drawFrame(graphics);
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
                        // sound.dat holds a 2-byte little-endian count, then count 4-byte
                        // little-endian offsets, then the tone data back to back.
                        InputStream stream = this.getClass().getResourceAsStream("/sound.dat");
                        buffer = new byte[2];
                        stream.read(buffer);
                        count = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8);
                        offsets = new int[count];
                        buffer = new byte[4];

                        int i;
                        for (i = 0; i < count; ++i)
                        {
                                stream.read(buffer);
                                offsets[i] = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8) | ((buffer[2] & 0xFF) << 16) | ((buffer[3] & 0xFF) << 24);
                        }

                        // Each sound's length is the gap between two neighbouring offsets. Offsets
                        // 0, 40, 100 give two sounds of 40 and 60 bytes in sounds[0] and
                        // sounds[1], so count offsets yield count-1 sounds.
                        for (i = 1; i < count; ++i)
                        {
                                offset = offsets[i] - offsets[i - 1];
                                buffer = new byte[offset];
                                stream.read(buffer);
                                sounds[i - 1] = new Sound(buffer, Sound.FORMAT_TONE);
                        }
                }
                catch (Exception e) {}

                System.gc();
        }

        // Stops the current sound first; sound 1 is skipped while another sound plays
        // and after two plays in a row
        private void playSound(int soundId)
        {
                // currentMenu holds the index of the playing sound, or -1 when none is playing.
                if (!soundEnabled || (soundId == 1 && currentMenu > 0))
                {
                        return;
                }

                if (soundId == 1)
                {
                        // colCount counts back-to-back requests for sound 1. Any other sound
                        // resets it to 0.
                        ++colCount;
                        if (colCount > 2)
                        {
                                return;
                        }
                }
                else
                {
                        colCount = 0;
                }

                try
                {
                        // Only one sound plays at a time, so the current one is stopped before the
                        // new one starts.
                        stopSound(currentMenu);
                        if (sounds[soundId] != null)
                        {
                                sounds[soundId].setSoundListener(this);
                                sounds[soundId].play(1);
                                // Recorded only after play() returns, so a failed start leaves
                                // currentMenu at -1.
                                currentMenu = soundId;
                        }
                }
                catch (Exception e)
                {
                        e.printStackTrace();
                        stopSound(soundId);
                        currentMenu = -1;
                }
        }

        private static void stopSound(int soundId)
        {
                // A negative id means nothing is playing.
                if (soundId < 0 || sounds[soundId] == null)
                {
                        return;
                }

                try
                {
                        // Only a sound in state 0 (Sound.SOUND_PLAYING) is stopped.
                        if (sounds[soundId].getState() == 0)
                        {
                                sounds[soundId].stop();
                        }
                }
                catch (Exception e) {}

                currentMenu = -1;
        }

        public final void soundStateChanged(Sound sound, int state)
        {
                try
                {
                        // States 1 and 3 (SOUND_STOPPED, SOUND_UNINITIALIZED) clear currentMenu,
                        // so sound 1 is no longer blocked after a sound ends.
                        switch (state)
                        {
                            case 1:
                            case 3:
                                stopSound(currentMenu);
                                currentMenu = -1;
                                return;
                        }
                }
                catch (Exception e)
                {
                        currentMenu = -1;
                }
        }

        /**
         * Returns 0..max-1 and needs max > 0. It uses the shared random field, which must be set
         * before the first call.
         */
        private static int nextRandom(int max)
        {
                int r = random.nextInt();
                if (r < 0) r = -r;  // Make positive
                return r % max;    // Return 0 to max-1
        }
}
