/*
 * Drives the menus with the key codes a player uses and checks the outcomes: the sound question
 * and intro, cursor moves and back, options kept in "ropt", help scrolling, score tables and their
 * reset, more games through a JAD property and platformRequest, exit, and name entry by multi-tap
 * kept in "mrgdefnames". Every test starts from empty stores through Play.start; rows and row read
 * the menu and the text as they are shown.
 */
import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;

/** The menus' jobs, driven with the keys a player uses on the real MIDlet. */
public class MenuTest {

    @AfterClass
    public static void stop() throws Exception {
        Play.stop();
    }

    static int[] rows() {
        // Only the first n_items entries are shown rows; later entries are not.
        return Arrays.copyOf(AppCanvas.visible_items, AppCanvas.n_items);
    }

    /** The line of the wrapped text that shows this title. */
    static int row(String title) {
        int i = Arrays.asList(AppCanvas.lineTexts).indexOf(title);

        // Entries at or past lineCount are not shown, so a match there fails the test.
        assertTrue(title + " is shown", i >= 0 && i < AppCanvas.lineCount);
        return i;
    }

    @Test
    public void soundQuestionThenIntroThenMainMenu() throws Exception {
        Play.start();
        Play.frame(() -> {
            assertEquals("Enable sound?", AppCanvas.currentText);
            // Sound is off until the question is answered.
            assertEquals(0, AppCanvas.options[0]);
        });
        Play.key(Play.SOFT_LEFT);
        Play.frame(() -> {
            assertEquals("yes switches sound on", 1, AppCanvas.options[0]);
            assertEquals("at the default volume", 48, AppCanvas.options[2]);
        });
        Play.until("the intro's second step", () -> AppCanvas.introState >= 2);
        Play.frame(() -> assertTrue(AppCanvas.infoMode));
        Play.key(Play.FIRE);
        Play.until("the main menu", () -> !AppCanvas.infoMode && AppCanvas.screen == 0);
        Play.frame(() -> {
            assertArrayEquals("no saved game, no more-games address", new int[] {17, 18, 19, 1, 2, 3, 5}, rows());
            // Read inside a check, so the image is the one drawn from the pass being checked; two
            // pixels below highlightY, at x 5, must have the bar's colour.
            assertEquals("the highlight bar", 0x677892, Play.pixel(5, AppCanvas.highlightY + 2));
        });
    }

    @Test
    public void menuMovesSkipWhatCannotBeChosenAndBackGoesUp() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.frame(() -> AppCanvas.flags[332 + 18 * 4 + 2] = 1); // single event shown but not selectable
        // With item 18 not selectable, DOWN from 17 goes straight to 19.
        Play.key(Play.DOWN);
        Play.frame(() -> assertEquals(19, AppCanvas.visible_items[AppCanvas.cursor]));
        Play.key(Play.UP);
        Play.frame(() -> assertEquals(17, AppCanvas.visible_items[AppCanvas.cursor]));
        Play.key(Play.UP);
        Play.frame(() -> assertEquals("up wraps to the last row", 5, AppCanvas.visible_items[AppCanvas.cursor]));
        // DOWN from the last row wraps to the first, from where choose walks down to options.
        Play.key(Play.DOWN);
        Play.choose(2);
        Play.frame(() -> {
            assertEquals(4, AppCanvas.menuStack[AppCanvas.menuDepth]);
            assertArrayEquals(new int[] {6, 8, 10, 7}, rows());
        });
        Play.key(Play.SOFT_RIGHT);
        Play.frame(() -> {
            assertEquals(0, AppCanvas.menuDepth);
            assertEquals("the cursor comes back to options", 2, AppCanvas.visible_items[AppCanvas.cursor]);
        });
        Play.key(Play.SOFT_RIGHT);
        Play.frame(() -> {
            assertTrue("back at the top asks to exit", AppCanvas.inMenuDialog);
            assertEquals(5, AppCanvas.dialogIndex);
        });
        // The second SOFT_RIGHT answers no to the exit question, so the canvas stays.
        Play.key(Play.SOFT_RIGHT);
        Play.frame(() -> {
            assertFalse(AppCanvas.inMenuDialog);
            assertNotNull(MainMidlet.canvas);
        });
    }

    @Test
    public void optionsChangeAndAreKeptInRopt() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.choose(2);
        Play.key(Play.FIRE);
        Play.frame(() -> assertEquals("sound on", 1, AppCanvas.options[0]));
        // Vibration starts on, so one FIRE switches it off and the next switches it back on with a
        // 200 ms buzz.
        Play.keys(Play.DOWN, Play.FIRE);
        Play.frame(() -> {
            assertEquals("vibration off", 0, AppCanvas.options[1]);
            DeviceControl.lastVibraDuration = 0;
        });
        Play.key(Play.FIRE);
        Play.frame(() -> {
            assertEquals(1, AppCanvas.options[1]);
            assertEquals("switching vibration on vibrates", 200, DeviceControl.lastVibraDuration);
        });
        Play.key(Play.FIRE);
        Play.key(Play.DOWN);
        for (int i = 0; i < 9; i++) {
            Play.key(Play.RIGHT);
        }
        Play.frame(() -> {
            assertEquals("eight steps of 8, then round to 0", 0, AppCanvas.options[2]);
            assertEquals("volume 0 is silence", 0, AppCanvas.options[0]);
        });
        Play.keys(Play.LEFT, Play.LEFT);
        Play.frame(() -> {
            // Two LEFT presses from 0: the first wraps to 56, the highest volume here, and the
            // second leaves it at 56.
            assertEquals("left from 0 wraps to full", 56, AppCanvas.options[2]);
            byte[] ropt = Play.record("ropt");
            // The options record is 18 bytes, with vibration at byte 1 and volume at byte 2.
            assertEquals(18, ropt.length);
            assertEquals(0, ropt[1]);
            assertEquals(56, ropt[2]);
        });

        Play.restart();
        Play.frame(() -> {
            assertEquals("vibration stays off", 0, AppCanvas.options[1]);
            assertEquals("sound always starts off", 0, AppCanvas.options[0]);
        });
        Play.key(Play.SOFT_LEFT);
        Play.frame(() -> assertEquals("yes brings the kept volume back", 56, AppCanvas.options[2]));
    }

    @Test
    public void helpScrollsWithinItsText() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.choose(3);
        Play.frame(() -> {
            assertEquals(1, AppCanvas.screen);
            assertTrue("the help text is longer than the screen", AppCanvas.maxScroll > 0);
            assertTrue("about is appended", Arrays.asList(AppCanvas.lineTexts).contains("ABOUT"));
        });
        Play.key(Play.UP);
        Play.frame(() -> assertEquals(0, AppCanvas.textTopLine));
        int maxScroll = Play.read(() -> AppCanvas.maxScroll);
        // One DOWN more than maxScroll, to check that scrolling stops at maxScroll.
        for (int i = 0; i <= maxScroll; i++) {
            Play.key(Play.DOWN);
        }
        Play.frame(() -> assertEquals(maxScroll, AppCanvas.textTopLine));
        Play.key(Play.UP);
        Play.frame(() -> assertEquals(maxScroll - 1, AppCanvas.textTopLine));
    }

    @Test
    public void highScoreTablesAndReset() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.choose(1);
        Play.frame(() -> {
            assertEquals(2, AppCanvas.screen);
            assertEquals("Overall", AppCanvas.lineTexts[0]);
            assertEquals("940", AppCanvas.lineValues[row(" 1 Dev")]);
            assertEquals("607", AppCanvas.lineValues[row("10 Dev")]);
        });
        Play.key(Play.RIGHT);
        Play.frame(() -> {
            assertEquals(1, AppCanvas.scoreCategory);
            assertEquals("Biathlon", AppCanvas.lineTexts[0]);
            // The score of -58000 shown as seconds reads 58.00.
            assertEquals("58.00", AppCanvas.lineValues[row(" 1 Dev")]);
        });
        Play.keys(Play.LEFT, Play.LEFT);
        Play.frame(() -> {
            // From category 1, LEFT goes to 0 and then wraps to 4.
            assertEquals("left wraps to the last event", 4, AppCanvas.scoreCategory);
            for (int table : new int[] {0, 1, 4}) {
                assertNotNull("each table shown is kept", Play.record("420" + table));
            }
            // Adds an entry to table 1 so that the reset has something to remove.
            Play.call("insertScoreEntry", 1, "Ann", -40000, 300, 0, null);
        });
        Play.key(Play.SOFT_RIGHT);
        // Back to the main menu, then options, then the reset item, and SOFT_LEFT confirms.
        Play.choose(2);
        Play.choose(7);
        Play.frame(() -> assertTrue("reset asks first", AppCanvas.inMenuDialog));
        Play.key(Play.SOFT_LEFT);
        Play.frame(() -> {
            Play.call("loadScores", 1);
            assertEquals("Dev", AppCanvas.scoreNames[0]);
            assertEquals(-58000, AppCanvas.levelScores[0]);
        });
    }

    @Test
    public void moreGamesShowsWithItsAddressAndHandsItOn() throws Exception {
        // appProperty edits the suite's descriptor before start, so the menu adds item 16; finally
        // restores the property before later tests run.
        Emulator.appProperty("X-Mrg-GMG-URL", "http://localhost/games");
        try {
            Play.start();
            Play.toMenu(false);
            Play.frame(() -> assertArrayEquals("after help", new int[] {17, 18, 19, 1, 2, 3, 16, 5}, rows()));
            Play.choose(16);
        } finally {
            Emulator.appProperty("X-Mrg-GMG-URL", "");
        }
        // Emulator's context stores every platformRequest address in requested.
        assertEquals("http://localhost/games", Emulator.requested);
        assertNull("then the game exits", MainMidlet.canvas);
    }

    @Test
    public void exitAsksThenCloses() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.choose(5);
        Play.frame(() -> assertTrue(AppCanvas.inMenuDialog));
        Play.key(Play.SOFT_LEFT);
        // key returns once the game thread has ended: the pass that took the key paints no more.
        assertNull(MainMidlet.canvas);
        assertNull(AppCanvas.gameThread);
    }

    @Test
    public void playerCountAndNamesByMultiTap() throws Exception {
        Play.start();
        Play.toMenu(false);
        Play.choose(17);
        Play.frame(() -> assertEquals(3, AppCanvas.screen));
        // The count starts at 1, so two RIGHT presses give 3 players.
        Play.keys(Play.DOWN, Play.RIGHT, Play.RIGHT);
        Play.frame(() -> assertEquals(3, AppCanvas.selectedPlayerCount));
        // Multi-tap: '5' three times gives L, RIGHT commits it, '2' gives A, and FIRE ends the
        // edit.
        Play.keys(Play.DOWN, Play.FIRE, '5', '5', '5', Play.RIGHT, '2', Play.FIRE);
        Play.frame(() -> assertEquals("LA", AppCanvas.playerNames[0]));
        Play.keys(Play.UP, Play.UP, Play.FIRE);
        Play.until("the game", () -> AppCanvas.inGame);
        Play.frame(() -> {
            // The record holds the player count as a byte and then each name as UTF; the unedited
            // second name keeps its default.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Play.record("mrgdefnames")));
            assertEquals(3, in.readByte());
            assertEquals("LA", in.readUTF());
            assertEquals("playman2", in.readUTF());
            assertEquals("playman3", AppCanvas.playerRecords[2].label);
        });
    }
}
