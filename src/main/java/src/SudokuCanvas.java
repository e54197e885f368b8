import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

   /**
    * Full-screen canvas that draws the board, menus and dialog boxes on a 128x128 area; anchors
    * 20, 17 and 3 passed to the draw calls are TOP|LEFT, TOP|HCENTER and HCENTER|VCENTER.
    */
   public final class SudokuCanvas extends FullCanvas
      implements Runnable, SoundListener
   {
      public int[][] fixedCells;
      public int errorCount = 0;
      public int[][] solution;
      public int moveCount = 0;
      public int currentScreen;
      public int level = 1;
      public short[][] board;
      /**
       * One bit per cell: 81 cells fit in three 32-bit ints. Cell 40 is bit 8 of bitmask[1].
       */
      public static int[] bitmask = {0, 0, 0};
      /**
       * Holds up to 81 pairs of (cell index, countdown), so it is twice the cell count.
       */
      public byte[] pendingMoves = new byte[162];
      public int cursorRow2;
      public byte[] moveHistory = new byte[81];
      public int dirty;
      public byte hintCell = -1;
      public static final int[] palette = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
            6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
            14548992, 2398040, 1074326, 12044388};
      public static long startTime;
      public static int frameCount;
      private static boolean bufferStale = false;
      public boolean soundOn = true;
      public String[] strings;
      public int currentMenuItem;
      public static int actionCode;
      public static int keyPressedMask;
      public static int screenId;
      public static int actionCode3;
      public int cellX;
      public static Graphics screenGraphics;
      public static Image bufferImage;
      public static Graphics screenGraphics2;
      public Image background;
      public byte cursorX;
      public byte cursorY;
      public static BitmapFont fontSmall;
      public static BitmapFont textRenderer;
      public static BitmapFont bodyFont;
      public static BitmapFont fontBold;
      public static BitmapFont iconSheet;
      public static SpriteAnimator boardRenderer;
      public static SpriteAnimator babeSprites;
      public String infoText;
      public String dialogText;
      public static boolean hasGrid;
      public static boolean inMenu;
      public static boolean inGame;
      public static boolean gameOver;
      public static boolean fullscreenMode;
      public static int hintCount;
      public static boolean quitRequested;
      public static int[] dataTable;
      public static int menuId;
      public static int cursorIndex;
      public static int bestScore;
      public static int itemCount;
      public boolean animating;
      public boolean animationPending;
      public int frameTimer;
      public int elapsedTime;
      public static int cursorCol;
      public static int cursorRow;
      public static int boardX;
      public static int boardY;
      public byte inputRow;
      public byte inputCol;
      public int highlightRow;
      public int changedCol;
      public int changedRow;
      public byte dragState;
      public short[] colX;
      public short[] rowY;
      public static int gameMode;
      public int page;
      public static int score;
      public static int actionPhase;
      public boolean autoFill2;
      public static int actionCode2;
      public static int scrollMax;
      public int chainSteps;
      public String statusText;
      public static long gameStartTime;
      public static int speakerOptions;
      public static int speakerInfo;
      public static int speakerStatus;
      public static int msgStatus;
      public static int msgList;
      public static int msgTextLimit;
      public static int msgBoxLow;
      public static int msgBoxHigh;
      public boolean gameRunning;
      public static int[] colorPalette;

      // scrolls the dialog text with the up/down keys
      private void updateScroll() {
         // The first key press after gameRunning is cleared is consumed here and never scrolls the
         // text.
         if(!gameRunning && keyPressedMask != 0) {
            keyPressedMask = 0;
            gameRunning = true;
         }

         if(scrollMax > 0) {
            if((keyPressedMask & 257) != 0 && actionCode2 > 0) {
               // Steps are 28 pixels (two 14-pixel lines). scrollMax is always a multiple of 28,
               // so actionCode2 lands exactly on 0 or scrollMax and never passes them.
               actionCode2 -= 28;
            }

            if((keyPressedMask & 18450) != 0 && actionCode2 < scrollMax) {
               actionCode2 += 28;
               if(actionCode2 >= scrollMax) {
                  // Keys are cleared at the bottom so a held key does not keep acting once nothing
                  // is left to scroll.
                  keyPressedMask = 0;
               }
            }
         }

      }

      private void drawLevelMap() {
         screenGraphics.setColor(palette[18]);
         screenGraphics.fillRect(0, 0, 128, 128);
         screenGraphics.setColor(2205126);
         if(cellX == 10) {
            fontSmall.setSlotId(0, 0);
            quitRequested = true;
            // quitRequested is true only for the duration of this loadImage call.
            fontSmall.loadImage(0);
            quitRequested = false;
         }

         int tier;
         // Nine 11x11 tiles in a 3x3 block, using grid columns and rows 3 to 5.
         for(tier = 0; tier < 9; ++tier) {
            screenGraphics.fillRect(colX[3 + tier % 3], rowY[3 + tier / 3], 11, 11);
         }

         drawSoftKeys(screenGraphics, (String)null, strings[106]);
         if(cellX > 0) {
            // Each 10 points of cellX unlocks one tier. With cellX 40, tiers 1 to 4 are filled and
            // numbered.
            for(tier = 1; tier <= cellX / 10; ++tier) {
               screenGraphics.setColor(palette[16]);
               screenGraphics.fillRect(colX[3 + (tier - 1) % 3], rowY[3 + (tier - 1) / 3], 11, 11);
               fontSmall.findSlot(0);
               fontSmall.drawTextEffects(screenGraphics, String.valueOf(tier), 1 + 4 + colX[3 + (tier - 1) % 3] + 1, 5 + rowY[3 + (tier - 1) / 3], 3, 0);
            }
         }

         if(cellX == 90) {
            fontSmall.setSlotId(0, 8);
            quitRequested = true;
            fontSmall.loadImage(0);
            quitRequested = false;
         }

      }
   
      /**
       * The fill covers only the rows strictly between the two white lines. With top 58 and height
       * 60, the fill covers rows 59 to 117 and the lines sit at 58 and 118.
       */
      private static void drawBand(int top, int height, int fill) {

         screenGraphics.setColor(fill);
         screenGraphics.fillRect(0, 1 + top, 128, height - 1);
         screenGraphics.setColor(palette[0]);
         screenGraphics.drawLine(0, top, 128, top);
         screenGraphics.drawLine(0, top + height, 128, top + height);
      }

      private void drawMessage(Image image, String text, int choice, int state) {
         int lineCount = 1;
         int scrollHeight;
         if(this.dialogText == null) {
            actionCode2 = 0;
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
               // Two lines scroll per 28 pixels. Four or five lines give 28, and seven give 56.
               // Three lines or fewer never scroll.
               scrollHeight = 14 * ((lineCount / 2 - 1) * 2);
            } else {
               scrollHeight = 0;
            }
         }

         scrollMax = scrollHeight;
         screenGraphics.setClip(0, 0, 128, 128);
         boolean isLast = false;
         // With the cursor in the lower rows, the status panel moves to the top so it does not
         // hide the cursor.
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
            // The text appears five characters per frame. isLast becomes true once the whole
            // string is shown.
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
            // Screens 12 and 9 get a band 8 pixels taller that starts 8 pixels higher.
            drawBand(bandTop - (screenId == 12 || screenId == 9?8:0), 60 + (screenId == 12 || screenId == 9?8:0), 2205126);

            if(state == msgList) {
               screenGraphics.setColor(palette[16]);
               // List rows are 13 pixels high plus a 1-pixel gap, so item n starts at 76 + 14n.
               screenGraphics.fillRect(0, 76 + cursorIndex * 13 + cursorIndex * 1, 116, 13);
            }
   
            textRenderer.findSlot(0);
            textRenderer.drawTextEffects(screenGraphics, text, (screenId == 9?60:0) + 4, textY - (screenId == 12 || screenId == 9?8:0), 20, 0);
            if(screenId == 12 && actionCode3 <= 4) {
               textRenderer.findSlot(8);
               textRenderer.drawTextEffects(screenGraphics, new StringBuffer().append("^^").append(getString(67)).append(":").append(" ").append("^^^").append(getString(69)).append(":").append(" ").append("^^^").append(getString(71)).append(":").append(" ").toString(), 4, 52, 20, 1);
               textRenderer.findSlot(0);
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
   
            // Once gameRunning is set, the rest of the text is shown at once. For a 23-character
            // string, frameCount jumps to 4 and isLast forces the full string instead of a
            // substring.
            if(this.dialogText != null && gameRunning && frameCount * 5 < this.dialogText.length()) {
               frameCount = this.dialogText.length() / 5;
               isLast = true;
            }
   
            gameRunning = true;
            if(scrollMax > 0) {
               screenGraphics.setClip(boxX, 14 + boxY - 8 - 4, boxW, 42);
               screenGraphics.setColor(4345690);
               screenGraphics.drawLine(boxX + boxW - 3, 10 + boxY - 8, boxX + boxW - 3, 10 + boxY - 8 + 39);
               // Maps the scroll offset 0..scrollMax onto 0..35 pixels of the 39-pixel track. This
               // runs only when scrollMax > 0, so the division cannot be by zero.
               screenGraphics.drawRect(boxX + boxW - 4, 10 + boxY - 8 + actionCode2 * 35 / scrollMax, 2, 4);
            }
   
            bodyFont.drawTextEffects(screenGraphics, isLast?this.dialogText:this.dialogText.substring(0, frameCount * 5), 8 + boxX - 4, 10 + boxY - 8 - actionCode2, 20, 1);
            screenGraphics.setClip(0, 0, 128, 128);
            // When typing ends, the sprite switches to its odd-numbered animation, the same one
            // used for the status state.
            if(frameCount == this.dialogText.length() / 5) {
               babeSprites.setAnimation(1 + choice * 2);
               babeSprites.setPosition('\u007f', spriteY);
               babeSprites.looping = true;
            }
   
            // The continue glyph blinks, on for 8 of every 16 frames. It shows only after the text
            // is complete and scrolled to the end.
            if(isLast && (frameCount & 15) > 7 && actionCode2 >= scrollMax) {
               iconSheet.drawGlyph(screenGraphics, 3, boxX + (state != msgBoxLow && state != msgBoxHigh?104:78), boxY + 26);
            }
         }
   
         ++frameCount;
         babeSprites.draw(0, 0, 0, true);
      }

      private void drawBackground(Graphics graphics) {
         try {
            // The background is built lazily. If building it throws, the exception is swallowed
            // and background stays null.
            if(background == null) {
               background = createBackground(page);
            }
         } catch (Exception ignored) {
            ;
         }

         graphics.drawImage(background, 0, 0, 20);
         drawOverlay(graphics);
      }
   
      private void renderBoard() {
         if(bufferImage == null || bufferStale) {
            try {
               // The stale flag is cleared before redrawing, so a failed redraw is not retried
               // until the flag is set again.
               bufferStale = false;
               if(bufferImage == null) {
                  bufferImage = Image.createImage(128, 128);
               }
   
               screenGraphics2 = bufferImage.getGraphics();
               drawBackground(screenGraphics2);
               if(actionCode3 != 5 && actionCode3 != 7) {
                  iconSheet.drawGlyph(screenGraphics2, 32, 76, 1);
               }
   
               drawHud(false);
               if(gameMode != 10 || actionCode3 != 5) {
                  drawCursor(cursorCol, cursorRow, true);
               }
   
               screenGraphics2.setClip(0, 0, 128, 128);
            } catch (Exception ignored) {
               ;
            }
         } else {
            // In this phase and mode, a correct entry gets frame style 1 and its flag cleared. A
            // wrong non-empty entry gets style 5 and its flag set.
            if(actionPhase == 3 && gameMode == 7) {
               boolean cellFrameColor = screenId == 8;
               if(board[cursorCol][cursorRow] == solution[cursorCol][cursorRow]) {
                  drawCellFrame(screenGraphics2, cursorCol, cursorRow, 1, cellFrameColor);
                  setFlag(cursorCol, cursorRow, false);
               } else if(board[cursorCol][cursorRow] > 0) {
                  drawCellFrame(screenGraphics2, cursorCol, cursorRow, 5, false);
                  setFlag(cursorCol, cursorRow, true);
               }
            }
   
            for(int idx = 0; idx < dirty; ++idx) {
               // moveHistory holds cell = second index * 9 + first index. Cell 12 is [3][1].
               int styleIdx = moveHistory[idx] % 9;
               int rowIdx = moveHistory[idx] / 9;
               byte style = 2;
               if(fixedCells[styleIdx][rowIdx] > 0) {
                  style = 1;
               } else if(((bitmask[moveHistory[idx] / 32] & 1 << moveHistory[idx] % 32) != 0) && actionCode3 != 3) {
                  style = 5;
               }
   
               drawDigitCell(screenGraphics2, styleIdx, rowIdx, style);
            }
   
            // The list is emptied before the countdown loop refills it. Cells whose countdown ends
            // this frame are redrawn on the next frame.
            dirty = 0;
            if(changedRow != -10000 && (chainSteps != 4 || changedRow < 0)) {
               highlightChange(highlightRow, changedCol);
               if(chainSteps == 3 && gameMode == 8) {
                  chainSteps = 4;
               }
            }
   
            // -10000 means "no change pending". It is reset every frame so a highlight is drawn
            // only once.
            changedRow = -10000;
            int count = cursorRow2;

            for(int idx = 0; idx < count; ++idx) {
               // With actionCode3 == 3, all countdowns are zeroed at once, so every pending cell
               // is flushed this frame.
               if(actionCode3 == 3) {
                  pendingMoves[idx * 2 + 1] = 0;
               } else {
                  // The frame style cycles with the countdown modulo 7. With sound off, phases 0-3
                  // give styles 2-5 and phases 4-6 give 4-2.
                  byte phase = (byte)(pendingMoves[idx * 2 + 1] % 7);
                  int styleIdx = pendingMoves[idx * 2] % 9;
                  int rowIdx = pendingMoves[idx * 2] / 9;
                  if(soundOn) {
                     drawCellFrame(screenGraphics2, styleIdx, rowIdx, phase < 4?0:5, true);
                  } else {
                     drawCellFrame(screenGraphics2, styleIdx, rowIdx, phase < 4?2 + phase:5 - (phase - 3), true);
                  }

                  pendingMoves[idx * 2 + 1] = (byte)(pendingMoves[idx * 2 + 1] - 1);
               }

               if(pendingMoves[idx * 2 + 1] == 0) {
                  moveHistory[dirty++] = pendingMoves[idx * 2];
                  removeUndo(idx);
               }
            }

            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
            byte[] candidates = getCandidates(cursorCol, cursorRow);
            Object unusedRef = null;
   
            int candidateCount = 0;
   
            // Counting stops after four, because only "fewer than 3" matters below. It decides
            // whether the status text gets an extra blank line.
            for(int idx = 0; idx < 9 && candidateCount <= 3; ++idx) {
               if(candidates[idx] != 0) {
                  ++candidateCount;
               }
            }
   
            if(actionPhase == 1) {
               dialogText = null;
               drawMessage(bufferImage, (new StringBuffer()).append(candidateCount < 3?"^^":"^").append(getString(76)).append(statusText).toString(), speakerStatus, msgStatus);
            }
   
            if(autoFill2 && inGame && gameOver) {
               computeHints();
               autoFill2 = false;
            }
   
            if(hintCell != -1 && inGame && actionPhase == 0 && gameOver) {
               // The hint index is encoded the other way round from moveHistory: first index * 9 +
               // second. Cell 12 is column 1, row 3.
               int hintCol = hintCell / 9;
               int hintRow = hintCell % 9;
               // The hint frame is hidden while the cursor sits on the hint cell, unless
               // chainSteps is 4 outside mode 8.
               if(hintCol != cursorCol || hintRow != cursorRow || gameMode != 8 && chainSteps == 4) {
                  screenGraphics.setClip(0, 0, 128, 128);
                  screenGraphics.setColor(11392743);
                  screenGraphics.drawRect(colX[hintCol] + 1, rowY[hintRow] + 1, 8, 8);
                  screenGraphics.drawRect(colX[hintCol] + 2, rowY[hintRow] + 2, 6, 6);
               }
            }
         }

      }

      private void drawSelection(int x, int y) {
         if(!inMenu) {
            return;
         }

         screenGraphics.setColor(colorPalette[page]);
         // Draws a 2-pixel-thick outline around the cursor's whole column and row.
         screenGraphics.drawRect(x - 2, boardY - 1, 14, 110);
         screenGraphics.drawRect(x - 1, boardY - 2, 12, 112);
         screenGraphics.drawRect(boardX - 1, y - 2, 110, 14);
         screenGraphics.drawRect(boardX - 2, y - 1, 112, 12);
         // The diagonals are outlined too when actionCode3 is 4 and the cursor is on one. Cell
         // (4,4) lies on both diagonals.
         if(actionCode3 == 4 && (cursorCol == cursorRow || cursorCol + cursorRow == 8)) {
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
   
      private void drawCell() {
         short x = colX[cursorCol];
         short y = rowY[cursorRow];
         String digit = null;
         // A cell holding a digit is blanked unless chainSteps is 4. In phase 2 an empty cell also
         // blinks: it is blanked on ticks where gameStartTime % 7 is below 4, which is 4 ticks in
         // 7.
         if((chainSteps == 4 || board[cursorCol][cursorRow] <= 0) && (actionPhase != 2 || gameStartTime % 7L >= 4L || gameStartTime <= 0L)) {
            if(actionPhase == 2) {
               drawCellFrame(screenGraphics, cursorCol, cursorRow, 1, true);
            }
         } else if(cursorY == 0) {
            screenGraphics.setClip(x, y, 11, 11);
            screenGraphics.drawImage(background, 0, 0, 20);
         } else {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(x, y, 11, 11);
         }

         if(actionPhase == 3) {
            screenGraphics.setClip(x - 2, y - 2, 13, 13);
            screenGraphics.drawImage(bufferImage, -1, -1, 20);
            screenGraphics.setClip(0, 0, 128, 128);
            fontSmall.findSlot(8);
            if(board[cursorCol][cursorRow] > 0) {
               digit = String.valueOf(board[cursorCol][cursorRow]);
               int textX = x + 5 - 1 + 1;
               int textY = y + 5 - 1;
               fontSmall.drawText(screenGraphics, digit, textX, textY, 3);
            }
         } else {
            screenGraphics.setClip(0, 0, 128, 128);
            if(actionPhase != 1) {
               drawSelection(boardRenderer.posX, boardRenderer.posY);
            }

            if(actionPhase != 2) {
               boardRenderer.draw(0, 0, 0, true);
            }

            if(gameMode == 2) {
               if(inputRow != 0) {
                  iconSheet.drawGlyph(screenGraphics, inputRow > 0?2:4, boardRenderer.posX, boardRenderer.posY);
               }

               if(inputCol != 0) {
                  iconSheet.drawGlyph(screenGraphics, inputCol > 0?3:1, boardRenderer.posX, boardRenderer.posY);
               }
            }
         }

         screenGraphics.setClip(boardX, boardY, 111, 111);
         // The drag digit is drawn outside the board clip, so the clip is widened first.
         if(cursorX == 2 && gameMode == 3 && dragState != 0) {
            screenGraphics.setClip(0, 0, 128, 128);
            digit = String.valueOf(dragState);
            int textX = x + 12;
            int textY = y - 6;
            fontBold.drawText(screenGraphics, digit, textX, textY, 17);
         }

      }
   
      private void drawInfoPanel() {
         infoText = "";
         if(frameCount == 0) {
            // The low byte of dataTable[menuId] is the entry count. The following entries' low
            // bytes are string ids. The text is built only on the dialog's first frame.
            for(int idx = 0; idx < (dataTable[menuId] & 255); ++idx) {
               infoText = (new StringBuffer()).append(infoText).append(getString(dataTable[menuId + idx + 1] & 255)).append("^^").toString();
            }
   
            dialogText = hintCount == -1?strings[131]:(hintCount == -2?strings[136]:getString(72 + cursorIndex));
            // The shown value is 2, 4 or 10 for cursorIndex 0, 1 and 2.
            infoText = (new StringBuffer()).append(strings[71]).append(": ").append(score).append(" ").append(getString(70)).append(": ").append(cursorIndex == 2?10:(cursorIndex + 1) * 2).append("^^").append(infoText).toString();
         }

         drawMessage(bufferImage, infoText, menuId == 18?speakerOptions:speakerInfo, msgList);
         drawSoftKeys(this.screenGraphics, strings[100], strings[99]);
      }
   
      private void drawMenu() {
         // Draws only when requested. animating is cleared at the end, so the menu draws once per
         // request.
         if(!animating) {
            return;
         }

         if(animationPending) {
            screenGraphics.setColor(palette[18]);
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.fillRect(0, 0, 128, 128);
            screenGraphics.drawImage(background, 0, 0, 20);
            // The board copy is clipped to the grid plus a 2-pixel margin, from colX[0]-2 to
            // colX[8]+13.
            screenGraphics.setClip(colX[0] - 2, rowY[0] - 2, colX[8] + 11 + 4 - colX[0], rowY[8] + 11 + 4 - rowY[0]);
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
         }

         computeSpriteFrame();
         screenGraphics.setClip(0, 0, 128, 128);
         screenGraphics.setColor(palette[18]);
         screenGraphics.fillRect(9, 10, 108, 112);
         screenGraphics.setColor(palette[16]);
         screenGraphics.drawRect(9, 10, 108, 112);
         screenGraphics.drawRect(10, 11, 106, 110);
         screenGraphics.drawLine(10, 24, 116, 24);
         int titleId = 0;
         titleId = menuId == 54?46:43;
         textRenderer.drawTextEffects(screenGraphics, strings[titleId], 64, 12, 17, 0);

         for(int idx = 0; idx < itemCount; ++idx) {
            int menuIdx = idx;
            // some entries of menu 10 are skipped in certain modes
            if(menuId == 10) {
               // In menu 10, actionCode3 5 skips entries 1 and 2, and actionCode3 6 skips entry 2.
               // The screen row still uses idx, so the rows stay packed.
               if(idx >= 1 && actionCode3 == 5) {
                  menuIdx = idx + 2;
               } else if(idx >= 2 && actionCode3 == 6) {
                  menuIdx = idx + 1;
               }
            }

            // Entries with index 7 or more are never drawn.
            if(menuIdx < 7) {
               String itemLabel;
               // The entry labelled strings[133] also shows its on/off state, taken from hasGrid.
               if((itemLabel = strings[dataTable[menuId + menuIdx + 1] & 255]).equals(strings[133])) {
                  itemLabel = (new StringBuffer()).append(itemLabel).append(": ").append(hasGrid?strings[134]:strings[135]).toString();
               }

               if(cursorIndex == menuIdx) {
                  screenGraphics.setColor(palette[16]);
                  screenGraphics.fillRect(10, 28 + idx * 13, 108, 13);
               }

               textRenderer.drawTextEffects(screenGraphics, itemLabel, 64, 28 + idx * 13, 17, 0);
            }
         }

         if(animationPending) {
            screenGraphics.setClip(0, 0, 128, 128);
            if(fullscreenMode) {
               switch(actionCode3) {
               case 5:
                  Object none = null;
                  break;
               default:
                  (new StringBuffer()).append(strings[146]).append(": ").append(errorCount).toString();
               }
            }

            drawSoftKeys(screenGraphics, strings[100], strings[99]);
            animationPending = false;
         }

         animating = false;
      }

   }
