import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] lookupTable;
    public static final byte[] byteTable;
    public static final int[] offsetTable;
    public static final int[] indexTable;
    public static int inputFlags;
    public static GameCanvas instance;
    public static int cameraX;
    public static boolean paused;
    public static boolean levelCleared;
    public static boolean cascading;
    public static boolean assetsLoaded;
    public static Image menuSnapshot;
    public static int cellCount;
    public static int clipY;
    public static int clipWidth2;
    public static int clipHeight2;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Image screenBuffer;
    public static Graphics screenBufferGraphics;
    public static Graphics screenGraphics;
    public static int animFrame3;
    public static int gameState;
    public static int cursorMode;
    public static boolean newItemSeen;
    public static int[] levelData2;
    public static int[] defaultItems;
    public static int[] helpItems;
    public static int[] extraMenu;
    public static int[] optionMenu;
    public static int[] bootMenu;
    public static int[] rowOffsets;
    public static int[] blockX;
    public static int[] cellLevels;
    public static int[] cellMatchIds;
    public static int[] cellRows;
    public static int[] colOffsets;
    public static int[] confirmMenu;
    public static int[] currentMenu;
    public static int lineSpacing;
    public static byte[] lineOffsets;
    public static byte totalExtraLines;
    public static int maxTextWidth;
    public static int firstVisibleRow;
    public static int visibleRows;
    public static int itemCount2;
    public static int itemCount3;
    public static int delayTicks;
    public static int centerX;
    public static int listTop;
    public static int contentHeight;
    public static int[] stateStack;
    public static int[][] menuStack;
    public static int[] selectionStack;
    public static int stackTop;
    public static boolean inGameMenu;
    public static int lastLeftItem;
    public static int lastRightItem;
    public static int flagY;
    public static int fadeAlpha;
    public static int cursorIndex;
    private static boolean redrawNeeded;
    public static int gameMode;
    public static int moveCount;
    public static int selectedIndex;
    public static int elapsedTicks;
    public static boolean bannerVisible;
    public static boolean bannerStopped;
    public static int animTimer;
    public static int animStep;
    public static int scrollOffset;
    public static int moveTimer;
    public static int tickCounter;
    public static int cooldown;
    public static int resultTimer;
    public static int levelIndex;
    public static boolean autoMode;
    public static int badgeFrame;
    public static int restartTimer;
    public static int[] levelTargets;
    public static int screenState;
    public static int unlockedMask;
    public static int aiLevel;
    public static int spriteCount;
    public static int animCounter;
    public static int resetCounter;
    public static int frameCounter;
    public static int screenTimer;
    public static int dialogNumber1;
    public static int ownPieceIndex;
    public static int maxSteps;
    public static boolean cellOpen;
    public static boolean bonusRound;
    public static boolean introSeen;
    public static int classIndex;
    public static int bestScore2;
    public static boolean dialogOpen;
    public static boolean resumeAvailable;
    public static Sprite[] backgroundSprites;
    public static int activeSound;
    public static int keyMask;
    public static int pendingMode;
    public static int focusIndex2;
    public static Sprite smallFont;
    public static Sprite[] uiSprites;
    public static boolean actionPressed;
    public static int holdTicks;
    public static int keyDirection;

    public final void run() {
        setScreen(0);
        while (!levelCleared) {
            long frameStart = System.currentTimeMillis();
            // Data loads once, on the loop thread. If loading fails, the default items become the
            // level data.
            if (!assetsLoaded) {
                ScreenManager.loadData(GLOFTwister.midlet);
                if (!ScreenManager.loaded)
                    levelData2 = defaultItems;
                assetsLoaded = true;
            }
            Thread.yield();
            // While paused, the loop only yields: no update, paint or frame wait happens.
            if (paused) continue;
            updateFrame();
            // paint draws only while cascading is true and clears it itself. Holding it false
            // during the update and setting it afterwards gives each update at most one painted
            // frame.
            cascading = false;
            loadLevel2();
            cascading = true;
            repaint();
            serviceRepaints();
            // These screens and states skip the frame cap and run as fast as the loop allows.
            int shouldSleep = 1;
            if (cursorMode == 9 || cursorMode == 11) shouldSleep = 0;
            if (cursorMode == 0 && gameState >= 6) shouldSleep = 0;
            if (cursorMode == 1 && selectedIndex != -2) shouldSleep = 0;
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
            if (holdTicks < 5) {
                // actionPressed is false until all five steps match. After that, holdTicks stays
                // at 5 and this branch is skipped, so actionPressed is set on every later frame.
                actionPressed = false;
                // The shift `(5 - holdTicks - 1) << 3` picks one byte of each constant, from high
                // to low: step 0 shifts by 32, step 4 by 0. A match moves to the next step and
                // records which constant matched in keyDirection. Any other nonzero keyMask
                // restarts the sequence at step 0. A zero keyMask leaves the step count unchanged.
                if (keyMask != 0) if ((keyMask & 1 << (int) (77326780163L >> (5 - holdTicks - 1 << 3) & 255)) != 0) {
                    holdTicks++;
                    keyDirection = 0;
                } else if ((keyMask & 1 << (int) (77326780161L >> (5 - holdTicks - 1 << 3) & 255)) != 0) {
                    holdTicks++;
                    keyDirection = 1;
                } else if ((keyMask & 1 << (int) (77326780167L >> (5 - holdTicks - 1 << 3) & 255)) != 0) {
                    holdTicks++;
                    keyDirection = 2;
                } else if ((keyMask & 1 << (int) (77326780169L >> (5 - holdTicks - 1 << 3) & 255)) != 0) {
                    holdTicks++;
                    keyDirection = 3;
                } else holdTicks = 0;
            } else {
                actionPressed = true;
            }
            // 98304 is 0x18000 (bits 15 and 16). Either bit releases both key codes -6 and -7.
            if ((keyMask & 98304) != 0) {
                keyReleased(-6);
                keyReleased(-7);
            }
            // A pending action ends the loop, and the midlet is then destroyed.
            if (ScreenManager.pendingAction != null) {
                cursorMode = 0;
                break;
            }
        }
        GLOFTwister.getMidlet().destroyApp(true);
    }

    private static synchronized void loadLevel2() {
        int levelNo;
        boolean unlocked;
        animFrame3++;
        // While a stage runs (outside modes 2 and 5), an open dialog freezes the screen's own
        // update. Only dead sprites are removed, and cooldowns also run in mode 4. gameState is
        // not advanced on those ticks.
        if (isStageRunning() && cursorMode != 2 && cursorMode != 5) {
            updateTransition();
            if (dialogOpen) {
                removeDeadSprites();
                if (cursorMode == 4) updateCooldowns();
                return;
            }
        }
        gameState++;
        switch (cursorMode) {
            case 10:
                levelNo = 0;
                // levelNo equals cameraX when cameraX is 1 to 11 or one of the listed cases. Any
                // other value gives 0.
                switch (cameraX) {
                    default:
                        if (cameraX == 11) {
                            levelNo = 11;
                            break;
                        }
                        if (cameraX >= 1 && cameraX <= 10) {
                            levelNo = 1 + (cameraX - 1);
                            break;
                        }
                        break;
                    case 21:
                        levelNo = 21;
                        break;
                    case 23:
                        levelNo = 23;
                        break;
                    case 24:
                        levelNo = 24;
                        break;
                    case 25:
                        levelNo = 25;
                        break;
                    case 26:
                        levelNo = 26;
                        break;
                    case 32:
                        levelNo = 32;
                        break;
                }
                if (unlocked = ScreenManager.isLevelUnlocked(levelNo)) {
                    setScreen(24);
                    elapsedTicks = 0;
                    selectedIndex = 0;
                    bannerVisible = true;
                    bannerStopped = false;
                    focusIndex2 = -1;
                    resetLevel();
                }
                // cameraX is reset on every tick of mode 10, whether or not the level was
                // unlocked.
                cameraX = 0;
                return;
            case 0:
                runLoadStep();
                return;
            case 1:
                updateState3();
                return;
            case 2:
                refreshDisplay();
                return;
            case 5:
                refreshBuffers();
                return;
            case 4:
                tickResults();
                return;
            case 7:
                restartLevel2();
                return;
            case 12:
                updateMenu();
                return;
            case 19:
                updateMenu();
                return;
            case 21:
                updateAnim();
                return;
            case 22:
                updateScreen();
                return;
            case 23:
                refreshAssets();
                return;
            case 24:
                releaseOverlay();
                return;
            case 15:
                updateCursor();
                return;
            case 16:
                animateMove();
                return;
            case 18:
                tickGame();
                return;
        }
    }

    public final synchronized void paint(Graphics graphics) {
        if (!cascading) return;
        cascading = false;
        // With a screenBuffer, everything is drawn offscreen and copied to the real Graphics at
        // the end of paint.
        if (screenBuffer != null) {
            screenGraphics = graphics;
            graphics = screenBufferGraphics;
        }
        switch (cursorMode) {
            case 0:
                drawLoadingScreen(graphics);
                break;
            case 1:
                drawPlayfield(graphics);
                break;
            case 2:
            case 5:
                drawScene2(graphics);
                break;
            case 4:
                if (!isStageRunning()) paintByScreen(graphics);
                if (isInputAllowed()) ;
                break;
            case 7:
                renderFrame(graphics);
                break;
            case 12:
                drawHud(graphics);
                break;
            case 15:
                drawWorldMap(graphics);
                break;
            case 18:
                drawLevelInfo(graphics);
                break;
            case 19:
                paintTitleScreen(graphics);
                break;
            case 22:
                drawMenu(graphics);
                break;
            case 10:
                ScreenManager.paintScreen(graphics);
                break;
            case 23:
                drawFade(graphics, 5);
                break;
            case 24:
                drawFade(graphics, 20);
                break;
        }
        // The page and bonus layers are drawn over the screen's own content.
        if (isStageRunning() && cursorMode != 2 && cursorMode != 5) {
            drawPage(graphics);
            drawBonus(graphics);
        }
        // These screen and state combinations also show the dialog on top.
        if (getState() == 22 && pendingMode == 1 ||
                getState() == 4 && screenState == 21 ||
                getState() == 4 && (screenState == 8 || screenState == 36) ||
                getState() == 4 && screenState == 19 ||
                getState() == 4 && screenState == 6)
            paintDialog(graphics);
        HudRenderer.drawOverlay(graphics);
        if (screenBuffer != null) screenGraphics.drawImage(screenBuffer, 0, 0, 0);
    }

    /**
     * gameState starts at -1 because loadLevel2 increments it before dispatching. The first tick
     * of a new screen therefore sees gameState 0.
     */
    private static void setScreen(int screenType) {
        cursorMode = screenType;
        gameState = -1;
    }

    private static int getState() {
        return cursorMode;
    }

    /**
     * After clearStateStack, stackTop is -1, so the first push uses slot 0. The stacks must have
     * room for stackTop + 1.
     */
    private static void pushState() {
        stackTop++;
        stateStack[stackTop] = cursorMode;
        menuStack[stackTop] = currentMenu;
        selectionStack[stackTop] = lineSpacing;
        lineSpacing = 1;
        gameState = 0;
    }

    /**
     * Requires stackTop >= 0, meaning at least one pushState not yet undone.
     */
    private static void popState() {
        cursorMode = stateStack[stackTop];
        openMenu(menuStack[stackTop], selectionStack[stackTop]);
        stackTop--;
        gameState = 0;
        redrawNeeded = false;
    }

    private static void clearStateStack() {
        stackTop = -1;
        gameState = 0;
    }

    private static void changeMenu(int[] menu) {
        pushState();
        openMenu(menu, 1);

        System.out.println("ChangeMenu.");
    }

    /**
     * Menu arrays hold the title id at index 0 and items at 1 to length-3. The last two entries
     * set fadeAlpha and cursorIndex. The low 16 bits of each entry are a label id. 0x20000 hides
     * an item. 0x80000 keeps it counted in itemCount2, but it is not measured or selectable.
     * 0x10000 marks a locked help item.
     */
    private static void openMenu(int[] menu, int selection) {
        gameState = 0;
        inGameMenu = false;
        for (int i = 0; i <= stackTop; i++)
            if (stateStack[i] == 4) {
                inGameMenu = true;
                break;
            }
        if (menu == helpItems)
            for (int i = 0; i < helpItems.length - 3; i++)
                if ((unlockedMask & 1 << i) == 0) helpItems[i + 1] |= 0x10000;
                else helpItems[i + 1] &= 0xFFFEFFFF;
        lineOffsets[0] = 0;
        totalExtraLines = 0;
        int[] lineBreaks = new int[20];
        maxTextWidth = 0;
        currentMenu = menu;
        lineSpacing = selection;
        // Starts a transition on the main level-data menu in state 2 (outside an in-game menu,
        // once delayTicks is 0), or in state 1. Both cases also require a nonzero activeSound and
        // introSeen still false.
        if ((!inGameMenu && getState() == 2 && currentMenu == levelData2 && delayTicks == 0 || getState() == 1) && ((activeSound != 0) & (!introSeen)))
            startTransition(0, -1);
        int item = 0;
        itemCount2 = 0;
        itemCount3 = 0;
        for (item = 1; item <= currentMenu.length - 3; item++) {
            if ((currentMenu[item] & 0x20000) == 0) {
                itemCount2++;
                if ((currentMenu[item] & 0x80000) == 0) {
                    itemCount3++;
                    String label = getLabel(currentMenu[item] & 0xFFFF);
                    // lineOffsets holds the running count of extra text lines up to each item. A
                    // three-line label adds 2.
                    lineOffsets[item] = (byte) (lineOffsets[item - 1] + (Sprite.measureLines(label, 0, label.length(), '\n', lineBreaks) - 1));
                    totalExtraLines = lineOffsets[item];
                    smallFont.setText(label);
                    if (Sprite.lastWidth > maxTextWidth)
                        maxTextWidth = Sprite.lastWidth;
                }
            }
        }
        // The guard is required: itemCount3 counts exactly the items this loop can stop on, so
        // with none it would never end. The search wraps from length-3 back to 1. The starting
        // selection must already be inside 1 to length-3.
        if (itemCount3 > 0)
            do {
                if ((currentMenu[lineSpacing] & 0xA0000) == 0) break;
                lineSpacing++;
                if (lineSpacing > currentMenu.length - 3)
                    lineSpacing = 1;
            } while (true);
        visibleRows = 5;
        updateScroll();
        redrawNeeded = false;
        fadeAlpha = currentMenu[currentMenu.length - 2];
        cursorIndex = currentMenu[currentMenu.length - 1];
    }

    private static void drawFooter() {
        // Limits the redraw to the bottom 14-pixel strip of the 128x160 buffer, then restores the
        // full-screen clip.
        bufferGraphics.setClip(0, 146, 128, 14);
        redrawBackground();
        bufferGraphics.setClip(0, 0, 128, 160);
    }

    private static void drawBackground() {
        System.out.println("DrawInGameBackground");
        // Drops the cached menu snapshot and requests garbage collection before the full
        // background is drawn.
        menuSnapshot = null;
        System.gc();
        int primaryFrame = -1;
        int secondaryFrame = -1;

        if (autoMode)
            backgroundSprites[2].paintFrame(bufferGraphics, 0, 64, 0, 0, 0, 0);
        else
            backgroundSprites[2].paintFrame(bufferGraphics, 1, 64, 0, 0, 0, 0);
        drawLevelBadge();
        if (screenState != 6 && !cellOpen && !bonusRound)
            uiSprites[11].paintFrame(bufferGraphics, 5, 64, 80, 0, 0, 0);
        switch (aiLevel) {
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
                if (bestScore2 > 0)
                    primaryFrame = 7;
                secondaryFrame = 8;
                break;

            case 5:
                primaryFrame = 7;
                break;
        }
        if (primaryFrame != -1) {
            uiSprites[6].paintFrame(bufferGraphics, primaryFrame, 64, 80, 0, 0, 0);
            // Frame 5 on uiSprites[6] pairs with frame 5 on uiSprites[7]. Every other primary
            // frame pairs with 7.
            if (primaryFrame == 5)
                uiSprites[7].paintFrame(bufferGraphics, 5, 64, 80, 0, 0, 0);
            else
                uiSprites[7].paintFrame(bufferGraphics, 7, 64, 80, 0, 0, 0);
        }
        if (secondaryFrame != -1) {
            uiSprites[6].paintFrame(bufferGraphics, secondaryFrame, 64, 80, 0, 0, 0);
            // Frame 6 pairs with frame 6. Every other secondary frame pairs with 8.
            if (secondaryFrame == 6)
                uiSprites[7].paintFrame(bufferGraphics, 6, 64, 80, 0, 0, 0);
            else
                uiSprites[7].paintFrame(bufferGraphics, 8, 64, 80, 0, 0, 0);
        }
    }

    /**
     * The first argument is the right soft key and the second the left. Anchors 36 and 40 are
     * BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static void drawSoftKeys(Graphics g, int first, int second) {
        int firstItem = first;
        int leftItem = second;
        int rightItem = firstItem;
        if (lastLeftItem != leftItem || lastRightItem != rightItem) {
            lastLeftItem = leftItem;
            lastRightItem = rightItem;
        }
        // 65 marks an empty soft key
        if (leftItem == 65 || rightItem == 65) {
            if (rightItem != 65) {
                uiSprites[6].paintFrame(g, 1, 64, 80, 0, 0, 0);
                uiSprites[7].paintFrame(g, 1, 64, 80, 0, 0, 0);
            } else if (leftItem != 65) {
                uiSprites[6].paintFrame(g, 2, 64, 80, 0, 0, 0);
                if (getState() == 2 && (currentMenu == levelData2 || currentMenu == blockX))
                    uiSprites[7].paintFrame(g, 9, 64, 80, 0, 0, 0);
                else
                    uiSprites[7].paintFrame(g, 2, 64, 80, 0, 0, 0);
            }
        } else {
            uiSprites[6].paintFrame(g, 0, 64, 80, 0, 0, 0);
            uiSprites[7].paintFrame(g, 0, 64, 80, 0, 0, 0);
        }
        int savedMode = smallFont.lineSpacing;
        if (leftItem != 65) {
            // Item 30 is drawn in font mode 1, and the previous mode is restored afterwards.
            if (leftItem == 30) smallFont.setMode(1);
            smallFont.drawText(g, getText(leftItem), 2, 158, 36);
            if (leftItem == 30) smallFont.setMode(savedMode);
        }
        if (rightItem != 65) {
            if (rightItem == 30) smallFont.setMode(1);
            smallFont.drawText(g, getText(rightItem), 126, 158, 40);
            if (rightItem == 30) smallFont.setMode(savedMode);
        }
    }

    private static void drawMenuPanel(Graphics g, boolean centered, Sprite font) {
        String extraText;
        int savedMode = font.lineSpacing;
        font.setMode(2);
        int extraHeight = 0;
        centerX = 64;
        // Each visible row is 12 pixels high, plus one font line per extra text line. For example,
        // 4 items with 1 extra line and a 10-pixel line give 58. More rows than visibleRows (5)
        // clamp this to 60 and reserve 26 more pixels.
        contentHeight = itemCount2 * 12 + totalExtraLines * (font.charSpacing + (font.charWidths[0] & 0xFF));
        if (itemCount2 > visibleRows) {
            contentHeight = visibleRows * 12;
            extraHeight = 26;
        }
        int halfHeight = listTop = contentHeight / 2;
        // Centres the list on y = 75; confirmMenu centres on 85 instead.
        listTop = 75 - halfHeight;
        if (currentMenu == levelData2)
            listTop += 20;
        else if (currentMenu == helpItems)
            listTop -= 5;
        else if (currentMenu == blockX)
            listTop += 20;
        else if (currentMenu == confirmMenu)
            listTop = 85 - halfHeight;
        String title = "";
        String message = "";
        // When redrawNeeded is false, the panel is drawn in full and a snapshot is taken at the
        // end. When it is true, that snapshot is copied back instead of redrawing.
        if (!redrawNeeded && currentMenu != confirmMenu)
            redrawBackground();
        if (currentMenu == bootMenu) {
            switch (aiLevel) {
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
                    message = "" + message.substring(0, starIndex) + dialogNumber1 + message.substring(starIndex + 1);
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
                    message = "" + message.substring(0, starIndex) + maxSteps + message.substring(starIndex + 1);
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
                    // Text 107 replaces 106 when bit classIndex is set in 1482 (gameMode 4) or in
                    // 4046 (gameMode 5 or 6).
                    if (gameMode == 4 && (1482 & 1 << classIndex) != 0)
                        message = getText(107);
                    else if ((gameMode == 6 || gameMode == 5) && (4046 & 1 << classIndex) != 0)
                        message = getText(107);
                    int starIndex = message.indexOf('*');
                    extraText = getText(201 + classIndex);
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
                    // Requires levelIndex + 1 to be a valid index into levelTargets.
                    message = "" + message.substring(0, starIndex) + levelTargets[levelIndex + 1] +
                            message.substring(starIndex + 1);
                    break;
                }
            }
            if (!redrawNeeded) {
                drawLabeledRow(g, 80, 113, 0, smallFont, title, message, aiLevel == 3 ? ownPieceIndex : -1, 1);
            } else {
                g.setClip(cellCount, clipY, clipWidth2, clipHeight2);
                if (menuSnapshot != null)
                    g.drawImage(menuSnapshot, cellCount, clipY, 0);
            }
        } else {
            if (inGameMenu || !inGameMenu && currentMenu != levelData2)
                title = getLabel(currentMenu[0] & 0xFFFF);
            if (!title.equals("")) {
                extraText = null;
                int subtitleHeight = 0;
                int savedSpacing = font.charSpacing;
                if (currentMenu == cellLevels || currentMenu == cellMatchIds
                        || currentMenu == rowOffsets || currentMenu == colOffsets
                        || currentMenu == cellRows || currentMenu == confirmMenu) {
                    if (currentMenu == cellLevels)
                        extraText = getText(41);
                    else if (currentMenu == cellMatchIds)
                        extraText = getText(44);
                    else if (currentMenu == rowOffsets)
                        extraText = getText(38);
                    else if (currentMenu == colOffsets)
                        extraText = getText(35);
                    else if (currentMenu == cellRows)
                        extraText = getText(475);
                    else if (currentMenu == confirmMenu)
                        extraText = getText(50);
                    font.charSpacing = 1;
                    font.measureText(extraText, 114);
                    font.setText(message);
                    // The subtitle takes line count times line height, plus spacing between lines,
                    // plus 12. Two lines of height 10 with spacing 1 give 33. The list then moves
                    // up by half of that.
                    subtitleHeight = Sprite.columnWidths[0] * Sprite.lineHeight + (Sprite.columnWidths[0] - 1) * font.charSpacing + 12;
                    contentHeight += subtitleHeight;
                    listTop -= subtitleHeight >> 1;
                }
                if (currentMenu == rowOffsets)
                    contentHeight += 3;
                if (!redrawNeeded) {
                    drawTitle(g, listTop - 5 - 4 - (extraHeight >> 1), contentHeight + 12 + extraHeight, smallFont, title);
                } else {
                    g.setClip(cellCount, clipY, clipWidth2, clipHeight2);
                    g.drawImage(menuSnapshot, cellCount, clipY, 0);
                }
                if (extraText != null) {
                    font.charSpacing = 1;
                    font.drawStyledText(g, extraText, font.measureText(extraText, 114), 64, listTop, 0, -1, 17);
                    listTop += subtitleHeight;
                    if (currentMenu == rowOffsets)
                        listTop += 6;
                }
                font.charSpacing = savedSpacing;
            } else if (!redrawNeeded) {
                drawCursor(g, listTop - 5 - 4 - (extraHeight >> 1), contentHeight + 10 + extraHeight);
            } else {
                g.setClip(cellCount, clipY, clipWidth2, clipHeight2);
                g.drawImage(menuSnapshot, cellCount, clipY, 0);
            }
        }
        // The snapshot region (cellCount, clipY, clipWidth2, clipHeight2) must lie inside
        // bufferImage.
        if (!redrawNeeded)
            menuSnapshot = Image.createImage(bufferImage, cellCount, clipY, clipWidth2, clipHeight2, 0);
        if (currentMenu == cellRows)
            return;
        int firstRow = 1;
        int lastRow = currentMenu.length - 3;
        // When the list scrolls, rows visibleRows from firstVisibleRow are drawn. Each hidden row
        // met extends lastRow, so the window still shows visibleRows entries.
        if (itemCount2 > visibleRows) {
            flagY = -1;
            firstRow = firstVisibleRow;
            lastRow = firstRow + (visibleRows - 1);
        }
        int lineOffset = 0;
        int rowIndex = 0;
        for (int row = firstRow; row <= lastRow; row++) {
            if ((currentMenu[row] & 0x20000) != 0) {
                if (itemCount2 > visibleRows)
                    lastRow++;
            } else if ((currentMenu[row] & 0x20000) == 0) {
                int extraLines;
                // A multi-line label is placed half its own extra height below the preceding
                // lines. For example, 1 previous extra line and 2 own extra lines at 10 pixels
                // give an offset of 10 + 10 = 20.
                if ((extraLines = (lineOffsets[row] - lineOffsets[row - 1])) == 0) {
                    lineOffset = lineOffsets[row] * (font.charSpacing + font.charWidths[0] & 0xFF);
                } else
                    lineOffset = lineOffsets[row - 1] * (font.charSpacing + font.charWidths[0] & 0xFF) + extraLines * (font.charSpacing + font.charWidths[0] & 0xFF) / 2;
                String label = getLabel(currentMenu[row] & 0xFFFF);
                // Without a saved game to resume, entry 1 is shown with text 64.
                if (!resumeAvailable && label.equals(getText(1)))
                    label = getText(64);
                // Entry 66 is drawn in font mode 3 and its y is recorded in flagY. Until
                // newItemSeen is set, it is shifted left by moveCount / 2.
                if (label.equals(getText(66))) {
                    font.setMode(3);
                    flagY = listTop + rowIndex * 12 + lineOffset;
                    if (newItemSeen)
                        font.drawText(g, label, centerX, listTop + rowIndex * 12 + lineOffset, centered ? 17 : 17);
                    else
                        font.drawText(g, label, centerX - (moveCount >> 1), listTop + rowIndex * 12 + lineOffset, centered ? 17 : 17);
                    font.setMode(2);
                } else {
                    font.drawText(g, label, centerX, listTop + rowIndex * 12 + lineOffset, centered ? 17 : 17);
                }
                rowIndex++;
            }
        }
        font.setMode(savedMode);
    }

    private static void drawMenuRow(Graphics g, boolean centered, int y, int item, Sprite font) {
        String label = getLabel(item & 0xFFFF);
        int savedIconMode = uiSprites[9].lineSpacing;
        int savedMode = font.lineSpacing;
        font.setMode(0);
        if (label.equals(getText(66))) {
            uiSprites[9].setMode(1);
            font.setMode(3);
        }
        uiSprites[9].paintFrame(g, 0, 64, y + 7, 0, 0, 0);
        if (!resumeAvailable && label.equals(getText(1)))
            label = getText(64);
        if (newItemSeen || !ScreenManager.loaded || currentMenu != levelData2
                || !label.equals(getText(66)))
            font.drawText(g, label, centerX, y, centered ? 17 : 17);
        else
            font.drawText(g, label, centerX - (moveCount >> 1), y, centered ? 17 : 17);
        // Blinking marker next to the highlighted entry of the main menu
        if (!newItemSeen && ScreenManager.loaded && flagY != -1
                && currentMenu == levelData2 && animFrame3 % 10 > 5) {
            label = getText(66);
            font.setText(label);
            uiSprites[12].paintFrame(g, 19, centerX + (Sprite.lastWidth >> 1) - (moveCount >> 1), flagY, 0, 0, 0);
        }
        // The icon mode was switched only for entry 66, so it is restored only then.
        if (label.equals(getText(66)))
            uiSprites[9].setMode(savedIconMode);
        font.setMode(savedMode);
    }
}
