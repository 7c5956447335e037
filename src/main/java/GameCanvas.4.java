import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] colorPalette;
    public static final int[] palette;
    public static final byte[] achievementFlags;
    public static final boolean[] bonusLevels;
    public static final int[] achievementOrder;
    public static int clipY;
    public static int clipHeight2;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static Image altBuffer;
    public static Graphics altBufferGraphics;
    public static int animFrame3;
    public static int gameState;
    public static int cursorMode;
    public static int[] levelData2;
    public static int[] cellMatchIds;
    public static int[] rowOffsets;
    public static int[] colOffsets;
    public static int[] blockX;
    public static int[] cellRows;
    public static int[] auxTable;
    public static int[] confirmMenu;
    public static int[] slotTable;
    public static int[] stateTable;
    public static int[] valueTable;
    public static int[] currentMenu;
    public static int[][] levelData;
    public static int[] indexTable;
    public static int cursorIndex;
    public static boolean[] loadedFlags;
    public static short spriteWidth;
    public static short spriteHeight;
    public static Effect[] sprites;
    public static Effect currentSprite;
    public static Effect dialog;
    public static int fadeTimer;
    public static int moveCount;
    public static int bonusCount;
    public static int loadIndex;
    public static Sprite activeRenderer;
    public static int elapsedTicks;
    public static boolean bannerVisible;
    public static boolean bannerStopped;
    public static int selectedIndex;
    public static int bestScore;
    public static int bestTime;
    public static int focusIndex;
    public static int[] columnX;
    public static int[] rowY;
    public static int cursorIndex2;
    public static byte[] dataBlock;
    public static int[] itemIds;
    public static int[] keysB;
    public static int[] bounds;
    public static int screenState;
    public static int animStep;
    public static int bonusD;
    public static int bonusValue;
    public static int bonusExtra;
    public static String pendingText;
    public static Effect[] effectSprites;
    public static Effect[] bonusSprites;
    public static byte[] introData;
    public static int[] boardCounts;
    public static int counterA;
    public static int counterB;
    public static int counterC;
    public static int counterD;
    public static int bestRound;
    public static int bestCombo;
    public static int counterG;
    public static int bestMoves;
    public static int bestRun;
    public static int counterM;
    public static int counterN;
    public static int ammoBonus;
    public static boolean helpOpen;
    public static int keyMask;
    public static final int[] paletteSizes;
    public static byte[] helpText;
    public static int dialogPending;
    public static int focusIndex2;
    public static Sprite titleSprite;
    public static Sprite smallFont;
    public static Sprite fontSmall;
    public static Sprite buttonFont;
    public static Sprite fontTitle;
    public static Sprite[] sprites2;
    public static Sprite ballImage;
    public static Sprite[] introSprites;
    public static Sprite extraSpriteA;
    public static Sprite borderSprite;
    public static String appVersion;
    private static String appPropertyKey;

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

    private static void drawHud() {

        if (getState() == 18) {

            sprites2[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (focusIndex != -1) {
                sprites2[21].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            }
            return;

        }

        if (getState() == 4 || getState() == 5) {

            sprites2[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            // In state 4, screens 8 and 36 get sprite 21 on top, and screen 21 gets only the base
            // frame. Every other screen draws the background instead.
            if (getState() == 4 && screenState != 8 && screenState != 36 && screenState != 21) {
                drawBackground();
                return;
            } else if (screenState == 8 || screenState == 36) {
                sprites2[21].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                return;
            }
            return;

        } else if (getState() == 2 && (currentMenu == levelData2 || currentMenu == blockX)) {

            sprites2[0].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            return;
        } else {
            sprites2[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            return;
        }
    }

    private static void refreshDisplay() {
        handleTick();
    }

    private static void refreshBuffers() {
        handleTick();
    }

    private static void drawStartScreen(Graphics graphics) {
        // -1 is treated as the first entry. The panel is redrawn into the buffer only when the
        // focus changed or on first entry, then the buffer is copied to the screen.
        if (gameState == -1) {
            gameState = 0;
        }
        if (focusIndex2 != 0 || gameState == 0) {
            drawMenuPanel(screenGraphics, currentMenu == levelData2 ? false : false, fontSmall);
            updateSoftKeys();
            focusIndex2 = 0;
        }
        graphics.drawImage(backgroundImage, 0, 0, 20);
        if (currentMenu != confirmMenu) {
            drawList(graphics, currentMenu == levelData2 ? false : false, fontSmall);
        } else {
            drawCenteredText(graphics, smallFont, getString(476), 1);
        }

    }

    private static void showMainMenu() {
        moveCursorBy(5);
    }

    private static void moveCursorBy(int offset) {
        // Sprite 35 exists only once the level sprites are loaded, hence the null check. Sprites 6
        // and 7 have no check, so they must already be loaded, as step 21 does before calling
        // showMainMenu.
        if (sprites2[35] != null) {
            if (sprites2[35].currentPalette != offset) {

                // The old palette is released before a new one is built, so only one built palette
                // is held per sprite. When the palette is already current, the rebuild is skipped.
                sprites2[35].releasePalette(sprites2[35].currentPalette);

                sprites2[35].buildPalette(offset, 0, -1, -1);
                sprites2[35].setPalette(offset);
            }
        }
        // Sprite 1 is only switched, not built, so its palette for this offset must already exist.
        sprites2[1].setPalette(offset);
        if (sprites2[7].currentPalette != offset) {

            sprites2[7].releasePalette(sprites2[7].currentPalette);

            sprites2[7].buildPalette(offset, 0, -1, -1);
            sprites2[7].setPalette(offset);
        }
        if (sprites2[6].currentPalette != offset) {

            sprites2[6].releasePalette(sprites2[6].currentPalette);

            sprites2[6].buildPalette(offset, 0, -1, -1);
            sprites2[6].setPalette(offset);
        }

        // offset must be a valid index into paletteSizes.
        setPaletteSize(paletteSizes[offset]);
    }

    // Performs one step of the startup loading sequence per call.
    private static void runLoadStep() {
        // bonusCount counts only steps 6 to 22, which is 17 steps. That matches the max of 17 that
        // drawLoadingScreen passes to the progress bar once the intro has finished.
        if (gameState > 5) {
            bonusCount++;
        }
        switch (gameState) {
            case 1:
                if (true) {
                    introSprites[0] = new Sprite();
                    introSprites[0].load(readResource(0, false), 0);
                    introSprites[0].buildPalette(0, 0, -1, -1);
                    introSprites[0].buildImages();
                    introSprites[1] = new Sprite();
                    introSprites[1].load(readResource(1, false), 0);
                    introSprites[1].buildPalette(0, 0, -1, -1);
                    introSprites[1].buildImages();
                }
                break;
            case 2:
                sprites[0] = new Effect(introSprites[0], 64, 80, null);
                sprites[1] = new Effect(introSprites[1], 64, 80, null);
                sprites[0].setAnimation(0);
                sprites[1].setAnimation(0);
                resetBonus();
                if (true) {
                    return;
                }
            case 0:
                prepareLoading();
                introSprites = new Sprite[2];
                sprites = new Effect[2];
                loadStage("/d14", true);
                if (true) {
                    return;
                }
            case 3:
                backgroundImage = Image.createImage(128, 160);
                screenGraphics = backgroundImage.getGraphics();
                altBuffer = Image.createImage(128, 160);
                altBufferGraphics = altBuffer.getGraphics();
                screenGraphics.setClip(0, 0, 128, 160);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                break;
            case 4:
                if (!sprites[0].isFinished()) {
                    // Stepping gameState back holds the sequence on this step until the first
                    // intro effect has finished playing.
                    gameState--;
                    return;
                }
                break;
            case 5:
                bonusCount = 0;
                saveOrLoad(false);
                loadStage("/d1", true);
                break;
            case 6:
                break;
            case 7:
                if (true) {
                    titleSprite = new Sprite();
                    titleSprite.load(readResource(0, false), 0);
                    titleSprite.setPalette(0);
                    break;
                }
            case 8:
                if (true) {
                    smallFont = new Sprite();
                    smallFont.load(readResource(1, false), 0);
                    smallFont.setPalette(0);
                    break;
                }
            case 9:
                if (true) {
                    fontSmall = smallFont;
                    break;
                }
            case 10:
                if (true) {
                    buttonFont = new Sprite();
                    buttonFont.load(readResource(3, false), 0);
                    buttonFont.setPalette(0);
                    fontTitle = new Sprite();
                    fontTitle.load(readResource(4, false), 0);
                    fontTitle.setPalette(0);
                    break;
                }
            case 11:
                break;
            case 12:
                break;
            case 13:
                break;
            case 14:
                if (true) {
                    titleSprite.charMap = readResource(5, false);
                    smallFont.charMap = titleSprite.charMap;
                    fontSmall.charMap = titleSprite.charMap;
                    buttonFont.charMap = titleSprite.charMap;
                    fontTitle.charMap = titleSprite.charMap;
                    break;
                }
            case 15:
                if (true) {
                    introData = readResource(6, false);
                    dataBlock = readResource(7, false);
                    // cursorIndex2 holds the entry count of both id tables.
                    cursorIndex2 = dataBlock.length / 4;
                    itemIds = new int[cursorIndex2];
                    int i = 0;
                    // Each entry is 4 bytes, so a 40-byte resource yields 10 ids. Resource 8 must
                    // not be longer than resource 7, because keysB is sized from resource 7's
                    // count.
                    for (int j = 0; j < dataBlock.length; j += 4) {
                        itemIds[i++] = readInt(dataBlock, j);
                    }
                    dataBlock = readResource(8, false);
                    keysB = new int[cursorIndex2];
                    i = 0;
                    for (int j = 0; j < dataBlock.length; j += 4) {
                        keysB[i++] = readInt(dataBlock, j);
                    }
                    dataBlock = null;
                    initCursor();
                    resetBonus();
                    break;
                }
            case 16:
                if (true) {
                    break;
                }
            case 17:
                sprites2 = new Sprite[47];
                loadStage("/d2", true);
                sprites2[12] = new Sprite();
                sprites2[12].load(readResource(12, false), 0);
                sprites2[12].buildPalette(0, 0, -1, -1);
                sprites2[12].buildImages();
                break;
            case 18:
                if (true) {
                    sprites2[13] = new Sprite();
                    sprites2[13].load(readResource(13, false), 0);
                    sprites2[13].buildPalette(0, 0, -1, -1);
                    sprites2[13].buildPalette(1, 0, -1, -1);
                    sprites2[13].buildImages();
                    break;
                }
            case 19:
                if (true) {
                    break;
                }
            case 20:
                sprites2[0] = new Sprite();
                sprites2[0].load(readResource(0, false), 0);
                sprites2[1] = new Sprite();
                sprites2[1].load(readResource(1, false), 0);
                break;
            case 21:
                sprites2[6] = new Sprite();
                sprites2[6].load(readResource(6, false), 0);
                sprites2[7] = new Sprite();
                sprites2[7].load(readResource(7, false), 0);
                showMainMenu();
                sprites2[9] = new Sprite();
                sprites2[9].loadWithPalette(readResource(9, false), 0, readResource(10, false), 0, 2);
                sprites2[9].loadPaletteVariant(readResource(9, false), 0, readResource(10, false), 0, 0, 0, 0, 2);
                sprites2[9].loadPaletteVariant(readResource(9, false), 0, readResource(10, false), 0, 1, 0, 1, 2);
                sprites2[9].loadPaletteVariant(readResource(9, false), 0, readResource(10, false), 0, 2, 0, 2, 2);
                sprites2[9].setPalette(0);
                sprites2[2] = new Sprite();
                sprites2[2].load(readResource(2, false), 0);
                // Sprite 2's images are built only when its load flag is set. Its bounds are read
                // either way.
                if (loadedFlags[2]) {
                    sprites2[2].buildPalette(0, 0, -1, -1);
                    sprites2[2].buildImages();
                }
                sprites2[2].getBounds(bounds, 0, 0, 0, 0, 0, 0);
                // bounds hold 8-bit fixed-point values, so the difference is shifted down to
                // pixels: a span of 4096 gives 16. The subtraction binds before the shift.
                spriteWidth = (short) (bounds[2] - bounds[0] >> 8);
                spriteHeight = (short) (bounds[3] - bounds[1] >> 8);
                // This second call overwrites bounds with the result for index 1, so only
                // spriteWidth and spriteHeight keep the index-0 size.
                sprites2[2].getBounds(bounds, 1, 0, 0, 0, 0, 0);
                resetBonus();
                if (true) {
                    break;
                }
            case 22:
                if (sprites[0].isFinished()) {
                    // A negative bonusCount makes drawProgressBar draw nothing. After this block
                    // sprites is null, so drawLoadingScreen must not run again while
                    // backgroundImage is set.
                    bonusCount = -1;
                    loadStage("/s", true);
                    loadSpritePair(0, readResource(0, false), readResource(1, false));
                    resetBonus();
                    fillRow(blockX, 2);
                    helpOpen = false;
                    drawIcon(2);
                    fadeTimer = Integer.parseInt(getString(477));
                    for (int i = 0; i < 2; i++) {
                        // The intro sprites are released once the title assets are in place,
                        // freeing their images.
                        introSprites[i].release();
                        introSprites[i] = null;
                    }
                    introSprites = null;
                    sprites = null;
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
            if (!sprites[0].isFinished()) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                sprites[0].paint(screenGraphics);
                sprites[0].update();
                // The second intro effect is drawn only while the first is still running.
                if (!sprites[1].isFinished()) {
                    sprites[1].paint(screenGraphics);
                    sprites[1].update();
                }
            } else {
                drawProgressBar(screenGraphics, 130, bonusCount, 17);
            }
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
    }

    private static void updateState3() {
        Effect loader;
        int[] bounds2;
        bonusCount++;

        switch (gameState) {
            case 0:
                sprites2[0].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                drawAveragedRegion(screenGraphics, backgroundImage, 0, 198, 128, 13);
                smallFont.drawString(screenGraphics, getString(226), 64, 140, 17);
                break;
            case 1:
                saveOrLoad(true);
                appVersion = ((MIDlet) GLOFTwister.getInstance()).getAppProperty(appPropertyKey);
                loadSounds();
                loadStage("/d2", true);
                break;
            case 2:
                if (loadIndex < 22) {
                    if (sprites2[loadIndex] == null) {
                        if (loadIndex != 8) {
                            sprites2[loadIndex] = new Sprite();
                            sprites2[loadIndex].load(readResource(loadIndex, false), 0);
                            // Flagged sprites get every palette and image built now. The others
                            // are only parsed, and sprites 17 and 19 also get a companion sprite
                            // from the resource pair.
                            if (loadedFlags[loadIndex]) {
                                for (int i = 0; i < sprites2[loadIndex].paletteCount; i++) {
                                    sprites2[loadIndex].buildPalette(i, 0, -1, -1);
                                }
                                sprites2[loadIndex].buildImages();
                            } else if (loadIndex == 17) {
                                extraSpriteA = new Sprite();
                                extraSpriteA.loadWithPalette(readResource(16, false), 0, readResource(17, false), 0, 2);
                            } else if (loadIndex == 19) {
                                borderSprite = new Sprite();
                                borderSprite.loadWithPalette(readResource(18, false), 0, readResource(19, false), 0, 2);
                            }
                        }
                    }
                    loadIndex++;
                    // One sprite is loaded per call, and stepping gameState back repeats this case
                    // until loadIndex reaches 22. Index 8 is skipped, and slots that are already
                    // filled are kept.
                    gameState--;
                    if (true) {
                        return;
                    }
                }
                resetBonus();
                currentSprite = new Effect(sprites2[3], 0, 0, null);
                dialog = new Effect(sprites2[21], 0, 0, null);
                loadStage("/d3", true);
                break;
            case 3:
                if (loadIndex < 29) {
                    if (sprites2[loadIndex] == null) {
                        sprites2[loadIndex] = new Sprite();
                        // The /d3 stage holds sprites 22 to 28 as resources 0 to 6. This depends
                        // on loadIndex still being 22 from the previous case.
                        sprites2[loadIndex].load(readResource(loadIndex - 22, false), 0);
                        if (loadedFlags[loadIndex]) {
                            for (int i = 0; i < sprites2[loadIndex].paletteCount; i++) {
                                sprites2[loadIndex].buildPalette(i, 0, -1, -1);
                            }
                            sprites2[loadIndex].buildImages();
                        }
                    }
                    loadIndex++;
                    gameState--;
                    return;
                }
                resetBonus();
                loadStage("/d4", true);
                break;
            case 4:
                if (loadIndex < 30) {
                    if (sprites2[loadIndex] == null) {
                        sprites2[loadIndex] = new Sprite();
                        sprites2[loadIndex].load(readResource(loadIndex - 29, false), 0);
                        if (loadedFlags[loadIndex]) {
                            for (int i = 0; i < sprites2[loadIndex].paletteCount; i++) {
                                // Sprite 29 gets only palette 0 built, even when it has more.
                                if (loadIndex == 29) {
                                    if (i == 0) {
                                        sprites2[loadIndex].buildPalette(i, 0, -1, -1);
                                    }
                                } else {
                                    sprites2[loadIndex].buildPalette(i, 0, -1, -1);
                                }
                            }
                            sprites2[loadIndex].buildImages();
                        }
                    }
                    loadIndex++;
                    gameState--;
                    if (true) {
                        return;
                    }
                }
                resetBonus();
                elapsedTicks = 0;
                bannerVisible = false;
                bannerStopped = false;
                if (true) {
                    return;
                }
            case 5:
                stepPhase();
                // stepPhase advances elapsedTicks each call, and this case repeats until
                // elapsedTicks passes 3. The increment below then cancels the decrement so the
                // sequence moves on.
                gameState--;
                if (elapsedTicks > 3) {
                    loadStage("/d12", true);
                    loadIndex = 0;
                    gameState++;
                    if (true) {
                        return;
                    }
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
                if (true) {
                    return;
                }
            case 7:
                if (true) {
                    break;
                }
            case 8:
                if (true) {
                    break;
                }
            case 9:
                resetBonus();
                loadIndex = 0;
                if (true) {
                    return;
                }
            case 10:
                effectSprites = new Effect[2];
                for (int i = 0; i < 2; i++) {
                    // Even-numbered effects start at x 125 and odd ones at a random x, all 20
                    // pixels above the top edge.
                    if (i % 2 == 0) {
                        effectSprites[i] = new Effect(sprites2[14], 125, -20, null);
                    } else {
                        effectSprites[i] = new Effect(sprites2[14], randomInt(128), -20, null);
                    }
                    effectSprites[i].setAnimation(0);
                }
                bonusSprites = new Effect[1];
                for (int i = 0; i < 1; i++) {
                    bonusSprites[i] = new Effect(sprites2[15], 0, 0, null);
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
                loader = new Effect(sprites2[12], 0, 0, null);
                // moveCount is the width of the sprite 12 effect, converted to pixels.
                moveCount = Effect.toPixels((bounds2 = loader.getRect())[2] - bounds2[0]);
                // A bonusCount of -2 switches drawPlayfield from the progress bar to the blinking
                // prompt. The step then waits here until keyMask is non-zero.
                bonusCount = -2;
                if (keyMask == 0) {
                    gameState--;
                    if (true) {
                        return;
                    }
                }
                break;
            case 12:
                fillRow(levelData2, 1);
                drawIcon(2);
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
        // Four one-pixel lines each take a colour from colorPalette, so it needs at least four
        // entries.
        for (int j = 0; j < 4; j++) {
            graphics.setColor(colorPalette[j]);
            graphics.drawLine(13, y + j, 13 + i, y + j);
        }
    }

    private static void drawPlayfield(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        if (gameState >= 0) {
            drawProgressBar(graphics, 130, bonusCount, 63);
        }
        // While bonusCount is -2, loading is complete. The prompt blinks, showing for 5 of every
        // 10 frames, and placeTile runs every 20 frames until isLoaded reports true.
        if (bonusCount == -2) {
            if (!isLoaded()) {
                if (animFrame3 % 20 == 0) {
                    placeTile(0, -1);
                }
            }
            if (animFrame3 % 10 < 5) {
                // Palette 2 is selected only for this draw, then palette 0 is restored for other
                // users of sprite 9.
                sprites2[9].setPalette(2);
                sprites2[9].paintFrame(graphics, 0, 64, 133, 0, 0, 0);
                sprites2[9].setPalette(0);
                fontSmall.drawString(graphics, getString(71), 64, 130, 3);
            }
        }
    }

    private static void stepPhase() {
        switch (elapsedTicks) {
            case 0:
                startLevelLoad();
                break;
            case 1:
                loadStage("/d5", true);
                loadIndex = 30;
                break;
            case 2:
                if (loadIndex < 46) {
                    if (sprites2[loadIndex] == null) {
                        sprites2[loadIndex] = new Sprite();
                        // Sprites 30 to 45 come from /d5 resources 0 to 15. Decrementing
                        // elapsedTicks cancels the increment at the end, so this case repeats
                        // until all 16 are loaded.
                        sprites2[loadIndex].load(readResource(loadIndex - 30, false), 0);
                        if (loadedFlags[loadIndex]) {
                            for (int i = 0; i < sprites2[loadIndex].paletteCount; i++) {
                                sprites2[loadIndex].buildPalette(i, 0, -1, -1);
                            }
                            sprites2[loadIndex].buildImages();
                        }
                    }
                    loadIndex++;
                    elapsedTicks--;
                }
                break;
            case 3:
                // Sprite 35 is rebuilt with the palette that sprite 1 currently uses, so the two
                // are drawn with matching colours.
                int spriteLayer = sprites2[1].currentPalette;
                sprites2[35].releasePalette(sprites2[35].currentPalette);
                sprites2[35].buildPalette(spriteLayer, 0, -1, -1);
                sprites2[35].setPalette(spriteLayer);
                resetBonus();
                break;
            case 4:
                if (bannerVisible) {
                    // Both banner flags act as one-shot requests and are cleared after they are
                    // handled.
                    focusIndex2 = -1;
                    dialogPending = -1;
                    popState();
                    clearSprites();
                    sprites2[13].setPalette(0);
                    bannerVisible = false;
                }
                if (bannerStopped) {
                    startNewSlot();
                    bannerStopped = false;
                }
                focusIndex2 = -1;
                dialogPending = -1;
                break;
            default:
                break;
        }
        elapsedTicks++;
        bonusCount++;
    }

    private static void unloadLevelSprites() {
        // This range matches the one loaded in stepPhase. Resetting loadIndex to 30 lets a later
        // load start again from the first level sprite.
        loadIndex = 30;
        for (int i = loadIndex; i < 46; i++) {
            if (sprites2[i] != null) {
                sprites2[i].release();
                sprites2[i] = null;
            }
        }
        System.gc();
    }

    private static void loadSounds() {
        loadStage("/snd", true);
        for (int i = 0; i < 31; i++) {
            loadSoundFile(i);
        }
        prepareSound(14, 3);
        prepareSound(15, 3);
        prepareSound(16, 3);
        prepareSound(17, 3);
        prepareSound(18, 3);
        prepareSound(10, 3);
        prepareSound(11, 3);
        prepareSound(8, 3);
        prepareSound(7, 2);
        prepareSound(13, 2);
        prepareSound(4, 2);
        prepareSound(12, 2);
        prepareSound(-2, 2);
        prepareSound(9, 2);
        resetBonus();
    }

    private static String formatTime(int minutes, boolean hours) {
        // -1 means no value. Otherwise the input is split as seconds: 3725 gives "1:02:05" with
        // hours, and "62:05" without.
        if (minutes == -1) {
            return "0:00";
        }
        int i = 0;
        String s = "";
        if (hours) {
            i = minutes / 3600;
            minutes -= i * 3600;
        }
        int j = minutes / 60;
        int k = minutes % 60;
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

    private static int drawMenuItem(int y, int labelId, String rightText) {
        int i = 1;
        String leftText = getString(labelId);
        String rightValue = rightText;
        smallFont.measure(leftText);
        int leftWidth = Sprite.lastWidth;
        smallFont.measure(rightValue);
        int rightWidth = Sprite.lastWidth;
        int savedMode = smallFont.spacing;
        smallFont.spacing = 5;
        // 108 is the span between the left text at x 10 and the right-aligned value at x 118. When
        // both don't fit, the item takes two rows, and the return value of 2 tells the caller to
        // advance further.
        if (leftWidth + rightWidth >= 108) {
            if (leftWidth >= 81) {
                // A long label is wrapped to 81 pixels and starts 10 pixels higher. This keeps its
                // last line level with the value.
                short[] wrapped = smallFont.wrapText(leftText, 81);
                smallFont.spacing = 3;
                smallFont.drawWrapped(screenGraphics, leftText, wrapped, 10, y - 10, 0, -1, 20);
                smallFont.drawString(screenGraphics, rightValue, 118, y, 24);
            } else {
                smallFont.drawString(screenGraphics, leftText, 10, y, 20);
                smallFont.drawString(screenGraphics, rightValue, 118, y + 10, 24);
            }
            i++;
        } else {
            smallFont.drawString(screenGraphics, leftText, 10, y, 20);
            smallFont.drawString(screenGraphics, rightValue, 118, y, 24);
        }
        // The font spacing is shared, so it is restored for later callers.
        smallFont.spacing = savedMode;
        return i;
    }

    private static void drawLabeledRow(int y, int labelId, String rightText) {
        smallFont.drawString(screenGraphics, getString(labelId), 10, y, 20);
        smallFont.drawString(screenGraphics, rightText, 118, y, 24);
    }

    private static void drawValueRow(int x, int y, int valueId, String rightText) {
        smallFont.drawString(screenGraphics, getString(valueId), 10 + x, y, 20);
        smallFont.drawString(screenGraphics, rightText, 118, y, 24);
    }

    private static void drawLabel(int y, int labelId) {
        smallFont.drawString(screenGraphics, getString(labelId), 10, y, 20);
    }

    private static void drawResultScreen() {
        switch (selectedIndex) {
            case 0:
                drawLabeledRow(31, 80, formatTime(counterA, true));
                try {
                    // writeDigits fills helpText and returns the digit count. If decoding fails,
                    // the row is not drawn, and the following rows in the same try block are
                    // skipped too.
                    drawLabeledRow(41, 81, (new String(helpText, 0, writeDigits(counterG, 10, -1), "iso8859-1")));
                    drawLabeledRow(51, 82, (new String(helpText, 0, writeDigits(bestMoves, 10, -1), "iso8859-1")));
                    drawLabeledRow(61, 83, (new String(helpText, 0, writeDigits(counterC, 10, -1), "iso8859-1")));
                    drawLabeledRow(71, 84, (new String(helpText, 0, writeDigits(counterD, 10, -1), "iso8859-1")));
                    drawLabeledRow(81, 85, (new String(helpText, 0, writeDigits(bestRound, 10, -1), "iso8859-1")));
                    drawLabeledRow(91, 86, (new String(helpText, 0, writeDigits(bestCombo, 10, -1), "iso8859-1")));
                    drawLabeledRow(101, 87, (new String(helpText, 0, writeDigits(counterM, 10, -1), "iso8859-1")));
                    drawLabeledRow(111, 88, (new String(helpText, 0, writeDigits(counterN, 10, -1), "iso8859-1")));
                    drawLabeledRow(121, 89, (new String(helpText, 0, writeDigits(ammoBonus, 10, -1), "iso8859-1")));
                } catch (Exception e) {
                }
                break;
            case 1:
                drawLabel(33, 90);
                try {
                    drawValueRow(0, 43, 91, (new String(helpText, 0, writeDigits(counterB, 10, -1), "iso8859-1")));
                } catch (Exception e) {
                }
                for (int i = 0; i < 6; i++) {
                    // This lays six entries out as two columns of three rows. Icons sit at x 15 or
                    // 79, counts are right-aligned at x 54 or 118, and rows are at y 63, 82 and
                    // 101.
                    int x = i % 2 * 128 / 2 + 15;
                    int x2 = (i % 2 + 1) * 128 / 2 - 10;
                    int y = 63 + (i >> 1) * 19;
                    // Sprites 40 to 45 are level sprites that unloadLevelSprites releases, so this
                    // page needs them to be loaded.
                    sprites2[40 + i].paintFrame(screenGraphics, 0, x, y, 0, 0, 0);
                    try {
                        smallFont.drawString(screenGraphics, (new String(helpText, 0, writeDigits(boardCounts[i], 10, -1), "iso8859-1")), x2, y, 10);
                    } catch (Exception e) {
                    }
                }
                try {
                    drawLabeledRow(120, 92, (new String(helpText, 0, writeDigits(bestRun, 10, -1), "iso8859-1")));
                } catch (Exception e) {
                }
                break;
            case 2:
                drawLabel(36, 3);
                drawLabeledRow(46, 99, formatMoney(bestScore));
                drawLabel(66, 2);
                drawLabeledRow(76, 99, formatMoney(bestTime));
                break;
            default:
                break;
        }
    }

}
