import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] palette;
    public static final int[] achievementTitleIds;
    public static final int[] achievementOrder;
    public static int cameraX;
    public static Image spriteSheet;
    public static int clipY;
    public static int clipHeight2;
    public static Graphics screenGraphics;
    public static Graphics altBufferGraphics;
    public static Graphics auxGraphics;
    public static int gameState;
    public static int cursorMode;
    public static int[] blockX;
    public static int[] cellFlags;
    public static int[] bootMenu;
    public static int[] cellUnits;
    public static int[] confirmMenu;
    public static int[] currentMenu;
    public static byte[] fileBuffer;
    public static byte difficulty3;
    public static int[] buildIndex;
    public static int[][] levelData;
    public static int[] fillBuffer;
    public static int menuIndex;
    public static short stringOffset;
    public static Effect[] sprites;
    public static Effect currentSprite;
    public static Sprite characterLayer;
    public static Sprite hudSprite;
    public static int difficulty;
    public static byte collectedBits;
    public static byte[] keyBindings;
    public static byte[] levelCleared2;
    public static int bestScore;
    public static int bestTime;
    public static byte[] cellFlagsA;
    public static byte[] cellFlagsB;
    public static int musicVolume;
    public static int currentDifficulty;
    public static boolean hasIntro;
    public static int connected;
    public static int animX;
    public static int boardWidth;
    public static int boardHeight;

    public static int[] cellTypes;

    public static int colorCount;
    public static int phase;
    public static int difficulty2;
    public static int aiLevel;
    public static int hintCellB;
    public static int comboPoints;
    public static int animFrame;
    public static int animCounter;
    public static int levelIndex;
    public static int bonusD;
    public static int bonusValue;
    public static int cursorY;
    public static int ownPieceIndex;
    public static boolean gamePaused;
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
    public static int[] typeCounts;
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
    public static int counterL;
    public static int counterM;
    public static int counterN;
    public static int ammoBonus;
    public static int counterP;
    public static int counterQ;
    public static int bestScore2;
    public static int bestPercent;
    public static int lastMove;
    public static Sprite boardBackground;
    public static byte[] highScoreNames;
    public static int keyCountF;
    public static int leftIcon;
    public static int actionDelay;
    public static int flagsA;
    public static int flagsB;
    public static int[] keyMasks;
    public static int[] keyColumns;
    public static int pendingCount;
    public static boolean flagX;
    public static boolean flagY;
    public static Random random;
    public static Sprite[] spriteSheets;
    private static String resourcePath;
    private static int stageIndex;
    private static int cellPhase;
    private static int offsetX;
    private static int offsetY;

    public static int[] playerTypes;
    public static String[] mimeTypes;

    public static int[] soundPriorities;
    public static Sprite2 soundThread;
    public static int activeSound;
    public static Player[] players2;
    public static long lastVibrateTime;
    public static boolean helpOpen;
    public static boolean optionB;
    public static int inputLock;
    public static int inputFlags;
    public static int keyMask;
    public static int keysPrev;
    private static int keyAccum;
    private static int keyReleaseAccum;
    public static int[] keyHistory;
    public static int keyHead;
    public static int keyCount;

    public static byte[][] resourceData;
    public static short[][] resourceOffsets;
    public static String resourceName;
    public static int resourceCount;
    public static int[] resourceStarts;
    public static byte[][] resourceBlocks;

    public static final int[] paletteSizes;

    public static int[] lineBuffer;
    public static int currentColor;
    public static short[] sineTable;

    /**
     * pendingCount is decremented first, so it indexes the last queued entry and consumes it. If
     * the mask is none of 4, 8, 32 or 16, titleId stays −1 and getString returns "???".
     */
    private static void handleReset() {
        int titleId = -1;
        pendingCount--;
        String[] pages = new String[2];

        if(keyMasks[pendingCount] == 4 ) {
            pages[0] = getString(188);
            pages[1] = getString(189);
            titleId = 187;
        } else if(keyMasks[pendingCount] == 8 ) {
            pages[0] = getString(185);
            pages[1] = getString(186);
            titleId = 184;
        } else if(keyMasks[pendingCount] == 32 ) {
            pages[0] = getString(182);
            pages[1] = getString(183);
            titleId = 181;
        } else if(keyMasks[pendingCount] == 16 ) {
            pages[0] = getString(179);
            pages[1] = getString(180);
            titleId = 178;
        }

        startIntro(2);
        actionDelay = 6;
        leftIcon = keyColumns[pendingCount];
        setPageLabels(pages);
        setSubtitle(getString(titleId));
        measurePanel();
        // The mask is recorded in both flag sets, which marks this entry as shown.
        flagsA |= keyMasks[pendingCount];
        flagsB |= keyMasks[pendingCount];
        setTransition(5, 5);
    }

    /**
     * bound must be non-zero, or the % throws ArithmeticException.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /*
     * Picks a random tile type for the cell at (x, y) that makes no match there
     * and is not already used too often; gives up after 7 tries and returns the last one tried.
     */
    private static int chooseType(int x, int y) {
        if (aiLevel == 4) {
            return 25;
        }

        int boardIndex = x + y * 7;
        // Each type may fill at most an equal share of the board. For example, 56 cells with 4
        // colors allow 14 of each type.
        int idxMax = ((boardHeight * boardWidth) / colorCount);
        int idxCurrent = 0;
        int[] tempStorage = new int[6];

        System.arraycopy(typeCounts, 0, tempStorage, 0, 6);

        // At this level the player's own type counts as half, so it stays under the cap longer and
        // is picked more often.
        if (aiLevel == 3) {
            tempStorage[ownPieceIndex] /= 2;
        }

        boolean valid;
        int hint;

        do {
            hint = candidateIndexes[randomInt(colorCount)];
            // hasMatchAt reads cellTypes, so the candidate is written in for the test and the old
            // value is put back after every try.
            int savedType = cellTypes[boardIndex];
            cellTypes[boardIndex] = hint;
            boolean noMatch = !hasMatchAt(x, y);
            boolean unusedBlock = tempStorage[hint] < idxMax;
            valid = noMatch & unusedBlock;
            cellTypes[boardIndex] = savedType;
            ++idxCurrent;
        } while (!valid && idxCurrent < 7);

        return hint;
    }

    /* Resets the per-game counters, flags and level tables */
    private static void resetBoard() {
        for (int idx = 0; idx < 6; idx++) {
                boardCounts[idx] = 0;
        }

        counterA = 0;
        counterB = 0;
        counterC = 0;
        counterD = 0;
        bestRound = 0;
        bestCombo = 0;
        counterG = 0;
        bestMoves = 0;
        counterI = 0;
        bestScore2 = 0;
        bestRun = 0;
        counterL = 0;
        counterM = 0;
        counterN = 0;
        ammoBonus = 0;
        counterP = 0;
        counterQ = 0;

        bestScore = 0;
        bestTime = 0;

        flagsA = 0;
        flagsB = 0;

        difficulty2 = 1;

        bestPercent = 0;
        lastMove = -1;
        collectedBits = 0;
        keyCountA = -1;

        flagsN = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            flagsN[idx] = 0;

        keyCountB = -1;

        levelDoneB = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            levelDoneB[idx] =0;

        clearIndex = -1;

        clearFlags = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            clearFlags[idx] =0;

        levelCursorD = -1;

        levelDoneD = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            levelDoneD[idx] =0;

        keyCountD = -1;

        levelUnlocked = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            levelUnlocked[idx] =0;

        keyCountF = -1;

        highScoreNames = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            highScoreNames[idx] =0;

        classIndex = -1;

        levelCompleted = new byte[15];
        for (int idx = 0; idx < 15; idx++)
            levelCompleted[idx] =0;

        musicVolume = 4;
        levelCleared2[0] = 1;
        gamePaused = false;
        flagX = true;
        flagY = true;
        difficulty = 0;
        musicVolume = 0;

        // cellFlagsA and cellFlagsB need at least 64 entries, keyBindings 8, levelCleared2 16 and
        // boardCounts 6. They are not allocated here.
        for (int idx = 0; idx < 64; idx++) {
            cellFlagsA[idx] = 0;
            cellFlagsB[idx] = 0;
        }

        for (int idx = 0; idx < 8; idx++)
            keyBindings[idx] = 2;

        for (int idx = 0; idx < 16; idx++)
            levelCleared2[idx] = 0;
    }

    /**
     * @param newPhase sub-step run by updateStage() in its last loading step
     */
    private static void setCellPhase(int newPhase) {
        cellPhase = newPhase;
    }

    /**
     * One loading step per call, selected by gameState. Steps 4 and any unlisted state do nothing.
     */
    private static void updateStage() {
        switch(gameState) {
            case 0:
                stageIndex = currentDifficulty;
                moveCursorBy(stageIndex);
                spriteSheets = null;
                spriteSheets = new Sprite[3];
                return;

            // Stages 0–7 map to files /c1–/c8. Any other stage keeps the previous resourcePath.
            case 1:
                switch(stageIndex) {
                    case 0:
                        resourcePath = "/c1";
                        break;

                    case 1:
                        resourcePath = "/c2";
                        break;

                    case 2:
                        resourcePath = "/c3";
                        break;

                    case 3:
                        resourcePath = "/c4";
                        break;

                    case 4:
                        resourcePath = "/c5";
                        break;

                    case 5:
                        resourcePath = "/c6";
                        break;

                    case 6:
                        resourcePath = "/c7";
                        break;

                    case 7:
                        resourcePath = "/c8";
                }

                openResourceFile(resourcePath, false);
                return;
            case 2:
                spriteSheets[0] = new Sprite();
                spriteSheets[0].load(readResource(0, false), 0);
                if(spriteSheets != null) {
                    spriteSheets[2] = null;
                }

                spriteSheets[2] = new Sprite();
                spriteSheets[2].load(readResource(2, false), 0);
                return;
            case 3:
                if(hasIntro) {
                    spriteSheets[1] = new Sprite();
                    spriteSheets[1].load(readResource(1, false), 0);
                    int[] firstRect = new int[4];
                    spriteSheets[1].getFrameRect(firstRect, 1, 0, 0, 0, 0, 0);
                    int[] rect = new int[4];
                    spriteSheets[1].getFrameRect(rect, 0, 0, 0, 0, 0, 0);
                    // Subtraction binds tighter than >>, so this is the frame width and height
                    // with the low 8 bits dropped.
                    offsetX = rect[2] - rect[0] >> 8;
                    offsetY = rect[3] - rect[1] >> 8;
                    if(stageIndex == 7) {
                        return;
                    }
                }
            // Step 3 falls through to here and ends either way, whether or not the stage is 7.
            case 4:
            default:
                break;
            case 5:
                // Without the intro, sheet 1 was never loaded in step 3, so it must be skipped
                // here.
                int first = 1;
                if(!hasIntro) {
                    ++first;
                }

                for(int sheet = first; sheet < 3; ++sheet) {
                    for(int cache = 0; cache < spriteSheets[sheet].paletteCount; ++cache) {
                        spriteSheets[sheet].buildCache(cache, 0, -1, -1);
                    }

                    // Pixel data is released only after every palette's cache has been built from
                    // it.
                    spriteSheets[sheet].freeData();
                }
                break;
            case 6:
                closeResourceFile();
                return;
            case 7:
                switch(cellPhase) {
                    case 0:
                        // Stages 0–7 give sounds 21–28, inside the 0–30 range playSoundEx accepts.
                        playSound(21 + stageIndex);
                        setScreenState(5);
                        return;
                    case 4:
                        if(boardBackground != null) {
                            boardBackground = null;
                        }

                        countTiles();
                        startGame();
                        drawIcon(4);
                    default:
                }
        }

    }

    /* Creates the media player for sound i from the open resource file */
    private static void loadPlayer(int i) {
        if (players2[i] == null) {
            try {
                byte[] data;
                if ((data = readResource(i, false)) == null) {
                    players2[i] = null;
                } else {
                    // The first byte of the data selects which entry of mimeTypes the player is
                    // created with.
                    if (data[0] == 77) {
                        playerTypes[i] = 2;
                    } else {
                        playerTypes[i] = 1;
                    }
                    players2[i] = Manager.createPlayer(new ByteArrayInputStream(data),
                            mimeTypes[playerTypes[i]]);
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("EROARE =").append(ex).toString());
            }

            // A new sound thread is started whenever this slot was empty, even if the player could
            // not be created.
            System.gc();
            soundThread = new Sprite2();
            new Thread(soundThread).start();
        }
    }

    private static void setSoundPriority(int id, int priority) {
        if (id >= 0) {
            soundPriorities[id] = priority;
        }
    }

    private static boolean isSoundPlaying() {
        return soundThread != null ? soundThread.isPlaying() : false;
    }

    private static void playSound(int soundId) {
        playSoundEx(soundId, 1);
    }

    private static void playSoundEx(int soundId, int loop) {
        System.out.println(new StringBuffer().append("sound=").append(soundId).toString());
        // Id −1 means vibrate instead of play. It runs at most once per second and only when
        // optionB is set.
        if (soundId == -1) {
            if (optionB && System.currentTimeMillis()-lastVibrateTime > 1000L) {
                Display.getDisplay(GLOFTwister.getInstance()).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }
        } else {
            if (helpOpen && soundId >= 0 && soundId < 31) {
                // A sound with lower priority never interrupts a higher-priority one that is still
                // playing.
                if ((isSoundPlaying()) && activeSound >= 0
                        && (soundPriorities[activeSound] > soundPriorities[soundId])) {
                    return;
                }
                System.currentTimeMillis();
                // The same sound already playing is not restarted.
                if (isSoundPlaying() && activeSound == soundId) {
                    return;
                }
                if (soundThread != null) {
                    soundThread.play(soundId,loop);
                }

            }
        }
        return;
    }

    private static void stopAllSounds() {
        if (soundThread != null) {
            soundThread.stop();
        }
        activeSound = -1;
    }

    /**
     * Clears all key state and ignores presses for the given number of frames.
     */
    private static void resetInput(int delay) {
        inputLock = delay;
        inputFlags = 0;
        keyMask = 0;
        keysPrev = 0;
        keyAccum = 0;
        keyReleaseAccum = 0;
        keyHead = 0;
        keyCount = 0;
    }

    /* Records the pressed key's flag and queues it in the key history */
    public final void keyPressed(int key) {
        if (inputLock > 0) /* can't press keys if this is active */
            return;

        if (cursorMode == 10) {
            recordKey(key);
            return;
        }

        int flag = keyToFlag(key);
        keyAccum |= flag;

        keyHistory[keyHead] = flag;
        // keyHistory is a 32-entry ring. + binds tighter than &, so this is (keyHead + 1) & 31,
        // which wraps 31 back to 0.
        keyHead = keyHead + 1 & 31;

        // keyCount saturates at 32. Once the ring is full, older entries are overwritten rather
        // than counted.
        if (keyCount < 32)
            keyCount++;
    }

    public final void keyRepeated(int i) {
        if (inputLock > 0) {
            return;
        } else {
            keyAccum |= keyToFlag(i);
        }
    }

    /**
     * Releases are taken even while inputLock is set, so keys held through a lock are still
     * cleared.
     */
    public final void keyReleased(int i) {
        keyReleaseAccum |= keyToFlag(i);
    }

    /* converts key codes into flags */
    private static int keyToFlag(int key) {
        // Each key maps to its own bit so several keys can be combined with |. Unknown codes give
        // 0 and add nothing.
        switch (key) {
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case KEY_NUM0:
                return 1;
            case KEY_STAR:
                return 262144;
            case KEY_POUND:
                return 524288;
            case -1:
                return 1024;
            case -2:
                return 2048;
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -5:
                return 16384;
            case -6:
                return 65536;
            case -7:
                return 32768;
            default:
                return 0;
        }
    }

    private static void recordKey(int keyCode) {
        cameraX = keyToCode(keyCode);
    }

    /* converts key codes into key numbers */
    private static int keyToCode(int key) {
        // -5 and -6 both give 25, and the star and pound keys both give 11, so callers cannot tell
        // those pairs apart.
        switch (key) {
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 3;
            case KEY_NUM3:
                return 4;
            case KEY_NUM4:
                return 5;
            case KEY_NUM5:
                return 6;
            case KEY_NUM6:
                return 7;
            case KEY_NUM7:
                return 8;
            case KEY_NUM8:
                return 9;
            case KEY_NUM9:
                return 10;
            case KEY_POUND:
            case KEY_STAR:
                return 11;
            case -1:
                return 21;
            case -2:
                return 32;
            case -3:
                return 23;
            case -4:
                return 24;
            case -5:
                return 25;
            case -6:
                return 25;
            case -7:
                return 26;
            default:
                return 0;
        }
    }

    /**
     * Called once per frame. Keys held this frame go into inputFlags, and keyMask keeps only the
     * keys that went down since the previous frame.
     */
    private static void updateInput() {
        if (inputLock > 0) /* input stays locked for this many more frames */
            inputLock--;

        // Releases are cleared before new presses are added. A key pressed and released between
        // two frames (keyAccum = keyReleaseAccum = 4) therefore still shows as held for one frame.
        inputFlags &= ~keyReleaseAccum;
        inputFlags |= keyAccum;
        // A release whose key was also pressed this frame is kept pending, so that key is cleared
        // on the next frame instead of never.
        keyReleaseAccum &= keyAccum;
        keyAccum = 0;
        // Edge detection: a key stays in keyMask only on the first frame it is held.
        keyMask = inputFlags & ~keysPrev;
        keysPrev = inputFlags;
    }

    private static void loadResource(int index, byte[] rawData, byte[] rawOffsets) {
        resourceData[index] = rawData;
        if (rawOffsets != null) {
            // The offset table is a little-endian 16-bit count followed by that many little-endian
            // 16-bit offsets. For example, leading bytes 03 00 mean three entries.
            int offSize = ((rawOffsets[0] & 0xFF) | ((rawOffsets[1] & 0xFF) << 8));
            resourceOffsets[index] = new short[offSize];
            for (int idx = 0; idx < offSize; idx++) {
                resourceOffsets[index][idx] = (short)((rawOffsets[((idx * 2) + 2)] & 0xFF) + ((rawOffsets[((idx * 2) + 3)] & 0xFF) << 8));
            }

        } else {
            buildOffsets(index);
        }
    }

    /**
     * Builds the string offset table by scanning the block. A byte of 1 or 2 also consumes the
     * following byte, and a 0 ends a string. The table is counted in one pass and filled in a
     * second.
     */
    private static void buildOffsets(int index) {
        int rawSize = resourceData[index].length;
        int count = 0;
        for (int idx = 0; idx < rawSize; idx++) {
            byte tempByte;
            if ((((tempByte = resourceData[index][idx]) == 1)
                    || (tempByte == 2))) {
                idx++;
            } else if (tempByte == 0) {
                count++;
            }
        }

        resourceOffsets[index] = new short[count];

        int idx = 0;
        for (int offIdx = 0; offIdx < rawSize; offIdx++) {
            byte tempByte;
            if ((((tempByte = resourceData[index][offIdx]) == 1)
                    || (tempByte == 2))) {
                offIdx++;
            } else if (tempByte == 0) {
                // Each stored offset is one past the terminating 0, which is where the next string
                // starts.
                resourceOffsets[index][idx++] = (short) (offIdx + 1);
            }
        }

    }

    public static String getString(int id) {
        return getStringAt(0, id);
    }

    /* Returns a specific string stored in a data block
       @param block ID of block that the string is stored in
       @param id ID of the string stored in block
    */
    private static String getStringAt(int block, int id) {
        if ((block < 0) || (block >= 2) || (resourceData[block] == null)
                || (id < 0) || (id >= resourceOffsets[block].length)) {
            System.out.println(new StringBuffer().append("ERROR: GetString(").append(block).append(", ").append(id)
                    .append(")").toString());
            return "???"; /* returned if unable to find the string */
        }

        // String id starts where string id−1 ended, and string 0 starts at 0. Offsets are stored
        // as short and read with & 0xffff, so blocks up to 65535 bytes work.
        int stringOffset = id == 0 ? 0 : resourceOffsets[block][id-1] & 0xffff;
        // The terminating 0 is not part of the string. For example, offsets {4, 7} give string 1
        // at byte 4 with length 7 − 4 − 1 = 2.
        int len = ((resourceOffsets[block][id] & 0xffff) - stringOffset) - 1;
        if (len == 0)
            return "";

        try {
            return new String(resourceData[block], stringOffset, len, "iso8859-1");
        } catch (UnsupportedEncodingException uee) {
            return "";
        }
    }

    /* Opens a resource file specified by name
       @param name Name of the resource file, e.g. "/c1"
       @param keepData If true, the blocks' data is kept in memory until closeResourceFile() is called, otherwise only their offsets
    */
    private static boolean openResourceFile(String name, boolean keepData) {
        closeResourceFile();

        resourceName = name;
        try {
            InputStream stream;
            // File header: a little-endian 16-bit block count, then one little-endian 32-bit start
            // offset per block. Block data begins right after, at byte 2 + 4·count.
            resourceCount = ((stream = "a".getClass().getResourceAsStream(name)).read() & 255);
            resourceCount += ((stream.read() & 255) << 8);
            int idx = 0;
            resourceStarts = new int[resourceCount];

            while(idx < resourceCount) {
                resourceStarts[idx] = (stream.read() & 255);
                resourceStarts[idx] += ((stream.read() & 255) << 8);
                resourceStarts[idx] += ((stream.read() & 255) << 16);
                resourceStarts[idx] += ((stream.read() & 255) << 24);
                ++idx;
            }

            if(keepData) {
                resourceBlocks = new byte[resourceCount][];
                idx = 0;

                // The last start entry only marks the end of the data, so a file with n entries
                // holds n − 1 blocks.
                while(idx < resourceCount - 1) {
                    int size;
                    if((size = resourceStarts[idx + 1] - resourceStarts[idx]) > 0) {
                        resourceBlocks[idx] = new byte[size];
                        stream.read(resourceBlocks[idx]);
                    }
                    ++idx;
                }
            }

            stream.close();
            return true;
        } catch (Exception error) {
            HudRenderer.logError(error, new StringBuffer().append("Lib_Open(").append(name).append(")").toString());
            return false;
        }
    }

    private static void closeResourceFile() {
        resourceName = null;
        resourceStarts = null;
        resourceBlocks = (byte[][]) null;
        resourceCount = 0;
    }

    private static byte[] readResource(int index, boolean copy) {
        // The index must be below resourceCount − 1 because block i spans from start i to start
        // i+1. An empty block also yields null.
        if ((index < 0) || (index >= (resourceCount - 1)))
            return null;

        int rawSize = resourceStarts[(index + 1)] - resourceStarts[(index)];
        if (rawSize == 0)
            return null;

        if (resourceBlocks != null) {
            if (copy) {
                byte[] tempBlock;
                System.arraycopy(resourceBlocks[index], 0,
                        tempBlock = new byte[rawSize], 0, rawSize);
                return tempBlock;
            }
            return resourceBlocks[index];
        }
        byte[] tempBlock = null;
        // Without kept blocks, the file is reopened and skipped past the header on every call, so
        // each call returns a freshly read array and copy has no effect.
        try {
            InputStream tempStream;
            (tempStream = "a".getClass().getResourceAsStream(resourceName)).skip((
                    (2 + (4 * resourceCount)) + resourceStarts[index]));
            tempStream.read(tempBlock = new byte[rawSize]);
            tempStream.close();
        } catch (Exception tempEx) {
            HudRenderer.logError(tempEx, new StringBuffer().append("Lib[")
                    .append(resourceName).append("]->GetData(").append(index).append(", ").append(copy)
                    .append(")").toString());
        }
        return tempBlock;
    }

    private static void initLineBuffer() {
        lineBuffer = new int[7 * 128];
        setCurrentColor(paletteSizes[5]);
    }

    private static void setCurrentColor(int colorIndex) {
        // The buffer is refilled only when the color changes, since filling 896 entries costs a
        // full pass.
        if (currentColor != colorIndex) {
            for (int idx = 0; idx < lineBuffer.length; idx++)
                lineBuffer[idx] = colorIndex;

            currentColor = colorIndex;
        }
    }

    /**
     * Fills the area with 128×7 tiles of lineBuffer. The clip trims the last tiles to the area,
     * then is reset to the full 128×160 screen.
     */
    private static void drawPattern(Graphics gr, int x, int y, int width, int height) {
        gr.setClip(x, y, width, height);
        for (int rowY = y; rowY < (y + height); rowY += 7)
            for (int colX = x; colX < (x + width); colX += 128)
                gr.drawRGB(lineBuffer, 0, 128, colX, rowY, 128, 7, true);

        gr.setClip(0, 0, 128, 160);
    }

    private static short readShort(byte[] data, int offset) {
        return (short) ((data[(offset++)] & 0xFF) | ((data[offset] & 0xFF) << 8));
    }

    private static void loadAngleTable() {
        byte[] rawTable = readResource(9, false);
        // Block 9 holds 181 little-endian 16-bit entries, indexes 0 through 180 inclusive.
        sineTable = new short[181];
        for (int idx = 0; idx < 181; idx++) {
            sineTable[idx] = readShort(rawTable, (idx << 1));
        }
    }

    /**
     * Multiplies two 16.16 values. The product is formed in long so the 32.32 intermediate does
     * not overflow. For example, 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
     */
    private static int fixedMul(int a, int b) {
        long tempA = a;
        long tempB = b;
        int result = (int) ((tempA * tempB) >> 16);
        return result;
    }

    /**
     * Sine in 16.16 fixed point, where 65536 is 1.0 and the full turn is 411774 (about 2π·65536).
     * The angle is folded into the first quarter turn and then run through the polynomial x·(1 −
     * 0.166x² + 0.0076x⁴). For example, 102943 (a quarter turn) gives about 65530, just under 1.0.
     */
    private static int fixedSin(int angle) {
        // Java's % keeps the sign of the dividend, so a negative angle stays negative here; it is
        // mirrored to positive below and the sign is restored at the end.
        angle %= 411774;
        boolean negative = angle < 0;
        if (negative)
            angle = -angle;

        // The thresholds 102943, 205887 and 308830 are the quarter, half and three-quarter turns.
        // The second quarter is reflected, and the third and fourth are shifted or reflected with
        // the sign flipped.
        if (angle >= 102943) {
            if (angle < 205887) {
                angle = 205887 - angle;
            } else if (angle < 308830) {
                angle -= 205887;
                negative = !negative;
            } else {
                angle = 411774 - angle;
                negative = !negative;
            }
        }

        // angleSq is x² in 16.16. The coefficients 498 and 10881 are 16.16 factors of about 0.0076
        // and 0.166.
        int angleSq = ((int) (((long) angle * angle) >> 16));
        angle = ((int) (((long) (65536L + ((
                (int) (((long) (angleSq * ((int) (((long) (498) * angleSq) >> 16) - 10881))) >> 16)
        ))) * angle) >> 16));

        if (negative)
            return -angle;

        return angle;
    }

    /**
     * Cosine is the sine advanced by a quarter turn, 102943 in the same 16.16 units.
     */
    private static int fixedCos(int angle) {
        return fixedSin(angle + 102943);
    }

}
