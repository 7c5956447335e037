import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] palette;
    public static final int[] achievementTitleIds;
    public static final int[] achievementOrder;
    public static int cameraX;
    public static int moveDelay;
    public static boolean levelCleared;
    public static boolean cascading;
    public static Image spriteSheet;
    public static int cellCount;
    public static int clipHeight2;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int animFrame3;
    public static int[] levelData2;
    public static int[] blockX;
    public static int[] blockY;
    public static int[] cellUnits;
    public static int[] buildIndex;
    public static int[][] levelData;
    public static int menuIndex;
    private static boolean redrawNeeded;
    public static int selectedIndex;
    public static int tickCounter;
    public static int titleIndex;
    public static int rewardTextWidth;
    public static int rewardTextOffset;
    public static int bestScore;
    public static int bestTime;
    public static int musicVolume;
    public static int bonusStage;
    public static int currentDifficulty;
    public static int currentLevel;
    public static int mapMarker;
    public static int rangeEnd;
    public static int editIndex;
    public static int colorCount2;
    public static int bonusCounter;
    public static int mode;
    public static boolean boardReady;
    public static int animPhase;
    public static int animStep2;
    public static int hintTicks;
    public static int animTick;
    public static int animPhase2;
    public static int[] columnX;
    public static int[] rowY;
    public static int boardWidth;
    public static int boardHeight;
    public static int drawCols;
    public static int drawRows;
    public static int[] cellTypes;
    public static int[] savedCells;
    public static int[] cellTimers;
    public static int[] comboMarks;
    public static int[] initialCells;
    public static byte[] cellPowers;
    public static int bestStreak;
    public static int[] blockedCells;
    public static int[] cellPixelX;
    public static int[] cellPixelY;
    public static int[] cellTargetX;
    public static int[] cellTargetY;
    public static int cursorCol;
    public static int cursorRow;
    public static int[] bonusCounts;
    public static int dragCol;
    public static int cursorIndex2;
    public static int[] itemIds;
    public static int boardX;
    public static int boardY;
    public static int colorCount;
    public static int screenState;
    public static int lastAction;
    public static int phase;
    public static int activeColumn;
    public static int aiLevel;
    public static int idleTicks;
    public static int animStep;
    public static int hintCellB;
    public static int animCounter;
    public static int bonusD;
    public static int bonusValue;
    public static boolean levelUpPending;
    public static int mode2;
    public static int comboCount;
    public static int bonusTotal;
    public static int animFrame2;
    public static boolean cellOpen;
    public static boolean bonusRound;
    public static int[] cellMarks;
    public static boolean dirty;
    public static int fadeTimer2;
    public static int combo;
    public static int hintCellA;
    public static int hintCellB2;
    public static boolean slideVertical;
    public static int difficultyMode;
    public static int animTick2;
    public static int scrollDir;
    public static int gridSpeed;
    public static int boardDelay;
    public static boolean boardActive;
    public static int wobble;
    public static int keyRepeat;
    public static int keyCode;
    public static int highlightType;
    public static int highlightReplacement;
    public static int pulseIndex;
    public static boolean hideBoard;
    public static int cursorPixelPhase;
    public static int limitA;
    public static int limitB;
    public static int stageSeed;
    public static int[] candidateIndexes;
    public static byte floodRound;
    public static byte[] flagsN;
    public static int keyCountA;
    public static byte[] levelDoneB;
    public static int keyCountB;
    public static byte[] clearFlags;
    public static int clearIndex;
    public static byte[] levelDoneD;
    public static int levelCursorD;
    public static byte[] levelUnlocked;
    public static int keyCountD;
    public static boolean shuffling;
    public static int waitFrames;
    public static int[] typeCounts;
    public static int cursorPosX;
    public static int counterA;
    public static int bestRound;
    public static int bestCombo;
    public static int bestMoves;
    public static int counterL;
    public static boolean bonusMode;
    public static int pendingCount;
    public static int inputFlags;
    public static int keyMask;
    public static int[] keyHistory;
    public static int keyHead;
    public static int keyCount;
    public static Sprite[] sprites2;
    public static boolean actionPressed;
    public static int holdTicks;
    public static int keyDirection;

    private static void runFrame() {
        if (combo > 0) {
            --combo;
        }
        if (!boardReady) {
            GameCanvas.removeDeadSprites();
        }
        GameCanvas.updateCooldowns();
        // moveDelay stops at -1, so the check below sees 0 on exactly one frame after it was set.
        if (moveDelay >= 0) {
            --moveDelay;
        }
        if ((inputFlags & 0x10000) != 0 || moveDelay == 0) {
            if (GameCanvas.stopSound()) {
                return;
            }
        }
        // A pending count overrides the solve and wait states before their own handlers run.
        if ((screenState == 2 || screenState == 4) && pendingCount > 0) {
            GameCanvas.handleReset();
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
                GameCanvas.handleWin();
                break;
            }
            case 4: {
                GameCanvas.handleWait();
                break;
            }
            case 5: {
                GameCanvas.handleOver();
                break;
            }
            case 7: {
                GameCanvas.stepIntro();
                return;
            }
            case 6: {
                GameCanvas.stepReveal();
                return;
            }
            case 8: 
            case 36: {
                GameCanvas.checkLevelEnd();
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
                GameCanvas.handleBegin();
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
                GameCanvas.handleHint();
                break;
            }
            case 45: {
                GameCanvas.handleInput();
                break;
            }
            case 19: {
                GameCanvas.updateState();
                return;
            }
            case 21: {
                GameCanvas.updateAchievementTimer();
                return;
            }
            case 46: {
                GameCanvas.closeDialogIfReady();
            }
        }
        switch (screenState) {
            case 0: 
            case 1: 
            case 35: {
                // Only aiLevel 0, 1, 2, 3, 5, 6 and 8 end here, and only once boardDelay has run
                // out and no cell is open.
                if (boardDelay != 0 || cellOpen || aiLevel != 0 && aiLevel != 2 && aiLevel != 1 && aiLevel != 3 && aiLevel != 5 && aiLevel != 6 && aiLevel != 8) break;
                GameCanvas.setLastKey(7);
                if (aiLevel == 4) {
                    GameCanvas.drawHelpButtons(screenGraphics);
                }
                phase = 0;
                combo = 0;
                GameCanvas.startTimer(11);
                return;
            }
        }
        // The timers below run only while no cell is open and only in the board states.
        if (!cellOpen) {
            switch (screenState) {
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 35: {
                    ++animTick2;
                    // counterA advances once every 12 frames. While boardActive is false,
                    // boardDelay also counts down on that beat and never goes below 0.
                    if (animTick2 >= 12) {
                        animTick2 = 0;
                        ++counterA;
                        if (!boardActive && --boardDelay < 0) {
                            boardDelay = 0;
                        }
                    }
                    if (boardActive) {
                        ++scrollDir;
                        if (scrollDir >= gridSpeed) {
                            scrollDir = 0;
                            // Steps speed up as play goes on. With counterA 300 ticks past
                            // stageSeed, gridSpeed is 12 - 5 = 7. From 720 ticks on it would reach
                            // 0, so it is held at 1.
                            gridSpeed = 12 - (counterA - stageSeed) / 60;
                            if (gridSpeed < 1) {
                                gridSpeed = 1;
                            }
                            if (--boardDelay < 0) {
                                boardDelay = 0;
                            }
                        }
                    }
                    ++wobble;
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
        int index;
        if ((bits & 0x1010) != 0) {
            cursorPixelPhase = 2;
            do {
                if (--cursorCol >= 0) continue;
                GameCanvas.setCursor(boardWidth - 1, cursorRow);
            } while (initialCells[(index = cursorCol + cursorRow * 7)] == 26);
            return;
        }
        if ((bits & 0x2040) != 0) {
            cursorPixelPhase = 2;
            do {
                if (++cursorCol < boardWidth) continue;
                GameCanvas.setCursor(0, cursorRow);
            } while (initialCells[(index = cursorCol + cursorRow * 7)] == 26);
            return;
        }
        if ((bits & 0x404) != 0) {
            cursorPixelPhase = 2;
            do {
                if (--cursorRow >= 0) continue;
                GameCanvas.setCursor(cursorCol, boardHeight - 1);
            } while (initialCells[(index = cursorCol + cursorRow * 7)] == 26);
            return;
        }
        if ((bits & 0x900) != 0) {
            cursorPixelPhase = 2;
            do {
                if (++cursorRow < boardHeight) continue;
                GameCanvas.setCursor(cursorCol, 0);
            } while (initialCells[(index = cursorCol + cursorRow * 7)] == 26);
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
        // Auto-repeat while the last direction stays held in inputFlags. The first repeat comes 12
        // calls after the press and later ones every 2 calls. Releasing the key clears keyCode and
        // stops the repeat.
        if (keyCode != 0) {
            if ((inputFlags & keyCode) == 0) {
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
            GameCanvas.drawIcon(2);
            GameCanvas.changeMenu(levelData2);
        }
    }

    private static void handleTransition() {
        if (++phase == 10) {
            screenState = lastAction;
            GameCanvas.updateState2();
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
            int i2;
            // Pixel positions are saved before generateBoard and written back after, so the new
            // board animates in from where phase 1 scattered the pieces.
            int[] tx = new int[49];
            int[] ty = new int[49];
            i2 = 0;
            while (i2 < 49) {
                tx[i2] = cellPixelX[i2];
                ty[i2] = cellPixelY[i2];
                ++i2;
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
            GameCanvas.drawMapTiles();
            i2 = 0;
            while (i2 < 49) {
                cellPixelX[i2] = tx[i2];
                cellPixelY[i2] = ty[i2];
                ++i2;
            }
        }
        if (phase == 20) {
            animFrame2 = 0;
            phase = 0;
            screenState = 0;
        }
        GameCanvas.checkInput(2);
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
            j = hintCellB % 7;
            i = hintCellB / 7;
            cellTargetX[animStep] = columnX[j];
            cellTargetY[animStep] = rowY[i];
            k = animStep % 7;
            j = animStep / 7;
            cellTargetX[hintCellB] = columnX[k];
            cellTargetY[hintCellB] = rowY[j];
            GameCanvas.startTimer(6);
        }
        if (phase == 5) {
            j = hintCellB % 7;
            i = hintCellB / 7;
            cellTargetX[hintCellB] = columnX[j];
            cellTargetY[hintCellB] = rowY[i];
            k = animStep % 7;
            j = animStep / 7;
            cellTargetX[animStep] = columnX[k];
            cellTargetY[animStep] = rowY[j];
        }
        if (phase > 10) {
            keyHead = 0;
            keyCount = 0;
            screenState = 0;
            phase = 0;
        }
        GameCanvas.checkInput(2);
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
            i = hintCellB % 7;
            j = hintCellB / 7;
            cellTargetX[animStep] = columnX[i];
            cellTargetY[animStep] = rowY[j];
            k = animStep % 7;
            i = animStep / 7;
            cellTargetX[hintCellB] = columnX[k];
            cellTargetY[hintCellB] = rowY[i];
            GameCanvas.startTimer(17);
        }
        // The marked piece's low byte minus 128 is the new colour, and the other piece's colour is
        // the one replaced. A marked value of 0x83 gives highlightReplacement 3.
        if (phase == 5) {
            if ((idleTicks & 0x80) != 0) {
                highlightType = cellTypes[hintCellB] & 0xFF;
                highlightReplacement = (idleTicks & 0xFF) - 128;
                cellTypes[animStep] = highlightReplacement;
            } else {
                highlightType = idleTicks & 0xFF;
                highlightReplacement = (cellTypes[hintCellB] & 0xFF) - 128;
                cellTypes[hintCellB] = highlightReplacement;
            }
        }
        if (phase == 15) {
            cellTargetX[animStep] = columnX[animStep % 7];
            cellPixelX[animStep] = cellTargetX[animStep];
            cellTargetY[animStep] = columnX[animStep / 7];
            cellPixelY[animStep] = cellTargetY[animStep];
            cellTargetX[hintCellB] = columnX[hintCellB % 7];
            cellPixelX[hintCellB] = cellTargetX[hintCellB];
            cellTargetY[hintCellB] = columnX[hintCellB / 7];
            cellPixelY[hintCellB] = cellTargetY[hintCellB];
            int i2 = 0;
            while (i2 < 49) {
                if ((cellTypes[i2] & 0xFF) == highlightType) {
                    // Only the low byte is replaced; bits above 0xFF are kept. typeCounts shifts
                    // one count per changed cell, so both values must be valid indexes; the -1
                    // they hold on entry is overwritten at phase 5.
                    cellTypes[i2] = highlightReplacement + (cellTypes[i2] & ~0xFF);
                    int n3 = highlightType;
                    typeCounts[n3] = typeCounts[n3] - 1;
                    int n4 = highlightReplacement;
                    typeCounts[n4] = typeCounts[n4] + 1;
                }
                ++i2;
            }
            mode2 = 0;
            // The ++ below leaves phase at 2 when state 4 starts.
            phase = 1;
            screenState = 4;
        }
        GameCanvas.checkInput(2);
        ++phase;
    }

    /**
     * Puts a marker 5 pixels into cell i and switches to selecting state 1.
     */
    private static void spawnEffect(int i) {
        Effect sprite;
        int[] anim;
        GameCanvas.addSprite(sprite = new Effect(1, anim = new int[]{1}, sprites2[13], boardX + cellTargetX[i] + 5, boardY + cellTargetY[i] + 5));
        phase = 0;
        screenState = 1;
    }

    /**
     * Idle board state. It checks for a finished bonus board, toggles hiding, applies cursor moves
     * and picks up a selected cell. Every 150 frames it may flash a hint.
     */
    private static void handlePlaying() {
        int i;
        boolean b2;
        animStep = -1;
        if (bonusMode) {
            GameCanvas.saveHistory();
            GameCanvas.drawHelpButtons(screenGraphics);
            b2 = true;
            int i2 = 0;
            // A bonus board is finished once every cell is 25 or 26.
            while (i2 < 49) {
                if (cellTypes[i2] != 25 && cellTypes[i2] != 26) {
                    b2 = false;
                    break;
                }
                ++i2;
            }
            if (b2) {
                cellOpen = true;
                GameCanvas.drawPanelAt(2, 149, 9, 8);
                levelUnlocked[keyCountD] = 1;
                limitB = 1000;
                limitA = 1000;
            }
        }
        if (cellOpen) {
            phase = 0;
            combo = 0;
            GameCanvas.setLastKey(6);
            GameCanvas.drawPanelAt(2, 149, 9, 8);
            if (aiLevel == 4) {
                GameCanvas.drawHelpButtons(screenGraphics);
            }
            return;
        }
        b2 = (inputFlags & 0x80000) != 0;
        // Each change of input bit 0x80000 resets blockedCells to -1. While the board is hidden,
        // keys are dropped and nothing else runs.
        if (hideBoard != b2) {
            hideBoard = b2;
            i = 0;
            while (i < 49) {
                blockedCells[i] = -1;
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
            counterL = 0;
            idleTicks = cellTypes[index];
            animStep = index;
            blockedCells[index] = -1;
            if (idleTicks == 21) {
                // The colour follows the animation frame. animFrame3 9 with colorCount 5 gives (8
                // / 4) % 5 = 2, so candidateIndexes[2].
                dragCol = candidateIndexes[(animFrame3 - 1) / 4 % colorCount];
                cellTypes[index] = dragCol;
                for (int i2 = 0; i2 < 49; ++i2) {
                    cellPowers[i2] = 0;
                }
                // Only the picked cell keeps power 127; every other power is zeroed first.
                cellPowers[index] = 127;
                ++bonusD;
                GameCanvas.setLastKey(13);
                ++bestCombo;
                phase = 0;
                GameCanvas.clearSprites();
                GameCanvas.startTimer(18);
                return;
            }
            if (idleTicks != 26 && idleTicks != 25) {
                GameCanvas.startTimer(3);
            }
            // The single & evaluates isNotWall even when idleTicks is 25.
            boolean solved = GameCanvas.isNotWall(idleTicks) & idleTicks != 25;
            if (solved) {
                GameCanvas.spawnEffect(index);
                return;
            }
        }
        if (!dirty) {
            GameCanvas.countMoves();
        }
        if (aiLevel != 4 && dirty && bonusTotal == 0 && !cellOpen) {
            GameCanvas.setLastKey(17);
            phase = 0;
            GameCanvas.startIntro(3);
            GameCanvas.setTitle(GameCanvas.getText(67));
            GameCanvas.setSubtitle(GameCanvas.getText(78));
            GameCanvas.measurePanel();
            GameCanvas.setLives(28);
            GameCanvas.setTransition(5, 5);
            return;
        }
        ++phase;
        // The hint scan starts at a random cell and a random one of the four neighbour bits and
        // wraps, so each cell and direction is tried once. Bit 0 pairs the cell with its left
        // neighbour, bit 1 with the right, bit 2 above and bit 3 below. slideVertical is true only
        // for side-by-side pairs.
        if (phase > 150) {
            phase = 0;
            if (aiLevel != 4 && dirty && fadeTimer2 > 0 && difficultyMode != 0) {
                i = GameCanvas.randomInt(49);
                int i2 = 0;
                while (i2 < 49) {
                    int index = (i + i2) % 49;
                    int start = GameCanvas.randomInt(4);
                    int j = 0;
                    while (j < 4) {
                        int k = (start + j) % 4;
                        if ((cellMarks[index] & 1 << k) != 0) {
                            // runFrame counts combo down once per frame, so the hint lasts 16
                            // frames.
                            combo = 16;
                            slideVertical = true;
                            switch (k + 1) {
                                case 1: {
                                    hintCellA = index - 1;
                                    hintCellB2 = index;
                                    break;
                                }
                                case 2: {
                                    hintCellA = index;
                                    hintCellB2 = index + 1;
                                    break;
                                }
                                case 3: {
                                    hintCellA = index - 7;
                                    hintCellB2 = index;
                                    slideVertical = false;
                                    break;
                                }
                                case 4: {
                                    hintCellA = index;
                                    hintCellB2 = index + 7;
                                    slideVertical = false;
                                }
                            }
                            // Setting j and i2 to their limits ends both loops at the first marked
                            // bit. A hint touching the cursor cell is dropped, and the next try is
                            // 150 frames later.
                            j = 4;
                            i2 = 49;
                            int selected = cursorCol + cursorRow * 7;
                            if (hintCellA == selected || hintCellB2 == selected) {
                                combo = 0;
                                break;
                            }
                            GameCanvas.startTimer(2);
                            break;
                        }
                        ++j;
                    }
                    ++i2;
                }
            }
        }
        GameCanvas.checkInput(2);
        if (actionPressed && keyDirection == 0) {
            holdTicks = 0;
            if (aiLevel == 4) {
                cellOpen = true;
                levelUnlocked[keyCountD] = 1;
                limitB = 1000;
                limitA = 1000;
                i = 0;
                while (i < 5) {
                    bonusCounts[i] = 1;
                    ++i;
                }
            } else if (aiLevel == 6) {
                GameCanvas.setLastKey(2);
                phase = 0;
                cellOpen = true;
            } else if (aiLevel == 8) {
                // aiLevel 8 advances only while another itemIds entry remains after bonusStage.
                if (bonusStage < itemIds.length - 1) {
                    cellOpen = true;
                    bonusValue = itemIds[bonusStage + 1];
                    phase = 0;
                    combo = 0;
                    GameCanvas.setLastKey(6);
                    GameCanvas.drawPanelAt(2, 149, 9, 8);
                }
            } else {
                // aiLevel 7 leaves cellOpen unchanged.
                if (aiLevel != 7) {
                    cellOpen = true;
                }
                switch (aiLevel) {
                    case 0: {
                        flagsN[keyCountA] = 1;
                        bonusRound = true;
                        i = 0;
                        while (i < 5) {
                            bonusCounts[i] = 1;
                            ++i;
                        }
                        break;
                    }
                    case 1: {
                        levelDoneB[keyCountB] = 1;
                        break;
                    }
                    case 2: {
                        clearFlags[clearIndex] = 1;
                        break;
                    }
                    case 3: {
                        levelDoneD[levelCursorD] = 1;
                    }
                }
            }
        } else if (actionPressed && keyDirection == 1) {
            holdTicks = 0;
        } else if (actionPressed && keyDirection == 2) {
            holdTicks = 0;
        } else if (actionPressed && keyDirection == 3) {
            holdTicks = 0;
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
        if (!dirty) {
            GameCanvas.countMoves();
        }
        GameCanvas.checkInput(2);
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
            Effect sprite;
            int[] anim;
            phase = 0;
            int index = cursorCol + cursorRow * 7;
            GameCanvas.addSprite(sprite = new Effect(1, anim = new int[]{1}, sprites2[13], boardX + cellTargetX[index] + 5, boardY + cellTargetY[index] + 5));
        }
        activeColumn = 0;
        // Moves off the board edge are ignored, leaving activeColumn at 0.
        if ((keyMask & 0x1010) != 0 && cursorCol > 0) {
            activeColumn = 1;
        } else if ((keyMask & 0x2040) != 0 && cursorCol < boardWidth - 1) {
            activeColumn = 2;
        } else if ((keyMask & 0x404) != 0 && cursorRow > 0) {
            activeColumn = 3;
        } else if ((keyMask & 0x900) != 0 && cursorRow < boardHeight - 1) {
            activeColumn = 4;
        }
        if (activeColumn != 0) {
            boolean bl = false;
            levelUpPending = true;
            int i = cursorCol + cursorRow * 7;
            cellTargetX[i] = columnX[cursorCol];
            cellTargetY[i] = rowY[cursorRow];
            hintCellB = animStep;
            switch (activeColumn) {
                case 1: {
                    if (cursorCol <= 0) break;
                    --hintCellB;
                    break;
                }
                case 2: {
                    if (cursorCol >= boardWidth - 1) break;
                    ++hintCellB;
                    break;
                }
                case 3: {
                    if (cursorRow <= 0) break;
                    hintCellB -= 7;
                    break;
                }
                case 4: {
                    if (cursorRow >= boardHeight - 1) break;
                    hintCellB += 7;
                }
            }
            // A neighbour of type 26 cannot be swapped into, and the pick stays active.
            if (cellTypes[hintCellB] == 26) {
                return;
            }
            // A marked piece next to a plain piece (below 6) of a different colour starts a merge
            // instead of a normal move.
            if ((idleTicks & 0x80) != 0 && cellTypes[hintCellB] < 6 && cellTypes[hintCellB] != idleTicks - 128) {
                bl = true;
            }
            if ((cellTypes[hintCellB] & 0x80) != 0 && idleTicks < 6 && idleTicks != cellTypes[hintCellB] - 128) {
                bl = true;
            }
            if (bl) {
                phase = 0;
                screenState = 14;
                highlightType = -1;
                highlightReplacement = -1;
                ++bestRound;
                ++bonusD;
                if (aiLevel == 4) {
                    bonusMode = true;
                }
                GameCanvas.clearSprites();
                shuffling = true;
            } else {
                int i2;
                // The move is tried on the live board, and cellTypes is restored from savedCells
                // afterwards, so the trial leaves the board as it was. A match at either the old
                // or the new position counts.
                for (i2 = 0; i2 < 49; ++i2) {
                    savedCells[i2] = cellTypes[i2];
                }
                bl = false;
                if (GameCanvas.moveCell(activeColumn, cursorCol, cursorRow, false) && !(bl = GameCanvas.formsCombo(cursorCol, cursorRow))) {
                    int n;
                    int col = cursorCol;
                    int row = cursorRow;
                    switch (activeColumn) {
                        case 1: {
                            col = n = col - 1;
                            break;
                        }
                        case 2: {
                            col = n = col + 1;
                            break;
                        }
                        case 3: {
                            row = n = row - 1;
                            break;
                        }
                        case 4: {
                            row = n = row + 1;
                        }
                    }
                    bl = GameCanvas.formsCombo(col, row);
                }
                i2 = 0;
                while (i2 < 49) {
                    cellTypes[i2] = savedCells[i2];
                    ++i2;
                }
                // Only a move that forms a match is made for real and starts the cascade;
                // otherwise the swap-back animation of state 10 plays.
                if (bl) {
                    if (aiLevel == 4) {
                        bonusMode = true;
                    }
                    cellPixelX[i] = cellTargetX[i];
                    cellPixelY[i] = cellTargetY[i];
                    GameCanvas.moveCell(activeColumn, cursorCol, cursorRow, true);
                    mode2 = 0;
                    phase = 1;
                    screenState = 4;
                    ++bonusD;
                    GameCanvas.clearSprites();
                    shuffling = false;
                } else {
                    phase = 0;
                    screenState = 10;
                }
            }
        }
        GameCanvas.undoMove();
    }

    /**
     * Arms every cell of colour dragCol with timer 1 and power 127 and clears the timers of the
     * rest. It then starts the chain at depth 1 with the counters reset.
     */
    private static void handleBegin() {
        GameCanvas.processMoves();
        floodRound = 7;
        int row = 0;
        int rowStart = 0;
        while (row < boardHeight) {
            int col = 0;
            int b = rowStart;
            while (col < boardWidth) {
                int type;
                if ((type = cellTypes[b] & 0xFF) != dragCol) {
                    cellTimers[b] = 0;
                } else {
                    cellTimers[b] = 1;
                    cellPowers[b] = 127;
                }
                ++col;
                ++b;
            }
            ++row;
            rowStart += 7;
        }
        Effect effect = new Effect(1, 10, sprites2[13], 2, boardX + cellPixelX[animStep] + 8, boardY + cellPixelY[animStep] + 8, -1);
        GameCanvas.addSprite(effect);
        mode2 = 1;
        comboCount = 0;
        bonusTotal = 0;
        animCounter = 0;
        shuffling = false;
        GameCanvas.setLastKey(2);
        waitFrames = 0;
        phase = 0;
    }

    /**
     * Runs after a cascade settles. A bonusTotal of 3 or more chains another solve in the same
     * frame, one level deeper in mode2, and records the deepest chain in cursorPosX and bestMoves.
     * Otherwise the board is marked clean and play resumes.
     */
    private static void handleWin() {
        int n;
        GameCanvas.checkInput(2);
        GameCanvas.processMoves();
        GameCanvas.computeCombos();
        if (bonusTotal >= 3) {
            for (n = 0; n < 49; ++n) {
                cellTimers[n] = comboMarks[n];
            }
            if (cursorPosX < mode2) {
                cursorPosX = mode2;
            }
            if (bestMoves < mode2) {
                bestMoves = mode2;
            }
            ++mode2;
            phase = 0;
            waitFrames = 0;
            screenState = 2;
            GameCanvas.handleSolve();
            return;
        }
        dirty = false;
        phase = 0;
        screenState = 0;
    }

    private static void handleWait() {
        GameCanvas.processMoves();
        ++phase;
        if (phase == 1) {
            GameCanvas.initColumns();
            GameCanvas.startTimer(9);
        }
        // Cell speed rises with chain depth: mode2 3 gives 16 + 6 = 22. When updateCells returns
        // false, state 3 looks for further matches.
        if (!GameCanvas.updateCells(16 + 2 * mode2)) {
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
        // Returns to lastAction once checkInput(2) reports false.
        if (!GameCanvas.checkInput(2)) {
            GameCanvas.setupTileLayout(-1);
            phase = 0;
            screenState = lastAction;
        }
    }

    private static void handleOver() {
        // Any input bit other than 0x40000 leaves this state at once.
        if ((inputFlags & 0xFFFBFFFF) != 0) {
            GameCanvas.setupTileLayout(-1);
            phase = 0;
            screenState = 0;
            return;
        }
        if (!GameCanvas.checkInput(2)) {
            ++pulseIndex;
            // pulseIndex cycles from 0 to 25.
            if (pulseIndex >= 26) {
                pulseIndex = 0;
            }
            GameCanvas.setupTileLayout(pulseIndex);
        }
    }
}
