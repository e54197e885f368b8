import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuCanvas extends FullCanvas
    implements Runnable, SoundListener
{
    public int[][] fixedCells;
    public int[][] auxGrid;
    public int remainingCells = 0;
    public int emptyCount;
    public int level = 1;
    public short[][] board;
    public static int[] bitmask = {0, 0, 0};
    public int cursorRow2;
    public int frameTimer;
    public static boolean optionEnabled;
    public byte hintLevel = -1;
    public static final int[] palette = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
            6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
            14548992, 2398040, 1074326, 12044388};
    public static long frameCount;
    public static int screenStep;
    private static long introTicks = 0L;
    private static boolean finished = false;
    public boolean hasSavedGame;
    public boolean hintShown;
    public static long lastFrameTime;
    public static boolean canvasHidden;
    private int[][] keyCombos;
    public String[] strings;
    public int loadedTextId;
    public static int previousKeys;
    public static int keyPressedMask;
    public static int heldKeys;
    public static int releasedKeys;
    public static boolean inputLocked;
    private int lockFrames;
    public static Image backgroundImage;
    public static int animStep;
    public static int gameMode;
    public static int nextState;
    public static int selectedLevel;
    public int timer;
    public static Graphics screenGraphics;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public Image background;
    public Image badgeImage;
    public static int enabledSlotsMask;
    public static int bonusCount;
    public static int rewardCount;
    public int[] cooldowns;
    public int[] bestTime;
    public int[] heights;
    public int[] colors;
    public int[] avgAccuracy;
    public int[] totals;
    public int[] counts;
    public byte cursorX;
    public byte cursorY;
    public byte optionIndex;
    public static GameFont textRenderer;
    public static GameFont fontBold;
    public static GameFont iconSheet;
    public String infoText;
    public String dialogText;
    public static boolean redrawPending;
    public static boolean soundEnabled;
    public static boolean autoPlay;
    public static boolean canPause;
    public static boolean countdownDone;
    public static boolean inGame;
    public static int levelMode;
    public static int[] menuItems;
    public static int menuId;
    public static int lastMenuId;
    public static int menuSelection;
    public static int menuParam;
    public static int menuValue;
    public static boolean boardLoaded;
    public String headerText;
    public String footer;
    public boolean redrawDialog;
    public boolean fullRedraw;
    public int currentScreen;
    public int currentScreenParam;
    public int screenOption;
    public static int cursorCol;
    public static int cursorRow;
    public short[] colX;
    public short[] rowY;
    public static int subState;
    public static int playPhase;
    public static long playTime;
    public int pendingCommand;
    public int[] candidateCounts;
    public int candidateSum;
    public int correctCount;
    public boolean autoFill;
    public boolean autoSolve;
    public static int pendingAction;
    public int chainSteps;
    public int cellCursor;
    public static long gameStartTime;
    public static int resultPanelX;
    public static int infoPanelX;
    public static int notePanelX;
    public static int panelY;
    public static int notePanelY;
    private static boolean confirmed;
    public static int currentSound;

    // true when the cell's bit is set in the 81-bit mask and the cell is still empty
    private boolean isMarkedEmpty(int col, int row)
    {
        // Cells are numbered row-major from 0 to 80 across three 32-bit words. For example, col 4
        // and row 8 give bit 76, which is bit 12 of bitmask[2].
        int bit = row * 9 + col;
        if((bitmask[bit / 32] & 1 << bit % 32) != 0 && fixedCells[col][row] == 0)
            return true;
        return false;
    }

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
        cooldowns = new int[5];
        bestTime = new int[5];
        heights = new int[5];
        colors = new int[5];
        avgAccuracy = new int[5];
        totals = new int[5];
        counts = new int[5];
        cursorX = 0;
        cursorY = 0;
        optionIndex = 0;
        headerText = new String();
        footer = new String();
        redrawDialog = true;
        currentScreen = -1;
        currentScreenParam = -1;
        colX = new short[9];
        rowY = new short[9];
        pendingCommand = 0;
        candidateCounts = new int[] {
            0, 0, 0
        };
        candidateSum = 0;
        correctCount = 0;
        autoFill = false;
        autoSolve = false;
        cellCursor = 0;
        loadFromRecord(0);
        loadFromRecord(1);
        // Starts the timer negative.
        timer = -20;
        // A stored levelMode of 0 or less becomes negative here and marks the countdown as done.
        levelMode--;
        countdownDone = levelMode < 0;
        checkSavedGame();
        resetBuffers();
    }

    public void run()
    {
        Display.getDisplay(GloftPSDK.instance).setCurrent(this);
        lastFrameTime = System.currentTimeMillis();
        gameMode = 22;
        introTicks = 0L;
        while(gameMode != -1)
        {
            if((gameMode == 7 || gameMode == 16) && playPhase == 0 && !canvasHidden)
            {
                long l;
                // Play time only grows by gaps under 2 s between frames. A longer gap, such as a
                // suspend, is not added, and the current sound is stopped instead.
                if((l = System.currentTimeMillis() - lastFrameTime) < 2000L)
                    playTime += l;
                else
                    stopSound(currentSound);
            }

            lastFrameTime = System.currentTimeMillis();
            frameCount++;
            repaint();
            serviceRepaints();
            try
            {
                // Busy-waits with yield until at least 60 ms have passed since the frame started,
                // so frame-counted delays assume about 60 ms per frame.
                while(System.currentTimeMillis() - lastFrameTime < 60L)
                    Thread.yield();
            }
            catch(Exception _ex) { }
        }

        // The loop only ends when gameMode is -1, so this always runs. Assets are released before
        // the display is cleared and the app exits.
        if(gameMode == -1)
        {
            releaseAssets();
            Display.getDisplay(GloftPSDK.instance).setCurrent(null);
        }
        GloftPSDK.exitApp();
    }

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

    public void hideNotify()
    {
        canvasHidden = true;
        // Clears key state so no key stays held while the canvas is hidden.
        keyPressedMask = 0;
        heldKeys = 0;
        if(soundEnabled && currentSound >= 0)
            stopSound(currentSound);
    }

    public void showNotify()
    {
        redrawDialog = true;
        fullRedraw = true;
        canvasHidden = false;
        screenStep = 0;
        // Locks input for the frames after returning to the foreground, so keys pressed during the
        // interruption are not taken as new presses.
        inputLocked = true;
        if(gameMode == 14 && timer > 1)
            redrawPending = true;
        lastFrameTime = System.currentTimeMillis();
        keyPressedMask = 0;
        heldKeys = 0;
        // Returning during pausable gameplay, or while in-game on screen 19, opens menu 10 instead
        // of resuming directly.
        if(gameMode == 7 && canPause || gameMode == 19 && inGame)
        {
            selectMenu(10);
            setState(10);
        }
    }

    private int loadTexts(int id)
    {
        // Returns -1 without reading when this id is already loaded, so calling it every frame
        // costs nothing. The id is recorded before loading, so a failed load is not retried for
        // the same id.
        if(loadedTextId == id)
            return -1;
        loadedTextId = id;
        try
        {
            strings = null;
            System.gc();
            DataInputStream stream;
            // Reads resource "/t<id>.dat". The first byte is the string count (0-255), followed by
            // that many UTF strings.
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

    private static Image loadBackground(int index)
    {
        Image image = null;
        try
        {
            // Index 0 creates a plain white 128x128 image and loads no file.
            if(index == 0)
            {
                Graphics graphics;
                (graphics = (image = Image.createImage(128, 128)).getGraphics()).setColor(16777215);
                graphics.fillRect(0, 0, 128, 128);
                return image;
            }
            // The decrement and the +1 cancel out, so index n > 0 loads "/bg_n.png". A failed load
            // returns null.
            if(index > 0)
                index--;
            image = Image.createImage(new StringBuffer().append("/bg_").append(index + 1).append(".png").toString());
        }
        catch(Exception e) { }
        return image;
    }

    public void keyPressed(int keyCode)
    {
        // This replaces heldKeys instead of adding to it, so only the most recently pressed key is
        // held.
        heldKeys = keyToMask(keyCode);
    }

    public void keyRepeated(int keyCode)
    {
        heldKeys |= keyToMask(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        // Only marks a release. heldKeys is cleared in updateKeys on the next frame, and the
        // released key code is not used.
        releasedKeys = heldKeys;
    }

    private void updateKeys()
    {
        if(inputLocked)
        {
            // While locked, the current keys are copied into previousKeys, so a key still held
            // when the lock ends is not seen as a new press. The lock swallows one frame and ends
            // on the next, and paint skips updateState on the locked frame.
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
        // Only bits that were not set last frame count as presses. A key held across frames
        // therefore fires once, and keyRepeated adds no new presses.
        keyPressedMask = ~previousKeys & heldKeys;
        // A release reported since the last frame clears the held state only now, after this frame
        // has seen the key. A press and release between two frames still registers once.
        if(releasedKeys != 0)
            heldKeys = 0;
        releasedKeys = 0;
        previousKeys = heldKeys;
    }

    private void releaseSoftKeys()
    {
        // The soft keys (-6 and -7) are released after every processed frame, so each one acts as
        // a single press even if no keyReleased arrives for it.
        if((heldKeys & 0x80000) != 0)
            keyReleased(-6);
        if((heldKeys & 0x100000) != 0)
            keyReleased(-7);
    }

    // maps a key code to its bit in the key masks
    private static int keyToMask(int keyCode)
    {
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
    private static byte highestBitIndex()
    {
        byte bit = 0;

        for(int mask = (keyPressedMask & 0xff80) / 128; mask != 0; mask >>= 1)
            bit++;


        return bit;
    }

    private void updateState()
    {
        try {
            switch(gameMode)
            {
                case 1: // showing Gameloft logo in splash
                    loadGameAssets();
                    introTicks++;
                    try {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 128, 128);
                        if(background == null)
                            background = Image.createImage("/gameloft.png");
                        screenGraphics.drawImage(background, 64, 64, 3);
                        // Frames are counted from run() start, so the logo stays for 21 frames, or
                        // about 1.3 s at 60 ms per frame.
                        if(introTicks > 20L)
                        {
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
                    // The timer rises by 10 per frame from below 100, so the scroll lasts 10
                    // frames when it starts at 0.
                    if(timer < 100)
                    {
                        loadGameAssets();
                        drawLevelMap();
                        timer += 10;
                    } else {
                        setState(5);
                    }
                    break;

                case 4: // show the start text screen
                    loadGameAssets();
                    timer = 0;
                    screenGraphics.setColor(palette[18]);
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    textRenderer.drawTextLines(screenGraphics, strings[119], 64, 64, 3);
                    drawSoftKeys(screenGraphics, strings[79], strings[78]);
                    // Any of the soft keys, '5' or the -5 key continues. Sound is only switched on
                    // by the left soft key, '5' or -5. The right soft key leaves soundEnabled
                    // unchanged.
                    if((keyPressedMask & 0x180810) == 0)
                        break;
                    if((keyPressedMask & 0x80810) != 0)
                    {
                        soundEnabled = true;
                    }
                    currentSound = -1;
                    heldKeys = 0;
                    keyPressedMask = 0;
                    bufferGraphics = null;
                    selectMenu(1);
                    setState(2);
                    fontBold = null;
                    System.gc();
                    break;

                case 5: // game menu screens
                    if(bufferImage != null)
                    {
                        bufferImage = null;
                        System.gc();
                    }
                    processKeyInput();
                    // Key handling may change the mode. Drawing stops here, so the menu is not
                    // drawn over the new state.
                    if(gameMode != 5)
                        break;
                    if(!boardLoaded)
                    {
                        setScreen(menuId, menuParam);
                        renderScreen();
                        break;
                    } else {
                        showSplash();
                        playSound(1);
                    }
                    break;

                case 6: // transition into gameplay
                case 11:
                    inGame = true;
                    if(timer < 100)
                    {
                        drawLevelMap();
                        // Passes true only for mode 6, so modes 6 and 11 share this transition but
                        // differ in changeState.
                        changeState(gameMode == 6);
                        timer += 10;
                    } else {
                        level = selectedLevel;
                        // After the transition, mode 6 and level 4 go to level info (state 12),
                        // except level 5, which goes straight into play with applyState(10). Mode
                        // 11 at any other level goes directly to play.
                        if(gameMode == 6 || selectedLevel == 4)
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
                    // Exact equality, so the pause menu opens only when the left soft key is the
                    // sole new press this frame.
                    if(keyPressedMask == 0x80000 && canPause)
                    {
                        lastMenuId = 0;
                        selectMenu(10);
                        setState(10);
                    }
                    updateGame();
                    if(remainingCells == 0)
                        setState(8);
                    if(autoPlay && playPhase != 1 && (keyPressedMask & 0x20000) != 0 && (playPhase != 3 || subState != 7))
                    {
                        selectMenu(18);
                        setState(10);
                    }
                    break;

                case 8:
                    hintLevel = -1;

                    if(subState == 7)
                    {
                        updateGame();
                        if(subState == 1)
                        {
                            playSound(0);
                            gameStartTime = 0L;
                        }
                    } else
                    if(subState == 1)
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
                            // Masking with 5 keeps bits 0 and 2, and the result exceeds 2 only
                            // when bit 2 is set. The badge shows on frames 4-7 of every 8.
                            if((frameCount & 5L) > 2L)
                                screenGraphics.drawImage(badgeImage, 64, 64, 3);
                        }
                        drawHeader();
                        // The prompt string is shown on frames 0-7 of every 16 and hidden on the
                        // other 8.
                        drawPrompt(null, (frameCount & 15L) > 7L ? null : strings[95], null, false);
                        if((keyPressedMask & 0x810) != 0)
                        {
                            confirmed = false;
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
                            drawInfoPanel();
                            drawMessage(background, infoText, resultPanelX, panelY);
                            String s = null;
                            if(infoText != null)
                            {
                                s = (new StringBuffer()).append("^^").append(strings[82]).append("^^^").append(strings[115]).append("^^^").append(strings[117]).toString();
                                textRenderer.setStyle(8);
                                textRenderer.drawTextEffects(screenGraphics, s, 4, 52, 20, 1);
                                textRenderer.setStyle(0);
                            }
                            drawSoftKeys(screenGraphics, null, strings[99]);
                        }
                    }
                    catch(Exception _ex) { }
                    // Level 6 skips the result drawing and goes straight to the summary.
                    if((keyPressedMask & 0x80810) != 0 || selectedLevel == 6)
                        setState(18);
                    break;

                case 10: // menu screens
                    // At level 3, menu 18 shows only a note, and any new key press returns to
                    // play.
                    if(menuId == 18 && selectedLevel == 3)
                    {
                        drawInfoPanel();
                        dialogText = strings[118];
                        drawMessage(bufferImage, null, notePanelX, panelY);
                        if(keyPressedMask != 0)
                            setState(7);
                        break;
                    }
                    processKeyInput();
                    if(gameMode != 10)
                        break;
                    if(menuId == 18)
                        drawMenu();
                    else
                    if(!(menuId == 86 || menuId == 91 || menuId == 63 || menuId == 65 || menuId == 80))
                    {
                        drawTitle();
                    } else
                    {
                        setScreen(menuId, menuParam);
                        renderScreen();
                    }
                    // Leaving the menu resets screenStep for the next screen.
                    if(gameMode != 10)
                    {
                        System.gc();
                        System.gc();
                        screenStep = 0;
                    }
                    break;

                case 12: // level info; press yes/no to continue
                    drawInfoPanel();
                    drawMessage(bufferImage, infoText, infoPanelX, panelY);
                    drawSoftKeys(screenGraphics, null, strings[99]);
                    if((keyPressedMask & 0x80810) != 0)
                        setState(7);
                    break;

                case 13: // post-game choices
                    // i is set for item 128 or when returning to state 18, and j for item 140.
                    // They choose the dialog string: 129 when i is set, otherwise 147 when j is
                    // set, otherwise 166.
                    int i = menuItems[menuId + menuSelection + 1] != 128 && nextState != 18 ? 0 : 1;
                    int j = menuItems[menuId + menuSelection + 1] == 140 ? 1 : 0;
                    int k = i == 0 ? j == 0 ? 166 : 147 : 129;
                    drawInfoPanel();
                    dialogText = strings[k];
                    drawMessage(nextState != 18 ? bufferImage : background, null, notePanelX, notePanelY);
                    drawSoftKeys(screenGraphics, strings[79], strings[78]);
                    if((keyPressedMask & 0x80810) != 0)
                    {
                        cellCursor = 0;
                        pendingAction = 0;
                        heldKeys = 0;
                        // Item 42 saves, resets and goes back to the main menu through the loading
                        // screen.
                        if(menuItems[menuId + menuSelection + 1] == 42)
                        {
                            saveToRecord(2);
                            resetGame();
                            selectMenu(1);
                            setState(5);
                            // timer = 1 makes state 14 take its first branch on the next frame,
                            // with a full-screen clip.
                            timer = 1;
                            setState(14);
                            if(selectedLevel >= 7)
                                menuSelection = 2;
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
                            autoFill = true;
                            chainSteps = 4;
                            emptyCount = 0;
                            remainingCells = 0;
                            // Restarts the same puzzle. Every cell goes back to its fixed value,
                            // and the empty cells are counted again as remaining.
                            for(int row = 0; row < 9; row++)
                            {
                                for(int col = 0; col < 9; col++)
                                {
                                    if(fixedCells[col][row] == 0)
                                        remainingCells++;
                                    // The cast through byte truncates fixed values to the byte
                                    // range before storing them as short.
                                    board[col][row] = (short)(byte)fixedCells[col][row];
                                }

                            }

                            // Clears all 81 marked-cell bits.
                            bitmask[2] = bitmask[1] = bitmask[0] = 0;
                            frameTimer = 0;
                            cursorRow2 = 0;
                            emptyCount = remainingCells;
                            setBusy(false);
                            refreshCells(cursorCol, cursorRow, true);
                            setState(7);
                            applyState(1);
                            chainSteps = 4;
                            finishSetup();
                            break;
                        }
                        break;
                    }
                    if((keyPressedMask & 0x100000) != 0)
                    {
                        pendingAction = 0;
                        heldKeys = 0;
                        if(nextState == 18)
                        {
                            setState(5);
                            selectMenu(1);
                            timer = 1;
                            setState(14);
                            if(selectedLevel >= 7)
                                menuSelection = 2;
                        } else
                        {
                            setState(10);
                        }
                    }
                    break;

                case 14: // loading text, then blinking prompt before the next state
                    if(timer <= 1)
                    {
                        // With timer 1 the whole screen is cleared. With 0 or less, only the
                        // bottom strip from y 105 with height 23 is cleared.
                        screenGraphics.setClip(0, timer != 1 ? 105 : 0, 128, timer != 1 ? 23 : 128);
                        screenGraphics.setColor(palette[18]);
                        screenGraphics.fillRect(0, 0, 128, 128);
                        textRenderer.drawTextEffects(screenGraphics, strings[120], 64, 110, 17, 0);
                        timer = 0;
                        setState(nextState);
                        inputLocked = true;
                    } else
                    {
                        if(redrawPending)
                        {
                            hintShown = false;
                            renderScreen();
                        }
                        screenGraphics.setClip(0, 105, 128, 23);
                        int i1 = 0;
                        String s1;
                        int i2;
                        // The '#' splits strings[121] into two variants. The part after '#' is
                        // used on returning from menus 63 and 73, from 80 when levelMode is 2, and
                        // from 86 when levelMode is 4. Otherwise the part before '#' is used.
                        if((i2 = (s1 = strings[121]).indexOf('#')) >= 0)
                            if(lastMenuId == 63 || lastMenuId == 73 || (levelMode == 2) && (lastMenuId == 80) || levelMode == 4 && lastMenuId == 86)
                                s1 = s1.substring(i2 + 1);
                            else
                                s1 = s1.substring(0, i2);
                        screenGraphics.setColor(palette[18]);
                        screenGraphics.fillRect(0, 107, 128, 21);
                        // The text is visible on 7 of every 15 frames, which makes it blink.
                        if(timer % 15 > 7)
                            textRenderer.drawTextEffects(screenGraphics, s1, 64, 110, 17, i1);
                        timer++;
                        // The prompt ends once the timer passes 140, then moves to nextState with
                        // input locked.
                        if(timer > 95 + 45)
                        {
                            if(lastMenuId == 80 && inGame)
                            {
                                finished = true;
                                renderBoard();
                            }
                            // Outside a game, the background image is dropped before leaving.
                            if(!inGame)
                                background = null;
                            currentScreen = -1;
                            setState(nextState);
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
                    // Confirming sets state -1, which ends the run loop and exits.
                    if((keyPressedMask & 0x80810) != 0)
                        setState(-1);
                    if((keyPressedMask & 0x100000) != 0)
                    {
                        // Cancel returns to where the dialog was opened: the in-game menu with
                        // item 6 selected, or the main menu with item 5 selected.
                        if(nextState == 10)
                        {
                            menuSelection = 6;
                            setState(10);
                            break;
                        }
                        menuSelection = 5;
                        setState(5);
                    }
                    break;

                case 16: // about screen
                    // After the first frame this returns early, since text set 1 is cached. On
                    // leaving, text set 0 is loaded again.
                    loadTexts(1);
                    drawAbout();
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
                    // Levels 3 and 4 need bits 8 and 16 of enabledSlotsMask. When the bit is
                    // clear, only a locked message is shown, and confirm returns to the menu.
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
                    // The dialog is drawn once per redrawDialog request, not every frame.
                    if(redrawDialog)
                    {
                        drawDialog(s4, s2, s6, palette[18]);
                        redrawDialog = false;
                    }
                    if((keyPressedMask & 0x80810) != 0)
                    {
                        if(flag)
                            setState(5);
                        else
                        {
                            hasSavedGame = false;
                            setState(6);
                        }
                    } else
                    if((keyPressedMask & 0x100000) != 0)
                        if(!flag)
                            setState(5);
                    break;

                case 18: // bonus and reward summary
                    // The summary shows bonuses first, then rewards. Confirming each one zeroes
                    // its count, and when both are zero the game is reset and saved before moving
                    // on.
                    if(bonusCount == 0 && rewardCount == 0)
                    {
                        resetGame();
                        saveToRecord(2);
                        // Level 5 skips the post-game choices and returns to the main menu through
                        // the loading screen.
                        if(selectedLevel == 5)
                        {
                            setState(5);
                            timer = 1;
                            setState(14);
                            selectMenu(1);
                            if(selectedLevel >= 7)
                                menuSelection = 2;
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
                    if(bonusCount > 0)
                    {
                        textRenderer.drawTextLines(screenGraphics, (new StringBuffer()).append(strings[154]).append(":^^^^").append(strings[141]).append(" ").append(bonusCount).toString(), 64, 36, 17);
                        if((keyPressedMask & 0x80810) != 0)
                        {
                            bonusCount = 0;
                            if(rewardCount > 0)
                                playSound(4);
                        }
                    } else
                    {
                        textRenderer.drawTextLines(screenGraphics, (new StringBuffer()).append(strings[155]).append(":^^^^").append(rewardCount != 1 ? strings[55] : strings[54]).toString(), 64, 36, 17);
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
                        // Each splash image stays for six frames (animStep 0-5 and 6-11) before
                        // state 1 starts.
                        if(animStep < 6)
                        {
                            animStep++;
                            backgroundImage = Image.createImage("/net.png");
                            screenGraphics.setColor(0xffffff);
                            screenGraphics.fillRect(0, 0, 128, 128);
                            screenGraphics.drawImage(backgroundImage, 64, 64, 3);
                        } else
                        if(animStep < 12)
                        {
                            animStep++;
                            backgroundImage = Image.createImage("/bbox.png");
                            screenGraphics.setColor(0xffffff);
                            screenGraphics.fillRect(0, 0, 128, 128);
                            screenGraphics.drawImage(backgroundImage, 64, 64, 3);
                        } else
                        {
                            backgroundImage = null;
                            setState(1);
                        }
                    }
                    catch(Exception _ex) { }
                    break;
            }
        } catch(Exception e) {
        }
    }

}
