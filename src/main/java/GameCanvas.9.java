import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game state and drawing. The board is row-major with a stride of 7 (index = col + row * 7,
 * 49 slots) and 16 px cells. The low byte of a cell holds its type: 0 to 5 are pieces drawn with
 * sprites2[40 + type], 25 is empty and 26 is a wall.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] constTable;
    public static final boolean[] bonusLevels;
    public static boolean activeFlag;
    public static int stateValue;
    public static boolean redrawFlag;
    public static boolean pauseFlag;
    public static boolean soundFlag;
    public static Image offscreenImage;
    public static int tickCount;
    public static Image screenImage;
    public static Graphics screenGraphics;
    public static int animFrame3;
    public static int frameCount;
    public static int[] scratchValues;
    public static int[] auxValues;
    public static int[] extraValues;
    public static int[] tempValues;
    public static byte stateByte;
    public static int[][] gridTable;
    public static Sprite textFont;
    public static int bonusStage;
    public static int scoreValue;
    public static int bestValue;
    public static int timerValue;
    public static int limitValue;
    public static int[] columnX;
    public static int[] rowY;
    public static int boardWidth;
    public static int boardHeight;
    public static int[] cellTypes;
    public static int[] cellTimers;
    public static int[] comboMarks;
    public static int[] fallDelay;
    public static int[] initialCells;
    public static int[] cellPixelX;
    public static int[] cellPixelY;
    public static int[] cellTargetX;
    public static int[] cellTargetY;
    public static int cursorCol;
    public static int cursorRow;
    public static int[] itemIds;
    public static int boardX;
    public static int boardY;
    public static int screenState;
    public static int activeColumn;
    public static int aiLevel;
    public static int comboPoints;
    public static int animFrame;
    public static int animCounter;
    public static int levelIndex;
    public static int bonusValue;
    /**
     * Last value drawn by drawStage or drawStageLabel; -1 forces a full draw.
     */
    public static int cursorY;
    public static String pendingText;
    public static int comboCount;
    public static int bonusTotal;
    public static String stageText;
    public static String scoreText;
    public static int combo;
    public static int hintCellA;
    public static int hintCellB2;
    public static int boardDelay;
    public static Effect[] effectSprites;
    public static Effect[] bonusSprites;
    public static int meterLevel;
    public static int nextSpawn;
    public static int bannerTick;
    public static int dragStart;
    public static int dragEnd;
    public static int dragCol2;
    public static int textPos;
    public static int textStart;
    public static int textEnd;
    public static int textPause;
    public static boolean hideBoard;
    public static int cursorPixelX;
    public static int cursorPixelY;
    public static int cursorPixelPhase;
    public static int limitA;
    public static int limitB;
    public static int[] typeCounts;
    public static int remainingCells;
    public static int filledCells;
    /**
     * Last filledCells drawn by drawPieceCount; -1 forces a full draw.
     */
    public static int lastCursorRow;
    public static Sprite buttonFont;
    public static Sprite[] sprites2;

    private static void drawCursor(final Graphics g) {
        int h = columnX[cursorCol] + 8;
        int v = rowY[cursorRow] + 8;
        int delta = h - cursorPixelX;
        int delta2 = v - cursorPixelY;
        // Eases the cursor toward the cell centre, covering 1/phase of the remaining distance per
        // frame. For example, 32 px at phase 4 moves 8. At phase 0 or 1 it jumps straight there.
        if (cursorPixelPhase > 1) {
            delta /= cursorPixelPhase;
            delta2 /= cursorPixelPhase;
        }
        cursorPixelX += delta;
        cursorPixelY += delta2;
        if (cursorPixelPhase > 0) {
            --cursorPixelPhase;
        }
        final int x = boardX + cursorPixelX;
        final int y = boardY + cursorPixelY;
        final int z = cursorCol + cursorRow * 7;
        if (aiLevel == 5) {
            sprites2[12].paintLayer(g, 0, animFrame3 / 2 % 4, x, y, 0, 0, 0);
        } else if (screenState == 0) {
            final int cellType = cellTypes[z] & 0xFF;
            // The piece highlight is drawn only once the cursor has settled exactly on the cell
            // centre and the cell is not a current hint or flagged 0x1000.
            if (cellType >= 0 && cellType < 6 && !hideBoard && cursorPixelX == cursorCol * 16 + 8 && cursorPixelY == cursorRow * 16 + 8
                    && (combo <= 0 || hintCellA != z && hintCellB2 != z) && (cellTypes[z] & 0x1000) == 0) {
                sprites2[40 + cellType].paintLayer(g, 2, animFrame3 / 2 % 4, x, y, 0, 0, 0);
            }
            sprites2[12].paintLayer(g, 0, animFrame3 / 2 % 4, x, y, 0, 0, 0);
        } else if (screenState == 1) {
            sprites2[12].paintLayer(g, 1, animFrame3 % 4, x - 8, y - 8, 0, 0, 0);
        } else {
            sprites2[12].paintFrame(g, 10, x, y, 0, 0, 0);
        }
        drawSelection(g, cellTypes[z], boardX + h, boardY + v);
    }

    private static void drawMeter(final Graphics g, final byte c) {
        int n = 56;
        if (c == 1) {
            n = 63;
        } else if (c == 2) {
            n = 98;
        }
        // limitA follows limitB by at most 10 per frame, without overshoot. limitB is capped at
        // 1000.
        if (limitB > 1000) {
            limitB = 1000;
        }
        if (limitA < limitB) {
            limitA += 10;
            if (limitA > limitB) {
                limitA = limitB;
            }
        }
        if (limitA > limitB) {
            limitA -= 10;
            if (limitA < limitB) {
                limitA = limitB;
            }
        }
        // This is the bar length in pixels. For example, limitA 500 with n 56 gives 28, and
        // meterLevel is then 43.
        final int e = limitA * n / 1000;
        meterLevel = 13 + e - 1 + 3;
        if (c == 0) {
            sprites2[6].paintFrame(screenGraphics, 35, 64, 80, 0, 0, 0);
        } else if (c == 1) {
            sprites2[6].paintFrame(screenGraphics, 20, 64, 80, 0, 0, 0);
        } else if (c == 2) {
            sprites2[6].paintFrame(screenGraphics, 37, 64, 80, 0, 0, 0);
        }
        if (e > 0) {
            if (e <= 5) {
                // Short bars of 1 to 5 px use a single frame. Longer ones draw left cap, clipped
                // body and right cap.
                sprites2[6].paintFrame(g, 24 + (e - 1), 13, 151, 0, 0, 0);
                return;
            }
            sprites2[6].paintFrame(g, 22, 13, 151, 0, 0, 0);
            g.setClip(18, 151, e - 5, 6);
            if (c == 0) {
                sprites2[6].paintFrame(g, 36, 13, 151, 0, 0, 0);
            } else if (c == 1) {
                sprites2[6].paintFrame(g, 21, 13, 151, 0, 0, 0);
            } else if (c == 2) {
                sprites2[6].paintFrame(g, 38, 13, 151, 0, 0, 0);
            }
            // This resets the clip to the full 128x160 screen, not to the clip that was set
            // before.
            g.setClip(0, 0, 128, 160);
            sprites2[6].paintFrame(g, 23, 13 + e - 1, 151, 0, 0, 0);
        }
    }

    private static void drawBonus(final Graphics g) {
        if ((bonusLevels[aiLevel] && boardDelay > 0 || aiLevel == 8) && screenState != 8 && screenState != 7) {
            if (bonusSprites[0].isFinished()) {
                bonusSprites[0].setState(0);
            } else {
                bonusSprites[0].advance();
            }
            // Effect positions are fixed point with 8 fractional bits, so 39424 is y 154. x
            // follows the meter end that drawMeter computed.
            bonusSprites[0].y = 39424;
            bonusSprites[0].x = meterLevel << 8;
            bonusSprites[0].draw(g);
        }
    }

    private static void drawEffects(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        for (int i = 0; i < 2; ++i) {
            if (effectSprites[i].isFinished()) {
                if (i % 2 == 0) {
                    effectSprites[i].x = n << 8;
                    effectSprites[i].y = n2 << 8;
                } else {
                    effectSprites[i].x = n3 << 8;
                    effectSprites[i].y = n4 << 8;
                }
                effectSprites[i].setState(0);
            } else {
                effectSprites[i].advance();
            }
            effectSprites[i].draw(g);
        }
    }

    private static void updateSpawns(final Graphics g) {
        // Once bannerTick passes nextSpawn, one diagonal of sparkles is spawned per call. The
        // sweep starts at the bottom-right corner, moves left along the bottom row, then up the
        // left column. After the last diagonal the timer restarts with a new delay.
        if (bannerTick > nextSpawn) {
            if (dragStart == -1) {
                dragStart = boardWidth - 1;
                dragEnd = boardHeight - 1;
                spawnAt(dragStart, dragEnd);
            } else if (dragStart > 0) {
                for (int n2 = dragStart; n2 < boardWidth; ++n2) {
                    spawnAt(n2, dragEnd);
                    --dragEnd;
                }
                --dragStart;
                dragEnd = boardHeight - 1;
            } else {
                for (int n3 = dragEnd; n3 >= 0; --n3) {
                    spawnAt(dragStart, n3);
                    ++dragStart;
                }
                dragStart = 0;
                if (dragEnd > 0) {
                    --dragEnd;
                } else {
                    bannerTick = 0;
                    // The next sweep waits 196 ticks plus a multiple of 14 chosen by randomInt(3).
                    nextSpawn = 196 + randomInt(3) * 14;
                    dragStart = -1;
                }
            }
        }
        // Time advances only while screenState is 0.
        if (screenState == 0) {
            ++bannerTick;
        }
    }

    private static void spawnAt(final int n, final int n2) {
        final int cellType = cellTypes[n + n2 * 7] & 0xFF;
        if (cellType >= 0 && cellType < 6 && !hideBoard) {
            final int n4 = boardX + columnX[n] + 8;
            final int n5 = boardY + rowY[n2] + 8;
            addSprite(new Effect(1, new int[]{4}, sprites2[40 + cellType], n4, n5));
        }
    }

    private static void dropRandomPiece(final Graphics g) {
        // Roughly every 43 counted ticks, one cell whose initialCells value is 256, 512 or 768 is
        // picked uniformly and gets an effect. If there are none, the counter keeps growing and
        // the pick is retried each tick.
        if (dragCol2 > 42) {
            int i = 0;
            int n4 = -1;
            for (int j = 0, n5 = 0; j < boardHeight; ++j, n5 += 7) {
                for (int k = 0, n6 = n5; k < boardWidth; ++k, ++n6) {
                    if (initialCells[n6] == 256 || initialCells[n6] == 512 || initialCells[n6] == 768) {
                        ++i;
                    }
                }
            }
            if (i > 0) {
                final int n3 = randomInt(i);
                for (int l = 0, n7 = 0; l < boardHeight; ++l, n7 += 7) {
                    for (int n8 = 0, n9 = n7; n8 < boardWidth; ++n8, ++n9) {
                        // The break leaves only the inner loop. Further rows cannot match because
                        // n4 is already past n3.
                        if ((initialCells[n9] == 256 || initialCells[n9] == 512 || initialCells[n9] == 768) && n3 == ++n4) {
                            spawnPieceAt(n9);
                            dragCol2 = 0;
                            break;
                        }
                    }
                }
            }
        }
        if (screenState == 0) {
            ++dragCol2;
        }
    }

    private static void spawnPieceAt(final int n) {
        final int n2 = boardX + columnX[n % 7];
        final int n3 = boardY + rowY[n / 7];
        addSprite(new Effect(1, new int[]{0}, sprites2[39], n2, n3));
    }

    private static void drawStage(final Sprite sprite) {
        // Redraws only when the value changed. cursorY -1 means nothing is shown yet, so there is
        // no old text to erase.
        if (cursorY != bonusValue) {
            if (cursorY != -1) {
                // setText puts the old text's size in Sprite.frameWidth/Height, which sets the
                // area that gets erased.
                sprite.setText(pendingText);
                drawPanelAt(125 - Sprite.frameWidth, 2, Sprite.frameWidth, Sprite.frameHeight);
            }
            final int lineSpacing = sprite.lineSpacing;
            pendingText = formatMoney(bonusValue);
            // Anchors 20, 24 and 40 match Graphics LEFT|TOP, RIGHT|TOP and RIGHT|BOTTOM.
            sprite.drawText(screenGraphics, pendingText, 125, 2, 24);
            final String s;
            if (!(s = getString(72) + " " + Integer.toString(levelIndex + 1)).equals(stageText)) {
                if (cursorY != -1) {
                    sprite.setText(stageText);
                    drawPanelAt(3, 0, Sprite.frameWidth, Sprite.frameHeight);
                }
                stageText = s;
                sprite.drawText(screenGraphics, stageText, 3, 2, 20);
                sprite.setMode(0);
                sprite.drawText(screenGraphics, formatMoney(itemIds[bonusStage + 1]), 121, 160, 40);
            } else if (cursorY == -1) {
                sprite.drawText(screenGraphics, stageText, 3, 2, 20);
                sprite.setMode(0);
                sprite.drawText(screenGraphics, formatMoney(itemIds[bonusStage + 1]), 121, 160, 40);
            }
            cursorY = bonusValue;
            sprite.setMode(lineSpacing);
        }
    }

    private static void drawPieceCount() {
        if (lastCursorRow != filledCells) {
            // Shows filled over total, where total = remaining + filled.
            final String string = filledCells + "/" + (remainingCells + filledCells);
            if (lastCursorRow != -1) {
                buttonFont.setText(scoreText);
                sprites2[7].paintFrame(screenGraphics, 7, 64, 80, 0, 0, 0);
            }
            scoreText = string;
            buttonFont.drawText(screenGraphics, scoreText, 2, 0, 20);
            lastCursorRow = filledCells;
        }
    }

    // Repaints the background inside the given rectangle, keeping the current clip.
    private static void drawPanelAt(final int n, final int n2, final int n3, final int n4) {
        final int clipX = screenGraphics.getClipX();
        final int clipY = screenGraphics.getClipY();
        final int clipWidth = screenGraphics.getClipWidth();
        final int clipHeight = screenGraphics.getClipHeight();
        screenGraphics.setClip(n, n2, n3, n4);
        sprites2[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        drawBackground();
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawStageLabel() {
        if (bonusValue != cursorY) {
            if (cursorY != -1) {
                buttonFont.setText(pendingText);
                // At aiLevel 8 the value sits top-left instead of bottom-right.
                if (aiLevel == 8) {
                    drawPanelAt(3, 0, Sprite.frameWidth, Sprite.frameHeight);
                } else {
                    drawPanelAt(126 - Sprite.frameWidth, 160 - Sprite.frameHeight, Sprite.frameWidth, Sprite.frameHeight + 1);
                }
            }
            pendingText = formatMoney(bonusValue);
            if (aiLevel == 8) {
                buttonFont.drawText(screenGraphics, pendingText, 3, 2, 20);
            } else {
                buttonFont.drawText(screenGraphics, pendingText, 126, 160, 40);
            }
            cursorY = bonusValue;
        }
    }

    public static void resetText() {
        textPos = 0;
        // -1 means no text window has been chosen yet.
        textStart = -1;
        textEnd = -1;
        textPause = 0;
    }

    // Draws the text centred on lineWidth and overdraws a highlighted window of up to maxChars characters.
    public static void drawTypewriterText(final Graphics graphics, final Sprite sprite, final String s, int lineWidth, final int lineSpacing, final int maxChars, final boolean b) {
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
        sprite.setText(s);
        // setText(s) leaves the width of s in Sprite.frameWidth, so this centres the line on
        // lineWidth.
        lineWidth -= Sprite.frameWidth >> 1;
        // With b set, the full line is drawn only for the first 30 calls; after that only the
        // highlighted window shows. textPause is reset only by resetText.
        if (!b || textPause < 30) {
            sprite.drawText(graphics, s, lineWidth, lineSpacing, 20);
        }
        if (textEnd - textStart != 0) {
            final String substring = s.substring(textStart, textEnd);
            final String substring2;
            if (!(substring2 = s.substring(0, textStart)).equals("")) {
                sprite.setText(substring2);
                // Moves the window's x past the already shown prefix, less one pixel of overlap.
                lineWidth += Sprite.frameWidth - 1;
            }
            sprite.drawText(graphics, substring, lineWidth, lineSpacing, 20);
        } else if (!b) {
            textPos = 0;
            textStart = -1;
            textEnd = -1;
        }
        ++textPause;
    }

    private static int findTextEnd(final String s, int n, int n2) {
        // Returns min(n + n2, s.length()). For example, s "HELLO", n 3, n2 4 gives 5.
        for (; n < s.length() && n2 > 0; n2--, n++) {}
        return n;
    }

    private static void computeCombos() {
        for (int i = 0; i < 49; ++i) {
            comboMarks[i] = 0;
        }
        comboCount = 0;
        bonusTotal = 0;
        animCounter = 0;
        for (int j = 0, n = 0; j < boardHeight; ++j, n += 7) {
            for (int k = 0, n2 = n; k < boardWidth; ++k, ++n2) {
                if (comboMarks[n2] == 0 && formsCombo(k, j)) {
                    // A cell whose mark is already nonzero is skipped, so a group that was scored
                    // is not counted again from another of its cells.
                    comboCount += comboPoints;
                    bonusTotal += animFrame;
                    for (int l = 0; l < 49; ++l) {
                        comboMarks[l] += cellTimers[l];
                    }
                }
            }
        }
        // A mismatch is only printed; the scores are kept. animCounter is then set to -1.
        if (animCounter != comboCount) {
            System.out.println("ERROR: _combo=" + comboCount + " _combo_index=" + animCounter);
        }
        animCounter = -1;
    }

    private static boolean updateCells(final int n) {
        boolean b = false;
        for (int i = 0, n2 = 0; i < boardHeight; ++i, n2 += 7) {
            for (int j = 0, n3 = n2; j < boardWidth; ++j, ++n3) {
                // A cell waits out its fallDelay before moving. The return value is true while
                // anything is still waiting or moving.
                if (fallDelay[n3] > 0) {
                    --fallDelay[n3];
                    b = true;
                } else {
                    final int n4 = cellPixelX[n3];
                    final int target = cellTargetX[n3];
                    if (n4 != target) {
                        // Steps by n and snaps once closer than n. For example, 0 toward 20 with n
                        // 8 goes 8, 16, then 20. n must be positive or nothing settles.
                        if (Math.abs(n4 - target) < n) {
                            cellPixelX[n3] = target;
                        } else {
                            b = true;
                            if (n4 < target) {
                                cellPixelX[n3] += n;
                            } else {
                                cellPixelX[n3] -= n;
                            }
                        }
                    }
                    final int n5 = cellPixelY[n3];
                    final int target2 = cellTargetY[n3];
                    if (n5 != target2) {
                        if (Math.abs(n5 - target2) < n) {
                            cellPixelY[n3] = target2;
                        } else {
                            b = true;
                            if (n5 < target2) {
                                cellPixelY[n3] += n;
                            } else {
                                cellPixelY[n3] -= n;
                            }
                        }
                    }
                }
            }
        }
        return b;
    }

    private static boolean checkInput(final int n) {
        boolean b = false;
        for (int i = 0, n2 = 0; i < boardHeight; ++i, n2 += 7) {
            for (int j = 0, n3 = n2; j < boardWidth; ++j, ++n3) {
                if (fallDelay[n3] > 0) {
                    --fallDelay[n3];
                    b = true;
                } else {
                    int n4 = cellPixelX[n3];
                    final int n5 = cellTargetX[n3];
                    if (n4 != n5) {
                        if (Math.abs(n4 - n5) < n) {
                            n4 = n5;
                        } else {
                            b = true;
                        }
                        // Moves halfway to the target on each call and snaps once within n. For
                        // example, 0 toward 32 with n 4 goes 16, 24, 28, 30, then 32.
                        cellPixelX[n3] = (n4 + n5) / 2;
                    }
                    int n8 = cellPixelY[n3];
                    final int n9 = cellTargetY[n3];
                    if (n8 != n9) {
                        if (Math.abs(n8 - n9) < n) {
                            n8 = n9;
                        } else {
                            b = true;
                        }
                        // n must be at least 2 for this to settle. With n 1, a value of 31 moving
                        // toward 32 halves to (31 + 32) / 2 = 31 and never arrives.
                        cellPixelY[n3] = (n8 + n9) / 2;
                    }
                }
            }
        }
        return b;
    }

    private static void initColumns() {
        activeColumn = 4;
        for (int i = 0; i < 7; ++i) {
            gravityColumn(activeColumn, i, 6, true);
        }
    }

    /**
     * Swaps the cell with its neighbour in direction 1 left, 2 right, 3 up or 4 down. It fails at
     * the board edge or when the neighbour's low byte is 26. Any other direction returns true with
     * no change.
     */
    private static boolean moveCell(final int n, final int n2, final int n3, final boolean b) {
        final int n4 = n2 + n3 * 7;
        final int n5 = cellTypes[n4];
        switch (n) {
            case 1: {
                if (n2 == 0) {
                    return false;
                }
                final int n6 = n4 - 1;
                if (!isNotWall(cellTypes[n6])) {
                    return false;
                }
                cellTypes[n4] = cellTypes[n6];
                cellTypes[n6] = n5;
                if (b) {
                    // Offsets both slots by one cell (16 px) toward where their new content came
                    // from, so the move animation slides them into place.
                    cellPixelX[n4] -= 16;
                    cellPixelX[n6] += 16;
                }
                break;
            }
            case 2: {
                if (n2 == boardWidth - 1) {
                    return false;
                }
                final int n7 = n4 + 1;
                if (!isNotWall(cellTypes[n7])) {
                    return false;
                }
                cellTypes[n4] = cellTypes[n7];
                cellTypes[n7] = n5;
                if (b) {
                    cellPixelX[n4] += 16;
                    cellPixelX[n7] -= 16;
                }
                break;
            }
            case 3: {
                if (n3 == 0) {
                    return false;
                }
                final int n8 = n4 - 7;
                if (!isNotWall(cellTypes[n8])) {
                    return false;
                }
                cellTypes[n4] = cellTypes[n8];
                cellTypes[n8] = n5;
                if (b) {
                    cellPixelY[n4] -= 16;
                    cellPixelY[n8] += 16;
                }
                break;
            }
            case 4: {
                if (n3 == boardHeight - 1) {
                    return false;
                }
                final int n9 = n4 + 7;
                if (!isNotWall(cellTypes[n9])) {
                    return false;
                }
                cellTypes[n4] = cellTypes[n9];
                cellTypes[n9] = n5;
                if (b) {
                    cellPixelY[n4] += 16;
                    cellPixelY[n9] -= 16;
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
    private static boolean isBlocker(final int n) {
        if (n == 26) {
            return true;
        }
        return false;
    }

    private static boolean isNotWall(final int n) {
        if ((n & 0xFF) != 26) {
            return true;
        }
        return false;
    }

    /**
     * Keeps typeCounts in step for types 0 to 5. Changing cellTypes directly would let the counts
     * drift.
     */
    private static void moveBoard(final int n, final int n2) {
        final int n3;
        if ((n3 = cellTypes[n] & 0xFF) < 6) {
            --typeCounts[n3];
        }
        cellTypes[n] = n2;
        final int n4;
        if ((n4 = cellTypes[n] & 0xFF) < 6) {
            ++typeCounts[n4];
        }
    }

    // Lets the cells of a column fall into empty slots (25) and refills the top.
    private static void gravityColumn(final int n, final int n2, final int n3, final boolean b) {
        int n4 = 1;
        // aiLevel 4 and 9 turn off refilling from the top.
        if (aiLevel == 4 || aiLevel == 9) {
            n4 = 0;
        }
        int j = -1;
        switch (n) {
            case 4:
                for (int i = n3; i >= 0; i--) {
                    int n5;
                    if (!isBlocker(n5 = cellTypes[n2 + i * 7])) {
                        if (n5 == 25) {
                            j = i;
                            int n6;
                            for (; i >= 0 && ((n6 = cellTypes[n2 + i * 7]) == 25 || isBlocker(n6)); i--) {}
                            i++;
                        } else if (j != -1) {
                            cellTypes[n2 + j * 7] = cellTypes[n2 + i * 7];
                            cellTypes[n2 + i * 7] = 25;
                            if (b) {
                                // The destination starts drawn at the source row (i < j, so this
                                // is negative) and falls from there.
                                cellPixelY[n2 + j * 7] += 16 * (i - j);
                                cellPixelY[n2 + i * 7] = i * 16;
                            }
                            j--;
                            for (; j >= 0 && isBlocker(cellTypes[n2 + j * 7]); j--) {}
                            int n6;
                            for (; i >= 0 && ((n6 = cellTypes[n2 + i * 7]) == 25 || isBlocker(n6)); i--) {}
                            i++;
                        }
                    }
                }
                // Refill cells are stacked above the board. For j 2, rows 2, 1 and 0 start at y
                // -16, -32 and -48.
                if (b && j != -1) {
                    if (n4 != 0) {
                        for (int k = j; k >= 0; --k) {
                            final int n6 = n2 + k * 7;
                            if (!isBlocker(cellTypes[n6])) {
                                moveBoard(n6, randomCell(n2, k));
                                cellPixelX[n6] = n2 * 16;
                                cellPixelY[n6] = (-1 - j + k) * 16;
                            }
                        }
                        int n7 = 0;
                        // Staggers the falls from the bottom up. The first moving cell gets 0
                        // extra delay, the next 1, and so on.
                        for (int l = boardHeight - 1; l >= 0; --l) {
                            final int n8 = n2 + l * 7;
                            if (cellPixelY[n8] != cellTargetY[n8]) {
                                fallDelay[n8] += n7;
                                ++n7;
                            }
                        }
                        break;
                    }
                    cellTypes[n2 + j * 7] = 25;
                }
                break;
            default:
                break;
        }
    }

    private static boolean hasMatchAt(final int n, final int n2) {
        final int n3 = n + n2 * 7;
        final int n4;
        // True if the cell is in a horizontal or vertical run of at least 3 of the same low-byte
        // type, counting itself. For example, A A [A] B in a row is a run of 3. Neighbours compare
        // on the low byte only, so higher flag bits are ignored.
        if ((n4 = cellTypes[n3] & 0xFF) != 25 && (n4 & 0x80) == 0 && n4 != 21 && !isBlocker(n4)) {
            int n5 = 1;
            for (int i = n - 1, n6 = n3 - 1; i >= 0 && (cellTypes[n6] & 0xFF) == n4; --i, --n6) {
                ++n5;
            }
            for (int j = n + 1, n7 = n3 + 1; j < 7 && (cellTypes[n7] & 0xFF) == n4; ++j, ++n7) {
                ++n5;
            }
            if (n5 >= 3) {
                return true;
            }
            int n8 = 1;
            for (int k = n2 - 1, n9 = n3 - 7; k >= 0 && (cellTypes[n9] & 0xFF) == n4; --k, n9 -= 7) {
                ++n8;
            }
            for (int n10 = n2 + 1, n11 = n3 + 7; n10 < 7 && (cellTypes[n11] & 0xFF) == n4; ++n10, n11 += 7) {
                ++n8;
            }
            if (n8 >= 3) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean formsCombo(final int n, final int n2) {
        final int n3;
        // Cells that are empty (25), flagged 0x80, type 21 or a blocker never start a combo.
        // hasMatchAt uses the same rule.
        if ((n3 = cellTypes[n + n2 * 7] & 0xFF) != 25 && (n3 & 0x80) == 0 && n3 != 21 && !isBlocker(n3)) {
            for (int i = 0; i < 49; ++i) {
                cellTimers[i] = 0;
            }
            animFrame = 0;
            comboPoints = 0;
            // cellTimers, animFrame and comboPoints are left as markCell set them; computeCombos
            // reads them straight after this returns.
            markCell(n, n2);
            if (comboPoints > 0) {
                return true;
            }
            return false;
        }
        return false;
    }
}
