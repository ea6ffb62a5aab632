import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class AppCanvas extends GameCanvas implements Runnable {

    public static int[] intTable;

    public static int baseValue;

    public static int extraValue;

    // PNG chunk tags
    public static final byte[] chunkTRNS = "tRNS".getBytes();

    public static final byte[] chunkIEND = "IEND".getBytes();

    public static final byte[] chunkIDAT = "IDAT".getBytes();

    public static int chunkPosition;

    public static int chunkEnd;

    public static byte[] imageBuffer = new byte[19644];

    public static boolean[] flagTable;

    public static Font smallFont = Font.getFont(0, 0, 8);

    public static int selectedIndex = -1;

    public static int frameCounter;

    public static int lastTick;

    public static int currentTime;

    public static int speedFactor;

    public static boolean hasBackground;

    public static boolean isPaused;

    public static int x;

    public static int y;

    public static String[] labels = new String[97];

    public static boolean[] keyStates = new boolean[20];

    public static Graphics graphics;

    public static DataInputStream loadReader;

    public static boolean needsRedraw;

    public static boolean dirty;

    public static int tickCount;

    public static int loadStep;

    public static int listTop;

    public static int headerHeight;

    public static int[] levelScores;

    public static String[] labels2;

    public static int columnWidth;

    public static int enemyState;

    public static int bonusTotal;

    public static int volumeLevel;

    public static short[] sineTable;

    public static int horizonY;

    public static int trackPos;

    public static int velocity;

    public static int lateral;

    public static int menuIndex;

    public static int menuTop;

    public static int menuCount;

    public static int scrollPos;

    public static int scrollMax;

    public static int timerStart;

    public static int timerEnd;

    public static int statusValue;

    public static int resultIndex;

    public static int resultCount;

    public static byte displayMode;

    public static byte inputCursor;

    public static byte inputLength;

    public static byte showIntro;

    public static boolean offRoad;

    public static boolean failed;

    public static byte[] buttonData;

    public static byte[] iconData;

    public static byte[] fillTable;

    public static byte[] barOffsets;

    public static byte[] levelData;

    public static byte[] mapData;

    public static byte[] targetArray;

    public static short[] frameIds;

    public static short[] angles;

    public static int[] checkpointOffsets;

    public static int[] roadCurve;

    public static int lastPulseTick;

    public static byte gameState;

    public static RecordEntry[] pathNodes;

    public static int pathIndex;

    public static byte choice;

    public static byte[] levelCounts;

    public static byte levelIndex;

    public static byte phaseState;

    public static byte raceState;

    public static boolean hasStarted;

    public static String timeText;

    public static int loadTimer;

    public static int finishClock;

    public static int bonusTime;

    public static int elapsedTime;

    public static int loadTotal;

    public static int loadProgress;

    public static int displayValue;

    public static int exitStep;

    public static String lastTrackName;

    public static boolean debugOn;

    public static int cursorTargetY;

    public static int cursorTargetX;

    public static boolean benchmarkOn;

    public static int benchmarkCount;

    public static byte benchmarkFlag;

    /**
     * Runs one tick of game logic. Returns true when the tick was handled here, including while
     * paused, and false in debug mode or for states not handled here. In debug mode with choice 1
     * it calls loadRecords and resets lastPulseTick.
     */
    private static boolean updateFrame() {
        AppCanvas.benchmarkOn = false;
        if (AppCanvas.dirty) {
            AppCanvas.needsRedraw = true;
        }
        if (!AppCanvas.debugOn) {
            if (AppCanvas.isPaused) {
                return true;
            }
            // States 8, 9 and 10 and phase 7 only redraw; no game logic runs for them.
            if ((AppCanvas.gameState == 8) || (AppCanvas.gameState == 10) || (AppCanvas.gameState == 9) || (AppCanvas.phaseState == 7)) {
                AppCanvas.needsRedraw = true;
                return true;
            }
            if (AppCanvas.gameState == 6) {
                // With no input in the first 1000 ms of phase 4, the race is marked started
                // anyway.
                if ((AppCanvas.phaseState == 4) && !AppCanvas.hasStarted && (AppCanvas.elapsedTime > 1000)) {
                    AppCanvas.hasStarted = true;
                }
                switch (AppCanvas.levelCounts[AppCanvas.levelIndex]) {
                    case 1:
                        AppCanvas.updateRace2();
                        break;
                    case 2:
                        AppCanvas.updateWait();
                        break;
                    case 3:
                        AppCanvas.updateResults();
                        break;
                    case 4:
                        AppCanvas.updateRace();
                        break;
                    default:
                        break;
                }
                // List screens (states 8 and 9, phases 6 and 8) are not redrawn every tick.
                if ((AppCanvas.gameState != 8) && (AppCanvas.gameState != 9) && (AppCanvas.phaseState != 6) && (AppCanvas.phaseState != 8)) {
                    AppCanvas.needsRedraw = true;
                }
                return true;
            }
        } else {
            if (AppCanvas.choice == 1) {
                AppCanvas.loadRecords();
            }
            AppCanvas.lastPulseTick = 0;
        }
        return false;
    }

    private static void drawMenu() {
        AppCanvas.cursorTargetY = -1;
        AppCanvas.cursorTargetX = -1;
        if (AppCanvas.gameState == 10) {
            AppCanvas.drawHeader();
            AppCanvas.drawLabels(AppCanvas.cursorTargetY, AppCanvas.cursorTargetX);
        } else {
            if ((AppCanvas.gameState == 8) || (AppCanvas.gameState == 9)) {
                AppCanvas.drawListScreen();
                AppCanvas.drawLabels(AppCanvas.cursorTargetY, AppCanvas.cursorTargetX);
                return;
            }
            final byte level = AppCanvas.levelCounts[AppCanvas.levelIndex];
            if ((AppCanvas.phaseState == 1) || (AppCanvas.phaseState == 9)) {
                AppCanvas.drawVolumeHeader();
                AppCanvas.graphics.setColor(6781074);
                AppCanvas.drawLines(0, 15, 81, AppCanvas.benchmarkCount);
                boolean bl = AppCanvas.benchmarkCount > 0;
                boolean bl2 = true;
                // The down arrow shows while benchmarkCount is below enemyState. The up arrow
                // shows once past the first line.
                if (AppCanvas.benchmarkCount >= AppCanvas.enemyState) {
                    bl2 = false;
                }
                boolean bl3 = bl2;
                AppCanvas.drawScrollArrows(bl, bl3);
                AppCanvas.cursorTargetY = 30;
                AppCanvas.cursorTargetX = 26;
            } else if ((AppCanvas.phaseState >= 2) && (AppCanvas.phaseState <= 5) || (AppCanvas.phaseState == 10) || (AppCanvas.phaseState == 11)) {
                switch (level) {
                    case 1:
                        AppCanvas.drawRace();
                        break;
                    case 2:
                        AppCanvas.drawOptionTwo();
                        break;
                    case 3:
                        AppCanvas.drawOptionThree();
                        break;
                    case 4:
                        AppCanvas.renderScene();
                        break;
                    default:
                        break;
                }
                if ((AppCanvas.phaseState == 2) || (AppCanvas.phaseState == 11)) {
                    AppCanvas.drawFramedBox(3, 5, 233, (10 + (AppCanvas.getFontHeight(0) * AppCanvas.columnWidth)), 0xFFFFFF, 14966, 2);
                    AppCanvas.graphics.setColor(14966);
                    AppCanvas.drawLines(0, 15, 10, 0);
                    AppCanvas.cursorTargetY = 30;
                } else if ((AppCanvas.phaseState == 3) || ((AppCanvas.phaseState == 4) && !AppCanvas.hasStarted)) {
                    int secs;
                    // Before the first input in phase 4, the countdown stays on its last step, 2.
                    if ((AppCanvas.phaseState == 4) && !AppCanvas.hasStarted) {
                        secs = 2;
                    } else {
                        secs = (AppCanvas.currentTime - AppCanvas.loadTimer) / 1000;
                    }
                    // benchmarkFlag remembers the last step shown, so each sound plays once per
                    // change. startLevel sets it to -1 so the first step always sounds.
                    if (secs != AppCanvas.benchmarkFlag) {
                        if (secs < 2) {
                            AppCanvas.playSoundEffect(9, 1);
                        } else {
                            AppCanvas.playSoundEffect(10, 1);
                        }
                        AppCanvas.benchmarkFlag = (byte) secs;
                    }
                    AppCanvas.drawDialog(AppCanvas.labels[84 + secs], null, 0xFFFFFF, 14966, 14966);
                }
                AppCanvas.cursorTargetX = 26;
                if (AppCanvas.choice == 3) {
                    AppCanvas.cursorTargetY = 95;
                }
                if ((AppCanvas.choice == 3) && (AppCanvas.phaseState == 10)) {
                    AppCanvas.drawDialog(AppCanvas.labels[92], null, 0xFFFFFF, 14966, 14966);
                    AppCanvas.cursorTargetY = 2;
                    AppCanvas.cursorTargetX = 3;
                }
            } else if (AppCanvas.phaseState == 6) {
                AppCanvas.drawListScreen();
                AppCanvas.cursorTargetY = 30;
                AppCanvas.cursorTargetX = -1;
            } else if ((AppCanvas.phaseState == 8) || (AppCanvas.phaseState == 7)) {
                AppCanvas.drawListScreen();
            }
            AppCanvas.drawLabels(AppCanvas.cursorTargetY, AppCanvas.cursorTargetX);
        }
    }

    private static void startLevel() {
        AppCanvas.phaseState = 1;
        AppCanvas.benchmarkFlag = -1;
        // level is zero-based here. loadScores and the level 3 check use the one-based number.
        final byte level = (byte) (AppCanvas.levelCounts[AppCanvas.levelIndex] - 1);
        AppCanvas.loadScores(1 + level);
        String timeText = "";
        String lapText = "";
        AppCanvas.displayValue = AppCanvas.levelScores[0];
        // Level 3 keeps a positive score and shows levelScores[20]>>16 through formatScore. The
        // others store times negated so larger is better, hence the sign flips.
        if (3 == (1 + level)) {
            timeText = new StringBuffer(String.valueOf(timeText)).append(AppCanvas.levelScores[0]).toString();
            lapText = new StringBuffer(String.valueOf(lapText)).append(AppCanvas.formatScore(AppCanvas.levelScores[20] >> 16)).toString();
        } else {
            timeText = new StringBuffer(String.valueOf(timeText)).append(AppCanvas.levelScores[20]).toString();
            lapText = new StringBuffer(String.valueOf(lapText)).append(AppCanvas.formatTime(-AppCanvas.levelScores[0])).toString();
            AppCanvas.displayValue = -AppCanvas.displayValue;
        }
        // Order matters: these fill the placeholders of labels[56] in turn.
        final String[] text = {AppCanvas.labels[35 + level], AppCanvas.labels[45 + level], AppCanvas.labels2[0], timeText, lapText};
        AppCanvas.wrapText(0, AppCanvas.replaceAllPlaceholders(AppCanvas.labels[56], text), 210, 319 - AppCanvas.getFontHeight(1024) - 20 - 81, true);
        AppCanvas.benchmarkCount = 0;
        AppCanvas.resetKeys();
        AppCanvas.loadTimer = AppCanvas.currentTime;
        AppCanvas.needsRedraw = true;
        AppCanvas.stopAllSounds();
        AppCanvas.playSoundEffect(6, 1);
    }

    /**
     * Fills the entry at pathIndex, which must already hold an object.
     */
    private static void setScrollItem(final int score, final int bonus, final int kind, final String text) {
        AppCanvas.pathNodes[AppCanvas.pathIndex].score = score;
        AppCanvas.pathNodes[AppCanvas.pathIndex].bonus = bonus;
        AppCanvas.pathNodes[AppCanvas.pathIndex].text = text;
        AppCanvas.pathNodes[AppCanvas.pathIndex].kind = kind;
    }

    private static void advanceScroll(final int index) {
        // Adds the entry's bonus to its running total once per call.
        AppCanvas.pathNodes[index].total += AppCanvas.pathNodes[index].bonus;
    }

    private static void clearRegion(final int y, final int h) {
        if (AppCanvas.hasBackground) {
            // Keeps the caller's colour, and does nothing when hasBackground is false.
            final int colour = AppCanvas.graphics.getColor();
            AppCanvas.graphics.setColor(16777215);
            AppCanvas.graphics.fillRect(0, y, 240, h);
            AppCanvas.graphics.setColor(colour);
        }
    }

    private static void loadTables() {
        AppCanvas.loadSpriteGroup(3);
        AppCanvas.finishClock = AppCanvas.currentTime;
        AppCanvas.mapData = new byte[5];
        AppCanvas.targetArray = new byte[5];
        AppCanvas.checkpointOffsets = new int[5];
        AppCanvas.angles = new short[5];
        AppCanvas.buttonData = new byte[47];
        AppCanvas.iconData = new byte[47];
        AppCanvas.checkpointOffsets = new int[17];
        AppCanvas.frameIds = new short[17];
        // drawRace indexes these tables by frame 0 to 4: fillTable 8 bytes per frame (40),
        // barOffsets 1 (5), levelData 2 (10).
        AppCanvas.fillTable = AppCanvas.loadChunk(0, 73, 40, null);
        AppCanvas.barOffsets = AppCanvas.loadChunk(0, 68, 5, null);
        AppCanvas.levelData = AppCanvas.loadChunk(0, 113, 10, null);
    }

    private static void releaseTables() {
        AppCanvas.unloadSpriteGroup(3);
        AppCanvas.checkpointOffsets = null;
        AppCanvas.frameIds = null;
        AppCanvas.mapData = null;
        AppCanvas.targetArray = null;
        AppCanvas.checkpointOffsets = null;
        AppCanvas.buttonData = null;
        AppCanvas.iconData = null;
        AppCanvas.fillTable = null;
        AppCanvas.barOffsets = null;
        AppCanvas.levelData = null;
        AppCanvas.angles = null;
    }

    private static void resetGame() {
        AppCanvas.horizonY = -22;
        AppCanvas.exitStep = 0;
        AppCanvas.loadTotal = 0;
        AppCanvas.raceState = 1;
        AppCanvas.loadProgress = 0;
        AppCanvas.timeText = "00:00.00";
        // There are 17 scenery sprites: 10 of frame 38, 5 of 39 and 2 of 40. j restarts at 0 for
        // each group.
        for (int i = 0; i < 17; ++i) {
            int j;
            if (i < 10) {
                AppCanvas.frameIds[i] = 38;
                j = i - 0;
            } else if (i < 15) {
                AppCanvas.frameIds[i] = 39;
                j = i - 10;
            } else {
                AppCanvas.frameIds[i] = 40;
                j = i - 5 - 10;
            }
            final int w = AppCanvas.getSpriteWidth(AppCanvas.frameIds[i]);
            // Sprites in a group start two widths apart, the first one half off the left edge.
            // E.g. width 40 gives x = -20, 60, 140, stored in 8.8 fixed point.
            AppCanvas.checkpointOffsets[i] = (-(w >> 1) + j * (w << 1)) << 8;
        }
        for (int i = 0; i < 47; ++i) {
            // Each of the 47 buttons is randomly left (0) or right (1). iconData 0 means not yet
            // answered, 1 a hit, 2 a miss.
            AppCanvas.buttonData[i] = (byte) (nextPositiveRandom() % 2);
            AppCanvas.iconData[i] = 0;
        }
        AppCanvas.inputCursor = 0;
        AppCanvas.inputLength = 0;
        AppCanvas.showIntro = 0;
        AppCanvas.offRoad = false;
        AppCanvas.failed = false;
    }

    private static void updateRace2() {
        if ((AppCanvas.phaseState == 3) && (AppCanvas.currentTime - AppCanvas.loadTimer > 2000)) {
            AppCanvas.phaseState = 4;
            AppCanvas.finishClock = AppCanvas.currentTime;
            // The countdown ends after 2000 ms, and finishClock restarts from here.
            AppCanvas.raceState = 2;
        }
        if (AppCanvas.phaseState != 4) {
            return;
        }
        if (AppCanvas.raceState < 6) {
            AppCanvas.updateElapsedTime();
        }
        int elapsed = AppCanvas.currentTime - AppCanvas.velocity;
        if (AppCanvas.raceState == 3) {
            if (elapsed >= 1000) {
                elapsed = 1000;
                AppCanvas.horizonY = 91;
                AppCanvas.raceState = 4;
                AppCanvas.trackPos = 0;
            }
            // Slides the panel from y -22 to 91 over one second, e.g. 500 ms gives -22 + 56 = 34.
            // The clamp on elapsed makes it land exactly on 91 on the tick that switches to state
            // 4.
            AppCanvas.horizonY = -22 + (elapsed * 113) / 1000;
        }
        if (AppCanvas.raceState == 5) {
            if (elapsed >= 1000) {
                elapsed = 1000;
                AppCanvas.horizonY = -22;
                AppCanvas.raceState = 2;
            }
            // Reverse slide from 91 back to -22; clamping elapsed lands it exactly on -22.
            AppCanvas.horizonY = 91 - (elapsed * 113) / 1000;
        }
        if (AppCanvas.raceState == 6) {
            if (elapsed >= 2000) {
                AppCanvas.loadTotal = 0;
                AppCanvas.raceState = 7;
                // A bonus is given only for finishing under 95000 ms, one point per 148 ms saved,
                // e.g. 80000 ms gives 15000/148 = 101.
                final int bonus = 95000 - AppCanvas.elapsedTime;
                if (bonus <= 0) {
                    AppCanvas.bonusTime = 0;
                } else {
                    AppCanvas.bonusTime = bonus / 148;
                }
                AppCanvas.lastTrackName = AppCanvas.timeText;
                // The time is stored negated so a larger score is better. Under a minute the first
                // three characters of the time text are dropped.
                AppCanvas.setScrollItem(-AppCanvas.elapsedTime, AppCanvas.bonusTime, 0, AppCanvas.elapsedTime < 60000 ? AppCanvas.timeText.substring(3, AppCanvas.timeText.length()) : AppCanvas.timeText);
                AppCanvas.awardBonus();
            } else {
                // Speed falls linearly from the value kept in lateral to 0 over 2000 ms, e.g. half
                // of it after 1000 ms.
                AppCanvas.loadTotal = AppCanvas.lateral - (elapsed * AppCanvas.lateral) / 2000;
            }
        }
        if ((AppCanvas.raceState > 3) && (AppCanvas.raceState != 5) && (AppCanvas.raceState != 6)) {
            return;
        }
        // Button i sits at 60 + i*171 px plus the scroll. Once that is below 15 the button has
        // passed unanswered, so an unpressed one (iconData 0) costs 1448 speed, never below 2896,
        // and the cursor moves on.
        if ((AppCanvas.raceState > 1) && (AppCanvas.raceState < 6) && (AppCanvas.inputCursor < 47) && ((60 + ((AppCanvas.loadProgress + ((AppCanvas.inputCursor * 171) * 256)) >> 8)) < 15)) {
            if (AppCanvas.iconData[AppCanvas.inputCursor] == 0) {
                AppCanvas.loadTotal -= 1448;
                if (AppCanvas.loadTotal < 2896) {
                    AppCanvas.loadTotal = 2896;
                }
            }
            ++AppCanvas.inputCursor;
        }
        AppCanvas.loadProgress -= (AppCanvas.speedFactor * AppCanvas.loadTotal) >> 7;
        // Checkpoints lie every 2048 px of travel ((2*512)<<1). The flag is armed 1024 px before
        // the next one, e.g. at -1024 px while inputLength is 0; inputLength then counts the
        // checkpoint being approached.
        if ((AppCanvas.failed == false) && ((AppCanvas.loadProgress >> 8) < (-((AppCanvas.inputLength * ((2 * 512) << 1)) + (512 << 1))))) {
            AppCanvas.failed = true;
            ++AppCanvas.inputLength;
        }
        // Stops happen only at checkpoints 1 to 3. Progress snaps exactly to -inputLength*2048 px,
        // so the stop point does not depend on frame timing, and five fresh digit targets 0 to 8
        // are drawn.
        if ((AppCanvas.raceState != 3) && AppCanvas.failed && AppCanvas.inputLength <= 3 && (AppCanvas.loadProgress >> 8) <= (-AppCanvas.inputLength * ((2 * 512) << 1))) {
            AppCanvas.raceState = 3;
            AppCanvas.loadProgress = (-AppCanvas.inputLength * ((2 * 512) << 1)) << 8;
            AppCanvas.loadTotal = 0;
            AppCanvas.displayMode = 0;
            for (int k = 0; k < 5; ++k) {
                AppCanvas.mapData[k] = 0;
                AppCanvas.targetArray[k] = (byte) (nextPositiveRandom() % 9);
            }
            AppCanvas.velocity = AppCanvas.currentTime;
        }
        // -(4*(512<<2)) is -8192 px, the fourth checkpoint and the finish. The raceState < 6 test
        // makes this fire once, and the speed at that moment is kept in lateral for the slowdown.
        if ((AppCanvas.raceState < 6) && ((AppCanvas.loadProgress >> 8) <= -(4 * ((1 * 512) << 2)))) {
            AppCanvas.stopAllSounds();
            AppCanvas.playSoundEffect(5, 1);
            AppCanvas.raceState = 6;
            AppCanvas.velocity = AppCanvas.currentTime;
            AppCanvas.lateral = AppCanvas.loadTotal;
        }
        for (int k = 0; k < 17; ++k) {
            // Each scenery layer scrolls slower than the ground. The ground moves
            // (speedFactor*loadTotal)>>7 per tick. The factors 128, 187 and 246 over >>16 give a
            // quarter, about 0.37 and about 0.48 of that for frame ids 38, 39 and 40.
            AppCanvas.checkpointOffsets[k] -= (AppCanvas.speedFactor * AppCanvas.loadTotal * (128 + ((AppCanvas.frameIds[k] - 38) * 59))) >> 16;
            if ((AppCanvas.checkpointOffsets[k] >> 8) < -AppCanvas.getSpriteWidth(AppCanvas.frameIds[k])) {
                // Once a sprite's pixel x is left of minus its width it has fully left the screen.
                // It then re-enters just past the right edge, at 240 plus a random 0 to width/2,
                // stored back in 8.8 fixed point.
                AppCanvas.checkpointOffsets[k] = (240 + (AppCanvas.nextPositiveRandom() % (AppCanvas.getSpriteWidth(AppCanvas.frameIds[k]) >> 1))) << 8;
            }
        }
    }

    private static void drawRace() {
        boolean animate = false;
        int eventY = -1;
        int baseL = -1;
        int baseY = -1;
        int baseR = -1;
        int centreX = -1;
        final byte[] frameSeq = {1, 2, 3, 4, 3, 0};
        final byte[] holdSeq = {4};
        AppCanvas.drawGradientBar(0, 0, 240, 91, 94922, 6142207, 32);
        AppCanvas.graphics.setColor(16777215);
        AppCanvas.graphics.fillRect(0, 91, 240, 229);
        // Background lines scroll at one eighth of ground speed ((p*32)>>16 is p>>11). They tile
        // every 130 px, starting one tile left of the screen.
        for (int lineX = ((AppCanvas.loadProgress * 32) >> 16) % 130 - 130; lineX < 240; lineX += 130) {
            AppCanvas.drawSprite(0, lineX, 91, 36, 0);
        }
        for (int i = 0; i < 17; ++i) {
            AppCanvas.drawSprite(AppCanvas.frameIds[i], AppCanvas.checkpointOffsets[i] >> 8, 91, 20, 0);
        }
        // (loadProgress*256)>>16 is the same whole-pixel scroll as loadProgress>>8.
        final int rockProgress = (AppCanvas.loadProgress * 256) >> 16;
        int rockIndex = -rockProgress / 128;
        int rockX = rockProgress % 128 - 128;
        while (rockX < 240) {
            boolean visible = true;
            for (int i = 1; i <= 3; ++i) {
                // Rock tiles are 128 px wide, so 16 tiles make 2048 px. Tiles 16i-1 to 16i+2
                // around each of the three checkpoints are left out.
                if ((rockIndex >= ((16 * i) - 1)) && (rockIndex <= ((16 * i) + 2))) {
                    visible = false;
                }
            }
            if (visible) {
                final int swapFrame = (AppCanvas.currentTime % 1000 < 500) ? 1 : 0;
                AppCanvas.drawSprite(3 + swapFrame, rockX, 160, 36, 0);
                AppCanvas.drawSprite(3 + (1 - swapFrame), rockX + 128, 160, 40, 0);
                AppCanvas.drawSprite(2, rockX, 160, 20, 0);
            }
            rockX += 128;
            ++rockIndex;
        }
        AppCanvas.graphics.setColor(12964591);
        AppCanvas.graphics.fillRect(0, 208, 240, 2);
        AppCanvas.graphics.fillRect(0, 214, 240, 2);
        AppCanvas.graphics.setColor(10860247);
        AppCanvas.graphics.fillRect(0, 210, 240, 2);
        AppCanvas.graphics.fillRect(0, 216, 240, 2);
        // Index of the first button not yet scrolled out, at 171 px per button. Drawing stops at
        // the first one past x 240.
        final int firstButton = (-AppCanvas.loadProgress >> 8) / 171;
        for (int i = firstButton; i < 47; ++i) {
            final int bx = 60 + ((AppCanvas.loadProgress + ((i * 171) * 256)) >> 8);
            if (bx > 240) {
                break;
            }
            AppCanvas.drawSprite(73 + AppCanvas.buttonData[i], bx, 201, 33, 0);
            AppCanvas.graphics.setColor(10860247);
            // Lines and markers below the track are offset by a quarter of their distance from the
            // centre x 120, which fans them outwards towards the bottom.
            AppCanvas.drawThickLine(bx, 201, bx + ((bx - 120) >> 2), 240);
        }
        final int frontX = 60 + (AppCanvas.loadProgress >> 8);
        final int backX = 8192 + (AppCanvas.loadProgress >> 8);
        // Markers stand at 60 px (start) and 8192 px (finish) along the track. When the finish
        // marker is on screen it wins.
        if ((((frontX >= 0) && (frontX < 240)) || ((backX >= 0) && (backX < 240)))) {
            animate = true;
            int eventX = frontX;
            if ((eventX < 0) || (eventX >= 240)) {
                eventX = backX;
            }
            if ((backX >= 0) && (backX < 240)) {
                eventX = backX;
            }
            centreX = eventX;
            eventY = 101;
            baseL = 125;
            baseY = 86;
            baseR = 134;
            AppCanvas.graphics.setColor(4540760);
            AppCanvas.graphics.fillRect(eventX - 1, 101, 2, 85);
        }
        if ((AppCanvas.inputLength > 0) && (AppCanvas.inputLength <= 3)) {
            AppCanvas.drawSprite(70, 120 + ((AppCanvas.loadProgress + (AppCanvas.inputLength * ((2 * 512) << 1) * 256)) >> 8), 160, 33, 0);
        }
        if ((AppCanvas.raceState >= 3) && (AppCanvas.raceState <= 5)) {
            int x = 36;
            final int y = AppCanvas.horizonY;
            AppCanvas.drawFramedBox(x, y - 22, 168, 44, 0xFFFFFF, 8684676, 1);
            x += 12;
            for (int i = 0; i < 5; ++i) {
                AppCanvas.drawSprite(60, x, y, 6, 0);
                if ((AppCanvas.raceState == 4) && (AppCanvas.mapData[i] == 0)) {
                    AppCanvas.drawSprite(50 + AppCanvas.targetArray[i], x + 12, y, 3, 0);
                } else if (AppCanvas.mapData[i] == 2) {
                    // sineTable is scaled by 2^14, so multiplying by 16 and shifting >>14 gives a
                    // 16 px offset. (angle+90)%360 reads the cosine.
                    AppCanvas.drawSprite(59, (x + 12) + ((AppCanvas.sineTable[((AppCanvas.angles[i] + 90)) % 360] * 16) >> 14), y + ((AppCanvas.sineTable[AppCanvas.angles[i]] * 16) >> 14), 3, 0);
                }
                int frame = 62;
                int dt = AppCanvas.currentTime - AppCanvas.checkpointOffsets[i];
                if (AppCanvas.mapData[i] == 1) {
                    if (dt >= 1000) {
                        dt = 1000;
                        frame += 2;
                    } else {
                        // Frames 62 to 64 over the first second, then held at 64.
                        frame = 62 + (dt * 3) / 1000;
                    }
                    AppCanvas.drawSprite(61, x + 12, y, 3, 0);
                }
                AppCanvas.drawSprite(frame, x, y + 22, 36, 0);
                if ((AppCanvas.mapData[i] == 1) && (dt < 500)) {
                    x += 12;
                    // Over the first 500 ms five fragments fly out at 72 degree steps. The inner
                    // ring grows from radius 12 to 48, the outer from 12 to 72.
                    final int rIn = 12 + (dt * 36) / 500;
                    final int rOut = 12 + (dt * 60) / 500;
                    for (int angle = 0; angle < 360; angle += 72) {
                        final int fragFrame = ((dt > 166) && (dt < 333)) ? 68 : 67;
                        AppCanvas.drawSprite(fragFrame, x + ((AppCanvas.sineTable[((angle + 90)) % 360] * rIn) >> 14), y + ((AppCanvas.sineTable[angle] * rIn) >> 14), 3, 0);
                        AppCanvas.drawSprite(69, x + ((AppCanvas.sineTable[((angle + 90)) % 360] * rOut) >> 14), y + ((AppCanvas.sineTable[angle] * rOut) >> 14), 3, 0);
                    }
                    x -= 12;
                }
                x += 30;
            }
        }
        if ((AppCanvas.raceState == 3) || (AppCanvas.raceState == 4)) {
            AppCanvas.drawSprite(48, 84, 211, 40, 0);
            AppCanvas.drawSprite(48, 83, 217, 40, 0);
            if (AppCanvas.raceState == 3) {
                AppCanvas.graphics.setColor(0);
                AppCanvas.drawThickLine(15 + AppCanvas.fillTable[0], 216 - AppCanvas.fillTable[1], 15 + AppCanvas.fillTable[2], 216 - AppCanvas.fillTable[3]);
            }
            AppCanvas.drawSprite((AppCanvas.raceState == 3) ? 42 : 47, 15, 218, 36, 0);
            if (AppCanvas.raceState == 3) {
                AppCanvas.drawThickLine(15 + AppCanvas.fillTable[4], 216 - AppCanvas.fillTable[5], 15 + AppCanvas.fillTable[6], 216 - AppCanvas.fillTable[7]);
            }
            if ((AppCanvas.trackPos > 0) && AppCanvas.offRoad) {
                AppCanvas.drawSprite(49, 53, 146, 20, 0);
                // Drawn once per answer: handleKey2 sets offRoad and this clears it.
                AppCanvas.offRoad = false;
            }
        } else {
            int frame = 0;
            if ((AppCanvas.phaseState == 3) && ((AppCanvas.currentTime - AppCanvas.loadTimer) >= 2000)) {
                frame = 1;
            }
            int offsetX = 0;
            final int dt = AppCanvas.currentTime - AppCanvas.exitStep;
            if (AppCanvas.showIntro == 1) {
                if (dt >= 1000) {
                    AppCanvas.showIntro = 0;
                } else {
                    // dt is below 1000 here, so (dt*6)/1000 stays within 0 to 5, the six entries
                    // of frameSeq. dt*180/1000 sweeps half a sine wave for a 15 px bob.
                    frame = frameSeq[(dt * 6) / 1000];
                    offsetX = (AppCanvas.sineTable[(dt * 180) / 1000] * 15) >> 14;
                }
            } else if (AppCanvas.showIntro == 2) {
                if (dt >= 1000) {
                    AppCanvas.showIntro = 0;
                } else {
                    // dt/1000 is always 0 here, so holdSeq's single entry is used for the whole
                    // second.
                    frame = holdSeq[dt / 1000];
                }
            }
            offsetX += 15;
            AppCanvas.drawSprite(48, offsetX + AppCanvas.levelData[(frame << 1) + 1], 211, 40, 0);
            AppCanvas.drawSprite(48, offsetX + AppCanvas.levelData[frame << 1], 217, 40, 0);
            AppCanvas.graphics.setColor(0);
            // fillTable holds eight bytes per frame: two line segments, each as x and height above
            // y 216.
            AppCanvas.drawThickLine(offsetX + AppCanvas.fillTable[frame << 3], 216 - AppCanvas.fillTable[(frame << 3) + 1], offsetX + AppCanvas.fillTable[(frame << 3) + 2], 216 - AppCanvas.fillTable[(frame << 3) + 3]);
            AppCanvas.drawSprite(42 + frame, offsetX + AppCanvas.barOffsets[frame], 216, 36, 0);
            AppCanvas.drawThickLine(offsetX + AppCanvas.fillTable[(frame << 3) + 4], 216 - AppCanvas.fillTable[(frame << 3) + 5], offsetX + AppCanvas.fillTable[(frame << 3) + 6], 216 - AppCanvas.fillTable[(frame << 3) + 7]);
        }
        if (animate) {
            AppCanvas.graphics.setColor(4540760);
            AppCanvas.graphics.fillRect((centreX + ((centreX - 120) >> 2)) - 2, baseY, 4, 240 - baseY);
            AppCanvas.graphics.setColor(13369344);
            DirectUtils.getDirectGraphics(AppCanvas.graphics).fillTriangle(centreX, eventY, centreX, baseL, centreX + ((centreX - 120) >> 2), baseY, AppCanvas.graphics.getColor() & 0xFFFFFF | 0xFF000000);
            DirectUtils.getDirectGraphics(AppCanvas.graphics).fillTriangle(centreX, baseL, centreX + ((centreX - 120) >> 2), baseY, centreX + ((centreX - 120) >> 2), baseR, AppCanvas.graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
        for (int i = firstButton; i < 47; ++i) {
            final int mx = 60 + ((AppCanvas.loadProgress + ((i * 171) * 256)) >> 8);
            if (mx > 240) {
                break;
            }
            int mFrame = 75;
            if (AppCanvas.iconData[i] == 0) {
                if ((i == 0) && (AppCanvas.phaseState >= 3) && AppCanvas.hasBackground) {
                    mFrame = 76 + AppCanvas.buttonData[i];
                } else {
                    mFrame = 71 + AppCanvas.buttonData[i];
                }
            } else if (AppCanvas.iconData[i] == 1) {
                mFrame = 76 + AppCanvas.buttonData[i];
            }
            AppCanvas.drawSprite(mFrame, mx + ((mx - 120) >> 2), 241, 33, 0);
        }
        AppCanvas.drawTimerBar("00:00.00", -1);
        if ((AppCanvas.raceState == 5) && (AppCanvas.displayMode > 0)) {
            final String pattern = AppCanvas.labels[94];
            // displayMode counts missed digits, each worth 5000 ms.
            AppCanvas.drawDialog(AppCanvas.replacePlaceholder(pattern, new StringBuffer().append(AppCanvas.displayMode * 5000 / 1000).toString(), 1), null, 0, 16711680, 16711680);
        }
    }

    private static void handleKey2(final int key) {
        final boolean pressedLeft = AppCanvas.matchesKey(key, 131076);
        final boolean pressedRight = AppCanvas.matchesKey(key, 131078);
        if (AppCanvas.inputCursor >= 47) {
            return;
        }
        if (((AppCanvas.raceState == 2) || (AppCanvas.raceState == 5)) && (pressedLeft || pressedRight) && (AppCanvas.iconData[AppCanvas.inputCursor] == 0)) {
            AppCanvas.hasStarted = true;
            boolean wrongButton = false;
            if ((pressedLeft && (AppCanvas.buttonData[AppCanvas.inputCursor] == 0)) || (pressedRight && (AppCanvas.buttonData[AppCanvas.inputCursor] == 1))) {
                int target = 91;
                if (AppCanvas.showIntro == 1) {
                    target = 91 + ((AppCanvas.sineTable[((AppCanvas.currentTime - AppCanvas.exitStep) * 180) / 1000] * 15) >> 14);
                }
                final int barX = 60 + ((AppCanvas.loadProgress + ((AppCanvas.inputCursor * 171) * 256)) >> 8);
                final int skew = barX - target;
                // The first button is accepted at any position. Later ones must lie within -38 to
                // +12 px of the target x, which follows the same sine bob the drawing uses while
                // showIntro is 1.
                if ((AppCanvas.inputCursor != 0) && ((skew < -38) || (skew > 12))) {
                    wrongButton = true;
                } else {
                    AppCanvas.playSoundEffect(11, 1);
                    // A hit from standstill starts at 2896, and each further hit adds 544, capped
                    // at 8327.
                    if (AppCanvas.loadTotal == 0) {
                        AppCanvas.loadTotal = 2896;
                    } else {
                        AppCanvas.loadTotal += 544;
                    }
                    if (AppCanvas.loadTotal > 8327) {
                        AppCanvas.loadTotal = 8327;
                    }
                    AppCanvas.iconData[AppCanvas.inputCursor] = 1;
                }
            } else {
                wrongButton = true;
            }
            if (wrongButton) {
                // A wrong or mistimed press applies the 1448 penalty twice, each step floored at
                // 2896, so speed drops by up to 2896.
                AppCanvas.loadTotal -= 1448;
                if (AppCanvas.loadTotal < 2896) {
                    AppCanvas.loadTotal = 2896;
                }
                AppCanvas.vibrate(70);
                AppCanvas.playSoundEffect(12, 1);
                AppCanvas.iconData[AppCanvas.inputCursor] = 2;
                AppCanvas.loadTotal -= 1448;
                if (AppCanvas.loadTotal < 2896) {
                    AppCanvas.loadTotal = 2896;
                }
                AppCanvas.showIntro = 2;
            } else {
                AppCanvas.showIntro = 1;
            }
            AppCanvas.exitStep = AppCanvas.currentTime;
        }
        if (AppCanvas.raceState == 4) {
            int digit = AppCanvas.digitIndex(key);
            // Digit keys 1 to 9 match targets 0 to 8. Any other key, including one where
            // digitIndex gives -1, counts as a miss.
            if ((digit != -1) && (AppCanvas.targetArray[AppCanvas.trackPos] == (digit - 1))) {
                AppCanvas.playSoundEffect(16, 1);
                AppCanvas.vibrate(70);
                AppCanvas.mapData[AppCanvas.trackPos] = 1;
            } else {
                AppCanvas.mapData[AppCanvas.trackPos] = 2;
                AppCanvas.angles[AppCanvas.trackPos] = (short) (AppCanvas.nextPositiveRandom() % 360);
                AppCanvas.playSoundEffect(17, 1);
                ++AppCanvas.displayMode;
            }
            // For prompt entries 0 to 4 this slot holds the time the prompt was answered; drawRace
            // reads it back to animate the result.
            AppCanvas.checkpointOffsets[AppCanvas.trackPos] = AppCanvas.currentTime;
            AppCanvas.offRoad = true;
            ++AppCanvas.trackPos;
            if (AppCanvas.trackPos == 5) {
                if (AppCanvas.displayMode == 0) {
                    AppCanvas.playSoundEffect(18, 1);
                }
                // Each miss moves finishClock back 5000 ms. The dialog in drawRace shows the same
                // penalty in seconds, e.g. 10 for 2 misses.
                AppCanvas.finishClock -= AppCanvas.displayMode * 5000;
                AppCanvas.raceState = 5;
                // The race resumes at a fixed speed of 3620, and failed is cleared so the next
                // checkpoint can arm again.
                AppCanvas.loadTotal = 3620;
                AppCanvas.failed = false;
                AppCanvas.velocity = AppCanvas.currentTime;
                AppCanvas.resetKeys();
            }
        }
    }

    private static void loadLevelData() {
        AppCanvas.loadSpriteGroup(4);
        AppCanvas.buttonData = AppCanvas.loadChunk(0, 123, 77, null);
        AppCanvas.checkpointOffsets = AppCanvas.loadIntChunk(0, 200, 52, null);
        AppCanvas.iconData = AppCanvas.loadChunk(0, 252, 18, null);
        AppCanvas.fillTable = AppCanvas.loadChunk(0, 270, 18, null);
        AppCanvas.barOffsets = new byte[5];
        AppCanvas.roadCurve = new int[AppCanvas.buttonData.length];
        AppCanvas.lateral = 0;
        int sum = 0;

        // roadCurve[i] is the sum of the lengths of the segments before i, each length looked up
        // by segment kind. E.g. kinds {2, 0, 6} with lengths L2 and L0 give 0, L2, L2+L0, and
        // lateral ends as 2, the last kind 6 index. Every kind must be below 52, the length table
        // size.
        for (int i = 0; i < AppCanvas.buttonData.length; ++i) {
            if (AppCanvas.buttonData[i] == 6) {
                AppCanvas.lateral = i;
            }

            AppCanvas.roadCurve[i] = sum;
            sum += AppCanvas.checkpointOffsets[AppCanvas.buttonData[i]];
        }
    }

}
