import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static final int[] palette;
	public static final boolean[] bonusLevels;

	public static int linesPerPage;
	public static Image backgroundImage;
	public static Graphics screenGraphics;
	public static int[] cellLevels;
	public static int[] cellMatchIds;
	public static int[] rowOffsets;
	public static int[] blockY;
	public static int[] cellUnits;
	public static int[] confirmMenu;
	public static int[] currentMenu;
	public static int lineSpacing;
	public static int[] buildIndex;
	public static int[][] levelData;
	public static int[] fillBuffer;
	public static int menuIndex;
	public static int fadeAlpha;
	public static Effect[] sprites;
	public static Effect dialog;
	public static int fadeTimer;
	public static int moveCount;
	public static Sprite activeRenderer;
	public static int difficulty;
	public static int keyHold;
	public static int boardTop;
	public static int pendingAction;
	public static int selectedIndex;
	public static int selectedValue;
	public static int titleIndex;
	public static int bestScore;
	public static int bestTime;
	public static boolean autoMode;
	public static int editIndex;
	public static int layoutMode;
	public static int currentGroup;
	public static int mode;
	public static boolean boardReady;
	public static int hintCount;
	public static int connected;
	public static boolean firstFrame;
	public static int animX;
	public static int boardWidth;
	public static int boardHeight;
	public static int drawCols;
	public static int drawRows;
	public static int clipWidth;
	public static int clipHeight;
	public static int[] cellTypes;
	public static int[] cellTimers;
	public static int[] fallDelay;
	public static int[] initialCells;
	public static byte[] cellActive;
	public static int[] cellDirty;
	public static int bestStreak;
	public static int[] blockedCells;
	public static int[] menuHighlight;
	public static int[] cellPixelX;
	public static int[] cellPixelY;
	public static int[] cellTargetX;
	public static int[] cellTargetY;
	public static int cursorCol;
	public static int cursorRow;
	public static int dragCol;
	public static int cursorIndex2;
	public static int boardX;
	public static int boardY;
	public static int colorCount;
	public static int screenState;
	public static int phase;
	public static int aiLevel;
	public static int animStep;
	public static int hintCellB;
	public static int animCounter;
	public static int levelIndex;
	public static int bonusD;
	public static int bonusValue;
	public static String pendingText;
	public static boolean cellOpen;
	public static boolean dirty;
	public static int fadeTimer2;
	public static int combo;
	public static int animTick2;
	public static int boardDelay;
	public static int stageSeed;
	public static int[] candidateIndexes;
	public static byte[] levelUnlocked;
	public static int keyCountD;
	public static byte[] levelCompleted;
	public static int[] scores;
	public static int comboX;
	public static int comboCount2;
	public static int cursorPosY;
	public static int cursorPosX;
	public static int[] boardCounts;
	public static int counterA;
	public static int counterB;
	public static int counterC;
	public static int bestRound;
	public static int counterG;
	public static int bestMoves;
	public static int bestRun;
	public static int counterL;
	public static int counterM;
	public static int counterN;
	public static int ammoBonus;
	public static boolean resetPending;
	public static int lineIndex;
	public static int labelX;
	public static int[] rankOrder;
	public static int baseLineY;
	public static int visibleScores;
	public static int[][] boardHistory;
	public static int[][] stateHistory;
	public static int historyIndex;
	public static int historyTop;
	public static boolean bonusMode;
	public static int bestPercent;
	public static int remainingCells;
	public static int filledCells;
	public static int movesLeft;
	public static Sprite boardBackground;
	public static byte[] highScoreNames;
	public static int keyCountF;
	public static boolean boardCleared;
	public static int keyMask;
	public static byte[] helpText;
	public static int dialogPending;
	public static int focusIndex2;
	public static Sprite smallFont;
	public static Sprite buttonFont;
	public static Sprite[] sprites2;
	public static Sprite ballImage;
	public static boolean actionPressed;
	public static int holdTicks;

	private static void stepReveal() {
		phase++;
		if (phase == 1) {
			animStep = -1;
		}
		if (phase == 1) {
			startTimer(10);
		}
		// Phase 1 adds the earned bonus to bestScore and saves in autoMode. Otherwise it is added
		// to bestTime and nothing is saved here.
		if (phase == 1 && cellOpen && autoMode) {
			bestScore += bonusValue;
			updateDifficulty();
			firstFrame = advanceCell();
			saveOrLoad(true);
		} else if (phase == 1 && cellOpen && !autoMode) {
			bestTime += bonusValue;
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
			int idx2;
			// A second wave trails the first by 18 phases and deactivates cells. Once its mirrored
			// index falls below the forward one the two ends have crossed and the sweep is over.
			if ((idx2 = phase - 2 - 18) >= 0) {
				int col2 = idx2 % boardWidth;
				int row2 = idx2 / boardWidth;
				int first = col2 + row2 * 7;
				int second;
				if ((second = boardWidth - col2 - 1 + (boardHeight - row2 - 1) * 7) < first) {
					if (aiLevel != 8) {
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
				blockedCells[first] = -1;
				blockedCells[second] = -1;
				return;
			}
		} else if (phase == 215) {
			if (cellOpen) {
				clearSprites();
				boardReady = true;
				dialog.setState(1);
				return;
			}
		} else if (phase == 216) {
			if (boardReady) {
				// Stepping back to 215 makes the next tick land on 216 again, so this holds until
				// boardReady goes false.
				phase--;
				return;
			}
			setLastKey(46);
			phase = 0;
		}
	}

	private static void stepIntro() {
		phase++;
		if (phase == 1) {
			firstFrame = false;
			if (aiLevel == 0) {
				for (int idx = 0; idx < 49; idx++) {
					// Only starting cells with a value below 5 are covered and given an effect.
					if (initialCells[idx] != -1 && initialCells[idx] < 5) {
						cellTypes[idx] = 26;
						int px = 16 * (idx % 7);
						int py = 16 * (idx / 7);
						pushCells(px, py, 200);
						int x = px + boardX;
						int y = py + boardY;
						Effect fx;
						addSprite(fx = new Effect(1, new int[] { 0 }, sprites2[35], x, y));
					}
				}
				drawMapTiles();
			}
		}
		if (aiLevel == 0) {
			if (phase == 4) {
				for (int idx = 0; idx < 49; idx++) {
					if (initialCells[idx] != -1 && initialCells[idx] < 5) {
						int value = initialCells[idx];
						int px = 16 * (idx % 7);
						int py = 16 * (idx / 7);
						int x = px + (boardX + 8);
						int y = py + (boardY + 8);
						Effect fx;
						insertSprite(fx = new Effect(5, new int[] { x, y, value, 100, 0 }, sprites2[34], x, y), 90);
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
			int idx2;
			// idx2 equals idx here, so this wave has no lag. The return stops it once the mirrored
			// index has crossed.
			if ((idx2 = phase - 2) >= 0) {
				int col2 = idx2 % boardWidth;
				int row2 = idx2 / boardWidth;
				int first = col2 + row2 * 7;
				int second;
				if ((second = boardWidth - col2 - 1 + (boardHeight - row2 - 1) * 7) < first) {
					return;
				}
				cellActive[first] = 0;
				cellActive[second] = 0;
				blockedCells[first] = -1;
				blockedCells[second] = -1;
			}
		}
		// At phase 30 the intro ends and the confirm menu opens.
		if (phase == 30) {
			lineSpacing = 1;
			drawIcon(2);
			changeMenu(confirmMenu);
		}
	}

	private static void tickMenu() {
		if (autoMode) {
			tickAnimation();
			resolveStageEnd();
			return;
		}
		resetScene();
	}

	private static void resetToMenu() {
		startTimer(30);
		setLastKey(8);
		saveOrLoad(true);
	}

	private static void checkLevelEnd() {
		phase++;
		dialogPending = -1;
		if (autoMode && phase == 1 && hintCount > 0) {
			startTimer(19);
		}
		// The result waits at least ten ticks and for a key press.
		if (phase >= 10 && keyMask != 0) {
			tickAnimation();
			countTiles();
			if (!autoMode) {
				dialogPending = -1;
				focusIndex2 = -1;
				phase = 0;
				determineAchievementToShow();
				if (pendingAction != 0 && pendingAction != 64) {
					boardReady = true;
					dialog.setState(1);
					resetPending = true;
					return;
				}
				tickMenu();
				return;
			}
			if (connected == -1) {
				tickMenu();
				return;
			}
			dialogPending = -1;
			focusIndex2 = -1;
			phase = 0;
			determineAchievementToShow();
			if (pendingAction >= 65 && keyHold == 0) {
				setScreenState(1);
				return;
			}
		} else if (resetPending && !boardReady) {
			resetPending = false;
			dialogPending = -1;
			focusIndex2 = -1;
			phase = 0;
			boardReady = true;
			dialog.setState(0);
			setLastKey(21);
		}
	}

	private static void drawResultScreen(Graphics graphics) {
		// A non-zero focusIndex2 requests one rebuild of the result panel, and a non-zero
		// dialogPending requests one blit of it.
		if (focusIndex2 != 0) {
			focusIndex2 = 0;
			for (int idx = 0; idx < 6; idx++) {
				rankOrder[idx] = idx;
			}
			// bubble sort the indexes by descending score
			int swapped;
			do {
				swapped = 1;
				for (int k = 0; k < 5; k++) {
					if (scores[rankOrder[k]] < scores[rankOrder[k + 1]]) {
						swapped = 0;
						int tmp = rankOrder[k];
						rankOrder[k] = rankOrder[k + 1];
						rankOrder[k + 1] = tmp;
					}
				}
			} while (swapped == 0);
			visibleScores = 6;
			// After the sort any zero scores sit at the end, so trimming them leaves only non-zero
			// entries shown.
			while (visibleScores > 0 && scores[rankOrder[visibleScores - 1]] == 0) {
				visibleScores--;
			}
			drawHud();
			drawHeader(screenGraphics, 28, 104, true, smallFont, getText(79), true);
			baseLineY = boardTop + 7;
			lineIndex = 0;
			int labelOffset = hintCount > 0 ? 20 : 0;
			if (autoMode) {
				drawValueRow(
						labelOffset,
						baseLineY + lineIndex * 10,
						98,
						formatMoney(bonusValue));
				System.out.println("if");
					lineIndex++;
			} else if (aiLevel != 4) {
				drawValueRow(
						labelOffset,
						baseLineY + lineIndex * 10,
						98,
						formatMoney(bonusValue));
				System.out.println("else");
				lineIndex++;
			}
			if (autoMode) {
				smallFont.drawText(screenGraphics, getText(99), 10, baseLineY + lineIndex * 10, 20);
				smallFont.drawText(screenGraphics, formatMoney(bestScore), 118, baseLineY + lineIndex * 10, 24);
			} else {
				smallFont.drawText(screenGraphics, getText(99), 10, baseLineY + lineIndex * 10, 20);
				smallFont.drawText(screenGraphics, formatMoney(bestTime), 118, baseLineY + lineIndex * 10, 24);
			}
			lineIndex++;
			try {
				// writeDigits returns the digit count written into helpText. If a row throws, the
				// rows after it are skipped.
				drawLabeledRow(baseLineY + lineIndex * 10, 97, new String(helpText, 0, writeDigits(comboX, 10, -1), "iso8859-1"));
				lineIndex++;
				drawLabeledRow(baseLineY + lineIndex * 10, 100, new String(helpText, 0, writeDigits(comboCount2, 10, -1), "iso8859-1"));
				lineIndex++;
				drawLabeledRow(baseLineY + lineIndex * 10, 81, new String(helpText, 0, writeDigits(cursorPosY, 10, -1), "iso8859-1"));
				lineIndex++;
				drawLabeledRow(baseLineY + lineIndex * 10, 82, new String(helpText, 0, writeDigits(cursorPosX, 10, -1), "iso8859-1"));
				lineIndex++;
			} catch (Exception ex) {
			}
			for (int k = 0; k < visibleScores; k++) {
				// Slots split the 128-pixel width evenly, e.g. 3 scores land at x 32, 64 and 96.
				int slotX = (k + 1) * 128 / (visibleScores + 1);
				int value = scores[rankOrder[k]];
				smallFont.drawText(screenGraphics, Integer.toString(value), slotX, baseLineY + 7 + 80 - 7, 17);
			}
		}
		if (dialogPending != 0) {
			dialogPending = 0;
			graphics.drawImage(backgroundImage, 0, 0, 0);
			drawCenteredText(graphics, smallFont, getText(71), 1);
			for (int k = 0; k < visibleScores; k++) {
				int slotX = (k + 1) * 128 / (visibleScores + 1);
				drawTileSprite(graphics, rankOrder[k], slotX, baseLineY + 7 + 70 - 7, true);
			}
		}
	}

	private static void drawLevelLabel() {
		String label = getText(200);
		// Level names appear only for completed levels, or for all of them when difficulty bit
		// 0x40 is set.
		if (levelCompleted[selectedIndex] == 1 || (difficulty & 0x40) != 0) {
			label = getText(201 + selectedIndex);
		}
		drawPopupBox(screenGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, label, 129, 4, sprites2[37],
				15, false, 2, selectedIndex + 1, selectedValue);
		int labelLocal = labelX;
		for (int idx = 0; idx < 15; idx++) {
			if (levelCompleted[idx] == 1 || (difficulty & 0x40) != 0) {
				sprites2[37].drawFrame(screenGraphics, 16 + idx, 64, labelLocal, 0, 0, 0);
			}
		}
		sprites2[37].drawFrame(screenGraphics, 31 + selectedIndex, 64, labelLocal, 0, 0, 0);
	}

	private static void loadLevel() {
		keyCountD = -1;
		// The search below never tests index 14. That makes level 14 the fallback once 0..13 are
		// all marked, and its flag is cleared here.
		if (levelUnlocked[14] == 1) {
			levelUnlocked[14] = 0;
		}
		// pick the first level that is not yet marked
		do {
			keyCountD++;
		} while (keyCountD < 14 && levelUnlocked[keyCountD] == 1);
		loadResource("/d7", true);
		byte[] data = readLevel(keyCountD, false);
		closeResource();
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
		bestStreak = 0;
		int cellIdx = 0;
		for (int row = 0; row < 7; row++) {
			int col = 0;
			while (col < 7) {
				fallDelay[cellIdx] = 0;
				cellActive[cellIdx] = 1;
				cellDirty[cellIdx] = 0;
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
				blockedCells[cellIdx] = cellTypes[cellIdx];
				menuHighlight[cellIdx] = 2;
				col++;
				cellIdx++;
			}
		}
		historyIndex = -1;
		historyTop = -1;
		bonusMode = true;
		dirty = false;
		fadeTimer2 = 0;
		bonusValue = 0;
		levelIndex = keyCountD;
		drawCols = boardWidth;
		drawRows = boardHeight;
		// The clip covers the used cells minus one pixel, e.g. 7 columns give 16 * 7 - 1 = 111.
		clipWidth = 16 * drawCols - 1;
		clipHeight = 16 * drawRows - 1;
	}

	private static void undoMove() {
		// Undo and redo run only when aiLevel is 4.
		if (aiLevel != 4) {
			return;
		}
		if ((keyMask & 2) != 0) {
			// Snapshot 0 is the oldest one kept, so undo stops there. Redo stops at historyTop.
			if (historyIndex <= 0) {
				return;
			}
			bonusD--;
			historyIndex--;
		} else {
			if ((keyMask & 8) == 0) {
				return;
			}
			if (historyIndex == historyTop) {
				return;
			}
			bonusD++;
			historyIndex++;
		}
		for (int idx = 0; idx < 49; idx++) {
			cellTypes[idx] = boardHistory[historyIndex][idx];
		}
		// The slot layout must match saveHistory: 14 scalars, boardCounts in 14..19, scores in
		// 20..25.
		counterB = stateHistory[historyIndex][0];
		counterG = stateHistory[historyIndex][1];
		bestMoves = stateHistory[historyIndex][2];
		counterC = stateHistory[historyIndex][3];
		bestRound = stateHistory[historyIndex][4];
		bestRun = stateHistory[historyIndex][5];
		counterM = stateHistory[historyIndex][6];
		counterN = stateHistory[historyIndex][7];
		ammoBonus = stateHistory[historyIndex][8];
		comboX = stateHistory[historyIndex][9];
		counterL = stateHistory[historyIndex][10];
		comboCount2 = stateHistory[historyIndex][11];
		cursorPosY = stateHistory[historyIndex][12];
		cursorPosX = stateHistory[historyIndex][13];
		for (int idx = 0; idx < 6; idx++) {
			boardCounts[idx] = stateHistory[historyIndex][14 + idx];
			scores[idx] = stateHistory[historyIndex][20 + idx];
		}
		phase = 0;
		screenState = 0;
		countMoves();
		drawHelpButtons(screenGraphics);
	}

	private static void saveHistory() {
		// Writing one past the current index and setting historyTop to it drops any redo snapshots
		// beyond this point.
		historyIndex++;
		for (int idx = 0; idx < 49; idx++) {
			boardHistory[historyIndex][idx] = cellTypes[idx];
		}
		stateHistory[historyIndex][0] = counterB;
		stateHistory[historyIndex][1] = counterG;
		stateHistory[historyIndex][2] = bestMoves;
		stateHistory[historyIndex][3] = counterC;
		stateHistory[historyIndex][4] = bestRound;
		stateHistory[historyIndex][5] = bestRun;
		stateHistory[historyIndex][6] = counterM;
		stateHistory[historyIndex][7] = counterN;
		stateHistory[historyIndex][8] = ammoBonus;
		stateHistory[historyIndex][9] = comboX;
		stateHistory[historyIndex][10] = counterL;
		stateHistory[historyIndex][11] = comboCount2;
		stateHistory[historyIndex][12] = cursorPosY;
		stateHistory[historyIndex][13] = cursorPosX;
		for (int idx = 0; idx < 6; idx++) {
			stateHistory[historyIndex][14 + idx] = boardCounts[idx];
			stateHistory[historyIndex][20 + idx] = scores[idx];
		}
		historyTop = historyIndex;
		bonusMode = false;
	}

	private static void drawHelpButtons(Graphics graphics) {
		if (screenState != 7 && screenState != 6) {
			buttonFont.setBold(1);
			buttonFont.drawText(graphics, getText(75), 14, 157, 36);
			buttonFont.drawText(graphics, getText(76), 124, 157, 40);
			buttonFont.setBold(0);
		}
	}

	private static void drawBoard3(Graphics graphics) {
		updateHud();
		graphics.drawImage(backgroundImage, 0, 0, 0);
		if (animStep != -1) {
			drawTileSprite(graphics, cellTypes[animStep], boardX + cellPixelX[animStep] + 8,
					boardY + cellPixelY[animStep] + 8, false);
		}
		if (hintCellB != -1) {
			drawTileSprite(graphics, cellTypes[hintCellB], boardX + cellPixelX[hintCellB] + 8,
					boardY + cellPixelY[hintCellB] + 8, false);
		}
		if (remainingCells == 0) {
			boardCleared = false;
		} else {
			boardCleared = true;
		}
		drawSprites(graphics);
		drawBonus(graphics);
		focusIndex2 = 0;
	}

	private static void handleHint() {
		if (!cellOpen) {
			animTick2++;
			// Every 12 ticks counterA rises and boardDelay falls by one. setupLevel starts
			// boardDelay at 240.
			if (animTick2 >= 12) {
				animTick2 = 0;
				counterA++;
				boardDelay--;
			}
			phase++;
			processMoves();
			if ((keyMask & 0x4020) != 0) {
				if (animStep == -1 || hintCellB == -1) {
					int idx = cursorCol + cursorRow * 7;
					// Only covered cells (type 25, value held in cellTimers) that are not already
					// picked can be chosen. Resetting phase restarts the reveal timeline at this
					// pick.
					if (cellTypes[idx] == 25 && idx != animStep && idx != hintCellB) {
						startTimer(3);
						phase = 0;
						Effect fx;
						addSprite(fx = new Effect(1, new int[] { 3 }, sprites2[35], boardX + cellPixelX[idx], boardY
								+ cellPixelY[idx]));
						if (animStep == -1) {
							animStep = idx;
						} else {
							hintCellB = idx;
						}
						if (animStep == hintCellB) {
							animStep = -1;
							hintCellB = -1;
						}
					}
				}
				if (animStep != -1 && hintCellB != -1) {
					// Counts attempts for the percentage shown when the board is finished.
					movesLeft++;
				}
			}
			if (actionPressed) {
				holdTicks = 0;
				phase = 10;
				// The action key completes the board at once. It sets movesLeft to the pair count,
				// so the percentage comes out as 100.
				remainingCells = 0;
				filledCells = boardWidth * boardHeight;
				movesLeft = boardWidth * boardHeight / 2;
				highScoreNames[keyCountF] = 1;
			}
		} else {
			phase++;
		}
		// reveal the two picked cells
		if (phase == 2) {
			if (animStep != -1) {
				cellTypes[animStep] = cellTimers[animStep];
			}
			if (hintCellB != -1) {
				cellTypes[hintCellB] = cellTimers[hintCellB];
			}
		}
		if (phase == 6 && animStep != -1 && hintCellB != -1) {
			if (cellTimers[animStep] == cellTimers[hintCellB]) {
				startTimer(7);
				Effect fx;
				addSprite(fx = new Effect(
						1,
						new int[] { 0 },
						sprites2[40 + cellTimers[animStep]],
						boardX + cellPixelX[animStep] + 8,
						boardY + cellPixelY[animStep] + 8));
				Effect fx1;
				insertSprite(fx1 = new Effect(1, new int[] { 0, cellTimers[animStep] }, ballImage, boardX
						+ cellPixelX[animStep] + 8, boardY + cellPixelY[animStep] + 8), 1);
				Effect fx2;
				addSprite(fx2 = new Effect(1, new int[] { 0 }, sprites2[40 + cellTimers[hintCellB]], boardX
						+ cellPixelX[hintCellB] + 8, boardY + cellPixelY[hintCellB] + 8));
				Effect fx3;
				addSprite(fx3 = new Effect(1, new int[] { 0, cellTimers[hintCellB] }, ballImage, boardX
						+ cellPixelX[hintCellB] + 8, boardY + cellPixelY[hintCellB] + 8));
				// Bit 0x8000 marks a matched cell and keeps the value in the low bits.
				cellTypes[animStep] |= 0x8000;
				cellTypes[hintCellB] |= 0x8000;
				sprites2[35].drawFrame(screenGraphics, 11, boardX + cellPixelX[animStep], boardY + cellPixelY[animStep],
						0, 0, 0);
				sprites2[35].drawFrame(screenGraphics, 11, boardX + cellPixelX[hintCellB], boardY + cellPixelY[hintCellB],
						0, 0, 0);
				if (boardBackground != null) {
					// Converts the 7-wide cell index into the packed tile index, e.g. width 4,
					// cell 9 (col 2, row 1) gives 2 + 1 * 4 = 6.
					int tileA = animStep % 7 + animStep / 7 * boardWidth;
					boardBackground.drawTile(screenGraphics, tileA, boardX + cellPixelX[animStep], boardY
							+ cellPixelY[animStep], 0);
					int tileB = hintCellB % 7 + hintCellB / 7 * boardWidth;
					boardBackground.drawTile(screenGraphics, tileB, boardX + cellPixelX[hintCellB], boardY
							+ cellPixelY[hintCellB], 0);
				}
				remainingCells -= 2;
				filledCells += 2;
				animStep = -1;
				hintCellB = -1;
			} else {
				startTimer(6);
			}
		}
		if (phase == 10) {
			if (remainingCells == 0) {
				startTimer(10);
				cellOpen = true;
				highScoreNames[keyCountF] = 1;
				int percent;
				if (movesLeft == 0) {
					percent = 0;
				} else {
					// Pairs * 100 / attempts, e.g. 8 pairs found in 10 attempts gives 80. The zero
					// check guards the division.
					percent = boardWidth * boardHeight / 2 * 100 / movesLeft;
				}
				// The best percentage is kept only outside autoMode.
				if (!autoMode && percent > bestPercent) {
					bestPercent = percent;
				}
				int unused = 0;
				return;
			}
			if (animStep != -1 && hintCellB != -1 && cellTimers[animStep] != cellTimers[hintCellB]) {
				cellTypes[animStep] = 25;
				cellTypes[hintCellB] = 25;
				blockedCells[animStep] = -1;
				blockedCells[hintCellB] = -1;
				animStep = -1;
				hintCellB = -1;
			}
		}
		if (remainingCells == 0 && phase == 12) {
			if (boardBackground != null) {
				boardBackground = null;
			}
			saveOrLoad(true);
			phase = 0;
			combo = 0;
			clearSprites();
			setLastKey(6);
			drawPanelAt(2, 149, 9, 8);
		}
	}

	private static void setupLevel() {
		focusIndex2 = -1;
		stageSeed = counterA;
		setSubState(0);
		phase = 0;
		setLastKey(35);
		animStep = -1;
		hintCellB = -1;
		hintCount = 0;
		boardDelay = 240;
		clearSprites();
		keyCountF = -1;
		if (highScoreNames[14] == 1) {
			highScoreNames[14] = 0;
		}
		// Takes the first level 0..13 not yet marked, or 14 when all are.
		do {
			keyCountF++;
		} while (keyCountF < 14 && highScoreNames[keyCountF] == 1);
		levelIndex = keyCountF;
		// Every size here has an even cell count. The pair loop below writes two cells per step
		// and relies on that.
		switch (keyCountF) {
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
		animTick2 = 0;
		cellOpen = false;
		movesLeft = 0;
		int cellCount;
		remainingCells = cellCount = boardWidth * boardHeight;
		filledCells = 0;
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
			int value = candidateIndexes[idx / 2 % colorCount];
			int col = idx % boardWidth;
			int row = idx / boardWidth;
			cellTimers[col + row * 7] = value;
			int col2 = (idx + 1) % boardWidth;
			int row2 = (idx + 1) / boardWidth;
			cellTimers[col2 + row2 * 7] = value;
		}
		// shuffle by random swaps
		for (int idx = 2 * cellCount; idx > 0; idx--) {
			// 2 * cellCount random swaps, each between two cells inside the boardWidth by
			// boardHeight area. Cells outside keep value 0.
			int a = randomInt(boardWidth) + randomInt(boardHeight) * 7;
			int b = randomInt(boardWidth) + randomInt(boardHeight) * 7;
			int tmp = cellTimers[a];
			cellTimers[a] = cellTimers[b];
			cellTimers[b] = tmp;
		}
		for (int idx = 0; idx < 49; idx++) {
			cellActive[idx] = 1;
			menuHighlight[idx] = 2;
		}
	}

	private static void restartLevel() {
		setupLevel();
		// setupLevel leaves bonusValue alone, so a restart clears it here.
		bonusValue = 0;
		drawBoardFrame();
	}
}
