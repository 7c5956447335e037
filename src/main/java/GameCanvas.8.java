import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. All state is static and is drawn into the 128x160 back buffer or
 * straight onto the screen. Cells are always indexed as col + row * 7, even on boards smaller than
 * 7x7, and each cell is 16 pixels square.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Horizontal pixel positions of the five indicator slots drawn by drawIndicators, one entry per
   * slot.
   */
  public static final int[] slotX =
  {
    15, 26, 36, 46, 55
  };
  public static final int[] valueTable;
  public static final boolean[] modeHasMeter;
  public static int stateValue;
  public static int spareValue;
  public static Image backBuffer;
  public static Graphics bufferGraphics;
  public static int tick;
  public static int inputValue;
  public static int[] rowData;
  public static int[] colData;
  public static int[] cellData;
  public static int[] cellFlags;
  public static int[] effectX;
  public static int[] effectY;
  public static int[] effectType;
  public static int[] effectTime;
  public static int[] particleX;
  public static int[] particleY;
  public static int[] particleDx;
  public static int[][] effectTable;
  public static int[] particleDy;
  public static int particleCount;
  public static int bonusValue;
  public static Sprite extraSprite;
  public static int layoutId;
  public static int auxCounter;
  public static int auxIndex;
  public static int auxTimer;
  public static int auxOffset;
  public static int auxState;
  public static int auxLimit;
  public static int[] colOffset;
  public static int[] rowOffset;
  public static int boardCols;
  public static int boardRows;
  public static int[] cellType;
  public static int[] cellMarker;
  public static byte[] cellBackground;
  public static int[] drawnType;
  public static int[] cellDrawState;
  public static int[] gemX;
  public static int[] gemY;
  public static int[] startX;
  public static int[] startY;
  public static int cursorCol;
  public static int cursorRow;
  public static int[] indicatorState;
  public static int[] indicatorTimer;
  public static int[] indicatorFrame;
  public static int boardX;
  public static int boardY;
  public static int cycleCount;
  public static int gameState;
  public static int gameMode;
  public static int heldCell;
  public static int lastHudValue;
  public static int scoreValue;
  public static int targetCount;
  public static int shownCount;
  public static int totalCount;
  public static int targetGem;
  public static int goalCount;
  public static int collectedShown;
  public static int barFrame;
  public static boolean warningActive;
  public static int swapTimer;
  public static int swapFrom;
  public static int swapTo;
  public static boolean swapHorizontal;
  public static int meterValue;
  public static int meterMax;
  public static int blinkType;
  public static int blinkReplacement;
  public static boolean boardHidden;
  public static int cursorPixelX;
  public static int cursorPixelY;
  public static int cursorAnim;
  public static int meterPermille;
  public static int[] cycleTypes;
  public static int[] gemGoal;
  public static int bonusPoints;
  public static int cachedValue;
  public static Sprite boardImage;
  public static boolean highlightEnabled;
  public static Sprite[] overlaySprites;
  public static int activeSlot;
  public static int fullRedraw;
  public static Sprite smallFont;
  public static Sprite hudFont;
  public static Sprite[] sprites;

  // Sets the start offsets of the 7x7 cells for the given drop-in pattern.
  private static void initDropPositions(int pattern)
  {
    // Offsets are relative to the board origin, so the default case is each cell's final resting
    // place. Odd patterns other than 23 also fall through to the default.
    switch (pattern)
    {
    case 0:
      for (int cell = 0; cell < 49; cell++)
      {
        startX[cell] = randomInt(432) - 160;
        startY[cell] = randomInt(432) - 160;
      }
      break;
    case 2:
      for (int cell = 0; cell < 49; cell++)
      {
        // Places every cell on one diagonal line through the centre cell, with cell 24 at (48,
        // 48). Cell 0 starts at -336 and cell 48 at 432.
        startX[cell] = (cell - 24) * 16 + 48;
        startY[cell] = (cell - 24) * 16 + 48;
      }
      break;
    case 4:
      for (int cell = 0; cell < 49; cell++)
      {
        // Every gem starts stacked on the centre cell, 3 * 16 = 48.
        startX[cell] = 48;
        startY[cell] = 48;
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
          startX[cell] = (col - row + 7 - 1) * 16 / 2;
          startY[cell] = (row - col + 7 - 1) * 16 / 2;
        }
      }
      break;
    case 8:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          startX[cell] = (col + row) * 16 / 2;
          startY[cell] = (col + row) * 16 / 2;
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
          startX[cell] = col * 16 * 2 - 48;
          startY[cell] = row * 16 * 2 - 48;
        }
      }
      break;
    case 12:
      for (int cell = 0; cell < 49; cell++)
      {
        startX[cell] = randomInt(96);
        startY[cell] = randomInt(96);
      }
      break;
    case 14:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          startX[cell] = col * 16;
          startY[cell] = 48;
        }
      }
      break;
    case 16:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          startX[cell] = 48;
          startY[cell] = row * 16;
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
          startX[cell] = col * 16 + 128;
          startY[cell] = row * 16;
        }
      }
      break;
    case 20:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          startX[cell] = col * 16 - 128;
          startY[cell] = row * 16;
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
          startX[cell] = (6 - row) * 16;
          startY[cell] = col * 16;
        }
      }
      break;
    case 23:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          startX[cell] = (6 - col) * 16;
          startY[cell] = (6 - row) * 16;
        }
      }
      break;
    case 24:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          startX[cell] = row * 16;
          startY[cell] = (6 - col) * 16;
        }
      }
      break;
    default:
      for (int row = 0; row < 7; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          int cell = col + row * 7;
          startX[cell] = col * 16;
          startY[cell] = row * 16;
        }
      }
      break;
    }
  }

  private static void drawBoardCells()
  {
    int row = 0;
    int y = boardY;
    while (row < boardRows)
    {
      int col = 0;
      int x = boardX;
      while (col < boardCols)
      {
        int cell = col + row * 7;
        if (cellType[cell] == 26)
        {
          // A type-26 cell shows its marker sprite only for markers 0 to 4. Any other marker gets
          // overlay frame 1 instead of a background.
          if (cellMarker[cell] >= 0 && cellMarker[cell] < 5)
          {
            drawCellBackground(bufferGraphics, cell, x, y);
            sprites[34].drawFrame(bufferGraphics, cellMarker[cell], x + 8, y + 8, 0, 0, 0);
          }
          if (cellMarker[cell] < 0 || cellMarker[cell] >= 5)
          {
            overlaySprites[0].drawFrame(bufferGraphics, 1, x, y, 0, 0, 0);
          }
        }
        else if (gameState != 35 || (cellType[cell] & 0x8000) == 0)
        {
          drawCellBackground(bufferGraphics, cell, x, y);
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
    boardX = 64 - boardCols * 16 / 2;
    // Example: 7 rows gives 85 - 56 = 29, and 7 columns gives 64 - 56 = 8. This must be set before
    // prepareBoard and before any cell is drawn.
    boardY = 85 - boardRows * 16 / 2;
    prepareBoard();
    if (gameMode == 5)
    {
      if (boardImage != null)
      {
        int width = boardCols * 16;
        int height = boardRows * 16;
        // 64 - width / 2 equals boardX, so the picture lines up with the cells. The three
        // rectangles frame it 1 to 3 pixels outside the board.
        boardImage.drawFrame(bufferGraphics, 0, 64 - width / 2, 85 - height / 2, 0, 0, 0);
        bufferGraphics.setColor(10371440);
        bufferGraphics.drawRect(boardX - 1, boardY - 1, width + 1, height + 1);
        bufferGraphics.drawRect(boardX - 2, boardY - 2, width + 3, height + 3);
        bufferGraphics.setColor(16777215);
        bufferGraphics.drawRect(boardX - 3, boardY - 3, width + 5, height + 5);
      }
      int row = 0;
      int y = boardY;
      while (row < boardRows)
      {
        int col = 0;
        int x = boardX;
        while (col < boardCols)
        {
          int frame = (cellType[col + row * 7] & 0x8000) != 0 ? 11 : 0;
          // Cells flagged 0x8000 are left undrawn when a board picture exists, so the picture
          // shows through them.
          if (boardImage == null || frame != 11)
          {
            sprites[35].drawFrame(bufferGraphics, frame, x, y, 0, 0, 0);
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
    while (row < boardRows)
    {
      int col = 0;
      int cell = rowStart;
      while (col < boardCols)
      {
        if (gemX[cell] == colOffset[col] && gemY[cell] == rowOffset[row] && drawnType[cell] == cellType[cell])
        {
          if (cellDrawState[cell] == 2)
          {
            int x = boardX + colOffset[col] + 8;
            int y = boardY + rowOffset[row] + 8;
            if (cellType[cell] == 26 && cellMarker[cell] >= 0 && cellMarker[cell] < 5)
            {
              sprites[34].drawFrame(bufferGraphics, cellMarker[cell], x, y, 0, 0, 0);
            }
            // The held gem and gems flagged 0x1000 are never baked in, because they are redrawn
            // every frame.
            if (cell != heldCell && (cellType[cell] & 0x1000) == 0)
            {
              drawGem(graphics, cellType[cell], x, y, false);
              cellDrawState[cell] = 1;
            }
          }
        }
        else if (cellDrawState[cell] == 1 && cellType[cell] != 26)
        {
          drawCellBackground(graphics, cell, boardX + colOffset[col], boardY + rowOffset[row]);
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
    updateMovedCells(bufferGraphics);
    graphics.drawImage(backBuffer, 0, 0, 0);
    drawGems(graphics);
    highlightEnabled = true;
    drawSelection(graphics);
    fullRedraw = 0;
  }

  private static void paintGame(Graphics graphics)
  {
    // A full redraw rebuilds the board background. Setting indicatorFrame to -1 forces
    // drawIndicators to repaint every slot.
    if (fullRedraw != 0)
    {
      drawBoardBackground();
      activeSlot = -1;
      for (int slot = 0; slot < 5; slot++)
      {
        indicatorTimer[slot] = 0;
        indicatorFrame[slot] = -1;
      }
    }
    if (fullRedraw != 0)
    {
      // -1 forces the HUD text to be redrawn on this pass.
      lastHudValue = -1;
      cachedValue = -1;
    }
    switch (gameState)
    {
    case 8:
      paintRankings(graphics);
      return;
    case 17:
      paintBoardOnly(graphics);
      return;
    case 21:
      paintInstructions(graphics);
      return;
    case 35:
      paintClearing(graphics);
      return;
    case 36:
      paintActionDelay(graphics);
      return;
    case 45:
      paintResultScreen(graphics);
      return;
    case 46:
      paintSummaryScreen(graphics);
      return;
    default:
      updateMovedCells(bufferGraphics);
      drawHud();
      // Cleared only after drawHud, which reads fullRedraw to decide what to repaint.
      fullRedraw = 0;
      graphics.drawImage(backBuffer, 0, 0, 0);
      if (gameState != 7)
      {
        drawGems(graphics);
      }
      switch (gameState)
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 14:
        // Only these states allow the selection highlight.
        highlightEnabled = true;
        break;
      default:
        highlightEnabled = false;
        break;
      }
      drawEffects(graphics);
      drawParticles(graphics);
      drawSelection(graphics);
      drawOverlay(graphics);
      return;
    }
  }

  private static void drawHud()
  {
    hudFont.setStyle(1);
    switch (gameMode)
    {
    case 0:
      drawIndicators(bufferGraphics);
      drawHudExtras();
      break;
    case 1:
      if (meterValue > meterMax)
      {
        // Clamped before the meter share is computed below.
        meterValue = meterMax;
      }
      if (fullRedraw != 0 || lastHudValue == -1)
      {
        String label = new StringBuffer().append(getText(478)).append(" ").append(formatNumber(scoreValue)).toString();
        hudFont.drawString(bufferGraphics, label, 2, 0, 20);
      }
      drawHudExtras();
      break;
    case 2:
      {
        if (fullRedraw != 0 && barFrame < 0)
        {
          barFrame = 0;
        }
        int animating = 0;
        if (barFrame >= 0)
        {
          animating = 1;
          sprites[7].drawFrame(bufferGraphics, 7, 64, 80, 0, 0, 0);
          sprites[6].drawFrame(bufferGraphics, 34, 8, 0, 0, 0, 0);
          // barFrame counts down to -1. While it is 0 or more the animation plays in reverse frame
          // order, and -1 means idle.
          sprites[35].drawAnimFrame(bufferGraphics, 0, sprites[35].getFrameCount(0) - 1 - barFrame, 8, 0, 0, 0, 0);
          barFrame--;
        }
        else if (shownCount != targetCount)
        {
          sprites[6].drawFrame(bufferGraphics, 34, 8, 0, 0, 0, 0);
          sprites[35].drawAnimFrame(bufferGraphics, 0, sprites[35].getFrameCount(0) - 1 - barFrame, 8, 0, 0, 0, 0);
        }
        if (shownCount != targetCount || animating != 0)
        {
          // The shown count steps by one only after each animation has finished, then the
          // animation restarts from its last frame.
          if (shownCount < targetCount && barFrame == -1)
          {
            shownCount++;
            barFrame = sprites[35].getFrameCount(0) - 1;
          }
          hudFont.drawString(bufferGraphics, Integer.toString(totalCount - shownCount), 16, 7, 3);
          hudFont.drawString(bufferGraphics, getText(77), 30, 0, 20);
        }
        drawHudExtras();
        break;
      }
    case 3:
      {
        if (fullRedraw != 0 && barFrame < 0)
        {
          barFrame = 0;
        }
        int animating = 0;
        if (barFrame >= 0 || collectedShown != gemGoal[targetGem])
        {
          sprites[7].drawFrame(bufferGraphics, 7, 64, 80, 0, 0, 0);
          sprites[6].drawFrame(bufferGraphics, 34, 8, 0, 0, 0, 0);
          sprites[35].drawFrame(bufferGraphics, 0, 8, 0, 0, 0, 0);
          int frame = barFrame < 0 ? 0 : barFrame;
          sprites[40 + targetGem].drawAnimFrame(bufferGraphics, 1, frame, 16, 8, 0, 0, 0);
          if (barFrame >= 0)
          {
            barFrame--;
          }
          animating = 1;
        }
        if (fullRedraw != 0 || animating != 0)
        {
          // Counts up one every other tick and stops at the lower of the gem goal and goalCount.
          if (collectedShown < gemGoal[targetGem] && collectedShown < goalCount && tick % 2 == 0)
          {
            collectedShown++;
            if (barFrame == -1)
            {
              barFrame = sprites[40 + targetGem].getFrameCount(1) - 1;
            }
          }
          hudFont.prepareText(new StringBuffer().append("  ").append(collectedShown).append("/").append(goalCount).toString());
          hudFont.drawString(bufferGraphics, new StringBuffer().append(collectedShown).append("/").append(goalCount).toString(), 30, 0, 20);
        }
        drawHudExtras();
        break;
      }
    case 4:
      if (fullRedraw != 0)
      {
        drawGoalPanel(bufferGraphics);
      }
      break;
    case 5:
      drawBonusHud();
      break;
    case 6:
      drawHudExtras();
      break;
    case 7:
      if ((fullRedraw != 0 || lastHudValue == -1) && bonusPoints > 0)
      {
        sprites[7].drawFrame(bufferGraphics, 7, 64, 80, 0, 0, 0);
        hudFont.drawString(bufferGraphics, new StringBuffer().append(getText(74)).append(" ").append(formatNumber(bonusPoints)).toString(), 2, 0, 20);
      }
      drawHudExtras();
      break;
    case 8:
      drawRankHud(hudFont);
      break;
    default:
      break;
    }
    if (modeHasMeter[gameMode])
    {
      // meterMax must be above zero here. Example: 100 * 1000 / 800 = 125, which is under 142 and
      // starts the warning.
      meterPermille = meterValue * 1000 / meterMax;
      if (meterPermille < 142 && !warningActive && gameState != 7 && !isWarningBlocked())
      {
        startWarning(-1);
      }
      if (gameMode == 5)
      {
        drawMeter(bufferGraphics, (byte) 2);
      }
      else if (gameMode == 8)
      {
        drawMeter(bufferGraphics, (byte) 1);
      }
      else
      {
        drawMeter(bufferGraphics, (byte) 0);
      }
    }
    // Restores the default style that was switched to 1 for the HUD.
    hudFont.setStyle(0);
  }

  private static void drawGem(Graphics graphics, int value, int x, int y, boolean animated)
  {
    // Type 26 and values flagged 0x8000 draw nothing. The gem type is the low 8 bits, and 0x1000
    // marks an animated gem.
    if (value != 26 && (value & 0x8000) == 0)
    {
      int type = value & 0xff;
      // In state 14, the blinking type is swapped for blinkReplacement on 2 ticks out of every 4.
      if (gameState == 14 && type == blinkType && tick % 4 < 2)
      {
        type = blinkReplacement;
      }
      if (type == 21)
      {
        // Type 21 steps through cycleTypes every 4 ticks, so cycleCount must be above zero.
        type = cycleTypes[tick / 4 % cycleCount];
      }
      if (type >= 0 && type < 6)
      {
        if (!animated && (value & 0x1000) == 0)
        {
          // Types 0 to 5 map to sprites 40 to 45. Types 128 to 133 reuse the same sprites with
          // frame 1.
          sprites[40 + type].drawFrame(graphics, 0, x, y, 0, 0, 0);
          return;
        }
        sprites[40 + type].drawAnimFrame(graphics, 1, tick % 12, x, y, 0, 0, 0);
        return;
      }
      if (type >= 128 && type < 134)
      {
        type -= 128;
        sprites[40 + type].drawFrame(graphics, 1, x, y, 0, 0, 0);
        return;
      }
      if (type != 25)
      {
        // Any other type except 25 is drawn as a red 22x22 square labelled with its number.
        graphics.setColor(16711680);
        graphics.fillRect(x - 11, y - 11, 22, 22);
        smallFont.drawString(graphics, new StringBuffer().append("").append(type).toString(), x, y, 3);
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
          sprites[33].drawAnimFrame(graphics, 0, tick % 13, x, y, 0, 0, 0);
          return;
        }
        if ((value & 0x1000) != 0)
        {
          sprites[32].drawAnimFrame(graphics, 0, tick % 8, x, y, 0, 0, 0);
          return;
        }
      }
      else if (type >= 128 && type < 134)
      {
        sprites[13].drawAnimFrame(graphics, 1, tick % 6, x - 4, y - 4, 0, 0, 0);
      }
      return;
    }
  }

  private static void drawCellBackground(Graphics graphics, int cell, int x, int y)
  {
    int frame = 11;
    // Frame 11 is kept for type-26 cells with a marker from 0 to 4, and for negative backgrounds.
    if (cellType[cell] != 26 || cellMarker[cell] < 0 || cellMarker[cell] >= 5)
    {
      if (cellBackground[cell] > 0)
      {
        frame = 0;
      }
      else if (cellBackground[cell] == 0)
      {
        frame = 4;
      }
    }
    // Markers 256, 512 and 768 use sprite 39, except in states 6 and 7.
    if (gameState != 7 && gameState != 6 && (cellMarker[cell] == 256 || cellMarker[cell] == 512 || cellMarker[cell] == 768))
    {
      sprites[39].drawFrame(graphics, 0, x, y, 0, 0, 0);
      return;
    }
    sprites[35].drawFrame(graphics, frame, x, y, 0, 0, 0);
  }

  // Picks the overlay frame matching the layout and board size.
  private static void drawLayoutOverlay()
  {
    // Frame 0 is used when the layout has no frame for the current board size.
    int frame = 0;
    switch (layoutId)
    {
    case 1:
      if (boardCols == 6 && boardRows == 6)
      {
        frame = 2;
        break;
      }
      if (boardCols == 5 && boardRows == 6)
      {
        frame = 3;
        break;
      }
      if (boardCols == 6 && boardRows == 5)
      {
        frame = 4;
      }
      break;
    case 2:
      if (boardCols == 6 && boardRows == 7)
      {
        frame = 2;
        break;
      }
      if (boardCols == 6 && boardRows == 6)
      {
        frame = 3;
        break;
      }
      if (boardCols == 7 && boardRows == 6)
      {
        frame = 4;
      }
      break;
    case 3:
      if (boardCols == 6 && boardRows == 6)
      {
        frame = 2;
        break;
      }
      if (boardCols == 7 && boardRows == 6)
      {
        frame = 3;
      }
      break;
    case 4:
      if (boardCols == 6 && boardRows == 6)
      {
        frame = 2;
        break;
      }
      if (boardCols == 6 && boardRows == 5)
      {
        frame = 3;
        break;
      }
      if (boardCols == 5 && boardRows == 6)
      {
        frame = 4;
        break;
      }
      if (boardCols == 7 && boardRows == 6)
      {
        frame = 5;
        break;
      }
      if (boardCols == 6 && boardRows == 7)
      {
        frame = 6;
        break;
      }
      if (boardCols == 4 && boardRows == 4)
      {
        frame = 7;
        break;
      }
      if (boardCols == 5 && boardRows == 4)
      {
        frame = 8;
        break;
      }
      if (boardCols == 5 && boardRows == 5)
      {
        frame = 9;
      }
      break;
    case 5:
      if (boardCols == 6 && boardRows == 6)
      {
        frame = 2;
      }
      break;
    case 6:
      if (boardCols == 6 && boardRows == 7)
      {
        frame = 2;
      }
      break;
    case 7:
      if (boardCols == 4 && boardRows == 4)
      {
        frame = 2;
        break;
      }
      if (boardCols == 5 && boardRows == 4)
      {
        frame = 3;
        break;
      }
      if (boardCols == 4 && boardRows == 5)
      {
        frame = 4;
        break;
      }
      if (boardCols == 6 && boardRows == 4)
      {
        frame = 5;
        break;
      }
      if (boardCols == 4 && boardRows == 6)
      {
        frame = 6;
        break;
      }
      if (boardCols == 6 && boardRows == 6)
      {
        frame = 7;
        break;
      }
      if (boardCols == 7 && boardRows == 6)
      {
        frame = 8;
        break;
      }
      if (boardCols == 6 && boardRows == 7)
      {
        frame = 9;
      }
      break;
    default:
      break;
    }
    overlaySprites[0].drawFrame(bufferGraphics, frame, 64, 85, 0, 0, 0);
  }

  private static void drawGems(Graphics graphics)
  {
    if (boardHidden)
    {
      return;
    }
    // The clip stops sliding or swapping gems from drawing outside the board. It is reset to the
    // full 128x160 screen at the end.
    graphics.setClip(boardX, boardY, boardCols * 16, boardRows * 16);
    int cursorCell = cursorCol + cursorRow * 7;
    int row = 0;
    int rowStart = 0;
    while (row < boardRows)
    {
      int col = 0;
      int cell = rowStart;
      while (col < boardCols)
      {
        int x = boardX + gemX[cell] + 8;
        int y = boardY + gemY[cell] + 8;
        int redraw = 0;
        if (cellType[cell] == 21)
        {
          // A type-21 gem changes look every few ticks. Setting drawnType to -1 keeps
          // updateMovedCells from ever baking it into the buffer.
          drawnType[cell] = -1;
        }
        if (gameState == 14 && (cellType[cell] & 0xff) == blinkType && tick % 4 < 2)
        {
          drawnType[cell] = -1;
          redraw = 1;
        }
        // The cursor gem is drawn animated only in state 1.
        boolean isCursor = cell == cursorCell && gameState == 1;
        if (cellDrawState[cell] == 2 || isCursor)
        {
          redraw = 1;
        }
        if (redraw != 0)
        {
          drawGem(graphics, cellType[cell], x, y, isCursor);
          drawnType[cell] = cellType[cell];
        }
        drawGemEffect(graphics, cellType[cell], x, y);
        col++;
        cell++;
      }
      row++;
      rowStart += 7;
    }
    if (swapTimer > 0)
    {
      // Two swapping gems slide towards each other and back
      int offset;
      // The offset rises and falls over 8 ticks and peaks at half a cell. Example: swapTimer 4
      // gives 8, 5 gives 10, which folds to 6, and 8 gives 0.
      if ((offset = (swapTimer & 7) << 1) > 8)
      {
        offset = 16 - offset;
      }
      int fromX = boardX + gemX[swapFrom];
      int fromY = boardY + gemY[swapFrom];
      int toX = boardX + gemX[swapTo];
      int toY = boardY + gemY[swapTo];
      // Clears both cells at the gems' current positions before they are drawn displaced.
      drawCellBackground(graphics, swapFrom, fromX, fromY);
      drawCellBackground(graphics, swapTo, toX, toY);
      if (swapHorizontal)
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
      drawGem(graphics, cellType[swapFrom], fromX, fromY, false);
      drawGemEffect(graphics, cellType[swapFrom], fromX, fromY);
      drawGem(graphics, cellType[swapTo], toX, toY, false);
      drawGemEffect(graphics, cellType[swapTo], toX, toY);
    }
    graphics.setClip(0, 0, 128, 160);
  }

  private static void drawIndicators(Graphics graphics)
  {
    for (int slot = 0; slot < 5; slot++)
    {
      int frame;
      if (warningActive)
      {
        // During a warning each slot shows its second frame for 2 ticks out of every 5. Offsetting
        // by slot makes the flash run along the row.
        if ((tick - slot) % 5 != 0 && (tick - slot) % 5 != 1)
        {
          frame = slot;
        }
        else
        {
          frame = slot + 5;
        }
      }
      else if (indicatorState[slot] == 1)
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
        sprites[34].drawFrame(graphics, frame, x, 8, 0, 0, 0);
      }
    }
  }

  private static void setCursor(int col, int row)
  {
    cursorCol = col;
    cursorRow = row;
    // Pixel centre of the cell, relative to the board origin.
    cursorPixelX = colOffset[cursorCol] + 8;
    cursorPixelY = rowOffset[cursorRow] + 8;
    cursorAnim = 0;
  }
}
