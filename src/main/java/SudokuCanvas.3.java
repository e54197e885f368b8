import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas holding the board, the record-store save, the resources and the screen-state switch.
 * The fields are shared by the methods below.
 */
public final class SudokuCanvas extends FullCanvas
  implements Runnable, SoundListener
{

  public int[][] fixedCells;
  public int errorCount = 0;
  public int[][] solution;
  public int dirty = 0;
  public int emptyCount;
  public int selectedLevel = 1;
  public short[][] board;
  public static int[] cachedRows = {
    0, 0, 0
  };
  public int screenWidth;
  public int screenHeight;
  public byte hintCell = -1;
  public static final int[] palette = {
    16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0, 6524457,
    12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
    14548992, 2398040, 1074326, 12044388
  };
  public static int frameCount;
  public boolean hasSavedGame;
  public boolean hintShown;
  public boolean dirty2;
  public boolean soundOn = true;
  public String[] strings;
  public int currentMenuItem;
  public static int heldKeys;
  public static int keyPressedMask;
  public static int pressedKeys;
  public static boolean fullRedraw;
  public static Image screenImage;
  public static int currentScreen2;
  public static int boardOffsetX;
  public static int level;
  public int cellX;
  public int cellY;
  public static Graphics screenGraphics;
  public static Image backgroundImage;
  public static Graphics screenGraphics2;
  public Image background;
  public static int enabledSlotsMask;
  public static int bonusCount;
  public static int fontWidth;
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
  public static BitmapFont fontSmall;
  public static BitmapFont textRenderer;
  public static BitmapFont bodyFont;
  public static BitmapFont fontBold;
  public static BitmapFont iconSheet;
  public static SpriteAnimator boardRenderer;
  public static BitmapFont animator;
  public static SpriteAnimator babeSprites;
  public String infoText;
  public String dialogText;
  public static boolean inMenu;
  public static boolean inGame;
  public static boolean gameOver;
  public static boolean autoFill;
  public static boolean fullscreenMode;
  public static int bestTime2;
  public static int mistakes;
  public static final int[] levelLimits;
  public static int[] dataTable;
  public static int currentKey;
  public static int cursorIndex;
  public static int frameTimer;
  public static int actionCode;
  public static int itemCount;
  public static boolean boardLoaded;
  public boolean animating;
  public boolean animationPending;
  public short[][] answerBoard;
  public short[][] initialBoard;
  public static int cursorCol;
  public static int cursorRow;
  public static int boardX;
  public static int boardY;
  public int bestScore;
  public short[] colX;
  public short[] rowY;
  public static int score;
  public static int actionPhase;
  public static long deadline;
  public int errorTotal;
  public int[] candidateCounts;
  public int candidateSum;
  public int correctCount;
  public boolean newGameRequested;
  public static int actionCode2;
  public static int scrollMax;
  public int chainSteps;
  public boolean gameRunning;
  public static int[] colorPalette;
  private static int[] cachedPixels;
  private static int[] cachedCells;
  private static int[] cachedCols;
  private static int[] cachedBoxes;
  private static byte[] rawBuffer;
  public static int actionCode3;
  private static Sound[] sounds;

  private void setState(int k)
  {
    switch (k) {
    case 9:
    {
      // Elapsed play time in whole seconds.
      int j = (int)(deadline / 1000L);
      // levelLimits holds pairs of (level, minutes). A limit of 0 means any time qualifies. Pair i
      // owns mask bit i+1, because shift binds looser than + and -. For example, pair 0 owns bit
      // value 2. A bit that is already set is never awarded again.
      for (int i = 0; i < levelLimits.length / 2; i++) {
        if ((level == levelLimits[2 * i]) && ((j < levelLimits[(2 * i + 1)] * 60) || (levelLimits[(2 * i + 1)] == 0)) && ((enabledSlotsMask & 1 << i + 2 - 1) == 0))
        {
          enabledSlotsMask |= 1 << i + 2 - 1;
          // Every pair except the last two reports its reward through bonusCount. The last two
          // report through fontWidth as i-1.
          if (i < levelLimits.length / 2 - 2)
            bonusCount = (i + 2);
          else {
            fontWidth = (i + 2 - 3);
          }
        }
      }
      if (level <= 4) {
        // The first finish of a level (durations still 0) always sets its best time.
        if ((j < bestTime[level]) || (durations[level] == 0))
          bestTime[level] = j;
        heights[level] += j;
        colors[level] += j;
        durations[level] += 1;
        colorIndexes[level] += errorTotal;
        // Running mean of the percentage, truncated to int. For example, an old mean of 80 with n
        // now 2 and this game at 90 gives (80*1+90)/2 = 85.
        if (candidateSum != 0)
          avgAccuracy[level] = 
            ((avgAccuracy[level] * (durations[level] - 1) + correctCount * 100 / candidateSum) / durations[level]);
        hasSavedGame = false;
        dirty = 0;
        this.infoText = (
          new StringBuffer().append("^^").append(formatTime(deadline / 1000L)).append("^^^").append(errorTotal).append(
          "^^^").append(correctCount * 100 / candidateSum).append("%").toString());
        this.dialogText = 
          (new StringBuffer().append(getString(75)).append(
          getString(83 + nextRandom(5))).toString());
      } else {
        this.infoText = null;
        this.dialogText = strings[143];
      }
      // Persists only the statistics section of the record.
      saveToRecord(1);
      break;
    }
    case 12:
    {
      boardLoaded = false;
      currentKey = -1;
      if (level == 4) {
        actionCode2 = 0;
        this.dialogText = strings[127];
      } else {
        // errorCount is inserted right after the first space. If there is no space, i is -1 and
        // the count goes at the very start.
        int i = strings[66].indexOf(" ");
        this.dialogText = 
          (new StringBuffer().append(strings[66].substring(0, i + 1)).append(errorCount).append(
          strings[66].substring(i + 1)).toString());
      }
      this.infoText = 
        (new StringBuffer().append("^^").append(getString(67)).append(":").append(" ").append(getString(51 + level)).append(
        "^^^").append(getString(69)).append(":").append(" ").append(81 - candidateSum).append("^^^").append(getString(71)).append(
        ":").append(" ").append(score).toString());

      break;
    }
    case 6:
      // Inside this switch currentScreen2 still holds the screen being left. State 6 is diverted
      // to 17 when a saved game exists, or when the slot bit for level 3 or 4 is still clear. The
      // return skips the common tail, since the nested call already ran it.
      if ((currentScreen2 == 5) && (
        ((hasSavedGame) && (level <= 0x0004)) || ((level == 0x0003) && ((0x0008 & enabledSlotsMask) == 0)) || ((level == 0x0004) && ((0x0010 & enabledSlotsMask) == 0))))
      {
        setState(17);
        return;
      }
      // falls through to the same handling as state 11
    case 11:
      if (currentKey != 10) {
        playSound(5);
      }
      cellY = (this.cellX = 0);
      break;
    case 7:
      boardLoaded = false;
      currentKey = -1;
      resetLevel();
      actionCode2 = 0;
      newGameRequested = true;
      break;
    case 8:
      autoFill = false;
      this.cellY = 0;
      this.chainSteps = 4;
      if (level == 6) {
        setPaused(true);
        applyState(1);
      } else {
        setCursor(cursorCol, cursorRow, false);
        actionPhase = 3;
        applyState(7);
      }
      cursorRow = 0;
      cursorCol = 0;
      showPopup(null, null, null, false);
      break;
    case 10:
      this.animating = (this.animationPending = true);
      break;
    case 5:
      fullscreenMode = false;
      this.animating = true;
      fullRedraw = true;
      textRenderer.findSlot(0);
      // Screens 14, 15 and 17 keep the background image when returning to state 5.
      if ((currentScreen2 != 15) && (currentScreen2 != 14) && (currentScreen2 != 17)) {
        this.background = null;
      }
      if (currentScreen2 != 16) break;
      boardLoaded = true;
      break;
    case 16:
      boardLoaded = false;
      playSound(5);
      break;
    case 17:
      this.animating = true;
      break;
    case 18:
      boardLoaded = false;
      if ((bonusCount != 0) || (fontWidth != 0))
        playSound(4);
      break;
    case 14:
      // At level 14 this state is refused and the current screen stays unchanged.
      if (level == 0x000E) {
        return;
      }
      if (cellX == 100) {
        saveToRecord(0);
        stopSound(1);
      }
      break;
    default:
      break;
    }

    this.gameRunning = false;
    frameCount = 0;
    // The previous screen is kept before being replaced.
    boardOffsetX = currentScreen2;
    currentScreen2 = k;
    // State 10 keeps actionCode2 and scrollMax. Every other state resets them.
    if (k != 10) {
      actionCode2 = 0;
      scrollMax = 0;
    }
  }

  private void loadFontSet(byte b)
  {
    fontIndex = b;
    // Dropping the old font first lets it be collected before the new one is allocated.
    fontSmall = null;
    fontSmall = new BitmapFont();
    fontSmall.loadResource(
      new StringBuffer().append("/font_01_0").append((fontIndex + 2 - 1) % 2 + 1).toString(), false);
    playConfirmTone(soundOn);
  }

  // Loads one group of resources; the current loading step is held in cellX.
  private void loadResources()
  {
    if (cellX == -20) {
      loadTexts(0);
    } else if (cellX == -10) {
      mistakes = 0;
      saveToRecord(0);
      boardX = 9;
      boardY = 10;
      for (int i = 0; i < 9; i++) {
        int j;
        // A cell is 12 pixels plus 1 extra per 3x3 box boundary crossed. For example, column 3
        // sits at 36+1+9 = 46 and column 8 at 96+2+9 = 107.
        colX[i] = 
          (short)((j = i * 12 + i / 3 * 1) + boardX);
        rowY[i] = (short)(j + boardY);
      }
      if (iconSheet == null) {
        (iconSheet = new BitmapFont()).load("/icon");
        boardRenderer = new SpriteAnimator(iconSheet);
      }
      if (textRenderer == null) {
        (textRenderer = new BitmapFont()).loadResource("/font_02", false);
        textRenderer.setSlotCount(2);
        textRenderer.setSlotId(0, 0);
        textRenderer.setSlotId(1, 1 * 6 + 2);
        textRenderer.loadImage(-1);
        textRenderer.lineSpacing = -1;
      }
    }
    else switch (cellX) {
      case 30:
        if (fontBold == null) {
          (fontBold = new BitmapFont()).loadResource("/font_03", false);
        }
        if (null != fontBold) {
          fontBold.setSlotCount(2);
          fontBold.setSlotId(1, 8);
          fontBold.setSlotId(0, 11);
          fontBold.loadImage(-1);
        }
        break;
      case 40:
        loadSounds();
        actionCode3 = -1;
        break;
      case 10:
        if (fontSmall != null) break;
        loadFontSet(fontIndex);
        break;
      case 60:
        if (animator == null) {
          (animator = new BitmapFont()).load("/babe");
          babeSprites = new SpriteAnimator(animator);
        }
        break;
      case 80:
        if (answerBoard != null) {
          break;
        }
        answerBoard = getCandidates(0, 0);
        initialBoard = getCandidates(101, 0);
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

  private void releaseAssets()
  {
    dirty2 = false;
    strings = null;
    colX = null;
    rowY = null;
    avgAccuracy = null;
    textRenderer = null;
    fontSmall = null;
    iconSheet = null;
    fontBold = null;
    boardRenderer = null;
    sounds = null;
    actionCode3 = -1;
    bodyFont = null;
    animator = null;
    babeSprites = null;
    colorPalette = null;
    dataTable = null;
    rawBuffer = null;
    cachedBoxes = null;
    cachedCols = null;
    cachedPixels = null;
    cachedCells = null;
    backgroundImage = null;
    this.background = null;
    screenGraphics2 = null;
    screenGraphics = null;
    // Everything above is reloaded lazily by loadResources because those steps check for null.
    System.gc();
  }

  // Writes value big-endian at offset and returns the offset after it.
  private static int writeInt(byte[] buf, int value, int offset)
  {
    buf[offset] = (byte)((value & 0xFF000000) >> 24);
    buf[(offset + 1)] = (byte)((value & 0xFF0000) >> 16);
    buf[(offset + 2)] = (byte)((value & 0xFF00) >> 8);
    buf[(offset + 3)] = (byte)(value & 0xFF);
    return offset + 4;
  }

  /**
   * Each byte is masked after shifting to undo Java's sign extension of byte.
   */
  private static int readInt(byte[] buf, int offset) {
    return 
      buf[offset] << 24 & 0xFF000000 | 
      buf[(offset + 1)] << 16 & 0xFF0000 | 
      buf[(offset + 2)] << 8 & 0xFF00 | 
      buf[(offset + 3)] & 0xFF;
  }

  /**
   * Record layout is mode 0 in bytes 0-4 and mode 1 in 5-148, where 5 levels x 7 ints fill 5-144
   * and the slot mask fills 145-148. Mode 2 starts at 149 with the in-progress flag, level at 150,
   * 81 cells x 3 bytes at 151-393, then 12 ints at 394-441. Modes write disjoint ranges, so the
   * sections can be saved separately.
   */
  private void writeState(byte[] buf, int mode) {
    int i = 0; int j = 0;

    switch (mode)
    {
    case 0:
      buf[0] = this.cursorX;
      // cursorX and cursorY get 4 bits each. The upper nibble of byte 1 carries inMenu (0x20) and
      // inGame (0x10).
      buf[0] &= 15;
      buf[1] = this.cursorY;
      buf[1] &= 15;

      buf[1] |= (byte)((inMenu ? 1 : 0) * 2 + (inGame ? 1 : 0) << 4);

      buf[2] = fontIndex;
      buf[3] = this.hintLevel;

      buf[4] = (byte)(mistakes + 1);
      break;
    case 1:
      i = 5;
      // Levels 5 and up skip the per-level statistics and write only the slot mask.
      if (level >= 5) {
        i = 145;
      } else {
        for (j = 0; j < 5; j++) {
          i = writeInt(buf, this.cooldowns[j], i);
          i = writeInt(buf, this.durations[j], i);
          i = writeInt(buf, this.bestTime[j], i);
          i = writeInt(buf, this.heights[j], i);
          i = writeInt(buf, this.colors[j], i);
          i = writeInt(buf, this.colorIndexes[j], i);
          i = writeInt(buf, this.avgAccuracy[j], i);
        }
      }
      writeInt(buf, enabledSlotsMask, i);
      break;
    case 2:
      hasSavedGame = this.dirty > 0;
      i = 149;
      buf[i] = (byte)this.dirty;
      i++;
      buf[i] = (byte)level;
      i++;
      for (j = 0; j < 9; j++) {
        for (int k = 0; k < 9; k++) {
          // The cell value stays in the low bits. Bit 0x80 marks a cell that is not a given.
          buf[i] = (byte)(this.solution[j][k] > 0 ? this.solution[j][k] | (this.fixedCells[j][k] > 0 ? 0 : 128) : 0);

          i++;
          // The board entry is stored as two bytes, high byte first.
          buf[i] = (byte)((this.board[j][k] & 0xFF00) >> 8);
          i++;
          buf[i] = (byte)(this.board[j][k] & 0xFF);
          i++;
        }
      }

      i = writeInt(buf, (int)(deadline / 1000L), i);
      i = writeInt(buf, score, i);
      i = writeInt(buf, this.errorTotal, i);
      for (j = 0; j < 3; j++) {
        i = writeInt(buf, this.candidateCounts[j], i);
      }
      i = writeInt(buf, this.correctCount, i);
      i = writeInt(buf, this.errorCount, i);
      i = writeInt(buf, this.candidateSum, i);
      for (j = 0; j < 3; j++)
        i = writeInt(buf, cachedRows[j], i);
      break;
    case 3:
      writeState(buf, 1);
      writeState(buf, 0);
      writeState(buf, 2);
    }
  }

  private void readState(byte[] buf, int mode) {
    int i = 0; int j = 0;

    switch (mode)
    {
    case 0:
      this.cursorX = (byte)(buf[0] & 0xF);
      this.cursorY = (byte)(buf[1] & 0xF);

      inMenu = ((buf[1] & 0x20) != 0);
      inGame = ((buf[1] & 0x10) != 0);

      fontIndex = buf[2];
      this.hintLevel = buf[3];

      mistakes = buf[4];

      this.dirty2 = true;
      soundOn = this.cursorY % 3 == 0;
      break;
    case 1:
      i = 5;

      for (j = 0; j < 5; j++) {
        this.cooldowns[j] = readInt(buf, i);
        i += 4;
        this.durations[j] = readInt(buf, i);
        i += 4;
        this.bestTime[j] = readInt(buf, i);
        i += 4;
        this.heights[j] = readInt(buf, i);
        i += 4;
        this.colors[j] = readInt(buf, i);
        i += 4;
        this.colorIndexes[j] = readInt(buf, i);
        i += 4;
        this.avgAccuracy[j] = readInt(buf, i);
        i += 4;
      }
      // Slot bits are OR-ed in, so loading never clears a bit that is already unlocked.
      enabledSlotsMask |= readInt(buf, i);
      break;
    case 2:
      int k = 0;
      // Byte 149 is the in-progress flag. It is read further down, after the board.
      i = 5 + 144;
      this.bestScore = -10000;

      clearBoard();

      i++;
      level = buf[i];
      this.selectedLevel = level;
      i++;

      int[][] arrayOfInt = new int[9][9];
      for (j = 0; j < 9; j++)
        for (k = 0; k < 9; k++)
        {
          this.solution[j][k] = (buf[i] & 0xFF);
          i++;
          arrayOfInt[j][k] = ((buf[i] & 0xFF) << 8);
          i++;
          arrayOfInt[j][k] |= buf[i] & 0xFF;
          i++;

          // Bit 0x80 clear marks a given. The given is copied into both fixedCells and board.
          if ((this.solution[j][k] & 0x80) == 0) {
            this.fixedCells[j][k] = this.solution[j][k];
            this.board[j][k] = ((short)this.fixedCells[j][k]);
          } else {
            this.solution[j][k] &= 31;
            this.fixedCells[j][k] = 0;
          }
        }
      // Every given is placed before any player entry goes through setCell. Only non-given values
      // 0-9 use setCell. Anything else is copied into board unchanged.
      for (j = 0; j < 9; j++)
        for (k = 0; k < 9; k++)
          if ((this.fixedCells[j][k] == 0) && (arrayOfInt[j][k] >= 0) && (arrayOfInt[j][k] < 10)) {
            setCell(j, k, arrayOfInt[j][k]);
          } else {
            this.board[j][k] = ((short)arrayOfInt[j][k]);
          }
      this.emptyCount = 0;
      for (j = 0; j < 9; j++)
        for (k = 0; k < 9; k++) {
          // A cell counts as empty when its board entry is zero or negative.
          if (this.board[j][k] <= 0)
            this.emptyCount += 1;
        }
      this.dirty = (buf[149] & 0xFF);
      deadline = (readInt(buf, i) * 1000);
      i += 4;
      score = readInt(buf, i);
      i += 4;
      this.errorTotal = readInt(buf, i);
      i += 4;
      for (j = 0; j < 3; j++) {
        this.candidateCounts[j] = readInt(buf, i);
        i += 4;
      }
      this.correctCount = readInt(buf, i);
      i += 4;
      this.errorCount = readInt(buf, i);
      i += 4;
      this.candidateSum = readInt(buf, i);
      i += 4;
      for (j = 0; j < 3; j++) {
        cachedRows[j] = readInt(buf, i);
        i += 4;
      }
      break;
    case 3:
      readState(buf, 1);
      readState(buf, 0);
      readState(buf, 2);
    }
  }

  private void saveToRecord(int mode)
  {
    // The game section is not stored for levels 5 and 6.
    if ((mode == 2) && ((level == 6) || (level == 5))) {
      return;
    }
    RecordStore recordStore = null;
    RecordEnumeration recordEnum = null;
    byte[] data = new byte[735];
    try
    {
      int recId;
      recordStore = RecordStore.openRecordStore("sudoku", true);
      // An existing record is patched in place, so sections not written by this mode keep their
      // stored bytes. A new record has those sections zeroed.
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
        recordStore.closeRecordStore();
        recordEnum.destroy();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void checkSavedGame() {
    RecordStore recordStore = null;
    RecordEnumeration recordEnum = null;
    try {
      recordStore = RecordStore.openRecordStore("sudoku", true);
      if ((recordEnum = recordStore.enumerateRecords(null, null, false)).hasNextElement()) {
        byte[] data = recordStore.getRecord(recordEnum.nextRecordId());
        // A nonzero in-progress flag at byte 149 marks a resumable game.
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

  private void loadFromRecord(int mode) {
    RecordStore recordStore = null;
    RecordEnumeration recordEnum = null;
    try {
      recordStore = RecordStore.openRecordStore("sudoku", true);
      if ((recordEnum = recordStore.enumerateRecords(null, null, false)).hasNextElement()) {
        int recId = recordEnum.nextRecordId();
        byte[] bs;
        // A record of any other length is not read. It is overwritten with all sections taken from
        // the current fields.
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

  private void handleKeyInput(int key)
  {
    boolean boardLoaded2 = boardLoaded;
    // boardLoaded is true only while one of these keys is current. Sound 5 plays on leaving such a
    // key, except in fullscreen mode.
    boardLoaded = (key == 1) || ((key == 47) && (currentScreen2 == 5)) || (key == 70) || (key == 22) || (key == 40);
    if ((!boardLoaded) && (boardLoaded2) && (!fullscreenMode)) {
      playSound(5);
    }
    this.frameTimer = 0;
    if (key == 63)
      actionCode = this.cursorX;
    else if (key == 61)
      actionCode = 0;
    else if (key == 73)
      actionCode = (this.hintLevel > 0 ? this.hintLevel - 1 : 0);
    else if (key == 65) {
      if (!fullscreenMode)
        this.background = null;
      actionCode = fontIndex;
    } else if (key == 18)
      bestTime2 = 0;
    else {
      // With a saved game, key 1 starts the timer at its last item index, taken from the low byte
      // of its dataTable entry.
      if ((key == 1) && (hasSavedGame)) {
        this.frameTimer = ((dataTable[1] & 0xFF) - 1);
      }
      else if (key == 86)
        actionCode = (inMenu ? 0 : 1);
      else if (key == 91)
        actionCode = (inGame ? 0 : 1);
      else if (key == 80) {
        if (!fullscreenMode)
          this.background = null;
        actionCode = this.cursorY;
        playConfirmTone(true);
      } else {
        actionCode = 0;
      }
    }
    this.hintShown = true;
    // The previous key is kept before currentKey changes.
    cursorIndex = currentKey;
    currentKey = key;
    this.animating = true;
  }

  /**
   * Item count is the low byte of the dataTable entry. Key 1 hides one item when there is no saved
   * game. Key 54 hides one until the game is over.
   */
  private int computeSpriteFrame() {
    itemCount = (dataTable[currentKey] & 0xFF);
    if ((!hasSavedGame) && (currentKey == 1))
      itemCount--;
    if ((!gameOver) && (currentKey == 54))
      itemCount--;
    return itemCount;
  }
}
