import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] valueTable;
    public static final byte[] byteTable;
    public static final boolean[] flagTable;
    public static final int[] offsetTable;
    public static final int[] lookupTable;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int animFrame3;
    public static int gameState;
    public static int[] counters;
    public static int[] bufferX;
    public static int[] bufferY;
    public static int[] bufferW;
    public static int counterValue;
    public static int[] indexTable;
    public static int[][] grid;
    public static int[] orderTable;
    public static int posX;
    public static int posY;
    public static int extentX;
    public static int extentY;
    public static Effect[] effects;
    public static int fadeTimer;
    public static Sprite mainSprite;
    public static int difficulty;
    public static int nextState;
    public static Effect player;
    public static int keyHold;
    public static int boardTop;
    public static boolean popupOpen;
    public static final int[] achievementLevelIds;
    public static final int[] achievementPanelIds;
    public static int pendingAction;
    public static int selectedIndex;
    public static int itemCount;
    public static int hintTimer;
    public static int titleIndex;
    public static byte collectedBits;
    public static final int[] choiceTable;
    public static int rewardTextWidth;
    public static int rewardTextOffset;
    public static byte[] cellFlagsA;
    public static int bonusStage;
    public static boolean autoMode;
    public static int currentLevel;
    public static int mapMarker;
    public static int rangeEnd;
    public static boolean boardReady;
    public static byte cellValue;
    public static int hintCount;
    public static int connected;
    public static int auxCounter;
    public static int stateTimer;
    public static int labelIndex;
    public static int phase;
    public static int aiLevel;
    public static int updateCount;
    public static int clearCount;
    public static int frameTimer;
    public static int levelIndex;
    public static int bonusD;
    public static int bonusValue;
    public static int boardDelay;
    public static int[] candidateIndexes;
    public static byte[] flagsN;
    public static int keyCountA;
    public static byte[] levelDoneB;
    public static int keyCountB;
    public static byte[] clearFlags;
    public static int clearIndex;
    public static byte[] levelDoneD;
    public static int levelCursorD;
    public static byte[] levelUnlocked;
    public static int keyCountD;
    public static byte[] levelCompleted;
    public static int classIndex;
    public static final int[] thresholdTable;
    public static byte[] highScoreNames;
    public static int keyCountF;
    public static boolean hasSprites;
    public static int keyMask;
    public static int dialogPending;
    public static int focusIndex2;
    public static Sprite smallFont;
    public static Sprite[] sprites2;
    public static boolean actionPressed;
    public static int holdTicks;
    public static String appVersion;

    private static void showAchievementInfo()
    {
        player = null;
        String s = null;
        Sprite sprite = null;
        // -1 marks the animated variant, and 0 is the fixed frame of the placeholder.
        int i = -1;
        // Locked achievements show a placeholder icon and no animation
        if ((difficulty & achievementPanelIds[selectedIndex]) != 0)
        {
            sprite = sprites2[achievementLevelIds[selectedIndex]];
        } else
        {
            sprite = sprites2[28];
            i = 0;
        }
        switch (selectedIndex)
        {
            case 0:
                if ((difficulty & 1) != 0)
                {
                    // Unlocked achievements use description 136 + index. Locked ones use the hint
                    // at 123 + 2 * index.
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(123);
                }
                break;

            case 1:
                if ((difficulty & 2) != 0)
                {
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(125);
                }
                break;

            case 2:
                if ((difficulty & 4) != 0)
                {
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(127);
                }
                break;

            case 3:
                if ((difficulty & 8) != 0)
                {
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(129);
                }
                break;

            case 4:
                if ((difficulty & 0x10) != 0)
                {
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(131);
                }
                break;

            case 5:
                if ((difficulty & 0x20) != 0)
                {
                    s = getText(136 + selectedIndex);
                } else
                {
                    s = getText(133);
                }
                break;
        }
        System.out.println((new StringBuffer()).append("Game_Achievements.hxx_179 ===== ").append(getText(19)).toString());
        System.out.println((new StringBuffer()).append("Game_Achievements.hxx_180 ===== ").append(s).toString());
        drawPopupBox(screenGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, s, 116, 3, sprite, i, i == -1, 7, selectedIndex + 1, itemCount);
        // Only the unlocked variant gets an animated effect. It is placed at boardTop + 7.
        if (i == -1)
        {
            showPopup(sprite, 64, (boardTop + 96) - 89);
        }
    }

    private static void determineAchievementToShow()
    {
        System.out.println("DetermineAchievementToShow DetermineAchievementToShow");
        pendingAction = 0;
        keyHold = 0;
        // Each mode (aiLevel 0 to 6) has its own progress counter. When that counter reaches 14,
        // bit 1 << aiLevel is queued in nextState unless difficulty already holds it. The mode's
        // progress array is cleared either way, so counting starts over.
        if (keyCountA == 14 && aiLevel == 0)
        {
            if ((difficulty & 1) == 0)
            {
                nextState |= 1;
            }
            for (int i = 0; i < flagsN.length; i++)
            {
                flagsN[i] = 0;
            }

        }
        if (keyCountB == 14 && aiLevel == 1)
        {
            if ((difficulty & 2) == 0)
            {
                nextState |= 2;
            }
            for (int j = 0; j < levelDoneB.length; j++)
            {
                levelDoneB[j] = 0;
            }

        }
        if (clearIndex == 14 && aiLevel == 2)
        {
            if ((difficulty & 4) == 0)
            {
                nextState |= 4;
            }
            for (int k = 0; k < clearFlags.length; k++)
            {
                clearFlags[k] = 0;
            }

        }
        if (levelCursorD == 14 && aiLevel == 3)
        {
            if ((difficulty & 8) == 0)
            {
                nextState |= 8;
            }
            for (int l = 0; l < levelDoneD.length; l++)
            {
                levelDoneD[l] = 0;
            }

        }
        if (keyCountD == 14 && aiLevel == 4)
        {
            if ((difficulty & 0x10) == 0)
            {
                nextState |= 0x10;
            }
            for (int i1 = 0; i1 < levelUnlocked.length; i1++)
            {
                levelUnlocked[i1] = 0;
            }

        }
        if (keyCountF == 14 && aiLevel == 5)
        {
            if ((difficulty & 0x20) == 0)
            {
                nextState |= 0x20;
            }
            for (int j1 = 0; j1 < highScoreNames.length; j1++)
            {
                highScoreNames[j1] = 0;
            }

        }
        if (classIndex == 14 && aiLevel == 6)
        {
            if ((difficulty & 0x40) == 0)
            {
                nextState |= 0x40;
            }
            for (int k1 = 0; k1 < levelCompleted.length; k1++)
            {
                levelCompleted[k1] = 0;
            }

        }
        // Show the lowest pending achievement bit first and mark it as unlocked
        if (nextState != 0)
        {
            // Worked example: with nextState 0b0101, pendingAction becomes 1 and nextState becomes
            // 0b0100. Only one achievement is taken per call, so the rest are shown on later
            // calls.
            for (int l1 = 0; l1 < 7; l1++)
            {
                if ((nextState & 1 << l1) != 0)
                {
                    pendingAction = 1 << l1;
                    nextState &= ~(1 << l1);
                    difficulty |= 1 << l1;
                    break;
                }
            }

        }
        // This branch runs only when no achievement is pending. A connected item is then shown as
        // pendingAction 65 + connected. Resetting connected to -1 makes it appear once.
        if (pendingAction == 0 && connected != -1)
        {
            pendingAction = 65 + connected;
            connected = -1;
        }
    }

    private static void updateAchievementTimer()
    {
        phase++;
        if (player != null)
        {
            player.updateEffect();
        }
        if (phase == 1)
        {
            // This runs only on the first tick after phase resets to 0, once per popup page.
            startTimer(20);
            saveOrLoad(true);
        }
        // Keys are ignored until phase reaches 10. phase drops back to 0 whenever a new page or
        // popup is shown.
        if (phase >= 10 && keyMask != 0 && !boardReady)
        {
            resetAnimCounter();
            // keyHold 0 is the first page and 1 is the second. pendingAction 64 has no second
            // page, so a key there fetches the next achievement right away.
            if (keyHold == 0)
            {
                if (pendingAction != 64)
                {
                    keyHold++;
                } else
                {
                    determineAchievementToShow();
                    if (pendingAction == 0)
                    {
                        tickMenu();
                    }
                }
                phase = 0;
                dialogPending = -1;
                focusIndex2 = -1;
            } else
            {
                // A key on the second page moves to the next queued achievement. If none is left,
                // tickMenu is called instead of resetting the popup.
                determineAchievementToShow();
                if (pendingAction == 0)
                {
                    tickMenu();
                } else
                {
                    phase = 0;
                    dialogPending = -1;
                    focusIndex2 = -1;
                }
            }
        }
        // This is forced to -1 on every tick, so drawHelp repaints the background each frame.
        dialogPending = -1;
        if (!boardReady && popupOpen && fadeTimer == 0)
        {
            popupOpen = false;
        }
    }

    private static void drawHelp(Graphics graphics)
    {
        // A nonzero focusIndex2 asks for the popup to be rebuilt. Setting it to 0 makes the
        // rebuild happen once per change.
        if (focusIndex2 != 0)
        {
            popupOpen = false;
            player = null;
            focusIndex2 = 0;
            drawHud();
            String s = "";
            Sprite sprite = null;
            int i = -1;
            // i is the position of pendingAction in achievementPanelIds. For item popups
            // (pendingAction >= 65) nothing matches, so i stays -1 and sprite stays null.
            for (int j = 0; j < achievementPanelIds.length; j++)
            {
                if (pendingAction == achievementPanelIds[j])
                {
                    i = j;
                    sprite = sprites2[achievementLevelIds[i]];
                }
            }

            if (pendingAction >= 65)
            {
                s = getText(169);
            }
            // First-page text comes from the odd entries 124 to 134, and second-page text from 136
            // + i.
            if (pendingAction == 1)
            {
                if (keyHold == 0)
                {
                    s = getText(124);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingAction == 2)
            {
                if (keyHold == 0)
                {
                    s = getText(126);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingAction == 4)
            {
                if (keyHold == 0)
                {
                    s = getText(128);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingAction == 8)
            {
                if (keyHold == 0)
                {
                    s = getText(130);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingAction == 16)
            {
                if (keyHold == 0)
                {
                    s = getText(132);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingAction == 32)
            {
                if (keyHold == 0)
                {
                    s = getText(134);
                } else
                {
                    s = getText(136 + i);
                }
            } else
            if (pendingAction == 64 && keyHold == 0)
            {
                s = getText(135);
            }
            // Item popups have no first page, so keyHold is forced to 1. This makes them go
            // straight to showItemDialog.
            if (pendingAction >= 65)
            {
                keyHold = 1;
            }
            // The sprite is indexed with i, so this path needs pendingAction to be one of
            // achievementPanelIds.
            if (keyHold == 0)
            {
                System.out.println((new StringBuffer()).append("Game_Achievements.hxx_608 ===== ").append(getText(19)).toString());
                System.out.println((new StringBuffer()).append("Game_Achievements.hxx_609 ===== ").append(s).toString());
                int k = layoutPopup(80, 126, smallFont, getText(20), smallFont, s, 114, 1, sprites2[achievementLevelIds[i]], 0, false, 0, 7, true, -1, -1, false);
                hasSprites = false;
                int ai[] = new int[4];
                sprites2[achievementLevelIds[i]].getBounds(ai, 0, 0, 0, 0, 0, 0);
                // This is the x of the icon beside the title. Example: glyphWidths[0] 3, glyphSize
                // 5 and gap 1 give a text width of 17. With k 100 the result is ((100-7-17)>>1) +
                // (80-50) = 68.
                int i1 = ((k - 7) - (Sprite.glyphWidths[0] * Sprite.glyphSize + (Sprite.glyphWidths[0] - 1) * smallFont.gap) >> 1) + (80 - (k >> 1));
                Effect effect;
                addSprite(effect = new Effect(0, 25, sprites2[13], 2, 64, i1, 8960));
                markActive(effect);
            } else
            {
                popupOpen = true;
                if (pendingAction >= 65)
                {
                    selectedIndex = pendingAction - 65;
                    showItemDialog(s);
                } else
                {
                    System.out.println((new StringBuffer()).append("Game_Achievements.hxx_608 ===== ").append(getText(19)).toString());
                    System.out.println((new StringBuffer()).append("Game_Achievements.hxx_609 ===== ").append(s).toString());
                    layoutPopup(80, 126, smallFont, getText(19), smallFont, s, 114, 1, sprite, -1, true, 0, 7, true, -1, -1, false);
                    if (sprite != null)
                    {
                        showPopup(sprite, 64, (boardTop + 96) - 89);
                    }
                }
            }
        }
        if (dialogPending != 0)
        {
            dialogPending = 0;
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (!boardReady)
        {
            drawSprites(graphics);
        }
        // The background is repainted under the effect. The effect itself is drawn only on the
        // second page.
        if (player != null)
        {
            graphics.drawImage(backgroundImage, 0, 0, 20);
            if (keyHold == 1)
            {
                player.draw(graphics);
            }
        }
        if (keyHold == 0)
        {
            drawCenteredText(graphics, smallFont, getText(476), 1);
        } else
        {
            drawCenteredText(graphics, smallFont, getText(71), 1);
        }
    }

    private static void showPopup(Sprite sprite, int i, int j)
    {
        player = new Effect(sprite, i, j, null);
        player.setStep(0);
    }

    /**
     * i becomes hintTimer, which selects the screen kind. j is the item count and k the title text
     * id.
     */
    private static void openScreen(int i, int j, int k)
    {
        // candidateIndexes is reset to the order 0 to 5 each time a screen opens.
        for (int l = 0; l < 6; l++)
        {
            candidateIndexes[l] = l;
        }

        clearSprites();
        resetAnimCounter();
        pushState();
        dialogPending = -1;
        focusIndex2 = -1;
        drawIcon(12);
        selectedIndex = 0;
        itemCount = j;
        hintTimer = i;
        titleIndex = k;
        if (i == 3)
        {
            // One page per "*" separator in the text table
            itemCount = 1;
            // The scan covers text entries 219 to 382. Example: two "*" entries give itemCount 3.
            for (int i1 = 0; i1 < 164; i1++)
            {
                if (getText(219 + i1).compareTo("*") == 0)
                {
                    itemCount++;
                }
            }

        }
    }

    private static void processInput()
    {
        dialogPending = -1;
        if ((keyMask & 0x1010) != 0)
        {
            dialogPending = -1;
            focusIndex2 = -1;
            selectedIndex--;
            // Backward moves wrap to the last item, and forward moves wrap to the first.
            if (selectedIndex < 0)
            {
                selectedIndex = itemCount - 1;
            }
        }
        if ((keyMask & 0x2040) != 0)
        {
            dialogPending = -1;
            focusIndex2 = -1;
            selectedIndex++;
            if (selectedIndex >= itemCount)
            {
                selectedIndex = 0;
            }
        }
        if (hintTimer == 6 && (keyMask & 0x900) != 0)
        {
            dialogPending = -1;
            focusIndex2 = -1;
            // Screen 6 also jumps by 5 and wraps with a modulo. Example: itemCount 12 and
            // selectedIndex 9 give 14, which becomes 2.
            selectedIndex += 5;
            if (selectedIndex >= itemCount)
            {
                selectedIndex %= itemCount;
            }
        }
        if (hintTimer == 6 && (keyMask & 0x404) != 0)
        {
            dialogPending = -1;
            focusIndex2 = -1;
            selectedIndex -= 5;
            if (selectedIndex < 0)
            {
                // Example: 2 - 5 = -3, and with itemCount 12 this becomes 9.
                selectedIndex = itemCount + selectedIndex;
            }
        }
        if (hintTimer == 2 && actionPressed)
        {
            holdTicks = 0;
            // collectedBits is a byte, so the compound assignment keeps only bits for indexes 0 to
            // 7.
            collectedBits |= 1 << selectedIndex;
            dialogPending = -1;
            focusIndex2 = -1;
        }
        if (hintTimer == 4 && actionPressed)
        {
            // On screen 4 the action sets the achievement bit in difficulty directly.
            difficulty |= 1 << selectedIndex;
            holdTicks = 0;
            dialogPending = -1;
            focusIndex2 = -1;
        }
        if ((keyMask & 0x8000) != 0)
        {
            dialogPending = -1;
            focusIndex2 = -1;
            // Bit 0x8000 returns to the previous state via popState.
            popState();
        }
        if (hintTimer == 0)
        {
            dialogPending = -1;
        }
        if (hintTimer == 4 && player != null)
        {
            player.updateEffect();
        }
        if (hintTimer == 2)
        {
            removeDeadSprites();
        }
    }

    private static void paintMenuScreen(Graphics graphics)
    {
        if (focusIndex2 != 0)
        {
            hasSprites = false;
            if (hintTimer == 2)
            {
                clearSprites();
            }
            focusIndex2 = 0;
            player = null;
            drawHud();
            if (hintTimer == 0)
            {
                // choiceTable holds two entries per item. The even entry is the title text id and
                // the odd one is used by the detail screens.
                titleIndex = choiceTable[selectedIndex * 2];
            }
            if (hintTimer == 1 || hintTimer == 3)
            {
                int i = smallFont.lineSpacing;
                // Line spacing is set to 1 only for the header and counter, then restored.
                smallFont.setLineSpacing(1);
                drawHeaderEx(screenGraphics, 27, 106, true, smallFont, getText(titleIndex), true, true);
                if (itemCount > 1)
                {
                    smallFont.drawText(screenGraphics, (new StringBuffer()).append(selectedIndex + 1).append(" / ").append(itemCount).toString(), 64, 141, 3);
                    sprites2[11].drawPart(screenGraphics, 4, 64, 141, 0, 0, 0);
                }
                smallFont.setLineSpacing(i);
            }
            if (hintTimer != 1)
            {
                drawFooter();
            }
            drawSoftKeys(screenGraphics, 58, 65);
            switch (hintTimer)
            {
            case 0:
                paintSubScreen(graphics);
                break;

            case 1:
                drawResultScreen();
                break;

            case 2:
                showItemDialog(null);
                break;

            case 3:
                // Pages are separated by "*" entries; find the bounds of the selected page
                int i1 = 0;
                int j1 = 0;
                int k1 = 0;
                if (selectedIndex != 0)
                {
                    // Page p begins after the p-th "*" entry. Page 0 begins at entry 0.
                    for (int l1 = 0; l1 < 164; l1++)
                    {
                        if (getText(219 + l1).compareTo("*") == 0)
                        {
                            k1++;
                            if (k1 == selectedIndex)
                            {
                                i1 = l1 + 1;
                                break;
                            }
                        }
                    }

                }
                j1 = 164;
                // The search starts at i1 + 1, so the first entry of a page is never taken as its
                // end. Example: separators at 5 and 12 and selectedIndex 1 give entries 6 to 11.
                for (int i2 = i1 + 1; i2 < 164; i2++)
                {
                    if (getText(219 + i2).compareTo("*") == 0)
                    {
                        j1 = i2;
                        break;
                    }
                }
                String s = "";
                for (int j2 = i1; j2 < j1; j2++)
                {
                    s = (new StringBuffer()).append(s).append(getText(219 + j2)).toString();
                    // appVersion follows entry 1. That entry falls on page 0 unless entry 0 is a
                    // separator.
                    if (j2 == 1)
                    {
                        s = (new StringBuffer()).append(s).append(" ").append(appVersion).append(" ").toString();
                    }
                    // Entries are joined by newlines, with none after the last.
                    if (j2 != j1 - 1)
                    {
                        s = (new StringBuffer()).append(s).append("\n").toString();
                    }
                }

                // gap stays 2 after this. Later width sums that read smallFont.gap use it.
                smallFont.gap = 2;
                smallFont.drawParagraph(screenGraphics, s, 64, 80, 3);
                break;

            case 4:
                showAchievementInfo();
                break;

            case 6:
                drawLevelLabel();
                break;
            }
        }
        // A nonzero dialogPending repaints the background. On screen 0 it also redraws the
        // animated parts of titles 190 and 192 over it.
        if (dialogPending != 0)
        {
            dialogPending = 0;
            graphics.drawImage(backgroundImage, 0, 0, 20);
            if (hintTimer == 0)
            {
                if (titleIndex == 190)
                {
                    drawTiles(graphics, false);
                } else
                if (titleIndex == 192)
                {
                    paintRewardText(graphics, false);
                }
            }
            if (player != null && hintTimer == 4)
            {
                player.draw(graphics);
            }
        }
        if (hintTimer == 2)
        {
            drawSprites(graphics);
        }
    }

    private static void showItemDialog(String s)
    {
        // Items not yet in collectedBits show placeholder text and sprite 28 and return early.
        if ((collectedBits & 1 << selectedIndex) == 0)
        {
            String s1 = getText(171);
            int i = 0;
            drawPopupBox(screenGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, s1, 118, 3, sprites2[28], 0, false, 7, selectedIndex + 1, itemCount);
            return;
        }
        clearSprites();
        dialogPending = -1;
        showDialog((new StringBuffer()).append("/i").append(selectedIndex).toString(), false);
        Sprite sprite;
        (sprite = new Sprite()).setImage(loadImage(0, false), 0);
        prepareBonus();
        int j = 0;
        // Outside state 12, selectedIndex becomes -2 and itemCount -1. The page number passed is
        // then -1 and the last flag false. selectedIndex keeps the value -2 afterwards.
        if (getState() == 12)
        {
            s = getText(142 + selectedIndex);
            j = 118;
        } else
        {
            j = 114;
            selectedIndex = -2;
            itemCount = -1;
        }
        int k = layoutPopup(80, 126, smallFont, getState() != 12 ? getText(18) : getText(titleIndex), smallFont, s, j, 1, sprite, 0, false, 0, 7, true, selectedIndex + 1, itemCount, selectedIndex + 1 != -1);
        int ai[] = new int[4];
        sprite.getBounds(ai, 0, 0, 0, 0, 0, 0);
        // Bounds are in 8.8 fixed point
        int l = ai[3] - ai[1] >> 8;
        Effect effect;
        // The effect is placed above the popup, shifted up by half the sprite height.
        addSprite(effect = new Effect(0, 25, sprites2[13], 2, 64, k - (l >> 1), 8960));
        markActive(effect);
        playSound(2);
    }

    private static void paintTitleScreen(Graphics graphics)
    {
        if (focusIndex2 != 0)
        {
            focusIndex2 = 0;
            drawHud();
            titleIndex = choiceTable[selectedIndex * 2];
            paintSubScreen(graphics);
            drawSoftKeys(screenGraphics, 58, 65);
        }
        // The background and animated part are redrawn every frame. The static part is rebuilt
        // only when focusIndex2 is nonzero.
        graphics.drawImage(backgroundImage, 0, 0, 20);
        if (titleIndex == 190)
        {
            drawTiles(graphics, false);
        } else
        if (titleIndex == 192)
        {
            paintRewardText(graphics, false);
        }
    }

    private static void paintSubScreen(Graphics graphics)
    {
        switch (titleIndex)
        {
        case 190:
            drawTiles(screenGraphics, true);
            return;

        case 191:
            String s = getText(choiceTable[1 + selectedIndex * 2]);
            // The text is wrapped at 114 before the empty box is drawn, then rewrapped at 132 for
            // drawing inside it.
            smallFont.setWidth(s, 114);
            drawPopupBox(screenGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, "", 114, 3, null, -1, false, 7, selectedIndex + 1, itemCount);
            smallFont.setWidth(s, 132);
            smallFont.drawTextLines(screenGraphics, s, Sprite.glyphWidths, 64, 80, 0, -1, 3);
            return;

        case 192:
            paintRewardText(graphics, true);
            return;

        case 193:
            measureRewardText();
            return;
        }
    }

    private static void paintRewardText(Graphics graphics, boolean flag)
    {
        Sprite sprite = null;
        int i = 0;
        int j = 0;
        int k = choiceTable[selectedIndex * 2 + 1];
        String s = "";
        switch (k)
        {
        case 174:
            j = -1;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(175)).toString();
            break;

        case 176:
            j = -2;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(177)).toString();
            break;

        case 178:
            j = 0x1000;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(179)).append("\n").append(getText(180)).toString();
            break;

        case 181:
            j = 3840;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(182)).append("\n").append(getText(183)).toString();
            break;

        case 184:
            j = 128;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(185)).append("\n").append(getText(186)).toString();
            break;

        case 187:
            j = 21;
            s = (new StringBuffer()).append("\001\002").append(getText(k)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(188)).append("\n").append(getText(189)).toString();
            break;
        }
        // A true flag builds the popup and records rewardTextWidth and rewardTextOffset. A false
        // flag draws the per-frame animation from those saved values, so the true call must come
        // first.
        if (flag)
        {
            // j values -1 and -2 choose fixed sprites. Any other j is passed on as a tile value to
            // drawTileSprite and drawSelection.
            if (j == -1)
            {
                sprite = sprites2[36];
            } else
            if (j == -2)
            {
                sprite = sprites2[38];
            } else
            {
                sprite = sprites2[40];
            }
            System.out.println((new StringBuffer()).append("text ---------").append(s).toString());
            rewardTextWidth = drawPopupBox(screenGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, s, 126, 4, sprite, -1, true, 7, selectedIndex + 1, itemCount);
            rewardTextOffset = Sprite.glyphWidths[0] * Sprite.glyphSize + (Sprite.glyphWidths[0] - 1) * smallFont.gap;
        } else
        {
            if (j == -1)
            {
                // This uses the same centering formula as in drawHelp, with the values saved by
                // the flag-true call.
                i = (rewardTextWidth - 7 - rewardTextOffset >> 1) + (80 - (rewardTextWidth >> 1));
                sprites2[36].drawAt(graphics, 0, animFrame3 % 8, 64, i, 0, 0, 0);
            } else
            if (j == -2)
            {
                i = (rewardTextWidth - 7 - rewardTextOffset >> 1) + (80 - (rewardTextWidth >> 1));
                sprites2[38].drawAt(graphics, 3, gameState % 16, 64, i, 0, 0, 0);
                sprites2[39].drawAt(graphics, 2, gameState % 16, 56, i - 8, 0, 0, 0);
            } else
            {
                i = (rewardTextWidth - 7 - rewardTextOffset >> 1) + (80 - (rewardTextWidth >> 1));
                drawTileSprite(graphics, j, 64, i, false);
                drawSelection(graphics, j, 64, i);
            }
        }
    }

    private static void measureRewardText()
    {
        // Choice values 8 to 14 map to their description texts, and i - 8 gives frames 0 to 6.
        int i = choiceTable[selectedIndex * 2 + 1];
        int j = 0;
        Sprite sprite = null;
        switch (i)
        {
        case 8:
            j = 194;
            break;

        case 9:
            j = 195;
            break;

        case 10:
            j = 196;
            break;

        case 11:
            j = 197;
            break;

        case 12:
            j = 198;
            break;

        case 13:
            j = 199;
            break;

        case 14:
            j = 108;
            break;
        }
        sprite = sprites2[29];
        int i1 = i - 8;
        String s1 = (new StringBuffer()).append("\001\002").append(getText(i)).append(getLabelSeparator()).append('\001').append('\377').append("\n").append(getText(j)).toString();
        rewardTextWidth = drawPopupBox(screenGraphics, 80, 126, smallFont, getText(titleIndex), smallFont, s1, 125, 4, sprite, i1, i1 == -1, 7, selectedIndex + 1, itemCount);
        rewardTextOffset = Sprite.glyphWidths[0] * Sprite.glyphSize + (Sprite.glyphWidths[0] - 1) * smallFont.gap;
    }

    private static void startNewSlot()
    {
        // Each level owns a block of 8 slots, and rangeEnd is exclusive. Example: level 2 gives
        // slots 16 to 23.
        mapMarker = currentLevel * 8;
        rangeEnd = mapMarker + 8;
        // Pick the first free slot of this level's block of 8, or advance if the block is full
        if (cellFlagsA[rangeEnd - 1] == 0)
        {
            // If the last slot is free, the first free slot is chosen. The last slot is the
            // fallback.
            bonusStage = rangeEnd - 1;
            for (int i = mapMarker; i < rangeEnd; i++)
            {
                if (cellFlagsA[i] == 0)
                {
                    bonusStage = i;
                    break;
                }
            }

        } else
        {
            // If the block's last slot is already set, play continues from the slot after the
            // previous bonusStage.
            bonusStage++;
        }
        dialogPending = -1;
        focusIndex2 = -1;
        aiLevel = 8;
        // levelIndex is the position within the block of 8.
        levelIndex = bonusStage % 8;
        bonusValue = 0;
        countTiles();
        drawIcon(4);
        autoMode = true;
        startGame();
    }

    private static void updateDifficulty()
    {
        // Example: levelIndex 5 gives i = 3.
        int i = (levelIndex / 2) + 1;
        int j = 0;
        int ai[] = {
            0, 500 * i, 1500 * i, 2500 * i
        };
        cellValue = 0;
        hintCount = 0;
        switch (aiLevel)
        {
        // Modes not listed, such as 6 and 7, keep cellValue 0.
        default:
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
        case 8:
            j = boardDelay;
            // cellValue is 0 below 15 and 1 from 15 to 34. It is 2 from 35 to 49 and 3 at 50 or
            // more.
            if (j < 15)
            {
                cellValue = 0;
            } else
            if (j < 35)
            {
                cellValue = 1;
            } else
            if (j < 50)
            {
                cellValue = 2;
            } else
            {
                cellValue = 3;
            }
            break;

        case 4:
            j = bonusD;
            // In mode 4 a lower bonusD scores higher. Example: with a threshold of 10, bonusD 12
            // gives 3, 14 gives 2, 16 gives 1 and 17 gives 0.
            if (j <= 2 + thresholdTable[levelIndex])
            {
                cellValue = 3;
            } else
            if (j <= 4 + thresholdTable[levelIndex])
            {
                cellValue = 2;
            } else
            if (j <= 6 + thresholdTable[levelIndex])
            {
                cellValue = 1;
            }
            break;
        }
    }
}
