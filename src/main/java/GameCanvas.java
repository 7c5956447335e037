import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that runs the game on its own thread. All game state is static, and the
 * single live canvas is kept in instance.
 */
public final class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Makes this canvas the current screen in full-screen mode and starts its run method on a new
	 * thread.
	 */
	public GameCanvas()
	{
		// Assigned before the thread starts, so code on that thread that reads instance never sees
		// null.
		instance = this;
		Display.getDisplay( GLOFTwister.getInstance() ).setCurrent( this );
		setFullScreenMode( true );
		// Started last, so the thread begins with the display already switched and full-screen
		// mode already set.
		new Thread( this ).start();
	}
	
	/**
	 * Called by the platform when the canvas becomes visible again. It clears the paused flag and
	 * restores the line spacing the current menu uses.
	 */
	public final void showNotify()
	{
		Thread.yield();
		paused = false;
		setVisibilityState( 5 );
	// The outer test lets state 2 (with delayTicks at 0) or state 1 (with bonusCount at -2)
	// through, but the selection is reset to 0 only when levelData2 is the current menu.
	if(getState()==2&&currentMenu==levelData2&&delayTicks==0||getState()==1&&bonusCount==-2){if(currentMenu==levelData2)setSelection(0,-1);}
		// Menus are matched by array identity, not content, so these checks only fire for these
		// exact static arrays. The checks run in order, and a later match overwrites lineSpacing.
		if ( getState() == 2 && currentMenu == bootMenu )
			lineSpacing = 2;
		if ( getState() == 2 && currentMenu == colOffsets )
			lineSpacing = 2;
		if ( getState() == 2 && currentMenu == blockY )
			lineSpacing = 2;
		// cellRows is the only menu that also gets spacing 2 in state 5.
		if (( getState() == 2 || getState() == 5 ) && currentMenu == cellRows )
			lineSpacing = 2;
		if ( getState() == 2 && currentMenu == cellUnits )
			lineSpacing = 2;
		if ( getState() == 2 && currentMenu == confirmMenu )
			lineSpacing = 1;
		// Matched by content: any menu whose first entry is 53 gets spacing 2. Among the tables
		// here that is highScoreMenu. The null test covers the case where no menu has been set
		// yet.
		if ( currentMenu != null && currentMenu[0] == 53 )
			lineSpacing = 2;
	}

	/**
	 * Called by the platform when the canvas is hidden. Input and per-menu state are reset so
	 * nothing stays pending while the canvas is off screen.
	 */
	public final void hideNotify()
	{
		Thread.yield();
		resetInput();
	}

	/**
	 * Only brings this canvas back to the display. No game state is reset here.
	 */
	public final void restartGame()
	{
		Display.getDisplay( GLOFTwister.getInstance() ).setCurrent( this );
	}

	/**
	 * Pauses, clears focus, pending flags and delayTicks, then applies extra per-state cleanup. It
	 * is also called from hideNotify.
	 */
	public static void resetInput()
	{
		paused = true;
		focusIndex = -1;
		// The second focus index is cleared here only in state 24. The menu branches below clear
		// it for their own menus.
		if ( getState() == 24 )
			focusIndex2 = -1;
		clearPendingFlags();
		setVisibilityState( 0 );
		delayTicks = 0;
		int i;
		// Only states 2, 5 and 4 need extra work. Every other state leaves through default.
		switch ( i = getState() )
		{
			default:
				return;
			case 2: // '\002'
			case 5: // '\005'
				// Identity comparisons: a menu rebuilt as a new array would not match here or in
				// showNotify.
				if ( currentMenu == bootMenu || currentMenu == colOffsets || currentMenu == cellUnits|| currentMenu == blockY || currentMenu == cellFlags)
					fillRow( currentMenu, 2 );
				// cellMatchIds gets row value 1 instead of 2, clears redrawNeeded and returns
				// early, so the levelData2 check below is skipped.
				if ( currentMenu == cellMatchIds )
				{
					fillRow( currentMenu, 1 );
					redrawNeeded = false;
					focusIndex2 = -1;
					return;
				}
				if ( currentMenu == levelData2 )
					focusIndex2 = -1;
				return;
			// In state 4, moveDelay is set to 2 only when input is currently allowed. Otherwise it
			// is left unchanged.
			case 4: // '\004'
				if ( isInputAllowed() )
				{
					moveDelay = 2;
					return;
				}
				// Leaves the switch and ends the method, with the same effect as the returns
				// above.
				break;
		}
	}

	/**
	 * Does nothing until records have loaded and keysEnabled is set. Otherwise it calls saveOrLoad
	 * with true.
	 */
	public static void flushPending()
	{
		if ( !recordsLoaded || !keysEnabled )
			return;
		saveOrLoad( true );
	}

	public static final int[] stepOffsets = {15, 26, 36, 46, 55};
	/**
	 * spotX and spotY are parallel: entry i of each forms one point, so both must keep eight
	 * entries.
	 */
	public static final int[] spotX = {99, 112, 30, 62, 88, 28, 62, 87};
	public static final int[] spotY = {121, 54, 40, 119, 58, 37, 65, 27};
	public static final int[] highlightColors;
	public static final int[] paletteColors;
	public static final byte[] itemOrder;
	public static final boolean[] itemEnabled;
	public static final boolean[] itemVisible;
	public static final int[] scoreLevels;
	public static final int[] alternation;
	public static int spinCount;
	public static int baseHeight;
	public static GameCanvas instance;
	public static int screenMode;
	public static boolean paused;
	public static int moveDelay;
	public static boolean soundOn;
	public static boolean vibrationOn;
	public static boolean loadingDone;
	public static Image splashImage;
	public static int loadingStep;
	public static int screenHeight;
	public static int screenWidth;
	public static int viewHeight;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static Image backImage;
	public static Graphics backGraphics;
	public static Graphics screenGraphics;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static boolean clipActive;
	public static int[] levelData2;
	public static int[] inGameMenu;
	public static int[] optionsMenu;
	public static int[] soundMenu;
	public static int[] helpMenu;
	public static int[] cellMatchIds;
	public static int[] confirmExitMenu;
	public static int[] colOffsets;
	public static int[] highScoreMenu;
	public static int[] blockY;
	public static int[] cellRows;
	public static int[] cellFlags;
	public static int[] bootMenu;
	public static int[] cellUnits;
	public static int[] confirmMenu;
	/**
	 * Holds one of the static menu tables below, or null before any menu is shown. Code compares
	 * it by reference.
	 */
	public static int[] currentMenu;
	public static int lineSpacing;
	public static byte[] inputBuffer;
	public static byte inputLength;
	public static int menuTop;
	public static int menuLeft;
	public static int menuWidth;
	public static int menuHeight;
	public static int menuScroll;
	public static int delayTicks;
	public static int menuItemCount;
	public static int menuItemHeight;
	public static int menuTitle;
	public static int[] menuStackSelection;
	/**
	 * Up to eight saved menus, with their selection and scroll kept at the same index in
	 * menuStackSelection and menuStackScroll. A depth of -1 means the stack is empty.
	 */
	public static int[][] menuStack;
	public static int[] menuStackScroll;
	public static int menuStackDepth;
	public static boolean menuChanged;
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static int menuSelection;
	public static int menuAnimTimer;
	public static int menuAnimOffset;
	public static int titleX;
	public static int titleY;
	private static boolean redrawNeeded;
	public static boolean[] stringFlags;
	public static short textPage;
	public static short textPageCount;
	public static Effect[] effects;
	public static Effect cursorEffect;
	public static Effect selectEffect;
	public static int effectCount;
	public static int effectTimer;
	public static int bonusCount;
	public static int bonusTimer;
	public static Sprite fontSprite;
	public static Sprite smallFontSprite;
	public static Sprite interfaceSprite;
	public static Sprite boardSprite;
	public static Sprite piecesSprite;
	public static Sprite iconsSprite;
	public static int fontColor;
	public static boolean fontLoaded;
	public static boolean gameLoaded;
	public static int loadStep;
	public static int loadTotal;
	public static Effect playerEffect;
	public static int round;
	public static int roundTimer;
	public static int turnTimer;
	public static int turnPlayer;
	public static int turnCount;
	public static boolean turnStarted;
	public static final int[] colorStringIds;
	public static final int[] colorBits;
	public static int spinnerAngle;
	public static int spinnerSpeed;
	public static int spinnerResult;
	public static int spinnerLimb;
	public static int spinnerColor;
	public static byte spinnerState;
	public static final int[] glyphPairs;
	public static int playerCount;
	public static int activePlayer;
	public static byte[] playerColors;
	public static byte[] playerLimbs;
	public static int moveIndex;
	public static int moveTotal;
	public static byte[] moveLimbs;
	public static byte[] moveColors;
	public static int eliminatedCount;
	public static int winner;
	public static boolean gameOver;
	public static int resultTimer;
	public static int resultX;
	public static int resultY;
	public static int resultStep;
	public static boolean resultShown;
	public static int statGames;
	public static int statWins;
	public static int statLosses;
	public static int statMoves;
	public static int statFalls;
	public static int statSpins;
	public static int statPoints;
	public static int statBest;
	public static int statStreak;
	public static int statTime;
	public static int statRounds;
	public static boolean autoSpin;
	public static boolean showHints;
	public static boolean fastMode;
	public static boolean showTutorial;
	public static byte difficultyLevel;
	public static int hintX;
	public static int hintY;
	public static int hintWidth;
	public static int hintHeight;
	public static int hintTimer;
	public static boolean hintVisible;
	public static int popupX;
	public static int popupY;
	public static int popupWidth;
	public static int popupHeight;
	public static int popupTimer;
	public static int popupType;
	public static boolean popupVisible;
	public static boolean popupClosing;
	public static int[] gridColumnX;
	public static int[] gridRowY;
	public static int gridColumns;
	public static int gridRows;
	public static int gridLeft;
	public static int gridTop;
	public static int cellWidth;
	public static int cellHeight;
	public static int[] cellX;
	public static int[] cellY;
	public static int[] cellColor;
	public static int[] cellState;
	public static int[] cellTimer;
	public static int[] cellFrame;
	public static byte[] cellOwner;
	public static byte[] cellLimb;
	public static byte[] cellMark;
	public static byte[] cellLock;
	public static int[] cellScore;
	public static int selectedCell;
	public static int[] cellTargetX;
	public static int[] cellTargetY;
	public static int[] cellSpeedX;
	public static int[] cellSpeedY;
	public static int[] cellDelay;
	public static int[] cellAnim;
	public static int cursorCellX;
	public static int cursorCellY;
	public static int[] tokenX;
	public static int[] tokenY;
	public static int[] tokenType;
	public static int tokenCount;
	public static int tokenIndex;
	public static byte[] tokenFlags;
	public static int[] starX;
	public static int[] starY;
	public static int[] sparkleFrames;
	public static int sparkleCount;
	public static int sparkleTimer;
	public static int sparkleMax;
	public static int sparkleX;
	public static int sparkleY;
	public static int shakeX;
	public static int shakeY;
	public static int shakeStep;
	public static int shakeTimer;
	public static int scrollPosX;
	public static int scrollPosY;
	public static int scrollSpeed;
	public static int scrollTarget;
	public static int scrollLimit;
	public static int[] particleX;
	public static int[] particleY;
	public static byte[] particleLife;
	public static int particleIndex;
	public static int particleCount;
	public static int particleTimer;
	public static int particleColor;
	public static int particleSpread;
	public static int particleGravity;
	public static boolean particlesOn;
	public static String messageText;
	public static int messageX;
	public static int messageY;
	public static int messageWidth;
	public static int messageHeight;
	public static int messageLines;
	public static int messageTimer;
	public static int messageScroll;
	public static int messageLineHeight;
	public static int messageColor;
	public static int messageAlign;
	public static int messageStyle;
	public static String titleText;
	public static String subtitleText;
	public static boolean titleVisible;
	public static boolean subtitleVisible;
	public static boolean textScrolling;
	public static int[] cellOrder;
	public static boolean shuffled;
	public static int shuffleIndex;
	public static int shuffleCount;
	public static int shuffleTimer;
	public static int shuffleSeed;
	public static boolean rotating;
	public static int rotateStep;
	public static int rotateAngle;
	public static int rotateTarget;
	public static int rotateTimer;
	public static int rotateFrame;
	public static int rotateDirection;
	public static boolean zoomActive;
	public static int zoomLevel;
	public static Effect[] leftEffects;
	public static Effect[] rightEffects;
	public static int animTime;
	public static int animFrame;
	public static int animX;
	public static int animY;
	public static int animWidth;
	public static int animHeight;
	public static int animSpeed;
	public static int animDelay;
	public static int animLoop;
	public static int animTarget;
	public static int animStart;
	public static int animEnd;
	public static int animStep;
	public static int animCount;
	public static int animId;
	public static boolean animDone;
	public static int fadeLevel;
	public static int fadeTarget;
	public static int fadeTimer;
	public static int fadeColor;
	public static int fadeSpeed;
	public static boolean fadeActive;
	public static int vibrationTime;
	public static byte[] recordData;
	public static boolean recordDirty;
	public static final int[] scoreGoals;
	public static final int[] timeGoals;
	public static int goalIndex;
	public static int[] bestScores;
	public static int score;
	public static int scoreDisplay;
	public static int scoreBonus;
	public static int scoreMultiplier;
	public static int scoreTimer;
	public static int scoreStep;
	public static byte scoreRank;
	public static int textCount;
	public static byte[] textData;
	public static int textPackId;
	public static byte[] textOffsets;
	public static int imagePackId;
	public static byte[] imageData;
	public static int spritePackId;
	public static byte[] spriteData;
	public static int soundPackId;
	public static byte[] soundData;
	public static int levelPackId;
	public static byte[] levelData;
	public static int packIndex;
	public static boolean packOpen;
	public static boolean packCached;
	public static int packOffset;
	public static int[] buttonX;
	public static int[] buttonY;
	public static int[] buttonWidth;
	public static int[] buttonHeight;
	public static int buttonCount;
	public static int buttonSelected;
	public static int buttonTimer;
	public static int buttonPressed;
	public static int buttonFrame;
	public static int[] buttonState;
	public static int keyCode;
	public static int keyState;
	public static int keyPressedFlags;
	public static int keyReleasedFlags;
	public static int keyHeldFlags;
	public static int keyRepeatTimer;
	public static int keyRepeatCount;
	public static int keyLastCode;
	public static int keyHoldTime;
	public static int pointerX;
	public static int pointerY;
	public static int pointerStartX;
	public static int pointerStartY;
	public static int pointerDeltaX;
	public static int pointerDeltaY;
	public static int pointerTime;
	public static int pointerAction;
	public static boolean pointerDown;
	public static int pointerButton;
	public static int pointerItem;
	public static int[] pointerHistory;
	public static int dragX;
	public static int dragY;
	public static final int[] spinPattern;
	public static int[][] levelLayouts;
	public static int[][] levelSettings;
	public static int layoutIndex;
	public static int layoutCount;
	public static boolean layoutLoaded;
	public static int tutorialStep;
	public static int tutorialTimer;
	public static int tutorialX;
	public static int tutorialY;
	public static int tutorialText;
	public static int tutorialArrow;
	public static Sprite tutorialSprite;
	public static byte[] tutorialData;
	public static int dialogId;
	public static int dialogChoice;
	public static int dialogX;
	public static int dialogY;
	public static int dialogTimer;
	public static boolean dialogOpen;
	public static int dialogResult;
	public static int dialogNext;
	public static int dialogLines;
	public static String dialogTitle;
	public static String dialogText;
	public static String dialogHint;
	public static String[] dialogLinesText;
	public static int infoX;
	public static int infoY;
	public static int infoScroll;
	public static boolean infoVisible;
	public static boolean infoReady;
	public static int creditsY;
	public static int creditsSpeed;
	public static int creditsTimer;
	public static int creditsLine;
	public static int creditsCount;
	public static int creditsHeight;
	public static short[] creditsOffsets;
	public static int effectX;
	public static int effectY;
	public static Effect[] effectPool;
	public static int effectPoolSize;
	public static int effectPoolIndex;
	public static boolean effectsPaused;
	public static int dataVersion;
	public static boolean recordsLoaded;
	public static boolean keysEnabled;
	public static int saveSlot;
	public static int saveCount;
	public static int[] saveScores;
	public static int[] saveLevels;
	public static int saveTimer;
	public static boolean musicEnabled;
	public static boolean effectsEnabled;
	public static Random random;
	public static Sprite[] spriteSheets;
	private static String resourceName;
	private static int currentSoundId;
	private static int soundVolume;
	private static int soundLoopCount;
	private static int soundPriority;
	public static int[] soundLengths;
	public static String[] soundMimeTypes;
	public static int[] soundTypes;
	public static Sprite2 soundThread;
	public static int activeSound;
	public static Player[] players;
	public static long lastTime;
	public static boolean soundAllowed;
	public static boolean vibrationAllowed;
	public static long vibratorLastVibrateTime;
	public static int frameCount;
	public static int frameTime;
	public static int frameStart;
	public static int frameElapsed;
	private static int sleepTime;
	private static int tickCount;
	public static int[] keyQueue;
	public static int keyQueueHead;
	public static int keyQueueTail;
	public static byte[][] fontWidths;
	public static short[][] fontOffsets;
	public static String fontChars;
	public static int fontIndex;
	public static int[] fontColors;
	public static byte[][] fontData;
	public static final int[] fadeColors;
	public static int[] shadeBuffer;
	public static int shadeIndex;
	public static short[] charMap;
	public static byte[] numberBuffer;
	public static final byte[] hexDigits;
	public static final byte[] separatorChars;
	public static boolean numberDirty;
	public static int numberX;
	public static int numberY;
	public static int numberWidth;
	public static int numberAlign;
	public static int numberValue;
	public static int numberDigits;
	public static String cachedText;
	public static int cachedTextWidth;
	public static int cachedTextHeight;
	public static int cachedTextColor;
	public static int[] textLineStarts;
	public static int textLineCount;
	public static int textLineIndex;
	private static int[] wrapBuffer;
	private static int wrapStart;
	private static int wrapEnd;
	private static int wrapWidth;
	private static int wrapLine;
	private static int wrapCount;
	private static boolean wrapping;
	public static int[] colorTable;
	public static final int[] limbColors;
	public static final int[] limbWidths;
	public static int[][] limbPositions;
	public static int[] limbOrder;
	public static int focusIndex;
	public static int focusIndex2;
	public static Sprite backgroundSprite;
	public static Sprite logoSprite;
	public static Sprite arrowSprite;
	public static Sprite cursorSprite;
	public static Sprite buttonSprite;
	public static Sprite[] playerSprites;
	public static Sprite spinnerSprite;
	public static Sprite[] limbSprites;
	public static Sprite shadowSprite;
	public static Sprite frameSprite;
	public static boolean spritesLoaded;
	public static int splashTimer;
	public static int splashStep;
	public static String versionText;
	private static String versionProperty;
	private static String gameName;

	static
	{
		int[] baseColors = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
		int[] accentColors = {5080069, 5080069, 12125952, 11691964, 1401774, 12194048, 14123264, 2331560};
		int[] baseColorsCopy = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
		// Colors are packed 0xRRGGBB ints. For example, 16777215 is 0xFFFFFF, which is white.
		highlightColors = new int[]{16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
		int[] blankColors = {0, 0, 0, 0, 0, 0};
		int[] highlightColorsCopy = {16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
		int[] primaryColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
		(new int[1])[0] = 0;
		int[] markerX = {94, 34, 4, 64};
		int[] iconX = {37, 64, 91, 37, 64, 91};
		int[] iconY = {42, 52, 42, 78, 88, 78};
		paletteColors = new int[]{3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827, 1817562,
				7995392, 10485760, 9453568, 13663232, 1661541, 2067874};
		int[] limbMap = {0, 2, 1, 2, 2, 1, 3, 2};
		int[] colorMap = {0, 2, 1, 1, 3, 3, 4, 4};
		int[] identityMap = {0, 1, 2, 3, 4, 5, 6, 7};
		int[] frameMap = {0, 1, 2, 1, 3, 4, 5, 6};
		// itemOrder, itemEnabled and itemVisible each hold ten entries, and the two flag tables
		// currently hold the same pattern.
		itemOrder = new byte[]{2, 3, 4, 0, 6, 7, 1, 0, 5, 0};
		itemEnabled = new boolean[]{true, true, true, true, false, true, true, false, true, false};
		itemVisible = new boolean[]{true, true, true, true, false, true, true, false, true, false};
		boolean[] slotFlags = {true, true, true, false, true, false, true, true};
		// Ascending thresholds from 0 to 120.
		scoreLevels = new int[]{0, 40, 60, 80, 120};
		alternation = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
		spinCount = 4;
		baseHeight = 48;
		screenMode = 0;
		paused = false;
		moveDelay = -1;
		soundOn = false;
		loadingDone = false;
		loadingStep = 0;
		screenWidth = 128;
		clipActive = false;
		// Menu tables. Their identity matters (see showNotify and resetInput), and a first entry
		// of 53 triggers the spacing rule in showNotify.
		levelData2 = new int[]{0, 1, 2, 4, 66, 5, 30, 6, 7, 65, 59};
		inGameMenu = new int[]{0, 1, 2, 4, 5, 30, 6, 7, 65, 59};
		optionsMenu = new int[]{2, 15, 14, 8, 9, 10, 11, 12, 13, 58, 59};
		soundMenu = new int[]{4, 16, 17, 18, 20, 22, 58, 59};
		helpMenu = new int[]{5, 23, 25, 27, 58, 59};
		cellMatchIds = new int[]{65, 32, 5, 31, 33, 34, 0, 7, 58, 59};
		confirmExitMenu = new int[]{31, 58, 30};
		colOffsets = new int[]{22, 39, 40, 58, 59};
		highScoreMenu = new int[]{53, 54, 55, 65, 59};
		blockY = new int[]{0, 42, 43, 58, 59};
		cellRows = new int[]{2, 45, 46, 58, 59};
		cellFlags = new int[]{474, 42, 65, 65};
		bootMenu = new int[]{7, 36, 37, 58, 59};
		cellUnits = new int[]{47, 48, 49, 58, 59};
		confirmMenu = new int[]{68, 51, 52, 65, 59};
		inputBuffer = new byte[20];
		inputLength = 0;
		menuTop = 0;
		delayTicks = 0;
		// All three stack arrays must stay the same length, because they are indexed by the same
		// depth.
		menuStackSelection = new int[8];
		menuStack = new int[8][];
		menuStackScroll = new int[8];
		// -1 marks an empty stack, so the first push lands at index 0.
		menuStackDepth = -1;
		leftSoftKey = 65;
		rightSoftKey = 65;
		menuSelection = -1;
		menuAnimTimer = 0;
		redrawNeeded = false;
		stringFlags = new boolean[]{false, false, false, true, true, false, false, false, false, false, false, true, false,
				false, true, true, false, false, false, false, true, true, false, false, false, false, false, false,
				false, false, true, true, true, true, false, false, true, false, true, true, true, true, true, true,
				true, true};
		textPage = 0;
		textPageCount = 0;
		effectCount = 0;
		// showNotify treats -2 as a distinct value, separate from this starting -1.
		bonusCount = -1;
		loadStep = 0;
		loadTotal = 0;
		round = 0;
		turnStarted = false;
		colorStringIds = new int[]{22, 23, 24, 25, 26, 27};
		// One bit per color, parallel to colorStringIds. The six bits OR together to at most 63.
		colorBits = new int[]{1, 2, 4, 8, 16, 32};
		spinnerState = 0;
		// Read as sixteen consecutive pairs of values.
		glyphPairs = new int[]{190, 0, 191, 216, 191, 217, 192, 178, 192, 181, 192, 184, 192, 187, 192, 176, 192, 174, 193, 8,
				193, 9, 193, 10, 193, 11, 193, 12, 193, 13, 193, 14};
		playerCount = 0;
		activePlayer = 0;
		playerColors = new byte[8];
		playerLimbs = new byte[16];
		int[] zeroScores = {0, 0, 0, 0, 0};
		moveIndex = 0;
		moveTotal = 0;
		moveLimbs = new byte[64];
		moveColors = new byte[64];
		eliminatedCount = 0;
		resultShown = false;
		statGames = 0;
		statWins = 0;
		statLosses = 0;
		statMoves = 0;
		statFalls = 0;
		statSpins = 0;
		statPoints = 0;
		statBest = 0;
		statStreak = 0;
		statTime = 0;
		statRounds = 0;
		autoSpin = false;
		showHints = false;
		fastMode = false;
		showTutorial = true;
		popupClosing = false;
		// Nine entries cover the seven columns and rows plus two more positions.
		gridColumnX = new int[9];
		gridRowY = new int[9];
		// The 7 x 7 grid gives 49 cells, which is the length of every per-cell array below.
		// Raising either dimension needs those arrays enlarged too.
		gridColumns = 7;
		gridRows = 7;
		cellX = new int[49];
		cellY = new int[49];
		cellColor = new int[49];
		cellState = new int[49];
		cellTimer = new int[49];
		cellFrame = new int[49];
		cellOwner = new byte[49];
		cellLimb = new byte[49];
		cellMark = new byte[49];
		cellLock = new byte[49];
		cellScore = new int[49];
		cellTargetX = new int[49];
		cellTargetY = new int[49];
		cellSpeedX = new int[49];
		cellSpeedY = new int[49];
		cellDelay = new int[49];
		cellAnim = new int[49];
		tokenX = new int[5];
		tokenY = new int[5];
		tokenType = new int[5];
		tokenIndex = 0;
		sparkleFrames = new int[4];
		sparkleMax = 6;
		shakeStep = 1;
		particleX = new int[32];
		particleY = new int[32];
		particleLife = new byte[32];
		particleIndex = -1;
		textScrolling = false;
		cellOrder = new int[49];
		shuffled = false;
		shuffleIndex = 0;
		shuffleCount = 0;
		rotating = false;
		rotateStep = 1;
		rotateDirection = 1;
		animTime = 0;
		animId = -1;
		animDone = false;
		fadeTimer = 0;
		fadeActive = false;
		recordDirty = false;
		// scoreGoals and timeGoals are parallel, with fifteen entries each, so goalIndex must stay
		// below 15 for both.
		scoreGoals = new int[]{500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000};
		timeGoals = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
		bestScores = new int[6];
		textPackId = -1;
		imagePackId = -1;
		spritePackId = -1;
		soundPackId = -1;
		levelPackId = -1;
		packIndex = -1;
		packOffset = 0;
		buttonX = new int[6];
		buttonY = new int[6];
		buttonWidth = new int[6];
		buttonHeight = new int[6];
		buttonState = new int[6];
		keyCode = 0;
		keyState = 0;
		keyPressedFlags = 0;
		keyReleasedFlags = 0;
		keyHeldFlags = 0;
		keyRepeatTimer = 0;
		keyRepeatCount = 0;
		keyLastCode = 0;
		keyHoldTime = 0;
		pointerX = 0;
		pointerY = 0;
		pointerStartX = 0;
		pointerStartY = 0;
		pointerDeltaX = 0;
		pointerDeltaY = 0;
		pointerTime = 0;
		pointerAction = 0;
		pointerDown = false;
		pointerButton = 0;
		pointerItem = -1;
		pointerHistory = new int[6];
		spinPattern = new int[]{2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
		// Sixteen layouts, each with one value per grid cell (49).
		levelLayouts = new int[16][49];
		levelSettings = new int[16][26];
		tutorialStep = 0;
		tutorialText = -1;
		dialogId = -1;
		dialogChoice = -1;
		dialogOpen = false;
		dialogResult = -1;
		dialogNext = -1;
		// Fixed capacity: the pool cannot hold more than 256 effects.
		effectPool = new Effect[256];
		effectPoolSize = 0;
		dataVersion = 309;
		recordsLoaded = false;
		keysEnabled = true;
		saveSlot = 0;
		saveCount = 0;
		saveScores = new int[3];
		saveLevels = new int[3];
		musicEnabled = true;
		effectsEnabled = true;
		// Created without a seed, so sequences differ from run to run.
		random = new Random();
		currentSoundId = -1;
		soundLoopCount = 0;
		soundPriority = 0;
		// soundLengths, soundTypes and players share one slot per sound id, 31 in all. activeSound
		// -1 means no sound is active.
		soundLengths = new int[31];
		// Standard MMAPI content types for tone sequences, WAV and MIDI.
		soundMimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
		soundTypes = new int[31];
		activeSound = -1;
		players = new Player[31];
		lastTime = 0L;
		soundAllowed = true;
		vibrationAllowed = true;
		vibratorLastVibrateTime = 0L;
		keyQueue = new int[32];
		keyQueueHead = 0;
		keyQueueTail = 0;
		fontWidths = new byte[2][];
		fontOffsets = new short[2][];
		fadeColors = new int[]{-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144, -671088626};
		charMap = null;
		numberBuffer = new byte[99];
		hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
		separatorChars = new byte[]{44, 46, 125, 46, 125, 46, 125, 46, 125};
		numberDirty = false;
		cachedText = null;
		wrapping = false;
		limbColors = new int[]{4325631, 16771072, 16711875, 16711680, 65280, 255, 16711680, 17663};
		limbWidths = new int[]{39, 42, 34, 30, 30, 30, 25, 40};
		// Shown until a real version string replaces it.
		versionText = "x.x.x";
		// Name of the standard application descriptor attribute that holds the MIDlet's version.
		versionProperty = "MIDlet-Version";
		gameName = "CasinoDQ";
	}
}
