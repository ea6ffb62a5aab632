/*
 * Checks game rules by calling the real canvas's methods through Play with its data loaded, then
 * asserting on AppCanvas's static fields. The suite covers score tables, text wrapping and paging,
 * the key queue and key sets, the options record, the smoothed clock, sprite decoding with its
 * transformed copies, and the saved-game record. All tests share one canvas whose game thread is
 * stopped once before any test runs, so each test sets the fields it reads and nothing moves them
 * in between. Several tests write records through Play and reload them, so stored state carries
 * across tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called in the real canvas with its data loaded and its thread stopped. */
public class RulesTest {

    /**
     * Runs once for the whole class: starts the application, then stops the game loop so the tests
     * own the static state.
     */
    @BeforeClass
    public static void start() throws Exception {
        Play.start();
        // Read before stopGame so the join waits on the thread that was running; the join gives up
        // after ten seconds.
        Thread game = AppCanvas.gameThread;
        AppCanvas.stopGame();
        game.join(10000);
    }

    @AfterClass
    public static void stop() throws Exception {
        Play.stop();
    }

    static int insert(int table, String name, int score, int id) throws Exception {
        // Returns the index the entry took in the table, or -1 when the table is left unchanged,
        // as the assertions below show.
        return (Integer) Play.call("insertScoreEntry", table, name, score, 0, id, null);
    }

    @Test
    public void scoreTablesKeepTheTenBestInOrder() throws Exception {
        // Reloads table 1 so the test starts from its stored entries; the eighth score is kept to
        // prove the entries shift down.
        Play.call("loadScores", 1);
        int eighth = AppCanvas.levelScores[7];
        // Scores here are negative times, so -59000 is better than a more negative one and lands
        // at index 1.
        assertEquals("a better time goes in its place", 1, insert(1, "Ann", -59000, 0));
        assertEquals("Ann", AppCanvas.scoreNames[1]);
        assertEquals("the others move down", eighth, AppCanvas.levelScores[8]);
        // Slots 10 to 19 hold the ranks of the ten entries, so the tenth entry has rank 10 after
        // the shift.
        assertEquals(10, AppCanvas.levelScores[19]);
        assertEquals("one not better than the tenth is left out", -1, insert(1, "Bob", -90000, 0));
        // The equal score goes at index 2, below Ann's entry at index 1; slot 12 then holds rank
        // 3, its place plus one.
        assertEquals("an equal score goes below", 2, insert(1, "Cy", -59000, 0));
        assertEquals("entries without a player rank by place", 3, AppCanvas.levelScores[12]);

        Play.call("loadScores", 0);
        // With id 7 the entry belongs to a player, so a second entry for that player replaces it
        // rather than adding a new one.
        assertEquals(0, insert(0, "Dee", 2000, 7));
        assertEquals("a player's worse score leaves the table as it is", -1, insert(0, "Dee", 1500, 7));
        assertEquals("a better one replaces the player's entry", 0, insert(0, "Dee", 2500, 7));
        assertEquals(940, AppCanvas.levelScores[1]);
        assertEquals(1, insert(0, "Eve", 2500, 8));
        // Eve ties Dee at 2500 and goes below her at index 1, yet slot 11 holds rank 1, the same
        // rank as index 0.
        assertEquals("equal scores of players share a rank", 1, AppCanvas.levelScores[11]);

        Play.call("loadScores", 1);
        // Reloading table 1 still shows Cy, so each insert was stored when it happened.
        assertEquals("tables are written as they change", "Cy", AppCanvas.scoreNames[2]);
        Play.call("releaseScores");
        assertTrue("a released table loads again", ((String) Play.call("buildScoreString", 1)).contains("Cy"));
    }

    @Test
    public void textWrapsWithinItsWidthAndPages() throws Exception {
        String text = "one two three four five six seven eight nine ten eleven twelve\n\u0014Title\u0015123\nend";
        // A page three font lines high, so linesPerPage below must be 3.
        int height = 3 * (Integer) Play.call("getFontHeight", 0);
        Play.call("wrapText", 0, text, 100, height, false);
        StringBuilder words = new StringBuilder();
        // Skips the last two lines, the title line and "end", and checks that every wrapped line
        // stays narrower than 100.
        for (int line = 0; line < AppCanvas.lineCount - 2; line++) {
            assertTrue((Integer) Play.call("getTextWidth", 0, AppCanvas.lineTexts[line]) < 100);
            words.append(AppCanvas.lineTexts[line].trim()).append(' ');
        }
        // The rejoined words equal the first paragraph plus a trailing space, so no word was lost,
        // split or reordered.
        assertEquals(text.substring(0, text.indexOf('\n')) + " ", words.toString());
        int title = AppCanvas.lineCount - 2;
        assertEquals("a title with its value on one line", -65535, AppCanvas.lineAnchors[title]);
        assertEquals("Title", AppCanvas.lineTexts[title]);
        assertEquals("123", AppCanvas.lineValues[title]);
        assertEquals("end", AppCanvas.lineTexts[title + 1]);
        assertEquals(3, AppCanvas.linesPerPage);
        // pageCount rounds lineCount / 3 up: with 7 lines, (7 + 2) / 3 = 3 pages.
        assertEquals((AppCanvas.lineCount + 2) / 3, AppCanvas.pageCount);
        // Scrolling is by line until the last three lines fill the page: 7 lines give maxScroll 4.
        assertEquals(AppCanvas.lineCount - 3, AppCanvas.maxScroll);

        // bonusCount serves as the scroll position here, so it is reset to the top first.
        AppCanvas.bonusCount = 0;
        assertFalse("no scrolling above the top", (Boolean) Play.call("clampScroll", 4));
        for (int i = 0; i < AppCanvas.maxScroll; i++) {
            // Each of the maxScroll calls with 2 moves one line down and returns true.
            assertTrue((Boolean) Play.call("clampScroll", 2));
        }
        assertFalse("nor past the last page", (Boolean) Play.call("clampScroll", 2));
        assertEquals(AppCanvas.maxScroll, AppCanvas.bonusCount);

        // Rewraps a text whose first line holds only the marker character, which must leave no
        // line of its own.
        Play.call("wrapText", 0, "\u0018\nmarked", 100, height, false);
        assertEquals("a marker's line gives its slot to the next, the first one too", 1, AppCanvas.lineCount);
        assertEquals("marked", AppCanvas.lineTexts[0]);
    }

    @Test
    public void keyQueueAndKeySets() throws Exception {
        AppCanvas.startRequested = true; // menus take no key, so only the queue and held keys change
        Play.call("resetKeys");
        // 61 and -51 lie just outside -50..60, so neither is queued.
        AppCanvas.instance.keyPressed(61);
        AppCanvas.instance.keyPressed(-51);
        assertEquals("codes outside -50..60 are dropped", 0, AppCanvas.keyQueueSize);
        AppCanvas.instance.keyPressed(Play.LEFT);
        AppCanvas.instance.keyReleased(Play.FIRE);
        assertEquals(2, AppCanvas.keyQueueSize);
        // The queue keeps the code of the left key as 47 and whether it was a press.
        assertEquals(47, AppCanvas.keyQueueCodes[0]);
        assertTrue(AppCanvas.keyQueuePressed[0]);
        assertFalse(AppCanvas.keyQueuePressed[1]);
        // Draining the queue empties it and turns its presses and releases into held keys.
        Play.call("processKeys");
        assertEquals(0, AppCanvas.keyQueueSize);
        assertTrue("left is held", (Boolean) Play.call("isKeyDown", 0x20004));
        assertFalse((Boolean) Play.call("isKeyDown", 0x20006));
        AppCanvas.instance.keyReleased(Play.LEFT);
        Play.call("processKeys");
        assertFalse((Boolean) Play.call("isKeyDown", 0x20004));
        // Twenty presses overflow the queue, and after the restart only the last press is left, so
        // the size is 1.
        for (int i = 0; i < 20; i++) {
            AppCanvas.instance.keyPressed('0');
        }
        assertEquals("a full queue starts again", 1, AppCanvas.keyQueueSize);
        Play.call("resetKeys");

        // 103 is '5' (53) plus 50, the form in which digitIndex below also takes its codes.
        assertTrue("fire, 5 and the left soft key confirm", (Boolean) Play.call("matchesKey", 45, 0x30008));
        assertTrue((Boolean) Play.call("matchesKey", 103, 0x30008));
        assertTrue((Boolean) Play.call("matchesKey", 44, 0x30008));
        assertFalse("the right soft key does not", (Boolean) Play.call("matchesKey", 43, 0x30008));
        assertTrue((Boolean) Play.call("matchesKey", 43, 43));
        // '7' plus 50 is 105, which gives digit 7; 45 is no digit and gives -1.
        assertEquals(7, Play.call("digitIndex", '7' + 50));
        assertEquals(-1, Play.call("digitIndex", 45));
    }

    /**
     * A null record deletes the stored options; otherwise the bytes are written. Both are then
     * loaded again.
     */
    static void options(byte[] record) throws Exception {
        if (record == null) {
            Play.call("deleteRecord", "ropt");
        } else {
            Play.call("writeRecord", "ropt", record);
        }
        Play.call("loadOptions");
    }

    @Test
    public void optionsDefaultsAndWhatAStartKeeps() throws Exception {
        // With no record every option takes its default value.
        options(null);
        assertEquals(18, AppCanvas.options.length);
        assertEquals("sound starts off", 0, AppCanvas.options[0]);
        assertEquals("vibration on", 1, AppCanvas.options[1]);
        assertEquals(0, AppCanvas.savedVolume);
        // An 18-byte record matches the options length, so it is read as kept.
        byte[] kept = new byte[18];
        kept[0] = 1;
        kept[2] = 40;
        kept[5] = 1;
        options(kept);
        // Sound always starts off after loading, even when it was stored as 1.
        assertEquals("even when it was on", 0, AppCanvas.options[0]);
        assertEquals("vibration as kept", 0, AppCanvas.options[1]);
        // The stored volume of 40 is kept in savedVolume while option 2 stays 0.
        assertEquals("the volume waits for the sound question", 40, AppCanvas.savedVolume);
        assertEquals(0, AppCanvas.options[2]);
        assertEquals("the help shown", 1, AppCanvas.options[5]);
        // A 3-byte record does not match the 18 options, so the defaults replace it and vibration
        // is on again.
        options(new byte[] {0, 0, 8});
        assertEquals("a record of another size is replaced by the defaults", 1, AppCanvas.options[1]);
    }

    @Test
    public void smoothedClockStepsOnlyInAGame() throws Exception {
        AppCanvas.inGame = true;
        AppCanvas.isPaused = false;
        // Runs in a game and not paused, the only state in which the game clock advances.
        Play.call("initTiming");
        for (int i = 0; i < 20; i++) {
            int before = AppCanvas.currentTime;
            Thread.sleep(5);
            Play.call("updateTiming");
            assertTrue(AppCanvas.frameDelta >= 0);
            // currentTime moves by exactly frameDelta on each update, and frameDelta never goes
            // negative.
            assertEquals(before + AppCanvas.frameDelta, AppCanvas.currentTime);
        }
        assertTrue("the smoothed clock follows the real one", Math.abs(AppCanvas.gameTicks - AppCanvas.rawTime) < 50);
        // Moving timeBase back 5000 makes the real clock leap forward five seconds; the next step
        // is held to 10.
        AppCanvas.timeBase -= 5000;
        Play.call("updateTiming");
        assertEquals("a jump of the clock is one short step", 10, AppCanvas.frameDelta);
        // While paused the game clock holds still, even though 20 ms of real time pass.
        AppCanvas.isPaused = true;
        int paused = AppCanvas.currentTime;
        Thread.sleep(20);
        Play.call("updateTiming");
        assertEquals(paused, AppCanvas.currentTime);
        AppCanvas.isPaused = false;
        // Outside a game the clock holds as well, so currentTime keeps its paused value.
        AppCanvas.inGame = false;
        Thread.sleep(20);
        Play.call("updateTiming");
        assertEquals("the game's clock stands in the menus", paused, AppCanvas.currentTime);
    }

    static int[] pixels(Image image) {
        // Row-major ARGB, one int per pixel, with the scan length equal to the width.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Loads one sprite from the bytes given, into slots from 100 on, as loadSpriteGroup does. */
    static void loadSprite(int palette, byte[] data, int... copies) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: width 3, height 2, then the palette byte, pixel data, the count of copies and
        // the code of each copy.
        out.writeShort(3);
        out.writeShort(2);
        out.writeByte(palette);
        out.write(data);
        out.writeByte(copies.length);
        for (int copy : copies) {
            out.writeByte(copy);
        }
        // loadSprite reads from resourceStream, so the built bytes take the place of the resource.
        AppCanvas.resourceStream = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The result is the next free slot: base 100 plus one slot per copy, so 7 copies give 108.
        assertEquals(101 + copies.length, Play.call("loadSprite", 100));
    }

    @Test
    public void spriteImagesAndTheirTransformedCopies() throws Exception {
        // Palette 0 takes one byte per pixel, here indices 0 to 5 for the six pixels, with copy
        // codes 1 to 7.
        loadSprite(0, new byte[] {0, 1, 2, 3, 4, 5}, 1, 2, 3, 4, 5, 6, 7);
        Image base = AppCanvas.sprites[100];
        assertEquals(3, base.getWidth());
        assertEquals(2, base.getHeight());
        int[] src = pixels(base);
        assertEquals("palette entry 0 is transparent", 0, src[0] >>> 24);
        // Every other index is opaque, and each gives a different colour.
        for (int i = 1; i < 6; i++) {
            assertEquals(0xFF, src[i] >>> 24);
            for (int j = 1; j < i; j++) {
                assertNotEquals(src[i], src[j]);
            }
        }
        // Quarter turns and diagonal mirrors swap the sides, so those copies are 2 wide; the rest
        // stay 3 wide.
        int[][] copies = {{1, 2}, {2, 3}, {3, 2}, {4, 3}, {5, 3}, {6, 2}, {7, 2}}; // code, width
        for (int k = 0; k < copies.length; k++) {
            Image copy = AppCanvas.sprites[101 + k];
            assertEquals("copy " + copies[k][0], copies[k][1], copy.getWidth());
            // Each copy's slot records the code it was made with: slot 100 + k holds k + 1.
            assertEquals(k + 1, AppCanvas.variantTransforms[100 + k]);
            int[] dst = pixels(copy);
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 3; x++) {
                    // Where source pixel (x, y) lands: turned a quarter right, half, a quarter left,
                    // mirrored across, mirrored down, along the diagonal, along the other diagonal.
                    int[] to = {1 - y, x, 2 - x, 1 - y, y, 2 - x, 2 - x, y, x, 1 - y, y, x, 1 - y, 2 - x};
                    // to[2k] and to[2k + 1] are the destination x and y; for code 1, source (0,0)
                    // lands at (1,0).
                    assertEquals("copy " + copies[k][0] + " of (" + x + "," + y + ")", src[y * 3 + x],
                            dst[to[2 * k + 1] * copy.getWidth() + to[2 * k]]);
                }
            }
        }
        // Slot 107, after the seven copy codes, holds 15 to end the list.
        assertEquals("the list of copies ends", 15, AppCanvas.variantTransforms[107]);

        // Palette 255 takes four bytes per pixel, so six pixels need 24 bytes.
        loadSprite(255, new byte[] {1, 2, 3, (byte) 255, 0, 0, 0, 0, 10, 20, 30, (byte) 255,
            0, 0, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255, 0, (byte) 255, 0, (byte) 255});
        int[] rgba = pixels(AppCanvas.sprites[100]);
        // The bytes 1, 2, 3, 255 form 0xFF030201, with the first byte as blue and the last as
        // alpha.
        assertEquals("bytes B, G, R, A", 0xFF030201, rgba[0]);
        assertEquals(0, rgba[1] >>> 24);
        // 10, 20, 30 become blue 0x0A, green 0x14 and red 0x1E under full alpha.
        assertEquals(0xFF1E140A, rgba[2]);

        // The slot found for sprite 5 with argument 4 is the one just after the slot flags[50]
        // gives for it.
        assertEquals("sprite 5's flipped copy follows it", AppCanvas.flags[45 + 5] + 1, Play.call("findSpriteIndex", 5, 4));
        assertEquals(AppCanvas.sprites[AppCanvas.flags[45 + 5]].getHeight(),
                AppCanvas.sprites[(Integer) Play.call("findSpriteIndex", 5, 4)].getHeight());
    }

    @Test
    public void savedGameRoundTrip() throws Exception {
        // Two players with distinct values per field, so a swapped or missing field fails an
        // assertion.
        AppCanvas.playerCount = 2;
        AppCanvas.playerRecords = new AppCanvas.RecordEntry[2];
        for (int i = 0; i < 2; i++) {
            AppCanvas.playerRecords[i] = new AppCanvas.RecordEntry();
            AppCanvas.playerRecords[i].label = "P" + i;
            AppCanvas.playerRecords[i].id = 100 + i;
            AppCanvas.playerRecords[i].level = 20 + i;
            AppCanvas.playerRecords[i].score = -30000 - i;
            AppCanvas.playerRecords[i].rank = 7 + i;
            AppCanvas.playerRecords[i].detail = "t" + i;
        }
        AppCanvas.eventIndex = 2;
        AppCanvas.currentPlayer = 1;
        AppCanvas.difficulty = 1;
        // Encodes the game state and stores it as the continue record.
        Play.call("writeRecord", "pwgcontinue", Play.call("encodeGameState"));
        // Clears every saved field and sets flags[334] to 2, so only decoding can bring the values
        // back.
        AppCanvas.playerCount = 0;
        AppCanvas.playerRecords = null;
        AppCanvas.eventIndex = 0;
        AppCanvas.currentPlayer = 0;
        AppCanvas.difficulty = 0;
        AppCanvas.flags[334] = 2;
        Play.call("decodeGameState");
        assertEquals("the continue item shows", 0, AppCanvas.flags[334]);
        assertEquals(2, AppCanvas.playerCount);
        assertEquals(2, AppCanvas.eventIndex);
        assertEquals(1, AppCanvas.currentPlayer);
        assertEquals(1, AppCanvas.difficulty);
        assertEquals("P1", AppCanvas.playerRecords[1].label);
        assertEquals(101, AppCanvas.playerRecords[1].id);
        assertEquals(21, AppCanvas.playerRecords[1].level);
        assertEquals(-30001, AppCanvas.playerRecords[1].score);
        assertEquals(8, AppCanvas.playerRecords[1].rank);
        assertEquals("t1", AppCanvas.playerRecords[1].detail);
        // Clearing the continue sets flags[334] back to 2 and deletes the stored record.
        Play.call("clearContinue");
        assertEquals(2, AppCanvas.flags[334]);
        assertNull(Play.record("pwgcontinue"));
    }
}
