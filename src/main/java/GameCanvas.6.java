import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static final int[] levelX = new int[]{99, 112, 30, 62, 88, 28, 62, 87};
   public static final int[] levelY = new int[]{121, 54, 40, 119, 58, 37, 65, 27};
   public static final int[] palette;
   public static final boolean[] achievementUnlocked;
   public static final int[] achievementTitleIds;
   public static final int[] achievementOrder;
   public static int linesPerPage;
   public static int cursorBlink;
   public static GameCanvas instance;
   public static int cameraX;
   public static int clipHeight2;
   public static Image backgroundImage;
   public static Graphics screenGraphics;
   public static int animFrame3;
   public static int gameState;
   public static int cursorMode;
   public static boolean centered;
   public static int[] cellMatchIds;
   public static int[] rowOffsets;
   public static int[] blockY;
   public static int[] cellFlags;
   public static int[] bootMenu;
   public static int[] cellUnits;
   public static int[][] levelData;
   public static int menuIndex;
   public static int fadeAlpha;
   public static int cursorIndex;
   public static Effect[] sprites;
   public static int moveCount;
   public static int bonusCount;
   public static int loadIndex;
   public static Sprite backgroundLayer;
   public static Sprite hudLayer;
   public static Sprite activeRenderer;
   public static Sprite characterLayer;
   public static Sprite fixedCos;
   public static Sprite cursorLayer;
   public static int elapsedTicks;
   public static boolean bannerVisible;
   public static boolean bannerStopped;
   public static int difficulty;
   public static int nextState;
   public static int keyHold;
   public static int moveSteps;
   public static int boardTop;
   public static int arrowTopY;
   public static int arrowBottomY;
   public static int pendingAction;
   public static int selectedIndex;
   public static byte collectedBits;
   public static byte[] levelCleared2;
   public static byte[] cellFlagsA;
   public static byte[] cellFlagsB;
   public static int musicVolume;
   public static int bonusStage;
   public static boolean autoMode;
   public static int currentDifficulty;
   public static int currentLevel;
   public static int mapMarker;
   public static int rangeEnd;
   public static boolean moving;
   public static int editIndex;
   public static int layoutMode;
   public static int currentGroup;
   public static int bonusLevel;
   public static int inputDir;
   public static int cursorX;
   public static int colorCount2;
   public static int bonusCounter;
   public static int mode;
   public static int animCounter2;
   public static int accel;
   public static boolean pendingBonus;
   public static boolean levelDone;
   public static byte cellValue;
   public static int hoverCol;
   public static int hoverRow;
   public static int focusIndex;
   public static int connected;
   public static boolean firstFrame;
   public static int animX;
   public static int animPhase;
   public static int animStep2;
   public static int hintTicks;
   public static int animTick;
   public static int animPhase2;
   public static boolean exitRequested;
   public static boolean exitPending;
   public static int[] blockedCells;
   public static int[] bonusCounts;
   public static int[] bounds;
   public static int screenState;
   public static int difficulty2;
   public static int aiLevel;
   public static int idleTicks;
   public static int animStep;
   public static int animCounter;
   public static int bonusD;
   public static int bonusTotal;
   public static boolean cellOpen;
   public static boolean bonusRound;
   public static int[] boardCounts;
   public static boolean hasSprites;
   public static boolean flagX;
   public static Sprite[] spriteSheets;
   private static int cellPhase;
   public static int keyMask;
   public static int dialogPending;
   public static int focusIndex2;
   public static Sprite smallFont;
   public static Sprite buttonFont;
   public static Sprite[] sprites2;
   public static boolean actionPressed;
   public static int holdTicks;

   /** Marks the current cell as cleared and updates unlock progress; returns true when its group is finished. */
   private static boolean advanceCell() {
      boolean result = false;
      hoverCol = -1;
      hoverRow = -1;
      focusIndex = -1;
      connected = -1;
      connected = -1;
      if (cellPhase == 0) {
         if (cellValue > cellFlagsB[bonusStage]) {
            cellFlagsB[bonusStage] = cellValue;
         }

         if (cellOpen && cellFlagsA[bonusStage] == 0) {
            cellFlagsA[bonusStage] = 1;
            int clearedCount = 0;

            for (int index = mapMarker; index < rangeEnd; index++) {
               if (index <= musicVolume && cellFlagsA[index] == 1) {
                  clearedCount++;
               }
            }

            if (clearedCount % 4 == 0 && bonusStage != 63) {
               musicVolume += 4;
               hoverRow = musicVolume / 4 - 1;
               if (levelCleared2[hoverRow] == 0) {
                  levelCleared2[hoverRow] = 1;
               }

               switch (hoverRow) {
                  case 1:
                     focusIndex = 14;
                     difficulty2 |= 2;
                     break;
                  case 3:
                     focusIndex = 8;
                     difficulty2 |= 4;
                     break;
                  case 5:
                     focusIndex = 9;
                     difficulty2 |= 8;
                     break;
                  case 7:
                     focusIndex = 10;
                     difficulty2 |= 16;
                     break;
                  case 9:
                     focusIndex = 11;
                     difficulty2 |= 32;
                     break;
                  case 11:
                     focusIndex = 12;
                     difficulty2 |= 64;
                     break;
                  case 13:
                     focusIndex = 13;
                     difficulty2 |= 128;
               }
            }

            if (clearedCount == 8) {
               result = true;
               if (currentLevel < 7) {
                  hoverCol = (musicVolume - 1) / 8;
                  pendingBonus = true;
               } else {
                  connected = 7;
                  exitPending = true;
               }

               switch (hoverRow) {
                  case 2:
                     connected = 0;
                     break;
                  case 4:
                     connected = 1;
                     break;
                  case 6:
                     connected = 2;
                     break;
                  case 8:
                     connected = 3;
                     break;
                  case 10:
                     connected = 4;
                     break;
                  case 12:
                     connected = 5;
                     break;
                  case 14:
                     connected = 6;
               }
            }
         } else if (cellOpen && cellFlagsA[bonusStage] == 1 && bonusStage == rangeEnd - 1) {
            result = true;
            if (bonusStage != 63) {
               currentLevel = currentDifficulty + 1;
               if (currentLevel >= 8) {
                  currentLevel = 7;
               }
            }
         }
      }

      if (musicVolume > 64) {
         musicVolume = 64;
      }

      if (connected != -1) {
         collectedBits = (byte)(collectedBits | 1 << connected);
      }

      return result;
   }

   private static void resolveStageEnd() {
      if (hoverRow == -1 && focusIndex == -1 && connected == -1 && hoverCol == -1 && !exitPending) {
         enterLevel(firstFrame);
      } else {
         dialogPending = -1;
         focusIndex2 = -1;
         if (!exitPending) {
            if (currentDifficulty < 7) {
               drawIcon(18);
            } else {
               enterLevel(false);
            }
         } else {
            setScreenState(4);
         }
      }
   }

   private static void drawMap() {
      drawHud();
      int startGroup = currentGroup;
      backgroundLayer.drawClipped(screenGraphics, 0, currentGroup, 1, 17, 126, 118);
      hudLayer.drawFrame(screenGraphics, 0, 64, 17, 0, 0, 0);
      sprites2[6].drawFrame(screenGraphics, 3, 64, 80, 0, 0, 0);
      sprites2[7].drawFrame(screenGraphics, 3, 64, 80, 0, 0, 0);
      drawFooter();
      if (isLevelUnlocked(currentLevel)) {
         drawSoftKeys(screenGraphics, 58, 59);
      } else {
         drawSoftKeys(screenGraphics, 58, 65);
      }

      if (moving) {
         drawSpriteFrame(
            screenGraphics,
            backgroundLayer.frameImages[0][startGroup],
            1,
            17,
            126,
            118,
            editIndex < layoutMode ? 1 : 0,
            achievementTitleIds[bonusLevel]
         );
         drawMapOverlay();
         hudLayer.drawFrame(screenGraphics, 0, 64, 17, 0, 0, 0);
      }

      buttonFont.setPalette(1);
      buttonFont.drawString(screenGraphics, getString(3), 64, 13, 17); // 17 = HCENTER|TOP
      buttonFont.setPalette(0);
   }

   private static void drawLevelName(Graphics graphics) {
String levelName = getString(150 + 2 * currentLevel);
smallFont.prepareText(levelName);
smallFont.drawString(graphics, levelName, 64, 84, 17);

String sub = getString(150 + 2 * currentLevel + 1); // subtitle
int previousPalette = smallFont.currentPalette;
smallFont.setPalette(1);
if (!isLevelUnlocked(currentLevel)) {
    sub = getString(218);
}
smallFont.drawString(graphics, sub, 64, 136, 17);
smallFont.setPalette(previousPalette);
   }

   private static void drawWorldMap(Graphics graphics) {
      if (focusIndex2 != 0) {
         focusIndex2 = 0;
         drawMap();
      }

      graphics.drawImage(backgroundImage, 0, 0, 20);
      cursorLayer.drawFrame(graphics, 0, cursorX, 80, 0, 0, 0);
      cursorLayer.drawFrame(graphics, 1, 64, colorCount2, 0, 0, 0);
      cursorLayer.drawFrame(graphics, 6, cursorX, colorCount2, 0, 0, 0);
      if (cursorX == levelX[currentLevel] && colorCount2 == levelY[currentLevel]) {
         cursorLayer.drawAnimFrame(graphics, 0, animFrame3 % 8, cursorX, colorCount2, 0, 0, 0);
      }

      activeRenderer.drawFrame(graphics, 0, 64 + animCounter2, 95, 0, 0, 0);
      characterLayer.drawFrame(graphics, 0, 64 + animCounter2, 95, 0, 0, 0);
      characterLayer.drawAnimFrame(graphics, 0, animFrame3 % 8, 64 + animCounter2, 95, 0, 0, 0);
      if (moving) {
         if (inputDir == 8256) {
            characterLayer.drawAnimFrame(graphics, 3, animFrame3 % 5, 64 + animCounter2, 95, 0, 0, 0);
         } else {
            characterLayer.drawAnimFrame(graphics, 2, animFrame3 % 5, 64 + animCounter2, 95, 0, 0, 0);
         }
      } else if (cursorX == levelX[currentLevel] && colorCount2 == levelY[currentLevel]) {
         characterLayer.drawAnimFrame(graphics, 1, animFrame3 % 8, 64 + animCounter2, 95, 0, 0, 0);
      }

      if (isLevelUnlocked(currentDifficulty)) {
         fixedCos.setPalette(0);
      } else {
         fixedCos.setPalette(1);
      }

      fixedCos.drawFrame(graphics, currentDifficulty, 64 + animCounter2, 95, 0, 0, 0);
      if (cursorX == levelX[currentLevel] && colorCount2 == levelY[currentLevel] && animCounter2 == 0) {
         drawLevelName(graphics);
      }

      drawSprites(graphics);
   }

   private static void loadStageAssets() {
      switch (gameState) {
         case 0: {
            unloadLevelSprites();
            openResourceFile("/world", false);
            break;
         }
         case 1:
            saveOrLoad(true);
            if (backgroundLayer == null) {
               backgroundLayer = new Sprite();
               backgroundLayer.load(loadBytes(0, false), 0);
            }
            break;
         case 2:
            if (hudLayer == null) {
               hudLayer = new Sprite();
               hudLayer.load(loadBytes(1, false), 0);
               hudLayer.prepareFrameFull(0, 0, -1, -1, null, 4);
               hudLayer.finishFrames();
            }

            if (activeRenderer == null) {
               activeRenderer = new Sprite();
               activeRenderer.loadWithPalette(loadBytes(2, false), 0, loadBytes(3, false), 0, 4);
            }
            break;
         case 3:
            if (characterLayer == null) {
               characterLayer = new Sprite();
               characterLayer.load(loadBytes(4, false), 0);
               characterLayer.prepareFrameFull(0, 0, -1, -1, null, 4);
               characterLayer.finishFrames();
            }

            if (fixedCos == null) {
               fixedCos = new Sprite();
               fixedCos.load(loadBytes(5, false), 0);

               for (int frame = 0; frame < fixedCos.frameCount; frame++) {
                  fixedCos.prepareFrame(frame, 0, -1, -1);
               }

               fixedCos.finishFrames();
            }
            break;
         case 4: {
            if (cursorLayer == null) {
               cursorLayer = new Sprite();
               cursorLayer.loadWithPalette(loadBytes(6, false), 0, loadBytes(7, false), 0, 2);
            }

            closeResourceFile();
            int count = 0;

            for (int layer = 0; layer < 2; layer++) {
               backgroundLayer.prepareLayer(0, layer);
            }

            backgroundLayer.finishFrames();
            backgroundLayer.release();
            break;
         }
         case 5:
            if (exitRequested) {
               popState();
               showMainMenu();
               levelDone = true;
               exitRequested = false;
            } else {
               startLevel();
            }

            focusIndex2 = -1;
            dialogPending = -1;
      }

      bonusCount++;
   }

   private static void releaseLayers() {
      if (backgroundLayer != null) {
         backgroundLayer.release();
         backgroundLayer.releaseImages();
         backgroundLayer = null;
      }

      if (hudLayer != null) {
         hudLayer.release();
         hudLayer = null;
      }

      if (activeRenderer != null) {
         activeRenderer.release();
         activeRenderer = null;
      }

      if (characterLayer != null) {
         characterLayer.release();
         characterLayer = null;
      }

      if (fixedCos != null) {
         fixedCos.release();
         fixedCos = null;
      }

      if (cursorLayer != null) {
         cursorLayer.release();
         cursorLayer = null;
      }

      System.gc();
   }

   private static void refreshAssets() {
      loadStageAssets();
   }

   private static void releaseOverlay() {
      if (spriteSheets != null && spriteSheets[1] != null) {
         spriteSheets[1].release();
         spriteSheets[1] = null;
      }

      stopSound();
   }

   private static void drawFade(Graphics graphics, int progressStyle) {
      if (focusIndex2 == -1) {
         System.out.println("ASDFASDFASDFASDFASDFADSASDF");
         drawHud();
         focusIndex2 = 0;
         screenGraphics.setColor(16777215);
         screenGraphics.fillRect(0, 65, 128, 30);
         screenGraphics.setColor(34);
         screenGraphics.fillRect(0, 66, 128, 28);
         screenGraphics.setColor(16777215);
         screenGraphics.fillRect(0, 67, 128, 26);
         screenGraphics.setColor(34);
         screenGraphics.fillRect(0, 68, 128, 24);
         graphics.drawImage(backgroundImage, 0, 0, 20);
      }

      if (gameState >= 0) {
         drawProgressBar(graphics, 80, bonusCount, progressStyle);
      }
   }

   private static void startLevel() {
      if (flagX) {
         setScreenState(3);
      } else {
         if (musicVolume <= 0) {
            musicVolume = 4;
            levelCleared2[0] = 1;
         }

         currentLevel = (musicVolume - 1) / 8;
         currentDifficulty = currentLevel;
         currentGroup = achievementOrder[currentDifficulty];
         showMainMenu();
         moving = false;
         bonusLevel = 0;
         inputDir = 0;
         cursorX = levelX[currentDifficulty];
         colorCount2 = levelY[currentDifficulty];
         bonusCounter = 0;
         mode = 0;
         animCounter2 = 0;
         accel = 0;
         pendingBonus = false;
         levelDone = false;
         clearSprites();
         sprites2[13].setPalette(1);
         hasSprites = false;
         drawIcon(15);
      }
   }

   private static void updateCursor() {
      if (cursorX != levelX[currentLevel] && !moving) {
         if (bonusCounter > 0) {
            if (cursorX < levelX[currentLevel]) {
               if (cursorX + bonusCounter < levelX[currentLevel]) {
                  cursorX += bonusCounter;
               } else {
                  cursorX = levelX[currentLevel];
               }
            }
         } else if (cursorX > levelX[currentLevel]) {
            if (cursorX + bonusCounter > levelX[currentLevel]) {
               cursorX += bonusCounter;
            } else {
               cursorX = levelX[currentLevel];
            }
         }
      } else if (cursorX == levelX[currentLevel] && colorCount2 != levelY[currentLevel] && !moving) {
         if (mode > 0) {
            if (colorCount2 < levelY[currentLevel]) {
               if (colorCount2 + mode < levelY[currentLevel]) {
                  colorCount2 += mode;
               } else {
                  colorCount2 = levelY[currentLevel];
               }
            }
         } else if (colorCount2 > levelY[currentLevel]) {
            if (colorCount2 + mode > levelY[currentLevel]) {
               colorCount2 += mode;
            } else {
               colorCount2 = levelY[currentLevel];
            }
         }

         if (colorCount2 == levelY[currentLevel]) {
            animCounter2 = -animCounter2;
            if (levelDone && pendingBonus) {
               pendingBonus = false;
               Effect effect;
               addSprite(effect = new Effect(0, 25, sprites2[13], 2, 64, 116, 8960));
               markActive(effect);
            }

            levelDone = false;
         }
      }

      if (moving) {
         if (accel < 0 && animCounter2 > -128) {
            animCounter2 += accel;
         }

         if (accel > 0 && animCounter2 < 128) {
            animCounter2 += accel;
         }
      } else if (animCounter2 != 0 && cursorX == levelX[currentLevel] && colorCount2 == levelY[currentLevel]) {
         animCounter2 += accel;
      }

      if ((keyMask & 32768) != 0) {
         resetAnimCounter();
         drawIcon(24);
         elapsedTicks = 0;
         bonusCount = 0;
         bannerVisible = true;
         bannerStopped = false;
         focusIndex2 = -1;
      }

      if (!moving) {
         inputDir = 0;
         if ((keyMask & 4112) != 0 && cursorX == levelX[currentLevel] && colorCount2 == levelY[currentLevel]) {
            inputDir = 4112;
         }

         if ((keyMask & 8256) != 0 && cursorX == levelX[currentLevel] && colorCount2 == levelY[currentLevel]) {
            inputDir = 8256;
         }

         if ((keyMask & 1028) != 0 && cursorX == levelX[currentLevel] && colorCount2 == levelY[currentLevel]) {
            inputDir = 8256;
         }

         if ((keyMask & 2304) != 0 && cursorX == levelX[currentLevel] && colorCount2 == levelY[currentLevel]) {
            inputDir = 4112;
         }

         if (inputDir == 4112) {
            dialogPending = -1;
            currentLevel--;
            if (currentLevel < 0) {
               currentLevel = 7;
            }

            startTimer(31);
         }

         if (inputDir == 8256) {
            dialogPending = -1;
            currentLevel++;
            if (currentLevel >= 8) {
               currentLevel = 0;
            }

            startTimer(31);
         }

         if ((keyMask & 81952) != 0
            && isLevelUnlocked(currentLevel)
            && cursorX == levelX[currentLevel]
            && colorCount2 == levelY[currentLevel]) {
            pushState();
            currentDifficulty = currentLevel;
            setPhase(0);
            drawIcon(21);
            clearSprites();
            sprites2[13].setPalette(0);
         }

         if (currentDifficulty != currentLevel && achievementOrder[currentDifficulty] != achievementOrder[currentLevel]) {
            moving = true;
            editIndex = achievementOrder[currentDifficulty];
            layoutMode = achievementOrder[currentLevel];
            advanceAnimFrame();
            bonusCounter = levelX[currentLevel] - cursorX >> 1;
            mode = levelY[currentLevel] - colorCount2 >> 1;
            if (bonusCounter < 0) {
               bonusCounter = -20;
            } else {
               bonusCounter = 20;
            }

            if (mode < 0) {
               mode = -20;
            } else {
               mode = 20;
            }

            if (inputDir == 8256) {
               accel = 60;
            } else {
               accel = -60;
            }
         }
      } else {
         advanceAnimFrame();
      }

      if (actionPressed) {
         for (int i = 0; i < 6; i++) {
            boardCounts[i] = 4990;
         }

         holdTicks = 0;
         dialogPending = -1;
         focusIndex2 = -1;
         int nextLevel = 0;

         for (int level = 0; level < 8; level++) {
            if (isLevelUnlocked(level)) {
               nextLevel = level;
            }
         }

         nextLevel += 1;
         if (nextLevel < 8) {
            // Replay every cell up to the next level to rebuild the unlock state
            for (int cell = 0; cell < nextLevel * 8; cell++) {
               cellPhase = 0;
               bonusStage = cell;
               cellOpen = true;
               mapMarker = cell - cell % 8;
               rangeEnd = mapMarker + 8;
               cellValue = 0;
               advanceCell();
            }
         }

         exitPending = false;
         saveOrLoad(true);
      }

      removeDeadSprites();
   }

   private static void advanceAnimFrame() {
      dialogPending = -1;
      focusIndex2 = -1;
      int advanceGroup = 0;
      if (currentGroup == editIndex) {
         if (bonusLevel == achievementTitleIds.length - 1) {
            advanceGroup = 1;
         } else {
            bonusLevel++;
         }
      } else if (currentGroup != layoutMode) {
         advanceGroup = 1;
      } else {
         bonusLevel--;
         if (bonusLevel == 0) {
            moving = false;
            currentDifficulty = currentLevel;
         }
      }

      if (advanceGroup != 0) {
         if (editIndex < layoutMode) {
            currentGroup = (currentGroup + 1) % 2;
         } else {
            currentGroup--;
            if (currentGroup < 0) {
               currentGroup = 1;
            }
         }
      }
   }

   private static void animateMove() {
      dialogPending = -1;
      if (animX == animStep2 && animPhase == hintTicks) {
         currentDifficulty = currentLevel;
         setPhase(0);
         drawIcon(21);
      }

      if (Math.abs(animX - animStep2) > Math.abs(animTick)) {
         animX += animTick;
      } else {
         animX = animStep2;
      }

      if (Math.abs(animPhase - hintTicks) > Math.abs(animPhase2)) {
         animPhase += animPhase2;
      } else {
         animPhase = hintTicks;
      }
   }

   private static boolean isLevelUnlocked(int level) {
      return level * 8 < musicVolume;
   }

   private static void enterLevel(boolean returnToMenu) {
      if (hoverCol != -1) {
         currentLevel = hoverCol;
      }

      if (returnToMenu) {
         drawIcon(23);
         bonusCount = 0;
         focusIndex2 = -1;
         exitRequested = true;
      } else {
         startNewSlot();
      }

      resetAnimCounter();
   }

   private static void tickGame() {
      dialogPending = -1;
      if (gameState == 0) {
         startTimer(20);
      }

      if (keyMask != 0) {
         resetAnimCounter();
         clearSprites();
         enterLevel(hoverCol != -1);
      }

      removeDeadSprites();
   }

   private static void drawLevelInfo(Graphics graphics) {
      if (focusIndex2 != 0) {
         clearSprites();
         focusIndex2 = 0;
         smallFont.scrollOffset = 0;
         drawHud();
         String message = null;
         String title = getString(20);
         int iconFrame = 0;
         if (hoverCol != -1) {
            unloadLevelSprites();
            message = "\u0001\u0002" + getString(170) + '\u0001' + '\u00ff' + getString(150 + 2 * hoverCol);
            loadWorldData();
            fixedCos.getBounds(
               bounds,
               8 + hoverCol,
               0,
               0,
               0,
               0,
               0
            );
         } else if (focusIndex != -1) {
            message = "\u0001\u0002" + getString(168) + '\u0001' + '\u00ff' + getString(focusIndex);
            switch (focusIndex) {
               case 8:
                  iconFrame = 0;
                  break;
               case 9:
                  iconFrame = 1;
                  break;
               case 10:
                  iconFrame = 2;
                  break;
               case 11:
                  iconFrame = 3;
                  break;
               case 12:
                  iconFrame = 4;
                  break;
               case 13:
                  iconFrame = 5;
                  break;
               case 14:
                  iconFrame = 6;
            }

            sprites2[29].getBounds(
               bounds,
               iconFrame,
               0,
               0,
               0,
               0,
               0
            );
         }

         int popupBottom = layoutPopup(
            80,
            126,
            smallFont,
            title,
            smallFont,
            message,
            113,
            1,
            hoverCol != -1 ? fixedCos : sprites2[29],
            hoverCol != -1 ? 8 + hoverCol : iconFrame,
            false,
            0,
            7,
            true,
            -1,
            -1,
            false
         );
         int[] iconBounds = new int[4];
         if (hoverCol != -1) {
            fixedCos.getBounds(iconBounds, 8 + hoverCol, 0, 0, 0, 0, 0);
         } else {
            sprites2[29].getBounds(iconBounds, iconFrame, 0, 0, 0, 0, 0);
         }

         int iconHeight = 0;
         iconHeight = iconBounds[3] - iconBounds[1] >> 8;
         Effect effect;
         addSprite(
            effect = new Effect(0, 25, sprites2[13], 2, 64, popupBottom - (iconHeight >> 1), 8960)
         );
         markActive(effect);
      }

      if (dialogPending != 0) {
         dialogPending = 0;
         graphics.drawImage(backgroundImage, 0, 0, 20);
         int previousPalette = smallFont.currentPalette;
         smallFont.setPalette(1);
         drawCenteredText(graphics, smallFont, getString(71), 1);
         smallFont.setPalette(previousPalette);
      }

      drawSprites(graphics);
   }

   private static void loadWorldData() {
      System.out.println("Load City ICO #$(*#&$(N");
      openResourceFile("/world", false);
      if (fixedCos == null) {
         fixedCos = new Sprite();
         fixedCos.load(loadBytes(5, false), 0);
      }

      closeResourceFile();
   }

   private static void setLastKey(int value) {
      screenState = value;
   }

   private static void updateCooldowns() {
      if (aiLevel == 0) {
         cellOpen = true;

         for (int i = 0; i < 5; i++) {
            if (bonusCounts[i] > 1) {
               bonusCounts[i]--;
            }

            if (bonusCounts[i] == 0) {
               cellOpen = false;
            }
         }
      }
   }

   private static boolean isInputAllowed() {
      if (cursorMode != 4) {
         return false;
      } else if (isStageRunning()) {
         return false;
      } else if (screenState != 8
         && screenState != 36
         && (screenState != 35 || !cellOpen)
         && screenState != 17
         && screenState != 21) {
         return screenState != 6 && !cellOpen && !bonusRound;
      } else {
         return false;
      }
   }

   private static boolean stopSoundAndCheck() {
      if (!isInputAllowed()) {
         if (isStageRunning()) {
            for (int i = 0; i < 49; i++) {
               blockedCells[i] = -1;
            }
         }

         return false;
      } else {
         resetAnimCounter();

         for (int i = 1; i <= cellMatchIds.length - 3; i++) {
            int unitType;
            if ((unitType = cellMatchIds[i] & -196609) == 33) {
               if (!achievementUnlocked[aiLevel]) {
                  cellMatchIds[i] |= 131072;
               } else {
                  cellMatchIds[i] &= -131073;
               }
            }

            if (unitType == 34) {
               if (autoMode) {
                  cellMatchIds[i] |= 131072;
               } else {
                  cellMatchIds[i] &= -131073;
               }
            }
         }

         System.out.println("StopSound");
         resetAnimCounter();
         pushState();
         fillRow(cellMatchIds, 1);
         drawIcon(5);
         drawBoard(screenGraphics);
         drawSprites(screenGraphics);
         drawPlayfieldArea(screenGraphics, 0, 0, 128, 160);
         return true;
      }
   }
}
