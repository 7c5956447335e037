import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] palette;
	public static final byte[] dataBytes;
	public static int linesPerPage;
	public static Graphics screenGraphics;
	public static int animFrame3;
	public static int cursorMode;
	public static int[] levelData2;
	public static int[] blockX;
	public static int[] currentMenu;
	public static int elapsedTicks;
	public static Effect dialog;
	public static int keyHold;
	public static int nextState;
	public static int loadIndex;
	public static int difficulty;
	public static int bonusCount;
	public static int bonusTotal;
	public static int currentDifficulty;
	public static boolean boardReady;
	public static int clipWidth;
	public static int clipHeight;
	public static int boardX;
	public static int boardY;
	public static int screenState;
	public static int fadeAlpha;
	public static Sprite[] spriteSheets;
	public static int textScrollX;
	public static int bgOffsetX;
	public static int bottomBarX;
	public static int scrollX;
	public static String menuText;
	public static int pageIndex;
	public static int itemCount;
	public static int pendingMode;
	public static int dialogStep;
	public static int textHeight;
	public static final int[] accentColors;
	public static final int[] fadeColors;
	public static int[][] cachedRows;
	public static int[] pixelBuffer;
	public static Sprite smallFont;
	public static Sprite[] sprites2;
	
	private static void paintDialogStep(Graphics g) {
		if(pendingMode == 5) {
           	if(dialogStep == 0) {
           		int aInt[] = new int[4];
           		// Bounds come in 8.8 fixed point, hence the >> 8.
           		spriteSheets[2].getBounds(aInt, 2, 0, 0, 0, 0, 0);//measure the text height
				textHeight = (short)(aInt[3] - aInt[1] >> 8) + 1;
			}

			if(dialogStep == 5) {
				// At step 5 the full text goes to screenGraphics and the effect is spawned once.
				spriteSheets[2].draw(screenGraphics, 2, 64, 20, 0, 0, 0);//draw text
				Effect effect = new Effect(0, 25, sprites2[13], 2, 64, 20 + (textHeight >> 1), 8960);
				markActive(effect);
				addSprite(effect);
			}

			if(dialogStep > 1 && dialogStep <= 5) {
				int aInt1[] = new int[4];

				sprites2[20].getBounds(aInt1, dialogStep, 0, 0, 0, 0, 0);
				
				short width = (short)(aInt1[2] - aInt1[0] >> 8);
				int height = (short)(aInt1[3] - aInt1[1] >> 8) + 1;
				
				// Steps 2 to 5 reveal the text through a clip sized by that step's frame and
				// centred on the text.
				g.setClip(64 - (width >> 1), 20 + (textHeight >> 1) - (height >> 1) + 2, width, height - 2);
				spriteSheets[2].draw(g, 2, 64, 20, 0, 0, 0);
			}
		}
		
		g.setClip(0, 0, 128, 160);
		
		if(dialogStep <= 5 && pendingMode == 5) {
			// dialogStep advances once per paint and stops after 5.
			sprites2[20].draw(g, dialogStep++, 64, 20, 0, 0, 0);
		}

		drawSprites(g);
	}
	private static void drawTicker(Graphics g) {
		if(pendingMode == 5) {
			spriteSheets[1].draw(g, 0, bottomBarX >> 8, 160, 0, 0, 0);//scrolls right
		} 
		else
		if(pendingMode == 0 || pendingMode == 1 || pendingMode == 3 || pendingMode == 4) {
			// This is mirrored from the right edge, so it moves opposite to mode 5.
			sprites2[2].draw(g, 2, 128 - (bottomBarX >> 8), 160, 0, 0, 0);//scrolls left
		}
	}
	private static void paintMenuItems(Graphics g) {
		short width = 0;
		if(pageIndex != 0)
			width = Sprite.textOffsets[pageIndex * 4 * 2 - 1];
		
		smallFont.drawText(g, menuText, Sprite.textOffsets, 9, scrollX >> 8, pageIndex * 4, linesPerPage, 20, width + (textScrollX >> 8));
		int lineHeight = smallFont.lineGap + (smallFont.fontHeader[0] & 0xff);
		// Lines past linesPerPage on the page are shifted by bgOffsetX and drawn below the first
		// group.
		smallFont.drawText(g, menuText, Sprite.textOffsets, 9 + bgOffsetX, (scrollX >> 8) + lineHeight * linesPerPage, pageIndex * 4 + linesPerPage, 4 - linesPerPage, 20, width + (textScrollX >> 8));
		int k = 108;
		
		if(pendingMode == 0 || pendingMode == 1 || pendingMode == 3 || pendingMode == 4)
			k = 20;
		
		// The arrow shows only while more pages follow.
		if(pageIndex < itemCount - 1) {
			sprites2[11].drawAnimFrame(g, 3, animFrame3 % 4, k, 60, 0, 0, 0);//arrows sprite
		}
	}
	
	// fills each rectangle of the dialog's current frame with black
	private static void paintHighlights ( Graphics g ) {
		int k = dialog.animIndex;
		int l = dialog.frameIndex;

		// The frame byte selects eight points, read below as four corner pairs.
		short word0 = sprites2[21].frameOffsets[k];
		byte byte0 = sprites2[21].frameData[word0 + l];
		int aInt[] = new int[8];
		int aInt1[] = new int[8];
		int i1 = 0;
		do {
			if(i1 >= 8)
				break;
			aInt[i1] = sprites2[21].getRectX(byte0, i1);
			aInt1[i1] = sprites2[21].getRectY(byte0, i1);
			i1++;
		} while(true);
		int j1 = 0;
		do {
			if(j1 >= 8)  {
				break;
			} else {
				// j1 steps by 2, so j1 + 1 never passes index 7. The +1 makes both corner points
				// part of the fill.
				int rectX = aInt[j1 + 1] - aInt[j1];
				int rectY = aInt1[j1 + 1] - aInt1[j1];
				int rectABSX = Math.abs(rectX);
				int rectABSY = Math.abs(rectY);

				g.setColor(0); 
				g.fillRect(aInt[j1],
							aInt1[j1],
							rectABSX + 1,
							rectABSY + 1);
            	
				j1 += 2;
			}
		} while(true);
	}
	private static void paintDialog(Graphics g) {
		if(boardReady) {
			// The board clip applies only in state 4 with screenState 19 or 6, and is reset to the
			// full screen afterwards.
			if(getState() == 4 && (screenState == 19 || screenState == 6)) {
				setDialogClip(g);
			}
			
			paintHighlights(g);
			dialog.draw(g);
        	
			// The finished frame is still drawn once, and clearing boardReady stops painting from
			// the next call.
			if(dialog.isFinished())
				boardReady = false;
        	else
        		dialog.update();
			
			if(getState() == 4 && (screenState == 19 || screenState == 6)) {
				g.setClip(0, 0, 128, 160);
			}
		}
	}
	
	private static void setDialogClip(Graphics g) {
		g.setClip(boardX, boardY, clipWidth, clipHeight);
	}
	
	private static void clearCaches() {
		if(pixelBuffer != null)
 			pixelBuffer = null;
		
		if(cachedRows != null) {
 			// Clearing the rows first drops their references even if the outer array is still held
 			// elsewhere.
 			for(int i = 0; i < cachedRows.length; i++)
 				cachedRows[i] = null;
 			
 			cachedRows = null;
 		}
 	}
	/*
     * block 0 blends each row from right to left, block 1 from left to right;
     * progress (0..127) sets how much of the previous pixel carries over
     */
	private static void drawFadedPixels(Graphics g, int[] pixels, int srcX, int srcY, int width, int height, int block, int progress) {
        // The buffer only grows and is shared with drawAveragedRegion, so its length can exceed
        // this image.
        if(pixelBuffer == null || pixelBuffer.length < pixels.length)
        	pixelBuffer = new int[pixels.length];
        
        // Clamping to 0..127 also keeps (r3 - a2) * n4 inside int range, since the red difference
        // can reach 0xFF0000.
        int n4 = (progress);
        if(n4 > 127)
        	n4 = 127;
        if(n4 < 0)
        	n4 = 0;
        
        int r3 = 0;
        int g3 = 0;
        int b3 = 0;
        int rgb = 0;
        int a2 = 0;
        int r2 = 0;
        int b2 = 0;
        int rgb2 = 0;
        int n5 = 0;
    	
        int imgSize = width * height;
        if(block == 0)
            for(n5 = imgSize - 1; n5 >= 0; n5--) {
            	rgb2 = pixels[n5];
            	a2 = rgb2 & 0xFF0000;
            	r2 = rgb2 & 0x00FF00;
            	b2 = rgb2 & 0x0000FF;
            	
            	if((n5 + 1) % width == 0) {
            		r3 = a2;
            		g3 = r2;
            		b3 = b2;
            	 } else {
                     // Channels stay in their packed positions. Example with previous 200, current
                     // 100 and n4 64: 100 + (100 * 64 >> 7) = 150.
                     r3 = a2 + ((r3 - a2) * n4 >> 7);
                     g3 = r2 + ((g3 - r2) * n4 >> 7);
                     b3 = b2 + ((b3 - b2) * n4 >> 7);
            	 }
            	 // Alpha is left at zero, which drawRGB ignores because processAlpha is false.
            	 rgb = r3 & 0xFF0000 | g3 & 0x00FF00 | b3;
            	 pixelBuffer[n5] = rgb;
            }

        if(block == 1)
            for(n5 = 0; n5 < imgSize; n5++) {
                rgb2 = pixels[n5];
                a2 = rgb2 & 0xFF0000;
                r2 = rgb2 & 0x00FF00;
                b2 = rgb2 & 0x0000FF;
            	
            	if(n5 % width == 0) {
            		r3 = a2;
            		g3 = r2;
            		b3 = b2;
            	 } else {
                     r3 = a2 + ((r3 - a2) * n4 >> 7);
                     g3 = r2 + ((g3 - r2) * n4 >> 7);
                     b3 = b2 + ((b3 - b2) * n4 >> 7);
            	 }
            	
                rgb = r3 & 0xFF0000 | g3 & 0x00FF00 | b3; 
                pixelBuffer[n5] = rgb;
            }
        
        g.drawRGB(pixelBuffer, 0, width, srcX, srcY,  width, height, false);
        return;
    }
	private static void drawAveragedRegion(Graphics g, Image image, int srcX, int srcY, int width, int height) {
        if(pixelBuffer == null || pixelBuffer.length < width * height)
        	pixelBuffer = new int[width * height];
        
        // A region outside the image is skipped with a warning and nothing is drawn.
        if(srcX < 0 || srcX + width > image.getWidth() || srcY < 0 || srcY + height > image.getHeight()) {
           System.out.println("WARNING FX_PaintSubExposeRegion specified region out of image size");
           return;
        }
        
        image.getRGB(pixelBuffer, 0, width, srcX, srcY, width, height);
        
        int l3 = accentColors[5];
        int l4 = fadeColors[5];
        
        // Index 5 is the default tint. Difficulty colours apply when cursorMode is 5, 4, 18 or 19,
        // or 22 outside pendingMode 3 and 4. State 1, or state 2 showing levelData2 or blockX,
        // keeps accentColors[5] with a divisor based on 60.
        if(getState() != 1 && (getState() != 2 || currentMenu != levelData2 && currentMenu != blockX)) {
            	if(cursorMode != 22 || pendingMode == 3 || pendingMode == 4) {
            		if(cursorMode != 5 && cursorMode != 4 && cursorMode != 18) {
	                	if(cursorMode != 4 || screenState != 8 && screenState != 36) {
		                	if(cursorMode != 4 || screenState != 21) {
		                		if(cursorMode != 19) {
		                			
		                		} else {
		                        	l3 = accentColors[currentDifficulty];
		                        	l4 = fadeColors[currentDifficulty];
		                        }
		                	} else {
		                    	l3 = accentColors[currentDifficulty];
		                    	l4 = fadeColors[currentDifficulty];
		                    }
		                    	
	                	} else {
		                    l3 = accentColors[currentDifficulty];
		                    l4 = fadeColors[currentDifficulty];
	                	}
                	} else {
                        l3 = accentColors[currentDifficulty];
                        l4 = fadeColors[currentDifficulty];
                	}
            	} else {
                    l3 = accentColors[currentDifficulty];
                    l4 = fadeColors[currentDifficulty];
            	}
        } else {
            l4 = 60;
        }
        
        
        // j6 is l4 / 10 truncated. For example, 60 gives k5 1536 and j6 6.
        int k5 = (l4 << 8) / 10;
        int j6 = k5 >> 8;
        int i7 = l3 & 0xFF0000;
        int j7 = l3 & 0x00FF00;
        int k7 = l3 & 0x0000FF;
        int l7 = 0;
        int i8 = 0;
        int j8 = 0;
        int k8 = 0;
        int l8 = 0;
        int i9 = 0;
        
        // each pixel's channel sum, scaled down, is written into the channels set in the tint colour
        for(int k6 = 0; k6 < pixelBuffer.length; k6++) {
            int l6 = pixelBuffer[k6] & 0xFFFFFF;
            l7 = l6 & 0xFF0000;
            i8 = l6 & 0x00FF00;
            j8 = l6 & 0x0000FF;
            pixelBuffer[k6] = 0;
            
            // The channel sum reaches at most 765. With j6 6 that yields 127, and each tint mask
            // then keeps only its own channel's bits.
            int color1 = (l7 >> 16) + (i8 >> 8) + j8;
            int color2 = color1 / j6;
            int j9 = 0;
            if(i7 != 0) {
                pixelBuffer[k6] = color2 << 16 & i7;
                j9 = 1;
            }
            if(j7 != 0) {
                if(j9 == 0)
                    pixelBuffer[k6] = color2 << 8 & j7;
                else
                    pixelBuffer[k6] |= color2 << 8 & j7;
                j9 = 1;
            }
            if(k7 != 0)
                if(j9 == 0)
                    pixelBuffer[k6] = color2 & k7;
                else
                    pixelBuffer[k6] |= color2 & k7;
        }

        g.drawRGB(pixelBuffer, 0, width, srcX, srcY, width, height, false);
    }
}
