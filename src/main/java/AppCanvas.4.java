import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class AppCanvas extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int stateCode;
    public static int stateStep;
    public static final byte[] PNG_IEND = "IEND".getBytes();
    public static final byte[] PNG_IDAT = "IDAT".getBytes();
    public static int dataOffset;
    public static byte[] resourceBuffer = new byte[19644];
    public static VolumeControl volumeControl;
    /**
     * FACE_PROPORTIONAL, STYLE_BOLD and SIZE_SMALL. The next font is system face, plain and small.
     */
    public static Font boldFont = Font.getFont(64, 1, 8);
    public static Font plainFont = Font.getFont(0, 0, 8);
    public static int scrollOffset;
    public static int tickCount;
    public static int stateIndex;
    public static boolean isActive;
    public static boolean isSuspended;
    public static int viewIndex;
    public static byte[] options;
    public static short[] flags;
    public static String[] labels = new String[97];
    public static int[] counters = new int[20];
    public static boolean[] switches = new boolean[111];
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOutBuffer;
    public static DataOutputStream saveWriter;
    public static ByteArrayInputStream byteInBuffer;
    public static DataInputStream loadReader;
    public static boolean continueAvailable;
    public static boolean infoMode;
    public static boolean inMenuDialog;
    public static int[] screenCodes = new int[5];
    public static int[] rowIndices = new int[9];
    public static int actionCode;
    public static int cursorIndex;
    public static int itemCount2;
    public static int itemY;
    public static int itemHeight;
    public static int selectionValue;
    public static int selectionCount;
    public static int actionTimer;
    public static int actionTarget;
    public static String[] menuItems;
    public static int dialogIndex;
    public static int dialogLength;
    public static int damageValue;
    public static int visibleRows;
    public static int currentScreen;
    public static int columnCount;
    public static int cursorX;
    public static int activeScreen;
    // Score table: scores, ranks, worlds, timestamps and ids, ten of each
    public static int[] levelScores;
    // Score table names followed by player names, ten of each
    public static String[] labels2;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    public static int[] itemIds = new int[100];
    public static String[] itemNames = new String[100];
    public static String[] itemDescriptions = new String[100];
    public static int[] itemPrices = new int[100];
    public static int goldAmount;
    public static int bonusCount;
    public static int levelValue;
    public static int adTimer;
    public static int boxWidth;
    public static int agility;
    public static String playerName;
    public static int textIndex;

    /**
     * itemY picks the view: the option list, scrolling text, a full screen or the name list. All
     * positions assume a 240x320 screen.
     */
    private static void paintMenu() {
        setClip(0, 0, 240, 320);

        if (inMenuDialog) {
            drawBackground();

            int y = 0;
            graphics.setColor(0x677892);
            drawLines(0, 15, 81, cursorX * linesPerPage);


            boolean yes = false, yes1 = false;

            if (cursorX > 0) {
                yes = true;
            }
            if (cursorX < pageCount - 1) {
                yes1 = true;
            }

            drawScrollArrows(yes, yes1);

            drawLabels(2, 3);

            return;
        } else if (infoMode) {
            drawInfoScreen();

            drawLabels(58, -1);

            return;
        }

        int y = 81;
        int row, leftLabel = -1, color, rightLabel;

        boolean canScrollUp = false, canScrollDown = false;

        if (actionCode > 0) {
            rightLabel = 6;
        } else {
            if (continueAvailable) {
                rightLabel = 9;
            } else {
                rightLabel = 8;
            }
        }

        switch (itemY) {
            case 0:
                // Shows actionTarget rows from itemHeight. Each row has four shorts in flags from
                // 332, reached through rowIndices: type, param, state and label id.
                for (row = itemHeight; row < itemCount2 && row - itemHeight < actionTarget; row++) {
                    int entry = rowIndices[row] * 4;
                    short type = flags[332 + entry];
                    short param = flags[333 + entry];
                    short state = flags[334 + entry];
                    short labelId = flags[335 + entry];
                    String text = labels[labelId];
                    color = 0x677892;
                    int textX = 120;

                    // Type 4 is an on/off toggle showing labels[10] when options[param] is 1,
                    // otherwise labels[11].
                    if (type == 4) {
                        text = text + " : ";
                        if (options[param] == 1) {
                            text = text + labels[10];
                        } else {
                            text = text + labels[11];
                        }
                    }

                    if (type == 5) {
                        text = text + " : ";
                        int textWidth = measureLine(0, text);
                        // the label is centred left of the volume bars
                        int barX = 120 - (textWidth + getCellWidth() >> 1) + textWidth;
                        // Example: with textWidth 40 and cell width 60, barX is 110 and textX is
                        // 90. The centred text spans 70..110 and the bars 110..170, so the pair is
                        // centred on 120.
                        textX = barX - (textWidth >> 1);
                        // param 0 stands for the volume in options[2].
                        if (param == 0) {
                            drawVolumeBars(barX, y, getCellWidth(), getFontHeight(0), options[2]);
                        } else {
                            drawVolumeBars(barX, y, getCellWidth(), getFontHeight(0), options[param]);
                        }
                    }

                    // State 1 greys the row out, and it never gets the highlight.
                    if (state == 1) {
                        color = 0x999999;
                    } else if (row == cursorIndex) {
                        color = 0xffffff;
                        if (type == 4) {
                            leftLabel = 7;
                        } else if (type == 5) {
                            if (param == 0) {
                                leftLabel = (options[2] != 0 ? 1 : 0) + 10;
                            } else {
                                leftLabel = (options[param] != 0 ? 1 : 0) + 10;
                            }
                        } else {
                            leftLabel = 5;
                        }
                    }

                    scrollOffset = 0;
                    graphics.setColor(color);
                    drawText(0, text, textX, y, 16 + 1);

                    if ((type == 5 || type == 6) && row == cursorIndex) {
                        // (entry>>2)*4 equals entry, so this is the row's own label. color is
                        // reused to hold its width.
                        color = measureLine(0, labels[flags[335 + ((entry >> 2) * 4)]]
                                + (type == 5 ? " : " : ""));
                        drawSideArrows(true, true, color + (type == 5 ? getCellWidth() : 1) + 2 + 3, y);
                    }


                    y += getFontHeight(0);
                }

                if (itemHeight > 0) {
                    canScrollUp = true;
                }
                if (itemHeight < itemCount2 - actionTarget) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawLabels(leftLabel, rightLabel);
                break;

            case 1:
                graphics.setColor(0x677892);

                drawLines(0, 15, 81, actionTimer);
                if (actionTimer > 0) {
                    canScrollUp = true;
                }
                if (actionTimer < maxScroll) {
                    canScrollDown = true;
                }

                drawScrollArrows(canScrollUp, canScrollDown);

                drawLabels(leftLabel, rightLabel);
                break;

            case 2:
                drawScreen(screenCodes[actionCode]);
                break;

            case 3:
                // In this list damageValue is the first row shown. -2 and -1 are two header rows
                // above the entries, and dialogIndex uses the same numbering for the selection.
                row = damageValue;


                if (damageValue == -2) {
                    if (dialogIndex == -2) {
                        graphics.setColor(0xffffff);
                    } else {
                        graphics.setColor(0x677892);
                    }

                    drawText(0, labels[flags[335 + (rowIndices[0] * 4)]], 120, y, 17);
                    y += getFontHeight(0);
                    row++;
                }

                if (damageValue <= -1) {
                    if (dialogIndex == -1) {
                        graphics.setColor(0xffffff);
                    } else {
                        graphics.setColor(0x677892);
                    }

                    drawText(0, replacePlaceholder(labels[68], currentScreen + "", 1), 120, y, 17);
                    y += getFontHeight(0);
                    row++;
                }

                if (row < 0) {
                    row = 0;
                }

                leftLabel = 77;
                if (dialogLength == 1) {
                    if (dialogIndex == -2) {
                        leftLabel = 5;
                    } else {
                        leftLabel = 7;
                    }
                }

                int lastRow = damageValue + visibleRows; // end of the visible rows

                // Stops at columnCount, at visibleRows past the first row, or where the soft-key
                // labels begin.
                for (; row < columnCount && row < lastRow && y < 319 - getFontHeight(1024) - 20; y += getFontHeight(0), row++) {
                    String name = null;


                    // Slots from currentScreen on have no name and show dashes.
                    if (row < currentScreen)
                        name = menuItems[row];

                    // dialogLength 2 is edit mode, where the selected name gets a '_' cursor.
                    if (dialogLength == 2 && row == dialogIndex) {
                        name += '_';
                    } else if (name == null) {
                        name = "--------";
                    }

                    if (row == dialogIndex) {
                        graphics.setColor(0xffffff);
                    } else {
                        graphics.setColor(0x677892);
                    }
                    drawText(0, name, 120, y, 17);
                }

                rightLabel = dialogLength == 1 ? 6 : 78;

                drawScrollArrows(true, true);
                drawLabels(leftLabel, rightLabel);
                break;
        }

    }

    private static void adjustVolume(int dir, int inc) {
        switch (dir) {
            case 0: // Volume
                // 100 toggles between muted and full volume. Other values step by 8 within 0..64
                // and wrap around at either end.
                if (inc == 100) {
                    if (options[2] > 0) {
                        options[2] = 0;
                    } else {
                        options[2] = ((8)) * 8;
                    }
                } else if (inc > 0) {
                    options[2] += 8;
                    if (options[2] > ((8)) * 8) {
                        options[2] = 0;
                    }
                } else {
                    options[2] -= 8;
                    if (options[2] < 0) {
                        options[2] = ((8)) * 8;
                    }
                }

                // options[0] follows whether the volume is nonzero.
                if (options[2] == 0) {
                    options[0] = 0;
                } else {
                    options[0] = 1;
                }
                setMusicVolume(options[2]);
                break;
        }
    }


    private static int getCellWidth() {
        return 60;
    }

    private static void drawVolumeBars(int x, int y, int h, int w, int vol) {

        // Here h is the cell width and w the bar height. The cell width goes to 8.8 fixed point
        // and is split into 8 bars, e.g. 60 gives 7.5, so each bar is 6 px wide with a 1 px gap.
        h = (h << 8) / 8;
        for (int t, i = 0; i < 8; i++) {

            // vol/8 bars are lit, so 64 lights all 8.
            if (vol * 8 >> 6 > i) {
                graphics.setColor(13171712);
            } else {
                graphics.setColor(0);
            }
            // Bar heights grow by (w-2)/9 per bar with a minimum of 1 px, and all bars are bottom
            // aligned.
            if ((t = (i + 1) * (w - 2) / 9) <= 0) {
                t = 1;
            }

            graphics.fillRect((x + i * (h >> 8)), (y + 1 + (w - 2) - t), (h >> 8) - 1, t);
        }
    }


    /**
     * Keeps a ten-entry table, highest score first, for the given screen. An entry goes in only if
     * its score is strictly greater than one already listed. Returns the slot it took, or -1 if
     * the table did not change.
     */
    private static int insertScoreEntry(int screen, String name, int score, int world, int id, String playername) {
        if (activeScreen != screen || levelScores == null) {
            loadScores(screen);
        }

        int j, found = -1, rank = 0;

        for (int i = 0; i < 10; i++) {
            if (score > levelScores[i]) {
                found = i;
                if (id == 0) {
                    // Shifts slots i..8 down by one across all five int columns and both string
                    // columns, so the tenth entry falls off.
                    for (j = 8; j >= i; j--) {
                        for (int k = 0; k < 5; k++) {
                            levelScores[j + 1 + 10 * k] = levelScores[j + 10 * k];
                        }
                        for (int k = 0; k < 2; k++) {
                            labels2[j + 1 + 10 * k] = labels2[j + 10 * k];
                        }
                    }
                } else {
                    rank = -1;
                    // With a nonzero id the table holds at most one entry per id. The last slot
                    // with this id wins.
                    for (j = 0; j < 10; j++) {
                        if (levelScores[j + 40] == id) {
                            rank = j;
                        }
                    }

                    if (rank == -1) {
                        for (j = 8; j >= i; j--) {
                            for (int k = 0; k < 5; k++) {
                                levelScores[j + 1 + 10 * k] = levelScores[j + 10 * k];
                            }
                            for (int k = 0; k < 2; k++) {
                                labels2[j + 1 + 10 * k] = labels2[j + 10 * k];
                            }
                        }
                    } else if (rank < i) {
                        // The same id already sits higher with a better score, so nothing is
                        // written or saved.
                        found = -1;
                        break;
                    } else if (rank > i) {
                        // Entries i..rank-1 move down one, overwriting the old entry for this id.
                        // When rank equals i, the old entry is simply overwritten below.
                        for (j = rank - 1; j >= i; j--) {
                            for (int k = 0; k < 5; k++) {
                                levelScores[j + 1 + 10 * k] = levelScores[j + 10 * k];
                            }
                            for (int k = 0; k < 2; k++) {
                                labels2[j + 1 + 10 * k] = labels2[j + 10 * k];
                            }
                        }
                    }
                }
                levelScores[found] = score;
                // The rank loop below rewrites every rank, so this value does not last.
                levelScores[found + 10] = i;
                levelScores[found + 20] = world;
                // Seconds rather than milliseconds, so the value fits an int.
                levelScores[found + 30] = (int) (System.currentTimeMillis() / 1000L);
                levelScores[found + 40] = id;
                labels2[found] = name;
                labels2[found + 10] = playername == null ? "" : playername;
                break;
            }
        }

        if (found < 0) {
            return -1;
        }

        int rank2 = 1, lastScore = -1;

        // Example: for scores 500, 500, 300 where the second entry has an id, the ranks are 1, 1,
        // 3. With id 0 they would be 1, 2, 3.
        for (int i = 0; i < 10; i++) {
            // equal scores with an id share a rank
            if (levelScores[i] == lastScore && levelScores[i + 40] != 0) {
                levelScores[i + 10] = rank2;
            } else {
                levelScores[i + 10] = i + 1;
                rank2 = i + 1;
                lastScore = levelScores[i];
            }
        }

        // Every successful insert is written straight to the record store.
        saveScores();
        return found;
    }

    private static boolean loadScores(int screen) {
        byte[] header;
        String s;

        if (levelScores == null) {
            levelScores = new int[10 * 5];
            labels2 = new String[10 * 2];
        }

        activeScreen = screen;
        // The record name is "420" plus the screen number, e.g. screen 3 reads "4203". saveScores
        // builds the same name.
        s = new StringBuffer("420").append(activeScreen).toString();

        if ((header = readRecord(s)) != null) {
            try {
                byteInBuffer = new ByteArrayInputStream(header);
                loadReader = new DataInputStream(byteInBuffer);

                // Fifty ints, then twenty UTF strings. The order must match saveScores exactly.
                for (int i = 0; i < levelScores.length; i++) {
                    levelScores[i] = loadReader.readInt();
                }
                for (int i = 0; i < labels2.length; i++) {
                    labels2[i] = loadReader.readUTF();
                }

                byteInBuffer = null;
                loadReader = null;
                return true;
            } catch (Exception e) {
            }
            // A record that exists is not replaced with defaults here, even when reading stops
            // early.
            return true;
        }

        // With no record yet, defaults are filled in and written, and false tells the caller the
        // table is new.
        resetScores(screen);
        return false;
    }

    private static boolean saveScores() {
        String s;
        boolean result = false;
        byte[] data;


        // resetScores and loadScores set activeScreen. Below zero, nothing is written.
        if (activeScreen < 0) {
            return false;
        }

        try {
            byteOutBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(byteOutBuffer);

            for (int i = 0; i < levelScores.length; i++) {
                saveWriter.writeInt(levelScores[i]);
            }

            // writeUTF does not accept null, so the player-name column stores "" in place of null.
            for (int i = 0; i < labels2.length; i++) {
                saveWriter.writeUTF(labels2[i]);
            }

            data = byteOutBuffer.toByteArray();
            byteOutBuffer = null;
            saveWriter = null;
            s = new StringBuffer("420").append(activeScreen).toString();

            result = writeRecord(s, data);
        } catch (Exception e) {
        }

        return result;
    }

    private static void resetAllStores() {
        int i, j;


        // resetScores overwrites activeScreen, so it is kept here and put back after screens 0 to
        // 4 are reset.
        i = activeScreen;

        for (j = 0; j < 5; j++) {
            resetScores(j);
        }

        activeScreen = i;
    }

    private static void resetScores(int screen) {
        int i;


        if (levelScores == null) {
            levelScores = new int[10 * 5];
            labels2 = new String[10 * 2];
        }

        activeScreen = screen;

        for (i = 0; i < 10; i++) {
            levelScores[10 + i] = 1 + i;
            levelScores[i] = layoutX(screen, i);
            levelScores[20 + i] = computeScale(screen, i);

            labels2[i] = getAuthorTag();
            levelScores[40 + i] = 0;
            levelScores[30 + i] = (int) (System.currentTimeMillis() / 1000L);
            labels2[10 + i] = "";
        }

        saveScores();
    }

    private static void releaseScores() {
        if (levelScores != null) {
            for (int i = 0; i < 10 * 2; i++) {
                labels2[i] = null;
            }
            // Both arrays go. The next loadScores or resetScores allocates them again.
            levelScores = null;
            labels2 = null;
        }
    }

    private static String buildScoreString(int screen) {
        if (activeScreen != screen) {
            loadScores(screen);
        }

        StringBuffer stringbuffer = new StringBuffer();

        for (int i = 0; i < 10; i++) {
            stringbuffer.append('\024');
            stringbuffer.append(levelScores[10 + i]);
            stringbuffer.append(' ');
            stringbuffer.append(labels2[i]);
            stringbuffer.append('\025');
            stringbuffer.append(levelScores[i]);
        }

        return stringbuffer.toString();
    }




    private static void wrapText(int nActualFont, String txt, int nWidth, int nHeight, boolean addText) {
        if (addText) {
            // The arguments are kept so the same text can be laid out again.
            adTimer = nActualFont;
            playerName = txt;
            boxWidth = nWidth;
            agility = nHeight;
        }

        int i = 0;
        int startPos = -1;
        int wordStartPos = -1; // remember pos of last whitespace.
        // Anchor values: 17 is TOP|HCENTER, 20 is TOP|LEFT and 24 is TOP|RIGHT.
        int nFont = 17;

        // Indicate to the garbage collector it might be a good time to make a pass
        for (int index = 0; index < 100; index++) {
            itemNames[index] = null;
            itemDescriptions[index] = null;
        }
        System.gc();
        levelValue = nWidth;
        linesPerPage = nHeight / (getFontHeight(nActualFont));
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String titleTxt = null;
        int titleEnd = -1;
        boolean foundPrintableText = false;

        for (int index = 0; index < 100; index++) {
            itemPrices[index] = -1;
        }

        int titleCount = 0, paragraphLines = 0, markedLine = -1;

        for (; i < txt.length(); i++) {
            boolean flush = true;
            boolean stepBack = false;
            int size = i;
            int newFont = -1;
            char currentChar = txt.charAt(i);

            if (currentChar == '\n') {
                // Lines from markedLine to markedLine+paragraphLines-2 get the running titleCount
                // in itemPrices.
                if (markedLine != -1 && paragraphLines != 0) {
                    paragraphLines--;
                    for (; paragraphLines > 0; paragraphLines--) {
                        itemPrices[markedLine + (paragraphLines - 1)] = titleCount;
                    }
                }
                paragraphLines = 0;
                markedLine = -1;
            } else if (currentChar == '\u0014') {
                newFont = 20;
            } else if (currentChar == '\u0016') {
                newFont = 17;
            } else if (currentChar == '\u0015') {
                // a title followed by a right aligned value on the same line
                if (nFont == 20 && titleEnd < 0) {
                    titleTxt = txt.substring(startPos + 1, i);
                    titleEnd = i;
                    flush = false;
                    currentChar = ' ';
                } else {
                    newFont = 24;
                }
            } else {
                foundPrintableText = true;
                flush = false;
            }

            // A control character before any printable text only changes the anchor and is
            // skipped. After printable text it flushes the line, and the new anchor applies to the
            // next line.
            if (!foundPrintableText && newFont != -1) {
                nFont = newFont;
                flush = false;
                newFont = -1;
                startPos++;
            } else if (!flush && measureLine(nActualFont, txt.substring(startPos + 1, i + 1)) >= levelValue) {
                flush = true;

                if (titleEnd >= 0) {
                    size = titleEnd;
                    titleEnd = -1;
                    newFont = 24;
                } else if (wordStartPos != -1) {
                    size = wordStartPos;
                } else {
                    size = i - 1;
                    stepBack = true;
                }
            }
            if (currentChar == ' ') {
                wordStartPos = i;
            }
            if (!flush && i == txt.length() - 1) {
                flush = true;
                size = txt.length();
            }
            if (flush) {
                if (titleEnd >= 0) {
                    itemNames[lineCount] = titleTxt;
                    itemDescriptions[lineCount] = txt.substring(titleEnd + 1, size);

                    // -65535 marks a title line whose value is in itemDescriptions. drawLines
                    // checks for it.
                    itemIds[lineCount] = -65535;
                    titleEnd = -1;
                } else {
                    itemNames[lineCount] = txt.substring(startPos + 1, size);
                    itemIds[lineCount] = nFont;
                }

                startPos = size;
                i = size;


                if (stepBack) {
                    startPos--;
                }

                int markerPos;
                // Character 24 is removed from the text and starts a marked run up to the
                // paragraph end. lineCount stays the same, so the next line is stored in this
                // line's slot.
                if ((markerPos = itemNames[lineCount].indexOf(24)) != -1) {
                    titleCount++;
                    itemNames[lineCount] = itemNames[lineCount].substring(0, markerPos) + itemNames[lineCount].substring(markerPos + 1);
                    markedLine = lineCount;
                    lineCount--;
                }
                paragraphLines++;
                lineCount++;
                wordStartPos = -1;
                foundPrintableText = false;
                if (newFont != -1) {
                    nFont = newFont;
                }

                int width;
                // goldAmount is never reset here, so it keeps the widest line of any call.
                if ((width = measureLine(nActualFont, itemNames[lineCount - 1])) > goldAmount) {
                    goldAmount = width;
                }
            }
        }
        // Calculate # pages
        for (pageCount = 0; pageCount * linesPerPage < lineCount; ) {
            pageCount++;
        }
        // Example: 23 lines at 10 per page give pageCount 3 and maxScroll 13. With fewer lines
        // than a page, maxScroll is negative.
        maxScroll = lineCount - linesPerPage;
        // Indicate to the garbage collector it might be a good time to make a pass
        System.gc();
    }

    /**
     * Draws one page from line startIndex. Lines past lineCount or outside 0..99 are skipped.
     */
    private static void drawLines(int nActualFont, int x, int y, int startIndex) {
        for (int index = startIndex; index < (startIndex + linesPerPage) && index < lineCount; index++) {
            if (index >= 0 && index < 100) {
                int font = itemIds[index];
                int lineX = x;
                boolean hasValue = false;

                // a title line with a value drawn right of it
                if (font == -65535) {
                    // The title is drawn TOP|LEFT, and its value TOP|RIGHT at the right edge of
                    // the wrap width.
                    font = 16 + 4;
                    hasValue = true;
                }
                if ((font & 1) != 0) {
                    // The HCENTER anchor moves x to the middle of the wrap width.
                    lineX = x + (levelValue >> 1);
                }
                // align font right
                if ((font & 8) != 0) {
                    lineX = x + levelValue;
                }

                int fh = getFontHeight(nActualFont);


                // Lines in a marked run get their background cleared before drawing.
                if (itemPrices[index] != -1) {
                    clearRegion(y, fh);
                }

                drawText(nActualFont, itemNames[index], lineX, y, font);
                if (hasValue) {
                    drawText(nActualFont, itemDescriptions[index], lineX + levelValue, y, 16 + 8);
                }

                y += getFontHeight(nActualFont);
            }
        }
    }

    /**
     * Moves bonusCount by one, forward for 2 and back for 4, within 0..maxScroll. Returns false if
     * it was already at the limit.
     */
    private static boolean clampScroll(int direction) {
        switch (direction) {
            case 2: {
                if (++bonusCount > maxScroll) {
                    bonusCount = maxScroll;
                    return false;
                }
                break;
            }
            case 4: {
                if (--bonusCount < 0) {
                    bonusCount = 0;
                    return false;
                }
                break;
            }
        }

        return true;
    }

    private static void drawFramedBox(int x, int y, int w, int h, int col1, int col2, int depth) {
        graphics.setColor(col1);
        graphics.fillRect(x, y, w, h);

        graphics.setColor(col2);
        for (int i = 0; i < depth; i++) {
            // Each pass draws one pixel further out, so the border grows outward by depth pixels.
            graphics.drawRect((x - i), y - i, w + (i << 1), h + (i << 1));
        }
    }

    private static void drawGradientBar(int x, int y, int width, int h, int col1, int col2, int nMaxSteps) {
        if (x >= 240 || x + width < 0 || y >= 320 || y + h < 0 || width < 0 || h < 0) {
            return;
        }

        // Uses 8.8 fixed point, and nMaxSteps must not be zero. Example: h 100 and 16 steps give
        // inc 1600 (6.25 px), and bands 7 px high so rounding leaves no gaps.
        int inc = (h << 8) / nMaxSteps;
        int bandHeight = (inc >> 8) + 1;

        int r1 = col1 >> 16 & 0xff;
        int g1 = col1 >> 8 & 0xff;
        int b1 = col1 & 0xff;
        int dr = ((col2 >> 16 & 0xff) - r1 << 8) / nMaxSteps;
        int dg = ((col2 >> 8 & 0xff) - g1 << 8) / nMaxSteps;
        int db = ((col2 & 0xff) - b1 << 8) / nMaxSteps;
        // colour channels in 8.8 fixed point
        int r = r1 << 8;
        int g = g1 << 8;
        int b = b1 << 8;


        for (int dst = (y << 8); (dst < ((y + h) << 8)); dst += inc) {
            // Test for going off screen for performance
            if ((dst >> 8) >= 320) {
                break;
            }
            // r<<8 moves the integer part of r (bits 8-15) into bits 16-23.
            graphics.setColor(((r << 8) & 0xff0000) | (g & 0xff00) | ((b >> 8) & 0xff));
            graphics.fillRect(x, dst >> 8, width, bandHeight);
            r += dr;
            g += dg;
            b += db;
        }
    }

    /**
     * Must match the advances of drawStyledText: the digit sprite width, 1 for '.' and ':', 7 for
     * 'm', 6 for '*' and 4 for space. A 2 px gap follows each non-space except the last, so
     * alignment ignores the trailing gap.
     */
    private static int measureText(String s) {
        int width = 0;

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            boolean isSpace = false;

            if (ch == ' ') {
                isSpace = true;
            }

            if (ch >= '0' && ch <= '9') {
                width += getSpriteWidth((8 - 1) + (ch - '0'));
            } else if (ch == '.') {
                width += 1;
            } else if (ch == ':') {
                width += 1;
            } else if (ch == 'm') {
                width += 7;
            } else if (ch == '*') {
                width += 6;
            } else if (isSpace) {
                width += 4;
            }

            if (!isSpace) {
                if (i < s.length() - 1) {
                    width += 2;
                }
            }
        }

        return width;
    }

    private static void drawStyledText(String s, int x, int y, int format) {
        int width;
        // Sprite text is taken as 10 px high. Sprites use anchor 36 (BOTTOM|LEFT), so TOP puts
        // their base at y+10, BOTTOM at y and VCENTER at y+5.
        char lineOffset = '\n';

        y += lineOffset;
        width = measureText(s);
        if ((format & 0x8) != 0) {
            x -= width;
        } else if ((format & 0x1) != 0) {
            x -= width >> 1;
        }

        if ((format & 0x20) != 0) {
            y -= lineOffset;
        } else if ((format & 0x2) != 0) {
            y -= lineOffset >> 1;
        }

        for (int index = 0; index < s.length(); ) {
            int sprite = -1;
            char ch = s.charAt(index);

            if (ch >= '0' && ch <= '9') {
                index += 1;
                // Digits map to sprites 7..16.
                sprite = (8 - 1) + (ch - '0');
                width = getSpriteWidth(sprite);
            } else {
                index += 1;
                if (ch == ' ') {
                    x += 4;
                } else if (ch == '.') {
                    sprite = 8 + 9;
                    width = 1;
                } else if (ch == ':') {
                    sprite = 8 + 10;
                    width = 1;
                } else if (ch == 'm') {
                    sprite = 8 + 11;
                    width = 7;
                } else if (ch == '*') {
                    sprite = 6;
                    width = 6;
                }
            }

            if (sprite != -1) {
                // digits are drawn over sprite 6
                if (sprite >= 7 && sprite <= 16) {
                    drawSprite(6, x, y, 18 + 18, 0);
                }

                drawSprite(sprite, x, y, 18 + 18, 0);
                x += width + 2;
            }
        }
    }
}
