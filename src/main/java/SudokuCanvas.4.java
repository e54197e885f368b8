import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuCanvas extends FullCanvas implements Runnable, SoundListener {

  public int[][] fixedCells;

  public int[][] solution;

  public int emptyCount;

  public int level = 1;

  public short[][] board;

  public int frameTimer;

  public static final int[] PALETTE = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
      6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
      14548992, 2398040, 1074326, 12044388};

  public static int frameCount;

  public boolean resumeAvailable;

  public boolean hintShown;

  public boolean dirty2;

  public boolean soundOn = true;

  public String[] strings;

  public int stateValue;

  public static int keyPressedMask;

  public static int heldKeys;

  public static int globalValue;

  public static int currentScreen2;

  public static int actionPhase;

  public int cellX;

  public static Graphics screenGraphics2;

  public Image background;

  public static int enabledSlotsMask;

  public int[] cooldowns;

  public int[] durations;

  public int[] bestTime;

  public int[] heights;

  public int[] colors;

  public int[] colorIndexes;

  public int[] avgAccuracy;

  public byte cursorX;

  public byte cursorY;

  public static byte fontIndex;

  public byte hintLevel;

  public static ImageLoader fontSmall;

  public static BoardRenderer boardRenderer;

  public static boolean hasSaved;

  public static boolean hasGrid;

  public static boolean inMenu;

  public static boolean inGame;

  public static boolean highlightRow;

  public static boolean highlightColumn;

  public static boolean highlightBox;

  public static boolean fullscreenMode;

  public static int actionCode3;

  public static boolean quitRequested;

  public static int[] dataTable;

  public static int currentKey;

  public static int gridY;

  public static int cursorIndex;

  public static int actionCode;

  public static int itemCount;

  public boolean compact;

  public String headerText;

  public String footer;

  public String[] bodyLines;

  public String[] detailValues;

  public boolean animating;

  public boolean animationPending;

  public int currentScreen;

  public int currentScreenParam;

  public static int cursorCol;

  public static int cursorRow;

  public int moveCount;

  public short[] colX;

  public short[] rowY;

  public static int gameMode;

  public int page;

  public static int score;

  public static int hintType;

  public int actionCount;

  public boolean autoFill;

  public boolean newGameRequested;

  public static int actionCode2;

  public static int scrollMax;

  public int chainSteps;

  public int cellCursor;

  public String statusText;

  public int messageTimer;

  public static long gameStartTime;

  public boolean gameRunning;

  public static int currentMenu;

  public static int colCount;

  
  private void processKeyInput() {
    computeSpriteFrame();

    // 无选项或同时按下多个键时不处理
    if (itemCount == 0 || (keyPressedMask & (keyPressedMask - 1)) != 0) return;

    // Bits 24 and up of an option entry give the dataTable index that holds this option's value
    // count. Zero there means the option has no cyclable value, so num stays 0.
    int num = (dataTable[currentKey + cursorIndex + 1] >> 24) > 0 ? dataTable[(dataTable[currentKey + cursorIndex + 1] >> 24)] : 0;

    if (currentKey == 18) {

      if ((keyPressedMask & 16643) != 0) { gameRunning = false; frameCount = 0; }
    }

    // && binds tighter than ||, so this reads as two separate cases: an option with values and one
    // key group, or an option with no values and another key group.
    if (num > 0 && (keyPressedMask & 5132) != 0 || num == 0 && itemCount > 0 && (keyPressedMask & 16643) != 0) {
      animating = true;
      hintShown = true;
    }

    if (num > 0) {
      if ((keyPressedMask & 1028) != 0) {
        // Adding num - 1 instead of subtracting 1 keeps the operand non-negative, since Java's %
        // can return a negative result. For example, num = 3 and actionCode = 0 give 2.
        actionCode = (actionCode + num - 1) % num;
        // On screens 73, 65 and 80, stepping through values also resets cellX and re-enters state
        // 14.
        if (currentKey == 73 || currentKey == 65 || currentKey == 80) { cellX = 0; setState(14); }
      } else if ((keyPressedMask & 4104) != 0) {
        actionCode = (actionCode + 1) % num;
        if (currentKey == 73 || currentKey == 65 || currentKey == 80) { cellX = 0; setState(14); }
      }
    }

    if (scrollMax > 0) {
      // Scrolling moves 20 per frame while the key is held. scrollMax is built as a multiple of
      // 20, so the steps land exactly on 0 and scrollMax.
      if ((heldKeys & 257) != 0 && actionCode2 > 0) {
        actionCode2 -= 20;
        animating = true;
      }
      if ((heldKeys & 16386) != 0 && actionCode2 < scrollMax) {
        actionCode2 += 20;
        animating = true;
      }
    }

    int sel;

    if ((keyPressedMask & 257) != 0) {
      if (currentKey == 10) {
        // These adjustments run before the one-step wrap below, so the net move skips over
        // entries.
        if (cursorIndex == 3 && actionPhase == 5) cursorIndex -= 2;
        else if (cursorIndex == 3 && actionPhase == 6 || !resumeAvailable && currentKey == 1 && cursorIndex == 0) cursorIndex--;
      }
      sel = cursorIndex;
      // itemCount is nonzero here because of the early return above. For example, itemCount = 4
      // and cursorIndex = 0 wrap to 3.
      cursorIndex = (sel + itemCount - 1) % itemCount;
      actionCode3 = 0;
    } else if ((keyPressedMask & 16386) != 0) {
      if (currentKey == 10) {
        if (cursorIndex == 0 && actionPhase == 5) cursorIndex += 2;
        else if (cursorIndex == 1 && actionPhase == 6 || !resumeAvailable && currentKey == 1 && cursorIndex == itemCount - 2) cursorIndex++;
      }
      sel = cursorIndex;
      cursorIndex = (sel + 1) % itemCount;
      actionCode3 = 0;
    }

    if ((keyPressedMask & 526352) != 0) {
      // A zero entry means this screen has no option list, so the key goes straight on with gridY.
      if (dataTable[currentKey] == 0) {
        handleKeyInput(gridY);
        return;
      }

      // Option entry layout: bits 0–7 hold the selection id, bits 8–15 a follow-up screen, and
      // bits 16–23 a phase value.
      int keep = (dataTable[currentKey + cursorIndex + 1] & 65280) >> 8;
      int flag = (dataTable[currentKey + cursorIndex + 1] & 16711680) >> 16;
      sel = dataTable[currentKey + cursorIndex + 1] & 255;

      switch (currentKey) {
        case 1:
          if (sel == 62) {
            actionPhase = 1;
            setState(11);
          }
          if (sel == 103) {
            actionPhase = 5;
            setState(6);   newGameRequested = true; actionCode2 = 0;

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
            actionCode2 = 0;
          } else if (sel == 42 || sel == 128 || sel == 140) {
            actionCode2 = 0;
            setState(13);
          } else if (sel == 133) {
            hasGrid = !hasGrid;
            animating = true;
            stopSound(currentMenu);
          } else if (sel == 47) {
            setState(15);
          }
          break;
        case 18:
          {
            actionCode2 = 0;
            // 所选提示的花费
            int cost = (cursorIndex == 2) ? 10 : ((cursorIndex + 1) * 2);
            // If the score can't cover the cost, control falls through to actionCode3 = -2 below,
            // and nothing is charged.
            if (score - cost >= 0) {
              if (cursorIndex == 0) {
                // Hint 0 on a fixed cell is refused before the score is deducted, and actionCode3
                // is set to -1.
                if (fixedCells[cursorCol][cursorRow] > 0) {
                  actionCode3 = -1;
                  gameRunning = false;
                  frameCount = 0;
                  return;
                }
              }

              score -= cost;
              actionCount++;
              hintType = cursorIndex + 1;

              if (hintType == 2) {
                gameStartTime = 0;
                releaseCell(cursorCol, cursorRow, false);
                // 从随机位置起寻找空格
                int idx = nextRandom(81);
                while (true) {
                  int row = idx / 9;
                  int col = idx % 9;
                  // When emptyCount is 0, the scan reads fixedCells instead of board.
                  int cellValue = emptyCount == 0 ? fixedCells[col][row] : board[col][row];
                  if (cellValue > 0) {
                    idx = (idx + 1) % 81;
                    continue;
                  }
                  break;
                }
                chainSteps = 4;

                // idx maps to the 9×9 grid row-first, so idx 40 gives row 4 and col 4.
                cursorRow = idx / 9;
                cursorCol = idx % 9;
                setCell2(cursorCol, cursorRow, 0);
                revealCell(cursorCol, cursorRow);
                boardRenderer.setPosition(colX[cursorCol], rowY[cursorRow]);
                applyState(7);
                applyEffect(0, true);
              } else {
                messageTimer = 40;
              }

              if (hintType == 1) {
                byte[] candidates = getCandidates(cursorCol, cursorRow);

                statusText = "";
                int candidateCount = 0;
                // Every nonzero slot from 1 to 9 of candidates counts as one candidate.
                for (int digit = 1; digit <= 9; ++digit) {
                  if (candidates[digit] != 0) ++candidateCount;
                }

                // With no candidates, the solution digit is shown instead.
                if (candidateCount == 0) {
                  statusText += solution[cursorCol][cursorRow];
                } else {
                  // The digits are joined with "，", and the last one is preceded by strings[132].
                  // With 2, 5 and 7 this builds "2，5^^<strings[132]> 7". With 2 and 5 it builds "2
                  // <strings[132]> 5".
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

                // strings[77] is appended for more than one candidate, and strings[158] otherwise.
                statusText = candidateCount > 1 ? statusText + strings[77] : statusText + strings[158];

                chainSteps = 4;
                applyEffect(cursorX == 2 ? 8 : 9, true);
                applyState(3);   playSound(2);
                setState(7);
                return;
              }

              cellCursor = 0;
              // Hint 3 resets the cursor to 0,0 and clears every highlight before redrawing. Hints
              // 1 and 2 skip this.
              if (hintType != 3) {
                if (hintType > 0) {
                  // Hint types 1–3 map to sounds 2–4.
                  playSound(2 + hintType - 1);
                }
                setState(7);
                break;
              }

              moveCount = 0;
              releaseCell(cursorCol, cursorRow, false);
              cursorRow = 0;
              cursorCol = 0;
              highlightBox = false;
              highlightRow = false;
              highlightColumn = false;
              applyState(7);            renderBoard();

              if (hintType > 0) {
                playSound(2 + hintType - 1);
              }
              setState(7);
              break;
            }

            actionCode3 = -2;
            gameRunning = false;
            frameCount = 0;
            return;
          }
        case 22:
          actionPhase = flag;
          setState(6);   actionCode2 = 0;
          break;
        case 47:
        case 54:
          currentScreen = -1;
          if (sel == 60) {
            setState(7);
            actionCode2 = 0;
          }
          if (sel == 64 || sel == 125) {
            cellX = 1;
            setState(14);
          } else if (sel == 133) {
            hasGrid = !hasGrid;
            animating = true;
            colCount = 0;
            stopSound(currentMenu);
          }

          if (gameMode == 3 && cursorX == 0 && chainSteps == 4) {
            applyState(1);
          }
          break;
        case 65:
          fontIndex = (byte) actionCode;

          if (fullscreenMode) {
            changeState(false);

            if (gameMode != 10) {
              releaseCell(cursorCol, cursorRow, true);
            }
          }

          resetAfterAction();

          cellX = 100;
          setState(14);
          break;
        case 63: {
          cursorX = (byte) actionCode;
          resetAfterAction();
          sel = 0;
          if (gameMode == 3) {
            switch (cursorX) {
              case 0:
                if (gameMode == 3) {
                  if (chainSteps != 4) sel = 9;
                  else applyState(1);
                }
                break;
              case 1: sel = 9; break;
              case 2: sel = 8; break;
              default: break;
            }
          }


          applyEffect(sel, true);
          cellX = 100;
          setState(14);
        }
          break;
        case 70:
          if (cursorIndex == 0) {
            hintLevel = 0;
            saveToRecord(0);
            resetAfterAction();
          } else {
            cellX = 1;
            setState(14);
          }
          break;
        case 73:
          // The choice is accepted only if the slot bit currentScreenParam is set in
          // enabledSlotsMask. Otherwise the key is ignored.
          if ((1 << currentScreenParam & enabledSlotsMask) != 0) {
            hintLevel = (byte) (actionCode + 1);
            // page always equals actionCode here.
            page = hintLevel - 1;
            resetAfterAction();

            cellX = 100;
            setState(14);
            hasSaved = true;
          }
          break;
        case 80:
          cursorY = (byte) actionCode;
          dirty2 = true;
          // soundOn is true for cursorY 0, 3, 6 and so on.
          soundOn = cursorY % 3 == 0;
          playConfirmTone(soundOn);
          resetAfterAction();

          cellX = 100;
          setState(14);
          break;
        case 86:
          // inMenu is true only when the first option is chosen.
          inMenu = actionCode == 0;
          saveToRecord(0);
          resetAfterAction();

          cellX = 100;
          setState(14);
          break;
        case 91:
          inGame = actionCode == 0;
          if (inGame) autoFill = true;
          saveToRecord(0);
          resetAfterAction();
          cellX = 100;
          setState(14);
          break;
        default:
          break;
      }


      // Opens the follow-up screen named in bits 8–15 of the option entry, if one is set.
      if (keep != 0) handleKeyInput(keep);
    } else if ((keyPressedMask & 1048576) != 0) {
      // When leaving screen 65 with a different value highlighted than the stored one, the stored
      // font set is reloaded.
      if (currentKey == 65 && fontIndex != actionCode) {
        loadFontSet(fontIndex);
      }
      if (currentKey == 73 || ((currentKey == 80 || currentKey == 65) && !fullscreenMode)) {
        background = null;
      }
      if (currentKey == 80) {
        playConfirmTone(soundOn);
      }
      if (currentKey == 65 || currentKey == 63 || currentKey == 73 || currentKey == 80 || currentKey == 32 || currentKey == 86 || currentKey == 91) {
        stopSound(currentMenu);
      }
      resetAfterAction();
    }
  }

  private static void playConfirmTone(boolean extra) {

    // True sets three slots (8, 9, 10); false sets two (8, 15).
    if (extra) { fontSmall.setSlotCount(3); fontSmall.setSlotId(0, 8); fontSmall.setSlotId(1, 9); fontSmall.setSlotId(2, 10); } else { fontSmall.setSlotCount(2); fontSmall.setSlotId(1, 15); fontSmall.setSlotId(0, 8); }
    // quitRequested is true only for the duration of the loadImage(-1) call.
    quitRequested = true;
    fontSmall.loadImage(-1);
    quitRequested = false;
  }

  private void resetAfterAction() {
    if (currentScreen2 != 10 && (currentKey == 32 || currentKey == 63 || currentKey == 65 || currentKey == 61)) {
      screenGraphics2 = null;
    }
    if (currentKey != 10 && currentKey != 18) {
      // bits 8–15 of the screen entry name the next screen, and bits 16 and up give the cursor
      // index to restore there.
      int nextKey = dataTable[currentKey] >> 8;
      if (nextKey != 0) {
        int state = dataTable[currentKey] >> 8 & 255;
        int targetIndex = dataTable[currentKey] >> 16;
        // Screen 47 is swapped for 54 in fullscreen mode. Outside it, the restored index is
        // shifted back by 2.
        if (state == 47 && fullscreenMode) state = 54;
        if (state == 47 && !fullscreenMode) targetIndex -= 2;

        // Screen 63 always returns to screen 40 at index 0.
        if (currentKey == 63 && state == 47) { state = 40; targetIndex = 0; }

        handleKeyInput(state);
        cursorIndex = targetIndex;
      }
    } else {
      // Screens 10 and 18 return to state 7 and clear gridY instead of following the table.
      setState(7);   gridY = 0;
    }

    animating = true;
    animationPending = true;
  }

  /**
   * Converts seconds to mm:ss, so 125 gives "02:05". From 1000 minutes up, the result is "999+",
   * except on screen 32.
   */
  private static String formatTime(long currentValue) {
    int mins = (int) (currentValue / 60L);
    int secs = (int) (currentValue % 60L);
    if (mins < 1000 || currentKey == 32) {
      return (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
    }
    return "999+";
  }

  /** 设置信息面板的标题、正文与滚动范围 */
  private void setScreen(int index, int value) {
    // Re-selecting the same screen and parameter does nothing, so the scroll offset is kept.
    if (currentScreen == index && value == currentScreenParam) return;
    if (index != -1) {
      compact = index == 63 || index == 32 || index == 86 || index == 91 || index == 61;
      switch (index) {
        case 61:
          headerText = strings[171];   footer = strings[172 + value];   scrollMax = 0; actionCode2 = 0;
          if (value == 0) bodyLines = new String[]{ strings[175] };
          else if (value == 1) bodyLines = new String[]{ strings[176] };
          else if (value == 2) bodyLines = new String[]{ strings[177] };
          break;
        // The footer letter counts from 'a', so value 2 gives 'c'.
        case 65: headerText = strings[122];   footer = strings[81] + ' ' + (char) ('a' + value);   bodyLines = null; scrollMax = 0; actionCode2 = 0; break;
        case 73: headerText = strings[102];   footer = strings[141] + " " + (1 + value);   bodyLines = null; scrollMax = 0; actionCode2 = 0; break;
        case 80: headerText = strings[123];   footer = strings[126] + " " + (1 + value);   bodyLines = null; scrollMax = 0; actionCode2 = 0; break;
        case 63:
          headerText = strings[124];   footer = strings[107 + value];
          if (value == 0) bodyLines = new String[]{ strings[57] };
          else if (value == 1) bodyLines = new String[]{ strings[58] };
          else if (value == 2) bodyLines = new String[]{ strings[59] };
          actionCode2 = 0;
          {
            // 统计正文行数："^^" 表示换行
            int lc = 1, st = 0;
            // Each character that follows a "^^" pair adds a line. "a^^b^^c" gives 3, and a
            // trailing "^^" adds none.
            for (int i = 0; i < bodyLines[0].length(); i++) {
              if (st == 2) lc++;
              st = (bodyLines[0].charAt(i) == '^') ? (st == 0 ? 1 : 2) : 0;
            }
            // An odd overflow is rounded up to even so that the limit is a multiple of 20. For
            // example, lc = 9 gives 40.
            scrollMax = lc > 6 ? 10 * (lc - 6 + (lc - 6) % 2) : 0;
          }
          break;
        case 32:
          detailValues = new String[7];
          headerText = strings[63];   footer = strings[51 + value];
          bodyLines = new String[]{ strings[111], strings[112], strings[113], strings[114], strings[115], strings[116], strings[117] };

          detailValues[0] = formatTime(heights[value]);
          detailValues[1] = cooldowns[value] + "";
          detailValues[2] = durations[value] + "";

          int avgTime;
          // With a zero count, the average is shown as 0 instead of dividing by zero.
          if (durations[value] > 0) {
            avgTime = colors[value] / durations[value];
          } else {
            avgTime = 0;
          }

          detailValues[3] = formatTime(avgTime);

          detailValues[4] = colorIndexes[value] + "";

          int bestValue = bestTime[value];
          // A best time of 0 means no record, and strings[105] is shown in its place.
          detailValues[5] = bestValue == 0 ? strings[105] : formatTime(bestValue);

          detailValues[6] = avgAccuracy[value] + "%";

          int totalRows = bodyLines.length + detailValues.length;
          // There are always 14 rows here, so scrollMax is 80.
          scrollMax = totalRows > 6 ? 10 * (totalRows - 6) : 0;
          actionCode2 = 0;
          break;
        case 91:
        case 86:
          headerText = strings[index == 91 ? 167 : 163];   footer = value == 0 ? strings[134] : strings[135];
          // The body text index comes from the low byte of this screen's first option entry.
          bodyLines = new String[]{ strings[dataTable[currentKey + 1] & 255] }; actionCode2 = 0;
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
    // detailValues survives only on screen 32. Index -1 clears it too.
    if (index != 32) detailValues = null;
    currentScreen = index;
    currentScreenParam = value;
    animating = true;
    animationPending = true;
  }

}
