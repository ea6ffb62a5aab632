import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;
import java.util.Arrays;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's jobs: the four events, the round flow, leaving, resuming and continuing. */
public class GameTest {

    @AfterClass
    public static void stop() throws Exception {
        Play.stop();
    }

    static int bonus(int limit, int step) {
        return Math.max(0, limit - AppCanvas.elapsedTime) / step;
    }

    @Test
    public void biathlonMarkersAndTargetsMakeTheTime() throws Exception {
        Play.start();
        Play.toMenu(true);
        Play.startGame(19, 1, 1);
        Play.toEvent();
        Play.keyWhen("the run", () -> AppCanvas.raceState == 2,
                () -> AppCanvas.buttonData[0] == 0 ? Play.LEFT : Play.RIGHT);
        Play.frame(() -> {
            assertEquals("a hit", 1, AppCanvas.iconData[0]);
            assertEquals("sets off at the base speed", 2896, AppCanvas.loadTotal);
            assertEquals("and sounds", Player.STARTED, AppCanvas.players[AppCanvas.flags[205 + 11]].getState());
        });
        Play.keyWhen("the first marker to pass", () -> AppCanvas.inputCursor == 1, () -> {
            DeviceControl.lastVibraDuration = 0;
            return AppCanvas.buttonData[1] == 0 ? Play.RIGHT : Play.LEFT;
        });
        Play.frame(() -> {
            assertEquals("the wrong side is a miss", 2, AppCanvas.iconData[1]);
            assertEquals(70, DeviceControl.lastVibraDuration);
            AppCanvas.loadProgress = -2040 << 8;
        });

        Play.until("the first shooting stop", () -> AppCanvas.raceState == 4);
        int clock = Play.read(() -> AppCanvas.finishClock);
        for (int target = 0; target < 4; target++) {
            int shot = target;
            Play.keyWhen("the target", () -> true, () -> '1' + AppCanvas.targetArray[shot]);
            Play.frame(() -> assertEquals(1, AppCanvas.mapData[shot]));
        }
        Play.keyWhen("the last target", () -> true, () -> '1' + (AppCanvas.targetArray[4] + 1) % 9);
        Play.frame(() -> {
            assertEquals(2, AppCanvas.mapData[4]);
            assertEquals("back on the track", 5, AppCanvas.raceState);
            assertEquals("a miss costs five seconds", clock - 5000, AppCanvas.finishClock);
        });

        Play.skipToEnd();
        Play.frame(() -> {
            assertTrue(AppCanvas.elapsedTime > 5000);
            assertEquals(-AppCanvas.elapsedTime, AppCanvas.pathNodes[0].score);
            assertEquals(bonus(95000, 148), AppCanvas.pathNodes[0].level);
            assertEquals(AppCanvas.timeText, AppCanvas.errorText);
        });
    }

    @Test
    public void slalomGatesPenaltiesAndSplits() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(19, 2, 1);
        Play.toEvent();
        Play.frame(() -> AppCanvas.instance.keyPressed(Play.RIGHT));
        Thread.sleep(300);
        Play.frame(() -> {
            assertTrue("right steers right", AppCanvas.animPhase > 0);
            AppCanvas.instance.keyReleased(Play.RIGHT);
            AppCanvas.lateral = 0;
            AppCanvas.animPhase = AppCanvas.curveTable[1] << 8;
            AppCanvas.animIndex = 16784 + 3 * 2048 - 300;
        });
        Play.until("the gate", () -> AppCanvas.sectorDone[1]);
        int clock = Play.read(() -> AppCanvas.finishClock);
        Play.frame(() -> {
            AppCanvas.animPhase = (AppCanvas.curveTable[2] + 400) << 8;
            AppCanvas.animIndex = 16784 + 5 * 2048 - 300;
        });
        Play.until("the missed gate", () -> AppCanvas.isDone);
        Play.frame(() -> {
            assertFalse(AppCanvas.sectorDone[2]);
            assertEquals("+5 s", AppCanvas.overlayText);
            assertEquals(clock - 5000, AppCanvas.finishClock);
            AppCanvas.animIndex = 16784 + 16 * 2048 - 300;
        });
        Play.until("the checkpoint", () -> "Checkpoint 1".equals(AppCanvas.overlayText));
        Play.frame(() -> {
            assertTrue("a split better than the kept 15.50 replaces it",
                    AppCanvas.options[12] * 1000 + AppCanvas.options[13] * 10 < 15500);
            assertTrue(AppCanvas.creditsText.startsWith("- "));
        });

        Play.skipToEnd();
        Play.frame(() -> {
            assertEquals(-AppCanvas.elapsedTime, AppCanvas.pathNodes[0].score);
            assertEquals(bonus(75000, 110), AppCanvas.pathNodes[0].level);
            assertEquals("coasts to a stop on the neutral frame", 2, AppCanvas.effectIndex);
        });
    }

    /** Holds the key, if any, that keeps the jumper's skis in the landing window. */
    static int held;

    /** Run in a check after a pass: holds the key that the skis' angle at that pass's end asks for. */
    static void steer() {
        int key = 0;
        if (AppCanvas.raceState == 6 && AppCanvas.currentTime - AppCanvas.loadTimer > 1500 && !AppCanvas.offRoad) {
            key = AppCanvas.exitDelay + AppCanvas.exitCount * 20 > 2727936 ? Play.LEFT : Play.RIGHT;
        }
        if (key != held) {
            if (held != 0) {
                AppCanvas.instance.keyReleased(held);
            }
            if (key != 0) {
                AppCanvas.instance.keyPressed(key);
            }
            held = key;
        }
    }

    @Test
    public void skiJumpTwoJumpsAddUp() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(18, 3, 1);
        Play.toEvent();
        Play.keyWhen("the gauge zone",
                () -> AppCanvas.raceState == 3 && AppCanvas.buttonData[AppCanvas.velocity] >= 3, () -> Play.FIRE);
        Play.frame(() -> assertEquals(4, AppCanvas.raceState));
        Play.keyWhen("a full gauge", () -> AppCanvas.animStep >= 3600, () -> Play.FIRE);
        Play.frame(() -> assertEquals(5, AppCanvas.raceState));
        Play.until("the take-off", () -> AppCanvas.raceState == 6);
        Play.until("the air", () -> {
            steer();
            return AppCanvas.animStep < 0;
        });
        Play.keyWhen("the ground with the skis in the landing window", () -> {
            steer();
            int height = AppCanvas.offsetTable[AppCanvas.velocity] + ((AppCanvas.errorCode % 8192)
                    * AppCanvas.curveTable[AppCanvas.buttonData[AppCanvas.velocity]] >> 13) - AppCanvas.errorTimer;
            return AppCanvas.raceState != 6 || height < 300000 && AppCanvas.currentTime - AppCanvas.loadTimer > 1500
                    && AppCanvas.exitDelay >= 2588672 && AppCanvas.exitDelay <= 2867200;
        }, () -> Play.FIRE);
        Play.frame(() -> assertTrue("fire in the window prepares the landing", AppCanvas.offRoad));
        Play.until("a landing on his feet", () -> AppCanvas.raceState == 8);
        Play.until("the marks", () -> AppCanvas.raceState == 11);
        int distance = Play.read(() -> AppCanvas.effectTimer), style = Play.read(() -> AppCanvas.cameraTilt);
        assertTrue("a jump of " + distance, distance > 3000);
        int first = (distance * 320 / 25600 + style * 5) >> 1;
        Play.frame(() -> {
            for (int mark = 0; mark < 5; mark++) {
                assertTrue(Math.abs(AppCanvas.barOffsets[mark] - style) <= 1);
            }
        });
        Play.until("the result", () -> AppCanvas.phaseState == 11);
        Play.frame(() -> assertEquals(first, AppCanvas.pathNodes[0].level));
        Play.key(Play.FIRE);
        Play.frame(() -> assertEquals("Second jump", AppCanvas.itemNames[1]));
        Play.toEvent();
        Play.skipToEnd();
        Play.frame(() -> {
            int second = (12000 * 320 / 25600 + AppCanvas.cameraTilt * 5) >> 1;
            assertEquals(first + second, AppCanvas.pathNodes[0].level);
            assertEquals(first + second, AppCanvas.pathNodes[0].score);
            assertEquals(Math.max(distance, 12000), AppCanvas.pathNodes[0].rank);
            assertEquals((first + second) + " points (" + Play.call("formatDistance", Math.max(distance, 12000)) + ")",
                    AppCanvas.errorText);
        });
    }

    @Test
    public void bobsleighSteersAndSplits() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(19, 4, 1);
        Play.toEvent();
        Play.frame(() -> AppCanvas.instance.keyPressed(Play.LEFT));
        Thread.sleep(300);
        Play.frame(() -> {
            assertTrue("left leans left", AppCanvas.velocity < 0);
            AppCanvas.instance.keyReleased(Play.LEFT);
            AppCanvas.animTimer = 7168 + 512 + 67 * 1024;
        });
        Play.until("the checkpoint", () -> "Checkpoint 1".equals(AppCanvas.overlayText));
        Play.frame(() -> assertTrue("a split better than the kept 20.60 replaces it",
                AppCanvas.options[8] * 1000 + AppCanvas.options[9] * 10 < 20600));
        Play.skipToEnd();
        Play.frame(() -> {
            assertEquals(-AppCanvas.elapsedTime, AppCanvas.pathNodes[0].score);
            assertEquals(bonus(65000, 50), AppCanvas.pathNodes[0].level);
        });
    }

    @Test
    public void tournamentRoundResultsTableAndStandings() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(17, 0, 2);
        Play.frame(() -> assertArrayEquals(new byte[] {1, 2, 3, 4}, AppCanvas.levelCounts));
        Play.playThrough();
        // Equal times keep the players' order.
        int best = Play.read(() -> AppCanvas.pathNodes[0].score >= AppCanvas.pathNodes[1].score ? 0 : 1);
        Play.frame(() -> {
            assertEquals("the event's results", 6, AppCanvas.phaseState);
            assertTrue(AppCanvas.itemNames[2].endsWith(AppCanvas.pathNodes[best].label));
        });
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertEquals("the event's high-score table", 7, AppCanvas.phaseState);
            Play.call("loadScores", 1);
            assertEquals(AppCanvas.pathNodes[best].score, AppCanvas.levelScores[0]);
        });
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertEquals("the standings", 8, AppCanvas.phaseState);
            assertEquals(AppCanvas.pathNodes[0].level, AppCanvas.pathNodes[0].id);
        });
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertEquals("the next event", 1, AppCanvas.levelIndex);
            assertEquals(1, AppCanvas.phaseState);
            assertNotNull(Play.record("pwgcontinue"));
        });
    }

    @Test
    public void tournamentEndsWithPodiumAndOverallTable() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(17, 0, 3);
        for (int event = 0; event < 4; event++) {
            Play.playThrough();
            while (Play.read(() -> AppCanvas.gameState == 6 && AppCanvas.phaseState >= 6)) {
                Play.key(Play.FIRE);
            }
        }
        Play.frame(() -> {
            assertEquals("the podium", 10, AppCanvas.gameState);
            assertNull("a finished tournament is no longer saved", Play.record("pwgcontinue"));
        });
        Play.until("third place", () -> AppCanvas.saveName != null);
        Play.frame(() -> assertTrue(AppCanvas.saveName.startsWith("3. ")));
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertEquals("the final standings", 8, AppCanvas.gameState);
            int[] totals = new int[3];
            for (int i = 0; i < 3; i++) {
                totals[i] = -AppCanvas.pathNodes[i].id;
            }
            Arrays.sort(totals);
            assertEquals(String.valueOf(-totals[0]), AppCanvas.itemDescriptions[2]);
        });
        Play.key(Play.FIRE);
        Play.frame(() -> assertEquals("the overall table", 9, AppCanvas.gameState));
        Play.key(Play.FIRE);
        Play.until("the main menu", () -> !AppCanvas.inGame);
        Play.frame(() -> assertEquals(17, AppCanvas.visible_items[0]));
    }

    @Test
    public void singleEventEndsAfterItsTable() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(18, 2, 1);
        Play.frame(() -> assertArrayEquals(new byte[] {2}, AppCanvas.levelCounts));
        Play.playThrough();
        Play.frame(() -> assertEquals(6, AppCanvas.phaseState));
        Play.key(Play.FIRE);
        Play.frame(() -> assertEquals(7, AppCanvas.phaseState));
        Play.key(Play.FIRE);
        Play.until("the main menu", () -> !AppCanvas.inGame);
        Play.frame(() -> {
            Play.call("loadScores", 2);
            assertEquals("playman1", AppCanvas.labels2[0]);
            assertNull(Play.record("pwgcontinue"));
        });
    }

    @Test
    public void practiceRetriesThenQuits() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(19, 4, 1);
        Play.toEvent();
        Play.skipToEnd();
        Play.key(Play.FIRE);
        Play.frame(() -> assertEquals("try again?", 10, AppCanvas.phaseState));
        Play.key(Play.SOFT_LEFT);
        Play.frame(() -> assertEquals("the prompt again", 2, AppCanvas.phaseState));
        Play.toEvent();
        Play.skipToEnd();
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        Play.until("the main menu", () -> !AppCanvas.inGame && AppCanvas.screen == 0);
        Play.frame(() -> {
            Play.call("loadScores", 4);
            assertEquals("practice enters no table", "Dev", AppCanvas.labels2[0]);
        });
    }

    @Test
    public void leavingOpensTheGameMenuAndResumeReturns() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(19, 1, 1);
        Play.toEvent();
        Play.key(Play.SOFT_RIGHT);
        Play.frame(() -> {
            assertFalse(AppCanvas.inGame);
            assertEquals(2, AppCanvas.state[AppCanvas.menu_state]);
            assertArrayEquals(new int[] {11, 12}, Arrays.copyOf(AppCanvas.visible_items, AppCanvas.n_items));
        });
        int time = Play.read(() -> AppCanvas.currentTime);
        Thread.sleep(300);
        Play.frame(() -> assertEquals("the game's clock stops", time, AppCanvas.currentTime));
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertTrue(AppCanvas.inGame);
            assertEquals("back where it was", 4, AppCanvas.phaseState);
        });
        Play.keys(Play.SOFT_RIGHT, Play.DOWN, Play.FIRE);
        Play.until("the main menu", () -> AppCanvas.screen == 0 && AppCanvas.state[AppCanvas.menu_state] == 0);
        Play.frame(() -> assertFalse(AppCanvas.continueAvailable));
    }

    @Test
    public void hidingTheMidletLeavesTheGame() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(19, 2, 1);
        Play.toEvent();
        MIDletBridge.getMIDletAccess(Play.midlet).pauseApp();
        Play.until("the game's menu", () -> !AppCanvas.inGame && AppCanvas.state[AppCanvas.menu_state] == 2);
        Play.midlet.startApp();
        Emulator.sync(Play.midlet);
        Play.frame(() -> assertFalse("showing it again keeps the menu", AppCanvas.inGame));
        Play.key(Play.FIRE);
        Play.frame(() -> assertEquals(4, AppCanvas.phaseState));
    }

    @Test
    public void savedTournamentContinuesWithItsPlayersAndScores() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(17, 0, 2);
        Play.toEvent();
        Play.skipToEnd();
        Play.key(Play.FIRE);
        int score = Play.read(() -> AppCanvas.pathNodes[0].score);

        Play.restart();
        Play.toMenu(false);
        Play.frame(() -> assertEquals("continue comes first", 0, AppCanvas.visible_items[0]));
        Play.key(Play.FIRE);
        Play.until("the event", () -> AppCanvas.inGame && AppCanvas.phaseState == 1);
        Play.frame(() -> {
            assertEquals(0, AppCanvas.levelIndex);
            assertEquals("the second player's turn", 1, AppCanvas.pathIndex);
            assertEquals(2, AppCanvas.pathCount);
            assertEquals(score, AppCanvas.pathNodes[0].score);
        });
        Play.toEvent();
        Play.skipToEnd();
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertEquals("both have played", 6, AppCanvas.phaseState);
            // As if these were the last event's results.
            AppCanvas.levelIndex = 3;
            Play.call("writeRecord", "pwgcontinue", Play.call("encodeGameState"));
        });

        Play.restart();
        Play.toMenu(false);
        Play.key(Play.FIRE);
        Play.until("the final standings", () -> AppCanvas.gameState == 8);
        Play.key(Play.FIRE);
        Play.until("the main menu", () -> !AppCanvas.inGame);
        Play.frame(() -> assertNull(Play.record("pwgcontinue")));
    }
}
