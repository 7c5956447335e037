import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] palette;
    public static final int[] achievementTitleIds;
    public static final int[] colorTable;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static Image logoImage;
    public static int width;
    public static int height;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static Image overlayImage;
    public static int frameCount;
    public static int pendingState;
    public static int displayedType;
    public static int[] bestScores;
    public static int[] bestTimes;
    public static int[] stageScores;
    public static int[] stageTimes;
    public static int[] statValues;
    public static int[][] layoutGrid;
    public static Animator[] animators;
    public static Animator boardAnimator;
    public static int fadeStep;
    public static int comboCount;
    public static int boardTop;
    public static int collectRequired;
    public static int bombChance;
    public static int levelStatusId;
    public static int bonusStage;
    public static boolean challengeMode;
    public static int challengeLevel;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int menuScroll;
    public static boolean introRunning;
    public static int optionIndex;
    public static int selectX;
    public static int selectY;
    public static int swapTarget;
    public static int hintIndex;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int[] columnX;
    public static int[] rowY;
    public static int boardWidth;
    public static int boardHeight;
    public static int shownWidth;
    public static int shownHeight;
    public static int boardPixelWidth;
    public static int boardPixelHeight;
    public static int[] cellTypes;
    public static int[] matchFlags;
    public static int[] matchTotals;
    public static int[] cellDelay;
    public static int[] initialCells;
    public static byte[] cellHits;
    public static int[] impactDamage;
    public static int spawnCount;
    public static int[] shownTypes;
    public static int[] cellRedraw;
    public static int[] cellX;
    public static int[] cellY;
    public static int[] targetX;
    public static int[] targetY;
    public static int menuState;
    public static int[] bonusTimers;
    public static int[] bonusGoals;
    public static int[] bonusTimeLimits;
    public static int colorCount;
    public static int state;
    public static int previousState;
    public static int stepCounter;
    public static int gameType;
    public static int effectType;
    public static int effectValue;
    public static int lineCount;
    public static int matchedCells;
    public static int[] groupSizes;
    public static int[] groupStarts;
    public static byte[] groupDirs;
    public static int groupCount;
    public static int stageIndex;
    public static int levelScore;
    public static int bonusCounter;
    public static int textPhase;
    public static int hintTimer;
    public static boolean hintShown;
    public static int clearedCount;
    public static int targetScore;
    public static int tilesCleared;
    public static int tilesFlipped;
    public static int tilesToClear;
    public static int targetColor;
    public static int targetCount;
    public static int collectedCount;
    public static int progress;
    public static boolean levelWon;
    public static boolean levelLost;
    public static int[] cellMarks;
    public static boolean movesCounted;
    public static int moveCount;
    public static int dropOffset;
    public static int dropSpeed;
    public static int hintDelay;
    public static int timeLeft;
    public static int timeStart;
    public static boolean timerRunning;
    public static int chainLevel;
    public static int decorX;
    public static int decorY;
    public static int decorFrom;
    public static int decorTo;
    public static int decorTimer;
    public static boolean specialActive;
    public static int bestTime;
    public static int lastTime;
    public static boolean roundStarting;
    public static int footerFrame;
    public static byte[] footerAnim;
    public static boolean restarting;
    public static final int[] targetScores;
    public static final int[] targetCounts;
    public static int hintsLeft;
    public static int[] tileIds;
    public static int stageBonus;
    public static byte[] classicDone;
    public static int classicStage;
    public static byte[] scoreDone;
    public static int scoreStage;
    public static byte[] tileDone;
    public static int tileStage;
    public static byte[] collectDone;
    public static int collectStage;
    public static byte[] treasureDone;
    public static int treasureStage;
    public static boolean cursorVisible;
    public static int[] colorCounts;
    public static int[] colorMatches;
    public static int[] colorBonuses;
    public static int[] colorPenalties;
    public static int statIndex;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int hintsPerLevel;
    public static boolean specialPending;
    public static int messageId;
    public static Sprite bonusSprite;
    public static int fadeAlpha;
    public static int fadeTick;
    public static int releasedKeys;
    public static int redrawScreen;
    public static int redrawBuffer;
    public static Sprite smallFont;
    public static Sprite[] sprites;

    // Marks horizontal and vertical runs of four or more equal cells through (i, i2).
    private static void markCell(int i, int i2) {
        if (i < 0 || i >= 7 || i2 < 0 || i2 >= 7) {
            return;
        }
        int i3 = i + (i2 * 7);
        int i4 = cellTypes[i3] & 255;
        if ((matchFlags[i3] & 1) == 0) {
            int i5 = i;
            // The bounds test comes first in each scan, so the short-circuit never reads outside
            // the row or column.
            while (i5 >= 0 && i4 == (cellTypes[i5 + (i2 * 7)] & 255)) {
                i5--;
            }
            int i6 = i;
            while (i6 < 7 && i4 == (cellTypes[i6 + (i2 * 7)] & 255)) {
                i6++;
            }
            // A run counts once it spans at least three cells. i5 and i6 stop one past each end,
            // so i5 = 1 and i6 = 5 means cells 2 to 4, a size of 3.
            if (i6 - i5 > 3) {
                for (int i7 = i5 + 1; i7 < i6; i7++) {
                    matchFlags[i7 + (i2 * 7)] = matchFlags[i7 + (i2 * 7)] | 1;
                }
                // matchedCells and lineCount only grow here, so the caller must reset them before
                // a new check.
                matchedCells += (i6 - i5) - 1;
                lineCount++;
                // Recording is off while groupCount is negative. Otherwise groupStarts, groupDirs
                // and groupSizes must have room for every run found.
                if (groupCount >= 0) {
                    // A group is stored as its first cell index, a direction (2 across, 4 down)
                    // and its length. Stepping by 1 or 7 from the start walks the run.
                    groupStarts[groupCount] = i5 + (i2 * 7) + 1;
                    groupDirs[groupCount] = 2;
                    groupSizes[groupCount] = (i6 - i5) - 1;
                    groupCount++;
                }
            }
        }
        // Mask 3 includes bit 1, which the horizontal pass may have just set on this cell. After a
        // horizontal run through it, the vertical scan is skipped in this call.
        if ((matchFlags[i3] & 3) == 0) {
            int i8 = i2;
            while (i8 >= 0 && i4 == (cellTypes[i + (i8 * 7)] & 255)) {
                i8--;
            }
            int i9 = i2;
            while (i9 < 7 && i4 == (cellTypes[i + (i9 * 7)] & 255)) {
                i9++;
            }
            if (i9 - i8 > 3) {
                for (int i10 = i8 + 1; i10 < i9; i10++) {
                    matchFlags[i + (i10 * 7)] = matchFlags[i + (i10 * 7)] | 1;
                }
                matchedCells += (i9 - i8) - 1;
                lineCount++;
                if (groupCount >= 0) {
                    groupStarts[groupCount] = i + ((i8 + 1) * 7);
                    groupDirs[groupCount] = 4;
                    groupSizes[groupCount] = (i9 - i8) - 1;
                    groupCount++;
                }
            }
        }
    }

    /**
     * The neighbor must hold a plain color 0 to 5 and differ from the flagged cell's value minus
     * 128.
     */
    private static boolean isSwappable(int i, int i2) {
        return cellTypes[i2] >= 0 && cellTypes[i2] < 6 && cellTypes[i2] != i - 128;
    }

    // Counts the possible moves on the board and marks the cells that can be swapped.
    private static void countMoves() {
        moveCount = 0;
        for (int i = 0; i < 49; i++) {
            cellMarks[i] = 0;
        }
        int i2 = -1;
        for (int i3 = 0; i3 < 7; i3++) {
            for (int i4 = 0; i4 < 7; i4++) {
                i2++;
                // A cell with bit 128 scores one move per neighbor that isSwappable accepts. Left
                // and up are limited by the grid edge, right and down by boardWidth and
                // boardHeight.
                if ((cellTypes[i2] & 128) != 0) {
                    if (i4 > 0 && isSwappable(cellTypes[i2], i2 - 1)) {
                        moveCount++;
                    }
                    if (i4 < boardWidth - 1 && isSwappable(cellTypes[i2], i2 + 1)) {
                        moveCount++;
                    }
                    if (i3 > 0 && isSwappable(cellTypes[i2], i2 - 7)) {
                        moveCount++;
                    }
                    if (i3 < boardHeight - 1 && isSwappable(cellTypes[i2], i2 + 7)) {
                        moveCount++;
                    }
                }
                // A cell of type 21 counts as a move on its own.
                if (cellTypes[i2] == 21) {
                    moveCount++;
                }
                // Trial swap with the right neighbor. If either cell then matches, the left cell
                // gets bit 2 and the right cell bit 1. Vertical trials below use 8 for the upper
                // cell and 4 for the lower, so each bit names a direction the cell can move.
                if (i4 != 6 && isNotWall(cellTypes[i2]) && isNotWall(cellTypes[i2 + 1])) {
                    int i5 = cellTypes[i2];
                    cellTypes[i2] = cellTypes[i2 + 1];
                    cellTypes[i2 + 1] = i5;
                    if (hasMatchAt(i4, i3) || hasMatchAt(i4 + 1, i3)) {
                        cellMarks[i2] = cellMarks[i2] | 2;
                        cellMarks[i2 + 1] = cellMarks[i2 + 1] | 1;
                        // Every working swap adds 2, one per marked cell, so moveCount is not a
                        // number of distinct swaps. generateBoard only tests it against zero.
                        moveCount += 2;
                    }
                    // The left slot now holds the original right value. The board has to be
                    // restored before the next cell is tried, because later trials and hasMatchAt
                    // read cellTypes.
                    cellTypes[i2 + 1] = cellTypes[i2];
                    cellTypes[i2] = i5;
                }
            }
        }
        int i6 = -1;
        // Rows stop at 5, so i6 + 7 never goes past 48, the last cell.
        for (int i7 = 0; i7 < 6; i7++) {
            for (int i8 = 0; i8 < 7; i8++) {
                i6++;
                if (isNotWall(cellTypes[i6]) && isNotWall(cellTypes[i6 + 7])) {
                    int i9 = cellTypes[i6];
                    cellTypes[i6] = cellTypes[i6 + 7];
                    cellTypes[i6 + 7] = i9;
                    if (hasMatchAt(i8, i7) || hasMatchAt(i8, i7 + 1)) {
                        cellMarks[i6] = cellMarks[i6] | 8;
                        cellMarks[i6 + 7] = cellMarks[i6 + 7] | 4;
                        moveCount += 2;
                    }
                    cellTypes[i6 + 7] = cellTypes[i6];
                    cellTypes[i6] = i9;
                }
            }
        }
        movesCounted = true;
    }

    private static void startRound() {
        roundStarting = true;
        pushState();
        drawIcon(7);
        stepCounter = 0;
        redrawScreen = -1;
        redrawBuffer = -1;
    }

    private static void restartLevel2() {
        // Only a released key inside mask 81952 restarts. Any other key just requests a screen
        // redraw.
        if ((releasedKeys & 81952) != 0) {
            restarting = true;
            popState();
            redrawScreen = -1;
            redrawBuffer = -1;
            setMoveDelay(0);
            pendingState = -2;
            resetAnimState();
            drawIcon(23);
            fadeStep = 0;
            redrawBuffer = -1;
            restarting = false;
            return;
        }
        redrawScreen = -1;
    }

    private static void renderFrame(Graphics graphics) {
        // A nonzero flag requests a redraw. Each flag is cleared before drawing, so a request made
        // during drawing is served on the next pass.
        if (redrawBuffer != 0) {
            redrawBuffer = 0;
            drawHud();
            drawTiles(screenGraphics, true);
            drawFooter();
            drawSoftKeys(screenGraphics, 65, 60);
        }
        if (redrawScreen != 0) {
            redrawScreen = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawTiles(graphics, false);
        }
    }

    private static void drawTiles(Graphics graphics, boolean z) {
        if (z) {
            footerFrame = 0;
            String textFor = textFor(121);
            String textFor2 = displayedType == 7 ? textFor(56) : textFor(levelStatusId);
            int i = 0;
            // Resets the footer animation to its first frame. Type 7 shows text 56 and passes -1
            // for both counts; other types show levelStatusId with collectRequired + 1 and
            // bombChance.
            layoutPopup(80, 126, smallFont, textFor2, smallFont, textFor, 124, 5, null, -1, false, 66, 7, displayedType != 7, displayedType != 7 ? collectRequired + 1 : -1, displayedType != 7 ? bombChance : -1, true);
            return;
        }
        // Each frame of the footer animation is a count followed by four bytes per sprite.
        int i2 = 0;
        for (int i3 = 0; i3 < footerFrame; i3++) {
            // Each frame in footerAnim is a count n followed by n groups of four bytes: sprite
            // offset from 40, sprite frame, x, y. Reaching frame k means walking all earlier
            // frames from the start.
            i2 += 1 + (4 * footerAnim[i2]);
        }
        int i4 = i2 + 1;
        byte b = footerAnim[i2];
        for (int i5 = 0; i5 < b; i5++) {
            int i6 = i4 + 1;
            byte b2 = footerAnim[i4];
            int i7 = i6 + 1;
            byte b3 = footerAnim[i6];
            int i8 = i7 + 1;
            i4 = i8 + 1;
            // Offsets are scaled by 16/100 with integer division, so an x byte of 50 draws at 64 +
            // 8 = 72. Bytes are signed, so values above 127 read as negative.
            sprites[40 + b2].drawFrame(graphics, b3, 64 + footerAnim[i7] * 16 / 100, boardTop + 7 + 33 + footerAnim[i8] * 16 / 100, 0, 0, 0);
        }
        // The animation advances every second frame and wraps to frame 0 after the frame whose
        // data ends the array.
        if (frameCount % 2 == 0) {
            if (i4 >= footerAnim.length) {
                footerFrame = 0;
            } else {
                footerFrame++;
            }
        }
    }

    private static void resetScene() {
        setTimerValue(4);
        drawIcon(21);
    }

    private static void loadStage() {
        classicStage = -1;
        if (classicDone[14] == 1) {
            classicDone[14] = 0;
        }
        do {
            classicStage++;
        } while (classicStage < 14 && classicDone[classicStage] == 1);
        stageIndex = classicStage;
        timeLeft = 120;
        int stage = classicStage;
        openResourceFile("/d" + 8, true);
        byte[] readLevelData = readLevelData(stage, false);
        clearLevelState();
        // Level data starts with width, height and colorCount, then one byte per cell, row by row.
        boardWidth = readLevelData[0];
        boardHeight = readLevelData[1];
        setCursor(boardWidth / 2, boardHeight / 2);
        colorCount = readLevelData[2];
        int i = 3;
        for (int i2 = 0; i2 < boardHeight; i2++) {
            for (int i3 = 0; i3 < boardWidth; i3++) {
                // Cells use a stride of 7 whatever the width. Cells outside the loaded area keep
                // the -1 that startGame wrote.
                int cell = i3 + (i2 * 7);
                initialCells[cell] = readLevelData[i] & 255;
                i++;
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
        for (int i4 = 0; i4 < 5; i4++) {
            bonusTimers[i4] = 0;
            bonusGoals[i4] = -1;
        }
        generateBoard();
    }

    private static void loadBonusStage() {
        int stage = bonusStage;
        openResourceFile("/d" + 9, true);
        byte[] readLevelData = readLevelData(stage, false);
        clearLevelState();
        boardWidth = readLevelData[0];
        boardHeight = readLevelData[1];
        setCursor(boardWidth / 2, boardHeight / 2);
        colorCount = readLevelData[2];
        int i = 3;
        for (int i2 = 0; i2 < boardHeight; i2++) {
            for (int i3 = 0; i3 < boardWidth; i3++) {
                int cell = i3 + (i2 * 7);
                initialCells[cell] = readLevelData[i] & 255;
                i++;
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
        int randomInt1 = randomInt(boardWidth) + (randomInt(boardHeight) * 7);
        // Each of the three specials goes only onto a cell that is still -1. A level gets zero to
        // three of them, never two on one cell.
        if (initialCells[randomInt1] == -1) {
            initialCells[randomInt1] = 256;
        }
        int randomInt = randomInt(boardWidth) + (randomInt(boardHeight) * 7);
        if (initialCells[randomInt] == -1) {
            initialCells[randomInt] = 512;
        }
        int randomInt2 = randomInt(boardWidth) + (randomInt(boardHeight) * 7);
        if (initialCells[randomInt2] == -1) {
            initialCells[randomInt2] = 768;
        }
    }

    private static void startGame() {
        for (int i2 = 0; i2 < 6; i2++) {
            tileIds[i2] = i2;
        }
        // 100 random swaps permute colors 0 to 5. generateBoard draws only from the first
        // colorCount entries, so with fewer colors the shuffle decides which ones appear.
        for (int i3 = 0; i3 < 100; i3++) {
            int randomInt = randomInt(6);
            int randomInt2 = randomInt(6);
            int b = tileIds[randomInt];
            tileIds[randomInt] = tileIds[randomInt2];
            tileIds[randomInt2] = b;
        }
        resetAnimState();
        System.gc();
        if (gameType != 5 && bonusSprite != null) {
            bonusSprite = null;
        }
        fadeAlpha = 0;
        fadeTick = 0;
        effectType = -1;
        effectValue = -1;
        stopMusic(true);
        redrawScreen = -1;
        redrawBuffer = -1;
        textPhase = -1;
        messageId = -1;
        bonusCounter = 0;
        decorFrom = -1;
        decorTo = -1;
        decorY = 0;
        decorX = 196 + randomInt(3) * 14;
        decorTimer = 0;
        hintTimer = 0;
        hintShown = false;
        countTiles();
        levelWon = false;
        levelLost = false;
        boardWidth = 7;
        boardHeight = 7;
        setCursor(boardWidth / 2, boardHeight / 2);
        cursorVisible = true;
        chainLevel = 0;
        dropOffset = 0;
        dropSpeed = 0;
        timerRunning = true;
        hintDelay = 12;
        levelScore = 0;
        hintsLeft = hintsPerLevel;
        comboCount = 0;
        hintIndex = -1;
        selectX = -1;
        selectY = -1;
        swapTarget = -1;
        specialActive = false;
        specialPending = false;
        bestTime = 1000;
        lastTime = 1000;
        chainLevel = 0;
        colorCount = 6;
        stepCounter = 0;
        setState(0);
        clearSprites();
        // The mode loaders below rely on initialCells being all -1 before they write into it.
        for (int i4 = 0; i4 < 49; i4++) {
            initialCells[i4] = -1;
        }
        switch (gameType) {
            case 0:
                loadStage();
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
                stageIndex = scoreStage;
                targetScore = targetScores[scoreStage];
                bestTime = 1000;
                lastTime = 1000;
                generateBoard();
                placeSpecials();
                break;
            case 2:
                tileStage = -1;
                if (tileDone[14] == 1) {
                    tileDone[14] = 0;
                }
                do {
                    tileStage++;
                } while (tileStage < 14 && tileDone[tileStage] == 1);
                stageIndex = tileStage;
                timeLeft = 120;
                colorCount = 4;
                boardWidth = 7;
                boardHeight = 7;
                switch (tileStage) {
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
                tilesFlipped = 0;
                generateBoard();
                placeSpecials();
                cursorVisible = true;
                progress = 0;
                break;
            case 3:
                collectStage = -1;
                if (collectDone[14] == 1) {
                    collectDone[14] = 0;
                }
                do {
                    collectStage++;
                } while (collectStage < 14 && collectDone[collectStage] == 1);
                stageIndex = collectStage;
                timeLeft = 120;
                generateBoard();
                placeSpecials();
                cursorVisible = true;
                // Drawn from the same first colorCount entries of tileIds that generateBoard uses,
                // so the target is a color that can appear on the board.
                targetColor = tileIds[randomInt(colorCount)];
                targetCount = targetCounts[collectStage];
                collectedCount = 0;
                progress = 0;
                break;
            case 4:
                loadLevel();
                setCursor(boardWidth / 2, boardHeight / 2);
                cursorVisible = false;
                break;
            case 5:
                setState(35);
                restartLevel();
                timerRunning = false;
                break;
            case 6: {
                timeLeft = 120;
                generateBoard();
                int randomInt3 = 1 + randomInt(boardWidth - 2);
                int randomInt4 = 1 + randomInt(boardHeight - 2);
                // Written after generateBoard, which reads initialCells only for 26, so the
                // treasure does not shape the generated colors.
                initialCells[randomInt3 + (randomInt4 * 7)] = 30;
                treasureStage = -1;
                if (treasureDone[14] == 1) {
                    treasureDone[14] = 0;
                }
                do {
                    treasureStage++;
                } while (treasureStage < 14 && treasureDone[treasureStage] == 1);
                stageIndex = treasureStage;
                break;
            }
            case 7:
                generateBoard();
                placeSpecials();
                break;
            case 8:
                bonusCounter = 0;
                // bonusTimeLimits is indexed one past bonusStage, so it needs an entry at
                // bonusStage + 1.
                timeLeft = bonusTimeLimits[bonusStage + 1];
                loadBonusStage();
                cursorVisible = true;
                break;
            default:
                break;
        }
        scrollX = 0;
        scrollY = 0;
        scrollTargetY = 0;
        scrollTargetX = 0;
        setMoveDelay(0);
        // State 35, set by mode 5, skips the intro placement.
        if (state != 35) {
            if (stageIndex <= 4) {
                // Cells fall in from above, lower rows and random columns starting later.
                int i1 = 0;
                for (int i2 = 0; i2 < boardHeight; i2++) {
                    // Rows wait 2 * (boardHeight - row) steps. On a 7-row board the top row waits
                    // 14 and the bottom row 2, so lower rows start first.
                    int i3 = 2 * (boardHeight - i2);
                    int i4 = 0;
                    while (i4 < 7) {
                        cellY[i1] = -16;
                        cellDelay[i1] = i3;
                        i4++;
                        i1++;
                    }
                }
                for (int i2 = 0; i2 < 7; i2++) {
                    // One random extra height per column, applied to all its rows, so each column
                    // falls as a block.
                    int offset = randomInt(16);
                    for (int i3 = 0; i3 < boardHeight; i3++) {
                        cellY[i2 + i3 * 7] -= offset;
                    }
                }
            } else {
                scatterCells(2 * randomInt(12));
                // Current and target positions trade places for all 49 cells. Each cell starts at
                // what targetX and targetY held and heads for where it stood.
                for (int i1 = 0; i1 < 49; i1++) {
                    int i2 = cellX[i1];
                    cellX[i1] = targetX[i1];
                    targetX[i1] = i2;
                    int i3 = cellY[i1];
                    cellY[i1] = targetY[i1];
                    targetY[i1] = i3;
                }
            }
        }
        // Taken after the mode switch, so it records the time the mode set. Modes that set none
        // keep the earlier timeLeft.
        timeStart = timeLeft;
        previousState = state;
        shownWidth = boardWidth;
        shownHeight = boardHeight;
        // Cells are 16 pixels, so a 7 by 7 board is 112 by 112.
        boardPixelWidth = 16 * shownWidth;
        boardPixelHeight = 16 * shownHeight;
        if (challengeMode) {
            // Challenge levels 0 and 1 give 10 and levels 2 and 3 give 20. Normal stages 0 to 2
            // give 10 and stage 14 gives 50.
            stageBonus = 10 * (challengeLevel / 2 + 1);
        } else if (gameType == 7) {
            stageBonus = 50;
        } else {
            stageBonus = 10 * (stageIndex / 3 + 1);
        }
        introRunning = true;
        boardAnimator.start(0);
        setState(19);
    }

    private static void countTiles() {
        for (int i2 = 0; i2 < 6; i2++) {
            colorCounts[i2] = 0;
            colorMatches[i2] = 0;
            colorBonuses[i2] = 0;
            colorPenalties[i2] = 0;
        }
        for (int i3 = 0; i3 < 49; i3++) {
            // Only the low byte is compared, so 258 counts as color 2 while 130 counts as none.
            if ((cellTypes[i3] & 255) < 6) {
                colorCounts[cellTypes[i3] & 255]++;
            }
        }
        statIndex = 0;
    }

    // Fills the board with random colors until it has no ready matches and at least one move.
    private static void generateBoard() {
        do {
            for (int i = 0; i < 6; i++) {
                colorCounts[i] = 0;
            }
            spawnCount = 0;
            int i2 = 0;
            for (int i3 = 0; i3 < 7; i3++) {
                for (int i4 = 0; i4 < 7; i4++) {
                    if (i4 >= boardWidth || i3 >= boardHeight) {
                        cellTypes[i2] = 26;
                    } else if (initialCells[i2] == 26) {
                        cellTypes[i2] = 26;
                    } else {
                        cellTypes[i2] = tileIds[randomInt(colorCount)];
                        colorCounts[cellTypes[i2]]++;
                    }
                    i2++;
                }
            }
            do {
                for (int i5 = 0; i5 < 49; i5++) {
                    matchTotals[i5] = 0;
                }
                clearedCount = 0;
                for (int i6 = 0; i6 < boardHeight; i6++) {
                    for (int i7 = 0; i7 < boardWidth; i7++) {
                        // Cells already covered by an earlier combo in this pass are skipped.
                        // matchTotals ends nonzero exactly for cells in some combo found this
                        // pass.
                        if (matchTotals[i7 + (i6 * 7)] == 0 && formsCombo(i7, i6)) {
                            clearedCount += matchedCells;
                            for (int i8 = 0; i8 < 49; i8++) {
                                matchTotals[i8] += matchFlags[i8];
                            }
                        }
                    }
                }
                for (int i9 = 0; i9 < 49; i9++) {
                    if (matchTotals[i9] != 0) {
                        // Every matched cell is removed from its color count and becomes 25 before
                        // initColumns runs. The pass repeats until one finds no combo, so play
                        // starts with no ready match.
                        colorCounts[cellTypes[i9]]--;
                        cellTypes[i9] = 25;
                    }
                }
                initColumns();
            } while (clearedCount != 0);
            countMoves();
        } while (moveCount == 0);
        for (int i10 = 0; i10 < 7; i10++) {
            for (int i11 = 0; i11 < 7; i11++) {
                int cell = i11 + (i10 * 7);
                cellX[cell] = columnX[i11];
                cellY[cell] = rowY[i10];
                targetX[cell] = columnX[i11];
                targetY[cell] = rowY[i10];
            }
        }
        for (int i12 = 0; i12 < 49; i12++) {
            shownTypes[i12] = cellTypes[i12];
            cellRedraw[i12] = 2;
            cellDelay[i12] = 0;
            // In state 17 per-cell hits and damage are kept, and in mode 2 tilesCleared as well,
            // so regenerating the board keeps that progress.
            if (state != 17) {
                cellHits[i12] = 1;
                impactDamage[i12] = 0;
            }
        }
        if (gameType != 2 || state != 17) {
            tilesCleared = 0;
        }
        // The move count that accepted the board is discarded, and movesCounted false means it has
        // to be counted again before use.
        movesCounted = false;
        moveCount = 0;
    }

    private static void updateState() {
        // A fresh start sets 29, and the else branch below moves it to 30 in the same call, so the
        // intro movement begins on the first update.
        if (stepCounter == 0) {
            stepCounter = 29;
            setBonusLabelIndex(29);
        }
        if (gameType == 8 && stepCounter == 29) {
            resetAnimState();
            setBonusLabelIndex(29);
        }
        if (stepCounter == 30) {
            if (stageIndex <= 4) {
                // The counter holds at 30 while the movement call returns true and moves on at the
                // first false. The call used matches the intro style startGame chose by
                // stageIndex.
                if (!updateCells(16)) {
                    stepCounter++;
                    return;
                }
            } else if (!checkInput(2)) {
                stepCounter++;
                return;
            }
        } else {
            stepCounter++;
            // Leaves for state 45 only after step 37 and once introRunning has been cleared.
            if (stepCounter >= 37 && !introRunning) {
                setState(45);
                stepCounter = 0;
                redrawScreen = -1;
                redrawBuffer = -1;
            }
        }
    }

    private static void handleInput() {
        // Frames without released keys change nothing. Each key release advances the counter, and
        // the second one returns to previousState.
        if (releasedKeys == 0) {
            return;
        }
        stepCounter++;
        redrawScreen = -1;
        redrawBuffer = -1;
        for (int i = 0; i < 49; i++) {
            cellRedraw[i] = 2;
        }
        if (stepCounter == 2) {
            setState(previousState);
            stepCounter = 0;
            redrawBuffer = -1;
            for (int i2 = 0; i2 < 49; i2++) {
                cellRedraw[i2] = 2;
            }
        }
    }
}
