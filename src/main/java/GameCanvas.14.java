import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// ================================================================
// Main game canvas.
// ================================================================

public final class GameCanvas extends Canvas implements Runnable {

  public static final int[] lookupTable;
  public static final boolean[] flagTable;
  public static final int[] valueTable;
  public static Image backgroundImage;
  public static Graphics screenGraphics;
  public static boolean centered;
  public static int[] primaryValues;
  public static int[] secondaryValues;
  public static int[] tertiaryValues;
  public static int[] extraValues;
  public static int[] spareValues;
  public static int[] auxValues;
  public static int[][] levelData;
  public static int extraCount;
  public static int extraValue;
  public static int extraOffset;
  public static int difficulty;
  public static Effect player;
  public static int boardTop;
  public static byte collectedBits;
  public static byte[] keyBindings;
  public static byte[] levelCleared2;
  public static int bestScore;
  public static int bestTime;
  public static byte[] cellFlagsA;
  public static byte[] cellFlagsB;
  public static int musicVolume;
  public static boolean autoMode;
  public static int currentDifficulty;
  public static int boardWidth;
  public static int boardHeight;
  public static int[] menuHighlight;
  public static int screenState;
  public static int savedState;
  public static int savedValue;
  public static int savedOffset;
  public static int difficulty2;
  public static int pendingState;
  public static int pendingValue;
  public static int pendingOffset;
  public static int reserveCount;
  public static int combo;
  public static int difficultyMode;
  public static int boardDelay;
  public static boolean hideBoard;
  public static boolean gamePaused;
  public static byte[] flagsN;
  public static byte[] levelDoneB;
  public static byte[] clearFlags;
  public static byte[] levelDoneD;
  public static byte[] levelUnlocked;
  public static byte[] levelCompleted;
  public static int[] boardCounts;
  public static int counterA;
  public static int counterB;
  public static int counterC;
  public static int counterD;
  public static int bestRound;
  public static int bestCombo;
  public static int counterG;
  public static int bestMoves;
  public static int counterI;
  public static int bestRun;
  public static int counterM;
  public static int counterN;
  public static int ammoBonus;
  public static int counterP;
  public static int counterQ;
  public static int bestScore2;
  public static int lineIndex;
  public static int baseLineY;
  public static int bestPercent;
  public static int lastMove;
  public static int movesLeft;
  public static byte[] highScoreNames;
  public static int currentPage;
  public static int transitionPhase;
  public static int transitionType;
  public static int transitionDir;
  public static boolean dialogOpen;
  public static int leftIcon;
  public static int rightIcon;
  public static int phaseTicks;
  public static String titleText;
  public static String subtitleText;
  public static String footerText;
  public static String[] pageLabels;
  public static int pageIndex2;
  public static int livesLeft;
  public static int livesMax;
  public static boolean autoSave;
  public static boolean needsRedraw;
  public static int panelWidth;
  public static int panelCurrentWidth;
  public static int panelOffsetX;
  public static int panelBaseY;
  public static int panelCurrentY;
  public static int actionDelay;
  public static short[] pageGlyphs;
  public static int iconOffsetLeft;
  public static int iconOffsetRight;
  public static Effect[] sprites3;
  public static int spriteCount;
  public static int activeCount;
  public static boolean hasSprites;
  public static int saveSize;
  public static boolean recordsLoaded;
  public static int flagsA;
  public static int flagsB;
  public static int[] keyMasks;
  public static int[] keyColumns;
  public static int pendingCount;
  public static boolean flagX;
  public static boolean flagY;
  public static boolean helpOpen;
  public static boolean optionB;
  public static int keyMask;
  public static int dialogPending;
  public static int focusIndex2;
  public static Sprite smallFont;
  private static String recordStoreName;

  // Draws the level result summary and the footer overlay when requested
  private static void drawOverlay(Graphics g) {
    // One-shot request flags: each is cleared before drawing, so its output is drawn once per
    // request. endTransition sets both to -1.
    if ((focusIndex2 != 0)) {
      focusIndex2 = 0;
      int pct = 0;
      if ((movesLeft != 0))
        pct = (boardWidth * boardHeight / 2 * 100 / movesLeft);
      else
        pct = 0;
      // Runs in autoMode never raise bestPercent.
      if ((!autoMode && pct > bestPercent))
        bestPercent = pct;
      drawHud();
      lineIndex = 0;
      drawHeader(screenGraphics, 63, 34, true, smallFont, getLocalizedText(79), true);
      // Result rows start 7 pixels below boardTop and are spaced 10 pixels apart.
      baseLineY = boardTop + 7;
      drawLabeledRow(baseLineY + lineIndex * 10, 172, new StringBuffer().append(pct).append("%").toString());
      ++lineIndex;
      drawLabeledRow(baseLineY + lineIndex * 10, 173, formatTime(240 - boardDelay, false));
      ++lineIndex;

    }

    if ((dialogPending != 0)) {
      dialogPending = 0;
      g.drawImage(backgroundImage, 0, 0, 0);
      drawCenteredText(g, smallFont, getLocalizedText(71), 1);

    }
    return;
  }

  /** Initialize a scroll/notification page. */
  private static void startStage(int phase) {
    needsRedraw = true;
    autoSave = false;
    transitionPhase = 1;
    currentPage = phase;
    phaseTicks = 0;
    dialogOpen = false;
    // panelWidth stays zero until measurePanel runs, so the type 5 transition set here starts with
    // zero width.
    panelWidth = 0;
    // panelBaseY copies the start Y before setTransition, because its type 5 resets panelCurrentY
    // to panelBaseY.
    panelCurrentY = 85;
    panelBaseY = panelCurrentY;
    setTransition(5, 5);
    titleText = "";
    subtitleText = "";
    footerText = getLocalizedText(71);
    leftIcon = -1;
    rightIcon = -1;
    actionDelay = 3;
    livesLeft = 0;
    pageGlyphs = null;
    tickFrame(0);
    return;
  }

  /** Start a page with the dialog flag set. */
  private static void startIntro(int phase) {
    startStage(phase);
    // Set after startStage, which clears dialogOpen.
    dialogOpen = true;
    return;
  }

  /** Set the page's auto-advance countdown. */
  private static void setLives(int count) {
    livesLeft = count;
    // livesMax is kept so page 4 can reload the countdown after each label.
    livesMax = count;
    tickFrame(0);
    return;
  }

  /** Set the page title text. */
  private static void setTitle(String title) {
    titleText = title;
    return;
  }

  /** Set page body text lines. */
  private static void setPageLabels(String pages[]) {
    pageLabels = pages;
    pageIndex2 = 0;
    return;
  }

  /** Lay out the glyphs for the current page text. */
  private static void loadPageGlyphs() {
    int ww = 113;
    // A left icon shrinks the text width by 24 pixels, from 113 to 89.
    if (leftIcon != -1)
      ww -= 6 << 2;
    // Pages 2 and 4 lay out the current pageLabels entry; other pages lay out the title.
    if ((currentPage != 2 && currentPage != 4)) {
      pageGlyphs = new short[50 + 50];
      // Only the first 100 entries of the layout result are kept, so layoutGlyphs must return at
      // least that many.
      System.arraycopy(smallFont.layoutGlyphs(titleText, ww), 0, pageGlyphs, 0, 50 + 50);
      return;

    }

    pageGlyphs = new short[50 + 50];
    System.arraycopy(smallFont.layoutGlyphs(pageLabels[pageIndex2], ww), 0, pageGlyphs, 0, 50 + 50);
  }

  /** Compute the horizontal icon offsets. */
  private static void computeIconOffsets() {
    iconOffsetLeft = 0;
    iconOffsetRight = 0;
    if ((leftIcon != -1))
      iconOffsetLeft = 6 << 2;

    if ((rightIcon != -1))
      iconOffsetRight = 51;

    return;
  }

  /** Calculate the width of the current panel layout. */
  private static void measurePanel() {
    computeIconOffsets();
    panelWidth = 0;
    if ((currentPage != 2 && currentPage != 4)) {
      loadPageGlyphs();
      // Count in pageGlyphs[0] times charHeights[0], with one pixel between entries, plus 10. For
      // example, 3 and 8 give 2 + 24 + 10 = 36.
      int w = (pageGlyphs[0] - 1) * 1 + pageGlyphs[0] * (smallFont.charHeights[0] & 0xff) + 10;
      if ((w > panelWidth))
        panelWidth = w;

    }

    else {
      int ww = 0;
      ww = 113 - iconOffsetLeft;
      // Paged layouts are sized to the largest label, so the panel keeps one size across labels.
      // The value is read from Sprite.charWidths[0] after each layoutGlyphs call.
      for (int i = 0; i < pageLabels.length; ++i) {
        smallFont.layoutGlyphs(pageLabels[i], ww);
        int w = (Sprite.charWidths[0] - 1) * 1 + Sprite.charWidths[0] * (smallFont.charHeights[0] & 0xff) + 10;
        if ((w > panelWidth))
          panelWidth = w;

      }

      pageIndex2 = 0;

    }

    if ((rightIcon != -1))
      panelWidth += iconOffsetRight;

    return;
  }

  /** Draw the title band. */
  private static void drawPanelTitle() {
    int hh = panelCurrentWidth / 2;
    // smallFont is shared, so its line gap is forced to 1 for the title and then restored.
    int tmp = smallFont.lineGap;
    smallFont.setLineGap(1);
    // The band is centred on panelCurrentY: its top sits half the current width above it.
    drawHeaderEx(screenGraphics, panelCurrentY - hh, panelCurrentWidth, true, smallFont, subtitleText, true, false);
    smallFont.setLineGap(tmp);
    return;
  }

  private static void setSubtitle(String subtitle) {
    subtitleText = subtitle;
  }

  private static void setFooter(String footer) {
    footerText = footer;
  }

  /** Initialize the transition animation state. */
  private static void setTransition(int type, int direction) {
    transitionType = type;
    transitionDir = direction;
    panelOffsetX = 0;
    // Entry positions: type 0 grows from width 4; types 1 and 2 start 128 pixels left or right;
    // type 3 starts above at -80; type 4 starts below at 240; type 5 appears in place. Type 2
    // leaves panelCurrentY as it was.
    switch (transitionType) {
      case 0:
        panelCurrentWidth = 8 / 2;
        panelOffsetX = 0;
        panelCurrentY = panelBaseY;
        break;
      case 1:
        panelCurrentWidth = panelWidth;
        panelOffsetX = -128;
        panelCurrentY = panelBaseY;
        break;
      case 2:
        panelCurrentWidth = panelWidth;
        panelOffsetX = 128;
        break;
      case 5:
        panelCurrentWidth = panelWidth;
        panelCurrentY = panelBaseY;
        break;
      case 3:
        panelCurrentWidth = panelWidth;
        panelCurrentY = -80;
        break;
      case 4:
        panelCurrentWidth = panelWidth;
        panelCurrentY = 240;
        break;
    }
  }

  /** Advance and evaluate the active menu transition state. */
  private static void updateTransition() {
    // phaseTicks counts ticks within the current phase and is zeroed at every phase change.
    ++phaseTicks;
    // Phase 1 moves the panel in, phase 2 waits for the page's exit condition, and phase 3 moves
    // it out along transitionDir.
    switch (transitionPhase) {
      case 1:
        // Layout runs on the first tick rather than in startStage, so title, labels and icons set
        // after startStage are used.
        if ((phaseTicks == 1)) {
          computeIconOffsets();
          loadPageGlyphs();

        }

        switch (transitionType) {
          case 0:
            // Width doubles each tick (4, 8, 16, ...) and is then clamped, so a panel 100 wide
            // opens in 5 ticks.
            panelCurrentWidth <<= 1;
            if (panelCurrentWidth >= panelWidth) {
              panelCurrentWidth = panelWidth;
              phaseTicks = 0;
              transitionPhase = 2;

            }

            break;
          case 1:
            // At 16 pixels per tick, an offset of -128 reaches 0 in 8 ticks.
            panelOffsetX += 8 << 1;
            if (panelOffsetX >= 0) {
              panelOffsetX = 0;
              phaseTicks = 0;
              transitionPhase = 2;

            }

            break;
          case 2:
            panelOffsetX -= 8 << 1;
            if (panelOffsetX <= 0) {
              panelOffsetX = 0;
              phaseTicks = 0;
              transitionPhase = 2;

            }

            break;
          case 3:
            panelCurrentY += 16;
            if (panelCurrentY >= panelBaseY) {
              panelCurrentY = panelBaseY;
              phaseTicks = 0;
              transitionPhase = 2;

            }

            break;
          case 4:
            panelCurrentY -= 16;
            if (panelCurrentY <= panelBaseY) {
              panelCurrentY = panelBaseY;
              phaseTicks = 0;
              transitionPhase = 2;

            }

            break;
          case 5:
            phaseTicks = 0;
            transitionPhase = 2;
            break;
        }// switch(transitionType);

        break;
      case 2:
        switch (currentPage) {
          case 1:
            if ((keyMask != 0)) {

              phaseTicks = 0;
              transitionPhase = 3;

            }

            break;
          case 2:
            // A key press advances the label. Past the last label the index stays on it and the
            // exit begins.
            if ((keyMask != 0)) {
              ++pageIndex2;
              pageGlyphs = null;
              if ((pageIndex2 == pageLabels.length)) {
                --pageIndex2;
                phaseTicks = 0;
                transitionPhase = 3;

              }

            }

            break;
          case 3:
            // Counts down one per tick; a key press ends the page early. A pending autoSave is
            // written only when page 3 exits.
            --livesLeft;
            if ((livesLeft <= 0 || keyMask != 0)) {

              phaseTicks = 0;
              transitionPhase = 3;
              if ((autoSave))
                saveOrLoad(true);

            }

            break;
          case 4:
            --livesLeft;
            if ((livesLeft <= 0 || keyMask != 0)) {
              // The countdown is reloaded from livesMax for each label.
              livesLeft = livesMax;
              ++pageIndex2;
              pageGlyphs = null;
              if ((pageIndex2 == pageLabels.length)) {
                --pageIndex2;
                phaseTicks = 0;
                transitionPhase = 3;

              }

            }

            break;
        }// switch(currentPage);

        break;
      case 3:
        switch (transitionDir) {
          case 0:
            panelCurrentWidth /= 2;
            if (panelCurrentWidth < 8 / 2) {
              // endTransition clears currentPage, so returning at once keeps the rest of this tick
              // off the closed page.
              endTransition();
              return;

            }

            break;
          case 1:
            panelOffsetX += 8 << 1;
            if (panelOffsetX >= 128) {
              endTransition();
              return;

            }

            break;
          case 2:
            panelOffsetX -= 8 << 1;
            if (panelOffsetX <= -128) {
              endTransition();
              return;

            }

            break;
          case 5:
            endTransition();
            return;
          case 3:
            panelCurrentY += 16;
            if (panelCurrentY >= 240) {
              endTransition();
              return;

            }

            break;
          case 4:
            panelCurrentY -= 16;
            if (panelCurrentY <= -80) {
              endTransition();
              return;

            }

            break;
        }// switch(transitionDir);

        break;
    }// switch(transitionPhase);

    return;
  }

  /** Draw the current menu transition animation. */
  private static void drawPage(Graphics g) {
    int panelX = 0;
    int ww = 113;
    if (leftIcon != -1)
      ww -= 6 << 2;

    // Only actionDelay 3 and 6 place the panel at 64 plus the slide offset; any other value leaves
    // panelX at 0.
    if ((actionDelay == 3 || actionDelay == 6)) {
      panelX = 64 + panelOffsetX;
      if ((iconOffsetLeft != 0))
        panelX += (iconOffsetLeft >> 1);

    }

    int textX = panelX;
    if ((actionDelay == 6)) {
      int ww2 = 113;
      if (leftIcon != -1)
        ww2 -= 6 << 2;

      // For actionDelay 6, text starts half the text width left of panelX.
      textX -= (ww2 >> 1);

    }

    int snap = (panelCurrentY);
    String text = titleText;
    if ((currentPage == 2 || currentPage == 4)) {
      text = pageLabels[pageIndex2];
      loadPageGlyphs();

    }

    // The title band and non-paged text are drawn once per page into screenGraphics. Paged text is
    // drawn on g every frame because its label changes.
    if ((needsRedraw)) {
      drawPanelTitle();
      if ((currentPage != 2 && currentPage != 4)) {
        smallFont.textAlign = 1;
        smallFont.drawGlyphs(screenGraphics, text, pageGlyphs, textX, snap - 3, 0, -1, actionDelay);

      }

      needsRedraw = false;

    }

    g.drawImage(backgroundImage, 0, 0, 0);
    if ((currentPage == 2 || currentPage == 4)) {
      smallFont.textAlign = 1;
      smallFont.drawGlyphs(g, text, pageGlyphs, textX, snap - 3, 0, -1, actionDelay);

    }

    if ((leftIcon != -1)) {
      // Shift binds looser than subtraction. For example, panelX 76 and ww 89 give ((76 - 44 - 2)
      // >> 1) + 2 = 17.
      int x = (panelX - (ww >> 1) - 2 >> 1) + 2;
      drawTileSprite(g, leftIcon, x, panelCurrentY - 3, false);
      drawSelection(g, leftIcon, x, panelCurrentY - 3);

    }

    if ((footerText != null)) {
      drawCenteredText(g, smallFont, footerText, 1);

    }

    g.setClip(0, 0, 128, 160);
    // The player icon is drawn only while the panel is at rest.
    if ((rightIcon != -1 && transitionPhase == 2)) {
      if ((rightIcon == 1000)) {
        player.posX = panelX << 8;
        // Positions use 8 fraction bits, and the shift covers the whole difference. For example, Y
        // 85 with offset 51 gives (85 - 25) << 8.
        player.posY = panelCurrentY - iconOffsetRight / 2 << 8;
        player.advance();
        player.draw(g);

      }

    }

    return;
  }

  /** End the page and return to the game. */
  private static void endTransition() {
    currentPage = -1;
    tickFrame(0);
    dialogPending = -1;
    focusIndex2 = -1;
    // menuHighlight must have at least 49 entries.
    for (int i = 0; i < 49; ++i)
      menuHighlight[i] = 2;
    return;
  }

  /** Check if an active page is progressing. */
  private static boolean isStageRunning() {
    // -1 means no page is active.
    if (currentPage != -1)
      return true;
    return false;
  }// ======================================================================
   // Sprite Manager: add, remove, sort, update, render

  /** Add a sprite to the active list. */
  private static void addSprite(Effect obj) {
    insertSprite(obj, 0);
    return;
  }

  /** Insert a sprite at the correct layer position. */
  private static void insertSprite(Effect obj, int layer) {
    // A full list of 256 drops the new sprite silently, so sprites3 needs at least 256 slots.
    if ((spriteCount == 256))
      return;
    obj.layer = layer;
    int i;
    // The scan from the end stops at the first layer at or below the new one, so a new sprite
    // lands after existing sprites of its layer and insertion order holds within a layer.
    for (i = spriteCount; i > 0 && sprites3[i - 1].layer > layer; --i)
      ;
    for (int j = spriteCount; j > i; --j)
      sprites3[j] = sprites3[j - 1];
    sprites3[i] = obj;
    ++spriteCount;
    return;
  }

  /** Mark a sprite as active. */
  private static void markActive(Effect obj) {
    // The guard keeps repeated calls from miscounting activeCount.
    if (!obj.active) {
      obj.active = true;
      ++activeCount;
    }
    return;
  }

  /** Mark a sprite as inactive. */
  public static void markInactive(Effect obj) {
    if ((obj.active)) {
      obj.active = false;
      --activeCount;
    }
    return;
  }

  /** Update all sprites and remove inactive ones. */
  private static void removeDeadSprites() {
    int removed = 0;
    for (int i = 0; i < spriteCount; ++i) {
      // Type 0 marks a sprite for removal; its active count is released before the slot is nulled.
      if ((sprites3[i].type == 0)) {
        if ((sprites3[i].active))
          --activeCount;
        sprites3[i] = null;
        ++removed;

      }

      else if ((screenState < 37 || screenState > 41)) {
        sprites3[i].update();

      }

      else if ((sprites3[i].type == 3)) {
        sprites3[i].update();

      }

    }

    if ((removed > 0)) {
      // Compaction keeps survivors in order, so the list stays sorted by layer. j never falls
      // behind i.
      for (int i = 0, j = 0; i < spriteCount; ++i)
        if ((sprites3[i] == null)) {
          if (j <= i)
            j = i + 1;
          for (; j < spriteCount && sprites3[j] == null; ++j)
            ;
          if ((j == spriteCount))
            break;
          sprites3[i] = sprites3[j];
          sprites3[j] = null;
        }

      spriteCount -= removed;

    }

    return;
  }

  /** Draw all active sprites within the board viewport. */
  private static void drawSprites(Graphics g) {
    // The layered path relies on that order: layers up to 50 draw below drawMidLayer and the rest
    // draw above.
    if ((!hasSprites || hideBoard || isStageRunning())) {
      for (int i = 0; i < spriteCount; ++i) {
        if ((screenState < 37 || screenState > 41)) {
          sprites3[i].render(g);

        }

        else if ((sprites3[i].type == 3)) {
          sprites3[i].render(g);

        }

      }

    }

    else {
      int i;
      for (i = 0; i < spriteCount && sprites3[i].layer <= (50); ++i) {
        sprites3[i].render(g);

      }

      drawMidLayer(g);
      for (; i < spriteCount; ++i) {
        sprites3[i].render(g);

      }

    }

    return;
  }

  /** Remove all sprites from the active list. */
  private static void clearSprites() {
    // References are cleared as well as counts, and combo resets too.
    for (int i = 0; i < spriteCount; ++i)
      sprites3[i] = null;
    activeCount = 0;
    combo = 0;
    spriteCount = 0;
    return;
  }// ======================================================================
   // Record Store: save/load progress via RecordStore

  /** Write a 32-bit little-endian int to the byte array at the given offset. */
  private static int writeInt(byte arr[], int offs, int val) {
    // Returns the offset just past the value. For example, 0x01020304 at offset 0 writes bytes 04
    // 03 02 01 and returns 4.
    arr[offs++] = ((byte) (val & 0xff));
    arr[offs++] = ((byte) ((val >>> 8) & 0xff));
    arr[offs++] = ((byte) ((val >>> 16) & 0xff));
    arr[offs++] = ((byte) ((val >>> 24) & 0xff));
    return offs;
  }

  /** Read a 32-bit little-endian int from the byte array at the given offset. */
  private static int readInt(byte arr[], int offs) {
    // Masking each byte with 0xff stops a byte of 0x80 or more from sign-extending over the higher
    // bits. The caller's offset is not advanced, so callers add 4 themselves.
    return ((int) arr[offs++] & 0xff)
        | (((int) arr[offs++] & 0xff) << 8)
        | (((int) arr[offs++] & 0xff) << 16)
        | (((int) arr[offs] & 0xff) << 24);
  }

  /**
   * Save or load all game progress to the RecordStore.
   */
  private static void saveOrLoad(boolean save) {
    RecordStore rs = null;
    try {
      // With create set to true, a missing store is made empty. A first load then finds no record
      // and keeps the defaults from resetProgress.
      RecordEnumeration re = (rs = RecordStore.openRecordStore(recordStoreName, true)).enumerateRecords(null, null, false);
      if ((save)) {

        // This field order is the record format. The load branch reads the same order, so any
        // field added, removed or moved must change both branches together.
        int offs = 0;
        // The buffer must hold every byte written below: 27 four-byte ints (108 bytes) plus 201
        // single bytes, 309 in all. If saveSize is smaller, a write throws and the save ends in
        // the catch below.
        byte data[] = new byte[saveSize];
        offs = 0;
        offs = writeInt(data, offs, counterA);
        offs = writeInt(data, offs, counterB);
        offs = writeInt(data, offs, counterG);
        offs = writeInt(data, offs, bestMoves);
        offs = writeInt(data, offs, counterI);
        offs = writeInt(data, offs, bestScore2);
        offs = writeInt(data, offs, counterQ);
        data[offs++] = ((byte) counterP);
        offs = writeInt(data, offs, lastMove);
        offs = writeInt(data, offs, bestPercent);
        for (int i = 0; i < 15; ++i)
          data[offs++] = levelCompleted[i];
        byte bb = (byte) 0;
        if ((helpOpen))
          bb = (byte) (bb | 1);
        if ((optionB))
          bb = (byte) (bb | 2);
        // Flag byte layout: bit 0 helpOpen, bit 1 optionB, bits 2-3 difficultyMode, bit 4
        // centered, bit 5 gamePaused.
        bb = (byte) (bb | (difficultyMode & 0x3) << 2);
        if ((centered))
          bb = (byte) (bb | 16);
        if ((gamePaused))
          bb = (byte) (bb | 32);
        data[offs++] = bb;
        bb = (byte) 0;
        if ((flagX))
          bb = (byte) (bb | 1);
        if ((flagY))
          bb = (byte) (bb | 2);
        data[offs++] = bb;
        offs = writeInt(data, offs, flagsA);
        offs = writeInt(data, offs, flagsB);
        data[offs++] = collectedBits;
        for (int i = 0; i < 6; ++i) {
          offs = writeInt(data, offs, boardCounts[i]);

        }

        offs = writeInt(data, offs, counterC);
        offs = writeInt(data, offs, counterD);
        offs = writeInt(data, offs, bestRound);
        offs = writeInt(data, offs, bestCombo);
        offs = writeInt(data, offs, bestRun);
        offs = writeInt(data, offs, counterM);
        offs = writeInt(data, offs, counterN);
        offs = writeInt(data, offs, ammoBonus);
        offs = writeInt(data, offs, bestScore);
        data[offs++] = ((byte) musicVolume);
        data[offs++] = ((byte) currentDifficulty);
        // Two 4-bit cell values packed into one byte
        for (int i = 0; i < 64; ++i) {
          // This packing holds only while each cellFlagsA value stays in 0..15; a larger value
          // would spill into the cellFlagsB nibble.
          data[offs++] = (byte) (cellFlagsA[i] + (cellFlagsB[i] << 4));

        }

        for (int i = 0; i < 8; ++i) {
          data[offs++] = keyBindings[i];

        }

        for (int i = 0; i < 16; ++i) {
          data[offs++] = levelCleared2[i];

        }

        data[offs++] = (byte) difficulty2;
        data[offs++] = (byte) difficulty;
        for (int i = 0; i < 15; ++i) {
          data[offs++] = flagsN[i];

        }

        for (int i = 0; i < 15; ++i) {
          data[offs++] = levelDoneB[i];

        }

        for (int i = 0; i < 15; ++i) {
          data[offs++] = clearFlags[i];

        }

        for (int i = 0; i < 15; ++i) {
          data[offs++] = levelDoneD[i];

        }

        for (int i = 0; i < 15; ++i) {
          data[offs++] = levelUnlocked[i];

        }

        for (int i = 0; i < 15; ++i) {
          data[offs++] = highScoreNames[i];

        }

        // This is the last field, so the returned offset is not kept.
        writeInt(data, offs, bestTime);
        // Only the first record in the store is used: it is overwritten when present and added
        // otherwise.
        if ((re.hasNextElement())) {
          rs.setRecord(re.nextRecordId(), data, 0, data.length);

        }

        else {
          rs.addRecord(data, 0, data.length);

        }

      }

      else {
        int offs = 0;
        byte bb2 = 0;
        // Defaults come first, so a store with no record, or a read that throws partway, leaves
        // every field not yet read at its reset value.
        resetProgress();
        // This is true when no record exists. It is cleared while reading and set again only after
        // difficulty is read, so a record that ends before that point leaves it false.
        recordsLoaded = true;
        if ((re.hasNextElement())) {
          recordsLoaded = false;
          byte data[] = rs.getRecord(re.nextRecordId());
          offs = 0;
          counterA = readInt(data, offs);
          offs += 4;
          counterB = readInt(data, offs);
          offs += 4;
          counterG = readInt(data, offs);
          offs += 4;
          bestMoves = readInt(data, offs);
          offs += 4;
          counterI = readInt(data, offs);
          offs += 4;
          bestScore2 = readInt(data, offs);
          offs += 4;
          counterQ = readInt(data, offs);
          offs += 4;

          // Single bytes come back sign-extended, so these one-byte fields round-trip only for
          // values in -128..127.
          counterP = data[offs++];

          lastMove = readInt(data, offs);
          offs += 4;
          bestPercent = readInt(data, offs);
          offs += 4;
          for (int i = 0; i < 15; ++i)
            levelCompleted[i] = data[offs++];
          bb2 = data[offs++];
          helpOpen = ((bb2 & 1) != 0);
          optionB = ((bb2 & 2) != 0);
          difficultyMode = (bb2 >> 2) & 0x3;
          centered = ((bb2 & 16) != 0);
          gamePaused = ((bb2 & 32) != 0);
          bb2 = data[offs++];
          flagX = ((bb2 & 1) != 0);
          flagY = ((bb2 & 2) != 0);
          flagsA = readInt(data, offs);
          offs += 4;
          flagsB = readInt(data, offs);
          offs += 4;
          collectedBits = data[offs++];
          for (int i = 0; i < 6; ++i) {
            boardCounts[i] = readInt(data, offs);
            offs += 4;

          }

          counterC = readInt(data, offs);
          offs += 4;
          counterD = readInt(data, offs);
          offs += 4;
          bestRound = readInt(data, offs);
          offs += 4;
          bestCombo = readInt(data, offs);
          offs += 4;
          bestRun = readInt(data, offs);
          offs += 4;
          counterM = readInt(data, offs);
          offs += 4;
          counterN = readInt(data, offs);
          offs += 4;
          ammoBonus = readInt(data, offs);
          offs += 4;
          bestScore = readInt(data, offs);
          offs += 4;
          musicVolume = data[offs++];
          currentDifficulty = data[offs++];
          for (int i = 0; i < 64; ++i) {
            // The low nibble goes to cellFlagsA and the high nibble to cellFlagsB, matching the
            // save packing.
            cellFlagsA[i] = (byte) (data[offs] & 0xf);
            cellFlagsB[i] = (byte) (data[offs++] >> 4);

          }

          for (int i = 0; i < 8; ++i) {
            keyBindings[i] = data[offs++];

          }

          for (int i = 0; i < 16; ++i) {
            levelCleared2[i] = data[offs++];

          }

          difficulty2 = data[offs++];
          difficulty = data[offs++];
          recordsLoaded = true;
          for (int i = 0; i < 15; ++i) {
            flagsN[i] = data[offs++];

          }

          for (int i = 0; i < 15; ++i) {
            levelDoneB[i] = data[offs++];

          }

          for (int i = 0; i < 15; ++i) {
            clearFlags[i] = data[offs++];

          }

          for (int i = 0; i < 15; ++i) {
            levelDoneD[i] = data[offs++];

          }

          for (int i = 0; i < 15; ++i) {
            levelUnlocked[i] = data[offs++];

          }

          for (int i = 0; i < 15; ++i) {
            highScoreNames[i] = data[offs++];

          }

          bestTime = readInt(data, offs);

        }

      }

      re.destroy();

    } catch (Exception e) {
      e.printStackTrace();

    }

    // Closing sits in its own try, so the store is closed even after a read or write threw.
    // Failures are only printed and never reach the caller.
    try {
      if ((rs != null))
        rs.closeRecordStore();

    } catch (Exception e) {
      e.printStackTrace();

    }

    return;
  }

  /** Queue a hint for the given event if that kind of hint has not been shown yet.
   */
  private static void addUnlock(int levelIdx) {
    // Mode 0 queues no hints. Mode 1 checks flagsA; any other mode checks flagsB.
    if ((difficultyMode == 0))
      return;
    int flags = 0;
    if ((difficultyMode == 1))
      flags = flagsA;
    else
      flags = flagsB;
    int key = 0;
    // The first matching test wins: exactly 21, then bit 0x80, then any bit of 0xf00, then bit
    // 0x1000. If 0x80 matches but flag 8 is already set, no key results and later tests are not
    // tried.
    if (levelIdx == 21) {
      if ((flags & 4) == 0)
        key = 4;

    } else if ((levelIdx & 0x80) != 0) {
      if ((flags & 8) == 0)
        key = 8;

    } else if ((levelIdx & 0xf00) != 0) {
      if ((flags & 32) == 0)
        key = 32;

    } else if ((levelIdx & 0x1000) != 0) {
      if ((flags & 16) == 0)
        key = 16;

    }

    if (key == 0)
      return;
    // One pending entry per key, so this method alone queues at most four. The flag bits are not
    // set here.
    for (int i = 0; i < pendingCount; ++i)
      if ((keyMasks[i] == key))
        return;
    keyMasks[pendingCount] = key;
    keyColumns[pendingCount] = levelIdx;
    ++pendingCount;
    return;
  }

}
