import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Fields are static, so all sprite, sound and state data is shared through the class rather than
 * held per instance.
 */
public final class AppCanvas extends GameCanvas implements Runnable {

   /**
    * Size of the players array; every player slot read from flags[205 + i] must be below this.
    */
   static final byte SOUND_PLAYER_COUNT = 18;
   static final int SOUND_COUNT = 3;
   /**
    * Transform codes are stored in imageFlags and read from sprite data; they must stay nonzero,
    * because 0 selects the base image, and distinct from IMAGE_NONE.
    */
   public static final int M_ROTATE90 = 1;
   public static final int M_ROTATE180 = 2;
   public static final int M_ROTATE270 = 3;
   static final int M_FLIPHORI = 4;
   static final int M_FLIPVERT = 5;
   static final int M_ROTATE90FH = 6;
   static final int M_ROTATE90FHFV = 7;
   /**
    * Both outputBuffer and imageBuffer use this size, so it bounds the largest sprite's pixels
    * plus its encoded PNG.
    */
   static final int MAX_IMGCACHE_SIZE = 19644;
   /* marks the end of a sprite's transform list */
   static final int IMAGE_NONE = 15;

   public static int[] crcTable;
   public static int crc;
   public static int mOffset;
   public static int encodedLength;
   public static boolean alphaMode;
   public static final byte[] chunkIHDR = "IHDR".getBytes();
   public static final byte[] chunkPLTE = "PLTE".getBytes();
   public static final byte[] chunkTRNS = "tRNS".getBytes();
   public static final byte[] endChunkType = "IEND".getBytes();
   public static final byte[] dataChunkType = "IDAT".getBytes();
   public static short[][] palettes;
   public static boolean palettesLoaded = false;
   /**
    * Holds the data of one chunk at a time; the IDAT block caps in encodePng keep every chunk
    * within its 4096 bytes.
    */
   public static byte[] chunkBuffer = new byte[4096];
   public static byte[] outputBuffer = new byte[MAX_IMGCACHE_SIZE];
   public static int paletteIndex;
   public static boolean resumePending;
   public static int scrollOffset;
   public static int cameraY;
   public static byte[] imageBuffer = new byte[MAX_IMGCACHE_SIZE];
   public static int bufferBase;
   public static Image[] sprites = new Image[172];
   public static int[] imageFlags = new int[172];
   public static int pixelOffset;
   public static boolean[] keyStates;
   public static Player[] players;
   public static ToneControl[] toneControls;
   public static PlayerListener playerListener;
   public static boolean playersReady = false;
   public static VolumeControl volumeControl;
   /**
    * 64, 1 and 8/0/16 are Font.FACE_PROPORTIONAL, Font.STYLE_BOLD and
    * Font.SIZE_SMALL/MEDIUM/LARGE.
    */
   public static Font fontSmall = Font.getFont(64, 1, 8);
   public static Font bodyFont = Font.getFont(64, 1, 0);
   public static Font captionFont = Font.getFont(64, 1, 16);
   /**
    * Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL.
    */
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static int curFontHeight;
   public static int lastFontStyle = -1;
   public static int currentKeyState = -1;
   public static Graphics screenGraphics = null;
   public static int clipX;
   public static int clipY;
   public static int clipW;
   public static int clipH;
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   public static boolean paused;
   public static int animPhase2;
   public static boolean dirtyFlag;
   public static int currentTime;
   public static int keyCode;
   public static int keysDown;
   public static int keysPressed;
   public static int keysReleased;
   public static int[] rectBuffer = new int[4];
   public static byte[] options;
   public static byte[] objectTypes;
   public static short[] flags;
   public static int[] dataOffsets;
   public static boolean soundEnabled;
   public static byte language;
   public static DataInputStream resourceStream;
   public static String[] strings = new String[97];
   public static int[] cacheKeys = new int[20];
   public static boolean[] achievements = new boolean[111];
   public static boolean[] cacheUsed = new boolean[20];
   public static int cacheCount = 0;
   public static boolean repaintPending;
   public static Graphics frameGraphics;
   public static boolean initialized = false;
   public static boolean running;
   public static ByteArrayOutputStream byteOutBuffer;
   public static DataOutputStream saveWriter;
   public static ByteArrayInputStream byteInBuffer;
   public static DataInputStream loadReader;
   public static boolean continueAvailable;
   public static boolean inGame;
   public static boolean syncPaint;
   public static boolean dirty;
   public static boolean suspended;
   public static MainMidlet midlet;
   public static Thread gameThread;
   public static AppCanvas instance;
   public static boolean exitRequested;
   public static boolean infoMode;
   public static boolean inMenuDialog;
   public static boolean busyFlag;
   public static boolean soundPaused;
   public static int actionCode;
   public static String message;
   public static int[] actionArgs = new int[5];
   public static int[] actionTimers = new int[5];
   public static int[] keyMap = new int[9];
   public static int actionTarget;
   public static int cameraOffsetX;
   public static int cameraOffsetY;
   public static int menuIndex;
   public static int menuCount;
   public static int menuTop;
   public static int menuScroll;
   public static int menuWidth;
   public static int menuHeight;
   public static int selectedItem;
   public static int previousState;
   public static String[] menuItems;
   public static int textX;
   public static int textY;
   public static int textWidth;
   public static int textHeight;
   public static byte displayMode;
   public static int state;
   public static int nextState;
   public static int stateTimer;
   public static int tickCount;
   public static byte[] buttonData;
   public static byte[] iconData;
   public static int score;
   public static int highScore;
   public static int[] lineBreaks;
   public static String[] textLines;
   public static int lineCount;
   public static int pageIndex;
   public static int pageCount;
   public static int lineHeight;
   public static int[] recordValues = new int[100];
   public static String[] recordNames = new String[100];
   public static String[] recordTexts = new String[100];
   public static int[] recordTypes = new int[100];
   public static int recordCount;
   public static int level;
   public static int lives;
   public static int timeLeft;
   public static int bonus;
   public static int combo;
   public static String playerName;
   public static short[] levelData;
   public static Random random;
   public static int playerX;
   public static int playerY;
   public static int playerVx;
   public static int playerVy;
   public static int playerState;
   public static int playerFrame;
   public static int playerDir;
   public static int playerTimer;
   public static int targetX;
   public static int targetY;
   public static int worldX;
   public static int worldY;
   public static int worldWidth;
   public static int worldHeight;
   public static int scrollX;
   public static int scrollY;
   public static int spawnTimer;
   public static int enemyCount;
   public static int itemCount;
   public static int bossHealth;
   public static byte playerLife;
   public static byte playerPower;
   public static byte difficulty;
   public static byte stage;
   public static boolean bossActive;
   public static boolean levelCleared;
   public static boolean gameOver;
   public static byte[] mapTiles;
   public static byte[] mapFlags;
   public static byte[] enemyTypes;
   public static byte[] enemyStates;
   public static byte[] itemTypes;
   public static byte[] itemStates;
   public static byte[] effectTypes;
   public static short[] objectX;
   public static short[] objectY;
   public static int[] enemyX;
   public static int[] enemyY;
   public static int[] enemyTimer;
   public static boolean[] enemyAlive;
   public static String titleText;
   public static String infoText;
   public static String hintText;
   public static int[] particleX;
   public static int[] particleY;
   public static int[] particleVx;
   public static int[] particleVy;
   public static int[] particleLife;
   public static int lastPulseTick;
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
   public static byte[] choiceFlags;
   public static byte dialogType;
   public static byte dialogResult;
   public static String saveName;
   public static byte saveSlot;
   public static byte loadSlot;
   public static byte slotCount;
   public static boolean saveExists;
   public static String statusText;
   public static byte statusType;
   public static int loadTimer;
   public static int elapsedTime;
   public static int pauseTime;
   public static int loadProgress;
   public static int loadTotal;
   public static int loadStep;
   public static byte exitCode;
   public static int exitTimer;
   public static byte exitMode;
   public static int exitCount;
   public static int shakeX;
   public static int shakeY;
   public static int shakeTimer;
   public static String errorText;
   public static int fadeLevel;
   public static int fadeStep;
   public static int fadeColor;
   public static int fadeTimer;
   public static byte errorFlag;
   public static boolean errorShown;
   public static boolean debugOn;
   public static boolean hasSaved;
   public static byte[] saveData;
   public static int cursorTargetY;
   public static int cursorTargetX;
   public static boolean logOn;
   public static boolean traceOn;
   public static boolean profileOn;
   public static boolean benchmarkOn;
   public static int benchmarkFlag;
   public static byte benchmarkMode;

   /**
    * Standard CRC-32 table with the reflected polynomial 0xEDB88320, as PNG chunk CRCs require.
    */
   private static void initCrcTable() {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
         int c = n;
         for (int k = 0; k < 8; k++) {
            if ((c & 1) != 0) {
               c = 0xedb88320 ^ (c >>> 1);
            } else {
               c = c >>> 1;
            }
         }
         crcTable[n] = c;
      }

   }

   /**
    * Builds the table on first use; the running value lives in crc, so writeChunk must reset it
    * before each chunk.
    */
   private static void updateCrc(final byte[] PDU, final int __len) {
      if (crcTable == null) {
         initCrcTable();
      }
      for (int n = 0; n < __len; n++) {
         // The byte is sign-extended, but masking with 255 keeps the table index in 0..255.
         crc = crcTable[(crc ^ PDU[n]) & 255] ^ (crc >>> 8);
      }
   }

   /**
    * Big-endian, as PNG stores all multi-byte integers.
    */
   private static void writeChunkInt(int offset, final int i) {
      chunkBuffer[offset++] = (byte) (i >>> 24);
      chunkBuffer[offset++] = (byte) ((i >>> 16) & 255);
      chunkBuffer[offset++] = (byte) ((i >>> 8) & 255);
      chunkBuffer[offset] = (byte) (i & 255);
   }

   /**
    * No bounds check; callers keep mOffset within outputBuffer.
    */
   private static void appendToOutput(final byte[] PDU, final int __len) {
      for (int i = 0; i < __len; i++) {
         outputBuffer[mOffset++] = PDU[i];
      }
   }

   private static void appendInt(final int i) {
      outputBuffer[mOffset++] = (byte) (i >>> 24);
      outputBuffer[mOffset++] = (byte) (i >>> 16);
      outputBuffer[mOffset++] = (byte) (i >>> 8);
      outputBuffer[mOffset++] = (byte) i;
   }

   /**
    * Chunk data must already sit in chunkBuffer. Output is length, type, data, CRC; the CRC covers
    * type and data but not the length.
    */
   private static void writeChunk(final byte[] PDU, final int len) {
      crc = -1;
      appendInt(len);
      appendToOutput(PDU, 4);
      appendToOutput(chunkBuffer, len);
      updateCrc(PDU, 4);
      updateCrc(chunkBuffer, len);
      // PNG stores the complement of the register that started at -1.
      appendInt(~crc);
   }

   /* builds a PNG at the start of outputBuffer and returns the offset just past the consumed pixel data */
   private static int encodePng(int startOffset)
         throws Exception {
      mOffset = 0;

      // Fixed 8-byte PNG signature.
      appendToOutput(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n',
            26, '\n' }, 8);

      // After rotatePixels the result is as wide as the source is tall, so width and height swap.
      int wdt = resumePending ? cameraY : scrollOffset;
      int hgt = resumePending ? scrollOffset : cameraY;
      final int png_pal_idx = paletteIndex;

      writeChunkInt(0, wdt);
      writeChunkInt(4, hgt);
      // Bit depth 8. Colour type 6 is RGBA; 3 is indexed colour.
      chunkBuffer[8] = 8;
      alphaMode = (png_pal_idx == 0xFF);

      if (alphaMode) {
         /* RGB with ALHPA */
         chunkBuffer[9] = 6;
      } else {
         /* RGB with pallete */
         chunkBuffer[9] = 3;
      }
      // Compression, filter and interlace methods are all 0.
      chunkBuffer[10] = chunkBuffer[11] = chunkBuffer[12] = 0;

      writeChunk(chunkIHDR, 13);

      // Palette index 0xFF means the pixel data is 4 bytes per pixel with no palette.
      if (png_pal_idx != 0xFF) {
         for (int index = 1; index < palettes[png_pal_idx].length; ++index) {
            int pal_val;
            int component;
            pal_val = (int) palettes[png_pal_idx][index];
            component = (pal_val >> 11) & 0x1F;
            /* r - 0x1f => 0xFF (-dynamic range-)  */
            chunkBuffer[index * 3] = (byte) ((component << 3) + (component / 4));
            component = (pal_val >> 5) & 0x3F;
            /* g - 0x3f => 0xFF (-dynamic range-) */
            chunkBuffer[index * 3 + 1] = (byte) ((component << 2) + (component / 16));
            component = pal_val  & 0x1f;
            /* b - 0x1f => 0xFF (-dynamic range-)  */
            chunkBuffer[index * 3 + 2] = (byte) ((component << 3) + (component / 4));
         }
         writeChunk(chunkPLTE, 3 * palettes[png_pal_idx].length + 3);
         // A one-byte tRNS gives alpha to palette entry 0 only; all other entries stay opaque.
         writeChunk(chunkTRNS, 1);
      }

      // Is 0 when the pixels start at bufferBase, as they do for every call in this class.
      pixelOffset = startOffset - bufferBase;

      // zlib header 0x78 0xDA; read as a 16-bit number, 30938 = 31 * 998, the multiple of 31 zlib
      // checks. The deflate stream continues across the following IDAT chunks.
      chunkBuffer[0] = 120;
      chunkBuffer[1] = -38;
      writeChunk(dataChunkType, 2);

      /* adler-32 sums */
      int s1 = 1;
      int s2 = 0;

      // Counts positions, not bytes: each scanline is one filter byte followed by wdt pixels. A
      // 16x16 image gives 17 * 16 = 272.
      int rem = (wdt + 1) * hgt;
      int pix = 0;
      int blockLen;
      do {
         int tmpIndex;
         blockLen = rem;

         if (png_pal_idx == 0xFF) {
            // In RGBA mode each position emits up to 4 bytes: 1015 * 4 + 5 = 4065 fits
            // chunkBuffer. Indexed mode emits one byte per position: 4087 + 5 = 4092.
            if (blockLen > 1015) {
               blockLen = 1015;
            }
         } else {
            if (blockLen > 4087) {
               blockLen = 4087;
            }
         }
         rem -= blockLen;

         /* RGB with alpha */
         if (png_pal_idx == 0xFF) {
            int blk;
            // tmpIndex counts bytes written and blk counts positions; they differ in RGBA mode.
            for (tmpIndex = 0, blk = 0; blk < blockLen; ++pix, ++tmpIndex, ++blk) {
               int pixelR = 0, pixelG = 0, pixelB = 0, pixelAlpha = 0;

               /* every scanline starts with a zero filter byte */
               if (pix % (wdt + 1) != 0) {
                  // Source pixels are stored B, G, R, A; PNG wants R, G, B, A.
                  pixelB = outputBuffer[startOffset++];
                  pixelG = outputBuffer[startOffset++];
                  pixelR = outputBuffer[startOffset++];
                  pixelAlpha = outputBuffer[startOffset++];

                  if (pixelAlpha < 0) {
                     pixelAlpha += 256;
                  }

                  if (pixelR < 0) {
                     pixelR += 256;
                  }

                  if (pixelG < 0) {
                     pixelG += 256;
                  }

                  if (pixelB < 0) {
                     pixelB += 256;
                  }

                  chunkBuffer[tmpIndex + 5] = (byte) pixelR;
                  s1 += pixelR;
                  s2 += s1;
                  // Reducing after every byte keeps s1 and s2 far below int overflow.
                  s1 = s1 % 65521;
                  s2 = s2 % 65521;
                  ++tmpIndex;

                  chunkBuffer[tmpIndex + 5] = (byte) pixelG;
                  s1 += pixelG;
                  s2 += s1;
                  s1 = s1 % 65521;
                  s2 = s2 % 65521;
                  ++tmpIndex;

                  chunkBuffer[tmpIndex + 5] = (byte) pixelB;
                  s1 += pixelB;
                  s2 += s1;
                  s1 = s1 % 65521;
                  s2 = s2 % 65521;
                  ++tmpIndex;
               }

               /* alpha channel */
               chunkBuffer[tmpIndex + 5] = (byte) pixelAlpha;
               if (pixelAlpha < 0) {
                  pixelAlpha += 256;
               }
               s1 += pixelAlpha;
               s2 += s1;
               s1 = s1 % 65521;
               s2 = s2 % 65521;

            }
            // From here on blockLen is a byte count, as the stored-block LEN field requires.
            blockLen = tmpIndex;
         } else {
            for (int blk = 0; blk < blockLen; ++blk, ++pix) {
               int pixel = 0;
               /* every scanline starts with a zero filter byte */
               if (pix % (wdt + 1) != 0) {
                  // The PNG is written from offset 0 while pixels are read at startOffset. mOffset
                  // must stay below the read position, or unread pixels are overwritten.
                  pixel = outputBuffer[startOffset++];
               }

               chunkBuffer[blk + 5] = (byte) pixel;

               /* convert to zlib unsigned value */
               if (pixel < 0) {
                  pixel += 256;
               }

               s1 += pixel;
               s2 += s1;
               s1 = s1 % 65521;
               s2 = s2 % 65521;
            }
         }

         /* stored deflate block header: final flag, length and its complement */
         if (rem == 0) {
            chunkBuffer[0] = 1;
         } else {
            chunkBuffer[0] = 0;
         }
         chunkBuffer[1] = (byte) (blockLen & 255);
         chunkBuffer[2] = (byte) ((blockLen >>> 8) & 255);
         // NLEN is the ones' complement of LEN. For 272 bytes, LEN is 0x10 0x01 and NLEN is 0xEF
         // 0xFE, both little-endian.
         chunkBuffer[3] = (byte) ((char) -1 - blockLen & 255);
         chunkBuffer[4] = (byte) (((char) -1 - blockLen) >>> 8 & 255);
         writeChunk(dataChunkType, blockLen + 5);
      } while (rem > 0);

      // The Adler-32 trailer is big-endian and follows the final stored block in its own IDAT
      // chunk.
      writeChunkInt(0, (s2 << 16) + s1);
      writeChunk(dataChunkType, 4);
      // IEND has no data; its CRC covers only the type.
      writeChunk(endChunkType, 0);

      encodedLength = mOffset;
      // Returns the offset just past the last pixel read.
      return startOffset;
   }

   private static void loadPalettes() {
      // A failed load leaves this false, so the next call tries again.
      if (palettesLoaded) {
         return;
      }
      try {
         openResource("p", 0L);
         // Byte counts are unsigned, so 0x80..0xFF mean 128..255.
         int len = resourceStream.readByte();
         if (len < 0) {
            len += 256;
         }
         palettes = new short[len][];

         for (int i = 0; i < len; i++) {
            int shortLen = resourceStream.readByte();
            if (shortLen < 0) {
               shortLen += 256;
            }
            palettes[i] = new short[shortLen];
            shortLen--;
            /* entry 0 is left unset */
            for (int j = 0; j < shortLen;) {
               // Entries are RGB565; encodePng expands them to 8 bits per channel. For example, a
               // 5-bit 16 becomes 128 + 4 = 132.
               palettes[i][++j] = resourceStream.readShort();
            }
         }

         palettesLoaded = true;
      } catch (Exception e) {
      }
   }

   private static Image createImage(final byte[] imgData, final int imgofs, final int imglen) {
      Image newImg = null;

      newImg = Image.createImage(imgData, imgofs, imglen);

      return newImg;
   }

   /**
    * Keeps an untouched copy of the pixels. encodePng overwrites outputBuffer from 0, and every
    * transform must start from the original image rather than the previous result.
    */
   private static void stageSource(final int startIdx, final int __len) {
      bufferBase = startIdx;
      for (int i = 0; i < __len; i++) {
         imageBuffer[i] = outputBuffer[i + startIdx];
      }
   }

   /**
    * Reverses columns (rot0), rows (rot1), or both. Dimensions are unchanged, so encodePng keeps
    * width = scrollOffset.
    */
   private static void mirrorPixels(final boolean rot0, final boolean rot1) {
      resumePending = false;
      int xStep = 1;
      int _nxtLn = 0;
      int beginIndex = bufferBase + pixelOffset;
      int beginIndex_r = pixelOffset;

      if (rot0) {
         xStep = -1;
         beginIndex += (alphaMode ? (scrollOffset - 1) * 4 : (scrollOffset - 1));

         if (!rot1) {
            // After a reversed row the cursor sits one pixel before that row. Adding twice the
            // width reaches the end of the next row: with width 4, -1 + 8 = 7.
            _nxtLn = 2 * scrollOffset;
         }
      }

      if (rot1) {
         int dif = (alphaMode) ? scrollOffset * (cameraY - 1) * 4 : scrollOffset * (cameraY - 1);

         beginIndex += dif;
         if (!rot0) {
            // Moves from the end of the row just written back to the start of the row above it.
            _nxtLn = -2 * scrollOffset;
         }
      }

      int i, j;
      for (i = 0; i < cameraY; i++) {
         for (j = 0; j < scrollOffset; j++) {
            outputBuffer[beginIndex] = imageBuffer[beginIndex_r];
            if (alphaMode) {
               outputBuffer[beginIndex + 1] = imageBuffer[beginIndex_r + 1];
               outputBuffer[beginIndex + 2] = imageBuffer[beginIndex_r + 2];
               outputBuffer[beginIndex + 3] = imageBuffer[beginIndex_r + 3];
               beginIndex += xStep * 4;
               beginIndex_r += 4;
            } else {
               beginIndex += xStep;
               beginIndex_r++;
            }
         }
         beginIndex += (alphaMode) ? _nxtLn * 4 : _nxtLn;
      }
   }

   /**
    * Writes source row i, column j to a destination that is cameraY pixels wide. With no flags,
    * (i, j) goes to j * cameraY + i, which is a transpose. Setting resumePending makes encodePng
    * use the swapped size.
    */
   private static void rotatePixels(final boolean rot0, final boolean rot1) {
      resumePending = true;
      int xStep = cameraY;
      int yStep = -scrollOffset * cameraY + 1;
      int beginIndex = bufferBase + pixelOffset;
      int beginIndex_r = pixelOffset;

      if (rot0 && rot1) {
         xStep = -cameraY;
         yStep = cameraY * scrollOffset - 1;
         // Both flags: start at the last pixel, giving (W-1-j) * H + (H-1-i).
         beginIndex += (alphaMode) ? (scrollOffset * cameraY - 1) * 4 : (scrollOffset * cameraY - 1);
      } else if (rot0) {
         yStep = -cameraY * scrollOffset - 1;
         // rot0: (i, j) goes to j * H + (H-1-i). With W=3 and H=2, source row 0 column 2 lands at
         // 2 * 2 + 1 = 5.
         beginIndex += (alphaMode) ? (cameraY - 1) * 4 : (cameraY - 1);
      } else if (rot1) {
         // yStep is computed from the positive xStep before xStep is negated; swapping these lines
         // changes the result. Mapping: (W-1-j) * H + i.
         yStep = xStep * scrollOffset + 1;
         xStep = -cameraY;
         beginIndex += (alphaMode) ? (cameraY * (scrollOffset - 1) * 4) : (cameraY * (scrollOffset - 1));
      }
      for (int i = 0; i < cameraY; i++) {
         for (int j = 0; j < scrollOffset; j++) {
            outputBuffer[beginIndex] = imageBuffer[beginIndex_r];
            if (alphaMode) {
               outputBuffer[beginIndex + 1] = imageBuffer[beginIndex_r + 1];
               outputBuffer[beginIndex + 2] = imageBuffer[beginIndex_r + 2];
               outputBuffer[beginIndex + 3] = imageBuffer[beginIndex_r + 3];
               beginIndex += xStep * 4;
               beginIndex_r += 4;
            } else {
               beginIndex += xStep;
               beginIndex_r++;
            }
         }
         // Steps are counted in pixels and scaled by 4 for RGBA data.
         beginIndex += (alphaMode) ? yStep * 4 : yStep;
      }
   }

   private static void applyTransform(final int tf)
         throws Exception {
      // Restores any bytes before the pixel data from the staged copy. This copies nothing while
      // pixelOffset is 0.
      for (int i = 0; i < pixelOffset; i++) {
         outputBuffer[i + bufferBase] = imageBuffer[i];
      }
      switch (tf) {
         case M_ROTATE90:
            rotatePixels(true, false);
            break;
         case M_ROTATE180:
            mirrorPixels(true, true);
            break;
         case M_ROTATE270:
            rotatePixels(false, true);
            break;
         case M_FLIPHORI:
            mirrorPixels(true, false);
            break;
         case M_FLIPVERT:
            mirrorPixels(false, true);
            break;
         case M_ROTATE90FH:
            rotatePixels(false, false);
            break;
         case M_ROTATE90FHFV:
            rotatePixels(true, true);
            break;
      }
      encodePng(bufferBase);
   }

   private static int findSpriteIndex(final int resId, final int findAttr) {
      // flags[45 + resId] holds the base image slot. imageFlags[p] names the transform whose image
      // is stored at p + 1.
      int ptr = flags[45 + resId];
      if (findAttr == 0) {
         return ptr;
      }
      while (true) {
         int attr = imageFlags[ptr];
         if (attr == IMAGE_NONE) {
            return ptr;
         }
         ptr++;
         // Returns the slot after the matching flag, where that variant's image sits.
         if (attr == findAttr) {
            return ptr;
         }
      }

   }

   private static int getSpriteHeight(final int resId) {
      int ptr = findSpriteIndex(resId, 0);
      return sprites[ptr].getHeight();
   }

   private static int getSpriteWidth(final int resId) {
      int ptr = findSpriteIndex(resId, 0);
      return sprites[ptr].getWidth();
   }

   private static void loadSpriteGroup(final int gid) {
      // A group occupies slots flags[35 + gid] up to flags[36 + gid]. If the first slot is loaded,
      // the whole group is treated as loaded.
      int itr = flags[35 + gid];
      // Palettes must be present before any indexed sprite is encoded.
      loadPalettes();
      if (sprites[itr] != null) {
         return;
      }
      try {
         openResource(new StringBuffer("g").append(gid).toString(), 0L);
         while (itr < flags[35 + (gid + 1)]) {
            tickGame(2, itr);
            // loadSprite returns the next free slot after the base image and all its variants.
            itr = loadSprite(itr);
         }
         closeResource();
      } catch (Exception e) {
      }

   }

   private static void unloadSpriteGroup(final int gid) {
      for (int itr = flags[35 + gid]; itr < flags[35 + (gid + 1)]; itr++) {
         sprites[itr] = null;
      }
   }

   private static int loadSprite(int num) {
      try {
         scrollOffset = resourceStream.readUnsignedShort();
         cameraY = resourceStream.readUnsignedShort();
         paletteIndex = resourceStream.readUnsignedByte();

         // Bytes of pixel data: one palette index per pixel, or 4 bytes per pixel when the palette
         // is 0xFF.
         int size = scrollOffset * cameraY;
         if (paletteIndex == 0xFF) {
            size *= 4;
         }

         // The pixels go at the tail of outputBuffer so the PNG built from offset 0 grows toward
         // them.
         int startOff = MAX_IMGCACHE_SIZE - size - 1;
         readFully(startOff, size, outputBuffer);
         // The base image uses the unrotated width and height.
         resumePending = false;

         stageSource(startOff, size);

         encodePng(startOff);
         sprites[num] = createImage(outputBuffer, 0, encodedLength);

         int transforms = resourceStream.readByte();
         // Only the low 4 bits give the variant count, so at most 15.
         transforms &= 15;

         /* transformed copies follow the base image */
         if (transforms > 0) {
            int i;

            int tf[] = new int[transforms];
            for (i = 0; i < transforms; i++) {
               tf[i] = resourceStream.readByte();
            }

            for (i = 0; i < transforms; i++) {
               applyTransform(tf[i]);
               // Variant k is stored at base + k + 1, and its code is flagged on the slot before
               // it.
               sprites[num + 1] = createImage(outputBuffer, 0, encodedLength);
               imageFlags[num] = tf[i];
               num++;
            }
            // The terminator sits on the last variant's slot. For base 10 with two variants: flags
            // are 10 = tf0, 11 = tf1, 12 = IMAGE_NONE, and 13 is returned.
            imageFlags[num] = IMAGE_NONE;
         }

      } catch (Exception e) {
      }

      return num + 1;
   }

   private static void drawClippedSprite(final int resId, final int refX, final int refY, final int refPt,
         final int clipWidth, final int clipHeight, final int srcX, final int srcY) {
      int nx = refX - horizontalOffset(refPt, clipWidth);
      int ny = refY - verticalOffset(refPt, clipHeight);

      /* skip when the clip area lies off the 240x320 screen */
      if (nx < 240 && ny < 320 && nx + clipWidth >= 0 && ny + clipHeight >= 0) {
         setClipRect(nx, ny, clipWidth, clipHeight);
         // The sprite is shifted so that its point (srcX, srcY) lands at the clip origin.
         drawSprite(resId, nx - srcX, ny - srcY, 0, 0);
         resetClip();
      }
   }

   private static void drawSprite(final int resId, final int refX, final int refY, final int refPt, final int transform) {
      int srcWidth = getSpriteWidth(resId);
      int srcHeight = getSpriteHeight(resId);

      // The 90-degree variants swap width and height, so the anchor offsets use the drawn size.
      if (transform == M_ROTATE90 || transform == M_ROTATE270 || transform == M_ROTATE90FH
            || transform == M_ROTATE90FHFV) {
         int tmp;
         tmp = srcWidth;
         srcWidth = srcHeight;
         srcHeight = tmp;
      }

      int nx = refX - horizontalOffset(refPt, srcWidth);
      int ny = refY - verticalOffset(refPt, srcHeight);

      int findIndex = findSpriteIndex(resId, transform);

      // Anchor 0 is treated as TOP | LEFT by MIDP Graphics.
      frameGraphics.drawImage(sprites[findIndex], nx, ny, 0);
   }

   private static int getMaxPlayers() {
      return SOUND_PLAYER_COUNT;
   }

   private static void setMusicVolume(int postVol) {
      if (players == null) {
         return;
      }
      // Maps a 0..64 option to percent: 32 gives 50, 63 gives 98, and 64 gives 100, which is then
      // clamped to 99.
      postVol = (postVol * 100 >> 6) * 0x100 >>0x8 ;
      if (postVol > 99) {
         postVol = 99;
      } else if (postVol < 0) {
         postVol = 0;
      }

      for (int i = 0; i < getMaxPlayers(); i++) {
         if (players[i] == null) {
            continue;
         }
         volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
         volumeControl.setLevel(postVol);
      }
   }

   private static void initPlayers() {
      // One loaded flag per sound group, indexed by the loadSound argument.
      keyStates = new boolean[SOUND_COUNT];
      playerListener = new PlayerListener() {
         public final void playerUpdate(final Player player, final String event, final Object eventData) {

         }
      };
      players = new Player[getMaxPlayers()];
      for (int i = 0; i < SOUND_COUNT; i++) {
         keyStates[i] = false;
      }
      playersReady = true;
   }

   private static void loadSound(final int num) {
      if (playersReady == false) {
         initPlayers();
      }
      // Each group's data is read only once.
      if (keyStates[num]) {
         return;
      }
      // flags[202 + num] is the group's first entry and flags[199 + num] its entry count.
      // dataOffsets[4 + first] is the group's position in resource "s".
      short offset = flags[202 + num];
      short count = flags[199 + num];
      int dataOffset = dataOffsets[4 + offset];
      String type = null;
      try {
         openResource("s", (long) dataOffset);
         for (int i = offset; i < offset + count; i++) {
            byte mode = objectTypes[i];
            // Entries are stored back to back, so every entry must be read or skipped in full to
            // keep the stream aligned.
            int length = dataOffsets[26 + i];
            switch (mode) {
               case 1:
                  type = "audio/midi";
                  break;
               case 3:
                  type = "audio/x-wav";
                  break;
               case 4:
                  type = "audio/amr";
                  break;
               case 9:
                  type = "audio/mpeg";
                  break;
               case 11: { //Tone sequence
                  short playerIndex = flags[205 + i];
                  byte[] toneBuffer = new byte[length];
                  readFully(0, length, toneBuffer);
                  players[playerIndex] = Manager.createPlayer("device://tone");
                  players[playerIndex].realize();
                  toneControls[playerIndex] = (ToneControl) players[playerIndex].getControl("ToneControl");
                  toneControls[playerIndex].setSequence(toneBuffer);
                  // Tone players skip prefetch and the listener.
                  continue;
               }
               case 16:
                  type = "audio/mp4";
                  break;
               default:
                  skipFully(length);
                  continue;
            }
            short playerIndex = flags[205 + i];
            byte[] soundBuffer = new byte[length];
            readFully(0, length, soundBuffer);
            players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(soundBuffer, 0, length), type);
            players[playerIndex].prefetch();
            players[playerIndex].addPlayerListener(playerListener);
         }
         // The group is marked loaded only after every entry has been read; an exception leaves it
         // unmarked.
         keyStates[num] = true;
         // Volume is reapplied so the new players follow the stored setting.
         setMusicVolume(options[2]);
      } catch (Exception e) {
      }
   }

}
