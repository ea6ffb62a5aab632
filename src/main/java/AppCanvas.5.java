import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class AppCanvas extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * PNG chunk type names.
     */
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static short[][] spriteFrames;
    public static int spriteCount;
    public static int spriteIndex;
    public static int spriteFlags;
    public static boolean[] spriteLoaded;
    /**
     * MIDP constants: proportional bold small, and system plain small.
     */
    public static Font boldFont = Font.getFont(64, 1, 8);
    public static Font plainFont = Font.getFont(0, 0, 8);
    public static int selectedItem = -1;
    public static Graphics screenGraphics = null;
    public static int frameCounter;
    public static int realTime;
    public static int gameTime;
    public static int frameDelta;
    public static boolean modeChanged;
    public static boolean paused;
    public static short[] settings;
    public static int[] layoutValues;
    public static byte gameState;
    public static DataInputStream resourceStream;
    public static String[] labels = new String[97];
    public static int[] keyTimes = new int[20];
    public static boolean[] keyHeld = new boolean[20];
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean partyMode;
    public static boolean needsRepaint;
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int targetX;
    public static int targetY;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int[] levelScores;
    public static String[] labels2;
    public static int visibleLines;
    public static int totalLines;
    public static int lineHeight;
    public static short[] sineTable;
    public static Random random;
    public static byte subState;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleDriftX;
    public static int[] particleDriftY;
    public static int[] particleTime;
    public static int lastLoadingTick;
    public static byte loadingDots;
    public static int[] dropletX;
    public static int[] dropletY;
    public static byte[] dropletSize;
    public static byte menuState;
    public static RecordEntry[] records;
    public static int recordCount;
    public static int currentRecord;
    public static byte resultOption;
    public static byte[] eventList;
    public static byte eventIndex;
    public static byte scoreCategory;
    public static byte resultState;
    public static String timeText;
    public static byte savedRound;
    public static int startTime;
    public static int elapsedTime;
    public static byte pendingResult;
    public static byte nextEntry;
    public static boolean returnToMenu;
    public static boolean canContinue;
    public static byte[] continueData;
    public static int listTop;
    public static int listLeft;
    public static int scrollOffset;

    static final class RecordEntry {
        public int id;
        public int level;
        public int score;
        public int rank;
        public String detail;
        public String label;
    }

    // mixes two RGB colours, alpha in 0..256
    private static int blendColor(int from, int to, int alpha)
    {
        // Red and blue share one multiply because each product stays inside its own 16-bit lane;
        // green is weighted apart. The mask keeps the upper byte of each lane and >>8 brings it
        // back, so alpha 0 gives from and 256 gives to in the low 24 bits.
        return ((from & 0xFF00FF) * (256 - alpha) + (to & 0xFF00FF) * alpha & ~0xFF00FF
                | (from & 0xFF00) * (256 - alpha) + (to & 0xFF00) * alpha & 0xFF0000) >> 8;
    }

    // builds a 360-entry fixed-point cosine table by recurrence and stores it shifted as a sine table
    private static void buildSineTable(){
        // Built once; later calls return at once.
        if(sineTable != null) return;
        int[] table = new int[360];
        long previous = 1073741824L;
        long current = 1073578287L;
        table[0] = (int) (previous >> 14);
        table[1] = (int) (current >> 14);
        for (int angle = 2; angle < 90; ++angle) {
            // Seeds are cos 0° and cos 1° with 2^30 as 1.0, and 2147156574 is 2 * cos 1° in that
            // scale, so each step is cos(n) = 2 * cos 1° * cos(n-1) - cos(n-2); >>14 stores
            // entries with 65536 as 1.0.
            long next = ((current * 2147156574L) >> 30) - previous;
            table[angle] = (int) (next >> 14);
            previous = current;
            current = next;
        }
        // Only the first quadrant comes from the recurrence. 90° is forced to zero and 91..179
        // mirror 89..1 negated, since cos(90+a) = -cos(90-a).
        table[90] = 0;
        for (int angle = 89; angle > 0; --angle) {
            table[angle + 90] = -table[90 - angle];
        }
        table[180] = -65536;
        // cos(180+a) = cos(180-a) fills the second half.
        for (int angle = 179; angle > 0; --angle) {
            table[angle + 180] = table[180 - angle];
        }
        sineTable = new short[360];
        for (int angle = 0; angle < 360; ++angle) {
            // cos(a+270°) equals sin(a), and >>2 rescales to 16384 as 1.0 so that ±1.0 fits in a
            // short; sineTable[90] is 16384.
            sineTable[angle] = (short) (table[(angle + 270) % 360] >> 2);
        }
    }
    private static int abs(int value){
        // Two's-complement negation; Integer.MIN_VALUE has no positive counterpart and comes back
        // unchanged.
        if(value < 0) return ~value + 1;
        return value;
    }
    private static int uNextInt(){
        if(random == null) random = new Random();
        return abs(random.nextInt());
    }

    private static void drawLensFlare(int x, int y){
        // A flare is drawn only for a source strictly inside the 240x320 screen.
        if(y <= 0 || y >= 320 || x <= 0 || x >= 240){
            return;
        }
        for (int part = 0; part < 5; ++part) {
            int sprite, drawX, distance;
            sprite = part - 1;
            if (sprite < 0) sprite = 0;
            if (sprite > 2) sprite = 0;
            // Parts lie on the line through the source and the centre (120,160), at distance/64 of
            // the offset mirrored through the centre. Distances are -160, -24, -8, 16 and 48. For
            // x = 60, part 4 lands at 120 + (60 * 48 >> 6) = 165.
            distance = ((part*2) - 5) << 4;
            if(part > 0 && part < 3)distance >>= 1;
            if(part == 0) distance <<= 1;
            drawX = 120 + (((120 - x)*distance)>>6);
            drawSprite(0x21 + sprite, drawX, 160 + (((160 - y)*distance)>>6), 3, 0);
        }
    }
    private static void initParticles(){
        particleX = new int[30];
        particleY = new int[30];
        particleDriftX = new int[30];
        particleDriftY = new int[30];
        particleTime = new int[30];
        for(int i = 0; i < 30; i++){
            particleTime[i] = -65536;
        }
    }
    // returns a free slot, or else the one spawned last
    private static int findFreeParticle(){
        int
                slot = 0, latest = -1000, time;
        for(int i = 0; i < 30; i++){
            // -65536 marks a free slot, and the first free slot is taken before any reuse.
            if((time = particleTime[i]) == -65536) return i;
            if(time > latest){
                latest = time;
                slot = i;
            }
        }
        return slot;
    }
    private static void spawnParticles(int count, int x, int y, int driftX, int driftY){
        if(count > 30) count = 30;
        int now = gameTime;
        for(int n = 0; n < count; n++){
            int slot = findFreeParticle();
            // Spawn times are staggered 80 ms apart and start 300 ms in the past. Particles 0..3
            // show at once and later ones wait until their age turns positive; n = 5 starts at age
            // -100 and shows 100 ms later.
            int spawnTime = now + n * 80 + -300;
            particleTime[slot] = spawnTime;
            // Positions are pixels times 65536/30 plus a random -30..29 half-pixel offset, which
            // *30>>16 turns back into about ±15 pixels. x << 16 overflows for x of 32768 or more.
            particleX[slot] = ((x << 16) + (uNextInt() % 60 - 30 << 15)) / 30;
            particleY[slot] = ((y << 16) + (uNextInt() % 60 - 30 << 15)) / 30;
            particleDriftX[slot] = driftX;
            particleDriftY[slot] = driftY;
        }
    }

    private static void drawParticles(){
        int lowBit = frameCounter & 1;
        int highBit = frameCounter >> 1 & 1;

        for(int i = 0; i < 30; ++i) {
            int spawnTime;
            if ((spawnTime = particleTime[i]) != -65536) {
                int age;
                // Lifetime is 1200 ms; a particle with age 0 or less is neither moved nor drawn.
                if ((age = gameTime - spawnTime) > 1200) {
                    particleTime[i] = -65536;
                } else if (age > 0) {
                    int fade = age - 600;
                    if (fade < 0) {
                        fade = -fade;
                    }

                    // fade is the distance from mid-life (600). Frame 0 shows for ages 401..799
                    // and frame 2 near birth and death.
                    int frame = fade / 200;
                    int drawX = particleX[i] * 30 >> 16;
                    int drawY = particleY[i] * 30 >> 16;
                    // Drift plus a random -500..499 wobble, scaled by frameDelta, so motion
                    // follows elapsed time rather than frame count.
                    particleX[i] += (particleDriftX[i] + (uNextInt() % 1000 + -500)) * frameDelta >> 7;
                    particleY[i] += (particleDriftY[i] + (uNextInt() % 1000 + -500)) * frameDelta >> 7;
                    if (frame > 2) {
                        frame = 2;
                    }

                    // Clearing bit 0 and adding frame bits makes each particle shimmer by one
                    // pixel: y toggles every frame, x every two frames.
                    int jitterX = (drawX&0xFFFFFE) + highBit;
                    int jitterY = (drawY&0xFFFFFE) + lowBit;
                    drawSprite(25 + frame, jitterX, jitterY, 3, 0);
                }
            }
        }
    }
    private static void updateLoadingDots(){
        // If the clock went backwards, backdating by 1000 ms makes the next check advance at once
        // instead of stalling.
        if (lastLoadingTick > realTime) {
            lastLoadingTick = realTime - 1000;
        }

        // Dots cycle 0..3, one step per 200 ms.
        if (realTime - lastLoadingTick > 200) {
            ++loadingDots;
            if (loadingDots > 3) {
                loadingDots = 0;
            }

            refreshScreen();
            lastLoadingTick = realTime;
        }

    }
    private static void drawLoadingScreen(){
        drawGradientBar(0, 0, 240, 320, 0xFFFFFF, 0xB8C0E1, 32);
        graphics.setColor(0xFFFFFF);
        String text = "" + labels[19];

        for(int dot = 0; dot < loadingDots; ++dot) {
            text = "" + text + '.';
        }
        drawText(0x400, text, 7, 319 - getFontHeight(0x400), 0x14);
    }
    private static void drawDroplets(){
        graphics.setColor(0xEEEEEE);
        for(int i = 0; i < 40; ++i){
            // Droplets use 8.8 fixed point: 61440 is x 240, -15360 is x -60, and 81920 is y 320.
            // Larger droplets move left faster at (size+1) * 4 per frameDelta. They fall by size
            // plus a term that grows toward the left edge.
            int step = ((1+(int)dropletSize[i])<<2);
            dropletX[i] -= frameDelta * step;
            dropletY[i] += frameDelta * dropletSize[i] + ((240 - (dropletX[i]>>8)) >> 4);
            if(dropletX[i] < -15360 || dropletY[i] >= 81920){
                dropletX[i] = 61440;
                dropletY[i] = (uNextInt() % 320) << 8;
                // Size 0..3 picks sprite 28..31.
                dropletSize[i] = (byte)(uNextInt() % 4);
            }
            // sineTable peaks at 16384, so *7>>15 sways at most 3 pixels (16384 * 7 >> 15 = 3).
            int wobble = sineTable[((realTime >> 2) + (i << 4)) % 360];
            wobble *= 7;
            wobble >>= 15;
            drawSprite(28 + dropletSize[i], (dropletX[i] >> 8) + wobble, dropletY[i] >> 8, 20, 0);
        }
    }
    // copies the records and sorts them in descending order
    private static RecordEntry[] sortRecords(int category){
        // Works on copies so the negation in buildScoreText leaves records untouched; strings are
        // shared. recordCount 0 yields an empty array.
        RecordEntry[] sorted = new RecordEntry[recordCount];
        int i;
        for(i = 0; i < recordCount; ++i) {
            sorted[i] = new RecordEntry();
            sorted[i].label = records[i].label;
            sorted[i].id = records[i].id;
            sorted[i].level = records[i].level;
            sorted[i].score = records[i].score;
            sorted[i].rank = records[i].rank;
            sorted[i].detail = records[i].detail;
        }

        for(i = 0; i < recordCount; ++i) {
            for(int j = 0; j < -1 + recordCount; ++j) {
                int first;
                int second;
                if(category != 0 && resultState != 8 && menuState != 8){
                    first = sorted[j].score;
                    second = sorted[j + 1].score;
                }else{
                    first = sorted[j].id;
                    second = sorted[j + 1].id;
                }

                // Descending bubble sort. It swaps only on strictly less, so equal keys keep their
                // order. Score is the key only for a non-zero category while neither state is 8;
                // otherwise id is used.
                if(first < second) {
                    RecordEntry swap = sorted[j];
                    sorted[j] = sorted[j + 1];
                    sorted[j + 1] = swap;
                }
            }
        }

        return sorted;
    }
    private static void updateElapsedTime(){
        StringBuffer text = new StringBuffer(8);
        elapsedTime = gameTime - startTime;
        int seconds = elapsedTime / 1000;
        int hundredths = elapsedTime % 1000 / 10;
        // Shows m:ss.hh from one minute up and 00:ss.hh below, with unpadded minutes; 75230 ms
        // gives "1:15.23".
        if(seconds >= 60) {
            text.append(seconds / 60);
            text.append(":");
            seconds %= 60;
        } else {
            text.append("00:");
        }

        if(seconds < 10) {
            text.append("0");
        }

        text.append(seconds);
        text.append(".");
        if(hundredths < 10) {
            text.append("0");
        }

        text.append(hundredths);
        timeText = text.toString();
    }
    private static void drawDialog(String line1, String line2, int frameColor, int fillColor, int textColor) {
        int top;
        // The shift applies after the subtraction, so top = (160 - 3h) / 2, clamped to at least
        // h/2. With h = 16 that is 56.
        if((top = 160 - getFontHeight(0) * 3 >> 1) < getFontHeight(0) >> 1) {
            top = getFontHeight(0) >> 1;
        }
        int width = stringWidth2(0, line1);
        int halfLine = 0;
        int width2;
        if(line2 != null){
            halfLine = getFontHeight(0) >> 1;
            if((width2 = stringWidth2(0, line2)) > width) width = width2;
        }
        // The box is the text width plus 15 on each side, centred on x 120. A second line raises
        // the first by h/2 and grows the box by h.
        drawFramedBox(120 - (width >> 1) + -15, top - halfLine, width + 30, 20 + getFontHeight(0) + (halfLine << 1), frameColor, fillColor, 2);

        graphics.setColor(textColor);

        drawText(0, line1, 120, top + 10 - halfLine, 0x11);
        if(halfLine == 0) return;
        drawText(0, line2, 120, top + 10 + halfLine, 0x11);
    }
    private static void drawTimerBar(String name, int rate){
        int timerWidth = measureText(name);
        timerWidth += 0xC;
        // The clock box ends at x 237 and is the text width + 12 plus 25 for the icon; the
        // progress bar takes what is left to its left.
        int totalWidth = 237 - (timerWidth + 22 + 3);
        //draw timer bar bg
        graphics.setColor(0x687090);
        graphics.fillRect(totalWidth, 5, timerWidth + 22 + 3, 21);
        //draw icon
        drawSprite(41, totalWidth + 1, 6, 0x14, 0);
        graphics.setColor(0);
        graphics.fillRect(totalWidth + 22 + 2, 6, timerWidth, 19);
        //draw time
        String tmpText = timeText;
        while(tmpText.length() < name.length())tmpText = new StringBuffer("*").append(tmpText).toString();
        drawDigits(timeText, totalWidth + 22 + 2 + 6, 11, 0x14);
        // A negative rate hides the bar; 256 is full and larger values are clamped.
        if(rate < 0) return;
        //draw rate
        if(rate > 256) rate = 256;
        graphics.setColor(0x687090);
        graphics.drawRect(3, 5, totalWidth - 7, 20);
        graphics.setColor(0);
        graphics.fillRect(4, 6, (totalWidth -7) - 1, 19);
        graphics.setColor(0xC8FC00);
        graphics.fillRect(5, 7, (rate * (totalWidth - 7 - 3) >> 8), 17);
    }
    private static byte[] encodeGameState() {
        byte[] result = null;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // Layout is four header bytes, then per record: label, id, level, score, rank, detail.
            // decodeGameState must read the same order. Header values are written as one byte and
            // read back signed, so values above 127 do not round-trip. Any exception, such as
            // writeUTF on a null string, yields null.
            dataOut.writeByte(recordCount);
            dataOut.writeByte(eventIndex);
            dataOut.writeByte(currentRecord);
            dataOut.writeByte(savedRound);

            for (int i = 0; i < recordCount; ++i) {
                RecordEntry entry = records[i];
                dataOut.writeUTF(entry.label);
                dataOut.writeInt(entry.id);
                dataOut.writeInt(entry.level);
                dataOut.writeInt(entry.score);
                dataOut.writeInt(entry.rank);
                dataOut.writeUTF(entry.detail);
            }
            return byteOut.toByteArray();
        } catch (Exception e) {
        }
        return result;
    }
    private static void decodeGameState() {
        continueData = loadRecord("pwgcontinue");
        if(continueData == null) return;
        // Set before parsing. On a read error the fields already read stay assigned and records
        // may hold null entries.
        settings[334] = 0;

        try {
            byteIn = new ByteArrayInputStream(continueData);
            dataIn = new DataInputStream(byteIn);

            recordCount = dataIn.readByte();
            eventIndex = dataIn.readByte();
            currentRecord = dataIn.readByte();
            savedRound = dataIn.readByte();
            records = new RecordEntry[recordCount];

            for(int i = 0; i < recordCount; ++i) {
                records[i] = new RecordEntry();
                records[i].label = dataIn.readUTF();
                records[i].id = dataIn.readInt();
                records[i].level = dataIn.readInt();
                records[i].score = dataIn.readInt();
                records[i].rank = dataIn.readInt();
                records[i].detail = dataIn.readUTF();
            }
            return;
        }catch(Exception e){
            return;
        }
    }
    private static void clearContinue(){
        if(continueData == null) return;
        settings[334] = 2;
        deleteRecord("pwgcontinue");
        continueData = null;
        canContinue = false;
    }
    private static int drawRecordStat(int category){
        int score = records[currentRecord].score;
        int level = records[currentRecord].level;
        int rank = records[currentRecord].rank;
        // Category 3 packs rank above level in the high 16 bits; rank 2, level 5 gives 131077.
        // Level must fit in 16 bits.
        if(category == 3) level = (rank << 16) + level;
        return submitScore(category, records[currentRecord].label, score, level, 0, null);
    }
    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        int hundredths = millis % 1000 / 10;
        StringBuffer text = new StringBuffer(8);

        // No "00:" below a minute, so 5230 gives "05.23".
        if(seconds >= 60) {
            text.append(seconds / 60);
            text.append(":");
            seconds %= 60;
        }

        if(seconds < 10) {
            text.append("0");
        }

        text.append(seconds);
        text.append(".");
        if(hundredths < 10) {
            text.append("0");
        }

        text.append(hundredths);
        return text.toString();
    }
    private static String formatScore(int category, int row) {
        int value = levelScores[row];
        // Categories 1, 2 and 4 hold negated times so that higher ranks first; they are negated
        // back for display.
        if(category == 1 || category == 4 || category == 2) return formatTime(-value);
        if(category == 0) return new StringBuffer(String.valueOf(value)).toString();
        // The high half of levelScores[row + 20] supplies the second field.
        String[] fields = {new StringBuffer(String.valueOf(value)).toString(), formatValue(levelScores[row + 20] >> 16)};
        return replaceAllPlaceholders(labels[53], fields);
    }
    private static void buildScoreText(){
        String title;
        StringBuffer text = new StringBuffer(200);
        RecordEntry[] recordEntries = null;
        int value = 0;
        if(partyMode && resultState == 6) {
            stopAllSounds();
            playSoundEffect(7, 1);
        }

        if(resultState != 6 && resultState != 8) {
            if(menuState == 8) scoreCategory = 0;
        } else {
            scoreCategory = eventList[eventIndex];
        }

        if(resultState == 6 || resultState == 8 || menuState == 8){
            recordEntries = sortRecords(scoreCategory);
        }else loadScores(scoreCategory);

        if(menuState == 8) title = labels[79];
        else title = resultState == 8?labels[91]:labels[34 + scoreCategory];
        text.append(title);
        text.append("\n\n");

        int rowCount;
        // Party mode lists every record, except in state 7 or menu 9, which show 10 rows.
        if(partyMode &&
        resultState != 7 && menuState != 9) rowCount = recordCount;
        else rowCount = 10;

        for(int row = 0; row < rowCount; ++row) {
            String name;
            String result;
            int place;
            if(resultState != 6 && resultState != 8 && menuState != 8) {
                value = levelScores[row];
                name = labels2[row];
                place = levelScores[row + 10];
                result = formatScore(scoreCategory, row);
            } else {
                name = recordEntries[row].label;
                place = row + 1;

                if(resultState == 8 || menuState == 8) {
                    value = recordEntries[row].id;
                    result = new StringBuffer(String.valueOf(value)).toString();
                } else {
                    if(scoreCategory == 1 || scoreCategory == 2 || scoreCategory == 4) {
                        // Negates only the sorted copy.
                        recordEntries[row].score = -recordEntries[row].score;
                    }
                    result = recordEntries[row].detail;
                }
            }

            if(partyMode) {
                // marks the rows that belong to the current players
                for(int i = 0; i < records.length; ++i) {
                    if(name.equals(records[i].label)){
                        boolean isOk = resultState == 7 && value == records[i].score;
                        if(menuState == 9 && value == records[i].id) isOk = true;
                        if(isOk) text.append('\u0018');
                    }
                }
            }

            String format;
            String[] fields;
            if(resultState == 6) {
                if(eventList[eventIndex] == 3) {
                    recordEntries[row].detail = formatValue(recordEntries[row].rank);
                }
                format = labels[55];
                // Places below 10 get a leading space so columns align.
                fields = new String[]{"" + (place < 10?" ":"") + place, name, recordEntries[row].detail, new StringBuffer(String.valueOf(recordEntries[row].level)).toString()};
            } else {
                format = labels[54];
                fields = new String[]{"" + (place < 10?" ":"") + place, name, result};
            }

            text.append(replaceAllPlaceholders(format, fields));
        }

        wrapText(0, text.toString(), 210, 319 - getFontHeight(0x400) - 20 - 81, true);
        scrollOffset = 0;
    }
    private static void drawMenu(){
        drawBackground();
        if(resultState != 7 && resultState != 6 && resultState != 8 && menuState != 8 && menuState != 9) listTop = -1;
        else listTop = 30;
        listLeft = partyMode == false?6:26;
        graphics.setColor(0x677892);
        drawLines(0, 15, 81, scrollOffset);
        if(totalLines > visibleLines) {
            boolean canScrollUp = false;
            if(scrollOffset > 0) canScrollUp = true;
            boolean canScroll = false;
            if(scrollOffset < totalLines - visibleLines) canScroll = true;
            drawScrollArrows(canScrollUp, canScroll);
        }

        if(!partyMode) {
            drawSprite(5, 28, 35, 6, 0);
            drawSprite(5, 212, 35, 10, 4);
        }
    }
    private static void handleScoreInput(int key) {
        if(matchesKey(key, 196616)) {
            // State 6 goes to 7 when a result is pending, exits for option 2, and otherwise shows
            // 8. State 7 commits, then exits on the last event or else shows 8.
            if(resultState == 6) {
                if(pendingResult != -1) {
                    // 1 + x - 1 leaves the category equal to the current event's entry.
                    scoreCategory = (byte)(1 + eventList[eventIndex] - 1);
                    loadScores(scoreCategory);
                    needsRepaint = true;
                    resultState = 7;
                    scrollOffset = 0;
                    buildScoreText();
                } else if(resultOption == 2) {
                    exitResults();
                } else {
                    resultState = 8;
                    buildScoreText();
                    scrollOffset = 0;
                    needsRepaint = true;
                }
            } else if(resultState == 7) {
                commitResults();
                scoreCategory = 0;
                if(eventIndex == eventList.length - 1) {
                    exitResults();
                } else {
                    resultState = 8;
                    buildScoreText();
                    scrollOffset = 0;
                    needsRepaint = true;
                }
            } else if(resultState == 8) {
                exitResults();
            } else if(menuState == 0x0A) {
                menuState = 0x08;
                buildScoreText();
                scrollOffset = 0;
            } else if(menuState == 0x08 || menuState == 0x09) {
                // Menu 8 moves to 9 only when nextEntry is set; otherwise control returns to menu
                // 3.
                if(menuState == 0x08 && nextEntry != -1) {
                    menuState = 0x09;
                    scoreCategory = 0;
                    buildScoreText();
                    scrollOffset = 0;
                } else {
                    stopAllSounds();
                    System.gc();
                    menuState = 0x03;
                    returnToMenu = true;
                    System.gc();
                    return;
                }
            }

            return;
        }

        if(!partyMode) {
            if(matchesKey(key, 131076)) {
                --scoreCategory;
                // Outside party mode the category wraps through 0..4 both ways.
                if(scoreCategory < 0) {
                    scoreCategory = 4;
                }
                scrollOffset = 0;
                buildScoreText();
                modeChanged = true;
            }

            if(matchesKey(key, 131078)) {
                ++scoreCategory;
                if(scoreCategory > 4) {
                    scoreCategory = 0;
                }
                scrollOffset = 0;
                buildScoreText();
                modeChanged = true;
            }
        }

        if(totalLines > visibleLines) {
            if(matchesKey(key, 131072) && scrollOffset > 0) {
                --scrollOffset;
                needsRepaint = true;
            }

            // Scrolling stays within 0..totalLines - visibleLines.
            if(matchesKey(key, 131074) && scrollOffset < totalLines - visibleLines) {
                ++scrollOffset;
                needsRepaint = true;
            }
        }
    }
    private static int layoutX(int mode, int index){
        return mode == 0?940 - index * 37:(mode == 1?-(58000 + index * 1198):(mode == 3?240 - index * 5:(mode == 4?-(52500 + index * 718):-(47500 + index * 1573))));
    }
    private static int computeScale(int mode, int index){
        // For modes 1, 2 and 4 the scale is (K + layoutX(mode, index)) / D, reusing layoutX's
        // offset and step, so those constants must change together. At index 0 all three give 250,
        // e.g. (95000 - 58000) / 148 = 250. Mode 3 is (11200 - 250 * index) << 16 and any other
        // mode returns -1.
        return mode == 1?(95000 + -(58000 + index * 1198)) / 148:(mode == 3?11200 + -250 * index << 16:(mode == 4?(65000 + -(52500 + index * 718)) / 50:(mode == 2?(75000 + -(47500 + index * 1573)) / 110:-1)));
    }
    private static String getAuthorTag(){
        return "Dev";
    }
}
