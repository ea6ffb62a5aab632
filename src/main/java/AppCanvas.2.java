import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public final class AppCanvas extends GameCanvas implements Runnable {
    public static int[] pixels;
    public static int pngWidth;
    public static int pngHeight;
    public static final byte[] chunkIhdr = "IHDR".getBytes();
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static short[][] shortTables;
    public static boolean tablesReady = false;
    public static byte[] ioBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[19644];
    public static boolean bufferReady;
    public static int bufferOffset;
    public static int bufferSize;
    public static byte[] imageBuffer2 = new byte[19644];
    public static Image[] images = new Image[172];
    public static int[] imageInfo = new int[172];
    public static boolean[] soundGroupLoaded;
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    public static boolean soundEnabled = false;
    /**
     * Proportional bold small. The fonts below are medium and large, and the last is system plain
     * small.
     */
    public static Font fontSmall = Font.getFont(64, 1, 8);
    public static Font bodyFont = Font.getFont(64, 1, 0);
    public static Font captionFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int drawIndent;
    public static int lastFontStyle = -1;
    public static int fontFrame = -1;
    public static Graphics frameGraphics = null;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int animPhase2;
    public static int gameTicks;
    public static int currentTime;
    public static int frameDelta;
    public static boolean hasBackground;
    public static int scrollOffset;
    public static boolean isPaused;
    public static int speedFactor;
    public static int lastTime;
    public static int menuIndex2;
    public static int averageFrameMs;
    public static int cameraY;
    public static int[] choices = new int[4];
    public static byte[] options;
    public static byte[] objectTypes;
    public static short[] flags;
    public static int[] dataOffsets;
    public static boolean gameStarted;
    public static byte defaultSlot;
    public static DataInputStream resourceStream;
    public static String[] labels = new String[97];
    /**
     * counterValues and achievements form the key-event queue: the key slot, and whether the event
     * is a press.
     */
    public static int[] counterValues = new int[20];
    /**
     * One held flag per key code + 50.
     */
    public static boolean[] flagTable = new boolean[111];
    public static boolean[] achievements = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean dirtyFlag;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean fullscreenFlag;
    public static boolean continueAvailable;
    public static boolean inGame;
    public static boolean syncPaint;
    public static boolean needsRedraw;
    public static boolean dirty;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static AppCanvas instance;
    public static boolean exitRequested;
    public static boolean infoMode;
    public static boolean inMenuDialog;
    public static boolean busyFlag;
    public static boolean dialogShown;
    public static int dialogIndex;
    public static String currentText;
    public static int actionCode;
    public static int prevScreen;
    public static int currentPage;
    public static int actionTarget;
    public static int pendingScreen;
    public static int cursorIndex2;
    public static int lapIndex;
    public static int cursorX;
    public static int listTop;
    public static int listHeight;
    public static int currentScreen;
    public static int dialogLength;
    public static int maxItems;
    public static String[] listItems;
    public static int adTimer;
    public static int boxWidth;
    public static int agility;
    public static String playerName;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;

    private static void unloadSoundGroup(int group) {
        if (!soundEnabled) {
            return;
        }

        // Players are stopped before they are closed.
        stopSoundGroup(group);

        // The group's sounds are flags[202 + group] .. flags[202 + group] + flags[199 + group] -
        // 1. Types 1, 3, 4, 9 and 16 own the Player at players[flags[205 + i]].
        if (soundGroupLoaded[group]) {
            short first = flags[202 + group];
            short count = flags[199 + group];

            for (int i = first; i < first + count; i++) {
                // Advances timing and animation per sound while players close. It does nothing
                // before gameStarted.
                tickGame(3, i);

                switch (objectTypes[i]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 16: {
                        // Release the player
                        short player = flags[205 + i];
                        if (players[player] != null) {
                            players[player].close();
                            players[player] = null;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            soundGroupLoaded[group] = false;
        }
    }

    private static void startPlayer(int player, int loops) {
        try {
            // loops 1 keeps the Player's default single play. 0 maps to -1, which loops
            // indefinitely.
            if (loops != 1) {
                // 0 means loop forever
                if (loops == 0) {
                    loops = -1;
                }
                players[player].setLoopCount(loops);
            }
            players[player].start();
        } catch (Exception ex) {
        }
    }

    private static void resumePlayer(int player) {
        try {
            players[player].start();
        } catch (Exception ex) {
        }
    }

    private static void playSound(int sound, int loops) {
        byte type = objectTypes[sound];

        // Sound enabled and sound present
        if (options[0] != 0 && type != 0) {
            // Everything else is stopped first, so at most one sound plays at a time.
            stopAllSounds();

            switch (type) {
                case 1:
                case 3:
                case 4:
                case 9:
                case 16:
                    startPlayer(flags[205 + sound], loops);
                    return;
                case 11:
                    // Type 11 restarts its Player without touching the loop count.
                    resumePlayer(flags[205 + sound]);
                    break;
                default:
                    break;
            }
        }
    }

    private static void stopSound(int sound) {
        short player = flags[205 + sound];

        switch (objectTypes[sound]) {
            case 1:
            case 3:
            case 4:
            case 9:
            case 16:
                try {
                    players[player].stop();
                } catch (Exception ex) {
                }
                return;
            case 11:
                try {
                    players[player].stop();
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }
    }

    private static void stopSoundGroup(int group) {
        if (soundGroupLoaded[group]) {
            short first = flags[202 + group];
            short count = flags[199 + group];

            for (int i = first; i < first + count; i++) {
                stopSound(i);
            }
        }
    }

    private static void stopAllSounds() {
        if (soundEnabled) {
            for (int i = 0; i < 3; i++) {
                stopSoundGroup(i);
            }
        }
    }

    // Horizontal offset for an HCENTER (1) or RIGHT (8) anchor
    private static int anchorOffsetX(int anchor, int width) {
        // HCENTER is tested first, so it wins over RIGHT when both bits are set.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    // Vertical offset for a VCENTER (2) or BOTTOM (0x20) anchor
    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    private static void drawText(int currentKeyState, String lastKeyState, int option, int currentKey, int lastKey) {

        // The low 7 bits select the font.
        setFontStyle(graphics, currentKeyState & 0x7f);
        int i = graphics.getColor();

        graphics.setColor(drawIndent);

        // Bit 0x400 draws a one-pixel outline in drawIndent at the four neighbours. The text goes
        // on top in the caller's color, which is restored first.
        if ((currentKeyState & 0x0400) != 0) {
            // Outline
            graphics.drawString(lastKeyState, option - 1, currentKey, lastKey);
            graphics.drawString(lastKeyState, option, currentKey - 1, lastKey);
            graphics.drawString(lastKeyState, option + 1, currentKey, lastKey);
            graphics.drawString(lastKeyState, option, currentKey + 1, lastKey);

        }

        graphics.setColor(i);

        graphics.drawString(lastKeyState, option, currentKey, lastKey);

    }

    private static int stringWidth2(int currentKeyState, String lastKeyState) {
        Font drawFont = getFontForStyle(currentKeyState);
        return drawFont.stringWidth(lastKeyState);
    }

    // Font
    private static Font getFontForStyle(int style) {
        switch (style & 0x7f) {
            case 0:
                return fontSmall;

            case 1:
                return bodyFont;

            case 2:
                return captionFont;

            case 16:
                return smallFont;

            default:
                return null;
        }
    }

    private static void setFontStyle(Graphics g, int style) {
        int styleNow = style & 0x7f;

        // The cached font is reused only for the same Graphics, the same frame count and the same
        // style. A change in any of them calls setFont again.
        if (frameGraphics != g
                || fontFrame != animPhase2
                || lastFontStyle != styleNow) {
            frameGraphics = g;
            fontFrame = animPhase2;
            lastFontStyle = styleNow;

            // An unknown style gives null here, which setFont treats as the default font.
            g.setFont(getFontForStyle(styleNow));
        }
    }

    private static int getFontHeight(int style) {
        switch (style & 0x7f) {
            case 0:
                return fontSmall.getHeight();
            case 1:
                return bodyFont.getHeight();
            case 2:
                return captionFont.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                // An unknown style gives -1.
                return -1;
        }
    }

    // Clip
    private static void setClip(int clipX2, int clipY2, int clipW, int clipH) {

        clipX = clipX2;
        clipY = clipY2;

        clipWidth = clipW;
        clipHeight = clipH;

        applyClip();

    }

    private static void applyClip() {

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

    }

    /**
     * Draws within the overlap of this rectangle and the saved clip. clipX..clipHeight are not
     * changed, so applyClip restores the saved clip.
     */
    private static void intersectClip(int x, int y, int width, int height) {

        int x2 = x + width;
        int y2 = y + height;

        if (x < clipX) {
            x = clipX;
        }

        if (y < clipY) {
            y = clipY;
        }

        if (x2 > clipX + clipWidth) {
            x2 = clipX + clipWidth;
        }

        if (y2 > clipY + clipHeight) {
            y2 = clipY + clipHeight;
        }

        graphics.setClip(x, y, x2 - x, y2 - y);

    }

    /**
     * The third argument is an end x. The span covers min..max - 1, e.g. 10 and 4 fill x 4..9.
     */
    private static void drawHLine(int x1, int y, int length) {
        // Make sure start < end
        if (length < x1) {
            // Swap
            int t = x1;
            x1 = length;
            length = t;
        }

        graphics.fillRect(x1, y, length - x1, 1);

    }

    /**
     * Four one-pixel lines offset by 0 or 1 in x and y give a 2-pixel-wide line.
     */
    private static void drawThickLine(int x1, int y1, int x2, int y2) {

        for (int x = 0; x <= 1; x++) {
            for (int y = 0; y <= 1; y++) {
                graphics.drawLine(x1 + x, y1 + y, x2 + x, y2 + y);
            }

        }

    }

    private static void initTiming() {
        // All times are int offsets from this start value. The int subtraction wraps the same way
        // on both sides, so differences stay right.
        cameraY = (int) System.currentTimeMillis();
        gameTicks = 0;
        speedFactor = 0;
        lastTime = 0;

        resetTiming();

    }

    private static void resetTiming() {
        animPhase2 = 0;
        menuIndex2 = 0;

        frameDelta = 0;
        currentTime = 0;

        isPaused = false;

        // Restarts gameTicks at the raw elapsed time so the first interval after a reset is not a
        // huge jump.
        gameTicks = (int) System.currentTimeMillis() - cameraY;

        // Reset frame times
        for (int i = 0; i < 4; i++) {
            choices[i] = 0;
        }

        hasBackground = true;
        scrollOffset = 0;

    }

    /**
     * Keeps a smoothed clock. choices holds the last four raw times, and gameTicks moves forward
     * by their average interval, then a quarter of the way toward the raw time. Example: gameTicks
     * 100, average 40, raw 160 gives 140, then 140 + (20 >> 2) = 145, so frameDelta is 45.
     */
    private static void updateTiming() {
        animPhase2++;
        lastTime = gameTicks;
        speedFactor = (int) System.currentTimeMillis() - cameraY;

        int interpolationSpeed = speedFactor - lastTime;

        // Update frame times
        for (int i = 0; i < 3; i++) {
            choices[i] = choices[i + 1];
        }

        choices[3] = speedFactor;

        // Capping at 4 keeps 4 - menuIndex2 from going below 0.
        if (menuIndex2 < 4) {
            menuIndex2++;
        }

        if (menuIndex2 > 1) {

            // choices[4 - menuIndex2] is the oldest sample filled since resetTiming. With
            // menuIndex2 at 4 this averages three intervals, e.g. (120 - 0) / 3 = 40. With 2 it
            // uses a single interval.
            averageFrameMs = (speedFactor - choices[4 - menuIndex2]) / (menuIndex2 - 1);

        } else {

            averageFrameMs = 0;

        }

        frameDelta = gameTicks;

        gameTicks += averageFrameMs;

        gameTicks += (speedFactor - gameTicks) >> 2;

        frameDelta = gameTicks - frameDelta;

        // Clock jumped: use a fixed step
        if (interpolationSpeed < -1000 || interpolationSpeed > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        // currentTime only runs in game and while not paused. frameDelta still updates in menus.
        if (inGame && !isPaused) {
            currentTime += frameDelta;
        }

        // Toggle every 300 ms
        if (gameTicks - scrollOffset > 300) {

            hasBackground = !hasBackground;
            scrollOffset = gameTicks;

        }

    }

    private static void loadOptions() {

        // Read
        options = readRecord("ropt");

        // Anything other than an exactly 18-byte record is replaced by defaults.
        if (options == null || options.length != 18) {

            // Create
            options = new byte[18];

            for (int i = 0; i < 18; i++) {
                options[i] = 0;
            }

            options[0] = 1; // Enable sound
            options[1] = 1; // Vibration
            options[2] = 0;

        }
        // Sound always starts off, whatever was saved.
        options[0] = 0; // Disable sound
        // The stored slot is read once and zeroed in the array, so the next saveOptions writes 0.
        defaultSlot = options[2];
        options[2] = 0;

    }

    private static void saveOptions() {

        // Write
        writeRecord("ropt", options);

    }

    private static void loadLevelHeader() {
        try {
            // Open header resource
            openResource("i", 0L);

            // Allocate objectTypes
            objectTypes = new byte[22];
            readFully(0, objectTypes.length, objectTypes);

            // Allocate offsets
            flags = new short[452];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = resourceStream.readShort();
            }

            // Read data offsets
            dataOffsets = new int[48];
            for (int i = 0; i < 48; i++) {
                dataOffsets[i] = resourceStream.readInt();
            }

            closeResource();

        } catch (IOException ex) {
            // Fail
        }

    }

    private static void drawCurrentScreen() {
        // The loading-dots paint takes priority over both menu and game drawing.
        if (syncPaint) {
            drawLoadingDots();
        } else if (!inGame) {
            paintMenu();
        } else {
            drawMenu();
        }
    }

    private static void tickGame(int lastKeyState, int currentTime) {
        if (!gameStarted) // Not started
        {
            return;
        }

        updateTiming();

        advanceAnimation();

        dirty = true;
    }

    public final void hideNotify() {

        // Send the key stored in flags[17] while the info screen is up
        if (infoMode && !inMenuDialog) {
            // keyPressed(-50 + flags[17]) queues flagTable slot flags[17] directly, bypassing the
            // +50 shift.
            instance.keyPressed(-50 + flags[17]);
        }

        dirty = true;
        stopAllSounds();

        if (inGame) {
            leaveGameNow();
        }
    }

    public final void showNotify() {
        resetKeys();
        dirty = true;
        needsRedraw = true;

        // Send the key stored in flags[17] while the info screen is up
        if (infoMode && !inMenuDialog) {
            instance.keyPressed(-50 + flags[17]);
        }
    }

    private static byte[] readRecord(String name) {

        RecordStore store = null;
        byte data[] = null;

        try {

            // Open
            store = RecordStore.openRecordStore(name, false);

            // Only record id 1 is used. A missing store throws here, and the method then returns
            // null.
            data = store.getRecord(1);

        } catch (Exception ex) {
        }

        // The close is in its own try so it still runs when getRecord fails.
        try {

            if (store != null) {

                store.closeRecordStore();

            }

        } catch (Exception ex) {
        }

        return data;

    }

    private static boolean writeRecord(String name, byte[] data) {

        RecordStore store = null;
        boolean ok = true;

        try {

            // Open
            store = RecordStore.openRecordStore(name, true);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            byteStream.write(data, 0, data.length);

            byte[] recordData = byteStream.toByteArray();

            // An empty store gets a new record. Otherwise record 1 is overwritten.
            if (store.getNumRecords() == 0) {

                // Add
                store.addRecord(recordData, 0, recordData.length);

            } else {

                // Set
                store.setRecord(1, recordData, 0, recordData.length);

            }

        } catch (Exception ex) {

            ok = false;

        }

        try {

            if (store != null) {

                store.closeRecordStore();

            }

        } catch (Exception ex) {
        }

        return ok;
    }

    private static void deleteRecord(String name) {

        try {

            RecordStore.deleteRecordStore(name);

        } catch (Exception ex) {
        }

    }

    private static void closeResource() {

        if (resourceStream != null) {

            try {

                resourceStream.close();

            } catch (Exception ex) {
            }

            // The field is cleared even if close throws.
            resourceStream = null;

        }
    }

    /**
     * Only one resource stream is open at a time. resourceStream is replaced only after the skip
     * to position completes. Any failure leaves it null.
     */
    private static void openResource(String resName, long position) {

        try {

            tickGame(4, (int) position);

            closeResource();

            // Open stream
            DataInputStream newStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + resName));

            while (position > 0) {

                position -= newStream.skip(position);

            }

            resourceStream = newStream;

        } catch (Exception ex) {
        }

    }

    private static void readFully(int offset, int length, byte[] data) throws IOException {

        // Load data
        int lol;

        // read may return fewer bytes than asked, so it loops until length bytes are in.
        while (length > 0) {

            // Load 1 block
            lol = resourceStream.read(data, offset, length);

            offset += lol;
            length -= lol;
        }
    }

    private static void skipFully(long lol) throws IOException {

        // Skip
        while (lol > 0) {

            lol -= resourceStream.skip(lol);
        }
    }

    private static byte[] loadChunk(int chunk, int offset, int length, byte[] dest) {

        // Check if the destination is invalid
        if (dest == null || dest.length < length) {

            // Create new buffer
            dest = new byte[length];

        }

        // Load
        try {

            openResource("b" + chunk, (long) offset);

            readFully(0, length, dest);

            closeResource();

        } catch (IOException ex) {
        }

        return dest;

    }

    private static int[] loadIntChunk(int chunk, int offset, int length, int[] dest) {

        // Check if the destination is invalid
        if (dest == null || dest.length < (length >> 2)) {

            // Create new buffer
            dest = new int[length >> 2];

        }

        // Precondition: length is a multiple of 4. Bytes are big-endian, so 00 00 01 02 gives 258.
        byte[] src = loadChunk(chunk, offset, length, null); // Don't reuse

        for (int i = 0; i < length; i += 4) {

            dest[i >> 2] = (int) ((src[i] & 0xff) << 24) | (int) ((src[i + 1] & 0xff) << 16) | (int) ((src[i + 2] & 0xff) << 8) | (int) (src[i + 3] & 0xff);

        }

        return dest;
    }

    private static void vibrate(int duration) {

        // Check if vibrations are enabled
        if (options[1] != 0) {

            try {

                // Stop any running vibration
                DeviceControl.stopVibra();

                // Start
                DeviceControl.startVibra(50, duration);

            } catch (Exception ex) {
            }

        }

    }

    private static void clearStrings(int start) {

        // String block n covers labels flags[30 + n] up to, but not including, flags[30 + n + 1].
        for (int i = flags[30 + start]; i < flags[30 + (start + 1)]; i++) {

            labels[i] = null;

        }

    }

    private static void loadStrings(int start) {

        // Check if already loaded
        if (labels[flags[30 + start]] != null) {

            return;

        }

        try {

            openResource("l", (long) dataOffsets[start]);

            for (int i = flags[30 + start]; i < flags[30 + (start + 1)]; i++) {

                labels[i] = resourceStream.readUTF();

            }

            closeResource();

        } catch (Exception ex) {
        }

    }

    private static String replacePlaceholder(String in, String replace, int index) {

        // Get param
        String replaceString = "%" + index;

        int replaceIndex;

        // Only the first "%index" is replaced. "%1 of %2" with "A" for index 1 gives "A of %2".
        if ((replaceIndex = in.indexOf(replaceString)) == -1) {

            return in;

        }

        // Replace
        String out = in.substring(0, replaceIndex) + replace + in.substring(replaceIndex + replaceString.length(), in.length());

        return out;

    }

    private static String replaceAllPlaceholders(String in, String[] params) {

        // Replace
        for (int i = 0; i < params.length; i++) {

            in = replacePlaceholder(in, params[i], i + 1);

        }

        return in;

    }

    private static void resetKeys() {
        keyQueueSize = 0;

        // Reset all
        for (int i = 0; i < 111; i++) {
            flagTable[i] = false;
        }

    }

    public final void keyPressed(int x_And_y) {

        boolean quit = false;

        // On key out of allowed range
        if (x_And_y + 50 >= 111) {
            quit = true;
        }

        if (x_And_y < -50) {
            quit = true;
        }

        if (quit) {
            return;
        }

        // Mark key activity
        dirtyFlag = true;

        // If buffer full
        if (keyQueueSize >= 19) {

            resetKeys();

        }

        // Hack, add 50 to key code
        counterValues[keyQueueSize] = x_And_y + 50;
        achievements[keyQueueSize] = true;

        // Increment size
        keyQueueSize++;
    }

    public final void keyReleased(int x_And_y) {

        boolean quit = false;

        // On key out of allowed range
        if (x_And_y + 50 >= 111) {
            quit = true;
        }

        if (x_And_y < -50) {
            quit = true;
        }

        if (quit) {
            return;
        }

        // Mark key activity
        dirtyFlag = true;

        // If buffer full
        if (keyQueueSize >= 19) {

            resetKeys();
        }

        // Hack, add 50 to key code
        counterValues[keyQueueSize] = x_And_y + 50;
        achievements[keyQueueSize] = false;

        // Increment size
        keyQueueSize++;

    }

    /**
     * Events are applied in arrival order. A press and release in the same frame still dispatches
     * the press once. A release only clears the held flag.
     */
    private static void processKeys() {
        // Process key buffer
        for (int i = 0; i < keyQueueSize; i++) {

            // Get the key
            int index = counterValues[i];

            if (achievements[i]) // Pressed
            {
                // Set flag
                flagTable[index] = true;

                if (!inGame) {
                    handleKey(index);
                } else {
                    handleGameKey(index);
                }

            } else if (flagTable[index]) {

                // Clear flag
                flagTable[index] = false;

            }

        }

        // Clearing the count empties the queue. Entries past it are overwritten by later events.
        keyQueueSize = 0;
    }

    /**
     * index >= 65536 packs a key set. The high 16 bits are the count and the low 16 bits are the
     * first slot in flags. Example: 0x00030010 checks key codes flags[16], flags[17] and
     * flags[18]. Codes of 111 or more are ignored.
     */
    private static boolean isKeyDown(int index) {

        // Check if a bunch of keys
        if (index >= 65536) {

            for (int i = 0; i < index >> 16; i++) {

                int keyCode = flags[(char) index + i];

                // Check range
                if (keyCode < 111) {

                    if (flagTable[keyCode]) {
                        return true;
                    }

                }

            }

            return false;

        }

        // Single key
        // Check range
        if (index < 111) {
            return flagTable[index];
        }

        return false;
    }

    /**
     * Uses the same packed key-set encoding as isKeyDown. Below 65536 it compares one key code
     * directly.
     */
    private static boolean matchesKey(int index, int keyCode2) {

        // Single key?
        if (keyCode2 < 65536) {
            return index == keyCode2;
        }

        // A bunch of keys
        for (int i = 0; i < keyCode2 >> 16; i++) {

            // Check key
            if (flags[(char) keyCode2 + i] == index) {
                return true;
            }

        }

        return false;
    }

    private static int digitIndex(int index) {

        // Slots 98..107 are key codes 48..57 (KEY_NUM0..KEY_NUM9) after the +50 shift. They map to
        // digits 0..9, and any other slot gives -1.
        if ((index -= 98) >= 0 && index <= 9) {

            return index;
        }

        return -1;
    }

    /**
     * fullscreenFlag stays false until paint completes drawCurrentScreen. serviceRepaints blocks
     * until that paint is processed.
     */
    private void requestRepaint() {
        // Reset
        fullscreenFlag = false;
        repaintRequested = true;

        // Request
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {

        // Invalidate font cache
        lastFontStyle = -1;

        // If not requested
        if (!repaintRequested) {

            return;
        }

        repaintRequested = false;

        // Add direct support
        DirectUtils.getDirectGraphics(g);

        graphics = g;

        drawCurrentScreen();

        // Done painting
        fullscreenFlag = true;

    }

    private static void waitForRepaint() {

        // Skip if a paint is still pending
        if (!fullscreenFlag) {

            return;

        }

        // Reset
        needsRedraw = false;

        // Makes drawCurrentScreen draw the loading dots for this one synchronous paint.
        syncPaint = true;

        // Request update
        instance.requestRepaint();

        // Wait until done
        do {

            try {

                // Yield
                Thread.yield();

            } catch (Exception ex) {
            }

        } while (!fullscreenFlag);

        // Reset
        syncPaint = false;
        dirty = true;

    }

    private static boolean launchUrl(String url) {

        boolean ok = true;

        try {

            // true means the platform requires the MIDlet to exit before the request is handled.
            if (midlet.platformRequest(url)) {

                exitMidlet();

            }

        } catch (Exception ex) {
            ok = false;
        }

        return ok;
    }

    private static void initGame() {
        // First run?
        if (gameStarted) {

            return;

        }

        // Reset timing
        initTiming();

        loadOptions();

        loadSound(0);

        initSession();
        initTrackPos();
        loadStrings(0);
        gameStarted = true;

        loadSpriteGroup(0);

    }

    public final void run() {
        gameStarted = false;

        // Reset
        maxItems = -1;
        fullscreenFlag = true;

        loadLevelHeader();
        initGame();
        continueAvailable = false;
        inGame = false;
        syncPaint = false;
        needsRedraw = false;
        dirty = true;
        setupScreen();
        resetKeys();

        // Main loop
        while (gameThread != null) {
            updateTiming();
            processKeys();

            // gameThread is re-checked after each step so the loop ends promptly once stopGame
            // clears it.
            if (gameThread == null) {
                return;
            }

            if (inGame) {

                // updateFrame returning false leaves the game and rebuilds the menu screens with
                // timing reset.
                if (!updateFrame()) {
                    if (gameThread == null) {
                        return;
                    }

                    resetAnimDelay();
                    resetTiming();
                    continueAvailable = false;
                    inGame = false;
                    dirty = true;
                    needsRedraw = false;
                    setupScreen();
                    resetKeys();

                }

            } else {

                // tickScreen returning false means enter the game. Only the first entry loads the
                // menu, resets timing and starts the animation. Later entries re-wrap playerName.
                if (!tickScreen()) {
                    if (gameThread == null) {
                        return;
                    }

                    needsRedraw = false;
                    dirty = true;
                    inGame = true;

                    // First?
                    if (!continueAvailable) {

                        loadMenu();
                        resetTiming();
                        continueAvailable = true;

                        startAnimation();

                    } else {

                        if (playerName != null) {

                            wrapText(adTimer, playerName, boxWidth, agility, false);

                        }

                    }

                    resetKeys();
                }

            }

            if (gameThread == null) {
                return;
            }

            // Waits until paint has finished and one full yield passes with no key event. Each key
            // event sets dirtyFlag and repeats the wait.
            if (needsRedraw) {

                instance.requestRepaint();

                // Wait for actual paint
                do {
                    dirtyFlag = false;

                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }

                } while (!fullscreenFlag || dirtyFlag);

                needsRedraw = false;

            } else {
                if (gameThread == null) {
                    return;
                }

                try {
                    Thread.yield();
                } catch (Exception ex) {
                }

            }

        }

    }

    public static void stopGame() {

        // Clearing gameThread first makes run() exit at its next check.
        gameThread = null;

        // Save options
        stopAllSounds();
        saveOptions();

    }

    private static void exitMidlet() {

        midlet.quit();

    }

    private static void leaveGame(boolean stopSounds) {

        // Reset fields
        if (stopSounds) {

            stopAllSounds();

        }
        inGame = false;
        dirty = true;

        // Show in which menu should we resume
        setupScreen();

    }

    private static void leaveGameNow() {

        leaveGame(true);

    }

    private static void initSession() {

        infoMode = true;
        pendingScreen = -1;
        busyFlag = false;
        dialogShown = false;
        currentPage = -1;
        cursorIndex2 = -1;
        cursorX = -1;
        inMenuDialog = false;
        currentScreen = 1;

    }

    private static void setupScreen() {
        // In info mode sound is forced off and dialog 9 is shown instead of the menus.
        if (infoMode) {

            // Load
            loadSpriteGroup(1);
            loadStrings(1);

            // Reset
            options[0] = 0;

            showDialog(9);

            return;

        }

        // Reset
        exitRequested = false;
        initBox();

        // Game started?
        if (continueAvailable) {

            // Go back where user last left
            if (cursorIndex2 != -1) {

                pushState(cursorIndex2);

                cursorIndex2 = -1;

            } else {

                pushState(2);

            }

            stopAllSounds();

            return;

        }

        loadStrings(2);

        // Check if not already confirmed
        if (!dialogShown) {

            readUrlProperty();

            // prepareAgility runs only if readUrlProperty left dialogShown false.
            if (!dialogShown) {

                // Init
                prepareAgility();

                dialogShown = true;

            }

        }

        pushState(0);

        // Pending screen?
        if (pendingScreen != -1) {

            pushState(pendingScreen);
            pendingScreen = -1;

        }

    }

    private static void loadMenu() {

        clearStrings(2);
        currentText = null;

    }

    private static boolean tickScreen() {
        if (infoMode) {

            if (!busyFlag && !inMenuDialog) {

                startInfoScreen();

                busyFlag = true;

            }

            // Request redraw
            needsRedraw = true;

            return true;

        }

        // Quit?
        if (exitRequested) {

            return false;

        }

        // Handle any scrolling
        while (actionTarget > actionCode) {

            actionTarget--;
        }

        while (actionTarget + lapIndex <= actionCode) {

            actionTarget++;

        }

        updateLayout();

        // Request redraw
        needsRedraw = true;

        return true;

    }

    private static boolean showDialog(int state) {

        // Entries are 4 words long, word 1 = type
        int token1 = flags[332 + (state * 4 + 1)];

        if (!inMenuDialog && token1 == 1) {
            // Lock dialogs
            inMenuDialog = true;

            dialogIndex = state;

            // Word 3 = string
            currentText = replacePlaceholder(labels[4], labels[flags[332 + (state * 4 + 3)]], 1);

            // Style 1024 is the outline bit with style 0, so the height is fontSmall's. The box is
            // 210 px wide and 218 minus that height tall.
            wrapText(0, currentText, 336 - 126, 319 - getFontHeight(1024) - 20 - 81, false);

            dialogLength = 0;

            return false;

        }

        return true;

    }

}
