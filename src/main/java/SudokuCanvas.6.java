import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas runs the game state machine in handleState and draws the 9x9 board into the
 * off-screen buffer through screenGraphics2.
 */
public final class SudokuCanvas extends FullCanvas implements Runnable, SoundListener
{
    public int[][] fixedCells;
    public int[][] solution;
    public int extraCount = 0;
    public int emptyCount;
    public int level = 1;
    public short[][] board;
    public static int[] bitmask = { 0, 0, 0 };
    public int animationHold;
    public static boolean conflict;
    public static final int[] palette = { 16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580, 14548992, 2398040, 1074326, 12044388 };
    public static long startTime;
    public static int frameCount;
    public boolean soundOn = true;
    public String[] strings;
    public int currentMenuItem;
    public static int lastKey;
    public static int keyPressedMask;
    public static int heldKeys;
    public static boolean fullRedraw;
    public static int variant;
    public static int gameType;
    public int cellY;
    public static Graphics screenGraphics;
    public static Image bufferImage;
    public static Graphics screenGraphics2;
    public Image borderImage;
    public static int paintLeft;
    public static int paintTop;
    public byte cellLevel;
    public byte seed;
    public static BitmapFont fontSmall;
    public static BitmapFont textRenderer;
    public static BitmapFont fontBold;
    public static BitmapFont iconSheet;
    public static SpriteAnimator boardRenderer;
    public static boolean gameOver;
    public static boolean autoPlay;
    public static boolean autoFill;
    public static boolean hasContinue;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int highlightCol;
    public static int highlightRow;
    public int moveCount;
    public byte inputRow;
    public byte inputCol;
    public int bestScore;
    public byte dragState;
    public short[] colX;
    public short[] rowY;
    public static int gameMode;
    public static int actionPhase;
    public static long deadline;
    public int optionCount;
    public int[] counters;
    public int stackOffset;
    public int cellState;
    public boolean newGameRequested;
    public boolean autoFill2;
    public static int actionCode2;
    public static int scrollMax;
    public int bonusCount;
    public int cellCursor;
    public int messageTimer;
    public static long gameStartTime;
    public static final int[] levelSizes;
    public boolean gameRunning;
    public long elapsedMillis;

    private void handleState()
    {
        switch(gameMode)
        {
        default:
            break;

        case 1:
            {
                setAction(0, true);
                // bonusCount is reset to 4 on every frame spent in this state.
                bonusCount = 4;
                hasContinue = true;
                if(autoFill && (keyPressedMask & 0x40000) != 0)
                {
                    if(fixedCells[highlightCol][highlightRow] <= 0)
                    {
                        // bonusCount was just forced to 4, so this makes it 0.
                        bonusCount = (bonusCount + 1) % 5;
                        applyState(3);
                    } else
                    {
                        setAction(7, true);
                        applyState(8);
                    }
                    return;
                }
                // in the basic level only the plain direction keys move the cursor
                boolean basicKeys = cellLevel == 0;
                // Only the first matching direction in this chain is taken per frame.
                if((heldKeys & ((basicKeys ? 0 : 256) | 1)) != 0)
                {
                    inputCol = -1;
                    // Adding 9 before % keeps the result in 0..8, since Java's -1 % 9 is -1; 0
                    // wraps to 8.
                    highlightRow = ((highlightRow + -1) + 9) % 9;
                } else
                if((heldKeys & ((basicKeys ? 0 : 16384) | 2)) != 0)
                {
                    inputCol = 1;
                    highlightRow = (highlightRow + 1) % 9;
                } else
                if((heldKeys & ((basicKeys ? 0 : 1024) | 4)) != 0)
                {
                    inputRow = -1;
                    highlightCol = ((highlightCol + -1) + 9) % 9;
                } else
                if((heldKeys & ((basicKeys ? 0 : 4096) | 8)) != 0)
                {
                    inputRow = 1;
                    highlightCol = (highlightCol + 1) % 9;
                }
                // 21775 (0x550F) is the union of all eight movement bits and 15 the four basic
                // ones; after any move the slide state runs and no other key is handled this
                // frame.
                if((heldKeys & (basicKeys ? 15 : 21775)) != 0)
                {
                    applyState(2);
                    return;
                }
                if((keyPressedMask & 0x10000) != 0)
                {
                    if(gameType == 5 && cellY == 34)
                    {
                        // Cleared so the same press is not acted on again this frame.
                        keyPressedMask = 0;
                        dispatchCommand(cellY - 1);
                        applyState(10);
                        return;
                    }
                    if(fixedCells[highlightCol][highlightRow] <= 0)
                    {
                        saveSelection();
                        setAction(6, false);
                        setCell2(highlightCol, highlightRow, 0);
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
                        if(fixedCells[highlightCol][highlightRow] > 0)
                        {
                            setAction(7, true);
                            applyState(8);
                            return;
                        }
                        // True only when exactly one bit is set, so several keys pressed in the
                        // same frame are ignored.
                        if((keyPressedMask & keyPressedMask + -1) == 0)
                        {
                            applyState(3);
                            // Re-entered in the same frame so the key still in keyPressedMask is
                            // handled by the new state instead of being lost.
                            handleState();
                            return;
                        }
                    }
                    break;
                }
                if((keyPressedMask & 2064) != 0)
                {
                    // Input opens directly when the cell is empty with a non-negative fixedCells
                    // value, or already equals fixedCells; givens are refused, and any other
                    // content is cleared first.
                    if(board[highlightCol][highlightRow] == 0 && fixedCells[highlightCol][highlightRow] >= 0 || board[highlightCol][highlightRow] == fixedCells[highlightCol][highlightRow])
                    {
                        if(fixedCells[highlightCol][highlightRow] > 0)
                        {
                            setAction(7, true);
                            applyState(8);
                        } else
                        {
                            applyState(3);
                        }
                        return;
                    }
                    saveSelection();
                    setCell2(highlightCol, highlightRow, 0);
                    applyState(3);
                    return;
                }
                break;
            }

        case 2:
            if(--moveCount == 0)
            {
                if(actionPhase != 3)
                {
                    drawHighlight(highlightCol, highlightRow);
                }
                applyState(1);
            }
            // The sprite trails the target cell by 3 pixels per remaining frame along the step
            // direction; this line still runs on the frame moveCount hits 0, placing it exactly on
            // the cell.
            boardRenderer.setPosition(colX[highlightCol] - 3 * moveCount * inputRow, rowY[highlightRow] - 3 * moveCount * inputCol);
            break;

        case 3:
            if(actionPhase == 1 && (keyPressedMask & 0x100000) != 0)
            {
                applyState(1);
            }
            if((keyPressedMask & 0x40000) != 0 && autoFill)
            {
                // Toggles between 0 and 4, and 4 returns to state 1.
                bonusCount = bonusCount == 4 ? 0 : 4;
                if(bonusCount == 4)
                {
                    applyState(1);
                } else
                {
                    setAction(cellLevel != 2 ? 9 : 8, true);
                }
                break;
            }
            // As an int, 0xffffd8f0 is -10000.
            bestScore = 0xffffd8f0;
            if(cellLevel != 2)
            {
                if((keyPressedMask & 0xff80) != 0)
                {
                    if((keyPressedMask & keyPressedMask + -1) == 0)
                    {
                        // A k of 0 or below writes nothing.
                        int k = highestBitIndex();
                        if(k > 0)
                        {
                            saveSelection();
                            // With cellLevel nonzero and bonusCount 4 the cell is not cleared, so
                            // k is written on top of its current content.
                            if(cellLevel == 0 || bonusCount != 4)
                            {
                                setCell2(highlightCol, highlightRow, 0);
                            }
                            setCell2(highlightCol, highlightRow, k);
                            setAction(5, false);
                            applyState(8);
                        }
                    }
                } else
                if((keyPressedMask & 0x10000) != 0)
                {
                    if(cellLevel == 0 || bonusCount != 4)
                    {
                        saveSelection();
                        setAction(6, false);
                        setCell2(highlightCol, highlightRow, 0);
                    }
                    applyState(8);
                }
            } else
            {
                if((keyPressedMask & 0x10000) != 0)
                {
                    bonusCount = 4;
                    if(autoFill)
                    {
                        applyState(1);
                        drawLabels();
                    }
                }
                if((keyPressedMask & 0x404) != 0)
                    dragState = (byte)(dragState + 9);
                if((keyPressedMask & 0x1008) != 0)
                    dragState = (byte)(dragState + 1);
                dragState = (byte)(dragState % 10);
                // 0 leaves input without writing while bonusCount is above 3; otherwise the cell
                // is cleared and dragState written, even 0.
                if((keyPressedMask & 0x810) != 0)
                    if(dragState == 0 && bonusCount > 3)
                    {
                        applyState(1);
                    } else
                    {
                        saveSelection();
                        setCell2(highlightCol, highlightRow, 0);
                        setCell2(highlightCol, highlightRow, dragState);
                        setAction(5, false);
                        applyState(8);
                    }
            }
            break;

        case 7:
            if(actionPhase == 2)
            {
                gameStartTime++;
                break;
            }
            // Each cell takes two frames: at moveCount 1 a correct non-given entry is revealed, at
            // 0 the sweep moves on and reloads 2, which the decrement below turns into 1.
            if(moveCount == 1)
            {
                if(board[highlightCol][highlightRow] == solution[highlightCol][highlightRow] && fixedCells[highlightCol][highlightRow] == 0)
                {
                    revealCell(highlightCol, highlightRow);
                }
            } else
            if(moveCount == 0)
            {
                highlightCol = (highlightCol + 1) % 9;
                // highlightCol must be advanced first: the row steps only when the column has just
                // wrapped to 0, e.g. (8,0) becomes (0,1).
                highlightRow = highlightCol != 0 ? highlightRow : highlightRow + 1;
                inputRow = 1;
                moveCount = 2;
                // Row 9 means every cell has been visited, so the sweep wraps to (0,0) and ends.
                if(highlightRow >= 9)
                {
                    highlightRow = 0;
                    highlightCol = 0;
                    if(variant == 7)
                    {
                        setAction(0, true);
                        drawLinesFor(0, 0, true);
                    }
                    if(gameType == 7)
                    {
                        gameType = 8;
                        gameOver = true;
                        newGameRequested = true;
                        optionCount = 0;
                        counters[0] = 0;
                        counters[1] = 0;
                        counters[2] = 0;
                        cellState = 0;
                        deadline = 0L;
                        stackOffset = emptyCount;
                        autoFill = true;
                        iconSheet.drawGlyph(screenGraphics2, 32, 76, 1);
                    }
                    applyState(1);
                    if(variant == 7)
                    {
                        hasContinue = true;
                        autoPlay = true;
                        autoFill = true;
                        drawLabels();
                    }
                }
            }
            moveCount--;
            break;

        case 8:
            // Leaves at once when the animation has finished with no hold, or when bonusCount is
            // not 4, except in action phase 2.
            if((boardRenderer.finished && animationHold == 0 || bonusCount != 4) && actionPhase != 2)
            {
                applyState(1);
                break;
            }
            // Short-circuit evaluation advances the counter only when no qualifying key is
            // pressed; the post-increment fires the timeout when gameStartTime was 26 before the
            // test.
            if(keyPressedMask != 0 && cellY != 37 || gameStartTime++ == 26L)
            {
                applyState(1);
                if(keyPressedMask != 0 && cellY != 37)
                {
                    // The key that ended the wait is processed again by the next state rather than
                    // dropped.
                    handleState();
                }
            }
            break;

        case 10:
            if(cellY == 3 || cellY == 12)
            {
                // Waits while deadline is less than 3000 ms ahead of elapsedMillis.
                if(deadline - elapsedMillis < 3000L)
                {
                    break;
                }
                gameStartTime = 0L;
                dispatchCommand(cellY + 1);
                gameRunning = false;
                frameCount = 0;
                fullRedraw = true;
                break;
            }
            // 0xfff7ffff accepts any key bit except 0x80000.
            if(actionCode2 >= scrollMax && (keyPressedMask & 0xfff7ffff) != 0)
            {
                actionCode2 = 0;
                heldKeys = 0;
                if(cellY < 47)
                {
                    dispatchCommand(cellY + 1);
                    gameRunning = false;
                    frameCount = 0;
                } else
                {
                    // Moving past 47 makes cellY > 47, which lets drawIndicators show the timer
                    // again for gameType 5.
                    cellY++;
                    applyState(1);
                    autoPlay = true;
                    autoFill = true;
                    gameOver = true;
                    newGameRequested = true;
                    drawLabels();
                    iconSheet.drawGlyph(screenGraphics2, 32, 76, 1);
                }
                autoFill2 = true;
                actionCode2 = 0;
            }
            break;
        }
    }

    // cell types: 0 empty, 1 given, 2 entered, 5 marked entry
    private void drawGridCells(boolean highlight)
    {
        for(int col = 0; col < 9; col++)
        {
            for(int row = 0; row < 9; row++)
            {
                // Givens take precedence over board contents; a cell with negative fixedCells and
                // board 0 is not drawn.
                if(fixedCells[col][row] > 0)
                {
                    drawCellFull(screenGraphics2, col, row, 1, highlight);
                } else
                {
                    if(board[col][row] > 0)
                    {
                        // The cell index row * 9 + col runs 0..80 across three 32-bit words; col
                        // 4, row 8 is 76, word 2, bit 12.
                        if((bitmask[(row * 9 + col) / 32] & 1 << (row * 9 + col) % 32) != 0 && gameType != 3)
                        {
                            drawCellFull(screenGraphics2, col, row, 5, highlight);
                        } else
                        {
                            drawCellFull(screenGraphics2, col, row, 2, highlight);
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
                        drawCellFull(screenGraphics2, col, row, 0, highlight);
                    }
                }
            }
        }
    }

    private void setAction(int newActionCode, boolean looping)
    {
        // With bonusCount below 4, code 5 is dropped and 9 and 8 become 11..14 and 15..18
        // (bonusCount 2 gives 13 and 17); remapped codes play no sound.
        if(bonusCount < 4)
        {
            if(newActionCode == 5)
            {
                return;
            }
            if(newActionCode == 9)
            {
                newActionCode = 11 + bonusCount;
            } else
            if(newActionCode == 8)
            {
                newActionCode = 15 + bonusCount;
            }
        }
        if(newActionCode == 5)
        {
            playSound(conflict && gameType != 3 ? 7 : 8);
        } else
        {
            if(newActionCode == 7)
            {
                playSound(6);
            } else
            if(newActionCode == 6)
            {
                // Code 6 gives neither sound nor animation unless bonusCount is 4.
                if(bonusCount != 4)
                {
                    return;
                }
                playSound(9);
            }
        }
        boardRenderer.looping = looping;
        boardRenderer.setAnimation(newActionCode);
        boardRenderer.setPosition(colX[highlightCol], rowY[highlightRow]);
    }

    private void updatePhase()
    {
        switch(actionPhase)
        {
        default:
            break;

        case 1:
            hasContinue = false;
            break;

        case 2:
            if(gameStartTime == 39L)
            {
                drawLinesFor(highlightCol, highlightRow, true);
                applyState(1);
            }
            break;

        case 3:
            // Post-decrement turns 0 into -1, which resets to 40, so the counter runs 40 down to
            // 0, a 41-frame cycle; drawIndicators acts at 39 and 20.
            if(messageTimer-- == 0)
            {
                messageTimer = 40;
            }
            break;
        }
    }

    private void drawTimer()
    {
        screenGraphics.setClip(0, 0, 128, 128);
        // Slot 8 is used for the timer and count, and slot 0 is selected again afterwards for
        // later text.
        textRenderer.findSlot(8);
        if(gameType != 7)
        {
            // deadline is in milliseconds; formatTime gets whole seconds.
            textRenderer.drawText(screenGraphics, formatTime(deadline / 1000L), 90, 1, 0x10 | 4);
        }
        textRenderer.drawText(screenGraphics, new StringBuffer().append(" ").append(emptyCount).toString(), 12, 1, 0x10 | 4);
        textRenderer.findSlot(0);
    }

    private void drawLabels()
    {
        // gameType 5 shows no key labels until cellY reaches 42.
        if(gameType == 5 && cellY < 42)
        {
            return;
        }
        String menuLabels[] = new String[3];
        if(bufferImage != null)
        {
            screenGraphics2 = bufferImage.getGraphics();
            if(autoPlay)
            {
                menuLabels[0] = "*:";
            }
            if(autoFill)
            {
                menuLabels[1] = "#:";
            }
            menuLabels[2] = "0:";
            if(gameType == 5 && cellY < 42)
            {
                menuLabels[2] = null;
            }
            drawMenuKeys(menuLabels[0], menuLabels[1], menuLabels[2], true);
            // gameType 6 starts at index 2, so only the "0:" icon is drawn.
            for(int i = gameType != 6 ? 0 : 2; i < 3; i++)
            {
                if(menuLabels[i] == null)
                {
                    continue;
                }
                if(menuLabels[i].equals("*:"))
                {
                    iconSheet.drawGlyph(screenGraphics2, 68, 34, 122);
                    continue;
                }
                if(menuLabels[i].equals("#:"))
                {
                    // The position derives from the label x in drawMenuKeys: 57 - 1 + 12 = 68, or
                    // 41 when gameType is 3.
                    iconSheet.drawGlyph(screenGraphics2, bonusCount != 4 ? 70 : 69, (gameType != 3 ? 57 : 30) - 1 + 12, 122);
                    continue;
                }
                if(menuLabels[i].equals("0:"))
                {
                    iconSheet.drawGlyph(screenGraphics2, 71, (gameType != 3 ? 92 : 81) - 4 + 12, 122);
                }
            }
        }
    }

    private void drawMenuKeys(String left, String center, String right, boolean drawIcons)
    {
        // Clipped to the bottom strip (y 121..128), so only that part of borderImage is repainted
        // over the old labels; anchor 20 is TOP | LEFT.
        screenGraphics2.setClip(0, 121, 128, 8);
        screenGraphics2.drawImage(borderImage, 0, 0, 20);
        screenGraphics2.setClip(0, 0, 128, 128);
        if(left != null)
        {
            fontBold.drawText(screenGraphics2, left, 22, 122, 0x10 | 4);
        }
        if(center != null)
        {
            // With variant 8 the centre label sits at x 64 with flag 1 instead of 4.
            fontBold.drawText(screenGraphics2, center, variant != 8 ? (gameType != 3 ? 57 : 30) : 64, 122, (variant != 8 ? 4 : 1) | 0x10);
        }
        if(right != null)
        {
            fontBold.drawText(screenGraphics2, right, gameType != 3 ? 92 : 81, 122, 0x10 | 4);
        }
        if(drawIcons)
        {
            drawFrameIcon(screenGraphics2);
        }
    }

    private void drawMenuKeysAlt(String s, String s1, String s2, boolean drawIcons)
    {
        screenGraphics2.setClip(0, 121, 128, 8);
        screenGraphics2.drawImage(borderImage, 0, 0, 20);
        screenGraphics2.setClip(0, 0, 128, 128);
        if(s != null)
        {
            fontBold.drawTextEffects(screenGraphics2, s, 22, 122, 0x10 | 4, 1);
        }
        if(s1 != null)
        {
            fontBold.drawTextEffects(screenGraphics2, s1, variant != 8 ? (gameType != 3 ? 57 : 30) : 64, 104, (variant != 8 ? 4 : 1) | 0x10, 3);
        }
        if(s2 != null)
        {
            fontBold.drawTextEffects(screenGraphics2, s2, gameType != 3 ? 92 : 81, 122, 0x10 | 4, 0);
        }
        if(drawIcons)
        {
            drawFrameIcon(screenGraphics2);
        }
    }

    private static void drawFrameIcon(Graphics graphics)
    {
        graphics.setClip(0, 0, 128, 128);
        iconSheet.drawGlyph(graphics, 35, 10, 120 + 6);
    }

    private void drawIndicators()
    {
        screenGraphics.setClip(0, 0, 128, 128);
        if(cellY == 21 || cellY >= 33 && cellY <= 34)
        {
            // The low four bits of startTime pick glyph 34 for 0..7 and 33 for 8..15, so the two
            // alternate.
            iconSheet.drawGlyph(screenGraphics, (startTime & 0xfL) <= 7L ? 34 : 33, colX[cellY != 21 ? 0 : 2], rowY[cellY != 21 ? 0 : 2]);
        }
        if(cellY == 34 || cellY == 37)
        {
            screenGraphics.setClip(0, 0, 128, 128);
            drawFrameIcon(screenGraphics2);
        }
        switch(actionPhase)
        {
        default:
            break;

        case 3:
            if(messageTimer == 39)
            {
                screenGraphics2.setClip(0, 0, 128, 128);
            } else
            if(messageTimer != 20)
            {
                break;
            }
            drawMenuKeysAlt(null, null, null, false);
            break;
        }
        // Timer hidden in state 9, in action phase 1, and for gameType 5 unless variant is 8 or
        // cellY is past 47.
        if(gameMode != 9 && (gameType != 5 || variant == 8 || cellY > 47) && actionPhase != 1)
        {
            drawTimer();
        }
        if(cellCursor != 0 && variant == 7 && actionPhase != 1 && gameMode != 9)
        {
            iconSheet.drawGlyph(screenGraphics, cellCursor != 1 ? 73 : 72, 121, 120);
        }
    }

    private void drawCellSmart(Graphics graphics, int col, int row, boolean flag)
    {
        // With soundOn the colour is always 8; otherwise highlighted cells get 8 and the rest 15.
        if(soundOn)
        {
            drawCellNumber(graphics, col, row, 8);
        } else
        {
            drawCellNumber(graphics, col, row, flag ? 8 : 15);
        }
    }

    private void drawCellNumber(Graphics graphics, int col, int row, int colorIndex)
    {
        // The slot is selected even when no digit follows, so the change stays after the early
        // return.
        fontSmall.findSlot(colorIndex);
        if(board[col][row] <= 0)
        {
            return;
        } else
        {
            fontSmall.drawText(graphics, String.valueOf(board[col][row]), 1 + colX[col] + 5, rowY[row] + 5, 3);
            return;
        }
    }

    // pencil marks in the four corners of the cell
    private void drawCellMarks(int col, int row)
    {
        int candidate = candidateAt(col, row, 0);
        int candidate2 = candidateAt(col, row, 1);
        int candidate3 = candidateAt(col, row, 2);
        int candidate4 = candidateAt(col, row, 3);
        short x = colX[col];
        short y = rowY[row];
        screenGraphics2.setColor(0xff0000);
        // Type 0 paints only the cell background, clearing old marks.
        drawCellFull(screenGraphics2, col, row, 0, false);
        if(candidate != 0)
        {
            fontBold.drawText(screenGraphics2, String.valueOf(candidate), x + 3, y + 0, 0x10 | 1);
        }
        if(candidate2 != 0)
        {
            fontBold.drawText(screenGraphics2, String.valueOf(candidate2), x + 8, y + 0, 0x10 | 1);
        }
        if(candidate3 != 0)
        {
            fontBold.drawText(screenGraphics2, String.valueOf(candidate3), x + 3, y + 6, 0x10 | 1);
        }
        if(candidate4 != 0)
        {
            fontBold.drawText(screenGraphics2, String.valueOf(candidate4), x + 8, y + 6, 0x10 | 1);
        }
        // drawCellFull leaves the clip at this cell's bounds.
        screenGraphics2.setClip(0, 0, 128, 128);
    }

    private static void drawGrid(Graphics graphics)
    {
        int color = graphics.getColor();
        graphics.setColor(0);
        int x = 7;
        int y = 8;
        for(int line = 0; line < 10; line++)
        {
            // Each of the 10 lines is levelSizes[line] pixels thick and cells are 11 pixels wide,
            // so the next line starts 11 + thickness further on; levelSizes needs at least 10
            // entries.
            graphics.fillRect(7, y, 113, levelSizes[line]);
            graphics.fillRect(x, 8, levelSizes[line], 113);
            x += 11 + levelSizes[line];
            y += 11 + levelSizes[line];
        }
        graphics.setColor(color);
    }

    private void drawCellFull(Graphics g, int col, int row, int type, boolean highlight)
    {
        if(gameType == 3 && type == 5)
        {
            type = 2;
        }
        int bgColor = -1;
        if(!soundOn)
        {
            switch (type)
            {
                default:
                    break;
                case 0:
                case 2:
                    // Empty and entered cells get palette 0 unless seed % 3 is 2, when the border
                    // image shows through.
                    if(seed % 3 != 2)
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
        // bgColor -1 means no fill: the border image, clipped to the cell, is the background; the
        // clip stays at the cell after return.
        if(bgColor == -1)
        {
            g.drawImage(borderImage, 0, 0, 20);
        } else
        {
            g.setColor(color);
            g.fillRect(colX[col], rowY[row], 11, 11);
        }
        // Empty, pencil-marked and type 0 cells get the background only.
        if(board[col][row] <= 0)
        {
            return;
        }
        if(type == 0)
        {
            return;
        }
        if(soundOn)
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
        // Same column, row or 3x3 box as the cursor; with gameType 4 also both on the main
        // diagonal or both on the anti-diagonal (col + row == 8).
        boolean shouldHighlight = col == highlightCol || row == highlightRow || col / 3 == highlightCol / 3 && row / 3 == highlightRow / 3;
        shouldHighlight = shouldHighlight || gameType == 4 && (col == row && highlightCol == highlightRow || col + row == 8 && highlightCol + highlightRow == 8);
        drawCellFull(g, col, row, type, shouldHighlight);
    }

    private void drawLinesFor(int x, int y, boolean highlight)
    {
        // With soundOn the digit colour never depends on highlighting, so there is nothing to
        // redraw.
        if(soundOn)
        {
            return;
        }
        screenGraphics2.setClip(0, 0, 128, 128);
        for(int i = 0; i < 9; i++)
        {
            if(x != i)
            {
                drawCellSmart(screenGraphics2, i, y, highlight);
            }
            if(y != i)
            {
                drawCellSmart(screenGraphics2, x, i, highlight);
            }
            // i % 3 and i / 3 walk the box from its top-left, e.g. x 5, y 7 starts at (3, 6); only
            // this pass draws the cursor cell itself.
            drawCellSmart(screenGraphics2, (x / 3) * 3 + i % 3, (y / 3) * 3 + i / 3, highlight);
            if(gameType == 4)
            {
                // When highlighting, only diagonals through (x, y) are redrawn; when clearing,
                // both are.
                if(x == y || !highlight)
                {
                    drawCellSmart(screenGraphics2, i, i, highlight);
                }
                if(x + y == 8 || !highlight)
                {
                    drawCellSmart(screenGraphics2, i, 8 - i, highlight);
                }
            }
        }
    }

    // redraws the old and new row, column and box after the cursor moved
    private void drawHighlight(int x, int y)
    {
        if(soundOn)
        {
            return;
        }
        // No recorded step direction means there is no old line or box to unhighlight.
        if(inputRow == 0 && inputCol == 0)
        {
            return;
        }
        // Steps back one move with wraparound, and +9 keeps the operand non-negative, so leaving
        // column 8 to the right (x = 0, inputRow = 1) gives prevX = 8.
        int prevX = (x + 9 - inputRow) % 9;
        int prevY = (y + 9 - inputCol) % 9;
        int blockMinX = (x / 3) * 3;
        int blockMinY = (y / 3) * 3;
        int prevBlockMinX = (prevX / 3) * 3;
        int prevBlockMinY = (prevY / 3) * 3;
        screenGraphics2.setClip(0, 0, 128, 128);
        for(int l = 0; l < 9; l++)
        {
            // Cells inside the new box's span are skipped here because the box pass below repaints
            // them.
            if(inputCol != 0 && (l < blockMinX || l >= blockMinX + 3))
            {
                drawCellSmart(screenGraphics2, l, y, true);
                drawCellSmart(screenGraphics2, l, prevY, false);
            }
            if(inputRow != 0 && (l < blockMinY || l >= blockMinY + 3))
            {
                drawCellSmart(screenGraphics2, x, l, true);
                drawCellSmart(screenGraphics2, prevX, l, false);
            }
            // When the move stayed inside the same 3x3 box, the box needs no repaint and only the
            // row and column passes above run.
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
                drawCellSmart(screenGraphics2, x2, y2, true);
            }
            // Old-box cells sharing a row or column with the new cursor are skipped, since the
            // line passes already keep them highlighted.
            if(x3 != x && y3 != y)
            {
                drawCellSmart(screenGraphics2, x3, y3, false);
            }
        }

        if(gameType == 4)
        {
            boolean flag = x == y;
            boolean flag1 = x + y == 8;
            for(int i = 0; i < 9; i++)
            {
                if(i != x && i != y && (i / 3 != x / 3 || i / 3 != y / 3))
                {
                    drawCellSmart(screenGraphics2, i, i, flag);
                }
                if(i != x && 8 - i != y && (i / 3 != x / 3 || (8 - i) / 3 != y / 3))
                {
                    drawCellSmart(screenGraphics2, i, 8 - i, flag1);
                }
                if(flag || flag1)
                {
                    // (4,4) lies on both diagonals, so at i = 4 the anti-diagonal pass can repaint
                    // it unhighlighted right after the main pass highlighted it; this forces it
                    // back to highlighted whenever either diagonal holds the cursor.
                    drawCellSmart(screenGraphics2, 4, 4, true);
                }
            }
        }
    }

}
