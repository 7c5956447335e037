import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] palette;
    public static final boolean[] achievementUnlocked;
    public static boolean assetsLoaded;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int gameState;
    public static int cursorMode;
    public static int[] blockY;
    public static int[] cellUnits;
    public static int[] confirmMenu;
    public static int[][] levelData;
    public static int fadeTimer;
    public static Sprite activeRenderer;
    public static int difficulty;
    public static int keyHold;
    public static int boardTop;
    public static byte[] cellFlagsA;
    public static int bonusStage;
    public static boolean autoMode;
    public static int mapMarker;
    public static int editIndex;
    public static int layoutMode;
    public static int currentGroup;
    public static int connected;
    public static int animTick;
    public static int animPhase2;
    public static int boardWidth;
    public static int boardHeight;
    public static int clipHeight;
    public static int[] cellTypes;
    public static int[] cellTimers;
    public static byte[] cellDelays;
    public static byte[] cellCooldowns;
    public static byte[] cellPowers;
    public static int[] menuHighlight;
    public static int[] cellPixelX;
    public static int[] cellPixelY;
    public static int[] itemIds;
    public static int boardX;
    public static int boardY;
    public static int screenState;
    public static int lastAction;
    public static int phase;
    public static int aiLevel;
    public static int levelIndex;
    public static int bonusValue;
    public static int pendingExperience;
    public static boolean levelUpPending;
    public static int dialogNumber1;
    public static int ownPieceIndex;
    public static int maxSteps;
    public static boolean cellOpen;
    public static int cellSize;
    public static int pendingScore;
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    public static byte floodRound;
    public static int damageScale;
    public static int keyCountA;
    public static int keyCountB;
    public static int clearIndex;
    public static byte[] levelDoneD;
    public static int levelCursorD;
    public static int keyCountD;
    public static int classIndex;
    public static boolean animating;
    public static int[] scores;
    public static int comboX;
    public static int[] boardCounts;
    public static int counterB;
    public static int counterC;
    public static int counterD;
    public static int counterL;
    public static int keyCountF;
    public static int keyMask;
    public static int dialogPending;
    public static int focusIndex2;
    public static Sprite smallFont;
    public static Sprite buttonFont;
    public static Sprite fontTitle;
    public static Sprite[] sprites2;
    public static Sprite ballImage;

    // Draws the level goal popup (phase 0: goal hint, phase 1: level number and task)
    private static void drawLevelGoal(Graphics graphics) {
        if (dialogPending != 0) {
            String levelText = null;
            String message = null;
            String header = null;
            updateBoardLayout();
            computeIconOffsets();
            // Marks all 49 entries of the 7x7 board with 2 before drawTilesDirty runs.
            for (int i = 0; i < 49; i++) {
                menuHighlight[i] = 2;
            }
            drawTilesDirty(screenGraphics);
            updateHud();
            dialogPending = 0;
            focusIndex2 = 0;
            if (phase == 0) {
                switch (aiLevel) {
                    case 0:
                        header = getString(8);
                        // Each level type tests its own difficulty bit, 1 << aiLevel (type 2 tests
                        // 4, type 5 tests 0x20). A set bit shows the hint; otherwise a zero
                        // counter shows the first-time text.
                        if ((difficulty & 1) != 0) {
                            message = getString(115);
                            break;
                        }
                        if (keyCountA == 0) {
                            message = getString(194);
                        }
                        break;
                    case 1:
                        header = getString(9);
                        if ((difficulty & 2) != 0) {
                            message = getString(116);
                            break;
                        }
                        if (keyCountB == 0) {
                            message = getString(195);
                        }
                        break;
                    case 2:
                        header = getString(10);
                        if ((difficulty & 4) != 0) {
                            message = getString(117);
                            break;
                        }
                        if (clearIndex == 0) {
                            message = getString(196);
                        }
                        break;
                    case 3:
                        header = getString(11);
                        if ((difficulty & 8) != 0) {
                            message = getString(118);
                            break;
                        }
                        if (levelCursorD == 0) {
                            message = getString(197);
                        }
                        break;
                    case 4:
                        header = getString(12);
                        if ((difficulty & 0x10) != 0) {
                            message = getString(119);
                            break;
                        }
                        if (keyCountD == 0) {
                            message = getString(198);
                        }
                        break;
                    case 5:
                        header = getString(13);
                        if ((difficulty & 0x20) != 0) {
                            message = getString(120);
                            break;
                        }
                        if (keyCountF == 0) {
                            message = getString(199);
                        }
                        break;
                    case 6:
                        header = getString(14);
                        if ((difficulty & 0x40) != 0) {
                            message = getString(114);
                            break;
                        }
                        if (classIndex == 0) {
                            message = getString(108);
                        }
                        break;
                    case 8:
                        if (bonusStage == mapMarker && cellFlagsA[bonusStage] == 1) {
                            header = getString(3);
                            message = getString(113);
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
                if (aiLevel != 7) {
                    // Shown one-based, so levelIndex 0 reads as level 1.
                    levelText = new StringBuffer().append(getString(73)).append(" ").append(Integer.toString(levelIndex + 1)).toString();
                }
                switch (aiLevel) {
                    case 0:
                        message = getString(101);
                        break;
                    case 1:
                        {
                            // '*' in the template is replaced by the target value
                            String template;
                            // The template must contain '*' (char 42); with no '*', indexOf gives
                            // -1 and substring throws.
                            int starPos = (template = getString(102)).indexOf(42);
                            message = new StringBuffer().append(template.substring(0, starPos)).append(dialogNumber1)
                                    .append(template.substring(starPos + 1)).toString();
                            break;
                        }
                    case 2:
                        message = getString(111);
                        break;
                    case 3:
                        {
                            String template;
                            int starPos = (template = getString(110)).indexOf(42);
                            message = new StringBuffer().append(template.substring(0, starPos)).append(maxSteps)
                                    .append(template.substring(starPos + 1)).toString();
                            break;
                        }
                    case 4:
                        message = getString(105);
                        break;
                    case 5:
                        message = getString(112);
                        break;
                    case 6:
                        {
                            String template = getString(106);
                            // Picks the alternate template from a class bitmask per fadeTimer:
                            // 0x5ca for 4, 0xfce for 5 and 6. For example, classIndex 1 sets bit
                            // 0x2, which both masks hold.
                            if (fadeTimer == 4 && (0x5ca & 1 << classIndex) != 0) {
                                template = getString(107);
                            } else if ((fadeTimer == 6 || fadeTimer == 5) && (0xfce & 1 << classIndex) != 0) {
                                template = getString(107);
                            }
                            int starPos = template.indexOf(42);
                            String entry;
                            // name part of the entry, up to the ':'
                            String entryName = (entry = getString(201 + classIndex)).substring(0, entry.indexOf(58));
                            message = new StringBuffer().append(template.substring(0, starPos)).append(entryName)
                                    .append(template.substring(starPos + 1)).toString();
                            break;
                        }
                    case 7:
                        header = getString(15);
                        message = getString(104);
                        break;
                    case 8:
                        message = new StringBuffer().append(getString(479)).append(" ").append(formatMoney(itemIds[bonusStage + 1])).toString();
                        break;
                    default:
                        break;
                }
            }
            // rowGap is forced to 1 for this popup and restored at the end, so every measure below
            // must run inside that window.
            int savedGap = smallFont.rowGap;
            smallFont.rowGap = 1;
            int messageTop = 0;
            int height = 16;
            if (levelText != null) {
                // Sprite.rowCounts[0] holds the result of the latest measure call, so it is read
                // right after measuring the same text and font. Each block is rows * rowHeight
                // plus a gap between rows: 2 rows, rowHeight 10, gap 1 gives 16 + 21 = 37.
                fontTitle.measure(levelText, 116);
                height = 16 + (Sprite.rowCounts[0] * Sprite.rowHeight + (Sprite.rowCounts[0] - 1) * fontTitle.rowGap);
            }
            if (message != null) {
                if (levelText != null) {
                    // Adds 10 pixels of spacing between the level line and the message.
                    height += 10;
                }
                messageTop = height;
                if (autoMode && levelText != null) {
                    buttonFont.measure(message, 116);
                    height += Sprite.rowCounts[0] * Sprite.rowHeight + (Sprite.rowCounts[0] - 1) * buttonFont.rowGap;
                } else {
                    smallFont.measure(message, 116);
                    height += Sprite.rowCounts[0] * Sprite.rowHeight + (Sprite.rowCounts[0] - 1) * smallFont.rowGap;
                }
            }
            // Bottom padding matches the 16 added at the top.
            height += 16;
            // Centres the box vertically on y = 85; a height of 60 puts its top at 55.
            int halfHeight = height >> 1;
            if (header == null) {
                drawHeaderEx(screenGraphics, 85 - (halfHeight + 0), height + 0, false, null, null, false, true);
            } else {
                drawHeaderEx(screenGraphics, 85 - halfHeight, height, true, smallFont, header, false, true);
            }
            if (levelText != null) {
                // Measured again because drawText needs the line table, and the earlier results
                // were overwritten by later measure calls.
                short[] lines = fontTitle.measure(levelText, 116);
                fontTitle.drawText(screenGraphics, levelText, lines, 64, boardTop + 5, 0, -1, 17);
            }
            if (message != null) {
                if (autoMode && levelText != null) {
                    short[] lines = buttonFont.measure(message, 116);
                    buttonFont.drawText(screenGraphics, message, lines, 64, boardTop + messageTop, 0, -1, 17);
                } else {
                    short[] lines = smallFont.measure(message, 116);
                    smallFont.drawText(screenGraphics, message, lines, 64, boardTop + messageTop, 0, -1, 17);
                }
            }
            smallFont.rowGap = savedGap;
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawCenteredText(graphics, smallFont, getString(71), 1);
        drawSoftKeys(graphics);
    }

    /**
     * Any key dismisses the popup. dialogPending = -1 makes the next popup redraw its buffer, and
     * phase returns to 0 for the next level.
     */
    private static void dismissGoalScreen() {
        if (keyMask != 0) {
            phase++;
            dialogPending = -1;
            focusIndex2 = -1;
            // In autoMode every level type starts at once. Otherwise types 0-4 and 6 start, type 5
            // switches to screen 36, and other types only reset the popup state.
            if (autoMode) {
                dialogPending = -1;
                focusIndex2 = -1;
                phase = 0;
                startLevel();
                return;
            }
            dialogPending = -1;
            focusIndex2 = -1;
            phase = 0;
            if (aiLevel >= 0 && aiLevel <= 4 || aiLevel == 6) {
                startLevel();
                return;
            }
            if (aiLevel == 5) {
                changeScreen(36);
            }
        }
    }

    private static void drawMessage(Graphics graphics) {
        if (dialogPending != 0) {
            drawBackground(screenGraphics);
            drawBoard(screenGraphics);
            sprites2[21].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            // Resets the clip to 128x160 after the frame draw, before the popup is drawn.
            screenGraphics.setClip(0, 0, 128, 160);
            String message = null;
            dialogPending = 0;
            // Only phase 0 sets a message, so this must be called with phase 0.
            if (phase == 0) {
                message = getString(485);
            }
            fontTitle.measure(message, 116);
            int height = 16 + (Sprite.rowCounts[0] * Sprite.rowHeight + (Sprite.rowCounts[0] - 1) * fontTitle.rowGap);
            height += 16;
            drawHeaderEx(screenGraphics, 85 - (height >> 1), height, false, null, null, false, true);
            short[] lines = fontTitle.measure(message, 116);
            fontTitle.drawText(screenGraphics, message, lines, 64, 80, 0, -1, 3);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawCenteredText(graphics, smallFont, getString(71), 1);
        drawSoftKeys(graphics);
    }

    private static void handleBackKey() {
        switch (screenState) {
            case 35:
                // On screen 35 the game is reset and 35 is stored in lastAction before going to
                // screen 19; every other screen uses goBack.
                resetGame();
                lastAction = screenState;
                changeScreen(19);
                return;
            default:
                goBack();
                return;
        }
    }

    /**
     * The round counter only moves while animating, so cells cleared outside animation share one
     * delay value.
     */
    private static void advanceFloodRound() {
        if (!animating) {
            return;
        }
        floodRound++;
    }

    // Counts a cleared cell towards the level goals
    private static void collectCell(int cell) {
        int type = cellTypes[cell] & 0xff;
        if (aiLevel == 3 && type == ownPieceIndex) {
            int x = boardX + cellPixelX[cell] + 8;
            int y = boardY + cellPixelY[cell] + 8;
            addSprite(new Effect(1, ballImage, new int[]{0, type}, x, y, 16, 8));
        }
        if (type >= 6) {
            return;
        }
        counterL++;
        comboX++;
        counterB++;
        scores[type]++;
        boardCounts[type]++;
        // Level type 3 is complete once the collected count of the target type reaches maxSteps.
        if (aiLevel == 3 && type == ownPieceIndex && scores[ownPieceIndex] >= maxSteps) {
            cellOpen = true;
            levelDoneD[levelCursorD] = 1;
        }
    }

    // Clears a whole row (horizontal) or column, chaining into special cells
    private static void clearLine(int column, int row, boolean horizontal, int delay) {
        counterC++;
        pendingScore += 5 * cellSize;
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
        counterD++;
        pendingScore += 5 * cellSize;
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

    private static void showMultiplier(int multiplier, int x, int y) {
        playSound(4);
        // Multipliers compound: 2 then 3 leaves damageScale six times larger.
        damageScale *= multiplier;
        // The frame index is multiplier - 2, so multipliers start at 2; 3 shows frame 1. The
        // second sprite is offset 8 pixels up and left.
        addSprite(new Effect(1, new int[]{multiplier - 2}, sprites2[38], x, y));
        x -= 8;
        y -= 8;
        addSprite(new Effect(1, new int[]{1}, sprites2[39], x, y));
    }

    private static void awardPoints(int points, int x, int y) {
        // Zero or negative points add nothing and spawn no effect.
        if (points <= 0) {
            return;
        }
        // The font flag is set only while the effect is created and reset to 0 afterwards.
        buttonFont.setFlag(1);
        // Level type 1 shows the points with a different effect and does not add them to
        // bonusValue or experience.
        if (aiLevel == 1) {
            insertSprite(new Effect(4, new int[]{points, 0, 10, 96, 144}, buttonFont, x, y), 100);
        } else {
            insertSprite(new Effect(2, new int[]{points, 0, 0}, buttonFont, x, y), 100);
            bonusValue += points;
            // While a level-up is pending, the points replace pendingExperience instead of adding
            // to it.
            if (levelUpPending) {
                pendingExperience = points;
            } else {
                pendingExperience += points;
            }
        }
        buttonFont.setFlag(0);
    }
}
