import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/******************************************************
* 一个Canvas类，游戏的界面都是由它来画的
*
*******************************************************/
public final class SudokuCanvas extends FullCanvas implements Runnable, SoundListener
{
	public int[][] fixedCells;
	public int[][] solution;
	public int emptyCount;
	public int gameLevel = 1;
	public short[][] board;
	public static int[] slotValues = {0, 0, 0};
	public byte[] pendingMoves = new byte[162];
	public int cursorRow2;
	public byte[] moveHistory = new byte[81];
	public int frameTimer;
	public byte hintCell = -1;
	public static final int[] palette = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
			6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
			14548992, 2398040, 1074326, 12044388};
	public static long frameTick;
	public static int frameCount;
	public boolean reloadImage;
	public boolean dirty2;
	public boolean soundOn = true;
	public String[] strings;
	public int menuIndex;
	public static int keyPressedMask;
	public static boolean fullRedraw;
	public static Image backgroundImage;
	public static int pressedKey;
	public static int menuState;
	public static int prevState;
	public static int actionCode3;
	public int cellX;
	public int cellY;
	public static Graphics screenGraphics;
	public static Image bufferImage;
	public static Graphics screenGraphics2;
	public Image background;
	public static int enabledSlotsMask;
	public static int bonusMask;
	public static int stateTimer;
	public int[] cooldowns;
	public byte cursorX;
	public byte cursorY;
	public static byte levelIndex;
	public byte hintLevel;
	public static BitmapFont fontLarge;
	public static BitmapFont textRenderer;
	public static BitmapFont fontSmall;
	public static BitmapFont fontBold;
	public static BitmapFont iconSheet;
	public static AnimatedSprite boardRenderer;
	public static BitmapFont animator;
	public String dialogText;
	public static boolean hasGrid;
	public static boolean gameOver;
	public static boolean autoPlay;
	public static boolean autoFill;
	public static boolean hasContinue;
	public static boolean inLoad;
	public static int optionValue;
	public static int[] dataTable;
	public static int currentKey;
	public static int tickCount;
	public static int cursorIndex;
	public static int itemCount;
	public boolean textOnly;
	public String title;
	public String footerText;
	public String[] menuItems;
	public String[] menuValues;
	public boolean animating;
	public int currentScreen;
	public int currentScreenParam;
	public int hintCount;
	public short[][] answerBoard;
	public short[][] initialBoard;
	public static int cursorCol;
	public static int cursorRow;
	public int moveCount;
	public byte inputRow;
	public byte inputCol;
	public int changedRow;
	public int changedCol;
	public int bestScore;
	public byte dragState;
	public short[] colX;
	public short[] rowY;
	public static int gameMode;
	public int page;
	public static int score;
	public static int actionPhase;
	public static long deadline;
	public int undoDepth;
	public int[] candidateCounts;
	public int candidateSum;
	public int correctCount;
	public boolean autoFill2;
	public boolean autoSolve;
	public static final int[] commandTable;
	public boolean hintShown2;
	public boolean newGameRequested;
	public static int scrollPos;
	public static int scrollMax;
	public boolean autosaveDue;
	public int chainSteps;
	public int cellCursor;
	public int dragStartX;
	public int dragStartY;
	public int dragDelta;
	public static long gameStartTime;
	public static int MODE_EASY;
	public long elapsedMillis;
	private static int[] cachedPixels;
	private static int[] cachedRows;
	private static int[] cachedCols;
	private static int[] cachedBoxes;
	private static byte[] rawBuffer;
	private static boolean confirmed;
	public static long lastActivityMillis;
	
	/*** 画菜单类画面：背景图、列表、标题和软键
    */
	
	private void drawMenuScreen()
	{
		// 当前关卡未解锁
		boolean locked = ( ( 1 << currentScreenParam ) & enabledSlotsMask ) == 0 && currentScreen == 73;
		int footerY = textOnly ? 27 : 110;
		if( animating )
		{
			screenGraphics.setClip( 0, 0, 128, 128 );
			if( currentScreen == 73 && !locked || currentScreen == 80 || currentScreen == 65 )
			{
				if( currentScreen == 73 && reloadImage )
					background = null;
				try
				{
					if( background == null )
					{
						choosePage();
						background = loadPageImage( currentScreen != 73 ? page : currentScreenParam );
						fullRedraw = true;
					}
					System.gc();
					if( currentScreen == 65 )
					{
						// levelIndex is restored after applyLevel, so previewing a level does not
						// change the selected one.
						byte savedLevel = levelIndex;
						if( reloadImage )
							applyLevel( (byte)currentScreenParam );
						levelIndex = savedLevel;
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
				drawBoard();
			else if( currentScreen == 80 )
				drawBoard();
			else if( menuItems != null )
			{
				if( scrollMax > 0 )
				{
					// 滚动条
					screenGraphics.setClip( 0, 46 - ( currentScreen != 63 && currentScreen != 32 ? 0 : 3 ), 128, 57 + ( currentScreen != 63 && currentScreen != 32 ? 0 : 3 ) );
					screenGraphics.setColor( palette[16] );
					screenGraphics.drawLine( 125, 46, 125, 99 );
					// Maps scrollPos 0..scrollMax onto a 0..40 pixel offset. With a 13 pixel thumb
					// the bottom edge reaches at most 46+40+13 = 99, the end of the track line.
					screenGraphics.drawRect( 124, 46 + scrollPos * 40 / scrollMax, 2, 13 );
				}
				for( int i = 0; i < menuItems.length; i++ )
				{
					// Screen 32 adds i*10 twice, so its items are 20 pixels apart instead of 10.
					textRenderer.drawTextLines( screenGraphics, menuItems[i], currentScreen != 86 && currentScreen != 91 ? 9 : 64, 46 - scrollPos + ( currentScreen == 32 ? i * 10 : 0 ) + i * 10,
							( currentScreen != 86 && currentScreen != 91 ? 4 : 1 ) | 0x10 );
					if( menuValues != null )
						textRenderer.drawTextEffects( screenGraphics, menuValues[i], 119, 46 - scrollPos + ( currentScreen == 32 ? i * 10 : 0 ) + i * 10, 24, 0 );
				}
			}
			screenGraphics.setClip( 0, 0, 128, 128 );
			if( !textOnly )
			{
				screenGraphics.setClip( 0, 19, 128, 85 );
				int offset = 0;
				drawOverlay( screenGraphics );
				if( currentScreenParam == hintLevel - 1 && currentScreen == 73 )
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
			textRenderer.drawTextEffects( screenGraphics, title, 64, 3, 5, 0 );
			screenGraphics.setColor( 16777215 );
			// The left soft key is hidden on screens 32 and 61 and on a locked level.
			drawSoftKeys( screenGraphics, strings[100], currentScreen != 32 && currentScreen != 61 && !locked ? strings[99] : null );
			fullRedraw = true;
			animating = false;
			reloadImage = false;
		}
		if( currentScreen == 73 && locked )
		{
			screenGraphics.setColor( palette[18] );
			screenGraphics.fillRect( 0, 19, 128, 86 );
			iconSheet.drawGlyph( screenGraphics, 74, 58, 43 );
			// 闪烁提示
			if( frameTick % 24L > 7L )
				textRenderer.drawTextLines( screenGraphics, strings[147 + currentScreenParam], 64, 49, 17 );
		}
		if( footerText != null )
			textRenderer.drawTextEffects( screenGraphics, footerText, 64, footerY - 3, 17, 0 );
		if( footerText != null )
		{
			screenGraphics.setColor( palette[18] );
			screenGraphics.fillRect( 10, footerY, 7, 7 );
			screenGraphics.fillRect( 114, footerY, 7, 7 );
			screenGraphics.setClip( 0, 0, 128, 128 );
			// Cycles glyphs 60, 61 and 62, each held for two ticks.
			iconSheet.drawGlyph( screenGraphics, 60 + (int)frameTick % 6 / 2, 64, footerY );
		}
	}
    
    private void drawSoftKeys( Graphics g, String rightLabel, String leftLabel )
		{
			textRenderer.setPalette(0);
		if( leftLabel != null )
		{
			// A label equal to strings[99] or strings[100] is drawn as an icon glyph. Any other
			// label is drawn as text.
			if( leftLabel.equals( strings[ 99 ] ) )
				iconSheet.drawGlyph( g, 76, 10, 127 );
			else if( leftLabel.equals( strings[ 100 ] ) )
				iconSheet.drawGlyph( g, 75, 10, 127 );
			else
				textRenderer.drawTextEffects( g, leftLabel, 2, 121, 36, 0 );
		}
		if( rightLabel != null )
		{
			if( rightLabel.equals( strings[ 99 ] ) )
				iconSheet.drawGlyph( g, 76, 126, 127 );
			else if( rightLabel.equals( strings[ 100 ] ) )
				iconSheet.drawGlyph( g, 75, 126, 127 );
			else
				textRenderer.drawTextEffects( g, rightLabel, 128, 121, 40, 0 );
		}
	}
    
    /*** 画进入MAINMENU前显示的logo
    */
    
    
	private void showSplash()
	{
		// The animation is only set up once, so later frames do not restart it.
		if( boardRenderer.animation != 10 )
		{
			boardRenderer.setAnimation( 10 );
			boardRenderer.looping = true;
			boardRenderer.setPosition( 64, 90 );
			
		}
		computeSpriteFrame();
			
		try
		{
			if(animating) 
			{
				if( background == null ){
					background = Image.createImage("/splash.png");
					System.gc();
					fullRedraw = true;
				}
			}
		} catch( Exception localException25 ) { }
		
		if( fontBold.variant != 0 )
		{
			fontBold.setPalette( 11 );
			fontBold.setShadow( 0 );
			fontBold.setStyle( 1 );
			fullRedraw = true;
		}
		screenGraphics.setColor( palette[18] );
		screenGraphics.setClip( 0, 0, 128, 128 );
		screenGraphics.fillRect( 0, 0, 128, 128 );
		screenGraphics.drawImage( background, 0, 0, 20 );
		try
		{
			// Logo
			backgroundImage = null;
			backgroundImage = Image.createImage("/gameloft1.png");
			screenGraphics.setClip( 0, 118, 128, 10 );
			screenGraphics.fillRect( 0, 118, 128, 10 );
			screenGraphics.drawImage( backgroundImage, 25, 118, 20 );
			screenGraphics.setColor( 16730112 );
		}
		catch (Exception localException)
		{
		   System.out.println(localException);
		}
		
		screenGraphics.setClip( 0, 71, 128, 44 );
		
		int newValue;
		
		if( ( keyPressedMask & 0x101 ) != 0 && hintCount == 0 )  hintCount = -4;
		if( ( keyPressedMask & 0x4002 ) != 0  && hintCount == 0 ) hintCount = 4;
		
		// The highlight only moves ahead of cursorIndex during the first frame of a slide, while
		// |hintCount| is still above 2.
		if( hintCount > 2 ) newValue = cursorIndex - 1;
		else if( hintCount < -2 ) newValue = cursorIndex + 1;
		else newValue = cursorIndex;
		
		for( int i = -1; i < 2; i++ )
		{
			int strIndex,
			yPos ;
			BitmapFont font;
			Graphics g = screenGraphics;
			String s;
			
			font = ( i == ( newValue - cursorIndex ) ) ? textRenderer : fontBold;
			if( i == ( newValue - cursorIndex ) ) font.setPalette( 0 );
			
			// Adding itemCount keeps the index non-negative for the row above the selection:
			// itemCount 5, cursorIndex 0, i -1 gives 4. The table entry is read as an unsigned
			// byte.
			strIndex = dataTable[ currentKey + 1 + ( itemCount + i + cursorIndex ) % itemCount ] & 0xff;
			s = strings[ strIndex ];
			
			if( currentKey == 47 && ( strIndex == 133 ) ) s += ": " + ( hasGrid ? strings[ 134 ] : strings[ 135 ] );
			
			yPos = 90 + hintCount + ( i * 14 ) - (i>0?1:0) - 3 ;
			
			font.drawTextEffects( g, s, 64, yPos, 3, 2 );
			if( i == ( newValue - cursorIndex ) ) font.drawTextEffects( g, s, 64, yPos, 3, 0 );
			
			// Item 54 shows the lock icon while bit 3 of enabledSlotsMask is clear, and item 55
			// while bit 4 is clear.
			if( i == ( newValue - cursorIndex ) && ( strIndex == 54 && ( enabledSlotsMask & ( 1 << 3 ) ) == 0 || strIndex == 55 && ( enabledSlotsMask & ( 1 << 4 ) ) == 0 ) )
				iconSheet.drawGlyph( screenGraphics, 10 + 64, 9, yPos - 3 );
		}
		
		textRenderer.setPalette( 0 );
		screenGraphics.setClip( 0, 0, 128, 128 );
		boardRenderer.draw( 0, 0, 0, true );
		// Halving decays the slide offset to zero in three frames: 4, 2, 1, 0 or -4, -2, -1, 0,
		// since integer division truncates toward zero. A new key only starts a slide once the
		// offset is back to 0.
		hintCount /= 2;
		drawSoftKeys( screenGraphics, currentKey == 1 ? null : strings[ 100 ], strings[ 99 ] );
		
		animating = false;
	}
	
	private void drawDialog( String content, String leftLabel, String rightLabel, int overlayColor )
	{
		screenGraphics.setColor( palette[18] );
		screenGraphics.setClip( 0, 0, 128, 128 );
		screenGraphics.fillRect( 0, 0, 128, 128 );
		screenGraphics.drawImage( background, 0, 0, 20 );
		
		screenGraphics.setColor(0);
		// Black lines on every second row dim the background behind the dialog.
		for(int i = 0;i <= 128;i+= 2)
			screenGraphics.drawLine(0, i, 128, i);
		drawBand( 46, 46 + 26, overlayColor );
		if(content != null)
		textRenderer.drawTextLines( screenGraphics, content, 64, 51, 17 );
		if( leftLabel != null ) textRenderer.drawTextEffects( screenGraphics, leftLabel, 2, 111, 36, 0 );
		if( rightLabel != null ) textRenderer.drawTextEffects( screenGraphics, rightLabel, 127, 111, 40, 0 );
	}
	
	private void drawBoard()
	{
		Graphics gfx = screenGraphics;
		short[][] tempBoard = board;
		// drawCellAt is made to read initialBoard for the preview. The live board is put back at
		// the end.
		board = initialBoard;
		gfx.setClip( 0, 18, 128, 87 );
		byte oldLevel = ((byte)cursorY);
		// On screen 80 the preview is drawn with cursorY set to the screen parameter. cursorY and
		// the soundOn value derived from it are restored after the loop.
		if( currentScreen == 80 )
		{
			cursorY = (byte)currentScreenParam;
			
			dirty2 = true;
			soundOn = (cursorY%3==0);
		}
		for( int row = 0; row < 9; row++ ) {
			for( int col = 0; col < 9; col++ )
				drawCellAt( gfx, row, col,( initialBoard[ row ][ col ] > 0 ? ( answerBoard[ row ][ col ] > 0 ? 1 : initialBoard[ row ][ col ] != ( answerBoard[ row ][ col ] & 0x1f ) ? 5 : 2 ) : 0 ),true );
		}
		if( currentScreen == 80 )
		{
			cursorY = (byte)oldLevel;
		
			dirty2 = true;
			soundOn = (cursorY%3==0);
		}
		board = tempBoard;
	}
  
	private void updateGame() {
		if( ( keyPressedMask & 0x100000 ) != 0 && cellCursor != 0 && ( gameMode == 1 || ( gameMode == 3 && actionPhase != 1 ) || gameMode == 8 ) ) {
                        if( autoFill && chainSteps != 0x04 )
			{
				chainSteps = 0x04;
				commitMove();
			}
			chainSteps = 0x04;
			setFlag(cursorCol, cursorRow, false);
			cursorCol = dragStartX;
			cursorRow = dragStartY;
			setFlag(cursorCol, cursorRow, true);
			// The current cell value and the drag marker are kept before the cursor moves back,
			// because the lines below overwrite both.
			int savedDelta = dragDelta;
			int savedChain = cellCursor;
			dragDelta = board[cursorCol][cursorRow];
			cellCursor = 2 - 1;
			// A negative value is written over a cleared cell. The first setCell2 call resets the
			// cell to 0 before the negative value goes in.
			if( savedDelta < 0 ) setCell2( dragStartX, dragStartY, 0 );
			setCell2( dragStartX, dragStartY, savedDelta );
			// A marker of 1 before the undo becomes 2 after it.
			if( savedChain == (2 - 1) ) cellCursor = (2 - 1) + 1;
			applyState(savedDelta < 0 ? 1 : 8 );
			sendAction( 0, true );
		} else {
			if( gameMode == 10 && commandTable[ cellY ] >= 0 ) applyBonus();
			refreshBoard();
			if( actionCode3 == 5 ) runPendingCommand();
			refreshScore();
		}
		if( ( keyPressedMask & 0x40000 ) != 0 && autoFill ) commitMove();
		if( gameMode != 9 && gameMode != 10 ) saveGame();
		if( actionCode3 == 5 && gameMode == 10 ) playAutoSolve();
		updateTimer();
		if(gameMode != 9 && gameMode != 10 && !(gameMode == 1 && menuState == 8 ))updateHud();
		
		if( keyPressedMask != 0 )  //keyboard activity
		{
			lastActivityMillis = deadline;
		}
		else
		{
			// Idle time in whole seconds. An autosave happens only after 6 or more seconds without
			// keys, and only if a change is pending. Resetting the mark spaces repeated saves the
			// same way.
			long deltaTime = deadline - lastActivityMillis;
			
			deltaTime = deltaTime / 1000;
            
			if( deltaTime <= 5 )	return;
			
			if( !autosaveDue )	return;
			
			lastActivityMillis = deadline;
			
			saveToRecord(2);
			autosaveDue = false;
		}
	}
	
	private void dispatchCommand( int command )
	{
		switch( command )
		{
			case 18:
			case 10:
				// Restores a 121 by 33 pixel band (8 + 3*8 + 1) from the back buffer around the
				// board origin.
				screenGraphics.setClip( colX[ 0 ] - 4, rowY[ 0 ] - 4, 121, 8 + 3 * 8 + 1 );
				screenGraphics.drawImage( bufferImage, 0, 0, 20 );
				screenGraphics.setClip( 0, 0, 128, 128 );
				break;
			case 3:
				screenGraphics.setClip( colX[0] - 4, rowY[0] - 4, 44, 44 );
				screenGraphics.drawImage( bufferImage, 0, 0, 20 );
				screenGraphics.setClip( 0, 0, 128, 128 );
				drawCells( 0, 0, 9 - 1, 9 - 1, 0, false, MODE_EASY );
				elapsedMillis = deadline;
				break;
			case 39:
				// The second trigger goes on to command 37. The return skips the cellY update
				// below, so cellY keeps the value the nested call wrote.
				if( hintShown2 ) {
			        dispatchCommand( 37 );
					return;
				}
				hintShown2 = true;
				break;
			case 40:
				if( cellY == 39 ) {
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
				elapsedMillis = deadline;
				break;
			case 43:
				resetView( null, null, null, true ); applyState( 1 );
				break;
			case 37:
				resetView( null, null, null, true ); applyState( 1 );
				break;
				
			case 22:
				setCell2( 2, 2, 1 );
				drawCellAt( screenGraphics2, 2, 2, 2, false );
				break;
				
			case 29:
				setCell2( 0, 1, 9 );
				drawCellAt( screenGraphics2, 0, 1, 2, false );
				break;
				
			case 26:
				setCell2( 1, 2, 2 );
				drawCellAt( screenGraphics2, 1, 2, 2, false );
				break;
				
			case 47:
				deadline = 0;
				break;
				
			case 34:
				sendAction( 0, true );
				setFlag( cursorCol, cursorRow, true );
				applyState( 1 );
				break;
		}
		cellY = command;
	}
	
	private void runPendingCommand() {
		// commandTable is indexed by cellY, so ids above 47 do nothing here.
		if(  cellY > 47 )
		return;
		int entry = commandTable[cellY];
		int labelIdx = entry & 0xff;
		int altIdx = ( entry & 0xff00 ) >> 8;
		// An entry of -1 means no dialog text. Otherwise the low byte is the label string and the
		// second byte an alternative label.
		dialogText = entry == -1 ? null : strings[labelIdx];
		
		if( null != dialogText && newGameRequested ) {
			scrollPos = 0;
			newGameRequested = false;
		}
		
		switch( cellY )
		{
			case 43: if( gameMode == 1 && ( cursorCol > 2 || cursorRow > 2 ) ) { dispatchCommand( cellY + 1 ); applyState( 10 ); } break;
			case 34: if( gameMode == 1 && cursorCol == 0 && cursorRow == 0 ) { dispatchCommand( cellY + 1 ); applyState( 10 ); } break;
			case 37: if( cursorCol != 0 || cursorRow != 0 || gameMode == 2 ) { inputCol = (byte)( inputRow = (byte)( cursorRow = (byte)( cursorCol = 0 ) ) ); gameMode = 1; } if( gameMode == 10 ) { if(board[cursorCol][cursorRow] != solution[cursorCol][cursorRow]) dispatchCommand( cellY + 1 ); else dispatchCommand( 40 ); } break;
			case 38: if(keyPressedMask!=0 && gameMode == 10 && board[cursorCol][cursorRow] != solution[cursorCol][cursorRow]) { dispatchCommand( 37 ); newGameRequested = true; } break;
			case 36: if( cursorX == 0 ) dialogText = strings[ altIdx ]; break;
			case 33: if( cursorX == 0 ) dialogText = strings[ altIdx ]; break;
		}
		// Commands below 44 drop the saved drag position.
		if(cellY < 44) cellCursor = 0;
	}
	
	private void choosePage()
	{
		// A loaded game with no hint level always shows page 0, and a hint level n shows page n-1.
		// Only otherwise is a page picked at random.
		if( inLoad && hintLevel == 0 )
		{
			page = 0; return;
		}
		if( hintLevel > 0 ) { page = hintLevel - 1; return; }
		int previous = page;
		page = nextRandom( 3 );
		// 随机页不可用时依次尝试下一页
		while( page == previous || ( ( 1 << page ) & enabledSlotsMask ) == 0 )
		{
			previous = page;
			page = ( previous + 1 ) % 3;
		}
	}
	
	/**
	* 状态切换发生时被调用的函数，在这儿获取数据并初始化参数。
	*/
	
	private void changeState( boolean newGame )
	{
		try {
			System.gc();
			switch( cellX )
			{
				case 10: resetGame(); deadline = 0; if( newGame ) {
						if(actionCode3 != 5 && actionCode3 != 6) saveToRecord(2);
						generatePuzzle( actionCode3 );
						bestScore = -10000;
						// Clears all three words of the per-cell bit set that setCell2 uses to
						// count first correct entries.
						undoDepth = 0; candidateCounts[0] = 0; candidateCounts[1] = 0; candidateCounts[2] = 0; correctCount = 0; deadline = 0; candidateSum = emptyCount;
						int initScore;
						switch(actionCode3)
						{
							case 0x01: initScore = 20; break;
							case 0x02: initScore = 10; break;
							case 0x03: initScore = 0; break;
							case 0x05:
								score = 100;
							default: initScore = 40; break;
						}
						score = initScore;
						// Counts games started for modes 0..4 and saves that record at once.
						if( actionCode3 <= 4 ) { cooldowns[actionCode3]++; saveToRecord(3); }
					} else {
						loadFromRecord(2);
					}
					gameOver = true;
					// Modes 3, 5, 6 and 7 start with gameOver cleared.
					autoFill2 = true; hintCell = (byte)-1; if( actionCode3 == 6 || actionCode3 == 3 || actionCode3 == 5 || actionCode3 == 7 ) gameOver = false; break;
				case 20: animator.setShadow( 0 ); break;
				case 40: break;
				case 50:
				{
					// Mode 5 starts the cursor at the centre cell (4,4), the others at (0,0).
					cursorCol = cursorRow = actionCode3 == 5 ? 4 : 0;
					boolean autoFill1 = false;
					if(actionCode3 == 5) { autoPlay = autoFill1 = false; autoFill = false; applyState( 10 ); }
					else
					{
						if(actionCode3 == 6) { autoFill1 = false; autoPlay = true; }
						else { autoFill1 = true; autoPlay = (actionCode3 != 3); }
						autoFill = autoFill1;
					}
				
					choosePage(); inLoad = false;
					background = null;
					System.gc();
				}
				break;
				case 30: fontSmall.setShadow( 0 ); textRenderer.setShadow( 0 ); fontBold.setPalette( 8 ); fontBold.setStyle( 0 ); break;
				case 90: saveGame(); applyState( 1 ); System.gc(); break;
				default: break; }
		} catch( Exception localException2 ) { }
	}
	
	/*** 清空一局游戏的状态
    */
	
	private void resetGame()
	{
		hintShown2 = false; confirmed = false; hasContinue = true;
		cellCursor = 0; chainSteps = 0x04; candidateSum = 0; score = 0; gameStartTime = 0; tickCount = 0;
		screenGraphics2 = null; currentScreen = -1; bufferImage = null;
		inputCol = (byte)(inputRow = (byte)(actionPhase = 0)); cachedPixels = cachedRows = cachedCols = cachedBoxes = null; rawBuffer = null;
		clearBoard(); System.gc();
	}
	
	/*** 更改游戏中格子的数字，数字的变化是经由游戏逻辑判断后经由这个函数改变的。
	* 这儿记录了这次操作的坐标和值，以用于在绘图中分格子地刷屏。
	* @param row 改变的行
	* @param col 改变的列
	* @param value 改变成的值
	*/
	
	private void setCell2( int row, int col, int value )
	{
		bestScore = value;
		changedRow = row;
		changedCol = col;
		// Only negative values are written to the board here, before the branch below reads it.
		if(value<0) board[row][col] = (short)value;
		if( chainSteps == 0x04 && value != 0 )
		{
			int index = row * 9 + col;
			// Each cell has one bit in candidateCounts: index = row*9+col (0..80), word index/32,
			// bit index%32, so three words are used; row 4, col 5 gives 41, i.e. word 1, bit 9.
			// correctCount only grows the first time a cell gets its solution value.
			if( solution[row][col] == value && ( candidateCounts[ index / 32 ] & ( 1 << ( index % 32 ) ) ) == 0 ) correctCount++;
			candidateCounts[ index / 32 ] |= ( 1 << ( index % 32 ) );
		}
		// While a chain step other than 4 is active and the cell is empty or negative, the value
		// goes through adjustCell. Otherwise it is set directly.
		if(chainSteps != 4 && board[row][col]<=0)
		{
			adjustCell(row, col, value, chainSteps);
		}
		else
		{
			setCell(changedRow, changedCol, value);
		}
		autosaveDue = true; autoSolve = true;
	}
	
	private void revealCell( int row, int col )
	{
		setCell2( row, col, (byte)solution[row][col] );
		fixedCells[row][col] = solution[row][col];
	}
	
 	private void applyState( int state )
	{
		switch(state)
		{
		 	case 1:
				if(autoSolve)
				{
                                    autoSolve = false; autoFill2 =true;
				}
				if( gameMode == 8 ) {
					if(actionCode3 == 5 && cellY == 37 && board[cursorCol][cursorRow] != 0){
						saveGame();
						applyState( 10 );
						return;
					}
					// count is read once, so the loop covers only the moves pending at the start.
					// Even bytes of pendingMoves (162 = 81 pairs) are copied into moveHistory at
					// frameTimer.
					for( int idx = 0, count = cursorRow2; idx < count; ++idx ) {
						moveHistory[ frameTimer++ ] = pendingMoves[ idx * 2 ];
						removeUndo( idx );
					}
				} else if( ( gameMode == 7 && menuState != 8 ) || actionPhase == 1 ) {
					if( actionPhase == 1 ) chainSteps = 4;
					commitMove();
				}
				actionPhase = 0;
				dragState = (byte)5;
				inputCol = (byte)(inputRow = 0);
				break;
			case 8:
				gameStartTime = 0;
				if( chainSteps <= 2 ) {
					chainSteps++; applyState( 3 );
					return;
				}
				// commitMove is called while chainSteps is 4, then chainSteps goes back to 3, so
				// the chain stays at its last step.
				if(chainSteps == 3){
					chainSteps = 4;
					commitMove();
					chainSteps = 3;
				}
				break;
			case 7:
				inputCol = (byte)(inputRow = 0); moveCount = 1; chainSteps = 4;
			break;
			case 2:
			{
				if(actionCode3 == 5 && ( cellY == 33 || cellY == 32 )){
					cursorRow = (cursorCol = (inputCol = (inputRow = 0)));
					return;			 
				}				 
				moveCount = 3; 
			}
			break;
			case 3:
				if(actionCode3 == 5 && cellY == 34){
					keyPressedMask = 0; 
					dispatchCommand( cellY - 1 );
					applyState( 10 );
					return;
				}
				sendAction( cursorX == 2 ? 8 : 9, true );
			break;
			case 10:frameCount = 0;
			break;
		}
		// Cases that return early skip this line. The mode is then whatever a nested applyState
		// call set.
		gameMode = state;
	}
	
	/*** 记住当前光标格子，用于撤销拖动
    */
	
	private void saveSelection()
	{
		// A drag start is only recorded when no chain step is in progress (chainSteps 4 or 0).
		// cellCursor 1 marks it as saved.
		if(chainSteps != 4
				&& chainSteps != 0) return;
		cellCursor = 2 - 1;
		dragStartX = cursorCol;
		dragStartY = cursorRow;
		dragDelta = board[cursorCol][cursorRow];
	}
	
}
