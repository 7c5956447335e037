import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The code in this file treats the board as a 7-column, 49-cell grid indexed row*7+col, with each
 * cell 16 pixels square.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final boolean[] bonusLevels;

    public static final int[] achievementTitleIds;

    public static final int[] palette;

    public static final int[] achievementOrder;

    /**
     * Points for the gem bonus, indexed by gem index 0..4.
     */
    public static final int[] gemScores = {15, 26, 36, 46, 55};

    public static boolean cascading;
    public static Graphics screenGraphics;
    public static int cursorMode;
    public static int[] cellLevels;
    public static int[] cellMatchIds;
    public static int[] rowOffsets;
    public static int[] blockX, cellRows, cellUnits;
    public static int[][] levelData;
    public static int bonusStage, hintCount, boardWidth, boardHeight;
    public static int[] cellTypes, cellTimers, initialCells;
    public static byte[] cellHits, cellDelays, cellCooldowns, cellPowers;
    public static int[] cellDirty;
    public static int bestStreak;
    public static int[] menuHighlight;
    public static int[] cellPixelX, cellPixelY;
    public static int[] bonusCounts;
    public static int[] itemIds;
    public static int boardX, boardY, screenState, phase, aiLevel, animStep, hintCellB;
    public static int[] groupSizes, groupStarts;
    public static byte[] groupDirs;
    public static int bonusValue, mode2, comboCount, dialogNumber1, kills, killTarget;
    public static boolean cellOpen, bonusRound, paused2;
    public static int combo;
    public static int boardDelay, boardDelayPrev, cellSize, pendingScore, minX, maxX, minY, maxY;
    public static byte floodRound;
    public static int damageScale;
    public static byte[] flagsN;
    public static int keyCountA;
    public static byte[] levelDoneB;
    public static int keyCountB;
    public static byte[] clearFlags;
    public static int clearIndex;
    public static byte[] levelCompleted;
    public static int classIndex;
    public static boolean animating, shuffling;
    public static int waitFrames;
    public static int[] typeCounts, typeCountsC;
    public static int bestIndex;
    public static int comboCount2;
    public static int cursorPosY;
    public static int counterG;
    public static int bestRun;
    public static int counterL;
    public static int counterM;
    public static int counterN;
    public static int ammoBonus;
    public static int counterQ;

    public static int activeCount;
    public static int inputFlags;
    public static Sprite smallFont;
    public static Sprite[] sprites2;
    public static Sprite ballImage;

    // Advances the match-clearing sequence by one step; phase selects the step.
    private static void handleSolve() {
        // Both locals are reset on every call, so they only get set on the call that runs phase-1
        // setup. On later calls bonusCell stays -1 and the bonus marker at cooldown expiry is
        // never shown.
        int bonusCell = -1;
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
            damageScale = 1;
            for (int i = 0; i < comboCount; i++) {
                // Only groups of exactly 3, 4 or 5 are tallied. Other sizes are ignored.
                switch (groupSizes[i]) {
                    case 3:
                        counterM++;
                        break;
                    case 4:
                        counterN++;
                        break;
                    case 5:
                        ammoBonus++;
                        break;
                    default:
                        break;
                }
            }
            // cursorPosY and counterG each keep the largest group count seen in a multi-group
            // clear.
            if (comboCount > 1) {
                comboCount2++;
                if (cursorPosY < comboCount) {
                    cursorPosY = comboCount;
                }
                if (counterG < comboCount) {
                    counterG = comboCount;
                }
            }
            if (aiLevel == 0 || aiLevel == 1 || aiLevel == 2 || aiLevel == 3 || aiLevel == 7 || aiLevel == 6 || aiLevel == 8) {
                if (comboCount == 0) {
                    // With no groups, the score is a base of four cells plus one cell for each
                    // cell whose timer is set.
                    pendingScore = cellSize * 4;
                    for (int i = 0; i < 49; i++) {
                        if (cellTimers[i] != 0) {
                            pendingScore += cellSize;
                        }
                    }
                } else if (shuffling) {
                    int temp = 0;
                    for (int i = 0; i < 49; i++) {
                        if (cellTimers[i] != 0) {
                            temp++;
                        }
                    }
                    pendingScore = temp * cellSize;
                } else {
                    int temp = 0;
                    for (int i = 0; i < comboCount; i++) {
                        int weight = 1;
                        for (int n = groupSizes[i] - 3; n > 0; n--) {
                            weight *= 4;
                        }
                        temp += weight;
                    }
                    // Each group is weighted 4^(size-3): 1 for 3, 4 for 4, 16 for 5. Example:
                    // groups of 3 and 4 with mode2 1 give (2*5 + 0) * cellSize = 10 * cellSize.
                    pendingScore = (comboCount * temp + mode2 - 1) * cellSize;
                }
            }
            for (int i = 0; i < comboCount; i++) {
                int groupSize = groupSizes[i];
                boolean flag = false;
                markerCell = -1;
                // Direction 2 is a horizontal run, so its cells are consecutive. Any other
                // direction is vertical with a stride of 7.
                if (groupDirs[i] == 2) {
                    for (int j = 0; j < groupSize; j++) {
                        revealTile(groupStarts[i] + j);
                        // In mode 1, the first cell of a long group that equals hintCellB or
                        // animStep takes the group size as its power.
                        if (groupSize > 3 && mode2 == 1 && !flag && (groupStarts[i] + j == hintCellB || groupStarts[i] + j == animStep)) {
                            cellPowers[groupStarts[i] + j] = (byte) groupSize;
                            flag = true;
                        }
                        if (mode2 == 1 && !shuffling && aiLevel != 4 && comboCount > 1 && (groupStarts[i] + j == hintCellB || groupStarts[i] + j == animStep)) {
                            if (bonusCell == -1) {
                                bonusCell = groupStarts[i] + j;
                            }
                        }
                    }
                    // Otherwise the power goes to a fixed cell near the middle: the 2nd cell for
                    // 4, the 3rd for 5 or 6, the 4th for longer runs.
                    if (groupSize > 3 && !flag) {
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
                    // In mode 3 the marker sits on that same middle cell, or the 2nd cell for a
                    // group of 3. Only the last group's marker survives in markerCell.
                    if (mode2 == 3) {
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
                        revealTile(groupStarts[i] + j * 7);
                        if (groupSize > 3 && mode2 == 1 && !flag && (groupStarts[i] + j * 7 == hintCellB || groupStarts[i] + j * 7 == animStep)) {
                            cellPowers[groupStarts[i] + j * 7] = (byte) groupSize;
                            flag = true;
                        }
                        if (mode2 == 1 && !shuffling && aiLevel != 4 && comboCount > 1 && (groupStarts[i] + j * 7 == hintCellB || groupStarts[i] + j * 7 == animStep)) {
                            if (bonusCell == -1) {
                                bonusCell = groupStarts[i] + j * 7;
                            }
                        }
                    }
                    if (groupSize > 3 && !flag) {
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
                    if (mode2 == 3) {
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
                    Effect sprite = new Effect(2, new int[]{482, 7, 1}, smallFont, x, y);
                    insertSprite(sprite, 51);
                }
            }

            for (int i = 0; i < 49; i++) {
                revealTile(i);
            }
            if (counterL > bestRun) {
                bestRun = counterL;
            }
            bestIndex += comboCount;
            for (int i = 0; i < comboCount; i++) {
                int type;
                // The tally uses only the group's first cell, and only plain gem types below 6.
                if ((type = cellTypes[groupStarts[i]]) < 6) {
                    typeCountsC[type]++;
                }
            }

            if (comboCount >= 1) {
                int timerId = 7;
                int maxGroup = 0;
                for (int i = 0; i < comboCount; i++) {
                    if (groupSizes[i] > maxGroup) {
                        maxGroup = groupSizes[i];
                    }
                }
                // Sound 8 replaces 7 when any group is longer than 3.
                if (maxGroup > 3) {
                    timerId = 8;
                }
                startTimer(timerId);
            }
        }
        // In level type 6, once cellOpen is set the rest of the sequence is skipped. Phase 3 then
        // pays out, saves, and ends the level. Input is not polled on these calls.
        if (aiLevel == 6 && cellOpen) {
            if (phase == 3) {
                pendingScore *= damageScale;
                addExperience(pendingScore, boardX + (minX + maxX) * 16 / 2, boardY + (minY + maxY) * 16 / 2);
                paused2 = false;
                if (classIndex >= 0) {
                    levelCompleted[classIndex] = 1;
                }
                saveOrLoad(true);
                phase = 0;
                combo = 0;
                clearSprites();
                setLastKey(6);
                drawPanelAt(2, 149, 9, 8);
            }
            return;
        }
        if (aiLevel == 6 && paused2) {
            if (phase == 1) {
                // The title is set again after startIntro, which may overwrite it.
                int titleId = 384 + classIndex;
                setTitle(levelName(titleId));
                startIntro(1);
                setTitle(levelName(titleId));
                setSubtitle(levelName(68));
                setFooter(levelName(476));
                measurePanel();
                setTransition(5, 5);
            } else {
                paused2 = false;
                resetScene();
            }
        }
        if (phase == 2) {
            for (int i = 0; i < 49; i++) {
                if (cellDelays[i] != 0) {
                    if (cellCooldowns[i] > 0) {
                        cellCooldowns[i]--;
                        phase = 1;
                        if (cellCooldowns[i] == 0) {
                            int col = i % 7;
                            int row = i / 7;
                            int x = boardX + col * 16 + 8;
                            int y = boardY + row * 16 + 8;
                            int type;
                            if ((type = cellTypes[i] & 0xff) < 6) {
                                Effect sprite = new Effect(1, new int[]{0}, sprites2[40 + type], x, y);
                                insertSprite(sprite, 1);
                                // Powers 4 through 7 get no ball overlay.
                                if (cellPowers[i] <= 3 || cellPowers[i] > 7) {
                                    Effect sprite1 = new Effect(1, new int[]{0, type}, ballImage, x, y);
                                    insertSprite(sprite1, 1);
                                }
                                if (bonusCell == i && markerCell == -1) {
                                    Effect sprite2 = new Effect(2, new int[]{481, 7, 1}, smallFont, x, y);
                                    insertSprite(sprite2, 51);
                                }
                            } else {
                                boolean flag2 = true;
                                if ((cellTypes[i] & 0x1000) != 0) {
                                    flag2 = false;
                                }
                                Effect sprite3 = new Effect(1, new int[]{(flag2 ? 1 : 0)}, sprites2[13], x, y);
                                addSprite(sprite3);
                            }
                            if (cellTimers[i] != 0) {
                                if ((cellTypes[i] & 0xf00) != 0) {
                                    startTimer(15);
                                } else if ((cellTypes[i] & 0x1000) != 0) {
                                    int frame = cellTimers[i] != 1 ? 2 : 0;
                                    addSprite(new Effect(1, new int[]{frame}, sprites2[31], x, y));
                                    addSprite(new Effect(1, new int[]{frame + 1}, sprites2[31], x, y));
                                    startTimer(15);
                                }
                                if (type < 6) {
                                    typeCounts[type]--;
                                }
                                // 0x8000 marks cells already handled in this clear. It is stripped
                                // again in the final step.
                                cellTypes[i] |= 0x8000;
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
                    Effect effect = new Effect(1, 5, sprites2[13], 2, x, y, -1);
                    insertSprite(effect, 1);
                }
            }

        }
        if (phase == 3) {
            // When any of these input bits are set, every pending delay is cut to 1 so all cells
            // finish on this step.
            if ((inputFlags & 0x4020) != 0) {
                for (int k = 0; k < 49; k++) {
                    if (cellDelays[k] > 0) {
                        cellDelays[k] = 1;
                    }
                }
            }
            for (int k = 0; k < 49; k++) {
                if (cellDelays[k] > 0) {
                    phase = 2;
                    cellDelays[k]--;
                    if (animating && cellDelays[k] == 0) {
                        int col = k % 7;
                        int row = k / 7;
                        int x = boardX + col * 16;
                        int y = boardY + row * 16;

                        cellDirty[k]++;
                        if (cellDirty[k] > bestStreak) {
                            bestStreak = cellDirty[k];
                        }

                        if (cellHits[k] > 0) {
                            Effect hitEffect = new Effect(1, new int[]{0}, sprites2[35], x, y);
                            addSprite(hitEffect);
                            markActive(hitEffect);
                            cellHits[k]--;
                            if (cellHits[k] == 0) {
                                // A cell that holds no bonus may get bonus 20 when its hits run
                                // out. This needs a bonus level, boardDelay below half of
                                // boardDelayPrev, and a 5% roll. The check below then fires it in
                                // this same step.
                                if (initialCells[k] == -1 && bonusLevels[aiLevel]) {
                                    if (boardDelay < boardDelayPrev / 2 && randomInt(100) < 5) {
                                        initialCells[k] = 20;
                                    }
                                }
                                if (aiLevel == 2) {
                                    kills++;
                                    if (kills == killTarget) {
                                        cellOpen = true;
                                        clearFlags[clearIndex] = 1;
                                    }
                                }

                                sprites2[35].paint(screenGraphics, 4, x, y, 0, 0, 0);
                            }
                        } else {
                            Effect hitEffect = new Effect(1, new int[]{1}, sprites2[35], x, y);
                            addSprite(hitEffect);
                            markActive(hitEffect);
                        }
                        startTimer(-2);
                        if (initialCells[k] >= 0) {
                            int bonus = initialCells[k];
                            x += 8;
                            y += 8;
                            if (bonus == 20) {
                                // Adds a quarter of boardDelayPrev but never goes past
                                // boardDelayPrev. Example: with a previous delay of 400, a delay
                                // of 350 becomes 400, not 450.
                                boardDelay += boardDelayPrev / 4;
                                if (boardDelay > boardDelayPrev) {
                                    boardDelay = boardDelayPrev;
                                }
                                startTimer(12);
                                Effect effect = new Effect(1, new int[]{0}, sprites2[36], x, y);
                                effect.frames = 3;
                                addSprite(effect);
                                markActive(effect);
                                waitFrames = 5;
                                initialCells[k] = -1;
                                continue;
                            }
                            if (bonus == 768) {
                                shiftCells(4, x, y);
                                waitFrames = 5;
                                initialCells[k] = -1;
                                continue;
                            }
                            if (bonus == 512) {
                                shiftCells(3, x, y);
                                waitFrames = 5;
                                initialCells[k] = -1;
                                continue;
                            }
                            if (bonus == 256) {
                                shiftCells(2, x, y);
                                waitFrames = 5;
                                initialCells[k] = -1;
                                continue;
                            }
                            if (bonus == 30) {
                                startTimer(13);
                                Effect effect = new Effect(1, new int[]{classIndex}, sprites2[37], x, y);
                                effect.extra = 65536;
                                effect.frames = 3;
                                addSprite(effect);
                                effect = new Effect(0, 20, sprites2[30], 0, x, y, -1);
                                addSprite(effect);
                                effect = new Effect(0, 20, sprites2[13], 2, x, y, -1);
                                addSprite(effect);
                                waitFrames = 20;
                                initialCells[k] = -1;
                                cellOpen = true;
                                drawPanelAt(2, 149, 9, 8);
                                continue;
                            }
                            // Any other value is a gem index 0..4 into gemScores and bonusCounts.
                            startTimer(13);
                            int score = gemScores[bonus];
                            int marker = -1;
                            // The first pickup of a gem index sets its count to 30 and adds marker
                            // 10 to the effect. Later pickups leave the count alone.
                            if (bonusCounts[bonus] == 0) {
                                bonusCounts[bonus] = 30;
                                marker = 10;
                            }
                            Effect effect = new Effect(5, new int[]{score, 8, bonus, 9, marker}, sprites2[34], x, y);
                            effect.frames = 3;
                            insertSprite(effect, 90);
                            markActive(effect);
                            effect = new Effect(0, 10, sprites2[30], 0, x, y, -1);
                            addSprite(effect);
                            effect = new Effect(0, 10, sprites2[13], 2, x, y, -1);
                            addSprite(effect);
                            // Every gem index must have a nonzero count before the bonus round
                            // starts.
                            boolean allCollected = true;
                            for (int j = 0; j < 5; j++) {
                                if (bonusCounts[j] == 0) {
                                    allCollected = false;
                                }
                            }
                            // A collected cell becomes type 26. clearCell restores it only while
                            // initialCells still holds a gem index, and the other cell handlers
                            // skip it.
                            cellTypes[k] = 26;
                            cellTimers[k] = 0;
                            menuHighlight[k] = 2;
                            drawTileBase(screenGraphics, k,
                                    boardX + cellPixelX[k],
                                    boardY + cellPixelY[k]);
                            if (allCollected) {
                                waitFrames = 50;
                                bonusRound = true;
                                cellOpen = true;
                                drawPanelAt(2, 149, 9, 8);
                                flagsN[keyCountA] = 1;
                                for (int j = 0; j < 6; j++) {
                                    int px = 20 + randomInt(88);
                                    int py = 40 + randomInt(80);
                                    Effect gem = new Effect(0, 5, sprites2[40 + j], 0, px, py, -1);
                                    gem.frames = 10 + j * 5;
                                    addSprite(gem);
                                }
                                startTimer(13);
                            } else {
                                waitFrames = 5;
                            }
                        }
                    }
                }
            }

        }
        // The finish waits until no active effects remain. The score is scaled by damageScale and
        // shown at the centre of the bounding box.
        if (phase >= 3 && activeCount == 0) {
            pendingScore *= damageScale;
            addExperience(pendingScore, boardX + (minX + maxX) * 16 / 2, boardY + (minY + maxY) * 16 / 2);
            // Level type 1 completes once bonusValue plus this clear reaches dialogNumber1.
            if (aiLevel == 1 && bonusValue + pendingScore >= dialogNumber1) {
                cellOpen = true;
                levelDoneB[keyCountB] = 1;
            }
            if (aiLevel == 8) {
                counterQ = bonusValue;
                // Level type 8 ends as soon as bonusValue reaches the next threshold, leaving the
                // rest of this step undone.
                if (bonusValue >= itemIds[bonusStage + 1]) {
                    cellOpen = true;
                    phase = 0;
                    combo = 0;
                    setLastKey(6);
                    drawPanelAt(2, 149, 9, 8);
                    return;
                }
            }
            for (int i = 0; i < 49; i++) {
                cellTypes[i] &= ~0x8000;
            }

            if (mode2 == 1 && !shuffling) {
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
                                startTimer(14);
                            } else {
                                startTimer(16);
                            }
                            // The low byte keeps the gem type and the power bits go above it.
                            // Clearing cellTimers keeps this cell from being turned into 25 by the
                            // pass below.
                            cellTypes[cell] = (cellTypes[cell] & 0xff) | power;
                            cellTimers[cell] = 0;
                            addUnlock(cellTypes[cell]);
                        }
                    }
                }

                // A random plain gem from the clear becomes type 21. This needs more than one
                // group and any level type but 4.
                if (aiLevel != 4 && comboCount > 1) {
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
                            startTimer(14);

                            cellTimers[cell] = 0;
                            addUnlock(cellTypes[cell]);
                            break;
                        }
                    } while (true);
                }
            } else if (aiLevel != 4 && mode2 == 3 && !shuffling) {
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
                        startTimer(14);
                        cellTypes[cell] = (cellTypes[cell] & 0xff) | 0xf00;
                        cellTimers[cell] = 0;
                        addUnlock(cellTypes[cell]);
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

            shuffling = false;
            phase = 0;
            // The sequence is done: phase goes back to 0 and the screen returns to state 4.
            screenState = 4;
        }
        checkInput(2);
    }

    /**
     * A collected cell (26) is cleared only while it still holds a gem index 0..4. It is reset to
     * type 0 and so shows the type-0 effect. Every handled cell ends as type 25.
     */
    private static void clearCell(int i1) {
        if (cellTypes[i1] == 26) {
            if (initialCells[i1] >= 0 && initialCells[i1] < 5) {
                cellTypes[i1] = 0;
            } else {
                return;
            }
        }
        int i2;
        if ((i2 = cellTypes[i1] & 0xff) < 6) {
            int m1 = boardX + cellPixelX[i1] + 8;
            int m2 = boardY + cellPixelY[i1] + 8;
            Effect sprite = new Effect(1, new int[]{0}, sprites2[40 + i2], m1, m2);
            addSprite(sprite);
            Effect sprite1 = new Effect(1, new int[]{0, i2}, ballImage, m1, m2);
            addSprite(sprite1);
        }
        cellTypes[i1] = 25;
    }

    /**
     * This plays the effect and empties the cell, but leaves collected cells alone.
     */
    private static void shrinkCell(int i1) {
        if (cellTypes[i1] == 26) {
            return;
        }
        int m1 = boardX + cellPixelX[i1];
        int m2 = boardY + cellPixelY[i1];
        Effect sprite = new Effect(1, new int[]{2}, sprites2[35], m1, m2);
        addSprite(sprite);
        cellTypes[i1] = 25;
    }

    /**
     * This only plays an effect. Unlike shrinkCell, the cell's type is left as it was.
     */
    private static void fadeCell(int i1) {
        if (cellTypes[i1] == 26) {
            return;
        }
        int m1 = boardX + cellPixelX[i1];
        int m2 = boardY + cellPixelY[i1];
        Effect pFrame = new Effect(1, new int[]{2}, sprites2[35], m1, m2);
        pFrame.frames = 10;
        addSprite(pFrame);
    }
}
