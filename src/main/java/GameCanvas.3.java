import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] palette;
	public static final byte[] achievementFlags;
	public static final boolean[] achievementUnlocked;
	public static final int[] achievementTitleIds;
	public static final int[] achievementOrder;
	public static boolean levelCleared;
	public static boolean cascading;
	public static Image spriteSheet;
	public static int clipY;
	public static int clipHeight2;
	public static Image backgroundImage;
	public static Graphics screenGraphics;
	public static int animFrame3;
	public static int gameState;
	public static int cursorMode;
	public static boolean centered;
	public static int[] levelData2;
	public static int[] helpItems;
	public static int[] optionItems;
	public static int[] cellLevels;
	public static int[] cellMatchIds;
	public static int[] rowOffsets;
	public static int[] colOffsets;
	public static int[] blockY;
	public static int[] cellRows;
	public static int[] cellFlags;
	public static int[] bootMenu;
	public static int[] cellUnits;
	public static int[] confirmMenu;
	public static int[] currentMenu;
	public static int lineSpacing;
	public static byte[] fileBuffer;
	public static int firstVisibleRow;
	public static int visibleRows;
	public static int itemCount2;
	public static int itemCount3;
	public static int delayTicks;
	public static int listTop;
	public static int[][] levelData;
	public static int[] fillBuffer;
	public static int stackDepth;
	public static boolean inGameMenu;
	public static int slideDirection;
	public static int scrollAnim2;
	public static int fadeAlpha;
	public static int cursorIndex;
	private static boolean redrawNeeded;
	public static int bonusCount;
	public static int moveSteps;
	public static int boardTop;
	public static int arrowTopY;
	public static int arrowBottomY;
	public static int selectedIndex;
	public static int choiceCount;
	public static int hintTimer;
	public static final int[] choiceTable;
	public static int bestTime;
	public static boolean autoMode;
	public static int currentDifficulty;
	public static int animCounter2;
	public static boolean hasIntro;
	public static int hintCount;
	public static int animX;
	public static int animPhase2;
	public static boolean exitPending;
	public static int[] menuHighlight;
	public static int screenState;
	public static int difficulty2;
	public static int aiLevel;
	public static int animStep;
	public static int comboPoints;
	public static int animCounter;
	public static int bonusValue;
	public static int difficultyMode;
	public static Effect[] effectSprites;
	public static boolean gamePaused;
	public static boolean introSeen;
	public static int bestScore2;
	public static int labelX;
	public static Sprite[] spriteSheets;
	public static boolean helpOpen;
	public static boolean optionB;
	public static int keyMask;
	public static int pendingMode;
	public static int dialogPending;
	public static int focusIndex2;
	public static Sprite smallFont;
	public static Sprite fontSmall;
	public static Sprite[] sprites2;
	public static Sprite borderSprite;
	public static boolean actionPressed;
	public static int holdTicks;

	/**
	 * Draws the selected row of currentMenu and the scroll arrows. Rows come from index 1 to
	 * length - 3, and the last two entries hold the soft-key commands. Bit 131072 marks a
	 * separator, which takes no visible row, and bit 65536 marks a row with no action.
	 */
	private static void drawList(Graphics graphics, boolean languageMode, Sprite fontSmall) {
		if (itemCount3 <= 0) {
			return;
		}

		int separatorCount = 0;
		// Counts the separators between the first visible row and the selection, so visibleIndex
		// is the selection's 1-based position among the visible rows. For example, firstVisibleRow
		// 3, lineSpacing 6 and one separator gives 6 - 1 - 2 = 3.
		final int relativeIndex = lineSpacing;
		for (int i = firstVisibleRow; i < relativeIndex; i++) {
			if ((currentMenu[i] & 131072) != 0) {
				separatorCount++;
			}
		}
		final int visibleIndex = relativeIndex - separatorCount - (firstVisibleRow - 1);
		final int item = currentMenu[lineSpacing];

		int selectionBottom;
		// Each row adds 12 px, plus fileBuffer extra lines times the line pitch. Since & binds
		// looser than +, the mask covers the whole sum spacing + metrics[0]. When the selected row
		// has more lines than the row before, half the difference is added so the highlight sits
		// at its middle.
		if (fileBuffer[visibleIndex] - fileBuffer[visibleIndex - 1] > 0) {
			selectionBottom = listTop + visibleIndex * 12 + (fileBuffer[visibleIndex - 1] * (fontSmall.spacing + fontSmall.metrics[0] & 255))
					+ ((fileBuffer[visibleIndex] - fileBuffer[visibleIndex - 1]) * (fontSmall.spacing + fontSmall.metrics[0] & 255)
							/ 2);
		} else {
			selectionBottom = listTop + visibleIndex * 12 + (fileBuffer[visibleIndex] * (fontSmall.spacing + fontSmall.metrics[0] & 255));
		}

		final int selectionTopOffset = selectionBottom - 12;
		// Arrows are drawn only when the list overflows. A slide runs for 4 frames and then sets
		// slideDirection to -1, which returns to the idle arrows.
		if (itemCount2 > visibleRows) {
			if (slideDirection != -1) {
				if (slideDirection == 2) {
					sprites2[11].drawAnimated(graphics, slideDirection, scrollAnim2 % 4, 64, boardTop + 11, 0, 0, 0);
					scrollAnim2++;
					if (scrollAnim2 >= 4) {
						slideDirection = -1;
					}
				} else if (slideDirection == 3) {
					sprites2[11].drawAnimated(graphics, slideDirection, scrollAnim2 % 4, 64, boardTop + moveSteps - 11, 0, 0, 0);
					scrollAnim2++;
					if (scrollAnim2 >= 4) {
						slideDirection = -1;
					}
				}
			} else {
				sprites2[11].drawAnimated(graphics, 0, animFrame3 % 4, 64, boardTop + 11, 0, 0, 0);
				sprites2[11].drawAnimated(graphics, 1, animFrame3 % 4, 64, boardTop + moveSteps - 11, 0, 0, 0);
			}
		}

		drawMenuRow(graphics, languageMode, selectionTopOffset, item, fontSmall);
		if (currentMenu == levelData2) {
			final int centerX = 0 + randomInt(80);
			final int centerY = 0 + randomInt(100);
			final int topY = 50 + randomInt(45);
			final int bottomY = 0 + randomInt(160);
			drawEffects(graphics, centerX, centerY, topY, bottomY);
		}
		if (currentMenu == helpItems && (item & 65536) != 0) {
			final int itemId = 171;
			final String str = loadString(itemId);

			// Spacing and palette are changed only for this text and restored right after, because
			// smallFont is shared.
			final int n = 3;
			final int j = smallFont.spacing;
			smallFont.spacing = n;
			smallFont.wrapText(str, 126);
			final int k = smallFont.paletteIndex;
			smallFont.setPalette(1);
			smallFont.drawText(graphics, str, Sprite.wrappedLines, 64, 146, 0, -1, 33);
			smallFont.setPalette(k);
			smallFont.spacing = j;
		}
	}

	/**
	 * For toggles 23 and 25, string id means on and id + 1 means off. Id 27 picks one of three
	 * strings, 27 to 29, by difficultyMode.
	 */
	private static String getLabel(int id) {
		if (id == 23) {
			if (helpOpen) {
				return loadString(id);
			}
			return loadString(id + 1);
		} else if (id == 25) {
			if (optionB) {
				return loadString(id);
			}
			return loadString(id + 1);
		} else if (id == 27) {
			return loadString(id + difficultyMode);
		}
		return loadString(id);
	}

	private static void updateSoftKeys() {
		// The last two entries of a menu are the left and right soft-key commands. When the
		// selected row has no action, command 59 is shown as 65, which handleTick treats as no
		// command.
		fadeAlpha = currentMenu[currentMenu.length - 2];
		cursorIndex = currentMenu[currentMenu.length - 1];
		if ((currentMenu[lineSpacing] & 65536) != 0) {
			if (fadeAlpha == 59) {
				fadeAlpha = 65;
			}
			if (cursorIndex == 59) {
				cursorIndex = 65;
			}
		}
		drawFooter();
		drawSoftKeys(screenGraphics, fadeAlpha, cursorIndex);
	}

	/**
	 * Picks firstVisibleRow so the selection sits near the middle. It counts up to visibleRows / 2
	 * non-separator rows above, then fills downward to the last item at length - 3. If the bottom
	 * runs short, it moves the top further up. For example, with visibleRows 5, two rows are taken
	 * above when they exist. Index 0 is never a row.
	 */
	private static void updateScroll() {
		final int center = visibleRows / 2;
		if (itemCount2 > visibleRows) {
			int j = 1;
			int i;
			for (i = lineSpacing - 1; i > 0 && j - 1 < center; i--) {
				if ((currentMenu[i] & 131072) == 0) {
					j++;
				}
			}
			int k = i + 1;

			for (i = lineSpacing + 1; i <= currentMenu.length - 3 && j < visibleRows; i++) {
				if ((currentMenu[i] & 131072) == 0) {
					j++;
				}
			}

			while (j < visibleRows && k > 1) {
				if ((currentMenu[k - 1] & 131072) == 0) {
					j++;
				}
				--k;
			}

			// A new first row sets focusIndex2 and redrawNeeded, so the list repaints only when it
			// actually scrolls.
			if (k != firstVisibleRow) {
				firstVisibleRow = k;
				focusIndex2 = 1;
				redrawNeeded = true;
			}
		} else {
			firstVisibleRow = 1;
		}
	}

	private static void handleTick() {
		// While a confirmed press waits out delayTicks, navigation is ignored. The command runs on
		// the tick the count reaches 0.
		if (delayTicks > 0) {
			delayTicks--;
			if (delayTicks == 0) {
				handleCommand(currentMenu[lineSpacing]);
			}
			return;
		}
		if (actionPressed && currentMenu == helpItems) {
			difficulty2 = 255;
			focusIndex2 = -1;
			dialogPending = -1;
			changeMenuAt(helpItems, 1);
			holdTicks = 0;
			return;
		}
		if (itemCount3 > 0) {
			int old = lineSpacing;
			// Bits 1028 move up and bits 2304 move down, wrapping between 1 and length - 3. Rows
			// with any bit of 655360 set, which includes separators, are skipped. This loops
			// forever if no row is selectable.
			if ((keyMask & 1028) != 0) {
				do {
					lineSpacing--;
					if (lineSpacing <= 0) {
						lineSpacing = currentMenu.length - 3;
					}
				} while ((currentMenu[lineSpacing] & 655360) != 0);
				slideDirection = 2;
				scrollAnim2 = 0;
				updateScroll();
			} else if ((keyMask & 2304) != 0) {
				do {
					lineSpacing++;
					if (lineSpacing > currentMenu.length - 3) {
						lineSpacing = 1;
					}
				} while ((currentMenu[lineSpacing] & 655360) != 0);
				slideDirection = 3;
				scrollAnim2 = 0;
				updateScroll();
			}
			if (old != lineSpacing) {
				updateSoftKeys();
			}
		}
		if (currentMenu != cellFlags) {
			// Bit 32768 is the left soft key and bit 65536 the right. Bits 16416 pick the selected
			// row, but only if it has an action. In that case handleKey gives feedback first and
			// the command runs 3 ticks later.
			if ((keyMask & '耀') != 0) {
				if (fadeAlpha != 65) {
					handleCommand(fadeAlpha);
				}
			} else if ((keyMask & 65536) != 0) {
				if (cursorIndex != 65) {
					handleCommand(cursorIndex);
				}
			} else if ((keyMask & 16416) != 0 && (currentMenu[lineSpacing] & 65536) == 0 && itemCount3 > 0) {
				handleKey(currentMenu[lineSpacing] & '\uffff');
				delayTicks = 3;
			}
			return;
		}
		// On the cellFlags menu, any key runs the selected command.
		if (keyMask != 0) {
			handleCommand(currentMenu[lineSpacing]);
		}
	}

	/**
	 * Commands 23, 54, 55 and 59 start no timer here. Outside the in-game menu, every other
	 * command calls startTimer(1).
	 */
	private static void handleKey(int key) {
		switch (key) {
		case 23:
		case 54:
		case 55:
		case 59:
			return;
		default:
			if (!inGameMenu) {
				startTimer(1);
			}
			return;
		}
	}

	private static void handleCommand(int cmd) {
		// Commands carrying bit 65536 are inert. Only the low 16 bits select the action.
		if ((cmd & 65536) != 0) {
			return;
		}
		switch (cmd & '\uffff') {
		case 31:
			changeMenu(rowOffsets);
			return;
		case 16:
			openScreen(1, 3, 16);
			return;
		case 18:
			openScreen(2, 8, 18);
			return;
		case 20:
			openScreen(4, 6, 20);
			return;
		case 17:
			openScreen(6, 15, 122);
			return;
		case 6:
			openScreen(3, 0, 6);
			return;
		case 27:
			// Cycles difficultyMode through 0, 1 and 2. Setting gameState to 0 also happens after
			// the other option toggles.
			difficultyMode = (difficultyMode + 1) % 3;
			gameState = 0;
			return;
		case 30:
			if (inGameMenu) {
				pushState();
				selectedIndex = 0;
				dialogPending = -1;
				focusIndex2 = -1;
				hintTimer = 5;
				drawIcon(19);
				choiceCount = choiceTable.length / 2;
			} else {
				// choiceTable holds pairs, so half its length is the number of choices.
				openScreen(0, choiceTable.length / 2, 30);
			}
			return;
		case 0:
		case 62:
			endTransition();
			changeMenu(blockY);
			lineSpacing = 2;
			return;
		case 32:
			enterMode(0);
			popState();
			dialogPending = -1;
			focusIndex2 = -1;
			// All 49 menuHighlight entries are reset to 2 whenever a mode is re-entered from the
			// menu.
			for (int i = 0; i < 49; i++) {
				menuHighlight[i] = 2;
			}
			return;
		case 34:
			changeMenu(cellRows);
			lineSpacing = 2;
			return;
		case 33:
			changeMenu(cellUnits);
			lineSpacing = 2;
			return;
		case 22:
			changeMenu(colOffsets);
			lineSpacing = 2;
			return;
		case 8:
			// Commands 8 to 15 map to aiLevel 0 to 7, so achievementFlags needs at least 8
			// entries. Command 14 leaves hasIntro unchanged, and command 13 also clears autoMode.
			hasIntro = false;
			pushState();
			aiLevel = 0;
			currentDifficulty = achievementFlags[aiLevel];
			resetScene();
			return;
		case 9:
			hasIntro = false;
			pushState();
			aiLevel = 1;
			currentDifficulty = achievementFlags[aiLevel];
			resetScene();
			return;
		case 10:
			hasIntro = false;
			pushState();
			aiLevel = 2;
			currentDifficulty = achievementFlags[aiLevel];
			resetScene();
			return;
		case 11:
			hasIntro = false;
			pushState();
			aiLevel = 3;
			currentDifficulty = achievementFlags[aiLevel];
			resetScene();
			return;
		case 12:
			hasIntro = false;
			pushState();
			aiLevel = 4;
			currentDifficulty = achievementFlags[aiLevel];
			resetScene();
			return;
		case 13:
			hasIntro = false;
			pushState();
			aiLevel = 5;
			currentDifficulty = achievementFlags[aiLevel];
			autoMode = false;
			resetScene();
			return;
		case 14:
			pushState();
			aiLevel = 6;
			currentDifficulty = achievementFlags[aiLevel];
			resetScene();
			return;
		case 15:
			hasIntro = false;
			pushState();
			aiLevel = 7;
			currentDifficulty = achievementFlags[aiLevel];
			resetScene();
			return;
		case 1:
			hasIntro = true;
			pushState();
			resetAnimation();
			dialogPending = -1;
			focusIndex2 = -1;
			if (gamePaused || difficultyMode == 0) {
				drawIcon(23);
				bonusCount = 0;
			} else {
				startRound();
			}
			return;
		case 2:
			autoMode = false;
			drawIcon(2);
			changeMenu(helpItems);
			return;
		case 4:
			changeMenu(optionItems);
			return;
		case 5:
			changeMenu(cellLevels);
			return;
		case 40:
			popState();
			dialogPending = -1;
			enterMode(0);
			return;
		case 39:
			flushCombo();
			saveOrLoad(true);
			// The target row is read at the current stackDepth before popState. It is assigned
			// after the pop, so it wins over whatever the pop leaves in lineSpacing.
			final int target = fillBuffer[stackDepth];
			popState();
			lineSpacing = target;
			dialogPending = -1;
			enterMode(0);
			return;
		case 37:
		case 58:
			if (currentMenu == cellLevels) {
				saveOrLoad(true);
			}
			if (cursorMode == 15 || cursorMode == 21) {
				resetAnimation();
			}
			enterMode(2);
			popState();
			// The cursorMode check is repeated because it is tested again once enterMode and
			// popState have run.
			if (cursorMode == 15 || cursorMode == 21) {
				resetAnimation();
			}
			dialogPending = -1;
			focusIndex2 = -1;
			for (int i = 0; i < 49; i++) {
				menuHighlight[i] = 2;
			}
			if (currentMenu == levelData2) {
				gameState = -1;
			}
			return;
		case 36:
			if (aiLevel == 7) {
				// At aiLevel 7, bonusValue is added to bestTime and bestScore2 keeps the largest
				// single bonusValue.
				bestTime += bonusValue;
				if (bonusValue > bestScore2) {
					bestScore2 = bonusValue;
				}
				saveOrLoad(true);
			}
			levelCleared = true;
			return;
		case 42:
		case 52:
			showMainMenu();
			if (currentMenu == cellFlags) {
				smallFont.setPalette(0);
				exitPending = false;
				// Before GameApp.launch, the sprite sheets are dropped and System.gc is called so
				// their memory can be reclaimed. This path pops down to depth 0. The path below
				// pops until stackDepth is below 0.
				if (GameApp.launchEnabled) {
					introSeen = true;
					unloadLevelSprites();
					clearSprites();
					while (stackDepth >= 1) {
						popState();
					}
					if (spriteSheets != null) {
						spriteSheets[2] = null;
					}
					spriteSheet = null;
					System.gc();
					drawIcon(10);
					introSeen = false;
					resetAnimation();
					centered = true;
					saveOrLoad(true);
					final String string = loadString(483);
					GameApp.launch(string, 0);
				}
				return;
			}
			if (aiLevel == 7) {
				bestTime += bonusValue;
				if (bonusValue > bestScore2) {
					bestScore2 = bonusValue;
				}
			}
			if (currentMenu == blockY) {
				for (int i = 0; i < 2; i++) {
					// Effects on the blockY menu are stepped to completion before the state stack
					// is emptied.
					while (!effectSprites[i].isDone()) {
						effectSprites[i].step();
					}
				}
			}
			saveOrLoad(true);
			clearSprites();
			while (stackDepth >= 0) {
				popState();
			}
			return;
		case 45:
			showMainMenu();
			if (aiLevel == 7) {
				bestTime += bonusValue;
				if (bonusValue > bestScore2) {
					bestScore2 = bonusValue;
				}
			}
			saveOrLoad(true);
			clearSprites();
			while (stackDepth >= 1) {
				popState();
			}
			return;
		case 59:
			if (itemCount3 > 0) {
				handleKey(currentMenu[lineSpacing] & '\uffff');
				delayTicks = 3;
			}
			return;
		case 54:
			helpOpen = true;
			drawList(screenGraphics, false, fontSmall);
			drawIcon(1);
			return;
		case 55:
			helpOpen = false;
			drawList(screenGraphics, false, fontSmall);
			drawIcon(1);
			return;
		case 25:
			optionB = !optionB;
			if (optionB) {
				startTimer(-1);
			}
			gameState = 0;
			return;
		case 23:
			helpOpen = !helpOpen;
			if (helpOpen) {
				startTimer(1);
			} else {
				resetAnimation();
			}
			gameState = 0;
			return;
		case 7:
			HudRenderer.reset();
			changeMenu(bootMenu);
			lineSpacing = 2;
			return;
		case 66:
			unloadLevelSprites();
			pushState();
			spriteSheet = null;
			System.gc();
			if (spriteSheets != null) {
				spriteSheets[2] = null;
			}
			drawIcon(10);
			resetAnimation();
			centered = true;
			saveOrLoad(true);
			final String string = loadString(483);
			GameApp.launch(string, 0);
			return;
		case 43:
			// On cellFlags, this unwinds to depth 0 and then falls through to pop once more.
			if (currentMenu == cellFlags) {
				exitPending = false;
				saveOrLoad(true);
				clearSprites();
				while (stackDepth >= 1) {
					popState();
				}
			}
			// falls through
		case 49:
			popState();
			dialogPending = -1;
			enterMode(0);
			return;
		case 46:
			clearSprites();
			popState();
			return;
		case 48:
			updateState2();
			popState();
			popState();
			return;
		case 51:
			saveOrLoad(true);
			introSeen = true;
			popState();
			introSeen = false;
			bonusValue = 0;
			countTiles();
			drawIcon(4);
			dialogPending = -1;
			focusIndex2 = -1;
			updateState2();
			if (aiLevel == 0) {
				checkInput(2);
			}
			return;
		}
	}

	private static void drawCenteredText(Graphics graphics, Sprite fontMono, String string, int color) {
		// Blinks, drawing only on 2 of every 4 animFrame3 frames. screenState 8 overrides every
		// other offset with -2.
		if (animFrame3 % 4 < 2) {
			int offset = -2;
			if (getState() == 4 && (screenState == 45 || screenState == 46)) {
				offset = 1;
			} else if (getState() == 2 && currentMenu == cellFlags) {
				offset = 4;
			}
			if (screenState == 8) {
				offset = -2;
			}
			final short[] lines = fontMono.wrapText(string, 124);
			int savedPalette = 0;
			if (color > -1) {
				savedPalette = fontMono.paletteIndex;
				fontMono.setPalette(color);
			}
			fontMono.drawText(graphics, string, lines, 64, boardTop + moveSteps + 16 - 14 - offset, 0, -1, 33);
			if (color > -1) {
				fontMono.setPalette(savedPalette);
			}
		}
	}

	private static int drawPopupBox(Graphics graphics, int centerY, int maxHeight, Sprite titleFont, String title, Sprite bodyFont, String body, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean reserveIcon, int padding, int page, int pageCount) {
		return drawPopupBoxEx(graphics, centerY, maxHeight, titleFont, title, bodyFont, body, wrapWidth, spacing, iconSprite, iconFrame, reserveIcon, 0, padding, page, pageCount);
	}

	private static int drawPopupBoxEx(Graphics graphics, int centerY, int maxHeight, Sprite titleFont, String title, Sprite bodyFont, String body, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean reserveIcon, int extraHeight, int padding, int page, int pageCount) {
		return layoutPopup(centerY, maxHeight, titleFont, title, bodyFont, body, wrapWidth, spacing, iconSprite, iconFrame, reserveIcon, extraHeight, padding, page != -1, page, pageCount, page != -1);
	}

	/**
	 * Returns the box height. The height is the padding times 2, or times 3 with an icon, plus the
	 * icon, extraHeight and text height, clamped to maxHeight. It is then raised to at least 110,
	 * so 110 wins over a smaller maxHeight.
	 */
	private static int layoutPopup(int centerY, int maxHeight, Sprite titleFont, String title, Sprite bodyFont, String body, int wrapWidth, int spacing, Sprite iconSprite, int iconFrame, boolean reserveIcon, int extraHeight, int padding, boolean largeFooter, int page, int pageCount, boolean compact) {
		int iconHeight = 0;
		if (iconFrame != -1) {
			final int[] bounds = new int[4];
			iconSprite.getBounds(bounds, iconFrame, 0, 0, 0, 0, 0);
			// Bounds are shifted right by 8 to get pixels.
			iconHeight = bounds[3] - bounds[1] >> 8;
		} else if (reserveIcon) {
			iconHeight = 0;
			final int[] bounds = new int[4];
			// reserve room for the tallest frame of the icon sprite
			for (int frame = 0; frame < iconSprite.frames.length; frame++) {
				iconSprite.getBounds(bounds, frame, 0, 0, 0, 0, 0);
				if (bounds[3] - bounds[1] >> 8 > iconHeight) {
					iconHeight = bounds[3] - bounds[1] >> 8;
				}
			}
		}
		if (spacing != -1) {
			bodyFont.spacing = spacing;
		}
		bodyFont.wrapText(body, wrapWidth);
		// For example, 3 lines with lineHeight 10 and spacing 2 give 30 + 2 * 2 = 34.
		final int textHeight = Sprite.wrappedLines[0] * Sprite.lineHeight + (Sprite.wrappedLines[0] - 1) * bodyFont.spacing;
		int rows = 2;
		if (iconFrame != -1 || reserveIcon) {
			rows++;
		}
		int height = padding * rows + iconHeight + extraHeight + textHeight;
		if (height > maxHeight) {
			height = maxHeight;
		}
		if (height < 110) {
			height = 110;
		}
		final int savedPalette = titleFont.paletteIndex;
		if (titleFont.equals(smallFont)) {
			titleFont.setPalette(1);
		}
		drawHeaderEx(screenGraphics, centerY - (height >> 1), height, title != null, titleFont, title, largeFooter, compact);
		titleFont.setPalette(savedPalette);
		if (iconFrame != -1) {
			final int iconY = (height - padding - textHeight >> 1) + centerY - (height >> 1) - (iconHeight >> 1);
			labelX = iconY;
			iconSprite.drawSprite(screenGraphics, iconFrame, 64, iconY, 0, 0, 0);
		}
		// The body is wrapped again because drawHeaderEx wraps the title into the shared static
		// Sprite.wrappedLines.
		bodyFont.wrapText(body, wrapWidth);
		bodyFont.drawText(screenGraphics, body, Sprite.wrappedLines, 64, centerY + (height >> 1) - padding, 0, -1, 33);
		// The page indicator reads "page / pageCount" and appears only when there is more than one
		// page.
		if (page != -1 && pageCount > 1) {
			final int savedPagePalette = titleFont.paletteIndex;
			if (titleFont.equals(smallFont)) {
				titleFont.setPalette(1);
			}
			titleFont.drawString(screenGraphics, new StringBuffer().append(page).append(" / ").append(pageCount).toString(), 64,
					centerY + (height >> 1) + 16 - 8, 3);
			titleFont.setPalette(savedPagePalette);
			sprites2[11].drawSprite(screenGraphics, 4, 64, centerY + (height >> 1) + 16 - 8, 0, 0, 0);
		}
		return height;
	}

	private static void drawTitle(Graphics graphics, int x, int y, Sprite kerningSmall, String string) {
		drawHeader(graphics, x, y, true, kerningSmall, string, false);
	}

	private static void drawLabeledRow(Graphics graphics, int x, int y, int h, Sprite kerningSmall, String string, String str, int iconFrame, int spacing) {
		if (spacing != -1) {
			kerningSmall.spacing = spacing;
		}
		if (iconFrame != -1) {
			y -= 24;
		}
		kerningSmall.prepareText(str);
		// Here y is the wrap width, reduced by 24 to leave room for an icon. The box is centred on
		// x, with a height of the text plus 14.
		final short[] lines = kerningSmall.wrapText(str, y);
		final int boxHeight = lines[0] * Sprite.lineHeight + (lines[0] - 1) * kerningSmall.spacing + 14;
		drawTitle(graphics, x - (0 + boxHeight >> 1), 0 + boxHeight, kerningSmall, string);
		int textX = 64;
		if (iconFrame != -1) {
			textX = 76;
		}
		final short[] rowLines = kerningSmall.wrapText(str, y);
		kerningSmall.setPalette(0);
		kerningSmall.drawText(graphics, str, rowLines, textX, boardTop + 7 + 0, 0, -1, 17);
		if (iconFrame != -1) {
			drawTileSprite(graphics, iconFrame, (textX - (y >> 1) - 2 >> 1) + 2, boardTop + (moveSteps >> 1), false);
		}
	}

	private static void drawCursor(Graphics graphics, int x, int y) {
		drawHeader(graphics, x, y, false, null, null, false);
	}

	private static void drawHeader(Graphics graphics, int x, int y, boolean withTitle, Sprite kerningSmall, String string, boolean largeFooter) {
		drawHeaderEx(graphics, x, y, withTitle, kerningSmall, string, largeFooter, false);
	}

	private static void drawHeaderEx(Graphics graphics, int x, int y, boolean withTitle, Sprite kerningSmall, String string, boolean largeFooter, boolean compact) {
		drawHeaderImpl(graphics, x, y, withTitle, kerningSmall, string, largeFooter, compact);
	}

	/**
	 * Records clipY, boardTop and moveSteps, which later drawing such as drawList uses for arrow
	 * and text positions. The top and bottom pieces grow the box outward. For example, a titled
	 * box of height 110 with a large footer moves y up by 24 and grows to 150, leaving 150 - 24 -
	 * 24 = 102 px inside.
	 */
	private static void drawHeaderImpl(Graphics graphics, int y, int height, boolean withTitle, Sprite kerningSmall, String string, boolean largeFooter, boolean compact) {
		clipY = y;
		clipHeight2 = height;
		moveSteps = height;
		boardTop = y;

		int topPiece = -1;
		int bottomPiece = -1;
		int leftEdge = -1;
		int rightEdge = -1;
		int topInset = 0;
		int bottomInset = 0;
		int left = 0;
		int width = 128;

		if (!compact) {
			left = 2;
			width = 124;
			if ((getState() == 2 && currentMenu == levelData2) || (getState() == 5 && currentMenu == cellMatchIds) || getState() == 22) {
				leftEdge = 18;
				rightEdge = 19;
			} else {
				leftEdge = 16;
				rightEdge = 17;
			}
			if (!withTitle) {
				topPiece = 12;
				topInset = 4;
			} else {
				topPiece = 9;
				topInset = 16 + 8;
			}
			if (!largeFooter) {
				if ((getState() == 2 && currentMenu == levelData2) || (getState() == 5 && currentMenu == cellMatchIds) || getState() == 22) {
					if (getState() != 22 || pendingMode == 5) {
						bottomPiece = 13;
					} else {
						bottomPiece = 40;
					}
					bottomInset = 4;
				} else {
					bottomPiece = 11;
					bottomInset = 6;
				}
			} else {
				bottomPiece = 10;
				bottomInset = 16 + 8;
			}
		} else if (getState() == 4 && (screenState == 45 || screenState == 46)) {
			topPiece = 14;
			topInset = 16;
			bottomPiece = 15;
			bottomInset = 16;
		}

		int titleOffset = 3;
		if (topPiece == 9) {
			height += 16 + 8;
			y -= 16 + 8;
		} else if (topPiece == 12) {
			height += 2 + 2;
			y -= 2 + 2;
		} else if (topPiece == 14) {
			height += 16;
			y -= 16;
			titleOffset = -8;
		}

		if (bottomPiece == 10) {
			height += 16;
		} else if (bottomPiece == 11) {
			height += 2 + 4;
		} else if (bottomPiece == 13 || bottomPiece == 39 || bottomPiece == 40) {
			height += 4;
		} else if (bottomPiece == 15) {
			height += 16;
		}

		if (!isStageRunning() && (getState() != 4 || (screenState != 45 && screenState != 46 && screenState != 8 && screenState != 36 && screenState != 21)) && getState() != 18 && (getState() != 2 || currentMenu != confirmMenu)) {
			drawAveragedRegion(screenGraphics, backgroundImage, left, y + topInset, width, height - topInset - bottomInset);
		} else {
			int frameHeight = height - topInset - bottomInset - 1;
			if (getState() == 2 && currentMenu == confirmMenu) {
				frameHeight++;
			}
			drawFrame(screenGraphics, left, y + topInset, width, frameHeight);
		}

		if (!compact) {
			graphics.setClip(left, y + topInset, width, height - topInset - bottomInset);

			// Side edge pieces are tiled every 7 px inside the clip, then the clip is reset to the
			// full 128 x 160 screen.
			for (int yCoord = y + topInset; yCoord < y + height - bottomInset; yCoord += 7) {
				sprites2[6].drawSprite(graphics, leftEdge, 64, yCoord, 0, 0, 0);
				sprites2[6].drawSprite(graphics, rightEdge, 64, yCoord, 0, 0, 0);
			}

			graphics.setClip(0, 0, 128, 128 + 32);
		} else if (getState() != 4 || (screenState != 45 && screenState != 46)) {
			sprites2[6].drawSprite(graphics, 3, 64, 80, 0, 0, 0);
			sprites2[7].drawSprite(graphics, 3, 64, 80, 0, 0, 0);
			borderSprite.drawSprite(graphics, 0, 64, boardTop, 0, 0, 0);
			borderSprite.drawSprite(graphics, 0, 64, boardTop + moveSteps - 1, 0, 0, 0);
		}

		if (topPiece != -1) {
			arrowTopY = y;
			sprites2[6].drawSprite(graphics, topPiece, 64, arrowTopY, 0, 0, 0);
		}
		if (bottomPiece != -1) {
			arrowBottomY = y + height - bottomInset - 1;
			sprites2[6].drawSprite(graphics, bottomPiece, 64, arrowBottomY, 0, 0, 0);
		}

		if (withTitle) {
			// Title text uses palette 1 only for smallFont, and the previous palette is restored
			// afterwards.
			final short[] lines = kerningSmall.wrapText(string, width);
			final int savedPalette = kerningSmall.paletteIndex;
			if (kerningSmall.equals(smallFont)) {
				kerningSmall.setPalette(1);
			}

			if (!compact) {
				kerningSmall.drawText(graphics, string, lines, 64, y + 14, 0, -1, 17);
			} else {
				kerningSmall.drawText(graphics, string, lines, 64, boardTop - titleOffset, 0, -1, 33);
			}

			kerningSmall.setPalette(savedPalette);
		}
	}
}
