import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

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
	 * resets the selected row of some menus.
	 */
	public final void showNotify()
	{
		Thread.yield();
		paused = false;
		clearInput( 5 );
	// The outer test lets state 2 (with delayTicks at 0) or state 1 (with loadProgress at -2)
	// through, but sound 0 is played only when mainMenu is the current menu.
	if(getState()==2&&currentMenu==mainMenu&&delayTicks==0||getState()==1&&loadProgress==-2){if(currentMenu==mainMenu)playSoundEx(0,-1);}
		// Menus are matched by array identity, not content, so these checks only fire for these
		// exact static arrays. The checks run in order, and a later match overwrites selectedRow.
		if ( getState() == 2 && currentMenu == exitConfirmMenu )
			selectedRow = 2;
		if ( getState() == 2 && currentMenu == resetConfirmMenu )
			selectedRow = 2;
		if ( getState() == 2 && currentMenu == quitToMainConfirmMenu )
			selectedRow = 2;
		// quitToModesConfirmMenu is the only menu that also gets row 2 in state 5.
		if (( getState() == 2 || getState() == 5 ) && currentMenu == quitToModesConfirmMenu )
			selectedRow = 2;
		if ( getState() == 2 && currentMenu == restartConfirmMenu )
			selectedRow = 2;
		if ( getState() == 2 && currentMenu == levelFailedMenu )
			selectedRow = 1;
		// Matched by content: any menu whose first entry is 53 gets row 2. Among the tables
		// here that is soundPromptMenu. The null test covers the case where no menu has been set
		// yet.
		if ( currentMenu != null && currentMenu[0] == 53 )
			selectedRow = 2;
	}

	/**
	 * Called by the platform when the canvas is hidden. Input and per-menu state are reset so
	 * nothing stays pending while the canvas is off screen.
	 */
	public final void hideNotify()
	{
		Thread.yield();
		pauseGame();
	}

	/**
	 * Only brings this canvas back to the display. No game state is reset here.
	 */
	public final void showCanvas()
	{
		Display.getDisplay( GLOFTwister.getInstance() ).setCurrent( this );
	}

	/**
	 * Pauses, requests a repaint, stops sounds, clears input and delayTicks, then applies extra
	 * per-state cleanup. It is also called from hideNotify.
	 */
	public static void pauseGame()
	{
		paused = true;
		blitPending = -1;
		// A rebuild is requested here only in state 24. The menu branches below request it for
		// their own menus.
		if ( getState() == 24 )
			rebuildPending = -1;
		stopAllSounds();
		clearInput( 0 );
		delayTicks = 0;
		// Only states 2, 5 and 4 need extra work. Every other state leaves through default.
		switch ( getState() )
		{
			default:
				return;
			case 2:
			case 5:
				// Identity comparisons: a menu rebuilt as a new array would not match here or in
				// showNotify.
				if ( currentMenu == exitConfirmMenu || currentMenu == resetConfirmMenu || currentMenu == restartConfirmMenu|| currentMenu == quitToMainConfirmMenu || currentMenu == adventureEndMenu)
					openMenu( currentMenu, 2 );
				// pauseMenu gets row value 1 instead of 2, clears menuSnapshotValid and returns
				// early, so the mainMenu check below is skipped.
				if ( currentMenu == pauseMenu )
				{
					openMenu( currentMenu, 1 );
					menuSnapshotValid = false;
					rebuildPending = -1;
					return;
				}
				if ( currentMenu == mainMenu )
					rebuildPending = -1;
				return;
			// In state 4, pauseDelay is set to 2 only when input is currently allowed. Otherwise it
			// is left unchanged.
			case 4:
				if ( isInputAllowed() )
				{
					pauseDelay = 2;
					return;
				}
				// Leaves the switch and ends the method, with the same effect as the returns
				// above.
				break;
		}
	}

	/**
	 * Does nothing until records have loaded and resumeAvailable is set. Otherwise it calls saveOrLoad
	 * with true.
	 */
	public static void saveProgress()
	{
		if ( !recordsLoaded || !resumeAvailable )
			return;
		saveOrLoad( true );
	}

	/**
	 * Horizontal pixel positions of the five indicator slots drawn by drawIndicators, one entry per
	 * slot; also the points for the gem bonus, indexed by gem index 0..4.
	 */
	public static final int[] slotX = {15, 26, 36, 46, 55};
	/**
	 * worldX and worldY are parallel: entry i of each forms one point, so both must keep eight
	 * entries.
	 */
	public static final int[] worldX = {99, 112, 30, 62, 88, 28, 62, 87};
	public static final int[] worldY = {121, 54, 40, 119, 58, 37, 65, 27};
	public static final int[] progressBarColors;
	public static final int[] paletteColors;
	public static final byte[] modeWorlds;
	public static final boolean[] restartEnabled;
	public static final boolean[] timedModes;
	public static final int[] mapFadeLevels;
	public static final int[] worldGroups;
	public static int linesPerPage;
	public static int textPanelHeight;
	public static GameCanvas instance;
	public static int moreGamesKey;
	public static boolean paused;
	public static int pauseDelay;
	public static boolean quitRequested;
	public static boolean frameReady;
	public static boolean assetsLoaded;
	public static Image menuSnapshot;
	public static int snapshotX;
	public static int snapshotY;
	public static int snapshotWidth;
	public static int snapshotHeight;
	public static Image backgroundImage;
	public static Graphics backgroundGraphics;
	public static Image screenBuffer;
	public static Graphics screenBufferGraphics;
	public static Graphics displayGraphics;
	public static int frameCounter;
	public static int screenStep;
	public static int currentScreen;
	public static boolean moreGamesSeen;
	public static int[] mainMenu;
	public static int[] mainMenuNoMoreGames;
	public static int[] modeMenu;
	public static int[] extrasMenu;
	public static int[] optionsMenu;
	public static int[] pauseMenu;
	public static int[] objectiveMenu;
	public static int[] resetConfirmMenu;
	public static int[] soundPromptMenu;
	public static int[] quitToMainConfirmMenu;
	public static int[] quitToModesConfirmMenu;
	public static int[] adventureEndMenu;
	public static int[] exitConfirmMenu;
	public static int[] restartConfirmMenu;
	public static int[] levelFailedMenu;
	/**
	 * Holds one of the static menu tables above, or null before any menu is shown. Code compares
	 * it by reference.
	 */
	public static int[] currentMenu;
	public static int selectedRow;
	public static byte[] lineOffsets;
	public static byte totalExtraLines;
	public static int maxTextWidth;
	public static int firstVisibleRow;
	public static int visibleRows;
	public static int shownRowCount;
	public static int selectableRowCount;
	public static int delayTicks;
	public static int centerX;
	public static int listTop;
	public static int contentHeight;
	public static int[] stateStack;
	/**
	 * Up to eight saved menus, with their state and selected row kept at the same index in
	 * stateStack and selectionStack. A stackTop of -1 means the stack is empty.
	 */
	public static int[][] menuStack;
	public static int[] selectionStack;
	public static int stackTop;
	public static boolean inGameMenu;
	public static int lastLeftItem;
	public static int lastRightItem;
	public static int slideDirection;
	public static int slideFrame;
	public static int moreGamesRowY;
	public static int rightSoftKey;
	public static int leftSoftKey;
	private static boolean menuSnapshotValid;
	public static boolean[] buildOnLoad;
	public static short spriteWidth;
	public static short spriteHeight;
	public static Effect[] introEffects;
	public static Effect previewEffect;
	public static Effect wipeEffect;
	public static int languageIndex;
	public static int markerWidth;
	public static int loadProgress;
	public static int loadIndex;
	public static Sprite backgroundLayer;
	public static Sprite hudLayer;
	public static Sprite characterUnderlay;
	public static Sprite characterLayer;
	public static Sprite worldIcons;
	public static Sprite cursorLayer;
	public static int levelLoadStep;
	public static boolean popStateAfterLoad;
	public static boolean startSlotAfterLoad;
	public static int earnedAchievements;
	public static int pendingAchievements;
	public static Effect iconEffect;
	public static int popupPage;
	public static int lastBoxHeight;
	public static int lastBoxTop;
	public static int topPieceY;
	public static int bottomPieceY;
	public static boolean popupOpen;
	public static final int[] achievementIcons;
	public static final int[] achievementBits;
	public static int pendingPopup;
	public static int selectedIndex;
	public static int itemCount;
	public static int infoScreenKind;
	public static int titleIndex;
	public static byte collectedBits;
	public static final int[] helpPages;
	public static int popupHeight;
	public static int popupTextHeight;
	public static byte[] keyBindings;
	public static byte[] milestoneFlags;
	public static int adventureTotal;
	public static int quickPlayTotal;
	public static byte[] stageDone;
	public static byte[] stageRatings;
	public static int adventureProgress;
	public static int adventureStage;
	public static boolean adventureMode;
	public static int currentWorld;
	public static int selectedWorld;
	public static int rangeStart;
	public static int rangeEnd;
	public static boolean moving;
	public static int fadeFromGroup;
	public static int fadeToGroup;
	public static int currentGroup;
	public static int mapFadeStep;
	public static int inputDir;
	public static int mapCursorX;
	public static int mapCursorY;
	public static int mapCursorStepX;
	public static int mapCursorStepY;
	public static int characterOffsetX;
	public static int characterStepX;
	public static boolean wipeActive;
	public static boolean unlockEffectPending;
	public static boolean levelDone;
	public static boolean hasIntro;
	public static byte stageRating;
	public static int hintCount;
	public static int unlockedWorld;
	public static int reachedMilestone;
	public static int unlockedModeTextId;
	public static int foundItem;
	public static boolean returnToMap;
	public static int animX;
	public static int animY;
	public static int animTargetX;
	public static int animTargetY;
	public static int animStepX;
	public static int animStepY;
	public static boolean exitRequested;
	public static boolean endingPending;
	public static int[] columnX;
	public static int[] rowY;
	public static int boardWidth;
	public static int boardHeight;
	public static int shownWidth;
	public static int shownHeight;
	public static int clipWidth;
	public static int clipHeight;
	public static int[] cellTypes;
	public static int[] savedCells;
	public static int[] cellTimers;
	public static int[] comboMarks;
	public static int[] fallDelay;
	public static int[] initialCells;
	public static byte[] cellActive;
	public static byte[] cellDelays;
	public static byte[] cellCooldowns;
	public static byte[] cellPowers;
	public static int[] cellClearCounts;
	public static int maxCellClears;
	public static int[] drawnType;
	public static int[] cellDrawState;
	public static int[] cellPixelX;
	public static int[] cellPixelY;
	public static int[] cellTargetX;
	public static int[] cellTargetY;
	public static int cursorCol;
	public static int cursorRow;
	public static int[] bonusCounts;
	public static int[] tokenY;
	public static int[] indicatorFrame;
	public static int wildcardColor;
	public static int stageTableSize;
	public static byte[] dataBlock;
	public static int[] stageScoreTargets;
	public static int[] stageTimeLimits;
	public static int[] bounds;
	public static int boardX;
	public static int boardY;
	public static int colorCount;
	public static int screenState;
	public static int resumeState;
	public static int phase;
	public static int moveDirection;
	public static int unlockedModes;
	public static int gameMode;
	public static int pickedType;
	public static int pickedCell;
	public static int targetCell;
	public static int groupsFound;
	public static int matchedCells;
	public static int[] groupSizes;
	public static int[] groupStarts;
	public static byte[] groupDirs;
	public static int groupCount;
	public static int levelIndex;
	public static int movesMade;
	public static int currentScore;
	/**
	 * Last value drawn by drawAdventureHud or drawScore; -1 forces a full draw.
	 */
	public static int shownScore;
	public static int lastPoints;
	public static boolean movedThisLevel;
	public static String shownScoreText;
	public static int chainDepth;
	public static int comboCount;
	public static int matchedTotal;
	public static int targetScore;
	public static int tilesCleared;
	public static int shownCount;
	public static int tilesToClear;
	public static int targetColor;
	public static int collectGoal;
	public static int collectedShown;
	public static int barFrame;
	public static String stageText;
	public static String pieceCountText;
	public static boolean levelWon;
	public static boolean allGemsFound;
	public static boolean treasureFoundPending;
	public static int[] cellMarks;
	public static boolean movesCounted;
	public static int moveCount;
	public static int hintAnimTimer;
	public static int hintFromCell;
	public static int hintToCell;
	public static boolean hintHorizontal;
	public static int tipsMode;
	public static int playTimeFrames;
	public static int timeStepFrames;
	public static int timeStepLength;
	public static int timeLeft;
	public static int timeLimit;
	public static boolean timeAccelerates;
	public static int levelFrames;
	public static Effect[] effectSprites;
	public static Effect[] bonusSprites;
	public static int keyRepeat;
	public static int keyCode;
	public static int highlightType;
	public static int highlightReplacement;
	public static int meterEndX;
	public static int nextSpawn;
	public static int sparkleTick;
	public static int sweepCol;
	public static int sweepRow;
	public static int multiplierTick;
	public static int textPos;
	public static int textStart;
	public static int textEnd;
	public static int textPause;
	public static int layoutPattern;
	public static boolean hideBoard;
	public static int cursorPixelX;
	public static int cursorPixelY;
	public static int cursorPixelPhase;
	public static int meterShown;
	public static int meterValue;
	public static boolean tutorialShown;
	public static int helpAnimFrame;
	public static byte[] helpAnim;
	public static boolean skipMenuMusic;
	public static final int[] scoreGoals;
	public static final int[] collectGoals;
	public static int levelStartTime;
	public static int[] colorOrder;
	public static int cellPoints;
	public static int pendingScore;
	public static int minX;
	public static int maxX;
	public static int minY;
	public static int maxY;
	public static byte floodRound;
	public static int scoreMultiplier;
	public static byte[] classicDone;
	public static int classicStage;
	public static byte[] scoreDone;
	public static int scoreStage;
	public static byte[] tilesDone;
	public static int tilesStage;
	public static byte[] colorsDone;
	public static int colorsStage;
	public static byte[] puzzleDone;
	public static int puzzleStage;
	public static byte[] treasuresFound;
	public static int treasureIndex;
	public static boolean cursorVisible;
	public static boolean merging;
	public static int waitFrames;
	public static int[] typeCounts;
	public static int[] levelGemsByColor;
	public static int[] levelGroupsByColor;
	public static int[] buttonHeight;
	public static int levelGemCount;
	public static int levelGroupCount;
	public static int levelMultiGroupClears;
	public static int levelMostGroups;
	public static int levelDeepestChain;
	public static int[] gemsByColor;
	public static int playTime;
	public static int totalGems;
	public static int lineClears;
	public static int areaClears;
	public static int mergeCount;
	public static int wildcardsUsed;
	public static int maxGroupsInClear;
	public static int deepestCascade;
	public static int counterI;
	public static int bestRun;
	public static int cellsThisMove;
	public static int groupsOfThree;
	public static int groupsOfFour;
	public static int groupsOfFive;
	public static int counterP;
	public static int lastAdventureScore;
	public static int bestEndlessScore;
	public static boolean resetPending;
	public static int lineIndex;
	public static int popupIconY;
	public static int[] rankOrder;
	public static int baseLineY;
	public static int visibleScores;
	public static final int[] thresholdTable;
	public static int[][] boardHistory;
	public static int[][] stateHistory;
	public static int historyIndex;
	public static int historyTop;
	public static boolean historySavePending;
	public static int bestPercent;
	public static int remainingCells;
	public static int pairedCells;
	public static int lastMove;
	/**
	 * Last pairedCells drawn by drawPieceCount; -1 forces a full draw.
	 */
	public static int drawnPairedCells;
	public static int pairAttempts;
	public static Sprite boardBackground;
	public static byte[] memoryLevelsDone;
	public static int memoryLevel;
	public static int pageKind;
	public static int transitionPhase;
	public static int transitionType;
	public static int transitionDir;
	public static boolean dialogOpen;
	public static int leftIcon;
	public static int rightIcon;
	public static int phaseTicks;
	public static String titleText;
	public static String subtitleText;
	public static String footerText;
	public static String[] pageLabels;
	public static int pageLabelIndex;
	public static int pageCountdown;
	public static int pageCountdownStart;
	public static boolean autoSave;
	public static boolean needsRedraw;
	public static int panelHeight;
	public static int panelCurrentHeight;
	public static int panelOffsetX;
	public static int panelBaseY;
	public static int panelCurrentY;
	public static int pageTextAnchor;
	public static short[] pageGlyphs;
	public static int iconOffsetLeft;
	public static int rightIconHeight;
	public static Effect[] spriteList;
	public static int spriteCount;
	public static int activeCount;
	public static boolean showBoardCursor;
	public static int saveSize;
	public static boolean recordsLoaded;
	public static boolean resumeAvailable;
	public static int tipsShownMode1;
	public static int tipsShownMode2;
	public static int[] pendingTipMasks;
	public static int[] pendingTipTiles;
	public static int pendingCount;
	public static boolean introPending;
	public static boolean effectsEnabled;
	public static Random random;
	public static Sprite[] spriteSheets;
	private static String resourcePath;
	private static int stageIndex;
	private static int cellPhase;
	private static int introImageWidth;
	private static int introImageHeight;
	public static int[] playerTypes;
	public static String[] soundMimeTypes;
	public static int[] soundPriorities;
	public static SoundThread soundThread;
	public static int activeSound;
	public static Player[] players;
	public static long lastVibrateTime;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static long vibratorLastVibrateTime;
	public static int inputLock;
	public static int keysHeld;
	public static int keyMask;
	public static int keysPrev;
	private static int keyAccum;
	private static int keyReleaseAccum;
	public static int[] keyHistory;
	public static int keyHead;
	public static int keyCount;
	public static byte[][] resourceData;
	public static short[][] resourceOffsets;
	public static String resourceName;
	public static int resourceCount;
	public static int[] resourceStarts;
	public static byte[][] resourceBlocks;
	public static final int[] overlayColors;
	public static int[] lineBuffer;
	public static int currentColor;
	public static short[] sineTable;
	public static byte[] digitBuffer;
	public static final byte[] hexDigits;
	public static final byte[] separators;
	public static boolean finished;
	/**
	 * revealedChars, bottomBarX, storyTextY, scrollStep and scrollVelocity carry 8 fractional bits.
	 */
	public static int revealedChars;
	public static int lowerLinesIndent;
	public static int bottomBarX;
	public static int storyTextY;
	public static int scrollStep;
	public static int scrollVelocity;
	public static String storyText;
	public static int pageIndex;
	public static int storyPageCount;
	public static int pendingMode;
	public static int[] lineWidths;
	public static int dialogStep;
	public static int textHeight;
	private static int[] previewPixels;
	private static int thumbWidth;
	private static int thumbHeight;
	private static int previewWidth;
	private static int previewHeight;
	/**
	 * Used as the x position when the preview is drawn.
	 */
	private static int previewX;
	private static boolean previewDrawn;
	/** The cell of a multi-group clear that gets the bonus marker when its cooldown runs out. */
	private static int bonusCell;
	public static int[] colorTable;
	public static final int[] tintColors;
	public static final int[] tintDivisors;
	public static int[][] cachedRows;
	public static int[] pixelBuffer;
	public static int blitPending;
	public static int rebuildPending;
	public static Sprite titleSprite;
	public static Sprite smallFont;
	public static Sprite menuFont;
	public static Sprite buttonFont;
	public static Sprite fontTitle;
	public static Sprite[] gameSprites;
	public static Sprite ballImage;
	public static Sprite[] introSprites;
	public static Sprite ratingSprite;
	public static Sprite borderSprite;
	public static boolean debugCodeEntered;
	public static int debugCodeStep;
	public static int debugCodeVariant;
	public static String appVersion;
	private static String versionProperty;
	private static String recordStoreName;

	static
	{
		int[] baseColors = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
		int[] accentColors = {5080069, 5080069, 12125952, 11691964, 1401774, 12194048, 14123264, 2331560};
		int[] baseColorsCopy = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
		// Colors are packed 0xRRGGBB ints. For example, 16777215 is 0xFFFFFF, which is white.
		progressBarColors = new int[]{16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
		int[] blankColors = {0, 0, 0, 0, 0, 0};
		int[] highlightColorsCopy = {16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
		int[] primaryColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
		int[] markerX = {94, 34, 4, 64};
		int[] iconX = {37, 64, 91, 37, 64, 91};
		int[] iconY = {42, 52, 42, 78, 88, 78};
		paletteColors = new int[]{3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827, 1817562,
				7995392, 10485760, 9453568, 13663232, 1661541, 2067874};
		int[] limbMap = {0, 2, 1, 2, 2, 1, 3, 2};
		int[] colorMap = {0, 2, 1, 1, 3, 3, 4, 4};
		int[] identityMap = {0, 1, 2, 3, 4, 5, 6, 7};
		int[] frameMap = {0, 1, 2, 1, 3, 4, 5, 6};
		// modeWorlds, restartEnabled and timedModes each hold ten entries, and the two flag
		// tables currently hold the same pattern.
		modeWorlds = new byte[]{2, 3, 4, 0, 6, 7, 1, 0, 5, 0};
		restartEnabled = new boolean[]{true, true, true, true, false, true, true, false, true, false};
		timedModes = new boolean[]{true, true, true, true, false, true, true, false, true, false};
		boolean[] slotFlags = {true, true, true, false, true, false, true, true};
		// Ascending thresholds from 0 to 120.
		mapFadeLevels = new int[]{0, 40, 60, 80, 120};
		worldGroups = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
		linesPerPage = 4;
		textPanelHeight = 48;
		moreGamesKey = 0;
		paused = false;
		pauseDelay = -1;
		quitRequested = false;
		assetsLoaded = false;
		snapshotX = 0;
		snapshotWidth = 128;
		moreGamesSeen = false;
		// Menu tables. Their identity matters (see showNotify and pauseGame), and a first entry
		// of 53 triggers the row-2 rule in showNotify.
		mainMenu = new int[]{0, 1, 2, 4, 66, 5, 30, 6, 7, 65, 59};
		mainMenuNoMoreGames = new int[]{0, 1, 2, 4, 5, 30, 6, 7, 65, 59};
		modeMenu = new int[]{2, 15, 14, 8, 9, 10, 11, 12, 13, 58, 59};
		extrasMenu = new int[]{4, 16, 17, 18, 20, 22, 58, 59};
		optionsMenu = new int[]{5, 23, 25, 27, 58, 59};
		pauseMenu = new int[]{65, 32, 5, 31, 33, 34, 0, 7, 58, 59};
		objectiveMenu = new int[]{31, 58, 30};
		resetConfirmMenu = new int[]{22, 39, 40, 58, 59};
		soundPromptMenu = new int[]{53, 54, 55, 65, 59};
		quitToMainConfirmMenu = new int[]{0, 42, 43, 58, 59};
		quitToModesConfirmMenu = new int[]{2, 45, 46, 58, 59};
		adventureEndMenu = new int[]{474, 42, 65, 65};
		exitConfirmMenu = new int[]{7, 36, 37, 58, 59};
		restartConfirmMenu = new int[]{47, 48, 49, 58, 59};
		levelFailedMenu = new int[]{68, 51, 52, 65, 59};
		lineOffsets = new byte[20];
		totalExtraLines = 0;
		maxTextWidth = 0;
		delayTicks = 0;
		// All three stack arrays must stay the same length, because they are indexed by the same
		// depth.
		stateStack = new int[8];
		menuStack = new int[8][];
		selectionStack = new int[8];
		// -1 marks an empty stack, so the first push lands at index 0.
		stackTop = -1;
		lastLeftItem = 65;
		lastRightItem = 65;
		slideDirection = -1;
		slideFrame = 0;
		menuSnapshotValid = false;
		buildOnLoad = new boolean[]{false, false, false, true, true, false, false, false, false, false, false, true, false,
				false, true, true, false, false, false, false, true, true, false, false, false, false, false, false,
				false, false, true, true, true, true, false, false, true, false, true, true, true, true, true, true,
				true, true};
		spriteWidth = 0;
		spriteHeight = 0;
		languageIndex = 0;
		// showNotify treats -2 as a distinct value, separate from this starting -1.
		loadProgress = -1;
		earnedAchievements = 0;
		pendingAchievements = 0;
		popupPage = 0;
		popupOpen = false;
		achievementIcons = new int[]{22, 23, 24, 25, 26, 27};
		// One bit per achievement, parallel to achievementIcons. The six bits OR together to
		// at most 63.
		achievementBits = new int[]{1, 2, 4, 8, 16, 32};
		collectedBits = 0;
		// Read as sixteen consecutive pairs of values.
		helpPages = new int[]{190, 0, 191, 216, 191, 217, 192, 178, 192, 181, 192, 184, 192, 187, 192, 176, 192, 174, 193, 8,
				193, 9, 193, 10, 193, 11, 193, 12, 193, 13, 193, 14};
		popupHeight = 0;
		popupTextHeight = 0;
		keyBindings = new byte[8];
		milestoneFlags = new byte[16];
		int[] zeroScores = {0, 0, 0, 0, 0};
		adventureTotal = 0;
		quickPlayTotal = 0;
		stageDone = new byte[64];
		stageRatings = new byte[64];
		adventureProgress = 0;
		moving = false;
		fadeFromGroup = 0;
		fadeToGroup = 0;
		currentGroup = 0;
		mapFadeStep = 0;
		inputDir = 0;
		mapCursorX = 0;
		mapCursorY = 0;
		mapCursorStepX = 0;
		mapCursorStepY = 0;
		characterOffsetX = 0;
		characterStepX = 0;
		wipeActive = false;
		unlockEffectPending = false;
		levelDone = false;
		hasIntro = true;
		endingPending = false;
		// Nine entries cover the seven columns and rows plus two more positions.
		columnX = new int[9];
		rowY = new int[9];
		// The 7 x 7 grid gives 49 cells, which is the length of every per-cell array below.
		// Raising either dimension needs those arrays enlarged too.
		boardWidth = 7;
		boardHeight = 7;
		cellTypes = new int[49];
		savedCells = new int[49];
		cellTimers = new int[49];
		comboMarks = new int[49];
		fallDelay = new int[49];
		initialCells = new int[49];
		cellActive = new byte[49];
		cellDelays = new byte[49];
		cellCooldowns = new byte[49];
		cellPowers = new byte[49];
		cellClearCounts = new int[49];
		drawnType = new int[49];
		cellDrawState = new int[49];
		cellPixelX = new int[49];
		cellPixelY = new int[49];
		cellTargetX = new int[49];
		cellTargetY = new int[49];
		bonusCounts = new int[5];
		tokenY = new int[5];
		indicatorFrame = new int[5];
		stageTableSize = 0;
		bounds = new int[4];
		colorCount = 6;
		unlockedModes = 1;
		groupSizes = new int[32];
		groupStarts = new int[32];
		groupDirs = new byte[32];
		groupCount = -1;
		treasureFoundPending = false;
		cellMarks = new int[49];
		movesCounted = false;
		moveCount = 0;
		hintAnimTimer = 0;
		hintHorizontal = false;
		tipsMode = 1;
		timeLimit = 1;
		keyRepeat = 0;
		layoutPattern = -1;
		hideBoard = false;
		cursorPixelPhase = 0;
		tutorialShown = false;
		skipMenuMusic = false;
		// scoreGoals and collectGoals are parallel, with fifteen entries each, so an index into them
		// must stay below 15.
		scoreGoals = new int[]{500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000};
		collectGoals = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
		colorOrder = new int[6];
		classicStage = -1;
		scoreStage = -1;
		tilesStage = -1;
		colorsStage = -1;
		puzzleStage = -1;
		treasureIndex = -1;
		waitFrames = 0;
		typeCounts = new int[6];
		levelGemsByColor = new int[6];
		levelGroupsByColor = new int[6];
		buttonHeight = new int[6];
		gemsByColor = new int[6];
		playTime = 0;
		totalGems = 0;
		lineClears = 0;
		areaClears = 0;
		mergeCount = 0;
		wildcardsUsed = 0;
		maxGroupsInClear = 0;
		deepestCascade = 0;
		counterI = 0;
		bestRun = 0;
		cellsThisMove = 0;
		groupsOfThree = 0;
		groupsOfFour = 0;
		groupsOfFive = 0;
		counterP = 0;
		lastAdventureScore = 0;
		bestEndlessScore = 0;
		resetPending = false;
		lineIndex = 0;
		popupIconY = -1;
		rankOrder = new int[6];
		thresholdTable = new int[]{2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
		// Sixteen layouts, each with one value per grid cell (49).
		boardHistory = new int[16][49];
		stateHistory = new int[16][26];
		bestPercent = 0;
		drawnPairedCells = -1;
		memoryLevel = -1;
		pageKind = -1;
		dialogOpen = false;
		leftIcon = -1;
		rightIcon = -1;
		// Fixed capacity: the pool cannot hold more than 256 effects.
		spriteList = new Effect[256];
		spriteCount = 0;
		saveSize = 309;
		recordsLoaded = false;
		resumeAvailable = true;
		tipsShownMode1 = 0;
		tipsShownMode2 = 0;
		pendingTipMasks = new int[3];
		pendingTipTiles = new int[3];
		introPending = true;
		effectsEnabled = true;
		// Created without a seed, so sequences differ from run to run.
		random = new Random();
		stageIndex = -1;
		introImageWidth = 0;
		introImageHeight = 0;
		// soundPriorities, playerTypes and players share one slot per sound id, 31 in all.
		// activeSound -1 means no sound is active.
		playerTypes = new int[31];
		// Standard MMAPI content types for tone sequences, WAV and MIDI.
		soundMimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
		soundPriorities = new int[31];
		activeSound = -1;
		players = new Player[31];
		lastVibrateTime = 0L;
		soundEnabled = true;
		vibrationEnabled = true;
		vibratorLastVibrateTime = 0L;
		keyHistory = new int[32];
		keyHead = 0;
		keyCount = 0;
		resourceData = new byte[2][];
		resourceOffsets = new short[2][];
		overlayColors = new int[]{-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144, -671088626};
		sineTable = null;
		digitBuffer = new byte[99];
		hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
		separators = new byte[]{44, 46, 125, 46, 125, 46, 125, 46, 125};
		finished = false;
		storyText = null;
		previewDrawn = false;
		tintColors = new int[]{4325631, 16771072, 16711875, 16711680, 65280, 255, 16711680, 17663};
		tintDivisors = new int[]{39, 42, 34, 30, 30, 30, 25, 40};
		// Shown until a real version string replaces it.
		appVersion = "x.x.x";
		// Name of the standard application descriptor attribute that holds the MIDlet's version.
		versionProperty = "MIDlet-Version";
		recordStoreName = "CasinoDQ";
	}


    public final void run() {
        setScreen(0);
        while (!quitRequested) {
            long frameStart = System.currentTimeMillis();
            // Data loads once, on the loop thread. If loading fails, the main menu goes without its
            // 'more games' row.
            if (!assetsLoaded) {
                ScreenManager.loadData(GLOFTwister.midlet);
                if (!ScreenManager.loaded)
                    mainMenu = mainMenuNoMoreGames;
                assetsLoaded = true;
            }
            Thread.yield();
            // While paused, the loop only yields: no update, paint or frame wait happens.
            if (paused) continue;
            updateInput();
            // paint draws only while frameReady is true and clears it itself. Holding it false
            // during the update and setting it afterwards gives each update at most one painted
            // frame.
            frameReady = false;
            updateCurrentScreen();
            frameReady = true;
            repaint();
            serviceRepaints();
            // These screens and states skip the frame cap and run as fast as the loop allows.
            int shouldSleep = 1;
            if (currentScreen == 9 || currentScreen == 11) shouldSleep = 0;
            if (currentScreen == 0 && screenStep >= 6) shouldSleep = 0;
            if (currentScreen == 1 && loadProgress != -2) shouldSleep = 0;
            if (shouldSleep != 0)
                try {
                    // Waits until 71 ms have passed since frameStart. The `now >= frameStart` test
                    // ends the wait if the clock goes backwards, so a clock change cannot stall
                    // the loop.
                    for (long now = System.currentTimeMillis();
                         now - frameStart < 71L && now >= frameStart; now = System.currentTimeMillis())
                        Thread.sleep(0L);
                } catch (Exception ex) {
                }
            // Five-step key sequence: each byte of the constant is the key bit expected at that step.
            if (debugCodeStep < 5) {
                // debugCodeEntered is false until all five steps match. After that, debugCodeStep stays
                // at 5 and this branch is skipped, so debugCodeEntered is set on every later frame.
                debugCodeEntered = false;
                // The shift `(5 - debugCodeStep - 1) << 3` picks one byte of each constant, from high
                // to low: step 0 shifts by 32, step 4 by 0. A match moves to the next step and
                // records which constant matched in debugCodeVariant. Any other nonzero keyMask
                // restarts the sequence at step 0. A zero keyMask leaves the step count unchanged.
                if (keyMask != 0) if ((keyMask & 1 << (int) (77326780163L >> (5 - debugCodeStep - 1 << 3) & 255)) != 0) {
                    debugCodeStep++;
                    debugCodeVariant = 0;
                } else if ((keyMask & 1 << (int) (77326780161L >> (5 - debugCodeStep - 1 << 3) & 255)) != 0) {
                    debugCodeStep++;
                    debugCodeVariant = 1;
                } else if ((keyMask & 1 << (int) (77326780167L >> (5 - debugCodeStep - 1 << 3) & 255)) != 0) {
                    debugCodeStep++;
                    debugCodeVariant = 2;
                } else if ((keyMask & 1 << (int) (77326780169L >> (5 - debugCodeStep - 1 << 3) & 255)) != 0) {
                    debugCodeStep++;
                    debugCodeVariant = 3;
                } else debugCodeStep = 0;
            } else {
                debugCodeEntered = true;
            }
            // 98304 is 0x18000 (bits 15 and 16). Either bit releases both key codes -6 and -7.
            if ((keyMask & 98304) != 0) {
                keyReleased(-6);
                keyReleased(-7);
            }
            // A pending action ends the loop, and the midlet is then destroyed.
            if (ScreenManager.pendingAction != null) {
                currentScreen = 0;
                break;
            }
        }
        GLOFTwister.getInstance().destroyApp(true);
    }

    private static synchronized void updateCurrentScreen() {
        int key;
        frameCounter++;
        // While a page is open (outside screens 2 and 5), an open dialog freezes the screen's own
        // update. Only the sprites are updated, and cooldowns also run in screen 4. screenStep is
        // not advanced on those ticks.
        if (isPageOpen() && currentScreen != 2 && currentScreen != 5) {
            updateTransition();
            if (dialogOpen) {
                updateSprites();
                if (currentScreen == 4) updateCooldowns();
                return;
            }
        }
        screenStep++;
        switch (currentScreen) {
            case 10:
                key = 0;
                // key equals moreGamesKey when moreGamesKey is 1 to 11 or one of the listed cases. Any
                // other value gives 0.
                switch (moreGamesKey) {
                    default:
                        if (moreGamesKey == 11) {
                            key = 11;
                            break;
                        }
                        if (moreGamesKey >= 1 && moreGamesKey <= 10) {
                            key = 1 + (moreGamesKey - 1);
                            break;
                        }
                        break;
                    case 21:
                        key = 21;
                        break;
                    case 23:
                        key = 23;
                        break;
                    case 24:
                        key = 24;
                        break;
                    case 25:
                        key = 25;
                        break;
                    case 26:
                        key = 26;
                        break;
                    case 32:
                        key = 32;
                        break;
                }
                if (ScreenManager.processKey(key)) {
                    setScreen(24);
                    levelLoadStep = 0;
                    loadProgress = 0;
                    popStateAfterLoad = true;
                    startSlotAfterLoad = false;
                    rebuildPending = -1;
                    stopAllSounds();
                }
                // moreGamesKey is reset on every tick of screen 10, whether or not the screen
                // closed.
                moreGamesKey = 0;
                return;
            case 0:
                runLoadStep();
                return;
            case 1:
                runSecondLoadStep();
                return;
            case 2:
                updateMenuScreen();
                return;
            case 5:
                updatePauseMenuScreen();
                return;
            case 4:
                runFrame();
                return;
            case 7:
                updateTutorial();
                return;
            case 12:
                updateInfoScreen();
                return;
            case 19:
                updateInfoScreen();
                return;
            case 21:
                updateStage();
                return;
            case 22:
                updateStoryScreen();
                return;
            case 23:
                refreshAssets();
                return;
            case 24:
                reloadLevelSprites();
                return;
            case 15:
                updateWorldMap();
                return;
            case 16:
                animateMove();
                return;
            case 18:
                updateUnlockPopup();
                return;
        }
    }

    public final synchronized void paint(Graphics graphics) {
        if (!frameReady) return;
        frameReady = false;
        // With a screenBuffer, everything is drawn offscreen and copied to the real Graphics at
        // the end of paint.
        if (screenBuffer != null) {
            displayGraphics = graphics;
            graphics = screenBufferGraphics;
        }
        switch (currentScreen) {
            case 0:
                drawLoadingScreen(graphics);
                break;
            case 1:
                drawSecondLoadingScreen(graphics);
                break;
            case 2:
            case 5:
                drawMenuScreen(graphics);
                break;
            case 4:
                if (!isPageOpen()) paintGame(graphics);
                break;
            case 7:
                drawTutorial(graphics);
                break;
            case 12:
                paintInfoScreen(graphics);
                break;
            case 15:
                drawWorldMap(graphics);
                break;
            case 18:
                drawUnlockPopup(graphics);
                break;
            case 19:
                paintHelpScreen(graphics);
                break;
            case 22:
                drawStoryScreen(graphics);
                break;
            case 10:
                ScreenManager.paintScreen(graphics);
                break;
            case 23:
                drawLoadingBanner(graphics, 5);
                break;
            case 24:
                drawLoadingBanner(graphics, 20);
                break;
        }
        // The page and the meter tip are drawn over the screen's own content.
        if (isPageOpen() && currentScreen != 2 && currentScreen != 5) {
            drawPage(graphics);
            drawMeterTip(graphics);
        }
        // These screen and state combinations also show the dialog on top.
        if (getState() == 22 && pendingMode == 1 ||
                getState() == 4 && screenState == 21 ||
                getState() == 4 && (screenState == 8 || screenState == 36) ||
                getState() == 4 && screenState == 19 ||
                getState() == 4 && screenState == 6)
            paintDialog(graphics);
        HudRenderer.drawOverlay(graphics);
        if (screenBuffer != null) displayGraphics.drawImage(screenBuffer, 0, 0, 0);
    }

    /**
     * screenStep starts at -1 because updateCurrentScreen increments it before dispatching. The first tick
     * of a new screen therefore sees screenStep 0.
     */
    private static void setScreen(int screenType) {
        currentScreen = screenType;
        screenStep = -1;
    }

    private static int getState() {
        return currentScreen;
    }

    /**
     * After clearStateStack, stackTop is -1, so the first push uses slot 0. The stacks must have
     * room for stackTop + 1.
     */
    private static void pushState() {
        stackTop++;
        stateStack[stackTop] = currentScreen;
        menuStack[stackTop] = currentMenu;
        selectionStack[stackTop] = selectedRow;
        selectedRow = 1;
        screenStep = 0;
    }

    /**
     * Requires stackTop >= 0, meaning at least one pushState not yet undone.
     */
    private static void popState() {
        currentScreen = stateStack[stackTop];
        openMenu(menuStack[stackTop], selectionStack[stackTop]);
        stackTop--;
        screenStep = 0;
        menuSnapshotValid = false;
    }

    private static void clearStateStack() {
        stackTop = -1;
        screenStep = 0;
    }

    private static void changeMenu(int[] menu) {
        pushState();
        openMenu(menu, 1);

        System.out.println("ChangeMenu.");
    }

    /**
     * Menu arrays hold the title id at index 0 and items at 1 to length-3. The last two entries
     * set rightSoftKey and leftSoftKey. The low 16 bits of each entry are a label id. 0x20000 hides
     * an item. 0x80000 keeps it counted in shownRowCount, but it is not measured or selectable.
     * 0x10000 marks a locked mode.
     */
    private static void openMenu(int[] menu, int selection) {
        screenStep = 0;
        inGameMenu = false;
        for (int i = 0; i <= stackTop; i++)
            if (stateStack[i] == 4) {
                inGameMenu = true;
                break;
            }
        if (menu == modeMenu)
            for (int i = 0; i < modeMenu.length - 3; i++)
                if ((unlockedModes & 1 << i) == 0) modeMenu[i + 1] |= 0x10000;
                else modeMenu[i + 1] &= 0xFFFEFFFF;
        lineOffsets[0] = 0;
        totalExtraLines = 0;
        int[] lineBreaks = new int[20];
        maxTextWidth = 0;
        currentMenu = menu;
        selectedRow = selection;
        // Plays sound 0 on the main menu in state 2 (outside an in-game menu,
        // once delayTicks is 0), or in state 1. Both cases also require a nonzero activeSound and
        // skipMenuMusic still false.
        if ((!inGameMenu && getState() == 2 && currentMenu == mainMenu && delayTicks == 0 || getState() == 1) && ((activeSound != 0) & (!skipMenuMusic)))
            playSoundEx(0, -1);
        int item = 0;
        shownRowCount = 0;
        selectableRowCount = 0;
        for (item = 1; item <= currentMenu.length - 3; item++) {
            // An item that is hidden or not measured adds no lines.
            lineOffsets[item] = lineOffsets[item - 1];
            if ((currentMenu[item] & 0x20000) == 0) {
                shownRowCount++;
                if ((currentMenu[item] & 0x80000) == 0) {
                    selectableRowCount++;
                    String label = getLabel(currentMenu[item] & 0xFFFF);
                    // lineOffsets holds the running count of extra text lines up to each item. A
                    // three-line label adds 2.
                    lineOffsets[item] = (byte) (lineOffsets[item - 1] + (Sprite.measureLines(label, 0, label.length(), '\n', lineBreaks) - 1));
                    totalExtraLines = lineOffsets[item];
                    smallFont.measureTextSize(label);
                    if (Sprite.textWidth > maxTextWidth)
                        maxTextWidth = Sprite.textWidth;
                }
            }
        }
        // The guard is required: selectableRowCount counts exactly the items this loop can stop on, so
        // with none it would never end. The search wraps from length-3 back to 1. The starting
        // selection must already be inside 1 to length-3.
        if (selectableRowCount > 0)
            do {
                if ((currentMenu[selectedRow] & 0xA0000) == 0) break;
                selectedRow++;
                if (selectedRow > currentMenu.length - 3)
                    selectedRow = 1;
            } while (true);
        visibleRows = 5;
        updateScroll();
        menuSnapshotValid = false;
        rightSoftKey = currentMenu[currentMenu.length - 2];
        leftSoftKey = currentMenu[currentMenu.length - 1];
    }

    private static void drawFooter() {
        // Limits the redraw to the bottom 14-pixel strip of the 128x160 buffer, then restores the
        // full-screen clip.
        backgroundGraphics.setClip(0, 146, 128, 14);
        drawScreenBackground();
        backgroundGraphics.setClip(0, 0, 128, 160);
    }

    /* The in-game background and board cells, under a popup drawn into the buffer */
    private static void drawBackground(Graphics graphics) {
        drawBoardBackground();
    }

    private static void drawInGameBackground() {
        System.out.println("DrawInGameBackground");
        // Drops the cached menu snapshot and requests garbage collection before the full
        // background is drawn.
        menuSnapshot = null;
        System.gc();
        int primaryFrame = -1;
        int secondaryFrame = -1;

        if (adventureMode)
            spriteSheets[2].paintFrame(backgroundGraphics, 0, 64, 0, 0, 0, 0);
        else
            spriteSheets[2].paintFrame(backgroundGraphics, 1, 64, 0, 0, 0, 0);
        drawLayoutOverlay();
        if (screenState != 6 && !levelWon && !allGemsFound)
            gameSprites[11].paintFrame(backgroundGraphics, 5, 64, 80, 0, 0, 0);
        switch (gameMode) {
            default:
                break;

            case 3:
                primaryFrame = 7;
                secondaryFrame = 8;
                break;

            case 6:
            case 9:
                secondaryFrame = 8;
                break;

            case 1:
                primaryFrame = 7;
                secondaryFrame = 8;
                break;

            case 2:
                primaryFrame = 7;
                secondaryFrame = 8;
                break;

            case 8:
                primaryFrame = 5;
                secondaryFrame = 6;
                break;

            case 0:
                secondaryFrame = 8;
                break;

            case 7:
                if (bestEndlessScore > 0)
                    primaryFrame = 7;
                secondaryFrame = 8;
                break;

            case 5:
                primaryFrame = 7;
                break;
        }
        if (primaryFrame != -1) {
            gameSprites[6].paintFrame(backgroundGraphics, primaryFrame, 64, 80, 0, 0, 0);
            // Frame 5 on gameSprites[6] pairs with frame 5 on gameSprites[7]. Every other primary
            // frame pairs with 7.
            if (primaryFrame == 5)
                gameSprites[7].paintFrame(backgroundGraphics, 5, 64, 80, 0, 0, 0);
            else
                gameSprites[7].paintFrame(backgroundGraphics, 7, 64, 80, 0, 0, 0);
        }
        if (secondaryFrame != -1) {
            gameSprites[6].paintFrame(backgroundGraphics, secondaryFrame, 64, 80, 0, 0, 0);
            // Frame 6 pairs with frame 6. Every other secondary frame pairs with 8.
            if (secondaryFrame == 6)
                gameSprites[7].paintFrame(backgroundGraphics, 6, 64, 80, 0, 0, 0);
            else
                gameSprites[7].paintFrame(backgroundGraphics, 8, 64, 80, 0, 0, 0);
        }
    }

    /**
     * The first argument is the right soft key and the second the left.
     */
    private static void drawSoftKeys(Graphics g, int first, int second) {
        int leftItem = second;
        int rightItem = first;
        if (lastLeftItem != leftItem || lastRightItem != rightItem) {
            lastLeftItem = leftItem;
            lastRightItem = rightItem;
        }
        // 65 marks an empty soft key
        if (leftItem == 65 || rightItem == 65) {
            if (rightItem != 65) {
                gameSprites[6].paintFrame(g, 1, 64, 80, 0, 0, 0);
                gameSprites[7].paintFrame(g, 1, 64, 80, 0, 0, 0);
            } else if (leftItem != 65) {
                gameSprites[6].paintFrame(g, 2, 64, 80, 0, 0, 0);
                if (getState() == 2 && (currentMenu == mainMenu || currentMenu == soundPromptMenu))
                    gameSprites[7].paintFrame(g, 9, 64, 80, 0, 0, 0);
                else
                    gameSprites[7].paintFrame(g, 2, 64, 80, 0, 0, 0);
            }
        } else {
            gameSprites[6].paintFrame(g, 0, 64, 80, 0, 0, 0);
            gameSprites[7].paintFrame(g, 0, 64, 80, 0, 0, 0);
        }
        int savedMode = smallFont.currentPalette;
        if (leftItem != 65) {
            // Item 30 is drawn in font mode 1, and the previous mode is restored afterwards.
            if (leftItem == 30) smallFont.setPalette(1);
            smallFont.drawText(g, getText(leftItem), 2, 158, Graphics.BOTTOM | Graphics.LEFT);
            if (leftItem == 30) smallFont.setPalette(savedMode);
        }
        if (rightItem != 65) {
            if (rightItem == 30) smallFont.setPalette(1);
            smallFont.drawText(g, getText(rightItem), 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
            if (rightItem == 30) smallFont.setPalette(savedMode);
        }
    }

    private static void drawMenuPanel(Graphics g, boolean centered, Sprite font) {
        String extraText;
        int savedMode = font.currentPalette;
        font.setPalette(2);
        int extraHeight = 0;
        centerX = 64;
        // Each visible row is 12 pixels high, plus one font line per extra text line. For example,
        // 4 items with 1 extra line and a 10-pixel line give 58. More rows than visibleRows (5)
        // clamp this to 60 and reserve 26 more pixels.
        contentHeight = shownRowCount * 12 + totalExtraLines * (font.spacing + (font.metrics[0] & 0xFF));
        if (shownRowCount > visibleRows) {
            contentHeight = visibleRows * 12;
            extraHeight = 26;
        }
        int halfHeight = contentHeight / 2;
        // Centres the list on y = 75; levelFailedMenu centres on 85 instead.
        listTop = 75 - halfHeight;
        if (currentMenu == mainMenu)
            listTop += 20;
        else if (currentMenu == modeMenu)
            listTop -= 5;
        else if (currentMenu == soundPromptMenu)
            listTop += 20;
        else if (currentMenu == levelFailedMenu)
            listTop = 85 - halfHeight;
        String title = "";
        String message = "";
        // When menuSnapshotValid is false, the panel is drawn in full and a snapshot is taken at the
        // end. When it is true, that snapshot is copied back instead of redrawing.
        if (!menuSnapshotValid && currentMenu != levelFailedMenu)
            drawScreenBackground();
        if (currentMenu == pauseMenu) {
            switch (gameMode) {
                case 0:
                    message = getText(101);
                    title = getText(8);
                    break;

                case 1: {
                    message = getText(102);
                    title = getText(9);
                    // The text must contain '*'. Otherwise indexOf returns -1 and substring throws
                    // StringIndexOutOfBoundsException.
                    int starIndex = message.indexOf('*');
                    message = "" + message.substring(0, starIndex) + targetScore + message.substring(starIndex + 1);
                    break;
                }

                case 2:
                    message = getText(111);
                    title = getText(10);
                    break;

                case 3: {
                    message = getText(109);
                    title = getText(11);
                    int starIndex = message.indexOf('*');
                    message = "" + message.substring(0, starIndex) + collectGoal + message.substring(starIndex + 1);
                    break;
                }

                case 4:
                    message = getText(105);
                    title = getText(12);
                    break;

                case 5:
                    message = getText(112);
                    title = getText(13);
                    break;

                case 6: {
                    title = getText(14);
                    message = getText(106);
                    // Text 107 replaces 106 when bit treasureIndex is set in 1482 (languageIndex 4) or in
                    // 4046 (languageIndex 5 or 6).
                    if (languageIndex == 4 && (1482 & 1 << treasureIndex) != 0)
                        message = getText(107);
                    else if ((languageIndex == 6 || languageIndex == 5) && (4046 & 1 << treasureIndex) != 0)
                        message = getText(107);
                    int starIndex = message.indexOf('*');
                    extraText = getText(201 + treasureIndex);
                    // Keeps only the part before ':', so the text must contain a colon.
                    extraText = extraText.substring(0, extraText.indexOf(':'));
                    message = "" + message.substring(0, starIndex) + extraText + message.substring(starIndex + 1);
                    break;
                }

                case 7:
                    message = getText(104);
                    title = getText(15);
                    break;

                case 8: {
                    message = getText(103);
                    title = getText(3);
                    int starIndex = message.indexOf('*');
                    // Requires adventureStage + 1 to be a valid index into stageScoreTargets.
                    message = "" + message.substring(0, starIndex) + stageScoreTargets[adventureStage + 1] +
                            message.substring(starIndex + 1);
                    break;
                }
            }
            if (!menuSnapshotValid) {
                drawLabeledBox(g, 80, 113, 0, smallFont, title, message, gameMode == 3 ? targetColor : -1, 1);
            } else {
                g.setClip(snapshotX, snapshotY, snapshotWidth, snapshotHeight);
                if (menuSnapshot != null)
                    g.drawImage(menuSnapshot, snapshotX, snapshotY, 0);
            }
        } else {
            if (inGameMenu || !inGameMenu && currentMenu != mainMenu)
                title = getLabel(currentMenu[0] & 0xFFFF);
            if (!title.equals("")) {
                extraText = null;
                int subtitleHeight = 0;
                int savedSpacing = font.spacing;
                if (currentMenu == quitToMainConfirmMenu || currentMenu == quitToModesConfirmMenu
                        || currentMenu == resetConfirmMenu || currentMenu == exitConfirmMenu
                        || currentMenu == adventureEndMenu || currentMenu == levelFailedMenu) {
                    if (currentMenu == quitToMainConfirmMenu)
                        extraText = getText(41);
                    else if (currentMenu == quitToModesConfirmMenu)
                        extraText = getText(44);
                    else if (currentMenu == resetConfirmMenu)
                        extraText = getText(38);
                    else if (currentMenu == exitConfirmMenu)
                        extraText = getText(35);
                    else if (currentMenu == adventureEndMenu)
                        extraText = getText(475);
                    else if (currentMenu == levelFailedMenu)
                        extraText = getText(50);
                    font.spacing = 1;
                    font.measureText(extraText, 114);
                    font.measureTextSize(message);
                    // The subtitle takes line count times line height, plus spacing between lines,
                    // plus 12. Two lines of height 10 with spacing 1 give 33. The list then moves
                    // up by half of that.
                    subtitleHeight = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * font.spacing + 12;
                    contentHeight += subtitleHeight;
                    listTop -= subtitleHeight >> 1;
                }
                if (currentMenu == resetConfirmMenu)
                    contentHeight += 3;
                if (!menuSnapshotValid) {
                    drawTitledBox(g, listTop - 5 - 4 - (extraHeight >> 1), contentHeight + 12 + extraHeight, smallFont, title);
                } else {
                    g.setClip(snapshotX, snapshotY, snapshotWidth, snapshotHeight);
                    g.drawImage(menuSnapshot, snapshotX, snapshotY, 0);
                }
                if (extraText != null) {
                    font.spacing = 1;
                    font.drawMeasured(g, extraText, font.measureText(extraText, 114), 64, listTop, 0, -1, Graphics.TOP | Graphics.HCENTER);
                    listTop += subtitleHeight;
                    if (currentMenu == resetConfirmMenu)
                        listTop += 6;
                }
                font.spacing = savedSpacing;
            } else if (!menuSnapshotValid) {
                drawUntitledBox(g, listTop - 5 - 4 - (extraHeight >> 1), contentHeight + 10 + extraHeight);
            } else {
                g.setClip(snapshotX, snapshotY, snapshotWidth, snapshotHeight);
                g.drawImage(menuSnapshot, snapshotX, snapshotY, 0);
            }
        }
        // The snapshot region (snapshotX, snapshotY, snapshotWidth, snapshotHeight) must lie inside
        // backgroundImage.
        if (!menuSnapshotValid)
            menuSnapshot = Image.createImage(backgroundImage, snapshotX, snapshotY, snapshotWidth, snapshotHeight, 0);
        if (currentMenu == adventureEndMenu)
            return;
        int firstRow = 1;
        int lastRow = currentMenu.length - 3;
        // When the list scrolls, rows visibleRows from firstVisibleRow are drawn. Each hidden row
        // met extends lastRow, so the window still shows visibleRows entries.
        if (shownRowCount > visibleRows) {
            moreGamesRowY = -1;
            firstRow = firstVisibleRow;
            lastRow = firstRow + (visibleRows - 1);
        }
        int lineOffset = 0;
        int rowIndex = 0;
        for (int row = firstRow; row <= lastRow; row++) {
            if ((currentMenu[row] & 0x20000) != 0) {
                if (shownRowCount > visibleRows)
                    lastRow++;
            } else if ((currentMenu[row] & 0x20000) == 0) {
                int extraLines;
                // A multi-line label is placed half its own extra height below the preceding
                // lines. For example, 1 previous extra line and 2 own extra lines at 10 pixels
                // give an offset of 10 + 10 = 20.
                if ((extraLines = (lineOffsets[row] - lineOffsets[row - 1])) == 0) {
                    lineOffset = lineOffsets[row] * (font.spacing + font.metrics[0] & 0xFF);
                } else
                    lineOffset = lineOffsets[row - 1] * (font.spacing + font.metrics[0] & 0xFF) + extraLines * (font.spacing + font.metrics[0] & 0xFF) / 2;
                String label = getLabel(currentMenu[row] & 0xFFFF);
                // Without a saved game to resume, entry 1 is shown with text 64.
                if (!resumeAvailable && label.equals(getText(1)))
                    label = getText(64);
                // Entry 66 is drawn in font mode 3 and its y is recorded in moreGamesRowY. Until
                // moreGamesSeen is set, it is shifted left by markerWidth / 2.
                if (label.equals(getText(66))) {
                    font.setPalette(3);
                    moreGamesRowY = listTop + rowIndex * 12 + lineOffset;
                    if (GameCanvas.moreGamesSeen)
                        font.drawText(g, label, centerX, listTop + rowIndex * 12 + lineOffset, Graphics.TOP | Graphics.HCENTER);
                    else
                        font.drawText(g, label, centerX - (markerWidth >> 1), listTop + rowIndex * 12 + lineOffset, Graphics.TOP | Graphics.HCENTER);
                    font.setPalette(2);
                } else {
                    font.drawText(g, label, centerX, listTop + rowIndex * 12 + lineOffset, Graphics.TOP | Graphics.HCENTER);
                }
                rowIndex++;
            }
        }
        font.setPalette(savedMode);
    }

    private static void drawMenuRow(Graphics g, boolean centered, int y, int item, Sprite font) {
        String label = getLabel(item & 0xFFFF);
        int savedIconMode = gameSprites[9].currentPalette;
        int savedMode = font.currentPalette;
        font.setPalette(0);
        if (label.equals(getText(66))) {
            gameSprites[9].setPalette(1);
            font.setPalette(3);
        }
        gameSprites[9].paintFrame(g, 0, 64, y + 7, 0, 0, 0);
        if (!resumeAvailable && label.equals(getText(1)))
            label = getText(64);
        if (GameCanvas.moreGamesSeen || !ScreenManager.loaded || currentMenu != mainMenu
                || !label.equals(getText(66)))
            font.drawText(g, label, centerX, y, Graphics.TOP | Graphics.HCENTER);
        else
            font.drawText(g, label, centerX - (markerWidth >> 1), y, Graphics.TOP | Graphics.HCENTER);
        // Blinking marker next to the 'more games' entry of the main menu
        if (!GameCanvas.moreGamesSeen && ScreenManager.loaded && moreGamesRowY != -1
                && currentMenu == mainMenu && frameCounter % 10 > 5) {
            label = getText(66);
            font.measureTextSize(label);
            gameSprites[12].paintFrame(g, 19, centerX + (Sprite.textWidth >> 1) - (markerWidth >> 1), moreGamesRowY, 0, 0, 0);
        }
        // The icon mode was switched only for entry 66, so it is restored only then.
        if (label.equals(getText(66)))
            gameSprites[9].setPalette(savedIconMode);
        font.setPalette(savedMode);
    }

	/**
	 * Draws the selected row of currentMenu and the scroll arrows. Rows come from index 1 to
	 * length - 3, and the last two entries hold the soft-key commands. Bit 131072 marks a
	 * separator, which takes no visible row, and bit 65536 marks a row with no action.
	 */
	private static void drawMenuSelection(Graphics graphics, boolean languageMode, Sprite fontSmall) {
		if (selectableRowCount <= 0) {
			return;
		}

		int separatorCount = 0;
		// Counts the separators between the first visible row and the selection, so visibleIndex
		// is the selection's 1-based position among the visible rows. For example, firstVisibleRow
		// 3, selectedRow 6 and one separator gives 6 - 1 - 2 = 3.
		final int relativeIndex = selectedRow;
		for (int i = firstVisibleRow; i < relativeIndex; i++) {
			if ((currentMenu[i] & 131072) != 0) {
				separatorCount++;
			}
		}
		final int visibleIndex = relativeIndex - separatorCount - (firstVisibleRow - 1);
		final int item = currentMenu[selectedRow];

		int selectionBottom;
		// Each row adds 12 px, plus lineOffsets extra lines times the line pitch. Since & binds
		// looser than +, the mask covers the whole sum spacing + metrics[0]. When the selected row
		// has more lines than the row before, half the difference is added so the highlight sits
		// at its middle.
		if (lineOffsets[visibleIndex] - lineOffsets[visibleIndex - 1] > 0) {
			selectionBottom = listTop + visibleIndex * 12 + (lineOffsets[visibleIndex - 1] * (fontSmall.spacing + fontSmall.metrics[0] & 255))
					+ ((lineOffsets[visibleIndex] - lineOffsets[visibleIndex - 1]) * (fontSmall.spacing + fontSmall.metrics[0] & 255)
							/ 2);
		} else {
			selectionBottom = listTop + visibleIndex * 12 + (lineOffsets[visibleIndex] * (fontSmall.spacing + fontSmall.metrics[0] & 255));
		}

		final int selectionTopOffset = selectionBottom - 12;
		// Arrows are drawn only when the list overflows. A slide runs for 4 frames and then sets
		// slideDirection to -1, which returns to the idle arrows.
		if (shownRowCount > visibleRows) {
			if (slideDirection != -1) {
				if (slideDirection == 2) {
					gameSprites[11].drawAnimFrame(graphics, slideDirection, slideFrame % 4, 64, lastBoxTop + 11, 0, 0, 0);
					slideFrame++;
					if (slideFrame >= 4) {
						slideDirection = -1;
					}
				} else if (slideDirection == 3) {
					gameSprites[11].drawAnimFrame(graphics, slideDirection, slideFrame % 4, 64, lastBoxTop + lastBoxHeight - 11, 0, 0, 0);
					slideFrame++;
					if (slideFrame >= 4) {
						slideDirection = -1;
					}
				}
			} else {
				gameSprites[11].drawAnimFrame(graphics, 0, frameCounter % 4, 64, lastBoxTop + 11, 0, 0, 0);
				gameSprites[11].drawAnimFrame(graphics, 1, frameCounter % 4, 64, lastBoxTop + lastBoxHeight - 11, 0, 0, 0);
			}
		}

		drawMenuRow(graphics, languageMode, selectionTopOffset, item, fontSmall);
		if (currentMenu == mainMenu) {
			final int centerX = 0 + randomInt(80);
			final int centerY = 0 + randomInt(100);
			final int topY = 50 + randomInt(45);
			final int bottomY = 0 + randomInt(160);
			drawEffects(graphics, centerX, centerY, topY, bottomY);
		}
		if (currentMenu == modeMenu && (item & 65536) != 0) {
			final String str = getText(171);

			// Spacing and palette are changed only for this text and restored right after, because
			// smallFont is shared.
			final int savedSpacing = smallFont.spacing;
			smallFont.spacing = 3;
			smallFont.measureText(str, 126);
			final int savedPalette = smallFont.currentPalette;
			smallFont.setPalette(1);
			smallFont.drawMeasured(graphics, str, Sprite.lineBreaks, 64, 146, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
			smallFont.setPalette(savedPalette);
			smallFont.spacing = savedSpacing;
		}
	}

	/**
	 * For toggles 23 and 25, string id means on and id + 1 means off. Id 27 picks one of three
	 * strings, 27 to 29, by tipsMode.
	 */
	private static String getLabel(int id) {
		if (id == 23) {
			if (soundEnabled) {
				return getText(id);
			}
			return getText(id + 1);
		} else if (id == 25) {
			if (vibrationEnabled) {
				return getText(id);
			}
			return getText(id + 1);
		} else if (id == 27) {
			return getText(id + tipsMode);
		}
		return getText(id);
	}

	private static void updateSoftKeys() {
		// The last two entries of a menu are the right and left soft-key commands. When the
		// selected row has no action, command 59 is shown as 65, which handleMenuInput treats as no
		// command.
		rightSoftKey = currentMenu[currentMenu.length - 2];
		leftSoftKey = currentMenu[currentMenu.length - 1];
		if ((currentMenu[selectedRow] & 65536) != 0) {
			if (rightSoftKey == 59) {
				rightSoftKey = 65;
			}
			if (leftSoftKey == 59) {
				leftSoftKey = 65;
			}
		}
		drawFooter();
		drawSoftKeys(backgroundGraphics, rightSoftKey, leftSoftKey);
	}

	/**
	 * Picks firstVisibleRow so the selection sits near the middle. It counts up to visibleRows / 2
	 * non-separator rows above, then fills downward to the last item at length - 3. If the bottom
	 * runs short, it moves the top further up. For example, with visibleRows 5, two rows are taken
	 * above when they exist. Index 0 is never a row.
	 */
	private static void updateScroll() {
		final int center = visibleRows / 2;
		if (shownRowCount > visibleRows) {
			int j = 1;
			int i;
			for (i = selectedRow - 1; i > 0 && j - 1 < center; i--) {
				if ((currentMenu[i] & 131072) == 0) {
					j++;
				}
			}
			int k = i + 1;

			for (i = selectedRow + 1; i <= currentMenu.length - 3 && j < visibleRows; i++) {
				if ((currentMenu[i] & 131072) == 0) {
					j++;
				}
			}

			while (j < visibleRows && k > 1) {
				if ((currentMenu[k - 1] & 131072) == 0) {
					j++;
				}
				--k;
			}

			// A new first row sets rebuildPending and menuSnapshotValid, so the list repaints only when it
			// actually scrolls.
			if (k != firstVisibleRow) {
				firstVisibleRow = k;
				rebuildPending = 1;
				menuSnapshotValid = true;
			}
		} else {
			firstVisibleRow = 1;
		}
	}

	private static void handleMenuInput() {
		// While a confirmed press waits out delayTicks, navigation is ignored. The command runs on
		// the tick the count reaches 0.
		if (delayTicks > 0) {
			delayTicks--;
			if (delayTicks == 0) {
				handleCommand(currentMenu[selectedRow]);
			}
			return;
		}
		if (debugCodeEntered && currentMenu == modeMenu) {
			unlockedModes = 255;
			rebuildPending = -1;
			blitPending = -1;
			openMenu(modeMenu, 1);
			debugCodeStep = 0;
			return;
		}
		if (selectableRowCount > 0) {
			int old = selectedRow;
			// Bits 1028 move up and bits 2304 move down, wrapping between 1 and length - 3. Rows
			// with any bit of 655360 set, which includes separators, are skipped. This loops
			// forever if no row is selectable.
			if ((keyMask & 1028) != 0) {
				do {
					selectedRow--;
					if (selectedRow <= 0) {
						selectedRow = currentMenu.length - 3;
					}
				} while ((currentMenu[selectedRow] & 655360) != 0);
				slideDirection = 2;
				slideFrame = 0;
				updateScroll();
			} else if ((keyMask & 2304) != 0) {
				do {
					selectedRow++;
					if (selectedRow > currentMenu.length - 3) {
						selectedRow = 1;
					}
				} while ((currentMenu[selectedRow] & 655360) != 0);
				slideDirection = 3;
				slideFrame = 0;
				updateScroll();
			}
			if (old != selectedRow) {
				updateSoftKeys();
			}
		}
		if (currentMenu != adventureEndMenu) {
			// Bit 32768 is the right soft key and bit 65536 the left. Bits 16416 pick the selected
			// row, but only if it has an action. In that case playSelectSound gives feedback first and
			// the command runs 3 ticks later.
			if ((keyMask & 32768) != 0) {
				if (rightSoftKey != 65) {
					handleCommand(rightSoftKey);
				}
			} else if ((keyMask & 65536) != 0) {
				if (leftSoftKey != 65) {
					handleCommand(leftSoftKey);
				}
			} else if ((keyMask & 16416) != 0 && (currentMenu[selectedRow] & 65536) == 0 && selectableRowCount > 0) {
				playSelectSound(currentMenu[selectedRow] & 0xFFFF);
				delayTicks = 3;
			}
			return;
		}
		// On adventureEndMenu, any key runs the selected command.
		if (keyMask != 0) {
			handleCommand(currentMenu[selectedRow]);
		}
	}

	/**
	 * Commands 23, 54, 55 and 59 play no sound here. Outside the in-game menu, every other
	 * command calls playSound(1).
	 */
	private static void playSelectSound(int key) {
		switch (key) {
		case 23:
		case 54:
		case 55:
		case 59:
			return;
		default:
			if (!inGameMenu) {
				playSound(1);
			}
			return;
		}
	}

	private static void handleCommand(int cmd) {
		// Commands carrying bit 65536 are inert. Only the low 16 bits select the action.
		if ((cmd & 65536) != 0) {
			return;
		}
		switch (cmd & 0xFFFF) {
		case 31:
			changeMenu(objectiveMenu);
			return;
		case 16:
			openScreen(1, 3, 16);
			return;
		case 18:
			openScreen(2, 8, 18);
			return;
		case 20:
			openScreen(4, 6, 20);
			return;
		case 17:
			openScreen(6, 15, 122);
			return;
		case 6:
			openScreen(3, 0, 6);
			return;
		case 27:
			// Cycles tipsMode through 0, 1 and 2. Setting screenStep to 0 also happens after
			// the other option toggles.
			tipsMode = (tipsMode + 1) % 3;
			screenStep = 0;
			return;
		case 30:
			if (inGameMenu) {
				pushState();
				selectedIndex = 0;
				blitPending = -1;
				rebuildPending = -1;
				infoScreenKind = 5;
				setScreen(19);
				itemCount = helpPages.length / 2;
			} else {
				// helpPages holds pairs, so half its length is the number of pages.
				openScreen(0, helpPages.length / 2, 30);
			}
			return;
		case 0:
		case 62:
			endTransition();
			changeMenu(quitToMainConfirmMenu);
			selectedRow = 2;
			return;
		case 32:
			clearInput(0);
			popState();
			blitPending = -1;
			rebuildPending = -1;
			// All 49 cellDrawState entries are reset to 2 whenever the game is resumed from the
			// menu.
			for (int i = 0; i < 49; i++) {
				cellDrawState[i] = 2;
			}
			return;
		case 34:
			changeMenu(quitToModesConfirmMenu);
			selectedRow = 2;
			return;
		case 33:
			changeMenu(restartConfirmMenu);
			selectedRow = 2;
			return;
		case 22:
			changeMenu(resetConfirmMenu);
			selectedRow = 2;
			return;
		case 8:
			// Commands 8 to 15 map to gameMode 0 to 7, so modeWorlds needs at least 8
			// entries. Command 14 leaves hasIntro unchanged, and command 13 also clears adventureMode.
			hasIntro = false;
			pushState();
			gameMode = 0;
			currentWorld = modeWorlds[gameMode];
			loadAndStartStage();
			return;
		case 9:
			hasIntro = false;
			pushState();
			gameMode = 1;
			currentWorld = modeWorlds[gameMode];
			loadAndStartStage();
			return;
		case 10:
			hasIntro = false;
			pushState();
			gameMode = 2;
			currentWorld = modeWorlds[gameMode];
			loadAndStartStage();
			return;
		case 11:
			hasIntro = false;
			pushState();
			gameMode = 3;
			currentWorld = modeWorlds[gameMode];
			loadAndStartStage();
			return;
		case 12:
			hasIntro = false;
			pushState();
			gameMode = 4;
			currentWorld = modeWorlds[gameMode];
			loadAndStartStage();
			return;
		case 13:
			hasIntro = false;
			pushState();
			gameMode = 5;
			currentWorld = modeWorlds[gameMode];
			adventureMode = false;
			loadAndStartStage();
			return;
		case 14:
			pushState();
			gameMode = 6;
			currentWorld = modeWorlds[gameMode];
			loadAndStartStage();
			return;
		case 15:
			hasIntro = false;
			pushState();
			gameMode = 7;
			currentWorld = modeWorlds[gameMode];
			loadAndStartStage();
			return;
		case 1:
			hasIntro = true;
			pushState();
			stopAllSounds();
			blitPending = -1;
			rebuildPending = -1;
			if (tutorialShown || tipsMode == 0) {
				setScreen(23);
				loadProgress = 0;
			} else {
				openTutorial();
			}
			return;
		case 2:
			adventureMode = false;
			setScreen(2);
			changeMenu(modeMenu);
			return;
		case 4:
			changeMenu(extrasMenu);
			return;
		case 5:
			changeMenu(optionsMenu);
			return;
		case 40:
			popState();
			blitPending = -1;
			clearInput(0);
			return;
		case 39:
			resetProgress();
			saveOrLoad(true);
			// The target row is read at the current stackTop before popState. It is assigned
			// after the pop, so it wins over whatever the pop leaves in selectedRow.
			final int target = selectionStack[stackTop];
			popState();
			selectedRow = target;
			blitPending = -1;
			clearInput(0);
			return;
		case 37:
		case 58:
			if (currentMenu == optionsMenu) {
				saveOrLoad(true);
			}
			if (currentScreen == 15 || currentScreen == 21) {
				stopAllSounds();
			}
			clearInput(2);
			popState();
			// The currentScreen check is repeated because it is tested again once clearInput and
			// popState have run.
			if (currentScreen == 15 || currentScreen == 21) {
				stopAllSounds();
			}
			blitPending = -1;
			rebuildPending = -1;
			for (int i = 0; i < 49; i++) {
				cellDrawState[i] = 2;
			}
			if (currentMenu == mainMenu) {
				screenStep = -1;
			}
			return;
		case 36:
			if (gameMode == 7) {
				// At gameMode 7, currentScore is added to quickPlayTotal and bestEndlessScore keeps the largest
				// single currentScore.
				quickPlayTotal += currentScore;
				if (currentScore > bestEndlessScore) {
					bestEndlessScore = currentScore;
				}
				saveOrLoad(true);
			}
			quitRequested = true;
			return;
		case 42:
		case 52:
			setMenuPalette();
			if (currentMenu == adventureEndMenu) {
				smallFont.setPalette(0);
				endingPending = false;
				// Before ScreenManager.launch, the sprite sheets are dropped and System.gc is called so
				// their memory can be reclaimed. This path pops down to depth 0. The path below
				// pops until stackTop is below 0.
				if (ScreenManager.launchEnabled) {
					skipMenuMusic = true;
					unloadLevelSprites();
					clearSprites();
					while (stackTop >= 1) {
						popState();
					}
					if (spriteSheets != null) {
						spriteSheets[2] = null;
					}
					menuSnapshot = null;
					System.gc();
					setScreen(10);
					skipMenuMusic = false;
					stopAllSounds();
					moreGamesSeen = true;
					saveOrLoad(true);
					ScreenManager.launch(getText(483), 0);
				}
				return;
			}
			if (gameMode == 7) {
				quickPlayTotal += currentScore;
				if (currentScore > bestEndlessScore) {
					bestEndlessScore = currentScore;
				}
			}
			if (currentMenu == quitToMainConfirmMenu) {
				for (int i = 0; i < 2; i++) {
					// Effects on quitToMainConfirmMenu are stepped to completion before the state
					// stack is emptied.
					while (!effectSprites[i].isFinished()) {
						effectSprites[i].advance();
					}
				}
			}
			saveOrLoad(true);
			clearSprites();
			while (stackTop >= 0) {
				popState();
			}
			return;
		case 45:
			setMenuPalette();
			if (gameMode == 7) {
				quickPlayTotal += currentScore;
				if (currentScore > bestEndlessScore) {
					bestEndlessScore = currentScore;
				}
			}
			saveOrLoad(true);
			clearSprites();
			while (stackTop >= 1) {
				popState();
			}
			return;
		case 59:
			if (selectableRowCount > 0) {
				playSelectSound(currentMenu[selectedRow] & 0xFFFF);
				delayTicks = 3;
			}
			return;
		case 54:
			soundEnabled = true;
			drawMenuSelection(backgroundGraphics, false, menuFont);
			setScreen(1);
			return;
		case 55:
			soundEnabled = false;
			drawMenuSelection(backgroundGraphics, false, menuFont);
			setScreen(1);
			return;
		case 25:
			vibrationEnabled = !vibrationEnabled;
			if (vibrationEnabled) {
				playSound(-1);
			}
			screenStep = 0;
			return;
		case 23:
			soundEnabled = !soundEnabled;
			if (soundEnabled) {
				playSound(1);
			} else {
				stopAllSounds();
			}
			screenStep = 0;
			return;
		case 7:
			HudRenderer.reset();
			changeMenu(exitConfirmMenu);
			selectedRow = 2;
			return;
		case 66:
			unloadLevelSprites();
			pushState();
			menuSnapshot = null;
			System.gc();
			if (spriteSheets != null) {
				spriteSheets[2] = null;
			}
			setScreen(10);
			stopAllSounds();
			moreGamesSeen = true;
			saveOrLoad(true);
			ScreenManager.launch(getText(483), 0);
			return;
		case 43:
			// On adventureEndMenu, this unwinds to depth 0 and then falls through to pop once more.
			if (currentMenu == adventureEndMenu) {
				endingPending = false;
				saveOrLoad(true);
				clearSprites();
				while (stackTop >= 1) {
					popState();
				}
			}
			// falls through
		case 49:
			popState();
			blitPending = -1;
			clearInput(0);
			return;
		case 46:
			clearSprites();
			popState();
			return;
		case 48:
			retryLevel();
			popState();
			popState();
			return;
		case 51:
			saveOrLoad(true);
			skipMenuMusic = true;
			popState();
			skipMenuMusic = false;
			currentScore = 0;
			countTiles();
			setScreen(4);
			blitPending = -1;
			rebuildPending = -1;
			retryLevel();
			if (gameMode == 0) {
				easeCells(2);
			}
			return;
		}
	}

	private static void drawBlinkingPrompt(Graphics graphics, Sprite fontMono, String string, int color) {
		// Blinks, drawing only on 2 of every 4 frameCounter frames. screenState 8 overrides every
		// other offset with -2.
		if (frameCounter % 4 < 2) {
			int offset = -2;
			if (getState() == 4 && (screenState == 45 || screenState == 46)) {
				offset = 1;
			} else if (getState() == 2 && currentMenu == adventureEndMenu) {
				offset = 4;
			}
			if (screenState == 8) {
				offset = -2;
			}
			final short[] lines = fontMono.measureText(string, 124);
			int savedPalette = 0;
			if (color > -1) {
				savedPalette = fontMono.currentPalette;
				fontMono.setPalette(color);
			}
			fontMono.drawMeasured(graphics, string, lines, 64, lastBoxTop + lastBoxHeight + 16 - 14 - offset, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
			if (color > -1) {
				fontMono.setPalette(savedPalette);
			}
		}
	}

	private static int drawPopupBox(Graphics graphics, int centerY, int maxHeight, Sprite titleFont, String title, Sprite bodyFont, String body, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean reserveIcon, int padding, int page, int pageCount) {
		return drawPopupBoxEx(graphics, centerY, maxHeight, titleFont, title, bodyFont, body, wrapWidth, spacing, iconSprite, iconFrame, reserveIcon, 0, padding, page, pageCount);
	}

	private static int drawPopupBoxEx(Graphics graphics, int centerY, int maxHeight, Sprite titleFont, String title, Sprite bodyFont, String body, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean reserveIcon, int extraHeight, int padding, int page, int pageCount) {
		return drawPopupBoxImpl(centerY, maxHeight, titleFont, title, bodyFont, body, wrapWidth, spacing, iconSprite, iconFrame, reserveIcon, extraHeight, padding, page != -1, page, pageCount, page != -1);
	}

	/**
	 * Returns the box height. The height is the padding times 2, or times 3 with an icon, plus the
	 * icon, extraHeight and text height, clamped to maxHeight. It is then raised to at least 110,
	 * so 110 wins over a smaller maxHeight.
	 */
	private static int drawPopupBoxImpl(int centerY, int maxHeight, Sprite titleFont, String title, Sprite bodyFont, String body, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean reserveIcon, int extraHeight, int padding, boolean largeFooter, int page, int pageCount, boolean compact) {
		int iconHeight = 0;
		if (iconFrame != -1) {
			final int[] bounds = new int[4];
			iconSprite.getBounds(bounds, iconFrame, 0, 0, 0, 0, 0);
			// Bounds are shifted right by 8 to get pixels.
			iconHeight = bounds[3] - bounds[1] >> 8;
		} else if (reserveIcon) {
			iconHeight = 0;
			final int[] bounds = new int[4];
			// reserve room for the tallest frame of the icon sprite
			for (int frame = 0; frame < iconSprite.frames.length; frame++) {
				iconSprite.getBounds(bounds, frame, 0, 0, 0, 0, 0);
				if (bounds[3] - bounds[1] >> 8 > iconHeight) {
					iconHeight = bounds[3] - bounds[1] >> 8;
				}
			}
		}
		if (spacing != -1) {
			bodyFont.spacing = spacing;
		}
		bodyFont.measureText(body, wrapWidth);
		// For example, 3 lines with lineHeight 10 and spacing 2 give 30 + 2 * 2 = 34.
		final int textHeight = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * bodyFont.spacing;
		int rows = 2;
		if (iconFrame != -1 || reserveIcon) {
			rows++;
		}
		int height = padding * rows + iconHeight + extraHeight + textHeight;
		if (height > maxHeight) {
			height = maxHeight;
		}
		if (height < 110) {
			height = 110;
		}
		final int savedPalette = titleFont.currentPalette;
		if (titleFont.equals(smallFont)) {
			titleFont.setPalette(1);
		}
		drawBoxEx(backgroundGraphics, centerY - (height >> 1), height, title != null, titleFont, title, largeFooter, compact);
		titleFont.setPalette(savedPalette);
		if (iconFrame != -1) {
			final int iconY = (height - padding - textHeight >> 1) + centerY - (height >> 1) - (iconHeight >> 1);
			popupIconY = iconY;
			iconSprite.paintFrame(backgroundGraphics, iconFrame, 64, iconY, 0, 0, 0);
		}
		// The body is wrapped again because drawBoxEx wraps the title into the shared static
		// Sprite.lineBreaks.
		bodyFont.measureText(body, wrapWidth);
		bodyFont.drawMeasured(backgroundGraphics, body, Sprite.lineBreaks, 64, centerY + (height >> 1) - padding, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
		// The page indicator reads "page / pageCount" and appears only when there is more than one
		// page.
		if (page != -1 && pageCount > 1) {
			final int savedPagePalette = titleFont.currentPalette;
			if (titleFont.equals(smallFont)) {
				titleFont.setPalette(1);
			}
			titleFont.drawText(backgroundGraphics, new StringBuffer().append(page).append(" / ").append(pageCount).toString(), 64,
					centerY + (height >> 1) + 16 - 8, Graphics.HCENTER | Graphics.VCENTER);
			titleFont.setPalette(savedPagePalette);
			gameSprites[11].paintFrame(backgroundGraphics, 4, 64, centerY + (height >> 1) + 16 - 8, 0, 0, 0);
		}
		return height;
	}

	private static void drawTitledBox(Graphics graphics, int y, int height, Sprite kerningSmall, String string) {
		drawBox(graphics, y, height, true, kerningSmall, string, false);
	}

	private static void drawLabeledBox(Graphics graphics, int centerY, int wrapWidth, int h, Sprite kerningSmall, String string, String str, int iconFrame, int spacing) {
		if (spacing != -1) {
			kerningSmall.spacing = spacing;
		}
		if (iconFrame != -1) {
			wrapWidth -= 24;
		}
		kerningSmall.measureTextSize(str);
		// The wrap width is reduced by 24 to leave room for an icon. The box is centred on
		// centerY, with a height of the text plus 14.
		final short[] lines = kerningSmall.measureText(str, wrapWidth);
		final int boxHeight = lines[0] * Sprite.lineHeight + (lines[0] - 1) * kerningSmall.spacing + 14;
		drawTitledBox(graphics, centerY - (0 + boxHeight >> 1), 0 + boxHeight, kerningSmall, string);
		int textX = 64;
		if (iconFrame != -1) {
			textX = 76;
		}
		final short[] rowLines = kerningSmall.measureText(str, wrapWidth);
		kerningSmall.setPalette(0);
		kerningSmall.drawMeasured(graphics, str, rowLines, textX, lastBoxTop + 7 + 0, 0, -1, Graphics.TOP | Graphics.HCENTER);
		if (iconFrame != -1) {
			drawTileSprite(graphics, iconFrame, (textX - (wrapWidth >> 1) - 2 >> 1) + 2, lastBoxTop + (lastBoxHeight >> 1), false);
		}
	}

	private static void drawUntitledBox(Graphics graphics, int y, int height) {
		drawBox(graphics, y, height, false, null, null, false);
	}

	private static void drawBox(Graphics graphics, int y, int height, boolean withTitle, Sprite kerningSmall, String string, boolean largeFooter) {
		drawBoxEx(graphics, y, height, withTitle, kerningSmall, string, largeFooter, false);
	}

	private static void drawBoxEx(Graphics graphics, int y, int height, boolean withTitle, Sprite kerningSmall, String string, boolean largeFooter, boolean compact) {
		drawBoxImpl(graphics, y, height, withTitle, kerningSmall, string, largeFooter, compact);
	}

	/**
	 * Records snapshotY, lastBoxTop and lastBoxHeight, which later drawing such as drawMenuSelection uses for arrow
	 * and text positions. The top and bottom pieces grow the box outward. For example, a titled
	 * box of height 110 with a large footer moves y up by 24 and grows to 150, leaving 150 - 24 -
	 * 24 = 102 px inside.
	 */
	private static void drawBoxImpl(Graphics graphics, int y, int height, boolean withTitle, Sprite kerningSmall, String string, boolean largeFooter, boolean compact) {
		snapshotY = y;
		snapshotHeight = height;
		lastBoxHeight = height;
		lastBoxTop = y;

		int topPiece = -1;
		int bottomPiece = -1;
		int leftEdge = -1;
		int rightEdge = -1;
		int topInset = 0;
		int bottomInset = 0;
		int left = 0;
		int width = 128;

		if (!compact) {
			left = 2;
			width = 124;
			if ((getState() == 2 && currentMenu == mainMenu) || (getState() == 5 && currentMenu == pauseMenu) || getState() == 22) {
				leftEdge = 18;
				rightEdge = 19;
			} else {
				leftEdge = 16;
				rightEdge = 17;
			}
			if (!withTitle) {
				topPiece = 12;
				topInset = 4;
			} else {
				topPiece = 9;
				topInset = 16 + 8;
			}
			if (!largeFooter) {
				if ((getState() == 2 && currentMenu == mainMenu) || (getState() == 5 && currentMenu == pauseMenu) || getState() == 22) {
					if (getState() != 22 || pendingMode == 5) {
						bottomPiece = 13;
					} else {
						bottomPiece = 40;
					}
					bottomInset = 4;
				} else {
					bottomPiece = 11;
					bottomInset = 6;
				}
			} else {
				bottomPiece = 10;
				bottomInset = 16 + 8;
			}
		} else if (getState() == 4 && (screenState == 45 || screenState == 46)) {
			topPiece = 14;
			topInset = 16;
			bottomPiece = 15;
			bottomInset = 16;
		}

		int titleOffset = 3;
		if (topPiece == 9) {
			height += 16 + 8;
			y -= 16 + 8;
		} else if (topPiece == 12) {
			height += 2 + 2;
			y -= 2 + 2;
		} else if (topPiece == 14) {
			height += 16;
			y -= 16;
			titleOffset = -8;
		}

		if (bottomPiece == 10) {
			height += 16;
		} else if (bottomPiece == 11) {
			height += 2 + 4;
		} else if (bottomPiece == 13 || bottomPiece == 39 || bottomPiece == 40) {
			height += 4;
		} else if (bottomPiece == 15) {
			height += 16;
		}

		if (!isPageOpen() && (getState() != 4 || (screenState != 45 && screenState != 46 && screenState != 8 && screenState != 36 && screenState != 21)) && getState() != 18 && (getState() != 2 || currentMenu != levelFailedMenu)) {
			drawAveragedRegion(backgroundGraphics, backgroundImage, left, y + topInset, width, height - topInset - bottomInset);
		} else {
			int frameHeight = height - topInset - bottomInset - 1;
			if (getState() == 2 && currentMenu == levelFailedMenu) {
				frameHeight++;
			}
			drawFrame(backgroundGraphics, left, y + topInset, width, frameHeight);
		}

		if (!compact) {
			graphics.setClip(left, y + topInset, width, height - topInset - bottomInset);

			// Side edge pieces are tiled every 7 px inside the clip, then the clip is reset to the
			// full 128 x 160 screen.
			for (int yCoord = y + topInset; yCoord < y + height - bottomInset; yCoord += 7) {
				gameSprites[6].paintFrame(graphics, leftEdge, 64, yCoord, 0, 0, 0);
				gameSprites[6].paintFrame(graphics, rightEdge, 64, yCoord, 0, 0, 0);
			}

			graphics.setClip(0, 0, 128, 128 + 32);
		} else if (getState() != 4 || (screenState != 45 && screenState != 46)) {
			gameSprites[6].paintFrame(graphics, 3, 64, 80, 0, 0, 0);
			gameSprites[7].paintFrame(graphics, 3, 64, 80, 0, 0, 0);
			borderSprite.paintFrame(graphics, 0, 64, lastBoxTop, 0, 0, 0);
			borderSprite.paintFrame(graphics, 0, 64, lastBoxTop + lastBoxHeight - 1, 0, 0, 0);
		}

		if (topPiece != -1) {
			topPieceY = y;
			gameSprites[6].paintFrame(graphics, topPiece, 64, topPieceY, 0, 0, 0);
		}
		if (bottomPiece != -1) {
			bottomPieceY = y + height - bottomInset - 1;
			gameSprites[6].paintFrame(graphics, bottomPiece, 64, bottomPieceY, 0, 0, 0);
		}

		if (withTitle) {
			// Title text uses palette 1 only for smallFont, and the previous palette is restored
			// afterwards.
			final short[] lines = kerningSmall.measureText(string, width);
			final int savedPalette = kerningSmall.currentPalette;
			if (kerningSmall.equals(smallFont)) {
				kerningSmall.setPalette(1);
			}

			if (!compact) {
				kerningSmall.drawMeasured(graphics, string, lines, 64, y + 14, 0, -1, Graphics.TOP | Graphics.HCENTER);
			} else {
				kerningSmall.drawMeasured(graphics, string, lines, 64, lastBoxTop - titleOffset, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
			}

			kerningSmall.setPalette(savedPalette);
		}
	}

    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        drawAveragedRegion(graphics, backgroundImage, x, y, width, height);
        // The clip keeps the border lines, which reach x + width, inside the box. It is then reset
        // to the full 128x160 screen.
        graphics.setClip(x, y, width, height);
        // -1 sets every colour bit, so the border is white.
        graphics.setColor(-1);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + width - 1, y, x + width - 1, y + height);
        graphics.setClip(0, 0, 128, 160);
    }

    private static void drawScreenBackground() {

        if (getState() == 18) {

            gameSprites[1].paintFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
            if (unlockedModeTextId != -1) {
                gameSprites[21].paintFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
            }
            return;

        }

        if (getState() == 4 || getState() == 5) {

            gameSprites[1].paintFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
            // In state 4, screens 8 and 36 get sprite 21 on top, and screen 21 gets only the base
            // frame. Every other screen draws the background instead.
            if (getState() == 4 && screenState != 8 && screenState != 36 && screenState != 21) {
                drawInGameBackground();
                return;
            } else if (screenState == 8 || screenState == 36) {
                gameSprites[21].paintFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
                return;
            }
            return;

        } else if (getState() == 2 && (currentMenu == mainMenu || currentMenu == soundPromptMenu)) {

            gameSprites[0].paintFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
            return;
        } else {
            gameSprites[1].paintFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
            return;
        }
    }

    private static void updateMenuScreen() {
        handleMenuInput();
    }

    private static void updatePauseMenuScreen() {
        handleMenuInput();
    }

    private static void drawMenuScreen(Graphics graphics) {
        // -1 is treated as the first entry. The panel is redrawn into the buffer only when the
        // rebuild is pending or on first entry, then the buffer is copied to the screen.
        if (screenStep == -1) {
            screenStep = 0;
        }
        if (rebuildPending != 0 || screenStep == 0) {
            drawMenuPanel(backgroundGraphics, false, menuFont);
            updateSoftKeys();
            rebuildPending = 0;
        }
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (currentMenu != adventureEndMenu) {
            drawMenuSelection(graphics, false, menuFont);
        } else {
            drawBlinkingPrompt(graphics, smallFont, getText(476), 1);
        }

    }

    private static void setMenuPalette() {
        setThemePalette(5);
    }

    private static void setThemePalette(int palette) {
        // Sprite 35 exists only once the level sprites are loaded, hence the null check. Sprites 6
        // and 7 have no check, so they must already be loaded, as step 21 does before calling
        // setMenuPalette.
        if (gameSprites[35] != null) {
            if (gameSprites[35].currentPalette != palette) {

                // The old palette is released before a new one is built, so only one built palette
                // is held per sprite. When the palette is already current, the rebuild is skipped.
                gameSprites[35].releasePalette(gameSprites[35].currentPalette);

                gameSprites[35].buildPalette(palette, 0, -1, -1);
                gameSprites[35].setPalette(palette);
            }
        }
        // Sprite 1 is only switched, not built, so this palette of it must already exist.
        gameSprites[1].setPalette(palette);
        if (gameSprites[7].currentPalette != palette) {

            gameSprites[7].releasePalette(gameSprites[7].currentPalette);

            gameSprites[7].buildPalette(palette, 0, -1, -1);
            gameSprites[7].setPalette(palette);
        }
        if (gameSprites[6].currentPalette != palette) {

            gameSprites[6].releasePalette(gameSprites[6].currentPalette);

            gameSprites[6].buildPalette(palette, 0, -1, -1);
            gameSprites[6].setPalette(palette);
        }

        // palette must be a valid index into overlayColors.
        setCurrentColor(overlayColors[palette]);
    }

    /* Starts the loading sequence with an empty progress count */
    private static void prepareLoading() {
        loadProgress = 0;
        System.gc();
    }

    // Performs one step of the startup loading sequence per call.
    private static void runLoadStep() {
        // loadProgress counts only steps 6 to 22, which is 17 steps. That matches the max of 17 that
        // drawLoadingScreen passes to the progress bar once the intro has finished.
        if (screenStep > 5) {
            loadProgress++;
        }
        switch (screenStep) {
            case 1:
                introSprites[0] = new Sprite();
                introSprites[0].load(readResource(0, false), 0);
                introSprites[0].buildPalette(0, 0, -1, -1);
                introSprites[0].buildImages();
                introSprites[1] = new Sprite();
                introSprites[1].load(readResource(1, false), 0);
                introSprites[1].buildPalette(0, 0, -1, -1);
                introSprites[1].buildImages();
                break;
            case 2:
                introEffects[0] = new Effect(introSprites[0], 64, 80, null);
                introEffects[1] = new Effect(introSprites[1], 64, 80, null);
                introEffects[0].setAnimation(0);
                introEffects[1].setAnimation(0);
                closeResourceFile();
                return;
            case 0:
                prepareLoading();
                introSprites = new Sprite[2];
                introEffects = new Effect[2];
                openResourceFile("/d14", true);
                return;
            case 3:
                backgroundImage = Image.createImage(128, 160);
                backgroundGraphics = backgroundImage.getGraphics();
                screenBuffer = Image.createImage(128, 160);
                screenBufferGraphics = screenBuffer.getGraphics();
                backgroundGraphics.setClip(0, 0, 128, 160);
                backgroundGraphics.setColor(0);
                backgroundGraphics.fillRect(0, 0, 128, 160);
                break;
            case 4:
                if (!introEffects[0].isFinished()) {
                    // Stepping screenStep back holds the sequence on this step until the first
                    // intro effect has finished playing.
                    screenStep--;
                    return;
                }
                break;
            case 5:
                loadProgress = 0;
                saveOrLoad(false);
                openResourceFile("/d1", true);
                break;
            case 6:
                break;
            case 7:
                titleSprite = new Sprite();
                titleSprite.load(readResource(0, false), 0);
                titleSprite.setPalette(0);
                break;
            case 8:
                smallFont = new Sprite();
                smallFont.load(readResource(1, false), 0);
                smallFont.setPalette(0);
                break;
            case 9:
                menuFont = smallFont;
                break;
            case 10:
                buttonFont = new Sprite();
                buttonFont.load(readResource(3, false), 0);
                buttonFont.setPalette(0);
                fontTitle = new Sprite();
                fontTitle.load(readResource(4, false), 0);
                fontTitle.setPalette(0);
                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                break;
            case 14:
                titleSprite.charMap = readResource(5, false);
                smallFont.charMap = titleSprite.charMap;
                menuFont.charMap = titleSprite.charMap;
                buttonFont.charMap = titleSprite.charMap;
                fontTitle.charMap = titleSprite.charMap;
                break;
            case 15: {
                helpAnim = readResource(6, false);
                dataBlock = readResource(7, false);
                // stageTableSize holds the entry count of both stage tables.
                stageTableSize = dataBlock.length / 4;
                stageScoreTargets = new int[stageTableSize];
                int i = 0;
                // Each entry is 4 bytes, so a 40-byte resource yields 10 entries. Resource 8 must
                // not be longer than resource 7, because stageTimeLimits is sized from resource 7's
                // count.
                for (int j = 0; j < dataBlock.length; j += 4) {
                    stageScoreTargets[i++] = readInt(dataBlock, j);
                }
                dataBlock = readResource(8, false);
                stageTimeLimits = new int[stageTableSize];
                i = 0;
                for (int j = 0; j < dataBlock.length; j += 4) {
                    stageTimeLimits[i++] = readInt(dataBlock, j);
                }
                dataBlock = null;
                initLineBuffer();
                closeResourceFile();
                break;
            }
            case 16:
                break;
            case 17:
                gameSprites = new Sprite[47];
                openResourceFile("/d2", true);
                gameSprites[12] = new Sprite();
                gameSprites[12].load(readResource(12, false), 0);
                gameSprites[12].buildPalette(0, 0, -1, -1);
                gameSprites[12].buildImages();
                break;
            case 18:
                gameSprites[13] = new Sprite();
                gameSprites[13].load(readResource(13, false), 0);
                gameSprites[13].buildPalette(0, 0, -1, -1);
                gameSprites[13].buildPalette(1, 0, -1, -1);
                gameSprites[13].buildImages();
                break;
            case 19:
                break;
            case 20:
                gameSprites[0] = new Sprite();
                gameSprites[0].load(readResource(0, false), 0);
                gameSprites[1] = new Sprite();
                gameSprites[1].load(readResource(1, false), 0);
                break;
            case 21:
                gameSprites[6] = new Sprite();
                gameSprites[6].load(readResource(6, false), 0);
                gameSprites[7] = new Sprite();
                gameSprites[7].load(readResource(7, false), 0);
                setMenuPalette();
                gameSprites[9] = new Sprite();
                gameSprites[9].loadWithPalette(readResource(9, false), 0, readResource(10, false), 0, 2);
                gameSprites[9].loadPaletteVariant(readResource(9, false), 0, readResource(10, false), 0, 0, 0, 0, 2);
                gameSprites[9].loadPaletteVariant(readResource(9, false), 0, readResource(10, false), 0, 1, 0, 1, 2);
                gameSprites[9].loadPaletteVariant(readResource(9, false), 0, readResource(10, false), 0, 2, 0, 2, 2);
                gameSprites[9].setPalette(0);
                gameSprites[2] = new Sprite();
                gameSprites[2].load(readResource(2, false), 0);
                // Sprite 2's images are built only when its load flag is set. Its bounds are read
                // either way.
                if (buildOnLoad[2]) {
                    gameSprites[2].buildPalette(0, 0, -1, -1);
                    gameSprites[2].buildImages();
                }
                gameSprites[2].getBounds(bounds, 0, 0, 0, 0, 0, 0);
                // bounds hold 8-bit fixed-point values, so the difference is shifted down to
                // pixels: a span of 4096 gives 16. The subtraction binds before the shift.
                spriteWidth = (short) (bounds[2] - bounds[0] >> 8);
                spriteHeight = (short) (bounds[3] - bounds[1] >> 8);
                // This second call overwrites bounds with the result for index 1, so only
                // spriteWidth and spriteHeight keep the index-0 size.
                gameSprites[2].getBounds(bounds, 1, 0, 0, 0, 0, 0);
                closeResourceFile();
                break;
            case 22:
                if (introEffects[0].isFinished()) {
                    // A negative loadProgress makes drawProgressBar draw nothing. After this block
                    // introEffects is null, so drawLoadingScreen must not run again while
                    // backgroundImage is set.
                    loadProgress = -1;
                    openResourceFile("/s", true);
                    loadStrings(0, readResource(0, false), readResource(1, false));
                    closeResourceFile();
                    openMenu(soundPromptMenu, 2);
                    soundEnabled = false;
                    setScreen(2);
                    languageIndex = Integer.parseInt(getText(477));
                    for (int i = 0; i < 2; i++) {
                        // The intro sprites are released once the title assets are in place,
                        // freeing their images.
                        introSprites[i].release();
                        introSprites[i] = null;
                    }
                    introSprites = null;
                    introEffects = null;
                }
                break;
            default:
                break;
        }
    }

    private static void drawLoadingScreen(Graphics graphics) {
        // backgroundImage is null until step 3 creates it, so until then only a black screen is
        // drawn.
        if (backgroundImage == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
        } else {
            if (!introEffects[0].isFinished()) {
                backgroundGraphics.setColor(0);
                backgroundGraphics.fillRect(0, 0, 128, 160);
                introEffects[0].draw(backgroundGraphics);
                introEffects[0].update();
                // The second intro effect is drawn only while the first is still running.
                if (!introEffects[1].isFinished()) {
                    introEffects[1].draw(backgroundGraphics);
                    introEffects[1].update();
                }
            } else {
                drawProgressBar(backgroundGraphics, 130, loadProgress, 17);
            }
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void runSecondLoadStep() {
        Effect loader;
        int[] rect;
        loadProgress++;

        switch (screenStep) {
            case 0:
                gameSprites[0].paintFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
                drawAveragedRegion(backgroundGraphics, backgroundImage, 0, 138, 128, 13);
                smallFont.drawText(backgroundGraphics, getText(226), 64, 140, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                saveOrLoad(true);
                appVersion = GLOFTwister.getInstance().getAppProperty(versionProperty);
                loadSounds();
                openResourceFile("/d2", true);
                break;
            case 2:
                if (loadIndex < 22) {
                    if (gameSprites[loadIndex] == null) {
                        if (loadIndex != 8) {
                            gameSprites[loadIndex] = new Sprite();
                            gameSprites[loadIndex].load(readResource(loadIndex, false), 0);
                            // Flagged sprites get every palette and image built now. The others
                            // are only parsed, and sprites 17 and 19 also get a companion sprite
                            // from the resource pair.
                            if (buildOnLoad[loadIndex]) {
                                for (int i = 0; i < gameSprites[loadIndex].paletteCount; i++) {
                                    gameSprites[loadIndex].buildPalette(i, 0, -1, -1);
                                }
                                gameSprites[loadIndex].buildImages();
                            } else if (loadIndex == 17) {
                                ratingSprite = new Sprite();
                                ratingSprite.loadWithPalette(readResource(16, false), 0, readResource(17, false), 0, 2);
                            } else if (loadIndex == 19) {
                                borderSprite = new Sprite();
                                borderSprite.loadWithPalette(readResource(18, false), 0, readResource(19, false), 0, 2);
                            }
                        }
                    }
                    loadIndex++;
                    // One sprite is loaded per call, and stepping screenStep back repeats this case
                    // until loadIndex reaches 22. Index 8 is skipped, and slots that are already
                    // filled are kept.
                    screenStep--;
                    return;
                }
                closeResourceFile();
                previewEffect = new Effect(gameSprites[3], 0, 0, null);
                wipeEffect = new Effect(gameSprites[21], 0, 0, null);
                openResourceFile("/d3", true);
                break;
            case 3:
                if (loadIndex < 29) {
                    if (gameSprites[loadIndex] == null) {
                        gameSprites[loadIndex] = new Sprite();
                        // The /d3 stage holds sprites 22 to 28 as resources 0 to 6. This depends
                        // on loadIndex still being 22 from the previous case.
                        gameSprites[loadIndex].load(readResource(loadIndex - 22, false), 0);
                        if (buildOnLoad[loadIndex]) {
                            for (int i = 0; i < gameSprites[loadIndex].paletteCount; i++) {
                                gameSprites[loadIndex].buildPalette(i, 0, -1, -1);
                            }
                            gameSprites[loadIndex].buildImages();
                        }
                    }
                    loadIndex++;
                    screenStep--;
                    return;
                }
                closeResourceFile();
                openResourceFile("/d4", true);
                break;
            case 4:
                if (loadIndex < 30) {
                    if (gameSprites[loadIndex] == null) {
                        gameSprites[loadIndex] = new Sprite();
                        gameSprites[loadIndex].load(readResource(loadIndex - 29, false), 0);
                        if (buildOnLoad[loadIndex]) {
                            for (int i = 0; i < gameSprites[loadIndex].paletteCount; i++) {
                                // Sprite 29 gets only palette 0 built, even when it has more.
                                if (loadIndex == 29) {
                                    if (i == 0) {
                                        gameSprites[loadIndex].buildPalette(i, 0, -1, -1);
                                    }
                                } else {
                                    gameSprites[loadIndex].buildPalette(i, 0, -1, -1);
                                }
                            }
                            gameSprites[loadIndex].buildImages();
                        }
                    }
                    loadIndex++;
                    screenStep--;
                    return;
                }
                closeResourceFile();
                levelLoadStep = 0;
                popStateAfterLoad = false;
                startSlotAfterLoad = false;
                return;
            case 5:
                loadLevelSpritesStep();
                // loadLevelSpritesStep advances levelLoadStep each call, and this case repeats until
                // levelLoadStep passes 3. The increment below then cancels the decrement so the
                // sequence moves on.
                screenStep--;
                if (levelLoadStep > 3) {
                    openResourceFile("/d12", true);
                    loadIndex = 0;
                    screenStep++;
                    return;
                }
                break;
            case 6:
                if (ballImage == null) {
                    ballImage = new Sprite();
                    ballImage.load(readResource(0, false), 0);
                    for (int i = 0; i < ballImage.paletteCount; i++) {
                        ballImage.buildPalette(i, 0, -1, -1);
                    }
                    ballImage.buildImages();
                }
                loadIndex = 6;
                return;
            case 7:
                break;
            case 8:
                break;
            case 9:
                closeResourceFile();
                loadIndex = 0;
                return;
            case 10:
                effectSprites = new Effect[2];
                for (int i = 0; i < 2; i++) {
                    // Even-numbered effects start at x 125 and odd ones at a random x, all 20
                    // pixels above the top edge.
                    if (i % 2 == 0) {
                        effectSprites[i] = new Effect(gameSprites[14], 125, -20, null);
                    } else {
                        effectSprites[i] = new Effect(gameSprites[14], randomInt(128), -20, null);
                    }
                    effectSprites[i].setAnimation(0);
                }
                bonusSprites = new Effect[1];
                for (int i = 0; i < 1; i++) {
                    bonusSprites[i] = new Effect(gameSprites[15], 0, 0, null);
                }
                for (int i = 0; i < 9; i++) {
                    // Columns and rows are spaced 16 pixels apart, from 0 to 128, so both arrays
                    // need at least 9 entries.
                    columnX[i] = i * 16;
                }
                for (int i = 0; i < 9; i++) {
                    rowY[i] = i * 16;
                }
                break;
            case 11:
                loader = new Effect(gameSprites[12], 0, 0, null);
                // markerWidth is the width of the sprite 12 effect, converted to pixels.
                markerWidth = Effect.toPixels((rect = loader.getRect())[2] - rect[0]);
                // A loadProgress of -2 switches drawSecondLoadingScreen from the progress bar to the blinking
                // prompt. The step then waits here until keyMask is non-zero.
                loadProgress = -2;
                if (keyMask == 0) {
                    screenStep--;
                    return;
                }
                break;
            case 12:
                openMenu(mainMenu, 1);
                setScreen(2);
            default:
                break;
        }
    }

    private static void drawProgressBar(Graphics graphics, int y, int value, int max) {
        int i;
        if (value < 0) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(12, y - 1, 105, 6);
        graphics.setColor(16750615);
        graphics.drawRect(11, y - 2, 106, 7);
        // The fill is scaled to 102 pixels and capped there, so values past max draw a full bar:
        // 17 of 63 gives 27. max must not be zero.
        if ((i = 102 * value / max) > 102) {
            i = 102;
        }
        // Four one-pixel lines each take a colour from progressBarColors, so it needs at least four
        // entries.
        for (int j = 0; j < 4; j++) {
            graphics.setColor(progressBarColors[j]);
            graphics.drawLine(13, y + j, 13 + i, y + j);
        }
    }

    private static void drawSecondLoadingScreen(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (screenStep >= 0) {
            drawProgressBar(graphics, 130, loadProgress, 63);
        }
        // While loadProgress is -2, loading is complete. The prompt blinks, showing for 5 of every
        // 10 frames, and sound 0 is started every 20 frames while no sound is playing.
        if (loadProgress == -2) {
            if (!isSoundPlaying()) {
                if (frameCounter % 20 == 0) {
                    playSoundEx(0, -1);
                }
            }
            if (frameCounter % 10 < 5) {
                // Palette 2 is selected only for this draw, then palette 0 is restored for other
                // users of sprite 9.
                gameSprites[9].setPalette(2);
                gameSprites[9].paintFrame(graphics, 0, 64, 133, 0, 0, 0);
                gameSprites[9].setPalette(0);
                menuFont.drawText(graphics, getText(71), 64, 130, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private static void loadLevelSpritesStep() {
        switch (levelLoadStep) {
            case 0:
                releaseLayers();
                break;
            case 1:
                openResourceFile("/d5", true);
                loadIndex = 30;
                break;
            case 2:
                if (loadIndex < 46) {
                    if (gameSprites[loadIndex] == null) {
                        gameSprites[loadIndex] = new Sprite();
                        // Sprites 30 to 45 come from /d5 resources 0 to 15. Decrementing
                        // levelLoadStep cancels the increment at the end, so this case repeats
                        // until all 16 are loaded.
                        gameSprites[loadIndex].load(readResource(loadIndex - 30, false), 0);
                        if (buildOnLoad[loadIndex]) {
                            for (int i = 0; i < gameSprites[loadIndex].paletteCount; i++) {
                                gameSprites[loadIndex].buildPalette(i, 0, -1, -1);
                            }
                            gameSprites[loadIndex].buildImages();
                        }
                    }
                    loadIndex++;
                    levelLoadStep--;
                }
                break;
            case 3:
                // Sprite 35 is rebuilt with the palette that sprite 1 currently uses, so the two
                // are drawn with matching colours.
                int palette = gameSprites[1].currentPalette;
                gameSprites[35].releasePalette(gameSprites[35].currentPalette);
                gameSprites[35].buildPalette(palette, 0, -1, -1);
                gameSprites[35].setPalette(palette);
                closeResourceFile();
                break;
            case 4:
                if (popStateAfterLoad) {
                    // Both after-load flags act as one-shot requests and are cleared after they are
                    // handled.
                    rebuildPending = -1;
                    blitPending = -1;
                    popState();
                    clearSprites();
                    gameSprites[13].setPalette(0);
                    popStateAfterLoad = false;
                }
                if (startSlotAfterLoad) {
                    startAdventureStage();
                    startSlotAfterLoad = false;
                }
                rebuildPending = -1;
                blitPending = -1;
                break;
            default:
                break;
        }
        levelLoadStep++;
        loadProgress++;
    }

    private static void unloadLevelSprites() {
        // This range matches the one loaded in loadLevelSpritesStep. Resetting loadIndex to 30 lets a later
        // load start again from the first level sprite.
        loadIndex = 30;
        for (int i = loadIndex; i < 46; i++) {
            if (gameSprites[i] != null) {
                gameSprites[i].release();
                gameSprites[i] = null;
            }
        }
        System.gc();
    }

    private static void loadSounds() {
        openResourceFile("/snd", true);
        for (int i = 0; i < 31; i++) {
            loadPlayer(i);
        }
        setSoundPriority(14, 3);
        setSoundPriority(15, 3);
        setSoundPriority(16, 3);
        setSoundPriority(17, 3);
        setSoundPriority(18, 3);
        setSoundPriority(10, 3);
        setSoundPriority(11, 3);
        setSoundPriority(8, 3);
        setSoundPriority(7, 2);
        setSoundPriority(13, 2);
        setSoundPriority(4, 2);
        setSoundPriority(12, 2);
        setSoundPriority(-2, 2);
        setSoundPriority(9, 2);
        closeResourceFile();
    }

    private static String formatTime(int seconds, boolean hours) {
        // -1 means no value. Otherwise the input is split as seconds: 3725 gives "1:02:05" with
        // hours, and "62:05" without.
        if (seconds == -1) {
            return "0:00";
        }
        int i = 0;
        String s = "";
        if (hours) {
            i = seconds / 3600;
            seconds -= i * 3600;
        }
        int j = seconds / 60;
        int k = seconds % 60;
        if (hours) {
            s = s + i;
            s = s + ":";
            if (j < 10) {
                s = s + "0";
            }
        }
        s = s + j;
        s = s + ":";
        if (k < 10) {
            s = s + "0";
        }
        s = s + k;
        return s;
    }

    private static int drawWrappedLabeledRow(int y, int labelId, String rightText) {
        int i = 1;
        String leftText = getText(labelId);
        smallFont.measureTextSize(leftText);
        int leftWidth = Sprite.textWidth;
        smallFont.measureTextSize(rightText);
        int rightWidth = Sprite.textWidth;
        int savedSpacing = smallFont.spacing;
        smallFont.spacing = 5;
        // 108 is the span between the left text at x 10 and the right-aligned value at x 118. When
        // both don't fit, the item takes two rows, and the return value of 2 tells the caller to
        // advance further.
        if (leftWidth + rightWidth >= 108) {
            if (leftWidth >= 81) {
                // A long label is wrapped to 81 pixels and starts 10 pixels higher. This keeps its
                // last line level with the value.
                short[] wrapped = smallFont.measureText(leftText, 81);
                smallFont.spacing = 3;
                smallFont.drawMeasured(backgroundGraphics, leftText, wrapped, 10, y - 10, 0, -1, Graphics.TOP | Graphics.LEFT);
                smallFont.drawText(backgroundGraphics, rightText, 118, y, Graphics.TOP | Graphics.RIGHT);
            } else {
                smallFont.drawText(backgroundGraphics, leftText, 10, y, Graphics.TOP | Graphics.LEFT);
                smallFont.drawText(backgroundGraphics, rightText, 118, y + 10, Graphics.TOP | Graphics.RIGHT);
            }
            i++;
        } else {
            smallFont.drawText(backgroundGraphics, leftText, 10, y, Graphics.TOP | Graphics.LEFT);
            smallFont.drawText(backgroundGraphics, rightText, 118, y, Graphics.TOP | Graphics.RIGHT);
        }
        // The font spacing is shared, so it is restored for later callers.
        smallFont.spacing = savedSpacing;
        return i;
    }

    private static void drawLabeledRow(int y, int labelId, String rightText) {
        smallFont.drawText(backgroundGraphics, getText(labelId), 10, y, Graphics.TOP | Graphics.LEFT);
        smallFont.drawText(backgroundGraphics, rightText, 118, y, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawValueRow(int x, int y, int valueId, String rightText) {
        smallFont.drawText(backgroundGraphics, getText(valueId), 10 + x, y, Graphics.TOP | Graphics.LEFT);
        smallFont.drawText(backgroundGraphics, rightText, 118, y, Graphics.TOP | Graphics.RIGHT);
    }

    private static void drawLabel(int y, int labelId) {
        smallFont.drawText(backgroundGraphics, getText(labelId), 10, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawStatisticsPage() {
        switch (selectedIndex) {
            case 0:
                drawLabeledRow(31, 80, formatTime(playTime, true));
                try {
                    // writeDigits fills digitBuffer and returns the digit count. If decoding fails,
                    // the row is not drawn, and the following rows in the same try block are
                    // skipped too.
                    drawLabeledRow(41, 81, (new String(digitBuffer, 0, writeDigits(maxGroupsInClear, 10, -1), "iso8859-1")));
                    drawLabeledRow(51, 82, (new String(digitBuffer, 0, writeDigits(deepestCascade, 10, -1), "iso8859-1")));
                    drawLabeledRow(61, 83, (new String(digitBuffer, 0, writeDigits(lineClears, 10, -1), "iso8859-1")));
                    drawLabeledRow(71, 84, (new String(digitBuffer, 0, writeDigits(areaClears, 10, -1), "iso8859-1")));
                    drawLabeledRow(81, 85, (new String(digitBuffer, 0, writeDigits(mergeCount, 10, -1), "iso8859-1")));
                    drawLabeledRow(91, 86, (new String(digitBuffer, 0, writeDigits(wildcardsUsed, 10, -1), "iso8859-1")));
                    drawLabeledRow(101, 87, (new String(digitBuffer, 0, writeDigits(groupsOfThree, 10, -1), "iso8859-1")));
                    drawLabeledRow(111, 88, (new String(digitBuffer, 0, writeDigits(groupsOfFour, 10, -1), "iso8859-1")));
                    drawLabeledRow(121, 89, (new String(digitBuffer, 0, writeDigits(groupsOfFive, 10, -1), "iso8859-1")));
                } catch (Exception e) {
                }
                break;
            case 1:
                drawLabel(33, 90);
                try {
                    drawValueRow(0, 43, 91, (new String(digitBuffer, 0, writeDigits(totalGems, 10, -1), "iso8859-1")));
                } catch (Exception e) {
                }
                for (int i = 0; i < 6; i++) {
                    // This lays six entries out as two columns of three rows. Icons sit at x 15 or
                    // 79, counts are right-aligned at x 54 or 118, and rows are at y 63, 82 and
                    // 101.
                    int x = i % 2 * 128 / 2 + 15;
                    int countX = (i % 2 + 1) * 128 / 2 - 10;
                    int y = 63 + (i >> 1) * 19;
                    // Sprites 40 to 45 are level sprites that unloadLevelSprites releases, so this
                    // page needs them to be loaded.
                    gameSprites[40 + i].paintFrame(backgroundGraphics, 0, x, y, 0, 0, 0);
                    try {
                        smallFont.drawText(backgroundGraphics, (new String(digitBuffer, 0, writeDigits(gemsByColor[i], 10, -1), "iso8859-1")), countX, y, Graphics.VCENTER | Graphics.RIGHT);
                    } catch (Exception e) {
                    }
                }
                try {
                    drawLabeledRow(120, 92, (new String(digitBuffer, 0, writeDigits(bestRun, 10, -1), "iso8859-1")));
                } catch (Exception e) {
                }
                break;
            case 2:
                drawLabel(36, 3);
                drawLabeledRow(46, 99, formatMoney(adventureTotal));
                drawLabel(66, 2);
                drawLabeledRow(76, 99, formatMoney(quickPlayTotal));
                break;
            default:
                break;
        }
    }

    private static void showAchievementInfo()
    {
        iconEffect = null;
        String s = null;
        Sprite sprite = null;
        // -1 marks the animated variant, and 0 is the fixed frame of the placeholder.
        int i = -1;
        // Locked achievements show a placeholder icon and no animation
        if ((earnedAchievements & achievementBits[selectedIndex]) != 0)
        {
            sprite = gameSprites[achievementIcons[selectedIndex]];
        } else
        {
            sprite = gameSprites[28];
            i = 0;
        }
        switch (selectedIndex)
        {
            case 0:
                if ((earnedAchievements & 1) != 0)
                {
                    // Unlocked achievements use description 136 + index. Locked ones use the hint
                    // at 123 + 2 * index.
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(123);
                }
                break;

            case 1:
                if ((earnedAchievements & 2) != 0)
                {
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(125);
                }
                break;

            case 2:
                if ((earnedAchievements & 4) != 0)
                {
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(127);
                }
                break;

            case 3:
                if ((earnedAchievements & 8) != 0)
                {
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(129);
                }
                break;

            case 4:
                if ((earnedAchievements & 0x10) != 0)
                {
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(131);
                }
                break;

            case 5:
                if ((earnedAchievements & 0x20) != 0)
                {
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(133);
                }
                break;
        }
        System.out.println((new StringBuffer()).append("Game_Achievements.hxx_179 ===== ").append(getText(19)).toString());
        System.out.println((new StringBuffer()).append("Game_Achievements.hxx_180 ===== ").append(s).toString());
        drawPopupBox(backgroundGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, s, 116, 3, sprite, i, i == -1, 7, selectedIndex + 1, itemCount);
        // Only the unlocked variant gets an animated effect. It is placed at lastBoxTop + 7.
        if (i == -1)
        {
            startIconAnimation(sprite, 64, (lastBoxTop + 96) - 89);
        }
    }

    private static void determineAchievementToShow()
    {
        System.out.println("DetermineAchievementToShow DetermineAchievementToShow");
        pendingPopup = 0;
        popupPage = 0;
        // Each mode (gameMode 0 to 6) has its own progress counter. When that counter reaches 14,
        // bit 1 << gameMode is queued in pendingAchievements unless earnedAchievements already holds it. The mode's
        // progress array is cleared either way, so counting starts over.
        if (classicStage == 14 && gameMode == 0)
        {
            if ((earnedAchievements & 1) == 0)
            {
                pendingAchievements |= 1;
            }
            for (int i = 0; i < classicDone.length; i++)
            {
                classicDone[i] = 0;
            }

        }
        if (scoreStage == 14 && gameMode == 1)
        {
            if ((earnedAchievements & 2) == 0)
            {
                pendingAchievements |= 2;
            }
            for (int i = 0; i < scoreDone.length; i++)
            {
                scoreDone[i] = 0;
            }

        }
        if (tilesStage == 14 && gameMode == 2)
        {
            if ((earnedAchievements & 4) == 0)
            {
                pendingAchievements |= 4;
            }
            for (int i = 0; i < tilesDone.length; i++)
            {
                tilesDone[i] = 0;
            }

        }
        if (colorsStage == 14 && gameMode == 3)
        {
            if ((earnedAchievements & 8) == 0)
            {
                pendingAchievements |= 8;
            }
            for (int i = 0; i < colorsDone.length; i++)
            {
                colorsDone[i] = 0;
            }

        }
        if (puzzleStage == 14 && gameMode == 4)
        {
            if ((earnedAchievements & 0x10) == 0)
            {
                pendingAchievements |= 0x10;
            }
            for (int i = 0; i < puzzleDone.length; i++)
            {
                puzzleDone[i] = 0;
            }

        }
        if (memoryLevel == 14 && gameMode == 5)
        {
            if ((earnedAchievements & 0x20) == 0)
            {
                pendingAchievements |= 0x20;
            }
            for (int i = 0; i < memoryLevelsDone.length; i++)
            {
                memoryLevelsDone[i] = 0;
            }

        }
        if (treasureIndex == 14 && gameMode == 6)
        {
            if ((earnedAchievements & 0x40) == 0)
            {
                pendingAchievements |= 0x40;
            }
            for (int i = 0; i < treasuresFound.length; i++)
            {
                treasuresFound[i] = 0;
            }

        }
        // Show the lowest pending achievement bit first and mark it as unlocked
        if (pendingAchievements != 0)
        {
            // Worked example: with pendingAchievements 0b0101, pendingPopup becomes 1 and pendingAchievements becomes
            // 0b0100. Only one achievement is taken per call, so the rest are shown on later
            // calls.
            for (int bit = 0; bit < 7; bit++)
            {
                if ((pendingAchievements & 1 << bit) != 0)
                {
                    pendingPopup = 1 << bit;
                    pendingAchievements &= ~(1 << bit);
                    earnedAchievements |= 1 << bit;
                    break;
                }
            }

        }
        // This branch runs only when no achievement is pending. A found item is then shown as
        // pendingPopup 65 + foundItem. Resetting foundItem to -1 makes it appear once.
        if (pendingPopup == 0 && foundItem != -1)
        {
            pendingPopup = 65 + foundItem;
            foundItem = -1;
        }
    }

    private static void updateAchievementPopup()
    {
        phase++;
        if (iconEffect != null)
        {
            iconEffect.advance();
        }
        if (phase == 1)
        {
            // This runs only on the first tick after phase resets to 0, once per popup page.
            playSound(20);
            saveOrLoad(true);
        }
        // Keys are ignored until phase reaches 10. phase drops back to 0 whenever a new page or
        // popup is shown.
        if (phase >= 10 && keyMask != 0 && !wipeActive)
        {
            stopAllSounds();
            // popupPage 0 is the first page and 1 is the second. pendingPopup 64 has no second
            // page, so a key there fetches the next achievement right away.
            if (popupPage == 0)
            {
                if (pendingPopup != 64)
                {
                    popupPage++;
                } else
                {
                    determineAchievementToShow();
                    if (pendingPopup == 0)
                    {
                        continueAfterResults();
                    }
                }
                phase = 0;
                blitPending = -1;
                rebuildPending = -1;
            } else
            {
                // A key on the second page moves to the next queued achievement. If none is left,
                // continueAfterResults is called instead of resetting the popup.
                determineAchievementToShow();
                if (pendingPopup == 0)
                {
                    continueAfterResults();
                } else
                {
                    phase = 0;
                    blitPending = -1;
                    rebuildPending = -1;
                }
            }
        }
        // This is forced to -1 on every tick, so drawAchievementPopup repaints the background each frame.
        blitPending = -1;
        if (!wipeActive && popupOpen && languageIndex == 0)
        {
            popupOpen = false;
        }
    }

    private static void drawAchievementPopup(Graphics graphics)
    {
        // A nonzero rebuildPending asks for the popup to be rebuilt. Setting it to 0 makes the
        // rebuild happen once per change.
        if (rebuildPending != 0)
        {
            popupOpen = false;
            iconEffect = null;
            rebuildPending = 0;
            drawScreenBackground();
            String s = "";
            Sprite sprite = null;
            int i = -1;
            // i is the position of pendingPopup in achievementBits. For item popups
            // (pendingPopup >= 65) nothing matches, so i stays -1 and sprite stays null.
            for (int j = 0; j < achievementBits.length; j++)
            {
                if (pendingPopup == achievementBits[j])
                {
                    i = j;
                    sprite = gameSprites[achievementIcons[i]];
                }
            }

            if (pendingPopup >= 65)
            {
                s = getText(169);
            }
            // First-page text comes from the odd entries 124 to 134, and second-page text from 136
            // + i.
            if (pendingPopup == 1)
            {
                if (popupPage == 0)
                {
                    s = getText(124);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingPopup == 2)
            {
                if (popupPage == 0)
                {
                    s = getText(126);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingPopup == 4)
            {
                if (popupPage == 0)
                {
                    s = getText(128);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingPopup == 8)
            {
                if (popupPage == 0)
                {
                    s = getText(130);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingPopup == 16)
            {
                if (popupPage == 0)
                {
                    s = getText(132);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingPopup == 32)
            {
                if (popupPage == 0)
                {
                    s = getText(134);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingPopup == 64 && popupPage == 0)
            {
                s = getText(135);
            }
            // Item popups have no first page, so popupPage is forced to 1. This makes them go
            // straight to showItemDialog.
            if (pendingPopup >= 65)
            {
                popupPage = 1;
            }
            // The sprite is indexed with i, so this path needs pendingPopup to be one of
            // achievementBits.
            if (popupPage == 0)
            {
                System.out.println((new StringBuffer()).append("Game_Achievements.hxx_608 ===== ").append(getText(19)).toString());
                System.out.println((new StringBuffer()).append("Game_Achievements.hxx_609 ===== ").append(s).toString());
                int k = drawPopupBoxImpl(80, 126, smallFont, getText(20), smallFont, s, 114, 1, gameSprites[achievementIcons[i]], 0, false, 0, 7, true, -1, -1, false);
                showBoardCursor = false;
                int[] iconBounds = new int[4];
                gameSprites[achievementIcons[i]].getBounds(iconBounds, 0, 0, 0, 0, 0, 0);
                // This is the y of the burst, halfway between the box top and the text. Example: 3
                // lines of height 5 and spacing 1 give a text height of 17. With k 100 the result
                // is ((100-7-17)>>1) + (80-50) = 68.
                int burstY = ((k - 7) - (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * smallFont.spacing) >> 1) + (80 - (k >> 1));
                Effect effect;
                addSprite(effect = new Effect(0, 25, gameSprites[13], 2, 64, burstY, 8960));
                markActive(effect);
            } else
            {
                popupOpen = true;
                if (pendingPopup >= 65)
                {
                    selectedIndex = pendingPopup - 65;
                    showItemDialog(s);
                } else
                {
                    System.out.println((new StringBuffer()).append("Game_Achievements.hxx_608 ===== ").append(getText(19)).toString());
                    System.out.println((new StringBuffer()).append("Game_Achievements.hxx_609 ===== ").append(s).toString());
                    drawPopupBoxImpl(80, 126, smallFont, getText(19), smallFont, s, 114, 1, sprite, -1, true, 0, 7, true, -1, -1, false);
                    if (sprite != null)
                    {
                        startIconAnimation(sprite, 64, (lastBoxTop + 96) - 89);
                    }
                }
            }
        }
        if (blitPending != 0)
        {
            blitPending = 0;
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (!wipeActive)
        {
            drawSprites(graphics);
        }
        // The background is repainted under the effect. The effect itself is drawn only on the
        // second page.
        if (iconEffect != null)
        {
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (popupPage == 1)
            {
                iconEffect.draw(graphics);
            }
        }
        if (popupPage == 0)
        {
            drawBlinkingPrompt(graphics, smallFont, getText(476), 1);
        } else
        {
            drawBlinkingPrompt(graphics, smallFont, getText(71), 1);
        }
    }

    private static void startIconAnimation(Sprite sprite, int x, int y)
    {
        iconEffect = new Effect(sprite, x, y, null);
        iconEffect.setAnimation(0);
    }

    /**
     * kind becomes infoScreenKind, which selects the screen kind. count is the item count and titleId
     * the title text id.
     */
    private static void openScreen(int kind, int count, int titleId)
    {
        // colorOrder is reset to the order 0 to 5 each time a screen opens.
        for (int i = 0; i < 6; i++)
        {
            colorOrder[i] = i;
        }

        clearSprites();
        stopAllSounds();
        pushState();
        blitPending = -1;
        rebuildPending = -1;
        setScreen(12);
        selectedIndex = 0;
        itemCount = count;
        infoScreenKind = kind;
        titleIndex = titleId;
        if (kind == 3)
        {
            // One page per "*" separator in the text table
            itemCount = 1;
            // The scan covers text entries 219 to 382. Example: two "*" entries give itemCount 3.
            for (int i = 0; i < 164; i++)
            {
                if (getText(219 + i).compareTo("*") == 0)
                {
                    itemCount++;
                }
            }

        }
    }

    private static void updateInfoScreen()
    {
        blitPending = -1;
        if ((keyMask & 0x1010) != 0)
        {
            blitPending = -1;
            rebuildPending = -1;
            selectedIndex--;
            // Backward moves wrap to the last item, and forward moves wrap to the first.
            if (selectedIndex < 0)
            {
                selectedIndex = itemCount - 1;
            }
        }
        if ((keyMask & 0x2040) != 0)
        {
            blitPending = -1;
            rebuildPending = -1;
            selectedIndex++;
            if (selectedIndex >= itemCount)
            {
                selectedIndex = 0;
            }
        }
        if (infoScreenKind == 6 && (keyMask & 0x900) != 0)
        {
            blitPending = -1;
            rebuildPending = -1;
            // Screen 6 also jumps by 5 and wraps with a modulo. Example: itemCount 12 and
            // selectedIndex 9 give 14, which becomes 2.
            selectedIndex += 5;
            if (selectedIndex >= itemCount)
            {
                selectedIndex %= itemCount;
            }
        }
        if (infoScreenKind == 6 && (keyMask & 0x404) != 0)
        {
            blitPending = -1;
            rebuildPending = -1;
            selectedIndex -= 5;
            if (selectedIndex < 0)
            {
                // Example: 2 - 5 = -3, and with itemCount 12 this becomes 9.
                selectedIndex = itemCount + selectedIndex;
            }
        }
        if (infoScreenKind == 2 && debugCodeEntered)
        {
            debugCodeStep = 0;
            // collectedBits is a byte, so the compound assignment keeps only bits for indexes 0 to
            // 7.
            collectedBits |= 1 << selectedIndex;
            blitPending = -1;
            rebuildPending = -1;
        }
        if (infoScreenKind == 4 && debugCodeEntered)
        {
            // On screen 4 the action sets the achievement bit in earnedAchievements directly.
            earnedAchievements |= 1 << selectedIndex;
            debugCodeStep = 0;
            blitPending = -1;
            rebuildPending = -1;
        }
        if ((keyMask & 0x8000) != 0)
        {
            blitPending = -1;
            rebuildPending = -1;
            // Bit 0x8000 returns to the previous state via popState.
            popState();
        }
        if (infoScreenKind == 0)
        {
            blitPending = -1;
        }
        if (infoScreenKind == 4 && iconEffect != null)
        {
            iconEffect.advance();
        }
        if (infoScreenKind == 2)
        {
            updateSprites();
        }
    }

    private static void paintInfoScreen(Graphics graphics)
    {
        if (rebuildPending != 0)
        {
            showBoardCursor = false;
            if (infoScreenKind == 2)
            {
                clearSprites();
            }
            rebuildPending = 0;
            iconEffect = null;
            drawScreenBackground();
            if (infoScreenKind == 0)
            {
                // helpPages holds two entries per item. The even entry is the title text id and
                // the odd one is used by the detail screens.
                titleIndex = helpPages[selectedIndex * 2];
            }
            if (infoScreenKind == 1 || infoScreenKind == 3)
            {
                int i = smallFont.currentPalette;
                // Palette 1 is set only for the header and counter, then restored.
                smallFont.setPalette(1);
                drawBoxEx(backgroundGraphics, 27, 106, true, smallFont, getText(titleIndex), true, true);
                if (itemCount > 1)
                {
                    smallFont.drawText(backgroundGraphics, (new StringBuffer()).append(selectedIndex + 1).append(" / ").append(itemCount).toString(), 64, 141, Graphics.HCENTER | Graphics.VCENTER);
                    gameSprites[11].paintFrame(backgroundGraphics, 4, 64, 141, 0, 0, 0);
                }
                smallFont.setPalette(i);
            }
            if (infoScreenKind != 1)
            {
                drawFooter();
            }
            drawSoftKeys(backgroundGraphics, 58, 65);
            switch (infoScreenKind)
            {
            case 0:
                paintHelpPage(graphics);
                break;

            case 1:
                drawStatisticsPage();
                break;

            case 2:
                showItemDialog(null);
                break;

            case 3:
                // Pages are separated by "*" entries; find the bounds of the selected page
                int pageStart = 0;
                int pageEnd = 0;
                int separatorCount = 0;
                if (selectedIndex != 0)
                {
                    // Page p begins after the p-th "*" entry. Page 0 begins at entry 0.
                    for (int entry = 0; entry < 164; entry++)
                    {
                        if (getText(219 + entry).compareTo("*") == 0)
                        {
                            separatorCount++;
                            if (separatorCount == selectedIndex)
                            {
                                pageStart = entry + 1;
                                break;
                            }
                        }
                    }

                }
                pageEnd = 164;
                // The search starts at pageStart + 1, so the first entry of a page is never taken as its
                // end. Example: separators at 5 and 12 and selectedIndex 1 give entries 6 to 11.
                for (int entry = pageStart + 1; entry < 164; entry++)
                {
                    if (getText(219 + entry).compareTo("*") == 0)
                    {
                        pageEnd = entry;
                        break;
                    }
                }
                String s = "";
                for (int entry = pageStart; entry < pageEnd; entry++)
                {
                    s = (new StringBuffer()).append(s).append(getText(219 + entry)).toString();
                    // appVersion follows entry 1. That entry falls on page 0 unless entry 0 is a
                    // separator.
                    if (entry == 1)
                    {
                        s = (new StringBuffer()).append(s).append(" ").append(appVersion).append(" ").toString();
                    }
                    // Entries are joined by newlines, with none after the last.
                    if (entry != pageEnd - 1)
                    {
                        s = (new StringBuffer()).append(s).append("\n").toString();
                    }
                }

                // spacing stays 2 after this. Later width sums that read smallFont.spacing use it.
                smallFont.spacing = 2;
                smallFont.drawParagraph(backgroundGraphics, s, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 4:
                showAchievementInfo();
                break;

            case 6:
                drawTreasurePage();
                break;
            }
        }
        // A nonzero blitPending repaints the background. On screen 0 it also redraws the
        // animated parts of titles 190 and 192 over it.
        if (blitPending != 0)
        {
            blitPending = 0;
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (infoScreenKind == 0)
            {
                if (titleIndex == 190)
                {
                    drawHowToPlay(graphics, false);
                } else
                if (titleIndex == 192)
                {
                    paintSpecialPieceHelp(graphics, false);
                }
            }
            if (iconEffect != null && infoScreenKind == 4)
            {
                iconEffect.draw(graphics);
            }
        }
        if (infoScreenKind == 2)
        {
            drawSprites(graphics);
        }
    }

    private static void showItemDialog(String s)
    {
        // Items not yet in collectedBits show placeholder text and sprite 28 and return early.
        if ((collectedBits & 1 << selectedIndex) == 0)
        {
            String lockedText = getText(171);
            drawPopupBox(backgroundGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, lockedText, 118, 3, gameSprites[28], 0, false, 7, selectedIndex + 1, itemCount);
            return;
        }
        clearSprites();
        blitPending = -1;
        openResourceFile((new StringBuffer()).append("/i").append(selectedIndex).toString(), false);
        Sprite sprite;
        (sprite = new Sprite()).load(readResource(0, false), 0);
        closeResourceFile();
        int j = 0;
        // Outside state 12, selectedIndex becomes -2 and itemCount -1. The page number passed is
        // then -1 and the last flag false. selectedIndex keeps the value -2 afterwards.
        if (getState() == 12)
        {
            s = getText(142 + selectedIndex);
            j = 118;
        } else
        {
            j = 114;
            selectedIndex = -2;
            itemCount = -1;
        }
        int k = drawPopupBoxImpl(80, 126, smallFont, getState() != 12 ? getText(18) : getText(titleIndex), smallFont, s, j, 1, sprite, 0, false, 0, 7, true, selectedIndex + 1, itemCount, selectedIndex + 1 != -1);
        int spriteBounds[] = new int[4];
        sprite.getBounds(spriteBounds, 0, 0, 0, 0, 0, 0);
        // Bounds are in 8.8 fixed point
        int l = spriteBounds[3] - spriteBounds[1] >> 8;
        Effect effect;
        // The effect is placed above the popup, shifted up by half the sprite height.
        addSprite(effect = new Effect(0, 25, gameSprites[13], 2, 64, k - (l >> 1), 8960));
        markActive(effect);
        playSound(2);
    }

    private static void paintHelpScreen(Graphics graphics)
    {
        if (rebuildPending != 0)
        {
            rebuildPending = 0;
            drawScreenBackground();
            titleIndex = helpPages[selectedIndex * 2];
            paintHelpPage(graphics);
            drawSoftKeys(backgroundGraphics, 58, 65);
        }
        // The background and animated part are redrawn every frame. The static part is rebuilt
        // only when rebuildPending is nonzero.
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (titleIndex == 190)
        {
            drawHowToPlay(graphics, false);
        } else
        if (titleIndex == 192)
        {
            paintSpecialPieceHelp(graphics, false);
        }
    }

    private static void paintHelpPage(Graphics graphics)
    {
        switch (titleIndex)
        {
        case 190:
            drawHowToPlay(backgroundGraphics, true);
            return;

        case 191:
            String s = getText(helpPages[1 + selectedIndex * 2]);
            // The text is wrapped at 114 before the empty box is drawn, then rewrapped at 132 for
            // drawing inside it.
            smallFont.measureText(s, 114);
            drawPopupBox(backgroundGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, "", 114, 3, null, -1, false, 7, selectedIndex + 1, itemCount);
            smallFont.measureText(s, 132);
            smallFont.drawMeasured(backgroundGraphics, s, Sprite.lineBreaks, 64, 80, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            return;

        case 192:
            paintSpecialPieceHelp(graphics, true);
            return;

        case 193:
            paintModeHelp();
            return;
        }
    }

    private static void paintSpecialPieceHelp(Graphics graphics, boolean buildPopup)
    {
        Sprite sprite = null;
        int i = 0;
        int j = 0;
        int k = helpPages[selectedIndex * 2 + 1];
        String s = "";
        switch (k)
        {
        case 174:
            j = -1;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(175)).toString();
            break;

        case 176:
            j = -2;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(177)).toString();
            break;

        case 178:
            j = 0x1000;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(179)).append("\n").append(getText(180)).toString();
            break;

        case 181:
            j = 3840;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(182)).append("\n").append(getText(183)).toString();
            break;

        case 184:
            j = 128;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(185)).append("\n").append(getText(186)).toString();
            break;

        case 187:
            j = 21;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(188)).append("\n").append(getText(189)).toString();
            break;
        }
        // A true buildPopup builds the popup and records popupHeight and popupTextHeight. A false
        // buildPopup draws the per-frame animation from those saved values, so the true call must come
        // first.
        if (buildPopup)
        {
            // j values -1 and -2 choose fixed sprites. Any other j is passed on as a tile value to
            // drawTileSprite and drawGemEffect.
            if (j == -1)
            {
                sprite = gameSprites[36];
            } else
            if (j == -2)
            {
                sprite = gameSprites[38];
            } else
            {
                sprite = gameSprites[40];
            }
            System.out.println((new StringBuffer()).append("text ---------").append(s).toString());
            popupHeight = drawPopupBox(backgroundGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, s, 126, 4, sprite, -1, true, 7, selectedIndex + 1, itemCount);
            popupTextHeight = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * smallFont.spacing;
        } else
        {
            if (j == -1)
            {
                // This uses the same centering formula as in drawAchievementPopup, with the values saved by
                // the buildPopup-true call.
                i = (popupHeight - 7 - popupTextHeight >> 1) + (80 - (popupHeight >> 1));
                gameSprites[36].drawAnimFrame(graphics, 0, frameCounter % 8, 64, i, 0, 0, 0);
            } else
            if (j == -2)
            {
                i = (popupHeight - 7 - popupTextHeight >> 1) + (80 - (popupHeight >> 1));
                gameSprites[38].drawAnimFrame(graphics, 3, screenStep % 16, 64, i, 0, 0, 0);
                gameSprites[39].drawAnimFrame(graphics, 2, screenStep % 16, 56, i - 8, 0, 0, 0);
            } else
            {
                i = (popupHeight - 7 - popupTextHeight >> 1) + (80 - (popupHeight >> 1));
                drawTileSprite(graphics, j, 64, i, false);
                drawGemEffect(graphics, j, 64, i);
            }
        }
    }

    private static void paintModeHelp()
    {
        // Mode text ids 8 to 14 map to their description texts, and i - 8 gives frames 0 to 6.
        int i = helpPages[selectedIndex * 2 + 1];
        int j = 0;
        Sprite sprite = null;
        switch (i)
        {
        case 8:
            j = 194;
            break;

        case 9:
            j = 195;
            break;

        case 10:
            j = 196;
            break;

        case 11:
            j = 197;
            break;

        case 12:
            j = 198;
            break;

        case 13:
            j = 199;
            break;

        case 14:
            j = 108;
            break;
        }
        sprite = gameSprites[29];
        int iconFrame = i - 8;
        String body = (new StringBuffer()).append("\001\002").append(getText(i)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(j)).toString();
        popupHeight = drawPopupBox(backgroundGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, body, 125, 4, sprite, iconFrame, iconFrame == -1, 7, selectedIndex + 1, itemCount);
        popupTextHeight = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * smallFont.spacing;
    }

    private static void startAdventureStage()
    {
        // Each world owns a block of 8 slots, and rangeEnd is exclusive. Example: world 2 gives
        // slots 16 to 23.
        rangeStart = selectedWorld * 8;
        rangeEnd = rangeStart + 8;
        // Pick the first free slot of this world's block of 8, or advance if the block is full
        if (stageDone[rangeEnd - 1] == 0)
        {
            // If the last slot is free, the first free slot is chosen. The last slot is the
            // fallback.
            adventureStage = rangeEnd - 1;
            for (int i = rangeStart; i < rangeEnd; i++)
            {
                if (stageDone[i] == 0)
                {
                    adventureStage = i;
                    break;
                }
            }

        } else
        {
            // If the block's last slot is already set, play continues from the slot after the
            // previous adventureStage.
            adventureStage++;
        }
        blitPending = -1;
        rebuildPending = -1;
        gameMode = 8;
        // levelIndex is the position within the block of 8.
        levelIndex = adventureStage % 8;
        currentScore = 0;
        countTiles();
        setScreen(4);
        adventureMode = true;
        startGame();
    }

    private static void computeStageRating()
    {
        // Example: levelIndex 5 gives i = 3.
        int i = (levelIndex / 2) + 1;
        int j = 0;
        int ai[] = {
            0, 500 * i, 1500 * i, 2500 * i
        };
        stageRating = 0;
        hintCount = 0;
        switch (gameMode)
        {
        // Modes not listed, such as 6 and 7, keep stageRating 0.
        default:
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
        case 8:
            j = timeLeft;
            // stageRating is 0 below 15 and 1 from 15 to 34. It is 2 from 35 to 49 and 3 at 50 or
            // more.
            if (j < 15)
            {
                stageRating = 0;
            } else
            if (j < 35)
            {
                stageRating = 1;
            } else
            if (j < 50)
            {
                stageRating = 2;
            } else
            {
                stageRating = 3;
            }
            break;

        case 4:
            j = movesMade;
            // In mode 4 a lower movesMade scores higher. Example: with a threshold of 10, movesMade 12
            // gives 3, 14 gives 2, 16 gives 1 and 17 gives 0.
            if (j <= 2 + thresholdTable[levelIndex])
            {
                stageRating = 3;
            } else
            if (j <= 4 + thresholdTable[levelIndex])
            {
                stageRating = 2;
            } else
            if (j <= 6 + thresholdTable[levelIndex])
            {
                stageRating = 1;
            }
            break;
        }
    }

   /** Marks the current stage as done and updates unlock progress; true when its world is done. */
   private static boolean completeAdventureStage() {
      boolean result = false;
      unlockedWorld = -1;
      reachedMilestone = -1;
      unlockedModeTextId = -1;
      foundItem = -1;
      if (cellPhase == 0) {
         if (stageRating > stageRatings[adventureStage]) {
            stageRatings[adventureStage] = stageRating;
         }

         if (levelWon && stageDone[adventureStage] == 0) {
            stageDone[adventureStage] = 1;
            int clearedCount = 0;

            for (int index = rangeStart; index < rangeEnd; index++) {
               if (index <= adventureProgress && stageDone[index] == 1) {
                  clearedCount++;
               }
            }

            if (clearedCount % 4 == 0 && adventureStage != 63) {
               adventureProgress += 4;
               reachedMilestone = adventureProgress / 4 - 1;
               if (milestoneFlags[reachedMilestone] == 0) {
                  milestoneFlags[reachedMilestone] = 1;
               }

               switch (reachedMilestone) {
                  case 1:
                     unlockedModeTextId = 14;
                     unlockedModes |= 2;
                     break;
                  case 3:
                     unlockedModeTextId = 8;
                     unlockedModes |= 4;
                     break;
                  case 5:
                     unlockedModeTextId = 9;
                     unlockedModes |= 8;
                     break;
                  case 7:
                     unlockedModeTextId = 10;
                     unlockedModes |= 16;
                     break;
                  case 9:
                     unlockedModeTextId = 11;
                     unlockedModes |= 32;
                     break;
                  case 11:
                     unlockedModeTextId = 12;
                     unlockedModes |= 64;
                     break;
                  case 13:
                     unlockedModeTextId = 13;
                     unlockedModes |= 128;
               }
            }

            if (clearedCount == 8) {
               result = true;
               if (selectedWorld < 7) {
                  unlockedWorld = (adventureProgress - 1) / 8;
                  unlockEffectPending = true;
               } else {
                  foundItem = 7;
                  endingPending = true;
               }

               switch (reachedMilestone) {
                  case 2:
                     foundItem = 0;
                     break;
                  case 4:
                     foundItem = 1;
                     break;
                  case 6:
                     foundItem = 2;
                     break;
                  case 8:
                     foundItem = 3;
                     break;
                  case 10:
                     foundItem = 4;
                     break;
                  case 12:
                     foundItem = 5;
                     break;
                  case 14:
                     foundItem = 6;
               }
            }
         } else if (levelWon && stageDone[adventureStage] == 1 && adventureStage == rangeEnd - 1) {
            result = true;
            if (adventureStage != 63) {
               selectedWorld = currentWorld + 1;
               if (selectedWorld >= 8) {
                  selectedWorld = 7;
               }
            }
         }
      }

      if (adventureProgress > 64) {
         adventureProgress = 64;
      }

      if (foundItem != -1) {
         collectedBits = (byte)(collectedBits | 1 << foundItem);
      }

      return result;
   }

   private static void resolveStageEnd() {
      if (reachedMilestone == -1 && unlockedModeTextId == -1 && foundItem == -1 && unlockedWorld == -1 && !endingPending) {
         continueAdventure(returnToMap);
      } else {
         blitPending = -1;
         rebuildPending = -1;
         if (!endingPending) {
            if (currentWorld < 7) {
               setScreen(18);
            } else {
               continueAdventure(false);
            }
         } else {
            openStoryScreen(4);
         }
      }
   }

   private static void drawMap() {
      drawScreenBackground();
      int startGroup = currentGroup;
      backgroundLayer.drawClipped(backgroundGraphics, 0, currentGroup, 1, 17, 126, 118);
      hudLayer.paintFrame(backgroundGraphics, 0, 64, 17, 0, 0, 0);
      gameSprites[6].paintFrame(backgroundGraphics, 3, 64, 80, 0, 0, 0);
      gameSprites[7].paintFrame(backgroundGraphics, 3, 64, 80, 0, 0, 0);
      drawFooter();
      if (isLevelUnlocked(selectedWorld)) {
         drawSoftKeys(backgroundGraphics, 58, 59);
      } else {
         drawSoftKeys(backgroundGraphics, 58, 65);
      }

      if (moving) {
         drawFadedPixels(
            backgroundGraphics,
            backgroundLayer.frameImages[0][startGroup],
            1,
            17,
            126,
            118,
            fadeFromGroup < fadeToGroup ? 1 : 0,
            mapFadeLevels[mapFadeStep]
         );
         clearCaches();
         hudLayer.paintFrame(backgroundGraphics, 0, 64, 17, 0, 0, 0);
      }

      buttonFont.setPalette(1);
      buttonFont.drawText(backgroundGraphics, getText(3), 64, 13, Graphics.HCENTER | Graphics.TOP);
      buttonFont.setPalette(0);
   }

   private static void drawLevelName(Graphics graphics) {
String levelName = getText(150 + 2 * selectedWorld);
smallFont.measureTextSize(levelName);
smallFont.drawText(graphics, levelName, 64, 84, Graphics.HCENTER | Graphics.TOP);

String sub = getText(150 + 2 * selectedWorld + 1); // subtitle
int previousPalette = smallFont.currentPalette;
smallFont.setPalette(1);
if (!isLevelUnlocked(selectedWorld)) {
    sub = getText(218);
}
smallFont.drawText(graphics, sub, 64, 136, Graphics.HCENTER | Graphics.TOP);
smallFont.setPalette(previousPalette);
   }

   private static void drawWorldMap(Graphics graphics) {
      if (rebuildPending != 0) {
         rebuildPending = 0;
         drawMap();
      }

      graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      cursorLayer.paintFrame(graphics, 0, mapCursorX, 80, 0, 0, 0);
      cursorLayer.paintFrame(graphics, 1, 64, mapCursorY, 0, 0, 0);
      cursorLayer.paintFrame(graphics, 6, mapCursorX, mapCursorY, 0, 0, 0);
      if (mapCursorX == worldX[selectedWorld] && mapCursorY == worldY[selectedWorld]) {
         cursorLayer.drawAnimFrame(graphics, 0, frameCounter % 8, mapCursorX, mapCursorY, 0, 0, 0);
      }

      characterUnderlay.paintFrame(graphics, 0, 64 + characterOffsetX, 95, 0, 0, 0);
      characterLayer.paintFrame(graphics, 0, 64 + characterOffsetX, 95, 0, 0, 0);
      characterLayer.drawAnimFrame(graphics, 0, frameCounter % 8, 64 + characterOffsetX, 95, 0, 0, 0);
      if (moving) {
         if (inputDir == 8256) {
            characterLayer.drawAnimFrame(graphics, 3, frameCounter % 5, 64 + characterOffsetX, 95, 0, 0, 0);
         } else {
            characterLayer.drawAnimFrame(graphics, 2, frameCounter % 5, 64 + characterOffsetX, 95, 0, 0, 0);
         }
      } else if (mapCursorX == worldX[selectedWorld] && mapCursorY == worldY[selectedWorld]) {
         characterLayer.drawAnimFrame(graphics, 1, frameCounter % 8, 64 + characterOffsetX, 95, 0, 0, 0);
      }

      if (isLevelUnlocked(currentWorld)) {
         worldIcons.setPalette(0);
      } else {
         worldIcons.setPalette(1);
      }

      worldIcons.paintFrame(graphics, currentWorld, 64 + characterOffsetX, 95, 0, 0, 0);
      if (mapCursorX == worldX[selectedWorld] && mapCursorY == worldY[selectedWorld] && characterOffsetX == 0) {
         drawLevelName(graphics);
      }

      drawSprites(graphics);
   }

   private static void loadWorldMapAssets() {
      switch (screenStep) {
         case 0: {
            unloadLevelSprites();
            openResourceFile("/world", false);
            break;
         }
         case 1:
            saveOrLoad(true);
            if (backgroundLayer == null) {
               backgroundLayer = new Sprite();
               backgroundLayer.load(readResource(0, false), 0);
            }
            break;
         case 2:
            if (hudLayer == null) {
               hudLayer = new Sprite();
               hudLayer.load(readResource(1, false), 0);
               hudLayer.prepareFrameFull(0, 0, -1, -1, null, 4);
               hudLayer.buildImages();
            }

            if (characterUnderlay == null) {
               characterUnderlay = new Sprite();
               characterUnderlay.loadWithPalette(readResource(2, false), 0, readResource(3, false), 0, 4);
            }
            break;
         case 3:
            if (characterLayer == null) {
               characterLayer = new Sprite();
               characterLayer.load(readResource(4, false), 0);
               characterLayer.prepareFrameFull(0, 0, -1, -1, null, 4);
               characterLayer.buildImages();
            }

            if (worldIcons == null) {
               worldIcons = new Sprite();
               worldIcons.load(readResource(5, false), 0);

               for (int palette = 0; palette < worldIcons.paletteCount; palette++) {
                  worldIcons.buildPalette(palette, 0, -1, -1);
               }

               worldIcons.buildImages();
            }
            break;
         case 4: {
            if (cursorLayer == null) {
               cursorLayer = new Sprite();
               cursorLayer.loadWithPalette(readResource(6, false), 0, readResource(7, false), 0, 2);
            }

            closeResourceFile();

            for (int layer = 0; layer < 2; layer++) {
               backgroundLayer.prepareLayer(0, layer);
            }

            backgroundLayer.buildImages();
            backgroundLayer.release();
            break;
         }
         case 5:
            if (exitRequested) {
               popState();
               setMenuPalette();
               levelDone = true;
               exitRequested = false;
            } else {
               openWorldMap();
            }

            rebuildPending = -1;
            blitPending = -1;
      }

      loadProgress++;
   }

   private static void releaseLayers() {
      if (backgroundLayer != null) {
         backgroundLayer.release();
         backgroundLayer.releaseImages();
         backgroundLayer = null;
      }

      if (hudLayer != null) {
         hudLayer.release();
         hudLayer = null;
      }

      if (characterUnderlay != null) {
         characterUnderlay.release();
         characterUnderlay = null;
      }

      if (characterLayer != null) {
         characterLayer.release();
         characterLayer = null;
      }

      if (worldIcons != null) {
         worldIcons.release();
         worldIcons = null;
      }

      if (cursorLayer != null) {
         cursorLayer.release();
         cursorLayer = null;
      }

      System.gc();
   }

   private static void refreshAssets() {
      loadWorldMapAssets();
   }

   private static void reloadLevelSprites() {
      if (spriteSheets != null && spriteSheets[1] != null) {
         spriteSheets[1].release();
         spriteSheets[1] = null;
      }

      loadLevelSpritesStep();
   }

   private static void drawLoadingBanner(Graphics graphics, int progressStyle) {
      if (rebuildPending == -1) {
         System.out.println("ASDFASDFASDFASDFASDFADSASDF");
         drawScreenBackground();
         rebuildPending = 0;
         backgroundGraphics.setColor(16777215);
         backgroundGraphics.fillRect(0, 65, 128, 30);
         backgroundGraphics.setColor(34);
         backgroundGraphics.fillRect(0, 66, 128, 28);
         backgroundGraphics.setColor(16777215);
         backgroundGraphics.fillRect(0, 67, 128, 26);
         backgroundGraphics.setColor(34);
         backgroundGraphics.fillRect(0, 68, 128, 24);
         graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      if (screenStep >= 0) {
         drawProgressBar(graphics, 80, loadProgress, progressStyle);
      }
   }

   private static void openWorldMap() {
      if (introPending) {
         openStoryScreen(3);
      } else {
         if (adventureProgress <= 0) {
            adventureProgress = 4;
            milestoneFlags[0] = 1;
         }

         selectedWorld = (adventureProgress - 1) / 8;
         currentWorld = selectedWorld;
         currentGroup = worldGroups[currentWorld];
         setMenuPalette();
         moving = false;
         mapFadeStep = 0;
         inputDir = 0;
         mapCursorX = worldX[currentWorld];
         mapCursorY = worldY[currentWorld];
         mapCursorStepX = 0;
         mapCursorStepY = 0;
         characterOffsetX = 0;
         characterStepX = 0;
         unlockEffectPending = false;
         levelDone = false;
         clearSprites();
         gameSprites[13].setPalette(1);
         showBoardCursor = false;
         setScreen(15);
      }
   }

   private static void updateWorldMap() {
      if (mapCursorX != worldX[selectedWorld] && !moving) {
         if (mapCursorStepX > 0) {
            if (mapCursorX < worldX[selectedWorld]) {
               if (mapCursorX + mapCursorStepX < worldX[selectedWorld]) {
                  mapCursorX += mapCursorStepX;
               } else {
                  mapCursorX = worldX[selectedWorld];
               }
            }
         } else if (mapCursorX > worldX[selectedWorld]) {
            if (mapCursorX + mapCursorStepX > worldX[selectedWorld]) {
               mapCursorX += mapCursorStepX;
            } else {
               mapCursorX = worldX[selectedWorld];
            }
         }
      } else if (mapCursorX == worldX[selectedWorld] && mapCursorY != worldY[selectedWorld] && !moving) {
         if (mapCursorStepY > 0) {
            if (mapCursorY < worldY[selectedWorld]) {
               if (mapCursorY + mapCursorStepY < worldY[selectedWorld]) {
                  mapCursorY += mapCursorStepY;
               } else {
                  mapCursorY = worldY[selectedWorld];
               }
            }
         } else if (mapCursorY > worldY[selectedWorld]) {
            if (mapCursorY + mapCursorStepY > worldY[selectedWorld]) {
               mapCursorY += mapCursorStepY;
            } else {
               mapCursorY = worldY[selectedWorld];
            }
         }

         if (mapCursorY == worldY[selectedWorld]) {
            characterOffsetX = -characterOffsetX;
            if (levelDone && unlockEffectPending) {
               unlockEffectPending = false;
               Effect effect;
               addSprite(effect = new Effect(0, 25, gameSprites[13], 2, 64, 116, 8960));
               markActive(effect);
            }

            levelDone = false;
         }
      }

      if (moving) {
         if (characterStepX < 0 && characterOffsetX > -128) {
            characterOffsetX += characterStepX;
         }

         if (characterStepX > 0 && characterOffsetX < 128) {
            characterOffsetX += characterStepX;
         }
      } else if (characterOffsetX != 0 && mapCursorX == worldX[selectedWorld] && mapCursorY == worldY[selectedWorld]) {
         characterOffsetX += characterStepX;
      }

      if ((keyMask & 32768) != 0) {
         stopAllSounds();
         setScreen(24);
         levelLoadStep = 0;
         loadProgress = 0;
         popStateAfterLoad = true;
         startSlotAfterLoad = false;
         rebuildPending = -1;
      }

      if (!moving) {
         inputDir = 0;
         if ((keyMask & 4112) != 0 && mapCursorX == worldX[selectedWorld] && mapCursorY == worldY[selectedWorld]) {
            inputDir = 4112;
         }

         if ((keyMask & 8256) != 0 && mapCursorX == worldX[selectedWorld] && mapCursorY == worldY[selectedWorld]) {
            inputDir = 8256;
         }

         if ((keyMask & 1028) != 0 && mapCursorX == worldX[selectedWorld] && mapCursorY == worldY[selectedWorld]) {
            inputDir = 8256;
         }

         if ((keyMask & 2304) != 0 && mapCursorX == worldX[selectedWorld] && mapCursorY == worldY[selectedWorld]) {
            inputDir = 4112;
         }

         if (inputDir == 4112) {
            blitPending = -1;
            selectedWorld--;
            if (selectedWorld < 0) {
               selectedWorld = 7;
            }

            playSound(31);
         }

         if (inputDir == 8256) {
            blitPending = -1;
            selectedWorld++;
            if (selectedWorld >= 8) {
               selectedWorld = 0;
            }

            playSound(31);
         }

         if ((keyMask & 81952) != 0
            && isLevelUnlocked(selectedWorld)
            && mapCursorX == worldX[selectedWorld]
            && mapCursorY == worldY[selectedWorld]) {
            pushState();
            currentWorld = selectedWorld;
            setPostLoadStep(0);
            setScreen(21);
            clearSprites();
            gameSprites[13].setPalette(0);
         }

         if (currentWorld != selectedWorld && worldGroups[currentWorld] != worldGroups[selectedWorld]) {
            moving = true;
            fadeFromGroup = worldGroups[currentWorld];
            fadeToGroup = worldGroups[selectedWorld];
            stepMapFade();
            mapCursorStepX = worldX[selectedWorld] - mapCursorX >> 1;
            mapCursorStepY = worldY[selectedWorld] - mapCursorY >> 1;
            if (mapCursorStepX < 0) {
               mapCursorStepX = -20;
            } else {
               mapCursorStepX = 20;
            }

            if (mapCursorStepY < 0) {
               mapCursorStepY = -20;
            } else {
               mapCursorStepY = 20;
            }

            if (inputDir == 8256) {
               characterStepX = 60;
            } else {
               characterStepX = -60;
            }
         }
      } else {
         stepMapFade();
      }

      if (debugCodeEntered) {
         for (int i = 0; i < 6; i++) {
            gemsByColor[i] = 4990;
         }

         debugCodeStep = 0;
         blitPending = -1;
         rebuildPending = -1;
         int nextLevel = 0;

         for (int level = 0; level < 8; level++) {
            if (isLevelUnlocked(level)) {
               nextLevel = level;
            }
         }

         nextLevel += 1;
         if (nextLevel < 8) {
            // Replay every stage up to the next world to rebuild the unlock state
            for (int cell = 0; cell < nextLevel * 8; cell++) {
               cellPhase = 0;
               adventureStage = cell;
               levelWon = true;
               rangeStart = cell - cell % 8;
               rangeEnd = rangeStart + 8;
               stageRating = 0;
               completeAdventureStage();
            }
         }

         endingPending = false;
         saveOrLoad(true);
      }

      updateSprites();
   }

   private static void stepMapFade() {
      blitPending = -1;
      rebuildPending = -1;
      int advanceGroup = 0;
      if (currentGroup == fadeFromGroup) {
         if (mapFadeStep == mapFadeLevels.length - 1) {
            advanceGroup = 1;
         } else {
            mapFadeStep++;
         }
      } else if (currentGroup != fadeToGroup) {
         advanceGroup = 1;
      } else {
         mapFadeStep--;
         if (mapFadeStep == 0) {
            moving = false;
            currentWorld = selectedWorld;
         }
      }

      if (advanceGroup != 0) {
         if (fadeFromGroup < fadeToGroup) {
            currentGroup = (currentGroup + 1) % 2;
         } else {
            currentGroup--;
            if (currentGroup < 0) {
               currentGroup = 1;
            }
         }
      }
   }

   private static void animateMove() {
      blitPending = -1;
      if (animX == animTargetX && animY == animTargetY) {
         currentWorld = selectedWorld;
         setPostLoadStep(0);
         setScreen(21);
      }

      if (Math.abs(animX - animTargetX) > Math.abs(animStepX)) {
         animX += animStepX;
      } else {
         animX = animTargetX;
      }

      if (Math.abs(animY - animTargetY) > Math.abs(animStepY)) {
         animY += animStepY;
      } else {
         animY = animTargetY;
      }
   }

   private static boolean isLevelUnlocked(int level) {
      return level * 8 < adventureProgress;
   }

   private static void continueAdventure(boolean returnToMenu) {
      if (unlockedWorld != -1) {
         selectedWorld = unlockedWorld;
      }

      if (returnToMenu) {
         setScreen(23);
         loadProgress = 0;
         rebuildPending = -1;
         exitRequested = true;
      } else {
         startAdventureStage();
      }

      stopAllSounds();
   }

   private static void updateUnlockPopup() {
      blitPending = -1;
      if (screenStep == 0) {
         playSound(20);
      }

      if (keyMask != 0) {
         stopAllSounds();
         clearSprites();
         continueAdventure(unlockedWorld != -1);
      }

      updateSprites();
   }

   private static void drawUnlockPopup(Graphics graphics) {
      if (rebuildPending != 0) {
         clearSprites();
         rebuildPending = 0;
         smallFont.spacing = 0;
         drawScreenBackground();
         String message = null;
         String title = getText(20);
         int iconFrame = 0;
         if (unlockedWorld != -1) {
            unloadLevelSprites();
            message = "\u0001\u0002" + getText(170) + '\u0001' + '\u00ff' + getText(150 + 2 * unlockedWorld);
            loadWorldIcons();
            worldIcons.getBounds(
               bounds,
               8 + unlockedWorld,
               0,
               0,
               0,
               0,
               0
            );
         } else if (unlockedModeTextId != -1) {
            message = "\u0001\u0002" + getText(168) + '\u0001' + '\u00ff' + getText(unlockedModeTextId);
            switch (unlockedModeTextId) {
               case 8:
                  iconFrame = 0;
                  break;
               case 9:
                  iconFrame = 1;
                  break;
               case 10:
                  iconFrame = 2;
                  break;
               case 11:
                  iconFrame = 3;
                  break;
               case 12:
                  iconFrame = 4;
                  break;
               case 13:
                  iconFrame = 5;
                  break;
               case 14:
                  iconFrame = 6;
            }

            gameSprites[29].getBounds(
               bounds,
               iconFrame,
               0,
               0,
               0,
               0,
               0
            );
         }

         int popupBottom = drawPopupBoxImpl(
            80,
            126,
            smallFont,
            title,
            smallFont,
            message,
            113,
            1,
            unlockedWorld != -1 ? worldIcons : gameSprites[29],
            unlockedWorld != -1 ? 8 + unlockedWorld : iconFrame,
            false,
            0,
            7,
            true,
            -1,
            -1,
            false
         );
         int[] iconBounds = new int[4];
         if (unlockedWorld != -1) {
            worldIcons.getBounds(iconBounds, 8 + unlockedWorld, 0, 0, 0, 0, 0);
         } else {
            gameSprites[29].getBounds(iconBounds, iconFrame, 0, 0, 0, 0, 0);
         }

         int iconHeight = iconBounds[3] - iconBounds[1] >> 8;
         Effect effect;
         addSprite(
            effect = new Effect(0, 25, gameSprites[13], 2, 64, popupBottom - (iconHeight >> 1), 8960)
         );
         markActive(effect);
      }

      if (blitPending != 0) {
         blitPending = 0;
         graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         int previousPalette = smallFont.currentPalette;
         smallFont.setPalette(1);
         drawBlinkingPrompt(graphics, smallFont, getText(71), 1);
         smallFont.setPalette(previousPalette);
      }

      drawSprites(graphics);
   }

   private static void loadWorldIcons() {
      System.out.println("Load City ICO #$(*#&$(N");
      openResourceFile("/world", false);
      if (worldIcons == null) {
         worldIcons = new Sprite();
         worldIcons.load(readResource(5, false), 0);
      }

      closeResourceFile();
   }

   private static void setPlayState(int value) {
      screenState = value;
   }

   private static void updateCooldowns() {
      if (gameMode == 0) {
         levelWon = true;

         for (int i = 0; i < 5; i++) {
            if (bonusCounts[i] > 1) {
               bonusCounts[i]--;
            }

            if (bonusCounts[i] == 0) {
               levelWon = false;
            }
         }
      }
   }

   /* The low-time warning is held back while the player has no control of the board */
   private static boolean isWarningBlocked() {
      return !isInputAllowed();
   }

   private static boolean isInputAllowed() {
      if (currentScreen != 4) {
         return false;
      } else if (isPageOpen()) {
         return false;
      } else if (screenState != 8
         && screenState != 36
         && (screenState != 35 || !levelWon)
         && screenState != 17
         && screenState != 21) {
         return screenState != 6 && !levelWon && !allGemsFound;
      } else {
         return false;
      }
   }

   private static boolean openPauseMenu() {
      if (!isInputAllowed()) {
         if (isPageOpen()) {
            for (int i = 0; i < 49; i++) {
               drawnType[i] = -1;
            }
         }

         return false;
      } else {
         stopAllSounds();

         for (int i = 1; i <= pauseMenu.length - 3; i++) {
            int unitType;
            if ((unitType = pauseMenu[i] & -196609) == 33) {
               if (!restartEnabled[gameMode]) {
                  pauseMenu[i] |= 131072;
               } else {
                  pauseMenu[i] &= -131073;
               }
            }

            if (unitType == 34) {
               if (adventureMode) {
                  pauseMenu[i] |= 131072;
               } else {
                  pauseMenu[i] &= -131073;
               }
            }
         }

         System.out.println("StopSound");
         stopAllSounds();
         pushState();
         openMenu(pauseMenu, 1);
         setScreen(5);
         drawGems(backgroundGraphics);
         drawSprites(backgroundGraphics);
         drawPattern(backgroundGraphics, 0, 0, 128, 160);
         return true;
      }
   }

    private static void runFrame() {
        if (hintAnimTimer > 0) {
            --hintAnimTimer;
        }
        if (!wipeActive) {
            GameCanvas.updateSprites();
        }
        GameCanvas.updateCooldowns();
        // pauseDelay stops at -1, so the check below sees 0 on exactly one frame after it was set.
        if (pauseDelay >= 0) {
            --pauseDelay;
        }
        if ((keysHeld & 0x10000) != 0 || pauseDelay == 0) {
            if (GameCanvas.openPauseMenu()) {
                return;
            }
        }
        // A queued special tip overrides the solve and fall states before their own handlers run.
        if ((screenState == 2 || screenState == 4) && pendingCount > 0) {
            GameCanvas.showSpecialTip();
            return;
        }
        // States 6, 7, 15, 16, 19 and 21 return straight after their handler and skip the checks
        // and timers below.
        switch (screenState) {
            case 0: {
                GameCanvas.handlePlaying();
                break;
            }
            case 1: {
                GameCanvas.handleSelecting();
                break;
            }
            case 2: {
                GameCanvas.handleSolve();
                break;
            }
            case 3: {
                GameCanvas.handleMatchCheck();
                break;
            }
            case 4: {
                GameCanvas.handleFall();
                break;
            }
            case 5: {
                GameCanvas.handleOver();
                break;
            }
            case 7: {
                GameCanvas.stepTimeUp();
                return;
            }
            case 6: {
                GameCanvas.stepLevelWon();
                return;
            }
            case 8: 
            case 36: {
                GameCanvas.updateLevelResults();
                break;
            }
            case 10: {
                GameCanvas.handleSwap();
                break;
            }
            case 12: {
                GameCanvas.handlePause();
                break;
            }
            case 13: {
                GameCanvas.handleWildcard();
                break;
            }
            case 14: {
                GameCanvas.handleMerge();
                break;
            }
            case 15: {
                GameCanvas.handleFade();
                return;
            }
            case 16: {
                GameCanvas.handleTransition();
                return;
            }
            case 17: {
                GameCanvas.handleShuffle();
                break;
            }
            case 35: {
                GameCanvas.updateMemoryGame();
                break;
            }
            case 45: {
                GameCanvas.updateLevelGoal();
                break;
            }
            case 19: {
                GameCanvas.updateBoardIntro();
                return;
            }
            case 21: {
                GameCanvas.updateAchievementPopup();
                return;
            }
            case 46: {
                GameCanvas.dismissMessage();
            }
        }
        switch (screenState) {
            case 0: 
            case 1: 
            case 35: {
                // Only gameMode 0, 1, 2, 3, 5, 6 and 8 end here, and only once timeLeft has run
                // out and the level is not won.
                if (timeLeft != 0 || levelWon || gameMode != 0 && gameMode != 2 && gameMode != 1 && gameMode != 3 && gameMode != 5 && gameMode != 6 && gameMode != 8) break;
                GameCanvas.setPlayState(7);
                if (gameMode == 4) {
                    GameCanvas.drawUndoRedoHints(backgroundGraphics);
                }
                phase = 0;
                hintAnimTimer = 0;
                GameCanvas.playSound(11);
                return;
            }
        }
        // The timers below run only while the level is not won and only in the board states.
        if (!levelWon) {
            switch (screenState) {
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 35: {
                    ++playTimeFrames;
                    // playTime advances once every 12 frames. While timeAccelerates is false,
                    // timeLeft also counts down on that beat and never goes below 0.
                    if (playTimeFrames >= 12) {
                        playTimeFrames = 0;
                        ++playTime;
                        if (!timeAccelerates && --timeLeft < 0) {
                            timeLeft = 0;
                        }
                    }
                    if (timeAccelerates) {
                        ++timeStepFrames;
                        if (timeStepFrames >= timeStepLength) {
                            timeStepFrames = 0;
                            // Steps speed up as play goes on. With playTime 300 ticks past
                            // levelStartTime, timeStepLength is 12 - 5 = 7. From 720 ticks on it would reach
                            // 0, so it is held at 1.
                            timeStepLength = 12 - (playTime - levelStartTime) / 60;
                            if (timeStepLength < 1) {
                                timeStepLength = 1;
                            }
                            if (--timeLeft < 0) {
                                timeLeft = 0;
                            }
                        }
                    }
                    ++levelFrames;
                }
            }
        }
    }

    /**
     * Steps the cursor one cell: 0x1010 lowers the column, 0x2040 raises it, 0x404 lowers the row
     * and 0x900 raises it. Past an edge, setCursor is given the opposite edge, and cells whose
     * initialCells entry is 26 are stepped over. Cells are stored with a row stride of 7 whatever
     * boardWidth is. Each row or column walked must hold a cell other than 26 or this loop does
     * not end.
     */
    private static void moveSelection(int bits) {
        if ((bits & 0x1010) != 0) {
            cursorPixelPhase = 2;
            do {
                if (--cursorCol >= 0) continue;
                GameCanvas.setCursor(boardWidth - 1, cursorRow);
            } while (initialCells[cursorCol + cursorRow * 7] == 26);
            return;
        }
        if ((bits & 0x2040) != 0) {
            cursorPixelPhase = 2;
            do {
                if (++cursorCol < boardWidth) continue;
                GameCanvas.setCursor(0, cursorRow);
            } while (initialCells[cursorCol + cursorRow * 7] == 26);
            return;
        }
        if ((bits & 0x404) != 0) {
            cursorPixelPhase = 2;
            do {
                if (--cursorRow >= 0) continue;
                GameCanvas.setCursor(cursorCol, boardHeight - 1);
            } while (initialCells[cursorCol + cursorRow * 7] == 26);
            return;
        }
        if ((bits & 0x900) != 0) {
            cursorPixelPhase = 2;
            do {
                if (++cursorRow < boardHeight) continue;
                GameCanvas.setCursor(cursorCol, 0);
            } while (initialCells[cursorCol + cursorRow * 7] == 26);
        }
    }

    private static boolean processMoves() {
        int i = 0;
        while (i < keyCount) {
            keyRepeat = 12;
            // keyHistory is a 32-slot ring, and the sum is masked to 0..31 after adding 32. With
            // keyHead 2 and keyCount 3, the slots read are 31, 0 and 1, oldest first.
            keyCode = keyHistory[keyHead - keyCount + i + 32 & 0x1F];
            GameCanvas.moveSelection(keyCode);
            ++i;
        }
        // Auto-repeat while the last direction stays held in keysHeld. The first repeat comes 12
        // calls after the press and later ones every 2 calls. Releasing the key clears keyCode and
        // stops the repeat.
        if (keyCode != 0) {
            if ((keysHeld & keyCode) == 0) {
                keyCode = 0;
            } else {
                --keyRepeat;
                if (keyRepeat == 0) {
                    keyRepeat = 2;
                    GameCanvas.moveSelection(keyCode);
                }
            }
        }
        // The queue is emptied on every call, so queued presses are applied at most once. Returns
        // false on every path.
        keyHead = 0;
        keyCount = 0;
        return false;
    }

    private static void handleFade() {
        if (++phase == 10) {
            GameCanvas.clearStateStack();
            GameCanvas.setScreen(2);
            GameCanvas.changeMenu(mainMenu);
        }
    }

    private static void handleTransition() {
        if (++phase == 10) {
            screenState = resumeState;
            GameCanvas.retryLevel();
        }
    }

    /**
     * Runs over 20 frames. Phase 1 sends every piece off the board, phase 10 deals a new board
     * behind them, and phase 20 hands control back to state 0.
     */
    private static void handleShuffle() {
        if (++phase == 1) {
            int i = 0;
            while (i < 49) {
                switch (GameCanvas.randomInt(4)) {
                    case 0: {
                        cellTargetX[i] = -boardX - 16;
                        // The random offset keeps pieces from leaving in straight lines. Case 0
                        // puts the piece at screen x -16, since drawing adds boardX.
                        cellTargetY[i] = cellTargetY[i] + (32 - GameCanvas.randomInt(64));
                        break;
                    }
                    case 1: {
                        cellTargetX[i] = 144;
                        cellTargetY[i] = cellTargetY[i] + (32 - GameCanvas.randomInt(64));
                        break;
                    }
                    case 2: {
                        cellTargetY[i] = -boardY - 16;
                        cellTargetX[i] = cellTargetX[i] + (32 - GameCanvas.randomInt(64));
                        break;
                    }
                    case 3: {
                        cellTargetY[i] = 176;
                        cellTargetX[i] = cellTargetX[i] + (32 - GameCanvas.randomInt(64));
                    }
                }
                ++i;
            }
        }
        if (phase == 10) {
            int cell;
            // Pixel positions are saved before generateBoard and written back after, so the new
            // board animates in from where phase 1 scattered the pieces.
            int[] tx = new int[49];
            int[] ty = new int[49];
            cell = 0;
            while (cell < 49) {
                tx[cell] = cellPixelX[cell];
                ty[cell] = cellPixelY[cell];
                ++cell;
            }
            int[] types = new int[49];
            System.arraycopy(cellTypes, 0, types, 0, 49);
            boolean ok;
            // Regenerate until none of the restored pieces stands in a match
            do {
                ok = true;
                GameCanvas.generateBoard();
                // Set again on every pass, so whatever generateBoard leaves in screenState and
                // phase does not end the shuffle.
                screenState = 17;
                phase = 10;
                int row = 0;
                int rowStart = 0;
                while (row < boardHeight) {
                    int col = 0;
                    int index = rowStart;
                    while (col < boardWidth) {
                        // Cells of type 6 or more on the old board are carried over into the new
                        // one; other cells keep the generated type.
                        if (types[index] >= 6) {
                            cellTypes[index] = types[index];
                            if (GameCanvas.hasMatchAt(col, row)) {
                                ok = false;
                            }
                        }
                        ++col;
                        ++index;
                    }
                    ++row;
                    rowStart += 7;
                }
            } while (!ok);
            GameCanvas.drawBoardCells();
            cell = 0;
            while (cell < 49) {
                cellPixelX[cell] = tx[cell];
                cellPixelY[cell] = ty[cell];
                ++cell;
            }
        }
        if (phase == 20) {
            barFrame = 0;
            phase = 0;
            screenState = 0;
        }
        GameCanvas.easeCells(2);
    }

    /**
     * A swap that formed no match. Phase 0 exchanges the two pieces' targets, phase 5 sends them
     * back, and after phase 10 the key queue is dropped and play resumes. Column is index % 7 and
     * row is index / 7, so cell 23 is column 2, row 3.
     */
    private static void handleSwap() {
        int k;
        int i;
        int j;
        if (phase == 0) {
            j = targetCell % 7;
            i = targetCell / 7;
            cellTargetX[pickedCell] = columnX[j];
            cellTargetY[pickedCell] = rowY[i];
            k = pickedCell % 7;
            j = pickedCell / 7;
            cellTargetX[targetCell] = columnX[k];
            cellTargetY[targetCell] = rowY[j];
            GameCanvas.playSound(6);
        }
        if (phase == 5) {
            j = targetCell % 7;
            i = targetCell / 7;
            cellTargetX[targetCell] = columnX[j];
            cellTargetY[targetCell] = rowY[i];
            k = pickedCell % 7;
            j = pickedCell / 7;
            cellTargetX[pickedCell] = columnX[k];
            cellTargetY[pickedCell] = rowY[j];
        }
        if (phase > 10) {
            keyHead = 0;
            keyCount = 0;
            screenState = 0;
            phase = 0;
        }
        GameCanvas.easeCells(2);
        ++phase;
    }

    /**
     * Merge of a marked piece (bit 0x80) with a plain one. The two swap over phases 0 to 5; at
     * phase 15 both snap home and every piece of one colour is recoloured, then cascade state 4
     * takes over.
     */
    private static void handleMerge() {
        int j;
        int i;
        int k;
        if (phase == 0) {
            i = targetCell % 7;
            j = targetCell / 7;
            cellTargetX[pickedCell] = columnX[i];
            cellTargetY[pickedCell] = rowY[j];
            k = pickedCell % 7;
            i = pickedCell / 7;
            cellTargetX[targetCell] = columnX[k];
            cellTargetY[targetCell] = rowY[i];
            GameCanvas.playSound(17);
        }
        // The marked piece's low byte minus 128 is the new colour, and the other piece's colour is
        // the one replaced. A marked value of 0x83 gives highlightReplacement 3.
        if (phase == 5) {
            if ((pickedType & 0x80) != 0) {
                highlightType = cellTypes[targetCell] & 0xFF;
                highlightReplacement = (pickedType & 0xFF) - 128;
                cellTypes[pickedCell] = highlightReplacement;
            } else {
                highlightType = pickedType & 0xFF;
                highlightReplacement = (cellTypes[targetCell] & 0xFF) - 128;
                cellTypes[targetCell] = highlightReplacement;
            }
        }
        if (phase == 15) {
            cellTargetX[pickedCell] = columnX[pickedCell % 7];
            cellPixelX[pickedCell] = cellTargetX[pickedCell];
            cellTargetY[pickedCell] = rowY[pickedCell / 7];
            cellPixelY[pickedCell] = cellTargetY[pickedCell];
            cellTargetX[targetCell] = columnX[targetCell % 7];
            cellPixelX[targetCell] = cellTargetX[targetCell];
            cellTargetY[targetCell] = rowY[targetCell / 7];
            cellPixelY[targetCell] = cellTargetY[targetCell];
            int cell = 0;
            while (cell < 49) {
                if ((cellTypes[cell] & 0xFF) == highlightType) {
                    // Only the low byte is replaced; bits above 0xFF are kept. typeCounts shifts
                    // one count per changed cell, so both values must be valid indexes; the -1
                    // they hold on entry is overwritten at phase 5.
                    cellTypes[cell] = highlightReplacement + (cellTypes[cell] & ~0xFF);
                    --typeCounts[highlightType];
                    ++typeCounts[highlightReplacement];
                }
                ++cell;
            }
            chainDepth = 0;
            // The ++ below leaves phase at 2 when state 4 starts.
            phase = 1;
            screenState = 4;
        }
        GameCanvas.easeCells(2);
        ++phase;
    }

    /**
     * Puts a marker 5 pixels into cell i and switches to selecting state 1.
     */
    private static void pickCell(int i) {
        GameCanvas.addSprite(new Effect(1, new int[]{1}, gameSprites[13], boardX + cellTargetX[i] + 5, boardY + cellTargetY[i] + 5));
        phase = 0;
        screenState = 1;
    }

    /**
     * Idle board state. It checks for a finished puzzle board, toggles hiding, applies cursor moves
     * and picks up a selected cell. Every 150 frames it may flash a hint.
     */
    private static void handlePlaying() {
        int i;
        boolean b2;
        pickedCell = -1;
        if (historySavePending) {
            GameCanvas.saveHistory();
            GameCanvas.drawUndoRedoHints(backgroundGraphics);
            b2 = true;
            int cell = 0;
            // A puzzle board is finished once every cell is 25 or 26.
            while (cell < 49) {
                if (cellTypes[cell] != 25 && cellTypes[cell] != 26) {
                    b2 = false;
                    break;
                }
                ++cell;
            }
            if (b2) {
                levelWon = true;
                GameCanvas.redrawBackgroundArea(2, 149, 9, 8);
                puzzleDone[puzzleStage] = 1;
                meterValue = 1000;
                meterShown = 1000;
            }
        }
        if (levelWon) {
            phase = 0;
            hintAnimTimer = 0;
            GameCanvas.setPlayState(6);
            GameCanvas.redrawBackgroundArea(2, 149, 9, 8);
            if (gameMode == 4) {
                GameCanvas.drawUndoRedoHints(backgroundGraphics);
            }
            return;
        }
        b2 = (keysHeld & 0x80000) != 0;
        // Each change of input bit 0x80000 resets drawnType to -1. While the board is hidden,
        // keys are dropped and nothing else runs.
        if (hideBoard != b2) {
            hideBoard = b2;
            i = 0;
            while (i < 49) {
                drawnType[i] = -1;
                ++i;
            }
        }
        if (hideBoard) {
            keyHead = 0;
            keyCount = 0;
            GameCanvas.clearSprites();
            return;
        }
        if (GameCanvas.processMoves()) {
            return;
        }
        // A pick is taken only once the cursor has settled, with cursorPixelPhase at 0.
        if ((keyMask & 0x4020) != 0 && cursorPixelPhase == 0) {
            int index = cursorCol + cursorRow * 7;
            cellsThisMove = 0;
            pickedType = cellTypes[index];
            pickedCell = index;
            drawnType[index] = -1;
            if (pickedType == 21) {
                // The colour follows the animation frame. frameCounter 9 with colorCount 5 gives (8
                // / 4) % 5 = 2, so colorOrder[2].
                wildcardColor = colorOrder[(frameCounter - 1) / 4 % colorCount];
                cellTypes[index] = wildcardColor;
                for (int cell = 0; cell < 49; ++cell) {
                    cellPowers[cell] = 0;
                }
                // Only the picked cell keeps power 127; every other power is zeroed first.
                cellPowers[index] = 127;
                ++movesMade;
                GameCanvas.setPlayState(13);
                ++wildcardsUsed;
                phase = 0;
                GameCanvas.clearSprites();
                GameCanvas.playSound(18);
                return;
            }
            if (pickedType != 26 && pickedType != 25) {
                GameCanvas.playSound(3);
            }
            // The single & evaluates isNotWall even when pickedType is 25.
            boolean solved = GameCanvas.isNotWall(pickedType) & pickedType != 25;
            if (solved) {
                GameCanvas.pickCell(index);
                return;
            }
        }
        if (!movesCounted) {
            GameCanvas.countMoves();
        }
        if (gameMode != 4 && movesCounted && moveCount == 0 && !levelWon) {
            GameCanvas.setPlayState(17);
            phase = 0;
            GameCanvas.openPage(3);
            GameCanvas.setTitleText(GameCanvas.getText(67));
            GameCanvas.setSubtitle(GameCanvas.getText(78));
            GameCanvas.measurePanel();
            GameCanvas.setPageCountdown(28);
            GameCanvas.setTransition(5, 5);
            return;
        }
        ++phase;
        // The hint scan starts at a random cell and a random one of the four neighbour bits and
        // wraps, so each cell and direction is tried once. Bit 0 pairs the cell with its left
        // neighbour, bit 1 with the right, bit 2 above and bit 3 below. hintHorizontal is true only
        // for side-by-side pairs.
        if (phase > 150) {
            phase = 0;
            if (gameMode != 4 && movesCounted && moveCount > 0 && tipsMode != 0) {
                i = GameCanvas.randomInt(49);
                int offset = 0;
                while (offset < 49) {
                    int index = (i + offset) % 49;
                    int start = GameCanvas.randomInt(4);
                    int j = 0;
                    while (j < 4) {
                        int k = (start + j) % 4;
                        if ((cellMarks[index] & 1 << k) != 0) {
                            // runFrame counts hintAnimTimer down once per frame, so the hint lasts 16
                            // frames.
                            hintAnimTimer = 16;
                            hintHorizontal = true;
                            switch (k + 1) {
                                case 1: {
                                    hintFromCell = index - 1;
                                    hintToCell = index;
                                    break;
                                }
                                case 2: {
                                    hintFromCell = index;
                                    hintToCell = index + 1;
                                    break;
                                }
                                case 3: {
                                    hintFromCell = index - 7;
                                    hintToCell = index;
                                    hintHorizontal = false;
                                    break;
                                }
                                case 4: {
                                    hintFromCell = index;
                                    hintToCell = index + 7;
                                    hintHorizontal = false;
                                }
                            }
                            // Setting j and offset to their limits ends both loops at the first marked
                            // bit. A hint touching the cursor cell is dropped, and the next try is
                            // 150 frames later.
                            j = 4;
                            offset = 49;
                            int selected = cursorCol + cursorRow * 7;
                            if (hintFromCell == selected || hintToCell == selected) {
                                hintAnimTimer = 0;
                                break;
                            }
                            GameCanvas.playSound(2);
                            break;
                        }
                        ++j;
                    }
                    ++offset;
                }
            }
        }
        GameCanvas.easeCells(2);
        if (debugCodeEntered && debugCodeVariant == 0) {
            debugCodeStep = 0;
            if (gameMode == 4) {
                levelWon = true;
                puzzleDone[puzzleStage] = 1;
                meterValue = 1000;
                meterShown = 1000;
                i = 0;
                while (i < 5) {
                    bonusCounts[i] = 1;
                    ++i;
                }
            } else if (gameMode == 6) {
                GameCanvas.setPlayState(2);
                phase = 0;
                levelWon = true;
            } else if (gameMode == 8) {
                // gameMode 8 advances only while another stageScoreTargets entry remains after adventureStage.
                if (adventureStage < stageScoreTargets.length - 1) {
                    levelWon = true;
                    currentScore = stageScoreTargets[adventureStage + 1];
                    phase = 0;
                    hintAnimTimer = 0;
                    GameCanvas.setPlayState(6);
                    GameCanvas.redrawBackgroundArea(2, 149, 9, 8);
                }
            } else {
                // gameMode 7 leaves levelWon unchanged.
                if (gameMode != 7) {
                    levelWon = true;
                }
                switch (gameMode) {
                    case 0: {
                        classicDone[classicStage] = 1;
                        allGemsFound = true;
                        i = 0;
                        while (i < 5) {
                            bonusCounts[i] = 1;
                            ++i;
                        }
                        break;
                    }
                    case 1: {
                        scoreDone[scoreStage] = 1;
                        break;
                    }
                    case 2: {
                        tilesDone[tilesStage] = 1;
                        break;
                    }
                    case 3: {
                        colorsDone[colorsStage] = 1;
                    }
                }
            }
        } else if (debugCodeEntered && debugCodeVariant == 1) {
            debugCodeStep = 0;
        } else if (debugCodeEntered && debugCodeVariant == 2) {
            debugCodeStep = 0;
        } else if (debugCodeEntered && debugCodeVariant == 3) {
            debugCodeStep = 0;
        }
        GameCanvas.undoMove();
    }

    /**
     * A cell is picked. Pressing select again puts it back, and a direction tries to move it to
     * the neighbour that way.
     */
    private static void handleSelecting() {
        keyHead = 0;
        keyCount = 0;
        if (!movesCounted) {
            GameCanvas.countMoves();
        }
        GameCanvas.easeCells(2);
        if ((keyMask & 0x4020) != 0) {
            int index = cursorCol + cursorRow * 7;
            cellTargetX[index] = columnX[cursorCol];
            cellTargetY[index] = rowY[cursorRow];
            phase = 0;
            screenState = 0;
            return;
        }
        ++phase;
        // The marker is redrawn every 20 frames.
        if (phase == 20) {
            phase = 0;
            int index = cursorCol + cursorRow * 7;
            GameCanvas.addSprite(new Effect(1, new int[]{1}, gameSprites[13], boardX + cellTargetX[index] + 5, boardY + cellTargetY[index] + 5));
        }
        moveDirection = 0;
        // Moves off the board edge are ignored, leaving moveDirection at 0.
        if ((keyMask & 0x1010) != 0 && cursorCol > 0) {
            moveDirection = 1;
        } else if ((keyMask & 0x2040) != 0 && cursorCol < boardWidth - 1) {
            moveDirection = 2;
        } else if ((keyMask & 0x404) != 0 && cursorRow > 0) {
            moveDirection = 3;
        } else if ((keyMask & 0x900) != 0 && cursorRow < boardHeight - 1) {
            moveDirection = 4;
        }
        if (moveDirection != 0) {
            boolean bl = false;
            movedThisLevel = true;
            int i = cursorCol + cursorRow * 7;
            cellTargetX[i] = columnX[cursorCol];
            cellTargetY[i] = rowY[cursorRow];
            targetCell = pickedCell;
            switch (moveDirection) {
                case 1: {
                    if (cursorCol <= 0) break;
                    --targetCell;
                    break;
                }
                case 2: {
                    if (cursorCol >= boardWidth - 1) break;
                    ++targetCell;
                    break;
                }
                case 3: {
                    if (cursorRow <= 0) break;
                    targetCell -= 7;
                    break;
                }
                case 4: {
                    if (cursorRow >= boardHeight - 1) break;
                    targetCell += 7;
                }
            }
            // A neighbour of type 26 cannot be swapped into, and the pick stays active.
            if (cellTypes[targetCell] == 26) {
                return;
            }
            // A marked piece next to a plain piece (below 6) of a different colour starts a merge
            // instead of a normal move.
            if ((pickedType & 0x80) != 0 && cellTypes[targetCell] < 6 && cellTypes[targetCell] != pickedType - 128) {
                bl = true;
            }
            if ((cellTypes[targetCell] & 0x80) != 0 && pickedType < 6 && pickedType != cellTypes[targetCell] - 128) {
                bl = true;
            }
            if (bl) {
                phase = 0;
                screenState = 14;
                highlightType = -1;
                highlightReplacement = -1;
                ++mergeCount;
                ++movesMade;
                if (gameMode == 4) {
                    historySavePending = true;
                }
                GameCanvas.clearSprites();
                merging = true;
            } else {
                int cell;
                // The move is tried on the live board, and cellTypes is restored from savedCells
                // afterwards, so the trial leaves the board as it was. A match at either the old
                // or the new position counts.
                for (cell = 0; cell < 49; ++cell) {
                    savedCells[cell] = cellTypes[cell];
                }
                bl = false;
                if (GameCanvas.moveCell(moveDirection, cursorCol, cursorRow, false) && !(bl = GameCanvas.formsCombo(cursorCol, cursorRow))) {
                    int col = cursorCol;
                    int row = cursorRow;
                    switch (moveDirection) {
                        case 1: {
                            --col;
                            break;
                        }
                        case 2: {
                            ++col;
                            break;
                        }
                        case 3: {
                            --row;
                            break;
                        }
                        case 4: {
                            ++row;
                        }
                    }
                    bl = GameCanvas.formsCombo(col, row);
                }
                cell = 0;
                while (cell < 49) {
                    cellTypes[cell] = savedCells[cell];
                    ++cell;
                }
                // Only a move that forms a match is made for real and starts the cascade;
                // otherwise the swap-back animation of state 10 plays.
                if (bl) {
                    if (gameMode == 4) {
                        historySavePending = true;
                    }
                    cellPixelX[i] = cellTargetX[i];
                    cellPixelY[i] = cellTargetY[i];
                    GameCanvas.moveCell(moveDirection, cursorCol, cursorRow, true);
                    chainDepth = 0;
                    phase = 1;
                    screenState = 4;
                    ++movesMade;
                    GameCanvas.clearSprites();
                    merging = false;
                } else {
                    phase = 0;
                    screenState = 10;
                }
            }
        }
        GameCanvas.undoMove();
    }

    /**
     * Arms every cell of colour wildcardColor with timer 1 and power 127 and clears the timers of the
     * rest. It then starts the chain at depth 1 with the counters reset.
     */
    private static void handleWildcard() {
        GameCanvas.processMoves();
        floodRound = 7;
        int row = 0;
        int rowStart = 0;
        while (row < boardHeight) {
            int col = 0;
            int cell = rowStart;
            while (col < boardWidth) {
                if ((cellTypes[cell] & 0xFF) != wildcardColor) {
                    cellTimers[cell] = 0;
                } else {
                    cellTimers[cell] = 1;
                    cellPowers[cell] = 127;
                }
                ++col;
                ++cell;
            }
            ++row;
            rowStart += 7;
        }
        Effect effect = new Effect(1, 10, gameSprites[13], 2, boardX + cellPixelX[pickedCell] + 8, boardY + cellPixelY[pickedCell] + 8, -1);
        GameCanvas.addSprite(effect);
        chainDepth = 1;
        comboCount = 0;
        matchedTotal = 0;
        groupCount = 0;
        merging = false;
        GameCanvas.setPlayState(2);
        waitFrames = 0;
        phase = 0;
    }

    /**
     * Runs after a cascade settles. A matchedTotal of 3 or more chains another solve in the same
     * frame, one level deeper in chainDepth, and records the deepest chain in levelDeepestChain and deepestCascade.
     * Otherwise the board is marked clean and play resumes.
     */
    private static void handleMatchCheck() {
        int n;
        GameCanvas.easeCells(2);
        GameCanvas.processMoves();
        GameCanvas.computeCombos();
        if (matchedTotal >= 3) {
            for (n = 0; n < 49; ++n) {
                cellTimers[n] = comboMarks[n];
            }
            if (levelDeepestChain < chainDepth) {
                levelDeepestChain = chainDepth;
            }
            if (deepestCascade < chainDepth) {
                deepestCascade = chainDepth;
            }
            ++chainDepth;
            phase = 0;
            waitFrames = 0;
            screenState = 2;
            GameCanvas.handleSolve();
            return;
        }
        movesCounted = false;
        phase = 0;
        screenState = 0;
    }

    private static void handleFall() {
        GameCanvas.processMoves();
        ++phase;
        if (phase == 1) {
            GameCanvas.applyGravity();
            GameCanvas.playSound(9);
        }
        // Cell speed rises with chain depth: chainDepth 3 gives 16 + 6 = 22. When updateCells returns
        // false, state 3 looks for further matches.
        if (!GameCanvas.updateCells(16 + 2 * chainDepth)) {
            screenState = 3;
            return;
        }
    }

    /**
     * Pushes every cell's target away from point (i, k) by m over the distance, using the squared
     * distance d. A cell 3 right and 4 below with m 100 has d 25 and moves by 12 and 16. A cell
     * exactly on the point is skipped so nothing is divided by zero, and integer division
     * truncates toward zero.
     */
    private static void pushCells(int i, int k, int m) {
        int j = 0;
        while (j < 49) {
            int dx = cellPixelX[j] - i;
            int dy = cellPixelY[j] - k;
            int d = dx * dx + dy * dy;
            if (d != 0) {
                cellTargetX[j] = cellTargetX[j] + m * dx / d;
                cellTargetY[j] = cellTargetY[j] + m * dy / d;
            }
            ++j;
        }
    }

    private static void handlePause() {
        // Returns to resumeState once easeCells(2) reports false.
        if (!GameCanvas.easeCells(2)) {
            GameCanvas.setupTileLayout(-1);
            phase = 0;
            screenState = resumeState;
        }
    }

    private static void handleOver() {
        // Any input bit other than 0x40000 leaves this state at once.
        if ((keysHeld & 0xFFFBFFFF) != 0) {
            GameCanvas.setupTileLayout(-1);
            phase = 0;
            screenState = 0;
            return;
        }
        if (!GameCanvas.easeCells(2)) {
            ++layoutPattern;
            // layoutPattern cycles from 0 to 25.
            if (layoutPattern >= 26) {
                layoutPattern = 0;
            }
            GameCanvas.setupTileLayout(layoutPattern);
        }
    }

  // Sets the start offsets of the 7x7 cells for the given drop-in pattern.
  private static void setupTileLayout(int pattern)
  {
    // Offsets are relative to the board origin, so the default case is each cell's final resting
    // place. Odd patterns other than 23 also fall through to the default.
    switch (pattern)
    {
    case 0:
      for (int cell = 0; cell < 49; cell++)
      {
        cellTargetX[cell] = randomInt(432) - 160;
        cellTargetY[cell] = randomInt(432) - 160;
      }
      break;
    case 2:
      for (int cell = 0; cell < 49; cell++)
      {
        // Places every cell on one diagonal line through the centre cell, with cell 24 at (48,
        // 48). Cell 0 starts at -336 and cell 48 at 432.
        cellTargetX[cell] = (cell - 24) * 16 + 48;
        cellTargetY[cell] = (cell - 24) * 16 + 48;
      }
      break;
    case 4:
      for (int cell = 0; cell < 49; cell++)
      {
        // Every gem starts stacked on the centre cell, 3 * 16 = 48.
        cellTargetX[cell] = 48;
        cellTargetY[cell] = 48;
      }
      break;
    case 6:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          // Mirrors the grid about its anti-diagonal at half spacing: (col 0, row 6) gives 0 and
          // (col 6, row 0) gives 96.
          cellTargetX[cell] = (col - row + 7 - 1) * 16 / 2;
          cellTargetY[cell] = (row - col + 7 - 1) * 16 / 2;
        }
      }
      break;
    case 8:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          cellTargetX[cell] = (col + row) * 16 / 2;
          cellTargetY[cell] = (col + row) * 16 / 2;
        }
      }
      break;
    case 10:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          // Doubles the spacing about the centre: column 3 gives 3 * 32 - 48 = 48, its final
          // position, and column 0 gives -48.
          cellTargetX[cell] = col * 16 * 2 - 48;
          cellTargetY[cell] = row * 16 * 2 - 48;
        }
      }
      break;
    case 12:
      for (int cell = 0; cell < 49; cell++)
      {
        cellTargetX[cell] = randomInt(96);
        cellTargetY[cell] = randomInt(96);
      }
      break;
    case 14:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          cellTargetX[cell] = col * 16;
          cellTargetY[cell] = 48;
        }
      }
      break;
    case 16:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          cellTargetX[cell] = 48;
          cellTargetY[cell] = row * 16;
        }
      }
      break;
    case 18:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          // Shifted by the 128-pixel screen width, so the grid starts fully off to the right. Case
          // 20 starts it off to the left.
          cellTargetX[cell] = col * 16 + 128;
          cellTargetY[cell] = row * 16;
        }
      }
      break;
    case 20:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          cellTargetX[cell] = col * 16 - 128;
          cellTargetY[cell] = row * 16;
        }
      }
      break;
    case 22:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          // Cases 22, 23 and 24 start each gem at a rotated position of the grid: a quarter turn
          // one way, a half turn, and a quarter turn the other way.
          cellTargetX[cell] = (6 - row) * 16;
          cellTargetY[cell] = col * 16;
        }
      }
      break;
    case 23:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          cellTargetX[cell] = (6 - col) * 16;
          cellTargetY[cell] = (6 - row) * 16;
        }
      }
      break;
    case 24:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          cellTargetX[cell] = row * 16;
          cellTargetY[cell] = (6 - col) * 16;
        }
      }
      break;
    default:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          cellTargetX[cell] = col * 16;
          cellTargetY[cell] = row * 16;
        }
      }
      break;
    }
  }

  private static void drawBoardCells()
  {
    int row = 0;
    int y = boardY;
    while (row < boardHeight)
    {
      int col = 0;
      int x = boardX;
      while (col < boardWidth)
      {
        int cell = col + row * 7;
        if (cellTypes[cell] == 26)
        {
          // A type-26 cell shows its marker sprite only for markers 0 to 4. Any other marker gets
          // overlay frame 1 instead of a background.
          if (initialCells[cell] >= 0 && initialCells[cell] < 5)
          {
            drawCellBackground(backgroundGraphics, cell, x, y);
            gameSprites[34].paintFrame(backgroundGraphics, initialCells[cell], x + 8, y + 8, 0, 0, 0);
          }
          if (initialCells[cell] < 0 || initialCells[cell] >= 5)
          {
            spriteSheets[0].paintFrame(backgroundGraphics, 1, x, y, 0, 0, 0);
          }
        }
        else if (screenState != 35 || (cellTypes[cell] & 0x8000) == 0)
        {
          drawCellBackground(backgroundGraphics, cell, x, y);
        }
        col++;
        x += 16;
      }
      row++;
      y += 16;
    }
  }

  private static void drawBoardBackground()
  {
    // Centre the board on the screen
    boardX = 64 - boardWidth * 16 / 2;
    // Example: 7 rows gives 85 - 56 = 29, and 7 columns gives 64 - 56 = 8. This must be set before
    // any cell is drawn.
    boardY = 85 - boardHeight * 16 / 2;
    drawInGameBackground();
    if (gameMode == 5)
    {
      if (boardBackground != null)
      {
        int width = boardWidth * 16;
        int height = boardHeight * 16;
        // 64 - width / 2 equals boardX, so the picture lines up with the cells. The three
        // rectangles frame it 1 to 3 pixels outside the board.
        boardBackground.paintFrame(backgroundGraphics, 0, 64 - width / 2, 85 - height / 2, 0, 0, 0);
        backgroundGraphics.setColor(10371440);
        backgroundGraphics.drawRect(boardX - 1, boardY - 1, width + 1, height + 1);
        backgroundGraphics.drawRect(boardX - 2, boardY - 2, width + 3, height + 3);
        backgroundGraphics.setColor(16777215);
        backgroundGraphics.drawRect(boardX - 3, boardY - 3, width + 5, height + 5);
      }
      int row = 0;
      int y = boardY;
      while (row < boardHeight)
      {
        int col = 0;
        int x = boardX;
        while (col < boardWidth)
        {
          int frame = (cellTypes[col + row * 7] & 0x8000) != 0 ? 11 : 0;
          // Cells flagged 0x8000 are left undrawn when a board picture exists, so the picture
          // shows through them.
          if (boardBackground == null || frame != 11)
          {
            gameSprites[35].paintFrame(backgroundGraphics, frame, x, y, 0, 0, 0);
          }
          col++;
          x += 16;
        }
        row++;
        y += 16;
      }
    }
    else
    {
      drawBoardCells();
    }
  }

  // Redraws gems that reached their cell and clears cells whose gem moved away.
  private static void updateMovedCells(Graphics graphics)
  {
    // cellDrawState 2 means the background is drawn and the gem is not yet in the buffer. State 1
    // means the gem is baked into the buffer. A gem is baked only once it sits at its cell and
    // drawGems has recorded its type in drawnType.
    int row = 0;
    int rowStart = 0;
    while (row < boardHeight)
    {
      int col = 0;
      int cell = rowStart;
      while (col < boardWidth)
      {
        if (cellPixelX[cell] == columnX[col] && cellPixelY[cell] == rowY[row] && drawnType[cell] == cellTypes[cell])
        {
          if (cellDrawState[cell] == 2)
          {
            int x = boardX + columnX[col] + 8;
            int y = boardY + rowY[row] + 8;
            if (cellTypes[cell] == 26 && initialCells[cell] >= 0 && initialCells[cell] < 5)
            {
              gameSprites[34].paintFrame(backgroundGraphics, initialCells[cell], x, y, 0, 0, 0);
            }
            // The held gem and gems flagged 0x1000 are never baked in, because they are redrawn
            // every frame.
            if (cell != pickedCell && (cellTypes[cell] & 0x1000) == 0)
            {
              drawTileSprite(graphics, cellTypes[cell], x, y, false);
              cellDrawState[cell] = 1;
            }
          }
        }
        else if (cellDrawState[cell] == 1 && cellTypes[cell] != 26)
        {
          drawCellBackground(graphics, cell, boardX + columnX[col], boardY + rowY[row]);
          cellDrawState[cell] = 2;
        }
        col++;
        cell++;
      }
      row++;
      rowStart += 7;
    }
  }

  private static void paintBoardOnly(Graphics graphics)
  {
    // Bakes settled gems into the buffer before it is copied, so they appear this same frame.
    updateMovedCells(backgroundGraphics);
    graphics.drawImage(backgroundImage, 0, 0, 0);
    drawGems(graphics);
    showBoardCursor = true;
    drawSprites(graphics);
    rebuildPending = 0;
  }

  private static void paintGame(Graphics graphics)
  {
    // A full redraw rebuilds the board background. Setting indicatorFrame to -1 forces
    // drawIndicators to repaint every slot.
    if (rebuildPending != 0)
    {
      drawBoardBackground();
      blitPending = -1;
      for (int slot = 0; slot < 5; slot++)
      {
        tokenY[slot] = 0;
        indicatorFrame[slot] = -1;
      }
    }
    if (rebuildPending != 0)
    {
      // -1 forces the HUD text to be redrawn on this pass.
      shownScore = -1;
      drawnPairedCells = -1;
    }
    switch (screenState)
    {
    case 8:
      drawLevelResults(graphics);
      return;
    case 17:
      paintBoardOnly(graphics);
      return;
    case 21:
      drawAchievementPopup(graphics);
      return;
    case 35:
      drawMemoryBoard(graphics);
      return;
    case 36:
      drawMemoryResults(graphics);
      return;
    case 45:
      drawLevelGoal(graphics);
      return;
    case 46:
      drawMessage(graphics);
      return;
    default:
      updateMovedCells(backgroundGraphics);
      updateHud();
      // Cleared only after updateHud, which reads rebuildPending to decide what to repaint.
      rebuildPending = 0;
      graphics.drawImage(backgroundImage, 0, 0, 0);
      if (screenState != 7)
      {
        drawGems(graphics);
      }
      switch (screenState)
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 14:
        // Only these states allow the selection highlight.
        showBoardCursor = true;
        break;
      default:
        showBoardCursor = false;
        break;
      }
      updateSpawns(graphics);
      animateRandomMultiplier(graphics);
      drawSprites(graphics);
      drawMeterTip(graphics);
      return;
    }
  }

  private static void updateHud()
  {
    buttonFont.setPalette(1);
    switch (gameMode)
    {
    case 0:
      drawIndicators(backgroundGraphics);
      drawScore();
      break;
    case 1:
      if (timeLeft > timeLimit)
      {
        // Clamped before the meter share is computed below.
        timeLeft = timeLimit;
      }
      if (rebuildPending != 0 || shownScore == -1)
      {
        String label = new StringBuffer().append(getText(478)).append(" ").append(formatMoney(targetScore)).toString();
        buttonFont.drawText(backgroundGraphics, label, 2, 0, Graphics.TOP | Graphics.LEFT);
      }
      drawScore();
      break;
    case 2:
      {
        if (rebuildPending != 0 && barFrame < 0)
        {
          barFrame = 0;
        }
        int animating = 0;
        if (barFrame >= 0)
        {
          animating = 1;
          gameSprites[7].paintFrame(backgroundGraphics, 7, 64, 80, 0, 0, 0);
          gameSprites[6].paintFrame(backgroundGraphics, 34, 8, 0, 0, 0, 0);
          // barFrame counts down to -1. While it is 0 or more the animation plays in reverse frame
          // order, and -1 means idle.
          gameSprites[35].drawAnimFrame(backgroundGraphics, 0, gameSprites[35].getFrameCount(0) - 1 - barFrame, 8, 0, 0, 0, 0);
          barFrame--;
        }
        else if (shownCount != tilesCleared)
        {
          gameSprites[6].paintFrame(backgroundGraphics, 34, 8, 0, 0, 0, 0);
          gameSprites[35].drawAnimFrame(backgroundGraphics, 0, gameSprites[35].getFrameCount(0) - 1 - barFrame, 8, 0, 0, 0, 0);
        }
        if (shownCount != tilesCleared || animating != 0)
        {
          // The shown count steps by one only after each animation has finished, then the
          // animation restarts from its last frame.
          if (shownCount < tilesCleared && barFrame == -1)
          {
            shownCount++;
            barFrame = gameSprites[35].getFrameCount(0) - 1;
          }
          buttonFont.drawText(backgroundGraphics, Integer.toString(tilesToClear - shownCount), 16, 7, Graphics.HCENTER | Graphics.VCENTER);
          buttonFont.drawText(backgroundGraphics, getText(77), 30, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawScore();
        break;
      }
    case 3:
      {
        if (rebuildPending != 0 && barFrame < 0)
        {
          barFrame = 0;
        }
        int animating = 0;
        if (barFrame >= 0 || collectedShown != levelGemsByColor[targetColor])
        {
          gameSprites[7].paintFrame(backgroundGraphics, 7, 64, 80, 0, 0, 0);
          gameSprites[6].paintFrame(backgroundGraphics, 34, 8, 0, 0, 0, 0);
          gameSprites[35].paintFrame(backgroundGraphics, 0, 8, 0, 0, 0, 0);
          int frame = barFrame < 0 ? 0 : barFrame;
          gameSprites[40 + targetColor].drawAnimFrame(backgroundGraphics, 1, frame, 16, 8, 0, 0, 0);
          if (barFrame >= 0)
          {
            barFrame--;
          }
          animating = 1;
        }
        if (rebuildPending != 0 || animating != 0)
        {
          // Counts up one every other tick and stops at the lower of levelGemsByColor[targetColor] and
          // collectGoal.
          if (collectedShown < levelGemsByColor[targetColor] && collectedShown < collectGoal && frameCounter % 2 == 0)
          {
            collectedShown++;
            if (barFrame == -1)
            {
              barFrame = gameSprites[40 + targetColor].getFrameCount(1) - 1;
            }
          }
          buttonFont.measureTextSize(new StringBuffer().append("  ").append(collectedShown).append("/").append(collectGoal).toString());
          buttonFont.drawText(backgroundGraphics, new StringBuffer().append(collectedShown).append("/").append(collectGoal).toString(), 30, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawScore();
        break;
      }
    case 4:
      if (rebuildPending != 0)
      {
        drawUndoRedoHints(backgroundGraphics);
      }
      break;
    case 5:
      drawPieceCount();
      break;
    case 6:
      drawScore();
      break;
    case 7:
      if ((rebuildPending != 0 || shownScore == -1) && bestEndlessScore > 0)
      {
        gameSprites[7].paintFrame(backgroundGraphics, 7, 64, 80, 0, 0, 0);
        buttonFont.drawText(backgroundGraphics, new StringBuffer().append(getText(74)).append(" ").append(formatMoney(bestEndlessScore)).toString(), 2, 0, Graphics.TOP | Graphics.LEFT);
      }
      drawScore();
      break;
    case 8:
      drawAdventureHud(buttonFont);
      break;
    default:
      break;
    }
    if (timedModes[gameMode])
    {
      // timeLimit must be above zero here. Example: 100 * 1000 / 800 = 125, which is under
      // 142 and starts the warning.
      meterValue = timeLeft * 1000 / timeLimit;
      if (meterValue < 142 && !allGemsFound && screenState != 7 && !isWarningBlocked())
      {
        playSound(-1);
      }
      if (gameMode == 5)
      {
        drawMeter(backgroundGraphics, (byte) 2);
      }
      else if (gameMode == 8)
      {
        drawMeter(backgroundGraphics, (byte) 1);
      }
      else
      {
        drawMeter(backgroundGraphics, (byte) 0);
      }
    }
    // Restores the default style that was switched to 1 for the HUD.
    buttonFont.setPalette(0);
  }

  private static void drawTileSprite(Graphics graphics, int value, int x, int y, boolean animated)
  {
    // Type 26 and values flagged 0x8000 draw nothing. The gem type is the low 8 bits, and 0x1000
    // marks an animated gem.
    if (value != 26 && (value & 0x8000) == 0)
    {
      int type = value & 0xff;
      // In state 14, the blinking type is swapped for highlightReplacement on 2 ticks out of
      // every 4.
      if (screenState == 14 && type == highlightType && frameCounter % 4 < 2)
      {
        type = highlightReplacement;
      }
      if (type == 21)
      {
        // Type 21 steps through colorOrder every 4 ticks, so colorCount must be above zero.
        type = colorOrder[frameCounter / 4 % colorCount];
      }
      if (type >= 0 && type < 6)
      {
        if (!animated && (value & 0x1000) == 0)
        {
          // Types 0 to 5 map to sprites 40 to 45. Types 128 to 133 reuse the same sprites with
          // frame 1.
          gameSprites[40 + type].paintFrame(graphics, 0, x, y, 0, 0, 0);
          return;
        }
        gameSprites[40 + type].drawAnimFrame(graphics, 1, frameCounter % 12, x, y, 0, 0, 0);
        return;
      }
      if (type >= 128 && type < 134)
      {
        type -= 128;
        gameSprites[40 + type].paintFrame(graphics, 1, x, y, 0, 0, 0);
        return;
      }
      if (type != 25)
      {
        // Any other type except 25 is drawn as a red 22x22 square labelled with its number.
        graphics.setColor(16711680);
        graphics.fillRect(x - 11, y - 11, 22, 22);
        smallFont.drawText(graphics, new StringBuffer().append("").append(type).toString(), x, y, Graphics.HCENTER | Graphics.VCENTER);
      }
      return;
    }
  }

  private static void drawGemEffect(Graphics graphics, int value, int x, int y)
  {
    if (value != 26 && (value & 0x8000) == 0)
    {
      int type;
      if ((type = value & 0xff) >= 0 && type < 6)
      {
        // Bits 0xf00 take precedence over 0x1000.
        if ((value & 0xf00) != 0)
        {
          gameSprites[33].drawAnimFrame(graphics, 0, frameCounter % 13, x, y, 0, 0, 0);
          return;
        }
        if ((value & 0x1000) != 0)
        {
          gameSprites[32].drawAnimFrame(graphics, 0, frameCounter % 8, x, y, 0, 0, 0);
          return;
        }
      }
      else if (type >= 128 && type < 134)
      {
        gameSprites[13].drawAnimFrame(graphics, 1, frameCounter % 6, x - 4, y - 4, 0, 0, 0);
      }
      return;
    }
  }

  private static void drawCellBackground(Graphics graphics, int cell, int x, int y)
  {
    int frame = 11;
    // Frame 11 is kept for type-26 cells with a marker from 0 to 4, and for negative backgrounds.
    if (cellTypes[cell] != 26 || initialCells[cell] < 0 || initialCells[cell] >= 5)
    {
      if (cellActive[cell] > 0)
      {
        frame = 0;
      }
      else if (cellActive[cell] == 0)
      {
        frame = 4;
      }
    }
    // Markers 256, 512 and 768 use sprite 39, except in states 6 and 7.
    if (screenState != 7 && screenState != 6 && (initialCells[cell] == 256 || initialCells[cell] == 512 || initialCells[cell] == 768))
    {
      gameSprites[39].paintFrame(graphics, 0, x, y, 0, 0, 0);
      return;
    }
    gameSprites[35].paintFrame(graphics, frame, x, y, 0, 0, 0);
  }

  // Picks the overlay frame matching the world and board size.
  private static void drawLayoutOverlay()
  {
    // Frame 0 is used when the world has no frame for the current board size.
    int frame = 0;
    switch (currentWorld)
    {
    case 1:
      if (boardWidth == 6 && boardHeight == 6)
      {
        frame = 2;
        break;
      }
      if (boardWidth == 5 && boardHeight == 6)
      {
        frame = 3;
        break;
      }
      if (boardWidth == 6 && boardHeight == 5)
      {
        frame = 4;
      }
      break;
    case 2:
      if (boardWidth == 6 && boardHeight == 7)
      {
        frame = 2;
        break;
      }
      if (boardWidth == 6 && boardHeight == 6)
      {
        frame = 3;
        break;
      }
      if (boardWidth == 7 && boardHeight == 6)
      {
        frame = 4;
      }
      break;
    case 3:
      if (boardWidth == 6 && boardHeight == 6)
      {
        frame = 2;
        break;
      }
      if (boardWidth == 7 && boardHeight == 6)
      {
        frame = 3;
      }
      break;
    case 4:
      if (boardWidth == 6 && boardHeight == 6)
      {
        frame = 2;
        break;
      }
      if (boardWidth == 6 && boardHeight == 5)
      {
        frame = 3;
        break;
      }
      if (boardWidth == 5 && boardHeight == 6)
      {
        frame = 4;
        break;
      }
      if (boardWidth == 7 && boardHeight == 6)
      {
        frame = 5;
        break;
      }
      if (boardWidth == 6 && boardHeight == 7)
      {
        frame = 6;
        break;
      }
      if (boardWidth == 4 && boardHeight == 4)
      {
        frame = 7;
        break;
      }
      if (boardWidth == 5 && boardHeight == 4)
      {
        frame = 8;
        break;
      }
      if (boardWidth == 5 && boardHeight == 5)
      {
        frame = 9;
      }
      break;
    case 5:
      if (boardWidth == 6 && boardHeight == 6)
      {
        frame = 2;
      }
      break;
    case 6:
      if (boardWidth == 6 && boardHeight == 7)
      {
        frame = 2;
      }
      break;
    case 7:
      if (boardWidth == 4 && boardHeight == 4)
      {
        frame = 2;
        break;
      }
      if (boardWidth == 5 && boardHeight == 4)
      {
        frame = 3;
        break;
      }
      if (boardWidth == 4 && boardHeight == 5)
      {
        frame = 4;
        break;
      }
      if (boardWidth == 6 && boardHeight == 4)
      {
        frame = 5;
        break;
      }
      if (boardWidth == 4 && boardHeight == 6)
      {
        frame = 6;
        break;
      }
      if (boardWidth == 6 && boardHeight == 6)
      {
        frame = 7;
        break;
      }
      if (boardWidth == 7 && boardHeight == 6)
      {
        frame = 8;
        break;
      }
      if (boardWidth == 6 && boardHeight == 7)
      {
        frame = 9;
      }
      break;
    default:
      break;
    }
    spriteSheets[0].paintFrame(backgroundGraphics, frame, 64, 85, 0, 0, 0);
  }

  private static void drawGems(Graphics graphics)
  {
    if (hideBoard)
    {
      return;
    }
    // The clip stops sliding or swapping gems from drawing outside the board. It is reset to the
    // full 128x160 screen at the end.
    graphics.setClip(boardX, boardY, boardWidth * 16, boardHeight * 16);
    int cursorCell = cursorCol + cursorRow * 7;
    int row = 0;
    int rowStart = 0;
    while (row < boardHeight)
    {
      int col = 0;
      int cell = rowStart;
      while (col < boardWidth)
      {
        int x = boardX + cellPixelX[cell] + 8;
        int y = boardY + cellPixelY[cell] + 8;
        int redraw = 0;
        if (cellTypes[cell] == 21)
        {
          // A type-21 gem changes look every few ticks. Setting drawnType to -1 keeps
          // updateMovedCells from ever baking it into the buffer.
          drawnType[cell] = -1;
        }
        if (screenState == 14 && (cellTypes[cell] & 0xff) == highlightType && frameCounter % 4 < 2)
        {
          drawnType[cell] = -1;
          redraw = 1;
        }
        // The cursor gem is drawn animated only in state 1.
        boolean isCursor = cell == cursorCell && screenState == 1;
        if (cellDrawState[cell] == 2 || isCursor)
        {
          redraw = 1;
        }
        if (redraw != 0)
        {
          drawTileSprite(graphics, cellTypes[cell], x, y, isCursor);
          drawnType[cell] = cellTypes[cell];
        }
        drawGemEffect(graphics, cellTypes[cell], x, y);
        col++;
        cell++;
      }
      row++;
      rowStart += 7;
    }
    if (hintAnimTimer > 0)
    {
      // Two swapping gems slide towards each other and back
      int offset;
      // The offset rises and falls over 8 ticks and peaks at half a cell. Example: hintAnimTimer 4
      // gives 8, 5 gives 10, which folds to 6, and 8 gives 0.
      if ((offset = (hintAnimTimer & 7) << 1) > 8)
      {
        offset = 16 - offset;
      }
      int fromX = boardX + cellPixelX[hintFromCell];
      int fromY = boardY + cellPixelY[hintFromCell];
      int toX = boardX + cellPixelX[hintToCell];
      int toY = boardY + cellPixelY[hintToCell];
      // Clears both cells at the gems' current positions before they are drawn displaced.
      drawCellBackground(graphics, hintFromCell, fromX, fromY);
      drawCellBackground(graphics, hintToCell, toX, toY);
      if (hintHorizontal)
      {
        fromX += offset;
        toX -= offset;
      }
      else
      {
        fromY += offset;
        toY -= offset;
      }
      fromX += 8;
      toX += 8;
      fromY += 8;
      toY += 8;
      drawTileSprite(graphics, cellTypes[hintFromCell], fromX, fromY, false);
      drawGemEffect(graphics, cellTypes[hintFromCell], fromX, fromY);
      drawTileSprite(graphics, cellTypes[hintToCell], toX, toY, false);
      drawGemEffect(graphics, cellTypes[hintToCell], toX, toY);
    }
    graphics.setClip(0, 0, 128, 160);
  }

  private static void drawIndicators(Graphics graphics)
  {
    for (int slot = 0; slot < 5; slot++)
    {
      int frame;
      if (allGemsFound)
      {
        // Once all gems are found each slot shows its second frame for 2 ticks out of every 5.
        // Offsetting by slot makes the flash run along the row.
        if ((frameCounter - slot) % 5 != 0 && (frameCounter - slot) % 5 != 1)
        {
          frame = slot;
        }
        else
        {
          frame = slot + 5;
        }
      }
      else if (bonusCounts[slot] == 1)
      {
        frame = slot;
      }
      else
      {
        frame = slot + 5;
      }
      // Only slots whose frame changed are repainted.
      if (frame != indicatorFrame[slot])
      {
        indicatorFrame[slot] = frame;
        int x = slotX[slot];
        gameSprites[34].paintFrame(graphics, frame, x, 8, 0, 0, 0);
      }
    }
  }

  private static void setCursor(int col, int row)
  {
    cursorCol = col;
    cursorRow = row;
    // Pixel centre of the cell, relative to the board origin.
    cursorPixelX = columnX[cursorCol] + 8;
    cursorPixelY = rowY[cursorRow] + 8;
    cursorPixelPhase = 0;
  }

    private static void drawBoardCursor(final Graphics g) {
        int centreX = columnX[cursorCol] + 8;
        int centreY = rowY[cursorRow] + 8;
        int dx = centreX - cursorPixelX;
        int dy = centreY - cursorPixelY;
        // Eases the cursor toward the cell centre, covering 1/phase of the remaining distance per
        // frame. For example, 32 px at phase 4 moves 8. At phase 0 or 1 it jumps straight there.
        if (cursorPixelPhase > 1) {
            dx /= cursorPixelPhase;
            dy /= cursorPixelPhase;
        }
        cursorPixelX += dx;
        cursorPixelY += dy;
        if (cursorPixelPhase > 0) {
            --cursorPixelPhase;
        }
        final int x = boardX + cursorPixelX;
        final int y = boardY + cursorPixelY;
        final int cell = cursorCol + cursorRow * 7;
        if (gameMode == 5) {
            gameSprites[12].drawAnimFrame(g, 0, frameCounter / 2 % 4, x, y, 0, 0, 0);
        } else if (screenState == 0) {
            final int cellType = cellTypes[cell] & 0xFF;
            // The piece highlight is drawn only once the cursor has settled exactly on the cell
            // centre and the cell is not a current hint or flagged 0x1000.
            if (cellType >= 0 && cellType < 6 && !hideBoard && cursorPixelX == cursorCol * 16 + 8 && cursorPixelY == cursorRow * 16 + 8
                    && (hintAnimTimer <= 0 || hintFromCell != cell && hintToCell != cell) && (cellTypes[cell] & 0x1000) == 0) {
                gameSprites[40 + cellType].drawAnimFrame(g, 2, frameCounter / 2 % 4, x, y, 0, 0, 0);
            }
            gameSprites[12].drawAnimFrame(g, 0, frameCounter / 2 % 4, x, y, 0, 0, 0);
        } else if (screenState == 1) {
            gameSprites[12].drawAnimFrame(g, 1, frameCounter % 4, x - 8, y - 8, 0, 0, 0);
        } else {
            gameSprites[12].paintFrame(g, 10, x, y, 0, 0, 0);
        }
        drawGemEffect(g, cellTypes[cell], boardX + centreX, boardY + centreY);
    }

    private static void drawMeter(final Graphics g, final byte style) {
        int fullLength = 56;
        if (style == 1) {
            fullLength = 63;
        } else if (style == 2) {
            fullLength = 98;
        }
        // meterShown follows meterValue by at most 10 per frame, without overshoot. meterValue is capped at
        // 1000.
        if (meterValue > 1000) {
            meterValue = 1000;
        }
        if (meterShown < meterValue) {
            meterShown += 10;
            if (meterShown > meterValue) {
                meterShown = meterValue;
            }
        }
        if (meterShown > meterValue) {
            meterShown -= 10;
            if (meterShown < meterValue) {
                meterShown = meterValue;
            }
        }
        // This is the bar length in pixels. For example, meterShown 500 with fullLength 56 gives 28, and
        // meterEndX is then 43.
        final int barLength = meterShown * fullLength / 1000;
        meterEndX = 13 + barLength - 1 + 3;
        if (style == 0) {
            gameSprites[6].paintFrame(backgroundGraphics, 35, 64, 80, 0, 0, 0);
        } else if (style == 1) {
            gameSprites[6].paintFrame(backgroundGraphics, 20, 64, 80, 0, 0, 0);
        } else if (style == 2) {
            gameSprites[6].paintFrame(backgroundGraphics, 37, 64, 80, 0, 0, 0);
        }
        if (barLength > 0) {
            if (barLength <= 5) {
                // Short bars of 1 to 5 px use a single frame. Longer ones draw left cap, clipped
                // body and right cap.
                gameSprites[6].paintFrame(g, 24 + (barLength - 1), 13, 151, 0, 0, 0);
                return;
            }
            gameSprites[6].paintFrame(g, 22, 13, 151, 0, 0, 0);
            g.setClip(18, 151, barLength - 5, 6);
            if (style == 0) {
                gameSprites[6].paintFrame(g, 36, 13, 151, 0, 0, 0);
            } else if (style == 1) {
                gameSprites[6].paintFrame(g, 21, 13, 151, 0, 0, 0);
            } else if (style == 2) {
                gameSprites[6].paintFrame(g, 38, 13, 151, 0, 0, 0);
            }
            // This resets the clip to the full 128x160 screen, not to the clip that was set
            // before.
            g.setClip(0, 0, 128, 160);
            gameSprites[6].paintFrame(g, 23, 13 + barLength - 1, 151, 0, 0, 0);
        }
    }

    private static void drawMeterTip(final Graphics g) {
        if ((timedModes[gameMode] && timeLeft > 0 || gameMode == 8) && screenState != 8 && screenState != 7) {
            if (bonusSprites[0].isFinished()) {
                bonusSprites[0].setAnimation(0);
            } else {
                bonusSprites[0].advance();
            }
            // Effect positions are fixed point with 8 fractional bits, so 39424 is y 154. x
            // follows the meter end that drawMeter computed.
            bonusSprites[0].y = 39424;
            bonusSprites[0].x = meterEndX << 8;
            bonusSprites[0].draw(g);
        }
    }

    private static void drawEffects(final Graphics g, final int firstX, final int firstY, final int secondX, final int secondY) {
        for (int i = 0; i < 2; ++i) {
            if (effectSprites[i].isFinished()) {
                if (i % 2 == 0) {
                    effectSprites[i].x = firstX << 8;
                    effectSprites[i].y = firstY << 8;
                } else {
                    effectSprites[i].x = secondX << 8;
                    effectSprites[i].y = secondY << 8;
                }
                effectSprites[i].setAnimation(0);
            } else {
                effectSprites[i].advance();
            }
            effectSprites[i].draw(g);
        }
    }

    private static void updateSpawns(final Graphics g) {
        // Once sparkleTick passes nextSpawn, one diagonal of sparkles is spawned per call. The
        // sweep starts at the bottom-right corner, moves left along the bottom row, then up the
        // left column. After the last diagonal the timer restarts with a new delay.
        if (sparkleTick > nextSpawn) {
            if (sweepCol == -1) {
                sweepCol = boardWidth - 1;
                sweepRow = boardHeight - 1;
                spawnAt(sweepCol, sweepRow);
            } else if (sweepCol > 0) {
                for (int col = sweepCol; col < boardWidth; ++col) {
                    spawnAt(col, sweepRow);
                    --sweepRow;
                }
                --sweepCol;
                sweepRow = boardHeight - 1;
            } else {
                for (int row = sweepRow; row >= 0; --row) {
                    spawnAt(sweepCol, row);
                    ++sweepCol;
                }
                sweepCol = 0;
                if (sweepRow > 0) {
                    --sweepRow;
                } else {
                    sparkleTick = 0;
                    // The next sweep waits 196 ticks plus a multiple of 14 chosen by randomInt(3).
                    nextSpawn = 196 + randomInt(3) * 14;
                    sweepCol = -1;
                }
            }
        }
        // Time advances only while screenState is 0.
        if (screenState == 0) {
            ++sparkleTick;
        }
    }

    private static void spawnAt(final int col, final int row) {
        final int cellType = cellTypes[col + row * 7] & 0xFF;
        if (cellType >= 0 && cellType < 6 && !hideBoard) {
            final int x = boardX + columnX[col] + 8;
            final int y = boardY + rowY[row] + 8;
            addSprite(new Effect(1, new int[]{4}, gameSprites[40 + cellType], x, y));
        }
    }

    private static void animateRandomMultiplier(final Graphics g) {
        // Roughly every 43 counted ticks, one cell whose initialCells value is 256, 512 or 768 is
        // picked uniformly and gets an effect. If there are none, the counter keeps growing and
        // the pick is retried each tick.
        if (multiplierTick > 42) {
            int markerCount = 0;
            int markerIndex = -1;
            for (int j = 0, rowStart = 0; j < boardHeight; ++j, rowStart += 7) {
                for (int k = 0, cell = rowStart; k < boardWidth; ++k, ++cell) {
                    if (initialCells[cell] == 256 || initialCells[cell] == 512 || initialCells[cell] == 768) {
                        ++markerCount;
                    }
                }
            }
            if (markerCount > 0) {
                final int pick = randomInt(markerCount);
                for (int l = 0, rowStart = 0; l < boardHeight; ++l, rowStart += 7) {
                    for (int col = 0, cell = rowStart; col < boardWidth; ++col, ++cell) {
                        // The break leaves only the inner loop. Further rows cannot match because
                        // markerIndex is already past pick.
                        if ((initialCells[cell] == 256 || initialCells[cell] == 512 || initialCells[cell] == 768) && pick == ++markerIndex) {
                            addMultiplierEffect(cell);
                            multiplierTick = 0;
                            break;
                        }
                    }
                }
            }
        }
        if (screenState == 0) {
            ++multiplierTick;
        }
    }

    private static void addMultiplierEffect(final int cell) {
        final int x = boardX + columnX[cell % 7];
        final int y = boardY + rowY[cell / 7];
        addSprite(new Effect(1, new int[]{0}, gameSprites[39], x, y));
    }

    private static void drawAdventureHud(final Sprite sprite) {
        // Redraws only when the value changed. shownScore -1 means nothing is shown yet, so there is
        // no old text to erase.
        if (shownScore != currentScore) {
            if (shownScore != -1) {
                // measureTextSize puts the old text's size in Sprite.textWidth and lineHeight, which set the
                // area that gets erased.
                sprite.measureTextSize(shownScoreText);
                redrawBackgroundArea(125 - Sprite.textWidth, 2, Sprite.textWidth, Sprite.lineHeight);
            }
            final int previousPalette = sprite.currentPalette;
            shownScoreText = formatMoney(currentScore);
            sprite.drawText(backgroundGraphics, shownScoreText, 125, 2, Graphics.TOP | Graphics.RIGHT);
            final String s;
            if (!(s = getText(72) + " " + Integer.toString(levelIndex + 1)).equals(stageText)) {
                if (shownScore != -1) {
                    sprite.measureTextSize(stageText);
                    redrawBackgroundArea(3, 0, Sprite.textWidth, Sprite.lineHeight);
                }
                stageText = s;
                sprite.drawText(backgroundGraphics, stageText, 3, 2, Graphics.TOP | Graphics.LEFT);
                sprite.setPalette(0);
                sprite.drawText(backgroundGraphics, formatMoney(stageScoreTargets[adventureStage + 1]), 121, 160, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (shownScore == -1) {
                sprite.drawText(backgroundGraphics, stageText, 3, 2, Graphics.TOP | Graphics.LEFT);
                sprite.setPalette(0);
                sprite.drawText(backgroundGraphics, formatMoney(stageScoreTargets[adventureStage + 1]), 121, 160, Graphics.BOTTOM | Graphics.RIGHT);
            }
            shownScore = currentScore;
            sprite.setPalette(previousPalette);
        }
    }

    private static void drawPieceCount() {
        if (drawnPairedCells != pairedCells) {
            // Shows paired over total, where total = remaining + paired.
            final String string = pairedCells + "/" + (remainingCells + pairedCells);
            if (drawnPairedCells != -1) {
                buttonFont.measureTextSize(pieceCountText);
                gameSprites[7].paintFrame(backgroundGraphics, 7, 64, 80, 0, 0, 0);
            }
            pieceCountText = string;
            buttonFont.drawText(backgroundGraphics, pieceCountText, 2, 0, Graphics.TOP | Graphics.LEFT);
            drawnPairedCells = pairedCells;
        }
    }

    // Repaints the background inside the given rectangle, keeping the current clip.
    private static void redrawBackgroundArea(final int x, final int y, final int width, final int height) {
        final int clipX = backgroundGraphics.getClipX();
        final int clipY = backgroundGraphics.getClipY();
        final int clipWidth = backgroundGraphics.getClipWidth();
        final int clipHeight = backgroundGraphics.getClipHeight();
        backgroundGraphics.setClip(x, y, width, height);
        gameSprites[1].paintFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
        drawInGameBackground();
        backgroundGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawScore() {
        if (currentScore != shownScore) {
            if (shownScore != -1) {
                buttonFont.measureTextSize(shownScoreText);
                // At gameMode 8 the value sits top-left instead of bottom-right.
                if (gameMode == 8) {
                    redrawBackgroundArea(3, 0, Sprite.textWidth, Sprite.lineHeight);
                } else {
                    redrawBackgroundArea(126 - Sprite.textWidth, 160 - Sprite.lineHeight, Sprite.textWidth, Sprite.lineHeight + 1);
                }
            }
            shownScoreText = formatMoney(currentScore);
            if (gameMode == 8) {
                buttonFont.drawText(backgroundGraphics, shownScoreText, 3, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                buttonFont.drawText(backgroundGraphics, shownScoreText, 126, 160, Graphics.BOTTOM | Graphics.RIGHT);
            }
            shownScore = currentScore;
        }
    }

    public static void resetText() {
        textPos = 0;
        // -1 means no text window has been chosen yet.
        textStart = -1;
        textEnd = -1;
        textPause = 0;
    }

    // Draws the text centred on x and overdraws a highlighted window of up to maxChars characters.
    public static void drawTypewriterText(final Graphics graphics, final Sprite sprite, final String s, int x, final int y, final int maxChars, final boolean b) {
        // After resetText this picks the first window [0, maxChars). Later calls move the window
        // forward by maxChars. With b false the state goes back to -1 once the window is past the
        // end, so the cycle restarts. With b true it stays at the end.
        if (textPos < maxChars && textEnd != s.length()) {
            textStart = 0;
            textEnd = findTextEnd(s, textStart, maxChars);
            textPos = maxChars;
        } else if (textEnd < s.length()) {
            textStart = textEnd;
            textEnd = findTextEnd(s, textStart, maxChars);
        } else {
            textStart = textEnd;
            textPos = 0;
        }
        sprite.measureTextSize(s);
        // measureTextSize(s) leaves the width of s in Sprite.textWidth, so this centres the line on x.
        x -= Sprite.textWidth >> 1;
        // With b set, the full line is drawn only for the first 30 calls; after that only the
        // highlighted window shows. textPause is reset only by resetText.
        if (!b || textPause < 30) {
            sprite.drawText(graphics, s, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (textEnd - textStart != 0) {
            final String window = s.substring(textStart, textEnd);
            final String prefix;
            if (!(prefix = s.substring(0, textStart)).equals("")) {
                sprite.measureTextSize(prefix);
                // Moves the window's x past the already shown prefix, less one pixel of overlap.
                x += Sprite.textWidth - 1;
            }
            sprite.drawText(graphics, window, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (!b) {
            textPos = 0;
            textStart = -1;
            textEnd = -1;
        }
        ++textPause;
    }

    private static int findTextEnd(final String s, int pos, int maxChars) {
        // Returns min(pos + maxChars, s.length()). For example, s "HELLO", pos 3, maxChars 4 gives 5.
        for (; pos < s.length() && maxChars > 0; maxChars--, pos++) {}
        return pos;
    }

    private static void computeCombos() {
        for (int i = 0; i < 49; ++i) {
            comboMarks[i] = 0;
        }
        comboCount = 0;
        matchedTotal = 0;
        groupCount = 0;
        for (int j = 0, rowStart = 0; j < boardHeight; ++j, rowStart += 7) {
            for (int k = 0, cell = rowStart; k < boardWidth; ++k, ++cell) {
                if (comboMarks[cell] == 0 && formsCombo(k, j)) {
                    // A cell whose mark is already nonzero is skipped, so a group that was scored
                    // is not counted again from another of its cells.
                    comboCount += groupsFound;
                    matchedTotal += matchedCells;
                    for (int l = 0; l < 49; ++l) {
                        comboMarks[l] += cellTimers[l];
                    }
                }
            }
        }
        // A mismatch is only printed; the scores are kept. groupCount is then set to -1.
        if (groupCount != comboCount) {
            System.out.println("ERROR: _combo=" + comboCount + " _combo_index=" + groupCount);
        }
        groupCount = -1;
    }

    private static boolean updateCells(final int speed) {
        boolean b = false;
        for (int i = 0, rowStart = 0; i < boardHeight; ++i, rowStart += 7) {
            for (int j = 0, cell = rowStart; j < boardWidth; ++j, ++cell) {
                // A cell waits out its fallDelay before moving. The return value is true while
                // anything is still waiting or moving.
                if (fallDelay[cell] > 0) {
                    --fallDelay[cell];
                    b = true;
                } else {
                    final int pixelX = cellPixelX[cell];
                    final int target = cellTargetX[cell];
                    if (pixelX != target) {
                        // Steps by speed and snaps once closer than speed. For example, 0 toward 20 with speed
                        // 8 goes 8, 16, then 20. speed must be positive or nothing settles.
                        if (Math.abs(pixelX - target) < speed) {
                            cellPixelX[cell] = target;
                        } else {
                            b = true;
                            if (pixelX < target) {
                                cellPixelX[cell] += speed;
                            } else {
                                cellPixelX[cell] -= speed;
                            }
                        }
                    }
                    final int pixelY = cellPixelY[cell];
                    final int target2 = cellTargetY[cell];
                    if (pixelY != target2) {
                        if (Math.abs(pixelY - target2) < speed) {
                            cellPixelY[cell] = target2;
                        } else {
                            b = true;
                            if (pixelY < target2) {
                                cellPixelY[cell] += speed;
                            } else {
                                cellPixelY[cell] -= speed;
                            }
                        }
                    }
                }
            }
        }
        return b;
    }

    private static boolean easeCells(final int snapDistance) {
        boolean stillMoving = false;
        for (int i = 0, rowStart = 0; i < boardHeight; ++i, rowStart += 7) {
            for (int j = 0, cell = rowStart; j < boardWidth; ++j, ++cell) {
                if (fallDelay[cell] > 0) {
                    --fallDelay[cell];
                    stillMoving = true;
                } else {
                    int x = cellPixelX[cell];
                    final int targetX = cellTargetX[cell];
                    if (x != targetX) {
                        if (Math.abs(x - targetX) < snapDistance) {
                            x = targetX;
                        } else {
                            stillMoving = true;
                        }
                        // Moves halfway to the target on each call and snaps once within
                        // snapDistance. For example, 0 toward 32 with snapDistance 4 goes 16, 24,
                        // 28, 30, then 32.
                        cellPixelX[cell] = (x + targetX) / 2;
                    }
                    int y = cellPixelY[cell];
                    final int targetY = cellTargetY[cell];
                    if (y != targetY) {
                        if (Math.abs(y - targetY) < snapDistance) {
                            y = targetY;
                        } else {
                            stillMoving = true;
                        }
                        // snapDistance must be at least 2 for this to settle. With snapDistance 1,
                        // a value of 31 moving toward 32 halves to (31 + 32) / 2 = 31 and never
                        // arrives.
                        cellPixelY[cell] = (y + targetY) / 2;
                    }
                }
            }
        }
        return stillMoving;
    }

    private static void applyGravity() {
        moveDirection = 4;
        for (int i = 0; i < 7; ++i) {
            gravityColumn(moveDirection, i, 6, true);
        }
    }

    /**
     * Swaps the cell with its neighbour in direction 1 left, 2 right, 3 up or 4 down. It fails at
     * the board edge or when the neighbour's low byte is 26. Any other direction returns true with
     * no change.
     */
    private static boolean moveCell(final int dir, final int col, final int row, final boolean animate) {
        final int cell = col + row * 7;
        final int value = cellTypes[cell];
        switch (dir) {
            case 1: {
                if (col == 0) {
                    return false;
                }
                final int neighbour = cell - 1;
                if (!isNotWall(cellTypes[neighbour])) {
                    return false;
                }
                cellTypes[cell] = cellTypes[neighbour];
                cellTypes[neighbour] = value;
                if (animate) {
                    // Offsets both slots by one cell (16 px) toward where their new content came
                    // from, so the move animation slides them into place.
                    cellPixelX[cell] -= 16;
                    cellPixelX[neighbour] += 16;
                }
                break;
            }
            case 2: {
                if (col == boardWidth - 1) {
                    return false;
                }
                final int neighbour = cell + 1;
                if (!isNotWall(cellTypes[neighbour])) {
                    return false;
                }
                cellTypes[cell] = cellTypes[neighbour];
                cellTypes[neighbour] = value;
                if (animate) {
                    cellPixelX[cell] += 16;
                    cellPixelX[neighbour] -= 16;
                }
                break;
            }
            case 3: {
                if (row == 0) {
                    return false;
                }
                final int neighbour = cell - 7;
                if (!isNotWall(cellTypes[neighbour])) {
                    return false;
                }
                cellTypes[cell] = cellTypes[neighbour];
                cellTypes[neighbour] = value;
                if (animate) {
                    cellPixelY[cell] -= 16;
                    cellPixelY[neighbour] += 16;
                }
                break;
            }
            case 4: {
                if (row == boardHeight - 1) {
                    return false;
                }
                final int neighbour = cell + 7;
                if (!isNotWall(cellTypes[neighbour])) {
                    return false;
                }
                cellTypes[cell] = cellTypes[neighbour];
                cellTypes[neighbour] = value;
                if (animate) {
                    cellPixelY[cell] += 16;
                    cellPixelY[neighbour] -= 16;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Compares the whole value, so a 26 with flag bits set is not a blocker here, though isNotWall
     * still treats it as a wall.
     */
    private static boolean isBlocker(final int value) {
        if (value == 26) {
            return true;
        }
        return false;
    }

    private static boolean isNotWall(final int value) {
        if ((value & 0xFF) != 26) {
            return true;
        }
        return false;
    }

    /**
     * Keeps typeCounts in step for types 0 to 5. Changing cellTypes directly would let the counts
     * drift.
     */
    private static void setCellType(final int cell, final int type) {
        final int oldType;
        if ((oldType = cellTypes[cell] & 0xFF) < 6) {
            --typeCounts[oldType];
        }
        cellTypes[cell] = type;
        final int newType;
        if ((newType = cellTypes[cell] & 0xFF) < 6) {
            ++typeCounts[newType];
        }
    }

    // Lets the cells of a column fall into empty slots (25) and refills the top.
    private static void gravityColumn(final int dir, final int col, final int startRow, final boolean animate) {
        int refill = 1;
        // gameMode 4 and 9 turn off refilling from the top.
        if (gameMode == 4 || gameMode == 9) {
            refill = 0;
        }
        int emptyRow = -1;
        switch (dir) {
            case 4:
                for (int row = startRow; row >= 0; row--) {
                    int value;
                    if (!isBlocker(value = cellTypes[col + row * 7])) {
                        if (value == 25) {
                            emptyRow = row;
                            int nextValue;
                            for (; row >= 0 && ((nextValue = cellTypes[col + row * 7]) == 25 || isBlocker(nextValue)); row--) {}
                            row++;
                        } else if (emptyRow != -1) {
                            cellTypes[col + emptyRow * 7] = cellTypes[col + row * 7];
                            cellTypes[col + row * 7] = 25;
                            if (animate) {
                                // The destination starts drawn at the source row (row < emptyRow,
                                // so this is negative) and falls from there.
                                cellPixelY[col + emptyRow * 7] += 16 * (row - emptyRow);
                                cellPixelY[col + row * 7] = row * 16;
                            }
                            emptyRow--;
                            for (; emptyRow >= 0 && isBlocker(cellTypes[col + emptyRow * 7]); emptyRow--) {}
                            int nextValue;
                            for (; row >= 0 && ((nextValue = cellTypes[col + row * 7]) == 25 || isBlocker(nextValue)); row--) {}
                            row++;
                        }
                    }
                }
                // Refill cells are stacked above the board. For emptyRow 2, rows 2, 1 and 0 start
                // at y -16, -32 and -48.
                if (animate && emptyRow != -1) {
                    if (refill != 0) {
                        for (int k = emptyRow; k >= 0; --k) {
                            final int cell = col + k * 7;
                            if (!isBlocker(cellTypes[cell])) {
                                setCellType(cell, chooseType(col, k));
                                cellPixelX[cell] = col * 16;
                                cellPixelY[cell] = (-1 - emptyRow + k) * 16;
                            }
                        }
                        int delay = 0;
                        // Staggers the falls from the bottom up. The first moving cell gets 0
                        // extra delay, the next 1, and so on.
                        for (int l = boardHeight - 1; l >= 0; --l) {
                            final int cell = col + l * 7;
                            if (cellPixelY[cell] != cellTargetY[cell]) {
                                fallDelay[cell] += delay;
                                ++delay;
                            }
                        }
                        break;
                    }
                    cellTypes[col + emptyRow * 7] = 25;
                }
                break;
            default:
                break;
        }
    }

    private static boolean hasMatchAt(final int col, final int row) {
        final int cell = col + row * 7;
        final int type;
        // True if the cell is in a horizontal or vertical run of at least 3 of the same low-byte
        // type, counting itself. For example, A A [A] B in a row is a run of 3. Neighbours compare
        // on the low byte only, so higher flag bits are ignored.
        if ((type = cellTypes[cell] & 0xFF) != 25 && (type & 0x80) == 0 && type != 21 && !isBlocker(type)) {
            int horizontalRun = 1;
            for (int x = col - 1, left = cell - 1; x >= 0 && (cellTypes[left] & 0xFF) == type; --x, --left) {
                ++horizontalRun;
            }
            for (int x = col + 1, right = cell + 1; x < 7 && (cellTypes[right] & 0xFF) == type; ++x, ++right) {
                ++horizontalRun;
            }
            if (horizontalRun >= 3) {
                return true;
            }
            int verticalRun = 1;
            for (int y = row - 1, above = cell - 7; y >= 0 && (cellTypes[above] & 0xFF) == type; --y, above -= 7) {
                ++verticalRun;
            }
            for (int y = row + 1, below = cell + 7; y < 7 && (cellTypes[below] & 0xFF) == type; ++y, below += 7) {
                ++verticalRun;
            }
            if (verticalRun >= 3) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean formsCombo(final int col, final int row) {
        final int type;
        // Cells that are empty (25), flagged 0x80, type 21 or a blocker never start a combo.
        // hasMatchAt uses the same rule.
        if ((type = cellTypes[col + row * 7] & 0xFF) != 25 && (type & 0x80) == 0 && type != 21 && !isBlocker(type)) {
            for (int i = 0; i < 49; ++i) {
                cellTimers[i] = 0;
            }
            matchedCells = 0;
            groupsFound = 0;
            // cellTimers, matchedCells and groupsFound are left as markCell set them; computeCombos
            // reads them straight after this returns.
            markCell(col, row);
            if (groupsFound > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Marks horizontal and vertical runs of three or more equal cells through (col, row).
    private static void markCell(int col, int row) {
        if (col < 0 || col >= 7 || row < 0 || row >= 7) {
            return;
        }
        int cell = col + (row * 7);
        int type = cellTypes[cell] & 255;
        if ((cellTimers[cell] & 1) == 0) {
            int left = col;
            // The bounds test comes first in each scan, so the short-circuit never reads outside
            // the row or column.
            while (left >= 0 && type == (cellTypes[left + (row * 7)] & 255)) {
                left--;
            }
            int right = col;
            while (right < 7 && type == (cellTypes[right + (row * 7)] & 255)) {
                right++;
            }
            // A run counts once it spans at least three cells. left and right stop one past each
            // end, so left = 1 and right = 5 means cells 2 to 4, a size of 3.
            if (right - left > 3) {
                for (int x = left + 1; x < right; x++) {
                    cellTimers[x + (row * 7)] = cellTimers[x + (row * 7)] | 1;
                }
                // matchedCells and groupsFound only grow here, so the caller must reset them before
                // a new check.
                matchedCells += (right - left) - 1;
                groupsFound++;
                // Recording is off while groupCount is negative. Otherwise groupStarts, groupDirs
                // and groupSizes must have room for every run found.
                if (groupCount >= 0) {
                    // A group is stored as its first cell index, a direction (2 across, 4 down)
                    // and its length. Stepping by 1 or 7 from the start walks the run.
                    groupStarts[groupCount] = left + (row * 7) + 1;
                    groupDirs[groupCount] = 2;
                    groupSizes[groupCount] = (right - left) - 1;
                    groupCount++;
                }
            }
        }
        // Mask 3 includes bit 1, which the horizontal pass may have just set on this cell. After a
        // horizontal run through it, the vertical scan is skipped in this call.
        if ((cellTimers[cell] & 3) == 0) {
            int top = row;
            while (top >= 0 && type == (cellTypes[col + (top * 7)] & 255)) {
                top--;
            }
            int bottom = row;
            while (bottom < 7 && type == (cellTypes[col + (bottom * 7)] & 255)) {
                bottom++;
            }
            if (bottom - top > 3) {
                for (int y = top + 1; y < bottom; y++) {
                    cellTimers[col + (y * 7)] = cellTimers[col + (y * 7)] | 1;
                }
                matchedCells += (bottom - top) - 1;
                groupsFound++;
                if (groupCount >= 0) {
                    groupStarts[groupCount] = col + ((top + 1) * 7);
                    groupDirs[groupCount] = 4;
                    groupSizes[groupCount] = (bottom - top) - 1;
                    groupCount++;
                }
            }
        }
    }

    /**
     * The neighbor must hold a plain color 0 to 5 and differ from the flagged cell's value minus
     * 128.
     */
    private static boolean isSwappable(int flaggedValue, int neighbour) {
        return cellTypes[neighbour] >= 0 && cellTypes[neighbour] < 6 && cellTypes[neighbour] != flaggedValue - 128;
    }

    // Counts the possible moves on the board and marks the cells that can be swapped.
    private static void countMoves() {
        moveCount = 0;
        for (int i = 0; i < 49; i++) {
            cellMarks[i] = 0;
        }
        int cell = -1;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                cell++;
                // A cell with bit 128 scores one move per neighbor that isSwappable accepts. Left
                // and up are limited by the grid edge, right and down by boardWidth and
                // boardHeight.
                if ((cellTypes[cell] & 128) != 0) {
                    if (col > 0 && isSwappable(cellTypes[cell], cell - 1)) {
                        moveCount++;
                    }
                    if (col < boardWidth - 1 && isSwappable(cellTypes[cell], cell + 1)) {
                        moveCount++;
                    }
                    if (row > 0 && isSwappable(cellTypes[cell], cell - 7)) {
                        moveCount++;
                    }
                    if (row < boardHeight - 1 && isSwappable(cellTypes[cell], cell + 7)) {
                        moveCount++;
                    }
                }
                // A cell of type 21 counts as a move on its own.
                if (cellTypes[cell] == 21) {
                    moveCount++;
                }
                // Trial swap with the right neighbor. If either cell then matches, the left cell
                // gets bit 2 and the right cell bit 1. Vertical trials below use 8 for the upper
                // cell and 4 for the lower, so each bit names a direction the cell can move.
                if (col != 6 && isNotWall(cellTypes[cell]) && isNotWall(cellTypes[cell + 1])) {
                    int saved = cellTypes[cell];
                    cellTypes[cell] = cellTypes[cell + 1];
                    cellTypes[cell + 1] = saved;
                    if (hasMatchAt(col, row) || hasMatchAt(col + 1, row)) {
                        cellMarks[cell] = cellMarks[cell] | 2;
                        cellMarks[cell + 1] = cellMarks[cell + 1] | 1;
                        // Every working swap adds 2, one per marked cell, so moveCount is not a
                        // number of distinct swaps. generateBoard only tests it against zero.
                        moveCount += 2;
                    }
                    // The left slot now holds the original right value. The board has to be
                    // restored before the next cell is tried, because later trials and hasMatchAt
                    // read cellTypes.
                    cellTypes[cell + 1] = cellTypes[cell];
                    cellTypes[cell] = saved;
                }
            }
        }
        int upperCell = -1;
        // Rows stop at 5, so upperCell + 7 never goes past 48, the last cell.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                upperCell++;
                if (isNotWall(cellTypes[upperCell]) && isNotWall(cellTypes[upperCell + 7])) {
                    int saved = cellTypes[upperCell];
                    cellTypes[upperCell] = cellTypes[upperCell + 7];
                    cellTypes[upperCell + 7] = saved;
                    if (hasMatchAt(col, row) || hasMatchAt(col, row + 1)) {
                        cellMarks[upperCell] = cellMarks[upperCell] | 8;
                        cellMarks[upperCell + 7] = cellMarks[upperCell + 7] | 4;
                        moveCount += 2;
                    }
                    cellTypes[upperCell + 7] = cellTypes[upperCell];
                    cellTypes[upperCell] = saved;
                }
            }
        }
        movesCounted = true;
    }

    private static void openTutorial() {
        tutorialShown = true;
        pushState();
        setScreen(7);
        phase = 0;
        blitPending = -1;
        rebuildPending = -1;
    }

    private static void updateTutorial() {
        // Only a released key inside mask 81952 closes the tutorial and loads the world map.
        // Any other key just requests a screen redraw.
        if ((keyMask & 81952) != 0) {
            skipMenuMusic = true;
            popState();
            blitPending = -1;
            rebuildPending = -1;
            clearInput(0);
            screenStep = -2;
            stopAllSounds();
            setScreen(23);
            loadProgress = 0;
            rebuildPending = -1;
            skipMenuMusic = false;
            return;
        }
        blitPending = -1;
    }

    private static void drawTutorial(Graphics graphics) {
        // A nonzero flag requests a redraw. Each flag is cleared before drawing, so a request made
        // during drawing is served on the next pass.
        if (rebuildPending != 0) {
            rebuildPending = 0;
            drawScreenBackground();
            drawHowToPlay(backgroundGraphics, true);
            drawFooter();
            drawSoftKeys(backgroundGraphics, 65, 60);
        }
        if (blitPending != 0) {
            blitPending = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawHowToPlay(graphics, false);
        }
    }

    private static void drawHowToPlay(Graphics graphics, boolean backgroundPass) {
        if (backgroundPass) {
            // Resets the how-to-play animation to its first frame.
            helpAnimFrame = 0;
            String message = getText(121);
            String title = currentScreen == 7 ? getText(56) : getText(titleIndex);
            // Screen 7 shows text 56 and passes -1 for both counts; other screens show titleIndex
            // with selectedIndex + 1 and itemCount.
            drawPopupBoxImpl(80, 126, smallFont, title, smallFont, message, 124, 5, null, -1, false, 66, 7, currentScreen != 7, currentScreen != 7 ? selectedIndex + 1 : -1, currentScreen != 7 ? itemCount : -1, true);
            return;
        }
        // Each frame of the how-to-play animation is a count followed by four bytes per sprite.
        int frameStart = 0;
        for (int frame = 0; frame < helpAnimFrame; frame++) {
            // Each frame in helpAnim is a count n followed by n groups of four bytes: sprite
            // offset from 40, sprite frame, x, y. Reaching frame k means walking all earlier
            // frames from the start.
            frameStart += 1 + (4 * helpAnim[frameStart]);
        }
        int pos = frameStart + 1;
        byte count = helpAnim[frameStart];
        for (int i = 0; i < count; i++) {
            int framePos = pos + 1;
            byte spriteOffset = helpAnim[pos];
            int xPos = framePos + 1;
            byte spriteFrame = helpAnim[framePos];
            int yPos = xPos + 1;
            pos = yPos + 1;
            // Offsets are scaled by 16/100 with integer division, so an x byte of 50 draws at 64 +
            // 8 = 72. Bytes are signed, so values above 127 read as negative.
            gameSprites[40 + spriteOffset].paintFrame(graphics, spriteFrame, 64 + helpAnim[xPos] * 16 / 100, lastBoxTop + 7 + 33 + helpAnim[yPos] * 16 / 100, 0, 0, 0);
        }
        // The animation advances every second frame and wraps to frame 0 after the frame whose
        // data ends the array.
        if (frameCounter % 2 == 0) {
            if (pos >= helpAnim.length) {
                helpAnimFrame = 0;
            } else {
                helpAnimFrame++;
            }
        }
    }

    private static void loadAndStartStage() {
        setPostLoadStep(4);
        setScreen(21);
    }

    private static void loadClassicStage() {
        classicStage = -1;
        if (classicDone[14] == 1) {
            classicDone[14] = 0;
        }
        do {
            classicStage++;
        } while (classicStage < 14 && classicDone[classicStage] == 1);
        levelIndex = classicStage;
        timeLeft = 120;
        int stage = classicStage;
        openResourceFile("/d" + 8, true);
        byte[] levelData = readResource(stage, false);
        closeResourceFile();
        // Level data starts with width, height and colorCount, then one byte per cell, row by row.
        boardWidth = levelData[0];
        boardHeight = levelData[1];
        setCursor(boardWidth / 2, boardHeight / 2);
        colorCount = levelData[2];
        int pos = 3;
        for (int row = 0; row < boardHeight; row++) {
            for (int col = 0; col < boardWidth; col++) {
                // Cells use a stride of 7 whatever the width. Cells outside the loaded area keep
                // the -1 that startGame wrote.
                int cell = col + (row * 7);
                initialCells[cell] = levelData[pos] & 255;
                pos++;
                // Codes 5, 6 and 7 become 256, 512 and 768, the same values placeSpecials places.
                if (initialCells[cell] == 5) {
                    initialCells[cell] = 256;
                }
                if (initialCells[cell] == 6) {
                    initialCells[cell] = 512;
                }
                if (initialCells[cell] == 7) {
                    initialCells[cell] = 768;
                }
                // The byte was masked with 255, so a stored -1 arrives as 255 and is turned back
                // into -1.
                if (initialCells[cell] == 255) {
                    initialCells[cell] = -1;
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            bonusCounts[i] = 0;
            indicatorFrame[i] = -1;
        }
        generateBoard();
    }

    private static void loadBonusStage() {
        int stage = adventureStage;
        openResourceFile("/d" + 9, true);
        byte[] levelData = readResource(stage, false);
        closeResourceFile();
        boardWidth = levelData[0];
        boardHeight = levelData[1];
        setCursor(boardWidth / 2, boardHeight / 2);
        colorCount = levelData[2];
        int pos = 3;
        for (int row = 0; row < boardHeight; row++) {
            for (int col = 0; col < boardWidth; col++) {
                int cell = col + (row * 7);
                initialCells[cell] = levelData[pos] & 255;
                pos++;
                if (initialCells[cell] == 5) {
                    initialCells[cell] = 256;
                }
                if (initialCells[cell] == 6) {
                    initialCells[cell] = 512;
                }
                if (initialCells[cell] == 7) {
                    initialCells[cell] = 768;
                }
                if (initialCells[cell] == 255) {
                    initialCells[cell] = -1;
                }
            }
        }
        generateBoard();
    }

    private static void placeSpecials() {
        int firstCell = randomInt(boardWidth) + (randomInt(boardHeight) * 7);
        // Each of the three specials goes only onto a cell that is still -1. A level gets zero to
        // three of them, never two on one cell.
        if (initialCells[firstCell] == -1) {
            initialCells[firstCell] = 256;
        }
        int secondCell = randomInt(boardWidth) + (randomInt(boardHeight) * 7);
        if (initialCells[secondCell] == -1) {
            initialCells[secondCell] = 512;
        }
        int thirdCell = randomInt(boardWidth) + (randomInt(boardHeight) * 7);
        if (initialCells[thirdCell] == -1) {
            initialCells[thirdCell] = 768;
        }
    }

    /* Stops the music when a new game starts */
    private static void stopMusic(boolean stop) {
        if (stop) {
            stopAllSounds();
        }
    }

    private static void startGame() {
        for (int color = 0; color < 6; color++) {
            colorOrder[color] = color;
        }
        // 100 random swaps permute colors 0 to 5. generateBoard draws only from the first
        // colorCount entries, so with fewer colors the shuffle decides which ones appear.
        for (int i = 0; i < 100; i++) {
            int first = randomInt(6);
            int second = randomInt(6);
            int saved = colorOrder[first];
            colorOrder[first] = colorOrder[second];
            colorOrder[second] = saved;
        }
        stopAllSounds();
        System.gc();
        if (gameMode != 5 && boardBackground != null) {
            boardBackground = null;
        }
        inputLock = 0;
        keysHeld = 0;
        pickedCell = -1;
        targetCell = -1;
        stopMusic(true);
        blitPending = -1;
        rebuildPending = -1;
        shownScore = -1;
        popupIconY = -1;
        currentScore = 0;
        sweepCol = -1;
        sweepRow = -1;
        sparkleTick = 0;
        nextSpawn = 196 + randomInt(3) * 14;
        multiplierTick = 0;
        lastPoints = 0;
        movedThisLevel = false;
        countTiles();
        levelWon = false;
        allGemsFound = false;
        boardWidth = 7;
        boardHeight = 7;
        setCursor(boardWidth / 2, boardHeight / 2);
        cursorVisible = true;
        levelFrames = 0;
        playTimeFrames = 0;
        timeStepFrames = 0;
        timeAccelerates = true;
        timeStepLength = 12;
        movesMade = 0;
        levelStartTime = playTime;
        loadIndex = 0;
        foundItem = -1;
        unlockedWorld = -1;
        reachedMilestone = -1;
        unlockedModeTextId = -1;
        hideBoard = false;
        resetPending = false;
        meterShown = 1000;
        meterValue = 1000;
        levelFrames = 0;
        colorCount = 6;
        phase = 0;
        setPlayState(0);
        clearSprites();
        // The mode loaders below rely on initialCells being all -1 before they write into it.
        for (int i4 = 0; i4 < 49; i4++) {
            initialCells[i4] = -1;
        }
        switch (gameMode) {
            case 0:
                loadClassicStage();
                break;
            case 1:
                timeLeft = 120;
                scoreStage = -1;
                if (scoreDone[14] == 1) {
                    scoreDone[14] = 0;
                }
                do {
                    scoreStage++;
                } while (scoreStage < 14 && scoreDone[scoreStage] == 1);
                levelIndex = scoreStage;
                targetScore = scoreGoals[scoreStage];
                meterShown = 1000;
                meterValue = 1000;
                generateBoard();
                placeSpecials();
                break;
            case 2:
                tilesStage = -1;
                if (tilesDone[14] == 1) {
                    tilesDone[14] = 0;
                }
                do {
                    tilesStage++;
                } while (tilesStage < 14 && tilesDone[tilesStage] == 1);
                levelIndex = tilesStage;
                timeLeft = 120;
                colorCount = 4;
                boardWidth = 7;
                boardHeight = 7;
                switch (tilesStage) {
                    case 0:
                        boardWidth = 4;
                        boardHeight = 4;
                        break;
                    case 1:
                        boardWidth = 5;
                        boardHeight = 4;
                        break;
                    case 2:
                        boardWidth = 5;
                        boardHeight = 5;
                        break;
                    case 3:
                        boardWidth = 6;
                        boardHeight = 5;
                        break;
                    case 4:
                        boardWidth = 5;
                        boardHeight = 6;
                        break;
                    case 5:
                        boardWidth = 6;
                        boardHeight = 6;
                        break;
                    case 6:
                        boardWidth = 6;
                        boardHeight = 5;
                        colorCount = 5;
                        break;
                    case 7:
                        boardWidth = 5;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 8:
                        boardWidth = 6;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 9:
                        boardWidth = 7;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 10:
                        boardWidth = 6;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 11:
                        boardWidth = 7;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 12:
                        boardWidth = 6;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 13:
                        boardWidth = 7;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 14:
                        boardWidth = 7;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    default:
                        break;
                }
                setCursor(boardWidth / 2, boardHeight / 2);
                // For example, stage 3 gives a 6 by 5 board and 30 tiles to clear.
                tilesToClear = boardWidth * boardHeight;
                tilesCleared = 0;
                shownCount = 0;
                generateBoard();
                placeSpecials();
                cursorVisible = true;
                barFrame = 0;
                break;
            case 3:
                colorsStage = -1;
                if (colorsDone[14] == 1) {
                    colorsDone[14] = 0;
                }
                do {
                    colorsStage++;
                } while (colorsStage < 14 && colorsDone[colorsStage] == 1);
                levelIndex = colorsStage;
                timeLeft = 120;
                generateBoard();
                placeSpecials();
                cursorVisible = true;
                // Drawn from the same first colorCount entries of colorOrder that generateBoard uses,
                // so the target is a color that can appear on the board.
                targetColor = colorOrder[randomInt(colorCount)];
                collectGoal = collectGoals[colorsStage];
                collectedShown = 0;
                barFrame = 0;
                break;
            case 4:
                loadPuzzleStage();
                setCursor(boardWidth / 2, boardHeight / 2);
                cursorVisible = false;
                break;
            case 5:
                setPlayState(35);
                restartMemoryLevel();
                timeAccelerates = false;
                break;
            case 6: {
                timeLeft = 120;
                generateBoard();
                int col = 1 + randomInt(boardWidth - 2);
                int row = 1 + randomInt(boardHeight - 2);
                // Written after generateBoard, which reads initialCells only for 26, so the
                // treasure does not shape the generated colors.
                initialCells[col + (row * 7)] = 30;
                treasureIndex = -1;
                if (treasuresFound[14] == 1) {
                    treasuresFound[14] = 0;
                }
                do {
                    treasureIndex++;
                } while (treasureIndex < 14 && treasuresFound[treasureIndex] == 1);
                levelIndex = treasureIndex;
                break;
            }
            case 7:
                generateBoard();
                placeSpecials();
                break;
            case 8:
                currentScore = 0;
                // stageTimeLimits is indexed one past adventureStage, so it needs an entry at
                // adventureStage + 1.
                timeLeft = stageTimeLimits[adventureStage + 1];
                loadBonusStage();
                cursorVisible = true;
                break;
            default:
                break;
        }
        levelGroupCount = 0;
        levelMultiGroupClears = 0;
        levelDeepestChain = 0;
        levelMostGroups = 0;
        clearInput(0);
        // State 35, set by mode 5, skips the intro placement.
        if (screenState != 35) {
            if (levelIndex <= 4) {
                // Cells fall in from above, lower rows and random columns starting later.
                int cell = 0;
                for (int row = 0; row < boardHeight; row++) {
                    // Rows wait 2 * (boardHeight - row) steps. On a 7-row board the top row waits
                    // 14 and the bottom row 2, so lower rows start first.
                    int delay = 2 * (boardHeight - row);
                    int col = 0;
                    while (col < 7) {
                        cellPixelY[cell] = -16;
                        fallDelay[cell] = delay;
                        col++;
                        cell++;
                    }
                }
                for (int col = 0; col < 7; col++) {
                    // One random extra height per column, applied to all its rows, so each column
                    // falls as a block.
                    int offset = randomInt(16);
                    for (int row = 0; row < boardHeight; row++) {
                        cellPixelY[col + row * 7] -= offset;
                    }
                }
            } else {
                setupTileLayout(2 * randomInt(12));
                // Current and target positions trade places for all 49 cells. Each cell starts at
                // what cellTargetX and cellTargetY held and heads for where it stood.
                for (int cell = 0; cell < 49; cell++) {
                    int x = cellPixelX[cell];
                    cellPixelX[cell] = cellTargetX[cell];
                    cellTargetX[cell] = x;
                    int y = cellPixelY[cell];
                    cellPixelY[cell] = cellTargetY[cell];
                    cellTargetY[cell] = y;
                }
            }
        }
        // Taken after the mode switch, so it records the time the mode set. Modes that set none
        // keep the earlier timeLeft.
        timeLimit = timeLeft;
        resumeState = screenState;
        shownWidth = boardWidth;
        shownHeight = boardHeight;
        // Cells are 16 pixels, so a 7 by 7 board is 112 by 112.
        clipWidth = 16 * shownWidth;
        clipHeight = 16 * shownHeight;
        if (adventureMode) {
            // Adventure worlds 0 and 1 give 10 and worlds 2 and 3 give 20. Normal stages 0 to 2
            // give 10 and stage 14 gives 50.
            cellPoints = 10 * (currentWorld / 2 + 1);
        } else if (gameMode == 7) {
            cellPoints = 50;
        } else {
            cellPoints = 10 * (levelIndex / 3 + 1);
        }
        wipeActive = true;
        wipeEffect.setAnimation(0);
        setPlayState(19);
    }

    private static void countTiles() {
        for (int color = 0; color < 6; color++) {
            typeCounts[color] = 0;
            levelGemsByColor[color] = 0;
            levelGroupsByColor[color] = 0;
            buttonHeight[color] = 0;
        }
        for (int cell = 0; cell < 49; cell++) {
            // Only the low byte is compared, so 258 counts as color 2 while 130 counts as none.
            if ((cellTypes[cell] & 255) < 6) {
                typeCounts[cellTypes[cell] & 255]++;
            }
        }
        levelGemCount = 0;
    }

    // Fills the board with random colors until it has no ready matches and at least one move.
    private static void generateBoard() {
        do {
            for (int i = 0; i < 6; i++) {
                typeCounts[i] = 0;
            }
            maxCellClears = 0;
            int cell = 0;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    if (col >= boardWidth || row >= boardHeight) {
                        cellTypes[cell] = 26;
                    } else if (initialCells[cell] == 26) {
                        cellTypes[cell] = 26;
                    } else {
                        cellTypes[cell] = colorOrder[randomInt(colorCount)];
                        typeCounts[cellTypes[cell]]++;
                    }
                    cell++;
                }
            }
            do {
                for (int i = 0; i < 49; i++) {
                    comboMarks[i] = 0;
                }
                matchedTotal = 0;
                for (int row = 0; row < boardHeight; row++) {
                    for (int col = 0; col < boardWidth; col++) {
                        // Cells already covered by an earlier combo in this pass are skipped.
                        // comboMarks ends nonzero exactly for cells in some combo found this
                        // pass.
                        if (comboMarks[col + (row * 7)] == 0 && formsCombo(col, row)) {
                            matchedTotal += matchedCells;
                            for (int i = 0; i < 49; i++) {
                                comboMarks[i] += cellTimers[i];
                            }
                        }
                    }
                }
                for (int i = 0; i < 49; i++) {
                    if (comboMarks[i] != 0) {
                        // Every matched cell is removed from its color count and becomes 25 before
                        // applyGravity runs. The pass repeats until one finds no combo, so play
                        // starts with no ready match.
                        typeCounts[cellTypes[i]]--;
                        cellTypes[i] = 25;
                    }
                }
                applyGravity();
            } while (matchedTotal != 0);
            countMoves();
        } while (moveCount == 0);
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                int cell = col + (row * 7);
                cellPixelX[cell] = columnX[col];
                cellPixelY[cell] = rowY[row];
                cellTargetX[cell] = columnX[col];
                cellTargetY[cell] = rowY[row];
            }
        }
        for (int cell = 0; cell < 49; cell++) {
            drawnType[cell] = cellTypes[cell];
            cellDrawState[cell] = 2;
            fallDelay[cell] = 0;
            // In state 17 per-cell hits and clear counts are kept, and in mode 2 tilesCleared as
            // well, so regenerating the board keeps that progress.
            if (screenState != 17) {
                cellActive[cell] = 1;
                cellClearCounts[cell] = 0;
            }
        }
        if (gameMode != 2 || screenState != 17) {
            tilesCleared = 0;
        }
        // The move count that accepted the board is discarded, and movesCounted false means it has
        // to be counted again before use.
        movesCounted = false;
        moveCount = 0;
    }

    private static void updateBoardIntro() {
        // A fresh start sets 29, and the else branch below moves it to 30 in the same call, so the
        // intro movement begins on the first update.
        if (phase == 0) {
            phase = 29;
            playSound(29);
        }
        if (gameMode == 8 && phase == 29) {
            stopAllSounds();
            playSound(29);
        }
        if (phase == 30) {
            if (levelIndex <= 4) {
                // The counter holds at 30 while the movement call returns true and moves on at the
                // first false. The call used matches the intro style startGame chose by
                // levelIndex.
                if (!updateCells(16)) {
                    phase++;
                    return;
                }
            } else if (!easeCells(2)) {
                phase++;
                return;
            }
        } else {
            phase++;
            // Leaves for state 45 only after step 37 and once wipeActive has been cleared.
            if (phase >= 37 && !wipeActive) {
                setPlayState(45);
                phase = 0;
                blitPending = -1;
                rebuildPending = -1;
            }
        }
    }

    private static void updateLevelGoal() {
        // Frames without released keys change nothing. Each key release advances the counter, and
        // the second one returns to resumeState.
        if (keyMask == 0) {
            return;
        }
        phase++;
        blitPending = -1;
        rebuildPending = -1;
        for (int i = 0; i < 49; i++) {
            cellDrawState[i] = 2;
        }
        if (phase == 2) {
            setPlayState(resumeState);
            phase = 0;
            rebuildPending = -1;
            for (int i = 0; i < 49; i++) {
                cellDrawState[i] = 2;
            }
        }
    }

    // Draws the level goal popup (phase 0: goal hint, phase 1: level number and task)
    private static void drawLevelGoal(Graphics graphics) {
        if (blitPending != 0) {
            String levelText = null;
            String message = null;
            String header = null;
            drawBoardBackground();
            computeIconOffsets();
            // Marks all 49 entries of the 7x7 board with 2 before updateMovedCells runs.
            for (int i = 0; i < 49; i++) {
                cellDrawState[i] = 2;
            }
            updateMovedCells(backgroundGraphics);
            updateHud();
            blitPending = 0;
            rebuildPending = 0;
            if (phase == 0) {
                switch (gameMode) {
                    case 0:
                        header = getText(8);
                        // Each level type tests its own earnedAchievements bit, 1 << gameMode (type 2 tests
                        // 4, type 5 tests 0x20). A set bit shows the hint; otherwise a zero
                        // counter shows the first-time text.
                        if ((earnedAchievements & 1) != 0) {
                            message = getText(115);
                            break;
                        }
                        if (classicStage == 0) {
                            message = getText(194);
                        }
                        break;
                    case 1:
                        header = getText(9);
                        if ((earnedAchievements & 2) != 0) {
                            message = getText(116);
                            break;
                        }
                        if (scoreStage == 0) {
                            message = getText(195);
                        }
                        break;
                    case 2:
                        header = getText(10);
                        if ((earnedAchievements & 4) != 0) {
                            message = getText(117);
                            break;
                        }
                        if (tilesStage == 0) {
                            message = getText(196);
                        }
                        break;
                    case 3:
                        header = getText(11);
                        if ((earnedAchievements & 8) != 0) {
                            message = getText(118);
                            break;
                        }
                        if (colorsStage == 0) {
                            message = getText(197);
                        }
                        break;
                    case 4:
                        header = getText(12);
                        if ((earnedAchievements & 0x10) != 0) {
                            message = getText(119);
                            break;
                        }
                        if (puzzleStage == 0) {
                            message = getText(198);
                        }
                        break;
                    case 5:
                        header = getText(13);
                        if ((earnedAchievements & 0x20) != 0) {
                            message = getText(120);
                            break;
                        }
                        if (memoryLevel == 0) {
                            message = getText(199);
                        }
                        break;
                    case 6:
                        header = getText(14);
                        if ((earnedAchievements & 0x40) != 0) {
                            message = getText(114);
                            break;
                        }
                        if (treasureIndex == 0) {
                            message = getText(108);
                        }
                        break;
                    case 8:
                        if (adventureStage == rangeStart && stageDone[adventureStage] == 1) {
                            header = getText(3);
                            message = getText(113);
                        }
                        break;
                    default:
                        break;
                }
                // A header without a message is dropped, so phase 1 draws its own header or none.
                if (message == null) {
                    header = null;
                    phase++;
                }
            }
            if (phase == 1) {
                if (gameMode != 7) {
                    // Shown one-based, so levelIndex 0 reads as level 1.
                    levelText = new StringBuffer().append(getText(73)).append(" ").append(Integer.toString(levelIndex + 1)).toString();
                }
                switch (gameMode) {
                    case 0:
                        message = getText(101);
                        break;
                    case 1:
                        {
                            // '*' in the template is replaced by the target value
                            String template;
                            // The template must contain '*'; with no '*', indexOf gives
                            // -1 and substring throws.
                            int starPos = (template = getText(102)).indexOf('*');
                            message = new StringBuffer().append(template.substring(0, starPos)).append(targetScore)
                                    .append(template.substring(starPos + 1)).toString();
                            break;
                        }
                    case 2:
                        message = getText(111);
                        break;
                    case 3:
                        {
                            String template;
                            int starPos = (template = getText(110)).indexOf('*');
                            message = new StringBuffer().append(template.substring(0, starPos)).append(collectGoal)
                                    .append(template.substring(starPos + 1)).toString();
                            break;
                        }
                    case 4:
                        message = getText(105);
                        break;
                    case 5:
                        message = getText(112);
                        break;
                    case 6:
                        {
                            String template = getText(106);
                            // Picks the alternate template from a treasure bitmask per languageIndex:
                            // 0x5ca for 4, 0xfce for 5 and 6. For example, treasureIndex 1 sets bit
                            // 0x2, which both masks hold.
                            if (languageIndex == 4 && (0x5ca & 1 << treasureIndex) != 0) {
                                template = getText(107);
                            } else if ((languageIndex == 6 || languageIndex == 5) && (0xfce & 1 << treasureIndex) != 0) {
                                template = getText(107);
                            }
                            int starPos = template.indexOf('*');
                            String entry;
                            // name part of the entry, up to the ':'
                            String entryName = (entry = getText(201 + treasureIndex)).substring(0, entry.indexOf(':'));
                            message = new StringBuffer().append(template.substring(0, starPos)).append(entryName)
                                    .append(template.substring(starPos + 1)).toString();
                            break;
                        }
                    case 7:
                        header = getText(15);
                        message = getText(104);
                        break;
                    case 8:
                        message = new StringBuffer().append(getText(479)).append(" ").append(formatMoney(stageScoreTargets[adventureStage + 1])).toString();
                        break;
                    default:
                        break;
                }
            }
            // smallFont.spacing is forced to 1 for this popup and restored at the end, so every
            // measure below must run inside that window.
            int savedGap = smallFont.spacing;
            smallFont.spacing = 1;
            int messageTop = 0;
            int height = 16;
            if (levelText != null) {
                // Sprite.lineBreaks[0] holds the line count of the latest measure call, so it is
                // read right after measuring the same text and font. Each block is rows *
                // lineHeight plus a gap between rows: 2 rows, lineHeight 10, gap 1 gives 16 + 21 = 37.
                fontTitle.measureText(levelText, 116);
                height = 16 + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * fontTitle.spacing);
            }
            if (message != null) {
                if (levelText != null) {
                    // Adds 10 pixels of spacing between the level line and the message.
                    height += 10;
                }
                messageTop = height;
                if (adventureMode && levelText != null) {
                    buttonFont.measureText(message, 116);
                    height += Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * buttonFont.spacing;
                } else {
                    smallFont.measureText(message, 116);
                    height += Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * smallFont.spacing;
                }
            }
            // Bottom padding matches the 16 added at the top.
            height += 16;
            // Centres the box vertically on y = 85; a height of 60 puts its top at 55.
            int halfHeight = height >> 1;
            if (header == null) {
                drawBoxEx(backgroundGraphics, 85 - halfHeight, height, false, null, null, false, true);
            } else {
                drawBoxEx(backgroundGraphics, 85 - halfHeight, height, true, smallFont, header, false, true);
            }
            if (levelText != null) {
                // Measured again because drawMeasured needs the line table, and the earlier results
                // were overwritten by later measure calls.
                short[] lines = fontTitle.measureText(levelText, 116);
                fontTitle.drawMeasured(backgroundGraphics, levelText, lines, 64, lastBoxTop + 5, 0, -1, Graphics.TOP | Graphics.HCENTER);
            }
            if (message != null) {
                if (adventureMode && levelText != null) {
                    short[] lines = buttonFont.measureText(message, 116);
                    buttonFont.drawMeasured(backgroundGraphics, message, lines, 64, lastBoxTop + messageTop, 0, -1, Graphics.TOP | Graphics.HCENTER);
                } else {
                    short[] lines = smallFont.measureText(message, 116);
                    smallFont.drawMeasured(backgroundGraphics, message, lines, 64, lastBoxTop + messageTop, 0, -1, Graphics.TOP | Graphics.HCENTER);
                }
            }
            smallFont.spacing = savedGap;
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawBlinkingPrompt(graphics, smallFont, getText(71), 1);
        drawMeterTip(graphics);
    }

    /**
     * Any key dismisses the popup. blitPending = -1 makes the next popup redraw its buffer, and
     * phase returns to 0 for the next level.
     */
    private static void dismissMessage() {
        if (keyMask != 0) {
            phase++;
            blitPending = -1;
            rebuildPending = -1;
            // In adventureMode every level type shows its results at once. Otherwise types 0-4 and 6
            // do, type 5 switches to state 36, and other types only reset the popup state.
            if (adventureMode) {
                blitPending = -1;
                rebuildPending = -1;
                phase = 0;
                showResults();
                return;
            }
            blitPending = -1;
            rebuildPending = -1;
            phase = 0;
            if (gameMode >= 0 && gameMode <= 4 || gameMode == 6) {
                showResults();
                return;
            }
            if (gameMode == 5) {
                setPlayState(36);
            }
        }
    }

    private static void drawMessage(Graphics graphics) {
        if (blitPending != 0) {
            drawBackground(backgroundGraphics);
            drawGems(backgroundGraphics);
            gameSprites[21].paintFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
            // Resets the clip to 128x160 after the frame draw, before the popup is drawn.
            backgroundGraphics.setClip(0, 0, 128, 160);
            String message = null;
            blitPending = 0;
            // Only phase 0 sets a message, so this must be called with phase 0.
            if (phase == 0) {
                message = getText(485);
            }
            fontTitle.measureText(message, 116);
            int height = 16 + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * fontTitle.spacing);
            height += 16;
            drawBoxEx(backgroundGraphics, 85 - (height >> 1), height, false, null, null, false, true);
            short[] lines = fontTitle.measureText(message, 116);
            fontTitle.drawMeasured(backgroundGraphics, message, lines, 64, 80, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawBlinkingPrompt(graphics, smallFont, getText(71), 1);
        drawMeterTip(graphics);
    }

    private static void retryLevel() {
        switch (screenState) {
            case 35:
                // In state 35 the memory level restarts and 35 is stored in resumeState before going to
                // state 19; every other state starts the game.
                restartMemoryLevel();
                resumeState = screenState;
                setPlayState(19);
                return;
            default:
                startGame();
                return;
        }
    }

    /**
     * The round counter only moves while animating, so cells cleared outside animation share one
     * delay value.
     */
    private static void advanceFloodRound() {
        if (!cursorVisible) {
            return;
        }
        floodRound++;
    }

    // Counts a cleared cell towards the level goals
    private static void collectCell(int cell) {
        int type = cellTypes[cell] & 0xff;
        if (gameMode == 3 && type == targetColor) {
            int x = boardX + cellPixelX[cell] + 8;
            int y = boardY + cellPixelY[cell] + 8;
            addSprite(new Effect(1, ballImage, new int[]{0, type}, x, y, 16, 8));
        }
        if (type >= 6) {
            return;
        }
        cellsThisMove++;
        levelGemCount++;
        totalGems++;
        levelGemsByColor[type]++;
        gemsByColor[type]++;
        // Level type 3 is complete once the collected count of the target type reaches collectGoal.
        if (gameMode == 3 && type == targetColor && levelGemsByColor[targetColor] >= collectGoal) {
            levelWon = true;
            colorsDone[colorsStage] = 1;
        }
    }

    // Clears a whole row (horizontal) or column, chaining into special cells
    private static void clearLine(int column, int row, boolean horizontal, int delay) {
        lineClears++;
        pendingScore += 5 * cellPoints;
        if (horizontal) {
            minX = 0;
            // A full-row clear widens the horizontal bounds to the whole board.
            maxX = boardWidth - 1;
            for (int x = 0; x < boardWidth; x++) {
                int cell = x + row * 7;
                if (cellTypes[cell] != 25 && !isBlocker(cellTypes[cell])) {
                    // Collected only on first reach (delay still 0), so a cell hit by overlapping
                    // clears counts once.
                    if (cellDelays[cell] == 0) {
                        collectCell(cell);
                    }
                    // Keeps the smallest nonzero cooldown, so the earliest clear to reach a cell
                    // sets its timing.
                    if (cellCooldowns[cell] == 0 || cellCooldowns[cell] > delay) {
                        cellCooldowns[cell] = (byte) delay;
                    }
                    if (cellDelays[cell] == 0 || cellDelays[cell] > floodRound) {
                        // The delay is written before any chained clear, so the recursive pass
                        // sees this cell as already reached.
                        cellDelays[cell] = floodRound;
                        advanceFloodRound();
                        // Timer 2 marks cells cleared horizontally or by area; timer 1 marks
                        // vertical clears.
                        cellTimers[cell] = 2;
                        // The 0xf00 area bits are tested first, so a cell with both area and line
                        // bits acts as an area clear. A chained line from a horizontal clear runs
                        // vertically, and the reverse.
                        if ((cellTypes[cell] & 0xf00) != 0) {
                            clearArea(x, row, delay + 5);
                        } else if ((cellTypes[cell] & 0x1000) != 0) {
                            clearLine(x, row, false, delay + 5);
                        }
                    }
                }
            }
        } else {
            minY = 0;
            maxY = boardHeight - 1;
            for (int y = 0; y < boardHeight; y++) {
                int cell = column + y * 7;
                if (cellTypes[cell] != 25 && !isBlocker(cellTypes[cell])) {
                    if (cellDelays[cell] == 0) {
                        collectCell(cell);
                    }
                    if (cellCooldowns[cell] == 0 || cellCooldowns[cell] > delay) {
                        cellCooldowns[cell] = (byte) delay;
                    }
                    if (cellDelays[cell] == 0 || cellDelays[cell] > floodRound) {
                        cellDelays[cell] = floodRound;
                        advanceFloodRound();
                        cellTimers[cell] = 1;
                        if ((cellTypes[cell] & 0xf00) != 0) {
                            clearArea(column, y, delay + 5);
                        } else if ((cellTypes[cell] & 0x1000) != 0) {
                            clearLine(column, y, true, delay + 5);
                        }
                    }
                }
            }
        }
    }

    // Clears the 3x3 area around a cell, chaining into special cells
    private static void clearArea(int column, int row, int delay) {
        areaClears++;
        pendingScore += 5 * cellPoints;
        int left = column > 0 ? column - 1 : 0;
        int right = column == boardWidth - 1 ? column : column + 1;
        int top = row > 0 ? row - 1 : 0;
        int bottom = row == boardHeight - 1 ? row : row + 1;
        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) {
                int cell = x + y * 7;
                if (cellTypes[cell] != 25 && !isBlocker(cellTypes[cell])) {
                    if (cellDelays[cell] == 0) {
                        collectCell(cell);
                    }
                    if (cellCooldowns[cell] == 0 || cellCooldowns[cell] > delay) {
                        cellCooldowns[cell] = (byte) delay;
                    }
                    if (cellDelays[cell] == 0 || cellDelays[cell] > floodRound) {
                        cellDelays[cell] = floodRound;
                        advanceFloodRound();
                        cellTimers[cell] = 2;
                        if ((cellTypes[cell] & 0xf00) != 0) {
                            clearArea(x, y, delay + 5);
                        } else if ((cellTypes[cell] & 0x1000) != 0) {
                            // A line chained from an area clear takes a random direction.
                            clearLine(x, y, randomInt(2) != 0, delay + 5);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on cells with a running timer that no clear has reached yet and that are not
     * blockers.
     */
    private static void triggerCell(int cell) {
        if (cellTimers[cell] != 0 && cellDelays[cell] == 0 && !isBlocker(cellTypes[cell])) {
            int column = cell % 7;
            int row = cell / 7;
            if (cellCooldowns[cell] == 0) {
                cellCooldowns[cell] = 1;
            }
            cellDelays[cell] = floodRound;
            advanceFloodRound();
            if ((cellTypes[cell] & 0xf00) != 0) {
                // Chains run before this cell is collected, so the cells they reach are counted
                // first. Power 127 marks the trigger cell as spent.
                clearArea(column, row, 5);
                cellPowers[cell] = 127;
            } else if ((cellTypes[cell] & 0x1000) != 0) {
                clearLine(column, row, true, 5);
                cellPowers[cell] = 127;
            }
            collectCell(cell);
            // Extends the bounds to cover this cell; maxX and maxY are exclusive, one past the
            // cell.
            if (column < minX) {
                minX = column;
            }
            if (column + 1 > maxX) {
                maxX = column + 1;
            }
            if (row < minY) {
                minY = row;
            }
            if (row + 1 > maxY) {
                maxY = row + 1;
            }
            return;
        }
    }

    private static void applyMultiplier(int multiplier, int x, int y) {
        playSound(4);
        // Multipliers compound: 2 then 3 leaves scoreMultiplier six times larger.
        scoreMultiplier *= multiplier;
        // The frame index is multiplier - 2, so multipliers start at 2; 3 shows frame 1. The
        // second sprite is offset 8 pixels up and left.
        addSprite(new Effect(1, new int[]{multiplier - 2}, gameSprites[38], x, y));
        x -= 8;
        y -= 8;
        addSprite(new Effect(1, new int[]{1}, gameSprites[39], x, y));
    }

    private static void awardPoints(int points, int x, int y) {
        // Zero or negative points add nothing and spawn no effect.
        if (points <= 0) {
            return;
        }
        // The font palette is set to 1 only while the effect is created and reset to 0 afterwards.
        buttonFont.setPalette(1);
        // Level type 1 shows the points with a different effect and does not add them to
        // currentScore or lastPoints.
        if (gameMode == 1) {
            insertSprite(new Effect(4, new int[]{points, 0, 10, 96, 144}, buttonFont, x, y), 100);
        } else {
            insertSprite(new Effect(2, new int[]{points, 0, 0}, buttonFont, x, y), 100);
            currentScore += points;
            // After the first move of the level, the points replace lastPoints instead of
            // adding to it.
            if (movedThisLevel) {
                lastPoints = points;
            } else {
                lastPoints += points;
            }
        }
        buttonFont.setPalette(0);
    }

    // Advances the match-clearing sequence by one step; phase selects the step.
    private static void handleSolve() {
        // markerCell is reset on every call, so it is only set on the call that runs phase-1 setup.
        // bonusCell is kept from that setup until the cooldowns run out on later calls.
        int markerCell = -1;
        processMoves();
        if (waitFrames > 0) {
            waitFrames--;
            return;
        }
        // Each call advances phase by one, so a step that wants to run again sets phase one below
        // itself. Phase 2 drops back to 1 while any cooldown is still counting, and phase 3 drops
        // back to 2 while any delay is still counting.
        phase++;
        if (phase == 1) {
            // Setup runs only once and falls straight through into the phase 2 countdown in this
            // same call.
            phase = 2;
            bonusCell = -1;
            for (int i = 0; i < 49; i++) {
                cellDelays[i] = 0;
                cellCooldowns[i] = 0;
                if (comboCount != 0) {
                    cellPowers[i] = 0;
                }
            }
            // The bounds start inverted, with min at the board size and max at 0. The score popup
            // is centred on the box they form.
            minX = boardWidth;
            maxX = 0;
            minY = boardHeight;
            maxY = 0;
            floodRound = 7;
            pendingScore = 0;
            scoreMultiplier = 1;
            for (int i = 0; i < comboCount; i++) {
                // Only groups of exactly 3, 4 or 5 are tallied. Other sizes are ignored.
                switch (groupSizes[i]) {
                    case 3:
                        groupsOfThree++;
                        break;
                    case 4:
                        groupsOfFour++;
                        break;
                    case 5:
                        groupsOfFive++;
                        break;
                    default:
                        break;
                }
            }
            // levelMostGroups and maxGroupsInClear each keep the largest group count seen in a multi-group
            // clear.
            if (comboCount > 1) {
                levelMultiGroupClears++;
                if (levelMostGroups < comboCount) {
                    levelMostGroups = comboCount;
                }
                if (maxGroupsInClear < comboCount) {
                    maxGroupsInClear = comboCount;
                }
            }
            if (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 6 || gameMode == 8) {
                if (comboCount == 0) {
                    // With no groups, the score is a base of four cells plus one cell for each
                    // cell whose timer is set.
                    pendingScore = cellPoints * 4;
                    for (int i = 0; i < 49; i++) {
                        if (cellTimers[i] != 0) {
                            pendingScore += cellPoints;
                        }
                    }
                } else if (merging) {
                    int timedCells = 0;
                    for (int i = 0; i < 49; i++) {
                        if (cellTimers[i] != 0) {
                            timedCells++;
                        }
                    }
                    pendingScore = timedCells * cellPoints;
                } else {
                    int weightSum = 0;
                    for (int i = 0; i < comboCount; i++) {
                        int weight = 1;
                        for (int n = groupSizes[i] - 3; n > 0; n--) {
                            weight *= 4;
                        }
                        weightSum += weight;
                    }
                    // Each group is weighted 4^(size-3): 1 for 3, 4 for 4, 16 for 5. Example:
                    // groups of 3 and 4 with chainDepth 1 give (2*5 + 0) * cellPoints = 10 * cellPoints.
                    pendingScore = (comboCount * weightSum + chainDepth - 1) * cellPoints;
                }
            }
            for (int i = 0; i < comboCount; i++) {
                int groupSize = groupSizes[i];
                boolean powerPlaced = false;
                markerCell = -1;
                // Direction 2 is a horizontal run, so its cells are consecutive. Any other
                // direction is vertical with a stride of 7.
                if (groupDirs[i] == 2) {
                    for (int j = 0; j < groupSize; j++) {
                        triggerCell(groupStarts[i] + j);
                        // At chain depth 1, the first cell of a long group that equals targetCell
                        // or pickedCell takes the group size as its power.
                        if (groupSize > 3 && chainDepth == 1 && !powerPlaced && (groupStarts[i] + j == targetCell || groupStarts[i] + j == pickedCell)) {
                            cellPowers[groupStarts[i] + j] = (byte) groupSize;
                            powerPlaced = true;
                        }
                        if (chainDepth == 1 && !merging && gameMode != 4 && comboCount > 1 && (groupStarts[i] + j == targetCell || groupStarts[i] + j == pickedCell)) {
                            if (bonusCell == -1) {
                                bonusCell = groupStarts[i] + j;
                            }
                        }
                    }
                    // Otherwise the power goes to a fixed cell near the middle: the 2nd cell for
                    // 4, the 3rd for 5 or 6, the 4th for longer runs.
                    if (groupSize > 3 && !powerPlaced) {
                        switch (groupSize) {
                            case 4:
                                cellPowers[groupStarts[i] + 1] = 4;
                                break;
                            case 5:
                                cellPowers[groupStarts[i] + 2] = 7;
                                break;
                            case 6:
                                cellPowers[groupStarts[i] + 2] = 7;
                                break;
                            default:
                                cellPowers[groupStarts[i] + 3] = 7;
                                break;
                        }
                    }
                    // At chain depth 3 the marker sits on that same middle cell, or the 2nd cell
                    // for a group of 3. Only the last group's marker survives in markerCell.
                    if (chainDepth == 3) {
                        switch (groupSize) {
                            case 3:
                                markerCell = groupStarts[i] + 1;
                                break;
                            case 4:
                                markerCell = groupStarts[i] + 1;
                                break;
                            case 5:
                                markerCell = groupStarts[i] + 2;
                                break;
                            case 6:
                                markerCell = groupStarts[i] + 2;
                                break;
                            default:
                                markerCell = groupStarts[i] + 3;
                                break;
                        }
                    }
                } else {
                    for (int j = 0; j < groupSize; j++) {
                        triggerCell(groupStarts[i] + j * 7);
                        if (groupSize > 3 && chainDepth == 1 && !powerPlaced && (groupStarts[i] + j * 7 == targetCell || groupStarts[i] + j * 7 == pickedCell)) {
                            cellPowers[groupStarts[i] + j * 7] = (byte) groupSize;
                            powerPlaced = true;
                        }
                        if (chainDepth == 1 && !merging && gameMode != 4 && comboCount > 1 && (groupStarts[i] + j * 7 == targetCell || groupStarts[i] + j * 7 == pickedCell)) {
                            if (bonusCell == -1) {
                                bonusCell = groupStarts[i] + j * 7;
                            }
                        }
                    }
                    if (groupSize > 3 && !powerPlaced) {
                        switch (groupSize) {
                            case 4:
                                cellPowers[groupStarts[i] + 7] = 4;
                                break;
                            case 5:
                                cellPowers[groupStarts[i] + 14] = 7;
                                break;
                            case 6:
                                cellPowers[groupStarts[i] + 14] = 7;
                                break;
                            default:
                                cellPowers[groupStarts[i] + 21] = 7;
                                break;
                        }
                    }
                    if (chainDepth == 3) {
                        switch (groupSize) {
                            case 3:
                                markerCell = groupStarts[i] + 7;
                                break;
                            case 4:
                                markerCell = groupStarts[i] + 7;
                                break;
                            case 5:
                                markerCell = groupStarts[i] + 14;
                                break;
                            case 6:
                                markerCell = groupStarts[i] + 14;
                                break;
                            default:
                                markerCell = groupStarts[i] + 21;
                                break;
                        }
                    }
                }
                if (markerCell != -1) {
                    int col = markerCell % 7;
                    int row = markerCell / 7;
                    // Cell centre: 7 columns of 16-pixel cells, plus half a cell.
                    int x = boardX + col * 16 + 8;
                    int y = boardY + row * 16 + 8;
                    insertSprite(new Effect(2, new int[]{482, 7, 1}, smallFont, x, y), 51);
                }
            }

            for (int i = 0; i < 49; i++) {
                triggerCell(i);
            }
            if (cellsThisMove > bestRun) {
                bestRun = cellsThisMove;
            }
            levelGroupCount += comboCount;
            for (int i = 0; i < comboCount; i++) {
                int type;
                // The tally uses only the group's first cell, and only plain gem types below 6.
                if ((type = cellTypes[groupStarts[i]]) < 6) {
                    levelGroupsByColor[type]++;
                }
            }

            if (comboCount >= 1) {
                int soundId = 7;
                int maxGroup = 0;
                for (int i = 0; i < comboCount; i++) {
                    if (groupSizes[i] > maxGroup) {
                        maxGroup = groupSizes[i];
                    }
                }
                // Sound 8 replaces 7 when any group is longer than 3.
                if (maxGroup > 3) {
                    soundId = 8;
                }
                playSound(soundId);
            }
        }
        // In level type 6, once levelWon is set the rest of the sequence is skipped. Phase 3 then
        // pays out, saves, and ends the level. Input is not polled on these calls.
        if (gameMode == 6 && levelWon) {
            if (phase == 3) {
                pendingScore *= scoreMultiplier;
                awardPoints(pendingScore, boardX + (minX + maxX) * 16 / 2, boardY + (minY + maxY) * 16 / 2);
                treasureFoundPending = false;
                if (treasureIndex >= 0) {
                    treasuresFound[treasureIndex] = 1;
                }
                saveOrLoad(true);
                phase = 0;
                hintAnimTimer = 0;
                clearSprites();
                setPlayState(6);
                redrawBackgroundArea(2, 149, 9, 8);
            }
            return;
        }
        if (gameMode == 6 && treasureFoundPending) {
            if (phase == 1) {
                // The title is set again after openPage, which may overwrite it.
                int titleId = 384 + treasureIndex;
                setTitleText(getText(titleId));
                openPage(1);
                setTitleText(getText(titleId));
                setSubtitle(getText(68));
                setFooter(getText(476));
                measurePanel();
                setTransition(5, 5);
            } else {
                treasureFoundPending = false;
                loadAndStartStage();
            }
        }
        if (phase == 2) {
            for (int cell = 0; cell < 49; cell++) {
                if (cellDelays[cell] != 0) {
                    if (cellCooldowns[cell] > 0) {
                        cellCooldowns[cell]--;
                        phase = 1;
                        if (cellCooldowns[cell] == 0) {
                            int col = cell % 7;
                            int row = cell / 7;
                            int x = boardX + col * 16 + 8;
                            int y = boardY + row * 16 + 8;
                            int type;
                            if ((type = cellTypes[cell] & 0xff) < 6) {
                                insertSprite(new Effect(1, new int[]{0}, gameSprites[40 + type], x, y), 1);
                                // Powers 4 through 7 get no ball overlay.
                                if (cellPowers[cell] <= 3 || cellPowers[cell] > 7) {
                                    insertSprite(new Effect(1, new int[]{0, type}, ballImage, x, y), 1);
                                }
                                if (bonusCell == cell && markerCell == -1) {
                                    insertSprite(new Effect(2, new int[]{481, 7, 1}, smallFont, x, y), 51);
                                }
                            } else {
                                boolean notLine = true;
                                if ((cellTypes[cell] & 0x1000) != 0) {
                                    notLine = false;
                                }
                                addSprite(new Effect(1, new int[]{(notLine ? 1 : 0)}, gameSprites[13], x, y));
                            }
                            if (cellTimers[cell] != 0) {
                                if ((cellTypes[cell] & 0xf00) != 0) {
                                    playSound(15);
                                } else if ((cellTypes[cell] & 0x1000) != 0) {
                                    int frame = cellTimers[cell] != 1 ? 2 : 0;
                                    addSprite(new Effect(1, new int[]{frame}, gameSprites[31], x, y));
                                    addSprite(new Effect(1, new int[]{frame + 1}, gameSprites[31], x, y));
                                    playSound(15);
                                }
                                if (type < 6) {
                                    typeCounts[type]--;
                                }
                                // 0x8000 marks cells already handled in this clear. It is stripped
                                // again in the final step.
                                cellTypes[cell] |= 0x8000;
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < comboCount; i++) {
                int start = groupStarts[i];
                if (cellCooldowns[start] == 0) {
                    int end;
                    if (groupDirs[i] == 2) {
                        end = start + groupSizes[i] - 1;
                    } else {
                        end = start + 7 * (groupSizes[i] - 1);
                    }
                    // The effect is centred between the group's first and last cells.
                    int x = boardX + 8 + (cellPixelX[start] + cellPixelX[end]) / 2;
                    int y = boardY + 8 + (cellPixelY[start] + cellPixelY[end]) / 2;
                    insertSprite(new Effect(1, 5, gameSprites[13], 2, x, y, -1), 1);
                }
            }

        }
        if (phase == 3) {
            // When any of these input bits are set, every pending delay is cut to 1 so all cells
            // finish on this step.
            if ((keysHeld & 0x4020) != 0) {
                for (int k = 0; k < 49; k++) {
                    if (cellDelays[k] > 0) {
                        cellDelays[k] = 1;
                    }
                }
            }
            for (int cell = 0; cell < 49; cell++) {
                if (cellDelays[cell] > 0) {
                    phase = 2;
                    cellDelays[cell]--;
                    if (cursorVisible && cellDelays[cell] == 0) {
                        int col = cell % 7;
                        int row = cell / 7;
                        int x = boardX + col * 16;
                        int y = boardY + row * 16;

                        cellClearCounts[cell]++;
                        if (cellClearCounts[cell] > maxCellClears) {
                            maxCellClears = cellClearCounts[cell];
                        }

                        if (cellActive[cell] > 0) {
                            Effect hitEffect = new Effect(1, new int[]{0}, gameSprites[35], x, y);
                            addSprite(hitEffect);
                            markActive(hitEffect);
                            cellActive[cell]--;
                            if (cellActive[cell] == 0) {
                                // A cell that holds no bonus may get bonus 20 when its hits run
                                // out. This needs a timed mode, timeLeft below half of
                                // timeLimit, and a 5% roll. The check below then fires it in
                                // this same step.
                                if (initialCells[cell] == -1 && timedModes[gameMode]) {
                                    if (timeLeft < timeLimit / 2 && randomInt(100) < 5) {
                                        initialCells[cell] = 20;
                                    }
                                }
                                if (gameMode == 2) {
                                    tilesCleared++;
                                    if (tilesCleared == tilesToClear) {
                                        levelWon = true;
                                        tilesDone[tilesStage] = 1;
                                    }
                                }

                                gameSprites[35].paintFrame(backgroundGraphics, 4, x, y, 0, 0, 0);
                            }
                        } else {
                            Effect hitEffect = new Effect(1, new int[]{1}, gameSprites[35], x, y);
                            addSprite(hitEffect);
                            markActive(hitEffect);
                        }
                        playSound(-2);
                        if (initialCells[cell] >= 0) {
                            int bonus = initialCells[cell];
                            x += 8;
                            y += 8;
                            if (bonus == 20) {
                                // Adds a quarter of timeLimit but never goes past
                                // timeLimit. Example: with timeLimit 400, a timeLeft
                                // of 350 becomes 400, not 450.
                                timeLeft += timeLimit / 4;
                                if (timeLeft > timeLimit) {
                                    timeLeft = timeLimit;
                                }
                                playSound(12);
                                Effect effect = new Effect(1, new int[]{0}, gameSprites[36], x, y);
                                effect.startDelay = 3;
                                addSprite(effect);
                                markActive(effect);
                                waitFrames = 5;
                                initialCells[cell] = -1;
                                continue;
                            }
                            if (bonus == 768) {
                                applyMultiplier(4, x, y);
                                waitFrames = 5;
                                initialCells[cell] = -1;
                                continue;
                            }
                            if (bonus == 512) {
                                applyMultiplier(3, x, y);
                                waitFrames = 5;
                                initialCells[cell] = -1;
                                continue;
                            }
                            if (bonus == 256) {
                                applyMultiplier(2, x, y);
                                waitFrames = 5;
                                initialCells[cell] = -1;
                                continue;
                            }
                            if (bonus == 30) {
                                playSound(13);
                                Effect effect = new Effect(1, new int[]{treasureIndex}, gameSprites[37], x, y);
                                effect.extra = 65536;
                                effect.startDelay = 3;
                                addSprite(effect);
                                addSprite(new Effect(0, 20, gameSprites[30], 0, x, y, -1));
                                addSprite(new Effect(0, 20, gameSprites[13], 2, x, y, -1));
                                waitFrames = 20;
                                initialCells[cell] = -1;
                                levelWon = true;
                                redrawBackgroundArea(2, 149, 9, 8);
                                continue;
                            }
                            // Any other value is a gem index 0..4 into slotX and bonusCounts.
                            playSound(13);
                            int score = slotX[bonus];
                            int marker = -1;
                            // The first pickup of a gem index sets its count to 30 and adds marker
                            // 10 to the effect. Later pickups leave the count alone.
                            if (bonusCounts[bonus] == 0) {
                                bonusCounts[bonus] = 30;
                                marker = 10;
                            }
                            Effect effect = new Effect(5, new int[]{score, 8, bonus, 9, marker}, gameSprites[34], x, y);
                            effect.startDelay = 3;
                            insertSprite(effect, 90);
                            markActive(effect);
                            addSprite(new Effect(0, 10, gameSprites[30], 0, x, y, -1));
                            addSprite(new Effect(0, 10, gameSprites[13], 2, x, y, -1));
                            // Every gem index must have a nonzero count before the level is won.
                            boolean allCollected = true;
                            for (int j = 0; j < 5; j++) {
                                if (bonusCounts[j] == 0) {
                                    allCollected = false;
                                }
                            }
                            // A collected cell becomes type 26. clearCell restores it only while
                            // initialCells still holds a gem index, and the other cell handlers
                            // skip it.
                            cellTypes[cell] = 26;
                            cellTimers[cell] = 0;
                            cellDrawState[cell] = 2;
                            drawCellBackground(backgroundGraphics, cell,
                                    boardX + cellPixelX[cell],
                                    boardY + cellPixelY[cell]);
                            if (allCollected) {
                                waitFrames = 50;
                                allGemsFound = true;
                                levelWon = true;
                                redrawBackgroundArea(2, 149, 9, 8);
                                classicDone[classicStage] = 1;
                                for (int j = 0; j < 6; j++) {
                                    int px = 20 + randomInt(88);
                                    int py = 40 + randomInt(80);
                                    Effect gem = new Effect(0, 5, gameSprites[40 + j], 0, px, py, -1);
                                    gem.startDelay = 10 + j * 5;
                                    addSprite(gem);
                                }
                                playSound(13);
                            } else {
                                waitFrames = 5;
                            }
                        }
                    }
                }
            }

        }
        // The finish waits until no active effects remain. The score is scaled by scoreMultiplier and
        // shown at the centre of the bounding box.
        if (phase >= 3 && activeCount == 0) {
            pendingScore *= scoreMultiplier;
            awardPoints(pendingScore, boardX + (minX + maxX) * 16 / 2, boardY + (minY + maxY) * 16 / 2);
            // Level type 1 completes once currentScore plus this clear reaches targetScore.
            if (gameMode == 1 && currentScore + pendingScore >= targetScore) {
                levelWon = true;
                scoreDone[scoreStage] = 1;
            }
            if (gameMode == 8) {
                lastAdventureScore = currentScore;
                // Level type 8 ends as soon as currentScore reaches the next threshold, leaving the
                // rest of this step undone.
                if (currentScore >= stageScoreTargets[adventureStage + 1]) {
                    levelWon = true;
                    phase = 0;
                    hintAnimTimer = 0;
                    setPlayState(6);
                    redrawBackgroundArea(2, 149, 9, 8);
                    return;
                }
            }
            for (int i = 0; i < 49; i++) {
                cellTypes[i] &= ~0x8000;
            }

            if (chainDepth == 1 && !merging) {
                for (int i = 0; i < comboCount; i++) {
                    int groupSize = groupSizes[i];
                    if (groupSize >= 4) {
                        // Search outward from the middle of the group for a plain gem.
                        int offset = groupSize / 2;
                        int step = -1;
                        int cell;
                        do {
                            if (groupDirs[i] == 2) {
                                cell = groupStarts[i] + offset;
                            } else {
                                cell = groupStarts[i] + offset * 7;
                            }
                            if (cellTypes[cell] < 0 || cellTypes[cell] >= 6) {
                                cell = -1;
                                offset += step;
                                if (step < 0) {
                                    step = 1 - step;
                                } else {
                                    step = -1 - step;
                                }
                            }
                        } while (offset >= 0 && offset < groupSize && cell == -1);

                        if (cell != -1) {
                            // Groups of 4 get the 4096 power; groups of 5 or more get 128.
                            int power = 4096;
                            if (groupSize >= 5) {
                                power = 128;
                            }
                            if (power == 4096) {
                                playSound(14);
                            } else {
                                playSound(16);
                            }
                            // The low byte keeps the gem type and the power bits go above it.
                            // Clearing cellTimers keeps this cell from being turned into 25 by the
                            // pass below.
                            cellTypes[cell] = (cellTypes[cell] & 0xff) | power;
                            cellTimers[cell] = 0;
                            queueSpecialTip(cellTypes[cell]);
                        }
                    }
                }

                // A random plain gem from the clear becomes type 21. This needs more than one
                // group and any level type but 4.
                if (gameMode != 4 && comboCount > 1) {
                    int groupIdx = randomInt(comboCount);
                    int offset = randomInt(groupSizes[groupIdx]);
                    int startGroup = groupIdx;
                    int startOffset = offset;
                    // Walks the groups' cells in order from a random start, wrapping across
                    // groups, until it finds a plain gem (type 0..5). It gives up after coming
                    // back to the start.
                    do {
                        int cell;
                        if (groupDirs[groupIdx] == 2) {
                            cell = groupStarts[groupIdx] + offset;
                        } else {
                            cell = groupStarts[groupIdx] + offset * 7;
                        }
                        boolean plainGem = false;
                        if (cellTypes[cell] >= 0 && cellTypes[cell] < 6) {
                            plainGem = true;
                        }
                        if (!plainGem) {
                            offset++;
                            if (offset >= groupSizes[groupIdx]) {
                                offset = 0;
                                groupIdx++;
                                if (groupIdx >= comboCount) {
                                    groupIdx = 0;
                                }
                            }
                            if (offset == startOffset && groupIdx == startGroup) {
                                break;
                            }
                        } else {
                            cellTypes[cell] = 21;
                            playSound(14);

                            cellTimers[cell] = 0;
                            queueSpecialTip(cellTypes[cell]);
                            break;
                        }
                    } while (true);
                }
            } else if (gameMode != 4 && chainDepth == 3 && !merging) {
                for (int i = 0; i < comboCount; i++) {
                    int groupSize = groupSizes[i];
                    int offset = groupSize / 2;
                    int step = -1;
                    int cell;
                    do {
                        if (groupDirs[i] == 2) {
                            cell = groupStarts[i] + offset;
                        } else {
                            cell = groupStarts[i] + offset * 7;
                        }
                        if (cellTypes[cell] < 0 || cellTypes[cell] >= 6) {
                            cell = -1;
                            offset += step;
                            if (step < 0) {
                                step = 1 - step;
                            } else {
                                step = -1 - step;
                            }
                        }
                    } while (offset >= 0 && offset < groupSize && cell == -1);

                    if (cell != -1) {
                        playSound(14);
                        cellTypes[cell] = (cellTypes[cell] & 0xff) | 0xf00;
                        cellTimers[cell] = 0;
                        queueSpecialTip(cellTypes[cell]);
                    }
                }
            }

            // This pass must come after the specials are placed, because they clear their own
            // timers to escape it. Every other cell with a pending timer becomes 25.
            for (int i = 0; i < 49; i++) {
                if (cellTimers[i] != 0) {
                    cellTypes[i] = 25;
                }
            }

            merging = false;
            phase = 0;
            // The sequence is done: phase goes back to 0 and the screen returns to state 4.
            screenState = 4;
        }
        easeCells(2);
    }

    /**
     * A collected cell (26) is cleared only while it still holds a gem index 0..4. It is reset to
     * type 0 and so shows the type-0 effect. Every handled cell ends as type 25.
     */
    private static void clearCell(int cell) {
        if (cellTypes[cell] == 26) {
            if (initialCells[cell] >= 0 && initialCells[cell] < 5) {
                cellTypes[cell] = 0;
            } else {
                return;
            }
        }
        int type;
        if ((type = cellTypes[cell] & 0xff) < 6) {
            int x = boardX + cellPixelX[cell] + 8;
            int y = boardY + cellPixelY[cell] + 8;
            addSprite(new Effect(1, new int[]{0}, gameSprites[40 + type], x, y));
            addSprite(new Effect(1, new int[]{0, type}, ballImage, x, y));
        }
        cellTypes[cell] = 25;
    }

    /**
     * This plays the effect and empties the cell, but leaves collected cells alone.
     */
    private static void shrinkCell(int cell) {
        if (cellTypes[cell] == 26) {
            return;
        }
        int x = boardX + cellPixelX[cell];
        int y = boardY + cellPixelY[cell];
        addSprite(new Effect(1, new int[]{2}, gameSprites[35], x, y));
        cellTypes[cell] = 25;
    }

    /**
     * This only plays an effect. Unlike shrinkCell, the cell's type is left as it was.
     */
    private static void fadeCell(int cell) {
        if (cellTypes[cell] == 26) {
            return;
        }
        int x = boardX + cellPixelX[cell];
        int y = boardY + cellPixelY[cell];
        Effect effect = new Effect(1, new int[]{2}, gameSprites[35], x, y);
        effect.startDelay = 10;
        addSprite(effect);
    }

	private static void stepLevelWon() {
		phase++;
		if (phase == 1) {
			pickedCell = -1;
		}
		if (phase == 1) {
			playSound(10);
		}
		// Phase 1 adds currentScore to adventureTotal and saves in adventureMode. Otherwise it is
		// added to quickPlayTotal and nothing is saved here.
		if (phase == 1 && levelWon && adventureMode) {
			adventureTotal += currentScore;
			computeStageRating();
			returnToMap = completeAdventureStage();
			saveOrLoad(true);
		} else if (phase == 1 && levelWon && !adventureMode) {
			quickPlayTotal += currentScore;
		}
		if (phase < 2) {
			return;
		}
		if (phase < 100) {
			// walk cells from both ends of the board toward the middle
			int idx;
			int col = (idx = phase - 2) % boardWidth;
			int row = idx / boardWidth;
			int cellA = col + row * 7;
			// Cells live in a fixed 7-wide array (index col + row * 7) whatever boardWidth is, so
			// cellB mirrors cellA through the board centre. On a 4x4 board phase 2 pairs cell 0
			// with 3 + 3 * 7 = 24.
			int cellB = boardWidth - col - 1 + (boardHeight - row - 1) * 7;
			if (cellA <= cellB) {
				clearCell(cellA);
				clearCell(cellB);
				fadeCell(cellA);
				fadeCell(cellB);
			}
			int resetIdx;
			// A second wave trails the first by 18 phases and deactivates cells. Once its mirrored
			// index falls below the forward one the two ends have crossed and the sweep is over.
			if ((resetIdx = phase - 2 - 18) >= 0) {
				int resetCol = resetIdx % boardWidth;
				int resetRow = resetIdx / boardWidth;
				int first = resetCol + resetRow * 7;
				int second;
				if ((second = boardWidth - resetCol - 1 + (boardHeight - resetRow - 1) * 7) < first) {
					if (gameMode != 8) {
						// phase is incremented on entry, so 214 reaches the 215 step on the next
						// tick, while 203 waits eleven more ticks first.
						phase = 203;
						return;
					}
					phase = 214;
					return;
				}
				cellActive[first] = 0;
				cellActive[second] = 0;
				drawnType[first] = -1;
				drawnType[second] = -1;
				return;
			}
		} else if (phase == 215) {
			if (levelWon) {
				clearSprites();
				wipeActive = true;
				wipeEffect.setAnimation(1);
				return;
			}
		} else if (phase == 216) {
			if (wipeActive) {
				// Stepping back to 215 makes the next tick land on 216 again, so this holds until
				// wipeActive goes false.
				phase--;
				return;
			}
			setPlayState(46);
			phase = 0;
		}
	}

	private static void stepTimeUp() {
		phase++;
		if (phase == 1) {
			returnToMap = false;
			if (gameMode == 0) {
				for (int idx = 0; idx < 49; idx++) {
					// Only starting cells with a value below 5 are covered and given an effect.
					if (initialCells[idx] != -1 && initialCells[idx] < 5) {
						cellTypes[idx] = 26;
						int px = 16 * (idx % 7);
						int py = 16 * (idx / 7);
						pushCells(px, py, 200);
						int x = px + boardX;
						int y = py + boardY;
						addSprite(new Effect(1, new int[] { 0 }, gameSprites[35], x, y));
					}
				}
				drawBoardCells();
			}
		}
		if (gameMode == 0) {
			if (phase == 4) {
				for (int idx = 0; idx < 49; idx++) {
					if (initialCells[idx] != -1 && initialCells[idx] < 5) {
						int value = initialCells[idx];
						int px = 16 * (idx % 7);
						int py = 16 * (idx / 7);
						int x = px + (boardX + 8);
						int y = py + (boardY + 8);
						insertSprite(new Effect(5, new int[] { x, y, value, 100, 0 }, gameSprites[34], x, y), 90);
					}
				}
			}
		} else if (phase >= 2 && phase < 30) {
			int idx;
			int col = (idx = phase - 2) % boardWidth;
			int row = idx / boardWidth;
			int cellA = col + row * 7;
			int cellB = boardWidth - col - 1 + (boardHeight - row - 1) * 7;
			if (cellA <= cellB) {
				shrinkCell(cellA);
				shrinkCell(cellB);
			}
			int resetIdx;
			// resetIdx equals idx here, so this wave has no lag. The return stops it once the mirrored
			// index has crossed.
			if ((resetIdx = phase - 2) >= 0) {
				int resetCol = resetIdx % boardWidth;
				int resetRow = resetIdx / boardWidth;
				int first = resetCol + resetRow * 7;
				int second;
				if ((second = boardWidth - resetCol - 1 + (boardHeight - resetRow - 1) * 7) < first) {
					return;
				}
				cellActive[first] = 0;
				cellActive[second] = 0;
				drawnType[first] = -1;
				drawnType[second] = -1;
			}
		}
		// At phase 30 the level-failed menu opens.
		if (phase == 30) {
			selectedRow = 1;
			setScreen(2);
			changeMenu(levelFailedMenu);
		}
	}

	private static void continueAfterResults() {
		if (adventureMode) {
			stopAllSounds();
			resolveStageEnd();
			return;
		}
		loadAndStartStage();
	}

	private static void showResults() {
		playSound(30);
		setPlayState(8);
		saveOrLoad(true);
	}

	private static void updateLevelResults() {
		phase++;
		blitPending = -1;
		if (adventureMode && phase == 1 && hintCount > 0) {
			playSound(19);
		}
		// The result waits at least ten ticks and for a key press.
		if (phase >= 10 && keyMask != 0) {
			stopAllSounds();
			countTiles();
			if (!adventureMode) {
				blitPending = -1;
				rebuildPending = -1;
				phase = 0;
				determineAchievementToShow();
				if (pendingPopup != 0 && pendingPopup != 64) {
					wipeActive = true;
					wipeEffect.setAnimation(1);
					resetPending = true;
					return;
				}
				continueAfterResults();
				return;
			}
			if (foundItem == -1) {
				continueAfterResults();
				return;
			}
			blitPending = -1;
			rebuildPending = -1;
			phase = 0;
			determineAchievementToShow();
			if (pendingPopup >= 65 && popupPage == 0) {
				openStoryScreen(1);
				return;
			}
		} else if (resetPending && !wipeActive) {
			resetPending = false;
			blitPending = -1;
			rebuildPending = -1;
			phase = 0;
			wipeActive = true;
			wipeEffect.setAnimation(0);
			setPlayState(21);
		}
	}

	private static void drawLevelResults(Graphics graphics) {
		// A non-zero rebuildPending requests one rebuild of the result panel, and a non-zero
		// blitPending requests one blit of it.
		if (rebuildPending != 0) {
			rebuildPending = 0;
			for (int idx = 0; idx < 6; idx++) {
				rankOrder[idx] = idx;
			}
			// bubble sort the indexes by descending gem count
			int sorted;
			do {
				sorted = 1;
				for (int k = 0; k < 5; k++) {
					if (levelGemsByColor[rankOrder[k]] < levelGemsByColor[rankOrder[k + 1]]) {
						sorted = 0;
						int tmp = rankOrder[k];
						rankOrder[k] = rankOrder[k + 1];
						rankOrder[k + 1] = tmp;
					}
				}
			} while (sorted == 0);
			visibleScores = 6;
			// After the sort any zero counts sit at the end, so trimming them leaves only non-zero
			// entries shown.
			while (visibleScores > 0 && levelGemsByColor[rankOrder[visibleScores - 1]] == 0) {
				visibleScores--;
			}
			drawScreenBackground();
			drawBox(backgroundGraphics, 28, 104, true, smallFont, getText(79), true);
			baseLineY = lastBoxTop + 7;
			lineIndex = 0;
			int labelOffset = hintCount > 0 ? 20 : 0;
			if (adventureMode) {
				drawValueRow(
						labelOffset,
						baseLineY + lineIndex * 10,
						98,
						formatMoney(currentScore));
				System.out.println("if");
					lineIndex++;
			} else if (gameMode != 4) {
				drawValueRow(
						labelOffset,
						baseLineY + lineIndex * 10,
						98,
						formatMoney(currentScore));
				System.out.println("else");
				lineIndex++;
			}
			if (adventureMode) {
				smallFont.drawText(backgroundGraphics, getText(99), 10, baseLineY + lineIndex * 10, Graphics.TOP | Graphics.LEFT);
				smallFont.drawText(backgroundGraphics, formatMoney(adventureTotal), 118, baseLineY + lineIndex * 10, Graphics.TOP | Graphics.RIGHT);
			} else {
				smallFont.drawText(backgroundGraphics, getText(99), 10, baseLineY + lineIndex * 10, Graphics.TOP | Graphics.LEFT);
				smallFont.drawText(backgroundGraphics, formatMoney(quickPlayTotal), 118, baseLineY + lineIndex * 10, Graphics.TOP | Graphics.RIGHT);
			}
			lineIndex++;
			try {
				// writeDigits returns the digit count written into digitBuffer. If a row throws, the
				// rows after it are skipped.
				drawLabeledRow(baseLineY + lineIndex * 10, 97, new String(digitBuffer, 0, writeDigits(levelGemCount, 10, -1), "iso8859-1"));
				lineIndex++;
				drawLabeledRow(baseLineY + lineIndex * 10, 100, new String(digitBuffer, 0, writeDigits(levelMultiGroupClears, 10, -1), "iso8859-1"));
				lineIndex++;
				drawLabeledRow(baseLineY + lineIndex * 10, 81, new String(digitBuffer, 0, writeDigits(levelMostGroups, 10, -1), "iso8859-1"));
				lineIndex++;
				drawLabeledRow(baseLineY + lineIndex * 10, 82, new String(digitBuffer, 0, writeDigits(levelDeepestChain, 10, -1), "iso8859-1"));
				lineIndex++;
			} catch (Exception ex) {
			}
			for (int k = 0; k < visibleScores; k++) {
				// Slots split the 128-pixel width evenly, e.g. 3 counts land at x 32, 64 and 96.
				int slotX = (k + 1) * 128 / (visibleScores + 1);
				int value = levelGemsByColor[rankOrder[k]];
				smallFont.drawText(backgroundGraphics, Integer.toString(value), slotX, baseLineY + 7 + 80 - 7, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (blitPending != 0) {
			blitPending = 0;
			graphics.drawImage(backgroundImage, 0, 0, 0);
			drawBlinkingPrompt(graphics, smallFont, getText(71), 1);
			for (int k = 0; k < visibleScores; k++) {
				int slotX = (k + 1) * 128 / (visibleScores + 1);
				drawTileSprite(graphics, rankOrder[k], slotX, baseLineY + 7 + 70 - 7, true);
			}
		}
	}

	private static void drawTreasurePage() {
		String label = getText(200);
		// Treasure names appear only for found treasures, or for all of them when
		// earnedAchievements bit 0x40 is set.
		if (treasuresFound[selectedIndex] == 1 || (earnedAchievements & 0x40) != 0) {
			label = getText(201 + selectedIndex);
		}
		drawPopupBox(backgroundGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, label, 129, 4, gameSprites[37],
				15, false, 2, selectedIndex + 1, itemCount);
		int iconY = popupIconY;
		for (int idx = 0; idx < 15; idx++) {
			if (treasuresFound[idx] == 1 || (earnedAchievements & 0x40) != 0) {
				gameSprites[37].paintFrame(backgroundGraphics, 16 + idx, 64, iconY, 0, 0, 0);
			}
		}
		gameSprites[37].paintFrame(backgroundGraphics, 31 + selectedIndex, 64, iconY, 0, 0, 0);
	}

	private static void loadPuzzleStage() {
		puzzleStage = -1;
		// The search below never tests index 14. That makes level 14 the fallback once 0..13 are
		// all marked, and its flag is cleared here.
		if (puzzleDone[14] == 1) {
			puzzleDone[14] = 0;
		}
		// pick the first level that is not yet marked
		do {
			puzzleStage++;
		} while (puzzleStage < 14 && puzzleDone[puzzleStage] == 1);
		openResourceFile("/d7", true);
		byte[] data = readResource(puzzleStage, false);
		closeResourceFile();
		// Level data is width, height, then width * height cell bytes in row order. The size is
		// capped at 7 to fit the 49-cell arrays.
		boardWidth = data[0];
		boardHeight = data[1];
		if (boardWidth > 7) {
			boardWidth = 7;
		}
		if (boardHeight > 7) {
			boardHeight = 7;
		}
		colorCount = 6;
		int dataIdx = 2;
		maxCellClears = 0;
		int cellIdx = 0;
		for (int row = 0; row < 7; row++) {
			int col = 0;
			while (col < 7) {
				fallDelay[cellIdx] = 0;
				cellActive[cellIdx] = 1;
				cellClearCounts[cellIdx] = 0;
				if (col < boardWidth && row < boardHeight) {
					cellTypes[cellIdx] = data[dataIdx++] & 0xff;
					// Flag 0x40 keeps the low 6 bits and sets 0x1000. If both 0x40 and 0x80 are
					// set, this result no longer has 0x80, so the 0x40 form wins.
					if ((cellTypes[cellIdx] & 0x40) != 0) {
						cellTypes[cellIdx] = cellTypes[cellIdx] & 0x3f | 0x1000;
					}
					if ((cellTypes[cellIdx] & 0x80) != 0) {
						cellTypes[cellIdx] = cellTypes[cellIdx] & 0x3f | 0x80;
					}
				} else {
					// Cells outside the level area are typed 26.
					cellTypes[cellIdx] = 26;
				}
				cellPixelX[cellIdx] = col * 16;
				cellPixelY[cellIdx] = row * 16;
				cellTargetX[cellIdx] = col * 16;
				cellTargetY[cellIdx] = row * 16;
				drawnType[cellIdx] = cellTypes[cellIdx];
				cellDrawState[cellIdx] = 2;
				col++;
				cellIdx++;
			}
		}
		historyIndex = -1;
		historyTop = -1;
		historySavePending = true;
		movesCounted = false;
		moveCount = 0;
		currentScore = 0;
		levelIndex = puzzleStage;
		shownWidth = boardWidth;
		shownHeight = boardHeight;
		// The clip covers the used cells minus one pixel, e.g. 7 columns give 16 * 7 - 1 = 111.
		clipWidth = 16 * shownWidth - 1;
		clipHeight = 16 * shownHeight - 1;
	}

	private static void undoMove() {
		// Undo and redo run only when gameMode is 4.
		if (gameMode != 4) {
			return;
		}
		if ((keyMask & 2) != 0) {
			// Snapshot 0 is the oldest one kept, so undo stops there. Redo stops at historyTop.
			if (historyIndex <= 0) {
				return;
			}
			movesMade--;
			historyIndex--;
		} else {
			if ((keyMask & 8) == 0) {
				return;
			}
			if (historyIndex == historyTop) {
				return;
			}
			movesMade++;
			historyIndex++;
		}
		for (int idx = 0; idx < 49; idx++) {
			cellTypes[idx] = boardHistory[historyIndex][idx];
		}
		// The slot layout must match saveHistory: 14 scalars, gemsByColor in 14..19, levelGemsByColor in
		// 20..25.
		totalGems = stateHistory[historyIndex][0];
		maxGroupsInClear = stateHistory[historyIndex][1];
		deepestCascade = stateHistory[historyIndex][2];
		lineClears = stateHistory[historyIndex][3];
		mergeCount = stateHistory[historyIndex][4];
		bestRun = stateHistory[historyIndex][5];
		groupsOfThree = stateHistory[historyIndex][6];
		groupsOfFour = stateHistory[historyIndex][7];
		groupsOfFive = stateHistory[historyIndex][8];
		levelGemCount = stateHistory[historyIndex][9];
		cellsThisMove = stateHistory[historyIndex][10];
		levelMultiGroupClears = stateHistory[historyIndex][11];
		levelMostGroups = stateHistory[historyIndex][12];
		levelDeepestChain = stateHistory[historyIndex][13];
		for (int idx = 0; idx < 6; idx++) {
			gemsByColor[idx] = stateHistory[historyIndex][14 + idx];
			levelGemsByColor[idx] = stateHistory[historyIndex][20 + idx];
		}
		phase = 0;
		screenState = 0;
		countMoves();
		drawUndoRedoHints(backgroundGraphics);
	}

	private static void saveHistory() {
		// Writing one past the current index and setting historyTop to it drops any redo snapshots
		// beyond this point.
		historyIndex++;
		for (int idx = 0; idx < 49; idx++) {
			boardHistory[historyIndex][idx] = cellTypes[idx];
		}
		stateHistory[historyIndex][0] = totalGems;
		stateHistory[historyIndex][1] = maxGroupsInClear;
		stateHistory[historyIndex][2] = deepestCascade;
		stateHistory[historyIndex][3] = lineClears;
		stateHistory[historyIndex][4] = mergeCount;
		stateHistory[historyIndex][5] = bestRun;
		stateHistory[historyIndex][6] = groupsOfThree;
		stateHistory[historyIndex][7] = groupsOfFour;
		stateHistory[historyIndex][8] = groupsOfFive;
		stateHistory[historyIndex][9] = levelGemCount;
		stateHistory[historyIndex][10] = cellsThisMove;
		stateHistory[historyIndex][11] = levelMultiGroupClears;
		stateHistory[historyIndex][12] = levelMostGroups;
		stateHistory[historyIndex][13] = levelDeepestChain;
		for (int idx = 0; idx < 6; idx++) {
			stateHistory[historyIndex][14 + idx] = gemsByColor[idx];
			stateHistory[historyIndex][20 + idx] = levelGemsByColor[idx];
		}
		historyTop = historyIndex;
		historySavePending = false;
	}

	private static void drawUndoRedoHints(Graphics graphics) {
		if (screenState != 7 && screenState != 6) {
			buttonFont.setPalette(1);
			buttonFont.drawText(graphics, getText(75), 14, 157, Graphics.BOTTOM | Graphics.LEFT);
			buttonFont.drawText(graphics, getText(76), 124, 157, Graphics.BOTTOM | Graphics.RIGHT);
			buttonFont.setPalette(0);
		}
	}

	private static void drawMemoryBoard(Graphics graphics) {
		updateHud();
		graphics.drawImage(backgroundImage, 0, 0, 0);
		if (pickedCell != -1) {
			drawTileSprite(graphics, cellTypes[pickedCell], boardX + cellPixelX[pickedCell] + 8,
					boardY + cellPixelY[pickedCell] + 8, false);
		}
		if (targetCell != -1) {
			drawTileSprite(graphics, cellTypes[targetCell], boardX + cellPixelX[targetCell] + 8,
					boardY + cellPixelY[targetCell] + 8, false);
		}
		if (remainingCells == 0) {
			showBoardCursor = false;
		} else {
			showBoardCursor = true;
		}
		drawSprites(graphics);
		drawMeterTip(graphics);
		rebuildPending = 0;
	}

	private static void updateMemoryGame() {
		if (!levelWon) {
			playTimeFrames++;
			// Every 12 ticks playTime rises and timeLeft falls by one. setupMemoryLevel starts
			// timeLeft at 240.
			if (playTimeFrames >= 12) {
				playTimeFrames = 0;
				playTime++;
				timeLeft--;
			}
			phase++;
			processMoves();
			if ((keyMask & 0x4020) != 0) {
				if (pickedCell == -1 || targetCell == -1) {
					int idx = cursorCol + cursorRow * 7;
					// Only covered cells (type 25, value held in cellTimers) that are not already
					// picked can be chosen. Resetting phase restarts the reveal timeline at this
					// pick.
					if (cellTypes[idx] == 25 && idx != pickedCell && idx != targetCell) {
						playSound(3);
						phase = 0;
						addSprite(new Effect(1, new int[] { 3 }, gameSprites[35], boardX + cellPixelX[idx], boardY
								+ cellPixelY[idx]));
						if (pickedCell == -1) {
							pickedCell = idx;
						} else {
							targetCell = idx;
						}
						if (pickedCell == targetCell) {
							pickedCell = -1;
							targetCell = -1;
						}
					}
				}
				if (pickedCell != -1 && targetCell != -1) {
					// Counts attempts for the percentage shown when the board is finished.
					pairAttempts++;
				}
			}
			if (debugCodeEntered) {
				debugCodeStep = 0;
				phase = 10;
				// The debug code completes the board at once. It sets pairAttempts to the pair count,
				// so the percentage comes out as 100.
				remainingCells = 0;
				pairedCells = boardWidth * boardHeight;
				pairAttempts = boardWidth * boardHeight / 2;
				memoryLevelsDone[memoryLevel] = 1;
			}
		} else {
			phase++;
		}
		// reveal the two picked cells
		if (phase == 2) {
			if (pickedCell != -1) {
				cellTypes[pickedCell] = cellTimers[pickedCell];
			}
			if (targetCell != -1) {
				cellTypes[targetCell] = cellTimers[targetCell];
			}
		}
		if (phase == 6 && pickedCell != -1 && targetCell != -1) {
			if (cellTimers[pickedCell] == cellTimers[targetCell]) {
				playSound(7);
				addSprite(new Effect(
						1,
						new int[] { 0 },
						gameSprites[40 + cellTimers[pickedCell]],
						boardX + cellPixelX[pickedCell] + 8,
						boardY + cellPixelY[pickedCell] + 8));
				insertSprite(new Effect(1, new int[] { 0, cellTimers[pickedCell] }, ballImage, boardX
						+ cellPixelX[pickedCell] + 8, boardY + cellPixelY[pickedCell] + 8), 1);
				addSprite(new Effect(1, new int[] { 0 }, gameSprites[40 + cellTimers[targetCell]], boardX
						+ cellPixelX[targetCell] + 8, boardY + cellPixelY[targetCell] + 8));
				addSprite(new Effect(1, new int[] { 0, cellTimers[targetCell] }, ballImage, boardX
						+ cellPixelX[targetCell] + 8, boardY + cellPixelY[targetCell] + 8));
				// Bit 0x8000 marks a matched cell and keeps the value in the low bits.
				cellTypes[pickedCell] |= 0x8000;
				cellTypes[targetCell] |= 0x8000;
				gameSprites[35].paintFrame(backgroundGraphics, 11, boardX + cellPixelX[pickedCell], boardY + cellPixelY[pickedCell],
						0, 0, 0);
				gameSprites[35].paintFrame(backgroundGraphics, 11, boardX + cellPixelX[targetCell], boardY + cellPixelY[targetCell],
						0, 0, 0);
				if (boardBackground != null) {
					// Converts the 7-wide cell index into the packed tile index, e.g. width 4,
					// cell 9 (col 2, row 1) gives 2 + 1 * 4 = 6.
					int tileA = pickedCell % 7 + pickedCell / 7 * boardWidth;
					boardBackground.drawTile(backgroundGraphics, tileA, boardX + cellPixelX[pickedCell], boardY
							+ cellPixelY[pickedCell], 0);
					int tileB = targetCell % 7 + targetCell / 7 * boardWidth;
					boardBackground.drawTile(backgroundGraphics, tileB, boardX + cellPixelX[targetCell], boardY
							+ cellPixelY[targetCell], 0);
				}
				remainingCells -= 2;
				pairedCells += 2;
				pickedCell = -1;
				targetCell = -1;
			} else {
				playSound(6);
			}
		}
		if (phase == 10) {
			if (remainingCells == 0) {
				playSound(10);
				levelWon = true;
				memoryLevelsDone[memoryLevel] = 1;
				int percent;
				if (pairAttempts == 0) {
					percent = 0;
				} else {
					// Pairs * 100 / attempts, e.g. 8 pairs found in 10 attempts gives 80. The zero
					// check guards the division.
					percent = boardWidth * boardHeight / 2 * 100 / pairAttempts;
				}
				// The best percentage is kept only outside adventureMode.
				if (!adventureMode && percent > bestPercent) {
					bestPercent = percent;
				}
				return;
			}
			if (pickedCell != -1 && targetCell != -1 && cellTimers[pickedCell] != cellTimers[targetCell]) {
				cellTypes[pickedCell] = 25;
				cellTypes[targetCell] = 25;
				drawnType[pickedCell] = -1;
				drawnType[targetCell] = -1;
				pickedCell = -1;
				targetCell = -1;
			}
		}
		if (remainingCells == 0 && phase == 12) {
			if (boardBackground != null) {
				boardBackground = null;
			}
			saveOrLoad(true);
			phase = 0;
			hintAnimTimer = 0;
			clearSprites();
			setPlayState(6);
			redrawBackgroundArea(2, 149, 9, 8);
		}
	}

	private static void setupMemoryLevel() {
		rebuildPending = -1;
		levelStartTime = playTime;
		clearInput(0);
		phase = 0;
		setPlayState(35);
		pickedCell = -1;
		targetCell = -1;
		hintCount = 0;
		timeLeft = 240;
		clearSprites();
		memoryLevel = -1;
		if (memoryLevelsDone[14] == 1) {
			memoryLevelsDone[14] = 0;
		}
		// Takes the first level 0..13 not yet marked, or 14 when all are.
		do {
			memoryLevel++;
		} while (memoryLevel < 14 && memoryLevelsDone[memoryLevel] == 1);
		levelIndex = memoryLevel;
		// Every size here has an even cell count. The pair loop below writes two cells per step
		// and relies on that.
		switch (memoryLevel) {
		case 0:
		case 1:
			boardWidth = 4;
			boardHeight = 4;
			colorCount = 3;
			break;
		case 2:
		case 3:
			boardWidth = 5;
			boardHeight = 4;
			colorCount = 3;
			break;
		case 4:
		case 5:
			boardWidth = 4;
			boardHeight = 5;
			colorCount = 3;
			break;
		case 6:
		case 7:
			boardWidth = 4;
			boardHeight = 6;
			colorCount = 3;
			break;
		case 8:
		case 9:
			boardWidth = 6;
			boardHeight = 4;
			colorCount = 4;
			break;
		case 10:
		case 11:
			boardWidth = 6;
			boardHeight = 6;
			colorCount = 4;
			break;
		case 12:
		case 13:
			boardWidth = 7;
			boardHeight = 6;
			colorCount = 4;
			break;
		case 14:
			boardWidth = 6;
			boardHeight = 7;
			colorCount = 5;
			break;
		}
		boardBackground = null;
		setCursor(0, 0);
		playTimeFrames = 0;
		levelWon = false;
		pairAttempts = 0;
		int cellCount;
		remainingCells = cellCount = boardWidth * boardHeight;
		pairedCells = 0;
		for (int idx = 0; idx < 49; idx++) {
			cellTypes[idx] = 25;
			cellTimers[idx] = 0;
			cellPixelX[idx] = 16 * (idx % 7);
			cellPixelY[idx] = 16 * (idx / 7);
			cellTargetX[idx] = cellPixelX[idx];
			cellTargetY[idx] = cellPixelY[idx];
		}
		// place matching pairs in reading order
		for (int idx = 0; idx < cellCount; idx += 2) {
			// Pairs cycle through the first colorCount candidates. A 4x4 board with 3 colours uses
			// candidates 0,1,2,0,1,2,0,1.
			int value = colorOrder[idx / 2 % colorCount];
			int col = idx % boardWidth;
			int row = idx / boardWidth;
			cellTimers[col + row * 7] = value;
			int nextCol = (idx + 1) % boardWidth;
			int nextRow = (idx + 1) / boardWidth;
			cellTimers[nextCol + nextRow * 7] = value;
		}
		// shuffle by random swaps
		for (int idx = 2 * cellCount; idx > 0; idx--) {
			// 2 * cellCount random swaps, each between two cells inside the boardWidth by
			// boardHeight area. Cells outside keep value 0.
			int cellA = randomInt(boardWidth) + randomInt(boardHeight) * 7;
			int cellB = randomInt(boardWidth) + randomInt(boardHeight) * 7;
			int tmp = cellTimers[cellA];
			cellTimers[cellA] = cellTimers[cellB];
			cellTimers[cellB] = tmp;
		}
		for (int idx = 0; idx < 49; idx++) {
			cellActive[idx] = 1;
			cellDrawState[idx] = 2;
		}
	}

	private static void restartMemoryLevel() {
		setupMemoryLevel();
		// setupMemoryLevel leaves currentScore alone, so a restart clears it here.
		currentScore = 0;
		drawBoardBackground();
	}

  // Draws the level result summary and the footer overlay when requested
  private static void drawMemoryResults(Graphics g) {
    // One-shot request flags: each is cleared before drawing, so its output is drawn once per
    // request. endTransition sets both to -1.
    if ((rebuildPending != 0)) {
      rebuildPending = 0;
      int pct = 0;
      if ((pairAttempts != 0))
        pct = (boardWidth * boardHeight / 2 * 100 / pairAttempts);
      else
        pct = 0;
      // Runs in adventureMode never raise bestPercent.
      if ((!adventureMode && pct > bestPercent))
        bestPercent = pct;
      drawScreenBackground();
      lineIndex = 0;
      drawBox(backgroundGraphics, 63, 34, true, smallFont, getText(79), true);
      // Result rows start 7 pixels below lastBoxTop and are spaced 10 pixels apart.
      baseLineY = lastBoxTop + 7;
      drawLabeledRow(baseLineY + lineIndex * 10, 172, new StringBuffer().append(pct).append("%").toString());
      ++lineIndex;
      drawLabeledRow(baseLineY + lineIndex * 10, 173, formatTime(240 - timeLeft, false));
      ++lineIndex;

    }

    if ((blitPending != 0)) {
      blitPending = 0;
      g.drawImage(backgroundImage, 0, 0, 0);
      drawBlinkingPrompt(g, smallFont, getText(71), 1);

    }
    return;
  }

  /** Initialize a scroll/notification page. */
  private static void initPage(int page) {
    needsRedraw = true;
    autoSave = false;
    transitionPhase = 1;
    pageKind = page;
    phaseTicks = 0;
    dialogOpen = false;
    // panelHeight stays zero until measurePanel runs, so the type 5 transition set here starts with
    // zero height.
    panelHeight = 0;
    // panelBaseY copies the start Y before setTransition, because its type 5 resets panelCurrentY
    // to panelBaseY.
    panelCurrentY = 85;
    panelBaseY = panelCurrentY;
    setTransition(5, 5);
    titleText = "";
    subtitleText = "";
    footerText = getText(71);
    leftIcon = -1;
    rightIcon = -1;
    pageTextAnchor = 3;
    pageCountdown = 0;
    pageGlyphs = null;
    clearInput(0);
    return;
  }

  /** Start a page with the dialog flag set. */
  private static void openPage(int page) {
    initPage(page);
    // Set after initPage, which clears dialogOpen.
    dialogOpen = true;
    return;
  }

  /** Set the page's auto-advance countdown. */
  private static void setPageCountdown(int count) {
    pageCountdown = count;
    // pageCountdownStart is kept so page 4 can reload the countdown after each label.
    pageCountdownStart = count;
    clearInput(0);
    return;
  }

  /** Set the page title text. */
  private static void setTitleText(String title) {
    titleText = title;
    return;
  }

  /** Set page body text lines. */
  private static void setPageLabels(String pages[]) {
    pageLabels = pages;
    pageLabelIndex = 0;
    return;
  }

  /** Lay out the glyphs for the current page text. */
  private static void loadPageGlyphs() {
    int textWidth = 113;
    // A left icon shrinks the text width by 24 pixels, from 113 to 89.
    if (leftIcon != -1)
      textWidth -= 6 << 2;
    // Pages 2 and 4 lay out the current pageLabels entry; other pages lay out the title.
    if ((pageKind != 2 && pageKind != 4)) {
      pageGlyphs = new short[50 + 50];
      // Only the first 100 entries of the layout result are kept, so measureText must return at
      // least that many.
      System.arraycopy(smallFont.measureText(titleText, textWidth), 0, pageGlyphs, 0, 50 + 50);
      return;

    }

    pageGlyphs = new short[50 + 50];
    System.arraycopy(smallFont.measureText(pageLabels[pageLabelIndex], textWidth), 0, pageGlyphs, 0, 50 + 50);
  }

  /** Compute the icon offsets. */
  private static void computeIconOffsets() {
    iconOffsetLeft = 0;
    rightIconHeight = 0;
    if ((leftIcon != -1))
      iconOffsetLeft = 6 << 2;

    if ((rightIcon != -1))
      rightIconHeight = 51;

    return;
  }

  /** Calculate the height of the current panel layout. */
  private static void measurePanel() {
    computeIconOffsets();
    panelHeight = 0;
    if ((pageKind != 2 && pageKind != 4)) {
      loadPageGlyphs();
      // Count in pageGlyphs[0] times smallFont.metrics[0], with one pixel between entries, plus
      // 10. For example, 3 and 8 give 2 + 24 + 10 = 36.
      int w = (pageGlyphs[0] - 1) * 1 + pageGlyphs[0] * (smallFont.metrics[0] & 0xff) + 10;
      if ((w > panelHeight))
        panelHeight = w;

    }

    else {
      int textWidth = 113 - iconOffsetLeft;
      // Paged layouts are sized to the largest label, so the panel keeps one size across labels.
      // The line count is read from Sprite.lineBreaks[0] after each measureText call.
      for (int i = 0; i < pageLabels.length; ++i) {
        smallFont.measureText(pageLabels[i], textWidth);
        int w = (Sprite.lineBreaks[0] - 1) * 1 + Sprite.lineBreaks[0] * (smallFont.metrics[0] & 0xff) + 10;
        if ((w > panelHeight))
          panelHeight = w;

      }

      pageLabelIndex = 0;

    }

    if ((rightIcon != -1))
      panelHeight += rightIconHeight;

    return;
  }

  /** Draw the title band. */
  private static void drawPanelTitle() {
    int halfHeight = panelCurrentHeight / 2;
    // smallFont is shared, so its palette is forced to 1 for the title and then restored.
    int savedPalette = smallFont.currentPalette;
    smallFont.setPalette(1);
    // The band is centred on panelCurrentY: its top sits half the current height above it.
    drawBoxEx(backgroundGraphics, panelCurrentY - halfHeight, panelCurrentHeight, true, smallFont, subtitleText, true, false);
    smallFont.setPalette(savedPalette);
    return;
  }

  private static void setSubtitle(String subtitle) {
    subtitleText = subtitle;
  }

  private static void setFooter(String footer) {
    footerText = footer;
  }

  /** Initialize the transition animation state. */
  private static void setTransition(int type, int direction) {
    transitionType = type;
    transitionDir = direction;
    panelOffsetX = 0;
    // Entry positions: type 0 grows from height 4; types 1 and 2 start 128 pixels left or right;
    // type 3 starts above at -80; type 4 starts below at 240; type 5 appears in place. Type 2
    // leaves panelCurrentY as it was.
    switch (transitionType) {
      case 0:
        panelCurrentHeight = 8 / 2;
        panelOffsetX = 0;
        panelCurrentY = panelBaseY;
        break;
      case 1:
        panelCurrentHeight = panelHeight;
        panelOffsetX = -128;
        panelCurrentY = panelBaseY;
        break;
      case 2:
        panelCurrentHeight = panelHeight;
        panelOffsetX = 128;
        break;
      case 5:
        panelCurrentHeight = panelHeight;
        panelCurrentY = panelBaseY;
        break;
      case 3:
        panelCurrentHeight = panelHeight;
        panelCurrentY = -80;
        break;
      case 4:
        panelCurrentHeight = panelHeight;
        panelCurrentY = 240;
        break;
    }
  }

  /** Advance and evaluate the active page transition state. */
  private static void updateTransition() {
    // phaseTicks counts ticks within the current phase and is zeroed at every phase change.
    ++phaseTicks;
    // Phase 1 moves the panel in, phase 2 waits for the page's exit condition, and phase 3 moves
    // it out along transitionDir.
    switch (transitionPhase) {
      case 1:
        // Layout runs on the first tick rather than in initPage, so title, labels and icons set
        // after initPage are used.
        if ((phaseTicks == 1)) {
          computeIconOffsets();
          loadPageGlyphs();

        }

        switch (transitionType) {
          case 0:
            // Height doubles each tick (4, 8, 16, ...) and is then clamped, so a panel 100 high
            // opens in 5 ticks.
            panelCurrentHeight <<= 1;
            if (panelCurrentHeight >= panelHeight) {
              panelCurrentHeight = panelHeight;
              phaseTicks = 0;
              transitionPhase = 2;

            }

            break;
          case 1:
            // At 16 pixels per tick, an offset of -128 reaches 0 in 8 ticks.
            panelOffsetX += 8 << 1;
            if (panelOffsetX >= 0) {
              panelOffsetX = 0;
              phaseTicks = 0;
              transitionPhase = 2;

            }

            break;
          case 2:
            panelOffsetX -= 8 << 1;
            if (panelOffsetX <= 0) {
              panelOffsetX = 0;
              phaseTicks = 0;
              transitionPhase = 2;

            }

            break;
          case 3:
            panelCurrentY += 16;
            if (panelCurrentY >= panelBaseY) {
              panelCurrentY = panelBaseY;
              phaseTicks = 0;
              transitionPhase = 2;

            }

            break;
          case 4:
            panelCurrentY -= 16;
            if (panelCurrentY <= panelBaseY) {
              panelCurrentY = panelBaseY;
              phaseTicks = 0;
              transitionPhase = 2;

            }

            break;
          case 5:
            phaseTicks = 0;
            transitionPhase = 2;
            break;
        }// switch(transitionType);

        break;
      case 2:
        switch (pageKind) {
          case 1:
            if ((keyMask != 0)) {

              phaseTicks = 0;
              transitionPhase = 3;

            }

            break;
          case 2:
            // A key press advances the label. Past the last label the index stays on it and the
            // exit begins.
            if ((keyMask != 0)) {
              ++pageLabelIndex;
              pageGlyphs = null;
              if ((pageLabelIndex == pageLabels.length)) {
                --pageLabelIndex;
                phaseTicks = 0;
                transitionPhase = 3;

              }

            }

            break;
          case 3:
            // Counts down one per tick; a key press ends the page early. A pending autoSave is
            // written only when page 3 exits.
            --pageCountdown;
            if ((pageCountdown <= 0 || keyMask != 0)) {

              phaseTicks = 0;
              transitionPhase = 3;
              if ((autoSave))
                saveOrLoad(true);

            }

            break;
          case 4:
            --pageCountdown;
            if ((pageCountdown <= 0 || keyMask != 0)) {
              // The countdown is reloaded from pageCountdownStart for each label.
              pageCountdown = pageCountdownStart;
              ++pageLabelIndex;
              pageGlyphs = null;
              if ((pageLabelIndex == pageLabels.length)) {
                --pageLabelIndex;
                phaseTicks = 0;
                transitionPhase = 3;

              }

            }

            break;
        }// switch(pageKind);

        break;
      case 3:
        switch (transitionDir) {
          case 0:
            panelCurrentHeight /= 2;
            if (panelCurrentHeight < 8 / 2) {
              // endTransition clears pageKind, so returning at once keeps the rest of this tick
              // off the closed page.
              endTransition();
              return;

            }

            break;
          case 1:
            panelOffsetX += 8 << 1;
            if (panelOffsetX >= 128) {
              endTransition();
              return;

            }

            break;
          case 2:
            panelOffsetX -= 8 << 1;
            if (panelOffsetX <= -128) {
              endTransition();
              return;

            }

            break;
          case 5:
            endTransition();
            return;
          case 3:
            panelCurrentY += 16;
            if (panelCurrentY >= 240) {
              endTransition();
              return;

            }

            break;
          case 4:
            panelCurrentY -= 16;
            if (panelCurrentY <= -80) {
              endTransition();
              return;

            }

            break;
        }// switch(transitionDir);

        break;
    }// switch(transitionPhase);

    return;
  }

  /** Draw the current page. */
  private static void drawPage(Graphics g) {
    int panelX = 0;
    int textWidth = 113;
    if (leftIcon != -1)
      textWidth -= 6 << 2;

    // Only pageTextAnchor 3 and 6 place the panel at 64 plus the slide offset; any other value leaves
    // panelX at 0.
    if ((pageTextAnchor == 3 || pageTextAnchor == 6)) {
      panelX = 64 + panelOffsetX;
      if ((iconOffsetLeft != 0))
        panelX += (iconOffsetLeft >> 1);

    }

    int textX = panelX;
    if ((pageTextAnchor == 6)) {
      int anchorTextWidth = 113;
      if (leftIcon != -1)
        anchorTextWidth -= 6 << 2;

      // For pageTextAnchor 6, text starts half the text width left of panelX.
      textX -= (anchorTextWidth >> 1);

    }

    int panelY = (panelCurrentY);
    String text = titleText;
    if ((pageKind == 2 || pageKind == 4)) {
      text = pageLabels[pageLabelIndex];
      loadPageGlyphs();

    }

    // The title band and non-paged text are drawn once per page into backgroundGraphics. Paged text is
    // drawn on g every frame because its label changes.
    if ((needsRedraw)) {
      drawPanelTitle();
      if ((pageKind != 2 && pageKind != 4)) {
        smallFont.spacing = 1;
        smallFont.drawMeasured(backgroundGraphics, text, pageGlyphs, textX, panelY - 3, 0, -1, pageTextAnchor);

      }

      needsRedraw = false;

    }

    g.drawImage(backgroundImage, 0, 0, 0);
    if ((pageKind == 2 || pageKind == 4)) {
      smallFont.spacing = 1;
      smallFont.drawMeasured(g, text, pageGlyphs, textX, panelY - 3, 0, -1, pageTextAnchor);

    }

    if ((leftIcon != -1)) {
      // Shift binds looser than subtraction. For example, panelX 76 and textWidth 89 give
      // ((76 - 44 - 2) >> 1) + 2 = 17.
      int x = (panelX - (textWidth >> 1) - 2 >> 1) + 2;
      drawTileSprite(g, leftIcon, x, panelCurrentY - 3, false);
      drawGemEffect(g, leftIcon, x, panelCurrentY - 3);

    }

    if ((footerText != null)) {
      drawBlinkingPrompt(g, smallFont, footerText, 1);

    }

    g.setClip(0, 0, 128, 160);
    // The icon effect is drawn only while the panel is at rest.
    if ((rightIcon != -1 && transitionPhase == 2)) {
      if ((rightIcon == 1000)) {
        iconEffect.x = panelX << 8;
        // Positions use 8 fraction bits, and the shift covers the whole difference. For example, Y
        // 85 with offset 51 gives (85 - 25) << 8.
        iconEffect.y = panelCurrentY - rightIconHeight / 2 << 8;
        iconEffect.advance();
        iconEffect.draw(g);

      }

    }

    return;
  }

  /** End the page and return to the game. */
  private static void endTransition() {
    pageKind = -1;
    clearInput(0);
    blitPending = -1;
    rebuildPending = -1;
    // cellDrawState must have at least 49 entries.
    for (int i = 0; i < 49; ++i)
      cellDrawState[i] = 2;
    return;
  }

  /** Check if an active page is progressing. */
  private static boolean isPageOpen() {
    // -1 means no page is active.
    if (pageKind != -1)
      return true;
    return false;
  }// ======================================================================
   // Sprite Manager: add, remove, sort, update, render

  /** Add a sprite to the active list. */
  private static void addSprite(Effect effect) {
    insertSprite(effect, 0);
    return;
  }

  /** Insert a sprite at the correct layer position. */
  private static void insertSprite(Effect effect, int layer) {
    // A full list of 256 drops the new sprite silently, so spriteList needs at least 256 slots.
    if ((spriteCount == 256))
      return;
    effect.layer = layer;
    int i;
    // The scan from the end stops at the first layer at or below the new one, so a new sprite
    // lands after existing sprites of its layer and insertion order holds within a layer.
    for (i = spriteCount; i > 0 && spriteList[i - 1].layer > layer; --i)
      ;
    for (int j = spriteCount; j > i; --j)
      spriteList[j] = spriteList[j - 1];
    spriteList[i] = effect;
    ++spriteCount;
    return;
  }

  /** Mark a sprite as active. */
  private static void markActive(Effect effect) {
    // The guard keeps repeated calls from miscounting activeCount.
    if (!effect.active) {
      effect.active = true;
      ++activeCount;
    }
    return;
  }

  /** Mark a sprite as inactive. */
  public static void markInactive(Effect effect) {
    if ((effect.active)) {
      effect.active = false;
      --activeCount;
    }
    return;
  }

  /** Update all sprites and remove inactive ones. */
  private static void updateSprites() {
    int removed = 0;
    for (int i = 0; i < spriteCount; ++i) {
      // Type 0 marks a sprite for removal; its active count is released before the slot is nulled.
      if ((spriteList[i].type == 0)) {
        if ((spriteList[i].active))
          --activeCount;
        spriteList[i] = null;
        ++removed;

      }

      else if ((screenState < 37 || screenState > 41)) {
        spriteList[i].update();

      }

      else if ((spriteList[i].type == 3)) {
        spriteList[i].update();

      }

    }

    if ((removed > 0)) {
      // Compaction keeps survivors in order, so the list stays sorted by layer. j never falls
      // behind i.
      for (int i = 0, j = 0; i < spriteCount; ++i)
        if ((spriteList[i] == null)) {
          if (j <= i)
            j = i + 1;
          for (; j < spriteCount && spriteList[j] == null; ++j)
            ;
          if ((j == spriteCount))
            break;
          spriteList[i] = spriteList[j];
          spriteList[j] = null;
        }

      spriteCount -= removed;

    }

    return;
  }

  /** Draw all active sprites within the board viewport. */
  private static void drawSprites(Graphics g) {
    // The layered path relies on that order: layers up to 50 draw below drawBoardCursor and the rest
    // draw above.
    if ((!showBoardCursor || hideBoard || isPageOpen())) {
      for (int i = 0; i < spriteCount; ++i) {
        if ((screenState < 37 || screenState > 41)) {
          spriteList[i].render(g);

        }

        else if ((spriteList[i].type == 3)) {
          spriteList[i].render(g);

        }

      }

    }

    else {
      int i;
      for (i = 0; i < spriteCount && spriteList[i].layer <= (50); ++i) {
        spriteList[i].render(g);

      }

      drawBoardCursor(g);
      for (; i < spriteCount; ++i) {
        spriteList[i].render(g);

      }

    }

    return;
  }

  /** Remove all sprites from the active list. */
  private static void clearSprites() {
    // References are cleared as well as counts, and hintAnimTimer resets too.
    for (int i = 0; i < spriteCount; ++i)
      spriteList[i] = null;
    activeCount = 0;
    hintAnimTimer = 0;
    spriteCount = 0;
    return;
  }// ======================================================================
   // Record Store: save/load progress via RecordStore

  /** Write a 32-bit little-endian int to the byte array at the given offset. */
  private static int writeInt(byte arr[], int offs, int val) {
    // Returns the offset just past the value. For example, 0x01020304 at offset 0 writes bytes 04
    // 03 02 01 and returns 4.
    arr[offs++] = ((byte) (val & 0xff));
    arr[offs++] = ((byte) ((val >>> 8) & 0xff));
    arr[offs++] = ((byte) ((val >>> 16) & 0xff));
    arr[offs++] = ((byte) ((val >>> 24) & 0xff));
    return offs;
  }

  /** Read a 32-bit little-endian int from the byte array at the given offset. */
  private static int readInt(byte arr[], int offs) {
    // Masking each byte with 0xff stops a byte of 0x80 or more from sign-extending over the higher
    // bits. The caller's offset is not advanced, so callers add 4 themselves.
    return (arr[offs++] & 0xff)
        | ((arr[offs++] & 0xff) << 8)
        | ((arr[offs++] & 0xff) << 16)
        | ((arr[offs] & 0xff) << 24);
  }

  /**
   * Save or load all game progress to the RecordStore.
   */
  private static void saveOrLoad(boolean save) {
    RecordStore rs = null;
    try {
      // With create set to true, a missing store is made empty. A first load then finds no record
      // and keeps the defaults from resetProgress.
      RecordEnumeration re = (rs = RecordStore.openRecordStore(recordStoreName, true)).enumerateRecords(null, null, false);
      if ((save)) {

        // This field order is the record format. The load branch reads the same order, so any
        // field added, removed or moved must change both branches together.
        int offs = 0;
        // The buffer must hold every byte written below: 27 four-byte ints (108 bytes) plus 201
        // single bytes, 309 in all. If saveSize is smaller, a write throws and the save ends in
        // the catch below.
        byte data[] = new byte[saveSize];
        offs = writeInt(data, offs, playTime);
        offs = writeInt(data, offs, totalGems);
        offs = writeInt(data, offs, maxGroupsInClear);
        offs = writeInt(data, offs, deepestCascade);
        offs = writeInt(data, offs, counterI);
        offs = writeInt(data, offs, bestEndlessScore);
        offs = writeInt(data, offs, lastAdventureScore);
        data[offs++] = ((byte) counterP);
        offs = writeInt(data, offs, lastMove);
        offs = writeInt(data, offs, bestPercent);
        for (int i = 0; i < 15; ++i)
          data[offs++] = treasuresFound[i];
        byte flagByte = 0;
        if ((soundEnabled))
          flagByte = (byte) (flagByte | 1);
        if ((vibrationEnabled))
          flagByte = (byte) (flagByte | 2);
        // Flag byte layout: bit 0 soundEnabled, bit 1 vibrationEnabled, bits 2-3 tipsMode, bit 4
        // moreGamesSeen, bit 5 tutorialShown.
        flagByte = (byte) (flagByte | (tipsMode & 0x3) << 2);
        if ((moreGamesSeen))
          flagByte = (byte) (flagByte | 16);
        if ((tutorialShown))
          flagByte = (byte) (flagByte | 32);
        data[offs++] = flagByte;
        flagByte = 0;
        if ((introPending))
          flagByte = (byte) (flagByte | 1);
        if ((effectsEnabled))
          flagByte = (byte) (flagByte | 2);
        data[offs++] = flagByte;
        offs = writeInt(data, offs, tipsShownMode1);
        offs = writeInt(data, offs, tipsShownMode2);
        data[offs++] = collectedBits;
        for (int i = 0; i < 6; ++i) {
          offs = writeInt(data, offs, gemsByColor[i]);

        }

        offs = writeInt(data, offs, lineClears);
        offs = writeInt(data, offs, areaClears);
        offs = writeInt(data, offs, mergeCount);
        offs = writeInt(data, offs, wildcardsUsed);
        offs = writeInt(data, offs, bestRun);
        offs = writeInt(data, offs, groupsOfThree);
        offs = writeInt(data, offs, groupsOfFour);
        offs = writeInt(data, offs, groupsOfFive);
        offs = writeInt(data, offs, adventureTotal);
        data[offs++] = ((byte) adventureProgress);
        data[offs++] = ((byte) currentWorld);
        // Two 4-bit stage values packed into one byte
        for (int i = 0; i < 64; ++i) {
          // This packing holds only while each stageDone value stays in 0..15; a larger value
          // would spill into the stageRatings nibble.
          data[offs++] = (byte) (stageDone[i] + (stageRatings[i] << 4));

        }

        for (int i = 0; i < 8; ++i) {
          data[offs++] = keyBindings[i];

        }

        for (int i = 0; i < 16; ++i) {
          data[offs++] = milestoneFlags[i];

        }

        data[offs++] = (byte) unlockedModes;
        data[offs++] = (byte) earnedAchievements;
        for (int i = 0; i < 15; ++i) {
          data[offs++] = classicDone[i];

        }

        for (int i = 0; i < 15; ++i) {
          data[offs++] = scoreDone[i];

        }

        for (int i = 0; i < 15; ++i) {
          data[offs++] = tilesDone[i];

        }

        for (int i = 0; i < 15; ++i) {
          data[offs++] = colorsDone[i];

        }

        for (int i = 0; i < 15; ++i) {
          data[offs++] = puzzleDone[i];

        }

        for (int i = 0; i < 15; ++i) {
          data[offs++] = memoryLevelsDone[i];

        }

        // This is the last field, so the returned offset is not kept.
        writeInt(data, offs, quickPlayTotal);
        // Only the first record in the store is used: it is overwritten when present and added
        // otherwise.
        if ((re.hasNextElement())) {
          rs.setRecord(re.nextRecordId(), data, 0, data.length);

        }

        else {
          rs.addRecord(data, 0, data.length);

        }

      }

      else {
        int offs = 0;
        byte flagByte = 0;
        // Defaults come first, so a store with no record, or a read that throws partway, leaves
        // every field not yet read at its reset value.
        resetProgress();
        // This is true when no record exists. It is cleared while reading and set again only after
        // earnedAchievements is read, so a record that ends before that point leaves it false.
        recordsLoaded = true;
        if ((re.hasNextElement())) {
          recordsLoaded = false;
          byte data[] = rs.getRecord(re.nextRecordId());
          playTime = readInt(data, offs);
          offs += 4;
          totalGems = readInt(data, offs);
          offs += 4;
          maxGroupsInClear = readInt(data, offs);
          offs += 4;
          deepestCascade = readInt(data, offs);
          offs += 4;
          counterI = readInt(data, offs);
          offs += 4;
          bestEndlessScore = readInt(data, offs);
          offs += 4;
          lastAdventureScore = readInt(data, offs);
          offs += 4;

          // Single bytes come back sign-extended, so these one-byte fields round-trip only for
          // values in -128..127.
          counterP = data[offs++];

          lastMove = readInt(data, offs);
          offs += 4;
          bestPercent = readInt(data, offs);
          offs += 4;
          for (int i = 0; i < 15; ++i)
            treasuresFound[i] = data[offs++];
          flagByte = data[offs++];
          soundEnabled = ((flagByte & 1) != 0);
          vibrationEnabled = ((flagByte & 2) != 0);
          tipsMode = (flagByte >> 2) & 0x3;
          moreGamesSeen = ((flagByte & 16) != 0);
          tutorialShown = ((flagByte & 32) != 0);
          flagByte = data[offs++];
          introPending = ((flagByte & 1) != 0);
          effectsEnabled = ((flagByte & 2) != 0);
          tipsShownMode1 = readInt(data, offs);
          offs += 4;
          tipsShownMode2 = readInt(data, offs);
          offs += 4;
          collectedBits = data[offs++];
          for (int i = 0; i < 6; ++i) {
            gemsByColor[i] = readInt(data, offs);
            offs += 4;

          }

          lineClears = readInt(data, offs);
          offs += 4;
          areaClears = readInt(data, offs);
          offs += 4;
          mergeCount = readInt(data, offs);
          offs += 4;
          wildcardsUsed = readInt(data, offs);
          offs += 4;
          bestRun = readInt(data, offs);
          offs += 4;
          groupsOfThree = readInt(data, offs);
          offs += 4;
          groupsOfFour = readInt(data, offs);
          offs += 4;
          groupsOfFive = readInt(data, offs);
          offs += 4;
          adventureTotal = readInt(data, offs);
          offs += 4;
          adventureProgress = data[offs++];
          currentWorld = data[offs++];
          for (int i = 0; i < 64; ++i) {
            // The low nibble goes to stageDone and the high nibble to stageRatings, matching the
            // save packing.
            stageDone[i] = (byte) (data[offs] & 0xf);
            stageRatings[i] = (byte) (data[offs++] >> 4);

          }

          for (int i = 0; i < 8; ++i) {
            keyBindings[i] = data[offs++];

          }

          for (int i = 0; i < 16; ++i) {
            milestoneFlags[i] = data[offs++];

          }

          unlockedModes = data[offs++];
          earnedAchievements = data[offs++];
          recordsLoaded = true;
          for (int i = 0; i < 15; ++i) {
            classicDone[i] = data[offs++];

          }

          for (int i = 0; i < 15; ++i) {
            scoreDone[i] = data[offs++];

          }

          for (int i = 0; i < 15; ++i) {
            tilesDone[i] = data[offs++];

          }

          for (int i = 0; i < 15; ++i) {
            colorsDone[i] = data[offs++];

          }

          for (int i = 0; i < 15; ++i) {
            puzzleDone[i] = data[offs++];

          }

          for (int i = 0; i < 15; ++i) {
            memoryLevelsDone[i] = data[offs++];

          }

          quickPlayTotal = readInt(data, offs);

        }

      }

      re.destroy();

    } catch (Exception e) {
      e.printStackTrace();

    }

    // Closing sits in its own try, so the store is closed even after a read or write threw.
    // Failures are only printed and never reach the caller.
    try {
      if ((rs != null))
        rs.closeRecordStore();

    } catch (Exception e) {
      e.printStackTrace();

    }

    return;
  }

  /** Queue a tip for the given cell type if that kind of tip has not been shown yet.
   */
  private static void queueSpecialTip(int cellType) {
    // Mode 0 queues no tips. Mode 1 checks tipsShownMode1; any other mode checks tipsShownMode2.
    if ((tipsMode == 0))
      return;
    int flags = 0;
    if ((tipsMode == 1))
      flags = tipsShownMode1;
    else
      flags = tipsShownMode2;
    int key = 0;
    // The first matching test wins: exactly 21, then bit 0x80, then any bit of 0xf00, then bit
    // 0x1000. If 0x80 matches but flag 8 is already set, no key results and later tests are not
    // tried.
    if (cellType == 21) {
      if ((flags & 4) == 0)
        key = 4;

    } else if ((cellType & 0x80) != 0) {
      if ((flags & 8) == 0)
        key = 8;

    } else if ((cellType & 0xf00) != 0) {
      if ((flags & 32) == 0)
        key = 32;

    } else if ((cellType & 0x1000) != 0) {
      if ((flags & 16) == 0)
        key = 16;

    }

    if (key == 0)
      return;
    // One pending entry per key, so this method alone queues at most four. The flag bits are not
    // set here.
    for (int i = 0; i < pendingCount; ++i)
      if ((pendingTipMasks[i] == key))
        return;
    pendingTipMasks[pendingCount] = key;
    pendingTipTiles[pendingCount] = cellType;
    ++pendingCount;
    return;
  }

    /**
     * pendingCount is decremented first, so it indexes the last queued entry and consumes it. If
     * the mask is none of 4, 8, 32 or 16, titleId stays −1 and getText returns "???".
     */
    private static void showSpecialTip() {
        int titleId = -1;
        pendingCount--;
        String[] pages = new String[2];

        if(pendingTipMasks[pendingCount] == 4 ) {
            pages[0] = getText(188);
            pages[1] = getText(189);
            titleId = 187;
        } else if(pendingTipMasks[pendingCount] == 8 ) {
            pages[0] = getText(185);
            pages[1] = getText(186);
            titleId = 184;
        } else if(pendingTipMasks[pendingCount] == 32 ) {
            pages[0] = getText(182);
            pages[1] = getText(183);
            titleId = 181;
        } else if(pendingTipMasks[pendingCount] == 16 ) {
            pages[0] = getText(179);
            pages[1] = getText(180);
            titleId = 178;
        }

        openPage(2);
        pageTextAnchor = 6;
        leftIcon = pendingTipTiles[pendingCount];
        setPageLabels(pages);
        setSubtitle(getText(titleId));
        measurePanel();
        // The mask is recorded in both flag sets, which marks this entry as shown.
        tipsShownMode1 |= pendingTipMasks[pendingCount];
        tipsShownMode2 |= pendingTipMasks[pendingCount];
        setTransition(5, 5);
    }

    /**
     * bound must be non-zero, or the % throws ArithmeticException.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /*
     * Picks a random tile type for the cell at (x, y) that makes no match there
     * and is not already used too often; gives up after 7 tries and returns the last one tried.
     */
    private static int chooseType(int x, int y) {
        if (gameMode == 4) {
            return 25;
        }

        int boardIndex = x + y * 7;
        // Each type may fill at most an equal share of the board. For example, 56 cells with 4
        // colors allow 14 of each type.
        int maxPerType = ((boardHeight * boardWidth) / colorCount);
        int tries = 0;
        int[] counts = new int[6];

        System.arraycopy(typeCounts, 0, counts, 0, 6);

        // In mode 3 the target colour counts as half, so it stays under the cap longer and
        // is picked more often.
        if (gameMode == 3) {
            counts[targetColor] /= 2;
        }

        boolean valid;
        int candidate;

        do {
            candidate = colorOrder[randomInt(colorCount)];
            // hasMatchAt reads cellTypes, so the candidate is written in for the test and the old
            // value is put back after every try.
            int savedType = cellTypes[boardIndex];
            cellTypes[boardIndex] = candidate;
            boolean noMatch = !hasMatchAt(x, y);
            boolean underCap = counts[candidate] < maxPerType;
            valid = noMatch & underCap;
            cellTypes[boardIndex] = savedType;
            ++tries;
        } while (!valid && tries < 7);

        return candidate;
    }

    /* Resets the per-game counters, flags and level tables */
    private static void resetProgress() {
        for (int idx = 0; idx < 6; idx++) {
                gemsByColor[idx] = 0;
        }

        playTime = 0;
        totalGems = 0;
        lineClears = 0;
        areaClears = 0;
        mergeCount = 0;
        wildcardsUsed = 0;
        maxGroupsInClear = 0;
        deepestCascade = 0;
        counterI = 0;
        bestEndlessScore = 0;
        bestRun = 0;
        cellsThisMove = 0;
        groupsOfThree = 0;
        groupsOfFour = 0;
        groupsOfFive = 0;
        counterP = 0;
        lastAdventureScore = 0;

        adventureTotal = 0;
        quickPlayTotal = 0;

        tipsShownMode1 = 0;
        tipsShownMode2 = 0;

        unlockedModes = 1;

        bestPercent = 0;
        lastMove = -1;
        collectedBits = 0;
        classicStage = -1;

        classicDone = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            classicDone[idx] = 0;

        scoreStage = -1;

        scoreDone = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            scoreDone[idx] =0;

        tilesStage = -1;

        tilesDone = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            tilesDone[idx] =0;

        colorsStage = -1;

        colorsDone = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            colorsDone[idx] =0;

        puzzleStage = -1;

        puzzleDone = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            puzzleDone[idx] =0;

        memoryLevel = -1;

        memoryLevelsDone = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            memoryLevelsDone[idx] =0;

        treasureIndex = -1;

        treasuresFound = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            treasuresFound[idx] =0;

        adventureProgress = 4;
        milestoneFlags[0] = 1;
        tutorialShown = false;
        introPending = true;
        effectsEnabled = true;
        earnedAchievements = 0;
        adventureProgress = 0;

        // stageDone and stageRatings need at least 64 entries, keyBindings 8, milestoneFlags 16 and
        // gemsByColor 6. They are not allocated here.
        for (int idx = 0; idx < 64; idx++) {
            stageDone[idx] = 0;
            stageRatings[idx] = 0;
        }

        for (int idx = 0; idx < 8; idx++)
            keyBindings[idx] = 2;

        for (int idx = 0; idx < 16; idx++)
            milestoneFlags[idx] = 0;
    }

    /**
     * @param newPhase sub-step run by updateStage() in its last loading step
     */
    private static void setPostLoadStep(int newPhase) {
        cellPhase = newPhase;
    }

    /**
     * One loading step per call, selected by screenStep. Steps 4 and any unlisted state do nothing.
     */
    private static void updateStage() {
        switch(screenStep) {
            case 0:
                stageIndex = currentWorld;
                setThemePalette(stageIndex);
                spriteSheets = null;
                spriteSheets = new Sprite[3];
                return;

            // Stages 0–7 map to files /c1–/c8. Any other stage keeps the previous resourcePath.
            case 1:
                switch(stageIndex) {
                    case 0:
                        resourcePath = "/c1";
                        break;

                    case 1:
                        resourcePath = "/c2";
                        break;

                    case 2:
                        resourcePath = "/c3";
                        break;

                    case 3:
                        resourcePath = "/c4";
                        break;

                    case 4:
                        resourcePath = "/c5";
                        break;

                    case 5:
                        resourcePath = "/c6";
                        break;

                    case 6:
                        resourcePath = "/c7";
                        break;

                    case 7:
                        resourcePath = "/c8";
                }

                openResourceFile(resourcePath, false);
                return;
            case 2:
                spriteSheets[0] = new Sprite();
                spriteSheets[0].load(readResource(0, false), 0);
                if(spriteSheets != null) {
                    spriteSheets[2] = null;
                }

                spriteSheets[2] = new Sprite();
                spriteSheets[2].load(readResource(2, false), 0);
                return;
            case 3:
                if(hasIntro) {
                    spriteSheets[1] = new Sprite();
                    spriteSheets[1].load(readResource(1, false), 0);
                    int[] firstRect = new int[4];
                    spriteSheets[1].getBounds(firstRect, 1, 0, 0, 0, 0, 0);
                    int[] rect = new int[4];
                    spriteSheets[1].getBounds(rect, 0, 0, 0, 0, 0, 0);
                    // Subtraction binds tighter than >>, so this is the frame width and height
                    // with the low 8 bits dropped.
                    introImageWidth = rect[2] - rect[0] >> 8;
                    introImageHeight = rect[3] - rect[1] >> 8;
                    if(stageIndex == 7) {
                        return;
                    }
                }
            // Step 3 falls through to here and ends either way, whether or not the stage is 7.
            case 4:
            default:
                break;
            case 5:
                // Without the intro, sheet 1 was never loaded in step 3, so it must be skipped
                // here.
                int first = 1;
                if(!hasIntro) {
                    ++first;
                }

                for(int sheet = first; sheet < 3; ++sheet) {
                    for(int cache = 0; cache < spriteSheets[sheet].paletteCount; ++cache) {
                        spriteSheets[sheet].buildPalette(cache, 0, -1, -1);
                    }

                    // Pixel data is released only after every palette's cache has been built from
                    // it.
                    spriteSheets[sheet].buildImages();
                }
                break;
            case 6:
                closeResourceFile();
                return;
            case 7:
                switch(cellPhase) {
                    case 0:
                        // Stages 0–7 give sounds 21–28, inside the 0–30 range playSoundEx accepts.
                        playSound(21 + stageIndex);
                        openStoryScreen(5);
                        return;
                    case 4:
                        if(boardBackground != null) {
                            boardBackground = null;
                        }

                        countTiles();
                        startGame();
                        setScreen(4);
                    default:
                }
        }

    }

    /* Creates the media player for soundId from the open resource file */
    private static void loadPlayer(int soundId) {
        if (players[soundId] == null) {
            try {
                byte[] data;
                if ((data = readResource(soundId, false)) == null) {
                    players[soundId] = null;
                } else {
                    // The first byte of the data selects which entry of soundMimeTypes the player
                    // is created with.
                    if (data[0] == 77) {
                        playerTypes[soundId] = 2;
                    } else {
                        playerTypes[soundId] = 1;
                    }
                    players[soundId] = Manager.createPlayer(new ByteArrayInputStream(data),
                            soundMimeTypes[playerTypes[soundId]]);
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("EROARE =").append(ex).toString());
            }

            // A new sound thread is started whenever this slot was empty, even if the player could
            // not be created.
            System.gc();
            soundThread = new SoundThread();
            new Thread(soundThread).start();
        }
    }

    private static void setSoundPriority(int id, int priority) {
        if (id >= 0) {
            soundPriorities[id] = priority;
        }
    }

    private static boolean isSoundPlaying() {
        return soundThread != null ? soundThread.isPlaying() : false;
    }

    private static void playSound(int soundId) {
        playSoundEx(soundId, 1);
    }

    private static void playSoundEx(int soundId, int loop) {
        System.out.println(new StringBuffer().append("sound=").append(soundId).toString());
        // Id −1 means vibrate instead of play. It runs at most once per second and only when
        // vibrationEnabled is set.
        if (soundId == -1) {
            if (vibrationEnabled && System.currentTimeMillis()-lastVibrateTime > 1000L) {
                Display.getDisplay(GLOFTwister.getInstance()).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }
        } else {
            if (soundEnabled && soundId >= 0 && soundId < 31) {
                // A sound with lower priority never interrupts a higher-priority one that is still
                // playing.
                if ((isSoundPlaying()) && activeSound >= 0
                        && (soundPriorities[activeSound] > soundPriorities[soundId])) {
                    return;
                }
                // The same sound already playing is not restarted.
                if (isSoundPlaying() && activeSound == soundId) {
                    return;
                }
                if (soundThread != null) {
                    soundThread.play(soundId,loop);
                }

            }
        }
        return;
    }

    private static void stopAllSounds() {
        if (soundThread != null) {
            soundThread.stop();
        }
        activeSound = -1;
    }

    /**
     * Clears all key state and ignores presses for the given number of frames.
     */
    private static void clearInput(int delay) {
        inputLock = delay;
        keysHeld = 0;
        keyMask = 0;
        keysPrev = 0;
        keyAccum = 0;
        keyReleaseAccum = 0;
        keyHead = 0;
        keyCount = 0;
    }

    /* Records the pressed key's flag and queues it in the key history */
    public final void keyPressed(int key) {
        if (inputLock > 0) /* can't press keys if this is active */
            return;

        if (currentScreen == 10) {
            recordKey(key);
            return;
        }

        int keyFlag = keyToFlag(key);
        keyAccum |= keyFlag;

        keyHistory[keyHead] = keyFlag;
        // keyHistory is a 32-entry ring. + binds tighter than &, so this is (keyHead + 1) & 31,
        // which wraps 31 back to 0.
        keyHead = keyHead + 1 & 31;

        // keyCount saturates at 32. Once the ring is full, older entries are overwritten rather
        // than counted.
        if (keyCount < 32)
            keyCount++;
    }

    public final void keyRepeated(int key) {
        if (inputLock > 0) {
            return;
        } else {
            keyAccum |= keyToFlag(key);
        }
    }

    /**
     * Releases are taken even while inputLock is set, so keys held through a lock are still
     * cleared.
     */
    public final void keyReleased(int key) {
        keyReleaseAccum |= keyToFlag(key);
    }

    /* converts key codes into flags */
    private static int keyToFlag(int key) {
        // Each key maps to its own bit so several keys can be combined with |. Unknown codes give
        // 0 and add nothing.
        switch (key) {
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case KEY_NUM0:
                return 1;
            case KEY_STAR:
                return 262144;
            case KEY_POUND:
                return 524288;
            case -1:
                return 1024;
            case -2:
                return 2048;
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -5:
                return 16384;
            case -6:
                return 65536;
            case -7:
                return 32768;
            default:
                return 0;
        }
    }

    private static void recordKey(int keyCode) {
        moreGamesKey = keyToCode(keyCode);
    }

    /* converts key codes into key numbers */
    private static int keyToCode(int key) {
        // -5 and -6 both give 25, and the star and pound keys both give 11, so callers cannot tell
        // those pairs apart.
        switch (key) {
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 3;
            case KEY_NUM3:
                return 4;
            case KEY_NUM4:
                return 5;
            case KEY_NUM5:
                return 6;
            case KEY_NUM6:
                return 7;
            case KEY_NUM7:
                return 8;
            case KEY_NUM8:
                return 9;
            case KEY_NUM9:
                return 10;
            case KEY_POUND:
            case KEY_STAR:
                return 11;
            case -1:
                return 21;
            case -2:
                return 32;
            case -3:
                return 23;
            case -4:
                return 24;
            case -5:
                return 25;
            case -6:
                return 25;
            case -7:
                return 26;
            default:
                return 0;
        }
    }

    /**
     * Called once per frame. Keys held this frame go into keysHeld, and keyMask keeps only the
     * keys that went down since the previous frame.
     */
    private static void updateInput() {
        if (inputLock > 0) /* input stays locked for this many more frames */
            inputLock--;

        // Releases are cleared before new presses are added. A key pressed and released between
        // two frames (keyAccum = keyReleaseAccum = 4) therefore still shows as held for one frame.
        keysHeld &= ~keyReleaseAccum;
        keysHeld |= keyAccum;
        // A release whose key was also pressed this frame is kept pending, so that key is cleared
        // on the next frame instead of never.
        keyReleaseAccum &= keyAccum;
        keyAccum = 0;
        // Edge detection: a key stays in keyMask only on the first frame it is held.
        keyMask = keysHeld & ~keysPrev;
        keysPrev = keysHeld;
    }

    private static void loadStrings(int index, byte[] rawData, byte[] rawOffsets) {
        resourceData[index] = rawData;
        if (rawOffsets != null) {
            // The offset table is a little-endian 16-bit count followed by that many little-endian
            // 16-bit offsets. For example, leading bytes 03 00 mean three entries.
            int offSize = ((rawOffsets[0] & 0xFF) | ((rawOffsets[1] & 0xFF) << 8));
            resourceOffsets[index] = new short[offSize];
            for (int idx = 0; idx < offSize; idx++) {
                resourceOffsets[index][idx] = (short)((rawOffsets[((idx * 2) + 2)] & 0xFF) + ((rawOffsets[((idx * 2) + 3)] & 0xFF) << 8));
            }

        } else {
            buildOffsets(index);
        }
    }

    /**
     * Builds the string offset table by scanning the block. A byte of 1 or 2 also consumes the
     * following byte, and a 0 ends a string. The table is counted in one pass and filled in a
     * second.
     */
    private static void buildOffsets(int index) {
        int rawSize = resourceData[index].length;
        int count = 0;
        for (int idx = 0; idx < rawSize; idx++) {
            byte value;
            if ((((value = resourceData[index][idx]) == 1)
                    || (value == 2))) {
                idx++;
            } else if (value == 0) {
                count++;
            }
        }

        resourceOffsets[index] = new short[count];

        int idx = 0;
        for (int offIdx = 0; offIdx < rawSize; offIdx++) {
            byte value;
            if ((((value = resourceData[index][offIdx]) == 1)
                    || (value == 2))) {
                offIdx++;
            } else if (value == 0) {
                // Each stored offset is one past the terminating 0, which is where the next string
                // starts.
                resourceOffsets[index][idx++] = (short) (offIdx + 1);
            }
        }

    }

    public static String getText(int id) {
        return getStringAt(0, id);
    }

    /* Returns a specific string stored in a data block
       @param block ID of block that the string is stored in
       @param id ID of the string stored in block
    */
    private static String getStringAt(int block, int id) {
        if ((block < 0) || (block >= 2) || (resourceData[block] == null)
                || (id < 0) || (id >= resourceOffsets[block].length)) {
            System.out.println(new StringBuffer().append("ERROR: GetString(").append(block).append(", ").append(id)
                    .append(")").toString());
            return "???"; /* returned if unable to find the string */
        }

        // String id starts where string id−1 ended, and string 0 starts at 0. Offsets are stored
        // as short and read with & 0xffff, so blocks up to 65535 bytes work.
        int stringOffset = id == 0 ? 0 : resourceOffsets[block][id-1] & 0xffff;
        // The terminating 0 is not part of the string. For example, offsets {4, 7} give string 1
        // at byte 4 with length 7 − 4 − 1 = 2.
        int len = ((resourceOffsets[block][id] & 0xffff) - stringOffset) - 1;
        if (len == 0)
            return "";

        try {
            return new String(resourceData[block], stringOffset, len, "iso8859-1");
        } catch (UnsupportedEncodingException uee) {
            return "";
        }
    }

    /* Opens a resource file specified by name
       @param name Name of the resource file, e.g. "/c1"
       @param keepData If true, the blocks' data is kept in memory until closeResourceFile() is called, otherwise only their offsets
    */
    private static boolean openResourceFile(String name, boolean keepData) {
        closeResourceFile();

        resourceName = name;
        try {
            InputStream stream;
            // File header: a little-endian 16-bit block count, then one little-endian 32-bit start
            // offset per block. Block data begins right after, at byte 2 + 4·count.
            resourceCount = ((stream = "a".getClass().getResourceAsStream(name)).read() & 255);
            resourceCount += ((stream.read() & 255) << 8);
            int idx = 0;
            resourceStarts = new int[resourceCount];

            while(idx < resourceCount) {
                resourceStarts[idx] = (stream.read() & 255);
                resourceStarts[idx] += ((stream.read() & 255) << 8);
                resourceStarts[idx] += ((stream.read() & 255) << 16);
                resourceStarts[idx] += ((stream.read() & 255) << 24);
                ++idx;
            }

            if(keepData) {
                resourceBlocks = new byte[resourceCount][];
                idx = 0;

                // The last start entry only marks the end of the data, so a file with n entries
                // holds n − 1 blocks.
                while(idx < resourceCount - 1) {
                    int size;
                    if((size = resourceStarts[idx + 1] - resourceStarts[idx]) > 0) {
                        resourceBlocks[idx] = new byte[size];
                        stream.read(resourceBlocks[idx]);
                    }
                    ++idx;
                }
            }

            stream.close();
            return true;
        } catch (Exception error) {
            HudRenderer.logError(error, new StringBuffer().append("Lib_Open(").append(name).append(")").toString());
            return false;
        }
    }

    private static void closeResourceFile() {
        resourceName = null;
        resourceStarts = null;
        resourceBlocks = null;
        resourceCount = 0;
    }

    private static byte[] readResource(int index, boolean copy) {
        // The index must be below resourceCount − 1 because block i spans from start i to start
        // i+1. An empty block also yields null.
        if ((index < 0) || (index >= (resourceCount - 1)))
            return null;

        int rawSize = resourceStarts[(index + 1)] - resourceStarts[(index)];
        if (rawSize == 0)
            return null;

        if (resourceBlocks != null) {
            if (copy) {
                byte[] block;
                System.arraycopy(resourceBlocks[index], 0,
                        block = new byte[rawSize], 0, rawSize);
                return block;
            }
            return resourceBlocks[index];
        }
        byte[] block = null;
        // Without kept blocks, the file is reopened and skipped past the header on every call, so
        // each call returns a freshly read array and copy has no effect.
        try {
            InputStream stream;
            (stream = "a".getClass().getResourceAsStream(resourceName)).skip((
                    (2 + (4 * resourceCount)) + resourceStarts[index]));
            stream.read(block = new byte[rawSize]);
            stream.close();
        } catch (Exception error) {
            HudRenderer.logError(error, new StringBuffer().append("Lib[")
                    .append(resourceName).append("]->GetData(").append(index).append(", ").append(copy)
                    .append(")").toString());
        }
        return block;
    }

    private static void initLineBuffer() {
        lineBuffer = new int[7 * 128];
        setCurrentColor(overlayColors[5]);
    }

    private static void setCurrentColor(int colorIndex) {
        // The buffer is refilled only when the color changes, since filling 896 entries costs a
        // full pass.
        if (currentColor != colorIndex) {
            for (int idx = 0; idx < lineBuffer.length; idx++)
                lineBuffer[idx] = colorIndex;

            currentColor = colorIndex;
        }
    }

    /**
     * Fills the area with 128×7 tiles of lineBuffer. The clip trims the last tiles to the area,
     * then is reset to the full 128×160 screen.
     */
    private static void drawPattern(Graphics gr, int x, int y, int width, int height) {
        gr.setClip(x, y, width, height);
        for (int rowY = y; rowY < (y + height); rowY += 7)
            for (int colX = x; colX < (x + width); colX += 128)
                drawPixels(gr, lineBuffer, 128, colX, rowY, Math.min(128, x + width - colX), Math.min(7, y + height - rowY));

        gr.setClip(0, 0, 128, 160);
    }

    private static short readShort(byte[] data, int offset) {
        return (short) ((data[(offset++)] & 0xFF) | ((data[offset] & 0xFF) << 8));
    }

    private static void loadAngleTable() {
        byte[] rawTable = readResource(9, false);
        // Block 9 holds 181 little-endian 16-bit entries, indexes 0 through 180 inclusive.
        sineTable = new short[181];
        for (int idx = 0; idx < 181; idx++) {
            sineTable[idx] = readShort(rawTable, (idx << 1));
        }
    }

    /**
     * Multiplies two 16.16 values. The product is formed in long so the 32.32 intermediate does
     * not overflow. For example, 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
     */
    private static int fixedMultiply(int a, int b) {
        long longA = a;
        long longB = b;
        return (int) ((longA * longB) >> 16);
    }

    /**
     * Sine in 16.16 fixed point, where 65536 is 1.0 and the full turn is 411774 (about 2π·65536).
     * The angle is folded into the first quarter turn and then run through the polynomial x·(1 −
     * 0.166x² + 0.0076x⁴). For example, 102943 (a quarter turn) gives about 65530, just under 1.0.
     */
    private static int fixedSin(int angle) {
        // Java's % keeps the sign of the dividend, so a negative angle stays negative here; it is
        // mirrored to positive below and the sign is restored at the end.
        angle %= 411774;
        boolean negative = angle < 0;
        if (negative)
            angle = -angle;

        // The thresholds 102943, 205887 and 308830 are the quarter, half and three-quarter turns.
        // The second quarter is reflected, and the third and fourth are shifted or reflected with
        // the sign flipped.
        if (angle >= 102943) {
            if (angle < 205887) {
                angle = 205887 - angle;
            } else if (angle < 308830) {
                angle -= 205887;
                negative = !negative;
            } else {
                angle = 411774 - angle;
                negative = !negative;
            }
        }

        // angleSq is x² in 16.16. The coefficients 498 and 10881 are 16.16 factors of about 0.0076
        // and 0.166.
        int angleSq = ((int) (((long) angle * angle) >> 16));
        angle = ((int) (((65536L + ((
                (int) (((long) (angleSq * ((int) (((long) (498) * angleSq) >> 16) - 10881))) >> 16)
        ))) * angle) >> 16));

        if (negative)
            return -angle;

        return angle;
    }

    /**
     * Cosine is the sine advanced by a quarter turn, 102943 in the same 16.16 units.
     */
    private static int fixedCos(int angle) {
        return fixedSin(angle + 102943);
    }

  // Writes a rotated copy of src into dst; pixels falling outside src get fillColor.
  // With grayscale set, magenta key pixels stay transparent and the rest turn grey.
  private static void rotateImage(int[] dst, int width, int height, int dstStride, int[] src, int srcStride, int angle, int fillColor, boolean smooth, boolean grayscale)
  {
    int halfW = width >> 1;
    int maxX = width - 2;
    int halfH = height >> 1;
    int maxY = height - 2;
    // The 4-bit shift leaves sub-pixel bits in srcX/srcY. The part above the low 4 bits is the
    // pixel offset from the centre, and the low 4 bits are the blend fraction.
    int cos = fixedCos(angle) << 4;
    int sin = fixedSin(angle) << 4;
    for (int y = 0; y < height; y++)
    {
      int dy = halfH - y;
      int row = y * dstStride;
      for (int x = 0; x < width; x++)
      {
        int dx = halfW - x;
        // Rotates about the image centre; adding 32768 rounds before the >>16.
        int srcX = fixedMultiply(-dx << 16, sin) - fixedMultiply(dy << 16, cos) + 32768 >> 16;
        int srcY = fixedMultiply(-dy << 16, sin) + fixedMultiply(dx << 16, cos) + 32768 >> 16;
        int px = halfW + (srcX >> 4);
        int py = halfH + (srcY >> 4);
        int fracX = srcX & 0xF;
        int fracY = srcY & 0xF;
        int color;
        // The width-2 and height-2 limits keep px+1 and py+1 inside for the smooth read. As a
        // result the last column and row get fillColor even when smooth is false.
        if (px >= 0 && py >= 0 && px <= maxX && py <= maxY)
        {
          int base = py * srcStride;
          if (smooth)
          {
            int c00 = src[base + px];
            int c10 = src[base + px + 1];
            int c01 = src[base + px + srcStride];
            int c11 = src[base + px + 1 + srcStride];
            int red = ((16 - fracX) * (16 - fracY) * (c00 >> 16 & 255) + fracX * (16 - fracY) * (c10 >> 16 & 255)
                + (16 - fracX) * fracY * (c01 >> 16 & 255) + fracX * fracY * (c11 >> 16 & 255) + 128) / 256;
            int green = ((16 - fracX) * (16 - fracY) * (c00 >> 8 & 255) + fracX * (16 - fracY) * (c10 >> 8 & 255)
                + (16 - fracX) * fracY * (c01 >> 8 & 255) + fracX * fracY * (c11 >> 8 & 255) + 128) / 256;
            int blue = ((16 - fracX) * (16 - fracY) * (c00 & 255) + fracX * (16 - fracY) * (c10 & 255)
                + (16 - fracX) * fracY * (c01 & 255) + fracX * fracY * (c11 & 255) + 128) / 256;
            if (!grayscale)
            {
              color = 0xFF000000 | (red << 16) | (green << 8) | blue;
            }
            else if ((red >= 245) && (green <= 10) && (blue >= 245))
            {
              color = (red << 16) | (green << 8) | blue;
            }
            else
            {
              int gray = ((red + green + blue) / 3) & 255;
              color = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
            }
          }
          else
          {
            color = src[base + px];
          }
        }
        else
        {
          color = fillColor;
        }
        dst[row + x] = color;
      }
    }
  }

  // Bilinear scale of src into dst; magenta (0xFF00FF) marks transparent pixels
  private static void scaleImage(int[] dst, int dstWidth, int dstHeight, int dstStride, int[] src, int srcWidth, int srcHeight, int srcStride, boolean grayscale)
  {
    // Steps are 16.16 ratios shifted 4 more bits. After fixedMultiply and >>16, the low 4 bits of
    // srcX/srcY are a sixteenth-pixel fraction and the rest is the source pixel.
    int stepX = (fixedDivide(srcWidth << 16, dstWidth << 16) << 4);
    int stepY = (fixedDivide(srcHeight << 16, dstHeight << 16) << 4);
    int maxX = srcWidth - 2;
    int maxY = srcHeight - 2;
    for (int y = 0; y < dstHeight; y++)
    {
      // Samples at the destination pixel centre (y + 0.5) times stepY.
      int srcY = fixedMultiply(stepY, (y << 16) + 32768) >> 16;
      int row = srcY >> 4;
      int fracY = srcY & 0xF;
      int dstRow = y * dstStride;
      int srcRow = row * srcStride;
      for (int x = 0; x < dstWidth; x++)
      {
        int srcX = fixedMultiply(stepX, (x << 16) + 32768) >> 16;
        int col = srcX >> 4;
        int fracX = srcX & 0xF;
        int color;
        // maxX and maxY keep col+1 and row+1 inside the source for the 2x2 read.
        if (col <= maxX && row <= maxY)
        {
          int c00 = src[srcRow + col];
          int c10 = src[srcRow + col + 1];
          int c01 = src[srcRow + srcStride + col];
          int c11 = src[srcRow + srcStride + col + 1];
          boolean transparent;
          // If any of the four neighbours is the opaque magenta key, all four become the key with
          // alpha 0. The blend then gives exactly the key, not a mix of key and colour.
          if (c00 != 0xFFFF00FF && c10 != 0xFFFF00FF && c01 != 0xFFFF00FF && c11 != 0xFFFF00FF)
          {
            transparent = false;
          }
          else
          {
            c00 = 0x00FF00FF;
            c10 = 0x00FF00FF;
            c01 = 0x00FF00FF;
            c11 = 0x00FF00FF;
            transparent = true;
          }
          // The weights always sum to 256, so adding 128 and shifting by 8 rounds each channel
          // back to 0..255. For example, fracX 8 and fracY 0 give weights 128, 128, 0 and 0.
          int w00 = (16 - fracX) * (16 - fracY);
          int w10 = fracX * (16 - fracY);
          int w01 = (16 - fracX) * fracY;
          int w11 = fracX * fracY;
          if (!grayscale)
          {
            color = 0xFF000000
                | ((w00 * (c00 >> 16 & 255) + w10 * (c10 >> 16 & 255) + w01 * (c01 >> 16 & 255) + w11 * (c11 >> 16 & 255) + 128) << 8 & 0xFF0000)
                | ((w00 * (c00 >> 8 & 255) + w10 * (c10 >> 8 & 255) + w01 * (c01 >> 8 & 255) + w11 * (c11 >> 8 & 255) + 128) & 0xFF00)
                | ((w00 * (c00 & 255) + w10 * (c10 & 255) + w01 * (c01 & 255) + w11 * (c11 & 255) + 128) >> 8 & 0xFF);
            // An opaque magenta result is turned back to alpha 0, so keyed pixels stay transparent
            // when drawn with alpha processing.
            if (color == 0xFFFF00FF)
            {
              color = 0x00FF00FF;
            }
          }
          else
          {
            int gray = w00 * ((c00 >> 16 & 255) + (c00 >> 8 & 255) + (c00 & 255)) / 3
                + w10 * ((c10 >> 16 & 255) + (c10 >> 8 & 255) + (c10 & 255)) / 3
                + w01 * ((c01 >> 16 & 255) + (c01 >> 8 & 255) + (c01 & 255)) / 3
                + w11 * ((c11 >> 16 & 255) + (c11 >> 8 & 255) + (c11 & 255)) / 3 + 128;
            if (transparent)
            {
              color = (gray << 8 & 0xFF0000) | (gray & 0xFF00) | (gray >> 8 & 0xFF);
            }
            else
            {
              color = 0xFF000000 | (gray << 8 & 0xFF0000) | (gray & 0xFF00) | (gray >> 8 & 0xFF);
            }
          }
        }
        else
        {
          color = src[srcRow + col];
        }
        dst[dstRow + x] = color;
      }
    }
  }

  // 16.16 fixed-point division
  private static int fixedDivide(int numerator, int denominator)
  {
    // The long intermediate keeps the 32-bit shift from overflowing. For example, 90<<16 over
    // 30<<16 gives 3<<16 (196608). A zero denominator throws ArithmeticException.
    return (int) ((((long) numerator) << 32) / denominator >> 16);
  }

  /**
   * Formats amount with writeDigits and adds a dollar sign. Languages 0, 4 and 5 put it before the
   * number; 1-3, 6 and 7 put it after, with a space. Any other index returns an empty string.
   */
  private static String formatMoney(int amount)
  {
    String result = "";
    String number = "";

    try
    {
      // If the conversion throws, number stays empty and only the sign is returned.
      int len = writeDigits(amount, 10, -1);
      number = new String(digitBuffer, 0, len, "iso8859-1");
    }
    catch(Exception ignored) { }
    switch(languageIndex)
    {
    case 0:
      result = "$" + number;
      break;
    case 1:
      result = number + " $";
      break;
    case 2:
      result = number + " $";
      break;
    case 3:
      result = number + " $";
      break;
    case 4:
      result = "$" + number;
      break;
    case 5:
      result = "$" + number;
      break;
    case 6:
      result = number + " $";
      break;
    case 7:
      result = number + " $";
      break;
    }
    return result;
  }

  /**
   * Language 2 puts a space before the colon.
   */
  private static String getLabelSeparator()
  {
    String separator = "";
    if(languageIndex == 2)
      separator = " :";
    else
      separator = ":";
    return separator;
  }

  // Writes n into digitBuffer with the current language's thousands separator; returns the length written
  private static int writeDigits(int n, int base, int digits)
  {
    // When digits is given, no separators are written, the number is zero-padded to that width and
    // higher digits are dropped. base must not exceed hexDigits.length, and digitBuffer must hold
    // the returned length.
    int separatorCount = 0;
    // A negative digits means count them, adding one separator per full group of three that has
    // more digits before it. For example, 1234567 gives 7 digits, 2 separators and 9 bytes. A
    // negative n writes nothing, and n == 0 writes one digit.
    if(digits < 0)
    {
      int remaining = n;
      digits = 0;
      while(remaining >= 1)
      {
        remaining /= base;
        digits++;
        if(digits % 3 == 0 && remaining >= 1)
          separatorCount++;
      }
      if(n == 0)
        digits = 1;
    }
    // In languages 2 and 4 with separator byte 125, four-digit numbers get no separator, so 1234
    // stays four bytes.
    if(separators[languageIndex] == 125 && digits == 4 && (languageIndex == 4 || languageIndex == 2))
      separatorCount = 0;
    int shift = separatorCount;
    // Fills digitBuffer right to left, starting at digits-1+separatorCount. After every third digit
    // from the right, while a digit remains, a separator goes in the slot to its left.
    for(int pos = digits; pos != 0; pos--)
    {
      digitBuffer[pos - 1 + shift] = hexDigits[n % base];
      if((digits - pos + 1) % 3 == 0 && pos > 1 && shift > 0)
        digitBuffer[--shift + (pos - 1)] = separators[languageIndex];
      n /= base;
    }

    return digits + separatorCount;
  }

  /**
   * Handled states are 0, 1, 3, 4 and 5. States 0 and 1 rebuild the preview pixel arrays, so
   * garbage collection runs before those allocations.
   */
  private static void openStoryScreen(int nextState)
  {
    System.gc();
    if(nextState == 0)
    {
      initWorldPicture();
      previewDrawn = false;
    }
    if(nextState == 1)
    {
      initItemPicture();
      previewDrawn = false;
    }
    previewEffect.setAnimation(0);

    clearSprites();
    showBoardCursor = false;
    gameSprites[13].setPalette(1);
    dialogStep = 0;

    pendingMode = nextState;
    finished = false;
    // storyText strings come in pairs per world: 424 + 2*world for state 0 and the next index for
    // state 1. World 2 uses 428 and 429.
    if(nextState == 0)
      storyText = getText(424 + (selectedWorld << 1));
    else
    if(nextState == 1)
      storyText = getText(424 + ((selectedWorld << 1) + 1));
    else
    if(nextState == 3)
      storyText = getText(166);
    else
    if(nextState == 4)
    {
      storyText = getText(167);
      // Cleared before the height check below, so state 4 never takes the 118 height.
      currentWorld = 0;
      setMenuPalette();
      playSound(20);
    }
    else
    if(nextState == 5)
      storyText = "";
    revealedChars = 0;
    int slideWidth = 0;
    scrollStep = 0;
    int width = introImageWidth;
    int height = introImageHeight + 5;

    if(pendingMode == 3 || pendingMode == 4 || pendingMode == 0 || pendingMode == 1)
    {
      width = spriteWidth;
      height = spriteHeight + 5;
    }
    if(pendingMode == 5 || pendingMode == 1 || pendingMode == 4 || pendingMode == 3)
      slideWidth = width;
    if(currentWorld == 2)
      height = 118;
    int dx = width - 2;
    if(pendingMode == 0 || pendingMode == 1 || pendingMode == 3 || pendingMode == 4)
      lowerLinesIndent = 0;
    else
      lowerLinesIndent = spriteWidth;
    // Positions are in 1/256 pixels. The panel starts one slideWidth to the left, and scrollStep
    // brings it to 0 in about 11 updates.
    bottomBarX = -slideWidth << 8;
    scrollStep = (slideWidth << 8) / 11;
    storyTextY = -55 << 8;
    scrollVelocity = 1326;
    byte textBytes[] = null;
    try
    {
      textBytes = storyText.getBytes("iso8859-1");
    }
    catch(Exception ignored) { }
    smallFont.spacing = 2;
    int lineStep = (smallFont.metrics[0] & 0xff) + smallFont.spacing;
    textPanelHeight = 5 * lineStep;
    // Space below the panel is capped at 55 once it exceeds 57, less 7, then divided into lines.
    // For example, height 118 leaves 42, then 35, which is 3 lines at a lineStep of 10.
    linesPerPage = 160 - height <= 57 ? 160 - height : 55;
    linesPerPage = linesPerPage - 7;
    linesPerPage = linesPerPage / lineStep;
    // Sized from the previous wrap result, so Sprite.lineBreaks must already be set.
    lineWidths = new int[Sprite.lineBreaks.length];
    for(int i = 0; i < Sprite.lineBreaks.length; i++)
    {
      if(i % 4 < linesPerPage)
        lineWidths[i] = 108;
      else
        lineWidths[i] = 108 - dx;
    }

    Sprite.lineBreaks = smallFont.wrapText(textBytes, lineWidths);
    pageIndex = 0;
    // lineBreaks[0] is the line count, and pages hold four lines, so 9 lines give 3 pages and 8
    // give 2.
    storyPageCount = Sprite.lineBreaks[0] / 4 + 1;
    if(Sprite.lineBreaks[0] % 4 == 0)
      storyPageCount--;
    rebuildPending = -1;
    blitPending = -1;
    setScreen(22);
  }

  private static void initWorldPicture()
  {
    backgroundGraphics.setClip(0, 0, 128, 160);
    // The magenta fill marks unpainted pixels as the key, so the grayscale rotation leaves them
    // transparent.
    backgroundGraphics.setColor(0xFF00FF);
    backgroundGraphics.fillRect(0, 0, 128, 160);
    bounds = new int[4];
    gameSprites[4].getBounds(bounds, 0, 0, 0, 0, 0, 0);
    // Bounds are in 1/256 pixels.
    previewWidth = bounds[2] - bounds[0] >> 8;
    previewHeight = bounds[3] - bounds[1] >> 8;
    gameSprites[4].paintFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
    spriteSheets[1].paintFrame(backgroundGraphics, 1, 0, 0, 0, 0, 0);
    previewPixels = new int[previewHeight * previewWidth];
    int[] srcPixels = new int[previewHeight * previewWidth];

    // Starts one preview width off-screen so drawing slides it in.
    previewX = -previewWidth;
    // Reads back what was just painted, so backgroundGraphics must draw into backgroundImage.
    backgroundImage.getRGB(srcPixels, 0, previewWidth, 0, 0, previewWidth, previewHeight);
    // The fill value has a zero top byte, so pixels rotated in from outside are transparent when
    // drawn with alpha.
    rotateImage(previewPixels, previewWidth, previewHeight, previewWidth, srcPixels, previewWidth, 382727, 16777215, true, true);
  }

  private static void initItemPicture()
  {
    backgroundGraphics.setClip(0, 0, 128, 160);
    backgroundGraphics.setColor(0xFF00FF);
    backgroundGraphics.fillRect(0, 0, 128, 160);
    bounds = new int[4];
    // The item number is pendingPopup minus 65 and names the resource "/i" plus that number.
    selectedIndex = pendingPopup - 65;
    openResourceFile((new StringBuffer()).append("/i").append(selectedIndex).toString(), false);
    Sprite item = new Sprite();
    item.load(readResource(0, false), 0);
    closeResourceFile();
    item.getBounds(bounds, 0, 0, 0, 0, 0, 0);
    previewWidth = bounds[2] - bounds[0] >> 8;
    previewHeight = bounds[3] - bounds[1] >> 8;
    // The thumbnail is a third of the size: 90x60 gives 30x20.
    thumbWidth = previewWidth / 3;
    thumbHeight = previewHeight / 3;
    item.paintFrame(backgroundGraphics, 0, previewWidth >> 1, 0, 0, 0, 0);
    previewPixels = new int[thumbHeight * thumbWidth];
    pixelBuffer = new int[previewHeight * previewWidth];
    previewX = -previewWidth;
    backgroundImage.getRGB(pixelBuffer, 0, previewWidth, 0, 0, previewWidth, previewHeight);
    scaleImage(previewPixels, thumbWidth, thumbHeight, thumbWidth, pixelBuffer, previewWidth, previewHeight, previewWidth, true);
    // Released right after scaling; only the thumbnail is kept.
    pixelBuffer = null;
  }

  private static void updateStoryScreen()
  {
    System.gc();
    // 384 in 1/256 units reveals one and a half characters per update.
    revealedChars += 384;
    // Keys are read only once screenStep passes 11; before that the panel slides in.
    if(screenStep > 11)
    {
      // Jumps to the last page and finishes, except in state 5, where the key returns to the main
      // menu.
      if((keyMask & 0x8000) != 0 && !finished)
      {
        if(pendingMode != 5)
        {
          revealedChars = 0;
          pageIndex = storyPageCount - 1;
          finished = true;
          if(pendingMode == 1)
          {
            wipeActive = true;
            wipeEffect.setAnimation(1);
          }
        } else
        {
          setMenuPalette();
          handleCommand(58);
          clearSprites();
          gameSprites[13].setPalette(0);
        }
      } else
      if((keyMask & 0x14020) != 0 && !finished || (keyMask & 0x900) != 0 && !finished && pendingMode != 5 && pageIndex != storyPageCount - 1)
      {
        if(pendingMode != 5)
        {
          int pageLength;
          if(storyPageCount == 1)
            pageLength = storyText.length();
          else
          if(Sprite.lineBreaks[0] < (pageIndex + 1) * 4)
            pageLength = storyText.length() - Sprite.lineBreaks[(pageIndex * 4) * 2 - 1];
          else
            pageLength = Sprite.lineBreaks[((pageIndex + 1) * 4) * 2 - 1];
          // first press reveals the whole page, the next one turns it
          if(revealedChars >> 8 < pageLength)
          {
            revealedChars = storyText.length() << 8;
          } else
          {
            revealedChars = 0;
            pageIndex++;
            if(pageIndex == storyPageCount && (keyMask & 0x900) == 0)
            {
              finished = true;
              if(pendingMode == 1)
              {
                wipeActive = true;
                wipeEffect.setAnimation(1);
              }
            }
          }
        } else
        {
          finished = true;
        }
        blitPending = -1;
      }
    } else
    {
      bottomBarX += scrollStep;
      if(bottomBarX > 0)
      {
        bottomBarX = 0;
        drawBottomBar(backgroundGraphics);
      } else
      {
        blitPending = -1;
      }
      storyTextY += scrollVelocity;
    }
    if(finished)
    {
      gameSprites[13].setPalette(0);
      rebuildPending = -1;
      blitPending = -1;
      if(pendingMode == 0)
      {
        // For example, world 2 gives 15.
        adventureStage = selectedWorld * 8 - 1;
        stopAllSounds();
        setScreen(24);
        levelLoadStep = 0;
        loadProgress = 0;
        popStateAfterLoad = false;
        startSlotAfterLoad = true;
        rebuildPending = -1;
      } else
      if(pendingMode == 1)
      {
        if(!wipeActive)
        {
          popupPage = 1;
          keyMask = 0;
          wipeActive = true;
          wipeEffect.setAnimation(0);
          setPlayState(21);
          setScreen(4);
        }
      } else
      if(pendingMode == 3)
      {
        introPending = false;
        saveOrLoad(true);
        openWorldMap();
      } else
      if(pendingMode == 4)
      {
        stopAllSounds();
        endingPending = false;
        if(GameSettings.returnToMenu)
        {
          setScreen(2);
          changeMenu(adventureEndMenu);
        } else
        {
          endingPending = false;
          saveOrLoad(true);
          clearSprites();
          // Pops every state until the stack is empty.
          while(stackTop >= 0)
            popState();
        }
      } else
      if(pendingMode == 5)
      {
        openStoryScreen(0);
      }
    }
    // Runs on every update, whether or not the screen finished.
    updateSprites();
  }

  private static void drawStoryScreen(Graphics g)
  {
    // The static layer is painted into the back buffer once. Setting rebuildPending or blitPending
    // to -1 forces a repaint.
    if(rebuildPending != 0)
    {
      rebuildPending = 0;
      gameSprites[1].paintFrame(backgroundGraphics, 0, 0, 0, 0, 0, 0);
      if(pendingMode >= 0 && pendingMode <= 4)
      {
        drawUntitledBox(backgroundGraphics, 4, textPanelHeight);
      } else
      if(pendingMode == 5)
      {
        gameSprites[6].paintFrame(backgroundGraphics, 4, 64, 80, 0, 0, 0);
        gameSprites[7].paintFrame(backgroundGraphics, 4, 64, 80, 0, 0, 0);
        String levelEntry = getText(142 + selectedWorld);
        // The level entry must contain a comma; only the text before it is shown.
        String levelName = levelEntry.substring(0, levelEntry.indexOf(','));
        String heading = getText(479) + getLabelSeparator();
        System.out.println("topText" + heading);
        titleSprite.drawText(backgroundGraphics, heading, 3, -1, Graphics.TOP | Graphics.LEFT);
        titleSprite.measureTextSize(heading);
        if(selectedWorld == 1)
          buttonFont.drawText(backgroundGraphics, levelName, 3, -1 + Sprite.lineHeight + 1 - 1, Graphics.TOP | Graphics.LEFT);
        else
          buttonFont.drawText(backgroundGraphics, levelName, 3, -1 + Sprite.lineHeight + 1, Graphics.TOP | Graphics.LEFT);
        bounds = new int[4];
        spriteSheets[2].getBounds(bounds, 2, 0, 0, 0, 0, 0);
        int headerHeight = (bounds[3] - bounds[1] >> 8) + 2;
        // each measureText call leaves the wrapped line count in Sprite.lineBreaks[0]
        String worldName = getText(440 + selectedWorld * 3);
        buttonFont.measureText(worldName, 68);
        int worldTextY = 2 + Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * buttonFont.spacing;
        String worldText = getText(440 + selectedWorld * 3 + 1);
        titleSprite.measureText(worldText, 68);
        int findLabelY = worldTextY + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * titleSprite.spacing + 2);
        String findLabel = getText(464);
        buttonFont.measureText(findLabel, 68);
        int itemNameY = findLabelY + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * buttonFont.spacing);
        String itemName = getText(440 + selectedWorld * 3 + 2);
        titleSprite.measureText(itemName, 68);
        int difficultyLabelY = itemNameY + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * titleSprite.spacing + 2);
        String difficultyLabel = getText(465);
        buttonFont.measureText(difficultyLabel, 68);
        int iconY = difficultyLabelY + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * buttonFont.spacing + 3);
        int[] iconBounds = new int[4];
        ratingSprite.getBounds(iconBounds, 0, 0, 0, 0, 0, 0);
        int iconHeight = iconBounds[3] - iconBounds[1] >> 8;
        int boxHeight = iconY + (iconHeight + 2);
        // Centres the box on 82 plus half the header height. For example, header 20 and box 60
        // give boxY 62.
        int boxY = 82 + (headerHeight >> 1) - (boxHeight >> 1);
        drawFrame(backgroundGraphics, 48, boxY, 80, boxHeight);

        // Measured again to get each layout for drawing; the pass above only summed heights.
        short layout[] = buttonFont.measureText(worldName, 68);
        buttonFont.drawMeasured(backgroundGraphics, worldName, layout, 48+4, boxY+2, 0, -1, Graphics.TOP | Graphics.LEFT);
        layout = titleSprite.measureText(worldText, 68);
        titleSprite.drawMeasured(backgroundGraphics, worldText, layout, 48+4, boxY + worldTextY + 1, 0, -1, Graphics.TOP | Graphics.LEFT);
        layout = buttonFont.measureText(findLabel, 68);
        buttonFont.drawMeasured(backgroundGraphics, findLabel, layout, 48+4, boxY + findLabelY, 0, -1, Graphics.TOP | Graphics.LEFT);
        layout = titleSprite.measureText(itemName, 68);
        titleSprite.drawMeasured(backgroundGraphics, itemName, layout, 48+4, boxY + itemNameY + 1, 0, -1, Graphics.TOP | Graphics.LEFT);
        layout = buttonFont.measureText(difficultyLabel, 68);
        buttonFont.drawMeasured(backgroundGraphics, difficultyLabel, layout, 48+4, boxY + difficultyLabelY, 0, -1, Graphics.TOP | Graphics.LEFT);
        // Must parse as an integer, or NumberFormatException is thrown.
        int ratingFrame = Integer.parseInt(getText(466 + selectedWorld));
        ratingSprite.paintFrame(backgroundGraphics, 0, 48+4, boxY + iconY, 0, 0, 0);
        for(int i = 0; i <= ratingFrame; i++)
          ratingSprite.paintFrame(backgroundGraphics, i, 48+4, boxY + iconY, 0, 0, 0);
      }
      if(pendingMode == 0)
        drawBottomBar(backgroundGraphics);
    }
    if(blitPending != 0)
    {
      g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      paintDialogStep(g);
      if(bottomBarX < 0 && pendingMode != 0)
        drawBottomBar(g);
      if(pendingMode == 0)
        drawScene(g);
      if(pendingMode == 1)
        drawPreview(g);
      if(pendingMode == 5)
        drawSoftKeys(g, 58, 60);
      else
        drawSoftKeys(g, 61, 60);
    }
    if(pendingMode != 5 && bottomBarX == 0)
      drawStoryText(g);
  }

  private static void drawPreview(Graphics g)
  {
    // Slides the preview 10 pixels per frame from its off-screen start until it passes 64 -
    // previewHeight - 10.
    if(previewX < 64 - previewHeight - 10)
      previewX += 10;
    gameSprites[5].paintFrame(g, 0, previewX + 22, 110, 0, 0, 0);
    drawPixels(g, previewPixels, thumbWidth, previewX + 22 - (thumbHeight >> 1), 110, thumbWidth, thumbHeight);
  }

  private static void drawScene(Graphics g)
  {
    System.out.println((new StringBuffer()).append("m_imageHeight = ").append(previewHeight).toString());
    if(previewX < 64 - previewHeight - 10)
      previewX += 10;
    // The animation plays on the frame graphics until done, then is painted once into the back
    // buffer so it stays without redrawing. openStoryScreen resets previewDrawn for states 0 and 1.
    if(!previewDrawn)
    {
      previewEffect.draw(g);
      if(!previewEffect.isFinished())
      {
        previewEffect.advance();
      } else
      {
        previewEffect.draw(backgroundGraphics);
        previewDrawn = true;
      }
    }
    drawPixels(g, previewPixels, previewWidth, previewX + 0, 80, previewWidth, previewHeight);
    gameSprites[4].paintFrame(g, 1, previewX + 0, 80, 0, 0, 0);
  }

  /* drawRGB cut to the screen, as a phone clips it: the host's drawRGB throws past an edge */
  private static void drawPixels(Graphics g, int[] rgb, int scan, int x, int y, int w, int h)
  {
    int left = x < 0 ? -x : 0;
    int top = y < 0 ? -y : 0;
    w = Math.min(w, 128 - x) - left;
    h = Math.min(h, 160 - y) - top;
    if(w > 0 && h > 0)
      g.drawRGB(rgb, left + top * scan, scan, x + left, y + top, w, h, true);
  }

	private static void paintDialogStep(Graphics g) {
		if(pendingMode == 5) {
           	if(dialogStep == 0) {
           		int textBounds[] = new int[4];
           		// Bounds come in 8.8 fixed point, hence the >> 8.
           		spriteSheets[2].getBounds(textBounds, 2, 0, 0, 0, 0, 0);//measure the text height
				textHeight = (short)(textBounds[3] - textBounds[1] >> 8) + 1;
			}

			if(dialogStep == 5) {
				// At step 5 the full text goes to backgroundGraphics and the effect is spawned once.
				spriteSheets[2].paintFrame(backgroundGraphics, 2, 64, 20, 0, 0, 0);//draw text
				Effect effect = new Effect(0, 25, gameSprites[13], 2, 64, 20 + (textHeight >> 1), 8960);
				markActive(effect);
				addSprite(effect);
			}

			if(dialogStep > 1 && dialogStep <= 5) {
				int stepBounds[] = new int[4];

				gameSprites[20].getBounds(stepBounds, dialogStep, 0, 0, 0, 0, 0);
				
				short width = (short)(stepBounds[2] - stepBounds[0] >> 8);
				int height = (short)(stepBounds[3] - stepBounds[1] >> 8) + 1;
				
				// Steps 2 to 5 reveal the text through a clip sized by that step's frame and
				// centred on the text.
				g.setClip(64 - (width >> 1), 20 + (textHeight >> 1) - (height >> 1) + 2, width, height - 2);
				spriteSheets[2].paintFrame(g, 2, 64, 20, 0, 0, 0);
			}
		}
		
		g.setClip(0, 0, 128, 160);
		
		if(dialogStep <= 5 && pendingMode == 5) {
			// dialogStep advances once per paint and stops after 5.
			gameSprites[20].paintFrame(g, dialogStep++, 64, 20, 0, 0, 0);
		}

		drawSprites(g);
	}
	private static void drawBottomBar(Graphics g) {
		if(pendingMode == 5) {
			spriteSheets[1].paintFrame(g, 0, bottomBarX >> 8, 160, 0, 0, 0);//scrolls right
		} 
		else
		if(pendingMode == 0 || pendingMode == 1 || pendingMode == 3 || pendingMode == 4) {
			// This is mirrored from the right edge, so it moves opposite to mode 5.
			gameSprites[2].paintFrame(g, 2, 128 - (bottomBarX >> 8), 160, 0, 0, 0);//scrolls left
		}
	}
	private static void drawStoryText(Graphics g) {
		short pageStart = 0;
		if(pageIndex != 0)
			pageStart = Sprite.lineBreaks[pageIndex * 4 * 2 - 1];
		
		smallFont.drawTextLimited(g, storyText, Sprite.lineBreaks, 9, storyTextY >> 8, pageIndex * 4, linesPerPage, Graphics.TOP | Graphics.LEFT, pageStart + (revealedChars >> 8));
		int lineHeight = smallFont.spacing + (smallFont.metrics[0] & 0xff);
		// Lines past linesPerPage on the page are shifted by lowerLinesIndent and drawn below the first
		// group.
		smallFont.drawTextLimited(g, storyText, Sprite.lineBreaks, 9 + lowerLinesIndent, (storyTextY >> 8) + lineHeight * linesPerPage, pageIndex * 4 + linesPerPage, 4 - linesPerPage, Graphics.TOP | Graphics.LEFT, pageStart + (revealedChars >> 8));
		int arrowX = 108;
		
		if(pendingMode == 0 || pendingMode == 1 || pendingMode == 3 || pendingMode == 4)
			arrowX = 20;
		
		// The arrow shows only while more pages follow.
		if(pageIndex < storyPageCount - 1) {
			gameSprites[11].drawAnimFrame(g, 3, frameCounter % 4, arrowX, 60, 0, 0, 0);//arrows sprite
		}
	}
	
	// fills each rectangle of wipeEffect's current frame with black
	private static void fillDialogRects ( Graphics g ) {
		int anim = wipeEffect.animIndex;
		int animFrame = wipeEffect.frameIndex;

		// The frame byte selects eight points, read below as four corner pairs.
		short animStart = gameSprites[21].animOffsets[anim];
		byte frame = gameSprites[21].animFrames[animStart + animFrame];
		int pointX[] = new int[8];
		int pointY[] = new int[8];
		int i = 0;
		do {
			if(i >= 8)
				break;
			pointX[i] = gameSprites[21].getPointX(frame, i);
			pointY[i] = gameSprites[21].getPointY(frame, i);
			i++;
		} while(true);
		int j = 0;
		do {
			if(j >= 8)  {
				break;
			} else {
				// j steps by 2, so j + 1 never passes index 7. The +1 makes both corner points
				// part of the fill.
				int rectX = pointX[j + 1] - pointX[j];
				int rectY = pointY[j + 1] - pointY[j];
				int rectABSX = Math.abs(rectX);
				int rectABSY = Math.abs(rectY);

				g.setColor(0); 
				g.fillRect(pointX[j],
							pointY[j],
							rectABSX + 1,
							rectABSY + 1);
            	
				j += 2;
			}
		} while(true);
	}
	private static void paintDialog(Graphics g) {
		if(wipeActive) {
			// The board clip applies only in state 4 with screenState 19 or 6, and is reset to the
			// full screen afterwards.
			if(getState() == 4 && (screenState == 19 || screenState == 6)) {
				setDialogClip(g);
			}
			
			fillDialogRects(g);
			wipeEffect.draw(g);
        	
			// The finished frame is still drawn once, and clearing wipeActive stops painting from
			// the next call.
			if(wipeEffect.isFinished())
				wipeActive = false;
        	else
        		wipeEffect.update();
			
			if(getState() == 4 && (screenState == 19 || screenState == 6)) {
				g.setClip(0, 0, 128, 160);
			}
		}
	}
	
	private static void setDialogClip(Graphics g) {
		g.setClip(boardX, boardY, clipWidth, clipHeight);
	}
	
	private static void clearCaches() {
		if(pixelBuffer != null)
 			pixelBuffer = null;
		
		if(cachedRows != null) {
 			// Clearing the rows first drops their references even if the outer array is still held
 			// elsewhere.
 			for(int i = 0; i < cachedRows.length; i++)
 				cachedRows[i] = null;
 			
 			cachedRows = null;
 		}
 	}
	/*
     * block 0 blends each row from right to left, block 1 from left to right;
     * progress (0..127) sets how much of the previous pixel carries over
     */
	private static void drawFadedPixels(Graphics g, int[] pixels, int srcX, int srcY, int width, int height, int block, int progress) {
        // The buffer only grows and is shared with drawAveragedRegion, so its length can exceed
        // this image.
        if(pixelBuffer == null || pixelBuffer.length < pixels.length)
        	pixelBuffer = new int[pixels.length];
        
        // Clamping to 0..127 also keeps (prevRed - red) * carry inside int range, since the red
        // difference can reach 0xFF0000.
        int carry = progress;
        if(carry > 127)
        	carry = 127;
        if(carry < 0)
        	carry = 0;
        
        int prevRed = 0;
        int prevGreen = 0;
        int prevBlue = 0;
        int rgb = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        int pixel = 0;
        int idx = 0;
    	
        int imgSize = width * height;
        if(block == 0)
            for(idx = imgSize - 1; idx >= 0; idx--) {
            	pixel = pixels[idx];
            	red = pixel & 0xFF0000;
            	green = pixel & 0x00FF00;
            	blue = pixel & 0x0000FF;
            	
            	if((idx + 1) % width == 0) {
            		prevRed = red;
            		prevGreen = green;
            		prevBlue = blue;
            	 } else {
                     // Channels stay in their packed positions. Example with previous 200, current
                     // 100 and carry 64: 100 + (100 * 64 >> 7) = 150.
                     prevRed = red + ((prevRed - red) * carry >> 7);
                     prevGreen = green + ((prevGreen - green) * carry >> 7);
                     prevBlue = blue + ((prevBlue - blue) * carry >> 7);
            	 }
            	 // Alpha is left at zero, which drawRGB ignores because processAlpha is false.
            	 rgb = prevRed & 0xFF0000 | prevGreen & 0x00FF00 | prevBlue;
            	 pixelBuffer[idx] = rgb;
            }

        if(block == 1)
            for(idx = 0; idx < imgSize; idx++) {
                pixel = pixels[idx];
                red = pixel & 0xFF0000;
                green = pixel & 0x00FF00;
                blue = pixel & 0x0000FF;
            	
            	if(idx % width == 0) {
            		prevRed = red;
            		prevGreen = green;
            		prevBlue = blue;
            	 } else {
                     prevRed = red + ((prevRed - red) * carry >> 7);
                     prevGreen = green + ((prevGreen - green) * carry >> 7);
                     prevBlue = blue + ((prevBlue - blue) * carry >> 7);
            	 }
            	
                rgb = prevRed & 0xFF0000 | prevGreen & 0x00FF00 | prevBlue; 
                pixelBuffer[idx] = rgb;
            }
        
        g.drawRGB(pixelBuffer, 0, width, srcX, srcY,  width, height, false);
        return;
    }
	private static void drawAveragedRegion(Graphics g, Image image, int srcX, int srcY, int width, int height) {
        if(pixelBuffer == null || pixelBuffer.length < width * height)
        	pixelBuffer = new int[width * height];
        
        // A region outside the image is skipped with a warning and nothing is drawn.
        if(srcX < 0 || srcX + width > image.getWidth() || srcY < 0 || srcY + height > image.getHeight()) {
           System.out.println("WARNING FX_PaintSubExposeRegion specified region out of image size");
           return;
        }
        
        image.getRGB(pixelBuffer, 0, width, srcX, srcY, width, height);
        
        int tint = tintColors[5];
        int fade = tintDivisors[5];
        
        // Index 5 is the default tint. World colours apply when currentScreen is 5, 4, 18 or 19,
        // or 22 outside pendingMode 3 and 4. State 1, or state 2 showing mainMenu or soundPromptMenu,
        // keeps tintColors[5] with a divisor based on 60.
        if(getState() != 1 && (getState() != 2 || currentMenu != mainMenu && currentMenu != soundPromptMenu)) {
            	if(currentScreen != 22 || pendingMode == 3 || pendingMode == 4) {
            		if(currentScreen != 5 && currentScreen != 4 && currentScreen != 18) {
	                	if(currentScreen != 4 || screenState != 8 && screenState != 36) {
		                	if(currentScreen != 4 || screenState != 21) {
		                		if(currentScreen != 19) {
		                			
		                		} else {
		                        	tint = tintColors[currentWorld];
		                        	fade = tintDivisors[currentWorld];
		                        }
		                	} else {
		                    	tint = tintColors[currentWorld];
		                    	fade = tintDivisors[currentWorld];
		                    }
		                    	
	                	} else {
		                    tint = tintColors[currentWorld];
		                    fade = tintDivisors[currentWorld];
	                	}
                	} else {
                        tint = tintColors[currentWorld];
                        fade = tintDivisors[currentWorld];
                	}
            	} else {
                    tint = tintColors[currentWorld];
                    fade = tintDivisors[currentWorld];
            	}
        } else {
            fade = 60;
        }
        
        
        // divisor is fade / 10 truncated. For example, 60 gives scaledDivisor 1536 and divisor 6.
        int scaledDivisor = (fade << 8) / 10;
        int divisor = scaledDivisor >> 8;
        int tintRed = tint & 0xFF0000;
        int tintGreen = tint & 0x00FF00;
        int tintBlue = tint & 0x0000FF;
        int red = 0;
        int green = 0;
        int blue = 0;
        
        // each pixel's channel sum, scaled down, is written into the channels set in the tint colour
        for(int idx = 0; idx < pixelBuffer.length; idx++) {
            int pixel = pixelBuffer[idx] & 0xFFFFFF;
            red = pixel & 0xFF0000;
            green = pixel & 0x00FF00;
            blue = pixel & 0x0000FF;
            pixelBuffer[idx] = 0;
            
            // The channel sum reaches at most 765. With divisor 6 that yields 127, and each tint
            // mask then keeps only its own channel's bits.
            int sum = (red >> 16) + (green >> 8) + blue;
            int level = sum / divisor;
            int written = 0;
            if(tintRed != 0) {
                pixelBuffer[idx] = level << 16 & tintRed;
                written = 1;
            }
            if(tintGreen != 0) {
                if(written == 0)
                    pixelBuffer[idx] = level << 8 & tintGreen;
                else
                    pixelBuffer[idx] |= level << 8 & tintGreen;
                written = 1;
            }
            if(tintBlue != 0)
                if(written == 0)
                    pixelBuffer[idx] = level & tintBlue;
                else
                    pixelBuffer[idx] |= level & tintBlue;
        }

        g.drawRGB(pixelBuffer, 0, width, srcX, srcY, width, height, false);
    }
}
