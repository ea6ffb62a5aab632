import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class AppCanvas extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int crcValue;
    public static int dataOffset;
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static short[][] shortTables;
    public static byte[] workBuffer = new byte[4096];
    public static byte[] pngBuffer = new byte[19644];
    public static int pngLength;
    public static byte[] imageBuffer = new byte[19644];
    public static int imageLength;
    public static boolean[] keyFlags;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int selectedIndex = -1;
    public static Graphics bufferGraphics = null;
    public static int pendingKey;
    public static int heldKeys;
    public static int frameCount;
    public static int lastTick;
    public static int currentTime;
    public static int realTime;
    public static int frameTime;
    public static int startTime;
    public static int pauseTime;
    public static int sleepTime;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int loopCounter;
    public static byte[] options;
    public static short[] flags;
    public static byte recordFlag;
    public static String[] labels = new String[97];
    public static boolean[] loadedFlags = new boolean[20];
    public static int eventCount = 0;
    public static Graphics graphics;
    public static DataInputStream dataInput;
    public static boolean continueAvailable;
    public static boolean inGame;
    public static boolean needsRedraw;
    public static AppCanvas gameCanvas;
    public static boolean startRequested;
    public static boolean infoMode;
    public static boolean inMenuDialog;
    public static int[] screenCodes = new int[5];
    public static int mode;
    public static int cursorIndex;
    public static int itemY;
    public static int focusIndex;
    public static int menuLeft;
    public static int menuTop;
    public static int menuWidth;
    public static int lapIndex;
    public static String[] menuItems;
    public static int itemCount;
    public static int menuHeight;
    public static int titleY;
    public static int listTop;
    public static int playerCount;
    public static int listBottom;
    public static int scrollY;
    public static int slotIndex;
    public static int enemyCount;
    public static int columnWidth;
    public static int scrollTarget;
    public static int enemyState;
    public static int blinkTimer;
    public static int animTimer;
    public static int keyRepeat;
    public static int keyDelay;
    public static int soundVolume;
    public static int vibration;
    public static int language;
    public static int highScore;
    public static int totalScore;
    public static int bonusScore;
    public static int trackLength;
    public static int trackPos;
    public static int playerX;
    public static int playerY;
    public static int playerSpeed;
    public static int cameraX;
    public static int cameraY;
    public static int windSpeed;
    public static int windAngle;
    public static int jumpHeight;
    public static byte animFrame;
    public static int[] dropletX;
    public static int[] dropletY;
    public static byte[] dropletSpeed;
    public static byte gameState;
    public static RecordEntry[] pathNodes;
    public static RecordEntry[] pathLinks;
    public static int pathCount;
    public static int pathIndex;
    public static byte choice;
    public static byte[] levelCounts;
    public static byte levelIndex;
    public static byte menuIndex;
    public static String saveName;
    public static byte saveSlot;
    /**
     * raceState steps: 2 prompt shown, 3 after confirm, 4 event taking keys, 6 event over, 9 help
     * text, 10 retry-or-quit in mode 3, 11 result dialog, 101 to 103 podium slide in, hold and
     * slide out, and -1 paused.
     */
    public static byte raceState;
    public static boolean countdownDone;
    public static String timeText;
    public static byte difficulty;
    public static int loadTimer;
    public static int jumpDistance;
    public static int powerLevel;
    public static byte exitCode;
    public static int displayValue;
    public static byte exitMode;
    public static String errorText;
    public static int errorIndex;
    public static byte introState;
    public static boolean errorShown;
    public static boolean debugOn;
    public static boolean hasSaved;
    public static byte[] debugBuffer;
    public static int cursorTargetY;
    public static int cursorTargetX;
    public static boolean logOn;
    public static boolean traceOn;
    public static boolean profileOn;
    public static boolean benchmarkOn;
    public static int benchmarkCount;

    // One player's entry in a round or in the record list
    static final class RecordEntry {
        public int id;
        public int level;
        public int score;
        public int rank;
        public String detail;
        public String label;
    }

    // Shows the podium entries one after another, sliding them in and out
    private static void drawCountdown() {
        drawBackground();
        // A null saveName marks that the current slot's text is not built yet. It is reset to null
        // each time a slot finishes.
        if (saveName == null) {
            String[] strArray = {
                    Integer.toString(saveSlot + 1), String.valueOf(pathLinks[saveSlot].label), Integer.toString(pathLinks[saveSlot].id)
            };
            saveName = replaceAllPlaceholders(labels[25], strArray);
            // The area height 319 - fontHeight(1024) - 20 - 81 recurs below in drawFramedBox, the
            // clip and the drop distance, and must match in all of them.
            wrapText(0, saveName, 160, 319 - getFontHeight(1024) - 20 - 81, true);
            benchmarkCount = 0;
            loadTimer = currentTime;
            raceState = 101;
        }
        int n = 7;
        int n2 = currentTime - loadTimer;
        if (raceState == 101) {
            if (n2 >= 1000) {
                n2 = 1000;
                raceState = 102;
                loadTimer = currentTime;
            }
            // The box slides in over 1000 ms, with x running from 240 (just off the right edge)
            // down to 7. At 500 ms it is 240 - 116 = 124.
            n = 240 - n2 * 233 / 1000;
        } else if (raceState == 102) {
            if (n2 >= 3000) {
                raceState = 103;
                loadTimer = currentTime;
            }
        } else if (raceState == 103) {
            if (n2 >= 1000) {
                n2 = 1000;
                raceState = 101;
                loadTimer = currentTime;
                saveName = null;
                // Slots count down from 2, the value set in completeSetup, so third place is shown
                // first and first place last. Below 0 the podium sprite group is freed and the
                // records screen follows.
                if (--saveSlot < 0) {
                    unloadSpriteGroup(8);
                    pathLinks = null;
                    gameState = 8;
                    drawRecordsScreen();
                    return;
                }
            }
            // The box slides out over 1000 ms, with x running from 7 to -240 and leaving through
            // the left edge. After that the next lower slot slides in.
            n = 7 - n2 * 247 / 1000;
        }
        drawFramedBox(n, 71, 226, 319 - getFontHeight(1024) - 20 - 81 + 20, 0xFFFFFF, 0x3A76, 2);
        int n4 = 81;
        if (columnWidth < enemyCount) {
            // When columnWidth is below enemyCount, the lines are pushed down by half the unused
            // height of the text area, which centres them.
            n4 = 81 + (319 - getFontHeight(1024) - 20 - 81 - columnWidth * getFontHeight(0) >> 1);
        }
        drawLines(0, n + 80, n4, 0);
        if (raceState >= 102) {
            setClip(7, 71, 120, 319 - getFontHeight(1024) - 20 - 81 + 14);
            int n5 = currentTime - loadTimer;
            if (raceState == 103 || n5 >= 1500) {
                n5 = 1500;
            }
            // The sprite drops over 1500 ms from y = -6 to the text area height plus 4. In state
            // 103 it stays at the bottom while the box slides out.
            int n3 = -6 + n5 * (319 - getFontHeight(1024) - 20 - 81 + 10) / 1500;
            // Slot 2 uses sprite 151 and slot 0 uses sprite 153.
            drawSprite(153 - saveSlot, n + 40, n3, 17, 0);
            if (n3 > 71) {
                // Above the dropped sprite, a 34-pixel band centred on the sprite's x is filled
                // from the box top down to it, with an 11-pixel white stripe in its middle.
                int clipX = n + 40 - 17;
                graphics.setColor(0x5298);
                graphics.fillRect(clipX, 71, 34, n3 - 71);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(clipX + 11, 71, 11, n3 - 71);
                setClip(0, 0, 240, 320);
            }
        }
    }

    private static void startRound() {
        timeText = "00:00.00";
        exitCode = -1;
        // levelIndex is pre-incremented, so callers set it to -1 to start at event 0. Passing the
        // last event finishes the whole setup instead.
        if (++levelIndex >= levelCounts.length) {
            completeSetup();
            return;
        }
        // Scores are cleared unless a saved game is being resumed part-way through a round.
        if (!hasSaved || pathIndex == pathCount) {
            for (byte b = 0; b < pathCount; ++b) {
                pathNodes[b].level = 0;
                pathNodes[b].score = 0;
                pathNodes[b].detail = "";
            }
        }
        pathIndex = 0;
        startLevel();
        runCurrentAction();
        System.gc();
        resetKeys();
        if (choice == 1) {
            // In mode 1, progress is written to "pwgcontinue" after each round start and each
            // result, and completeSetup deletes it.
            writeRecord("pwgcontinue", serializeRecords());
        }
    }

    private static void runCurrentAction() {
        switch (levelCounts[levelIndex]) {
            case 1:
                loadTables();
                break;
            case 2:
                loadResources();
                break;
            case 3:
                // With difficulty above 1, handleResult scores the current player and startRound
                // moves on. handleResult puts difficulty back to 0 unless choice is 3.
                if (difficulty > 1) {
                    handleResult();
                    startRound();
                    break;
                }
                loadLevelData();
                break;
            case 4:
                loadTrack();
                break;
            default:
                break;
        }
        prepareAction(!hasSaved || difficulty == -1);
    }

    private static void endCurrentAction() {
        // There is nothing to free once every event is past or when no event list exists.
        if (levelCounts == null || levelIndex >= levelCounts.length) {
            return;
        }
        byte b = levelCounts[levelIndex];
        System.gc();
        switch (b) {
            case 1:
                releaseTables();
                break;
            case 2:
                releaseResources();
                break;
            case 3:
                releaseTrack();
                break;
            case 4:
                releaseLevel();
                break;
            default:
                break;
        }
        System.gc();
    }

    private static void resumeRace() {
        loadScores(0);
        exitMode = -1;
        releaseScores();
        if (hasSaved) {
            if (pathIndex >= pathCount) {
                startRound();
            }
            startLevel();
            runCurrentAction();
            System.gc();
            resetKeys();
        } else {
            openLevelMenu();
            // A levelIndex of -1 lets the pre-increment in startRound land on the first event.
            levelIndex = -1;
            startRound();
        }
    }

    private static void completeSetup() {
        System.gc();
        deleteRecord("pwgcontinue");
        flags[334] = 2;
        if (choice == 1) {
            for (int i = 0; i < pathCount; ++i) {
                byte insertScoreEntry;
                // exitMode ends as the best (lowest) placing any player got in the table, and
                // stays -1 until the first entry.
                if ((insertScoreEntry = (byte) insertScoreEntry(0, pathNodes[i].label, pathNodes[i].id, 0, 0, null)) < exitMode || exitMode == -1) {
                    exitMode = insertScoreEntry;
                }
            }
            raceState = 0;
            // The podium needs three players. Its sprite group 8 and sound 2 are loaded only here,
            // and are freed in drawCountdown or pauseGame.
            if (pathCount >= 3) {
                pathLinks = copyAndSortRecords(0);
                loadTimer = realTime;
                gameState = 10;
                loadSpriteGroup(8);
                loadSound(2);
                saveName = null;
                // A saveSlot of 2 makes drawCountdown start with third place.
                saveSlot = 2;
                stopAllSounds();
                playSoundEffect(21, 1);
            } else {
                gameState = 8;
            }
            drawRecordsScreen();
        } else {
            debugOn = true;
        }
        needsRedraw = true;
    }

    private static void handleResult() {
        if (choice == 3) {
            raceState = 10;
            return;
        }
        byte b;
        if ((b = levelCounts[levelIndex]) == 3) {
            if (difficulty >= 2) {
                difficulty = 0;
                byte drawRecordStat;
                if ((drawRecordStat = (byte) drawRecordStat(3)) != -1) {
                    // exitCode keeps the best (lowest) placing reached this round, and -1 means no
                    // entry yet. A placing of 0 also updates displayValue.
                    if (drawRecordStat < exitCode || exitCode == -1) {
                        exitCode = drawRecordStat;
                    }
                    if (drawRecordStat == 0) {
                        displayValue = pathNodes[pathIndex].score;
                    }
                }
                advanceScroll(pathIndex);
                ++pathIndex;
                if (pathIndex < pathCount) {
                    prepareAction(!hasSaved || difficulty == -1);
                    showPrompt();
                } else {
                    // After the last player the event ends: state 6 frees its resources and shows
                    // the records.
                    raceState = 6;
                }
            } else {
                prepareAction(false);
                showPrompt();
            }
        } else {
            byte drawRecordStat;
            if ((drawRecordStat = (byte) drawRecordStat(b)) != -1) {
                if (drawRecordStat < exitCode || exitCode == -1) {
                    exitCode = drawRecordStat;
                }
                if (drawRecordStat == 0) {
                    // Events other than 3 store the score negated, so a higher score is always
                    // better in the record table. displayValue gets the positive value back, and
                    // showResultDialog formats it as a time.
                    displayValue = -pathNodes[pathIndex].score;
                }
            }
            advanceScroll(pathIndex);
            ++pathIndex;
            if (pathIndex < pathCount) {
                prepareAction(!hasSaved || difficulty == -1);
                showPrompt();
            } else {
                raceState = 6;
            }
        }
        if (raceState == 6) {
            endCurrentAction();
            drawRecordsScreen();
            needsRedraw = true;
            resetKeys();
        }
        if (choice == 1) {
            writeRecord("pwgcontinue", serializeRecords());
        }
        // Only the first scored player after a resume keeps the saved state, so later players are
        // prepared fresh.
        hasSaved = false;
    }

    private static void prepareAction(boolean b) {
        if (levelCounts[levelIndex] != 3) {
            // Only event 3 keeps a difficulty. A value of -1 hides the difficulty line in
            // showPrompt.
            difficulty = -1;
        }
        switch (levelCounts[levelIndex]) {
            case 1:
                resetGame();
                return;
            case 2:
                startRace();
                break;
            case 3:
                enterMenu(b);
                return;
            case 4:
                resetState();
                return;
            default:
                break;
        }
    }

    private static void showResultDialog() {
        if (choice == 1) {
            writeRecord("pwgcontinue", serializeRecords());
        }
        saveOptions();
        raceState = 11;
        benchmarkCount = 0;
        StringBuffer sb = new StringBuffer(pathNodes[pathIndex].label);
        sb.append("\n");
        sb.append(errorText);
        sb.append("\n");
        byte b;
        if ((b = levelCounts[levelIndex]) == 3) {
            if (difficulty == 1) {
                sb.append('\u0016');
                if (pathNodes[pathIndex].score > displayValue) {
                    sb.append(labels[29]);
                } else {
                    sb.append(labels[28]);
                    sb.append(": ");
                    sb.append(displayValue);
                    sb.append(labels[51]);
                }
            }
        } else if (-pathNodes[pathIndex].score < displayValue) {
            sb.append(labels[29]);
        } else {
            sb.append(labels[28]);
            sb.append(": ");
            sb.append(formatTime(displayValue));
        }
        wrapText(0, sb.toString(), 210, 319 - getFontHeight(1024) - 20 - 10, true);
    }

    private static void showPrompt() {
        resetKeys();
        StringBuffer sb = new StringBuffer(200);
        sb.append(pathNodes[pathIndex].label);
        if (difficulty != -1) {
            sb.append("\n");
            // difficulty selects labels from index 81 onward, so 81 + difficulty must stay below
            // 97.
            sb.append(labels[81 + difficulty]);
        }
        sb.append("\n");
        sb.append(labels[93]);
        sb.append("\n");
        benchmarkCount = 0;
        wrapText(0, sb.toString(), 210, 319 - getFontHeight(1024) - 81, true);
        stopAllSounds();
        // State 2 waits for the confirm key, which moves it to state 3 in processInput.
        raceState = 2;
    }

    private static void drawBackground() {
        // The scroll offset is fixed point. Each frame it drops by frameTime × 4, half the rate
        // used in the intro, where the factor is 8.
        errorIndex -= frameTime * 1024 >> 8;
        graphics.setColor(0x2F95E4);
        graphics.fillRect(0, 0, 240, 36);
        drawGradientBar(0, 36, 240, 284, 0xFFFFFF, 0xB8C0E1, 32);
        // The two layers scroll at 128 and 206 per 65536 and repeat every 130 and 90 pixels. With
        // a negative offset, % gives a value in (-130, 0], so the first tile starts between -259
        // and -130 and the row always covers the left edge.
        for (int i = (errorIndex * 128 >> 16) % 130 - 130; i < 240; i += 130) {
            drawSprite(0, i, 12, 20, 0);
        }
        for (int i = (errorIndex * 206 >> 16) % 90 - 45; i < 240; i += 90) {
            drawSprite(1, i, 36, 20, 0);
        }
        if (errorShown) {
            drawDroplets();
        }
        if ((!continueAvailable || !inGame && continueAvailable) && !inMenuDialog && !infoMode && (itemY == 0 || itemY == 3)) {
            if (itemY == 3 && itemCount == 2) {
                graphics.setColor(0xB21124);
            } else {
                graphics.setColor(0x677892);
            }
            // The bar is font height + 1 tall and starts one pixel above lapIndex.
            graphics.fillRect(0, lapIndex - 1, 240, lapIndex + getFontHeight(0) - lapIndex + 1);
        }
        if (!inGame && continueAvailable) {
            graphics.setColor(0);
            drawText(0, labels[focusIndex], 120, 30, 17);
            return;
        }
        int n4;
        if (!benchmarkOn && !inMenuDialog && screenCodes[mode] == 16) {
            n4 = 20 + cursorIndex + 1;
        } else if (raceState == 1 || raceState == 6 || raceState == 7) {
            // Title sprites 21 to 24 belong to events 1 to 4, the same numbering as menu codes 21
            // to 24.
            n4 = 20 + levelCounts[levelIndex];
        } else if (screenCodes[mode] == 8) {
            n4 = 20 + menuIndex;
        } else {
            n4 = 20;
        }
        drawSprite(n4, 120, 10, 17, 0);
    }

    private static void startIntro() {
        unloadSpriteGroup(1);
        gameState = 2;
        loadRecords();
        errorIndex = -7427351;
    }

    private static void handleMenuAction(int n) {
        if (n == 20) {
            pathCount = playerCount;
            pathNodes = new RecordEntry[playerCount];
            if (choice != 3) {
                for (int i = 0; i < playerCount; ++i) {
                    pathNodes[i] = new RecordEntry();
                    pathNodes[i].label = menuItems[i];
                    pathNodes[i].id = 0;
                    pathNodes[i].level = 0;
                    pathNodes[i].score = 0;
                    pathNodes[i].detail = "";
                }
            }
            gameState = 6;
            if (choice == 1) {
                levelCounts = new byte[]{1, 2, 3, 4};
            }
            openLevelMenu();
            startRequested = true;
            return;
        }
        if (n == 17) {
            levelCounts = new byte[]{1, 2, 3, 4};
            choice = 1;
            gameState = 5;
            pushState(15);
            return;
        }
        if (n == 18) {
            choice = 2;
            pushState(16);
            return;
        }
        if (n == 19) {
            choice = 3;
            pathCount = 1;
            pathNodes = new RecordEntry[1];
            pathNodes[0] = new RecordEntry();
            pathNodes[0].label = "playman1";
            pathNodes[0].level = 0;
            pathNodes[0].id = 0;
            pathNodes[0].score = 0;
            pathNodes[0].detail = "";
            pathNodes[0].rank = 0;
            pushState(16);
            return;
        }
        if (n >= 21 && n <= 24) {
            // Codes 21 to 24 pick a single event: 21 gives event 1 and 24 gives event 4.
            levelCounts = new byte[]{
                    (byte) (n - 21 + 1)
            };
            if (choice == 3) {
                gameState = 6;
                startRequested = true;
            } else {
                gameState = 5;
                pushState(15);
            }
            return;
        }
        if (n == 12) {
            startRequested = true;
            continueGame();
            return;
        }
        if (n == 0) {
            levelCounts = new byte[]{1, 2, 3, 4};
            choice = 1;
            gameState = 6;
            // Code 0 resumes the saved game, and hasSaved makes startRound keep the stored scores.
            hasSaved = true;
            startRequested = true;
        }
    }

    private static void handleBack(int n) {
        if (n == 8) {
            menuIndex = 0;
            slotIndex = -1;
            drawRecordsScreen();
        }
    }

    private static void handleSelect(int n) {
        if (n == 8) {
            drawListScreen();
        }
        drawLabels(cursorTargetY, cursorTargetX);
    }

    private static void handleKeyEvent(int n, int n2) {
        if (matchesKey(n, 43)) {
            applyItem(13, 1);
            return;
        }
        if (n2 == 8) {
            handleInput(n);
        }
    }

    private static void initDroplets() {
        loadSpriteGroup(1);
        dropletX = new int[40];
        dropletY = new int[40];
        dropletSpeed = new byte[40];
        for (int i = 0; i < 40; ++i) {
            // Positions are 8.8 fixed point, with x over 0 to 359 pixels (wider than the 240-pixel
            // screen) and y over 0 to 319. Speeds are 0 to 3. This relies on nextPositiveRandom
            // never returning a negative value.
            dropletX[i] = nextPositiveRandom() % 360 << 8;
            dropletY[i] = nextPositiveRandom() % 320 << 8;
            dropletSpeed[i] = (byte) (nextPositiveRandom() % 4);
        }
        introState = 1;
        errorIndex = -7427351;
        errorShown = true;
        loadTimer = currentTime;
        resetKeys();
        stopAllSounds();
        playSoundEffect(4, 1);
    }

    // Intro sequence: sky fades in, two sprites pass, then the title drops in
    private static void drawIntroScreen() {
        int n = currentTime - loadTimer;
        // n2 is the horizon y. It stays at 272 until state 6, then rises 260 pixels over 3000 ms
        // to 12 and stays there.
        int n2 = 272;
        if (introState == 6) {
            if (n > 3000) {
                introState = 7;
                loadTimer = currentTime;
                n = 0;
            } else {
                n2 -= n * 260 / 3000;
            }
        }
        if (introState >= 7) {
            n2 = 12;
        }
        int n3;
        int n4;
        if (introState == 1) {
            n3 = 0x4EA6;
            n4 = 0x1F44;
        } else if (introState == 2 && n < 2000) {
            // The blend weight (n << 8) / 2000 runs from 0 to 255 over two seconds; at 1000 ms it
            // is 128.
            n3 = blendColor(0x4EA6, 0x5DB8FF, (n << 8) / 2000);
            n4 = blendColor(0x1F44, 0x172CA, (n << 8) / 2000);
        } else {
            n3 = 0x5DB8FF;
            n4 = 0x172CA;
        }
        drawGradientBar(0, 0, 240, n2 + 24, n4, n3, 32);
        // States 1, 3 and 5 are plain 2000 ms pauses. States 2, 4, 6 and 7 advance inside their
        // own animation below.
        if ((introState == 1 || introState == 3 || introState == 5) && n >= 2000) {
            ++introState;
            loadTimer = currentTime;
            n = 0;
        }
        if (introState >= 2 && introState <= 4) {
            int n5 = 120;
            int n6 = 82;
            if (introState == 2) {
                if (n >= 2000) {
                    introState = 3;
                    loadTimer = currentTime;
                    n = 0;
                } else {
                    // The first sprite rises from y = 320 to 82 over two seconds.
                    n6 = 320 - n * 238 / 2000;
                }
            }
            if (introState == 4) {
                if (n >= 2000) {
                    introState = 5;
                    loadTimer = currentTime;
                    n = 0;
                } else {
                    // In state 4 the first sprite leaves to the left, from 120 to -168. The second
                    // enters from 408 to 120 at the same 288 pixels per two seconds, so they move
                    // together.
                    n5 = 120 - n * 288 / 2000;
                }
            }
            if (introState <= 4) {
                drawSprite(36, n5, n6, 17, 0);
            }
        }
        if (introState >= 4 && introState <= 6) {
            int n5 = 120;
            int n6 = 81;
            if (introState == 4) {
                n5 = 408 - n * 288 / 2000;
            }
            if (introState == 6) {
                if (n >= 3000) {
                    introState = 7;
                    loadTimer = currentTime;
                    n = 0;
                } else {
                    // The second sprite rises with the horizon, 260 pixels in three seconds.
                    n6 = 81 - n * 260 / 3000;
                }
            }
            if (introState <= 6) {
                drawSprite(37, n5, n6, 17, 0);
            }
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, n2 + 24, 240, 12);
        drawGradientBar(0, n2 + 24 + 12, 240, 320 - (n2 + 24 + 12), 0xFFFFFF, 0xB8C0E1, 32);
        if (introState >= 4) {
            // From state 4 on, the clouds scroll twice as fast as on other screens.
            errorIndex -= frameTime * 2048 >> 8;
        }
        for (int i = (errorIndex * 128 >> 16) % 130 - 130; i < 240; i += 130) {
            drawSprite(0, i, n2, 20, 0);
        }
        for (int i = (errorIndex * 206 >> 16) % 90 - 45; i < 240; i += 90) {
            drawSprite(1, i, n2 + 24, 20, 0);
        }
        if (introState >= 7) {
            int n5 = 10;
            if (introState == 7) {
                if (n >= 1000) {
                    introState = 8;
                    loadTimer = currentTime;
                } else {
                    // The title drops from y = -51 to 10 over one second and then stays.
                    n5 = -51 + n * 61 / 1000;
                }
            } else if (introState == 8 && n >= 3000) {
                // Three seconds into state 8, a key press is fed through keyPressed, so the intro
                // ends as if a key had been pressed.
                gameCanvas.keyPressed(flags[17] - 50);
            }
            drawSprite(20, 120, n5, 17, 0);
        }
        drawDroplets();
    }

    private static void resetRace() {
        pathIndex = 0;
        animFrame = 0;
        benchmarkCount = 0;
        buildSineTable();
        initParticles();
        benchmarkOn = false;
        errorShown = false;
        debugBuffer = null;
        menuIndex = 0;
        levelIndex = -1;
        // A levelIndex of -1 makes the first startRound open event 0.
        pathCount = 1;
    }

    private static void beginRace() {
        System.gc();
        loadSpriteGroup(2);
        loadSound(1);
        loadStrings(3);
        resumeRace();
        System.gc();
        debugOn = false;
        benchmarkOn = true;
        logOn = false;
        traceOn = false;
    }

    private static void continueGame() {
        if (choice == 1 && levelIndex == levelCounts.length - 1 && pathIndex >= pathCount) {
            // The continue record is dropped once the last player of the last event has finished.
            flags[334] = 2;
            deleteRecord("pwgcontinue");
        } else {
            loadRecords();
        }
        debugOn = true;
        benchmarkOn = false;
    }

    private static void pauseGame() {
        stopAllSounds();
        raceState = -1;
        endCurrentAction();
        unloadSpriteGroup(2);
        releaseSound(1);
        clearStrings(3);
        // This is the same condition under which completeSetup loaded group 8 and sound 2.
        if (choice == 1 && pathCount >= 3) {
            unloadSpriteGroup(8);
            releaseSound(2);
        }
        System.gc();
    }

    private static void processInput(int n) {
        traceOn = matchesKey(n, 196616);
        logOn = matchesKey(n, 43);
        boolean back = false;
        if (logOn || matchesKey(n, 44)) {
            back = true;
        }
        // logOn ends true for key 43 or 44, unless key 103 also matches.
        logOn = back;
        if (matchesKey(n, 103)) {
            logOn = false;
        }
        profileOn = matchesKey(n, 262166);
        // Outside state 10, this key leaves the race at once.
        if (logOn && !traceOn && raceState != 10) {
            benchmarkOn = true;
            leaveGameNow();
            return;
        }
        if (choice == 3 && (raceState == 3 || raceState == 4 || raceState == 11)) {
            if (matchesKey(n, 44)) {
                prepareAction(!hasSaved || difficulty == -1);
                showPrompt();
                return;
            }
            if (matchesKey(n, 43)) {
                debugOn = true;
                return;
            }
        }
        if (gameState == 9 || gameState == 10 || gameState == 8) {
            if (!traceOn && logOn) {
                benchmarkOn = true;
                leaveGameNow();
                return;
            }
            if (gameState == 10 && profileOn) {
                gameState = 8;
                raceState = 0;
                drawRecordsScreen();
                return;
            }
            handleInput(n);
        } else {
            byte b = levelCounts[levelIndex];
            if (gameState != 6) {
                return;
            }
            if (columnWidth > enemyCount && (raceState == 1 || raceState == 9 || raceState == 6 || raceState == 7 || raceState == 8 || gameState == 8 || gameState == 9)) {
                // Scrolling through wrapped text is clamped to 0..enemyState, and happens only
                // when columnWidth exceeds enemyCount.
                if (matchesKey(n, 131072) && benchmarkCount > 0) {
                    --benchmarkCount;
                }
                if (matchesKey(n, 131074) && benchmarkCount < enemyState) {
                    ++benchmarkCount;
                }
            }
            if (raceState == 9 || raceState == 1) {
                if (traceOn) {
                    stopAllSounds();
                    // the help text of each event is shown only once, except in mode 3
                    if (raceState == 1 && (choice == 3 || options[4 + b - 1] == 0)) {
                        // Events 1 to 4 use help labels 41 to 44 and flags options[4] to
                        // options[7]. The flag is set once the text is shown.
                        wrapText(0, labels[41 + b - 1], 210, 319 - getFontHeight(1024) - 20 - 81, true);
                        benchmarkCount = 0;
                        raceState = 9;
                        options[4 + b - 1] = 1;
                    } else {
                        showPrompt();
                        // Unless resuming, the prompt always starts again from the first player.
                        if (!hasSaved) {
                            pathIndex = 0;
                        }
                    }
                }
                return;
            }
            if (raceState == 2 && profileOn) {
                raceState = 3;
                countdownDone = false;
                // The countdown is timed with realTime, unlike the animations, which use
                // currentTime.
                loadTimer = realTime;
                return;
            }
            if (raceState == 4 && !logOn) {
                // Only events 1 and 3 take key input while in state 4.
                switch (b) {
                    case 1:
                        handleKey2(n);
                        break;
                    case 3:
                        handleAltKey(n);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Confirming the result dialog scores the player through handleResult.
            if (raceState == 11 && profileOn) {
                handleResult();
                return;
            }
            if (raceState == 10) {
                if (matchesKey(n, 44)) {
                    prepareAction(!hasSaved || difficulty == -1);
                    showPrompt();
                } else if (matchesKey(n, 43)) {
                    debugOn = true;
                }
                return;
            }
            if ((traceOn || !logOn) && (raceState == 6 || raceState == 8 || raceState == 7)) {
                handleInput(n);
                resetKeys();
                return;
            }
            if (logOn) {
                benchmarkOn = true;
                leaveGameNow();
            }
        }
    }
}
