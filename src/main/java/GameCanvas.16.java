import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every screen shares one set of state, and methods read and write it
 * directly.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  public static final int[] palette;
  public static final boolean[] achievementUnlocked;
  public static final int[] achievementOrder;
  public static int linesPerPage;
  public static int cursorBlink;
  public static int cellCount;
  public static Image backgroundImage;
  public static Graphics screenGraphics;
  public static int gameState;
  public static int[] blockY;
  public static int[] menuItems;
  public static int[] cellUnits;
  public static byte[] fileBuffer;
  public static int[][] levelData;
  public static int stackDepth;
  public static int menuIndex;
  public static int cursorIndex;
  public static boolean[] loadedFlags;
  public static short boardWidth;
  public static short spriteHeight;
  public static Animation[] sprites;
  public static Animation currentSprite;
  public static Animation dialog;
  public static int languageIndex;
  public static int moveCount;
  public static int bonusCount;
  public static int loadIndex;
  public static SpriteSheet backgroundLayer;
  public static SpriteSheet activeRenderer;
  public static SpriteSheet characterLayer;
  public static SpriteSheet overlayLayer;
  public static int elapsedTicks;
  public static boolean bannerVisible;
  public static boolean bannerStopped;
  public static int keyHold;
  public static int pendingAction;
  public static int selectedIndex;
  public static int bonusStage;
  public static int currentDifficulty;
  public static int currentLevel;
  public static boolean boardReady;
  public static boolean exitPending;
  public static int[] bounds;
  public static int idleTicks;
  public static int animStep;
  public static int animCounter;
  public static int bonusD;
  public static int pendingExperience;
  public static String pendingText;
  public static int mode2;
  public static int comboCount;
  public static boolean hasSprites;
  public static boolean flagX;
  public static SpriteSheet[] spriteSheets;
  private static int offsetX;
  private static int offsetY;
  public static int keyMask;
  public static byte[] helpText;
  public static final byte[] digitChars;
  public static final byte[] separators;
  public static boolean finished;
  /**
   * textScrollX, bottomBarX, scrollX, scrollStep and scrollVelocity carry 8 fractional bits.
   */
  public static int textScrollX;
  public static int bgOffsetX;
  public static int bottomBarX;
  public static int scrollX;
  public static int scrollStep;
  public static int scrollVelocity;
  public static String menuText;
  public static int pageIndex;
  public static int itemCount;
  public static int pendingMode;
  public static int[] lineWidths;
  public static int dialogStep;
  private static int[] previewPixels;
  private static int thumbWidth;
  private static int thumbHeight;
  private static int previewWidth;
  private static int previewHeight;
  /**
   * Used as the x position when the preview is drawn.
   */
  private static int previewOffsetY;
  private static boolean previewDrawn;
  public static int[] scratchPixels;
  public static int dialogPending;
  public static int focusIndex2;
  public static SpriteSheet titleSprite;
  public static SpriteSheet smallFont;
  public static SpriteSheet buttonFont;
  public static SpriteSheet[] sprites2;
  public static SpriteSheet extraSpriteA;

  // Writes a rotated copy of src into dst; pixels falling outside src get fillColor.
  // With grayscale set, magenta key pixels stay transparent and the rest turn grey.
  private static void fx(int[] dst, int width, int height, int dstStride, int[] src, int srcStride, int angle, int fillColor, boolean smooth, boolean grayscale)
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
          color = src[col];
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
   * Formats i with writeDigits and adds a dollar sign. Languages 0, 4 and 5 put it before the
   * number; 1-3, 6 and 7 put it after, with a space. Any other index returns an empty string.
   */
  private static String getCommaSeperatedSring(int i)
  {
    String s = "";
    String s1 = "";

    try
    {
      // If the conversion throws, s1 stays empty and only the sign is returned.
      int len = writeDigits(i, 10, -1);
      s1 = new String(helpText, 0, len, "iso8859-1");
    }
    catch(Exception _ex) { }
    switch(languageIndex)
    {
    case 0:
      s = "$" + s1;
      break;
    case 1:
      s = s1 + " $";
      break;
    case 2:
      s = s1 + " $";
      break;
    case 3:
      s = s1 + " $";
      break;
    case 4:
      s = "$" + s1;
      break;
    case 5:
      s = "$" + s1;
      break;
    case 6:
      s = s1 + " $";
      break;
    case 7:
      s = s1 + " $";
      break;
    }
    return s;
  }

  /**
   * Language 2 puts a space before the colon.
   */
  private static String getLabelSeparator()
  {
    String s = "";
    if(languageIndex == 2)
      s = " :";
    else
      s = ":";
    return s;
  }

  // Writes n into helpText with the current language's thousands separator; returns the length written
  private static int writeDigits(int n, int base, int digits)
  {
    // When digits is given, no separators are written, the number is zero-padded to that width and
    // higher digits are dropped. base must not exceed digitChars.length, and helpText must hold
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
    // Fills helpText right to left, starting at digits-1+separatorCount. After every third digit
    // from the right, while a digit remains, a separator goes in the slot to its left.
    for(int pos = digits; pos != 0; pos--)
    {
      helpText[pos - 1 + shift] = digitChars[n % base];
      if((digits - pos + 1) % 3 == 0 && pos > 1 && shift > 0)
        helpText[--shift + (pos - 1)] = separators[languageIndex];
      n /= base;
    }

    return digits + separatorCount;
  }

  /**
   * Handled states are 0, 1, 3, 4 and 5. States 0 and 1 rebuild the preview pixel arrays, so
   * garbage collection runs before those allocations.
   */
  private static void setScreenState(int nextState)
  {
    System.gc();
    if(nextState == 0)
    {
      initTitleBackground();
      previewDrawn = false;
    }
    if(nextState == 1)
    {
      initLevelBackground();
      previewDrawn = false;
    }
    currentSprite.setPhase(0);

    clearSprites();
    hasSprites = false;
    sprites2[13].setState(1);
    dialogStep = 0;

    pendingMode = nextState;
    finished = false;
    // menuText strings come in pairs per level: 424 + 2*level for state 0 and the next index for
    // state 1. Level 2 uses 428 and 429.
    if(nextState == 0)
      menuText = getStringAt(424 + (currentLevel << 1));
    else
    if(nextState == 1)
      menuText = getStringAt(424 + ((currentLevel << 1) + 1));
    else
    if(nextState == 3)
      menuText = getStringAt(166);
    else
    if(nextState == 4)
    {
      menuText = getStringAt(167);
      // Cleared before the height check below, so state 4 never takes the 118 height.
      currentDifficulty = 0;
      showMainMenu();
      startTimer(20);
    }
    else
    if(nextState == 5)
      menuText = "";
    textScrollX = 0;
    int slideWidth = 0;
    scrollStep = 0;
    int width = offsetX;
    int height = offsetY + 5;

    if(pendingMode == 3 || pendingMode == 4 || pendingMode == 0 || pendingMode == 1)
    {
      width = boardWidth;
      height = spriteHeight + 5;
    }
    if(pendingMode == 5 || pendingMode == 1 || pendingMode == 4 || pendingMode == 3)
      slideWidth = width;
    if(currentDifficulty == 2)
      height = 118;
    int dx = width - 2;
    if(pendingMode == 0 || pendingMode == 1 || pendingMode == 3 || pendingMode == 4)
      bgOffsetX = 0;
    else
      bgOffsetX = boardWidth;
    // Positions are in 1/256 pixels. The panel starts one slideWidth to the left, and scrollStep
    // brings it to 0 in about 11 updates.
    bottomBarX = -slideWidth << 8;
    scrollStep = (slideWidth << 8) / 11;
    scrollX = -55 << 8;
    scrollVelocity = 1326;
    byte abyte0[] = null;
    try
    {
      abyte0 = menuText.getBytes("iso8859-1");
    }
    catch(Exception _ex) { }
    smallFont.lineSpacing = 2;
    int lineStep = (smallFont.metrics[0] & 0xff) + smallFont.lineSpacing;
    cursorBlink = 5 * lineStep;
    // Space below the panel is capped at 55 once it exceeds 57, less 7, then divided into lines.
    // For example, height 118 leaves 42, then 35, which is 3 lines at a lineStep of 10.
    linesPerPage = 160 - height <= 57 ? 160 - height : 55;
    linesPerPage = linesPerPage - 7;
    linesPerPage = linesPerPage / lineStep + 0;
    // Sized from the previous wrap result, so SpriteSheet.lineBreaks must already be set.
    lineWidths = new int[SpriteSheet.lineBreaks.length];
    for(int i = 0; i < SpriteSheet.lineBreaks.length; i++)
    {
      if(i % 4 < linesPerPage)
        lineWidths[i] = 108;
      else
        lineWidths[i] = 108 - dx;
    }

    SpriteSheet.lineBreaks = smallFont.wrapText(abyte0, lineWidths);
    pageIndex = 0;
    // lineBreaks[0] is the line count, and pages hold four lines, so 9 lines give 3 pages and 8
    // give 2.
    itemCount = SpriteSheet.lineBreaks[0] / 4 + 1;
    if(SpriteSheet.lineBreaks[0] % 4 == 0)
      itemCount--;
    focusIndex2 = -1;
    dialogPending = -1;
    drawIcon(22);
  }

  private static void initTitleBackground()
  {
    screenGraphics.setClip(0, 0, 128, 160);
    // The magenta fill marks unpainted pixels as the key, so the grayscale rotation leaves them
    // transparent.
    screenGraphics.setColor(0xFF00FF);
    screenGraphics.fillRect(0, 0, 128, 160);
    bounds = new int[4];
    sprites2[4].getBounds(bounds, 0, 0, 0, 0, 0, 0);
    // Bounds are in 1/256 pixels.
    previewWidth = bounds[2] - bounds[0] >> 8;
    previewHeight = bounds[3] - bounds[1] >> 8;
    sprites2[4].paint(screenGraphics, 0, 0, 0, 0, 0, 0);
    spriteSheets[1].paint(screenGraphics, 1, 0, 0, 0, 0, 0);
    previewPixels = new int[previewHeight * previewWidth];
    int[] ai = new int[previewHeight * previewWidth];

    // Starts one preview width off-screen so drawing slides it in.
    previewOffsetY = -previewWidth;
    // Reads back what was just painted, so screenGraphics must draw into backgroundImage.
    backgroundImage.getRGB(ai, 0, previewWidth, 0, 0, previewWidth, previewHeight);
    // The fill value has a zero top byte, so pixels rotated in from outside are transparent when
    // drawn with alpha.
    fx(previewPixels, previewWidth, previewHeight, previewWidth, ai, previewWidth, 382727, 16777215, true, true);
  }

  private static void initLevelBackground()
  {
    screenGraphics.setClip(0, 0, 128, 160);
    screenGraphics.setColor(0xFF00FF);
    screenGraphics.fillRect(0, 0, 128, 160);
    bounds = new int[4];
    // The item number is pendingAction minus 65 and names the resource "/i" plus that number.
    selectedIndex = pendingAction - 65;
    loadItemSprite((new StringBuffer()).append("/i").append(selectedIndex).toString(), false);
    SpriteSheet item = new SpriteSheet();
    item.setData(getSprite(0, false), 0);
    finishLoading();
    item.getBounds(bounds, 0, 0, 0, 0, 0, 0);
    previewWidth = bounds[2] - bounds[0] >> 8;
    previewHeight = bounds[3] - bounds[1] >> 8;
    // The thumbnail is a third of the size: 90x60 gives 30x20.
    thumbWidth = previewWidth / 3;
    thumbHeight = previewHeight / 3;
    item.paint(screenGraphics, 0, previewWidth >> 1, 0, 0, 0, 0);
    previewPixels = new int[thumbHeight * thumbWidth];
    scratchPixels = new int[previewHeight * previewWidth];
    previewOffsetY = -previewWidth;
    backgroundImage.getRGB(scratchPixels, 0, previewWidth, 0, 0, previewWidth, previewHeight);
    scaleImage(previewPixels, thumbWidth, thumbHeight, thumbWidth, scratchPixels, previewWidth, previewHeight, previewWidth, true);
    // Released right after scaling; only the thumbnail is kept.
    scratchPixels = null;
  }

  private static void updateScreen()
  {
    System.gc();
    // 384 in 1/256 units reveals one and a half characters per update.
    textScrollX += 384;
    // Keys are read only once gameState passes 11; before that the panel slides in.
    if(gameState > 11)
    {
      // Jumps to the last page and finishes, except in state 5, where the key returns to the main
      // menu.
      if((keyMask & 0x8000) != 0 && !finished)
      {
        if(pendingMode != 5)
        {
          textScrollX = 0;
          pageIndex = itemCount - 1;
          finished = true;
          if(pendingMode == 1)
          {
            boardReady = true;
            dialog.setPhase(1);
          }
        } else
        {
          showMainMenu();
          handleCommand(58);
          clearSprites();
          sprites2[13].setState(0);
        }
      } else
      if((keyMask & 0x14020) != 0 && !finished || (keyMask & 0x900) != 0 && !finished && pendingMode != 5 && pageIndex != itemCount - 1)
      {
        if(pendingMode != 5)
        {
          int pageLength;
          if(itemCount == 1)
            pageLength = menuText.length();
          else
          if(SpriteSheet.lineBreaks[0] < (pageIndex + 1) * 4)
            pageLength = menuText.length() - SpriteSheet.lineBreaks[(pageIndex * 4) * 2 - 1];
          else
            pageLength = SpriteSheet.lineBreaks[((pageIndex + 1) * 4) * 2 - 1];
          // first press reveals the whole page, the next one turns it
          if(textScrollX >> 8 < pageLength)
          {
            textScrollX = menuText.length() << 8;
          } else
          {
            textScrollX = 0;
            pageIndex++;
            if(pageIndex == itemCount && (keyMask & 0x900) == 0)
            {
              finished = true;
              if(pendingMode == 1)
              {
                boardReady = true;
                dialog.setPhase(1);
              }
            }
          }
        } else
        {
          finished = true;
        }
        dialogPending = -1;
      }
    } else
    {
      bottomBarX += scrollStep;
      if(bottomBarX > 0)
      {
        bottomBarX = 0;
        drawTextPanel(screenGraphics);
      } else
      {
        dialogPending = -1;
      }
      scrollX += scrollVelocity;
    }
    if(finished)
    {
      sprites2[13].setState(0);
      focusIndex2 = -1;
      dialogPending = -1;
      if(pendingMode == 0)
      {
        // For example, level 2 gives 15.
        bonusStage = currentLevel * 8 - 1;
        resetScreen();
        drawIcon(24);
        elapsedTicks = 0;
        bonusCount = 0;
        bannerVisible = false;
        bannerStopped = true;
        focusIndex2 = -1;
      } else
      if(pendingMode == 1)
      {
        if(!boardReady)
        {
          keyHold = 1;
          keyMask = 0;
          boardReady = true;
          dialog.setPhase(0);
          setLastKey(21);
          drawIcon(4);
        }
      } else
      if(pendingMode == 3)
      {
        flagX = false;
        saveOrLoad(true);
        startLevel();
      } else
      if(pendingMode == 4)
      {
        resetScreen();
        exitPending = false;
        if(GameSettings.returnToMenu)
        {
          drawIcon(2);
          changeMenu(menuItems);
        } else
        {
          exitPending = false;
          saveOrLoad(true);
          clearSprites();
          // Pops every state until the stack is empty.
          while(stackDepth >= 0)
            popState();
        }
      } else
      if(pendingMode == 5)
      {
        setScreenState(0);
      }
    }
    // Runs on every update, whether or not the screen finished.
    finishUpdate();
  }

  private static void drawMenu(Graphics g)
  {
    // The static layer is painted into the back buffer once. Setting focusIndex2 or dialogPending
    // to -1 forces a repaint.
    if(focusIndex2 != 0)
    {
      focusIndex2 = 0;
      sprites2[1].paint(screenGraphics, 0, 0, 0, 0, 0, 0);
      if(pendingMode >= 0 && pendingMode <= 4)
      {
        drawCursor(screenGraphics, 4, cursorBlink);
      } else
      if(pendingMode == 5)
      {
        sprites2[6].paint(screenGraphics, 4, 64, 80, 0, 0, 0);
        sprites2[7].paint(screenGraphics, 4, 64, 80, 0, 0, 0);
        String levelEntry = getStringAt(142 + currentLevel);
        // The level entry must contain a comma; only the text before it is shown.
        String levelName = levelEntry.substring(0, levelEntry.indexOf(','));
        String heading = getStringAt(479) + getLabelSeparator();
        System.out.println("topText" + heading);
        titleSprite.drawText(screenGraphics, heading, 3, -1, 20);
        titleSprite.setText(heading);
        if(currentLevel == 1)
          buttonFont.drawText(screenGraphics, levelName, 3, -1 + SpriteSheet.lineHeight + 1 - 1, 20);
        else
          buttonFont.drawText(screenGraphics, levelName, 3, -1 + SpriteSheet.lineHeight + 1, 20);
        bounds = new int[4];
        spriteSheets[2].getBounds(bounds, 2, 0, 0, 0, 0, 0);
        int headerHeight = (bounds[3] - bounds[1] >> 8) + 2;
        // each measureText call leaves the wrapped line count in SpriteSheet.lineBreaks[0]
        String line1 = getStringAt(440 + currentLevel * 3);
        buttonFont.measureText(line1, 68);
        int offset2 = 2 + SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * buttonFont.lineSpacing;
        String line2 = getStringAt(440 + currentLevel * 3 + 1);
        titleSprite.measureText(line2, 68);
        int offset3 = offset2 + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * titleSprite.lineSpacing + 2);
        String line3 = getStringAt(464);
        buttonFont.measureText(line3, 68);
        int offset4 = offset3 + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * buttonFont.lineSpacing);
        String line4 = getStringAt(440 + currentLevel * 3 + 2);
        titleSprite.measureText(line4, 68);
        int offset5 = offset4 + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * titleSprite.lineSpacing + 2);
        String line5 = getStringAt(465);
        buttonFont.measureText(line5, 68);
        int iconY = offset5 + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * buttonFont.lineSpacing + 3);
        int[] iconBounds = new int[4];
        extraSpriteA.getBounds(iconBounds, 0, 0, 0, 0, 0, 0);
        int iconHeight = iconBounds[3] - iconBounds[1] >> 8;
        int boxHeight = iconY + (iconHeight + 2);
        // Centres the box on 82 plus half the header height. For example, header 20 and box 60
        // give boxY 62.
        int boxY = 82 + (headerHeight >> 1) - (boxHeight >> 1);
        drawFrame(screenGraphics, 48, boxY, 80, boxHeight);

        // Measured again to get each layout for drawing; the pass above only summed heights.
        short layout[] = buttonFont.measureText(line1, 68);
        buttonFont.drawMeasured(screenGraphics, line1, layout, 48+4, boxY+2, 0, -1, 20);
        layout = titleSprite.measureText(line2, 68);
        titleSprite.drawMeasured(screenGraphics, line2, layout, 48+4, boxY + offset2 + 1, 0, -1, 20);
        layout = buttonFont.measureText(line3, 68);
        buttonFont.drawMeasured(screenGraphics, line3, layout, 48+4, boxY + offset3, 0, -1, 20);
        layout = titleSprite.measureText(line4, 68);
        titleSprite.drawMeasured(screenGraphics, line4, layout, 48+4, boxY + offset4 + 1, 0, -1, 20);
        layout = buttonFont.measureText(line5, 68);
        buttonFont.drawMeasured(screenGraphics, line5, layout, 48+4, boxY + offset5, 0, -1, 20);
        // Must parse as an integer, or NumberFormatException is thrown.
        int ratingFrame = Integer.parseInt(getStringAt(466 + currentLevel));
        extraSpriteA.paint(screenGraphics, 0, 48+4, boxY + iconY, 0, 0, 0);
        for(int i = 0; i <= ratingFrame; i++)
          extraSpriteA.paint(screenGraphics, i, 48+4, boxY + iconY, 0, 0, 0);
      }
      if(pendingMode == 0)
        drawTextPanel(screenGraphics);
    }
    if(dialogPending != 0)
    {
      g.drawImage(backgroundImage, 0, 0, 20);
      paintDialogStep(g);
      if(bottomBarX < 0 && pendingMode != 0)
        drawTextPanel(g);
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
      paintMenuItems(g);
  }

  private static void drawPreview(Graphics g)
  {
    // Slides the preview 10 pixels per frame from its off-screen start until it passes 64 -
    // previewHeight - 10.
    if(previewOffsetY < 64 - previewHeight - 10)
      previewOffsetY += 10;
    sprites2[5].paint(g, 0, previewOffsetY + 22, 110, 0, 0, 0);
    g.drawRGB(previewPixels, 0, thumbWidth, previewOffsetY + 22 - (thumbHeight >> 1), 110, thumbWidth, thumbHeight, true);
  }

  private static void drawScene(Graphics g)
  {
    System.out.println((new StringBuffer()).append("m_imageHeight = ").append(previewHeight).toString());
    if(previewOffsetY < 64 - previewHeight - 10)
      previewOffsetY += 10;
    // The animation plays on the frame graphics until done, then is painted once into the back
    // buffer so it stays without redrawing. setScreenState resets previewDrawn for states 0 and 1.
    if(!previewDrawn)
    {
      currentSprite.paint(g);
      if(!currentSprite.isDone())
      {
        currentSprite.advance();
      } else
      {
        currentSprite.paint(screenGraphics);
        previewDrawn = true;
      }
    }
    g.drawRGB(previewPixels, 0, previewWidth, previewOffsetY + 0, 80, previewWidth, previewHeight, true);
    sprites2[4].paint(g, 1, previewOffsetY + 0, 80, 0, 0, 0);
  }
}
