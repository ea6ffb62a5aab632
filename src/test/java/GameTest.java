/*
 * Plays the real MIDlet through Play, whose checks run on the display thread right after a game
 * pass, to cover the four events, the tournament's round flow, practice retries, leaving and
 * resuming, and continuing a saved tournament. Each test begins with Play.start, which deletes the
 * record stores and puts the canvas's statics back, so no test depends on another's order. Fields
 * set inside a frame step are read at the start of the next pass, and the tests use this to move
 * the skier, jumper or sled far along the course instead of steering the whole way. The expected
 * numbers repeat the formulas the asserts require of the game.
 */
import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;
import java.util.Arrays;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's jobs: the four events, the round flow, leaving, resuming and continuing. */
public class GameTest {

    /**
     * Runs once after the last test: Play.stop hides the canvas, ends the game thread and destroys
     * the MIDlet, so the final test's game thread does not outlive the class.
     */
    @AfterClass
    public static void stop() throws Exception {
        Play.stop();
    }

    /**
     * The level bonus the tests expect is one point per full step of milliseconds under the limit,
     * and zero past it; for example limit 95000, step 148 and an elapsed 58000 give 37000 / 148 =
     * 250. It reads elapsedTime directly, so it is only called inside a frame step.
     */
    static int bonus(int limit, int step) {
        return Math.max(0, limit - AppCanvas.elapsedTime) / step;
    }

    @Test
    public void biathlonMarkersAndTargetsMakeTheTime() throws Exception {
        Play.start();
        Play.toMenu(true);
        Play.startGame(19, 1, 1);
        Play.toEvent();
        // Answers the run's first prompt with the matching side (LEFT when buttonData[0] is 0);
        // keyWhen returns only once the pass that took the key has emptied the queue, so the next
        // frame sees the hit.
        Play.keyWhen("the run", () -> AppCanvas.raceState == 2,
                () -> AppCanvas.buttonData[0] == 0 ? Play.LEFT : Play.RIGHT);
        Play.frame(() -> {
            assertEquals("a hit", 1, AppCanvas.iconData[0]);
            assertEquals("sets off at the base speed", 2896, AppCanvas.raceSpeed);
            // The sound is checked through the player whose index the flags table holds at 205 +
            // 11.
            assertEquals("and sounds", Player.STARTED, AppCanvas.players[AppCanvas.flags[205 + 11]].getState());
        });
        Play.keyWhen("the first marker to pass", () -> AppCanvas.inputCursor == 1, () -> {
            // Cleared inside the check so that only vibration caused by this key is measured; the
            // side chosen is the opposite of what buttonData[1] asks, to force a miss.
            DeviceControl.lastVibraDuration = 0;
            return AppCanvas.buttonData[1] == 0 ? Play.RIGHT : Play.LEFT;
        });
        Play.frame(() -> {
            assertEquals("the wrong side is a miss", 2, AppCanvas.iconData[1]);
            assertEquals(70, DeviceControl.lastVibraDuration);
            // Moves the track far ahead, in the same shifted-by-8 units as the other track
            // positions here, so the shooting stop comes without running the distance.
            AppCanvas.trackScroll = -2040 << 8;
        });

        Play.until("the first shooting stop", () -> AppCanvas.raceState == 4);
        // Read once the stop begins, so the penalty can be measured as the exact shift of
        // timerStart.
        int clock = Play.read(() -> AppCanvas.timerStart);
        for (int target = 0; target < 4; target++) {
            // A copy of the loop index, because the lambdas need an effectively final value.
            int shot = target;
            Play.keyWhen("the target", () -> true, () -> '1' + AppCanvas.digitTargets[shot]);
            Play.frame(() -> assertEquals(1, AppCanvas.digitResults[shot]));
        }
        // Any target digit plus one, modulo 9, gives a different key from 1 to 9: a target of 3
        // gives '5' rather than '4', and 8 wraps to '1' rather than '9', so this shot must miss.
        Play.keyWhen("the last target", () -> true, () -> '1' + (AppCanvas.digitTargets[4] + 1) % 9);
        Play.frame(() -> {
            assertEquals(2, AppCanvas.digitResults[4]);
            assertEquals("back on the track", 5, AppCanvas.raceState);
            // Moving timerStart 5000 earlier makes the elapsed time five seconds longer.
            assertEquals("a miss costs five seconds", clock - 5000, AppCanvas.timerStart);
        });

        Play.skipToEnd();
        Play.frame(() -> {
            assertTrue(AppCanvas.elapsedTime > 5000);
            // The score is stored as the negative time, so the faster run has the larger score.
            assertEquals(-AppCanvas.elapsedTime, AppCanvas.playerRecords[0].score);
            assertEquals(bonus(95000, 148), AppCanvas.playerRecords[0].level);
            assertEquals(AppCanvas.timeText, AppCanvas.resultText);
        });
    }

    @Test
    public void slalomGatesPenaltiesAndSplits() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(19, 2, 1);
        Play.toEvent();
        // The key is held for 300 ms so that several passes read it before the test checks the
        // steering.
        Play.frame(() -> AppCanvas.instance.keyPressed(Play.RIGHT));
        Thread.sleep(300);
        Play.frame(() -> {
            assertTrue("right steers right", AppCanvas.animPhase > 0);
            AppCanvas.instance.keyReleased(Play.RIGHT);
            AppCanvas.lateral = 0;
            // Puts the skier on the curve's line for gate 1 with the course position 300 units
            // short of that gate's point, 16784 plus 2048 per step, so the next passes cross it.
            AppCanvas.animPhase = AppCanvas.curveTable[1] << 8;
            AppCanvas.animIndex = 16784 + 3 * 2048 - 300;
        });
        Play.until("the gate", () -> AppCanvas.gatePassed[1]);
        int clock = Play.read(() -> AppCanvas.timerStart);
        Play.frame(() -> {
            // 400 units off the curve for gate 2, so that gate counts as missed.
            AppCanvas.animPhase = (AppCanvas.curveTable[2] + 400) << 8;
            AppCanvas.animIndex = 16784 + 5 * 2048 - 300;
        });
        Play.until("the missed gate", () -> AppCanvas.isDone);
        Play.frame(() -> {
            assertFalse(AppCanvas.gatePassed[2]);
            assertEquals("+5 s", AppCanvas.overlayText);
            assertEquals(clock - 5000, AppCanvas.timerStart);
            // Jumps ahead to just before the first checkpoint.
            AppCanvas.animIndex = 16784 + 16 * 2048 - 300;
        });
        Play.until("the checkpoint", () -> "Checkpoint 1".equals(AppCanvas.overlayText));
        Play.frame(() -> {
            // options[12] and [13] hold the kept split's seconds and hundredths: 15.50 gives 15 *
            // 1000 + 50 * 10 = 15500 ms.
            assertTrue("a split better than the kept 15.50 replaces it",
                    AppCanvas.options[12] * 1000 + AppCanvas.options[13] * 10 < 15500);
            assertTrue(AppCanvas.splitDiffText.startsWith("- "));
        });

        Play.skipToEnd();
        Play.frame(() -> {
            assertEquals(-AppCanvas.elapsedTime, AppCanvas.playerRecords[0].score);
            assertEquals(bonus(75000, 110), AppCanvas.playerRecords[0].level);
            assertEquals("coasts to a stop on the neutral frame", 2, AppCanvas.effectIndex);
        });
    }

    /** Holds the key, if any, that keeps the jumper's skis in the landing window. */
    static int held;

    /** Run in a check after a pass: holds the key that the skis' angle at that pass's end asks for. */
    static void steer() {
        int key = 0;
        // Steering applies only in flight (raceState 6), from 1.5 s after loadTimer, and before
        // the landing is prepared. The threshold 2727936 is the middle of the landing window
        // 2588672 to 2867200 that the test checks, and the tilt is projected 20 ticks ahead at
        // tiltSpeed.
        if (AppCanvas.raceState == 6 && AppCanvas.currentTime - AppCanvas.loadTimer > 1500 && !AppCanvas.offRoad) {
            key = AppCanvas.tiltAngle + AppCanvas.tiltSpeed * 20 > 2727936 ? Play.LEFT : Play.RIGHT;
        }
        // Keys change only when a different key is needed, with the old one released first, so a
        // held key is never pressed twice and the game always sees at most one of LEFT and RIGHT
        // down.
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
        // FIRE is pressed only once the run-up (state 3) has reached a buttonData value of 3 or
        // more for the current velocity, which the next assert expects to open the gauge, state 4.
        Play.keyWhen("the gauge zone",
                () -> AppCanvas.raceState == 3 && AppCanvas.buttonData[AppCanvas.velocity] >= 3, () -> Play.FIRE);
        Play.frame(() -> assertEquals(4, AppCanvas.raceState));
        // The gauge is filled to 3600 or more before FIRE, which must bring state 5.
        Play.keyWhen("a full gauge", () -> AppCanvas.animStep >= 3600, () -> Play.FIRE);
        Play.frame(() -> assertEquals(5, AppCanvas.raceState));
        Play.until("the take-off", () -> AppCanvas.raceState == 6);
        Play.until("the air", () -> {
            // Steering runs inside the check, so its keys follow the angle that each pass has just
            // left behind.
            steer();
            return AppCanvas.animStep < 0;
        });
        Play.keyWhen("the ground with the skis in the landing window", () -> {
            steer();
            // Repeats the ground height the test relies on: the table's base for the segment, plus
            // the position within its 8192-wide segment times the curve value shifted down 13
            // bits, minus the skier's drop; at 4096 into a segment, half the curve value is added.
            int height = AppCanvas.offsetTable[AppCanvas.velocity] + ((AppCanvas.jumpPos % 8192)
                    * AppCanvas.curveTable[AppCanvas.buttonData[AppCanvas.velocity]] >> 13) - AppCanvas.skierDrop;
            // FIRE goes in once the jump has left flight, or when the skier is low, the 1.5 s
            // delay is over and the tilt lies inside the window.
            return AppCanvas.raceState != 6 || height < 300000 && AppCanvas.currentTime - AppCanvas.loadTimer > 1500
                    && AppCanvas.tiltAngle >= 2588672 && AppCanvas.tiltAngle <= 2867200;
        }, () -> Play.FIRE);
        Play.frame(() -> assertTrue("fire in the window prepares the landing", AppCanvas.offRoad));
        Play.until("a landing on his feet", () -> AppCanvas.raceState == 8);
        Play.until("the marks", () -> AppCanvas.raceState == 11);
        int distance = Play.read(() -> AppCanvas.effectTimer), style = Play.read(() -> AppCanvas.cameraTilt);
        assertTrue("a jump of " + distance, distance > 3000);
        // First-jump points are (distance * 320 / 25600 + style * 5) halved; a distance of 12000
        // with style 18 gives (150 + 90) >> 1 = 120.
        int first = (distance * 320 / 25600 + style * 5) >> 1;
        Play.frame(() -> {
            for (int mark = 0; mark < 5; mark++) {
                // Each of the five judges' marks must lie within 1 of the style value.
                assertTrue(Math.abs(AppCanvas.barOffsets[mark] - style) <= 1);
            }
        });
        Play.until("the result", () -> AppCanvas.phaseState == 11);
        Play.frame(() -> assertEquals(first, AppCanvas.playerRecords[0].level));
        Play.key(Play.FIRE);
        Play.frame(() -> assertEquals("Second jump", AppCanvas.lineTexts[1]));
        Play.toEvent();
        Play.skipToEnd();
        Play.frame(() -> {
            // skipToEnd forces the second jump's distance to 12000, so its points use that value.
            int second = (12000 * 320 / 25600 + AppCanvas.cameraTilt * 5) >> 1;
            assertEquals(first + second, AppCanvas.playerRecords[0].level);
            assertEquals(first + second, AppCanvas.playerRecords[0].score);
            // rank keeps the longer of the two jumps.
            assertEquals(Math.max(distance, 12000), AppCanvas.playerRecords[0].rank);
            // The distance text comes from the game's own private formatDistance, called through
            // reflection.
            assertEquals((first + second) + " points (" + Play.call("formatDistance", Math.max(distance, 12000)) + ")",
                    AppCanvas.resultText);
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
            // Moves the sled ahead to just before the first checkpoint.
            AppCanvas.animTimer = 7168 + 512 + 67 * 1024;
        });
        Play.until("the checkpoint", () -> "Checkpoint 1".equals(AppCanvas.overlayText));
        // options[8] and [9] are the kept split's seconds and hundredths: 20.60 gives 20600 ms.
        Play.frame(() -> assertTrue("a split better than the kept 20.60 replaces it",
                AppCanvas.options[8] * 1000 + AppCanvas.options[9] * 10 < 20600));
        Play.skipToEnd();
        Play.frame(() -> {
            assertEquals(-AppCanvas.elapsedTime, AppCanvas.playerRecords[0].score);
            assertEquals(bonus(65000, 50), AppCanvas.playerRecords[0].level);
        });
    }

    @Test
    public void tournamentRoundResultsTableAndStandings() throws Exception {
        Play.start();
        Play.toMenu(false);
        // The tournament mode with two players must queue all four events in order.
        Play.startGame(17, 0, 2);
        Play.frame(() -> assertArrayEquals(new byte[] {1, 2, 3, 4}, AppCanvas.eventList));
        Play.playThrough();
        // Equal times keep the players' order.
        int best = Play.read(() -> AppCanvas.playerRecords[0].score >= AppCanvas.playerRecords[1].score ? 0 : 1);
        Play.frame(() -> {
            assertEquals("the event's results", 6, AppCanvas.phaseState);
            assertTrue(AppCanvas.lineTexts[2].endsWith(AppCanvas.playerRecords[best].label));
        });
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertEquals("the event's high-score table", 7, AppCanvas.phaseState);
            // Reloads table 1 through the game's own loader; its top entry must be the better
            // player's score.
            Play.call("loadScores", 1);
            assertEquals(AppCanvas.playerRecords[best].score, AppCanvas.levelScores[0]);
        });
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertEquals("the standings", 8, AppCanvas.phaseState);
            // After one event, id, the standings total, equals that event's points.
            assertEquals(AppCanvas.playerRecords[0].level, AppCanvas.playerRecords[0].id);
        });
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertEquals("the next event", 1, AppCanvas.eventIndex);
            assertEquals(1, AppCanvas.phaseState);
            // Between events the tournament is saved to the pwgcontinue store.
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
            // FIRE is pressed through every result, table and standings screen (phaseState 6 and
            // up) until the next event or the podium replaces them.
            while (Play.read(() -> AppCanvas.gameState == 6 && AppCanvas.phaseState >= 6)) {
                Play.key(Play.FIRE);
            }
        }
        Play.frame(() -> {
            assertEquals("the podium", 10, AppCanvas.gameState);
            assertNull("a finished tournament is no longer saved", Play.record("pwgcontinue"));
        });
        // The podium shows third place first, once its text is set.
        Play.until("third place", () -> AppCanvas.podiumText != null);
        Play.frame(() -> assertTrue(AppCanvas.podiumText.startsWith("3. ")));
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertEquals("the final standings", 8, AppCanvas.gameState);
            int[] totals = new int[3];
            // Totals are negated and sorted ascending, so the first is the highest: ids 300, 450
            // and 120 sort to -450, -300, -120, and the top line must read "450".
            for (int i = 0; i < 3; i++) {
                totals[i] = -AppCanvas.playerRecords[i].id;
            }
            Arrays.sort(totals);
            assertEquals(String.valueOf(-totals[0]), AppCanvas.lineValues[2]);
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
        // A single event chosen as event 2 must give a one-event list.
        Play.startGame(18, 2, 1);
        Play.frame(() -> assertArrayEquals(new byte[] {2}, AppCanvas.eventList));
        Play.playThrough();
        Play.frame(() -> assertEquals(6, AppCanvas.phaseState));
        Play.key(Play.FIRE);
        Play.frame(() -> assertEquals(7, AppCanvas.phaseState));
        Play.key(Play.FIRE);
        Play.until("the main menu", () -> !AppCanvas.inGame);
        Play.frame(() -> {
            Play.call("loadScores", 2);
            // The first player's default name is entered into event 2's table.
            assertEquals("playman1", AppCanvas.scoreNames[0]);
            assertNull(Play.record("pwgcontinue"));
        });
    }

    @Test
    public void practiceRetriesThenQuits() throws Exception {
        Play.start();
        Play.toMenu(false);
        // Practice mode skips the player-count step, as startGame shows.
        Play.startGame(19, 4, 1);
        Play.toEvent();
        Play.skipToEnd();
        Play.key(Play.FIRE);
        Play.frame(() -> assertEquals("try again?", 10, AppCanvas.phaseState));
        // SOFT_LEFT on the retry prompt starts the event again; later SOFT_RIGHT quits to the main
        // menu.
        Play.key(Play.SOFT_LEFT);
        Play.frame(() -> assertEquals("the prompt again", 2, AppCanvas.phaseState));
        Play.toEvent();
        Play.skipToEnd();
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        Play.until("the main menu", () -> !AppCanvas.inGame && AppCanvas.screen == 0);
        Play.frame(() -> {
            Play.call("loadScores", 4);
            // The preset entry stays on top, so the practice result was not stored.
            assertEquals("practice enters no table", "Dev", AppCanvas.scoreNames[0]);
        });
    }

    @Test
    public void leavingOpensTheGameMenuAndResumeReturns() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(19, 1, 1);
        Play.toEvent();
        // SOFT_RIGHT during an event leaves for the game's own menu, depth 2, with items 11 and
        // 12.
        Play.key(Play.SOFT_RIGHT);
        Play.frame(() -> {
            assertFalse(AppCanvas.inGame);
            assertEquals(2, AppCanvas.menuStack[AppCanvas.menuDepth]);
            assertArrayEquals(new int[] {11, 12}, Arrays.copyOf(AppCanvas.visible_items, AppCanvas.n_items));
        });
        int time = Play.read(() -> AppCanvas.currentTime);
        Thread.sleep(300);
        // No pass may advance currentTime while the menu is shown.
        Play.frame(() -> assertEquals("the game's clock stops", time, AppCanvas.currentTime));
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertTrue(AppCanvas.inGame);
            assertEquals("back where it was", 4, AppCanvas.phaseState);
        });
        // Item 12, chosen from the game's menu, quits to the main menu, and there must then be no
        // game to continue.
        Play.keys(Play.SOFT_RIGHT, Play.DOWN, Play.FIRE);
        Play.until("the main menu", () -> AppCanvas.screen == 0 && AppCanvas.menuStack[AppCanvas.menuDepth] == 0);
        Play.frame(() -> assertFalse(AppCanvas.continueAvailable));
    }

    @Test
    public void hidingTheMidletLeavesTheGame() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.startGame(19, 2, 1);
        Play.toEvent();
        // Pauses the MIDlet the way the emulator does, through its MIDletAccess.
        MIDletBridge.getMIDletAccess(Play.midlet).pauseApp();
        Play.until("the game's menu", () -> !AppCanvas.inGame && AppCanvas.menuStack[AppCanvas.menuDepth] == 2);
        Play.midlet.startApp();
        // startApp may queue setCurrent, so the display thread is flushed before the next check.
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
        // The first player's score, read after their result is confirmed, must survive the
        // restart.
        int score = Play.read(() -> AppCanvas.playerRecords[0].score);

        // The restart keeps the record stores, so the saved tournament is offered.
        Play.restart();
        Play.toMenu(false);
        Play.frame(() -> assertEquals("continue comes first", 0, AppCanvas.visible_items[0]));
        Play.key(Play.FIRE);
        Play.until("the event", () -> AppCanvas.inGame && AppCanvas.phaseState == 1);
        Play.frame(() -> {
            assertEquals(0, AppCanvas.eventIndex);
            assertEquals("the second player's turn", 1, AppCanvas.currentPlayer);
            assertEquals(2, AppCanvas.playerCount);
            assertEquals(score, AppCanvas.playerRecords[0].score);
        });
        Play.toEvent();
        Play.skipToEnd();
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertEquals("both have played", 6, AppCanvas.phaseState);
            // As if these were the last event's results.
            AppCanvas.eventIndex = 3;
            // The state is encoded and written back through the game's own methods, so the next
            // continue opens at the last event's results.
            Play.call("writeRecord", "pwgcontinue", Play.call("encodeGameState"));
        });

        Play.restart();
        Play.toMenu(false);
        Play.key(Play.FIRE);
        Play.until("the final standings", () -> AppCanvas.gameState == 8);
        Play.key(Play.FIRE);
        Play.until("the main menu", () -> !AppCanvas.inGame);
        // Ending the tournament removes its saved state.
        Play.frame(() -> assertNull(Play.record("pwgcontinue")));
    }
}
